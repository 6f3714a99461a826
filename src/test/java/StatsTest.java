import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A puzzle level of kind 1 (type a number, submit with button 303) entered as the canvas's level
 * entry does it: Stats.startLevel(level, null, null), then Stats.tick and Stats.paint once per
 * frame as screen 102 calls them. The game loop is paused after the start, so the test runs the
 * frames itself.
 */
public class StatsTest {

    @Test
    public void rightAnswerPaysTimeBonusAndUnlocksLevel() throws Throwable {
        Harness.run("GloftARTW", StatsTest.class, "rightAnswer");
    }

    @Test
    public void wrongAnswerOpensRetryMenuAndRetryPlaysTheLevelAgain() throws Throwable {
        Harness.run("GloftARTW", StatsTest.class, "wrongAnswer");
    }

    @Test
    public void skippedWinOfKind9IsRecorded() throws Throwable {
        Harness.run("GloftARTW", StatsTest.class, "skippedWin");
    }

    private static Graphics g;

    /** Level 0: kind 1, answer 5 (LevelData.levelParams[0]), time 100 at stage 0. */
    static void rightAnswer() throws Exception {
        int score = Stats.score;
        enter(0);
        submit(5);
        won(0);
        assertEquals("time bonus paid into the score", score + 100, Stats.score);
    }

    /**
     * Level 9: kind 1, answer 8 (LevelData.levelParams[7]); 5 is wrong. The retry dialog's button
     * 309 starts the same level again, where 8 wins.
     */
    static void wrongAnswer() throws Exception {
        int score = Stats.score;
        enter(9);
        submit(5);
        lost(9);
        assertEquals(score, Stats.score);
        assertEquals("retry button 309", 309, zoneAt(200, 210));
        // the dialog's drawing takes text 99 as its title; the result page and buttons do not
        assertEquals("retry dialog drawn", GameCanvas.getLocalizedString(99), GameCanvas.titleText);
        tap(224, 220);
        toPuzzle();
        assertEquals("the failure is still counted", 1, Stats.failCounts[9]);
        submit(8);
        won(9);
    }

    /** Level 26: kind 9 (own win flag), skipped by six cheat taps on button 311. */
    static void skippedWin() throws Exception {
        enter(26);
        GameCanvas.cheatsEnabled = true;
        for (int i = 0; i < 6; i++)
            tap(600, 40);
        won(26);
    }

    /** Types digit on the keypad (1 to 5 in the first row, 6 to 9 in the second), submits. */
    static void submit(int digit) throws Exception {
        tap(315 + (digit - 1) % 5 * 60, 187 + (digit - 1) / 5 * 60);
        for (int i = 0; i < 5; i++)
            frame();
        submit();
    }

    /** Button 303. */
    static void submit() throws Exception {
        tap(580, 330);
    }

    /** The result screen, then taps on until the level is recorded: bit 4, not the failure bit 8. */
    static void won(int level) throws Exception {
        result(level);
        for (int i = 0; i < 300 && (Stats.getSlotFlags(level) & 12) == 0; i++)
            tap(300, 150);
        assertEquals("level " + level + " won: bit 4, not the failure bit 8", 4, Stats.getSlotFlags(level) & 12);
    }

    /** The result screen, then taps on until the retry menu opens; one failure counted. */
    static void lost(int level) throws Exception {
        result(level);
        for (int i = 0; i < 100 && !flag("retryMenuShown"); i++)
            tap(300, 150);
        frame();
        assertTrue("retry menu of level " + level, flag("retryMenuShown"));
        assertFalse(flag("solved"));
        assertEquals(1, Stats.failCounts[level]);
    }

    static void result(int level) throws Exception {
        for (int i = 0; i < 100 && Stats.puzzleCounter != 8; i++)
            frame();
        assertEquals("result screen of level " + level, 8, Stats.puzzleCounter);
    }

    /** Starts level from the level entry and goes to the puzzle screen 6. */
    static void enter(int level) throws Exception {
        if (g == null) {
            StartTest.start();
            GameCanvas.pauseEngine();
            Thread.sleep(300);
            g = Image.createImage(640, 360).getGraphics();
        }
        Stats.startLevel(level, null, null);
        GameCanvas.setState(102);
        toPuzzle();
    }

    /** On past loading, the picture page and the briefing to the puzzle screen 6. */
    static void toPuzzle() throws Exception {
        for (int i = 0; i < 300 && Stats.puzzleCounter != 6; i++) {
            if (Stats.puzzleCounter == 2 || Stats.puzzleCounter == 5)
                key(5);                 // "Continue" after loading, then the picture page
            else if (Stats.puzzleCounter == 4 && i % 20 == 0)
                tap(560, 330);          // button 202 of the briefing
            else
                frame();
        }
        assertEquals("puzzle screen", 6, Stats.puzzleCounter);
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Harness.get(Stats.class, name)).booleanValue();
    }

    static int zoneAt(int x, int y) throws Exception {
        java.util.Vector zones = (java.util.Vector) Harness.get(GameCanvas.class, "touchZones");
        for (int i = zones.size() - 1; i >= 0; i--)
            if (((Event) zones.elementAt(i)).setDirection(x, y))
                return ((Event) zones.elementAt(i)).code;
        return -1;
    }

    /** One frame as the game loop and screen 102 run it. */
    static void frame() throws Exception {
        GameCanvas.actionPressed = flag(GameCanvas.class, "pointerUp");
        GameCanvas.hasLeftArrow = GameCanvas.pointerDown;
        GameCanvas.dragActive = flag(GameCanvas.class, "pointerDragging");
        Harness.set(GameCanvas.class, "pointerUp", Boolean.FALSE);
        GameCanvas.frameDelta = 60;
        Stats.tick();
        GameCanvas.screenGraphics = g;
        Stats.paint();
    }

    static boolean flag(Class<?> c, String name) throws Exception {
        return ((Boolean) Harness.get(c, name)).booleanValue();
    }

    static void tap(int x, int y) throws Exception {
        GloftARTW.gameCanvas.pointerPressed(x, y);
        frame();
        GloftARTW.gameCanvas.pointerReleased(x, y);
        frame();
    }

    static void key(int k) throws Exception {
        byte[] state = (byte[]) Harness.get(GameCanvas.class, "keyState");
        state[k] = -1;
        frame();
        state[k] = 0;
    }
}
