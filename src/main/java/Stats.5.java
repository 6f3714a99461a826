/**
 * Runs a per-frame screen state machine from static fields that it shares with GameCanvas and
 * LevelData. puzzleCounter selects the screen that tick runs; a handler asks for another screen by
 * setting phase, tick then raises transitioning, and a later tick copies phase into puzzleCounter
 * and sets firstFrame. Screen 2 loads a level in stages: collected rises once per tick, and each
 * multiple of three up to 24 loads one group of sprites and animators. Step 21 builds the board
 * for the puzzle kind in levelKind from LevelData rows chosen through entityRecords[level].
 * Screens 3 and 5 read level text and wait for input, while screens 4, 6, 7 and 8 pass the tick to
 * update, runTransition, updateState and updatePuzzle, with GameCanvas.isFirstRun gating each
 * screen's one-time setup.
 */
final class Stats implements LevelData {
	/**
	 * Screen that tick runs. Inside tick it changes only in the fade branch, which copies phase
	 * into it, so setting it directly skips the fade and firstFrame.
	 */
	public static int puzzleCounter;
	/**
	 * Screen asked for by the current handler, with 0 meaning no change is pending; a nonzero
	 * value at the end of tick starts the fade and is cleared when the fade ends.
	 */
	private static int phase;
	private static int subPhase;
	/**
	 * Chooses which setup step 21 runs and which endPuzzleKind handler an early exit calls; tick
	 * reads it but never assigns it.
	 */
	private static int levelKind;
	/**
	 * Row index into the LevelData tables and levelStage, and the base of the level's block of 12
	 * localized text ids.
	 */
	public static int level;
	private static int levelCols;
	public static int cursor;
	private static boolean paused2;
	private static boolean active;
	private static int levelRows;
	/**
	 * Loader step count on screen 2, raised once per tick after the step has run, so the step for
	 * 3 runs on the tick that finds 3 and the next tick finds 4.
	 */
	private static int collected;
	private static int moveLimit;
	private static int baseFlags;
	/**
	 * Pieces of the current puzzle, rebuilt by most setups in step 21; several setups chain them
	 * through nextInLane and prevInLane.
	 */
	private static Sprite[] buttonsA;
	private static Sprite[] buttonsB;
	private static Sprite[] buttonsC;
	private static Sprite[] altFrames;
	private static Animator bgLayer;
	private static Animator fgLayer;
	private static Animator frontLayer;
	private static Animator endSprite;
	private static Animator failPanel;
	private static Animator endLayer;
	private static Animator failAnim;
	public static Animator defaultLayer;
	private static Animator transition;
	private static Animator backButton;
	private static Animator bonusAnim;
	private static Animator bannerLayer;
	private static boolean busy;
	private static boolean transitioning;
	public static boolean paused = false;
	private static boolean busy2;
	private static boolean confirmShown;
	private static boolean bonusAnimating;
	/**
	 * Fade value, set to 0 when a screen change is asked for and then moved by fadeStep until the
	 * fade ends.
	 */
	private static int overlayColor;
	private static boolean solidTile;
	private static boolean facingLeft;
	private static boolean animating2;
	private static boolean canJump;
	private static boolean canMove;
	private static boolean flashing = false;
	/**
	 * Set true on every completed screen change, so the new screen can tell that this is its first
	 * tick.
	 */
	public static boolean firstFrame = true;
	private static int moveCount3;
	/**
	 * Tick counter, reset to 0 on screen 3's first tick and raised on every tick of screens 2 and
	 * 3.
	 */
	private static int menuSelection = 0;
	private static int baseX;
	private static int baseX2;
	private static int slotSpacing;
	private static int cursorX5;
	private static int lastTimeMark;
	/**
	 * Stage for each level, read by level index; only values up to 3 change the computed offsets,
	 * so any larger stage acts as 3.
	 */
	public static int[] levelStage = new int[100];
	private static int pendingAction;
	private static int dragOrigin;
	private static int hitCount;
	private static int buttonY;
	private static int bannerHeight;
	private static int maxScroll;
	private static boolean dirty;
	private static int cursorIndex;
	private static int expectedValue;
	private static int[] cellIndex;
	private static int lastScore;
	private static int hasHeld;
	private static Animator lastPanel;
	private static Animator dialogLayer;
	private static boolean invincible;
	private static boolean ducking;
	private static int bounceCount;
	private static int bounceTime;
	private static Animator dragAnim;
	private static Animator dropAnim;
	private static int cellWidth;
	private static int animStep;
	private static int panelCount;
	private static int bossHp;
	private static int bulletCount;
	private static int ammo;
	private static int boostTime;
	private static int combo;
	private static int multiplier;
	private static int panelHeight;
	private static int extraLives;
	private static int healthMax;
	private static int[] amounts;
	private static int[] enemyX;
	private static int enemyCount;
	private static int coinTotal;
	private static int chosenIndex;
	private static int panelY;
	private static int fireTimer;
	private static int lavaY;
	private static int playerHealth;
	private static int magnetTime;
	private static int columnCount;
	private static int elapsed;
	private static int delay;
	private static int stepCountH;
	private static int rebound;
	private static int hintTimer;
	private static int blinkTime;
	private static int bonusStep;
	private static boolean hasMoved;
	private static int highlightY;
	private static int comboCount;
	private static int bombCount;
	private static int arrowCount;
	private static boolean poisoned;
	private static int cellY;
	private static int chainStart;
	private static boolean frozen;
	private static int frostTime;
	private static int hintCount;
	private static int pressFrames;
	private static int laserTime;
	private static int beamCount;
	private static int cursorY2;
	private static int hitCount2;
	private static boolean drawing;
	private static int[][] lines;
	private static int lastIndex;
	private static int frameIndex;
	private static int markerCol;
	private static int heldBar;
	private static int attempts;
	private static int[] barFilled;
	private static int[] barEmptied;
	private static int buttonX3;
	private static int lastSpeed;
	private static int slideX;
	private static boolean hintShown;
	private static boolean solved;
	private static boolean failed;
	private static boolean firstRun;
	private static int comboCount2;
	private static int holdTimer;
	private static int[] weaponLevels;
	private static int pauseX;
	private static int pauseY;
	private static int pauseW;
	private static int pauseH;
	private static int pauseAlpha;
	private static int pauseTimer;
	private static int pauseMax;
	private static int pauseStep;
	private static int pauseDelay;
	private static int pauseCount;
	private static int pauseLimit;
	private static int patternRow;
	private static int pauseToken;
	private static int pauseIndex;
	private static int pauseStart;
	private static int soundId;
	private static Animator hintPanel;
	private static int sfxId;
	private static int chainLength;
	private static int[] chainStarts;
	private static int activeUnit;
	private static int selectedColumn;
	private static int levelIndex;
	private static int gridSize;
	private static int shakeDecay;
	private static int selectedCell;
	private static int shakeStep;
	private static int selectedRow;
	private static int selectedCol;
	private static int[][] grid;
	private static int patternIndex;
	private static int patternSize;
	private static int patternX;
	private static int patternY;
	private static int cursorA;
	private static int cursorB;
	private static Animator firstTile;
	private static Animator minimapLayer;
	private static int[][] matrix;
	private static int firstSlot;
	private static int pageIndex;
	private static int[][] board;
	private static Animator collisionLayer;
	private static Animator prevLayer;
	private static int dialogPage;
	private static int dialogLimit;
	private static int[] cellValues;
	private static int[] cellMarks;
	private static int dragSource;
	private static int panelX;
	private static int dialogTimer;
	private static int activeRow;
	private static boolean bonusShown;
	private static boolean animating;
	private static int gridOffset;
	private static int gridSize2;
	private static int gridRow;
	private static int anchorX;
	private static int dropX;
	private static int baseY;
	private static int crossCount;
	private static int[] cellStateA;
	private static int[] bottomFlags;
	private static int activeRow2;
	private static int[] rowStates;
	private static int skillPoints;
	private static int skillPrev;
	private static int activeCell;
	private static int pathSelected;
	private static int chainHead;
	private static int chainTail;
	private static int chainSize;
	private static int lastMoveCount;
	private static int flashTimer;
	private static boolean rotating;
	private static int[][] board2;
	private static Animator chainLayerA;
	private static Animator chainLayerB;
	private static int dragIndex;
	private static int bulletTick;
	private static int[][] mapCells;
	private static int cellIndexB;
	private static int lastPage;
	private static int boardOriginX;
	private static int boardOriginY;
	private static int bonusZ;
	private static int cellSize2;
	private static int gridEdge;
	private static int maxPoints;
	private static int trailX;
	private static int endX;
	private static int endZ;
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
					GameCanvas.setStoreMode(GameCanvas.scrollX, true);
				else
					GameCanvas.setStoreMode(GameCanvas.scrollX=10+level%5, true);
			}
			
			// Each case is one screen; a handler that wants another screen sets phase, and the
			// check after this switch starts the fade.
			switch (puzzleCounter) {
			// The calls before the step switch run on every tick of the loading screen, not only
			// on the tick of a step.
			case 2:
				GameCanvas.setPending(-1, -1, false);
				menuSelection++;
				GameCanvas.loadResource("/7");
				// Only multiples of three up to 24 do work, so loading spreads over about 24
				// ticks; every other count falls to the default, which waits for the exit key once
				// the count has passed 24.
				switch(collected) {
				case 3: {
					// Step 3 only changes scale and alpha on sprites 121 to 123, which are already
					// loaded.
					GameCanvas.sprites2[121].setScale(15);
					GameCanvas.sprites2[121].setAlpha(12);
					GameCanvas.sprites2[122].setAlpha(9);
					GameCanvas.sprites2[123].setAlpha(9);
					break;
				}
				case 6: {
					// Slot 116 is cleared first, so a level whose record holds -1 leaves the slot
					// empty instead of keeping the previous level's sprite; the kind 1 setup later
					// builds dropAnim from this slot for levels 23 and 34.
					GameCanvas.sprites2[116] = null;
					if (LevelData.entityRecords[level][1] != -1)
						GameCanvas.sprites2[116] = GameCanvas.loadSprite(LevelData.entityRecords[level][1], 1,
								true, false);
					break;
				}
				case 9: {

					if (GameCanvas.sprites2[74] == null) {
						GameCanvas.sprites2[74] = GameCanvas.loadSprite(74, 1, true, false);
					}
					// Animators are created only when null, so a later visit to this screen reuses
					// them; settings made outside the null checks are applied again on every load.
					if (bgLayer == null)
						bgLayer = new Animator(GameCanvas.sprites2[74], 0, 0);
					
					break;
				}
				case 12: {
					if (GameCanvas.sprites2[76] == null) {
						GameCanvas.sprites2[76] = GameCanvas.loadSprite(76, 1, true, false);
					}
					if (endSprite == null)
						endSprite = new Animator(GameCanvas.sprites2[76], 0, 0);
					endSprite.setPosition(120, 307);
					
					// fgLayer and frontLayer share sprite 119 and differ by sequence and height;
					// this method never loads slot 119, so it uses whatever that slot already
					// holds.
					if(fgLayer==null)
						fgLayer=new Animator(GameCanvas.sprites2[119], 0, 0);
					fgLayer.setSequence(0, -1);
					fgLayer.setPosition(412, 77);
					if(frontLayer==null)
						frontLayer=new Animator(GameCanvas.sprites2[119], 0, 0);
					frontLayer.setSequence(1, -1);
					frontLayer.setPosition(412, 320);
					if (failPanel == null)
						failPanel = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (endLayer == null)
						endLayer = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (failAnim == null)
						failAnim = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (defaultLayer == null)
						defaultLayer = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (transition == null)
						transition = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (backButton == null)
						backButton = new Animator(GameCanvas.sprites2[76], 0, 0);
					if (bonusAnim == null)
						bonusAnim = new Animator(GameCanvas.sprites2[76], 0, 0);
					// bannerLayer gets its sequence and position only when it is created, while
					// fgLayer and frontLayer are reset on every load.
					if(bannerLayer==null) {
						bannerLayer=new Animator(GameCanvas.sprites2[76], 0, 0);
						bannerLayer.setSequence(10+6, 1);
						bannerLayer.setPosition(538, 302);
					}
					break;
				}
				case 15:{
					if (GameCanvas.sprites2[77] == null)
						GameCanvas.sprites2[77] = GameCanvas.loadSprite(77, 1, true, false);
					// Both panels are moved back to the origin on every load; sprite 75 is loaded
					// in this step but no animator is made from it here.
					if(lastPanel==null)
						lastPanel=new Animator(GameCanvas.sprites2[77], 0, 0);
					lastPanel.setSequence(0, 1);
					lastPanel.setPosition(0, 0);
					if(dialogLayer==null)
						dialogLayer=new Animator(GameCanvas.sprites2[77], 0, 0);
					dialogLayer.setSequence(1, 1);
					dialogLayer.setPosition(0, 0);
					
					if(GameCanvas.sprites2[75]==null)
						GameCanvas.sprites2[75] = GameCanvas.loadSprite(75, 1, true, false);
					break;
				}
				case 18: {
					if (GameCanvas.sprites2[0] == null)
						GameCanvas.sprites2[0] = GameCanvas.loadSprite(0, 1, true, false);
					
					if(GameCanvas.sprites2[108]==null)
						GameCanvas.sprites2[108] = GameCanvas.loadSprite(108, 1, true, false);
					
					// Both button pairs are rebuilt on every load and replace the earlier arrays;
					// buttonsB uses sprite 0, and buttonsC uses sprite 73 with sequences 0 and 1,
					// a slot this step does not load.
					buttonsB = new Sprite[2];
					buttonsC = new Sprite[2];

					GameData newSpr;

					if (GameCanvas.sprites2[0] == null) {
						newSpr = GameCanvas.loadSprite(0, 1, true, false);
					} else {
						newSpr = GameCanvas.sprites2[0];
					}
					for (int i = 0; i < 2; i++) {
						buttonsB[i] = new Sprite();
						buttonsB[i].animation = new Animator(newSpr, 0, 0);
						
						buttonsC[i] = new Sprite();
						buttonsC[i].animation = new Animator(GameCanvas.sprites2[73], 0, 0);
					}
					buttonsC[0].animation.setSequence(0, 1);
					buttonsC[0].animation.setPosition(0, 0);
					buttonsC[1].animation.setSequence(1, 1);
					buttonsC[1].animation.setPosition(0, 0);
					break;
				}
				
				// Step 21 sets up the board for the puzzle kind in levelKind; most kinds take a
				// data row index from column 3 of entityRecords[level], or a count from column 2
				// or 4.
				case 21:{
					switch(levelKind) {
					case 1: {
						if (GameCanvas.sprites2[79] == null)
							GameCanvas.sprites2[79] = GameCanvas.loadSprite(79, 1, true, false);
						if (GameCanvas.sprites2[78] == null)
							GameCanvas.sprites2[78] = GameCanvas.loadSprite(78, 3, true, false);
						if (dragAnim == null)
							dragAnim = new Animator(GameCanvas.sprites2[79], 0, 0);
						dragAnim.setSequence(0, -1);
						// Only levels 34 and 23 get the drop animator, built from slot 116, which
						// step 6 filled.
						if(level==34 || level==23) {
							if(dropAnim==null) 
								dropAnim=new Animator(GameCanvas.sprites2[116], 0, 0);
							dropAnim.setSequence(0, -1);
						}
						// Column 3 picks this kind's data row; sparseFlags13 then chooses the
						// layout below and levelParams gives levelCols.
						bounceCount=LevelData.entityRecords[level][3];
						bounceTime=LevelData.sparseFlags13[bounceCount];
						levelCols=LevelData.levelParams[bounceCount];
						expectedValue=0;
						
						cellIndex = new int[4];
						hasHeld = 0;
						// Layout 0 sets lastScore to 6 and puts the drag animation at x 471,
						// layout 1 sets 4 and x 348; any other value leaves lastScore and the
						// position as they were.
						switch(bounceTime) {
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
						canJump=false;
						break;
					}
					case 2:{
						// This kind reloads sprite 88 every time, with no null check.
						GameCanvas.sprites2[88] = GameCanvas.loadSprite(88, 3, true, false);
						animStep=LevelData.entityRecords[level][3];
						panelCount=8;
						// Eight pieces take their position and flags from columns 1 to 3 of
						// hotspotRects rows 0 to 7, and their type and serial from the index.
						buttonsA = new Sprite[panelCount];
						for (int i = 0; i < panelCount; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[88], 0, 0);
							buttonsA[i].type = i;
							buttonsA[i].posX = LevelData.hotspotRects[i][1];
							buttonsA[i].posY = LevelData.hotspotRects[i][2];
							buttonsA[i].flags = LevelData.hotspotRects[i][3];
							buttonsA[i].serial = i;
							
						}
						// The pieces form a doubly linked lane in index order: piece 0 has no
						// previous piece and piece 7 has no next.
						for (int i = 0; i < panelCount; i++) {
							if (i == panelCount-1)
								buttonsA[i].nextInLane = null;
							else
								buttonsA[i].nextInLane = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevInLane = null;
							else
								buttonsA[i].prevInLane = buttonsA[i - 1];
						}
						bossHp=0;
						bulletCount=-1;
						ammo=-1;
						break;
					}
					case 3:{
						if(GameCanvas.sprites2[84]==null)
							GameCanvas.sprites2[84] = GameCanvas.loadSprite(LevelData.entityRecords[level][1], 1, true, false);
						if(GameCanvas.sprites2[91]==null)
							GameCanvas.sprites2[91] = GameCanvas.loadSprite(91, 1, true, false);
						
						combo=LevelData.entityRecords[level][3];
						multiplier=LevelData.typeCodes[combo];
						levelCols=LevelData.subtypeCodes[combo];
						// There is one piece per entry of buttonPositions for the row; stored
						// coordinates are scaled by 3/2 with the multiply done first, so 101
						// becomes 303 / 2 = 151.
						extraLives=LevelData.buttonPositions[combo].length;
						buttonsA = new Sprite[extraLives];
						for (int i = 0; i < extraLives; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].type = i;
							buttonsA[i].posX = LevelData.buttonPositions[combo][i][0]* 3/2;
							buttonsA[i].posY = LevelData.buttonPositions[combo][i][1]* 3/2;
							buttonsA[i].flags = 0;
							buttonsA[i].serial = i;
							
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[76], 0, 0);
							buttonsA[i].animation.setSequence(healthMax, 1);
							// The typeCodes value sets the animator's placement: 1 adds 117 to x
							// and 55 to y and sets speed 200, 0 and 2 use the piece position, and
							// any other value leaves the animator unplaced.
							if(multiplier==1) {
								buttonsA[i].animation.setPosition(buttonsA[i].posX+95+22, buttonsA[i].posY+95-40);
								buttonsA[i].animation.setSpeed(200);
							}
							else if(multiplier==0) {
								buttonsA[i].animation.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
							else if(multiplier==2) {
								buttonsA[i].animation.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
						}
						panelHeight=-1;
						break;
					}
					case 4:{
						if(GameCanvas.sprites2[83]==null)
							GameCanvas.sprites2[83] = GameCanvas.loadSprite(83, 1, true, false);
						
						buttonsA = new Sprite[3];
						for (int i = 0; i < 3; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[83], 0, 0);
							
							// This writes 0xC0 into column 1 of the first three rows of the shared
							// LevelData.menuPositions table, so the change outlasts this setup.
							LevelData.menuPositions[i][1]=0xC0;
						}
						// All three values of the gridSizes row are copied to enemyX, while
						// amounts starts with only the first value and zero in the other two.
						enemyCount=LevelData.entityRecords[level][3];
						amounts=new int[3];
						amounts[0]=LevelData.gridSizes[enemyCount][0];
						amounts[1]=0;
						amounts[2]=0;
						
						enemyX=new int[3];
						enemyX[0]=LevelData.gridSizes[enemyCount][0];
						enemyX[1]=LevelData.gridSizes[enemyCount][1];
						enemyX[2]=LevelData.gridSizes[enemyCount][2];
						
						
						levelCols=LevelData.indexSteps[enemyCount];
						coinTotal=-1;
						fireTimer=-1;
						lavaY=-1;
						panelY=0;
						holdTimer=0;
						chosenIndex=-1;
						blinkTime=100;
						break;
					}
					case 5:{
						if(GameCanvas.sprites2[81]==null)
							GameCanvas.sprites2[81] = GameCanvas.loadSprite(81, 1, true, false);
						
						// Each row of stateTransitions[magnetTime] is one piece (cell x, cell y,
						// flags, type) with 27-pixel cells, and the array holds two pieces per
						// row, so a row at cell (3, 2) puts both copies at pixel (81, 54).
						magnetTime=LevelData.entityRecords[level][3];
						columnCount=LevelData.stateTransitions[magnetTime].length;
						elapsed=LevelData.spawnRoutes[magnetTime][0].length;
						buttonsA = new Sprite[columnCount<<1];
						for (int i = 0; i < columnCount; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[81], 0, 0);
							
							buttonsA[i].posX=LevelData.stateTransitions[magnetTime][i][0]*27;
							buttonsA[i].posY=LevelData.stateTransitions[magnetTime][i][1]*27;
							buttonsA[i].flags=LevelData.stateTransitions[magnetTime][i][2];
							buttonsA[i].type=LevelData.stateTransitions[magnetTime][i][3];
						}
						// The second half repeats the first half's positions and flags, but a type
						// of 0 becomes 1.
						for (int i = columnCount; i < columnCount<<1; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[81], 0, 0);
							
							buttonsA[i].posX=LevelData.stateTransitions[magnetTime][i-columnCount][0]*27;
							buttonsA[i].posY=LevelData.stateTransitions[magnetTime][i-columnCount][1]*27;
							buttonsA[i].flags=LevelData.stateTransitions[magnetTime][i-columnCount][2];
							if(LevelData.stateTransitions[magnetTime][i-columnCount][3]==0)
								buttonsA[i].type=1;
							else
								buttonsA[i].type=LevelData.stateTransitions[magnetTime][i-columnCount][3];
						}
						delay=-1;stepCountH=-1;rebound=-1;
						hintTimer=0;
						blinkTime=100;
						hasMoved=false;
						break;
					}
					case 6:{
						if(GameCanvas.sprites2[89]==null)
							GameCanvas.sprites2[89] = GameCanvas.loadSprite(89, 3, true, false);
						buttonsA = new Sprite[5];
						for (int i = 0; i < 5; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[89], 0, 0);
							
							
							// Pieces 0 to 3 sit in a row at x 195, 273, 351 and 429; piece 4 is
							// moved to (326, 187) with sequence 1.
							buttonsA[i].posX=195+i*78;
							buttonsA[i].posY=255;
							buttonsA[i].serial=i;
							if(i==4) {
								buttonsA[i].posX=326;
								buttonsA[i].posY=187;
								buttonsA[i].animation.setSequence(1, -1);
								buttonsA[i].animation.setFrame(0);
							}
							else {
								buttonsA[i].animation.setFrame(1);
								buttonsA[i].animation.setSequence(0, -1);
							}
						}
						// Only pieces 0 to 3 are linked into a lane; piece 4 keeps null links.
						for (int i = 0; i < 4; i++) {
							if (i == 3)
								buttonsA[3].nextInLane = null;
							else
								buttonsA[i].nextInLane = buttonsA[i + 1];

							if (i == 0)
								buttonsA[0].prevInLane = null;
							else
								buttonsA[i].prevInLane = buttonsA[i - 1];
						}
						levelCols=LevelData.entityRecords[level][2];
						bombCount=-1;
						arrowCount=0;
						poisoned=false;
						break;
					}
					case 7:{
						// One record of four ints per line; column 4 of the level record sets how
						// many, and cursorY2 keeps that count.
						lines=new int[cursorY2=LevelData.entityRecords[level][4]][4];
						hitCount2=0;
						drawing=false;
						break;
					}
					case 8:{
						if(GameCanvas.sprites2[90]==null)
							GameCanvas.sprites2[90] = GameCanvas.loadSprite(90, 1, true, false);
						levelCols=LevelData.entityRecords[level][2];
						lastIndex=-1;
						break;
					}
					case 9:{
						if(GameCanvas.sprites2[91]==null)
							GameCanvas.sprites2[91] = GameCanvas.loadSprite(91, 1, true, false);
						// Five animators on sprite 91 play sequences 0 to 4, one each.
						altFrames = new Sprite[5];
						for (int i = 0; i < 5; i++) {
							altFrames[i] = new Sprite();
							altFrames[i].animation = new Animator(GameCanvas.sprites2[91], 0, 0);
						}
						altFrames[0].animation.setSequence(0, -1);
						altFrames[1].animation.setSequence(1, -1);
						altFrames[2].animation.setSequence(2, -1);
						altFrames[3].animation.setSequence(3, -1);
						altFrames[4].animation.setSequence(4, -1);
						levelCols=LevelData.entityRecords[level][2];
						heldBar=-1;	attempts=0;
						lastSpeed=-1;	slideX=buttonX3;
						hintShown=false; firstRun=true; solved=false; failed=false;
						holdTimer=0;
						comboCount2=0;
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
						if(GameCanvas.sprites2[96]==null)
							GameCanvas.sprites2[96] = GameCanvas.loadSprite(96, 1, true, false);
						chainLength=LevelData.entityRecords[level][4];
						// Pieces stack upward from y 221 in 67-pixel steps (221, 154, 87 and so
						// on), and their types run backward, so the top piece has type 0.
						buttonsA = new Sprite[chainLength];
						for (int i = 0; i < chainLength; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[96], 0, 0);
							
							
							buttonsA[i].posX=192;
							buttonsA[i].posY=221-i*67;
							buttonsA[i].serial=i;
							buttonsA[i].type=chainLength-1-i;
						}
						// Links here run the other way from the other kinds: nextInLane points to
						// the lower index and prevInLane to the higher; each link is written
						// twice, once from each neighbour, with the same result.
						for (int i = 0; i < chainLength; i++) {
							if (i == 0)
								buttonsA[i].nextInLane = null;
							else {
								buttonsA[i].nextInLane = buttonsA[i - 1];
								buttonsA[i-1].prevInLane=buttonsA[i];
							}
							if (i == chainLength-1)
								buttonsA[i].prevInLane = null;
							else {
								buttonsA[i].prevInLane = buttonsA[i + 1];
								buttonsA[i+1].nextInLane=buttonsA[i];
							}
						}
						// Slots 0 and 3 start at the bottom and top piece indexes; the other four
						// slots start at -1.
						chainStarts=new int[6];
						chainStarts[0]=0;
						chainStarts[1]=-1;
						chainStarts[2]=-1;
						chainStarts[3]=chainLength-1;
						chainStarts[4]=-1;
						chainStarts[5]=-1;
						activeUnit=-1;	selectedColumn=-1;
						moveCount3=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 11:{
						if(GameCanvas.sprites2[95]==null)
							GameCanvas.sprites2[95] = GameCanvas.loadSprite(95, 1, true, false);
						board=new int[5][5];
						// Every row of the 5 by 5 board starts as 0 to 4 in order.
						for(int i=0; i<5; i++)
							for(int j=0; j<5; j++) {
								board[i][j]=j;
			        		}
						// Unlike most animators in this method, these two are created anew on
						// every load.
						collisionLayer=new Animator(GameCanvas.sprites2[95], 0, 0);
						collisionLayer.setSequence(0, 1);
						prevLayer=new Animator(GameCanvas.sprites2[95], 0, 0);
						prevLayer.setSequence(0, 1);
						firstSlot=-1;
						pageIndex=-1;
						break;
					}
					case 12:{
						if(GameCanvas.sprites2[99]==null)
							GameCanvas.sprites2[99] = GameCanvas.loadSprite(99, 1, true, false);
						
						// Piece types come from weaponLevels, giving four pieces of type 1 and a
						// last piece of type 2, linked in index order.
						weaponLevels=new int[5];
						weaponLevels[0]=1;
						weaponLevels[1]=1;
						weaponLevels[2]=1;
						weaponLevels[3]=1;
						weaponLevels[4]=2;
						buttonsA = new Sprite[5];
						for (int i = 0; i < 5; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[99], 0, 0);
							
							
							buttonsA[i].serial=i;
							buttonsA[i].type=weaponLevels[i];
						}
						for (int i = 0; i < 5; i++) {
							if (i == 4)
								buttonsA[i].nextInLane = null;
							else
								buttonsA[i].nextInLane = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevInLane = null;
							else
								buttonsA[i].prevInLane = buttonsA[i - 1];
						}
						pauseW=0;
						pauseX=0;
						pauseY=-1;
						facingLeft=false;
						break;
					}
					case 13:{
						if(GameCanvas.sprites2[98]==null)
							GameCanvas.sprites2[98] = GameCanvas.loadSprite(98, 1, true, false);
						buttonsA = new Sprite[12];
						// Twelve pieces sit in a row at y 180 from x 172 to 414 in 22-pixel steps,
						// with types taken from LevelData.speedPair.
						for (int i = 0; i < 12; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[98], 0, 0);
							
							
							buttonsA[i].posX=172+i*22;
							buttonsA[i].posY=180;
							buttonsA[i].serial=i;
							buttonsA[i].type=LevelData.speedPair[i];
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
						if(GameCanvas.sprites2[95]==null)
							GameCanvas.sprites2[95] = GameCanvas.loadSprite(95, 1, true, false);
						levelIndex=LevelData.entityRecords[level][3];
						// The grid is square with a side equal to the row count of the mask, so
						// every mask row must hold at least that many entries; shakeDecay is twice
						// the side.
						gridSize=LevelData.visibilityMasks[levelIndex].length;
						shakeDecay=gridSize<<1;
						grid=new int[gridSize][gridSize];
						buttonsA = new Sprite[gridSize];
						// One piece per grid row, stacked at x 224 from y 126 in 44-pixel steps.
						for(int i=0; i<gridSize; i++) {
							for(int j=0; j<gridSize; j++)
								grid[i][j]=LevelData.visibilityMasks[levelIndex][i][j];
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[95], 0, 0);
							
							buttonsA[i].animation.setSequence(0, 1);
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
						if(GameCanvas.sprites2[95]==null)
							GameCanvas.sprites2[95] = GameCanvas.loadSprite(95, 3, true, false);
						
						levelCols=LevelData.entityRecords[level][2];
						frameIndex=-1;
						markerCol=-1;
						break;
					}
					case 16:{
						if(GameCanvas.sprites2[98]==null)
							GameCanvas.sprites2[98] = GameCanvas.loadSprite(98, 1, true, false);
						dialogTimer=-1;
						activeRow=-1;
						
						holdTimer=0;
						facingLeft=false;
						break;
					}
					case 17:{
						if(GameCanvas.sprites2[91]==null)
							GameCanvas.sprites2[91] = GameCanvas.loadSprite(91, 1, true, false);
						
						// Same five-sequence set on sprite 91 as kind 9, with cellValues and
						// cellMarks cleared in place.
						altFrames = new Sprite[5];
						for (int i = 0; i < 5; i++) {
							altFrames[i] = new Sprite();
							altFrames[i].animation = new Animator(GameCanvas.sprites2[91], 0, 0);
						}
						altFrames[0].animation.setSequence(0, -1);
						altFrames[1].animation.setSequence(1, -1);
						altFrames[2].animation.setSequence(2, -1);
						altFrames[3].animation.setSequence(3, -1);
						altFrames[4].animation.setSequence(4, -1);
						levelCols=LevelData.entityRecords[level][2];
						dialogPage=-1;	dialogLimit=0;
						dragSource=-1;	panelX=180;
						hintShown=false; firstRun=true; solved=false; failed=false;
						holdTimer=0;
						comboCount2=0;
						for(int i=0; i<cellValues.length; i++)
							cellValues[i]=0;
						for(int i=0; i<cellMarks.length; i++)
							cellMarks[i]=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 18:{
						if(GameCanvas.sprites2[87]==null)
							GameCanvas.sprites2[87] = GameCanvas.loadSprite(87, 63, true, false);
						patternRow=LevelData.entityRecords[level][3];
						pauseToken=LevelData.sequenceA[patternRow].length;
						// The pieces share a 540-pixel span around x 320: 6 cells give spacing 90,
						// a first x of 320 - 3 * 90 = 50 and soundId half a step further left at
						// 5; with 5 cells integer halving gives 320 - 2 * 108 = 104.
						pauseStart=540/pauseToken;
						pauseIndex=320-pauseToken/2*pauseStart;
						soundId=pauseIndex-pauseStart/2;
						buttonsA = new Sprite[pauseToken];
						for (int i = 0; i < pauseToken; i++) {
							buttonsA[i] = new Sprite();
							buttonsA[i].animation = new Animator(GameCanvas.sprites2[87], 0, 0);
							
							
							buttonsA[i].posX=pauseIndex+pauseStart*i;
							buttonsA[i].posY=240;
							buttonsA[i].serial=i;
							buttonsA[i].type=LevelData.sequenceA[patternRow][i];
							// pauseLimit ends as the index of the last type 0 cell; with no such
							// cell it keeps its earlier value.
							if(buttonsA[i].type==0)
								pauseLimit=i;
							
							buttonsA[i].state=0;
							
							// Type 0 cells get no sequence or position.
							if(buttonsA[i].type!=0) {
								buttonsA[i].animation.setSequence(0, 1);
								buttonsA[i].animation.setPosition(buttonsA[i].posX, buttonsA[i].posY);
							}
						}
						hintPanel=new Animator(GameCanvas.sprites2[87], 0, 0);
						hintPanel.setSequence(4, -1);
						sfxId=0;
						holdTimer=0;
						pauseDelay=-1;	pauseCount=-1;
						moveCount3=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 19:{
						if(GameCanvas.sprites2[91]==null)
							GameCanvas.sprites2[91] = GameCanvas.loadSprite(91, 1, true, false);
						levelCols=LevelData.entityRecords[level][2];
						gridOffset=-1;
						
						gridRow=-1;	anchorX=gridSize2;
						hintShown=false; firstRun=true; solved=false; failed=false;
						holdTimer=0;
						comboCount2=0;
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
						if(GameCanvas.sprites2[100]==null)
							GameCanvas.sprites2[100] = GameCanvas.loadSprite(100, 3, true, false);
						// Levels 7 and 33 choose variant 0 and 1 of sprite 100; other levels leave
						// the variant as it was.
						if(level==7)
							GameCanvas.sprites2[100].setVariant(0);
						else if(level==33)
							GameCanvas.sprites2[100].setVariant(1);
						hintCount=LevelData.entityRecords[level][3];
						frostTime=LevelData.pairTable[hintCount].length;
						// The pieces share 465 pixels around x 320: 5 pairs give spacing 93 and a
						// first x of 320 - 465 / 2 + 3 = 91, so pieces sit at 91, 184, 277, 370
						// and 463; no animator is made for them here.
						beamCount=465/frostTime;
						pressFrames=320-frostTime*beamCount/2+3;
						laserTime=pressFrames;
						buttonsA = new Sprite[frostTime];
						for (int i = 0; i < frostTime; i++) {
							buttonsA[i] = new Sprite();
							
							
							buttonsA[i].posX=pressFrames+beamCount*i;
							buttonsA[i].posY=135;
							buttonsA[i].type=LevelData.pairTable[hintCount][i];
							buttonsA[i].serial=i;
						}
						for (int i = 0; i < frostTime; i++) {
							if (i == frostTime-1)
								buttonsA[i].nextInLane = null;
							else
								buttonsA[i].nextInLane = buttonsA[i + 1];

							if (i == 0)
								buttonsA[i].prevInLane = null;
							else
								buttonsA[i].prevInLane = buttonsA[i - 1];
						}
						levelCols=LevelData.entityRecords[level][2];
						cellY=-1;	chainStart=0;
						frozen=false;
						break;
					}
					case 23:{
						if(GameCanvas.sprites2[106]==null)
							GameCanvas.sprites2[106] = GameCanvas.loadSprite(106, 1, true, false);
						board2=new int[3][3];
						// board2 is a copy of lookupA, so changes during play leave the table as
						// it was.
						for(int i=0; i<3; i++)
							for(int j=0; j<3; j++)
								board2[i][j]=LevelData.lookupA[i][j];
						chainLayerA=new Animator(GameCanvas.sprites2[106], 0, 0);
						chainLayerA.setSequence(1, -1);
						chainLayerB=new Animator(GameCanvas.sprites2[106], 0, 0);
						chainLayerB.setSequence(0, 1);
						chainHead=-1;	chainTail=0;
						chainSize=-1;
						flashTimer=0;
						rotating=false;
						lastMoveCount=0;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 24:{
						if(GameCanvas.sprites2[95]==null)
							GameCanvas.sprites2[95] = GameCanvas.loadSprite(95, 1, true, false);
						patternIndex=LevelData.entityRecords[level][3];
						patternSize=LevelData.orderTable[magnetTime].length;
						// The pattern is centred on (320, 180) with 45-pixel cells, so size 4
						// gives an origin of (230, 90).
						patternX=320-patternSize*45/2;
						patternY=180-patternSize*45/2;
						matrix=new int[patternSize][patternSize];
						for(int i=0; i<patternSize; i++)
							for(int j=0; j<patternSize; j++)
								matrix[i][j]=LevelData.orderTable[patternIndex][i][j];
						firstTile=new Animator(GameCanvas.sprites2[95], 0, 0);
						firstTile.setSequence(0, 1);
						minimapLayer=new Animator(GameCanvas.sprites2[95], 0, 0);
						minimapLayer.setSequence(0, 1);
						cursorA=-1;
						cursorB=-1;
						break;
					}
					case 25:{
						if(GameCanvas.sprites2[103]==null)
							GameCanvas.sprites2[103] = GameCanvas.loadSprite(103, 1, true, false);
						if(GameCanvas.sprites2[70]==null)
							GameCanvas.sprites2[70] = GameCanvas.loadSprite(70, 1, true, false);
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
						if(GameCanvas.sprites2[98]==null)
							GameCanvas.sprites2[98] = GameCanvas.loadSprite(98, 1, true, false);
						activeRow2=-1;
						skillPrev=-1;
						holdTimer=0;
						facingLeft=false;
						skillPoints=0;
						for(int i=0; i<rowStates.length; i++)
							rowStates[i]=0;
						
						bonusShown=false;
						animating=false;
						break;
					}
					case 31:{
						if(GameCanvas.sprites2[104]==null)
							GameCanvas.sprites2[104] = GameCanvas.loadSprite(104, 1, true, false);
						
						trailX=LevelData.entityRecords[level][3];
						cellSize2=LevelData.pathSeed[trailX];
						gridEdge=LevelData.pathPenalty[trailX];
						maxPoints=LevelData.heightPair[trailX];
						// The board origin sits cellSize2 left of x 0x96 and above y 0x61.
						boardOriginX=0x96-cellSize2;
						boardOriginY=0x61-cellSize2;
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
						lastPage=maxPoints;
						blinkTime=100;
						bonusStep=40;
						break;
					}
					case 32:{
						if(GameCanvas.sprites2[91]==null)
							GameCanvas.sprites2[91] = GameCanvas.loadSprite(91, 1, true, false);
						crossCount=-1;
						dropX=-1;
						baseY=240;
						hintShown=false; firstRun=true; solved=false;
						for(int i=0; i<cellStateA.length; i++)
							cellStateA[i]=0;
						for(int i=0; i<bottomFlags.length; i++)
							bottomFlags[i]=0;
						break;
					}
					case 33:{
						if(GameCanvas.sprites2[107]==null)
							GameCanvas.sprites2[107] = GameCanvas.loadSprite(107, 1, true, false);
						endX=LevelData.entityRecords[level][3];
						// Six slot pairs start at (-1, -1), and one flag per arc path of the row
						// starts at 0.
						slotPairs=new int[6][2];
						for(int i=0; i<6; i++) {
							slotPairs[i][0]=-1;
							slotPairs[i][1]=-1;
						}
						arcFlags=new int[LevelData.arcPaths[endX].length];
						for(int i=0; i<LevelData.arcPaths[endX].length; i++)
							arcFlags[i]=0;
						dirty=false;
						endZ=0;
						blinkTime=100;
						bonusStep=40;
						
						// Each frame of sequence kind in sprite 107 gives one point: the frame
						// offset plus the row's anchor plus half the width of frame 0 on both
						// axes, so a 30-pixel frame adds 15 to x and to y.
						int kind=LevelData.yIndices[endX];
						int count=GameCanvas.sprites2[107].getFrameCount(kind);
						int halfW=GameCanvas.sprites2[107].getFrameWidth(0);
						framePoints=new int[count][2];
						for(int j=0; j<count; j++) {
							framePoints[j][0]=GameCanvas.sprites2[107].getFrameX(kind, j)+LevelData.anchorPoints[endX][0]+(halfW>>1);
							framePoints[j][1]=GameCanvas.sprites2[107].getFrameY(kind, j)+LevelData.anchorPoints[endX][1]+(halfW>>1);
						}
						break;
					}
					case 34:{
						if(GameCanvas.sprites2[90]==null)
							GameCanvas.sprites2[90] = GameCanvas.loadSprite(90, 1, true, false);
						// One mark per waypoint group, each starting at -1, with no waypoint
						// selected.
						waypointMarks=new int[LevelData.waypointGroups.length];
						for(int i=0; i<waypointMarks.length; i++)
							waypointMarks[i]=-1;
						selectedWaypoint=-1;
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
					lastTimeMark = baseX2 = (baseX = Integer.parseInt(GameCanvas.getLocalizedText(4097 + level * 12)))
							- Integer.parseInt(GameCanvas.getLocalizedText(4098 + level * 12))
									* (levelStage[level] <= 3 ? levelStage[level] : 3);
					// The result of checkLevel can only clear animating2; a false result leaves it
					// unchanged.
					if (checkLevel(level))
						animating2 = false;
					GameCanvas.releaseDrawingResources();
					// After drawing resources are released, one button covering the whole 640 by
					// 360 area is registered with event 0.
					GameCanvas.addButton(0, 0, 640, 360, 0);
					break;
				}
				default: {
					int keyCode;
					// An early exit needs key 5 or 11 released and a count above 24, so it cannot
					// begin while steps 3 to 24 are still running; otherwise the count just keeps
					// rising.
					if ((keyCode = GameCanvas.findReleasedKey()) != 5 && keyCode != 11 || collected <= 24)
						break;
					// leave the running puzzle early
					switch (levelKind) {
					// Kind 1 has no end handler, so its drag state is reset here.
					case 1:
						expectedValue = 0;
						hasHeld = 0;
						dirty = false;
						break;
					case 2:
						endPuzzleKind2();
						break;
					case 3:
						endPuzzleKind3();
						break;
					case 4:
						endPuzzleKind4();
						break;
					case 5:
						endPuzzleKind5();
						break;
					case 6:
						endPuzzleKind6();
						break;
					case 7:
						endPuzzleKind7();
						break;
					case 8:
						endPuzzleKind8();
						break;
					case 9:
						endPuzzleKind9();
						break;
					case 10:
						endPuzzleKind10();
						break;
					case 11:
						endPuzzleKind11();
						break;
					case 12:
						endPuzzleKind12();
						break;
					case 13:
						endPuzzleKind13();
						break;
					case 14:
						endPuzzleKind14();
						break;
					case 15:
						endPuzzleKind15();
						break;
					case 16:
						endPuzzleKind16();
						break;
					case 17:
						endPuzzleKind17();
						break;
					case 18:
						endPuzzleKind18();
						break;
					case 19:
						endPuzzleKind19();
						break;
					case 21:
						endPuzzleKind21();
						break;
					case 22:
						endPuzzleKind22();
						break;
					case 23:
						endPuzzleKind23();
						break;
					case 24:
						endPuzzleKind24();
						break;
					case 25:
						endPuzzleKind25();
						break;
					case 27:
						endPuzzleKind27();
						break;
					case 28:
						endPuzzleKind28();
						break;
					case 29:
						endPuzzleKind29();
						break;
					case 31:
						endPuzzleKind31();
						break;
					case 32:
						endPuzzleKind32();
						break;
					case 33:
						endPuzzleKind33();
						break;
					case 34:
						endPuzzleKind34();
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
					GameCanvas.triggerWindowState(17);
					busy2 = true;
					GameCanvas.activeButton = null;
					GameCanvas.isFirstRun = true;
					bannerHeight = 40;
					break;
				}
				}
				// These run after every step, the exit included: stream resources are released,
				// the count advances and ducking is cleared.
				GameCanvas.releaseStreamResources();
				collected++;
				ducking=false;
				break;
			case 3:
				// This block runs once per visit, guarded by GameCanvas.isFirstRun, which it
				// clears at the end.
				if (GameCanvas.isFirstRun) {
					busy = true;
					baseX = Integer
					.parseInt(GameCanvas.getLocalizedText(4097 + level * 12));
					slotSpacing=Integer
					.parseInt(GameCanvas.getLocalizedText(4098 + level * 12));
					// baseX2 falls one spacing per stage below baseX, capped at three, and
					// cursorX5 falls one spacing less; with baseX 100, spacing 20 and stage 2,
					// baseX2 is 60 and cursorX5 is 80. From stage 4 on both equal baseX minus
					// three spacings, and stage 0 leaves both at baseX.
					baseX2=baseX-slotSpacing*(levelStage[level]<=3?levelStage[level]:3);
					
					if(levelStage[level]<=1)
						cursorX5=baseX;
					else if(levelStage[level]>1&&levelStage[level]<=3)
						cursorX5=baseX-(levelStage[level]-1)*slotSpacing;
					else
						cursorX5=baseX-3*slotSpacing;
					lastTimeMark=baseX2;
					cursor = Integer
					.parseInt(GameCanvas.getLocalizedText(4096 + level * 12));
					GameCanvas.addButton(0, 0, 640, 360, 0);
					
					menuSelection=0;
					GameCanvas.isFirstRun = false;
				}
				// The counter is reset and then raised on the same first tick, so the store-mode
				// call fires once, on the screen's fifth tick.
				menuSelection++;
				if(menuSelection==5)
					GameCanvas.setStoreMode(9, false);
				break;
			case 4: {
				// Screens 4, 6, 7 and 8 pass the whole tick to their handlers; a phase that a
				// handler sets is picked up by the check after the switch.
				update();
				break;
			}
			case 5:
				if (GameCanvas.isFirstRun) {
					GameCanvas.setPending(-1, -3, false);
					// A full-screen button with event 213 and a 105 by 60 corner button with event
					// 201 are registered once per visit.
					GameCanvas.addButton(0, 0, 640, 360, 213);
					GameCanvas.addButton(0, 0, 105, 60, 201);
					GameCanvas.isFirstRun = false;
				}
				int keyCode;
				// The screen moves to 6 when key 5 or 11 is released, or when hasBoots is set and
				// a button is active; if that active button is the one with event 201, nothing
				// happens, even when a key was released.
				if (((keyCode = GameCanvas.findReleasedKey()) == 5 ||
						keyCode == 11) || (GameCanvas.hasBoots&&GameCanvas.activeButton!=null))
				{
					if(!(GameCanvas.hasBoots&&GameCanvas.activeButton!=null
					&&GameCanvas.activeButton.eventCode==201)) {
						subPhase = 6;
						phase = 6;
						GameCanvas.activeButton = null;
						GameCanvas.isFirstRun = true;
					}
				}
				break;
			case 6:
				runTransition();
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
}
