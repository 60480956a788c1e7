/*
 * Runs a whole MIDP game from static state on one canvas. run() plays the intro and then repaints
 * at a fixed frame period until screenId becomes 0, and paint() turns the raw key masks into this
 * frame's new presses before calling the update-and-draw method of the current screen. The screens
 * are splashes, menus, a mission browser, a briefing, side-scrolling play, three timed minigames
 * and result pages; they change by setting screenId, and nested menus use pushState and popState,
 * which save and restore screen, menu row and cursor together. Assets come from resource libraries
 * read by openLibrary and getLibraryEntry, text from tables built by loadStrings, and menus are
 * baked once into backgroundImage and then copied to the screen each frame, while play uses the
 * same image as a wrapping ring of map tiles. Settings, unlocks and best scores are kept in one
 * record through persistState.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all screens share one set of state and any method may change the
 * current screen; the instance receives the paint, key and visibility callbacks and runs the game
 * thread.
 */
public final class GameCanvas extends Canvas implements Runnable

{

    /**
     * Seed of the generator in nextRandom, taken from the clock at class load so each run draws
     * another sequence.
     */
    public static int randomSeed = (int)System.currentTimeMillis();

    /**
     * Application property whose value's hash opens the saved record; a record written under
     * another value is not read back, and the defaults stay.
     */
    public static String MIDLET_VERSION_KEY = "MIDlet-Version";

    /**
     * Name of the record store that persistState keeps its single record in.
     */
    public static String RECORD_STORE_NAME = "MI3";

    /**
     * Strings cached on a screen's first frame. The high score screen fills 15 (three column
     * headings, the locked text, the total label, then the ten grade names); the reward screens
     * fill one.
     */
    public static String[] labels;

    /**
     * Wave id being fought, 0 when none; updateObjects moves it on to the next wave id or back to
     * 0 when a wave has no live member left.
     */
    public static int currentWave;

    /**
     * Extra vertical offset in 8.8 world units added to the camera when the ring and the
     * background are drawn; resumePlay sets it back to 0.
     */
    public static int cameraYOffset;

    /**
     * Rows the held background loops over, from levelData[6] << 12, which is rows times 16 pixels
     * times 256 in 8.8 units.
     */
    public static int scrollLimit;

    /**
     * While set, the auto-scrolling player's view stops climbing and eases to waveViewTop, as it
     * does while a wave is being fought.
     */
    public static boolean assetsLoaded = false;

    /**
     * While set, updateObjects moves cameraYOffset on each frame; it is cleared once the last wave
     * empties.
     */
    public static boolean waveScrolling = false;

    /**
     * The screen paint draws this frame. run() leaves its loop when it becomes 0, which
     * handleAction does for item 37.
     */
    public static int screenId = 0;

    /**
     * Screen that showDialog and isSceneMissing lead back to once they are done.
     */
    public static int returnScreenId;

    public static int previousScreenId;

    /**
     * Five texts for drawLoadingLabel set by loadMenuData: zero to three dots, then string 107 of
     * table 2.
     */
    public static String[] loadingTexts;

    /**
     * Per-screen frame counter. Entering a screen sets it to 0, so the first paint sees 1 and
     * bakes that screen's background.
     */
    public static int frameTick = 0;

    /**
     * Row of menuTable now in menuItems; pushState saves it and popState loads it back with its
     * cursor.
     */
    public static int currentMenu;

    /**
     * Climb per frame of the auto-scrolling view in 8.8 units, levelData[5] << 4, so a header byte
     * of 16 gives one pixel a frame.
     */
    public static int cameraSpeed;

    public static int animationStep;

    /**
     * Set by showPauseScreen and leaveMinigame and cleared by whichever of updateDisplay and
     * updateGame sees it first: the first makes the canvas current again, the second blacks the
     * screen and marks the whole HUD for repaint.
     */
    public static boolean needsRedraw = false;

    /**
     * Set in hideNotify and cleared in showNotify; while it is set paint returns at once and
     * neither loop counts or draws frames.
     */
    public static boolean canvasHidden = false;

    /**
     * Re-entry guard of paint, which the game thread drives through serviceRepaints; volatile so a
     * value set on one thread is seen on another.
     */
    public static volatile boolean running = false;

    /**
     * Font loaded by initResources from /d1 entry 1 and dropped by runIntro after the opening
     * caption.
     */
    public static Sprite textFont;

    /**
     * Art from /d1 entry 5, dropped by runIntro once the title screen has shown.
     */
    public static Sprite menuSprite;

    /**
     * Small text font from /d1 entry 2, used by most screens; some screens change its lineHeight
     * and put it back with computeLineHeight.
     */
    public static Sprite textRenderer;

    /**
     * Larger text font from /d2 entry 0, used for titles, menu items and the minigame banners.
     */
    public static Sprite fontSprite;

    public static Sprite backdrop;

    /**
     * The mission's 21 sheets from its level pack: sheet 0 is the player's, 17 and 18 the two
     * HUDs, 14 the message icon. A partial releaseResources keeps sheet 0.
     */
    public static Sprite spriteSheets[];

    public static Sprite shopPanel;

    public static Sprite infoPanel;

    /**
     * Panel and mission art from /d2 entry 9, loaded by loadMenuArt. releaseResources drops it,
     * and isSceneMissing tests it to decide whether screen 37 must load it again.
     */
    public static Sprite iconSprites;

    /**
     * Holds the view: x and y are the negated world scroll in 8.8 units, viewBounds the visible
     * box and attributes the activity box that paintPlayfield sets each frame.
     */
    public static GameObject camera;

    /**
     * The player object, made by loadMission as type 20510 for missions of kind 1 and 18954 for
     * the others.
     */
    public static GameObject player;

    /**
     * When set and no banner runs, updateCamera centres the view on this object instead of the
     * player.
     */
    public static GameObject focusObject;

    /**
     * While positive, paintPlayfield fills the play area with white in place of the objects and
     * counts it down by one a frame.
     */
    public static int whiteFlashTimer;

    /**
     * Script event replayed by leaveMinigame after a won minigame; 0 means none, and leaveMinigame
     * clears it.
     */
    public static int minigameLink;

    private static int comboKeys[] = {

        262144, 524288, 2, 8, 128, 512, 524288

    };

    private static int comboIndex = 0;

    /**
     * While set, the key with mask 8 refills the player's health during play.
     */
    public static boolean bonusPending = false;

    /**
     * 0 during play, 1 once the player is down and the retry panel shows; hideNotify leaves the
     * screen alone while it is not 0.
     */
    public static int deathPanelState = 0;

    /**
     * Time left in a minigame in ticks, set from a base over 5 + difficulty and drawn by
     * drawClock.
     */
    public static int countdown = 0;

    /**
     * 1 or 2, toggled by 3 - speed. The frame period in run is speed * 1000 / 12 ms: 83 ms at 1
     * and 166 ms at 2.
     */
    public static int speed = 1;

    public static boolean inputEnabled = true;

    public static boolean withIn = true;

    /**
     * The splash image drawn by drawSplash, dropped after each splash.
     */
    public static Image logoImage = null;

    /**
     * Redraw request of the current screen: -1 asks for everything, 0 for nothing. Most screens
     * rebake their background while it is not 0, and the timed dialog reads bits 1 and 2.
     */
    public static int dirtyFlags = -1;

