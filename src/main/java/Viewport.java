/*
 * Renders a scrolling map through two off-screen images. load parses a map stream into layers of
 * packed object records, plus shared atlas and track names. setViewport allocates the images, and
 * draw is then called for each frame. A move makes draw copy the previous frame into the other
 * image, shifted by the scroll delta, and repaint only the newly exposed edge strips with type-1
 * objects before swapping the two images; type-2 text objects are drawn straight onto the caller's
 * Graphics on every frame. All state is static, so load and setViewport must both run before draw
 * or setPosition, and reset returns to the unloaded state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Viewport {

    /**
     * Parallel to atlases: index i of both describes one layer; null until load.
     */
    private static Layer[] layers;
    /**
     * Map size in pixels, -1 until load; draw clamps the view against it.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Top-left of the visible area in map pixels; draw clamps it when given a Graphics.
     */
    public static int viewX;
    public static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    // per-object "already drawn" marks for the current redraw
    private static boolean[] drawnFlags;
    // all-false template copied over drawnFlags before each redraw
    private static boolean[] clearFlags;
    /**
     * Alternating atlas name and image name, two entries per image set; a layer's imageIndex
     * selects one pair.
     */
    public static String[] imagePairs;
    /**
     * Track names, indexed by a layer's nameIndex to pick the track its text objects use.
     */
    public static String[] names;
    /**
     * Atlas for each layer, looked up once in load so drawing needs no name lookup.
     */
    private static ImageSet[] atlases;
    /**
     * Layer whose stream flag was set; draw leaves it out when filling the back image, and a later
     * flagged layer replaces an earlier one.
     */
    public static Layer focus;
    /**
     * The two off-screen images; front and back each point to one of them and trade places after
     * every rebuild.
     */
    public static Image bufferA;
    public static Image bufferB;
    public static Image front;
    public static Image back;
    /**
     * View position that the current front image was rendered at; draw subtracts viewX and viewY
     * from it to get the scroll delta.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Scratch text storage shared by playTracks and drawObject.
     */
    private static char[] charBuf;
    private static String textBuf;

    /**
     * Pushes currentTime to the track of every text object. It walks the records of each kind-2
     * layer, decodes the text of type-2 records and hands it with the layer's track name to
     * setTrackTime. A negative time or an unloaded map does nothing.
     */
    public static void playTracks(long currentTime) {
        if (currentTime >= 0 && layers != null && layers.length != 0) {
            for (int i = 0; i < layers.length; i++) {
                Layer layer;
                if ((layer = layers[i]).kind == 2) {
                    String name = names[layer.nameIndex];
                    byte[] data = layer.data;
                    for (int j = 0; j < layer.offsets.length; j += 2) {
                        // offsets holds one 16-bit start position into data per object, two bytes
                        // each.
                        int pos = ResourceManager.readShortAt(layer.offsets, j);
                        // The first record byte is its type; records of any other type are left
                        // alone.
                        if (data[pos++] == 2) {
                            // skip the coordinates (two 16-bit ones at scale 1, else two bytes)
                            // and the text offset bytes
                            pos += layer.scale == 1 ? 6 : 4;
                            // The length is one unsigned byte, 0..255, as in drawObject.
                            int length = ResourceManager.unsignedByte(data[pos++]);
                            charBuf = new char[length];
                            for (int k = 0; k < length; k++) {
                                charBuf[k] = ResourceManager.decodeChar(ResourceManager.unsignedByte(data[pos++]));
                            }
                            textBuf = String.valueOf(charBuf);
                            charBuf = null;
                            ResourceManager.setTrackTime(textBuf, name, currentTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * Allocates two view-sized images, makes bufferA the front image and clears it to black. lastX
     * and lastY are set to the new position, so the next draw rebuilds only if the position
     * changes or clamping moves it; setPosition forces a full rebuild.
     */
    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        // Dropping the old images before allocating lets them be reclaimed before the new pair is
        // created.
        bufferB = null;
        bufferA = null;
        bufferA = ResourceManager.createImageSafe(width, height);
        bufferB = ResourceManager.createImageSafe(width, height);
        front = bufferA;
        back = bufferB;
        lastX = x;
        lastY = y;
        Graphics g = front.getGraphics();
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    static {
        // Sets the -1 sentinels and null references as soon as the class is loaded.
        reset();
        atlases = null;
    }

    /**
     * Returns to the unloaded state: sizes and view become -1, and layers, buffers, atlases and
     * name tables become null. load and setViewport must run again before drawing.
     */
    public static void reset() {
        layers = null;
        mapHeight = -1;
        mapWidth = -1;
        viewHeight = -1;
        viewWidth = -1;
        viewY = -1;
        viewX = -1;
        back = null;
        front = null;
        bufferB = null;
        bufferA = null;
        focus = null;
        clearFlags = null;
        drawnFlags = null;
        atlases = null;
        names = null;
        imagePairs = null;
    }

    /**
     * Reads a whole map stream, then closes it. The stream holds one ignored byte, map width and
     * height, an unsigned count of image pairs followed by the pairs, and an int count followed by
     * track names. For each layer it then holds scale, kind, image index, name index, tile width
     * and height, a focus flag and three int-length-prefixed byte arrays.
     */
    public static void load(DataInputStream dataInput) throws IOException {
        dataInput.readByte();

        mapWidth = ResourceManager.readShort(dataInput);
        mapHeight = ResourceManager.readShort(dataInput);
        byte n = dataInput.readByte();
        // The count is one unsigned byte, so up to 255 pairs; a count of 3 gives six strings.
        imagePairs = new String[ResourceManager.unsignedByte(n) * 2];
        for (int i = 0; i < imagePairs.length / 2; i++) {
            imagePairs[i * 2] = ResourceManager.readString(dataInput);
            imagePairs[i * 2 + 1] = ResourceManager.readString(dataInput);
        }
        int trackCount = ResourceManager.readInt(dataInput);
        names = new String[trackCount];
        for (int i = 0; i < trackCount; i++) {
            names[i] = ResourceManager.readString(dataInput);
        }
        // If a set's atlas is unknown, it is loaded by atlas name and fetched again. The image is
        // loaded only when still missing, so a set already in ResourceManager is reused.
        for (int i = 0; i < imagePairs.length; i += 2) {
            ImageSet atlas;
            if ((atlas = ResourceManager.getAtlas(imagePairs[i], imagePairs[i + 1])) == null) {
                ResourceManager.loadAtlas(imagePairs[i]);
                atlas = ResourceManager.getAtlas(imagePairs[i], imagePairs[i + 1]);
            }
            if (atlas.image == null) {
                atlas.image = ResourceManager.loadImage(imagePairs[i + 1]);
            }
        }
        for (int i = 0; i < names.length; i++) {
            ResourceManager.loadTrack(names[i]);
        }

        n = dataInput.readByte();
        // The layer count is one unsigned byte, so there are at most 255 layers.
        layers = new Layer[ResourceManager.unsignedByte(n)];
        atlases = new ImageSet[layers.length];

        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Layer();
            Layer layer;
            (layer = layers[i]).scale = dataInput.readByte();
            layer.kind = dataInput.readByte();
            layer.imageIndex = dataInput.readByte();
            layer.nameIndex = dataInput.readByte();
            layer.tileWidth = ResourceManager.readShort(dataInput);
            layer.tileHeight = ResourceManager.readShort(dataInput);
            // imageIndex is read as unsigned; byte 1 selects imagePairs[2] and imagePairs[3].
            atlases[i] = ResourceManager.getAtlas(imagePairs[ResourceManager.unsignedByte(layer.imageIndex) * 2], imagePairs[ResourceManager.unsignedByte(layer.imageIndex) * 2 + 1]);

            int size;
            if ((size = dataInput.readBoolean() ? 1 : 0) != 0) {
                focus = layer;
            }
            size = ResourceManager.readInt(dataInput);
            layer.data = new byte[size];

            // read may return fewer bytes than asked, so it is repeated until size bytes are in.
            for (int k = 0; k != size; k += dataInput.read(layer.data, k, size - k))
                ;
            size = ResourceManager.readInt(dataInput);
            layer.offsets = new byte[size];

            for (int k = 0; k != size; k += dataInput.read(layer.offsets, k, size - k))
                ;
            // Region table that draw uses to cull objects by tile; an empty table means every
            // object of the layer is drawn.
            size = ResourceManager.readInt(dataInput);
            layer.regions = new byte[size];

            for (int k = 0; k != size; k += dataInput.read(layer.regions, k, size - k))
                ;
        }
        dataInput.close();
        // 256 flags cover every object index that a region entry can hold, since each index is one
        // unsigned byte.
        drawnFlags = new boolean[256];
        clearFlags = new boolean[256];
    }

    /**
     * Moves the view with no shift: lastX and lastY equal the target, so the delta is zero. draw
     * with a null Graphics skips clamping and the on-screen blit. It still rebuilds the back image
     * in full, because with zero offsets drawObject draws each object whole.
     */
    public static void setPosition(int x, int y) {
        viewX = x;
        viewY = y;

        lastX = x;
        lastY = y;

        draw(null, 0, 0, 0);
    }

    /**
     * Renders one frame onto g at offsetX, offsetY. With g null, only the off-screen rebuild runs.
     */
    public static void draw(Graphics g, int offsetX, int offsetY, long currentTime) {
        int i;

        if (g != null) {
            // Clamp example: mapWidth 480, viewWidth 240 and viewX 300 give 480 - 300 = 180 < 240,
            // so viewX becomes 240.
            if (viewX < 0) {
                viewX = 0;
            }
            if (viewY < 0) {
                viewY = 0;
            }
            if (mapHeight - viewY < viewHeight) {
                viewY = mapHeight - viewHeight;
            }
            if (mapWidth - viewX < viewWidth) {
                viewX = mapWidth - viewWidth;
            }
        }
        // dx and dy are how far the old content shifts. Scrolling from lastX 100 to viewX 108
        // gives dx -8, so the old image is placed 8 pixels left and an 8-pixel strip on the right
        // is repainted.
        if (lastX != viewX || lastY != viewY || g == null) {
            int dx = lastX - viewX;
            int dy = lastY - viewY;
            Graphics graphics = back.getGraphics();
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            // 20 is TOP | LEFT, which puts the image's top-left corner at dx, dy.
            graphics.drawImage(front, dx, dy, 20);
            for (i = 0; i < layers.length; i++) {
                Layer layer = layers[i];
                ImageSet atlas;
                // Layers without an atlas, and the focus layer, are not painted into the buffer.
                if ((atlas = atlases[i]) != null && layer != focus) {
                    if (layer.regions != null && layer.regions.length != 0) {
                        // Marks are cleared per layer because one object may be listed in several
                        // regions and must be drawn once.
                        System.arraycopy(clearFlags, 0, drawnFlags, 0, clearFlags.length);
                        // Visible tile range, inclusive at both ends; viewX 100, viewWidth 240 and
                        // tileWidth 64 give columns 1 to 5.
                        int firstColumn = viewX / layer.tileWidth;
                        int lastColumn = (viewX + viewWidth) / layer.tileWidth;
                        int firstRow = viewY / layer.tileHeight;
                        int lastRow = (viewY + viewHeight) / layer.tileHeight;
                        // Each region record holds an unsigned length byte that counts the whole
                        // record, then row, column and one object index per remaining byte; r
                        // steps by that length. A length of 5 holds two indices, at r+3 and r+4.
                        for (int r = 0; r < layer.regions.length; r += ResourceManager.unsignedByte(layer.regions[r])) {
                            byte row = layer.regions[r + 1];
                            byte column = layer.regions[r + 2];
                            int size;
                            if ((size = layer.regions[r]) < 0) {
                                size += 256;
                            }
                            // A region outside the visible tile range is skipped whole.
                            if (column >= firstColumn && column <= lastColumn && row >= firstRow && row <= lastRow) {
                                for (int k = r + 3; k < r + size; k++) {
                                    int index;
                                    if ((index = layer.regions[k]) < 0) {
                                        index += 256;
                                    }
                                    // The index selects a 16-bit entry of offsets, two bytes per
                                    // object.
                                    int offset = ResourceManager.readShortAt(layer.offsets, index + index);
                                    if (!drawnFlags[index]) {
                                        // Pass 1 draws only type-1 records; dx and dy tell
                                        // drawObject which strips are new.
                                        drawObject(graphics, layer, atlas, offset, dx, dy, (byte) 1, currentTime);
                                        drawnFlags[index] = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a region table, every object of the layer is offered to pass 1.
                        for (int k = 0; k < layer.offsets.length; k += 2) {
                            drawObject(graphics, layer, atlas, ResourceManager.readShortAt(layer.offsets, k), dx, dy, (byte) 1, currentTime);
                        }
                    }
                }
            }
            // The image just drawn into, back, becomes front, and the old front becomes the next
            // back.
            if (front == bufferA) {
                back = bufferA;
                front = bufferB;
            } else {
                back = bufferB;
                front = bufferA;
            }
        }

        if (g != null) {
            // The caller's clip is saved, narrowed to the view rectangle and put back afterwards,
            // or cleared when there was none.
            Frame scissorRect = ResourceManager.getClip();

            ResourceManager.setClip(offsetX, offsetY, viewWidth, viewHeight);
            g.drawImage(front, offsetX, offsetY, 20);

            // Type-2 text is drawn on g on every frame with currentTime, not kept in the buffer.
            // Here offsetX and offsetY are the screen origin, not a scroll delta.
            for (i = 0; i < layers.length; i++) {
                Layer layer;
                if ((layer = layers[i]).kind == 2) {
                    ImageSet atlas = atlases[i];
                    for (int j = 0; j < layer.offsets.length; j += 2) {
                        drawObject(g, layer, atlas, ResourceManager.readShortAt(layer.offsets, j), offsetX, offsetY, (byte) 2, currentTime);
                    }
                }
            }
            if (scissorRect != null) {
                ResourceManager.setClip(scissorRect.x, scissorRect.y, scissorRect.width, scissorRect.height);
            } else {
                ResourceManager.clearClip();
            }
        }
        // Records the position that front now shows, so the next call measures its shift from
        // here.
        lastX = viewX;
        lastY = viewY;
    }

    /**
     * Draws the record at data[offset] only if its type byte equals pass. A record is a type byte,
     * a position, then type-specific fields. In pass 1, offsetX and offsetY are the scroll delta;
     * in pass 2 they are the screen origin.
     */
    private static void drawObject(Graphics g, Layer layer, ImageSet atlas, int offset, int offsetX, int offsetY, byte pass, long currentTime) {
        byte[] data;
        byte type;
        if ((type = (data = layer.data)[offset++]) != pass) {
            return;
        }

        int posX;
        int posY;
        // Scale 1 stores 16-bit coordinates; any other scale stores unsigned bytes times the
        // scale, so scale 4 and byte value 200 give 800.
        if (layer.scale == 1) {
            posX = ResourceManager.readShortAt(data, offset);
            offset += 2;
            posY = ResourceManager.readShortAt(data, offset);
            offset += 2;
        } else {
            if ((posX = data[offset++]) < 0) {
                posX += 256;
            }
            posX *= layer.scale;
            if ((posY = data[offset++]) < 0) {
                posY += 256;
            }
            posY *= layer.scale;
        }
        // Position relative to the view's top-left corner.
        int x = posX - viewX;
        int y = posY - viewY;

        switch (type) {
            case 1:
                // The frame is a source rectangle in the atlas image. Drawing the whole image
                // shifted by the frame's x and y, under a clip the frame's size, shows just that
                // rectangle.
                int frameIndex = ResourceManager.readShortAt(data, offset);
                Frame clipRect = atlas.frames[frameIndex];
                int cx;
                int cy;
                int cw;
                int ch;

                // Zero delta: nothing was shifted, so the object is drawn whole, clipped to the
                // view.
                if (offsetX == 0 && offsetY == 0) {
                    g.setClip(0, 0, viewWidth, viewHeight);
                    g.clipRect(x, y, clipRect.width, clipRect.height);
                    g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                } else if (offsetX <= 0 && offsetY < 0) {
                    if ((cy = y + clipRect.height) > 0 && y < viewHeight) {
                        cx = viewWidth + offsetX;
                        if (x + clipRect.width > cx && x < viewWidth && offsetX != 0) {
                            cx = x > cx ? x : cx;
                            cw = (cw = (cw = x + clipRect.width) < viewWidth ? cw : viewWidth) - cx;
                            ch = y < 0 ? 0 : y;
                            ch = (ch = cy < viewHeight ? cy : viewHeight) - ch;

                            g.setClip(cx, y < 0 ? 0 : y, cw, ch);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                        // cw here holds the top of the bottom band, and ch holds the object's
                        // bottom.
                        cw = viewHeight + offsetY;
                        ch = y + clipRect.height;
                        if (x + clipRect.width > 0 && x < viewWidth && ch > cw) {
                            cy = y > cw ? y : cw;
                            ch = (cw = ch < viewHeight ? ch : viewHeight) - cy;
                            cx = x < 0 ? 0 : x;
                            cw = (cw = (cw = x + clipRect.width) < viewWidth ? cw : viewWidth) - cx;

                            g.setClip(cx, cy, cw, ch);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                    }
                } else if (offsetX >= 0 && offsetY < 0) {
                    int bottom = y + clipRect.height;
                    int right = x + clipRect.width;
                    if (bottom > 0 && y < viewHeight) {
                        if (right > 0 && x < offsetX && offsetX != 0) {
                            cy = y < 0 ? 0 : y;
                            ch = (bottom < viewHeight ? bottom : viewHeight) - cy;
                            cx = x > 0 ? x : 0;
                            cw = (right < offsetX ? right : offsetX) - cx;

                            g.setClip(cx, cy, cw, ch);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                        // edge is the top of the bottom band; viewHeight 320 and offsetY -10 give
                        // 310.
                        int edge = viewHeight + offsetY;
                        if (x < viewWidth && right > 0 && bottom > edge) {
                            cy = y > edge ? y : edge;
                            ch = (bottom < viewHeight ? bottom : viewHeight) - cy;
                            cx = x < 0 ? 0 : x;
                            cw = (right < viewWidth ? right : viewWidth) - cx;

                            g.setClip(cx, cy, cw, ch);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                    }
                } else if (offsetX < 0 && offsetY >= 0) {
                    if ((cy = y + clipRect.height) > 0 && y < viewHeight) {
                        cx = viewWidth + offsetX;
                        if (x + clipRect.width > cx && x < viewWidth) {
                            cx = x > cx ? x : cx;
                            cw = (cw = x + clipRect.width) < viewWidth ? cw : viewWidth;
                            cw -= cx;
                            ch = y < 0 ? 0 : y;
                            ch = (ch = cy < viewHeight ? cy : viewHeight) - ch;
                            g.setClip(cx, y < 0 ? 0 : y, cw, ch);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                        // In this second clip, ch carries the width and cw the height, matching
                        // the setClip argument order.
                        cw = x + clipRect.width;
                        if (x < viewWidth && cw > 0 && y < offsetY && offsetY != 0) {
                            cx = x < 0 ? 0 : x;
                            ch = (ch = cw < viewWidth ? cw : viewWidth) - cx;
                            cy = y > 0 ? y : 0;
                            cw = ((cw = y + clipRect.height) < offsetY ? cw : offsetY) - cy;
                            g.setClip(cx, cy, ch, cw);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                    }
                } else {
                    int bottom = y + clipRect.height;
                    int right = x + clipRect.width;
                    if (bottom > 0 && y < viewHeight) {
                        int clipTop;
                        int clipHeight;
                        if (right > 0 && x < offsetX && offsetX != 0) {
                            clipTop = y < 0 ? 0 : y;
                            clipHeight = (clipHeight = bottom < viewHeight ? bottom : viewHeight) - clipTop;
                            cx = x > 0 ? x : 0;
                            cy = (cy = right < offsetX ? right : offsetX) - cx;
                            g.setClip(cx, clipTop, cy, clipHeight);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                        // Here cy is the clip's x, cx its width, clipTop its y and clipHeight its
                        // height.
                        cx = x + clipRect.width;
                        if (x < viewWidth && cx > 0 && y < offsetY && offsetY != 0) {
                            cy = x < 0 ? 0 : x;
                            cx = (cx < viewWidth ? cx : viewWidth) - cy;
                            cw = y > 0 ? y : 0;
                            clipTop = cw;
                            clipHeight = ((clipHeight = y + clipRect.height) < offsetY ? clipHeight : offsetY) - cw;

                            g.setClip(cy, clipTop, cx, clipHeight);
                            g.drawImage(atlas.image, x - clipRect.x, y - clipRect.y, 20);
                        }
                    }
                }
                break;

            case 2:
                // Text is drawn only within half a view size beyond each edge; viewWidth 240
                // allows x from -119 to 359.
                if (x > -viewWidth / 2 && x < viewWidth + viewWidth / 2 && y > -viewHeight / 2 && y < viewHeight + viewHeight / 2) {
                    // The two text offsets are signed bytes, added to the object position and the
                    // screen origin.
                    int startX = x + (data[offset++] + offsetX);
                    int startY = y + (data[offset++] + offsetY);
                    int length;
                    if ((length = data[offset++]) < 0) {
                        length += 256;
                    }
                    charBuf = new char[length];
                    for (int k = 0; k < length; k++) {
                        charBuf[k] = ResourceManager.decodeChar(ResourceManager.unsignedByte(data[offset++]));
                    }
                    textBuf = String.valueOf(charBuf);
                    charBuf = null;
                    // The layer's nameIndex picks the track, and drawTrack gets the decoded text
                    // and currentTime.
                    ResourceManager.drawTrack(g, textBuf, names[layer.nameIndex], startX, startY, currentTime, -1, true);
                    textBuf = null;
                }
                break;
        }
    }
}
