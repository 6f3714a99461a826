/*
 * Key events go through the canvas's keyPressed and keyReleased, and progress is read back from
 * its private mode field; reach polls that field, pressing a key each round, and start chains
 * those waits for modes 3, 5 and 6 in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, the sound question, the loader, "press a key", then the main menu. */
public class StartTest {

    @Test
    public void startReachesMainMenuAfterSoundQuestion() throws Throwable {
        Harness.run("GloftARTW", StartTest.class, "start");
    }

    /**
     * The sleeps after press and release give the running loop time to see each edge.
     */
    static void press(int key) throws InterruptedException {
        GloftARTW.gameCanvas.keyPressed(key);
        Thread.sleep(150);
        GloftARTW.gameCanvas.keyReleased(key);
        Thread.sleep(150);
    }

    static boolean reach(int mode, int key) throws Exception {
        // At most 300 rounds; key 0 means wait 100 ms instead of pressing.
        for (int i = 0; i < 300 && mode() != mode; i++) {
            if (key != 0)
                press(key);
            else
                Thread.sleep(100);
        }
        return mode() == mode;
    }

    static int mode() throws Exception {
        return ((Integer) Harness.get(GameCanvas.class, "mode")).intValue();
    }

    static void start() throws Exception {
        assertTrue("sound question", reach(3, 0));
        assertTrue("loader, then press a key", reach(5, -6));
        assertTrue("main menu", reach(6, 53));
        for (int i = 0; i < 50 && Harness.get(GameCanvas.class, "hitTable") == null; i++)
            Thread.sleep(100);
        // Only the low 28 bits of the first hit entry are compared.
        assertEquals(64, ((int[]) Harness.get(GameCanvas.class, "hitTable"))[0] & 268435455);
    }
}
