/*
 * Runs two touch-driven mini-games on shared static state. In the first, pieces of two kinds sit
 * on two banks and cross between them on a moving panel with two seats: updateSlidePhase turns
 * pointer presses and releases from Game into picks, drops and crossings, detects an imbalance or
 * a win, and drawBoard renders the same arrays, seats and panel position. In the second, a
 * take-away game on three rows of cells, updateGridPhase handles the player's taps and confirm,
 * then plays a timed computer move, with resetBoard2 clearing the rows and isGridFull detecting
 * the end. Both updates reset their board when a pending transition has finished, and on
 * completion set phase to 8, raise done and busy, and clear Game.activeButton.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Mini-game screens: a river-crossing puzzle (two kinds of pieces on two banks,
// carried two at a time by a moving panel) and a row take-away game played against
// the computer.
final class Stats implements LevelData {
    private static int phase;
    public static int state;
    private static boolean enabled;
    private static boolean done;
    private static Effect[] altFrames;
    private static Transition transition;
    private static boolean busy;
    private static boolean transitionPending;
    private static Image background;
    private static Graphics graphics;
    public static boolean firstFrame = true;
    private static boolean dirty;
    private static boolean ducking;
    private static boolean blinking;
    private static int boostTime;
    private static int combo;
    private static int multiplier;
    private static int panelHeight;
    private static int extraLives;
    private static boolean hasMoved;
    private static int boardLeft2;
    private static int boardTop;
    private static int imageX;
    private static int imageY;
    private static int areaWidth;
    private static int boardHeight;
    private static int cellSize;
    private static int buttonX2;
    private static int buttonY2;
    private static int buttonX3;
    private static int buttonY3;
    private static int buttonW;
    public static boolean autoFire;
    /**
     * True while the panel is crossing; picking, dropping and unloading are all refused until it
     * arrives.
     */
    private static boolean hintShown;
    private static boolean solved;
    private static boolean failed;
    /**
     * True while the panel is at the left bank (panelX 180) and false at the right bank (panelX
     * 305); it decides which bank array a press or release works on.
     */
    private static boolean firstRun;
    /**
     * Per-kind warning states read by drawBoard: 3 and 8 start the warning animations, 5 draws the
     * failure frame, and 0 draws the piece normally.
     */
    private static int[] counters;
    /**
     * Counts consecutive ticks of imbalance; it is reset to 0 as soon as both banks are balanced
     * again.
     */
    private static int comboCount2;
    /**
     * Ticks waited after a win or a full grid before the end flags are set, so the last state
     * stays on screen briefly.
     */
    private static int holdTimer;
    /**
     * Index (kind * 3 + slot) of the piece held under the pointer, or -1 when nothing is held.
     */
    private static int dialogPage;
    private static int dialogLimit;
    /**
     * Left bank, indexed kind * 3 + slot: 0 means the piece is on the left bank and 1 means it has
     * left it.
     */
    private static int[] cellValues;
    /**
     * Right bank, same indexing: non-zero means the piece is on the right bank.
     */
    private static int[] cellMarks;
    private static int menuTop;
    private static int leftSlotX;
    private static int menuLeft;
    private static int footerY;
    private static int focusIndex;
    /**
     * Bank index of the piece in the panel's first seat, or -1 if empty; dragTarget is the second
     * seat and is filled only once this one is taken.
     */
    private static int dragSource;
    private static int dragTarget;
    /**
     * Panel x position, moved 4 pixels per tick between 180 (left bank) and 305 (right bank).
     */
    private static int panelX;
    private static int dragY;
    private static boolean dialogOpen2;
    private static boolean dialogConfirmed;
    private static int dialogTimer;
    /**
     * Three rows of cells for the take-away game: 0 free, 1 marked for taking, 2 taken.
     */
    private static int[][] gridCells;
    /**
     * Cells already taken in each row, so a row's free count is gridCells[row].length minus this.
     */
    private static int[] dialogChoices;
    /**
     * Set to 0 after the player's confirmed move and to 1 after the computer's move, -1 after a
     * reset.
     */
    private static int dialogSelected;
    private static int activeRow;
    private static int activeCol;
    private static boolean ready;
    /**
     * True during the computer's turn; all player input in updateGridPhase is ignored while it is
     * set.
     */
    private static boolean locked;
    private static boolean countsComputed;
    /**
     * Cells the player has currently marked in the active row; when it falls back to 0 the row is
     * released so another row can be chosen.
     */
    private static int placedCount;
    private static int freeCount0;
    private static int freeCount1;
    private static int freeCount2;
    private static int pendingCount;
    /**
     * Tick counter for the computer's move: counts are chosen on the first tick, cells are marked
     * at 10, taken at 20, and the turn ends at 22.
     */
    private static int animTicks;

    /**
     * Called every tick for the crossing puzzle; handles input for button 337, unloading, loading,
     * the crossing animation, the imbalance check and the win check, in that order, so a drop made
     * this tick is already counted by the checks below.
     */
    private static void updateSlidePhase() {
        if (Game.activeButton != null && Game.activeButton.id == 337 && !failed && !solved) {
            if (Game.dialogOpen2 && dialogPage == -1) {
                int x = Game.pressX;
                int y = Game.hintCount;
                // Integer division truncates toward zero, so a point just left of or above the
                // bank gives column or row 0; the x > leftSlotX and y > menuLeft tests below
                // reject those points.
                int col = (firstRun ? x - leftSlotX : x - footerY) / menuTop;
                int row = (y - menuLeft) / menuTop;
                int btnCol = (firstRun ? x - buttonX3 : x - buttonW + 18) / cellSize;
                int btnRow = (y - buttonY3) / cellSize;
                // On the left bank a press picks up a piece still present (value not 1), but only
                // when a seat is free and the panel is standing; the piece is marked as gone at
                // once and becomes the held piece.
                if (col < 2 && row < 3 && x > leftSlotX && y > menuLeft && !hintShown && firstRun
                        && (dragSource == -1 || dragTarget == -1) && cellValues[col * 3 + row] != 1) {
                    dialogPage = focusIndex = col * 3 + row;
                    cellValues[focusIndex] = 1;
                } else if (col < 2 && row < 3 && x > footerY && y > menuLeft && !hintShown && !firstRun
                        && (dragSource == -1 || dragTarget == -1)) {
                    focusIndex = col * 3 + row;
                    if (cellMarks[focusIndex] != 0) {
                        dialogPage = focusIndex;
                        cellMarks[focusIndex] = 0;
                    }
                }
                // Pressing the panel's box while it stands unloads both seats back onto the bank
                // it is at: 0 restores a left-bank piece, 1 restores a right-bank piece.
                if (btnCol == 0 && btnRow == 0 && !hintShown && (x > buttonX3 && firstRun || !firstRun && x > buttonW)
                        && y > buttonY3) {
                    if (firstRun) {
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
            } else if (!Game.hasBow || dialogPage != -1) {
                // Release with a piece held: over the panel's box the piece goes into the first
                // empty seat, otherwise it is put back.
                if (Game.hasBoots && dialogPage != -1) {
                    int x = Game.offsetX;
                    int y = Game.offsetY - 67;
                    int col = (firstRun ? x - buttonX3 : x - buttonW + 18) / cellSize;
                    int row = (y - buttonY3) / cellSize;
                    // y is shifted up 67 pixels to match the position where drawBoard draws the
                    // dragged piece.
                    if (col == 0 && row == 0 && x > buttonX3 && y > buttonY3 && (dragSource == -1 || dragTarget == -1) && firstRun) {
                        if (dragSource == -1) {
                            dragSource = dialogPage;
                            dialogPage = -1;
                        } else if (dragSource != -1 && dragTarget == -1) {
                            dragTarget = dialogPage;
                            dialogPage = -1;
                        }
                    } else if (col == 0 && row == 0 && x > buttonW - 18 && y > buttonY3 && (dragSource == -1 || dragTarget == -1) && !firstRun) {
                        if (dragSource == -1) {
                            dragSource = dialogPage;
                            dialogPage = -1;
                        } else if (dragSource != -1 && dragTarget == -1) {
                            dragTarget = dialogPage;
                            dialogPage = -1;
                        }
                    } else if (col != 0 || row != 0 || col == 0 && row == 0 || x < buttonX3 || y < buttonY3 || x < buttonW && y > buttonY3) {
                        if (firstRun && (dragSource == -1 || dragTarget == -1) && !hintShown) {
                            cellValues[focusIndex] = 0;
                            dialogPage = -1;
                        } else if (!firstRun && (dragSource == -1 || dragTarget == -1) && !hintShown) {
                            cellMarks[focusIndex] = 1;
                            dialogPage = -1;
                        }
                    }
                } else if (Game.hasBoots && dialogPage == -1) {
                }
            }
        } else if ((Game.hasBow || Game.hasBoots || autoFire) && dialogPage != -1 && !failed && (Game.hasBoots || autoFire)) {
            if (firstRun && cellValues[dialogPage] == 1) {
                cellValues[dialogPage] = 0;
                dialogPage = -1;
            } else if (!firstRun && cellMarks[dialogPage] == 0) {
                cellMarks[dialogPage] = 1;
                dialogPage = -1;
            }
            if (autoFire) {
                autoFire = false;
            }
        }
        // Button 359 starts a crossing only when nothing is held and at least one seat is filled;
        // each crossing adds one to dialogLimit, which drawBoard passes to drawCounter.
        if (dialogPage == -1 && (dragSource != -1 || dragTarget != -1) && !hintShown && Game.hasBoots && Game.activeButton != null && Game.activeButton.id == 359) {
            hintShown = true;
            dialogLimit++;
            hasMoved = true;
        }
        if (transitionPending && transition != null && transition.isFinished()) {
            resetAllState();
            transitionPending = false;
            transition = null;
            Game.activeButton = null;
        }
        // the panel slides across; on arrival its load is dropped on the other side
        if (hintShown) {
            if (firstRun) {
                // From 180 the panel passes 305 on the 32nd tick (180 + 4 * 32 = 308), so the
                // position is clamped before the seated pieces are set down on the right bank.
                if ((panelX += 4) > 305) {
                    panelX = 305;
                    hintShown = false;
                    firstRun = false;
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
                hintShown = false;
                firstRun = true;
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
            if (cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3 && !Game.hasBow && !Game.dialogOpen2
                    || cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5] && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0 && !Game.hasBow
                    && !Game.dialogOpen2) {
                if (cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3) {
                    dialogOpen2 = true;
                }
                if (cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5] && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0) {
                    dialogConfirmed = true;
                }
                // counters[1] and counters[0] are set to 3 and 8 on every tick of imbalance, and
                // drawBoard turns them into the two warning animations.
                counters[1] = 3;
                counters[0] = 8;
                // Failure needs more than 3 consecutive imbalanced ticks (comboCount2 reaches 4)
                // on the bank the panel is not at; while the panel is at the unbalanced bank only
                // the warning plays.
                if (++comboCount2 > 3 && cellValues[0] + cellValues[1] + cellValues[2] < cellValues[3] + cellValues[4] + cellValues[5] && cellValues[3] + cellValues[4] + cellValues[5] < 3
                        && !Game.hasBow && !firstRun || cellMarks[0] + cellMarks[1] + cellMarks[2] > cellMarks[3] + cellMarks[4] + cellMarks[5]
                        && cellMarks[3] + cellMarks[4] + cellMarks[5] > 0 && !Game.hasBow && firstRun) {
                    counters[1] = 5;
                    failed = true;
                }
            } else {
                // Balance restored: clear all three warning states and both bank flags and restart
                // the tick count.
                for (int slot = 0; slot < 3; slot++) {
                    counters[slot] = 0;
                }
                dialogOpen2 = false;
                dialogConfirmed = false;
                comboCount2 = 0;
            }
        }
        // All five warning animations advance every tick; drawBoard only repositions and restarts
        // them.
        for (int idx = 0; idx < 5; idx++) {
            altFrames[idx].animation.advance(Game.frameDelta);
        }
        // Won when every piece is off the left bank and on the right bank, with the panel also on
        // the right.
        if (cellValues[0] == 1 && cellValues[1] == 1 && cellValues[2] == 1 && cellValues[3] == 1 && cellValues[4] == 1 && cellValues[5] == 1 && cellMarks[0] == 1
                && cellMarks[1] == 1 && cellMarks[2] == 1 && cellMarks[3] == 1 && cellMarks[4] == 1 && cellMarks[5] == 1 && !firstRun) {
            solved = true;
        }
        // After 15 more ticks the screen is finished and the end flags are set.
        if (solved && ++holdTimer > 15) {
            phase = 8;
            busy = true;
            done = true;
            ducking = false;
            blinking = false;
            Game.activeButton = null;
            Game.isFirstRun = true;
        }
    }

    /**
     * Draws the crossing screen from the state updateSlidePhase keeps: background, panel, go
     * button, both banks, move counter, held piece, seated pieces and the failure text.
     */
    private static void drawBoard() {
        if (firstFrame) {
            firstFrame = false;
            Game.sprites2[91].drawFrame(Game.graphics, 14, imageX, imageY, 0);
        }
        (Game.graphics = graphics).drawImage(background, 0, 0, 0);
        Game.sprites2[91].drawFrame(Game.graphics, 13, panelX, dragY, 0);
        // Go button frame is 83 with the panel on the left and 85 on the right.
        int frame = 83;
        if (!failed) {
            if (dragSource == -1 && dragTarget == -1 || !firstRun) {
                if (!firstRun) {
                    frame = 85;
                }
            } else {
                frame = 83;
            }
            // frame + 1 is drawn only while the pointer is down on button 359 with nothing held, a
            // seat filled and the panel standing.
            if (!Game.hasBow && !Game.dialogOpen2 || Game.activeButton == null || Game.activeButton.id != 359 || dialogPage != -1 || dragSource == -1 && dragTarget == -1 || hintShown) {
                Game.sprites2[76].drawFrame(Game.graphics, frame, buttonX2, buttonY2, 0);
            } else {
                Game.sprites2[76].drawFrame(Game.graphics, frame + 1, buttonX2, buttonY2, 0);
            }
        }
        // The outer index is the piece kind (column on screen) and the inner index its slot; each
        // kind column is also drawn 15 pixels lower.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                Game.setColor(0);
                if (cellValues[row * 3 + col] == 0) {
                    if (counters[row] != 0 && dialogOpen2) {
                        if (counters[row] == 3 && dialogOpen2) {
                            // Kind 1 with warning state 3 uses altFrames[0]; kind 0 with state 8
                            // uses altFrames[3]. Either one is moved onto the piece and restarted
                            // in place of the normal piece frame.
                            altFrames[row - 1].animation.setPosition(leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row - 1].animation.restart();
                        } else if (counters[row] == 5) {
                            // State 5 draws frame kind + 5, 20 pixels lower, as the failure image.
                            Game.sprites2[91]
                                    .drawFrame(Game.graphics, row + 0 + counters[row], leftSlotX + row * menuTop,
                                    menuLeft + col * menuTop + (counters[row] == 5 ? 20 : 0) + row * 15, 0);
                        } else if (counters[row] == 8 && dialogOpen2) {
                            altFrames[row + 3].animation.setPosition(leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row + 3].animation.restart();
                        }
                    } else {
                        Game.sprites2[91].drawFrame(Game.graphics, row + 0, leftSlotX + row * menuTop, menuLeft + col * menuTop + row * 15, 0);
                    }
                }
                if (cellMarks[row * 3 + col] != 0) {
                    if (counters[row] != 0 && dialogConfirmed) {
                        if (counters[row] == 3 && dialogConfirmed) {
                            altFrames[row - 1].animation.setPosition(footerY + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row - 1].animation.restart();
                        } else if (counters[row] == 5 && dialogConfirmed) {
                            Game.sprites2[91]
                                    .drawFrame(Game.graphics, row + 0 + counters[row], footerY + row * menuTop,
                                    menuLeft + col * menuTop + (counters[row] == 5 ? 20 : 0) + row * 15, 0);
                        } else if (counters[row] == 8 && dialogConfirmed) {
                            altFrames[row + 3].animation.setPosition(footerY + row * menuTop, menuLeft + col * menuTop + row * 15);
                            altFrames[row + 3].animation.restart();
                        }
                    } else {
                        Game.sprites2[91].drawFrame(Game.graphics, row + 0, footerY + row * menuTop, menuLeft + col * menuTop + row * 15, 0);
                    }
                }
            }
        }
        // Move count passed to drawCounter.
        drawCounter(dialogLimit, 140, 475, 67);
        // the piece being dragged follows the pointer, clamped to the board
        if ((Game.dialogOpen2 || Game.hasBow) && dialogPage != -1 && (dragSource == -1 || dragTarget == -1)) {
            int x = Game.offsetX;
            int y;
            if ((y = Game.offsetY - 67) < boardTop) {
                y = boardTop;
            }
            if (y > boardHeight + 15) {
                y = boardHeight + 15;
            }
            if (x < boardLeft2) {
                x = boardLeft2;
            }
            if (x > boardLeft2 + areaWidth - 20) {
                x = boardLeft2 + areaWidth - 20;
            }
            // Frame 0 + index / 3 picks the kind's piece frame; the seats below use the same rule
            // at fixed offsets from the panel.
            Game.sprites2[91].drawFrame(Game.graphics, 0 + dialogPage / 3, x - 22, y - 22, 0);
        }
        if (dragSource != -1) {
            Game.sprites2[91].drawFrame(Game.graphics, 0 + dragSource / 3, panelX - 1, dragY - 15, 0);
        }
        if (dragTarget != -1) {
            Game.sprites2[91].drawFrame(Game.graphics, 0 + dragTarget / 3, panelX + 40, dragY + 19, 0);
        }
        if (failed) {
            Game.sprites2[123].drawText(Game.graphics, Game.getLocalizedText(201), 275, 135, 3);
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
        if (Game.activeButton != null && Game.activeButton.id == 344) {
            if (Game.dialogOpen2 && dialogTimer == -1 && !locked) {
                int x = Game.pressX;
                int y = Game.hintCount;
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
            Game.activeButton = null;
        }
        if (Game.hasBoots && dialogTimer == -1 && !locked) {
            int x = Game.offsetX;
            int y = Game.offsetY;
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
            Game.activeButton = null;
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
            busy = true;
            done = true;
            ducking = false;
            blinking = false;
            Game.activeButton = null;
            Game.isFirstRun = true;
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
}
