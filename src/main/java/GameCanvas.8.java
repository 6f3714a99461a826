import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
	private static int previousState;
	private static int currentState;
	public static int lastKey;
	private static boolean paused;
	private static boolean running;
	private static int frameCounter;
	public static int elapsedTime;
	private static Animation backLayer;
	public static Animation currentScreen;
	public static Animation focusSprite;
	public static Animation cancelButton;
	public static Animation activeItem;
	public static Animation iconSprite;
	public static int lastKey2;
	public static int lastAction;
	private static boolean hasPending;
	private static int[] frameTable;
	private static int[] keyIndexTable;
	private static String[] labelTable;
	private static int[] colTable;
	private static int[] defaultBuffer;
	public static int[] activeBuffer;
	public static int colorCount;
	private static byte[] keyMap;
	private static short[] mapIndex;
	private static int[] navItemOrder;
	private static int[] subMenuOrder;
	private static int cursorIndex;
	private static int dialogStep;
	private static int dialogIndex;
	private static int menuStep;
	private static boolean hasPendingAction;
	private static boolean menuNeedsRedraw;
	private static int levelIndex;
	private static int eventCode;
	private static String currentLabel;
	private static int eventSubCode;
	private static boolean gameOver;
	private static int menuHeight;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	private static byte[] saveBuffer;
	private static int lastSceneIndex;
	private static boolean hasSavedGame;
	static boolean fontLoaded;
	static boolean flagGroup;
	private static boolean blinkPhase;
	static boolean dialogOpen;
	static boolean dialogOpen2;
	private static long lastFrameTime;
	public static Actor[] entityList;
	private static byte[][] chapterScripts;
	public static int screenId;
	private static byte[][][] cinematicTracks;
	public static int cameraX3;
	public static int cameraY3;
	public static boolean cheatActivated;
	public static boolean hasLeftArrow;
	public static boolean dragActive;
	public static boolean actionPressed;
	private static boolean aboutShown;
	private static boolean flagHistory2;
	private static boolean creditsShown;
	public static boolean bossDefeated;
	public static boolean cancelVisible;
	public static boolean debugMode;
	private static Vector messageQueue;
	private static boolean canExit;
	public static SpriteSheet[] spriteSheets;
	public static short[] textWidths;
	public static boolean needsRedraw;
	private static long idleTime;
	public static Graphics screenGraphics = null;
	private static Graphics activeGraphics = null;
	private static Graphics graphicsOverlay = null;
	static boolean inSoundPhase;
	private static int lastKeyCode;
	private static long overlayStart;
	private static boolean forceRedraw;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static Display display;
	private static boolean displayReady;
	private static MIDlet midlet;
	private static int frameDelay = 66;
	private long instanceStamp;
	static int frameDelta;
	private static long lastPaintTime;
	private static int accumulatedTime;
	private static int frameCounter2;
	private static byte[] keyState;
	private static byte[] keyStateTimers;
	private static int lastX;
	private static Hashtable cacheA;
	private static Hashtable cacheB;
	private static int cellSize = 24;
	private static int halfWidthBase = 256;
	private static Random random;
	static int segmentIntersectX;
	static int segmentIntersectY;
	private static String localeCode;
	private static InputStream assetStream;
	private static int resourceSource;
	private static byte[] assetBuffer;
	private static int assetOffset;
	private static int readU2;
	private static short entryCount;
	private static int[] entryOffsets;
	private static short blockCount;
	private static short[] blockStarts;
	private static int currentBlock;
	static int lastLevel;
	private static boolean entryFlag;
	private static byte[] rmsBuffer;
	private static byte[][] dataBlocks;
	private static int bytesConsumed = 0;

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
        // Reopens the dialog for the saved scene, except in states 15, 4 and 21, in mode 2, and
        // for scenes 10 to 14 while stage is 0.
        if (hasSavedGame && currentState != 15 && currentState != 4 && currentState != 21) {
            value = LevelStore.mode;
            if (value != 2) {
                value = lastSceneIndex;
                if (value < 10 || value > 14) {
                    showDialog(lastSceneIndex, true);
                } else if (LevelStore.stage != 0) {
                    showDialog(lastSceneIndex, true);
                }
            }
        }
        GameCanvas.blinkPhase = false;
        // The left button is highlighted by default in state 3, and the right one otherwise.
        if (GameCanvas.currentState == 3) {
            eventSubCode = 0;
        } else {
            eventSubCode = 1;
        }
        if (GameCanvas.flagGroup) {
            StoryScene.choiceState = 2;
        }
        LevelStore.suspended = false;
        LevelStore.needsRefresh = true;
        LevelStore.needsRedraw = true;
    }


	protected final void startThread() {
		// A non-negative lastKeyCode means the loop is already running, so a second start is
		// ignored.
		if (GameCanvas.lastKeyCode >= 0) {
			return;
		}

		// Resets the size to 240x320, overriding any earlier sizeChanged.
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;

		keyState = new byte[cellSize];
		keyStateTimers = new byte[cellSize];
		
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
		// Repeated hide events pause the animations only once.
		if (inSoundPhase) {
			return;
		}
		inSoundPhase = true;
		Animation.pauseAll();
	}

	protected final void resumeEngine() {
		if (!inSoundPhase) {
			return;
		}
		
		// Resetting both stamps stops the first frame after a resume from counting the suspended
		// time. Keys are cleared so presses made while hidden do not fire.
		GameCanvas.overlayStart = System.currentTimeMillis();
		GameCanvas.lastPaintTime = GameCanvas.overlayStart;
		instanceStamp = GameCanvas.overlayStart;
		inSoundPhase = false;
		applyFullScreen();
		GameCanvas.forceRedraw = true;
		if (!displayReady)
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
			displayReady = false;
			// The loop runs while lastKeyCode is non-negative. stopThread or any exception sets it
			// to -1, after which buffers are dropped and the MIDlet is destroyed.
			while (GameCanvas.lastKeyCode >= 0) {
				// While suspended the loop only idles, and instanceStamp is kept from running
				// ahead of the clock.
				if (inSoundPhase) {
					instanceStamp = Math.min(instanceStamp, System.currentTimeMillis());
					Thread.sleep(1L);
				} else {
					GameCanvas.this.repaint();
					GameCanvas.this.serviceRepaints();
					// creditsShown is a one-frame latch that is copied into actionPressed and
					// cleared. aboutShown and flagHistory2 are copied but not cleared here.
					GameCanvas.actionPressed = GameCanvas.creditsShown;
					GameCanvas.hasLeftArrow = GameCanvas.aboutShown;
					GameCanvas.dragActive = GameCanvas.flagHistory2;
                    GameCanvas.creditsShown = false;
					// On a pending state change, message 3 goes to the old state first. running
					// then makes the new state receive message 0 with its counters reset.
					if (GameCanvas.paused) {
						this.processMessage(3);
						GameCanvas.paused = false;
						GameCanvas.running = true;
						GameCanvas.previousState = GameCanvas.currentState;
						GameCanvas.currentState = GameCanvas.lastKey;
						GameCanvas.lastKey = -1;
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
								// In the two-button dialog these keys toggle eventSubCode between
								// 0 and 1, selecting the left or right button drawn in paint.
								GameCanvas.eventSubCode = (GameCanvas.eventSubCode + 1) % 2;
								GameCanvas.needsRedraw = true;
								setScreen(1, 60, false);
							}
							// Dialog key handling must not move the cursor of the menu underneath,
							// so the cursor is restored after handleInput.
							final int savedCursor = GameCanvas.cursorIndex;
							if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
								if (GameCanvas.eventCode != 28)
									GameCanvas.showNotice(17);
								switch (currentState) {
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

								if (bossDefeated) {
									bossDefeated = false;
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
								switch (GameCanvas.currentState) {
									case 3:
										addTouchZone(0, 0, 240, 320, 0);
										break;
									default:
										break;
								}
								if (SaveData.hasSave()) {
									replaceEntry(72, 1610612808);
								} else {
									removeEntry(72, true);
								}
								if (!SaveData.hasProgress()) {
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
					
					// Sleeps whatever remains of frameDelay after this frame's work, and at least
					// 1 ms. With 66 ms and 20 ms spent, it sleeps 46. The min guards against the
					// clock going backwards.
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
		// displayReady blocks a nested paint while one is in progress, and nothing is drawn while
		// suspended.
		if (inSoundPhase || displayReady) {
			return;
		}
		displayReady = true;

		// Timers are copied into keyState once per frame. A held key counts up to 126. A negative
		// (released) timer shows as negative in keyState for exactly one frame, then resets to 0.
		// Slots 18 and up are negated right after their first count, so they read as pressed for
		// one frame and released the next, even while still held.
		for (int idx = 0; idx < cellSize; idx++) {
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

		// lastX is a countdown in milliseconds during which all input is discarded.
		// Integer.MAX_VALUE blocks input until lastX is reset.
		if (lastX > 0) {
			if (lastX != Integer.MAX_VALUE) {
				lastX -= frameDelta;
			}

			GameCanvas.clearKeyStates();
		}
		
		long tmpTime = System.currentTimeMillis();
		overlayStart = tmpTime;
		GameCanvas.frameDelta = (int) (tmpTime - lastPaintTime);
		
		
		// frameDelta is clamped to 0 to 1000 ms, so a clock change or long stall cannot produce a
		// negative or huge step.
		if (GameCanvas.frameDelta < 0) {
			GameCanvas.frameDelta = 0;
		}

		if (GameCanvas.frameDelta > 1000) {
			GameCanvas.frameDelta = 1000;
		}

		lastPaintTime = overlayStart;
		accumulatedTime += GameCanvas.frameDelta;
		frameCounter2++;
		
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

				// The box is centred on y = 160, half the 320 screen height. With menuHeight 40
				// the box is 72 high and starts at y = 124.
				final int tmpValue = GameCanvas.menuHeight + 32;
				
				if (spriteSheets[1] == null) {
					setResourcePath("/7");
					spriteSheets[1] = createSpriteSheet(1, 1, true, false);
					closeResourceAndGc();
				}

				if (GameCanvas.levelIndex == 0) {
					GameCanvas.fillCacheColor(-1);
					GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 15, 160 - (tmpValue >> 1), 210, tmpValue);
					GameCanvas.screenGraphics.setColor(-1);
					drawRectangle(15, 160 - (tmpValue >> 1), 210, tmpValue);
					spriteSheets[123].drawText(GameCanvas.screenGraphics, currentLabel, 120, 165, 3);
				} else if (GameCanvas.levelIndex == 1) {
					final int size = tmpValue + 102;

						if (spriteSheets[1] != null)
							spriteSheets[1].drawFrame(GameCanvas.screenGraphics, 1, 0, 0, 0);
                        spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 120, 160 - (size >> 1) - 35, 0);
                        int textY = 160 - (size >> 1) + 16 + (GameCanvas.menuHeight >> 1);
                        textWidths = spriteSheets[123].wrapText(currentLabel, 220, 0);
                        spriteSheets[123].setLineSpacing(10);
                        spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, currentLabel, textWidths, 120, textY, 0, 999, 3);
                        spriteSheets[123].resetLineSpacing();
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
                        
                        if (bossDefeated && focusSprite != null) {
                        	focusSprite.draw();
                        }
                        
                        final int tmpValue3;
                        if (GameCanvas.eventSubCode == 1) {
                            tmpValue3 = ((System.currentTimeMillis() & 512L) != 0) ? 153 : 152;
                        } else {
                            tmpValue3 = 152;
                        }
                        spriteSheets[0].drawFrame(GameCanvas.screenGraphics, tmpValue3, 131, 160, 0);
                        
                        if (cancelVisible && cancelButton != null) {
                        	cancelButton.draw();
                        }
                        spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 120, bottomY + (size >> 1) - 10, 0);
				} 

				// The soft-key state is swapped for the dialog's while the HUD is drawn, then
				// restored, so the screen underneath keeps its own.
				final int tmpValue41 = GameCanvas.lastKey2;
				final int tmpValue42 = GameCanvas.lastAction;
				final boolean tmpBoolean = GameCanvas.hasPending;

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
				setPendingState(tmpValue42, tmpValue41, tmpBoolean);
			} else {
				this.processMessage(2);
				drawHud();
			}
		} catch (Exception belowNumber) {
			GameCanvas.lastKeyCode = -1;
		}
		displayReady = false;
		GameCanvas.graphicsOverlay = null;
	}

	private static void noOp(int value) { }

	protected final void keyPressed(int keyCode) {
		byte index = getKeyState(keyCode);
		if (keyStateTimers == null) {
			return;
		}

		// A positive timer means the key is already held, so returning keeps auto-repeat events
		// from restarting the count at 1.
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
    	byte keyState = getKeyState(keyCode);
    	if (keyStateTimers == null) {
			return;
		}
    	// Negating keeps the hold count so the release frame can still see it. A timer that is
    	// zero or already negative is left alone.
    	if (keyStateTimers[keyState] > 0) {
    		keyStateTimers[keyState] = (byte)(-keyStateTimers[keyState]);
    	}
    }

	
	private static void setKeyMapping(final boolean flag, final int keyCode, int keyIndex) {
		final Integer value = new Integer(keyCode);
		final Integer value2 = (Integer)cacheA.get(value);
		if (value2 != null) {
			cacheA.remove(value);
		}
		cacheA.put(value, new Integer(keyIndex));
	}

	/**
	 * Maps a platform key code to a keyState slot. cacheA is checked before cacheB, so
	 * setKeyMapping entries override cacheB. Unmapped codes, and any call before cacheA exists,
	 * give slot 0, so they all share that slot.
	 */
	private static byte getKeyState(final int keyCode) {
        final Integer value = new Integer(keyCode);
        byte byteValue = 0;
        if (GameCanvas.cacheA == null) {
            return byteValue;
        }
        Integer value2 = (Integer)GameCanvas.cacheA.get(value);
        if (value2 != null) {
            byteValue = value2.byteValue();
            return byteValue;
        }
        value2 = (Integer)GameCanvas.cacheB.get(value);
        if (value2 != null) {
            byteValue = value2.byteValue();
            return byteValue;
        }
        return byteValue;
    }


	public final static void clearKeyStates() {
		// Does nothing before startThread allocates the arrays or after run releases them.
		if (keyState == null || keyStateTimers == null) {
			return;
		}

		for (int index = 0; index < cellSize; ++index) {
			keyState[index] = 0;
			keyStateTimers[index] = 0;
		}
	}

	/**
	 * True while the key is held, including its first frame, and false on the release frame.
	 */
	public final static boolean isKeyDown(final int keyIndex) {
		if (keyState[keyIndex] > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Scans from the highest slot down, so when several keys qualify it returns the highest index.
	 * Only a value of 1, the first frame of a press, counts.
	 */
	public static int findFirstPressedKey() {
		int lastKeyCode = GameCanvas.cellSize;

		while (--lastKeyCode >= 0) {
			if (GameCanvas.keyState[lastKeyCode] == 1) {
				return lastKeyCode;
			}
		}

		return -1;
	}

	/**
	 * Returns the highest slot whose key was released this frame, or -1.
	 */
	public static int findFirstReleasedKey() {
		int lastKeyCode = GameCanvas.cellSize;

		while (--lastKeyCode >= 0) {
			if (GameCanvas.keyState[lastKeyCode] < 0) {
				return lastKeyCode;
			}
		}

		return -1;
	}

	/**
	 * Fixed point with 8 fractional bits, so toFixed(3) is 768.
	 */
	static final int toFixed(final int value) {
		return value << 8;
	}

	/**
	 * Adds half a unit (128) before shifting, because addition binds tighter than the shift. 640
	 * (2.5) gives 3 and 639 gives 2.
	 */
	static final int fromFixedRounded(final int value) {
		return value + (GameCanvas.halfWidthBase >> 1) >> 8;
	}

	/**
	 * Zero counts as positive.
	 */
	private static boolean sameSign(final long first, final long second) {
		return (first ^ second) >= 0L;
	}

	// Returns 1 and stores the crossing point in segmentIntersectX/Y when the segments
	// (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross, -1 when they are parallel and touch, else 0.
	static int segmentIntersect(final int x1, final int y1, final int x2, final int y2,
			final int x3, final int y3, final int x4, final int y4) {
		// Bounding boxes are compared first, so most misses return before any multiplication. dx2
		// and dy2 run from the fourth point back to the third, and the alpha and beta formulas
		// rely on that direction.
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
		// alpha and beta are positions along each segment scaled by denominator, and both must lie
		// between 0 and denominator whatever its sign. Products are taken in long because two int
		// differences multiplied can exceed the int range.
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
		// A zero denominator gets here only when alpha and beta are both 0, meaning the segments
		// lie on one line.
		if (denominator == 0L) {
			return -1;
		}
		final long numeratorX = alpha * dx1;
		// Adding half the denominator with the quotient's sign makes the division round to nearest
		// instead of toward zero.
		final long roundX = sameSign(numeratorX, denominator) ? (denominator >> 1) : (-denominator >> 1);
		segmentIntersectX = (int)(x1 + (numeratorX + roundX) / denominator);
		final long numeratorY = alpha * dy1;
		final long roundY = sameSign(numeratorY, denominator) ? (denominator >> 1) : (-denominator >> 1);
		segmentIntersectY = (int)(y1 + (numeratorY + roundY) / denominator);
		return 1;
	}

	/**
	 * The quotient is taken with 9 fractional bits, then 1 is added and one bit dropped, giving a
	 * rounded 8-bit result. fixedDivide(1, 3) is (512 / 3 + 1) >> 1 = 85, about a third of 256.
	 */
	private static int fixedDivide(final int value, final int divisor) {
		return (int)(((long) value << 8 << 1) / divisor + 1L) >> 1;
	}

	static final int absValue(final int value) {
		return Math.abs(value);
	}

	// Reads the table of entry offsets for the current block.
	private static void readOffsetTable() {
		// Expects the stream to be positioned at the block's offset table. The last block runs to
		// entryCount and every other block to the next block's start. count + 1 little-endian
		// 32-bit offsets are read, so entry i spans offsets[i] to offsets[i + 1].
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

	/**
	 * The header holds a u16 entry count, a u16 block count and one u16 starting entry per block,
	 * all little-endian, followed by block 0's offset table. Values above 32767 become negative in
	 * the short fields. Asking for the current path again returns without rereading.
	 */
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

	/**
	 * Source 3 reads assetBuffer from assetOffset. Source 1 loads a class-path resource, so the
	 * path needs a leading slash, as "/7" has. Any other source gives null.
	 */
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
		// readU2 counts bytes read from the open stream, so it restarts at 0 with each new stream.
		GameCanvas.readU2 = 0;
	}
	
	/**
	 * Picks the last block whose first entry is not after index. Block 0 is the base file and
	 * block N is the file path + "." + N, each starting with its own offset table. Returns the
	 * entry length minus its first byte, which is stored in lastLevel.
	 */
	private static int seekToBlock(final int index) {
		int block = GameCanvas.blockCount - 1;
		while (block >= 0 && GameCanvas.blockStarts[block] > index) {
			--block;
		}
		if (GameCanvas.currentBlock != block) {
			GameCanvas.currentBlock = block;
			closeResourceAndGc();
			// localeCode is cleared so setResourcePath skips its early return and rereads the
			// header and block 0's table.
			if (GameCanvas.currentBlock == 0) {
				final String localeCode = GameCanvas.localeCode;
				GameCanvas.localeCode = null;
				setResourcePath(localeCode);
			} else {
				GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
				readOffsetTable();
			}
		} else if (GameCanvas.assetStream == null) {
			if (GameCanvas.currentBlock == 0) {
				final String localeCode2 = GameCanvas.localeCode;
				GameCanvas.localeCode = null;
				setResourcePath(localeCode2);
			} else {
				GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
			}
		}
		final int entry = index - GameCanvas.blockStarts[GameCanvas.currentBlock];
		
		final int start = GameCanvas.entryOffsets[entry];
		final int length = GameCanvas.entryOffsets[entry + 1] - GameCanvas.entryOffsets[entry];
		int skip = start;
		// Offsets count from the start of the file and the stream only moves forward. Seeking
		// backwards therefore closes and reopens the stream before skipping.
		if (GameCanvas.readU2 != skip) {
			if (GameCanvas.readU2 > skip) {
				closeResource();
				if (GameCanvas.currentBlock == 0) {
					GameCanvas.assetStream = openResourceStream(GameCanvas.localeCode);
				} else {
					GameCanvas.assetStream = openResourceStream(new StringBuffer().append(GameCanvas.localeCode).append(".").append(GameCanvas.currentBlock).toString());
				}
			} else {
				skip -= GameCanvas.readU2;
			}
			skipBytes(skip);
		}
		GameCanvas.entryFlag = false;
		// A zero-length entry has no leading byte, so nothing is read and lastLevel keeps its
		// previous value.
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
			GameCanvas.readU2 += count;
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
		// advances readU2 for those reads.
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
	 * A failed read returns 0 and still advances readU2. Callers mask with 0xFF, so -1 at end of
	 * stream reads as 255.
	 */
	private static int readUnsignedByte() {
		int read = 0;
		try {
			read = assetStream.read();
		} catch (Exception ex) {}
		++GameCanvas.readU2;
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
		// readU2 advances by the full requested length even if reading stopped early.
		GameCanvas.readU2 += length;
		return length;
	}

	private static Object readObject(final int index) {
		seekToBlock(index);
		// parseObject reports its reads through bytesConsumed, which is added to readU2 afterwards
		// to keep the position in step.
		bytesConsumed = 0;
		final Object object = parseObject(GameCanvas.assetStream);
		GameCanvas.readU2 += bytesConsumed;
		return object;
	}
}
