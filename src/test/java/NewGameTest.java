import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game: from the main menu through the loader and the chapter card to the chapter-1 map, where a
 * tap walks the lead and the story hotspot's scene starts the puzzle zone's level; no exception is
 * logged on the way.
 */
public class NewGameTest {

    @Test
    public void newGameReachesChapterOneMap() throws Throwable {
        Harness.runLogged("GloftARTW", NewGameTest.class, "newGame");
    }

    static int screenId() throws Exception {
        return ((Integer) Harness.get(GameCanvas.class, "screenId")).intValue();
    }

    static int line() {
        return StoryScene.commandTable == null ? -1 : StoryScene.commandTable[StoryScene.scriptIndex * 3];
    }

    /** A tap at map point x, y. */
    static void tap(int x, int y) {
        GloftARTW.gameCanvas.pointerPressed(x - GameCanvas.cameraX, y - GameCanvas.cameraY);
        GloftARTW.gameCanvas.pointerReleased(x - GameCanvas.cameraX, y - GameCanvas.cameraY);
    }

    /** From the start: New game (the first entry without a save), past the chapter card to the map. */
    static void toMap() throws Exception {
        StartTest.start();
        StartTest.press(53);
        assertTrue("gameplay", StartTest.reach(18, 0));
        for (int i = 0; i < 50 && screenId() != 101; i++)
            StartTest.press(53); // past the chapter card
        assertEquals(101, screenId());
        Thread.sleep(2000); // a while on the map, past the opening cinematic
    }

    /** A tap at screen point x, y while the game loop runs. */
    static void tapScreen(int x, int y) throws InterruptedException {
        GloftARTW.gameCanvas.pointerPressed(x, y);
        GloftARTW.gameCanvas.pointerReleased(x, y);
        Thread.sleep(300);
    }

    static void newGame() throws Exception {
        toMap();
        // a tap on the floor right of the lead (map 100,150; the wall is column 6) walks it there
        tap(220, 150);
        for (int i = 0; i < 100 && Math.abs((GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) - 220) > 4; i++)
            Thread.sleep(50); // (no lambdas: MicroEmulator's class loader cannot read them)
        assertEquals("the lead walks to the tap", 220, GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT, 4);
        StartTest.press(-6); // the pause menu; its first entry, resume, goes back to the map
        assertTrue("pause menu", StartTest.reach(15, 0));
        StartTest.press(53);
        Thread.sleep(500);
        assertEquals("resumed, not paused again", 18, StartTest.mode());
        // a tap on the story hotspot (map 120,240, 40x40) walks the lead to it and starts scene 1,
        // whose "yes" starts the level of its source, the puzzle zone (level 0)
        tap(140, 260);
        for (int i = 0; i < 200 && screenId() != 103; i++)
            Thread.sleep(50);
        yes();
        assertTrue("a Stats level started", Stats.puzzleCounter > 0);
        assertTrue("game loop running", ((Integer) Harness.get(GameCanvas.class, "lastKeyCode")).intValue() >= 0);
    }

    /** Scene 1 on to its question, and its yes: the puzzle screen. */
    static void yes() throws Exception {
        for (int i = 0; i < 40 && line() != 108; i++) {
            StartTest.press(53);
            for (int j = 0; j < 20 && ((Boolean) Harness.get(StoryScene.class, "moving")).booleanValue(); j++)
                Thread.sleep(50); // the next line slides in
        }
        for (int i = 0; i < 2 && !StoryScene.flagSide; i++)
            StartTest.press(54);
        StartTest.press(53);
        for (int i = 0; i < 100 && screenId() != 102; i++)
            Thread.sleep(50);
        assertEquals("the scene's yes starts the puzzle screen", 102, screenId());
    }
}
