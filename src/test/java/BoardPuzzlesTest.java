import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Puzzle kinds 12, 13, 14, 15, 16, 23, 24, 25 and 29, each entered from the level entry as
 * StatsTest enters a level (12 and 13 from the level picker, in the running loop) and played by
 * taps: one test plays each to a win (the level is recorded as finished; 12 has no win), one plays
 * each that can be lost to a wrong answer (the retry menu; 13 is lost before its win). Both share
 * one MIDlet; the losses run first (see there), and no level is won before a picked one starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardPuzzlesTest {

    @Test
    public void eachKindPlaysToAWin() throws Throwable {
        Harness.run("GloftARTW", BoardPuzzlesTest.class, "wins");
    }

    @Test
    public void eachKindCanBeLost() throws Throwable {
        Harness.run("GloftARTW", BoardPuzzlesTest.class, "losses");
    }

    static void wins() throws Exception {
        // 13, in the running loop from the level picker: one pair move leaves slot 1 empty beside
        // 0 and loses; retried, four moves alternate the two colours, the gap ends at slots 0, 1
        int score = Stats.score;
        StatsTest.pick(55);
        StatsTest.loop(false);          // key 5 with no pair held moves nothing
        StatsTest.key(5);
        StatsTest.loop(true);
        pair(1, 8);
        StatsTest.submit();
        StatsTest.lost(55);
        StatsTest.tap(224, 220);        // retry, button 309
        StatsTest.toPuzzle();
        pair(1, 8);
        pair(4, 1);
        pair(7, 4);
        pair(0, 7);
        StatsTest.submit();
        StatsTest.won(55);
        assertEquals("time bonus", score + 100, Stats.score);

        // 14, 4x4: flipping rows 0 and 2 and columns 1 and 2 clears every cell
        enter(35);
        flip(0);
        flip(2);
        flip(5);
        flip(6);
        StatsTest.submit();
        StatsTest.won(35);

        // 15: pieces 0..8 as a square whose lines all sum to 12 around 4
        enter(29);
        int[] square = { 1, 6, 5, 8, 4, 0, 3, 2, 7 };
        for (int cell = 0; cell < 9; cell++)
            place(square[cell], cell);
        StatsTest.submit();
        StatsTest.won(29);

        // 16: rows of 4, 5 and 7; the player takes the last cell against the computer
        enter(56);
        take(0, 2);
        take(2, 6);
        take(1, 3);
        take(0, 1);
        StatsTest.won(56);

        // 23: the two pairs of tiles change corners in exactly 16 jumps (from x, y to x, y)
        enter(51);
        int[] jumps = { 0, 0, 1, 2, 0, 2, 2, 1, 2, 0, 0, 1, 1, 2, 2, 0, 2, 1, 0, 0, 0, 0, 1, 2, 2, 2, 1, 0,
            0, 1, 2, 2, 1, 0, 0, 2, 0, 2, 2, 1, 2, 0, 0, 1, 1, 2, 2, 0, 2, 1, 0, 0, 2, 2, 1, 0, 0, 1, 2, 2,
            1, 0, 0, 2 };
        for (int i = 0; i < jumps.length; i += 4)
            jump(jumps[i], jumps[i + 1], jumps[i + 2], jumps[i + 3]);
        StatsTest.submit();
        StatsTest.won(51);

        // 24: swapping cells 5 and 8 makes every row, column and the anti-diagonal sum to 6
        enter(57);
        swap(5, 8);
        StatsTest.submit();
        StatsTest.won(57);

        // 25: three paths from their starts to their goals through the groups the check asks
        enter(45);
        StatsTest.tap(412 + 26, 104 + 26);  // the pad's corner is no direction
        steps("RRDDDDLLUULLDDDDRR");
        StatsTest.tap(120 + 15, 80 + 3 * 31 + 15);          // path 2 starts at 0,3
        steps("UURRRRDD");
        StatsTest.tap(120 + 2 * 31 + 15, 80 + 3 * 31 + 15); // path 3 starts at 2,3
        steps("DDRRRRUU");
        StatsTest.won(45);

        // 29: eleven cells; taking 3, 3 and 3 against the opponent's 1 and 1 takes the last
        enter(60);
        claim(new int[] { 0 });         // then the reset button 304 clears the board
        StatsTest.tap(350, 335);
        frames(30);
        int[] cells = (int[]) Harness.get(Stats.class, "rowStates");
        for (int i = 0; i < cells.length; i++)
            assertEquals("cell " + i + " after the reset", 0, cells[i]);
        claim(new int[] { 0, 1, 2 });
        claim(new int[] { 4, 5, 6 });
        claim(new int[] { 8, 9, 10 });
        StatsTest.won(60);
    }

    static void losses() throws Exception {
        // 29 and 16 end by themselves; 29 comes first, while no earlier submit has left a check
        // pending, so its end has to ask for the check itself
        enter(60);                      // 29: one cell a turn, the opponent takes the last
        claim(new int[] { 0 });
        claim(new int[] { 3 });
        claim(new int[] { 7 });
        StatsTest.lost(60);

        enter(56);                      // 16: one cell a turn, the computer takes the last
        for (int i = 0; i < 4; i++)
            take(i < 3 ? 0 : 1, 1);
        StatsTest.lost(56);

        enter(64);                      // 14, 3x3: one flip leaves cells set
        flip(0);
        StatsTest.submit();
        StatsTest.lost(64);

        enter(29);                      // 15: piece 0 in the centre
        place(0, 4);
        StatsTest.submit();
        StatsTest.lost(29);

        enter(51);                      // 23: one jump
        jump(0, 0, 1, 2);
        StatsTest.submit();
        StatsTest.lost(51);

        enter(57);                      // 24: a swap of cells 0 and 1
        swap(0, 1);
        StatsTest.submit();
        StatsTest.lost(57);

        // 12, in the running loop from the level picker: it has no check rule, so a token lifted
        // (zone 341) and put down, then button 303 (tapped beside the kind's zone 340, which
        // covers the button's left part), loses; then the pause menu's quit to the main menu,
        // where the wins pick level 55
        StatsTest.pick(54);
        StatsTest.tap(500, 180);
        StatsTest.tap(615, 360);
        StatsTest.lost(54);
        LevelListTest.quit();
    }

    /** Enters level as StatsTest does; the first puzzle frame registers the board's zones. */
    static void enter(int level) throws Exception {
        StatsTest.enter(level);
        StatsTest.frame();
    }

    /** Kind 13: drags the pair at slots k, k + 1 into the gap at slots gap, gap + 1. */
    static void pair(int k, int gap) throws Exception {
        drag(183 + 22 * k, 180, 183 + 22 * gap, 180);
    }

    /** Kind 14: button code (side column rows 0.., then top row columns) and its flip. */
    static void flip(int code) throws Exception {
        int side = ((Integer) Harness.get(Stats.class, "gridSize")).intValue();
        if (code < side)
            StatsTest.tap(202, 148 + code * 44);
        else
            StatsTest.tap(246 + (code - side) * 44, 104);
        frames(5);
    }

    /** Kind 15: drags piece from the side list into cell of the 3x3 square. */
    static void place(int piece, int cell) throws Exception {
        drag(382 + 44 * (piece % 2), 103 + 44 * (piece / 2), 116 + 58 * (cell % 3), 125 + 58 * (cell / 3));
    }

    /** Kind 16: marks the first count free cells of row, confirms, and waits out the computer. */
    static void take(int row, int count) throws Exception {
        int[][] cells = (int[][]) Harness.get(Stats.class, "gridCells");
        for (int col = 0; count > 0; col++)
            if (cells[row][col] == 0) {
                StatsTest.tap(105 + 30 * col, 112 + 90 * row);
                count--;
            }
        StatsTest.tap(357, 192);
        frames(25);
    }

    /** Kind 23: the tile on square x,y jumps to square tx,ty. */
    static void jump(int x, int y, int tx, int ty) throws Exception {
        StatsTest.tap(255 + 60 * x, 127 + 60 * y);
        StatsTest.tap(255 + 60 * tx, 127 + 60 * ty);
        frames(5);
    }

    /** Kind 24: picks two cells of the 3x3 board centred on the screen. */
    static void swap(int a, int b) throws Exception {
        StatsTest.tap(275 + 45 * (a % 3), 135 + 45 * (a / 3));
        StatsTest.tap(275 + 45 * (b % 3), 135 + 45 * (b / 3));
        frames(5);
    }

    /** Kind 25: taps the direction pad (Up, Left, Right, Down) once per letter. */
    static void steps(String moves) throws Exception {
        for (int i = 0; i < moves.length(); i++) {
            int slot = "ULRD".indexOf(moves.charAt(i));
            StatsTest.tap(438 + 52 * ((2 * slot + 1) % 3), 130 + 52 * ((2 * slot + 1) / 3));
        }
    }

    /** Kind 29: picks the cells, confirms, and waits out the opponent. */
    static void claim(int[] cells) throws Exception {
        for (int i = 0; i < cells.length; i++)
            StatsTest.tap(105 + 30 * cells[i], 190);
        StatsTest.tap(220, 285);
        frames(25);
    }

    static void drag(int x, int y, int toX, int toY) throws Exception {
        GloftARTW.gameCanvas.pointerPressed(x, y);
        StatsTest.frame();
        GloftARTW.gameCanvas.pointerReleased(toX, toY);
        StatsTest.frame();
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++)
            StatsTest.frame();
    }
}
