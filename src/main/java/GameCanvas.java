/*
 * Runs the whole game on one full-screen canvas with its own loop thread. run() repaints, sends
 * the tick message to processMessage, and sleeps to keep each frame near frameDelay ms; paint()
 * snapshots the keys, measures frameDelta and sends the draw message. Screens are states of a
 * message machine: requestState records a target, then the loop sends 3 to the old state, switches
 * mode and sends 0 to the new one before its ticks (1) and draws (2). Inside the play state,
 * screenId and setState pick a sub-screen. Almost all state is static and shared with Stats,
 * Actor, Animation, StoryScene and Dialog, beside the archive reader, text tables, save format,
 * key map and pixel effects.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost every field is static, so all GameCanvas objects would share one set of game state. The
 * static instance field holds the canvas reference.
 *
 * This canvas holds all game state in static fields and runs a state machine: the current state
 * decides how each message is handled.
 *
 * Main game canvas.
 *
 * All fields are static, so every instance shares one camera, touch-zone list and cinematic set.
 * The 120/160 offsets and the 240x320 clip assume a 240x320 screen.
 *
 * Canvas that runs every screen. Each screen handler below takes a phase: 0 sets the screen up, 1
 * reads input and updates, 2 draws, and 3, 4 and 5 handle leaving, hiding and showing where a
 * handler uses them.
 */
public final class GameCanvas extends Canvas implements Runnable, Config, GameConstants {
	private static int screenState;
	private static int previousScreenState;
	/**
	 * The state the loop switches to at the top of its next iteration. requestState writes it, and
	 * run() sets it back to -1 once mode has taken it. State 19's draw step reads it so it stops
	 * drawing its text once state 21 is pending.
	 */
	public static int requestedState;
	/**
	 * Set by requestState and cleared by run() in the same step that sends message 3 to the old
	 * state. Several requests within one tick therefore collapse into the last one.
	 */
	private static boolean stateChangeRequested;
	private static boolean stateInitialized;
	private static int stateTimer;
	public static int subState;
	private static Animation logoAnimation;
	private static Animation splashAnimation;
	public static Animation playerAnimation;
	public static Animation enemyAnimation;
    public static Animation effectAnimation;
	public static Animation hudAnimation;
	public static Animation menuAnimation;
	public static Animation fontAnimation;
	public static Animation iconAnimation;
	public static Animation itemAnimation;
	private static Animation backgroundAnimation;
	public static Animation cursorAnimation;
	public static Animation arrowAnimation;
	public static Animation popupAnimation;
	public static Animation particleAnimation;
	public static int selectedIndex;
	public static int highlightedIndex;
	private static boolean menuLocked;
	private static int[] menuItems;
	private static int[] mainMenuTextIds;
	private static String[] levelResourcePaths;
	private static int[] pauseMenuTextIds;
	private static int[] pauseMenuTextIdsShort;
	public static final int[] controlTextIds;
	public static int[] scores;
	public static int scrollOffset;
	public static int scrollLimit;
	private static int menuTimer;
	private static boolean softKeysVisible;
	private static boolean leftSoftKeyEnabled;
	private static boolean rightSoftKeyEnabled;
	private static int leftSoftKeyTextId;
	private static int rightSoftKeyTextId;
	/**
	 * Counts ticks since the current state was entered: run() zeroes it before message 0 and adds
	 * one after every tick. Blinking markers test frameCounter % 10, and screen 105 ignores select
	 * until it passes 6.
	 */
	public static int frameCounter;
	private static byte[] levelData;
	private static short[] levelTiles;
	private static byte[] levelFlags;
	private static int[] optionsMenuTextIds;
	private static int[] confirmMenuTextIds;
	private static int[] helpMenuTextIds;
	private static int[] optionValues;
	private static int[] optionLimits;
	private static int[] inventory;
    public static int cameraX;
    public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	private static int mapWidth;
	private static int mapHeight;
	public static int tileSize;
	private static boolean cameraLocked;
	private static boolean cameraShaking;
	private static int shakeTimer;
	private static int shakeStrength;
	private static String statusMessage;
	private static int messageTimer;
	private static boolean messageVisible;
	private static int messageColor;
	private static int[] savedWorldData;
	/**
	 * Set when a chapter's first save is written (loadScript). Cleared on a new game and when
	 * setState(106) runs. The title menu keeps entry 95 only while it is set, entry 64 asks before
	 * overwriting then, and state 9 shows progress only then. Stored in header byte 5.
	 */
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private static boolean saveLoaded;
	private static int gameSaveSize;
	private static int settingsSaveSize;
	private static byte[] saveBytes;
	/**
	 * Number of entryTable ints in use. Each newly queued actor adds a 5-int record, so the
	 * 1750-int table holds 350 records. It is saved just before the table itself.
	 */
	private static int saveOffset;
	private static boolean saveDirty;
	private static int loadingStep;
	private static int loadingProgress;
	private static int loadingTotal;
	private static int loadingDelay;
	private static boolean loadingComplete;
	public static int currentLevel;
	private static int nextLevel;
    private static int[] unlockedLevels;
	private static boolean levelStarted;
	static int gameTicks;
	static int gameTime;
	static boolean gamePaused;
	static int pauseSelection;
	static boolean gameOver;
	static boolean levelCompleted;
	private static boolean victoryShown;
	static boolean tutorialActive;
	static boolean tutorialEnabled;
	static boolean cutsceneActive;
	static boolean dialogActive;
	static int dialogLine;
	private static int[] dialogTextIds;
	private static int dialogCharCount;
	private static int dialogTimer;
	private static boolean dialogFinished;
	private static long dialogStartTime;
	public static int actorCount;
	public static int activeActorCount;
	public static Actor[] actors;
	private static int actorCapacity;
	private static byte[][] levelResourceIds;
	static byte[] levelWorldIds;
	public static int score;
	public static int highScore;
	private static int comboCount;
	public static int lives;
	public static boolean newHighScore;
	private static byte[][][] spriteFrames;
	private static short[] frameOffsetsX;
	private static short[] frameOffsetsY;
	private static short[] frameSizes;
	private static byte[] frameImageIndices;
	public static boolean spritesLoaded;
	private static boolean imagesLoaded;
	private static boolean soundsLoaded;
	private static boolean textLoaded;
	public static int touchX;
	public static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchDragDistance;
	private static boolean touchActive;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewScale;
	private static int toScreenId;
	private static boolean bonusActive;
	private static int[] helpPageLineCounts;
	private static int[] itemCosts;
	private static int[] itemLevels;
	private static int shopSelection;
	private static int shopScroll;
	public static int fromScreenId;
	/**
	 * Set by setState(106) and cleared on a new game. The title menu keeps entry 70 (the level
	 * list, state 12) only while it is set. The options menu greys entry 86 when neither this nor
	 * soundEnabled is set. Stored in header byte 6.
	 */
	public static boolean musicEnabled;
	/**
	 * applyEffects copies its fill argument here, and sets it true when the pixels it returns were
	 * given their own alpha.
	 */
	public static boolean effectsEnabled;
	public static boolean hintsEnabled;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	private static boolean prevKeyUp;
	private static boolean prevKeyDown;
	private static boolean prevKeyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keyLeftSoft;
	public static boolean keyRightSoft;
	public static boolean keyStar;
	public static boolean keyPound;
	public static boolean keyNum0;
	public static boolean keyNum1;
	public static boolean keyNum3;
	public static boolean keyNum7;
	public static boolean keyNum9;
	public static boolean keyClear;
	private static boolean anyKeyPressed;
	private static boolean anyKeyReleased;
	public static boolean inputEnabled;
	private static Vector pendingEvents;
	static Popup activePopup;
	public static boolean popupVisible;
	static int popupX;
	static int popupY;
	static int popupWidth;
	static int popupHeight;
	private static int popupTimer;
	private static int popupTextId;
	private static boolean popupCloseable;
	public static int transitionStep;
	public static int transitionTarget;
	static boolean transitionActive;
	static boolean fadingOut;
	static boolean fadingIn;
	static int fadeLevel;
	private static int[] fadePalette;
    public static int fadeColor;
	private static int fadeSpeed;
	private static int fadeDelay;
	private static boolean flashActive;
	private static boolean flashVisible;
	private static int centerX;
	private static int centerY;
	private static Animation loadingAnimation;
	private static boolean loadingShown;
	private static long loadingStartTime;
	private static int[] rgbBuffer;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int softKeyBarHeight;
	private static int titleBarHeight;
	private static boolean repaintFull;
	private static boolean repaintPending;
	public static Image[] images;
	/**
	 * Sheet table shared by all screens. Slots below 117, and 124, come from archive "/7"; 117 to
	 * 120 come from "/4"; the fonts 121 to 123 come from "/2"; 125 comes from the chapter file.
	 * markAllForRelease drops only the slots below 117.
	 */
	public static SpriteSheet[] spriteSheets;
	public static Actor player;
	public static Actor target;
	private static Actor lastHitActor;
	public static String playerName;
	private static int textWidth;
	private static int textHeight;
	private static int[][] textOffsets;
	public static boolean textReady;
	public static boolean paused;
	private static boolean hiddenByNotify;
	private static long pauseTime;
	public static boolean resumePending;
	public static Graphics graphics = null;
	private static Graphics bufferGraphics = null;
    /**
     * The Graphics every draw helper writes to. paint sets it to the canvas context at the start
     * of each paint, so the helpers draw only while paint runs.
     */
    public static Graphics screenGraphics = null;
	static boolean running;
	private static int fps;
	private static long lastFpsTime;
	private static boolean showFps;
	/**
	 * Canvas size as last known. startThread resets it to 240x320 and sizeChanged overwrites it.
	 * applyEffects clips its RGB draws to it when it draws to the active context.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static Display display;
	private static boolean paintInProgress;
	private static MIDlet midlet;
	/**
	 * Target frame length in ms. run() sleeps this long minus the time the frame's work took, and
	 * always at least 1 ms.
	 */
	private static int frameDelay = 66;
    /**
     * Time of the last key press seen by the backlight check after each tick. It is 0 once the 1.5
     * s idle limit has passed.
     */
    private static long lastKeyPressTime;
	/**
	 * Also the loop's run flag: -1 means stopped, and 0 or more means the loop thread runs.
	 * startThread will not start a second thread while it is 0 or more. stopThread, a failing
	 * paint or tick, and the quit answer in handleInput set it to -1.
	 */
	private static int lastKeyCode = -1;
	private static Image backBuffer = null;
	private static Graphics backBufferGraphics = null;
	private static boolean firstFrame = true;
	static int keyStates;
	private static long gameStartTime;
    public static int pointerX;
    public static int pointerY;
	/**
	 * The canvas the constructor last built.
	 */
	static GameCanvas instance;
	private static byte[] soundData;
	private static byte[] musicData;
	private static int currentSoundId = -9999;
	private static int soundVolume;
	private static Hashtable imageCache;
	private static Hashtable soundCache;
	private static int fontHeight = 24;
	private static int fontCharCount = 256;
	private static Random random;
	static int randomSeed;
	static int randomCounter;
	private static int resourceBufferSize = 256;
	private static int resourceCount = 804;
	private static String currentResourceName;
	private static InputStream resourceStream;
	private static int resourceOffset;
	private static byte[] resourceBuffer;
	private static int resourceIndex;
	private static int resourceLength;
	private static short textCount;
	private static int[] textIndex;
	private static short stringCount;
	private static short[] stringOffsets;
	private static int stringDataLength;
	static int language;
	private static boolean languageLoaded;
	private static byte[] stringData;
	private static byte[][] stringCache;
	private static int languageCount = 0;
	private static String encoding = "UTF-8";
	private static int[] languageIds;
	private static byte[][] fontData;
	private static int[] fontWidths;
	private static int[][] fontGlyphs;
	private static String[][] languageNames;
	private static String langEn = "EN";
	private static String langDe = "DE";
	private static String langFr = "FR";
	private static String langIt = "IT";
	private static String langEs = "ES";
	private static String langBr = "BR";
	private static String langPt = "PT";
	private static String langJp = "JP";
	private static String langCn = "CN";
	private static String langKr = "KR";
	private static String langRu = "RU";
	private static String langTr = "TR";
	private static String langPl = "PL";
	private static String langCz = "CZ";
	private static String langNl = "NL";
	/**
	 * Open only inside readRecordStore and writeRecordStore. Each of them closes it again, so it
	 * is null between saves.
	 */
	private static RecordStore recordStore;
	private static int recordId;
	private static int[] recordIds;
	private static boolean recordStoreOpen = false;
	static final boolean doubleBuffered;
	private static boolean debugEnabled;

	public static int debugCounter;
	private static int[][] debugValues;
	static boolean rotated;
	static int canvasWidth;
	static int canvasHeight;

	private static Image rotationBuffer;
	private static Graphics rotationGraphics;
	private static int rotationOffsetX;
	private static int rotationOffsetY;
	private static int rotatedWidth;
	private static int rotatedHeight;

