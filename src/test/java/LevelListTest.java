import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save after Continue, and the main menu's level list (entry 70, state 12). */
public class LevelListTest {

    @Test
    public void newGameAfterContinueIsSaved() throws Throwable {
        Harness.run("GloftARTW", LevelListTest.class, "newGameAfterContinue");
    }

    @Test
    public void levelListAfterTheEndingReplaysALevel() throws Throwable {
        Harness.run("GloftARTW", LevelListTest.class, "levelList");
    }

    @Test
    public void pickedLevelReturnsToTheMainMenu() throws Throwable {
        Harness.runLogged("GloftARTW", LevelListTest.class, "picker");
    }

    private static boolean started;

    /**
     * Entry 122, the level picker: level 1 (kind 1, answer 5), started with 5, lost and quit from
     * the retry menu, then won; each end goes back to the main menu. Choice 10 stays 10 on a step
     * of ten down.
     */
    static void picker() throws Exception {
        menu();
        for (int x = 315; x < 600; x += 240) { // digit 1 (wrong), then 5
            StageListTest.open(122, 11);
            if (x == 315) { // the ones up to 10, the tens down (10 has no ten to lose), the ones to 1
                StartTest.press(52);
                for (int i = 0; i < 9; i++)
                    StartTest.press(50);
                StartTest.press(52);
                StartTest.press(56);
                assertEquals("choice 10 kept", 10, MenuTest.integer("dialogChoice"));
                StartTest.press(52);
                for (int i = 0; i < 9; i++)
                    StartTest.press(56);
            }
            StartTest.press(53);
            submit(x);
            for (int i = 0; i < 100 && Stats.puzzleCounter != 8; i++)
                Thread.sleep(50);
            assertEquals("the result: won with 5", x != 315, StatsTest.flag("solved"));
            for (int i = 0; i < 100 && StartTest.mode() != 6; i++)
                NewGameTest.tapScreen(x == 315 && StatsTest.flag("retryMenuShown") ? 400 : 300, 210); // quit 354
            assertTrue("main menu", StartTest.reach(6, 0));
        }
    }

    /**
     * A game with levels 0 and 16 solved (kind 1, answers 5 and 1) reaches the ending, which saves
     * the finished game; the main menu then offers Levels, whose list holds those two; the second,
     * picked and loaded, plays on screen 102 and, answered, returns to the list.
     */
    static void levelList() throws Exception {
        menu();
        assertFalse("no Levels before", has(70));
        play(64);
        Stats.slotFlags[0] |= 4;
        Stats.slotFlags[16] |= 4;
        GameCanvas.writeSaveData(false); // as a save point saves
        GameCanvas.pauseEngine();
        Thread.sleep(300);
        GameCanvas.setState(106); // the ending screen (the last chapter's end enters it)
        GloftARTW.gameCanvas.resumeEngine();
        Thread.sleep(500);
        StartTest.press(53);
        assertTrue("credits", StartTest.reach(19, 0));
        StartTest.press(-6);
        for (int i = 0; i < 20 && StartTest.mode() != 6; i++)
            StartTest.press(53); // the closing text, if shown
        assertTrue("main menu", StartTest.reach(6, 0));
        pick(70);
        assertTrue("level list", StartTest.reach(12, 0));
        Thread.sleep(300);
        int[] listed = (int[]) Harness.get(GameCanvas.class, "unlockedLevels");
        assertEquals("the solved levels", 2, MenuTest.integer("unlockedCount"));
        assertEquals(0, listed[0]);
        assertEquals(16, listed[1]);
        StartTest.press(56); // the second
        StartTest.press(53); // its details
        StartTest.press(52); // the load button
        StartTest.press(53);
        for (int i = 0; i < 100 && NewGameTest.screenId() != 102; i++)
            Thread.sleep(50);
        assertEquals("puzzle screen", 102, NewGameTest.screenId());
        assertEquals("the chosen level", 16, Stats.level);
        submit(315); // digit 1
        for (int i = 0; i < 100 && StartTest.mode() != 12; i++)
            NewGameTest.tapScreen(300, 150); // on past the result
        assertEquals("back to the list", 12, StartTest.mode());
    }

    /** In the running loop: on to the puzzle screen 6, a tap on the keypad's digit at x, submit. */
    static void submit(int x) throws Exception {
        for (int i = 0; i < 300 && Stats.puzzleCounter != 6; i++) {
            if (Stats.puzzleCounter == 2 || Stats.puzzleCounter == 5)
                StartTest.press(53); // "Continue" after loading, then the picture page
            else if (Stats.puzzleCounter == 4 && i % 20 == 0)
                NewGameTest.tapScreen(560, 330); // button 202 of the briefing
            else
                Thread.sleep(50);
        }
        Thread.sleep(500); // the keypad's zones
        NewGameTest.tapScreen(x, 187);
        NewGameTest.tapScreen(580, 330); // button 303
    }

    /** Continue, quit, New game (overwrite: yes), quit: the menu offers Continue, record byte 5 is 1. */
    static void newGameAfterContinue() throws Throwable {
        menu();
        play(64); // New game: a first save
        quit();
        play(95); // Continue
        quit();
        play(64);
        quit();
        assertTrue("Continue game", has(95));
        byte[] record = (byte[]) Harness.call(GameCanvas.class, "readRecordStore", new Class<?>[] {String.class},
            "AroundTheWorld");
        assertEquals("record byte 5: a game to continue", 1, record[5]);
    }

    /** The main menu, from the start or back from where the last test left the game. */
    static void menu() throws Exception {
        if (!started) {
            StartTest.start();
            started = true;
        }
        if (StartTest.mode() == 12)
            StartTest.press(-7); // back from the level list
        else if (StartTest.mode() != 6)
            quit();
        assertTrue("main menu", StartTest.reach(6, 0));
    }

    /** Picks main-menu entry id; a New game over a save is confirmed; on to chapter 1's map. */
    static void play(int id) throws Exception {
        pick(id);
        if (StartTest.mode() == 6) { // title 424: overwrite the save?
            StartTest.press(52); // yes
            StartTest.press(53);
        }
        assertTrue("gameplay", StartTest.reach(18, 0));
        for (int i = 0; i < 50 && NewGameTest.screenId() != 101; i++)
            StartTest.press(53); // past the chapter card
        assertEquals(101, NewGameTest.screenId());
    }

    /** Pause menu, Quit (entry 61), yes: the main menu. */
    static void quit() throws Exception {
        StartTest.press(-6);
        assertTrue("pause menu", StartTest.reach(15, 0));
        pick(61);
        StartTest.press(52); // yes
        StartTest.press(53);
        assertTrue("main menu", StartTest.reach(6, 0));
        Thread.sleep(500);
    }

    /** Moves the menu's cursor down to entry id and selects it. */
    static void pick(int id) throws Exception {
        Thread.sleep(300);
        for (int i = 0; i < 20 && MenuTest.entry() != id; i++) {
            StartTest.press(56); // the list wraps, so a step too many comes round again
            Thread.sleep(200);
        }
        assertEquals(id, MenuTest.entry());
        StartTest.press(53);
        Thread.sleep(300);
    }

    /** Whether the current menu lists entry id. */
    static boolean has(int id) throws Exception {
        int[] hit = (int[]) Harness.get(GameCanvas.class, "hitTable");
        for (int i = 0; i < MenuTest.integer("menuEntryCount"); i++)
            if ((hit[i] & 268435455) == id)
                return true;
        return false;
    }
}
