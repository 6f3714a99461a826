import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, Config {

	private static int frameCounter;
	private static Animation hintPanel;
	private static Animation backLayer;
	public static Animation activeItem;
	public static Animation focusSprite;
	public static Animation cancelButton;
	public static Animation backButton;
	private static Animation hudSprite;
	public static Animation iconSprite;
	public static Animation currentScreen;

	private static String[] labelTable;

	private static int[] colTable;
	private static int[] defaultBuffer;
	
	public static int[] activeBuffer;
	
	public static int colorCount;
	
	private static int[] entryTable;
	public static boolean soundEnabled;
	private static boolean confirmFlag;
	private static boolean exitFlag;
	static int fadeAlpha;
	static boolean fontLoaded;
	
	static boolean hasPendingLoad;
	
	private static boolean blinkPhase;
	static boolean isPaused;
	static boolean exitRequested2;
	static boolean dialogOpen2;
	static boolean exitRequested3;
	static int idleTicks;
	private static int[] levelNumbers;
	private static int firstSlot;
	private static int menuMax;
	private static boolean cursorSide;
	public static int maxLevel;
	public static Actor[] entityList;
	private static int entityCount;
	public static int screenId;
	public static int coins;
	private static int bonusTimer;
	public static int combo;
	public static boolean exitRequested4;
	private static byte[][][] cinematicTracks;
	
	private static short[] animTableC;
	private static byte[] animBytes;
	public static boolean cinematicRunning;
	public static int cameraX3;
	public static int cameraY3;
	public static int bgOffsetY;

	public static int debugCounter;
	public static int actionIndex;
	public static int elapsed;
	
	public static int actionState;
	private static boolean cameraFrozen;
	public static int activeTab;
	public static boolean actionPressed;
	public static boolean bossEnraged;
	public static boolean bossPhase;
	public static boolean bossDefeated;
	
	public static boolean cancelVisible;
	private static boolean exitConfirm;
	
	private static boolean exitPending;
	
	public static int cameraY2;
	static Event activeEntry;
	static int dialogX;
	static int dialogY;
	static boolean cursorDragging;
	private static int[] flags;
	public static SpriteSheet[] spriteSheets;
	public static Actor activeUnit;
	public static Actor buttonSelected;
	public static String titleText;
	public static short[] textWidths;
	static int frameDelta;

	private static void updateScreen() {
		if (screenId == 102) {
			if (actionPressed && activeEntry != null && activeEntry.stage == 201
					&& !bossPhase && LevelStore.lockCount == 0) {
				bossPhase = true;
				// This branch reuses the existing backButton, while the 107 and default branches
				// create a new one.
				backButton.setParam(42, 1);
				backButton.setPos(0, 320);
				resetInputFlags();
			}
			if (bossPhase) {
				backButton.advance(frameDelta);
			}
			
			if (dialogOpen2 || exitRequested3) {
				if (exitRequested3) {
					if (findFirstReleasedKey() == 11 || findFirstReleasedKey() == 5) {
						if (dialogOpen2) {
							exitRequested3 = false;
						} else {
							if (LevelStore.selectedEntry != null
									&& LevelStore.selectedEntry.type == 105) {
								setState(103);
								StoryScene.startScene(
										LevelStore.selectedEntry.values[7],
										LevelStore.selectedEntry.values[8], 
										LevelStore.selectedEntry.values[16]);
								StoryScene.currentEntity = LevelStore.selectedEntry;
								exitRequested3 = false;
							}
							// Falls back to screen 101 when the selected entry did not start a
							// story scene.
							if (screenId != 103) {
								setState(101);
								exitRequested3 = false;
							}
						}
					}
				} else if ((findFirstReleasedKey() == 11 || findFirstReleasedKey() == 5)
						&& !exitRequested3) {
					if (LevelStore.selectedEntry != null
							&& LevelStore.selectedEntry.type == 105) {
						setState(103);
						StoryScene.startScene(
								LevelStore.selectedEntry.values[7],
								LevelStore.selectedEntry.values[8], 
								LevelStore.selectedEntry.values[16]);
						StoryScene.currentEntity = LevelStore.selectedEntry;
						dialogOpen2 = false;
					}
					if (screenId != 103) {
						setState(101);
						dialogOpen2 = false;
					}
				}
			} else {
				LevelStore.update();
			}
		} else if (screenId == 103) {
			int key = findFirstReleasedKey();
			// Commands occupy three entries each in commandTable. Key 19 does not set waiting
			// while the current command is 101.
			if (key == 19
					&& StoryScene.commandTable[StoryScene.scriptIndex * 3] != 101) {
				StoryScene.waiting = true;
			}
			if (!bossPhase) {
				StoryScene.tick();
			}
			// Drains the script in one frame. The loop relies on tick() clearing
			// StoryScene.waiting.
			for (; StoryScene.waiting; StoryScene.tick()) {
			}
		} else if (screenId == 107) {
			if (actionPressed
					&& activeEntry != null && activeEntry.stage == 201 && !bossPhase && LevelStore.lockCount == 0) {
				bossPhase = true;
				backButton.setParam(42, 1);
				backButton.setPos(0, 320);
				resetInputFlags();
			}
			if (bossPhase) {
				backButton.advance(frameDelta);
			}
			if (dialogOpen2 || exitRequested3) {
				if (findFirstReleasedKey() == 11
						|| findFirstReleasedKey() == 5) {
					if (exitRequested3) {
						exitRequested3 = false;
					} else {
						dialogOpen2 = false;
					}
				}
			} else {
				if (exitRequested2) {
					clearTouchZones();
					// Zone 213 covers the whole 240×320 screen. The three row zones are 50 px
					// apart starting at y 95 and use ids 0 to 2.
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
					
					// exitRequested2 requests a rebuild of the touch zones. It is set again
					// whenever the menu mode changes.
					exitRequested2 = false;
				}
				int key = findFirstReleasedKey();
				
				if (actionPressed 
						&& activeEntry != null
						&& activeEntry.stage == 201
						&& !bossPhase) {
					bossPhase = true;
					backButton = new Animation(spriteSheets[0], 0, 0);
					backButton.setParam(42, 1);
					backButton.setPos(0, 320);
					resetInputFlags();
				}
				if (bossPhase) {
					backButton.advance(frameDelta);
				}
				if (!hasPendingLoad) {
					if (key == 19) {
						isPaused = false;
						firstSlot = 0;
						bossEnraged = false;
						activeItem = null;
						setState(101);
						showNotice(18);
					}
					
					if (idleTicks == 0) {
						return;
					}
					if (hintPanel != null) {
						hintPanel.setPos(120, 70);
						hintPanel.advance(frameDelta);
					}

					if (backLayer != null) {
						backLayer.setPos(120, 260);
						backLayer.advance(frameDelta);
					}
					if (key == 11 || key == 5
							|| key == 18) {
						exitConfirm = false;
						hudSprite = null;
						resetInputFlags();
						hasPendingLoad = true;
						exitRequested2 = true;
						showNotice(17);
						blinkPhase = false;
					}
					if ((key == 8 || key == 1)
							&& (menuMax >= 2 || cursorSide)) {
						// Adding menuMax + 1 before the modulo keeps the left side non-negative,
						// since Java's % keeps the sign. With menuMax 2, slot 0 steps back to (0 -
						// 1 + 3) % 3 = 2.
						firstSlot = (firstSlot - 1 + (menuMax + 1)) % (menuMax + 1);
						setScreen(1, 60, false);
						cursorSide = !cursorSide;
					}
					if ((key == 14 || key == 2)
							&& (menuMax >= 2 || !cursorSide)) {
						// Steps forward with wrap. With menuMax 2, slot 2 goes to (2 + 1 + 3) % 3
						// = 0.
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
							exitRequested2 = true;
							cancelVisible = false;
							cancelButton = null;
							showNotice(18);
						} else {
							colorCount = 18;
							activeBuffer = defaultBuffer;
							isPaused = true;
							bossDefeated = false;
							focusSprite = null;
							LevelStore.select(levelNumbers[firstSlot], null, null);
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
				setAnimSpeed(19);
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
						// Maps cameraY2 to a dialog index: 0 and 1 stay the same, 2 to 4 drop by
						// one, and 5 and above drop by two. For example, cameraY2 3 gives
						// showDialog(5).
						if ((dialogIndex = cameraY2) >= 5) {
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
			if (combo == 202) {
				return;
			}
			if (actionPressed
					&& activeEntry != null && activeEntry.stage == 201 && !bossPhase) {
				bossPhase = true;
				backButton = new Animation(spriteSheets[0], 0, 0);
				backButton.setParam(42, 1);
				backButton.setPos(0, 320);
				resetInputFlags();
			}
			if (bossPhase) {
				backButton.advance(frameDelta);
			}
			if (cinematicRunning && !StoryScene.paused) {
				int key;
				if ((key = findFirstReleasedKey()) == 19) {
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
			
			// Actors only update when no cinematic is running, actionIndex is 0 and the scene is
			// not paused.
			if (!cinematicRunning && actionIndex == 0 && !StoryScene.paused) {
				fontLoaded = false;
				Actor.updateAll();
			}
			
			Actor.update(1);
			
			if (!cinematicRunning && actionPressed) {
				// + binds tighter than <<, so this is (cameraX3 + dialogX) << 8, a position with 8
				// fractional bits. For example, 100 + 20 gives 30720.
				buttonSelected.x = cameraX3 + dialogX << 8;
				buttonSelected.y = cameraY3 + dialogY << 8;
				buttonSelected.setAction(
						4);
			}
		}

		// The early returns above skip this reset, so a press survives into the next frame.
		actionPressed = false;
	}

	private static void loadScript(byte[] data) {
		maxLevel = 0;
		Actor.clearAll();

		int pos = 0;
		while (pos < data.length) {
			byte count;
			// Each record is a count byte followed by that many 16-bit little-endian values.
			// params[0] is the type, so a count of 0 cannot be handled.
			int[] params = new int[count = data[pos++]];
			for (int i = 0; i < count; i++) {
				// Operands evaluate left to right, so the low byte is read first. Only the high
				// byte keeps its sign. For example, bytes 0x34, 0x12 give 0x1234.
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
					actor.addFlag(16);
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
				if (type == 53 && actor.anim.frameCount() == 36) {
					actor.anim.setSheet(spriteSheets[111]);
					actor.anim.setParam(0, 1);
					actor.addFlag(4096);
					actor.addFlag(4);
					actor.layer = 0;
				}
				break;
			}
			entityList[maxLevel++] = actor;
			if (exitFlag) {
				// restore the saved state of this entity, if one was recorded
				Actor target = actor;
				if (target.kind == 1
						|| target.kind == 2
						|| (target.type == 54
								&& (target.anim.frameCount() == 45 || target.anim
										.frameCount() == 46)
								|| (target.type == 96 && (target.anim.frameCount() == 8
										|| target.anim.frameCount() == 10 || target.anim
										.frameCount() == 11))
								|| target.type == 110)) {
					// entryTable holds 5-int records: id, param, x, y, and an animation value. A
					// param of 32768 means the entity was removed.
					for (int i = 0; i < entryTable.length; i += 5) {
						if (entryTable[i] == target.id) {
							if (entryTable[i + 1] == 32768) {
								removeOp(target);
								break;
							}
							target.param = entryTable[i + 1];
							target.x = entryTable[i + 2];
							target.y = entryTable[i + 3];
							if (target.anim != null) {
								// For types 55 and 56, animation values of 4 and above are stored
								// offset by 4.
								if (target.type == 55
										&& entryTable[i + 4] >= 4) {
									target.anim
											.setParam(entryTable[i + 4] - 4,
													-1);
									break;
								}
								if (target.type == 56
										&& entryTable[i + 4] >= 4) {
									target.anim
											.setParam(entryTable[i + 4] - 4,
													-1);
									break;
								}
								if (target.type == 53
										&& (entryTable[i + 4] == 31 || entryTable[i + 4] == 32 || entryTable[i + 4] == 11)) {
									target.anim.setParam(entryTable[i + 4], 1);
									break;
								}
								target.anim.setParam(entryTable[i + 4], -1);
								break;
							}
							if (target.type == 106) {
								target.extra = entryTable[i + 4];
							}
							break;
						}
					}

				}
			}
		}

		// findOp needs entityList sorted by id before any lookup.
		sortOps(0);
		if (exitFlag) {
			Actor.update(1);
			readSaveData(false, true, false);
			return;
		}
		Actor.nextId = 0;
		soundEnabled = true;
		for (int index = maxLevel; --index >= 0;) {
			queueEntry(entityList[index], false);
		}

		writeSaveData(false);
	}

	private static void sortOps(int start) {
		// Exchange sort, ascending by id, from start to maxLevel - 1. maxLevel must be at least 1
		// when the last entry is read below.
		for (int i = start; i < maxLevel - 1; i++) {
			for (int j = i; j < maxLevel; j++) {
				if (entityList[i].id <= entityList[j].id) {
					continue;
				}
				Actor swap = entityList[i];
				entityList[i] = entityList[j];
				entityList[j] = swap;
			}
		}

		// Highest id minus count plus one. For example, ids 1, 2, 5 give 5 - 3 + 1 = 3, and
		// createOp then assigns id 3 + 3 = 6.
		entityCount = entityList[maxLevel - 1].id - maxLevel + 1;
	}

	public static Actor findOp(int id) {
		// Ids of 0 or below never match.
		if (id <= 0) {
			return null;
		}
		// Ids are distinct and ascending, so id cannot sit past index id. Gaps in the ids bound
		// how far below it can sit.
		int high = Math.min(maxLevel - 1, id);
		int low = Math.max(0, id - entityCount - 1);
		int mid = high;

		// binary search over the id-sorted entity list
		while (low <= high) {
			int currentId;
			if ((currentId = entityList[mid].id) > id) {
				// Bounds move to mid, not mid ± 1. The loop therefore ends when the midpoint stops
				// changing.
				high = mid;
			} else if (currentId < id) {
				low = mid;
			} else {
				// Entries flagged 1024, such as those made by createOp, are never returned.
				if (!entityList[mid].hasFlag(1024)) {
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
		for (int index = maxLevel; --index > 0;) {
			if (entityList[index] != actor) {
				continue;
			}
			maxLevel--;
			// The last entry fills the hole. Re-sorting from index - 1 restores id order.
			entityList[index] = entityList[maxLevel];
			entityList[maxLevel] = null;
			sortOps(index - 1);
			break;
		}

		// queueEntry runs even when the actor was not found in the list.
		queueEntry(actor, true);
		if (actor.kind > 0) {
			actor.release();
		}
	}

	public static Actor createOp(int type, int sheetIndex, int x, int y) {
		Actor actor;
		(actor = new Actor()).id = entityCount + maxLevel;

		entityList[maxLevel++] = actor;
		actor.type = type;
		if (sheetIndex != -1) {
			actor.anim = new Animation(spriteSheets[sheetIndex], toPixel(x),
					toPixel(y));
		}

		actor.addFlag(1024);
		actor.x = x;
		actor.y = y;
		if (actor.type == 300) {
			Actor.setLayer(actor, 3);
		} else if (actor.type == 301) {
			Actor.setLayer(actor, 4);
		} else {
			Actor.setLayer(actor, 1);
		}
		return actor;
	}

	private static void clearOps() {
		// Clears the first 1000 slots of entityList.
		for (int i = 0; i < 1000; i++) {
			entityList[i] = null;
		}

		StoryScene.gridSprites = null;
	}

	private static void resetState() {
		screenId = 105;
		coins = -1;
		bonusTimer = 0;
		actionIndex = 0;

		cameraY2 = 0;
		cameraX3 = 0;
		cameraY3 = 0;

		if (!LevelStore.unlocked) {
			LevelStore.mode = 5;
		}
		
		buttonSelected = null;
		clearPendingEntries();

		int i;
		for (i = 0; i < LevelStore.levelStatus.length; i++) {
			LevelStore.levelStatus[i] = 0;
		}
		
		for (i = 0; i < LevelStore.levelStars.length; i++) {
			// The chained assignment clears levelBest over the length of levelStars.
			LevelStore.levelStars[i] = (LevelStore.levelBest[i] = 0);
		}

		for (i = 0; i < LevelStore.levelFlags.length; i++) {
			LevelStore.levelFlags[i] = 0;
		}

		LevelStore.totalCoins = 0;
		LevelStore.bonus = 0;
		LevelStore.unlockCount = 0;
		cursorDragging = false;
		isPaused = false;
		exitRequested4 = false;
		Actor.frozen =
				false;
		Actor.pendingId = -1;
		dialogOpen2 = false;
		flags[0] = 0;
	}

	public static void setState(int nextState) {
		// coins records the screen being left and bonusTimer the one requested. Later branches
		// compare the two.
		coins = screenId;
		bonusTimer = nextState;
		// Screen 102 is entered directly, with no setup.
		if (nextState != 102) {
			if (bonusTimer == 103) {
				screenId = bonusTimer;
				activeUnit.extra = 0;
				activeUnit.setSlot(Actor.activeSlot, 0);
				return;
			}
			if (bonusTimer == 106) {
				screenId = bonusTimer;
				if (spriteSheets[0] == null) {
					setResourcePath("/7");
					spriteSheets[0] = loadSheet(0, 1, true, false);
					closeResourceAndGc();
				}
				
				titleText = lookupString(
						456);
				
				textWidths = spriteSheets[122]
						.layoutText(
								titleText, 230,
								0);
				readSaveData(false, true, false);
				confirmFlag = true;
				soundEnabled = false;
				writeSaveData(false);
				return;
			}
			// Leaving any screen other than 102, 103, 105 or 107 for a screen not listed here
			// starts a fade instead of switching now.
			if (bonusTimer != 105) {
				if (bonusTimer == 101 && coins == 102) {
					addTouchZone(0, 0, 50, 40, 201);
					addTouchZone(150, 0, 90, 50, 202);
				} else if (bonusTimer == 107) {
					readSaveData(false, false, true);

					if (spriteSheets[119] == null) {
						setResourcePath("/4");
						spriteSheets[119] = loadSheet(3, 1, true, false);
						spriteSheets[119].setSpeed(1, 0, 2, -1);
						closeResourceAndGc();
					}

					if (hintPanel == null) {
						hintPanel = new Animation(spriteSheets[119], 0, 0);
					}

					if (backLayer == null) {
						backLayer = new Animation(spriteSheets[119],
								0, 0);
					}

					backLayer.setParam(1, -1);
					backLayer.setPos(120, 260);
					hintPanel.setParam(0, -1);
					hintPanel.setPos(120, 70);
					if (dialogOpen2) {
						clearTouchZones();
						addTouchZone(0, 0, 240, 320, 213);
						addTouchZone(0, 0, 50, 40, 201);
					}
					levelNumbers = new int[Config.levelData.length];
					idleTicks = 0;
					for (int level = 0; level < Config.levelData.length; ++level) {
						// A level is skipped only when bit 4 of its state is set. A level with
						// neither bit 4 nor bit 8 set still falls through to the check below.
						if ((LevelStore.getState(level) & 8) != 0
								|| (LevelStore.getState(level) & 4) != 0)
							if ((LevelStore.getState(level) & 8) == 8
									&& (LevelStore.getState(level) & 4) != 4) {
							}
							else continue;
						if (Config.levelData[level][7] < cameraY2) {
							levelNumbers[idleTicks] = level;
							++idleTicks;
						}
					}
					
					// One entry gives 0 and n entries give n - 1. Zero entries give -1, which the
					// clamps below turn into slot 0. The 107 screen returns early while idleTicks
					// is 0.
					menuMax = (idleTicks > 0 && idleTicks < 2 ? 0 : idleTicks - 1);
					if (firstSlot > menuMax) {
						firstSlot = menuMax;
					}

					if (firstSlot < 0) {
						firstSlot = 0;
					}

					exitRequested2 = true;
				} else if (coins != 102 && coins != 103
						&& coins != 107 && coins != 105) {
					// start a fade-out; the switch completes in updateFade
					combo = 202;
					fadeAlpha = 0;
					if (coins == 101) {
						exitRequested4 = true;
					}
					return;
				}
			}
		}
		screenId = bonusTimer;
	}

	private static boolean updateFade() {
		// 202: fading out, 200: fading in
		if (combo == 202) {
			if (fadeAlpha == 255) {
				// Entering screen 106 clamps cameraY2 to 6.
				if (cameraY2 > 6) {
					setState(106);
					cameraY2 = 6;
				} else if (exitRequested4) {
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
					cameraX3 = 0;
					cameraY3 = 0;
					activeBuffer = colTable;
					colorCount = 18;
					setState(105);
					exitRequested4 = false;
					setAnimSpeed(4);
				}

				return true;
			}
			fadeAlpha += 51;
			if (fadeAlpha > 255) {
				fadeAlpha = 255;
			}
			return false;
		}
		if (combo == 200) {
			if (fadeAlpha != 0) {
				fadeAlpha -= 51;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
				return false;
			}
			// 201 marks a finished fade-in, so later calls return true at once.
			combo = 201;
			return true;
		}
		return true;
	}

	private static void runScript(int index) {
		byte[][] commands = cinematicTracks[index];
		animTableC[index] = 0;

		// Bit 1 of animBytes marks this track as started. Type 3 commands check bit 2.
		animBytes[index] |= 1;
		cinematicRunning = true;
		actionIndex = 1;
		activeUnit.extra = 0;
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
				target.param |= 512;

				length = 6;
				break;
			}
			case 3: {
				short spriteId = readShort(command, 2);
				if ((animBytes[index] & 2) == 0) {
					if (spriteId >= spriteSheets.length || spriteSheets[spriteId] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
					}
					writeShort(command, 2, (short) ((Actor) null).id);
				}

				length = 6;
				break;
			}
			default:
				break;
			}

			// The last two bytes of each command receive its length: 6 for types 2 and 3, and 4
			// otherwise.
			writeShort(command, command.length - 2, (short) length);
		}
	}
}
