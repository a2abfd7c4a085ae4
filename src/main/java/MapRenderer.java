/*
 * Loads a map from a stream into static state and draws it, either straight to the screen each
 * frame or through a pre-rendered back buffer that covers a region around the camera. load fills
 * the object table and the per-object atlases. setViewSize, setCamera and setRenderMode must then
 * run before render, which clamps the camera, calls moveViewport to rebuild the buffer when the
 * camera leaves it, and draws live records on top. Each object holds a record stream (data), a
 * table of two-byte record offsets (offsets) and an optional grid index (cells) used to visit only
 * nearby records. runTriggers walks the same records to fire label text as triggers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
   /**
    * Object that moveViewport and render both skip; load sets it from the last object whose flag
    * byte is true.
    */
   public static MapObject focusObject;
   /**
    * Map size in map units as read by load, and -1 after reset; setViewSize and render clamp
    * against these.
    */
   public static short mapWidth;
   public static short mapHeight;
   /**
    * Camera top-left in map coordinates; render clamps it so the view window stays inside the map.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Size of the visible window; -1 after reset, which makes moveViewport throw until setCamera
    * supplies real values.
    */
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Pairs read by load: even slots go to loadAtlas and the first argument of findAtlas, odd slots
    * to loadImage; an object's atlasIndex selects pair atlasIndex*2.
    */
   public static String[] keyValues;
   /**
    * Label names indexed by MapObject.labelIndex, passed to triggers and to label drawing.
    */
   public static String[] labels;
   /**
    * Atlas for each object, parallel to objects; a null entry makes moveViewport skip that object.
    */
   private static Atlas[] animations;
   /**
    * Region of the map held in backBuffer: x,y are its map position and width,height its pixel
    * size; setViewSize sets it and moveViewport moves it.
    */
   private static FrameInfo viewport;
   /**
    * Pre-rendered non-label records of the viewport region; null makes render rebuild it.
    */
   public static Image backBuffer;
   /**
    * When true, render uses the back buffer and draws only label records live; when false, every
    * record is culled against the camera and drawn each frame.
    */
   private static boolean clipToView;
   /**
    * Builds the buffer as an int ARGB array instead of drawing into a mutable Image.
    */
   private static boolean softwareRender;
   /**
    * clearFlags stays all false after allocation and is copied over drawnFlags before each
    * object's cell walk, so an entry listed in several cells is drawn once; 256 flags because
    * entry indices are one unsigned byte.
    */
   private static boolean[] clearFlags;
   private static boolean[] drawnFlags;
   /**
    * Scratch storage for decoded label text, shared by runTriggers and both draw methods.
    */
   private static char[] charBuf;
   private static String text;
   private static MapObject[] objects;

   /**
    * Calls GameUtils.runTrigger with each label record's text and the object's label name, for
    * every type-2 object; a negative gameTime or an empty map does nothing.
    */
   public static void runTriggers(long gameTime) {
      if(gameTime >= 0L && objects != null && objects.length != 0) {
         for(int objIndex = 0; objIndex < objects.length; ++objIndex) {
            MapObject obj;
            if((obj = objects[objIndex]).type == 2) {
               String label = labels[obj.labelIndex];
               byte[] data = obj.data;

               // offsets holds one two-byte record offset per entry, so entry steps by 2.
               for(int entry = 0; entry < obj.offsets.length; entry += 2) {
                  int pos;
                  int length;
                  // Only kind-2 label records carry text; other records are passed over.
                  if(data[pos = GameUtils.readShort(obj.offsets, entry)] == 2) {
                     // skip the entry kind and the six header bytes before the text length (four
                     // when the object's scale is not 1, which keeps each coordinate in one byte)
                     if(obj.scale != 1) {
                        pos -= 2;
                     }
                     ++pos;
                     ++pos;
                     ++pos;
                     ++pos;
                     ++pos;
                     ++pos;
                     ++pos;
                     // Worked example: with scale 1, a record at offset 10 has its length byte at
                     // 17 and its text from 18; with scale 2 the length sits at 15.
                     length = GameUtils.unsigned(data[pos]);
                     ++pos;
                     charBuf = new char[length];

                     for(int i = 0; i < length; ++i) {
                        // One encoded byte becomes one char through GameUtils.decodeChar.
                        charBuf[i] = GameUtils.decodeChar(GameUtils.unsigned(data[pos]));
                        ++pos;
                     }

                     text = String.valueOf(charBuf);
                     charBuf = null;
                     GameUtils.runTrigger(text, label, gameTime);
                  }
               }
            }
         }

      }
   }

   /**
    * Stores the camera window unclamped; render clamps it on the next frame.
    */
   public static void setCamera(int x, int y, int width, int height) {
      cameraX = x;
      cameraY = y;
      viewWidth = width;
      viewHeight = height;
   }

   /**
    * Drops all loaded map state and sets sizes and camera to -1; viewport and the render mode
    * flags are kept.
    */
   public static void reset() {
      objects = null;
      keyValues = labels = null;
      mapWidth = (short)(mapHeight = -1);
      cameraY = cameraX = viewHeight = viewWidth = -1;
      backBuffer = null;
      focusObject = null;
      clearFlags = drawnFlags = null;
      animations = null;
   }

   /**
    * Reads the whole map from stream in a fixed order and closes it; the first byte is read and
    * ignored.
    */
   public static void load(DataInputStream stream) throws IOException {
      stream.readByte();
      mapWidth = GameUtils.readShortFrom(stream);
      mapHeight = GameUtils.readShortFrom(stream);
      byte atlasCount = stream.readByte();
      // atlasCount is read unsigned, so up to 255 string pairs.
      keyValues = new String[GameUtils.unsigned(atlasCount) * 2];

      for(int i = 0; i < keyValues.length / 2; ++i) {
         keyValues[i * 2] = GameUtils.readString(stream);
         keyValues[i * 2 + 1] = GameUtils.readString(stream);
      }

      int labelCount;
      labels = new String[labelCount = GameUtils.readCount(stream)];

      for(int i = 0; i < labelCount; ++i) {
         labels[i] = GameUtils.readString(stream);
      }

      // Makes sure each listed atlas and its image are loaded; the atlas is loaded by name only if
      // findAtlas misses it.
      for(int i = 0; i < keyValues.length; i += 2) {
         Atlas atlas;
         if((atlas = GameUtils.findAtlas(keyValues[i], keyValues[i + 1])) == null) {
            GameUtils.loadAtlas(keyValues[i]);
            atlas = GameUtils.findAtlas(keyValues[i], keyValues[i + 1]);
         }

         if(atlas.image == null) {
            atlas.image = GameUtils.loadImage(keyValues[i + 1]);
         }
      }

      // Each label name is handed to GameUtils.precache before any object is read.
      for(int i = 0; i < labels.length; ++i) {
         GameUtils.precache(labels[i]);
      }

      byte objectCount = stream.readByte();
      // Object count is one unsigned byte (0 to 255); animations gets the same size so indices
      // stay parallel.
      objects = new MapObject[GameUtils.unsigned(objectCount)];
      animations = new Atlas[objects.length];

      for(int i = 0; i < objects.length; ++i) {
         MapObject obj = objects[i] = new MapObject();
         obj.scale = stream.readByte();
         obj.type = stream.readByte();
         obj.atlasIndex = stream.readByte();
         obj.labelIndex = stream.readByte();
         obj.cellWidth = GameUtils.readShortFrom(stream);
         obj.cellHeight = GameUtils.readShortFrom(stream);
         // Resolves the object's atlas through its key pair, reading atlasIndex unsigned.
         animations[i] = GameUtils.findAtlas(keyValues[GameUtils.unsigned(obj.atlasIndex) * 2], keyValues[GameUtils.unsigned(obj.atlasIndex) * 2 + 1]);
         // A true flag makes this object the focus; if several set it, the last one wins.
         if(stream.readBoolean()) {
            focusObject = obj;
         }

         // read() may return fewer bytes than asked, so loop until each block is full
         int length = GameUtils.readCount(stream);
         obj.data = new byte[length];

         for(int read = 0; read != length; read += stream.read(obj.data, read, length - read)) {
            ;
         }

         length = GameUtils.readCount(stream);
         obj.offsets = new byte[length];

         for(int read = 0; read != length; read += stream.read(obj.offsets, read, length - read)) {
            ;
         }

         length = GameUtils.readCount(stream);
         obj.cells = new byte[length];

         for(int read = 0; read != length; read += stream.read(obj.cells, read, length - read)) {
            ;
         }
      }

      // The stream is closed here, so callers must not read from it afterwards.
      stream.close();
      // The flag arrays exist only after a load, and both render and moveViewport use them for
      // cell-indexed objects.
      drawnFlags = new boolean[256];
      clearFlags = new boolean[256];
   }

   /**
    * Rebuilds backBuffer to show the map region whose top-left is (left, top), keeping the current
    * viewport size. It throws IllegalStateException while the viewport or view sizes are negative,
    * and viewport must already be set by setViewSize. Label records are left out here; render
    * draws them live.
    */
   public static void moveViewport(int left, int top) {
      if(viewport.height >= 0 && viewport.width >= 0 && viewWidth >= 0 && viewHeight >= 0) {
         int[] pixels = null;
         Graphics graphics = null;
         if(softwareRender) {
            // In the software path a zeroed ARGB array is fully transparent, so undrawn pixels
            // stay see-through once it becomes an image with alpha.
            pixels = new int[viewport.width * viewport.height];
         } else {
            // The mutable image is created once per viewport size, and the whole buffer is filled
            // before each rebuild.
            if(backBuffer == null) {
               backBuffer = GameUtils.createImage(viewport.width, viewport.height);
            }

            (graphics = backBuffer.getGraphics()).fillRect(0, 0, viewport.width, viewport.height);
         }

         // viewport must move before drawing, because the draw methods use its x,y as the origin
         // and its size for clipping.
         viewport = new FrameInfo(left, top, viewport.width, viewport.height);

         for(int objIndex = 0; objIndex < objects.length; ++objIndex) {
            MapObject obj = objects[objIndex];
            Atlas atlas;
            // Objects without an atlas, and the focus object, are never baked into the buffer.
            if((atlas = animations[objIndex]) != null && obj != focusObject) {
               int pos;
               if(obj.cells != null && obj.cells.length != 0) {
                  System.arraycopy(clearFlags, 0, drawnFlags, 0, clearFlags.length);
                  // Cell range covering the buffer: left 100, width 176 and cellWidth 64 give
                  // columns 1 to 4, with the upper bound inclusive.
                  int minCol = left / obj.cellWidth;
                  int maxCol = (left + viewport.width) / obj.cellWidth;
                  int minRow = top / obj.cellHeight;
                  int maxRow = (top + viewport.height) / obj.cellHeight;
                  pos = 0;

                  // each cell block: length, row, column, then indices of the entries in that cell
                  while(pos < obj.cells.length) {
                     byte row = obj.cells[pos + 1];
                     byte col = obj.cells[pos + 2];
                     int blockLength;
                     // blockLength is an unsigned byte that also counts the three header bytes:
                     // the bytes 5,1,2,7,9 form a block for row 1, column 2 listing entries 7 and
                     // 9, and the next block starts 5 bytes later.
                     if((blockLength = obj.cells[pos]) < 0) {
                        blockLength += 256;
                     }

                     // Row and column are compared as signed bytes.
                     if(col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                        for(int k = pos + 3; k < pos + blockLength; ++k) {
                           int index;
                           if((index = obj.cells[k]) < 0) {
                              index += 256;
                           }

                           // Each entry index picks a two-byte slot in offsets, which gives the
                           // record's position in data.
                           int offset = GameUtils.readShort(obj.offsets, index * 2);
                           if(!drawnFlags[index]) {
                              if(obj.data[offset] != 2) {
                                 if(softwareRender) {
                                    drawObjectFrameRgb(pixels, obj, atlas, viewport.x, viewport.y, offset);
                                 } else {
                                    drawObjectFrame(graphics, obj, atlas, viewport.x, viewport.y, offset, 0L);
                                 }
                              }

                              // Set for label entries too, so an entry reached again through
                              // another cell is not examined twice.
                              drawnFlags[index] = true;
                           }
                        }
                     }

                     pos += GameUtils.unsigned(obj.cells[pos]);
                  }
               } else {
                  // Objects with no cell index visit every record in offsets order.
                  pos = 0;

                  while(pos < obj.offsets.length) {
                     int offset = GameUtils.readShort(obj.offsets, pos);
                     if(obj.data[offset] != 2) {
                        if(softwareRender) {
                           drawObjectFrameRgb(pixels, obj, atlas, viewport.x, viewport.y, offset);
                        } else {
                           drawObjectFrame(graphics, obj, atlas, viewport.x, viewport.y, offset, 0L);
                        }
                     }

                     pos += 2;
                  }
               }
            }
         }

         if(softwareRender) {
            // The pixel array becomes an image with alpha, and a new image replaces the buffer on
            // each rebuild.
            backBuffer = Image.createRGBImage(pixels, viewport.width, viewport.height, true);
         }

      } else {
         throw new IllegalStateException();
      }
   }

   /**
    * Decodes the record at pos and draws it at its map position minus (originX, originY). A record
    * is a kind byte, then x and y as two shorts when scale is 1, or otherwise as two unsigned
    * bytes multiplied by scale, then the kind's data: for kind 1 a short frame index, for kind 2
    * two signed offset bytes, a length byte and that many encoded chars.
    */
   private static void drawObjectFrame(Graphics graphics, MapObject obj, Atlas atlas, int originX, int originY, int pos, long gameTime) {
      byte[] data = obj.data;
      byte kind = data[pos];
      ++pos;
      int x;
      int y;
      if(obj.scale == 1) {
         x = GameUtils.readShort(data, pos);
         pos += 2;
         y = GameUtils.readShort(data, pos);
         pos += 2;
      } else {
         // Compact coordinate example: a byte read as -16 becomes 240 and, with scale 4, 960.
         x = data[pos];
         ++pos;
         if(x < 0) {
            x += 256;
         }

         x *= obj.scale;
         y = data[pos];
         ++pos;
         if(y < 0) {
            y += 256;
         }

         y *= obj.scale;
      }

      int screenX = x - originX;
      int screenY = y - originY;
      switch(kind) {
      case 1:
         // The frame index selects a source rectangle inside atlas.image.
         FrameInfo frame = atlas.frames[GameUtils.readShort(data, pos)];
         // In buffer mode, records lying wholly outside the buffer rectangle are skipped.
         if(clipToView && (screenX >= viewport.width || screenY >= viewport.height || screenX + frame.width < 0 || screenY + frame.height < 0)) {
            return;
         }

         // In direct mode screenX + originX gets back the map x, so culling here is against the
         // camera window in map coordinates.
         if(!clipToView) {
            if(screenX + originX >= cameraX + viewWidth) {
               return;
            }

            if(screenY + originY >= cameraY + viewHeight) {
               return;
            }

            if(screenX + originX + frame.width < cameraX) {
               return;
            }

            if(screenY + originY + frame.height < cameraY) {
               return;
            }
         }

         // Clipping to the frame rectangle and drawing the whole atlas shifted by the frame's x,y
         // shows only that frame (20 is TOP|LEFT); the clip is then reset to the buffer-sized
         // rectangle.
         graphics.setClip(screenX, screenY, frame.width, frame.height);
         graphics.drawImage(atlas.image, screenX - frame.x, screenY - frame.y, 20);
         graphics.setClip(0, 0, viewport.width, viewport.height);
         return;
      case 2:
         // Label offsets are signed bytes relative to the record's position.
         int labelX = screenX + data[pos];
         ++pos;
         int labelY = screenY + data[pos];
         ++pos;
         int length = data[pos];
         ++pos;
         if(length < 0) {
            length += 256;
         }

         charBuf = new char[length];

         for(int i = 0; i < length; ++i) {
            charBuf[i] = GameUtils.decodeChar(GameUtils.unsigned(data[pos]));
            ++pos;
         }

         text = String.valueOf(charBuf);
         charBuf = null;
         // The text is drawn with the object's label name and the caller's gameTime through
         // GameUtils.drawLabel.
         GameUtils.drawLabel(graphics, text, labels[obj.labelIndex], labelX, labelY, gameTime, -1L, true);
         text = null;
      default:
      }
   }

   /**
    * Uses the same record layout as drawObjectFrame, but kind-1 frames are copied into the pixel
    * array by GameUtils.blitFrame, with the buffer width and the full 0,0 to width,height
    * rectangle; no culling is done here.
    */
   private static void drawObjectFrameRgb(int[] pixels, MapObject obj, Atlas atlas, int originX, int originY, int pos) {
      byte[] data = obj.data;
      byte kind = data[pos];
      ++pos;
      int x;
      int y;
      if(obj.scale == 1) {
         x = GameUtils.readShort(data, pos);
         pos += 2;
         y = GameUtils.readShort(data, pos);
         pos += 2;
      } else {
         x = data[pos];
         ++pos;
         if(x < 0) {
            x += 256;
         }

         x *= obj.scale;
         y = data[pos];
         ++pos;
         if(y < 0) {
            y += 256;
         }

         y *= obj.scale;
      }

      int screenX = x - originX;
      int screenY = y - originY;
      switch(kind) {
      case 1:
         GameUtils.blitFrame(pixels, screenX, screenY, viewport.width, 0, 0, viewport.width, viewport.height, atlas.image, atlas.frames[GameUtils.readShort(data, pos)]);
         return;
      case 2:
         // labels are not drawn into the pixel buffer; only their text is consumed
         ++pos;
         ++pos;
         int length = data[pos];
         ++pos;
         if(length < 0) {
            length += 256;
         }

         charBuf = new char[length];

         for(int i = 0; i < length; ++i) {
            charBuf[i] = GameUtils.decodeChar(GameUtils.unsigned(data[pos]));
            ++pos;
         }

         text = null;
      default:
      }
   }

   /**
    * Draws the map at screen point (x, y): it clamps the camera into the map, refreshes the back
    * buffer if needed, then draws live records. load and setViewSize must run first.
    */
   public static void render(Graphics graphics, int x, int y, long gameTime) {
      if(cameraX < 0) {
         cameraX = 0;
      }

      if(cameraY < 0) {
         cameraY = 0;
      }

      // The vertical clamp runs after the zero check, so a view taller than the map leaves cameraY
      // negative.
      if(mapHeight - cameraY < viewHeight) {
         cameraY = mapHeight - viewHeight;
      }

      // Clamp example: mapWidth 512, viewWidth 176 and cameraX 400 leave 112 < 176, so cameraX
      // becomes 336.
      if(mapWidth - cameraX < viewWidth) {
         cameraX = mapWidth - viewWidth;
      }

      if(clipToView) {
         // The buffer is rebuilt when it is missing or when the camera window reaches past any
         // edge of the buffered region.
         if(backBuffer == null || cameraX < viewport.x || cameraX + viewWidth > viewport.x + viewport.width || cameraY < viewport.y || cameraY + viewHeight > viewport.y + viewport.height) {
            // Shift binds looser than minus, so this is half the spare width: buffer 240 and view
            // 176 give 32, which centres the buffer on the camera before the clamps below keep it
            // inside the map.
            int marginX = viewport.width - viewWidth >> 1;
            int marginY = viewport.height - viewHeight >> 1;
            int left = cameraX - marginX;
            int top = cameraY - marginY;
            if(left + viewport.width > mapWidth) {
               left = mapWidth - viewport.width;
            }

            if(left < 0) {
               left = 0;
            }

            if(top + viewport.height > mapHeight) {
               top = mapHeight - viewport.height;
            }

            if(top < 0) {
               top = 0;
            }

            moveViewport(left, top);
         }

         // The buffer is drawn offset by its map position minus the camera; 20 is TOP|LEFT.
         graphics.drawImage(backBuffer, x - cameraX + viewport.x, y - cameraY + viewport.y, 20);
      }

      for(int objIndex = 0; objIndex < objects.length; ++objIndex) {
         MapObject obj;
         if((obj = objects[objIndex]) != focusObject) {
            // In buffer mode only type-2 objects are revisited, and only for their label records.
            if(clipToView && obj.type != 2) {
               continue;
            }

            byte[] data = obj.data;
            Atlas atlas = animations[objIndex];
            int pos;
            if(obj.cells != null && obj.cells.length != 0) {
               System.arraycopy(clearFlags, 0, drawnFlags, 0, clearFlags.length);
               // Here the cell range comes from the camera window, not from the buffer region.
               int minCol = cameraX / obj.cellWidth;
               int maxCol = (cameraX + viewWidth) / obj.cellWidth;
               int minRow = cameraY / obj.cellHeight;
               int maxRow = (cameraY + viewHeight) / obj.cellHeight;
               pos = 0;

               while(pos < obj.cells.length) {
                  byte row = obj.cells[pos + 1];
                  byte col = obj.cells[pos + 2];
                  int blockLength;
                  if((blockLength = obj.cells[pos]) < 0) {
                     blockLength += 256;
                  }

                  if(col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                     for(int k = pos + 3; k < pos + blockLength; ++k) {
                        int index;
                        if((index = obj.cells[k]) < 0) {
                           index += 256;
                        }

                        int offset = GameUtils.readShort(obj.offsets, index * 2);
                        if((!clipToView || data[offset] == 2) && !drawnFlags[index]) {
                           // Origin cameraX - x turns a record's map x into screen x: screen =
                           // mapX - cameraX + x.
                           drawObjectFrame(graphics, obj, atlas, cameraX - x, cameraY - y, offset, gameTime);
                           drawnFlags[index] = true;
                        }
                     }
                  }

                  pos += GameUtils.unsigned(obj.cells[pos]);
               }
            } else {
               pos = 0;

               while(pos < obj.offsets.length) {
                  int offset = GameUtils.readShort(obj.offsets, pos);
                  // Same filter as the cell path: everything in direct mode, label records only in
                  // buffer mode.
                  if(!clipToView || data[offset] == 2) {
                     drawObjectFrame(graphics, obj, atlas, cameraX - x, cameraY - y, offset, gameTime);
                  }

                  pos += 2;
               }
            }
         }
      }

   }

   /**
    * Turning clipping off drops the buffer; changing only the software flag keeps the old buffer
    * until the next rebuild.
    */
   public static void setRenderMode(boolean clip, boolean software) {
      clipToView = clip;
      softwareRender = software;
      if(!clip) {
         backBuffer = null;
      }

   }

   /**
    * Sets the buffer size, capped to the map size, and drops the current buffer. Before any load
    * the map size is -1, so the size turns negative and moveViewport would throw.
    */
   public static void setViewSize(int width, int height) {
      if(width > mapWidth) {
         width = mapWidth;
      }

      if(height > mapHeight) {
         height = mapHeight;
      }

      viewport = new FrameInfo(0, 0, width, height);
      backBuffer = null;
   }

   static {
      // Starts in buffered mode with no map loaded.
      reset();
      animations = null;
      clipToView = true;
   }
}
