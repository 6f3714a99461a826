import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sheets through the canvas's loader, from the test pack /anim-test: entry 0 is a sheet with frames
 * 4x6 and 3x5 and sequence 0 = frame 0 for 100 ms, frame 1 for 50 ms; entry 1 is a character table
 * that maps ' ' to frame 1 and leaves every other character on frame 0.
 */
public class AnimationTest {

    @Test
    public void sequencePlaysToItsEnd() throws Throwable {
        Harness.run("Host", AnimationTest.class, "sequence");
    }

    @Test
    public void fontMeasuresAndWrapsText() throws Throwable {
        Harness.run("Host", AnimationTest.class, "font");
    }

    static SpriteSheet load() throws Throwable {
        GameCanvas.setResourcePath("/anim-test");
        SpriteSheet sheet = GameCanvas.loadSpriteSheet(0, 1, true, false);
        sheet.setData((short[]) Harness.call(GameCanvas.class, "readObject", new Class<?>[] {int.class}, 1));
        GameCanvas.closeResourceAndGc();
        return sheet;
    }

    static void sequence() throws Throwable {
        Animation a = new Animation(load(), 0, 0);
        a.play(0, 1);
        a.update(120);
        assertFalse(a.isFinished());
        assertEquals(1, a.currentFrame());
        a.update(60);
        assertTrue(a.isFinished());
        assertEquals(1, a.currentFrame());
    }

    static void font() throws Throwable {
        SpriteSheet font = load();
        font.setText("ab cd");
        assertEquals(4 + 4 + 3 + 4 + 4, SpriteSheet.getTextWidth());
        short[] lines = font.wrapText("ab cd ef", 20, 0);
        assertEquals(2, lines[0]);
        assertEquals("ab cd", "ab cd ef".substring(lines[1], lines[2]));
        assertEquals("ef", "ab cd ef".substring(lines[3], lines[4]));
    }
}
