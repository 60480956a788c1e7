import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String[] stringTable;
    public static int level;
    public static int cameraYOffset;
    public static boolean stateFlag;
    public static int screenId;
    public static int nextScreenId;
    public static int cursorX;
    public static int tick = 0;
    public static boolean active = false;
    public static Sprite textRenderer;
    public static Sprite fontSprite;
    public static Sprite auxSprite;
    public static Sprite[] spriteSheets;
    public static GameObject camera;
    public static GameObject player;
    public static int flashTimer2;
    public static int countdown = 0;
    public static int pendingChoice = -1;
    public static int subState;
    public static Graphics screen;
    public static int difficulty3;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuSelection;
    public static Sprite boardSprite;
    public static Sprite hourglassSprite;
    public static Sprite clockSprite;
    public static int[] targetDigits;
    public static int[] guessDigits;
    public static int[] frameIndices;
    public static boolean[] flags;
    public static Sprite bannerSprite;
    public static int[] pieceTypes;
    public static int[] heights;
    public static int[][] cellFlags;
    public static int[] tileIndices;
    public static int eventCount;
    public static String currentText;
    public static String[] textLines;
    public static boolean[] visibleFlags;
    public static int ghostTargetY;
    public static int notificationFlags;
    public static int buttonCount;
    public static int inputMask;
    public static int lastScore;
    public static int fallTicks;
    public static int jumpTicks;
    public static int checkpoint;
    public static int bannerTimer;
    public static int scoreFlashTimer;
    public static GameObject[] entityList;
    public static int freeCount;
    public static GameObject[] actors;
    public static GameObject[] activeObjects;
    public static int activeCount;
    public static int mapCols;
    public static int mapRows;
    public static int mapLen;
    public static byte[] mapTiles;
    public static Image[] terrainImages;
    public static boolean cameraLocked;
    public static boolean cinematicSkip;
    public static int cameraMode;
    public static int targetX;
    public static int targetY;
    public static int focusY;
    public static int focusX;

    /** Current clip rectangle applied to the playfield. */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    public static int moveX;
    public static int moveY;
    public static int hbXmin;
    public static int hbYmin;
    public static boolean viewChanged;
    public static int animSeed;

    // Draws the mm:ss clock and the segmented progress bar below it.
    private static void drawClock(int limit, int ticksPerSecond, boolean compact, boolean raised) {
        int segments = 21;
        int barX = 2;
        int minuteTensX = 29;
        int minuteUnitsX = 45;
        int colonX = 63;
        int secondTensX = 77;
        int secondUnitsX = 93;
        int digitY = 128;
        int barY = 132;
        if (compact) {
            segments = 8;
            barX = 64;
            minuteTensX = 66;
            minuteUnitsX = 76;
            colonX = 89;
            secondTensX = 95;
            secondUnitsX = 105;
            digitY = 129;
            barY = 134;
        }
        if (raised) {
            digitY = 126;
            barY = 130;
        }

        // Less than ten seconds left: blink and switch to the warning palette.
        if (countdown / (600 * ticksPerSecond) == 0 && countdown / (60 * ticksPerSecond) % 10 == 0
                && countdown % (60 * ticksPerSecond) / (10 * ticksPerSecond) == 0) {
            // A negative limit makes the clock blink by skipping whole even frames, the bar
            // included.
            if ((countdown & 1) == 0 && limit < 0) {
                return;
            }

            clockSprite.currentPalette = 1;
        } else {
            clockSprite.currentPalette = 0;
        }

        clockSprite.drawFrame(screen, countdown / (600 * ticksPerSecond), minuteTensX, digitY, 0, 0, 0);

        clockSprite.drawFrame(screen, countdown / (60 * ticksPerSecond) % 10, minuteUnitsX, digitY, 0, 0, 0);

        // The colon shows during the first half of each second. With 20 ticks per second that is
        // remainders 0 to 9.
        if (countdown % ticksPerSecond < ticksPerSecond >> 1) {
            clockSprite.drawFrame(screen, 10, colonX, digitY, 0, 0, 0);
        }

        clockSprite.drawFrame(screen, countdown % (60 * ticksPerSecond) / (10 * ticksPerSecond), secondTensX, digitY, 0, 0, 0);

        clockSprite.drawFrame(screen, countdown % (10 * ticksPerSecond) / ticksPerSecond, secondUnitsX, digitY, 0, 0, 0);

        for (int i = 0; i < segments; i++) {
            // limit / segments is ticks per segment. With limit 2100 and 21 segments, countdown
            // 1050 fills 10. A limit smaller in magnitude than segments makes this divide by zero.
            if (i < countdown / (limit / segments)) {
                clockSprite.drawFrame(screen, 11, barX + i * 6, barY, 0, 0, 0);
            } else {
                clockSprite.drawFrame(screen, 12, barX + i * 6, barY, 0, 0, 0);
            }
        }
    }

    // Flashing result banner; finishes the level once the timer reaches zero.
    private static boolean drawResultBanner() {
        // Only the last 13 timer steps draw. (ghostTargetY & 3) < 2 switches colors every two
        // steps.
        if (ghostTargetY < 13 && ghostTargetY >= 0) {
            screen.setClip(0, 0, 128, 149);

            // -1 picks string 103 and its palettes and is passed to finishLevel as true. Any other
            // value picks string 104.
            if (notificationFlags == -1) {
                if ((ghostTargetY & 3) < 2) {
                    screen.setColor(0);
                    screen.fillRect(0, 60, 128, 28);
                    screen.setColor(7238);
                    screen.drawLine(0, 60, 128, 60);
                    screen.drawLine(0, 87, 128, 87);

                    fontSprite.currentPalette = 1;
                } else {
                    screen.setColor(1638144);
                    screen.fillRect(0, 60, 128, 28);
                    screen.setColor(42240);
                    screen.drawLine(0, 60, 128, 60);
                    screen.drawLine(0, 87, 128, 87);

                    fontSprite.currentPalette = 3;
                }

                fontSprite.drawBoldText(screen, getString(2, 103), 64, 74, 3);
            } else {
                if ((ghostTargetY & 3) < 2) {
                    screen.setColor(0);
                    screen.fillRect(0, 60, 128, 28);
                    screen.setColor(7238);
                    screen.drawLine(0, 60, 128, 60);
                    screen.drawLine(0, 87, 128, 87);
                } else {
                    screen.setColor(16711680);
                    screen.fillRect(0, 60, 128, 28);
                    screen.setColor(10813440);
                    screen.drawLine(0, 60, 128, 60);
                    screen.drawLine(0, 87, 128, 87);
                }

                fontSprite.currentPalette = 2;
                fontSprite.drawBoldText(screen, getString(2, 104), 64, 74, 3);
            }
        }

        // Returns true only on the step that ends the level.
        if (ghostTargetY == 0) {
            finishLevel(notificationFlags == -1);
            return true;
        }

        return false;
    }

    private static void releaseLevelData() {
        boardSprite = null;
        clockSprite = null;
        hourglassSprite = null;
        targetDigits = null;
        guessDigits = null;
        frameIndices = null;
        flags = null;
        currentText = null;
        textLines = null;
        visibleFlags = null;
        bannerSprite = null;
        pieceTypes = null;
        heights = null;
        cellFlags = (int[][]) null;
        tileIndices = null;
        // Dropping the level references first lets the collection reclaim their sprites and
        // arrays.
        System.gc();
    }

    private static void restartLevel() {
        stopGameplay();
        resetGameplay();
        // The current screen is saved in cursorX before screenId is overwritten, so this order
        // matters.
        cursorX = screenId;
        screenId = 17;
        loadLevel(8, 1);
        pendingChoice = -1;
    }

    public static void setPendingAction(int action) {
        checkpoint = action;
        // Setting every bit forces every HUD part and the message panel to repaint next frame.
        inputMask |= 0xFFFFFFFF;
    }

    public static void clearPendingAction() {
        checkpoint = -1;
        // Only the low 16 bits are set, which repaint the top panel but not the status bar parts.
        inputMask |= 65535;
    }

    private static void paintOverlay() {
        screen.setClip(0, 0, 128, 149);

        // jumpTicks runs a curtain. 1 grows fallTicks to 3 then holds at 2. 3 shrinks it to 0 and
        // then stops. Each step is 8 pixels.
        if (jumpTicks != 0) {
            if (jumpTicks == 1) {
                fallTicks++;

                if (fallTicks >= 3) {
                    jumpTicks = 2;
                }
            }

            if (jumpTicks == 3) {
                fallTicks--;

                if (fallTicks <= 0) {
                    jumpTicks = 0;
                }

                // Closing the curtain uncovers the status bar, so all of its parts repaint.
                inputMask |= 0xFFFF0000;
            }

            if (fallTicks > 0) {
                int barHeight;
                barHeight = fallTicks * 8;

                int barTop = 0;
                screen.setColor(0);
                screen.fillRect(0, 129 - barHeight, 128, barHeight);

                // While a message is pending, the top 34 pixels belong to the panel, so the top
                // curtain starts below it. At fallTicks 3 the height is 24 - 34 = -10 and only the
                // bottom curtain draws.
                if (checkpoint != -1) {
                    barHeight -= 34;
                    barTop = 34;
                }
                if (barHeight > 0) {
                    screen.fillRect(0, barTop, 128, barHeight);
                }
            }
        }

        if (player.type == 18954) {
            Sprite hud = spriteSheets[17];

            bannerTimer -= 1;
            if ((inputMask & 0x10000) != 0) {
                screen.setColor(0);
                screen.fillRect(0, 119, 128, 30);
                textRenderer.currentPalette = 1;

                if (player.attributes[5] == 1) {
                    hud.drawFrame(screen, 7, 12, 148, 0, 0, 0);

                    textRenderer.drawCustomText(screen, "0", 33, 145, 36);
                    textRenderer.drawCustomText(screen, "0", 38, 145, 36);

                    screen.setColor(16777215);
                    screen.drawLine(37, 142, 37, 145);

                    screen.setColor(65280);
                } else if (player.attributes[5] == 2) {
                    hud.drawFrame(screen, 6, 12, 148, 0, 0, 0);
                    textRenderer.drawCustomText(screen, "" + player.attributes[13], 33, 145, 36);
                } else if (player.attributes[5] == 4) {
                    hud.drawFrame(screen, 8, 12, 148, 0, 0, 0);
                    textRenderer.drawCustomText(screen, "" + player.attributes[14], 33, 145, 36);
                } else if (player.attributes[5] == 8) {
                    hud.drawFrame(screen, 5, 12, 148, 0, 0, 0);
                }

                hud.drawFrame(screen, 9, 128, 149, 0, 0, 0);

                textRenderer.currentPalette = 3;
                textRenderer.drawBoldText(screen, getString(2, 23 + difficulty3), 53, 138, 36);
            }
            if ((inputMask & 131072) != 0) {
                int filled;
                // The 25-segment bar is 4% per segment. Any health above zero shows at least one,
                // so health 3 gives 0 and becomes 1.
                if ((filled = player.health * 25 / 100) == 0 && player.health > 0) {
                    filled = 1;
                }

                int i;

                for (i = 0; i < filled; i++) {
                    hud.drawFrame(screen, 3, 61 + i * 2, 146, 0, 0, 0);
                }

                for (; i < 25; i++) {
                    hud.drawFrame(screen, 1, 61 + i * 2, 146, 0, 0, 0);
                }
            }

            if ((inputMask & 2097152) != 0) {
                int filled;

                if ((filled = player.attributes[23] * 25 / 100) == 0 && player.attributes[23] > 0) {
                    filled = 1;
                }

                int i;

                for (i = 0; i < filled; i++) {
                    hud.drawFrame(screen, 4, 61 + i * 2, 148, 0, 0, 0);
                }

                for (; i < 25; i++) {
                    hud.drawFrame(screen, 2, 61 + i * 2, 148, 0, 0, 0);
                }
            }

            if ((inputMask & 65535) != 0) {
                screen.setColor(0);
                screen.fillRect(0, 0, 128, 0);
            }

            if (checkpoint != -1 && (inputMask & 1) != 0) {
                screen.setColor(2826511);
                screen.fillRect(0, 0, 128, 59);
                screen.setColor(6112796);

                screen.drawLine(0, 58 - 1, 128, 58 - 1);
                screen.setColor(0);
                screen.drawLine(0, 58, 128, 58);

                textRenderer.currentPalette = 3;
                textRenderer.lineHeight = 0;

                if (checkpoint >= 0) {
                    textRenderer.drawParagraph(screen, getString(3, checkpoint), 14, 40 - 7, 112, 6);
                } else {
                    textRenderer.drawParagraph(screen, getString(2, -checkpoint), 64 + 2, 0 + 1, 112 + 10, 17);
                }

                System.out.println("112");
                textRenderer.computeLineHeight();

                spriteSheets[14].drawImage(screen, 5, 2, 9, 0);
            }
        } else if (player.type == 20510) {

            Sprite hud = spriteSheets[18];

            if ((inputMask & 0x10000) != 0) {
                screen.setClip(0, 129, 128, 20);

                screen.setColor(0);
                screen.fillRect(0, 129, 128, 20);

                hud.drawFrame(screen, 0, 64, 147, 0, 0, 0);
                hud.drawFrame(screen, 9, 128, 149, 0, 0, 0);
            }

            if ((inputMask & 0x100000) != 0) {
                hud.drawFrame(screen, 8, 64, 147, 0, 0, 0);
                textRenderer.currentPalette = 1;

                // Values under 10 are drawn with a leading zero to keep two digits.
                if (player.attributes[21] < 10) {
                    textRenderer.drawCustomText(screen, "0", 20, 145, 36);
                    textRenderer.drawCustomText(screen, player.attributes[21] + "", 25, 145, 36);
                } else {
                    textRenderer.drawCustomText(screen, "" + player.attributes[21], 20, 145, 36);
                }

                textRenderer.drawCustomText(screen, "" + player.attributes[22], 101, 145, 33);
            }

            if ((inputMask & 0x20000) != 0) {
                if (player.health > 20) {
                    // 17 health per frame: 100 gives frame 0, 21 gives frame 4.
                    int frame = (100 - player.health) / 17;

                    if (abs(buttonCount) % 2 < 1) {
                        hud.drawFrame(screen, 1 + frame, 64, 147, 0, 0, 0);
                    } else {
                        // While buttonCount runs, odd counts show the frame for the previous
                        // health, giving a flicker between old and new.
                        hud.drawFrame(screen, 1 + (100 - lastScore) / 17, 64, 147, 0, 0, 0);
                    }
                    inputMask |= 0x40000;
                } else if (player.health > 0) {
                    if (abs(scoreFlashTimer) % 4 < 2) {
                        hud.drawFrame(screen, 6, 64, 147, 0, 0, 0);
                    } else {
                        hud.drawFrame(screen, 7, 64, 147, 0, 0, 0);
                    }
                } else {
                    hud.drawFrame(screen, 6, 64, 147, 0, 0, 0);
                }

                scoreFlashTimer -= 1;
            }

            if ((inputMask & 262144) != 0) {
                textRenderer.currentPalette = 1;
            }

            // Returning here leaves lastScore at the old health until the flicker ends, and keeps
            // only the health part repainting.
            if (buttonCount > 0) {
                buttonCount -= 1;
                inputMask = 131072;
                return;
            }
            // Low health keeps the health part repainting every frame so its two-frame warning
            // blinks.
            if (player.health > 0 && player.health <= 20) {
                inputMask = 131072;
            } else {
                inputMask = 0;
            }

            lastScore = player.health;
        }
    }

    private static void drawTile(Graphics g, int index, int x, int y) {
        // Indices from 0 to mapLen inclusive pass this check.
        if (index < 0 || index > mapLen) {
            return;
        }
        int anchor, tile = 0;
        tile = mapTiles[index];
        // Bytes are signed in Java. Masking makes tiles 0 to 255, and 255 marks a cell with no
        // image.
        tile &= 255;
        // 20 is Graphics.TOP | Graphics.LEFT.
        anchor = 20;
        if (tile >= 0 && tile != 255 && terrainImages[tile] != null) {
            g.drawImage(terrainImages[tile], x, y, anchor);
        }
    }

    private static void computeClipRect() {
        int top = 0;
        int height = 129;

        // Locked camera in mode 0, or a pending message, reserves the top 34 pixels, leaving 129 -
        // 34 = 95 for the playfield.
        if (cameraLocked && cameraMode == 0) {
            top = 34;
            height = 95;
        }
        if (checkpoint != -1 && top < 34) {
            height = height + top - 34;
            top = 34;
        }

        if (fallTicks > 0) {
            if (clipY < 0 + fallTicks * 8) {
                clipY = 0 + fallTicks * 8;
            }

            if (clipY + clipH > 129 - fallTicks * 8) {
                clipH = 129 - fallTicks * 8 - clipY;
            }
        }
        clipX = 0;
        clipY = top;
        clipW = 128;
        clipH = height;
    }

    private static void updateCamera2() {
        // Camera and map positions are 8.8 fixed point. The shift binds after the subtraction, so
        // with mapCols 20 this is -((320 - 186) << 8) = -34304, letting the view reach the right
        // edge of a 186-pixel-wide window.
        int minX = -(mapCols * 16 - 186 << 8);
        int minY = -(mapRows * 16 - 187 - 1 << 8);

        if (cameraLocked) {
            camera.x = targetX;
            camera.y = targetY;
        } else {
            if (moveX > 0) {
                moveX = 0;
            }

            if (moveX < minX) {
                moveX = minX;
            }

            if (moveY > 0) {
                moveY = 0;
            }

            if (moveY < minY) {
                moveY = minY;
            }

            // Addition binds before the shift, so the camera moves a quarter of the way to moveX
            // each frame. From 0 toward -1024 it goes to -256, then -448.
            camera.x = moveX + camera.x * 3 >> 2;
            camera.y = moveY + camera.y * 3 >> 2;

            // Screen shake
            if (hbXmin > 0) {
                // Shake alternates sign as hbXmin steps down by 2 (8 pushes, 6 pulls, 4 pushes).
                // Each unit is half a pixel, since << 7 is 128 of 256.
                camera.x += hbXmin % 4 == 0 ? hbXmin << 7 : -(hbXmin << 7);

                hbXmin -= 2;
            }
            if (level == 0 && hbYmin > 0) {
                camera.y += hbYmin % 4 == 0 ? hbYmin << 7 : -(hbYmin << 7);

                hbYmin -= 2;
            }
        }

        if (player.type == 18954) {
            // For this player type the camera is snapped so that x * 11 / 16 lands on a whole
            // pixel. Scale down, clear the 8 fraction bits, then scale back. The bounds below get
            // the same snap so clamping cannot undo it.
            camera.x = camera.x * 11 >> 4;
            camera.x = camera.x & -256;
            camera.x = (camera.x << 4) / 11;

            camera.y = camera.y * 11 >> 4;
            camera.y = camera.y & -256;
            camera.y = (camera.y << 4) / 11;

            minX = minX * 11 >> 4;

            minX = minX & -256;
            minX = (minX << 4) / 11;

            minY = minY * 11 >> 4;

            minY = minY & -256;
            minY = (minY << 4) / 11;
        }

        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }

        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }

        computeClipRect();

        camera.viewBounds[0] = -camera.x;
        camera.viewBounds[1] = -camera.y;
        // 47616 and 47872 are 186 and 187 pixels in 8.8, matching the span used for minX and minY.
        camera.viewBounds[2] = -camera.x + 47616;
        camera.viewBounds[3] = -camera.y + 47872;

        if (player.type == 20510) {
            camera.attributes[1] = -camera.y - 23936;
            camera.attributes[3] = -camera.y + 47872;
        } else {
            camera.attributes[0] = player.x - 47616;
            camera.attributes[1] = player.y - 23936;
            camera.attributes[2] = player.x + 47616;
            camera.attributes[3] = player.y + 23936;
        }

        // Static entities and actors only refresh visibility when the camera moved by a whole
        // pixel. Active objects refresh every frame.
        viewChanged = camera.x >> 8 != -focusX || camera.y >> 8 != -focusY;
        // Failures are printed and the frame continues with the next stage.
        try {
            GameObject obj;
            int i;
            if (viewChanged) {
                for (i = 0; i < freeCount; i++) {
                    (obj = entityList[i]).updateVisibility();
                }
            }
            if (viewChanged) {
                for (i = 0; i < 48; i++) {
                    if ((obj = actors[i]) == null) {
                        continue;
                    }
                    obj.updateVisibility();
                }
            }
            for (i = 0; i < activeCount; i++) {
                (obj = activeObjects[i]).updateVisibility();
            }
        } catch (Exception e) {
            System.out.println("Update Visibility Flags");
            e.printStackTrace();
        }

        try {
            moveTo(-(camera.x >> 8), -(camera.y >> 8) - (cameraYOffset >> 8));
            drawBackgroundTiles();
        } catch (Exception e) {
            System.out.println("CDB");
            e.printStackTrace();
        }

        screen.setClip(clipX, clipY, clipW, clipH);

        // A white flash covers the playfield and skips all object painting for that frame.
        if (flashTimer2 > 0) {
            flashTimer2 -= 1;
            screen.setColor(16777215);
            screen.fillRect(clipX, clipY, clipW, clipH);
            return;
        }
        try {
            GameObject obj;
            int i;
            for (i = 0; i < freeCount; i++) {
                if ((obj = entityList[i]).hasFlag(4)) {
                    obj.paint(screen);
                }
            }
            for (i = 0; i < 48; i++) {
                // The top bit of stateFlags forces painting regardless of flag 4. While the camera
                // is locked, actors only draw if cinematicSkip is set.
                if ((obj = actors[i]) != null && ((obj.stateFlags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4))
                        && (!cameraLocked || cinematicSkip)) {
                    obj.paint(screen);
                }
            }
            // Layer 1 is painted fully before layer 2, so layer 2 objects appear on top.
            for (int layer = 1; layer <= 2; layer++) {
                for (int j = 0; j < activeCount; j++) {
                    if ((obj = activeObjects[j]).layer != layer) {
                        continue;
                    }
                    if ((obj.stateFlags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4)) {
                        if (!GameObject.overlayMode) {
                            obj.paint(screen);
                        } else if (obj.type == 18954 || obj.type == 19211 || obj.type == 7 || obj.type == 8
                                || obj.type == 19224) {
                            // drawn on top of the scanlines instead
                            continue;
                        } else {
                            obj.paint(screen);
                        }
                    }
                }
            }
            if (cameraLocked) {
                paintTaskObjects();
            }
        } catch (Exception exc) {
            System.out.println("Paint Objects");
            exc.printStackTrace();
        }

        if (animSeed != 0) {
            paintScanlines();
        }
    }

    private static void paintScanlines() {
        // camera.y is never positive here, so the offset is 0 to -7 and the lines scroll with the
        // map.
        int lineY = (camera.y >> 8) % 8;
        screen.setClip(0, 0, 128, 129);

        // The sign of animSeed is ignored for levels 1 to 4. Values above 4 draw only when
        // positive.
        if (abs(animSeed) == 1) {
            for (; lineY < 129; lineY += 8) {
                screen.setColor(9252911);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (abs(animSeed) == 2) {
            for (; lineY < 129; lineY += 4) {
                screen.setColor(7675227);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (abs(animSeed) == 3) {
            for (; lineY < 129; lineY += 2) {
                screen.setColor(7675227);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (abs(animSeed) == 4) {
            for (; lineY < 129; lineY += 2) {
                screen.setColor(9448516);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (animSeed > 4) {
            for (; lineY < 129; lineY += 2) {
                screen.setColor(13717251);
                screen.drawLine(0, lineY, 128, lineY);
            }
        }

        // In overlay mode these types are skipped by the main pass and painted here, above the
        // lines.
        if (GameObject.overlayMode) {
            GameObject obj;

            for (int layer = 1; layer <= 2; layer++) {
                for (int j = 0; j < activeCount; j++) {
                    if ((obj = activeObjects[j]).layer != layer) {
                        continue;
                    }
                    if ((obj.stateFlags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4)) {
                        if (obj.type == 18954 || obj.type == 19211 || obj.type == 19224 || obj.type == 1042
                                || obj.type == 1043 || obj.type == 7 || obj.type == 8) {
                            obj.paint(screen);
                        }
                    }
                }
            }
        }
        // Negative values count up each frame. On reaching zero the lines stop and every HUD part
        // repaints.
        animSeed += 1;

        if (animSeed == 0) {
            inputMask = -1;
        }
    }
}