    /**
     * One row per menu: the title id (52 for none), the items, then the left and right soft-key
     * labels (52 for none), so loadMenu counts length - 3 items. Entries are string ids of table 1
     * and also the action codes handleAction switches on. Example: row 7 has title 42, items 43
     * and 44, no left label and right label 46.
     */
    public static int menuTable[][] = {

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

    /**
     * Resource name of the open library, kept for error messages.
     */
    public static String currentLibName;

    /**
     * Entries in the library header. Entry i runs from offset i to offset i + 1, so entries 0 to
     * libEntryCount - 2 can be read.
     */
    public static int libEntryCount;

    /**
     * First entry still ahead on the open stream when entries are not cached.
     */
    public static int nextLibEntry;

    /**
     * Offsets read from the header, one per entry.
     */
    public static int libOffsets[];

    /**
     * Bytes of each entry when the library was opened with caching, else null; empty entries stay
     * null.
     */
    public static byte libEntries[][];

    /**
     * Stream of the open library; null once cached entries are read in or the library is closed.
     */
    public static InputStream libStream;

    /**
     * Sound effects switch; playSoundEffect drops requests while it is false.
     */
    public static boolean sfxEnabled = true;

    /**
     * Player of sound and music, run on a thread of its own started by initResources.
     */
    public static SoundPlayer soundPlayer;

    /**
     * Frame counter for blinking: updateMenuScreen blinks the selected item with it and
     * updateObjects counts it outside slow motion; the reward screens also keep their text scroll
     * period in it.
     */
    public static int blinkTick;

    /**
     * Graphics of the paint in progress. paint sets it and clears it at the end, so the screen
     * methods may draw to it only from inside paint.
     */
    public static Graphics screen;

    /**
     * -1 before loading, then the count of loading steps, up to 6, that drawLoadScreen shows as a
     * bar.
     */
    public static int loadProgress;

    /**
     * Screen, menu row and cursor saved by pushState, eight deep, with stackTop the top index (-1
     * when empty).
     */
    public static int screenStack[];

    public static int menuStack[];

    public static int cursorStack[];

    public static int stackTop;

    public static int levelIndex2;

    /**
     * Selected item, from 1 to menuItemCount, as menuItems[0] is the title.
     */
    public static int cursorPos;

    /**
     * The menuTable row itself, not a copy, so a change to one of its entries stays in the table.
     */
    public static int menuItems[];

    /**
     * Selectable items: the row length less the title and the two soft keys.
     */
    public static int menuItemCount;

    public static int freeCount2;

    public static long lastSaveTime;

    /**
     * Which row the mission panel shows for a kind-1 mission: false the difficulty, true the
     * speed; the up and down sets switch it.
     */
    public static boolean speedRowShown;

    public static int lastHelpPage;

    /**
     * Help page shown; on the title screen the width step of the rule.
     */
    public static int animPhase;

    /**
     * Y of each of the 108 credit lines, -1 for the spacer lines that draw nothing.
     */
    public static int lineOffsets[];

    /**
     * Height of the credits in pixels, after which scrollPos loops to 0.
     */
    public static int scrollTextHeight;

    public static int scrollPos;

    /**
     * Last 8-pixel row of the credits drawn into the ring, -1 to draw again from the top.
     */
    public static int lastDrawnRow;

    /**
     * Strip of the 17-strip ring that the last row went into.
     */
    public static int linePhase;

    /**
     * Credit scroll speed in 1/256 pixels a frame.
     */
    public static int scrollSpeed;

    /**
     * Count of playable missions, 1 to 10; missions with an index below it may be started.
     */
    public static int unlockedMissions;

    public static int coinCount;

    /**
     * 0 to 2. Minigame clocks start at a base over 5 + difficulty, and scoreStage multiplies the
     * total by 1 + difficulty.
     */
    public static int difficulty;

    /**
     * (mainSelection + 1) % 10, so the tenth mission has number 0; screens map it back with
     * (missionNumber + 9) % 10.
     */
    public static int missionNumber;

    public static int missionKind;

    /**
     * Mission index 0 to 9 chosen in the browser; it is also saved.
     */
    public static int mainSelection;

    public static int selectedMissionKind;

    /**
     * Hits counted against shotsFired for the accuracy part of the score.
     */
    public static int shotsHit;

    public static int shotsFired;

    /**
     * Added into shotsFired when the mission is scored.
     */
    public static int attemptsB;

    public static int highlightIndex;

    /**
     * Guards put down, scored against guardTotal.
     */
    public static int guardsBeaten;

    public static int bonusPoints;

    public static int bonusA;

    public static int bonusB;

    /**
     * Retries from the death panel, 2000 points off each.
     */
    public static int penalty;

    /**
     * Best score per mission, with the total of the unlocked ones in entry 10.
     */
    public static int bestScores[];

    /**
     * Best grade per mission, 1 to 4, with the lowest of them in entry 10.
     */
    public static byte bestGrades[];

    /**
     * The mission's final score after scoreStage; in the hack minigame, the count of letters typed
     * of the chosen word.
     */
    public static int chainLength;

    /**
     * Grade of the last scored mission, 1 to 4; string 82 + grade of table 2 names it.
     */
    public static int missionGrade;

    public static int hintIndex;

    /**
     * Kind of each mission index. Kind 1 makes the auto-scrolling player and scores attributes 21
     * and 22; kind 2 draws the player with remap 0.
     */
    public static int missionKinds[];

    public static int worldUnlockMask[];

    /**
     * Type word for each kind byte of a level record; parseLevelObjects checks its value shifted
     * right by 8 against 1046.
     */
    public static int objectTypes[];

    public static boolean optionFlag = false;

    /**
     * Briefing page shown, from -1 before the first up to lastIndex.
     */
    public static int currentIndex;

    public static int lastIndex;

    /**
     * Characters of the page revealed so far; revealTicks is the frame at which the page should be
     * whole, three per word.
     */
    public static int revealedChars;

    public static int revealTicks;

    public static String currentText;

    /**
     * Pages of the briefing, built by wrapText.
     */
    public static String texts[];

    public static boolean scoreImproved;

    /**
     * Result page 0 to 2; lastResultPage is the highest.
     */
    public static int resultPage;

    public static int lastResultPage;

    /**
     * On the high score screen the page count less one; in the mask game the flash count set by
     * prepareMaskGame.
     */
    public static int blinkTimer;

    /**
     * High score page, 0 to 2.
     */
    public static int pageIndex;

    /**
     * Text shown by both dialog screens.
     */
    private static String dialogTitle;

    private static long lastTickTime;

    private static long lastFrameTime;

    /**
     * Minigame art loaded by runLoadStep: the title, the board, the mask game's faces, the hack
     * game's letters and the clock digits.
     */
    public static Sprite titleSprites;

    public static Sprite boardSprites;

    public static Sprite faceSprites;

    public static Sprite letterSprites;

    public static Sprite clockSprite;

    /**
     * Mask game, per column: the target, the guess and the shift added for display, all 0 to 2;
     * flags marks solved columns.
     */
    public static int targetDigits[];

    public static int guessDigits[];

    public static int columnOffsets[];

    public static boolean flags[];

    /**
     * Mask game column or route game cell under the cursor.
     */
    public static int cursor;

    /**
     * Mask game: the lowest unsolved column; the cursor does not move below it.
     */
    public static int leftBound;

    /**
     * Mask game: the highest unsolved column, starting at 3; the cursor does not move above it.
     */
    public static int cameraX;

    /**
     * Mask game: percent of columns solved, 25 per column.
     */
    public static int cameraY;

    /**
     * Order the mask columns are drawn in: column 3 before column 2.
     */
    public static final int columnOrder[] = {

        0, 1, 3, 2

    };

    /**
     * Set by each minigame's prepare method; the hack game uses it to repaint its status bar once.
     */
    public static boolean maskActive;

    /**
     * Set by the first check, after which the percentage shows.
     */
    public static boolean showPercent;

    public static boolean redrawMask;

    /**
     * Mask game check sweep: 12 counting down to 0, -1 when idle.
     */
    public static int checkTimer;

    public static int animTimer;

    /**
     * Frame bounds from getFrameBounds; drawMaskPanel turns entry 1 into the selection bar's top
     * and entry 3 into its height, in pixels.
     */
    public static int barBounds[];

    /**
     * Target value of each column for mask levels 0 to 2.
     */
    public static final int maskTable[][] = {

        {
            2, 2, 2, 2
        }, {
            1, 1, 1, 1
        }, {
            0, 0, 0, 0
        }
    };

    /**
     * Route game cursor frame, tinted by its palette.
     */
    public static Sprite bannerSprite;

    /**
     * Route game pulse: flowStep / 2 is the depth highlighted, maxFlowDepth the deepest link
     * traced this frame.
     */
    public static int flowStep;

    public static int maxFlowDepth;

    /**
     * Route game reset sequence: -1 when idle, else frames left of the 32-frame sequence;
     * resetCell is the type-4 cell that started it.
     */
    public static int resetTicks;

    public static int resetCell;

    /**
     * Route boards in pairs: row 2k holds the piece type of each of the 16 cells, row 2k + 1 their
     * starting rotations, read row by row. handleAction picks levelIndex with nextRandom() % 3,
     * which selects pair 0, 1 or 2.
     */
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

    /**
     * Route game per cell: piece type 0 to 4, rotation 0 to 3, and four side flags built by
     * setCellFlags; visitedCells marks the cells traced this frame.
     */
    public static int pieceTypes[];

    public static int pieceRotations[];

    public static int cellFlags[][];

    public static int visitedCells[];

    /**
     * Level of the minigame, 0 to 2: the maskTable row, the face frame and the route board pair.
     */
    public static int levelIndex;

    /**
     * Route game: frames the rotated tile stays highlighted, -1 when none.
     */
    public static int animTick;

    /**
     * Hack game: key bits of the last letter key, so pressing it again steps to its next letter.
     */
    public static int lastInput;

    /**
     * Hack game: word being typed, -1 when none; answerWord is the word that wins.
     */
    public static int selectedWord;

    public static int answerWord;

    public static int taskBase;

    /**
     * Minigame end: -1 while playing, 33 on a win and 13 on a loss, counted down each frame; the
     * banner shows below 13 and the game is left at 0.
     */
    public static int endTimer;

    /**
     * Minigame result: -1 won, 1 lost. The hack game also sets 22 on a wrong word and counts it
     * down to 2 before the board is drawn afresh.
     */
    public static int dialogChoice;

    /**
     * Hack game: step within the letters of the last key, the word typed so far, the three words,
     * and the letter waiting to match ('\0' for none).
     */
    public static byte letterStep;

    public static String typedWord;

    public static String hackWords[];

    public static char pendingLetter;

    /**
     * Hack game ring diameter, grown each frame and put back to 70 after 350.
     */
    public static int arcSize;

    public static boolean choiceFlags[];

    public static boolean dialogOpen;

    public static boolean dialogDone;

    public static int statusScroll = 0;

    /**
     * Frames left of the health flicker in the 20510 HUD.
     */
    public static int healthFlickerTicks = 0;

    /**
     * HUD parts to repaint: 0x10000 the frame, 0x20000 health, 0x200000 the second bar, 0x100000
     * the counters and the low 16 bits the message area; -1 repaints all.
     */
    public static int hudRepaintMask = -1;

    /**
     * Health shown before the last change, drawn on odd counts of the flicker.
     */
    public static int previousHealth = 0;

    /**
     * Letterbox state: 1 bars closing in, 2 held, 3 opening, 0 off; fallTicks is the bar height in
     * 8-pixel steps.
     */
    public static int jumpTicks = 0;

    public static int fallTicks = 0;

    /**
     * Message at the top of play: -1 none, 0 or more a string of table 3, below -1 string
     * -messageId of table 2.
     */
    public static int messageId = -1;

    /**
     * Counted down each frame the 18954 HUD is drawn; updateCamera follows the player while it is
     * 0 or more.
     */
    public static int bannerTimer;

    /**
     * Blink counter of the low-health frame.
     */
    public static int lowHealthBlink = 0;

    /**
     * List of freeCount objects that are painted and have their visibility updated.
     */
    public static GameObject entityList[];

    public static int freeCount;

    /**
     * 48 slots of objects, null where empty, painted and animated by slot.
     */
    public static GameObject actors[];

    public static int recycleCount;

    /**
     * Objects updated and painted each frame, activeCount of them, the player first after
     * parseLevelObjects.
     */
    public static GameObject activeObjects[];

    public static int activeCount;

    /**
     * The active objects that belong to a wave, checked each frame to advance currentWave.
     */
    public static GameObject waveMembers[];

    public static int waveMemberCount;

    /**
     * Coins, type 17420, drawn into the background ring instead of each frame.
     */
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

    /**
     * Keys, type 17421, drawn into the background ring like coins.
     */
    public static GameObject keyObjects[];

    public static int keyCount;

    /**
     * Cleared at the start of updateObjects; if set once the updates ran, objects flagged 0x80000
     * are dropped from the lists.
     */
    public static boolean mapDirty;

    /**
     * The level's tile values, chosen from tileSets by levelData[2]; getTile reads it.
     */
    public static byte currentTiles[];

    /**
     * Four tile value tables from /d2 entries 5 to 8.
     */
    public static byte tileSets[][] = new byte[4][];

    /**
     * Map size in tiles: columns, rows and their product.
     */
    public static int mapCols;

    public static int mapHeight;

    public static int mapSize;

    /**
     * For each map byte, its index into currentTiles; -1 for bytes at or past the header's count.
     */
    public static short tileIndexToValue[];

    /**
     * One byte per map cell naming its tile image (255 for none), mapSize + 1 bytes long.
     */
    public static byte tileMap[];

    /**
     * One image per tile frame of the level pack.
     */
    public static Image tileImages[];

    public static int currentLevel = -1;

    public static int cachedObjectData[][];

    public static int cachedCount;

    /**
     * Mission index whose level is loaded, -1 for none.
     */
    public static int cachedLevel = -1;

    public static int savedTicksCache;

    public static int cameraX2 = -1;

    public static int cameraY2 = -1;

    public static boolean cameraSnap = false;

    /**
     * Camera mode saved with the resume point; with cameraLocked, mode 0 keeps the top 34 rows
     * free for the message band.
     */
    public static int cameraMode = 0;

    /**
     * Resume point: 0 and 1 the position in whole pixels, 2 the facing flag, 3 the camera mode, 7
     * the weapon and 8 the second bar.
     */
    public static int resumePoint[] = new int[12];

    public static boolean loadingObjects;

    public static int objectIdCounter;

    public static int savedListSize;

    /**
     * Ids of objects taken or beaten, goneObjectCount of them, which parseLevelObjects leaves out.
     */
    public static int goneObjectIds[] = new int[232];

    public static int goneObjectCount;

    public static int savedActiveIds[] = new int[232];

    /**
     * Offset in levelData of the object count, after the header and the map.
     */
    public static int objectDataPos;

    /**
     * The level entry of the mission pack: header, map, objects, then scripts.
     */
    public static byte levelData[] = null;

    public static byte levelHeader[];

    /**
     * True while a script holds the view; updateObjects runs updateTask each frame then.
     */
    public static boolean cameraLocked;

    /**
     * While set, a running script still shows the play HUD, paints the actor slots and updates the
     * 18954 player.
     */
    public static boolean cinematicSkip;

    public static int cameraMode2;

    public static int taskStep;

    /**
     * Script bounds and read position in levelData, four bytes a command.
     */
    public static int scriptStart;

    public static int scriptEnd;

    public static int scriptPos;

    public static int scriptLine;

    /**
     * Ticks left of a script wait.
     */
    public static int waitTicks;

    /**
     * View position a script sets, in 8.8 units; paintPlayfield copies it to the camera while the
     * script holds the view.
     */
    public static int cameraTargetX;

    public static int cameraTargetY;

    /**
     * Per-tick step of a script's view move, and the ticks left of it.
     */
    public static int stepX;

    public static int stepY;

    public static int stepCount;

    /**
     * Up to four objects a script called in.
     */
    public static GameObject taskObjects[];

    public static int taskVars[];

    /**
     * Event of the running script, -1 when none.
     */
    public static int pendingTaskId;

    public static int repaintTicks;

    /**
     * Ticks each script message stays, taken from handleEvent's value.
     */
    public static int messageTicks = 0x28;

    /**
     * While set, updateCamera moves the view 1024 a frame, four pixels, toward heroStartX and
     * waveViewTop.
     */
    public static boolean dirtyFlag;

    public static int heroStartX;

    public static int waveViewTop;

    /**
     * Frames each direction set has been held, for the camera's look-ahead.
     */
    public static int pushRightTicks = 0;

    public static int pushLeftTicks = 0;

    public static int pushDownTicks = 0;

    public static int pushUpTicks = 0;

    /**
     * 143 by 149 image. Menus bake their screens in its top-left 128 by 149, and play keeps a ring
     * of 13 by 13 map tiles in its top-left 143 by 143, 11 pixels a tile.
     */
    public static Image backgroundImage;

    /**
     * Graphics of backgroundImage.
     */
    public static Graphics backBuffer;

    /**
     * Top-left tile of the map window held in the ring, -1 to redraw the ring whole.
     */
    public static int bufferTileCol;

    public static int bufferTileRow;

    /**
     * World pixel position the ring was last brought up to date for.
     */
    public static int bufferViewY = 0;

    public static int bufferViewX = 0;

    /**
     * Play area clip from computeClipRect, also used to cut the background blits.
     */
    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    // -1 = no dirty tiles; GameObject marks the tiles of a taken coin or key or an opened door.
    static int dirtyLeft = -1;

    /**
     * Tile bounds of the dirty region, used only while dirtyLeft is not -1.
     */
    static int dirtyTop;

    static int dirtyRight;

    static int dirtyBottom;

    /**
     * Camera target in 8.8 units, clamped to the map; paintPlayfield eases the camera toward it.
     */
    public static int camX;

    public static int camY;

    /**
     * Shake strength; paintPlayfield steps each down by 2 a frame.
     */
    public static int shakeX;

    public static int shakeY;

    /**
     * Set when the camera no longer matches the ring's position; visibility of the lists is then
     * recomputed.
     */
    public static boolean viewChanged = true;

    /**
     * Scanline effect: 0 off. paintScanlines adds 1 each frame, picks the spacing from its size
     * and repaints the whole HUD when it counts up to 0.
     */
    public static int animSeed = 0;

    /**
     * Key bits as seen by the previous paint.
     */
    public static int heldKeys;

    /**
     * Keys newly pressed this frame, computed in paint.
     */
    public static int keyState;

    /**
     * Key bits set by the key callbacks; a press replaces the previous bits.
     */
    public static int keysPressed;

    /**
     * Releases of keys that no paint has seen yet, applied after the next frame so a short tap
     * still counts once.
     */
    public static int keysReleased;

    /**
     * Frames left during which key presses are ignored; run counts it down.
     */
    public static int inputLock;

    /**
     * UTF-8 bytes of up to five string tables; stringOffsets holds, for each string, the offset
     * just past its one-byte terminator.
     */
    public static byte stringBytes[][] = new byte[5][];

    public static short stringOffsets[][] = new short[5][];

    static
    {
        String[] mimeTypes = {"", "audio/x-wav", "audio/midi"};
        // loadProgress starts at -1 so advanceProgress counts nothing before loading begins.
        loadProgress = -1;
        screenStack = new int[8];
        menuStack = new int[8];
        cursorStack = new int[8];
        stackTop = -1;
        // Help shows lastHelpPage + 1 pages: 111, 112, 113 in two, 114, 115 in two.
        lastHelpPage = 6;
        bestScores = new int[11];
        bestGrades = new byte[11];
        missionKinds = new int[] {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        worldUnlockMask = new int[] {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        objectTypes = new int[] {0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        // Mission 1 alone is playable until persistState reads a saved count.
        unlockedMissions = 1;
        coinCount = 1;
        missionNumber = 0;
        // missionKinds must already be assigned here. With missionNumber at 0, missionKind starts as
        // 3.
        missionKind = missionKinds[missionNumber];
        lastResultPage = 2;
        blinkTimer = 2;
        barBounds = new int[4];
    }

    public GameCanvas()

    {
        // The MIDlet makes the canvas current, once, and starts its game thread.
    }

    /**
     * After showPauseScreen set needsRedraw, makes this canvas the current display again; a
     * repaint is requested either way.
     */
    public final void updateDisplay()
    {
        stopSounds();
        if (needsRedraw)
        {
            needsRedraw = false;
            Display.getDisplay(GloftMI3.midlet).setCurrent(this);
        }
        repaint();
    }

    /**
     * Stops the sound and runs the hide handling; needsRedraw is set first so hideNotify goes on
     * even while the canvas is shown.
     */
    public static void showPauseScreen()
    {
        stopSounds();
        needsRedraw = true;
        // The host pauses the MIDlet without hiding the canvas, so it is hidden here.
        GloftMI3.gameCanvas.hideNotify();
    }

    /**
     * Stops every sound, the looping track too, and takes the canvas off the display.
     */
    public static void shutdown()
    {
        stopSounds();
        if (soundPlayer != null)
        {
            SoundPlayer.stopLoop();
        }
        Display.getDisplay(GloftMI3.midlet).setCurrent(null);
    }

    /**
     * Pauses on hide: sound stops, keys are forgotten and everything is marked for redraw, then
     * play and result screens open the pause menu and minigames their own menu.
     */
    public final void hideNotify()
    {
        // The host calls this after showNotify whenever the shown canvas is set again; only a
        // canvas really hidden, or a paused MIDlet, stops.
        if (isShown() && !needsRedraw)
        {
            return;
        }
        // Held keys are dropped and input locks for one frame, so a key held across the hide is
        // not acted on; every screen and HUD part is marked for redraw.
        canvasHidden = true;
        stopSounds();
        keyState = 0;
        dirtyFlags = -1;
        hudRepaintMask = -1;
        resetInput(1);
        // Play, the results and the next-mission screen push their state and open pause menu 3
        // over screen 17; the minigames open menu 8; other screens stay as they were.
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
            // While deathPanelState is non-zero the screen is left as it is, so the current state is
            // not pushed a second time.
            if (deathPanelState != 0)
            {
                return;
            }
            pushState();
            menuReturnScreen = screenId;
            screenId = 17;
            loadMenu(3, 1);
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
        // Clearing canvasHidden lets run() and runTimedLoop() repaint again. keyState is cleared so no
        // press from before the hide is acted on.
        canvasHidden = false;
        keyState = 0;
    }

    /**
     * Repaints frames + 1 times, because count starts at -1, with at least delayMs between
     * repaints. For example, (5, 100) gives 6 frames over about 0.6 s. While canvasHidden is set it
     * spins without counting frames.
     */
    private void runTimedLoop(int frames, int delayMs)
    {
        long startTime = System.currentTimeMillis();
        long count = -1L;
        while (count < frames)
        {
            Thread.yield();
            if (canvasHidden)
            {
                continue;
            }
            repaintNow();
            count++;
            long elapsed;
            // The wait also ends if the clock goes backwards and elapsed turns negative.
            do
            {
                Thread.yield();
            }
            while ((elapsed = System.currentTimeMillis() - startTime) < delayMs && elapsed >= 0L);
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Game thread: the intro, then one frame per period until screenId is 0, then the record is
     * saved and the MIDlet destroyed. An exception ends the thread after printing.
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
                if (canvasHidden)
                {
                    continue;
                }
                // inputLock counts frames, so resetInput(2) ignores presses for two frames.
                if (inputLock > 0)
                {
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
                while (l >= 0L && l < (speed * 0x3e8) / 0xc);
            }
            persistState(true);
            GloftMI3.midlet.destroyApp(true);
            return;
        }
        catch (Exception exception)
        {
            System.out.println("error in main");
            exception.printStackTrace();
            return;
        }
    }

    /**
     * serviceRepaints returns after the pending paint has run, so each call draws one whole frame
     * before the caller goes on.
     */
    private void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Per frame: new key presses, the screen's update-and-draw, then the deferred releases.
     * Example: heldKeys 0x20 and keysPressed 0x24 give keyState 0x04, so only the new key acts,
     * and heldKeys becomes 0x24.
     */
    public final void paint(Graphics graphics)
    {
        System.out.println((new StringBuffer()).append("_nGameState====================++").append(screenId).toString());
        if (running)
        {
            return;
        }
        running = true;
        keyState = ~heldKeys & keysPressed;
        heldKeys = keysPressed;
        if (canvasHidden)
        {
            running = false;
            return;
        }
        screen = graphics;
        // Screens draw in a 128 by 149 area from the top-left, whatever the canvas size.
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
                drawTitleScreen();
                break;
            }

            case 33:
            {
                updateNextMission();
                break;
            }

            case 1:
            {
                drawOpeningCaption();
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
                updateMissionBrowser();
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
                runRewardScreen();
                break;
            }

            case 6:
            {
                updateMainMenu();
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
                loadMission();
                break;
            }

            case 37:
            {
                loadMenuArt();
                break;
            }

            case 23:
            {
                updateMaskGame();
                break;
            }

            case 24:
            {
                updateRouteGame();
                break;
            }

            case 25:
            {
                updateHackGame();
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
                updateTimedDialog();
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
            // Releases that came before any paint saw the key are applied now, after this frame
            // used the press.
            if (keysReleased != 0)
            {
                keysPressed &= ~keysReleased;
            }
            keysReleased = 0;
            // screen is only valid inside paint.
            screen = null;
            running = false;
            return;
        }
        catch (Exception exception)
        {
            System.out.println("paint()");
            exception.printStackTrace();
            // Cleared here too, or every later paint would return at once.
            running = false;
            return;
        }
    }

    // Linear congruential generator; returns the upper 16 bits of the new seed.
    public static int nextRandom()
    {
        // The result is 0 to 65535, so nextRandom() % n gives 0 to n - 1 for the small n used
        // here.
        randomSeed = 1664525 * randomSeed + 0x3c6ef35f;
        return randomSeed >>> 16;
    }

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

    /**
     * Splash screens 39 and 40: white, with a logo image loaded as a resource and centred on the
     * real canvas size; a failed load leaves the white.
     */
    private void drawSplash()
    {
        try
        {
            screen.setColor(16777215);
            screen.fillRect(0, 0, 176, 204);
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
        // Any library still open is closed first; one library is open at a time.
        closeLibrary();
        currentLibName = s;
        try
        {
            libStream = "".getClass().getResourceAsStream(s);
            // Example: header bytes 03 00 give 3 entries.
            libEntryCount = libStream.read() & 0xff;
            libEntryCount += (libStream.read() & 0xff) << 8;
            libOffsets = new int[libEntryCount];
            for (int i = 0; i < libEntryCount; i++)
            {
                // Offsets are little-endian: bytes 10 00 00 00 give 16.
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }
            // Caching reads every entry in order right after the header and closes the stream.
            // Example: offsets 0, 10, 10, 25 give entry 0 of 10 bytes, entry 1 empty and left
            // null, and entry 2 of 15 bytes.
            if (flag)
            {
                libEntries = new byte[libEntryCount][];
                for (int j = 0; j < libEntryCount - 1; j++)
                {
                    int k;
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
                // Without caching, the stream stays open and nextLibEntry marks the first entry that
                // can still be read.
                nextLibEntry = 0;
            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("Lib_Open(").append(s).append(")").toString());
            exception.printStackTrace();
        }
        System.gc();
    }

    /**
     * Closes the stream if one is open and drops the header and cached entries, leaving
     * libEntryCount at 0 so later reads give null.
     */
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
        currentLibName = null;
        libOffsets = null;
        libEntries = null;
        libEntryCount = 0;
        System.gc();
    }

    /**
     * Drops the library's cached copy of entry i; nothing happens when entries are not cached or i
     * is out of range.
     */
    private static void releaseLibraryEntry(int i)
    {
        if (i < 0 || i >= libEntryCount - 1 || libEntries == null)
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
        if (index < 0 || index >= libEntryCount - 1)
        {
            return null;
        }
        int k;
        // An empty entry gives null, as an index out of range does, so callers such as
        // loadMission's sheet loop test for null.
        if ((k = libOffsets[index + 1] - libOffsets[index]) == 0) {
            return null;
        }
        if (libEntries == null)
        {
            try
            {
                // Entries before nextLibEntry have already been passed on the stream and cannot be read
                // again.
                if (index < nextLibEntry)
                {
                    return null;
                }
                int i1;
                // Bytes between the end of the last entry read and this one are skipped. Example:
                // nextLibEntry 2 and index 4 skip offsets[4] - offsets[2] bytes.
                if ((i1 = libOffsets[index] - libOffsets[nextLibEntry]) > 0)
                {
                    libStream.skip(i1);
                }
                buf = new byte[k];
                libStream.read(buf);
                nextLibEntry = index + 1;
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
            // The cached array itself is returned; flag only appears in the error message.
            return libEntries[index];
        }
        return buf;
    }

    /**
     * Passes three switches to the player; nothing happens before a player exists.
     */
    private static void configureSound(boolean music, boolean effects, boolean vibration)
    {
        if (soundPlayer != null) {
            soundPlayer.configure(music, effects, vibration);
        }
    }

    /**
     * Negative ids and a disabled sound switch drop the request.
     */
    public static void playSoundEffect(int i)
    {
        if (!sfxEnabled || i < 0)
        {
            return;
        }
        if (soundPlayer != null) {
            SoundPlayer.requestTrack(i);
        }
    }

    /**
     * Stops the current sound if a player exists.
     */
    private static void stopSounds()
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

    private static boolean isSoundPlaying()
    {
        if (soundPlayer != null)
        {
            return SoundPlayer.isPlaying();
        } else
        {
            return false;
        }
    }

    /**
     * First load, before the splashes: clears the object and sprite caches, loads the tracks and
     * starts the sound thread, makes the buffer, then reads /d1: entry 0 the character map, 1
     * textFont, 2 textRenderer, 5 menuSprite, 3 and 4 string table 0. An exception is printed and
     * the rest is skipped.
     */
    private static void initResources()
    {
        try
        {
            GameObject.cache = null;
            Sprite.cacheState[0] = 0;
            SoundPlayer.currentTrack = -1;
            // Loaded here, before the thread starts, as loading uses the one shared library.
            SoundPlayer.loadTracks();
            soundPlayer = new SoundPlayer();
            new Thread(soundPlayer).start();
            System.gc();
            // 0x8f by 0x95 is 143 by 149.
            backgroundImage = Image.createImage(0x8f, 0x95);
            backBuffer = backgroundImage.getGraphics();
            openLibrary("/d1", true);
            Sprite.charMap = getLibraryEntry(0, false);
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

    /**
     * Boot sequence: two splashes of 6 frames 100 ms apart, the caption for 17 frames, the title
     * for 4, the load screen while loadMenuData runs, and last the sound question on screen 6.
     * Fonts no longer needed are dropped between steps.
     */
    private void runIntro()
    {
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
        // sfxEnabled as read by persistState puts the cursor on item 1 (on) or 2 (off); sound
        // stays off until item 43 or 44 is picked.
        int i = sfxEnabled ? 1 : 2;
        sfxEnabled = false;
        loadMenu(7, i);
        resetInput(2);
    }

    private void loadMenuData()
    {
        // Saved settings are read before anything else uses them.
        persistState(false);
        GloftMI3.midlet.getAppProperty(MIDLET_VERSION_KEY);
        // Setting loadProgress to 0 turns on advanceProgress. Each call then adds one step, so this
        // method ends with loadProgress at 6.
        loadProgress = 0;
        // /d2: entries 5 to 8 the tile sets, 1 and 2 string table 1, 3 and 4 string table 2, 0
        // fontSprite.
        openLibrary("/d2", true);
        advanceProgress();
        for (int i = 0; i < 4; i++) {
            tileSets[i] = getLibraryEntry(5 + i, false);
        }

        advanceProgress();
        loadStrings(1, getLibraryEntry(1, false), getLibraryEntry(2, false));
        // loadStrings keeps the byte array, so releasing the library's slot does not drop the
        // strings.
        releaseLibraryEntry(1);
        releaseLibraryEntry(2);
        advanceProgress();
        loadStrings(2, getLibraryEntry(3, false), getLibraryEntry(4, false));
        releaseLibraryEntry(3);
        releaseLibraryEntry(4);
        GameCanvas.loadingTexts = new String[5];
        GameCanvas.loadingTexts[0] = "";
        GameCanvas.loadingTexts[1] = ".";
        GameCanvas.loadingTexts[2] = "..";
        GameCanvas.loadingTexts[3] = "...";
        GameCanvas.loadingTexts[4] = getString(2, 107);
        advanceProgress();
        fontSprite = new Sprite();
        fontSprite.load(getLibraryEntry(0, false), 0);
        fontSprite.computeLineHeight();
        closeLibrary();
        // The last two steps bring loadProgress to 6, a full bar, which stays up for 5 more
        // frames.
        advanceProgress();
        advanceProgress();
        System.currentTimeMillis();
        System.gc();
        runTimedLoop(4, 100);
    }

    /**
     * Counts one loading step and repaints at once so the loading screen shows it. It does nothing
     * while loadProgress is negative, as it is from the static initialiser until loadMenuData runs.
     */
    private void advanceProgress()
    {
        if (loadProgress >= 0)
        {
            loadProgress++;
            repaintNow();
        }
    }

    /**
     * Screen shown under menu screen 17; updateMenuScreen picks its background from it, and menu
     * 8's resume goes back to it.
     */
    public static int menuReturnScreen;


    /**
     * Screen 33, after a result: the next mission's panel. Confirm starts it, back quits to the
     * bottom of the stack through a short dialog, and up and down pick which row the panel shows.
     */
    private static void updateNextMission() {
        frameTick++;
        if (frameTick == 1) {
            // The clamps run in this order, so an empty list (unlockedMissions 0) leaves mainSelection
            // at -1.
            if (mainSelection < 0) {
                mainSelection = 0;
            }

            if (mainSelection > unlockedMissions - 1) {
                mainSelection = unlockedMissions - 1;
            }

            // Caption -1 draws nothing, as getString gives "" for a negative index.
            drawMenuScreen(1, -1, 50, 48);
        }

        if (frameTick == 1 || dirtyFlags != 0) {
            drawMissionDots();
            dirtyFlags = 0;
        }

        drawMissionPanel();
        // 0x14020 is the confirm set tested by all screens: 0x10000, 0x4000 and the '5' key.
        if ((keyState & 81952) != 0) {
            pushState();
            cachedLevel = -1;
            startMission();
            speedRowShown = false;
        } else if ((keyState & 32768) != 0) {
            // Pops every pushed state until stackTop drops below zero.
            while (stackTop >= 0) {
                popState();
            }

            // After the pops screenId is the bottom state's screen, so the one-frame dialog leads
            // there.
            showDialog(getString(2, 109), 0L, screenId);
            resetInput(2);
            dirtyFlags = -1;
            speedRowShown = false;
        } else if ((keyState & 1028) != 0) {
            if (speedRowShown) {
                speedRowShown = false;
            }
        } else if ((keyState & 2304) != 0) {
            if (!speedRowShown) {
                speedRowShown = true;
            }
        }
    }

    /**
     * Labels are ids of table 1, 52 for none; the palette depends on the screen's background.
     */
    private static void drawSoftKeys(Graphics graphics, int leftIcon, int rightIcon) {
        if (screenId != 29 && screenId != 15 && screenId != 17) {
            textRenderer.currentPalette = 3;
        } else {
            textRenderer.currentPalette = 0;
        }

        if (leftIcon != 52) {
            textRenderer.drawBoldText(graphics, getString(1, leftIcon), 2, 148, 36);
        }

        if (rightIcon != 52) {
            textRenderer.drawBoldText(graphics, getString(1, rightIcon), 126, 148, 40);
        }
    }

    /**
     * Panel from 11-pixel tiles of iconSprites: a fill, top and bottom edges, side edges and four
     * corners, each clip keeping a part inside its edges. One fill row more than fits is drawn and
     * cut by the clip: a height of 93 draws 9 rows, 99 pixels. The caption sits on the top edge,
     * lower on screen 19 and on the reward screens.
     */
    private static void drawFramedPanel(int x, int y, int width, int height, int caption) {
        int cols;
        int col;
        int rows;
        int row;
        cols = width / 11;
        rows = height / 11;
        rows++;
        backBuffer.setClip(x, y, width, height);
        for (col = 0; col < cols; col++) {
            for (row = 0; row < rows; row++) {
                iconSprites.drawFrame(backBuffer, 17, x + col * 11, y + row * 11, 0, 0, 0);
            }

        }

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

    /**
     * Bakes a standard page into the back buffer: bands, rules, the framed panel with its caption,
     * the title of table 2 and the soft keys. Every screen gets the same panel box.
     */
    private static void drawMenuScreen(int title, int caption, int leftKey, int rightKey) {
        backBuffer.setClip(0, 0, 128, 149);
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

    private static void drawMissionDots() {
        backBuffer.setClip(0, 0, 128, 149);

        // There are always ten 5-pixel dots, 8 pixels apart from x 25, whatever unlockedMissions is. The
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

    /**
     * Copies the baked page, then the mission art: frames 4 to 6 and 7 to 9 alternate every two
     * frames, the first of the three for the first mission, the third for the last unlocked one
     * and the middle frame otherwise.
     */
    private static void drawMissionPanel() {
        screen.setClip(0, 0, 128, 149);
        screen.drawImage(backgroundImage, 0, 0, 20);
        int frameBase = frameTick % 4 < 2 ? 4 : 7;
        if (screenId != 33) {
            if (mainSelection == 0) {
                iconSprites.drawFrame(screen, frameBase, 64, 51, 0, 0, 0);
            } else if (mainSelection == unlockedMissions - 1) {
                iconSprites.drawFrame(screen, frameBase + 2, 64, 51, 0, 0, 0);
            } else {
                iconSprites.drawFrame(screen, frameBase + 1, 64, 51, 0, 0, 0);
            }
        }

        drawMissionText(screen);
    }

    /**
     * Mission text from table 2: the description at 13 + selection and the name at 3 + selection.
     * A locked mission shows string 2 instead of a settings row; an unlocked one shows the
     * difficulty row, and for kind 1 the speed row can take its place, with an arrow toward the
     * other row.
     */
    private static void drawMissionText(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        textRenderer.currentPalette = 0;
        textRenderer.drawParagraph(graphics, getString(2, 13 + mainSelection), 64, 77, 128, 3);
        if (mainSelection < unlockedMissions) {
            if (selectedMissionKind != 1) {
                fontSprite.currentPalette = 3;
                fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 52, 3);
                textRenderer.drawBoldText(graphics, menuItemLabel(17), 64, 101, 17);
            }

            if (selectedMissionKind == 1) {
                if (!speedRowShown) {
                    fontSprite.currentPalette = 3;
                    textRenderer.drawBoldText(graphics, menuItemLabel(17), 64, 101, 17);
                    fontSprite.drawBoldText(graphics, getString(2, 3 + mainSelection), 64, 52, 3);
                    drawArrow(graphics, 66, 123, 6, 3, true);
                }

                if (speedRowShown) {
                    drawArrow(graphics, 66, 101, 6, 3, false);
                    textRenderer.drawBoldText(graphics, menuItemLabel(15), 64, 108, 17);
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

    private static void drawLoadingLabel(int index) {
        if (loadingTexts != null) {
            if (screenId == 15) {
                textRenderer.drawBoldText(screen, loadingTexts[4], 64, 146, 33);
                // loadingTexts needs at least five entries: entry 4 is fixed, and index cycles
                // through entries 0 to 3.
                textRenderer.drawBoldText(screen, loadingTexts[index % 4], 64 + (Sprite.textWidth >> 1), 146, 36);
            } else {
                textRenderer.drawBoldText(screen, loadingTexts[4], 64, 138, 33);
                textRenderer.drawBoldText(screen, loadingTexts[index % 4], 64 + (Sprite.textWidth >> 1), 138, 36);
            }
        }

    }

    /**
     * Help, screen 9: back returns and 0x10000 turns the page. A page is drawn into the buffer
     * once when it opens, then copied each frame; strings 113 and 115 are cut at characters 56 and
     * 41 into two pages each.
     */
    private static void updateHelpPages() {
        frameTick++;
        if ((keyState & 32768) != 0) {
            popState();
            dirtyFlags = -1;
        } else {
            if ((keyState & 65536) != 0) {
                animPhase++;
                // Pages wrap after lastHelpPage + 1 of them. Setting frameTick to 1 makes the new
                // page draw below.
                animPhase %= lastHelpPage + 1;
                frameTick = 1;
            }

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
                backBuffer.fillRect(44, 139, 41, 10);
                textRenderer.currentPalette = 3;
                // Page counter, such as "3 / 7".
                textRenderer.drawBoldText(backBuffer, "" + (animPhase + 1) + " / " + (lastHelpPage + 1), 64, 147, 33);
                drawSoftKeys(backBuffer, 45, 52);
                textRenderer.currentPalette = 3;
                drawArrow(backBuffer, 122, 143, 4, 3, true);
            }

            screen.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    /**
     * Lays out the credits (strings 117 to 224 of table 2): an empty line adds 17 pixels, a line
     * starting '*' adds 48, one starting '-' adds 4, and a text line is placed and takes 17. The
     * height adds 100 and rounds down to 16, so a y of 1000 gives 1088. It then switches to screen
     * 10 and blanks the ring.
     */
    private static void initScrollText() {
        lineOffsets = new int[108];
        int y = 0;
        for (int i = 0; i < 108; i++) {
            lineOffsets[i] = -1;
            String line;
            line = getString(2, 117 + i);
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

        scrollTextHeight = y + 100 & -16;
        scrollPos = 0;
        lastDrawnRow = -1;
        linePhase = 0;
        scrollSpeed = 512;
        frameTick = 0;
        dirtyFlags = -1;
        screenId = 10;
        backBuffer.setClip(0, 0, 143, 143);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 143, 143);
    }

    /**
     * Credits, screen 10: back drops the layout and returns. Holding the down set speeds the
     * scroll, holding the up set stops it; the speed eases a quarter of the way each frame, from
     * 512 to 896 on the first frame of holding down, and scrollSpeed >> 8 pixels are moved a
     * frame.
     */
    private static void updateScrollText() {
        frameTick++;
        if ((keyState & 32768) != 0) {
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

            scrollSpeed = (3 * scrollSpeed + speed) / 4;
            scrollPos += scrollSpeed >> 8;
            // Setting lastDrawnRow to -1 makes the check below redraw row 0 after looping back.
            if (scrollPos >= scrollTextHeight) {
                lastDrawnRow = -1;
                scrollPos = 0;
            }

            int row = scrollPos / 8;
            int rowOffset = scrollPos % 8;
            // lastDrawnRow holds the last row drawn into the ring. A strip is rendered only when
            // scrollPos crosses into another 8-pixel row.
            if (row != lastDrawnRow) {
                lastDrawnRow = row;
                // The back buffer is a ring of 17 strips, 8 pixels high each
                linePhase++;
                if (linePhase == 17) {
                    linePhase = 0;
                }

                int clipY;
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
                    // Lines reaching into the 8-pixel row are drawn shifted so their part inside
                    // the strip lands there; lines are laid out in order, so the first one below
                    // the row ends the search.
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

            // The ring shows in two pieces: the screen's top shows the ring from the current strip
            // down to its end at 136, and the rest comes from the ring's top.
            int scrollOffset = linePhase * 8;
            int clipH;
            if ((clipH = 136 - scrollOffset - rowOffset) > 0) {
                if (clipH > 128) {
                    clipH = 128;
                }

                screen.setClip(0, 10, 128, clipH);
                screen.drawImage(backgroundImage, 0, 10 - rowOffset - scrollOffset, 20);
            }

            if (clipH < 128) {
                screen.setClip(0, 10 + clipH, 128, 128 - clipH);
                screen.drawImage(backgroundImage, 0, 10 + clipH, 20);
            }

            screen.setClip(0, 0, 128, 149);
            dirtyFlags = 0;
            // The top and bottom bands cover the credits' edges each frame.
            screen.setClip(0, 0, 128, 28);
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 128, 28);
            drawMenuRule(screen, 26);
            screen.setClip(0, 125, 128, 24);
            screen.setColor(-16777216);
            screen.fillRect(0, 125, 128, 24);
            drawMenuRule(screen, 127);
            drawSoftKeys(screen, 45, 52);
        }
    }

    /**
     * Frees the level: the fonts' and sheets' frame images, the panel art, the map, the script
     * state and the object lists. A full reset also drops every sheet, the player, the camera and
     * the session cache and stops the sound; otherwise sheet 0, the player's, stays.
     */
    static void releaseResources(boolean fullReset) {
        shopPanel = null;
        infoPanel = null;
        iconSprites = null;
        fontSprite.clearFrames(-1, 0, -1);
        textRenderer.clearFrames(-1, 0, -1);
        releaseSharedResources();
        if (fullReset) {
            spriteSheets = null;
            stopSounds();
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
        waveMembers = null;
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

    /**
     * Screen 16, one frame of play: the refill key, the pause menu, object updates, the camera,
     * the playfield, the HUD or the script band, animation, then the death panel.
     */
    private static void updateGame() {
        try {
            // Only while deathPanelState is 0. For type 20510, attributes needs at least 23 entries.
            if (bonusPending && deathPanelState == 0 && (keyState & 8) != 0) {
                player.health = 100;
                // Marks the health and counter parts of the HUD for repaint.
                hudRepaintMask = hudRepaintMask | 0x120000;
                if (player.type == 20510) {
                    player.attributes[21] = 10;
                    player.attributes[22] = 5;
                }
            }

            // menuReturnScreen keeps the screen being left, which updateMenuScreen checks to draw screen
            // 17.
            if (deathPanelState == 0 && (keyState & 0x10000) != 0) {
                pushState();
                menuReturnScreen = screenId;
                screenId = 17;
                loadMenu(3, 1);
                dirtyFlags = -1;
            } else {
                updateObjects();
                // If the update left screen 16, the rest of this frame is skipped.
                if (screenId != 16) {
                    return;
                }

                updateCamera();
                paintPlayfield();
                if (cameraLocked && !cinematicSkip) {
                    paintScriptMessage();
                } else {
                    paintOverlay();
                }

                updateSprites();
                if (needsRedraw) {
                    needsRedraw = false;
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 149);
                    hudRepaintMask = -1;
                }

                // deathPanelState moves from 0 to 1 once, so stopSounds and sound 8 run a single
                // time.
                if (deathPanelState == 0 && player.state == 2 && player.isReady()) {
                    deathPanelState = 1;
                    stopSounds();
                    playSoundEffect(8);
                }

                if (deathPanelState == 1) {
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
                    // Back asks before leaving the mission (menu 5); 0x10000 retries.
                    if ((keyState & 32768) != 0) {
                        handleAction(32);
                    } else if ((keyState & 65536) != 0) {
                        // A retry adds a penalty, clears shotsFired and rebuilds the level, its
                        // tiles and objects, from scratch.
                        ++penalty;
                        shotsFired = 0;
                        clearObjectLists();
                        parseLevelObjects();
                        resumePlay(4);
                        hudRepaintMask = -1;
                    }
                }

            }
        } catch (Exception ex) {
            System.out.println("InGame()");
            ex.printStackTrace();
        }
    }

    /**
     * Screen 17 and the main menu: the menu is baked behind the current screen, then each frame
     * copies it and draws the selected item blinking on a black bar; over a minigame the whole
     * menu is drawn on black each frame.
     */
    private static void updateMenuScreen() {
        ++frameTick;
        // && binds tighter than ||, so only menuReturnScreen 16 waits for the first frame. For 30, 19, 33,
        // 31 and 32 the background is rebuilt every frame, and for any other value it is not drawn
        // here.
        if (frameTick == 1 && menuReturnScreen == 16 || menuReturnScreen == 30 || menuReturnScreen == 19 || menuReturnScreen == 33 || menuReturnScreen == 31 || menuReturnScreen == 32) {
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
            // cursorPos -1 bakes every item unselected; the selected one is drawn live below.
            int savedCursor = cursorPos;
            cursorPos = -1;
            drawMenu(backBuffer, 70);
            cursorPos = savedCursor;
            dirtyFlags = 0;
        }

        if (menuReturnScreen != 23 && menuReturnScreen != 25 && menuReturnScreen != 24) {
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 0);
            // The last two entries of menuItems are the soft key labels. Entries are used as
            // text ids through their low 16 bits.
            drawSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // Entries sit 17 pixels apart around y 70. Example: menuItemCount 4 and cursorPos 1
            // give 70 - 34 + 17 = 53.
            int lineY = 70 - menuItemCount * 17 / 2 + cursorPos * 17;
            if ((menuItems[0] & '\uffff') != 52) {
                lineY += 4;
            }

            ++blinkTick;
            screen.setColor(0);
            // The black bar moves up 8 pixels for the line at y 36 and down 8 for the line at y
            // 121.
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

            // Item 17 is drawn as 20 while selected and put back, since menuItems is the table row
            // itself.
            if (menuItems[cursorPos] == 17) {
                menuItems[cursorPos] = 20;
            }

            fontSprite.drawBoldText(screen, menuItemLabel(menuItems[cursorPos] & '\uffff'), 64, lineY, 33);
            if (menuItems[cursorPos] == 20) {
                menuItems[cursorPos] = 17;
            }
        } else {
            screen.setClip(0, 0, 128, 149);
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 149);
            drawSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            drawMenu(screen, 70);
        }

        handleInput();
        // If handleInput switched to screen 16, the remembered keys and hudRepaintMask are cleared, and
        // dirtyFlags -1 forces a full redraw.
        if (screenId == 16) {
            bufferTileRow = -1;
            bufferTileCol = -1;
            hudRepaintMask = -1;
            dirtyFlags = -1;
        }

    }

    /**
     * Screen 29, the briefing: on a page's first frame the page is taken and its reveal time
     * counted, three frames a word; each frame then reveals one more word part and draws the page.
     */
    private static void updateStoryText() {
        ++frameTick;
        int charIndex;
        screen.setClip(0, 0, 128, 149);
        if (frameTick == 1 || dirtyFlags != 0) {
            if (frameTick == 1) {
                ++currentIndex;
                currentText = texts[currentIndex];
                revealedChars = 0;
                revealTicks = 0;
                // Example: "Go now." has two words, so revealTicks is 6.
                charIndex = revealedChars;

                // Three ticks per word set how long the text takes to reveal
                countWords:
                while (charIndex < currentText.length()) {
                    while (true) {
                        if (charIndex >= currentText.length() || currentText.charAt(charIndex) != ' ' && currentText.charAt(charIndex) != '.' && currentText.charAt(charIndex) != ',') {
                            while (true) {
                                if (charIndex >= currentText.length() || currentText.charAt(charIndex) == ' ' || currentText.charAt(charIndex) == '.' || currentText.charAt(charIndex) == ',') {
                                    revealTicks += 3;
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
        drawStoryPage();
        // Confirm first shows the whole page at once and then ends its wait; 0x10000 jumps to the
        // last page; back leaves the mission for the bottom of the stack through a short dialog.
        if ((keyState & 16416) != 0) {
            if (frameTick < revealTicks) {
                frameTick = revealTicks;
                revealedChars = currentText.length();
                return;
            } else {
                frameTick = revealTicks + 30 + 1;
            }
        } else if ((keyState & 65536) != 0) {
            frameTick = revealTicks + 30 + 1;
            currentIndex = lastIndex;
        } else if ((keyState & 32768) != 0) {
            currentText = null;
            endTaskScript();
            releaseResources(true);

            while (stackTop >= 0) {
                popState();
            }

            resetInput(2);
            showDialog(getString(2, 109), 0L, screenId);
            dirtyFlags = -1;
            return;
        }

        // Each text stays fully shown for 30 ticks after revealTicks before the next starts. The last
        // one stays until a key in mask 81952.
        if (frameTick > revealTicks + 30) {
            if (currentIndex < lastIndex) {
                frameTick = 0;
            } else if ((keyState & 81952) != 0) {
                currentText = null;
                resumePlay(4);
            }
        } else {
            // Each frame passes the separators, or else up to four letters of the next word:
            // "Hello there" reveals "Hell", "o", " ", "ther", then "e".
            for (charIndex = revealedChars; charIndex < currentText.length() && (currentText.charAt(charIndex) == ' ' || currentText.charAt(charIndex) == '.' || currentText.charAt(charIndex) == ','); ++charIndex) {
            }

            if (charIndex == revealedChars) {
                while (charIndex < currentText.length() && charIndex < revealedChars + 4 && currentText.charAt(charIndex) != ' ' && currentText.charAt(charIndex) != '.' && currentText.charAt(charIndex) != ',') {
                    ++charIndex;
                }
            }

            revealedChars = charIndex;
        }

    }

    /**
     * Guards in the level, counted by parseLevelObjects and updateTask; 0 guards score full marks.
     */
    public static int guardTotal;
    /**
     * Set once scoreStage has scored the mission.
     */
    public static boolean missionScored;

    /**
     * Dialog timeout in ms; a negative value waits for confirm on screen 21.
     */
    private static long dialogTimeout;
    /**
     * Time the dialog first drew, -1 until its first frame.
     */
    private static long dialogStart;

    /**
     * Draws the page. On the briefing the paragraph is cut at revealedChars through Sprite.maxEnd,
     * and both bounds go back to -1 afterwards; the '_' blinks at the text's end, and the footer
     * shows string 226 while pages follow or 227 on the last page once half its length in frames
     * has passed.
     */
    private static void drawStoryPage() {
        screen.setClip(0,0,128,149);
        textRenderer.currentPalette = 0;
        if (screenId == 29) {
            Sprite.minStart = 0;
            Sprite.maxEnd = revealedChars;
            textRenderer.lineHeight = 1;
            textRenderer.drawParagraph(screen, currentText, 9, 90, 110, 20);
            System.out.println();
            System.out.println("" + currentIndex);
            Sprite.minStart = -1;
            Sprite.maxEnd = -1;
            if ((frameTick & 1) == 0) {
                textRenderer.drawBoldText(screen, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }
            textRenderer.currentPalette = 0;
            if (currentIndex < lastIndex) {
                textRenderer.drawBoldText(screen, getString(2, 226), 64, 148, 33);
            } else if (frameTick >= currentText.length() >> 1) {
                textRenderer.drawBoldText(screen, getString(2, 227), 64, 148, 33);
            }
        } else {
            textRenderer.drawParagraph(screen, currentText, 9, 90, 110, 20);
        }
    }

    // Splits a text into pages at '#' and wherever the wrapped lines no longer fit the height.
    private static void wrapText(int group, int index, int maxWidth, int maxHeight) {
        String str = getString(group, index);
        int wrapCount = 0;
        int segCount = 1;
        int[] breaks = new int[20];
        int length = str.length();
        int segStart = 0;
        int lineWidth = 0;
        // Lines per page: the height over one line's pitch, lineHeight plus the first frame's
        // height.
        int linesPerPage = maxHeight / (textRenderer.lineHeight + (textRenderer.frameHeights[0] & 255));

        for (int pos = 0; pos < length; pos++) {
            if (str.charAt(pos) == ' ' || str.charAt(pos) == '-' || pos == length - 1) {
                Sprite.textStart = segStart;
                if (pos == length - 1) {
                    Sprite.textEnd = pos + 1;
                } else {
                    Sprite.textEnd = pos;
                }
                textRenderer.measureText(str.substring(breaks[segCount]));
                lineWidth += Sprite.textWidth;
                if (lineWidth > maxWidth) {
                    if (++wrapCount >= linesPerPage) {
                        wrapCount = 0;
                        breaks[segCount] = segStart;
                        segCount++;
                    }
                    lineWidth = Sprite.textWidth;
                }
                segStart = pos;
            }
            if (str.charAt(pos) == 10) {
                Sprite.textStart = segStart;
                Sprite.textEnd = pos + 1;
                textRenderer.measureText(str.substring(breaks[segCount]));
                int newWidth = lineWidth + Sprite.textWidth;
                if (newWidth > maxWidth && ++wrapCount >= linesPerPage) {
                    wrapCount = 0;
                    breaks[segCount] = segStart;
                    segCount++;
                }
                if (++wrapCount >= linesPerPage) {
                    wrapCount = 0;
                    breaks[segCount] = segStart;
                    segCount++;
                }
                lineWidth = 0;
                segStart = pos;
            }
            if (str.charAt(pos) == '#') {
                wrapCount = 0;
                breaks[segCount] = pos;
                segCount++;
                lineWidth = 0;
                segStart = pos;
            }
        }

        // Example: "A#B" gives break points 0, 1 and 3, so two pages, "A" and "B" after trimming.
        breaks[segCount++] = length;
        texts = new String[segCount - 1];

        for (int pos = 1; pos < segCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];
            // Page edges are trimmed of the '#' and space characters that caused the breaks.
            // A page of breaks alone, such as after a closing '#', trims to "".
            while (start < end && (str.charAt(start) == '#' || str.charAt(start) == ' ')) {
                start++;
            }
            while (end > start && (str.charAt(end - 1) == '#' || str.charAt(end - 1) == ' ')) {
                end--;
            }
            texts[pos - 1] = str.substring(start, end);
        }

        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        // currentIndex -1 makes the briefing's first frame step to page 0.
        lastIndex = texts.length - 1;
        currentIndex = -1;
        frameTick = 0;
    }

    /**
     * Label at x 6 and value at x 123 on the same line.
     */
    private static void drawStatRow(Graphics g, int y, String label, int value) {
        textRenderer.drawBoldText(g, label, 6, y, 20);
        textRenderer.drawBoldText(g, "" + value, 123, y, 24);
    }

    /**
     * Filled triangle with its tip at cx, cy and a base w wide: the base is h above the tip when
     * up is true, so the triangle then points down, and h below it otherwise.
     */
    private static void drawArrow(Graphics g, int cx, int cy, int w, int h, boolean up) {
        int x1 = cx - w / 2, y1, x2 = cx, y2 = cy, x3 = cx + w / 2, y3;
        if (up) {
            y1 = cy - h; y3 = cy - h;
        } else {
            y1 = cy + h; y3 = cy + h;
        }
        g.setColor(6000848);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Screen 19, the mission's score on three pages: the parts, then bonus and penalty with the
     * difficulty factor, then the total. The up and down sets turn pages, the grade blinks on the
     * last page, and confirm leaves.
     */
    private static void drawScoreScreen() {
        frameTick++;
        // Maps missionNumber 1..10 to 0..9 and 0 to 9, e.g. 0 gives (0 + 9) % 10 = 9.
        int levelIndex = (((missionNumber + 10) - 1) % 10);
        int answerType = missionKinds[levelIndex];

        if (frameTick == 1) {
            // attemptsB is added to shotsFired only on the first frame, so the total is not counted
            // again each frame.
            if (isSceneMissing()) return;
            shotsFired += attemptsB;
        }

        drawMenuScreen(61, 58, 52, 48);

        if (answerType == 1) {
            textRenderer.currentPalette = 0;
            if (resultPage == 0) {
                // Base points: 1000 per mission number, 1000 for the first and 10000 for the
                // tenth.
                drawStatRow(backBuffer, 64, getString(2, 62), (1 + levelIndex) * 1000);
                // shotsFired must be nonzero here. Example: 8 correct of 10 shows 80% and 16000
                // points; the other answer type pays 8000.
                drawStatRow(backBuffer, 81, getString(2, 70) + (((shotsHit * 100) / shotsFired) + "%"), (shotsHit * 20000) / shotsFired);
                drawStatRow(backBuffer, 98, getString(2, 73) + player.attributes[21], 100 * player.attributes[21]);
            }
            if (resultPage == 1) {
                drawStatRow(backBuffer, 64, getString(2, 74) + player.attributes[22], 1000 * player.attributes[22]);
                drawStatRow(backBuffer, 81, getString(2, 67) + penalty, -2000 * penalty);
                textRenderer.drawBoldText(backBuffer, getString(2, 30 + difficulty), 8, 100, 20);
                textRenderer.drawBoldText(backBuffer, getString(2, 33 + difficulty), 120, 100, 24);
            }
            if (resultPage == 2) {
                drawStatRow(backBuffer, 73, getString(2, 68), chainLength);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 69, 120, 69);
                backBuffer.drawLine(8, 90, 120, 90);
            }
        } else {
            if (resultPage == 0) {
                textRenderer.currentPalette = 0;
                drawStatRow(backBuffer, 64, getString(2, 62), (levelIndex + 1) * 1000);
                drawStatRow(backBuffer, 81, getString(2, 70) + (((shotsHit * 100) / shotsFired) + "%"), (shotsHit * 10000) / shotsFired);
                if (guardTotal > 0) {
                    drawStatRow(backBuffer, 98, getString(2, 71) + (((guardsBeaten * 100) / guardTotal) + "%"), (guardsBeaten * 20000) / guardTotal);
                } else {
                    drawStatRow(backBuffer, 98, getString(2, 71) + "100%", 20000);
                }
            }
            if (resultPage == 1) {
                textRenderer.currentPalette = 0;
                drawStatRow(backBuffer, 64, getString(2, 72) + bonusPoints, bonusPoints * 300);
                drawStatRow(backBuffer, 81, getString(2, 67) + penalty, -2000 * penalty);
                textRenderer.drawBoldText(backBuffer, getString(2, 30 + difficulty), 8, 100, 20);
                textRenderer.drawBoldText(backBuffer, getString(2, 33 + difficulty), 120, 100, 24);
            }
            if (resultPage == 2) {
                drawStatRow(backBuffer, 73, getString(2, 68), chainLength);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 69, 120, 69);
                backBuffer.drawLine(8, 90, 120, 90);
            }
        }

        dirtyFlags = -1;
        if ((frameTick % 10) < 8) {
            if (resultPage == 1) {
                drawArrow(backBuffer, 66, 123, 8, 6, true);
                drawArrow(backBuffer, 66, 34, 8, 6, false);
            } else if (resultPage == 0) {
                drawArrow(backBuffer, 66, 123, 8, 6, true);
            } else {
                drawArrow(backBuffer, 66, 34, 8, 6, false);
            }
        }
        dirtyFlags = 0;
        screen.drawImage(backgroundImage, 0, 0, 20);

        if ((frameTick % 16) < 8) {
            fontSprite.currentPalette = 3;
            if (missionScored) {
                if (resultPage == 2) {
                    fontSprite.drawBoldText(screen, getString(2, 69), 64, 92, 17);
                    fontSprite.drawBoldText(screen, getString(2, 82 + missionGrade), 64, 108, 17);
                }
            } else {
                fontSprite.drawBoldText(screen, getString(2, 82 + missionGrade), 64, 196, 17);
            }
        }

        // Confirm after the tenth mission (missionNumber 0) goes to the main menu; otherwise the
        // next mission's panel shows, the selection on the mission just after.
        if ((keyState & 0x14020) != 0) {
            resultPage = 0;
            // With missionNumber at 0 the whole state stack is popped and a dialog with no timeout
            // leads to screen 6. Otherwise the selection is restored and screen 33 follows.
            if (missionNumber == 0) {
                while (stackTop >= 0) popState();
                showDialog(getString(2, 108), -1L, 6);
            } else {
                mainSelection = missionNumber;
                selectedMissionKind = missionKind;
                popState();
                screenId = 33;
                frameTick = 0;
            }
        }
        if ((keyState & 1028) != 0) {
            resultPage--;
            // Going back from page 0 wraps to page 2 before the lastResultPage modulus.
            if (resultPage < 0) resultPage = 2;
            resultPage = resultPage % (lastResultPage + 1);
        }
        if ((keyState & 2304) != 0) {
            resultPage++;
            resultPage = resultPage % (lastResultPage + 1);
        }
    }

    /**
     * Reward screens 30, 31 and 32 after scoring, each a baked page with a text that scrolls up in
     * a 24-pixel window; held confirm keys move on along the chain to screen 19.
     */
    private static void runRewardScreen() {
        frameTick++;

        if (screenId == 30) {
            if (isSceneMissing()) return;

            int frameIndex = -1;
            int selectedEntry = -1;

            // Only missionNumber 1..4 picks an entry, and 3 and 4 use swapped icon frames; other
            // values leave both at -1.
            switch (missionNumber) {
                case 1: frameIndex = 0; selectedEntry = 0; break;
                case 2: frameIndex = 1; selectedEntry = 1; break;
                case 3: frameIndex = 3; selectedEntry = 2; break;
                case 4: frameIndex = 2; selectedEntry = 3; break;
            }

            drawMenuScreen(87, 40 + selectedEntry, 52, 48);
            iconSprites.drawFrame(backBuffer, frameIndex, 64, 89, 0, 0, 0);

            textRenderer.currentPalette = 0;
            if (frameTick == 1) {
                labels = null;
                labels = new String[1];
                labels[0] = getString(2, 50 + selectedEntry);
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            backBuffer.setClip(8, 99, 110, 24);

            if (frameTick == 1) {
                blinkTick = 100;
            }

            backBuffer.setClip(8, 99, 110, 24);
            textRenderer.drawWrappedText(backBuffer, labels[0], 8, 99 - ((frameTick - 24) % blinkTick), 110, 20);

            if (frameTick == 1) {
                blinkTick = 125 + Sprite.textHeight;
            }
            if ((frameTick % blinkTick) == 0) {
                frameTick = 2;
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);

            // For missionNumber 1 the chain runs screen 31 to 30 to 32 and then 19; all other values
            // go straight to 19.
            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                if (screenId == 30 && missionNumber == 1) {
                    screenId = 32;
                } else {
                    screenId = 19;
                }
                frameTick = 0;
                return;
            }
        } else if (screenId == 32) {
            if (isSceneMissing()) return;

            int textKey = -1;

            switch (missionNumber) {
                case 0: textKey = 56; break;
                case 1: textKey = 55; break;
            }

            drawMenuScreen(89, -1, 52, 48);

            if (frameTick == 1) {
                labels = null;
                labels = new String[1];
                labels[0] = getString(2, textKey);
            }

            fontSprite.currentPalette = 3;
            fontSprite.drawWrappedText(backBuffer, labels[0], 64, 64, 110, 3);
            textRenderer.currentPalette = 0;

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            backBuffer.setClip(8, 99, 110, 24);

            if (frameTick == 1) {
                blinkTick = 100;
            }

            blinkTick = 27 + Sprite.textHeight;
            if ((frameTick % blinkTick) == 0) {
                frameTick = 2;
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);

            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                screenId = 19;
                frameTick = 0;
                return;
            }
        } else if (screenId == 31) {
            int animation = -1;
            int selectedEntry = -1;

            // Setup runs on the first frame only. It resets the player origin, clears flag bits
            // 0x18001, and sets the camera's preview point for missionNumber 1, 5 or 7.
            if (frameTick == 1) {
                if (isSceneMissing()) return;

                player.originX = 0;
                player.originY = 0;
                player.flags &= ~0x18001;
                camera.previewY = 0;

                switch (missionNumber) {
                    case 1:
                        animation = 101; selectedEntry = 0;
                        camera.previewX = 5120; camera.previewY = 28160;
                        break;
                    case 5:
                        animation = 93; selectedEntry = 1;
                        camera.previewX = 22528; camera.previewY = 28160;
                        break;
                    case 7:
                        animation = 57; selectedEntry = 2;
                        camera.previewX = 28160; camera.previewY = 28160;
                        break;
                }

                player.setAnimation(animation);
                drawMenuScreen(88, 44 + selectedEntry, 52, 48);
                drawTitleLine(47 + selectedEntry);

                if (frameTick == 1) {
                    labels = null;
                    labels = new String[1];
                    labels[0] = getString(2, 47 + selectedEntry);
                }

                textRenderer.currentPalette = 0;
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);

                backBuffer.setClip(8, 99, 110, 24);
                textRenderer.drawParagraph(backBuffer, labels[0], 8, 99 - (frameTick - 24), 110, 20);

                blinkTick = 27 + Sprite.textHeight;
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);
            }

            switch (missionNumber) {
                case 1: selectedEntry = 0; break;
                case 5: selectedEntry = 1; break;
                case 7: selectedEntry = 2; break;
            }

            if (blinkTick > 0) {
                drawMenuScreen(88, 44 + selectedEntry, 52, 48);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);

                textRenderer.currentPalette = 0;
                backBuffer.setClip(8, 99, 110, 24);
                textRenderer.drawWrappedText(backBuffer, labels[0], 8, 99 - ((frameTick - 24) % blinkTick), 110, 20);

                if ((frameTick % blinkTick) == 0) {
                    frameTick = 2;
                }
            }

            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);
            screen.setClip(19, 6, 110, 90);

            if (player.offsetX == 0 && player.offsetY == 0) {
                player.originX = 0;
                player.originY = 0;
            }

            if (missionKinds[(((missionNumber + 10) - 1) % 10)] == 2) {
                player.sprite.activeRemap = 0;
            } else {
                player.sprite.activeRemap = -1;
            }

            player.draw(screen);
            player.update();

            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                if (screenId == 31 && missionNumber == 1) {
                    screenId = 30;
                } else {
                    screenId = 19;
                }
                frameTick = 0;
            }
        }
    }

    private static void drawHighScores() {
        frameTick++;

        if ((keyState & 0x8000) != 0) {
            popState();
            dirtyFlags = -1;
            backBuffer.setClip(0, 0, 128, 149);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 149);
            pageIndex = 0;
            return;
        }
        if ((keyState & 0x10000) != 0) {
            pageIndex++;
            pageIndex = pageIndex % (blinkTimer + 1);
        }

        if (frameTick == 1) {
            labels = null;
            labels = new String[15];
            labels[0] = getString(2, 27);
            labels[1] = getString(2, 28);
            labels[2] = getString(2, 29);
            labels[3] = getString(2, 77);
            labels[4] = getString(2, 81);
            for (int i = 0; i < 10; i++) {
                labels[5 + i] = getString(2, 82 + bestGrades[i]);
            }
        }

        if (frameTick == 1) {
            drawMenuScreen(59, -1, 45, 52);
            // The total sums only the first unlockedMissions scores. The overall grade is the lowest of
            // all ten, starting from 5 so any lower grade replaces it.
            bestScores[10] = 0;
            for (int i = 0; i < 10; i++) {
                if (i < unlockedMissions) {
                    bestScores[10] += bestScores[i];
                }
            }
            bestGrades[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (bestGrades[i] < bestGrades[10]) {
                    bestGrades[10] = bestGrades[i];
                }
            }
        }

        drawMenuScreen(59, -1, 45, 52);

        int entry;
        if (pageIndex == 0) {
            for (entry = 0; entry < 4; entry++) {
                if (entry < unlockedMissions) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + (entry * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + (entry * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + (entry * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + (entry * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + (entry * 16), 17);
                }
            }
        } else if (pageIndex == 1) {
            for (entry = 4; entry < 8; entry++) {
                if (entry < unlockedMissions) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 4) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + ((entry - 4) * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + ((entry - 4) * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 4) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + ((entry - 4) * 16), 17);
                }
            }
        } else {
            for (entry = 8; entry < 10; entry++) {
                if (entry < unlockedMissions) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 8) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + ((entry - 8) * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + ((entry - 8) * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 8) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + ((entry - 8) * 16), 17);
                }
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(12, 107, 116, 107);
            textRenderer.currentPalette = 0;
            textRenderer.drawBoldText(backBuffer, labels[4], 6, 109, 20);
            textRenderer.drawBoldText(backBuffer, "" + bestScores[10], 86, 109, 24);
            textRenderer.drawBoldText(backBuffer, getString(2, 82 + bestGrades[10]), 120, 109, 24);
        }

        textRenderer.currentPalette = 0;
        textRenderer.drawBoldText(backBuffer, labels[0], 6, 35, 20);
        textRenderer.drawBoldText(backBuffer, labels[1], 57, 35, 17);
        textRenderer.drawBoldText(backBuffer, labels[2], 106, 35, 17);
        textRenderer.currentPalette = 3;
        textRenderer.drawBoldText(backBuffer, "" + (pageIndex + 1) + " / " + (blinkTimer + 1), 64, 147, 33);

        drawArrow(backBuffer, 122, 143, 4, 3, true);

        backBuffer.setColor(6000848);
        backBuffer.drawLine(12, 51, 116, 51);
        screen.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Records the current screen in returnScreenId and switches to screen 37, keeping loadProgress only
     * when it is 5 or 6. Callers must return at once when this gives true.
     */
    private static boolean isSceneMissing() {
        if (iconSprites == null) {
            returnScreenId = screenId;
            if (loadProgress != 6 && loadProgress != 5) {
                loadProgress = 0;
            }
            screenId = 37;
            return true;
        }
        return false;
    }

    private static void drawTitleLine(int titleKey) {
        textRenderer.currentPalette = 0;
        textRenderer.drawParagraph(backBuffer, getString(2, titleKey), 8, 136 - Sprite.textHeight - 6, 110, 36);
        backBuffer.setColor(6000848);
        backBuffer.drawLine(8, 126 - Sprite.textHeight - 6, 116, 126 - Sprite.textHeight - 6);
    }

    private static void showDialog(String title, long timeout, int nextScreen) {
        dialogTitle = title;
        dialogTimeout = timeout;
        // -1 marks that the start time has not been recorded yet; returnScreenId holds the screen to
        // return to.
        dialogStart = -1L;
        returnScreenId = nextScreen;
        frameTick = 0;

        if (timeout < 0L) {
            screenId = 21;
            dirtyFlags = -1;
        } else {
            screenId = 20;
            dirtyFlags = 1;
        }
    }

    private static void updateTimedDialog() {
        if (((dirtyFlags & 2) != 0)) {
            dirtyFlags &= -3;
            drawDialogBox(true, frameTick);
        }
        if ((dialogStart < 0L)) {
            screen.setColor(11154227);
            int x = -149;
            while ((x < 128)) {
                screen.drawLine(x, 0, x + 149, 149);
                x += 2;
            }
        }
        if (((dirtyFlags & 1) != 0)) {
            drawDialogBox(true, frameTick);
        }
        long now = System.currentTimeMillis();
        if ((dialogStart < 0L)) {
            dialogStart = now;
        }
        if (((keyState != 0) && (now - dialogStart >= 1000L))
                || ((now - dialogStart) >= dialogTimeout)) {
            screenId = returnScreenId;
            dirtyFlags = -1;
        }
    }

    private static void drawDialogScreen() {
        frameTick++;

        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 128, 149);
            drawMenuScreen(61, -1, 52, 48);
            fontSprite.currentPalette = 3;
            fontSprite.drawParagraph(backBuffer, dialogTitle, 64, 74, 110, 3);
            drawSoftKeys(backBuffer, 52, 48);
            screen.drawImage(backgroundImage, 0, 0, 20);
        }

        if (dirtyFlags != 0) {
            screen.drawImage(backgroundImage, 0, 0, 20);
            dirtyFlags = 0;
        }

        if ((keyState & 0x14020) != 0) {
            screenId = returnScreenId;
            dirtyFlags = -1;
            frameTick = 0;
        }
    }

    // 26 - mask minigame, 27 - route minigame, 28 - hack minigame
    public static boolean     active             = false;
    // --- fonts and texts
    public static int         controlMode;
    public static int         scrollX;
    public static int         scrollY;
    public static int         viewLeft;
    public static int         viewTop;
    public static int         viewRight;
    public static int         viewBottom;
    public static int         levelTime;
    public static int         levelScore;
    public static int         menuIndex;
    public static int         menuScroll;
    public static int         menuCount;
    public static int         itemCount;
    public static int         selectedItem;
    public static int         tileCount;
    // PuzzleSize4x4

    public static void changeScene(final int newScreen) {
        // A top-of-stack value of 9 skips saveResumePoint and the object cleanup. leaveMinigame tests
        // the same value.
        if (menuStack[stackTop] != 9) {
            saveResumePoint(
                       player.x >> 8,
                       player.y >> 8,
                       (player.flags & 0x01) != 0,
                       cameraMode);
            clearObjectLists();
            System.gc();
        }
        GameCanvas.screenId = newScreen;
        GameCanvas.frameTick = 0;
    }

    private static void drawTransition() {
        GameCanvas.frameTick++;

        if (dirtyFlags == -1 || frameTick >= 13 || screenId == 26) {

            // draw the playfield at the start of the transition
            if (dirtyFlags == -1 && frameTick < 4) {
                if (menuStack[stackTop] != 9) {

                    paintPlayfield();

                    paintOverlay();
                }
            }

            screen.setColor(0x1029);
            screen.setClip(0, 0, 128, 149);

            if (frameTick < 4) {
                int b = 24 * 3 * frameTick / 3;
                int r = 62 * frameTick / 3;
                screen.fillRect(0, 0, 128, b);
                screen.fillRect(0, 149 - b, 128, b);
                screen.fillRect(0, b, r, 149 - b - b);
                screen.fillRect(128 - r, b, r, 149 - b - b);
                dirtyFlags = 0;
                stopSounds();
            } else if (frameTick < 7) {
                screen.fillRect(0, 0, 128, 149);
                screen.setColor(0xffffff);
                screen.fillRect(128 / 2 - 1 + frameTick % 3, 72, 4, 4);
                dirtyFlags = 0;
            } else if (frameTick < 11) {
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
                        fontSprite.lineHeight = 0;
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
                fontSprite.drawParagraph(screen, getString(2, 90 + GameCanvas.screenId
                                                                   - 26),
                                         128 / 2, 74, 128, 3);
                dirtyFlags = 0;
            }
        }

        if (frameTick == 1) {
            if (screenId == 26) {
                prepareMaskGame();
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
            textRenderer.lineHeight = 1;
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
                letterSprites = new Sprite();
                letterSprites.load(getLibraryEntry(2, false), 0);
            }

            closeLibrary();

            openLibrary("/m" + (2 + GameCanvas.screenId - 26),
                        true);

            boardSprites = new Sprite();
            if (GameCanvas.screenId == 26) {
                faceSprites = new Sprite();
                faceSprites.load(getLibraryEntry(1, false), 0);
                faceSprites.cacheFrames(0, 0, -1, -1);
                releaseLibraryEntry(1);

                // faceSprites must be loaded before this call, which draws the face from it. It is
                // dropped right after, before boardSprites loads entry 0.
                drawMinigameFrame();
                faceSprites = null;

                boardSprites.load(getLibraryEntry(0, false), 0);
                boardSprites.cacheFrames(1, 0, -1, -1);
            }

            if (GameCanvas.screenId == 28) {
                boardSprites.load(getLibraryEntry(0, false), 0);
                boardSprites.cacheFrames(0, 0, -1, -1);
                releaseLibraryEntry(0);

                drawHackBoard();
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
                letterSprites.cacheFrames(0, 0, -1, -1);
                letterSprites.cacheFrames(1, 0, -1, -1);
                letterSprites.cacheFrames(2, 0, -1, -1);
                letterSprites.cacheFrames(3, 0, -1, -1);

                letterSprites.release();

                System.gc();
            }
        }
        if (step == 3) {
            boardSprites.cacheFrames(0, 0, -1, -1);
            // Screen 26 keeps boardSprites because drawMaskPanel and updateMaskGame draw from it
            // every frame. Other screens release it here.
            if (GameCanvas.screenId == 26) {
                drawMaskPanel();
            } else {
                boardSprites.release();
            }

            System.gc();
        }
        if (step == 4) {
            configureSound(
                             false, true, false);
        }
    }

    private static void leaveMinigame(final boolean won) {
        releaseLevelData();

        if (menuStack[stackTop] != 9) {
            parseLevelObjects();
            resumePlay(4);
            player.weapon = resumePoint[7];
            player.attributes[23] = resumePoint[8];

            configureSound(
                             false,
                             false,
                             controlMode == 1);

            if (!won) {
                // Without a click the level resumes with event 0xf1. With a click the stored
                // minigameLink is replayed, or the player is set to action 0 when there is none.
                // minigameLink is cleared below after use.
                handleEvent(0xf1, 50);
            } else if (minigameLink != 0) {
                handleEvent(minigameLink, 100);
            } else {
                player.attributes[16] = 1;
                player.setAction(0);
            }
        }
        bufferTileCol = -1;
        bufferTileRow = -1;

        needsRedraw = true;

        if (menuStack[stackTop] == 9) {
            GameCanvas.screenId = 6;
            popState();
        } else {
            GameCanvas.screenId = 16;
        }
        GameCanvas.minigameLink = 0;

        textRenderer.computeLineHeight();

    }

    private static void drawStatusBar(final int messageTop,
                                      final int messageBottom) {
        // draw top bar
        final boolean bigTop = messageTop == 101;
        final boolean flag = messageTop == 93 || messageTop == 94;

        try {
            // statusScroll is the text scroll offset. It drops by one per call, moving the texts up
            // one pixel, and wraps to 0 at -54 for messages 93 and 94 and at -32 for the others.
            statusScroll--;
            Thread.sleep(50);

            if (flag) {
                if (statusScroll == -54) {
                    statusScroll = 0;
                }
            } else {
                if (statusScroll == -32) {
                    statusScroll = 0;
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
                                             63, 20 + statusScroll, 128, 3);
                backBuffer.setClip(0, 0, 128, 149);
            } else if (flag) {
                backBuffer.setClip(0, 0, 128 - 1, 20 - 1 + 5);
                textRenderer.drawWrappedText(backBuffer, getString(2, messageTop),
                                             63, 20 + 20 + statusScroll, 128,
                                             3);
                backBuffer.setClip(0, 0, 128, 149);
            } else {
                backBuffer.setClip(0, 0, 128 - 1, 20 - 1 + 1);
                textRenderer.drawWrappedText(backBuffer, getString(2, messageTop),
                                             63, 20 + statusScroll, 128, 3);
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
            // statusScroll falls.
            textRenderer.drawWrappedText(backBuffer, getString(2, messageBottom),
                                         63, 149 + 4 + statusScroll, 128, 3);
            backBuffer.setClip(0, 0, 128, 149);
        }

        drawMenuIcon(128);

    }

    private static void updateBlink() {
        tickBlink();
    }

    private static void tickBlink() {
        blinkTimer--;

        // The colour alternates in 4-frame halves. prepareMaskGame sets 24, which gives three
        // cycles while blinkTimer > 0.
        if (blinkTimer % 8 < 4) {
            screen.setColor(0x1029);
        }
    }

    private static void prepareMaskGame() {
        try {
            maskActive = true;
            showPercent = false;
            redrawMask = true;
            cameraY = 0;
            // -1 means no check is running. A confirm sets checkTimer to 12, and the columns are
            // tested when it reaches 0.
            checkTimer = -1;

            cursor = 0;
            leftBound = 0;
            cameraX = 4 - 1;

            guessDigits = new int[4];
            columnOffsets = new int[4];
            targetDigits = new int[4];
            flags = new boolean[4];

            for (int i = 0; i < 4; i++) {
                flags[i] = false;
                columnOffsets[i] = (nextRandom() % 3);

                // A column is solved when (guess + frame) % 3 equals its target, which holds
                // exactly when the guess equals the maskTable entry modulo 3. columnOffsets only
                // shifts the shown value.
                targetDigits[i] = (maskTable[levelIndex][i] + columnOffsets[i])
                        % 3;

                guessDigits[i] = nextRandom()
                        % 3;

                // make sure the column does not start already solved
                if ((guessDigits[i] + columnOffsets[i]) % 3 == targetDigits[i]) {
                    guessDigits[i]++;
                }
                guessDigits[i] %= 3;

            }

            endTimer = -1;
            blinkTimer = 24;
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

        faceSprites.drawFrame(backBuffer, levelIndex,
                              8, 31, 0, 0, 0);
    }

    private static void drawMaskPanel() {
        backBuffer.setClip(0, 0, 128, 149);
        backBuffer.setColor(0x0C0C0C);

        // draw bar
        backBuffer.setClip(62, 31, 56, 78);
        backBuffer.fillRect(62, 31, 56, 78);

        final int barFrameIndex = cursor * 3 + guessDigits[cursor];

        // bounds of the selected frame, in 8.8 fixed point
        boardSprites.getFrameBounds(barBounds,
                              barFrameIndex, 0x5a00, 0x6800, 0, 0, 0);

        // The bounds call was anchored at 0x5a00 and 0x6800, which are 90 and 104 in 8.8, the same
        // point the column frames use. Entries 1 and 3 only need shifting down to pixels.
        barBounds[1] >>= 8;
        barBounds[3] >>= 8;

        barBounds[1] -= 2;
        barBounds[3] -= barBounds[1] - 2;

        backBuffer.setColor(0x2728);
        backBuffer.fillRect(62, barBounds[1],
                            56, barBounds[3]);
        boardSprites.currentPalette = 0;

        boardSprites.drawFrame(backBuffer, 12, 90, 104, 0, 0, 0);

        for (int i = 0; i < 4; i++) {

            final int position = columnOrder[i];

            int fieldIndex = position * 3 + guessDigits[position];
            if (position == cursor && checkTimer <= 0) {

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

    private static void updateMaskGame() {
        int guessed = 0;

        // Message 98 stays for the whole check sweep.
        drawStatusBar(100, checkTimer > 0 ? 98 : 97);
        if (endTimer < 0) {
            countdown--;
        }

        if (endTimer > 0) {
            endTimer--;
        }

        if (countdown < 0) {
            countdown = 0;

            if (endTimer == -1) {
                endTimer = 13;
                dialogChoice = 1;

                stopSounds();

                playSoundEffect(6);
            }
        }

        if (checkTimer >= 0) {
            checkTimer--;
        }

        if (checkTimer == 0) {
            showPercent = true;
            for (int i = 0; i < 4; i++) {

                if ((guessDigits[i] + columnOffsets[i]) % 3 == targetDigits[i]) {
                    flags[i] = true;
                    guessed += 3;
                }
            }

            while (leftBound <= 3 && flags[leftBound]) {
                leftBound++;
            }

            while (cameraX >= 0 && flags[cameraX]) {
                cameraX--;
            }

            cameraY = guessed * 100 / 12;

            // calc new cursor pos
            final int ix = cursor;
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
        if (checkTimer == 11 || checkTimer == 0 || cameraY > 80) {
            // 11 is the first frame after a confirm (set to 12, then decremented above), so
            // message 98 is drawn at once. At 0 the result message is chosen.
            redrawMask = true;
        }

        if (redrawMask) {
            redrawMask = false;
            if (checkTimer > 0) {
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
                    cameraY = 100 - 1;
                }

                screen.setColor(0x00ff00);
            } else {
                screen.setColor(0xff0000);
            }

            screen.drawString("" + cameraY + "%", 47 - 6, 151 - 36, Graphics.RIGHT
                    | Graphics.BOTTOM);
        }

        if (checkTimer <= 0) {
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
        if (checkTimer > 0) {
            screen.setClip(62, 31, 56, 78);

            if (checkTimer > 6) {
                final int v = (checkTimer - 6) * 78 / 6;
                screen.setColor(0x95C2DF);
                screen.fillRect(62, 31 + v, 56, 2);

                screen.setColor(0x4D9ED2);
                screen.fillRect(62, 31 + 2 + v, 56, 2);

                screen.setColor(0x196FA6);
                screen.fillRect(62, 31 + 4 + v, 56, 3);
            } else {
                final int v = checkTimer * 110 / 6;
                screen.setColor(0x196FA6);
                screen.fillRect(62, 104 - v, 56, 3);

                screen.setColor(0x4D9ED2);
                screen.fillRect(62, 104 - v + 2, 56, 2);

                screen.setColor(0x95C2DF);
                screen.fillRect(62, 104 - v + 4, 56, 2);
            }

        } else {
            screen.setClip(0, 0, 128, 149);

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

                if ((guessDigits[cursor] + columnOffsets[cursor]) % 3 > 0) {

                    boardSprites.drawFrame(screen, 13,
                                           64 - (1 - ((countdown >> 1) & 3)),
                                           y, 0, 0, 0);
                }

                if ((guessDigits[cursor] + columnOffsets[cursor]) % 3 < 2) {

                    boardSprites.drawFrame(screen, 13,
                                           116 + (2 - ((countdown >> 1) & 3)),
                                           y, 1, 0, 0);
                }

            }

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
            if (endTimer == -1) {
                endTimer = 33;
                dialogChoice = -1;

                stopSounds();

                playSoundEffect(7);
            }

        } else {
            if (countdown == 0 && endTimer == -1) {
                endTimer = 13;
                dialogChoice = 1;

                stopSounds();

                playSoundEffect(6);
            }

        }

        if ((keyState & 0x4020) != 0 && endTimer < 0) {
            playSoundEffect(20);
            checkTimer = 12;
        } else if ((keyState & 0x10000) != 0) {
            exitMinigame();
            return;
        } else if (checkTimer < 0 && endTimer < 0) {

            final int index = cursor;
            final int data = guessDigits[cursor];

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
                        && (guessDigits[cursor] + columnOffsets[cursor]) % 3 > 0) {
                    guessDigits[cursor] += 2;
                    guessDigits[cursor] %= 3;
                } else if ((keyState & 0x2040) != 0
                        && (guessDigits[cursor] + columnOffsets[cursor]) % 3 < 2) {
                    guessDigits[cursor] += 1;
                    guessDigits[cursor] %= 3;
                }
            }

            if (cursor != index || guessDigits[cursor] != data) {
                drawMaskPanel();
            }

        }

        if (drawResultBanner()) {
            return;
        }

    }

    private static void drawMinigameTiles() {
        boardSprites.drawFrame(backBuffer, 40, 128 / 2,
                               72 + 2, 0, 0, 0);

        backBuffer.setClip(0, 0, 128, 149);

        // draw puzzle
        for (int i = 0; i < 16; i++) {
            final int x = 43 + (i % 4) * (16);
            final int y = 47 + (i / 4) * (16);

            int frame = 0;
            frame += pieceTypes[i] * 4 * 2;
            frame += pieceRotations[i] * 2;

            boardSprites.drawFrame(backBuffer, frame, x, y, 0, 0, 0);
        }

        drawMenuIcon(128);
    }

	public static int gameState;
	public static int nextGameState;
	public static int frameCounter = 0;
	public static int scrollOffset = 0;
	public static int levelNumber;
	public static int playerX;
	public static int playerY;
	public static int viewX;
	public static int viewY;
	public static int score;
	public static int lives;
	public static boolean[] wordAvailable;
	public static boolean redrawText;
	public static boolean redrawGrid;

	private static void updateRouteGame() {
		drawStatusBar(101, -1);
		if (endTimer == -1 && resetTicks < 0) {
			countdown--;
		} else if (endTimer > 0) {
			endTimer--;
		}
		animTick--;
		if (countdown < 0) {
			countdown = 0;
			if (endTimer == -1) {
				endTimer = 13;
				dialogChoice = 1;
				stopSounds();
				playSoundEffect(6);
			}
		}
		screen.setClip(0, 0, 128, 149);
		screen.drawImage(backgroundImage, 0, 0, 20);
		if (animTimer > 0) {
			tickTimer();
		}
		if (endTimer == -1 && resetTicks < 0) {
			if ((keyState & 0x404) != 0) {
				cursor += 12;
				cursor %= 16;
				animTick = 0;
			} else if ((keyState & 0x900) != 0) {
				cursor += 4;
				cursor %= 16;
				animTick = 0;
			} else if ((keyState & 0x1010) != 0) {
				if (cursor % 4 == 0) {
					cursor += 3;
				} else {
					cursor--;
				}
				animTick = 0;
			} else if ((keyState & 0x2040) != 0) {
				if (cursor % 4 == 3) {
					cursor -= 3;
				} else {
					cursor++;
				}
				animTick = 0;
			} else if ((keyState & 0x4020) != 0) {
				// rotate the selected tile a quarter turn
				playSoundEffect(22);
				int lastSide = cellFlags[cursor][3];
				cellFlags[cursor][3] = (cellFlags[cursor][2] & 2) | (cellFlags[cursor][3] & 1);
				cellFlags[cursor][2] = (cellFlags[cursor][1] & 2) | (cellFlags[cursor][2] & 1);
				cellFlags[cursor][1] = (cellFlags[cursor][0] & 2) | (cellFlags[cursor][1] & 1);
				cellFlags[cursor][0] = (lastSide & 2) | (cellFlags[cursor][0] & 1);
				// pieceRotations holds the rotation 0..3. The sprite frame is pieceType*8 + rotation*2,
				// and the frame after it is the highlighted version; type 2 at rotation 3 uses
				// frames 22 and 23.
				pieceRotations[cursor]++;
				pieceRotations[cursor] %= 4;
				animTick = 10;
				flowStep = 0;
				int cellX = 43 + ((cursor % 4) * 16);
				int cellY = 47 + ((cursor / 4) * 16);
				backBuffer.setClip(0, 0, 128, 149);
				boardSprites.drawFrame(backBuffer, 43, cellX, cellY, 0, 0, 0);
				boardSprites.drawFrame(backBuffer, 0 + ((pieceTypes[cursor]) * 4 * 2) + (pieceRotations[cursor] * 2), cellX, cellY, 0, 0, 0);
			}
		}
		screen.setColor(0xff0000);
		visitedCells = null;
		visitedCells = new int[16];
		if ((resetTicks < 0 && (endTimer < 0 || endTimer > 13 && (endTimer & 0x1) == 0)) || (resetTicks >= 0 && resetTicks % 4 < 2)) {
			flowStep++;
			maxFlowDepth = 0;
			drawLink(-1, 4, (cellFlags[4][3] & 2) == 2, 0);
			// endTimer equals 33 only in the frame the exit was reached, because it drops every
			// frame, so this sound plays once.
			if (endTimer == 33) {
				stopSounds();
				playSoundEffect(7);
			}
		}
		// Gives two steps per depth; with a greatest depth of 3, flowStep runs 0..7.
		flowStep %= 2 * (maxFlowDepth + 1);
		screen.setClip(0, 0, 128, 149);
		int cursorX = 43 + ((cursor % 4) * 16);
		int cursorY = 47 + ((cursor / 4) * 16);
		if (animTick >= 0 && countdown % 4 < 2) {
			boardSprites.drawFrame(screen, 1 + (pieceTypes[cursor] * 4 * 2) + (pieceRotations[cursor] * 2), cursorX, cursorY, 0, 0, 0);
		}
		if (countdown / 6000 == 0 && countdown / 600 % 10 == 0 && countdown % 600 / 100 == 0) {
			int palette;
			if ((palette = countdown % 3) > 0) {
				palette += 2;
			}
			bannerSprite.currentPalette = palette;
		} else {
			bannerSprite.currentPalette = countdown % 6 / 2;
		}
		bannerSprite.drawFrame(screen, 0, cursorX, cursorY, 0, 0, 0);
		if (resetTicks >= 0) {
			int activeX = 43 + ((resetCell % 4) * 16);
			int activeY = 47 + ((resetCell / 4) * 16);
			if (resetTicks % 4 < 2) {
				fontSprite.currentPalette = 2;
				fontSprite.drawBoldText(screen, getString(2, 102), 64, 74, 17);
			} else {
				boardSprites.drawFrame(screen, 0 + (pieceTypes[resetCell] * 4 * 2) + (pieceRotations[resetCell] * 2), activeX, activeY, 0, 0, 0);
			}
		}
		// Reached once per sequence, when resetTicks hits 0.
		if (resetTicks == 0) {
			// restore the starting rotations of the board
			stopSounds();
			backBuffer.setClip(0, 0, 128, 149);
			for (int cell = 0; cell < 16; cell++) {
				pieceRotations[cell] = LEVEL_DATA[levelIndex * 2 + 1][cell];
				cellFlags[cell][0] = cellFlags[cell][1] = cellFlags[cell][2] = cellFlags[cell][3] = 0;
				setCellFlags(cell);
				int cellX = 43 + ((cell % 4) * 16);
				int cellY = 47 + ((cell / 4) * 16);
				boardSprites.drawFrame(backBuffer, 43, cellX, cellY, 0, 0, 0);
				boardSprites.drawFrame(backBuffer, 0 + (pieceTypes[cell] * 4 * 2) + (pieceRotations[cell] * 2), cellX, cellY, 0, 0, 0);
			}
		}
		resetTicks--;
		drawClock(600, 10, false, true);
		if ((keyState & 0x10000) != 0) {
			openMinigameMenu();
		} else {
			drawResultBanner();
		}
	}

	/**
	 * Recursive flow trace from cell from into cell to. A from of -1 is the entrance and a to of
	 * -2 is the exit. visitedCells marks the cells visited this frame, so a loop back into a
	 * visited cell is drawn unconnected and not followed, which bounds the recursion. maxFlowDepth
	 * ends as the greatest depth reached.
	 */
	private static void drawLink(int from, int to, boolean connected, int depth) {
		if (to != -2) {
			if (visitedCells[to] == 1) {
				connected = false;
			} else {
				visitedCells[to] = 1;
			}
		} else if (endTimer == -1 && resetTicks < 0) {
			endTimer = 33;
			dialogChoice = -1;
		}
		if (depth > maxFlowDepth) {
			maxFlowDepth = depth;
		}
		boolean clipToCell = true;
		if (to != -2) {
			if (from == to - 4 && (cellFlags[to][0] & 3) == 3 && (cellFlags[to - 4][2] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to + 1 && (cellFlags[to][1] & 3) == 3 && (cellFlags[to + 1][3] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to + 4 && (cellFlags[to][2] & 3) == 3 && (cellFlags[to + 4][0] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to - 1 && (cellFlags[to][3] & 3) == 3 && (cellFlags[to - 1][1] & 3) == 3) {
				clipToCell = false;
			}
			if (to == 11 && cellFlags[to][1] == 2) {
				clipToCell = false;
			}
			if (!connected) {
				clipToCell = true;
			}
			if (to == -2) {
				clipToCell = false;
			}
		}
		if (clipToCell) {
			int clipX;
			int clipY;
			if (from == -1) {
				clipX = 27;
				clipY = 63;
			} else {
				clipX = 43 + ((from % 4) * 16);
				clipY = 47 + ((from / 4) * 16);
			}
			screen.setClip(clipX - 8, clipY - 8, 16, 16);
		} else {
			screen.setClip(0, 0, 128, 149);
		}
		// The first type-4 cell reached starts the 32-frame reset sequence. Setting endTimer to
		// -1 also overrides an exit reached earlier in the same trace.
		if (to != -2 && pieceTypes[to] == 4) {
			playSoundEffect(18);
			if (resetTicks < 0) {
				resetTicks = 32;
				resetCell = to;
				endTimer = -1;
			}
		}
		int toX;
		int toY;
		int fromX;
		int fromY;
		if (to != -2 && from != -1) {
			toX = 43 + ((to % 4) * 16);
			toY = 47 + ((to / 4) * 16);
			fromX = 43 + ((from % 4) * 16);
			fromY = 47 + ((from / 4) * 16);
		} else if (to == -2) {
			// link to the exit
			fromX = 91;
			fromY = 79;
			toX = 107;
			toY = 79;
		} else {
			// link from the entrance
			fromX = 27;
			fromY = 63;
			toX = 43;
			toY = 63;
		}
		if (resetTicks < 0) {
			screen.setColor(0xff00);
		} else {
			screen.setColor(0xff0000);
		}
		for (int offset = 0; offset < 1; offset++) {
			screen.drawLine(fromX + offset, fromY + offset, toX + offset, toY + offset);
		}
		// flowStep/2 picks the depth to highlight and its low bit picks the half. For example,
		// flowStep 5 lights the second half of the depth-2 links.
		if (depth == flowStep / 2) {
			// highlight the half of the link the flow is currently passing
			screen.setColor(16777215);
			if ((flowStep & 0x1) == 0) {
				for (int offset = 0; offset < 1; offset++) {
					screen.drawLine(fromX + offset, fromY + offset, ((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset);
				}
			} else {
				for (int offset = 0; offset < 1; offset++) {
					screen.drawLine(((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset, toX + offset, toY + offset);
				}
			}
		}
		if (to != -2) {
			int cellX = 43 + ((to % 4) * 16);
			int cellY = 47 + ((to / 4) * 16);
			screen.setClip(0, 0, 128, 149);
			if (connected) {
				if (from != to - 4 && (cellFlags[to][0] & 3) == 3) {
					drawLink(to, to - 4, (cellFlags[to - 4][2] & 3) == 3, depth + 1);
				}
				if (from != to + 1 && (cellFlags[to][1] & 3) == 3) {
					drawLink(to, to + 1, (cellFlags[to + 1][3] & 3) == 3, depth + 1);
				}
				if (from != to + 4 && (cellFlags[to][2] & 3) == 3) {
					drawLink(to, to + 4, (cellFlags[to + 4][0] & 3) == 3, depth + 1);
				}
				if (from != to - 1 && (cellFlags[to][3] & 3) == 3) {
					drawLink(to, to - 1, (cellFlags[to - 1][1] & 3) == 3, depth + 1);
				}
				if (to == 11 && cellFlags[to][1] == 2) {
					drawLink(to, -2, true, depth + 1);
				}
				screen.setClip(0, 0, 128, 149);
				boardSprites.drawFrame(screen, 0 + 44, cellX, cellY, 0, 0, 0);
			} else {
				boardSprites.drawFrame(screen, 0 + 42, cellX, cellY, 0, 0, 0);
			}
		}
	}

	private static void setCellFlags(int cell) {
		if (cell / 4 != 0) {
			cellFlags[cell][0] = 1;
		}
		if (cell / 4 != 3) {
			cellFlags[cell][2] = 1;
		}
		if (cell % 4 != 0) {
			cellFlags[cell][3] = 1;
		}
		if (cell % 4 != 3) {
			cellFlags[cell][1] = 1;
		}
		// Type 0 opens two opposite sides, 1 two adjacent sides, 2 three sides and 3 one side, all
		// offset by the rotation in pieceRotations. Type 4 opens all four sides whatever the rotation.
		// Example: type 1 at rotation 3 opens sides 0 and 1.
		if (pieceTypes[cell] == 0) {
			cellFlags[cell][pieceRotations[cell]] |= 2;
			cellFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 1) {
			cellFlags[cell][(pieceRotations[cell] + 1) % 4] |= 2;
			cellFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 2) {
			cellFlags[cell][(pieceRotations[cell] + 1) % 4] |= 2;
			cellFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
			cellFlags[cell][(pieceRotations[cell] + 3) % 4] |= 2;
		} else if (pieceTypes[cell] == 3) {
			cellFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 4) {
			cellFlags[cell][0] |= 2;
			cellFlags[cell][1] |= 2;
			cellFlags[cell][2] |= 2;
			cellFlags[cell][3] |= 2;
		}
	}

	private static void prepareRouteGame() {
		try {
			maskActive = true;
			resetTicks = -1;
			resetCell = 0;
			dialogChoice = -1;
			pieceTypes = new int[16];
			pieceRotations = new int[16];
			cellFlags = new int[16][4];
			cursor = 4;
			for (int cell = 0; cell < 16; cell++) {
				pieceTypes[cell] = LEVEL_DATA[levelIndex * 2 + 0][cell];
				pieceRotations[cell] = LEVEL_DATA[levelIndex * 2 + 1][cell];
				setCellFlags(cell);
			}
			endTimer = -1;
			animTick = -1;
			countdown = 3000 / (5 + difficulty);
		} catch (Exception exception) {
			System.out.println("PrepareMinigameRouter()");
			exception.printStackTrace();
		}
	}

	private static void drawHackBoard() {
		boardSprites.drawFrame(backBuffer, 24, 64, 81, 0, 0, 0);
		drawMenuIcon(128);
	}

	private static void updateHackGame() {
		drawStatusBar(93, -1);
		if (chainLength < 4) {
			countdown--;
		}
		if (countdown < 0) {
			countdown = 0;
			if (endTimer < 0) {
				endTimer = 13;
				dialogChoice = 1;
				stopSounds();
				playSoundEffect(6);
			}
		}
		if (endTimer > 0) {
			endTimer--;
		}
		if (maskActive) {
			maskActive = false;
			if (dialogChoice > 0) {
				drawStatusBar(94, -1);
			} else {
				drawStatusBar(93, -1);
			}
		}
		if (redrawText) {
			redrawText = false;
			boardSprites.drawFrame(backBuffer, 0, 64, 81, 0, 0, 0);
			letterSprites.currentPalette = 1;
			int letter;
			for (letter = 0; letter < typedWord.length(); letter++) {
				letterSprites.drawImage(backBuffer, typedWord.charAt(letter) - 'A', 50 + letter * 8, 78, 0);
			}
			letterSprites.currentPalette = 0;
			if (pendingLetter != '\0' && chainLength < 4) {
				letterSprites.drawImage(backBuffer, pendingLetter - 'A', 50 + letter * 8, 78, 0);
			}
			if (chainLength < 4) {
				boardSprites.drawFrame(backBuffer, 23, 50 + letter * 8, 78, 0, 0, 0);
			}
		}
		if (chainLength == 4) {
			boardSprites.drawFrame(backBuffer, 20, 64, 81, 0, 0, 0);
		} else if (countdown > 225) {
			playSoundEffect(13);
			boardSprites.drawAnimationModule(backBuffer, 3, countdown % 10, 64, 81, 0, 0, 0);
		} else if (countdown > 150) {
			playSoundEffect(13);
			boardSprites.drawAnimationModule(backBuffer, 4, countdown % 5, 64, 81, 0, 0, 0);
		} else if (countdown > 75) {
			playSoundEffect(14);
			boardSprites.drawAnimationModule(backBuffer, 1, countdown % 5, 64, 81, 0, 0, 0);
		} else {
			if (countdown > 0) {
				playSoundEffect(15);
			}
			boardSprites.drawAnimationModule(backBuffer, 2, countdown % 3, 64, 81, 0, 0, 0);
		}
		if (redrawGrid) {
			redrawGrid = false;
			for (int word = 0; word < 3; word++) {
				backBuffer.setColor(52925);
				if (word == selectedWord) {
					backBuffer.setColor(0xffffff);
					letterSprites.currentPalette = 3;
					backBuffer.drawRect(8 + 40 * word, 39, 32, 12);
				} else if (!wordAvailable[word]) {
					backBuffer.setColor(0xff0000);
					letterSprites.currentPalette = 2;
				} else {
					backBuffer.setColor(52925);
					letterSprites.currentPalette = 3;
				}
				backBuffer.drawRect(9 + 40 * word, 40, 30, 10);
				for (int letter = 0; letter < hackWords[word].length(); letter++) {
					if (!wordAvailable[word]) {
						letterSprites.currentPalette = 2;
					} else if ((word == selectedWord && letter == chainLength) || (wordAvailable[word] && letter == 0 && chainLength == 0)) {
						letterSprites.currentPalette = 0;
					} else {
						letterSprites.currentPalette = 3;
					}
					letterSprites.drawImage(backBuffer, hackWords[word].charAt(letter) - 'A', 11 + 7 * letter + 40 * word, 42, 0);
				}
			}
		}
		screen.setClip(0, 0, 128, 149);
		screen.drawImage(backgroundImage, 0, 0, 20);
		if (dialogChoice == -1 && endTimer >= 0) {
			boardSprites.drawFrame(screen, 22, 64, 81, 0, 0, 0);
		} else {
			boardSprites.drawFrame(screen, 21, 64, 81, 0, 0, 0);
		}
		if (endTimer < 0) {
			if (countdown % 4 < 2) {
				screen.setColor(608065);
			} else {
				screen.setColor(0xffffff);
			}
			screen.drawLine(50 + 8 * typedWord.length(), 87, (50 + 8 * typedWord.length()) + 5, 87);
		}
		drawClock(300, 12, false, false);
		screen.setClip(0, 25, 128, 104);
		if (endTimer >= 0) {
			if (dialogChoice == -1) {
				screen.setColor(516354);
			} else {
				screen.setColor(13632515);
			}
			arcSize += 20;
		} else if (countdown > 225) {
			screen.setColor(516354);
			arcSize += 20;
		} else if (countdown > 150) {
			screen.setColor(516354);
			arcSize += 26;
		} else if (countdown > 75) {
			screen.setColor(13632515);
			arcSize += 33;
		} else {
			screen.setColor(13632515);
			arcSize += 40;
		}
		if (arcSize > 350) {
			arcSize = 70;
		}
		screen.drawArc(64 - (arcSize >> 1) - 1, 81 - (arcSize >> 1) - 1, arcSize, arcSize, 0, 360);
		screen.drawArc(64 - (arcSize >> 1) - 2, 81 - (arcSize >> 1) - 2, arcSize + 2, arcSize + 2, 0, 360);
		if (keyState != 0 && endTimer < 0) {
			// phone keypad letter entry: repeated presses cycle through the key's letters
			int keyIndex = -1;
			int letterCount = 3;
			int firstLetter = 65;
			if ((keyState & 0x4) != 0) {
				keyIndex = 0;
				firstLetter = 65;
			} else if ((keyState & 0x8) != 0) {
				keyIndex = 1;
				firstLetter = 68;
			} else if ((keyState & 0x10) != 0) {
				keyIndex = 2;
				firstLetter = 71;
			} else if ((keyState & 0x20) != 0) {
				keyIndex = 3;
				firstLetter = 74;
			} else if ((keyState & 0x40) != 0) {
				keyIndex = 4;
				firstLetter = 77;
			} else if ((keyState & 0x80) != 0) {
				keyIndex = 5;
				firstLetter = 80;
				letterCount = 4;
			} else if ((keyState & 0x100) != 0) {
				keyIndex = 6;
				firstLetter = 84;
			} else if ((keyState & 0x200) != 0) {
				keyIndex = 7;
				firstLetter = 87;
				letterCount = 4;
			}
			if (keyIndex >= 0) {
				redrawText = true;
				if (keyState != lastInput) {
					letterStep = 0;
				} else {
					letterStep = (byte) ((letterStep + 1) % letterCount);
				}
				pendingLetter = (char) (firstLetter + letterStep);
				lastInput = keyState;
			}
		}
		if (chainLength == 0) {
			for (int word = 0; word < 3; word++) {
				if (wordAvailable[word] && pendingLetter == hackWords[word].charAt(0)) {
					selectedWord = word;
				}
			}
		}
		if (countdown > 0 && selectedWord >= 0 && chainLength < 4 && pendingLetter == hackWords[selectedWord].charAt(chainLength)) {
			typedWord = new StringBuffer().append(typedWord).append(pendingLetter).toString();
			chainLength++;
			redrawGrid = true;
			pendingLetter = '\0';
			letterStep = 0;
			lastInput = 0;
			if (chainLength == 4) {
				if (answerWord == selectedWord) {
					endTimer = 33;
					dialogChoice = -1;
					stopSounds();
					playSoundEffect(7);
				} else {
					maskActive = true;
					redrawText = true;
					redrawGrid = true;
					dialogChoice = 22;
					wordAvailable[selectedWord] = false;
					selectedWord = -1;
					chainLength = 0;
					pendingLetter = '\0';
					typedWord = "";
				}
			}
		}
		if (dialogChoice > 2) {
			dialogChoice--;
		}
		if (dialogChoice == 2) {
			maskActive = true;
			redrawText = true;
			redrawGrid = true;
			dialogChoice = -1;
		}
		if ((keyState & 0x10000) != 0) {
			openMinigameMenu();
		} else {
			drawResultBanner();
		}
	}

	private static void prepareHackGame() {
		try {
			typedWord = new String();
			hackWords = new String[3];
			wordAvailable = new boolean[3];
			for (int word = 0; word < 3; word++) {
				wordAvailable[word] = true;
				hackWords[word] = new String();
				for (int letter = 0; letter < 4; letter++) {
					char randomLetter = (char) (65 + nextRandom() % 26);
					// first letters of the words must differ by at least 4
					if (letter == 0 && ((word - 1 >= 0 && abs(randomLetter - hackWords[word - 1].charAt(0)) < 4) || (word - 2 >= 0 && abs(randomLetter - hackWords[word - 2].charAt(0)) < 4))) {
						letter--;
					} else {
						hackWords[word] = new StringBuffer().append(hackWords[word]).append(randomLetter).toString();
					}
				}
			}
			arcSize = 70;
			redrawText = true;
			maskActive = true;
			redrawGrid = true;
			lastInput = 0;
			dialogChoice = -1;
			pendingLetter = '\0';
			selectedWord = -1;
			answerWord = nextRandom() % 3;
			chainLength = 0;
			endTimer = -1;
			countdown = 1500 / (5 + difficulty);
			playSoundEffect(43);
		} catch (Exception exception) {
			System.out.println("PrepareMinigameHack()");
			exception.printStackTrace();
		}
	}

    public static String[] stringTable;
    public static int level;
    public static boolean stateFlag;
    public static int nextScreenId;
    public static int tick = 0;
    public static Sprite auxSprite;
    public static int pendingChoice = -1;
    public static int subState;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSelection;
    public static Sprite boardSprite;
    public static Sprite hourglassSprite;
    public static int eventCount;
    public static int ghostTargetY;
    public static int notificationFlags;
    public static int mapRows;
    public static int mapLen;
    public static byte[] mapTiles;
    public static Image[] terrainImages;
    public static int targetX;
    public static int targetY;

    /** Current clip rectangle applied to the playfield. */

    public static int moveX;
    public static int moveY;
    public static int hbXmin;
    public static int hbYmin;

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
            if ((countdown & 1) == 0 && limit < 0) {
                return;
            }

            clockSprite.currentPalette = 1;
        } else {
            clockSprite.currentPalette = 0;
        }

        clockSprite.drawFrame(screen, countdown / (600 * ticksPerSecond), minuteTensX, digitY, 0, 0, 0);

        clockSprite.drawFrame(screen, countdown / (60 * ticksPerSecond) % 10, minuteUnitsX, digitY, 0, 0, 0);

        if (countdown % ticksPerSecond < ticksPerSecond >> 1) {
            clockSprite.drawFrame(screen, 10, colonX, digitY, 0, 0, 0);
        }

        clockSprite.drawFrame(screen, countdown % (60 * ticksPerSecond) / (10 * ticksPerSecond), secondTensX, digitY, 0, 0, 0);

        clockSprite.drawFrame(screen, countdown % (10 * ticksPerSecond) / ticksPerSecond, secondUnitsX, digitY, 0, 0, 0);

        for (int i = 0; i < segments; i++) {
            if (i < countdown / (limit / segments)) {
                clockSprite.drawFrame(screen, 11, barX + i * 6, barY, 0, 0, 0);
            } else {
                clockSprite.drawFrame(screen, 12, barX + i * 6, barY, 0, 0, 0);
            }
        }
    }

    // Flashing result banner; finishes the level once the timer reaches zero.
    private static boolean drawResultBanner() {
        // Only the last 13 timer steps draw. (endTimer & 3) < 2 switches colors every two
        // steps.
        if (endTimer < 13 && endTimer >= 0) {
            screen.setClip(0, 0, 128, 149);

            // -1 picks string 103 and its palettes and is passed to leaveMinigame as true. Any other
            // value picks string 104.
            if (dialogChoice == -1) {
                if ((endTimer & 3) < 2) {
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
                if ((endTimer & 3) < 2) {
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

        if (endTimer == 0) {
            leaveMinigame(dialogChoice == -1);
            return true;
        }

        return false;
    }

    private static void releaseLevelData() {
        boardSprites = null;
        clockSprite = null;
        letterSprites = null;
        targetDigits = null;
        guessDigits = null;
        columnOffsets = null;
        flags = null;
        currentText = null;
        hackWords = null;
        wordAvailable = null;
        bannerSprite = null;
        pieceTypes = null;
        pieceRotations = null;
        cellFlags = null;
        visitedCells = null;
        System.gc();
    }

    private static void openMinigameMenu() {
        stopGameplay();
        resetGameplay();
        // The current screen is saved in menuReturnScreen before screenId is overwritten, so this order
        // matters.
        menuReturnScreen = screenId;
        screenId = 17;
        loadMenu(8, 1);
        pendingChoice = -1;
    }

    public static void showMessage(int action) {
        messageId = action;
        hudRepaintMask |= 0xFFFFFFFF;
    }

    public static void clearMessage() {
        messageId = -1;
        hudRepaintMask |= 65535;
    }

    private static void paintOverlay() {
        screen.setClip(0, 0, 128, 149);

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

                hudRepaintMask |= 0xFFFF0000;
            }

            if (fallTicks > 0) {
                int barHeight;
                barHeight = fallTicks * 8;

                int barTop = 0;
                screen.setColor(0);
                screen.fillRect(0, 129 - barHeight, 128, barHeight);

                if (messageId != -1) {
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
            if ((hudRepaintMask & 0x10000) != 0) {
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
                textRenderer.drawBoldText(screen, getString(2, 23 + missionKind), 53, 138, 36);
            }
            if ((hudRepaintMask & 131072) != 0) {
                int filled;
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

            if ((hudRepaintMask & 2097152) != 0) {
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

            if ((hudRepaintMask & 65535) != 0) {
                screen.setColor(0);
                screen.fillRect(0, 0, 128, 0);
            }

            if (messageId != -1 && (hudRepaintMask & 1) != 0) {
                screen.setColor(2826511);
                screen.fillRect(0, 0, 128, 59);
                screen.setColor(6112796);

                screen.drawLine(0, 58 - 1, 128, 58 - 1);
                screen.setColor(0);
                screen.drawLine(0, 58, 128, 58);

                textRenderer.currentPalette = 3;
                textRenderer.lineHeight = 0;

                if (messageId >= 0) {
                    textRenderer.drawParagraph(screen, getString(3, messageId), 14, 40 - 7, 112, 6);
                } else {
                    textRenderer.drawParagraph(screen, getString(2, -messageId), 64 + 2, 0 + 1, 112 + 10, 17);
                }

                System.out.println("112");
                textRenderer.computeLineHeight();

                spriteSheets[14].drawImage(screen, 5, 2, 9, 0);
            }
        } else if (player.type == 20510) {

            Sprite hud = spriteSheets[18];

            if ((hudRepaintMask & 0x10000) != 0) {
                screen.setClip(0, 129, 128, 20);

                screen.setColor(0);
                screen.fillRect(0, 129, 128, 20);

                hud.drawFrame(screen, 0, 64, 147, 0, 0, 0);
                hud.drawFrame(screen, 9, 128, 149, 0, 0, 0);
            }

            if ((hudRepaintMask & 0x100000) != 0) {
                hud.drawFrame(screen, 8, 64, 147, 0, 0, 0);
                textRenderer.currentPalette = 1;

                if (player.attributes[21] < 10) {
                    textRenderer.drawCustomText(screen, "0", 20, 145, 36);
                    textRenderer.drawCustomText(screen, player.attributes[21] + "", 25, 145, 36);
                } else {
                    textRenderer.drawCustomText(screen, "" + player.attributes[21], 20, 145, 36);
                }

                textRenderer.drawCustomText(screen, "" + player.attributes[22], 101, 145, 33);
            }

            if ((hudRepaintMask & 0x20000) != 0) {
                if (player.health > 20) {
                    int frame = (100 - player.health) / 17;

                    if (abs(healthFlickerTicks) % 2 < 1) {
                        hud.drawFrame(screen, 1 + frame, 64, 147, 0, 0, 0);
                    } else {
                        // While healthFlickerTicks runs, odd counts show the frame for the previous
                        // health, giving a flicker between old and new.
                        hud.drawFrame(screen, 1 + (100 - previousHealth) / 17, 64, 147, 0, 0, 0);
                    }
                    hudRepaintMask |= 0x40000;
                } else if (player.health > 0) {
                    if (abs(lowHealthBlink) % 4 < 2) {
                        hud.drawFrame(screen, 6, 64, 147, 0, 0, 0);
                    } else {
                        hud.drawFrame(screen, 7, 64, 147, 0, 0, 0);
                    }
                } else {
                    hud.drawFrame(screen, 6, 64, 147, 0, 0, 0);
                }

                lowHealthBlink -= 1;
            }

            if ((hudRepaintMask & 262144) != 0) {
                textRenderer.currentPalette = 1;
            }

            // Returning here leaves previousHealth at the old health until the flicker ends, and keeps
            // only the health part repainting.
            if (healthFlickerTicks > 0) {
                healthFlickerTicks -= 1;
                hudRepaintMask = 131072;
                return;
            }
            if (player.health > 0 && player.health <= 20) {
                hudRepaintMask = 131072;
            } else {
                hudRepaintMask = 0;
            }

            previousHealth = player.health;
        }
    }

    private static void drawTile(Graphics g, int index, int x, int y) {
        // Indices from 0 to mapSize inclusive pass this check.
        if (index < 0 || index > mapSize) {
            return;
        }
        int tile = tileMap[index] & 255;
        if (tile >= 0 && tile != 255 && tileImages[tile] != null) {
            g.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void computeClipRect() {
        int top = 0;
        int height = 129;

        if (cameraLocked && cameraMode == 0) {
            top = 34;
            height = 95;
        }
        if (messageId != -1 && top < 34) {
            height = height + top - 34;
            top = 34;
        }

        clipX = 0;
        clipY = top;
        clipW = 128;
        clipH = height;
        if (fallTicks > 0) {
            if (clipY < 0 + fallTicks * 8) {
                clipY = 0 + fallTicks * 8;
            }

            if (clipY + clipH > 129 - fallTicks * 8) {
                clipH = 129 - fallTicks * 8 - clipY;
            }
        }
    }

    private static void paintPlayfield() {
        int minX = -(mapCols * 16 - 186 << 8);
        int minY = -(mapHeight * 16 - 187 - 1 << 8);

        if (cameraLocked) {
            camera.x = cameraTargetX;
            camera.y = cameraTargetY;
        } else {
            if (camX > 0) {
                camX = 0;
            }

            if (camX < minX) {
                camX = minX;
            }

            if (camY > 0) {
                camY = 0;
            }

            if (camY < minY) {
                camY = minY;
            }

            // Addition binds before the shift, so the camera moves a quarter of the way to camX
            // each frame. From 0 toward -1024 it goes to -256, then -448.
            camera.x = camX + camera.x * 3 >> 2;
            camera.y = camY + camera.y * 3 >> 2;

            // Screen shake
            if (shakeX > 0) {
                // Shake alternates sign as shakeX steps down by 2 (8 pushes, 6 pulls, 4 pushes).
                // Each unit is half a pixel, since << 7 is 128 of 256.
                camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);

                shakeX -= 2;
            }
            if (level == 0 && shakeY > 0) {
                camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);

                shakeY -= 2;
            }
        }

        if (player.type == 18954) {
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

        viewChanged = camera.x >> 8 != -bufferViewX || camera.y >> 8 != -bufferViewY;
        try {
            GameObject obj;
            int i;
            if (viewChanged) {
                for (i = 0; i < freeCount; i++) {
                    entityList[i].updateVisibility();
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
                activeObjects[i].updateVisibility();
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

        if (whiteFlashTimer > 0) {
            whiteFlashTimer -= 1;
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
                if ((obj = actors[i]) != null && ((obj.stateFlags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4))
                        && (!cameraLocked || cinematicSkip)) {
                    obj.paint(screen);
                }
            }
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
        int lineY = (camera.y >> 8) % 8;
        screen.setClip(0, 0, 128, 129);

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
        animSeed += 1;

        if (animSeed == 0) {
            hudRepaintMask = -1;
        }
    }

    public static String[] messages;

    private static void updateObjects() {
        try {
            mapDirty = false;
            if (!GameObject.slowMotion) blinkTick++;
            if (cameraLocked) updateTask();
            boolean hasCurrent = false;
            boolean hasNext = false;
            for (int i = 0; i < waveMemberCount; i++) {
                // A wave stays current while any item with its waveId has health above 0. When it
                // empties, the currentWave moves on only if the next wave still has a live item.
                // Otherwise the currentWave goes back to 0 and waveScrolling is cleared.
                if (currentWave != 0 && waveMembers[i].waveId == currentWave && waveMembers[i].health > 0) hasCurrent = true;
                if (currentWave != 0 && waveMembers[i].waveId == currentWave + 1 && waveMembers[i].health > 0) hasNext = true;

            }
            if (currentWave != 0 && !hasCurrent) {
                if (hasNext) currentWave++;
                else {
                    currentWave = 0;
                    waveScrolling = false;
                }
            }
            if (waveScrolling) {
                // Each such frame adds 24 << 6 = 1536 until scrollLimit is reached. The offset
                // then wraps to 0.
                if (cameraYOffset < scrollLimit) cameraYOffset += 24 << 6;
                else cameraYOffset = 0;
            }
            for (int i = 0; i < activeCount; i++) {
                GameObject go;
                if ((go = activeObjects[i]).type == 7 || go.type == 28) {
                    if ((go.flags & 0x80000) == 0 && ((go.flags & 0x40000000) != 0 || go.hasFlag(1))) {
                        go.update();
                    }
                }
            }
            for (int i = 0; i < activeCount; i++) {
                GameObject go;
                if (!((go = activeObjects[i]).type == 7 || go.type == 28)) {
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
                for (int i = 0; i < waveMemberCount; i++) {
                    if ((waveMembers[i].flags & 0x80000) != 0) waveMembers[i] = null;
                    else {
                        if (num != i) {
                            waveMembers[num] = waveMembers[i];
                            waveMembers[i] = null;
                        }
                        num++;
                    }
                }
                waveMemberCount = num;
            }
        } catch (Exception e) {
            System.out.println("UpdateLevel");
            e.printStackTrace();
        }
    }

    private static void updateCamera() {
        if (dirtyFlag) {
            if (abs(camX + heroStartX) > 1024) {
                if (camX < -heroStartX) camX += 1024;
                else camX -= 1024;
            } else camX = -heroStartX;
            if (abs(camY + waveViewTop) > 1024) {
                if (camY < -waveViewTop) camY += 1024;
                else camY -= 1024;
            } else camY = -waveViewTop;
        } else {
            if (!cameraLocked) {
                if (player.type == 20510) {
                    if (!(player.currentAnimation == 16 || player.state == 4 || deathPanelState == 1 || currentWave != 0 || assetsLoaded)) {
                        camera.y += cameraSpeed;
                        player.y -= cameraSpeed;
                    }
                    if (currentWave != 0 || assetsLoaded) {
                        if (abs(camera.y + waveViewTop) > 1024) {
                            if (camera.y < -waveViewTop) camera.y += 1024;
                            else camera.y -= 1024;
                        } else camera.y = -waveViewTop;
                    }
                    camY = camera.y;
                    camX = -player.anchorX + (1488 << 4);
                } else if (dirtyFlag || focusObject == null || bannerTimer >= 0) {
                    if (player.currentAnimation == 101) camX = -player.x + (!((player.flags & 0x1) == 0) ? 2720 << 4 : 256 << 4);
                    else if (GameObject.primaryTarget != null && GameObject.primaryTarget.state != 13 && GameObject.secondaryTarget != null && GameObject.secondaryTarget.state != 13) {
                        camX = -player.x + (1488 << 4);
                    } else if (player.state == 6 || player.state == 11) camX = -player.x + (1488 << 4);
                    else camX = -player.x + ((player.flags & 0x1) == 0 ? 992 << 4 : 1984 << 4);
                    camY = -player.y + (1984 << 4);
                    if (!dirtyFlag && player.health <= 0) camX = -player.x + (1488 << 4);
                    else if ((player.flags & 0x20000) != 0) {
                        camY -= 512 << 4;
                    }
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
                go.animate();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            GameObject go;
            if (((go = activeObjects[i]).flags & 0x40000000) != 0 || go.hasFlag(1) || cameraLocked) {
                if (!GameObject.slowMotion || ((go.type != 19211 || (!go.isFrozen() || activeObjects[i].state != 0) && (abs(animSeed) % 3 == 0 || go.state == 3 || go.state == 2 || go.state == 0)) && (go.type != 1042 || !go.isFrozen() && abs(animSeed) % 3 == 0) && (go.type != 1043 || !go.isFrozen() && abs(animSeed) % 3 == 0) && (go.type != 19224 || go.state == 0 || go.state == 7 || abs(animSeed) % 3 == 0))) {
                    go.animate();
                }
            }
        }
    }

    public static int getTile(int x, int y) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapHeight) return -1;
        else {
            short num;
            if ((num = tileIndexToValue[tileMap[x + y * mapCols] & 255]) < 0) return 0;
            return currentTiles[num];
        }
    }

    private static void moveTo(int x, int y) {
        int targetCol = x >> 4;
        int ty = y >> 4;
        int cx = bufferViewX >> 4;
        int cy = bufferViewY >> 4;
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
        if (dirtyLeft == -1 && targetCol == bufferTileCol && ty == bufferTileRow) {
            bufferViewX = x;
            bufferViewY = y;
            return;
        }
        // The whole window is redrawn on the first call, when bufferTileCol and bufferTileRow are both -1,
        // or after a jump of 13 tiles or more. In those cases no strip of the old buffer can be
        // reused.
        if (bufferTileCol == -1 && bufferTileRow == -1 || abs(targetCol - cx) >= 13 || abs(ty - cy) >= 13) {
            repaintRegion(targetCol, ty, targetCol + 13, ty + 13);
        } else {
            // only repaint the newly exposed column and row strips
            int minX = x >= bufferViewX ? cx : targetCol;
            int minY = y >= bufferViewY ? cy : ty;
            int maxX = targetCol + cx - minX;
            int maxY = ty + cy - minY;
            int startX = bufferViewX < x ? minX + 13 : minX;
            int endX = startX - minX + maxX;
            if (startX == endX) {
                if (x > bufferViewX) startX--;
                else if (x < bufferViewX) endX++;
            }
            int startY = bufferViewY <= y ? maxY : minY;
            repaintRegion(startX, startY, endX, startY + 13);
            startX = maxX;
            endX = minX + 13;
            startY = bufferViewY < y ? minY + 13 : minY;
            int endY = bufferViewY < y ? maxY + 13 : maxY;
            if (startY == endY) {
                if (y > bufferViewY) startY--;
                else if (y < bufferViewY) endY++;
            }
            repaintRegion(startX, startY, endX, endY);
        }
        bufferTileCol = targetCol;
        bufferTileRow = ty;
        bufferViewX = x;
        bufferViewY = y;
        dirtyLeft = -1;
        int rx, ry;
        if (coinObjectCount > 0 || keyCount > 0) {
            rx = targetCol * 11 % 143;
            ry = ty * 11 % 143;
            drawLayerRegion(0, 0, rx, ry, rx - 143, ry - 143);
            drawLayerRegion(rx, 0, 143 - rx, ry, rx, ry - 143);
            drawLayerRegion(0, ry, rx, 143 - ry, rx - 143, ry);
            drawLayerRegion(rx, ry, 143 - rx, 143 - ry, rx, ry);
        }

    }

    private static void repaintRegion(int startX, int startY, int endX, int endY) {
        if (endX > mapCols) endX = mapCols;
        if (endY > mapHeight) endY = mapHeight;
        if (startX != endX && startY != endY) {
            backBuffer.setClip(0, 0, 143, 143);
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    drawTile(backBuffer, x + y * mapCols, x * 11 % 143, y * 11 % 143);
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
            camera.x = -(bufferTileCol << 12) + ((vx - 0 << 4) / 11 << 8);
            camera.y = -(bufferTileRow << 12) + ((vy - 0 << 4) / 11 << 8);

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
        int px = -(camera.x * 11 >> 4 >> 8) % 143;
        int py = -((camera.y + cameraYOffset) * 11 >> 4 >> 8) % 143;
        int bw = 143 - px;
        int bh = 143 - py;
        drawImageClipped(0, 0, bw, bh, 0 - px, 0 - py);
        drawImageClipped(0 + bw, 0, px, bh, 0 + bw, 0 - py);
        drawImageClipped(0, 0 + bh, bw, py, 0 - px, 0 + bh);
        drawImageClipped(0 + bw, 0 + bh, px, py, 0 + bw, 0 + bh);
    }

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

    public static int levelTimer;
    public static int spawnTimer;
    public static int spawnDelay;

    public static void setShake(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    private static void resetInput(int lockFrames) {
        inputLock = lockFrames;
        heldKeys = keyState = keysPressed = 0;
    }

    public final void keyPressed(int keyCode) {
        if (inputLock > 0) return;
        keysPressed = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) return;
        keysPressed = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((heldKeys & mask) != 0) {
            keysPressed &= ~mask;
        } else {
            keysReleased |= mask;
        }
    }

    private static int keyToMask(int keyCode) {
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
        if (id < 0 || id >= 5 || stringBytes[id] == null) return "";

        if (index >= 0 && index < stringOffsets[id].length) {
            int start = index == 0 ? 0 : (stringOffsets[id][index - 1] & 0xFFFF);
            int len = (stringOffsets[id][index] & 0xFFFF) - start - 1;

            if (len == 0) return "";

            try {
                return new String(stringBytes[id], start, len, "UTF-8");
            } catch (Exception e) {
                System.out.println("<<<<<<<<<<<<<< new string error!!" + e.getMessage());
                return null;
            }
        }

        return "";
    }

    private static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xff);
        buf[offset++] = (byte) ((value >>> 8) & 0xff);
        buf[offset++] = (byte) ((value >>> 16) & 0xff);
        buf[offset++] = (byte) ((value >>> 24) & 0xff);

        return offset;
    }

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

    // Loads menu row into menuItems, with cursor on item cursor (1..menuItemCount).
    private static void loadMenu(int menu, int cursor) {
        currentMenu = menu;
        menuItems = menuTable[menu];
        menuItemCount = menuItems.length - 3;
        cursorPos = cursor;
        frameTick = 0;
    }

    // An item that shows a setting names its value: 11, 13 and 15 are on/normal and the next id
    // off/slow; 17 (20 highlighted) and the two ids after it are difficulty 0, 1 and 2.
    private static String menuItemLabel(int id) {
        if (id == 11 && !sfxEnabled || id == 13 && controlMode != 1 || id == 15 && speed != 1) {
            id++;
        } else if (id == 17 || id == 20) {
            id += difficulty;
        }
        return getString(1, id);
    }

    private static void drawMenu(Graphics g, int y) {
        int lineY = y - menuItemCount * 17 / 2;
        if ((menuItems[0] & 0xFFFF) != 52) {
            fontSprite.currentPalette = 2;
            fontSprite.drawBoldText(g, menuItemLabel(menuItems[0] & 0xFFFF), 64, lineY - 4, 33);
            lineY += 4;
        }
        for (int i = 1; i <= menuItemCount; i++) {
            fontSprite.currentPalette = i == cursorPos ? 3 : 0;
            fontSprite.drawBoldText(g, menuItemLabel(menuItems[i] & 0xFFFF), 64, lineY + i * 17, 33);
        }
    }

    private static void handleInput() {
        if ((keyState & 0x404) != 0 && cursorPos > 1) {
            cursorPos--;
        } else if ((keyState & 0x900) != 0 && cursorPos < menuItemCount) {
            cursorPos++;
        } else if ((keyState & 0x3050) != 0 && menuItems[cursorPos] == 17) {
            // Left and right step the difficulty selector down and up.
            difficulty = (difficulty + ((keyState & 0x1010) != 0 ? 2 : 1)) % 3;
            frameTick = 0;
        } else if ((keyState & 0x14020) != 0) {
            handleAction(menuItems[cursorPos] & 0xFFFF);
        } else if ((keyState & 0x8000) != 0 && (menuItems[menuItems.length - 2] & 0xFFFF) == 45) {
            // Menu 8 was opened without a push, so its back is its resume.
            if (currentMenu == 8) {
                handleAction(30);
            } else {
                popState();
            }
        }
    }

    private static void handleAction(int item) {
        switch (item) {
        case 43:
        case 44:
            sfxEnabled = item == 43;
            loadMenu(0, 1);
            break;
        case 1:
            // The bottom state is where a quit returns; the second stands for the browser's push,
            // which the score screen pops before the next mission.
            pushState();
            pushState();
            mainSelection = 0;
            cachedLevel = -1;
            startMission();
            break;
        case 2:
            pushState();
            screenId = 12;
            frameTick = 0;
            break;
        case 4:
        case 5:
        case 25:
            pushState();
            loadMenu(item == 4 ? 1 : item == 5 ? 2 : 9, 1);
            break;
        case 6:
            // blinkTimer is the page count here, but the mask game counts with it too.
            pushState();
            screenId = 7;
            blinkTimer = 2;
            frameTick = 0;
            isSceneMissing();
            break;
        case 7:
            pushState();
            screenId = 9;
            animPhase = 0;
            frameTick = 0;
            break;
        case 9:
            pushState();
            initScrollText();
            break;
        case 32:
            // Menu 8 stays loaded after a minigame, so the death panel is told apart by its screen.
            if (currentMenu == 8 && screenId == 17) {
                exitMinigame();
                break;
            }
        case 10:
        case 31:
            // Exit, quit and restart ask first (menus 4, 5, 6); the death panel asks over screen 17.
            pushState();
            if (screenId == 16) {
                menuReturnScreen = 16;
                screenId = 17;
            }
            loadMenu(item == 10 ? 4 : item == 32 ? 5 : 6, 1);
            break;
        case 35:
        case 38:
        case 41:
            popState();
            break;
        case 37:
            screenId = 0;
            break;
        case 40:
            // As the briefing's quit: the level goes and the dialog leads to the stack's bottom,
            // the main menu.
            endTaskScript();
            releaseResources(true);
            while (stackTop >= 0) {
                popState();
            }
            resetInput(2);
            showDialog(getString(2, 109), 0L, screenId);
            dirtyFlags = -1;
            break;
        case 34:
            // Back to the two states the mission was started with, then start it again.
            endTaskScript();
            releaseResources(true);
            while (stackTop > 1) {
                popState();
            }
            cachedLevel = -1;
            startMission();
            break;
        case 30:
            if (currentMenu == 8) {
                screenId = menuReturnScreen;
            } else {
                popState();
            }
            break;
        case 11:
        case 13:
        case 15:
        case 17:
            if (item == 11) {
                sfxEnabled = !sfxEnabled;
                stopSounds();
            } else if (item == 13) {
                controlMode = 1 - controlMode;
            } else if (item == 15) {
                speed = 3 - speed;
            } else {
                difficulty = (difficulty + 1) % 3;
            }
            // Bakes the list again with the new label.
            frameTick = 0;
            break;
        case 26:
        case 27:
        case 28:
            pushState();
            levelIndex = nextRandom() % 3;
            dirtyFlags = -1;
            changeScene(item);
            break;
        }
    }

    private static void pushState() {
        stackTop++;
        screenStack[stackTop] = screenId;
        menuStack[stackTop] = currentMenu;
        cursorStack[stackTop] = cursorPos;
    }

    private static void popState() {
        screenId = screenStack[stackTop];
        loadMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
    }

    // Screen 6 draws its menus as screen 17 does over play: bands baked on each menu's first frame.
    private static void updateMainMenu() {
        menuReturnScreen = 16;
        updateMenuScreen();
    }

    // One record: the version's hash, then unlocked missions, selection, settings, scores, grades.
    private static void persistState(boolean save) {
        try {
            int version = String.valueOf(GloftMI3.midlet.getAppProperty(MIDLET_VERSION_KEY)).hashCode();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, save);
            byte[] data = new byte[108];
            if (save) {
                int p = writeInt(data, 0, version);
                p = writeInt(data, p, unlockedMissions);
                p = writeInt(data, p, mainSelection);
                p = writeInt(data, p, sfxEnabled ? 1 : 0);
                p = writeInt(data, p, difficulty);
                p = writeInt(data, p, controlMode);
                p = writeInt(data, p, speed);
                for (int i = 0; i < 10; i++) {
                    p = writeInt(data, p, bestScores[i]);
                    p = writeInt(data, p, bestGrades[i]);
                }
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, p);
                } else {
                    store.setRecord(1, data, 0, p);
                }
            } else if (store.getNumRecords() > 0 && readInt(data = store.getRecord(1), 0) == version) {
                unlockedMissions = readInt(data, 4);
                mainSelection = readInt(data, 8);
                sfxEnabled = readInt(data, 12) == 1;
                difficulty = readInt(data, 16);
                controlMode = readInt(data, 20);
                speed = readInt(data, 24);
                for (int i = 0; i < 10; i++) {
                    bestScores[i] = readInt(data, 28 + i * 8);
                    bestGrades[i] = (byte) readInt(data, 32 + i * 8);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // No store yet: the defaults stay.
        }
    }

    // Screen 1: the opening caption from string table 0, the only screen that reads it.
    private static void drawOpeningCaption() {
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 149);
        textRenderer.currentPalette = 0;
        textRenderer.drawBoldText(screen, getString(0, 0), 64, 74, 33);
    }

    // Screen 2: the title, drawn in over its four paints.
    private static void drawTitleScreen() {
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 149);
        screen.setColor(0xFFFFFF);
        screen.fillRect(64 - animPhase * 16, 80, animPhase * 32, 1);
        textRenderer.drawBoldText(screen, getString(0, 1), 64, 76, 33);
        if (animPhase < 4) {
            animPhase++;
        }
    }

    // Screen 4: loading progress, loadProgress counting the steps of loadMenuData up to 6.
    private static void drawLoadScreen() {
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 149);
        screen.setColor(0xFFFFFF);
        screen.drawRect(13, 110, 101, 5);
        screen.fillRect(14, 111, Math.max(loadProgress, 0) * 100 / 6, 4);
        drawLoadingLabel(++frameTick);
    }

    // The rule of the menu bands (lines 126 to 128 of screen 17), centred on y.
    private static void drawMenuRule(Graphics g, int y) {
        g.setColor(12131);
        g.drawLine(0, y - 1, 128, y - 1);
        g.drawLine(0, y + 1, 128, y + 1);
        g.setColor(6000848);
        g.drawLine(0, y, 128, y);
    }

    // Mission browser: screen 33's panel, with left/right over all ten missions.
    private static void updateMissionBrowser() {
        frameTick++;
        if (frameTick == 1) {
            // No boot step loads the menu art; screen 37 loads it and comes back here.
            if (isSceneMissing()) return;
            drawMenuScreen(1, -1, 50, 48);
        }

        if (frameTick == 1 || dirtyFlags != 0) {
            drawMissionDots();
            dirtyFlags = 0;
        }

        selectedMissionKind = missionKinds[mainSelection];
        drawMissionPanel();
        if ((keyState & 0x1010) != 0 && mainSelection > 0) {
            mainSelection--;
            dirtyFlags = -1;
        } else if ((keyState & 0x2040) != 0 && mainSelection < 9) {
            mainSelection++;
            dirtyFlags = -1;
        } else if ((keyState & 0x14020) != 0 && mainSelection < unlockedMissions) {
            pushState();
            cachedLevel = -1;
            startMission();
            speedRowShown = false;
        } else if ((keyState & 0x8000) != 0) {
            popState();
            dirtyFlags = -1;
        } else if ((keyState & 0x404) != 0) {
            speedRowShown = false;
        } else if ((keyState & 0x900) != 0) {
            speedRowShown = true;
        }
    }

    // Starts mission mainSelection: its number and kind, fresh tallies, then the loading screen.
    private static void startMission() {
        missionNumber = (mainSelection + 1) % 10;
        missionKind = missionKinds[mainSelection];
        shotsHit = 0;
        shotsFired = 0;
        attemptsB = 0;
        guardsBeaten = 0;
        guardTotal = 0;
        bonusPoints = 0;
        penalty = 0;
        resultPage = 0;
        deathPanelState = 0;
        messageId = -1;
        frameTick = 0;
        screenId = 15;
    }

    // Screen 15: the mission's title panel with "Loading" and its dots; screen 36 loads the level.
    private static void updateLoading() {
        frameTick++;
        if (frameTick == 1) {
            if (isSceneMissing()) return;
            // The briefing (29) draws at this line pitch, so the load wraps its pages with it.
            textRenderer.lineHeight = 1;
        }
        if (frameTick == 1 || frameTick == 5) {
            // The last bake is the briefing's panel, shown once the load is done.
            drawMenuScreen(3 + mainSelection, -1, frameTick == 1 ? 52 : 50, frameTick == 1 ? 52 : 49);
            textRenderer.currentPalette = 0;
            textRenderer.drawParagraph(backBuffer, getString(2, 13 + mainSelection), 64, 60, 110, 3);
        }
        if (frameTick < 5) {
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);
            drawLoadingLabel(frameTick - 1);
        } else {
            screenId = 36;
        }
    }

    // Screen 36: loads the pack of mission mainSelection (/l0../l9): string table 3 (0 is the
    // briefing), the tile images, the level, sprite sheets 0..20 and the player's remap 0, then
    // builds the level and shows the briefing (29).
    private static void loadMission() {
        openLibrary("/l" + mainSelection, true);
        loadStrings(3, getLibraryEntry(0, false), getLibraryEntry(1, false));
        Sprite tiles = new Sprite();
        tiles.load(getLibraryEntry(2, false), 0);
        tileImages = new Image[tiles.frameCount];
        for (int i = 0; i < tiles.frameCount; i++) {
            tileImages[i] = tiles.createFrameImage(i);
        }
        levelData = getLibraryEntry(3, false);
        spriteSheets = new Sprite[21];
        for (int i = 0; i < 21; i++) {
            byte[] data = getLibraryEntry(4 + i, false);
            if (data != null) {
                spriteSheets[i] = new Sprite();
                spriteSheets[i].load(data, 0);
                for (int p = 0; p < spriteSheets[i].paletteCount; p++) {
                    spriteSheets[i].cacheFrames(p, 0, -1, -1);
                }
            }
        }
        if (missionKinds[mainSelection] == 2) {
            spriteSheets[0].loadRemap(0, getLibraryEntry(25, false));
        }
        closeLibrary();
        // Header: columns, rows, tile set, start column and row, scroll speed (1/16 px a frame),
        // rows the held background loops over, the tile value of each map byte; then the map,
        // one byte a cell (its tile image), and the objects.
        mapCols = levelData[0] & 255;
        mapHeight = levelData[1] & 255;
        mapSize = mapCols * mapHeight;
        currentTiles = tileSets[levelData[2]];
        cameraSpeed = (levelData[5] & 255) << 4;
        scrollLimit = levelData[6] << 12;
        tileIndexToValue = new short[256];
        for (int i = 0; i < 256; i++) {
            tileIndexToValue[i] = i < levelData[7] ? levelData[8 + i] : -1;
        }
        tileMap = new byte[mapSize + 1];
        objectDataPos = 8 + levelData[7] + mapSize;
        camera = new GameObject(0, 0, 0);
        player = new GameObject(missionKinds[mainSelection] == 1 ? 20510 : 18954, 0, 0);
        player.sprite = spriteSheets[0];
        player.sprite.activeRemap = missionKinds[mainSelection] == 2 ? 0 : -1;
        cachedLevel = mainSelection;
        saveResumePoint(levelData[3] * 16 + 8, levelData[4] * 16 + 16, false, 0);
        activeObjects = null;
        parseLevelObjects();
        wrapText(3, 0, 110, 36);
        frameTick = 0;
        screenId = 29;
    }

    // Screen 37: loads the menu art (/d2 entry 9) that releaseResources dropped, then goes back.
    private static void loadMenuArt() {
        openLibrary("/d2", true);
        iconSprites = new Sprite();
        iconSprites.load(getLibraryEntry(9, false), 0);
        closeLibrary();
        frameTick = 0;
        dirtyFlags = -1;
        screenId = returnScreenId;
    }

    // Screen 38: totals the mission's tallies, records and saves them, then shows its rewards.
    private static void scoreStage() {
        int mission = (missionNumber + 9) % 10;
        // Screen 19 divides by shotsFired and adds attemptsB again on each entry.
        shotsFired += attemptsB;
        if (shotsFired == 0) {
            shotsFired = 1;
        }
        attemptsB = 0;
        int total = (mission + 1) * 1000 - 2000 * penalty;
        if (missionKinds[mission] == 1) {
            total += shotsHit * 20000 / shotsFired + 100 * player.attributes[21] + 1000 * player.attributes[22];
        } else {
            total += shotsHit * 10000 / shotsFired + bonusPoints * 300;
            total += guardTotal > 0 ? guardsBeaten * 20000 / guardTotal : 20000;
        }
        // Strings 33..35 show the factor of difficulty 0..2.
        chainLength = total * (1 + difficulty);
        if (chainLength < 0) {
            chainLength = 0;
        }
        // Grades 1..4 (strings 83..86) rise by a third of the full marks.
        missionGrade = 1 + chainLength / (1 + difficulty) * 3 / ((mission + 1) * 1000 + 30000);
        if (missionGrade > 4) {
            missionGrade = 4;
        }
        missionScored = true;
        scoreImproved = chainLength > bestScores[mission];
        if (scoreImproved) {
            bestScores[mission] = chainLength;
        }
        if (missionGrade > bestGrades[mission]) {
            bestGrades[mission] = (byte) missionGrade;
        }
        if (unlockedMissions < mission + 2 && mission < 9) {
            unlockedMissions = mission + 2;
        }
        persistState(true);
        resultPage = 0;
        frameTick = 0;
        resetInput(2);
        switch (missionNumber) {
            case 1: case 5: case 7: screenId = 31; break;
            case 2: case 3: case 4: screenId = 30; break;
            case 0: screenId = 32; break;
            default: screenId = 19; break;
        }
    }

    // The box of screen 20: dialogTitle in a framed panel over the hatching.
    private static void drawDialogBox(boolean boxed, int tick) {
        screen.setClip(0, 0, 128, 149);
        screen.setColor(0x1029);
        screen.fillRect(8, 52, 112, 45);
        if (boxed) {
            screen.setColor(6000848);
            screen.drawRect(8, 52, 111, 44);
        }
        fontSprite.currentPalette = tick % 4 < 2 ? 3 : 0;
        fontSprite.drawParagraph(screen, dialogTitle, 64, 74, 104, 3);
    }

    // Starts play (screen 16) with the player whole again at the resume point of saveResumePoint and
    // the view on it, every effect off and every tile and HUD part to be drawn.
    private static void resumePlay(int flags) {
        player.x = resumePoint[0] << 8;
        player.y = resumePoint[1] << 8;
        player.flags = resumePoint[2];
        cameraMode = resumePoint[3];
        player.health = 100;
        player.attributes[23] = 100;
        player.weapon = 0;
        player.cooldown = 0;
        player.setAction(0);
        player.setAnimation(0);
        camera.x = camX = -player.x + (1488 << 4);
        camera.y = camY = -player.y + (1984 << 4);
        // the auto-scrolling player's activity box is as wide as the map
        camera.attributes[0] = 0;
        camera.attributes[2] = mapCols << 12;
        deathPanelState = 0;
        currentWave = 0;
        waveScrolling = false;
        cameraYOffset = 0;
        animSeed = 0;
        jumpTicks = 0;
        fallTicks = 0;
        messageId = -1;
        GameObject.slowMotion = false;
        GameObject.overlayMode = false;
        bufferTileCol = -1;
        bufferTileRow = -1;
        dirtyFlags = -1;
        hudRepaintMask = -1;
        screenId = 16;
    }

    // Builds the object lists from the level's records (at objectDataPos: a count, then kind,
    // column, row, argument, link each), leaving out what was taken or beaten. The player is
    // first; coins and keys only go to their own lists, wave members also to waveMembers. A load, or
    // a retry (the player down), builds the level as at the start: the map's tiles (an opened
    // door shut again), nothing left out, the run's counts anew, and guardTotal counts the guards.
    private static void parseLevelObjects() {
        int count = levelData[objectDataPos] & 255;
        boolean fresh = activeObjects == null || player.state == 2;
        if (fresh) {
            System.arraycopy(levelData, 8 + levelData[7], tileMap, 0, mapSize);
            goneObjectCount = 0;
            shotsHit = guardsBeaten = bonusPoints = guardTotal = 0;
            player.attributes[21] = player.attributes[22] = 0;
        }
        if (activeObjects == null) {
            actors = new GameObject[48];
            activeObjects = new GameObject[count + 33];
            waveMembers = new GameObject[count];
            coinObjects = new GameObject[count];
            keyObjects = new GameObject[count];
        }
        clearObjectLists();
        GameObject.levelCache = new GameObject[count + 1];
        activeObjects[activeCount++] = player;
        for (int id = 1, p = objectDataPos + 1; id <= count; id++, p += 5) {
            // a terminal goes with the door it opened
            if (isGone(id) || objectTypes[levelData[p]] >> 8 == 1046 && isGone(levelData[p + 4])) {
                continue;
            }
            GameObject o = new GameObject(levelData[p], levelData[p + 1] & 255, levelData[p + 2] & 255,
                    levelData[p + 3] & 255, levelData[p + 4] & 255, id);
            GameObject.levelCache[id] = o;
            if (fresh && (o.type >> 12) == 4 && o.hostile) {
                guardTotal++;
            }
            if (o.type == 17420) {
                coinObjects[coinObjectCount++] = o;
            } else if (o.type == 17421) {
                keyObjects[keyCount++] = o;
            } else {
                activeObjects[activeCount++] = o;
                if (o.waveId != 0) {
                    waveMembers[waveMemberCount++] = o;
                }
            }
        }
    }

    private static boolean isGone(int id) {
        for (int i = 0; i < goneObjectCount; i++) {
            if (goneObjectIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    // Empties the object lists; the arrays, the player and the camera stay, as the way into a
    // minigame still paints through them.
    static void clearObjectLists() {
        freeCount = 0;
        activeCount = 0;
        waveMemberCount = 0;
        coinObjectCount = 0;
        keyCount = 0;
    }

    // Drops the map: its data, cells, classes and tile images.
    private static void clearLevelCache() {
        levelData = null;
        tileMap = null;
        tileIndexToValue = null;
        currentTiles = null;
        tileImages = null;
    }

    // Drops the level's script state and what was taken or beaten in it.
    private static void clearCachedState() {
        taskObjects = null;
        taskVars = null;
        cameraLocked = false;
        cinematicSkip = false;
        goneObjectCount = 0;
        cachedLevel = -1;
    }

    // Drops the images made from the sprite sheets; they are made again when drawn.
    private static void releaseSharedResources() {
        for (int i = 0; spriteSheets != null && i < 21; i++) {
            if (spriteSheets[i] != null) {
                spriteSheets[i].clearFrames(-1, 0, -1);
            }
        }
    }

    // Keeps the resume point (whole world pixels) and the player's weapon and second bar, which
    // leaveMinigame gives back after resumePlay.
    private static void saveResumePoint(int x, int y, boolean flipped, int mode) {
        resumePoint[0] = x;
        resumePoint[1] = y;
        resumePoint[2] = flipped ? 1 : 0;
        resumePoint[3] = mode;
        resumePoint[7] = player.weapon;
        resumePoint[8] = player.attributes[23];
    }

    // Runs the level's script for event (a won terminal's link, 0xf1 for a lost one), found in
    // the records after the objects: event id, command count, 4-byte commands. Its messages stay
    // value ticks. While it runs, the view is the script's and the player waits.
    private static void handleEvent(int event, int value) {
        int p = objectDataPos + 1 + (levelData[objectDataPos] & 255) * 5;
        while (p < levelData.length && (levelData[p] & 255) != event) {
            p += 2 + (levelData[p + 1] & 255) * 4;
        }
        if (p >= levelData.length) {
            return;
        }
        pendingTaskId = event;
        messageTicks = value;
        scriptStart = scriptPos = p + 2;
        scriptEnd = scriptStart + (levelData[p + 1] & 255) * 4;
        waitTicks = stepCount = 0;
        cameraTargetX = camera.x;
        cameraTargetY = camera.y;
        taskObjects = new GameObject[4];
        cameraLocked = true;
    }

    // One tick of the script: a wait or a view move goes on, else its message goes and the next
    // commands run: 0 message, 1 view to a tile's middle in c ticks, 2 wait, 3 open a door (any
    // other object goes), 4 call in an object, shown while the script runs and in play after it.
    private static void updateTask() {
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        if (stepCount > 0) {
            stepCount--;
            cameraTargetX += stepX;
            cameraTargetY += stepY;
            return;
        }
        if (messageId != -1) {
            clearMessage();
        }
        while (scriptPos < scriptEnd && waitTicks == 0 && stepCount == 0) {
            int op = levelData[scriptPos], a = levelData[scriptPos + 1] & 255;
            int b = levelData[scriptPos + 2] & 255, c = levelData[scriptPos + 3] & 255;
            scriptPos += 4;
            if (op == 0) {
                showMessage(a);
                waitTicks = messageTicks;
            } else if (op == 1) {
                stepCount = c;
                stepX = (-(a * 16 + 8 << 8) + (1488 << 4) - cameraTargetX) / c;
                stepY = (-(b * 16 + 8 << 8) + (1488 << 4) - cameraTargetY) / c;
            } else if (op == 2) {
                waitTicks = a;
            } else if (op == 3 && GameObject.levelCache[a] != null) {
                GameObject o = GameObject.levelCache[a];
                if (o.type == 1045) {
                    o.setAction(1);
                } else {
                    o.remove();
                }
            } else if (op == 4) {
                for (int i = 0; i < taskObjects.length; i++) {
                    if (taskObjects[i] == null) {
                        taskObjects[i] = new GameObject(a, b, c, 0, 0, 0);
                        break;
                    }
                }
            }
        }
        if (scriptPos >= scriptEnd && waitTicks == 0 && stepCount == 0) {
            for (int i = 0; i < taskObjects.length; i++) {
                if (taskObjects[i] != null && activeCount < activeObjects.length) {
                    activeObjects[activeCount++] = taskObjects[i];
                    // a guard called in is one more to put down
                    if ((taskObjects[i].type >> 12) == 4 && taskObjects[i].hostile) {
                        guardTotal++;
                    }
                }
            }
            endTaskScript();
        }
    }

    // Ends the script (also when the mission is left during one): the view is the player's
    // again, and the message and the script's objects go.
    private static void endTaskScript() {
        cameraLocked = false;
        cinematicSkip = false;
        taskObjects = null;
        pendingTaskId = -1;
        waitTicks = 0;
        stepCount = 0;
        clearMessage();
    }

    private static void paintTaskObjects() {
        for (int i = 0; i < taskObjects.length; i++) {
            if (taskObjects[i] != null) {
                taskObjects[i].paint(screen);
            }
        }
    }

    // While a script holds the view, the top rows computeClipRect leaves out are a dark band with
    // its message; the status bar stays as it was.
    private static void paintScriptMessage() {
        screen.setClip(0, 0, 128, 149);
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 34);
        if (messageId >= 0) {
            textRenderer.currentPalette = 3;
            textRenderer.drawParagraph(screen, getString(3, messageId), 64, 17, 120, 3);
        }
    }

    private static void exitMinigame() {
        // The mask game's right soft key opens menu 8, as on 24 and 25; quit from menu 8 (screen
        // 17) leaves the game as a loss.
        if (screenId == 17) {
            leaveMinigame(false);
        } else {
            openMinigameMenu();
        }
    }

    private static void pauseMinigame() {
        openMinigameMenu();
    }

    private static void stopGameplay() {
        stopSounds();
    }

    private static void resetGameplay() {
        resetInput(2);
    }

    // The right soft key's menu icon, bottom right like the level HUD's frame 9.
    private static void drawMenuIcon(int x) {
        clockSprite.drawFrame(backBuffer, 13, x, 149, 0, 0, 0);
    }

    // The route game's twin of tickBlink.
    private static void tickTimer() {
        animTimer--;
    }
}
