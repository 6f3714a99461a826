/*
 * Drives tap-to-walk through Actor on a small map of 40-px tiles. walk turns the rows into wall
 * cells of map layer 3, spawns a lead, a follower and a kind-65 actor set as the selected button,
 * and sets the pointer on tile 4,2. It then steps Actor.updateAll for 200 frames, checking after
 * each frame that neither walker stands on a wall. fullWall's wall column blocks every row, so it
 * expects no path and the lead still at 0,2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tap to walk: the lead and its follower walk a path around a wall through Actor.updatePath and updateAll. */
public class ActorPathTest {

    @Test
    public void leadAndFollowerWalkAroundAWall() throws Throwable {
        Harness.run("Host", ActorPathTest.class, "aroundWall");
    }

    @Test
    public void noPathThroughAFullWall() throws Throwable {
        Harness.run("Host", ActorPathTest.class, "fullWall");
    }

    static void aroundWall() {
        Actor[] a = walk(new String[] {"......", "..#...", "..#...", "..#...", "......"});
        assertEquals(4, tile(a[0].posX));
        assertEquals(2, tile(a[0].posY));
        assertTrue("the follower came round the wall too", tile(a[1].posX) > 2);
    }

    static void fullWall() {
        Actor[] a = walk(new String[] {"..#...", "..#...", "..#...", "..#...", "..#..."});
        assertTrue(Actor.pathNodes <= 0);
        assertEquals(0, tile(a[0].posX));
        assertEquals(2, tile(a[0].posY));
    }

    /** Lead at tile 0,2 and follower at 0,3 on a map of 40-px tiles ('#' = wall); a tap on tile 4,2; 200 frames. */
    static Actor[] walk(String[] rows) {
        int w = rows[0].length(), h = rows.length;
        short[] cells = new short[w * h];
        for (int i = 0; i < w * h; i++)
            cells[i] = (short) (rows[i / w].charAt(i % w) == '#' ? 1 : 0);
        Actor.removeAll();
        // Header is columns, rows, tile width, tile height and tile sheet 0; setLayer keeps them
        // in mapDims[3][2..6].
        Animation.setLayer(3, new short[][] {{(short) w, (short) h, 40, 40, 0}, cells});
        Actor.initPathing();
        short[][] seqs = new short[9][];
        // Row 0 defines one frame, 0, with offset 0,0 and size 1x1; rows 1..8 each show frame 0
        // for 100 ms.
        seqs[0] = new short[] {0, 0, 1, 1};
        for (int i = 1; i < 9; i++)
            seqs[i] = new short[] {0, 100};
        GameCanvas.spriteSheets = new SpriteSheet[130];
        for (int i = 0; i < 130; i++)
            GameCanvas.spriteSheets[i] = new SpriteSheet(seqs);
        GameCanvas.currentChapter = 0; // chapter 1, world 1 (world 0 keeps the follower off the lead's trail)
        Actor lead = spawn(55, 0, 2), follower = spawn(56, 0, 3);
        GameCanvas.buttonSelected = spawn(65, 5, 0);
        GameCanvas.cameraX = GameCanvas.cameraY = 0;
        // With the camera at 0,0, pixel 180,100 is the centre of tile 4,2.
        GameCanvas.pointerX = 4 * 40 + 20;
        GameCanvas.pointerY = 2 * 40 + 20;
        assertTrue(Actor.updatePath());
        for (int f = 0; f < 200; f++) {
            Actor.updateAll();
            assertEquals('.', rows[tile(lead.posY)].charAt(tile(lead.posX)));
            assertEquals('.', rows[tile(follower.posY)].charAt(tile(follower.posX)));
        }
        return new Actor[] {lead, follower};
    }

    static Actor spawn(int kind, int tx, int ty) {
        // Places the actor at the tile's centre pixel, so tile 0,2 gives 20,100.
        return Actor.create(kind, 1, new int[] {kind, kind, tx * 40 + 20, ty * 40 + 20, 0, 3});
    }

    static int tile(int fixed) {
        // Positions carry 8 fraction bits: 25600 >> 8 = 100, and 100 / 40 = tile 2.
        return (fixed >> 8) / 40;
    }
}
