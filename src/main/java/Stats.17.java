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
final class Stats implements LevelData
{
	public static int level;
	private static int hintTimer;
	private static int blinkTime;
	private static int bonusStep;
	private static boolean hasMoved;
	private static int listBottom;
	private static int comboCount;
	private static int bombCount;
	private static int lastMoveIndex;
	/**
	 * Owner id per cell; the group checks expect every cell of groups 0 to 2, and of groups 3 to
	 * 5, to hold owner ids 1, 2 and 3 in order.
	 */
	private static int[] cellOwner;
	/**
	 * Horizontal lattice edges read as 7 rows of 6; 0 hides an edge and 1 to 3 pick its colour.
	 */
	private static int[] horizontalMarks;
	/**
	 * Vertical lattice edges read as 6 rows of 7, coded like horizontalMarks.
	 */
	private static int[] pathEdgesV;
	private static int fromX;
	private static int fromY;
	/**
	 * Index x + y*3 of the board tile picked as jump source, or -1 when none is picked.
	 */
	private static int chainHead;
	/**
	 * Jumps made on the 3x3 board, held at 16; the counter shows 16 minus this.
	 */
	private static int chainTail;
	/**
	 * Column of the jump target; routeCount holds its row.
	 */
	private static int routeTurns;
	private static int routeCount;
	/**
	 * Index x + y*3 of the jump target, or -1 while none is chosen; a swap needs both this and
	 * chainHead set.
	 */
	private static int chainSize;
	/**
	 * Last chainTail seen by drawBoardView, so hasMoved is raised once per change.
	 */
	private static int lastMoveCount;
	private static int flashTimer;
	private static boolean showWarning;
	/**
	 * Board tiles indexed [column][row]; 0 is an empty square a jump may land on.
	 */
	private static int[][] board2;
	private static Animator chainLayerA;
	private static Animator chainLayerB;
	/**
	 * Press latch for the 5x5 grid: 1 after a press is handled, -1 once the pointer is seen over a
	 * button again, so one press acts only once.
	 */
	private static int dragIndex;
	private static int gridOriginX;
	private static int gridOriginY;
	private static int cellWidth2;
	private static int cellHeight2;
	/**
	 * Cursor column step per direction 0 to 3 (left, right, up, down) on the 5x5 grid; deltaDy
	 * holds the row step.
	 */
	private static int[] deltaDx;
	private static int[] deltaDy;
	/**
	 * Width of one path button cell; bulletSlotMax is its height.
	 */
	private static int bulletSlot;
	private static int bulletSlotMax;
	/**
	 * Blocked flags per direction for the 4x4 cursor, rebuilt on each updatePath from its edge
	 * position.
	 */
	private static int[] panelStates;
	private static int[] pathDX;
	private static int[] pathDY;

    public static int exitCode;
    private static int currentPlayer;
    private static Animator transition;
    /**
     * When the transition animator finishes while this is set, the running update method resets
     * its puzzle and clears it.
     */
    private static boolean transitionPending;
    /**
     * Raised by the update methods while a selection or press is in progress; lowered only by the
     * reset methods.
     */
    private static boolean animating2;
    private static int gridDrawX;
    private static int gridDrawY;

    /**
     * Marks left on the 5x5 grid, starting at 4; it is also the stack slot of the newest mark in
     * pickupCounts and pickupLimits.
     */
    private static int shotLimit;
    /**
     * Column of the 4x4 cursor; mapTop is its row and mapLayers the marks left, starting at 4.
     */
    private static int mapOffset;
    private static int mapTop;
    private static int mapLayers;

    /**
     * Column of the 5x5 cursor; cursorY4 is its row, and both stay in 0 to 4 because steps off an
     * edge are blocked.
     */
    private static int cursorX3;
    private static int cursorY4;

    /**
     * Column of each 4x4 mark by stack slot, filled from slot 3 downward; colB holds the rows.
     */
    private static int[] colA;
    private static boolean paused2;
    private static int leverState;

