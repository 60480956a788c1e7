import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int frameCount;
    public byte[] frameWidths;
    public byte[] frameHeights;
    public byte[] partCounts; // parts per frame
    public short[] partIndices; // first part of each frame
    public byte[] cellOffsets; // 4 bytes per cell: ox, oy, w, h
    public byte[] partData; // 4 bytes per part: frameIdx, subOx, subOy, flags
    public byte[] frameModuleCounts; // modules per frame
    public short[] frameStarts; // first module of each frame
    public byte[] moduleData; // 5 bytes per module: cell, size, cx, cy, flags
    public int[][] remaps; // frame remap tables
    public int activeRemap; // remap in use, -1 for none
    public int paletteMask; // index mask for pixelFormat -1
    public int[][] palettes;
    public int paletteCount;
    public int currentPalette;
    public short pixelFormat; // -1=masked run length, 512=1bpp, 1024=2bpp, 5632=4bpp, 10225=run length, 22018=8bpp
    public byte[] pixelData;
    public short[] frameOffsets; // start of each frame in pixelData
    public Image[][] imageCache; // image[paletteIndex][frameIndex]
    public static int[]   pixels    = new int[3072];  // shared decode buffer
    public static boolean hasTransparency;  // set by the last decode
    public static int[]   lineBreaks = new int[100];
    public static int     textStart = -1;  // first char to handle, -1 for the string start
    public static int     textEnd   = -1;  // end of chars to handle, -1 for the string end
    public static int     textWidth;
    public static int     textHeight;
    public static int     cursorX;
    public static int     cursorY;
    public static int     minStart = -1;
    public static int     maxEnd   = -1;
    public static byte[]  charMap;         // char index lookup
    public static int[]   cacheState = new int[1];  // cleared by initResources; nothing reads it
    public int            lineHeight;
    public static Font  smallFont = Font.getFont(0, 0, 8);
    public static Font  boldFont   = Font.getFont(0, 1, 8);
    public static int    fontHeight = 16;

    // Parses sprite data: frame sizes, parts, cells, modules, palettes
    // and frame pixel data.
    public final void load(byte[] data, int offset) {
        try {
            System.gc();
            offset += 6; // skip header
            // Read frame sizes
            frameCount = GameCanvas.readShort(data, offset);
            offset += 2;
            if (frameCount > 0) {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    frameWidths[f] = data[offset++];
                    frameHeights[f] = data[offset++];
                }
            }
            short partTotal = GameCanvas.readShort(data, offset);
            offset += 2;
            if (partTotal > 0) {
                partData = new byte[partTotal << 2];
                System.arraycopy(data, offset, partData, 0, partData.length);
                offset += partData.length;
            }
            short partFrameCount = GameCanvas.readShort(data, offset);
            offset += 2;
            if (partFrameCount > 0) {
                partCounts = new byte[partFrameCount];
                partIndices = new short[partFrameCount];
                for (int f = 0; f < partFrameCount; f++) {
                    partCounts[f] = data[offset++];
                    offset++; // skip unused byte
                    partIndices[f] = GameCanvas.readShort(data, offset);
                    offset += 2;
                }
                int cellBytes = partFrameCount << 2; // 4 bytes per frame
                cellOffsets = new byte[cellBytes];
                for (int i = 0; i < cellBytes; i++) {
                    cellOffsets[i] = data[offset++];
                }
            }
            short moduleCount = GameCanvas.readShort(data, offset);
            offset += 2;
            if (moduleCount > 0) {
                moduleData = new byte[moduleCount * 5];
                System.arraycopy(data, offset, moduleData, 0, moduleData.length);
                offset += moduleData.length;
            }
            short animationCount = GameCanvas.readShort(data, offset);
            offset += 2;
            if (animationCount > 0) {
                frameModuleCounts = new byte[animationCount];
                frameStarts = new short[animationCount];
                for (int f = 0; f < animationCount; f++) {
                    frameModuleCounts[f] = data[offset++];
                    offset++; // skip unused byte
                    frameStarts[f] = GameCanvas.readShort(data, offset);
                    offset += 2;
                }
            }
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            // Read palettes
            offset += 2; // skip two bytes
            paletteCount = data[offset++] & 0xFF;
            int colorsPerPalette = data[offset++] & 0xFF;
            palettes = new int[8][]; // max 8 palettes
            for (int p = 0; p < paletteCount; p++) {
                palettes[p] = new int[colorsPerPalette];
                for (int c = 0; c < colorsPerPalette; c++) {
                    palettes[p][c] = GameCanvas.readInt(data, offset);
                    offset += 4;
                }
            }
            // Read format indicator
            pixelFormat = GameCanvas.readShort(data, offset);
            offset += 2;
            // Mask covering the palette indices
            if (pixelFormat == -1) {
                int numColors = colorsPerPalette - 1;
                paletteMask = 1;
                while (numColors != 0) {
                    numColors >>= 1;
                    paletteMask <<= 1;
                }
                paletteMask--;
            }
            // Read frame data
            if (frameCount > 0) {
                frameOffsets = new short[frameCount];
                int totalBytes = 0;
                int off = offset;
                // First pass: calculate frame offsets and total size
                for (int f = 0; f < frameCount; f++) {
                    short size = GameCanvas.readShort(data, off);
                    off += 2;
                    frameOffsets[f] = (short) totalBytes;
                    off += size;
                    totalBytes += size;
                }
                // Second pass: copy data into one contiguous array
                pixelData = new byte[totalBytes];
                for (int f = 0; f < frameCount; f++) {
                    short size = GameCanvas.readShort(data, offset);
                    offset += 2;
                    System.arraycopy(data, offset, pixelData, frameOffsets[f] & 0xFFFF, size);
                    offset += size;
                }
            }
            remaps = new int[8][]; // max 8 remap sets
            activeRemap = -1;
            System.gc();
        } catch (Exception e) {
            System.out.println("cSprite.Load()");
            e.printStackTrace();
        }
    }

    public final void release() {
        pixelData = null;
        frameOffsets = null;
        palettes = null;
        System.gc();
    }

    // Decodes the pixel data for a single frame and creates an Image object.
    public final Image createFrameImage(int frame) {
        int width = frameWidths[frame] & 0xFF;
        int height = frameHeights[frame] & 0xFF;
        if (width <= 0 || height <= 0) return null;
        if (!decodePixels(frame)) return null;
        return Image.createRGBImage(pixels, width, height, hasTransparency);
    }

    // Pre-renders frames for a palette as Image objects, or copies them
    // from another palette when copyPalette >= 0.
    public final void cacheFrames(int paletteIndex, int startFrame, int endFrame, int copyPalette) {
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[paletteIndex] == null) {
            imageCache[paletteIndex] = new Image[frameCount];
        }

        if (copyPalette >= 0) {
            for (int frame = startFrame; frame <= endFrame; frame++) {
                imageCache[paletteIndex][frame] = imageCache[copyPalette][frame];
            }
        } else {
            int savedPal = currentPalette;
            currentPalette = paletteIndex;
            System.gc();
            for (int frame = startFrame; frame <= endFrame; frame++) {
                imageCache[paletteIndex][frame] = createFrameImage(frame);
            }
            System.gc();
            currentPalette = savedPal;
        }
        System.gc();
    }

    // Caches palette 0 images. With -1, frames that a remap uses in place
    // of another frame are skipped; otherwise only frames the given remap
    // leaves unchanged are cached.
    public final void preloadFrames(int remapIndex) {
        if (frameCount == 0) {
            return;
        }
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[0] == null) {
            imageCache[0] = new Image[frameCount];
        }
        currentPalette = 0;
        System.gc();

        if (remapIndex == -1) {
            for (int frame = 0; frame <= frameCount - 1; frame++) {
                if (imageCache[0][frame] == null) {
                    boolean skip = false;
                    for (int r = 0; r < 8 && !skip; r++) {
                        if (remaps[r] != null) {
                            for (int j = 0; j <= frameCount - 1; j++) {
                                if (remaps[r][j] == frame && frame != j) {
                                    skip = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!skip) {
                        imageCache[0][frame] = createFrameImage(frame);
                    }
                }
            }
        } else {
            for (int frame = 0; frame <= frameCount - 1; frame++) {
                if (remaps[remapIndex][frame] == frame && imageCache[0][frame] == null) {
                    imageCache[0][frame] = createFrameImage(frame);
                }
            }
        }
        System.gc();
    }

    // Releases cached Image objects for a given palette (or all palettes if paletteIndex < 0).
    public final void clearFrames(int paletteIndex, int startFrame, int endFrame) {
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        if (imageCache == null) {
            return;
        }

        int startPal, endPal;
        if (paletteIndex < 0) {
            startPal = 0;
            endPal = paletteCount;
        } else {
            startPal = paletteIndex;
            endPal = paletteIndex + 1;
        }

        for (int pal = startPal; pal < endPal; pal++) {
            if (imageCache[pal] != null) {
                for (int frame = startFrame; frame <= endFrame; frame++) {
                    imageCache[pal][frame] = null;
                }
            }
        }
        System.gc();
    }

    public final int getModuleTicks(int frame, int part) {
        return moduleData[(frameStarts[frame] + part) * 5 + 1] & 0xFF;
    }

    public final int getFrameModuleCount(int frame) {
        return frameModuleCounts[frame] & 0xFF;
    }

    // Returns number of parts in a frame.
    private int getPartCount(int frame) {
        return partCounts[frame] & 0xFF;
    }

    public final void getPartRect(int[] out, int frame, int part, int x, int y, int transform, int px, int py) {
        int poffs = (frameStarts[frame] + part) * 5;
        int index = moduleData[poffs] & 0xFF;
        int index2 = index | ((moduleData[poffs + 4] & 0xC0) << 2);
        if ((transform & 0x20) != 0) {
            if ((transform & 1) != 0) {
                px += moduleData[poffs + 2];
            } else {
                px -= moduleData[poffs + 2];
            }
            if ((transform & 2) != 0) {
                py += moduleData[poffs + 3];
            } else {
                py -= moduleData[poffs + 3];
            }
        }
        getFrameBounds(out, index2, x, y, transform ^ moduleData[poffs + 4] & 0xF, px, py);
    }

    public final void getFrameBounds(int[] out, int index, int x, int y, int transform, int px, int py) {
        int n = index << 2;
        byte xoffs = cellOffsets[n++];
        byte yoffs = cellOffsets[n++];
        int width = cellOffsets[n++] & 0xFF;
        int height = cellOffsets[n] & 0xFF;

        if ((transform & 1) != 0) {
            px += xoffs + width;
        } else {
            px -= xoffs;
        }
        if ((transform & 2) != 0) {
            py += yoffs + height;
        } else {
            py -= yoffs;
        }

        out[0] = x - (px << 8);
        out[1] = y - (py << 8);
        out[2] = out[0] + (width << 8);
        out[3] = out[1] + (height << 8);
    }

    public final void fillFrameRect(int[] out, int frame, int x, int y) {
        out[0] = x;
        out[1] = y;
        out[2] = x + ((frameWidths[frame] & 0xFF) << 8);
        out[3] = y + ((frameHeights[frame] & 0xFF) << 8);
    }

    public final void drawAnimationModule(Graphics g, int frame, int part, int x, int y, int transform, int deltaX, int deltaY) {
        int poffs = (frameStarts[frame] + part) * 5;
        int index = moduleData[poffs] & 0xFF;
        index |= ((moduleData[poffs + 4] & 0xC0) << 2);
        if ((transform & 0x20) != 0) {
            if ((transform & 1) != 0) {
                deltaX += ((moduleData[poffs + 2] * 11) >> 4);
            } else {
                deltaX -= ((moduleData[poffs + 2] * 11) >> 4);
            }
            if ((transform & 2) != 0) {
                deltaY += ((moduleData[poffs + 3] * 11) >> 4);
            } else {
                deltaY -= ((moduleData[poffs + 3] * 11) >> 4);
            }
        }
        drawFrame(g, index, x - deltaX, y - deltaY, transform ^ moduleData[poffs + 4] & 0xF, deltaX, deltaY);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int deltaX, int deltaY) {
        int size = partCounts[frame] & 0xFF;
        for (int i = 0; i < size; i++) {
            drawFramePart(g, frame, i, x, y, transform, deltaX, deltaY);
        }
    }

    private void drawFramePart(Graphics g, int frame, int part, int x, int y, int transform, int deltaX, int deltaY) {
        int n = (partIndices[frame] + part) << 2;
        int moduleFlags = partData[n + 3] & 0xFF;
        int index = partData[n + 0] & 0xFF;
        index |= ((moduleFlags & 0xC0) << 2);

        int xpos;
        if ((transform & 1) != 0) {
            xpos = x - partData[n + 1];
        } else {
            xpos = x + partData[n + 1];
        }
        int ypos;
        if ((transform & 2) != 0) {
            ypos = y - partData[n + 2];
        } else {
            ypos = y + partData[n + 2];
        }

        if ((moduleFlags & 0x10) != 0) {
            drawFrame(g, index, xpos, ypos, (transform) ^ (moduleFlags & 0xF), deltaX, deltaY);
        } else {
            if ((transform & 1) != 0) {
                xpos -= frameWidths[index] & 0xFF;
            }
            if ((transform & 2) != 0) {
                ypos -= frameHeights[index] & 0xFF;
            }
            drawImage(g, index, xpos, ypos, (transform) ^ (moduleFlags & 0xF));
        }
    }

    public final void drawImage(Graphics g, int frame, int xpos, int ypos, int transform) {
        try {
            if (activeRemap >= 0) {
                frame = remaps[activeRemap][frame];
            }
            Image img = null;
            if (imageCache != null && currentPalette < imageCache.length && imageCache[currentPalette] != null) {
                img = imageCache[currentPalette][frame];
            }
            if (img == null) {
                img = createFrameImage(frame);
            }
            if (img == null) {
                return;
            }
            int width = img.getWidth();
            int height = img.getHeight();
            int mode = 0;

            if ((transform & 1) != 0) {
                if ((transform & 2) != 0) {
                    mode = 3;
                } else {
                    mode = 2;
                }
            } else if ((transform & 2) != 0) {
                mode = 1;
            }

            g.drawRegion(img, 0, 0, width, height, mode, xpos, ypos, 0);
        } catch (Exception e) {
            System.out.println("exception for module " + frame);
            e.printStackTrace();
        }
    }

    // Decodes one frame into pixels[] with the current palette, according
    // to pixelFormat. Sets hasTransparency when any pixel is not fully opaque.
    private boolean decodePixels(int frame) {
        if (pixelData == null || frameOffsets == null) return false;
        int width = frameWidths[frame] & 0xFF;
        int height = frameHeights[frame] & 0xFF;
        if (width <= 0 || height <= 0) return false;
        int[] argb = pixels;
        int[] pal = palettes[currentPalette];
        if (pal == null) return false;

        hasTransparency = false;
        byte[] data = pixelData;
        int p = frameOffsets[frame] & 0xFFFF;
        int pixelIdx = 0;
        int count = width * height;

        switch (pixelFormat) {
            // Each byte holds a palette index (paletteMask bits) and a repeat count above it
            case -1: {
                int bits;
                for (bits = 0; (paletteMask & (1 << bits)) != 0; bits++) { }
                while (pixelIdx < count) {
                    int value = data[p++] & 0xFF;
                    int col = pal[value & paletteMask];
                    int run = value >> bits;
                    while (run-- >= 0) {
                        argb[pixelIdx++] = col;
                    }
                    if ((col & 0xFF000000) != 0xFF000000) {
                        hasTransparency = true;
                    }
                }
                break;
            }
            // 1 bit per pixel
            case 512:
                while (pixelIdx < count) {
                    argb[pixelIdx++] = pal[(data[p] >> 7) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 6) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 5) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 4) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 3) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 2) & 1];
                    argb[pixelIdx++] = pal[(data[p] >> 1) & 1];
                    argb[pixelIdx++] = pal[data[p] & 1];
                    p++;
                }
                break;
            // 2 bits per pixel
            case 1024:
                while (pixelIdx < count) {
                    argb[pixelIdx++] = pal[(data[p] >> 6) & 3];
                    argb[pixelIdx++] = pal[(data[p] >> 4) & 3];
                    argb[pixelIdx++] = pal[(data[p] >> 2) & 3];
                    argb[pixelIdx++] = pal[data[p] & 3];
                    p++;
                }
                break;
            // 4 bits per pixel
            case 5632:
                while (pixelIdx < count) {
                    argb[pixelIdx++] = pal[(data[p] >> 4) & 0xF];
                    argb[pixelIdx++] = pal[data[p] & 0xF];
                    p++;
                }
                break;
            // Run length: a byte above 127 repeats the next index (value - 128) times
            case 10225:
                while (pixelIdx < count) {
                    int col;
                    int nBytes = data[p++] & 0xFF;
                    if (nBytes > 127) {
                        col = pal[data[p++] & 0xFF];
                        nBytes -= 128;
                        while (nBytes-- > 0) {
                            argb[pixelIdx++] = col;
                        }
                    } else {
                        col = pal[nBytes];
                        argb[pixelIdx++] = col;
                    }
                    if ((col & 0xFF000000) != 0xFF000000) {
                        hasTransparency = true;
                    }
                }
                break;
            // 8 bits per pixel
            case 22018:
                while (pixelIdx < count) {
                    argb[pixelIdx++] = pal[data[p++] & 0xFF];
                }
                break;
            default:
                break;
        }

        // Run-length formats already set hasTransparency inline
        if (pixelFormat != 10225 && pixelFormat != -1) {
            for (int i = 0; i < count; i++) {
                if ((argb[i] & 0xFF000000) != 0xFF000000) {
                    hasTransparency = true;
                    break;
                }
            }
        }
        return true;
    }

    // Creates an identity remap table if needed, then applies (src, dst) short pairs.
    public final void loadRemap(int index, byte[] remapData) {
        if (remaps[index] == null) {
            remaps[index] = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                remaps[index][i] = i;
            }
        }
        if (remapData == null) {
            return;
        }
        int pos = 0;
        while (pos < remapData.length) {
            short src = GameCanvas.readShort(remapData, pos);
            pos += 2;
            short dst = GameCanvas.readShort(remapData, pos);
            pos += 2;
            remaps[index][src] = dst;
        }
    }

    public final void computeLineHeight() {
        lineHeight = (frameHeights[0] & 0xFF) >> 1;
    }

    private void measureCustomText(String text) {
        textWidth = 0;
        textHeight = (frameHeights[0] & 0xFF);
        int width = 0;
        int end;
        int start = textStart >= 0 ? textStart : 0;
        end = textEnd >= 0 ? textEnd : text.length();
        for (int pos = start; pos < end; pos++) {
            char c = text.charAt(pos);
            if (c == ' ') {
                width += ((frameWidths[0] & 0xFF) + partData[1]);
            } else if (c == '\n') {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += (lineHeight + ((frameHeights[0] & 0xFF)));
            } else {
                int index;
                if (c < ' ') {
                    if (c == '\u0001') {
                        pos++;
                        continue;
                    }
                    if (c != '\u0002') continue;
                    pos++;
                    index = text.charAt(pos);
                } else {
                    index = mapChar(c);
                }
                if (index >= getPartCount(0)) {
                    index = 0;
                }
                int frame;
                if ((frame = partData[index << 2] & 0xFF) >= frameCount) {
                    frame = 0;
                    index = 0;
                }
                width += ((frameWidths[frame]) & 0xFF) - partData[(index << 2) + 1] + partData[1];
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
        if (textWidth > 0) {
            textWidth -= partData[1];
        }
    }

    public final void measureText(String text) {
        textWidth = 0;
        textHeight = fontHeight + 1;
        int width = 0;
        char c = '\000';
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int pos = start; pos < end; pos++) {
            char original = text.charAt(pos);
            if ((c = text.charAt(pos)) == ' ' && pos != start) {
                width += ((frameWidths[0] & 0xFF) + partData[1]);
            } else if (c == '\n' && pos != start) {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += (fontHeight + 1);
            } else {
                if (original < ' ') {
                    if (c == '\u0001') {
                        pos++;
                        continue;
                    }
                    if (c != '\u0002') continue;
                    pos++;
                    c = text.charAt(pos);
                }
                width += smallFont.charWidth(c);
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
    }

    // Wraps the text to the given width and draws it; '^' is drawn as the copyright sign.
    public final void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor) {
        int textHeight = fontHeight + 2;
        int size = 0;
        int lineWidth = 0;
        int curX = x;
        int curY = y;
        int i = 0;
        int textLength = text.length();
        char c = '\000';
        g.setFont(smallFont);
        if (this.currentPalette == 0) {
            g.setColor(0x63A5);
        }
        if (this.currentPalette == 0) {
            g.setColor(0xC6FFFF);
        }
        if (this.currentPalette == 1 || this.currentPalette == 2) {
            g.setColor(0x00FF00);
        }
        if (this.currentPalette == 2) {
            g.setColor(0xFF3139);
        }
        if (this.currentPalette == 3) {
            g.setColor(0xFFFFFF);
        }
        if (this.currentPalette == 3) {
            g.setColor(0x3194C6);
        }
        if (this.currentPalette == 0) {
            g.setColor(0xC6FFFF);
        }
        if (this.currentPalette == 4) {
            g.setColor(0xFFD6D6);
        }
        if (this.currentPalette == 5) {
            g.setColor(0x63A5);
        }
        while (i < textLength) {
            c = text.charAt(i);
            if (c == '\n') {
                lineWidth = 0;
            } else {
                lineWidth += smallFont.charWidth(c);
                if (lineWidth > width) {
                    lineWidth = 0;
                    --i;
                    StringBuffer stringBuffer = new StringBuffer(text);
                    stringBuffer.insert(i, '\n');
                    text = stringBuffer.toString();
                    ++textLength;
                }
            }
            ++i;
        }
        for (i = 0; i < text.length(); ++i) {
            c = text.charAt(i);
            if (c == '\n') {
                textHeight += (fontHeight + 2);
            }
            if (c == ' ') {
                size += smallFont.charWidth(c);
                continue;
            }
            if (textHeight != fontHeight + 2) continue;
            size += smallFont.charWidth(c);
        }
        if ((anchor & 8) != 0) {
            curX -= size - 1;
        } else if ((anchor & 1) != 0) {
            curX -= size >> 1;
        }
        if ((anchor & 0x20) != 0) {
            curY -= textHeight;
        } else if ((anchor & 2) != 0) {
            curY -= textHeight >> 1;
        }
        for (i = 0; i < text.length(); ++i) {
            c = text.charAt(i);
            if (c == '\n') {
                curX = x;
                int n = 0;
                for (int j = i + 1; j < text.length() && (c = text.charAt(j)) != '\n'; ++j) {
                    if (c == ' ') {
                        n += smallFont.charWidth(c);
                        continue;
                    }
                    n += smallFont.charWidth(c);
                }
                if ((anchor & 8) != 0) {
                    curX -= n - 1;
                } else if ((anchor & 1) != 0) {
                    curX -= n >> 1;
                }
                curY += fontHeight + 2;
                continue;
            }
            if (c == '^') {
                g.drawChar('\u00a9', curX, curY, 0);
                curX += 12;
                continue;
            }
            g.drawChar(c, curX, curY, 0);
            curX += smallFont.charWidth(c);
        }
        this.currentPalette = this.currentPalette;
    }

    // Draws text with the sprite font; '\u0001' followed by a char selects palette (char - 1).
    public final void drawCustomText(Graphics g, String text, int x, int y, int anchor) {
        int glyph;
        if ((anchor & 0x2B) != 0) {
            measureCustomText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int curX = x;
        int curY = y;
        int prevPal = this.currentPalette;
        int start = textStart >= 0 ? textStart : 0;
        int end;
        end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                curX += ((frameWidths[0] & 0xFF) + partData[1]);
            } else if (ch == '\n') {
                curX = x;
                curY += lineHeight + ((frameHeights[0] & 0xFF));
            } else {
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        ++i;
                        this.currentPalette = text.charAt(i) - 1;
                        continue;
                    }
                    if (ch != '\u0002') continue;
                    ++i;
                    glyph = text.charAt(i);
                } else {
                    glyph = mapChar(ch);
                }
                if (glyph >= getPartCount(0)) {
                    glyph = 0;
                }
                int frame;
                if ((frame = partData[glyph << 2] & 0xFF) >= frameCount) {
                    frame = 0;
                    glyph = 0;
                }
                drawFramePart(g, 0, glyph, curX, curY, 0, 0, 0);
                cursorX = curX += ((frameWidths[frame] & 0xFF) - partData[(glyph << 2) + 1] + partData[1]);
                cursorY = curY;
            }
        }
        this.currentPalette = prevPal;
    }

    // Draws text with the system font, coloured by the current palette.
    public final void drawBoldText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(boldFont);
        if ((anchor & 0x2B) != 0) {
            measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int curX = x;
        int curY = y;
        char ch = '\000';
        int prevPal = this.currentPalette;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            char original = text.charAt(i);
            if ((ch = text.charAt(i)) == ' ' && i != start) {
                curX += ((frameWidths[0] & 0xFF) + partData[1]);
            } else if (ch == '\n' && i != start) {
                curX = x;
                curY += fontHeight + 3;
            } else {
                if (original < ' ') {
                    if (ch == '\u0001') {
                        ++i;
                        this.currentPalette = text.charAt(i) - 1;
                        continue;
                    }
                    if (ch != '\u0002') continue;
                    ++i;
                    ch = text.charAt(i);
                }
                g.setClip(0, 0, 176, 204);
                if (this.currentPalette == 0) {
                    g.setColor(0x63A5);
                }
                if (this.currentPalette == 0) {
                    g.setColor(0xC6FFFF);
                }
                if (this.currentPalette == 1 || this.currentPalette == 2) {
                    g.setColor(0x00FF0C);
                }
                if (this.currentPalette == 2) {
                    g.setColor(0);
                    g.drawChar(ch, curX - 1, curY, 0);
                    g.drawChar(ch, curX, curY - 1, 0);
                    g.setColor(0xFF3139);
                }
                if (this.currentPalette == 3) {
                    g.setColor(0xFFFFFF);
                }
                if (this.currentPalette == 3) {
                    g.setColor(0x3194C6);
                }
                if (this.currentPalette == 6) {
                    g.setColor(0x3194C6);
                    g.drawChar(ch, curX - 1, curY, 0);
                    g.drawChar(ch, curX, curY - 1, 0);
                    g.setColor(0x63A5);
                }
                if (this.currentPalette == 7) {
                    g.setColor(0xFFFFFF);
                }
                if (this.currentPalette == 0) {
                    g.setColor(0xC6FFFF);
                }
                if (this.currentPalette == 4) {
                    g.setColor(0xFFD6D6);
                }
                if (this.currentPalette == 5) {
                    g.setColor(0x63A5);
                }
                g.drawChar(ch, curX, curY, 0);
                cursorX = curX += smallFont.charWidth(ch);
                cursorY = curY;
            }
        }
        this.currentPalette = prevPal;
    }

    private static int mapChar(int cIn) {
        return (charMap[cIn] & 0xFF);
    }

    // Breaks the text into lines no wider than maxWidth and draws each with drawBoldText.
    public final void drawParagraph(Graphics g, String str, int x, int y, int maxWidth, int anchor) {
        int lines = 0;
        int length = str.length();
        int lineStart = 0;
        int accumulated = 0;
        for (int i = 0; i < length; ++i) {
            if (str.charAt(i) >= '\u0fff' || str.charAt(i) == ' ' || str.charAt(i) == '-' || i == length - 1) {
                textStart = lineStart;
                if (i == length - 1) {
                    textEnd = i + 1;
                } else {
                    textEnd = i;
                }
                measureText(str);
                if ((accumulated += textWidth) > maxWidth) {
                    lineBreaks[lines++] = lineStart;
                    accumulated = textWidth;
                }
                lineStart = i;
            }
            if (str.charAt(i) == '\n') {
                textStart = lineStart;
                textEnd = i + 1;
                measureText(str);
                if ((accumulated += textWidth) > maxWidth) {
                    lineBreaks[lines++] = lineStart;
                }
                lineBreaks[lines++] = i;
                lineStart = i;
                accumulated = 0;
            }
        }
        lineBreaks[lines++] = length;
        textHeight = (lines - 1) * (fontHeight + 3) + ((frameHeights[0]) & 0xFF);
        if ((anchor & 0x20) != 0) {
            y -= textHeight;
        } else if ((anchor & 2) != 0) {
            y -= textHeight >> 1;
        }
        for (int i = 0; i < lines; ++i) {
            textStart = i > 0 ? lineBreaks[i - 1] : 0;
            textEnd = lineBreaks[i] < length && str.charAt(lineBreaks[i]) == '-' ? lineBreaks[i] + 1 : lineBreaks[i];
            if (textStart < minStart && minStart != -1) {
                textStart = minStart;
            }
            if (textEnd > maxEnd && maxEnd != -1) {
                textEnd = maxEnd;
            }
            drawBoldText(g, str, x, y + i * (fontHeight + 3), anchor & 0xD);
        }
        textStart = -1;
        textEnd = -1;
    }

    // Blends two RGB colours by factor/scale into an opaque colour.
    public static int interpolateColor(int startColor, int endColor, int factor, int scale) {
        factor = factor < 0 ? 0 : factor;
        factor = factor > scale ? scale : factor;
        int startRed = (startColor >> 16) & 255;
        int startGreen = (startColor >> 8) & 255;
        int startBlue = startColor & 255;
        int endRed = (endColor >> 16) & 255;
        int endGreen = (endColor >> 8) & 255;
        int endBlue = endColor & 255;
        int nRed = startRed + ((endRed - startRed) * factor / scale);
        int nBlue = startBlue + ((endBlue - startBlue) * factor / scale);
        int nGreen = startGreen + ((endGreen - startGreen) * factor / scale);
        return 0xFF000000 + (nRed << 16) + (nGreen << 8) + nBlue;
    }

}
