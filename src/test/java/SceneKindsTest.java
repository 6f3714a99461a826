import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scenes of the in-scene command kinds, started by the hotspots of chapter 1 as a player reaches
 * them: New game, the map, a walk onto the hotspot; no exception is logged on the way.
 */
public class SceneKindsTest {

    @Test
    public void quizSceneWithItsAnswerListPlaysToItsEnd() throws Throwable {
        Harness.runLogged("GloftARTW", SceneKindsTest.class, "quiz");
    }

    @Test
    public void bubbleGameScenePlaysToItsEnd() throws Throwable {
        Harness.runLogged("GloftARTW", SceneKindsTest.class, "bubbles");
    }

    /** New game to the chapter-1 map, unless a test before got there. */
    static void toMap() throws Exception {
        if (NewGameTest.screenId() == 101)
            return;
        NewGameTest.toMap();
    }

    /** A tap on the map point inside the 40x40 hotspot at x, y walks the lead onto it: its scene starts. */
    static void enter(int x, int y) throws Exception {
        NewGameTest.tap(x + 20, y + 20);
        for (int i = 0; i < 200 && NewGameTest.screenId() != 103; i++)
            Thread.sleep(50);
        assertEquals("the hotspot's scene", 103, NewGameTest.screenId());
        Thread.sleep(300);
    }

    static void ended() throws Exception {
        for (int i = 0; i < 100 && StoryScene.commandTable != null; i++)
            Thread.sleep(50);
        assertNull("scene ended", StoryScene.commandTable);
        assertEquals("back on the map", 101, NewGameTest.screenId());
    }

    /** Hotspot 30 (map 40,320): scene 50, lines of kinds 100, 101, 103, 106 advanced by taps, then the quiz. */
    static void quiz() throws Exception {
        toMap();
        int score = Stats.score;
        enter(40, 320);
        for (int i = 0; i < 20 && NewGameTest.line() != 107; i++)
            NewGameTest.tapScreen(120, 160);
        assertEquals("taps advance to the quiz", 107, NewGameTest.line());
        StartTest.press(54); // into the answer list
        StartTest.press(53); // answer 1, the right one
        assertEquals(2, StoryScene.choiceState);
        StartTest.press(53);
        ended();
        assertEquals("the reward", score + 1, Stats.score);
    }

    /** Hotspot 31 (map 200,320): scene 51, the bubble game (kind 102) and the save line (112). */
    static void bubbles() throws Exception {
        toMap();
        enter(200, 320);
        assertEquals(102, NewGameTest.line());
        for (int i = 0; i < 30 && NewGameTest.line() == 102; i++)
            StartTest.press(53); // start, one press per bubble, then on after the effect
        assertEquals(112, NewGameTest.line());
        ended();
    }
}
