/*
 * Holds the game's level session state as static fields on one final class, and startLevel resets
 * that state for a chosen level. startLevel first gets an off-screen image and its Graphics from
 * Animation, falling back to a new 640x360 image. It then derives a variant number from slotFlags,
 * reads the level's row from LevelData.entityRecords and clears the per-level flags and counters. Finally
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
final class Stats extends LevelData implements GameConstants {

    /**
     * startLevel sets this to 1 early on and then to 3 at its end, so 3 is the value left once a
     * level has started.
     *
     * Its value shifted right by 2 gives the countdown step in drawResult, so the shown number
     * changes once every four counts.
     *
	 * Screen that tick runs. Inside tick it changes only in the fade branch, which copies phase
	 * into it, so setting it directly skips the fade and firstFrame.
	 *
     * Selects the view paint draws. Only 2, 3, 4, 5, 6 and 8 draw anything in the switch; any
     * other value draws just the full-screen sprite 74 and the optional overlay.
     *
     * Reset to initialMode whenever updateState returns the screen to its starting state.
     */
    public static int puzzleCounter = 0;

	/**
	 * Screen asked for by the current handler, with 0 meaning no change is pending; a nonzero
	 * value at the end of tick starts the fade and is cleared when the fade ends.
	 *
     * Set to 8 by updateMoves once the slide row matches its target row.
     */
    
    //------------general--------------------------------------------------

   /**
    * Set to 8 by either update once the solved delay has run out.
    *
     * Set to 8 by each puzzle's win sequence, together with checkPending and resultStarted.
     *
     * Set to 8 when a puzzle is solved, answered through button 303 or skipped, and to 4 (with
     * subPhase) once the animation started by button 202 finishes.
     */
    private static int phase;

    /** Canvas values with no Stats counterpart: stage (resume), unlocked (reset), the three saved settings. */
    static int stage;
    static boolean unlocked;
    static int worldIndex, stageIndex, stageValue;

    /**
     * Taken from column 0 of the level's LevelData.entityRecords row and used as the index into
     * levelProgress, so it must stay below 35.
     *
     * Picks which buttons the first-run block registers and which per-frame branch runs; 20, 26
     * and 30 have no case in either switch, so those values register only the shared buttons and
     * run no puzzle logic.
     *
     * Chooses the branch of paintScreen. Values with no case (0, 20, 26, 30 and anything above 34)
     * draw only the shared overlay, title and buttons.
     *
	 * Chooses which setup step 21 runs and which endPuzzleKind handler an early exit calls; tick
	 * reads it but never assigns it.
	 *
     * Chooses the picture, title text and slot for view 5 and the puzzleKind exceptions in views
     * 4 and 6. In view 4 the value 4 replaces whatever picture level chose.
     *
     * Selects which win rule updatePuzzle applies; kinds with no case in the switch fall to
     * default and leave solved as it was.
     */
    private static int puzzleKind;

    /**
     * Copy of the level number passed to startLevel; it indexes slotFlags, levelStage and the
     * text table, so it must be valid for all three.
     *
     * Indexes entityRecords rows and offsets text id 287 in drawResult.
     *
     * Compared with 34 and 23 in puzzle 1 to decide whether dropAnim advances, and used as the row
     * of LevelData.entityRecords checked before button 303 may start its animation.
     *
     * Indexes LevelData.entityRecords and picks the title text id 4100 + level * 12. It also selects
     * per-level positions and text in screen kinds 1 and 3.
     *
	 * Row index into the LevelData tables and levelStage, and the base of the level's block of 12
	 * localized text ids.
	 *
     * Picks the briefing text and picture. The text ids come in blocks of 12 per level: the
     * briefing body is 4099 + level*12, and view 8 uses 4104 to 4107 + level*12.
     *
     * Offsets the body text index in drawMenu by 12 per level, so each level owns a block of text
     * slots that starts at 4101.
     *
     * Index of the current level into failCounts, so it has to stay below the 100 slots of that
     * array.
     */
    public static int level;

    /**
     * Column 2 of the level's LevelData.entityRecords row.
     *
     * Amount the first jug, and in variant 0 also the second jug, must hold for puzzle 4 to count
     * as solved.
     *
     * Target value for puzzleKind 1, 3 and 4; puzzleKind 6 derives its required lane length from it
     * as 5 - levelCols.
     */
    private static int levelCols;

    /**
     * Parsed from text entry 4096 + level * 12 on every startLevel call.
     *
     * Printed in drawResult as a two-digit number with a leading zero.
     *
     * Shown by drawScore as exactly two digits. Values of 100 or more show only their last two
     * digits, so 123 is shown as "23".
     */
    public static int cursor;

    private static boolean active;

    /**
     * Column 5 of the level's LevelData.entityRecords row.
     */
    private static int levelRows;

	/**
	 * Loader step count on screen 2, raised once per tick after the step has run, so the step for
	 * 3 runs on the tick that finds 3 and the next tick finds 4.
	 *
     * With moveLimit, sets the progress frame in view 2 as (320 * (collected + 1)) / moveLimit.
     */
    private static int collected;

    /**
     * Reset to 23 on every startLevel call, whatever the previous level left behind.
     */
    private static int moveLimit;

    public static Actor focusSprite;

    private static Actor altSprite;

    /**
     * Count of points available in bonus mode. Each finished accept animation (button 309) with
     * bonus above zero moves one point into baseFlags.
     */
    public static int bonus;

    /**
     * Variant number derived in startLevel: 3 when GameCanvas.fixedVariant is set, otherwise
     * slotFlags[level] with its 4 or 8 bit cleared, e.g. a stored 6 becomes 2 and a stored 9
     * becomes 1.
     *
     * Selects the icon frame in drawLevelIcon and gates the left and right controls, which need it
     * above zero. Only the bonus accept path raises it, by one each time, and caps it at 3.
     */
    private static int baseFlags;

	/**
	 * Pieces of the current puzzle, rebuilt by most setups in step 21; several setups chain them
	 * through nextActor and prevActor.
	 *
     * Puzzle pieces whose x, y, rotation, type, serial and nextActor links the checks read; each
     * check relies on a piece's fixed position in this array.
     *
     * Shared by every screen; row traversal follows nextActor and then reads serial, so each
     * sprite's serial must equal its own index for the walks to land on the right slot.
     *
     * Shared token pool reused by every screen from index 0; each entry carries posX, posY, type,
     * state, serial, lane links and a sprite.
     *
     * Indexed by piece, option, jug or block number depending on the puzzle; in puzzle 5 entry
     * block + blockCount is the target that block must be placed on.
     *
     * Shared by several screen kinds with different meanings. Kind 2 walks it as a linked list
     * starting at index 7, kind 3 uses the first optionCount entries as menu items, kind 4 uses
     * entries 0 to 2 as slots, and kind 10 moves the entry at currentDragIndex.
     */
    private static Actor[] buttonsA;

    /**
     * Entry 0 is animated while solved and entry 1 while not, and only once bannerHeight is zero;
     * buttonsC follows the same rule.
     */
    private static Actor[] buttonsB;

    private static Actor[] buttonsC;

    private static Actor[] altFrames;

    private static Animation bgLayer;

    private static Animation fgLayer;

    private static Animation frontLayer;

    private static Animation panelFrame;

    private static Animation failPanel;

    private static Animation endLayer;

    private static Animation failAnim;

    public static Animation defaultLayer;

    /**
     * Created when button 304 is pressed; puzzles 2, 3, 4, 5 and 8 wait for it to finish before
     * calling their reset method.
     *
     * Once transitionPending is set and this transition reports finished, the update methods rerun
     * their reset, then clear both fields.
     */
    private static Animation transition;

    /**
     * One-shot animation started by a touch on button 351 once advanceReady is set; the result
     * view opens only after it reports finished.
     */
    private static Animation backButton;

    private static Animation bonusAnim;

    private static Animation bannerLayer;

    private static boolean inputLocked;

    public static boolean paused = false;

    private static boolean loaderFinished;

    private static boolean detailOpen;

    private static boolean startAnimating;

    private static boolean failActive;

    /**
     * True from the press of button 304 until the owning puzzle sees the transition finish and
     * resets; it also blocks a second 304 press from restarting the animation.
     *
     * When true, the active puzzle's update resets its board once transition reports isFinished,
     * then clears this flag and drops transition.
     *
     * When the transition animator finishes while this is set, the running update method resets
     * its puzzle and clears it.
     */
    private static boolean transitionPending;

    /**
     * Guards button 303 against being accepted twice while its animation runs; cleared when that
     * animation finishes.
     */
    public static boolean debugMode;

    /**
     * Guards the button-351 animation so further touches do not restart it while it plays; it is
     * cleared when the result view opens.
     */
    private static boolean confirmShown;

    private static boolean bonusAnimating;

	/**
	 * Fade value, set to 0 when a screen change is asked for and then moved by fadeStep until the
	 * fade ends.
	 */
    private static int overlayColor;

    /**
     * Indexed by puzzleKind, not by level; an entry equal to 1 makes startLevel set solidTile.
     *
	 * One entry per minigame, indexed by `puzzleKind` rather than `level`; `startLevel` stores 1
	 * or 0 here from `solidTile`.
	 */
    public static int[] levelProgress = new int[35];

    /**
     * True only when levelProgress[puzzleKind] is exactly 1 at the moment startLevel runs.
     */
    private static boolean solidTile;

    /**
     * When set, the first-run block registers button 305 at 120,307.
     */
    private static boolean facingLeft;

    /**
     * Raised by the update methods while a selection or press is in progress; lowered only by the
     * reset methods.
     */
    private static boolean animating2;

    /**
     * When set, the first-run block registers button 304 at 315,302.
     */
    private static boolean resetButtonShown;

    /**
     * When set, the first-run block registers button 303 at 538,302.
     */
    private static boolean submitButtonShown;

    private static boolean flashing = false;

    private static int fallSpeed;
    /**
     * Off-screen image; startLevel first asks Animation for buffer 0 and creates a 640x360 image
     * only if none was returned.
     */

    // Offscreen buffer
    /**
     * Off-screen image that backGraphics draws into. Views 4, 5, 6 and 8 copy it to the screen at
     * (0, 0).
     */
    private static Image background;

    /**
     * Drawing context for the off-screen buffer; when Animation supplies none it is taken from
     * background, so both then refer to the same image.
     */
    private static Graphics backGraphics;

    /**
     * The target GameCanvas.screenGraphics is switched to just before the background image is blitted.
     * After a paint of a buffered screen kind, GameCanvas.screenGraphics keeps pointing to it, and the
     * shared title and buttons are drawn through it.
     *
     * Holds the real screen Graphics while GameCanvas.screenGraphics points at backGraphics, so the view
     * can put it back before copying the buffer.
     */
    private static Graphics graphics;

    /**
     * Set to true by every startLevel call, so the first frame after a level start can be told
     * apart.
     */

    // Set when the buffer has to be repainted
	/**
	 * Set true on every completed screen change, so the new screen can tell that this is its first
	 * tick.
	 *
     * Set means the back buffer must be composed again. View 4 does its one-time drawing only
     * while it is set and clears it. View 8 draws sprite 73 into the buffer once and clears it.
     * View 4 sets it again whenever the scroll reaches the top.
     *
     * drawScore draws nothing unless this is true. Both reset paths in updateState set it again.
     *
	 * While true, drawSquare draws its board and list panel one time before switching drawing to
	 * graphics.
	 *
     * Guards the one-time frame 14 draw at the start of drawBarBoard.
     */
    public static boolean firstFrame = true;

    /**
     * Counts level starts, but only for slots whose slotFlags entry has neither the 4 bit nor the
     * 8 bit set; marked slots leave it unchanged.
     */
    public static int attemptCount = 0;

    public static int scrollOffset = 0;

    /**
     * Move counter for the slide and stack screens; updateMoves ignores touches once it reaches
     * 99.
     *
     * Counts stacking drops that ended on a rail other than the piece's origin; at 99 no further
     * piece can be lifted.
     */
    private static int movesMade = 0;

	/**
	 * Tick counter, reset to 0 on screen 3's first tick and raised on every tick of screens 2 and
	 * 3.
	 */
    private static int menuSelection = 0;

    /**
     * Parsed from text entry 4097 + level * 12; it anchors both puzzleReward and previousReward.
     */
    private static int baseX;

    /**
     * baseX lowered by rewardStep once per progress step, capped at three steps: baseX 300,
     * spacing 40 and progress 2 give 220; any progress of 3 or more gives 180.
     *
     * Points the puzzle is worth. After stateTimer 40 of a solved, non-training puzzle, one unit per frame
     * moves into score, and a touch moves the whole rest at once.
     */
    private static int puzzleReward;

    /**
     * Parsed from text entry 4098 + level * 12; it is the amount taken off per progress step in
     * puzzleReward and previousReward.
     */
    private static int rewardStep;

    /**
     * Trails puzzleReward by one step for progress 2 and 3: with baseX 300 and spacing 40, progress 2
     * gives 260 while puzzleReward is 220. Progress 0 or 1 gives baseX, and 4 or more gives baseX - 3 *
     * spacing, the same as puzzleReward.
     */
    private static int previousReward;

    /**
     * stateTimer value at the frame the rest of the time was paid in one go; the advance
     * thresholds without a touch are measured as 36 frames past it.
     */
    private static int lastTimeMark = 0;

    /**
     * Indexed by level; only the values 0 to 3 change the offsets computed in startLevel, and
     * larger values behave like 3.
     *
	 * Stage for each level, read by level index; only values up to 3 change the computed offsets,
	 * so any larger stage acts as 3.
	 *
	 * Indexed by `level`; a stage above 1 shifts the slot menu cursor left in `startLevel`.
	 */
    public static int[] levelStage = new int[100];

    private static int animTick;

    private static int pendingAction = 0;

    private static int dragStartX;

    /**
     * Page index used by the arrow buttons in update; it ranges from 0 to hudY - 1.
     *
     * Set to 0 when the text scroll reaches the top and to maxScroll - 1 when it reaches the
     * bottom.
     */
    private static int cameraY = 0;

    private static boolean resetFlag = false;

    private static int dragOrigin;

    /**
     * Starts at 97 and is put back to 97 by startLevel, so every level begins from the same value
     * as a fresh run.
     *
     * List offset, kept between 97 and 97 - baseFlags * (frameWidth - 6) by the drag and arrow
     * code.
     *
     * Y at which the briefing text is drawn in view 4. It runs from 97 down to a minimum that
     * depends on the line count; lower values show later lines.
     */
    private static int scrollY = 97;
    /**
     * Shares scrollY's starting value of 97 and is reset to it alongside scrollY in startLevel.
     *
     * Y of the scroll thumb in view 4. It is clamped to 97..247, and the thumb is drawn at
     * hitCount + 22.
     */
    private static int hitCount = 97;
    private static int buttonYTop = 110;

    private static int buttonX = 429;
    private static int buttonY = 0 + 670;

    /**
     * Number of list rows; the arrows and dragging work only when it is above 7.
     *
     * In view 4 this holds GameCanvas.textWidths[0] from the text layout, and the scroll code treats it as a
     * line count: it compares it with 7.
     */
    private static int frameWidth = 0;
    /**
     * Height of the black bands drawn at the top and bottom of view 4. Views 4 and 8 draw their
     * end panels or text page only when it is 0.
     *
     * Vertical banner offset, set to 30 when the result view opens and lowered by 6 per frame to
     * 0; stateTimer and the result animators wait for it to reach 0.
     */
    private static int bannerHeight = 30;

    private static int maxScroll = 0;
    /**
     * Whether the current puzzle has input worth submitting; button 303 is ignored while this is
     * false.
     *
     * Set while a piece is being dragged and cleared by every reset method.
     *
     * Set whenever a selection marker (currentRow, rowSelected or pathSelected) is not -1; every
     * reset clears it.
     */
    private static boolean dirty = false;

    private static boolean hasRightPanel = true;

    private static int scrollMin;
    private static int scrollMax;
    private static int dragLastY;
    private static int dragVelocity;
    private static int[] rowOffsets;
    private static int rowCount;
    private static int rowHeight;
    private static Animation listFrame;
    private static Animation listCursor;

    /**
     * With exitCode 2 to 4, drawMenu plays lastPanel in place of the result panel while this is
     * set, and clears it when lastPanel is done.
     */
    private static boolean dialogOpen = false;

    private static boolean dialogLayerActive = false;

    /**
     * Lets drawMenu draw one frame even though isFirstRun is still set after a step change.
     * drawMenu clears it on that frame.
     */
    private static boolean forceMenuDraw = false;

    /**
     * One entry per LevelData.entityRecords row; bits 4 and 8 act as markers that block attemptCount and
     * are stripped before the value becomes baseFlags.
     *
	 * Per-level bit set: `startLevel` keeps bits 0 and 1, ORs in `baseFlags`, sets 4 on the first
	 * `solved` finish and sets 8 on most non-`solved` finishes.
	 */
    public static int[] slotFlags = new int[LevelData.entityRecords.length];

    /**
     * Sized like slotFlags, so both arrays accept the same level indices.
     */
    public static int[] slotStates = new int[LevelData.entityRecords.length];

    /**
     * Set when the newly chosen step is still locked, that is when baseFlags < lastDirection - 1.
     * It switches drawMenu and drawLayout to the bonus panel.
     */
    private static boolean bonusMode;

    /**
     * Cleared to 0 by every startLevel call.
     *
     * Any nonzero value makes the next update call resetRoundState and skip everything else.
     *
     * When nonzero, views 4 and 6 draw the menu, and dialogLayer is not drawn in that
     * frame.
     *
     * Selects the drawMenu branch: 1 shows message 141 with two buttons, 2 to 4 show the result
     * panel, and any other value shows only the tint and the top-left control. It is set to 0 on
     * reset and to lastDirection when a step is accepted.
     */
    public static int exitCode;

    /**
     * Step index moved by the left control (202) and the right control (352). The left control is
     * shown and accepted only above 2, and the right control only below 4. The value is copied
     * into exitCode once the step is unlocked.
     */
    private static int lastDirection;

    private static boolean hintVisible;

    /**
     * True once the remaining time was paid in one go by a touch; it switches the advance rule so
     * it fires right after lastTimeMark instead of 36 frames later.
     */
    private static boolean bonusActive;

    private static int bounceCount = 0;

    private static boolean bouncing = false;


    private static int bounceHeight;

    private static Animation dragAnim;

    private static Animation dropAnim;

    private static int cellWidth = 0;
    /**
     * Digit held back in puzzle 1 while GameCanvas.hasLamp is set, or -1 when none is pending.
     */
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

    /**
     * Warning flag raised when a block pick goes over elapsed; cleared after 21 frames.
     */
    private static boolean limitWarningActive = false;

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

    /**
     * Top-left x and y of the five slot buttons in puzzle 8, one row per slot.
     *
     * Assigning an array copies only the reference, so this field and LevelData.startPoints are
     * the same array and a write through either is seen by both.
     */
    private static int[][] pathMap = LevelData.startPoints;

    private static int pathLen;

    private static int pathPos;

    /**
     * Actor chosen in puzzle 8 through buttons 321 to 325, stored as 4 to 8, or -1 when none.
     */
    private static int lastIndex = -1;

    private static int[] tileCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    private static int[] slotMarks = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int pieceX;
    private static int pieceY;
    private static int pieceIndex;
    private static int pieceRotation;

    private static int imageY = 60;

    private static int boardTop = 60;

    private static int backdropX = 180;

    private static int backdropY = 90;

    private static int buttonW = 525;

    private static int buttonH = 240;

    /**
     * Shares the LevelData.initialCounts3 array itself rather than a copy, so changing an entry
     * here changes the table too.
     *
     * puzzleKind 9 needs all three entries of both barFilled and barEmptied to be 1.
     */
    private static int[] barFilled = LevelData.initialCounts3;

    /**
     * Same shared-reference case as barFilled, here for LevelData.initialCounts3B.
     */
    private static int[] barEmptied = LevelData.initialCounts3B;

    private static int menuSpacing = 60;

    private static int iconX = 75;

    private static int iconSize = 90;

    private static int iconGap = 105;

    private static int crossButtonX = 525;

    private static int crossButtonY = 0 + 157 + 90;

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

    /**
     * True while the panel is crossing; picking, dropping and unloading are all refused until it
     * arrives.
     */
    private static boolean crossingActive = false;

    /**
     * Outcome of the latest check; it chooses which entry of buttonsB and buttonsC is animated and
     * whether the remaining time is paid into score.
    */
    private static boolean solved = false;
   /**
    * Set when accumulatedScore exceeds 15; it blocks further presses and hides the send button.
    */
    private static boolean failed = false;

    /**
     * True while the panel is at the left bank (panelX 180) and false at the right bank (panelX
     * 305); it decides which bank array a press or release works on.
     *
    * True while the carrier is at the starting side. It picks which slot array a press reads and
    * which coordinate origin is used.
    */
    private static boolean atStartSide = true;

    /**
     * Counts consecutive ticks of imbalance; it is reset to 0 as soon as both banks are balanced
     * again.
     */
    private static int warningTicks = 0;
    /**
     * Ticks waited after a win or a full grid before the end flags are set, so the last state
     * stays on screen briefly.
     *
    * Counts frames after solving; the win is declared once it passes 15.
    *
     * Counts frames after a puzzle is solved; the win fires once it passes 20 (row puzzle) or 25
     * (path puzzle). Only resetPathPuzzle zeroes it.
     */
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
    private static Animation reelFrame;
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
   /**
    * dropX and dropY are the six-cell carrier's slots, holding cell indices or -1; dropX fills
    * first.
    */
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
    private static Animation cardFront;
    private static Animation cardBack;
    private static int[][] cardGrid;
    private static int flipFirst;
    private static int flipSecond;
    private static int[][] cardStates;
    private static Animation flipAnim;
    private static Animation matchAnim;
    private static int matchedPairs;
    private static int flipTimer;

    private static int[] colorCounts = {0, 0, 0, 0, 0, 0};
    private static int[] colorMax = {0, 0, 0, 0, 0, 0};

    private static int menuTop = 60;

    private static int leftSlotX = 67;

    private static int menuLeft = 105;
    private static int footerY = 375 + 22;
    private static int focusIndex = -1;

    /**
     * Bank index of the piece in the panel's first seat, or -1 if empty; dragTarget is the second
     * seat and is filled only once this one is taken.
     */
    private static int dragSource = -1;
    private static int dragTarget = -1;

    /**
     * Panel x position, moved 4 pixels per tick between 180 (left bank) and 305 (right bank).
     */
    private static int panelX = 195 - 15;
    private static int dragY = 183 + 0;

    private static boolean leftBankUnbalanced = false;

    private static boolean rightBankUnbalanced = false;

    private static int dialogTimer;

    /**
     * Rows have different lengths (4, 5 and 7), so code walking this table must use each row's own
     * length.
     *
     * Three rows of cells for the take-away game: 0 free, 1 marked for taking, 2 taken.
     */
    private static int[][] gridCells = {
            {0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}
    };

    private static int[] panelColors = {0, 0, 0};

    /**
     * Set to 0 after the player's confirmed move and to 1 after the computer's move, -1 after a
     * reset; puzzleKind 16 is solved when the player moved last (0).
     */
    private static int dialogSelected = -1;

    private static int activeRow = -1;

    private static int activeCol = -1;

    private static boolean ready = false;
    /**
     * True during the computer's turn; all player input in updateGridPhase is ignored while it is
     * set.
     */
    private static boolean locked = false;
    private static boolean countsComputed = false;
    /**
     * Cells the player has currently marked in the active row; when it falls back to 0 the row is
     * released so another row can be chosen.
     */
    private static int placedCount = 0;

    private static int freeCount0;
    private static int freeCount1;
    private static int freeCount2;

    /**
     * Cells the scripted opponent claims in its current turn; it stays 0 when none of the
     * opponent's rules match.
     */
    private static int pendingCount;
    /**
     * Tick counter for the computer's move: counts are chosen on the first tick, cells are marked
     * at 10, taken at 20, and the turn ends at 22.
     *
     * Frames since the opponent's turn began; its steps happen at 10, 20 and 22.
     */
    private static int animTicks;

   /**
    * Index of the tile last touched, so a release that misses the carrier can put that tile back
    * on its side.
    */
    private static int gridOffset;
   /**
    * Sum of the step costs of every trip sent on the four-tile board.
    */
    private static int accumulatedScore = 0;

    private static int rowTop = 60;
    private static int leftSlotMinX = 67;
    private static int rowLeft = 115 + 10;
    private static int carrierStartX = 180;
    private static int rowMidY = 183;
    private static int carrierEndX = 290 + 17;
    private static int bottomRowY = 365 + 25;
    private static int hoverRow = -1;
   /**
    * gridRow and gridCol are the carrier's two slots, holding tile indices or -1; gridRow is
    * always filled first.
    */
    private static int gridRow = -1;
    private static int gridCol = -1;
    /**
     * Copies rowMidY (183) at class initialisation; it must stay declared above this field.
     */
    private static int anchorY = rowMidY;

    private static int labelX = 80;
    private static int labelY = 90;
    private static int labelW = 140;
    private static int labelRight = 520;

   /**
    * Index 0..3 of the four-tile piece being dragged, or -1 when nothing is held.
    */
    private static int draggedTile = -1;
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

    /**
     * Row of the player's current selection, or -1 while the player may begin a new turn.
     */
    private static int skillPrev = -1;
    /**
     * Last cell the player picked; set back to -1 once the turn is handed over, which disables the
     * confirm button until the next pick.
     */
    private static int skillNext = -1;

    /**
     * puzzleKind 19 also requires this to be at most 15.
     *
     * Cells picked in the current player turn, capped at 3.
     */
    private static int moveCount = 0;

    private static int remainingRows;

    private static int activeCell;

    /**
     * 25 flags of a 5x5 field in row order for puzzleKind 21; only the inner 3x3 cells are checked.
     */
    private static int[] cellFlags = new int[25];

    private static int gridOriginX2 = 140;
    private static int gridOriginY2 = 160;
    private static int gridCellWidth = 30;
    private static int gridCellHeight = 30;

    /**
     * Button of the last grid move, -1 before the first; the path puzzle only resets it.
     */
    private static int lastMoveIndex = -1;

    /**
     * Paired by index with dirDY: entries 0 to 3 are the steps (-1,0), (1,0), (0,-1), (0,1), and
     * entries 4 to 7 are the diagonals.
     *
     * Cursor step in x and in y for each of the eight grid buttons.
     */
    private static int[] dirDX = {-1, 1, 0, 0, -1, 1, -1, 1};
    /* 8方向移动 */
    private static int[] dirDY = {0, 0, -1, 1, -1, 1, 1, -1};

    private static int walkCursorX = 1;

    private static int walkCursorY = 1;

    private static int moveDX = -1;

    private static int moveDY = -1;

    private static int moveCount2 = 0;

    private static int pathSelected;

    /**
     * One entry per cell of a 7 by 7 grid, 49 in all.
     *
     * Seven-column grid of cell values for puzzle 25, filled from the two marker lists on each
     * first run.
     *
     * Path board indexed x + y * 7: i + 1 for a start or path cell of player i, i + 4 for player
     * i's goal, 0 when empty.
     *
	 * Owner id per cell; the group checks expect every cell of groups 0 to 2, and of groups 3 to
	 * 5, to hold owner ids 1, 2 and 3 in order.
	 */
    private static int[] cellOwner = new int[7 * 7];

    /**
     * 7 * 6 = 42 entries; pathEdgesV below has the same size.
     *
     * Edges between side-by-side cells, indexed x + y * 6, holding the owning player + 1 or 0;
     * pathEdgesV holds the edges between stacked cells, indexed x + y * 7.
     *
	 * Horizontal lattice edges read as 7 rows of 6; 0 hides an edge and 1 to 3 pick its colour.
	 */
    private static int[] horizontalMarks = new int[7 * 6];
	/**
	 * Vertical lattice edges read as 6 rows of 7, coded like horizontalMarks.
	 */
    private static int[] pathEdgesV = new int[7 * 6];

    private static int currentPlayer = 0;

    private static int previousPlayer = 0;

    /**
     * One flag per pad slot, 1 when that step would leave the board: slot 0 on row 0, slot 1 on
     * column 0, slot 2 on column 6, slot 3 on row 6.
     */
    private static int[] blockedDirs = {0, 0, 0, 0};
    private static int[] dirOffsetsX = {0, -1, 1, 0};

    private static int[] dirOffsetsY = {-1, 0, 0, 1};
    /**
     * Stored as x,y pairs, one pair per player, so player p's pair sits at indices 2p and 2p + 1;
     * playerGoal uses the same layout.
     *
     * Flat list of x,y pairs; pair i marks cell x + y * 7 of cellOwner with i + 1.
     *
     * Start cells as x, y pairs at 2i and 2i + 1 for each player; playerGoal uses the same layout.
     *
     * Three (x, y) lattice points for each player's start frame; playerGoal holds the goal points
     * the same way.
     */
    private static int[] playerStart = {3, 0, 0, 3, 2, 3};
    private static int[] playerGoal = {3, 6, 4, 3, 6, 3};

    /**
     * currentPlayer << 1 picks the pair's even slot: with currentPlayer 0 this reads index 0,
     * giving 3, and markerY reads index 1, giving 0.
     */
    private static int markerX = playerStart[currentPlayer << 1];

    private static int markerY = playerStart[(currentPlayer << 1) + 1];

    /**
     * Last cursor position of each path as an x, y pair, -1 when the path should resume from its
     * start.
     *
     * Three (x, y) lattice points, each drawn as a red dot unless a coordinate is -1.
     */
    private static int[] lineBuffer = {-1, -1, -1, -1, -1, -1};

    private static int candidateX = 0;

    private static int candidateY = 0;

    private static int lineFocus = -1;
    private static int lineLast = -1;

    /**
     * Six cell-index groups: 0 to 2 are tested by checkGroupsA and 3 to 5 by checkGroupsB.
     */
    private static int[][] groupCells = {
            {3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45},
            {21, 14, 7, 9, 10, 11, 18, 25},
            {23, 30, 37, 38, 39, 41, 34, 27},
            {3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45},
            {21, 28, 35, 37, 38, 39, 32, 25},
            {23, 16, 9, 10, 11, 13, 20, 27}
    };

    /**
     * Three buffers of 300 entries each, matched by index with pathLength and pathDone.
     *
     * Per player, a stack of the pad codes of the steps taken; pathLength holds its depth.
     */
    private static int[][] pathBuffers = new int[3][300];
    private static int[] pathLength = new int[3];
    private static int[] pathDone = new int[3];

    private static boolean toggled = false;

    private static int fromX;

    private static int fromY;
    /**
	 * Index x + y*3 of the board tile picked as jump source, or -1 when none is picked.
	 */
    private static int jumpSource;
	/**
	 * Jumps made on the 3x3 board, held at 16; the counter shows 16 minus this.
	 */
    private static int jumpCount;
	/**
	 * Column of the jump target; jumpTargetRow holds its row.
	 */
    private static int jumpTargetCol;

    private static int jumpTargetRow;

	/**
	 * Index x + y*3 of the jump target, or -1 while none is chosen; a swap needs both this and
	 * jumpSource set.
	 */
    private static int jumpTarget;

	/**
	 * Last jumpCount seen by drawBoardView, so hasMoved is raised once per change.
	 */
    private static int lastMoveCount;
    private static int flashTimer;
    private static boolean showWarning;

	/**
	 * Board tiles indexed [column][row]; 0 is an empty square a jump may land on.
	 */
    private static int[][] jumpBoard;

    private static Animation chainLayerA;
    private static Animation chainLayerB;

    private static int endIndex;

    /**
     * Five-column grid of slot values for puzzle 27, filled from cellPairs on each first run.
     *
     * 5x5 cell states indexed x + y*5: 0 empty, 1 marked, or the 1-based pair number seeded from
     * cellPairs.
     */
    private static int[] gridState = new int[25];


    /**
     * Left edge of the 5x5 mark button, which shares the row origin gridOriginY.
     */
    private static int counterX = 100;

    private static int gridOriginX = 140;
    private static int gridOriginY = 160;
    private static int gridDrawX = 240;
    private static int gridDrawY = 150;
    /**
     * Diameter of each grid circle; cellSpacing is the pitch between circles.
     */
    private static int cellRadius = 20;
    private static int cellSpacing = 40;
    private static int markButtonWidth = 30;
    private static int markButtonHeight = 30;

    /**
     * Blocked flags per direction for the 5x5 cursor, 1 when a step would leave the grid.
     */
    private static int[] selectedFlags = {0, 0, 0, 0};

	/**
	 * Cursor column step per direction 0 to 3 (left, right, up, down) on the 5x5 grid; deltaDy
	 * holds the row step.
	 */
    private static int[] deltaDx = {-1, 1, 0, 0};

    private static int[] deltaDy = {0, 0, -1, 1};
    /**
     * Flat (x, y) pairs; on reset pair k writes k + 1 into its gridState cell.
     */
    private static int[] cellPairs = {2, 2};
    /**
     * Five entries each for puzzleKind 27; the sum and pairwise rules are listed at that case.
     *
     * Column of each 5x5 mark by stack slot; pickupLimits holds the row.
     */
    private static int[] pickupCounts = {0, 0, 0, 0, 2};

    private static int[] pickupLimits = {0, 0, 0, 0, 2};


    /**
     * Column of the 5x5 cursor; markCursorY is its row, and both stay in 0 to 4 because steps off an
     * edge are blocked.
     */
    private static int markCursorX = 0;

    private static int markCursorY = 0;


    /**
     * Marks left on the 5x5 grid, starting at 4; it is also the stack slot of the newest mark in
     * pickupCounts and pickupLimits.
     */
    private static int marksLeft = 4;

    private static int bulletTick;

    /**
     * 4x4 marks indexed x + y*4, 1 when marked.
     *
	 * Sixteen entries, one per disc of the 4x4 grid drawn by drawHud. A value of 0 draws in color
	 * 0 and 1 to 3 pick one of three colors; any other value keeps whatever color was set before
	 * it.
	 */
    private static int[] bulletBuffer = new int[16];


    /**
     * Left edge of the path mark button; bulletY is the left edge of the path direction buttons,
     * bulletMaxY the top of both, bulletTick the press latch like dragIndex.
     */
    private static int bulletX = 100;
    private static int bulletY = 140;
    private static int bulletMaxY = 160;
    private static int bulletMaxX = 240;
    private static int bulletSpacing = 150;
    private static int bulletStep = 20;
    private static int bulletLen = 40;
	/**
	 * Width of one path button cell; bulletSlotMax is its height.
	 */
    private static int bulletSlot = 30;
    private static int bulletSlotMax = 30;

	/**
	 * Blocked flags per direction for the 4x4 cursor, rebuilt on each updatePath from its edge
	 * position.
	 *
	 * Four entries, one per panel disc. An entry of 0 draws that disc in color 15728640 and any
	 * other value draws it in color 0.
	 */
    private static int[] panelStates = {0, 0, 0, 0};

    private static int[] pathDX = {-1, 1, 0, 0};
    private static int[] pathDY = {0, 0, -1, 1};

    /**
     * Four entries each for puzzleKind 28; they are compared row by row against each other.
     *
     * Column of each 4x4 mark by stack slot, filled from slot 3 downward; colB holds the rows.
     */
    private static int[] colA = {0, 0, 0, 0};
    private static int[] colB = {0, 0, 0, 0};

    /**
     * Column of the 4x4 cursor; pathCursorY is its row and pathMarksLeft the marks left, starting at 4.
     */
    private static int pathCursorX = 0;

    private static int pathCursorY = 0;

    private static int pathMarksLeft = 4;

    /**
     * Path corners as {x, y} pairs; the first cellIndexB entries form consecutive segments that
     * puzzleKind 31 tests.
     *
	 * Path points as [x, y] screen pairs snapped to grid corners. Only the first cellIndexB rows
	 * are live, and a row dropped by backtracking is set to -1, -1.
	 */
    private static int[][] mapCells = null;

    private static int cellIndexB = 0;

	/**
	 * Turns left for the path, recomputed at the end of every trackStroke call. When it is 0 or
	 * less, a new point is refused.
	 */
    private static int basePage = 0;

    private static int cellTarget = 0;

	/**
	 * Set when a point is refused because basePage is used up; trackStroke then keeps it set for
	 * 16 calls, counted in mapX.
	 */
    private static boolean mapDirty = false;

    private static int mapX = 0;

    private static int mapY = 0;

    private static int mapZ = 0;

    private static int endX;

    /**
     * Number of points in outerPoly; consecutive pairs form cut segments, and only a count of 6,
     * meaning three cuts, can be solved.
     */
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

	/**
	 * Cut end points, filled two at a time by addVertex, so rows 0-1, 2-3 and 4-5 each form one
	 * cut segment; never more than 6 rows are used.
	 */
    private static int[][] outerPoly;

    private static int cutStartX;
    private static int cutStartY;

    private static int cutEndX;

    private static int cutEndY;

    /**
     * Dot positions as {x, y} that every puzzleKind 33 cut must split without passing through any
     * of them.
     */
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
     * Must be called with a level number that is a valid index into LevelData.entityRecords, slotFlags
     * and levelStage. A text entry that is not a number makes Integer.parseInt throw, and that
     * exception is not caught here.
     */
    public static void startLevel(int levelNo, Actor focus, Actor alt) {
        // Clears any item selection left over from the previous screen.
        GameCanvas.selectedItem = -1;
        // Failures in either Animation buffer call are only printed, so the null checks below
        // decide whether a fallback is needed.
        try {
            backGraphics = Animation.bufferGraphics(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            background = Animation.bufferImage(0);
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
            baseFlags = slotFlags[levelNo] & 3;
        }
        level = levelNo;
        puzzleKind = LevelData.entityRecords[levelNo][0];
        levelCols = LevelData.entityRecords[levelNo][2];
        levelRows = LevelData.entityRecords[levelNo][5];
        checkPending = false;
        solved = false;
        active = false;
        retrying = false;
        puzzleCounter = 1;
        firstFrame = true;
        exitCode = 0;
        dirty = false;
        retryMenuShown = false;
        // Read after puzzleKind is set, because it indexes levelProgress with the new level's
        // value.
        solidTile = levelProgress[puzzleKind] == 1;
        collected = 0;
        moveLimit = 23;
        scrollY = 97;
        hitCount = 97;
        dragOrigin = 0;
        GameCanvas.tickCount = 0;
        inputLocked = false;
        facingLeft = true;
        animating2 = true;
        submitButtonShown = true;
        resetButtonShown = true;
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
        // Image 75 is loaded only once; later starts find it cached in GameCanvas.spriteSheets and skip
        // opening the archive.
        if (GameCanvas.spriteSheets[75] == null) {
            GameCanvas.setResourcePath("/7");
            GameCanvas.spriteSheets[75] = GameCanvas.loadSpriteSheet(75, 1, true, false);
            GameCanvas.closeResourceAndGc();
        }
        // Input is reset and focus cleared before the level's positions are read, so no press from
        // the previous screen carries over.
        GameCanvas.resetInputFlags();
        GameCanvas.setPendingState(-1, -1, false);
        // level parameters sit in the text table, twelve entries per level
        baseX = Integer.parseInt(GameCanvas.getLocalizedString(4097 + level * 12));
        rewardStep = Integer.parseInt(GameCanvas.getLocalizedString(4098 + level * 12));
        // The progress value is capped at 3 before multiplying: progress 5 with spacing 40
        // subtracts 120, not 200.
        puzzleReward = baseX - rewardStep * (levelStage[level] <= 3 ? levelStage[level] : 3);
        // The three branches cover progress up to 1, 2 to 3, and above 3, so previousReward is always
        // assigned.
        if (levelStage[level] <= 1) {
            previousReward = baseX;
        } else if (levelStage[level] > 1 && levelStage[level] <= 3) {
            previousReward = baseX - (levelStage[level] - 1) * rewardStep;
        } else {
            previousReward = baseX - 3 * rewardStep;
        }
        cursor = Integer.parseInt(GameCanvas.getLocalizedString(4096 + level * 12));
        // Overwrites the 1 set earlier in this method, so callers see 3 after startLevel returns.
        puzzleCounter = 3;
        firstFrame = true;
    }

/**
 * Renders and updates a level result screen and a paged item list, using static state shared with
 * GameCanvas. drawResult either counts a number down from puzzleKind to bonus next to a score, or
 * shows a title card built from localized texts. Once that is drawn, and while puzzleCounter is not
 * 2, it sets phase and initialMode to 2 and replaces all buttons with one full-screen button.
 * update runs once per frame: it rebuilds the button table after a dialog flag, starts one-shot
 * press animations, and acts when they finish by setting phase, exitCode or the list's scroll
 * position. drawSlot lays out an icon and up to three wrapped text blocks.
 */
    /**
     * Value that puzzleCounter is restored to on both reset paths in updateState.
     */
    private static int initialMode;
    private static int levelId;
    private static boolean enabled;
    public static int unlockLevel;
    private static int bonusCount;
    private static Actor[] buttonSprites;
    /**
     * Set to animation 4 at 120,307 on every first run and advanced each frame while no overlay is
     * active.
     */
    private static Animation endSprite;
    /**
     * While true, drawMenu plays bgLayer in place of every panel and clears the flag once bgLayer
     * finishes.
     */
    private static boolean busy;
    public static boolean cheatActive = false;
    /**
     * Scroll-thumb coordinate; 97 and 247 are its two ends, a travel of 150.
     */
    private static int cursorX;
    private static int upArrowY;
    private static int downArrowY;
    private static int arrowX;
    private static int cooldown;
    /**
     * Page count, recomputed each frame as frameWidth divided by 7, rounded up.
     */
    private static int hudY;
    private static int cursorHomeX;
    private static int cursorY;
    private static int cursorIndex;
    private static Animation lastPanel;
    private static Animation dialogLayer;
    private static boolean bonusPending;
    private static int exitState;
    /**
     * Capacity of each jug as the pour logic uses it: a jug whose amount equals this value cannot
     * receive more.
     */
    private static int[] jugCapacity;
    /**
     * Cleared when a puzzleKind 18 puzzle is found solved.
     */
    private static Animation hintPanel;

    private static void drawResult() {
        GameCanvas.setDrawColor(0);
        GameCanvas.drawHorizontalLine(0, 0, 640, 360);
        if (GameCanvas.spriteSheets[0] != null) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 107, 0, -25, 0);
        }
        // Width of glyph 2 in font sprite 75, subtracted from x to move the first title line left.
        final int y = GameCanvas.spriteSheets[75].getFrameWidth(2);
        if (!GameCanvas.recordLoaded) {
            // Two digits of cursor are appended one at a time: cursor 7 gives "07" and cursor 123
            // gives "23", because only the tens and units survive.
            GameCanvas.drawText(
                    123, 0, new StringBuffer().append(GameCanvas.getLocalizedString(122))
                    .append(" ").append(GameCanvas.getLocalizedString(123))
                    .append("").append((cursor < 10) ? 0 : ((cursor / 10) % 10))
                    .append("").append((cursor < 10) ? cursor : (cursor % 10))
                    .append(": ").append(GameCanvas.getLocalizedString(287 + level))
                    .toString(),
                    320 - y, 73, 17);
            GameCanvas.spriteSheets[123].setText(new StringBuffer()
                    .append(GameCanvas.getLocalizedString(122)).append(" ")
                    .append(GameCanvas.getLocalizedString(123))
                    .toString());
            GameCanvas.drawText(122, 0, GameCanvas.getLocalizedString(
                    142), 320, 130, 17);
            GameCanvas.spriteSheets[75].setPalette(1);
            // Count down from puzzleKind to bonus as the counter advances.
            if ((menuSelection >> 2) - 1 <= 0) {
                // At step 0 or below, the starting value puzzleKind is shown.
                drawTwoDigits(puzzleKind, 12, 260, 155, false);
            } else if ((menuSelection >> 2) - 1 <= puzzleKind - bonus
                    && puzzleKind != bonus) {
                drawTwoDigits(puzzleKind - (menuSelection >> 2) + 1, 12, 260,
                        155, false);
            } else {
                drawTwoDigits(bonus, 12, 260, 155, false);
                // The phase change and the single full-screen button (id 0) are set up only while
                // puzzleCounter is not 2.
                if (puzzleCounter != 2) {
                    initialMode = 2;
                    phase = 2;
                    GameCanvas.clearTouchZones();
                    GameCanvas.addTouchZone(0, 0, 640, 360, 0);
                }
            }
            // Frame 1 was selected for the countdown digits; frame 0 is selected back before the
            // separator glyph 32 is drawn.
            GameCanvas.spriteSheets[75].setPalette(0);
            GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, 32, 313, 155, 0);
            // puzzleReward is drawn growing rightward from 357, while the countdown grows leftward from
            // 260, so the two numbers sit on either side of the separator.
            drawTwoDigits(puzzleReward, 22, 357, 155, true);
            GameCanvas.drawText(122, 0, GameCanvas.getLocalizedString(
                    143), 313, 272, 33);
            GameCanvas.drawText(123, 0, new StringBuffer().append(" ")
                    .append(formatWithCommas(
                            score))
                    .toString(), 390, 260, 20);
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 320, 108, 0);
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 320, 223, 0);
            // Returning here keeps the title-card drawing below for the branch where recordLoaded
            // is set.
            return;
        }
        GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 320, 105, 0);
        GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 320, 232, 0);
        // Column 7 of the level's record picks a text two ids apart per value: stageWidth 3 gives
        // text 106 + 6 = 112.
        final int stageWidth = LevelData.entityRecords[level][7];
        // The three title lines are centred on y 180 and spaced two line heights apart.
        final int y2 = GameCanvas.spriteSheets[123].getLineHeight();
        GameCanvas.drawText(123, 1, GameCanvas.getLocalizedString(
                106 + (stageWidth << 1)), 320, 180 - (y2 << 1), 3);
        GameCanvas.drawText(
                123, 0, new StringBuffer().append(GameCanvas.getLocalizedString(122))
                .append(" ").append(GameCanvas.getLocalizedString(123))
                .append("").append((cursor < 10) ? 0 : ((cursor / 10) % 10))
                .append("").append((cursor < 10) ? cursor : (cursor % 10))
                .append(":").toString(),
                320, 180, 3);
        GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(287 + level), 320,
                180 + (y2 << 1), 3);
        if (puzzleCounter != 2) {
            initialMode = 2;
            phase = 2;
            GameCanvas.clearTouchZones();
            GameCanvas.addTouchZone(0, 0, 640, 360, 0);
        }
    }

    /**
     * Draws value with glyphs glyphBase + digit from sprite 75; values of 100 or more lose all but
     * their last two digits. For value 57 with glyphBase 12, glyphs 17 and 19 are drawn. A single
     * digit always goes at x. With two digits, rightward puts the tens at x and the units after
     * the tens width plus 1; otherwise the units stay at x and the tens move left of them.
     */
    private static void drawTwoDigits(final int value, final int glyphBase, final int x, final int y, final boolean rightward) {
        int tensX;
        int unitsX;
        if (value >= 10) {
            final int tensWidth = GameCanvas.spriteSheets[75].getFrameWidth(glyphBase + value / 10 % 10);
            if (rightward) {
                tensX = x;
                unitsX = x + tensWidth + 1;
            } else {
                tensX = x - tensWidth - 1;
                unitsX = x;
            }
            GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, glyphBase + value / 10 % 10, tensX, 155, 0);
        } else {
            unitsX = x;
        }
        GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, glyphBase + value % 10, unitsX, 155, 0);
    }

    /**
     * Per-frame logic for the list screen. Of the press animations, at most one can start per
     * frame, and each completion check below can change phase or exitCode.
     */
    private static void update() {
        if (exitCode != 0) {
            resetRoundState();
            return;
        }
        if (forceMenuDraw && dialogLayer != null) {
            dialogLayer.update(GameCanvas.frameDelta);
        }
        // isFirstRun acts as a one-shot request to rebuild the button table; it is cleared at the
        // end of this block, so the rebuild runs only in the frame after it is set. The
        // full-screen button 213 is added first, and buttons 302 and 305 depend on animating2 and
        // facingLeft.
        if (GameCanvas.isFirstRun) {
            GameCanvas.setPendingState(4, -3, false);
            GameCanvas.clearTouchZones();
            GameCanvas.addTouchZone(0, 0, 640, 360, 213);
            if (animating2) {
                GameCanvas.addTouchZone(30, 303, 75, 70, 302);
            }
            if (facingLeft) {
                GameCanvas.addTouchZone(120, 307, 135, 45, 305);
            }
            GameCanvas.addTouchZone(226, 97, 396, 165, 347);
            GameCanvas.addTouchZone(370, 37, 75, 60, 348);
            GameCanvas.addTouchZone(370, 307, 75, 60, 349);
            GameCanvas.addTouchZone(0, 0, 105, 60, 201);
            GameCanvas.addTouchZone(535, 300, 105, 60, 202);
            GameCanvas.addTouchZone(560, 0, 80, 80, 311);
            endSprite.play(4, -1);
            endSprite.setPosition(120, 307);
            cursorIndex = 0;
            GameCanvas.elapsedTicks = 0;
            cursorHomeX = 113;
            cursorY = 47;
            cameraY = 0;
            GameCanvas.isFirstRun = false;
        }
        // cooldown decays by 6 per frame and never stays below 0.
        if ((cooldown -= 6) < 0) {
            cooldown = 0;
        }
        // Rounds up: frameWidth 15 gives 2 + 1 = 3 pages, while 14 gives exactly 2.
        hudY = frameWidth / 7 + ((frameWidth % 7 == 0) ? 0 : 1);
        // After more than 5000 elapsed ticks, the banner plays once. Setting elapsedTicks back to
        // frameDelta restarts the idle timer, and resetFlag keeps the banner advancing until it
        // finishes.
        if (GameCanvas.elapsedTicks > 5000) {
            if (bannerLayer == null) {
                bannerLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0);
            }
            bannerLayer.play(16, 1);
            bannerLayer.setPosition(538, 302);
            resetFlag = true;
            GameCanvas.elapsedTicks = GameCanvas.frameDelta;
        }
        if (bannerLayer != null && resetFlag) {
            bannerLayer.update(GameCanvas.frameDelta);
            if (bannerLayer.isFinished()) {
                bannerLayer = null;
                resetFlag = false;
            }
        }
        // The hint panel is animated only on levels 5, 15 and 28.
        if (level == 5 || level == 15 || level == 28) {
            if (hintPanel != null) {
                hintPanel.update(GameCanvas.frameDelta);
            }
        }
        if (fgLayer != null) {
            fgLayer.setPosition(412, 77);
            fgLayer.update(GameCanvas.frameDelta);
        }
        if (frontLayer != null) {
            frontLayer.setPosition(412, 320);
            frontLayer.update(GameCanvas.frameDelta);
        }
        if (exitCode == 0) {
            endSprite.update(GameCanvas.frameDelta);
        }
        // The released key is read once per frame and used only by the unlock check at the end.
        final int key = GameCanvas.findFirstReleasedKey();
        // Each branch needs GameCanvas.actionPressed and a matching button id. Its own flag keeps a held button
        // from restarting an animation that is already playing. The flag is set in the same step
        // that creates the animator it guards.
        if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 302 && !detailOpen) {
            detailOpen = true;
            (failAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(9, 1);
            failAnim.setPosition(30, 303);
            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202 && !startAnimating) {
            resetFlag = false;
            startAnimating = true;
            (endLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(6, 1);
            endLayer.setPosition(538, 302);
            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 305 && !bonusAnimating) {
            bonusAnimating = true;
            (bonusAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(15, 1);
            bonusAnim.setPosition(120, 307);
            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 348 && !GameCanvas.upPressed && frameWidth > 7 && cursorX <= 247 && cursorX > 97) {
            GameCanvas.upPressed = true;
            (GameCanvas.upPressAnim = new Animation(GameCanvas.spriteSheets[119], 0, 0)).play(9, 1);
            GameCanvas.upPressAnim.setPosition(arrowX, upArrowY);
            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 349 && !GameCanvas.downPressed && frameWidth > 7 && cursorX < 247 && cursorX >= 97) {
            GameCanvas.downPressed = true;
            (GameCanvas.downPressAnim = new Animation(GameCanvas.spriteSheets[119], 0, 0)).play(10, 1);
            GameCanvas.downPressAnim.setPosition(arrowX, downArrowY);
            GameCanvas.resetInputFlags();
        }
        if (GameCanvas.upPressed && GameCanvas.upPressAnim != null) {
            GameCanvas.upPressAnim.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.downPressed && GameCanvas.downPressAnim != null) {
            GameCanvas.downPressAnim.update(GameCanvas.frameDelta);
        }
        if (detailOpen) {
            failAnim.update(GameCanvas.frameDelta);
        }
        if (startAnimating) {
            endLayer.update(GameCanvas.frameDelta);
        }
        if (bonusAnimating) {
            bonusAnim.update(GameCanvas.frameDelta);
        }
        // Row height of the list, taken as width plus height of sprite 121.
        int baseFlags = GameCanvas.spriteSheets[121].getFrameWidth(0)
                + GameCanvas.spriteSheets[121].getLineHeight();
        // Dragging the scroll thumb between 97 and 247 scrolls the list.
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 347 && frameWidth > 7) {
            if (GameCanvas.dragAnim && !GameCanvas.dropAnim) {
                lastDirection = GameCanvas.pressY;
                if (0 == frameWidth - 5) {
                    dragOrigin = 0;
                    scrollY = 97 - baseFlags * (frameWidth - 7 + 1);
                }
            }
            // While dragging, the thumb moves by the pointer delta and the list scrolls in
            // proportion. 150 px of thumb travel spans baseFlags * (frameWidth - 6) px. Example:
            // baseFlags 40, frameWidth 10, a 15 px drag gives scrollY -= 15 * 40 * 4 / 150 = 16.
            if (GameCanvas.dropAnim) {
                dragStartX = GameCanvas.pointerY;
                if ((cursorX == 97 && dragStartX < lastDirection) || (cursorX == 247 && dragStartX > lastDirection)) {
                    // Pushing past either end is ignored. Returning here also skips the completion
                    // checks and unlock check below for this frame.
                    return;
                }
                cursorX += dragStartX - lastDirection;
                scrollY -= (dragStartX - lastDirection) * baseFlags * (frameWidth - 7 + 1) / 150;
                lastDirection = dragStartX;
                firstFrame = true;
                // Clamps the list so that neither its top nor its bottom scrolls past the visible
                // area.
                if (scrollY > 97) {
                    scrollY = 97;
                }
                if (scrollY < 97 - baseFlags * (frameWidth - 7 + 1)) {
                    scrollY = 97 - baseFlags * (frameWidth - 7 + 1);
                }
            }
        } else if (GameCanvas.upPressed && GameCanvas.upPressAnim != null && GameCanvas.upPressAnim.isFinished()) {
            lastDirection = GameCanvas.pressY;
            dragOrigin = 0;
            cameraY = (hudY - 1) * (cursorX - 97) / 150;
            scrollY = 97 - baseFlags * cameraY * 7;
            if (--cameraY < 0) {
                cameraY = 0;
            }
            cursorX = 97 + 150 * cameraY / (hudY - 1);
            scrollY = 97 - baseFlags * cameraY * 7;
            GameCanvas.dragAnim = false;
            GameCanvas.upPressed = false;
            GameCanvas.upPressAnim = null;
            firstFrame = true;
        }
        // When the down-arrow animation finishes, the page index is raised by one and capped at
        // the last page. The list then scrolls by 7 rows per page, or by the remainder plus 1 on a
        // last partial page. Example: frameWidth 15, hudY 3 and cursorX 97 give page 1, cursorX
        // 172 and scrollY 97 - 7 * baseFlags.
        if (GameCanvas.downPressed && GameCanvas.downPressAnim != null && GameCanvas.downPressAnim.isFinished()) {
            lastDirection = GameCanvas.pressY;
            dragOrigin = 0;
            cameraY = hudY * (cursorX - 97) / 150;
            scrollY = 97 - (baseFlags * cameraY) * 7;
            if (++cameraY > hudY - 1) {
                cameraY = hudY - 1;
            }
            cursorX = 97 + 150 * cameraY / (hudY - 1);
            scrollY -= baseFlags * cameraY * ((cameraY == hudY - 1 && frameWidth % 7 != 0) ? (frameWidth % 7 + 1) : 7);
            if (scrollY < 97 - baseFlags * (frameWidth - 6)) {
                scrollY = 97 - baseFlags * (frameWidth - 6);
            }
            GameCanvas.dragAnim = false;
            GameCanvas.downPressed = false;
            GameCanvas.downPressAnim = null;
            firstFrame = true;
        }
        // After the 202 animation, the first completion (solidTile still false) picks phase 5 and
        // opens the dialog for the listed levelId values, and phase 6 for the others. Every later
        // completion goes to phase 6.
        if (endLayer != null && endLayer.isFinished() && startAnimating) {
            if (!solidTile) {
                busy = false;
                solidTile = true;
                if (levelId != 4 && levelId != 10 && levelId != 2 && levelId != 5 && levelId != 18 && levelId != 31 && levelId != 9 && levelId != 25 && levelId != 15 && levelId != 6 && levelId != 8 && levelId != 14 && levelId != 11 && levelId != 33 && levelId != 23 && levelId != 34) {
                    initialMode = 6;
                    phase = 6;
                } else {
                    initialMode = 5;
                    phase = 5;
                    GameCanvas.isFirstRun = true;
                }
            } else {
                initialMode = 6;
                phase = 6;
            }
            startAnimating = false;
            endLayer = null;
            GameCanvas.resetPending();
            GameCanvas.activeEntry = null;
            // Setting isFirstRun makes the next frame rebuild the button table.
            GameCanvas.isFirstRun = true;
        }
        // The bonus press ends with exitCode 2, so the next frame resets the round. The comparison
        // is bonusCount < 1, so bonusMode is set only when bonusCount is 0 or less.
        if (bonusAnimating && bonusAnim != null && bonusAnim.isFinished()) {
            exitState = 2;
            exitCode = 2;
            if (bonusCount < exitCode - 2 + 1) {
                bonusMode = true;
            } else {
                bonusMode = false;
            }
            bonusAnimating = false;
            bonusAnim = null;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
            bonusPending = true;
        }
        // The 302 press ends with exitCode 1, which also leads to resetRoundState on the next
        // frame.
        if (failAnim != null && failAnim.isFinished() && detailOpen) {
            exitCode = 1;
            busy = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
            detailOpen = false;
            failAnim = null;
        }
        // Key 13 or button 311 pressed more than five times unlocks everything.
        if ((GameCanvas.cheatsEnabled && key == 13) || (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.cheatsEnabled && GameCanvas.activeEntry.code == 311)) {
            // The counter must go above 5, so the sixth press sets the flag and restarts the
            // count. Clearing GameCanvas.activeEntry consumes the press.
            if (++GameCanvas.cheatProgressC > 5) {
                GameCanvas.cheatProgressC = 0;
                cheatActive = true;
                unlockLevel = 999;
            }
            GameCanvas.activeEntry = null;
        }
    }

    /**
     * Draws an icon frame from sprite 0, then localized texts textId, textId + 1 and textId + 2,
     * each wrapped to its own width. A text id of -1 means that block is absent. slotType 0 draws
     * only the icon, and an unknown type draws icon 158 at 0,0.
     */
    private static void drawSlot(final int textId, final int x, final int y, final int slotType) {
        int firstText = -1;
        int secondText = -1;
        int thirdText = -1;
        int secondX = 0;
        int secondY = 0;
        int thirdX = 0;
        int thirdY = 0;
        int wrapWidth = 120;
        int thirdWrapWidth = -1;
        int iconX = 0;
        int iconY = 0;
        int iconFrame = 158;
        switch (slotType) {
            case 0: {
                iconFrame = 158;
                wrapWidth = 120;
                iconX = 15;
                iconY = 52;
                break;
            }
            case 1: {
                iconFrame = 159;
                wrapWidth = 300;
                iconX = 170;
                iconY = 90;
                firstText = textId;
                break;
            }
            case 2: {
                iconFrame = 160;
                wrapWidth = 105;
                iconX = 90;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x;
                secondY = y + 120;
                break;
            }
            case 3: {
                iconFrame = 164;
                firstText = textId;
                secondText = textId + 1;
                wrapWidth = 120;
                iconX = 52;
                iconY = 67;
                secondX = x;
                secondY = y + 120;
                break;
            }
            case 4: {
                iconFrame = 199;
                wrapWidth = 172;
                iconX = 72;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 267;
                int currentLevelId = levelId;
                secondY = y;
                break;
            }
            case 5: {
                iconFrame = 174;
                wrapWidth = 135;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                // Three columns, each 150 to the right of the one before, all on the same
                // baseline.
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 150;
                secondY = y;
                thirdX = secondX + 150;
                thirdY = secondY;
                break;
            }
            case 6: {
                iconFrame = 173;
                wrapWidth = 135;
                // Only this type narrows the third column, to 120, and moves it 180 past the
                // second.
                thirdWrapWidth = 120;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 150;
                secondY = y;
                thirdX = secondX + 180;
                thirdY = secondY;
                break;
            }
            case 7: {
                iconFrame = 198;
                wrapWidth = 135;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 165;
                int level1 = level;
                // The second block sits 13 lower than the first and third.
                secondY = y + 13;
                thirdX = secondX + 187;
                int level2 = level;
                int baseY = y;
                int level3 = level;
                thirdY = y;
                break;
            }
            case 8: {
                iconFrame = 172;
                wrapWidth = 225;
                iconX = 80;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 240;
                secondY = y;
                break;
            }
            case 9: {
                iconFrame = 185;
                wrapWidth = 412;
                iconX = 83;
                iconY = 75;
                firstText = textId;
                break;
            }
            default:
                break;
        }
        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, iconFrame, iconX, iconY, 0);
        // The value read here is passed back to setFrame at the end, so setFrame(1) applies only
        // to this slot's text.
        final int s = GameCanvas.spriteSheets[122].getLineSpacing();
        GameCanvas.spriteSheets[122].setPalette(1);
        GameCanvas.spriteSheets[122].reset();
        if (firstText != -1) {
            GameCanvas.titleText = GameCanvas.getLocalizedString(firstText);
            // wrapText's result goes into the shared GameCanvas.textWidths, which drawText then
            // reads. Each block overwrites it, so the measure-then-draw order must stay paired per
            // block.
            GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, wrapWidth, 0);
            // Types 4 and 7 pass 3 as the final drawText argument instead of 6. For the third
            // block, only type 7 does this.
            if (slotType == 4 || slotType == 7) {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, x, y, 0, 999, 3);
            } else {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, x, y, 0, 999, 6);
            }
        }
        if (secondText != -1) {
            GameCanvas.titleText = GameCanvas.getLocalizedString(secondText);
            GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, wrapWidth, 0);
            if (slotType == 4 || slotType == 7) {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, secondX, secondY, 0, 999, 3);
            } else {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, secondX, secondY, 0, 999, 6);
            }
        }
        if (thirdText != -1) {
            if (thirdWrapWidth != -1) {
                wrapWidth = thirdWrapWidth;
            }
            GameCanvas.titleText = GameCanvas.getLocalizedString(thirdText);
            GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, wrapWidth, 0);
            if (slotType == 7) {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, thirdX, thirdY, 0, 999, 3);
            } else {
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, thirdX, thirdY, 0, 999, 6);
            }
        }
        GameCanvas.spriteSheets[122].setPalette(s);
    }

// Static state and per-frame logic of the puzzle screens.
    private static boolean      sceneReady;
    private static boolean      resultStarted;
    /**
     * Compared against overlayState - 2 + 1 when the button-305 animation ends; overlayState is 2
     * at that point, so canSpawnEnemy becomes true only while bonusCode is below 1.
     */
    private static int          bonusCode;
    /**
     * Created when button 202 is pressed; when it finishes, the screen switches to state 4 and the
     * scene is reset.
     */
    private static Animation     showPanelFailBtnImg;
    /**
     * Created when button 303 is accepted; when it finishes, the answer is recorded and the screen
     * moves to state 8.
     */
    public static Animation      debugBtnImg;
    /**
     * Created when button 305 is pressed; when it finishes, overlayState becomes 2, so later
     * frames run updateOverlay instead of the puzzle.
     */
    private static Animation     resetFailBtnImg;
    private static boolean      showPanelFailBtn;
    /**
     * Guards button 305 against restarting its animation; cleared when the animation finishes.
     */
    private static boolean      hintPressed;
    private static boolean      menuLocked;
    /**
     * Starts true and is raised again by GameCanvas.resetScene next to firstFrame, the flag the
     * drawing reads; nothing reads this one.
     */
    public static boolean       needsRedraw = true;
    private static int          sceneTimer;
    private static int          sceneStep;
    private static int          sceneScore;
    private static int          sceneLimit;
    private static int          sceneBonus;
    /**
     * One-shot request, consumed on the next first run, to reset frameCounter and move the cursor
     * to 113,47.
     */
    private static boolean      backFromExitPanel;
    /**
     * Counts frames handled by the puzzle logic; frames diverted to updateOverlay are not counted.
     */
    private static int          frameCounter;
    /**
     * Number typed in puzzle 1 input mode 0, built one decimal digit at a time.
     *
     * Single-number answer compared with levelCols when inputMode is 0.
     */
    private static int          expectedValue;
    /**
     * Digits of a four-digit hour and minute entry in puzzle 1 input mode 1, hours in slots 0 and
     * 1, minutes in slots 2 and 3.
     *
     * Four decimal digits, most significant first, combined into one number and compared with
     * levelCols when inputMode is 1.
     *
     * Needs at least four entries when inputMode is 1. Each value is added to frame 10 of the
     * digit sprite.
     */
    private static int[]        cellIndex;
    /**
     * Maximum number of digits accepted in puzzle 1; after that, each new digit replaces the last
     * one.
     */
    private static int          lastScore;
    /**
     * Number of digits entered so far in puzzle 1; button 304 removes one at a time.
     */
    private static int          chosenCount;
    private static Animation     extraAnim;
    private static boolean      backFromExitPanel2;
    private static boolean      extraAnimActive;
    private static boolean      canSpawnEnemy;
    /**
     * Any non-zero value hands the whole frame to updateOverlay, skipping button registration and
     * puzzle logic.
     */
    public static int           overlayState;
    private static int          bossMaxHp;
    /**
     * Puzzle 1 entry style: 0 builds a plain number in expectedValue, 1 fills the time digits in
     * cellIndex.
     *
     * For puzzleKind 1: 0 compares expectedValue, 1 compares the digits in cellIndex, and any
     * other value leaves solved unchanged.
     */
    private static int          inputMode;
    /**
     * Frames a tapped digit has been held back in puzzle 1; the digit is entered on the fourth
     * frame.
     */
    private static int          stepsLeft;
    /**
     * Digit to enter in puzzle 1 this frame, or -1 when no digit was given.
     */
    private static int          chosenIndex;
    private static int          pieceCount;
    /**
     * Head of the list of puzzle 2 pieces linked through prevActor and nextActor; the head is
     * hit-tested first, so it behaves as the topmost piece.
     */
    private static int          topPiece;
    /**
     * Actor currently being dragged in puzzle 2, or -1 when none.
     *
     * Index of the dragged board piece, or -1 when none is dragged.
     */
    private static int          draggedPiece;
    /**
     * Last piece picked in puzzle 2; a tap on button 318 that misses every piece turns this piece
     * by 45 degrees.
     */
    private static int          selectedPiece;
    private static int          dragX;
    private static int          rotationStep;
    private static int          levelFlag;
    /**
     * Option picked in puzzle 3, or -1 when none.
     */
    private static int          chosenOption;
    private static int          optionCount;
    private static int          optionAnimation;
    /**
     * Current contents of each jug in puzzle 4.
     */
    private static int[]        amounts;
    private static int          tappedJug;
    /**
     * Jug whose pour animation is playing; while it is not -1, taps no longer change tappedJug.
     * Its fill level and amount text are not drawn while it runs, and the drawing sets it back
     * to -1 once the animation finishes.
     */
    private static int          pouringJug;
    /**
     * Number of pours made in puzzle 4, held at 99 at most.
     */
    private static int          pourCount;
    /**
     * Jug raised after the first tap, or -1 when none.
     */
    private static int          liftedJug;
    /**
     * Jug chosen to receive the pour, or -1; it is reset in the same frame once the pour is made.
     */
    private static int          targetJug;
    /**
     * Step subtracted from the raised jug's y each frame; its sign flips at the ends of the
     * bobbing range.
     */
    private static int          bobDirection;
    private static int          fuseTime;
    /**
     * Number of movable blocks in puzzle 5; sprites from blockCount to 2 * blockCount - 1 are
     * their targets.
     */
    private static int          blockCount;
    private static int          draggedBlock;
    /**
     * Block dropped most recently in puzzle 5, or -1 after it snapped onto its target; picking a
     * different block changes moveCount.
     */
    private static int          lastBlock;
    private static int          previousBlock;
    /**
     * Set to 100 with bonusStep set to 40 and hasMoved set whenever a pour is made or a block
     * matches its target.
     *
	 * Digit scale in percent used by `drawCounter`, moved by `bonusStep` between 100 and 200 while
	 * `hasMoved` is set.
	 */
    private static int          blinkTime;
    private static int          bonusStep;
    private static boolean      hasMoved;
    private static int          warningTimer;
    private static int          highlightY;
    private static int          leverState;
    private static int          listBottom;
    /**
     * Vertical offset applied to a block while it is held, set to 22 when a drag starts and
     * subtracted again on release.
     */
    private static int          comboCount;
    private static int          boardOffset;
    private static int          boardSize;
    private static int          boardLeft2;
    private static int          areaWidth;
    private static int          boardHeight;
    private static int          solvedDelay;
    private static int          bannerX;
    private static int          edgeButtonCount;
    private static int          fadeW;
    private static int          fadeH;
    /**
     * Grid puzzle board, indexed x + y * 5; 1 marks a cell the cursor has pressed from.
     */
    private static int[]        cellStateB = new int[25];
    /**
     * Screen origin of the puzzleKind 31 grid; grid point i along an axis sits at origin + boardCellSize
     * * (i + 1).
     */
    private static int          boardOriginX;
    private static int          boardOriginY;
	/**
	 * Grid pitch in pixels, used both to snap touches in trackStroke and to place tiles in
	 * drawTiles.
	 */
    private static int          boardCellSize;

    /**
     * Hint overlay started by button 305: it takes the frame until a tap or key 5/11, then hands
     * the frame back to the puzzle, whose buttons are registered again.
     */
    private static void updateOverlay() {
        showOverlay = true;
        int key = GameCanvas.findFirstReleasedKey();
        if (key == 5 || key == 11 || GameCanvas.actionPressed) {
            overlayState = 0;
            showOverlay = false;
            GameCanvas.isFirstRun = true;
        }
    }

    /**
     * Dims the board and shows the level's briefing text (4099 + level * 12) as the hint.
     */
    private static void drawOverlay() {
        GameCanvas.fillCacheColor(-1728053248);
        GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 640, 360);
        GameCanvas.titleText = GameCanvas.getLocalizedString(4099 + level * 12);
        GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 426, 0);
        GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 180, 0, 999, 3);
    }

    /**
     * Runs one frame of the current puzzle screen. When no overlay is active it first registers
     * the buttons for the shared controls and for puzzleKind (once per GameCanvas.isFirstRun), then
     * runs that puzzle's input and state logic, which changes the static fields above. After that,
     * a press on one of the shared buttons 304, 202, 303 or 305 starts an Animation, and the effect
     * of that button is applied only on the frame its animation reports it has finished. Many
     * paths set GameCanvas.isFirstRun again, so the next frame rebuilds the button list from the new
     * state.
     */
    private static void updateScene() {
        if (overlayState != 0) {
            updateOverlay();
            return ;
        }
        if (extraAnimActive && extraAnim != null) {
            extraAnim.update(GameCanvas.frameDelta);
        }
        // The button list is rebuilt only when GameCanvas.isFirstRun is set; it is cleared at the end
        // of this block and set again by every path that ends, resets or leaves a puzzle.
        if (GameCanvas.isFirstRun) {
            GameCanvas.setPendingState(2, -3, false);
            GameCanvas.clearTouchZones();

            // Buttons every puzzle gets: a full-screen area with id 213 and a corner area with id
            // 311, which the skip counter at the end of this method reacts to.
            GameCanvas.addTouchZone(0, 0, 640, 360, 213);
            GameCanvas.addTouchZone(560, 0, 80, 80, 311);

            // The optional shared buttons appear only while their visibility flag is set; their
            // presses are handled after the per-puzzle switch.
            if (facingLeft) {
                GameCanvas.addTouchZone(120, 307, 135, 45, 305);
            }

            if (resetButtonShown) {
                GameCanvas.addTouchZone(315, 302, 75, 70, 304);
            }

            if (submitButtonShown) {
                GameCanvas.addTouchZone(538, 302, 95, 70, 303);
            }
            endSprite.play(4, -1);
            endSprite.setPosition(120, 307);
            // Id 202 starts the leave-panel animation; both 201 and 202 are at or above 201, which
            // puzzle 1 treats as not a digit.
            GameCanvas.addTouchZone(0, 0, 105, 60, 201);
            GameCanvas.addTouchZone(0, 300, 105, 60, 202);

            if (backFromExitPanel) {
                frameCounter = 0;
                cursorX = 113;
                cursorY = 47;
                backFromExitPanel = false;
            }

            // Registers the puzzle-specific buttons; puzzles that reset their board here do so on
            // every rebuild, not only on the first entry.
            switch (puzzleKind) {
            case 1: {
                GameCanvas.addTouchZone(489, 102, 75, 45, 304);
                // Lays out a keypad of two rows of five 60-pixel keys whose ids are digits 1 to 9
                // and then 0. Index 0 goes to 285,157 with id 1, index 4 to 525,157 with id 5,
                // index 5 wraps back to 285,217 with id 6, and index 9 lands at 525,217 with id 0
                // because digit wraps from 10 to 0.
                int digit = 1;
                for (int index = 0; index < LevelData.digitSequence.length; ++index) {
                    if (digit == 10) {
                        digit = 0;
                    }
                    int x = 285 + index * 60;
                    int y = 97;
                    if (index < 5) {
                        y += 60;
                    } else if (index >= 5) {
                        y += 120;
                        x -= 300;
                    }
                    int offset;
                    if (index >= 5) {
                        int column = index - 5;
                        offset = 0;
                    } else {
                        int column = index;
                        offset = 0;
                    }
                    int row = index / 5;
                    GameCanvas.addTouchZone(x + offset, y + 0, 60, 60, digit);
                    digit++;
                }
                break;
            }

            case 2:
                // Board area 315 starts at 63,66; the per-frame code subtracts those same values
                // from touch coordinates to get board coordinates. Id 318 is the rotate area.
                GameCanvas.addTouchZone(63, 66, 578, 242, 315);
                GameCanvas.addTouchZone(8, 67, 51, 51, 318);
                break;

            case 3:
                // Ids 332 + option match only 332 to 335 in the per-frame code, so at most four
                // options respond to taps. The 250 by 50 rectangle used for levelFlag 2 is the
                // same one the deselect test checks.
                optionAnimation = 2;
                for (int option = 0; option < optionCount; ++option) {
                    switch (levelFlag) {
                        case 0:
                            GameCanvas.addTouchZone(buttonsA[option].posX - 30 - 30, buttonsA[option].posY, 60, 60, option + 332);
                            break;

                        case 1:
                            GameCanvas.addTouchZone(buttonsA[option].posX - 30, buttonsA[option].posY, 185, 170, option + 332);
                            break;

                        case 2:
                            GameCanvas.addTouchZone(buttonsA[option].posX - 22, buttonsA[option].posY, 250, 50, option + 332);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 4:
                // Each jug gets an 82 by 180 button centred on its menuPositions point. The
                // coordinates are copied at registration time, so later lifting a jug does not
                // move its button.
                GameCanvas.addTouchZone(LevelData.menuPositions[0][0] - 41, LevelData.menuPositions[0][1] - 90, 82, 180, 312);
                GameCanvas.addTouchZone(LevelData.menuPositions[1][0] - 41, LevelData.menuPositions[1][1] - 90, 82, 180, 313);
                GameCanvas.addTouchZone(LevelData.menuPositions[2][0] - 41, LevelData.menuPositions[2][1] - 90, 82, 180, 314);
                break;

            case 5:
                // Board area 315 starts at 2,82, the offset the block code subtracts from touches.
                // The optional buttons and 202 are added here as well.
                GameCanvas.addTouchZone(2, 82, 810, 224, 315);
                if (facingLeft) {
                    GameCanvas.addTouchZone(120, 307, 135, 45, 305);
                }

                if (resetButtonShown) {
                    GameCanvas.addTouchZone(315, 302, 75, 70, 304);
                }

                if (submitButtonShown) {
                    GameCanvas.addTouchZone(538, 302, 95, 70, 303);
                }

                GameCanvas.addTouchZone(0, 300, 105, 60, 202);
                break;

            case 6:
                GameCanvas.addTouchZone(buttonsA[4].posX - 39, buttonsA[4].posY - 39, 78, 60, 319);
                break;

            case 7:
                GameCanvas.addTouchZone(400, 70, 350, 250, 320);
                break;


            case 8:
                GameCanvas.addTouchZone(420, 90, 58, 48, 321);
                GameCanvas.addTouchZone(420, 146, 58, 48, 322);
                GameCanvas.addTouchZone(420, 202, 58, 48, 323);
                GameCanvas.addTouchZone(510, 120, 58, 48, 324);
                GameCanvas.addTouchZone(510, 176, 58, 48, 325);
                // Ids 321 to 325 choose a piece and ids 326 to 330 are the five 58-pixel slots
                // placed at the pathMap coordinates.
                GameCanvas.addTouchZone(pathMap[0][0], pathMap[0][1], 58, 58, 326);
                GameCanvas.addTouchZone(pathMap[1][0], pathMap[1][1], 58, 58, 327);
                GameCanvas.addTouchZone(pathMap[2][0], pathMap[2][1], 58, 58, 328);
                GameCanvas.addTouchZone(pathMap[3][0], pathMap[3][1], 58, 58, 329);
                GameCanvas.addTouchZone(pathMap[4][0], pathMap[4][1], 58, 58, 330);
                break;

            case 9:
                // Puzzles 9, 17, 19 and 32 share this layout: board area 337 and a square button
                // 359 whose side is menuSpacing.
                GameCanvas.addTouchZone(imageY, boardTop, buttonW, buttonH, 337);
                GameCanvas.addTouchZone(crossButtonX, crossButtonY, menuSpacing, menuSpacing, 359);
                break;

            case 10:
                GameCanvas.addTouchZone(140, 63, 105, 246, 341);
                GameCanvas.addTouchZone(252, 63, 105, 246, 342);
                GameCanvas.addTouchZone(364, 63, 105, 246, 343);
                break;

            case 11:
                // A 5 by 5 grid of 45-pixel cells with ids 0 to 24 in row order; for example i = 7
                // gives column 2, row 1, so the button is at 270,112.
                for (int i = 0; i < 25; ++i) {
                    GameCanvas.addTouchZone(180 + i % 5 * 45, 67 + i / 5 * 45, 45, 45, i);
                }
                break;

            case 12:
                GameCanvas.addTouchZone(450, 10, 150, 50, 339);
                GameCanvas.addTouchZone(450, 300, 150, 50, 340);
                GameCanvas.addTouchZone(70, 65, 350, 350, 338);
                GameCanvas.addTouchZone(450, 140, 150, 80, 341);
                break;

            case 13:
                GameCanvas.addTouchZone(161, 130, 220, 100, 336);
                break;

            case 14:
                // The first gridSize buttons form a column at x 180 starting at y 126, and
                // the rest form a row at y 82 starting at x 224, each 44 pixels apart; with
                // gridSize 3, i = 4 is at 268,82.
                for (int i = 0; i < edgeButtonCount; ++i) {
                    int x, y;
                    if (i < gridSize) {
                        x    = 180;
                        y = 126 + i * 44;
                    } else {
                        x = 224 + (i - gridSize) * 44;
                        y   = 82;
                    }

                    GameCanvas.addTouchZone(x, y, 44, 44, i);
                }
                break;

            case 15:
                GameCanvas.addTouchZone(82, 67, 450, 240, 331);
                break;

            case 16:
                GameCanvas.addTouchZone(90, 60, 306, 270, 344);
                break;

            case 17:
                GameCanvas.addTouchZone(imageY, boardTop, buttonW, buttonH, 337);
                GameCanvas.addTouchZone(crossButtonX, crossButtonY, menuSpacing, menuSpacing, 359);
                break;

            case 18:
                GameCanvas.addTouchZone(soundId, 113, 540, 150, 345);
                break;

            case 19:
                GameCanvas.addTouchZone(imageY, boardTop, buttonW, buttonH, 337);
                GameCanvas.addTouchZone(crossButtonX, crossButtonY, menuSpacing, menuSpacing, 359);
                break;

            case 21:
                // The cell states are cleared on every rebuild, so returning from any reset or
                // panel restarts this board.
                GameCanvas.addTouchZone(120, 120, 400, 400, 344);
                for (int i = 0; i < cellStateB.length; ++i) {
                    cellStateB[i] = 0;
                }
                break;

            case 22:
                GameCanvas.addTouchZone(laserTime, 111, 465, 150, 346);
                break;

            case 23:
                GameCanvas.addTouchZone(225, 97, 180, 180, 350);
                break;

            case 24:
                // A patternSize by patternSize grid of 45-pixel cells whose top-left corner is
                // fadeW,fadeH; with patternSize 4, i = 5 is column 1, row 1.
                for (int i = 0; i < patternSize * patternSize; ++i) {
                    GameCanvas.addTouchZone(fadeW +
                            i % patternSize * 45,
                            fadeH +
                            i / patternSize * 45, 45, 45, i);
                }
                break;

            case 25:
                // The board is cleared, then each marker pair is written into the 7-wide grid.
                // With three pairs, the first list yields values 1 to 3 and the second 4 to 6; for
                // example a first pair of 2,3 sets cell 2 + 3 * 7 = 23 to 1.
                GameCanvas.addTouchZone(75, 70, 495, 247, 344);
                for (int i = 0; i < cellOwner.length; ++i) {
                    cellOwner[i] = 0;
                }
                for (int i = 0; i < playerStart.length / 2; ++i) {
                    cellOwner[playerStart[i << 1] + playerStart[(i << 1) + 1] * 7] = i + 1;
                    cellOwner[playerGoal[i << 1] + playerGoal[(i << 1) + 1] * 7] = i + 4;
                }
                solvedDelay = 0;
                break;

            case 27:
                GameCanvas.addTouchZone(100, 120, 400, 400, 344);
                // Only the first four entries of each slot array are cleared before the markers
                // are placed on the 5-wide grid.
                for (int i = 0; i < 4; ++i) {
                    gridState[i] = 0;
                    selectedFlags[i] = 0;
                    pickupCounts[i] = 0;
                }
                for (int i = 0; i < cellPairs.length / 2; ++i) {
                    gridState[cellPairs[i << 1] + cellPairs[(i << 1) + 1] * 5] = i + 1;
                }
                marksLeft = 4;
                break;

            case 28:
                GameCanvas.addTouchZone(100, 120, 400, 400, 344);
                for (int i = 0; i < 4; ++i) {
                    panelStates[i] = 0;
                    colA[i] = 0;
                    colB[i] = 0;
                }
                pathMarksLeft = 4;
                break;

            case 29:
                GameCanvas.addTouchZone(90, 37, 330, 270, 344);
                break;

            case 31:
                // The board button is shifted by boardCellSize - 18 from the origin and is
                // gridEdge cells wide; with boardCellSize 40 and gridEdge 5 it spans 200 by 200
                // starting 22 pixels in.
                GameCanvas.addTouchZone(boardOriginX + boardCellSize - 18, boardOriginY + boardCellSize - 18, gridEdge * boardCellSize, gridEdge * boardCellSize, 353);
                break;

            case 32:
                GameCanvas.addTouchZone(imageY, boardTop, buttonW, buttonH, 337);
                GameCanvas.addTouchZone(crossButtonX, crossButtonY, menuSpacing, menuSpacing, 359);
                break;

            case 33:
                GameCanvas.addTouchZone(0, 60, 375, 262, 357);
                bestScore = 0;
                break;

            case 34:
                GameCanvas.addTouchZone(0, 60, 640, 262, 358);
                break;

            default:
                break;
            }
            // Clearing the flag here keeps the buttons from being rebuilt every frame.
            GameCanvas.isFirstRun = false;
        }
        if (overlayState == 0) {
            endSprite.update(GameCanvas.frameDelta);
        }
        frameCounter++;
        // A break to puzzleLogic leaves only this switch; the shared-button handling after it still runs in
        // the same frame.
        puzzleLogic:
        switch (puzzleKind) {
        case 1: {
            dragAnim.update(GameCanvas.frameDelta);

            if ((level == 34 || level == 23) &&
                    dropAnim != null) {
                dropAnim.update(GameCanvas.frameDelta);
            }

            int releasedKey;
            // Released keys 6 to 15 give digits 0 to 9 and any other key gives -1; for example key
            // 9 gives 3. A button press handled below can override this.
            chosenIndex = (releasedKey = GameCanvas.findFirstReleasedKey()) == 6 ? 0 :
                releasedKey == 7 ? 1 :
                releasedKey == 8 ? 2 :
                releasedKey == 9 ? 3 :
                releasedKey == 10 ? 4 :
                releasedKey == 11 ? 5 :
                releasedKey == 12 ? 6 :
                releasedKey == 13 ? 7 :
                releasedKey == 14 ? 8 :
                releasedKey == 15 ? 9 :
                -1;

            // A digit button (id below 201) is only held back, in cellHeight, when no digit is
            // already pending. GameCanvas.hasLamp being set keeps the entry code below from using
            // chosenIndex until the hold ends.
            if (GameCanvas.actionPressed &&
                    (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code < 201) &&
                    !GameCanvas.hasLamp &&
                    stepsLeft == 0 &&

                    cellHeight == -1) {
                GameCanvas.hasLamp = true;
                cellHeight           = chosenIndex = GameCanvas.activeEntry.code;
                GameCanvas.resetInputFlags();
            } else if (GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code >= 201) {
                chosenIndex = -1;
            }

            // A tapped digit is held back for a few frames before it is entered
            if (GameCanvas.hasLamp) {
                // stepsLeft counts 1, 2, 3 and reaches 4 on the fourth frame, when the held digit
                // becomes chosenIndex and is entered this same frame.
                if (++stepsLeft > 3) {
                    GameCanvas.hasLamp = false;
                    chosenIndex        = cellHeight;
                    cellHeight          = -1;
                    stepsLeft      = 0;
                }
            }
            // Button 304 deletes the last digit: in mode 0, 472 becomes 47; in mode 1 the last
            // time slot is zeroed. With no digits entered the button is left active, so the shared
            // handling below starts the 304 transition instead.
            if (GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 304) {
                if (chosenCount > 0) {
                    switch (inputMode) {
                    case 0:
                        expectedValue /= 10;
                        chosenCount--;
                        break;

                    case 1:
                        chosenCount--;
                        cellIndex[chosenCount] = 0;
                        break;

                    default:
                        break;
                    }
                    GameCanvas.activeEntry = null;
                }
            }
            switch (inputMode) {
            case 0:
                // Digits are appended until lastScore is reached. A zero is refused while the
                // number is still 0, so no leading zero is stored. With lastScore 3, the keys 4,
                // 7, 2 give 472, and a further 5 replaces the last digit, giving 475.
                if (chosenCount < lastScore) {
                    if (chosenIndex != -1 &&
                            !GameCanvas.hasLamp &&
                            (chosenIndex != 0 || expectedValue != 0)) {
                        expectedValue = expectedValue * 10 + chosenIndex;
                        chosenCount++;
                    }
                } else if (chosenIndex != -1 &&
                        !GameCanvas.hasLamp) {
                    expectedValue = expectedValue / 10 * 10 + chosenIndex;
                }
                break;

            case 1:
                if (chosenCount < lastScore) {
                    if (chosenIndex != -1 &&
                            !GameCanvas.hasLamp) {
                        // Reject digits that would make an hour of 24 or more or minutes of 60 or more
                        if (chosenCount == 0 && chosenIndex * 10 >= 24 ||
                                chosenCount == 1 && cellIndex[0] * 10 + chosenIndex >= 24 ||
                                chosenCount == 2 && chosenIndex * 10 >= 60) {
                            // A rejected digit ends the frame's puzzle logic here, leaving
                            // chosenCount, the cursor and dirty unchanged. For example, a first
                            // digit 3 (30), a 2 followed by 5 (25) or a third digit 7 (70) is
                            // refused.
                            break puzzleLogic;
                        }
                        cellIndex[chosenCount] = chosenIndex;
                        chosenCount++;
                    }
                } else if (chosenIndex != -1 &&
                        !GameCanvas.hasLamp) {
                    // Once all four time digits are set, each new digit overwrites the last minute
                    // digit.
                    cellIndex[3] = chosenIndex;
                }
                int cursorSlot;

                // The cursor skips one 30-pixel position between hours and minutes. Counts 0 and 1
                // sit at 348 and 378, count 2 moves to 438, and counts 3 and 4 both sit at 468.
                if ((cursorSlot =
                            chosenCount) ==
                        2 ||
                        cursorSlot ==
                        3) {
                    cursorSlot++;
                }

                dragAnim.setPosition(348 + cursorSlot * 30, 109);
                break;

            default:
                break;
            }

            // Any entered digit marks the puzzle as ready for button 303.
            if (chosenCount != 0) {
                dirty = true;
            } else {
                dirty = false;
            }
            break;
        }

        case 2:
            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 315) {
                // On a press with nothing held, pieces are tried from topPiece along nextActor,
                // using each sprite's serial as its index. The first piece whose hit box, offset
                // from its base by the hitBoxes x and y and sized by its width and height,
                // contains the point is picked; edges count as inside.
                if (GameCanvas.hasLeftArrow && draggedPiece == -1) {
                    int touchX   = GameCanvas.pressX;
                    int touchY   = GameCanvas.pressY;
                    // GameCanvas.pressY is the y paired with GameCanvas.pressX here; both are shifted
                    // by the board button's origin.
                    int boardX = touchX - 63;
                    int boardY = touchY - 66;
                    int nextPiece;
                    for (int piece = topPiece; piece != -1; piece = nextPiece) {
                        nextPiece = -1;
                        if (buttonsA[piece].posX + LevelData.hitBoxes[piece][0] > boardX || boardX > buttonsA[piece].posX + LevelData.hitBoxes[piece][0] + LevelData.hitBoxes[piece][2] || buttonsA[piece].posY + LevelData.hitBoxes[piece][1] > boardY || boardY > buttonsA[piece].posY + LevelData.hitBoxes[piece][1] + LevelData.hitBoxes[piece][3]) {
                            if (buttonsA[piece].nextActor != null) {
                                nextPiece = buttonsA[piece].nextActor.spawnId;
                            }
                            continue;
                        }
                        // A type 7 piece under the touch stops the search without picking
                        // anything, so pieces below it cannot be taken.
                        if (buttonsA[piece].kind == 7) {
                            break;
                        }
                        firstFrame = true;
                        draggedPiece = piece;
                        selectedPiece = piece;
                        // Move the touched piece to the top of the stack
                        if (buttonsA[piece].prevActor != null) {
                            // Unlinks the piece from its neighbours and pushes it in front of the
                            // old head; a piece that is already at the head has no prevActor and
                            // is left where it is.
                            if (buttonsA[piece].nextActor != null) {
                                buttonsA[piece].prevActor.nextActor = buttonsA[piece].nextActor;
                                buttonsA[piece].nextActor.prevActor = buttonsA[piece].prevActor;
                            } else {
                                buttonsA[piece].prevActor.nextActor = null;
                            }

                            buttonsA[piece].nextActor = buttonsA[topPiece];
                            buttonsA[topPiece].prevActor    = buttonsA[piece];
                            buttonsA[piece].prevActor    = null;
                            topPiece                   = piece;
                        }
                        break;
                    }
                    // The drag origin is recorded even when the press hit no piece.
                    dragX = boardX;
                    dragY = boardY;
                } else if (GameCanvas.dragActive && draggedPiece != -1) {
                    int touchX   = GameCanvas.pointerX;
                    int touchY   = GameCanvas.pointerY;
                    int boardX = touchX - 63;
                    int boardY = touchY - 66;
                    int pieceType;
                    // While dragging, x is limited to 11..541 for types 0, 4 and 5; other types
                    // are limited to 11..556 minus 30 for type 1, 18 for type 6 or 33 otherwise,
                    // so type 1 stops at 526.
                    if ((pieceType = buttonsA[draggedPiece].kind) != 0 && pieceType !=
                            4 &&
                            pieceType !=
                            5) {
                        if (boardX <= 11) {
                            boardX = 11;
                        } else if (boardX >= 556 - (pieceType == 1 ? 30 : pieceType == 6 ? 18 : 33)) {
                            boardX = 556 - (pieceType == 1 ? 30 : pieceType == 6 ? 18 : 33);
                        }
                    } else if (boardX <= 11) {
                        boardX = 11;
                    } else if (boardX >= 541) {
                        boardX = 541;
                    }

                    if (boardY <= 48) {
                        boardY = 48;
                    } else if (boardY >= 250) {
                        boardY = 250;
                    }

                    buttonsA[draggedPiece].posX = boardX;
                    buttonsA[draggedPiece].posY = boardY;
                    dragX       = boardX;
                    dragY = boardY;
                } else if (GameCanvas.actionPressed && draggedPiece != -1) {
                    int touchX   = GameCanvas.pointerX;
                    int touchY   = GameCanvas.pointerY;
                    int boardX = touchX - 63;
                    int boardY = touchY - 66;
                    if (boardX <= 22) {
                        boardX = 22;
                    } else if (boardX >= 556) {
                        boardX = 556;
                    }

                    if (boardY - 37 <= 22) {
                        boardY = 59;
                    } else if (boardY - 37 >= 242) {
                        boardY = 279;
                    }

                    // A short tap leaves the piece where it was
                    if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 7 &&
                            GameCanvas.absValue(GameCanvas.pointerY - GameCanvas.pressY) < 7) {
                        boardX = buttonsA[draggedPiece].posX;
                        boardY = buttonsA[draggedPiece].posY;
                    } else {
                        buttonsA[draggedPiece].posX = boardX;
                        buttonsA[draggedPiece].posY = boardY - 30;
                    }
                    dragX       = boardX;
                    dragY = boardY;
                    selectedPiece     = draggedPiece;
                    draggedPiece         = -1;
                    firstFrame = true;
                }

            } else if (GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 318) {
                // Uses the same topmost-first search as the board press, but also notes whether
                // any piece, including a blocking type 7, was under the touch.
                boolean pieceHit = false;
                int touchX   = GameCanvas.pressX;
                int touchY   = GameCanvas.pressY;
                int boardX = touchX - 63;
                int boardY = touchY - 66;
                int nextPiece;
                for (int piece = topPiece; piece != -1; piece = nextPiece) {
                    nextPiece = -1;
                    if (buttonsA[piece].posX + LevelData.hitBoxes[piece][0] > boardX || boardX > buttonsA[piece].posX + LevelData.hitBoxes[piece][0] + LevelData.hitBoxes[piece][2] || buttonsA[piece].posY + LevelData.hitBoxes[piece][1] > boardY || boardY > buttonsA[piece].posY + LevelData.hitBoxes[piece][1] + LevelData.hitBoxes[piece][3]) {
                        if (buttonsA[piece].nextActor != null) {
                            nextPiece = buttonsA[piece].nextActor.spawnId;
                        }
                        continue;
                    }
                    pieceHit         = true;
                    if (buttonsA[piece].kind == 7) {
                        break;
                    }
                    draggedPiece   = piece;
                    selectedPiece = piece;
                    if (buttonsA[piece].prevActor != null) {
                        if (buttonsA[piece].nextActor != null) {
                            buttonsA[piece].prevActor.nextActor = buttonsA[piece].nextActor;
                            buttonsA[piece].nextActor.prevActor = buttonsA[piece].prevActor;
                        } else {
                            buttonsA[piece].prevActor.nextActor = null;
                        }

                        buttonsA[piece].nextActor = buttonsA[topPiece];
                        buttonsA[topPiece].prevActor            = buttonsA[piece];
                        buttonsA[piece].prevActor            = null;
                        topPiece                           = piece;
                    }
                    break;
                }
                // The touch point is kept even on a miss; the turn below wraps flags modulo 360,
                // so a piece at 315 goes back to 0.
                dragX             = boardX;
                dragY         = boardY;
                // Tapping beside every piece rotates the selected one by 45 degrees
                if (!pieceHit &&
                        selectedPiece != -1) {
                    (buttonsA[selectedPiece]).flags = ((buttonsA[selectedPiece]).flags + 45) % 360;
                }
            }

            // dirty is only raised here, while a piece is held; it is not cleared when the drag
            // ends.
            if (draggedPiece != -1) {
                dirty = true;
            }

            // The reset waits for the 304 animation started by the shared handling, so the board
            // resets at least one frame after the press.
            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                resetButtons();
                transitionPending = false;
                transition = null;
                GameCanvas.activeEntry = null;

                firstFrame = true;
            }
            break;

        case 3: {
            // Only the chosen option's animation advances.
            for (int option = 0; option < optionCount; ++option) {
                if (option == chosenOption) {
                    (buttonsA[option]).sprite.update(GameCanvas.frameDelta);
                }
            }

            int pressedKey;

            // Keys 7 to 10 or buttons 332 to 335 choose options 0 to 3 and restart that option's
            // animation with optionAnimation. Only the first match in this chain is handled per
            // frame.
            if ((pressedKey = GameCanvas.findFirstPressedKey()) == 7 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 332) {
                chosenOption = 0;
                (buttonsA[0]).sprite.play(optionAnimation, 1);
                dirty = true;
                GameCanvas.activeEntry = null;
            } else if (pressedKey == 8 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 333) {
                chosenOption = 1;
                (buttonsA[1]).sprite.play(optionAnimation, 1);
                dirty = true;

                GameCanvas.activeEntry = null;
            } else if (pressedKey == 9 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 334) {
                chosenOption = 2;
                (buttonsA[2]).sprite.play(optionAnimation, 1);
                dirty = true;

                GameCanvas.activeEntry = null;
            } else if (pressedKey == 10 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 335) {
                chosenOption = 3;
                (buttonsA[3]).sprite.play(optionAnimation, 1);
                dirty = true;

                GameCanvas.activeEntry = null;
            }

            // When levelFlag is 2, a touch inside another option's 250 by 50 area clears the
            // choice. A touch on the chosen option keeps it.
            if (chosenOption != -1) {
                for (int option = 0; option < optionCount;
                        ++option) {

                    if (Actor.touchedInArea(buttonsA[option].posX - 22, buttonsA[option].posY, 250, 50)) {

                        if (overlayState == 0) {
                            if (levelFlag == 2 && chosenOption != option) {
                                chosenOption = -1;
                            }

                        }
                    }
                }
            } else if (levelFlag != 0) {
                dirty = false;
            }
            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                resetHitIndex();
                transitionPending = false;
                transition = null;
                GameCanvas.activeEntry = null;

            }
            break;
        }

        case 4: {
            if (pouringJug != -1) {
                (buttonsA[pouringJug]).sprite.update(GameCanvas.frameDelta);
            }

            int pressedKey;

            // Keys 7 to 9 or buttons 312 to 314 tap jugs 0 to 2; the tap is ignored once
            // pouringJug has been set.
            if ((pressedKey = GameCanvas.findFirstPressedKey()) == 7 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 312) {
                if (pouringJug == -1) {
                    tappedJug = 0;
                }

                dirty = true;
                GameCanvas.activeEntry = null;
            } else if (pressedKey == 8 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 313) {
                if (pouringJug == -1) {
                    tappedJug = 1;
                }

                dirty = true;
                GameCanvas.activeEntry = null;
            } else if (pressedKey == 9 || GameCanvas.actionPressed &&
                    GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 314) {
                if (pouringJug == -1) {
                    tappedJug = 2;
                }

                dirty = true;
                GameCanvas.activeEntry = null;
            }

            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                resetPlacement();
                transitionPending = false;
                transition = null;
                GameCanvas.activeEntry = null;

            }

            // First tap on a non-empty jug lifts it by 45 pixels. Tapping the same jug again puts
            // it back at y 192. Tapping another jug that is not full makes it the target, counts a
            // pour and sets the pour feedback fields. Tapping a full jug does nothing.
            if (tappedJug != -1) {
                if (liftedJug == -1) {
                    if (amounts[tappedJug] == 0) {
                        // An empty jug tapped with nothing lifted ends this frame's branch early
                        // and stays in tappedJug, so the solve check below is skipped until
                        // another tap replaces it.
                        break;
                    }
                    liftedJug = tappedJug;
                    (LevelData.menuPositions[tappedJug])[1] = (LevelData.menuPositions[liftedJug])[1] - 45;
                    tappedJug           = -1;
                } else if (targetJug == -1) {
                    if (tappedJug == liftedJug) {
                        (LevelData.menuPositions[liftedJug])[1] = 192;
                        liftedJug  = -1;
                    } else if (amounts[tappedJug] != jugCapacity[tappedJug]) {
                        targetJug = tappedJug;
                        // The increment happens before the cap, so 98 becomes 99 and 99 becomes
                        // 100, which is then set back to 99.
                        if (++pourCount > 98) {
                            pourCount = 99;
                        }

                        hasMoved         = true;
                        blinkTime     = 100;
                        bonusStep = 40;
                    }

                    tappedJug = -1;
                }
            }

            if (liftedJug != -1 &&
                    targetJug != -1) {
                (LevelData.menuPositions[liftedJug])[1] = 192;
                // Pours as much as fits. With capacities 8, 5, 3 and contents 8, 0, 0, pouring jug
                // 0 into jug 1 finds 5 free, so jug 1 ends with 5 and jug 0 keeps 3; if everything
                // fits, the source is emptied.
                int freeSpace = jugCapacity[targetJug] - amounts[targetJug];
                if (amounts[liftedJug] <= freeSpace) {
                    amounts[targetJug] = amounts[targetJug] + amounts[liftedJug];
                    amounts[liftedJug]       = 0;
                } else {
                    amounts[targetJug] = jugCapacity[targetJug];
                    amounts[liftedJug] = amounts[liftedJug] - freeSpace;
                }
                pouringJug = liftedJug;
                // The pour animation sits 78 pixels beside the target, on its right and flipped
                // when the lifted jug has the higher index, at a height taken from
                // LevelData.thresholds for the target's capacity. Its animation number is 10 + the
                // pouring jug's capacity - 1.
                if (liftedJug > targetJug) {
                    (buttonsA[pouringJug]).sprite.setPosition((LevelData.menuPositions[targetJug])[0] + 78, (LevelData.menuPositions[targetJug])[1] - LevelData.thresholds[jugCapacity[targetJug] -
                                1] - 12);

                    (buttonsA[pouringJug]).sprite.flags = 1;
                } else {
                    (buttonsA[pouringJug]).sprite.setPosition((LevelData.menuPositions[targetJug])[0] - 78, (LevelData.menuPositions[targetJug])[1] - LevelData.thresholds[jugCapacity[targetJug] -
                                1] - 12);

                    (buttonsA[pouringJug]).sprite.flags = 0;
                }

                (buttonsA[pouringJug]).sprite.play(10 + jugCapacity[pouringJug] - 1, 1);
                targetJug = -1;
                liftedJug  = -1;
            }

            // The lifted jug bobs up and down around its raised position
            if (tappedJug == -1 &&
                    liftedJug != -1 &&
                    targetJug == -1) {
                // y moves by bobDirection each frame and turns around once it is more than 5 from
                // 157, so it swings between 151 and 163. A jug lifted from 192 starts at 147,
                // first moves down to 163, then swings between those bounds.
                fuseTime = 157;
                (LevelData.menuPositions[liftedJug])[1] -= bobDirection;
                if (fuseTime - (LevelData.menuPositions[liftedJug])[1] > 5) {
                    bobDirection         = -1;
                }
                if (fuseTime - (LevelData.menuPositions[liftedJug])[1] < -5) {
                    bobDirection         = 1;
                }
            }

            // The goal is both first jugs at levelCols when jugVariant is 0, or only the first
            // jug otherwise. holdTimer counts only frames where the goal holds and is not
            // cleared here, so the puzzle ends on the 16th such frame.
            if (((jugVariant == 0 &&
                    amounts[0] == levelCols && amounts[1] == levelCols) || (jugVariant >
                    0 && amounts[0] == levelCols)) && ++holdTimer > 15) {

                phase = 8;
                checkPending = true;
                resultStarted = true;
                resultShown = false;
                retryMenuShown = false;
                GameCanvas.activeEntry = null;
                GameCanvas.isFirstRun = true;
            }

            break;
        }

        case 5:
            if (GameCanvas.activeEntry != null &&
                    GameCanvas.activeEntry.code == 315) {
                // Blocks are tried in index order against the press shifted by the board origin
                // 2,82. flags 0 uses a 27 by 47 half-size and flags 2 uses 54 by 27; any other
                // flag keeps whatever size the previous block left, starting at 27 by 27.
                if (GameCanvas.hasLeftArrow && draggedBlock == -1) {
                    int touchX = GameCanvas.pressX;
                    int touchY = GameCanvas.pressY;
                    int hitWidth = 27;
                    int hitHeight = 27;
                    for (int block = 0; block < blockCount; ++block) {
                        if ((buttonsA[block]).flags == 0) {
                            hitWidth = 27;
                            hitHeight = 47;
                        } else if ((buttonsA[block]).flags ==
                                2) {
                            hitWidth = 54;
                            hitHeight = 27;
                        }

                        if (GameCanvas.absValue((buttonsA[block]).posX - (touchX - 2)) < hitWidth &&
                                GameCanvas.absValue((buttonsA[block]).posY - (touchY - 82)) < hitHeight) {
                            // A type 1 block under the touch stops the search.
                            if ((buttonsA[block]).kind == 1) {
                                break;
                            }
                            // Picking a block other than the last one dropped raises moveCount
                            // only if the block already matches its target in x, y and flags,
                            // which also sets the success feedback; otherwise the increment is
                            // undone.
                            if (lastBlock != block) {
                                moveCount++;
                                if ((buttonsA[block]).posX == (buttonsA[block + blockCount]).posX && (buttonsA[block])
                                        .posY == (buttonsA[block + blockCount]).posY && (buttonsA[block])
                                        .flags == (buttonsA[block + blockCount]).flags) {
                                    hasMoved = true;
                                    blinkTime    = 100;
                                    bonusStep        = 40;
                                } else {
                                    moveCount--;
                                }

                            }
                            // A pick within elapsed starts the drag and applies the 22-pixel
                            // lift. Otherwise the warning is raised, the count is lowered again
                            // and the loop goes on to later blocks under the same point.
                            if (moveCount <= elapsed) {
                                draggedBlock         = block;
                                highlightY = touchX - 2;
                                leverState       = touchY - 82;
                                listBottom        = 0;
                                comboCount        = 22;
                                break;
                            }
                            hasMoved = false;
                            if (!limitWarningActive) {
                                limitWarningActive = true;
                            }

                            warningTimer = 0;
                            moveCount--;
                        }
                    }
                } else if (GameCanvas.dragActive && draggedBlock != -1) {
                    int touchX = GameCanvas.pointerX;
                    int touchY = GameCanvas.pointerY;
                    int blockX = touchX - 2;
                    int blockY = touchY - 82;
                    // While dragging, x is limited to 788 on the right and to the edge (27, or 81
                    // when turned) minus 15 on the left, so an unturned block stops at 12. y is
                    // limited to 49..192 for flags 0, both ends including the 22-pixel lift.
                    int rotation = (buttonsA[draggedBlock]).flags;

                    if (blockX + 15 <= (rotation != 0 ? 81 : 27)) {
                        blockX = (rotation != 0 ? 81 : 27) - 15;
                    } else if (blockX >= 788) {
                        blockX = 788;
                    }

                    if (blockY <= (rotation == 0 ? 27 : -45) + comboCount) {
                        blockY = (rotation == 0 ? 27 : -45) + comboCount;
                    } else if (blockY >= 224 - (rotation == 0 ? 54 : 27) + comboCount) {
                        blockY = 224 - (rotation == 0 ? 54 : 27) + comboCount;
                    }

                    // Movement under 13 pixels on both axes keeps the block at its stored
                    // position.
                    if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 13 &&
                            GameCanvas.absValue(GameCanvas.pointerY - GameCanvas.pressY) < 13) {
                        blockX = (buttonsA[draggedBlock]).posX;
                        blockY = (buttonsA[draggedBlock]).posY;
                    }
                    (buttonsA[draggedBlock]).posX = blockX;
                    (buttonsA[draggedBlock]).posY = blockY;
                    highlightY        = blockX;
                    leverState                      = blockY;
                } else if (GameCanvas.actionPressed && draggedBlock != -1) {
                    int touchX = GameCanvas.pointerX;
                    int touchY = GameCanvas.pointerY;
                    int blockX = touchX - 2;
                    // On release the lift is removed, x is limited to 11 (or 63 when turned) and
                    // 788, and y to 27..170 for flags 0 or 0..211 otherwise; the block then
                    // becomes lastBlock.
                    int blockY = touchY - 82 - comboCount;
                    int rotation = buttonsA[draggedBlock].flags;
                    if (blockX + 19 <= (rotation != 0 ? 81 : 27)) {
                        blockX = (rotation != 0 ? 79 : 27) - 16;
                    } else if (blockX >= 788) {
                        blockX = 788;
                    }

                    if (blockY <= (rotation == 0 ? 27 : 0)) {
                        blockY = rotation == 0 ? 27 : 0;
                    } else if (blockY >= 224 - (rotation == 0 ? 54 : 13)) {
                        blockY = 224 - (rotation == 0 ? 54 : 13);
                    }

                    if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 13 &&
                            GameCanvas.absValue(GameCanvas.pointerY - GameCanvas.pressY) < 13) {
                        blockX = buttonsA[draggedBlock].posX;
                        blockY = buttonsA[draggedBlock].posY;
                    }
                    buttonsA[draggedBlock].posX = blockX;
                    buttonsA[draggedBlock].posY = blockY;
                    highlightY        = blockX;
                    leverState        = blockY;
                    previousBlock        = lastBlock;
                    lastBlock          = draggedBlock;
                    draggedBlock              = -1;
                    // Snap the block onto its target when dropped close enough with the right rotation
                    if (blockX < (buttonsA[lastBlock + blockCount]).posX + 10 && blockX > (buttonsA[lastBlock + blockCount]).posX - 10 &&
                            blockY      < (buttonsA[lastBlock + blockCount]).posY + 10 && blockY      > (buttonsA[lastBlock + blockCount]).posY - 10 && (buttonsA[lastBlock]).flags ==
                            (buttonsA[lastBlock + blockCount]).flags) {
                        (buttonsA[lastBlock]).posX = (buttonsA[lastBlock +
                                blockCount]).posX;

                        (buttonsA[lastBlock]).posY = (buttonsA[lastBlock +
                                blockCount]).posY;

                        // A snap needs less than 10 pixels of difference on both axes and the same
                        // flags. It lowers moveCount so a correct placement does not use up a
                        // move, and clears lastBlock so the next pick counts as a different block.
                        hasMoved = true;
                        blinkTime    = 100;
                        bonusStep        = 40;
                        moveCount--;
                        previousBlock        = lastBlock;
                        lastBlock          = -1;
                    }
                }
            } else if (draggedBlock != -1 && (GameCanvas.dragActive || GameCanvas.actionPressed)) {
                // When the board button is no longer active during a drag, the point is limited to
                // x 27 (or 81) .. 788 and y 27..170. It is written to the block and the drag ends
                // only when GameCanvas.actionPressed is set.
                int touchX = GameCanvas.pointerX;
                int touchY = GameCanvas.pointerY;
                int blockX = touchX - 2;
                int blockY = touchY - 82 - comboCount;
                if (blockX <= ((buttonsA[draggedBlock]).flags != 0 ? 81 : 27)) {
                    blockX = (buttonsA[draggedBlock]).flags != 0 ? 81 : 27;
                } else if (blockX >= 788) {
                    blockX = 788;
                }

                if (blockY <= 27) {
                    blockY = 27;
                } else if (blockY >= 170) {
                    blockY = 170;
                }

                if (GameCanvas.actionPressed) {
                    (buttonsA[draggedBlock]).posX = blockX;
                    (buttonsA[draggedBlock]).posY = blockY;

                    previousBlock        = lastBlock;
                    lastBlock          = draggedBlock;
                    draggedBlock              = -1;
                }
            }
            if (draggedBlock != -1) {
                dirty = true;
            }
            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                shiftColumns();
                transitionPending = false;
                transition = null;
                GameCanvas.activeEntry = null;

            }
            // The warning is cleared on its 21st frame.
            if (limitWarningActive &&
                    ++warningTimer > 20) {
                limitWarningActive = false;
                warningTimer    = 0;
            }
            break;

        case 6:
            updateButtons();
            break;

        case 7:
            updateLines();
            break;

        case 8:
            if (GameCanvas.actionPressed && GameCanvas.activeEntry != null) {

                switch (GameCanvas.activeEntry.code) {
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                    // Buttons 321 to 325 choose pieces 4 to 8; for example 323 gives 6.
                    lastIndex = GameCanvas.activeEntry.code - 321 + 4;
                    GameCanvas.activeEntry = null;
                    break;

                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    // Slot buttons 326 to 330 index slots 0 to 4. An empty slot takes the chosen
                    // piece and marks it used in zeroSlots5B; an occupied slot first frees the
                    // mark of the piece it held. With no piece chosen, break puzzleLogic skips the rest of
                    // the frame's puzzle logic, including the transition check.
                    if (lastIndex != -1) {
                        if (LevelData.zeroSlots5[GameCanvas.activeEntry.code - 326] == 0) {
                            LevelData.zeroSlots5[GameCanvas.activeEntry.code - 326] = lastIndex;

                            LevelData.zeroSlots5B[lastIndex - 4] = 1;
                        } else {
                            if (LevelData.zeroSlots5[GameCanvas.activeEntry.code - 326] != 0) {
                                LevelData.zeroSlots5B[LevelData.zeroSlots5[GameCanvas.activeEntry.code - 326] - 4] = 0;

                                LevelData.zeroSlots5[GameCanvas.activeEntry.code - 326] = lastIndex;

                                LevelData.zeroSlots5B[lastIndex - 4] = 1;
                            }
                        }
                    } else {
                        break puzzleLogic;
                    }
                    break;

                default:
                    break;
                }
            }
            if (lastIndex != -1) {
                dirty = true;
            }
            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                resetSlots();
                transitionPending = false;
                transition = null;
                GameCanvas.activeEntry = null;

            }
            break;

        case 9:
            updateBars();
            break;

        case 10:
            updateStacks();
            break;

        case 11:
            updateSlotSwap();
            break;

        case 12:
            handleColumnInput();
            break;

        case 13:
            handleSwap();
            break;

        case 14:
            updateGridPuzzle();
            break;

        case 15:
            updateSquare();
            break;

        case 16:
            updateGridPhase();
            break;

        case 17:
            updateSlidePhase();
            break;

        case 18:
            updateMoves();
            break;

        case 19:
            updateBoard2();
            break;

        case 21:
            updateGridPuzzle2();
            break;

        case 22:
            updateColumns();
            break;

        case 23:
            updateBoard();
            break;

        case 24:
            updateTileSwap();
            break;

        case 25:
            updatePathPuzzle();
            break;

        case 27:
            updateGrid();
            break;

        case 28:
            updatePath();
            break;

        case 29:
            updateRowPuzzle();
            break;

        case 31:
            trackStroke();
            break;

        case 32:
            updateSecondBoard();
            break;

        case 33:
            cutShape();
            break;

        case 34:
            pickShape();
            break;

        default:
            break;
        }

        // Read after the puzzle logic, so the skip check below sees this frame's released key.
        int releasedKey = GameCanvas.findFirstReleasedKey();

        // Only one shared button is accepted per frame, checked in the order 304, 202, 303, 305.
        // Each starts an Animation at its button's position, and none restarts while its own
        // animation is running. 303 also needs entityRecords[level][6] to be 0 and dirty to be
        // set.
        if (GameCanvas.actionPressed &&
                GameCanvas.activeEntry != null &&
                GameCanvas.activeEntry.code == 304 &&
                !transitionPending) {
            transitionPending = true;
            (transition = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(8, 1);

            transition.setPosition(315, 302);

            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed &&
                GameCanvas.activeEntry != null &&
                GameCanvas.activeEntry.code == 202 &&
                !showPanelFailBtn) {
            showPanelFailBtn = true;
            (showPanelFailBtnImg = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(5, 1);

            showPanelFailBtnImg.setPosition(0, 302);

            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed &&
                GameCanvas.activeEntry != null &&
                GameCanvas.activeEntry.code == 303 &&
                !debugMode &&
                LevelData.entityRecords[level][6] == 0 &&
                dirty) {
            debugMode = true;
            (debugBtnImg = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(7, 1);

            debugBtnImg.setPosition(538, 302);

            GameCanvas.resetInputFlags();
        } else if (GameCanvas.actionPressed &&
                GameCanvas.activeEntry != null &&
                GameCanvas.activeEntry.code == 305 &&
                !hintPressed) {
            hintPressed = true;
            (resetFailBtnImg = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(15, 1);

            resetFailBtnImg.setPosition(120, 307);

            GameCanvas.resetInputFlags();
        }

        // Each shared animation advances only while its flag is set; the checks below act on the
        // frame it finishes.
        if (transitionPending) {
            transition.update(GameCanvas.frameDelta);
        }
        if (showPanelFailBtn) {
            showPanelFailBtnImg.update(GameCanvas.frameDelta);
        }
        if (debugMode) {
            debugBtnImg.update(GameCanvas.frameDelta);
        }
        if (hintPressed) {
            resetFailBtnImg.update(GameCanvas.frameDelta);
        }
        if (showPanelFailBtn &&
                showPanelFailBtnImg != null &&
                showPanelFailBtnImg.isFinished()) {
            // Leaving through button 202 moves to screen and sub-state 4, resets the scene and
            // forces a rebuild.
            subPhase = 4;
            phase      = 4;
            GameCanvas.activeEntry = null;

            showPanelFailBtn   = false;
            showPanelFailBtnImg = null;
            GameCanvas.resetScene();
            GameCanvas.isFirstRun = true;
        }
        if (hintPressed &&
                resetFailBtnImg != null &&
                resetFailBtnImg.isFinished()) {
            // overlayState becomes 2, so from the next frame on updateOverlay takes over; with
            // overlayState 2 the test is bonusCode < 1, so bonusCode 0 sets canSpawnEnemy.
            bossMaxHp    = 2;
            overlayState     = 2;
            if (bonusCode < overlayState - 2 + 1) {
                canSpawnEnemy = true;
            } else {
                canSpawnEnemy = false;
            }

            hintPressed       = false;
            resetFailBtnImg = null;

            GameCanvas.activeEntry = null;

            GameCanvas.isFirstRun        = true;
            backFromExitPanel2 = true;
        }
        if (debugMode &&
                debugBtnImg != null &&
                debugBtnImg.isFinished()) {
            // Ends the puzzle as a submitted answer: the same state changes as a solve, plus
            // stateTimer reset and GameCanvas.recordAnswer.
            phase            = 8;
            checkPending          = true;
            resultStarted          = true;
            resultShown               = false;
            retryMenuShown               = false;
            stateTimer         = 0;
            GameCanvas.recordAnswer();
            GameCanvas.activeEntry = null;

            debugMode         = false;
            debugBtnImg       = null;
            GameCanvas.isFirstRun = true;
        }
        // Tapping the top-right corner six times with the cheat enabled skips the puzzle
        if (GameCanvas.cheatsEnabled && releasedKey == 15 ||
                GameCanvas.actionPressed &&
                GameCanvas.activeEntry != null &&
                GameCanvas.cheatsEnabled &&
                GameCanvas.activeEntry.code == 311) {

            // cheatTapCount goes above 5 on the sixth qualifying tap, which skips the puzzle and
            // starts counting again. Every qualifying tap also clears the active button and forces
            // a rebuild.
            if (++GameCanvas.cheatTapCount > 5) {
                GameCanvas.cheatTapCount = 0;
                forceSolved = true;
                phase           = 8;
                checkPending         = true;
                resultStarted         = true;
                resultShown              = false;
                retryMenuShown              = false;
            }
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }
    }

/*
 * Paints one frame of the current level. paintScreen picks a branch by puzzleKind and draws that
 * screen's board or widgets. It then always draws the optional overlay, the title bar with the
 * level title, and the hint and skip buttons on top. Several branches keep static artwork in an
 * offscreen image: they draw it once while firstFrame is set, clear the flag, then on every frame
 * switch GameCanvas.screenGraphics to the stored graphics field and blit the image at the origin. All
 * state is static and shared with GameCanvas (pointer, key and touched-button state, sprites) and
 * with the LevelData tables.
 */

// Draws the board, HUD and title bar for every screen kind
    /**
     * Frame counter read by view 8. Some texts appear only once it passes 4, 36, 38 or 40.
     *
     * Frames counted since the banner reached zero; it is reset to 0 when the result view opens,
     * and every timing threshold in updatePuzzle is measured in these frames.
     */
    private static int stateTimer;
    /**
     * Added to frame 72 of sprite 76 to pick the banner frame drawn at (0, 31) in views 4 and 5.
     */
    private static int titleFrameOffset;
    public static Animation skipButtonAnimator;
    private static Animation hintButtonAnimator;
    private static boolean hintButtonAnimating;
    public static boolean skipButtonAnimating;
    private static boolean showOverlay;
    private static int bossHp;
    private static int elapsed;
    private static int boostTime;
    /**
     * Serial of the first slot in the five-slot row, where updateButtons starts its walks.
     */
    private static int arrowCount;

    // Scrolling title text
    private static int titleScrollX;
    private static int titleScrollDelay;

    /**
     * Shown only when inputMode is 0 and chosenCount is non-zero, and only its last six decimal
     * digits appear.
     *
     * Printed with thousands separators by formatWithCommas in the result tally.
     */
    public static int score = 0;
    /**
     * Player counters read by the story scenes: gems is shown on the pause panel, experience is
     * shown there too and saved with level by the save line; count is the pickup count, capped at
     * 999 by its callers.
     */
    public static int gems;
    public static int experience;
    public static int count;
    /**
     * Any non-zero value hides the skip button and stops pointer hover from lighting options on
     * menu page 2.
     */
    public static int inputBlocked;
    /**
     * Under key navigation, 0 lights frame 12 and 1 to 9 light frame 2 plus the value. Other
     * values light nothing.
     */
    private static int keySelection;
    /**
     * Picks the frame of a kind 7 piece: 0, 1 and 2 give 43, 41 and 45. Any other value leaves the
     * frame at its base of 0.
     */
    private static int specialPieceState;
    private static int frameIndex;
    /**
     * Index of the highlighted board piece, or -1 when none is highlighted.
     */
    private static int highlightedPiece;
    private static int bulletCount;
    private static int caretY2;
    private static int timeTotal;
    private static int showX;
    private static int timeUsed;
    private static boolean counterChanged;
    private static boolean showCompleteMessage;
    private static int cursorX2;
    private static int extraY;
    private static int arrowTimer;
    private static int shownRound;
    private static boolean showPrompt;

    /**
     * Draws the whole frame into GameCanvas.screenGraphics. The screen-kind branch comes first so that
     * the overlay, title bar and buttons painted afterwards always appear above it.
     */
    private static void paintScreen() {
        switch (puzzleKind) {
            case 1:
                {
                    // Defaults used when the level has no case below: sprite 116 frame 0 at (112,
                    // 202). Level 41, for example, only changes the frame to 26 and keeps this
                    // position.
                    int x = 112;
                    int y = 202;
                    int frame = 0;
                    // The flag is cleared before drawing, so later frames skip straight to the
                    // blit.
                    if (firstFrame) {
                        firstFrame = false;
                        GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 2, 285, 75, 0);
                        switch (level) {
                            case 0:
                                x = 112;
                                // Level 0 draws an extra sprite at the default spot, then moves
                                // the sprite 116 drawing up to y 187.
                                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 0, 112, 202, 0);
                                y = 187;
                                break;
                            case 4:
                                x = 15;
                                y = 67;
                                frame = 16;
                                break;
                            case 9:
                                x = 112;
                                y = 232;
                                frame = 16;
                                break;
                            case 14:
                                frame = 0;
                                x = 112;
                                y = 202;
                                break;
                            case 16:
                                x = 112;
                                y = 202;
                                break;
                            case 18:
                                x = 67;
                                y = 90;
                                frame = 0;
                                break;
                            case 20:
                                x = 112;
                                y = 187;
                                break;
                            case 23:
                                x = 37;
                                y = 127;
                                break;
                            case 34:
                                x = 37;
                                y = 127;
                                break;
                            case 37:
                                frame = 25;
                                x = 37;
                                y = 112;
                                break;
                            case 41:
                                frame = 26;
                                break;
                            case 48:
                                frame = 5;
                                x = 52;
                                y = 165;
                                break;
                            case 50:
                                x = 157;
                                y = 232;
                                frame = 2;
                                break;
                            default:
                                break;
                        }
                        // Skipped when sprites[116] is null.
                        if (GameCanvas.spriteSheets[116] != null) {
                            GameCanvas.spriteSheets[116].drawFrame(GameCanvas.screenGraphics, frame, x, y, 0);
                        }
                    }
                    (GameCanvas.screenGraphics = graphics).drawImage(background, 0, 0, 0);
                    // Highlighting happens under key navigation, or when a pressed or dragged
                    // pointer is on a button with id 0 to 9. Because && binds tighter than ||, the
                    // key navigation flag alone is enough.
                    if ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code >= 0 && GameCanvas.activeEntry.code < 10 && !GameCanvas.keyNavigation || GameCanvas.keyNavigation) {
                        // The palette is put back to 0 right after this block, so later sprite 78
                        // draws are unlit.
                        GameCanvas.spriteSheets[78].setPalette(1);
                        if (GameCanvas.keyNavigation) {
                            // Selection 0 maps to frame 12, and selections 1 to 9 map to frames 3
                            // to 11. For example, selection 4 gives frame 6.
                            if (keySelection == 0) {
                                GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 12, 285, 75, 0);
                            } else if (keySelection > 0 && keySelection < 10) {
                                GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 2 + keySelection, 285, 75, 0);
                            }
                        } else if (GameCanvas.activeEntry.code == 0) {
                            GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 12, 285, 75, 0);
                        } else if (GameCanvas.activeEntry.code < 10) {
                            GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 2 + GameCanvas.activeEntry.code, 285, 75, 0);
                        }
                    }
                    GameCanvas.spriteSheets[78].setPalette(0);
                    // Button 304 shows its pressed frame 1 only while the pointer is down or
                    // dragging on it, and frame 0 otherwise.
                    if (!GameCanvas.hasLeftArrow && !GameCanvas.dragActive || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 304) {
                        GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 0, 489, 102, 0);
                    } else {
                        GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, 1, 489, 102, 0);
                    }
                    // dragAnim is stepped both before and after the number is drawn, so it
                    // advances twice per paint in this screen kind.
                    dragAnim.draw();
                    switch (inputMode) {
                        case 0:
                            // Six-digit number without leading zeros
                            if (chosenCount != 0) {
                                // Digits are placed 28 px apart from x 329 to 469 as frame 10 plus
                                // the digit, each only when the expectedValue reaches that many digits.
                                // For 345 the first three checks fail, then 3, 4 and 5 are drawn
                                // at 413, 441 and 469.
                                if (expectedValue / 100000 != 0) {
                                    GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 1000000 / 100000, 329, 108, 24);
                                }
                                if (expectedValue / 100000 != 0 || expectedValue / 10000 != 0) {
                                    GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 100000 / 10000, 357, 108, 24);
                                }
                                if (expectedValue / 10000 != 0 || expectedValue / 1000 != 0) {
                                    GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 10000 / 1000, 385, 108, 24);
                                }
                                if (expectedValue / 1000 != 0 || expectedValue / 100 != 0) {
                                    GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 1000 / 100, 413, 108, 24);
                                }
                                if (expectedValue / 100 != 0 || expectedValue / 10 != 0) {
                                    GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 100 / 10, 441, 108, 24);
                                }
                                GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + expectedValue % 10, 469, 108, 24);
                            }
                            break;
                        case 1:
                            // Four digits split by a separator
                            GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + cellIndex[0], 345, 108, 24);
                            GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + cellIndex[1], 375, 108, 24);
                            GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + cellIndex[2], 435, 108, 24);
                            GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 10 + cellIndex[3], 465, 108, 24);
                            // The separator is frame 22 at x 405, midway between the second digit
                            // at 375 and the third at 435.
                            GameCanvas.spriteSheets[79].drawFrame(GameCanvas.screenGraphics, 22, 405, 108, 24);
                            break;
                        default:
                            break;
                    }
                    dragAnim.draw();
                    break;
                }
            case 2:
                {
                    // The walk starts at the board, piece 7, which cannot be picked and so stays at
                    // the tail, and follows prevActor up to the head, so the topmost piece is
                    // drawn last. The list must end and never loop back on itself.
                    int pieceIndex = 7;
                    if (firstFrame) {
                        firstFrame = false;
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 80, 640, 66, 0);
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 77, 508, 67, 0);
                        // Paint all pieces except the dragged and highlighted ones into the buffer
                        while (pieceIndex != -1) {
                            int offsetY = 66;
                            int offsetX = 63;
                            int piece = pieceIndex;
                            int frame = 0;
                            buttonsA[piece].sprite.frames.setPalette(0);
                            // Base frame per kind, unselected or selected: kinds 1 and 2 use 16 or
                            // 65, kinds 4 and 5 use 32 or 81, kind 0 uses 24 or 73, kind 3 uses 0
                            // or 49, and kind 6 uses 8 or 57; other kinds stay at 0. In this pass
                            // a highlighted piece counts as selected only while the pointer is not
                            // dragged.
                            if (buttonsA[piece].kind != 1 && buttonsA[piece].kind != 2) {
                                if (buttonsA[piece].kind != 4 && buttonsA[piece].kind != 5) {
                                    if (buttonsA[piece].kind == 0) {
                                        frame = piece != draggedPiece && (piece != selectedPiece || GameCanvas.dragActive) ? 24 : 73;
                                    } else if (buttonsA[piece].kind == 3) {
                                        frame = piece != draggedPiece && (piece != selectedPiece || GameCanvas.dragActive) ? 0 : 49;
                                    } else if (buttonsA[piece].kind == 6) {
                                        frame = piece != draggedPiece && (piece != selectedPiece || GameCanvas.dragActive) ? 8 : 57;
                                    } else if (buttonsA[piece].kind == 7) {
                                        // Kind 7 ignores selection. It switches to palette 1 and
                                        // takes its frame from specialPieceState; the palette goes
                                        // back to 0 at the start of the next piece.
                                        buttonsA[piece].sprite.frames.setPalette(1);
                                        if (specialPieceState == 0) {
                                            frame = 43;
                                        } else if (specialPieceState == 1) {
                                            frame = 41;
                                        } else if (specialPieceState == 2) {
                                            frame = 45;
                                        }
                                    }
                                } else {
                                    frame = piece != draggedPiece && (piece != selectedPiece || GameCanvas.dragActive) ? 32 : 81;
                                }
                            } else {
                                frame = piece != draggedPiece && (piece != selectedPiece || GameCanvas.dragActive) ? 16 : 65;
                            }
                            // One frame per 45-degree rotation step
                            switch (buttonsA[piece].flags) {
                                case 45:
                                    frame++;
                                    break;
                                case 90:
                                    frame += 2;
                                    break;
                                case 135:
                                    frame += 3;
                                    break;
                                case 180:
                                    frame += 4;
                                    break;
                                case 225:
                                    frame += 5;
                                    break;
                                case 270:
                                    frame += 6;
                                    break;
                                case 315:
                                    frame += 7;
                                    break;
                                // Angle 0, and any angle that is not one of the listed multiples
                                // of 45, keeps the base frame. For example, a kind 3 piece at 135
                                // gets frame 3, or 52 when selected.
                                default:
                                    break;
                            }
                            // Dragged and highlighted pieces are left out of the buffer. The
                            // buffer is only rebuilt while firstFrame is set, so firstFrame has to
                            // be set again whenever draggedPiece or selectedPiece changes for
                            // the buffer to match.
                            if (draggedPiece != piece && selectedPiece != piece) {
                                buttonsA[piece].sprite.frames.drawFrame(GameCanvas.screenGraphics, frame, 63 + buttonsA[piece].posX, 66 + buttonsA[piece].posY, 0);
                            }
                            // pieceIndex still equals piece here, so this advances to the next
                            // node.
                            if (buttonsA[pieceIndex].prevActor != null) {
                                pieceIndex = buttonsA[pieceIndex].prevActor.spawnId;
                                continue;
                            }
                            pieceIndex = -1;
                        }
                    }
                    (GameCanvas.screenGraphics = graphics).drawImage(background, 0, 0, 0);
                    // Button 318 shows its pressed frame only while the pointer is down on it and
                    // some piece is highlighted.
                    if (GameCanvas.hasLeftArrow && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 318 && selectedPiece != -1) {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 79, 8, 67, 0);
                    } else {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 78, 8, 67, 0);
                    }
                    // Dragged and highlighted pieces are drawn on top every frame
                    int pieceIndex2 = 7;
                    // Same walk and frame rules as the buffer pass, except that a highlighted
                    // piece counts as selected even during a drag.
                    while (pieceIndex2 != -1) {
                        int offsetY = 66;
                        int offsetX = 63;
                        int piece = pieceIndex2;
                        int frame = 0;
                        buttonsA[piece].sprite.frames.setPalette(0);
                        if (buttonsA[piece].kind != 1 && buttonsA[piece].kind != 2) {
                            if (buttonsA[piece].kind != 4 && buttonsA[piece].kind != 5) {
                                if (buttonsA[piece].kind == 0) {
                                    frame = piece != draggedPiece && piece != selectedPiece ? 24 : 73;
                                } else if (buttonsA[piece].kind == 3) {
                                    frame = piece != draggedPiece && piece != selectedPiece ? 0 : 49;
                                } else if (buttonsA[piece].kind == 6) {
                                    frame = piece != draggedPiece && piece != selectedPiece ? 8 : 57;
                                } else if (buttonsA[piece].kind == 7) {
                                    buttonsA[piece].sprite.frames.setPalette(1);
                                    if (specialPieceState == 0) {
                                        frame = 43;
                                    } else if (specialPieceState == 1) {
                                        frame = 41;
                                    } else if (specialPieceState == 2) {
                                        frame = 45;
                                    }
                                }
                            } else {
                                frame = piece != draggedPiece && piece != selectedPiece ? 32 : 81;
                            }
                        } else {
                            frame = piece != draggedPiece && piece != selectedPiece ? 16 : 65;
                        }
                        switch (buttonsA[piece].flags) {
                            case 45:
                                frame++;
                                break;
                            case 90:
                                frame += 2;
                                break;
                            case 135:
                                frame += 3;
                                break;
                            case 180:
                                frame += 4;
                                break;
                            case 225:
                                frame += 5;
                                break;
                            case 270:
                                frame += 6;
                                break;
                            case 315:
                                frame += 7;
                                break;
                            default:
                                break;
                        }
                        // The dragged piece is lifted 30 px above its stored position and clamped
                        // to at least x 15 and y 22 before the 63, 66 offset is added. A piece
                        // stored at (5, 40) is drawn at (78, 88).
                        if (draggedPiece == piece) {
                            int drawX = buttonsA[draggedPiece].posX;
                            int drawY = buttonsA[draggedPiece].posY - 30;
                            if (drawX < 15) {
                                drawX = 15;
                            }
                            if (drawY < 22) {
                                drawY = 22;
                            }
                            buttonsA[draggedPiece].sprite.frames.drawFrame(GameCanvas.screenGraphics, frame, drawX + 63, drawY + 66, 0);
                        } else if (selectedPiece == piece) {
                            buttonsA[piece].sprite.frames.drawFrame(GameCanvas.screenGraphics, frame, 63 + buttonsA[piece].posX, 66 + buttonsA[piece].posY, 0);
                        }
                        if (buttonsA[pieceIndex2].prevActor != null) {
                            pieceIndex2 = buttonsA[pieceIndex2].prevActor.spawnId;
                            continue;
                        }
                        pieceIndex2 = -1;
                    }
                    // While something is dragged, sprite 76 frame 64 marks dragX, dragY, shifted
                    // by the same 63, 66 offset used for pieces.
                    if (draggedPiece != -1) {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 64, dragX + 63, dragY + 66, 0);
                    }
                    break;
                }
            case 3:
                // Every layout reads positions from the first optionCount pieces, so pieces must
                // hold at least that many entries.
                switch (levelFlag) {
                    case 0:
                        GameCanvas.spriteSheets[84].drawFrame(GameCanvas.screenGraphics, 1, 225, 90, 0);
                        // Each entry draws frame i + 2 sixty px left of its piece and frame 43 of
                        // sprite 76 at the piece. Only the selected entry's animator is stepped.
                        for (int i = 0; i < optionCount; i++) {
                            GameCanvas.spriteSheets[84].drawFrame(GameCanvas.screenGraphics, i + 2, buttonsA[i].posX - 30 - 30, buttonsA[i].posY, 0);
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 43, buttonsA[i].posX, buttonsA[i].posY, 0);
                            if (i == chosenOption) {
                                buttonsA[i].sprite.draw();
                            }
                        }
                        break;
                    case 1:
                        // Level 24 has its own layout, with a caption under each entry from text
                        // id 4740 + i. The selected entry gets palette 1 and drawLabel second
                        // argument 2; the others get palette 0 and argument 0.
                        if (level == 24) {
                            for (int i = 0; i < optionCount; i++) {
                                if (i == chosenOption) {
                                    GameCanvas.spriteSheets[84].setPalette(1);
                                } else {
                                    GameCanvas.spriteSheets[84].setPalette(0);
                                }
                                GameCanvas.spriteSheets[84].drawFrame(GameCanvas.screenGraphics, 0, buttonsA[i].posX, buttonsA[i].posY, 0);
                                GameCanvas.spriteSheets[84].drawFrame(GameCanvas.screenGraphics, 1, buttonsA[i].posX - 30, buttonsA[i].posY + 112, 0);
                                if (i == chosenOption) {
                                    buttonsA[i].sprite.draw();
                                }
                                if (chosenOption == i) {
                                    GameCanvas.drawText(123, 2, GameCanvas.getLocalizedString(i + 4740), buttonsA[i].posX + 80 - 20, buttonsA[i].posY + 30 + 115, 3);
                                } else {
                                    GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(i + 4740), buttonsA[i].posX + 80 - 20, buttonsA[i].posY + 30 + 115, 3);
                                }
                            }
                            break;
                        }
                        // Other levels draw frame i + 1 per entry, with palette 1 only for the
                        // selected one.
                        for (int i = 0; i < optionCount; i++) {
                            if (i == chosenOption) {
                                GameCanvas.spriteSheets[84].setPalette(1);
                            } else {
                                GameCanvas.spriteSheets[84].setPalette(0);
                            }
                            GameCanvas.spriteSheets[84].drawFrame(GameCanvas.screenGraphics, i + 1, buttonsA[i].posX, buttonsA[i].posY, 0);
                            if (i == chosenOption) {
                                buttonsA[i].sprite.draw();
                            }
                        }
                        break;
                    case 2:
                        {
                            // First text id of the option list for this level
                            int textBase;
                            // Level 10 and every unlisted level share 4736. For level 43, the
                            // third option (i = 2) reads text 4755.
                            if (level == 38) {
                                textBase = 4732;
                            } else if (level != 10) {
                                if (level == 21) {
                                    textBase = 4743;
                                } else if (level == 43) {
                                    textBase = 4753;
                                } else if (level == 46) {
                                    textBase = 4746;
                                } else if (level == 47) {
                                    textBase = 4750;
                                } else {
                                    textBase = 4736;
                                }
                            } else {
                                textBase = 4736;
                            }
                            for (int i = 0; i < optionCount; i++) {
                                // An option shows lit frame 88 with drawLabel second argument 0
                                // when it is selected, or when input is not blocked and the
                                // pointer is inside a 215 by 60 box starting 5 px left of it.
                                // Other options use frame 87 and argument 2.
                                if (chosenOption != i && (!Actor.touchedInArea(buttonsA[i].posX - 5, buttonsA[i].posY, 215, 60) || inputBlocked != 0)) {
                                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 87, buttonsA[i].posX, buttonsA[i].posY, 0);
                                    GameCanvas.drawText(123, 2, GameCanvas.getLocalizedString(textBase + i), buttonsA[i].posX + 110, buttonsA[i].posY + 30, 3);
                                } else {
                                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 88, buttonsA[i].posX, buttonsA[i].posY, 0);
                                    GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(textBase + i), buttonsA[i].posX + 110, buttonsA[i].posY + 30, 3);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 4:
                // Only the three slot bases go into the buffer, at each slot's x from
                // LevelData.menuPositions and y 252.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.spriteSheets[83].drawFrame(GameCanvas.screenGraphics, 166, LevelData.menuPositions[0][0], 252, 0);
                    GameCanvas.spriteSheets[83].drawFrame(GameCanvas.screenGraphics, 166, LevelData.menuPositions[1][0], 252, 0);
                    GameCanvas.spriteSheets[83].drawFrame(GameCanvas.screenGraphics, 166, LevelData.menuPositions[2][0], 252, 0);
                }
                (GameCanvas.screenGraphics = graphics).drawImage(background, 0, 0, 0);
                // The running slot animation is stepped once per paint and reset to -1 on the
                // frame it reports finished. That slot is therefore drawn normally again in the
                // same paint.
                if (pouringJug != -1) {
                    buttonsA[pouringJug].sprite.draw();
                    if (buttonsA[pouringJug].sprite.isFinished()) {
                        pouringJug = -1;
                    }
                }
                // Each slot not being animated draws its fill level from capacity - 1 and its
                // current amount, then the amount as text. The text offset is 0, 18 or 36 per
                // slot, plus 12 when the capacity is below 8, 5 or 3 respectively. For example,
                // slot 1 with capacity 4 places the text 30 px below its slot y.
                if (pouringJug != 0) {
                    buttonsA[0].sprite.frames.drawAnimFrame(GameCanvas.screenGraphics, jugCapacity[0] - 1, amounts[0], LevelData.menuPositions[0][0], LevelData.menuPositions[0][1], 0);
                    GameCanvas.drawText(123, 0, new StringBuffer().append("").append(amounts[0]).toString(), LevelData.menuPositions[0][0],
                            LevelData.menuPositions[0][1] + (jugCapacity[0] < 8 ? 12 : 0), 17);
                }
                if (pouringJug != 1) {
                    buttonsA[1].sprite.frames.drawAnimFrame(GameCanvas.screenGraphics, jugCapacity[1] - 1, amounts[1], LevelData.menuPositions[1][0], LevelData.menuPositions[1][1], 0);
                    GameCanvas.drawText(123, 0, new StringBuffer().append("").append(amounts[1]).toString(), LevelData.menuPositions[1][0],
                            LevelData.menuPositions[1][1] + 18 + (jugCapacity[1] < 5 ? 12 : 0), 17);
                }
                if (pouringJug != 2) {
                    buttonsA[2].sprite.frames.drawAnimFrame(GameCanvas.screenGraphics, jugCapacity[2] - 1, amounts[2], LevelData.menuPositions[2][0], LevelData.menuPositions[2][1], 0);
                    GameCanvas.drawText(123, 0, new StringBuffer().append("").append(amounts[2]).toString(), LevelData.menuPositions[2][0],
                            LevelData.menuPositions[2][1] + 36 + (jugCapacity[2] < 3 ? 12 : 0), 17);
                }
                // Capacities are labelled as the number followed by L, all at y 282.
                GameCanvas.drawText(123, 0, new StringBuffer().append(jugCapacity[0]).append("L").toString(), LevelData.menuPositions[0][0], 282, 17);
                GameCanvas.drawText(123, 0, new StringBuffer().append(jugCapacity[1]).append("L").toString(), LevelData.menuPositions[1][0], 282, 17);
                GameCanvas.drawText(123, 0, new StringBuffer().append(jugCapacity[2]).append("L").toString(), LevelData.menuPositions[2][0], 282, 17);
                // Move counter at (22, 67).
                drawCounter(pourCount, 140, 22, 67);
                break;
            case 5:
                // Moves left are elapsed minus moveCount, and the difference is passed to
                // drawCounter as is.
                drawCounter(elapsed - moveCount, 138, 450, 75);
                drawSelection();
                if (showCompleteMessage) {
                    GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(202), 320, 180, 3);
                }
                break;
            case 6:
                drawBackground();
                break;
            case 7:
                drawLines();
                break;
            case 8:
                drawSlots();
                break;
            case 9:
                drawBarBoard();
                break;
            case 10:
                // Frame 8 goes at x 304 under three frame 9 slots at x 192, 304 and 416, then
                // drawColumn runs with 3, 4 and 5 at those same x positions.
                GameCanvas.spriteSheets[96].drawFrame(GameCanvas.screenGraphics, 8, 304, 254, 0);
                GameCanvas.spriteSheets[96].drawFrame(GameCanvas.screenGraphics, 9, 192, 254, 0);
                GameCanvas.spriteSheets[96].drawFrame(GameCanvas.screenGraphics, 9, 304, 254, 0);
                GameCanvas.spriteSheets[96].drawFrame(GameCanvas.screenGraphics, 9, 416, 254, 0);
                drawColumn(3, 192, 254);
                drawColumn(4, 304, 254);
                drawColumn(5, 416, 254);
                // The held piece follows the pointer, kept inside the play area
                if ((GameCanvas.dragActive || GameCanvas.hasLeftArrow) && currentDragIndex != -1) {
                    // Height and half width come from the frame numbered by the piece's index, the
                    // same frame it is drawn with.
                    int height = buttonsA[currentDragIndex].sprite.frames.getFrameHeight(0 + buttonsA[currentDragIndex].spawnId);
                    int halfWidth = buttonsA[currentDragIndex].sprite.frames.getFrameWidth(0 + buttonsA[currentDragIndex].spawnId) >> 1;
                    int x = GameCanvas.pointerX;
                    int y;
                    // The pointer position is clamped to y between height + 63 and 309, and x
                    // between halfWidth + 5 and 560 - halfWidth. Where bounds cross, the upper y
                    // bound and the lower x bound win because they are applied last. For a 40 by
                    // 30 frame with the pointer at (600, 50), the piece goes to (540, 93).
                    if ((y = GameCanvas.pointerY) < height + 63) {
                        y = height + 63;
                    }
                    if (y > 309) {
                        y = 309;
                    }
                    if (x > 560 - halfWidth) {
                        x = 560 - halfWidth;
                    }
                    if (x < halfWidth + 5) {
                        x = halfWidth + 5;
                    }
                    // Written back into the piece, so the clamped position stays after the pointer
                    // is released.
                    buttonsA[currentDragIndex].posX = x;
                    buttonsA[currentDragIndex].posY = y;
                    buttonsA[currentDragIndex].sprite.frames.drawFrame(GameCanvas.screenGraphics, 0 + buttonsA[currentDragIndex].spawnId, buttonsA[currentDragIndex].posX, buttonsA[currentDragIndex].posY, 0);
                }
                // Move counter at (475, 67).
                drawCounter(movesMade, 140, 475, 67);
                break;
            case 11:
                drawSlots2();
                break;
            case 12:
                drawColumnSlots();
                break;
            case 13:
                drawPairGrid();
                break;
            case 14:
                drawGridPuzzle();
                break;
            case 15:
                drawSquare();
                break;
            case 16:
                drawBoard2();
                break;
            case 17:
                drawBoard();
                break;
            case 18:
                drawRows();
                break;
            case 19:
                drawBoardFrame();
                break;
            case 21:
                drawGridPuzzle2();
                break;
            case 22:
                drawColumns();
                break;
            case 23:
                drawBoardView();
                break;
            case 24:
                drawTiles2();
                break;
            case 25:
                drawScene();
                break;
            case 27:
                drawGrid();
                break;
            case 28:
                drawHud();
                break;
            case 29:
                drawRowPuzzle();
                break;
            case 31:
                {
                    // The shown round is basePage + 1 until more than one path point exists, then
                    // basePage itself. With basePage 2 it shows 3 for zero or one point, and
                    // 2 for three points.
                    int round = basePage + 1;
                    if (cellIndexB > 1) {
                        round = basePage;
                    }
                    // counterChanged is raised on any paint where the round differs from the last
                    // one shown. This branch never clears it.
                    if (shownRound != round) {
                        counterChanged = true;
                        shownRound = round;
                    }
                    drawTiles();
                    drawCounter(round, 138, 428, 82);
                    // The newest path point, from row cellIndexB - 1, is drawn with frame 2 of
                    // sprite 104. drawPath is called only once there are two or more points.
                    if (cellIndexB > 0) {
                        GameCanvas.spriteSheets[104].drawFrame(GameCanvas.screenGraphics, 2, mapCells[cellIndexB - 1][0], mapCells[cellIndexB - 1][1], 0);
                    }
                    if (cellIndexB > 1) {
                        drawPath();
                    }
                    // Uses the same text id 202 as the completion message of screen kind 5.
                    if (showPrompt) {
                        GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(202), 300, 225, 3);
                    }
                    break;
                }
            case 32:
                drawSecondBoard();
                break;
            case 33:
                drawShapeUi();
                break;
            case 34:
                // The background part is drawn before the foreground part so the latter lands on
                // top.
                drawOptions();
                drawShapes();
                break;
            default:
                break;
        }
        // Everything from here runs for every puzzleKind, including kinds with no branch.
        if (showOverlay) {
            drawOverlay();
        }
        // The title bar frame is 72 plus titleFrameOffset.
        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 72 + titleFrameOffset, 0, 31, 0);
        // Level title: drawn centred when it fits in one line, otherwise scrolled through the clip area
        GameCanvas.titleText = GameCanvas.getLocalizedString(4100 + level * 12);
        GameCanvas.spriteSheets[122].setPalette(2);
        // The title text id steps by 12 per level, so level 3 reads 4136. When the first value
        // returned by a layout 527 px wide is 1, the title is drawn still at x 340; otherwise it
        // scrolls.
        if ((GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, 527, 0))[0] == 1) {
            GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 340, titleY, 0, 999, 3);
        } else {
            // Scrolling moves one px left per paint once titleScrollDelay exceeds 20.
            // titleScrollDelay is not changed in this method.
            if (titleScrollDelay > 20) {
                titleScrollX--;
            }
            // The title restarts at x 640 once titleScrollX falls below 113 - GameCanvas.textWidths[2] -
            // 100. With GameCanvas.textWidths[2] at 700, that happens below -687.
            if (titleScrollX < 113 - GameCanvas.textWidths[2] - 100) {
                titleScrollX = 640;
            }
            // The clip limits the scrolling text to the 527 by 51 strip starting at x 113.
            // Afterwards it is reset to the full 640 by 360 screen.
            GameCanvas.setClipRect(113, 30, 527, 51);
            GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, GameCanvas.titleText, titleScrollX, titleY, 6);
            GameCanvas.setClipRect(0, 0, 640, 360);
        }
        if (resetButtonShown) {
            // Uses the same button id 304 as the button drawn at (489, 102) in screen kind 1, so
            // in that kind pressing it lights both.
            if (!GameCanvas.hasLeftArrow && !GameCanvas.dragActive || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 304) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 18, 315, 302, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 19, 315, 302, 0);
            }
            // The hint animator is stepped only while the button is shown, hintButtonAnimating is
            // set and the animator exists.
            if (hintButtonAnimating && hintButtonAnimator != null) {
                hintButtonAnimator.draw();
            }
        }
        // The submit button needs four conditions at once: no input block, submitButtonShown,
        // dirty, and column 6 of the level's LevelData.entityRecords row equal to 0.
        if (inputBlocked == 0 && submitButtonShown && LevelData.entityRecords[level][6] == 0 && dirty) {
            // Frame 16 is shown while the pointer is down or dragging on button 303, frame 15
            // otherwise.
            if (!GameCanvas.dragActive && !GameCanvas.hasLeftArrow || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 303) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 15, 538, 302, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 16, 538, 302, 0);
            }
            if (skipButtonAnimating && skipButtonAnimator != null) {
                skipButtonAnimator.draw();
            }
        }
    }

/**
 * Runs a per-frame screen state machine from static fields that it shares with GameCanvas and
 * LevelData. puzzleCounter selects the screen that tick runs; a handler asks for another screen by
 * setting phase, tick then raises transitioning, and a later tick copies phase into puzzleCounter
 * and sets firstFrame. Screen 2 loads a level in stages: collected rises once per tick, and each
 * multiple of three up to 24 loads one group of sprites and animators. Step 21 builds the board
 * for the puzzle kind in puzzleKind from LevelData rows chosen through entityRecords[level].
 * Screens 3 and 5 read level text and wait for input, while screens 4, 6, 7 and 8 pass the tick to
 * update, updateScene, updateState and updatePuzzle, with GameCanvas.isFirstRun gating each
 * screen's one-time setup.
 */
	private static int subPhase;
	private static boolean transitioning;
	private static int hasHeld;
	private static int animStep;
	private static int panelCount;
	private static int ammo;
	private static int combo;
    /**
     * Row of LevelData.gridSizes for puzzle 4 and its variant: 0 needs both first jugs to hold
     * levelCols, any other value needs only the first.
     */
	private static int jugVariant;
	private static int magnetTime;
	private static int hintTimer;
    /**
     * Index of the slot being dragged on the five-slot screen, or -1; the pick branch only ever
     * sets it to 4.
     */
	private static int bombCount;
    /**
     * True after slot 4 has been dropped into the row, which moves the row's first slot from x 195
     * to 137.
     */
	private static boolean poisoned;
    /**
     * Index of the column currently lifted out of the column row, or -1.
     */
	private static int cellY;
    /**
     * Serial of the first column in the column row.
     */
	private static int chainStart;
    /**
     * While true the column row is laid out half a column spacing to the right.
     */
	private static boolean frozen;
	private static int frostTime;
	private static int hintCount;
	private static int pressFrames;
	private static int laserTime;
	private static int beamCount;
	private static int strokeCount;
	private static boolean drawing;
	private static int markerCol;
	private static int heldBar;
	private static int attempts;
	private static int slideX;
	private static int[] startKinds;
	private static int pauseX;
    /**
     * Index of the token being dragged in handleColumnInput, or -1 when nothing is held.
     */
	private static int pauseY;
    /**
     * Index of the token at the head of the lane list; hit tests start here and follow nextActor.
     */
	private static int pauseW;
    /**
     * Left column of the pair picked in handleSwap, clamped to 0..8, or -1 when no pair is held.
     */
	private static int pauseH;
	private static int pauseAlpha;
	private static int pauseTimer;
    /**
     * pauseMax and pauseStep hold the indices of the two-slot gap a pair can be dropped into;
     * initSlots starts them at 8 and 9.
     */
	private static int pauseMax;
	private static int pauseStep;
    /**
     * Index of the token sliding in updateMoves, or -1 while none is moving.
     */
	private static int pauseDelay;
	private static int pauseCount;
    /**
     * Index of the empty slot (type 0) that a sliding token moves into.
     */
	private static int pauseLimit;
    /**
     * Row of LevelData.sequenceA/sequenceB that the first pauseToken pieces must match in puzzleKind 18.
     */
	private static int patternRow;
    /**
     * Number of slots in the slide row; pauseIndex and pauseStart give the first slot's x and the
     * spacing between slots.
     */
	private static int pauseToken;
	private static int pauseIndex;
	private static int pauseStart;
    /**
     * X origin subtracted from the pointer before dividing by pauseStart to find a slot.
     */
	private static int soundId;
	private static int sfxId;
    /**
     * Required number of pieces in the lane that starts at stackTopPositions[5] for puzzleKind
     * 10.
     */
	private static int chainLength;
	private static int levelIndex;
	private static int gridSize;
	private static int selectedCell;
	private static int shakeStep;
	private static int selectedRow;
	private static int selectedCol;
    /**
     * gridSize by gridSize cells for puzzleKind 14; every cell must be 0 for success.
     *
	 * Each row holds one stroke as {x1, y1, x2, y2}, and only the first strokeCount rows are in use.
	 */
	private static int[][] grid;
	private static int cursorA;
	private static int cursorB;
	private static int firstSlot;
	private static int secondSlot;
    /**
     * 5x5 field for puzzleKind 11, indexed as board[column][row].
     */
	private static int[][] board;
    /**
     * Index (kind * 3 + slot) of the piece held under the pointer, or -1 when nothing is held.
     */
	private static int dialogPage;
	private static int dialogLimit;
    /**
     * Left bank, indexed kind * 3 + slot: 0 means the piece is on the left bank and 1 means it has
     * left it.
     */
	private static int[] cellValues = new int[6];
    /**
     * Right bank, same indexing: non-zero means the piece is on the right bank.
     */
	private static int[] cellMarks = new int[6];
	private static boolean bonusShown;
    /**
     * puzzleKind 17, 19 and 32 refuse success while this is set, so a move that is still playing
     * cannot end the puzzle.
     */
	private static boolean animating;
   /**
    * Horizontal position of the six-cell carrier, moving between 240 and 406.
    */
	private static int baseY;
   /**
    * Horizontal position of the four-tile carrier, moving between carrierStartX and carrierEndX.
    */
	private static int carrierX;
   /**
    * Starting-side state per cell: 0 means the piece is still there, 1 means it has been taken
    * away.
    */
	private static int[] cellStateA = new int[6];
   /**
    * Far-side state per cell: nonzero means the piece is there.
    */
	private static int[] bottomFlags = new int[6];
	private static int activeRow2;
    /**
     * Row puzzle cells: 0 free, 1 selected this turn, 2 claimed.
     */
	private static int[] rowStates;
	private static int skillPoints;
	private static boolean rotating;
	/**
	 * Press latch for the 5x5 grid: 1 after a press is handled, -1 once the pointer is seen over a
	 * button again, so one press acts only once.
	 */
	private static int dragIndex;
	private static int bonusZ;
    /**
     * Grid points per side for puzzleKind 31; only indices 1 to gridEdge - 2 must be covered by the
     * path.
     */
	private static int gridEdge;
	private static int maxPoints;
	private static int trailX;
	public static void tick() {
		// As a signed int this constant is negative, so adding it moves overlayColor down.
		int fadeStep = 0xffc00000;
		
		// While transitioning is set no screen handler runs; if phase is already 0 the tick does
		// nothing.
		if (transitioning) {
			if (phase!= 0) {
				// In signed ints 0xff000000 minus fadeStep is 0xff400000, which is negative, so
				// any overlayColor at or above it ends the fade; the 0 stored when the change was
				// asked for already passes, so the switch lands on the tick after the request.
				if (overlayColor == 0xff000000 || overlayColor >= 0xff000000 - fadeStep) {
					transitioning = false;
					// Ending the fade installs the requested screen, clears the request and marks
					// the new screen's first frame; the return below keeps any handler from
					// running on this tick.
					puzzleCounter = phase;
					phase = 0;
					firstFrame = true;
				} else {
					overlayColor += fadeStep;
				}
				return;
			}
		} else {
			
			// Screens 4 to 6 hold the store mode at a value from 10 to 14: a scrollX already in
			// that range is kept, otherwise it is reset from the level, so level 7 gives 10 + 7 %
			// 5 = 12.
			if(puzzleCounter>=4&&puzzleCounter<=6) {
				if(GameCanvas.scrollX>9&&GameCanvas.scrollX<15)
					GameCanvas.showDialog(GameCanvas.scrollX, true);
				else
					GameCanvas.showDialog(GameCanvas.scrollX=10+level%5, true);
			}
			
			// Each case is one screen; a handler that wants another screen sets phase, and the
			// check after this switch starts the fade.
			switch (puzzleCounter) {
			// The calls before the step switch run on every tick of the loading screen, not only
			// on the tick of a step.
			case 2:
				GameCanvas.setPendingState(-1, -1, false);
				menuSelection++;
				GameCanvas.setResourcePath("/7");
				// Only multiples of three up to 24 do work, so loading spreads over about 24
				// ticks; every other count falls to the default, which waits for the exit key once
				// the count has passed 24.
				switch(collected) {
				case 3: {
					// Step 3 only changes scale and alpha on sprites 121 to 123, which are already
					// loaded.
					GameCanvas.spriteSheets[121].setScale(15);
					GameCanvas.spriteSheets[121].setLineSpacing(12);
					GameCanvas.spriteSheets[122].setLineSpacing(9);
					GameCanvas.spriteSheets[123].setLineSpacing(9);
					break;
				}
				case 6: {
					// Slot 116 is cleared first, so a level whose record holds -1 leaves the slot
					// empty instead of keeping the previous level's sprite; the kind 1 setup later
					// builds dropAnim from this slot for levels 23 and 34.
					GameCanvas.spriteSheets[116] = null;
					if (LevelData.entityRecords[level][1] != -1)
						GameCanvas.spriteSheets[116] = GameCanvas.loadSpriteSheet(LevelData.entityRecords[level][1], 1,
								true, false);
					break;
				}
				case 9: {

					if (GameCanvas.spriteSheets[74] == null) {
						GameCanvas.spriteSheets[74] = GameCanvas.loadSpriteSheet(74, 1, true, false);
					}
					// Animators are created only when null, so a later visit to this screen reuses
					// them; settings made outside the null checks are applied again on every load.
					if (bgLayer == null)
						bgLayer = new Animation(GameCanvas.spriteSheets[74], 0, 0);
					
					break;
				}
				case 12: {
					if (GameCanvas.spriteSheets[76] == null) {
						GameCanvas.spriteSheets[76] = GameCanvas.loadSpriteSheet(76, 1, true, false);
					}
					if (endSprite == null)
						endSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					endSprite.setPosition(120, 307);
					
					// fgLayer and frontLayer share sprite 119 and differ by sequence and height;
					// this method never loads slot 119, so it uses whatever that slot already
					// holds.
					if(fgLayer==null)
						fgLayer=new Animation(GameCanvas.spriteSheets[119], 0, 0);
					fgLayer.play(0, -1);
					fgLayer.setPosition(412, 77);
					if(frontLayer==null)
						frontLayer=new Animation(GameCanvas.spriteSheets[119], 0, 0);
					frontLayer.play(1, -1);
					frontLayer.setPosition(412, 320);
					if (failPanel == null)
						failPanel = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (endLayer == null)
						endLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (failAnim == null)
						failAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (defaultLayer == null)
						defaultLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (transition == null)
						transition = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (backButton == null)
						backButton = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					if (bonusAnim == null)
						bonusAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					// bannerLayer gets its sequence and position only when it is created, while
					// fgLayer and frontLayer are reset on every load.
					if(bannerLayer==null) {
						bannerLayer=new Animation(GameCanvas.spriteSheets[76], 0, 0);
						bannerLayer.play(10+6, 1);
						bannerLayer.setPosition(538, 302);
					}
					break;
				}
				case 15:{
					if (GameCanvas.spriteSheets[77] == null)
						GameCanvas.spriteSheets[77] = GameCanvas.loadSpriteSheet(77, 1, true, false);
					// Both panels are moved back to the origin on every load; sprite 75 is loaded
					// in this step but no animator is made from it here.
					if(lastPanel==null)
						lastPanel=new Animation(GameCanvas.spriteSheets[77], 0, 0);
					lastPanel.play(0, 1);
					lastPanel.setPosition(0, 0);
					if(dialogLayer==null)
						dialogLayer=new Animation(GameCanvas.spriteSheets[77], 0, 0);
					dialogLayer.play(1, 1);
					dialogLayer.setPosition(0, 0);
					
					if(GameCanvas.spriteSheets[75]==null)
						GameCanvas.spriteSheets[75] = GameCanvas.loadSpriteSheet(75, 1, true, false);
					break;
				}
				case 18: {
					if (GameCanvas.spriteSheets[0] == null)
						GameCanvas.spriteSheets[0] = GameCanvas.loadSpriteSheet(0, 1, true, false);
					
					if(GameCanvas.spriteSheets[108]==null)
						GameCanvas.spriteSheets[108] = GameCanvas.loadSpriteSheet(108, 1, true, false);
					
					// Both button pairs are rebuilt on every load and replace the earlier arrays;
					// buttonsB uses sprite 0, and buttonsC uses sprite 73 with sequences 0 and 1,
					// a slot this step does not load.
					buttonsB = new Actor[2];
					buttonsC = new Actor[2];

					SpriteSheet newSpr;

					if (GameCanvas.spriteSheets[0] == null) {
						newSpr = GameCanvas.loadSpriteSheet(0, 1, true, false);
					} else {
						newSpr = GameCanvas.spriteSheets[0];
					}
					for (int i = 0; i < 2; i++) {
						buttonsB[i] = new Actor();
						buttonsB[i].sprite = new Animation(newSpr, 0, 0);
						
						buttonsC[i] = new Actor();
						buttonsC[i].sprite = new Animation(GameCanvas.spriteSheets[73], 0, 0);
					}
					buttonsC[0].sprite.play(0, 1);
					buttonsC[0].sprite.setPosition(0, 0);
					buttonsC[1].sprite.play(1, 1);
					buttonsC[1].sprite.setPosition(0, 0);
					break;
				}
				
				// Step 21 sets up the board for the puzzle kind in puzzleKind; most kinds take a
				// data row index from column 3 of entityRecords[level], or a count from column 2
				// or 4.
				case 21:{
					switch(puzzleKind) {
					case 1: {
						if (GameCanvas.spriteSheets[79] == null)
							GameCanvas.spriteSheets[79] = GameCanvas.loadSpriteSheet(79, 1, true, false);
						if (GameCanvas.spriteSheets[78] == null)
							GameCanvas.spriteSheets[78] = GameCanvas.loadSpriteSheet(78, 3, true, false);
						if (dragAnim == null)
							dragAnim = new Animation(GameCanvas.spriteSheets[79], 0, 0);
						dragAnim.play(0, -1);
						// Only levels 34 and 23 get the drop animator, built from slot 116, which
						// step 6 filled.
						if(level==34 || level==23) {
							if(dropAnim==null) 
								dropAnim=new Animation(GameCanvas.spriteSheets[116], 0, 0);
							dropAnim.play(0, -1);
						}
						// Column 3 picks this kind's data row; sparseFlags13 then chooses the
						// layout below and levelParams gives levelCols.
						bounceCount=LevelData.entityRecords[level][3];
						inputMode=LevelData.sparseFlags13[bounceCount];
						levelCols=LevelData.levelParams[bounceCount];
						expectedValue=0;
						
						cellIndex = new int[4];
						hasHeld = 0;
						// Layout 0 sets lastScore to 6 and puts the drag animation at x 471,
						// layout 1 sets 4 and x 348; any other value leaves lastScore and the
						// position as they were.
						switch(inputMode) {
						default:
							break;
						case 0: {
							lastScore=6;
							
							dragAnim.setPosition(471, 109);
							break;
						}
						case 1:{
							lastScore=4;
							
							dragAnim.setPosition(348, 109);
							break;
						}
						}
						resetButtonShown=false;
						break;
					}
					case 2:{
						// This kind reloads sprite 88 every time, with no null check.
						GameCanvas.spriteSheets[88] = GameCanvas.loadSpriteSheet(88, 3, true, false);
						animStep=LevelData.entityRecords[level][3];
						panelCount=8;
						// Eight pieces take their position and flags from columns 1 to 3 of
						// hotspotRects rows 0 to 7, and their type and serial from the index.
						buttonsA = new Actor[panelCount];
						for (int i = 0; i < panelCount; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[88], 0, 0);
							buttonsA[i].kind = i;
							buttonsA[i].posX = LevelData.hotspotRects[i][1];
							buttonsA[i].posY = LevelData.hotspotRects[i][2];
							buttonsA[i].flags = LevelData.hotspotRects[i][3];
							buttonsA[i].spawnId = i;
							
						}
						// The pieces form a doubly linked lane in index order: piece 0 has no
						// previous piece and piece 7 has no next.
						for (int i = 0; i < panelCount; i++) {
							if (i == panelCount-1)
								buttonsA[i].nextActor = null;
							else
								buttonsA[i].nextActor = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevActor = null;
							else
								buttonsA[i].prevActor = buttonsA[i - 1];
						}
						topPiece=0;
						draggedPiece=-1;
						selectedPiece=-1;
						break;
					}
					case 3:{
						if(GameCanvas.spriteSheets[84]==null)
							GameCanvas.spriteSheets[84] = GameCanvas.loadSpriteSheet(LevelData.entityRecords[level][1], 1, true, false);
						if(GameCanvas.spriteSheets[91]==null)
							GameCanvas.spriteSheets[91] = GameCanvas.loadSpriteSheet(91, 1, true, false);
						
						combo=LevelData.entityRecords[level][3];
						levelFlag=LevelData.typeCodes[combo];
						levelCols=LevelData.subtypeCodes[combo];
						// There is one piece per entry of buttonPositions for the row; stored
						// coordinates are scaled by 3/2 with the multiply done first, so 101
						// becomes 303 / 2 = 151.
						optionCount=LevelData.buttonPositions[combo].length;
						buttonsA = new Actor[optionCount];
						for (int i = 0; i < optionCount; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].kind = i;
							buttonsA[i].posX = LevelData.buttonPositions[combo][i][0]* 3/2;
							buttonsA[i].posY = LevelData.buttonPositions[combo][i][1]* 3/2;
							buttonsA[i].flags = 0;
							buttonsA[i].spawnId = i;
							
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
							buttonsA[i].sprite.play(optionAnimation, 1);
							// The typeCodes value sets the animator's placement: 1 adds 117 to x
							// and 55 to y and sets speed 200, 0 and 2 use the piece position, and
							// any other value leaves the animator unplaced.
							if(levelFlag==1) {
								buttonsA[i].sprite.setPosition(buttonsA[i].posX+95+22, buttonsA[i].posY+95-40);
								buttonsA[i].sprite.setSpeed(200);
							}
							else if(levelFlag==0) {
								buttonsA[i].sprite.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
							else if(levelFlag==2) {
								buttonsA[i].sprite.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
						}
						chosenOption=-1;
						break;
					}
					case 4:{
						if(GameCanvas.spriteSheets[83]==null)
							GameCanvas.spriteSheets[83] = GameCanvas.loadSpriteSheet(83, 1, true, false);
						
						buttonsA = new Actor[3];
						for (int i = 0; i < 3; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[83], 0, 0);
							
							// This writes 0xC0 into column 1 of the first three rows of the shared
							// LevelData.menuPositions table, so the change outlasts this setup.
							LevelData.menuPositions[i][1]=0xC0;
						}
						// All three values of the gridSizes row are copied to jugCapacity, while
						// amounts starts with only the first value and zero in the other two.
						jugVariant=LevelData.entityRecords[level][3];
						amounts=new int[3];
						amounts[0]=LevelData.gridSizes[jugVariant][0];
						amounts[1]=0;
						amounts[2]=0;
						
						jugCapacity=new int[3];
						jugCapacity[0]=LevelData.gridSizes[jugVariant][0];
						jugCapacity[1]=LevelData.gridSizes[jugVariant][1];
						jugCapacity[2]=LevelData.gridSizes[jugVariant][2];
						
						
						levelCols=LevelData.indexSteps[jugVariant];
						tappedJug=-1;
						liftedJug=-1;
						targetJug=-1;
						pourCount=0;
						holdTimer=0;
						pouringJug=-1;
						blinkTime=100;
						break;
					}
					case 5:{
						if(GameCanvas.spriteSheets[81]==null)
							GameCanvas.spriteSheets[81] = GameCanvas.loadSpriteSheet(81, 1, true, false);
						
						// Each row of stateTransitions[magnetTime] is one piece (cell x, cell y,
						// flags, type) with 27-pixel cells, and the array holds two pieces per
						// row, so a row at cell (3, 2) puts both copies at pixel (81, 54).
						magnetTime=LevelData.entityRecords[level][3];
						blockCount=LevelData.stateTransitions[magnetTime].length;
						elapsed=LevelData.spawnRoutes[magnetTime][0].length;
						buttonsA = new Actor[blockCount<<1];
						for (int i = 0; i < blockCount; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[81], 0, 0);
							
							buttonsA[i].posX=LevelData.stateTransitions[magnetTime][i][0]*27;
							buttonsA[i].posY=LevelData.stateTransitions[magnetTime][i][1]*27;
							buttonsA[i].flags=LevelData.stateTransitions[magnetTime][i][2];
							buttonsA[i].kind=LevelData.stateTransitions[magnetTime][i][3];
						}
						// The second half repeats the first half's positions and flags, but a type
						// of 0 becomes 1.
						for (int i = blockCount; i < blockCount<<1; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[81], 0, 0);
							
							buttonsA[i].posX=LevelData.stateTransitions[magnetTime][i-blockCount][0]*27;
							buttonsA[i].posY=LevelData.stateTransitions[magnetTime][i-blockCount][1]*27;
							buttonsA[i].flags=LevelData.stateTransitions[magnetTime][i-blockCount][2];
							if(LevelData.stateTransitions[magnetTime][i-blockCount][3]==0)
								buttonsA[i].kind=1;
							else
								buttonsA[i].kind=LevelData.stateTransitions[magnetTime][i-blockCount][3];
						}
						draggedBlock=-1;lastBlock=-1;previousBlock=-1;
						moveCount=0;
						blinkTime=100;
						hasMoved=false;
						break;
					}
					case 6:{
						if(GameCanvas.spriteSheets[89]==null)
							GameCanvas.spriteSheets[89] = GameCanvas.loadSpriteSheet(89, 3, true, false);
						buttonsA = new Actor[5];
						for (int i = 0; i < 5; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[89], 0, 0);
							
							
							// Pieces 0 to 3 sit in a row at x 195, 273, 351 and 429; piece 4 is
							// moved to (326, 187) with sequence 1.
							buttonsA[i].posX=195+i*78;
							buttonsA[i].posY=255;
							buttonsA[i].spawnId=i;
							if(i==4) {
								buttonsA[i].posX=326;
								buttonsA[i].posY=187;
								buttonsA[i].sprite.play(1, -1);
								buttonsA[i].sprite.setFrame(0);
							}
							else {
								buttonsA[i].sprite.setFrame(1);
								buttonsA[i].sprite.play(0, -1);
							}
						}
						// Only pieces 0 to 3 are linked into a lane; piece 4 keeps null links.
						for (int i = 0; i < 4; i++) {
							if (i == 3)
								buttonsA[3].nextActor = null;
							else
								buttonsA[i].nextActor = buttonsA[i + 1];

							if (i == 0)
								buttonsA[0].prevActor = null;
							else
								buttonsA[i].prevActor = buttonsA[i - 1];
						}
						levelCols=LevelData.entityRecords[level][2];
						bombCount=-1;
						arrowCount=0;
						poisoned=false;
						break;
					}
					case 7:{
						// One record of four ints per line; column 4 of the level record sets how
						// many, and maxLines keeps that count.
						grid=new int[maxLines=LevelData.entityRecords[level][4]][4];
						strokeCount=0;
						drawing=false;
						break;
					}
					case 8:{
						if(GameCanvas.spriteSheets[90]==null)
							GameCanvas.spriteSheets[90] = GameCanvas.loadSpriteSheet(90, 1, true, false);
						levelCols=LevelData.entityRecords[level][2];
						lastIndex=-1;
						break;
					}
					case 9:{
						if(GameCanvas.spriteSheets[91]==null)
							GameCanvas.spriteSheets[91] = GameCanvas.loadSpriteSheet(91, 1, true, false);
						// Five animators on sprite 91 play sequences 0 to 4, one each.
						altFrames = new Actor[5];
						for (int i = 0; i < 5; i++) {
							altFrames[i] = new Actor();
							altFrames[i].sprite = new Animation(GameCanvas.spriteSheets[91], 0, 0);
						}
						altFrames[0].sprite.play(0, -1);
						altFrames[1].sprite.play(1, -1);
						altFrames[2].sprite.play(2, -1);
						altFrames[3].sprite.play(3, -1);
						altFrames[4].sprite.play(4, -1);
						levelCols=LevelData.entityRecords[level][2];
						heldBar=-1;	attempts=0;
						heldSlot=-1;	slideX=hudHeight;
						crossingActive=false; atStartSide=true; started=false; failed=false;
						holdTimer=0;
						warningTicks=0;
						// barFilled and barEmptied are cleared in place, so they keep their length
						// from one level to the next.
						for(int i=0; i<barFilled.length; i++)
							barFilled[i]=0;
						for(int i=0; i<barEmptied.length; i++)
							barEmptied[i]=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 10:{
						if(GameCanvas.spriteSheets[96]==null)
							GameCanvas.spriteSheets[96] = GameCanvas.loadSpriteSheet(96, 1, true, false);
						chainLength=LevelData.entityRecords[level][4];
						// Pieces stack upward from y 221 in 67-pixel steps (221, 154, 87 and so
						// on), and their types run backward, so the top piece has type 0.
						buttonsA = new Actor[chainLength];
						for (int i = 0; i < chainLength; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[96], 0, 0);
							
							
							buttonsA[i].posX=192;
							buttonsA[i].posY=221-i*67;
							buttonsA[i].spawnId=i;
							buttonsA[i].kind=chainLength-1-i;
						}
						// Links here run the other way from the other kinds: nextActor points to
						// the lower index and prevActor to the higher; each link is written
						// twice, once from each neighbour, with the same result.
						for (int i = 0; i < chainLength; i++) {
							if (i == 0)
								buttonsA[i].nextActor = null;
							else {
								buttonsA[i].nextActor = buttonsA[i - 1];
								buttonsA[i-1].prevActor=buttonsA[i];
							}
							if (i == chainLength-1)
								buttonsA[i].prevActor = null;
							else {
								buttonsA[i].prevActor = buttonsA[i + 1];
								buttonsA[i+1].nextActor=buttonsA[i];
							}
						}
						// Slots 0 and 3 start at the bottom and top piece indexes; the other four
						// slots start at -1.
						stackTopPositions=new int[6];
						stackTopPositions[0]=0;
						stackTopPositions[1]=-1;
						stackTopPositions[2]=-1;
						stackTopPositions[3]=chainLength-1;
						stackTopPositions[4]=-1;
						stackTopPositions[5]=-1;
						currentDragIndex=-1;	destRailX=-1;
						movesMade=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 11:{
						if(GameCanvas.spriteSheets[95]==null)
							GameCanvas.spriteSheets[95] = GameCanvas.loadSpriteSheet(95, 1, true, false);
						board=new int[5][5];
						// Every row of the 5 by 5 board starts as 0 to 4 in order.
						for(int i=0; i<5; i++)
							for(int j=0; j<5; j++) {
								board[i][j]=j;
			        		}
						// Unlike most animators in this method, these two are created anew on
						// every load.
						firstSlotSprite=new Animation(GameCanvas.spriteSheets[95], 0, 0);
						firstSlotSprite.play(0, 1);
						secondSlotSprite=new Animation(GameCanvas.spriteSheets[95], 0, 0);
						secondSlotSprite.play(0, 1);
						firstSlot=-1;
						secondSlot=-1;
						break;
					}
					case 12:{
						if(GameCanvas.spriteSheets[99]==null)
							GameCanvas.spriteSheets[99] = GameCanvas.loadSpriteSheet(99, 1, true, false);
						
						// Actor types come from startKinds, giving four pieces of type 1 and a
						// last piece of type 2, linked in index order.
						startKinds=new int[5];
						startKinds[0]=1;
						startKinds[1]=1;
						startKinds[2]=1;
						startKinds[3]=1;
						startKinds[4]=2;
						buttonsA = new Actor[5];
						for (int i = 0; i < 5; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[99], 0, 0);
							
							
							buttonsA[i].spawnId=i;
							buttonsA[i].kind=startKinds[i];
						}
						for (int i = 0; i < 5; i++) {
							if (i == 4)
								buttonsA[i].nextActor = null;
							else
								buttonsA[i].nextActor = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevActor = null;
							else
								buttonsA[i].prevActor = buttonsA[i - 1];
						}
						pauseW=0;
						pauseX=0;
						pauseY=-1;
						facingLeft=false;
						break;
					}
					case 13:{
						if(GameCanvas.spriteSheets[98]==null)
							GameCanvas.spriteSheets[98] = GameCanvas.loadSpriteSheet(98, 1, true, false);
						buttonsA = new Actor[12];
						// Twelve pieces sit in a row at y 180 from x 172 to 414 in 22-pixel steps,
						// with types taken from LevelData.groupIds.
						for (int i = 0; i < 12; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[98], 0, 0);
							
							
							buttonsA[i].posX=172+i*22;
							buttonsA[i].posY=180;
							buttonsA[i].spawnId=i;
							buttonsA[i].kind=LevelData.groupIds[i];
						}
						pauseH=-1;
						pauseAlpha=-1;
						pauseTimer=-1;
						pauseMax=8;
						pauseStep=8+1;
						facingLeft=false;
						break;
					}
					case 14:{
						if(GameCanvas.spriteSheets[95]==null)
							GameCanvas.spriteSheets[95] = GameCanvas.loadSpriteSheet(95, 1, true, false);
						levelIndex=LevelData.entityRecords[level][3];
						// The grid is square with a side equal to the row count of the mask, so
						// every mask row must hold at least that many entries; edgeButtonCount is
						// twice the side.
						gridSize=LevelData.visibilityMasks[levelIndex].length;
						edgeButtonCount=gridSize<<1;
						grid=new int[gridSize][gridSize];
						buttonsA = new Actor[gridSize];
						// One piece per grid row, stacked at x 224 from y 126 in 44-pixel steps.
						for(int i=0; i<gridSize; i++) {
							for(int j=0; j<gridSize; j++)
								grid[i][j]=LevelData.visibilityMasks[levelIndex][i][j];
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[95], 0, 0);
							
							buttonsA[i].sprite.play(0, 1);
							buttonsA[i].posX=224;
							buttonsA[i].posY=126+i*44;
						}
						selectedCell=-1;
						shakeStep=0;
						selectedRow=-1;
						selectedCol=-1;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 15:{
						// This kind passes 3 when it loads slot 95 where the others pass 1, but
						// only while the slot is empty, so whichever kind loads it first decides.
						if(GameCanvas.spriteSheets[95]==null)
							GameCanvas.spriteSheets[95] = GameCanvas.loadSpriteSheet(95, 3, true, false);
						
						levelCols=LevelData.entityRecords[level][2];
						magicSquare=new int[9];
						markerFlags=new int[9];
						frameIndex=-1;
						markerCol=-1;
						break;
					}
					case 16:{
						if(GameCanvas.spriteSheets[98]==null)
							GameCanvas.spriteSheets[98] = GameCanvas.loadSpriteSheet(98, 1, true, false);
						dialogChoices=new int[3];
						dialogTimer=-1;
						activeRow=-1;
						
						holdTimer=0;
						facingLeft=false;
						break;
					}
					case 17:{
						if(GameCanvas.spriteSheets[91]==null)
							GameCanvas.spriteSheets[91] = GameCanvas.loadSpriteSheet(91, 1, true, false);
						
						// Same five-sequence set on sprite 91 as kind 9, with cellValues and
						// cellMarks cleared in place.
						altFrames = new Actor[5];
						for (int i = 0; i < 5; i++) {
							altFrames[i] = new Actor();
							altFrames[i].sprite = new Animation(GameCanvas.spriteSheets[91], 0, 0);
						}
						altFrames[0].sprite.play(0, -1);
						altFrames[1].sprite.play(1, -1);
						altFrames[2].sprite.play(2, -1);
						altFrames[3].sprite.play(3, -1);
						altFrames[4].sprite.play(4, -1);
						levelCols=LevelData.entityRecords[level][2];
						dialogPage=-1;	dialogLimit=0;
						dragSource=-1;	panelX=180;
						crossingActive=false; atStartSide=true; started=false; failed=false;
						holdTimer=0;
						warningTicks=0;
						for(int i=0; i<cellValues.length; i++)
							cellValues[i]=0;
						for(int i=0; i<cellMarks.length; i++)
							cellMarks[i]=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 18:{
						if(GameCanvas.spriteSheets[87]==null)
							GameCanvas.spriteSheets[87] = GameCanvas.loadSpriteSheet(87, 63, true, false);
						patternRow=LevelData.entityRecords[level][3];
						pauseToken=LevelData.sequenceA[patternRow].length;
						// The pieces share a 540-pixel span around x 320: 6 cells give spacing 90,
						// a first x of 320 - 3 * 90 = 50 and soundId half a step further left at
						// 5; with 5 cells integer halving gives 320 - 2 * 108 = 104.
						pauseStart=540/pauseToken;
						pauseIndex=320-pauseToken/2*pauseStart;
						soundId=pauseIndex-pauseStart/2;
						buttonsA = new Actor[pauseToken];
						for (int i = 0; i < pauseToken; i++) {
							buttonsA[i] = new Actor();
							buttonsA[i].sprite = new Animation(GameCanvas.spriteSheets[87], 0, 0);
							
							
							buttonsA[i].posX=pauseIndex+pauseStart*i;
							buttonsA[i].posY=240;
							buttonsA[i].spawnId=i;
							buttonsA[i].kind=LevelData.sequenceA[patternRow][i];
							// pauseLimit ends as the index of the last type 0 cell; with no such
							// cell it keeps its earlier value.
							if(buttonsA[i].kind==0)
								pauseLimit=i;
							
							buttonsA[i].currentState=0;
							
							// Type 0 cells get no sequence or position.
							if(buttonsA[i].kind!=0) {
								buttonsA[i].sprite.play(0, 1);
								buttonsA[i].sprite.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
						}
						hintPanel=new Animation(GameCanvas.spriteSheets[87], 0, 0);
						hintPanel.play(4, -1);
						sfxId=0;
						holdTimer=0;
						pauseDelay=-1;	pauseCount=-1;
						movesMade=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 19:{
						if(GameCanvas.spriteSheets[91]==null)
							GameCanvas.spriteSheets[91] = GameCanvas.loadSpriteSheet(91, 1, true, false);
						levelCols=LevelData.entityRecords[level][2];
						gridOffset=-1;
						
						gridRow=-1;	carrierX=carrierStartX;
						crossingActive=false; atStartSide=true; started=false; failed=false;
						holdTimer=0;
						warningTicks=0;
						// These clear shared LevelData arrays in place.
						for(int i=0; i<LevelData.zeroSlots4.length; i++)
							LevelData.zeroSlots4[i]=0;
						for(int i=0; i<LevelData.zeroSlots4B.length; i++)
							LevelData.zeroSlots4B[i]=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 21:{
						levelCols=LevelData.entityRecords[level][2];
						activeCell=-1;
						break;
					}
					case 22:{
						if(GameCanvas.spriteSheets[100]==null)
							GameCanvas.spriteSheets[100] = GameCanvas.loadSpriteSheet(100, 3, true, false);
						// Levels 7 and 33 choose variant 0 and 1 of sprite 100; other levels leave
						// the variant as it was.
						if(level==7)
							GameCanvas.spriteSheets[100].setPalette(0);
						else if(level==33)
							GameCanvas.spriteSheets[100].setPalette(1);
						hintCount=LevelData.entityRecords[level][3];
						frostTime=LevelData.pairTable[hintCount].length;
						// The pieces share 465 pixels around x 320: 5 pairs give spacing 93 and a
						// first x of 320 - 465 / 2 + 3 = 91, so pieces sit at 91, 184, 277, 370
						// and 463; no animator is made for them here.
						beamCount=465/frostTime;
						pressFrames=320-frostTime*beamCount/2+3;
						laserTime=pressFrames;
						buttonsA = new Actor[frostTime];
						for (int i = 0; i < frostTime; i++) {
							buttonsA[i] = new Actor();
							
							
							buttonsA[i].posX=pressFrames+beamCount*i;
							buttonsA[i].posY=135;
							buttonsA[i].kind=LevelData.pairTable[hintCount][i];
							buttonsA[i].spawnId=i;
						}
						for (int i = 0; i < frostTime; i++) {
							if (i == frostTime-1)
								buttonsA[i].nextActor = null;
							else
								buttonsA[i].nextActor = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevActor = null;
							else
								buttonsA[i].prevActor = buttonsA[i - 1];
						}
						levelCols=LevelData.entityRecords[level][2];
						cellY=-1;	chainStart=0;
						frozen=false;
						break;
					}
					case 23:{
						if(GameCanvas.spriteSheets[106]==null)
							GameCanvas.spriteSheets[106] = GameCanvas.loadSpriteSheet(106, 1, true, false);
						jumpBoard=new int[3][3];
						// jumpBoard is a copy of lookupA, so changes during play leave the table as
						// it was.
						for(int i=0; i<3; i++)
							for(int j=0; j<3; j++)
								jumpBoard[i][j]=LevelData.lookupA[i][j];
						chainLayerA=new Animation(GameCanvas.spriteSheets[106], 0, 0);
						chainLayerA.play(1, -1);
						chainLayerB=new Animation(GameCanvas.spriteSheets[106], 0, 0);
						chainLayerB.play(0, 1);
						jumpSource=-1;	jumpCount=0;
						jumpTarget=-1;
						flashTimer=0;
						rotating=false;
						lastMoveCount=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 24:{
						if(GameCanvas.spriteSheets[95]==null)
							GameCanvas.spriteSheets[95] = GameCanvas.loadSpriteSheet(95, 1, true, false);
						fadeX=LevelData.entityRecords[level][3];
						patternSize=LevelData.orderTable[fadeX].length;
						// The pattern is centred on (320, 180) with 45-pixel cells, so size 4
						// gives an origin of (230, 90).
						fadeW=320-patternSize*45/2;
						fadeH=180-patternSize*45/2;
						pattern=new int[patternSize][patternSize];
						for(int i=0; i<patternSize; i++)
							for(int j=0; j<patternSize; j++)
								pattern[i][j]=LevelData.orderTable[fadeX][i][j];
						patternSpriteA=new Animation(GameCanvas.spriteSheets[95], 0, 0);
						patternSpriteA.play(0, 1);
						patternSpriteB=new Animation(GameCanvas.spriteSheets[95], 0, 0);
						patternSpriteB.play(0, 1);
						cursorA=-1;
						cursorB=-1;
						break;
					}
					case 25:{
						if(GameCanvas.spriteSheets[103]==null)
							GameCanvas.spriteSheets[103] = GameCanvas.loadSpriteSheet(103, 1, true, false);
						if(GameCanvas.spriteSheets[70]==null)
							GameCanvas.spriteSheets[70] = GameCanvas.loadSpriteSheet(70, 1, true, false);
						levelCols=LevelData.entityRecords[level][2];
						pathSelected=-1;
						break;
					}
					case 27:{
						levelCols=LevelData.entityRecords[level][2];
						dragIndex=-1;
						break;
					}
					case 28:{
						levelCols=LevelData.entityRecords[level][2];
						bulletTick=-1;
						break;
					}
					case 29:{
						if(GameCanvas.spriteSheets[98]==null)
							GameCanvas.spriteSheets[98] = GameCanvas.loadSpriteSheet(98, 1, true, false);
						activeRow2=-1;
						skillPrev=-1;
						holdTimer=0;
						facingLeft=false;
						skillPoints=0;
						rowStates=new int[11];
						for(int i=0; i<rowStates.length; i++)
							rowStates[i]=0;
						
						bonusShown=false;
						animating=false;
						break;
					}
					case 31:{
						if(GameCanvas.spriteSheets[104]==null)
							GameCanvas.spriteSheets[104] = GameCanvas.loadSpriteSheet(104, 1, true, false);
						
						trailX=LevelData.entityRecords[level][3];
						boardCellSize=LevelData.speedPair[trailX];
						gridEdge=LevelData.widthPair[trailX];
						maxPoints=LevelData.heightPair[trailX];
						// The board origin sits boardCellSize left of x 0x96 and above y 0x61.
						boardOriginX=0x96-boardCellSize;
						boardOriginY=0x61-boardCellSize;
						bonusZ=gridEdge*gridEdge;
						// mapCells is built only when null, so later loads keep its size and
						// contents even if bonusZ, gridEdge squared, is different; when built,
						// every cell starts as the pair (-1, -1).
						if(mapCells==null) {
							mapCells=new int[bonusZ][2];
							for(int i=0; i<bonusZ; i++)
								for(int j=0; j<2; j++)
									mapCells[i][j]=-1;
							cellIndexB=0;
						}
						dirty=false;
						basePage=maxPoints;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 32:{
						if(GameCanvas.spriteSheets[91]==null)
							GameCanvas.spriteSheets[91] = GameCanvas.loadSpriteSheet(91, 1, true, false);
						heldCell=-1;
						dropX=-1;
						baseY=240;
						crossingActive=false; atStartSide=true; started=false;
						for(int i=0; i<cellStateA.length; i++)
							cellStateA[i]=0;
						for(int i=0; i<bottomFlags.length; i++)
							bottomFlags[i]=0;
						break;
					}
					case 33:{
						if(GameCanvas.spriteSheets[107]==null)
							GameCanvas.spriteSheets[107] = GameCanvas.loadSpriteSheet(107, 1, true, false);
						endX=LevelData.entityRecords[level][3];
						// Six slot pairs start at (-1, -1), and one flag per arc path of the row
						// starts at 0.
						outerPoly=new int[6][2];
						for(int i=0; i<6; i++) {
							outerPoly[i][0]=-1;
							outerPoly[i][1]=-1;
						}
						colorMap=new int[LevelData.arcPaths[endX].length];
						for(int i=0; i<LevelData.arcPaths[endX].length; i++)
							colorMap[i]=0;
						dirty=false;
						endZ=0;
						blinkTime=100;
						bonusStep=40;
						
						// Each frame of sequence kind in sprite 107 gives one point: the frame
						// offset plus the row's anchor plus half the width of frame 0 on both
						// axes, so a 30-pixel frame adds 15 to x and to y.
						int kind=LevelData.yIndices[endX];
						int count=GameCanvas.spriteSheets[107].getFrameCount(kind);
						int halfW=GameCanvas.spriteSheets[107].getFrameWidth(0);
						hitGrid=new int[count][2];
						for(int j=0; j<count; j++) {
							hitGrid[j][0]=GameCanvas.spriteSheets[107].getFrameX(kind, j)+LevelData.anchorPoints[endX][0]+(halfW>>1);
							hitGrid[j][1]=GameCanvas.spriteSheets[107].getFrameY(kind, j)+LevelData.anchorPoints[endX][1]+(halfW>>1);
						}
						break;
					}
					case 34:{
						if(GameCanvas.spriteSheets[90]==null)
							GameCanvas.spriteSheets[90] = GameCanvas.loadSpriteSheet(90, 1, true, false);
						// One mark per waypoint group, each starting at -1, with no waypoint
						// selected.
						assigned=new int[LevelData.waypointGroups.length];
						for(int i=0; i<assigned.length; i++)
							assigned[i]=-1;
						lastKey=-1;
						break;
					}
					default:
						break;
					}
					break;
				}
				case 24: {
					GameCanvas.isFirstRun = true;
					// Each level owns 12 text ids starting at 4096 + level * 12; the second and
					// third give a start value and a step, and the start drops one step per stage
					// up to three, so start 100, step 20 and stage 5 give 100 - 20 * 3 = 40.
					lastTimeMark = puzzleReward = (baseX = Integer.parseInt(GameCanvas.getLocalizedString(4097 + level * 12)))
							- Integer.parseInt(GameCanvas.getLocalizedString(4098 + level * 12))
									* (levelStage[level] <= 3 ? levelStage[level] : 3);
					// The result of isListedSprite can only clear animating2; a false result leaves it
					// unchanged.
					if (isListedSprite(level))
						animating2 = false;
					GameCanvas.releaseDrawingResources();
					// After drawing resources are released, one button covering the whole 640 by
					// 360 area is registered with event 0.
					GameCanvas.addTouchZone(0, 0, 640, 360, 0);
					break;
				}
				default: {
					int keyCode;
					// An early exit needs key 5 or 11 released and a count above 24, so it cannot
					// begin while steps 3 to 24 are still running; otherwise the count just keeps
					// rising.
					if ((keyCode = GameCanvas.findFirstReleasedKey()) != 5 && keyCode != 11 || collected <= 24)
						break;
					// leave the running puzzle early
					switch (puzzleKind) {
					// Kind 1 has no end handler, so its drag state is reset here.
					case 1:
						expectedValue = 0;
						hasHeld = 0;
						dirty = false;
						break;
					case 2:
						resetButtons();
						break;
					case 3:
						resetHitIndex();
						break;
					case 4:
						resetPlacement();
						break;
					case 5:
						shiftColumns();
						break;
					case 6:
						resetButtonLayout();
						break;
					case 7:
						resetLines();
						break;
					case 8:
						resetSlots();
						break;
					case 9:
						resetBars();
						break;
					case 10:
						initStack();
						break;
					case 11:
						resetSlotLevel();
						break;
					case 12:
						resetColumnSlots();
						break;
					case 13:
						initSlots();
						break;
					case 14:
						resetGridLevel();
						break;
					case 15:
						resetSquare();
						break;
					case 16:
						resetBoard2();
						break;
					case 17:
						resetAllState();
						break;
					case 18:
						initLevelSlots();
						break;
					case 19:
						resetBoard3();
						break;
					case 21:
						resetGridPuzzle();
						break;
					case 22:
						resetColumns();
						break;
					case 23:
						resetBoard();
						break;
					case 24:
						resetTileLevel();
						break;
					case 25:
						resetPathPuzzle();
						break;
					case 27:
						resetGrid();
						break;
					case 28:
						resetPath();
						break;
					case 29:
						resetRowPuzzle();
						break;
					case 31:
						resetStroke();
						break;
					case 32:
						resetCellPuzzle();
						break;
					case 33:
						resetVertices();
						break;
					case 34:
						resetSelection2();
						break;
					// Kinds with no handler, such as 20, 26 and 30, go straight to the screen
					// change.
					default:
						break;
					}
					// Asking for screen 4 here lets the check after the switch start the fade;
					// isFirstRun is set so that the next screen runs its first-run setup again.
					subPhase = 4;
					phase = 4;
					GameCanvas.showNotice(17);
					loaderFinished = true;
					GameCanvas.activeEntry = null;
					GameCanvas.isFirstRun = true;
					bannerHeight = 40;
					break;
				}
				}
				// These run after every step, the exit included: stream resources are released,
				// the count advances and resultShown is cleared.
				GameCanvas.closeResourceAndGc();
				collected++;
				resultShown=false;
				break;
			case 3:
				// This block runs once per visit, guarded by GameCanvas.isFirstRun, which it
				// clears at the end.
				if (GameCanvas.isFirstRun) {
					busy = true;
					baseX = Integer
					.parseInt(GameCanvas.getLocalizedString(4097 + level * 12));
					rewardStep=Integer
					.parseInt(GameCanvas.getLocalizedString(4098 + level * 12));
					// puzzleReward falls one spacing per stage below baseX, capped at three, and
					// previousReward falls one spacing less; with baseX 100, spacing 20 and stage 2,
					// puzzleReward is 60 and previousReward is 80. From stage 4 on both equal baseX minus
					// three spacings, and stage 0 leaves both at baseX.
					puzzleReward=baseX-rewardStep*(levelStage[level]<=3?levelStage[level]:3);
					
					if(levelStage[level]<=1)
						previousReward=baseX;
					else if(levelStage[level]>1&&levelStage[level]<=3)
						previousReward=baseX-(levelStage[level]-1)*rewardStep;
					else
						previousReward=baseX-3*rewardStep;
					lastTimeMark=puzzleReward;
					cursor = Integer
					.parseInt(GameCanvas.getLocalizedString(4096 + level * 12));
					GameCanvas.addTouchZone(0, 0, 640, 360, 0);
					
					menuSelection=0;
					GameCanvas.isFirstRun = false;
				}
				// The counter is reset and then raised on the same first tick, so the store-mode
				// call fires once, on the screen's fifth tick.
				menuSelection++;
				if(menuSelection==5)
					GameCanvas.showDialog(9, false);
				break;
			case 4: {
				// Screens 4, 6, 7 and 8 pass the whole tick to their handlers; a phase that a
				// handler sets is picked up by the check after the switch.
				update();
				break;
			}
			case 5:
				if (GameCanvas.isFirstRun) {
					GameCanvas.setPendingState(-1, -3, false);
					// A full-screen button with event 213 and a 105 by 60 corner button with event
					// 201 are registered once per visit.
					GameCanvas.addTouchZone(0, 0, 640, 360, 213);
					GameCanvas.addTouchZone(0, 0, 105, 60, 201);
					GameCanvas.isFirstRun = false;
				}
				int keyCode;
				// The screen moves to 6 when key 5 or 11 is released, or when GameCanvas.actionPressed is set and
				// a button is active; if that active button is the one with event 201, nothing
				// happens, even when a key was released.
				if (((keyCode = GameCanvas.findFirstReleasedKey()) == 5 ||
						keyCode == 11) || (GameCanvas.actionPressed&&GameCanvas.activeEntry!=null))
				{
					if(!(GameCanvas.actionPressed&&GameCanvas.activeEntry!=null
					&&GameCanvas.activeEntry.code==201)) {
						subPhase = 6;
						phase = 6;
						GameCanvas.activeEntry = null;
						GameCanvas.isFirstRun = true;
					}
				}
				break;
			case 6:
				updateScene();
				break;
			case 7:
				updateState();
				break;
			case 8: {
				updatePuzzle();

				break;
			}
			default:
				break;
			}
			// Any screen change asked for during this tick starts the fade from overlay 0, so the
			// new screen runs no sooner than the next tick.
			if (phase != 0) {
				transitioning = true;
				overlayColor = 0;
			}
			
		}
	}

/*
 * Draws one full 640x360 view per call, chosen by puzzleCounter: cases 2 and 3 draw a result view,
 * 4 a level briefing with scrollable text, 5 a per-puzzleKind picture page, 6 a view drawn by
 * paintScreen, and 8 a text or dialog page. For views 4, 5 and 6 the static parts are drawn into
 * the background image through backGraphics, then the real screen Graphics is put back and the
 * image is copied to the screen before live controls are drawn on top. All state is static and
 * shared with the rest of the class. firstFrame decides when the buffer is redrawn, and scrollY,
 * hitCount and cameraY hold the text scroll position. The exitCode, dialogLayerActive and overlay fields
 * add layers over whichever view is drawn.
 */

/**
 * Keeps every field static, so paint and the draw helpers share one set of screen state and never
 * need an instance. LevelData supplies colorPalette, which view 5 reads.
 */
    private static Animation detailPanel;
    /**
     * When true, the whole screen is tinted with overlayColor as the very last step of paint, over
     * every view and menu.
     */
    private static boolean overlayPending;
    private static boolean levelIconVisible;
    /**
     * Becomes true once enough frames have passed to allow leaving the result phase; it gates the
     * button-351 animation.
     */
    private static boolean advanceReady;
    /**
     * Per-kind warning states read by drawBoard: 3 and 8 start the warning animations, 5 draws the
     * failure frame, and 0 draws the piece normally.
     */
    private static int[] counters = new int[3];
    private static int[] markerFlags;

    /**
     * Draws the current view and is called once per frame. The order matters: redirect drawing to
     * the buffer, compose, put back the saved screen Graphics, copy the buffer, draw live
     * controls, then the overlay. Cases 4, 5 and 6 assume backGraphics and background already
     * exist, because they copy background without a null check.
     */
    public static void paint() {
        // Resets the clip to the full screen so a clip left by the last frame, or by the text
        // window in view 4, does not cut off this frame.
        GameCanvas.setClipRect(0, 0, 640, 360);

        // screens 4, 5 and 6 draw into the back buffer first
        if (puzzleCounter == 4 || puzzleCounter == 6 || puzzleCounter == 5) {
            // Saves the screen Graphics every frame before redirecting. Each of these cases must
            // put it back, or everything after it, including the overlay, would go into the
            // buffer.
            graphics = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = backGraphics;
        }

        // Actor 74 frame 0 is the full-screen base. It is drawn every frame for views other than
        // 4, 5, 6 and 8. For 4, 5 and 6 it is drawn, into the buffer, only while firstFrame is
        // set. View 8 never draws it and composes sprite 73 instead.
        if ((puzzleCounter != 4 && puzzleCounter != 6 && puzzleCounter != 5 || firstFrame)
                && GameCanvas.spriteSheets[74] != null && puzzleCounter != 8) {
            GameCanvas.spriteSheets[74].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0);
        }

        switch (puzzleCounter) {
            case 2: {
                GameCanvas.setDrawColor(0);
                // Blacks out the whole screen, including the sprite 74 base just drawn, before the
                // result is drawn.
                GameCanvas.drawHorizontalLine(0, 0, 640, 360);

                drawResult();

                // Example: collected 4 and moveLimit 10 give 320*5/10 = 160, so frame 37 + 160/32
                // = 42 is drawn. The frames run from 37 at 0 to 47 at exactly 320. Once collected
                // + 1 exceeds moveLimit, for example 10 of 10 giving 352, the blinking text 40
                // replaces the frame.
                int progressWidth = (320 * (collected + 1)) / moveLimit;
                if (progressWidth > 320) {
                    // Bit 512 of the clock changes every 512 ms, so the text blinks at a steady
                    // rate whatever the frame rate.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        GameCanvas.drawText(122, 1, GameCanvas.getLocalizedString(40), 320, 353, 33);
                    }
                } else {
                    int iconX = progressWidth / 32;
                    // The second argument of draw is the frame index, as elsewhere here, so
                    // progress is shown by choosing one of frames 37 to 47 and drawing it at (175,
                    // 338).
                    GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, iconX + 37, 175, 338, 0);
                }
                break;
            }

            case 3: {
                drawResult();
                break;
            }

            case 4: {
                drawScore();
                // Composes the briefing into the back buffer only once: the banner, the level
                // title text 287 + level, and the body text laid out 320 wide. The body is drawn
                // inside the text window clip that starts at (255, 97), from y = scrollY. Because
                // the text is drawn only here, a scroll change shows up only after firstFrame is
                // set again.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 72 + titleFrameOffset, 0, 31, 0);
                    GameCanvas.drawText(123, 1, GameCanvas.getLocalizedString(287 + level), 320, 52, 3);
                    GameCanvas.titleText = GameCanvas.getLocalizedString(4099 + level * 12);
                    GameCanvas.spriteSheets[121].setPalette(0);
                    GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 320, 0);
                    // Stores the line count from the layout so the scroll bar code below can use
                    // it in this and later frames.
                    frameWidth = GameCanvas.textWidths[0];
                    GameCanvas.setClipRect(255, 97, 321, 189);
                    GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 255, scrollY, 0, frameWidth, 20);
                    GameCanvas.setClipRect(0, 0, 640, 360);

                    int frameIdx = 0;
                    int posX = 112;
                    int posY = 202;
                    // Defaults for any level the switch does not list: frame 0 of slot 116 at
                    // (112, 202), drawn at 90% scale. Only the listed cases set full scale.
                    int scale = 90;

                    switch (level) {
                        case 0:
                            // Level 0 adds frame 0 of sprite 76 at (112, 202), and the common
                            // picture then goes to (112, 187).
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 0, posX, posY, 0);
                            posX = 112;
                            posY = 187;
                            scale = 100;
                            break;
                        case 2:
                            frameIdx = 30;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 3:
                            frameIdx = 0;
                            posX = 122;
                            posY = 187;
                            scale = 100;
                            break;
                        case 4:
                            frameIdx = 16;
                            posX = posX - 97;
                            posY = posY - 135;
                            scale = 100;
                            break;
                        case 5:
                        case 28:
                            // Levels 5 and 28 use the hint panel: it is placed and reset here and
                            // updated every frame below. The slot 116 picture is skipped for them.
                            hintPanel.setPosition(97, 217);
                            hintPanel.setFrame(0);
                            break;
                        case 6:
                        case 19:
                        case 36:
                            // Writes into the shared GameCanvas.spriteSheets table, so slot 116 keeps pointing at
                            // sprite 88 after this view. This holds for every case here that
                            // reassigns slot 116. View 5 case 8 and view 8 read slot 116 and get
                            // whatever it last held.
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[88];
                            GameCanvas.spriteSheets[116].setPalette(0);
                            frameIdx = 94;
                            posX = posX + 15;
                            posY = posY - 15;
                            scale = 100;
                            break;
                        case 7:
                        case 33: {
                            posX = 112;
                            // Gives (67, 127). Frame 5 of sprite 100 is drawn there, and frame 0
                            // of slot 116 is then drawn at the same point by the common code.
                            posX -= 45;
                            posY -= 75;
                            scale = 100;
                            GameCanvas.spriteSheets[100].drawScaled(GameCanvas.screenGraphics,5, posX, posY, 0, scale);
                            break;
                        }
                        case 8:
                            frameIdx = 6;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 9:
                            frameIdx = 16;
                            posX = 112;
                            posY = 232;
                            scale = 100;
                            break;
                        case 10: {
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[91];
                            frameIdx = 34;
                            posX -= 10;
                            posY = 195 + 7;
                            scale = 100;
                            break;
                        }
                        case 12:
                            frameIdx = 0;
                            posX = 119;
                            posY = 180;
                            scale = 100;
                            break;
                        case 13:
                        case 44: {
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[104];
                            scale = 100;
                            posX -= 75;
                            posY -= 105;
                            // Level 13 uses frame 3 and level 44 uses frame 4, both at (37, 97).
                            frameIdx = level > 13 ? 4 : 3;
                            break;
                        }
                        case 14:
                            frameIdx = 0;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 15:
                        case 62:
                            frameIdx = 32;
                            posX = posX - 15;
                            posY = 232;
                            scale = 100;
                            break;
                        case 16:
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 17:
                            frameIdx = 37;
                            posX = posX - 75;
                            posY = 166;
                            scale = 100;
                            break;
                        case 18:
                            posX = posX - 45;
                            posY = posY - 112;
                            frameIdx = 0;
                            scale = 100;
                            break;
                        case 20:
                            posX = 112;
                            posY = 187;
                            scale = 100;
                            break;
                        case 21: {
                            GameCanvas.drawText(123, 1, "A", 63, 266, 3);
                            GameCanvas.drawText(123, 1, "B", 117, 266, 3);
                            GameCanvas.drawText(123, 1, "C", 163, 266, 3);
                            frameIdx = 21;
                            posX = posX - 12;
                            posY = posY + 27;
                            scale = 100;
                            break;
                        }
                        case 22:
                            frameIdx = 22;
                            posX = posX - 67;
                            posY = posY - 60;
                            scale = 100;
                            break;
                        case 23:
                        case 34:
                            posX = posX - 75;
                            posY = posY - 75;
                            scale = 100;
                            break;
                        case 24:
                            frameIdx = 0;
                            posX = posX - 45;
                            posY = posY - 60;
                            scale = 100;
                            break;
                        case 25: {
                            scale = 100;
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[89];
                            frameIdx = 10;
                            posX = posX + 172;
                            posY = 150;
                            GameCanvas.spriteSheets[116].setPalette(1);
                            // Draws frame 10 of sprite 89 at (284, 259) while frame 1 is set.
                            // Frame 0 is then set back, and the common code draws frame 10 again
                            // at (284, 150).
                            GameCanvas.spriteSheets[116].drawScaled(GameCanvas.screenGraphics,10, posX, posY + 109, 0, scale);
                            GameCanvas.spriteSheets[116].setPalette(0);
                            break;
                        }
                        case 26:
                        case 53:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[91];
                            scale = 100;
                            posX -= 75;
                            posY -= 30;
                            // The shared case chooses frame 18 for level 26 and 20 for level 53,
                            // both at (37, 172).
                            if (level == 26) {
                                frameIdx = 18;
                            } else if (level == 53) {
                                frameIdx = 20;
                            }
                            break;
                        case 29:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[95];
                            frameIdx = 55;
                            posX = 45;
                            posY = 105;
                            scale = 100;
                            break;
                        case 30:
                            posX = 112;
                            posY = 202;
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[81];
                            frameIdx = 38;
                            scale = 100;
                            break;
                        case 32:
                            frameIdx = 20;
                            posX = 60;
                            posY = 72;
                            scale = 100;
                            break;
                        case 35:
                            frameIdx = 31;
                            posX = posX - 75;
                            scale = 100;
                            posY = 107;
                            break;
                        case 37:
                            frameIdx = 25;
                            posX = posX - 75;
                            posY = 112;
                            scale = 100;
                            break;
                        case 38:
                            frameIdx = 15;
                            posX = posX + 30;
                            posY = 202;
                            scale = 100;
                            break;
                        case 39:
                            frameIdx = 5;
                            posX = posX + 20;
                            posY = 180;
                            scale = 100;
                            break;
                        case 40: {
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[90];
                            frameIdx = 14;
                            posX = posX + 60;
                            posY = 207;
                            scale = 100;
                            break;
                        }
                        case 41:
                            frameIdx = 26;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 42:
                            frameIdx = 4;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 43:
                            frameIdx = 7;
                            posX = posX - 82;
                            posY = posY - 107;
                            scale = 100;
                            break;
                        case 45:
                            posX = posX - 85;
                            posY = posY - 112;
                            scale = 100;
                            frameIdx = 15;
                            break;
                        case 46:
                            frameIdx = 9;
                            posX = posX - 60;
                            posY = posY - 75;
                            scale = 100;
                            break;
                        case 47:
                            frameIdx = 18;
                            posX = posX - 88;
                            posY = posY - 110;
                            scale = 100;
                            break;
                        case 48:
                            frameIdx = 5;
                            posX = posX - 60;
                            posY = 165;
                            scale = 100;
                            break;
                        case 49:
                            frameIdx = 28;
                            posX = posX - 72;
                            posY = 192;
                            scale = 100;
                            break;
                        case 50:
                            posY = 232;
                            posX = posX + 45;
                            frameIdx = 2;
                            scale = 100;
                            break;
                        case 51:
                            frameIdx = 6;
                            posX = posX - 60;
                            posY = 107;
                            scale = 100;
                            break;
                        case 52:
                            frameIdx = 20;
                            posX = posX + 10;
                            posY = posY - 15;
                            scale = 100;
                            break;
                        case 64:
                            frameIdx = 32;
                            // Level 64 keeps the default position (112, 202) but draws frame 32 at
                            // 80% scale.
                            scale = 80;
                            break;
                    }

                    // puzzleKind 4 replaces whatever the level chose with sprite 83 frame 41 at
                    // (112, 172) at full scale. Levels 5 and 28 still draw no picture.
                    if (puzzleKind == 4) {
                        GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[83];
                        frameIdx = 41;
                        posX = 112;
                        posY = 172;
                        scale = 100;
                    }

                    // levels 5 and 28 use the hint panel instead of a picture
                    if (level != 5 && level != 28 && GameCanvas.spriteSheets[116] != null) {
                        // Any scale other than 100 goes through drawScaled. In practice that is
                        // the default 90 and level 64's 80.
                        if (scale == 100) {
                            GameCanvas.spriteSheets[116].drawFrame(GameCanvas.screenGraphics, frameIdx, posX, posY, 0);
                        } else {
                            GameCanvas.spriteSheets[116].drawScaled(GameCanvas.screenGraphics,frameIdx, posX, posY, 0, scale);
                        }
                    }
                }

                GameCanvas.screenGraphics = graphics;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);

                if (levelIconVisible) {
                    drawLevelIcon();
                }

                GameCanvas.setDrawColor(0);
                // Draws the top and bottom black bands, each bannerHeight tall. When bannerHeight
                // reaches 0 the end panels are drawn below instead.
                GameCanvas.drawHorizontalLine(0, 0, 640, bannerHeight);
                GameCanvas.drawHorizontalLine(0, 360 - bannerHeight, 640, bannerHeight);

                // scroll bar for text longer than seven lines
                if (frameWidth > 7) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 69, 610, 112, 0);

                    // One line step is the height plus spacing of sprite 121, and the lowest
                    // scrollY is 97 - step * (lines - 6). Example: height 20, spacing 4 and 10
                    // lines give 97 - 24*4 = 1. Going past either end pins hitCount to that end.
                    if (scrollY < 97 - (GameCanvas.spriteSheets[121].getLineHeight() + GameCanvas.spriteSheets[121].getLineSpacing()) * (frameWidth - 7 + 1)) {
                        scrollY = 97 - (GameCanvas.spriteSheets[121].getLineHeight() + GameCanvas.spriteSheets[121].getLineSpacing()) * (frameWidth - 7 + 1);
                        hitCount = 247;
                    } else if (scrollY > 97) {
                        scrollY = 97;
                        hitCount = 97;
                    }

                    // Ties the thumb to the text. At 247 the text sits at its lowest scrollY and
                    // cameraY at maxScroll - 1. At 97 the text sits at the top, cameraY at 0, and
                    // firstFrame is set so the buffer is drawn again next frame.
                    if (hitCount >= 247) {
                        hitCount = 247;
                        scrollY = 97 - (GameCanvas.spriteSheets[121].getLineHeight() + GameCanvas.spriteSheets[121].getLineSpacing()) * (frameWidth - 7 + 1);
                        cameraY = maxScroll - 1;
                    } else if (hitCount <= 97) {
                        hitCount = 97;
                        scrollY = 97;
                        cameraY = 0;
                        firstFrame = true;
                    }

                    // This control is drawn only while the thumb is below 247, so it disappears at
                    // that end. The GameCanvas.downPressAnim animation takes priority when GameCanvas.downPressed is
                    // set.
                    if (hitCount < 247 && hitCount >= 97) {
                        if (GameCanvas.downPressed && GameCanvas.downPressAnim != null) {
                            GameCanvas.downPressAnim.draw();
                        } else {
                            // This test recurs throughout: the normal look is drawn unless
                            // GameCanvas.hasLeftArrow or GameCanvas.dragActive is set and the active entry's code is
                            // this control's id (349 here). In that case a fixed alternate frame
                            // is drawn instead.
                            if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive) || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 349) {
                                if (frontLayer != null) {
                                    frontLayer.draw();
                                }
                            } else {
                                // Frame 5 of sprite 119 is drawn at x = buttonY, y = buttonX, in
                                // that order.
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 5, buttonY, buttonX, 0);
                            }
                        }
                    }

                    // This control is drawn only while the thumb is above 97, so it disappears at
                    // the top end. GameCanvas.upPressAnim takes priority when GameCanvas.upPressed is set.
                    if (hitCount <= 247 && hitCount > 97) {
                        if (GameCanvas.upPressed && GameCanvas.upPressAnim != null) {
                            GameCanvas.upPressAnim.draw();
                        } else if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive) || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 348) {
                            if (fgLayer != null) {
                                fgLayer.draw();
                            }
                        } else {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 3, buttonY, buttonYTop, 0);
                        }
                    }

                    if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive) || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 347) {
                        // The thumb frame moves with hitCount. The alternate frame 92 is drawn 7
                        // pixels higher than frame 70.
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 70, 610, hitCount + 22, 0);
                    } else {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 92, 610, hitCount + 15, 0);
                    }
                }

                // The hint panel placed during the one-time draw is updated every frame, on top of
                // the copied buffer.
                if (level == 5 || level == 28) {
                    hintPanel.draw();
                }
                // Draws the frame 20 control at (30, 303), or frame 21 when code 302 is
                // active. The detail panel is drawn over it only while detailOpen is set.
                if (animating2) {
                    if (GameCanvas.hasLeftArrow && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 302) {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 21, 30, 303, 0);
                    } else {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 20, 30, 303, 0);
                    }
                    if (detailOpen) {
                        detailPanel.draw();
                    }
                }

                if (bannerHeight == 0) {
                    drawEndPanels();
                }
                if (exitCode != 0) {
                    drawMenu();
                } else {
                    if (dialogLayerActive && dialogLayer != null) {
                        // Tints the whole screen behind dialogLayer, then draws it.
                        // dialogLayerActive is cleared once the dialog reports it has finished, which
                        // stops the tint.
                        GameCanvas.fillCacheColor(-1728053248);
                        GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 640, 360);
                        dialogLayer.draw();
                        if (dialogLayer.isFinished()) {
                            dialogLayerActive = false;
                        }
                    }
                }
                break;
            }

            case 5: {
                drawScore();

                // Defaults used for a puzzleKind the switch does not list: title text 150, no
                // picture and no drawSlot call.
                int textKey = 150;
                int spriteIndex = -1;
                int spriteFrame = -1;
                int posX = 60;
                int posY = 75;

                // Each entry picks the title text, a sprite and frame, and its position, and calls
                // drawSlot with its own values. All of it is drawn into the back buffer every
                // frame, because this view does not check firstFrame.
                switch (puzzleKind) {
                    case 2:
                        textKey = 159;
                        spriteIndex = 88;
                        spriteFrame = 93;
                        posX = 227;
                        posY = 175;
                        drawSlot(157, 157, 284, 4);
                        break;
                    case 4:
                        textKey = 155;
                        spriteIndex = 83;
                        spriteFrame = 146;
                        posX = 75;
                        posY = 0;
                        drawSlot(153, 157, 276, 4);
                        break;
                    case 5:
                        textKey = 152;
                        spriteIndex = 81;
                        spriteFrame = 29;
                        posX = 157;
                        posY = 90;
                        drawSlot(151, 182, 270, 1);
                        break;
                    case 6:
                        textKey = 166;
                        spriteIndex = 89;
                        spriteFrame = 13;
                        posX = 335;
                        posY = 195;
                        drawSlot(164, 90, 285, 8);
                        break;
                    case 8:
                    case 34:
                        textKey = 169;
                        // Slot 116 is whatever sprite it was last given, for example a picture
                        // chosen in view 4.
                        spriteIndex = 116;
                        spriteFrame = 21;
                        posX = 77;
                        posY = 82;
                        drawSlot(167, 90, 285, 8);
                        // Also fills a right triangle with palette colour 2, with its right angle
                        // at (360, 225) and legs 112 pixels long.
                        GameCanvas.setDrawColor(LevelData.colorPalette[2]);
                        GameCanvas.fillTriangle(360, 113, 360, 225, 472, 225);
                        break;
                    case 9:
                        textKey = 180;
                        spriteIndex = 91;
                        spriteFrame = 27;
                        posX = 65;
                        posY = 90;
                        drawSlot(178, 90, 285, 8);
                        break;
                    case 10:
                        textKey = 193;
                        spriteIndex = 96;
                        spriteFrame = 7;
                        posX = 127;
                        posY = 82;
                        drawSlot(192, 110, 270, 9);
                        break;
                    case 11:
                        textKey = 185;
                        spriteIndex = 95;
                        spriteFrame = 56;
                        posX = 90;
                        posY = 105;
                        drawSlot(182, 73, 255, 5);
                        break;
                    case 14:
                        textKey = 188;
                        spriteIndex = 95;
                        spriteFrame = 58;
                        posX = 90;
                        posY = 120;
                        drawSlot(186, 110, 270, 9);
                        break;
                    case 15:
                        textKey = 191;
                        spriteIndex = 95;
                        spriteFrame = 57;
                        posX = 150;
                        posY = 90;
                        drawSlot(189, 90, 285, 8);
                        break;
                    case 18:
                        textKey = 162;
                        spriteIndex = 87;
                        spriteFrame = 31;
                        posX = 75;
                        posY = 74;
                        drawSlot(160, 425, 135, 2);
                        break;
                    case 23:
                        textKey = 199;
                        spriteIndex = 106;
                        spriteFrame = 7;
                        posX = 96;
                        posY = 82;
                        drawSlot(197, 90, 280, 8);
                        break;
                    case 25:
                        textKey = 177;
                        spriteIndex = 103;
                        spriteFrame = 17;
                        posX = 57;
                        posY = 75;
                        drawSlot(174, 135, 285, 7);
                        break;
                    case 31:
                        textKey = 173;
                        spriteIndex = 104;
                        spriteFrame = 5;
                        posX = 130;
                        posY = 75;
                        drawSlot(170, 157, 276, 4);
                        break;
                    case 33:
                        textKey = 196;
                        spriteIndex = 107;
                        spriteFrame = 8;
                        posX = 120;
                        posY = 127;
                        drawSlot(194, 90, 285, 8);
                        break;
                }

                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 72 + titleFrameOffset, 0, 31, 0);
                GameCanvas.drawText(123, 2, GameCanvas.getLocalizedString(textKey), 322, 53, 3);

                // Draws the picture only when an entry chose one and that sprite slot is loaded.
                if (spriteIndex != -1) {
                    if (GameCanvas.spriteSheets[spriteIndex] != null) {
                        GameCanvas.spriteSheets[spriteIndex].drawFrame(GameCanvas.screenGraphics, spriteFrame, posX, posY, 0);
                    }
                }

                GameCanvas.screenGraphics = graphics;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);

                // Blinks by frame count: shown for 10 painted frames, hidden for 10. This differs
                // from the clock-based blink used in views 2 and 8.
                if ((GameCanvas.paintCount % 20) > 9) {
                    GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(147), 322, 358, 33);
                }

                drawEndPanels();
                break;
            }

            case 6: {
                // loaderFinished decides whether the score and the end panels are drawn in this view.
                if (loaderFinished) {
                    drawScore();
                }

                // For puzzleKind values 1, 2, 4, 6, 9, 11, 14, 15, 17 and 19 this case neither
                // puts back the screen Graphics nor copies the buffer. paintScreen, drawEndPanels
                // and drawMenu then run with GameCanvas.screenGraphics still pointing at backGraphics.
                if (puzzleKind != 1 && puzzleKind != 4 && puzzleKind != 11
                    && puzzleKind != 2 && puzzleKind != 15 && puzzleKind != 14
                    && puzzleKind != 9 && puzzleKind != 17 && puzzleKind != 19
                    && puzzleKind != 6) {
                    GameCanvas.screenGraphics = graphics;
                    GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                    firstFrame = false;
                }

                paintScreen();

                if (loaderFinished) {
                    drawEndPanels();
                }
                if (exitCode != 0) {
                    drawMenu();
                } else {
                    if (dialogLayerActive && dialogLayer != null) {
                        GameCanvas.fillCacheColor(-1728053248);
                        GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 640, 360);
                        dialogLayer.draw();
                        if (dialogLayer.isFinished()) {
                            dialogLayerActive = false;
                        }
                    }
                }
                break;
            }

            case 8: {
                // Draws sprite 73 frame 0 into the back buffer only once and puts the screen
                // Graphics back at once. Every later frame just copies the buffer, when it exists.
                if (firstFrame) {
                    firstFrame = false;
                    graphics = GameCanvas.screenGraphics;
                    GameCanvas.screenGraphics = backGraphics;
                    GameCanvas.spriteSheets[73].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0);
                    GameCanvas.screenGraphics = graphics;
                }

                if (background != null) {
                    GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                }

                // Three exclusive modes follow. With resultShown clear, the button animations run.
                // With resultShown and retryMenuShown set, a two-button dialog is shown. With
                // resultShown set, retryMenuShown clear and bannerHeight 0, the text page is shown.
                if (!resultShown) {
                    // solved chooses index 0 or 1 of the buttonsB and buttonsC animations.
                    if (solved) {
                        buttonsB[0].sprite.draw();
                        buttonsC[0].sprite.draw();

                        if (stateTimer >= 36) {
                            // Saves the frame of sprite 123 and sets it back after drawing, so the
                            // number drawing leaves that sprite as it found it. Actor 122 stays
                            // at frame 1 afterwards.
                            int savedFrame = GameCanvas.spriteSheets[123].getPalette();
                            if (!GameCanvas.recordLoaded) {
                                GameCanvas.spriteSheets[122].setPalette(1);
                                GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(204), 226, 270, 6);
                                GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(205), 226, 300, 6);
                                GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, "" + puzzleReward, 418, 273, 10);
                                // Shows puzzleReward as it is and score with thousands separators
                                // from formatWithCommas, next to texts 204 and 205.
                                GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, "" + formatWithCommas(score), 418, 303, 10);
                            }
                            GameCanvas.spriteSheets[123].setPalette(savedFrame);
                        }
                    } else {
                        buttonsB[1].sprite.draw();
                        buttonsC[1].sprite.draw();
                    }

                    if (advanceReady) {
                        if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive)
                            || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 351) {
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 81, 0, 302, 0);
                        } else {
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 82, 0, 302, 0);
                        }

                        if (confirmShown && backButton != null) {
                            backButton.draw();
                        }
                    }

                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        // The blinking text 40 appears once the screen is ready: when advanceReady
                        // and recordLoaded are both set, or after 40 frames when solved is set and
                        // recordLoaded is not, or after 38 frames when solved is clear.
                        if (advanceReady && GameCanvas.recordLoaded
                            || (!GameCanvas.recordLoaded && solved && stateTimer >= 40)
                            || (!solved && stateTimer >= 38)) {
                            GameCanvas.drawText(122, 1, GameCanvas.getLocalizedString(40), 320, 358, 33);
                        }
                    }
                } else if (retryMenuShown) {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 320, 180, 0);
                    GameCanvas.titleText = GameCanvas.getLocalizedString(99);
                    // Lays the message out at half the screen width, using sprite 122's layout,
                    // and draws it with sprite 121.
                    GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, GameCanvas.getScreenWidth() / 2, 0);
                    GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 140, 0, 999, 3);

                    if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive)
                        || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 309) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 206, 190, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 206, 190, 0);
                    }

                    if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                        GameCanvas.backgroundSprite.draw();
                    }

                    if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive)
                        || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 354) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 372, 190, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 372, 190, 0);
                    }

                    if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                        GameCanvas.backButton.draw();
                    }
                } else if (bannerHeight == 0) {
                    int textKey;
                    // Example for level 2, whose block starts at 24: the solved page uses title
                    // 4128 and body 4129, and the other page uses 4130 and 4131.
                    if (solved) {
                        textKey = 4104 + level * 12;
                        GameCanvas.titleText = GameCanvas.getLocalizedString(4105 + level * 12);
                    } else {
                        textKey = 4106 + level * 12;
                        GameCanvas.titleText = GameCanvas.getLocalizedString(4107 + level * 12);
                    }

                    GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(textKey), 320, 65, 17);
                    // Puts the body below the title by adding sprite 123's padding and spacing to
                    // the title's y of 65.
                    int textY = 65 + GameCanvas.spriteSheets[123].getLineHeight() + GameCanvas.spriteSheets[123].getLineSpacing();

                    if (!solved) {
                        // Without solved the body is laid out 426 wide and drawn at (320, 180)
                        // with no picture.
                        GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 426, 0);
                        GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 180, 0, 999, 3);
                    } else {
                        int spriteIndex = -1;
                        int iconFrame1 = -1;
                        int iconFrame2 = -1;

                        // Levels in this table show one picture centred on x 320, or two on x 160
                        // and 480 when iconFrame2 is set. Other levels show only text.
                        switch (level) {
                            case 0:
                                spriteIndex = 116;
                                iconFrame1 = 1;
                                iconFrame2 = 2;
                                break;
                            case 7:
                                spriteIndex = 100;
                                iconFrame1 = 4;
                                break;
                            case 13:
                                spriteIndex = 104;
                                iconFrame1 = 6;
                                break;
                            case 20:
                                spriteIndex = 116;
                                iconFrame1 = 14;
                                break;
                            case 22:
                                spriteIndex = 90;
                                iconFrame1 = 23;
                                break;
                            case 29:
                                spriteIndex = 95;
                                iconFrame1 = 60;
                                break;
                            case 30:
                                spriteIndex = 81;
                                iconFrame1 = 27;
                                iconFrame2 = 28;
                                break;
                            case 44:
                                spriteIndex = 104;
                                iconFrame1 = 7;
                                break;
                            case 45:
                                spriteIndex = 103;
                                iconFrame1 = 14;
                                iconFrame2 = 16;
                                break;
                            case 48:
                                spriteIndex = 116;
                                iconFrame1 = 13;
                                break;
                            case 52:
                                spriteIndex = 95;
                                iconFrame1 = 59;
                                break;
                        }

                        // Sets style 7 on sprite 121, and the style stays set after this page.
                        GameCanvas.spriteSheets[121].setPalette(7);
                        GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 595, 0);

                        if (spriteIndex != -1 && iconFrame1 != -1) {
                            int scale = 100;
                            int textLines = GameCanvas.textWidths[0];
                            // totalHeight is the line count from the 595-wide layout times the
                            // spacing plus padding of sprite 121.
                            int totalHeight = textLines * (GameCanvas.spriteSheets[121].getLineSpacing() + GameCanvas.spriteSheets[121].getLineHeight());

                            if (GameCanvas.spriteSheets[spriteIndex] != null) {
                                int frameWidth = GameCanvas.spriteSheets[spriteIndex].getFrameWidth(iconFrame1);
                                int frameHeight = GameCanvas.spriteSheets[spriteIndex].getFrameHeight(iconFrame1);
                                int offsetX = GameCanvas.spriteSheets[spriteIndex].getFrameOffsetX(iconFrame1);
                                int newHeight = -1;

                                // shrink the picture when it would not fit above the text
                                if (textY + totalHeight + frameWidth + 10 > 318) {
                                    newHeight = 318 - textY - totalHeight - 10;
                                    scale = (newHeight * 100) / frameWidth;
                                }

                                // Level 20 always draws at full size, even if the picture would
                                // not fit.
                                if (level == 20) {
                                    scale = 100;
                                    newHeight = -1;
                                }

                                // Y is set from the frame's X offset and x from its Y offset and
                                // height, both scaled. Example: frameHeight 100, offset 0 and
                                // scale 62 give posX1 = 320 - 50*62/100 = 289.
                                int iconY = textY - (offsetX * scale) / 100;

                                int posX1;
                                int posX2 = 0;

                                if (iconFrame2 == -1) {
                                    int frameOffset = GameCanvas.spriteSheets[spriteIndex].getFrameOffsetY(iconFrame1);
                                    posX1 = 320 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                } else {
                                    int frameOffset = GameCanvas.spriteSheets[spriteIndex].getFrameOffsetY(iconFrame1);
                                    posX1 = 160 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                    posX2 = 480 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                }

                                // Level 7 changes to 50% and shifts the picture after the
                                // positions were worked out at the earlier scale. Clearing
                                // newHeight makes the text advance by the unscaled frameWidth.
                                if (level == 7) {
                                    scale = 50;
                                    newHeight = -1;
                                    posX1 += 177;
                                    iconY += 15;
                                }

                                if (iconFrame1 != -1) {
                                    if (scale == 100) {
                                        GameCanvas.spriteSheets[spriteIndex].drawFrame(GameCanvas.screenGraphics, iconFrame1, posX1, iconY, 0);
                                    } else {
                                        GameCanvas.spriteSheets[spriteIndex].drawScaled(GameCanvas.screenGraphics,iconFrame1, posX1, iconY, 0, scale);
                                    }
                                }

                                if (iconFrame2 != -1) {
                                    if (scale == 100) {
                                        GameCanvas.spriteSheets[spriteIndex].drawFrame(GameCanvas.screenGraphics, iconFrame2, posX2, iconY, 0);
                                    } else {
                                        GameCanvas.spriteSheets[spriteIndex].drawScaled(GameCanvas.screenGraphics,iconFrame2, posX2, iconY, 0, scale);
                                    }
                                }

                                if (newHeight != -1) {
                                    textY += newHeight + 10 + (totalHeight >> 1);
                                } else {
                                    textY += frameWidth + 10 + (totalHeight >> 1);
                                }
                            }
                        } else {
                            // With no picture the body starts at 180 plus half of the title's y
                            // and padding.
                            textY = 180 + ((65 + GameCanvas.spriteSheets[123].getLineHeight()) >> 1);
                        }

                        GameCanvas.spriteSheets[121].setPalette(0);
                        GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, textY, 0, 999, 3);
                    }

                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        // The blinking text 40 is held back for the first four frames of this
                        // page.
                        if (stateTimer > 4) {
                            GameCanvas.drawText(122, 1, GameCanvas.getLocalizedString(40), 320, 357, 33);
                        }
                    }
                }

                // The corner control at (27, 24) is drawn only when lastKey2 is -3. It uses
                // frame 17 when code 201 is active, and GameCanvas.backButton is drawn over it
                // when GameCanvas.cornerPressed is set.
                if (GameCanvas.lastKey2 == -3) {
                    if ((!GameCanvas.hasLeftArrow && !GameCanvas.dragActive)
                        || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 201) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 27, 24, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 27, 24, 0);
                    }

                    if (GameCanvas.backButton != null && GameCanvas.cornerPressed) {
                        GameCanvas.backButton.draw();
                    }
                }
                break;
            }
        }

        // Applied last, so the tint covers every view, including menus and dialogs drawn above.
        if (overlayPending) {
            GameCanvas.fillCacheColor(overlayColor);
            GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 640, 360);
        }
    }

/*
 * Holds the static state of the level minigames and tears it down when a round ends. `startLevel`
 * either rewinds the cleared-level slot menu and returns early, or releases shared graphics and
 * animators, clears the fields of the minigame picked by `puzzleKind`, records the level's
 * `slotFlags` and `levelProgress`, and chooses the next `GameCanvas` state. `resetRoundState` runs
 * once per frame on the result screen. On the first call after `isFirstRun` it builds buttons for
 * `exitCode`; after that it plays the pressed button's animation and, when the animation ends,
 * either calls `startLevel` or returns to `exitCode` 0. `drawCounter` draws a two-digit counter
 * whose digits pulse in scale.
 */
	private static int choiceIndex;

    /**
     * Nine cells of a 3x3 square in row order for puzzleKind 15; index 4 is the centre.
     */
	private static int[] magicSquare;
    /**
     * Cells already taken in each row, so a row's free count is gridCells[row].length minus this.
     */
	private static int[] dialogChoices;
    /**
     * Colour per region for puzzleKind 34, with -1 for an uncoloured region.
     *
	 * One entry per shape in LevelData.waypointGroups, holding an index into
	 * LevelData.colorPalette, or -1 when the shape has no color.
	 */
	private static int[] assigned;

	/**
	 * The early return on `retrying` skips every release, the button rebuild and the final
	 * `cheatProgressC` reset. Callers get only a rewound menu in that case.
	 */
	public static void startLevel() {
		GameCanvas.setPendingState(-1, -1, false);
		scrollY = 97;
		hitCount = 97;
		menuSelection = 0;

		if (retrying) {
			phase = 3;
			// Stage 1 or less puts previousReward at `baseX`; each stage above that lowers it by one
			// `rewardStep`, up to three. With `baseX` 100 and spacing 50, stage 3 gives 0,
			// and stage 4 or higher gives -50.
			if (levelStage[level] <= 1)
				previousReward = baseX;
			else if (levelStage[level] > 1 && levelStage[level] <= 3)
				previousReward = baseX - (levelStage[level] - 1) * rewardStep;
			else
				previousReward = baseX - 3 * rewardStep;
			menuSelection = 0;
			stateTimer = 0;
			expectedValue = 0;
			cellIndex = new int[4];
			choiceIndex = 0;
			retrying = false;
			buttonsC[0].sprite.play(0, 1);
			buttonsC[0].sprite.setPosition(0, 0);
			buttonsC[1].sprite.play(1, 1);
			buttonsC[1].sprite.setPosition(0, 0);
			return;
		}

		// The clip is widened to the whole background image before the graphics references are
		// dropped below.
		if (backGraphics != null) {
			backGraphics.setClip(0, 0, background.getWidth(), background.getHeight());
		}

		// Both animator groups 0 and 1 are released first and then reset, in that order.
		Animation.releaseGroup(0);
		Animation.releaseGroup(1);
		Animation.resetGroup(0);
		Animation.resetGroup(1);

		Actor.refreshAll(true);

		backGraphics = null;
		graphics = null;
		background = null;
		stateTimer = 0;

		bannerHeight = 30;
		bgLayer = null;
		endSprite = null;
		lastPanel = null;
		dialogLayer = null;
		frontLayer = null;
		fgLayer = null;
		bannerLayer = null;
		GameCanvas.spriteSheets[116] = null;
		GameCanvas.spriteSheets[74] = null;
		// Slots 121 and 122 are released in place and keep their references, unlike 116 and 74,
		// which are nulled.
		GameCanvas.spriteSheets[121].release();
		GameCanvas.spriteSheets[121].release();
		GameCanvas.spriteSheets[122].release();

		// Each case undoes one minigame: it nulls that game's `buttonsA` entries up to its own
		// count, resets its arrays and markers, and drops its `GameCanvas.spriteSheets` slot. Values of
		// `puzzleKind` with no case, such as 7, 20, 26 and 30, clear nothing here.
		switch (puzzleKind) {
			case 1:
				dragAnim = null;
				GameCanvas.spriteSheets[78] = null;
				GameCanvas.spriteSheets[79] = null;
				break;
			case 2:
				for (int index = 0; index < panelCount; index++)
					buttonsA[index] = null;
				GameCanvas.spriteSheets[88] = null;
				break;
			case 3:
				for (int index = 0; index < optionCount; index++)
					buttonsA[index] = null;
				GameCanvas.spriteSheets[84] = null;
				GameCanvas.spriteSheets[91] = null;
				break;
			case 4:
				for (int index = 0; index < 3; index++)
					buttonsA[index] = null;
				holdTimer = 0;
				GameCanvas.spriteSheets[83] = null;
				break;
			case 5:
				// Two button entries per column, so a `blockCount` of 4 clears entries 0 to 7.
				for (int index = 0; index < blockCount << 1; index++) {
					if (buttonsA[index] != null)
						buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[81] = null;
				break;
			case 6:
				for (int index = 0; index < 5; index++)
					buttonsA[index] = null;
				GameCanvas.spriteSheets[89] = null;
				break;
			case 8:
				for (int index = 0; index < LevelData.zeroSlots5.length; index++)
					LevelData.zeroSlots5[index] = 0;
				for (int index = 0; index < LevelData.zeroSlots5B.length; index++)
					LevelData.zeroSlots5B[index] = 0;
				GameCanvas.spriteSheets[90] = null;
				break;
			case 9:
				heldBar = -1;
				heldSlot = -1;
				slideX = hudHeight;
				crossingActive = false;
				atStartSide = true;
				started = false;
				failed = false;
				holdTimer = 0;
				warningTicks = 0;
				for (int index = 0; index < 5; index++) {
					altFrames[index] = null;
				}
				for (int index = 0; index < barFilled.length; index++) {
					barFilled[index] = 0;
				}
				for (int index = 0; index < barEmptied.length; index++) {
					barEmptied[index] = 0;
				}
				for (int index = 0; index < 3; index++) {
					counters[index] = 0;
				}
				GameCanvas.spriteSheets[91] = null;
				break;
			case 10:
				for (int index = 0; index < chainLength; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[96] = null;
				break;
			case 11:
				firstSlotSprite = null;
				secondSlotSprite = null;
				GameCanvas.spriteSheets[95] = null;
				break;
			case 12:
				for (int index = 0; index < 5; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[99] = null;
				break;
			case 13:
				for (int index = 0; index < 12; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[98] = null;
				break;
			case 14:
				for (int index = 0; index < gridSize; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[95] = null;
				break;
			case 15:
				for (int index = 0; index < magicSquare.length; index++) {
					// These cells are reset to -1, not 0, while `markerFlags` goes back to 0.
					magicSquare[index] = -1;
				}
				for (int index = 0; index < markerFlags.length; index++) {
					markerFlags[index] = 0;
				}
				frameIndex = -1;
				markerCol = -1;
				GameCanvas.spriteSheets[95] = null;
				break;
			case 16:
				for (int index = 0; index < 3; index++) {
					dialogChoices[index] = 0;
					for (int col = 0; col < gridCells[index].length; col++)
						gridCells[index][col] = 0;
				}
				dialogTimer = -1;
				activeRow = -1;
				activeCol = -1;
				dialogSelected = -1;
				bonusShown = false;
				animating = false;
				holdTimer = 0;
				GameCanvas.spriteSheets[98] = null;
				break;
			case 17:
				dialogPage = -1;
				dragSource = -1;
				dragTarget = -1;
				panelX = 160;
				crossingActive = false;
				atStartSide = true;
				started = false;
				failed = false;
				holdTimer = 0;
				warningTicks = 0;
				for (int index = 0; index < 5; index++) {
					altFrames[index] = null;
				}
				for (int index = 0; index < cellValues.length; index++) {
					cellValues[index] = 0;
				}
				for (int index = 0; index < cellMarks.length; index++) {
					cellMarks[index] = 0;
				}
				for (int index = 0; index < 3; index++) {
					counters[index] = 0;
				}
				GameCanvas.spriteSheets[91] = null;
				break;
			case 18:
				for (int index = 0; index < pauseToken; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[87] = null;
				holdTimer = 0;
				break;
			case 19:
				gridOffset = -1;
				gridRow = -1;
				gridCol = -1;
				carrierX = carrierStartX;
				crossingActive = false;
				atStartSide = true;
				started = false;
				failed = false;
				holdTimer = 0;
				warningTicks = 0;
				for (int index = 0; index < LevelData.zeroSlots4.length; index++)
					LevelData.zeroSlots4[index] = 0;
				for (int index = 0; index < LevelData.zeroSlots4B.length; index++)
					LevelData.zeroSlots4B[index] = 0;
				GameCanvas.spriteSheets[91] = null;
				break;
			case 21:
				for (int index = 0; index < cellFlags.length; index++) {
					cellFlags[index] = 0;
				}
				break;
			case 22:
				for (int index = 0; index < frostTime; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.spriteSheets[100] = null;
				break;
			case 23:
				dirty = false;
				jumpCount = 0;
				jumpSource = -1;
				jumpTarget = -1;
				jumpBoard = null;
				chainLayerA = null;
				chainLayerB = null;
				GameCanvas.spriteSheets[106] = null;
				break;
			case 24:
				patternSpriteA = null;
				patternSpriteB = null;
				GameCanvas.spriteSheets[95] = null;
				break;
			case 25:
				for (int index = 0; index < cellOwner.length; index++) {
					cellOwner[index] = 0;
				}
				break;
			case 27:
				for (int index = 0; index < gridState.length; index++) {
					gridState[index] = 0;
				}
				break;
			case 28:
				for (int index = 0; index < bulletBuffer.length; index++) {
					bulletBuffer[index] = 0;
				}
				break;
			case 29:
				skillPoints = 0;
				for (int index = 0; index < pickedFlags.length; index++) {
					pickedFlags[index] = 0;
				}
				activeRow2 = -1;
				skillPrev = -1;
				skillNext = -1;
				blankCount = -1;
				bonusShown = false;
				animating = false;
				holdTimer = 0;
				GameCanvas.spriteSheets[98] = null;
				break;
			case 31:
				GameCanvas.spriteSheets[104] = null;
				break;
			case 32:
				heldCell = -1;
				dropX = -1;
				dropY = -1;
				baseY = 160;
				crossingActive = false;
				atStartSide = true;
				started = false;
				for (int index = 0; index < slotUsed.length; index++) {
					slotUsed[index] = 0;
				}
				for (int index = 0; index < slotTaken.length; index++) {
					slotTaken[index] = 0;
				}
				GameCanvas.spriteSheets[91] = null;
				break;
			case 33:
				if (GameCanvas.spriteSheets[107] != null) {
					GameCanvas.spriteSheets[107] = null;
				}
				break;
			case 34:
				if (GameCanvas.spriteSheets[90] != null) {
					GameCanvas.spriteSheets[90] = null;
				}
				assigned = null;
				break;
		}
		// A level from the picker moves to state 4 with `followUpState` 6, the loader's way back
		// to the main menu.
		if (GameCanvas.levelFromPicker && !GameCanvas.hasSword) {
			GameCanvas.activeBuffer = GameCanvas.defaultCommands;
			GameCanvas.followUpState = 6;
			GameCanvas.requestState(4);
		}
		GameCanvas.clearTouchZones();
		// Two 105 by 60 buttons fill the bottom corners of a 640 by 360 screen: x 0 to 105, x 535
		// to 640, and y 300 to 360.
		GameCanvas.addTouchZone(0, 300, 105, 60, 201);
		GameCanvas.addTouchZone(535, 300, 105, 60, 202);
		// `flags` aliases `slotFlags`, and Java reads `flags[levelIdx]` before the `&=` runs, so
		// the masked value written by `&=` is overwritten by the subtraction. With 14 stored, the
		// result is 14 - (14 & 3) = 12.
		int[] flags = slotFlags;
		int levelIdx = level;
		// keeps all but the two lowest bits
		flags[levelIdx] = flags[levelIdx] - (slotFlags[level] &= 3);
		slotFlags[level] |= baseFlags;
		levelProgress[puzzleKind] = solidTile ? 1 : 0;

		if (active) {
			active = false;
		}

		// Bit 4 is set only once per level, so `scrollOffset` counts each level's first `solved`
		// finish a single time.
		if (solved) {
			if ((slotFlags[level] & 4) == 0) {
				slotFlags[level] |= 4;
				scrollOffset++;
			}

			// Five bonus points are given only while `recordLoaded` is false and column 8 of this
			// level's entity record is 1.
			if (!GameCanvas.recordLoaded && LevelData.entityRecords[level][8] == 1) {
				bonus += 5;
				GameCanvas.dialogOpen = true;
				GameCanvas.resultPanelOpen = true;
			}

			// A level started from the list of screen 107 writes the save and goes back to 107.
			// `resultPanelOpen` and `rewardPanelOpen` are raised only when bit 4 of `slotStates` is
			// clear.
			if (GameCanvas.isPaused) {
				if ((slotStates[level] & 0x4) == 0) {
					GameCanvas.resultPanelOpen = true;
					GameCanvas.rewardPanelOpen = true;
				}
				GameCanvas.loadProgress = 0;
				GameCanvas.hasPendingLoad = false;
				GameCanvas.isEnding = true;
				GameCanvas.writeSaveData(true);
				GameCanvas.setState(107);
			} else if (GameCanvas.recordLoaded) {
				GameCanvas.unlockedCount = 0;
				GameCanvas.showingDetails = false;
				GameCanvas.zonesDirty = true;
				GameCanvas.activeBuffer = GameCanvas.defaultCommands;
				GameCanvas.followUpState = 12;
				GameCanvas.requestState(4);
			} else if (!GameCanvas.levelFromPicker) {
				GameCanvas.readSaveData(false, false, true);
				if ((slotStates[level] & 0x4) == 0) {
					GameCanvas.resultPanelOpen = true;
					GameCanvas.rewardPanelOpen = true;
					GameCanvas.clearTouchZones();
					GameCanvas.addTouchZone(0, 0, 67, 60, 201);
				} else if (GameCanvas.dialogOpen) {
					GameCanvas.clearTouchZones();
					GameCanvas.addTouchZone(0, 0, 67, 60, 201);
				} else {
					// A focused sprite of type 105 enters its scene using `data` 7, 8 and 16 and
					// becomes `StoryScene`'s current entity.
					if (focusSprite != null && focusSprite.kind == 105) {
						GameCanvas.setState(103);
						StoryScene.startScene(focusSprite.data[7], focusSprite.data[8], focusSprite.data[16]);
						StoryScene.currentEntity = focusSprite;
					}
					// State 101 is the fallback whenever `GameCanvas.screenId` does not already read 103
					// after the scene branch.
					if (GameCanvas.screenId != 103) {
						GameCanvas.setState(101);
					}
				}
				GameCanvas.showDialog(8, false);
				GameCanvas.writeSaveData(true);
			}
		} else {
			// Outside `solved`, the `isPaused` and default paths mark bit 8 on the level; the
			// `recordLoaded` path leaves `slotFlags` untouched.
			if (GameCanvas.isPaused) {
				GameCanvas.loadProgress = 0;
				GameCanvas.hasPendingLoad = false;
				slotFlags[level] |= 8;
				GameCanvas.isEnding = true;
				GameCanvas.writeSaveData(true);
				GameCanvas.setState(107);
			} else if (GameCanvas.recordLoaded) {
				GameCanvas.unlockedCount = 0;
				GameCanvas.showingDetails = false;
				GameCanvas.zonesDirty = true;
				GameCanvas.activeBuffer = GameCanvas.defaultCommands;
				GameCanvas.followUpState = 12;
				GameCanvas.requestState(4);
			} else if (!GameCanvas.levelFromPicker) {
				GameCanvas.setState(101);
				slotFlags[level] |= 8;
				// Only an `altSprite` of type 105 gets bit 0x100 added to its `flags`.
				if (altSprite != null && altSprite.kind == 105) {
					altSprite.flags |= 0x100;
				}
			}
		}
		GameCanvas.cheatProgressC = 0;
	}

	static int getSlotFlags(int index) {
		return slotFlags[index];
	}

	static int getSlotState(int index) {
		return slotStates[index];
	}

	/**
	 * Always false while `isPaused` is set; otherwise true only when `spriteId` occurs in
	 * `offsetTable` and `recordLoaded` is false.
	 */
	private static boolean isListedSprite(int spriteId) {
		if (GameCanvas.isPaused) {
			return false;
		}

		for (int entry = 0; entry < LevelData.offsetTable.length; entry++) {
			if (spriteId == LevelData.offsetTable[entry] && !GameCanvas.recordLoaded) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws frame 30 of sprite 76 as a backdrop, centres localized label `spriteId` on it, then
	 * draws `count` with frames of sprite 123. Digit d uses frame 2 + d, scaled by `blinkTime`
	 * percent.
	 */
	private static void drawCounter(int count, int spriteId, int x, int y) {
		int spriteWidth = GameCanvas.spriteSheets[76].getFrameWidth(30);
		int spriteHeight = GameCanvas.spriteSheets[76].getFrameHeight(30);

		GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 30, x, y, 0);
		GameCanvas.drawText(122, 0, GameCanvas.getLocalizedString(spriteId),
				x + (spriteWidth >> 1), y + (spriteHeight >> 1), 3);

		// One pulse per `hasMoved`: `blinkTime` steps by `bonusStep` and reverses at 200, and the
		// pulse ends when it dips below 100. For example, 100, 140, 180, then 220 is clamped to
		// 200 with a step of -40, then 160, 120, and 80 is reset to 100 with the step back at 40.
		if (hasMoved) {
			// A count above 99 starts the overflow flash instead of a pulse.
			if (count > 99) {
				flashing = true;
				fallSpeed = 0;
				hasMoved = false;
			} else {
				if ((blinkTime += bonusStep) < 100) {
					blinkTime = 100;
					bonusStep = 40;
					hasMoved = false;
				}

				if (blinkTime > 200) {
					blinkTime = 200;
					bonusStep = -40;
				}
			}
		}

		int textX;
		// Levels 9, 17 and 19 place the digits 17 pixels further right (+14 instead of -3) and 3
		// pixels lower (78 instead of 75).
		if (puzzleKind == 19 || puzzleKind == 17 || puzzleKind == 9) {
			textX = x + (spriteWidth >> 1) + 14;
		} else {
			textX = x + (spriteWidth >> 1) - 3;
		}

		int textY = y
				+ (puzzleKind != 19 && puzzleKind != 17 && puzzleKind != 9 ? 75 : 78);

		// The digits are drawn in mode 2, and the sprite's previous mode is put back afterwards.
		int savedFlags = GameCanvas.spriteSheets[123].getPalette();
		GameCanvas.spriteSheets[123].setPalette(2);

		if (count > 99)
			count = 99;

		// For two digits, the tens digit goes left of `textX` and `textX` is then moved right by
		// the same scaled width. At `blinkTime` 100 the tens digit sits at `textX` - 10 and the
		// units digit at `textX` + 7.
		if (count > 9 && count <= 99) {
			GameCanvas.spriteSheets[123].drawScaled(GameCanvas.screenGraphics,
					2 + count / 10, textX - 7 * blinkTime / 100 - 3, textY, 0, blinkTime);
			int offset = 7 * blinkTime / 100;
			int blinkCopy = blinkTime;
			textX += offset;
		}

		GameCanvas.spriteSheets[123].drawScaled(GameCanvas.screenGraphics,
				2 + count % 10, textX, textY, 0, blinkTime);
		GameCanvas.spriteSheets[123].setPalette(savedFlags);

		// `fallSpeed` counts calls while flashing, so label 202 at (300, 225) shows for 20 calls
		// and the flash ends on the 21st.
		if (flashing && ++fallSpeed > 20) {
			fallSpeed = 0;
			flashing = false;
		}

		if (flashing) {
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(202), 300, 225, 3);
		}
	}

	/**
	 * Builds the decimal digits from least significant upward, putting a comma before each
	 * completed group of three. For 1234567 the steps are "567", then ",567", then "234,567",
	 * giving "1,234,567". The do-while makes 0 give "0", and only the magnitude is written.
	 */
	private static String formatWithCommas(int value) {
		String separator = ",";
		String result = "";
		int absValue = value;
		if (value <= 0) {
			absValue = -value;
		}
		int digitCount = 0;
		do {
			if (digitCount == 3) {
				result = separator + result;
				digitCount = 0;
			}

			result = "" + absValue % 10 + result;
			digitCount++;
		} while ((absValue /= 10) > 0);
		return result;
	}

	/**
	 * The setup block runs once per `isFirstRun`. Every exit code other than 1 sets a pending
	 * value, and every exit code ends with a 67 by 60 button 201 in the top-left corner.
	 */
	private static void resetRoundState() {
		if (GameCanvas.isFirstRun) {
			GameCanvas.clearTouchZones();
			if (exitCode != 1) {
				GameCanvas.setPendingState(2, -3, false);
			}
			switch (exitCode) {
				case 1:
					busy = false;
					// A full-screen button 213 sits under the two choice buttons 309 and 354. The
					// two animators for those choices are created only if missing.
					GameCanvas.addTouchZone(0, 0, 640, 360, 213);
					GameCanvas.addTouchZone(205, 190, 70, 60, 309);
					GameCanvas.addTouchZone(372, 190, 70, 60, 354);
					if (GameCanvas.backgroundSprite == null) {
						GameCanvas.backgroundSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
					}
					if (GameCanvas.backButton == null) {
						GameCanvas.backButton = new Animation(GameCanvas.spriteSheets[0], 0, 0);
					}
					break;
				case 2:
				case 3:
				case 4:
					// Actor 77 is loaded from stream "/7" only if the slot is empty, and stream
					// resources are released right after.
					if (GameCanvas.spriteSheets[77] == null) {
						GameCanvas.setResourcePath("/7");
						GameCanvas.spriteSheets[77] = GameCanvas.loadSpriteSheet(77, 1, true, false);
						GameCanvas.closeResourceAndGc();
					}
					dialogLayerActive = false;
					drawLayout();
					break;
			}
			GameCanvas.addTouchZone(0, 0, 67, 60, 201);
			GameCanvas.isFirstRun = false;
		}

		// The first press of button 201 while `GameCanvas.actionPressed` is set starts intro animation 42 once;
		// `GameCanvas.cornerPressed` latches so it is not restarted.
		if (GameCanvas.actionPressed && GameCanvas.activeEntry != null
				&& GameCanvas.activeEntry.code == 201 && !GameCanvas.cornerPressed) {
			GameCanvas.cornerPressed = true;
			GameCanvas.backButton.play(42, 1);
			GameCanvas.backButton.setPosition(27, 24);
			GameCanvas.resetInputFlags();
		}

		if (GameCanvas.cornerPressed) {
			GameCanvas.backButton.update(GameCanvas.frameDelta);
		}

		if (!busy) {
			// Exit codes 2 to 4 hand every frame to `updateState` and skip the choice-button
			// handling below.
			if (exitCode == 2 || exitCode == 3 || exitCode == 4) {
				if (dialogOpen && lastPanel != null) {
					lastPanel.update(GameCanvas.frameDelta);
				}

				updateState();
				return;
			}
			// A press of 309 or 354 starts its animation only if its flag is not set yet, so
			// repeated presses do not restart it.
			if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && (
				(GameCanvas.activeEntry.code == 309
					&& !GameCanvas.fadeFlag)
					|| (GameCanvas.activeEntry.code == 354
					&& !GameCanvas.confirmFlag))
			) {
				if (GameCanvas.activeEntry.code == 309) {
					GameCanvas.fadeFlag = true;
					GameCanvas.backgroundSprite.play(40, 1);
					GameCanvas.backgroundSprite.setPosition(206, 190);
				} else if (GameCanvas.activeEntry.code == 354) {
					GameCanvas.confirmFlag = true;
					GameCanvas.backButton.play(41, 1);
					GameCanvas.backButton.setPosition(372, 190);
				}
				GameCanvas.resetInputFlags();
			}
			if (GameCanvas.fadeFlag) {
				GameCanvas.backgroundSprite.update(GameCanvas.frameDelta);
			}
			if (GameCanvas.confirmFlag) {
				GameCanvas.backButton.update(GameCanvas.frameDelta);
			}

			// When the 354 animation finishes, the screen returns to `exitCode` 0. `isFirstRun` is
			// re-armed so the setup block runs again on the next call.
			if (GameCanvas.confirmFlag && GameCanvas.backButton != null
					&& GameCanvas.backButton.isFinished()) {
				exitCode = 0;
				lastDirection = 0;
				GameCanvas.confirmFlag = false;
				GameCanvas.backButton = null;
				GameCanvas.activeEntry = null;
				GameCanvas.isFirstRun = true;
				firstFrame = true;
			}
			// When the 309 animation finishes, `startLevel` tears the round down. `isFirstRun` and
			// `firstFrame` are set only after it returns, so the next call rebuilds the buttons.
			if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null
					&& GameCanvas.backgroundSprite.isFinished()) {
				active = true;
				GameCanvas.fadeFlag = false;
				GameCanvas.backgroundSprite = null;
				startLevel();
				GameCanvas.activeEntry = null;
				GameCanvas.isFirstRun = true;
				GameCanvas.closeRecordStore();
				firstFrame = true;
			}
		}
	}

/**
 * Holds one screen's state in static fields and draws it through private routines that read those
 * fields together with GameCanvas flags and sprite sheets. Each routine chooses a frame per
 * control: the pressed frame when GameCanvas.activeEntry carries that control's code while
 * GameCanvas.hasLeftArrow or GameCanvas.dragActive is set, and otherwise the idle frame or a running Animation. updateState is
 * the per-frame logic step. It registers hit areas through drawLayout whenever
 * GameCanvas.isFirstRun is set, starts a one-shot Animation when a button code arrives, advances
 * running animators by frameDelta, and applies a state change once an animation reports isFinished.
 * Every state change sets isFirstRun again, so the next update registers the buttons for the new
 * mode, and drawMenu then shows the new lastDirection, baseFlags, bonus, bonusMode and exitCode.
 */

    /**
     * Needs sprite sheet 76 to be loaded and firstFrame to be set. GameCanvas.recordLoaded selects one
     * of two layouts.
     */
    private static void drawScore() {
        if (Stats.firstFrame && GameCanvas.spriteSheets[76] != null) {
            // Before recordLoaded the panel sits at x 130, and two more frames are drawn along the
            // lower row at x 487 and 502. After recordLoaded the panel and its label both move 90
            // pixels right, to x 220 and 337.
            if (!GameCanvas.recordLoaded) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 95, 130, 5, 0);
                // The label is localized text 122 followed by a space and the two digits.
                final StringBuffer tempBuf;
                (tempBuf = new StringBuffer(GameCanvas.getLocalizedString(122))).append(" ");
                // two-digit counter with a leading zero
                tempBuf.append((Stats.cursor < 10) ? 0 : (Stats.cursor / 10 % 10));
                // Ones digit: cursor itself when it is below 10, otherwise cursor % 10. So 7 gives
                // "07" and 42 gives "42".
                tempBuf.append((Stats.cursor < 10) ? Stats.cursor : (Stats.cursor % 10));
                GameCanvas.drawText(123, 0, tempBuf.toString(), 247, 17, 17);
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 17, 487, 5, 0);
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 108, 502, 5, 0);
            }
            else {
                // The same label is built here, only placed 90 pixels further right than in the
                // branch above.
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 95, 220, 5, 0);
                final StringBuffer tempBuf;
                (tempBuf = new StringBuffer(GameCanvas.getLocalizedString(122))).append(" ");
                tempBuf.append((Stats.cursor < 10) ? 0 : (Stats.cursor / 10 % 10));
                tempBuf.append((Stats.cursor < 10) ? Stats.cursor : (Stats.cursor % 10));
                GameCanvas.drawText(123, 0, tempBuf.toString(), 337, 17, 17);
            }
        }
    }
    
    /**
     * Draws overlay controls chosen by GameCanvas.lastKey2 and GameCanvas.lastAction. Each control
     * swaps between an idle and a pressed frame by button code, and its animator is drawn on top
     * of it when one is running.
     */
    private static void drawEndPanels() {
        // Before recordLoaded the bonus count is drawn as plain text at x 554.
        if (!GameCanvas.recordLoaded) {
            GameCanvas.drawText(123, 2, "" + Stats.bonus, 554, 17, 20);
        }
        // lastKey2 -3 shows the top-left control: frame 16 of sheet 0, or 17 while button
        // 201 is held. GameCanvas.backButton is drawn over it when GameCanvas.cornerPressed is set.
        if (GameCanvas.lastKey2 == -3) {
            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 201) {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 27, 24, 0);
                }
                else {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 27, 24, 0);
                }
            }
            else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 27, 24, 0);
            }
            if (GameCanvas.backButton != null && GameCanvas.cornerPressed) {
                GameCanvas.backButton.draw();
            }
        }
        // lastAction 2 shows the left control at x 0 with frame 11, or 12 while button 202 is
        // held. failPanel plays over it while failActive is set.
        if (GameCanvas.lastAction == 2) {
            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 12, 0, 302, 0);
                }
                else {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 11, 0, 302, 0);
                }
            }
            else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 11, 0, 302, 0);
            }
            if (Stats.failActive && Stats.failPanel != null) {
                Stats.failPanel.draw();
            }
        }
        else if (GameCanvas.lastAction == 4) {
            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 14, 538, 302, 0);
                    return;
                }
            }
            // endLayer replaces the idle frame while startAnimating is set. Otherwise idle frame 13 is
            // drawn, with bannerLayer over it when resetFlag is set.
            if (Stats.startAnimating && Stats.endLayer != null) {
                Stats.endLayer.draw();
            }
            else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 13, 538, 302, 0);
                if (Stats.bannerLayer != null && Stats.resetFlag) {
                    Stats.bannerLayer.draw();
                }
            }
        }
    }
    /**
     * Plays the bonus animation, or else endSprite, and then overlays an icon frame chosen by
     * baseFlags.
     */
    private static void drawLevelIcon() {
        // Frame 26 stays the default, so baseFlags values outside 0 to 3 show the same icon as 0.
        int enc = 26;
        if (Stats.bonusAnimating && Stats.bonusAnim != null) {
            Stats.bonusAnim.draw();
        }
        else if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 305) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 89, 120, 307, 0);
            }
            else {
                Stats.endSprite.draw();
            }
        }
        else {
            Stats.endSprite.draw();
        }
        // baseFlags 0 to 3 map to frames 26 to 29; for example baseFlags 2 shows frame 28.
        if (Stats.baseFlags == 0) {
            enc = 26;
        }
        else if (Stats.baseFlags == 1) {
            enc = 27;
        }
        else if (Stats.baseFlags == 2) {
            enc = 28;
        }
        else if (Stats.baseFlags == 3) {
            enc = 29;
        }
        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, enc, 120, 307, 0);
    }
    /**
     * Draws the panel for the current exitCode over a dimmed screen. Controls and texts are drawn
     * at the same positions that drawLayout registers as hit areas.
     */
    private static void drawMenu() {
        int msgIndexKr = -1;
        int closeBtnIndex = -1;
        // The tint covers the full 640x360 screen before the early return below, so it is drawn
        // even on frames that show nothing else.
        GameCanvas.fillCacheColor(-1728053248);
        GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 640, 360);
        // On a frame where updateState will still rebuild the layout, only the tint is drawn,
        // unless forceMenuDraw allows one such frame. The flag is used up here.
        if (GameCanvas.isFirstRun && !Stats.forceMenuDraw) {
            return;
        }
        if (Stats.forceMenuDraw) {
            Stats.forceMenuDraw = false;
        }
        if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 201) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 27, 24, 0);
            }
            else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 27, 24, 0);
            }
        }
        else {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 27, 24, 0);
        }
        if (GameCanvas.backButton != null && GameCanvas.cornerPressed) {
            GameCanvas.backButton.draw();
        }
        // While busy, only bgLayer advances. The exitCode panels start on the frame after bgLayer
        // reports done.
        if (Stats.busy) {
            Stats.bgLayer.update(GameCanvas.frameDelta);
            Stats.bgLayer.draw();
            if (Stats.bgLayer.isFinished()) {
                Stats.busy = false;
            }
        }
        else {
            switch (Stats.exitCode) {
                // exitCode 1 only marks these two indices. Both are acted on after the switch.
                case 1: {
                    msgIndexKr = 141;
                    closeBtnIndex = 142;
                    break;
                }
                case 3:
                case 4:
                // exitCode 2 to 4 share one result panel and return at the end, so the code after
                // the switch runs only for 1 and for unhandled values.
                case 2: {
                    // Breaking out here still reaches the code after the switch. With exitCode 2
                    // to 4 and both indices still -1, none of it draws.
                    if (Stats.dialogOpen && Stats.lastPanel != null) {
                        Stats.lastPanel.draw();
                        if (Stats.lastPanel.isFinished()) {
                            Stats.dialogOpen = false;
                        }
                        break;
                    }
                    GameCanvas.spriteSheets[77].drawFrame(GameCanvas.screenGraphics, 20, 95, 56, 0);
                    // Same condition that updateState needs before it accepts button 202. While
                    // cancelButton is running it replaces the pressed and idle frames.
                    if (Stats.baseFlags > 0 && Stats.lastDirection > 2) {
                        if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null) {
                            GameCanvas.cancelButton.draw();
                        }
                        else if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202) {
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 21, 65, 165, 0);
                            }
                            else {
                                GameCanvas.cursorSprite.draw();
                            }
                        }
                        else {
                            GameCanvas.cursorSprite.draw();
                        }
                    }
                    // Same condition that updateState needs before it accepts button 352. The
                    // right control is hidden in bonus mode.
                    if (Stats.baseFlags > 0 && Stats.lastDirection < 4 && !Stats.bonusMode) {
                        if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null) {
                            GameCanvas.alertSprite.draw();
                        }
                        else if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 352) {
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 19, 575, 165, 0);
                            }
                            else {
                                GameCanvas.coinAnimation.draw();
                            }
                        }
                        else {
                            GameCanvas.coinAnimation.draw();
                        }
                    }
                    if (Stats.bonusMode) {
                        // With points left, message 144 and message 145 are stacked under the
                        // heading, and the accept button (309) and decline button (354) are drawn
                        // where drawLayout places them. Each button's animation plays over it once
                        // started.
                        if (Stats.bonus > 0) {
                            GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(51), 320, 58, 3);
                            GameCanvas.titleText = GameCanvas.getLocalizedString(144);
                            GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 427, 0);
                            GameCanvas.spriteSheets[121].setPalette(0);
                            GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 85, 0, 999, 17);
                            GameCanvas.titleText = GameCanvas.getLocalizedString(145);
                            GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 427, 0);
                            GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 110, 0, 999, 17);
                            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 309) {
                                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 197, 227, 0);
                                }
                                else {
                                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 197, 227, 0);
                                }
                            }
                            else {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 197, 227, 0);
                            }
                            if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                                GameCanvas.backgroundSprite.draw();
                            }
                            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 354) {
                                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 390, 227, 0);
                                }
                                else {
                                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 390, 227, 0);
                                }
                            }
                            else {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 390, 227, 0);
                            }
                            if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                                GameCanvas.backButton.draw();
                            }
                        }
                        else {
                            // With no points left, message 146 is centred lower down and only the
                            // return button (300) remains.
                            GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(51), 320, 60, 3);
                            GameCanvas.titleText = GameCanvas.getLocalizedString(146);
                            GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 427, 0);
                            GameCanvas.spriteSheets[121].setPalette(0);
                            GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 172, 0, 999, 3);
                            if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                                if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 300) {
                                    GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 17, 0, 302, 0);
                                }
                                else {
                                    GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 16, 0, 302, 0);
                                }
                            }
                            else {
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 16, 0, 302, 0);
                            }
                            if (GameCanvas.returnAnimActive && GameCanvas.returnAnim != null) {
                                GameCanvas.returnAnim.setPosition(0, 302);
                                GameCanvas.returnAnim.draw();
                            }
                        }
                    }
                    else {
                        if (Stats.baseFlags > 0 && Stats.exitCode != 0) {
                            // Text indices follow exitCode. The heading is 131 + exitCode - 2, so
                            // exitCode 2 gives 131 and 4 gives 133. The body is 4101 + level*12 +
                            // exitCode - 2; for example, level 1 with exitCode 3 gives 4114.
                            GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(131 + (Stats.exitCode - 2)), 320, 58, 3);
                            GameCanvas.titleText = GameCanvas.getLocalizedString(4101 + Stats.level * 12 + (Stats.exitCode - 2));
                            GameCanvas.spriteSheets[121].setPalette(0);
                            GameCanvas.textWidths = GameCanvas.spriteSheets[121].wrapText(GameCanvas.titleText, 427, 0);
                            // The body is laid out with spacing 9, and the spacing is set back to
                            // 12 afterwards for the other text drawn on sheet 121.
                            GameCanvas.spriteSheets[121].setLineSpacing(9);
                            GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 320, 191, 0, 999, 3);
                            GameCanvas.spriteSheets[121].setLineSpacing(12);
                        }
                        // Unlike the other controls, only GameCanvas.hasLeftArrow selects the pressed frame
                        // here; GameCanvas.dragActive is not checked.
                        if (GameCanvas.hasLeftArrow && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 300) {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 17, 0, 302, 0);
                        }
                        else {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 16, 0, 302, 0);
                        }
                        if (GameCanvas.returnAnimActive && GameCanvas.returnAnim != null) {
                            GameCanvas.returnAnim.setPosition(0, 302);
                            GameCanvas.returnAnim.draw();
                        }
                    }
                    return;
                }
                default: {
                    break;
                }
            }
            // Only tested against -1. The frame drawn is always 142 at the centre of the panel.
            if (closeBtnIndex != -1) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 320, 180, 0);
            }
            if (msgIndexKr != -1) {
                // Text 141 is fetched by its fixed index and wrapped to a width of 296 on sheet
                // 122, aligned by setAlign(1).
                GameCanvas.titleText = GameCanvas.getLocalizedString(141);
                GameCanvas.spriteSheets[122].setPalette(1);
                GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.titleText, 296, 0);
                GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.titleText, GameCanvas.textWidths, 172, 135, 0, 999, 6);
            }
            // exitCode 1 shows the accept and decline buttons 37 pixels higher than in the bonus
            // panel, at x 206 and 372.
            if (Stats.exitCode == 1) {
                if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                    if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 309) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 206, 190, 0);
                    }
                    else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 206, 190, 0);
                    }
                }
                else {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 206, 190, 0);
                }
                if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                    GameCanvas.backgroundSprite.draw();
                }
                if (GameCanvas.hasLeftArrow || GameCanvas.dragActive) {
                    if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 354) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 372, 190, 0);
                    }
                    else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 372, 190, 0);
                    }
                }
                else {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 372, 190, 0);
                }
                if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                    GameCanvas.backButton.draw();
                }
            }
        }
    }
    
    /**
     * Registers the hit areas for the current mode after clearing the old ones. The full-screen
     * area 213 is added first, before the smaller buttons.
     */
    private static void drawLayout() {
        GameCanvas.setPendingState(-1, -3, false);
        GameCanvas.clearTouchZones();
        GameCanvas.addTouchZone(0, 0, 640, 360, 213);
        // In bonus mode with points, the accept and decline buttons are placed where drawMenu
        // draws them. Every other case gets the return button at the bottom-left.
        if (Stats.bonusMode) {
            if (Stats.bonus > 0) {
                GameCanvas.addTouchZone(197, 227, 70, 60, 309);
                GameCanvas.addTouchZone(390, 227, 70, 60, 354);
            }
            else {
                GameCanvas.addTouchZone(8, 302, 70, 60, 300);
            }
        }
        else {
            GameCanvas.addTouchZone(8, 302, 70, 60, 300);
        }
        // The right, top-left and left buttons are always registered. updateState checks
        // lastDirection, baseFlags and bonusMode before it reacts to 202 or 352.
        GameCanvas.addTouchZone(545, 145, 95, 70, 352);
        GameCanvas.addTouchZone(0, 0, 105, 60, 201);
        GameCanvas.addTouchZone(35, 145, 95, 70, 202);
    }
    
    /**
     * Per-frame logic for the screen. It runs in four stages: start an animation on a new press,
     * advance the running animations, apply the outcome of any animation that has finished, then
     * handle the return to the starting state.
     */
    private static void updateState() {
        // Hit areas are rebuilt only when the mode changed. Every transition below sets isFirstRun
        // so this runs on the next update.
        if (GameCanvas.isFirstRun) {
            drawLayout();
            GameCanvas.isFirstRun = false;
        }
        // Both side animators are pinned to the slots where drawMenu draws the pressed frames of
        // 202 and 352.
        if (GameCanvas.cursorSprite != null) {
            GameCanvas.cursorSprite.setPosition(65, 165);
            GameCanvas.cursorSprite.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.coinAnimation != null) {
            GameCanvas.coinAnimation.setPosition(575, 165);
            GameCanvas.coinAnimation.update(GameCanvas.frameDelta);
        }
        // At most one new press starts per update, tried in the order return, left, right. Each
        // one refuses to restart while its own animation is already running.
        if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 300 && !GameCanvas.returnAnimActive) {
            GameCanvas.returnAnimActive = true;
            GameCanvas.returnAnim = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.returnAnim.play(6, 1);
            GameCanvas.resetInputFlags();
        }
        else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202 && !GameCanvas.isDebugMode && Stats.lastDirection > 2 && Stats.baseFlags > 0) {
            GameCanvas.isDebugMode = true;
            GameCanvas.cancelButton = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.cancelButton.play(8, 1);
            GameCanvas.cancelButton.setPosition(65, 165);
            GameCanvas.resetInputFlags();
        }
        else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 352 && !GameCanvas.isPopupTwoOpen && Stats.lastDirection < 4 && Stats.baseFlags > 0 && !Stats.bonusMode) {
            GameCanvas.isPopupTwoOpen = true;
            GameCanvas.alertSprite = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.alertSprite.play(7, 1);
            GameCanvas.alertSprite.setPosition(575, 165);
            GameCanvas.resetInputFlags();
        }
        // GameCanvas.returnAnimActive is set only together with a new GameCanvas.returnAnim in this class, so the
        // animator exists whenever this runs.
        if (GameCanvas.returnAnimActive) {
            GameCanvas.returnAnim.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null) {
            GameCanvas.cancelButton.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null) {
            GameCanvas.alertSprite.update(GameCanvas.frameDelta);
        }
        if (Stats.bonusMode) {
            // The accept and decline buttons each start their own one-shot animation, once per
            // press, at the button's position.
            if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && ((GameCanvas.activeEntry.code == 309 && !GameCanvas.fadeFlag) || (GameCanvas.activeEntry.code == 354 && !GameCanvas.confirmFlag))) {
                if (GameCanvas.activeEntry.code == 309) {
                    GameCanvas.fadeFlag = true;
                    GameCanvas.backgroundSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.backgroundSprite.play(40, 1);
                    GameCanvas.backgroundSprite.setPosition(197, 227);
                }
                else if (GameCanvas.activeEntry.code == 354) {
                    GameCanvas.confirmFlag = true;
                    GameCanvas.backButton = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.backButton.play(41, 1);
                    GameCanvas.backButton.setPosition(390, 227);
                }
                GameCanvas.resetInputFlags();
            }
            if (GameCanvas.fadeFlag) {
                GameCanvas.backgroundSprite.update(GameCanvas.frameDelta);
            }
            if (GameCanvas.confirmFlag) {
                GameCanvas.backButton.update(GameCanvas.frameDelta);
            }
            // A finished accept moves one point from bonus into baseFlags, capped at 3. For
            // example, baseFlags 3 with bonus 2 becomes baseFlags 3 with bonus 1. The bonus panel
            // then closes and the current step is accepted.
            if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null && GameCanvas.backgroundSprite.isFinished()) {
                if (Stats.bonus > 0) {
                    if (++Stats.baseFlags > 3) {
                        Stats.baseFlags = 3;
                    }
                    --Stats.bonus;
                }
                GameCanvas.resetInputFlags();
                Stats.bonusMode = false;
                GameCanvas.fadeFlag = false;
                GameCanvas.backgroundSprite = null;
                Stats.exitCode = Stats.lastDirection;
                GameCanvas.isFirstRun = true;
            }
            else if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null && GameCanvas.cancelButton.isFinished()) {
                Stats.bonusMode = false;
                if (Stats.baseFlags > -1 && Stats.lastDirection > 2) {
                    --Stats.lastDirection;
                }
                if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                    Stats.bonusMode = true;
                }
                else {
                    Stats.exitCode = Stats.lastDirection;
                }
                GameCanvas.resetInputFlags();
                GameCanvas.isDebugMode = false;
                GameCanvas.cancelButton = null;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeEntry = null;
                Stats.forceMenuDraw = true;
            }
            else if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null && GameCanvas.alertSprite.isFinished()) {
                Stats.bonusMode = false;
                // The right step rises while lastDirection is at most 4, and then goes through the
                // same lock check as the left step.
                if (Stats.baseFlags > 0 && Stats.lastDirection <= 4) {
                    ++Stats.lastDirection;
                }
                if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                    Stats.bonusMode = true;
                }
                else {
                    Stats.exitCode = Stats.lastDirection;
                }
                GameCanvas.resetInputFlags();
                GameCanvas.isPopupTwoOpen = false;
                GameCanvas.alertSprite = null;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeEntry = null;
                Stats.forceMenuDraw = true;
            }
            else if (GameCanvas.confirmFlag && GameCanvas.backButton != null && GameCanvas.backButton.isFinished()) {
                Stats.bonusMode = false;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeEntry = null;
                --Stats.lastDirection;
                GameCanvas.confirmFlag = false;
                GameCanvas.backButton = null;
                if (Stats.baseFlags == 0) {
                    Stats.puzzleCounter = Stats.initialMode;
                    Stats.firstFrame = true;
                    Stats.exitCode = 0;
                    Stats.dialogLayerActive = true;
                    Stats.endSprite.play(4, -1);
                }
            }
            // While points remain, the method stops here. Only the bonus-mode completions above
            // are applied on this update, and the return check below is skipped.
            if (Stats.bonus > 0) {
                return;
            }
        }
        else if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null && GameCanvas.cancelButton.isFinished()) {
            if (Stats.baseFlags > -1 && Stats.lastDirection > 2) {
                --Stats.lastDirection;
            }
            if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                Stats.bonusMode = true;
            }
            else {
                Stats.exitCode = Stats.lastDirection;
            }
            GameCanvas.isDebugMode = false;
            GameCanvas.cancelButton = null;
            GameCanvas.isFirstRun = true;
            GameCanvas.activeEntry = null;
            Stats.forceMenuDraw = true;
        }
        else if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null && GameCanvas.alertSprite.isFinished()) {
            if (Stats.baseFlags > 0 && Stats.lastDirection <= 4) {
                ++Stats.lastDirection;
            }
            if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                Stats.bonusMode = true;
            }
            else {
                Stats.exitCode = Stats.lastDirection;
            }
            GameCanvas.resetInputFlags();
            GameCanvas.isPopupTwoOpen = false;
            GameCanvas.alertSprite = null;
            GameCanvas.isFirstRun = true;
            GameCanvas.activeEntry = null;
            Stats.forceMenuDraw = true;
        }
        // A finished return animation restores puzzleCounter, sets exitCode to 0 and restarts
        // endSprite on sequence 4. It then clears the return state so a new press can start again.
        if (GameCanvas.returnAnim != null && GameCanvas.returnAnim.isFinished() && GameCanvas.returnAnimActive) {
            Stats.puzzleCounter = Stats.initialMode;
            Stats.firstFrame = true;
            Stats.exitCode = 0;
            Stats.dialogLayerActive = true;
            Stats.endSprite.play(4, -1);
            GameCanvas.returnAnimActive = false;
            GameCanvas.returnAnim = null;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }
    }

/**
 * Runs the result phase of a puzzle level one frame at a time, and keeps all the puzzle state it
 * reads in static fields. When GameCanvas.isFirstRun is raised, updatePuzzle rebuilds the touch
 * buttons for either the normal layout or the retry menu. On each frame after that it lowers the
 * banner, counts stateTimer once the banner is gone, and tests the puzzle chosen by puzzleKind
 * against its win rule. On success it drains puzzleReward into score, and it finally either
 * starts the next level or opens the retry menu. State is shared with GameCanvas through its
 * static flags, buttons and animators, and with the LevelData tables the checks compare against.
 * Moving on always means calling startLevel and raising GameCanvas.isFirstRun, so the buttons are
 * rebuilt on the next frame.
 */
    /**
     * The win rule runs only while this is set and forceSolved is not. Nothing in the check branch
     * clears it, so the rule is re-evaluated every frame until resultShown. Whenever it is false
     * the else branch marks the puzzle solved.
     */
    private static boolean checkPending;
    private static boolean menuOpen;
    /**
     * Set to true before startLevel on the restart paths, and set to false after startLevel when
     * the retry menu's other choice finishes.
     */
    private static boolean retrying;
    private static int touchStartX;
    private static int touchStartY;
    private static int selectedIndex;
    private static Actor[] extraSprites;
    /**
     * When set, the check is skipped, the puzzle counts as solved, and both this flag and
     * checkPending are cleared in the same frame.
     */
    private static boolean forceSolved;
    private static boolean waiting;
    private static int tickCount;
    /**
     * Failed attempts per level, indexed by level. The key-or-touch path on the result view caps
     * an entry at 3, while the earlier touch path raises it without a cap.
     */
    public static int[] failCounts = new int[100];
    /**
     * Once set, the check, scoring and advance logic is skipped, and only the continue or retry
     * input at the end of updatePuzzle is handled.
     */
    private static boolean resultShown;
    /**
     * Chooses the two-button retry layout when buttons are rebuilt, and routes input to buttons
     * 309 and 354.
     */
    private static boolean retryMenuShown;
    /**
     * Actor index where the puzzleKind 22 walk starts; hintCount picks the row of
     * LevelData.branchTables to match against.
     */
    private static int sequenceHead;
    private static int[] cellOrder;
    private static int turnCount;
    private static int pathVariant;
    private static int cellSize;
    /**
     * Colour per region for puzzleKind 33; a null map counts as not solved.
     *
	 * One counter per edge of LevelData.arcPaths[endX], raised for each accepted cut that crosses
	 * that edge.
	 */
    private static int[] colorMap;

    /**
     * Advances the result phase by one frame. It must be called once per frame, because
     * stateTimer, bannerHeight and the time drain all count frames rather than milliseconds.
     */
    private static void updatePuzzle() {
        // Rebuilds the button layout when asked. The paths below that restart a level or open the
        // retry menu raise isFirstRun, so this block runs on the following frame.
        if (GameCanvas.isFirstRun) {
            GameCanvas.setPendingState(-1, -3, false);
            firstFrame = true;
            GameCanvas.clearTouchZones();
            // The full-screen button is registered first, before the layout-specific ones.
            GameCanvas.addTouchZone(0, 0, 640, 360, 213);
            // The retry menu offers buttons 309 and 354, while the normal layout has 202, 351 and
            // two area buttons with ids 0 and 1.
            if (retryMenuShown) {
                GameCanvas.addTouchZone(182, 190, 85, 60, 309);
                GameCanvas.addTouchZone(372, 190, 85, 60, 354);
            } else {
                GameCanvas.addTouchZone(538, 302, 95, 70, 202);
                GameCanvas.addTouchZone(0, 302, 95, 70, 351);
                GameCanvas.addTouchZone(0, 0, 640, 300, 0);
                GameCanvas.addTouchZone(95, 300, 450, 60, 1);
            }
            // Added in both layouts; touches on id 201 are excluded from every advance test below.
            GameCanvas.addTouchZone(0, 0, 105, 60, 201);
            // Resetting the bonus, retry flag and banner here lets each rebuilt view start its
            // timing afresh.
            bonusActive = false;
            retrying = false;
            bannerHeight = 0;
            GameCanvas.isFirstRun = false;
        }
        // Lowers the banner by 6 each frame and clamps it at zero, so from 30 it settles after
        // five frames (24, 18, 12, 6, 0).
        if ((bannerHeight -= 6) < 0) {
            bannerHeight = 0;
        }
        // stateTimer stays frozen while the banner is moving, so every threshold below counts from
        // the moment it settles.
        if (bannerHeight == 0) {
            stateTimer++;
        }
        // Only one of the two animator pairs advances, chosen by the current outcome.
        if (solved) {
            if (bannerHeight == 0) {
                buttonsB[0].sprite.update(GameCanvas.frameDelta);
                buttonsC[0].sprite.update(GameCanvas.frameDelta);
            }
        } else {
            if (bannerHeight == 0) {
                buttonsB[1].sprite.update(GameCanvas.frameDelta);
            }
            if (bannerHeight == 0) {
                buttonsC[1].sprite.update(GameCanvas.frameDelta);
            }
        }
        // Read once here, so the same key also serves the continue test at the end of the frame.
        int key = GameCanvas.findFirstReleasedKey();
        if (!resultShown) {
            // The else branch also runs whenever checkPending is false, so a puzzle with no
            // pending check is treated as solved.
            if (!forceSolved && checkPending) {
                // Labelled so that loops inside a case can leave the whole switch with break
                // check. A plain break inside a loop ends only that loop and falls to the
                // statement after it.
                check: switch (puzzleKind) {
                    case 1:
                        switch (inputMode) {
                            case 0:
                                if (expectedValue == levelCols) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                break;
                            case 1:
                                // Example: digits 1, 2, 0, 5 give 1*1000 + 2*100 + 0*10 + 5 =
                                // 1205.
                                if (cellIndex[0] * 1000 + cellIndex[1] * 100 + cellIndex[2] * 10
                                        + cellIndex[3] == levelCols) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        {
                            // Variant 1 is judged by slot positions. The other variants are judged
                            // by outline overlap and allPiecesInside further down.
                            if (animStep == 1) {
                                int matched = 0;
                                int x4 = 0;
                                int y4 = 0;
                                int x5 = 0;
                                int y5 = 0;
                                int angle4 = 0;
                                int angle5 = 0;
                                int angle1 = 0;
                                int angle2 = 0;
                                int x1 = 0;
                                int y1 = 0;
                                int x2 = 0;
                                int y2 = 0;
                                if (animStep < 3) {
                                    // Each piece is tried against every target slot of its own
                                    // row, stored as x, y pairs. Example: a slot at (100, 40) is
                                    // shifted to y 51 and accepts x from 90 to 110 and y from 41
                                    // to 61, because both bounds are strict.
                                    for (int piece = 0; piece < LevelData.levelTables[animStep].length; piece++) {
                                        for (int slot = 0; slot < LevelData.levelTables[animStep][piece].length / 2; slot++) {
                                            int targetX = LevelData.levelTables[animStep][piece][slot << 1];
                                            int targetY = LevelData.levelTables[animStep][piece][(slot << 1) + 1] + 11;
                                            int targetAngle = LevelData.animationFrames[animStep][piece][slot];
                                            // A type 0 piece accepts any rotation that is a
                                            // multiple of 90, while other types need the exact
                                            // stored angle; the first matching slot counts and
                                            // ends the slot loop.
                                            if (buttonsA[piece].posX > targetX - 11 && buttonsA[piece].posX < targetX + 11
                                                    && buttonsA[piece].posY > targetY - 11 && buttonsA[piece].posY < targetY + 11
                                                    && (buttonsA[piece].kind == 0 ? buttonsA[piece].flags % 90 == 0
                                                            : buttonsA[piece].flags == targetAngle)) {
                                                matched++;
                                                break;
                                            }
                                        }
                                        // Remembers the rotation and position of the last piece of
                                        // types 1, 2, 4 and 5 for the pairwise test after the
                                        // loop.
                                        if (buttonsA[piece].kind == 1) {
                                            angle1 = buttonsA[piece].flags;
                                            x1 = buttonsA[piece].posX;
                                            y1 = buttonsA[piece].posY;
                                        }
                                        if (buttonsA[piece].kind == 2) {
                                            angle2 = buttonsA[piece].flags;
                                            x2 = buttonsA[piece].posX;
                                            y2 = buttonsA[piece].posY;
                                        }
                                        if (buttonsA[piece].kind == 4) {
                                            angle4 = buttonsA[piece].flags;
                                            x4 = buttonsA[piece].posX;
                                            y4 = buttonsA[piece].posY;
                                        }
                                        if (buttonsA[piece].kind == 5) {
                                            angle5 = buttonsA[piece].flags;
                                            x5 = buttonsA[piece].posX;
                                            y5 = buttonsA[piece].posY;
                                        }
                                    }
                                    // At least seven pieces must sit on one of their slots,
                                    // otherwise the case ends unsolved here.
                                    if (matched < 7) {
                                        solved = false;
                                        break;
                                    }
                                    // Types 1 and 2 must have different rotations that sum to a
                                    // multiple of 180 (for example 45 and 135 pass, 90 and 90 do
                                    // not). Types 4 and 5 need different rotations, and neither
                                    // pair may share one position.
                                    if ((angle1 + angle2) % 180 != 0 || angle1 == angle2
                                            || angle4 == angle5 && animStep != 2 || x4 == x5 && y4 == y5
                                            || x1 == x2 && y1 == y2) {
                                        solved = false;
                                        break;
                                    }
                                }
                                solved = true;
                                break;
                            }
                            // allPiecesInside is called once here before the overlap scan and again
                            // in the final test; only the second call's result decides the
                            // outcome.
                            allPiecesInside();
                            boolean blocked = false;
                            scan:
                            for (int first = 0; first < 8; first++) {
                                int firstAngle = buttonsA[first].flags;
                                int firstIndex = remapFacing(buttonsA[first].kind);
                                int[] firstShape = LevelData.collisionBoxes[firstIndex][firstAngle / 45];
                                for (int second = 0; second < 8; second++) {
                                    if (first != second) {
                                        int secondAngle = buttonsA[second].flags;
                                        int secondIndex = remapFacing(buttonsA[second].kind);
                                        int[] secondShape = LevelData.collisionBoxes[secondIndex][secondAngle / 45];
                                        boolean overlaps = polygonsOverlap(firstShape, secondShape, buttonsA[first].posX,
                                                buttonsA[first].posY, buttonsA[second].posX, buttonsA[second].posY);
                                        int firstX = buttonsA[first].posX;
                                        int firstY = buttonsA[first].posY;
                                        int secondX = buttonsA[second].posX;
                                        int secondY = buttonsA[second].posY;
                                        // side of each edge of the second shape on which the first piece's origin lies
                                        int[] sides = new int[4];
                                        // Outlines must have 3 or 4 corners, because sides holds
                                        // four entries; the last edge wraps from the final corner
                                        // back to the first.
                                        int corners = secondShape.length >> 1;
                                        for (int corner = 0; corner < corners; corner++) {
                                            int nextCorner = (corner + 1) % corners;
                                            sides[corner] = crossProduct(firstX, firstY,
                                                    secondShape[corner * 2] + secondX, secondShape[corner * 2 + 1] + secondY,
                                                    secondShape[nextCorner << 1] + secondX,
                                                    secondShape[(nextCorner << 1) + 1] + secondY);
                                        }
                                        // The origin counts as inside only when all edge cross
                                        // products share one strict sign, so an origin lying
                                        // exactly on an edge is not a conflict.
                                        boolean inside = corners == 3 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0)
                                                || corners == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0);
                                        // The board outline is placed at piece 7's coordinates,
                                        // and any second piece that overlaps it blocks the
                                        // solution.
                                        boolean hitsBoard = polygonsOverlap(LevelData.outlinePoints[animStep],
                                                secondShape, buttonsA[7].posX, buttonsA[7].posY, buttonsA[second].posX,
                                                buttonsA[second].posY);
                                        if (overlaps || inside || hitsBoard) {
                                            blocked = true;
                                            break scan;
                                        }
                                    }
                                }
                            }
                            // Success needs no conflict from the scan and a true result from
                            // allPiecesInside.
                            if (!blocked && allPiecesInside()) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 3:
                        if (levelCols == chosenOption) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 4:
                        // Example: with levelCols 6, jugVariant 0 needs both amounts to be 6, while
                        // jugVariant 1 needs only amounts[0] to be 6.
                        if (jugVariant == 0 && amounts[0] == levelCols && amounts[1] == levelCols
                                || jugVariant > 0 && amounts[0] == levelCols) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 5:
                        // Any one of several solutions may match. Each entry is {piece, column,
                        // row, rotation} on a 27-pixel grid with a strict 30-pixel tolerance.
                        // Example: {2, 3, 1, 90} needs piece 2 at x 52 to 110, y -2 to 56 and
                        // rotation exactly 90.
                        for (int solution = 0; solution < LevelData.spawnRoutes[magnetTime].length; solution++) {
                            boolean matches = true;
                            for (int entry = 0; entry < LevelData.spawnRoutes[magnetTime][solution].length; entry++) {
                                int[] spec = LevelData.spawnRoutes[magnetTime][solution][entry];
                                if (buttonsA[spec[0]].posX >= spec[1] * 27 + 30
                                        || buttonsA[spec[0]].posX <= spec[1] * 27 - 30
                                        || buttonsA[spec[0]].posY >= spec[2] * 27 + 30
                                        || buttonsA[spec[0]].posY <= spec[2] * 27 - 30
                                        || buttonsA[spec[0]].flags != spec[3]) {
                                    matches = false;
                                    break;
                                }
                            }
                            if (matches) {
                                solved = true;
                                break check;
                            }
                        }
                        solved = false;
                        break;
                    case 6:
                        {
                            // Follows nextActor links from arrowCount, counting the steps taken
                            // before piece 4 is reached. The lane is correct only if piece 4 is
                            // reached after exactly 5 - levelCols steps; for example, levelCols 2
                            // needs 3 steps. Running off the end of the lane means unsolved.
                            int node = arrowCount;
                            int length = 0;
                            while (node != -1) {
                                if (node == 4) {
                                    if (length == 5 - levelCols) {
                                        solved = true;
                                        break check;
                                    }
                                    solved = false;
                                    break check;
                                }
                                if (buttonsA[node].nextActor != null) {
                                    node = buttonsA[node].nextActor.spawnId;
                                } else {
                                    node = -1;
                                }
                                length++;
                            }
                            solved = false;
                            break;
                        }
                    case 7:
                        // puzzleKind 7 never succeeds through the check; only forceSolved or a
                        // cleared checkPending can mark it solved.
                        solved = false;
                        break;
                    case 8:
                        // Slot 4 must hold 5, and the other two pairs must sum to 13 and 12 in
                        // either order (for example 6, 7, 4, 8). The loop repeats the same test,
                        // and a failing test leaves solved as it was rather than setting it false.
                        if (LevelData.zeroSlots5[4] == 5) {
                            for (int attempt = 0; attempt < 4; attempt++) {
                                if (LevelData.zeroSlots5[0] + LevelData.zeroSlots5[1] == 13
                                        && LevelData.zeroSlots5[2] + LevelData.zeroSlots5[3] == 12
                                        || LevelData.zeroSlots5[0] + LevelData.zeroSlots5[1] == 12
                                        && LevelData.zeroSlots5[2] + LevelData.zeroSlots5[3] == 13) {
                                    solved = true;
                                    break;
                                }
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 9:
                        if (barFilled[0] == 1 && barFilled[1] == 1 && barFilled[2] == 1 && barEmptied[0] == 1
                                && barEmptied[1] == 1 && barEmptied[2] == 1) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 10:
                        {
                            // Counts every piece in the lane starting at stackTopPositions[5]; an
                            // empty lane (-1) gives length 0.
                            int node = stackTopPositions[5];
                            int length = 0;
                            while (node != -1) {
                                length++;
                                if (buttonsA[node].nextActor != null) {
                                    node = buttonsA[node].nextActor.spawnId;
                                    continue;
                                }
                                node = -1;
                            }
                            if (length == chainLength) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 11:
                        // no two equal cells may share a row, column or diagonal
                        for (int cell = 1; cell < 25; cell++) {
                            // Cell 0 is never a starting cell, but it is still compared when other
                            // cells scan toward it. Only the diagonal along which column and row
                            // change together is compared, so the other diagonal may repeat
                            // values. Example: cell 7 is column 2, row 1.
                            int col = cell % 5;
                            int row = cell / 5;
                            for (int step = 1; step < 5; step++) {
                                if (col - step >= 0) {
                                    if (board[col][row] == board[col - step][row]) {
                                        solved = false;
                                        break check;
                                    }
                                    if (row - step >= 0 && board[col][row] == board[col - step][row - step]) {
                                        solved = false;
                                        break check;
                                    }
                                }
                                if (col + step < 5) {
                                    if (board[col][row] == board[col + step][row]) {
                                        solved = false;
                                        break check;
                                    }
                                    if (row + step < 5 && board[col][row] == board[col + step][row + step]) {
                                        solved = false;
                                        break check;
                                    }
                                }
                                if (row + step < 5 && board[col][row] == board[col][row + step]) {
                                    solved = false;
                                    break check;
                                }
                                if (row - step >= 0 && board[col][row] == board[col][row - step]) {
                                    solved = false;
                                    break check;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 13:
                        // Pieces 0 and 1 must either both be type 0 or both be non-zero, and the
                        // same holds for pieces 8 and 9.
                        if (buttonsA[0].kind == 0 && buttonsA[1].kind != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[1].kind == 0 && buttonsA[0].kind != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[8].kind == 0 && buttonsA[9].kind != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[9].kind == 0 && buttonsA[8].kind != 0) {
                            solved = false;
                            break;
                        }
                        // Pieces 2 to 7 must not be type 0, and neighbouring non-zero pieces must
                        // differ in type. Reading buttonsA[i + 1] up to i = 11 needs at least 13
                        // pieces.
                        for (int i = 0; i < 12; i++) {
                            if (buttonsA[i].kind == 0 && i > 1 && i < 8) {
                                solved = false;
                                break check;
                            }
                            if (buttonsA[i].kind != 0 && buttonsA[i].kind == buttonsA[i + 1].kind) {
                                solved = false;
                                break check;
                            }
                        }
                        solved = true;
                        break;
                    case 14:
                        for (int row = 0; row < gridSize; row++) {
                            for (int col = 0; col < gridSize; col++) {
                                if (grid[row][col] != 0) {
                                    solved = false;
                                    break check;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 15:
                        // The centre must be 4 and all eight lines must sum to 12, as a row of 3,
                        // 8, 1 does. A failed line sum leaves solved unchanged, while a wrong
                        // centre sets it false.
                        if (magicSquare[4] == 4) {
                            if (magicSquare[0] + magicSquare[1] + magicSquare[2] == 12
                                    && magicSquare[3] + magicSquare[4] + magicSquare[5] == 12
                                    && magicSquare[6] + magicSquare[7] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[3] + magicSquare[6] == 12
                                    && magicSquare[1] + magicSquare[4] + magicSquare[7] == 12
                                    && magicSquare[2] + magicSquare[5] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[4] + magicSquare[8] == 12
                                    && magicSquare[2] + magicSquare[4] + magicSquare[6] == 12) {
                                solved = true;
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 16:
                        if (dialogSelected == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 17:
                        // Every cellValues and cellMarks entry must be 1, and no move may still be
                        // animating.
                        if (cellValues[0] == 1 && cellValues[1] == 1 && cellValues[2] == 1 && cellValues[3] == 1
                                && cellValues[4] == 1 && cellValues[5] == 1 && cellMarks[0] == 1 && cellMarks[1] == 1
                                && cellMarks[2] == 1 && cellMarks[3] == 1 && cellMarks[4] == 1 && cellMarks[5] == 1
                                && !animating) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 18:
                        // The first pauseToken pieces must carry exactly the types listed in
                        // the chosen typeCodes row, in order.
                        for (int i = 0; i < pauseToken; i++) {
                            if (buttonsA[i].kind != LevelData.sequenceB[patternRow][i]) {
                                solved = false;
                                break check;
                            }
                        }
                        hintPanel = null;
                        solved = true;
                        break;
                    case 19:
                        // All four switches in both LevelData switch tables must be 1, no move may
                        // be animating, and the trips may have cost at most 15 in all.
                        if (LevelData.zeroSlots4[0] == 1 && LevelData.zeroSlots4[1] == 1
                                && LevelData.zeroSlots4[2] == 1 && LevelData.zeroSlots4[3] == 1
                                && LevelData.zeroSlots4B[0] == 1 && LevelData.zeroSlots4B[1] == 1
                                && LevelData.zeroSlots4B[2] == 1 && LevelData.zeroSlots4B[3] == 1 && !animating
                                && accumulatedScore <= 15) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 21:
                        {
                            // every inner cell of the 5x5 field must be set
                            boolean allSet = true;
                            // The inner cells are 6 to 8, 11 to 13 and 16 to 18; the outer ring is
                            // ignored.
                            for (int cell = 0; cell < 25; cell++) {
                                if (cell % 5 > 0 && cell % 5 < 4 && cell / 5 > 0 && cell / 5 < 4 && cellFlags[cell] != 1) {
                                    allSet = false;
                                    break;
                                }
                            }
                            if (allSet) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 22:
                        // Each pattern is walked from chainStart while the piece types agree
                        // with it. The chain matches only if the walk runs off the end of the
                        // chain, so an empty chain passes at once, and a pattern must be at least
                        // as long as any chain compared with it.
                        for (int pattern = 0; pattern < LevelData.branchTables[hintCount].length; pattern++) {
                            int node = chainStart;
                            for (int step = 0; node != -1
                                    && buttonsA[node].kind == LevelData.branchTables[hintCount][pattern][step]; step++) {
                                if (buttonsA[node].nextActor != null) {
                                    node = buttonsA[node].nextActor.spawnId;
                                } else {
                                    node = -1;
                                }
                            }
                            if (node == -1) {
                                solved = true;
                                break check;
                            }
                        }
                        solved = false;
                        break;
                    case 23:
                        // The jump count is checked first, so even the right grid fails unless
                        // exactly 16 jumps were made.
                        if (jumpCount != 16) {
                            solved = false;
                            break;
                        }
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (jumpBoard[row][col] != LevelData.lookupB[row][col]) {
                                    solved = false;
                                    break check;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 24:
                        {
                            // Example: patternSize 3 gives a target of 6 for each row, each
                            // column and the single anti-diagonal (row + col == patternSize - 1).
                            int target = patternSize * (patternSize - 1);
                            int[] rowSums = new int[patternSize];
                            int[] colSums = new int[patternSize];
                            int diagonalSum = 0;
                            for (int row = 0; row < patternSize; row++) {
                                for (int col = 0; col < patternSize; col++) {
                                    rowSums[row] += pattern[row][col];
                                    colSums[col] += pattern[row][col];
                                    if (row + col == patternSize - 1) {
                                        diagonalSum += pattern[row][col];
                                    }
                                }
                            }
                            for (int i = 0; i < patternSize; i++) {
                                if (rowSums[i] != target || colSums[i] != target || diagonalSum != target) {
                                    solved = false;
                                    break check;
                                }
                            }
                            solved = true;
                            break;
                        }
                    case 25:
                        // Either of the two accepted layouts counts as solved.
                        if (!checkGroupsA() && !checkGroupsB()) {
                            solved = false;
                            break;
                        }
                        solved = true;
                        break;
                    case 27:
                        // Adjacent counts must differ, adjacent limits must differ, each of the
                        // first four counts must differ from its limit, and both four-entry sums
                        // must equal 8. Example: counts 1, 3, 1, 3 and limits 3, 1, 3, 1 pass,
                        // given fifth entries that differ from the fourth.
                        if (pickupCounts[0] != pickupCounts[1] && pickupCounts[1] != pickupCounts[2]
                                && pickupCounts[2] != pickupCounts[3] && pickupCounts[3] != pickupCounts[4]
                                && pickupLimits[0] != pickupLimits[1] && pickupLimits[1] != pickupLimits[2]
                                && pickupLimits[2] != pickupLimits[3] && pickupLimits[3] != pickupLimits[4]
                                && pickupCounts[0] != pickupLimits[0] && pickupCounts[1] != pickupLimits[1]
                                && pickupCounts[2] != pickupLimits[2] && pickupCounts[3] != pickupLimits[3]
                                && pickupCounts[0] + pickupCounts[1] + pickupCounts[2] + pickupCounts[3]
                                        == pickupLimits[0] + pickupLimits[1] + pickupLimits[2] + pickupLimits[3]
                                && pickupCounts[0] + pickupCounts[1] + pickupCounts[2] + pickupCounts[3] == 8) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 28:
                        // Neighbours in each column must differ, the columns must differ row by
                        // row, and both columns must sum to 6; for example, 1, 2, 1, 2 against 2,
                        // 1, 2, 1 passes.
                        if (colA[0] != colA[1] && colA[1] != colA[2] && colA[2] != colA[3] && colB[0] != colB[1]
                                && colB[1] != colB[2] && colB[2] != colB[3] && colA[0] != colB[0] && colA[1] != colB[1]
                                && colA[2] != colB[2] && colA[3] != colB[3]
                                && colA[0] + colA[1] + colA[2] + colA[3] == colB[0] + colB[1] + colB[2] + colB[3]
                                && colA[0] + colA[1] + colA[2] + colA[3] == 6) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 29:
                        if (blankCount == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 31:
                        // Only a path that has used up its turns (basePage 0) can pass; any
                        // other count falls through to unsolved.
                        if (basePage == 0) {
                            // every inner grid point must lie on the drawn path
                            boolean allCovered = true;
                            points:
                            for (int column = 1; column < gridEdge - 1; column++) {
                                for (int row = 1; row < gridEdge - 1; row++) {
                                    // Example: with an origin of 10 and boardCellSize 20, column 1 sits
                                    // at x = 10 + 20 * 2 = 50.
                                    int pointX = boardOriginX + boardCellSize * (column + 1);
                                    int pointY = boardOriginY + boardCellSize * (row + 1);
                                    boolean onPath = false;
                                    for (int p = 0; p < cellIndexB - 1; p++) {
                                        int startX = mapCells[p][0];
                                        int startY = mapCells[p][1];
                                        int endX = mapCells[p + 1][0];
                                        int endY = mapCells[p + 1][1];
                                        // A zero cross product means the point is collinear with
                                        // the segment. The point must then lie between the
                                        // segment's ends by x, or by y for a vertical segment, and
                                        // segment ends count as covered.
                                        if ((startX - pointX) * (endY - pointY) - (endX - pointX) * (startY - pointY) == 0
                                                && (startX < endX && pointX <= endX && startX <= pointX
                                                || startX > endX && pointX >= endX && startX >= pointX
                                                || startX == endX && (startY > endY && pointY >= endY
                                                || startY < endY && pointY <= endY))) {
                                            onPath = true;
                                            break;
                                        }
                                    }
                                    if (!onPath) {
                                        allCovered = false;
                                        break points;
                                    }
                                }
                            }
                            if (allCovered) {
                                solved = true;
                                break;
                            }
                        }
                        solved = false;
                        break;
                    case 32:
                        if (cellStateA[0] == 1 && cellStateA[1] == 1 && cellStateA[2] == 1 && cellStateA[3] == 1
                                && cellStateA[4] == 1 && cellStateA[5] == 1 && bottomFlags[0] == 1 && bottomFlags[1] == 1
                                && bottomFlags[2] == 1 && bottomFlags[3] == 1 && bottomFlags[4] == 1
                                && bottomFlags[5] == 1 && !animating) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 33:
                        cut: {
                            // For variant 0, each cut must not cross the next one, wrapping from
                            // the last cut to the first; any crossing leaves the cut block
                            // unsolved.
                            if (endX == 0) {
                                for (int p = 0; p < vertexCount; p += 2) {
                                    int nextStart = (p + 2) % vertexCount;
                                    int nextEnd = (p + 3) % vertexCount;
                                    if (segmentsCross(outerPoly[p][0], outerPoly[p][1], outerPoly[p + 1][0],
                                            outerPoly[p + 1][1], outerPoly[nextStart][0], outerPoly[nextStart][1],
                                            outerPoly[nextEnd][0], outerPoly[nextEnd][1])) {
                                        break cut;
                                    }
                                }
                            }
                            // Only three cuts (six points) are judged; any other count stays
                            // unsolved.
                            if (vertexCount == 6) {
                                // each cut line must split the dots in the expected proportion
                                boolean linesValid = true;
                                lines:
                                for (int p = 0; p < vertexCount - 1; p += 2) {
                                    int leftCount = 0;
                                    for (int dot = 0; dot < hitGrid.length; dot++) {
                                        int dotX = hitGrid[dot][0];
                                        int dotY = hitGrid[dot][1];
                                        int startX = outerPoly[p][0];
                                        int startY = outerPoly[p][1];
                                        int endX = outerPoly[p + 1][0];
                                        int endY = outerPoly[p + 1][1];
                                        // The sign of the cross product tells which side of the
                                        // cut a dot lies on; zero means the cut passes through the
                                        // dot, which makes the cuts invalid.
                                        int side = (startX - dotX) * (endY - dotY) - (endX - dotX) * (startY - dotY);
                                        if (side == 0) {
                                            linesValid = false;
                                            break lines;
                                        }
                                        if (side > 0) {
                                            leftCount++;
                                        }
                                    }
                                    // Example: with 9 dots and a side count of 3, either 3 or 6
                                    // dots on the positive side pass.
                                    if (leftCount != LevelData.xIndices[endX]
                                            && leftCount != hitGrid.length - LevelData.xIndices[endX]) {
                                        linesValid = false;
                                        break;
                                    }
                                }
                                if (linesValid) {
                                    // Variant 0 needs colour 2 in every region, variant 1 accepts
                                    // colour 1 or 2, and other variants place no colour rule.
                                    boolean colorsValid = colorMap != null;
                                    if (colorsValid) {
                                        for (int region = 0; region < LevelData.arcPaths[endX].length; region++) {
                                            if (endX == 0) {
                                                if (colorMap[region] != 2) {
                                                    colorsValid = false;
                                                    break;
                                                }
                                            } else if (endX == 1 && colorMap[region] != 2 && colorMap[region] != 1) {
                                                colorsValid = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (colorsValid) {
                                        solved = true;
                                        break check;
                                    }
                                }
                            }
                        }
                        solved = false;
                        break;
                    case 34:
                        {
                            // count the distinct colours in use
                            int groupCount = 0;
                            // Counts a colour when no earlier region holds the same value;
                            // uncoloured regions are skipped. Example: [0, 1, 0, 2] counts indices
                            // 0, 1 and 3, giving 3.
                            if (assigned != null) {
                                for (int i = 0; i < assigned.length; i++) {
                                    if (assigned[i] != -1) {
                                        if (i == 0) {
                                            groupCount++;
                                        }
                                        for (int earlier = 0; earlier < i && assigned[earlier] != assigned[i]; earlier++) {
                                            if (earlier == i - 1) {
                                                groupCount++;
                                            }
                                        }
                                    }
                                }
                            }
                            touching: {
                                // Exactly three colours must be used, and every region must be
                                // coloured. The loop indexes assigned by waypointGroups positions,
                                // so assigned must be at least that long.
                                if (groupCount == 3) {
                                    for (int first = 0; first < LevelData.waypointGroups.length; first++) {
                                        for (int second = first + 1; second < LevelData.waypointGroups.length; second++) {
                                            if (assigned[first] == -1 || assigned[second] == -1) {
                                                solved = false;
                                                break check;
                                            }
                                            if (assigned[first] == assigned[second]) {
                                                int[][] shapeA = LevelData.waypointGroups[first];
                                                int[][] shapeB = LevelData.waypointGroups[second];
                                                // same colour regions must not share an edge
                                                boolean sharesEdge = false;
                                                if (shapeA != null && shapeB != null) {
                                                    edges:
                                                    for (int edgeA = 0; edgeA < shapeA.length; edgeA++) {
                                                        int nextA = (edgeA + 1) % shapeA.length;
                                                        for (int edgeB = 0; edgeB < shapeB.length; edgeB++) {
                                                            int nextB = (edgeB + 1) % shapeB.length;
                                                            // Two edges are shared when both endpoints of A's
                                                            // edge lie on the line through B's edge, and one
                                                            // edge's endpoints both fall within the other's
                                                            // range.
                                                            if (isZeroArea(shapeA[edgeA][0], shapeA[edgeA][1], shapeB[edgeB][0],
                                                                    shapeB[edgeB][1], shapeB[nextB][0], shapeB[nextB][1])
                                                                    && isZeroArea(shapeA[nextA][0], shapeA[nextA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    && (isPointInSegmentBox(shapeA[edgeA][0], shapeA[edgeA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    && isPointInSegmentBox(shapeA[nextA][0], shapeA[nextA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    || isPointInSegmentBox(shapeB[edgeB][0], shapeB[edgeB][1],
                                                                    shapeA[edgeA][0], shapeA[edgeA][1], shapeA[nextA][0],
                                                                    shapeA[nextA][1])
                                                                    && isPointInSegmentBox(shapeB[nextB][0], shapeB[nextB][1],
                                                                    shapeA[edgeA][0], shapeA[edgeA][1], shapeA[nextA][0],
                                                                    shapeA[nextA][1]))) {
                                                                sharesEdge = true;
                                                                break edges;
                                                            }
                                                        }
                                                    }
                                                }
                                                // A shared edge between two regions of the same
                                                // colour leaves the touching block, ending unsolved.
                                                if (sharesEdge) {
                                                    break touching;
                                                }
                                            }
                                        }
                                    }
                                    // Reached only when every pair of regions passed, so success
                                    // is set inside the touching block.
                                    solved = true;
                                    break;
                                }
                            }
                            solved = false;
                            break;
                        }
                    default:
                        break;
                }
            } else {
                // Covers both a forced success and a puzzle with no pending check.
                solved = true;
                forceSolved = false;
                checkPending = false;
            }
            // Plays the success or failure sound mode once, on the first counted frame after the
            // banner settles.
            if (stateTimer == 1) {
                if (solved) {
                    GameCanvas.showDialog(15, false);
                } else {
                    GameCanvas.showDialog(16, false);
                }
            }
            // From frame 40, one time unit per frame moves into score; a touch moves the rest at
            // once and records the frame. Example: with 10 units, frames 40 to 43 move 4 and a
            // touch at 43 adds the remaining 6, so score grows by 10 in total.
            if (solved && stateTimer >= 40 && puzzleReward > 0 && !GameCanvas.recordLoaded) {
                puzzleReward--;
                score++;
                if (GameCanvas.actionPressed) {
                    score += puzzleReward;
                    bonusActive = true;
                    puzzleReward = 0;
                    lastTimeMark = stateTimer;
                }
            }
            // Leaving is allowed 36 frames after the time drain ends without a touch, right after
            // a touch bonus, from frame 41 in training, or exactly at frame 37 when unsolved.
            if (solved && puzzleReward == 0 && !GameCanvas.recordLoaded && !bonusActive
                    && stateTimer >= 36 + lastTimeMark
                    || !GameCanvas.recordLoaded && bonusActive && solved && stateTimer > lastTimeMark
                    || GameCanvas.recordLoaded && solved && stateTimer >= 41 || !solved && stateTimer == 37) {
                advanceReady = true;
            }
            // A touch on button 351 after advanceReady starts the back animation; the result view
            // opens when that animation finishes.
            if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 351
                    && !confirmShown && advanceReady) {
                confirmShown = true;
                (backButton = new Animation(GameCanvas.spriteSheets[76], 0, 0)).play(11, 1);
                backButton.setPosition(0, 302);
                GameCanvas.showNotice(17);
                GameCanvas.refresh();
            }
            if (confirmShown) {
                backButton.update(GameCanvas.frameDelta);
            }
            // These thresholds are one frame later than the advanceReady rule, so the outcome is
            // committed only after advanceReady has had a frame to take effect.
            if (solved && puzzleReward == 0 && (!GameCanvas.recordLoaded && !bonusActive && solved
                    && stateTimer > 36 + lastTimeMark
                    || !GameCanvas.recordLoaded && bonusActive && solved && stateTimer > lastTimeMark)
                    || !solved && stateTimer > 41 || GameCanvas.recordLoaded && solved && stateTimer > 38) {
                // A finished button-351 animation opens the result view: the banner restarts at 30
                // and stateTimer restarts at 0.
                if (confirmShown && backButton != null && backButton.isFinished()) {
                    bannerHeight = 30;
                    resultShown = true;
                    advanceReady = false;
                    stateTimer = 0;
                    confirmShown = false;
                    backButton = null;
                } else if (GameCanvas.actionPressed && GameCanvas.activeEntry != null
                        && GameCanvas.activeEntry.code != 351 && GameCanvas.activeEntry.code != 201) {
                    if (!solved) {
                        failCounts[level]++;
                        resultShown = true;
                        advanceReady = false;
                        retryMenuShown = true;
                        // For levels listed by isListedSprite, unless the level is from the picker
                        // (levelFromPicker), a failure restarts it at once instead of showing the
                        // retry menu.
                        if (isListedSprite(level) && !GameCanvas.levelFromPicker) {
                            retrying = true;
                            startLevel();
                            retryMenuShown = false;
                            resultShown = false;
                            GameCanvas.isFirstRun = true;
                        }
                    } else {
                        advanceReady = false;
                        startLevel();
                    }
                    // Raising isFirstRun rebuilds the buttons next frame, and clearing touchedButton
                    // keeps this touch from being handled again.
                    GameCanvas.isFirstRun = true;
                    GameCanvas.activeEntry = null;
                }
            }
        }
        if (retryMenuShown) {
            // Each retry button starts its one-shot animation only once; fadeFlag and confirmFlag
            // block repeats while the animation plays.
            if (GameCanvas.actionPressed && GameCanvas.activeEntry != null
                    && (GameCanvas.activeEntry.code == 309 && !GameCanvas.fadeFlag
                    || GameCanvas.activeEntry.code == 354 && !GameCanvas.confirmFlag)) {
                if (GameCanvas.activeEntry.code == 309) {
                    GameCanvas.fadeFlag = true;
                    (GameCanvas.backgroundSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0)).play(40, 1);
                    GameCanvas.backgroundSprite.setPosition(206, 190);
                } else if (GameCanvas.activeEntry.code == 354) {
                    GameCanvas.confirmFlag = true;
                    (GameCanvas.backButton = new Animation(GameCanvas.spriteSheets[0], 0, 0)).play(41, 1);
                    GameCanvas.backButton.setPosition(372, 190);
                }
                GameCanvas.refresh();
            }
            if (GameCanvas.fadeFlag) {
                GameCanvas.backgroundSprite.update(GameCanvas.frameDelta);
            }
            if (GameCanvas.confirmFlag) {
                GameCanvas.backButton.update(GameCanvas.frameDelta);
            }
            // When the 309 animation ends, the level restarts with retrying set before startLevel
            // runs, and store mode 17 is shown.
            if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null && GameCanvas.backgroundSprite.isFinished()) {
                retrying = true;
                startLevel();
                GameCanvas.fadeFlag = false;
                GameCanvas.backgroundSprite = null;
                GameCanvas.isFirstRun = true;
                GameCanvas.showNotice(17);
            }
            // When the 354 animation ends, startLevel runs with retrying cleared afterwards, and
            // store mode 18 is shown.
            if (GameCanvas.confirmFlag && GameCanvas.backButton != null && GameCanvas.backButton.isFinished()) {
                startLevel();
                GameCanvas.confirmFlag = false;
                GameCanvas.backButton = null;
                retrying = false;
                GameCanvas.isFirstRun = true;
                GameCanvas.showNotice(18);
                return;
            }
        } else if ((key == 11 || key == 5 || GameCanvas.actionPressed && GameCanvas.activeEntry != null
                && GameCanvas.activeEntry.code >= 0 && GameCanvas.activeEntry.code != 201) && resultShown
                && stateTimer > 5) {
            if (!solved) {
                failCounts[level]++;
                // This path caps the failure count for the level at 3.
                if (failCounts[level] > 3) {
                    failCounts[level] = 3;
                }
                retryMenuShown = true;
                if (isListedSprite(level) && !GameCanvas.levelFromPicker) {
                    retrying = true;
                    startLevel();
                    retryMenuShown = false;
                    GameCanvas.isFirstRun = true;
                }
            } else {
                startLevel();
            }
            GameCanvas.isFirstRun = true;
            GameCanvas.activeEntry = null;
        }
    }

/*
 * Runs the layout, drag-and-drop and drawing for several small puzzle screens that share one
 * static array of sprites, buttonsA, whose entries are also chained into rows through prevActor
 * and nextActor. A reset method places sprites, links them and clears the shared selection
 * fields. An update method reads GameCanvas pointer state to lift one sprite out of its row, move
 * it with clamped coordinates and relink it at the drop position. It then slides every linked
 * sprite a few pixels toward its slot. A finished pending transition triggers a fresh reset, and
 * the draw methods paint the result, with lifted or highlighted sprites drawn last.
 */

/**
 * All state is static and no method here creates buttonsA, so it must already hold a sprite for
 * every index these methods reach before any reset, update or draw runs.
 */

    /**
     * Copies columns 1 to 3 of each of the first panelCount hotspotRects rows into position and
     * flags, then chains the buttons in index order.
     */
    private static void resetButtons() {
        for(int i = 0; i < panelCount; ++i) {
            buttonsA[i].posX = LevelData.hotspotRects[i][1];
            buttonsA[i].posY = LevelData.hotspotRects[i][2];
            buttonsA[i].flags = LevelData.hotspotRects[i][3];
        }

        // Links neighbours with null ends; for panelCount 3 this gives 0 <-> 1 <-> 2, and
        // panelCount 1 leaves a single unlinked button.
        for(int i = 0; i < panelCount; ++i) {
            if(i == panelCount - 1) {
                buttonsA[i].nextActor = null;
            } else {
                buttonsA[i].nextActor = buttonsA[i + 1];
            }

            if(i == 0) {
                buttonsA[i].prevActor = null;
            } else {
                buttonsA[i].prevActor = buttonsA[i - 1];
            }
        }

        topPiece = 0;
        draggedPiece = -1;
        selectedPiece = -1;
        dirty = false;
    }

    /**
     * Tests whether any edge of the first polygon crosses any edge of the second.
     * Coordinate pairs are [x,y,x,y,...] arrays, shifted by the given offsets.
     */
    private static boolean polygonsOverlap(int[] poly1, int[] poly2,
                                           int ox1, int oy1, int ox2, int oy2) {
        // Vertex counts are half the array lengths, so an empty array gives no edges and the
        // method returns false.
        int verticesA = poly1.length >> 1;
        int verticesB = poly2.length >> 1;
        for (int a = 0; a < verticesA; a++) {
            // The modulo wraps the last vertex back to the first, so the closing edge is tested
            // too; with 4 vertices, edge 3 runs from vertex 3 to vertex 0.
            int nextA = (a + 1) % verticesA;
            for (int b = 0; b < verticesB; b++) {
                int nextB = (b + 1) % verticesB;
                if (segmentsCross(
                    poly1[(a << 1)]      + ox1, poly1[(a << 1) + 1]      + oy1,
                    poly1[(nextA << 1)]     + ox1, poly1[(nextA << 1) + 1]     + oy1,
                    poly2[(b << 1)]      + ox2, poly2[(b << 1) + 1]      + oy2,
                    poly2[(nextB << 1)]     + ox2, poly2[(nextB << 1) + 1]     + oy2
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a value from 0 to 6 to a frame column; any other value gives 0.
     */
    private static int remapFacing(int facing) {
        // Values 1 and 2 share column 2, and 4 and 5 share column 4; negative values and values
        // above 6 get 0, the same as 3.
        if (facing == 0)       return 3;
        if (facing == 1 || facing == 2) return 2;
        if (facing == 4 || facing == 5) return 4;
        if (facing == 3)       return 0;
        if (facing == 6)       return 1;
        return 0;
    }

    /**
     * Counts the pairs of piece (of the first 8) and region of pathSegments[animStep],
     * shifted by the position of piece 7, where the piece lies strictly inside the region.
     * Returns true when that count is exactly 7.
     */
    private static boolean allPiecesInside()
    {
        // side is reused for every region; only its first nv entries are written and then read for
        // the current region.
        int[] side = new int[8];
        int count = 0;

        for (int p = 0; p < 8; p++)
        {
            int px = buttonsA[p].posX;
            int py = buttonsA[p].posY;

            for (int r = 0; r < LevelData.pathSegments[animStep].length; r++)
            {
                int nv = LevelData.pathSegments[animStep][r].length >> 1;
                int[] coords = LevelData.pathSegments[animStep][r];

                for (int v = 0; v < nv; v++)
                {
                    int va = (v + 1) % nv;

                    // Region vertices are offset by piece 7's position, so the regions move with
                    // that piece; each edge result is then reduced to its sign.
                    side[v] = crossProduct(px, py,
                            coords[(v << 1)]     + buttonsA[7].posX,
                            coords[(v << 1) + 1] + buttonsA[7].posY,
                            coords[(va << 1)]    + buttonsA[7].posX,
                            coords[(va << 1) + 1]+ buttonsA[7].posY);

                    if      (side[v] > 0) side[v] = 1;
                    else if (side[v] < 0) side[v] = -1;
                }

                // A piece counts only when every edge gives the same nonzero sign, in either
                // winding; a piece exactly on an edge gives 0 and is not counted. Regions with
                // other than 3, 4 or 7 vertices never count.
                if (nv == 3
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0))
                {
                    count++;
                }
                else if (nv == 4
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0 && side[3] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0 && side[3] < 0))
                {
                    count++;
                }
                else if (nv == 7
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0
                            && side[3] > 0 && side[4] > 0 && side[5] > 0 && side[6] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0
                            && side[3] < 0 && side[4] < 0 && side[5] < 0 && side[6] < 0))
                {
                    count++;
                }
            }
        }

        // Pairs are counted, not pieces: seven pieces each inside one region gives true, but a
        // piece inside two regions adds two, so eight pairs gives false.
        return count == 7;
    }

    private static void resetHitIndex() {
        // -1 marks that no entry is held.
        chosenOption = -1;
        dirty = false;
    }

    private static void resetPlacement() {
        // amounts[0] restarts from the first value of the gridSizes row for jugVariant; the other
        // two amounts restart at zero.
        amounts[0] = LevelData.gridSizes[jugVariant][0];
        amounts[1] = 0;
        amounts[2] = 0;
        tappedJug = -1;
        pourCount = 0;
        // The -1 test stops the menuPositions lookup from indexing row -1 when no entry is held.
        if (liftedJug != -1) {
            LevelData.menuPositions[liftedJug][1] = 192;
            liftedJug = -1;
        }

        // Rows 0 to 2 of menuPositions always get their y value put back to 192, whichever row
        // liftedJug held.
        for (int i = 0; i < 3; ++i) {
            LevelData.menuPositions[i][1] = 192;
        }

        dirty = false;
    }

    /**
     * Copies the sprite blockCount places ahead onto each of the first blockCount slots, so
     * buttonsA must hold at least twice blockCount sprites, then clears every selection index.
     */
    private static void shiftColumns() {
        for(int i = 0; i < blockCount; ++i) {
            buttonsA[i].posX = buttonsA[i + blockCount].posX;
            buttonsA[i].posY = buttonsA[i + blockCount].posY;
            buttonsA[i].flags = buttonsA[i + blockCount].flags;
        }

        draggedBlock = -1;
        lastBlock = -1;
        previousBlock = -1;
        moveCount = 0;
        limitWarningActive = false;
        warningTimer = 0;
        hasMoved = false;
        dirty = false;
    }

    private static void drawButton(int index, int drawX, int drawY) {
        int frameIndex = 0;
        // Flags 0 to 5 pick a base frame; any other flags value leaves frame 0.
        switch(buttonsA[index].flags) {
        case 0:
            frameIndex = 15;
            break;
        case 1:
            frameIndex = 18;
            break;
        case 2:
            frameIndex = 21;
            break;
        case 3:
            frameIndex = 24;
            break;
        case 4:
            frameIndex = 31;
            break;
        case 5:
            frameIndex = 34;
            break;
        }

        // Type 1 adds 2 and otherwise the highlighted button adds 1, so a highlighted type-0
        // button with flags 1 uses frame 19.
        if(buttonsA[index].kind == 1) {
            frameIndex += 2;
        } else if(draggedBlock == index) {
            ++frameIndex;
        }

        // The highlighted button follows highlightY and leverState minus comboCount instead of its
        // own position; highlightY goes in the argument that takes posX in the other branch.
        if(draggedBlock == index) {
            int posY = highlightY;
            int posX = leverState - comboCount;
            // The lower bounds depend on flags 0 versus the rest; for flags 0, a highlightY of 3
            // is raised to 7 and drawn at 9.
            if(posY < (buttonsA[draggedBlock].flags == 0 ? 7 : 37)) {
                posY = buttonsA[draggedBlock].flags == 0 ? 7 : 37;
            }

            if(posY >= 788) {
                posY = 788;
            }

            if(posX < (buttonsA[draggedBlock].flags == 0 ? 30 : 0)) {
                posX = buttonsA[draggedBlock].flags == 0 ? 30 : 0;
            }

            buttonsA[index].sprite.frames.drawFrame(GameCanvas.screenGraphics, frameIndex, posY + 2, posX + 82, 0);
        } else {
            buttonsA[index].sprite.frames.drawFrame(GameCanvas.screenGraphics, frameIndex, 2 + buttonsA[index].posX, 82 + buttonsA[index].posY, 0);
        }
    }

    private static void drawSelection() {
        // Paint order decides overlap: the plain buttons come first, then previousBlock, then
        // lastBlock, and the highlighted button last, so each later one covers the earlier ones.
        GameCanvas.setClipRect(0, 0, 640, 360);
        for(int i = 0; i < blockCount; ++i) {
            if(lastBlock != i && previousBlock != i) {
                drawButton(i, 2, 82);
            }
        }

        if(previousBlock != -1) {
            drawButton(previousBlock, 2, 82);
        }

        if(lastBlock != -1) {
            drawButton(lastBlock, 2, 82);
        }

        if(draggedBlock != -1) {
            drawButton(draggedBlock, 2, 82);
            // The highlight overlay uses the unclamped highlightY and leverState, so it can sit
            // apart from the clamped button drawn just before it.
            GameCanvas.setDrawColor(-61681);
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 64, highlightY + 2, leverState + 82, 0);
        }
    }

    private static void resetButtonLayout() {
        int bossReached;
        for(bossReached = 0; bossReached < 5; ++bossReached) {
            // Slots 0 to 3 start on the row at x 195, 273, 351 and 429 with y 255; slot 4 is moved
            // to its home spot at 326, 187.
            buttonsA[bossReached].posX = 195 + bossReached * 78;
            buttonsA[bossReached].posY = 255;
            if(bossReached == 4) {
                buttonsA[bossReached].posX = 326;
                buttonsA[bossReached].posY = 187;
                buttonsA[bossReached].sprite.play(1, -1);
            }
        }

        // Only slots 0 to 3 are chained here, with slot 0 as head, so slot 4 starts outside the
        // row.
        for(bossReached = 0; bossReached < 4; ++bossReached) {
            if(bossReached == 3) {
                buttonsA[3].nextActor = null;
            } else {
                buttonsA[bossReached].nextActor = buttonsA[bossReached + 1];
            }

            if(bossReached == 0) {
                buttonsA[0].prevActor = null;
            } else {
                buttonsA[bossReached].prevActor = buttonsA[bossReached - 1];
            }
        }

        // Head of the row returns to slot 0, and no slot is dragged.
        arrowCount = 0;
        bombCount = -1;
        poisoned = false;
        dirty = false;
    }

    private static void updateButtons() {
        for(int i = 0; i < 5; ++i) {
            // Slot 4 goes back to animation state 1 when it is in state 2 and resting at a row
            // height (255) or its home height (187).
            if(i == 4 && buttonsA[i].sprite.getFrame() == 2 && (buttonsA[i].posY == 255 || buttonsA[i].posY == 187)) {
                buttonsA[i].sprite.play(1, -1);
            }

            buttonsA[i].sprite.setPosition(buttonsA[i].posX, buttonsA[i].posY);
            buttonsA[i].sprite.update(GameCanvas.frameDelta);
        }

        // A pick starts when GameCanvas.hasLeftArrow is set and the active button has code 319; slot 4 then
        // jumps to the pointer, 45 pixels above it.
        if(GameCanvas.hasLeftArrow && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 319) {
            dirty = true;
            int dragX = GameCanvas.pointerX;
            int dragY = GameCanvas.pointerY;
            bombCount = 4;
            poisoned = false;
            buttonsA[bombCount].posX = dragX;
            buttonsA[bombCount].posY = dragY - 45;
            GameCanvas.activeEntry = null;
            // Unlink the picked slot from the row.
            if(buttonsA[bombCount].prevActor != null) {
                if(buttonsA[bombCount].nextActor != null) {
                    buttonsA[bombCount].prevActor.nextActor = buttonsA[bombCount].nextActor;
                    buttonsA[bombCount].nextActor.prevActor = buttonsA[bombCount].prevActor;
                } else {
                    buttonsA[bombCount].prevActor.nextActor = null;
                }
            } else if(buttonsA[bombCount].nextActor != null) {
                buttonsA[bombCount].nextActor.prevActor = null;
                arrowCount = buttonsA[bombCount].nextActor.spawnId;
            }

            buttonsA[4].sprite.play(2, -1);
        }

        int targetX;
        int step;
        // While GameCanvas.dragActive is set the dragged slot follows the pointer, 30 pixels above it, with x
        // clamped to 156..449.
        if(GameCanvas.dragActive && bombCount != -1) {
            int dragX = GameCanvas.pointerX;
            int dragY;
            // Above y 195 only a floor of 167 applies; otherwise y is held to 195..333, because
            // dragY - 60 >= 273 means dragY >= 333, for example 400 becomes 333 and posY 303.
            if((dragY = GameCanvas.pointerY) < 195) {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                if(dragY <= 167) {
                    dragY = 167;
                }

            } else {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                if(dragY <= 195) {
                    dragY = 195;
                } else if(dragY - 60 >= 273) {
                    dragY = 333;
                }
            }

            buttonsA[bombCount].posX = dragX;
            buttonsA[bombCount].posY = dragY - 30;
            GameCanvas.activeEntry = null;
        }

        // When GameCanvas.actionPressed is set the drag ends: a drop at y 195 or lower inserts slot 4 into the
        // row, and any higher drop sends it home.
        if(GameCanvas.actionPressed && bombCount != -1) {
            int dragX = GameCanvas.pointerX - 15;
            int dragY;
            if((dragY = GameCanvas.pointerY) >= 195) {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                buttonsA[bombCount].posX = dragX;
                buttonsA[bombCount].posY = 255;
                poisoned = true;
                targetX = 0;
                step = arrowCount;

                // Insert slot 4 into the row at the dropped position.
                while(step != -1) {
                    // The insertion position is (dragX - 117) / 78: dragX 300 gives 183 / 78 = 2,
                    // so slot 4 goes before the third linked slot; inserting before the head makes
                    // slot 4 the new head.
                    if(targetX == (dragX - 117) / 78) {
                        if(buttonsA[step].prevActor != null) {
                            buttonsA[step].prevActor.nextActor = buttonsA[4];
                            buttonsA[4].prevActor = buttonsA[step].prevActor;
                            buttonsA[4].nextActor = buttonsA[step];
                            buttonsA[step].prevActor = buttonsA[4];
                        } else {
                            arrowCount = 4;
                            buttonsA[4].prevActor = null;
                            buttonsA[4].nextActor = buttonsA[step];
                            buttonsA[step].prevActor = buttonsA[4];
                        }
                        break;
                    }

                    if(buttonsA[step].nextActor != null) {
                        step = buttonsA[step].nextActor.spawnId;
                    } else {
                        // When the walk runs off the tail before reaching that position, slot 4 is
                        // appended as the last slot.
                        buttonsA[4].prevActor = buttonsA[step];
                        buttonsA[4].nextActor = null;
                        buttonsA[step].nextActor = buttonsA[4];
                        step = -1;
                    }

                    ++targetX;
                }
            } else {
                buttonsA[bombCount].posX = 326;
                buttonsA[bombCount].posY = 187;
            }

            bombCount = -1;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        } else if(!GameCanvas.hasLeftArrow && bombCount != -1) {
            buttonsA[bombCount].posX = 326;
            buttonsA[bombCount].posY = 187;
            bombCount = -1;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }

        // A finished pending transition rebuilds the layout from resetButtonLayout and drops any
        // active button.
        if(transitionPending && transition != null && transition.isFinished()) {
            resetButtonLayout();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }

        // Slide each slot of the row toward its place, 3 pixels per call.
        int finalX;
        // Each linked slot moves 3 pixels per call toward finalX + position * 78 and snaps once
        // within 3: posX 200 aiming at 195 goes to 197, then to 195.
        step = arrowCount;
        targetX = 0;
        if(poisoned) {
            finalX = 137;
        } else {
            finalX = 195;
        }

        while(step != -1) {
            if(buttonsA[step].posX - (finalX + targetX * 78) > 3) {
                buttonsA[step].posX = buttonsA[step].posX - 3;
            } else if(finalX + targetX * 78 - buttonsA[step].posX > 3) {
                buttonsA[step].posX = buttonsA[step].posX + 3;
            } else {
                buttonsA[step].posX = finalX + targetX * 78;
            }

            if(buttonsA[step].nextActor != null) {
                step = buttonsA[step].nextActor.spawnId;
            } else {
                step = -1;
            }

            ++targetX;
        }
    }

    private static void drawBackground() {
        int i;
        // The one-time draws, including labels " 5" down to " 1" starting at x 136 and y 281, use
        // GameCanvas.screenGraphics as it stands on entry.
        if(firstFrame) {
            firstFrame = false;

            GameCanvas.spriteSheets[89].drawFrame(GameCanvas.screenGraphics, 11, 326, 149, 0);
            GameCanvas.spriteSheets[89].drawFrame(GameCanvas.screenGraphics, 12, 336, 248, 0);

            for(i = 0; i < 5; ++i) {
                GameCanvas.drawText(123, 0, new StringBuffer().append(" ").append(5 - i).toString(), 195 + i * 78 - 39 - 20, 281, 17);
            }

        }

        // From here GameCanvas.screenGraphics points at this class's graphics, which must be non-null;
        // the background and the five slot frames are drawn over it on every call.
        GameCanvas.screenGraphics = graphics;
        graphics.drawImage(background, 0, 0, 0);
        for(i = 0; i < 5; ++i) {
            buttonsA[i].sprite.draw();
        }
    }

    private static void resetColumns() {
        int i;
        // The first frostTime columns are spaced beamCount apart from pressFrames at y 135, take
        // their types from the pairTable row for hintCount, and get serial set to their index.
        for(i = 0; i < frostTime; ++i) {
            buttonsA[i].posX = pressFrames + beamCount * i;
            buttonsA[i].posY = 135;
            buttonsA[i].kind = LevelData.pairTable[hintCount][i];
            buttonsA[i].spawnId = i;
        }

        // Chains columns in index order with null ends and makes column 0 the head.
        for(i = 0; i < frostTime; ++i) {
            if(i == frostTime - 1) {
                buttonsA[i].nextActor = null;
            } else {
                buttonsA[i].nextActor = buttonsA[i + 1];
            }

            if(i == 0) {
                buttonsA[i].prevActor = null;
            } else {
                buttonsA[i].prevActor = buttonsA[i - 1];
            }
        }

        chainStart = 0;
        cellY = -1;
        frozen = false;
        dirty = false;
    }

    private static void updateColumns() {
        int i;
        int step;
        int finalX;
        int targetX;
        int finalY;
        // All three branches below run only while the active button has code 346.
        if(GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 346) {
            // A pick needs GameCanvas.hasLeftArrow and no column already lifted; the walk counts linked
            // positions up to (pressX - pressFrames) / beamCount, for example pressFrames 40,
            // beamCount 60 and pressX 170 give 130 / 60 = 2, the third linked column.
            if(GameCanvas.hasLeftArrow && cellY == -1) {
                finalX = GameCanvas.pressX;
                step = GameCanvas.pressY;
                i = 0;
                targetX = chainStart;

                while(targetX != -1) {
                    if(i == (finalX - pressFrames) / beamCount) {
                        cellY = targetX;
                        // With hintCount 0 only types 2 and 3 can be lifted, otherwise only types
                        // 0 and 1; a refused pick returns at once and leaves the active button
                        // set.
                        if(hintCount == 0) {
                            if(buttonsA[cellY].kind < 2) {
                                cellY = -1;
                                return;
                            }
                        } else if(buttonsA[cellY].kind > 1) {
                            cellY = -1;
                            return;
                        }

                        // The clamp depends on hintCount: y at least 148 or 178 and x within
                        // 37..562 or 37..547. The column then sits 30 left of and 50 above the
                        // clamped point.
                        if(hintCount == 0) {
                            if(step < 148) {
                                step = 148;
                            }

                            if(finalX < 37) {
                                finalX = 37;
                            }

                            if(finalX > 562) {
                                finalX = 562;
                            }
                        } else {
                            if(step < 178) {
                                step = 178;
                            }

                            if(finalX < 37) {
                                finalX = 37;
                            }

                            if(finalX > 547) {
                                finalX = 547;
                            }
                        }

                        buttonsA[cellY].posX = finalX - 30;
                        buttonsA[cellY].posY = step - 50;
                        frozen = true;
                        // Unlink the picked column from the row.
                        if(buttonsA[cellY].prevActor != null) {
                            if(buttonsA[cellY].nextActor != null) {
                                buttonsA[cellY].prevActor.nextActor = buttonsA[cellY].nextActor;
                                buttonsA[cellY].nextActor.prevActor = buttonsA[cellY].prevActor;
                            } else {
                                buttonsA[cellY].prevActor.nextActor = null;
                            }
                        } else if(buttonsA[cellY].nextActor != null) {
                            buttonsA[cellY].nextActor.prevActor = null;
                            chainStart = buttonsA[cellY].nextActor.spawnId;
                        }
                    }

                    if(buttonsA[targetX].nextActor != null) {
                        targetX = buttonsA[targetX].nextActor.spawnId;
                    } else {
                        targetX = -1;
                    }

                    ++i;
                }

                GameCanvas.activeEntry = null;
            } else if(GameCanvas.dragActive && cellY != -1) {
                int finalX3 = GameCanvas.pointerX;
                finalY = GameCanvas.pointerY;
                if(hintCount == 0) {
                    if(finalY < 148) {
                        finalY = 148;
                    }

                    if(finalX3 < 37) {
                        finalX3 = 37;
                    }

                    if(finalX3 > 562) {
                        finalX3 = 562;
                    }
                } else {
                    if(finalY < 178) {
                        finalY = 178;
                    }

                    if(finalX3 < 37) {
                        finalX3 = 37;
                    }

                    if(finalX3 > 547) {
                        finalX3 = 547;
                    }
                }

                buttonsA[cellY].posX = finalX3 - 30;
                buttonsA[cellY].posY = finalY - 50;
            } else if(GameCanvas.actionPressed && cellY != -1) {
                finalX = GameCanvas.pointerX;
                frozen = false;
                buttonsA[cellY].posY = 135;
                targetX = 0;

                // Insert the dragged column into the row at the dropped position.
                for(step = chainStart; step != -1; ++targetX) {
                    if(targetX == (finalX - pressFrames) / beamCount) {
                        if(buttonsA[step].prevActor != null) {
                            buttonsA[step].prevActor.nextActor = buttonsA[cellY];
                            buttonsA[cellY].prevActor = buttonsA[step].prevActor;
                            buttonsA[cellY].nextActor = buttonsA[step];
                            buttonsA[step].prevActor = buttonsA[cellY];
                        } else {
                            chainStart = cellY;
                            buttonsA[cellY].prevActor = null;
                            buttonsA[cellY].nextActor = buttonsA[step];
                            buttonsA[step].prevActor = buttonsA[cellY];
                        }
                        break;
                    }

                    if(buttonsA[step].nextActor != null) {
                        step = buttonsA[step].nextActor.spawnId;
                    } else {
                        buttonsA[cellY].prevActor = buttonsA[step];
                        buttonsA[cellY].nextActor = null;
                        buttonsA[step].nextActor = buttonsA[cellY];
                        step = -1;
                    }
                }

                cellY = -1;
                GameCanvas.isFirstRun = true;
            }
        }

        // dirty stays set on every call while a column is lifted.
        if(cellY != -1) {
            dirty = true;
        }

        // A finished pending transition rebuilds the columns from resetColumns and drops any
        // active button.
        if(transitionPending && transition != null && transition.isFinished()) {
            resetColumns();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }

        // Slide each column of the row toward its place, 4 pixels per call.
        finalX = 0;
        step = chainStart;
        if(frozen) {
            targetX = pressFrames + beamCount / 2;
        } else {
            targetX = pressFrames;
        }

        while(step != -1) {
            if(buttonsA[step].posX - (targetX + finalX * beamCount) > 4) {
                buttonsA[step].posX = buttonsA[step].posX - 4;
            } else if(targetX + finalX * beamCount - buttonsA[step].posX > 4) {
                buttonsA[step].posX = buttonsA[step].posX + 4;
            } else {
                buttonsA[step].posX = targetX + finalX * beamCount;
            }

            if(buttonsA[step].nextActor != null) {
                step = buttonsA[step].nextActor.spawnId;
            } else {
                step = -1;
            }

            ++finalX;
        }

    }

    private static void drawColumns() {
        int i;
        // Every column is drawn, then the lifted one again while GameCanvas.hasLeftArrow or GameCanvas.dragActive is set, so
        // it appears above the row.
        for(i = 0; i < frostTime; ++i) {
            drawIcon(i);
        }

        if((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && cellY != -1) {
            drawIcon(cellY);
        }

    }

    private static void drawIcon(int index) {
        int iconFrame = 0;
        int x = buttonsA[index].posX;
        int y = buttonsA[index].posY;
        // Types 0 and 1 swap frames 1 and 0, types 2 and 3 keep their own number, and any other
        // type uses frame 0.
        switch(buttonsA[index].kind) {
        case 0:
            iconFrame = 1;
            break;
        case 1:
            iconFrame = 0;
            break;
        case 2:
            iconFrame = 2;
            break;
        case 3:
            iconFrame = 3;
        }

        GameCanvas.spriteSheets[100].drawFrame(GameCanvas.screenGraphics, iconFrame, x, y, 0);
    }

/*
 * Runs three pointer-driven mini puzzles on shared static state: a board where strokes are drawn
 * as thick lines, a 3x3 grid filled by dragging nine pieces from a side list, and a three-row
 * puzzle where items are carried one at a time between a left and a right column. Each update
 * reads the press, drag and release flags and coordinates from GameCanvas only while the active
 * button code matches that puzzle (320, 331 or 337), and marks dirty while something is held. When
 * a pending transition reports done, the update resets its own puzzle and clears the active
 * button. Updates are meant to run before the matching draw in the same frame.
 */
	private static int maxLines;
	private static int heldRow;
	private static int heldCol;
	private static int heldSlot;
	
	/**
	 * Empties the board by count only; old rows stay in grid, but drawLines reads only the first
	 * strokeCount.
	 */
	private static void resetLines() { strokeCount = 0; drawing = false; dirty = false; } 
	/**
	 * A press while not drawing starts a zero-length stroke at the press point, and later frames
	 * with GameCanvas.dragActive move its end to pointerX/pointerY. GameCanvas.actionPressed fixes the end and stops drawing. The
	 * else branch follows the same flags when another button is active, so a stroke that has been
	 * started still finishes.
	 */
	private static void updateLines(){
		if(GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 320){
			dirty=true;
			if(GameCanvas.hasLeftArrow && !drawing){
				// A press past maxLines returns at once, leaving GameCanvas.activeEntry set and skipping the
				// transition check below for this frame.
				if(strokeCount>=maxLines) return;
				// The start point comes from pressX and pressY, while every later end point
				// comes from pointerX and pointerY.
				int mx=GameCanvas.pressX,my=GameCanvas.pressY;
				grid[strokeCount][0]=mx;
				grid[strokeCount][1]=my;
				grid[strokeCount][2]=mx;
				grid[strokeCount][3]=my;
				drawing=true; strokeCount++;
				GameCanvas.activeEntry=null;
			}
			else if(GameCanvas.dragActive && drawing){
				int mx=GameCanvas.pointerX,my=GameCanvas.pointerY;
				// drawing only becomes true after a stroke has been added, so strokeCount-1 is at
				// least 0 and names the stroke being drawn.
				grid[strokeCount-1][2]=mx;
				grid[strokeCount-1][3]=my;
			}
			else if(GameCanvas.actionPressed && drawing){
				int mx=GameCanvas.pointerX,my=GameCanvas.pointerY;
				grid[strokeCount-1][2]=mx;
				grid[strokeCount-1][3]=my;
				drawing=false;
			}
			GameCanvas.activeEntry=null;
		}
		else{
			if(GameCanvas.dragActive && drawing){
				int mx=GameCanvas.pointerX,my=GameCanvas.pointerY;
				grid[strokeCount-1][2]=mx;
				grid[strokeCount-1][3]=my;
			}
			if(GameCanvas.actionPressed && drawing){
				int mx=GameCanvas.pointerX,my=GameCanvas.pointerY;
				grid[strokeCount-1][2]=mx;
				grid[strokeCount-1][3]=my;
				drawing=false;
			}
		}
		if(transitionPending && transition != null && transition.isFinished()){
			resetLines();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
	}
	/**
	 * Draws each stroke five times, at its own place and shifted one pixel left, up, right and
	 * down, which gives a thick line clipped to the 350x250 panel at (400,70). The clip is then
	 * set back to the full 640x360 so later drawing is not cut.
	 */
	private static void drawLines(){
		GameCanvas.drawRectangle(400, 70, 350, 250);
		GameCanvas.setClipRect(400, 70, 350, 250);
		for(int i = 0; i < strokeCount; i++){
			GameCanvas.drawLineOnScreen(grid[i][0], grid[i][1], grid[i][2], grid[i][3]);
			GameCanvas.drawLineOnScreen(grid[i][0]-1, grid[i][1], grid[i][2]-1, grid[i][3]);
			GameCanvas.drawLineOnScreen(grid[i][0], grid[i][1]-1, grid[i][2], grid[i][3]-1);
			GameCanvas.drawLineOnScreen(grid[i][0]+1, grid[i][1], grid[i][2]+1, grid[i][3]);
			GameCanvas.drawLineOnScreen(grid[i][0], grid[i][1]+1, grid[i][2], grid[i][3]+1);
		}
		GameCanvas.setClipRect(0, 0, 640, 360);
	}
	private static void resetSlots(){ 
		lastIndex = -1;
		dirty = false;
		for (int i = 0; i < zeroSlots5.length; i++) zeroSlots5[i] = 0;
		for (int i = 0; i < zeroSlots5B.length; i++) zeroSlots5B[i] = 0;
	}
	/**
	 * All frames come from GameCanvas.spriteSheets[90]. Items 0..2 sit at x 420 and items 3..4 at x 510, 56
	 * pixels apart. Frame 20 is drawn under item i when lastIndex is i+4, so lastIndex 6 marks
	 * item 2 at (420,202).
	 */
	private static void drawSlots(){
		for(int i=0;i<3;i++) GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics,i,45,67+i*90,0); 
		GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics,3,256,67,0); 
		for(int i=0;i<5;i++){
			if(i<3){
                                if (lastIndex == i + 4) GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 420, 90 + i * 56, 0);
                                GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, i + 15, 420, 90 + i * 56, 0);
			}
                        else{
                                if (lastIndex == i + 4) GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 510, 120 + 56 * (i - 3), 0); 
                                GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, i + 15, 510, 120 + 56 * (i - 3), 0); 
			}
		}
		// A nonzero slot draws that frame number at the position pathMap gives for the slot.
		for(int i=0;i<zeroSlots5.length;i++){
			if(zeroSlots5[i]!=0) GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics,zeroSlots5[i],pathMap[i][0],pathMap[i][1],0);             
		}
	}
	/**
	 * -1 means an empty cell in magicSquare and no dragged piece in frameIndex; markerFlags[p] is
	 * 1 once piece p has left the list.
	 */
	private static void resetSquare() { frameIndex = -1; dirty = false; for (int i = 0; i < magicSquare.length; i++) magicSquare[i] = -1; for (int i = 0; i < markerFlags.length; i++) markerFlags[i] = 0; }
	/**
	 * Pieces 0..8 start in a two-column list of 44-pixel cells from (360,81), and the grid is 3x3
	 * of 58-pixel cells from (87,96). magicSquare[cell] holds the piece in that cell. heldRow or
	 * heldCol records whether the dragged piece came from the list or from the grid.
	 */
	private static void updateSquare(){
        if(GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 331){
			if(GameCanvas.hasLeftArrow && frameIndex == -1){
				int mx = GameCanvas.pressX, my = GameCanvas.pressY;
				// Example: a press at (410,130) gives listCol (410-360)/44=1 and listRow
				// (130-81)/44=1, so piece 3. The mx>360 and my>81 tests are needed because integer
				// division rounds toward zero, so points just left of or above the list would also
				// give 0.
				int listCol = (mx - 360) / 44;
				int listRow = (my - 81) / 44;
				int gridCol = (mx - 87) / 58;
				int gridRow = (my - 96) / 58;
				if(listRow < 5 && listCol < 2 && mx > 360 && my > 81){
					heldRow = listRow * 2 + listCol;
					heldCol = -1;
					// The list has ten cells but only nine pieces, so cell 9 is ignored.
					if (heldRow == 9) return;
					if (markerFlags[heldRow] != 1){
						frameIndex = heldRow;
						markerFlags[frameIndex] = 1;
					}
				}
                else if (gridRow < 3 && gridCol < 3 && mx > 87 && my > 96){
					heldCol = gridRow * 3 + gridCol;
					heldRow = -1;
					// Lifting a piece from the grid empties its cell and keeps the source cell in
					// markerCol, so a drop elsewhere can swap.
					if (magicSquare[heldCol] != -1){
						markerCol = heldCol;
						frameIndex = magicSquare[heldCol];
						magicSquare[heldCol] = -1;
					}
				}
			}
			else if(GameCanvas.dragActive && frameIndex != -1){
				// still dragging
			}
			else if(GameCanvas.actionPressed && frameIndex != -1){
				int mx = GameCanvas.pointerX, my = GameCanvas.pointerY;
				int gridCol = (mx - 87) / 58;
				int gridRow;
				// A piece from the list takes the cell it is dropped on; a piece already there
				// goes back to the list by clearing its flag.
				if ((gridRow = (my - 96) / 58) < 3 && gridCol < 3 && mx > 87 && my > 96 && markerCol == -1){
					int idx = gridRow * 3 + gridCol;
					if (magicSquare[idx] == -1){
						magicSquare[idx] = frameIndex;
						markerFlags[frameIndex] = 1;
						frameIndex = -1;
					}
                    else{
						markerFlags[magicSquare[idx]] = 0;
						magicSquare[idx] = frameIndex;
						frameIndex = -1;
					}
				}
                else if (gridRow < 3 && gridCol < 3 && mx > 87 && my > 96 && markerCol != -1){
					int idx = gridRow * 3 + gridCol;
					magicSquare[markerCol] = magicSquare[idx];
					magicSquare[idx] = frameIndex;
					frameIndex = -1;
					markerCol = -1;
				}
                else{
					markerFlags[frameIndex] = 0;
					markerCol = -1;
					frameIndex = -1;
				}
				GameCanvas.activeEntry = null;
			}
			else if (!GameCanvas.hasLeftArrow && frameIndex != -1){
				if (heldRow != -1){
					markerFlags[frameIndex] = 0;
					markerCol = -1;
					frameIndex = -1;
				}
                else if (heldCol != -1){
					magicSquare[heldCol] = frameIndex;
					markerCol = -1;
					frameIndex = -1;
				}
			}
		}
        else{
			// The same return happens when another button is active, so a drag is never left
			// hanging.
			if (!GameCanvas.hasLeftArrow || GameCanvas.actionPressed){
				if (frameIndex != -1){
					if (heldRow != -1){
						markerFlags[frameIndex] = 0;
						markerCol = -1;
						frameIndex = -1;
					}
                    else if (heldCol != -1){
						magicSquare[heldCol] = frameIndex;
						markerCol = -1;
						frameIndex = -1;
					}
				}
			}
		}
		if (frameIndex != -1) dirty = true;
		if (transitionPending && transition != null && transition.isFinished()){
			resetSquare();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
	}
	private static void drawSquare(){
                if (firstFrame){
                        firstFrame = false;
                        GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 0, 82, 87, 0);
                        GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 10, 352, 75, 0);
		}
                (GameCanvas.screenGraphics = graphics).drawImage (background, 0, 0, 0);
		for (int i=0;i<9;i++){
			// Even pieces go at x 358 and odd ones at x 402, with 43 pixels per pair, so piece 3
			// draws at (402,125). Actor p uses frame 11+p here and frame 1+p on the grid.
			if (markerFlags[i] != 1) GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, i + 11, 402 - 44 * ((i + 1) % 2), 82 + 43 * (i / 2), 0);
			if (magicSquare[i] != -1) GameCanvas.spriteSheets[95].drawFrame (GameCanvas.screenGraphics, 1 + magicSquare[i], 88 + 60 * (i % 3), 96 + 60 * (i / 3), 0);
		}
		if((GameCanvas.dragActive || GameCanvas.hasLeftArrow) && frameIndex != -1){
			// The dragged piece is drawn 30 pixels up and left of the pointer and clamped to x
			// 22..547 and y 55..270; a pointer at (10,400) draws at (22,270).
			int dragX = GameCanvas.pointerX - 30,dragY = GameCanvas.pointerY - 30; 
			if (dragX < 22) dragX = 22;
			if (dragX > 547) dragX = 547;
			if (dragY < 55) dragY = 55;
			if (dragY > 270) dragY = 270;
			GameCanvas.spriteSheets[95].drawFrame (GameCanvas.screenGraphics, 1 + frameIndex, dragX, dragY, 0);
		}
	}
	/**
	 * atStartSide true means the mover is on the left, and slideX is its x position, starting at
	 * hudHeight.
	 */
	private static void resetBars(){
		heldBar = -1;
		heldSlot = -1;
		slideX = hudHeight;
		crossingActive = false;
		atStartSide = true;
		failed = false;
		started = false;
        dirty = false;
		attempts = 0;
		for (int i = 0; i < barFilled.length; i++) barFilled[i] = 0;
		for (int i = 0; i < barEmptied.length; i++) barEmptied[i] = 0;
		for (int i = 0; i < 3; i++) counters[i] = 0;
	}
	/**
	 * Rows are 60 pixels apart. barFilled[row] becomes 1 when a row's item is taken from the left
	 * column, and barEmptied[row] is 1 while the item sits in the right column. An item is dragged
	 * into the single mover slot (heldSlot), and a 359 release then moves the mover to the other
	 * side.
	 */
	private static void updateBars(){ 
		if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 337 && !failed && !started){
			if (GameCanvas.hasLeftArrow && heldBar == -1 ){
				int mx = GameCanvas.pressX, my = GameCanvas.pressY;
				// Only col 0 counts, so just the first menuSpacing pixels of the current side's
				// column react; my = iconGap + 130 gives row 2.
				int col = (atStartSide ? mx - iconSize : mx - panelRight) / menuSpacing;
				int row = (my - iconGap) / 60;
				if (col == 0 && row < 3 && mx > iconSize && my > iconGap && atStartSide && !crossingActive && barFilled[row] == 0 && heldSlot == -1){
					hoverIndex = row;
					heldBar = row;
					barFilled[hoverIndex] = 1;
                } else if (col == 0 && row < 3 && mx > panelRight && my > iconGap && !atStartSide && !crossingActive && heldSlot == -1){
					hoverIndex = row;
					if (barEmptied[hoverIndex] != 0){
						heldBar = hoverIndex;
						barEmptied[hoverIndex] = 0;
					}
                    else heldBar = -1;
				}
            } else if (GameCanvas.hasLeftArrow && heldBar != -1){
				int mx = GameCanvas.pressX, my = GameCanvas.pressY;
				int col = (atStartSide ? mx - hudHeight : mx - panelBottom + 18) / iconX;
				int row = (my - panelTop) / iconX;
				// Pressing the loaded slot before the mover starts returns its item to the column
				// on the current side.
				if (col == 0 && row == 0 && !crossingActive && ((mx > hudHeight && atStartSide) || (!atStartSide && mx > panelBottom)) && my > panelTop && heldSlot != -1){
					if (atStartSide) barFilled[heldSlot] = 0;
					else barEmptied[heldSlot] = 1;
					heldSlot = -1;
					heldBar = -1;
				}
            } else if (GameCanvas.dragActive && heldBar != -1){
				// still dragging
			} else if (GameCanvas.actionPressed && heldBar != -1){
				// This drop test alone shifts y up by 67 before mapping to the slot cell, and the
				// right-side slot accepts x from panelBottom - 18.
				int mx = GameCanvas.pointerX, my = GameCanvas.pointerY - 67;
				int col = (atStartSide ? mx - hudHeight : mx - panelBottom + 18) / iconX;
				int row = (my - panelTop) / iconX;
				if (col == 0 && row == 0 && mx > hudHeight && my > panelTop && heldSlot == -1 && atStartSide){
					heldSlot = heldBar;
					heldBar = -1;
                } else if (col == 0 && row == 0 && mx > panelBottom - 18 && my > panelTop && heldSlot == -1 && !atStartSide){
					heldSlot = heldBar;
					heldBar = -1;
                } else if (atStartSide && heldSlot == -1){
					barFilled[hoverIndex] = 0;
					heldBar = -1;
                } else if (!atStartSide && heldSlot == -1){
					barEmptied[hoverIndex] = 1;
					heldBar = -1;
				}
            } else if (GameCanvas.actionPressed && heldBar == -1){
				int mx = GameCanvas.pointerX, my = GameCanvas.pointerY;
				int col = (atStartSide ? mx - hudHeight : mx - panelBottom + 25) / iconX;
				int row = (my - panelTop) / iconX;
				if (col == 0 && row == 0 && mx > hudHeight && my > panelTop && heldSlot != -1 && atStartSide && !crossingActive){
					barFilled[hoverIndex] = 0;
					heldSlot = -1;
                } else if (col == 0 && row == 0 && mx > panelBottom - 25 && my > panelTop && heldSlot != -1 && !atStartSide && !crossingActive){
					barEmptied[hoverIndex] = 1;
					heldSlot = -1;
				}
			}
        }else if((GameCanvas.dragActive || GameCanvas.actionPressed || autoFire) && heldBar != -1 && !failed){
			if (GameCanvas.actionPressed || autoFire){
				if (atStartSide && barFilled[heldBar] == 1 && heldSlot == -1){
					barFilled[heldBar] = 0;
					heldBar = -1;
                } else if (!atStartSide && barEmptied[heldBar] == 0 && heldSlot == -1){
					barEmptied[heldBar] = 1;
					heldBar = -1;
				}
				if (autoFire) autoFire = false;
			}
		}
		if (heldBar != -1) dirty = true;
		// A 359 release with nothing held starts a move. On the left it needs a loaded slot, and
		// on the right it may start empty; attempts counts each move.
		if (heldBar == -1 && (!atStartSide || (atStartSide && heldSlot != -1)) && !crossingActive && GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359 && !failed){
			crossingActive = true;
			attempts++;
			hasMoved = true;
		}
		if(transitionPending && transition != null && transition.isFinished()){
			resetBars();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
		// The mover travels 4 pixels per frame; from hudHeight 180 to panelBottom 305 it arrives on
		// the 32nd frame (308 is clamped to 305). Arriving right marks the slot item in
		// barEmptied, and arriving left returns any slot item by clearing barFilled.
		if(crossingActive){
            if(atStartSide){
				slideX += 4;
                if(slideX > panelBottom){
					slideX = panelBottom;
					crossingActive = false;
					atStartSide = false;
					// A move from the left only starts with a loaded slot, and slot presses are
					// refused during a move, so heldSlot is a valid row here.
					barEmptied[heldSlot] = 1;
					heldSlot = -1;
					heldBar = -1;
				}
            }else {
				slideX -= 4;
                if (slideX < hudHeight){
					slideX = hudHeight;
					crossingActive = false;
					atStartSide = true;
                    if( heldSlot != -1) barFilled[heldSlot] = 0;
					heldSlot = -1;
					heldBar = -1;
				}
			}
		}
		if(!failed){
			// Matches rows 0 and 1 left alone with row 2 taken, or rows 0 and 1 on the right
			// without row 2, while nothing is dragged or pressed. warningTicks counts matching
			// frames, and after more than 3 with the mover on the opposite side, failed is set.
			if (barFilled[0] == 0 && barFilled[0] == barFilled[1] && barFilled[2] == 1 && !GameCanvas.dragActive && !GameCanvas.hasLeftArrow || barEmptied[0] == 1 && barEmptied[0] == barEmptied[1] && barEmptied[2] == 0 && !GameCanvas.dragActive && !GameCanvas.hasLeftArrow){
                counters[1] = 3;
                counters [0] = 8;
                if (++warningTicks > 3 && (barFilled [0] == 0 && barFilled [0] == barFilled [1] && barFilled [2] == 1 && !atStartSide && !GameCanvas.dragActive || barEmptied [0] == 1 && barEmptied [0] == barEmptied [1] && barEmptied [2] == 0 && atStartSide && !GameCanvas.dragActive)) {
					counters[1] = 5;
					failed = true;
				}
            }else if(barFilled[0] == 1 && barFilled[1] == barFilled[2] && barFilled[2] == 0 && !GameCanvas.dragActive && !GameCanvas.hasLeftArrow || barEmptied[0] == 0 && barEmptied[1] == barEmptied[2] && barEmptied[2] == 1 && !GameCanvas.dragActive && !GameCanvas.hasLeftArrow){
				counters[2] = 3;
                counters [1] = 8;
                if (++warningTicks > 3 && (barFilled [0] == 1 && barFilled [1] == barFilled [2] && barFilled [2] == 0 && !GameCanvas.dragActive && !atStartSide || barEmptied [0] == 0 && barEmptied [1] == barEmptied [2] && barEmptied [2] == 1 && !GameCanvas.dragActive && atStartSide)){
					counters[2] = 5;
					failed = true;
				}
            }else {
				// Any other state clears the counters and the frame count, so failing needs
				// consecutive matching frames.
				for (int i = 0; i < 3; i++) counters[i] = 0;
				warningTicks = 0;
			}
        }
		for (int i = 0; i < 5; i++) altFrames[i].sprite.update(GameCanvas.frameDelta);
		// Solved needs every row marked in both arrays with the mover on the right; the scene then
		// ends after holdTimer passes 25 frames.
		if (barFilled[0] == 1 && barFilled[1] == 1 && barFilled[2] == 1 && barEmptied[0] == 1 && barEmptied[1] == 1 && barEmptied[2] == 1 && !atStartSide) started = true;
        if (started){
			if (++holdTimer > 25) {
				phase = 8;
				busy = true;
				checkPending = true;
				resultShown = false;
				retryMenuShown = false;
				GameCanvas.activeEntry = null;
				GameCanvas.isFirstRun = true;
			}
		}
	}

/*
 * Runs several small token screens on shared static state and draws a three-row board screen. One
 * screen lets tokens be picked, stacked and dragged. Another carries a pair of tokens into a
 * two-slot gap. A third slides tokens into an empty slot and checks the row against
 * LevelData.sequenceB. Each screen has an init method that lays tokens out in buttonsA, an
 * update method that reads pointer and key state from Game, and a draw method. pauseY, pauseH and
 * pauseDelay hold the active token or pair, with -1 meaning none, and dirty stays true while
 * something is moving.
 */
    public static int playerScore;
    private static int spareCount;
    private static boolean paused2Flag;
    private static boolean readyFlag;
    /**
     * musicId and sfxVolume hold the sliding sprite's current x and its fixed y; sfxId is its x
     * step per frame.
     */
    private static int musicId;
    private static int sfxVolume;

	/**
	 * Draws the board screen into this class's graphics: background, title or alternate sprite,
	 * the action button, three rows of items at two x positions, the attempts counter, the item
	 * under the pointer, the held slot icon and the ready text.
	 */
	private static void drawBarBoard() {
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 14, backdropX, backdropY, 0);
        }

        // From here on all drawing goes to graphics; the one-time frame above went to whatever
        // target GameCanvas.screenGraphics held before.
        GameCanvas.screenGraphics = graphics;
        GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);

        if (!paused2Flag) {
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 3, slideX, subtitleY, 0);
        } else {
            altFrames[2].sprite.setPosition(panelBottom, panelTop);
            altFrames[2].sprite.draw();
        }

        // Frame 83 is the default button look, and 85 is used when atStartSide is false. Frame + 1 is
        // the pressed look, so with atStartSide false a press shows frame 86.
        int buttonFrame = 83;
        if (!readyFlag) {
            if (heldSlot != -1 && atStartSide) {
                buttonFrame = 83;
            } else if (!atStartSide) {
                buttonFrame = 85;
            }

            // The next frame is the pressed look of the button.
            if (!GameCanvas.dragActive && !GameCanvas.hasLeftArrow || GameCanvas.activeEntry == null
                    || GameCanvas.activeEntry.code != 359 || heldBar != -1 || atStartSide && (!atStartSide || heldSlot == -1)
                    || crossingActive) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, buttonFrame, crossButtonX, crossButtonY, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, buttonFrame + 1, crossButtonX, crossButtonY, 0);
            }
        }

        // Each row sits at y = iconGap + row * menuSpacing. A row with barFilled 0 is drawn at
        // iconSize, and one with nonzero barEmptied at panelRight. Kinds 0 and 5 use sheet 91 frame
        // row + kind, with kind 5 shifted 20 px down. Kinds 3 and 8 use altFrames sprites, and
        // other kinds draw nothing. For example, row 2 with kind 5 draws frame 7 at iconGap + 2
        // * menuSpacing + 20.
        for (int row = 0; row < 3; row++) {
            GameCanvas.setDrawMode(0);

            if (barFilled[row] == 0) {
                if (counters[row] != 0 && counters[row] != 5) {
                    if (counters[row] == 3) {
                        altFrames[row - 1].sprite.setPosition(iconSize, iconGap + row * menuSpacing);
                        altFrames[row - 1].sprite.draw();
                    } else if (counters[row] == 8) {
                        altFrames[row + 3].sprite.setPosition(iconSize, iconGap + row * menuSpacing);
                        altFrames[row + 3].sprite.draw();
                    }
                } else {
                    GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, row + counters[row], iconSize,
                            iconGap + row * menuSpacing + (counters[row] == 5 ? 20 : 0), 0);
                }
            }

            if (barEmptied[row] != 0) {
                if (counters[row] != 0 && counters[row] != 5) {
                    if (counters[row] == 3) {
                        altFrames[row - 1].sprite.setPosition(panelRight, iconGap + row * menuSpacing);
                        altFrames[row - 1].sprite.draw();
                    } else if (counters[row] == 8) {
                        altFrames[row + 3].sprite.setPosition(panelRight, iconGap + row * menuSpacing);
                        altFrames[row + 3].sprite.draw();
                    }
                } else {
                    GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, row + counters[row], panelRight,
                            iconGap + row * menuSpacing + (counters[row] == 5 ? 20 : 0), 0);
                }
            }
        }

        // Shows attempts with the same counter placement drawRows uses for movesMade.
        drawCounter(attempts, 140, 475, 67);

        // Item carried under the pointer, kept inside the board.
        if ((GameCanvas.dragActive || GameCanvas.hasLeftArrow) && heldBar != -1 && heldSlot == -1) {
            // The item is drawn 67 px above the finger and kept inside the board. For example,
            // with boardTop 50 a pointerY of 100 gives 33, which is raised to 80. The frame is
            // then drawn offset by -22 on both axes.
            int drawX = GameCanvas.pointerX;
            int drawY = GameCanvas.pointerY - 67;

            if (drawY < boardTop + 30) {
                drawY = boardTop + 30;
            }
            if (drawY > buttonH + 15) {
                drawY = buttonH + 15;
            }
            if (drawX < imageY) {
                drawX = imageY;
            }
            if (drawX > imageY + buttonW - 20) {
                drawX = imageY + buttonW - 20;
            }

            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, heldBar, drawX - 22, drawY - 22, 0);
        }

        // The held slot icon sits next to the title; slot 0 stays at iconCount and the others are
        // raised 10 px.
        if (heldSlot != -1) {
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, heldSlot, slideX + iconMargin,
                    subtitleY + iconCount + (heldSlot == 0 ? 0 : -10), 0);
        }

        // When readyFlag is set, text 201 replaces the button, which is skipped above.
        if (readyFlag) {
            GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(201), subtitleX, iconStep, 3);
        }
    }

	/**
	 * Restores the first five token types from startKinds, which needs at least five entries,
	 * drops any held token and clears dirty.
	 */
	private static void resetColumnSlots() {
        for (int index = 0; index < 5; index++) {
            buttonsA[index].kind = startKinds[index];
        }
        pauseY = -1;
        dirty = false;
    }

	private static void handleColumnInput() {
        // The key is read once per call and checked at the end for key 6.
        int pressedKey = GameCanvas.findFirstReleasedKey();

        if (GameCanvas.hasLeftArrow) {
            // A press on area 341 picks token 0 directly, but only while its type is 1.
            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 341 && buttonsA[0].kind == 1) {
                pauseY = 0;
            }

            if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 338) {
                int pointX = GameCanvas.pressX;
                int pointY = GameCanvas.pressY;

                // Walks the lane list from its head, so the first hit is the topmost token. The
                // pointer is moved into board space by subtracting 70 and 65 and must fall within
                // 50 px of the token's position. For example, a press at (200,200) becomes
                // (130,135) and hits a token at (100,100), whose box spans 50..150.
                int node = pauseW;
                while (node != -1) {
                    if (buttonsA[node].posX - 50 <= pointX - 70 && pointX - 70 <= buttonsA[node].posX + 50
                            && buttonsA[node].posY - 50 <= pointY - 65 && pointY - 65 <= buttonsA[node].posY + 50) {
                        // A type 4 token ends the search but is never picked.
                        if (buttonsA[node].kind != 4) {
                            pauseY = node;

                            // Cut the picked token out of the stack.
                            if (buttonsA[node].prevActor != null) {
                                if (buttonsA[node].nextActor != null) {
                                    buttonsA[node].prevActor.nextActor = buttonsA[node].nextActor;
                                    buttonsA[node].nextActor.prevActor = buttonsA[node].prevActor;
                                } else {
                                    buttonsA[node].prevActor.nextActor = null;
                                }
                                buttonsA[node].prevActor = null;
                            }

                            // Move picked token to stack top.
                            if (node != pauseW) {
                                buttonsA[node].nextActor = buttonsA[pauseW];
                                buttonsA[pauseW].prevActor = buttonsA[node];
                                buttonsA[node].prevActor = null;
                                pauseW = node;
                            }
                        }
                        break;
                    }

                    if (buttonsA[node].nextActor != null) {
                        node = buttonsA[node].nextActor.spawnId;
                    } else {
                        node = -1;
                    }
                }
            }

            // Clears the area after a press, so the area 304 test at the end cannot fire on the
            // same frame.
            GameCanvas.activeEntry = null;
        }

        // Drag picked token with constrained movement ranges.
        if (GameCanvas.dragActive && pauseY != -1) {
            int pointX = GameCanvas.pointerX;
            int pointY = GameCanvas.pointerY;

            int localX = pointX - 70;
            int localY = pointY - 65;

            if (localX <= 50) {
                localX = 50;
            } else if (localX >= 328) {
                localX = 100;
            }

            if (localY <= 50) {
                localY = 50;
            } else if (localY >= 300) {
                localY = 300;
            }

            buttonsA[pauseY].posX = localX;
            buttonsA[pauseY].posY = localY;

            GameCanvas.activeEntry = null;
        }

        // Release picked token and place it.
        if (GameCanvas.actionPressed && pauseY != -1) {
            int pointX = GameCanvas.pointerX;
            int pointY = GameCanvas.pointerY;

            int localX = pointX - 70;
            int localY = pointY - 65;

            if (localX <= 50) {
                localX = 50;
            } else if (localX >= 528) {
                localX = 300;
            }

            if (localY <= 50) {
                localY = 50;
            } else if (localY >= 300) {
                localY = 300;
            }

            buttonsA[pauseY].posX = localX;
            buttonsA[pauseY].posY = localY;

            pauseY = -1;
            GameCanvas.activeEntry = null;
        }

        // dirty stays set for as long as a token is held.
        if (pauseY != -1) {
            dirty = true;
        }

        // Key 6, or a release on area 304, restores the starting layout.
        if (pressedKey == 6 || (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 304)) {
            resetColumnSlots();
            GameCanvas.activeEntry = null;
        }
    }

	/**
	 * Draws the stack starting from token 4 and following prevActor. Token 4 is always drawn as
	 * frame 94 at a fixed spot in palette 1, and other tokens only when their type is 2. Tokens
	 * are placed with the same 70,65 board offset the input code subtracts. The four dirty
	 * rectangles are added on every call, whether or not anything moved.
	 */
	private static void drawColumnSlots() {
        int index = 4;
        while (index != -1) {
            int offsetY = 65;
            int offsetX = 70;

            int slot = index;
            if (index == 4) {
                buttonsA[slot].sprite.frames.setPalette(1);
                buttonsA[slot].sprite.frames.drawFrame(GameCanvas.screenGraphics, 94, 245, 240, 0);
            } else if (buttonsA[slot].kind == 2) {
                buttonsA[slot].sprite.frames.setPalette(0);
                buttonsA[slot].sprite.frames.drawFrame(GameCanvas.screenGraphics, slot + 16, buttonsA[slot].posX + 70,
                        buttonsA[slot].posY + 65, 0);
            }

            if (buttonsA[index].prevActor != null) {
                index = buttonsA[index].prevActor.spawnId;
            } else {
                index = -1;
            }
        }

        GameCanvas.addDirtyRect(450, 10, 150, 50);
        GameCanvas.addDirtyRect(450, 300, 150, 50);
        GameCanvas.addDirtyRect(450, 140, 150, 80);
        GameCanvas.addDirtyRect(70, 65, 350, 350);
    }

	/**
	 * Lays 12 tokens in one row at x = 172 + 22 * index, from 172 at index 0 to 414 at index 11,
	 * all at y 180. Types come from LevelData.groupIds. Clears the held pair and sets the gap to
	 * slots 8 and 9.
	 */
	private static void initSlots() {
        for (int index = 0; index < 12; index++) {
            buttonsA[index].posX = 172 + index * 22;
            buttonsA[index].posY = 180;
            buttonsA[index].spawnId = index;
            buttonsA[index].kind = LevelData.groupIds[index];
        }

        pauseH = -1;
        pauseAlpha = -1;
        pauseTimer = -1;
        pauseMax = 8;
        pauseStep = 9;
        dirty = false;
    }

	private static void handleSwap() {
        int pressedKey = GameCanvas.findFirstReleasedKey();

        // Pick a token for swapping.
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 336) {
            if (GameCanvas.hasLeftArrow && pauseH == -1) {
                int pointX = GameCanvas.pressX;
                int pointY = GameCanvas.pressY;

                // The column is (pressX - 172) / 22, clamped to 0..8 so that the right half at
                // pauseH + 1 stays within slot 9. For example, pressX 260 gives 88 / 22 = 4, which
                // picks slots 4 and 5.
                pauseH = (pointX - 172) / 22;
                if (pauseH < 0) {
                    pauseH = 0;
                }
                if (pauseH > 8) {
                    pauseH = 8;
                }

                pauseAlpha = pauseH;
                pauseTimer = pauseH + 1;

                // If either half of the pair is empty, the pick is cancelled and all 12 sprites
                // are refreshed at their stored spots.
                if (buttonsA[pauseAlpha].kind == 0 || buttonsA[pauseTimer].kind == 0) {
                    pauseAlpha = -1;
                    pauseTimer = -1;
                    pauseH = -1;

                    for (int idx = 0; idx < 12; idx++) {
                        buttonsA[idx].sprite.setPosition(buttonsA[idx].posX, buttonsA[idx].posY);
                        buttonsA[idx].sprite.update(GameCanvas.frameDelta);
                    }
                    return;
                }

                // Slots 10 and 11 act as the carried copies of the pair while the source slots are
                // blanked. The copies sit 11 px either side of the pointer.
                buttonsA[10].kind = buttonsA[pauseAlpha].kind;
                buttonsA[11].kind = buttonsA[pauseTimer].kind;

                buttonsA[pauseAlpha].kind = 0;
                buttonsA[pauseTimer].kind = 0;

                buttonsA[10].posX = pointX - 11;
                buttonsA[11].posX = pointX + 11;
                buttonsA[10].posY = pointY;
                buttonsA[11].posY = pointY;
            }

            if (GameCanvas.dragActive && pauseH != -1) {
                int pointX = GameCanvas.pointerX;
                int pointY = GameCanvas.pointerY;

                buttonsA[10].posX = pointX - 11;
                buttonsA[11].posX = pointX + 11;
                buttonsA[10].posY = pointY;
                buttonsA[11].posY = pointY;
            }

            GameCanvas.activeEntry = null;
        }

        // On release, or on key 11 or 5, a held pair lands in the gap if the pointer x lies between
        // 22 px left of the gap's left slot and 22 px right of its right slot. The gap then moves
        // to where the pair came from. Otherwise the pair's types go back to their source slots.
        if ((pressedKey == 11 || pressedKey == 5 || GameCanvas.actionPressed) && pauseH != -1) {
            dirty = true;

            int pointX = GameCanvas.pointerX;
            if (pointX > buttonsA[pauseMax].posX - 22 && pointX < buttonsA[pauseStep].posX + 22) {
                buttonsA[pauseMax].kind = buttonsA[10].kind;
                buttonsA[pauseStep].kind = buttonsA[11].kind;

                buttonsA[pauseAlpha].kind = 0;
                buttonsA[pauseTimer].kind = 0;

                pauseMax = pauseAlpha;
                pauseStep = pauseTimer;
            } else {
                buttonsA[pauseAlpha].kind = buttonsA[10].kind;
                buttonsA[pauseTimer].kind = buttonsA[11].kind;

                buttonsA[pauseAlpha].posX = 172 + 22 * pauseAlpha;
                buttonsA[pauseTimer].posX = 172 + 22 * pauseTimer;
                buttonsA[pauseAlpha].posY = 180;
                buttonsA[pauseTimer].posY = 180;
            }

            // Both outcomes snap the source slots back to their home row positions.
            buttonsA[pauseAlpha].posX = 172 + 22 * pauseAlpha;
            buttonsA[pauseTimer].posX = 172 + 22 * pauseTimer;
            buttonsA[pauseAlpha].posY = 180;
            buttonsA[pauseTimer].posY = 180;

            // The carried copies are emptied so drawPairGrid shows nothing extra once pauseH is -1.
            buttonsA[10].kind = 0;
            buttonsA[11].kind = 0;

            pauseAlpha = -1;
            pauseTimer = -1;
            pauseH = -1;
        }

        if (pauseH != -1) {
            dirty = true;
        }

        // When a pending transition's animator finishes, the row is rebuilt from its starting
        // layout.
        if (transitionPending && transition != null && transition.isFinished()) {
            initSlots();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
    }

	/**
	 * Draws the 12 pair tokens, and slots 10 and 11 only while a pair is held. Type 0 uses frame
	 * 2, type 1 frame 0 and type 2 frame 1. Any other type reuses the frame chosen for the
	 * previous token drawn.
	 */
	private static void drawPairGrid() {
        int kind = 0;
        for (int index = 0; index < 12; index++) {
            if (pauseH != -1 || (index != 10 && index != 11)) {
                if (buttonsA[index].kind == 0) {
                    kind = 2;
                }
                if (buttonsA[index].kind == 1) {
                    kind = 0;
                }
                if (buttonsA[index].kind == 2) {
                    kind = 1;
                }
                buttonsA[index].sprite.frames.drawFrame(GameCanvas.screenGraphics, kind, buttonsA[index].posX, buttonsA[index].posY, 0);
            }
        }

        GameCanvas.addDirtyRect(161, 130, 220, 100);
    }

	/**
	 * Places pauseToken slots at x = pauseIndex + pauseStart * index, y 240, with types from
	 * LevelData.sequenceA[patternRow]. pauseLimit ends as the last index with type 0. Sprites are
	 * positioned only for non-empty slots, and the move counter and slide state are reset.
	 */
	private static void initLevelSlots() {
        for (int index = 0; index < pauseToken; index++) {
            buttonsA[index].posX = pauseIndex + pauseStart * index;
            buttonsA[index].posY = 240;
            buttonsA[index].spawnId = index;
            buttonsA[index].kind = LevelData.sequenceA[patternRow][index];
            if (buttonsA[index].kind == 0) {
                pauseLimit = index;
            }
            buttonsA[index].currentState = 0;

            if (buttonsA[index].kind != 0) {
                buttonsA[index].sprite.play(0, -1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
            }
        }

        pauseDelay = -1;
        sfxId = 0;
        dirty = false;
        movesMade = 0;
    }

	private static void updateMoves() {
        int index;
        boolean matched;

        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 345) {
            // After 99 moves a touch only sets flashing and is consumed.
            if (movesMade >= 99) {
                flashing = true;
                GameCanvas.activeEntry = null;
                return;
            }

            if (GameCanvas.actionPressed && pauseDelay == -1) {
                int pointX = GameCanvas.pointerX;
                int pointY = GameCanvas.pointerY;

                // Only releases with y strictly between 113 and 263 count as row touches.
                if (pointY <= 113 || pointY >= 263) {
                    return;
                }

                // The slot under the pointer is (x - soundId) / pauseStart. For example, with
                // soundId 100 and pauseStart 50, x 260 gives slot 3.
                pauseDelay = (pointX - soundId) / pauseStart;

                // Only a slot at most two away from the empty slot, and not the empty slot itself,
                // may move. Any other slot plays animation 1 once in state 1 and then returns to
                // state 0.
                if (GameCanvas.absValue(pauseLimit - pauseDelay) > 2 || pauseDelay == pauseLimit) {
                    buttonsA[pauseDelay].currentState = 1;
                    pauseDelay = -1;
                    return;
                }

                musicId = buttonsA[pauseDelay].posX;
                sfxVolume = buttonsA[pauseDelay].posY;
                // The step is an eighth of the distance to the empty slot. For example, a token at
                // 200 with the empty slot at 300 steps 12 px per frame. A negative step selects
                // state 3 and a positive one state 2; a zero step leaves the state unchanged, so
                // nothing slides.
                sfxId = (buttonsA[pauseLimit].posX - musicId) / 8;

                if (sfxId < 0) {
                    buttonsA[pauseDelay].currentState = 3;
                } else if (sfxId > 0) {
                    buttonsA[pauseDelay].currentState = 2;
                }

                // The moving token's type is held in pauseCount while its slot is blanked, so the
                // target check cannot match mid-slide.
                pauseCount = buttonsA[pauseDelay].kind;
                buttonsA[pauseDelay].kind = 0;

                movesMade++;
                hasMoved = true;
            }
        }

        if (pauseDelay != -1) {
            dirty = true;
        }

        if (transitionPending && transition != null && transition.isFinished()) {
            initLevelSlots();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }

        // Each frame the sprite advances by sfxId and plays animation 2 or 3 once. When the
        // animation finishes, the type lands in the empty slot and the vacated slot becomes the
        // new empty slot.
        if (pauseDelay != -1) {
            switch (buttonsA[pauseDelay].currentState) {
                case 2:
                case 3:
                    musicId += sfxId;

                    buttonsA[pauseDelay].sprite.play(buttonsA[pauseDelay].currentState == 3 ? 3 : 2, 1);
                    buttonsA[pauseDelay].sprite.setPosition(musicId, sfxVolume);
                    buttonsA[pauseDelay].sprite.update(GameCanvas.frameDelta);

                    if (buttonsA[pauseDelay].sprite.isFinished()) {
                        buttonsA[pauseLimit].kind = pauseCount;
                        buttonsA[pauseDelay].kind = 0;

                        buttonsA[pauseLimit].currentState = 0;
                        pauseLimit = pauseDelay;
                        pauseDelay = -1;
                        sfxId = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        // Idle tokens replay animation 0, and tokens in state 1 return to state 0 once their
        // animation ends.
        for (index = 0; index < pauseToken; index++) {
            if (buttonsA[index].currentState == 0) {
                buttonsA[index].sprite.play(0, 1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
                buttonsA[index].sprite.update(GameCanvas.frameDelta);
            } else if (buttonsA[index].currentState == 1) {
                buttonsA[index].sprite.play(1, 1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
                buttonsA[index].sprite.update(GameCanvas.frameDelta);

                if (buttonsA[index].sprite.isFinished()) {
                    buttonsA[index].currentState = 0;
                }
            }
        }

        // The row matches only if every slot type equals LevelData.sequenceB[patternRow]; with pauseToken
        // 0 it matches at once.
        index = 0;
        while (true) {
            if (index >= pauseToken) {
                matched = true;
                break;
            }
            if (buttonsA[index].kind != LevelData.sequenceB[patternRow][index]) {
                matched = false;
                break;
            }
            index++;
        }

        if (matched) {
            phase = 8;
            busy = true;
            checkPending = true;
            resultShown = false;
            retryMenuShown = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
            GameCanvas.fullRepaint = true;
        }
    }

	/**
	 * Draws target markers 19 px below each slot: frame 30 for an empty target, and frame 29 in
	 * palette target - 1 for targets 1..6. Tokens are then drawn in palette type - 1, with the
	 * sliding token on top in the palette of the type it carries. Values outside 1..6 keep
	 * whatever palette was set last.
	 */
	private static void drawRows() {
        for (int index = 0; index < pauseToken; index++) {
            if (LevelData.sequenceB[patternRow][index] == 0) {
                buttonsA[index].sprite.frames.setPalette(0);
                buttonsA[index].sprite.frames.drawFrame(GameCanvas.screenGraphics, 30, buttonsA[index].posX, buttonsA[index].posY + 19, 0);
            } else {
                if (LevelData.sequenceB[patternRow][index] == 1) {
                    buttonsA[index].sprite.frames.setPalette(0);
                } else if (LevelData.sequenceB[patternRow][index] == 2) {
                    buttonsA[index].sprite.frames.setPalette(1);
                } else if (LevelData.sequenceB[patternRow][index] == 3) {
                    buttonsA[index].sprite.frames.setPalette(2);
                } else if (LevelData.sequenceB[patternRow][index] == 4) {
                    buttonsA[index].sprite.frames.setPalette(3);
                } else if (LevelData.sequenceB[patternRow][index] == 5) {
                    buttonsA[index].sprite.frames.setPalette(4);
                } else if (LevelData.sequenceB[patternRow][index] == 6) {
                    buttonsA[index].sprite.frames.setPalette(5);
                }
                buttonsA[index].sprite.frames.drawFrame(GameCanvas.screenGraphics, 29, buttonsA[index].posX, buttonsA[index].posY + 19, 0);
            }
        }

        for (int index = 0; index < pauseToken; index++) {
            if (buttonsA[index].kind == 1) {
                buttonsA[index].sprite.frames.setPalette(0);
            } else if (buttonsA[index].kind == 2) {
                buttonsA[index].sprite.frames.setPalette(1);
            } else if (buttonsA[index].kind == 3) {
                buttonsA[index].sprite.frames.setPalette(2);
            } else if (buttonsA[index].kind == 4) {
                buttonsA[index].sprite.frames.setPalette(3);
            } else if (buttonsA[index].kind == 5) {
                buttonsA[index].sprite.frames.setPalette(4);
            } else if (buttonsA[index].kind == 6) {
                buttonsA[index].sprite.frames.setPalette(5);
            }

            if (buttonsA[index].kind != 0) {
                buttonsA[index].sprite.draw();
            }
        }

        if (pauseDelay != -1) {
            if (pauseCount == 1) {
                buttonsA[pauseDelay].sprite.frames.setPalette(0);
            } else if (pauseCount == 2) {
                buttonsA[pauseDelay].sprite.frames.setPalette(1);
            } else if (pauseCount == 3) {
                buttonsA[pauseDelay].sprite.frames.setPalette(2);
            } else if (pauseCount == 4) {
                buttonsA[pauseDelay].sprite.frames.setPalette(3);
            } else if (pauseCount == 5) {
                buttonsA[pauseDelay].sprite.frames.setPalette(4);
            } else if (pauseCount == 6) {
                buttonsA[pauseDelay].sprite.frames.setPalette(5);
            }

            buttonsA[pauseDelay].sprite.draw();
        }

        drawCounter(movesMade, 140, 475, 67);
    }

	/**
	 * Stacks chainLength tokens at x 192 and y = 221 - 67 * index, so index 0 is lowest, with
	 * types counting down from chainLength - 1. For example, chainLength 3 gives y 221, 154, 87
	 * and types 2, 1, 0.
	 */
	private static void initStack() {
        for (int index = 0; index < chainLength; index++) {
            buttonsA[index].posX = 192;
            buttonsA[index].posY = 221 - index * 67;
            buttonsA[index].kind = chainLength - 1 - index;
        }

        // Links each token's nextActor to the one below it and prevActor to the one above,
        // leaving null at both ends.
        for (int index = 0; index < chainLength; index++) {
            if (index == 0) {
                buttonsA[index].nextActor = null;
            } else {
                buttonsA[index].nextActor = buttonsA[index - 1];
                buttonsA[index - 1].prevActor = buttonsA[index];
            }

            if (index == chainLength - 1) {
                buttonsA[index].prevActor = null;
            } else {
                buttonsA[index].prevActor = buttonsA[index + 1];
                buttonsA[index + 1].nextActor = buttonsA[index];
            }
        }

        // Only entries 0 and 3 start in use, holding the bottom index 0 and the top index
        // chainLength - 1; the rest are -1.
        stackTopPositions = new int[6];
        stackTopPositions[0] = 0;
        stackTopPositions[1] = -1;
        stackTopPositions[2] = -1;
        stackTopPositions[3] = chainLength - 1;
        stackTopPositions[4] = -1;
        stackTopPositions[5] = -1;

        dirty = false;
        currentDragIndex = -1;
        destRailX = -1;
        movesMade = 0;
    }

/*
 * Runs the per-frame update and draw steps of several small board puzzles that share one set of
 * static fields: a three-rail stacking puzzle, a grid where picking a row or column flips every
 * cell in it, and two boards where two picked cells trade values. Each update reads the input
 * state GameCanvas exposes (hasLeftArrow, dragActive, actionPressed and the activeEntry code) and sets
 * activeEntry to null once used, so one press acts once. Each update also resets its own board
 * when transitionPending is set and the transition animator has finished. The draw routines paint
 * frames of GameCanvas.spriteSheets[95] at pixel offsets matching the cell indices the updates use.
 */
    /**
     * Set when the static cells must be painted again; drawGridPuzzle and drawSlots2 clear it
     * after painting.
     */
    public static boolean redrawBoard = true;
    
    
  
    /**
     * Handles one frame of the stacking puzzle in three stages: a press (GameCanvas.hasLeftArrow) on rail
     * button 341, 342 or 343 lifts that rail's top piece, a drag (GameCanvas.dragActive) moves it, and a release
     * (GameCanvas.actionPressed) drops it on the rail under the button if that rail is empty or its top piece has
     * a larger serial. Any other release puts the piece back on the rail it came from. Pieces link
     * through prevActor (down) and nextActor (up).
     */
    private static void updateStacks(){// moves pieces between the three stacks by dragging
	int top;
	int x, y;
	if(GameCanvas.hasLeftArrow && currentDragIndex == -1){
	    // At the limit the method sets flashing and returns before any pickup or completion check.
	    if(movesMade >= 99){
		flashing = true;
		return;
	    }else if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 341){
		// Button 341 is rail 0, 342 rail 1, 343 rail 2. The piece below becomes the new top; its
		// serial is used as its buttonsA index, so serial must equal that index. With nothing
		// below, the rail becomes empty and its bottom slot 3 is cleared too.
		if(stackTopPositions[0] != -1){
		    currentDragIndex = stackTopPositions[0];
		    destRailX = 0;
		    
		    if(buttonsA[currentDragIndex].prevActor != null){
			stackTopPositions[0] = 
				buttonsA[currentDragIndex].prevActor.spawnId;
			buttonsA[stackTopPositions[0]].nextActor = null;
		    }else{
			stackTopPositions[0] = -1;
			stackTopPositions[3] = -1;
		    }
		    
		    buttonsA[currentDragIndex].prevActor = null;
		    buttonsA[currentDragIndex].nextActor = null;
		}
	    }else if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 342){
		if(stackTopPositions[1] != -1){
		    currentDragIndex = stackTopPositions[1];
		    destRailX = 1;
		    if(buttonsA[currentDragIndex].prevActor != null){
			stackTopPositions[1] = 
				buttonsA[currentDragIndex].prevActor.spawnId;
			buttonsA[stackTopPositions[1]].nextActor = null;
		    }else{
			stackTopPositions[1] = -1;
			stackTopPositions[4] = -1;
		    }
		    buttonsA[currentDragIndex].prevActor = null;
		    buttonsA[currentDragIndex].nextActor = null;
		}	
	    }else if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 343){
		if(stackTopPositions[2] != -1){
		    currentDragIndex = stackTopPositions[2];
		    destRailX = 2;
		    if(buttonsA[currentDragIndex].prevActor != null){
			stackTopPositions[2] = 
				buttonsA[currentDragIndex].prevActor.spawnId;
			buttonsA[stackTopPositions[2]].nextActor = null;
		    }else{
			stackTopPositions[2] = -1;
			stackTopPositions[5] = -1;
		    }
		    buttonsA[currentDragIndex].prevActor = null;
		    buttonsA[currentDragIndex].nextActor = null;
		}
	    }
	    // While pressed, the held piece follows pressX horizontally and pressY vertically.
	    if(currentDragIndex != -1){
		x = GameCanvas.pressX;
		y = GameCanvas.pressY;
		buttonsA[currentDragIndex].posX = x;
		buttonsA[currentDragIndex].posY = y;
	    }
	}else if(GameCanvas.dragActive && currentDragIndex != -1){
	    x = GameCanvas.pointerX;
	    y = GameCanvas.pointerY;
	    buttonsA[currentDragIndex].posX = x;
	    buttonsA[currentDragIndex].posY = y;
	}else if(GameCanvas.actionPressed && currentDragIndex != -1){
	    if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 341){
		// On an empty rail the piece becomes both top and bottom with type 0, its height on the
		// rail. Dropping back on the origin rail is not counted as a move.
		if(stackTopPositions[0] == -1){//empty rail
		    if(destRailX != 0){
			movesMade++;
			hasMoved = true;
		    }
		    stackTopPositions[0] = currentDragIndex;
		    stackTopPositions[3] = currentDragIndex;
		    buttonsA[currentDragIndex].kind = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeEntry = null;
		    return;
		}else{
		    // A piece may only go on a larger serial, e.g. serial 1 onto serial 3 is accepted but
		    // 3 onto 1 is not; type becomes one more than the piece below. A refused drop falls
		    // through to the return code below.
		    top = stackTopPositions[0];
		    if(buttonsA[top].spawnId > buttonsA[currentDragIndex].spawnId){
			if(destRailX != 0){
			    movesMade++;
			    hasMoved = true;
			}
			buttonsA[top].nextActor = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].kind = 
					buttonsA[top].kind + 1;
			buttonsA[currentDragIndex].prevActor = buttonsA[top];
			buttonsA[currentDragIndex].nextActor = null;
			stackTopPositions[0] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeEntry = null;
			return;
		    }
		}
	    }else if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 342){
		if(stackTopPositions[1] == -1){//empty rail
		    if(destRailX != 1){
			movesMade++;
			hasMoved = true;
		    }
		    stackTopPositions[1] = currentDragIndex;
		    stackTopPositions[4] = currentDragIndex;
		    buttonsA[currentDragIndex].kind = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeEntry = null;
		    return;
		}else{
		    top = stackTopPositions[1];
		    if(buttonsA[top].spawnId > buttonsA[currentDragIndex].spawnId){
			if(destRailX != 1){
			    movesMade++;
			    hasMoved = true;
			}
			buttonsA[top].nextActor = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].kind = 
					buttonsA[top].kind + 1;
			buttonsA[currentDragIndex].prevActor = buttonsA[top];
			buttonsA[currentDragIndex].nextActor = null;
			stackTopPositions[1] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeEntry = null;
			return;
		    }
		}
	    }else if(GameCanvas.activeEntry != null
			    && GameCanvas.activeEntry.code == 343){
		if(stackTopPositions[2] == -1){//empty rail
		    if(destRailX != 2){
			movesMade++;
			hasMoved = true;
		    }
		    stackTopPositions[2] = currentDragIndex;
		    stackTopPositions[5] = currentDragIndex;
		    buttonsA[currentDragIndex].kind = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeEntry = null;
		    return;
		}else{
		    top = stackTopPositions[2];
		    if(buttonsA[top].spawnId > buttonsA[currentDragIndex].spawnId){
			if(destRailX != 2){
			    movesMade++;
			    hasMoved = true;
			}
			buttonsA[top].nextActor = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].kind = 
					buttonsA[top].kind + 1;
			buttonsA[currentDragIndex].prevActor = buttonsA[top];
			buttonsA[currentDragIndex].nextActor = null;
			stackTopPositions[2] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeEntry = null;
			return;
		    }
		}
	    }
	    
	    // Reached when the release hit no rail or was refused: the piece goes back on its origin
	    // rail destRailX without counting a move.
	    if(stackTopPositions[destRailX] != -1){
		buttonsA[stackTopPositions[destRailX]].nextActor = 
						    buttonsA[currentDragIndex];
		buttonsA[currentDragIndex].kind = 
		    buttonsA[stackTopPositions[destRailX]].kind + 1;
		buttonsA[currentDragIndex].prevActor = 
				buttonsA[stackTopPositions[destRailX]];
		buttonsA[currentDragIndex].nextActor = null;
		stackTopPositions[destRailX] = currentDragIndex;	
	    }else{
		stackTopPositions[destRailX] = currentDragIndex;
		stackTopPositions[3 + destRailX] = currentDragIndex;
		buttonsA[currentDragIndex].kind = 0;
	    }
	    currentDragIndex = -1;
	    destRailX = -1;
	}else if(!GameCanvas.hasLeftArrow && currentDragIndex != -1
			&& destRailX != -1){
	    // When no press, drag or release applies but a piece is still held, it is put back on its
	    // origin rail the same way.
	    if(stackTopPositions[destRailX] != -1){
		buttonsA[stackTopPositions[destRailX]].nextActor = 
						    buttonsA[currentDragIndex];
		buttonsA[currentDragIndex].kind = 
		    buttonsA[stackTopPositions[destRailX]].kind + 1;
		buttonsA[currentDragIndex].prevActor = 
				buttonsA[stackTopPositions[destRailX]];
		buttonsA[currentDragIndex].nextActor = null;
		stackTopPositions[destRailX] = currentDragIndex;
	    }else{
		stackTopPositions[destRailX] = currentDragIndex;
		stackTopPositions[3 + destRailX] = currentDragIndex;
		buttonsA[currentDragIndex].kind = 0;
	    }
	    currentDragIndex = -1;
	    destRailX = -1;
	}
	
	// GameCanvas.activeEntry is cleared after the reset so a press made during the transition is not applied
	// to the new board.
	if(transitionPending && transition != null && transition.isFinished()){
	    initStack();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeEntry = null;
	}

	// Counts the pieces on rail 2 by walking nextActor up from its bottom slot 5. When all
	// chainLength pieces are there, firstRunStep is advanced on each call and the level is
	// marked done with phase 8 only once it exceeds 15.
	top = stackTopPositions[5];
	int count = 0;
	while(top != -1){
	    count++;
	    if(buttonsA[top].nextActor != null){
		top = buttonsA[top].nextActor.spawnId;
	    }else
		top = -1;
	}
	if(count == chainLength){
	    if(++firstRunStep > 15){
		phase = 8;
		busy = true;
		checkPending = true;
		resultShown = false;
		retryMenuShown = false;
		GameCanvas.activeEntry = null;
		GameCanvas.isFirstRun = true;
	    }
	}
    }
    
    /**
     * Draws pieces from stackTopPositions[index] upward along nextActor, always starting at y 254,
     * so a bottom slot 3 to 5 draws a whole rail. Each piece uses the frame numbered by its
     * serial, and the next is raised by that frame's height minus 3, so they overlap by 3 pixels;
     * e.g. a 20-pixel frame at 254 puts the next piece at 237.
     */
    private static void drawColumn(int index, int x, int y){
	int slice = stackTopPositions[index];
	y = 254;
	while(slice != -1) {
	    buttonsA[slice].sprite.frames.drawFrame(GameCanvas.screenGraphics, 
		0 + buttonsA[slice].spawnId, x, y, 0);
	    y -= buttonsA[slice].sprite.frames.getFrameHeight(0 +
		    buttonsA[slice].spawnId) - 3;
	    if(buttonsA[slice].nextActor != null)
		slice = buttonsA[slice].nextActor.spawnId;
	    else
		slice = -1;
	}
    }
    /**
    * Set once every piece is on the far side with the carrier there; from then on, new presses are
    * ignored.
    */
    private static boolean started;
    private static int firstRunStep;
    /**
     * Slots 0 to 2 hold each rail's top piece index and slots 3 to 5 its bottom piece index, -1
     * for an empty rail.
     */
    private static int[] stackTopPositions;
    /**
     * currentDragIndex is the held piece's buttonsA index or -1; destRailX is the rail it was
     * lifted from or -1.
     */
    private static int currentDragIndex, destRailX;

    /**
     * Restores the grid to the start layout for levelIndex, clears any flip in progress and sets
     * the flip counter flipCount back to 0.
     */
    private static void resetGridLevel(){
	for(int i = 0; i < gridSize; i++)
	    for(int j = 0; j < gridSize; j++)
		grid[i][j] = visibilityMasks[levelIndex][i][j];
	dirty = false;
	flipCode = -1;
	flipCount = 0;
	buttonFlipFinished = false;
	flipRow = -1;
	flipCol = -1;
    }
    

    
    /**
     * Applies a flip when a release lands on a code below 201, the limit is not reached and no
     * flip is animating. Codes below gridSize flip every cell at row y = code; higher codes flip
     * column code - gridSize, e.g. with gridSize 4, code 5 flips column 1. Each cell toggles
     * between 0 and 1 and gets a buttonsA sprite placed over it, 44 pixels apart from (224, 126).
     */
    private static void updateGridPuzzle(){
	if(!buttonFlipFinished && GameCanvas.actionPressed
		    && GameCanvas.activeEntry != null
		    && GameCanvas.activeEntry.code < 201){
	    if(!buttonFlipFinished){
		if(flipCode == -1){
		    flipCode = GameCanvas.activeEntry.code;
		    if(flipCode < gridSize)
			flipRow = flipCode;
		    else
			flipCol = flipCode - gridSize;
		    if(flipRow != -1)
			for(int i = 0; i < gridSize; i++){
			    if(grid[i][flipRow] == 0)
				grid[i][flipRow] = 1;
			    else
				grid[i][flipRow] = 0;
			    buttonsA[i].posX = 224 + i * 44;
			    buttonsA[i].posY = 126 + flipRow * 44;
			    buttonsA[i].sprite.play(0, 1);
			}
		    if(flipCol != -1)
			for(int i = 0; i < gridSize; i++){
			    if(grid[flipCol][i] == 0)
				grid[flipCol][i] = 1;
			    else
				grid[flipCol][i] = 0;
			    buttonsA[i].posX = 224 + flipCol * 44;
			    buttonsA[i].posY = 126 + i * 44;
			    buttonsA[i].sprite.play(0, 1);
			}
		    // The 99th flip takes flipCount from 98 to 99 and sets buttonFlipFinished, which
		    // blocks further flips and shows the limit label.
		    if(++flipCount > 98)
			buttonFlipFinished = true;
		    hasMoved = true;
		}
	    }
	    // The press is consumed even while a flip animates, so it is dropped rather than queued.
	    GameCanvas.activeEntry = null;	    
	}
	    
	if(transitionPending && transition != null && transition.isFinished()){
	    resetGridLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeEntry = null;
	}
	// While a flip animates, the sprites are placed and advanced by frameDelta; when sprite 0
	// finishes, clearing the selection ends the animation and allows the next flip.
	if(flipCode != -1){
	    dirty = true;
	    for(int i = 0; i < gridSize; i++){
		buttonsA[i].sprite.setPosition(buttonsA[i].posX,
						buttonsA[i].posY);
		buttonsA[i].sprite.update(GameCanvas.frameDelta);
	    }
	    if(buttonsA[0].sprite.isFinished()){
		flipCode = -1;
		flipRow = -1;
		flipCol = -1;		
	    }
	}
    }
    
    /**
     * Cells use frame 49 plus their value at 44-pixel spacing from (224, 126); the row or column
     * being flipped is skipped because the buttonsA sprites draw it. The panel frame at (180, 82)
     * is 33 on level 0 and 42 otherwise, with highlights counted from 34 or 43.
     */
    private static void drawGridPuzzle(){
	if(redrawBoard){
	    redrawBoard = false;
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 
			    (levelIndex == 0 ? 33 : 42) , 180, 82, 0);
	}
	GameCanvas.screenGraphics = graphics;
	graphics.drawImage(background, 0, 0,0);
	
	for(int i = 0; i < gridSize * gridSize; i++){
	    int x = i % gridSize;
	    int y = i / gridSize;
	    if(y != flipRow && x != flipCol)
		GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 
		    49 + grid[x][y], 224 + x * 44, 126 + y * 44, 0);
	}
	// selected tile
	if(flipCode != -1){	    
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 
			    (levelIndex == 0 ? 34 : 43) + flipCode, 180, 82, 0);
	}
	
	// cursor
	if((GameCanvas.dragActive || GameCanvas.hasLeftArrow)
		&& GameCanvas.activeEntry != null
		&& GameCanvas.activeEntry.code < 8
		&& !buttonFlipFinished){
	    // The cursor highlight shows only for codes below 8 while pressing or dragging, and not
	    // after the limit.
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 
			(levelIndex == 0 ? 34 : 43) + GameCanvas.activeEntry.code, 
			 180, 82, 0);
	}
	
	if(flipRow != -1 || flipCol != -1)
	    for(int i = 0; i < gridSize; i++)
	    buttonsA[i].sprite.draw();
	drawCounter(flipCount, 140, 475, 67);
	
	// shown once the move limit is reached
	if(buttonFlipFinished){
	    GameCanvas.drawText(73 + 50, 0, 
		GameCanvas.getLocalizedString(202), 200 + 100, 450 / 2, 3);
	}
    }
    
    /**
     * Resets the tile board to layout fadeX of orderTable, patternSize cells square, and clears
     * both picks.
     */
    private static void resetTileLevel(){
	for(int i = 0; i < patternSize ; i++)
	    for(int j = 0; j < patternSize; j++)
		pattern[i][j] = orderTable[fadeX][i][j];
	dirty = false;
	cursorA = -1;
	cursorB = -1;
    }
    
    /**
     * The first released code becomes cursorA and the second cursorB; presses while a swap
     * animates are consumed but ignored. Index i is column i % patternSize, row i / patternSize
     * on a 45-pixel grid from (fadeW, fadeH); with 4 columns, index 6 sits at (fadeW + 90, fadeH +
     * 45).
     */
    private static void updateTileSwap(){ 
	if(GameCanvas.actionPressed && GameCanvas.activeEntry != null
		    && GameCanvas.activeEntry.code < 201){
	    dirty = true;
	    if(cursorA == -1){//select tile 1
		    cursorA = GameCanvas.activeEntry.code;
	    }else if(cursorB == -1 && cursorA != -1){//select tile 2
		cursorB = GameCanvas.activeEntry.code;
		patternSpriteA.setPosition(fadeW + (cursorA % patternSize) * 
				    45, fadeH + (cursorA / patternSize) * 45);
		patternSpriteB.setPosition(fadeW + (cursorB % patternSize) * 
				    45, fadeH + (cursorB / patternSize) * 45);
	    }
	    GameCanvas.activeEntry = null;
	}
	if(transitionPending && transition != null && transition.isFinished()){
	    resetTileLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeEntry = null;
	}
	// Values are exchanged only after patternSpriteA finishes, so the board keeps its old values
	// while the swap is shown. Picking one cell twice plays the animation but changes nothing.
	if(cursorB != -1){
	    patternSpriteA.update(GameCanvas.frameDelta);
	    patternSpriteB.update(GameCanvas.frameDelta);
	    if(patternSpriteA.isFinished()){
		if(cursorA != cursorB){
		    int tmp = pattern[cursorA % patternSize]
					[cursorA / patternSize];
		    pattern[cursorA % patternSize]
			[cursorA / patternSize] = 
				pattern[cursorB % patternSize]
					[cursorB / patternSize];
		    pattern[cursorB % patternSize]
			    [cursorB / patternSize] = tmp;
		}
		patternSpriteA.play(0 ,1);
		patternSpriteB.play(0, 1);
		cursorA = -1;
		cursorB = -1;
	    }
	}
	
    }
    
    
    /**
     * Unpicked cells use frame 10 plus value; a lone pick is highlighted with frame 0 plus value,
     * and during a swap the two sprites draw the moving cells.
     */
    private static void drawTiles2(){
	
	for(int i = 0; i < patternSize * patternSize; i++){
	    int x = i % patternSize;
	    int y = i / patternSize;
	    if(i != cursorA && i != cursorB)
		GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 10 
			+ pattern[x][y], fadeW + x * 45, fadeH + y * 45, 0);
	}
	// selected tile
	if(cursorA != -1 && cursorB == -1){
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 0 + 
		pattern[cursorA % patternSize][cursorA / patternSize], 
			fadeW + (cursorA % patternSize) * 45, 
			    fadeH + (cursorA / patternSize) * 45, 0);
	}
	if(cursorB != -1){
	    patternSpriteA.draw();
	    patternSpriteB.draw();
	}
    }
    

    
    private static boolean buttonFlipFinished;
    private static int flipCount;
    private static int flipRow;
    private static int flipCol;
    private static int taskAColor;
    private static int fadeX;
    private static int patternSize;
    private static Animation patternSpriteA;
    private static Animation patternSpriteB;
    private static int[][] pattern;
    private static int flipCode;
        
    /**
     * Every column gets the values 0 to 4 from top to bottom.
     */
    private static void resetSlotLevel(){
	for(int i = 0; i < 5 ; i++)//5 columns
	    for(int j = 0; j < 5; j++)//5 rows
		board[i][j] = j;
	dirty = false;
	firstSlot = -1;
	secondSlot = -1;
    }
    
    private static Animation firstSlotSprite;
    private static Animation secondSlotSprite;
    
    
    /**
     * Works like updateTileSwap on a fixed 5 by 5 board at 45-pixel spacing from (180, 67). It
     * sets redrawBoard when a swap starts, after a reset and after the swap, because drawSlots2
     * paints the unpicked cells only when that flag is set.
     */
    private static void updateSlotSwap(){ 
	if(GameCanvas.actionPressed && GameCanvas.activeEntry != null
		    && GameCanvas.activeEntry.code < 201){
	    dirty = true;
	    if(firstSlot == -1){
		    firstSlot = GameCanvas.activeEntry.code;
	    }else if(secondSlot == -1 && firstSlot != -1){
		secondSlot = GameCanvas.activeEntry.code;
		firstSlotSprite.setPosition(180 + (firstSlot % 5) * 45, 
				    67 + (firstSlot / 5) * 45);
		secondSlotSprite.setPosition(180 + (secondSlot % 5) * 45, 
				    67 + (secondSlot / 5) * 45);
		redrawBoard = true;
	    }	
	    GameCanvas.activeEntry = null;
	}
	
	if(transitionPending && transition != null && transition.isFinished()){
	    resetSlotLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeEntry = null;
	    redrawBoard = true;
	}
	if(secondSlot != -1){
	    firstSlotSprite.update(GameCanvas.frameDelta);
	    secondSlotSprite.update(GameCanvas.frameDelta);
	    if(firstSlotSprite.isFinished()){
		if(firstSlot != secondSlot){
		    int tmp = board[firstSlot % 5][firstSlot / 5];
		    board[firstSlot % 5][firstSlot / 5] = 
					board[secondSlot % 5][secondSlot / 5];
		    board[secondSlot % 5][secondSlot / 5] = tmp;
		}
		firstSlotSprite.play(0 ,1);
		secondSlotSprite.play(0, 1);
		firstSlot = -1;
		secondSlot = -1;
		redrawBoard = true;
	    }
	}
    }
    
    
    /**
     * Unpicked cells (frame 21 plus value) are painted only when redrawBoard is set; the
     * background, highlight (frame 26 plus value), cursor and swap sprites are drawn every call.
     */
    private static void drawSlots2(){
	
	if(redrawBoard){
	    redrawBoard = false;
	    for(int i = 0; i < 25; i++){
		int x = i % 5;
		int y = i / 5;
		if(i != firstSlot && i != secondSlot)
		    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 
			    21 + board[x][y], 180 + x * 45, 67 + y * 45, 0);
	    }
	}
	GameCanvas.screenGraphics = graphics;
	graphics.drawImage(background, 0, 0,0);
	// selected tile
	if(firstSlot != -1 && secondSlot == -1){
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 26 + 
		board[firstSlot % 5][firstSlot / 5], 
		    180 + (firstSlot % 5) * 45, 
			67 + (firstSlot / 5) * 45, 0);
	}
	// user cursor
	if((GameCanvas.dragActive || GameCanvas.hasLeftArrow) &&
		GameCanvas.activeEntry != null
		    && GameCanvas.activeEntry.code < 25){
	    // Covers the 25 cell codes; e.g. code 13 is column 3, row 2, drawn at (315, 157).
	    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 26 + 
		board[GameCanvas.activeEntry.code % 5]
		    [GameCanvas.activeEntry.code / 5], 
			180 + (GameCanvas.activeEntry.code % 5 ) * 45, 
			    67 + (GameCanvas.activeEntry.code / 5) * 45, 0);
	}
	if(secondSlot != -1){
	    firstSlotSprite.draw();
	    secondSlotSprite.draw();
	}
    }
    
    /**
     * cellValues, cellMarks and counters must already be allocated, and counters needs at least 3
     * entries.
     */
    private static void resetAllState(){
	// Reset the state used by this level
	dialogPage = -1;

	dragSource = dragTarget = -1;
	panelX = 180;
	// Reset various counters and flags
	dialogLimit = 0;
	crossingActive = false;
	atStartSide = true;
	failed = false;
	started = false;
	// Clear the 'cellValues' array
	for(int i = 0; i < cellValues.length; i++)
	    cellValues[i] = 0;
	// Clear the 'cellMarks' array
	for(int i = 0; i < cellMarks.length; i++)
	    cellMarks[i] = 0;
	// Reset the 'counters' array
	for(int i = 0; i < 3; i++)
	    counters[i] = 0;
    }    

/*
 * Runs two touch-driven mini-games on shared static state. In the first, pieces of two kinds sit
 * on two banks and cross between them on a moving panel with two seats: updateSlidePhase turns
 * pointer presses and releases from Game into picks, drops and crossings, detects an imbalance or
 * a win, and drawBoard renders the same arrays, seats and panel position. In the second, a
 * take-away game on three rows of cells, updateGridPhase handles the player's taps and confirm,
 * then plays a timed computer move, with resetBoard2 clearing the rows and isGridFull detecting
 * the end. Both updates reset their board when a pending transition has finished, and on
 * completion set phase to 8, raise done and busy, and clear GameCanvas.activeEntry.
 */

// Mini-game screens: a river-crossing puzzle (two kinds of pieces on two banks,
// carried two at a time by a moving panel) and a row take-away game played against
// the computer.
    public static int state;

    /**
     * Called every tick for the crossing puzzle; handles input for button 337, unloading, loading,
     * the crossing animation, the imbalance check and the win check, in that order, so a drop made
     * this tick is already counted by the checks below.
     */
    private static void updateSlidePhase() {
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 337 && !failed && !started) {
            if (GameCanvas.hasLeftArrow && dialogPage == -1) {
                int x = GameCanvas.pressX;
                int y = GameCanvas.pressY;
                // Integer division truncates toward zero, so a point just left of or above the
                // bank gives column or row 0; the x > leftSlotX and y > menuLeft tests below
                // reject those points.
                int col = (atStartSide ? x - leftSlotX : x - footerY) / menuTop;
                int row = (y - menuLeft) / menuTop;
                int btnCol = (atStartSide ? x - hudHeight : x - panelBottom + 18) / iconX;
                int btnRow = (y - panelTop) / iconX;
                // On the left bank a press picks up a piece still present (value not 1), but only
                // when a seat is free and the panel is standing; the piece is marked as gone at
                // once and becomes the held piece.
                if (col < 2 && row < 3 && x > leftSlotX && y > menuLeft && !crossingActive && atStartSide
                        && (dragSource == -1 || dragTarget == -1) && cellValues[col * 3 + row] != 1) {
                    dialogPage = focusIndex = col * 3 + row;
                    cellValues[focusIndex] = 1;
                } else if (col < 2 && row < 3 && x > footerY && y > menuLeft && !crossingActive && !atStartSide
                        && (dragSource == -1 || dragTarget == -1)) {
                    focusIndex = col * 3 + row;
                    if (cellMarks[focusIndex] != 0) {
                        dialogPage = focusIndex;
                        cellMarks[focusIndex] = 0;
                    }
                }
                // Pressing the panel's box while it stands unloads both seats back onto the bank
                // it is at: 0 restores a left-bank piece, 1 restores a right-bank piece.
                if (btnCol == 0 && btnRow == 0 && !crossingActive && (x > hudHeight && atStartSide || !atStartSide && x > panelBottom)
                        && y > panelTop) {
                    if (atStartSide) {
                        if (dragTarget != -1) {
                            cellValues[dragTarget] = 0;
                            dragTarget = -1;
                        }
                        if (dragSource != -1) {
                            cellValues[dragSource] = 0;
                            dragSource = -1;
                        }
                    } else {
                        if (dragTarget != -1) {
                            cellMarks[dragTarget] = 1;
                            dragTarget = -1;
                        }
                        if (dragSource != -1) {
                            cellMarks[dragSource] = 1;
                            dragSource = -1;
                        }
                    }
                }
            } else if (!GameCanvas.dragActive || dialogPage != -1) {
                // Release with a piece held: over the panel's box the piece goes into the first
                // empty seat, otherwise it is put back.
                if (GameCanvas.actionPressed && dialogPage != -1) {
                    int x = GameCanvas.pointerX;
                    int y = GameCanvas.pointerY - 67;
                    int col = (atStartSide ? x - hudHeight : x - panelBottom + 18) / iconX;
                    int row = (y - panelTop) / iconX;
                    // y is shifted up 67 pixels to match the position where drawBoard draws the
                    // dragged piece.
                    if (col == 0 && row == 0 && x > hudHeight && y > panelTop && (dragSource == -1 || dragTarget == -1) && atStartSide) {
                        if (dragSource == -1) {
                            dragSource = dialogPage;
                            dialogPage = -1;
                        } else if (dragSource != -1 && dragTarget == -1) {
                            dragTarget = dialogPage;
                            dialogPage = -1;
                        }
                    } else if (col == 0 && row == 0 && x > panelBottom - 18 && y > panelTop && (dragSource == -1 || dragTarget == -1) && !atStartSide) {
                        if (dragSource == -1) {
                            dragSource = dialogPage;
                            dialogPage = -1;
                        } else if (dragSource != -1 && dragTarget == -1) {
                            dragTarget = dialogPage;
                            dialogPage = -1;
                        }
                    } else if (col != 0 || row != 0 || col == 0 && row == 0 || x < hudHeight || y < panelTop || x < panelBottom && y > panelTop) {
                        if (atStartSide && (dragSource == -1 || dragTarget == -1) && !crossingActive) {
                            cellValues[focusIndex] = 0;
                            dialogPage = -1;
                        } else if (!atStartSide && (dragSource == -1 || dragTarget == -1) && !crossingActive) {
                            cellMarks[focusIndex] = 1;
                            dialogPage = -1;
                        }
                    }
                } else if (GameCanvas.actionPressed && dialogPage == -1) {
                }
            }
        } else if ((GameCanvas.dragActive || GameCanvas.actionPressed || autoFire) && dialogPage != -1 && !failed && (GameCanvas.actionPressed || autoFire)) {
            if (atStartSide && cellValues[dialogPage] == 1) {
                cellValues[dialogPage] = 0;
                dialogPage = -1;
            } else if (!atStartSide && cellMarks[dialogPage] == 0) {
                cellMarks[dialogPage] = 1;
                dialogPage = -1;
            }
            if (autoFire) {
                autoFire = false;
            }
        }
        // Button 359 starts a crossing only when nothing is held and at least one seat is filled;
        // each crossing adds one to dialogLimit, which drawBoard passes to drawCounter.
        if (dialogPage == -1 && (dragSource != -1 || dragTarget != -1) && !crossingActive && GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359) {
            crossingActive = true;
            dialogLimit++;
            hasMoved = true;
        }
        if (transitionPending && transition != null && transition.isFinished()) {
            resetAllState();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
        // the panel slides across; on arrival its load is dropped on the other side
        if (crossingActive) {
            if (atStartSide) {
                // From 180 the panel passes 305 on the 32nd tick (180 + 4 * 32 = 308), so the
                // position is clamped before the seated pieces are set down on the right bank.
                if ((panelX += 4) > 305) {
                    panelX = 305;
                    crossingActive = false;
                    atStartSide = false;
                    if (dragSource != -1) {
                        cellMarks[dragSource] = 1;
                        dragSource = -1;
                    }
                    if (dragTarget != -1) {
                        cellMarks[dragTarget] = 1;
                        dragTarget = -1;
                    }
                    dialogPage = -1;
                }
            } else if ((panelX -= 4) < 180) {
                panelX = 180;
                crossingActive = false;
                atStartSide = true;
                if (dragSource != -1) {
                    cellValues[dragSource] = 0;
                    dragSource = -1;
                }
                if (dragTarget != -1) {
                    cellValues[dragTarget] = 0;
                    dragTarget = -1;
                }
                dialogPage = -1;
            }
        }
        // one side outnumbers the other: play the warning animation, then fail
        if (!failed) {
            // A bank is out of balance when it holds more kind-0 than kind-1 pieces while at least
            // one kind-1 piece is there; for the left bank this is read from the absent counts
            // (fewer kind-0 gone than kind-1, and not all kind-1 gone). Pieces in the seats count
            // for neither bank, and the check is skipped while the pointer is down.
            if (cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3 && !GameCanvas.dragActive && !GameCanvas.hasLeftArrow
                    || cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5] && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0 && !GameCanvas.dragActive
                    && !GameCanvas.hasLeftArrow) {
                if (cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3) {
                    leftBankUnbalanced = true;
                }
                if (cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5] && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0) {
                    rightBankUnbalanced = true;
                }
                // counters[1] and counters[0] are set to 3 and 8 on every tick of imbalance, and
                // drawBoard turns them into the two warning animations.
                counters[1] = 3;
                counters[0] = 8;
                // Failure needs more than 3 consecutive imbalanced ticks (warningTicks reaches 4)
                // on the bank the panel is not at; while the panel is at the unbalanced bank only
                // the warning plays.
                if (++warningTicks > 3 && cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3
                        && !GameCanvas.dragActive && !atStartSide || cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5]
                        && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0 && !GameCanvas.dragActive && atStartSide) {
                    counters[1] = 5;
                    failed = true;
                }
            } else {
                // Balance restored: clear all three warning states and both bank flags and restart
                // the tick count.
                for (int slot = 0; slot < 3; slot++) {
                    counters[slot] = 0;
                }
                leftBankUnbalanced = false;
                rightBankUnbalanced = false;
                warningTicks = 0;
            }
        }
        // All five warning animations advance every tick; drawBoard only repositions and restarts
        // them.
        for (int idx = 0; idx < 5; idx++) {
            altFrames[idx].sprite.update(GameCanvas.frameDelta);
        }
        // Won when every piece is off the left bank and on the right bank, with the panel also on
        // the right.
        if (cellValues[0] == 1 && cellValues[1] == 1 && cellValues[2] == 1 && cellValues[3] == 1 && cellValues[4] == 1 && cellValues[5] == 1 && cellMarks[0] == 1
                && cellMarks[1] == 1 && cellMarks[2] == 1 && cellMarks[3] == 1 && cellMarks[4] == 1 && cellMarks[5] == 1 && !atStartSide) {
            started = true;
        }
        // After 15 more ticks the screen is finished and the end flags are set.
        if (started && ++holdTimer > 15) {
            phase = 8;
            busy = true;
            checkPending = true;
            resultShown = false;
            retryMenuShown = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }
    }

    /**
     * Draws the crossing screen from the state updateSlidePhase keeps: background, panel, go
     * button, both banks, move counter, held piece, seated pieces and the failure text.
     */
    private static void drawBoard() {
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 14, backdropX, backdropY, 0);
        }
        (GameCanvas.screenGraphics = graphics).drawImage(background, 0, 0, 0);
        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 13, panelX, dragY, 0);
        // Go button frame is 83 with the panel on the left and 85 on the right.
        int frame = 83;
        if (!failed) {
            if (dragSource == -1 && dragTarget == -1 || !atStartSide) {
                if (!atStartSide) {
                    frame = 85;
                }
            } else {
                frame = 83;
            }
            // frame + 1 is drawn only while the pointer is down on button 359 with nothing held, a
            // seat filled and the panel standing.
            if (!GameCanvas.dragActive && !GameCanvas.hasLeftArrow || GameCanvas.activeEntry == null || GameCanvas.activeEntry.code != 359 || dialogPage != -1 || dragSource == -1 && dragTarget == -1 || crossingActive) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame, crossButtonX, crossButtonY, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame + 1, crossButtonX, crossButtonY, 0);
            }
        }
        // The outer index is the piece kind (column on screen) and the inner index its slot; each
        // kind column is also drawn 15 pixels lower.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                GameCanvas.setDrawColor(0);
                if (cellValues[row * 3 + col] == 0) {
                    if (counters[row] != 0 && leftBankUnbalanced) {
                        if (counters[row] == 3 && leftBankUnbalanced) {
                            // Kind 1 with warning state 3 uses altFrames[0]; kind 0 with state 8
                            // uses altFrames[3]. Either one is moved onto the piece and restarted
                            // in place of the normal piece frame.
                            altFrames[row - 1].sprite.setPosition(leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row - 1].sprite.draw();
                        } else if (counters[row] == 5) {
                            // State 5 draws frame kind + 5, 20 pixels lower, as the failure image.
                            GameCanvas.spriteSheets[91]
                                    .drawFrame(GameCanvas.screenGraphics, row + 0 + counters[row], leftSlotX + row * menuTop,
                                    menuLeft + col * menuTop + (counters[row] == 5 ? 20 : 0) + row * 15, 0);
                        } else if (counters[row] == 8 && leftBankUnbalanced) {
                            altFrames[row + 3].sprite.setPosition(leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row + 3].sprite.draw();
                        }
                    } else {
                        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, row + 0, leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15, 0);
                    }
                }
                if (cellMarks[row * 3 + col] != 0) {
                    if (counters[row] != 0 && rightBankUnbalanced) {
                        if (counters[row] == 3 && rightBankUnbalanced) {
                            altFrames[row - 1].sprite.setPosition(footerY + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row - 1].sprite.draw();
                        } else if (counters[row] == 5 && rightBankUnbalanced) {
                            GameCanvas.spriteSheets[91]
                                    .drawFrame(GameCanvas.screenGraphics, row + 0 + counters[row], footerY + row * menuTop,
                                    menuLeft + col * menuTop + (counters[row] == 5 ? 20 : 0) + row * 15, 0);
                        } else if (counters[row] == 8 && rightBankUnbalanced) {
                            altFrames[row + 3].sprite.setPosition(footerY + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row + 3].sprite.draw();
                        }
                    } else {
                        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, row + 0, footerY + row * menuTop, menuLeft + col * menuTop + row * 15, 0);
                    }
                }
            }
        }
        // Move count passed to drawCounter.
        drawCounter(dialogLimit, 140, 475, 67);
        // the piece being dragged follows the pointer, clamped to the board
        if ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && dialogPage != -1 && (dragSource == -1 || dragTarget == -1)) {
            int x = GameCanvas.pointerX;
            int y;
            if ((y = GameCanvas.pointerY - 67) < boardTop) {
                y = boardTop;
            }
            if (y > buttonH + 15) {
                y = buttonH + 15;
            }
            if (x < imageY) {
                x = imageY;
            }
            if (x > imageY + buttonW - 20) {
                x = imageY + buttonW - 20;
            }
            // Frame 0 + index / 3 picks the kind's piece frame; the seats below use the same rule
            // at fixed offsets from the panel.
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 0 + dialogPage / 3, x - 22, y - 22, 0);
        }
        if (dragSource != -1) {
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 0 + dragSource / 3, panelX - 1, dragY - 15, 0);
        }
        if (dragTarget != -1) {
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 0 + dragTarget / 3, panelX + 40, dragY + 19, 0);
        }
        if (failed) {
            GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(201), 275, 135, 3);
        }
    }

    /**
     * Clears the take-away game: all cells free, no row chosen, no turn in progress; it is called
     * when a pending transition has finished.
     */
    private static void resetBoard2() {
        for (int slot = 0; slot < 3; slot++) {
            dialogChoices[slot] = 0;
            for (int cell = 0; cell < gridCells[slot].length; cell++) {
                gridCells[slot][cell] = 0;
            }
        }
        dialogTimer = -1;
        activeRow = -1;
        activeCol = -1;
        dialogSelected = -1;
        placedCount = 0;
        ready = false;
        locked = false;
        dirty = false;
        animTicks = 0;
        pendingCount = 0;
        countsComputed = false;
    }

    /**
     * Called every tick for the take-away game: the player's taps and confirm, the timed computer
     * move, then the end check.
     */
    private static void updateGridPhase() {
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 344) {
            if (GameCanvas.hasLeftArrow && dialogTimer == -1 && !locked) {
                int x = GameCanvas.pressX;
                int y = GameCanvas.pressY;
                // Cells are 30 pixels wide from x 90 and rows 90 pixels tall from y 67: x 155, y
                // 200 gives col (65 / 30) = 2 and row (133 / 90) = 1. Truncation toward zero is
                // why x > 90 and y > 67 are also required.
                int col = (x - 90) / 30;
                int row = (y - 67) / 90;
                // Confirm box is 84 pixels square from (315, 150), so it spans 315 < x < 399 and
                // 150 < y < 234.
                int colB = (x - 315) / 84;
                int rowB = (y - 150) / 84;
                // Once a cell is marked, only cells of that same row are accepted until all marks
                // are removed.
                if (col >= 0 && row >= 0 && row < 3 && x > 90 && y > 67 && (activeRow == -1 || activeRow == row)
                        && (activeCol == -1 || activeRow != -1 && col < gridCells[activeRow].length) && col < gridCells[row].length) {
                    // A tap toggles a free cell to marked and back; cells already taken (2) are
                    // not changed.
                    if (gridCells[row][col] == 0) {
                        gridCells[row][col] = 1;
                        activeRow = row;
                        activeCol = col;
                        placedCount++;
                    } else if (gridCells[row][col] == 1) {
                        gridCells[row][col] = 0;
                        activeRow = row;
                        activeCol = col;
                        if (--placedCount == 0) {
                            activeRow = -1;
                            activeCol = -1;
                        }
                    }
                }
                // Pressing confirm takes every marked cell of the active row at once and adds them
                // to that row's taken count.
                if (colB == 0 && rowB == 0 && x > 315 && y > 150 && activeRow != -1 && activeCol != -1) {
                    ready = true;
                    for (int cell = 0; cell < gridCells[activeRow].length; cell++) {
                        if (gridCells[activeRow][cell] == 1) {
                            gridCells[activeRow][cell] = 2;
                            dialogChoices[activeRow]++;
                        }
                    }
                }
            }
            // Cleared after every button 344 event so one press is handled only once.
            GameCanvas.activeEntry = null;
        }
        if (GameCanvas.actionPressed && dialogTimer == -1 && !locked) {
            int x = GameCanvas.pointerX;
            int y = GameCanvas.pointerY;
            int col = (x - 315) / 84;
            int row = (y - 150) / 84;
            // The release on the confirm box after a confirmed press ends the player's turn: the
            // computer's turn starts only if cells remain, otherwise the end check below takes
            // over.
            if (col == 0 && row == 0 && x > 315 && y > 150 && activeRow != -1 && activeCol != -1 && ready) {
                activeCol = -1;
                dialogSelected = 0;
                if (!isGridFull()) {
                    locked = true;
                }
                animTicks = 0;
                placedCount = 0;
                ready = false;
            }
        }
        if (dialogTimer != -1) {
            dirty = true;
        }
        if (transitionPending && transition != null && transition.isFinished()) {
            resetBoard2();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
        // computer's turn: pick a row and a count, mark the cells, then take them
        if (locked) {
            animTicks++;
            if (!countsComputed) {
                freeCount0 = gridCells[0].length - dialogChoices[0];
                freeCount1 = gridCells[1].length - dialogChoices[1];
                freeCount2 = gridCells[2].length - dialogChoices[2];
                if (freeCount0 != 0 && freeCount1 != 0 && freeCount2 != 0) {
                    if (freeCount0 != freeCount1 && freeCount1 != freeCount2 && freeCount0 != freeCount2) {
                        // With three different non-empty rows the row is animTicks % 3 (row 1
                        // here) when all have more than 1 free, else row 2 if it has more than 1,
                        // else row 0; it then takes 2 if more than 2 are free, else 1. Example:
                        // free 3, 4, 5 gives row 1, taking 2.
                        activeRow = freeCount0 > 1 && freeCount1 > 1 && freeCount2 > 1 ? animTicks % 3 : freeCount2 > 1 ? animTicks % 3 + 1 : 0;
                        pendingCount = gridCells[activeRow].length - dialogChoices[activeRow] > 2 ? 2 : 1;
                    } else if (freeCount0 == freeCount1 && freeCount1 != freeCount2 || freeCount1 == freeCount2 && freeCount0 != freeCount2 || freeCount0 == freeCount2 && freeCount1 != freeCount2) {
                        if (freeCount0 == freeCount1 && freeCount1 != freeCount2) {
                            activeRow = 2;
                        } else if (freeCount1 == freeCount2 && freeCount0 != freeCount2) {
                            activeRow = 0;
                        } else if (freeCount0 == freeCount2 && freeCount1 != freeCount2) {
                            activeRow = 1;
                        }
                        pendingCount = gridCells[activeRow].length - dialogChoices[activeRow];
                    } else if (freeCount0 == freeCount1 && freeCount1 == freeCount2) {
                        pendingCount = freeCount1;
                        activeRow = 1;
                    }
                } else if (freeCount0 == 0 && freeCount1 != 0 && freeCount2 != 0) {
                    if (freeCount1 != freeCount2) {
                        // With one row empty and two unequal, the larger is cut to the smaller:
                        // free 0, 4, 2 gives row 1, taking 2 and leaving 2 and 2.
                        pendingCount = Math.abs(freeCount1 - freeCount2);
                        activeRow = freeCount1 > freeCount2 ? 1 : 2;
                    } else {
                        // With one row empty and the other two equal, the first of them loses 2 if
                        // it has more than 2, otherwise the second loses 1.
                        pendingCount = freeCount1 > 2 ? 2 : 1;
                        activeRow = freeCount1 > 2 ? 1 : 2;
                    }
                } else if (freeCount1 == 0 && freeCount0 != 0 && freeCount2 != 0) {
                    if (freeCount0 != freeCount2) {
                        pendingCount = Math.abs(freeCount0 - freeCount2);
                        activeRow = freeCount0 > freeCount2 ? 0 : 2;
                    } else {
                        pendingCount = freeCount0 > 2 ? 2 : 1;
                        activeRow = freeCount0 > 2 ? 0 : 2;
                    }
                } else if (freeCount2 == 0 && freeCount0 != 0 && freeCount1 != 0) {
                    if (freeCount0 != freeCount1) {
                        pendingCount = Math.abs(freeCount0 - freeCount1);
                        activeRow = freeCount0 > freeCount1 ? 0 : 1;
                    } else {
                        pendingCount = freeCount0 > 2 ? 2 : 1;
                        activeRow = freeCount0 > 2 ? 0 : 1;
                    }
                } else if (freeCount0 == 0 && freeCount1 == 0 && freeCount2 != 0 || freeCount0 == 0 && freeCount1 != 0 && freeCount2 == 0
                        || freeCount0 != 0 && freeCount1 == 0 && freeCount2 == 0) {
                    // With only one row left, all its free cells are taken.
                    if (freeCount0 != 0) {
                        pendingCount = freeCount0;
                        activeRow = 0;
                    } else if (freeCount1 != 0) {
                        pendingCount = freeCount1;
                        activeRow = 1;
                    } else if (freeCount2 != 0) {
                        pendingCount = freeCount2;
                        activeRow = 2;
                    }
                }
                countsComputed = true;
            }
            // At tick 10 the chosen number of free cells is marked from the left of the row;
            // offset skips cells not free, and n-- repeats the count so exactly pendingCount cells
            // are marked.
            if (animTicks == 10) {
                int offset = 0;
                for (int n = 0; n < pendingCount; n++) {
                    if (gridCells[activeRow][offset + n] != 0) {
                        offset++;
                        n--;
                    } else if (gridCells[activeRow][offset + n] == 0) {
                        gridCells[activeRow][offset + n] = 1;
                    }
                }
            }
            // At tick 20 the marked cells become taken; ready stays true until tick 22, which
            // holds off the end check below.
            if (animTicks == 20) {
                int offset = 0;
                for (int n = 0; n < pendingCount; n++) {
                    if (gridCells[activeRow][offset + n] != 1) {
                        offset++;
                        n--;
                    } else if (gridCells[activeRow][offset + n] == 1) {
                        gridCells[activeRow][offset + n] = 2;
                    }
                }
                ready = true;
                dialogChoices[activeRow] += pendingCount;
            } else if (animTicks == 22) {
                activeRow = -1;
                dialogSelected = 1;
                locked = false;
                countsComputed = false;
                pendingCount = 0;
                ready = false;
            }
        }
        // Game ends once every cell is taken, no computer move is running and 20 more ticks have
        // passed.
        if (isGridFull() && !locked && !ready && ++holdTimer > 20) {
            phase = 8;
            checkPending = true;
            resultStarted = true;
            resultShown = false;
            retryMenuShown = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
        }
    }

    /**
     * Returns true only when every cell of all three rows is taken (2); a row with zero length
     * adds no cells.
     */
    private static boolean isGridFull() {
        for (int slot = 0; slot < 3; slot++) {
            for (int cell = 0; cell < gridCells[slot].length; cell++) {
                if (gridCells[slot][cell] != 2) {
                    return false;
                }
            }
        }
        return true;
    }

/*
 * Runs two drag-and-drop crossing puzzles whose whole state lives in static fields. Pieces sit on
 * a starting side and a far side, the player drags them onto a two-slot carrier, and a send button
 * slides the carrier across, where it unloads its pieces. updateBoard2 and drawBoardFrame run a
 * four-tile version in which each trip adds one loaded tile's step cost and a total above 15
 * fails. updateSecondBoard and drawSecondBoard run a six-cell version with a pairing rule and no
 * cost. Each update reads pointer state from Game and changes the shared slot arrays and carrier
 * fields, and the matching draw renders that state; once every piece is across, the update waits
 * some frames and then sets phase 8 and the win flags.
 */
   private static int menuIndex;
   private static int menuCount;
   /**
    * Cell index last touched on the six-cell board; used to return a piece dropped outside the
    * carrier.
    */
   private static int pickedCell;
   /**
    * Six-cell piece currently being dragged, or -1.
    */
   private static int heldCell;

   /**
    * Draws a 3-row board of gridCells with one sprite frame per value, then the outline and a
    * marker, with a second marker frame when bonusShown is set.
    */
   private static void drawBoard2() {
      // Declared outside the loops, so a cell value other than 0, 1 or 2 reuses the frame of the
      // cell drawn just before it.
      int frame = 0;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < gridCells[row].length; ++col) {
            // When dialogTimer is -1, columns 10 and 11 are skipped; any other dialogTimer draws
            // every column.
            if(dialogTimer != -1 || col != 10 && col != 11) {
               if(gridCells[row][col] == 2) {
                  frame = 2;
               }

               if(gridCells[row][col] == 0) {
                  frame = 0;
               }

               if(gridCells[row][col] == 1) {
                  frame = 1;
               }

               // Cells are 30 pixels apart across and 90 down; for example, row 1, col 2 lands at
               // (165, 195).
               GameCanvas.spriteSheets[98].drawFrame(GameCanvas.screenGraphics, frame, 105 + col * 30, 105 + row * 90, 0);
            }
         }
      }

      GameCanvas.drawRectangle(90, 60, 306, 270);
      GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 6, 315, 150, 0);
      if(bonusShown) {
         GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 7, 315, 150, 0);
      }

   }

   /**
    * Puts the four-tile board back to its start: nothing held, carrier empty at carrierStartX on the
    * starting side, no cost and no result.
    */
   private static void resetBoard3() {
      draggedTile = -1;
      gridRow = -1;
      gridCol = -1;
      carrierX = carrierStartX;
      crossingActive = false;
      atStartSide = true;
      failed = false;
      started = false;
      accumulatedScore = 0;
      dirty = false;

      int index;
      // Zero in zeroSlots4 means the tile is on the starting side and zero in zeroSlots4B means it
      // is not on the far side, so clearing both puts all four tiles back at the start.
      for(index = 0; index < LevelData.zeroSlots4.length; ++index) {
         LevelData.zeroSlots4[index] = 0;
      }

      for(index = 0; index < LevelData.zeroSlots4B.length; ++index) {
         LevelData.zeroSlots4B[index] = 0;
      }

   }

   /**
    * Per-frame logic of the four-tile board. A press (button code 337) picks up a tile or empties
    * the carrier, a release drops the held tile into a carrier slot or returns it, button 359
    * sends the carrier, and the carrier then moves 4 pixels per frame until it unloads on the
    * other side.
    */
   private static void updateBoard2() {
      int x;
      int y;
      int col;
      int row;
      // Presses are ignored once the board has failed or been solved.
      if(GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 337 && !failed && !started) {
         if(GameCanvas.hasLeftArrow && draggedTile == -1) {
            x = GameCanvas.pressX;
            y = GameCanvas.pressY;
            // The tile grid has a different left edge on each side. Dividing by rowTop gives the
            // column, and the tile index is col + row*2, so col 1 and row 1 give index 3.
            col = atStartSide?x - leftSlotMinX:x - bottomRowY;
            col /= rowTop;
            row = (y - rowLeft) / rowTop;
            // Java division truncates toward zero, so a point up to one iconX left of or above
            // the zone still gives 0. The x > and y > checks below reject those points.
            int dropOffset = atStartSide?x - hudHeight:x - panelBottom + 18;
            int dropCol = dropOffset / iconX;
            int dropRow = (y - panelTop) / iconX;
            // Because && short-circuits, zeroSlots4 is read only after the bounds checks have
            // limited col and row to 0..1. A tile is picked only while the carrier has a free slot
            // and is not moving.
            if(col < 2 && row < 2 && x > leftSlotMinX && y > rowLeft && !crossingActive && atStartSide && (gridRow == -1 || gridCol == -1) && LevelData.zeroSlots4[col + (row << 1)] != 1) {
               draggedTile = col + (row << 1);
               gridOffset = draggedTile;
               LevelData.zeroSlots4[gridOffset] = 1;
            } else if(col < 2 && row < 2 && x > bottomRowY && y > rowLeft && !crossingActive && !atStartSide && (gridRow == -1 || gridCol == -1)) {
               gridOffset = col + (row << 1);
               if(LevelData.zeroSlots4B[gridOffset] != 0) {
                  draggedTile = gridOffset;
                  LevelData.zeroSlots4B[draggedTile] = 0;
               }
            }

            // pressing the drop zone returns the dropped tiles to their side
            if(dropCol == 0 && dropRow == 0 && !crossingActive && (x > hudHeight && atStartSide || !atStartSide && x > panelBottom) && y > panelTop) {
               if(atStartSide) {
                  if(gridCol != -1) {
                     LevelData.zeroSlots4[gridCol] = 0;
                     gridCol = -1;
                  }

                  if(gridRow != -1) {
                     LevelData.zeroSlots4[gridRow] = 0;
                     gridRow = -1;
                  }
               } else {
                  if(gridCol != -1) {
                     LevelData.zeroSlots4B[gridCol] = 1;
                     gridCol = -1;
                  }

                  if(gridRow != -1) {
                     LevelData.zeroSlots4B[gridRow] = 1;
                     gridRow = -1;
                  }
               }
            }
         } else if(GameCanvas.actionPressed && draggedTile != -1) {
            x = GameCanvas.pointerX;
            y = GameCanvas.pointerY - 67;
            col = atStartSide?x - hudHeight:x - panelBottom + 25;
            col /= iconX;
            row = (y - panelTop) / iconX;
            // A drop on the carrier fills gridRow first, then gridCol; the carrier's x origin
            // differs by side.
            if(col == 0 && row == 0 && x > hudHeight && y > panelTop && (gridRow == -1 || gridCol == -1) && atStartSide) {
               if(gridRow == -1) {
                  gridRow = draggedTile;
                  draggedTile = -1;
               } else if(gridRow != -1 && gridCol == -1) {
                  gridCol = draggedTile;
                  draggedTile = -1;
               }
            } else if(col == 0 && row == 0 && x > panelBottom - 18 && y > panelTop && (gridRow == -1 || gridCol == -1) && !atStartSide) {
               if(gridRow == -1) {
                  gridRow = draggedTile;
                  draggedTile = -1;
               } else if(gridRow != -1 && gridCol == -1) {
                  gridCol = draggedTile;
                  draggedTile = -1;
               }
            } else if(col != 0 || row != 0 || col == 0 && row == 0 || x < hudHeight || y < panelTop || x < panelBottom && y > panelTop) {
               if(atStartSide && (gridRow == -1 && gridCol == -1 || gridRow != -1 && gridCol == -1) && !crossingActive) {
                  LevelData.zeroSlots4[gridOffset] = 0;
                  draggedTile = -1;
               } else if(!atStartSide && (gridRow == -1 || gridCol == -1 || gridRow != -1 && gridCol == -1) && !crossingActive) {
                  LevelData.zeroSlots4B[gridOffset] = 1;
                  draggedTile = -1;
               }
            }
         } else if(GameCanvas.actionPressed && draggedTile == -1) {
            ;
         }
      } else if((!GameCanvas.hasLeftArrow || GameCanvas.actionPressed || autoFire) && draggedTile != -1 && (GameCanvas.actionPressed || autoFire)) {
         if(atStartSide && LevelData.zeroSlots4[draggedTile] == 1) {
            LevelData.zeroSlots4[draggedTile] = 0;
            draggedTile = -1;
         } else if(!atStartSide && LevelData.zeroSlots4B[draggedTile] == 0) {
            LevelData.zeroSlots4B[draggedTile] = 1;
            draggedTile = -1;
         }

         if(autoFire) {
            autoFire = false;
         }
      }

      // dirty stays set until resetBoard3 clears it, so it records that a tile has been picked up
      // at least once.
      if(draggedTile != -1) {
         dirty = true;
      }

      // Sending needs an idle, loaded carrier and button 359. The cost added is the increment at
      // the higher of the two slot indices; with one tile, gridCol is -1 and gridRow's increment
      // is used, and with gridRow 0 and gridCol 2 it is stepIncrements[2].
      if(draggedTile == -1 && (gridRow != -1 || gridCol != -1) && !crossingActive && GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359 && !failed) {
         accumulatedScore += gridCol > gridRow?LevelData.stepIncrements[gridCol]:LevelData.stepIncrements[gridRow];
         hasMoved = true;
         crossingActive = true;
      }

      // When the pending Animation finishes, the board is reset and the transition is dropped, so
      // this runs only once.
      if(transitionPending && transition != null && transition.isFinished()) {
         resetBoard3();
         transitionPending = false;
         transition = null;
         GameCanvas.activeEntry = null;
      }

      // carry the dropped tiles across to the other side
      if(crossingActive) {
         // Going out, the carrier moves right 4 pixels per frame. When it passes carrierEndX it is
         // clamped there, the side flips, and each loaded tile is marked present on the far side.
         if(atStartSide) {
            carrierX += 4;
            if(carrierX > carrierEndX) {
               carrierX = carrierEndX;
               crossingActive = false;
               atStartSide = false;
               if(gridRow != -1) {
                  LevelData.zeroSlots4B[gridRow] = 1;
                  gridRow = -1;
               }

               if(gridCol != -1) {
                  LevelData.zeroSlots4B[gridCol] = 1;
                  gridCol = -1;
               }

               draggedTile = -1;
            }
         } else {
            // Coming back, it moves left until it passes carrierStartX, then unloads onto the starting
            // side by clearing the tiles' zeroSlots4 entries.
            carrierX -= 4;
            if(carrierX < carrierStartX) {
               carrierX = carrierStartX;
               crossingActive = false;
               atStartSide = true;
               if(gridRow != -1) {
                  LevelData.zeroSlots4[gridRow] = 0;
                  gridRow = -1;
               }

               if(gridCol != -1) {
                  LevelData.zeroSlots4[gridCol] = 0;
                  gridCol = -1;
               }

               draggedTile = -1;
            }
         }
      }

      // Checked every frame, so the trip that pushes the total past 15 fails as soon as it is
      // sent, even while the carrier is still moving.
      if(accumulatedScore > 15) {
         failed = true;
      }

      // Solved needs all four tiles gone from the start and present at the far side, the carrier
      // parked at the far side, and a total of 15 or less.
      if(LevelData.zeroSlots4[0] == 1 && LevelData.zeroSlots4[1] == 1 && LevelData.zeroSlots4[2] == 1 && LevelData.zeroSlots4[3] == 1 && LevelData.zeroSlots4B[0] == 1 && LevelData.zeroSlots4B[1] == 1 && LevelData.zeroSlots4B[2] == 1 && LevelData.zeroSlots4B[3] == 1 && !atStartSide && accumulatedScore <= 15) {
         started = true;
      }

      // The win is declared only after holdTimer passes 15, which keeps the solved board on screen
      // for a while first; the flags are then set again on every later frame.
      if(started) {
         ++holdTimer;
         if(holdTimer > 15) {
            phase = 8;
            busy = true;
            checkPending = true;
            resultShown = false;
            retryMenuShown = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
         }
      }

   }

   /**
    * Renders the four-tile board: background, carrier, send button, tiles on both sides, the
    * running cost, the dragged tile, the loaded tiles and the failure text.
    */
   private static void drawBoardFrame() {
      // On the first call only, frame 14 is drawn to the Graphics held in GameCanvas.screenGraphics before
      // that field is switched to this class's graphics.
      if(firstFrame) {
         firstFrame = false;
         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 14, backdropX, backdropY, 0);
      }

      // Every later draw in this method goes to this class's Graphics, which starts with a full
      // copy of background.
      GameCanvas.screenGraphics = graphics;
      GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
      GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 13, carrierX, anchorY, 0);
      // The send button shows frame 83 on the starting side and 85 on the far side; frame + 1 is
      // its pressed look, shown only while button 359 is held on a loaded, idle carrier.
      int frame = 83;
      if(!failed) {
         if(gridRow == -1 && gridCol == -1 || !atStartSide) {
            if(!atStartSide) {
               frame = 85;
            }
         } else {
            frame = 83;
         }

         if((GameCanvas.dragActive || GameCanvas.hasLeftArrow) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359 && draggedTile == -1 && (gridRow != -1 || gridCol != -1) && !crossingActive) {
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame + 1, crossButtonX, crossButtonY, 0);
         } else {
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame, crossButtonX, crossButtonY, 0);
         }
      }

      // Starting-side tiles are drawn at x = 67 and far-side tiles at x = 390, on a grid with a
      // spacing of rowTop; each one shows its step increment as text inside it.
      for(int col = 0; col < 2; ++col) {
         for(int row = 0; row < 2; ++row) {
            if(LevelData.zeroSlots4[col + (row << 1)] == 0) {
               GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 1, 67 + col * rowTop, rowLeft + row * rowTop, 0);
               GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, "" + LevelData.stepIncrements[col + (row << 1)], 67 + col * rowTop + 18, rowLeft + row * rowTop + 22, 0);
            }

            if(LevelData.zeroSlots4B[col + (row << 1)] != 0) {
               GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 1, 390 + col * rowTop, rowLeft + row * rowTop, 0);
               GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, "" + LevelData.stepIncrements[col + (row << 1)], 390 + col * rowTop + 18, rowLeft + row * rowTop + 22, 0);
            }
         }
      }

      drawCounter(accumulatedScore, 139, 475, 67);

      // tile following the pointer, kept inside the board
      if((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && draggedTile != -1 && (gridRow == -1 || gridCol == -1)) {
         // y uses the same 67-pixel shift as the release test in updateBoard2, and the -22 offsets
         // center the sprite on the clamped point.
         int x = GameCanvas.pointerX;
         int y = GameCanvas.pointerY - 67;
         if(y < boardTop) {
            y = boardTop;
         }

         if(y > buttonH + 15) {
            y = buttonH + 15;
         }

         if(x < imageY) {
            x = imageY;
         }

         if(x > imageY + buttonW - 20) {
            x = imageY + buttonW - 20;
         }

         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 1, x - 22, y - 22, 0);
         GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, "" + LevelData.stepIncrements[draggedTile], x - 5, y + 5, 0);
      }

      // The two loaded tiles ride with the carrier at carrierX, the second one 33 pixels right
      // and 18 down of the first.
      if(gridRow != -1) {
         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 1, carrierX, anchorY, 0);
         GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, "" + LevelData.stepIncrements[gridRow], carrierX + 18, anchorY + 22, 0);
      }

      if(gridCol != -1) {
         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 1, carrierX + 33, anchorY + 18, 0);
         GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics, "" + LevelData.stepIncrements[gridCol], carrierX + 52, anchorY + 40, 0);
      }

      // The failure message is drawn after everything else so it lies on top.
      if(failed) {
         GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(201), 275, 135, 3);
      }

   }

   /**
    * Per-frame logic of the six-cell board. It follows the same press, release, send and move
    * cycle as updateBoard2, with a 2x3 grid, a pairing rule for the second slot, a release with
    * nothing held that unloads the carrier, and no cost or failure.
    */
   private static void updateSecondBoard() {
      int x;
      int y;
      int col;
      int row;
      if(GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 337 && !failed && !started) {
         if(GameCanvas.hasLeftArrow && heldCell == -1) {
            x = GameCanvas.pressX;
            y = GameCanvas.pressY;
            col = atStartSide?x - labelY:x - labelRight;
            col /= labelX;
            row = (y - labelW) / labelX;
            int dropCol = (atStartSide?x - hudHeight:x - panelBottom + 25) / iconX;
            int dropRow = (y - panelTop) / iconX;
            // The cell index is (row << 1) + col, from 0 to 5, for example row 2, col 1 gives 5.
            // It is computed early but used only after the guards below limit col to 0..1 and row
            // to 0..2.
            int cell = (row << 1) + col;
            // A cell can be taken from the starting side only if cellStateA still shows it there,
            // and only while a carrier slot is free.
            if(col < 2 && row < 3 && x > labelY && y > labelW && !crossingActive && atStartSide && (dropX == -1 || dropY == -1) && cellStateA[cell] != 1) {
               pickedCell = cell;
               heldCell = cell;
               cellStateA[pickedCell] = 1;
            } else if(col < 2 && row < 3 && x > labelRight && y > labelW && !crossingActive && !atStartSide && (dropX == -1 || dropY == -1)) {
               pickedCell = cell;
               if(bottomFlags[pickedCell] != 0) {
                  heldCell = pickedCell;
                  bottomFlags[pickedCell] = 0;
               }
            }

            // Pressing the carrier zone unloads both slots back onto the side the carrier is on.
            if(dropCol == 0 && dropRow == 0 && !crossingActive && (x > hudHeight && atStartSide || !atStartSide && x > panelBottom) && y > panelTop) {
               if(atStartSide) {
                  if(dropY != -1) {
                     cellStateA[dropY] = 0;
                     dropY = -1;
                  }

                  if(dropX != -1) {
                     cellStateA[dropX] = 0;
                     dropX = -1;
                  }
               } else {
                  if(dropY != -1) {
                     bottomFlags[dropY] = 1;
                     dropY = -1;
                  }

                  if(dropX != -1) {
                     bottomFlags[dropX] = 1;
                     dropX = -1;
                  }
               }
            }
         } else if(GameCanvas.actionPressed && heldCell != -1) {
            x = GameCanvas.pointerX;
            y = GameCanvas.pointerY - 90;
            col = atStartSide?x - hudHeight:x - panelBottom + 25;
            col /= iconX;
            row = (y - panelTop) / iconX;
            // a second piece is only accepted when both pieces are of the kind above index 3
            if(col == 0 && row == 0 && x > hudHeight && y > panelTop && (dropX == -1 || dropY == -1) && atStartSide) {
               if(dropX == -1) {
                  dropX = heldCell;
                  heldCell = -1;
               } else if(dropX != -1 && dropY == -1) {
                  // If the pair does not qualify, the held piece goes straight back to its side
                  // instead of into the slot.
                  if(dropX > 3 && heldCell > 3) {
                     dropY = heldCell;
                     heldCell = -1;
                  } else if(dropX < 4 || heldCell < 4) {
                     cellStateA[heldCell] = 0;
                     heldCell = -1;
                  }
               }
            } else if(col == 0 && row == 0 && x > panelBottom - 25 && y > panelTop && (dropX == -1 || dropY == -1) && !atStartSide) {
               if(dropX == -1) {
                  dropX = heldCell;
                  heldCell = -1;
               } else if(dropX != -1 && dropY == -1) {
                  if(dropX > 3 && heldCell > 3) {
                     dropY = heldCell;
                     heldCell = -1;
                  } else if(dropX < 4 || heldCell < 4) {
                     bottomFlags[heldCell] = 1;
                     heldCell = -1;
                  }
               }
            } else if(col != 0 || row != 0 || col == 0 && row == 0 || x < hudHeight || y < panelTop || x < panelBottom && y > panelTop) {
               if(atStartSide && (dropX == -1 || dropY == -1) && !crossingActive) {
                  cellStateA[pickedCell] = 0;
                  heldCell = -1;
               } else if(!atStartSide && (dropX == -1 || dropY == -1) && !crossingActive) {
                  bottomFlags[pickedCell] = 1;
                  heldCell = -1;
               }
            }
         } else if(GameCanvas.actionPressed && heldCell == -1) {
            x = GameCanvas.pointerX;
            y = GameCanvas.pointerY;
            col = (atStartSide?x - hudHeight:x - panelBottom + 25) / iconX;
            row = (y - panelTop) / iconX;
            if(col == 0 && row == 0 && x > hudHeight && y > panelTop && (dropX != -1 || dropY != -1) && atStartSide) {
               if(dropY != -1) {
                  cellStateA[dropY] = 0;
                  dropY = -1;
               } else if(dropX != -1) {
                  cellStateA[dropX] = 0;
                  dropX = -1;
               }
            } else if(col == 0 && row == 0 && x > panelBottom - 25 && y > panelTop && (dropX != -1 || dropY != -1) && !atStartSide) {
               if(dropY != -1) {
                  bottomFlags[dropY] = 1;
                  dropY = -1;
               } else if(dropX != -1) {
                  bottomFlags[dropX] = 1;
                  dropX = -1;
               }
            }
         }
      } else if((GameCanvas.dragActive || GameCanvas.actionPressed) && heldCell != -1) {
         x = GameCanvas.pointerX;
         y = GameCanvas.pointerY;
         // The board rectangle spans imageY to imageY + buttonW across and boardTop to
         // boardTop + buttonH down.
         if((x < imageY || x > imageY + buttonW || y < boardTop || y > boardTop + buttonH) && GameCanvas.actionPressed) {
            if(atStartSide && cellStateA[heldCell] == 1) {
               cellStateA[heldCell] = 0;
               heldCell = -1;
            } else if(!atStartSide && bottomFlags[heldCell] == 0) {
               bottomFlags[heldCell] = 1;
               heldCell = -1;
            }
         }
      }

      if(heldCell != -1) {
         dirty = true;
      }

      // Sending needs button 359 and an idle carrier with at least one piece; nothing is added to
      // any score.
      if(heldCell == -1 && (dropX != -1 || dropY != -1) && !crossingActive && GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359) {
         crossingActive = true;
      }

      if(transitionPending && transition != null && transition.isFinished()) {
         resetCellPuzzle();
         transitionPending = false;
         transition = null;
         GameCanvas.activeEntry = null;
      }

      // The carrier moves 4 pixels per frame between 240 and 406. At each end it is clamped, the
      // side flips, and its pieces are unloaded onto that side's array.
      if(crossingActive) {
         if(atStartSide) {
            baseY += 4;
            if(baseY > 406) {
               baseY = 406;
               crossingActive = false;
               atStartSide = false;
               if(dropX != -1) {
                  bottomFlags[dropX] = 1;
                  dropX = -1;
               }

               if(dropY != -1) {
                  bottomFlags[dropY] = 1;
                  dropY = -1;
               }

               heldCell = -1;
            }
         } else {
            baseY -= 4;
            if(baseY < 240) {
               baseY = 240;
               crossingActive = false;
               atStartSide = true;
               if(dropX != -1) {
                  cellStateA[dropX] = 0;
                  dropX = -1;
               }

               if(dropY != -1) {
                  cellStateA[dropY] = 0;
                  dropY = -1;
               }

               heldCell = -1;
            }
         }
      }

      // Solved once all six cells are gone from the start and present at the far side with the
      // carrier parked there.
      if(cellStateA[0] == 1 && cellStateA[1] == 1 && cellStateA[2] == 1 && cellStateA[3] == 1 && cellStateA[4] == 1 && cellStateA[5] == 1 && bottomFlags[0] == 1 && bottomFlags[1] == 1 && bottomFlags[2] == 1 && bottomFlags[3] == 1 && bottomFlags[4] == 1 && bottomFlags[5] == 1 && !atStartSide) {
         started = true;
      }

      if(started) {
         ++holdTimer;
         if(holdTimer > 15) {
            phase = 8;
            busy = true;
            checkPending = true;
            resultShown = false;
            retryMenuShown = false;
            GameCanvas.activeEntry = null;
            GameCanvas.isFirstRun = true;
         }
      }

   }

   /**
    * Renders the six-cell board: the backdrop frame, carrier, send button, pieces on both sides,
    * the dragged piece and the loaded pieces, all with sprite set 91.
    */
   private static void drawSecondBoard() {
      GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 14, backdropX, backdropY, 0);
      GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 13, baseY, iconRowBottom, 0);
      int frame = 83;
      // The button frame is 83 on the starting side and 85 on the far side; frame + 1 is used
      // while button 359 is held on a loaded, idle carrier.
      if(dropX == -1 && dropY == -1 || !atStartSide) {
         if(!atStartSide) {
            frame = 85;
         }
      } else {
         frame = 83;
      }

      if((GameCanvas.dragActive || GameCanvas.hasLeftArrow) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 359 && heldCell == -1 && (dropX != -1 || dropY != -1)) {
         GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame + 1, crossButtonX, crossButtonY, 0);
      } else {
         GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame, crossButtonX, crossButtonY, 0);
      }

      // cells 0..3 use frame 19, cells 4 and 5 use frame 1
      for(int col = 0; col < 2; ++col) {
         for(int row = 0; row < 3; ++row) {
            if(cellStateA[col + (row << 1)] == 0) {
               GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, col + (row << 1) > 3?1:19, labelY + col * labelX, labelW + row * labelX, 0);
            }

            if(bottomFlags[col + (row << 1)] != 0) {
               GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, col + (row << 1) > 3?1:19, labelRight + col * labelX, labelW + row * labelX, 0);
            }
         }
      }

      // A dragged piece is drawn only while a carrier slot is free. It is clamped to the board
      // rectangle and offset by 30 to center the sprite.
      if((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && heldCell != -1 && (dropX == -1 || dropY == -1)) {
         int x = GameCanvas.pointerX;
         int y = GameCanvas.pointerY - 90;
         if(y < boardTop) {
            y = boardTop;
         }

         if(y > boardTop + buttonH) {
            y = boardTop + buttonH;
         }

         if(x < imageY) {
            x = imageY;
         }

         if(x > imageY + buttonW - 20) {
            x = imageY + buttonW - 20;
         }

         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, heldCell > 3?1:19, x - 30, y - 30, 0);
      }

      // Loaded pieces follow the carrier's x at baseY, the second one 45 pixels right and 24 down
      // of the first.
      if(dropX != -1) {
         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, dropX > 3?1:19, baseY, iconRowBottom, 0);
      }

      if(dropY != -1) {
         GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, dropY > 3?1:19, baseY + 45, iconRowBottom + 24, 0);
      }

   }

/**
 * Runs several touch-driven mini puzzles of a level, which share one set of static fields and the
 * input state read from GameCanvas. In the row puzzle the player and a scripted opponent take
 * turns claiming cells of rowStates. In the grid puzzle eight direction buttons step a cursor over
 * a 5x5 board and count changes of direction. In the path puzzle a direction pad draws three
 * separate paths from start cells to goal cells on a 7x7 board. Each update polls the button,
 * press and release points once per frame, restarts its puzzle when the pending transition
 * finishes, and on a win holds for some frames before setting phase to 8.
 */
    private static int moveDir;
    private static int stepCountV;
    private static int missCount;
    private static int roundCount;
    private static boolean cellHintShown;
    private static boolean cellReady;
    private static boolean showHint;
    private static boolean bool;
    private static int cellBaseY;
    private static int lastCol;
    private static int currentRow;
    private static int rowSelected;
    private static int pathX;
    private static int pathY;
    private static int previousX;
    private static int previousY;
    private static boolean escaping;

    /**
     * Clears the cell puzzle: no dropped cell or column (-1), base row 240, ready and unsolved,
     * and both cell arrays zeroed.
     */
    private static void resetCellPuzzle() {
        heldCell = (dropX = -1);
        dropY = -1;
        baseY = 240;
        crossingActive = false;
        atStartSide = true;
        started = false;
        dirty = false;
        int i;
        for (i = 0; i < cellStateA.length; i++) {
            cellStateA[i] = 0;
        }
        for (i = 0; i < bottomFlags.length; i++) {
            bottomFlags[i] = 0;
        }
    }

    /**
     * Returns the row puzzle to the player's first turn, with every cell free and no pending
     * opponent move.
     */
    private static void resetRowPuzzle() {
        skillPoints = 0;
        int i = 0;
        while (i < rowStates.length) {
            rowStates[i] = 0;
            i++;
        }
        currentRow = -1;
        skillPrev = -1;
        skillNext = -1;
        blankCount = -1;
        showHint = false;
        animating = false;
        dirty = false;
        animTicks = 0;
        pendingCount = 0;
        moveCount = 0;
        bool = false;
    }

    /**
     * One frame of the row puzzle. A press on the row picks a cell, a press on the confirm button
     * claims the picked cells, and a release on that button hands over to the opponent, whose move
     * plays out over 22 frames.
     */
    private static void updateRowPuzzle() {
        int i;
        if ((GameCanvas.activeEntry != null) && (GameCanvas.activeEntry.code == 344)) {
            if ((GameCanvas.hasLeftArrow) && (currentRow == -1) && (!animating)) {
                int touchX = GameCanvas.pressX;
                int touchY = GameCanvas.pressY;
                // Cells are 30 pixels wide from x 90 in a 75-pixel row from y 150, so a press at
                // (150, 160) gives col1 2, row1 0. The confirm button is one 84-pixel square at
                // (180, 270).
                int col1 = (touchX - 90) / 30;
                int row1 = (touchY - 150) / 75;
                int col2 = (touchX - 180) / 84;
                int row2 = (touchY - 270) / 84;
                // Integer division truncates toward zero, so a press just left of or above the row
                // would also give 0; the touchX and touchY checks exclude it. At most three picks
                // per turn, and once a pick exists only free cells qualify.
                if ((col1 >= 0) && (row1 == 0) && (touchX > 90) && (touchY > 150) && (moveCount < 3)
                        && ((skillPrev == -1) || (skillPrev == row1))
                        && ((skillNext == -1) || ((skillPrev != -1) && (col1 < rowStates.length) && (rowStates[col1] == 0)))
                        && (col1 < rowStates.length)) {
                    rowStates[col1] = 1;
                    skillPrev = row1;
                    skillNext = col1;
                    moveCount += 1;
                }
                // Confirming needs at least one pick; showHint lights the button and arms the
                // release below.
                if ((col2 == 0) && (row2 == 0) && (touchX > 180) && (touchY > 270) && (skillPrev != -1) && (skillNext != -1)) {
                    showHint = true;
                    for (i = 0; i < rowStates.length; i++) {
                        if (rowStates[i] == 1) {
                            rowStates[i] = 2;
                            skillPoints += 1;
                        }
                    }
                }
            }
            GameCanvas.activeEntry = null;
        }
        // On a release frame the pointerX, pointerY point is tested against the confirm button,
        // and a hit only counts after a confirm.
        if ((GameCanvas.actionPressed) && (currentRow == -1) && (!animating)) {
            int touchX = GameCanvas.pointerX;
            int touchY = GameCanvas.pointerY;
            int col1 = (touchX - 180) / 84;
            int row1 = (touchY - 270) / 84;
            if ((col1 == 0) && (row1 == 0) && (touchX > 180) && (touchY > 270) && (skillPrev != -1) && (skillNext != -1) && (showHint)) {
                skillNext = -1;
                blankCount = 0;
                // If the player's claim filled the row, the opponent never moves and the win check
                // below takes over.
                if (!isRowPuzzleSolved()) {
                    animating = true;
                }
                animTicks = 0;
                moveCount = 0;
                showHint = false;
            }
        }
        if (currentRow != -1) {
            dirty = true;
        }
        if ((transitionPending) && (transition != null) && (transition.isFinished())) {
            resetRowPuzzle();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
        if (animating) {
            animTicks += 1;
            // The opponent's turn takes up to three of the remaining free cells
            if (!bool) {
                // With remainingRows 10 and cell 2 free, pendingCount is 2. With 7 remaining and
                // cell 6 free it is 3. With 8 it would be 4, which the clamp turns into 1.
                remainingRows = (rowStates.length - skillPoints);
                if ((remainingRows >= 9) && (rowStates[2] == 0)) {
                    pendingCount = (remainingRows - 9 + 1);
                } else if ((remainingRows >= 5) && (rowStates[6] == 0)) {
                    pendingCount = (remainingRows - 5 + 1);
                    if (pendingCount > 3) {
                        pendingCount = 1;
                    }
                } else if ((remainingRows >= 1) && (rowStates[10] == 0)) {
                    pendingCount = (remainingRows - 1 + 1);
                    if (pendingCount > 3) {
                        pendingCount = 1;
                    }
                }
                // bool keeps this choice from being recomputed on later frames of the same
                // opponent turn.
                bool = true;
            }
            // At frame 10 the first pendingCount free cells from the left become 1. When the cell
            // at start + i is taken, start moves on and i is undone, so i counts only marked
            // cells. For example, states 2, 2, 0, 0 with pendingCount 2 mark cells 2 and 3.
            if (animTicks == 10) {
                int start = 0;
                i = 0;
                while (i < pendingCount) {
                    if (rowStates[(start + i)] != 0) {
                        start++;
                        i--;
                    } else if (rowStates[(start + i)] == 0) {
                        rowStates[(start + i)] = 1;
                    }
                    i++;
                }
            }
            // At frame 20 the same scan promotes those state-1 cells to 2 and adds them to
            // skillPoints; the button overlay shows until frame 22.
            if (animTicks == 20) {
                int start = 0;
                i = 0;
                while (i < pendingCount) {
                    if (rowStates[(start + i)] != 1) {
                        start++;
                        i--;
                    } else if (rowStates[(start + i)] == 1) {
                        rowStates[(start + i)] = 2;
                    }
                    i++;
                }
                showHint = true;
                skillPoints += pendingCount;
            } else if (animTicks == 22) {
                skillPrev = -1;
                blankCount = 1;
                animating = false;
                bool = false;
                pendingCount = 0;
                showHint = false;
            }
        }
        // The win waits until no opponent move or overlay is pending, then needs holdTimer above
        // 20, which takes 21 such frames.
        if ((isRowPuzzleSolved()) && (!animating) && (!showHint)) {
            holdTimer += 1;
            if (holdTimer > 20) {
                phase = 8;
                checkPending = true;
                resultStarted = true;
                resultShown = false;
                retryMenuShown = false;
                GameCanvas.activeEntry = null;
                GameCanvas.isFirstRun = true;
            }
        }
    }

    /**
     * True only when every cell is claimed; an empty array counts as solved.
     */
    private static boolean isRowPuzzleSolved() {
        int i = 0;
        while (i < rowStates.length) {
            if (rowStates[i] != 2) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Draws each cell with frame 0, 1 or 2 of sprite 98 by its state, 30 pixels apart from x 105.
     * It then draws an outline and the confirm button (frame 6 of sprite 76), with frame 7 over it
     * while showHint is set.
     */
    private static void drawRowPuzzle() {
        int col = 0;
        int i = 0;
        while (i < rowStates.length) {
            if (rowStates[i] == 2) {
                col = 2;
            }
            if (rowStates[i] == 0) {
                col = 0;
            }
            if (rowStates[i] == 1) {
                col = 1;
            }
            GameCanvas.spriteSheets[98].drawFrame(GameCanvas.screenGraphics, col, 105 + i * 30, 187, 0);
            i++;
        }
        GameCanvas.drawRectangle(90, 37, 330, 270);
        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 6, 180, 240, 0);
        if (showHint) {
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 7, 180, 240, 0);
        }
    }

    /**
     * Puts the cursor at (1, 1) with no previous move, no turns and no visited cells.
     */
    private static void resetGridPuzzle() {
        rowSelected = -1;
        lastMoveIndex = -1;
        walkCursorX = 1;
        walkCursorY = 1;
        baseX = -1;
        baseY = -1;
        turnCount = 0;
        dirty = false;
        int i = 0;
        while (i < cellStateB.length) {
            cellStateB[i] = 0;
            i++;
        }
    }

    /**
     * One frame of the grid puzzle. A press on a direction button moves the cursor one step if it
     * stays on the 5x5 board. rowSelected then blocks further presses until the release branch
     * clears it.
     */
    private static void updateGridPuzzle2() {
        if ((GameCanvas.activeEntry != null) && (GameCanvas.activeEntry.code == 344)) {
            int touchX;
            int touchY;
            int col;
            int row;
            if ((GameCanvas.dragAnim) && (rowSelected == -1)) {
                touchX = GameCanvas.pressX;
                touchY = GameCanvas.pressY;
                // Buttons form one column gridCellWidth wide at gridOriginX; col must be 0 and row
                // picks the direction 0 to 7. The touch checks reject presses just left of or
                // above the origin, which truncation would turn into 0.
                col = (touchX - gridOriginX) / gridCellWidth;
                row = (touchY - gridOriginY) / gridCellHeight;
                if ((col == 0) && (row < 8) && (touchX > gridOriginX) && (touchY > gridOriginY)) {
                    // The cell being left is marked visited even when the step would go off the
                    // board and the cursor stays put.
                    baseX = walkCursorX;
                    baseY = walkCursorY;
                    cellStateB[(baseX + baseY * 5)] = 1;
                    if ((walkCursorX + dirDX[row] >= 0) && (walkCursorX + dirDX[row] < 5) && (walkCursorY + dirDY[row] >= 0) && (walkCursorY + dirDY[row] < 5)) {
                        // Buttons pair up as 0-1, 2-3, 4-5 and 6-7, and either button of the last
                        // pair is not a turn. After button 2, pressing 3 leaves turnCount alone
                        // while 4 adds one; the first move never counts.
                        if (lastMoveIndex != -1) {
                            if (lastMoveIndex % 2 == 0) {
                                if ((row != lastMoveIndex) && (row != lastMoveIndex + 1)) {
                                    turnCount += 1;
                                }
                            } else if ((lastMoveIndex % 2 == 1) &&
                                    (row != lastMoveIndex) && (row != lastMoveIndex - 1)) {
                                turnCount += 1;
                            }
                        }
                        walkCursorX += dirDX[row];
                        walkCursorY += dirDY[row];
                        lastMoveIndex = row;
                    }
                    rowSelected = 1;
                }
            } else if ((GameCanvas.hasMagnet) && (currentRow != -1)) {
                touchX = GameCanvas.pressX;
                touchY = GameCanvas.pressY;
                col = (touchX - gridOriginX) / gridCellWidth;
                row = (touchY - gridOriginY) / gridCellHeight;
                if ((col == 0) && (row < 8) && (touchX > gridOriginX) && (touchY > gridOriginY)) {
                    rowSelected = -1;
                }
            }
        }
        if (rowSelected != -1) {
            dirty = true;
        }
        if ((transitionPending) && (transition != null) && (transition.isFinished())) {
            resetGridPuzzle();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
    }

    /**
     * Draws the board as 30-pixel circles 60 pixels apart from (240, 160), then the cursor circle
     * over its cell, eight numbered buttons down x 140, and the turn count.
     */
    private static void drawGridPuzzle2() {
        int px;
        int py;
        for (int i = 0; i < 25; i++) {
            if (cellStateB[i] != 1) {
                // i % 5 is the column and i / 5 the row; both in 1 to 3 marks the inner 3x3,
                // coloured apart from the border ring, and visited cells get a second pair of
                // colours.
                if ((i % 5 > 0) && (i % 5 < 4) && (i / 5 > 0) && (i / 5 < 4)) {
                    GameCanvas.setDrawColor(0);
                } else {
                    GameCanvas.setDrawColor(16777215);
                }
            } else if ((i % 5 > 0) && (i % 5 < 4) && (i / 5 > 0) && (i / 5 < 4)) {
                GameCanvas.setDrawColor(255);
            } else {
                GameCanvas.setDrawColor(16711680);
            }
            px = 240 + 60 * (i % 5);
            py = 160 + 60 * (i / 5);
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
        }
        if ((walkCursorX >= 0) && (walkCursorX < 5) && (walkCursorY >= 0) && (walkCursorY < 5)) {
            GameCanvas.setDrawColor(16776960);
            px = 240 + 60 * walkCursorX;
            py = 160 + 60 * walkCursorY;
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
        }
        for (int i = 0; i < 8; i++) {
            GameCanvas.setDrawColor(15728640);
            px = 140;
            py = 160 + i * 30;
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
            GameCanvas.setDrawColor(16777215);
            GameCanvas.drawText("" + i, px + 10, py + 10, 20);
        }
        GameCanvas.spriteSheets[121].drawString(GameCanvas.screenGraphics, "TURNTIMES: " + turnCount, 160, 450, 0);
    }

    /**
     * Starts the path puzzle with player 0 selected at its start cell and all edges, owners and
     * done flags cleared. It then writes start markers (i + 1) and goal markers (i + 4) into
     * cellOwner.
     */
    private static void resetPathPuzzle() {
        pathSelected = -1;
        lastMoveIndex = 0;
        currentPlayer = 0;
        previousPlayer = 0;
        pathX = playerStart[(currentPlayer << 1)];
        pathY = playerStart[(currentPlayer << 1 | 0x1)];
        previousX = -1;
        previousY = -1;
        holdTimer = 0;
        escaping = false;
        dirty = false;
        for (int i = 0; i < cellOwner.length; i++) {
            cellOwner[i] = 0;
            // The edge arrays are cleared only over 42 indices: 7 rows of 6 side-by-side edges, or
            // 6 rows of 7 stacked ones.
            if (i < 42) {
                horizontalMarks[i] = 0;
                pathEdgesV[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            blockedDirs[i] = 0;
        }
        for (int i = 0; i < playerStart.length / 2; i++) {
            cellOwner[(playerStart[(i << 1)] + playerStart[(i << 1 | 0x1)] * 7)] = (i + 1);
            cellOwner[(playerGoal[(i << 1)] + playerGoal[(i << 1 | 0x1)] * 7)] = (i + 4);
        }
        int i = 0;
        while (i < lineBuffer.length) {
            // -1 makes a later switch to that player resume from its start cell.
            lineBuffer[i] = -1;
            i++;
        }
        for (i = 0; i < 3; i++) {
            pathLength[i] = 0;
            pathDone[i] = 0;
            for (int k = 0; k < pathBuffers.length; k++) {
                pathBuffers[i][k] = 0;
            }
        }
    }

    /**
     * One frame of the path puzzle: update the blocked pad slots for the cursor, take a pad step
     * or a path switch on release, then check the goal and the win.
     */
    private static void updatePathPuzzle() {
        int i;
        // Block the directions that would leave the 7x7 board
        if (pathX == 0) {
            // Corners block two slots and edges one. The loops after each assignment clear any
            // other slot still set from the previous position, so only the current boundary stays
            // blocked.
            if (pathY == 0) {
                blockedDirs[0] = 1;
                blockedDirs[1] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 0) && (i != 1)) {
                        blockedDirs[i] = 0;
                    }
                }
            } else if (pathY == 6) {
                blockedDirs[1] = 1;
                blockedDirs[3] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 1) && (i != 3)) {
                        blockedDirs[i] = 0;
                    }
                }
            } else {
                blockedDirs[1] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 1)) {
                        blockedDirs[i] = 0;
                    }
                }
            }
        } else if (pathX == 6) {
            if (pathY == 0) {
                blockedDirs[0] = 1;
                blockedDirs[2] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 0) && (i != 2)) {
                        blockedDirs[i] = 0;
                    }
                }
            } else if (pathY == 6) {
                blockedDirs[3] = 1;
                blockedDirs[2] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 2) && (i != 3)) {
                        blockedDirs[i] = 0;
                    }
                }
            } else {
                blockedDirs[2] = 1;
                for (i = 0; i < 4; i++) {
                    if ((blockedDirs[i] == 1) && (i != 2)) {
                        blockedDirs[i] = 0;
                    }
                }
            }
        } else if (pathY == 0) {
            blockedDirs[0] = 1;
            for (i = 0; i < 4; i++) {
                if ((blockedDirs[i] == 1) && (i != 0)) {
                    blockedDirs[i] = 0;
                }
            }
        } else if (pathY == 6) {
            blockedDirs[3] = 1;
            for (i = 0; i < 4; i++) {
                if ((blockedDirs[i] == 1) && (i != 3)) {
                    blockedDirs[i] = 0;
                }
            }
        } else {
            for (i = 0; i < 4; i++) {
                if (blockedDirs[i] == 1) {
                    blockedDirs[i] = 0;
                }
            }
        }
        // Input counts only on a release frame for button kind 344 while pathSelected is -1.
        if ((GameCanvas.activeEntry != null) && (GameCanvas.activeEntry.code == 344) && (GameCanvas.actionPressed) && (pathSelected == -1)) {
            int touchX = GameCanvas.pointerX;
            int touchY = GameCanvas.pointerY;
            // The pad has 52-pixel cells from (412, 104); the board has 31-pixel cells from (120,
            // 80).
            int col = (touchX - 412) / 52;
            int row = (touchY - 70 - 34) / 52;
            int col2 = (touchX - 120) / 31;
            int row2 = (touchY - 70 - 10) / 31;
            // Directions are the odd cells 1, 3, 5, 7 of a 3x3 pad; opposite directions add up to 8
            int tmp = col + row * 3;
            // (tmp + 1 >> 1) - 1 maps codes 1, 3, 5, 7 to slots 0 to 3; for example tmp 5, the
            // right cell of the middle row, gives slot 2. Even codes (corners and centre) are
            // rejected.
            if ((col < 3) && (row < 3) &&
                    (touchX > 412) && (touchY > 70) &&
                    (tmp % 2 == 1) && (blockedDirs[((tmp + 1 >> 1) - 1)] == 0)) {
                previousX = pathX;
                previousY = pathY;
                // A path standing on its goal no longer moves.
                if ((pathX != playerGoal[(currentPlayer << 1)]) || (pathY != playerGoal[(currentPlayer << 1 | 0x1)])) {
                    pathX += dirOffsetsX[((tmp + 1 >> 1) - 1)];
                    pathY += dirOffsetsY[((tmp + 1 >> 1) - 1)];
                    candidateX = pathX;
                    candidateY = pathY;
                    // The current player's own goal counts as free, so the path can step onto it.
                    if ((cellOwner[(candidateX + candidateY * 7)] != 0) && (cellOwner[(candidateX + candidateY * 7)] != currentPlayer + 4)) {
                        // An occupied cell may only be entered by stepping back along the own path
                        if ((pathLength[currentPlayer] == 0)
                                || (pathBuffers[currentPlayer][(pathLength[currentPlayer] - 1)] + tmp != 8)) {
                            pathX = previousX;
                            pathY = previousY;
                            return;
                        }
                        if ((tmp != 3) && (tmp != 5)) {
                            // Code 1 is blocked on row 0 and 7 on row 6, and 3 on column 0 and 5
                            // on column 6. So a stacked edge is indexed by the upper cell's row
                            // and a side-by-side edge by the left cell's column, from whichever
                            // end is known.
                            pathEdgesV[(previousX + (tmp == 1 ? previousY - 1 : previousY) * 7)] = 0;
                        } else {
                            horizontalMarks[((tmp == 3 ? previousX - 1 : previousX) + previousY * 6)] = 0;
                        }
                        // The cell just left is freed and its step popped, shortening the path by
                        // one.
                        cellOwner[(previousX + previousY * 7)] = 0;
                        pathLength[currentPlayer] -= 1;
                        pathBuffers[currentPlayer][pathLength[currentPlayer]] = 0;
                        lineBuffer[(currentPlayer << 1)] = -1;
                        lineBuffer[(currentPlayer << 1 | 0x1)] = -1;
                    } else {
                        if ((tmp != 3) && (tmp != 5)) {
                            // Claiming a free cell marks the edge crossed, takes the cell, pushes
                            // the code and records the new end of the path.
                            pathEdgesV[(pathX + (tmp == 1 ? pathY : pathY - 1) * 7)] = (currentPlayer + 1);
                        } else {
                            horizontalMarks[((tmp == 3 ? pathX : pathX - 1) + pathY * 6)] = (currentPlayer + 1);
                        }
                        cellOwner[(pathX + pathY * 7)] = (currentPlayer + 1);
                        pathBuffers[currentPlayer][pathLength[currentPlayer]] = tmp;
                        pathLength[currentPlayer] += 1;
                        lineBuffer[(currentPlayer << 1)] = pathX;
                        lineBuffer[(currentPlayer << 1 | 0x1)] = pathY;
                    }
                }
            }
            // A press on the board selects the path whose start cell was tapped; any other cell
            // leaves the selection unchanged.
            if ((col2 < 7) && (row2 < 7) && (touchX > 120) && (touchY > 70)) {
                previousPlayer = currentPlayer;
                i = col2;
                int col2b = row2;
                int tmpRow = 0;
                int found = -1;
                while (tmpRow < 3) {
                    if ((playerStart[(tmpRow << 1)] == i) && (playerStart[(tmpRow << 1 | 0x1)] == col2b)) {
                        found = tmpRow;
                        break;
                    }
                    tmpRow++;
                }
                currentPlayer = found;
                if (found == -1) {
                    currentPlayer = previousPlayer;
                    return;
                }
                // Switching stores the cursor as the old path's end and resumes the new path at
                // its stored end, or at its start if none is stored.
                if (previousPlayer != currentPlayer) {
                    lineBuffer[(previousPlayer << 1)] = pathX;
                    lineBuffer[(previousPlayer << 1 | 0x1)] = pathY;
                    if ((lineBuffer[(currentPlayer << 1)] != -1) && (lineBuffer[(currentPlayer << 1 | 0x1)] != -1)) {
                        pathX = lineBuffer[(currentPlayer << 1)];
                        pathY = lineBuffer[(currentPlayer << 1 | 0x1)];
                    } else {
                        pathX = playerStart[(currentPlayer << 1)];
                        pathY = playerStart[(currentPlayer << 1 | 0x1)];
                    }
                }
            }
        }
        // The goal check above keeps a path from moving once it is here, so this flag stays set
        // until the next reset.
        if ((pathX == playerGoal[(currentPlayer << 1)]) && (pathY == playerGoal[(currentPlayer << 1 | 0x1)])) {
            pathDone[currentPlayer] = 1;
        }
        if (pathSelected != -1) {
            dirty = true;
        }
        if ((transitionPending) && (transition != null) && (transition.isFinished())) {
            resetPathPuzzle();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
        // Winning needs all three paths complete and either checkGroupsA or checkGroupsB to hold,
        // then holdTimer above 25.
        if ((pathDone[0] == 1) && (pathDone[1] == 1) && (pathDone[2] == 1) && ((checkGroupsA()) || (checkGroupsB()))) {
            holdTimer += 1;
            if (holdTimer > 25) {
                phase = 8;
                checkPending = true;
                resultStarted = true;
                resultShown = false;
                retryMenuShown = false;
                GameCanvas.activeEntry = null;
                GameCanvas.isFirstRun = true;
            }
        }
    }

/**
 * Holds static state and logic for several small touch puzzles, each with a reset, an update that
 * reads GameCanvas input, and a draw step. The first draws a point lattice with coloured edges,
 * player start and goal frames, and a 3x3 touch panel. The second is a 3x3 board where a tile
 * jumps onto an empty square exactly three steps away, with at most 16 jumps. The third and fourth
 * move a cursor over a 5x5 or a 4x4 grid with direction buttons and toggle a limited number of
 * marks. The update methods share animating2, lastMoveIndex and the transition fields, and when
 * transition finishes while transitionPending is set, the active update method calls its own
 * reset; all arrays must already be allocated before any of these run.
 */

    private static void drawScene()
    {
        // Backdrop frame of sprite set 103; the lattice is drawn over it with 31-pixel spacing.
        GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 1, 120, 82, 0);
        int i = 0;
        while (i < 42)
        {
            // Edge i joins lattice point (i%6, i/6) to the next column, drawn twice one pixel
            // apart for a two-pixel line; e.g. i=8 spans x 195 to 226 at y 123. Values outside 1
            // to 3 keep the previous colour.
            if (horizontalMarks[i] != (byte) 0)
            {
                switch (horizontalMarks[i])
                {
                    case 1: // '\001'
                        GameCanvas.setDrawColor(0x2e102);
                        break;

                    case 2: // '\002'
                        GameCanvas.setDrawColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setDrawColor(0xff1100);
                        break;

                    default:
                        break;
                }
                GameCanvas.drawLineOnScreen(133 + 31 * (i % 6), 92 + 31 * (i / 6), 133 + 31 * (i % 6 + 1), 92 + 31 * (i / 6));
                GameCanvas.drawLineOnScreen(133 + 31 * (i % 6), 93 + 31 * (i / 6), 133 + 31 * (i % 6 + 1), 93 + 31 * (i / 6));
            }
            // Vertical edge i runs down from point (i%7, i/7); e.g. i=8 is at x 163 from y 124 to
            // 155.
            if (pathEdgesV[i] != (byte) 0)
            {
                switch (pathEdgesV[i])
                {
                    case 1: // '\001'
                        GameCanvas.setDrawColor(0x2e102);
                        break;

                    case 2: // '\002'
                        GameCanvas.setDrawColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setDrawColor(0xff1100);
                        break;

                    default:
                        break;
                }
                GameCanvas.drawLineOnScreen(132 + 31 * (i % 7), 93 + 31 * (i / 7), 132 + 31 * (i % 7), 93 + 31 * (i / 7 + 1));
                GameCanvas.drawLineOnScreen(133 + 31 * (i % 7), 93 + 31 * (i / 7), 133 + 31 * (i % 7), 93 + 31 * (i / 7 + 1));
            }
            i++;
        }

        i = 0;
        while (i < 3)
        {
            // Points are stored interleaved: point i sits at lineBuffer[2i] and lineBuffer[2i+1].
            if (lineBuffer[i << 1] != -1 && lineBuffer[(i << 1) + 1] != -1)
            {
                GameCanvas.setDrawColor(0xff0000);
                GameCanvas.fillArc(131 + 31 * lineBuffer[i << 1], 91 + 31 * lineBuffer[(i << 1) + 1], 7, 7, 0, 360);
            }
            i++;
        }
        GameCanvas.setDrawColor(0xff0000);
        GameCanvas.fillArc(131 + 31 * pathX, 91 + 31 * pathY, 7, 7, 0, 360);

        i = 0;
        while (i < 3)
        {
            // Frames step by 4 per player: start 3+4i, goal 5+4i, highlight 2+4i, so player 1 uses
            // 7, 9 and 6.
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 3 + (i << 2), 120 + playerStart[i << 1] * 31, 80 + playerStart[(i << 1) + 1] * 31, 0);
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 5 + (i << 2), 120 + playerGoal[i << 1] * 31, 80 + playerGoal[(i << 1) + 1] * 31, 0);
            // Bit 256 of the clock flips every 256 ms, so the current player's highlight blinks.
            if (i == currentPlayer && (System.currentTimeMillis() & 256L) != 0)
            {
                GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 2 + (i << 2), 120 + playerStart[i << 1] * 31, 80 + playerStart[(i << 1) + 1] * 31, 0);
            }
            i++;
        }
        if(GameCanvas.spriteSheets[103]!=null)
        {
            // Frame 19 is the panel at rest; a touched cell may draw another frame over it below.
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 19, 380 + 77, 160 + 50, 0);
        }
        // The 156-pixel square at (412, 104) is the panel as a 3x3 of 52-pixel cells, read only
        // while exitCode is 0.
        if (Actor.touchedInArea(412, 80 + 24, 156, 156)
            && exitCode==0)
        {
            int touchX=GameCanvas.pointerX;
            int touchY=GameCanvas.pointerY;
            int col=(touchX-412)/52;
            int row;
            // E.g. a touch at (470, 150) gives col 1 and row 0, so cell 1; a touch at (470, 200)
            // gives row 1 and cell 4.
            int cell=(row=(touchY-70-34)/52)*3+col;
            int frame=0;
            // only odd cells of the 3x3 panel highlight a frame
            if((cell)%2==1)
                frame=cell+1>>1;
            // Odd cells 1, 3, 5, 7 give frames 20 to 23, e.g. cell 7 gives 4 and frame 23; even
            // cells give frame 0 and redraw 19.
            if(GameCanvas.spriteSheets[103]!=null && frame<=4)
            {
                GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, frame+19, 380 + 77, 160 + 50, 0);
            }
        }
    }

    private static boolean checkGroupsA()
    {

        // The first cell whose owner is not its group number plus one returns false; empty groups
        // pass.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < groupCells[i].length; j++)
            {
                if(cellOwner[groupCells[i][j]] != i + 1)
                    return false;
            }
        }
        return true;
    }

    private static boolean checkGroupsB()
    {
        // Groups 3 to 5 are matched against the same owner ids 1 to 3 as groups 0 to 2.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < groupCells[i + 3].length; j++)
            {
                if(cellOwner[groupCells[i + 3][j]] != i + 1)
                    return false;
            }
        }
        return true;
    }

    private static void resetBoard()
    {
        // Copies the start layout entry by entry, so later swaps on jumpBoard leave LevelData.lookupA
        // as it was.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                jumpBoard[i][j] = LevelData.lookupA[i][j];
            }
        }

        // Clearing jumpSource and jumpTarget drops any half-made selection, and jumpCount 0 restores
        // all 16 jumps.
        lastMoveCount = 0;
        dirty = false;
        jumpCount = 0;
        jumpSource = -1;
        jumpTarget = -1;
    }

    private static void updateBoard()
    {
        // Board input is read only while button action 350 is active: the first press picks a
        // source, the second a target.
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 350)
        {
            if (GameCanvas.actionPressed && jumpSource == -1)
            {
                int cursorX = GameCanvas.pointerX;
                int cursorY = GameCanvas.pointerY;
                // Squares are 60 pixels from (225, 97); e.g. a press at (300, 170) gives fromX 1
                // and fromY 1. The source is kept only if it holds a tile, but the highlight layer
                // moves either way.
                fromX=(cursorX-225)/60;
                fromY=(cursorY-97)/60;
                if(jumpBoard[fromX][fromY]!=0)
                    jumpSource=fromX+fromY*3;
                chainLayerA.setPosition(240 + 57 * fromX, 97 + 57 * fromY);
            }
            // see which tile we are selecting
            else if (GameCanvas.actionPressed && jumpSource != -1 && jumpTarget == -1)
            {
                int cursorX = GameCanvas.pointerX;
                int cursorY = GameCanvas.pointerY;
                int newTileX=(cursorX-225)/60;
                int newTileY=(cursorY-97)/60;
                // Pressing the source again deselects it.
                if(jumpSource==newTileX+newTileY*3)
                {
                    jumpSource=-1;
                    return;
                }
                jumpTargetCol = newTileX;
                jumpTargetRow = newTileY;

                // A target must be empty and exactly three steps away counting columns plus rows:
                // from (0,0), (2,1) and (1,2) qualify but (2,2) does not. Any other choice clears
                // both selections.
                if (GameCanvas.absValue(jumpTargetCol - fromX) + GameCanvas.absValue(jumpTargetRow - fromY) == 3 && jumpBoard[jumpTargetCol][jumpTargetRow] == 0)
                {
                    jumpTarget = jumpTargetCol + jumpTargetRow * 3;
                    chainLayerB.setPosition(225 + 57 * jumpTargetCol, 97 + 57 * jumpTargetRow);
                }
                else
                {
                    jumpTarget = -1;
                    jumpSource = -1;
                }
            }
        }
        // The swap waits for chainLayerB to finish; a 17th jump is refused, shows the warning and
        // leaves jumpCount at 16 and the board unchanged.
        if (jumpTarget != -1 && jumpSource != -1 && chainLayerB.isFinished())
        {
            int t = jumpBoard[fromX][fromY];
            if (++jumpCount > 16)
            {
                showWarning = true;
                jumpCount = 16;
            }
            else
            {
                // Swapping moves the tile onto the empty target and leaves the source square
                // empty.
                jumpBoard[fromX][fromY] = jumpBoard[jumpTargetCol][jumpTargetRow];
                jumpBoard[jumpTargetCol][jumpTargetRow] = t;
                chainLayerB.play(0, 1);
            }
            // Both are cleared either way, so the next press starts a new selection.
            jumpTarget = -1;
            jumpSource = -1;
        }
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetBoard();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
        // Each layer advances only while its selection exists.
        if (jumpSource != -1)
        {
            chainLayerA.update(GameCanvas.frameDelta);
            dirty = true;
        }
        if (jumpTarget != -1)
        {
            chainLayerB.update(GameCanvas.frameDelta);
        }
        // The warning stays for 21 updates, then flashTimer restarts at 0 for the next one.
        if (showWarning && ++flashTimer > 20)
        {
            flashTimer = 0;
            showWarning = false;
        }
    }

    private static void drawBoardView()
    {
        // Frame 0 is the board at the origin the touch mapping uses; tiles sit at a 57-pixel
        // pitch.
        chainLayerA.frames.drawFrame(GameCanvas.screenGraphics, 0, 225, 97, 0);
        int frame = 0;
        // This local hides the field of the same name and holds jumps left, e.g. jumpCount 5 gives
        // 11.
        int counterX = 16 - jumpCount;
        for (int x = 0; x < 3; x++)
        {
            for (int y = 0; y < 3; y++)
            {
                // Empty squares draw nothing; tile value 1 uses frame 4 and value 2 frame 5.
                if (jumpBoard[x][y] != 0)
                {
                    if (jumpBoard[x][y] == 1)
                    {
                        frame = 4;
                    }
                    if (jumpBoard[x][y] == 2)
                    {
                        frame = 5;
                    }
                    chainLayerA.frames.drawFrame(GameCanvas.screenGraphics, frame, 240 + x * 57, 97 + y * 57, 0);
                }
            }
        }
        if (jumpSource != -1)
        {
            chainLayerA.draw();
        }
        if (jumpTarget != -1)
        {
            chainLayerB.draw();
        }
        // hasMoved is raised once per change of the jump count and is not lowered here.
        if (lastMoveCount != jumpCount)
        {
            hasMoved = true;
            lastMoveCount = jumpCount;
        }
        drawCounter(counterX, 138, 428, 82);
        if (showWarning)
        {
            GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(202), 300, 225, 3);
        }
    }

    private static void resetGrid()
    {
        // -1 means no direction pressed yet, and dragIndex -1 leaves the latch open for a press.
        lastMoveIndex = -1;
        dragIndex = -1;
        markCursorX = 0;
        markCursorY = 0;
        marksLeft = 4;
        dirty = false;
        for (int i = 0; i < gridState.length; i++)
        {
            gridState[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
            selectedFlags[i] = 0;
            pickupCounts[i] = 0;
            pickupLimits[i] = 0;
        }
        // E.g. cellPairs {1,2,3,0} sets gridState[11] to 1 and gridState[3] to 2.
        for (int i = 0; i < cellPairs.length / 2; i++)
        {
            gridState[cellPairs[(i << 1)] + cellPairs[(i << 1) + 1] * 5] = i + 1;
        }
    }

    //0-左
    //1-右
    //2-上
    //3-下
    private static void updateGrid()
    {
        // selectedFlags is rebuilt from the cursor: a direction is 1 when its step would leave the
        // 5x5 grid and every other flag is cleared. E.g. at (4,0) right and up are blocked; inside
        // the grid none are.
        if (markCursorX == 0)
        {
            if(markCursorY==0)
            {
                selectedFlags[0] = 1;
                selectedFlags[2] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=0 && i!=2)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
            else if(markCursorY==4)
            {
                selectedFlags[0] = 1;
                selectedFlags[3] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=0 && i!=3)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
            else
            {
                selectedFlags[0] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=0)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
        }
        else if (markCursorX == 4)
        {
            if(markCursorY==0)
            {
                selectedFlags[1] = 1;
                selectedFlags[2] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=1 && i!=2)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
            else if(markCursorY==4)
            {
                selectedFlags[1] = 1;
                selectedFlags[3] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=1 && i!=3)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
            else
            {
                selectedFlags[1] = 1;
                for(int i=0; i<4; i++)
                {
                    if(selectedFlags[i]==1 && i!=1)
                    {
                        selectedFlags[i]=0;
                    }
                }
            }
        }
        else if (markCursorY == 0)
        {
            selectedFlags[2] = 1;
            for(int i=0; i<4; i++)
            {
                if(selectedFlags[i]==1 && i!=2)
                {
                    selectedFlags[i]=0;
                }
            }
        }
        else if (markCursorY == 4)
        {
            selectedFlags[3] = 1;
            for(int i=0; i<4; i++)
            {
                if(selectedFlags[i]==1 && i!=3)
                {
                    selectedFlags[i]=0;
                }
            }
        }
        else
        {
            for(int i=0; i<4; i++)
            {
                if(selectedFlags[i]==1)
                {
                    selectedFlags[i]=0;
                }
            }
        }
        // On action 344 with GameCanvas.hasLeftArrow and an open latch, pressX and pressY give the press
        // point.
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 344)
        {
            if (GameCanvas.hasLeftArrow && dragIndex == -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.pressY;
                // Integer division truncates toward zero, so points just left of or above the
                // origin also give 0; the cursorX > gridOriginX and cursorY > gridOriginY tests
                // reject them. The four direction buttons form one column, markButtonHeight apart.
                int testX = (cursorX - gridOriginX) / markButtonWidth;
                int testY = (cursorY - gridOriginY) / markButtonHeight;
                
                int counterTestX = (cursorX - counterX) / markButtonWidth;
                int counterTestY = (cursorY - gridOriginY) / markButtonHeight;
                if (testX == 0 && testY < 4 && cursorX > gridOriginX && cursorY > gridOriginY)
                {
                    // A blocked direction is ignored and leaves the latch open.
                    if (selectedFlags[testY] == 0)
                    {
                        markCursorX += deltaDx[testY];
                        markCursorY += deltaDy[testY];
                        lastMoveIndex = testY;
                        dragIndex = 1;
                    }
                }
                // The mark button is a single cell at (counterX, gridOriginY).
                if (counterTestX == 0 && counterTestY == 0 && cursorX > counterX && cursorY > gridOriginY)
                {
                    if (marksLeft >= 0)
                    {
                        // the centre cell cannot be marked
                        if(markCursorX+markCursorY==4 && markCursorX==markCursorY)
                        {
                            return;
                        }
                        // An empty cell is marked only while marks are left, and its position goes
                        // into the slot after marksLeft drops, so the first mark fills slot 3 and
                        // the fourth slot 0. With none left the press only sets the latch.
                        if( gridState[markCursorX+markCursorY*5] ==0)
                        {
                            if (marksLeft > 0)
                            {
                                gridState[markCursorX+markCursorY*5]=1;
                                pickupCounts[--marksLeft]=markCursorX;
                                pickupLimits[marksLeft]=markCursorY;
                            }
                        }
                        else
                        {
                            // Any non-empty cell is cleared, the newest slot (index marksLeft) is
                            // emptied, and one mark is given back.
                            gridState[markCursorX+markCursorY*5]=0;
                            pickupCounts[marksLeft]=0;
                            pickupLimits[marksLeft]=0;
                            marksLeft++;
                        }
                        dragIndex = 1;
                    }
                }

            }
            else if (GameCanvas.actionPressed && dragIndex != -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.pressY;
                int testX = (cursorX - gridOriginX) / markButtonWidth;
                int testY = (cursorY - gridOriginY) / markButtonHeight;
                
                int counterTestX = (cursorX - counterX) / markButtonWidth;
                int counterTestY = (cursorY - gridOriginY) / markButtonHeight;
                if (testX == 0 && testY < 4 && cursorX > gridOriginX && cursorY > gridOriginY)
                {
                    dragIndex = -1;
                }
                if (counterTestX == 0 && counterTestY == 0 && cursorX > counterX && cursorY > gridOriginY)
                {
                    dragIndex = -1;
                }
            }
        }

        if (dragIndex != -1)
        {
            dirty = true;
        }
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetGrid();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
    }

    private static void drawGrid()
    {
        // Circles are row-major, five per row, cellSpacing apart: 0 black, 1 cyan, 2 blue, 3 red.
        for ( int i = 0; i < 25; i++)
        {
            if (gridState[i] == 0)
            {
                GameCanvas.setDrawColor(0);
            }
            else
            {
                switch (gridState[i])
                {
                    case 1: // '\001'
                        GameCanvas.setDrawColor(0xffff);
                        break;

                    case 2: // '\002'
                        GameCanvas.setDrawColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setDrawColor(0xff1100);
                        break;
                }
            }
            GameCanvas.fillArc(gridDrawX + cellSpacing * (i % 5), gridDrawY + cellSpacing * (i / 5), cellRadius, cellRadius, 0, 360);
        }
        // The cursor is drawn in yellow over its cell.
        if (markCursorX >= 0 && markCursorX < 5 && markCursorY >= 0 && markCursorY < 5)
        {
            GameCanvas.setDrawColor(0xffff00);
            GameCanvas.fillArc(gridDrawX + cellSpacing * markCursorX, gridDrawY + cellSpacing * markCursorY, cellRadius, cellRadius, 0, 360);
        }
        // Direction buttons sit at x 140 from y 160, 30 pixels apart, red when open and black when
        // blocked, labelled with their index. The red mark button and the marks left are drawn
        // here too.
        for(int i = 0; i<4; i++)
        {
            if(i==0)
            {
                GameCanvas.setDrawColor(0xf00000);
                GameCanvas.fillArc(counterX, 80*2, 30, 30, 0, 360);
            }
            GameCanvas.setDrawColor(0);
            GameCanvas.drawText("Times: "+ marksLeft, 30*3, 210, 20);
            if( selectedFlags[i]==0)
            {
                GameCanvas.setDrawColor(0xf00000);
            }
            else
            {
                GameCanvas.setDrawColor(0);
            }
            GameCanvas.fillArc(35*4, 80*2+i*30, 30, 30, 0, 360);
            GameCanvas.setDrawColor(0xffffff);
            GameCanvas.drawText(""+i, 50*3, 170+i*30, 20);
        }
    }

    private static void resetPath()
    {
        // Same start as resetGrid for the 4x4 grid: latch open, cursor at (0,0), four marks and no
        // seeded cells.
        bulletTick = -1;
        lastMoveIndex = -1;
        pathCursorX = 0;
        pathCursorY = 0;
        pathMarksLeft = 4;
        dirty = false;
        for (int i = 0; i < bulletBuffer.length; i++)
        {
            bulletBuffer[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
            panelStates[i] = 0;
            colA[i] = 0;
            colB[i] = 0;
        }
    }

    //0-左
    //1-右
    //2-上
    //3-下
    private static void updatePath()
    {
        // Same rule as updateGrid with edges at 0 and 3; e.g. at (3,3) right and down are blocked.
        if (pathCursorX == 0)
        {
            if(pathCursorY==0)
            {
                panelStates[0] = 1;
                panelStates[2] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=0 && i!=2)
                    {
                        panelStates[i]=0;
                    }
                }
            }
            else if(pathCursorY==3)
            {
                panelStates[0] = 1;
                panelStates[3] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=0 && i!=3)
                    {
                        panelStates[i]=0;
                    }
                }
            }
            else
            {
                panelStates[0] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=0)
                    {
                        panelStates[i]=0;
                    }
                }
            }
        }
        else if (pathCursorX == 3)
        {
            if(pathCursorY==0)
            {
                panelStates[1] = 1;
                panelStates[2] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=1 && i!=2)
                    {
                        panelStates[i]=0;
                    }
                }
            }
            else if(pathCursorY==3)
            {
                panelStates[1] = 1;
                panelStates[3] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=1 && i!=3)
                    {
                        panelStates[i]=0;
                    }
                }
            }
            else
            {
                panelStates[1] = 1;
                for(int i=0; i<4; i++)
                {
                    if(panelStates[i]==1 && i!=1)
                    {
                        panelStates[i]=0;
                    }
                }
            }
        }
        else if (pathCursorY == 0)
        {
            panelStates[2] = 1;
            for(int i=0; i<4; i++)
            {
                if(panelStates[i]==1 && i!=2)
                {
                    panelStates[i]=0;
                }
            }
        }
        else if (pathCursorY == 3)
        {
            panelStates[3] = 1;
            for(int i=0; i<4; i++)
            {
                if(panelStates[i]==1 && i!=3)
                {
                    panelStates[i]=0;
                }
            }
        }
        else
        {
            for(int i=0; i<4; i++)
            {
                if(panelStates[i]==1)
                {
                    panelStates[i]=0;
                }
            }
        }
        // Same press handling as updateGrid, using the path geometry: a column of direction
        // buttons at (bulletY, bulletMaxY) and a mark button at (bulletX, bulletMaxY), where
        // drawHud draws them.
        if (GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 344)
        {
            if (GameCanvas.hasLeftArrow && bulletTick == -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.pressY;
                int testX = (cursorX - bulletY) / bulletSlot;
                int testY = (cursorY - bulletMaxY) / bulletSlotMax;
                
                int counterTestX = (cursorX - bulletX) / bulletSlot;
                int counterTestY = (cursorY - bulletMaxY) / bulletSlotMax;
                if (testX == 0 && testY < 4 && cursorX > bulletY && cursorY > bulletMaxY)
                {
                    if (panelStates[testY] == 0)
                    {
                        pathCursorX += pathDX[testY];
                        pathCursorY += pathDY[testY];
                        lastMoveIndex = testY;
                        bulletTick = 1;
                    }
                }
                if (counterTestX == 0 && counterTestY == 0 && cursorX > bulletX && cursorY > bulletMaxY)
                {
                    if (pathMarksLeft >= 0)
                    {
                        // Cell index is x + y*4, e.g. (2,3) gives 14; unlike the 5x5 grid no cell
                        // is excluded.
                        if(bulletBuffer[pathCursorX+(pathCursorY<<2)] ==0)
                        {
                            if (pathMarksLeft > 0)
                            {
                                bulletBuffer[pathCursorX+(pathCursorY<<2)]=1;
                                // Slots fill from 3 downward as pathMarksLeft drops.
                                colA[--pathMarksLeft]=pathCursorX;
                                colB[pathMarksLeft]=pathCursorY;
                            }
                        }
                        else
                        {
                            // Clearing empties the newest slot and gives one mark back.
                            bulletBuffer[pathCursorX+(pathCursorY<<2)]=0;
                            colA[pathMarksLeft]=0;
                            colB[pathMarksLeft]=0;
                            pathMarksLeft++;
                        }
                        bulletTick = 1;
                    }
                }

            }
            else if (GameCanvas.actionPressed && bulletTick != -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.pressY;
                int testX = (cursorX - bulletY) / bulletSlot;
                int testY = (cursorY - bulletMaxY) / bulletSlotMax;
                
                int counterTestX = (cursorX - bulletX) / bulletSlot;
                int counterTestY = (cursorY - bulletMaxY) / bulletSlotMax;
                if (testX == 0 && testY < 4 && cursorX > bulletY && cursorY > bulletMaxY)
                {
                    bulletTick = -1;
                }
                if (counterTestX == 0 && counterTestY == 0 && cursorX > bulletX && cursorY > bulletMaxY)
                {
                    bulletTick = -1;
                }
            }
        }

        if (bulletTick != -1)
        {
            dirty = true;
        }
        // A finished transition resets the path puzzle and releases the active button.
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetPath();
            transitionPending = false;
            transition = null;
            GameCanvas.activeEntry = null;
        }
    }

/**
 * Holds the static state and the per-frame update and draw steps for several pointer-driven
 * puzzles: a 4x4 grid of colored discs with a numbered panel, a path traced along grid corners
 * with a limited number of bends, a cutting puzzle in which dragged lines cross the polygon
 * LevelData.arcPaths[endX], and a puzzle that assigns palette colors to the shapes in
 * LevelData.waypointGroups. Each update method reads pointer fields and the active button id (353,
 * 357 or 358) from GameCanvas and writes the shared fields, including the common dirty flag. Each
 * update ends the same way: once transitionPending is set and the transition Animation reports
 * finished, it calls its matching reset method, drops the Animation and clears
 * GameCanvas.activeEntry. The draw methods only read what the update methods leave in these
 * fields.
 */
	private static int hitMax2;
	

	/**
	 * Draws the disc grid with its origin at (bulletMaxX, bulletSpacing), pitch bulletLen and
	 * diameter bulletStep. It then highlights cell (pathCursorX, pathCursorY) and draws the column of
	 * four numbered panel discs at x 140, spaced 30 px apart.
	 */
	private static void drawHud() {
		for (int i = 0; i < 16; i++) {
			if (bulletBuffer[i] == 0) {
				GameCanvas.setDrawColor(0);
			} else {
				switch (bulletBuffer[i]) {
				case 1:
					GameCanvas.setDrawColor(65535);
					break;
				case 2:
					GameCanvas.setDrawColor(22015);
					break;
				case 3:
					GameCanvas.setDrawColor(16716032);
				}
			}
			// The layout is row-major: index i sits at column i % 4 and row i / 4, so i = 6 lands
			// at column 2, row 1.
			GameCanvas.fillArc(bulletMaxX + bulletLen * (i % 4), bulletSpacing
					+ bulletLen * (i / 4), bulletStep, bulletStep, 0, 360);
		}

		// The highlight is drawn only for a cell inside the 4x4 grid, so a value such as -1 on
		// either axis hides it.
		if (pathCursorX >= 0 && pathCursorX < 4 && pathCursorY >= 0 && pathCursorY < 4) {
			GameCanvas.setDrawColor(16776960);
			GameCanvas.fillArc(bulletMaxX + bulletLen * pathCursorX, bulletSpacing
					+ bulletLen * pathCursorY, bulletStep, bulletStep, 0, 360);
		}
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				GameCanvas.setDrawColor(15728640);
				GameCanvas.fillArc(bulletX, 160, 30, 30, 0, 360);
			}
			GameCanvas.setDrawColor(0);
			GameCanvas.drawText("Times: " + pathMarksLeft, 90, 210, 20);
			if (panelStates[i] == 0) {
				GameCanvas.setDrawColor(15728640);
			} else {
				GameCanvas.setDrawColor(0);
			}
			GameCanvas.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
			GameCanvas.setDrawColor(16777215);
			GameCanvas.drawText("" + i, 150, 170 + i * 30, 20);
		}
	}


	private static void resetStroke() {
		cellIndexB = 0;
		dirty = false;
		mapDirty = false;
	}

	/**
	 * Snaps the pointer to the nearest grid corner and then edits the path. A new corner starts,
	 * extends, straightens or backtracks the path. Afterwards the method recounts the turns left
	 * and runs the reset and refusal countdowns.
	 */
	private static void trackStroke() {
		update: {
			if ((GameCanvas.activeEntry != null)
					&& (GameCanvas.activeEntry.code == 353)
					&& (GameCanvas.activeEntry.setDirection(GameCanvas.pointerX, GameCanvas.pointerY))) {
				int offsetX = GameCanvas.pointerX;
				int offsetY2 = GameCanvas.pointerY;
				int offsetX2 = offsetX;
				// These give the remainder inside a cell and the cell index. With boardOriginX 10,
				// boardCellSize 60 and x 85: remainder 15 and cell 1, so x snaps to 10 + 60 = 70.
				offsetX = (offsetX - boardOriginX) % boardCellSize;
				int offsetY = (offsetY2 - boardOriginY) % boardCellSize;
				int offsetX3 = (offsetX2 - boardOriginX) / boardCellSize;
				int offsetY3 = (offsetY2 - boardOriginY) / boardCellSize;

				// only a touch close to a grid corner snaps onto it
				boolean qualified;
				// A touch qualifies only when it is within 18 px of a grid line on both axes.
				// Because of this, both mapY and mapZ are always set whenever qualified becomes
				// true.
				if (((offsetX > 18) && (offsetX + 18 < boardCellSize))
						|| ((offsetY > 18) && (offsetY + 18 < boardCellSize))) {
					qualified = false;
				} else {
					if (offsetX <= 18) {
						mapY = boardOriginX + boardCellSize
								* offsetX3;
					}
					// This is checked after the near-line case. In cells of 36 px or less a
					// remainder can satisfy both tests, and then the far line wins.
					if (offsetX + 18 >= boardCellSize) {
						mapY = boardOriginX + boardCellSize
								* (offsetX3 + 1);
					}
					if (offsetY <= 18) {
						mapZ = boardOriginY + boardCellSize
								* offsetY3;
					}
					if (offsetY + 18 >= boardCellSize) {
						mapZ = boardOriginY + boardCellSize
								* (offsetY3 + 1);
					}
					qualified = true;
				}

				if (qualified) {
					dirty = true;

					offsetX = mapY;
					offsetY = mapZ;
					offsetX2 = offsetX;
					if (cellIndexB < bonusZ - 1) {
						// The first point is taken without any turn check.
						if (cellIndexB == 0) {
							mapCells[0][0] = offsetX2;
							mapCells[0][1] = offsetY;
							cellIndexB += 1;
						} else if (cellIndexB > 0) {
							// Touching the same corner as the last point again changes nothing.
							if ((mapCells[(cellIndexB - 1)][0] != offsetX2)
									|| (mapCells[(cellIndexB - 1)][1] != offsetY)) {
								if (cellIndexB >= 2) {
									// going back to the previous point removes the last one
									if ((mapCells[(cellIndexB - 2)][0] == offsetX2)
											&& (mapCells[(cellIndexB - 2)][1] == offsetY)) {
										mapCells[(cellIndexB - 1)][0] = -1;
										mapCells[(cellIndexB - 1)][1] = -1;
										cellIndexB -= 1;
										break update;
									}
									// a straight continuation moves the last point
									if (isCollinear(offsetX2,
											offsetY,
											mapCells[(cellIndexB - 2)][0], mapCells[(cellIndexB - 2)][1],
											mapCells[(cellIndexB - 1)][0], mapCells[(cellIndexB - 1)][1])) {
										mapCells[(cellIndexB - 1)][0] = offsetX2;
										mapCells[(cellIndexB - 1)][1] = offsetY;
										break update;
									}
								}
								// This uses the basePage value from the previous call. A refused
								// point sets mapDirty only when GameCanvas.hasLeftArrow or
								// GameCanvas.dragActive holds.
								if (basePage <= 0) {
									if ((GameCanvas.hasLeftArrow) || (GameCanvas.dragActive))
										mapDirty = true;
								} else {
									mapCells[cellIndexB][0] = offsetX2;
									mapCells[cellIndexB][1] = offsetY;
									cellIndexB += 1;
								}
							}
						} else {
							cellIndexB += 1;
						}
					}
				}
			}
		}
		// one turn is used up by every bend in the path
		basePage = (maxPoints - 1);
		if (cellIndexB >= 3) {
			for (int i = 1; i < cellIndexB - 1; i++) {
				if (!isCollinear(mapCells[i][0], mapCells[i][1],
						mapCells[(i - 1)][0], mapCells[(i - 1)][1],
						mapCells[(i + 1)][0], mapCells[(i + 1)][1]))
					basePage -= 1;
			}
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetStroke();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
		// mapDirty stays set for 16 further calls: mapX runs 1 to 16 and then wraps to 0.
		if (mapDirty) {
			mapX += 1;
			if (mapX > 15) {
				mapX = 0;
				mapDirty = false;
			}
		}
	}

	/**
	 * Draws a gridEdge by gridEdge tile board shifted one cell right and down from the board
	 * origin. Frame 0 is used for inner tiles and frame 1 for the border ring.
	 */
	private static void drawTiles() {
		for (int i = 0; i < gridEdge; i++)
			for (int j = 0; j < gridEdge; j++)
				if ((i > 0) && (i < gridEdge - 1) && (j > 0)
						&& (j < gridEdge - 1))
					GameCanvas.spriteSheets[104].drawFrame(GameCanvas.screenGraphics, 0,
							boardOriginX + boardCellSize * (i + 1),
							boardOriginY + boardCellSize * (j + 1), 0);
				else
					GameCanvas.spriteSheets[104].drawFrame(GameCanvas.screenGraphics, 1,
							boardOriginX + boardCellSize * (i + 1),
							boardOriginY + boardCellSize * (j + 1), 0);
	}

	/**
	 * Draws the path as a thick polyline. Each segment is drawn five times: once centered and once
	 * shifted one pixel in each direction.
	 */
	private static void drawPath() {
		if (cellIndexB < 1) {
			return;
		}
		for (int i = 0; i < cellIndexB - 1; i++) {
			GameCanvas.setDrawColor(16711680);
			GameCanvas.drawLineOnScreen(mapCells[i][0] - 1, mapCells[i][1], mapCells[(i + 1)][0] - 1, mapCells[(i + 1)][1]);
			GameCanvas.drawLineOnScreen(mapCells[i][0], mapCells[i][1] - 1, mapCells[(i + 1)][0], mapCells[(i + 1)][1] - 1);
			GameCanvas.drawLineOnScreen(mapCells[i][0], mapCells[i][1], mapCells[(i + 1)][0], mapCells[(i + 1)][1]);
			GameCanvas.drawLineOnScreen(mapCells[i][0], mapCells[i][1] + 1, mapCells[(i + 1)][0], mapCells[(i + 1)][1] + 1);
			GameCanvas.drawLineOnScreen(mapCells[i][0] + 1, mapCells[i][1], mapCells[(i + 1)][0] + 1, mapCells[(i + 1)][1]);
		}
	}


	/**
	 * Tests whether twice the signed triangle area is zero, which is true for three points on one
	 * line, including the case where two of them coincide.
	 */
	private static boolean isCollinear(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the cutting puzzle. The outerPoly rows are cleared first, because the loop relies on
	 * vertexCount, which is zeroed afterwards. colorMap is zeroed over the edge count of the
	 * current polygon.
	 */
	private static void resetVertices() {
		for (int i = 0; i < vertexCount; i++) {
			outerPoly[i][0] = -1;
			outerPoly[i][1] = -1;
		}
		if (colorMap != null) {
			for (int i = 0; i < LevelData.arcPaths[endX].length; i++) {
				colorMap[i] = 0;
			}
		}
		dragging = false;
		endFinal = false;
		blinkTime = 100;
		vertexCount = 0;
		endZ = 0;
		dirty = false;
	}

	/**
	 * Tracks one drag across the polygon. Pressing on button 357 records the start point. On
	 * release, when fewer than 6 cut points exist, every polygon edge the dragged segment properly
	 * crosses is found, and exactly two crossings are stored as one cut.
	 */
	private static void cutShape() {
		// The current pointer becomes the moving end of the drag on every call, and drawShapeUi
		// reads it.
		cutEndX = GameCanvas.pointerX;
		cutEndY = GameCanvas.pointerY;

		if ((GameCanvas.activeEntry != null)
				&& (GameCanvas.activeEntry.code == 357)) {
			dirty = true;
			if (GameCanvas.hasLeftArrow) {
				dragging = true;
				cutStartX = GameCanvas.pressX;
				cutStartY = GameCanvas.pressY;
			}
		}

		if (GameCanvas.actionPressed) {
			dragging = false;
			if ((GameCanvas.activeEntry != null)
					&& (GameCanvas.activeEntry.code == 357)
					&& (GameCanvas.activeEntry.setDirection(GameCanvas.pressX, GameCanvas.pressY))) {
				int hits = 0;
				int[][] vertices = new int[2][2];
				// Three cuts already exist, so the release only raises endFinal.
				if (vertexCount >= 6) {
					endFinal = true;
				} else if ((cutStartX != -1) && (cutStartX != -1)) {
					int lastEdge = -1;
					int index = 0;
					for (int i = 0; i < LevelData.arcPaths[endX].length; i++) {
						// Wrapping the index with the modulo closes the polygon: the last vertex
						// pairs with vertex 0.
						int next = (i + 1) % LevelData.arcPaths[endX].length;
						if (segmentsCross(cutStartX, cutStartY, cutEndX, cutEndY,
								LevelData.arcPaths[endX][i][0], LevelData.arcPaths[endX][i][1],
								LevelData.arcPaths[endX][next][0], LevelData.arcPaths[endX][next][1])) {
							int x1 = cutStartX;
							int y1 = cutStartY;
							int x2 = cutEndX;
							int y2 = cutEndY;
							int x3 = LevelData.arcPaths[endX][i][0];
							int y3 = LevelData.arcPaths[endX][i][1];
							int x4 = LevelData.arcPaths[endX][next][0];
							int y4 = LevelData.arcPaths[endX][next][1];

							// intersection of the dragged line with the edge
							crossX = ((x2 - x1) * (x3 - x4) * (y3 - y1) - x3 * (x2 - x1) * (y3 - y4)
									+ x1 * (y2 - y1) * (x3 - x4))
									/ ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
							crossY = ((y2 - y1) * (y3 - y4) * (x3 - x1) - y3 * (y2 - y1) * (x3 - x4)
									+ y1 * (x2 - x1) * (y3 - y4))
									/ ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
							hits++;
							lastEdge = i;
							colorMap[lastEdge]++;

							vertices[index][0] = crossX;
							vertices[index][1] = crossY;
							index++;
						}
					}
					// Both crossing points become one cut segment. With a single crossing, the one
					// colorMap increment is taken back, so the counts stay as before.
					if (hits == 2) {
						addVertex(vertices[0][0], vertices[0][1]);
						addVertex(vertices[1][0], vertices[1][1]);
					} else if (lastEdge != -1) {
						colorMap[lastEdge]--;
					}
				}
			}
			// Clearing the start point makes a later release without a new press skip the crossing
			// test.
			cutStartX = -1;
			cutStartY = -1;
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetVertices();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
		// endFinal stays raised for 21 calls: bestScore counts 1 to 21 and then resets.
		if (endFinal) {
			bestScore += 1;
			if (bestScore > 20) {
				bestScore = 0;
				endFinal = false;
			}
		}
	}

	private static void drawShapeUi() {
		// Cuts left: vertexCount 0, 2, 4 and 6 give 3, 2, 1 and 0.
		int arrowX = (6 - vertexCount) / 2;
		if (endZ != arrowX) {
			hasMoved = true;
			endZ = arrowX;
		}
		drawCounter(arrowX, 138, 428, 82);

		GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, LevelData.zIndices[endX], LevelData.anchorPoints[endX][0],
				LevelData.anchorPoints[endX][1], 0);


		for (arrowX = 0; arrowX < hitGrid.length; arrowX++) {
			GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, 0, hitGrid[arrowX][0],
					hitGrid[arrowX][1], 0);
		}


		GameCanvas.setDrawColor(255);
		// Points are read in pairs, so an odd trailing point is never drawn.
		for (arrowX = 0; arrowX < vertexCount - 1; arrowX += 2) {
			drawSegment(outerPoly[arrowX][0], outerPoly[arrowX][1],
					outerPoly[(arrowX + 1)][0], outerPoly[(arrowX + 1)][1]);
		}
		// While dragging, a marker is drawn at the pointer. A dashed line from the drag start to
		// the current pointer is drawn three times, with one-pixel offsets, for thickness.
		if (dragging) {
			arrowX = GameCanvas.pressX;
			int arrowY = GameCanvas.pressY;
			GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, 9, arrowX, arrowY, 0);
			int startX = cutStartX;
			int startY = cutStartY;
			int x2 = cutEndX;
			int y2 = cutEndY;
			int num = 20;
			drawDashedLine(startX, startY, x2, y2, num);
			drawDashedLine(startX - 1, startY, x2 - 1, y2, num);
			drawDashedLine(startX, startY - 1, x2, y2 - 1, num);
		}
		if (endFinal) {
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(202), 300, 225, 3);
		}
	}


	// true when the two segments properly cross each other
	private static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Each segment's end points must lie strictly on opposite sides of the other segment's
		// line. Touching or collinear cases give zero, and zero returns false.
		if ((((long) (x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3))
				* ((long) (x1 - x4) * (y2 - y4) - (y1 - y4) * (x2 - x4)) < 0L)
				&& (((long) (x3 - x1) * (y4 - y1) - (y3 - y1) * (x4 - x1))
						* ((long) (x3 - x2) * (y4 - y2) - (y3 - y2) * (x4 - x2)) < 0L)) {
			return true;
		}
		return false;
	}


	/**
	 * The cap of 6 silently drops further points.
	 */
	private static void addVertex(int x, int y) {
		if (vertexCount >= 6) {
			return;
		}
		outerPoly[vertexCount][0] = x;
		outerPoly[vertexCount][1] = y;

		vertexCount += 1;
	}


	/**
	 * Draws the segment from (x1, y1) to (x2, y2), then again shifted one pixel left and
	 * once shifted one pixel up, to thicken it.
	 */
	private static void drawSegment(int x1, int y1, int x2, int y2) {
		GameCanvas.drawLineOnScreen(x1, y1, x2, y2);

		GameCanvas.drawLineOnScreen(x1 - 1, y1, x2 - 1, y2);
		GameCanvas.drawLineOnScreen(x1, y1 - 1, x2, y2 - 1);
	}


	/**
	 * Splits the line into n equal integer steps and draws only the even ones. With n 20 this
	 * gives 10 dashes. Steps truncate, so a 50 px run gives steps of 2 and the dashes stop at 40
	 * px.
	 */
	private static void drawDashedLine(int x1, int y1, int x2, int y2, int n) {
		int xStep = (x2 - x1) / n;
		int yStep = (y2 - y1) / n;
		for (int i = 0; i < n; i++) {
			if (i % 2 == 0) {
				GameCanvas.drawLineOnScreen(x1 + i * xStep, y1 + i * yStep, x1 + (i + 1) * xStep, y1 + (i + 1) * yStep);
			}
		}
	}

	private static void resetSelection2() {
		dirty = false;
		lastKey = -1;
		for (int i = 0; i < assigned.length; i++) {
			assigned[i] = -1;
		}
	}

	/**
	 * A confirm key or button 358, while GameCanvas.hasLeftArrow holds, either selects a palette
	 * slot or paints the shape under the pointer. The selection is kept, so several shapes can
	 * take the same color.
	 */
	private static void pickShape() {
		int key = GameCanvas.findFirstReleasedKey();

		if (((key == 11) || (key == 5)
		|| ((GameCanvas.activeEntry != null)
		&& (GameCanvas.activeEntry.code == 358)))
		&& (GameCanvas.hasLeftArrow)) {
			lastShot = GameCanvas.pressX;
			lastEvent = GameCanvas.pressY;
			if (isInRect(lastShot, lastEvent, 465, 120, 134, 156)) {
				// The slot index is row * 2 + column, with 52 px rows and 67 px columns. For a
				// touch at (540, 180): row 1, column 1, slot 3.
				lastKey = ((lastEvent - 120) / 52 << 1) + (lastShot - 465)
						/ 67;
				// Only slots 0 to 4 exist. A touch on the sixth cell or below it clears the
				// selection.
				if (lastKey > 4) {
					lastKey = -1;
					return;
				}
			} else if ((lastKey != -1)
					&& (lastKey < 5)
					&& (isInRect(lastShot, lastEvent, 75, 90, 360, 180))) {
				int m = -1;
				int touchX = lastShot;
				int touchY = lastEvent;
				int[] array = new int[4];
				// find the shape that holds the touched point
				for (int i = 0; i < LevelData.waypointGroups.length; i++) {
					for (int k = 0; k < 4; k++) {
						array[k] = 0;
					}
					for (int j = 0; j < LevelData.waypointGroups[i].length; j++) {
						int next = (j + 1)
								% LevelData.waypointGroups[i].length;
						array[j] = crossProduct(touchX, touchY,
								LevelData.waypointGroups[i][j][0],
								LevelData.waypointGroups[i][j][1],
								LevelData.waypointGroups[i][next][0],
								LevelData.waypointGroups[i][next][1]);
					}
					// A point is inside a triangle or quad when every edge gives the same non-zero
					// sign. A point on an edge gives 0 and matches no shape, and the first match
					// wins.
					if (LevelData.waypointGroups[i].length == 3) {
						if (((array[0] > 0) && (array[1] > 0) && (array[2] > 0))
								|| ((array[0] < 0) && (array[1] < 0) && (array[2] < 0))) {
							m = i;
							break;
						}
					} else if ((LevelData.waypointGroups[i].length == 4)
							&& (((array[0] > 0) && (array[1] > 0)
							&& (array[2] > 0) && (array[3] > 0))
							|| ((array[0] < 0) && (array[1] < 0)
									&& (array[2] < 0) && (array[3] < 0)))) {
						m = i;
						break;
					}
				}
				if (m != -1)
					assigned[m] = lastKey;
			}
		}
		// dirty stays set for as long as a palette slot is selected.
		if (lastKey != -1) {
			dirty = true;
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetSelection2();
			transitionPending = false;
			transition = null;
			GameCanvas.activeEntry = null;
		}
	}

	/**
	 * Draws the palette slots as frames 15 and up, using the same 2-column, 67 x 52 layout that
	 * pickShape decodes. The selected slot is then overdrawn with frame 20.
	 */
	private static void drawOptions() {
		for (int i = 0; i < LevelData.colorPalette.length; i++) {
			GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, i + 15, 465 + i % 2
					* 67, 120 + 52 * (i / 2), 0);
		}
		if (lastKey != -1) {
			GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 465 + lastKey % 2
					* 67, 120 + 52 * (lastKey / 2), 0);
		}
	}

	private static void drawShapes() {
		for (int i = 0; i < LevelData.waypointGroups.length; i++) {
			int shapeColor = -1;
			// An unassigned shape keeps -1 and is filled with 16777215 instead of a palette color.
			if (assigned[i] != -1) {
				shapeColor = LevelData.colorPalette[assigned[i]];
			}
			int[][] array = LevelData.waypointGroups[i];
			if (shapeColor != -1) {
				GameCanvas.setDrawColor(shapeColor);
			} else {
				GameCanvas.setDrawColor(16777215);
			}
			if (array.length == 3) {
				GameCanvas.fillTriangle(array[0][0], array[0][1], array[1][0],
						array[1][1], array[2][0], array[2][1]);
				GameCanvas.setDrawColor(255);

				for (int ii = 0; ii < 3; ii++) {
					int next = (ii + 1) % 3;
					drawSegment(array[ii][0], array[ii][1],
							array[next][0], array[next][1]);
				}
			} else if (array.length == 4) {
				// A quad is filled as two triangles, 0-1-2 and 2-3-0, sharing the diagonal from
				// vertex 0 to vertex 2.
				GameCanvas.fillTriangle(array[0][0], array[0][1], array[1][0],
						array[1][1], array[2][0], array[2][1]);
				GameCanvas.fillTriangle(array[2][0], array[2][1], array[3][0],
						array[3][1], array[0][0], array[0][1]);
				GameCanvas.setDrawColor(255);

				for (int ii = 0; ii < 4; ii++) {
					int next = (ii + 1) % 4;
					drawSegment(array[ii][0], array[ii][1],
							array[next][0], array[next][1]);
				}
			}
		}
	}

	/**
	 * The arguments are the point (pointX, pointY), then the box corner (rectX, rectY), width rectW and
	 * height rectH. All edges are inclusive, so a width of w spans w + 1 pixels.
	 */
	private static boolean isInRect(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
		if ((pointX >= rectX) && (pointX <= rectX + rectW) && (pointY >= rectY)
				&& (pointY <= rectY + rectH)) {
			return true;
		}
		return false;
	}


	// true when the point lies inside the bounding box of the segment
	private static boolean isPointInSegmentBox(int pointX, int pointY, int segStartX, int segStartY, int segEndX, int segEndY) {
		// The bounds are normalized so left and top are the smaller coordinates, which makes the
		// segment's direction irrelevant. The point is (pointX, pointY) and the segment runs from
		// (segStartX, segStartY) to (segEndX, segEndY).
		int width;
		int left;
		if (segStartX < segEndX) {
			width = segEndX - segStartX;
			left = segStartX;
		} else {
			width = segStartX - segEndX;
			left = segEndX;
		}
		int height;
		int top;
		if (segStartY < segEndY) {
			height = segEndY - segStartY;
			top = segStartY;
		} else {
			height = segStartY - segEndY;
			top = segEndY;
		}
		if (isInRect(pointX, pointY, left, top, width, height)) {
			return true;
		}
		return false;
	}


	// signed area telling on which side of the edge the point lies
	private static int crossProduct(int pointX, int pointY, int segStartX, int segStartY, int segEndX, int segEndY) {
		// The point is (pointX, pointY) and the edge runs from (segStartX, segStartY) to (segEndX, segEndY). For point (0,
		// 0), edge (1, 0) to (0, 1): 1 * 1 - 0 * 0 = 1, which is positive.
		return (segStartX - pointX) * (segEndY - pointY) - (segEndX - pointX) * (segStartY - pointY);
	}


	/**
	 * Uses the same zero-area test as isCollinear: (0, 0), (1, 1), (2, 2) gives 1 * 2 - 2 * 1 = 0,
	 * so it returns true.
	 */
	private static boolean isZeroArea(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0) {
			return true;
		}
		return false;
	}
}
