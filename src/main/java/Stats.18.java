/**
 * Holds the static state and the per-frame update and draw steps for several pointer-driven
 * puzzles: a 4x4 grid of colored discs with a numbered panel, a path traced along grid corners
 * with a limited number of bends, a cutting puzzle in which dragged lines cross the polygon
 * LevelData.arcPaths[endX], and a puzzle that assigns palette colors to the shapes in
 * LevelData.waypointGroups. Each update method reads pointer fields and the active button id (353,
 * 357 or 358) from GameCanvas and writes the shared fields, including the common dirty flag. Each
 * update ends the same way: once transitionPending is set and the transition Animator reports
 * finished, it calls its matching reset method, drops the Animator and clears
 * GameCanvas.activeButton. The draw methods only read what the update methods leave in these
 * fields.
 */
final class Stats implements LevelData {
	public static int level;

	public static int cursor;
	private static boolean paused2;

	public static int bonus;
	private static Sprite[] buttonsA;
	private static Animator transition;
	private static boolean transitionPending;
	private static boolean dirty;
	private static int blinkTime;
	private static boolean hasMoved;
	private static int arrowCount;
	private static int cellY;
	private static int chainStart;
	private static int frostTime;
	private static int hintCount;
	private static int pressFrames;
	private static int laserTime;
	private static int beamCount;
	private static int cursorY2;
	private static int hitCount2;
	private static int hitMax2;
	private static int frameIndex;
	/**
	 * Sixteen entries, one per disc of the 4x4 grid drawn by drawHud. A value of 0 draws in color
	 * 0 and 1 to 3 pick one of three colors; any other value keeps whatever color was set before
	 * it.
	 */
	private static int[] bulletBuffer;
	private static int bulletX;
	private static int bulletMaxX;
	private static int bulletSpacing;
	private static int bulletStep;
	private static int bulletLen;
	/**
	 * Four entries, one per panel disc. An entry of 0 draws that disc in color 15728640 and any
	 * other value draws it in color 0.
	 */
	private static int[] panelStates;
	private static int mapOffset;
	private static int mapTop;
	private static int mapLayers;
	/**
	 * Path points as [x, y] screen pairs snapped to grid corners. Only the first cellIndex rows
	 * are live, and a row dropped by backtracking is set to -1, -1.
	 */
	private static int[][] mapCells;
	private static int cellIndex;
	/**
	 * Turns left for the path, recomputed at the end of every trackStroke call. When it is 0 or
	 * less, a new point is refused.
	 */
	private static int basePage;
	/**
	 * Set when a point is refused because basePage is used up; trackStroke then keeps it set for
	 * 16 calls, counted in mapX.
	 */
	private static boolean mapDirty;
	private static int mapX;
	private static int mapY;
	private static int mapZ;
	private static int boardOriginX;
	private static int boardOriginY;
	/**
	 * The path never grows past cellArea - 1 points, so mapCells needs at least that many rows.
	 */
	private static int cellArea;
	/**
	 * Grid pitch in pixels, used both to snap touches in trackStroke and to place tiles in
	 * drawTiles.
	 */
	private static int cellSize2;
	private static int gridEdge;
	private static int maxPoints;
	private static int endX;
	private static int vertexCount;
	private static int endZ;
	private static boolean dragging;
	private static boolean endFinal;
	private static int bestScore;
	/**
	 * Cut end points, filled two at a time by addVertex, so rows 0-1, 2-3 and 4-5 each form one
	 * cut segment; never more than 6 rows are used.
	 */
	private static int[][] outerPoly;
	private static int dragStartX2;
	private static int dragStartY;
	private static int comboMax;
	private static int comboTimer;
	private static int[][] hitGrid;
	private static int crossX;
	private static int crossY;
	/**
	 * One counter per edge of LevelData.arcPaths[endX], raised for each accepted cut that crosses
	 * that edge.
	 */
	private static int[] colorMap;
	/**
	 * One entry per shape in LevelData.waypointGroups, holding an index into
	 * LevelData.colorPalette, or -1 when the shape has no color.
	 */
	private static int[] assigned;
	private static int lastKey;
	private static int lastShot;
	private static int lastEvent;
	

