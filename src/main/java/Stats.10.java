/*
 * Runs the layout, drag-and-drop and drawing for several small puzzle screens that share one
 * static array of sprites, buttonsA, whose entries are also chained into rows through prevInLane
 * and nextInLane. A reset method places sprites, links them and clears the shared selection
 * fields. An update method reads MainCanvas pointer state to lift one sprite out of its row, move
 * it with clamped coordinates and relink it at the drop position. It then slides every linked
 * sprite a few pixels toward its slot. A finished pending transition triggers a fresh reset, and
 * the draw methods paint the result, with lifted or highlighted sprites drawn last.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and no method here creates buttonsA, so it must already hold a sprite for
 * every index these methods reach before any reset, update or draw runs.
 */
final class Stats implements LevelData
{
    public static int puzzleCounter;
    public static int cursor;
    private static boolean paused2;
    public static Sprite focusSprite;
    private static int baseFlags;
    /**
     * Shared by every screen; row traversal follows nextInLane and then reads serial, so each
     * sprite's serial must equal its own index for the walks to land on the right slot.
     */
    private static Sprite[] buttonsA;
    /**
     * Once transitionPending is set and this transition reports finished, the update methods rerun
     * their reset, then clear both fields.
     */
    private static Transition transition;
    private static boolean transitionPending;
    private static boolean confirmShown;
    private static boolean bonusAnimating;
    private static boolean solidTile;
    private static boolean facingLeft;
    private static boolean animating2;
    private static boolean canJump;
    private static boolean canMove;
    private static boolean flashing = false;
    private static Image background; // background image drawn each frame
    private static Graphics graphics; // graphics object used for drawing
    public static boolean firstFrame = true; // true until the first background frame has been drawn
    private static int lastTimeMark;
    private static int animTick;
    /**
     * Set while a piece is being dragged and cleared by every reset method.
     */
    private static boolean dirty;
    private static int animStep;
    private static int panelCount;
    private static int bossHp;
    private static int bulletCount;
    private static int ammo;
    private static int panelHeight;
    private static int[] amounts;
    private static int enemyCount;
    private static int coinTotal;
    private static int panelY;
    private static int fireTimer;
    private static int columnCount;
    /**
     * Index of the button drawn highlighted at highlightY and leverState, or -1 for none.
     */
    private static int delay;
    private static int stepCountH;
    private static int rebound;
    private static int hintTimer;
    private static boolean hasMoved;
    private static boolean doorOpen;
    private static int chestCount;
    private static int highlightY;
    private static int leverState;
    private static int comboCount;
    /**
     * Index of the slot being dragged on the five-slot screen, or -1; the pick branch only ever
     * sets it to 4.
     */
    private static int bombCount;
    /**
     * Serial of the first slot in the five-slot row, where updateButtons starts its walks.
     */
    private static int arrowCount;
    /**
     * True after slot 4 has been dropped into the row, which moves the row's first slot from x 195
     * to 137.
     */
    private static boolean poisoned;
    /**
     * Index of the column currently lifted out of the column row, or -1.
     */
    private static int cellY;
    /**
     * Serial of the first column in the column row.
     */
    private static int chainStart;
    /**
     * While true the column row is laid out half a column spacing to the right.
     */
    private static boolean frozen;
    private static int frostTime;
    private static int hintCount;
    private static int pressFrames;
    private static int beamCount;

    /**
     * Copies columns 1 to 3 of each of the first panelCount hotspotRects rows into position and
     * flags, then chains the buttons in index order.
     */
    private static void resetButtons() {
        for(int i = 0; i < panelCount; ++i) {
            buttonsA[i].posX = LevelData.hotspotRects[i][1];
            buttonsA[i].posY = LevelData.hotspotRects[i][2];
            buttonsA[i].flags = LevelData.hotspotRects[i][3];
        }

        // Links neighbours with null ends; for panelCount 3 this gives 0 <-> 1 <-> 2, and
        // panelCount 1 leaves a single unlinked button.
        for(int i = 0; i < panelCount; ++i) {
            if(i == panelCount - 1) {
                buttonsA[i].nextInLane = null;
            } else {
                buttonsA[i].nextInLane = buttonsA[i + 1];
            }

            if(i == 0) {
                buttonsA[i].prevInLane = null;
            } else {
                buttonsA[i].prevInLane = buttonsA[i - 1];
            }
        }

        bossHp = 0;
        bulletCount = -1;
        ammo = -1;
        dirty = false;
    }

