import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceManager
{
  static
  {
    // Quarter-wave sine table scaled to 1024; never used.
    int[] sineTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350,
        367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644, 658, 672,
        685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904,
        912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012, 1014,
        1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
  }

  /**
   * Returns a new Frame built from the clip set by setClip, or null after clearClip or before any
   * setClip, so callers cannot change the stored clip through it.
   */
  public static Frame getClip()
  {
    return clipSet ? new Frame(clipX, clipY, clipWidth, clipHeight) : null;
  }
  
  /**
   * Draws the scene track named name at (x, y) for clock time, with currentAtlas as the sprite
   * source and sceneVersion as the format. A positive pos replaces the track's start time. The
   * result is false once a non-looping track has run past its length.
   */
  public static boolean drawScene(Graphics g, String name, int x, int y, long time, long pos, boolean loop)
  {
    return drawFrame(g, htScene, null, name, x, y, time, pos, loop, sceneVersion);
  }
  
  /**
   * dumpShown is cleared first, so a failed or unknown lookup leaves the scene with no dump view.
   * An unknown name changes nothing else, and the previous background stays in place.
   */
  public static void showPicture(String name)
  {
    dumpShown = false;
    String file = (String)htSceneGraphicsMap.get(name);
    
    if (file != null)
    {
      // Dump pictures load a companion resource with "2" appended, then start its text tracks at
      // the game clock. The area shown is the screen minus its bottom 10 pixels.
      String ext = file.substring(file.length() - 4, file.length());
      
      if (ext.equals(".dmp"))
      {
          try
          {
              Viewport.load(openResource("/" + file + "2"));
              Viewport.playTracks(Dump.gameClock);
              Viewport.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 10);
              Viewport.setPosition(0, 0);
          }
          catch (IOException e){ }
          dumpShown = true;
          return;
      }
      // Releases the old background before loading. loadImage retries after System.gc, and this
      // lets that collection reclaim the previous picture.
      if (file.charAt(0) != '/') file = "/" + file;
      background = null;
      background = loadImage(file);
    }
  }
  
  /**
   * Reads a length-prefixed string whose offset sits in the event header. ownName selects header
   * field 5 (name) or 6 (nested track name).
   */
  public static String readStringAt(byte[] array, int offset, boolean ownName)
  {
    // The header byte at offset+1+5 or offset+1+6 holds the string's position relative to
    // offset+1. For example, an event at 100 whose field holds 17 has its length byte at 118 and
    // its characters from 119.
    int s = offset + 1 + array[(offset + 1) + (ownName ? 5 : 6)];
    byte[] bytes = new byte[array[s]];
    
    System.arraycopy(array, s + 1, bytes, 0, bytes.length);
    
    return new String(bytes);
  }
  
  
  /**
   * Draws a track of a loaded record with that record's "GP" image set and the shared
   * formatVersion. Nested tracks are drawn the same way from inside drawFrame.
   */
  public static boolean drawTrack(Graphics g, String track, String record, int x, int y, long time, long pos, boolean loop)
  {
    return drawFrame(g, htRecords, record, track, x, y, time, pos, loop, formatVersion);
  }
  /**
   * Returns alternating Integer times and marker texts from the first text event (type 4) of the
   * scene track, or null when the track has none. With scale 50 and keys at frames 0 and 12, the
   * result is {0, text0, 600, text12}.
   */
  public static Object[] collectMarkers(String scene)
  {
    Object[] markers = null;
    
    AudioBuffer track = (AudioBuffer)htScene.get(scene);
    

    // Only the first type 4 event is used; any later text events are ignored here.
    int markerEvent = -1;
    for (int i = 0; i < track.events.length; i++) {
      if (track.data[track.events[i] + 1 + 0] == 4)
      {
        markerEvent = i; break;
      }
    }
    if (markerEvent != -1)
    {
      boolean two = (sceneVersion != 1) && (sceneVersion != 31);
      
      // readOffset gives block 0's offset past the event's length byte, so adding the event offset
      // plus 1 yields the absolute start of the text block: type byte, unused byte, key count,
      // then the keys.
      int dataStart = track.events[markerEvent] + 1 + readOffset(track.data, track.events[markerEvent], 0);
      int pointsOffset = dataStart + 3;
      int count = track.data[dataStart + 2];
      int valueSize = two ? 1 : 4;
      int pairSize = 2 * valueSize;
      
      int end = pointsOffset + count * pairSize;
      
      int n = 0;
      
      markers = new Object[count * 2];
      
      // Searching from time -1 makes the first key match. n counts the markers found so far and is
      // also the key index where the next search starts, so each call moves one key forward until
      // upperPoint[0] becomes -1 past the last key.
      findKeyIndex(track.data, pointsOffset, end, -1, 0, true, sceneVersion);
      while (upperPoint[0] >= 0)
      {
        int frame = upperPoint[0];
        String text = findStringKey(track.data, dataStart, frame, two, sceneVersion);
        
        // Key times are frame numbers, so multiplying by scale turns them into the clock units
        // used by drawFrame.
        markers[(n * 2)] = new Integer(frame * scale);
        markers[(n * 2 + 1)] = text;
        
        n++;
        
        findKeyIndex(track.data, pointsOffset, end, frame, n, true, sceneVersion);
      }
    }
    return markers;
  }
  
  /**
   * Adds the header-plus-tail length stored at data[dataStart] to the block offset taken from the
   * event's offset table. The caller adds dataStart + 1 to get an absolute position. For example,
   * header length 30 and block offset 9 give 39.
   */
  private static int readOffset(byte[] data, int dataStart, int keyIndex) { int i = dataStart;i++;
    int pointsOffset = i + data[(i + 4)];
    
    int keyOffset = readShortAt(data, pointsOffset + keyIndex + keyIndex);
    
    int valueOffset = keyOffset + data[dataStart];
    
    return valueOffset;
  }
  
  /**
   * Computes the frame for time, positions the camera from the LOCATOR event, draws the scene
   * background or dump view, and then draws every event of the track. Type 1 events draw one
   * sprite glyph, type 3 events draw a nested record track recursively, and type 5 events draw a
   * glyph with keys borrowed from another track of the same record. Returns false once a
   * non-looping track is clamped at its end.
   */
  private static boolean drawFrame(Graphics g, Hashtable source, String record, String trackName, int x, int y, long time, long pos, boolean loop, int version)
  {
    boolean running = true;
    
    // A record call swaps source for that record's own track table. After this, source == htScene
    // holds only for scene calls, and that is what limits background drawing to the top level.
    boolean isTrackType = source == htRecords;
    
    AudioBuffer[] trackList = null;
    ImageSet sprites;
    
    if (isTrackType)
    {
      source = (Hashtable)source.get(record);
      trackList = (AudioBuffer[])htRecordsMap.get(record);
      sprites = (ImageSet)htSceneImageMap.get(record + "GP");
    }
    else {
      sprites = currentAtlas;
    }
    AudioBuffer track = (AudioBuffer)source.get(trackName);
    
    // elapsed is measured from pos when it is positive, and otherwise from the start time set by
    // applyTrackTime, setTrackTime or readTracks.
    long m = pos > 0L ? pos : track.startTime;
    
    int elapsed = (int)(time - m);
    int length = track.length;
    int remainder;
    byte scale;
    
    // In version 1 times stay in milliseconds, cut to a multiple of the track's timeStep value.
    // Otherwise elapsed time becomes a frame number: scale 50 and 1234 ms give frame 24 with
    // remainder 34.
    switch (version) {
    case 1: 
      scale = track.timeStep;
      
      remainder = elapsed % scale;
      elapsed -= remainder;
      break;
    
    default: 
      scale = ResourceManager.scale;
    	
      remainder = elapsed % scale;
      elapsed /= scale;
    	
      break;
    }
    
    // Becomes 1 when looping wraps the time back. The cached key indexes are then cleared below,
    // because seekKey's forward search would otherwise start past the keys that are now current.
    int wrapped = 0;

    switch (version) {
    case 31: 
      // Version 31 stores the length in the same units as time, so it is converted to frames to
      // match elapsed.
      length /= scale;
      break;
    default:
      break;
    }
    
    
    if (elapsed > length)
    {
      if (loop)
      {
        switch (version)
        {
        case 1: 
          // In version 1 the track lasts through length plus one step. With length 1000, step 50
          // and elapsed 1100, the result is 1100 % 1050 = 50.
          elapsed %= length + scale;
          break;
        default:
          // Frames 0 through length make up length + 1 frames. With length 20, elapsed 23 wraps to
          // 23 % 21 = 2.
          elapsed %= length + 1;
          break;
        }      	
        wrapped = 1;
      }
      else
      {
        running = false;
        // Without looping, the last frame stays on screen and running reports the end to the
        // caller.
        elapsed = length;
      }
    }
    
    int backLocatorX = 0;
    int backLocatorY = 0;
    
    // The locator's X and Y keys act as a camera: both offsets are subtracted from every drawn
    // position and from the background, so the view follows the locator.
    if (track.locatorIndex >= 0)
    {

      short idx = track.events[track.locatorIndex];
      if (wrapped != 0)
      {
        // The locator has two key blocks, so only its two cache bytes at event+1+7 need clearing.
        track.data[(idx + 1 + 7 + 0)] = 0;
        track.data[(idx + 1 + 7 + 1)] = 0;
      }
      seekKey(track.data, track.data, idx, idx, 0, elapsed, remainder, version);
      backLocatorX = iResult;
      
      seekKey(track.data, track.data, idx, idx, 1, elapsed, remainder, version);
      backLocatorY = iResult;
    }
    
    if (source == htScene)
    {
      if (background != null)
      {
        g.drawImage(background, x - backLocatorX, y - backLocatorY, Graphics.TOP | Graphics.LEFT);
      }
      else if (dumpShown)
      {
    	// Keeps the view inside the dump map. With centerX 64 and mapWidth 300, the locator is
    	// held within 64..236, so viewX stays within 0..172.
    	backLocatorX = clamp(backLocatorX, GameCanvas.centerX, Viewport.mapWidth - GameCanvas.centerX);
    	backLocatorY = clamp(backLocatorY, GameCanvas.centerY, Viewport.mapHeight - GameCanvas.centerY);
        
        Viewport.viewX = backLocatorX - GameCanvas.centerX;
        Viewport.viewY = backLocatorY - GameCanvas.centerY;
        Viewport.draw(g, 0, 0, time);
      }
    }
    
    // Events are drawn in file order, so later events are painted over earlier ones.
    for (int curEventIdx = 0; curEventIdx < track.events.length; curEventIdx++)
    {
      byte[] bEvent = track.data;
      // keyframes may come from another track when the event references one
      byte[] src = bEvent;
      short curEvent = track.events[curEventIdx];
      short srcEvent = curEvent;
      byte type = bEvent[(curEvent + 1 + 0)];
      switch (type)
      {
      // Locator (2) and text (4) events hold no drawable content; their keys are read elsewhere.
      case 2: 
      case 4: 
        break;
      case 5: 
        {
          // Type 5 has three empty block offsets, so its blocks start with the two reference
          // bytes: the track index in the record, then the event index in that track.
          int idx = curEvent + 1 + bEvent[curEvent];
          int list = bEvent[(idx + 0)];
          if (list < 0) list += 256;
          // trackList is set only when drawing a record track, so reference events resolve only
          // inside records. Keys then come from the referenced event, while the cache bytes stay
          // in this event.
          src = trackList[list].data;
          byte track2 = bEvent[(idx + 1)];
          srcEvent = trackList[list].events[track2];
        }
        // fall through
      default: 
        {
          // The number of key blocks, and with it the number of cache bytes, comes from this
          // event's own header. For type 5 this count is 3.
          int blockCount = bEvent[(curEvent + 1 + 3)];
          if (wrapped != 0)
          {
            for (int j = 0; j < blockCount; j++) {
              bEvent[(curEvent + 1 + 7 + j)] = 0;
            }
          }
          // Property 2 is the visibility block, so this call sets visible. Position is computed
          // only for visible events.
          seekKey(src, bEvent, srcEvent, curEvent, 2, elapsed, remainder, version);
          
          if (visible)
          {
            seekKey(src, bEvent, srcEvent, curEvent, 0, elapsed, remainder, version);
            int iOffX = iResult;
            seekKey(src, bEvent, srcEvent, curEvent, 1, elapsed, remainder, version);
            int iOffY = iResult;
            iOffX += x - backLocatorX;
            iOffY += y - backLocatorY;
            
            // The two header bytes are big-endian: 0x01, 0x02 give 258. This is a glyph index for
            // types 1 and 5 and an index into recordsMap for type 3.
            int form = (bEvent[(curEvent + 1 + 1)] & 0xFF) << 8 | bEvent[(curEvent + 1 + 1 + 1)] & 0xFF;
            
            switch (type)
            {
            case 1: 
            case 5: 
              drawGlyph(g, sprites, form, iOffX, iOffY);
              break;
            case 3: 
              {
                // readTracks stores the record index byte in the form of type 3 events, so form
                // selects the record named by the scene or record file.
                String newRecord = recordsMap[form];
                
                int correctedTime = elapsed;
                if (version != 1) { 
                  correctedTime = elapsed * scale;
                }
                
                // Finds the start of the visibility block (property 2). Its first key time is
                // subtracted below, so the nested track starts playing from when this event first
                // gets a visibility key.
                int l = readOffset(src, srcEvent, 2) + srcEvent;
                
                l += 1;
                if (src[(l + 2)] > 0)
                {
                  boolean two = (version != 1) && (version != 31);
                  int l2 = l + 3 + 0;
                  // In compact form the first key time is a signed byte at l2; in the wide form it
                  // is a 4-byte big-endian int.
                  int timeOffset = two ? src[l2] : readIntAt(src, l2);
                  
                  if (version != 1) timeOffset *= scale;
                  correctedTime -= timeOffset;
                }
                String nestedTrack = readStringAt(bEvent, curEvent, false);
                
                // The nested track is drawn at this event's screen position, always looping, with
                // a time shifted by the offsets computed above and with the shared formatVersion.
                drawFrame(g, htRecords, newRecord, nestedTrack, iOffX, iOffY, m + correctedTime, pos, true, formatVersion);
                break;
              }
            default:
              break;
            }
          }
          break;
        }
      }
    }
    return running;
  }
  
  /**
   * Sets iResult (types 0 and default), visible (type 1) or pendingText (type 2) for block
   * propertyIdx. idx is the event in src that holds the keys. dataStart is the event in data whose
   * state bytes cache the last key index. They differ only for reference events.
   */
  public static void seekKey(byte[] src, byte[] data, int idx, int dataStart, int propertyIdx, int time, int remainder, int version)
  {
    int i = idx;
    i++;
    // pointsOffset locates the event's table of two-byte block offsets; propertyIdx picks one
    // entry from it.
    int pointsOffset = i + src[(i + 4)];
    
    int props = pointsOffset + propertyIdx + propertyIdx;
    int blockOffset = (src[props] & 0xFF) << 8 | src[(props + 1)] & 0xFF;
    
    // The blocks follow the header and tail, whose length sits at src[idx]. For example, an event
    // at 40 with length 30 and block offset 9 gives blockStart 80 after the increment.
    int blockStart = blockOffset + src[idx] + idx;
    blockStart++;
    
    // last used key index is cached in the state bytes of the event
    int cacheOffset = dataStart + 8 + propertyIdx;
    
    // The cache byte is read unsigned, so at most 256 keys per block can be tracked.
    int keyIndex = data[cacheOffset];
    if (keyIndex < 0) keyIndex += 256;
    
    boolean two = version != 1 && version != 31;
    int valueStart = blockStart + 3;
    int keyTime = 0;
    int keys = src[(blockStart + 2)];
    int valuesEnd;
    
    if (two)
    {
      // Each compact key is two bytes: an unsigned time byte and a signed value byte.
      valuesEnd = keys * 2 + valueStart;
      for (int index = keyIndex * 2 + valueStart; (index != src.length) && (src[index] > time) && (keyIndex > 0); keyIndex--) { }
      
      // Walks forward from the cached key while keys are not later than time, and stores each
      // step. The next frame then resumes here instead of scanning from the start.
      for (int index = (keyIndex + 1) * 2 + valueStart; index < valuesEnd; index += 2)
      {
        keyTime = src[(index + 0)];
        if (keyTime < 0) keyTime += 256;
        if (keyTime > time) break;
        keyIndex = (index - valueStart) / 2;
        data[cacheOffset] = (byte)keyIndex;
      }
    }
    else
    {
      // Each wide key is eight bytes: a big-endian int time followed by a big-endian int value.
      valuesEnd = keys * 8 + valueStart;
      int index = keyIndex * 8 + valueStart;
      // Steps back from the cached key while that key lies after time, which happens when the time
      // given is earlier than on the previous call.
      while (true)
      {
        keyTime = readIntAt(src, index);
        if ((index == src.length) || (keyTime <= time) || (keyIndex <= 0)) break;
        keyIndex--;
      }
      
      for (index = (keyIndex + 1) * 8 + valueStart; (index < valuesEnd) && ((keyTime = readIntAt(src, index + 0)) <= time); index += 8)
      {
        keyIndex = (index - valueStart) / 8;
        data[cacheOffset] = (byte)keyIndex;
      }
    }
    
    // The first byte of a block is the data type written by readKeyData: 0 for values, 1 for
    // visibility, 2 for text.
    switch (src[(blockStart + 0)])
    {
    case 0: 
      {
        int offset;
        if (two)
        {
          // Points at the key chosen above; in compact form its time byte is compared directly
          // with time.
          offset = keyIndex * 2 + blockStart + 3;
        }
        else
        {
          offset = keyIndex * 2 * 4 + blockStart + 3;
          keyTime = readIntAt(src, offset);
        }
        
        // An exact hit on a key returns its value without interpolating. In compact form this
        // needs remainder to be 0, because a sub-frame remainder means the key time is not met
        // exactly.
        if (((remainder == 0) && two && (src[offset] == time)) || (!two && (keyTime == time)))
        {
          if (two)
          {
            iResult = src[(offset + 1)];
            return;
          }
          iResult = readIntAt(src, offset + 4);
          return;
        }
        
        // Finds both the key at or after time and the key at or before it, starting from the
        // cached index, so that values between keys can be interpolated.
        findKeyIndex(src, valueStart, valuesEnd, time, keyIndex, true, version);
        findKeyIndex(src, valueStart, valuesEnd, time, keyIndex, false, version);
        if ((lowerPoint[0] >= 0) && (upperPoint[0] >= 0))
        {
          // Both searches can land on the same key when it matches time but the exact-hit test was
          // skipped, for example because remainder was not zero.
          if (lowerPoint[0] == upperPoint[0])
          {
            iResult = upperPoint[1];
            return;
          }
          
          // linear interpolation in fixed point (x1000), rounded
          int prec = 1000;
          // Both keys are scaled the same way, so the ratio is the same in version 1,
          // where remainder and key times are already milliseconds.
          int lowerTime = lowerPoint[0] * scale;
          int upperTime = upperPoint[0] * scale;
          int current = time * scale + remainder;
          // ratio is the fraction of the way from the lower key to the upper key in thousandths.
          // Example: keys (10, 100) and (20, 200), scale 50, time 14, remainder 25 give times 500,
          // 1000 and 725, so ratio 450 and iResult (45000 + 100000 + 500) / 1000 = 145.
          int ratio = (current - lowerTime) * prec / (upperTime - lowerTime);
          
          iResult = ((upperPoint[1] - lowerPoint[1]) * ratio + lowerPoint[1] * prec + prec / 2) / prec;
          return;
        }
        // Before the first key, the first key's value is held; after the last key, the last key's
        // value is held.
        if ((lowerPoint[0] < 0) && (upperPoint[0] >= 0)) {
          iResult = upperPoint[1];
          return;
        }
        if ((lowerPoint[0] >= 0) && (upperPoint[0] < 0)) {
          iResult = lowerPoint[1];
          return;
        }
        // A block with no keys at all yields 0.
        iResult = 0;
        return;
      }
    
    // Visible only when the latest key at or before time has a non-zero value, and hidden before
    // the first key.
    case 1: 
      findKeyIndex(src, valueStart, valuesEnd, time, keyIndex, false, version);
      
      if (lowerPoint[0] >= 0) {
        visible = lowerPoint[1] != 0;
        return;
      }
      visible = false;
      return;
    case 2: 
      pendingText = findStringKey(src, blockStart, time, two, version);
      if (pendingText != null) {
        return;
      }
      // Without an exact text key, the latest earlier key's text is used, so a text stays shown
      // until the next key replaces it.
      findKeyIndex(src, valueStart, valuesEnd, time, keyIndex - 1, false, version);
      
      if (version == 1) {
        // In version 1 the key time is scaled because findStringKey divides it by scale again.
        lowerPoint[0] *= scale;
      }
      if (lowerPoint[0] >= 0) {
        pendingText = findStringKey(src, blockStart, lowerPoint[0], two, version);
        return;
      }
      // No key at or before time gives an empty text rather than null.
      pendingText = "";
      return;
    default: 
      iResult = 0;
      return;
    }
  }
  
  /**
   * Returns a * b / 100 rounded to nearest: a = 250 and b = 40 give (1000000 + 5000) / 10000 =
   * 100.
   */
  public static int multiplyPercent(int a, int b)
  {
    long temp = a * b * 100;
    temp += 5000L;
    temp /= 10000L;
    
    return (int)temp;
  }
  
  /**
   * Returns a * 100 / b rounded to nearest: a = 1 and b = 3 give 100000 / 3 = 33333, then (33333 +
   * 500) / 1000 = 33.
   */
  public static int divideFixed(int a, int b)
  {
    long temp = a * 100 * 1000;
    temp /= b;
    temp += 500L;
    temp /= 1000L;
    
    return (int)temp;
  }
  
  /**
   * Searches forward for the first key at or after time (upper) or backward for the last key at
   * or before it (lower), starting at key index keyIndex. It writes [time, value] into upperPoint
   * or lowerPoint, or time -1 when nothing matches. Both points are shared statics, so results
   * must be read before the next call.
   */
  private static void findKeyIndex(byte[] src, int valueStart, int valuesEnd, int time, int keyIndex, boolean upper, int version)
  {
    int match = -1;
    
    if (upper)
    {
      // The point is cleared first, so a failed search leaves time -1 for the callers' checks.
      upperPoint[0] = -1;
      switch (version)
      {
      case 1: 
      case 31: 
        for (int i = keyIndex * 2 * 4 + valueStart; i < valuesEnd; i += 8)
        {
          if (readIntAt(src, i + 0) >= time)
          {
            match = i;
            break;
          }
        }
        break;
      default: 
        for (int i = keyIndex * 2 + valueStart; i < valuesEnd; i += 2)
        {
          int key = src[(i + 0)];
          // Compact times are stored as unsigned bytes: 0xC8 reads as 200, not -56.
          if (key < 0) key += 256;
          if (key >= time)
          {
            match = i;
            break;
          }
        }
        break;
      }
    } else {
      lowerPoint[0] = -1;
      switch (version)
      {
      case 1: 
      case 31: 
        // The backward search stops at the first key, and it also stops at once when keyIndex
        // already lies past the last key.
        for (int i = keyIndex * 2 * 4 + valueStart; (i >= valueStart) && (i < valuesEnd); i -= 8)
        {
          if (readIntAt(src, i + 0) <= time)
          {
            match = i;
            break;
          }
        }
        break;
      default: 
        for (int i = keyIndex * 2 + valueStart; (i >= valueStart) && (i < valuesEnd); i -= 2)
        {
          int key = src[(i + 0)];
          if (key < 0) key += 256;
          if (key <= time)
          {
            match = i;
            break;
          }
        }
        break;
      }
    }
    
    if (match != -1)
    {
      switch (version)
      {
      case 1: 
      case 31: 
        if (upper)
        {
          upperPoint[0] = readIntAt(src, match + 0);
          upperPoint[1] = readIntAt(src, match + 4);
        }
        else
        {
          lowerPoint[0] = readIntAt(src, match + 0);
          lowerPoint[1] = readIntAt(src, match + 4);
        }
        break;
      default: 
        // Compact values stay signed: bytes 0xC8, 0xF6 give time 200 and value -10.
        int keyTime = src[match] < 0 ? src[match] + 256 : src[match];
        
        if (upper)
        {
          upperPoint[0] = keyTime;
          upperPoint[1] = src[(match + 1)];
        }
        else
        {
          lowerPoint[0] = keyTime;
          lowerPoint[1] = src[(match + 1)];
        }
        break;
      }
    }
  }
  

  /**
   * Restarts one track of a loaded record at time m, clearing its cached key indexes so the next
   * draw searches from the first keys.
   */
  public static void setTrackTime(String track, String record, long m)
  {
    applyTrackTime(track, record, m, htRecords);
  }
  
  /**
   * Restarts every track of the record. Each loaded record has a table here, so an unknown record
   * name fails on the null table.
   */
  public static void setRecordTime(String record, long m)
  {
    Hashtable table = (Hashtable)htRecords.get(record);
    for (Enumeration e = table.keys(); e.hasMoreElements();)
    {
      String track = (String)e.nextElement();
      setTrackTime(track, record, m);
    }
  }
  
  /**
   * Only htRecords needs an extra lookup by record; scene and per-record tables passed in directly
   * already map track names to tracks.
   */
  private static void applyTrackTime(String trackName, String record, long time, Hashtable source)
  {
    if (source == htRecords) source = (Hashtable)htRecords.get(record);
    AudioBuffer track = (AudioBuffer)source.get(trackName);
    
    track.startTime = time;clearTrack(track);
  }
  
  /**
   * Zeroes the cache bytes of every event. One byte per key block follows the 7-byte header, and
   * the block count is header byte 3.
   */
  private static void clearTrack(AudioBuffer track)
  {
    for (int i = 0; i < track.events.length; i++)
    {

      int offset = track.events[i];
      int dataStart = offset + 1;
      int vars = track.data[(dataStart + 3)];
      offset = dataStart + 3 + 4;
      for (int j = 0; j < vars; j++)
        track.data[(offset + 0 + j)] = 0;
    }
  }
  
  /**
   * Looks up the exact key time in the text tail after the pairs, and returns null when the time
   * is absent. In version 1 the time is divided by scale first, to match key units.
   */
  private static String findStringKey(byte[] data, int blockStart, int time, boolean two, int version)
  {
    if (version == 1) {
      time /= scale;
    }
    
    String value = null;
    int keys = data[(blockStart + 2)];
    
    int valueSize = two ? 1 : 4;
    
    // Skips the key pairs to the text tail: with 3 compact keys, the count byte sits at blockStart
    // + 3 + 6.
    int keyOffset = blockStart + 3 + keys * 2 * valueSize;
    
    int counter = data[keyOffset++];
    if (counter < 0) counter += 256;
    
    for (int k = 0; k < counter; k++)
    {
      // Text entry times are always 4-byte big-endian ints, whatever the key form, followed by a
      // length byte and the characters.
      int t = readIntAt(data, keyOffset);
      keyOffset += 4;
      
      int len = data[(keyOffset++)];
      
      if (t == time)
      {
        byte[] valueBytes = new byte[len];
        
        System.arraycopy(data, keyOffset, valueBytes, 0, len);
        
        value = new String(valueBytes);
        break;
      }
      
      // Entries are not sorted by time (readKeyData writes them in Hashtable order), so every
      // entry may be scanned.
      keyOffset += len;
    }
    
    return value;
  }
  
  /**
   * Restarts a scene track and, through each type 3 event, the nested record track it draws, so
   * nested animations restart together with the scene.
   */
  public static void applySceneTime(String scene, long m)
  {
    applyTrackTime(scene, null, m, htScene);
    AudioBuffer track = (AudioBuffer)htScene.get(scene);
    for (int i = 0; i < track.events.length; i++)
    {

      int offset = track.events[i];
      int dataStart = offset + 1;
      switch (track.data[(dataStart + 0)])
      {
      case 3: 
        // The header form bytes of a type 3 event hold the record index, and the nested track name
        // sits in header field 6.
        String record = recordsMap[readShortAt(track.data, dataStart + 1)];
        
        String trackName = readStringAt(track.data, offset, false);
        setTrackTime(trackName, record, m);
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Shared state of randomInt; every call both reads and changes it.
   */
  public static long seed = 0L;
  /**
   * Drops a record's track table, its ordered track list and its image sets, both under the plain
   * name and under name + "GP".
   */
  public static void unloadTrack(String trackName)
  {
    htRecords.remove(trackName);
    htRecordsMap.remove(trackName);
    htSceneImageMap.remove(trackName);
    htSceneImageMap.remove(trackName + "GP");
  }
  
  /**
   * Frees the current scene, its atlas images and every record listed in recordsMap. recordsMap is
   * emptied so a second reset has nothing left to unload.
   */
  public static void reset()
  {
    htScene = null;
    htSceneGraphicsMap = null;
    background = null;
    // unloadAtlas also clears the images held by all image sets of that atlas, so drawing
    // afterwards needs loadScene or loadTrack again.
    if (currentPath != null && currentPath.length() > 0) unloadAtlas(currentPath);
    currentPath = null;
    for (int i = 0; i < recordsMap.length; i++) {
      unloadTrack(recordsMap[i]);
    }
    recordsMap = new String[0];
    currentAtlas = null;
  }
  
  /**
   * Reads a record file: version, frame scale for non-version-1 files, atlas path, image path,
   * then the tracks. A missing resource returns silently, and a read error becomes
   * IllegalStateException.
   */
  public static void loadTrack(String trackNameDesc)
  {
    try
    {
      DataInputStream in = openStream(trackNameDesc);
      if (in == null) {
        return;
      }
      
      // formatVersion and scale are shared, so the record loaded last decides them for every later
      // drawFrame call, scene tracks included.
      formatVersion = readVersion(in);
      if (formatVersion != 1) {
        scale = in.readByte();
        if (scale < 0) {
          scale += 256;
        }
      }
      String atlasPath = readString(in);
      String imagePath = readString(in);
      

      if (htSceneImageMap == null) {
        htSceneImageMap = new Hashtable();
      }
      
      if (htRecords == null) {
        htRecords = new Hashtable(10);
        htRecordsMap = new Hashtable(10);
      }
      
      // Tracks are stored under trackNameDesc, which is the same leading-slash path that
      // recordsMap holds and drawTrack later looks up.
      readTracks(in, htRecords, trackNameDesc, formatVersion);
      
      // The atlas config is read only when this image set is not yet known. loadAtlas stores image
      // sets without images, so the image is loaded separately when still null.
      ImageSet trackImages = getAtlas(atlasPath, imagePath);
      if (trackImages == null) {
        loadAtlas(atlasPath);
        
        trackImages = getAtlas(atlasPath, imagePath);
      }
      
      if (trackImages.image == null)
        trackImages.image = loadImage(imagePath);
      // drawFrame looks up sprites for a record under its name plus "GP".
      htSceneImageMap.put(trackNameDesc + "GP", trackImages);
      

      in.close();
    }
    catch (IOException e) {
        throw new IllegalStateException();
    }
  }
  
  
  /**
   * Reads the whole resource into memory first, so the stream supports reset, which readVersion
   * needs to rewind. Missing resources and any error give null.
   */
  private static DataInputStream openStream(String trackname) {
    try {
      byte[] data = readAll(trackname);
      if (data == null) return null;
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      return new DataInputStream(bis);
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Format of the scene tracks in htScene, used by drawScene and collectMarkers; records use
   * formatVersion instead.
   */
  public static int sceneVersion;
  /**
   * Version 1 scenes name one record and no atlas. Others name an atlas and a list of records. A
   * record is reloaded only when it, its image set or its image is missing.
   */
  public static void loadScene(String sceneName)
  {
    reset();
    
    try
    {
      DataInputStream in = openStream(sceneName);
      if (in == null) {
        return;
      }
      
      sceneVersion = readVersion(in);
      
      if (sceneVersion == 1)
      {
        // Version 1 scenes start with the picture table; its keys are names given to showPicture.
        htSceneGraphicsMap = readTable(in, new String());
        recordsMap = new String[1];

      
        // Record paths get a leading '/' so they match the keys that loadTrack stores and
        // openResource expects.
        recordsMap[0] = ("/" + readString(in));
        
        loadTrack(recordsMap[0]);
      }
      else
      {
        currentPath = readString(in);
        String sceneImageName = readString(in);
        
        currentAtlas = getAtlas(currentPath, sceneImageName);
        if (currentAtlas == null)
        {
          loadAtlas(currentPath);
          
          currentAtlas = getAtlas(currentPath, sceneImageName);
        }
        
        if (currentAtlas.image == null)
          currentAtlas.image = loadImage(sceneImageName);
        htSceneGraphicsMap = readTable(in, new String());
        // The record count is one byte. Each index in recordsMap is the one that type 3 events
        // store in their form.
        byte tracks = in.readByte();
        recordsMap = new String[tracks];
        for (byte track1 = 0; track1 < tracks; track1 = (byte)(track1 + 1))
        {

          recordsMap[track1] = ("/" + readString(in));
          

          if ((htRecords == null) || 
              (htRecords.get(recordsMap[track1]) == null) || 
              (htSceneImageMap.get(recordsMap[track1] + "GP") == null) ||
              (((ImageSet)htSceneImageMap.get(recordsMap[track1] + 
              "GP")).image == null))
          {
            loadTrack(recordsMap[track1]);
          }
        } 
      }
      // Scene tracks are read after all records, so type 3 events can resolve their records when
      // the scene is first drawn.
      htScene = new Hashtable(5);
      readTracks(in, htScene, null, sceneVersion);
      in.close();
      
    } catch (IOException e) {
    	return;
    }
  }
  
  /**
   * Builds one AudioBuffer per track. For records, target is replaced by the record's own table in
   * htRecords, and the ordered track array goes into htRecordsMap for type 5 references.
   */
  private static void readTracks(DataInputStream in, Hashtable target, String recordName, int formatVersion) throws IOException {
    boolean isRecord = false;
    

    if (target == htRecords) {
      isRecord = true;

      target = (Hashtable)htRecords.get(recordName);
      
      if (target == null) {
        target = new Hashtable(10);
        htRecords.put(recordName, target);
      }
      
      // The old track list is dropped before reading, so after a failed read the record has no
      // list instead of a list that no longer matches its table.
      htRecordsMap.remove(recordName);
    }
    
    target.clear();
    int trackCount = readInt(in);
    AudioBuffer[] trackList = new AudioBuffer[trackCount];
    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
      AudioBuffer track = new AudioBuffer();
      trackList[trackIndex] = track;
      
      String trackName = readString(in);
      // Versions 1 and 31 give the length as an int plus an int time step; other versions give an
      // unsigned length byte with no step.
      switch (formatVersion) {
      case 1: 
      case 31: 
        track.length = readInt(in);
        track.timeStep = (byte)readInt(in);
        break;
      default: 
        track.length = in.readByte();
        if (track.length < 0) track.length += 256;
        break;
      }
      
      int eventCount;
      if (formatVersion == 1) {
        eventCount = readInt(in);
      } else {
        eventCount = in.readByte();
        if (eventCount < 0) eventCount += 256;
      }
      
      track.events = new short[eventCount];
      
      ByteArrayOutputStream eventsDataOut = new ByteArrayOutputStream();
      
      ByteArrayOutputStream eventsOut = new ByteArrayOutputStream();
      ByteArrayOutputStream blocksOut = new ByteArrayOutputStream();
      Vector blockSizes = new Vector(8);
      
      ByteArrayOutputStream tailOut = new ByteArrayOutputStream();
      
      byte[] oneByte = new byte[1];
      for (int eventIndex = 0; eventIndex < eventCount; eventIndex++)
      {
        byte eventType;
        byte[] form;
        if (formatVersion == 1) {
          eventType = (byte)readInt(in);
          // Version 1 stores the type and form as ints; later versions use a byte and a
          // little-endian short.
          form = shortToBytes((short)readInt(in));
        } else {
          eventType = in.readByte();
          form = shortToBytes(readShort(in));
        }
        

        String eventName = readString(in);
        
        String firstTrackName = "";
        
        // X, Y and visibility blocks are always read to keep the stream in step. Only the types
        // that use them keep them: types 1 and 3 keep all three, type 2 keeps X and Y, type 4
        // keeps none.
        byte[] posX = readKeyData(in, (byte)0, formatVersion);
        switch (eventType) {
        case 1: 
        case 2: 
        case 3: 
          blocksOut.write(posX);
          blockSizes.addElement(new Integer(posX.length));
          break;
        default:
          break;
        }
        
        byte[] posY = readKeyData(in, (byte)0, formatVersion);
        switch (eventType) {
        case 1: 
        case 2: 
        case 3: 
          blocksOut.write(posY);
          blockSizes.addElement(new Integer(posY.length));
          break;
        default:
          break;
        }
        
        byte[] visibility = readKeyData(in, (byte)1, formatVersion);
        switch (eventType) {
        case 1: 
        case 3: 
          blocksOut.write(visibility);
          blockSizes.addElement(new Integer(visibility.length));
          // A type 3 event also names its nested track and replaces its form with a record index
          // byte, or with zeros in version 1.
          if (eventType == 3)
          {
            firstTrackName = readString(in);
            
            if (formatVersion != 1)
            {
              form = shortToBytes(in.readByte());
            }
            else {
              form = new byte[2];
            }
          }
          break;
        default:
          break;
        }
        
        switch (eventType) {
        case 4: 
          {
            byte[] texts = readKeyData(in, (byte)2, formatVersion);
            blocksOut.write(texts);
            blockSizes.addElement(new Integer(texts.length));
            break;
          }
        case 5: 
          {
            // Three zero sizes give every block offset 0, so the two reference bytes written below
            // are read straight from the start of the blocks.
            for (int fi = 0; fi < 3; fi++)
              blockSizes.addElement(new Integer(0));
            byte listIndex = in.readByte();
            byte listEvent = in.readByte();
            
            blocksOut.write(new byte[] { listIndex });
            blocksOut.write(new byte[] { listEvent });
            break;
          }
        default:
          break;
        }
        
        // offsets of each key block inside the event data
        short[] blockOffsets = new short[blockSizes.size()];
        
        // Each block's offset is the sum of the sizes before it: sizes 9, 9 and 5 give offsets 0,
        // 9 and 18.
        int offset = ((Integer)blockSizes.elementAt(0)).shortValue();
        for (int dataPos = 1; dataPos < blockOffsets.length; dataPos++)
        {
          blockOffsets[dataPos] = (short)offset;
          offset += ((Integer)blockSizes.elementAt(dataPos)).shortValue();
        }
        
        blockSizes.removeAllElements();
        
        // Only a type 2 event named exactly "LOCATOR" becomes the camera. If several match, the
        // last one wins.
        if ((eventType == 2) && (eventName.equals("LOCATOR"))) {
          track.locatorIndex = ((short)eventIndex);
        }
        byte[] header = new byte[7];
        
        header[0] = eventType;
        
        System.arraycopy(form, 0, header, 1, form.length);
        header[3] = ((byte)blockOffsets.length);
        
        // One zeroed cache byte per block, where seekKey keeps its last key index.
        tailOut.write(new byte[header[3]]);
        
        // Header bytes 4 to 6 hold tail positions counted from the header start. With 3 blocks and
        // the name "LOCATOR", they become 10, 16 and 24.
        header[4] = ((byte)(7 + tailOut.size()));
        
        byte[] bytes = new byte[blockOffsets.length * 2];
        for (int formatIndex = 0; formatIndex < blockOffsets.length; formatIndex++)
        {
          byte[] word = shortToBytes(blockOffsets[formatIndex]);
          bytes[(formatIndex * 2)] = word[0];
          bytes[(formatIndex * 2 + 1)] = word[1];
        }
        tailOut.write(bytes);
        
        header[5] = ((byte)(7 + tailOut.size()));
        

        byte[] eventNameBytes = eventName.getBytes();
        oneByte[0] = ((byte)eventNameBytes.length);
        tailOut.write(oneByte);
        tailOut.write(eventNameBytes);
        header[6] = ((byte)(7 + tailOut.size()));
        

        oneByte[0] = ((byte)firstTrackName.length());
        tailOut.write(oneByte);
        tailOut.write(firstTrackName.getBytes());
        
        byte[] tail = tailOut.toByteArray();
        tailOut.reset();
        
        byte[] eventRecord = new byte[header.length + tail.length];
        
        System.arraycopy(header, 0, eventRecord, 0, header.length);
        System.arraycopy(tail, 0, eventRecord, header.length, tail.length);
        // The event's first byte is the header-plus-tail length. Readers add it as a signed byte,
        // so header and tail must stay under 128 bytes.
        oneByte[0] = ((byte)eventRecord.length);
        eventsOut.write(oneByte[0]);
        
        eventsOut.write(eventRecord);
        
        eventsOut.write(blocksOut.toByteArray());
        
        // Each event offset points at that length byte, and the offsets are shorts, so one track's
        // data must stay within 32767 bytes.
        track.events[eventIndex] = ((short)eventsDataOut.size());
        
        eventsDataOut.write(eventsOut.toByteArray());
        
        eventsOut.reset();
        blocksOut.reset();
      }
      
      track.data = eventsDataOut.toByteArray();
      
      target.put(trackName, track);
      // Every freshly read track starts at the current time with cleared caches.
      applyTrackTime(trackName, recordName, System.currentTimeMillis(), target);
    }
    

    // Only records get an ordered track list, because only record tracks can be targets of type 5
    // references.
    if (isRecord) {
      htRecordsMap.put(recordName, trackList);
    }
  }
  
  /**
   * Returns one key block: data type, an unused zero byte, key count, the key pairs, and for text
   * blocks a tail of timed strings. The key count is kept in one byte.
   */
  private static byte[] readKeyData(DataInputStream in, byte dataType, int formatVersion)
    throws IOException
  {
    int keyCount;
    if (formatVersion == 1)
    {
      // name and an unused value precede the key count
      readString(in);
      readInt(in);
      keyCount = readInt(in);
    }
    else
    {
      keyCount = in.readByte();
      if (keyCount < 0) keyCount += 256;
    }
    
    boolean two = (formatVersion != 1) && (formatVersion != 31);
    
    // Versions 1 and 31 use 8-byte keys (int time, int value); the others use 2-byte keys.
    byte[] data = two ? new byte[3 + keyCount * 2] : new byte[3 + keyCount * 2 * 4];
    
    data[0] = dataType;
    
    data[2] = ((byte)keyCount);
    
    if (two) {
      for (int w = 0; w < keyCount; w++)
      {
        data[(3 + w * 2 + 0)] = in.readByte();
        data[(3 + w * 2 + 1)] = in.readByte();
      }
    } else {
      for (int w = 0; w < keyCount; w++)
      {
        // Times and values arrive little-endian through readInt and are stored big-endian, which
        // is the order readIntAt expects.
        byte[] frameData = intToBytes(readInt(in));
        byte[] valueData = intToBytes(readInt(in));
        
        int baseDataIndex = 3 + w * 2 * 4;
        
        System.arraycopy(frameData, 0, data, baseDataIndex + 0, 4);
        System.arraycopy(valueData, 0, data, baseDataIndex + 4, 4);
      }
    }
    
    // Version 1 visibility blocks carry a trailing int that is read and discarded.
    if ((dataType == 1) && (formatVersion == 1))
    {
      readInt(in);
    }
    
    // Text blocks carry a table of int time to string. It is appended as a count byte, then for
    // each entry a 4-byte time, a length byte and the characters, which is the layout
    // findStringKey scans.
    if (dataType == 2) {
      ByteArrayOutputStream pointsData = new ByteArrayOutputStream();
      Hashtable val = readTable(in, new Integer(0));
      
      for (Enumeration e = val.keys(); e.hasMoreElements();)
      {
        Integer k = (Integer)e.nextElement();
        String v = (String)val.get(k);
        
        pointsData.write(intToBytes(k.intValue()));
        
        byte[] vbytes = v.getBytes();
        pointsData.write((byte)vbytes.length);
        pointsData.write(vbytes);
      }
      

      byte[] vbytes = pointsData.toByteArray();
      
      byte[] ndata = new byte[data.length + vbytes.length + 1];
      
      System.arraycopy(data, 0, ndata, 0, data.length);
      
      ndata[data.length] = ((byte)val.size());
      
      if (vbytes.length != 0) {
        System.arraycopy(vbytes, 0, ndata, data.length + 1, vbytes.length);
      }
      
      data = ndata;
    }
    
    return data;
  }
  
  /**
   * keyType only selects how keys are read, Integer or String; its value is not used. Values are
   * always strings.
   */
  private static Hashtable readTable(DataInputStream in, Object keyType) throws IOException
  {
    int mapCount = readInt(in);
    Hashtable table = new Hashtable(mapCount);
    for (int i = 0; i < mapCount; i++)
    {
      String value = null;Object key = null;
      
      if ((keyType instanceof Integer))
      {
        key = new Integer(readInt(in));
      } else if ((keyType instanceof String))
      {
        key = readString(in);
      }
      value = readString(in);
      
      table.put(key, value);
    }
    return table;
  }
  
  /**
   * Maps single-byte character codes: 192..255 are shifted up by 848 (192 becomes 1040), three
   * other codes get fixed values, and everything else is kept as is.
   */
  public static char decodeChar(int c)
  {
    if ((c >= 192) && (c <= 255)) c += 848;
    else
    {
      switch (c)
      {
      case 168: 
        c = 1045;
        break;
      case 184: 
        c = 1077;
        break;
      case 185: 
        c = 8470;
        break;
      default:
        break;
      }
    }
    return (char)c;
  }
  
  /**
   * Draws frame glyph of the image set, clipped to the 128-by-128 area at the origin and to the
   * setClip rectangle when one is set.
   */
  public static void drawGlyph(Graphics g, ImageSet f, int glyph, int x, int y)
  {
    Frame lc = f.frames[glyph];
    drawRegion(g, f.image, x, y, lc.x, lc.y, lc.width, lc.height, 0, 0, 128, 128);
  }
  
  private static boolean clipSet = false;
  
  /**
   * The rectangle affects only drawRegion, so glyphs and text are clipped by it until clearClip.
   */
  public static void setClip(int x, int y, int w, int h)
  {
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
    clipSet = true;
  }
  
  public static void clearClip()
  {
    clipSet = false;
  }
  
  /**
   * An int count followed by one byte per character, each passed through decodeChar.
   */
  public static String readString(DataInputStream in) throws IOException {
    int count = readInt(in);
    char[] chars = new char[count];
    for (int i = 0; i != count; i++)
    {
      chars[i] = decodeChar(in.read());
    }
    
    return new String(chars);
  }
  
  public static int readInt(DataInputStream in) throws IOException
  {
    // Resource files store ints little-endian, so bytes 01 00 00 00 read as 1 after the swap.
    // Record store data written by writeInt is read back with readRecordInt, without any swap.
    int n = in.readInt();
    
    // little-endian to big-endian
    n = (n & 0xFF) << 24 | (n >> 8 & 0xFF) << 16 | (n >> 16 & 0xFF) << 8 | n >> 24 & 0xFF;
    
    return n;
  }
  
  public static short readShort(DataInputStream in) throws IOException {
    short n = in.readShort();
    
    // Same byte swap for 16-bit values: bytes 02 01 give 0x0102.
    n = (short)((n & 0xFF) << 8 | n >> 8 & 0xFF);
    
    return n;
  }
  
  public static Hashtable getMetrics(String metricsName)
  {
    return (Hashtable)htMetrics.get(metricsName);
  }
  
  /**
   * Inverse of packPair for the first value; the arithmetic shift keeps its sign.
   */
  public static int highWord(int x) {
    return x >> 16;
  }
  
  /**
   * Reads the low half as sign-magnitude, as packPair writes it: 0x8005 gives -5 and 0x0005 gives
   * 5.
   */
  public static int lowWordSigned(int x) {
    x &= 65535;if ((x & 0x8000) != 0) x = -(x ^ 0x8000); return x;
  }
  


  /**
   * Pixel packing mode of the loaded sprites; sampleBits decodes only mode 1 and returns -1
   * otherwise.
   */
  private static int bitsMode = -1;
  
  private static Hashtable htSprites;
  
  /**
   * Builds a table of name to table of object name to int array. Entries 0..2 hold type, x and y.
   * Types 2 and 3 add one or two ints, and types 4 and 5 add counts, start positions and packed
   * point lists. A read error stops loading and keeps what was read.
   */
  public static void loadMetrics(String metricsName)
  {
    clearMetrics();
    try
    {
      DataInputStream in = openStream(metricsName);
      if (in == null) {
        return;
      }
      
      int tracks = readInt(in);
      
      htMetrics = new Hashtable(tracks);
      
      for (int trackIndex = 0; trackIndex < tracks; trackIndex++)
      {
        String trackName = readString(in);
        
        int objects = readInt(in);
        

        Hashtable table = new Hashtable(objects);
        
        for (int objectIndex = 0; objectIndex < objects; objectIndex++)
        {
          int type = readInt(in);
          
          String objectName = readString(in);
          
          int[] objectData = null;
          

          int objX = readInt(in);
          int objY = readInt(in);
          switch (type)
          {
          case 1: 
            objectData = new int[3];
            break;
          case 2: 
            objectData = new int[4];
            objectData[3] = readInt(in);
            break;
          case 3: 
            objectData = new int[5];
            objectData[3] = readInt(in);
            objectData[4] = readInt(in);
            break;
          case 4: 
            {
              int hasDynamic = readInt(in);
              
              int collisions = readInt(in);
              
              int[] static1data = new int[collisions];
              for (int i = 0; i < collisions; i++)
              {
                short z = readShort(in);
                short x = readShort(in);
                
                static1data[i] = packPair(z, x);
              }
              
              int n = 0;
              int[] dynamic1data = null;
              if (hasDynamic != 0)
              {
                n = readInt(in);
                
                dynamic1data = new int[n];
                
                for (int i = 0; i < n; i++)
                {
                  short z = readShort(in);
                  short x = readShort(in);
                  
                  dynamic1data[i] = packPair(z, x);
                }
              }
              
              // Type 4 layout: [4] dynamic flag, [5] static count, [6] dynamic count, [7] dynamic
              // start or -1, static points from 8. With 2 static and 3 dynamic points, the length
              // is 13 and [7] is 10.
              int l = 8 + collisions;
              
              if (hasDynamic != 0) l += n;
              objectData = new int[l];
              objectData[7] = -1;
              
              objectData[6] = n;
              objectData[4] = hasDynamic;
              objectData[5] = collisions;
              
              System.arraycopy(static1data, 0, objectData, 8, collisions);
              
              int pos = 8 + collisions;
              
              if (hasDynamic != 0) {
                objectData[7] = pos;
                System.arraycopy(dynamic1data, 0, objectData, pos, n);
              }
              break;
            }
          case 5: 
            {
              int hasDynamic = readInt(in);
              int hasStatic = readInt(in);
              int static2length = readInt(in);
              int static1length = readInt(in);
              
              int[] static1data = new int[static1length];
              
              for (int i = 0; i < static1length; i++)
              {
                short z = readShort(in);
                short x = readShort(in);
                
                static1data[i] = packPair(z, x);
              }
              
              int[] dynamic1data = null;
              int dynamic1length = 0;
              
              if (hasDynamic != 0)
              {
                dynamic1length = readInt(in);
                
                dynamic1data = new int[dynamic1length];
                
                for (int i = 0; i < dynamic1length; i++)
                {
                  short z = readShort(in);
                  short x = readShort(in);
                  
                  dynamic1data[i] = packPair(z, x);
                }
              }
              
              int[] static2data = null;
              int static2length2 = 0;
              
              if (hasStatic != 0)
              {
                static2length2 = readInt(in);
                
                static2data = new int[static2length2];
                
                for (int i = 0; i < static2length2; i++)
                {
                  short z = readShort(in);
                  short x = readShort(in);
                  
                  static2data[i] = packPair(z, x);
                }
              }
              
              // Type 5 layout: [4] and [5] flags, [6] the first length read, [7] static1 count,
              // [8] dynamic count, [9] second static count, [10] and [11] list starts or -1,
              // static1 points from 12, then dynamic, then static2.
              int l = 12 + static1length;
              
              if (hasDynamic != 0) l += dynamic1length;
              if (hasStatic != 0) l += static2length2;
              
              objectData = new int[l];
              
              objectData[10] = -1;
              objectData[11] = -1;
              
              objectData[4] = hasDynamic;
              objectData[5] = hasStatic;
              
              objectData[6] = static2length;
              objectData[7] = static1length;
              
              objectData[8] = dynamic1length;
              objectData[9] = static2length2;
              

              System.arraycopy(static1data, 0, objectData, 12, static1length);
              
              int pos = 12 + static1length;
              
              if (hasDynamic != 0) {
                objectData[10] = pos;
                
                System.arraycopy(dynamic1data, 0, objectData, pos, dynamic1length);
                
                pos += dynamic1length;
              }
              

              if (hasStatic != 0) {
                objectData[11] = pos;
                
                System.arraycopy(static2data, 0, objectData, pos, static2length2);
              }
              
              break;
            }
          default:
            break;
          }
          // Type, x and y are stored last so they are shared by every type layout.
          objectData[0] = type;
          
          objectData[1] = objX;
          objectData[2] = objY;
          

          table.put(objectName, objectData);
        }
        
        htMetrics.put(trackName, table);
      }
      
      in.close();
    } catch (IOException e) { return;
    } }
  
  /**
   * Packs two shorts into an int: val1 in the high half, and val2 in the low half as a magnitude
   * with bit 15 as the sign. packPair(3, -5) gives 0x00038005.
   */
  private static int packPair(short val1, short val2) {
    int z = val1 << 16;
    if (val2 < 0) {
      z |= 32768;
      val2 = (short)(val2 * -1);
    }
    z |= val2;
    
    return z;
  }
  
  public static void clearMetrics() {
    htMetrics = null;
  }
  
  /**
   * Each entry becomes {width, height, bits per pixel, pixel factor, packed bytes}, the array that
   * sampleBits expects. A read error stops loading, and entries read so far are kept.
   */
  public static void loadSprites(String spritesName)
  {
    clearSprites();
    
    try
    {
      DataInputStream in = openStream(spritesName);
      if (in == null) {
        return;
      }
      
      bitsMode = readInt(in);
      int count = readInt(in);
      
      htSprites = new Hashtable(count);
      
      for (int i = 0; i < count; i++)
      {
        Object[] data = new Object[5];
        
        String key = readString(in);
        
        Integer width = new Integer(readInt(in));
        Integer height = new Integer(readInt(in));
        Integer bitCount = new Integer(readInt(in));
        Integer pixelFactor = new Integer(readInt(in));
        
        byte[] bits = new byte[readInt(in)];
        
        for (int j = 0; j < bits.length; j++)
          bits[j] = in.readByte();
        data[0] = width;
        data[1] = height;
        data[2] = bitCount;
        data[3] = pixelFactor;
        data[4] = bits;
        
        htSprites.put(key, data);
      }
    } catch (Exception localException) { return;
    }
  }
  
  private static void clearSprites()
  {
    htSprites = null;
  }
  
  public static int sampleBits(int x, int y, Object[] bitsetData)
  {
    int width = ((Integer)bitsetData[0]).intValue();
    int height = ((Integer)bitsetData[1]).intValue();
    int bitCount = ((Integer)bitsetData[2]).intValue();
    int pixelFactor = ((Integer)bitsetData[3]).intValue();
    
    // Coordinates are in screen pixels; each stored pixel covers pixelFactor by pixelFactor of
    // them.
    x /= pixelFactor;y /= pixelFactor;
    
    byte[] bits = (byte[])bitsetData[4];
    
    // Out-of-range coordinates give -1, which callers can tell apart from any stored value.
    if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
      return -1;
    }
    
    if (1 == bitsMode)
    {
      int pixOff = y * width + x;
      
      // Pixels are packed row by row, most significant bits first. With 2 bits per pixel, pixel 5
      // sits in byte 1 at shift 4, so it reads (bits[1] >> 4) & 3.
      int byteOff = pixOff * bitCount >> 3;
      if (1 == bitCount)
      {
        return bits[byteOff] >> 7 - (pixOff & 0x7) & 0x1;
      }
      if (2 == bitCount)
      {
        return bits[byteOff] >> (3 - (pixOff & 0x3) << 1) & 0x3;
      }
      if (4 == bitCount)
      {
        return bits[byteOff] >> (1 - (pixOff & 0x1) << 2) & 0xF;
      }
      // A 3-bit pixel can cross a byte boundary, so it is built one bit at a time, moving to the
      // next byte at each multiple of 8 bits.
      if (3 == bitCount)
      {
        int bitOff = pixOff + (pixOff << 1);
        int state = 0;
        for (int i = 2; i >= 0; i--)
        {
          state |= (bits[byteOff] & 128 >> (bitOff & 0x7)) >> 
            (7 - (bitOff & 0x7)) << i;
          
          bitOff++;
          
          if (0 == (bitOff & 0x7)) { byteOff++;
          }
        }
        return state;
      }
    }
    
    return -1;
  }
  
  public static Object[] getSprite(String spriteName)
  {
    return (Object[])htSprites.get(spriteName);
  }
  
  /**
   * A linear congruential step mixed with the clock. The result is in 0..bound-1, and 0 for a
   * non-positive bound.
   */
  public static int randomInt(int bound)
  {
    // The seed also adds the current time on each call, so equal seeds at different times give
    // different sequences.
    if (bound <= 0) return 0;
    ResourceManager.seed = (ResourceManager.seed + System.currentTimeMillis()) * 214013L + 2531011L;
    int value = (int)((ResourceManager.seed >> 16) % bound);
    value = Math.abs(value);
    
    return value;
  }
  
  /**
   * Reads a resource one byte at a time through the MIDlet's class. A missing resource makes the
   * read fail, so it returns null like any other error.
   */
  private static byte[] readResource(MIDlet setup, String path)
  {
    InputStream is = null;
    try {
      is = setup.getClass().getResourceAsStream(path);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int read;
      for (read = is.read(); read >= 0; read = is.read()) {
        baos.write(read);
      }
      return baos.toByteArray();
    }
    catch (Exception localException2) {
      return null;
    } finally {
      try {
        if (is != null) is.close();
      }
      catch (Throwable localThrowable1) { }
    }
  }
  
  /**
   * Sets to null every language code whose .str resource is missing. Chooses a language only once:
   * the app's "Language" property, then the first two letters of the device locale, then "ru".
   * Finally it loads that string table.
   */
  public static void loadLanguage(MIDlet m)
  {
    for (int i = 0; i < languageCodes.length; i++) {
      if (readResource(m, languageCodes[i] + ".str") == null)
        languageCodes[i] = null;
    }
    if (language == null) {
      String l = null;
      
      try
      {
        l = m.getAppProperty("Language");
        if (readResource(m, l + ".str") == null) l = null;
      }
      catch (Exception e) { }
      
      if (l == null)
      {
        try {
          l = System.getProperty("microedition.locale");
        }
        catch (Exception e) { }
        
        if (l == null) { language = "ru";
        } else {
          String a = l.substring(0, 2);
          if (readResource(m, a + ".str") == null) a = null;
          
          if (a == null) {
            language = "ru";
          } else {
            language = a;
          }
        }
      } else {
        language = l;
      }
    }
    
    loadStrings(m, language + ".str");
  }
  
  private static void loadStrings(MIDlet m, String stringsName)
  {
    try {
      byte[] arr = readResource(m, stringsName);
      

      // The first two bytes hold the string count, high byte first; zero-terminated strings
      // follow. Bytes 00 02 'H' 'i' 00 'A' 00 give "Hi" and "A".
      int count = (arr[1] & 0xFF) + ((arr[0] & 0xFF) << 8);
      

      strings = new String[count];
      
      int pos = 2;
      
      for (int i = 0; i < count; i++) {
        // Each string is searched for its terminator within 5000 bytes; errors are swallowed,
        // leaving later entries null.
        for (int j = 0; j < 5000; j++) {
          if (arr[(pos + j)] == 0) {
            strings[i] = decodeUTF8(arr, pos, j);
            
            pos += j + 1;
            
            break;
          }
        }
      }
    }
    catch (Exception localException) {}
  }
  
  private static String decodeUTF8(byte[] arr, int pos, int len)
  {
    StringBuffer sb = new StringBuffer();
    
    for (int i = 0; i < len; i++)
    {
      int c = arr[(pos + i)];
      
      // A byte with the high bit set starts a two-byte sequence: 0xD0 0x9F combine to (0xD0 << 6 &
      // 0xFC0) | 0x1F = 0x41F.
      if ((c & 0x80) != 0)
      {
        i++;
        
        if (i < len)
        {
          int c2 = arr[(pos + i)];
          

          c = (c << 6 & 0xFC0 | c2 & 0x3F);
        }
      }
      
      sb.append((char)c);
    }
    
    return sb.toString();
  }
  
  public static String getString(int id)
  {
    return strings[id];
  }
  
  /**
   * Loads through Object's class with a leading '/', and returns null when the resource is missing
   * or opening fails.
   */
  public static DataInputStream openResource(String pathName)
  {
    try
    {
      if (pathName.charAt(0) != '/') pathName = '/' + pathName;
      InputStream resourceAsStream = Class.forName("java.lang.Object").getResourceAsStream(pathName);
      
      if (resourceAsStream == null) {
        return null;
      }
      
      return new DataInputStream(resourceAsStream);
    } catch (Exception e) {}
    return null;
  }
  
  /**
   * Shared record stream. hasResource and readAll replace and close it too, so loading resources
   * between loadRecord and the record reads replaces the data being read.
   */
  public static DataInputStream input = null;
  public static DataOutputStream output = null;
  public static ByteArrayOutputStream bytearrayoutputstream = null;
  
  /**
   * Leaves the opened stream in input for readAll to consume.
   */
  private static boolean hasResource(String resourceName) throws IOException {
    input = openResource(resourceName);
    
    return input != null;
  }
  
  /**
   * Opens an existing store only. A missing store or record returns false, and on success input
   * holds the record bytes for readRecordInt and readRecordByte until closeInput.
   */
  public static boolean loadRecord(String fileName, int nRecord)
  {
    boolean bResult = true;
    
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(fileName, false);
      
      byte[] bData = store.getRecord(nRecord);
      
      if (bData != null) {
        input = new DataInputStream(new ByteArrayInputStream(bData));
      } else {
        bResult = false;
      }
      if (store != null) store.closeRecordStore();
    } catch (RecordStoreException e) {
      bResult = false;
      try { if (store != null) store.closeRecordStore(); } catch (RecordStoreException e2) { } }
    return bResult;
  }
  
  /**
   * Must come before writeInt, writeByte and saveRecord, which all use this buffer.
   */
  public static void beginWrite() {
    bytearrayoutputstream = new ByteArrayOutputStream();
    output = new DataOutputStream(bytearrayoutputstream);
  }
  
  /**
   * Writes the bytes buffered since beginWrite. Returns the new record id when nRecord < 1,
   * nRecord when it writes in place, or -1 on a store error.
   */
  public static int saveRecord(String recordStoreName, int nRecord) {
    int n = 0;
    try
    {
      RecordStore store = null;
      try
      {
        store = RecordStore.openRecordStore(recordStoreName, true);
        
        byte[] bData = bytearrayoutputstream.toByteArray();
        
        if (nRecord < 1) { n = store.addRecord(bData, 0, bData.length);
        }
        else {
          while (store.getNumRecords() < nRecord) store.addRecord(new byte[] { 1 }, 0, 1);
          // Missing records up to nRecord were first filled with one-byte placeholders. With one
          // record and nRecord 3, records 2 and 3 are added and then 3 is overwritten.
          store.setRecord(nRecord, bData, 0, bData.length);
          n = nRecord;
        }
      } finally {
        if (store != null) store.closeRecordStore();
      }
    } catch (RecordStoreException e) { n = -1;
    }
    return n;
  }
  
  public static void closeInput() {
    if (input != null) {
      try {
        input.close();
      }
      catch (IOException localIOException) { }
      input = null;
    }
  }
  
  /**
   * DataOutputStream writes big-endian, matching readRecordInt but not the resource files'
   * little-endian readInt.
   */
  public static void writeInt(int n) throws IOException {
    output.writeInt(n);
  }
  
  public static void writeByte(int n) throws IOException {
    output.writeByte(n);
  }
  
  private static int readBytes(byte[] bData, int off, int len) throws IOException {
    return input.read(bData, off, len);
  }
  
  public static int readRecordInt() throws IOException {
    return input.readInt();
  }
  
  public static byte readRecordByte() throws IOException {
    return input.readByte();
  }
  
  /**
   * Returns the whole resource as a byte array, or null when it is missing.
   */
  private static byte[] readAll(String resourceName) throws IOException
  {
    if (!hasResource(resourceName))
    {
      return null; }
    byte[] bData = new byte[0];int n = 0;
    for (;;) {
      // The buffer grows by 1000 bytes whenever it is full. A 2500-byte resource passes through
      // buffers of 1000, 2000 and 3000 and is trimmed to 2500 at the end.
      if (n == bData.length)
      {
        byte[] bData2 = new byte[n + 1000];
        
        System.arraycopy(bData, 0, bData2, 0, n);
        
        bData = bData2;
      }
      
      int partialReadBytes = readBytes(bData, n, bData.length - n);
      
      if (partialReadBytes <= 0)
      {

        break; }
      n += partialReadBytes;
    }
    

    closeInput();
    
    byte[] bData3 = new byte[n];
    System.arraycopy(bData, 0, bData3, 0, n);
    
    return bData3;
  }
  
  public static int clamp(int n, int min, int max) {
    int res = n;
    if (n > max) res = max;
    if (res < min) res = min;
    return res;
  }
  
  private static int readVersion(DataInputStream in) throws IOException
  {
    int version = readInt(in);
    // files without a version header are rewound and read as version 1
    if (version != 1 && version < 30)
    {
      // Versions 1 and 30 or above are kept. Any other leading int, such as 5, is treated as data
      // of a version 1 file.
      version = 1;
      in.reset();
    }
    return version;
  }
  

  public static String language = null;
  public static String[] languageCodes = { "en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl" };
  /**
   * Format of the record loaded last, shared by drawTrack and nested record drawing.
   */
  public static int formatVersion;
  /**
   * Clock units per frame; loadTrack replaces it, and every non-version-1 time conversion divides
   * by it.
   */
  public static byte scale = 50;
  public static String[] strings;
  
  /**
   * Record paths in file order; type 3 events store an index into it.
   */
  public static String[] recordsMap = new String[0];
  


  /**
   * Record path to a table of track name to track.
   */
  public static Hashtable htRecords;
  /**
   * Record path to its tracks in file order, for type 5 references.
   */
  public static Hashtable htRecordsMap;
  public static Hashtable htScene;
  /**
   * Record path plus "GP" to the image set its glyphs are drawn from.
   */
  public static Hashtable htSceneImageMap = new Hashtable(0);
  /**
   * Picture name to resource file, read from the scene file and used by showPicture.
   */
  public static Hashtable htSceneGraphicsMap;
  private static Hashtable htMetrics;
  public static String currentPath;
  private static ImageSet currentAtlas;
  public static boolean dumpShown = false;
  public static Image background;
  public static byte[] charSpacing;
  
  /**
   * [0] key time or -1, [1] key value, as set by findKeyIndex.
   */
  private static final int[] upperPoint = new int[2];
  private static final int[] lowerPoint = new int[2];
  private static boolean visible = false;
  private static String pendingText = "";
  
  /**
   * Value result of seekKey's value blocks, read right after each call.
   */
  public static int iResult = 0;
  public static int clipX;
  
  /**
   * Byte as 0..255: -1 becomes 255.
   */
  public static int unsignedByte(byte n)
  {
    int i = n;
    if (n < 0) { i += 256;
    }
    return i;
  }
  
  /**
   * Atlas config path to a table of image path to ImageSet.
   */
  public static Hashtable htImageSets = new Hashtable(10);
  public static int clipY;
  
  /**
   * Clears the images of every image set of the atlas before dropping it, so other references to
   * those sets also lose their images.
   */
  public static void unloadAtlas(String configPath) { Hashtable atlas = (Hashtable)htImageSets.get(configPath);
    if (atlas != null)
    {
      for (Enumeration e = atlas.keys(); e.hasMoreElements();)
      {
        clearAtlasImage(configPath, (String)e.nextElement());
      }
      htImageSets.remove(configPath);
    }
  }
  
  /**
   * Reads an atlas config: an unused name, then for each image its frames as number and rectangle.
   * Each image's frame array is stored without an image, to be filled by loadImage or
   * setAtlasImage. A read error becomes IllegalArgumentException.
   */
  public static void loadAtlas(String configPath)
  {
    Frame lc = null;
    
    DataInputStream in = null;
    try {
      Class thisApp = new Object().getClass();
      

      InputStream resourceAsStream = thisApp.getResourceAsStream("/" + configPath);
      

      in = new DataInputStream(resourceAsStream);
      
      // leading name is not used
      readString(in);
      int imageCount = readInt(in);
      
      Vector frames = new Vector(500);
      Vector frameNumbers = new Vector(500);
      
      int maxFrame = -1;
      
      for (int imageIndex = 0; imageIndex != imageCount; imageIndex++)
      {
        String imageName = readString(in);
        
        int frameCount = readInt(in);
        
        for (int frameIndex = 0; frameIndex != frameCount; frameIndex++)
        {
          int frame = readInt(in);
          

          int x = readInt(in);int y = readInt(in);
          int width = readInt(in);int height = readInt(in);
          
          if (frame > maxFrame) maxFrame = frame;
          frames.addElement(new Frame(x, y, width, height));
          frameNumbers.addElement(new Integer(frame));
        }
        

        // The array is indexed by frame number, so frames 0, 2 and 5 give length 6 with null gaps
        // at 1, 3 and 4.
        Frame[] frameArray = new Frame[maxFrame + 1];
        
        maxFrame = -1;
        
        for (int i = 0; i < frames.size(); i++)
        {
          lc = (Frame)frames.elementAt(i);
          
          frameArray[((Integer)frameNumbers.elementAt(i)).intValue()] = lc;
        }
        
        frames.removeAllElements();
        frames.ensureCapacity(500);
        frameNumbers.removeAllElements();
        frameNumbers.ensureCapacity(500);
        


        // putAtlas updates an existing set in place, so holders of the old ImageSet see the new
        // frames.
        putAtlas(configPath, imageName, frameArray, null);
        
        getAtlas(configPath, imageName);
      }
      in.close();
    }
    catch (IOException e)
    {
      try { in.close(); } catch (IOException e2) { }
      throw new IllegalArgumentException();
    }
  }
  
  /**
   * Draws the srcX, srcY, width, height region of srcImg at dstX, dstY. It clips first to the
   * given rectangle, then to setClip's rectangle if set, and draws the whole image shifted under
   * that clip.
   */
  private static void drawRegion(Graphics g, Image srcImg, int dstX, int dstY, int srcX, int srcY, int width, int height, int setclipx, int setclipy, int setclipw, int setclipl)
  {
    int origy = dstY;
    int origx = dstX;
    int width2 = width;
    int height2 = height;
    
    // A region starting left of the area is cut: dstX -5 with width 20 and area x 0 becomes dstX 0
    // with width 15. A region that ends before the area is skipped.
    if (dstX < setclipx)
    {
      int origw = width2 + dstX;
      if (origw <= setclipx) {
        return;
      }
      width2 = origw - setclipx;
      dstX = setclipx;
    }
    
    if (dstY < setclipy)
    {
      int origh = height2 + dstY;
      if (origh <= setclipy) {
        return;
      }
      height2 = origh - setclipy;
      dstY = setclipy;
    }
    
    if (height2 + dstY >= setclipl + setclipy)
    {
      height2 = setclipl + setclipy - dstY;
    }
    
    if (width2 + dstX >= setclipw + setclipx)
    {
      width2 = setclipw + setclipx - dstX;
    }
    
    if (dstX >= setclipw + setclipx) {
      return;
    }
    
    if (dstY >= setclipl + setclipy) {
      return;
    }
    
    if (dstX < setclipx)
    {
      width2 -= setclipx - dstX;
      dstX = setclipx;
    }
    
    if (dstX + width2 > setclipx + setclipw)
    {
      width2 -= dstX + width2 - (setclipx + setclipw);
    }
    if (width2 <= 0) { return;
    }
    if (dstY < setclipy)
    {
      height2 -= setclipy - dstY;
      dstY = setclipy;
    }
    
    if (dstY + height2 > setclipy + setclipl)
    {
      height2 -= dstY + height2 - (setclipy + setclipl);
    }
    
    if (height2 <= 0) { return;
    }
    
    if (clipSet)
    {
      if (dstX < clipX)
      {
        width2 -= clipX - dstX;
        dstX = clipX;
      }
      if (dstY < clipY)
      {
        height2 -= clipY - dstY;
        dstY = clipY;
      }
      if (dstX + width2 > clipX + clipWidth)
      {
        width2 = clipX + clipWidth - dstX;
      }
      if (dstY + height2 > clipY + clipHeight)
      {
        height2 = clipY + clipHeight - dstY;
      }
    }
    

    if ((width2 < 0) || (height2 < 0)) { return;
    }
    // Only the visible part of the region remains inside this clip, so drawing the whole sheet
    // shifted by the source offset shows just this glyph.
    g.setClip(dstX, dstY, width2, height2);
    

    g.drawImage(srcImg, origx - srcX, origy - srcY, 
      Graphics.TOP | Graphics.LEFT);
    // The clip is restored to the given area, not to whatever clip the Graphics had before.
    g.setClip(setclipx, setclipy, setclipw, setclipl);
  }
  
  /**
   * Adds a leading '/' and ".png": "logo" becomes "/logo.png".
   */
  public static Image loadPng(String name)
  {
    String pathName = "/" + name + ".png";
    return loadImage(pathName);
  }
  
  /**
   * Splits text into lines no wider than maxWidth using glyph widths. It breaks at the last space
   * or newline (dropping it), else after the last '.', '-', '\' or '/', else at the current
   * position. Empty text returns one empty line and null returns null.
   */
  public static String[] wrapText(String text, byte fontId, int maxWidth) {
    if (text == null) return null;
    String[] lines = { text };
    
    Vector vector = new Vector();
    int lineNo = 0;
    
    char[] chars = text.toCharArray();
    
    int i = 0;
    int width2 = 0;
    while (i < chars.length) {
      int lineStart = i;int width = 0;
      
      int lastFit = 0;int fitRune = -1;int lastRune = -1;
      
      while (width <= maxWidth) {
        lastFit = width;
        // glyphWidth gives the glyph width, and the -1 matches the overlap in drawTextClipped.
        width += glyphWidth(fontId, chars[i]) - 1;
        
        if (chars[i] == ' ') {
          fitRune = i;
        } else if (".-\\/".indexOf(chars[i]) >= 0) {
          lastRune = i;
        } else if (chars[i] == '\n')
        {
          fitRune = i;break;
        }
        

        // At the end of the text, the remainder fits on one line, and setting fitRune ends the
        // outer loop with the next increment.
        if (++i >= chars.length)
        {
          fitRune = i;lastFit = width; break;
        }
      }
      
      // A space or newline break leaves that character off the line; a punctuation break keeps it
      // at the line's end.
      int lineEnd = fitRune >= 0 ? fitRune : lastRune >= 0 ? lastRune + 1 : i;
      
      int lineLength = lineEnd - lineStart;
      
      if (lineLength == 0) {
        vector.addElement("");
      } else {
        vector.addElement(String.valueOf(chars, lineStart, lineLength));
      }
      
      width2 = Math.max(width2, lastFit);
      
      i = lineStart + lineLength;
      lineNo++;
      if (fitRune >= 0) { i++;
      }
    }
    if (lineNo > 0) {
      lines = new String[lineNo];
      for (int i2 = 0; i2 < lineNo; i2++) {
        lines[i2] = ((String)vector.elementAt(i2));
      }
    }
    
    return lines;
  }
  
  /**
   * Characters without a glyph take the width of '4', the same fallback that drawTextClipped uses.
   */
  private static int glyphWidth(int fontId, char ch)
  {
    int index = charToIndex(ch, fontId);
    if (index < 0) { index = charToIndex(defaultChar(), fontId);
    }
    return font.frames[index].width;
  }
  

  private static char defaultChar() { return '4'; }
  

  public static ImageSet font = null;
  
  /**
   * charSpacing[0] is the height of the '4' glyph minus 2. drawTextClipped centers each glyph
   * within this height, and only font 0 gets a value.
   */
  public static void buildSpacing()
  {
    charSpacing = new byte[1];
    int maxH;
    for (byte i = 0; i < 1; i = (byte)(i + 1)) {
      maxH = font.frames[charToIndex(defaultChar(), i)].height;
      
      charSpacing[i] = ((byte)(maxH - 2));
    }
  }
  
  private static int charToIndex(char c, int fontId)
  {
    int index = -1;
    
    switch (fontId) {
    case 0: 
      if (c == '\u0451') c = '\u0435'; else if (c == '\u0401') c = '\u0415';
      // Only font 0 has a mapping, and other font ids get -1. Two code points are folded onto
      // others first, then A..Z is shifted to a..z, so 'B' and 'b' both give 78 + 1 = 79.
      if ((c >= 'A') && (c <= 'Z')) c = (char)(c + ' ');
      // Digits map from 40 ('7' gives 47) and the lower of the two 32-letter ranges maps from 0.
      // The other letter range maps from 140, and the listed signs have fixed slots from 50 up.
      if ((c >= '\u0410') && (c <= '\u042f')) index = 0 + (c - '\u0410'); else if ((c >= '0') && (c <= '9')) index = 40 + (c - '0'); else if ((c >= '\u0430') && (c <= '\u044f')) index = 140 + (c - '\u0430'); else if ((c >= 'a') && (c <= 'z')) index = 78 + (c - 'a'); else if (c == '$') index = 50; else if (c == '.') index = 51; else if (c == ',') index = 52; else if (c == ':') index = 53; else if (c == ';') index = 54; else if (c == '+') index = 55; else if (c == '-') index = 56; else if (c == '!') index = 57; else if (c == '?') index = 58; else if (c == '#') index = 59; else if (c == '*') index = 60; else if (c == '/') index = 61; else if (c == '%') index = 62; else if (c == '(') index = 65; else if (c == ')') index = 76; else if (c == '<') index = 66; else if (c == '>') index = 77; break;
    default:
      break;
    }
    
    return index;
  }
  

  /**
   * Each glyph adds its width minus 1, because glyphs overlap by one pixel, and one more pixel is
   * taken off the total. Widths 5 and 6 give 4 + 5 - 1 = 8.
   */
  public static int measureText(String text, int fontId)
  {
    int width = 0;
    for (byte i = 0; i < text.length(); i = (byte)(i + 1)) {
      width += glyphWidth(fontId, text.charAt(i)) - 1;
    }
    width--;
    return width;
  }
  
  /**
   * Draws within the 128-by-128 area at the origin, further limited by setClip when set.
   */
  public static void drawText(Graphics g, int x, int y, String text, int fontId) {
    drawTextClipped(g, x, y, text, fontId, 0, 0, 128, 128);
  }
  
  private static void drawTextClipped(Graphics g, int x, int y, String text, int fontId, int clx, int cly, int clw, int clh)
  {
    if (text == null) return;
    Frame[] frames = font.frames;
    Image img = font.image;
    
    Frame lc = null;
    
    byte ih = charSpacing[fontId];
    

    // Characters with no glyph advance by the width of '4' without drawing, and without the
    // one-pixel overlap that drawn glyphs get.
    int w = frames[charToIndex(defaultChar(), fontId)].width;
    
    for (int i = 0; i != text.length(); i++) {
      char c = text.charAt(i);
      
      int idx = charToIndex(c, fontId);
      
      if ((idx < 0) || (frames[idx] == null))
      {

        x += w;
      } else {
        lc = frames[idx];
        

        // Centers each glyph vertically in the line height: a 6-pixel glyph in 8-pixel spacing is
        // drawn 1 pixel lower.
        int newY = y + (ih - lc.height) / 2;
        
        drawRegion(g, img, x, newY, frames[idx].x, frames[idx].y, frames[idx].width, frames[idx].height, clx, cly, clw, clh);
        

        x--;
        
        x += lc.width;
      }
    }
  }
  

  /**
   * Big-endian: 258 gives {0, 0, 1, 2}.
   */
  private static byte[] intToBytes(int n)
  {
    byte[] res = new byte[4];
    
    for (int i = 0; i < 4; i++) {
      res[i] = ((byte)(n >>> (3 - i) * 8 & 0xFF));
    }
    
    return res;
  }
  
  private static byte[] shortToBytes(short n) {
    byte[] res = new byte[2];
    
    for (int i = 0; i < 2; i++) {
      res[i] = ((byte)(n >>> (1 - i) * 8 & 0xFF));
    }
    
    return res;
  }
  
  /**
   * Reads a big-endian int written by intToBytes; {0, 0, 1, 2} gives 258.
   */
  private static int readIntAt(byte[] data, int dataStart) {
    int value = 0;
    
    for (int i = 0; i < 4; i++)
      value += (data[(dataStart + i)] & 0xFF) << (3 - i) * 8;
    return value;
  }
  
  /**
   * Unsigned big-endian 16 bits: bytes 0xFF, 0x01 give 65281.
   */
  public static final int readShortAt(byte[] data, int dataStart)
  {
    int value = 0;
    value |= data[dataStart] & 0xFF;
    value <<= 8;
    value |= data[(dataStart + 1)] & 0xFF;
    
    return value;
  }
  
  /**
   * Returns null when either the config or the image is unknown.
   */
  public static ImageSet getAtlas(String configPath, String imagePath)
  {
    ImageSet frames = null;
    
    Hashtable atlas = (Hashtable)htImageSets.get(configPath);
    if (atlas != null) frames = (ImageSet)atlas.get(imagePath);
    return frames;
  }
  
  /**
   * Creates the config's table on first use. An existing ImageSet is updated in place rather than
   * replaced.
   */
  private static void putAtlas(String configPath, String imagePath, Frame[] frames, Image image)
  {
    Hashtable atlas = (Hashtable)htImageSets.get(configPath);
    if (atlas == null) {
      atlas = new Hashtable(20);
      htImageSets.put(configPath, atlas);
    }
    
    ImageSet f = getAtlas(configPath, imagePath);
    if (f != null)
    {
      f.frames = frames;
      f.image = image;
    } else {
      atlas.put(imagePath, new ImageSet(image, frames));
    }
  }
  
  /**
   * Drops only the image; the frames stay, so the set can be filled again by assigning an image.
   */
  private static void clearAtlasImage(String configPath, String imagePath)
  {
    Hashtable atlas = (Hashtable)htImageSets.get(configPath);
    if (atlas != null)
    {
      ImageSet f = (ImageSet)atlas.get(imagePath);
      if (f != null) { f.image = null;
      }
    }
  }
  
  /**
   * Has no effect when the image set does not exist yet.
   */
  public static void setAtlasImage(String configPath, String imagePath, Image img) {
    ImageSet f = getAtlas(configPath, imagePath);
    if (f != null)
    {
      clearAtlasImage(configPath, imagePath);
      

      f.image = img; } }
  
  /**
   * Returns only after Image.createImage gives an image with non-zero size. Each failure is
   * retried after System.gc and a 200 ms pause.
   */
  public static Image createImageSafe(int width, int height) {
    Image image = null;
    while (image == null)
    {
      if (image == null)
      {
        image = Image.createImage(width, height);
      }
      if ((image != null) && (image.getWidth() != 0) && (image.getHeight() != 0)) {
        break;
      }
      image = null;
      
      System.gc();
      try
      {
        Thread.sleep(200L);
      }
      catch (Exception ex) {}
    }
    
    return image;
  }
  
  /**
   * Adds a leading '/', then returns only after an image with non-zero size loads. Each failure,
   * including a missing file, is retried after System.gc and a 200 ms pause.
   */
  public static Image loadImage(String imagePath)
  {
    Image image = null;
    
    if (imagePath.charAt(0) != '/') imagePath = '/' + imagePath;
    while (image == null)
    {
      if (image == null)
      {
        try
        {
          image = Image.createImage(imagePath);
        } catch (Exception e) {
          image = null;
        }
      }
      if ((image != null) && (image.getWidth() != 0) && (image.getHeight() != 0)) {
        break;
      }
      image = null;
      
      System.gc();
      try
      {
        Thread.sleep(200L);
      }
      catch (Exception ex) {}
    }
    

    return image;
  }
  
  /**
   * Reads decimal numbers separated by '_': "12_3_45" gives {12, 3, 45}. The digits are read from
   * the right, so each multiplier resets at a separator, and an empty part gives 0.
   */
  public static int[] parseIndices(String divPath)
  {
    int count = 1;
    char[] chars = divPath.toCharArray();
    for (int i = 0; i < chars.length; i++) { if (chars[i] == '_') count++;
    }
    int[] indices = new int[count];
    
    int multiplier = 1;
    for (int i = chars.length - 1; i > -1; i--)
    {
      if (chars[i] != '_')
      {
        indices[(count - 1)] += (chars[i] - '0') * multiplier;
        
        multiplier = multiplier * 10;
      }
      else {
        multiplier = 1;
        count--;
      }
    }
    
    return indices;
  }
  
  /**
   * Runs a garbage collection before pausing, and an interrupt ends the pause early.
   */
  public static void sleepMs(int ms)
  {
    System.gc();
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException localInterruptedException) { }
  }
  

  /**
   * Together with clipX, clipY and clipHeight, holds the rectangle from setClip, which is used
   * only while clipSet is true.
   */
  public static int clipWidth;
  
  public static int clipHeight;
}