	/**
	 * Draws the disc grid with its origin at (bulletMaxX, bulletSpacing), pitch bulletLen and
	 * diameter bulletStep. It then highlights cell (mapOffset, mapTop) and draws the column of
	 * four numbered panel discs at x 140, spaced 30 px apart.
	 */
	private static void drawHud() {
		for (int i = 0; i < 16; i++) {
			if (bulletBuffer[i] == 0) {
				GameCanvas.setColor(0);
			} else {
				switch (bulletBuffer[i]) {
				case 1:
					GameCanvas.setColor(65535);
					break;
				case 2:
					GameCanvas.setColor(22015);
					break;
				case 3:
					GameCanvas.setColor(16716032);
				}
			}
			// The layout is row-major: index i sits at column i % 4 and row i / 4, so i = 6 lands
			// at column 2, row 1.
			GameCanvas.fillArc(bulletMaxX + bulletLen * (i % 4), bulletSpacing
					+ bulletLen * (i / 4), bulletStep, bulletStep, 0, 360);
		}

		// The highlight is drawn only for a cell inside the 4x4 grid, so a value such as -1 on
		// either axis hides it.
		if (mapOffset >= 0 && mapOffset < 4 && mapTop >= 0 && mapTop < 4) {
			GameCanvas.setColor(16776960);
			GameCanvas.fillArc(bulletMaxX + bulletLen * mapOffset, bulletSpacing
					+ bulletLen * mapTop, bulletStep, bulletStep, 0, 360);
		}
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				GameCanvas.setColor(15728640);
				GameCanvas.fillArc(bulletX, 160, 30, 30, 0, 360);
			}
			GameCanvas.setColor(0);
			GameCanvas.drawText("Times: " + mapLayers, 90, 210, 20);
			if (panelStates[i] == 0) {
				GameCanvas.setColor(15728640);
			} else {
				GameCanvas.setColor(0);
			}
			GameCanvas.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
			GameCanvas.setColor(16777215);
			GameCanvas.drawText("" + i, 150, 170 + i * 30, 20);
		}
	}


	private static void resetStroke() {
		cellIndex = 0;
		dirty = false;
		mapDirty = false;
	}

	/**
	 * Snaps the pointer to the nearest grid corner and then edits the path. A new corner starts,
	 * extends, straightens or backtracks the path. Afterwards the method recounts the turns left
	 * and runs the reset and refusal countdowns.
	 */
	private static void trackStroke() {
		update: {
			if ((GameCanvas.activeButton != null)
					&& (GameCanvas.activeButton.id == 353)
					&& (GameCanvas.activeButton.setDirection(GameCanvas.offsetX, GameCanvas.offsetY))) {
				int offsetX = GameCanvas.offsetX;
				int offsetY2 = GameCanvas.offsetY;
				int offsetX2 = offsetX;
				// These give the remainder inside a cell and the cell index. With boardOriginX 10,
				// cellSize2 60 and x 85: remainder 15 and cell 1, so x snaps to 10 + 60 = 70.
				offsetX = (offsetX - boardOriginX) % cellSize2;
				int offsetY = (offsetY2 - boardOriginY) % cellSize2;
				int offsetX3 = (offsetX2 - boardOriginX) / cellSize2;
				int offsetY3 = (offsetY2 - boardOriginY) / cellSize2;

				// only a touch close to a grid corner snaps onto it
				boolean qualified;
				// A touch qualifies only when it is within 18 px of a grid line on both axes.
				// Because of this, both mapY and mapZ are always set whenever qualified becomes
				// true.
				if (((offsetX > 18) && (offsetX + 18 < cellSize2))
						|| ((offsetY > 18) && (offsetY + 18 < cellSize2))) {
					qualified = false;
				} else {
					if (offsetX <= 18) {
						mapY = boardOriginX + cellSize2
								* offsetX3;
					}
					// This is checked after the near-line case. In cells of 36 px or less a
					// remainder can satisfy both tests, and then the far line wins.
					if (offsetX + 18 >= cellSize2) {
						mapY = boardOriginX + cellSize2
								* (offsetX3 + 1);
					}
					if (offsetY <= 18) {
						mapZ = boardOriginY + cellSize2
								* offsetY3;
					}
					if (offsetY + 18 >= cellSize2) {
						mapZ = boardOriginY + cellSize2
								* (offsetY3 + 1);
					}
					qualified = true;
				}

				if (qualified) {
					dirty = true;

					offsetX = mapY;
					offsetY = mapZ;
					offsetX2 = offsetX;
					if (cellIndex < cellArea - 1) {
						// The first point is taken without any turn check.
						if (cellIndex == 0) {
							mapCells[0][0] = offsetX2;
							mapCells[0][1] = offsetY;
							cellIndex += 1;
						} else if (cellIndex > 0) {
							// Touching the same corner as the last point again changes nothing.
							if ((mapCells[(cellIndex - 1)][0] != offsetX2)
									|| (mapCells[(cellIndex - 1)][1] != offsetY)) {
								if (cellIndex >= 2) {
									// going back to the previous point removes the last one
									if ((mapCells[(cellIndex - 2)][0] == offsetX2)
											&& (mapCells[(cellIndex - 2)][1] == offsetY)) {
										mapCells[(cellIndex - 1)][0] = -1;
										mapCells[(cellIndex - 1)][1] = -1;
										cellIndex -= 1;
										break update;
									}
									// a straight continuation moves the last point
									if (isCollinear(offsetX2,
											offsetY,
											mapCells[(cellIndex - 2)][0], mapCells[(cellIndex - 2)][1],
											mapCells[(cellIndex - 1)][0], mapCells[(cellIndex - 1)][1])) {
										mapCells[(cellIndex - 1)][0] = offsetX2;
										mapCells[(cellIndex - 1)][1] = offsetY;
										break update;
									}
								}
								// This uses the basePage value from the previous call. A refused
								// point sets mapDirty only when GameCanvas.dialogOpen2 or
								// GameCanvas.hasBow holds.
								if (basePage <= 0) {
									if ((GameCanvas.dialogOpen2) || (GameCanvas.hasBow))
										mapDirty = true;
								} else {
									mapCells[cellIndex][0] = offsetX2;
									mapCells[cellIndex][1] = offsetY;
									cellIndex += 1;
								}
							}
						} else {
							cellIndex += 1;
						}
					}
				}
			}
		}
		// one turn is used up by every bend in the path
		basePage = (maxPoints - 1);
		if (cellIndex >= 3) {
			for (int i = 1; i < cellIndex - 1; i++) {
				if (!isCollinear(mapCells[i][0], mapCells[i][1],
						mapCells[(i - 1)][0], mapCells[(i - 1)][1],
						mapCells[(i + 1)][0], mapCells[(i + 1)][1]))
					basePage -= 1;
			}
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetStroke();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
		// mapDirty stays set for 16 further calls: mapX runs 1 to 16 and then wraps to 0.
		if (mapDirty) {
			mapX += 1;
			if (mapX > 15) {
				mapX = 0;
				mapDirty = false;
			}
		}
	}

	/**
	 * Draws a gridEdge by gridEdge tile board shifted one cell right and down from the board
	 * origin. Frame 0 is used for inner tiles and frame 1 for the border ring.
	 */
	private static void drawTiles() {
		for (int i = 0; i < gridEdge; i++)
			for (int j = 0; j < gridEdge; j++)
				if ((i > 0) && (i < gridEdge - 1) && (j > 0)
						&& (j < gridEdge - 1))
					GameCanvas.sprites2[104].drawFrame(GameCanvas.graphics, 0,
							boardOriginX + cellSize2 * (i + 1),
							boardOriginY + cellSize2 * (j + 1), 0);
				else
					GameCanvas.sprites2[104].drawFrame(GameCanvas.graphics, 1,
							boardOriginX + cellSize2 * (i + 1),
							boardOriginY + cellSize2 * (j + 1), 0);
	}

	/**
	 * Draws the path as a thick polyline. Each segment is drawn five times: once centered and once
	 * shifted one pixel in each direction.
	 */
	private static void drawPath() {
		if (cellIndex < 1) {
			return;
		}
		for (int i = 0; i < cellIndex - 1; i++) {
			GameCanvas.setColor(16711680);
			GameCanvas.drawLine(mapCells[i][0] - 1, mapCells[i][1], mapCells[(i + 1)][0] - 1, mapCells[(i + 1)][1]);
			GameCanvas.drawLine(mapCells[i][0], mapCells[i][1] - 1, mapCells[(i + 1)][0], mapCells[(i + 1)][1] - 1);
			GameCanvas.drawLine(mapCells[i][0], mapCells[i][1], mapCells[(i + 1)][0], mapCells[(i + 1)][1]);
			GameCanvas.drawLine(mapCells[i][0], mapCells[i][1] + 1, mapCells[(i + 1)][0], mapCells[(i + 1)][1] + 1);
			GameCanvas.drawLine(mapCells[i][0] + 1, mapCells[i][1], mapCells[(i + 1)][0] + 1, mapCells[(i + 1)][1]);
		}
	}


	/**
	 * Tests whether twice the signed triangle area is zero, which is true for three points on one
	 * line, including the case where two of them coincide.
	 */
	private static boolean isCollinear(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the cutting puzzle. The outerPoly rows are cleared first, because the loop relies on
	 * vertexCount, which is zeroed afterwards. colorMap is zeroed over the edge count of the
	 * current polygon.
	 */
	private static void resetVertices() {
		for (int i = 0; i < vertexCount; i++) {
			outerPoly[i][0] = -1;
			outerPoly[i][1] = -1;
		}
		if (colorMap != null) {
			for (int i = 0; i < LevelData.arcPaths[endX].length; i++) {
				colorMap[i] = 0;
			}
		}
		dragging = false;
		endFinal = false;
		blinkTime = 100;
		vertexCount = 0;
		endZ = 0;
		dirty = false;
	}

	/**
	 * Tracks one drag across the polygon. Pressing on button 357 records the start point. On
	 * release, when fewer than 6 cut points exist, every polygon edge the dragged segment properly
	 * crosses is found, and exactly two crossings are stored as one cut.
	 */
	private static void cutShape() {
		// The current pointer becomes the moving end of the drag on every call, and drawShapeUi
		// reads it.
		comboMax = GameCanvas.offsetX;
		comboTimer = GameCanvas.offsetY;

		if ((GameCanvas.activeButton != null)
				&& (GameCanvas.activeButton.id == 357)) {
			dirty = true;
			if (GameCanvas.dialogOpen2) {
				dragging = true;
				dragStartX2 = GameCanvas.pressX;
				dragStartY = GameCanvas.hintCount;
			}
		}

		if (GameCanvas.hasBoots) {
			dragging = false;
			if ((GameCanvas.activeButton != null)
					&& (GameCanvas.activeButton.id == 357)
					&& (GameCanvas.activeButton.setDirection(GameCanvas.pressX, GameCanvas.hintCount))) {
				int hits = 0;
				int[][] vertices = new int[2][2];
				// Three cuts already exist, so the release only raises endFinal.
				if (vertexCount >= 6) {
					endFinal = true;
				} else if ((dragStartX2 != -1) && (dragStartX2 != -1)) {
					int lastEdge = -1;
					int index = 0;
					for (int i = 0; i < LevelData.arcPaths[endX].length; i++) {
						// Wrapping the index with the modulo closes the polygon: the last vertex
						// pairs with vertex 0.
						int next = (i + 1) % LevelData.arcPaths[endX].length;
						if (segmentsCross(dragStartX2, dragStartY, comboMax, comboTimer,
								LevelData.arcPaths[endX][i][0], LevelData.arcPaths[endX][i][1],
								LevelData.arcPaths[endX][next][0], LevelData.arcPaths[endX][next][1])) {
							int x1 = dragStartX2;
							int y1 = dragStartY;
							int x2 = comboMax;
							int y2 = comboTimer;
							int x3 = LevelData.arcPaths[endX][i][0];
							int y3 = LevelData.arcPaths[endX][i][1];
							int x4 = LevelData.arcPaths[endX][next][0];
							int y4 = LevelData.arcPaths[endX][next][1];

							// intersection of the dragged line with the edge
							crossX = ((x2 - x1) * (x3 - x4) * (y3 - y1) - x3 * (x2 - x1) * (y3 - y4)
									+ x1 * (y2 - y1) * (x3 - x4))
									/ ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
							crossY = ((y2 - y1) * (y3 - y4) * (x3 - x1) - y3 * (y2 - y1) * (x3 - x4)
									+ y1 * (x2 - x1) * (y3 - y4))
									/ ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
							hits++;
							lastEdge = i;
							colorMap[lastEdge]++;

							vertices[index][0] = crossX;
							vertices[index][1] = crossY;
							index++;
						}
					}
					// Both crossing points become one cut segment. With a single crossing, the one
					// colorMap increment is taken back, so the counts stay as before.
					if (hits == 2) {
						addVertex(vertices[0][0], vertices[0][1]);
						addVertex(vertices[1][0], vertices[1][1]);
					} else if (lastEdge != -1) {
						colorMap[lastEdge]--;
					}
				}
			}
			// Clearing the start point makes a later release without a new press skip the crossing
			// test.
			dragStartX2 = -1;
			dragStartY = -1;
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetVertices();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
		// endFinal stays raised for 21 calls: bestScore counts 1 to 21 and then resets.
		if (endFinal) {
			bestScore += 1;
			if (bestScore > 20) {
				bestScore = 0;
				endFinal = false;
			}
		}
	}

	private static void drawShapeUi() {
		// Cuts left: vertexCount 0, 2, 4 and 6 give 3, 2, 1 and 0.
		int arrowX = (6 - vertexCount) / 2;
		if (endZ != arrowX) {
			hasMoved = true;
			endZ = arrowX;
		}
		drawCounter(arrowX, 138, 428, 82);

		GameCanvas.sprites2[107].drawFrame(GameCanvas.graphics, LevelData.zIndices[endX], LevelData.anchorPoints[endX][0],
				LevelData.anchorPoints[endX][1], 0);


		for (arrowX = 0; arrowX < hitGrid.length; arrowX++) {
			GameCanvas.sprites2[107].drawFrame(GameCanvas.graphics, 0, hitGrid[arrowX][0],
					hitGrid[arrowX][1], 0);
		}


		GameCanvas.setColor(255);
		// Points are read in pairs, so an odd trailing point is never drawn.
		for (arrowX = 0; arrowX < vertexCount - 1; arrowX += 2) {
			drawSegment(outerPoly[arrowX][0], outerPoly[arrowX][1],
					outerPoly[(arrowX + 1)][0], outerPoly[(arrowX + 1)][1]);
		}
		// While dragging, a marker is drawn at the pointer. A dashed line from the drag start to
		// the current pointer is drawn three times, with one-pixel offsets, for thickness.
		if (dragging) {
			arrowX = GameCanvas.pressX;
			int arrowY = GameCanvas.hintCount;
			GameCanvas.sprites2[107].drawFrame(GameCanvas.graphics, 9, arrowX, arrowY, 0);
			int xx = dragStartX2;
			int yy = dragStartY;
			int x2 = comboMax;
			int y2 = comboTimer;
			int num = 20;
			drawDashedLine(xx, yy, x2, y2, num);
			drawDashedLine(xx - 1, yy, x2 - 1, y2, num);
			drawDashedLine(xx, yy - 1, x2, y2 - 1, num);
		}
		if (endFinal) {
			GameCanvas.drawMessage(123, 0, GameCanvas.getLocalizedText(202), 300, 225, 3);
		}
	}


	// true when the two segments properly cross each other
	private static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Each segment's end points must lie strictly on opposite sides of the other segment's
		// line. Touching or collinear cases give zero, and zero returns false.
		if ((((long) (x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3))
				* ((long) (x1 - x4) * (y2 - y4) - (y1 - y4) * (x2 - x4)) < 0L)
				&& (((long) (x3 - x1) * (y4 - y1) - (y3 - y1) * (x4 - x1))
						* ((long) (x3 - x2) * (y4 - y2) - (y3 - y2) * (x4 - x2)) < 0L)) {
			return true;
		}
		return false;
	}


	/**
	 * The cap of 6 silently drops further points.
	 */
	private static void addVertex(int xx, int yy) {
		if (vertexCount >= 6) {
			return;
		}
		outerPoly[vertexCount][0] = xx;
		outerPoly[vertexCount][1] = yy;

		vertexCount += 1;
	}


	/**
	 * Draws the segment from (zoneLine, x1) to (y1, x2), then again shifted one pixel left and
	 * once shifted one pixel up, to thicken it.
	 */
	private static void drawSegment(int zoneLine, int x1, int y1, int x2) {
		GameCanvas.drawLine(zoneLine, x1, y1, x2);

		GameCanvas.drawLine(zoneLine - 1, x1, y1 - 1, x2);
		GameCanvas.drawLine(zoneLine, x1 - 1, y1, x2 - 1);
	}


	/**
	 * Splits the line into n equal integer steps and draws only the even ones. With n 20 this
	 * gives 10 dashes. Steps truncate, so a 50 px run gives steps of 2 and the dashes stop at 40
	 * px.
	 */
	private static void drawDashedLine(int x1, int y1, int x2, int y2, int n) {
		int xStep = (x2 - x1) / n;
		int yStep = (y2 - y1) / n;
		for (int i = 0; i < n; i++) {
			if (i % 2 == 0) {
				GameCanvas.drawLine(x1 + i * xStep, y1 + i * yStep, x1 + (i + 1) * xStep, y1 + (i + 1) * yStep);
			}
		}
	}

	private static void resetSelection2() {
		dirty = false;
		lastKey = -1;
		for (int i = 0; i < assigned.length; i++) {
			assigned[i] = -1;
		}
	}

	/**
	 * A confirm key or button 358, while GameCanvas.dialogOpen2 holds, either selects a palette
	 * slot or paints the shape under the pointer. The selection is kept, so several shapes can
	 * take the same color.
	 */
	private static void pickShape() {
		int key = GameCanvas.getKeyCode();

		if (((key == 11) || (key == 5)
		|| ((GameCanvas.activeButton != null)
		&& (GameCanvas.activeButton.id == 358)))
		&& (GameCanvas.dialogOpen2)) {
			lastShot = GameCanvas.pressX;
			lastEvent = GameCanvas.hintCount;
			if (isInRect(lastShot, lastEvent, 465, 120, 134, 156)) {
				// The slot index is row * 2 + column, with 52 px rows and 67 px columns. For a
				// touch at (540, 180): row 1, column 1, slot 3.
				lastKey = ((lastEvent - 120) / 52 << 1) + (lastShot - 465)
						/ 67;
				// Only slots 0 to 4 exist. A touch on the sixth cell or below it clears the
				// selection.
				if (lastKey > 4) {
					lastKey = -1;
					return;
				}
			} else if ((lastKey != -1)
					&& (lastKey < 5)
					&& (isInRect(lastShot, lastEvent, 75, 90, 360, 180))) {
				int m = -1;
				int x5 = lastShot;
				int y5 = lastEvent;
				int[] array = new int[4];
				// find the shape that holds the touched point
				for (int i = 0; i < LevelData.waypointGroups.length; i++) {
					for (int k = 0; k < 4; k++) {
						array[k] = 0;
					}
					for (int j = 0; j < LevelData.waypointGroups[i].length; j++) {
						int kkk = (j + 1)
								% LevelData.waypointGroups[i].length;
						array[j] = crossProduct(x5, y5,
								LevelData.waypointGroups[i][j][0],
								LevelData.waypointGroups[i][j][1],
								LevelData.waypointGroups[i][kkk][0],
								LevelData.waypointGroups[i][kkk][1]);
					}
					// A point is inside a triangle or quad when every edge gives the same non-zero
					// sign. A point on an edge gives 0 and matches no shape, and the first match
					// wins.
					if (LevelData.waypointGroups[i].length == 3) {
						if (((array[0] > 0) && (array[1] > 0) && (array[2] > 0))
								|| ((array[0] < 0) && (array[1] < 0) && (array[2] < 0))) {
							m = i;
							break;
						}
					} else if ((LevelData.waypointGroups[i].length == 4)
							&& (((array[0] > 0) && (array[1] > 0)
							&& (array[2] > 0) && (array[3] > 0))
							|| ((array[0] < 0) && (array[1] < 0)
									&& (array[2] < 0) && (array[3] < 0)))) {
						m = i;
						break;
					}
				}
				if (m != -1)
					assigned[m] = lastKey;
			}
		}
		// dirty stays set for as long as a palette slot is selected.
		if (lastKey != -1) {
			dirty = true;
		}
		if ((transitionPending) && (transition != null)
				&& (transition.isFinished())) {
			resetSelection2();
			transitionPending = false;
			transition = null;
			GameCanvas.activeButton = null;
		}
	}

	/**
	 * Draws the palette slots as frames 15 and up, using the same 2-column, 67 x 52 layout that
	 * pickShape decodes. The selected slot is then overdrawn with frame 20.
	 */
	private static void drawOptions() {
		for (int i = 0; i < LevelData.colorPalette.length; i++) {
			GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, i + 15, 465 + i % 2
					* 67, 120 + 52 * (i / 2), 0);
		}
		if (lastKey != -1) {
			GameCanvas.sprites2[90].drawFrame(GameCanvas.graphics, 20, 465 + lastKey % 2
					* 67, 120 + 52 * (lastKey / 2), 0);
		}
	}

	private static void drawShapes() {
		for (int i = 0; i < LevelData.waypointGroups.length; i++) {
			int jjjj = -1;
			// An unassigned shape keeps -1 and is filled with 16777215 instead of a palette color.
			if (assigned[i] != -1) {
				jjjj = LevelData.colorPalette[assigned[i]];
			}
			int i2 = jjjj;
			int[][] array = LevelData.waypointGroups[i];
			if (i2 != -1) {
				GameCanvas.setColor(i2);
			} else {
				GameCanvas.setColor(16777215);
			}
			if (array.length == 3) {
				GameCanvas.fillTriangle(array[0][0], array[0][1], array[1][0],
						array[1][1], array[2][0], array[2][1]);
				GameCanvas.setColor(255);

				for (int ii = 0; ii < 3; ii++) {
					int jjjjj = (ii + 1) % 3;
					drawSegment(array[ii][0], array[ii][1],
							array[jjjjj][0], array[jjjjj][1]);
				}
			} else if (array.length == 4) {
				// A quad is filled as two triangles, 0-1-2 and 2-3-0, sharing the diagonal from
				// vertex 0 to vertex 2.
				GameCanvas.fillTriangle(array[0][0], array[0][1], array[1][0],
						array[1][1], array[2][0], array[2][1]);
				GameCanvas.fillTriangle(array[2][0], array[2][1], array[3][0],
						array[3][1], array[0][0], array[0][1]);
				GameCanvas.setColor(255);

				for (int ii = 0; ii < 4; ii++) {
					int jjjjj = (ii + 1) % 4;
					drawSegment(array[ii][0], array[ii][1],
							array[jjjjj][0], array[jjjjj][1]);
				}
			}
		}
	}

	/**
	 * The arguments are the point (arrX, left), then the box corner (arrY, right), width rectW and
	 * height arrZ. All edges are inclusive, so a width of w spans w + 1 pixels.
	 */
	private static boolean isInRect(int arrX, int left, int arrY, int right, int rectW, int arrZ) {
		if ((arrX >= arrY) && (arrX <= arrY + rectW) && (left >= right)
				&& (left <= right + arrZ)) {
			return true;
		}
		return false;
	}


	// true when the point lies inside the bounding box of the segment
	private static boolean isPointInSegmentBox(int zoneLine, int x1, int y1, int x2, int y2, int z2) {
		// The bounds are normalized so left and top are the smaller coordinates, which makes the
		// segment's direction irrelevant. The point is (zoneLine, x1) and the segment runs from
		// (y1, x2) to (y2, z2).
		int width;
		int left;
		if (y1 < y2) {
			width = y2 - y1;
			left = y1;
		} else {
			width = y1 - y2;
			left = y2;
		}
		int height;
		int top;
		if (x2 < z2) {
			height = z2 - x2;
			top = x2;
		} else {
			height = x2 - z2;
			top = z2;
		}
		if (isInRect(zoneLine, x1, left, top, width, height)) {
			return true;
		}
		return false;
	}


	// signed area telling on which side of the edge the point lies
	private static int crossProduct(int arrZone, int x1, int y1, int x2, int y2, int z2) {
		// The point is (arrZone, x1) and the edge runs from (y1, x2) to (y2, z2). For point (0,
		// 0), edge (1, 0) to (0, 1): 1 * 1 - 0 * 0 = 1, which is positive.
		return (y1 - arrZone) * (z2 - x1) - (y2 - arrZone) * (x2 - x1);
	}


	/**
	 * Uses the same zero-area test as isCollinear: (0, 0), (1, 1), (2, 2) gives 1 * 2 - 2 * 1 = 0,
	 * so it returns true.
	 */
	private static boolean isZeroArea(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0) {
			return true;
		}
		return false;
	}
}
