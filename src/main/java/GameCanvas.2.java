import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String[] labels;

    public static int cameraYOffset;

    public static int screenId;

    public static int cursorX;

    public static String[] hintTexts;

    public static int frameTick = 0;

    public static int animationStep;

    public static Sprite textFont;

    public static Sprite textRenderer;

    public static Sprite fontSprite;

    public static Sprite[] spriteSheets;

    public static Sprite shopPanel;

    public static Sprite infoPanel;

    public static Sprite iconSprites;

    public static GameObject camera;

    public static GameObject player;

    public static GameObject focusObject;

    public static boolean bonusPending = false;

    public static int dialogPhase2 = 0;

    public static int countdown = 0;

    /**
     * -1 forces the next frame to redraw everything. Handlers set it back to 0 once drawn.
     */
    public static int dirtyFlags = -1;

    public static int animTimer2;

    public static int lastKey;

    public static int blinkTick;

    public static Graphics screen;

    public static int pendingCount;

    public static int cursorPos;

    public static int[] currentLevel2;

    public static int movableCount;

    public static boolean paused3;

    public static int pageCount;

    public static int animPhase;

    public static int[] lineOffsets;

    public static int menuTop;

    public static int scrollPos;

    public static int bestTime;

    public static int linePhase;

    public static int scrollSpeed;

    public static int entryCount;

    public static int coinCount;

    public static int difficulty;

    public static int mainSelection;

    public static int savedAlternate;

    public static int attemptsA;

    public static int penalty;

    public static boolean needsRedraw;

    public static int currentIndex;

    public static int lastIndex;

    public static int fadeIn;

    public static int fadeOut;

    public static String currentText;

    public static String[] texts;

    public static int fadeStep;

    public static int blinkTimer;

    public static int cursor;

    public static int leftBound;

    public static int bossHp;

    public static int cachedLevel2;

    public static int levelIndex;

    public static int resetFlag;

    public static int buttonHeld;

    public static int buttonCount;

    public static int inputMask;

    public static GameObject[] entityList;

    public static GameObject[] actors;

    public static GameObject[] activeObjects;

    public static GameObject[] itemList;

    public static GameObject[] coinObjects;

    public static GameObject[] enemyObjects;

    public static GameObject[] hazardObjects;

    public static GameObject[] springObjects;

    public static GameObject[] blockObjects;

    public static GameObject[] doorObjects;

    public static GameObject[] keyObjects;

    public static int cachedLevel;

    public static boolean cameraLocked;

    public static boolean cinematicSkip;

    public static Image backgroundImage;

    public static Graphics backBuffer;

    public static int lastKeyA;

    public static int lastKeyB;

    public static int heldKeys;

    public static int keyState;

    private static void updatePauseMenu() {
        frameTick++;
        if (frameTick == 1) {
            // The clamps run in this order, so an empty list (entryCount 0) leaves mainSelection
            // at -1.
            if (mainSelection < 0) {
                mainSelection = 0;
            }

            if (mainSelection > entryCount - 1) {
                mainSelection = entryCount - 1;
            }

            // The menu frame is drawn once on entry. The dots are redrawn whenever dirtyFlags is
            // set.
            drawMenuScreen(1, -1, 50, 48);
        }

        if (frameTick == 1 || dirtyFlags != 0) {
            drawPageDots();
            dirtyFlags = 0;
        }

        drawMainScreen();
        if ((keyState & 81952) != 0) {
            pushState();
            cachedLevel = -1;
            showMenu();
            paused3 = false;
        } else if ((keyState & 32768) != 0) {
            // Pops every pushed state until pendingCount drops below zero.
            while (pendingCount >= 0) {
                popState();
            }

            showDialog(getString(2, 109), 0L, screenId);
            resetInput(2);
            dirtyFlags = -1;
            paused3 = false;
        } else if ((keyState & 1028) != 0) {
            if (paused3) {
                paused3 = false;
            }
        } else if ((keyState & 2304) != 0) {
            if (!paused3) {
                paused3 = true;
            }
        }
    }

    private static void drawSoftKeys(Graphics graphics, int leftIcon, int rightIcon) {
        if (screenId != 29 && screenId != 15 && screenId != 17) {
            textRenderer.currentPalette = 3;
        } else {
            textRenderer.currentPalette = 0;
        }

        // Label id 52 means that key shows no label.
        if (leftIcon != 52) {
            textRenderer.drawBoldText(graphics, getString(1, leftIcon), 2, 148, 36);
        }

        if (rightIcon != 52) {
            textRenderer.drawBoldText(graphics, getString(1, rightIcon), 126, 148, 40);
        }
    }

    private static void drawFramedPanel(int x, int y, int width, int height, int caption) {
        int cols;
        int col;
        int rows;
        int row;
        // Tiles are 11 pixels. One extra row covers a height that isn't a multiple of 11: 93 gives
        // 8 + 1 = 9 rows, or 99 pixels, clipped back to 93.
        cols = width / 11;
        rows = height / 11;
        rows++;
        backBuffer.setClip(x, y, width, height);
        for (col = 0; col < cols; col++) {
            for (row = 0; row < rows; row++) {
                iconSprites.drawFrame(backBuffer, 17, x + col * 11, y + row * 11, 0, 0, 0);
            }

        }

        // Each edge pass clips along its own length only, so edge tiles cannot run past the
        // panel's ends.
        backBuffer.setClip(x, 0, width, 149);
        for (col = 0; col < cols; col++) {
            iconSprites.drawFrame(backBuffer, 15, x + col * 11, y, 0, 0, 0);
            iconSprites.drawFrame(backBuffer, 15, x + col * 11, y + height, 2, 0, 0);
        }

        backBuffer.setClip(0, y, 128, height);
        for (row = 0; row < rows; row++) {
            iconSprites.drawFrame(backBuffer, 16, x, y + row * 11, 0, 0, 0);
            iconSprites.drawFrame(backBuffer, 16, x + width, y + row * 11, 1, 0, 0);
        }

        backBuffer.setClip(0, 0, 128, 149);
        // Corners are drawn last so they cover the ends of the edge tiles.
        iconSprites.drawFrame(backBuffer, 11, x, y, 0, 0, 0);
        iconSprites.drawFrame(backBuffer, 12, x + width, y, 0, 0, 0);
        iconSprites.drawFrame(backBuffer, 13, x, y + height, 0, 0, 0);
        iconSprites.drawFrame(backBuffer, 14, x + width, y + height, 0, 0, 0);
        textRenderer.currentPalette = 0;
        if (screenId != 30 && screenId != 31 && screenId != 32) {
            if (screenId == 19) {
                textRenderer.drawBoldText(backBuffer, getString(2, caption), x + 30 + 30, y - 8 + 17, 17);
            } else {
                textRenderer.drawBoldText(backBuffer, getString(2, caption), x + 30, y - 8, 17);
            }
        } else {
            textRenderer.drawBoldText(backBuffer, getString(2, caption), x + 30 + 5 + 8, y - 8 + 10, 17);
        }

    }

    private static void drawMenuScreen(int title, int caption, int leftKey, int rightKey) {
        backBuffer.setClip(0, 0, 128, 149);
        // Title bar is rows 0 to 21, body 22 to 128, and soft key bar 129 to 148, on a 128 by 149
        // area.
        backBuffer.setColor(5424);
        backBuffer.fillRect(0, 22, 128, 107);
        backBuffer.setColor(8259);
        backBuffer.fillRect(0, 0, 128, 22);
        backBuffer.fillRect(0, 129, 128, 20);
        backBuffer.setColor(12131);
        backBuffer.drawLine(0, 21, 128, 21);
        backBuffer.drawLine(0, 130, 128, 130);
        backBuffer.setColor(328965);
        backBuffer.drawLine(0, 23, 128, 23);
        backBuffer.drawLine(0, 128, 128, 128);
        if (screenId == 7) {
            drawFramedPanel(3, 33, 121, 93, caption);
        } else if (screenId != 12 && screenId != 33) {
            if (screenId == 30 || screenId == 31 || screenId == 32 || screenId == 19) {
                drawFramedPanel(3, 33, 121, 93, caption);
            } else if (screenId == 29 || screenId == 15) {
                drawFramedPanel(3, 33, 121, 93, caption);
            } else {
                drawFramedPanel(3, 33, 121, 93, caption);
            }
        } else {
            drawFramedPanel(3, 33, 121, 93, caption);
        }

        fontSprite.currentPalette = 2;
        fontSprite.drawBoldText(backBuffer, getString(2, title), 64, 11, 3);
        drawSoftKeys(backBuffer, leftKey, rightKey);
    }

    private static void drawPageDots() {
        backBuffer.setClip(0, 0, 128, 149);

        // There are always ten 5-pixel dots, 8 pixels apart from x 25, whatever entryCount is. The
        // selected one is white.
        for (int i = 0; i < 10; i++) {
            if (i == mainSelection) {
                backBuffer.setColor(16777215);
            } else {
                backBuffer.setColor(5942750);
            }

            backBuffer.fillRect(25 + i * 8, 35, 5, 5);
        }

    }

    private static void drawMainScreen() {
        screen.setClip(0, 0, 128, 149);
        screen.drawImage(backgroundImage, 0, 0, 20);
        // Frame sets 4 and 7 alternate every two ticks. Within a set, +0 marks the first entry, +2
        // the last and +1 the rest. A one-entry list uses the first.
        int frameBase = frameTick % 4 < 2 ? 4 : 7;
        if (screenId != 33) {
            if (mainSelection == 0) {
                iconSprites.drawFrame(screen, frameBase, 64, 51, 0, 0, 0);
            } else if (mainSelection == entryCount - 1) {
                iconSprites.drawFrame(screen, frameBase + 2, 64, 51, 0, 0, 0);
            } else {
                iconSprites.drawFrame(screen, frameBase + 1, 64, 51, 0, 0, 0);
            }
        }

        drawSelector(screen);
    }

    private static void drawSelector(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        textRenderer.currentPalette = 0;
        // Descriptions start at string 13 and titles at string 3, indexed by mainSelection.
        textRenderer.drawParagraph(graphics, getString(2, 13 + mainSelection), 64, 77, 128, 3);
        if (mainSelection < entryCount) {
            if (savedAlternate != 1) {
                fontSprite.currentPalette = 3;
                fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 52, 3);
                textRenderer.drawBoldText(graphics, tileName(17), 64, 101, 17);
            }

            if (savedAlternate == 1) {
                if (!paused3) {
                    fontSprite.currentPalette = 3;
                    textRenderer.drawBoldText(graphics, tileName(17), 64, 101, 17);
                    fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 52, 3);
                    drawArrow(graphics, 66, 123, 6, 3, true);
                }

                if (paused3) {
                    drawArrow(graphics, 66, 101, 6, 3, false);
                    textRenderer.drawBoldText(graphics, tileName(15), 64, 108, 17);
                    fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 52, 3);
                }
            }
        } else {
            textRenderer.currentPalette = 4;
            textRenderer.drawBoldText(graphics, getString(2, 2), 64, 100, 17);
            fontSprite.currentPalette = 2;
            fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 53, 3);
        }

        graphics.setColor(6000848);
        graphics.drawLine(17, 42, 110, 42);
        graphics.drawLine(17, 61, 110, 61);
    }

    private static void drawHintLabel(int index) {
        if (hintTexts != null) {
            if (screenId == 15) {
                textRenderer.drawBoldText(screen, hintTexts[4], 64, 146, 33);
                // hintTexts needs at least five entries: entry 4 is fixed, and index cycles
                // through entries 0 to 3.
                textRenderer.drawBoldText(screen, hintTexts[index % 4], 64 + (Sprite.textWidth >> 1), 146, 36);
            } else {
                textRenderer.drawBoldText(screen, hintTexts[4], 64, 138, 33);
                textRenderer.drawBoldText(screen, hintTexts[index % 4], 64 + (Sprite.textWidth >> 1), 138, 36);
            }
        }

    }

    private static void updateHelpPages() {
        frameTick++;
        if ((keyState & 32768) != 0) {
            popState();
            dirtyFlags = -1;
        } else {
            if ((keyState & 65536) != 0) {
                animPhase++;
                // Pages wrap after pageCount + 1 of them. Setting frameTick to 1 makes the new
                // page draw below.
                animPhase %= pageCount + 1;
                frameTick = 1;
            }

            // The page is drawn only on its first frame. Later frames only copy backgroundImage to
            // screen.
            if (frameTick == 1) {
                backBuffer.setClip(0, 0, 128, 149);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, 0, 128, 149);
                textRenderer.currentPalette = 3;
                if (animPhase == 0) {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 111), 64, 69, 128, 3);
                } else if (animPhase == 1) {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 112), 64, 69, 128, 3);
                } else if (animPhase == 2) {
                    // Strings 113 and 115 each span two pages, split at 56 and 41 characters, so
                    // they must be longer than that. Any page past 5 shows the second half of 115.
                    textRenderer.drawWrappedText(backBuffer, getString(2, 113).substring(0, 56), 64, 64, 128, 3);
                } else if (animPhase == 3) {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 113).substring(56), 64, 64, 128, 3);
                } else if (animPhase == 4) {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 114), 64, 64, 128, 3);
                } else if (animPhase == 5) {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 115).substring(0, 41), 64, 64, 128, 3);
                } else {
                    textRenderer.drawWrappedText(backBuffer, getString(2, 115).substring(41), 64, 64, 128, 3);
                }

                backBuffer.setColor(-16777216);
                // Clears the old page number before the new one is written.
                backBuffer.fillRect(44, 139, 41, 10);
                textRenderer.currentPalette = 3;
                textRenderer.drawBoldText(backBuffer, "" + (animPhase + 1) + " / " + (pageCount + 1), 64, 147, 33);
                drawSoftKeys(backBuffer, 45, 52);
                textRenderer.currentPalette = 3;
                drawArrow(backBuffer, 122, 143, 4, 3, true);
            }

            screen.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    private static void initScrollText() {
        // One entry per string 117 to 224, holding the vertical offset of each drawable line, or
        // -1.
        lineOffsets = new int[108];
        int y = 0;
        for (int i = 0; i < 108; i++) {
            lineOffsets[i] = -1;
            String line;
            line = getString(2, 117 + i);
            // Blank and '-' lines only add space, and '*' lines reserve 48 pixels. These three
            // kinds keep an offset of -1, so they are never drawn. Every other line takes 17
            // pixels.
            if (line.length() == 0) {
                y += 17;
            } else if (line.charAt(0) == '*') {
                y += 48;
            } else if (line.charAt(0) == '-') {
                y += 4;
            } else {
                lineOffsets[i] = y;
                y += 17;
            }
        }

        // + binds tighter than &, so this rounds y + 100 down to a multiple of 16. For example, y
        // of 1000 gives 1088. The extra pixels leave blank space after the last line before
        // scrolling starts over.
        menuTop = y + 100 & -16;
        scrollPos = 0;
        bestTime = -1;
        linePhase = 0;
        scrollSpeed = 512;
        frameTick = 0;
        dirtyFlags = -1;
        screenId = 10;
        backBuffer.setClip(0, 0, 143, 143);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 143, 143);
    }

    private static void updateScrollText() {
        frameTick++;
        if ((keyState & 32768) != 0) {
            // updateScrollText reads lineOffsets every row, so initScrollText must rebuild it
            // before this screen runs again.
            lineOffsets = null;
            popState();
            backBuffer.setClip(0, 0, 128, 149);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 149);
        } else {
            int speed;
            if ((heldKeys & 2304) != 0) {
                speed = 2048;
            } else if ((heldKeys & 1028) != 0) {
                speed = 0;
            } else {
                speed = scrollSpeed;
            }

            // scrollSpeed is in 1/256 pixel units, so 512 is 2 pixels per frame. Each frame it
            // moves a quarter of the way to the target: from 512 toward 2048 it becomes 896, or 3
            // pixels. A target of 0 decays it through 384, 288 and so on down to 0. The 2048 cap
            // keeps the step at 8 pixels or less, so row grows by at most one and one new strip
            // per frame is enough.
            scrollSpeed = (3 * scrollSpeed + speed) / 4;
            scrollPos += scrollSpeed >> 8;
            // Setting bestTime to -1 makes the check below redraw row 0 after looping back.
            if (scrollPos >= menuTop) {
                bestTime = -1;
                scrollPos = 0;
            }

            int row = scrollPos / 8;
            int rowOffset = scrollPos % 8;
            // bestTime holds the last row drawn into the ring. A strip is rendered only when
            // scrollPos crosses into another 8-pixel row.
            if (row != bestTime) {
                bestTime = row;
                // The back buffer is a ring of 17 strips, 8 pixels high each
                linePhase++;
                if (linePhase == 17) {
                    linePhase = 0;
                }

                int clipY;
                // The new strip goes just above the one at linePhase, which is the bottom of the
                // view after wrapping. When linePhase is 0 this gives -8, and adding 136 (17
                // strips of 8) picks the last strip, at 128.
                if ((clipY = (linePhase - 1) * 8) < 0) {
                    clipY += 136;
                }

                backBuffer.setClip(0, clipY, 128, 8);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, clipY, 128, 8);
                int lineTop = row * 8;
                int drawn = 0;
                for (int index = 0; index < 108; index++) {
                    int lineOffset;
                    // Offsets grow with the index, so once a line starts below this strip no later
                    // line can reach it. A line is drawn if any of its 17 pixels overlap the
                    // strip, and the clip keeps only the part inside.
                    if ((lineOffset = lineOffsets[index]) >= 0 && lineOffset + 17 >= lineTop) {
                        if (lineOffset > lineTop + 8) {
                            break;
                        }

                        String line = getString(2, 117 + index);
                        textRenderer.currentPalette = 3;
                        textRenderer.drawBoldText(backBuffer, line, 64, clipY + lineOffset - lineTop, 17);
                    }
                }
            }

            int scrollOffset = linePhase * 8;
            int remaining;
            int clipH;
            // Shows the ring starting at strip linePhase. Rows scrollOffset + rowOffset to 135 go
            // at the top of the view, and clipH is how many of them there are. Example: linePhase
            // 5 and rowOffset 3 give scrollOffset 40 and clipH 93, so buffer rows 43 to 135 land
            // on screen rows 10 to 102.
            if ((clipH = (remaining = 136 - scrollOffset) - rowOffset) > 0) {
                if (clipH > 128) {
                    clipH = 128;
                }

                screen.setClip(0, 10, 128, clipH);
                screen.drawImage(backgroundImage, 0, 10 - rowOffset - scrollOffset, 20);
            }

            // The rest of the 128-row view wraps to the top of the ring. In the example above,
            // buffer rows 0 to 34 fill screen rows 103 to 137.
            if (clipH < 128) {
                screen.setClip(0, 10 + clipH, 128, 128 - clipH);
                screen.drawImage(backgroundImage, 0, 10 + clipH, 20);
            }

            screen.setClip(0, 0, 128, 149);
            dirtyFlags = 0;
            screen.setClip(0, 0, 128, 28);
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 128, 28);
            drawSky(screen, 26);
            screen.setClip(0, 125, 128, 24);
            screen.setColor(-16777216);
            screen.fillRect(0, 125, 128, 24);
            drawSky(screen, 127);
            drawSoftKeys(screen, 45, 52);
        }
    }

    private static void releaseResources(boolean fullReset) {
        shopPanel = null;
        infoPanel = null;
        iconSprites = null;
        fontSprite.clearFrames(-1, 0, -1);
        textRenderer.clearFrames(-1, 0, -1);
        releaseSharedResources();
        // Without fullReset, spriteSheets[0], player, camera and the session caches are kept. Only
        // sheets 1 to 20 are dropped.
        if (fullReset) {
            spriteSheets = null;
            syncEngine();
        } else {
            for (int i = 1; i < 21; ++i) {
                spriteSheets[i] = null;
            }
        }

        System.gc();
        clearLevelCache();
        clearCachedState();
        entityList = null;
        actors = null;
        activeObjects = null;
        hazardObjects = null;
        coinObjects = null;
        keyObjects = null;
        itemList = null;
        enemyObjects = null;
        springObjects = null;
        blockObjects = null;
        doorObjects = null;
        GameObject.levelCache = null;
        GameObject.levelBuffer = null;
        focusObject = null;
        if (fullReset) {
            player = null;
            GameObject.sessionCache = null;
            GameObject.sessionBuffer = null;
            camera = null;
        }

        System.gc();
    }

    private static void updateGame() {
        try {
            // Only while dialogPhase2 is 0. For typeId 20510, counters needs at least 23 entries.
            if (bonusPending && dialogPhase2 == 0 && (keyState & 8) != 0) {
                player.timer = 100;
                inputMask = inputMask | 0x120000;
                if (player.typeId == 20510) {
                    player.counters[21] = 10;
                    player.counters[22] = 5;
                }
            }

            // cursorX keeps the screen being left, which updateMenuScreen checks to draw screen
            // 17.
            if (dialogPhase2 == 0 && (keyState & 0x10000) != 0) {
                pushState();
                cursorX = screenId;
                screenId = 17;
                loadLevel(3, 1);
                dirtyFlags = -1;
            } else {
                updateObjects();
                // updateObjects may switch screens. The rest of this frame only applies while
                // screen 16 is still current.
                if (screenId != 16) {
                    return;
                }

                updateCamera();
                updateCamera2();
                if (cameraLocked && !cinematicSkip) {
                    paintHud();
                } else {
                    paintOverlay();
                }

                updateSprites();
                if (needsRedraw) {
                    needsRedraw = false;
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 149);
                    inputMask = -1;
                }

                // dialogPhase2 moves from 0 to 1 once, so syncEngine and sound 8 run a single
                // time.
                if (dialogPhase2 == 0 && player.state == 2 && player.isReady()) {
                    dialogPhase2 = 1;
                    syncEngine();
                    playSoundEffect(8);
                }

                if (dialogPhase2 == 1) {
                    screen.setClip(0, 0, 128, 149);
                    screen.setColor(0);
                    screen.fillRect(0, 107, 128, 44);
                    screen.setColor(7829367);
                    screen.drawLine(0, 108, 128, 108);
                    screen.setColor(16777215);
                    screen.drawLine(0, 109, 128, 109);
                    fontSprite.currentPalette = 2;
                    fontSprite.drawParagraph(screen, getString(2, 110), 64, 115, 128, 3);
                    drawSoftKeys(screen, 32, 51);
                    if ((keyState & 32768) != 0) {
                        handleAction(32);
                    } else if ((keyState & 65536) != 0) {
                        // A retry adds a penalty, clears attemptsA and rebuilds the level objects
                        // from scratch.
                        ++penalty;
                        attemptsA = 0;
                        clearObjectLists();
                        parseLevelObjects();
                        resetByFlags(4);
                        inputMask = -1;
                    }
                }

            }
        } catch (Exception ex) {
            // An exception ends this frame's update with a trace. The next call runs again with
            // whatever state was left.
            System.out.println("InGame()");
            ex.printStackTrace();
        }
    }

    private static void updateMenuScreen() {
        ++frameTick;
        // && binds tighter than ||, so only cursorX 16 waits for the first frame. For 30, 19, 33,
        // 31 and 32 the background is rebuilt every frame, and for any other value it is not drawn
        // here.
        if (frameTick == 1 && cursorX == 16 || cursorX == 30 || cursorX == 19 || cursorX == 33 || cursorX == 31 || cursorX == 32) {
            System.gc();
            backBuffer.setClip(0, 0, 128, 149);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 149);
            backBuffer.setColor(8259);
            backBuffer.fillRect(0, 0, 128, 16);
            backBuffer.fillRect(0, 125, 128, 32);
            backBuffer.setColor(12131);
            backBuffer.drawLine(0, 11, 128, 11);
            backBuffer.drawLine(0, 13, 128, 13);
            backBuffer.drawLine(0, 15, 128, 15);
            backBuffer.drawLine(0, 130, 128, 130);
            backBuffer.drawLine(0, 128, 128, 128);
            backBuffer.drawLine(0, 126, 128, 126);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(0, 14, 128, 14);
            backBuffer.drawLine(0, 127, 128, 127);
            backBuffer.setColor(0);
            backBuffer.drawLine(0, 16, 128, 16);
            backBuffer.drawLine(0, 125, 128, 125);
            // cursorPos is hidden while the list is baked into the background, so the blinking
            // entry drawn below is the only highlight.
            int savedCursor = cursorPos;
            cursorPos = -1;
            drawLevel(backBuffer, 70);
            cursorPos = savedCursor;
            dirtyFlags = 0;
        }

        if (cursorX != 23 && cursorX != 25 && cursorX != 24) {
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 0);
            // The last two entries of currentLevel2 are the soft key labels. Entries are used as
            // text ids through their low 16 bits.
            drawSoftKeys(screen, currentLevel2[currentLevel2.length - 2], currentLevel2[currentLevel2.length - 1]);
            // Entries sit 17 pixels apart around y 70. Example: movableCount 4 and cursorPos 1
            // give 70 - 34 + 17 = 53.
            int lineY = 70 - movableCount * 17 / 2 + cursorPos * 17;
            if ((currentLevel2[0] & '\uffff') != 52) {
                lineY += 4;
            }

            ++blinkTick;
            screen.setColor(0);
            // At lineY 36 and 121 the cleared band is shifted 8 pixels up or down from its usual
            // place, 17 pixels above lineY.
            if (lineY == 36) {
                screen.fillRect(0, lineY - 17 - 8, 128, 17);
            } else if (lineY == 121) {
                screen.fillRect(0, lineY - 17 + 8, 128, 17);
            } else {
                screen.fillRect(0, lineY - 17, 128, 17);
            }

            System.out.println("" + lineY);
            if (blinkTick % 4 < 2) {
                fontSprite.currentPalette = 3;
            } else {
                fontSprite.currentPalette = 0;
            }

            // Entry 17 becomes 20 only while its label is drawn and is then put back, so the list
            // is unchanged after this frame.
            if (currentLevel2[cursorPos] == 17) {
                currentLevel2[cursorPos] = 20;
            }

            fontSprite.drawBoldText(screen, tileName(currentLevel2[cursorPos] & '\uffff'), 64, lineY, 33);
            if (currentLevel2[cursorPos] == 20) {
                currentLevel2[cursorPos] = 17;
            }
        } else {
            screen.setClip(0, 0, 128, 149);
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 149);
            drawSoftKeys(screen, currentLevel2[currentLevel2.length - 2], currentLevel2[currentLevel2.length - 1]);
            drawLevel(screen, 70);
        }

        handleInput();
        // If handleInput switched to screen 16, the remembered keys and inputMask are cleared, and
        // dirtyFlags -1 forces a full redraw.
        if (screenId == 16) {
            lastKeyB = -1;
            lastKeyA = -1;
            inputMask = -1;
            dirtyFlags = -1;
        }

    }

    private static void updateStoryText() {
        ++frameTick;
        int charIndex;
        screen.setClip(0, 0, 128, 149);
        if (frameTick == 1 || dirtyFlags != 0) {
            if (frameTick == 1) {
                // currentIndex advances on the first frame of each text, so resetting frameTick to
                // 0 below moves to the next one. texts needs an entry at currentIndex + 1.
                ++currentIndex;
                currentText = texts[currentIndex];
                fadeIn = 0;
                fadeOut = 0;
                charIndex = fadeIn;

                // Three ticks per word set how long the text takes to reveal
                countWords:
                while (charIndex < currentText.length()) {
                    // Skips separators (space, period, comma), then the word after them, adding 3
                    // each time it stops. Example: "Go on now" gives 9. A text ending in a
                    // separator gets one extra 3.
                    while (true) {
                        if (charIndex >= currentText.length() || currentText.charAt(charIndex) != ' ' && currentText.charAt(charIndex) != '.' && currentText.charAt(charIndex) != ',') {
                            while (true) {
                                if (charIndex >= currentText.length() || currentText.charAt(charIndex) == ' ' || currentText.charAt(charIndex) == '.' || currentText.charAt(charIndex) == ',') {
                                    fadeOut += 3;
                                    continue countWords;
                                }

                                ++charIndex;
                            }
                        }

                        ++charIndex;
                    }
                }
            }

            drawSoftKeys(screen, 49, 50);
        }

        dirtyFlags = 0;
        screen.drawImage(backgroundImage, 0, 0, 20);
        drawQuestionScreen();
        // The first press finishes the reveal. A press after that skips the 30-tick hold.
        if ((keyState & 16416) != 0) {
            if (frameTick < fadeOut) {
                frameTick = fadeOut;
                fadeIn = currentText.length();
                return;
            } else {
                frameTick = fadeOut + 30 + 1;
            }
        } else if ((keyState & 65536) != 0) {
            // With currentIndex at lastIndex, the text waits for a key in mask 81952 instead of
            // advancing.
            frameTick = fadeOut + 30 + 1;
            currentIndex = lastIndex;
        } else if ((keyState & 32768) != 0) {
            // Quitting releases everything with a full reset and pops all states before showing
            // dialog 109.
            currentText = null;
            endTaskScript();
            releaseResources(true);

            while (pendingCount >= 0) {
                popState();
            }

            resetInput(2);
            showDialog(getString(2, 109), 0L, screenId);
            dirtyFlags = -1;
            return;
        }

        // Each text stays fully shown for 30 ticks after fadeOut before the next starts. The last
        // one stays until a key in mask 81952.
        if (frameTick > fadeOut + 30) {
            if (currentIndex < lastIndex) {
                frameTick = 0;
            } else if ((keyState & 81952) != 0) {
                currentText = null;
                resetByFlags(4);
            }
        } else {
            // Each tick skips any separators. If there are none, it reveals up to 4 more
            // characters of the current word.
            for (charIndex = fadeIn; charIndex < currentText.length() && (currentText.charAt(charIndex) == ' ' || currentText.charAt(charIndex) == '.' || currentText.charAt(charIndex) == ','); ++charIndex) {
            }

            if (charIndex == fadeIn) {
                while (charIndex < currentText.length() && charIndex < fadeIn + 4 && currentText.charAt(charIndex) != ' ' && currentText.charAt(charIndex) != '.' && currentText.charAt(charIndex) != ',') {
                    ++charIndex;
                }
            }

            fadeIn = charIndex;
        }

    }

}
