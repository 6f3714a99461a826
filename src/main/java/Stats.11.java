/*
 * Runs three pointer-driven mini puzzles on shared static state: a board where strokes are drawn
 * as thick lines, a 3x3 grid filled by dragging nine pieces from a side list, and a three-row
 * puzzle where items are carried one at a time between a left and a right column. Each update
 * reads the press, drag and release flags and coordinates from GameCanvas only while the active
 * button code matches that puzzle (320, 331 or 337), and marks dirty while something is held. When
 * a pending transition reports done, the update resets its own puzzle and clears the active
 * button. Updates are meant to run before the matching draw in the same frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stats implements LevelData {
	private static int phase;
	private static boolean paused2;
	private static boolean done;
	private static Actor[] altFrames;
	private static Transition transition;
	private static boolean busy;
	private static boolean transitionPending;
	private static Image background;
	private static Graphics bufferGraphics;
	/**
	 * While true, drawSquare draws its board and list panel one time before switching drawing to
	 * bufferGraphics.
	 */
	public static boolean firstFrame = true;
	private static int pendingAction;
	private static int dragStartX;
	private static int cameraY;
	private static int dragOrigin;
	private static int scrollY;
	private static int hitCount;
	private static int buttonYTop;
	private static int buttonX;
	private static int buttonY;
	private static int frameWidth;        
	private static boolean dirty;
	private static boolean sceneActive;
	private static boolean inputActive;
	private static boolean hasMoved;
	private static int maxLines;
	private static int hitCount2;
	private static boolean drawing;
	/**
	 * Each row holds one stroke as {x1, y1, x2, y2}, and only the first hitCount2 rows are in use.
	 */
	private static int[][] grid;
	private static int lastIndex;
	private static int[][] pathMap;
	private static int frameIndex;
	private static int markerCol;
	private static int[] magicSquare;
	private static int[] markerFlags;
	private static int heldRow;
	private static int heldCol;
	private static int heldBar;
	private static int attempts;
	private static int[] barFilled;
	private static int[] barEmptied;
	private static int barWidth;
	private static int cellSize;
	private static int leftColumnX;
	private static int firstRowY;
	private static int startBar;
	private static int overlayY;
	private static int overlayX;
	private static int rightColumnX;
	private static int hoverIndex;
	private static int heldSlot;
	private static int baseTimer;
	public static boolean autoFire;
	private static boolean hintShown;
	private static boolean solved;
	private static boolean failed;
	private static boolean firstRun;
	private static int[] counters;
	private static int comboCount2;
	private static int holdTimer;
	
	/**
	 * Empties the board by count only; old rows stay in grid, but drawLines reads only the first
	 * hitCount2.
	 */
	private static void resetLines() { hitCount2 = 0; drawing = false; dirty = false; } 
	/**
	 * A press while not drawing starts a zero-length stroke at the press point, and later frames
	 * with hasBow move its end to offsetX/offsetY. hasBoots fixes the end and stops drawing. The
	 * else branch follows the same flags when another button is active, so a stroke that has been
	 * started still finishes.
	 */
	private static void updateLines(){
		if(GameCanvas.activeButton != null && GameCanvas.activeButton.code == 320){
			dirty=true;
			if(GameCanvas.dialogOpen2 && !drawing){
				// A press past maxLines returns at once, leaving activeButton set and skipping the
				// transition check below for this frame.
				if(hitCount2>=maxLines) return;
				// The start point comes from pressX and hintCount, while every later end point
				// comes from offsetX and offsetY.
				int mx=GameCanvas.pressX,my=GameCanvas.hintCount;
				grid[hitCount2][0]=mx;
				grid[hitCount2][1]=my;
				grid[hitCount2][2]=mx;
				grid[hitCount2][3]=my;
				drawing=true; hitCount2++;
				GameCanvas.activeButton=null;
			}
			else if(GameCanvas.hasBow && drawing){
				int mx=GameCanvas.offsetX,my=GameCanvas.offsetY;
				// drawing only becomes true after a stroke has been added, so hitCount2-1 is at
				// least 0 and names the stroke being drawn.
				grid[hitCount2-1][2]=mx;
				grid[hitCount2-1][3]=my;
			}
			else if(GameCanvas.hasBoots && drawing){
				int mx=GameCanvas.offsetX,my=GameCanvas.offsetY;
				grid[hitCount2-1][2]=mx;
				grid[hitCount2-1][3]=my;
				drawing=false;
			}
			GameCanvas.activeButton=null;
		}
		else{
			if(GameCanvas.hasBow && drawing){
				int mx=GameCanvas.offsetX,my=GameCanvas.offsetY;
				grid[hitCount2-1][2]=mx;
				grid[hitCount2-1][3]=my;
			}
			if(GameCanvas.hasBoots && drawing){
				int mx=GameCanvas.offsetX,my=GameCanvas.offsetY;
				grid[hitCount2-1][2]=mx;
				grid[hitCount2-1][3]=my;
				drawing=false;
			}
		}
		if(transitionPending && transition != null && transition.isDone()){
			resetLines();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
	}
	/**
	 * Draws each stroke five times, at its own place and shifted one pixel left, up, right and
	 * down, which gives a thick line clipped to the 350x250 panel at (400,70). The clip is then
	 * set back to the full 640x360 so later drawing is not cut.
	 */
	private static void drawLines(){
		GameCanvas.drawRectOutline(400, 70, 350, 250);
		GameCanvas.setClip(400, 70, 350, 250);
		for(int i = 0; i < hitCount2; i++){
			GameCanvas.drawLine(grid[i][0], grid[i][1], grid[i][2], grid[i][3]);
			GameCanvas.drawLine(grid[i][0]-1, grid[i][1], grid[i][2]-1, grid[i][3]);
			GameCanvas.drawLine(grid[i][0], grid[i][1]-1, grid[i][2], grid[i][3]-1);
			GameCanvas.drawLine(grid[i][0]+1, grid[i][1], grid[i][2]+1, grid[i][3]);
			GameCanvas.drawLine(grid[i][0], grid[i][1]+1, grid[i][2], grid[i][3]+1);
		}
		GameCanvas.setClip(0, 0, 640, 360);
	}
	private static void resetSlots(){ 
		lastIndex = -1;
		dirty = false;
		for (int i = 0; i < zeroSlots5.length; i++) zeroSlots5[i] = 0;
		for (int i = 0; i < zeroSlots5B.length; i++) zeroSlots5B[i] = 0;
	}
	/**
	 * All frames come from sprites2[90]. Items 0..2 sit at x 420 and items 3..4 at x 510, 56
	 * pixels apart. Frame 20 is drawn under item i when lastIndex is i+4, so lastIndex 6 marks
	 * item 2 at (420,202).
	 */
	private static void drawSlots(){
		for(int i=0;i<3;i++) GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics,i,45,67+i*90,0); 
		GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics,3,256,67,0); 
		for(int i=0;i<5;i++){
			if(i<3){
                                if (lastIndex == i + 4) GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, 20, 420, 90 + i * 56, 0);
                                GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, i + 15, 420, 90 + i * 56, 0);
			}
                        else{
                                if (lastIndex == i + 4) GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, 20, 510, 120 + 56 * (i - 3), 0); 
                                GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, i + 15, 510, 120 + 56 * (i - 3), 0); 
			}
		}
		// A nonzero slot draws that frame number at the position pathMap gives for the slot.
		for(int i=0;i<zeroSlots5.length;i++){
			if(zeroSlots5[i]!=0) GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics,zeroSlots5[i],pathMap[i][0],pathMap[i][1],0);             
		}
	}
	/**
	 * -1 means an empty cell in magicSquare and no dragged piece in frameIndex; markerFlags[p] is
	 * 1 once piece p has left the list.
	 */
	private static void resetSquare() { frameIndex = -1; dirty = false; for (int i = 0; i < magicSquare.length; i++) magicSquare[i] = -1; for (int i = 0; i < markerFlags.length; i++) markerFlags[i] = 0; }
	/**
	 * Pieces 0..8 start in a two-column list of 44-pixel cells from (360,81), and the grid is 3x3
	 * of 58-pixel cells from (87,96). magicSquare[cell] holds the piece in that cell. heldRow or
	 * heldCol records whether the dragged piece came from the list or from the grid.
	 */
	private static void updateSquare(){
        if(GameCanvas.activeButton != null && GameCanvas.activeButton.code == 331){
			if(GameCanvas.dialogOpen2 && frameIndex == -1){
				int mx = GameCanvas.pressX, my = GameCanvas.hintCount;
				// Example: a press at (410,130) gives listCol (410-360)/44=1 and listRow
				// (130-81)/44=1, so piece 3. The mx>360 and my>81 tests are needed because integer
				// division rounds toward zero, so points just left of or above the list would also
				// give 0.
				int listCol = (mx - 360) / 44;
				int listRow = (my - 81) / 44;
				int gridCol = (mx - 87) / 58;
				int gridRow = (my - 96) / 58;
				if(listRow < 5 && listCol < 2 && mx > 360 && my > 81){
					heldRow = listRow * 2 + listCol;
					heldCol = -1;
					// The list has ten cells but only nine pieces, so cell 9 is ignored.
					if (heldRow == 9) return;
					if (markerFlags[heldRow] != 1){
						frameIndex = heldRow;
						markerFlags[frameIndex] = 1;
					}
				}
                else if (gridRow < 3 && gridCol < 3 && mx > 87 && my > 96){
					int row = gridRow;
					heldCol = row * 3 + gridCol;
					heldRow = -1;
					// Lifting a piece from the grid empties its cell and keeps the source cell in
					// markerCol, so a drop elsewhere can swap.
					if (magicSquare[heldCol] != -1){
						markerCol = heldCol;
						frameIndex = magicSquare[heldCol];
						magicSquare[heldCol] = -1;
					}
				}
			}
			else if(GameCanvas.hasBow && frameIndex != -1){
				// still dragging
			}
			else if(GameCanvas.hasBoots && frameIndex != -1){
				int mx = GameCanvas.offsetX, my = GameCanvas.offsetY;
				int gridCol = (mx - 87) / 58;
				int gridRow;
				// A piece from the list takes the cell it is dropped on; a piece already there
				// goes back to the list by clearing its flag.
				if ((gridRow = (my - 96) / 58) < 3 && gridCol < 3 && mx > 87 && my > 96 && markerCol == -1){
					int idx = gridRow * 3 + gridCol;
					if (magicSquare[idx] == -1){
						magicSquare[idx] = frameIndex;
						markerFlags[frameIndex] = 1;
						frameIndex = -1;
					}
                    else{
						markerFlags[magicSquare[idx]] = 0;
						magicSquare[idx] = frameIndex;
						frameIndex = -1;
					}
				}
                else if (gridRow < 3 && gridCol < 3 && mx > 87 && my > 96 && markerCol != -1){
					int idx = gridRow * 3 + gridCol;
					magicSquare[markerCol] = magicSquare[idx];
					magicSquare[idx] = frameIndex;
					frameIndex = -1;
					markerCol = -1;
				}
                else{
					markerFlags[frameIndex] = 0;
					markerCol = -1;
					frameIndex = -1;
				}
				GameCanvas.activeButton = null;
			}
			else if (!GameCanvas.dialogOpen2 && frameIndex != -1){
				if (heldRow != -1){
					markerFlags[frameIndex] = 0;
					markerCol = -1;
					frameIndex = -1;
				}
                else if (heldCol != -1){
					magicSquare[heldCol] = frameIndex;
					markerCol = -1;
					frameIndex = -1;
				}
			}
		}
        else{
			// The same return happens when another button is active, so a drag is never left
			// hanging.
			if (!GameCanvas.dialogOpen2 || GameCanvas.hasBoots){
				if (frameIndex != -1){
					if (heldRow != -1){
						markerFlags[frameIndex] = 0;
						markerCol = -1;
						frameIndex = -1;
					}
                    else if (heldCol != -1){
						magicSquare[heldCol] = frameIndex;
						markerCol = -1;
						frameIndex = -1;
					}
				}
			}
		}
		if (frameIndex != -1) dirty = true;
		if (transitionPending && transition != null && transition.isDone()){
			resetSquare();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
	}
	private static void drawSquare(){
                if (firstFrame){
                        firstFrame = false;
                        GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 0, 82, 87, 0);
                        GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, 10, 352, 75, 0);
		}
                (GameCanvas.graphics = bufferGraphics).drawImage (background, 0, 0, 0);
		for (int i=0;i<9;i++){
			// Even pieces go at x 358 and odd ones at x 402, with 43 pixels per pair, so piece 3
			// draws at (402,125). Piece p uses frame 11+p here and frame 1+p on the grid.
			if (markerFlags[i] != 1) GameCanvas.sprites2[95].drawFrame(GameCanvas.graphics, i + 11, 402 - 44 * ((i + 1) % 2), 82 + 43 * (i / 2), 0);
			if (magicSquare[i] != -1) GameCanvas.sprites2[95].drawFrame (GameCanvas.graphics, 1 + magicSquare[i], 88 + 60 * (i % 3), 96 + 60 * (i / 3), 0);
		}
		if((GameCanvas.hasBow || GameCanvas.dialogOpen2) && frameIndex != -1){
			// The dragged piece is drawn 30 pixels up and left of the pointer and clamped to x
			// 22..547 and y 55..270; a pointer at (10,400) draws at (22,270).
			int dragX = GameCanvas.offsetX - 30,dragY = GameCanvas.offsetY - 30; 
			if (dragX < 22) dragX = 22;
			if (dragX > 547) dragX = 547;
			if (dragY < 55) dragY = 55;
			if (dragY > 270) dragY = 270;
			GameCanvas.sprites2[95].drawFrame (GameCanvas.graphics, 1 + frameIndex, dragX, dragY, 0);
		}
	}
	/**
	 * firstRun true means the mover is on the left, and baseTimer is its x position, starting at
	 * startBar.
	 */
	private static void resetBars(){
		heldBar = -1;
		heldSlot = -1;
		baseTimer = startBar;
		hintShown = false;
		firstRun = true;
		failed = false;
		solved = false;
        dirty = false;
		attempts = 0;
		for (int i = 0; i < barFilled.length; i++) barFilled[i] = 0;
		for (int i = 0; i < barEmptied.length; i++) barEmptied[i] = 0;
		for (int i = 0; i < 3; i++) counters[i] = 0;
	}
	/**
	 * Rows are 60 pixels apart. barFilled[row] becomes 1 when a row's item is taken from the left
	 * column, and barEmptied[row] is 1 while the item sits in the right column. An item is dragged
	 * into the single mover slot (heldSlot), and a 359 release then moves the mover to the other
	 * side.
	 */
	private static void updateBars(){ 
		if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 337 && !failed && !solved){
			if (GameCanvas.dialogOpen2 && heldBar == -1 ){
				int mx = GameCanvas.pressX, my = GameCanvas.hintCount;
				// Only col 0 counts, so just the first barWidth pixels of the current side's
				// column react; my = firstRowY + 130 gives row 2.
				int col = (firstRun ? mx - leftColumnX : mx - rightColumnX) / barWidth;
				int row = (my - firstRowY) / 60;
				if (col == 0 && row < 3 && mx > leftColumnX && my > firstRowY && firstRun && !hintShown && barFilled[row] == 0 && heldSlot == -1){
					hoverIndex = row;
					heldBar = row;
					barFilled[hoverIndex] = 1;
                } else if (col == 0 && row < 3 && mx > rightColumnX && my > firstRowY && !firstRun && !hintShown && heldSlot == -1){
					hoverIndex = row;
					if (barEmptied[hoverIndex] != 0){
						heldBar = hoverIndex;
						barEmptied[hoverIndex] = 0;
					}
                    else heldBar = -1;
				}
            } else if (GameCanvas.dialogOpen2 && heldBar != -1){
				int mx = GameCanvas.pressX, my = GameCanvas.hintCount;
				int col = (firstRun ? mx - startBar : mx - overlayX + 18) / cellSize;
				int row = (my - overlayY) / cellSize;
				// Pressing the loaded slot before the mover starts returns its item to the column
				// on the current side.
				if (col == 0 && row == 0 && !hintShown && ((mx > startBar && firstRun) || (!firstRun && mx > overlayX)) && my > overlayY && heldSlot != -1){
					if (firstRun) barFilled[heldSlot] = 0;
					else barEmptied[heldSlot] = 1;
					heldSlot = -1;
					heldBar = -1;
				}
            } else if (GameCanvas.hasBow && heldBar != -1){
				// still dragging
			} else if (GameCanvas.hasBoots && heldBar != -1){
				// This drop test alone shifts y up by 67 before mapping to the slot cell, and the
				// right-side slot accepts x from overlayX - 18.
				int mx = GameCanvas.offsetX, my = GameCanvas.offsetY - 67;
				int col = (firstRun ? mx - startBar : mx - overlayX + 18) / cellSize;
				int row = (my - overlayY) / cellSize;
				if (col == 0 && row == 0 && mx > startBar && my > overlayY && heldSlot == -1 && firstRun){
					heldSlot = heldBar;
					heldBar = -1;
                } else if (col == 0 && row == 0 && mx > overlayX - 18 && my > overlayY && heldSlot == -1 && !firstRun){
					heldSlot = heldBar;
					heldBar = -1;
                } else if (firstRun && heldSlot == -1){
					barFilled[hoverIndex] = 0;
					heldBar = -1;
                } else if (!firstRun && heldSlot == -1){
					barEmptied[hoverIndex] = 1;
					heldBar = -1;
				}
            } else if (GameCanvas.hasBoots && heldBar == -1){
				int mx = GameCanvas.offsetX, my = GameCanvas.offsetY;
				int col = (firstRun ? mx - startBar : mx - overlayX + 25) / cellSize;
				int row = (my - overlayY) / cellSize;
				if (col == 0 && row == 0 && mx > startBar && my > overlayY && heldSlot != -1 && firstRun && !hintShown){
					barFilled[hoverIndex] = 0;
					heldSlot = -1;
                } else if (col == 0 && row == 0 && mx > overlayX - 25 && my > overlayY && heldSlot != -1 && !firstRun && !hintShown){
					barEmptied[hoverIndex] = 1;
					heldSlot = -1;
				}
			}
        }else if((GameCanvas.hasBow || GameCanvas.hasBoots || autoFire) && heldBar != -1 && !failed){
			if (GameCanvas.hasBoots || autoFire){
				if (firstRun && barFilled[heldBar] == 1 && heldSlot == -1){
					barFilled[heldBar] = 0;
					heldBar = -1;
                } else if (!firstRun && barEmptied[heldBar] == 0 && heldSlot == -1){
					barEmptied[heldBar] = 1;
					heldBar = -1;
				}
				if (autoFire) autoFire = false;
			}
		}
		if (heldBar != -1) dirty = true;
		// A 359 release with nothing held starts a move. On the left it needs a loaded slot, and
		// on the right it may start empty; attempts counts each move.
		if (heldBar == -1 && (!firstRun || (firstRun && heldSlot != -1)) && !hintShown && GameCanvas.hasBoots && GameCanvas.activeButton != null && GameCanvas.activeButton.code == 359 && !failed){
			hintShown = true;
			attempts++;
			hasMoved = true;
		}
		if(transitionPending && transition != null && transition.isDone()){
			resetBars();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
		// The mover travels 4 pixels per frame; with startBar 100 and overlayX 300 it arrives on
		// the 51st frame (304 is clamped to 300). Arriving right marks the slot item in
		// barEmptied, and arriving left returns any slot item by clearing barFilled.
		if(hintShown){
            if(firstRun){
				baseTimer += 4;
                if(baseTimer > overlayX){
					baseTimer = overlayX;
					hintShown = false;
					firstRun = false;
					// A move from the left only starts with a loaded slot, and slot presses are
					// refused during a move, so heldSlot is a valid row here.
					barEmptied[heldSlot] = 1;
					heldSlot = -1;
					heldBar = -1;
				}
            }else {
				baseTimer -= 4;
                if (baseTimer < startBar){
					baseTimer = startBar;
					hintShown = false;
					firstRun = true;
                    if( heldSlot != -1) barFilled[heldSlot] = 0;
					heldSlot = -1;
					heldBar = -1;
				}
			}
		}
		if(!failed){
			// Matches rows 0 and 1 left alone with row 2 taken, or rows 0 and 1 on the right
			// without row 2, while nothing is dragged or pressed. comboCount2 counts matching
			// frames, and after more than 3 with the mover on the opposite side, failed is set.
			if (barFilled[0] == 0 && barFilled[0] == barFilled[1] && barFilled[2] == 1 && !GameCanvas.hasBow && !GameCanvas.dialogOpen2 || barEmptied[0] == 1 && barEmptied[0] == barEmptied[1] && barEmptied[2] == 0 && !GameCanvas.hasBow && !GameCanvas.dialogOpen2){
                counters[1] = 3;
                counters [0] = 8;
                if (++comboCount2 > 3 && (barFilled [0] == 0 && barFilled [0] == barFilled [1] && barFilled [2] == 1 && !firstRun && !GameCanvas.hasBow || barEmptied [0] == 1 && barEmptied [0] == barEmptied [1] && barEmptied [2] == 0 && firstRun && !GameCanvas.hasBow)) {
					counters[1] = 5;
					failed = true;
				}
            }else if(barFilled[0] == 1 && barFilled[1] == barFilled[2] && barFilled[2] == 0 && !GameCanvas.hasBow && !GameCanvas.dialogOpen2 || barEmptied[0] == 0 && barEmptied[1] == barEmptied[2] && barEmptied[2] == 1 && !GameCanvas.hasBow && !GameCanvas.dialogOpen2){
				counters[2] = 3;
                counters [1] = 8;
                if (++comboCount2 > 3 && (barFilled [0] == 1 && barFilled [1] == barFilled [2] && barFilled [2] == 0 && !GameCanvas.hasBow && !firstRun || barEmptied [0] == 0 && barEmptied [1] == barEmptied [2] && barEmptied [2] == 1 && !GameCanvas.hasBow && firstRun)){
					counters[2] = 5;
					failed = true;
				}
            }else {
				// Any other state clears the counters and the frame count, so failing needs
				// consecutive matching frames.
				for (int i = 0; i < 3; i++) counters[i] = 0;
				comboCount2 = 0;
			}
        }
		for (int i = 0; i < 5; i++) altFrames[i].animation.update(GameCanvas.frameDelta);
		// Solved needs every row marked in both arrays with the mover on the right; the scene then
		// ends after holdTimer passes 25 frames.
		if (barFilled[0] == 1 && barFilled[1] == 1 && barFilled[2] == 1 && barEmptied[0] == 1 && barEmptied[1] == 1 && barEmptied[2] == 1 && !firstRun) solved = true;
        if (solved){
			if (++holdTimer > 25) {
				phase = 8;
				busy = true;
				done = true;
				sceneActive = false;
				inputActive = false;
				GameCanvas.activeButton = null;
				GameCanvas.isFirstRun = true;
			}
		}
	}
}