    /**
     * Left edge of the path direction buttons; bulletY is their top, bulletMaxY the left edge of
     * the path mark button, bulletTick the press latch like dragIndex.
     */
    private static int bulletX;
    private static int bulletY;
    private static int bulletMaxY;
    private static int bulletTick;

    /**
     * 4x4 marks indexed x + y*4, 1 when marked.
     */
    private static int bulletBuffer[];
    /**
     * 5x5 cell states indexed x + y*5: 0 empty, 1 marked, or the 1-based pair number seeded from
     * cellPairs.
     */
    private static int[] gridState;
    /**
     * Flat (x, y) pairs; on reset pair k writes k + 1 into its gridState cell.
     */
    private static int[] cellPairs;
    /**
     * Column of each 5x5 mark by stack slot; pickupLimits holds the row.
     */
    private static int[] pickupCounts;
    private static int[] pickupLimits;

    /**
     * Left edge of the 5x5 mark button, which shares the row origin gridOriginY.
     */
    private static int counterX;
    /**
     * Diameter of each grid circle; cellSpacing is the pitch between circles.
     */
    private static int cellRadius;
    private static int cellSpacing;
    /**
     * Blocked flags per direction for the 5x5 cursor, 1 when a step would leave the grid.
     */
    private static int []selectedFlags;
    private static int []colB;
    /**
     * Three (x, y) lattice points, each drawn as a red dot unless a coordinate is -1.
     */
    private static int[] lineBuffer;
    /**
     * Six cell-index groups: 0 to 2 are tested by checkGroupsA and 3 to 5 by checkGroupsB.
     */
    private static int[][] groupCells;
    /**
     * Three (x, y) lattice points for each player's start frame; playerGoal holds the goal points
     * the same way.
     */
    private static int []playerStart;
    private static int []playerGoal;
    private static int cursorX;
    private static int cursorY;
    private static int chestCount;
    private static int bonusCount;

    private static void drawScene()
    {
        // Backdrop frame of sprite set 103; the lattice is drawn over it with 31-pixel spacing.
        GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, 1, 120, 82, 0);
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
                        GameCanvas.setColor(0x2e102);
                        break;

                    case 2: // '\002'
                        GameCanvas.setColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setColor(0xff1100);
                        break;

