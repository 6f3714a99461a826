/**
 * Runs several touch-driven mini puzzles of a level, which share one set of static fields and the
 * input state read from GameCanvas. In the row puzzle the player and a scripted opponent take
 * turns claiming cells of rowStates. In the grid puzzle eight direction buttons step a cursor over
 * a 5x5 board and count changes of direction. In the path puzzle a direction pad draws three
 * separate paths from start cells to goal cells on a 7x7 board. Each update polls the button,
 * press and release points once per frame, restarts its puzzle when the followups transition
 * finishes, and on a win holds for some frames before setting phase to 8.
 */
final class Stats
        implements LevelData {
    /**
     * Set to 8 by each puzzle's win sequence, together with alsoHit and done.
     */
    private static int phase;
    private static boolean active;
    private static boolean done;
    /**
     * While followups is set, this transition finishing makes the running puzzle reset itself, and
     * the reference is then dropped.
     */
    private static Transition transition;
    private static boolean alsoHit;
    private static boolean followups;
    /**
     * Set whenever a selection marker (currentRow, rowSelected or pathSelected) is not -1; every
     * reset clears it.
     */
    private static boolean dirty;
    private static boolean onGround;
    private static boolean falling;
    private static int stepCountH;
    private static int crossCount;
    private static int moveDir;
    private static int lastRow;
    private static int stepCountV;
    private static int hitCount;
    private static int missCount;
    private static int roundCount;
    private static int stageIndex;
    private static boolean cellHintShown;
    private static boolean solved;
    private static boolean cellReady;
    /**
     * Counts frames after a puzzle is solved; the win fires once it passes 20 (row puzzle) or 25
     * (path puzzle). Only resetPathPuzzle zeroes it.
     */
    private static int holdTimer;
    private static boolean showHint;
    private static boolean animating;
    private static boolean bool;
    /**
     * Cells the scripted opponent claims in its current turn; it stays 0 when none of the
     * opponent's rules match.
     */
    private static int pendingCount;
    /**
     * Frames since the opponent's turn began; its steps happen at 10, 20 and 22.
     */
    private static int animTicks;
    private static int dropX;
    private static int dropY;
    private static int cellBaseY;
    private static int lastCol;
    private static int[] cellStateA;
    private static int[] bottomFlags;
    private static int currentRow;
    /**
     * Row puzzle cells: 0 free, 1 selected this turn, 2 claimed.
     */
    private static int[] rowStates;
    private static int skillPoints;
    private static int blankCount;
    /**
     * Row of the player's current selection, or -1 while the player may begin a new turn.
     */
    private static int skillPrev;
    /**
     * Last cell the player picked; set back to -1 once the turn is handed over, which disables the
     * confirm button until the next pick.
     */
    private static int skillNext;
    /**
     * Cells picked in the current player turn, capped at 3.
     */
    private static int moveCount;
    private static int remainingRows;
    private static int rowSelected;
    /**
     * Grid puzzle board, indexed x + y * 5; 1 marks a cell the cursor has pressed from.
     */
    private static int[] cellStateB;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int gridCellWidth;
    private static int gridCellHeight;
    /**
     * Button of the last grid move, -1 before the first; the path puzzle only resets it.
     */
    private static int lastMoveIndex;
    /**
     * Cursor step in x and in y for each of the eight grid buttons.
     */
    private static int[] dirDX;
    private static int[] dirDY;
    private static int cursorX4;
    private static int cursorY3;
    private static int baseX;
    private static int baseY;
    private static int turnCount;
    private static int pathSelected;
    /**
     * Path board indexed x + y * 7: i + 1 for a start or path cell of player i, i + 4 for player
     * i's goal, 0 when empty.
     */
    private static int[] cellOwner;
    /**
     * Edges between side-by-side cells, indexed x + y * 6, holding the owning player + 1 or 0;
     * pathEdgesV holds the edges between stacked cells, indexed x + y * 7.
     */
    private static int[] horizontalMarks;
    private static int[] pathEdgesV;
    private static int currentPlayer;
    private static int previousPlayer;
    /**
     * One flag per pad slot, 1 when that step would leave the board: slot 0 on row 0, slot 1 on
     * column 0, slot 2 on column 6, slot 3 on row 6.
     */
    private static int[] blockedDirs;
    private static int[] dirOffsetsX;
    private static int[] dirOffsetsY;
    /**
     * Start cells as x, y pairs at 2i and 2i + 1 for each player; playerGoal uses the same layout.
     */
    private static int[] playerStart;
    private static int[] playerGoal;
    private static int pathX;
    private static int pathY;
    /**
     * Last cursor position of each path as an x, y pair, -1 when the path should resume from its
     * start.
     */
    private static int[] lineBuffer;
    private static int candidateX;
    private static int candidateY;
    private static int previousX;
    private static int previousY;
    /**
     * Per player, a stack of the pad codes of the steps taken; pathLength holds its depth.
     */
    private static int[][] pathBuffers;
    private static int[] pathLength;
    private static int[] pathDone;
    private static boolean escaping;

    /**
     * Clears the cell puzzle: no dropped cell or column (-1), base row 240, ready and unsolved,
     * and both cell arrays zeroed.
     */
    private static void resetCellPuzzle() {
        lastCol = (dropX = -1);
        dropY = -1;
        cellBaseY = 240;
        cellHintShown = false;
        cellReady = true;
        solved = false;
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
        if ((GameCanvas.activeButton != null) && (GameCanvas.activeButton.kind == 344)) {
            if ((GameCanvas.dragAnim) && (currentRow == -1) && (!animating)) {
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
            GameCanvas.activeButton = null;
        }
        // On a GameCanvas.hasMagnet frame the offsetX, offsetY point is tested against the confirm
        // button, and a hit only counts after a confirm.
        if ((GameCanvas.hasMagnet) && (currentRow == -1) && (!animating)) {
            int touchX = GameCanvas.offsetX;
            int touchY = GameCanvas.offsetY;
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
        if ((followups) && (transition != null) && (transition.isFinished())) {
            resetRowPuzzle();
            followups = false;
            transition = null;
            GameCanvas.activeButton = null;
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
                alsoHit = true;
                done = true;
                onGround = false;
                falling = false;
                GameCanvas.activeButton = null;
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
            GameCanvas.sprites2[98].draw(GameCanvas.graphics, col, 105 + i * 30, 187, 0);
            i++;
        }
        GameCanvas.drawRectOutline(90, 37, 330, 270);
        GameCanvas.sprites2[76].draw(GameCanvas.graphics, 6, 180, 240, 0);
        if (showHint) {
            GameCanvas.sprites2[76].draw(GameCanvas.graphics, 7, 180, 240, 0);
        }
    }

    /**
     * Puts the cursor at (1, 1) with no previous move, no turns and no visited cells.
     */
    private static void resetGridPuzzle() {
        rowSelected = -1;
        lastMoveIndex = -1;
        cursorX4 = 1;
        cursorY3 = 1;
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
        if ((GameCanvas.activeButton != null) && (GameCanvas.activeButton.kind == 344)) {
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
                    baseX = cursorX4;
                    baseY = cursorY3;
                    cellStateB[(baseX + baseY * 5)] = 1;
                    if ((cursorX4 + dirDX[row] >= 0) && (cursorX4 + dirDX[row] < 5) && (cursorY3 + dirDY[row] >= 0) && (cursorY3 + dirDY[row] < 5)) {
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
                        cursorX4 += dirDX[row];
                        cursorY3 += dirDY[row];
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
        if ((followups) && (transition != null) && (transition.isFinished())) {
            resetGridPuzzle();
            followups = false;
            transition = null;
            GameCanvas.activeButton = null;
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
                    GameCanvas.setColor(0);
                } else {
                    GameCanvas.setColor(16777215);
                }
            } else if ((i % 5 > 0) && (i % 5 < 4) && (i / 5 > 0) && (i / 5 < 4)) {
                GameCanvas.setColor(255);
            } else {
                GameCanvas.setColor(16711680);
            }
            px = 240 + 60 * (i % 5);
            py = 160 + 60 * (i / 5);
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
        }
        if ((cursorX4 >= 0) && (cursorX4 < 5) && (cursorY3 >= 0) && (cursorY3 < 5)) {
            GameCanvas.setColor(16776960);
            px = 240 + 60 * cursorX4;
            py = 160 + 60 * cursorY3;
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
        }
        for (int i = 0; i < 8; i++) {
            GameCanvas.setColor(15728640);
            px = 140;
            py = 160 + i * 30;
            GameCanvas.fillArc(px, py, 30, 30, 0, 360);
            GameCanvas.setColor(16777215);
            GameCanvas.drawText("" + i, px + 10, py + 10, 20);
        }
        GameCanvas.sprites2[121].drawString(GameCanvas.graphics, "TURNTIMES: " + turnCount, 160, 450, 0);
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
        // Input counts only on a hasMagnet frame for button kind 344 while pathSelected is -1.
        if ((GameCanvas.activeButton != null) && (GameCanvas.activeButton.kind == 344) && (GameCanvas.hasMagnet) && (pathSelected == -1)) {
            int touchX = GameCanvas.offsetX;
            int touchY = GameCanvas.offsetY;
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
                    (blockedDirs[((tmp + 1 >> 1) - 1)] == 0) && (tmp % 2 == 1)) {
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
        if ((followups) && (transition != null) && (transition.isFinished())) {
            resetPathPuzzle();
            followups = false;
            transition = null;
            GameCanvas.activeButton = null;
        }
        // Winning needs all three paths complete and either checkGroupsA or checkGroupsB to hold,
        // then holdTimer above 25.
        if ((pathDone[0] == 1) && (pathDone[1] == 1) && (pathDone[2] == 1) && ((checkGroupsA()) || (checkGroupsB()))) {
            holdTimer += 1;
            if (holdTimer > 25) {
                phase = 8;
                alsoHit = true;
                done = true;
                onGround = false;
                falling = false;
                GameCanvas.activeButton = null;
                GameCanvas.isFirstRun = true;
            }
        }
    }
}
