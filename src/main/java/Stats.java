/*
 * Holds the game's level session state as static fields on one final class, and startLevel resets
 * that state for a chosen level. startLevel first gets an off-screen image and its Graphics from
 * Animator, falling back to a new 640x360 image. It then derives a variant number from slotFlags,
 * reads the level's row from LevelData.levels and clears the per-level flags and counters. Finally
 * it makes sure image 75 is loaded from archive "/7" and reads position values from GameCanvas's
 * text table. Because every field is static, all callers share one copy, and each startLevel call
 * overwrites the previous level's values.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏的全局状态管理类
 */
final class Stats implements LevelData {

    /**
     * startLevel sets this to 1 early on and then to 3 at its end, so 3 is the value left once a
     * level has started.
     */
    public static int puzzleCounter;

    private static int phase;

    private static int levelStage;

    /**
     * Taken from column 0 of the level's LevelData.levels row and used as the index into
     * levelProgress, so it must stay below 35.
     */
    private static int levelIndex2;

    /**
     * Copy of the level number passed to startLevel; it indexes slotFlags, progressTable and the
     * text table, so it must be valid for all three.
     */
    public static int level;

    /**
     * Column 2 of the level's LevelData.levels row.
     */
    private static int levelCols;

    /**
     * Parsed from text entry 4096 + level * 12 on every startLevel call.
     */
    public static int cursor;

    private static boolean paused2;

    private static boolean done;

    private static boolean active;

    private static boolean levelCleared;

    /**
     * Column 5 of the level's LevelData.levels row.
     */
    private static int levelRows;

    private static int collected;

    /**
     * Reset to 23 on every startLevel call, whatever the previous level left behind.
     */
    private static int moveLimit;

    public static Sprite focusSprite;

    private static Sprite altSprite;

    public static int bonus;

    /**
     * Variant number derived in startLevel: 3 when GameCanvas.fixedVariant is set, otherwise
     * slotFlags[level] with its 4 or 8 bit cleared, e.g. a stored 6 becomes 2 and a stored 9
     * becomes 1.
     */
    private static int baseFlags;

    private static Sprite[] buttonsA;

    private static Sprite[] buttonsB;

    private static Sprite[] buttonsC;

    private static Sprite[] altFrames;

    private static Animator bgLayer;

    private static Animator fgLayer;

    private static Animator frontLayer;

    private static Animator panelFrame;

    private static Animator failPanel;

    private static Animator endLayer;

    private static Animator failAnim;

    public static Animator defaultLayer;

    private static Animator transition;

    private static Animator backButton;

    private static Animator bonusAnim;

    private static Animator bannerLayer;

    private static boolean levelStarted;

    private static boolean levelEnded;

    private static boolean inputLocked;

    public static boolean paused = false;

    private static boolean busy2;

    private static boolean detailOpen;

    private static boolean lockedDoor;

    private static boolean failActive;

    private static boolean transitionPending;

    public static boolean debugMode;

    private static boolean confirmShown;

    private static boolean bonusAnimating;

    private static int overlayColor;

    /**
     * Indexed by levelIndex2, not by level; an entry equal to 1 makes startLevel set solidTile.
     */
    public static int[] levelProgress = new int[35];

    /**
     * True only when levelProgress[levelIndex2] is exactly 1 at the moment startLevel runs.
     */
    private static boolean solidTile;

    private static boolean facingLeft;

    private static boolean animating2;

    private static boolean canJump;

    private static boolean canMove;

    private static boolean flashing = false;

    private static int fallSpeed;
    /**
     * Off-screen image; startLevel first asks Animator for buffer 0 and creates a 640x360 image
     * only if none was returned.
     */
    private static Image background;

    /**
     * Drawing context for the off-screen buffer; when Animator supplies none it is taken from
     * background, so both then refer to the same image.
     */
    private static Graphics backGraphics;

    private static Graphics graphics;

    /**
     * Set to true by every startLevel call, so the first frame after a level start can be told
     * apart.
     */
    public static boolean firstFrame = true;

    /**
     * Counts level starts, but only for slots whose slotFlags entry has neither the 4 bit nor the
     * 8 bit set; marked slots leave it unchanged.
     */
    public static int attemptCount = 0;

    public static int scrollOffset = 0;

    private static int moveCount3 = 0;

