/*
 * Runs one modal text dialog whose state lives in static fields. show lays out a box with an
 * optional caption, a wrapped body and an option list. paint draws it each frame, and handleKey
 * scrolls, toggles settings, or closes the dialog and moves the game on, often by calling show
 * again. A full paint happens when needsRedraw is set or buffer is null; later frames skip the
 * static frame and redraw only animations, typed text and some dialog types. Closing is usually
 * two-step: a first confirm starts a GameCanvas transition, and the dialog's action runs on a
 * later call once transitionDone is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog
{
	/**
	 * typing enables the character-by-character reveal; needsRedraw forces the next paint to
	 * redraw the static frame and text and is cleared at the end of paint.
	 */
	public static boolean active, needsRedraw, typing;
	/**
	 * lastKey is replayed by repeatKey; handleKey stores 1000 in it after acting on a finished
	 * transition so nothing is replayed.
	 */
	public static int dialogType, boxX, boxY, boxWidth, boxHeight, lastKey;
	public static Image buffer;
	public static GameCanvas screen;
	
	/**
	 * Body text after wrapping to wrapWidth; null when the body is empty, and then textHeight is
	 * 0, so paint never indexes it.
	 */
	public static String lines[];
	/**
	 * Option ids whose meaning depends on dialogType: string ids for types 7 and 8, setting ids
	 * for 6 and 11, and indexes into GameCanvas.optionTextIds otherwise.
	 */
	public static byte options[];
	public static String caption;
	/**
	 * lineCount is the number of scroll positions, set by the first paint; firstLine is the first
	 * body line drawn and stays within 0..lineCount-1.
	 */
	public static int lineCount, firstLine;
	/**
	 * Nonzero only when the body overflows its area; it then enables scrolling and the arrow
	 * marker below the text.
	 */
	public static byte moreMarkerHeight;
	/**
	 * charsRevealed counts characters of the wrapped lines, so the spaces lost at wrap points are
	 * not counted.
	 */
	public static int totalChars, charsRevealed;
	public static long lastRevealTime;
	
	public static int contentHeight, wrapWidth;
	public static byte bottomPadding, topPadding;
	public static int captionHeight, optionsHeight;
 	public static int textHeight, lineHeight;
	public static int selectedOption, mode;
	/**
	 * sectionCount counts caption, options and the more marker; each adds a lineHeight gap and a
	 * scroll-bar slot.
	 */
	public static byte textIndent, sectionCount;
	public static boolean centerText;
	/**
	 * Start time of each scroll bar's sliding glyph, indexed by slot; animTimes are the start
	 * times of the selection-marker animations.
	 */
	public static long[] scrollOffsets = new long [10], animTimes;
	public static int scrollPeriod;
	
	public static void show( final GameCanvas canvas, final int type, final long gameTime, int width, int height, String caption, String body, byte[] options, final boolean centerText, final boolean typing, final int mode ) 
	{
		screen = canvas;
		dialogType = type;
		TextDialog.centerText = centerText;
		TextDialog.typing = typing;
		
		// A width or height of 0 means full screen; a nonzero height anchors the box to the bottom
		// edge instead of centring it.
		boxHeight = ( height == 0 ? GameCanvas.screenHeight : height );
		boxWidth = ( width == 0 ? GameCanvas.screenWidth : width );
		boxX = ( GameCanvas.screenWidth - boxWidth ) >> 1;
		
		if ( height == 0 ) {
			boxY = ( GameCanvas.screenHeight - boxHeight ) >> 1;
			TextDialog.textIndent = 5;
		}
		else {
			boxY = GameCanvas.screenHeight - boxHeight;
			TextDialog.textIndent = 1;
		}

		TextDialog.mode = mode;
		// The top band is sized from sprite 56 when icons are drawn (mode > 0) and from sprite 60
		// otherwise; paint picks its band sprite by comparing topPadding with sprite 60's height.
		TextDialog.topPadding = (byte)GameCanvas.sprites[ mode > 0 ? 56 : 60 ].height;
		TextDialog.bottomPadding = (byte)GameCanvas.sprites[ 60 ].height;
		TextDialog.contentHeight = boxHeight - bottomPadding - topPadding;
		TextDialog.wrapWidth = boxWidth - GameCanvas.sprites[ 85 ].height * 2;
		TextDialog.sectionCount = 0;
		
		// One sweep of a scroll bar takes screenWidth * 1000 / 25 time units; a 176-pixel screen
		// gives 7040.
		TextDialog.scrollPeriod = GameCanvas.screenWidth * 1000 / 25;
		TextDialog.lineHeight = GameCanvas.sprites[ 4 ].height;
		TextDialog.animTimes = new long [] { gameTime, gameTime };
		
		// Full-screen dialogs get the larger caption band (1.5 × sprite 59); bottom-anchored ones
		// get the smaller (0.5 ×).
		int heights[] = new int [] { GameCanvas.sprites[ 59 ].height / 2, 3 * GameCanvas.sprites[ 59 ].height / 2 };
		
		if ( caption != null && caption.length() > 0 ) 
		{
			TextDialog.caption = caption;
			TextDialog.captionHeight = ( height == 0 ? heights[1] : heights[0] );
			++TextDialog.sectionCount;
		}
		else
		{
			TextDialog.caption = null;
			TextDialog.captionHeight = 0;
		}
		
		if ( options != null && options.length > 0 ) 
		{
			TextDialog.options = options;
			// Each option takes one row of charSpacing[0] plus a fixed band: with 3 options,
			// spacing 12 and sprite 59 height 8, that is 36 + 12 = 48.
			TextDialog.optionsHeight = options.length * ResourceManager.charSpacing[0] + heights[1];
			++TextDialog.sectionCount;
		}
		else
		{
			TextDialog.options = null;
			TextDialog.optionsHeight = 0;
		}
		
		selectedOption = 0;
		
		if ( body != null && body.length() > 0 ) 
		{
			TextDialog.lines = ResourceManager.wrapText( body, (byte)0, TextDialog.wrapWidth );

			TextDialog.totalChars = 0;
			
			// The total reveal length is the sum of the wrapped line lengths, which typing
			// compares against charsRevealed.
			for ( int i = 0; i < TextDialog.lines.length; ++i )
				TextDialog.totalChars += TextDialog.lines[i].length();
			
			TextDialog.charsRevealed = 0;
			TextDialog.firstLine = 0;
			TextDialog.lineCount = 0;
			TextDialog.lastRevealTime = gameTime;
			
			// Body space is what is left after the caption, the options and one lineHeight gap per
			// section counted so far.
			TextDialog.textHeight = TextDialog.contentHeight - lineHeight * TextDialog.sectionCount - TextDialog.captionHeight - TextDialog.optionsHeight;
			
			// text does not fit: reserve room for the scroll arrows
			if ( lines.length * ResourceManager.charSpacing[0] + textIndent * 2 > TextDialog.textHeight ) 
			{
				// The marker reserves a gap, the arrow sprite and 7 pixels. It is counted as a
				// section only after textHeight is computed, because its gap is already inside
				// moreMarkerHeight.
				moreMarkerHeight = (byte)(lineHeight + GameCanvas.sprites[81].height + 7);
				textHeight -= moreMarkerHeight;
				++sectionCount;
			}
			else
				moreMarkerHeight = 0;
		}
		else
		{
			TextDialog.lines = null;
			TextDialog.textHeight = 0;
			moreMarkerHeight = 0;
		}
		
		// The random start shift is capped at gameTime so it cannot exceed the time already
		// elapsed.
		final long maxOffset = ( scrollPeriod > gameTime ? gameTime : scrollPeriod );
		
		// Staggers each scroll bar's sweep by a random amount so the bars do not slide in step.
		for ( int i = 0; i < sectionCount; ++i )
			scrollOffsets[i] = gameTime - ResourceManager.randomInt( (int)maxOffset );
		
		active = true;
	}
	
	public static void paint( final Graphics g ) 
	{
		int scrollIndex = 1;
		
		// A box taller than GameCanvas.centerY blanks the whole screen black before drawing.
		if ( boxHeight > GameCanvas.centerY ) 
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		}
		
		final int 
			x = boxX,
			y = boxY;
		
		// The frame background and caption are drawn only on a full redraw; later frames rely on
		// what is already on screen.
		if ( needsRedraw || buffer == null ) 
		{
			// Recovers which top-band sprite show used from topPadding, since mode alone is not
			// consulted here.
			final int spriteId = ( topPadding == GameCanvas.sprites[60].height ? 60 : 56 );
			
			g.setColor( 0x665D52 );
			g.fillRect( x, y, boxWidth, GameCanvas.sprites[spriteId].height );
			g.fillRect( x, y + boxHeight - bottomPadding - GameCanvas.sprites[60].height, boxWidth, GameCanvas.sprites[60].height );
			
			g.setColor( 0x73C8C6 );
			g.fillRect( x, y + GameCanvas.sprites[spriteId].height, boxWidth, boxHeight - 
					bottomPadding - GameCanvas.sprites[spriteId].height - GameCanvas.sprites[60].height );
			
			if ( captionHeight != 0 ) 
			{
				final int 
					captionOffset = captionHeight - ResourceManager.charSpacing[0] - GameCanvas.sprites[4].height,
					textWidth = ResourceManager.measureText( caption, 0 );
				
				ResourceManager.drawText( g, GameCanvas.centerX - ( textWidth / 2 ), y + topPadding + captionOffset, caption, 0 );
			}
		}
		
		// Dialogs with mode > 0 show two framed icons in the top band. Modes 1 and 3 put a static
		// glyph (10 or 94) on the left and the animated track on the right; other modes put glyph
		// 67 on the right and the animation on the left.
		if ( mode > 0 ) 
		{
			final int 
				hBorder = GameCanvas.sprites[30].width, vBorder = GameCanvas.sprites[28].height,
				iconX = 12, iconY = y  + ( TextDialog.topPadding - GameCanvas.sprites[10].height ) / 2 + ( ( needsRedraw || buffer == null ) ? 0 : boxY ),
				frameY = iconY - vBorder,
				frameHeight = GameCanvas.sprites[10].height + 2 * vBorder,
				frameWidth = GameCanvas.sprites[10].width + 2 * hBorder;
			
			if ( mode != 1 && mode != 3 ) 
			{
				final int rightX = boxWidth - GameCanvas.sprites[10].width - iconX;
				
				GameCanvas.drawFrame( g, rightX - hBorder, frameY, frameWidth, frameHeight, true );
				ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 67, x + rightX, iconY );
				
				GameCanvas.drawFrame( g, iconX - hBorder, frameY, frameWidth, frameHeight, true );
				ResourceManager.drawTrack( g, "11", "/innerf.anm", x + iconX, iconY, GameCanvas.gameTime, animTimes[0], true );
			}
			else
			{
				final int id = ( mode == 1 ? 10 : 94 );
				
				GameCanvas.drawFrame( g, iconX - hBorder, frameY, frameWidth, frameHeight, true );
				ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, id, x + iconX, iconY );
				
				final int rightX = boxWidth - GameCanvas.sprites[10].width - iconX;
				
				GameCanvas.drawFrame( g, rightX - hBorder, frameY, frameWidth, frameHeight, true );
				ResourceManager.drawTrack( g, "11", "/innerf.anm", x + rightX, iconY, GameCanvas.gameTime, animTimes[0], true );
			}
		}
		
		// The body is repainted on full redraws, while typing, and on every frame for types 4 and
		// 5, which animate a progress bar or sit behind the animated icons.
		if ( textHeight != 0 && ( needsRedraw || buffer == null || typing || dialogType == 5 || dialogType == 4 ) ) 
		{
			int 
				ty = y + topPadding + captionHeight + lineHeight,
				lineY = ty + textIndent / 2 ;
			
			final int lineSpacing = ResourceManager.charSpacing[0];

			// Text that fits and is not typed is centred vertically. For example, textHeight 100
			// with 4 lines of 12 gives 26; type 4 pushes it down to 39, and types 5 and 10 lift it
			// to 13.
			if ( moreMarkerHeight == 0 && !typing ) 
			{
				int verticalCenter = (textHeight - lines.length * lineSpacing) >> 1;

				if (  dialogType == 4 ) {
					verticalCenter += verticalCenter  / 2;
				} else if ( dialogType == 5 || dialogType == 10 ) {
					verticalCenter -= verticalCenter  / 2;
				}
				lineY += verticalCenter;
				
			}
			
			// Clips to the body area so lines scrolled past the bottom cannot spill into the
			// options or bars.
			g.setClip( 0, ty, GameCanvas.screenWidth, textHeight );
			
			int charsProcessed = 0;
			
			for ( int i = firstLine; i < lines.length; ++i ) 
			{
				int lx;
				if ( centerText )
				{
					lx = x + boxWidth / 2 - ResourceManager.measureText( lines[i],0 ) / 2;
				}
				else
					lx = x + 3 + 10;
				if ( typing ) 
				{
					// With a buffer already drawn, only the next character is painted into it, at
					// the x offset measured from the text before it on the same line.
					if ( buffer != null && !needsRedraw ) 
					{
						if ( charsRevealed >= charsProcessed && charsRevealed < charsProcessed + lines[i].length() ) 
						{
							final Graphics bufferGraphics = buffer.getGraphics();
							final int pos = charsRevealed - charsProcessed;
							
							ResourceManager.drawText( bufferGraphics, lx + ResourceManager.measureText( lines[i].substring( 0, pos ),0 ), lineY, lines[i].substring( pos, pos + 1 ), 0 );
							// At most one character is revealed per paint. lastRevealTime steps by
							// exactly 100, so a late frame is made up on later paints rather than
							// skipped.
							if ( GameCanvas.gameTime > lastRevealTime + 100 ) 
							{
								++charsRevealed;
								lastRevealTime += 100;
							}
						}
					}
					else 
					{
						// During a full redraw, every line is drawn up to the revealed count;
						// lines past that count are skipped because charsRevealed <
						// charsProcessed.
						if ( charsRevealed >= charsProcessed ) 
						{
							int charCount = charsRevealed - charsProcessed;
							if ( charCount > lines[i].length() ) 
								charCount = lines[i].length();
							
							final String text = ( charCount > 0 ? lines[i].substring( 0, charCount ) : "" );
							
							ResourceManager.drawText( g, lx, lineY, text, 0 );
							
							if ( GameCanvas.gameTime > lastRevealTime + 100 ) 
							{
								++charsRevealed;
								lastRevealTime += 100;
							}
						}
					}
				}
				else if ( dialogType == 15 ) 
				{
						String text = "";
						if ( i < 4 ) 
						{
							final int leftX = x + 3 + 2;
							
							if ( i < 3 )
								ResourceManager.drawText( g, leftX, lineY, ResourceManager.getString( 40 + i ), 0 );
						}
						if ( i == 0 )
							text = "" + Dump.killCount;
						else if ( i == 1 )
							text = "" + Dump.hurtCount;
						else if ( i == 2 )
							text = "" + Dump.bonusesCollected;
						
						if ( i < 3 )
							ResourceManager.drawText( g, x + boxWidth / 2, lineY, text, 0 );
						
						// Points scale with phase. At phase 1 base is 90, so 3 kills give 270, 2
						// hurts give -900 and 4 bonuses give 800.
						final int 
							base = 70 + 20 * GameCanvas.phase,
							penalty = 5;
						
						int points = 0;
						
						if ( i == 0 )
							points = Dump.killCount * base;
						else if ( i == 1 )
							points = -Dump.hurtCount * base * penalty;
						else if ( i == 2 )
							points = Dump.bonusesCollected * ( 100 * ( GameCanvas.phase + 1 ) );
						
						
						if ( i < 3 ) 
						{
							// Numbers are placed on a six-digit grid from the right edge. A
							// negative points value has its minus sign drawn one character to the left,
							// and the digits use the absolute value.
							int sx = x + boxWidth - ResourceManager.measureText("000000",0);
							if ( points < 0 ) 
							{
								ResourceManager.drawText( g, sx - ResourceManager.charSpacing[ 0 ], lineY, "-", 0 );
							}
							ResourceManager.drawText( g, sx, lineY, "" + Math.abs( points ) , 0 );
						}
						if ( i == 5 ) 
						{
							final int leftX = x + 3 + 2;
							ResourceManager.drawText( g, leftX, lineY, ResourceManager.getString( 47 ), 0 );
							ResourceManager.drawText( g, x + boxWidth - ResourceManager.measureText("000000",0), lineY, "" + Dump.computeScore(), 0 );
						}
						if ( i == 6 ) 
						{
							final int leftX = x + 3 + 2;
							ResourceManager.drawText( g, leftX, lineY, ResourceManager.getString( 46 ), 0 );
							ResourceManager.drawText( g, x + boxWidth - ResourceManager.measureText("000000",0), lineY, "" + Dump.totalScore, 0 );
						}
				}
				else 
				{
					// Plain text is static, so it is drawn only on a full redraw.
					if ( buffer != null && needsRedraw || buffer == null )
						ResourceManager.drawText( g, lx, lineY, lines[i], 0 );
				}

				lineY += lineSpacing;
				// Stops when the next line would cross the area's bottom. On first layout,
				// lineCount becomes the number of scroll positions: 10 lines with 4 fitting break
				// at i = 3, giving 7, so firstLine 6 shows the last four lines.
				if ( lineY + lineSpacing > ty + textHeight ) 
				{
					if ( firstLine == 0 && lineCount == 0 )
						lineCount = lines.length - i;
					break;
				}
				else
					charsProcessed += lines[i].length();
			}

			if ( dialogType == 4 ) 
			{
				int barX = GameCanvas.centerX - GameCanvas.sprites[35].width/2;
				ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 35, barX, lineY );
				// The filled bar is clipped to loadProgress percent of sprite 36's width; 40
				// percent of a 100-pixel bar shows 40 pixels.
				ResourceManager.setClip( barX, lineY, GameCanvas.sprites[36].width * GameCanvas.loadProgress / 100, GameCanvas.sprites[36].height );
				ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 36, barX, lineY );
				ResourceManager.clearClip();
			}
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		}
		
		g.setClip( 0, 0, GameCanvas.screenWidth, textHeight );
		
		String selection = "";
		int selY = 0;
		
		if ( optionsHeight != 0 ) 
		{
			// Options start below the caption, both gaps and the body, plus three quarters of
			// sprite 59's height.
			int 
				ny = y + topPadding + captionHeight + lineHeight * 2 + textHeight + 3 * GameCanvas.sprites[59].height / 4;
			
			// Without body text, the option list is centred in the remaining content height.
			if ( textHeight == 0 )
				ny += (contentHeight - ny - options.length * ResourceManager.charSpacing[0]) >> 1;
			
			
			for ( int i = 0; i < options.length; ++i ) 
			{
				String text = null;
								
				// Setting dialogs append the on string (37) or off string (38) that matches the
				// current sound, vibration or option flag.
				if ( dialogType == 6|| dialogType == 11 ) 
				{
					text = ResourceManager.getString( options[i] ) + " ";
					
					switch ( options[i] ) 
					{
						case 27:
						{
							text += ResourceManager.getString( ( SoundPlayer.isEnabled() ? 37 : 38 ) );
							break;
						}
						case 31:
						{
							text += ResourceManager.getString( ( Paragraph.vibrateOn == 1 ? 37 : 38 ) );
							break;
						}
						case 32:
						{
							text += ResourceManager.getString( ( GameCanvas.optionEnabled ? 37 : 38 ) );
							break;
						}
					}
				}
				else if ( dialogType == 7|| dialogType == 8 )
					text = ResourceManager.getString( options[i] );
				else
					text = ResourceManager.getString( GameCanvas.optionTextIds[options[i]] );

				int nx = GameCanvas.centerX - ResourceManager.measureText( text,0 ) / 2;
				
				if ( buffer != null && needsRedraw || buffer == null ) 
				{
						ResourceManager.drawText( g, nx, ny, text, 0 );
				}
				
				// The selected option's text and y are kept so the markers can be placed around it
				// after the loop.
				if ( selectedOption == i ) 
				{
					selection = text;
					selY = ny;
				}
				
				ny += ResourceManager.charSpacing[0];

			}
		}
		
		final int 
			sbarWidth = boxWidth - GameCanvas.sprites[86].width * 2,
			sbarX = x + GameCanvas.sprites[86].width;
		
		// The caption separator uses slot 1; each later bar takes the next scrollIndex, so every
		// bar keeps its own sweep timing.
		if ( captionHeight != 0 ) 
		{
			paintScrollBar( g, sbarX, y + topPadding + captionHeight, sbarWidth, 1 );
			++scrollIndex;
		}
		
		// A separator under the body is drawn only when something (options or the more marker)
		// follows it.
		if ( textHeight != 0 && ( optionsHeight != 0 || moreMarkerHeight != 0 ) ) 
			paintScrollBar( g, sbarX, y + topPadding + captionHeight + lineHeight * scrollIndex++ + textHeight, sbarWidth, scrollIndex - 1 );
		
		

		// The two animated markers sit just outside the selected option's left and right edges;
		// the score table has options but shows none.
		if ( optionsHeight != 0 && dialogType != 15 ) 
		{
			int offsetX = ResourceManager.measureText( selection,0 ) / 2;
			int offsetY = selY + ResourceManager.charSpacing[0] / 2;
			
			ResourceManager.drawTrack( g, "1", "/innerf.anm", GameCanvas.centerX - offsetX - GameCanvas.sprites[8].width, offsetY, GameCanvas.gameTime, animTimes[0], false );
			ResourceManager.drawTrack( g, "2", "/innerf.anm", GameCanvas.centerX + offsetX + GameCanvas.sprites[9].width, offsetY, GameCanvas.gameTime, animTimes[1], false );
		}
		
		if ( moreMarkerHeight != 0 ) 
		{
			final int ny = y + topPadding + captionHeight + lineHeight * scrollIndex + textHeight + optionsHeight;

			if ( optionsHeight != 0 )
				paintScrollBar( g, sbarX, ny, sbarWidth, scrollIndex );
			
			paintArrows( g, GameCanvas.centerX, ny );
		}
		
		// Clearing the flag here makes later frames take the cheaper partial path until something
		// sets it again.
		needsRedraw = false;
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}
	
	private static void paintArrows( final Graphics g, final int cx, final int cy ) 
	{
		// The up arrow appears once scrolled down, the down arrow while later scroll positions
		// remain. When both show, each moves half of sprite 82's width plus 2 off centre: up to
		// the right, down to the left.
		final int 
			space = 2, ny = cy + space,
			top = firstLine > 0 ? 1 : 0, bottom = firstLine < lineCount-1 ? 1 : 0,
			sx = ( top != 0 && bottom != 0 ? GameCanvas.sprites[82].width / 2 + space : 0 );
		
		if ( top != 0 )
			ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 81, cx + sx, ny );

		if ( bottom != 0 )
			ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 82, cx - sx, ny );
	}
	
	private static void paintScrollBar( final Graphics g, final int x, final int y, final int width, final int slot ) 
	{
		// Both clips limit drawing to the bar's width, so the sliding glyph is hidden while it
		// enters from the left and leaves at the right.
		g.setClip( x, 0, width, GameCanvas.screenHeight );
	
		ResourceManager.setClip( x, 0, width, GameCanvas.screenHeight );
		
		// The slider starts one sprite width left of the bar, fully outside the clip.
		final int ix = x - GameCanvas.sprites[1].width;
		
		for ( int cx = x; cx < x + width; cx += GameCanvas.sprites[2].width ) 
			ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 2, cx, y );
		
		// Moves the start time forward to the latest period boundary so elapsed time stays below
		// scrollPeriod. With period 7040, gameTime 20000 and start 5000, elapsed 15000 % 7040 =
		// 920, so the start becomes 19080.
		scrollOffsets[slot] = GameCanvas.gameTime - ( GameCanvas.gameTime - scrollOffsets[slot] ) % scrollPeriod;
		
		final int dx = GameCanvas.interpolate( GameCanvas.gameTime, scrollOffsets[slot], ix, x + width, scrollPeriod );
		
		ResourceManager.drawGlyph( g, GameCanvas.interfaceAtlas, 1, dx, y );
		
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		ResourceManager.clearClip();
	}
	
	/**
	 * Replays the last key while a finished transition is still flagged, so a confirm held through
	 * the transition is acted on; 1000 means there is nothing to replay.
	 */
	public static void repeatKey() 
	{
		if ( GameCanvas.transitioning && GameCanvas.transitionDone ) 
		{
			if ( lastKey != 1000 )
				handleKey( lastKey );
		}
	}
	
	
	public static void handleKey( int key ) 
	{
		lastKey = key;
		
		switch ( key ) 
		{
			// First press starts the closing transition. Once it is done, types 3 and 6 (and 8 and
			// 11, which also resume play) are reset, then a curtain and the reverse transition
			// begin.
			case -7: 
			{
				if ( !GameCanvas.transitioning )
					GameCanvas.startTransition( GameCanvas.gameTime, true );
				else if ( GameCanvas.transitionDone ) 
				{
					switch ( dialogType ) 
					{
						case 3: case 6: {
							reset(); GameCanvas.setKeyCounts( 2, 1 ); break; }
						case 8: case 11: {
							reset(); Dump.state = 1; GameCanvas.setKeyCounts( 2, 0 );	break; }
					}
					GameCanvas.startCurtain( GameCanvas.gameTime, GameCanvas.screenHeight - 10 );
					GameCanvas.startTransition( GameCanvas.gameTime, false );
					
					lastKey = 1000;
				}
				break;
			}
			case -6:
			case 53: 
			{
				// A confirm while typing jumps to one before the end and forces a full redraw, so
				// everything but the last character appears at once; the timer then reveals the
				// last one.
				if ( typing && charsRevealed < totalChars - 1 ) 
				{
					charsRevealed = totalChars - 1;
					needsRedraw = true;
					
					return;
				}
				else if ( !GameCanvas.transitioning ) 
				{
					// Setting dialogs toggle the selected setting in place and stay open; turning
					// sound off also stops playback.
					if ( dialogType == 6 || dialogType == 11 ) 
					{
						switch ( options[ selectedOption ] ) 
						{
							case 32:
								GameCanvas.optionEnabled = !GameCanvas.optionEnabled;
								break;
							case 31: 
	
								Paragraph.vibrateOn  = ( Paragraph.vibrateOn == 1 ? (byte)0 : (byte)1 );
								break;
							case 27:
								
								SoundPlayer.setEnabled( !SoundPlayer.isEnabled() );
								
								if ( !SoundPlayer.isEnabled() )
									SoundPlayer.stop();
								break;
						}
						needsRedraw = true;
						return;
					}
					else if ( Dump.state != 10 && ( dialogType == 5 || dialogType == 15 ) ) 
					{	
						// If the next level entry lies in 100..299 it is a briefing shown
						// directly, with no transition. Its string index is entry - 100 + 51;
						// entry 187 gives 138, which opens the score table instead.
						if ( Dump.levelIndex + 1 <= Dump.levelSequence.length - 1 ) 
						{
							if ( Dump.levelSequence[Dump.levelIndex + 1] >= 100 && Dump.levelSequence[Dump.levelIndex + 1] < 300 ) 
							{
								++Dump.levelIndex;
								
								reset();
								
								if ( Dump.levelSequence[Dump.levelIndex] - 100 + 51 == 138 ) 
								{
									String text = "";

									for ( int i = 0; i < 8; ++i )
										text += " \n";
									
									show( screen, 15, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 28 ), text, null, false, false, 0 );
									SoundPlayer.play( 2 );

								}
								else
								{
									int index = Dump.levelSequence[Dump.levelIndex] - 100 + 51;
									// Indexes 121 to 129 get title 25 with centred, untyped text;
									// all other briefings are typed under title 29.
									if ( index >= 121 && index <= 129 )
										show( screen, 5, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 25 ), ResourceManager.getString( index ), null, true, false, Dump.starsForScore( index ) );
									else
										show( screen, 5, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 29 ), ResourceManager.getString( index ), null, false, true, Dump.starsForScore( index ) );
								}
								GameCanvas.setKeyCounts( 8, 0 );
								return;
							}
						}
					} 
					else if ( dialogType == 10 ) 
					{
						if ( Dump.talkUnit != null ) 
						{
							// Talk dialogs step through the unit's frameIndexes, each shown in a
							// 51-pixel box at the bottom. After the last frame the unit is removed
							// and play resumes with state 1.
							if ( Dump.talkUnit.rank + 1 < Dump.talkUnit.frameIndexes.length ) 
							{
								++Dump.talkUnit.rank;
								
								reset();
								
								String title = null;
								int index = 51 + Dump.talkUnit.frameIndexes[Dump.talkUnit.rank];
								if ( index >= 121 && index <= 129 )
									title = ResourceManager.getString( 25 );
								
								show( Paragraph.game, 10, GameCanvas.gameTime, 0, 51, title, ResourceManager.getString( index ), null, false, true, Dump.starsForScore( index ) );
								GameCanvas.setKeyCounts( 8, 0 );
								
								return;
							}
							else
							{
								reset();
								Dump.talkUnit.removeFromList();
								Dump.talkUnit = null;
								
								Dump.state = 1;
								GameCanvas.setKeyCounts( 12, 0 );
								return;
							}
						}
						else {
							reset();
							
							if ( Dump.state == 6 )
								Dump.state = 1;
							GameCanvas.setKeyCounts( 12, 0 );
							
							return;
						}
					}
					
					// Any other confirm starts the transition; the dialog's own action waits for
					// the call after transitionDone.
					GameCanvas.startTransition( GameCanvas.gameTime, true );
					
				}
				else if ( GameCanvas.transitionDone ) 
				{
					boolean noCurtain = false;
					
					switch ( dialogType ) 
					{
						case 1: 
						{
							// Sound is enabled exactly when option 3 was chosen.
							SoundPlayer.setEnabled( options[selectedOption] == 3 );
							reset();
							GameCanvas.setKeyCounts( 2, 5 );
							SoundPlayer.play( 0 );
							
							break;
						}
						case 2: 
						{
							if ( options[selectedOption] == 3 )
								Paragraph.active = false;
							reset();
							GameCanvas.setKeyCounts( 2, 5 );
							break;
						}
						case 5: case 15: 
						{
							++Dump.levelIndex;
							reset();
							
							// Past the last level the score is recorded and the game is reset to
							// state 1. The return skips the curtain, after starting the reverse
							// transition itself.
							if ( Dump.levelIndex > Dump.levelSequence.length - 1 ) 
							{
								GameCanvas.startTransition( GameCanvas.gameTime, false );
								
								GameCanvas.insertScore( Dump.totalScore );
								
								Dump.resetGame( true );
								Paragraph.game.setState( (byte)1 );
								return;
							}
							// A non-briefing entry (below 100 or 300 and above) switches the
							// canvas to state 3 behind the type 4 loading dialog.
							if ( Dump.levelSequence[ Dump.levelIndex ] < 100 || Dump.levelSequence[ Dump.levelIndex ] >= 300 ) 
							{

								screen.setState( (byte)3 );
								show( screen, 4, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString( 21 ), null, true, false, 0 );
								GameCanvas.setKeyCounts( 0, 0 );
							}
							
							break;
						}
						case 7: 
						{
							reset();
							// The selected option index becomes the phase, and play starts from
							// the first level entry.
							GameCanvas.phase = (byte)selectedOption;
							Dump.levelIndex = 0;
									
							if ( Dump.levelSequence[Dump.levelIndex] >= 100 && Dump.levelSequence[Dump.levelIndex] < 300 ) 
							{
								Dump.totalScore = 0;
								Dump.advanceState( (byte)0 );
								
								GameCanvas.startTransition( GameCanvas.gameTime, false );
								
								int index = Dump.levelSequence[Dump.levelIndex] - 100 + 51;
								show( Paragraph.game, 5, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 29 ), ResourceManager.getString( index ), null, false, true, Dump.starsForScore( index ) );
								GameCanvas.setKeyCounts( 8, 0 );
							}
							else 
							{
								show( screen, 4, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString( 21 ), null, true, false, 0 );
								screen.setState( (byte)3 );
								
								GameCanvas.setKeyCounts( 0, 0 );
							}
							
							lastKey = 1000;
							break;
						}
						case 8: 
						{
							reset();
							
							switch ( options[selectedOption] ) 
							{
								case 1: 
								{
									// Restarting steps levelIndex back one, restores the saved
									// resource counts and skips the reverse transition by setting
									// noCurtain.
									--Dump.levelIndex;
									Dump.sceneOver = true;
									Dump.state = 4;
									noCurtain = true;
									GameCanvas.setKeyCounts( 0, 0 );
									
									for ( byte i = 0; i < 2; ++i ) 
									{
										Dump.resourceCounts[ i ] = Dump.savedResourceCounts[ i ];									
									}
									
									break;
								}
								case 3: 
								{
									show( Paragraph.game, 9, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString( 48 ), null, true, false, 0 );
									
									GameCanvas.setKeyCounts( 8, 0 );
									break;
								}
								case 5: 
								{
									final byte options[] = new byte [2];
									
									for ( byte i = 0; i < options.length; ++i ) 
										options[i] = (byte)(31 + i);
									
									show( Paragraph.game, 11, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 5 ), null, options, true, false, 0 );
									GameCanvas.setKeyCounts( 2, 5 );
									break;
								}
								case 24: 
								{
									Dump.state = 1;
									GameCanvas.setKeyCounts( 12, 0 );
									break;
								}
								case 25: 
								{
									// Reopens the current level's hint: entry 71 gives string 121
									// + 21 - 1 = 141.
									show( Paragraph.game, 9, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 25 ), ResourceManager.getString( 121 + ( Dump.levelSequence[ Dump.levelIndex ] - 50 ) - 1 ), null, true, false, 1 );
									GameCanvas.setKeyCounts( 8, 0 );
									
									break;
								}
								case 26: 
								{
									Dump.resetGame( false );
									Paragraph.saveOptions();
									Paragraph.game.setState( (byte)1 );
									
									break;
								}
							}
							break;
						}
						case 9: 
						{
							reset();
							Dump.state = 1;
							
							break;
						}
						case 12: 
						{
							reset();				
							
							final byte options[] = new byte [2];
							for ( byte i = 0; i < options.length; ++i ) 
								options[i] = (byte)(3 + i);
							
							show( Paragraph.game, 13, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString( 50 ), options, true, false, 0 );
							GameCanvas.setKeyCounts( 2, 0 );
							
							break;
						}
						case 13: 
						{
							reset();		
							
							// Option 0 respawns the hero and resumes; any other choice resets the
							// game, saves the options and returns to state 1.
							if ( selectedOption == 0 ) 
							{
								Dump.state = 1;
								Dump.respawnHero();
								break;
							}
							
							reset();
	 
							Dump.resetGame( false );
							Paragraph.saveOptions();
							Paragraph.game.setState( (byte)1 );
							break;
						}
						case 14: 
						{
							reset();
							
							if ( Dump.talkUnit != null ) 
							{
								Dump.talkUnit.removeFromList();
								Dump.talkUnit = null;
							}

							Dump.state = 1;
							GameCanvas.setKeyCounts( 12, 0 );
							
							break;
						}
						case 16: 
						{
							// Option 3 opens the type 7 phase menu with options 33 to 35 and
							// clears the total score; other options just close the dialog.
							if ( options[selectedOption] == 3 ) 
							{
								final byte options[] = new byte [3];
								for ( byte i = 0; i < options.length; ++i ) 
									options[i] = (byte)(33 + i);
								
								show( screen, 7, GameCanvas.gameTime, 0, 0, ResourceManager.getString( 30 ), null, options, true, false, 0 );
								
								Dump.totalScore = 0;
								GameCanvas.setKeyCounts( 8, 0 );
								 
								SoundPlayer.stop();
								
								break;
							}
							else
								reset();
						}
					}
					// The curtain always starts, but the reverse transition is skipped after a
					// restart.
					GameCanvas.startCurtain( GameCanvas.gameTime, GameCanvas.screenHeight - 10 );
					if ( !noCurtain )
						GameCanvas.startTransition( GameCanvas.gameTime, false );
					
					lastKey = 1000;
					return;
				}
				
				break;
			}
			case 50: 
			{
				if ( !GameCanvas.transitioning ) 
				{
					// Up moves the selection when there are options and scrolls the text
					// otherwise; both are clamped, so pressing at an end does nothing.
					if ( optionsHeight > 0 ) 
					{
						--selectedOption;
						selectedOption = ResourceManager.clamp( selectedOption, 0, options.length - 1 );
					}
					else if ( moreMarkerHeight > 0 ) 
						firstLine = ResourceManager.clamp( --firstLine, 0, lineCount - 1 );
				}
				break;
			}
			case 56: 
			{
				if ( !GameCanvas.transitioning ) 
				{
					if ( optionsHeight > 0 ) 
					{
						++selectedOption;
						selectedOption = ResourceManager.clamp( selectedOption, 0, options.length - 1 );
					}
					else if ( moreMarkerHeight > 0 ) 
						firstLine = ResourceManager.clamp( ++firstLine, 0, lineCount - 1 );
				}
				
				break;
			}
		}
	}
	
	/**
	 * Clearing lineCount makes the next paint recount scroll positions for the new text.
	 */
	public static void reset()
	{
		active = false;
		lineCount = 0;
	}
}
