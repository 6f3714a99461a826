/*
 * Holds the static state of the level minigames and tears it down when a round ends. `startLevel`
 * either rewinds the cleared-level slot menu and returns early, or releases shared graphics and
 * animators, clears the fields of the minigame picked by `levelIndex2`, records the level's
 * `slotFlags` and `levelProgress`, and chooses the next `GameCanvas` state. `resetRoundState` runs
 * once per frame on the result screen. On the first call after `isFirstRun` it builds buttons for
 * `exitCode`; after that it plays the pressed button's animation and, when the animation ends,
 * either calls `startLevel` or returns to `exitCode` 0. `drawCounter` draws a two-digit counter
 * whose digits pulse in scale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stats implements LevelData {
	private static int phase;
	private static int levelIndex2;

	public static int level;

	public static int cursor;
	private static boolean paused2;
	private static boolean active;
	private static boolean levelCleared;

	private static int levelRows;
	private static int collected;
	public static Sprite focusSprite;
	private static Sprite altSprite;

	public static int bonus;

	private static int baseFlags;

	private static Sprite[] buttonsA;
	private static Sprite[] buttonsC;

	private static Sprite[] altFrames;

	private static Animator bgLayer;
	private static Animator fgLayer;
	private static Animator frontLayer;
	private static Animator endSprite;
	public static Animator defaultLayer;
	private static Animator bannerLayer;

	private static boolean busy;

	public static boolean paused = false;
	private static boolean busy2;
	private static boolean detailOpen;
	private static boolean failActive;
	/**
	 * One entry per minigame, indexed by `levelIndex2` rather than `level`; `startLevel` stores 1
	 * or 0 here from `solidTile`.
	 */
	public static int[] levelProgress = new int[35];
	private static boolean solidTile;
	private static boolean animating2;
	private static boolean flashing = false;
	private static int fallSpeed;
	private static Image background;
	private static Graphics backGraphics;
	private static Graphics graphics;
	public static boolean firstFrame = true;

	public static int attemptCount;
	public static int scrollOffset;

	private static int menuSelection = 0;
	private static int baseX;
	private static int slotSpacing;
	private static int cursorX5;
	public static int dirtyFlag = 0;
	/**
	 * Indexed by `level`; a stage above 1 shifts the slot menu cursor left in `startLevel`.
	 */
	public static int[] levelStage = new int[100];
	private static int pendingAction;
	private static int scrollY;
	private static int hitCount;
	private static int bannerHeight;

	private static boolean dirty;

	private static int expectedValue;
	private static int[] cellIndex;
	private static int choiceIndex;

	private static Animator lastPanel;
	private static Animator dialogLayer;
	private static boolean dialogOpen;

	private static boolean bossActive;
	/**
	 * Per-level bit set: `startLevel` keeps bits 0 and 1, ORs in `baseFlags`, sets 4 on the first
	 * `paused2` finish and sets 8 on most non-`paused2` finishes.
	 */
	public static int[] slotFlags;
	public static int[] slotStates;

	public static int exitCode;

	private static int lastDirection;
	private static boolean advanceReady;
	private static int stateTimer;
	private static Animator dragAnim;

	private static int panelCount;
	private static int extraLives;
	private static int columnCount;
	/**
	 * Digit scale in percent used by `drawCounter`, moved by `bonusStep` between 100 and 200 while
	 * `hasMoved` is set.
	 */
	private static int blinkTime;
	private static int bonusStep;

	private static boolean hasMoved;
	private static int frostTime;
	private static int frameIndex;

	private static int markerCol;

	private static int[] magicSquare;
	private static int[] markerFlags;
	private static int heldBar;
	private static int[] barFilled;
	private static int[] barEmptied;
	private static int buttonX3;
	private static int lastSpeed;
	private static int slideX;
	public static boolean autoFire;
	private static boolean hintShown;
	private static boolean solved;
	private static boolean failed;
	private static boolean firstRun;
	private static int[] counters;
	private static int comboCount2;
	private static int holdTimer;
	private static int pauseToken;
	private static int chainLength;
	private static int gridSize;
	private static Animator firstTile;
	private static Animator minimapLayer;
	private static Animator collisionLayer;
	private static Animator prevLayer;
	private static int dialogPage;
	private static int[] cellValues;
	private static int[] cellMarks;
	private static int dragSource;
	private static int dragTarget;
	private static int panelX;
	private static int dialogTimer;
	private static int[][] gridCells;
	private static int[] dialogChoices;
	private static int dialogSelected;
	private static int activeRow;
	private static int activeCol;
	private static boolean bonusShown;
	private static boolean animating;
	private static int gridOffset;
	private static int gridSize2;
	private static int gridRow;
	private static int gridCol;
	private static int anchorX;
	private static int dropX;
	private static int dropY;
	private static int baseY;
	private static int crossCount;
	private static int[] slotUsed;
	private static int[] slotTaken;
	private static int activeRow2;
	private static int[] pickedFlags;
	private static int skillPoints;
	private static int blankCount;
	private static int skillPrev;
	private static int skillNext;
	private static int[] cellFlags;
	private static int[] cellOwner;
	private static int chainHead;
	private static int chainTail;
	private static int chainSize;
	private static int[][] board2;
	private static Animator chainLayerA;
	private static Animator chainLayerB;
	private static int[] gridState;
	private static int[] bulletBuffer;
	private static int[] assigned;

	/**
	 * The early return on `levelCleared` skips every release, the button rebuild and the final
	 * `cheatProgressC` reset. Callers get only a rewound menu in that case.
	 */
	public static void startLevel() {
		GameCanvas.setPending(-1, -1, false);
		scrollY = 97;
		hitCount = 97;
		menuSelection = 0;

		if (levelCleared) {
			phase = 3;
			// Stage 1 or less puts the cursor at `baseX`; each stage above that moves it one
			// `slotSpacing` left, up to three. With `baseX` 100 and spacing 50, stage 3 gives 0,
			// and stage 4 or higher gives -50.
			if (levelStage[level] <= 1)
				cursorX5 = baseX;
			else if (levelStage[level] > 1 && levelStage[level] <= 3)
				cursorX5 = baseX - (levelStage[level] - 1) * slotSpacing;
			else
				cursorX5 = baseX - 3 * slotSpacing;
			menuSelection = 0;
			stateTimer = 0;
			expectedValue = 0;
			cellIndex = new int[4];
			choiceIndex = 0;
			levelCleared = false;
			buttonsC[0].animation.setAnimation(0, 1);
			buttonsC[0].animation.setPosition(0, 0);
			buttonsC[1].animation.setAnimation(1, 1);
			buttonsC[1].animation.setPosition(0, 0);
			return;
		}

		// The clip is widened to the whole background image before the graphics references are
		// dropped below.
		if (backGraphics != null) {
			backGraphics.setClip(0, 0, background.getWidth(), background.getHeight());
		}

		// Both animator groups 0 and 1 are released first and then reset, in that order.
		Animator.releaseGroup(0);
		Animator.releaseGroup(1);
		Animator.resetGroup(0);
		Animator.resetGroup(1);

		Sprite.updateLayers(true);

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
		GameCanvas.sprites2[116] = null;
		GameCanvas.sprites2[74] = null;
		// Slots 121 and 122 are released in place and keep their references, unlike 116 and 74,
		// which are nulled.
		GameCanvas.sprites2[121].release();
		GameCanvas.sprites2[121].releaseCache();
		GameCanvas.sprites2[122].release();

		// Each case undoes one minigame: it nulls that game's `buttonsA` entries up to its own
		// count, resets its arrays and markers, and drops its `sprites2` slot. Values of
		// `levelIndex2` with no case, such as 7, 20, 26 and 30, clear nothing here.
		switch (levelIndex2) {
			case 1:
				dragAnim = null;
				GameCanvas.sprites2[78] = null;
				GameCanvas.sprites2[79] = null;
				break;
			case 2:
				for (int index = 0; index < panelCount; index++)
					buttonsA[index] = null;
				GameCanvas.sprites2[88] = null;
				break;
			case 3:
				for (int index = 0; index < extraLives; index++)
					buttonsA[index] = null;
				GameCanvas.sprites2[84] = null;
				GameCanvas.sprites2[91] = null;
				break;
			case 4:
				for (int index = 0; index < 3; index++)
					buttonsA[index] = null;
				holdTimer = 0;
				GameCanvas.sprites2[83] = null;
				break;
			case 5:
				// Two button entries per column, so a `columnCount` of 4 clears entries 0 to 7.
				for (int index = 0; index < columnCount << 1; index++) {
					if (buttonsA[index] != null)
						buttonsA[index] = null;
				}
				GameCanvas.sprites2[81] = null;
				break;
			case 6:
				for (int index = 0; index < 5; index++)
					buttonsA[index] = null;
				GameCanvas.sprites2[89] = null;
				break;
			case 8:
				for (int index = 0; index < LevelData.zeroSlots5.length; index++)
					LevelData.zeroSlots5[index] = 0;
				for (int index = 0; index < LevelData.zeroSlots5B.length; index++)
					LevelData.zeroSlots5B[index] = 0;
				GameCanvas.sprites2[90] = null;
				break;
			case 9:
				heldBar = -1;
				lastSpeed = -1;
				slideX = buttonX3;
				hintShown = false;
				firstRun = true;
				solved = false;
				failed = false;
				holdTimer = 0;
				comboCount2 = 0;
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
				GameCanvas.sprites2[91] = null;
				break;
			case 10:
				for (int index = 0; index < chainLength; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.sprites2[96] = null;
				break;
			case 11:
				collisionLayer = null;
				prevLayer = null;
				GameCanvas.sprites2[95] = null;
				break;
			case 12:
				for (int index = 0; index < 5; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.sprites2[99] = null;
				break;
			case 13:
				for (int index = 0; index < 12; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.sprites2[98] = null;
				break;
			case 14:
				for (int index = 0; index < gridSize; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.sprites2[95] = null;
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
				GameCanvas.sprites2[95] = null;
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
				GameCanvas.sprites2[98] = null;
				break;
			case 17:
				dialogPage = -1;
				dragSource = -1;
				dragTarget = -1;
				panelX = 160;
				hintShown = false;
				firstRun = true;
				solved = false;
				failed = false;
				holdTimer = 0;
				comboCount2 = 0;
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
				GameCanvas.sprites2[91] = null;
				break;
			case 18:
				for (int index = 0; index < pauseToken; index++) {
					buttonsA[index] = null;
				}
				GameCanvas.sprites2[87] = null;
				holdTimer = 0;
				break;
			case 19:
				gridOffset = -1;
				gridRow = -1;
				gridCol = -1;
				anchorX = gridSize2;
				hintShown = false;
				firstRun = true;
				solved = false;
				failed = false;
				holdTimer = 0;
				comboCount2 = 0;
				for (int index = 0; index < LevelData.zeroSlots4.length; index++)
					LevelData.zeroSlots4[index] = 0;
				for (int index = 0; index < LevelData.zeroSlots4B.length; index++)
					LevelData.zeroSlots4B[index] = 0;
				GameCanvas.sprites2[91] = null;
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
				GameCanvas.sprites2[100] = null;
				break;
			case 23:
				dirty = false;
				chainTail = 0;
				chainHead = -1;
				chainSize = -1;
				board2 = null;
				chainLayerA = null;
				chainLayerB = null;
				GameCanvas.sprites2[106] = null;
				break;
			case 24:
				firstTile = null;
				minimapLayer = null;
				GameCanvas.sprites2[95] = null;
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
				GameCanvas.sprites2[98] = null;
				break;
			case 31:
				GameCanvas.sprites2[104] = null;
				break;
			case 32:
				crossCount = -1;
				dropX = -1;
				dropY = -1;
				baseY = 160;
				hintShown = false;
				firstRun = true;
				solved = false;
				for (int index = 0; index < slotUsed.length; index++) {
					slotUsed[index] = 0;
				}
				for (int index = 0; index < slotTaken.length; index++) {
					slotTaken[index] = 0;
				}
				GameCanvas.sprites2[91] = null;
				break;
			case 33:
				if (GameCanvas.sprites2[107] != null) {
					GameCanvas.sprites2[107] = null;
				}
				break;
			case 34:
				if (GameCanvas.sprites2[90] != null) {
					GameCanvas.sprites2[90] = null;
				}
				assigned = null;
				break;
		}
		// Having the key without the sword moves to state 4 with `cameraX` 6. The branches further
		// down may still set another state afterwards.
		if (GameCanvas.hasKey && !GameCanvas.hasSword) {
			GameCanvas.activeLayout = GameCanvas.colorPalette2;
			GameCanvas.cameraX = 6;
			GameCanvas.setState(4);
		}
		GameCanvas.clearButtons();
		// Two 105 by 60 buttons fill the bottom corners of a 640 by 360 screen: x 0 to 105, x 535
		// to 640, and y 300 to 360.
		GameCanvas.addButton(0, 300, 105, 60, 201);
		GameCanvas.addButton(535, 300, 105, 60, 202);
		// `flags` aliases `slotFlags`, and Java reads `flags[levelIdx]` before the `&=` runs, so
		// the masked value written by `&=` is overwritten by the subtraction. With 14 stored, the
		// result is 14 - (14 & 3) = 12.
		int[] flags = slotFlags;
		int levelIdx = level;
		// keeps all but the two lowest bits
		flags[levelIdx] = flags[levelIdx] - (slotFlags[level] &= 3);
		slotFlags[level] |= baseFlags;
		levelProgress[levelIndex2] = solidTile ? 1 : 0;

		if (active) {
			active = false;
		}

		// Bit 4 is set only once per level, so `scrollOffset` counts each level's first `paused2`
		// finish a single time.
		if (paused2) {
			if ((slotFlags[level] & 4) == 0) {
				slotFlags[level] |= 4;
				scrollOffset++;
			}

			// Five bonus points are given only while `initDone` is false and column 8 of this
			// level's entity record is 1.
			if (!GameCanvas.initDone && LevelData.entityRecords[level][8] == 1) {
				bonus += 5;
				GameCanvas.dialogOpen = true;
				GameCanvas.flagG = true;
			}

			// The ending path writes the save before switching to state 107. `flagG` and `musicOn`
			// are raised only when bit 4 of `slotStates` is clear.
			if (GameCanvas.flagE) {
				if ((slotStates[level] & 0x4) == 0) {
					GameCanvas.flagG = true;
					GameCanvas.musicOn = true;
				}
				GameCanvas.loadProgress = 0;
				GameCanvas.flagD = false;
				GameCanvas.isEnding = true;
				GameCanvas.writeSave(true);
				GameCanvas.setState2(107);
			} else if (GameCanvas.initDone) {
				GameCanvas.pendingReset = 0;
				GameCanvas.isFadeIn = false;
				GameCanvas.isBgmOn = true;
				GameCanvas.activeLayout = GameCanvas.colorPalette2;
				GameCanvas.cameraX = 12;
				GameCanvas.setState(4);
			} else if (!GameCanvas.hasKey) {
				GameCanvas.readSave(false, false, true);
				if ((slotStates[level] & 0x4) == 0) {
					GameCanvas.flagG = true;
					GameCanvas.musicOn = true;
					GameCanvas.clearButtons();
					GameCanvas.addButton(0, 0, 67, 60, 201);
				} else if (GameCanvas.dialogOpen) {
					GameCanvas.clearButtons();
					GameCanvas.addButton(0, 0, 67, 60, 201);
				} else {
					// A focused sprite of type 105 enters its scene using `params` 7, 8 and 16 and
					// becomes `SceneController`'s current entity.
					if (focusSprite != null && focusSprite.type == 105) {
						GameCanvas.setState2(103);
						SceneController.enterScene(focusSprite.params[7], focusSprite.params[8], focusSprite.params[16]);
						SceneController.currentEntity = focusSprite;
					}
					// State 101 is the fallback whenever `gameState` does not already read 103
					// after the scene branch.
					if (GameCanvas.gameState != 103) {
						GameCanvas.setState2(101);
					}
				}
				GameCanvas.setStoreMode(8, false);
				GameCanvas.writeSave(true);
			}
		} else {
			// Outside `paused2`, the `flagE` and default paths mark bit 8 on the level; the
			// `initDone` path leaves `slotFlags` untouched.
			if (GameCanvas.flagE) {
				GameCanvas.loadProgress = 0;
				GameCanvas.flagD = false;
				slotFlags[level] |= 8;
				GameCanvas.isEnding = true;
				GameCanvas.writeSave(true);
				GameCanvas.setState2(107);
			} else if (GameCanvas.initDone) {
				GameCanvas.pendingReset = 0;
				GameCanvas.isFadeIn = false;
				GameCanvas.isBgmOn = true;
				GameCanvas.activeLayout = GameCanvas.colorPalette2;
				GameCanvas.cameraX = 12;
				GameCanvas.setState(4);
			} else {
				GameCanvas.setState2(101);
				slotFlags[level] |= 8;
				// Only an `altSprite` of type 105 gets bit 0x100 added to its `flags`.
				if (altSprite != null && altSprite.type == 105) {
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
	 * Always false while `flagE` is set; otherwise true only when `spriteId` occurs in
	 * `offsetTable` and `initDone` is false.
	 */
	private static boolean isListedSprite(int spriteId) {
		if (GameCanvas.flagE) {
			return false;
		}

		for (int entry = 0; entry < LevelData.offsetTable.length; entry++) {
			if (spriteId == LevelData.offsetTable[entry] && !GameCanvas.initDone) {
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
		int spriteWidth = GameCanvas.sprites2[76].getFrameWidth(30);
		int spriteHeight = GameCanvas.sprites2[76].getFrameHeight(30);

		GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 30, x, y, 0);
		GameCanvas.drawLabel(122, 0, GameCanvas.getLocalizedText(spriteId),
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
		if (levelIndex2 == 19 || levelIndex2 == 17 || levelIndex2 == 9) {
			textX = x + (spriteWidth >> 1) + 14;
		} else {
			textX = x + (spriteWidth >> 1) - 3;
		}

		int textY = y
				+ (levelIndex2 != 19 && levelIndex2 != 17 && levelIndex2 != 9 ? 75 : 78);

		// The digits are drawn in mode 2, and the sprite's previous mode is put back afterwards.
		int savedFlags = GameCanvas.sprites2[123].getMode();
		GameCanvas.sprites2[123].setMode(2);

		if (count > 99)
			count = 99;

		// For two digits, the tens digit goes left of `textX` and `textX` is then moved right by
		// the same scaled width. At `blinkTime` 100 the tens digit sits at `textX` - 10 and the
		// units digit at `textX` + 7.
		if (count > 9 && count <= 99) {
			GameCanvas.sprites2[123].drawFrameScaled(GameCanvas.graphics,
					2 + count / 10, textX - 7 * blinkTime / 100 - 3, textY, 0, blinkTime);
			int offset = 7 * blinkTime / 100;
			int blinkCopy = blinkTime;
			textX += offset;
		}

		GameCanvas.sprites2[123].drawFrameScaled(GameCanvas.graphics,
				2 + count % 10, textX, textY, 0, blinkTime);
		GameCanvas.sprites2[123].setMode(savedFlags);

		// `fallSpeed` counts calls while flashing, so label 202 at (300, 225) shows for 20 calls
		// and the flash ends on the 21st.
		if (flashing && ++fallSpeed > 20) {
			fallSpeed = 0;
			flashing = false;
		}

		if (flashing) {
			GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(202), 300, 225, 3);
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
			GameCanvas.clearButtons();
			if (exitCode != 1) {
				GameCanvas.setPending(2, -3, false);
			}
			switch (exitCode) {
				case 1:
					busy = false;
					// A full-screen button 213 sits under the two choice buttons 309 and 354. The
					// two animators for those choices are created only if missing.
					GameCanvas.addButton(0, 0, 640, 360, 213);
					GameCanvas.addButton(205, 190, 70, 60, 309);
					GameCanvas.addButton(372, 190, 70, 60, 354);
					if (GameCanvas.backgroundSprite == null) {
						GameCanvas.backgroundSprite = new Animator(GameCanvas.sprites2[0], 0, 0);
					}
					if (GameCanvas.backButton == null) {
						GameCanvas.backButton = new Animator(GameCanvas.sprites2[0], 0, 0);
					}
					break;
				case 2:
				case 3:
				case 4:
					// Sprite 77 is loaded from stream "/7" only if the slot is empty, and stream
					// resources are released right after.
					if (GameCanvas.sprites2[77] == null) {
						GameCanvas.loadResource("/7");
						GameCanvas.sprites2[77] = GameCanvas.loadSprite(77, 1, true, false);
						GameCanvas.releaseStreamResources();
					}
					bossActive = false;
					drawLayout();
					break;
			}
			GameCanvas.addButton(0, 0, 67, 60, 201);
			GameCanvas.isFirstRun = false;
		}

		// The first press of button 201 while `hasBoots` is set starts intro animation 42 once;
		// `hasHammer` latches so it is not restarted.
		if (GameCanvas.hasBoots && GameCanvas.activeButton != null
				&& GameCanvas.activeButton.id == 201 && !GameCanvas.hasHammer) {
			GameCanvas.hasHammer = true;
			GameCanvas.introSprite.setAnimation(42, 1);
			GameCanvas.introSprite.setPosition(27, 24);
			GameCanvas.resetFlags();
		}

		if (GameCanvas.hasHammer) {
			GameCanvas.introSprite.update(GameCanvas.frameDelta);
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
			if (GameCanvas.hasBoots && GameCanvas.activeButton != null && (
				(GameCanvas.activeButton.id == 309
					&& !GameCanvas.fadeFlag)
					|| (GameCanvas.activeButton.id == 354
					&& !GameCanvas.confirmFlag))
			) {
				if (GameCanvas.activeButton.id == 309) {
					GameCanvas.fadeFlag = true;
					GameCanvas.backgroundSprite.setAnimation(40, 1);
					GameCanvas.backgroundSprite.setPosition(206, 190);
				} else if (GameCanvas.activeButton.id == 354) {
					GameCanvas.confirmFlag = true;
					GameCanvas.backButton.setAnimation(41, 1);
					GameCanvas.backButton.setPosition(372, 190);
				}
				GameCanvas.resetFlags();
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
				GameCanvas.activeButton = null;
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
				GameCanvas.activeButton = null;
				GameCanvas.isFirstRun = true;
				GameCanvas.releaseStore();
				firstFrame = true;
			}
		}
	}

}
