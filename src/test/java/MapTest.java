import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The chapter-1 map from New game: the follower walks after the lead along its trail; a tap where
 * the item is drawn picks it up; the save point writes the save; a tap on the quiz giver starts
 * its scene. No exception is logged on the way.
 */
public class MapTest {

    @Test
    public void followerWalksItemIsPickedUpSavePointSavesQuizGiverTalks() throws Throwable {
        Harness.runLogged("GloftARTW", MapTest.class, "map");
    }

    static void map() throws Throwable {
        NewGameTest.toMap();
        // the lead (map 100,150) walks right to 220,150; the follower (60,150) replays its trail
        Actor lead = GameCanvas.activeUnit, follower = Actor.playerActor;
        NewGameTest.tap(220, 150);
        for (int i = 0; i < 100 && (lead.posX >> 8) != 220; i++)
            Thread.sleep(50);
        int fx = follower.posX >> 8;
        assertTrue("the follower walks after the lead: " + fx, fx > 100 && fx < 220);
        assertEquals("on the lead's trail", lead.posY >> 8, follower.posY >> 8);
        Thread.sleep(1000); // the camera settles
        // the item (id 6, map 100,220) is drawn from its position: a tap there picks it up
        assertNotNull("the chapter loads the item's sheet", GameCanvas.findOp(6).sprite.frames);
        int count = Stats.count;
        NewGameTest.tap(108, 228);
        for (int i = 0; i < 40 && Stats.count == count; i++)
            Thread.sleep(50);
        assertEquals("picked up", count + 1, Stats.count);
        for (int i = 0; i < 40 && GameCanvas.findOp(6) != null; i++)
            StartTest.press(53); // through the pick-up scene
        assertNull("the item is gone", GameCanvas.findOp(6));
        // the save point (id 7, tile 1,1): the lead walks onto it and the save is written
        byte[] saved = record();
        NewGameTest.tap(60, 60);
        for (int i = 0; i < 100 && GameCanvas.findOp(7) != null; i++)
            Thread.sleep(50);
        assertFalse("the save point wrote the save", Arrays.equals(saved, record()));
        // a tap on the quiz giver (map 160,40, 40x40) starts its scene 8
        NewGameTest.tap(180, 60);
        for (int i = 0; i < 100 && NewGameTest.screenId() != 103; i++)
            Thread.sleep(50);
        assertEquals("the quiz giver's scene", 8, ((Integer) Harness.get(StoryScene.class, "lookupId")).intValue());
    }

    static byte[] record() throws Throwable {
        return (byte[]) Harness.call(GameCanvas.class, "readRecordStore", new Class[] {String.class}, "AroundTheWorld");
    }
}
