import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Puzzle kinds 2, 5, 9, 17, 18, 19, 22, 27, 28, 31, 33 and 34 played to a win by taps and drags,
 * each level entered as the canvas's level entry does it (StatsTest.enter) and one after the other
 * in one run, so a level also starts with whatever the level before it left behind.
 */
public class PuzzleWinsTest {

    @Test
    public void shapePuzzlesWin() throws Throwable {
        Harness.run("GloftARTW", PuzzleWinsTest.class, "shapePuzzles");
    }

    @Test
    public void gridPuzzlesWinAndAnUntouchedLevelCannotBeSubmitted() throws Throwable {
        Harness.run("GloftARTW", PuzzleWinsTest.class, "gridPuzzles");
    }

    @Test
    public void crossingPuzzlesWinAfterALoss() throws Throwable {
        Harness.run("GloftARTW", PuzzleWinsTest.class, "crossingPuzzles");
    }

    /** Kinds 2 (level 6), 5 (level 2) and 34 (level 22); kind 33 (level 65) won, then lost. */
    static void shapePuzzles() throws Exception {
        // kind 2, slot layout 1: seven pieces dragged from the tray (board origin 63, 66; a
        // dropped piece lands 30 px above the finger) onto their slots; pieces 3 and 5 turned by
        // button 318 (45 degrees a tap) to 135 and 180
        enter(6);
        int[][] from = { {477, 99}, {480, 216}, {530, 165}, {507, 29}, {549, 111}, {463, 50}, {539, 69} };
        int[][] to = { {96, 68}, {156, 108}, {199, 74}, {181, 186}, {56, 80}, {105, 114}, {263, 69} };
        int[] order = { 3, 5, 0, 1, 2, 4, 6 };
        for (int i = 0; i < order.length; i++) {
            int p = order[i];
            drag(from[p][0] + 63, from[p][1] + 66, to[p][0] + 63, to[p][1] + 96);
            for (int turn = 0; turn < (p == 3 || p == 5 ? 4 : 0); turn++)
                StatsTest.tap(30, 90);
        }
        win(6, true);
        // kind 5, layout 1: two of the six bars (27-px cells, board origin 2, 82, a held bar
        // 22 px above the finger) moved to column 13, rows 2 and 6
        enter(2);
        drag(137, 136, 353, 158);
        drag(137, 244, 353, 266);
        win(2, true);
        // kind 34: the 14 regions of LevelData.waypointGroups in three colours, no two regions of
        // one colour sharing an edge; a palette slot (465 + 67 col, 120 + 52 row) is picked, then
        // a tap inside a region (here its centroid) colours it
        enter(22);
        int[] colour = { 0, 1, 0, 1, 0, 2, 2, 0, 0, 1, 0, 2, 1, 2 };
        for (int c = 0; c < 3; c++) {
            StatsTest.tap(495 + c % 2 * 67, 145 + c / 2 * 52);
            for (int r = 0; r < colour.length; r++) {
                if (colour[r] != c)
                    continue;
                int[][] shape = LevelData.waypointGroups[r];
                int x = 0, y = 0;
                for (int i = 0; i < shape.length; i++) {
                    x += shape[i][0];
                    y += shape[i][1];
                }
                StatsTest.tap(x / shape.length, y / shape.length);
            }
        }
        win(22, true);
        // kind 33, square 1 (118..270 x 103..258, nine dots 50 px apart from 145, 130): three cuts
        // dragged across it, each leaving three dots on one side; played again, a third cut below
        // all the dots loses
        enter(65);
        drag(170, 80, 170, 290);
        drag(220, 80, 220, 290);
        drag(100, 155, 290, 155);
        win(65, true);
        enter(65);
        drag(170, 80, 170, 290);
        drag(220, 80, 220, 290);
        drag(100, 250, 290, 250);
        lose();
    }