    private static int menuSelection = 0;

    /**
     * Parsed from text entry 4097 + level * 12; it anchors both baseX2 and cursorX5.
     */
    private static int baseX;

    /**
     * baseX shifted left by slotSpacing once per progress step, capped at three steps: baseX 300,
     * spacing 40 and progress 2 give 220; any progress of 3 or more gives 180.
     */
    private static int baseX2;

    /**
     * Parsed from text entry 4098 + level * 12; it is the distance moved per progress step in
     * baseX2 and cursorX5.
     */
    private static int slotSpacing;

    /**
     * Trails baseX2 by one step for progress 2 and 3: with baseX 300 and spacing 40, progress 2
     * gives 260 while baseX2 is 220. Progress 0 or 1 gives baseX, and 4 or more gives baseX - 3 *
     * spacing, the same as baseX2.
     */
    private static int cursorX5;

    private static int lastTimeMark = 0;

    public static int dirtyFlag = 0;

    /**
     * Indexed by level; only the values 0 to 3 change the offsets computed in startLevel, and
     * larger values behave like 3.
     */
    public static int[] progressTable = new int[100];

    private static int animTick;

    private static int pendingAction;

    private static int dragStartX;

    private static int cameraY = 0;

    private static boolean resetFlag = false;

    private static int dragOrigin;

    /**
     * Starts at 97 and is put back to 97 by startLevel, so every level begins from the same value
     * as a fresh run.
     */
    private static int scrollY = 97;
    /**
     * Shares scrollY's starting value of 97 and is reset to it alongside scrollY in startLevel.
     */
    private static int hitCount = 97;
    private static int buttonYTop = 110;

    private static int buttonX = 429;
    private static int buttonY = 0 + 670;

    private static int frameWidth = 0;
    private static int bannerHeight = 30;

    private static int maxScroll = 0;
    private static boolean dirty = false;

    private static boolean hasRightPanel = true;

    private static int scrollMin;
    private static int scrollMax;
    private static int dragLastY;
    private static int dragVelocity;
    private static int[] rowOffsets;
    private static int rowCount;
    private static int rowHeight;
    private static Animator listFrame;
    private static Animator listCursor;

    private static boolean dialogOpen = false;

    private static boolean bossActive = false;

    private static boolean invincible = false;

    /**
     * One entry per LevelData.levels row; bits 4 and 8 act as markers that block attemptCount and
     * are stripped before the value becomes baseFlags.
     */
    public static int[] slotFlags = new int[LevelData.levels.length];

    /**
     * Sized like slotFlags, so both arrays accept the same level indices.
     */
    public static int[] slotStates = new int[LevelData.levels.length];

    private static boolean bonusMode;

    /**
     * Cleared to 0 by every startLevel call.
     */
    public static int exitCode;

    private static int lastDirection;

    private static boolean ducking;

    private static boolean hintVisible;

    private static boolean bonusActive;

    private static int bounceCount = 0;

    private static boolean bouncing = false;

    private static int bounceTime;

    private static int bounceHeight;

    private static Animator dragAnim;

    private static Animator dropAnim;

    private static int cellWidth = 0;
    private static int cellHeight = -1;
    private static int boardLeft = 0;

    private static int boardRight;
    private static int boardBottom;
    private static int tileX;
    private static int tileY;
    private static int tileSize;
    private static int tileGap;
    private static int pickX;
    private static int pickY;
    private static int pickRow;
    private static int pickCol;
    private static int swapRow;
    private static int swapCol;
    private static int[] rowFill;
    private static int[] colFill;
    private static int matchCount;
    private static int matchRow;
    private static int matchCol;
    private static int fallTicks;
    private static int fallRow;
    private static int fallCol;

    private static int playerHealth = 2;

    private static int shiftX;
    private static int shiftY;
    private static int shiftTicks;
    private static int targetRow;
    private static int targetCol;
    private static int sourceRow;
    private static int sourceCol;
    private static int comboLevel;
    private static int scoreGain;
    private static int scoreShown;
    private static boolean swapping;

    private static boolean doorOpen = false;
    private static int chestCount = 0;