                    default:
                        break;
                }
                GameCanvas.drawLine(133 + 31 * (i % 6), 92 + 31 * (i / 6), 133 + 31 * (i % 6 + 1), 92 + 31 * (i / 6));
                GameCanvas.drawLine(133 + 31 * (i % 6), 93 + 31 * (i / 6), 133 + 31 * (i % 6 + 1), 93 + 31 * (i / 6));
            }
            // Vertical edge i runs down from point (i%7, i/7); e.g. i=8 is at x 163 from y 124 to
            // 155.
            if (pathEdgesV[i] != (byte) 0)
            {
                switch (pathEdgesV[i])
                {
                    case 1: // '\001'
                        GameCanvas.setColor(0x2e102);
                        break;

                    case 2: // '\002'
                        GameCanvas.setColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setColor(0xff1100);
                        break;

                    default:
                        break;
                }
                GameCanvas.drawLine(132 + 31 * (i % 7), 93 + 31 * (i / 7), 132 + 31 * (i % 7), 93 + 31 * (i / 7 + 1));
                GameCanvas.drawLine(133 + 31 * (i % 7), 93 + 31 * (i / 7), 133 + 31 * (i % 7), 93 + 31 * (i / 7 + 1));
            }
            i++;
        }

        i = 0;
        while (i < 3)
        {
            // Points are stored interleaved: point i sits at lineBuffer[2i] and lineBuffer[2i+1].
            if (lineBuffer[i << 1] != -1 && lineBuffer[(i << 1) + 1] != -1)
            {
                GameCanvas.setColor(0xff0000);
                GameCanvas.fillArc(131 + 31 * lineBuffer[i << 1], 91 + 31 * lineBuffer[(i << 1) + 1], 7, 7, 0, 360);
            }
            i++;
        }
        GameCanvas.setColor(0xff0000);
        GameCanvas.fillArc(131 + 31 * cursorX, 91 + 31 * cursorY, 7, 7, 0, 360);

        i = 0;
        while (i < 3)
        {
            // Frames step by 4 per player: start 3+4i, goal 5+4i, highlight 2+4i, so player 1 uses
            // 7, 9 and 6.
            GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, 3 + (i << 2), 120 + playerStart[i << 1] * 31, 80 + playerStart[(i << 1) + 1] * 31, 0);
            GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, 5 + (i << 2), 120 + playerGoal[i << 1] * 31, 80 + playerGoal[(i << 1) + 1] * 31, 0);
            // Bit 256 of the clock flips every 256 ms, so the current player's highlight blinks.
            if (i == currentPlayer && (System.currentTimeMillis() & 256L) != 0)
            {
                GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, 2 + (i << 2), 120 + playerStart[i << 1] * 31, 80 + playerStart[(i << 1) + 1] * 31, 0);
            }
            i++;
        }
        if(GameCanvas.sprites2[103]!=null)
        {
            // Frame 19 is the panel at rest; a touched cell may draw another frame over it below.
            GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, 19, 380 + 77, 160 + 50, 0);
        }
        // The 156-pixel square at (412, 104) is the panel as a 3x3 of 52-pixel cells, read only
        // while exitCode is 0.
        if (Sprite.isTouchInRectIfActive(412, 80 + 24, 156, 156)
            && exitCode==0)
        {
            int touchX=GameCanvas.offsetX;
            int touchY=GameCanvas.offsetY;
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
            if(GameCanvas.sprites2[103]!=null && frame<=4)
            {
                GameCanvas.sprites2[103].drawFrame(GameCanvas.graphics, frame+19, 380 + 77, 160 + 50, 0);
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
        // Copies the start layout entry by entry, so later swaps on board2 leave LevelData.lookupA
        // as it was.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                board2[i][j] = LevelData.lookupA[i][j];
            }
        }

        // Clearing chainHead and chainSize drops any half-made selection, and chainTail 0 restores
        // all 16 jumps.
        lastMoveCount = 0;
        animating2 = false;
        chainTail = 0;
        chainHead = -1;
        chainSize = -1;
    }

    private static void updateBoard()
    {
        // Board input is read only while button action 350 is active: the first press picks a
        // source, the second a target.
        if (GameCanvas.activeButton != null && GameCanvas.activeButton.action == 350)
        {
            if (GameCanvas.hasBoots && chainHead == -1)
            {
                int cursorX = GameCanvas.offsetX;
                int cursorY = GameCanvas.offsetY;
                // Squares are 60 pixels from (225, 97); e.g. a press at (300, 170) gives fromX 1
                // and fromY 1. The source is kept only if it holds a tile, but the highlight layer
                // moves either way.
                fromX=(cursorX-225)/60;
                fromY=(cursorY-97)/60;
                if(board2[fromX][fromY]!=0)
                    chainHead=fromX+fromY*3;
                chainLayerA.moveTo(240 + 57 * fromX, 97 + 57 * fromY);
            }
            // see which tile we are selecting
            else if (GameCanvas.hasBoots && chainHead != -1 && chainSize == -1)
            {
                int cursorX = GameCanvas.offsetX;
                int cursorY = GameCanvas.offsetY;
                int newTileX=(cursorX-225)/60;
                int newTileY=(cursorY-97)/60;
                // Pressing the source again deselects it.
                if(chainHead==newTileX+newTileY*3)
                {
                    chainHead=-1;
                    return;
                }
                routeTurns = newTileX;
                routeCount = newTileY;

                // A target must be empty and exactly three steps away counting columns plus rows:
                // from (0,0), (2,1) and (1,2) qualify but (2,2) does not. Any other choice clears
                // both selections.
                if (GameCanvas.absValue(routeTurns - fromX) + GameCanvas.absValue(routeCount - fromY) == 3 && board2[routeTurns][routeCount] == 0)
                {
                    chainSize = routeTurns + routeCount * 3;
                    chainLayerB.moveTo(225 + 57 * routeTurns, 97 + 57 * routeCount);
                }
                else
                {
                    chainSize = -1;
                    chainHead = -1;
                }
            }
        }
        // The swap waits for chainLayerB to finish; a 17th jump is refused, shows the warning and
        // leaves chainTail at 16 and the board unchanged.
        if (chainSize != -1 && chainHead != -1 && chainLayerB.isFinished())
        {
            int t = board2[fromX][fromY];
            if (++chainTail > 16)
            {
                showWarning = true;
                chainTail = 16;
            }
            else
            {
                // Swapping moves the tile onto the empty target and leaves the source square
                // empty.
                board2[fromX][fromY] = board2[routeTurns][routeCount];
                board2[routeTurns][routeCount] = t;
                chainLayerB.play(0, 1);
            }
            // Both are cleared either way, so the next press starts a new selection.
            chainSize = -1;
            chainHead = -1;
        }
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetBoard();
            transitionPending = false;
            transition = null;
            GameCanvas.activeButton = null;
        }
        // Each layer advances only while its selection exists.
        if (chainHead != -1)
        {
            chainLayerA.update(GameCanvas.frameDelta);
            animating2 = true;
        }
        if (chainSize != -1)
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
        chainLayerA.sprite.drawFrame(GameCanvas.graphics, 0, 225, 97, 0);
        int frame = 0;
        // This local hides the field of the same name and holds jumps left, e.g. chainTail 5 gives
        // 11.
        int counterX = 16 - chainTail;
        for (int x = 0; x < 3; x++)
        {
            for (int y = 0; y < 3; y++)
            {
                // Empty squares draw nothing; tile value 1 uses frame 4 and value 2 frame 5.
                if (board2[x][y] != 0)
                {
                    if (board2[x][y] == 1)
                    {
                        frame = 4;
                    }
                    if (board2[x][y] == 2)
                    {
                        frame = 5;
                    }
                    chainLayerA.sprite.drawFrame(GameCanvas.graphics, frame, 240 + x * 57, 97 + y * 57, 0);
                }
            }
        }
        if (chainHead != -1)
        {
            chainLayerA.draw();
        }
        if (chainSize != -1)
        {
            chainLayerB.draw();
        }
        // hasMoved is raised once per change of the jump count and is not lowered here.
        if (lastMoveCount != chainTail)
        {
            hasMoved = true;
            lastMoveCount = chainTail;
        }
        drawCounter(counterX, 138, 428, 82);
        if (showWarning)
        {
            GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(202), 300, 225, 3);
        }
    }

    private static void resetGrid()
    {
        // -1 means no direction pressed yet, and dragIndex -1 leaves the latch open for a press.
        lastMoveIndex = -1;
        dragIndex = -1;
        cursorX3 = 0;
        cursorY4 = 0;
        shotLimit = 4;
        animating2 = false;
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
        if (cursorX3 == 0)
        {
            if(cursorY4==0)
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
            else if(cursorY4==4)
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
        else if (cursorX3 == 4)
        {
            if(cursorY4==0)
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
            else if(cursorY4==4)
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
        else if (cursorY4 == 0)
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
        else if (cursorY4 == 4)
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
        // On action 344 with dialogOpen2 and an open latch, pressX and hintCount give the press
        // point.
        if (GameCanvas.activeButton != null && GameCanvas.activeButton.action == 344)
        {
            if (GameCanvas.dialogOpen2 && dragIndex == -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.hintCount;
                // Integer division truncates toward zero, so points just left of or above the
                // origin also give 0; the cursorX > gridOriginX and cursorY > gridOriginY tests
                // reject them. The four direction buttons form one column, cellHeight2 apart.
                int testX = (cursorX - gridOriginX) / cellWidth2;
                int testY = (cursorY - gridOriginY) / cellHeight2;
                
                int counterTestX = (cursorX - counterX) / cellWidth2;
                int counterTestY = (cursorY - gridOriginY) / cellHeight2;
                if (testX == 0 && testY < 4 && cursorX > gridOriginX && cursorY > gridOriginY)
                {
                    // A blocked direction is ignored and leaves the latch open.
                    if (selectedFlags[testY] == 0)
                    {
                        cursorX3 += deltaDx[testY];
                        cursorY4 += deltaDy[testY];
                        lastMoveIndex = testY;
                        dragIndex = 1;
                    }
                }
                // The mark button is a single cell at (counterX, gridOriginY).
                if (counterTestX == 0 && counterTestY == 0 && cursorX > counterX && cursorY > gridOriginY)
                {
                    if (shotLimit >= 0)
                    {
                        // the centre cell cannot be marked
                        if(cursorX3+cursorY4==4 && cursorX3==cursorY4)
                        {
                            return;
                        }
                        // An empty cell is marked only while marks are left, and its position goes
                        // into the slot after shotLimit drops, so the first mark fills slot 3 and
                        // the fourth slot 0. With none left the press only sets the latch.
                        if( gridState[cursorX3+cursorY4*5] ==0)
                        {
                            if (shotLimit > 0)
                            {
                                gridState[cursorX3+cursorY4*5]=1;
                                pickupCounts[--shotLimit]=(int)cursorX3;
                                pickupLimits[shotLimit]=(int)cursorY4;
                            }
                        }
                        else
                        {
                            // Any non-empty cell is cleared, the newest slot (index shotLimit) is
                            // emptied, and one mark is given back.
                            gridState[cursorX3+cursorY4*5]=0;
                            pickupCounts[shotLimit]=0;
                            pickupLimits[shotLimit]=0;
                            shotLimit++;
                        }
                        dragIndex = 1;
                    }
                }

            }
            else if (GameCanvas.hasBoots && dragIndex != -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.hintCount;
                int testX = (cursorX - gridOriginX) / cellWidth2;
                int testY = (cursorY - gridOriginY) / cellHeight2;
                
                int counterTestX = (cursorX - counterX) / cellWidth2;
                int counterTestY = (cursorY - gridOriginY) / cellHeight2;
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
            animating2 = true;
        }
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetGrid();
            transitionPending = false;
            transition = null;
            GameCanvas.activeButton = null;
        }
    }

    private static void drawGrid()
    {
        // Circles are row-major, five per row, cellSpacing apart: 0 black, 1 cyan, 2 blue, 3 red.
        for ( int i = 0; i < 25; i++)
        {
            if (gridState[i] == 0)
            {
                GameCanvas.setColor(0);
            }
            else
            {
                switch (gridState[i])
                {
                    case 1: // '\001'
                        GameCanvas.setColor(0xffff);
                        break;

                    case 2: // '\002'
                        GameCanvas.setColor(0x55ff);
                        break;

                    case 3: // '\003'
                        GameCanvas.setColor(0xff1100);
                        break;
                }
            }
            GameCanvas.fillArc(gridDrawX + cellSpacing * (i % 5), gridDrawY + cellSpacing * (i / 5), cellRadius, cellRadius, 0, 360);
        }
        // The cursor is drawn in yellow over its cell.
        if (cursorX3 >= 0 && cursorX3 < 5 && cursorY4 >= 0 && cursorY4 < 5)
        {
            GameCanvas.setColor(0xffff00);
            GameCanvas.fillArc(gridDrawX + cellSpacing * cursorX3, gridDrawY + cellSpacing * cursorY4, cellRadius, cellRadius, 0, 360);
        }
        // Direction buttons sit at x 140 from y 160, 30 pixels apart, red when open and black when
        // blocked, labelled with their index. The red mark button and the marks left are drawn
        // here too.
        for(int i = 0; i<4; i++)
        {
            if(i==0)
            {
                GameCanvas.setColor(0xf00000);
                GameCanvas.fillArc(counterX, 80*2, 30, 30, 0, 360);
            }
            GameCanvas.setColor(0);
            GameCanvas.drawText("Times: "+ shotLimit, 30*3, 210, 20);
            if( selectedFlags[i]==0)
            {
                GameCanvas.setColor(0xf00000);
            }
            else
            {
                GameCanvas.setColor(0);
            }
            GameCanvas.fillArc(35*4, 80*2+i*30, 30, 30, 0, 360);
            GameCanvas.setColor(0xffffff);
            GameCanvas.drawText(""+i, 50*3, 170+i*30, 20);
        }
    }

    private static void resetPath()
    {
        // Same start as resetGrid for the 4x4 grid: latch open, cursor at (0,0), four marks and no
        // seeded cells.
        bulletTick = -1;
        lastMoveIndex = -1;
        mapOffset = 0;
        mapTop = 0;
        mapLayers = 4;
        animating2 = false;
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
        if (mapOffset == 0)
        {
            if(mapTop==0)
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
            else if(mapTop==3)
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
        else if (mapOffset == 3)
        {
            if(mapTop==0)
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
            else if(mapTop==3)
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
        else if (mapTop == 0)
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
        else if (mapTop == 3)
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
        // buttons at (bulletX, bulletY) and a mark button at (bulletMaxY, bulletY).
        if (GameCanvas.activeButton != null && GameCanvas.activeButton.action == 344)
        {
            if (GameCanvas.dialogOpen2 && bulletTick == -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.hintCount;
                int testX = (cursorX - bulletX) / bulletSlot;
                int testY = (cursorY - bulletY) / bulletSlotMax;
                
                int counterTestX = (cursorX - bulletMaxY) / bulletSlot;
                int counterTestY = (cursorY - bulletY) / bulletSlotMax;
                if (testX == 0 && testY < 4 && cursorX > bulletX && cursorY > bulletY)
                {
                    if (panelStates[testY] == 0)
                    {
                        mapOffset += pathDX[testY];
                        mapTop += pathDY[testY];
                        lastMoveIndex = testY;
                        bulletTick = 1;
                    }
                }
                if (counterTestX == 0 && counterTestY == 0 && cursorX > bulletMaxY && cursorY > bulletY)
                {
                    if (mapLayers >= 0)
                    {
                        // Cell index is x + y*4, e.g. (2,3) gives 14; unlike the 5x5 grid no cell
                        // is excluded.
                        if(bulletBuffer[mapOffset+(mapTop<<2)] ==0)
                        {
                            if (mapLayers > 0)
                            {
                                bulletBuffer[mapOffset+(mapTop<<2)]=1;
                                // Slots fill from 3 downward as mapLayers drops.
                                colA[--mapLayers]=(int)mapOffset;
                                colB[mapLayers]=(int)mapTop;
                            }
                        }
                        else
                        {
                            // Clearing empties the newest slot and gives one mark back.
                            bulletBuffer[mapOffset+(mapTop<<2)]=0;
                            colA[mapLayers]=0;
                            colB[mapLayers]=0;
                            mapLayers++;
                        }
                        bulletTick = 1;
                    }
                }

            }
            else if (GameCanvas.hasBoots && bulletTick != -1)
            {
                int cursorX = GameCanvas.pressX;
                int cursorY = GameCanvas.hintCount;
                int testX = (cursorX - bulletX) / bulletSlot;
                int testY = (cursorY - bulletY) / bulletSlotMax;
                
                int counterTestX = (cursorX - bulletMaxY) / bulletSlot;
                int counterTestY = (cursorY - bulletY) / bulletSlotMax;
                if (testX == 0 && testY < 4 && cursorX > bulletX && cursorY > bulletY)
                {
                    bulletTick = -1;
                }
                if (counterTestX == 0 && counterTestY == 0 && cursorX > bulletMaxY && cursorY > bulletY)
                {
                    bulletTick = -1;
                }
            }
        }

        if (bulletTick != -1)
        {
            animating2 = true;
        }
        // A finished transition resets the path puzzle and releases the active button.
        if (transitionPending && transition != null && transition.isFinished())
        {
            resetPath();
            transitionPending = false;
            transition = null;
            GameCanvas.activeButton = null;
        }
    }

}
