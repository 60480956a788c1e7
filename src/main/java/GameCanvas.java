import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable

{

    public static int randomSeed = (int)System.currentTimeMillis();

    public static String MIDLET_VERSION_KEY = "MIDlet-Version";

    public static String RECORD_STORE_NAME = "MI3";

    public static String[] labels;

    public static int stage;

    public static int cameraYOffset;

    public static int scrollLimit;

    public static boolean assetsLoaded = false;

    public static boolean paused = false;

    public static int screenId = 0;

    public static int fadeCounter;

    public static int previousScreenId;

    public static String[] hintTexts;

    public static int frameTick = 0;

    public static int currentLevel3;

    public static int cameraSpeed;

    public static int animationStep;

    public static boolean needsRedraw = false;

    public static boolean paused2 = false;

    public static volatile boolean running = false;

    public static Sprite textFont;

    public static Sprite menuSprite;

    public static Sprite textRenderer;

    public static Sprite fontSprite;

    public static Sprite backdrop;

    public static Sprite spriteSheets[];

    public static Sprite shopPanel;

    public static Sprite infoPanel;

    public static Sprite iconSprites;

    public static GameObject camera;

    public static GameObject player;

    public static GameObject focusObject;

    public static int flashTimer2;

    public static int lastAction;

    private static int comboKeys[] = {

        262144, 524288, 2, 8, 128, 512, 524288

    };

    private static int comboIndex = 0;

    public static boolean bonusPending = false;

    public static int dialogPhase2 = 0;

    public static int countdown = 0;

    public static int speed = 1;

    public static boolean inputEnabled = true;

    public static boolean withIn = true;

    public static Image logoImage = null;

    public static int dirtyFlags = -1;

    public static int levelTable[][] = {

        {
            52, 1, 2, 4, 7, 10, 52, 46
        }, {
            4, 5, 6, 9, 25, 45, 46
        }, {
            5, 11, 13, 15, 17, 45, 46
        }, {
            52, 30, 5, 7, 31, 32, 10, 45, 46
        }, {
            36, 37, 38, 45, 46
        }, {
            39, 40, 41, 45, 46
        }, {
            33, 34, 35, 45, 46
        }, {
            42, 43, 44, 52, 46
        }, {
            52, 30, 11, 13, 32, 10, 45, 46
        }, {
            25, 26, 27, 28, 45, 46
        }
    };

    public static String currentLibName;

    public static int animTimer2;

    public static int lastKey;

    public static int libOffsets[];

    public static byte libEntries[][];

    public static InputStream libStream;

    public static boolean sfxEnabled = true;

    public static SoundPlayer soundPlayer;

    public static int blinkTick;

    public static Graphics screen;

    public static int errorCode;

    public static int stateStack[];

    public static int levelStack[];

    public static int cursorStack[];

    public static int pendingCount;

    public static int levelIndex2;

    public static int cursorPos;

    public static int currentLevel2[];

    public static int movableCount;

    public static int freeCount2;

    public static long lastSaveTime;

    public static boolean paused3;

    public static int pageCount;

    public static int animPhase;

    public static int lineOffsets[];

    public static int menuTop;

    public static int scrollPos;

    public static int bestTime;

    public static int linePhase;

    public static int scrollSpeed;

    public static int entryCount;

    public static int coinCount;

    public static int difficulty;

    public static int difficulty2;

    public static int difficulty3;

    public static int mainSelection;

    public static int savedAlternate;

    public static int correctAnswers;

    public static int attemptsA;

    public static int attemptsB;

    public static int highlightIndex;

    public static int comboCount;

    public static int bonusPoints;

    public static int bonusA;

    public static int bonusB;

    public static int penalty;

    public static int bestScores[];

    public static byte achievements[];

    public static int chainLength;

    public static int bestScore;

    public static int hintIndex;

    public static int answerTypes[];

    public static int worldUnlockMask[];

    public static int objectTypes[];

    public static boolean optionFlag = false;

    public static int currentIndex;

    public static int lastIndex;

    public static int fadeIn;

    public static int fadeOut;

    public static String currentText;

    public static String texts[];

    public static boolean scoreImproved;

    public static int fadeStep;

    public static int menuSize;

    public static int blinkTimer;

    public static int pageIndex;

    private static String dialogTitle;

    private static long lastTickTime;

    private static long lastFrameTime;

    public static Sprite titleSprites;

    public static Sprite boardSprites;

    public static Sprite tempSprites;

    public static Sprite extraSprites;

    public static Sprite clockSprite;

    public static int targetDigits[];

    public static int guessDigits[];

    public static int frameIndices[];

    public static boolean flags[];

    public static int cursor;

    public static int leftBound;

    public static int cameraX;

    public static int cameraY;

    public static final int columnOrder[] = {

        0, 1, 3, 2

    };

    public static boolean maskActive;

    public static boolean showPercent;

    public static boolean redrawMask;

    public static int flashTimer;

    public static int animTimer;

    public static int barBounds[];

    public static final int maskTable[][] = {

        {
            2, 2, 2, 2
        }, {
            1, 1, 1, 1
        }, {
            0, 0, 0, 0
        }
    };

    public static Sprite bannerSprite;

    public static int bossHp;

    public static int cachedLevel2;

    public static int lastSave;

    public static int activeIndex;

    public static final int LEVEL_DATA[][] = {

        {
            0, 1, 1, 1,
            0, 1, 0, 0,
            1, 1, 0, 1,
            1, 0, 0, 1,
        },

        {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
        },

        {
            0, 1, 0, 2,
            1, 0, 4, 2,
            0, 2, 2, 1,
            1, 2, 0, 3,
        },

        {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
        },

        {
            0, 1, 2, 1,
            1, 0, 4, 0,
            1, 1, 4, 1,
            1, 0, 0, 1,
        },

        {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
        },

        {
            0, 2, 2, 4,
            2, 0, 2, 4,
            1, 1, 1, 0,
            1, 1, 0, 1
        },

        {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
        },

        {
            4, 0, 0, 4,
            1, 1, 1, 0,
            1, 2, 1, 2,
            4, 0, 1, 0,
        },

        {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
        }
    };

    public static int pieceTypes[];

    public static int heights[];

    public static int cellFlags[][];

    public static int tileIndices[];

    public static int levelIndex;

    public static int animTick;

    public static int lastInput;

    public static int resetFlag;

    public static int answerWord;

    public static int taskBase;

    public static int dialogPhase;

    public static int dialogChoice;

    public static byte letterStep;

    public static String currentText2;

    public static String textLines[];

    public static char pendingLetter;

    public static int arcSize;

    public static boolean choiceFlags[];

    public static boolean dialogOpen;

    public static boolean dialogDone;

    public static int buttonHeld = 0;

    public static int buttonCount = 0;

    public static int inputMask = -1;

    public static int lastScore = 0;

    public static int jumpTicks = 0;

    public static int fallTicks = 0;

    public static int checkpoint = -1;

    public static int bannerTimer;

    public static int scoreFlashTimer = 0;

    public static GameObject entityList[];

    public static int freeCount;

    public static GameObject actors[];

    public static int recycleCount;

    public static GameObject activeObjects[];

    public static int activeCount;

    public static GameObject itemList[];

    public static int particleCount;

    public static GameObject coinObjects[];

    public static int coinObjectCount;

    public static GameObject enemyObjects[];

    public static int enemyObjectCount;

    public static GameObject hazardObjects[];

    public static int hazardCount;

    public static GameObject springObjects[];

    public static int springCount;

    public static GameObject blockObjects[];

    public static int blockCount;

    public static GameObject doorObjects[];

    public static GameObject keyObjects[];

    public static int keyCount;

    public static boolean mapDirty;

    public static byte currentTiles[];

    public static byte tileSets[][] = new byte[4][];

    public static int mapCols;

    public static int mapHeight;

    public static int mapSize;

    public static short tileIndexToValue[];

    public static byte tileMap[];

    public static Image skyImages[];

    public static int currentLevel = -1;

    public static int cachedObjectData[][];

    public static int cachedCount;

    public static int cachedLevel = -1;

    public static int savedTicksCache;

    public static int cameraX2 = -1;

    public static int cameraY2 = -1;

    public static boolean cameraSnap = false;

    public static int cameraMode = 0;

    public static int cameraParams[] = new int[12];

    public static boolean loadingObjects;

    public static int objectIdCounter;

    public static int savedListSize;

    public static int savedObjectIds[] = new int[232];

    public static int savedObjectCount;

    public static int savedActiveIds[] = new int[232];

    public static int objectDataPos;

    public static byte levelData[] = null;

    public static byte levelHeader[];

    public static boolean cameraLocked;

    public static boolean cinematicSkip;

    public static int cameraMode2;

    public static int taskStep;

    public static int scriptStart;

    public static int scriptEnd;

    public static int scriptPos;

    public static int scriptLine;

    public static int waitTicks;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int stepX;

    public static int stepY;

    public static int stepCount;

    public static GameObject taskObjects[];

    public static int taskVars[];

    public static int pendingTaskId;

    public static int repaintTicks;

    public static int timeoutTicks = 0x28;

    public static boolean dirtyFlag;

    public static int heroStartX;

    public static int heroStartY;

    public static int pushRightTicks = 0;

    public static int pushLeftTicks = 0;

    public static int pushDownTicks = 0;

    public static int pushUpTicks = 0;

    public static Image backgroundImage;

    public static Graphics backBuffer;

    public static int lastKeyA;

    public static int lastKeyB;

    public static int focusY = 0;

    public static int focusX = 0;

    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    private static int dirtyLeft;

    private static int dirtyTop;

    private static int dirtyRight;

    private static int dirtyBottom;

    public static int camX;

    public static int camY;

    public static int shakeX;

    public static int shakeY;

    public static boolean viewChanged = true;

    public static int animSeed = 0;

    public static int heldKeys;

    public static int keyState;

    public static int keysPressed;

    public static int keysReleased;

    public static int inputLock;

    public static byte stringBytes[][] = new byte[5][];

    public static short stringOffsets[][] = new short[5][];

    static
    {
        String[] mimeTypes = {"", "audio/x-wav", "audio/midi"};
        // errorCode starts at -1 so advanceProgress counts nothing before loading begins.
        errorCode = -1;
        stateStack = new int[8];
        levelStack = new int[8];
        cursorStack = new int[8];
        pendingCount = -1;
        pageCount = 1;
        bestScores = new int[11];
        achievements = new byte[11];
        answerTypes = new int[] {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        worldUnlockMask = new int[] {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        objectTypes = new int[] {0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        entryCount = 1;
        coinCount = 1;
        difficulty2 = 0;
        // answerTypes must already be assigned here. With difficulty2 at 0, difficulty3 starts as
        // 3.
        difficulty3 = answerTypes[difficulty2];
        menuSize = 2;
        blinkTimer = 2;
        barBounds = new int[4];
    }

    public GameCanvas()

    {
        // The canvas is made current before the game thread starts, so the first repaint calls
        // from run() already target this screen.
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Stops any playing sound, and re-shows the canvas only if showPauseScreen asked for it, then
     * queues a repaint.
     */
    public final void updateDisplay()
    {
        syncEngine();
        if (needsRedraw)
        {
            needsRedraw = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        repaint();
    }

    public static void showPauseScreen()
    {
        syncEngine();
        // Makes the next updateDisplay call setCurrent again to bring the canvas back.
        needsRedraw = true;
    }

    public static void shutdown()
    {
        // Sound is stopped and the player released before the display is cleared.
        syncEngine();
        if (soundPlayer != null)
        {
            SoundPlayer.release();
        }
        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }

    /**
     * Called when the canvas is hidden. It halts the frame loops, stops sound, drops all key state
     * and forces a full redraw once the canvas returns.
     */
    public final void hideNotify()
    {
        paused2 = true;
        syncEngine();
        keyState = 0;
        dirtyFlags = -1;
        inputMask = -1;
        resetInput(1);
        switch (screenId)
        {
        default:
            break;

        case 16:
        case 19:
        case 30:
        case 31:
        case 32:
        case 33:
            // While dialogPhase2 is non-zero the screen is left as it is, so the current state is
            // not pushed a second time.
            if (dialogPhase2 != 0)
            {
                return;
            }
            // The current state is pushed and the screen id is saved before switching to screen
            // 17, so that screen can return to where play stopped.
            pushState();
            previousScreenId = screenId;
            screenId = 17;
            loadLevel(3, 1);
            // This return keeps these screens from also reaching the minigame branch.
            return;

        case 23:
        case 24:
        case 25:
            pauseMinigame();
            break;
        }
    }

    public final void showNotify()
    {
        // Clearing paused2 lets run() and runTimedLoop() repaint again. keyState is cleared so no
        // press from before the hide is acted on.
        paused2 = false;
        keyState = 0;
    }

    /**
     * Repaints frames + 1 times, because count starts at -1, with at least delayMs between
     * repaints. For example, (5, 100) gives 6 frames over about 0.6 s. While paused2 is set it
     * spins without counting frames.
     */
    private void runTimedLoop(int frames, int delayMs)
    {
        long startTime = System.currentTimeMillis();
        long count = -1L;
        while (count < (long)frames)
        {
            Thread.yield();
            if (paused2)
            {
                continue;
            }
            repaintNow();
            count++;
            long elapsed;
            do
            {
                Thread.yield();
            }
            while ((elapsed = System.currentTimeMillis() - startTime) < (long)delayMs && elapsed >= 0L);
            // The start time is taken after the wait, so time spent in the repaint is not
            // subtracted from the next delay.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Game thread: runs the intro and loading, then one frame per tick until screenId becomes 0.
     * It then saves state and destroys the MIDlet.
     */
    public final void run()
    {
        try
        {
            Thread.yield();
            runIntro();
            long currentTimeMillis = 0L;
            blinkTick = 0;
            while (screenId != 0) 
            {
                Thread.yield();
                // While hidden, the loop only yields. No frame is drawn and inputLock does not
                // count down.
                if (paused2)
                {
                    continue;
                }
                if (inputLock > 0)
                {
                    // inputLock counts down once per drawn frame, not per millisecond.
                    inputLock--;
                }
                long l;
                currentTimeMillis = System.currentTimeMillis();
                repaintNow();
                do
                {
                    l = System.currentTimeMillis() - currentTimeMillis;
                    Thread.yield();
                }
                while (l >= 0L && l < (long)((speed * 0x3e8) / 0xc));
            }
            // screenId 0 is the only normal way out of the loop, and state is persisted before the
            // app is destroyed.
            persistState(true);
            GloftMI3.instance.destroyApp(true);
            return;
        }
        catch (Exception exception)
        {
            System.out.println("error in main");
            exception.printStackTrace();
            return;
        }
    }

    private void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics)
    {
        System.out.println((new StringBuffer()).append("_nGameState====================++").append(screenId).toString());
        // The running flag makes a nested or overlapping paint return at once, so a frame's update
        // never runs twice at the same time.
        if (running)
        {
            return;
        }
        running = true;
        // Keys held now but not held last frame. These are the presses that are new this frame.
        // For example, held 0b0110 and now 0b0011 gives keyState 0b0001.
        keyState = ~heldKeys & keysPressed;
        heldKeys = keysPressed;
        if (paused2)
        {
            running = false;
            return;
        }
        screen = graphics;
        screen.setClip(0, 0, 128, 149);
        try
        {
            System.currentTimeMillis();
            switch (screenId)
            {
            default:
                break;

            case 2:
            {
                clearScreen();
                break;
            }

            case 33:
            {
                updatePauseMenu();
                break;
            }

            case 1:
            {
                drawMapScreen();
                break;
            }

            case 10:
            {
                updateScrollText();
                break;
            }

            case 29:
            {
                updateStoryText();
                break;
            }

            case 12:
            {
                runMenuFrame();
                break;
            }

            case 17:
            {
                updateMenuScreen();
                break;
            }

            case 30:
            case 31:
            case 32:
            {
                runLevelScreen();
                break;
            }

            case 6:
            {
                runPlayFrame();
                break;
            }

            case 39:
            case 40:
            {
                drawSplash();
                break;
            }

            case 16:
            {
                updateGame();
                break;
            }

            case 4:
            {
                drawLoadScreen();
                break;
            }

            case 7:
            {
                drawHighScores();
                break;
            }

            case 36:
            {
                runLoadStep();
                break;
            }

            case 37:
            {
                runSecondLoadStep();
                break;
            }

            case 23:
            {
                updateMinigame();
                break;
            }

            case 24:
            {
                updateFrame();
                break;
            }

            case 25:
            {
                updateMinigame2();
                break;
            }

            case 15:
            {
                updateLoading();
                break;
            }

            case 38:
            {
                scoreStage();
                break;
            }

            case 9:
            {
                updateHelpPages();
                break;
            }

            case 21:
            {
                drawDialogScreen();
                break;
            }

            case 20:
            {
                updateTransition();
                break;
            }

            case 26:
            case 27:
            case 28:
            {
                drawTransition();
                break;
            }

            case 19:
            {
                drawScoreScreen();
                break;
            }
            }
            // Releases are applied only after the frame, so a key pressed and released between two
            // paints is still seen as held for one frame.
            if (keysReleased != 0)
            {
                keysPressed &= ~keysReleased;
            }
            keysReleased = 0;
            // screen is only valid during paint. Clearing it stops later code from drawing through
            // a stale Graphics.
            screen = null;
            running = false;
            return;
        }
        catch (Exception exception)
        {
            System.out.println("paint()");
            exception.printStackTrace();
            return;
        }
    }

    // Linear congruential generator; returns the upper 16 bits of the new seed.
    public static int nextRandom()
    {
        randomSeed = 1664525 * randomSeed + 0x3c6ef35f;
        return randomSeed >>> 16;
    }

    /**
     * abs(Integer.MIN_VALUE) stays negative, because negating it overflows back to itself.
     */
    public static int abs(int i)
    {
        if (i > 0)
        {
            return i;
        }
        else
        {
            return -i;
        }
    }

    private void drawSplash()
    {
        try
        {
            screen.setColor(16777215);
            screen.fillRect(0, 0, 176, 204);
            // The logo is loaded from a resource on every frame of its screen. Any load or draw
            // failure is swallowed, which leaves only the white fill.
            if (screenId == 39)
            {
                logoImage = Image.createImage("/mon.png");
                screen.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, 0);
            }
            if (screenId == 40)
            {
                logoImage = Image.createImage("/sina.png");
                screen.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, 0);
            }
        }
        catch (Exception exception)
        {
            return;
        }
    }

    // Library header: 16-bit entry count, then one 32-bit little-endian offset per entry.
    public static void openLibrary(String s, boolean flag)
    {
        // Any library still open is closed first, so only one stream and one offset table exist at
        // a time.
        closeLibrary();
        currentLibName = s;
        try
        {
            libStream = "".getClass().getResourceAsStream(s);
            // The entry count is little-endian. For example, the bytes 0x03, 0x01 give 259.
            animTimer2 = libStream.read() & 0xff;
            animTimer2 += (libStream.read() & 0xff) << 8;
            libOffsets = new int[animTimer2];
            for (int i = 0; i < animTimer2; i++)
            {
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }
            // With flag set, every entry is read into memory in order and the stream is closed.
            // The data is assumed to begin right after the offset table. An entry's size is the
            // next offset minus its own, so the last offset only marks the end, and count - 1
            // entries exist.
            if (flag)
            {
                libEntries = new byte[animTimer2][];
                for (int j = 0; j < animTimer2 - 1; j++)
                {
                    int k;
                    // Zero-size entries are left null.
                    if ((k = libOffsets[j + 1] - libOffsets[j]) > 0)
                    {
                        libEntries[j] = new byte[k];
                        libStream.read(libEntries[j]);
                    }
                }

                libStream.close();
                libStream = null;
                System.gc();
            }
            else
            {
                // Without caching, the stream stays open and lastKey marks the first entry that
                // can still be read.
                lastKey = 0;
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("Lib_Open(").append(s).append(")").toString());
            exception.printStackTrace();
        }
        System.gc();
    }

    public static void closeLibrary()
    {
        if (libStream != null)
        {
            try
            {
                libStream.close();
                libStream = null;
            }
            catch (Exception exception)
            {
                System.out.println("Lib_Close()");
                exception.printStackTrace();
            }
        }
        // Zeroing the count makes getLibraryEntry and releaseLibraryEntry reject every index until
        // the next open.
        currentLibName = null;
        libOffsets = null;
        libEntries = (byte[][])null;
        animTimer2 = 0;
        System.gc();
    }

    /**
     * Only affects a cached library. It drops the library's reference to one entry, so that entry
     * can be collected once no caller holds it.
     */
    private static void releaseLibraryEntry(int i)
    {
        if (i < 0 || i >= animTimer2 - 1 || libEntries == null)
        {
            return;
        } else
        {
            libEntries[i] = null;
            System.gc();
            return;
        }
    }

    // Without cached entries the stream is read forward only, so entries must be requested in ascending order.
    public static byte[] getLibraryEntry(int index, boolean flag)
    {
        byte buf[] = null;
        // Valid indexes run from 0 to count - 2, because the last offset only closes the previous
        // entry. Out-of-range and zero-size entries return null.
        if (index < 0 || index >= animTimer2 - 1)
        {
            return null;
        }
        int k;
        if ((k = libOffsets[index + 1] - libOffsets[index]) == 0) {
            return null;
        }
        if (libEntries == null)
        {
            try
            {
                // Entries before lastKey have already been passed on the stream and cannot be read
                // again.
                if (index < lastKey)
                {
                    return null;
                }
                int i1;
                // Skips from the end of the last entry read to this one. For example, with offsets
                // {0, 10, 30, 45}, after reading entry 0 a request for entry 2 skips 30 - 10 = 20
                // bytes and reads 15.
                if ((i1 = libOffsets[index] - libOffsets[lastKey]) > 0)
                {
                    libStream.skip(i1);
                }
                buf = new byte[k];
                libStream.read(buf);
                lastKey = index + 1;
            }
            catch (Exception exception)
            {
                System.out.println((new StringBuffer()).append("Lib[").append(currentLibName).append("]->GetData(").append(index).append(", ").append(flag).append(")").toString());
                exception.printStackTrace();
            }
            System.gc();
        }
        else
        {
            // A cached library returns its own stored array, so a caller that changes it changes
            // the library's copy. The flag argument is used only in the error message.
            buf = libEntries[index];
            return buf;
        }
        return buf;
    }

    private static void applyEngineFlags(boolean flag, boolean flag1, boolean flag2)
    {
        if (soundPlayer != null) {
            soundPlayer.configure(flag, flag1, flag2);
        }
    }

    public static void playSoundEffect(int i)
    {
        // Negative ids, and any id while effects are turned off, are ignored.
        if (!sfxEnabled || i < 0)
        {
            return;
        }
        if (soundPlayer != null) {
            SoundPlayer.play(i);
        }
    }

    /**
     * Stops the current sound. Without a sound player this does nothing.
     */
    private static void syncEngine()
    {
        if(soundPlayer != null)
        {
            soundPlayer.stopSound();
            return;
        } else
        {
            return;
        }
    }

    private static boolean isEngineBusy()
    {
        if (soundPlayer != null)
        {
            return SoundPlayer.isPlaying();
        } else
        {
            return false;
        }
    }

    private static void initResources()
    {
        try
        {
            // Shared caches are cleared before the new sound player and its thread are created.
            GameObject.cache = null;
            Sprite.cacheState[0] = 0;
            SoundPlayer.currentSound = -1;
            soundPlayer = new SoundPlayer();
            Thread thread;
            (thread = new Thread(soundPlayer)).start();
            System.gc();
            backgroundImage = Image.createImage(0x8f, 0x95);
            backBuffer = backgroundImage.getGraphics();
            // The library is opened with caching, so entries can be fetched out of order, for
            // example entry 5 before entries 3 and 4.
            openLibrary("/d1", true);
            // Entry 0 becomes the shared sprite data before any sprite is loaded from the same
            // library.
            Sprite.sharedData = getLibraryEntry(0, false);
            textFont = new Sprite();
            textFont.load(getLibraryEntry(1, false), 0);
            textRenderer = new Sprite();
            textRenderer.load(getLibraryEntry(2, false), 0);
            textRenderer.computeLineHeight();
            menuSprite = new Sprite();
            menuSprite.load(getLibraryEntry(5, false), 0);
            loadStrings(0, getLibraryEntry(3, false), getLibraryEntry(4, false));
            closeLibrary();
        }
        catch (Exception exception)
        {
            System.out.println("init_first");
            exception.printStackTrace();
        }
    }

    private void runIntro()
    {
        // Boot sequence: two logo screens, screen 1, screen 2, loading on screen 4, then play on
        // screen 6. Each sprite is dropped once the screens that follow no longer draw it.
        setFullScreenMode(true);
        initResources();
        screenId = 39;
        System.currentTimeMillis();
        runTimedLoop(5, 100);
        logoImage = null;
        System.gc();
        screenId = 40;
        System.currentTimeMillis();
        runTimedLoop(5, 100);
        logoImage = null;
        System.gc();
        screenId = 1;
        System.currentTimeMillis();
        repaintNow();
        runTimedLoop(15, 100);
        textFont = null;
        System.gc();
        screenId = 2;
        animPhase = 0;
        System.currentTimeMillis();
        System.currentTimeMillis();
        repaintNow();
        runTimedLoop(2, 100);
        menuSprite = null;
        System.gc();
        System.currentTimeMillis();
        screenId = 4;
        loadMenuData();
        screenId = 6;
        // The effects setting is kept in i (1 when on, 2 when off), and effects stay muted while
        // level 7 loads.
        int i = sfxEnabled ? 1 : 2;
        sfxEnabled = false;
        loadLevel(7, i);
        resetInput(2);
    }

    private void loadMenuData()
    {
        // State is restored before any resources are loaded. The value returned by getAppProperty
        // is not used.
        persistState(false);
        ((MIDlet)GloftMI3.instance).getAppProperty(MIDLET_VERSION_KEY);
        // Setting errorCode to 0 turns on advanceProgress. Each call then adds one step, so this
        // method ends with errorCode at 6.
        errorCode = 0;
        openLibrary("/d2", true);
        advanceProgress();
        for (int i = 0; i < 4; i++) {
            // tileSets keeps entries 5 to 8 referenced, so they stay usable after closeLibrary
            // drops the library's table.
            tileSets[i] = getLibraryEntry(5 + i, false);
        }

        advanceProgress();
        loadStrings(1, getLibraryEntry(1, false), getLibraryEntry(2, false));
        // Entries 1 to 4 are released as soon as loadStrings has used them, to lower peak memory
        // while loading.
        releaseLibraryEntry(1);
        releaseLibraryEntry(2);
        advanceProgress();
        loadStrings(2, getLibraryEntry(3, false), getLibraryEntry(4, false));
        releaseLibraryEntry(3);
        releaseLibraryEntry(4);
        GameCanvas.hintTexts = new String[5];
        GameCanvas.hintTexts[0] = "";
        GameCanvas.hintTexts[1] = ".";
        GameCanvas.hintTexts[2] = "..";
        GameCanvas.hintTexts[3] = "...";
        // String 107 comes from table 2, so this must follow the loadStrings call for that table.
        GameCanvas.hintTexts[4] = getString(2, 107);
        advanceProgress();
        fontSprite = new Sprite();
        fontSprite.load(getLibraryEntry(0, false), 0);
        fontSprite.computeLineHeight();
        closeLibrary();
        advanceProgress();
        advanceProgress();
        System.currentTimeMillis();
        System.gc();
        runTimedLoop(4, 100);
    }

    /**
     * Counts one loading step and repaints at once so the loading screen shows it. It does nothing
     * while errorCode is negative, as it is from the static initialiser until loadMenuData runs.
     */
    private void advanceProgress()
    {
        if (errorCode >= 0)
        {
            errorCode++;
            repaintNow();
        }
    }
}