    private static int keyRow;
    private static int keyCol;
    private static int doorRow;
    private static int doorCol;
    private static int exitRow;
    private static int exitCol;
    private static boolean keyTaken;
    private static int playerRow;
    private static int playerCol;
    private static boolean playerMoving;
    private static int stepX;
    private static int stepY;
    private static int stepTicks;
    private static int stepDir;
    private static int pushRow;
    private static int pushCol;
    private static int pushDir;
    private static boolean pushing;

    private static int[][] pathMap;

    private static int pathLen;

    /**
     * Assigning an array copies only the reference, so this field and LevelData.startPoints are
     * the same array and a write through either is seen by both.
     */
    private static int[][] pathMap2 = LevelData.startPoints;

    private static int pathPos;

    private static int lastIndex = -1;

    private static int[] tileCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    private static int[] slotMarks = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int pieceX;
    private static int pieceY;
    private static int pieceIndex;
    private static int pieceRotation;

    private static int imageY = 60;

    private static int boardTop = 60;

    private static int buttonX2 = 180;

    private static int buttonY2 = 90;

    private static int buttonW = 525;

    private static int buttonH = 240;

    /**
     * Shares the LevelData.initialCounts3 array itself rather than a copy, so changing an entry
     * here changes the table too.
     */
    private static int[] hitCounts = LevelData.initialCounts3;

    /**
     * Same shared-reference case as hitCounts, here for LevelData.initialCounts3B.
     */
    private static int[] bottomFlags = LevelData.initialCounts3B;

    private static int menuSpacing = 60;

    private static int iconX = 75;

    private static int iconSize = 90;

    private static int iconGap = 105;

    private static int buttonX3 = 525;

    private static int buttonY3 = 0 + 157 + 90;

    private static int hudWidth = 63;

    private static int hudHeight = 180;

    private static int panelTop = 183;

    private static int panelBottom = 43 + 262;

    private static int panelRight = 420;

    private static int pressedIndex = -1;

    private static int hoverIndex = -1;

    /**
     * Copies hudHeight once at class initialisation, giving 180; later changes to hudHeight do not
     * reach this field, and it must stay declared after hudHeight.
     */
    private static int lastSpeed = hudHeight;

    private static int titleY = 0;

    /**
     * Takes panelTop's value of 183 at class initialisation, which is why panelTop must be
     * declared above it.
     */
    private static int subtitleY = panelTop;

    private static int subtitleX = 275;

    private static int iconStep = 115 + 20;

    private static int iconMargin = 15;

    private static int iconCount = 10 + 1;

    public static boolean autoFire = false;

    private static boolean hintShown = false;

    private static boolean solved = false;
    private static boolean failed = false;

    private static boolean firstRun = true;

    private static int[] slotKinds = new int[3];

    private static int comboCount2 = 0;
    private static int holdTimer = 0;

    private static int[] slotOrder;

    private static int spinAngle;
    private static int spinSpeed;
    private static int spinTicks;
    private static int spinTarget;
    private static int spinResult;
    private static int reelX;
    private static int reelY;
    private static int reelWidth;
    private static int reelHeight;
    private static int reelOffset;
    private static int reelIndex;
    private static int reelStep;
    private static int prizeIndex;
    private static int prizeX;
    private static int prizeY;
    private static int prizeTicks;
    private static Animator reelFrame;
    private static int resultX;
    private static int resultY;
    private static int resultTicks;
    private static int resultIndex;
    private static int[] reelStops;
    private static int stackX;
    private static int stackY;
    private static int stackTop;
    private static int stackHeight;
    private static int stackCount;
    private static int dropX;
    private static int dropRow;
    private static int dropTicks;
    private static int dropIndex;
    private static boolean stackFull = false;
    private static int[][] stackCells;
    private static int cardX;
    private static int cardY;
    private static int cardWidth;
    private static int cardHeight;
    private static int cardIndex;
    private static int cardCount;
    private static Animator cardFront;
    private static Animator cardBack;
    private static int[][] cardGrid;
    private static int flipFirst;
    private static int flipSecond;
    private static int[][] cardStates;
    private static Animator flipAnim;
    private static Animator matchAnim;
    private static int matchedPairs;
    private static int flipTimer;

    private static int[] colorCounts = {0, 0, 0, 0, 0, 0};
    private static int[] colorMax = {0, 0, 0, 0, 0, 0};

    private static int menuTop = 60;

    private static int leftSlotX = 67;

