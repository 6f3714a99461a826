/**
 * Runs the result phase of a puzzle level one frame at a time, and keeps all the puzzle state it
 * reads in static fields. When GameCanvas.initDone is raised, updatePuzzle rebuilds the touch
 * buttons for either the normal layout or the retry menu. On each frame after that it lowers the
 * banner, counts stateTimer once the banner is gone, and tests the puzzle chosen by levelKind
 * against its win rule. On success it drains timeLimitValue into score, and it finally either
 * starts the next level or opens the retry menu. State is shared with GameCanvas through its
 * static flags, buttons and animators, and with the LevelData tables the checks compare against.
 * Moving on always means calling startLevel and raising GameCanvas.initDone, so the buttons are
 * rebuilt on the next frame.
 */
final class Stats implements LevelData {
    public static int puzzleCounter;
    /**
     * Selects which win rule updatePuzzle applies; kinds with no case in the switch fall to
     * default and leave solved as it was.
     */
    private static int levelKind;
    /**
     * Index of the current level into failCounts, so it has to stay below the 100 slots of that
     * array.
     */
    public static int level;
    /**
     * Target value for levelKind 1, 3 and 4; levelKind 6 derives its required lane length from it
     * as 5 - laneCount.
     */
    private static int laneCount;
    public static int cursor;
    /**
     * Outcome of the latest check; it chooses which entry of buttonsB and buttonsC is animated and
     * whether the remaining time is paid into score.
     */
    private static boolean solved;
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
    public static int bonus;
    /**
     * Puzzle pieces whose x, y, rotation, type, serial and nextInLane links the checks read; each
     * check relies on a piece's fixed position in this array.
     */
    private static Sprite[] buttonsA;
    /**
     * Entry 0 is animated while solved and entry 1 while not, and only once bannerHeight is zero;
     * buttonsC follows the same rule.
     */
    private static Sprite[] buttonsB;
    private static Sprite[] buttonsC;
    private static Sprite[] extraSprites;
    private static Animator panelFrame;
    /**
     * One-shot animation started by a touch on button 351 once advanceReady is set; the result
     * view opens only after it reports finished.
     */
    private static Animator backButton;
    /**
     * When set, the check is skipped, the puzzle counts as solved, and both this flag and
     * checkPending are cleared in the same frame.
     */
    private static boolean forceSolved;
    public static boolean paused = false;
    private static boolean levelCleared;
    /**
     * Guards the button-351 animation so further touches do not restart it while it plays; it is
     * cleared when the result view opens.
     */
    private static boolean confirmShown;
    private static boolean waiting;
    private static boolean flashing = false;
    public static boolean firstFrame = true;
    private static int tickCount;
    /**
     * Remaining time. After stateTimer 40 of a solved, non-training puzzle, one unit per frame
     * moves into score, and a touch moves the whole rest at once.
     */
    private static int timeLimitValue;
    /**
     * stateTimer value at the frame the rest of the time was paid in one go; the advance
     * thresholds without a touch are measured as 36 frames past it.
     */
    private static int lastTimeMark;
    public static int score = 0;
    /**
     * Failed attempts per level, indexed by level. The key-or-touch path on the result view caps
     * an entry at 3, while the earlier touch path raises it without a cap.
     */
    public static int[] failCounts = new int[100];
    /**
     * Vertical banner offset, set to 30 when the result view opens and lowered by 6 per frame to
     * 0; stateTimer and the result animators wait for it to reach 0.
     */
    private static int bannerHeight;
    /**
     * Single-number answer compared with laneCount when inputMode is 0.
     */
    private static int enteredValue;
    /**
     * Four decimal digits, most significant first, combined into one number and compared with
     * laneCount when inputMode is 1.
     */
    private static int[] enteredDigits;
    private static boolean locked;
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
     * Becomes true once enough frames have passed to allow leaving the result phase; it gates the
     * button-351 animation.
     */
    private static boolean advanceReady;
    /**
     * Frames counted since the banner reached zero; it is reset to 0 when the result view opens,
     * and every timing threshold in updatePuzzle is measured in these frames.
     */
    private static int stateTimer;
    /**
     * True once the remaining time was paid in one go by a touch; it switches the advance rule so
     * it fires right after lastTimeMark instead of 36 frames later.
     */
    private static boolean bonusActive;
    /**
     * For levelKind 1: 0 compares enteredValue, 1 compares the digits in enteredDigits, and any
     * other value leaves solved unchanged.
     */
    private static int inputMode;
    /**
     * Layout for levelKind 2, indexing targetPositions, targetAngles and boardOutlines. Variant 1
     * uses slot matching, and every other variant uses the overlap scan.
     */
    private static int puzzleVariant;
    private static int correctAnswer;
    /**
     * Two values compared with laneCount in levelKind 4; pairMode 0 needs both to match, and a
     * positive pairMode needs only the first.
     */
    private static int[] pairValues;
    private static int pairMode;
    /**
     * Row of LevelData.patternSolutions that levelKind 5 tries.
     */
    private static int patternIndex;
    /**
     * Piece index where the levelKind 6 lane walk starts; a value of -1 stands for the end of a
     * lane.
     */
    private static int chainHead;
    /**
     * Piece index where the levelKind 22 walk starts; sequenceSet picks the row of
     * LevelData.chainPatterns to match against.
     */
    private static int sequenceHead;
    private static int sequenceSet;
    /**
     * Nine cells of a 3x3 square in row order for levelKind 15; index 4 is the centre.
     */
    private static int[] magicSquare;
    private static int[] cellOrder;
    /**
     * levelKind 9 needs all three entries of both barFilled and barEmptied to be 1.
     */
    private static int[] barFilled;
    private static int[] barEmptied;
    /**
     * levelKind 17, 19 and 32 refuse success while this is set, so a move that is still playing
     * cannot end the puzzle.
     */
    private static boolean animating;
    /**
     * Row of LevelData.typeCodes that the first patternLength pieces must match in levelKind 18.
     */
    private static int patternRow;
    private static int patternLength;
    /**
     * Cleared when a levelKind 18 puzzle is found solved.
     */
    private static Animator hintPanel;
    /**
     * Required number of pieces in the lane that starts at chainStarts[5] for levelKind 10.
     */
    private static int chainLength;
    private static int[] chainStarts;
    private static int gridSize;
    /**
     * gridSize by gridSize cells for levelKind 14; every cell must be 0 for success.
     */
    private static int[][] grid;
    /**
     * Side length of matrix for levelKind 24. Each row, each column and the anti-diagonal must sum
     * to squareSize * (squareSize - 1), for example 12 for a 4x4 matrix.
     */
    private static int squareSize;
    private static int[][] matrix;
    /**
     * 5x5 field for levelKind 11, indexed as board[column][row].
     */
    private static int[][] board;
    private static int[] cellValues;
    private static int[] cellMarks;
    /**
     * levelKind 16 is solved exactly when this reaches 0.
     */
    private static int remaining;
    /**
     * levelKind 19 also requires this to be at most 15.
     */
    private static int moveCount;
    private static int[] topFlags;
    private static int[] bottomFlags;
    private static int blankCount;
    /**
     * 25 flags of a 5x5 field in row order for levelKind 21; only the inner 3x3 cells are checked.
     */
    private static int[] cellFlags;
    /**
     * levelKind 23 requires exactly 16 turns, together with rotGrid equal to LevelData.targetGrid.
     */
    private static int turnCount;
    private static int[][] rotGrid;
    /**
     * Five entries each for levelKind 27; the sum and pairwise rules are listed at that case.
     */
    private static int[] pickupCounts;
    private static int[] pickupLimits;
    /**
     * Four entries each for levelKind 28; they are compared row by row against each other.
     */
    private static int[] colA;
    private static int[] colB;
    /**
     * Path corners as {x, y} pairs; the first pathLength entries form consecutive segments that
     * levelKind 31 tests.
     */
    private static int[][] pathPoints;
    private static int pathLength;
    private static int pathVariant;
    /**
     * Screen origin of the levelKind 31 grid; grid point i along an axis sits at origin + cellSize
     * * (i + 1).
     */
    private static int boardOriginX;
    private static int boardOriginY;
    private static int cellSize;
    /**
     * Grid points per side for levelKind 31; only indices 1 to gridEdge - 2 must be covered by the
     * path.
     */
    private static int gridEdge;
    /**
     * levelKind 33 variant. It selects the sideCounts and regionSets entries and the colour rule,
     * and only variant 0 tests whether cuts cross.
     */
    private static int shapeVariant;
    /**
     * Number of points in outerPoly; consecutive pairs form cut segments, and only a count of 6,
     * meaning three cuts, can be solved.
     */
    private static int vertexCount;
    private static int[][] outerPoly;
    /**
     * Dot positions as {x, y} that every levelKind 33 cut must split without passing through any
     * of them.
     */
    private static int[][] hitGrid;
    /**
     * Colour per region for levelKind 33; a null map counts as not solved.
     */
    private static int[] colorMap;
    /**
     * Colour per region for levelKind 34, with -1 for an uncoloured region.
     */
    private static int[] assigned;

