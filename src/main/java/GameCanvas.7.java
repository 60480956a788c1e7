import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game engine responsible for level updates, rendering and input handling.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static volatile boolean running = false;
    public static Image logoImage = null;
    public static Image backgroundImage;

    public static String[] labels;
    public static String[] messages;

    public static boolean assetsLoaded;
    public static Sprite backdrop;
    public static int fadeCounter;
    public static int cursorX;
    public static int selectedItem = -1;
    public static int lastScore;

    public static Sprite[] spriteSheets;
    public static GameObject[] actors;
    public static GameObject[] activeObjects;
    public static int activeCount;
    public static GameObject[] itemList;
    public static int particleCount;
    public static GameObject[] coinObjects;
    public static int coinObjectCount;
    public static GameObject[] keyObjects;
    public static int keyCount;
    public static byte[] currentTiles;
    public static int mapCols;
    public static int mapHeight;
    public static short[] tileIndexToValue;
    public static byte[] tileMap;
    public static int heroStartX;
    public static int heroStartY;

    public static GameObject player;

    public static int heldKeys;
    public static int keyState;

    public static byte[][] stringBytes;
    public static short[][] stringOffsets;

    private static void updateObjects() {
        try {
            mapDirty = false;
            if (!GameObject.slowMotion) blinkTick++;
            if (cameraLocked) updateTask();
            boolean hasCurrent = false;
            boolean hasNext = false;
            for (int i = 0; i < particleCount; i++) {
                // A wave stays current while any item with its waveId has health above 0. When it
                // empties, the stage moves on only if the next wave still has a live item.
                // Otherwise the stage goes back to 0 and paused is cleared.
                if (stage != 0 && itemList[i].waveId == stage && itemList[i].health > 0) hasCurrent = true;
                if (stage != 0 && itemList[i].waveId == stage + 1 && itemList[i].health > 0) hasNext = true;

            }
            if (stage != 0 && !hasCurrent) {
                if (hasNext) stage++;
                else {
                    stage = 0;
                    paused = false;
                }
            }
            if (paused) {
                // Each paused frame adds 24 << 6 = 1536 until scrollLimit is reached. The offset
                // then wraps to 0.
                if (cameraYOffset < scrollLimit) cameraYOffset += 24 << 6;
                else cameraYOffset = 0;
            }
            for (int i = 0; i < activeCount; i++) {
                GameObject go;
                // Types 7 and 28 get a pass of their own before every other object, so the rest
                // see their state from this frame. Objects marked 0x80000 are waiting for removal
                // and are skipped.
                if ((go = activeObjects[i]).type == 7 || go.type == 28) {
                    if ((go.flags & 0x80000) == 0 && ((go.flags & 0x40000000) != 0 || go.hasFlag(1))) {
                        go.update();
                    }
                }
            }
            for (int i = 0; i < activeCount; i++) {
                GameObject go;
                if (!((go = activeObjects[i]).type == 7 || go.type == 28)) {
                    // Apart from the exempt cases listed here, slow motion lets an object update
                    // only when abs(animSeed) % 3 == 0. While the camera is locked without
                    // cinematicSkip, type 18954 is never updated here.
                    if ((go.flags & 0x80000) == 0 && ((!GameObject.slowMotion || (abs(animSeed) % 3 == 0) || go.type == 18954 || go.type == 8 || go.type == 1047 || (go.type == 1042 && player.type == 18954 && player.attributes[25] == 1) || go.type == 1050 || go.type == 1046 || go.type == 1045 || go.type == 25 || (go.type == 19224 && go.state == 7) || (go.type == 19211 && (go.state == 3 || go.state == 2 || go.state == 0))) && (!cameraLocked || cinematicSkip || go.type != 18954) && ((go.flags & 0x40000000) != 0 || go.hasFlag(1)))) {
                        go.update();
                    }
                }
            }
            // compact both lists, dropping objects flagged for removal
            if (mapDirty) {
                int num = 0;
                for (int i = 0; i < activeCount; i++) {
                    if ((activeObjects[i].flags & 0x80000) != 0) activeObjects[i] = null;
                    else {
                        if (num != i) {
                            activeObjects[num] = activeObjects[i];
                            activeObjects[i] = null;
                        }
                        num++;
                    }
                }
                activeCount = num;
                num = 0;
                for (int i = 0; i < particleCount; i++) {
                    if ((itemList[i].flags & 0x80000) != 0) itemList[i] = null;
                    else {
                        if (num != i) {
                            itemList[num] = itemList[i];
                            itemList[i] = null;
                        }
                        num++;
                    }
                }
                particleCount = num;
            }
        } catch (Exception e) {
            System.out.println("UpdateLevel");
            e.printStackTrace();
        }
    }

    public static GameObject camera;
    public static GameObject focusObject;
    public static boolean paused;
    public static int stage;
    public static int dialogPhase2 = 0;
    public static int scrollLimit;
    public static int cameraYOffset;

    public static int cameraSpeed;
    public static int animationStep;

    private static void updateCamera() {
        if (dirtyFlag) {
            // Moves the camera toward -heroStartX by at most 1024 per call and snaps once within
            // 1024. For example, camX = -5000 and heroStartX = 2000 gives -3976 on the next call.
            if (abs(camX + heroStartX) > 1024) {
                if (camX < -heroStartX) camX += 1024;
                else camX -= 1024;
            } else camX = -heroStartX;
            if (abs(camY + heroStartY) > 1024) {
                if (camY < -heroStartY) camY += 1024;
                else camY -= 1024;
            } else camY = -heroStartY;
        } else {
            if (!cameraLocked) {
                if (player.type == 20510) {
                    if (!(player.behavior == 16 || player.state == 4 || dialogPhase2 == 1 || stage != 0 || assetsLoaded)) {
                        // The camera and the player shift by the same amount in opposite
                        // directions, so the player keeps the same screen position while the view
                        // scrolls.
                        camera.y += cameraSpeed;
                        player.y -= cameraSpeed;
                    }
                    if (stage != 0 || assetsLoaded) {
                        if (abs(camera.y + heroStartY) > 1024) {
                            if (camera.y < -heroStartY) camera.y += 1024;
                            else camera.y -= 1024;
                        } else camera.y = -heroStartY;
                    }
                    camY = camera.y;
                    camX = -player.anchorX + (1488 << 4);
                } else if (dirtyFlag || focusObject == null || bannerTimer >= 0) {
                    GameObject ta = player;
                    // Flag 0x1 on the player chooses which side of the view it is placed on. 1488
                    // << 4 = 23808 is the centred position.
                    if (player.behavior == 101) camX = -ta.x + (!((ta.flags & 0x1) == 0) ? 2720 << 4 : 256 << 4);
                    else if (GameObject.primaryTarget != null && GameObject.primaryTarget.state != 13 && GameObject.secondaryTarget != null && GameObject.secondaryTarget.state != 13) {
                        camX = -ta.x + (1488 << 4);
                    } else if (ta.state == 6 || ta.state == 11) camX = -ta.x + (1488 << 4);
                    else camX = -ta.x + ((ta.flags & 0x1) == 0 ? 992 << 4 : 1984 << 4);
                    camY = -ta.y + (1984 << 4);
                    if (!dirtyFlag && player.health <= 0) camX = -ta.x + (1488 << 4);
                    else if ((ta.flags & 0x20000) != 0) {
                        camY -= 512 << 4;
                    }
                    // Each mask joins two bits from keyToMask: 0x1010 is codes 2 and '4', 0x2040
                    // is codes 5 and '6', 0x404 is codes 1 and '2', 0x900 is codes 6 and '8'.
                    if ((heldKeys & 0x1010) != 0) pushRightTicks++;
                    else pushRightTicks = 0;
                    if ((heldKeys & 0x2040) != 0) pushLeftTicks++;
                    else pushLeftTicks = 0;
                    if ((heldKeys & 0x404) != 0) pushDownTicks++;
                    else pushDownTicks = 0;
                    if ((heldKeys & 0x900) != 0) pushUpTicks++;
                    else pushUpTicks = 0;
                    // ease the look-ahead in over six frames
                    camX += pushRightTicks < 6 ? 12288 * pushRightTicks / 6 : 12288;
                    camX -= pushLeftTicks < 6 ? 12288 * pushLeftTicks / 6 : 12288;
                    camY += pushDownTicks < 6 ? 4096 * pushDownTicks / 6 : 4096;
                    camY -= pushUpTicks < 6 ? 12288 * pushUpTicks / 6 : 12288;
                } else {
                    // Both branches give camX = -(focusObject.x - 23808), which centres the view
                    // on the focus object whenever the two differ at all.
                    if (abs(focusObject.x - (-camX + (1488 << 4))) > 0) {
                        if (focusObject.x < -camX + (1488 << 4)) camX = -(focusObject.x - (1488 << 4));
                        else
                            camX = -(((focusObject.x + (1488 << 4)) - (2976 << 4)));
                    }
                    if (abs(focusObject.y - (-camY + (1496 << 4))) > 0) camY = -(focusObject.y - (1496 << 4));
                }
            }
        }

    }

    private static void updateSprites() {
        for (int i = 0; i < 48; i++) {
            GameObject go;
            if ((go = actors[i]) != null && go.hasFlag(1)) {
                go.draw();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            GameObject go;
            if (((go = activeObjects[i]).flags & 0x40000000) != 0 || go.hasFlag(1) || cameraLocked) {
                if (!GameObject.slowMotion || ((go.type != 19211 || (!go.isFrozen() || activeObjects[i].state != 0) && (abs(animSeed) % 3 == 0 || go.state == 3 || go.state == 2 || go.state == 0)) && (go.type != 1042 || !go.isFrozen() && abs(animSeed) % 3 == 0) && (go.type != 1043 || !go.isFrozen() && abs(animSeed) % 3 == 0) && (go.type != 19224 || go.state == 0 || go.state == 7 || abs(animSeed) % 3 == 0))) {
                    go.draw();
                }
            }
        }
    }

    public static boolean mapDirty;
    public static boolean cameraLocked;
    public static boolean cinematicSkip;

    public static boolean dirtyFlag;

    public static int pushRightTicks;
    public static int pushLeftTicks;
    public static int pushDownTicks;
    public static int pushUpTicks;

    public static int getTile(int x, int y) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapHeight) return -1;
        else {
            short num;
            // The byte is masked to 0..255 before the lookup. A negative mapped value counts as
            // tile 0, and any cell outside the map returns -1.
            if ((num = tileIndexToValue[tileMap[x + y * mapCols] & 255]) < 0) return 0;
            return currentTiles[num];
        }
    }

    public static Graphics screen;

    public static Graphics backBuffer;

    public static int focusX;
    public static int focusY;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;

    public static int lastKeyA;
    public static int lastKeyB;

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    private static void moveTo(int x, int y) {
        // Fixed-point positions become tile coordinates, and the view covers a 13 x 13 tile
        // window. Tiles are 11 px, so the back buffer is 143 = 13 * 11 px square and wraps.
        int targetCol = x >> 4;
        int ty = y >> 4;
        int cx = focusX >> 4;
        int cy = focusY >> 4;
        // Any pending dirty rectangle is cut down to the new window and repainted. It is dropped
        // if it no longer overlaps.
        if (dirtyLeft != -1) {
            if (GameObject.overlaps(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom,
                    targetCol, targetCol + 13,
                    ty, ty + 13)) {
                if (dirtyLeft < targetCol) dirtyLeft = targetCol;
                if (dirtyTop < ty) dirtyTop = ty;
                if (dirtyRight > targetCol + 13) dirtyRight = targetCol + 13;
                if (dirtyBottom > ty + 13) dirtyBottom = ty + 13;
                repaintRegion(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
            } else dirtyLeft = -1;
        }
        // Staying on the same tile with nothing dirty only updates the focus position, and nothing
        // is repainted.
        if (dirtyLeft == -1 && targetCol == lastKeyA && ty == lastKeyB) {
            focusX = x;
            focusY = y;
            return;
        }
        // The whole window is redrawn on the first call, when lastKeyA and lastKeyB are both -1,
        // or after a jump of 13 tiles or more. In those cases no strip of the old buffer can be
        // reused.
        if (lastKeyA == -1 && lastKeyB == -1 || abs(targetCol - cx) >= 13 || abs(ty - cy) >= 13) {
            repaintRegion(targetCol, ty, targetCol + 13, ty + 13);
        } else {
            // only repaint the newly exposed column and row strips
            int minX = x >= focusX ? cx : targetCol;
            int minY = y >= focusY ? cy : ty;
            int maxX = targetCol + cx - minX;
            int maxY = ty + cy - minY;
            int startX = focusX < x ? minX + 13 : minX;
            int endX = startX - minX + maxX;
            // When a strip has collapsed to zero width, it is widened by one tile on the side the
            // view moved toward.
            if (startX == endX) {
                if (x > focusX) startX--;
                else if (x < focusX) endX++;
            }
            int startY = focusY <= y ? maxY : minY;
            repaintRegion(startX, startY, endX, startY + 13);
            startX = maxX;
            endX = minX + 13;
            startY = focusY < y ? minY + 13 : minY;
            int endY = focusY < y ? maxY + 13 : maxY;
            if (startY == endY) {
                if (y > focusY) startY--;
                else if (y < focusY) endY++;
            }
            repaintRegion(startX, startY, endX, endY);
        }
        lastKeyA = targetCol;
        lastKeyB = ty;
        focusX = x;
        focusY = y;
        int rx, ry;
        if (coinObjectCount > 0 || keyCount > 0) {
            // In the wrapped buffer, the window origin lands at tile * 11 % 143, for example
            // column 15 goes to 22. The four calls cover the quadrants on either side of that
            // split.
            rx = targetCol * 11 % 143;
            ry = ty * 11 % 143;
            drawLayerRegion(0, 0, rx, ry, rx - 143, ry - 143);
            drawLayerRegion(rx, 0, 143 - rx, ry, rx, ry - 143);
            drawLayerRegion(0, ry, rx, 143 - ry, rx - 143, ry);
            drawLayerRegion(rx, ry, 143 - rx, 143 - ry, rx, ry);
        }

    }

    private static void repaintRegion(int startX, int startY, int endX, int endY) {
        // Only the end is clamped to the map size, and empty ranges are skipped.
        if (endX > mapCols) endX = mapCols;
        if (endY > mapHeight) endY = mapHeight;
        if (startX != endX && startY != endY) {
            backBuffer.setClip(0, 0, 143, 143);
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    int index = x + y * mapCols;
                    int px = x * 11 % 143;
                    int py = y * 11 % 143;
                    drawTile(backBuffer, index, px, py);
                }
            }

            for (int i = 0; i < coinObjectCount; i++) coinObjects[i].paintRegion(startX, startY, endX, endY);
            for (int i = 0; i < keyCount; i++) keyObjects[i].paintRegion(startX, startY, endX, endY);
        }

    }

    private static void drawLayerRegion(int x, int y, int w, int h, int vx, int vy) {
        if (w > 0 && h > 0) {
            backBuffer.setClip(x, y, w, h);
            int tx = camera.x;
            int ty = camera.y;
            // The camera is moved for a moment so objects paint at wrapped buffer coordinates. It
            // is restored afterwards so world updates see the real position.
            camera.x = -(lastKeyA << 12) + ((vx - 0 << 4) / 11 << 8);
            camera.y = -(lastKeyB << 12) + ((vy - 0 << 4) / 11 << 8);

            for (int i = 0; i < coinObjectCount; i++) {
                if (coinObjects[i].hasFlag(8)) {
                    coinObjects[i].paint(backBuffer);
                }
            }
            for (int i = 0; i < keyCount; i++) {
                if (keyObjects[i].hasFlag(8)) {
                    keyObjects[i].paint(backBuffer);
                }
            }
            camera.x = tx;
            camera.y = ty;
        }
    }

    private static void drawBackgroundTiles() {
        // The background scrolls at 11/16 of the camera speed, wrapped to the 143 px image. The
        // four blits cover the part before the wrap and the part after it on each axis.
        int px = -(camera.x * 11 >> 4 >> 8) % 143;
        int py = -((camera.y + cameraYOffset) * 11 >> 4 >> 8) % 143;
        int bw = 143 - px;
        int ex1 = 143 - bw;
        int bh = 143 - py;
        int ey = 143 - bh;
        drawImageClipped(0, 0, bw, bh, 0 - px, 0 - py);
        drawImageClipped(0 + bw, 0, ex1, bh, 0 + bw, 0 - py);
        drawImageClipped(0, 0 + bh, bw, ey, 0 - px, 0 + bh);
        drawImageClipped(0 + bw, 0 + bh, ex1, ey, 0 + bw, 0 + bh);
    }

    /**
     * The requested rectangle is intersected with the stored clip bounds, and nothing is drawn if
     * the result is empty. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawImageClipped(int clipX, int clipY, int width, int height, int x, int y) {
        if (clipX < GameCanvas.clipX) {
            width = width - GameCanvas.clipX + clipX;
            clipX = GameCanvas.clipX;
        }
        if (clipY < GameCanvas.clipY) {
            height = height - GameCanvas.clipY + clipY;
            clipY = GameCanvas.clipY;
        }
        if (clipX + width > GameCanvas.clipX + GameCanvas.clipW) {
            width = GameCanvas.clipX + GameCanvas.clipW - clipX;
        }
        if (clipY + height > GameCanvas.clipY + GameCanvas.clipH) {
            height = GameCanvas.clipY + GameCanvas.clipH - clipY;
        }
        if (width > 0 && height > 0) {
            screen.setClip(clipX, clipY, width, height);
            screen.drawImage(backgroundImage, x, y, 20);
        }
    }

    public static int camX;
    public static int camY;
    public static int shakeX;
    public static int shakeY;
    public static int animSeed;
    public static int animTimer2;
    public static int levelTimer;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int blinkTick;
    public static int animTick;

    public static int keysPressed;
    public static int keysReleased;
    public static int inputLock;
    public static int bannerTimer;


    public static void setPointer(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    private static void resetInput(int lockFrames) {
        inputLock = lockFrames;
        heldKeys = keyState = keysPressed = 0;
    }

    public final void keyPressed(int keyCode) {
        // Presses and repeats are ignored while inputLock is positive. Releases are always
        // processed.
        if (inputLock > 0) return;
        keysPressed = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) return;
        keysPressed = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // Releasing a key that is being held removes it from keysPressed. Any other release is
        // recorded in keysReleased.
        if ((heldKeys & mask) != 0) {
            keysPressed &= ~mask;
        } else {
            keysReleased |= mask;
        }
    }

    private static int keyToMask(int keyCode) {
        // Negative key codes are folded to positive, so both signs map to the same bit. Codes 48
        // to 57 are the digit keys '0' to '9', and 35 and 42 are '#' and '*'. Any other code gives
        // 0.
        if (keyCode < 0) keyCode = -keyCode;

        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 20:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadStrings(int id, byte[] buffer, byte[] offsetBuffer) {
        stringBytes[id] = buffer;

        // The offset table is a little-endian count, followed by that many little-endian end
        // offsets.
        short numStrings = readShort(offsetBuffer, 0);
        stringOffsets[id] = new short[numStrings];

        for (int i = 0; i < numStrings; i++) {
            stringOffsets[id][i] = readShort(offsetBuffer, i + 1 << 1);
        }
    }

    private static void unloadStrings(int id) {

        stringOffsets[id] = null;
        stringBytes[id] = null;

        System.gc();
    }

    public static String getString(int id, int index) {
        // The id must be 0 to 4. An unloaded table or an out-of-range index gives "".
        if (id < 0 || id >= 5 || stringBytes[id] == null) return "";

        if (index >= 0 && index < stringOffsets[id].length) {
            // Offsets are read as unsigned. Each string runs from the previous end up to one byte
            // before its own end. With ends {6, 10}, string 0 is bytes 0 to 4 and string 1 is
            // bytes 6 to 8.
            int start = index == 0 ? 0 : (stringOffsets[id][index - 1] & 0xFFFF);
            int len = (stringOffsets[id][index] & 0xFFFF) - start - 1;

            if (len == 0) return "";

            try {
                return new String(stringBytes[id], start, len, "UTF-8");
            } catch (Exception e) {
                System.out.println("<<<<<<<<<<<<<< new string error!!" + e.getMessage());
                // A failed UTF-8 decode returns null, not "".
                return null;
            }
        }

        return "";
    }

    /**
     * Writes the value little-endian and returns the offset just past the four bytes.
     */
    private static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xff);
        buf[offset++] = (byte) ((value >>> 8) & 0xff);
        buf[offset++] = (byte) ((value >>> 16) & 0xff);
        buf[offset++] = (byte) ((value >>> 24) & 0xff);

        return offset;
    }

    /**
     * Reads a little-endian value. The result is signed, so callers mask it with 0xFFFF to treat
     * it as unsigned.
     */
    public static short readShort(byte[] data, int offset) {
        int b1 = data[offset++] & 0xFF;
        int b2 = (data[offset] & 0xFF) << 8;

        return (short) (b1 | b2);
    }

    public static int readInt(byte[] data, int offset) {
        int b1 = data[offset++] & 0xFF;
        int b2 = (data[offset++] & 0xFF) << 8;
        int b3 = (data[offset++] & 0xFF) << 16;
        int b4 = (data[offset] & 0xFF) << 24;

        return b1 | b2 | b3 | b4;
    }
}
