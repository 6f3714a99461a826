import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Puzzle kinds 3, 4, 6, 8, 10 and 11 played by taps from the level entry, as StatsTest enters a
 * level. Kinds 4 and 10 have no submit (their level ends when the goal is reached), so only the
 * other four can be answered wrongly.
 */
public class PuzzleKindsTest {

    @Test
    public void eachKindPlaysToItsWin() throws Throwable {
        Harness.run("GloftARTW", PuzzleKindsTest.class, "wins");
    }

    @Test
    public void wrongAnswersOpenRetryMenu() throws Throwable {
        Harness.run("GloftARTW", PuzzleKindsTest.class, "losses");
    }

    @Test
    public void briefingPicturesDraw() throws Throwable {
        Harness.run("GloftARTW", PuzzleKindsTest.class, "pictures");
    }

    /** Levels whose briefing or picture page draws a frame past 24 of its sheet. */
    static void pictures() throws Exception {
        int[] levels = {2, 5, 6, 15, 17, 19, 30, 36, 37, 41, 49, 62};
        for (int i = 0; i < levels.length; i++) {
            StatsTest.enter(levels[i]);
            StatsTest.frame();
        }
    }

    static void wins() throws Exception {
        // Kind 3, level 10: options in 250 by 50 rows, the right one is option 2 at 45,232.
        int score = Stats.score;
        StatsTest.enter(10);
        StatsTest.tap(100, 255);
        StatsTest.submit();
        won(10, score);

        // Kind 4, level 11 (variant 1): jugs of 6, 5 and 1 litres, 6 in the first; 3 in the
        // first one is enough, the second holds 2.
        score = Stats.score;
        StatsTest.enter(11);
        pour(0, 2);
        pour(2, 1);
        pour(0, 2);
        pour(2, 1);
        pour(0, 2);
        won(11, score);

        // Kind 6, level 25: slot 4 dragged into the row as its second slot. Level 51 (kind 23)
        // is entered first: its board setup clears the lane start of its own puzzle.
        StatsTest.enter(51);
        score = Stats.score;
        StatsTest.enter(25);
        drag(326, 170, 250, 260);
        StatsTest.submit();
        won(25, score);

        // Kind 8, level 40: pieces 6, 7, 4, 8, 5 into slots 0 to 4 (sums 13 and 12, 5 last).
        score = Stats.score;
        StatsTest.enter(40);
        place(6, 0);
        place(7, 1);
        place(4, 2);
        place(8, 3);
        place(5, 4);
        StatsTest.submit();
        won(40, score);

        // Kind 10, level 8: two pieces moved from the first rail to the third.
        score = Stats.score;
        StatsTest.enter(8);
        drag(192, 150, 304, 150);
        drag(192, 150, 416, 150);
        drag(304, 150, 416, 150);
        won(8, score);

        // Kind 11, level 52: every column holds 0 to 4; swaps make cell (c, r) hold (r + 2c) % 5,
        // so no row, column or falling diagonal repeats a value.
        score = Stats.score;
        StatsTest.enter(52);
        int[] cells = new int[25];
        for (int i = 0; i < 25; i++)
            cells[i] = i / 5;
        for (int i = 0; i < 25; i++) {
            int want = (i / 5 + 2 * (i % 5)) % 5;
            for (int j = i + 1; cells[i] != want; j++) {
                if (cells[j] == want) {
                    swap(i, j);
                    cells[j] = cells[i];
                    cells[i] = want;
                }
            }
        }
        StatsTest.submit();
        won(52, score);
    }

    static void losses() throws Exception {
        // Kind 3, level 10: option 0 instead of 2.
        int score = Stats.score;
        StatsTest.enter(10);
        StatsTest.tap(100, 100);
        StatsTest.submit();
        lost(10, score);

        // Kind 6, level 25: slot 4 dragged to the head of the row.
        score = Stats.score;
        StatsTest.enter(25);
        drag(326, 170, 170, 260);
        StatsTest.submit();
        lost(25, score);

        // Kind 8, level 40: piece 4 in slot 4, which must hold 5.
        score = Stats.score;
        StatsTest.enter(40);
        place(4, 4);
        StatsTest.submit();
        lost(40, score);

        // Kind 11, level 52: one swap leaves rows of equal cells.
        score = Stats.score;
        StatsTest.enter(52);
        swap(0, 1);
        StatsTest.submit();
        lost(52, score);
    }

    /** Taps jug from, then jug to, and lets the pour play. */
    static void pour(int from, int to) throws Exception {
        StatsTest.tap(210 + from * 135, 192);
        StatsTest.tap(210 + to * 135, 192);
        for (int i = 0; i < 5; i++)
            StatsTest.frame();
    }

    /** Kind 8: taps piece (4 to 8) in the list, then its slot. */
    static void place(int piece, int slot) throws Exception {
        StatsTest.tap(piece < 7 ? 449 : 539, piece < 7 ? 114 + (piece - 4) * 56 : 144 + (piece - 7) * 56);
        StatsTest.tap(LevelData.startPoints[slot][0] + 29, LevelData.startPoints[slot][1] + 29);
    }

    /** Kind 11: taps cells a and b of the 5 by 5 board and lets the swap play. */
    static void swap(int a, int b) throws Exception {
        StatsTest.tap(202 + a % 5 * 45, 89 + a / 5 * 45);
        StatsTest.tap(202 + b % 5 * 45, 89 + b / 5 * 45);
        for (int i = 0; i < 3; i++)
            StatsTest.frame();
    }

    /** A press, one move and a release, after a frame that lets the screen set up its buttons. */
    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        StatsTest.frame();
        GloftARTW.gameCanvas.pointerPressed(x1, y1);
        StatsTest.frame();
        GloftARTW.gameCanvas.pointerDragged(x2, y2);
        StatsTest.frame();
        GloftARTW.gameCanvas.pointerReleased(x2, y2);
        StatsTest.frame();
    }

    /** The result screen of a win: time bonus 100 into the score, the level marked finished. */
    static void won(int level, int score) throws Exception {
        StatsTest.won(level);
        assertEquals("time bonus of level " + level, score + 100, Stats.score);
    }

    static void lost(int level, int score) throws Exception {
        StatsTest.lost(level);
        assertEquals(score, Stats.score);
        assertEquals("retry button 309", 309, StatsTest.zoneAt(200, 210));
    }
}
