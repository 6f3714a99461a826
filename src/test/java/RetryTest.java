import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The retry menu of a puzzle level, entered as StatsTest does it: a wrong answer on a kind-1
 * level draws the retry dialog, and its retry button (309) starts the same level again.
 */
public class RetryTest {

    @Test
    public void retryDrawsDialogAndRestartsTheLevelToAWin() throws Throwable {
        Harness.run("GloftARTW", RetryTest.class, "retry");
    }

    /** Level 9: kind 1, answer 8 (key index 7 of the keypad, second row); 5 is wrong. */
    static void retry() throws Exception {
        StatsTest.wrongAnswer();
        // the dialog's drawing takes text 99 as its title; the result page and buttons do not
        assertEquals("retry dialog drawn", GameCanvas.getLocalizedString(99), GameCanvas.titleText);
        StatsTest.tap(224, 220);            // button 309
        for (int i = 0; i < 300 && GameCanvas.screenId == 102 && Stats.puzzleCounter != 6; i++) {
            if (Stats.puzzleCounter == 2)
                StatsTest.key(5);           // "Continue" after loading
            else if (Stats.puzzleCounter == 4 && i % 20 == 0)
                StatsTest.tap(560, 330);    // button 202 of the briefing
            else
                StatsTest.frame();
        }
        assertEquals("still in the level", 102, GameCanvas.screenId);
        assertEquals("same level's puzzle screen", 6, Stats.puzzleCounter);
        assertEquals("the failure is still counted", 1, Stats.failCounts[9]);
        StatsTest.tap(435, 247);            // digit 8
        for (int i = 0; i < 5; i++)
            StatsTest.frame();
        StatsTest.tap(580, 330);            // button 303
        for (int i = 0; i < 300 && (Stats.getSlotFlags(9) & 4) == 0; i++)
            StatsTest.tap(300, 150);
        assertEquals("won: bit 4, not the failure bit 8", 4, Stats.getSlotFlags(9) & 12);
    }
}
