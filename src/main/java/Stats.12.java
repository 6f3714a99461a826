/*
 * Runs several small token screens on shared static state and draws a three-row board screen. One
 * screen lets tokens be picked, stacked and dragged. Another carries a pair of tokens into a
 * two-slot gap. A third slides tokens into an empty slot and checks the row against
 * LevelData.slideTargets. Each screen has an init method that lays tokens out in buttonsA, an
 * update method that reads pointer and key state from Game, and a draw method. pauseY, pauseH and
 * pauseDelay hold the active token or pair, with -1 meaning none, and dirty stays true while
 * something is moving.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stats implements LevelData {
    /**
     * Set to 8 by updateMoves once the slide row matches its target row.
     */
    private static int phase;
    public static int playerScore;
    private static boolean paused2;
    private static boolean done;
    /**
     * Shared token pool reused by every screen from index 0; each entry carries posX, posY, type,
     * state, serial, lane links and a sprite.
     */
    private static Sprite[] buttonsA;
    private static Sprite[] altFrames;
    private static Animator transition;
    private static boolean busy;
    private static boolean transitionPending;
    private static boolean flashing = false;
    private static Image background;
    private static Graphics graphics;
    /**
     * Guards the one-time frame 14 draw at the start of drawBoard.
     */
    public static boolean firstFrame = true;
    /**
     * Move counter for the slide and stack screens; updateMoves ignores touches once it reaches
     * 99.
     */
    private static int moveCount3;
    private static int bannerHeight;
    private static int maxScroll;
    private static boolean dirty;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static int expectedValue;
    private static int lastScore;
    private static int spareCount;
    private static int lastDirection;
    private static boolean ducking;
    private static boolean blinking;
    private static int stateTimer;
    private static int bounceCount;
    private static boolean hasMoved;
    private static int heldBar;
    private static int attempts;
    private static int boardLeft2;
    private static int boardTop;
    private static int imageX;
    private static int imageY;
    private static int areaWidth;
    private static int boardHeight;
    private static int[] hitCounts;
    private static int[] bottomFlags;
    private static int barWidth;
    private static int hudWidth;
    private static int hudHeight;
    private static int buttonX2;
    private static int buttonY2;
    private static int buttonY3;
    private static int buttonW;
    private static int buttonH;
    private static int heldSlot;
    private static int slideX;
    private static int subtitleY;
    private static int subtitleX;
    private static int iconX;
    private static int iconSize;
    private static int iconGap;
    private static boolean hintShown;
    private static boolean paused2Flag;
    private static boolean readyFlag;
    private static boolean firstRun;
    private static int[] slotKinds;
    private static int[] weaponLevels;
    /**
     * Index of the token being dragged in handleColumnInput, or -1 when nothing is held.
     */
    private static int pauseY;
    /**
     * Index of the token at the head of the lane list; hit tests start here and follow nextInLane.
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
    /**
     * musicId and sfxVolume hold the sliding sprite's current x and its fixed y; sfxId is its x
     * step per frame.
     */
    private static int musicId;
    private static int sfxId;
    private static int sfxVolume;
    private static int chainLength;
    private static int[] chainStarts;
    private static int activeUnit;
    private static int selectedColumn;

	/**
	 * Draws the board screen into this class's graphics: background, title or alternate sprite,
	 * the action button, three rows of items at two x positions, the attempts counter, the item
	 * under the pointer, the held slot icon and the ready text.
	 */
	private static void drawBoard() {
        if (firstFrame) {
            firstFrame = false;
            Game.sheets[91].drawFrame(Game.graphics, 14, imageX, imageY, 0);
        }

        // From here on all drawing goes to graphics; the one-time frame above went to whatever
        // target Game.graphics held before.
        Game.graphics = graphics;
        Game.graphics.drawImage(background, 0, 0, 0);

        if (!paused2Flag) {
            Game.sheets[91].drawFrame(Game.graphics, 3, slideX, subtitleY, 0);
        } else {
            altFrames[2].sprite.setPosition(buttonW, buttonY3);
            altFrames[2].sprite.draw();
        }

        // Frame 83 is the default button look, and 85 is used when firstRun is false. Frame + 1 is
        // the pressed look, so with firstRun false a press shows frame 86.
        int buttonFrame = 83;
        if (!readyFlag) {
            if (heldSlot != -1 && firstRun) {
                buttonFrame = 83;
            } else if (!firstRun) {
                buttonFrame = 85;
            }

            // The next frame is the pressed look of the button.
            if (!Game.pointerDragged && !Game.pointerPressed || Game.touchedArea == null
                    || Game.touchedArea.id != 359 || heldBar != -1 || firstRun && (!firstRun || heldSlot == -1)
                    || hintShown) {
                Game.sheets[76].drawFrame(Game.graphics, buttonFrame, buttonX2, buttonY2, 0);
            } else {
                Game.sheets[76].drawFrame(Game.graphics, buttonFrame + 1, buttonX2, buttonY2, 0);
            }
        }

        // Each row sits at y = hudHeight + row * barWidth. A row with hitCounts 0 is drawn at
        // hudWidth, and one with nonzero bottomFlags at buttonH. Kinds 0 and 5 use sheet 91 frame
        // row + kind, with kind 5 shifted 20 px down. Kinds 3 and 8 use altFrames sprites, and
        // other kinds draw nothing. For example, row 2 with kind 5 draws frame 7 at hudHeight + 2
        // * barWidth + 20.
        for (int row = 0; row < 3; row++) {
            Game.setDrawMode(0);

            if (hitCounts[row] == 0) {
                if (slotKinds[row] != 0 && slotKinds[row] != 5) {
                    if (slotKinds[row] == 3) {
                        altFrames[row - 1].sprite.setPosition(hudWidth, hudHeight + row * barWidth);
                        altFrames[row - 1].sprite.draw();
                    } else if (slotKinds[row] == 8) {
                        altFrames[row + 3].sprite.setPosition(hudWidth, hudHeight + row * barWidth);
                        altFrames[row + 3].sprite.draw();
                    }
                } else {
                    Game.sheets[91].drawFrame(Game.graphics, row + slotKinds[row], hudWidth,
                            hudHeight + row * barWidth + (slotKinds[row] == 5 ? 20 : 0), 0);
                }
            }

            if (bottomFlags[row] != 0) {
                if (slotKinds[row] != 0 && slotKinds[row] != 5) {
                    if (slotKinds[row] == 3) {
                        altFrames[row - 1].sprite.setPosition(buttonH, hudHeight + row * barWidth);
                        altFrames[row - 1].sprite.draw();
                    } else if (slotKinds[row] == 8) {
                        altFrames[row + 3].sprite.setPosition(buttonH, hudHeight + row * barWidth);
                        altFrames[row + 3].sprite.draw();
                    }
                } else {
                    Game.sheets[91].drawFrame(Game.graphics, row + slotKinds[row], buttonH,
                            hudHeight + row * barWidth + (slotKinds[row] == 5 ? 20 : 0), 0);
                }
            }
        }

        // Shows attempts with the same counter placement drawRows uses for moveCount3.
        drawCounter(attempts, 140, 475, 67);

        // Item carried under the pointer, kept inside the board.
        if ((Game.pointerDragged || Game.pointerPressed) && heldBar != -1 && heldSlot == -1) {
            // The item is drawn 67 px above the finger and kept inside the board. For example,
            // with boardTop 50 a pointerY of 100 gives 33, which is raised to 80. The frame is
            // then drawn offset by -22 on both axes.
            int drawX = Game.pointerX;
            int drawY = Game.pointerY - 67;

            if (drawY < boardTop + 30) {
                drawY = boardTop + 30;
            }
            if (drawY > boardHeight + 15) {
                drawY = boardHeight + 15;
            }
            if (drawX < boardLeft2) {
                drawX = boardLeft2;
            }
            if (drawX > boardLeft2 + areaWidth - 20) {
                drawX = boardLeft2 + areaWidth - 20;
            }

            Game.sheets[91].drawFrame(Game.graphics, heldBar, drawX - 22, drawY - 22, 0);
        }

        // The held slot icon sits next to the title; slot 0 stays at iconGap and the others are
        // raised 10 px.
        if (heldSlot != -1) {
            Game.sheets[91].drawFrame(Game.graphics, heldSlot, slideX + iconSize,
                    subtitleY + iconGap + (heldSlot == 0 ? 0 : -10), 0);
        }

        // When readyFlag is set, text 201 replaces the button, which is skipped above.
        if (readyFlag) {
            Game.sheets[123].drawText(Game.graphics, Game.getText(201), subtitleX, iconX, 3);
        }
    }

	/**
	 * Restores the first five token types from weaponLevels, which needs at least five entries,
	 * drops any held token and clears dirty.
	 */
	private static void resetSlots() {
        for (int index = 0; index < 5; index++) {
            buttonsA[index].type = weaponLevels[index];
        }
        pauseY = -1;
        dirty = false;
    }

	private static void handleColumnInput() {
        // The key is read once per call and checked at the end for key 6.
        int pressedKey = Game.readKey();

        if (Game.pointerPressed) {
            // A press on area 341 picks token 0 directly, but only while its type is 1.
            if (Game.touchedArea != null && Game.touchedArea.id == 341 && buttonsA[0].type == 1) {
                pauseY = 0;
            }

            if (Game.touchedArea != null && Game.touchedArea.id == 338) {
                int pointX = Game.pressX;
                int pointY = Game.pressY;

                // Walks the lane list from its head, so the first hit is the topmost token. The
                // pointer is moved into board space by subtracting 70 and 65 and must fall within
                // 50 px of the token's position. For example, a press at (200,200) becomes
                // (130,135) and hits a token at (100,100), whose box spans 50..150.
                int node = pauseW;
                while (node != -1) {
                    if (buttonsA[node].posX - 50 <= pointX - 70 && pointX - 70 <= buttonsA[node].posX + 50
                            && buttonsA[node].posY - 50 <= pointY - 65 && pointY - 65 <= buttonsA[node].posY + 50) {
                        // A type 4 token ends the search but is never picked.
                        if (buttonsA[node].type != 4) {
                            pauseY = node;

                            // Cut the picked token out of the stack.
                            if (buttonsA[node].prevInLane != null) {
                                if (buttonsA[node].nextInLane != null) {
                                    buttonsA[node].prevInLane.nextInLane = buttonsA[node].nextInLane;
                                    buttonsA[node].nextInLane.prevInLane = buttonsA[node].prevInLane;
                                } else {
                                    buttonsA[node].prevInLane.nextInLane = null;
                                }
                                buttonsA[node].prevInLane = null;
                            }

                            // Move picked token to stack top.
                            if (node != pauseW) {
                                buttonsA[node].nextInLane = buttonsA[pauseW];
                                buttonsA[pauseW].prevInLane = buttonsA[node];
                                buttonsA[node].prevInLane = null;
                                pauseW = node;
                            }
                        }
                        break;
                    }

                    if (buttonsA[node].nextInLane != null) {
                        node = buttonsA[node].nextInLane.serial;
                    } else {
                        node = -1;
                    }
                }
            }

            // Clears the area after a press, so the area 304 test at the end cannot fire on the
            // same frame.
            Game.touchedArea = null;
        }

        // Drag picked token with constrained movement ranges.
        if (Game.pointerDragged && pauseY != -1) {
            int pointX = Game.pointerX;
            int pointY = Game.pointerY;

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

            Game.touchedArea = null;
        }

        // Release picked token and place it.
        if (Game.pointerReleased && pauseY != -1) {
            int pointX = Game.pointerX;
            int pointY = Game.pointerY;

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
            Game.touchedArea = null;
        }

        // dirty stays set for as long as a token is held.
        if (pauseY != -1) {
            dirty = true;
        }

        // Key 6, or a release on area 304, restores the starting layout.
        if (pressedKey == 6 || (Game.pointerReleased && Game.touchedArea != null && Game.touchedArea.id == 304)) {
            resetSlots();
            Game.touchedArea = null;
        }
    }

	/**
	 * Draws the stack starting from token 4 and following prevInLane. Token 4 is always drawn as
	 * frame 94 at a fixed spot in palette 1, and other tokens only when their type is 2. Tokens
	 * are placed with the same 70,65 board offset the input code subtracts. The four dirty
	 * rectangles are added on every call, whether or not anything moved.
	 */
	private static void drawSlots() {
        int index = 4;
        while (index != -1) {
            int offsetY = 65;
            int offsetX = 70;

            int slot = index;
            if (index == 4) {
                buttonsA[slot].sprite.sheet.setPalette(1);
                buttonsA[slot].sprite.sheet.drawFrame(Game.graphics, 94, 245, 240, 0);
            } else if (buttonsA[slot].type == 2) {
                buttonsA[slot].sprite.sheet.setPalette(0);
                buttonsA[slot].sprite.sheet.drawFrame(Game.graphics, slot + 16, buttonsA[slot].posX + 70,
                        buttonsA[slot].posY + 65, 0);
            }

            if (buttonsA[index].prevInLane != null) {
                index = buttonsA[index].prevInLane.serial;
            } else {
                index = -1;
            }
        }

        Game.addDirtyRect(450, 10, 150, 50);
        Game.addDirtyRect(450, 300, 150, 50);
        Game.addDirtyRect(450, 140, 150, 80);
        Game.addDirtyRect(70, 65, 350, 350);
    }

	/**
	 * Lays 12 tokens in one row at x = 172 + 22 * index, from 172 at index 0 to 414 at index 11,
	 * all at y 180. Types come from LevelData.pairTokens. Clears the held pair and sets the gap to
	 * slots 8 and 9.
	 */
	private static void initSlots() {
        for (int index = 0; index < 12; index++) {
            buttonsA[index].posX = 172 + index * 22;
            buttonsA[index].posY = 180;
            buttonsA[index].serial = index;
            buttonsA[index].type = LevelData.pairTokens[index];
        }

        pauseH = -1;
        pauseAlpha = -1;
        pauseTimer = -1;
        pauseMax = 8;
        pauseStep = 9;
        dirty = false;
    }

	private static void handleSwap() {
        int pressedKey = Game.readKey();

        // Pick a token for swapping.
        if (Game.touchedArea != null && Game.touchedArea.id == 336) {
            if (Game.pointerPressed && pauseH == -1) {
                int pointX = Game.pressX;
                int pointY = Game.pressY;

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
                if (buttonsA[pauseAlpha].type == 0 || buttonsA[pauseTimer].type == 0) {
                    pauseAlpha = -1;
                    pauseTimer = -1;
                    pauseH = -1;

                    for (int idx = 0; idx < 12; idx++) {
                        buttonsA[idx].sprite.setPosition(buttonsA[idx].posX, buttonsA[idx].posY);
                        buttonsA[idx].sprite.update(Game.frameDelta);
                    }
                    return;
                }

                // Slots 10 and 11 act as the carried copies of the pair while the source slots are
                // blanked. The copies sit 11 px either side of the pointer.
                buttonsA[10].type = buttonsA[pauseAlpha].type;
                buttonsA[11].type = buttonsA[pauseTimer].type;

                buttonsA[pauseAlpha].type = 0;
                buttonsA[pauseTimer].type = 0;

                buttonsA[10].posX = pointX - 11;
                buttonsA[11].posX = pointX + 11;
                buttonsA[10].posY = pointY;
                buttonsA[11].posY = pointY;
            }

            if (Game.pointerDragged && pauseH != -1) {
                int pointX = Game.pointerX;
                int pointY = Game.pointerY;

                buttonsA[10].posX = pointX - 11;
                buttonsA[11].posX = pointX + 11;
                buttonsA[10].posY = pointY;
                buttonsA[11].posY = pointY;
            }

            Game.touchedArea = null;
        }

        // On release, or on key 11 or 5, the pair lands in the gap if the pointer x lies between
        // 22 px left of the gap's left slot and 22 px right of its right slot. The gap then moves
        // to where the pair came from. Otherwise the pair's types go back to their source slots.
        if (pressedKey == 11 || pressedKey == 5 || (Game.pointerReleased && pauseH != -1)) {
            dirty = true;

            int pointX = Game.pointerX;
            if (pointX > buttonsA[pauseMax].posX - 22 && pointX < buttonsA[pauseStep].posX + 22) {
                buttonsA[pauseMax].type = buttonsA[10].type;
                buttonsA[pauseStep].type = buttonsA[11].type;

                buttonsA[pauseAlpha].type = 0;
                buttonsA[pauseTimer].type = 0;

                pauseMax = pauseAlpha;
                pauseStep = pauseTimer;
            } else {
                buttonsA[pauseAlpha].type = buttonsA[10].type;
                buttonsA[pauseTimer].type = buttonsA[11].type;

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

            // The carried copies are emptied so drawGrid shows nothing extra once pauseH is -1.
            buttonsA[10].type = 0;
            buttonsA[11].type = 0;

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
            Game.touchedArea = null;
        }
    }

	/**
	 * Draws the 12 pair tokens, and slots 10 and 11 only while a pair is held. Type 0 uses frame
	 * 2, type 1 frame 0 and type 2 frame 1. Any other type reuses the frame chosen for the
	 * previous token drawn.
	 */
	private static void drawGrid() {
        int kind = 0;
        for (int index = 0; index < 12; index++) {
            if (pauseH != -1 || (index != 10 && index != 11)) {
                if (buttonsA[index].type == 0) {
                    kind = 2;
                }
                if (buttonsA[index].type == 1) {
                    kind = 0;
                }
                if (buttonsA[index].type == 2) {
                    kind = 1;
                }
                buttonsA[index].sprite.sheet.drawFrame(Game.graphics, kind, buttonsA[index].posX, buttonsA[index].posY, 0);
            }
        }

        Game.addDirtyRect(161, 130, 220, 100);
    }

	/**
	 * Places pauseToken slots at x = pauseIndex + pauseStart * index, y 240, with types from
	 * slideStarts[patternRow]. pauseLimit ends as the last index with type 0. Sprites are
	 * positioned only for non-empty slots, and the move counter and slide state are reset.
	 */
	private static void initLevelSlots() {
        for (int index = 0; index < pauseToken; index++) {
            buttonsA[index].posX = pauseIndex + pauseStart * index;
            buttonsA[index].posY = 240;
            buttonsA[index].serial = index;
            buttonsA[index].type = LevelData.slideStarts[patternRow][index];
            if (buttonsA[index].type == 0) {
                pauseLimit = index;
            }
            buttonsA[index].state = 0;

            if (buttonsA[index].type != 0) {
                buttonsA[index].sprite.setAnimation(0, -1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
            }
        }

        pauseDelay = -1;
        sfxId = 0;
        dirty = false;
        moveCount3 = 0;
    }

	private static void updateMoves() {
        int index;
        boolean matched;

        if (Game.touchedArea != null && Game.touchedArea.id == 345) {
            // After 99 moves a touch only sets flashing and is consumed.
            if (moveCount3 >= 99) {
                flashing = true;
                Game.touchedArea = null;
                return;
            }

            if (Game.pointerReleased && pauseDelay == -1) {
                int pointX = Game.pointerX;
                int pointY = Game.pointerY;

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
                if (Game.abs(pauseLimit - pauseDelay) > 2 || pauseDelay == pauseLimit) {
                    buttonsA[pauseDelay].state = 1;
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
                    buttonsA[pauseDelay].state = 3;
                } else if (sfxId > 0) {
                    buttonsA[pauseDelay].state = 2;
                }

                // The moving token's type is held in pauseCount while its slot is blanked, so the
                // target check cannot match mid-slide.
                pauseCount = buttonsA[pauseDelay].type;
                buttonsA[pauseDelay].type = 0;

                moveCount3++;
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
            Game.touchedArea = null;
        }

        // Each frame the sprite advances by sfxId and plays animation 2 or 3 once. When the
        // animation finishes, the type lands in the empty slot and the vacated slot becomes the
        // new empty slot.
        if (pauseDelay != -1) {
            switch (buttonsA[pauseDelay].state) {
                case 2:
                case 3:
                    musicId += sfxId;

                    buttonsA[pauseDelay].sprite.setAnimation(buttonsA[pauseDelay].state == 3 ? 3 : 2, 1);
                    buttonsA[pauseDelay].sprite.setPosition(musicId, sfxVolume);
                    buttonsA[pauseDelay].sprite.update(Game.frameDelta);

                    if (buttonsA[pauseDelay].sprite.isFinished()) {
                        buttonsA[pauseLimit].type = pauseCount;
                        buttonsA[pauseDelay].type = 0;

                        buttonsA[pauseLimit].state = 0;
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
            if (buttonsA[index].state == 0) {
                buttonsA[index].sprite.setAnimation(0, 1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
                buttonsA[index].sprite.update(Game.frameDelta);
            } else if (buttonsA[index].state == 1) {
                buttonsA[index].sprite.setAnimation(1, 1);
                buttonsA[index].sprite.setPosition(buttonsA[index].posX, buttonsA[index].posY);
                buttonsA[index].sprite.update(Game.frameDelta);

                if (buttonsA[index].sprite.isFinished()) {
                    buttonsA[index].state = 0;
                }
            }
        }

        // The row matches only if every slot type equals slideTargets[patternRow]; with pauseToken
        // 0 it matches at once.
        index = 0;
        while (true) {
            if (index >= pauseToken) {
                matched = true;
                break;
            }
            if (buttonsA[index].type != LevelData.slideTargets[patternRow][index]) {
                matched = false;
                break;
            }
            index++;
        }

        if (matched) {
            phase = 8;
            busy = true;
            done = true;
            ducking = false;
            blinking = false;
            Game.touchedArea = null;
            Game.fullRepaint = true;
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
            if (LevelData.slideTargets[patternRow][index] == 0) {
                buttonsA[index].sprite.sheet.setPalette(0);
                buttonsA[index].sprite.sheet.drawFrame(Game.graphics, 30, buttonsA[index].posX, buttonsA[index].posY + 19, 0);
            } else {
                if (LevelData.slideTargets[patternRow][index] == 1) {
                    buttonsA[index].sprite.sheet.setPalette(0);
                } else if (LevelData.slideTargets[patternRow][index] == 2) {
                    buttonsA[index].sprite.sheet.setPalette(1);
                } else if (LevelData.slideTargets[patternRow][index] == 3) {
                    buttonsA[index].sprite.sheet.setPalette(2);
                } else if (LevelData.slideTargets[patternRow][index] == 4) {
                    buttonsA[index].sprite.sheet.setPalette(3);
                } else if (LevelData.slideTargets[patternRow][index] == 5) {
                    buttonsA[index].sprite.sheet.setPalette(4);
                } else if (LevelData.slideTargets[patternRow][index] == 6) {
                    buttonsA[index].sprite.sheet.setPalette(5);
                }
                buttonsA[index].sprite.sheet.drawFrame(Game.graphics, 29, buttonsA[index].posX, buttonsA[index].posY + 19, 0);
            }
        }

        for (int index = 0; index < pauseToken; index++) {
            if (buttonsA[index].type == 1) {
                buttonsA[index].sprite.sheet.setPalette(0);
            } else if (buttonsA[index].type == 2) {
                buttonsA[index].sprite.sheet.setPalette(1);
            } else if (buttonsA[index].type == 3) {
                buttonsA[index].sprite.sheet.setPalette(2);
            } else if (buttonsA[index].type == 4) {
                buttonsA[index].sprite.sheet.setPalette(3);
            } else if (buttonsA[index].type == 5) {
                buttonsA[index].sprite.sheet.setPalette(4);
            } else if (buttonsA[index].type == 6) {
                buttonsA[index].sprite.sheet.setPalette(5);
            }

            if (buttonsA[index].type != 0) {
                buttonsA[index].sprite.draw();
            }
        }

        if (pauseDelay != -1) {
            if (pauseCount == 1) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(0);
            } else if (pauseCount == 2) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(1);
            } else if (pauseCount == 3) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(2);
            } else if (pauseCount == 4) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(3);
            } else if (pauseCount == 5) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(4);
            } else if (pauseCount == 6) {
                buttonsA[pauseDelay].sprite.sheet.setPalette(5);
            }

            buttonsA[pauseDelay].sprite.draw();
        }

        drawCounter(moveCount3, 140, 475, 67);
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
            buttonsA[index].type = chainLength - 1 - index;
        }

        // Links each token's nextInLane to the one below it and prevInLane to the one above,
        // leaving null at both ends.
        for (int index = 0; index < chainLength; index++) {
            if (index == 0) {
                buttonsA[index].nextInLane = null;
            } else {
                buttonsA[index].nextInLane = buttonsA[index - 1];
                buttonsA[index - 1].prevInLane = buttonsA[index];
            }

            if (index == chainLength - 1) {
                buttonsA[index].prevInLane = null;
            } else {
                buttonsA[index].prevInLane = buttonsA[index + 1];
                buttonsA[index + 1].nextInLane = buttonsA[index];
            }
        }

        // Only entries 0 and 3 start in use, holding the bottom index 0 and the top index
        // chainLength - 1; the rest are -1.
        chainStarts = new int[6];
        chainStarts[0] = 0;
        chainStarts[1] = -1;
        chainStarts[2] = -1;
        chainStarts[3] = chainLength - 1;
        chainStarts[4] = -1;
        chainStarts[5] = -1;

        dirty = false;
        activeUnit = -1;
        selectedColumn = -1;
        moveCount3 = 0;
    }
}