    /**
     * Advances the result phase by one frame. It must be called once per frame, because
     * stateTimer, bannerHeight and the time drain all count frames rather than milliseconds.
     */
    private static void updatePuzzle() {
        // Rebuilds the button layout when asked. The paths below that restart a level or open the
        // retry menu raise initDone, so this block runs on the following frame.
        if (GameCanvas.initDone) {
            GameCanvas.setFlags(-1, -3, false);
            firstFrame = true;
            GameCanvas.clearButtons();
            // The full-screen button is registered first, before the layout-specific ones.
            GameCanvas.addSimpleButton(0, 0, 640, 360, 213);
            // The retry menu offers buttons 309 and 354, while the normal layout has 202, 351 and
            // two area buttons with ids 0 and 1.
            if (retryMenuShown) {
                GameCanvas.addSimpleButton(182, 190, 85, 60, 309);
                GameCanvas.addSimpleButton(372, 190, 85, 60, 354);
            } else {
                GameCanvas.addSimpleButton(538, 302, 95, 70, 202);
                GameCanvas.addSimpleButton(0, 302, 95, 70, 351);
                GameCanvas.addSimpleButton(0, 0, 640, 300, 0);
                GameCanvas.addSimpleButton(95, 300, 450, 60, 1);
            }
            // Added in both layouts; touches on id 201 are excluded from every advance test below.
            GameCanvas.addSimpleButton(0, 0, 105, 60, 201);
            // Resetting the bonus, cleared flag and banner here lets each rebuilt view start its
            // timing afresh.
            bonusActive = false;
            levelCleared = false;
            bannerHeight = 0;
            GameCanvas.initDone = false;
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
                buttonsB[0].animator.update(GameCanvas.frameDelta);
                buttonsC[0].animator.update(GameCanvas.frameDelta);
            }
        } else {
            if (bannerHeight == 0) {
                buttonsB[1].animator.update(GameCanvas.frameDelta);
            }
            if (bannerHeight == 0) {
                buttonsC[1].animator.update(GameCanvas.frameDelta);
            }
        }
        // Read once here, so the same key also serves the continue test at the end of the frame.
        int key = GameCanvas.findReleasedKey();
        if (!resultShown) {
            // The else branch also runs whenever checkPending is false, so a puzzle with no
            // pending check is treated as solved.
            if (!forceSolved && checkPending) {
                // Labelled so that loops inside a case can leave the whole switch with break
                // check. A plain break inside a loop ends only that loop and falls to the
                // statement after it.
                check: switch (levelKind) {
                    case 1:
                        switch (inputMode) {
                            case 0:
                                if (enteredValue == laneCount) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                break;
                            case 1:
                                // Example: digits 1, 2, 0, 5 give 1*1000 + 2*100 + 0*10 + 5 =
                                // 1205.
                                if (enteredDigits[0] * 1000 + enteredDigits[1] * 100 + enteredDigits[2] * 10
                                        + enteredDigits[3] == laneCount) {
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
                            // by outline overlap and checkPlacement further down.
                            if (puzzleVariant == 1) {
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
                                if (puzzleVariant < 3) {
                                    // Each piece is tried against every target slot of its own
                                    // row, stored as x, y pairs. Example: a slot at (100, 40) is
                                    // shifted to y 51 and accepts x from 90 to 110 and y from 41
                                    // to 61, because both bounds are strict.
                                    for (int piece = 0; piece < LevelData.targetPositions[puzzleVariant].length; piece++) {
                                        for (int slot = 0; slot < LevelData.targetPositions[puzzleVariant][piece].length / 2; slot++) {
                                            int targetX = LevelData.targetPositions[puzzleVariant][piece][slot << 1];
                                            int targetY = LevelData.targetPositions[puzzleVariant][piece][(slot << 1) + 1] + 11;
                                            int targetAngle = LevelData.targetAngles[puzzleVariant][piece][slot];
                                            // A type 0 piece accepts any rotation that is a
                                            // multiple of 90, while other types need the exact
                                            // stored angle; the first matching slot counts and
                                            // ends the slot loop.
                                            if (buttonsA[piece].x > targetX - 11 && buttonsA[piece].x < targetX + 11
                                                    && buttonsA[piece].y > targetY - 11 && buttonsA[piece].y < targetY + 11
                                                    && (buttonsA[piece].type == 0 ? buttonsA[piece].rotation % 90 == 0
                                                            : buttonsA[piece].rotation == targetAngle)) {
                                                matched++;
                                                break;
                                            }
                                        }
                                        // Remembers the rotation and position of the last piece of
                                        // types 1, 2, 4 and 5 for the pairwise test after the
                                        // loop.
                                        if (buttonsA[piece].type == 1) {
                                            angle1 = buttonsA[piece].rotation;
                                            x1 = buttonsA[piece].x;
                                            y1 = buttonsA[piece].y;
                                        }
                                        if (buttonsA[piece].type == 2) {
                                            angle2 = buttonsA[piece].rotation;
                                            x2 = buttonsA[piece].x;
                                            y2 = buttonsA[piece].y;
                                        }
                                        if (buttonsA[piece].type == 4) {
                                            angle4 = buttonsA[piece].rotation;
                                            x4 = buttonsA[piece].x;
                                            y4 = buttonsA[piece].y;
                                        }
                                        if (buttonsA[piece].type == 5) {
                                            angle5 = buttonsA[piece].rotation;
                                            x5 = buttonsA[piece].x;
                                            y5 = buttonsA[piece].y;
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
                                            || angle4 == angle5 && puzzleVariant != 2 || x4 == x5 && y4 == y5
                                            || x1 == x2 && y1 == y2) {
                                        solved = false;
                                        break;
                                    }
                                }
                                solved = true;
                                break;
                            }
                            // checkPlacement is called once here before the overlap scan and again
                            // in the final test; only the second call's result decides the
                            // outcome.
                            checkPlacement();
                            boolean blocked = false;
                            scan:
                            for (int first = 0; first < 8; first++) {
                                int firstAngle = buttonsA[first].rotation;
                                int firstIndex = shapeIndex(buttonsA[first].type);
                                int[] firstShape = LevelData.shapeOutlines[firstIndex][firstAngle / 45];
                                for (int second = 0; second < 8; second++) {
                                    if (first != second) {
                                        int secondAngle = buttonsA[second].rotation;
                                        int secondIndex = shapeIndex(buttonsA[second].type);
                                        int[] secondShape = LevelData.shapeOutlines[secondIndex][secondAngle / 45];
                                        boolean overlaps = polygonsOverlap(firstShape, secondShape, buttonsA[first].x,
                                                buttonsA[first].y, buttonsA[second].x, buttonsA[second].y);
                                        int firstX = buttonsA[first].x;
                                        int firstY = buttonsA[first].y;
                                        int secondX = buttonsA[second].x;
                                        int secondY = buttonsA[second].y;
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
                                        boolean hitsBoard = polygonsOverlap(LevelData.boardOutlines[puzzleVariant],
                                                secondShape, buttonsA[7].x, buttonsA[7].y, buttonsA[second].x,
                                                buttonsA[second].y);
                                        if (overlaps || inside || hitsBoard) {
                                            blocked = true;
                                            break scan;
                                        }
                                    }
                                }
                            }
                            // Success needs no conflict from the scan and a true result from
                            // checkPlacement.
                            if (!blocked && checkPlacement()) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 3:
                        if (laneCount == correctAnswer) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 4:
                        // Example: with laneCount 6, pairMode 0 needs both values to be 6, while
                        // pairMode 1 needs only pairValues[0] to be 6.
                        if (pairMode == 0 && pairValues[0] == laneCount && pairValues[1] == laneCount
                                || pairMode > 0 && pairValues[0] == laneCount) {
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
                        for (int solution = 0; solution < LevelData.patternSolutions[patternIndex].length; solution++) {
                            boolean matches = true;
                            for (int entry = 0; entry < LevelData.patternSolutions[patternIndex][solution].length; entry++) {
                                int[] spec = LevelData.patternSolutions[patternIndex][solution][entry];
                                if (buttonsA[spec[0]].x >= spec[1] * 27 + 30
                                        || buttonsA[spec[0]].x <= spec[1] * 27 - 30
                                        || buttonsA[spec[0]].y >= spec[2] * 27 + 30
                                        || buttonsA[spec[0]].y <= spec[2] * 27 - 30
                                        || buttonsA[spec[0]].rotation != spec[3]) {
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
                            // Follows nextInLane links from chainHead, counting the steps taken
                            // before piece 4 is reached. The lane is correct only if piece 4 is
                            // reached after exactly 5 - laneCount steps; for example, laneCount 2
                            // needs 3 steps. Running off the end of the lane means unsolved.
                            int node = chainHead;
                            int length = 0;
                            while (node != -1) {
                                if (node == 4) {
                                    if (length == 5 - laneCount) {
                                        solved = true;
                                        break check;
                                    }
                                    solved = false;
                                    break check;
                                }
                                if (buttonsA[node].nextInLane != null) {
                                    node = buttonsA[node].nextInLane.serial;
                                } else {
                                    node = -1;
                                }
                                length++;
                            }
                            solved = false;
                            break;
                        }
                    case 7:
                        // levelKind 7 never succeeds through the check; only forceSolved or a
                        // cleared checkPending can mark it solved.
                        solved = false;
                        break;
                    case 8:
                        // Slot 4 must hold 5, and the other two pairs must sum to 13 and 12 in
                        // either order (for example 6, 7, 4, 8). The loop repeats the same test,
                        // and a failing test leaves solved as it was rather than setting it false.
                        if (LevelData.slotValues[4] == 5) {
                            for (int attempt = 0; attempt < 4; attempt++) {
                                if (LevelData.slotValues[0] + LevelData.slotValues[1] == 13
                                        && LevelData.slotValues[2] + LevelData.slotValues[3] == 12
                                        || LevelData.slotValues[0] + LevelData.slotValues[1] == 12
                                        && LevelData.slotValues[2] + LevelData.slotValues[3] == 13) {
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
                            // Counts every piece in the lane starting at chainStarts[5]; an empty
                            // lane (-1) gives length 0.
                            int node = chainStarts[5];
                            int length = 0;
                            while (node != -1) {
                                length++;
                                if (buttonsA[node].nextInLane != null) {
                                    node = buttonsA[node].nextInLane.serial;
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
                        if (buttonsA[0].type == 0 && buttonsA[1].type != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[1].type == 0 && buttonsA[0].type != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[8].type == 0 && buttonsA[9].type != 0) {
                            solved = false;
                            break;
                        }
                        if (buttonsA[9].type == 0 && buttonsA[8].type != 0) {
                            solved = false;
                            break;
                        }
                        // Pieces 2 to 7 must not be type 0, and neighbouring non-zero pieces must
                        // differ in type. Reading buttonsA[i + 1] up to i = 11 needs at least 13
                        // pieces.
                        for (int i = 0; i < 12; i++) {
                            if (buttonsA[i].type == 0 && i > 1 && i < 8) {
                                solved = false;
                                break check;
                            }
                            if (buttonsA[i].type != 0 && buttonsA[i].type == buttonsA[i + 1].type) {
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
                        if (remaining == 0) {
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
                        // The first patternLength pieces must carry exactly the types listed in
                        // the chosen typeCodes row, in order.
                        for (int i = 0; i < patternLength; i++) {
                            if (buttonsA[i].type != LevelData.typeCodes[patternRow][i]) {
                                solved = false;
                                break check;
                            }
                        }
                        hintPanel = null;
                        solved = true;
                        break;
                    case 19:
                        // All four switches in both LevelData switch tables must be 1, no move may
                        // be animating, and at most 15 moves may have been made.
                        if (LevelData.switchStatesA[0] == 1 && LevelData.switchStatesA[1] == 1
                                && LevelData.switchStatesA[2] == 1 && LevelData.switchStatesA[3] == 1
                                && LevelData.switchStatesB[0] == 1 && LevelData.switchStatesB[1] == 1
                                && LevelData.switchStatesB[2] == 1 && LevelData.switchStatesB[3] == 1 && !animating
                                && moveCount <= 15) {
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
                        // Each pattern is walked from sequenceHead while the piece types agree
                        // with it. The chain matches only if the walk runs off the end of the
                        // chain, so an empty chain passes at once, and a pattern must be at least
                        // as long as any chain compared with it.
                        for (int pattern = 0; pattern < LevelData.chainPatterns[sequenceSet].length; pattern++) {
                            int node = sequenceHead;
                            for (int step = 0; node != -1
                                    && buttonsA[node].type == LevelData.chainPatterns[sequenceSet][pattern][step]; step++) {
                                if (buttonsA[node].nextInLane != null) {
                                    node = buttonsA[node].nextInLane.serial;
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
                        // The turn count is checked first, so even the right grid fails unless
                        // exactly 16 turns were made.
                        if (turnCount != 16) {
                            solved = false;
                            break;
                        }
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (rotGrid[row][col] != LevelData.targetGrid[row][col]) {
                                    solved = false;
                                    break check;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 24:
                        {
                            // Example: squareSize 3 gives a target of 6 for each row, each column
                            // and the single anti-diagonal (row + col == squareSize - 1).
                            int target = squareSize * (squareSize - 1);
                            int[] rowSums = new int[squareSize];
                            int[] colSums = new int[squareSize];
                            int diagonalSum = 0;
                            for (int row = 0; row < squareSize; row++) {
                                for (int col = 0; col < squareSize; col++) {
                                    rowSums[row] += matrix[row][col];
                                    colSums[col] += matrix[row][col];
                                    if (row + col == squareSize - 1) {
                                        diagonalSum += matrix[row][col];
                                    }
                                }
                            }
                            for (int i = 0; i < squareSize; i++) {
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
                        if (!matchesFirstLayout() && !matchesSecondLayout()) {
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
                        // Only path variant 0 can pass; any other variant falls through to
                        // unsolved.
                        if (pathVariant == 0) {
                            // every inner grid point must lie on the drawn path
                            boolean allCovered = true;
                            points:
                            for (int column = 1; column < gridEdge - 1; column++) {
                                for (int row = 1; row < gridEdge - 1; row++) {
                                    // Example: with an origin of 10 and cellSize 20, column 1 sits
                                    // at x = 10 + 20 * 2 = 50.
                                    int pointX = boardOriginX + cellSize * (column + 1);
                                    int pointY = boardOriginY + cellSize * (row + 1);
                                    boolean onPath = false;
                                    for (int p = 0; p < pathLength - 1; p++) {
                                        int startX = pathPoints[p][0];
                                        int startY = pathPoints[p][1];
                                        int endX = pathPoints[p + 1][0];
                                        int endY = pathPoints[p + 1][1];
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
                        if (topFlags[0] == 1 && topFlags[1] == 1 && topFlags[2] == 1 && topFlags[3] == 1
                                && topFlags[4] == 1 && topFlags[5] == 1 && bottomFlags[0] == 1 && bottomFlags[1] == 1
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
                            if (shapeVariant == 0) {
                                for (int p = 0; p < vertexCount; p += 2) {
                                    int nextStart = (p + 2) % vertexCount;
                                    int nextEnd = (p + 3) % vertexCount;
                                    if (segmentsIntersect(outerPoly[p][0], outerPoly[p][1], outerPoly[p + 1][0],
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
                                    if (leftCount != LevelData.sideCounts[shapeVariant]
                                            && leftCount != hitGrid.length - LevelData.sideCounts[shapeVariant]) {
                                        linesValid = false;
                                        break;
                                    }
                                }
                                if (linesValid) {
                                    // Variant 0 needs colour 2 in every region, variant 1 accepts
                                    // colour 1 or 2, and other variants place no colour rule.
                                    boolean colorsValid = colorMap != null;
                                    if (colorsValid) {
                                        for (int region = 0; region < LevelData.regionSets[shapeVariant].length; region++) {
                                            if (shapeVariant == 0) {
                                                if (colorMap[region] != 2) {
                                                    colorsValid = false;
                                                    break;
                                                }
                                            } else if (shapeVariant == 1 && colorMap[region] != 2 && colorMap[region] != 1) {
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
                                                            if (isOnLine(shapeA[edgeA][0], shapeA[edgeA][1], shapeB[edgeB][0],
                                                                    shapeB[edgeB][1], shapeB[nextB][0], shapeB[nextB][1])
                                                                    && isOnLine(shapeA[nextA][0], shapeA[nextA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    && (isInRange(shapeA[edgeA][0], shapeA[edgeA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    && isInRange(shapeA[nextA][0], shapeA[nextA][1],
                                                                    shapeB[edgeB][0], shapeB[edgeB][1], shapeB[nextB][0],
                                                                    shapeB[nextB][1])
                                                                    || isInRange(shapeB[edgeB][0], shapeB[edgeB][1],
                                                                    shapeA[edgeA][0], shapeA[edgeA][1], shapeA[nextA][0],
                                                                    shapeA[nextA][1])
                                                                    && isInRange(shapeB[nextB][0], shapeB[nextB][1],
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
                    GameCanvas.setStoreMode(15, false);
                } else {
                    GameCanvas.setStoreMode(16, false);
                }
            }
            // From frame 40, one time unit per frame moves into score; a touch moves the rest at
            // once and records the frame. Example: with 10 units, frames 40 to 43 move 4 and a
            // touch at 43 adds the remaining 6, so score grows by 10 in total.
            if (solved && stateTimer >= 40 && timeLimitValue > 0 && !GameCanvas.trainingMode) {
                timeLimitValue--;
                score++;
                if (GameCanvas.touched) {
                    score += timeLimitValue;
                    bonusActive = true;
                    timeLimitValue = 0;
                    lastTimeMark = stateTimer;
                }
            }
            // Leaving is allowed 36 frames after the time drain ends without a touch, right after
            // a touch bonus, from frame 41 in training, or exactly at frame 37 when unsolved.
            if (solved && timeLimitValue == 0 && !GameCanvas.trainingMode && !bonusActive
                    && stateTimer >= 36 + lastTimeMark
                    || !GameCanvas.trainingMode && bonusActive && solved && stateTimer > lastTimeMark
                    || GameCanvas.trainingMode && solved && stateTimer >= 41 || !solved && stateTimer == 37) {
                advanceReady = true;
            }
            // A touch on button 351 after advanceReady starts the back animation; the result view
            // opens when that animation finishes.
            if (GameCanvas.touched && GameCanvas.touchedButton != null && GameCanvas.touchedButton.id == 351
                    && !confirmShown && advanceReady) {
                confirmShown = true;
                (backButton = new Animator(GameCanvas.images[76], 0, 0)).playAnim(11, 1);
                backButton.setPosition(0, 302);
                GameCanvas.showStore(17);
                GameCanvas.refresh();
            }
            if (confirmShown) {
                backButton.update(GameCanvas.frameDelta);
            }
            // These thresholds are one frame later than the advanceReady rule, so the outcome is
            // committed only after advanceReady has had a frame to take effect.
            if (solved && timeLimitValue == 0 && (!GameCanvas.trainingMode && !bonusActive && solved
                    && stateTimer > 36 + lastTimeMark
                    || !GameCanvas.trainingMode && bonusActive && solved && stateTimer > lastTimeMark)
                    || !solved && stateTimer > 41 || GameCanvas.trainingMode && solved && stateTimer > 38) {
                // A finished button-351 animation opens the result view: the banner restarts at 30
                // and stateTimer restarts at 0.
                if (confirmShown && backButton != null && backButton.isFinished()) {
                    bannerHeight = 30;
                    resultShown = true;
                    advanceReady = false;
                    stateTimer = 0;
                    confirmShown = false;
                    backButton = null;
                } else if (GameCanvas.touched && GameCanvas.touchedButton != null
                        && GameCanvas.touchedButton.id != 351 && GameCanvas.touchedButton.id != 201) {
                    if (!solved) {
                        failCounts[level]++;
                        resultShown = true;
                        advanceReady = false;
                        retryMenuShown = true;
                        // For levels listed by isListedSprite, when GameCanvas.hasKey is not set,
                        // a failure restarts the level at once instead of showing the retry menu.
                        if (isListedSprite(level) && !GameCanvas.hasKey) {
                            retrying = true;
                            startLevel();
                            retryMenuShown = false;
                            resultShown = false;
                            GameCanvas.initDone = true;
                        }
                    } else {
                        advanceReady = false;
                        startLevel();
                    }
                    // Raising initDone rebuilds the buttons next frame, and clearing touchedButton
                    // keeps this touch from being handled again.
                    GameCanvas.initDone = true;
                    GameCanvas.touchedButton = null;
                }
            }
        }
        if (retryMenuShown) {
            // Each retry button starts its one-shot animation only once; fadeFlag and confirmFlag
            // block repeats while the animation plays.
            if (GameCanvas.touched && GameCanvas.touchedButton != null
                    && (GameCanvas.touchedButton.id == 309 && !GameCanvas.fadeFlag
                    || GameCanvas.touchedButton.id == 354 && !GameCanvas.confirmFlag)) {
                if (GameCanvas.touchedButton.id == 309) {
                    GameCanvas.fadeFlag = true;
                    (GameCanvas.backgroundSprite = new Animator(GameCanvas.images[0], 0, 0)).playAnim(40, 1);
                    GameCanvas.backgroundSprite.setPosition(206, 190);
                } else if (GameCanvas.touchedButton.id == 354) {
                    GameCanvas.confirmFlag = true;
                    (GameCanvas.backButton = new Animator(GameCanvas.images[0], 0, 0)).playAnim(41, 1);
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
                GameCanvas.initDone = true;
                GameCanvas.showStore(17);
            }
            // When the 354 animation ends, startLevel runs with retrying cleared afterwards, and
            // store mode 18 is shown.
            if (GameCanvas.confirmFlag && GameCanvas.backButton != null && GameCanvas.backButton.isFinished()) {
                startLevel();
                GameCanvas.confirmFlag = false;
                GameCanvas.backButton = null;
                retrying = false;
                GameCanvas.initDone = true;
                GameCanvas.showStore(18);
                return;
            }
        } else if ((key == 11 || key == 5 || GameCanvas.touched && GameCanvas.touchedButton != null
                && GameCanvas.touchedButton.id >= 0 && GameCanvas.touchedButton.id != 201) && resultShown
                && stateTimer > 5) {
            if (!solved) {
                failCounts[level]++;
                // This path caps the failure count for the level at 3.
                if (failCounts[level] > 3) {
                    failCounts[level] = 3;
                }
                retryMenuShown = true;
                if (isListedSprite(level) && !GameCanvas.hasKey) {
                    retrying = true;
                    startLevel();
                    retryMenuShown = false;
                    GameCanvas.initDone = true;
                }
            } else {
                startLevel();
            }
            GameCanvas.initDone = true;
            GameCanvas.touchedButton = null;
        }
    }
}
