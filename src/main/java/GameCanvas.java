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

/**
 * Almost every field is static, so all GameCanvas objects would share one set of game state. The
 * static instance field holds the canvas reference.
 */
public final class GameCanvas extends Canvas implements Runnable, Config {

	private static int screenState;
	private static int previousScreenState;
	public static int requestedState;
	private static boolean stateChangeRequested;
	private static boolean stateInitialized;
	private static int stateTimer;
	public static int subState;
	private static Animation logoAnimation;
	private static Animation splashAnimation;
	public static Animation playerAnimation;
	public static Animation enemyAnimation;
	private static Animation effectAnimation;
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
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileSize;
	private static boolean cameraLocked;
	private static boolean cameraShaking;
	private static int shakeTimer;
	private static int shakeStrength;
	private static String statusMessage;
	private static int messageTimer;
	private static boolean messageVisible;
	private static int messageColor;
	private static int[] savedWorldData;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private static boolean saveLoaded;
	private static int gameSaveSize;
	private static int settingsSaveSize;
	private static byte[] saveBytes;
	private static int saveOffset;
	private static boolean saveDirty;
	private static int loadingStep;
	private static int loadingProgress;
	private static int loadingTotal;
	private static int loadingDelay;
	private static boolean loadingComplete;
	public static int currentLevel;
	private static int nextLevel;
	public static int unlockedLevels;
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
	private static int actorCount;
	public static int activeActorCount;
	public static Actor[] actors;
	private static int actorCapacity;
	private static byte[][] levelResourceIds;
	private static byte[] levelWorldIds;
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
	private static int touchX;
	private static int touchY;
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
	private static int bonusTimer;
	private static boolean bonusActive;
	private static int[] helpPageLineCounts;
	private static int[] itemCosts;
	private static int[] itemLevels;
	private static int shopSelection;
	private static int shopScroll;
	public static int coins;
	public static boolean musicEnabled;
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
	private static int fadeColor;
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
	private static Image[] images;
	public static SpriteSheet[] spriteSheets;
	public static Actor player;
	public static Actor target;
	private static Actor lastHitActor;
	public static String playerName;
	private static int textWidth;
	private static int textHeight;
	public static short[] textOffsets;
	public static boolean textReady;
	private static boolean paused;
	private static boolean hiddenByNotify;
	private static long pauseTime;
	public static boolean resumePending;
	public static Graphics graphics = null;
	private static Graphics bufferGraphics = null;
	private static Graphics screenGraphics = null;
	static boolean running;
	private static int fps;
	private static long lastFpsTime;
	private static boolean showFps;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static Display display;
	private static boolean displayReady;
	private static MIDlet midlet;
	private static int frameDelay = 66;
	private long lastFrameTime;
	private static int lastKeyCode = -1;
	private static Image backBuffer = null;
	private static Graphics backBufferGraphics = null;
	private static boolean firstFrame = true;
	static int keyStates;
	private static long gameStartTime;
	private static int pointerX;
	private static int pointerY;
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
	private static RecordStore recordStore;
	private static int recordId;
	private static int[] recordIds;
	private static boolean recordStoreOpen = false;
	static final boolean doubleBuffered;
	private static boolean debugEnabled;
	private static int debugCounter;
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
		// doubleBuffered is a blank static final, so Java requires exactly one assignment here in
		// the static initializer. No other code can set it.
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
		// levelResourcePaths, levelResourceIds and levelWorldIds have seven entries each. Keep
		// their lengths equal when adding or removing an entry.
		levelResourcePaths = new String[]{"/9", "/10", "/11", "/12", "/13", "/14", "/15"};
		pauseMenuTextIds = new int[]{40, 6, 140, 0, 2, 41, 0, 42};
		// This holds the same ids as pauseMenuTextIds without the final 42.
		pauseMenuTextIdsShort = new int[]{40, 6, 140, 0, 2, 41, 0};
		// controlTextIds is also a blank final and can only be assigned here. The array reference
		// is fixed, but its elements can still be changed.
		controlTextIds = new int[]{22, 21, 20, 24};
		optionsMenuTextIds = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
		confirmMenuTextIds = new int[]{96, 78, 61, 83};
		(new int[1])[0] = 29;
		int[] is = {6, 7};
		helpMenuTextIds = new int[]{29, 79, 86, 81};
		(new int[1])[0] = 10;
		int[] is1 = {66, 67};
		// optionValues has nine slots, the same count as the entries in optionsMenuTextIds.
		optionValues = new int[9];
		inventory = new int[20];
		// savedWorldData must be created before gameSaveSize is computed below, because that sum
		// reads its length. Moving this line after it makes class initialization fail with an
		// ExceptionInInitializerError. At four bytes per int, its 1750 entries take 7000 bytes of
		// the game record, so resizing the array changes the record size as well.
		savedWorldData = new int[1750];
		// byte sizes of the game and settings records
		gameSaveSize = 8 + SaveData.flags.length + (SaveData.values.length << 2) + (Actor.stats.length << 2)
				+ (Actor.upgrades.length << 2) + (Actor.records.length << 2) + 4 + 4 + (savedWorldData.length << 2);
		// The settings record holds four fixed bytes plus four bytes per settings int. For
		// example, ten settings would give 4 + 40 = 44 bytes. Any change to the length of
		// SaveData.settings changes this size.
		settingsSaveSize = 4 + (SaveData.settings.length << 2);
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
		// Rows differ in length, from 8 to 17 ids, so code that walks a row must use that row's
		// own length.
		levelResourceIds = new byte[][]{{68, 32, 6, 7, 9, 10, 11, 12, 46, 48, 49, 50, 45},
				{109, 51, 35, 52, 53, 54, 55, 13, 14, 15, 16, 9, 46},
				{109, 51, 35, 52, 53, 54, 55, 110, 13, 14, 15, 16, 9, 17, 6, 46},
				{66, 36, 56, 57, 58, 35, 6, 8, 19, 20, 21, 22, 23, 45},
				{39, 37, 60, 61, 62, 63, 64, 65, 115, 6, 25, 24, 50},
				{39, 37, 60, 61, 62, 63, 64, 65, 114, 113, 25, 24, 27, 12, 26, 7, 50}, {39, 38, 67, 40, 63, 27, 28, 29}};
		// Values repeat (2, 2 and 4, 4), so several positions share one world id.
		levelWorldIds = new byte[]{1, 2, 2, 3, 4, 4, 5};
		helpPageLineCounts = new int[]{8, 14, 13, 14, 9, 9};
		// itemCosts and itemLevels both hold five entries. Keep them the same length when changing
		// either one.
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
	}

	/**
	 * This only records the request. The actual state switch happens later, wherever
	 * stateChangeRequested is checked. A second call before that point overwrites requestedState,
	 * so the last request wins.
	 */
	public static void requestState(int state) {
		requestedState = state;
		stateChangeRequested = true;
	}

}
