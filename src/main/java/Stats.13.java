/*
 * Runs the per-frame update and draw steps of several small board puzzles that share one set of
 * static fields: a three-rail stacking puzzle, a grid where picking a row or column flips every
 * cell in it, and two boards where two picked cells trade values. Each update reads the input
 * state GameCanvas exposes (dialogOpen2, hasBow, hasBoots and the activeButton code) and sets
 * activeButton to null once used, so one press acts once. Each update also resets its own board
 * when transitionPending is set and the transition animator has finished. The draw routines paint
 * frames of GameCanvas.sprites2[95] at pixel offsets matching the cell indices the updates use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stats implements LevelData{
    
    //------------general--------------------------------------------------
    private static int phase;
    public static int level ;
    private static boolean paused2;
    private static boolean done;//level complete
    private static Sprite[] buttonsA;
    private static Animator transition;
    private static boolean busy;
    /**
     * When true, the active puzzle's update resets its board once transition reports isFinished,
     * then clears this flag and drops transition.
     */
    private static boolean transitionPending;
    private static boolean flashing = false;
    private static Image background;
    private static Graphics graphics;
    /**
     * Set when the static cells must be painted again; drawGridPuzzle and drawSlots2 clear it
     * after painting.
     */
    public static boolean redrawBoard = true;
    /**
     * Counts stacking drops that ended on a rail other than the piece's origin; at 99 no further
     * piece can be lifted.
     */
    private static int moveCount3;
    private static boolean dirty;
    private static boolean ducking;
    private static boolean blinking;
    private static int bounceCount;
    private static int bounceTime;
    
    
  
    /**
     * Handles one frame of the stacking puzzle in three stages: a press (dialogOpen2) on rail
     * button 341, 342 or 343 lifts that rail's top piece, a drag (hasBow) moves it, and a release
     * (hasBoots) drops it on the rail under the button if that rail is empty or its top piece has
     * a larger serial. Any other release puts the piece back on the rail it came from. Pieces link
     * through previousStack (down) and nextStack (up).
     */
    private static void updateStacks(){// moves pieces between the three stacks by dragging
	int top;
	int x, y;
	if(GameCanvas.dialogOpen2 && currentDragIndex == -1){
	    // At the limit the method sets flashing and returns before any pickup or completion check.
	    if(moveCount3 >= 99){
		flashing = true;
		return;
	    }else if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 341){
		// Button 341 is rail 0, 342 rail 1, 343 rail 2. The piece below becomes the new top; its
		// serial is used as its buttonsA index, so serial must equal that index. With nothing
		// below, the rail becomes empty and its bottom slot 3 is cleared too.
		if(stackTopPositions[0] != -1){
		    currentDragIndex = stackTopPositions[0];
		    destRailX = 0;
		    
		    if(buttonsA[currentDragIndex].previousStack != null){
			stackTopPositions[0] = 
				buttonsA[currentDragIndex].previousStack.serial;
			buttonsA[stackTopPositions[0]].nextStack = null;
		    }else{
			stackTopPositions[0] = -1;
			stackTopPositions[3] = -1;
		    }
		    
		    buttonsA[currentDragIndex].previousStack = null;
		    buttonsA[currentDragIndex].nextStack = null;
		}
	    }else if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 342){
		if(stackTopPositions[1] != -1){
		    currentDragIndex = stackTopPositions[1];
		    destRailX = 1;
		    if(buttonsA[currentDragIndex].previousStack != null){
			stackTopPositions[1] = 
				buttonsA[currentDragIndex].previousStack.serial;
			buttonsA[stackTopPositions[1]].nextStack = null;
		    }else{
			stackTopPositions[1] = -1;
			stackTopPositions[4] = -1;
		    }
		    buttonsA[currentDragIndex].previousStack = null;
		    buttonsA[currentDragIndex].nextStack = null;
		}	
	    }else if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 343){
		if(stackTopPositions[2] != -1){
		    currentDragIndex = stackTopPositions[2];
		    destRailX = 2;
		    if(buttonsA[currentDragIndex].previousStack != null){
			stackTopPositions[2] = 
				buttonsA[currentDragIndex].previousStack.serial;
			buttonsA[stackTopPositions[2]].nextStack = null;
		    }else{
			stackTopPositions[2] = -1;
			stackTopPositions[5] = -1;
		    }
		    buttonsA[currentDragIndex].previousStack = null;
		    buttonsA[currentDragIndex].nextStack = null;
		}
	    }
	    // While pressed, the held piece follows pressX horizontally and hintCount vertically.
	    if(currentDragIndex != -1){
		x = GameCanvas.pressX;
		y = GameCanvas.hintCount;
		buttonsA[currentDragIndex].posX = x;
		buttonsA[currentDragIndex].posY = y;
	    }
	}else if(GameCanvas.hasBow && currentDragIndex != -1){
	    x = GameCanvas.offsetX;
	    y = GameCanvas.offsetY;
	    buttonsA[currentDragIndex].posX = x;
	    buttonsA[currentDragIndex].posY = y;
	}else if(GameCanvas.hasBoots && currentDragIndex != -1){
	    if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 341){
		// On an empty rail the piece becomes both top and bottom with type 0, its height on the
		// rail. Dropping back on the origin rail is not counted as a move.
		if(stackTopPositions[0] == -1){//empty rail
		    if(destRailX != 0){
			moveCount3++;
			hasMoved = true;
		    }
		    stackTopPositions[0] = currentDragIndex;
		    stackTopPositions[3] = currentDragIndex;
		    buttonsA[currentDragIndex].type = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeButton = null;
		    return;
		}else{
		    // A piece may only go on a larger serial, e.g. serial 1 onto serial 3 is accepted but
		    // 3 onto 1 is not; type becomes one more than the piece below. A refused drop falls
		    // through to the return code below.
		    top = stackTopPositions[0];
		    if(buttonsA[top].serial > buttonsA[currentDragIndex].serial){
			if(destRailX != 0){
			    moveCount3++;
			    hasMoved = true;
			}
			buttonsA[top].nextStack = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].type = 
					buttonsA[top].type + 1;
			buttonsA[currentDragIndex].previousStack = buttonsA[top];
			buttonsA[currentDragIndex].nextStack = null;
			stackTopPositions[0] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeButton = null;
			return;
		    }
		}
	    }else if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 342){
		if(stackTopPositions[1] == -1){//empty rail
		    if(destRailX != 1){
			moveCount3++;
			hasMoved = true;
		    }
		    stackTopPositions[1] = currentDragIndex;
		    stackTopPositions[4] = currentDragIndex;
		    buttonsA[currentDragIndex].type = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeButton = null;
		    return;
		}else{
		    top = stackTopPositions[1];
		    if(buttonsA[top].serial > buttonsA[currentDragIndex].serial){
			if(destRailX != 1){
			    moveCount3++;
			    hasMoved = true;
			}
			buttonsA[top].nextStack = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].type = 
					buttonsA[top].type + 1;
			buttonsA[currentDragIndex].previousStack = buttonsA[top];
			buttonsA[currentDragIndex].nextStack = null;
			stackTopPositions[1] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeButton = null;
			return;
		    }
		}
	    }else if(GameCanvas.activeButton != null
			    && GameCanvas.activeButton.code == 343){
		if(stackTopPositions[2] == -1){//empty rail
		    if(destRailX != 2){
			moveCount3++;
			hasMoved = true;
		    }
		    stackTopPositions[2] = currentDragIndex;
		    stackTopPositions[5] = currentDragIndex;
		    buttonsA[currentDragIndex].type = 0;
		    currentDragIndex = -1;
		    destRailX = -1;
		    GameCanvas.activeButton = null;
		    return;
		}else{
		    top = stackTopPositions[2];
		    if(buttonsA[top].serial > buttonsA[currentDragIndex].serial){
			if(destRailX != 2){
			    moveCount3++;
			    hasMoved = true;
			}
			buttonsA[top].nextStack = 
					    buttonsA[currentDragIndex];
			buttonsA[currentDragIndex].type = 
					buttonsA[top].type + 1;
			buttonsA[currentDragIndex].previousStack = buttonsA[top];
			buttonsA[currentDragIndex].nextStack = null;
			stackTopPositions[2] = currentDragIndex;
			currentDragIndex = -1;
			destRailX = -1;
			GameCanvas.activeButton = null;
			return;
		    }
		}
	    }
	    
	    // Reached when the release hit no rail or was refused: the piece goes back on its origin
	    // rail destRailX without counting a move.
	    if(stackTopPositions[destRailX] != -1){
		buttonsA[stackTopPositions[destRailX]].nextStack = 
						    buttonsA[currentDragIndex];
		buttonsA[currentDragIndex].type = 
		    buttonsA[stackTopPositions[destRailX]].type + 1;
		buttonsA[currentDragIndex].previousStack = 
				buttonsA[stackTopPositions[destRailX]];
		buttonsA[currentDragIndex].nextStack = null;
		stackTopPositions[destRailX] = currentDragIndex;	
	    }else{
		stackTopPositions[destRailX] = currentDragIndex;
		stackTopPositions[3 + destRailX] = currentDragIndex;
		buttonsA[currentDragIndex].type = 0;
	    }
	    currentDragIndex = -1;
	    destRailX = -1;
	}else if(!GameCanvas.dialogOpen2 && currentDragIndex != -1
			&& destRailX != -1){
	    // When no press, drag or release applies but a piece is still held, it is put back on its
	    // origin rail the same way.
	    if(stackTopPositions[destRailX] != -1){
		buttonsA[stackTopPositions[destRailX]].nextStack = 
						    buttonsA[currentDragIndex];
		buttonsA[currentDragIndex].type = 
		    buttonsA[stackTopPositions[destRailX]].type + 1;
		buttonsA[currentDragIndex].previousStack = 
				buttonsA[stackTopPositions[destRailX]];
		buttonsA[currentDragIndex].nextStack = null;
		stackTopPositions[destRailX] = currentDragIndex;
	    }else{
		stackTopPositions[destRailX] = currentDragIndex;
		stackTopPositions[3 + destRailX] = currentDragIndex;
		buttonsA[currentDragIndex].type = 0;
	    }
	    currentDragIndex = -1;
	    destRailX = -1;
	}
	
	// activeButton is cleared after the reset so a press made during the transition is not applied
	// to the new board.
	if(transitionPending && transition != null && transition.isFinished()){
	    resetStackLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeButton = null;
	}

	// Counts the pieces on rail 2 by walking nextStack up from its bottom slot 5. When all
	// stackPieceCount pieces are there, firstRunStep is advanced on each call and the level is
	// marked done with phase 8 only once it exceeds 15.
	top = stackTopPositions[5];
	int count = 0;
	while(top != -1){
	    count++;
	    if(buttonsA[top].nextStack != null){
		top = buttonsA[top].nextStack.serial;
	    }else
		top = -1;
	}
	if(count == stackPieceCount){
	    if(++firstRunStep > 15){
		phase = 8;
		busy = true;
		done = true;
		ducking = false;
		blinking = false;
		GameCanvas.activeButton = null;
		GameCanvas.isFirstRun = true;
	    }
	}
    }
    
    /**
     * Draws pieces from stackTopPositions[index] upward along nextStack, always starting at y 254,
     * so a bottom slot 3 to 5 draws a whole rail. Each piece uses the frame numbered by its
     * serial, and the next is raised by that frame's height minus 3, so they overlap by 3 pixels;
     * e.g. a 20-pixel frame at 254 puts the next piece at 237.
     */
    private static void drawColumn(int index, int x, int y){
	int slice = stackTopPositions[index];
	y = 254;
	while(slice != -1) {
	    buttonsA[slice].animation.frames.drawFrame(GameCanvas.graphics, 
		0 + buttonsA[slice].serial, x, y, 0);
	    y -= buttonsA[slice].animation.frames.frameHeight(0 +
		    buttonsA[slice].serial) - 3;
	    if(buttonsA[slice].nextStack != null)
		slice = buttonsA[slice].nextStack.serial;
	    else
		slice = -1;
	}
    }
    
    private static int bulletCount, ammo, cursorX2;
    private static int[] counters;
    private static int boostTime;
    private static boolean hasMoved, hintShown, started, failed, firstRun;
    private static int firstRunStep, stackPieceCount;
    /**
     * Slots 0 to 2 hold each rail's top piece index and slots 3 to 5 its bottom piece index, -1
     * for an empty rail.
     */
    private static int[] stackTopPositions;
    /**
     * currentDragIndex is the held piece's buttonsA index or -1; destRailX is the rail it was
     * lifted from or -1.
     */
    private static int currentDragIndex, destRailX, levelIndex, TILE_COUNT;
    private static int[][] grid;

    /**
     * Restores the grid to the start layout for levelIndex, clears any flip in progress and sets
     * the flip counter blockIndex2 back to 0.
     */
    private static void resetGridLevel(){
	for(int i = 0; i < TILE_COUNT; i++)
	    for(int j = 0; j < TILE_COUNT; j++)
		grid[i][j] = visibilityMasks[levelIndex][i][j];
	dirty = false;
	blockIndex1 = -1;
	blockIndex2 = 0;
	buttonFlipFinished = false;
	blockIndex3 = -1;
	blockIndex4 = -1;
    }
    

    
    /**
     * Applies a flip when a release lands on a code below 201, the limit is not reached and no
     * flip is animating. Codes below TILE_COUNT flip every cell at row y = code; higher codes flip
     * column code - TILE_COUNT, e.g. with TILE_COUNT 4, code 5 flips column 1. Each cell toggles
     * between 0 and 1 and gets a buttonsA sprite placed over it, 44 pixels apart from (224, 126).
     */
    private static void updateGridPuzzle(){
	if(!buttonFlipFinished && GameCanvas.hasBoots
		    && GameCanvas.activeButton != null
		    && GameCanvas.activeButton.code < 201){
	    if(!buttonFlipFinished){
		if(blockIndex1 == -1){
		    blockIndex1 = GameCanvas.activeButton.code;
		    if(blockIndex1 < TILE_COUNT)
			blockIndex3 = blockIndex1;
		    else
			blockIndex4 = blockIndex1 - TILE_COUNT;
		    if(blockIndex3 != -1)
			for(int i = 0; i < TILE_COUNT; i++){
			    if(grid[i][blockIndex3] == 0)
				grid[i][blockIndex3] = 1;
			    else
				grid[i][blockIndex3] = 0;
			    buttonsA[i].posX = 224 + i * 44;
			    buttonsA[i].posY = 126 + blockIndex3 * 44;
			    buttonsA[i].animation.setFrame(0, 1);
			}
		    if(blockIndex4 != -1)
			for(int i = 0; i < TILE_COUNT; i++){
			    if(grid[blockIndex4][i] == 0)
				grid[blockIndex4][i] = 1;
			    else
				grid[blockIndex4][i] = 0;
			    buttonsA[i].posX = 224 + blockIndex4 * 44;
			    buttonsA[i].posY = 126 + i * 44;
			    buttonsA[i].animation.setFrame(0, 1);
			}
		    // The 99th flip takes blockIndex2 from 98 to 99 and sets buttonFlipFinished, which
		    // blocks further flips and shows the limit label.
		    if(++blockIndex2 > 98)
			buttonFlipFinished = true;
		    hasMoved = true;
		}
	    }
	    // The press is consumed even while a flip animates, so it is dropped rather than queued.
	    GameCanvas.activeButton = null;	    
	}
	    
	if(transitionPending && transition != null && transition.isFinished()){
	    resetGridLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeButton = null;
	}
	// While a flip animates, the sprites are placed and advanced by frameDelta; when sprite 0
	// finishes, clearing the selection ends the animation and allows the next flip.
	if(blockIndex1 != -1){
	    dirty = true;
	    for(int i = 0; i < TILE_COUNT; i++){
		buttonsA[i].animation.setPosition(buttonsA[i].posX,
						buttonsA[i].posY);
		buttonsA[i].animation.update(GameCanvas.frameDelta);
	    }
	    if(buttonsA[0].animation.isFinished()){
		blockIndex1 = -1;
		blockIndex3 = -1;
		blockIndex4 = -1;		
	    }
	}
    }
    
    
    
    private static int shakeStep;

    private static int selectedCol, selectedRow;
    
    /**
     * Cells use frame 49 plus their value at 44-pixel spacing from (224, 126); the row or column
     * being flipped is skipped because the buttonsA sprites draw it. The panel frame at (180, 82)
     * is 33 on level 0 and 42 otherwise, with highlights counted from 34 or 43.
     */
    private static void drawGridPuzzle(){
	if(redrawBoard){
	    redrawBoard = false;
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 
			    (levelIndex == 0 ? 33 : 42) , 180, 82, 0);
	}
	GameCanvas.graphics = graphics;
	graphics.drawImage(background, 0, 0,0);
	
	for(int i = 0; i < TILE_COUNT * TILE_COUNT; i++){
	    int x = i % TILE_COUNT;
	    int y = i / TILE_COUNT;
	    if(y != blockIndex3 && x != blockIndex4)
		GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 
		    49 + grid[x][y], 224 + x * 44, 126 + y * 44, 0);
	}
	// selected tile
	if(blockIndex1 != -1){	    
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 
			    (levelIndex == 0 ? 34 : 43) + blockIndex1, 180, 82, 0);
	}
	
	// cursor
	if((GameCanvas.hasBow || GameCanvas.dialogOpen2)
		&& GameCanvas.activeButton != null
		&& GameCanvas.activeButton.code < 8
		&& !buttonFlipFinished){
	    // The cursor highlight shows only for codes below 8 while pressing or dragging, and not
	    // after the limit.
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 
			(levelIndex == 0 ? 34 : 43) + GameCanvas.activeButton.code, 
			 180, 82, 0);
	}
	
	if(blockIndex3 != -1 || blockIndex4 != -1)
	    for(int i = 0; i < TILE_COUNT; i++)
	    buttonsA[i].animation.draw();
	drawCounter(blockIndex2, 140, 475, 67);
	
	// shown once the move limit is reached
	if(buttonFlipFinished){
	    GameCanvas.drawLabel(73 + 50, 0, 
		GameCanvas.getLocalizedText(202), 200 + 100, 450 / 2, 3);
	}
    }
    

    private static int dialogPage;
    
    /**
     * Resets the tile board to layout fadeX of orderTable, TILE_COUNT_2 cells square, and clears
     * both picks.
     */
    private static void resetTileLevel(){
	for(int i = 0; i < TILE_COUNT_2 ; i++)
	    for(int j = 0; j < TILE_COUNT_2; j++)
		pattern[i][j] = orderTable[fadeX][i][j];
	dirty = false;
	firstTile = -1;
	secondTile = -1;
    }
    

    
    private static int dialogLimit;
    
    /**
     * The first released code becomes firstTile and the second secondTile; presses while a swap
     * animates are consumed but ignored. Index i is column i % TILE_COUNT_2, row i / TILE_COUNT_2
     * on a 45-pixel grid from (fadeW, fadeH); with 4 columns, index 6 sits at (fadeW + 90, fadeH +
     * 45).
     */
    private static void updateTileSwap(){ 
	if(GameCanvas.hasBoots && GameCanvas.activeButton != null
		    && GameCanvas.activeButton.code < 201){
	    dirty = true;
	    if(firstTile == -1){//select tile 1
		    firstTile = GameCanvas.activeButton.code;
	    }else if(secondTile == -1 && firstTile != -1){//select tile 2
		secondTile = GameCanvas.activeButton.code;
		patternSpriteA.setPosition(fadeW + (firstTile % TILE_COUNT_2) * 
				    45, fadeH + (firstTile / TILE_COUNT_2) * 45);
		patternSpriteB.setPosition(fadeW + (secondTile % TILE_COUNT_2) * 
				    45, fadeH + (secondTile / TILE_COUNT_2) * 45);
	    }
	    GameCanvas.activeButton = null;
	}
	if(transitionPending && transition != null && transition.isFinished()){
	    resetTileLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeButton = null;
	}
	// Values are exchanged only after patternSpriteA finishes, so the board keeps its old values
	// while the swap is shown. Picking one cell twice plays the animation but changes nothing.
	if(secondTile != -1){
	    patternSpriteA.update(GameCanvas.frameDelta);
	    patternSpriteB.update(GameCanvas.frameDelta);
	    if(patternSpriteA.isFinished()){
		if(firstTile != secondTile){
		    int tmp = pattern[firstTile % TILE_COUNT_2]
					[firstTile / TILE_COUNT_2];
		    pattern[firstTile % TILE_COUNT_2]
			[firstTile / TILE_COUNT_2] = 
				pattern[secondTile % TILE_COUNT_2]
					[secondTile / TILE_COUNT_2];
		    pattern[secondTile % TILE_COUNT_2]
			    [secondTile / TILE_COUNT_2] = tmp;
		}
		patternSpriteA.setFrame(0 ,1);
		patternSpriteB.setFrame(0, 1);
		firstTile = -1;
		secondTile = -1;
	    }
	}
	
    }
    
    
    /**
     * Unpicked cells use frame 10 plus value; a lone pick is highlighted with frame 0 plus value,
     * and during a swap the two sprites draw the moving cells.
     */
    private static void drawTiles2(){
	
	for(int i = 0; i < TILE_COUNT_2 * TILE_COUNT_2; i++){
	    int x = i % TILE_COUNT_2;
	    int y = i / TILE_COUNT_2;
	    if(i != firstTile && i != secondTile)
		GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 10 
			+ pattern[x][y], fadeW + x * 45, fadeH + y * 45, 0);
	}
	// selected tile
	if(firstTile != -1 && secondTile == -1){
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 0 + 
		pattern[firstTile % TILE_COUNT_2][firstTile / TILE_COUNT_2], 
			fadeW + (firstTile % TILE_COUNT_2) * 45, 
			    fadeH + (firstTile / TILE_COUNT_2) * 45, 0);
	}
	if(secondTile != -1){
	    patternSpriteA.draw();
	    patternSpriteB.draw();
	}
    }
    

    
    private static boolean buttonFlipFinished;
    private static int blockIndex2;
    private static int blockIndex3;
    private static int blockIndex4;
    private static int taskAColor;
    private static int fadeX;
    private static int TILE_COUNT_2;
    private static int fadeW;
    private static int fadeH;
    private static int firstTile;
    private static int secondTile;
    private static Animator patternSpriteA;
    private static Animator patternSpriteB;
    private static int[][] pattern;
    private static int blockIndex1;
    private static int firstSlot;
    private static int pageIndex;
        
    /**
     * Every column gets the values 0 to 4 from top to bottom.
     */
    private static void resetSlotLevel(){
	for(int i = 0; i < 5 ; i++)//5 columns
	    for(int j = 0; j < 5; j++)//5 rows
		order[i][j] = j;
	dirty = false;
	firstSlot = -1;
	pageIndex = -1;
    }
    
    private static int[][] order;
    private static Animator orderSprite1;
    private static Animator orderSprite2;
    
    
    /**
     * Works like updateTileSwap on a fixed 5 by 5 board at 45-pixel spacing from (180, 67). It
     * sets redrawBoard when a swap starts, after a reset and after the swap, because drawSlots2
     * paints the unpicked cells only when that flag is set.
     */
    private static void updateSlotSwap(){ 
	if(GameCanvas.hasBoots && GameCanvas.activeButton != null
		    && GameCanvas.activeButton.code < 201){
	    dirty = true;
	    if(firstSlot == -1){
		    firstSlot = GameCanvas.activeButton.code;
	    }else if(pageIndex == -1 && firstSlot != -1){
		pageIndex = GameCanvas.activeButton.code;
		orderSprite1.setPosition(180 + (firstSlot % 5) * 45, 
				    67 + (firstSlot / 5) * 45);
		orderSprite2.setPosition(180 + (pageIndex % 5) * 45, 
				    67 + (pageIndex / 5) * 45);
		redrawBoard = true;
	    }	
	    GameCanvas.activeButton = null;
	}
	
	if(transitionPending && transition != null && transition.isFinished()){
	    resetSlotLevel();
	    transitionPending = false;
	    transition = null;
	    GameCanvas.activeButton = null;
	    redrawBoard = true;
	}
	if(pageIndex != -1){
	    orderSprite1.update(GameCanvas.frameDelta);
	    orderSprite2.update(GameCanvas.frameDelta);
	    if(orderSprite1.isFinished()){
		if(firstSlot != pageIndex){
		    int tmp = order[firstSlot % 5][firstSlot / 5];
		    order[firstSlot % 5][firstSlot / 5] = 
					order[pageIndex % 5][pageIndex / 5];
		    order[pageIndex % 5][pageIndex / 5] = tmp;
		}
		orderSprite1.setFrame(0 ,1);
		orderSprite2.setFrame(0, 1);
		firstSlot = -1;
		pageIndex = -1;
		redrawBoard = true;
	    }
	}
    }
    
    
    /**
     * Unpicked cells (frame 21 plus value) are painted only when redrawBoard is set; the
     * background, highlight (frame 26 plus value), cursor and swap sprites are drawn every call.
     */
    private static void drawSlots2(){
	
	if(redrawBoard){
	    redrawBoard = false;
	    for(int i = 0; i < 25; i++){
		int x = i % 5;
		int y = i / 5;
		if(i != firstSlot && i != pageIndex)
		    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 
			    21 + order[x][y], 180 + x * 45, 67 + y * 45, 0);
	    }
	}
	GameCanvas.graphics = graphics;
	graphics.drawImage(background, 0, 0,0);
	// selected tile
	if(firstSlot != -1 && pageIndex == -1){
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 26 + 
		order[firstSlot % 5][firstSlot / 5], 
		    180 + (firstSlot % 5) * 45, 
			67 + (firstSlot / 5) * 45, 0);
	}
	// user cursor
	if((GameCanvas.hasBow || GameCanvas.dialogOpen2) &&
		GameCanvas.activeButton != null
		    && GameCanvas.activeButton.code < 25){
	    // Covers the 25 cell codes; e.g. code 13 is column 3, row 2, drawn at (315, 157).
	    GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 26 + 
		order[GameCanvas.activeButton.code % 5]
		    [GameCanvas.activeButton.code / 5], 
			180 + (GameCanvas.activeButton.code % 5 ) * 45, 
			    67 + (GameCanvas.activeButton.code / 5) * 45, 0);
	}
	if(pageIndex != -1){
	    orderSprite1.draw();
	    orderSprite2.draw();
	}
    }
    
    
    private static int detailPage, hitCount;
    private static int dragSource, dragTarget, initialPanelOffset;
    private static int[] cellValues, cellMarks;
    
    /**
     * cellValues, cellMarks and counters must already be allocated, and counters needs at least 3
     * entries.
     */
    private static void resetAllState(){
	// Reset the state used by this level
	detailPage = -1;

	dragSource = dragTarget = -1;
	initialPanelOffset = 180;
	// Reset various counters and flags
	hitCount = 0;
	hintShown = false;
	firstRun = true;
	failed = false;
	started = false;
	// Clear the 'cellValues' array
	for(int i = 0; i < cellValues.length; i++)
	    cellValues[i] = 0;
	// Clear the 'cellMarks' array
	for(int i = 0; i < cellMarks.length; i++)
	    cellMarks[i] = 0;
	// Reset the 'counters' array
	for(int i = 0; i < 3; i++)
	    counters[i] = 0;
    }    
}
