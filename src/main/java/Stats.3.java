// Static state and per-frame logic of the puzzle screens.
final class Stats implements LevelData {
    /**
     * Set to 8 when a puzzle is solved, answered through button 303 or skipped, and to 4 (with
     * subState) once the animation started by button 202 finishes.
     */
    private static int          screenState;
    private static int          subState;
    /**
     * Picks which buttons the first-run block registers and which per-frame branch runs; 20, 26
     * and 30 have no case in either switch, so those values register only the shared buttons and
     * run no puzzle logic.
     */
    private static int          gameLevel;
    /**
     * Compared with 34 and 23 in puzzle 1 to decide whether dropAnim advances, and used as the row
     * of LevelData.entityRecords checked before button 303 may start its animation.
     */
    public static int           level;
    /**
     * Amount the first jug, and in variant 0 also the second jug, must hold for puzzle 4 to count
     * as solved.
     */
    private static int          laneCount;
    private static boolean      sceneReady;
    private static boolean      resultStarted;
    /**
     * Compared against overlayState - 2 + 1 when the button-305 animation ends; overlayState is 2
     * at that point, so canSpawnEnemy becomes true only while bonusCode is below 1.
     */
    private static int          bonusCode;
    /**
     * Indexed by piece, option, jug or block number depending on the puzzle; in puzzle 5 entry
     * block + blockCount is the target that block must be placed on.
     */
    private static Sprite[]     sprites;
    /**
     * Set to animation 4 at 120,307 on every first run and advanced each frame while no overlay is
     * active.
     */
    private static Animator     bossHpBar;
    /**
     * Created when button 202 is pressed; when it finishes, the screen switches to state 4 and the
     * scene is reset.
     */
    private static Animator     showPanelFailBtnImg;
    /**
     * Created when button 303 is accepted; when it finishes, the answer is recorded and the screen
     * moves to state 8.
     */
    public static Animator      debugBtnImg;
    /**
     * Created when button 304 is pressed; puzzles 2, 3, 4, 5 and 8 wait for it to finish before
     * calling their reset method.
     */
    private static Animator     transition;
    /**
     * Created when button 305 is pressed; when it finishes, overlayState becomes 2, so later
     * frames run updateOverlay instead of the puzzle.
     */
    private static Animator     resetFailBtnImg;
    private static boolean      resultPending;
    private static boolean      skipRequested;
    private static boolean      showPanelFailBtn;
    /**
     * True from the press of button 304 until the owning puzzle sees the transition finish and
     * resets; it also blocks a second 304 press from restarting the animation.
     */
    private static boolean      transitionPending;
    /**
     * Guards button 303 against being accepted twice while its animation runs; cleared when that
     * animation finishes.
     */
    public static boolean       debugMode;
    private static boolean      inputLocked;
    /**
     * Guards button 305 against restarting its animation; cleared when the animation finishes.
     */
    private static boolean      hintPressed;
    private static boolean      menuLocked;
    /**
     * When set, the first-run block registers button 305 at 120,307.
     */
    private static boolean      hintButtonVisible;
    /**
     * When set, the first-run block registers button 304 at 315,302.
     */
    private static boolean      showConditionBtn;
    /**
     * When set, the first-run block registers button 303 at 538,302.
     */
    private static boolean      showConditionBtn2;
    /**
     * Starts true; puzzle 2 sets it again whenever a piece is picked up, dropped or restored after
     * a transition.
     */
    public static boolean       needsRedraw = true;
    private static int          sceneTimer;
    private static int          sceneStep;
    private static int          sceneScore;
    private static int          sceneLimit;
    private static int          sceneBonus;
    /**
     * Whether the current puzzle has input worth submitting; button 303 is ignored while this is
     * false.
     */
    private static boolean      dirty;
    /**
     * One-shot request, consumed on the next first run, to reset frameCounter and move the cursor
     * to 113,47.
     */
    private static boolean      backFromExitPanel;
    private static int          cursorX;
    private static int          cursorY;
    /**
     * Counts frames handled by the puzzle logic; frames diverted to updateOverlay are not counted.
     */
    private static int          frameCounter;
    /**
     * Number typed in puzzle 1 input mode 0, built one decimal digit at a time.
     */
    private static int          expectedValue;
    /**
     * Digits of a four-digit hour and minute entry in puzzle 1 input mode 1, hours in slots 0 and
     * 1, minutes in slots 2 and 3.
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
    private static Animator     extraAnim;
    private static boolean      backFromExitPanel2;
    private static boolean      extraAnimActive;
    private static boolean      canSpawnEnemy;
    /**
     * Any non-zero value hands the whole frame to updateOverlay, skipping button registration and
     * puzzle logic.
     */
    public static int           overlayState;
    private static int          bossMaxHp;
    private static boolean      selected;
    private static boolean      hovering;
    private static int          bossPauseTimer;
    /**
     * Puzzle 1 entry style: 0 builds a plain number in expectedValue, 1 fills the time digits in
     * cellIndex.
     */
    private static int          inputMode;
    private static Animator     cursorAnim;
    private static Animator     dropAnim;
    /**
     * Frames a tapped digit has been held back in puzzle 1; the digit is entered on the fourth
     * frame.
     */
    private static int          stepsLeft;
    /**
     * Digit held back in puzzle 1 while Device.hasLamp is set, or -1 when none is pending.
     */
    private static int          cellHeight;
    /**
     * Digit to enter in puzzle 1 this frame, or -1 when no digit was given.
     */
    private static int          chosenIndex;
    private static int          pieceCount;
    /**
     * Head of the list of puzzle 2 pieces linked through prevInLane and nextInLane; the head is
     * hit-tested first, so it behaves as the topmost piece.
     */
    private static int          topPiece;
    /**
     * Piece currently being dragged in puzzle 2, or -1 when none.
     */
    private static int          draggedPiece;
    /**
     * Last piece picked in puzzle 2; a tap on button 318 that misses every piece turns this piece
     * by 45 degrees.
     */
    private static int          selectedPiece;
    private static int          dragX;
    private static int          dragY;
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
    /**
     * Capacity of each jug as the pour logic uses it: a jug whose amount equals this value cannot
     * receive more.
     */
    private static int[]        enemyX;
    private static int          pourVariant;
    private static int          tappedJug;
    /**
     * Jug whose pour animation is playing; while it is not -1, taps no longer change tappedJug.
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
    /**
     * Most block picks counted in moveCount that puzzle 5 allows before it refuses a pick and
     * shows the warning.
     */
    private static int          moveLimit;
    private static int          draggedBlock;
    /**
     * Block dropped most recently in puzzle 5, or -1 after it snapped onto its target; picking a
     * different block changes moveCount.
     */
    private static int          lastBlock;
    private static int          previousBlock;
    private static int          moveCount;
    /**
     * Set to 100 with bonusStep set to 40 and hasMoved set whenever a pour is made or a block
     * matches its target.
     */
    private static int          blinkTime;
    private static int          bonusStep;
    private static boolean      hasMoved;
    /**
     * Warning flag raised when a block pick goes over moveLimit; cleared after 21 frames.
     */
    private static boolean      doorOpen;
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
    private static int          panelX;
    private static int          panelY;
    /**
     * Piece chosen in puzzle 8 through buttons 321 to 325, stored as 4 to 8, or -1 when none.
     */
    private static int          lastIndex;
    /**
     * Top-left x and y of the five slot buttons in puzzle 8, one row per slot.
     */
    private static int[][]      pathMap;
    private static int          boardLeft2;
    private static int          boardTop;
    private static int          areaWidth;
    private static int          boardHeight;
    private static int          buttonX2;
    private static int          buttonY2;
    private static int          menuSpacing;
    private static int          solvedDelay;
    private static int          bannerX;
    private static int          sideButtonCount;
    private static int          edgeButtonCount;
    private static int          fadeY;
    private static int          fadeW;
    private static int          fadeH;
    private static int[]        cellStates;
    /**
     * Seven-column grid of cell values for puzzle 25, filled from the two marker lists on each
     * first run.
     */
    private static int[]        boardCells;
    /**
     * Flat list of x,y pairs; pair i marks cell x + y * 7 of boardCells with i + 1.
     */
    private static int[]        firstMarkers;
    private static int[]        secondMarkers;
    /**
     * Five-column grid of slot values for puzzle 27, filled from slotMarkers on each first run.
     */
    private static int[]        slotCells;
    private static int[]        slotMarkers;
    private static int[]        slotFlags;
    private static int[]        slotMarks;
    private static int          shotLimit;
    private static int[]        tileStates;
    private static int[]        tileFlags;
    private static int[]        tileMarks;
    private static int          mapLayers;
    private static int          boardOriginX;
    private static int          boardOriginY;
    private static int          cellSize2;
    private static int          boardDimension;
    private static int          bestScore;

