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
 * frames itself; a level from the level picker (pick) plays in the running loop.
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
    static Image screen;
    static boolean running;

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
        loop(false);
        Stats.startLevel(level, null, null);
        GameCanvas.setState(102);
        toPuzzle();
    }

    /**
     * In the running game loop, from the main menu: the cheats (keys 0, 1), the level picker (entry
     * 122), level's number (tens, then ones, by key 2) and key 5; on to the puzzle screen 6.
     */
    static void pick(int level) throws Exception {
        loop(true);
        StageListTest.open(122, 11);
        for (int i = 0; i < level / 10; i++)
            StartTest.press(50);
        StartTest.press(52);
        for (int i = 0; i < level % 10; i++)
            StartTest.press(50);
        StartTest.press(53);
        toPuzzle();
        for (int i = 0; i < 5; i++)
            frame();                    // until the puzzle's zones are registered
    }

    /** The game loop runs (run), or is paused while the test runs the frames itself. */
    static void loop(boolean run) throws Exception {
        if (g == null) {
            StartTest.start();
            g = (screen = Image.createImage(640, 360)).getGraphics();
            running = true;
        }
        if (run != running) {
            if (run)
                GloftARTW.gameCanvas.resumeEngine();
            else
                GameCanvas.pauseEngine();
            Thread.sleep(300);
            running = run;
        }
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

    /**
     * One frame as the game loop and screen 102 run it; in the running loop, the end of the loop's
     * next two frames (a pointer event then lands between frames, as the loop reads it).
     */
    static void frame() throws Exception {
        if (running) {
            for (int t = 0; t < 2; t++) {
                int n = GameCanvas.frameCounter;
                for (int i = 0; i < 400 && GameCanvas.frameCounter == n; i++)
                    Thread.sleep(5);
            }
            return;
        }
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
        byte[] state = (byte[]) Harness.get(GameCanvas.class, running ? "keyStateTimers" : "keyState");
        state[k] = -1;
        frame();
        state[k] = 0;
    }
}