    /**
     * Kind 18 (level 5), kind 27 (level 58), kind 28 (level 59), kind 31 (level 13); then level 61
     * (kind 0, nothing to play), where button 303 must not submit what the level before left marked
     * as changed.
     */
    static void gridPuzzles() throws Exception {
        // kind 18: five cells 108 px apart from x 104, 1 1 _ 2 2; a tapped token at most two
        // cells from the gap slides into it, until the row reads 2 2 _ 1 1
        enter(5);
        int[] slide = { 1, 3, 4, 2, 0, 1, 3, 2 };
        for (int i = 0; i < slide.length; i++) {
            StatsTest.tap(104 + 108 * slide[i], 200);
            for (int f = 0; f < 3; f++)
                StatsTest.frame();
        }
        StatsTest.result(5);
        assertEquals("the result's button 351", 351, StatsTest.zoneAt(40, 330));
        win(5, false);
        // kind 27: four marks on the 5x5 grid, the cursor moved from (0, 0) by the buttons at x
        // 140 (left, right, up, down, 30 px apart from y 160) and marked by the button at x 100
        enter(58);
        cursorMarks(new int[][] { {1, 0}, {4, 1}, {3, 4}, {0, 3} });
        win(58, true);
        // kind 28: the same on the 4x4 grid, two columns of four that differ row by row
        enter(59);
        cursorMarks(new int[][] { {1, 0}, {2, 1}, {1, 2}, {2, 3} });
        win(59, true);
        // kind 31, variant 0: the nine inner corners (pitch 45 from 105, 52) covered by four
        // strokes, all three turns used
        enter(13);
        int[][] path = { {2, 4}, {2, 1}, {5, 4}, {2, 4}, {4, 2} };
        for (int i = 0; i < path.length; i++)
            StatsTest.tap(105 + 45 * path[i][0], 52 + 45 * path[i][1]);
        int[] pixel = new int[1];       // the drawn path, red, from corner 2,4 up to 2,1
        StatsTest.screen.getRGB(pixel, 0, 1, 105 + 45 * 2, 52 + 45 * 3, 1, 1);
        assertEquals("the path drawn", 0xFF0000, pixel[0] & 0xFFFFFF);
        win(13, true);
        enter(61);
        StatsTest.submit();
        for (int i = 0; i < 100; i++)
            StatsTest.frame();
        assertEquals("no submit without input", 6, Stats.puzzleCounter);
    }

    /**
     * Kind 22 (level 33) lost, then kinds 9 (level 26), 17 (level 32) and 19 (level 49), which end
     * by themselves, won: pieces dragged from a bank into the carrier's box (left at 180..255,
     * right at 287..355, 183..258 high for the piece, which is drawn 67 px above the finger), the
     * carrier sent with button 359 at 525, 247; and kind 22 won on levels 7 and 33 (lost first).
     */
    static void crossingPuzzles() throws Exception {
        // kind 22 (columns 77 px apart from x 92): column 0 moved to the end gives 0 2 0 3 1 1,
        // which no pattern of the level matches; the retry menu's quit button 354 leaves
        enter(33);
        drag(120, 150, 550, 150);
        lose();
        // won after the loss (0 2 0 1 3 1, column 0 moved to place 3): bits 4 and 8 are set, and
        // the level's variant read back on entry keeps to bits 0 and 1
        enter(33);
        drag(120, 150, 326, 150);
        StatsTest.submit();
        for (int i = 0; i < 300 && (Stats.getSlotFlags(33) & 4) == 0; i++)
            StatsTest.tap(300, 150);
        assertEquals("won after the loss", 12, Stats.getSlotFlags(33) & 12);
        enter(33);
        assertEquals("variant", Stats.getSlotFlags(33) & 3, ((Integer) Harness.get(Stats.class, "baseFlags")).intValue());
        // kind 9: three items in rows 105, 165, 225 of the columns at x 90 and 420; item 1 may
        // not stay alone with item 0 or item 2
        enter(26);
        cross(new int[][] { {1}, {}, {0}, {1}, {2}, {}, {1} }, 120, 450, 135, 1, false);
        win(26, false);
        // kind 17: kind-0 pieces 0..2 in the column at x 67 (right bank 397), kind-1 pieces 3..5
        // in the column 60 px right of it, rows from y 105; the kind-0 pieces may not outnumber
        // the kind-1 pieces on a bank the panel has left
        enter(32);
        cross(new int[][] { {0, 1}, {1}, {1, 2}, {2}, {3, 4}, {3, 0}, {3, 5}, {1}, {1, 2}, {1}, {0, 1} },
                97, 427, 135, 3, true);
        win(32, false);
        // kind 19: tiles 0 to 3 costing 1, 2, 5 and 8 (index col + 2 row, columns at x 67 and 390,
        // rows from y 125), across in trips costing 15
        enter(49);
        cross(new int[][] { {0, 1}, {0}, {2, 3}, {1}, {0, 1} }, 97, 420, 155, 2, false);
        win(49, false);
        // kind 22, level 7: column 4 (type 3) moved to place 1 (169..245) gives 1 3 0 2 0 1
        enter(7);
        drag(400, 150, 172, 150);
        win(7, true);
    }

