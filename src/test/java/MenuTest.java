import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The in-game options (state 16: sound switch, help), reached from the map by the pause menu, and a
 * system pause (pauseApp, then startApp) while they are shown.
 */
public class MenuTest {

    @Test
    public void soundSwitchInGameOptionsByKeyAndTap() throws Throwable {
        Harness.run("GloftARTW", MenuTest.class, "sound");
    }

    @Test
    public void backFromHelpPutsCursorOnHelp() throws Throwable {
        Harness.run("GloftARTW", MenuTest.class, "help");
    }

    /** What MicroEmulator does on minimise and restore: the loop runs again in the same state. */
    @Test
    public void pauseAppThenStartAppRunsLoopAgain() throws Throwable {
        Harness.run("GloftARTW", MenuTest.class, "options");
        // MicroEmulator's bridge as the emulator holds it (the MIDlet's loader has a copy of its own)
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        Thread.sleep(300);
        midlet.startApp();
        Harness.run("GloftARTW", MenuTest.class, "resumed");
    }

    private static boolean inGame;

    /** Entry 29 switches the sound and its label: by the confirm key, then by taps on its row. */
    static void sound() throws Exception {
        options();
        for (int i = 0; i < 3 && entry() != 29; i++)
            StartTest.press(50);
        boolean on = soundOn(); // the flag the sound code and the entry's label read
        StartTest.press(53);
        assertEquals("switched by the key", !on, soundOn());
        tapFirstRow();
        assertEquals("switched back by a tap", on, soundOn());
        tapFirstRow();
        assertEquals("and by the next tap", !on, soundOn());
    }

    /** Help (entry 79), then back: the options come back with the cursor on Help. */
    static void help() throws Exception {
        options();
        for (int i = 0; i < 3 && entry() != 79; i++)
            StartTest.press(56);
        StartTest.press(53);
        assertTrue("help", StartTest.reach(20, 0));
        StartTest.press(-7);
        assertTrue("options again", StartTest.reach(16, 0));
        Thread.sleep(300);
        assertEquals("cursor on help", 79, entry());
    }

    static void resumed() throws Exception {
        Thread.sleep(500);
        int frames = GameCanvas.frameCounter;
        Thread.sleep(500);
        assertFalse("not paused", StatsTest.flag(GameCanvas.class, "engineSuspended"));
        assertTrue("frames run", GameCanvas.frameCounter > frames);
        assertEquals("same state", 16, StartTest.mode());
    }

    /** From wherever the test class is: the in-game options, state 16, on chapter 1's map. */
    static void options() throws Exception {
        if (!inGame) {
            NewGameTest.toMap();
            inGame = true;
        }
        if (StartTest.mode() == 16)
            return;
        StartTest.press(-6);
        assertTrue("pause menu", StartTest.reach(15, 0));
        Thread.sleep(300);
        for (int i = 0; i < 3 && entry() != 78; i++)
            StartTest.press(56);
        StartTest.press(53);
        assertTrue("options", StartTest.reach(16, 0));
        Thread.sleep(300);
    }

    static void tapFirstRow() throws InterruptedException {
        NewGameTest.tapScreen(120, 135); // the row's zone: 20, 126, 200x28
        Thread.sleep(800); // the pick animation plays out
    }

    static int entry() throws Exception {
        int[] hit = (int[]) Harness.get(GameCanvas.class, "hitTable");
        return hit[integer("cursorIndex") + integer("pageOffset")] & 268435455;
    }

    static boolean soundOn() throws Exception {
        return StatsTest.flag(GameCanvas.class, "soundOptionOn");
    }

    static int integer(String name) throws Exception {
        return ((Integer) Harness.get(GameCanvas.class, name)).intValue();
    }
}
