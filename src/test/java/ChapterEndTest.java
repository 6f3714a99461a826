import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A chapter's end: the won level's activator plays the final scene, whose exit fades to the next
 * chapter's card and map, and after the last chapter to the ending screen, the credits, the
 * closing text and the main menu; no exception is logged on the way. One MIDlet serves both
 * tests: the ending goes on from the map the chapter change reaches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterEndTest {

    @Test
    public void chapterChangeFromNewGame() throws Throwable {
        Harness.runLogged("GloftARTW", ChapterEndTest.class, "nextChapter");
    }

    @Test
    public void endingFromSaveAtChapterSeven() throws Throwable {
        Harness.runLogged("GloftARTW", ChapterEndTest.class, "ending");
    }

    static void nextChapter() throws Exception {
        NewGameTest.newGame(); // to chapter 1's level 0: kind 1, answer 5
        win(0, 555, 187); // keypad digit 5
        for (int i = 0; i < 50 && NewGameTest.screenId() == 103; i++)
            StartTest.press(53);
        for (int i = 0; i < 100 && NewGameTest.screenId() != 105; i++)
            Thread.sleep(50);
        assertEquals("the chapter card", 105, NewGameTest.screenId());
        assertEquals("chapter 2", 1, GameCanvas.currentChapter);
        for (int i = 0; i < 50 && NewGameTest.screenId() != 101; i++)
            StartTest.press(53);
        assertEquals("the map", 101, NewGameTest.screenId());
        assertEquals("chapter 2's file: its exit names chapter 3", 2, GameCanvas.findOp(22).data[7]);
    }

    /**
     * A save at chapter 7, then quit to the main menu and Continue: its level (46, kind 3) won,
     * the final scene, screen 106, the credits, the closing text, the main menu, whose Levels list
     * holds that last level, with the score kept.
     */
    static void ending() throws Exception {
        if (StartTest.mode() != 18)
            nextChapter(); // run alone
        StartTest.press(-6);
        assertTrue("pause menu", StartTest.reach(15, 0));
        GameCanvas.currentChapter = 6;
        GameCanvas.soundEnabled = true; // a game is saved
        GameCanvas.writeSaveData(false);
        for (int i = 0; i < 10 && cursor() != 2; i++) {
            StartTest.press(cursor() < 2 ? -2 : -1); // down (or up) to quit, the third entry
            Thread.sleep(400); // a key pressed again within 300 ms repeats
        }
        StartTest.press(53);
        StartTest.press(-3); // "Quit to the main menu?": yes
        StartTest.press(53);
        assertTrue("main menu", StartTest.reach(6, 0));
        StartTest.press(53); // Continue, the first entry
        assertTrue("gameplay", StartTest.reach(18, 0));
        assertEquals("the save's chapter 7", 6, GameCanvas.currentChapter);
        for (int i = 0; i < 50 && NewGameTest.screenId() == 105; i++)
            StartTest.press(53); // past the chapter card to the map
        NewGameTest.tap(140, 260); // the story hotspot: its scene's end starts level 46
        int score = win(46, 100, 255); // option 2, the right one
        for (int i = 0; i < 50 && NewGameTest.screenId() != 106; i++)
            StartTest.press(53); // through the scene and the fade
        assertEquals("the ending screen", 106, NewGameTest.screenId());
        assertTrue("credits", StartTest.reach(19, 53));
        String version = GloftARTW.instance.getAppProperty("MIDlet-Version");
        assertTrue("the credits show the version", ((String) Harness.get(GameCanvas.class, "titleText")).indexOf(version) >= 0);
        StartTest.press(-6); // on to the closing text
        assertEquals(GameCanvas.getLocalizedString(452), Harness.get(GameCanvas.class, "titleText"));
        assertTrue("closing text", StartTest.reach(21, 53));
        assertTrue("main menu", StartTest.reach(6, 53));
        assertEquals("the score kept", score, Stats.score);
        LevelListTest.pick(70);
        assertTrue("level list", StartTest.reach(12, 0));
        assertEquals("levels 0 and 46", 2, MenuTest.integer("unlockedCount"));
        assertEquals(46, ((int[]) Harness.get(GameCanvas.class, "unlockedLevels"))[1]);
    }

    /**
     * In the running loop, on through the level's scene, loading, the picture page and the briefing
     * to its puzzle; the answer tapped at x, y, submit, on through the result (the level won) and its
     * popups to the chapter's final scene. Returns the score at the win.
     */
    static int win(int level, int x, int y) throws Exception {
        for (int i = 0; i < 300 && Stats.puzzleCounter != 6; i++)
            if (Stats.puzzleCounter == 4)
                NewGameTest.tapScreen(560, 330); // the briefing's button 202
            else
                StartTest.press(53);
        assertEquals("puzzle screen", 6, Stats.puzzleCounter);
        NewGameTest.tapScreen(x, y);
        Thread.sleep(300);
        NewGameTest.tapScreen(580, 330); // submit, button 303
        for (int i = 0; i < 100 && (Stats.getSlotFlags(level) & 4) == 0; i++)
            NewGameTest.tapScreen(300, 150); // on through the result
        assertEquals("level won", 4, Stats.getSlotFlags(level) & 4);
        int score = Stats.score;
        for (int i = 0; i < 20 && NewGameTest.screenId() == 102; i++)
            StartTest.press(53); // the level popups
        for (int i = 0; i < 100 && NewGameTest.screenId() != 103; i++)
            Thread.sleep(50);
        assertEquals("the final scene", 103, NewGameTest.screenId());
        return score;
    }

    static int cursor() throws Exception {
        return ((Integer) Harness.get(GameCanvas.class, "cursorIndex")).intValue();
    }
}