    /**
     * Runs one frame of the current puzzle screen. When no overlay is active it first registers
     * the buttons for the shared controls and for gameLevel (once per Device.isFirstRun), then
     * runs that puzzle's input and state logic, which changes the static fields above. After that,
     * a press on one of the shared buttons 304, 202, 303 or 305 starts an Animator, and the effect
     * of that button is applied only on the frame its animation reports it has finished. Many
     * paths set Device.isFirstRun again, so the next frame rebuilds the button list from the new
     * state.
     */
    private static void updateScene() {
        if (overlayState != 0) {
            updateOverlay();
            return ;
        }
        if (extraAnimActive && extraAnim != null) {
            extraAnim.update(Device.frameDelta);
        }
        // The button list is rebuilt only when Device.isFirstRun is set; it is cleared at the end
        // of this block and set again by every path that ends, resets or leaves a puzzle.
        if (Device.isFirstRun) {
            Device.configureButtons(2, -3, false);
            Device.clearButtons();

            // Buttons every puzzle gets: a full-screen area with id 213 and a corner area with id
            // 311, which the skip counter at the end of this method reacts to.
            Device.addButton(0, 0, 640, 360, 213);
            Device.addButton(560, 0, 80, 80, 311);

            // The optional shared buttons appear only while their visibility flag is set; their
            // presses are handled after the per-puzzle switch.
            if (hintButtonVisible) {
                Device.addButton(120, 307, 135, 45, 305);
            }

            if (showConditionBtn) {
                Device.addButton(315, 302, 75, 70, 304);
            }

            if (showConditionBtn2) {
                Device.addButton(538, 302, 95, 70, 303);
            }
            bossHpBar.setAnimation(4, -1);
            bossHpBar.setPosition(120, 307);
            // Id 202 starts the leave-panel animation; both 201 and 202 are at or above 201, which
            // puzzle 1 treats as not a digit.
            Device.addButton(0, 0, 105, 60, 201);
            Device.addButton(0, 300, 105, 60, 202);

            if (backFromExitPanel) {
                frameCounter = 0;
                cursorX = 113;
                cursorY = 47;
                backFromExitPanel = false;
            }

            // Registers the puzzle-specific buttons; puzzles that reset their board here do so on
            // every rebuild, not only on the first entry.
            switch (gameLevel) {
            case 1: {
                Device.addButton(489, 102, 75, 45, 304);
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
                    Device.addButton(x + offset, y + 0, 60, 60, digit);
                    digit++;
                }
                break;
            }

            case 2:
                // Board area 315 starts at 63,66; the per-frame code subtracts those same values
                // from touch coordinates to get board coordinates. Id 318 is the rotate area.
                Device.addButton(63, 66, 578, 242, 315);
                Device.addButton(8, 67, 51, 51, 318);
                break;

            case 3:
                // Ids 332 + option match only 332 to 335 in the per-frame code, so at most four
                // options respond to taps. The 250 by 50 rectangle used for levelFlag 2 is the
                // same one the deselect test checks.
                optionAnimation = 2;
                for (int option = 0; option < optionCount; ++option) {
                    switch (levelFlag) {
                        case 0:
                            Device.addButton(sprites[option].baseX - 30 - 30, sprites[option].baseY, 60, 60, option + 332);
                            break;

                        case 1:
                            Device.addButton(sprites[option].baseX - 30, sprites[option].baseY, 185, 170, option + 332);
                            break;

                        case 2:
                            Device.addButton(sprites[option].baseX - 22, sprites[option].baseY, 250, 50, option + 332);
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
                Device.addButton(LevelData.menuPositions[0][0] - 41, LevelData.menuPositions[0][1] - 90, 82, 180, 312);
                Device.addButton(LevelData.menuPositions[1][0] - 41, LevelData.menuPositions[1][1] - 90, 82, 180, 313);
                Device.addButton(LevelData.menuPositions[2][0] - 41, LevelData.menuPositions[2][1] - 90, 82, 180, 314);
                break;

            case 5:
                // Board area 315 starts at 2,82, the offset the block code subtracts from touches.
                // The optional buttons and 202 are added here as well.
                Device.addButton(2, 82, 810, 224, 315);
                if (hintButtonVisible) {
                    Device.addButton(120, 307, 135, 45, 305);
                }

                if (showConditionBtn) {
                    Device.addButton(315, 302, 75, 70, 304);
                }

                if (showConditionBtn2) {
                    Device.addButton(538, 302, 95, 70, 303);
                }

                Device.addButton(0, 300, 105, 60, 202);
                break;

            case 6:
                Device.addButton(sprites[4].baseX - 39, sprites[4].baseY - 39, 78, 60, 319);
                break;

            case 7:
                Device.addButton(400, 70, 350, 250, 320);
                break;


            case 8:
                Device.addButton(420, 90, 58, 48, 321);
                Device.addButton(420, 146, 58, 48, 322);
                Device.addButton(420, 202, 58, 48, 323);
                Device.addButton(510, 120, 58, 48, 324);
                Device.addButton(510, 176, 58, 48, 325);
                // Ids 321 to 325 choose a piece and ids 326 to 330 are the five 58-pixel slots
                // placed at the pathMap coordinates.
                Device.addButton(pathMap[0][0], pathMap[0][1], 58, 58, 326);
                Device.addButton(pathMap[1][0], pathMap[1][1], 58, 58, 327);
                Device.addButton(pathMap[2][0], pathMap[2][1], 58, 58, 328);
                Device.addButton(pathMap[3][0], pathMap[3][1], 58, 58, 329);
                Device.addButton(pathMap[4][0], pathMap[4][1], 58, 58, 330);
                break;

            case 9:
                // Puzzles 9, 17, 19 and 32 share this layout: board area 337 and a square button
                // 359 whose side is menuSpacing.
                Device.addButton(boardLeft2, boardTop, areaWidth, boardHeight, 337);
                Device.addButton(buttonX2, buttonY2, menuSpacing, menuSpacing, 359);
                break;

            case 10:
                Device.addButton(140, 63, 105, 246, 341);
                Device.addButton(252, 63, 105, 246, 342);
                Device.addButton(364, 63, 105, 246, 343);
                break;

            case 11:
                // A 5 by 5 grid of 45-pixel cells with ids 0 to 24 in row order; for example i = 7
                // gives column 2, row 1, so the button is at 270,112.
                for (int i = 0; i < 25; ++i) {
                    Device.addButton(180 + i % 5 * 45, 67 + i / 5 * 45, 45, 45, i);
                }
                break;

            case 12:
                Device.addButton(450, 10, 150, 50, 339);
                Device.addButton(450, 300, 150, 50, 340);
                Device.addButton(70, 65, 350, 350, 338);
                Device.addButton(450, 140, 150, 80, 341);
                break;

            case 13:
                Device.addButton(161, 130, 220, 100, 336);
                break;

            case 14:
                // The first sideButtonCount buttons form a column at x 180 starting at y 126, and
                // the rest form a row at y 82 starting at x 224, each 44 pixels apart; with
                // sideButtonCount 3, i = 4 is at 268,82.
                for (int i = 0; i < edgeButtonCount; ++i) {
                    int x, y;
                    if (i < sideButtonCount) {
                        x    = 180;
                        y = 126 + i * 44;
                    } else {
                        x = 224 + (i - sideButtonCount) * 44;
                        y   = 82;
                    }

                    Device.addButton(x, y, 44, 44, i);
                }
                break;

            case 15:
                Device.addButton(82, 67, 450, 240, 331);
                break;

            case 16:
                Device.addButton(90, 60, 306, 270, 344);
                break;

            case 17:
                Device.addButton(boardLeft2, boardTop, areaWidth, boardHeight, 337);
                Device.addButton(buttonX2, buttonY2, menuSpacing, menuSpacing, 359);
                break;

            case 18:
                Device.addButton(bannerX, 113, 540, 150, 345);
                break;

            case 19:
                Device.addButton(boardLeft2, boardTop, areaWidth, boardHeight, 337);
                Device.addButton(buttonX2, buttonY2, menuSpacing, menuSpacing, 359);
                break;

            case 21:
                // The cell states are cleared on every rebuild, so returning from any reset or
                // panel restarts this board.
                Device.addButton(120, 120, 400, 400, 344);
                for (int i = 0; i < cellStates.length; ++i) {
                    cellStates[i] = 0;
                }
                break;

            case 22:
                Device.addButton(panelX, 111, 465, 150, 346);
                break;

            case 23:
                Device.addButton(225, 97, 180, 180, 350);
                break;

            case 24:
                // A fadeY by fadeY grid of 45-pixel cells whose top-left corner is fadeW,fadeH;
                // with fadeY 4, i = 5 is column 1, row 1.
                for (int i = 0; i < fadeY * fadeY; ++i) {
                    Device.addButton(fadeW +
                            i % fadeY * 45,
                            fadeH +
                            i / fadeY * 45, 45, 45, i);
                }
                break;

            case 25:
                // The board is cleared, then each marker pair is written into the 7-wide grid.
                // With three pairs, the first list yields values 1 to 3 and the second 4 to 6; for
                // example a first pair of 2,3 sets cell 2 + 3 * 7 = 23 to 1.
                Device.addButton(75, 70, 495, 247, 344);
                for (int i = 0; i < boardCells.length; ++i) {
                    boardCells[i] = 0;
                }
                for (int i = 0; i < firstMarkers.length / 2; ++i) {
                    boardCells[firstMarkers[i << 1] + firstMarkers[(i << 1) + 1] * 7] = i + 1;
                    boardCells[secondMarkers[i << 1] + secondMarkers[(i << 1) + 1] * 7] = i + 4;
                }
                solvedDelay = 0;
                break;

            case 27:
                Device.addButton(100, 120, 400, 400, 344);
                // Only the first four entries of each slot array are cleared before the markers
                // are placed on the 5-wide grid.
                for (int i = 0; i < 4; ++i) {
                    slotCells[i] = 0;
                    slotFlags[i] = 0;
                    slotMarks[i] = 0;
                }
                for (int i = 0; i < slotMarkers.length / 2; ++i) {
                    slotCells[slotMarkers[i << 1] + slotMarkers[(i << 1) + 1] * 5] = i + 1;
                }
                shotLimit = 4;
                break;

            case 28:
                Device.addButton(100, 120, 400, 400, 344);
                for (int i = 0; i < 4; ++i) {
                    tileStates[i] = 0;
                    tileFlags[i] = 0;
                    tileMarks[i] = 0;
                }
                mapLayers = 4;
                break;

            case 29:
                Device.addButton(90, 37, 330, 270, 344);
                break;

            case 31:
                // The board button is shifted by cellSize2 - 18 from the origin and is
                // boardDimension cells wide; with cellSize2 40 and boardDimension 5 it spans 200
                // by 200 starting 22 pixels in.
                Device.addButton(boardOriginX + cellSize2 - 18, boardOriginY + cellSize2 - 18, boardDimension * cellSize2, boardDimension * cellSize2, 353);
                break;

            case 32:
                Device.addButton(boardLeft2, boardTop, areaWidth, boardHeight, 337);
                Device.addButton(buttonX2, buttonY2, menuSpacing, menuSpacing, 359);
                break;

            case 33:
                Device.addButton(0, 60, 375, 262, 357);
                bestScore = 0;
                break;

            case 34:
                Device.addButton(0, 60, 640, 262, 358);
                break;

            default:
                break;
            }
            // Clearing the flag here keeps the buttons from being rebuilt every frame.
            Device.isFirstRun = false;
        }
        if (overlayState == 0) {
            bossHpBar.update(Device.frameDelta);
        }
        frameCounter++;
        // A break to l3 leaves only this switch; the shared-button handling after it still runs in
        // the same frame.
        l3:
        switch (gameLevel) {
        case 1: {
            cursorAnim.update(Device.frameDelta);

            if ((level == 34 || level == 23) &&
                    dropAnim != null) {
                dropAnim.update(Device.frameDelta);
            }

            int releasedKey;
            // Released keys 6 to 15 give digits 0 to 9 and any other key gives -1; for example key
            // 9 gives 3. A button press handled below can override this.
            chosenIndex = (releasedKey = Device.findReleasedKey()) == 6 ? 0 :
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
            // already pending. Device.hasLamp being set keeps the entry code below from using
            // chosenIndex until the hold ends.
            if (Device.hasBoots &&
                    (Device.activeButton != null && Device.activeButton.id < 201) &&
                    !Device.hasLamp &&
                    stepsLeft == 0 &&

                    cellHeight == -1) {
                Device.hasLamp = true;
                cellHeight           = chosenIndex = Device.activeButton.id;
                Device.resetFlags();
            } else if (Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id >= 201) {
                chosenIndex = -1;
            }

            // A tapped digit is held back for a few frames before it is entered
            if (Device.hasLamp) {
                // stepsLeft counts 1, 2, 3 and reaches 4 on the fourth frame, when the held digit
                // becomes chosenIndex and is entered this same frame.
                if (++stepsLeft > 3) {
                    Device.hasLamp = false;
                    chosenIndex        = cellHeight;
                    cellHeight          = -1;
                    stepsLeft      = 0;
                }
            }
            // Button 304 deletes the last digit: in mode 0, 472 becomes 47; in mode 1 the last
            // time slot is zeroed. With no digits entered the button is left active, so the shared
            // handling below starts the 304 transition instead.
            if (Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 304) {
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
                    Device.activeButton = null;
                }
            }
            switch (inputMode) {
            case 0:
                // Digits are appended until lastScore is reached. A zero is refused while the
                // number is still 0, so no leading zero is stored. With lastScore 3, the keys 4,
                // 7, 2 give 472, and a further 5 replaces the last digit, giving 475.
                if (chosenCount < lastScore) {
                    if (chosenIndex != -1 &&
                            !Device.hasLamp &&
                            (chosenIndex != 0 || expectedValue != 0)) {
                        expectedValue = expectedValue * 10 + chosenIndex;
                        chosenCount++;
                    }
                } else if (chosenIndex != -1 &&
                        !Device.hasLamp) {
                    expectedValue = expectedValue / 10 * 10 + chosenIndex;
                }
                break;

            case 1:
                if (chosenCount < lastScore) {
                    if (chosenIndex != -1 &&
                            !Device.hasLamp) {
                        // Reject digits that would make an hour of 24 or more or minutes of 60 or more
                        if (chosenCount == 0 && chosenIndex * 10 >= 24 ||
                                chosenCount == 1 && cellIndex[0] * 10 + chosenIndex >= 24 ||
                                chosenCount == 2 && chosenIndex * 10 >= 60) {
                            // A rejected digit ends the frame's puzzle logic here, leaving
                            // chosenCount, the cursor and dirty unchanged. For example, a first
                            // digit 3 (30), a 2 followed by 5 (25) or a third digit 7 (70) is
                            // refused.
                            break l3;
                        }
                        cellIndex[chosenCount] = chosenIndex;
                        chosenCount++;
                    }
                } else if (chosenIndex != -1 &&
                        !Device.hasLamp) {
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

                cursorAnim.setPosition(348 + cursorSlot * 30, 109);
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
            if (Device.activeButton != null && Device.activeButton.id == 315) {
                // On a press with nothing held, pieces are tried from topPiece along nextInLane,
                // using each sprite's serial as its index. The first piece whose hit box, offset
                // from its base by the hitBoxes x and y and sized by its width and height,
                // contains the point is picked; edges count as inside.
                if (Device.dialogOpen2 && draggedPiece == -1) {
                    int touchX   = Device.pressX;
                    int touchY   = Device.hintCount;
                    // Device.hintCount is the y paired with Device.pressX here; both are shifted
                    // by the board button's origin.
                    int boardX = touchX - 63;
                    int boardY = touchY - 66;
                    int nextPiece;
                    for (int piece = topPiece; piece != -1; piece = nextPiece) {
                        nextPiece = -1;
                        if (sprites[piece].baseX + LevelData.hitBoxes[piece][0] > boardX || boardX > sprites[piece].baseX + LevelData.hitBoxes[piece][0] + LevelData.hitBoxes[piece][2] || sprites[piece].baseY + LevelData.hitBoxes[piece][1] > boardY || boardY > sprites[piece].baseY + LevelData.hitBoxes[piece][1] + LevelData.hitBoxes[piece][3]) {
                            if (sprites[piece].nextInLane != null) {
                                nextPiece = sprites[piece].nextInLane.serial;
                            }
                            continue;
                        }
                        // A type 7 piece under the touch stops the search without picking
                        // anything, so pieces below it cannot be taken.
                        if (sprites[piece].type == 7) {
                            break;
                        }
                        needsRedraw = true;
                        draggedPiece = piece;
                        selectedPiece = piece;
                        // Move the touched piece to the top of the stack
                        if (sprites[piece].prevInLane != null) {
                            // Unlinks the piece from its neighbours and pushes it in front of the
                            // old head; a piece that is already at the head has no prevInLane and
                            // is left where it is.
                            if (sprites[piece].nextInLane != null) {
                                sprites[piece].prevInLane.nextInLane = sprites[piece].nextInLane;
                                sprites[piece].nextInLane.prevInLane = sprites[piece].prevInLane;
                            } else {
                                sprites[piece].prevInLane.nextInLane = null;
                            }

                            sprites[piece].nextInLane = sprites[topPiece];
                            sprites[topPiece].prevInLane    = sprites[piece];
                            sprites[piece].prevInLane    = null;
                            topPiece                   = piece;
                        }
                        break;
                    }
                    // The drag origin is recorded even when the press hit no piece.
                    dragX = boardX;
                    dragY = boardY;
                } else if (Device.hasBow && draggedPiece != -1) {
                    int touchX   = Device.offsetX;
                    int touchY   = Device.offsetY;
                    int boardX = touchX - 63;
                    int boardY = touchY - 66;
                    int pieceType;
                    // While dragging, x is limited to 11..541 for types 0, 4 and 5; other types
                    // are limited to 11..556 minus 30 for type 1, 18 for type 6 or 33 otherwise,
                    // so type 1 stops at 526.
                    if ((pieceType = sprites[draggedPiece].type) != 0 && pieceType !=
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

                    sprites[draggedPiece].baseX = boardX;
                    sprites[draggedPiece].baseY = boardY;
                    dragX       = boardX;
                    dragY = boardY;
                } else if (Device.hasBoots && draggedPiece != -1) {
                    int touchX   = Device.offsetX;
                    int touchY   = Device.offsetY;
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
                    if (Device.absValue(Device.offsetX - Device.pressX) < 7 &&
                            Device.absValue(Device.offsetY - Device.hintCount) < 7) {
                        boardX = sprites[draggedPiece].baseX;
                        boardY = sprites[draggedPiece].baseY;
                    } else {
                        sprites[draggedPiece].baseX = boardX;
                        sprites[draggedPiece].baseY = boardY - 30;
                    }
                    dragX       = boardX;
                    dragY = boardY;
                    selectedPiece     = draggedPiece;
                    draggedPiece         = -1;
                    needsRedraw = true;
                }

            } else if (Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 318) {
                // Uses the same topmost-first search as the board press, but also notes whether
                // any piece, including a blocking type 7, was under the touch.
                boolean pieceHit = false;
                int touchX   = Device.pressX;
                int touchY   = Device.hintCount;
                int boardX = touchX - 63;
                int boardY = touchY - 66;
                int nextPiece;
                for (int piece = topPiece; piece != -1; piece = nextPiece) {
                    nextPiece = -1;
                    if (sprites[piece].baseX + LevelData.hitBoxes[piece][0] > boardX || boardX > sprites[piece].baseX + LevelData.hitBoxes[piece][0] + LevelData.hitBoxes[piece][2] || sprites[piece].baseY + LevelData.hitBoxes[piece][1] > boardY || boardY > sprites[piece].baseY + LevelData.hitBoxes[piece][1] + LevelData.hitBoxes[piece][3]) {
                        if (sprites[piece].nextInLane != null) {
                            nextPiece = sprites[piece].nextInLane.serial;
                        }
                        continue;
                    }
                    pieceHit         = true;
                    if (sprites[piece].type == 7) {
                        break;
                    }
                    draggedPiece   = piece;
                    selectedPiece = piece;
                    if (sprites[piece].prevInLane != null) {
                        if (sprites[piece].nextInLane != null) {
                            sprites[piece].prevInLane.nextInLane = sprites[piece].nextInLane;
                            sprites[piece].nextInLane.prevInLane = sprites[piece].prevInLane;
                        } else {
                            sprites[piece].prevInLane.nextInLane = null;
                        }

                        sprites[piece].nextInLane = sprites[topPiece];
                        sprites[topPiece].prevInLane            = sprites[piece];
                        sprites[piece].prevInLane            = null;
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
                    (sprites[selectedPiece]).flags = ((sprites[selectedPiece]).flags + 45) % 360;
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
                resetPuzzle2();
                transitionPending = false;
                transition = null;
                Device.activeButton = null;

                needsRedraw = true;
            }
            break;

        case 3: {
            // Only the chosen option's animation advances.
            for (int option = 0; option < optionCount; ++option) {
                if (option == chosenOption) {
                    (sprites[option]).animation.update(Device.frameDelta);
                }
            }

            int pressedKey;

            // Keys 7 to 10 or buttons 332 to 335 choose options 0 to 3 and restart that option's
            // animation with optionAnimation. Only the first match in this chain is handled per
            // frame.
            if ((pressedKey = Device.findPressedKey()) == 7 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 332) {
                chosenOption = 0;
                (sprites[0]).animation.setAnimation(optionAnimation, 1);
                dirty = true;
                Device.activeButton = null;
            } else if (pressedKey == 8 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 333) {
                chosenOption = 1;
                (sprites[1]).animation.setAnimation(optionAnimation, 1);
                dirty = true;

                Device.activeButton = null;
            } else if (pressedKey == 9 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 334) {
                chosenOption = 2;
                (sprites[2]).animation.setAnimation(optionAnimation, 1);
                dirty = true;

                Device.activeButton = null;
            } else if (pressedKey == 10 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 335) {
                chosenOption = 3;
                (sprites[3]).animation.setAnimation(optionAnimation, 1);
                dirty = true;

                Device.activeButton = null;
            }

            // When levelFlag is 2, a touch inside another option's 250 by 50 area clears the
            // choice. A touch on the chosen option keeps it.
            if (chosenOption != -1) {
                for (int option = 0; option < optionCount;
                        ++option) {

                    if (Sprite.isTouchInRectIfActive(sprites[option].baseX - 22, sprites[option].baseY, 250, 50)) {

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
                resetPuzzle3();
                transitionPending = false;
                transition = null;
                Device.activeButton = null;

            }
            break;
        }

        case 4: {
            if (pouringJug != -1) {
                (sprites[pouringJug]).animation.update(Device.frameDelta);
            }

            int pressedKey;

            // Keys 7 to 9 or buttons 312 to 314 tap jugs 0 to 2; the tap is ignored once
            // pouringJug has been set.
            if ((pressedKey = Device.findPressedKey()) == 7 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 312) {
                if (pouringJug == -1) {
                    tappedJug = 0;
                }

                dirty = true;
                Device.activeButton = null;
            } else if (pressedKey == 8 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 313) {
                if (pouringJug == -1) {
                    tappedJug = 1;
                }

                dirty = true;
                Device.activeButton = null;
            } else if (pressedKey == 9 || Device.hasBoots &&
                    Device.activeButton != null &&
                    Device.activeButton.id == 314) {
                if (pouringJug == -1) {
                    tappedJug = 2;
                }

                dirty = true;
                Device.activeButton = null;
            }

            if (transitionPending &&
                    transition != null &&
                    transition.isFinished()) {
                resetPuzzle4();
                transitionPending = false;
                transition = null;
                Device.activeButton = null;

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
                    } else if (amounts[tappedJug] != enemyX[tappedJug]) {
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
                int freeSpace = enemyX[targetJug] - amounts[targetJug];
                if (amounts[liftedJug] <= freeSpace) {
                    amounts[targetJug] = amounts[targetJug] + amounts[liftedJug];
                    amounts[liftedJug]       = 0;
                } else {
                    amounts[targetJug] = enemyX[targetJug];
                    amounts[liftedJug] = amounts[liftedJug] - freeSpace;
                }
                pouringJug = liftedJug;
                // The pour animation sits 78 pixels beside the target, on its right and flipped
                // when the lifted jug has the higher index, at a height taken from
                // LevelData.thresholds for the target's capacity. Its animation number is 10 + the
                // pouring jug's capacity - 1.
                if (liftedJug > targetJug) {
                    (sprites[pouringJug]).animation.setPosition((LevelData.menuPositions[targetJug])[0] + 78, (LevelData.menuPositions[targetJug])[1] - LevelData.thresholds[enemyX[targetJug] -
                                1] - 12);

                    (sprites[pouringJug]).animation.flip = 1;
                } else {
                    (sprites[pouringJug]).animation.setPosition((LevelData.menuPositions[targetJug])[0] - 78, (LevelData.menuPositions[targetJug])[1] - LevelData.thresholds[enemyX[targetJug] -
                                1] - 12);

                    (sprites[pouringJug]).animation.flip = 0;
                }

                (sprites[pouringJug]).animation.setAnimation(10 + enemyX[pouringJug] - 1, 1);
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

            // The goal is both first jugs at laneCount when pourVariant is 0, or only the first
            // jug otherwise. solvedDelay counts only frames where the goal holds and is not
            // cleared here, so the puzzle ends on the 16th such frame.
            if (((pourVariant == 0 &&
                    amounts[0] == laneCount && amounts[1] == laneCount) || (pourVariant >
                    0 && amounts[0] == laneCount)) && ++solvedDelay > 15) {

                screenState = 8;
                resultPending = true;
                resultStarted = true;
                selected = false;
                hovering = false;
                Device.activeButton = null;
                Device.isFirstRun = true;
            }

            break;
        }

        case 5:
            if (Device.activeButton != null &&
                    Device.activeButton.id == 315) {
                // Blocks are tried in index order against the press shifted by the board origin
                // 2,82. flags 0 uses a 27 by 47 half-size and flags 2 uses 54 by 27; any other
                // flag keeps whatever size the previous block left, starting at 27 by 27.
                if (Device.dialogOpen2 && draggedBlock == -1) {
                    int touchX = Device.pressX;
                    int touchY = Device.hintCount;
                    int hitWidth = 27;
                    int hitHeight = 27;
                    for (int block = 0; block < blockCount; ++block) {
                        if ((sprites[block]).flags == 0) {
                            hitWidth = 27;
                            hitHeight = 47;
                        } else if ((sprites[block]).flags ==
                                2) {
                            hitWidth = 54;
                            hitHeight = 27;
                        }

                        if (Device.absValue((sprites[block]).baseX - (touchX - 2)) < hitWidth &&
                                Device.absValue((sprites[block]).baseY - (touchY - 82)) < hitHeight) {
                            // A type 1 block under the touch stops the search.
                            if ((sprites[block]).type == 1) {
                                break;
                            }
                            // Picking a block other than the last one dropped raises moveCount
                            // only if the block already matches its target in x, y and flags,
                            // which also sets the success feedback; otherwise the increment is
                            // undone.
                            if (lastBlock != block) {
                                moveCount++;
                                if ((sprites[block]).baseX == (sprites[block + blockCount]).baseX && (sprites[block])
                                        .baseY == (sprites[block + blockCount]).baseY && (sprites[block])
                                        .flags == (sprites[block + blockCount]).flags) {
                                    hasMoved = true;
                                    blinkTime    = 100;
                                    bonusStep        = 40;
                                } else {
                                    moveCount--;
                                }

                            }
                            // A pick within moveLimit starts the drag and applies the 22-pixel
                            // lift. Otherwise the warning is raised, the count is lowered again
                            // and the loop goes on to later blocks under the same point.
                            if (moveCount <= moveLimit) {
                                draggedBlock         = block;
                                highlightY = touchX - 2;
                                leverState       = touchY - 82;
                                listBottom        = 0;
                                comboCount        = 22;
                                break;
                            }
                            hasMoved = false;
                            if (!doorOpen) {
                                doorOpen = true;
                            }

                            warningTimer = 0;
                            moveCount--;
                        }
                    }
                } else if (Device.hasBow && draggedBlock != -1) {
                    int touchX = Device.offsetX;
                    int touchY = Device.offsetY;
                    int blockX = touchX - 2;
                    int blockY = touchY - 82;
                    // While dragging, x is limited to 788 on the right and to the edge (27, or 81
                    // when turned) minus 15 on the left, so an unturned block stops at 12. y is
                    // limited to 49..192 for flags 0, both ends including the 22-pixel lift.
                    int rotation = (sprites[draggedBlock]).flags;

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
                    if (Device.absValue(Device.offsetX - Device.pressX) < 13 &&
                            Device.absValue(Device.offsetY - Device.hintCount) < 13) {
                        blockX = (sprites[draggedBlock]).baseX;
                        blockY = (sprites[draggedBlock]).baseY;
                    }
                    (sprites[draggedBlock]).baseX = blockX;
                    (sprites[draggedBlock]).baseY = blockY;
                    highlightY        = blockX;
                    leverState                      = blockY;
                } else if (Device.hasBoots && draggedBlock != -1) {
                    int touchX = Device.offsetX;
                    int touchY = Device.offsetY;
                    int blockX = touchX - 2;
                    // On release the lift is removed, x is limited to 11 (or 63 when turned) and
                    // 788, and y to 27..170 for flags 0 or 0..211 otherwise; the block then
                    // becomes lastBlock.
                    int blockY = touchY - 82 - comboCount;
                    int rotation = sprites[draggedBlock].flags;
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

                    if (Device.absValue(Device.offsetX - Device.pressX) < 13 &&
                            Device.absValue(Device.offsetY - Device.hintCount) < 13) {
                        blockX = sprites[draggedBlock].baseX;
                        blockY = sprites[draggedBlock].baseY;
                    }
                    sprites[draggedBlock].baseX = blockX;
                    sprites[draggedBlock].baseY = blockY;
                    highlightY        = blockX;
                    leverState        = blockY;
                    previousBlock        = lastBlock;
                    lastBlock          = draggedBlock;
                    draggedBlock              = -1;
                    // Snap the block onto its target when dropped close enough with the right rotation
                    if (blockX < (sprites[lastBlock + blockCount]).baseX + 10 && blockX > (sprites[lastBlock + blockCount]).baseX - 10 &&
                            blockY      < (sprites[lastBlock + blockCount]).baseY + 10 && blockY      > (sprites[lastBlock + blockCount]).baseY - 10 && (sprites[lastBlock]).flags ==
                            (sprites[lastBlock + blockCount]).flags) {
                        (sprites[lastBlock]).baseX = (sprites[lastBlock +
                                blockCount]).baseX;

                        (sprites[lastBlock]).baseY = (sprites[lastBlock +
                                blockCount]).baseY;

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
            } else if (draggedBlock != -1 && (Device.hasBow || Device.hasBoots)) {
                // When the board button is no longer active during a drag, the point is limited to
                // x 27 (or 81) .. 788 and y 27..170. It is written to the block and the drag ends
                // only when Device.hasBoots is set.
                int touchX = Device.offsetX;
                int touchY = Device.offsetY;
                int blockX = touchX - 2;
                int blockY = touchY - 82 - comboCount;
                if (blockX <= ((sprites[draggedBlock]).flags != 0 ? 81 : 27)) {
                    blockX = (sprites[draggedBlock]).flags != 0 ? 81 : 27;
                } else if (blockX >= 788) {
                    blockX = 788;
                }

                if (blockY <= 27) {
                    blockY = 27;
                } else if (blockY >= 170) {
                    blockY = 170;
                }

                if (Device.hasBoots) {
                    (sprites[draggedBlock]).baseX = blockX;
                    (sprites[draggedBlock]).baseY = blockY;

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
                resetPuzzle5();
                transitionPending = false;
                transition = null;
                Device.activeButton = null;

            }
            // The warning is cleared on its 21st frame.
            if (doorOpen &&
                    ++warningTimer > 20) {
                doorOpen = false;
                warningTimer    = 0;
            }
            break;

        case 6:
            updatePuzzle6();
            break;

        case 7:
            updatePuzzle7();
            break;

        case 8:
            if (Device.hasBoots && Device.activeButton != null) {

                switch (Device.activeButton.id) {
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                    // Buttons 321 to 325 choose pieces 4 to 8; for example 323 gives 6.
                    lastIndex = Device.activeButton.id - 321 + 4;
                    Device.activeButton = null;
                    break;

                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    // Slot buttons 326 to 330 index slots 0 to 4. An empty slot takes the chosen
                    // piece and marks it used in zeroSlots5B; an occupied slot first frees the
                    // mark of the piece it held. With no piece chosen, break l3 skips the rest of
                    // the frame's puzzle logic, including the transition check.
                    if (lastIndex != -1) {
                        if (LevelData.zeroSlots5[Device.activeButton.id - 326] == 0) {
                            LevelData.zeroSlots5[Device.activeButton.id - 326] = lastIndex;

                            LevelData.zeroSlots5B[lastIndex - 4] = 1;
                        } else {
                            if (LevelData.zeroSlots5[Device.activeButton.id - 326] != 0) {
                                LevelData.zeroSlots5B[LevelData.zeroSlots5[Device.activeButton.id - 326] - 4] = 0;

                                LevelData.zeroSlots5[Device.activeButton.id - 326] = lastIndex;

                                LevelData.zeroSlots5B[lastIndex - 4] = 1;
                            }
                        }
                    } else {
                        break l3;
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
                resetPuzzle8();
                transitionPending = false;
                transition = null;
                Device.activeButton = null;

            }
            break;

        case 9:
            updatePuzzle9();
            break;

        case 10:
            updatePuzzle10();
            break;

        case 11:
            updatePuzzle11();
            break;

        case 12:
            updatePuzzle12();
            break;

        case 13:
            updatePuzzle13();
            break;

        case 14:
            updatePuzzle14();
            break;

        case 15:
            updatePuzzle15();
            break;

        case 16:
            updatePuzzle16();
            break;

        case 17:
            updatePuzzle17();
            break;

        case 18:
            updatePuzzle18();
            break;

        case 19:
            updatePuzzle19();
            break;

        case 21:
            updatePuzzle21();
            break;

        case 22:
            updatePuzzle22();
            break;

        case 23:
            updatePuzzle23();
            break;

        case 24:
            updatePuzzle24();
            break;

        case 25:
            updatePuzzle25();
            break;

        case 27:
            updatePuzzle27();
            break;

        case 28:
            updatePuzzle28();
            break;

        case 29:
            updatePuzzle29();
            break;

        case 31:
            updatePuzzle31();
            break;

        case 32:
            updatePuzzle32();
            break;

        case 33:
            updatePuzzle33();
            break;

        case 34:
            updatePuzzle34();
            break;

        default:
            break;
        }

        // Read after the puzzle logic, so the skip check below sees this frame's released key.
        int releasedKey = Device.findReleasedKey();

        // Only one shared button is accepted per frame, checked in the order 304, 202, 303, 305.
        // Each starts an Animator at its button's position, and none restarts while its own
        // animation is running. 303 also needs entityRecords[level][6] to be 0 and dirty to be
        // set.
        if (Device.hasBoots &&
                Device.activeButton != null &&
                Device.activeButton.id == 304 &&
                !transitionPending) {
            transitionPending = true;
            (transition = new Animator(Device.sprites2[76], 0, 0)).setAnimation(8, 1);

            transition.setPosition(315, 302);

            Device.resetFlags();
        } else if (Device.hasBoots &&
                Device.activeButton != null &&
                Device.activeButton.id == 202 &&
                !showPanelFailBtn) {
            showPanelFailBtn = true;
            (showPanelFailBtnImg = new Animator(Device.sprites2[76], 0, 0)).setAnimation(5, 1);

            showPanelFailBtnImg.setPosition(0, 302);

            Device.resetFlags();
        } else if (Device.hasBoots &&
                Device.activeButton != null &&
                Device.activeButton.id == 303 &&
                !debugMode &&
                LevelData.entityRecords[level][6] == 0 &&
                dirty) {
            debugMode = true;
            (debugBtnImg = new Animator(Device.sprites2[76], 0, 0)).setAnimation(7, 1);

            debugBtnImg.setPosition(538, 302);

            Device.resetFlags();
        } else if (Device.hasBoots &&
                Device.activeButton != null &&
                Device.activeButton.id == 305 &&
                !hintPressed) {
            hintPressed = true;
            (resetFailBtnImg = new Animator(Device.sprites2[76], 0, 0)).setAnimation(15, 1);

            resetFailBtnImg.setPosition(120, 307);

            Device.resetFlags();
        }

        // Each shared animation advances only while its flag is set; the checks below act on the
        // frame it finishes.
        if (transitionPending) {
            transition.update(Device.frameDelta);
        }
        if (showPanelFailBtn) {
            showPanelFailBtnImg.update(Device.frameDelta);
        }
        if (debugMode) {
            debugBtnImg.update(Device.frameDelta);
        }
        if (hintPressed) {
            resetFailBtnImg.update(Device.frameDelta);
        }
        if (showPanelFailBtn &&
                showPanelFailBtnImg != null &&
                showPanelFailBtnImg.isFinished()) {
            // Leaving through button 202 moves to screen and sub-state 4, resets the scene and
            // forces a rebuild.
            subState = 4;
            screenState      = 4;
            Device.activeButton = null;

            showPanelFailBtn   = false;
            showPanelFailBtnImg = null;
            Device.resetScene();
            Device.isFirstRun = true;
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

            Device.activeButton = null;

            Device.isFirstRun        = true;
            backFromExitPanel2 = true;
        }
        if (debugMode &&
                debugBtnImg != null &&
                debugBtnImg.isFinished()) {
            // Ends the puzzle as a submitted answer: the same state changes as a solve, plus
            // bossPauseTimer reset and Device.recordAnswer.
            screenState            = 8;
            resultPending          = true;
            resultStarted          = true;
            selected               = false;
            hovering               = false;
            bossPauseTimer         = 0;
            Device.recordAnswer();
            Device.activeButton = null;

            debugMode         = false;
            debugBtnImg       = null;
            Device.isFirstRun = true;
        }
        // Tapping the top-right corner six times with the cheat enabled skips the puzzle
        if (Device.cheatProgressC && releasedKey == 15 ||
                Device.hasBoots &&
                Device.activeButton != null &&
                Device.cheatProgressC &&
                Device.activeButton.id == 311) {

            // cheatTapCount goes above 5 on the sixth qualifying tap, which skips the puzzle and
            // starts counting again. Every qualifying tap also clears the active button and forces
            // a rebuild.
            if (++Device.cheatTapCount > 5) {
                Device.cheatTapCount = 0;
                skipRequested = true;
                screenState           = 8;
                resultPending         = true;
                resultStarted         = true;
                selected              = false;
                hovering              = false;
            }
            Device.activeButton = null;
            Device.isFirstRun = true;
        }
    }

}