    /**
     * Trips of a crossing puzzle, the first from the left bank: each piece of a trip dragged
     * from its bank into the carrier's box, then the carrier sent. Pieces sit 60 px apart, n to a
     * column (byColumn) or n to a row.
     */
    static void cross(int[][] trips, int leftX, int rightX, int y, int n, boolean byColumn) throws Exception {
        for (int t = 0; t < trips.length; t++) {
            boolean left = t % 2 == 0;
            for (int i = 0; i < trips[t].length; i++) {
                int p = trips[t][i];
                int col = byColumn ? p / n : p % n, row = byColumn ? p % n : p / n;
                drag((left ? leftX : rightX) + col * 60, y + row * 60, left ? 215 : 320, 280);
            }
            StatsTest.tap(555, 270);
            for (int i = 0; i < 40; i++)
                StatsTest.frame();
        }
    }

    /** Moves the cursor from (0, 0) to each mark in turn and marks it. */
    static void cursorMarks(int[][] marks) throws Exception {
        int x = 0, y = 0;
        for (int i = 0; i < marks.length; i++) {
            for (; x < marks[i][0]; x++)
                StatsTest.tap(155, 205);
            for (; x > marks[i][0]; x--)
                StatsTest.tap(155, 175);
            for (; y < marks[i][1]; y++)
                StatsTest.tap(155, 265);
            for (; y > marks[i][1]; y--)
                StatsTest.tap(155, 235);
            StatsTest.tap(115, 175);
        }
    }

    /** StatsTest.enter, then frames until the puzzle's zones are registered. */
    static void enter(int level) throws Exception {
        StatsTest.enter(level);
        for (int i = 0; i < 5; i++)
            StatsTest.frame();
    }

    /** Press at x0, y0, drag to x1, y1 in four steps, release there. */
    static void drag(int x0, int y0, int x1, int y1) throws Exception {
        GloftARTW.gameCanvas.pointerPressed(x0, y0);
        StatsTest.frame();
        for (int i = 1; i <= 4; i++) {
            GloftARTW.gameCanvas.pointerDragged(x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
            StatsTest.frame();
        }
        GloftARTW.gameCanvas.pointerReleased(x1, y1);
        StatsTest.frame();
    }

    /** Submits with button 303, taps through the result to the retry menu, leaves by button 354. */
    static void lose() throws Exception {
        StatsTest.submit();
        for (int i = 0; i < 300 && !StatsTest.flag("retryMenuShown"); i++)
            StatsTest.tap(300, 150);
        assertTrue("retry menu", StatsTest.flag("retryMenuShown"));
        StatsTest.tap(400, 210);
        for (int i = 0; i < 100 && GameCanvas.confirmFlag; i++)
            StatsTest.frame();
    }

    /**
     * Submits with button 303 (or waits for a puzzle that ends by itself), then taps through the
     * result until the level is recorded, and asserts it is recorded as a win.
     */
    static void win(int level, boolean submit) throws Exception {
        if (submit)
            StatsTest.submit();
        StatsTest.won(level);
    }
}