    private static int menuLeft = 105;
    private static int footerY = 375 + 22;
    private static int focusIndex = -1;

    private static int dragSource = -1;
    private static int dragTarget = -1;

    private static int panelX = 195 - 15;
    private static int dragY = 183 + 0;

    private static boolean dialogOpen2 = false;

    private static boolean dialogConfirmed = false;

    private static int dialogTimer;

    /**
     * Rows have different lengths (4, 5 and 7), so code walking this table must use each row's own
     * length.
     */
    private static int[][] gridCells = {
            {0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}
    };

    private static int[] panelColors = {0, 0, 0};

    private static int dialogSelected = -1;

    private static int activeRow = -1;

    private static int activeCol = -1;

    private static boolean ready = false;
    private static boolean locked = false;
    private static boolean countsComputed = false;
    private static int placedCount = 0;

    private static int freeCount0;
    private static int freeCount1;
    private static int freeCount2;

    private static int pendingCount;
    private static int animTicks;

    private static int gridOffset;
    private static int accumulatedScore = 0;

    private static int rowTop = 60;
    private static int leftSlotMinX = 67;
    private static int rowLeft = 115 + 10;
    private static int gridSize2 = 180;
    private static int rowMidY = 183;
    private static int bottomY = 290 + 17;
    private static int bottomRowY = 365 + 25;
    private static int hoverRow = -1;
    private static int gridRow = -1;
    private static int gridCol = -1;
    /**
     * Copies gridSize2 (180) and rowMidY (183) at class initialisation; both sources must stay
     * declared above these two fields.
     */
    private static int anchorX = gridSize2;
    private static int anchorY = rowMidY;

    private static int labelX = 80;
    private static int labelY = 90;
    private static int labelW = 140;
    private static int labelRight = 520;

    private static int pickedIndex2 = -1;
    private static int lastRow = -1;
    private static int dropY = -1;
    private static int homeY = 240;
    private static int iconRowBottom = 245;
    private static int labelCount;

    private static int[] slotUsed = {0, 0, 0, 0, 0, 0};
    private static int[] slotTaken = {0, 0, 0, 0, 0, 0};
    private static int pickA;
    private static int[] pickedFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int pickCount = 0;
    private static int blankCount = -1;

    private static int skillPrev = -1;
    private static int skillNext = -1;

    private static int moveCount = 0;

    private static int remainingRows;

    private static int activeCell;

    private static int[] cellFlags = new int[25];

    private static int gridOriginX2 = 140;
    private static int gridOriginY2 = 160;
    private static int gridCellWidth = 30;
    private static int gridCellHeight = 30;

    private static int lastMoveIndex = -1;

    /**
     * Paired by index with dirDY: entries 0 to 3 are the steps (-1,0), (1,0), (0,-1), (0,1), and
     * entries 4 to 7 are the diagonals.
     */
    private static int[] dirDX = {-1, 1, 0, 0, -1, 1, -1, 1};
    /* 8方向移动 */
    private static int[] dirDY = {0, 0, -1, 1, -1, 1, 1, -1};

    private static int cursorX4 = 1;

    private static int cursorY3 = 1;

    private static int moveDX = -1;

    private static int moveDY = -1;

    private static int moveCount2 = 0;

    private static int pathSelected;

    /**
     * One entry per cell of a 7 by 7 grid, 49 in all.
     */
    private static int[] cellOwner = new int[7 * 7];

    /**
     * 7 * 6 = 42 entries; pathEdgesV below has the same size.
     */
    private static int[] boardBuffer = new int[7 * 6];
    private static int[] pathEdgesV = new int[7 * 6];

    private static int currentPlayer = 0;

    private static int previousPlayer = 0;

    private static int[] dirOffsetsX = {0, 0, 0, 0};
    private static int[] dirOffsetsY = {0, -1, 1, 0};

    private static int[] dirDeltaX = {-1, 0, 0, 1};
    /**
     * Stored as x,y pairs, one pair per player, so player p's pair sits at indices 2p and 2p + 1;
     * playerGoal uses the same layout.
     */
    private static int[] playerStart = {3, 0, 0, 3, 2, 3};
    private static int[] playerGoal = {3, 6, 4, 3, 6, 3};

