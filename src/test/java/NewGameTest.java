import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * New game: from the main menu through the loader and the chapter card to the chapter-1 map, where a
 * tap walks the lead and a walk into the puzzle zone starts its level; no exception is logged on the way.
 */
public class NewGameTest {

    @Test
    public void newGameReachesChapterOneMap() throws Throwable {
        Harness.start("GloftARTW");
        // MicroEmulator logs the game's printStackTrace through the JVM's System.out/err.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            Harness.run("GloftARTW", NewGameTest.class, "newGame");
        } finally {
            System.setOut(out);
            System.setErr(err);
            out.print(log);
        }
        assertEquals("exceptions on the way", -1, log.toString().indexOf("Exception"));
    }

    static int screenId() throws Exception {
        return ((Integer) Harness.get(GameCanvas.class, "screenId")).intValue();
    }

    static void newGame() throws Exception {
        StartTest.start();
        StartTest.press(53); // New game: the first entry without a save
        assertTrue("gameplay", StartTest.reach(18, 0));
        for (int i = 0; i < 50 && screenId() != 101; i++)
            StartTest.press(53); // past the chapter card
        assertEquals(101, screenId());
        Thread.sleep(2000); // a while on the map, past the opening cinematic
        // a tap on the floor right of the lead (map 100,150; the wall is column 6) walks it there
        int x = 220 - GameCanvas.cameraX, y = 150 - GameCanvas.cameraY;
        GloftARTW.gameCanvas.pointerPressed(x, y);
        GloftARTW.gameCanvas.pointerReleased(x, y);
        for (int i = 0; i < 100 && Math.abs((GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) - 220) > 4; i++)
            Thread.sleep(50); // (no lambdas: MicroEmulator's class loader cannot read them)
        assertEquals("the lead walks to the tap", 220, GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT, 4);
        // a tap in the puzzle zone (map 360,120, 40x80, level 0) walks the lead around the wall into it
        x = 380 - GameCanvas.cameraX;
        y = 160 - GameCanvas.cameraY;
        GloftARTW.gameCanvas.pointerPressed(x, y);
        GloftARTW.gameCanvas.pointerReleased(x, y);
        for (int i = 0; i < 200 && screenId() != 102; i++)
            Thread.sleep(50);
        assertEquals("the zone starts the puzzle screen", 102, screenId());
        assertTrue("a Stats level started", Stats.puzzleCounter > 0);
        assertTrue("game loop running", ((Integer) Harness.get(GameCanvas.class, "lastKeyCode")).intValue() >= 0);
    }
}
