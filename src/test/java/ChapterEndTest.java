import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * A chapter's end: the won level's activator plays the final scene, whose exit fades to the next
 * chapter's card and map; no exception is logged on the way.
 */
public class ChapterEndTest {

    @Test
    public void chapterChangeFromNewGame() throws Throwable {
        logged("nextChapter");
    }

    /** Runs the test body name with the game's log captured; asserts no exception in it. */
    static void logged(String name) throws Throwable {
        Harness.start("GloftARTW");
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            Harness.run("GloftARTW", ChapterEndTest.class, name);
        } finally {
            System.setOut(out);
            System.setErr(err);
            out.print(log);
        }
        assertEquals("exceptions on the way", -1, log.toString().indexOf("Exception"));
    }

    static void tap(int x, int y) throws InterruptedException {
        GloftARTW.gameCanvas.pointerPressed(x, y);
        Thread.sleep(150);
        GloftARTW.gameCanvas.pointerReleased(x, y);
        Thread.sleep(150);
    }

    static void nextChapter() throws Exception {
        NewGameTest.newGame(); // to chapter 1's level 0: kind 1, answer 5
        for (int i = 0; i < 100 && Stats.puzzleCounter != 6; i++) {
            if (Stats.puzzleCounter == 4)
                tap(560, 330); // the briefing's button 202
            else
                StartTest.press(53); // on past loading and the picture page
        }
        assertEquals("puzzle screen", 6, Stats.puzzleCounter);
        tap(555, 187); // keypad digit 5
        Thread.sleep(300);
        tap(580, 330); // submit, button 303
        for (int i = 0; i < 100 && (Stats.getSlotFlags(0) & 4) == 0; i++)
            tap(300, 150); // on through the result
        assertEquals("level won", 4, Stats.getSlotFlags(0) & 4);
        for (int i = 0; i < 20 && NewGameTest.screenId() == 102; i++)
            StartTest.press(53); // the level popups
        for (int i = 0; i < 100 && NewGameTest.screenId() != 103; i++)
            Thread.sleep(50);
        assertEquals("the final scene", 103, NewGameTest.screenId());
        for (int i = 0; i < 50 && NewGameTest.screenId() == 103; i++)
            StartTest.press(53);
        for (int i = 0; i < 100 && NewGameTest.screenId() != 105; i++)
            Thread.sleep(50);
        assertEquals("the chapter card", 105, NewGameTest.screenId());
        assertEquals("chapter 2", 1, GameCanvas.cameraY2);
        for (int i = 0; i < 50 && NewGameTest.screenId() != 101; i++)
            StartTest.press(53);
        assertEquals("the map", 101, NewGameTest.screenId());
        assertEquals("chapter 2's file: its exit names chapter 3", 2, GameCanvas.findOp(22).data[7]);
    }
}
