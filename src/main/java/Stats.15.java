/*
 * Runs two drag-and-drop crossing puzzles whose whole state lives in static fields. Pieces sit on
 * a starting side and a far side, the player drags them onto a two-slot carrier, and a send button
 * slides the carrier across, where it unloads its pieces. updateBoard2 and drawBoardFrame run a
 * four-tile version in which each trip adds one loaded tile's step cost and a total above 15
 * fails. updateSecondBoard and drawSecondBoard run a six-cell version with a pairing rule and no
 * cost. Each update reads pointer state from Game and changes the shared slot arrays and carrier
 * fields, and the matching draw renders that state; once every piece is across, the update waits
 * some frames and then sets phase 8 and the win flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stats implements LevelData {

   /**
    * Set to 8 by either update once the solved delay has run out.
    */
   private static int phase;
   public static int level;
   private static boolean active;
   private static boolean gameWon;
   private static Animator transition;
   private static boolean busy;
   private static boolean transitionPending;
   private static Image background;
   private static Graphics graphics;
   public static boolean firstFrame = true;
   private static boolean dirty;
   private static boolean ducking;
   private static boolean blinking;
   private static int frameCounter;
   private static int scrollOffset;
   private static int cursorX;
   private static int cursorY;
   private static int menuIndex;
   private static int menuTop;
   private static int menuCount;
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
   private static boolean hintShown;
   /**
    * Set once every piece is on the far side with the carrier there; from then on, new presses are
    * ignored.
    */
   private static boolean solved;
   /**
    * Set when accumulatedScore exceeds 15; it blocks further presses and hides the send button.
    */
   private static boolean failed;
   /**
    * True while the carrier is at the starting side. It picks which slot array a press reads and
    * which coordinate origin is used.
    */
   private static boolean firstRun;
   /**
    * Counts frames after solving; the win is declared once it passes 15.
    */
   private static int holdTimer;
   private static int dialogTimer;
   private static int[][] gridCells;
   private static boolean bonusShown;
   /**
    * Index 0..3 of the four-tile piece being dragged, or -1 when nothing is held.
    */
   private static int pickedIndex2;
   /**
    * Sum of the step costs of every trip sent on the four-tile board.
    */
   private static int accumulatedScore;
   private static int rowTop;
   private static int leftSlotMinX;
   private static int rowLeft;
   private static int gridSize2;
   private static int bottomY;
   private static int bottomRowY;
   /**
    * Index of the tile last touched, so a release that misses the carrier can put that tile back
    * on its side.
    */
   private static int gridOffset;
   /**
    * gridRow and gridCol are the carrier's two slots, holding tile indices or -1; gridRow is
    * always filled first.
    */
   private static int gridRow;
   private static int gridCol;
   /**
    * Horizontal position of the four-tile carrier, moving between gridSize2 and bottomY.
    */
   private static int crossCount;
   private static int anchorY;
   private static int labelX;
   private static int labelY;
   private static int labelW;
   private static int labelRight;
   /**
    * Cell index last touched on the six-cell board; used to return a piece dropped outside the
    * carrier.
    */
   private static int pickedCell;
   /**
    * dropX and dropY are the six-cell carrier's slots, holding cell indices or -1; dropX fills
    * first.
    */
   private static int dropX;
   private static int dropY;
   /**
    * Horizontal position of the six-cell carrier, moving between 240 and 406.
    */
   private static int baseY;
   private static int iconRowBottom;
   /**
    * Six-cell piece currently being dragged, or -1.
    */
   private static int heldCell;
   /**
    * Starting-side state per cell: 0 means the piece is still there, 1 means it has been taken
    * away.
    */
   private static int[] cellStateA;
   /**
    * Far-side state per cell: nonzero means the piece is there.
    */
   private static int[] bottomFlags;

   /**
    * Draws a 3-row board of gridCells with one sprite frame per value, then the outline and a
    * marker, with a second marker frame when bonusShown is set.
    */
   private static void drawBoard2() {
      // Declared outside the loops, so a cell value other than 0, 1 or 2 reuses the frame of the
      // cell drawn just before it.
      int frame = 0;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < gridCells[row].length; ++col) {
            // When dialogTimer is -1, columns 10 and 11 are skipped; any other dialogTimer draws
            // every column.
            if(dialogTimer != -1 || col != 10 && col != 11) {
               if(gridCells[row][col] == 2) {
                  frame = 2;
               }

               if(gridCells[row][col] == 0) {
                  frame = 0;
               }

               if(gridCells[row][col] == 1) {
                  frame = 1;
               }

               // Cells are 30 pixels apart across and 90 down; for example, row 1, col 2 lands at
               // (165, 195).
               Game.sprites2[98].draw(Game.graphics, frame, 105 + col * 30, 105 + row * 90, 0);
            }
         }
      }

      Game.drawRectOutline(90, 60, 306, 270);
      Game.sprites2[76].draw(Game.graphics, 6, 315, 150, 0);
      if(bonusShown) {
         Game.sprites2[76].draw(Game.graphics, 7, 315, 150, 0);
      }

   }

   /**
    * Puts the four-tile board back to its start: nothing held, carrier empty at gridSize2 on the
    * starting side, no cost and no result.
    */
   private static void resetBoard3() {
      pickedIndex2 = -1;
      gridRow = -1;
      gridCol = -1;
      crossCount = gridSize2;
      hintShown = false;
      firstRun = true;
      failed = false;
      solved = false;
      accumulatedScore = 0;
      dirty = false;

      int index;
      // Zero in zeroSlots4 means the tile is on the starting side and zero in zeroSlots4B means it
      // is not on the far side, so clearing both puts all four tiles back at the start.
      for(index = 0; index < LevelData.zeroSlots4.length; ++index) {
         LevelData.zeroSlots4[index] = 0;
      }

      for(index = 0; index < LevelData.zeroSlots4B.length; ++index) {
         LevelData.zeroSlots4B[index] = 0;
      }

   }

   /**
    * Per-frame logic of the four-tile board. A press (button code 337) picks up a tile or empties
    * the carrier, a release drops the held tile into a carrier slot or returns it, button 359
    * sends the carrier, and the carrier then moves 4 pixels per frame until it unloads on the
    * other side.
    */
   private static void updateBoard2() {
      int x;
      int y;
      int col;
      int row;
      // Presses are ignored once the board has failed or been solved.
      if(Game.activeButton != null && Game.activeButton.code == 337 && !failed && !solved) {
         if(Game.dialogOpen2 && pickedIndex2 == -1) {
            x = Game.pressX;
            y = Game.hintCount;
            // The tile grid has a different left edge on each side. Dividing by rowTop gives the
            // column, and the tile index is col + row*2, so col 1 and row 1 give index 3.
            col = firstRun?x - leftSlotMinX:x - bottomRowY;
            col /= rowTop;
            row = (y - rowLeft) / rowTop;
            // Java division truncates toward zero, so a point up to one cellSize left of or above
            // the zone still gives 0. The x > and y > checks below reject those points.
            int dropOffset = firstRun?x - buttonX3:x - buttonW + 18;
            int dropCol = dropOffset / cellSize;
            int dropRow = (y - buttonY3) / cellSize;
            // Because && short-circuits, zeroSlots4 is read only after the bounds checks have
            // limited col and row to 0..1. A tile is picked only while the carrier has a free slot
            // and is not moving.
            if(col < 2 && row < 2 && x > leftSlotMinX && y > rowLeft && !hintShown && firstRun && (gridRow == -1 || gridCol == -1) && LevelData.zeroSlots4[col + (row << 1)] != 1) {
               pickedIndex2 = col + (row << 1);
               gridOffset = pickedIndex2;
               LevelData.zeroSlots4[gridOffset] = 1;
            } else if(col < 2 && row < 2 && x > bottomRowY && y > rowLeft && !hintShown && !firstRun && (gridRow == -1 || gridCol == -1)) {
               gridOffset = col + (row << 1);
               if(LevelData.zeroSlots4B[gridOffset] != 0) {
                  pickedIndex2 = gridOffset;
                  LevelData.zeroSlots4B[pickedIndex2] = 0;
               }
            }

            // pressing the drop zone returns the dropped tiles to their side
            if(dropCol == 0 && dropRow == 0 && !hintShown && (x > buttonX3 && firstRun || !firstRun && x > buttonW) && y > buttonY3) {
               if(firstRun) {
                  if(gridCol != -1) {
                     LevelData.zeroSlots4[gridCol] = 0;
                     gridCol = -1;
                  }

                  if(gridRow != -1) {
                     LevelData.zeroSlots4[gridRow] = 0;
                     gridRow = -1;
                  }
               } else {
                  if(gridCol != -1) {
                     LevelData.zeroSlots4B[gridCol] = 1;
                     gridCol = -1;
                  }

                  if(gridRow != -1) {
                     LevelData.zeroSlots4B[gridRow] = 1;
                     gridRow = -1;
                  }
               }
            }
         } else if(Game.hasBoots && pickedIndex2 != -1) {
            x = Game.offsetX;
            y = Game.offsetY - 67;
            col = firstRun?x - buttonX3:x - buttonW + 25;
            col /= cellSize;
            row = (y - buttonY3) / cellSize;
            // A drop on the carrier fills gridRow first, then gridCol; the carrier's x origin
            // differs by side.
            if(col == 0 && row == 0 && x > buttonX3 && y > buttonY3 && (gridRow == -1 || gridCol == -1) && firstRun) {
               if(gridRow == -1) {
                  gridRow = pickedIndex2;
                  pickedIndex2 = -1;
               } else if(gridRow != -1 && gridCol == -1) {
                  gridCol = pickedIndex2;
                  pickedIndex2 = -1;
               }
            } else if(col == 0 && row == 0 && x > buttonW - 18 && y > buttonY3 && (gridRow == -1 || gridCol == -1) && !firstRun) {
               if(gridRow == -1) {
                  gridRow = pickedIndex2;
                  pickedIndex2 = -1;
               } else if(gridRow != -1 && gridCol == -1) {
                  gridCol = pickedIndex2;
                  pickedIndex2 = -1;
               }
            } else if(col != 0 || row != 0 || col == 0 && row == 0 || x < buttonX3 || y < buttonY3 || x < buttonW && y > buttonY3) {
               if(firstRun && (gridRow == -1 && gridCol == -1 || gridRow != -1 && gridCol == -1) && !hintShown) {
                  LevelData.zeroSlots4[gridOffset] = 0;
                  pickedIndex2 = -1;
               } else if(!firstRun && (gridRow == -1 || gridCol == -1 || gridRow != -1 && gridCol == -1) && !hintShown) {
                  LevelData.zeroSlots4B[gridOffset] = 1;
                  pickedIndex2 = -1;
               }
            }
         } else if(Game.hasBoots && pickedIndex2 == -1) {
            ;
         }
      } else if((!Game.dialogOpen2 || Game.hasBoots || autoFire) && pickedIndex2 != -1 && (Game.hasBoots || autoFire)) {
         if(firstRun && LevelData.zeroSlots4[pickedIndex2] == 1) {
            LevelData.zeroSlots4[pickedIndex2] = 0;
            pickedIndex2 = -1;
         } else if(!firstRun && LevelData.zeroSlots4B[pickedIndex2] == 0) {
            LevelData.zeroSlots4B[pickedIndex2] = 1;
            pickedIndex2 = -1;
         }

         if(autoFire) {
            autoFire = false;
         }
      }

      // dirty stays set until resetBoard3 clears it, so it records that a tile has been picked up
      // at least once.
      if(pickedIndex2 != -1) {
         dirty = true;
      }

      // Sending needs an idle, loaded carrier and button 359. The cost added is the increment at
      // the higher of the two slot indices; with one tile, gridCol is -1 and gridRow's increment
      // is used, and with gridRow 0 and gridCol 2 it is stepIncrements[2].
      if(pickedIndex2 == -1 && (gridRow != -1 || gridCol != -1) && !hintShown && Game.hasBoots && Game.activeButton != null && Game.activeButton.code == 359 && !failed) {
         accumulatedScore += gridCol > gridRow?LevelData.stepIncrements[gridCol]:LevelData.stepIncrements[gridRow];
         hasMoved = true;
         hintShown = true;
      }

      // When the pending Animator finishes, the board is reset and the transition is dropped, so
      // this runs only once.
      if(transitionPending && transition != null && transition.isFinished()) {
         resetBoard3();
         transitionPending = false;
         transition = null;
         Game.activeButton = null;
      }

      // carry the dropped tiles across to the other side
      if(hintShown) {
         // Going out, the carrier moves right 4 pixels per frame. When it passes bottomY it is
         // clamped there, the side flips, and each loaded tile is marked present on the far side.
         if(firstRun) {
            crossCount += 4;
            if(crossCount > bottomY) {
               crossCount = bottomY;
               hintShown = false;
               firstRun = false;
               if(gridRow != -1) {
                  LevelData.zeroSlots4B[gridRow] = 1;
                  gridRow = -1;
               }

               if(gridCol != -1) {
                  LevelData.zeroSlots4B[gridCol] = 1;
                  gridCol = -1;
               }

               pickedIndex2 = -1;
            }
         } else {
            // Coming back, it moves left until it passes gridSize2, then unloads onto the starting
            // side by clearing the tiles' zeroSlots4 entries.
            crossCount -= 4;
            if(crossCount < gridSize2) {
               crossCount = gridSize2;
               hintShown = false;
               firstRun = true;
               if(gridRow != -1) {
                  LevelData.zeroSlots4[gridRow] = 0;
                  gridRow = -1;
               }

               if(gridCol != -1) {
                  LevelData.zeroSlots4[gridCol] = 0;
                  gridCol = -1;
               }

               pickedIndex2 = -1;
            }
         }
      }

      // Checked every frame, so the trip that pushes the total past 15 fails as soon as it is
      // sent, even while the carrier is still moving.
      if(accumulatedScore > 15) {
         failed = true;
      }

      // Solved needs all four tiles gone from the start and present at the far side, the carrier
      // parked at the far side, and a total of 15 or less.
      if(LevelData.zeroSlots4[0] == 1 && LevelData.zeroSlots4[1] == 1 && LevelData.zeroSlots4[2] == 1 && LevelData.zeroSlots4[3] == 1 && LevelData.zeroSlots4B[0] == 1 && LevelData.zeroSlots4B[1] == 1 && LevelData.zeroSlots4B[2] == 1 && LevelData.zeroSlots4B[3] == 1 && !firstRun && accumulatedScore <= 15) {
         solved = true;
      }

      // The win is declared only after holdTimer passes 15, which keeps the solved board on screen
      // for a while first; the flags are then set again on every later frame.
      if(solved) {
         ++holdTimer;
         if(holdTimer > 15) {
            phase = 8;
            busy = true;
            gameWon = true;
            ducking = false;
            blinking = false;
            Game.activeButton = null;
            Game.isFirstRun = true;
         }
      }

   }

   /**
    * Renders the four-tile board: background, carrier, send button, tiles on both sides, the
    * running cost, the dragged tile, the loaded tiles and the failure text.
    */
   private static void drawBoardFrame() {
      // On the first call only, frame 14 is drawn to the Graphics held in Game.graphics before
      // that field is switched to this class's graphics.
      if(firstFrame) {
         firstFrame = false;
         Game.sprites2[91].draw(Game.graphics, 14, imageX, imageY, 0);
      }

      // Every later draw in this method goes to this class's Graphics, which starts with a full
      // copy of background.
      Game.graphics = graphics;
      Game.graphics.drawImage(background, 0, 0, 0);
      Game.sprites2[91].draw(Game.graphics, 13, crossCount, anchorY, 0);
      // The send button shows frame 83 on the starting side and 85 on the far side; frame + 1 is
      // its pressed look, shown only while button 359 is held on a loaded, idle carrier.
      int frame = 83;
      if(!failed) {
         if(gridRow == -1 && gridCol == -1 || !firstRun) {
            if(!firstRun) {
               frame = 85;
            }
         } else {
            frame = 83;
         }

         if((Game.hasBow || Game.dialogOpen2) && Game.activeButton != null && Game.activeButton.code == 359 && pickedIndex2 == -1 && (gridRow != -1 || gridCol != -1) && !hintShown) {
            Game.sprites2[76].draw(Game.graphics, frame + 1, buttonX2, buttonY2, 0);
         } else {
            Game.sprites2[76].draw(Game.graphics, frame, buttonX2, buttonY2, 0);
         }
      }

      // Starting-side tiles are drawn at x = 67 and far-side tiles at x = 390, on a grid with a
      // spacing of rowTop; each one shows its step increment as text inside it.
      for(int col = 0; col < 2; ++col) {
         for(int row = 0; row < 2; ++row) {
            if(LevelData.zeroSlots4[col + (row << 1)] == 0) {
               Game.sprites2[91].draw(Game.graphics, 1, 67 + col * rowTop, rowLeft + row * rowTop, 0);
               Game.sprites2[122].draw(Game.graphics, "" + LevelData.stepIncrements[col + (row << 1)], 67 + col * rowTop + 18, rowLeft + row * rowTop + 22, 0);
            }

            if(LevelData.zeroSlots4B[col + (row << 1)] != 0) {
               Game.sprites2[91].draw(Game.graphics, 1, 390 + col * rowTop, rowLeft + row * rowTop, 0);
               Game.sprites2[122].draw(Game.graphics, "" + LevelData.stepIncrements[col + (row << 1)], 390 + col * rowTop + 18, rowLeft + row * rowTop + 22, 0);
            }
         }
      }

      drawCounter(accumulatedScore, 139, 475, 67);

      // tile following the pointer, kept inside the board
      if((Game.dialogOpen2 || Game.hasBow) && pickedIndex2 != -1 && (gridRow == -1 || gridCol == -1)) {
         // y uses the same 67-pixel shift as the release test in updateBoard2, and the -22 offsets
         // center the sprite on the clamped point.
         int x = Game.offsetX;
         int y = Game.offsetY - 67;
         if(y < boardTop) {
            y = boardTop;
         }

         if(y > boardHeight + 15) {
            y = boardHeight + 15;
         }

         if(x < boardLeft2) {
            x = boardLeft2;
         }

         if(x > boardLeft2 + areaWidth - 20) {
            x = boardLeft2 + areaWidth - 20;
         }

         Game.sprites2[91].draw(Game.graphics, 1, x - 22, y - 22, 0);
         Game.sprites2[122].draw(Game.graphics, "" + LevelData.stepIncrements[pickedIndex2], x - 5, y + 5, 0);
      }

      // The two loaded tiles ride with the carrier at crossCount, the second one 33 pixels right
      // and 18 down of the first.
      if(gridRow != -1) {
         Game.sprites2[91].draw(Game.graphics, 1, crossCount, anchorY, 0);
         Game.sprites2[122].draw(Game.graphics, "" + LevelData.stepIncrements[gridRow], crossCount + 18, anchorY + 22, 0);
      }

      if(gridCol != -1) {
         Game.sprites2[91].draw(Game.graphics, 1, crossCount + 33, anchorY + 18, 0);
         Game.sprites2[122].draw(Game.graphics, "" + LevelData.stepIncrements[gridCol], crossCount + 52, anchorY + 40, 0);
      }

      // The failure message is drawn after everything else so it lies on top.
      if(failed) {
         Game.sprites2[123].draw(Game.graphics, Game.getLocalizedText(201), 275, 135, 3);
      }

   }

   /**
    * Per-frame logic of the six-cell board. It follows the same press, release, send and move
    * cycle as updateBoard2, with a 2x3 grid, a pairing rule for the second slot, a release with
    * nothing held that unloads the carrier, and no cost or failure.
    */
   private static void updateSecondBoard() {
      int x;
      int y;
      int col;
      int row;
      if(Game.activeButton != null && Game.activeButton.code == 337 && !failed && !solved) {
         if(Game.dialogOpen2 && heldCell == -1) {
            x = Game.pressX;
            y = Game.hintCount;
            col = firstRun?x - labelY:x - labelRight;
            col /= labelX;
            row = (y - labelW) / labelX;
            int dropCol = (firstRun?x - buttonX3:x - buttonW + 25) / cellSize;
            int dropRow = (y - buttonY3) / cellSize;
            // The cell index is (row << 1) + col, from 0 to 5, for example row 2, col 1 gives 5.
            // It is computed early but used only after the guards below limit col to 0..1 and row
            // to 0..2.
            int cell = (row << 1) + col;
            // A cell can be taken from the starting side only if cellStateA still shows it there,
            // and only while a carrier slot is free.
            if(col < 2 && row < 3 && x > labelY && y > labelW && !hintShown && firstRun && (dropX == -1 || dropY == -1) && cellStateA[cell] != 1) {
               pickedCell = cell;
               heldCell = cell;
               cellStateA[pickedCell] = 1;
            } else if(col < 2 && row < 3 && x > labelRight && y > labelW && !hintShown && !firstRun && (dropX == -1 || dropY == -1)) {
               pickedCell = cell;
               if(bottomFlags[pickedCell] != 0) {
                  heldCell = pickedCell;
                  bottomFlags[pickedCell] = 0;
               }
            }

            // Pressing the carrier zone unloads both slots back onto the side the carrier is on.
            if(dropCol == 0 && dropRow == 0 && !hintShown && (x > buttonX3 && firstRun || !firstRun && x > buttonW) && y > buttonY3) {
               if(firstRun) {
                  if(dropY != -1) {
                     cellStateA[dropY] = 0;
                     dropY = -1;
                  }

                  if(dropX != -1) {
                     cellStateA[dropX] = 0;
                     dropX = -1;
                  }
               } else {
                  if(dropY != -1) {
                     bottomFlags[dropY] = 1;
                     dropY = -1;
                  }

                  if(dropX != -1) {
                     bottomFlags[dropX] = 1;
                     dropX = -1;
                  }
               }
            }
         } else if(Game.hasBoots && heldCell != -1) {
            x = Game.offsetX;
            y = Game.offsetY - 90;
            col = firstRun?x - buttonX3:x - buttonW + 25;
            col /= cellSize;
            row = (y - buttonY3) / cellSize;
            // a second piece is only accepted when both pieces are of the kind above index 3
            if(col == 0 && row == 0 && x > buttonX3 && y > buttonY3 && (dropX == -1 || dropY == -1) && firstRun) {
               if(dropX == -1) {
                  dropX = heldCell;
                  heldCell = -1;
               } else if(dropX != -1 && dropY == -1) {
                  // If the pair does not qualify, the held piece goes straight back to its side
                  // instead of into the slot.
                  if(dropX > 3 && heldCell > 3) {
                     dropY = heldCell;
                     heldCell = -1;
                  } else if(dropX < 4 || heldCell < 4) {
                     cellStateA[heldCell] = 0;
                     heldCell = -1;
                  }
               }
            } else if(col == 0 && row == 0 && x > buttonW - 25 && y > buttonY3 && (dropX == -1 || dropY == -1) && !firstRun) {
               if(dropX == -1) {
                  dropX = heldCell;
                  heldCell = -1;
               } else if(dropX != -1 && dropY == -1) {
                  if(dropX > 3 && heldCell > 3) {
                     dropY = heldCell;
                     heldCell = -1;
                  } else if(dropX < 4 || heldCell < 4) {
                     bottomFlags[heldCell] = 1;
                     heldCell = -1;
                  }
               }
            } else if(col != 0 || row != 0 || col == 0 && row == 0 || x < buttonX3 || y < buttonY3 || x < buttonW && y > buttonY3) {
               if(firstRun && (dropX == -1 || dropY == -1) && !hintShown) {
                  cellStateA[pickedCell] = 0;
                  heldCell = -1;
               } else if(!firstRun && (dropX == -1 || dropY == -1) && !hintShown) {
                  bottomFlags[pickedCell] = 1;
                  heldCell = -1;
               }
            }
         } else if(Game.hasBoots && heldCell == -1) {
            x = Game.offsetX;
            y = Game.offsetY;
            col = (firstRun?x - buttonX3:x - buttonW + 25) / cellSize;
            row = (y - buttonY3) / cellSize;
            if(col == 0 && row == 0 && x > buttonX3 && y > buttonY3 && (dropX != -1 || dropY != -1) && firstRun) {
               if(dropY != -1) {
                  cellStateA[dropY] = 0;
                  dropY = -1;
               } else if(dropX != -1) {
                  cellStateA[dropX] = 0;
                  dropX = -1;
               }
            } else if(col == 0 && row == 0 && x > buttonW - 25 && y > buttonY3 && (dropX != -1 || dropY != -1) && !firstRun) {
               if(dropY != -1) {
                  bottomFlags[dropY] = 1;
                  dropY = -1;
               } else if(dropX != -1) {
                  bottomFlags[dropX] = 1;
                  dropX = -1;
               }
            }
         }
      } else if((Game.hasBow || Game.hasBoots) && heldCell != -1) {
         x = Game.offsetX;
         y = Game.offsetY;
         // The board rectangle spans boardLeft2 to boardLeft2 + areaWidth across and boardTop to
         // boardTop + boardHeight down.
         if((x < boardLeft2 || x > boardLeft2 + areaWidth || y < boardTop || y > boardTop + boardHeight) && Game.hasBoots) {
            if(firstRun && cellStateA[heldCell] == 1) {
               cellStateA[heldCell] = 0;
               heldCell = -1;
            } else if(!firstRun && bottomFlags[heldCell] == 0) {
               bottomFlags[heldCell] = 1;
               heldCell = -1;
            }
         }
      }

      if(heldCell != -1) {
         dirty = true;
      }

      // Sending needs button 359 and an idle carrier with at least one piece; nothing is added to
      // any score.
      if(heldCell == -1 && (dropX != -1 || dropY != -1) && !hintShown && Game.hasBoots && Game.activeButton != null && Game.activeButton.code == 359) {
         hintShown = true;
      }

      if(transitionPending && transition != null && transition.isFinished()) {
         resetCellPuzzle();
         transitionPending = false;
         transition = null;
         Game.activeButton = null;
      }

      // The carrier moves 4 pixels per frame between 240 and 406. At each end it is clamped, the
      // side flips, and its pieces are unloaded onto that side's array.
      if(hintShown) {
         if(firstRun) {
            baseY += 4;
            if(baseY > 406) {
               baseY = 406;
               hintShown = false;
               firstRun = false;
               if(dropX != -1) {
                  bottomFlags[dropX] = 1;
                  dropX = -1;
               }

               if(dropY != -1) {
                  bottomFlags[dropY] = 1;
                  dropY = -1;
               }

               heldCell = -1;
            }
         } else {
            baseY -= 4;
            if(baseY < 240) {
               baseY = 240;
               hintShown = false;
               firstRun = true;
               if(dropX != -1) {
                  cellStateA[dropX] = 0;
                  dropX = -1;
               }

               if(dropY != -1) {
                  cellStateA[dropY] = 0;
                  dropY = -1;
               }

               heldCell = -1;
            }
         }
      }

      // Solved once all six cells are gone from the start and present at the far side with the
      // carrier parked there.
      if(cellStateA[0] == 1 && cellStateA[1] == 1 && cellStateA[2] == 1 && cellStateA[3] == 1 && cellStateA[4] == 1 && cellStateA[5] == 1 && bottomFlags[0] == 1 && bottomFlags[1] == 1 && bottomFlags[2] == 1 && bottomFlags[3] == 1 && bottomFlags[4] == 1 && bottomFlags[5] == 1 && !firstRun) {
         solved = true;
      }

      if(solved) {
         ++holdTimer;
         if(holdTimer > 15) {
            phase = 8;
            busy = true;
            gameWon = true;
            ducking = false;
            blinking = false;
            Game.activeButton = null;
            Game.isFirstRun = true;
         }
      }

   }

   /**
    * Renders the six-cell board: the backdrop frame, carrier, send button, pieces on both sides,
    * the dragged piece and the loaded pieces, all with sprite set 91.
    */
   private static void drawSecondBoard() {
      Game.sprites2[91].draw(Game.graphics, 14, imageX, imageY, 0);
      Game.sprites2[91].draw(Game.graphics, 13, baseY, iconRowBottom, 0);
      int frame = 83;
      // The button frame is 83 on the starting side and 85 on the far side; frame + 1 is used
      // while button 359 is held on a loaded, idle carrier.
      if(dropX == -1 && dropY == -1 || !firstRun) {
         if(!firstRun) {
            frame = 85;
         }
      } else {
         frame = 83;
      }

      if((Game.hasBow || Game.dialogOpen2) && Game.activeButton != null && Game.activeButton.code == 359 && heldCell == -1 && (dropX != -1 || dropY != -1)) {
         Game.sprites2[76].draw(Game.graphics, frame + 1, buttonX2, buttonY2, 0);
      } else {
         Game.sprites2[76].draw(Game.graphics, frame, buttonX2, buttonY2, 0);
      }

      // cells 0..3 use frame 19, cells 4 and 5 use frame 1
      for(int col = 0; col < 2; ++col) {
         for(int row = 0; row < 3; ++row) {
            if(cellStateA[col + (row << 1)] == 0) {
               Game.sprites2[91].draw(Game.graphics, col + (row << 1) > 3?1:19, labelY + col * labelX, labelW + row * labelX, 0);
            }

            if(bottomFlags[col + (row << 1)] != 0) {
               Game.sprites2[91].draw(Game.graphics, col + (row << 1) > 3?1:19, labelRight + col * labelX, labelW + row * labelX, 0);
            }
         }
      }

      // A dragged piece is drawn only while a carrier slot is free. It is clamped to the board
      // rectangle and offset by 30 to center the sprite.
      if((Game.dialogOpen2 || Game.hasBow) && heldCell != -1 && (dropX == -1 || dropY == -1)) {
         int x = Game.offsetX;
         int y = Game.offsetY - 90;
         if(y < boardTop) {
            y = boardTop;
         }

         if(y > boardTop + boardHeight) {
            y = boardTop + boardHeight;
         }

         if(x < boardLeft2) {
            x = boardLeft2;
         }

         if(x > boardLeft2 + areaWidth - 20) {
            x = boardLeft2 + areaWidth - 20;
         }

         Game.sprites2[91].draw(Game.graphics, heldCell > 3?1:19, x - 30, y - 30, 0);
      }

      // Loaded pieces follow the carrier's x at baseY, the second one 45 pixels right and 24 down
      // of the first.
      if(dropX != -1) {
         Game.sprites2[91].draw(Game.graphics, dropX > 3?1:19, baseY, iconRowBottom, 0);
      }

      if(dropY != -1) {
         Game.sprites2[91].draw(Game.graphics, dropY > 3?1:19, baseY + 45, iconRowBottom + 24, 0);
      }

   }
}