    /**
     * currentPlayer << 1 picks the pair's even slot: with currentPlayer 0 this reads index 0,
     * giving 3, and markerY reads index 1, giving 0.
     */
    private static int markerX = playerStart[currentPlayer << 1];

    private static int markerY = playerStart[(currentPlayer << 1) + 1];

    private static int[] lineBuffer = {-1, -1, -1, -1, -1, -1};

    private static int candidateX = 0;

    private static int candidateY = 0;

    private static int lineFocus = -1;
    private static int lineLast = -1;

    private static int[][] groupCells = {
            {3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45},
            {21, 14, 7, 9, 10, 11, 18, 25},
            {23, 30, 37, 38, 39, 41, 34, 27},
            {3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45},
            {21, 28, 35, 37, 38, 39, 32, 25},
            {23, 16, 9, 10, 11, 13, 20, 27}
    };

    /**
     * Three buffers of 300 entries each, matched by index with pathLength and goalReached.
     */
    private static int[][] pathBuffers = new int[3][300];
    private static int[] pathLength = new int[3];
    private static int[] goalReached = new int[3];

    private static boolean toggled = false;

    private static int fromX;

    private static int fromY;
    private static int chainHead;
    private static int chainTail;
    private static int routeTurns;

    private static int routeCount;

    private static int chainSize;

    private static int lastMoveCount;
    private static int flashTimer;
    private static boolean showWarning;

    private static int[][] board2;

    private static Animator chainLayerA;
    private static Animator chainLayerB;

    private static int endIndex;

    private static int[] gridState = new int[25];

    private static int counterX = 100;

    private static int gridOriginX = 140;
    private static int gridOriginY = 160;
    private static int gridDrawX = 240;
    private static int gridDrawY = 150;
    private static int cellRadius = 20;
    private static int cellSpacing = 40;
    private static int cellWidth2 = 30;
    private static int cellHeight2 = 30;

    private static int[] selectedFlags = {0, 0, 0, 0};

    private static int[] deltaDx = {-1, 1, 0, 0};

    private static int[] deltaDy = {0, 0, -1, 1};
    private static int[] cellPairs = {2, 2};
    private static int[] pickupCounts = {0, 0, 0, 0, 2};

    private static int[] pickupLimits = {0, 0, 0, 0, 2};

    private static int cursorX3 = 0;

    private static int cursorY4 = 0;

    private static int shotLimit = 4;

    private static int bulletTick;
    private static int[] bulletBuffer = new int[16];

    private static int bulletX = 100;
    private static int bulletY = 140;
    private static int bulletMaxY = 160;
    private static int bulletMaxX = 240;
    private static int bulletSpacing = 150;
    private static int bulletStep = 20;
    private static int bulletLen = 40;
    private static int bulletSlot = 30;
    private static int bulletSlotMax = 30;

    private static int[] panelStates = {0, 0, 0, 0};

    private static int[] pathDX = {-1, 1, 0, 0};
    private static int[] pathDY = {0, 0, -1, 1};

    private static int[] colA = {0, 0, 0, 0};
    private static int[] colB = {0, 0, 0, 0};

    private static int mapOffset = 0;

    private static int mapTop = 0;

    private static int mapLayers = 4;

    private static int[][] mapCells = null;

    private static int cellIndex = 0;

    private static int basePage = 0;

    private static int cellTarget = 0;

    private static boolean mapDirty = false;

    private static int mapX = 0;

    private static int mapY = 0;

    private static int mapZ = 0;

    private static int endX;

    private static int vertexCount;
    private static int endZ;

    private static int pathStartX;
    private static int pathStartY;
    private static int pathEndX;
    private static int pathEndY;

    private static int polyCount = 0;
    private static int polyIndex = 0;
    private static int polyTicks = 0;

    private static boolean dragging = false;
    private static boolean endFinal = false;

    private static int bestScore;

    private static int[][] outerPoly;

    private static int dragStartX2;
    private static int dragStartY;

    private static int comboMax;

    private static int comboTimer;

    private static int[][] hitGrid;

    private static int crossX = -1;

    private static int crossY = -1;

    private static int[] routeCosts;
    private static int[] routeSteps;

    private static int lastKey;

    private static int lastShot;

    private static int lastEvent;

    static {
        new Random();
        int[][] boardCorners = {{6, 7, 8, 4}, {8, 4, 7, 6}, {7, 6, 4, 8}, {4, 8, 7, 6}};
    }

