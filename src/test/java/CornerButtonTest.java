import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The corner button (zone 201), the touch form of the pause key: a tap on it on the map and in a
 * scene opens the pause menu once its animation has run; resume returns there, and the scene then
 * goes on by key 5. On a puzzle the same, and the puzzle's buttons answer again after it.
 */
public class CornerButtonTest {

    @Test
    public void cornerOpensThePauseMenuOnTheMapInASceneAndOnAPuzzle() throws Throwable {
        Harness.runLogged("GloftARTW", CornerButtonTest.class, "corner");
    }

    /** A tap on the corner, then resume from the pause menu back to the given screen. */
    static void pauseAndResume(int screen) throws Exception {
        NewGameTest.tapScreen(20, 20);
        assertTrue("the pause menu", StartTest.reach(15, 0));
        StartTest.press(53);
        Thread.sleep(1500);
        assertEquals("resumed, not paused again", 18, StartTest.mode());
        assertEquals(screen, NewGameTest.screenId());
        assertFalse(((Boolean) Harness.get(GameCanvas.class, "cornerPressed")).booleanValue());
    }

    static void corner() throws Exception {
        NewGameTest.toMap();
        pauseAndResume(101);
        NewGameTest.tap(140, 260); // the story hotspot's scene
        for (int i = 0; i < 200 && (NewGameTest.screenId() != 103 || StoryScene.sceneState != 1); i++)
            Thread.sleep(50);
        Thread.sleep(1000);
        int line = StoryScene.scriptIndex;
        pauseAndResume(103);
        StartTest.press(53);
        Thread.sleep(500);
        assertEquals("the scene draws on", 1, StoryScene.sceneState);
        assertTrue("key 5 advances the scene", StoryScene.scriptIndex > line);
        NewGameTest.yes(); // level 0, answer 5
        StatsTest.running = true; // the loop runs the frames
        StatsTest.toPuzzle();
        pauseAndResume(102);
        StatsTest.submit(5);
        StatsTest.result(0);
        assertTrue("won after the pause", StatsTest.flag("solved"));
    }
}
