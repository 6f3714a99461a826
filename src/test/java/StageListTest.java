import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheats' stage list (state 8): main menu, keys 0 and 1 (sequence A), entry 97. Back returns to
 * the menu; a tap on the third stage's row, with the cursor on the second, loads chapter 3 and opens
 * on its map; a tap between rows starts nothing.
 */
public class StageListTest {

    @Test
    public void stageListBacksOutAndStartsThePickedStage() throws Throwable {
        Harness.run("GloftARTW", StageListTest.class, "stageList");
    }

    static void stageList() throws Exception {
        StartTest.start();
        open(97, 8);
        assertEquals("a stage for each chapter of the loader", 7,
            ((String[]) Harness.get(GameCanvas.class, "labelTable")).length);
        StartTest.press(-7);
        assertTrue("back to the menu", StartTest.reach(6, 0));
        open(97, 8);
        StartTest.press(56);
        assertEquals("stage 2", 1, MenuTest.integer("cursorIndex"));
        NewGameTest.tapScreen(120, 88); // between rows 1 (y 61) and 2 (y 96)
        assertEquals("a tap between rows starts nothing", 8, StartTest.mode());
        NewGameTest.tapScreen(120, 141); // row 3's bar, y 131 to 151
        assertTrue("gameplay", StartTest.reach(18, 0));
        assertEquals("chapter 3", 2, MenuTest.integer("currentChapter"));
        assertEquals("its map, straight away", 101, NewGameTest.screenId());
        assertTrue("with its sheets (110 is chapter 3's)", GameCanvas.spriteSheets[110] != null);
    }

    /** The cheat sequence (keys 0, 1), then the entry id: the stage list (97) or the level picker (122). */
    static void open(int id, int mode) throws Exception {
        Thread.sleep(300);
        StartTest.press(48);
        StartTest.press(49);
        Thread.sleep(300);
        assertTrue("text 92, and the entry in the menu", LevelListTest.has(id));
        LevelListTest.pick(id);
        assertTrue("stage list or level picker", StartTest.reach(mode, 0));
        Thread.sleep(300);
    }
}
