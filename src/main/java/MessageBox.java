/*
 * Runs a single, static, modal message box on a MIDP canvas. show() works out the box layout from
 * the screen size and atlas frame sizes, wraps the text, counts the title, options and scroll
 * sections, and sizes an offscreen Image to the box. paint() rebuilds the background, title, text
 * and options into that buffer only while needsRedraw is set, and otherwise blits the cached
 * buffer at boxY. Header icons, sliding separator markers, option arrows, page arrows and
 * typewriter characters are drawn on every call. handleKey() acts on some commands at once and,
 * for others, starts the curtain and stores the command in lastCommand. update() replays that
 * command once the curtain is done, and 1000 marks that nothing is pending. All state is static,
 * so show() must run before paint() or handleKey().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox
{
	// Dimensions.
	public static int boxX, boxY, boxWidth, boxHeight;
	
	// Layout metrics.
	public static byte topMargin, bottomMargin;
	/**
	 * lineHeight is the gap left between sections and is multiplied by sectionCount when the text
	 * area is sized; contentHeight is the box height minus the top and bottom margins.
	 */
	public static int lineHeight, contentHeight, textHeight;
	/**
	 * Zero when the wrapped text fits; otherwise it holds the space reserved below the text for
	 * the page arrows.
	 */
	public static byte scrollHeight;
	/**
	 * Counts the title, options and scroll sections that are present; show() initialises this many
	 * scrollPositions entries.
	 */
	public static byte sectionCount;

	// Smooth item scrolling.
	public static long[] scrollPositions = new long[10];
	/**
	 * Period in ms of one sweep of the separator marker; for a 240 px wide screen it is
	 * 240*1000/50 = 4800.
	 */
	public static int scrollStep;
	/**
	 * Index of the first wrapped line drawn; keys 50 and 56 move it while scrolling, clamped to
	 * 0..pageLines-1.
	 */
	public static int firstLine;

	// The wrapped text lines.
	public static String[] lines;
	/**
	 * Box width minus twice the height of frame 85; wrapText breaks lines at this width.
	 */
	public static int textWidth;

	// Status.
	public static boolean active;
	/**
	 * Screen passed to show(); handleKey() reuses it to reopen boxes and change state.
	 */
	public static GameScreen canvas;

	// Text layout options.
	public static byte lineSpacing;
	public static boolean centered;

	// Header icon mode (0 = none).
	public static int mode;
	
	// Text printing.
	public static boolean typewriter;
	/**
	 * Number of characters revealed so far, counted across all wrapped lines without separators.
	 */
	public static int charIndex;
	/**
	 * Sum of the wrapped line lengths; a confirm press jumps charIndex to totalChars - 1.
	 */
	public static int totalChars;
	/**
	 * Game time of the last reveal step; each step adds exactly 100.
	 */
	public static long lastTick;

	// Title.
	public static String title;
	/**
	 * Zero when there is no title; full-height boxes use 1.5 times the height of frame 59.
	 */
	public static int titleHeight;

	// Options.
	public static byte[] options;
	/**
	 * Index into options; reset to 0 by show() and clamped by keys 50 and 56.
	 */
	public static int selectedOption;
	/**
	 * Zero when there are no options, which paint() and handleKey() use as the "no options" test.
	 */
	public static int optionsHeight;

	/**
	 * Start times for the blinking animations; reset to the show() time.
	 */
	public static long[] blinkTimes;
	
	/**
	 * Set by paint() the first time page 0 overflows, to the number of lines from the overflowing
	 * one to the end. hide() and show() reset it to 0 so that it is computed again.
	 */
	public static int pageLines;
	/**
	 * Offscreen copy of the static box parts; it is kept across show() and hide() calls and
	 * replaced only when the size changes.
	 */
	public static Image buffer;
	/**
	 * When true, the next paint() rebuilds the buffer instead of blitting the old copy.
	 */
	public static boolean needsRedraw;
	/**
	 * Last command passed to handleKey(); 1000 means nothing is waiting for update() to replay.
	 */
	public static int lastCommand;
	/**
	 * Selects the per-type behaviour in paint() and handleKey().
	 */
	public static int screenType;
	
	/**
	 * Lays out a new box and activates it. width or height 0 means full width or full height,
	 * titleText, text and optionBytes may be null or empty, and time seeds the animation clocks.
	 */
	public static void show(GameScreen canvasArg, int type, long time, int width, int height, String titleText, String text, byte[] optionBytes, boolean centeredFlag, boolean typewriterFlag, int modeArg)
	{
		canvas = canvasArg;
		screenType = type;
		centered = centeredFlag;
		typewriter = typewriterFlag;
		
		// With height 0 the box leaves 20 px above and below; for example, a 320 px screen gives a
		// 280 px box with boxY 20.
		boxHeight = (height == 0 ? GameScreen.screenHeight - 40 : height);
		boxWidth = (width == 0 ? GameScreen.screenWidth : width);
		
		boxX = (GameScreen.screenWidth - boxWidth) >> 1;
		
		if (height == 0)
		{
			boxY = (GameScreen.screenHeight - boxHeight) >> 1;
			lineSpacing = 10;
		}
		else
		{
			// An explicit height docks the box to the bottom of the screen with tight line
			// spacing.
			boxY = GameScreen.screenHeight - boxHeight;
			lineSpacing = 1;
		}

		mode = modeArg;

		// Frame 56 gives the taller top margin used for header icons; the top-row loop in paint()
		// tells the two cases apart by comparing topMargin with frame 60.
		topMargin = (byte) GameScreen.frames[mode > 0 ? 56 : 60].height;
		bottomMargin = (byte) GameScreen.frames[60].height;

		contentHeight = boxHeight - bottomMargin - topMargin;
		textWidth = boxWidth - (GameScreen.frames[85].height << 1);

		sectionCount = 0;
		scrollStep = (GameScreen.screenWidth * 1000 / 50); // Time in ms to cross the screen at 50 px per second.
		lineHeight = GameScreen.frames[4].height;

		blinkTimes = new long[2];
		blinkTimes[0] = blinkTimes[1] = time;

		if (titleText != null && titleText.length() > 0)
		{
			title = titleText;

			if (height == 0)
				titleHeight = GameScreen.frames[59].height * 3 / 2;
			else
				titleHeight = GameScreen.frames[59].height;

			++sectionCount;
		}
		else
		{
			title = null;
			titleHeight = 0;
		}

		if (optionBytes != null && optionBytes.length > 0)
		{
			options = optionBytes;
			// Each option takes a font height plus 2, less the trailing 2, plus 1.5 times frame
			// 59; for 3 options and a 12 px font that is 40 plus the frame share.
			optionsHeight = options.length * (GameUtils.fontHeights[0] + 2) - 2 + GameScreen.frames[59].height * 3 / 2;
			++sectionCount;
		}
		else
		{
			options = null;
			optionsHeight = 0;
		}

		selectedOption = 0;

		if (text != null && text.length() > 0)
		{
			lines = GameUtils.wrapText(text, (byte)0, textWidth);

			totalChars = 0;
			for (int loop = 0; loop < lines.length; ++loop)
				totalChars += lines[loop].length();

			charIndex = 0;
			firstLine = 0;
			pageLines = 0;
			lastTick = time;

			// Text gets whatever content height the title, the options and one lineHeight gap per
			// section leave.
			textHeight = contentHeight - lineHeight * sectionCount - titleHeight - optionsHeight;

			// Height the text needs: one font height per line plus lineSpacing at the top and
			// bottom, e.g. 10 lines, 12 px font and spacing 10 give 140.
			int heightEnough = lines.length * (GameUtils.fontHeights[0] + (0)) - (0) + (lineSpacing << 1);

			// Text that does not fit gives up room for the page arrows and becomes a paged section
			// with its own separator.
			if (heightEnough > textHeight)
			{
				scrollHeight = (byte)(lineHeight + GameScreen.frames[81].height + 10);
				textHeight -= scrollHeight;
				++sectionCount;
			}
			else
				scrollHeight = 0;
		}
		else
		{
			lines = null;
			textHeight = 0;
			scrollHeight = 0;
		}
		
		// Backdates the marker start by a random amount up to one scrollStep, capped at time so
		// the result is not negative. Every section below starts at the same phase.
		long baseStep = time - GameUtils.random(scrollStep > time ? (int)time : scrollStep);

		for (int loop = 0; loop < sectionCount; ++loop)
			scrollPositions[loop] = baseStep;
	
		// The old image is dropped and the collector run before allocating the new one, so both
		// are not held at once.
		if (buffer == null || buffer.getWidth() != boxWidth || buffer.getHeight() != boxHeight)
		{
			buffer = null;
			System.gc();
			buffer = Image.createImage(boxWidth, boxHeight);
		}
		
		// Forces the first paint() to build the buffer.
		needsRedraw = true;
		active = true;
	}
	
	/**
	 * Draws the box with graphics. On a rebuild pass the static parts go into the buffer at
	 * box-relative coordinates and the buffer is blitted afterwards; otherwise the cached buffer
	 * is blitted first and only changing parts are drawn.
	 */
	public static void paint(Graphics graphics)
	{
		// Drawing goes into the buffer while it is being rebuilt, otherwise onto the screen.
		Graphics target = graphics;
		// Separator bars take scrollPositions indexes in drawing order, starting at 1.
		int scrollIndex = 1;
		int y = 0;
		int x = 0;
		
		// Boxes taller than half the screen blank the whole screen first.
		if (boxHeight > GameScreen.halfHeight)
		{
			target.setColor(0);
			target.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}

		// On a rebuild, target becomes the buffer, whose origin is the box's top-left corner. This
		// is why positions on the direct path add boxY.
		if (!needsRedraw)
			graphics.drawImage(buffer, GameScreen.halfWidth, boxY, Graphics.TOP | Graphics.HCENTER);
		else
			target = buffer.getGraphics();

		if (needsRedraw || buffer == null)
		{
			// Background.
			for (x = 0; x < 0 + boxWidth; x += GameScreen.frames[60].width)
			{
				// Uses the same top frame that show() chose for topMargin.
				int currentFrame = topMargin == GameScreen.frames[60].height ? 60 : 56;

				GameUtils.drawFrame(target, GameScreen.atlas, currentFrame, x, 0);
				GameUtils.drawFrame(target, GameScreen.atlas, 60, x, 0 + boxHeight - bottomMargin);
			}

			// Fills the interior with tiles of frame 59, inside the edge frames.
			for (x = (0) + GameScreen.frames[87].width; 
					x < (0) + boxWidth - GameScreen.frames[87].width; 
					x += GameScreen.frames[59].width)
			{
				for (y = (0) + topMargin + GameScreen.frames[87].height;
						y < (0) + boxHeight - bottomMargin - GameScreen.frames[89].height; 
						y += GameScreen.frames[59].height)
					GameUtils.drawFrame(target, GameScreen.atlas, 59, x, y);
			}

			// Top edge at topMargin, with frame 85 as the left corner piece.
			for (x = 0; x < 0 + boxWidth; x += GameScreen.frames[87].width)
			{
				y = 0 + topMargin;

				int currentFrame = (x == 0) ? 85 : 87;
				GameUtils.drawFrame(target, GameScreen.atlas, currentFrame, x, y);
			}

			// Left and right edge columns between the top and bottom edges.
			for (y = (0) + topMargin + GameScreen.frames[85].height;
					y < (0) + boxHeight - bottomMargin - GameScreen.frames[85].height;
					y += GameScreen.frames[86].height)
			{
				GameUtils.drawFrame(target, GameScreen.atlas, 86, 0, y);
				GameUtils.drawFrame(target, GameScreen.atlas, 90, (0) + boxWidth - GameScreen.frames[90].width, y);
			}

			// Bottom edge above bottomMargin, with frame 91 as the left corner piece.
			for (x = 0; x < 0 + boxWidth; x += GameScreen.frames[87].width)
			{
				y = 0 + boxHeight - bottomMargin - GameScreen.frames[89].height;
				int currentFrame = (x == 0) ? 91 : 89;
				GameUtils.drawFrame(target, GameScreen.atlas, currentFrame, x, y);
			}

			// Right-hand corner pieces drawn over the ends of the edge rows.
			GameUtils.drawFrame(target, GameScreen.atlas, 64, (0) + boxWidth - GameScreen.frames[64].width, (0) + topMargin);
			GameUtils.drawFrame(target, GameScreen.atlas, 88,
					(0) + boxWidth - GameScreen.frames[64].width,
					(0) + boxHeight - bottomMargin - GameScreen.frames[89].height);

			if (titleHeight != 0)
			{
				// Places the title so that its text ends one frame-4 height above the end of the
				// title section.
				int titleY = (0) + topMargin + titleHeight - GameUtils.fontHeights[0] - GameScreen.frames[4].height;

				int titleW = GameUtils.stringWidth(title, 0);
				GameUtils.drawString(target, GameScreen.halfWidth - titleW / 2, titleY, title, 0);
			}
		}

		// Header icons are drawn on every call, into the buffer on a rebuild and onto the screen
		// otherwise.
		if (mode > 0)
		{
			int arrowY = (0) + (topMargin - GameScreen.frames[10].height) / 2;

			if (!needsRedraw && buffer != null)
				arrowY += boxY;

			int arrowTop = arrowY - GameScreen.frames[28].height;
			int arrowH = GameScreen.frames[10].height + 2 * GameScreen.frames[28].height;
			int arrowW = GameScreen.frames[10].width + 2 * GameScreen.frames[30].width;

			// Modes 1 and 3 put a static icon (frame 10 or 94) on the left and the animation on
			// the right; other modes put frame 67 on the right and the animation on the left.
			if (mode != 1 && mode != 3)
			{
				int arrowX = boxWidth - GameScreen.frames[10].width - 12;

				GameScreen.drawFrameBox(target, arrowX - GameScreen.frames[30].width, arrowTop, arrowW, arrowH, true);
				GameUtils.drawFrame(target, GameScreen.atlas, 67, (0) + arrowX, arrowY);

				GameScreen.drawFrameBox(target, 12 - GameScreen.frames[30].width, arrowTop, arrowW, arrowH, true);
				GameUtils.drawAnimation(target, "11", "/innerf.anm2", 12, arrowY, GameScreen.gameTime, blinkTimes[0], true);
			}
			else
			{
				int hintF = (mode == 1) ? 10 : 94;

				GameScreen.drawFrameBox(target, 12 - GameScreen.frames[30].width, arrowTop, arrowW, arrowH, true);
				GameUtils.drawFrame(target, GameScreen.atlas, hintF, 12, arrowY);

				int rightArrowX = boxWidth - GameScreen.frames[10].width - 12;

				GameScreen.drawFrameBox(target, rightArrowX - GameScreen.frames[30].width, arrowTop, arrowW, arrowH, true);
				GameUtils.drawAnimation(target, "11", "/innerf.anm2", (0) + rightArrowX, arrowY, GameScreen.gameTime, blinkTimes[0], true);
			}
		}

		// Text is redrawn on rebuilds. Typewriter boxes and types 4 and 5 also enter this block on
		// every frame; type 4 needs it for its progress bar.
		if (textHeight != 0 && (needsRedraw || buffer == null || typewriter || screenType == 5 || screenType == 4))
		{
			// Top of the text area: top margin, title, then one lineHeight gap.
			int lineStep = (0) + topMargin + titleHeight + lineHeight;
			int textY = lineStep + lineSpacing / 2;

			int yStep = GameUtils.fontHeights[0] + (0);

			// Only static text that fits is centred vertically. With textHeight 200 and 5 lines of
			// 12 px the shift is 70; type 4 raises it to 105 and types 5 and 10 lower it to 35.
			if (scrollHeight == 0 && !typewriter)
			{
				int textShift = (textHeight - (lines.length * yStep - (0))) >> 1;
				if (screenType == 4)
					textShift += textShift / 2;
				else if (screenType == 5 || screenType == 10)
					textShift -= textShift / 2;

				textY += textShift;
			}

			target.setClip(0, lineStep, GameScreen.screenWidth, textHeight);

			// Characters in the lines before the current one, so charIndex - count gives the
			// column within this line.
			int count = 0;
			int loop = (0) + firstLine;
			while (loop < lines.length)
			{
				// Lines that are not centred start at x 25.
				int textX = centered ? (0) + boxWidth / 2 - GameUtils.stringWidth(lines[loop], 0) / 2 : 25;

				if (typewriter)
				{
					// Between rebuilds, only the character at charIndex is drawn, and into the
					// buffer so it persists. Since the buffer was blitted earlier in this call,
					// the character shows on the next paint().
					if (buffer != null && !needsRedraw)
					{
						if (charIndex >= count && charIndex < count + lines[loop].length())
						{
							Graphics graphics2 = buffer.getGraphics();

							int lastChar = charIndex - count;
							GameUtils.drawString(graphics2, textX + GameUtils.stringWidth(lines[loop].substring(0, lastChar), 0), textY, lines[loop].substring(lastChar, lastChar + 1), 0);

							// Adding 100 instead of setting lastTick to the game time keeps a 100
							// ms cadence, and at most one character is revealed per paint().
							if (GameScreen.gameTime > lastTick + 100)
							{
								++charIndex;
								lastTick += 100;
							}
						}
					}
					else
					{
						// On a rebuild, each line is drawn up to the reveal point, clamped to the
						// line length.
						if (charIndex >= count)
						{
							int lastChar = charIndex - count;

							if (lastChar > lines[loop].length())
								lastChar = lines[loop].length();

							String lineBit = (lastChar > 0) ? lines[loop].substring(0, lastChar) : "";
							GameUtils.drawString(target, textX, textY, lineBit, 0);

							if (GameScreen.gameTime > lastTick + 100)
							{
								++charIndex;
								lastTick += 100;
							}
						}
					}
				}
				else if (screenType == 15)
				{
					// Type 15 is a score sheet: the wrapped lines only supply row positions. Rows
					// 0 to 2 show labels with hit, miss and bonus counts and points, row 5 the
					// result and row 6 the score.
					String words = "";

					// The combined test reduces to loop < 3.
					if (loop < 3 + 1 && loop < 3)
					{
						GameUtils.drawString(target, 25, textY, GameUtils.getText(40 + loop), 0);
					}

					if (loop == 0)
					{
						words = "" + GameState.hitCount;
					}
					else if (loop == 1)
					{
						words = "" + GameState.missCount;
					}
					else if (loop == 2)
					{
						words = "" + GameState.bonusCount;
					}

					if (loop < 3)
					{
						GameUtils.drawString(target, (0) + boxWidth / 2 - GameUtils.fontHeights[0], textY, words, 0);
					}

					// Points per hit grow with pendingState. With pendingState 1, step is 90, so 4
					// hits give 360 and 2 misses give -900; each bonus is worth 200.
					int step = 70 + 20 * GameScreen.pendingState;

					int bonus = 0;

					if (loop == 0)
					{
						bonus = GameState.hitCount * step;
					}
					else if (loop == 1)
					{
						bonus = -GameState.missCount * step * 5;
					}
					else if (loop == 2)
					{
						bonus = GameState.bonusCount * (100 * (GameScreen.pendingState + 1));
					}

					if (loop < 3)
					{
						int bonusX = (0) + boxWidth - (5 * GameUtils.fontHeights[0]);

						// The minus sign is drawn separately to the left of the absolute value.
						if (bonus < 0)
						{
							GameUtils.drawString(target, bonusX - GameUtils.fontHeights[0], textY, "-", 0);
						}

						GameUtils.drawString(target, bonusX, textY, "" + Math.abs(bonus), 0);
					}

					if (loop == 5)
					{
						GameUtils.drawString(target, 25, textY, GameUtils.getText(45), 0);
						GameUtils.drawString(target, (0) + boxWidth - (5 * GameUtils.fontHeights[0]), textY, "" + GameState.getResult(), 0);
					}

					if (loop == 6)
					{
						GameUtils.drawString(target, 25, textY, GameUtils.getText(44), 0);
						GameUtils.drawString(target, (0) + boxWidth - (5 * GameUtils.fontHeights[0]), textY, "" + GameState.score, 0);
					}
				}
				else if ((buffer != null && needsRedraw) || buffer == null)
				{
					GameUtils.drawString(target, textX, textY, lines[loop], 0);
				}

				textY += yStep;

				// Stops when the next line would pass the bottom of the text area. On page 0 this
				// fixes pageLines; for example, 20 lines breaking at loop 7 give 13, so firstLine
				// can reach 12.
				if (textY + yStep - 0 > lineStep + textHeight)
				{
					if (firstLine == (0) && pageLines == 0)
						pageLines = lines.length - loop;

					break;
				}

				count += lines[loop].length();
				++loop;
			}

			// Type 4 draws a progress bar under the last text line, clipping frame 36 to
			// GameScreen.progress percent of its width; 50 shows half.
			if (screenType == 4)
			{
				// On the direct-to-screen path box coordinates need the boxY offset.
				if (!needsRedraw || buffer == null)
					textY += boxY;

				int barX = GameScreen.halfWidth - GameScreen.frames[35].width / 2;
				int barY = textY;

				GameUtils.drawFrame(target, GameScreen.atlas, 35, barX, barY);
				GameUtils.setFrameClip(barX, barY, GameScreen.frames[36].width * GameScreen.progress / 100, GameScreen.frames[36].height);
				GameUtils.drawFrame(target, GameScreen.atlas, 36, barX, barY);

				GameUtils.flushFrame();
			}

			target.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}

		target.setClip(0, 0, GameScreen.screenWidth, textHeight);

		String selectedS = "";
		int selectedY = 0;

		if (optionsHeight != 0)
		{
			// Options start below the text section, after two lineHeight gaps and three quarters
			// of frame 59.
			int optionY = (0) + topMargin + titleHeight + (lineHeight << 1) + textHeight;
			optionY += (GameScreen.frames[59].height * 3) / 4;

			// With no text, the free content height below the options start is split in half to
			// centre the option list.
			if (textHeight == 0)
			{
				int unused = contentHeight - optionY - options.length * (GameUtils.fontHeights[0] + 2) + 2;
				unused >>= 1;
				optionY += unused;
			}

			for (int loop = 0; loop < options.length; ++loop)
			{
				String s;
				// Types 6 and 11 are settings lists with an on/off suffix, types 7 and 8 use the
				// option bytes as text ids, and other types map them through GameScreen.keyMap
				// first.
				if (screenType != 6 && screenType != 11)
				{
					if (screenType == 7 || screenType == 8)
					{
						s = GameUtils.getText(options[loop]);
					}
					else
					{
						int id = GameScreen.keyMap[options[loop]];
						s = GameUtils.getText(id);
					}
				}
				else
				{
					s = GameUtils.getText(options[loop]) + " ";

					// Options 27, 31 and 32 show the sound, text-speed and keep-running settings,
					// using text 37 for on and 38 for off.
					switch (options[loop])
					{
						case 27:
							s += GameUtils.getText(GameFlow.isSoundEnabled() ? 37 : 38);
							break;

						case 31:
							s += GameUtils.getText(Paragraph.textSpeed == 1 ? 37 : 38);
							break;

						case 32:
							s += GameUtils.getText(GameScreen.keepRunning ? 37 : 38);
							break;
					}
				}

				int optionX = GameScreen.halfWidth - GameUtils.stringWidth(s, 0) / 2;

				// Option labels go only into the buffer on rebuilds, but the selected label and
				// its y are tracked on every frame for the arrows.
				if (buffer != null && needsRedraw || buffer == null)
					GameUtils.drawString(target, optionX, optionY, s, 0);

				if (selectedOption == loop)
				{
					selectedS = s;
					selectedY = optionY;
				}

				optionY += GameUtils.fontHeights[0] + 2;
			}
		}

		// A rebuilt buffer is blitted only after all its static parts are in place.
		if (needsRedraw)
			graphics.drawImage(buffer, GameScreen.halfWidth, boxY, Graphics.TOP | Graphics.HCENTER);

		// Separator bars span the box interior between the side edge frames.
		int scrollWidth = boxWidth - (GameScreen.frames[86].width << 1);
		int scrollX = boxX + GameScreen.frames[86].width;

		if (titleHeight != 0)
		{
			y = (0) + topMargin + titleHeight;
			paintScrollBar(graphics, scrollX, boxY + y, scrollWidth, scrollIndex++);
		}

		// A separator follows the text only when options or page arrows come after it.
		if (textHeight != 0 && (optionsHeight != 0 || scrollHeight != 0))
		{
			y = (0) + topMargin + titleHeight + lineHeight * scrollIndex + textHeight;
			paintScrollBar(graphics, scrollX, boxY + y, scrollWidth, scrollIndex++);
		}

		// The animated selection arrows sit either side of the selected label on every frame; type
		// 15 has no selection.
		if (optionsHeight != 0 && screenType != 15)
		{
			int arrowX = GameUtils.stringWidth(selectedS, 0) / 2;

			int optionY = selectedY + (GameUtils.fontHeights[0] + 2) / 2;
			int arrowY = optionY + boxY;

			GameUtils.drawAnimation(graphics, "1", "/innerf.anm2", GameScreen.halfWidth - arrowX - GameScreen.frames[8].width, arrowY,
						GameScreen.gameTime, blinkTimes[0], false);
			GameUtils.drawAnimation(graphics, "2", "/innerf.anm2", GameScreen.halfWidth + arrowX + GameScreen.frames[9].width, arrowY,
						GameScreen.gameTime, blinkTimes[1], false);
		}

		// Page arrows sit below the options, with an extra separator when options are present.
		if (scrollHeight != 0)
		{
			y = (0) + topMargin + titleHeight + lineHeight * scrollIndex + textHeight + optionsHeight;

			if (optionsHeight != 0)
				paintScrollBar(graphics, scrollX, boxY + y, scrollWidth, scrollIndex);

			paintArrows(graphics, GameScreen.halfWidth, boxY + y);
		}

		needsRedraw = false;
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Draws frame 81 when lines are hidden above and frame 82 when more pages remain; when both
	 * show, they are spread apart by half of frame 82's width plus 2.
	 */
	private static void paintArrows(Graphics graphics, int x, int y)
	{
		int relY = 2;

		y += relY;

		boolean paintLeft = (firstLine > (0));
		boolean paintRight = (firstLine < (0) + pageLines - 1);

		int shiftX = (paintLeft && paintRight) ? GameScreen.frames[82].width / 2 + 2 : 0;

		if (paintLeft)
			GameUtils.drawFrame(graphics, GameScreen.atlas, 81, x + shiftX, y);

		if (paintRight)
			GameUtils.drawFrame(graphics, GameScreen.atlas, 82, x - shiftX, y);
	}

	/**
	 * Draws a separator of width w at y: frame 2 is tiled across it and frame 1 slides from just
	 * left of x to x + w once per scrollStep. The clip keeps the marker inside the bar.
	 */
	private static void paintScrollBar(Graphics graphics, int x, int y, int w, int index)
	{
		graphics.setClip(x, 0, w, GameScreen.screenHeight);
		// Paired with flushFrame() at the end.
		GameUtils.setFrameClip(x, 0, w, GameScreen.screenHeight);
		
		int wBar = GameScreen.frames[1].width;
		int wBar2 = x + w;

		// Bar background.
		for (int loop = x; loop < wBar2; loop += GameScreen.frames[2].width)
			GameUtils.drawFrame(graphics, GameScreen.atlas, 2, loop, y);

		// Moving marker.
		long time = GameScreen.gameTime;

		// Moves the stored start forward by whole periods so interpolation stays within one sweep.
		// With step 4800, start 1000 and time 11000, elapsed 10000 % 4800 = 400 gives a new start
		// of 10600.
		scrollPositions[index] = time - ((time - scrollPositions[index]) % scrollStep);
		int xx = GameScreen.interpolate(time, scrollPositions[index], x - wBar, wBar2, scrollStep);

		GameUtils.drawFrame(graphics, GameScreen.atlas, 1, xx, y);

		// Clean up.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameUtils.flushFrame();
	}

	/**
	 * Replays the stored command once the curtain reports done; handleKey() then sets lastCommand
	 * to 1000 so the action runs only once.
	 */
	public static void update()
	{
		if (GameScreen.curtainActive && GameScreen.curtainDone && lastCommand != 1000)
			handleKey(lastCommand);
	}

	/**
	 * Handles a command value. Some paths act at once; others start the curtain and return, and
	 * update() calls this method again once the curtain is done.
	 */
	public static void handleKey(int command)
	{
		// Stored so that update() can replay it after the curtain finishes.
		lastCommand = command;
		boolean stopCurtain = false;

		switch (command)
		{
			// The first press only starts the curtain; the action runs in the curtainDone branch
			// on replay.
			case -7:
			{
				if (!GameScreen.curtainActive)
				{
					GameScreen.startCurtain(GameScreen.gameTime, true);
					return;
				}

				if (GameScreen.curtainDone)
				{
					// Types 3 and 6 just close; types 8 and 11 also set game state 1. Other types
					// only reopen the curtain.
					switch (screenType)
					{
						case 3:
						case 6:
							hide();
							GameScreen.setSoftKeys(2, 1);
							break;

						case 8:
						case 11:
							hide();
							GameState.state = 1;
							GameScreen.setSoftKeys(2, 0);
							break;
					}

					GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
					GameScreen.startCurtain(GameScreen.gameTime, false);
					lastCommand = 1000;
				}
			}
			break;

			case -6:
			case 53:
			{
				// A confirm while the typewriter is still running reveals all the text instead of
				// closing the box.
				if (typewriter && charIndex < totalChars - 1)
				{
					charIndex = totalChars - 1;
					needsRedraw = true;
					return;
				}

				if (!GameScreen.curtainActive)
				{
					if (screenType != 6 && screenType != 11)
					{
						// When the next stage value is in 100..299, the next text opens directly
						// with no curtain. Its text id is value - 100 + 51, so 170 gives 121.
						if (GameState.state != 10 && (screenType == 5 || screenType == 15)
								&& GameState.stageIndex + 1 <= GameState.stageSequence.length - 1
								&& GameState.stageSequence[GameState.stageIndex + 1] >= 100
								&& GameState.stageSequence[GameState.stageIndex + 1] < 300)
						{
							++GameState.stageIndex;
							hide();

							// Text id 138 opens the score sheet; the eight blank lines give
							// paint() its row positions.
							if (GameState.stageSequence[GameState.stageIndex] - 100 + 51 == 138)
							{
								String blankLines = "";
								for (int loop = 0; loop < 8; ++loop)
									blankLines += " \n";

								show(canvas, 15, GameScreen.gameTime, 0, 0, GameUtils.getText(28), blankLines, null, false, false, 0);
								GameFlow.playMusic(2);
							}
							else
							{
								int textId = GameState.stageSequence[GameState.stageIndex] - 100 + 51;

								// Ids 121 to 129 are shown centred under title 25 without
								// typewriter; other ids use title 29 with typewriter.
								if (textId >= 121 && textId <= 129)
									show(canvas, 5, GameScreen.gameTime, 0, 0, GameUtils.getText(25), GameUtils.getText(textId), null, true, false, GameState.getMessageMode(textId));
								else
									show(canvas, 5, GameScreen.gameTime, 0, 0, GameUtils.getText(29), GameUtils.getText(textId), null, false, true, GameState.getMessageMode(textId));
							}

							GameScreen.setSoftKeys(8, 0);
							return;
						}

						// Type 10 steps through GameState.textSequence, offsetting each entry by
						// 51, and on the last entry disposes the sequence and returns to state 1.
						if (screenType == 10)
						{
							if (GameState.textSequence != null)
							{
								if (GameState.textSequence.index + 1 < GameState.textSequence.textIds.length)
								{
									++GameState.textSequence.index;
									hide();

									int textId = 51 + GameState.textSequence.textIds[GameState.textSequence.index];
									String titleText = (textId >= 121 && textId <= 129) ? GameUtils.getText(25) : null;

									show(Paragraph.screen, 10, GameScreen.gameTime, 0, 106, titleText, GameUtils.getText(textId), null, false, true, GameState.getMessageMode(textId));
									GameScreen.setSoftKeys(8, 0);
									return;
								}

								hide();
								GameState.textSequence.dispose();
								GameState.textSequence = null;
								GameState.state = 1;
								GameScreen.setSoftKeys(12, 0);
								return;
							}

							hide();

							if (GameState.state == 6)
								GameState.state = 1;

							GameScreen.setSoftKeys(12, 0);
							return;
						}

						// For the remaining types the action waits for the curtain and the replay
						// below.
						GameScreen.startCurtain(GameScreen.gameTime, true);
						return;
					}

					// Settings lists toggle the selected setting in place and rebuild so that the
					// on/off suffix updates.
					switch (options[selectedOption])
					{
						case 27:
							GameFlow.setSoundEnabled(!GameFlow.isSoundEnabled());

							if (!GameFlow.isSoundEnabled())
								GameFlow.stopSound();
							break;

						case 31:
							Paragraph.textSpeed = (byte)(Paragraph.textSpeed == 1 ? 0 : 1);
							break;

						case 32:
							GameScreen.keepRunning = !GameScreen.keepRunning;
							break;
					}

					needsRedraw = true;
					return;
				}

				if (GameScreen.curtainDone)
				{
					switch (screenType)
					{
						case 1:
							// In type 1 option value 3 turns sound on; any other choice turns it
							// off.
							GameFlow.setSoundEnabled(options[selectedOption] == 3);
							hide();
							GameScreen.setSoftKeys(2, 5);
							GameFlow.playMusic(0);
							break;

						case 2:
							if (options[selectedOption] == 3)
								Paragraph.promptEnabled = false;

							hide();
							GameScreen.setSoftKeys(2, 5);
							break;

						// Advances the stage; passing the end of the sequence stores the score and
						// ends the game.
						case 5:
						case 15:
							++GameState.stageIndex;
							hide();

							if (GameState.stageIndex > GameState.stageSequence.length - 1)
							{
								// End of game.
								GameScreen.startCurtain(GameScreen.gameTime, false);
								GameScreen.insertScore(GameState.score);
								GameState.endGame(true);

								Paragraph.screen.changeState((byte)1);
								return;
							}

							if (GameState.stageSequence[GameState.stageIndex] >= 100 && GameState.stageSequence[GameState.stageIndex] <= 300)
								break;

							canvas.changeState((byte)3);
							show(canvas, 4, GameScreen.gameTime, 0, 0, null, GameUtils.getText(21), null, true, false, 0);
							GameScreen.setSoftKeys(0, 0);
							break;

						// The chosen index becomes pendingState, which also sets the score-sheet
						// point values.
						case 7:
						{
							hide();

							GameScreen.pendingState = (byte)selectedOption;
							GameState.stageIndex = 0;

							if (GameState.stageSequence[GameState.stageIndex] >= 100 && GameState.stageSequence[GameState.stageIndex] < 300)
							{
								GameState.score = 0;
								GameState.startStage((byte)0);
								GameScreen.startCurtain(GameScreen.gameTime, false);

								int title2 = GameState.stageSequence[GameState.stageIndex] - 100 + 51;
								show(Paragraph.screen, 5, GameScreen.gameTime, 0, 0, GameUtils.getText(29), GameUtils.getText(title2), null, false, true, GameState.getMessageMode(title2));
								GameScreen.setSoftKeys(8, 0);
							}
							else
							{
								show(canvas, 4, GameScreen.gameTime, 0, 0, null, GameUtils.getText(21), null, true, false, 0);
								canvas.changeState((byte)3);

								GameScreen.setSoftKeys(0, 0);
							}

							lastCommand = 1000;
						}

						break;

						case 8:
						{
							hide();

							switch (options[selectedOption])
							{
								case 1:
									--GameState.stageIndex;
									GameState.photoMode = true;
									GameState.state = 4;
									// Keeps the final startCurtain(false) from running for this
									// choice.
									stopCurtain = true;

									GameScreen.setSoftKeys(0, 0);

									// Keep the current scores.
									for (byte loop = 0; loop < 2; ++loop)
										GameState.savedScores[loop] = GameState.scores[loop];

									break;

								case 3:
									show(Paragraph.screen, 9, GameScreen.gameTime, 0, 0, null, GameUtils.getText(48), null, true, false, 0);
									GameScreen.setSoftKeys(8, 0);
									break;

								case 5:
								{
									byte[] options2 = new byte[3];
									options2[0] = 27;
									options2[1] = 31;
									options2[2] = 32;

									show(Paragraph.screen, 11, GameScreen.gameTime, 0, 0, GameUtils.getText(5), null, options2, true, false, 0);
									GameScreen.setSoftKeys(2, 5);
								}

								break;

								case 24:
									GameState.state = 1;
									GameScreen.setSoftKeys(12, 0);
									break;

								case 25:
									// Help text id derived from the stage value: value - 50 + 121
									// - 1.
									show(Paragraph.screen, 9, GameScreen.gameTime, 0, 0, GameUtils.getText(25), GameUtils.getText(GameState.stageSequence[GameState.stageIndex] - 50 + 121 - 1), null, true, false, 1);
									GameScreen.setSoftKeys(8, 0);
									break;

								case 26:
									GameState.endGame(false);
									Paragraph.reset();
									Paragraph.screen.changeState((byte)1);
									break;
							}

							break;
						}

						case 9:
							hide();
							GameState.state = 1;
							break;

						case 12:
						{
							hide();

							byte[] options2 = new byte[2];
							options2[0] = 3;
							options2[1] = 4;

							show(Paragraph.screen, 13, GameScreen.gameTime, 0, 0, null, GameUtils.getText(50), options2, true, false, 0);
							GameScreen.setSoftKeys(2, 0);
						}

						break;

						case 13:
							hide();

							// Index 0 restarts; any other choice ends the game and resets
							// Paragraph.
							if (selectedOption == 0)
							{
								GameState.state = 1;
								GameState.restart();
								break;
							}

							hide();
							GameState.endGame(false);
							Paragraph.reset();
							Paragraph.screen.changeState((byte)1);
							break;

						case 14:
							hide();

							if (GameState.textSequence != null)
							{
								GameState.textSequence.dispose();
								GameState.textSequence = null;
							}

							GameState.state = 1;
							GameScreen.setSoftKeys(12, 0);
							break;

						case 16:
							// Option value 3 opens the type 7 selection with options 33 to 35 and
							// resets the score; any other option just closes.
							if (options[selectedOption] == 3)
							{
								byte[] photoIndices = new byte[3];

								for (byte loop = 0; loop < 3; ++loop)
									photoIndices[loop] = (byte)(33 + loop);

								show(canvas, 7, GameScreen.gameTime, 0, 0, GameUtils.getText(30), null, photoIndices, true, false, 0);
								GameState.score = 0;
								GameScreen.setSoftKeys(8, 0);
								GameFlow.stopSound();
								break;
							}

							hide();
							break;
					}

					// Common exit after the action: reopen the curtain and clear the pending
					// command.
					GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);

					if (!stopCurtain)
						GameScreen.startCurtain(GameScreen.gameTime, false);

					lastCommand = 1000;
					return;
				}
			}
			break;

			case 50:
			{
				if (!GameScreen.curtainActive)
				{
					// The option selection takes priority over text scrolling.
					if (optionsHeight > 0)
					{
						--selectedOption;
						selectedOption = GameUtils.clamp(selectedOption, 0, options.length - 1);
						return;
					}

					if (scrollHeight > 0)
					{
						--firstLine;

						firstLine = GameUtils.clamp(firstLine, 0, pageLines - 1);
						needsRedraw = true;
						return;
					}
				}
			}
			break;

			case 56:
			{
				if (!GameScreen.curtainActive)
				{
					if (optionsHeight > 0)
					{
						++selectedOption;
						selectedOption = GameUtils.clamp(selectedOption, 0, options.length - 1);
						return;
					}

					if (scrollHeight > 0)
					{
						++firstLine;

						firstLine = GameUtils.clamp(firstLine, 0, pageLines - 1);
						needsRedraw = true;
						return;
					}
				}
			}
			break;
		}
	}

	/**
	 * Only deactivates the box and clears pageLines; the buffer is kept for the next show().
	 */
	public static void hide()
	{
		active = false;
		pageLines = 0;
	}
}
