import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields shared across screens. Screens 26..28 are entered through
 * drawTransition.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static String      MIDLET_VERSION_KEY = "MIDlet-Version";
    public static String[]    labels;
    public static int         attemptsA;
    // 26 - mask minigame, 27 - route minigame, 28 - hack minigame
    public static int         screenId;
    public static int         attemptsB;
    public static int         frameTick          = 0;
    public static int         fadeCounter;
    public static boolean     active             = false;
    // --- fonts and texts
    public static Sprite      textRenderer;
    public static Sprite      fontSprite;
    public static GameObject  camera;
    public static GameObject  player;
    public static int         lastAction;
    public static int         countdown          = 0;
    public static int         dirtyFlags         = -1;
    public static int         bestScore;
    public static Graphics    screen;
    public static int[]       levelStack;
    public static int         pendingCount;
    public static int         difficulty;
    public static int         controlMode;
    public static int         scrollX;
    public static int         scrollY;
    public static int         viewLeft;
    public static int         viewTop;
    public static int         viewRight;
    public static int         viewBottom;
    public static int         lastKey;
    public static int         bossHp;
    public static int         levelTime;
    public static int         levelScore;
    public static boolean     needsRedraw;
    public static int         menuIndex;
    public static int         menuScroll;
    public static int         menuCount;
    public static int         itemCount;
    public static int         selectedItem;
    public static Sprite      titleSprites;
    public static Sprite      boardSprites;
    public static Sprite      tempSprites;
    public static Sprite      extraSprites;
    public static Sprite      clockSprite;
    public static int[]       targetDigits;
    public static int[]       guessDigits;
    public static int[]       frameIndices;
    public static boolean[]   flags;
    public static int         cursor;
    /**
     * In the mask minigame leftBound and cameraX are the leftmost and rightmost unsolved columns,
     * and cameraY is the solved percentage.
     */
    public static int         leftBound;
    public static int         cameraX;
    public static int         cameraY;
    public static int[]       columnOrder;
    public static boolean     maskActive;
    public static boolean     showPercent;
    public static boolean     redrawMask;
    public static int         flashTimer;
    public static int         blinkTimer;
    public static int[]       barBounds;
    public static int[][]     maskTable;
    public static Sprite      bannerSprite;
    public static int         tileCount;
    // PuzzleSize4x4
    public static int[]       pieceTypes;
    public static int[]       heights;
    public static int         levelIndex;
    public static int         dialogPhase;
    public static int         dialogChoice;
    public static int         buttonHeld;
    public static int         cameraMode;
    public static int[]       cameraParams;
    public static Image       backgroundImage;
    public static Graphics    backBuffer;
    public static int         lastKeyB;
    public static int         lastKeyA;
    public static int         keyState;

    public static void changeScene(final int newScreen) {
        // A top-of-stack value of 9 skips startLevel and the object cleanup. restartLevel tests
        // the same value.
        if (levelStack[pendingCount] != 9) {
            // Shifting right by 8 drops the 8 fractional bits of the player coordinates.
            startLevel(
                       player.x >> 8,
                       player.y >> 8,
                       (player.flags & 0x01) != 0,
                       cameraMode);
            clearObjectLists();
            System.gc();
        }
        GameCanvas.screenId = newScreen;
        // drawTransition increments before use, so 0 here makes its first frame tick 1.
        GameCanvas.frameTick = 0;
    }

    private static void drawTransition() {
        GameCanvas.frameTick++;

        // Every branch except the screen 26 one sets dirtyFlags to 0. For other screens nothing is
        // drawn from tick 2 until tick 13, and the previous image stays up.
        if (dirtyFlags == -1 || frameTick >= 13 || screenId == 26) {

            // draw the playfield at the start of the transition
            if (dirtyFlags == -1 && frameTick < 4) {
                if (levelStack[pendingCount] != 9) {

                    updateCamera2();

                    paintOverlay();
                }
            }

            screen.setColor(0x1029);
            screen.setClip(0, 0, 128, 149);

            if (frameTick < 4) {
                // b is 24 * frameTick, so the top and bottom bars are 24, 48 and 72 px tall and
                // leave 5 of the 149 rows at tick 3. The side bars reach 20, 41 and 62 of 128
                // columns.
                int b = 24 * 3 * frameTick / 3;
                int r = 62 * frameTick / 3;
                screen.fillRect(0, 0, 128, b);
                screen.fillRect(0, 149 - b, 128, b);
                screen.fillRect(0, b, r, 149 - b - b);
                screen.fillRect(128 - r, b, r, 149 - b - b);
                dirtyFlags = 0;
                syncEngine();
            } else if (frameTick < 7) {
                screen.fillRect(0, 0, 128, 149);
                screen.setColor(0xffffff);
                screen.fillRect(128 / 2 - 1 + frameTick % 3, 72, 4, 4);
                dirtyFlags = 0;
            } else if (frameTick < 11) {
                // The lines widen from the centre: r is 16, 32, 48, 64 over ticks 7..10. At tick
                // 10 the middle line spans all 128 px and the outer lines half of that.
                int r = 64 * (frameTick - 6) / 4;
                int b = 32 * (frameTick - 6) / 4;
                screen.fillRect(0, 0, 128, 149);
                screen.setColor(0xffffff);
                screen.drawLine(128 / 2 - b, 72 + 1, 128 / 2 + b, 72 + 1);
                screen.drawLine(128 / 2 - r, 72 + 2, 128 / 2 + r, 72 + 2);
                screen.drawLine(128 / 2 - b, 72 + 3, 128 / 2 + b, 72 + 3);
                dirtyFlags = 0;
            } else if (screenId == 26) {
                if (dirtyFlags == -1 || frameTick == 11
                        || frameTick == 14) {

                    screen.fillRect(0, 0, 128, 149);

                    // mini-game description
                    if (frameTick > 13) {
                        fontSprite.lineSpacing = 0;
                        fontSprite.currentPalette = 3;
                        fontSprite.drawParagraph(screen, getString(2, 96),
                                                 128 / 2, 33, 128 - 5, 17);
                        fontSprite.computeLineHeight();
                    } else {
                        textRenderer.currentPalette = 3;
                        textRenderer.drawParagraph(screen, getString(2, 95),
                                                   128 / 2, 20, 128 - 5, 17);

                        textRenderer.drawParagraph(screen, getString(2, 90),
                                                   128 / 2, 128 / 2 + 27, 128, 3);
                    }
                }

                // The panel animation starts after tick 27. At tick 32 (deltaTime 5) all four base
                // values reach 74, so the lines pair up at 59 and 89 and the clip window sits at
                // 6,29.
                int deltaTime = frameTick - 27;
                if (deltaTime < 0) {
                    deltaTime = 0;
                }

                int deltaSize = 30 + 44 * deltaTime / 5;
                int lengthTimes2 = 32 + 42 * deltaTime / 5;
                int bottom = 128 + -54 * deltaTime / 5;
                int leftBottom = 126 + -52 * deltaTime / 5;

                if (deltaTime > 0) {
                    screen.fillRect(0, 0, 128, 149);
                }
                screen.setColor(0x1534);
                screen.fillRect(0, 0, 128, deltaSize - 15);
                screen.fillRect(0, bottom - 1 + 15, 128,
                                149 - bottom + 1);
                screen.setColor(0x2251ab);
                screen.drawLine(0, deltaSize - 15, 128, deltaSize
                        - 15);
                screen.drawLine(0, lengthTimes2 - 15, 128,
                                lengthTimes2 - 15);
                screen.drawLine(0, bottom + 15, 128, bottom + 15);
                screen.drawLine(0, leftBottom + 15, 128,
                                leftBottom + 15);

                int playerPosX = 41 + -35 * deltaTime / 5;
                int playerPosY = 53 + -24 * deltaTime / 5;

                if (frameTick > 13) {
                    screen.setClip(playerPosX, playerPosY, 16 + 2 * 15,
                                   16 + 2 * 20);

                    screen.drawImage(backgroundImage, playerPosX - 8 + 2,
                                     playerPosY - 31 + 2, Graphics.TOP
                                             | Graphics.LEFT);
                }
                dirtyFlags = -1;
            } else {
                screen.fillRect(0, 0, 128, 149);
                fontSprite.currentPalette = 3;
                // The string follows the screen: 26, 27 and 28 pick strings 90, 91 and 92.
                fontSprite.drawParagraph(screen, getString(2, 90 + GameCanvas.screenId
                                                                   - 26),
                                         128 / 2, 74, 128, 3);
                dirtyFlags = 0;
            }
        }

        // frameTick is incremented at the top, so the first call after changeScene sees 1 and
        // prepares the minigame state before any loading.
        if (frameTick == 1) {
            if (screenId == 26) {
                prepareMinigame();
            }

            if (screenId == 28) {
                prepareHackGame();
            }

            if (screenId == 27) {
                prepareRouteGame();
                return;
            }
        } else if (frameTick >= 13 && frameTick <= 17) {
            runLoadStep(frameTick - 13);
            return;
        } else if (GameCanvas.frameTick == 32) {
            textRenderer.lineSpacing = 1;
            // Tick 32 ends the transition: screens 26, 27 and 28 become 23, 24 and 25.
            GameCanvas.screenId -= 3;
        }
    }

    private static void runLoadStep(final int step) {
        if (step == 0) {

            openLibrary("/m1", true);
            titleSprites = new Sprite();
            titleSprites.load(getLibraryEntry(0, false), 0);
            titleSprites.cacheFrames(0, 0, -1, -1);

            backBuffer.setClip(0, 0, 128, 149);
            backBuffer.setColor(0x1029);
            backBuffer.fillRect(0, 0, 128, 149);

            // backBuffer is cleared and the title drawn into it first. The board art drawn in
            // later steps goes on top.
            if (GameCanvas.screenId == 28) {
                titleSprites.drawFrame(backBuffer, 0, 128 / 2,
                                       72 + 4 + 7, 0, 0, 0);
            } else {
                titleSprites.drawFrame(backBuffer, 0, 128 / 2,
                                       72 + 4 + 3, 0, 0, 0);
            }

            releaseLibraryEntry(0);
            titleSprites = null;

            clockSprite = new Sprite();
            clockSprite.load(getLibraryEntry(1, false), 0);
            releaseLibraryEntry(1);

            if (GameCanvas.screenId == 28) {
                extraSprites = new Sprite();
                extraSprites.load(getLibraryEntry(2, false), 0);
            }

            closeLibrary();

            // Each minigame has its own library: 26, 27 and 28 open /m2, /m3 and /m4.
            openLibrary("/m" + (2 + GameCanvas.screenId - 26),
                        true);

            boardSprites = new Sprite();
            if (GameCanvas.screenId == 26) {
                tempSprites = new Sprite();
                tempSprites.load(getLibraryEntry(1, false), 0);
                tempSprites.cacheFrames(0, 0, -1, -1);
                releaseLibraryEntry(1);

                // tempSprites must be loaded before this call, which draws the face from it. It is
                // dropped right after, before boardSprites loads entry 0.
                drawMinigameFrame();
                tempSprites = null;

                boardSprites.load(getLibraryEntry(0, false), 0);
                boardSprites.cacheFrames(1, 0, -1, -1);
            }

            if (GameCanvas.screenId == 28) {
                boardSprites.load(getLibraryEntry(0, false), 0);
                boardSprites.cacheFrames(0, 0, -1, -1);
                releaseLibraryEntry(0);

                drawStartScreen();
            }
            if (GameCanvas.screenId == 27) {
                bannerSprite = new Sprite();
                bannerSprite.load(getLibraryEntry(1, false), 0);
                bannerSprite.cacheFrames(0, 0, -1, -1);
                bannerSprite.cacheFrames(1, 0, -1, -1);
                bannerSprite.cacheFrames(2, 0, -1, -1);
                bannerSprite.cacheFrames(3, 0, -1, -1);
                bannerSprite.cacheFrames(4, 0, -1, -1);
                bannerSprite.release();

                boardSprites.load(getLibraryEntry(0, false), 0);
                releaseLibraryEntry(0);

                boardSprites.cacheFrames(0, 0, -1, -1);

                drawMinigameTiles();
            }
            closeLibrary();
        }

        if (step == 1) {
            clockSprite.cacheFrames(0, 0, -1, -1);
            clockSprite.cacheFrames(1, 0, -1, -1);

            clockSprite.release();

            System.gc();

        }
        if (step == 2) {
            if (GameCanvas.screenId == 28) {
                extraSprites.cacheFrames(0, 0, -1, -1);
                extraSprites.cacheFrames(1, 0, -1, -1);
                extraSprites.cacheFrames(2, 0, -1, -1);
                extraSprites.cacheFrames(3, 0, -1, -1);

                extraSprites.release();

                System.gc();
            }
        }
        if (step == 3) {
            boardSprites.cacheFrames(0, 0, -1, -1);
            // Screen 26 keeps boardSprites because drawMaskPanel and updateMinigame draw from it
            // every frame. Other screens release it here.
            if (GameCanvas.screenId == 26) {
                drawMaskPanel();
            } else {
                boardSprites.release();
            }

            System.gc();
        }
        if (step == 4) {
            applyEngineFlags(
                             false, true, false);
        }
    }

    private static void restartLevel(final boolean clickedIfTrue) {
        releaseResources();

        if (levelStack[pendingCount] != 9) {
            parseLevelObjects();
            resetByFlags(4);
            player.mode = cameraParams[7];
            player.params[23] = cameraParams[8];

            applyEngineFlags(
                             false,
                             false,
                             controlMode == 1);

            if (!clickedIfTrue) {
                // Without a click the level resumes with event 0xf1. With a click the stored
                // lastAction is replayed, or the player is set to action 0 when there is none.
                // lastAction is cleared below after use.
                handleEvent(0xf1, 50);
            } else if (lastAction != 0) {
                handleEvent(lastAction, 100);
            } else {
                player.params[16] = 1;
                player.setAction(0);
            }
        }
        lastKeyA = -1;
        lastKeyB = -1;

        needsRedraw = true;

        // A value of 9 on the stack goes to screen 6 and pops it; any other level resumes on
        // screen 16.
        if (levelStack[pendingCount] == 9) {
            GameCanvas.screenId = 6;
            popState();
        } else {
            GameCanvas.screenId = 16;
        }
        GameCanvas.lastAction = 0;

        textRenderer.computeLineHeight();

    }

    private static void drawStatusBar(final int messageTop,
                                      final int messageBottom) {
        // draw top bar
        final boolean bigTop = messageTop == 101;
        final boolean flag = messageTop == 93 || messageTop == 94;

        try {
            // buttonHeld is the text scroll offset. It drops by one per call, moving the texts up
            // one pixel, and wraps to 0 at -54 for messages 93 and 94 and at -32 for the others.
            buttonHeld--;
            // The sleep runs on every call, so each minigame frame waits 50 ms. If it throws, the
            // wrap check below is skipped for that call.
            Thread.sleep(50);

            if (flag) {
                if (buttonHeld == -54) {
                    buttonHeld = 0;
                }
            } else {
                if (buttonHeld == -32) {
                    buttonHeld = 0;
                }
            }

        } catch (final Exception e) {
        }

        backBuffer.setClip(0, 0, 128, 149);
        backBuffer.setColor(0x1029);

        if (bigTop) {
            backBuffer.fillRect(0, 0, 128, 20);

            backBuffer.fillRect(0, 130, 128, 19);
        } else if (flag) {

            backBuffer.fillRect(0, 0, 128, 20);

            backBuffer.fillRect(0, 130, 128, 19);

        } else {
            backBuffer.fillRect(0, 0, 128, 20);

            backBuffer.fillRect(0, 140, 128, 9);
        }

        textRenderer.currentPalette = 3;

        // -1 leaves out the top message. The box fill is 13 px tall for 101, 27 for 93 and 94, and
        // 20 for the others.
        if (messageTop != -1) {
            backBuffer.setColor(0x1029);
            backBuffer.fillRect(0, 0, 128 - 1,
                                20 - (bigTop ? 7 : flag ? -7 : 0));

            backBuffer.setColor(0x3994CE);
            if (bigTop) {
                backBuffer.drawRect(0, 0, 128 - 1, 20 - 1);
            } else if (flag) {
                backBuffer.drawRect(0, 0, 128 - 1, 20 - 1 + 5);
            } else {
                backBuffer.drawRect(0, 0, 128 - 1, 20 - 1 + 1);
            }

            if (bigTop) {
                backBuffer.setClip(0, 0, 128 - 1, 20 - 1);
                textRenderer.drawWrappedText(backBuffer, getString(2, messageTop),
                                             63, 20 + buttonHeld, 128, 3);
                backBuffer.setClip(0, 0, 128, 149);
            } else if (flag) {
                backBuffer.setClip(0, 0, 128 - 1, 20 - 1 + 5);
                textRenderer.drawWrappedText(backBuffer, getString(2, messageTop),
                                             63, 20 + 20 + buttonHeld, 128,
                                             3);
                backBuffer.setClip(0, 0, 128, 149);
            } else {
                backBuffer.setClip(0, 0, 128 - 1, 20 - 1 + 1);
                textRenderer.drawWrappedText(backBuffer, getString(2, messageTop),
                                             63, 20 + buttonHeld, 128, 3);
                backBuffer.setClip(0, 0, 128, 149);
            }
        }

        // bottom message
        if (messageBottom != -1) {
            backBuffer.setColor(0x1029);
            backBuffer.fillRect(5 + 6, 138, 96 + 10, 9);

            backBuffer.setColor(0x3994CE);
            backBuffer.drawRect(5 + 6, 138 - 3, 96 + 10, 12);

            backBuffer.setClip(5 + 6, 138, 96 + 10, 9);
            // The text starts at y 153, below the 138..146 clip, and scrolls up into view as
            // buttonHeld falls.
            textRenderer.drawWrappedText(backBuffer, getString(2, messageBottom),
                                         63, 149 + 4 + buttonHeld, 128, 3);
            backBuffer.setClip(0, 0, 128, 149);
        }

        drawLeftIcon(128);

    }

    private static void updateBlink() {
        tickBlink();
    }

    private static void tickBlink() {
        blinkTimer--;

        // The colour alternates in 4-frame halves. prepareMinigame sets 24, which gives three
        // cycles while blinkTimer > 0.
        if (blinkTimer % 8 < 4) {
            screen.setColor(0x1029);
        }
    }

    private static void prepareMinigame() {
        try {
            maskActive = true;
            showPercent = false;
            redrawMask = true;
            cameraY = 0;
            // -1 means no check is running. A confirm sets flashTimer to 12, and the columns are
            // tested when it reaches 0.
            flashTimer = -1;

            cursor = 0;
            leftBound = 0;
            // leftBound and cameraX hold the leftmost and rightmost unsolved columns; the cursor
            // moves only between them.
            cameraX = 4 - 1;

            guessDigits = new int[4];
            frameIndices = new int[4];
            targetDigits = new int[4];
            flags = new boolean[4];

            for (int i = 0; i < 4; i++) {
                flags[i] = false;
                frameIndices[i] = (nextRandom() % 3);

                // A column is solved when (guess + frame) % 3 equals its target, which holds
                // exactly when the guess equals the maskTable entry modulo 3. frameIndices only
                // shifts the shown value.
                targetDigits[i] = (maskTable[levelIndex][i] + frameIndices[i])
                        % 3;

                guessDigits[i] = nextRandom()
                        % 3;

                // make sure the column does not start already solved
                if ((guessDigits[i] + frameIndices[i]) % 3 == targetDigits[i]) {
                    // Bumping and reducing mod 3 moves a solved guess to the next value, so no
                    // column starts solved. With target 0 and frame 1, guess 2 becomes 0.
                    guessDigits[i]++;
                }
                guessDigits[i] %= 3;

            }

            dialogPhase = -1;
            blinkTimer = 24;
            // The time limit shrinks with difficulty: 0 gives 1200 ticks and 3 gives 750.
            countdown = 6000 / (5 + difficulty);

        } catch (final Exception e) {
            System.out.println("PrepareMinigameMask()");

            e.printStackTrace();
        }

    }

    private static void drawRoundedFrame(final Graphics g,//
                                         final int x, final int y,//
                                         final int width, final int height) {

        g.setColor(0x3994CE);
        // Three nested outlines sit 0, 1 and 2 px outside the box, so the frame reaches 2 px past
        // each edge.
        g.drawRoundRect(x - 0, y - 0, width + 0, height + 0, 4, 4);
        g.setColor(0x4AADE7);
        g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
        g.setColor(0x3994CE);
        g.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);

    }

    private static void drawMinigameFrame() {

        // digit columns area
        drawRoundedFrame(backBuffer, 62, 31, 56, 78);
        drawRoundedFrame(backBuffer, 13, 95, 29, 21);
        // face
        drawRoundedFrame(backBuffer, 8, 31, 42, 52);

        // The face frame is picked by levelIndex, the same index as the maskTable row used for the
        // targets.
        tempSprites.drawFrame(backBuffer, levelIndex,
                              8, 31, 0, 0, 0);
    }

    private static void drawMaskPanel() {
        backBuffer.setClip(0, 0, 128, 149);
        backBuffer.setColor(0x0C0C0C);

        // draw bar
        backBuffer.setClip(62, 31, 56, 78);
        backBuffer.fillRect(62, 31, 56, 78);

        // Frames 0..11 hold the four columns in three states each, column * 3 + state; column 2 in
        // state 1 is frame 7. Frame 12 is the panel drawn below.
        final int barFrameIndex = cursor * 3 + guessDigits[cursor];

        // bounds of the selected frame, in 8.8 fixed point
        boardSprites.fillRect(barBounds,
                              barFrameIndex, 0x5a00, 0x6800, 0, 0, 0);

        // The fill call was anchored at 0x5a00 and 0x6800, which are 90 and 104 in 8.8, the same
        // point the column frames use. Entries 1 and 3 only need shifting down to pixels.
        barBounds[1] >>= 8;
        barBounds[3] >>= 8;

        // This widens the band by 2 px at each end and turns entry 3 into the height given to
        // fillRect: entries of 60 and 70 become 58 and 14.
        barBounds[1] -= 2;
        barBounds[3] -= barBounds[1] - 2;

        backBuffer.setColor(0x2728);
        backBuffer.fillRect(62, barBounds[1],
                            56, barBounds[3]);
        boardSprites.currentPalette = 0;

        boardSprites.drawFrame(backBuffer, 12, 90, 104, 0, 0, 0);

        for (int i = 0; i < 4; i++) {

            // All columns share the 90,104 anchor, so columnOrder decides which are drawn over
            // which.
            final int position = columnOrder[i];

            int fieldIndex = position * 3 + guessDigits[position];
            // The selected column gets palette 1 only while no check sweep runs.
            if (position == cursor && flashTimer <= 0) {

                boardSprites.currentPalette = 1;
                boardSprites.drawFrame(backBuffer, fieldIndex,
                                       90, 104, 0, 0, 0);
                boardSprites.currentPalette = 0;

            } else {
                boardSprites.currentPalette = 0;
                boardSprites.drawFrame(backBuffer, fieldIndex,
                                       90, 104, 0, 0, 0);

            }
        }

    }

    private static void updateMinigame() {
        int guessed = 0;

        drawStatusBar(100, 97);
        // The timer stops while a dialog is open.
        if (dialogPhase < 0) {
            countdown--;
        }

        if (dialogPhase > 0) {
            dialogPhase--;
        }

        // Running out of time opens the dialog with choice 1 and sound 6; the same happens below
        // when countdown is exactly 0.
        if (countdown < 0) {
            countdown = 0;

            if (dialogPhase == -1) {
                dialogPhase = 13;
                dialogChoice = 1;

                syncEngine();

                playSoundEffect(6);
            }
        }

        if (flashTimer >= 0) {
            flashTimer--;
        }

        if (flashTimer == 0) {
            showPercent = true;
            for (int i = 0; i < 4; i++) {

                if ((guessDigits[i] + frameIndices[i]) % 3 == targetDigits[i]) {
                    flags[i] = true;
                    guessed += 3;
                }
            }

            // leftBound can reach 4 and cameraX -1 when every column is solved. The range tests
            // come first, so flags is never read out of range.
            while (leftBound <= 3 && flags[leftBound]) {
                leftBound++;
            }

            while (cameraX >= 0 && flags[cameraX]) {
                cameraX--;
            }

            // Each solved column adds 3, so the four columns give 0, 25, 50, 75 or 100; three
            // solved is 9 * 100 / 12 = 75. Only a full solve passes the "> 80" checks below.
            cameraY = guessed * 100 / 12;

            // calc new cursor pos
            final int ix = cursor;
            // This moves to the next unsolved column with wrapping. If all columns are solved, the
            // loop stops back at the start.
            while (flags[cursor]) {
                cursor++;
                cursor %= 4;

                if (cursor == ix) {
                    break;
                }
            }

            if (cursor != ix) {
                drawMaskPanel();
            }

        }
        // response
        if (flashTimer == 11 || flashTimer == 0 || cameraY > 80) {
            // 11 is the first frame after a confirm (set to 12, then decremented above), so
            // message 98 shows during the sweep. At 0 the result message is chosen.
            redrawMask = true;
        }

        if (redrawMask) {
            redrawMask = false;
            if (flashTimer > 0) {
                drawStatusBar(100, 98);
            } else if (cameraY > 80) {
                drawStatusBar(100, 99);
            } else {
                drawStatusBar(100, 97);
            }
        }

        screen.setClip(0, 0, 128, 149);
        screen.drawImage(backgroundImage, 0, 0, 20);

        if (blinkTimer > 0) {
            updateBlink();
        }

        if (showPercent) {
            if (cameraY > 80) {
                if (cameraY >= 100) {
                    // A full solve shows as 99% but still passes the > 80 test below.
                    cameraY = 100 - 1;
                }

                screen.setColor(0x00ff00);
            } else {
                screen.setColor(0xff0000);
            }

            screen.drawString("" + cameraY + "%", 47 - 6, 151 - 36, Graphics.RIGHT
                    | Graphics.BOTTOM);
        }

        if (flashTimer <= 0) {
            // abs(4 - countdown % 8) runs 4..0..4 over 8 ticks to pulse the outline. It holds
            // still while countdown is frozen.
            screen.setColor(Sprite.interpolateColor(0x95C2DF,
                                                    0x196FA6,
                                                    abs(4
                                                            - countdown % 8),
                                                    4));
            screen.drawRoundRect(61, barBounds[1] - 0,
                                 57, barBounds[3] + 0, 10, 10);
            screen.drawRoundRect(60, barBounds[1] - 1,
                                 59, barBounds[3] + 2, 10, 10);

        }

        // sweep animation over the bar area
        if (flashTimer > 0) {
            screen.setClip(62, 31, 56, 78);

            if (flashTimer > 6) {
                // v falls from 65 to 13 over ticks 11..7, so the bands climb from near the bottom
                // of the 31..109 area.
                final int v = (flashTimer - 6) * 78 / 6;
                screen.setColor(0x95C2DF);
                screen.fillRect(62, 31 + v, 56, 2);

                screen.setColor(0x4D9ED2);
                screen.fillRect(62, 31 + 2 + v, 56, 2);

                screen.setColor(0x196FA6);
                screen.fillRect(62, 31 + 4 + v, 56, 3);
            } else {
                // v falls from 110 to 18 over ticks 6..1, so the bands enter from above the area
                // and come down to y 86.
                final int v = flashTimer * 110 / 6;
                screen.setColor(0x196FA6);
                screen.fillRect(62, 104 - v, 56, 3);

                screen.setColor(0x4D9ED2);
                screen.fillRect(62, 104 - v + 2, 56, 2);

                screen.setColor(0x95C2DF);
                screen.fillRect(62, 104 - v + 4, 56, 2);
            }

        } else {
            screen.setClip(0, 0, 128, 149);

            // The cursor may sit on a column the last check solved; move it to the next unsolved
            // one.
            if (flags[cursor]) {
                for (int i = 0; i < 4; i++) {

                    if (!flags[(cursor + i) % 4]) {
                        cursor = (cursor + i) % 4;
                        break;
                    }
                }
            }

            if (!flags[cursor]) {
                final int y = barBounds[1] + (barBounds[3] >> 1);

                // The shown value (guess + frame) % 3 stays in 0..2 without wrapping. Each arrow
                // appears only if the value can move that way, matching the key checks below.
                if ((guessDigits[cursor] + frameIndices[cursor]) % 3 > 0) {

                    boardSprites.drawFrame(screen, 13,
                                           64 - (1 - ((countdown >> 1) & 3)),
                                           y, 0, 0, 0);
                }

                if ((guessDigits[cursor] + frameIndices[cursor]) % 3 < 2) {

                    boardSprites.drawFrame(screen, 13,
                                           116 + (2 - ((countdown >> 1) & 3)),
                                           y, 1, 0, 0);
                }

            }

            // The vertical arrows show only while the cursor can still move toward that bound.
            if (cursor > leftBound) {

                boardSprites.drawFrame(screen, 14, 90,
                                       31 - abs(1 - ((countdown >> 2) & 3)),
                                       0, 0, 0);
            }
            if (cursor < cameraX) {

                boardSprites.drawFrame(screen, 14,
                                       90,
                                       109 + abs(1 - ((countdown >> 2) & 3)),
                                       2, 0, 0);
            }

        }

        drawClock(20 * 60, 8, true, false);

        screen.setColor(0xff0000);
        if (cameraY > 80) {
            if (dialogPhase == -1) {
                dialogPhase = 33;
                dialogChoice = -1;

                syncEngine();

                playSoundEffect(7);
            }

        } else {
            if (countdown == 0 && dialogPhase == -1) {
                dialogPhase = 13;
                dialogChoice = 1;

                syncEngine();

                playSoundEffect(6);
            }

        }

        // Confirm starts the 12-tick sweep, and exit works even during a dialog. Moves and value
        // changes need an idle check and no dialog.
        if ((keyState & 0x4020) != 0 && dialogPhase < 0) {
            playSoundEffect(20);
            flashTimer = 12;
        } else if ((keyState & 0x10000) != 0) {
            exitMinigame();
            return;
        } else if (flashTimer < 0 && dialogPhase < 0) {

            final int index = cursor;
            final int data = guessDigits[cursor];

            // The first step keeps cursor >= leftBound. The loop then skips solved columns, since
            // +3 mod 4 is the same as -1.
            if ((keyState & 0x404) != 0 && cursor > leftBound) {
                cursor--;

                do {

                    if (!flags[cursor]) {
                        break;
                    }
                    cursor += 3;
                    cursor %= 4;

                } while (cursor != index);

            } else if ((keyState & 0x900) != 0 && cursor < cameraX) {
                cursor++;

                do {

                    if (!flags[cursor]) {
                        break;
                    }
                    cursor += 1;
                    cursor %= 4;

                } while (cursor != index);

            } else if (!flags[cursor]) {
                if ((keyState & 0x1010) != 0
                        && (guessDigits[cursor] + frameIndices[cursor]) % 3 > 0) {
                    // Adding 2 mod 3 decrements the value, and the > 0 guard stops it wrapping
                    // from 0 to 2.
                    guessDigits[cursor] += 2;
                    guessDigits[cursor] %= 3;
                } else if ((keyState & 0x2040) != 0
                        && (guessDigits[cursor] + frameIndices[cursor]) % 3 < 2) {
                    guessDigits[cursor] += 1;
                    guessDigits[cursor] %= 3;
                }
            }

            // drawMaskPanel repaints backBuffer, so it runs only when the cursor or a value
            // changed.
            if (cursor != index || guessDigits[cursor] != data) {
                drawMaskPanel();
            }

        }

        if (drawDialog()) {
            return;
        }

    }

    private static void drawMinigameTiles() {
        boardSprites.drawFrame(backBuffer, 40, 128 / 2,
                               72 + 2, 0, 0, 0);

        backBuffer.setClip(0, 0, 128, 149);

        // draw puzzle
        for (int i = 0; i < 16; i++) {
            // This is a 4x4 grid of 16 px cells from 43,47, drawn over board frame 40.
            final int x = 43 + (i % 4) * (16);
            final int y = 47 + (i / 4) * (16);

            int frame = 0;
            // Each piece type has 8 frames, 2 per height. Type 2 at height 1 uses frame 18, and a
            // height above 3 would reach the next type's frames.
            frame += pieceTypes[i] * 4 * 2;
            frame += heights[i] * 2;

            boardSprites.drawFrame(backBuffer, frame, x, y, 0, 0, 0);
        }

        drawLeftIcon(128);
    }

}
