import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** /DIALOG scenes run through startScene/tick (and the draw pass updateScene) as screen 103 does. */
public class StorySceneTest {

    @Test
    public void yesNoSceneRunsToItsEndAndTakesTheChoice() throws Throwable {
        Harness.run("Host", StorySceneTest.class, "yesNo");
    }

    @Test
    public void quizRewardCapsCoinsAt999() throws Throwable {
        Harness.run("Host", StorySceneTest.class, "quizReward");
    }

    private static boolean ready;

    /** The canvas state a scene needs: key slots, text slots 0-2, sheets, /DIALOG, the lead. */
    static void setup() throws Throwable {
        if (ready)
            return;
        ready = true;
        Harness.set(GameCanvas.class, "keyState", new byte[24]);
        Harness.set(GameCanvas.class, "keyStateTimers", new byte[24]);
        Harness.set(GameCanvas.class, "touchZones", new java.util.Vector());
        for (int slot = 0; slot < 3; slot++)
            Harness.call(GameCanvas.class, "loadTextSlot", new Class[] {String.class, int.class}, "/RU", Integer.valueOf(slot));
        GameCanvas.spriteSheets = new SpriteSheet[128];
        GameCanvas.setResourcePath("/2");
        for (int font = 0; font < 3; font++) {
            GameCanvas.spriteSheets[121 + font] = GameCanvas.loadSpriteSheet(font, 1, true, false);
            GameCanvas.spriteSheets[121 + font].setData((short[]) Harness.call(GameCanvas.class, "readObject", new Class[] {int.class}, Integer.valueOf(3)));
        }
        GameCanvas.setResourcePath("/4");
        GameCanvas.spriteSheets[119] = GameCanvas.loadSpriteSheet(3, 1, true, false);
        GameCanvas.setResourcePath("/7");
        int[] sheets = {0, 3, 4, 31, 76}; // frames, the two portraits, the quiz's pointer and boxes
        for (int i = 0; i < sheets.length; i++)
            GameCanvas.spriteSheets[sheets[i]] = GameCanvas.loadSpriteSheet(sheets[i], 1, true, false);
        GameCanvas.closeResourceAndGc();
        StoryScene.loadScript();
        GameCanvas.screenGraphics = Image.createImage(240, 320).getGraphics();
        GameCanvas.frameDelta = 100;
        GameCanvas.buttonSelected = new Actor();
        GameCanvas.activeUnit = new Actor();
        GameCanvas.activeUnit.sprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
        Actor.playerActor = new Actor();
    }

    /** One frame of screen 103 with key slot key released (-1: none). */
    static void frame(int key) throws Exception {
        byte[] keys = (byte[]) Harness.get(GameCanvas.class, "keyState");
        java.util.Arrays.fill(keys, (byte) 0);
        if (key >= 0)
            keys[key] = -1;
        StoryScene.tick();
        while (StoryScene.waiting)
            StoryScene.tick();
        if (GameCanvas.screenId == 103)
            StoryScene.updateScene();
    }

    static int command() {
        return StoryScene.commandTable[StoryScene.scriptIndex * 3];
    }

    /** The scene's entity as the canvas sets it: data[17] no chapter change, data[18] no "no" entity. */
    static Actor entity(int kind) {
        Actor a = new Actor();
        a.kind = kind;
        a.data = new int[19];
        a.data[17] = a.data[18] = -1;
        return a;
    }

    static void yesNo() throws Throwable {
        setup();
        Actor source = entity(0); // what the "yes" starts
        source.spawnId = 1;
        source.flags = 2;
        GameCanvas.entityList = new Actor[] {source};
        GameCanvas.entityListSize = 1;
        GameCanvas.setState(103);
        StoryScene.startScene(1, 1, -1); // scene 1: two lines, then the yes/no line
        StoryScene.currentEntity = entity(105);
        for (int i = 0; i < 40 && command() != 108; i++)
            frame(i % 2 == 0 ? 11 : -1);
        assertEquals("reached the yes/no line", 108, command());
        assertEquals(2, StoryScene.scriptIndex);
        for (int i = 0; i < 2 && !StoryScene.flagSide; i++)
            frame(12); // left/right between "yes" and "no"
        assertTrue("yes", StoryScene.flagSide);
        frame(11); // take it
        frame(-1);
        assertNull("scene ended", StoryScene.commandTable);
        assertEquals(101, GameCanvas.screenId);
        assertEquals("yes starts the source", 0, source.flags & 2);
    }

    static void quizReward() throws Throwable {
        setup();
        Actor giver = entity(106);
        giver.data[13] = 5; // reward, minus data[14] per failed try
        giver.data[14] = 1;
        Stats.score = 997;
        GameCanvas.setState(103);
        StoryScene.startScene(8, -1, -1); // scene 8: a line, then the quiz (answer 1 is right)
        StoryScene.currentEntity = giver;
        for (int i = 0; i < 40 && command() != 107; i++)
            frame(i % 2 == 0 ? 11 : -1);
        assertEquals("reached the quiz", 107, command());
        frame(12); // into the answers
        frame(11); // answer 1
        assertEquals(2, StoryScene.choiceState);
        assertEquals(999, Stats.score);
        assertEquals("Reward: 5", GameCanvas.storyText);
    }
}