    /**
     * Tests whether any edge of the first polygon crosses any edge of the second.
     * Coordinate pairs are [x,y,x,y,...] arrays, shifted by the given offsets.
     */
    private static boolean polygonsOverlap(int[] poly1, int[] poly2,
                                           int ox1, int oy1, int ox2, int oy2) {
        // Vertex counts are half the array lengths, so an empty array gives no edges and the
        // method returns false.
        int n1 = poly1.length >> 1;
        int n2 = poly2.length >> 1;
        for (int a = 0; a < n1; a++) {
            // The modulo wraps the last vertex back to the first, so the closing edge is tested
            // too; with 4 vertices, edge 3 runs from vertex 3 to vertex 0.
            int a2 = (a + 1) % n1;
            for (int b = 0; b < n2; b++) {
                int b2 = (b + 1) % n2;
                if (segmentsCross(
                    poly1[(a << 1)]      + ox1, poly1[(a << 1) + 1]      + oy1,
                    poly1[(a2 << 1)]     + ox1, poly1[(a2 << 1) + 1]     + oy1,
                    poly2[(b << 1)]      + ox2, poly2[(b << 1) + 1]      + oy2,
                    poly2[(b2 << 1)]     + ox2, poly2[(b2 << 1) + 1]     + oy2
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a value from 0 to 6 to a frame column; any other value gives 0.
     */
    private static int remapFacing(int facing) {
        // Values 1 and 2 share column 2, and 4 and 5 share column 4; negative values and values
        // above 6 get 0, the same as 3.
        if (facing == 0)       return 3;
        if (facing == 1 || facing == 2) return 2;
        if (facing == 4 || facing == 5) return 4;
        if (facing == 3)       return 0;
        if (facing == 6)       return 1;
        return 0;
    }

    /**
     * Counts the pairs of piece (of the first 8) and region of pathSegments[animStep],
     * shifted by the position of piece 7, where the piece lies strictly inside the region.
     * Returns true when that count is exactly 7.
     */
    private static boolean allPiecesInside()
    {
        // side is reused for every region; only its first nv entries are written and then read for
        // the current region.
        int[] side = new int[8];
        int count = 0;

        for (int p = 0; p < 8; p++)
        {
            int px = buttonsA[p].posX;
            int py = buttonsA[p].posY;

            for (int r = 0; r < LevelData.pathSegments[animStep].length; r++)
            {
                int nv = LevelData.pathSegments[animStep][r].length >> 1;
                int[] coords = LevelData.pathSegments[animStep][r];

                for (int v = 0; v < nv; v++)
                {
                    int va = (v + 1) % nv;

                    // Region vertices are offset by piece 7's position, so the regions move with
                    // that piece; each edge result is then reduced to its sign.
                    side[v] = crossProduct(px, py,
                            coords[(v << 1)]     + buttonsA[7].posX,
                            coords[(v << 1) + 1] + buttonsA[7].posY,
                            coords[(va << 1)]    + buttonsA[7].posX,
                            coords[(va << 1) + 1]+ buttonsA[7].posY);

                    if      (side[v] > 0) side[v] = 1;
                    else if (side[v] < 0) side[v] = -1;
                }

                // A piece counts only when every edge gives the same nonzero sign, in either
                // winding; a piece exactly on an edge gives 0 and is not counted. Regions with
                // other than 3, 4 or 7 vertices never count.
                if (nv == 3
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0))
                {
                    count++;
                }
                else if (nv == 4
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0 && side[3] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0 && side[3] < 0))
                {
                    count++;
                }
                else if (nv == 7
                        && (side[0] > 0 && side[1] > 0 && side[2] > 0
                            && side[3] > 0 && side[4] > 0 && side[5] > 0 && side[6] > 0
                            || side[0] < 0 && side[1] < 0 && side[2] < 0
                            && side[3] < 0 && side[4] < 0 && side[5] < 0 && side[6] < 0))
                {
                    count++;
                }
            }
        }

        // Pairs are counted, not pieces: seven pieces each inside one region gives true, but a
        // piece inside two regions adds two, so eight pairs gives false.
        return count == 7;
    }

    private static void resetHitIndex() {
        // -1 marks that no entry is held.
        panelHeight = -1;
        dirty = false;
    }

    private static void resetPlacement() {
        // amounts[0] restarts from the first value of the gridSizes row for enemyCount; the other
        // two amounts restart at zero.
        amounts[0] = LevelData.gridSizes[enemyCount][0];
        amounts[1] = 0;
        amounts[2] = 0;
        coinTotal = -1;
        panelY = 0;
        // The -1 test stops the menuPositions lookup from indexing row -1 when no entry is held.
        if (fireTimer != -1) {
            LevelData.menuPositions[fireTimer][1] = 192;
            fireTimer = -1;
        }

        // Rows 0 to 2 of menuPositions always get their y value put back to 192, whichever row
        // fireTimer held.
        for (int i = 0; i < 3; ++i) {
            LevelData.menuPositions[i][1] = 192;
        }

        dirty = false;
    }

    /**
     * Copies the sprite columnCount places ahead onto each of the first columnCount slots, so
     * buttonsA must hold at least twice columnCount sprites, then clears every selection index.
     */
    private static void shiftColumns() {
        for(int i = 0; i < columnCount; ++i) {
            buttonsA[i].posX = buttonsA[i + columnCount].posX;
            buttonsA[i].posY = buttonsA[i + columnCount].posY;
            buttonsA[i].flags = buttonsA[i + columnCount].flags;
        }

        delay = -1;
        stepCountH = -1;
        rebound = -1;
        hintTimer = 0;
        doorOpen = false;
        chestCount = 0;
        hasMoved = false;
        dirty = false;
    }

    private static void drawButton(int index, int drawX, int drawY) {
        int frameIndex = 0;
        // Flags 0 to 5 pick a base frame; any other flags value leaves frame 0.
        switch(buttonsA[index].flags) {
        case 0:
            frameIndex = 15;
            break;
        case 1:
            frameIndex = 18;
            break;
        case 2:
            frameIndex = 21;
            break;
        case 3:
            frameIndex = 24;
            break;
        case 4:
            frameIndex = 31;
            break;
        case 5:
            frameIndex = 34;
            break;
        }

        // Type 1 adds 2 and otherwise the highlighted button adds 1, so a highlighted type-0
        // button with flags 1 uses frame 19.
        if(buttonsA[index].type == 1) {
            frameIndex += 2;
        } else if(delay == index) {
            ++frameIndex;
        }

        // The highlighted button follows highlightY and leverState minus comboCount instead of its
        // own position; highlightY goes in the argument that takes posX in the other branch.
        if(delay == index) {
            int posY = highlightY;
            int posX = leverState - comboCount;
            // The lower bounds depend on flags 0 versus the rest; for flags 0, a highlightY of 3
            // is raised to 7 and drawn at 9.
            if(posY < (buttonsA[delay].flags == 0 ? 7 : 37)) {
                posY = buttonsA[delay].flags == 0 ? 7 : 37;
            }

            if(posY >= 788) {
                posY = 788;
            }

            if(posX < (buttonsA[delay].flags == 0 ? 30 : 0)) {
                posX = buttonsA[delay].flags == 0 ? 30 : 0;
            }

            buttonsA[index].animation.frames.draw(MainCanvas.graphics, frameIndex, posY + 2, posX + 82, 0);
        } else {
            buttonsA[index].animation.frames.draw(MainCanvas.graphics, frameIndex, 2 + buttonsA[index].posX, 82 + buttonsA[index].posY, 0);
        }
    }

    private static void drawSelection() {
        // Paint order decides overlap: the plain buttons come first, then rebound, then
        // stepCountH, and the highlighted button last, so each later one covers the earlier ones.
        MainCanvas.setClip(0, 0, 640, 360);
        for(int i = 0; i < columnCount; ++i) {
            if(stepCountH != i && rebound != i) {
                drawButton(i, 2, 82);
            }
        }

        if(rebound != -1) {
            drawButton(rebound, 2, 82);
        }

        if(stepCountH != -1) {
            drawButton(stepCountH, 2, 82);
        }

        if(delay != -1) {
            drawButton(delay, 2, 82);
            // The highlight overlay uses the unclamped highlightY and leverState, so it can sit
            // apart from the clamped button drawn just before it.
            MainCanvas.setColor(-61681);
            MainCanvas.sprites2[76].draw(MainCanvas.graphics, 64, highlightY + 2, leverState + 82, 0);
        }
    }

    private static void resetButtonLayout() {
        int bossReached;
        for(bossReached = 0; bossReached < 5; ++bossReached) {
            // Slots 0 to 3 start on the row at x 195, 273, 351 and 429 with y 255; slot 4 is moved
            // to its home spot at 326, 187.
            buttonsA[bossReached].posX = 195 + bossReached * 78;
            buttonsA[bossReached].posY = 255;
            if(bossReached == 4) {
                buttonsA[bossReached].posX = 326;
                buttonsA[bossReached].posY = 187;
                buttonsA[bossReached].animation.setState(1, -1);
            }
        }

        // Only slots 0 to 3 are chained here, with slot 0 as head, so slot 4 starts outside the
        // row.
        for(bossReached = 0; bossReached < 4; ++bossReached) {
            if(bossReached == 3) {
                buttonsA[3].nextInLane = null;
            } else {
                buttonsA[bossReached].nextInLane = buttonsA[bossReached + 1];
            }

            if(bossReached == 0) {
                buttonsA[0].prevInLane = null;
            } else {
                buttonsA[bossReached].prevInLane = buttonsA[bossReached - 1];
            }
        }

        // Head of the row returns to slot 0, and no slot is dragged.
        arrowCount = 0;
        bombCount = -1;
        poisoned = false;
        dirty = false;
    }

    private static void updateButtons() {
        for(int i = 0; i < 5; ++i) {
            // Slot 4 goes back to animation state 1 when it is in state 2 and resting at a row
            // height (255) or its home height (187).
            if(i == 4 && buttonsA[i].animation.getState() == 2 && (buttonsA[i].posY == 255 || buttonsA[i].posY == 187)) {
                buttonsA[i].animation.setState(1, -1);
            }

            buttonsA[i].animation.setPosition(buttonsA[i].posX, buttonsA[i].posY);
            buttonsA[i].animation.advance(MainCanvas.frameDelta);
        }

        // A pick starts when dialogOpen2 is set and the active button has code 319; slot 4 then
        // jumps to the pointer, 45 pixels above it.
        if(MainCanvas.dialogOpen2 && MainCanvas.activeButton != null && MainCanvas.activeButton.code == 319) {
            dirty = true;
            int dragX = MainCanvas.offsetX;
            int dragY = MainCanvas.offsetY;
            bombCount = 4;
            poisoned = false;
            buttonsA[bombCount].posX = dragX;
            buttonsA[bombCount].posY = dragY - 45;
            MainCanvas.activeButton = null;
            // Unlink the picked slot from the row.
            if(buttonsA[bombCount].prevInLane != null) {
                if(buttonsA[bombCount].nextInLane != null) {
                    buttonsA[bombCount].prevInLane.nextInLane = buttonsA[bombCount].nextInLane;
                    buttonsA[bombCount].nextInLane.prevInLane = buttonsA[bombCount].prevInLane;
                } else {
                    buttonsA[bombCount].prevInLane.nextInLane = null;
                }
            } else if(buttonsA[bombCount].nextInLane != null) {
                buttonsA[bombCount].nextInLane.prevInLane = null;
                arrowCount = buttonsA[bombCount].nextInLane.serial;
            }

            buttonsA[4].animation.setState(2, -1);
        }

        int targetX;
        int step;
        // While hasBow is set the dragged slot follows the pointer, 30 pixels above it, with x
        // clamped to 156..449.
        if(MainCanvas.hasBow && bombCount != -1) {
            int dragX = MainCanvas.offsetX;
            int dragY;
            // Above y 195 only a floor of 167 applies; otherwise y is held to 195..333, because
            // dragY - 60 >= 273 means dragY >= 333, for example 400 becomes 333 and posY 303.
            if((dragY = MainCanvas.offsetY) < 195) {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                if(dragY <= 167) {
                    dragY = 167;
                }

            } else {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                if(dragY <= 195) {
                    dragY = 195;
                } else if(dragY - 60 >= 273) {
                    dragY = 333;
                }
            }

            buttonsA[bombCount].posX = dragX;
            buttonsA[bombCount].posY = dragY - 30;
            MainCanvas.activeButton = null;
        }

        // When hasBoots is set the drag ends: a drop at y 195 or lower inserts slot 4 into the
        // row, and any higher drop sends it home.
        if(MainCanvas.hasBoots && bombCount != -1) {
            int dragX = MainCanvas.offsetX - 15;
            int dragY;
            if((dragY = MainCanvas.offsetY) >= 195) {
                if(dragX <= 156) {
                    dragX = 156;
                } else if(dragX >= 449) {
                    dragX = 449;
                }

                buttonsA[bombCount].posX = dragX;
                buttonsA[bombCount].posY = 255;
                poisoned = true;
                targetX = 0;
                step = arrowCount;

                // Insert slot 4 into the row at the dropped position.
                while(step != -1) {
                    // The insertion position is (dragX - 117) / 78: dragX 300 gives 183 / 78 = 2,
                    // so slot 4 goes before the third linked slot; inserting before the head makes
                    // slot 4 the new head.
                    if(targetX == (dragX - 117) / 78) {
                        if(buttonsA[step].prevInLane != null) {
                            buttonsA[step].prevInLane.nextInLane = buttonsA[4];
                            buttonsA[4].prevInLane = buttonsA[step].prevInLane;
                            buttonsA[4].nextInLane = buttonsA[step];
                            buttonsA[step].prevInLane = buttonsA[4];
                        } else {
                            arrowCount = 4;
                            buttonsA[4].prevInLane = null;
                            buttonsA[4].nextInLane = buttonsA[step];
                            buttonsA[step].prevInLane = buttonsA[4];
                        }
                        break;
                    }

                    if(buttonsA[step].nextInLane != null) {
                        step = buttonsA[step].nextInLane.serial;
                    } else {
                        // When the walk runs off the tail before reaching that position, slot 4 is
                        // appended as the last slot.
                        buttonsA[4].prevInLane = buttonsA[step];
                        buttonsA[4].nextInLane = null;
                        buttonsA[step].nextInLane = buttonsA[4];
                        step = -1;
                    }

                    ++targetX;
                }
            } else {
                buttonsA[bombCount].posX = 326;
                buttonsA[bombCount].posY = 187;
            }

            bombCount = -1;
            MainCanvas.activeButton = null;
            MainCanvas.isFirstRun = true;
        } else if(!MainCanvas.dialogOpen2 && bombCount != -1) {
            buttonsA[bombCount].posX = 326;
            buttonsA[bombCount].posY = 187;
            bombCount = -1;
            MainCanvas.activeButton = null;
            MainCanvas.isFirstRun = true;
        }

        // A finished pending transition rebuilds the layout from resetButtonLayout and drops any
        // active button.
        if(transitionPending && transition != null && transition.isFinished()) {
            resetButtonLayout();
            transitionPending = false;
            transition = null;
            MainCanvas.activeButton = null;
            MainCanvas.isFirstRun = true;
        }

        // Slide each slot of the row toward its place, 3 pixels per call.
        int finalX;
        // Each linked slot moves 3 pixels per call toward finalX + position * 78 and snaps once
        // within 3: posX 200 aiming at 195 goes to 197, then to 195.
        step = arrowCount;
        targetX = 0;
        if(poisoned) {
            finalX = 137;
        } else {
            finalX = 195;
        }

        while(step != -1) {
            if(buttonsA[step].posX - (finalX + targetX * 78) > 3) {
                buttonsA[step].posX = buttonsA[step].posX - 3;
            } else if(finalX + targetX * 78 - buttonsA[step].posX > 3) {
                buttonsA[step].posX = buttonsA[step].posX + 3;
            } else {
                buttonsA[step].posX = finalX + targetX * 78;
            }

            if(buttonsA[step].nextInLane != null) {
                step = buttonsA[step].nextInLane.serial;
            } else {
                step = -1;
            }

            ++targetX;
        }
    }

    private static void drawBackground() {
        int i;
        // The one-time draws, including labels " 5" down to " 1" starting at x 136 and y 281, use
        // MainCanvas.graphics as it stands on entry.
        if(firstFrame) {
            firstFrame = false;

            MainCanvas.sprites2[89].draw(MainCanvas.graphics, 11, 326, 149, 0);
            MainCanvas.sprites2[89].draw(MainCanvas.graphics, 12, 336, 248, 0);

            for(i = 0; i < 5; ++i) {
                MainCanvas.drawLabel(123, 0, new StringBuffer().append(" ").append(5 - i).toString(), 195 + i * 78 - 39 - 20, 281, 17);
            }

        }

        // From here MainCanvas.graphics points at this class's graphics, which must be non-null;
        // the background and the five slot frames are drawn over it on every call.
        MainCanvas.graphics = graphics;
        graphics.drawImage(background, 0, 0, 0);
        for(i = 0; i < 5; ++i) {
            buttonsA[i].animation.drawFrame();
        }
    }

    private static void resetColumns() {
        int i;
        // The first frostTime columns are spaced beamCount apart from pressFrames at y 135, take
        // their types from the pairTable row for hintCount, and get serial set to their index.
        for(i = 0; i < frostTime; ++i) {
            buttonsA[i].posX = pressFrames + beamCount * i;
            buttonsA[i].posY = 135;
            buttonsA[i].type = LevelData.pairTable[hintCount][i];
            buttonsA[i].serial = i;
        }

        // Chains columns in index order with null ends and makes column 0 the head.
        for(i = 0; i < frostTime; ++i) {
            if(i == frostTime - 1) {
                buttonsA[i].nextInLane = null;
            } else {
                buttonsA[i].nextInLane = buttonsA[i + 1];
            }

            if(i == 0) {
                buttonsA[i].prevInLane = null;
            } else {
                buttonsA[i].prevInLane = buttonsA[i - 1];
            }
        }

        chainStart = 0;
        cellY = -1;
        frozen = false;
        dirty = false;
    }

    private static void updateColumns() {
        int i;
        int step;
        int finalX;
        int targetX;
        int finalY;
        // All three branches below run only while the active button has code 346.
        if(MainCanvas.activeButton != null && MainCanvas.activeButton.code == 346) {
            // A pick needs dialogOpen2 and no column already lifted; the walk counts linked
            // positions up to (pressX - pressFrames) / beamCount, for example pressFrames 40,
            // beamCount 60 and pressX 170 give 130 / 60 = 2, the third linked column.
            if(MainCanvas.dialogOpen2 && cellY == -1) {
                finalX = MainCanvas.pressX;
                step = MainCanvas.hintCount;
                i = 0;
                targetX = chainStart;

                while(targetX != -1) {
                    if(i == (finalX - pressFrames) / beamCount) {
                        cellY = targetX;
                        // With hintCount 0 only types 2 and 3 can be lifted, otherwise only types
                        // 0 and 1; a refused pick returns at once and leaves the active button
                        // set.
                        if(hintCount == 0) {
                            if(buttonsA[cellY].type < 2) {
                                cellY = -1;
                                return;
                            }
                        } else if(buttonsA[cellY].type > 1) {
                            cellY = -1;
                            return;
                        }

                        // The clamp depends on hintCount: y at least 148 or 178 and x within
                        // 37..562 or 37..547. The column then sits 30 left of and 50 above the
                        // clamped point.
                        if(hintCount == 0) {
                            if(step < 148) {
                                step = 148;
                            }

                            if(finalX < 37) {
                                finalX = 37;
                            }

                            if(finalX > 562) {
                                finalX = 562;
                            }
                        } else {
                            if(step < 178) {
                                step = 178;
                            }

                            if(finalX < 37) {
                                finalX = 37;
                            }

                            if(finalX > 547) {
                                finalX = 547;
                            }
                        }

                        buttonsA[cellY].posX = finalX - 30;
                        buttonsA[cellY].posY = step - 50;
                        frozen = true;
                        // Unlink the picked column from the row.
                        if(buttonsA[cellY].prevInLane != null) {
                            if(buttonsA[cellY].nextInLane != null) {
                                buttonsA[cellY].prevInLane.nextInLane = buttonsA[cellY].nextInLane;
                                buttonsA[cellY].nextInLane.prevInLane = buttonsA[cellY].prevInLane;
                            } else {
                                buttonsA[cellY].prevInLane.nextInLane = null;
                            }
                        } else if(buttonsA[cellY].nextInLane != null) {
                            buttonsA[cellY].nextInLane.prevInLane = null;
                            chainStart = buttonsA[cellY].nextInLane.serial;
                        }
                    }

                    if(buttonsA[targetX].nextInLane != null) {
                        targetX = buttonsA[targetX].nextInLane.serial;
                    } else {
                        targetX = -1;
                    }

                    ++i;
                }

                MainCanvas.activeButton = null;
            } else if(MainCanvas.hasBow && cellY != -1) {
                int finalX3 = MainCanvas.offsetX;
                finalY = MainCanvas.offsetY;
                if(hintCount == 0) {
                    if(finalY < 148) {
                        finalY = 148;
                    }

                    if(finalX3 < 37) {
                        finalX3 = 37;
                    }

                    if(finalX3 > 562) {
                        finalX3 = 562;
                    }
                } else {
                    if(finalY < 178) {
                        finalY = 178;
                    }

                    if(finalX3 < 37) {
                        finalX3 = 37;
                    }

                    if(finalX3 > 547) {
                        finalX3 = 547;
                    }
                }

                buttonsA[cellY].posX = finalX3 - 30;
                buttonsA[cellY].posY = finalY - 50;
            } else if(MainCanvas.hasBoots && cellY != -1) {
                finalX = MainCanvas.offsetX;
                frozen = false;
                buttonsA[cellY].posY = 135;
                targetX = 0;

                // Insert the dragged column into the row at the dropped position.
                for(step = chainStart; step != -1; ++targetX) {
                    if(targetX == (finalX - pressFrames) / beamCount) {
                        if(buttonsA[step].prevInLane != null) {
                            buttonsA[step].prevInLane.nextInLane = buttonsA[cellY];
                            buttonsA[cellY].prevInLane = buttonsA[step].prevInLane;
                            buttonsA[cellY].nextInLane = buttonsA[step];
                            buttonsA[step].prevInLane = buttonsA[cellY];
                        } else {
                            chainStart = cellY;
                            buttonsA[cellY].prevInLane = null;
                            buttonsA[cellY].nextInLane = buttonsA[step];
                            buttonsA[step].prevInLane = buttonsA[cellY];
                        }
                        break;
                    }

                    if(buttonsA[step].nextInLane != null) {
                        step = buttonsA[step].nextInLane.serial;
                    } else {
                        buttonsA[cellY].prevInLane = buttonsA[step];
                        buttonsA[cellY].nextInLane = null;
                        buttonsA[step].nextInLane = buttonsA[cellY];
                        step = -1;
                    }
                }

                cellY = -1;
                MainCanvas.isFirstRun = true;
            }
        }

        // dirty stays set on every call while a column is lifted.
        if(cellY != -1) {
            dirty = true;
        }

        // A finished pending transition rebuilds the columns from resetColumns and drops any
        // active button.
        if(transitionPending && transition != null && transition.isFinished()) {
            resetColumns();
            transitionPending = false;
            transition = null;
            MainCanvas.activeButton = null;
            MainCanvas.isFirstRun = true;
        }

        // Slide each column of the row toward its place, 4 pixels per call.
        finalX = 0;
        step = chainStart;
        if(frozen) {
            targetX = pressFrames + beamCount / 2;
        } else {
            targetX = pressFrames;
        }

        while(step != -1) {
            if(buttonsA[step].posX - (targetX + finalX * beamCount) > 4) {
                buttonsA[step].posX = buttonsA[step].posX - 4;
            } else if(targetX + finalX * beamCount - buttonsA[step].posX > 4) {
                buttonsA[step].posX = buttonsA[step].posX + 4;
            } else {
                buttonsA[step].posX = targetX + finalX * beamCount;
            }

            if(buttonsA[step].nextInLane != null) {
                step = buttonsA[step].nextInLane.serial;
            } else {
                step = -1;
            }

            ++finalX;
        }

    }

    private static void drawColumns() {
        int i;
        // Every column is drawn, then the lifted one again while dialogOpen2 or hasBow is set, so
        // it appears above the row.
        for(i = 0; i < frostTime; ++i) {
            drawIcon(i);
        }

        if((MainCanvas.dialogOpen2 || MainCanvas.hasBow) && cellY != -1) {
            drawIcon(cellY);
        }

    }

    private static void drawIcon(int index) {
        int iconFrame = 0;
        int x = buttonsA[index].posX;
        int y = buttonsA[index].posY;
        // Types 0 and 1 swap frames 1 and 0, types 2 and 3 keep their own number, and any other
        // type uses frame 0.
        switch(buttonsA[index].type) {
        case 0:
            iconFrame = 1;
            break;
        case 1:
            iconFrame = 0;
            break;
        case 2:
            iconFrame = 2;
            break;
        case 3:
            iconFrame = 3;
        }

        MainCanvas.sprites2[100].draw(MainCanvas.graphics, iconFrame, x, y, 0);
    }
}