	static {
		doubleBuffered = true;
		debugEnabled = false;
		debugCounter = 0;
		debugValues = null;
		rotationBuffer = null;
		rotationGraphics = null;
		rotationOffsetX = 0;
		rotationOffsetY = 0;
		selectedIndex = -1;
		highlightedIndex = -1;
		menuLocked = false;
		menuItems = null;
		mainMenuTextIds = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34};
		// One archive per chapter, indexed by currentChapter, which loader step -2 opens. Its
		// length is also the number of rows the stage list of state 8 shows.
		levelResourcePaths = new String[]{"/9", "/10", "/11", "/12", "/13", "/14", "/15"};
		pauseMenuTextIds = new int[]{40, 6, 140, 0, 2, 41, 0, 42};
		pauseMenuTextIdsShort = new int[]{40, 6, 140, 0, 2, 41, 0};
		controlTextIds = new int[]{22, 21, 20, 24};
		// Title-menu ids in display order. State 6 copies them into hitTable, then removes 95, 70,
		// 97, 122, 72 and 75 as the save and cheat flags require. 64 starts a new game, 95
		// continues, 72 to 75 open the intro dialog and 70 the level list. 78 opens the options,
		// 97 and 122 the cheat screens, and 83 asks to quit.
		optionsMenuTextIds = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
		// Pause-menu ids for state 15: 96 resumes play, 78 opens the in-game options, 61 asks to
		// return to the title, and 83 asks to quit.
		confirmMenuTextIds = new int[]{96, 78, 61, 83};
		(new int[1])[0] = 29;
		// Key slots 6 and 7, which the constructor gives to key codes 48 and 49 (the 0 and 1
		// keys). Releasing them in turn on the title menu completes sequence A.
		int[] cheatKeysA = {6, 7};
		// Options ids: 29 toggles sound, 79 opens help, 86 erases the save and 81 shows the about
		// text. The in-game options (state 16) remove 86 and 81.
		helpMenuTextIds = new int[]{29, 79, 86, 81};
		(new int[1])[0] = 10;
		int[] cheatKeysB = {66, 67};
		optionValues = new int[9];
		inventory = new int[20];
		// Per-actor save records of five ints each (see queueEntry), also reached as entryTable.
		// Its length enters gameSaveSize at four bytes per int.
		savedWorldData = new int[1750];
		// byte sizes of the game and settings records
		gameSaveSize = 8 + Stats.levelStage.length + (Stats.failCounts.length << 2) + (Actor.stats.length << 2)
				+ (Actor.heroData.length << 2) + (Actor.gateData.length << 2) + 4 + 4 + (savedWorldData.length << 2);
		// Four bytes for the world byte, stage byte and two-byte stage value, then four per slot
		// flag, which is the tail writeSaveData writes after the game block. The save holds two
		// such blocks: the full write fills the first and the compact write the second.
		settingsSaveSize = 4 + (Stats.slotFlags.length << 2);
		saveOffset = 0;
		loadingStep = 0;
		loadingProgress = 0;
		loadingTotal = 0;
		loadingDelay = 0;
		gameTicks = 0;
		gameOver = false;
		victoryShown = false;
		tutorialActive = false;
		tutorialEnabled = true;
		cutsceneActive = false;
		dialogActive = false;
		dialogLine = 0;
		dialogCharCount = 0;
		dialogTimer = 0;
		dialogFinished = false;
		dialogStartTime = 0L;
		// For each chapter, the "/7" sheet ids that loader step -1 loads into the matching
		// spriteSheets slots, ahead of the chapter file.
		levelResourceIds = new byte[][]{{68, 32, 33, 6, 7, 9, 10, 11, 12, 46, 48, 49, 50, 45},
				{109, 51, 35, 52, 53, 54, 55, 13, 14, 15, 16, 9, 46},
				{109, 51, 35, 52, 53, 54, 55, 110, 13, 14, 15, 16, 9, 17, 6, 46},
				{66, 36, 56, 57, 58, 35, 6, 8, 19, 20, 21, 22, 23, 45},
				{39, 37, 60, 61, 62, 63, 64, 65, 115, 6, 25, 24, 50},
				{39, 37, 60, 61, 62, 63, 64, 65, 114, 113, 25, 24, 27, 12, 26, 7, 50}, {39, 38, 67, 40, 63, 27, 28, 29}};
		levelWorldIds = new byte[]{1, 2, 2, 3, 4, 4, 5};
		helpPageLineCounts = new int[]{8, 14, 13, 14, 9, 9};
		itemCosts = new int[]{12, 8, 10, 10, 8};
		itemLevels = new int[]{7, 8, 9, 7, 11};
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		prevKeyUp = false;
		prevKeyDown = false;
		prevKeyLeft = false;
		keyRight = false;
		keyFire = false;
		keyLeftSoft = false;
		keyRightSoft = false;
		keyStar = false;
		keyPound = false;
		keyNum0 = false;
		keyNum1 = false;
		keyNum3 = false;
		keyNum7 = false;
		keyNum9 = false;
		keyClear = false;
		anyKeyPressed = false;
		anyKeyReleased = false;
		inputEnabled = true;
		pendingEvents = new Vector<>(10);
		activePopup = null;
		popupVisible = false;
		popupX = 0;
		popupY = 0;
		popupWidth = 0;
		popupHeight = 0;
		popupTimer = 0;
		popupCloseable = true;
		fadingOut = false;
		fadingIn = true;
		fadeLevel = 0;
		fadeSpeed = 0;
		fadeDelay = 0;
		flashActive = false;
		flashVisible = false;
		centerX = 120;
		centerY = 120;
		loadingShown = false;
		loadingStartTime = 0L;
		rgbBuffer = null;
		clipX = 0;
		clipY = 0;
		clipWidth = 0;
		clipHeight = 0;
		repaintPending = false;
		pauseTime = 0L;
		resumePending = false;
		// The lists the menus, the save and the loader read, under their callers' names.
		navItemOrder = optionsMenuTextIds;
		secondaryOrder = confirmMenuTextIds;
		// setTileMap copies the ids into hitTable, and removeEntry and replaceEntry edit only that
		// copy. So the three names keep seeing the same original list.
		pixelBuffer = subMenuOrder = menuTiles = helpMenuTextIds;
		// the cheats' stage list (state 8) has a row for each chapter of the loader
		labelTable = levelResourcePaths;
		entryTable = savedWorldData;
		extraSaveSize = gameSaveSize;
		configSize = settingsSaveSize;
		cheatSeqA = cheatKeysA;
		cheatSeqB = cheatKeysB;
		// Codes matched in order against released keys and tapped zone codes on the title menu.
		// Both paths advance the same cheatIndexC.
		cheatSeqC = new int[]{210, 311};
		// Loader steps (runScriptStep): a code >= 0 loads that "/7" sheet if missing; -1 the
		// chapter's sheets, -2 the chapter file, -3 the text slots 1 and 2 and the scene script.
		keyIndexTable = new int[]{-3};
		// The chapter loader list: eight "/7" sheets, then step -1 (the chapter's sheet list) and
		// step -2 (the chapter file). While it is active, state 4 shows the chapter title.
		colTable = new int[]{3, 4, 41, 42, 69, 31, 72, 124, -1, -2};
		// One-step loader lists that only make sure "/7" sheet 0 is loaded. Levels started from
		// the pickers use defaultBuffer, and a return to the title uses defaultCommands.
		defaultBuffer = new int[]{0};
		defaultCommands = new int[]{0};
		// the boot loader ends in state 5, the title
		followUpState = 5;
		// Stored cursor per menu: flags[0] is the title menu's page offset, flags[2] the options
		// cursor and flags[3] the pause cursor. setTileMap(slot, ...) reads flags[slot] back into
		// cursorIndex.
		flags = new int[4];
	}

	/**
	 * Only records the request. The switch happens at the top of the loop's next iteration, after
	 * this tick and the next paint, and the last request made within a tick wins.
	 */
	public static void requestState(int state) {
		requestedState = state;
		stateChangeRequested = true;
	}
    /**
     * The mode before the latest switch, which run() stores. State 4 skips its 600 ms pause after
     * state 3, and states 19 and 20 choose where to return from it.
     */
    private static int previousState;
    /**
     * Current state id. processMessage dispatches on it, and pointer events go to Dialog while it
     * is 21.
     */
    private static int mode;
    public static int lastKey;
    /**
     * Milliseconds since the state was entered, summed from frameDelta after each tick. State 2
     * waits for this to pass 2000.
     */
    public static int elapsedTime;
    /**
     * Looping arrow animations on sheet 119 (sequence 0 for hintPanel, sequence 1 for backLayer).
     * The paged lists draw them while more entries lie above or below.
     */
    private static Animation hintPanel;
    private static Animation backLayer;
    public static Animation buttonSprite;
    public static Animation activeItem;
    public static Animation focusSprite;
    public static Animation cancelButton;
    private static Animation hudSprite;
    public static Animation iconSprite;
    public static Animation prevPageAnim;
    public static Animation nextPageAnim;
    /**
     * Left soft-key label as a string id, negative for none. drawHud draws it; setPendingState
     * sets it.
     */
    public static int lastKey2;
    /**
     * Right soft-key label as a string id, negative for none; it is drawn at x 233.
     */
    public static int lastAction;
    private static int[] frameTable;
    private static int[] keyIndexTable;
    private static String[] labelTable;
    private static int[] colTable;
    private static int[] defaultBuffer;
    public static int[] defaultCommands;
    /**
     * The step list state 4 works through, one step per tick (see runScriptStep). It is compared
     * by identity with keyIndexTable and colTable to choose what the loader draws.
     */
    public static int[] activeBuffer;
    /**
     * The state a menu action or the loader leads to. handleInput requests it for menuStep 4, and
     * state 4 requests it once loading ends and then sets it to -1.
     */
    public static int followUpState;
    /**
     * Index of the loader's next step, which also measures the progress bar. State 19 reuses it as
     * the y of its scrolling text.
     */
    public static int bestLevel;
    private static int itemCount;
    /**
     * followUpPending is set when loading starts and cleared once the follow-up state has been
     * requested. loadingDone is set by runScriptStep after the last step.
     */
    private static boolean followUpPending;
    private static boolean loadingDone;
    private static boolean flagC;
    private static int subStepIndex;
    private static int subStepCount;
    /**
     * The chapter being played, 0-based. It picks levelResourceIds, levelResourcePaths and the
     * title strings, and is stored as the first byte of the full save block.
     */
    public static int currentChapter;
    private static byte[] keyMap;
    private static short[] mapIndex;
    private static byte[] cellFlags;
    private static int[] navItemOrder;
    private static int[] secondaryOrder;
    private static int[] pixelBuffer;
    private static int[] flags;
    /**
     * Working copy of the current menu's ids, with one spare slot. Bit 31 marks an entry that
     * cannot be picked (greyed), bit 30 a blinking marker, bit 29 palette 5. The low 28 bits (mask
     * 268435455) are the string id.
     */
    private static int[] hitTable;
    /**
     * Selected row within the visible page; the selected entry is hitTable[cursorIndex +
     * pageOffset].
     */
    private static int cursorIndex;
    /**
     * Index of the first visible entry.
     */
    private static int pageOffset;
    /**
     * Title-menu cursor (dialogStep) and page offset (dialogIndex) saved when an entry is picked,
     * and restored when state 6 is entered again.
     */
    private static int dialogStep;
    private static int dialogIndex;
    /**
     * Action handleInput carries out on the tick it is set: 1 requests the loader, 2 opens the
     * box, 3 closes the box after an answer, 4 requests followUpState.
     */
    private static int menuStep;
    /**
     * True while the message or question box is open. run() then withholds the state's tick
     * message, and paint draws the box over the state's screen.
     */
    private static boolean hasPendingAction;
    /**
     * Set when the box is answered. The state's next tick reads eventCode and eventSubCode and
     * clears it, and the next draw skips one frame.
     */
    private static boolean menuNeedsRedraw;
    /**
     * String id of the open question, or -1 for a plain message. States match on it when the
     * answer arrives.
     */
    private static int eventCode;
    private static String currentLabel;
    /**
     * Highlighted button of the question box: 0 left, 1 right, and 2 after the back key cancelled.
     * Left and right keys toggle between 0 and 1.
     */
    private static int eventSubCode;
    public static boolean confirmFlag;
    /**
     * Byte image of the single save record. writeSaveData updates it in place and writes all of
     * it, so readSaveData or resetSaveData must have filled it before any write.
     */
    private static byte[] saveBuffer;
    /**
     * Set by Continue so that the next loadScript restores each actor from entryTable instead of
     * saving a fresh start.
     */
    private static boolean loadFromSave;
    /**
     * Sound switch: showNotice, showDialog, setScreen, isLoadingActive and isBusy do nothing while
     * it is false. The answer to question 28 at start sets it, options entry 29 toggles it, and it
     * is stored in the full save block.
     */
    private static boolean soundOptionOn;
    /**
     * Last layer-0 id that setScreen marked as resumable (0, 2 or 10 to 14), or -1 for none.
     * showNotify and the pause menu play it again.
     */
    private static int lastSceneIndex;
    /**
     * Set by hideNotify and showNotify when lastSceneIndex is valid. It lets layer 0 restart when
     * the canvas returns or play resumes.
     */
    private static boolean hasSavedGame;
    /**
     * Alpha, 0 to 255, of the full-screen fade drawn over screen 105 and the map. updateFade moves
     * it in steps of 51.
     */
    static int fadeAlpha;
    static int screenFadeColor;
	/**
	 * All actors of the loaded chapter, sorted by spawnId for findOp; capacity 1000.
	 */
	public static Actor[] entityList;
    /**
     * Sub-screen of the play state (18). 101 is the map, 102 the Stats level screen, 103 a
     * StoryScene, 105 the chapter title, 106 the screen reached when currentChapter passes 6, and
     * 107 the level list. setState changes it.
     */
    public static int screenId;
    /**
     * 202 while fading out, 200 while fading in, and 201 once a fade-in has ended.
     */
    public static int fadePhase;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int bgOffsetY2;
    public static int elapsed;
    private static int[] cheatSeqA;
    private static int[] cheatSeqB;
    private static int[] cheatSeqC;
    /**
     * Position within cheat sequences A, B and C; each restarts at 0 on a wrong key.
     */
    private static int cheatIndexA;
    private static int cheatIndexB;
    public static int cheatIndexC;
    /**
     * While true, the title menu keeps entries 97 and 122.
     */
    public static boolean cheatActivated;
    /**
     * Once set, every entry to state 6 sets cheatActivated again.
     */
    public static boolean cheatsUnlocked;
    public static boolean fastMode2;
    /**
     * True for the one tick after a pointer release, because run() copies pointerUp into it.
     * updateScreen and resetInputFlags clear it.
     */
    public static boolean actionPressed;
    public static boolean pickAnimating;
    public static boolean menuBackPressed;
    public static boolean prevPagePressed;
    public static boolean nextPagePressed;
    private static boolean exitPending;
    public static boolean exitRequested;
    private static Vector messageQueue;
    /**
     * Touch zone hit by the last press, drag or release. It is null after a release outside all
     * zones, and whenever zones are added or cleared.
     */
    static Event activeEntry;
    public static boolean dialogOpen;
    private static int animFrame;
    /**
     * One-based level number dialled in state 11.
     */
    private static int dialogChoice;
    private static boolean editingTens;
    /**
     * Progress numbers that state 9 prints as cursorY/cursorX.
     */
    public static int cursorX;
    public static int cursorY;
    static int levelCount;
    private static int highlightTimer;
    private static boolean eraseNoticeShown;
    private static int offsetY2;
    private static int offsetYAlt;
    private static Animation fxSprite;
    private static boolean creditsMode;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpFirstTextId;
    private static int helpLastTextId;
    private static int cursorStartHint;
    private static int lastLanguage;
    /**
     * State 1 and state 15 set it on message 5 (hidden) and clear it on 4. showNumberedTitle also
     * clears it. While it is true, run() does not pass keys to an open box.
     */
    private static boolean canExit;
    private static Image[] digitImages;
    public static String titleText;
    /**
     * 1 when idle. handleInput sets -1 when menuStep is set, carries out the step, then sets 0 or
     * 1.
     */
    public static int cursorMode;
    private static int cursorCol;
    /**
     * Line data from wrapText. Element 0 times the line height gives the text height, so it acts
     * as the line count.
     */
    public static short[] textWidths;
    public static boolean needsRedraw;
    /**
     * Set when the intro dialog is opened from the title menu or after the credits; stored in
     * header byte 4. While it is false the title menu redraws every frame, so entries with bit 30
     * blink.
     */
    private static boolean eventConsumed;
    private static boolean replayIntro;
    /**
     * Set by resumeEngine and cleared after each tick. Screens that draw only on change repaint
     * once after the canvas comes back.
     */
    private static boolean forceRedraw;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000. Timers and animations advance by
     * it.
     */
    static int frameDelta;

    /**
     * Dispatches one message to the handler of the current mode. Inline cases follow the phase
     * convention of the class comment; states 8, 12, 16, 18 and 21 delegate to their own methods.
     * After every tick message it also runs the backlight check.
     */
    private void processMessage( int msgType ) {
        try {
            switch (mode) {
                // Boot state. Message 0 allocates the shared tables and picks the language index,
                // and the first tick moves straight on to the splash.
                case 1: {
                    int message = msgType;
                    if (msgType == 0) {
                        encoding = "UTF-8";
                        digitImages = new Image[2];
                        spriteSheets = new SpriteSheet[128];
                        entityList = new Actor[1000];
                        keyMap = new byte[128];
                        mapIndex = new short[128];
                        cellFlags = new byte[71];
                        soundOptionOn = false;
                        canExit = false;
                        // Map the build's language code to its index
                        String languageCode = "RU";
                        int language;
                        if ("RU" != "EN") {
                            if (languageCode == "DE")
                                language = 1;
                            else if (languageCode == "FR")
                                language = 2;
                            else if (languageCode == "IT")
                                language = 3;
                            else if (languageCode == "ES")
                                language = 4;
                            else if (languageCode == "BR")
                                language = 5;
                            else if (languageCode == "PT")
                                language = 6;
                            else if (languageCode == "JP")
                                language = 7;
                            else if (languageCode == "CN")
                                language = 8;
                            else if (languageCode == "KR")
                                language = 9;
                            else if (languageCode == "RU")
                                language = 10;
                            else if (languageCode == "PL")
                                language = 12;
                            else if (languageCode == "TR")
                                language = 11;
                            else if (languageCode == "CZ")
                                language = 13;
                            else if (languageCode == "NL")
                                language = 14;
                            else
                                language = 0;
                        } else {
                            language = 0;
                        }
                        // The index is turned back into a code by getLanguageCode for text file
                        // paths: 10 gives "RU" and the path "/RU".
                        lastLanguage = language;
                    }
                    // Boot ends on its first tick; the data loading happens in state 2.
                    if (message == 1) {
                        requestState(2);
                    }
                    // Messages 4 and 5 come from showNotify and hideNotify.
                    if (message == 4) {
                        canExit = false;
                    }
                    if (message == 5) {
                        canExit = true;
                    }
                    break;
                }
                // Splash state. It shows sheet 117, and about 2 s later loads the text, fonts and
                // menu sheets in a single tick, then moves to state 3.
                case 2: {
                    int message = msgType;
                    if (msgType == 0) {
                        // Each archive is opened with setResourcePath, read, and closed with
                        // closeResourceAndGc before the next one. loadSpriteSheet and readObject
                        // read from whichever archive is open, so the order of these calls
                        // matters.
                        setResourcePath("/4");
                        spriteSheets[117] = loadSpriteSheet(0, 1, true,
                                true);
                        closeResourceAndGc();
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        // elapsedTime restarts when the state is entered, so this branch runs once
                        // 2000 ms have passed, and all of its loading happens within that tick.
                        if (elapsedTime > 2000) {
                            String path = new StringBuffer().append("/")
                                    .append(getLanguageCode(lastLanguage))
                                    .toString();
                            // Text table 0 comes from the language file, for example "/RU" when
                            // lastLanguage is 10. The other tables load later in loader step -3.
                            loadTextSlot(path, 0);
                            setResourcePath("/2");
                            spriteSheets[123] = loadSpriteSheet(2, 4, true,
                                    false);
                            spriteSheets[121] = loadSpriteSheet(0, 3, true,
                                    false);
                            spriteSheets[122] = loadSpriteSheet(1, 7, false,
                                    false);
                            // Entry 3 of "/2" is one short[], which all three font sheets share
                            // through setData.
                            short[] data = (short[]) readObject(3);
                            spriteSheets[123].setData(data);
                            spriteSheets[121].setData(data);
                            spriteSheets[122].setData(data);
                            closeResourceAndGc();
                            setResourcePath("/4");
                            spriteSheets[118] = loadSpriteSheet(1, 1, true,
                                    true);
                            spriteSheets[119]
                                    = loadSpriteSheet(3, 1, true,
                                    false);
                            spriteSheets[119].setAnchor(1, 0, 2, -1);
                            closeResourceAndGc();
                            setResourcePath("/7");
                            // Sheets 0, 1, 73 and 76 of "/7" are loaded only when missing;
                            // loadAllSprites reloads this same set after a chapter.
                            if (spriteSheets[1] == null)
                                spriteSheets[1]
                                        = loadSpriteSheet(1, 1, true,
                                        true);
                            if (spriteSheets[0] == null)
                                spriteSheets[0]
                                        = loadSpriteSheet(0, 1, true,
                                        true);
                            if (spriteSheets[76] == null)
                                spriteSheets[76]
                                        = loadSpriteSheet(76, 1, true,
                                        true);
                            if (spriteSheets[73] == null)
                                spriteSheets[73]
                                        = loadSpriteSheet(73, 1, true,
                                        true);
                            closeResourceAndGc();
                            // Both start as idle animations on sheet 0; the question box draws
                            // them while confirmVisible or cancelVisible is set.
                            if (focusSprite == null)
                                focusSprite = new Animation(spriteSheets[0], 0, 0);
                            if (cancelButton == null)
                                cancelButton = new Animation(spriteSheets[0], 0, 0);
                            requestState(3);
                        }
                    }
                    // The splash does not change, so it is drawn only when needsRedraw (set by
                    // message 0) or forceRedraw asks for it.
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        setDrawColor(-16777216);
                        drawHorizontalLine(0, 0, 240, 320);
                        spriteSheets[117].drawFrame(screenGraphics, 0, 120,
                                160, 0);
                        needsRedraw = false;
                    }
                    // Leaving the splash drops its sheet.
                    if (message == 3)
                        spriteSheets[117] = null;
                    break;
                }
                // Asks question 28 before anything else and keeps the answer as the sound switch,
                // then starts the boot loader.
                case 3: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(-1, -1, false);
                        // subCode 0 highlights the left button first, and hasPendingAction opens
                        // the box, so the loop withholds this state's tick until the box is
                        // answered.
                        showNumberedTitle(28, 0, false);
                        hasPendingAction = true;
                        cursorMode = 1;
                        cursorCol = 0;
                    }
                    // This runs only after the box has closed, because run() does not send the
                    // tick message while hasPendingAction is set.
                    if (message == 1) {
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            // Event 28 is the answer to title 28 shown on entering this state.
                            // Sub-code 0 sets soundOptionOn, and any other sub-code clears it.
                            if (eventCode == 28) {
                                if (eventSubCode == 0)
                                    soundOptionOn = true;
                                else
                                    soundOptionOn = false;
                            }
                        }
                        // The boot loader runs step -3 and then enters followUpState, which the
                        // static block sets to 5.
                        activeBuffer = keyIndexTable;
                        requestState(4);
                        // The Stats counts are read straight after loading the save data, and
                        // state 9 later shows them as cursorY/cursorX.
                        readSaveData(true, false, false);
                        cursorY = Stats.scrollOffset;
                        cursorX = LevelData.entityRecords.length;
                    }
                    // Clears the screen to black; drawHorizontalLine always fills whole rows.
                    if (message == 2) {
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                    }
                    break;
                }
                // Loader state. It works through activeBuffer one step per tick, draws the
                // progress bar and, for chapters, the title, and enters followUpState when the
                // last step is done.
                case 4: {
                    int message = msgType;
                    if (msgType == 0) {
                        try {
                            // Pauses 600 ms on entry unless coming from state 3; the sleep blocks
                            // the loop thread.
                            if (previousState != 3)
                                Thread.sleep(600L);
                        } catch (Exception e) {
                        }
                        setPendingState(-1, -1, false);
                        loadingDone = false;
                        followUpPending = true;
                        bestLevel = 0;
                        // The bar is measured against this count, which is 10 for colTable.
                        itemCount = activeBuffer.length;
                        flagC = false;
                        noOp(1);
                        // The screen that follows starts with a full black fade-in: alpha 255,
                        // phase 200.
                        fadePhase = 200;
                        fadeAlpha = 255;
                        screenFadeColor = 0;
                        // A nonzero toScreenId overrides screenId before loading.
                        if (toScreenId != 0)
                            screenId = toScreenId;
                        setResourcePath("/7");
                        if (spriteSheets[1] == null)
                            spriteSheets[1]
                                    = loadSpriteSheet(1, 1, true,
                                    false);
                        if (spriteSheets[2] == null)
                            spriteSheets[2]
                                    = loadSpriteSheet(2, 1, true,
                                    false);
                        cursorOffsetX = 0;
                        cursorOffsetY = 0;
                        closeResourceAndGc();
                        // Chapter loads get a title: string 105 for chapter 0, otherwise 406 +
                        // currentChapter (409 for chapter 3).
                        if (activeBuffer == colTable) {
                            if (currentChapter == 0)
                                titleText = getLocalizedString(105);
                            else
                                titleText = getLocalizedString(406 + currentChapter);
                            textWidths = spriteSheets[122].wrapText(titleText,
                                    225, 0);
                            bestLevel = 0;
                            StoryScene.elapsed = 0;
                        }
                        dialogStep = 0;
                        dialogIndex = 0;
                        resetLayers();
                        animFrame = 0;
                    }
                    // Leaving runs a garbage collection and drops the step list.
                    if (message == 3) {
                        freeResources();
                        noOp(-1);
                        activeBuffer = null;
                    }
                    if (message == 1) {
                        // Both layers are stopped on every tick while layer 0 is still playing.
                        if (isLoadingActive())
                            resetLayers();
                        runScriptStep();
                        // The follow-up state is entered once, when both flags are set. Clearing
                        // followUpPending prevents a repeat, and followUpState is reset to -1 afterwards.
                        if (followUpPending && loadingDone) {
                            requestState(followUpState);
                            followUpPending = false;
                            followUpState = -1;
                        }
                    }
                    if (message == 2) {
                        setClipRect(0, 0, 240, 320);
                        // The boot loader shows the title art from sheet 118; other loads show
                        // frames 1 and 0 of sheet 1.
                        if (activeBuffer == keyIndexTable)
                            spriteSheets[118].drawFrame(screenGraphics, 0,
                                    120, 160, 0);
                        else if (spriteSheets[1] != null) {
                            spriteSheets[1].drawFrame(screenGraphics, 1, 0, 0,
                                    0);
                            spriteSheets[1].drawFrame(screenGraphics, 0, 0, 0,
                                    0);
                        }
                        // Width of the loading bar
                        int progress;
                        // Without sub-steps, the bar is 180 × (bestLevel + 1) / itemCount pixels
                        // wide. With bestLevel 4 of colTable's 10 steps that is 180 × 5 / 10 = 90.
                        if (!flagC || subStepCount <= 0)
                            progress = 180 * (bestLevel + 1) / itemCount;
                        else {
                            int nextIndex = (bestLevel + 2 < itemCount
                                    ? bestLevel + 2 : itemCount);
                            int fromWidth = 180 * (bestLevel + 1) / itemCount;
                            int toWidth = 180 * nextIndex / itemCount;
                            // The division by subStepCount truncates before the multiply, so the bar
                            // grows in whole steps. With itemCount 10 and bestLevel 2: fromWidth
                            // 54, toWidth 72, and a difference of 18 over subStepCount 4 gives 4 per
                            // step. That is 54 + 4 × (subStepIndex + 1), clamped to 72 below.
                            progress = (fromWidth + (toWidth - fromWidth) / subStepCount * (subStepIndex + 1));
                            if (progress > toWidth)
                                progress = toWidth;
                        }
                        // animFrame advances only while the bar is 67 to 90 px wide or exactly 166
                        // px; elsewhere it keeps its value.
                        if (progress >= 67 && progress <= 90 || progress == 166)
                            animFrame++;
                        if (progress > 180)
                            progress = 180;
                        // One bar frame per 18 px (0 at 0 px, 10 at 180 px), offset by an
                        // animation step of 0 to 3. With progress 90 and animFrame 25: frame 5,
                        // frameStep 25 / 10 % 4 = 2, so sheet frame 5 + 2 + 9 = 16 is drawn.
                        int frame = progress / 18;
                        int frameDuration = progress == 166 ? 25 : 10;
                        int frameStep = animFrame / frameDuration % 4;
                        if (frameStep > 3)
                            frameStep = 3;
                        if (animFrame >= 0)
                            frame += frameStep;
                        if (spriteSheets[1] != null) {
                            // The boot loader draws the bar lower, at y 307 instead of 270.
                            if (activeBuffer != keyIndexTable)
                                spriteSheets[1].drawFrame(screenGraphics, frame + 9,
                                        30, 270, 0);
                            else
                                spriteSheets[1].drawFrame(screenGraphics, frame + 9,
                                        30, 307, 0);
                        }
                        if (frame == 16 && activeBuffer == colTable) {
                            setClipRect(31, 0, progress - 12, 320);
                            spriteSheets[1].drawFrame(screenGraphics, 24, 30,
                                    307, 0);
                            setClipRect(0, 0, 240, 320);
                        }
                        // Chapter 0 also shows string 453 wrapped at 190 px and frame 0 of sheet
                        // 2. Every chapter shows its title wrapped at 225 px, centred at y 155.
                        if (activeBuffer == colTable) {
                            if (currentChapter == 0) {
                                String text = getLocalizedString(453);
                                spriteSheets[123].setPalette(0);
                                spriteSheets[123].setLineSpacing(10);
                                spriteSheets[123].drawWrapped(screenGraphics, text,
                                        spriteSheets[123].wrapText(text, 190,
                                                0),
                                        120, 23, 0, 2, 17);
                                spriteSheets[2].drawFrame(screenGraphics, 0, 120,
                                        65, 0);
                            }
                            spriteSheets[122].setPalette(0);
                            spriteSheets[122].setLineSpacing(5);
                            // Re-wrapping every frame keeps textWidths in step with titleText.
                            textWidths = spriteSheets[122].wrapText(titleText,
                                    225, 0);
                            spriteSheets[122].drawWrapped(screenGraphics,
                                    titleText, textWidths, 120, 155,
                                    0, 1000, 3);
                        }
                        // The label is drawn twice, one pixel apart on each axis and in two
                        // palettes, so the first copy shows as a shadow under the second.
                        if (activeBuffer != keyIndexTable) {
                            drawText(122, 0,
                                    getLocalizedString(36), 121, 283, 17);
                            drawText(122, 2,
                                    getLocalizedString(36), 120, 282, 17);
                        }
                    }
                    break;
                }
                // Title screen. It waits for select (slot 5 or 11) and moves to the title menu.
                case 5: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(-1, -1, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        if (spriteSheets[118] == null) {
                            setResourcePath("/4");
                            spriteSheets[118]
                                    = loadSpriteSheet(1, 1, true,
                                    false);
                            closeResourceAndGc();
                        }
                        // Starts layer 0 with id 0, which setScreen remembers as resumable.
                        showDialog(0, true);
                    }
                    int key;
                    if (message == 1 && ((key = findFirstReleasedKey()) == 5
                            || key == 11)) {
                        requestState(6);
                    }
                    if (message == 2) {
                        spriteSheets[118].drawFrame(screenGraphics, 0, 120,
                                160, 0);
                        // Bit 9 of the clock flips every 512 ms, so the prompt shows for 512 ms
                        // and hides for 512 ms.
                        if ((System.currentTimeMillis() & 512L) != 0L) {
                            drawText(122, 0,
                                    getLocalizedString(38), 121, 209, 1);
                            drawText(122, 2,
                                    getLocalizedString(38), 120, 208, 1);
                        }
                    }
                    break;
                }
                // Title menu. It builds the entry list from the save state, runs the cheat
                // sequences, and turns a pick into menuStep and followUpState for handleInput.
                // Questions 424 (overwrite the save) and 39 (quit) are answered through the box.
                case 6: {
                    int message = msgType;
                    if (message == 0) {
                        resetInputFlags();
                        cursorIndex = -1;
                        spriteSheets[118] = null;
                        // Reads the header flags and the first settings block from saveBuffer as
                        // already loaded, since reload and full are both false.
                        readSaveData(false, false, false);
                        if (cheatsUnlocked)
                            cheatActivated = true;
                        if (spriteSheets[120] == null) {
                            setResourcePath("/4");
                            spriteSheets[120] = loadSpriteSheet(2, 1, true, false);
                            closeResourceAndGc();
                        }
                        // Page of three rows. Entries are removed next, so the menu lists only
                        // what the save and cheat flags allow.
                        setTileMap(0, navItemOrder, 3);
                        if (!soundEnabled)
                            removeEntry(95, true);
                        if (!musicEnabled)
                            removeEntry(70, true);
                        if (!cheatActivated) {
                            removeEntry(122, true);
                            removeEntry(97, true);
                        }
                        // 1610612808 is 72 plus 2^30 plus 2^29, so the entry blinks and uses
                        // palette 5 but still matches 72 under the 268435455 mask. Likewise
                        // 536870987 is 75 with bit 29 set.
                        if (Dialog.isShown())
                            replaceEntry(72, 1610612808);
                        else
                            removeEntry(72, true);
                        if (!Dialog.isCancelable())
                            removeEntry(75, true);
                        else
                            replaceEntry(75, 536870987);
                        // No right label; the left label is string 0.
                        setPendingState(-1, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                        showDialog(0, true);
                        levelCount = 0;
                        highlightTimer = 0;
                        // Drops any stored story text, so a later game does not resume an old
                        // scene.
                        StoryScene.pendingTable = null;
                        StoryScene.pendingText = null;
                        StoryScene.savedTable = null;
                        StoryScene.savedText = null;
                        // Puts back the row and page saved when an entry was last picked.
                        cursorIndex = dialogStep;
                        pageOffset = dialogIndex;
                    }
                    if (message == 3)
                        flags[0] = pageOffset;
                    if (message == 1) {
                        if (menuNeedsRedraw) {
                            cursorCol = 0;
                            cursorMode = 1;
                            if (eventCode == 39 && eventSubCode == 0) {
                                stopThread();
                                break;
                            }
                            if (eventCode == 424 && eventSubCode == 0) {
                                soundEnabled = false;
                                musicEnabled = false;
                                resetState();
                                writeSaveData(false);
                                followUpState = 18;
                                activeBuffer = colTable;
                                requestState(4);
                                cheatActivated = false;
                            }
                        } else {
                            // Key sequences and touch sequences that toggle hidden options
                            checkCheats: {
                                int key;
                                if ((key = findFirstReleasedKey())
                                        == cheatSeqA[cheatIndexA]) {
                                    cheatIndexA++;
                                    if (cheatIndexA == cheatSeqA.length) {
                                        cheatIndexA = 0;
                                        cheatActivated = !cheatActivated;
                                        menuStep = 2;
                                        showTitle(getLocalizedString(92));
                                        cheatsUnlocked = true;
                                        cheatActivated = true;
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    cheatIndexA = 0;
                                if (key == cheatSeqB[cheatIndexB]) {
                                    cheatIndexB++;
                                    if (cheatIndexB == cheatSeqB.length) {
                                        cheatIndexB = 0;
                                        menuStep = 2;
                                        showTitle(getLocalizedString(92));
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    cheatIndexB = 0;
                                // Sequence C shares its counter cheatIndexC with the touch check
                                // below, so key presses and touches both advance the same
                                // position.
                                if (key == cheatSeqC[cheatIndexC]) {
                                    cheatIndexC++;
                                    if (cheatIndexC == cheatSeqC.length) {
                                        cheatIndexC = 0;
                                        cheatActivated = !cheatActivated;
                                        menuStep = 2;
                                        showTitle(getLocalizedString(92));
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    cheatIndexC = 0;
                                if (actionPressed && activeEntry != null) {
                                    System.out.println(activeEntry.code);
                                    if (activeEntry.code != 210
                                            && activeEntry.code != 311
                                            || activeEntry.code
                                            != cheatSeqC[cheatIndexC]) {
                                        cheatIndexC = 0;
                                    } else {
                                        cheatIndexC++;
                                        if (cheatIndexC == cheatSeqC.length) {
                                            cheatIndexC = 0;
                                            cheatsUnlocked = true;
                                            cheatActivated = true;
                                            menuStep = 2;
                                            showTitle(getLocalizedString(92));
                                        }
                                    }
                                }
                            }
                            moveSelection();
                            if (hintPanel != null) {
                                hintPanel.setPosition(120, 177);
                                hintPanel.update(frameDelta);
                            }
                            if (backLayer != null) {
                                backLayer.setPosition(120, 305);
                                backLayer.update(frameDelta);
                            }
                            int selectKey = findFirstReleasedKey();
                            if (cursorIndex >= 0 && (selectKey == 18
                                    || selectKey == 11 || selectKey == 5)) {
                                if ((hitTable[cursorIndex + pageOffset]
                                        & 268435455) == 64) {
                                    if (soundEnabled) {
                                        menuStep = 2;
                                        flags[0] = pageOffset;
                                        showNumberedTitle(424, 1, true);
                                    } else {
                                        menuStep = 1;
                                        followUpState = 18;
                                        activeBuffer = colTable;
                                        cheatActivated = false;
                                        resetState();
                                        soundEnabled = false;
                                        musicEnabled = false;
                                        writeSaveData(false);
                                    }
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 95) {
                                    menuStep = 1;
                                    followUpState = 18;
                                    activeBuffer = colTable;
                                    cheatActivated = false;
                                    resetState();
                                    loadFromSave = true;
                                    readSaveData(false, true, false);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 122) {
                                    menuStep = 4;
                                    followUpState = 11;
                                    fastMode2 = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 97) {
                                    menuStep = 4;
                                    followUpState = 8;
                                    fastMode2 = true;
                                    cheatActivated = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 72
                                        || ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 73
                                        || ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 74))) {
                                    menuStep = 4;
                                    followUpState = 21;
                                    resetLayers();
                                    readSaveData(false, true, false);
                                    eventConsumed = true;
                                    writeSaveData(false);
                                    replayIntro = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 75) {
                                    menuStep = 4;
                                    followUpState = 21;
                                    resetLayers();
                                    replayIntro = true;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 70) {
                                    menuStep = 4;
                                    followUpState = 12;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 78) {
                                    menuStep = 4;
                                    followUpState = 10;
                                    canExit = false;
                                    flags[2] = 0;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 83) {
                                    menuStep = 2;
                                    flags[0] = pageOffset;
                                    showNumberedTitle(39, 1, true);
                                }
                                dialogStep = cursorIndex;
                                dialogIndex = pageOffset;
                                showNotice(17);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            break;
                        }
                        if (!eventConsumed)
                            needsRedraw = true;
                        if (!needsRedraw && !forceRedraw)
                            break;
                        drawBackground(screenGraphics);
                        if (!hasPendingAction) {
                            drawEntryList(180);
                            if (frameCounter % 10 < 5
                                    && !eventConsumed
                                    && Dialog.isShown()
                                    && pageOffset < (soundEnabled
                                    ? 3 : 2))
                                setClipRect(0, 0, 240, 320);
                        }
                    }
                    break;
                }
                case 8:
                    runMenuState(msgType);
                    break;
                case 9: {
                    int message = msgType;
                    if (msgType == 0) {
                        if (spriteSheets[0] == null) {
                            setResourcePath("/7");
                            spriteSheets[0] = loadSpriteSheet(0, 1, true, false);
                            closeResourceAndGc();
                        }
                        setPendingState(2, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code == 355) {
                            menuStep = 4;
                            followUpState = 12;
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 356) {
                            menuStep = 4;
                            followUpState = 12;
                        } else if (key == 19 || (actionPressed && activeEntry != null
                                && activeEntry.code == 202)) {
                            menuStep = 4;
                            followUpState = 6;
                        }
                        handleInput(true);
                    }
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        if (spriteSheets[0] != null) {
                            spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0,
                                    0);
                            drawBanner(70, 0);
                        }
                        spriteSheets[0].drawFrame(screenGraphics, 171, 12, 100,
                                0);
                        drawText(123, 2, getLocalizedString(66), 50, 123, 3);
                        if (soundEnabled) {
                            drawText(122, 0,
                                    getLocalizedString(106 + (saveBuffer[8] << 1)),
                                    115, 123, 3);
                            drawText(122, 0, getLocalizedString(68), 200, 115, 3);
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(cursorY);
                            buffer.append("/");
                            buffer.append(cursorX);
                            drawText(
                                    122, 0, buffer.toString(),
                                    200, 128, 3);
                        }
                        needsRedraw = false;
                    }
                    break;
                }
                case 10: {
                    int message = msgType;
                    if (message == 0) {
                        setTileMap(2, pixelBuffer, 4);
                        if (!soundEnabled && !musicEnabled) {
                            removeEntry(86, false);
                        }
                        setPendingState(2, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        if (activeItem == null) {
                            activeItem = new Animation(spriteSheets[119], 0, 0);
                        }
                        needsRedraw = true;
                        showDialog(0, true);
                    }
                    if (message == 3)
                        flags[2] = cursorIndex;
                    if (message == 1) {
                        if (eraseNoticeShown) {
                            fxSprite.update(frameDelta);
                            if (findFirstReleasedKey() == 11
                                    || findFirstReleasedKey() == 5) {
                                processMessage(0);
                                eraseNoticeShown = false;
                                fxSprite = null;
                                freeResources();
                            }
                        } else if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            cursorCol = 0;
                            cursorMode = 1;
                            if (eventCode == 89 && eventSubCode == 0) {
                                clearSaveData();
                                eraseNoticeShown = true;
                                (fxSprite = new Animation(spriteSheets[0], 0, 0)).play(32, -1);
                                fxSprite.setPosition(205, 177);
                                clearTouchZones();
                                setPendingState(-1, -1, false);
                                needsRedraw = true;
                                actionPressed = false;
                            }
                        } else {
                            moveSelection();
                            if ((hitTable[cursorIndex] & -2147483648)
                                    == -2147483648) {
                                if (!isKeyDown(8) && !isKeyDown(1))
                                    cursorIndex++;
                                else
                                    cursorIndex--;
                            }
                            if (hintPanel != null) {
                                hintPanel.setPosition(120, 177);
                                hintPanel.update(frameDelta);
                            }
                            if (backLayer != null) {
                                backLayer.setPosition(120, 305);
                                backLayer.update(frameDelta);
                            }
                            int key = findFirstReleasedKey();
                            // Touch codes 0 to 3 pick an entry directly, unless that entry carries
                            // the skip flag in bit 31. pickAnimating limits this to one pick until
                            // the pick animation has run out.
                            if (actionPressed && activeEntry != null
                                    && activeEntry.code > -1
                                    && activeEntry.code < 4 && !pickAnimating
                                    && ((hitTable[activeEntry.code]
                                    & -2147483648)
                                    != -2147483648)) {
                                pickAnimating = true;
                                cursorIndex = activeEntry.code;
                                (pickAnim = new Animation(spriteSheets[119], 0, 0)).play(3, 1);
                                resetInputFlags();
                                if (cursorIndex != 210)
                                    key = 5;
                            } else if (actionPressed && activeEntry != null
                                    && activeEntry.code == 202
                                    && !menuBackPressed) {
                                menuBackPressed = true;
                                activeItem.play(6, 1);
                                resetInputFlags();
                            }
                            if (menuBackPressed)
                                activeItem.update(frameDelta);
                            if (cursorIndex >= 0 && (key == 18 || key == 11
                                    || key == 5)) {
                                if ((hitTable[cursorIndex + pageOffset]
                                        & 268435455) == 86) {
                                    menuStep = 2;
                                    showNumberedTitle(89, 1, true);
                                    showNotice(17);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 29) {
                                    // This assignment toggles soundOptionOn and then branches on the
                                    // new value.
                                    if (soundOptionOn = !soundOptionOn)
                                        showDialog(0, true);
                                    else
                                        resetLayers();
                                    resetInputFlags();
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 79) {
                                    menuStep = 4;
                                    followUpState = 20;
                                    showNotice(17);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 81) {
                                    menuStep = 4;
                                    followUpState = 19;
                                    exitPending = false;
                                    showNotice(17);
                                }
                            } else if (key == 19) {
                                menuBackPressed = false;
                                activeItem = null;
                                menuStep = 4;
                                followUpState = 6;
                                showNotice(18);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        if (eraseNoticeShown) {
                            spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0,
                                    0);
                            spriteSheets[0].drawFrame(screenGraphics, 194, 120,
                                    160, 0);
                            drawText(123, 0, getLocalizedString(90), 120, 160, 17);
                            spriteSheets[119].drawFrame(screenGraphics, 14, 120,
                                    160 - offsetY2, 0);
                            spriteSheets[119].drawFrame(screenGraphics, 15, 120,
                                    160 + offsetYAlt, 0);
                            fxSprite.draw();
                            break;
                        }
                        if (spriteSheets[0] != null) {
                            spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0,
                                    0);
                            drawBanner(78, 0);
                        }
                        drawEntryList(180);
                        setClipRect(0, 0, 240, 320);
                    }
                    break;
                }
                case 11: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(2, 0, false);
                        clearTouchZones();
                        addTouchZone(0, 280, 67, 40, 202);
                        addTouchZone(173, 280, 67, 40, 201);
                        addTouchZone(175, 35, 37, 37, 0);
                        addTouchZone(220, 35, 37, 37, 1);
                        addTouchZone(175, 85, 37, 37, 2);
                        addTouchZone(220, 85, 37, 37, 3);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                        dialogChoice = 1;
                        editingTens = true;
                    }
                    if (message == 1) {
                        int key;
                        if ((key = findFirstReleasedKey()) == 10
                                || key == 3 || key == 12 || key == 4) {
                            editingTens = !editingTens;
                        }
                        if (key == 8 || key == 1) {
                            if (editingTens) {
                                // dialogChoice is 1-based. When editingTens is true, keys 8
                                // and 1 move it by 10. The move happens only while its tens digit
                                // stays below the tens digit of menuItems.length - 1. When
                                // editingTens is false, the same keys move it by 1, up to
                                // menuItems.length.
                                if ((dialogChoice - 1) / 10 < (LevelData.entityRecords.length
                                        - 1) / 10)
                                    dialogChoice += 10;
                            } else if (dialogChoice - 1
                                    < LevelData.entityRecords.length - 1)
                                dialogChoice++;
                        }
                        if (key == 14 || key == 2) {
                            if (editingTens) {
                                // A step of 10 down happens only from a choice of 11 or more, for
                                // example 12 becomes 2. A step of 1 down stops at 1.
                                if ((dialogChoice - 1) / 10 > 0)
                                    dialogChoice -= 10;
                            } else if (dialogChoice - 1 > 0)
                                dialogChoice--;
                        }
                        if (key == 18 || key == 11 || key == 5) {
                            menuStep = 1;
                            followUpState = 18;
                            activeBuffer = defaultBuffer;
                            levelFromPicker = true; // the level's end goes back to the main menu
                            // dialogChoice is 1-based, so subtract 1 to get Stats's level index.
                            Stats.startLevel((dialogChoice - 1),
                                    null, null);
                            setState(102);
                        } else if (key == 19) {
                            menuStep = 4;
                            followUpState = 6;
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        drawBackground(screenGraphics);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(122), 120, 40, 3);
                        if (editingTens) {
                            fillTriangle(125, 70, 120, 80, 130, 80);
                            fillTriangle(125, 132, 120, 122, 130,
                                    122);
                        } else {
                            fillTriangle(153, 70, 148, 80, 158, 80);
                            fillTriangle(153, 132, 148, 122, 158,
                                    122);
                        }
                        spriteSheets[123].drawString(screenGraphics,
                                new StringBuffer().append(getLocalizedString(123)).append("  ").append(dialogChoice / 10).append("   ").append(dialogChoice % 10).toString(),
                                120, 106, 3);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(287 + (dialogChoice - 1)),
                                120, 213, 3);
                        setClipRect(0, 0, 240, 320);
                    }
                    break;
                }
                case 12:
                    runMainMenu(msgType);
                    break;
                case 14:
                case 17:
                    break;
                case 15: {
                    int message = msgType;
                    if (message == 0) {
                        setTileMap(3, secondaryOrder, 4);
                        setPendingState(-1, 0, false);
                        // A cursorStartHint of 1 starts the cursor on the second entry.
                        // cursorStartHint is cleared right after, so it applies only once. State 20
                        // sets it to 2 when returning to state 16.
                        if (cursorStartHint == 1)
                            cursorIndex = 1;
                        else
                            cursorIndex = 0;
                        cursorStartHint = 0;
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                    }
                    if (message == 3) {
                        flags[3] = cursorIndex;
                        // back on a puzzle, it is drawn and its buttons are registered again
                        Stats.firstFrame = true;
                        isFirstRun = true;
                    }
                    if (message == 1) {
                        if (isLoadingActive())
                            resetLayers();
                        if (menuNeedsRedraw) {
                            cursorCol = 0;
                            cursorMode = 1;
                            break;
                        }
                        moveSelection();
                        if (hintPanel != null) {
                            hintPanel.setPosition(120, 177);
                            hintPanel.update(frameDelta);
                        }
                        if (backLayer != null) {
                            backLayer.setPosition(120, 305);
                            backLayer.update(frameDelta);
                        }
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code > -1
                                && activeEntry.code < 4 && !pickAnimating) {
                            pickAnimating = true;
                            cursorIndex = activeEntry.code;
                            (pickAnim = new Animation(spriteSheets[119], 0, 0)).play(3, 1);
                            resetInputFlags();
                            key = 5;
                        }
                        if (cursorIndex >= 0 && (key == 18 || key == 11
                                || key == 5)) {
                            if (menuStep == 4) {
                                break;
                            }
                            showNotice(17);
                            if ((hitTable[cursorIndex + pageOffset]
                                    & 268435455) == 96) {
                                menuStep = 4;
                                followUpState = 18;
                                if (hasSavedGame)
                                    showDialog(lastSceneIndex, true);
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 78) {
                                menuStep = 4;
                                followUpState = 16;
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 61) {
                                menuStep = 2;
                                canExit = false;
                                showNumberedTitle(98, 1, true);
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 83) {
                                menuStep = 2;
                                canExit = false;
                                showNumberedTitle(39, 1, true);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            break;
                        }
                        if (spriteSheets[0] != null)
                            spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0,
                                    0);
                        if (!hasPendingAction) {
                            if (spriteSheets[0] != null)
                                drawBanner(94, 0);
                            drawEntryList(180);
                            setClipRect(0, 0, 240, 320);
                        }
                    }
                    if (message == 4)
                        canExit = false;
                    if (message == 5) {
                        canExit = true;
                    }
                    break;
                }
                case 16:
                    runLevelSelect(msgType);
                    break;
                case 18:
                    runGameOverScreen(msgType);
                    break;
                case 19: {
                    int message = msgType;
                    if (msgType == 0) {
                        if (exitPending)
                            setPendingState(-1, 4, false);
                        else
                            setPendingState(2, -1, false);
                        clearTouchZones();
                        addTouchZone(0, 0, 240, 320, 213);
                        if (exitPending)
                            addTouchZone(175, 281, 67, 40, 303);
                        else
                            addTouchZone(0, 280, 67, 40, 202);
                        if (spriteSheets[76] == null) {
                            setResourcePath("/7");
                            spriteSheets[76] = loadSpriteSheet(76, 1, true, true);
                            closeResourceAndGc();
                        }
                        String text = getLocalizedString(104);
                        titleText = text;
                        String appProperty = midlet.getAppProperty("MIDlet-Version");
                        titleText
                                = formatString(text, new String[]{appProperty});
                        textWidths = spriteSheets[122].wrapText(titleText,
                                210, 0);
                        bestLevel = 290;
                    }
                    if (message == 3) {
                        exitPending = false;
                        spriteSheets[1] = null;
                    }
                    if (message == 1) {
                        if (creditsMode) {
                            if (findFirstReleasedKey() == 11
                                    || findFirstReleasedKey() == 5
                                    || actionPressed) {
                                requestState(21);
                                readSaveData(false, true, false);
                                eventConsumed = true;
                                writeSaveData(false);
                                clearTouchZones();
                                exitPending = false;
                                creditsMode = false;
                            }
                        } else {
                            int key = findFirstReleasedKey();
                            int scrollSpeed = 3;
                            textWidths = spriteSheets[122].wrapText(titleText,
                                    210, 0);
                            if (actionPressed && activeEntry != null
                                    && activeEntry.code == 202
                                    && !menuBackPressed) {
                                menuBackPressed = true;
                                (activeItem = new Animation(spriteSheets[119], 0, 0)).play(6, 1);
                                resetInputFlags();
                            } else if (actionPressed && activeEntry != null
                                    && activeEntry.code == 303
                                    && !Stats.debugMode
                                    && exitPending) {
                                Stats.debugMode = true;
                                (Stats.debugBtnImg = new Animation(spriteSheets[76], 0, 0)).play(18, 1);
                                Stats.debugBtnImg.setPosition(175, 281);
                                resetInputFlags();
                            }
                            if (Stats.debugMode)
                                Stats.debugBtnImg.update(frameDelta);
                            if (menuBackPressed)
                                activeItem.update(frameDelta);
                            if (!exitPending && key == 19) {
                                menuBackPressed = false;
                                activeItem = null;
                                showNotice(18);
                                if (previousState == 10)
                                    requestState(10);
                                else
                                    requestState(6);
                            } else if (exitPending && key == 18) {
                                Stats.debugMode = false;
                                Stats.debugBtnImg = null;
                                if (previousState == 18) {
                                    if (Dialog.isShown()) {
                                        creditsMode = true;
                                        setPendingState(-1, -1, false);
                                        titleText = getLocalizedString(452);
                                        textWidths = spriteSheets[123].wrapText(titleText,
                                                210, 0);
                                        resetInputFlags();
                                        if (spriteSheets[1] == null) {
                                            setResourcePath("/7");
                                            spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
                                            closeResourceAndGc();
                                        }
                                    } else {
                                        exitPending = false;
                                        requestState(6);
                                    }
                                }
                            } else if (dialogOpen && activeEntry != null
                                    && activeEntry.code != 202
                                    && activeEntry.code != 303
                                    || checkDownKey()) {
                                scrollSpeed = 6;
                            }
                            if (bestLevel + 240 + (textWidths[0]
                                    * (spriteSheets[122].getLineHeight()))
                                    > 0) {
                                bestLevel -= scrollSpeed;
                            } else {
                                bestLevel = 290;
                                if (previousState == 18) {
                                    if (Dialog.isShown()) {
                                        creditsMode = true;
                                        setPendingState(-1, -1, false);
                                        titleText = getLocalizedString(452);
                                        textWidths = spriteSheets[123].wrapText(titleText,
                                                210, 0);
                                        resetInputFlags();
                                        if (spriteSheets[1] == null) {
                                            setResourcePath("/7");
                                            spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
                                            closeResourceAndGc();
                                        }
                                    } else {
                                        requestState(6);
                                    }
                                }
                            }
                        }
                    }
                    if (message == 2) {
                        if (!creditsMode && requestedState != 21) {
                            setDrawColor(0);
                            drawHorizontalLine(0, 0, 240, 320);
                            spriteSheets[123].drawString(screenGraphics,
                                    getLocalizedString(81), 120, 20, 3);
                            replaceClip(screenGraphics, 0, 30, 240, 260);
                            spriteSheets[122].setPalette(0);
                            spriteSheets[122].drawWrapped(screenGraphics,
                                    titleText, textWidths, 120,
                                    bestLevel, 0, 999, 17);
                            replaceClip(screenGraphics, 0, 0, 240, 320);
                            if (checkDownKey()) {
                                spriteSheets[119].drawFrame(screenGraphics, 5, 120,
                                        300 + ((System.currentTimeMillis()
                                                & 512L) != 0L ? 0 : 2),
                                        0);
                                break;
                            }
                            spriteSheets[119].drawFrame(screenGraphics, 4, 120,
                                    300 + ((System.currentTimeMillis()
                                            & 512L) != 0L ? 0 : 2),
                                    0);
                            break;
                        }
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                        if (spriteSheets[1] != null)
                            spriteSheets[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                        int spacing = spriteSheets[123].getLineSpacing();
                        spriteSheets[123].setLineSpacing(18);
                        spriteSheets[123].drawWrapped(screenGraphics, titleText,
                                textWidths, 120,
                                160, 0, 999, 3);
                        spriteSheets[123].setLineSpacing(spacing);
                        if ((System.currentTimeMillis() & 512L) != 0L)
                            drawText(122, 1,
                                    getLocalizedString(40), 120, 270, 3);
                    }
                    break;
                }
                case 20: {
                    int message = msgType;
                    if (msgType == 0) {
                        helpFirstTextId = 437;
                        helpLastTextId = 450;
                        // helpPageCount is 450 - 437 + 1 + 2 = 16 pages. helpPage runs from 0 to 15 and
                        // is shown as 1/16 through 16/16.
                        helpPageCount = 450 - helpFirstTextId + 1 + 2;
                        setPendingState(2, -1, false);
                        clearTouchZones();
                        addTouchZone(0, 0, 240, 320, 213);
                        addTouchZone(0, 280, 67, 40, 202);
                        addTouchZone(25, 100, 75, 45, 205);
                        addTouchZone(345, 100, 75, 45, 206);
                        helpPage = 0;
                        spriteSheets[122].reset();
                        if (spriteSheets[76] == null
                                || spriteSheets[78] == null) {
                            setResourcePath("/7");
                            if (spriteSheets[76] == null)
                                spriteSheets[76] = loadSpriteSheet(76, 1, true, true);
                            if (spriteSheets[78] == null)
                                spriteSheets[78] = loadSpriteSheet(78, 1, false, false);
                            closeResourceAndGc();
                        }
                    }
                    if (message == 1) {
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code == 202
                                && !menuBackPressed) {
                            menuBackPressed = true;
                            (activeItem = new Animation(spriteSheets[119], 0, 0)).play(6, 1);
                            resetInputFlags();
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 205
                                && !prevPagePressed) {
                            prevPagePressed = true;
                            (prevPageAnim = new Animation(spriteSheets[119], 0, 0)).play(8, 1);
                            prevPageAnim.setPosition(40, 120);
                            resetInputFlags();
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 206
                                && !nextPagePressed) {
                            nextPagePressed = true;
                            (nextPageAnim = new Animation(spriteSheets[119], 0, 0)).play(7, 1);
                            nextPageAnim.setPosition(360, 120);
                            resetInputFlags();
                        }
                        if (menuBackPressed)
                            activeItem.update(frameDelta);
                        if (prevPagePressed && prevPageAnim != null)
                            prevPageAnim.update(frameDelta);
                        if (nextPagePressed && nextPageAnim != null)
                            nextPageAnim.update(frameDelta);
                        if (key == 19) {
                            menuBackPressed = false;
                            activeItem = null;
                            showNotice(18);
                            requestState(previousState == 10 ? 10 : 16);
                            currentLabel = null;
                            if (previousState == 16)
                                cursorStartHint = 2;
                        }
                        if (key == 10 || key == 3) {
                            // The page index wraps in both directions, so it always stays within 0
                            // to helpPageCount - 1.
                            if (--helpPage < 0)
                                helpPage = helpPageCount - 1;
                            prevPagePressed = false;
                            prevPageAnim = null;
                            showNotice(60);
                        }
                        if (key == 12 || key == 4) {
                            if (++helpPage > helpPageCount - 1)
                                helpPage = 0;
                            resetInputFlags();
                            nextPagePressed = false;
                            nextPageAnim = null;
                            showNotice(60);
                        }
                    }
                    if (message == 2) {
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                        if (spriteSheets[0] != null)
                            spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0, 0);
                        int width = spriteSheets[0].getFrameWidth(162);
                        spriteSheets[0].drawFrame(screenGraphics, 162,
                                240 - width >> 1, 0, 0);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(79), 120, 25, 3);
                        drawLevelBadge();
                        spriteSheets[122].setPalette(1);
                        spriteSheets[122].drawString(screenGraphics,
                                new StringBuffer().append("").append(helpPage + 1).append("/").append(helpPageCount).toString(),
                                120, 300, 17);
                        int arrowOffset = 0;
                        if ((System.currentTimeMillis() & 512L) != 0L)
                            arrowOffset += 2;
                        spriteSheets[119].drawFrame(screenGraphics, 20, 18 - arrowOffset, 160, 0);
                        spriteSheets[119].drawFrame(screenGraphics, 18, arrowOffset + 222, 160, 0);
                    }
                    break;
                }
                case 21:
                    runIntroScreen(msgType);
                    break;
                default:
                    new StringBuffer().append("State [")
                            .append(mode)
                            .append("] is undefined. Message sent was: ")
                            .append(msgType);
                    break;
            }
            if (msgType == 1) {
                // Refresh the backlight once no key has been pressed for a while
                if (findFirstPressedKey() != -1)
                    lastKeyPressTime = System.currentTimeMillis();
                // Setting lastKeyPressTime to 0 keeps this condition true on every later tick until a
                // key is pressed. So after 1.5 s without a key, the light call repeats each frame
                // while the player is idle.
                if (System.currentTimeMillis() - lastKeyPressTime > 1500L) {
                    DeviceControl.setLights(0, 100);
                    lastKeyPressTime = 0L;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msgType).append("] and stateID[")
                    .append(mode).append("]");
            e.printStackTrace();
        }
    }
  public static int P1;

  private static Animation scrollUp;
  private static Animation scrollDown;
  private static Animation pickAnim;

  private static int[] hitCount;

  private static int menuEntryCount;

  private static int menuCountCached;

  private static int levelIndex;

  private static int menuHeight;

  private static int[] entryTable;

  private static int extraSaveSize;

  private static int configSize;

  private static int bottomScrollX;

  private static int bottomScrollDir;

  private static int topScrollX;

  private static int topScrollDir;

  static boolean stateFlag;

  static boolean hasPendingLoad;

  static boolean isPaused;

  static boolean resultPanelOpen;

  static boolean rewardPanelOpen;

  private static int stepCounter;

  public static int offsetX;

  public static int offsetY;

  public static int posY;

  public static boolean hasLeftArrow;

  public static boolean dragActive;

  static boolean overlayActive;

  private static Image[] icons;

  private static void removeEntry(int entry, boolean flag) {
    int found = 0;
    for (int i = 0; i < GameCanvas.menuEntryCount; i++) {
      if (GameCanvas.hitTable[i] == entry) {
        GameCanvas.hitTable[i] |= 0x80000000;
        if (flag) {
          found = 1;
        }
      }
      // With flag set, every slot from the match onward takes its right neighbour, so the match
      // drops out and the list closes up. This reads hitTable[menuEntryCount], so the array needs
      // one slot past the count.
      if (found != 0) {
        GameCanvas.hitTable[i] = GameCanvas.hitTable[i + 1];
      }
    }

    if (found != 0) {
      GameCanvas.menuEntryCount--;
      if (GameCanvas.cursorIndex > GameCanvas.menuEntryCount) {
        GameCanvas.cursorIndex = 0;
      }
      if (GameCanvas.cursorIndex > GameCanvas.menuCountCached - 1) {
        GameCanvas.pageOffset = GameCanvas.cursorIndex
            - (GameCanvas.menuCountCached - 1);
      }
    }
  }

  private static void replaceEntry(int oldValue, int newValue) {
    for (int i = 0; i < GameCanvas.menuEntryCount; i++) {
      if (GameCanvas.hitTable[i] == oldValue) {
        GameCanvas.hitTable[i] = newValue;
        return;
      }
    }
  }

  /**
   * cursorIndex is the row within the visible page, and pageOffset is the index of the first
   * visible entry. The modulo requires menuEntryCount to be nonzero.
   */
  private static void moveSelection() {
    if (GameCanvas.checkUpKey()) {
      if (GameCanvas.pageOffset == 0 && GameCanvas.cursorIndex == 0) {
        return;
      }
      if (GameCanvas.cursorIndex - 1 < 0 && GameCanvas.pageOffset > 0) {
        GameCanvas.pageOffset--;
      } else {
        GameCanvas.cursorIndex = (GameCanvas.cursorIndex - 1 + GameCanvas.menuEntryCount)
            % GameCanvas.menuEntryCount;
      }
      while (GameCanvas.cursorIndex >= GameCanvas.menuCountCached) {
        GameCanvas.pageOffset++;
        GameCanvas.cursorIndex--;
      }
      GameCanvas.needsRedraw = true;
    }
    if (GameCanvas.checkDownKey()) {
      if (GameCanvas.pageOffset + GameCanvas.menuCountCached == GameCanvas.menuEntryCount
          && GameCanvas.cursorIndex == GameCanvas.menuCountCached - 1) {
        return;
      }
      GameCanvas.cursorIndex = (GameCanvas.cursorIndex + 1 + GameCanvas.menuEntryCount)
          % GameCanvas.menuEntryCount;
      while (GameCanvas.cursorIndex >= GameCanvas.menuCountCached) {
        GameCanvas.pageOffset++;
        GameCanvas.cursorIndex--;
      }
      if (GameCanvas.menuEntryCount - GameCanvas.menuCountCached >= 0
          && GameCanvas.pageOffset > GameCanvas.menuEntryCount
              - GameCanvas.menuCountCached) {
        GameCanvas.pageOffset = 0;
        GameCanvas.cursorIndex = 0;
      }
      GameCanvas.needsRedraw = true;
    }
  }

  private static boolean handleInput(boolean allowRepeat) {
    if (GameCanvas.menuStep != 0) {
      GameCanvas.cursorMode = -1;
    }
    if (GameCanvas.cursorMode < 0) {
      if (GameCanvas.mode != 15) {
        GameCanvas.needsRedraw = true;
      }
      GameCanvas.cursorCol = 0;
      GameCanvas.cursorMode = 0;
      if (GameCanvas.menuStep == 4) {
        GameCanvas.requestState(GameCanvas.followUpState);
      } else if (GameCanvas.menuStep == 1) {
        GameCanvas.requestState(4);
      } else if (GameCanvas.menuStep == 2) {
        hasPendingAction = true;
        GameCanvas.cursorMode = 1;
      } else if (GameCanvas.menuStep == 3) {
        if (GameCanvas.mode == 15) {
          // Event 98, sub 0 in mode 15 restores default play state. Screen 102 also resets
          // Stats.
          if (eventCode == 98 && eventSubCode == 0) {
            if (GameCanvas.screenId == 102) {
              Stats.startLevel();
            }
            if (GameCanvas.resultPanelOpen) {
              GameCanvas.resultPanelOpen = false;
            }
            if (GameCanvas.rewardPanelOpen) {
              GameCanvas.rewardPanelOpen = false;
            }
            overlayActive = false;
            GameCanvas.elapsed = 0;
            GameCanvas.hasPendingLoad = false;
            GameCanvas.isPaused = false;
            GameCanvas.stepCounter = 0;
            GameCanvas.activeBuffer = GameCanvas.defaultCommands;
            GameCanvas.followUpState = 6;
            GameCanvas.requestState(4);
          } else if (eventCode == 39 && eventSubCode == 0) {
            lastKeyCode = -1;
          }
        } else if (GameCanvas.mode == 10 && eventCode == 89 && eventSubCode == 1) {
          GameCanvas.clearTouchZones();
          GameCanvas.addTouchZone(0, 0, 240, 320, 213);
          int itemTotal = GameCanvas.menuEntryCount;
          int pageSize = GameCanvas.menuCountCached;
          int startY = 180 - Math.min(itemTotal, pageSize) * 17;
          int row = 0;
          while (true) {
            int itemCount = GameCanvas.menuEntryCount;
            int pageCount = GameCanvas.menuCountCached;
            if (row >= Math.min(itemCount, pageCount)) {
              break;
            }
            GameCanvas.addTouchZone(20, startY + row * 45, 200, 28,
                GameCanvas.pageOffset + row);
            row++;
          }
          GameCanvas.addTouchZone(0, 280, 67, 40, 202);
        }
        hasPendingAction = false;
        GameCanvas.cursorMode = 1;
      }
      GameCanvas.menuStep = 0;
      return true;
    }
    return false;
  }

  private static void drawEntryList(int listType) {
    int itemTotal = GameCanvas.menuEntryCount;
    int pageSize = GameCanvas.menuCountCached;
    int baseY = 180 - Math.min(itemTotal, pageSize) * 17;
    int iconOffset = 60;
    int textOffset = 80;
    if (GameCanvas.mode >= 10 && GameCanvas.mode <= 17) {
      iconOffset = 0;
      textOffset = 20;
    }

    int row = 0;
    while (true) {
      int count = GameCanvas.menuEntryCount;
      int pageCnt = GameCanvas.menuCountCached;
      if (row >= Math.min(count, pageCnt)) {
        break;
      }

      int index;

      if ((index = (GameCanvas.pageOffset + row) % GameCanvas.menuEntryCount) < 0) {
        baseY += 35;
        ++row;
      } else {
        String label;
        if (GameCanvas.hitCount != null) {
          label = GameCanvas.lookupString(GameCanvas.hitTable[index] & 0x0FFFFFFF);
        } else {
          StringBuffer buffer = new StringBuffer();
          label = buffer.append(GameCanvas.lookupString(0)).append(" ").append(index + 1)
              .toString();
        }

        String text = label;

        GameCanvas.spriteSheets[123].setText(text.toUpperCase());
        GameCanvas.spriteSheets[119].setPalette(0);


        int iconFrame;
        if ((GameCanvas.hitTable[index] & 0x80000000) == Integer.MIN_VALUE) {
          GameCanvas.spriteSheets[119].setPalette(1);
          iconFrame = 0;
        } else if (row == GameCanvas.cursorIndex) {
          iconFrame = 1;
        } else {
          iconFrame = 0;
        }
        GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, iconFrame, 20, baseY
            + iconOffset, 0);
        if (row == GameCanvas.cursorIndex) {
          GameCanvas.spriteSheets[123].setPalette(2);
        } else {
          GameCanvas.spriteSheets[123].setPalette(0);
        }

        if ((GameCanvas.hitTable[index] & 0x80000000) == Integer.MIN_VALUE) {
          GameCanvas.spriteSheets[123].setPalette(4);
        }

        // blinking marker on entries flagged with bit 30
        if ((GameCanvas.hitTable[index] & 0x40000000) == (1 << 30)
            && !GameCanvas.eventConsumed) {
          if (GameCanvas.frameCounter % 10 < 5) {
            Image glow = GameCanvas.digitImages[1];
            int glowY = baseY + 72;
            GameCanvas.drawImageAt(GameCanvas.screenGraphics, glow, 219, glowY, 24);
          }
        }
        if ((GameCanvas.hitTable[index] & 0x20000000) == (1 << 29)) {
          GameCanvas.spriteSheets[123].setPalette(5);
        }

        StringBuffer buffer;
        String suffix;
        if (GameCanvas.hitTable[index] == 95) {
          int level = GameCanvas.getHighestLevel();
          buffer = new StringBuffer().append(text).append(" ").append(level);
          suffix = "%";
          text = buffer.append(suffix).toString();
        } else if (GameCanvas.hitTable[index] == 29) {
          buffer = new StringBuffer().append(text).append(": ");
          if (GameCanvas.soundOptionOn) {
            suffix = GameCanvas.lookupString(34);
          } else {
            suffix = GameCanvas.lookupString(35);
          }
          text = buffer.append(suffix).toString();
        }
        GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, text, 120, baseY
            + textOffset, 3);

        baseY += 35;
        ++row;
      }
    }
    int dir = GameCanvas.findFirstReleasedKey();
    if (GameCanvas.menuEntryCount > GameCanvas.menuCountCached) {
      if (GameCanvas.pageOffset > 0) {
        if (dir == 8 || dir == 1
            || ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 203)) {
          if (GameCanvas.mode == 6) {
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 3, 120, 177, 0);
          } else if (GameCanvas.mode == 10) {
            GameCanvas.spriteSheets[119]
                .drawFrame(GameCanvas.screenGraphics, 3, 120, 177, 0);
          }
        } else {
          GameCanvas.hintPanel.draw();
        }
      }
      if (GameCanvas.pageOffset < GameCanvas.menuEntryCount
          - GameCanvas.menuCountCached) {
        if (dir == 14 || dir == 2
            || ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 204)) {
          if (GameCanvas.mode == 6) {
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 5, 120, 305, 0);
          } else if (GameCanvas.mode == 10) {
            GameCanvas.spriteSheets[119]
                .drawFrame(GameCanvas.screenGraphics, 5, 120, 305, 0);
          }
        } else {
          GameCanvas.backLayer.draw();
        }
      }
    }
    if (GameCanvas.pickAnimating && GameCanvas.pickAnim != null) {
      GameCanvas.pickAnim.update(GameCanvas.frameDelta);
      // The pick animation is dropped once finished, so it plays only once.
      if (GameCanvas.pickAnim.isFinished()) {
        GameCanvas.pickAnimating = false;
        GameCanvas.pickAnim = null;
      }
    }
  }

  private static int getHighestLevel() {
    int level = 0;
    for (int i = LevelData.spawnTimings.length - 1; i >= 0; i--) {
      if ((Stats.getSlotFlags(LevelData.spawnTimings[i][0] - 1) & 4) != 0) {
        level = LevelData.spawnTimings[i][1];
        break;
      }
    }
    if (level == 0) {
      return 1;
    }
    if (level == 100) {
      return 99;
    }
    return level;
  }

  private static void showTitle(String title) {
    GameCanvas.levelIndex = 0;
    GameCanvas.eventCode = -1;
    GameCanvas.currentLabel = title;
    GameCanvas.spriteSheets[121].setText(GameCanvas.currentLabel);
    GameCanvas.menuHeight = SpriteSheet.getTextHeight();
    GameCanvas.needsRedraw = true;
  }

  private static void showNumberedTitle(int code, int subCode, boolean flag) {
    GameCanvas.canExit = false;
    GameCanvas.levelIndex = 1;
    GameCanvas.gameOver = flag;
    GameCanvas.eventCode = code;
    GameCanvas.currentLabel = GameCanvas.lookupString(code);
    GameCanvas.eventSubCode = subCode;
    GameCanvas.spriteSheets[121].setText(GameCanvas.currentLabel);
    GameCanvas.menuHeight = SpriteSheet.getTextHeight();
    GameCanvas.needsRedraw = true;
  }

  public static final String getLocalizedString(int index) {
    return GameCanvas.lookupString(index);
  }

  public static String collapseSpaces(String text) {
    StringBuffer buffer = new StringBuffer(text);
    for (int i = 0; i < buffer.length() - 1; i++) {
      if (buffer.charAt(i) == ' ' && buffer.charAt(i + 1) == ' ') {
        buffer.deleteCharAt(i);
        i -= 1;
      }
    }
    return buffer.toString();
  }

  private static void resetSaveData() {
    GameCanvas.soundEnabled = false;
    GameCanvas.musicEnabled = false;
    GameCanvas.confirmFlag = false;
    GameCanvas.saveBuffer = new byte[8 + GameCanvas.extraSaveSize + (GameCanvas.configSize << 1)];
    GameCanvas.resetState();
    GameCanvas.writeSaveData(false);
  }

  public static void writeSaveData(boolean compact) {
    int offset;
    GameCanvas.writeByte(GameCanvas.saveBuffer, 4,
        GameCanvas.eventConsumed ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 3,
        GameCanvas.confirmFlag ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 5,
        GameCanvas.soundEnabled ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 6,
        GameCanvas.musicEnabled ? 1 : 0);

    // The full block starts at byte 8. It holds a camera byte, a sound option byte, a global state
    // byte, the score int at 11 and the life byte at 15. Then come level states as bytes, and
    // level data, stats, hero data, gate data, gate state, queue length and queue as little-endian
    // ints.
    if (!compact) {
      offset = 8;
      byte[] buffer = GameCanvas.saveBuffer;
      buffer[offset++] = (byte) GameCanvas.currentChapter;
      buffer = GameCanvas.saveBuffer;
      buffer[offset++] = (byte) (GameCanvas.soundOptionOn ? 1 : 0);
      buffer = GameCanvas.saveBuffer;
      buffer[offset++] = (byte) Animation.globalState;

      GameCanvas.writeInt(GameCanvas.saveBuffer, offset, Stats.score);
      offset += 4;

      buffer = GameCanvas.saveBuffer;
      buffer[offset++] = (byte) Actor.lifeCount;
      for (int i = 0; i < Stats.levelStage.length; i++) {
        GameCanvas.saveBuffer[offset++] = (byte) Stats.levelStage[i];
      }

      for (int i = 0; i < Stats.failCounts.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Stats.failCounts[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.stats.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.stats[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.heroData.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.heroData[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.gateData.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.gateData[i]);
        offset += 4;
      }
      writeInt(GameCanvas.saveBuffer, offset, Actor.gateState);
      offset += 4;
      writeInt(GameCanvas.saveBuffer, offset, saveOffset);
      offset += 4;
      for (int i = 0; i < entryTable.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, entryTable[i]);
        offset += 4;
      }
    } else {
      offset = 8 + GameCanvas.extraSaveSize + GameCanvas.configSize;
    }

    GameCanvas.saveBuffer[offset++] = (byte) Stats.worldIndex;
    GameCanvas.saveBuffer[offset++] = (byte) Stats.stageIndex;
    GameCanvas.writeShort(GameCanvas.saveBuffer, offset, (short) Stats.stageValue);
    offset += 2;
    for (int i = 0; i < Stats.slotFlags.length; i++) {
      // in compact mode, stored flags that already have bit 2 set are kept
      if (GameCanvas.readInt(GameCanvas.saveBuffer, offset) != 0
          && (GameCanvas.readInt(GameCanvas.saveBuffer, offset) & 4) == 4
          && compact) {
        offset += 4;
      } else {
        GameCanvas.writeInt(GameCanvas.saveBuffer, offset, Stats.slotFlags[i]);
        offset += 4;
      }
    }

    writeRecordStore("AroundTheWorld", GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);

  }

  static void readSaveData(boolean reload, boolean full, boolean slotMode) {
    if (reload) {
        GameCanvas.saveBuffer = readRecordStore("AroundTheWorld");
    }

    if (GameCanvas.saveBuffer == null || GameCanvas.saveBuffer.length < 8) {
      GameCanvas.resetSaveData();
      return;
    }

    int offset = 0;
    byte[] header = GameCanvas.saveBuffer;

    GameCanvas.eventConsumed = header[4] == 1;
    header = GameCanvas.saveBuffer;

    GameCanvas.confirmFlag = header[3] == 1;
    header = GameCanvas.saveBuffer;

    GameCanvas.soundEnabled = header[5] == 1;
    header = GameCanvas.saveBuffer;

    GameCanvas.musicEnabled = header[6] == 1;
    if (full) {
      offset = 8;
      byte[] buffer = GameCanvas.saveBuffer;
      GameCanvas.currentChapter = buffer[offset++];
      // the next two bytes are written but not restored
      offset++;
      offset++;

      Stats.score = readInt(GameCanvas.saveBuffer, 11);
      offset += 4;

      buffer = GameCanvas.saveBuffer;
      Actor.lifeCount = buffer[offset++];
      for (int i = 0; i < Stats.levelStage.length; i++) {
        Stats.levelStage[i] = GameCanvas.saveBuffer[offset++];
      }
      for (int i = 0; i < Stats.failCounts.length; i++) {
        Stats.failCounts[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.stats.length; i++) {
        Actor.stats[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.heroData.length; i++) {
        Actor.heroData[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.gateData.length; i++) {
        Actor.gateData[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      Actor.gateState = readInt(GameCanvas.saveBuffer, offset);
      offset += 4;
      saveOffset = readInt(GameCanvas.saveBuffer, offset);
      offset += 4;
      for (int i = 0; i < entryTable.length; i++) {
        entryTable[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }

    }
    if (!full) {
      if (slotMode) {
        offset = 8 + GameCanvas.extraSaveSize + GameCanvas.configSize;
      } else {
        offset = 8 + GameCanvas.extraSaveSize;
      }
    }

    // These four bytes are world, stage and the two-byte stage value. They are skipped, not
    // restored, when toScreenId is 107 or in slot mode.
    if (toScreenId == 107 || slotMode) {
      offset += 4;
    } else {
      Stats.worldIndex = GameCanvas.saveBuffer[offset++];
      Stats.stageIndex = GameCanvas.saveBuffer[offset++];
      Stats.stageValue = readShort(GameCanvas.saveBuffer, offset);
      offset += 2;
    }
    for (int i = 0; i < Stats.slotFlags.length; i++) {
      if (slotMode) {
        Stats.slotStates[i] = readInt(GameCanvas.saveBuffer, offset);
      } else {
        Stats.slotFlags[i] = readInt(GameCanvas.saveBuffer, offset);
      }
      offset += 4;
    }
  }

  private static void clearSaveData() {
    GameCanvas.saveBuffer = null;
    GameCanvas.resetSaveData();
  }

  private static void clearPendingEntries() {
    for (int i = 0; i < entryTable.length; i++) {
      entryTable[i] = -1;
    }
    saveOffset = 0;
  }

  static void queueEntry(Actor actor, boolean forced) {
    if (actor.layer == 1 && (actor.kind != 91 || forced) || actor.layer == 2
        || actor.kind == 54
        && (actor.sprite.getFrame() == 45 || actor.sprite.getFrame() == 46)
        || actor.kind == 96
        && (actor.sprite.getFrame() == 8 || actor.sprite.getFrame() == 10 || actor.sprite
            .getFrame() == 11) || actor.kind == 110) {
      // each entry takes five slots: id, state, x, y, extra
      int slot = -1;
      for (int i = 0; i < saveOffset; i += 5) {
        if (entryTable[i] == actor.spawnId) {
          slot = i;
          break;
        }
      }
      if (slot == -1) {
        slot = saveOffset;
        saveOffset += 5;
      }
      entryTable[slot] = actor.spawnId;
      if (forced) {
        entryTable[slot + 1] = 32768;
      } else {
        entryTable[slot + 1] = actor.flags;
      }
      entryTable[slot + 2] = actor.posX;
      entryTable[slot + 3] = actor.posY;
      if (actor.sprite != null) {
        entryTable[slot + 4] = actor.sprite.getFrame();
      } else {
        if (actor.kind == 106) {
          entryTable[slot + 4] = actor.currentState;
        }
      }
    }
  }

  private static int writeByte(byte[] out, int offset, int b) {
    out[offset++] = (byte) b;
    return offset;
  }

  static int writeShort(byte[] out, int offset, short b) {
    out[offset++] = (byte) b;
    out[offset++] = (byte) (b >>> 8);
    return offset;
  }

  static int writeInt(byte[] out, int offset, int b) {
    out[offset++] = (byte) b;
    out[offset++] = (byte) (b >>> 8);
    out[offset++] = (byte) (b >>> 16);
    out[offset++] = (byte) (b >>> 24);
    return offset;
  }

  static short readShort(byte[] buf, int offset) {
    return (short) ((buf[offset++] & 0xFF) | (buf[offset++] & 0xFF) << 8);
  }

  static int readInt(byte[] buf, int offset) {
    return (buf[offset++] & 0xFF) | (buf[offset++] & 0xFF) << 8
        | (buf[offset++] & 0xFF) << 16 | (buf[offset++] & 0xFF) << 24;
  }

  public static void drawText(int spriteIndex, int frame, String text, int x,
      int y, int align) {
    GameCanvas.spriteSheets[spriteIndex].setPalette(frame);
    GameCanvas.spriteSheets[spriteIndex].drawString(GameCanvas.screenGraphics, text, x, y, align);
  }

  private static void drawBackground(Graphics graphics) {
    if (GameCanvas.spriteSheets[120] != null) {
      GameCanvas.spriteSheets[120].drawFrame(graphics, 0, 120, 160,
          0);
    } else {
      GameCanvas.drawGradientRect(0, 0, 240, 320, 0xff000000, 0xffffffff, 16);
    }
  }

  public static void drawScrollingTextTop(int spriteIndex, int frame,
      String text, int x, int y, int align, int extraA, int extraB) {
    GameCanvas.spriteSheets[122].setText(text);
    int textWidth;
    if ((textWidth = SpriteSheet.getTextWidth()) > 168) {
      // text wider than the box scrolls back and forth
      int overflow = textWidth - 168;
      if (GameCanvas.topScrollDir == 0) {
        GameCanvas.topScrollX--;
      }
      if (GameCanvas.topScrollDir == 1) {
        GameCanvas.topScrollX++;
      }
      if (-GameCanvas.topScrollX > overflow + 10 && GameCanvas.topScrollDir == 0) {
        GameCanvas.topScrollDir = 1;
      }
      if (GameCanvas.topScrollX > 5 && GameCanvas.topScrollDir == 1) {
        GameCanvas.topScrollDir = 0;
      }
      GameCanvas.setClipRect(36, 298, 168, 34);
      GameCanvas.drawText(122, frame, text, 36 + GameCanvas.topScrollX, 306, 0);

      GameCanvas.setClipRect(0, 0, 240, 320);
    } else {
      GameCanvas.drawText(122, frame, text, 120, 306, 1);
    }
  }

  public static void drawScrollingTextBottom(int spriteIndex, int frame,
      String text, int x, int y, int align, int extraA, int extraB) {
    GameCanvas.spriteSheets[123].setText(text);
    int textWidth;
    if ((textWidth = SpriteSheet.getTextWidth()) > 168) {
      int overflow = textWidth - 168;
      if (GameCanvas.bottomScrollDir == 0) {
        GameCanvas.bottomScrollX--;
      }
      if (GameCanvas.bottomScrollDir == 1) {
        GameCanvas.bottomScrollX++;
      }
      if (-GameCanvas.bottomScrollX > overflow + 10 && GameCanvas.bottomScrollDir == 0) {
        GameCanvas.bottomScrollDir = 1;
      }
      if (GameCanvas.bottomScrollX > 5 && GameCanvas.bottomScrollDir == 1) {
        GameCanvas.bottomScrollDir = 0;
      }
      GameCanvas.setClipRect(36, 25, 168, 34);
      GameCanvas.drawText(123, 2, text, 36 + GameCanvas.bottomScrollX, 33, 0);

      GameCanvas.setClipRect(0, 0, 240, 320);
    } else {
      GameCanvas.drawText(123, 2, text, 120, 33, 1);
    }
  }

  private static void drawLevelBadge() {
    int badge = GameCanvas.helpFirstTextId + GameCanvas.helpPage;
    int pageNumber = GameCanvas.helpPage + 1;
    // The two ids just past helpLastTextId map to fixed strings 148 and 149.
    if (badge == GameCanvas.helpLastTextId + 1) {
      badge = 148;
    } else if (badge == GameCanvas.helpLastTextId + 2) {
      badge = 149;
    }
    GameCanvas.currentLabel = GameCanvas.lookupString(badge);
    GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.currentLabel, 180, 0);
    GameCanvas.spriteSheets[122].setPalette(0);

    // From pageNumber 15 on, the text moves up to leave room for the sprite below.
    if (pageNumber > 14) {
      GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.currentLabel,
          GameCanvas.textWidths, 30, 118, 0, 999, 6);
    } else {
      GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.currentLabel,
          GameCanvas.textWidths, 30, 170, 0, 999, 6);
    }

    if (pageNumber == 11) {
      GameCanvas.spriteSheets[0]
          .drawFrame(GameCanvas.screenGraphics, 31, 120, 76, 0);
    }
    if (pageNumber == 12) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 91, 90, 71, 0);
    }
    if (pageNumber == -1) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 18, 120, 106, 0);
    }
    if (pageNumber == -1) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 20, 120, 106, 0);
    }
    if (pageNumber == 14) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 81, 72, 76, 0);
    }
    if (pageNumber > 14) {
      // Sprite 37 shows at pageNumber 15 and advances one per step, centred on x 224.
      int sprite = 37 + (pageNumber - 15);
      int width = GameCanvas.spriteSheets[78].getFrameWidth(sprite);
      GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, sprite, 41
          - (width >> 1) + 183, 240, 0);
    }
  }

  public static void showNotice(int notice) {
    // With the sound option off, this does nothing.
    if (GameCanvas.soundOptionOn) {
      GameCanvas.setScreen(1, notice, false);
    }
  }

  public static void showDialog(int dialogId, boolean flag) {
    // With the sound option off, this does nothing.
    if (GameCanvas.soundOptionOn) {
      GameCanvas.setScreen(0, dialogId, flag);
    }
  }
    /**
     * Switches a sound or animation layer to screenId. It does nothing when soundOptionOn is false.
     * Errors are printed and swallowed, so callers never see an exception.
     */
    public static void setScreen(int layer, int screenId, boolean track) {
        if (!soundOptionOn)
            return;
        try {
            if (menuIndex >= 3 && menuIndex <= 7 && isLoadingActive()) {
                return;
            }
            menuIndex = screenId;
            if (screenId == 0 || menuIndex == 2 ||
                    (menuIndex >= 10 && menuIndex <= 14))
                lastSceneIndex = screenId;
            else if (layer == 0)
                lastSceneIndex = -1;
            if (layer == 1) {
                if (Animation.isPlaying(layer))
                    return;
                Animation.stop(layer);
            } else {
                Thread.sleep(10L);
            }
            Animation.play(layer, screenId, track ? 0 : 1, 100, 0);
        } catch (Exception e) {
            System.out.println("5");
            e.printStackTrace();
        }
    }

    public static void resetLayers() {
        Animation.stop(0);
        Animation.stop(1);
    }

    /**
     * Looks only at layer 0. It is false when the sound option is off or the check throws.
     */
    static boolean isLoadingActive() {
        if (!soundOptionOn)
            return false;
        try {
            if (!Animation.isPlaying(0))
                return false;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isBusy() {
        if (!soundOptionOn)
            return false;
        try {
            if (Animation.isPlaying(0))
                return true;
            if (Animation.isPlaying(1))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    // Replaces every "$$" in the text with the given replacement.
    private static String replaceMarker(String marker, String replacement) {
        int i = 0;
        String s = "";
        if ((i = marker.indexOf('$')) < 0)
            return marker;
        int segmentStart = 0;
        do {
            i = marker.indexOf('$', i);
            // No further marker: append the rest from segmentStart, then set i to -1 to end the loop.
            if (i < 0 || i == marker.length() - 1) {
                s = new StringBuffer().append(s).append(marker.substring(segmentStart)).toString();
                i = -1;
            } else if (marker.charAt(i + 1) == '$') {
                s = new StringBuffer().append(s).append(marker.substring(segmentStart, i)).toString();
                s = new StringBuffer().append(s).append(replacement).toString();
                segmentStart = i + 2;
                i = segmentStart;
            } else {
                i++;
            }
        } while (i >= 0);
        return s;
    }

    private static void drawScreen() {
        int i = 0;
        int lineSpacing = 0;
        setClipRect(0, 0, 240, 320);
        if (screenId == 106) {
            screenGraphics.setColor(0);
            drawHorizontalLine(i, lineSpacing, 240, 320);
            drawText(123, 6, lookupString(455), 120, 20, 3);
            spriteSheets[0].drawFrame(screenGraphics, 195, 120, 120, 0);
            spriteSheets[4].drawAnimFrame(screenGraphics, 0, 0, 55, 145, 0);
            spriteSheets[3].drawAnimFrame(screenGraphics, 0, 0, 185, 145, 1);
            drawText(123, 0, lookupString(451), 220, 295, 40);
            i = spriteSheets[122].getPalette();
            lineSpacing = spriteSheets[122].getLineSpacing();
            spriteSheets[122].setPalette(4);
            spriteSheets[122].setLineSpacing(4);
            spriteSheets[122].drawWrapped(screenGraphics, titleText, textWidths, 120, 220, 0, 1000, 3, 1000);
            spriteSheets[122].setPalette(i);
            spriteSheets[122].setLineSpacing(lineSpacing);
            if (frameCounter % 10 <= 5)
                return;
            drawText(122, 1, lookupString(40), 120, 310, 33);
            return;
        }
        if (screenId == 105) {
            if (spriteSheets[1] != null) {
                spriteSheets[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                spriteSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0);
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 141, 120, 160, 0);
                // Frame and string both follow currentChapter. For example, currentChapter = 1 draws frame 3
                // with string 109.
                spriteSheets[1].drawFrame(screenGraphics, 2 + currentChapter, 120, 148, 0);
                drawText(123, 0, lookupString(107 + 2 * currentChapter), 120, 198, 3);
            }
            if (fadePhase == 202 || fadePhase == 200) {
                // The fade alpha goes in the top byte over the colour in screenFadeColor.
                fillCacheColor(fadeAlpha << 24 | screenFadeColor);
                fillClippedArea(screenGraphics, 0, 0, 240, 320);
            } else if (bestLevel > textWidths[0] || screenId == 105) {
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClipRect(0, 0, 240, 320);
                    drawText(122, 0, lookupString(40), 121, 299, 3);
                    drawText(122, 2, lookupString(40), 120, 298, 3);
                }
            }
            return;
        }
        if (screenId == 102) {
            if (resultPanelOpen || rewardPanelOpen) {
                Animation.drawLayer(screenGraphics, 0, 0, 0);
                Actor.refreshAll(false);
                Animation.drawLayer(screenGraphics, 0, 0, 2);
                Actor.refreshLayer(3, false);
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 178, 120, 262, 0);
                if (!rewardPanelOpen && resultPanelOpen) {
                    drawText(122, 0, new StringBuffer().append(lookupString(122)).append("  ").append(Stats.cursor).toString(), 120, 224, 17);
                    drawText(122, 1, lookupString(287 + Stats.level), 120, 238, 17);
                    String s = lookupString(206);
                    spriteSheets[122].setPalette(0);
                    spriteSheets[122].drawWrapped(screenGraphics, s, spriteSheets[122].wrapText(s, 230, 0), 120, 253, 0, 1000, 17);
                } else if (rewardPanelOpen) {
                    titleText = lookupString(2050);
                    titleText = replaceMarker(titleText, "5");
                    textWidths = spriteSheets[122].wrapText(titleText, 210, 0);
                    spriteSheets[122].setPalette(1);
                    lineSpacing = spriteSheets[122].getLineSpacing();
                    spriteSheets[122].setLineSpacing(lineSpacing);
                    spriteSheets[122].drawWrapped(screenGraphics, titleText, textWidths, 120, 246, 0, 999, 3);
                    spriteSheets[122].setLineSpacing(lineSpacing);
                }
                // The cursor uses 8 fractional bits. The addition binds before the shift, so
                // cursorOffsetX = 0 gives 117 << 8 = 29952.
                StoryScene.cursor.posX = cursorOffsetX + 117 << 8;
                StoryScene.cursor.posY = cursorOffsetY + 285 << 8;
                StoryScene.cursor.render();
                if (Actor.touchedInArea(0, 0, 50, 40)) {
                    spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
                } else {
                    spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
                }
                if (backButton != null && cornerPressed)
                    backButton.draw();
            } else {
                Stats.paint();
            }
        } else if (screenId == 107) {
            if (spriteSheets[0] != null)
                spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0, 0);
            if (resultPanelOpen || rewardPanelOpen) {
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 178, 120, 160, 0);
                if (!rewardPanelOpen && resultPanelOpen) {
                    drawText(122, 0, new StringBuffer().append(lookupString(122)).append("  ").append(Stats.cursor).toString(), 120, 130, 17);
                    drawText(122, 1, lookupString(287 + Stats.level), 120, 148, 17);
                    drawText(122, 0, lookupString(206), 120, 166, 17);
                } else if (rewardPanelOpen) {
                    titleText = lookupString(2050);
                    titleText = replaceMarker(titleText, "5");
                    textWidths = spriteSheets[122].wrapText(titleText, 210, 0);
                    spriteSheets[122].setPalette(1);
                    spriteSheets[122].drawWrapped(screenGraphics, titleText, textWidths, 120, 153, 0, 999, 3);
                }
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClipRect(0, 0, 240, 320);
                    drawText(122, 1, lookupString(40), 120, 298, 3);
                }
            } else {
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 147, 120, 0, 0);
                if (!hasPendingLoad) {
                    int key = findFirstReleasedKey();
                    drawBanner(85, 0);
                    if (listedLevelCount == 0) {
                        drawText(121, 0, lookupString(418), 120, 160, 17);
                    } else {
                        for (int rowOffset = -1; rowOffset < 2; rowOffset++) {
                            if (menuMax == 0 && rowOffset != 0 || menuMax == 1 && (cursorSide && rowOffset == 1 || !cursorSide && rowOffset == -1))
                                continue;
                            spriteSheets[0].drawFrame(screenGraphics, rowOffset != 0 ? 148 : 149, 14, 95 + (rowOffset + 1) * 50, 0);
                            drawText(122, rowOffset != 0 ? 2 : 3, lookupString(287 + levelNumbers[(firstSlot + rowOffset + (menuMax + 1)) % (menuMax + 1)]), 131, 103 + (rowOffset + 1) * 50, 17);
                            drawText(123, rowOffset != 0 ? 0 : 2, new StringBuffer().append("").append(levelNumbers[(firstSlot + rowOffset + (menuMax + 1)) % (menuMax + 1)] + 1).toString(), 29, 108 + (rowOffset + 1) * 50, 17);
                        }

                    }
                    if (listedLevelCount != 0)
                        drawText(123, 0, lookupString(0), 7, 313, 36);
                    drawText(123, 0, lookupString(2), 233, 313, 40);
                    if (menuBackPressed) {
                        activeItem.setPosition(192, 280);
                        activeItem.draw();
                    }
                    if (menuMax > 0 && (menuMax >= 2 || cursorSide)) {
                        if (upArrowShown && upArrowSprite != null)
                            upArrowSprite.draw();
                        else if (key == 8 || key == 1 || (hasLeftArrow || dragActive) && activeEntry != null && activeEntry.code == 203)
                            spriteSheets[119].drawFrame(screenGraphics, 3, 120, 70, 0);
                        else
                            hintPanel.draw();
                    }
                    if (menuMax > 0 && (menuMax >= 2 || !cursorSide)) {
                        if (downArrowShown && iconSprite != null)
                            iconSprite.draw();
                        else if (key == 14 || key == 2 || (hasLeftArrow || dragActive) && activeEntry != null && activeEntry.code == 204)
                            spriteSheets[119].drawFrame(screenGraphics, 5, 120, 260, 0);
                        else
                            backLayer.draw();
                    }
                } else {
                    // levelNumber is one-based, so every table lookup below uses levelNumber - 1.
                    int levelNumber = levelNumbers[firstSlot] + 1;
                    spriteSheets[0].drawFrame(screenGraphics, 148, 14, 60, 0);
                    drawText(122, 2, lookupString(levelNumber + 287 - 1), 132, 68, 17);
                    drawText(123, 0, new StringBuffer().append("").append(levelNumber).toString(), 29, 71, 17);
                    if (!blinkPhase) {
                        spriteSheets[0].drawFrame(screenGraphics, 150, 65, 190, 0);
                        spriteSheets[0].drawFrame(screenGraphics, (System.currentTimeMillis() & 512L) != 0L ? 153 : 152, 130, 190, 0);
                    } else {
                        spriteSheets[0].drawFrame(screenGraphics, (System.currentTimeMillis() & 512L) != 0L ? 151 : 150, 65, 190, 0);
                        spriteSheets[0].drawFrame(screenGraphics, 152, 130, 190, 0);
                    }
                    drawText(123, 0, lookupString(0), 7, 313, 36);
                    if (cancelVisible)
                        cancelButton.draw();
                    int lvFlags = LevelData.entityRecords[levelNumber - 1][7];
                    // Each level owns 12 strings from 4097, so levelNumber = 2 reads string 4109. This
                    // string must hold an integer, or parseInt throws.
                    i = Integer.parseInt(lookupString(4097 + (levelNumber - 1) * 12));
                    lineSpacing = spriteSheets[123].getLineHeight();
                    drawText(123, 0, new StringBuffer().append(new StringBuffer().append(lookupString(204)).append(" ").toString()).append(i).toString(), 120, 160 + lineSpacing, 3);
                    drawText(123, 0, lookupString(106 + (lvFlags << 1)), 120, 160 - lineSpacing, 3);
                }
            }
            if (Actor.touchedInArea(0, 0, 50, 40)) {
                spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
            } else if (screenId != 107) {
                spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
            }
            if (backButton != null && cornerPressed)
                backButton.draw();
        } else {
            Animation.drawLayer(screenGraphics, 0, 0, 0);
            Actor.refreshAll(false);
            Animation.drawLayer(screenGraphics, 0, 0, 2);
            Actor.refreshLayer(3, false);
            if (screenId == 101) {
                buttonSelected.render();
                if (buttonSelected.sprite.isFinished())
                    buttonSelected.setDirtyFlag(4);
            }
            if (!fadeOut || screenId == 103) {
                spriteSheets[0].drawFrame(screenGraphics, 99, 165, 62, 0);
                if (Actor.touchedInArea(350, 0, 50, 45) || Actor.touchedInRegion(350, 0, 50, 45)) {
                    spriteSheets[0].drawFrame(screenGraphics, 46, 199, 320, 0);
                } else if (StoryScene.paused) {
                    spriteSheets[0].drawFrame(screenGraphics, 32, 199, 320, 0);
                } else if (elapsedTime > 60000) {
                    elapsedTime = frameDelta;
                } else if (!flagGroup) {
                    if (StoryScene.sceneState == 1 || cinematicRunning) {
                        if (screenId != 103)
                            spriteSheets[0].drawFrame(screenGraphics, 197, 120, 320, 0);
                    } else {
                        spriteSheets[0].drawFrame(screenGraphics, 31, 227, 307, 0);
                    }
                }
                if (fontLoaded)
                    drawText(122, 2, lookupString(drawPhase), 79, 6, 20);
            }
            if (screenId == 103)
                StoryScene.updateScene();
            if (screenId == 103 || StoryScene.paused) {
                if (!flagGroup)
                    spriteSheets[0].drawFrame(screenGraphics, 196, 120, 320, 0);
            } else if (!flagGroup) {
                spriteSheets[0].drawFrame(screenGraphics, 93, 120, 320, 0);
            }
            if (fadePhase == 202 || fadePhase == 200) {
                fillCacheColor(fadeAlpha << 24 | screenFadeColor);
                fillClippedArea(screenGraphics, 0, 0, 240, 320);
            }
            if (screenId == 101)
                Actor.refreshLayer(4, false);
            StoryScene.drawMenu();
            if (fadeOut && screenId == 101) {
                if (fadeStarted) {
                    fillCacheColor(fadeAlpha << 24);
                    fillClippedArea(screenGraphics, 0, 30, 240, 260);
                    if (StoryScene.heldPiece == 0) {
                        fadeAlpha += 255 / fadeSteps;
                        if (fadeAlpha > 255)
                            fadeAlpha = 255;
                        if (fadeAlpha == 255)
                            StoryScene.heldPiece = 1;
                    } else {
                        fadeAlpha -= 255 / fadeSteps;
                        if (fadeAlpha < 0)
                            fadeAlpha = 0;
                        if (fadeAlpha == 0)
                            fadeStarted = false;
                    }
                }
                screenGraphics.setColor(0);
                drawHorizontalLine(0, 0, 240, 30);
                drawHorizontalLine(0, 290, 240, 30);
                spriteSheets[0].drawFrame(screenGraphics, 196, 120, 320, 0);
                spriteSheets[0].drawFrame(screenGraphics, 197, 120, 320, 0);
            }
            if (Actor.touchedInArea(0, 0, 50, 40)) {
                spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
            } else if (!flagGroup) {
                spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
            }
            if (backButton != null && cornerPressed)
                backButton.draw();
        }
    }

    // Draws the banner sprite at the top with the given string centered on it.
    private static void drawBanner(int i, int j) {
        int pwidth = spriteSheets[0].getFrameWidth(162) >> 1;
        int frameHeight = spriteSheets[0].getFrameHeight(162);
        spriteSheets[0].drawFrame(screenGraphics, 162, 120 - pwidth, 0, 0);
        spriteSheets[123].drawString(screenGraphics, lookupString(i), 120, 0 + (frameHeight >> 1), 17);
    }
    public static Animation actionButton;
    public static Animation backButton;
    public static Animation upArrowSprite;
    public static int menuIndex;
    static boolean fontLoaded;
    static int drawPhase;
    static boolean flagGroup;
    private static boolean blinkPhase;
    static int listedLevelCount;
    private static int[] levelNumbers;
    private static int firstSlot;
    private static int menuMax;
    private static boolean cursorSide;
    public static boolean cinematicRunning;
    private static boolean fadeOut;
    private static boolean fadeStarted;
    private static int fadeSteps;
    public static int frameCount;
    public static boolean cornerPressed;
    public static boolean cancelVisible;
    public static boolean upArrowShown;
    public static boolean downArrowShown;
    public static Actor buttonSelected;
	static boolean levelListZonesDirty;
	public static int entityListSize;
	private static int spawnIdBase;
	public static boolean reloadAfterFade;
	private static byte[][][] cinematicTracks;
	
	private static short[] animTableC;
	private static byte[] animBytes;
	public static int bgOffsetY;
	public static int actionIndex;
	
	public static int actionState;
	private static boolean cameraFrozen;
	public static boolean confirmVisible;
	private static boolean exitConfirm;
	static int dialogX;
	static int dialogY;
	static boolean cursorDragging;
	public static Actor activeUnit;

	// The corner button (zone 201): a tap plays its animation, whose end raises the pause request.
	private static void updateCornerButton() {
		if (actionPressed
				&& activeEntry != null && activeEntry.code == 201 && !cornerPressed && Stats.inputBlocked == 0) {
			cornerPressed = true;
			backButton = new Animation(spriteSheets[0], 0, 0);
			backButton.play(42, 1);
			backButton.setPosition(0, 320);
			resetInputFlags();
		}
		if (cornerPressed) {
			backButton.update(frameDelta);
		}
	}

	private static void updateScreen() {
		if (screenId == 102) {
			updateCornerButton();
			
			if (resultPanelOpen || rewardPanelOpen) {
				if (rewardPanelOpen) {
					if (findFirstReleasedKey() == 11 || findFirstReleasedKey() == 5) {
						if (resultPanelOpen) {
							rewardPanelOpen = false;
						} else {
							if (Stats.focusSprite != null
									&& Stats.focusSprite.kind == 105) {
								setState(103);
								StoryScene.startScene(
										Stats.focusSprite.data[7],
										Stats.focusSprite.data[8], 
										Stats.focusSprite.data[16]);
								StoryScene.currentEntity = Stats.focusSprite;
								rewardPanelOpen = false;
							}
							if (screenId != 103) {
								setState(101);
								rewardPanelOpen = false;
							}
						}
					}
				} else if ((findFirstReleasedKey() == 11 || findFirstReleasedKey() == 5)
						&& !rewardPanelOpen) {
					if (Stats.focusSprite != null
							&& Stats.focusSprite.kind == 105) {
						setState(103);
						StoryScene.startScene(
								Stats.focusSprite.data[7],
								Stats.focusSprite.data[8], 
								Stats.focusSprite.data[16]);
						StoryScene.currentEntity = Stats.focusSprite;
						resultPanelOpen = false;
					}
					if (screenId != 103) {
						setState(101);
						resultPanelOpen = false;
					}
				}
			} else {
				Stats.tick();
			}
		} else if (screenId == 103) {
			int key = findFirstReleasedKey();
			if (key == 19
					&& StoryScene.commandTable[StoryScene.scriptIndex * 3] != 101) {
				StoryScene.waiting = true;
			}
			updateCornerButton();
			if (!cornerPressed) {
				StoryScene.tick();
			}
			for (; StoryScene.waiting; StoryScene.tick()) {
			}
		} else if (screenId == 107) {
			updateCornerButton();
			if (resultPanelOpen || rewardPanelOpen) {
				if (findFirstReleasedKey() == 11
						|| findFirstReleasedKey() == 5) {
					if (rewardPanelOpen) {
						rewardPanelOpen = false;
					} else {
						resultPanelOpen = false;
					}
				}
			} else {
				if (levelListZonesDirty) {
					clearTouchZones();
					addTouchZone(0, 0, 240, 320, 213);
					setPendingState(-1, -3, false);
					addTouchZone(0, 0, 62, 40, 201);
					
					if (!hasPendingLoad) {
						addTouchZone(0, 280, 62, 40, 202);
						for (int row = 0; row < 3; row++) {
							addTouchZone(14, 95 + row * 50, 480, 45, row);
						}

						addTouchZone(105, 63, 60, 30, 203);
						addTouchZone(105, 253, 60, 30, 204);
					} else {
						addTouchZone(130, 190, 125, 82, 354);
						addTouchZone(65, 190, 125, 82, 309);
					}
					
					// levelListZonesDirty requests a rebuild of the touch zones. It is set again
					// whenever the menu mode changes.
					levelListZonesDirty = false;
				}
				int key = findFirstReleasedKey();
				
				updateCornerButton();
				if (!hasPendingLoad) {
					if (key == 19) {
						isPaused = false;
						firstSlot = 0;
						menuBackPressed = false;
						activeItem = null;
						setState(101);
						showNotice(18);
					}
					
					if (listedLevelCount == 0) {
						return;
					}
					if (hintPanel != null) {
						hintPanel.setPosition(120, 70);
						hintPanel.update(frameDelta);
					}

					if (backLayer != null) {
						backLayer.setPosition(120, 260);
						backLayer.update(frameDelta);
					}
					if (key == 11 || key == 5
							|| key == 18) {
						exitConfirm = false;
						hudSprite = null;
						resetInputFlags();
						hasPendingLoad = true;
						levelListZonesDirty = true;
						showNotice(17);
						blinkPhase = false;
					}
					if ((key == 8 || key == 1)
							&& (menuMax >= 2 || cursorSide)) {
						firstSlot = (firstSlot - 1 + (menuMax + 1)) % (menuMax + 1);
						setScreen(1, 60, false);
						cursorSide = !cursorSide;
					}
					if ((key == 14 || key == 2)
							&& (menuMax >= 2 || !cursorSide)) {
						firstSlot = (firstSlot + 1 + (menuMax + 1)) % (menuMax + 1);
						setScreen(1, 60, false);
						cursorSide = !cursorSide;
					}
				} else {
					if (key == 10 || key == 3 || 
							key == 12 || key == 4) {
						blinkPhase = !blinkPhase;
						setScreen(1, 60, false);
					}
					if (key == 11 || key == 5
							|| key == 18) {
						if (!blinkPhase) {
							hasPendingLoad = false;
							levelListZonesDirty = true;
							cancelVisible = false;
							cancelButton = null;
							showNotice(18);
						} else {
							followUpState = 18;
							activeBuffer = defaultBuffer;
							isPaused = true;
							confirmVisible = false;
							focusSprite = null;
							Stats.startLevel(levelNumbers[firstSlot], null, null);
							setState(102);
							showNotice(17);
						}
					}
				}
			}
		} else if (screenId == 106) {
			if (findFirstReleasedKey() == 11
					|| findFirstReleasedKey() == 5
					|| actionPressed) {
				exitPending = true;
				requestState(19);
			}
		} else if (screenId == 105) {
			if (!updateFade()) {
				return;
			}
			int key;
			if ( ((key = findFirstReleasedKey()) == 11
					|| key == 5 
					|| actionPressed) && 
					frameCounter > 6)
					{
						setState(101);
						spriteSheets[1] = null;
						Actor.spawnCount = 0;
						resetLayers();
						int dialogIndex;
						// Maps currentChapter to a dialog index: 0 and 1 stay the same, 2 to 4 drop by
						// one, and 5 and above drop by two. For example, currentChapter 3 gives
						// showDialog(5).
						if ((dialogIndex = currentChapter) >= 5) {
							dialogIndex -= 2;
						} else if (dialogIndex >= 2) {
							dialogIndex--;
						}
						showDialog(dialogIndex + 3, false);
					}
		} else {
			if (!updateFade()) {
				return;
			}
			if (fadePhase == 202) {
				return;
			}
			updateCornerButton();
			if (cinematicRunning && !StoryScene.paused) {
				if (findFirstReleasedKey() == 19) {
					// skip: run the cinematic to its end at once
					while (cinematicRunning && screenId == 101) {
						runCinematicTracks();
					}
					clearKeyStates();
				} else {
					runCinematicTracks();
				}
			}
			StoryScene.togglePause();
			
			updateCamera();
			
			if (!cinematicRunning && actionIndex == 0 && !StoryScene.paused) {
				fontLoaded = false;
				Actor.updateAll();
			}
			
			Actor.resortLayer(1);
			
			if (!cinematicRunning && actionPressed && Actor.pathNodes <= 0 && Actor.updatePath()) {
				// + binds tighter than <<, so this is (cameraX + pointerX) << 8, a position with 8
				// fractional bits. For example, 100 + 20 gives 30720.
				buttonSelected.posX = cameraX + pointerX << 8;
				buttonSelected.posY = cameraY + pointerY << 8;
				buttonSelected.clearDirtyFlag(
						4);
			}
		}

		actionPressed = false;
	}

	private static void loadScript(byte[] data) {
		entityListSize = 0;
		// levels of a loaded chapter return to its map, not to the main menu as the picker's do
		levelFromPicker = false;
		Actor.removeAll();

		int pos = 0;
		while (pos < data.length) {
			byte count;
			int[] params = new int[count = data[pos++]];
			for (int i = 0; i < count; i++) {
				params[i] = (short) ((data[pos++] & 255) + (data[pos++] << 8));
			}
			Actor actor;
			int type;
			switch (type = params[0]) {
			case 54:
			case 92:
			case 93:
			case 95:
			case 96:
			case 101:
			case 102:
			case 104:
			case 107:
			case 108:
				if (type == 54
						&& (params[5] == 0 || params[5] == 39 || params[5] == 45)) {
					actor = Actor.create(type, 3, params);
					break;
				}
				if (type == 54 && params[5] == 60) {
					actor = Actor.create(type, 2, params);
					actor.setDirtyFlag(16);
					break;
				}

				actor = Actor.create(type, 0, params);
				break;
			case 103:
			case 105:
			case 106:
				actor = Actor.create(type, 2, params);
				break;
			case 110:
				actor = Actor.create(type, 4, params);
				break;
			default:
				actor = Actor.create(type, 1, params);
				if (type == 53 && actor.sprite.getFrame() == 36) {
					actor.sprite.setSprite(spriteSheets[111]);
					actor.sprite.play(0, 1);
					actor.setDirtyFlag(4096);
					actor.setDirtyFlag(4);
					actor.sortLayer = 0;
				}
				break;
			}
			entityList[entityListSize++] = actor;
			if (loadFromSave) {
				// restore the saved state of this entity, if one was recorded
				Actor target = actor;
				if (target.layer == 1
						|| target.layer == 2
						|| (target.kind == 54
								&& (target.sprite.getFrame() == 45 || target.sprite
										.getFrame() == 46)
								|| (target.kind == 96 && (target.sprite.getFrame() == 8
										|| target.sprite.getFrame() == 10 || target.sprite
										.getFrame() == 11))
								|| target.kind == 110)) {
					for (int i = 0; i < entryTable.length; i += 5) {
						if (entryTable[i] == target.spawnId) {
							if (entryTable[i + 1] == 32768) {
								removeOp(target);
								break;
							}
							target.flags = entryTable[i + 1];
							target.posX = entryTable[i + 2];
							target.posY = entryTable[i + 3];
							if (target.sprite != null) {
								if (target.kind == 55
										&& entryTable[i + 4] >= 4) {
									target.sprite
											.play(entryTable[i + 4] - 4,
													-1);
									break;
								}
								if (target.kind == 56
										&& entryTable[i + 4] >= 4) {
									target.sprite
											.play(entryTable[i + 4] - 4,
													-1);
									break;
								}
								if (target.kind == 53
										&& (entryTable[i + 4] == 31 || entryTable[i + 4] == 32 || entryTable[i + 4] == 11)) {
									target.sprite.play(entryTable[i + 4], 1);
									break;
								}
								target.sprite.play(entryTable[i + 4], -1);
								break;
							}
							if (target.kind == 106) {
								target.currentState = entryTable[i + 4];
							}
							break;
						}
					}

				}
			}
		}

		sortOps(0);
		if (loadFromSave) {
			// Continue's restore is for this one load; later loads start anew and save.
			loadFromSave = false;
			Actor.resortLayer(1);
			readSaveData(false, true, false);
			return;
		}
		Actor.nextId = 0;
		soundEnabled = true;
		for (int index = entityListSize; --index >= 0;) {
			queueEntry(entityList[index], false);
		}

		writeSaveData(false);
	}

	private static void sortOps(int start) {
		// Exchange sort, ascending by id, from start to entityListSize - 1. entityListSize must be at least 1
		// when the last entry is read below.
		for (int i = start; i < entityListSize - 1; i++) {
			for (int j = i; j < entityListSize; j++) {
				if (entityList[i].spawnId <= entityList[j].spawnId) {
					continue;
				}
				Actor swap = entityList[i];
				entityList[i] = entityList[j];
				entityList[j] = swap;
			}
		}

		spawnIdBase = entityList[entityListSize - 1].spawnId - entityListSize + 1;
	}

	public static Actor findOp(int id) {
		if (id <= 0) {
			return null;
		}
		int high = Math.min(entityListSize - 1, id);
		int low = Math.max(0, id - spawnIdBase - 1);
		int mid = high;

		// binary search over the id-sorted entity list
		while (low <= high) {
			int currentId;
			if ((currentId = entityList[mid].spawnId) > id) {
				high = mid;
			} else if (currentId < id) {
				low = mid;
			} else {
				if (!entityList[mid].hasDirtyFlag(1024)) {
					return entityList[mid];
				}
			}

			int next;
			if (mid == (next = (low + high) / 2)) {
				break;
			}

			mid = next;
		}

		return null;
	}

	public static void removeOp(Actor actor) {
		for (int index = entityListSize; --index >= 0;) {
			if (entityList[index] != actor) {
				continue;
			}
			entityListSize--;
			entityList[index] = entityList[entityListSize];
			entityList[entityListSize] = null;
			if (entityListSize > 0)
				sortOps(index > 0 ? index - 1 : 0);
			break;
		}

		queueEntry(actor, true);
		if (actor.kind > 0) {
			actor.removeFromList();
		}
	}

	public static Actor createOp(int type, int sheetIndex, int x, int y) {
		Actor actor;
		(actor = new Actor()).spawnId = spawnIdBase + entityListSize;

		entityList[entityListSize++] = actor;
		actor.kind = type;
		if (sheetIndex != -1) {
			actor.sprite = new Animation(spriteSheets[sheetIndex], fromFixedRounded(x),
					fromFixedRounded(y));
		}

		actor.setDirtyFlag(1024);
		actor.posX = x;
		actor.posY = y;
		if (actor.kind == 300) {
			Actor.addToLayer(actor, 3);
		} else if (actor.kind == 301) {
			Actor.addToLayer(actor, 4);
		} else {
			Actor.addToLayer(actor, 1);
		}
		return actor;
	}

	private static void clearOps() {
		for (int i = 0; i < 1000; i++) {
			entityList[i] = null;
		}

		StoryScene.gridSprites = null;
	}

	private static void resetState() {
		screenId = 105;
		fromScreenId = -1;
		toScreenId = 0;
		actionIndex = 0;

		currentChapter = 0;
		cursorOffsetX = 0;
		cursorOffsetY = 0;

		if (!Stats.unlocked) {
			Stats.puzzleCounter = 5;
		}
		
		buttonSelected = null;
		clearPendingEntries();

		int i;
		for (i = 0; i < Stats.levelProgress.length; i++) {
			Stats.levelProgress[i] = 0;
		}
		
		for (i = 0; i < Stats.failCounts.length; i++) {
			Stats.failCounts[i] = (Stats.levelStage[i] = 0);
		}

		for (i = 0; i < Stats.slotFlags.length; i++) {
			Stats.slotFlags[i] = 0;
		}

		Stats.count = 0;
		Stats.bonus = 0;
		Stats.unlockLevel = 0;
		cursorDragging = false;
		isPaused = false;
		reloadAfterFade = false;
		Actor.frozen =
				false;
		Actor.pendingId = -1;
		resultPanelOpen = false;
		flags[0] = 0;
	}

	public static void setState(int nextState) {
		// fromScreenId records the screen being left and toScreenId the one requested. Later branches
		// compare the two.
		fromScreenId = screenId;
		toScreenId = nextState;
		if (nextState != 102) {
			if (toScreenId == 103) {
				screenId = toScreenId;
				activeUnit.currentState = 0;
				activeUnit.setDirection(Actor.direction, 0);
				return;
			}
			if (toScreenId == 106) {
				screenId = toScreenId;
				if (spriteSheets[0] == null) {
					setResourcePath("/7");
					spriteSheets[0] = loadSpriteSheet(0, 1, true, false);
					closeResourceAndGc();
				}
				
				titleText = lookupString(
						456);
				
				textWidths = spriteSheets[122]
						.wrapText(
								titleText, 230,
								0);
				readSaveData(false, true, false);
				musicEnabled = true;
				soundEnabled = false;
				writeSaveData(false);
				return;
			}
			if (toScreenId != 105) {
				if (toScreenId == 101 && fromScreenId == 102) {
					addTouchZone(0, 0, 50, 40, 201);
					addTouchZone(150, 0, 90, 50, 202);
				} else if (toScreenId == 107) {
					readSaveData(false, false, true);

					if (spriteSheets[119] == null) {
						setResourcePath("/4");
						spriteSheets[119] = loadSpriteSheet(3, 1, true, false);
						spriteSheets[119].setAnchor(1, 0, 2, -1);
						closeResourceAndGc();
					}

					if (hintPanel == null) {
						hintPanel = new Animation(spriteSheets[119], 0, 0);
					}

					if (backLayer == null) {
						backLayer = new Animation(spriteSheets[119],
								0, 0);
					}

					backLayer.play(1, -1);
					backLayer.setPosition(120, 260);
					hintPanel.play(0, -1);
					hintPanel.setPosition(120, 70);
					if (resultPanelOpen) {
						clearTouchZones();
						addTouchZone(0, 0, 240, 320, 213);
						addTouchZone(0, 0, 50, 40, 201);
					}
					levelNumbers = new int[LevelData.entityRecords.length];
					listedLevelCount = 0;
					for (int level = 0; level < LevelData.entityRecords.length; ++level) {
						if ((Stats.getSlotFlags(level) & 8) != 0
								|| (Stats.getSlotFlags(level) & 4) != 0)
							if ((Stats.getSlotFlags(level) & 8) == 8
									&& (Stats.getSlotFlags(level) & 4) != 4) {
							}
							else continue;
						if (LevelData.entityRecords[level][7] < currentChapter) {
							levelNumbers[listedLevelCount] = level;
							++listedLevelCount;
						}
					}
					
					// One entry gives 0 and n entries give n - 1. Zero entries give -1, which the
					// clamps below turn into slot 0. The 107 screen returns early while listedLevelCount
					// is 0.
					menuMax = (listedLevelCount > 0 && listedLevelCount < 2 ? 0 : listedLevelCount - 1);
					if (firstSlot > menuMax) {
						firstSlot = menuMax;
					}

					if (firstSlot < 0) {
						firstSlot = 0;
					}

					levelListZonesDirty = true;
				} else if (fromScreenId != 102 && fromScreenId != 103
						&& fromScreenId != 107 && fromScreenId != 105) {
					// start a fade-out; the switch completes in updateFade
					fadePhase = 202;
					fadeAlpha = 0;
					if (fromScreenId == 101) {
						reloadAfterFade = true;
					}
					return;
				}
			}
		}
		screenId = toScreenId;
	}

	private static boolean updateFade() {
		// 202: fading out, 200: fading in
		if (fadePhase == 202) {
			if (fadeAlpha == 255) {
				// Entering screen 106 clamps currentChapter to 6.
				if (currentChapter > 6) {
					setState(106);
					currentChapter = 6;
				} else if (reloadAfterFade) {
					clearOps();
					clearCinematics();
					Animation.clearSlot(0);
					Animation.clearSlot(1);
					Animation.clearSlot(2);
					Animation.clearSlot(3);
					spriteSheets[124]
							.release();
					spriteSheets[124] = null;
					markAllForRelease();
					loadAllSprites();
					cursorOffsetX = 0;
					cursorOffsetY = 0;
					activeBuffer = colTable;
					followUpState = 18;
					setState(105);
					reloadAfterFade = false;
					requestState(4);
				}

				return true;
			}
			fadeAlpha += 51;
			if (fadeAlpha > 255) {
				fadeAlpha = 255;
			}
			return false;
		}
		if (fadePhase == 200) {
			if (fadeAlpha != 0) {
				fadeAlpha -= 51;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
				return false;
			}
			fadePhase = 201;
			return true;
		}
		return true;
	}

	private static void runScript(int index) {
		byte[][] commands = cinematicTracks[index];
		animTableC[index] = 0;

		animBytes[index] |= 1;
		cinematicRunning = true;
		actionIndex = 1;
		activeUnit.currentState = 0;
		for (int i = 0; i < commands.length; ++i) {
			byte[] command;
			int length = 4;
			switch ((command = commands[i])[0]) {
			case 1:
				cameraFrozen = true;
				break;
			case 2: {
				Actor target = findOp(readShort(command,
						2));
				target.flags |= 512;

				length = 6;
				break;
			}
			case 3: {
				short spriteId = readShort(command, 2);
				if ((animBytes[index] & 2) == 0) {
					if (spriteId >= spriteSheets.length || spriteSheets[spriteId] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
					}
					writeShort(command, 2, (short) ((Actor) null).spawnId);
				}

				length = 6;
				break;
			}
			default:
				break;
			}

			writeShort(command, command.length - 2, (short) length);
		}
	}
    public static int subMode;
    private static Animation mainAnimation;
    private static Animation backAnimation;
    public static Animation frameAnimation;
    public static Animation overlayAnimation;
    public static int stageIndex;
    private static int cinematicActorBits;
    private static short[] animTableA;
    private static short[] animTableB;
    private static boolean mapAfterCinematic;
    private static int elapsedMs;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static boolean snapCamera;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int cameraStepX;
    public static int cameraStepY;
    public static int cameraMode;
    public static int returnCameraX;
    public static int returnCameraY;
    private static int returnTimer;
    public static int viewMode;
    private static boolean pointerHeld;
    private static boolean pointerDragging;
    private static boolean pointerUp;
    private static Vector touchZones;
    public static boolean pointerDown;
    static int pressX;
    static int pressY;

    // Advances every running cinematic by one frame; returns how many of them block the game.
    private static int runCinematicTracks() {
        int blockingCount = 0;
        for (int cinematic = 0; cinematic < animTableA.length; cinematic++) {
            if (animTableC[cinematic] < 0) {
                continue;
            }
            if ((animBytes[cinematic] & 0x2) == 0) {
                blockingCount++;
            }
            // ended stays true only if no track has a keyframe later than this frame; the cinematic
            // then ends below.
            boolean ended = true;
            byte[][] trackList = cinematicTracks[cinematic];
            int frame = (animTableC[cinematic]++);
            for (int i = 0; i < trackList.length; i++) {
                byte[] trackData = trackList[i];
                byte trackType = trackData[0];
                Actor target = null;
                switch (trackType) {
                    case 2:
                    case 3:
                        target = findOp(readShort(trackData, 2));
                        if (target == null) {
                            continue;
                        }
                        target.flags |= 0x200;
                        if (frame == 0) {
                            target.flags &= 0xFFFFFFFB;
                        }
                        break;
                }
                // the last two bytes of a track hold the offset of its current keyframe
                int offset = readShort(trackData, trackData.length - 2);
                int targetX = 0;
                int targetY = 0;
                int targetFrame = -1;
                for (int len = trackData.length - 2; offset < len; ) {
                    int fc = readShort(trackData, offset);
                    if (frame < fc) {
                        ended = false;
                        if (frame + 1 == fc) {
                            writeShort(trackData, trackData.length - 2, (short) offset);
                        }
                    }
                    offset += 2;
                    byte frameArgCount = trackData[offset++];
                    boolean hasTarget = false;
                    for (int commandIndex = 0; commandIndex < frameArgCount; commandIndex++) {
                        int commandCode = trackData[offset++] & 0xFF;
                        switch (commandCode) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                short px = readShort(trackData, offset);
                                offset += 2;
                                short py = readShort(trackData, offset);
                                offset += 2;
                                if (fc >= frame) {
                                    targetX = px;
                                    targetY = py;
                                    if (commandCode == 12) {
                                        targetX -= 120;
                                        targetY -= 160;
                                    }
                                    targetFrame = fc;
                                    hasTarget = true;
                                }
                                break;
                            }
                            case 22:
                            case 42: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame && value != target.sprite.getFrame()) {
                                    target.sprite.play(value, -1);
                                }
                                break;
                            }
                            case 23:
                            case 43:
                                offset += 4;
                                break;
                            case 24:
                            case 44:
                                offset += 4;
                                break;
                            case 32:
                                offset += 2;
                                fadeOut = true;
                                break;
                            case 34: {
                                short actorId = readShort(trackData, offset);
                                offset += 2;
                                short highlightMode = readShort(trackData, offset);
                                offset += 2;
                                if (fc == frame) {
                                    switch (highlightMode) {
                                        case 0:
                                            target = findOp(actorId);
                                            if (target != null) {
                                                target.setHighlight(false);
                                            }
                                            break;
                                        case 1:
                                            target = findOp(actorId);
                                            if (target != null) {
                                                target.setHighlight(true);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 37: {
                                short notice = readShort(trackData, offset);
                                if (fc == frame) {
                                    showNotice(notice);
                                }
                                offset += 2;
                                break;
                            }
                            case 39:
                                offset += 2;
                                offset += 2;
                                offset += 2;
                                break;
                            case 101: {
                                short sceneX = readShort(trackData, offset);
                                offset += 2;
                                short sceneY = readShort(trackData, offset);
                                offset += 2;
                                if (fc == frame) {
                                    setState(103);
                                    StoryScene.startScene(sceneX, sceneY, -1);
                                }
                                break;
                            }
                            case 102: {
                                int stage = trackData[offset++] & 0xFF;
                                int white = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    stageIndex = stage;
                                    mapAfterCinematic = true;
                                    if (white == 1) {
                                        // 16777215 is 0xFFFFFF. mapAfterCinematic makes the end of this
                                        // cinematic call setState(101).
                                        fadeColor = 16777215;
                                        break;
                                    }
                                    fadeColor = 0;
                                }
                                break;
                            }
                            case 103: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    showNotice(value);
                                }
                                break;
                            }
                            case 104: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    Actor.mode = value;
                                }
                                break;
                            }
                            case 105: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    elapsedMs = value;
                                    fadeStarted = true;
                                    fadeAlpha = 0;
                                    StoryScene.heldPiece = 0;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (!hasTarget) {
                        continue;
                    }
                    if (frame == fc && offset < len) {
                        ended = false;
                        if (frame + 1 == readShort(trackData, offset)) {
                            writeShort(trackData, trackData.length - 2, (short) offset);
                        }
                    }
                    break;
                }
                if (trackType == 1) {
                    cameraMode = 1;
                    if (targetFrame >= 0) {
                        int dx = (targetX - cameraX) / (targetFrame - frame + 1);
                        int dy = (targetY - cameraY) / (targetFrame - frame + 1);
                        cameraX += dx;
                        cameraY += dy;
                        cameraX = clamp(cameraX, 0, cameraMaxX);
                        cameraY = clamp(cameraY, 0, cameraMaxY);
                    }
                    continue;
                }
                if (target == null || targetFrame < 0) {
                    continue;
                }
                targetX <<= 8;
                targetY <<= 8;
                int dx = (targetX - target.posX) / (targetFrame - frame + 1);
                int dy = (targetY - target.posY) / (targetFrame - frame + 1);
                target.posX += dx;
                target.posY += dy;
                if (target == activeUnit) {
                    Actor.direction = Actor.directionFromIndex(activeUnit.sprite.getFrame());
                    for (int slot = 4; slot > 0; slot--) {
                        Actor.tileMapWidth[slot] = Actor.tileMapWidth[slot - 1];
                        Actor.tileMapHeight[slot] = Actor.tileMapHeight[slot - 1];
                        Actor.tileMapDir[slot] = Actor.tileMapDir[slot - 1];
                    }
                    Actor.tileMapWidth[0] = target.posX;
                    Actor.tileMapHeight[0] = target.posY;
                    Actor.tileMapDir[0] = Actor.direction;
                }
            }
            if (ended) {
                int n = cinematic;
                if (animTableC[n] >= 0) {
                    fadeOut = false;
                    fadeStarted = false;
                    byte[][] tracks = cinematicTracks[n];
                    animTableC[n] = -2;
                    animBytes[n] = (byte) (animBytes[n] | 0x4);
                    animBytes[n] = (byte) (animBytes[n] & 0xFFFFFFFE);
                    cinematicRunning = false;
                    int sx = 40;
                    int sy = 67;
                    int fw = 280;
                    int fh = 173;
                    for (int j = touchZones.size() - 1; j >= 0; j--) {
                        Event e = (Event) touchZones.elementAt(j);
                        if (e.height == fh && e.width == fw && e.y == sy && e.x == sx) {
                            touchZones.removeElementAt(j);
                            break;
                        }
                    }
                    if (mapAfterCinematic) {
                        mapAfterCinematic = false;
                        setState(101);
                    }
                    cameraMode = 0;
                    cameraFrozen = false;
                    for (int k = 0; k < tracks.length; k++) {
                        byte[] trackData = tracks[k];
                        switch (trackData[0]) {
                            case 1:
                                cameraFrozen = false;
                                break;
                            case 2: {
                                Actor actor = findOp(readShort(trackData, 2));
                                actor.flags &= 0xFFFFFDFF;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if ((animBytes[n] & 0x2) != 0) {
                    runScript(n);
                }
            }
        }
        return blockingCount;
    }

    public static Actor startCinematic(int flags) {
        if (flags > 0) {
            int i = -1;
            for (int c = 0; c < animTableA.length; c++) {
                if (animTableA[c] == flags) {
                    i = c;
                    break;
                }
            }
            if (i >= 0 && animTableC[i] < 0) {
                if (flags == 257) {
                    showNotice(31);
                }
                runScript(i);
            }
            return null;
        }
        return null;
    }

    private static void loadCinematics(byte[] var) {
        StringBuffer str = new StringBuffer();
        str.append("data.length = ").append(var.length);
        int ptr = 0;
        short cinemaCount = (short) var[ptr++];
        cinematicTracks = new byte[cinemaCount][][];
        animTableA = new short[cinemaCount];
        animTableB = new short[cinemaCount];
        str = new StringBuffer();
        str.append("number_of_cinematics = ").append(cinemaCount);
        for (int cIndex = 0; cIndex < cinemaCount; cIndex++) {
            short trackLen = 0;
            short id = readShort(var, ptr);
            ptr += 2;
            animTableA[cIndex] = id;
            byte trackCount = var[ptr++];
            ptr += 2;
            cinematicTracks[cIndex] = new byte[trackCount][];
            str = new StringBuffer();
            str.append("number_of_tracks = ").append(trackCount);
            for (int tCount = 0; tCount < trackCount; tCount++) {
                int dataFrom = ptr;
                byte trackType = var[ptr++];
                ptr++;
                switch (trackType) {
                    case 2:
                        ptr += 2;
                        break;
                    case 3: {
                        short actorId = readShort(var, ptr);
                        ptr += 2;
                        cinematicActorBits = (int) (cinematicActorBits | 1L << actorId);
                        break;
                    }
                    default:
                        break;
                }
                short keyCount = readShort(var, ptr);
                ptr += 2;
                for (int kIndex = 0; kIndex < keyCount; kIndex++) {
                    short keyTime = readShort(var, ptr);
                    ptr += 2;
                    if (keyTime > trackLen) {
                        trackLen = keyTime;
                    }
                    byte commandSize = var[ptr++];
                    // skip the arguments of each command; the sizes match runCinematicTracks
                    for (int commandIndex = 0; commandIndex < commandSize; commandIndex++) {
                        int commandCode = var[ptr++] & 0xFF;
                        switch (commandCode) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                ptr += 2;
                                break;
                            case 22:
                            case 42:
                            case 103:
                            case 104:
                            case 105:
                                ptr++;
                                continue;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                ptr += 4;
                                continue;
                            case 32:
                            case 102:
                                ptr += 2;
                                continue;
                            case 36:
                                ptr += 2;
                            case 35:
                            case 39:
                                ptr += 2;
                            case 34:
                            case 38:
                                ptr += 2;
                                break;
                            case 37:
                                break;
                            case 101:
                                ptr += 4;
                                continue;
                            default:
                                continue;
                        }
                        ptr += 2;
                    }
                }
                int trackSize = ptr - dataFrom;
                cinematicTracks[cIndex][tCount] = new byte[trackSize + 2];
                System.arraycopy(var, dataFrom, cinematicTracks[cIndex][tCount], 0, trackSize);
            }
            animTableB[cIndex] = trackLen;
        }
        animTableC = new short[cinemaCount];
        for (int i = 0; i < animTableC.length; i++) {
            animTableC[i] = -1;
        }
        animBytes = new byte[cinemaCount];
    }

    private static void clearCinematics() {
        cinematicTracks = null;
        animTableA = null;
        animTableB = null;
        animBytes = null;
        cinematicRunning = false;
    }

    private static void updateCamera() {
        switch (cameraMode) {
            case 0: {
                centerCameraOn(activeUnit.posX, activeUnit.posY);
                int distX = targetCameraX - cameraX;
                int distY = targetCameraY - cameraY;
                if (distX <= -10) {
                    cameraStepX = -10;
                } else if (distX >= 10) {
                    cameraStepX = 10;
                } else {
                    cameraStepX = 0;
                }
                if (distY <= -10) {
                    cameraStepY = -10;
                } else if (distY >= 10) {
                    cameraStepY = 10;
                } else {
                    cameraStepY = 0;
                }
                cameraX += cameraStepX;
                cameraY += cameraStepY;
                break;
            }
            case 1:
                if (!cameraFrozen) {
                    centerCameraOn(activeUnit.posX, activeUnit.posY);
                    cameraStepX = targetCameraX - cameraX;
                    cameraStepY = targetCameraY - cameraY;
                    cameraX += cameraStepX;
                    cameraY += cameraStepY;
                }
                break;
            case 2: {
                if (snapCamera) {
                    centerCameraOn(activeUnit.posX, activeUnit.posY);
                    cameraStepX = 0;
                    cameraStepY = targetCameraY - cameraY;
                    cameraX = targetCameraX;
                    cameraY = targetCameraY;
                    snapCamera = false;
                    cameraMode = 0;
                    break;
                }
                if (Actor.selectedActor.sprite.getFrame() == 11) {
                    if (!Actor.selectedActor.sprite.isFinished()) {
                        return;
                    }
                    Actor.selectedActor.sprite.play(9, -1);
                }
                if (returnTimer > 0) {
                    if (--returnTimer == 0) {
                        setScreen(0, 27, false);
                    }
                    return;
                }
                boolean doneX = Math.abs(cameraX - returnCameraX) < 10 || cameraStepX == 0;
                boolean doneY = Math.abs(cameraY - returnCameraY) < 10 || cameraStepY == 0;
                if (doneX && doneY) {
                    cameraMode = 0;
                    return;
                }
                if (!doneX) {
                    cameraX += cameraStepX;
                }
                if (!doneY) {
                    cameraY += cameraStepY;
                }
                break;
            }
            case 3: {
                boolean doneX = Math.abs(targetCameraX - cameraX) < 10 || cameraStepX == 0;
                boolean doneY = Math.abs(targetCameraY - cameraY) < 10 || cameraStepY == 0;
                if (doneX && doneY) {
                    Actor.selectedActor.sprite.play(11, 1);
                    setScreen(0, 32, false);
                    returnTimer = 6;
                    cameraStepX = -cameraStepX;
                    cameraStepY = -cameraStepY;
                    cameraMode = 2;
                    return;
                }
                if (!doneX) {
                    cameraX += cameraStepX;
                }
                if (!doneY) {
                    cameraY += cameraStepY;
                }
                break;
            }
            default:
                break;
        }
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);

        Animation.setLayerPos(0, cameraX, cameraY);
        Animation.setLayerPos(1, cameraX, cameraY);
        Animation.setLayerPos(2, cameraX, cameraY);
        Animation.setLayerPos(3, cameraX, cameraY);

        Animation.resetLayer(0);
        Animation.resetLayer(1);

        Actor.refreshAll(true);
    }

    public static int getViewX() {
        return cameraX + pointerX;
    }

    public static int getViewY() {
        return cameraY + pointerY;
    }

    // Sets the camera target so that the given fixed-point position is centred on screen.
    static void centerCameraOn(int dx, int dy) {
        targetCameraX = fromFixedRounded(dx);
        targetCameraY = fromFixedRounded(dy);

        targetCameraX -= 120;
        targetCameraY -= 160;

        targetCameraX = clamp(targetCameraX, 0, cameraMaxX);
        targetCameraY = clamp(targetCameraY, 0, cameraMaxY);
    }

    private static int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    protected final void pointerPressed(int x, int y) {
        if (mode == 21) {
            Dialog.onPress(x, y);
            return;
        }
        pointerUp = false;
        pointerDragging = false;
        pointerDown = true;
        pressX = x;
        pressY = y;
        pointerX = x;
        pointerY = y;
        clearKeyStates();
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            if (((Event) touchZones.elementAt(i)).setDirection(x, y)) {
                activeEntry = (Event) touchZones.elementAt(i);
                break;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (mode == 21) {
            Dialog.onRelease(x, y);
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerHeld = false;
        pointerDragging = false;
        pointerDown = false;
        pointerUp = true;
        clearKeyStates();
        activeEntry = null;
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            if (((Event) touchZones.elementAt(i)).setDirection(x, y)) {
                activeEntry = (Event) touchZones.elementAt(i);
                break;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (mode == 21) {
            Dialog.onDrag(x, y);
            return;
        }
        pointerUp = false;
        pointerDragging = true;
        clearKeyStates();
        pointerX = x;
        pointerY = y;
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            if (((Event) touchZones.elementAt(i)).setDirection(x, y)) {
                activeEntry = (Event) touchZones.elementAt(i);
                break;
            }
        }
    }

    public static void addTouchZone(int x, int y, int width, int height, int code) {
        touchZones.addElement(new Event(x, y, width, height, code));
        activeEntry = null;
    }

    public static void clearTouchZones() {
        touchZones.removeAllElements();
        System.gc();
        if (mode != 20) {
            cursorIndex = 0;
        }
        activeEntry = null;
    }

    public static void resetInputFlags() {
        actionPressed = false;
        dragActive = false;
        hasLeftArrow = false;
        activeEntry = null;
    }

    // Stage selection screen: 0 initialises, 1 handles input, 2 draws, 3 stores the cursor.
    private static void runMenuState(int step) {
        if (step == 0) {
            // One zone per row, over its bar as step 2 draws it; the code is the row's index.
            clearTouchZones();
            for (int i = 0; i < labelTable.length; i++)
                addTouchZone(80, 180 - labelTable.length * 17 + i * 35, 80, 20, i);
            cursorIndex = 0;
            setPendingState(2, 0, false);
            cursorMode = 1;
            cursorCol = 0;
            needsRedraw = true;
            saveBuffer = null;
            resetSaveData();
        }

        if (step == 3) {
            flags[2] = cursorIndex;
        }

        if (step == 1) {
            int key = findFirstReleasedKey();

            if (actionPressed && activeEntry != null && activeEntry.code < labelTable.length) {
                cursorIndex = activeEntry.code;
                resetInputFlags();
                key = 5;
                resetLayers();
            }

            if (key == 8 || key == 1) {
                cursorIndex = (cursorIndex - 1 + labelTable.length) % labelTable.length;
            }
            if (key == 14 || key == 2) {
                cursorIndex = (cursorIndex + 1) % labelTable.length;
            }

            if ((key == 18 || key == 11 || key == 5) && cursorIndex >= 0) {
                currentChapter = cursorIndex;
                screenId = 101;
                clearOps();
                clearCinematics();
                cameraX = 0;
                cameraY = 0;
                activeBuffer = colTable;
                followUpState = 18;
                requestState(4);
            } else if (key == 19) {
                menuStep = 4;
                followUpState = 6;
            }

            handleInput(true);
        }

        if (step == 2) {
            drawBackground(screenGraphics);
            setClipRect(0, 0, 240, 320);

            spriteSheets[123].drawString(screenGraphics, lookupString(78), 120, 40, 17);

            int y = 180 - labelTable.length * 17;
            spriteSheets[123].setPalette(0);
            for (int i = 0; i < labelTable.length; i++) {
                if (i == cursorIndex) {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(80, y + i * 35, 80, 20);
                }
                spriteSheets[123].drawString(screenGraphics, (new StringBuffer()).append(lookupString(46)).append(i + 1).toString().toUpperCase(), 120, y + i * 35, 17);
            }

            needsRedraw = false;
        }
    }
    private static int inputStep;
    public static int releasedKey;
    private static boolean keyHeld;
    private static int repeatCount;
    public static int pressCount;
    private static Animation upArrowAnim;
    private static Animation downArrowAnim;
    public static Animation menuAnim;
    public static Animation backButtonAnim;
    public static Animation confirmAnim;
    public static Animation returnAnim;
    public static Animation gameAnim;
    private static Animation levelPickAnim;
    public static Animation upPressAnim;
    public static Animation downPressAnim;
    public static Animation overlayAnim;
    public static int selectedItem;
    public static int storyPosition;
    private static int[] menuTiles;
    private static int firstEntryZone;
    public static boolean active;
    private static int loadedSlot;
    private static boolean reloadPending;
    static boolean screenDirty;
    static boolean reactionCategory;
    private static boolean loadSelected;
    static boolean isDirectFinishing;
    public static int screenParam;
    public static int previousScreenId;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static boolean backPressed;
    public static boolean gameRunning;
    public static boolean confirmAnimActive;
    public static boolean returnAnimActive;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean pointerMoved;
    private static boolean levelPicked;
    static boolean showingDetails;
    static boolean recordLoaded;
    static boolean zonesDirty;
    static int unlockedCount;
    private static int pickedSlot;
    private static int maxScroll;
    private static boolean scrollAtEnd;
    private static long idleTime;
    private static int[] memoryReserve;
    private static boolean canvasVisible;
    private static boolean updating;
    public static String storyText;
    private static int entryPage;
    private static int entryScroll;
    public static short[] storyData;
    public static boolean redrawNeeded;
    private static long lastKeyRepeatTime;
    public static boolean keyRepeating;
    private static int pendingCommand;
    private static long startTime;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;

    private static void runMainMenu(int phase) {
        if (phase == 0) {
            if (upArrowAnim == null) {
                upArrowAnim = new Animation(spriteSheets[119], 0, 0);
            }
            if (downArrowAnim == null) {
                downArrowAnim = new Animation(spriteSheets[119], 0, 0);
            }
            downArrowAnim.play(1, -1);
            upArrowAnim.play(0, -1);
            if (backButtonAnim == null) {
                backButtonAnim = new Animation(spriteSheets[119], 0, 0);
            }

            unlockedLevels = new int[LevelData.entityRecords.length];
            readSaveData(false, false, true);
            unlockedCount = 0;
            //--record the index of the released level
            for (int index = 0; index < LevelData.entityRecords.length; index++) {
                if ((Stats.getSlotFlags(index) & 4) != 0) {
                    unlockedLevels[unlockedCount] = index;
                    unlockedCount++;
                }
            }
            if (unlockedCount > 0 && unlockedCount < 2) {
                maxScroll = 0;
            } else {
                maxScroll = unlockedCount - 1;
            }
            scrollOffset = 0;
            setPendingState(2, -1, false);
            zonesDirty = true;
            scrollAtEnd = false;
            showDialog(0, true);
        }
        if (phase == 1) {
            if (zonesDirty) {
                addTouchZone(0, 0, 240, 320, 213);
                setPendingState(2, 0, false);
                addTouchZone(0, 280, 62, 40, 202);
                if (!showingDetails) {
                    if (unlockedCount > 0) {
                        for (int i = 0; i < 3; i++) {
                            addTouchZone(14, 95 + i * 50, 480, 40, i);
                        }
                        addTouchZone(90, 55, 60, 30, 203);
                        addTouchZone(90, 245, 60, 30, 204);
                    }
                } else {
                    addTouchZone(130, 190, 125, 82, 354);
                    addTouchZone(65, 190, 125, 82, 309);
                }
                zonesDirty = false;
            }
            int key = findFirstReleasedKey();
            if (actionPressed && activeEntry != null && activeEntry.code == 202 && !backPressed) {
                backPressed = true;
                (backButtonAnim = new Animation(spriteSheets[119], 0, 0)).play(6, 1);
                resetInputFlags();
            }
            if (backPressed && backButtonAnim != null) {
                backButtonAnim.update(frameDelta);
            }
            if (!showingDetails) {
                if (upArrowAnim != null) {
                    upArrowAnim.setPosition(120, 70);
                    upArrowAnim.update(frameDelta);
                }
                if (downArrowAnim != null) {
                    downArrowAnim.setPosition(120, 260);
                    downArrowAnim.update(frameDelta);
                }
                if (actionPressed && activeEntry != null && activeEntry.code < 3 && !levelPicked) {
                    if (scrollOffset == maxScroll && unlockedCount % 3 != 0 && activeEntry.code >= unlockedCount % 3) {
                        return;
                    }
                    levelPicked = true;
                    pickedSlot = activeEntry.code;
                    (levelPickAnim = new Animation(spriteSheets[0], 0, 0)).play(47, 1);
                    levelPickAnim.setPosition(14, 95 + activeEntry.code * 50);
                    resetInputFlags();
                } else if (actionPressed && activeEntry != null && activeEntry.code == 203 && !upPressed && scrollOffset > 0) {
                    upPressed = true;
                    (upPressAnim = new Animation(spriteSheets[119], 0, 0)).play(9, 1);
                    upPressAnim.setPosition(120, 70);
                    resetInputFlags();
                } else if (actionPressed && activeEntry != null && activeEntry.code == 204 && !downPressed
                        && scrollOffset < maxScroll) {
                    downPressed = true;
                    (downPressAnim = new Animation(spriteSheets[119], 0, 0)).play(10, 1);
                    downPressAnim.setPosition(120, 260);
                    resetInputFlags();
                }
                if (upPressed && upPressAnim != null) {
                    upPressAnim.update(frameDelta);
                }
                if (downPressed && downPressAnim != null) {
                    downPressAnim.update(frameDelta);
                }
                if (levelPicked && levelPickAnim != null) {
                    levelPickAnim.update(frameDelta);
                }
                if (key == 11 || key == 5 || key == 18 || levelPicked && levelPickAnim != null && levelPickAnim.isFinished()) {
                    levelPicked = false;
                    levelPickAnim = null;
                    resetInputFlags();
                    showingDetails = true;
                    zonesDirty = true;
                    showNotice(17);
                    loadSelected = false;
                }
                if (key == 19 || actionPressed && activeEntry != null && activeEntry.code == 202) {
                    recordLoaded = false;
                    menuStep = 4;
                    backPressed = false;
                    backButtonAnim = null;
                    followUpState = 6;
                    showNotice(18);
                }
                if ((key == 8 || key == 1) && (maxScroll >= 2 || scrollAtEnd)) {
                    scrollOffset = (scrollOffset - 1 + (maxScroll + 1)) % (maxScroll + 1);
                    setScreen(1, 60, false);
                    scrollAtEnd = !scrollAtEnd;
                }
                if ((key == 14 || key == 2) && (maxScroll >= 2 || !scrollAtEnd)) {
                    scrollOffset = (scrollOffset + 1 + (maxScroll + 1)) % (maxScroll + 1);
                    setScreen(1, 60, false);
                    scrollAtEnd = !scrollAtEnd;
                }
            } else {
                if (key == 10 || key == 3 || key == 12 || key == 4) {
                    loadSelected = !loadSelected;
                    setScreen(1, 60, false);
                }
                if ((key == 19 || (key == 11 || key == 5 || key == 18) && !loadSelected
                        || actionPressed && activeEntry != null && activeEntry.code == 354) && confirmAnimActive) {
                    confirmAnim.update(frameDelta);
                }
                if (returnAnimActive) {
                    returnAnim.update(frameDelta);
                }
                if ((key == 11 || key == 5 || key == 18) && !loadSelected
                        || returnAnimActive && returnAnim != null && returnAnim.isFinished()) {
                    showingDetails = false;
                    returnAnimActive = false;
                    returnAnim = null;
                    zonesDirty = true;
                    showNotice(17);
                }
                if ((key == 11 || key == 5 || key == 18) && loadSelected
                        || actionPressed && activeEntry != null && activeEntry.code == 309
                        && (Stats.getSlotFlags(unlockedLevels[scrollOffset + pickedSlot]) & 4) != 0) {
                    menuStep = 1;
                    followUpState = 18;
                    activeBuffer = defaultBuffer;
                    recordLoaded = true;
                    confirmAnimActive = false;
                    confirmAnim = null;
                    showNotice(17);
                    Stats.startLevel(unlockedLevels[scrollOffset + pickedSlot], null, null);
                    setState(102);
                }
                if (key == 19 || actionPressed && activeEntry != null && activeEntry.code == 202) {
                    showingDetails = false;
                    zonesDirty = true;
                    backPressed = false;
                    backButtonAnim = null;
                    showNotice(18);
                }
            }
            handleInput(true);
        }

        if (phase == 2) {
            if (spriteSheets[0] != null) {
                spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0, 0);
                spriteSheets[0].drawFrame(screenGraphics, 147, 120, 0, 0);
            }

            if (!showingDetails) {
                drawBanner(70, 0);

                for (int i = -1; i < 2; i++) {
                    // with one or two levels only the occupied rows are drawn
                    if ((maxScroll != 0 || i == 0)
                            && (maxScroll != 1 || (!scrollAtEnd || i != 1) && (scrollAtEnd || i != -1))) {
                        spriteSheets[0].drawFrame(screenGraphics, i != pickedSlot ? 148 : 149, 14, 95 + (i + 1) * 50, 0);
                        drawText(122, i != pickedSlot ? 2 : 3,
                                lookupString(287 + unlockedLevels[(scrollOffset + i + (maxScroll + 1)) % (maxScroll + 1)]),
                                131, 103 + (i + 1) * 50, 17);
                        drawText(123, i != pickedSlot ? 0 : 2,
                                new StringBuffer().append("")
                                        .append(unlockedLevels[(scrollOffset + i + (maxScroll + 1)) % (maxScroll + 1)] + 1)
                                        .toString(),
                                29, 108 + (i + 1) * 50, 17);
                    }
                }
                if (maxScroll > 0 && (maxScroll >= 2 || scrollAtEnd)) {
                    if (upPressed && upPressAnim != null) {
                        upPressAnim.draw();
                    } else if (!pointerPressed && !pointerDragged || activeEntry == null || activeEntry.code != 203) {
                        upArrowAnim.draw();
                    } else {
                        spriteSheets[119].drawFrame(screenGraphics, 3, 120, 70, 0);
                    }
                }
                if (maxScroll > 0 && (maxScroll >= 2 || !scrollAtEnd)) {
                    if (downPressed && downPressAnim != null) {
                        downPressAnim.draw();
                        return;
                    }
                    if (!pointerPressed && !pointerDragged || activeEntry == null || activeEntry.code != 204) {
                        downArrowAnim.draw();
                        return;
                    }
                    spriteSheets[119].drawFrame(screenGraphics, 5, 120, 260, 0);
                    return;
                }
            } else {
                spriteSheets[119].drawFrame(screenGraphics, 14, 120, 60, 0);
                spriteSheets[119].drawFrame(screenGraphics, 15, 120, 170, 0);
                if ((Stats.getSlotFlags(unlockedLevels[scrollOffset + pickedSlot]) & 4) != 0) {
                    if (loadSelected) {
                        spriteSheets[0].drawFrame(screenGraphics,
                                (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150,
                                65, 190, 0);
                    } else {
                        spriteSheets[0].drawFrame(screenGraphics, 150, 65, 190, 0);
                    }
                    if (confirmAnimActive && confirmAnim != null) {
                        confirmAnim.draw();
                    }
                }
                if (!loadSelected) {
                    spriteSheets[0].drawFrame(screenGraphics,
                            (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152,
                            130, 190, 0);
                } else {
                    spriteSheets[0].drawFrame(screenGraphics, 152, 130, 190, 0);
                }
                if (returnAnimActive && returnAnim != null) {
                    returnAnim.draw();
                }

                int record = unlockedLevels[scrollOffset + pickedSlot];
                int difficult = LevelData.entityRecords[record][7];
                int heightOfNoticeFont = spriteSheets[123].getLineHeight();
                int sec = Integer.parseInt(lookupString(4096 + record * 12));
                drawText(123, 1, lookupString(106 + (difficult << 1)),
                        120, 160 - (heightOfNoticeFont << 1) - 50, 3);
                drawText(123, 0, lookupString(122) + " "
                                + lookupString(123) + ""
                                + (sec < 10 ? 0 : sec / 10 % 10)
                                + "" + (sec < 10 ? sec : sec % 10) + ":",
                        120, 110, 3);

                spriteSheets[123].setLineSpacing(10);
                spriteSheets[123].drawWrapped(screenGraphics,
                        lookupString(sec + 287 - 1),
                        spriteSheets[123].wrapText(lookupString(sec + 287 - 1), 230, 0),
                        120, 160 + (heightOfNoticeFont << 1) - 50,
                        0, 1000, 17);
                spriteSheets[123].reset();
            }
        }
    }

    private void runGameOverScreen(int phase) {
        if (phase == 0) {
            setPendingState(-1, -2, false);
            clearTouchZones();
            addTouchZone(105, 0, 30, 30, 210);
            addTouchZone(0, 0, 50, 40, 201);
            addTouchZone(150, 0, 90, 50, 202);
            if (screenId == 103) {
                addTouchZone(62, 0, 178, 320, 202);
                addTouchZone(0, 40, 62, 280, 202);
            } else if (screenId == 107) {
                isDirectFinishing = true;
            }
            if (gameAnim == null) {
                gameAnim = new Animation(spriteSheets[0], 0, 0);
            }
            activeBuffer = null;
            clearKeyStates();
        }
        if (phase == 1) {
            // Leaving needs key 18 or exitRequested while reactionCategory is false, no Stats
            // work pending and a screen other than 107. Screens 105 and 106, and 102 in game modes
            // 1 to 3, ignore the request.
            if ((findFirstReleasedKey() == 18 && !reactionCategory || exitRequested && !reactionCategory)
                    && Stats.inputBlocked == 0 && screenId != 107) {
                exitRequested = false;
                if (screenId == 102 && (Stats.puzzleCounter == 1 || Stats.puzzleCounter == 2 || Stats.puzzleCounter == 3)) {
                    return;
                }
                if (screenId == 105) {
                    return;
                }
                if (screenId == 106) {
                    return;
                }
                canvasVisible = true;
                updating = false;
                requestState(15);
                gameRunning = false;
                gameAnim = null;
                clearKeyStates();
                if (screenId == 103 && storyData != null) {
                    if (StoryScene.paused) {
                        StoryScene.pendingTable = new short[1000]; //storing last story content
                        System.arraycopy(storyData, 0, StoryScene.pendingTable, 0, SpriteSheet.lineData.length);
                        StoryScene.pendingText = new String(storyText);
                    } else {
                        StoryScene.savedTable = new short[1000];
                        System.arraycopy(storyData, 0, StoryScene.savedTable, 0, SpriteSheet.lineData.length);
                        StoryScene.savedText = new String(storyText);
                        StoryScene.savedIndex = storyPosition;
                    }
                }
                if (isLoadingActive()) {
                    resetLayers();
                    if (loadedSlot >= 0) {
                        reloadPending = true;
                    }
                }

                showNotice(59);
                return;
            }
            // The corner button's animation has run out: the next frame reads the pause request.
            if (exitRequested = cornerPressed && backButton.isFinished()) {
                cornerPressed = false;
            }

            updateScreen();

            // keep a reserve block while memory is being freed, drop it otherwise
            long newIdleTime = Runtime.getRuntime().freeMemory();
            long delta = idleTime - newIdleTime;
            idleTime = newIdleTime;
            if (delta < 0L && delta > -100000L && memoryReserve == null) {
                (memoryReserve = new int[50000])[0] = 0;
                int filled = 1;
                int limit = (memoryReserve.length >> 1) + 1;
                for (; filled < limit; filled <<= 1) {
                    System.arraycopy(memoryReserve, 0, memoryReserve, filled, filled);
                }
                System.arraycopy(memoryReserve, 0, memoryReserve, filled, memoryReserve.length - filled);
            } else if (memoryReserve != null) {
                memoryReserve = null;
            }
        }

        if (phase == 2) {
            drawScreen();
        }
        if (phase == 4) {
            canvasVisible = false;
        }
        if (phase == 5) {
            if (screenId == 105) {
                return;
            }
            canvasVisible = true;
        }
    }

    private void runLevelSelect(int phase) {
        int i;
        if (phase == 0) {
            setTileMap(2, menuTiles, 4);

            removeEntry(86, true);
            removeEntry(81, true);
            addTouchZone(0, 0, 240, 320, 213);
            for (i = 0; i < Math.min(menuEntryCount, menuCountCached); i++) {
                // Zones stack around y 160. With 3 entries the tops are at 109, 164 and 219.
                // menuCountCached still holds its previous value here, because it is set to
                // menuEntryCount only further down.
                addTouchZone(20, (160 - Math.min(menuEntryCount, menuCountCached) * 17) + i * 55, 200, 28, firstEntryZone + i);
            }
            addTouchZone(0, 280, 67, 40, 202);
            // Starts on entry 1 (help) when state 20 set cursorStartHint to 2, otherwise on entry
            // 0. cursorStartHint 1 then puts the pause menu's cursor on its options entry.
            if (cursorStartHint != 2) {
                cursorIndex = 0;
            } else {
                cursorIndex = 1;
            }
            cursorStartHint = 1;
            setPendingState(2, 0, false);
            menuCountCached = menuEntryCount;
            if (backButtonAnim == null) {
                backButtonAnim = new Animation(spriteSheets[119], 0, 0);
            }
            entryPage = 1;
            entryScroll = 0;
            redrawNeeded = true;
        }

        if (phase == 3) {
            flags[2] = cursorIndex;
        }
        if (phase == 1) {
            moveSelection();
            int keyCode = findFirstReleasedKey();

            // The top bit of a hitTable entry marks an entry that cannot be picked. This
            // test passes only when that bit is clear.
            if (actionPressed && activeEntry != null && activeEntry.code > -1 && activeEntry.code < 4 && !pickAnimating
                    && (hitTable[activeEntry.code] & 0x80000000) != Integer.MIN_VALUE) {
                pickAnimating = true;
                cursorIndex = activeEntry.code;
                (pickAnim = new Animation(spriteSheets[119], 0, 0)).play(3, 1);
                resetInputFlags();
                if (cursorIndex != 210) {
                    keyCode = 5;
                }
            } else if (actionPressed && activeEntry != null && activeEntry.code == 202 && !backPressed) {
                backPressed = true;
                backButtonAnim.play(6, 1);
                resetInputFlags();
            }

            if (backPressed) {
                backButtonAnim.update(frameDelta);
            }

            if (cursorIndex >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                if ((hitTable[cursorIndex] & 0xfffffff) == 29) {
                    // The assignment flips soundOptionOn, the sound switch, and the branch is
                    // taken on its new value.
                    if (soundOptionOn = !soundOptionOn) {
                        showNotice(17);
                    } else {
                        resetLayers();
                    }
                    resetInputFlags();
                } else if ((hitTable[cursorIndex] & 0xfffffff) == 79) {
                    menuStep = 4;
                    followUpState = 20;
                    showNotice(17);
                }
            } else if (keyCode == 19) {
                backPressed = false;
                backButtonAnim = null;
                menuStep = 4;
                followUpState = 15;
                showNotice(18);
            }
            handleInput(true);
        }

        if (phase == 2 && (redrawNeeded || exitRequested)) {
            if (spriteSheets[0] != null) {
                spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0, 0);
                drawBanner(78, 0);
            }
            drawEntryList(180);
            setClipRect(0, 0, 240, 320);
        }
    }

    private static void runIntroScreen(int phase) {
        if (phase == 0) {
            setPendingState(-1, -1, false);

            if (replayIntro) {
                Dialog.replay();
            } else {
                Dialog.show(lookupString(36), 0);
            }
        }
        if (phase == 3) {
            replayIntro = false;
            requestState(6);
        }
        if (phase == 1) {
            int id = 0;
            switch (findFirstReleasedKey()) {
                case 1:
                case 8:
                    id = 21;
                    break;
                case 2:
                case 14:
                    id = 32;
                    break;
                case 3:
                case 10:
                    id = 23;
                    break;
                case 4:
                case 12:
                    id = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    id = 25;
                    break;
                case 19:
                    id = 26;
                    break;
                default:
                    break;
            }
            if (Dialog.handleKey(id)) {
                replayIntro = false;
                requestState(6);
            }
        }

        if (phase == 2) {
            Dialog.paint(screenGraphics);
        }

        if (phase == 4) {
            Dialog.setActive(false);
        }
        if (phase == 5) {
            Dialog.setActive(true);
        }
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        pendingCommand = -1;
        firstFrame = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initCanvas();
        gameActionMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        gameActionMap.put(new Integer(-5), new Integer(5));
        gameActionMap.put(new Integer(-1), new Integer(1));
        gameActionMap.put(new Integer(-2), new Integer(2));
        gameActionMap.put(new Integer(-3), new Integer(3));
        gameActionMap.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        lastKeyPressTime = startTime;
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        inputStep = 1;
        lastKey = -1;
        releasedKey = -1;
        keyHeld = false;
        inputEnabled = true;
        repeatCount = 0;
        pressCount = 0;
    }

    // The key checks below fire on a press and then auto-repeat, the first repeat after a 200 ms delay.
    public static boolean checkLeftKey() {
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyDown(10) || isKeyDown(3)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkRightKey() {
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyDown(12) || isKeyDown(4)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkUpKey() {
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyDown(8) || isKeyDown(1)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkDownKey() {
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyDown(14) || isKeyDown(2)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }
	private static boolean hasPending;
	private static int[] subMenuOrder;
	private static byte[][] chapterScripts;
	private static boolean aboutShown;
	private static boolean flagHistory2;
	private static boolean creditsShown;
	private static Graphics activeGraphics = null;
	private static Graphics graphicsOverlay = null;
	static boolean engineSuspended;
	private static long overlayStart;
	private long instanceStamp;
	private static long lastPaintTime;
	private static int accumulatedTime;
	private static int paintedFrames;
	private static byte[] keyState;
	private static byte[] keyStateTimers;
	private static int inputBlockTime;
	private static int keySlotCount = 24;
	static int fixedOne = 256;
	static int segmentIntersectX;
	static int segmentIntersectY;
	private static String localeCode;
	private static InputStream assetStream;
	private static int resourceSource;
	private static byte[] assetBuffer;
	private static int assetOffset;
	private static int streamPosition;
	private static short entryCount;
	private static int[] entryOffsets;
	private static short blockCount;
	private static short[] blockStarts;
	private static int currentBlock;
	static int lastLevel;
	private static boolean entryFlag;
	private static byte[] rmsBuffer;
	private static byte[][] dataBlocks;
	private static int bytesRead = 0;

	public final void hideNotify() {
        if (GameCanvas.isLoadingActive()) {
            GameCanvas.resetLayers();
            if (lastSceneIndex >= 0) {
                hasSavedGame = true;
            }
        }
        pauseEngine();
        this.processMessage(5);
    }

    public final void showNotify() {
        GameCanvas.resetLayers();
        if (lastSceneIndex >= 0) {
            hasSavedGame = true;
        }
        this.resumeEngine();
        this.keyPressed(0);
        this.processMessage(4);
        int value;
        if (hasSavedGame && mode != 15 && mode != 4 && mode != 21) {
            value = Stats.puzzleCounter;
            if (value != 2) {
                value = lastSceneIndex;
                if (value < 10 || value > 14) {
                    showDialog(lastSceneIndex, true);
                } else if (Stats.stage != 0) {
                    showDialog(lastSceneIndex, true);
                }
            }
        }
        GameCanvas.blinkPhase = false;
        if (GameCanvas.mode == 3) {
            eventSubCode = 0;
        } else {
            eventSubCode = 1;
        }
        if (GameCanvas.flagGroup) {
            StoryScene.choiceState = 2;
        }
        Stats.paused = false;
        Stats.firstFrame = true;
        Stats.needsRedraw = true;
    }


	protected final void startThread() {
		if (GameCanvas.lastKeyCode >= 0) {
			return;
		}

		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;

		keyState = new byte[keySlotCount];
		keyStateTimers = new byte[keySlotCount];
		
		long tmpTime = System.currentTimeMillis();
		if (GameCanvas.random == null) {
			GameCanvas.random = new Random(tmpTime);
		} else {
			GameCanvas.random.setSeed(tmpTime);
		}

		GameCanvas.lastKeyCode = 0;
		new Thread(this).start();
	}

	protected static void pauseEngine() {
		if (engineSuspended) {
			return;
		}
		engineSuspended = true;
		Animation.pauseAll();
	}

	protected final void resumeEngine() {
		if (!engineSuspended) {
			return;
		}
		
		GameCanvas.overlayStart = System.currentTimeMillis();
		GameCanvas.lastPaintTime = GameCanvas.overlayStart;
		instanceStamp = GameCanvas.overlayStart;
		engineSuspended = false;
		applyFullScreen();
		GameCanvas.forceRedraw = true;
		if (!paintInProgress)
			GameCanvas.this.repaint();
		GameCanvas.clearKeyStates();
	}

	public final void sizeChanged(int width, int height) {
		GameCanvas.screenWidth = width;
		GameCanvas.screenHeight = height;
	}
	
	private void applyFullScreen() {
        GameCanvas.this.setFullScreenMode(true);

        if (null != display && display.getCurrent() != this) {
            display.setCurrent(GameCanvas.this);
        }
    }

	protected final static void stopThread() {
		GameCanvas.lastKeyCode = -1;
	}

	public final void run() {
		try {
			applyFullScreen();
			paintInProgress = false;
			while (GameCanvas.lastKeyCode >= 0) {
				if (engineSuspended) {
					instanceStamp = Math.min(instanceStamp, System.currentTimeMillis());
					Thread.sleep(1L);
				} else {
					GameCanvas.this.repaint();
					GameCanvas.this.serviceRepaints();
					// pointerUp is a one-frame latch that is copied into actionPressed and
					// cleared. pointerDown and pointerDragging are copied but not cleared here.
					GameCanvas.actionPressed = GameCanvas.pointerUp;
					GameCanvas.hasLeftArrow = GameCanvas.pointerDown;
					GameCanvas.dragActive = GameCanvas.pointerDragging;
                    GameCanvas.pointerUp = false;
					if (GameCanvas.stateChangeRequested) {
						this.processMessage(3);
						GameCanvas.stateChangeRequested = false;
						GameCanvas.running = true;
						GameCanvas.previousState = GameCanvas.mode;
						GameCanvas.mode = GameCanvas.requestedState;
						GameCanvas.requestedState = -1;
					}

					if (GameCanvas.running) {
						GameCanvas.running = false;
						GameCanvas.frameCounter = 0;
						GameCanvas.elapsedTime = 0;
						this.processMessage(0);
					}

					if (GameCanvas.hasPendingAction) {
						if (!GameCanvas.canExit) {
							final int keyCode = findFirstReleasedKey();

							if (GameCanvas.levelIndex == 1
							 && (keyCode == 10 || keyCode == 3 || keyCode == 12 || keyCode == 4)) {
								GameCanvas.eventSubCode = (GameCanvas.eventSubCode + 1) % 2;
								GameCanvas.needsRedraw = true;
								setScreen(1, 60, false);
							}
							final int savedCursor = GameCanvas.cursorIndex;
							if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
								if (GameCanvas.eventCode != 28)
									GameCanvas.showNotice(17);
								switch (mode) {
								case 10:
									this.setTileMap(2, subMenuOrder, 4);
									if (!this.soundEnabled && !this.musicEnabled) {
										removeEntry(86, false);
									} else {
										dialogStep = 2;
										dialogIndex = 0;
									}
									setPendingState(2, 0, false);
									break;
								case 3:
									addTouchZone(0, 0, 240, 320, 0);
									break;
								}

								if (confirmVisible) {
									confirmVisible = false;
									focusSprite = null;
								} else if (GameCanvas.cancelVisible) {
									GameCanvas.cancelVisible = false;
									GameCanvas.cancelButton = null;
								}
								GameCanvas.menuStep = 3;
								GameCanvas.menuNeedsRedraw = true;
							}
							
							if (currentLabel.endsWith(lookupString(92))) {
								this.setTileMap(0, navItemOrder, 3);
								if (!this.soundEnabled)
									removeEntry(95, true);
								if (!this.musicEnabled)
									removeEntry(70, true);
								if (!GameCanvas.cheatActivated) {
									removeEntry(122, true);
									removeEntry(97, true);
								}
								switch (GameCanvas.mode) {
									case 3:
										addTouchZone(0, 0, 240, 320, 0);
										break;
									default:
										break;
								}
								if (Dialog.isShown()) {
									replaceEntry(72, 1610612808);
								} else {
									removeEntry(72, true);
								}
								if (!Dialog.isCancelable()) {
									removeEntry(75, true);
								} else {
									replaceEntry(75, 536870987);
								}

								GameCanvas.menuStep = 3;
								GameCanvas.menuNeedsRedraw = true;
							}

							if (GameCanvas.levelIndex == 1 && GameCanvas.gameOver && keyCode == 19) {
								GameCanvas.menuNeedsRedraw = true;
								GameCanvas.menuStep = 3;
								GameCanvas.showNotice(18);
								GameCanvas.eventSubCode = 2;
							}

							GameCanvas.handleInput(true);
							GameCanvas.cursorIndex = savedCursor;
						}

						if (!GameCanvas.hasPendingAction) {
							GameCanvas.clearKeyStates();
							this.processMessage(1);
						}
					} else {
						this.processMessage(1);
					}

					GameCanvas.frameCounter++;
					GameCanvas.elapsedTime += frameDelta;
					Animation.updateAll();
					GameCanvas.forceRedraw = false;
					
					final long tmpTime = System.currentTimeMillis();
					instanceStamp = Math.min(instanceStamp, tmpTime);
					Thread.sleep(Math.max(1, frameDelay - (tmpTime - instanceStamp)));
					instanceStamp = System.currentTimeMillis();
				}
			}
		} catch (Exception belowNumber) {
			GameCanvas.lastKeyCode = -1;
		}

		keyState = null;
		keyStateTimers = null;
		GameCanvas.dataBlocks = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		GameCanvas.graphicsOverlay = graphics;
		// paintInProgress blocks a nested paint while one is in progress, and nothing is drawn while
		// suspended.
		if (engineSuspended || paintInProgress) {
			return;
		}
		paintInProgress = true;

		for (int idx = 0; idx < keySlotCount; idx++) {
			keyState[idx] = keyStateTimers[idx];

			if (keyStateTimers[idx] != 0) {
				if (keyStateTimers[idx] < 0) {
					keyStateTimers[idx] = 0;
				} else if (keyStateTimers[idx] < 126) {
					keyStateTimers[idx]++;

					if (idx >= 18) {
						keyStateTimers[idx] = (byte)(-keyStateTimers[idx]);
					}
				}
			}
		}

		// inputBlockTime is a countdown in milliseconds during which all input is discarded.
		// Integer.MAX_VALUE blocks input until inputBlockTime is reset.
		if (inputBlockTime > 0) {
			if (inputBlockTime != Integer.MAX_VALUE) {
				inputBlockTime -= frameDelta;
			}

			GameCanvas.clearKeyStates();
		}
		
		long tmpTime = System.currentTimeMillis();
		overlayStart = tmpTime;
		GameCanvas.frameDelta = (int) (tmpTime - lastPaintTime);
		
		
		if (GameCanvas.frameDelta < 0) {
			GameCanvas.frameDelta = 0;
		}

		if (GameCanvas.frameDelta > 1000) {
			GameCanvas.frameDelta = 1000;
		}

		lastPaintTime = overlayStart;
		accumulatedTime += GameCanvas.frameDelta;
		paintedFrames++;
		
		try {
			GameCanvas.activeGraphics = graphics;
			GameCanvas.screenGraphics = graphics;
			
			if (GameCanvas.findFirstReleasedKey() > 0)
				GameCanvas.idleTime = 0;
			
			if (GameCanvas.hasPendingAction) {
				if (GameCanvas.needsRedraw || GameCanvas.forceRedraw) {
					this.processMessage(2);
					GameCanvas.needsRedraw = false;
				}

				final int boxHeight = GameCanvas.menuHeight + 32;
				
				if (spriteSheets[1] == null) {
					setResourcePath("/7");
					spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
					closeResourceAndGc();
				}

				if (GameCanvas.levelIndex == 0) {
					GameCanvas.fillCacheColor(-1);
					GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 15, 160 - (boxHeight >> 1), 210, boxHeight);
					GameCanvas.screenGraphics.setColor(-1);
					drawRectangle(15, 160 - (boxHeight >> 1), 210, boxHeight);
					spriteSheets[123].drawString(GameCanvas.screenGraphics, currentLabel, 120, 165, 3);
				} else if (GameCanvas.levelIndex == 1) {
					final int size = boxHeight + 102;

						if (spriteSheets[1] != null)
							spriteSheets[1].drawFrame(GameCanvas.screenGraphics, 1, 0, 0, 0);
                        spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 120, 160 - (size >> 1) - 35, 0);
                        int textY = 160 - (size >> 1) + 16 + (GameCanvas.menuHeight >> 1);
                        textWidths = spriteSheets[123].wrapText(currentLabel, 220, 0);
                        spriteSheets[123].setLineSpacing(10);
                        spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, currentLabel, textWidths, 120, textY, 0, 999, 3);
                        spriteSheets[123].reset();
                        int bottomY = textY + (GameCanvas.menuHeight >> 1) + 16 + 35;
                        int leftFrame;
                        // The highlighted button blinks every 512 ms.
                        if (GameCanvas.eventSubCode == 0) {
                        	if ((System.currentTimeMillis() & 512L) != 0) {
                        		leftFrame = 151;
                        	} else {
                        		leftFrame = 150;
                        	}
                        } else {
                            leftFrame = 150;
                        }
                        spriteSheets[0].drawFrame(GameCanvas.screenGraphics, leftFrame, 65, 160, 0);
                        
                        if (confirmVisible && focusSprite != null) {
                        	focusSprite.draw();
                        }
                        
                        final int rightFrame;
                        if (GameCanvas.eventSubCode == 1) {
                            rightFrame = ((System.currentTimeMillis() & 512L) != 0) ? 153 : 152;
                        } else {
                            rightFrame = 152;
                        }
                        spriteSheets[0].drawFrame(GameCanvas.screenGraphics, rightFrame, 131, 160, 0);
                        
                        if (cancelVisible && cancelButton != null) {
                        	cancelButton.draw();
                        }
                        spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 120, bottomY + (size >> 1) - 10, 0);
				} 

				final int savedKey = GameCanvas.lastKey2;
				final int savedAction = GameCanvas.lastAction;
				final boolean savedPending = GameCanvas.hasPending;

				if (GameCanvas.levelIndex == 1) {
					if (gameOver) {
						setPendingState(2, 0, true);
					} else {
						setPendingState(-1, 0, true);
					}
				} else {
					setPendingState(-1, 1, true);
				}
				drawHud();
				setPendingState(savedAction, savedKey, savedPending);
			} else {
				this.processMessage(2);
				drawHud();
			}
		} catch (Exception belowNumber) {
			GameCanvas.lastKeyCode = -1;
		}
		paintInProgress = false;
		GameCanvas.graphicsOverlay = null;
	}

	private static void noOp(int value) { }

	protected final void keyPressed(int keyCode) {
		byte index = getKeyState(keyCode);
		if (keyStateTimers == null) {
			return;
		}

		if (keyStateTimers[index] > 0) {
			return;
		}

		if (keyStateTimers[index] < 0) {
			keyStateTimers[index] = 0;
		}

		if (keyStateTimers[index] < 126) {
			keyStateTimers[index] = (byte)(keyStateTimers[index] + 1);
		}
	}

	protected final void keyReleased(int keyCode) {
    	byte index = getKeyState(keyCode);
    	if (keyStateTimers == null) {
			return;
		}
    	if (keyStateTimers[index] > 0) {
    		keyStateTimers[index] = (byte)(-keyStateTimers[index]);
    	}
    }

	
	private static void setKeyMapping(final boolean flag, final int keyCode, int keyIndex) {
		final Integer value = new Integer(keyCode);
		final Integer previous = (Integer)keyCodeMap.get(value);
		if (previous != null) {
			keyCodeMap.remove(value);
		}
		keyCodeMap.put(value, new Integer(keyIndex));
	}

	/**
	 * Maps a platform key code to a keyState slot. keyCodeMap is checked before gameActionMap, so
	 * setKeyMapping entries override gameActionMap. Unmapped codes, and any call before keyCodeMap exists,
	 * give slot 0, so they all share that slot.
	 */
	private static byte getKeyState(final int keyCode) {
        final Integer value = new Integer(keyCode);
        byte byteValue = 0;
        if (GameCanvas.keyCodeMap == null) {
            return byteValue;
        }
        Integer mapped = (Integer)GameCanvas.keyCodeMap.get(value);
        if (mapped != null) {
            byteValue = mapped.byteValue();
            return byteValue;
        }
        mapped = (Integer)GameCanvas.gameActionMap.get(value);
        if (mapped != null) {
            byteValue = mapped.byteValue();
            return byteValue;
        }
        return byteValue;
    }


	public final static void clearKeyStates() {
		if (keyState == null || keyStateTimers == null) {
			return;
		}

		for (int index = 0; index < keySlotCount; ++index) {
			keyState[index] = 0;
			keyStateTimers[index] = 0;
		}
	}

	public final static boolean isKeyDown(final int keyIndex) {
		if (keyState[keyIndex] > 0) {
			return true;
		}

		return false;
	}

	public static int findFirstPressedKey() {
		int slot = GameCanvas.keySlotCount;

		while (--slot >= 0) {
			if (GameCanvas.keyState[slot] == 1) {
				return slot;
			}
		}

		return -1;
	}

	public static int findFirstReleasedKey() {
		int slot = GameCanvas.keySlotCount;

		while (--slot >= 0) {
			if (GameCanvas.keyState[slot] < 0) {
				return slot;
			}
		}

		return -1;
	}

	static final int toFixed(final int value) {
		return value << 8;
	}

	static final int fromFixedRounded(final int value) {
		return value + (GameCanvas.fixedOne >> 1) >> 8;
	}

	private static boolean sameSign(final long first, final long second) {
		return (first ^ second) >= 0L;
	}

	// Returns 1 and stores the crossing point in segmentIntersectX/Y when the segments
	// (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross, -1 when they are parallel and touch, else 0.
	static int segmentIntersect(final int x1, final int y1, final int x2, final int y2,
			final int x3, final int y3, final int x4, final int y4) {
		final long dx1 = x2 - x1;
		final long dx2 = x3 - x4;
		int minX;
		int maxX;
		if (dx1 < 0L) {
			minX = x2;
			maxX = x1;
		} else {
			maxX = x2;
			minX = x1;
		}
		if (dx2 > 0L) {
			if (maxX < x4 || x3 < minX) {
				return 0;
			}
		} else if (maxX < x3 || x4 < minX) {
			return 0;
		}
		final long dy1 = y2 - y1;
		final long dy2 = y3 - y4;
		int minY;
		int maxY;
		if (dy1 < 0L) {
			minY = y2;
			maxY = y1;
		} else {
			maxY = y2;
			minY = y1;
		}
		if (dy2 > 0L) {
			if (maxY < y4 || y3 < minY) {
				return 0;
			}
		} else if (maxY < y3 || y4 < minY) {
			return 0;
		}
		final long offsetX = x1 - x3;
		final long offsetY = y1 - y3;
		final long alpha = dy2 * offsetX - dx2 * offsetY;
		final long denominator = dy1 * dx2 - dx1 * dy2;
		if (denominator > 0L) {
			if (alpha < 0L || alpha > denominator) {
				return 0;
			}
		} else if (alpha > 0L || alpha < denominator) {
			return 0;
		}
		final long beta = dx1 * offsetY - dy1 * offsetX;
		if (denominator > 0L) {
			if (beta < 0L || beta > denominator) {
				return 0;
			}
		} else if (beta > 0L || beta < denominator) {
			return 0;
		}
		if (denominator == 0L) {
			return -1;
		}
		final long numeratorX = alpha * dx1;
		final long roundX = sameSign(numeratorX, denominator) ? (denominator >> 1) : (-denominator >> 1);
		segmentIntersectX = (int)(x1 + (numeratorX + roundX) / denominator);
		final long numeratorY = alpha * dy1;
		final long roundY = sameSign(numeratorY, denominator) ? (denominator >> 1) : (-denominator >> 1);
		segmentIntersectY = (int)(y1 + (numeratorY + roundY) / denominator);
		return 1;
	}

	private static int fixedDivide(final int value, final int divisor) {
		return (int)(((long) value << 8 << 1) / divisor + 1L) >> 1;
	}

	static final int absValue(final int value) {
		return Math.abs(value);
	}

	// Reads the table of entry offsets for the current block.
	private static void readOffsetTable() {
		int count;
		if (GameCanvas.currentBlock == GameCanvas.blockCount - 1) {
			count = entryCount - GameCanvas.blockStarts[GameCanvas.currentBlock];
		} else {
			count = GameCanvas.blockStarts[GameCanvas.currentBlock + 1] - GameCanvas.blockStarts[GameCanvas.currentBlock];
		}
		GameCanvas.entryOffsets = new int[count + 1];
		for (int index = 0; index < count + 1; ++index) {
			GameCanvas.entryOffsets[index] = ((readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF)
					<< 8 | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24));
		}
	}

	static final void setResourcePath(final String path) {
		GameCanvas.resourceSource = 1;
		if (GameCanvas.localeCode != null && path != null && path.compareTo(GameCanvas.localeCode) == 0) {
			return;
		}
		closeResourceAndGc();
		GameCanvas.localeCode = path;
		GameCanvas.assetBuffer = null;
		GameCanvas.assetOffset = 0;
		GameCanvas.assetStream = openResourceStream(GameCanvas.localeCode);
		GameCanvas.entryCount = (short)readUnsignedShort();
		GameCanvas.blockStarts = new short[GameCanvas.blockCount = (short)readUnsignedShort()];
		for (int index = 0; index < GameCanvas.blockCount; ++index) {
			GameCanvas.blockStarts[index] = (short)readUnsignedShort();
		}
		GameCanvas.currentBlock = 0;
		readOffsetTable();
	}

	private static InputStream openResourceStream(final String path) {
		InputStream resourceAsStream = null;
		if (GameCanvas.resourceSource == 3) {
			resourceAsStream = new ByteArrayInputStream(assetBuffer, assetOffset, assetBuffer.length - assetOffset);
		} else if (GameCanvas.resourceSource != 2 && GameCanvas.resourceSource == 1) {
			resourceAsStream = "".getClass().getResourceAsStream(path);
		}
		return resourceAsStream;
	}

	static final void closeResourceAndGc() {
		closeResource();
		if (GameCanvas.resourceSource == 3) {
			GameCanvas.assetBuffer = null;
		}
		System.gc();
	}

	private static final void closeResource() {
		if (assetStream != null) {
			try {
				GameCanvas.assetStream.close();
			} catch (Exception ex) {}
			
			GameCanvas.assetStream = null;
		}
		// streamPosition counts bytes read from the open stream, so it restarts at 0 with each new
		// stream.
		GameCanvas.streamPosition = 0;
	}
	
	private static int seekToBlock(final int index) {
		int block = GameCanvas.blockCount - 1;
		while (block >= 0 && GameCanvas.blockStarts[block] > index) {
			--block;
		}
		if (GameCanvas.currentBlock != block) {
			GameCanvas.currentBlock = block;
			closeResourceAndGc();
			if (GameCanvas.currentBlock == 0) {
				final String savedLocale = GameCanvas.localeCode;
				GameCanvas.localeCode = null;
				setResourcePath(savedLocale);
			} else {
				GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
				readOffsetTable();
			}
		} else if (GameCanvas.assetStream == null) {
			if (GameCanvas.currentBlock == 0) {
				final String savedLocale = GameCanvas.localeCode;
				GameCanvas.localeCode = null;
				setResourcePath(savedLocale);
			} else {
				GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
			}
		}
		final int entry = index - GameCanvas.blockStarts[GameCanvas.currentBlock];
		
		final int start = GameCanvas.entryOffsets[entry];
		final int length = GameCanvas.entryOffsets[entry + 1] - GameCanvas.entryOffsets[entry];
		int skip = start;
		if (GameCanvas.streamPosition != skip) {
			if (GameCanvas.streamPosition > skip) {
				closeResource();
				if (GameCanvas.currentBlock == 0) {
					GameCanvas.assetStream = openResourceStream(GameCanvas.localeCode);
				} else {
					GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
				}
			} else {
				skip -= GameCanvas.streamPosition;
			}
			skipBytes(skip);
		}
		GameCanvas.entryFlag = false;
		if (length > 0) {
			GameCanvas.lastLevel = (readUnsignedByte() & 0xFF);
			return length - 1;
		}
		return length;
	}

	static final byte[] readBlock(final int index) {
		final byte[] array = new byte[seekToBlock(index)];
		readFully(array, 0, array.length);
		return array;
	}

	private static void skipBytes(int count) {
		if (count == 0) {
			return;
		}
		if (GameCanvas.resourceSource == 3) {
			GameCanvas.streamPosition += count;
			try {
				long skip;
				while (count > 0) {
					skip = GameCanvas.assetStream.skip(count);
					count -= (int)skip;
				}
			} catch (Exception ex) {}
			return;
		}
		// Other sources are skipped by reading into a 256-byte scratch buffer, and readFully
		// advances streamPosition for those reads.
		if (GameCanvas.rmsBuffer == null) {
			GameCanvas.rmsBuffer = new byte[256];
		}
		while (count > 256) {
			readFully(GameCanvas.rmsBuffer, 0, 256);
			count -= 256;
		}
		if (count > 0) {
			readFully(GameCanvas.rmsBuffer, 0, count);
		}
	}

	/**
	 * A failed read returns 0 and still advances streamPosition. Callers mask with 0xFF, so -1 at
	 * end of stream reads as 255.
	 */
	private static int readUnsignedByte() {
		int read = 0;
		try {
			read = assetStream.read();
		} catch (Exception ex) {}
		++GameCanvas.streamPosition;
		return read;
	}

	private static int readUnsignedShort() {
		return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
	}

	// The offset argument is not used; reading always starts at index 0 of the buffer.
	private static int readFully(final byte[] buffer, final int offset, final int length) {
		int position = 0;
		int remaining = length;
		try {
			while (remaining > 0) {
				final int read = GameCanvas.assetStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		} catch (Exception ex) {}
		// streamPosition advances by the full requested length even if reading stopped early.
		GameCanvas.streamPosition += length;
		return length;
	}

	private static Object readObject(final int index) {
		seekToBlock(index);
		// readObject reports its reads through bytesRead, which is added to streamPosition
		// afterwards to keep the position in step.
		bytesRead = 0;
		final Object object = readObject(GameCanvas.assetStream);
		GameCanvas.streamPosition += bytesRead;
		return object;
	}

	// The entry is a short[][] sheet. palettes (a bit mask) and the two flags are not used: the
	// sheet data carries no art, frames draw blank.
	static SpriteSheet loadSpriteSheet(int entry, int palettes, boolean keep, boolean cache) {
		return new SpriteSheet((short[][]) readObject(entry));
	}
	public static int timer;
	private static int[] valueTable;
	private static int[] indexTable;
	private static byte[][] byteBlocks;
	private static byte[][] packedData;
	private static String textEncoding = "UTF-8";
	private static int[] slotIndices;
	private static byte[][] textData;
	private static int[] textCounts;
	private static String[][] textLines;

	private static String langEnglish = "EN";
	private static String langGerman = "DE";
	private static String langFrench = "FR";
	private static String langItalian = "IT";
	private static String langSpanish = "ES";
	private static String langBrazilian = "BR";
	private static String langPortuguese = "PT";
	private static String langJapanese = "JP";
	private static String langChinese = "CN";
	private static String langKorean = "KR";
	private static String langRussian = "RU";
	private static String langTurkish = "TR";
	private static String langPolish = "PL";
	private static String langCzech = "CZ";
	private static String langDutch = "NL";
	private static int fillColor;
	private static int[] fillColorBuffer;

	/**
	 * Load data from the game's data file.
	 * @param fileName the path of the data file
	 */
	private static void loadPackedData(String fileName)
	{
		if (packedData == null)
		{
			InputStream previousStream = assetStream;
			int count;
			int length;

			assetStream = openResourceStream(fileName);

			count = readUnsignedByte();

			packedData = new byte[count][];

			for (int i = 0; i < count; i++)
			{
				length = readUnsignedByte();
				packedData[i] = new byte[length];
				readFully(packedData[i], 0, length);
			}

			try
			{
				assetStream.close();
			} catch (Exception e)
			{
			}

			assetStream = previousStream;
		}
	}

	/**
	 * Get a string at the selected index from the game's data file.
	 * @param index the index of the wanted string
	 * @return the selected string
	 */
	static String readArchiveString(int index)
	{
		if (index >= packedData.length)
		{
			return "";
		}
		else
		{
			try
			{
				return new String(packedData[index], "UTF-8");
			} catch (Exception e)
			{
				return "";
			}
		}
	}

	/**
	 * Get screen width.
	 * @return the screen width
	 */
	static final int getScreenWidth()
	{
		return screenWidth;
	}

	/**
	 * Get screen height.
	 * @return the screen height
	 */
	static final int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * Clean game's memory.
	 */
	static final void freeResources()
	{
		System.gc();
	}

	/**
	 * Set drawing color.
	 * @param color the wanted color
	 */
	static final void setDrawColor(int color)
	{
		screenGraphics.setColor(color);
	}

	/**
	 * Set drawing color.
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 */
	private static void setDrawColorRgb(int r, int g, int b)
	{
		screenGraphics.setColor(0xff000000 | r << 16 | g << 8 | b);
	}

	/**
	 * Set clip for drawing.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void setClipRect(int x, int y, int width, int height)
	{
		replaceClip(screenGraphics, x, y, width, height);
	}

	/**
	 * Get clip X coord.
	 * @return the clip X coord
	 */
	static final int getClipX(Graphics graphics)
	{
		return graphics.getClipX();
	}

	/**
	 * Get clip Y coord.
	 * @return the clip Y coord
	 */
	static final int getClipY(Graphics graphics)
	{
		return graphics.getClipY();
	}

	/**
	 * Get clip width.
	 * @return the clip width
	 */
	static final int getClipWidth(Graphics graphics)
	{
		return graphics.getClipWidth();
	}

	/**
	 * Get clip height.
	 * @return the clip height
	 */
	static final int getClipHeight(Graphics graphics)
	{
		return graphics.getClipHeight();
	}

	/**
	 * Intersect the actual clip with a selected one.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void intersectClip(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Modify the actual clip.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void replaceClip(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Check the graphics context.
	 * @param graphics 
	 * @return true if not null
	 */
	static final boolean isNotNull(Graphics graphics)
	{
		return (graphics != null);
	}

	/**
	 * Draw a line on screen.
	 * @param x1 the X coord. of the first point
	 * @param y1 the Y coord. of the first point
	 * @param x2 the X coord. of the second point
	 * @param y2 the Y coord. of the second point
	 */
	static final void drawLineOnScreen(int x1, int y1, int x2, int y2)
	{
		drawLine(screenGraphics, x1, y1, x2, y2);
	}

	/**
	 * Draw a line.
	 * @param graphics 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fill a full-width band using screen graphics context
	 * (the X coord. and the width are not used).
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void drawHorizontalLine(int x, int y, int width, int height)
	{
		fillRect(screenGraphics, 0, y, 240, height);
	}

	/**
	 * Fill a rectangle using a selected graphics context.
	 * @param graphics
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void fillRect(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Draw a rectangle using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void drawRectangle(int x, int y, int width, int height)
	{
		screenGraphics.drawRect(x, y, width, height);
	}

	/**
	 * Draw a filled arc using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param startAngle the starting angle
	 * @param arcAngle the angular extent of the arc
	 */
	static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		screenGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Draw an arc using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param startAngle the starting angle
	 * @param arcAngle the angular extent of the arc
	 */
	static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		screenGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Draw a string using screen graphics context.
	 * @param text the string to draw
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param anchor not used; the text is always anchored top-left
	 */
	static final void drawText(String text, int x, int y, int anchor)
	{
		int textAnchor = Graphics.TOP | Graphics.LEFT;

		if ((textAnchor & Graphics.VCENTER) != 0)
		{
			textAnchor &= ~Graphics.VCENTER;
			textAnchor |= Graphics.BASELINE;
		}
		try
		{
			screenGraphics.drawString(text, x, y, textAnchor);
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Draw an image.
	 * @param graphics the context where the image will be drawn
	 * @param image the image to draw
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param anchor the anchor (left justify, centered, etc...)
	 */
	static final void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor)
	{
		try
		{
			graphics.drawImage(image, x, y, anchor);
		} catch (Exception exception)
		{
		}
	}

	/**
	 * Fill a triangle using screen graphics context.
	 * @param x1 the X coord. of the first point
	 * @param y1 the Y coord. of the first point
	 * @param x2 the X coord. of the second point
	 * @param y2 the Y coord. of the second point
	 * @param x3 the X coord. of the third point
	 * @param y3 the Y coord. of the third point
	 */
	static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Create an image from RGB data.
	 * @param rgbdata RGB data
	 * @param width the image width
	 * @param height the image height
	 * @param processAlpha
	 * @return the selected image
	 */
	static final Image createRgbImage(int[] rgbdata, int width, int height, boolean processAlpha)
	{
		Image image;
		image = Image.createRGBImage(rgbdata, width, height, processAlpha);
		return image;
	}

	/**
	 * Draw RGB data without transformation.
	 * @param graphics the context where the data will be drawn
	 * @param pixels RGB data
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord. on the target
	 * @param y the Y coord. on the target
	 * @param width the width of the region
	 * @param height the height of the region
	 * @param processAlpha
	 */
	static final void applyEffects(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) 
	{
		applyEffects(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha, true, 0);
	}

	/**
	 * Draw RGB data, applying a transformation first.
	 * @param graphics the context where the data will be drawn
	 * @param pixels RGB data
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord. on the target
	 * @param y the Y coord. on the target
	 * @param width the width of the region
	 * @param height the height of the region
	 * @param processAlpha
	 * @param reserved not used
	 * @param transform the transformation type to apply
	 */
	static final void applyEffects(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform) 
	{
		if (transform != 0)
		{
			// Transforms with bit 4 set swap the region's dimensions
			if ((transform & 4) != 0)
			{
				int swap = width;
				width = height;
				height = swap;
				scanLength = width;
			}
			pixels = SpriteSheet.transform(pixels, width, height, transform);
		}
		if (graphics == activeGraphics)
		{
			drawRgbClipped(graphics, screenWidth, screenHeight, pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
			return;
		}
		drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
	}

	private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] pixels, int scanLength, int startX, int startY, int x, int y, int width, int height, boolean processAlpha)
	{
		int offset = startX + startY * scanLength;
		
		// Clip manually against the target bounds when drawing to the active context
		if (graphics == activeGraphics)
		{
			if (x >= limitX || x + width <= 0 || y >= limitY || y + height <= 0) return;
			if (x <= 0)
			{
				offset -= x;
				width += x;
				x = 0;
			}
			if (x + width >= limitX) width = limitX - x;
			if (y + height >= limitY) height = limitY - y;
			if (y <= 0)
			{
				offset -= y * scanLength;
				height += y;
				y = 0;
			}
		}
		graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
	}

	/**
	 * Get RGB data from image (fill pixels array).
	 * @param image the wanted image
	 * @param rgbdata where RGB data will be saved
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	public static final void getImageRgb(Image image, int[] rgbdata, int offset, int scanLength, int x, int y, int width, int height)
	{
		image.getRGB(rgbdata, offset, scanLength, x, y, width, height);
	}

	/**
	 * Deserialize an object from the data file.
	 * @param stream the stream using to read data
	 * @return the deserialized object
	 */
	private static Object readObject(InputStream stream)
	{
		int flags;
		int elementSize;
		int type;
		int count;
		Object object = null;

		try
		{
			elementSize = (flags = readUnsignedByte(stream)) >> 4; // Stored element size
			type = flags & 7; // Array type

			// Bit 3 selects a 16-bit length
			if ((flags & 8) != 0)
			{
				count = readUnsignedShort(stream);
			}
			else
			{
				count = readUnsignedByte(stream);
			}

			switch (type)
			{
				case 0: // BYTE
				{
					byte[] data = new byte[count];

					for (int i = 0; i < count; i++)
					{
						data[i] = (byte) readUnsignedByte(stream);
					}

					object = data; // byte[]
				}
				break;

				case 1: // SHORT
				{
					short[] data = new short[count];

					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (byte) readUnsignedByte(stream);
						}
					}
					else
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (short) readUnsignedShort(stream);
						}
					}

					object = data; // short[]
				}
				break;

				case 2: // INT
				{
					int[] data = new int[count];

					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (byte) readUnsignedByte(stream);
						}
					}
					else if (elementSize == 1)
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (short) readUnsignedShort(stream);
						}
					}
					else
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = readInt(stream);
						}
					}

					object = data; // int[]
				}
				break;

				default: // Nested arrays
				{
					Object[] data;

					switch (type & 3)
					{
						case 0: // BYTE
							if (elementSize == 2)
							{
								data = new byte[count][];
							}
							else
							{
								data = new byte[count][][];
							}
						break;

						case 1: // SHORT
							if (elementSize == 2)
							{
								data = new short[count][];
							}
							else
							{
								data = new short[count][][];
							}
						break;

						default: // INT
							if (elementSize == 2)
							{
								data = new int[count][];
							}
							else
							{
								data = new int[count][][];
							}
						break;
					}

					for (int i = 0; i < count; i++)
					{
						data[i] = readObject(stream);
					}

					object = data;
				}
			}
		}
		catch (Exception ex)
		{
		}

		return object;
	}

	/**
	 * Read an unsigned byte from input stream.
	 * @param stream the stream
	 * @return the unsigned byte
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readUnsignedByte(InputStream stream) throws IOException
	{
		int value;

		if ((value = stream.read()) >= 0)
		{
			bytesRead++;
		}

		return value;
	}

	/**
	 * Read an unsigned short (16 bits) from input stream.
	 * @param stream the stream
	 * @return the unsigned short (16 bits)
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readUnsignedShort(InputStream stream) throws IOException
	{
		return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8;
	}

	/**
	 * Read an int (32 bits) from input stream.
	 * @param stream the stream
	 * @return the int (32 bits)
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readInt(InputStream stream) throws IOException
	{
		return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8 | ((readUnsignedByte(stream) & 255) << 16 | (readUnsignedByte(stream) & 255) << 24);
	}

	/**
	 * Read an array of bytes from input stream.
	 * @param stream the stream
	 * @param buffer the buffer where bytes will be saved
	 * @param off not used; reading always starts at index 0
	 * @param len length to read
	 * @return bytes read
	 */
	private static int readBytes(InputStream stream, byte[] buffer, int off, int len)
	{
		int reads = 0;
		int total = len;

		try
		{
			while (total > 0)
			{
				int read = stream.read(buffer, reads, total);
				total -= read;
				reads += read;
			}
		}
		catch (Exception ex)
		{
		}

		bytesRead += len;
		return len;
	}

	/**
	 * Get language code.
	 * @param code the language index
	 * @return the 2 chars country code
	 */
	private static String getLanguageCode(int code)
	{
		switch (code)
		{
			case 0:// English
			return langEnglish;

			case 1:// German
			return langGerman;

			case 2:// French
			return langFrench;

			case 3:// Italian
			return langItalian;

			case 4:// Spanish
			return langSpanish;

			case 5:// Brazilian
			return langBrazilian;

			case 6:// Portuguese
			return langPortuguese;

			case 7:// Japanese
			return langJapanese;

			case 8:// Chinese
			return langChinese;

			case 9:// Korean
			return langKorean;

			case 10:// Russian
			return langRussian;

			case 11:// Turkish
			return langTurkish;

			case 12:// Polish
			return langPolish;

			case 13:// Czech
			return langCzech;

			case 14:// Dutch
			return langDutch;
		}

		return null;
	}

	/**
	 * Load text table from the game's data file.
	 * @param fileName the path of the data file
	 * @param slot the text slot to fill
	 */
	private static void loadTextSlot(String fileName, int slot)
	{
		unloadTextSlot(slot);
		setResourcePath(fileName);
		seekToBlock(slot);

		if (slotIndices == null)
		{
			slotIndices = new int[32];

			for (int i = 0; i < 32; i++)
			{
				slotIndices[i] = -1;
			}

			textData = new byte[32][];
			textOffsets = new int[32][];
			textCounts = new int[32];
			textLines = new String[32][];
		}

		slotIndices[slot] = readTextBlock(assetStream);
		closeResourceAndGc();
		buildTextLines(slotIndices[slot]);
	}

	/**
	 * Load text table from the game's data file (part of this file).
	 * @param stream the stream using to read data in the game's data file
	 * @return the index of the table that was read
	 */
	private static int readTextBlock(InputStream stream)
	{
		int slot = 0;

		try
		{
			slot = readUnsignedByte(stream);
			textCounts[slot] = readInt(stream);

			if (textCounts[slot] > 2048)
			{
				textCounts[slot] = 2048;
			}

			textOffsets[slot] = new int[textCounts[slot] + 1];

			for (int i = 1; i < (textCounts[slot] + 1); i++)
			{
				textOffsets[slot][i] = readInt(stream);
			}

			textData[slot] = new byte[textOffsets[slot][textCounts[slot]]];
			readBytes(stream, textData[slot], 0, textData[slot].length);
		}
		catch (Exception exception)
		{
		}

		return slot;
	}

	/**
	 * Reload text slot.
	 * @param fileName
	 * @param slot
	 */
	private static void reloadTextSlot(String fileName, int slot)
	{
		if (slotIndices == null || textData == null)
		{
			return;
		}

		setResourcePath(fileName);
		seekToBlock(slot);
		slotIndices[slot] = readTextBlock(assetStream);
		closeResourceAndGc();
		buildTextLines(slotIndices[slot]);
	}

	private static String decodeUtf8(byte[] data, int offset, int length)
	{
		char[] chars = new char[length];
		int charCount = 0;
		int readPos = offset;
		int end = offset + length;

		while (readPos < end)
		{
			// 00000000 0xxxxxxx 0x7F
			if ((data[readPos] & 0x80) == 0)
			{
				chars[charCount++] = (char) (data[readPos++]);
			}
			// 00000000 zzzzyyyy yyxxxxxx (0xFFFF)
			else if ((((data[readPos] & 0xE0) == 0xE0)) && readPos + 2 < end
					&& (((data[readPos + 1] & 0xC0) == 0x80))
					&& (((data[readPos + 2] & 0xC0) == 0x80)))
			{
				chars[charCount++] = (char) (((data[readPos] & 0xF) << 12)
						| ((data[readPos + 1] & 0x3F) << 6)
						| (data[readPos + 2] & 0x3F));
				readPos += 3;
			}
			// 00000000 00000yyy yyxxxxxx (0x7FF)
			else if ((((data[readPos] & 0xC0) == 0xC0)) && readPos + 1 < end
					&& (((data[readPos + 1] & 0xC0) == 0x80)))
			{
				chars[charCount++] = (char) (((data[readPos] & 0x1F) << 6)
						| ((data[readPos + 1] & 0x3F)));
				readPos += 2;
			}
			else
			{
				return "";
			}
		}

		return new String(chars, 0, charCount);
	}

	/**
	 * Get a string from the text table.
	 * @param idx the slot (upper bits) and index (lower 11 bits) of the wanted string
	 * @return the selected string
	 */
	static String lookupString(int idx)
	{
		int slot = idx >> 11;
		int index = idx & 2047;

		if (textLines != null && textLines[slot] != null)
		{
			return textLines[slot][index];
		}
		else
		{
			try
			{
				int len = textOffsets[slot][index + 1] - textOffsets[slot][index];

				if (len == 0)
				{
					return null;
				}

				return !textEncoding.equals("UTF-8") ? new String(textData[slot],
						textOffsets[slot][index], len, textEncoding)
						: decodeUtf8(textData[slot], textOffsets[slot][index], len);
			}
			catch (Exception ex)
			{
				return null;
			}
		}
	}

	/**
	 * Convert a text table to an array of strings and release its raw data.
	 * @param slot the wanted slot by index
	 */
	private static void buildTextLines(int slot)
	{
		if (textCounts[slot] == 0)
		{
			return;
		}

		String[] lines = new String[textCounts[slot]];

		for (int i = 0; i < textCounts[slot]; i++)
		{
			lines[i] = lookupString(i + (slot << 11));
		}

		textLines[slot] = lines;
		textOffsets[slot] = null;
		textData[slot] = null;
		System.gc();
	}

	/**
	 * Unload text slot.
	 * @param slot
	 */
	private static void unloadTextSlot(int slot)
	{
		if (slotIndices == null)
		{
			return;
		}

		int idx = slotIndices[slot];

		if (idx == -1)
		{
			return;
		}

		if (textLines[idx] != null)
		{
			for (int i = 0; i < textCounts[idx]; i++)
			{
				textLines[idx][i] = null;
			}

			textLines[idx] = null;
		}

		textOffsets[idx] = null;
		textData[idx] = null;
		textCounts[idx] = 0;
		slotIndices[slot] = -1;
	}
	
	/**
	 * Format a message by replacing %s0..%s9 by elements of another array.
	 * @param text the text to format
	 * @param params the array using to replace %
	 * @return the text after conversion/replace
	 */
	private static String formatString(String text, String[] params)
	{
		String result = "";
		
		if (text.indexOf('%') < 0)
		{
			return text;
		}
		
		int last = 0;
		int i = 0;
		int j;
		
		do
		{
			if ((j = text.indexOf('%', i)) < 0 || j == text.length() - 1)
			{
				result = new StringBuffer().append(result).append(text.substring(last)).toString();
				j = -1;
			}
			else if (text.charAt(j + 1) == 's')
			{
				int k = -1;
				
				if (j + 2 < text.length())
				{
					k = text.charAt(j + 2) - 48;
				}
				
				if (k >= 0 && k <= 9)
				{
					result = new StringBuffer().append(result).append(text.substring(last, j)).toString();
					result = new StringBuffer().append(result).append(params[k]).toString();
					j += 3;
					last = j;
				}
				else
				{
					j++;
				}
			}
			else
			{
				j++;
			}
			
			i = j;
		}
		while (i >= 0);
		
		return result;
	}

	/**
	 * Close the record store object.
	 */
	static void closeRecordStore()
	{
		if (recordStore == null)
		{
			return;
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException recordstoreexception)
		{
		}

		recordStore = null;
	}

	/**
	 * Create/Open a record store.
	 * @param recordStoreName the record store name
	 */
	private static void openRecordStore(String recordStoreName) throws RecordStoreException
	{
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}

	/**
	 * Read data in a record store.
	 * @param recordStoreName the record store name
	 * @return bytes saved in the record store
	 */
	private static byte[] readRecordStore(String recordStoreName)
	{
		byte[] bytes = null;

		try
		{
			openRecordStore(recordStoreName);

			if (recordStore.getNumRecords() > 0)
			{
				bytes = recordStore.getRecord(1);
			}
		}
		catch (RecordStoreException recordstoreexception)
		{
			bytes = null;
		}

		closeRecordStore();
		return bytes;
	}

	/**
	 * Write data in a record store.
	 * @param recordStoreName the record store name
	 * @param data the data to write
	 * @param offset not used; data is always written from index 0
	 * @param length length to write
	 */
	private static void writeRecordStore(String recordStoreName, byte[] data, int offset, int length)
	{
		try
		{
			openRecordStore(recordStoreName);

			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, data, 0, length);
			}
			else
			{
				recordStore.addRecord(data, 0, length);
			}
		}
		catch (RecordStoreException recordstoreexception)
		{
		}

		closeRecordStore();
	}

	/**
	 * Fill the cached color buffer used for area fills.
	 * @param color the wanted color
	 */
	public static void fillCacheColor(int color)
	{
		if (color != fillColor || fillColorBuffer == null)
		{
			fillColor = color;

			if (fillColorBuffer == null)
			{
				fillColorBuffer = new int[256];
			}

			for (int i = 256; i > 0;)
			{
				fillColorBuffer[--i] = color;
			}
		}
	}

	/**
	 * Fill an area with the cached color, limited to the current clip.
	 * @param graphics the graphics context where the fill will be apply
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	public static void fillClippedArea(Graphics graphics, int x, int y, int width, int height)
	{
		int clip_x = graphics.getClipX();
		int clip_y = graphics.getClipY();
		int clip_width = graphics.getClipWidth();
		int clip_height = graphics.getClipHeight();
		int real_x = (x > clip_x) ? x : clip_x;
		int real_y = (y > clip_y) ? y : clip_y;
		int real_w = ((x + width) < (clip_x + clip_width)) ? (x + width)
				: (clip_x + clip_width);
		int real_h = ((y + height) < (clip_y + clip_height)) ? (y + height)
				: (clip_y + clip_height);

		if ((real_w -= real_x) <= 0 || (real_h -= real_y) <= 0)
		{
			return;
		}

		replaceClip(graphics, real_x, real_y, real_w, real_h);

		if (real_w * real_h < 256)
		{
			applyEffects(graphics, fillColorBuffer, 0, real_w, real_x, real_y, real_w, real_h, true);
		}
		else
		{
			// Larger areas are covered with 16x16 tiles of the 256-entry buffer
			int max_x = real_x + real_w;
			int max_y = real_y + real_h;

			for (int cur_x = real_x; cur_x < max_x; cur_x += 16)
			{
				for (int cur_y = real_y; cur_y < max_y; cur_y += 16)
				{
					applyEffects(graphics, fillColorBuffer, 0, 16, cur_x, cur_y, 16, 16, true);
				}
			}
		}

		replaceClip(graphics, clip_x, clip_y, clip_width, clip_height);
	}

	/**
	 * Draw the outline of a box with gradient lines.
	 * @param graphics the graphics context where the box will be drawn
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param color the wanted color (alpha byte holds the gradient value)
	 */
	static void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int color)
	{
		int per = color >>> 24;
		int rgb = color & 0xffffff;

		drawGradientLine(graphics, x + 1, y, x + width, y, rgb, per, per);
		drawGradientLine(graphics, x, y, x, y + height, rgb, per, per);
		drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, per, per);
		drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, per, per);
	}
	public static int imgcounter;
	public static int scrollX;
	private static int[][] effectParams;
	static int effectWidth;
	static int effectHeight;
	private static int lowStateFlags;

	// Copies the red channel into green and blue.
	static final int redToGray(final int rgb) {
		final int g = (rgb >> 16) & 0xFF;
		return ((rgb) & 0xFFFF0000) | (g << 8) | g;
	}

	// Draws the pixels starting at index 0; the given offset is not used.
	private static final void drawPixels(final Graphics g, final int[] pixels, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean hasAlpha) {
		applyEffects(g, pixels, 0, scanLength, x, y, width, height, hasAlpha);
	}

	private static void initEffectDefaults(final int stageId) {
		switch (stageId) {
		case 0:
			break;
		case 1:
			break;
		case 7:
			effectParams[7][1] = -1;
			effectParams[7][0] = -1;
			effectParams[7][2] = 0;
			break;
		case 8:
			effectParams[8][1] = 0;
			effectParams[8][2] = 40;
			effectParams[8][3] = 16777215;
			effectParams[8][4] = 0;
			effectParams[8][5] = 8;
			effectParams[8][0] = -1;
			break;
		case 9:
			break;
		case 10:
			effectParams[10][1] = 255;
			effectParams[10][0] = -1;
			break;
		case 11:
			effectParams[11][1] = 100;
			effectParams[11][2] = -1;
			effectParams[11][0] = -1;
			effectParams[11][3] = 100;
			effectParams[11][4] = 100;
			break;
		case 12:
			effectParams[12][0] = -16777216;
			break;
		default:
			break;
		}
	}

	static final void setStateFlag(final int flag) {
		if ((0x27F & (1 << flag)) != 0) {
			scrollX &= ~0x27F;
		}
		scrollX |= 1 << flag;
		// Flags 0 to 4 are also recorded in lowStateFlags.
		if ((0x1F & (1 << flag)) != 0) {
			lowStateFlags |= 1 << flag;
		}
	}

	static final void clearStateFlag(final int flag) {
		scrollX &= ~(1 << flag);
		if ((0x1F & (1 << flag)) != 0) {
			lowStateFlags &= ~(1 << flag);
		}
	}

	static final boolean hasStateFlag(final int flag) {
		return (scrollX & (1 << flag)) != 0;
	}

	static final int getActiveFlags() {
		return scrollX & 0x1DE0;
	}

	static final void clearActiveFlags() {
		scrollX &= ~0x1DE0;
	}

	static final void setEffectParam(final int stage, final int idx, final int val) {
		effectParams[stage][idx] = val;
	}

	static final int getEffectParam(final int stage, final int idx) {
		return effectParams[stage][idx];
	}

	static final int getFadeLevelA() {
		final int lvl = effectParams[11][1];
		return (lvl != 100) ? lvl : effectParams[11][3];
	}

	static final int getFadeLevelB() {
		final int lvl = effectParams[11][1];
		return (lvl != 100) ? lvl : effectParams[11][4];
	}

	static final void setFadeLevel(final int lvl) {
		setEffectParam(11, 1, lvl);
		setEffectParam(11, 3, lvl);
		setEffectParam(11, 4, lvl);
	}

	private static final boolean mergeAlphaSrcAlpha(boolean hasAlpha, final int flipV) {
		switch (flipV) {
		case 1:
			hasAlpha = false;
			break;
		case 2:
			hasAlpha = true;
			break;
		}
		return hasAlpha;
	}

	static final int[] applyEffectToImage(final Graphics g, final Image image,
			final int pixelX, final int pixelY, final int pixelDistLR,
			final int pixelDistUD, final int method,
			final boolean fill, final boolean hasAlpha) {
		final int[] rgb = SpriteSheet.allocate((int[]) null);
		getImageRgb(image, rgb, 0, pixelDistLR, 0, 0, pixelDistLR, pixelDistUD);
		return applyEffects(g, rgb, pixelX, pixelY, pixelDistLR, pixelDistUD, method, fill, hasAlpha);
	}

	static final int[] applyEffects(final Graphics g, int[] pixelColors,
			final int pixelX, final int pixelY, int pixelDistLR,
			int pixelDistUD, final int method,
			final boolean fill, final boolean hasAlpha) {
		effectsEnabled = fill;
		effectWidth = pixelDistLR;
		effectHeight = pixelDistUD;
		if ((scrollX & 0x1D80) != 0) {
			if ((method & 4) != 0) {
				// transform swaps width and height
				effectWidth = pixelDistUD;
				effectHeight = pixelDistLR;
				pixelDistLR = effectWidth;
				pixelDistUD = effectHeight;
			}
			pixelColors = SpriteSheet.transform(pixelColors, pixelDistLR,
					pixelDistUD, method);
		}
		final int[] buf = SpriteSheet.reshape(pixelColors, pixelDistLR,
				pixelDistUD);
		if ((scrollX & 0x800) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[11][0]);
			if (getFadeLevelA() == 100 && getFadeLevelB() == 100 && effectParams[11][2] == -1) {
				return pixelColors;
			}
			final int scaleX = getFadeLevelA();
			final int scaleY = getFadeLevelB();
			final int alpha = effectParams[11][2];
			final int srcLength = pixelColors.length;
			int dst = 0;
			// scaled size from percentages, rounded up
			final int scaledWidth = pixelDistLR * scaleX / 100 + (pixelDistLR * scaleX % 100 != 0 ? 1 : 0);
			final int scaledHeight = pixelDistUD * scaleY / 100 + (pixelDistUD * scaleY % 100 != 0 ? 1 : 0);
			if (scaledWidth > 0 && scaledHeight > 0) {
				// number of rows that fit into the buffer at once
				final int bandRows = buf.length / scaledWidth;
				if (bandRows > 0) {
					int rowsLeft = bandRows;
					int drawY = pixelY;
					final int stepX = fixedDivide(pixelDistLR << 8, scaledWidth << 8);
					final int stepY = fixedDivide(pixelDistUD << 8, scaledHeight << 8);
					if (alpha < 0) {
						// fills the buffer backwards and draws bands from the bottom up
						final int fullBand = bandRows * scaledWidth;
						final int lastColumnPos = (scaledWidth - 1) * stepX;
						int bandLeft = scaledHeight - scaledHeight / bandRows * bandRows;
						if (bandLeft == 0) {
							bandLeft = bandRows;
						}
						int bandHeight = bandLeft;
						int out = bandLeft * scaledWidth;
						int bandY = pixelY + scaledHeight - bandLeft;
						int row = scaledHeight;
						int srcYPos = scaledHeight * stepY;
						while (--row >= 0) {
							srcYPos -= stepY;
							int srcPos = (((srcYPos >> 8) * pixelDistLR) << 8) + lastColumnPos;
							int col = scaledWidth;
							while (--col >= 0) {
								out--;
								buf[out] = pixelColors[srcPos >> 8];
								srcPos -= stepX;
							}
							if (--bandLeft == 0) {
								drawPixels(g, buf, 0, scaledWidth, pixelX, bandY, scaledWidth, bandHeight, fill);
								bandHeight = bandRows;
								bandY -= bandRows;
								bandLeft = bandRows;
								out = fullBand;
							}
						}
					} else {
						if (!blendAlpha && !fill) {
							final int alphaBits = alpha << 24;
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										buf[dst++] = alphaBits | pixelColors[src] & 0xFFFFFF;
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						} else if (!blendAlpha && fill) {
							final int alphaBits = alpha << 24;
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										final int rgb = pixelColors[src] & 0xFFFFFF;
										// magenta is the transparent colour key
										if (rgb != 0xFF00FF) {
											buf[dst++] = alphaBits | rgb;
										} else {
											buf[dst++] = 0;
										}
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						} else {
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										final int alphaBits = ((pixelColors[src] >>> 24) * alpha >> 8 & 0xFF) << 24;
										buf[dst++] = alphaBits | pixelColors[src] & 0xFFFFFF;
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						}
						if (rowsLeft != bandRows) {
							drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows - rowsLeft, true);
						}
					}
				}
				return null;
			}
			return null;
		}
		if ((scrollX & 0x400) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[10][0]);
			final int level = effectParams[10][1];
			int i = pixelDistLR * pixelDistUD;
			final int alpha = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xFF;
			if (blendAlpha) {
				while (i > 0) {
					i--;
					final int alphaBits = ((pixelColors[i] >>> 24) * alpha >> 8 & 0xFF) << 24;
					buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
				}
			} else if (fill) {
				final int alphaBits = alpha << 24;
				while (i > 0) {
					i--;
					if ((pixelColors[i] & 0xFFFFFF) != 0xFF00FF) {
						buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
						continue;
					}
					buf[i] = 0;
				}
			} else {
				final int alphaBits = alpha << 24;
				while (i > 0) {
					i--;
					buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
				}
			}
			effectsEnabled = true;
			return buf;
		}
		if ((scrollX & 0x80) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[7][0]);
			final int saturation = effectParams[7][2];
			final int alpha = effectParams[7][1];
			int[] out = buf;
			int i = pixelDistLR * pixelDistUD;
			if (alpha < 0) {
				if (saturation <= 0) {
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						final int red = color >> 16 & 0xFF;
						out[i] = color & ~0xFFFF | red << 8 | red;
					}
				} else if (saturation < 255) {
					// moves green and blue towards red by the saturation level
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						final int red = color >> 16 & 0xFF;
						out[i] = color & ~0xFFFF;
						out[i] |= ((red + (((color >> 8 & 0xFF) - red) * saturation >> 8)) & 0xFF) << 8;
						out[i] |= (red + (((color & 0xFF) - red) * saturation >> 8)) & 0xFF;
					}
				} else {
					out = pixelColors;
				}
			} else {
				effectsEnabled = true;
				if (blendAlpha) {
					while (i != 0) {
						i--;
						final int red = pixelColors[i] >> 16 & 0xFF;
						out[i] = ((pixelColors[i] >>> 24) * alpha >> 8 & 0xFF) << 24 | red << 16 | red << 8 | red;
					}
				} else if (fill) {
					final int alphaBits = alpha << 24;
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						if ((color & 0xFFFFFF) != 0xFF00FF) {
							final int red = color >> 16 & 0xFF;
							out[i] = alphaBits | red << 16 | red << 8 | red;
							continue;
						}
						out[i] = 0;
					}
				} else {
					final int alphaBits = alpha << 24;
					while (i != 0) {
						i--;
						final int red = pixelColors[i] >> 16 & 0xFF;
						out[i] = alphaBits | red << 16 | red << 8 | red;
					}
				}
			}
			return out;
		}
		if ((scrollX & 0x100) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[8][0]);
			int bandStart = effectParams[8][1];
			final int bandWidth = effectParams[8][2];
			final int color = effectParams[8][3] & 0xFFFFFF;
			final int shift = effectParams[8][5];
			final int maxLevel = (1 << shift) - 1;
			int i = 0;
			if (effectParams[8][4] != 0) {
				bandStart = bandStart - pixelX - (bandWidth >> 1);
			}
			drawPixels(g, pixelColors, 0, pixelDistLR, pixelX, pixelY, pixelDistLR, pixelDistUD, true);
			final int halfWidth = bandWidth >> 1;
			final int center = bandStart + halfWidth;
			// glow band overlay: strongest at the band centre, fading to its edges
			if (!blendAlpha) {
				for (int row = 0; row < pixelDistUD; row++) {
					for (int col = 0; col < pixelDistLR; col++) {
						int level = 0;
						if (col > bandStart && col < bandStart + bandWidth && (pixelColors[i] & ~0xFFFFFF) != 0) {
							final int distance = col - center < 0 ? -(col - center) : col - center;
							level = maxLevel - ((distance << shift) - 1) / halfWidth;
						}
						buf[i] = (level & 0xFF) << 24 | color;
						i++;
					}
				}
			} else {
				for (int row = 0; row < pixelDistUD; row++) {
					for (int col = 0; col < pixelDistLR; col++) {
						int level = 0;
						if (col > bandStart && col < bandStart + bandWidth && (pixelColors[i] & ~0xFFFFFF) != 0) {
							final int distance = col - center < 0 ? -(col - center) : col - center;
							level = maxLevel - (distance << shift) / halfWidth;
						}
						buf[i] = ((pixelColors[i] >>> 24) * level >> 8 & 0xFF) << 24 | color;
						i++;
					}
				}
			}
			effectsEnabled = true;
			return buf;
		}
		if ((scrollX & 0x20) != 0 || (scrollX & 0x40) != 0) {
			return null;
		}
		if ((scrollX & 0x1000) != 0) {
			// replaces every non-transparent pixel with one colour
			final int fillColor = effectParams[12][0];
			int i = pixelDistLR * pixelDistUD;
			while (i > 0) {
				i--;
				if ((pixelColors[i] & ~0xFFFFFF) != 0) {
					buf[i] = fillColor;
					continue;
				}
				buf[i] = pixelColors[i];
			}
			if ((fillColor & ~0xFFFFFF) != -16777216) {
				effectsEnabled = true;
			}
			return buf;
		}
		return null;
	}

	public static void drawGradientRect(final int x, final int y, final int w, final int h,
			final int colorFrom, final int colorTo, final int direction) {
		int rFrom = colorFrom >> 16 & 0xFF;
		int gFrom = colorFrom >> 8  & 0xFF;
		int bFrom = colorFrom       & 0xFF;
		final int rTo = colorTo >> 16 & 0xFF;
		final int gTo = colorTo >> 8  & 0xFF;
		final int bTo = colorTo       & 0xFF;
		final int rDelta = rTo - rFrom;
		final int gDelta = gTo - gFrom;
		final int bDelta = bTo - bFrom;
		final int right  = x + w - 1;
		final int bottom = y + h - 1;
		int rAccum = rFrom << 16;
		int gAccum = gFrom << 16;
		int bAccum = bFrom << 16;

		if (direction == 4) {
			final int lineSpan = right - x;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int col = right; col >= x; --col) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLineOnScreen(col, y, col, bottom);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 8) {
			final int lineSpan = right - x;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int col = x; col <= right; ++col) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLineOnScreen(col, y, col, bottom);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 16) {
			final int lineSpan = bottom - y;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int row = bottom; row >= y; --row) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLineOnScreen(x, row, right, row);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 32) {
			final int lineSpan = bottom - y;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int row = y; row <= bottom; ++row) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLineOnScreen(x, row, right, row);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		}
	}

	// Anti-aliased line whose alpha goes from alphaStart to alphaEnd.
	private static void drawGradientLine(final Graphics g, int x1, int y1, int x2,
			int y2, final int color, int alphaStart, int alphaEnd) {
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		int stepY, stepWeight;
		if (((dx < 0) ? -dx : dx) > ((dy < 0) ? -dy : dy)) {
			if (x2 < x1) {
				int tmp = x1; x1 = x2; x2 = tmp;
				tmp = y1; y1 = y2; y2 = tmp;
				tmp = alphaStart; alphaStart = alphaEnd; alphaEnd = tmp;
			}
			final int spanX = x2 - x1;
			final int spanY = y2 - y1;
			stepY = 0;
			if (spanX != 0) {
				stepY = (spanY << 16) / spanX;
			}
			int yFixedPart = (y1 << 16) + stepY;
			stepWeight = 0;
			if (spanX != 0) {
				stepWeight = ((alphaEnd - alphaStart) << 16) / spanX;
			}
			final int[] tmpColors = SpriteSheet.allocate((int[]) null);
			int weightAccum = alphaStart << 16;
			for (int x = x1; x < x2; ++x) {
				final int yHi = yFixedPart >> 16;
				final int frac = yFixedPart & 0xFFFF;
				tmpColors[0] = ((65535 - frac) >> 8) * weightAccum & ~0xFFFFFF | color;
				tmpColors[1] = (frac >> 8) * weightAccum & ~0xFFFFFF | color;
				applyEffects(g, tmpColors, 0, 1, x, yHi, 1, 2, true);
				yFixedPart += stepY;
				weightAccum += stepWeight;
			}
		} else {
			if (y2 < y1) {
				int tmp = x1; x1 = x2; x2 = tmp;
				tmp = y1; y1 = y2; y2 = tmp;
				tmp = alphaStart; alphaStart = alphaEnd; alphaEnd = tmp;
			}
			final int spanX = x2 - x1;
			final int spanY = y2 - y1;
			stepY = 0;
			if (spanY != 0) {
				stepY = (spanX << 16) / spanY;
			}
			int xFixedPart = (x1 << 16) + stepY;
			stepWeight = 0;
			if (spanY != 0) {
				stepWeight = ((alphaEnd - alphaStart) << 16) / spanY;
			}
			int weightAccum = alphaStart << 16;
			final int[] tmpColors = SpriteSheet.pixelBuffer;
			for (int y = y1; y < y2; ++y) {
				final int xHi = xFixedPart >> 16;
				final int frac = xFixedPart & 0xFFFF;
				tmpColors[0] = ((65535 - frac) >> 8) * weightAccum & ~0xFFFFFF | color;
				tmpColors[1] = (frac >> 8) * weightAccum & ~0xFFFFFF | color;
				applyEffects(g, tmpColors, 0, 2, xHi, y, 2, 1, true);
				xFixedPart += stepY;
				weightAccum += stepWeight;
			}
		}
	}

	// Called once by GloftARTW after the constructor: asks for state 1 and starts the loop.
	final void initialize() {
		requestState(1);
		startThread();
	}

	// Called by the constructor: the touch-zone list, the effect table and no soft keys.
	private static void initCanvas() {
		touchZones = new Vector();
		effectParams = new int[13][6];
		for (int i = 0; i < 13; i++)
			initEffectDefaults(i);
		setPendingState(-1, -1, false);
	}

	// The soft-key labels drawHud shows (string ids, -1 none); paint saves and restores them.
	static void setPendingState(int action, int key, boolean pending) {
		lastAction = action;
		lastKey2 = key;
		hasPending = pending;
	}

	// The soft-key labels, where the level list draws them: lastKey2 left, lastAction right.
	private static void drawHud() {
		if (lastKey2 >= 0)
			drawText(123, 0, lookupString(lastKey2), 7, 313, 36);
		if (lastAction >= 0)
			drawText(123, 0, lookupString(lastAction), 233, 313, 40);
	}

	// Builds a menu list: hitTable is the working copy (one slot longer for removeEntry),
	// rows the page size, flags[slot] the cursor the menu stored on leaving.
	private static void setTileMap(int slot, int[] ids, int rows) {
		hitTable = new int[ids.length + 1];
		System.arraycopy(ids, 0, hitTable, 0, ids.length);
		hitCount = ids;
		menuEntryCount = ids.length;
		menuCountCached = rows;
		cursorIndex = flags[slot];
		pageOffset = 0;
		if (hintPanel == null)
			(hintPanel = new Animation(spriteSheets[119], 0, 0)).play(0, -1);
		if (backLayer == null)
			(backLayer = new Animation(spriteSheets[119], 0, 0)).play(1, -1);
	}

	// One step of activeBuffer per tick of state 4; bestLevel is the step the bar shows, loadingDone
	// the end of the list.
	private static void runScriptStep() {
		int step = activeBuffer[bestLevel];
		if (step >= 0) {
			setResourcePath("/7");
			if (spriteSheets[step] == null)
				spriteSheets[step] = loadSpriteSheet(step, 1, true, false);
			closeResourceAndGc();
		} else if (step == -1) {
			setResourcePath("/7");
			for (int i = 0; i < levelResourceIds[currentChapter].length; i++)
				if (spriteSheets[levelResourceIds[currentChapter][i]] == null)
					spriteSheets[levelResourceIds[currentChapter][i]] = loadSpriteSheet(levelResourceIds[currentChapter][i], 1, true, false);
			closeResourceAndGc();
		} else if (step == -2) {
			setResourcePath(levelResourcePaths[currentChapter]);
			byte[] script = readBlock(0);
			byte[] tracks = readBlock(1);
			for (int layer = 0; layer < 4; layer++)
				Animation.setLayer(layer, (short[][]) readObject(2 + layer));
			spriteSheets[125] = loadSpriteSheet(6, 1, true, false);
			closeResourceAndGc();
			cameraMaxX = Animation.mapDims[3][2] * Animation.mapDims[3][4] - 240;
			cameraMaxY = Animation.mapDims[3][3] * Animation.mapDims[3][5] - 320;
			Actor.initPathing();
			loadScript(script);
			loadCinematics(tracks);
			// the marker of the tapped point (Actor shows it with sequence 17), hidden until a tap
			buttonSelected = new Actor();
			(buttonSelected.sprite = new Animation(spriteSheets[0], 0, 0)).play(17, -1);
			buttonSelected.setDirtyFlag(4);
		} else if (step == -3) {
			String path = new StringBuffer().append("/").append(getLanguageCode(lastLanguage)).toString();
			loadTextSlot(path, 1);
			loadTextSlot(path, 2);
			StoryScene.loadScript();
		}
		if (bestLevel < itemCount - 1)
			bestLevel++;
		else
			loadingDone = true;
	}

	// Leaving a chapter: drop the "/7" sheets (the menu sheets 117-123 stay) ...
	private static void markAllForRelease() {
		for (int i = 0; i < 117; i++)
			spriteSheets[i] = null;
	}

	// ... and reload the "/7" set state 2 loads at boot.
	private static void loadAllSprites() {
		setResourcePath("/7");
		spriteSheets[1] = loadSpriteSheet(1, 1, true, true);
		spriteSheets[0] = loadSpriteSheet(0, 1, true, true);
		spriteSheets[76] = loadSpriteSheet(76, 1, true, true);
		spriteSheets[73] = loadSpriteSheet(73, 1, true, true);
		closeResourceAndGc();
	}

	// Dirty rectangles of the puzzle screens. The loop repaints the whole canvas every frame, so
	// none is asked for here: a repaint asked for inside paint is painted again at once by the
	// loop's serviceRepaints, and that paint takes frameDelta to 0 before the frame's tick.
	static void addDirtyRect(int x, int y, int w, int h) {
	}

	// Stroke style of the screen graphics (0 solid, 1 dotted).
	static void setDrawMode(int mode) {
		screenGraphics.setStrokeStyle(mode);
	}

	static void refresh() {
		needsRedraw = true;
	}

	// The answer a puzzle ends with is kept in the save (compact: the level flags).
	static void recordAnswer() {
		writeSaveData(true);
	}

	// The scene's touch zones go; the next frame (isFirstRun) builds its own.
	static void resetScene() {
		clearTouchZones();
	}

	// No soft keys until the screen sets its own.
	static void resetPending() {
		setPendingState(-1, -1, false);
	}

	// The off-screen buffers of the puzzle screens.
	static void releaseDrawingResources() {
		Animation.releaseGroup(0);
		Animation.releaseGroup(1);
	}

	// Flags and animations of the puzzle screens (Stats) that the canvas only holds.
	public static int cheatProgressC;
	public static boolean isFirstRun, fadeFlag, isPopupTwoOpen, isDebugMode, keyNavigation;
	public static boolean hasLamp, levelFromPicker, hasMagnet, hasSword, cheatsEnabled;
	public static boolean isEnding, fixedVariant, fullRepaint;
	public static boolean dragAnim, dropAnim;
	public static Animation backgroundSprite, alertSprite, coinAnimation, cursorSprite;
	public static int cheatTapCount, elapsedTicks, loadProgress, tickCount, paintCount;
	// The menu a scene waits for (-1 none), and the save point StoryScene and Actor record.
	static int activeMenu = -1;
	static int savedLevel;
	static int savedExperience;

}