    /**
     * Must be called with a level number that is a valid index into LevelData.levels, slotFlags
     * and progressTable. A text entry that is not a number makes Integer.parseInt throw, and that
     * exception is not caught here.
     */
    public static void startLevel(int levelNo, Sprite focus, Sprite alt) {
        // Clears any item selection left over from the previous screen.
        GameCanvas.selectedItem = -1;
        // Failures in either Animator buffer call are only printed, so the null checks below
        // decide whether a fallback is needed.
        try {
            backGraphics = Animator.bufferGraphics(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            background = Animator.bufferImage(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (background == null) {
            background = Image.createImage(640, 360);
        }
        // Done after the image fallback, so a Graphics can always be obtained from a non-null
        // background.
        if (backGraphics == null) {
            backGraphics = background.getGraphics();
        }
        // the stored variant may carry the 4 or 8 marker bit, which is stripped here
        if (GameCanvas.fixedVariant) {
            baseFlags = 3;
        } else if (slotFlags[levelNo] < 4) {
            baseFlags = slotFlags[levelNo];
        } else if (slotFlags[levelNo] < 8) {
            baseFlags = slotFlags[levelNo] ^ 4;
        } else {
            baseFlags = slotFlags[levelNo] ^ 8;
        }
        level = levelNo;
        levelIndex2 = LevelData.levels[levelNo][0];
        levelCols = LevelData.levels[levelNo][2];
        levelRows = LevelData.levels[levelNo][5];
        done = false;
        paused2 = false;
        active = false;
        levelCleared = false;
        puzzleCounter = 1;
        firstFrame = true;
        exitCode = 0;
        levelStarted = false;
        levelEnded = false;
        // Read after levelIndex2 is set, because it indexes levelProgress with the new level's
        // value.
        solidTile = levelProgress[levelIndex2] == 1;
        collected = 0;
        moveLimit = 23;
        scrollY = 97;
        hitCount = 97;
        dragOrigin = 0;
        GameCanvas.tickCount = 0;
        inputLocked = false;
        facingLeft = true;
        animating2 = true;
        canMove = true;
        canJump = true;
        hasRightPanel = true;
        GameCanvas.pointerDown = false;
        GameCanvas.pointerMoved = false;
        lastDirection = 0;
        focusSprite = focus;
        altSprite = alt;
        // Reads slotFlags[level] after level is assigned, so the marker test applies to the level
        // being started.
        if ((slotFlags[level] & 4) == 0 && (slotFlags[level] & 8) == 0) {
            attemptCount++;
        }
        // Image 75 is loaded only once; later starts find it cached in GameCanvas.images and skip
        // opening the archive.
        if (GameCanvas.images[75] == null) {
            GameCanvas.openArchive("/7");
            GameCanvas.images[75] = GameCanvas.loadImage(75, 1, true, false);
            GameCanvas.closeArchive();
        }
        // Input is reset and focus cleared before the level's positions are read, so no press from
        // the previous screen carries over.
        GameCanvas.resetInput();
        GameCanvas.setFocus(-1, -1, false);
        // level parameters sit in the text table, twelve entries per level
        baseX = Integer.parseInt(GameCanvas.getText(4097 + level * 12));
        slotSpacing = Integer.parseInt(GameCanvas.getText(4098 + level * 12));
        // The progress value is capped at 3 before multiplying: progress 5 with spacing 40
        // subtracts 120, not 200.
        baseX2 = baseX - slotSpacing * (progressTable[level] <= 3 ? progressTable[level] : 3);
        // The three branches cover progress up to 1, 2 to 3, and above 3, so cursorX5 is always
        // assigned.
        if (progressTable[level] <= 1) {
            cursorX5 = baseX;
        } else if (progressTable[level] > 1 && progressTable[level] <= 3) {
            cursorX5 = baseX - (progressTable[level] - 1) * slotSpacing;
        } else {
            cursorX5 = baseX - 3 * slotSpacing;
        }
        cursor = Integer.parseInt(GameCanvas.getText(4096 + level * 12));
        // Overwrites the 1 set earlier in this method, so callers see 3 after startLevel returns.
        puzzleCounter = 3;
        firstFrame = true;
    }

}
