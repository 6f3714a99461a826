/**
 * Holds every on-map actor (player, following leader, pushers, tap targets, trigger zones, effect
 * and marker sprites) and drives them one tick at a time. Each sprite lives in one of five doubly
 * linked lists in layerHeads, kept in ascending sort-key order, so updateAll and updateLayer both
 * walk the lists from head to tail and the later entries are drawn on top. Positions are fixed
 * point with 8 fractional bits, and the collision grid uses 30-pixel tiles. A tap or touch can
 * start a path search (tryStartPath or the type 105/106 handlers), and case 55 then walks the
 * player through the waypoints via updatePathing. initPathfinding must run first because it
 * creates the pathfinder and the tile arrays that all path code shares.
 */
final class Sprite {

    /**
     * Heads of the five lane lists; each list is sorted by computeSortKey with the smallest key
     * first, and a lane index stored in Sprite.lane picks the list.
     */
    static Sprite[] layerHeads = new Sprite[5];

    private static int spawnCounter = 0;

    static Sprite leader;

    /**
     * Fixed-point point where the player's current straight move ends; case 55 state 1 stops or
     * turns once the player reaches or passes it along its velocity.
     */
    private static int moveAnchorX;
    private static int moveAnchorY;
    /**
     * Cycles through 41..53 in case 55 each time a walk starts, and the new value is passed to
     * GameCanvas.setState2.
     */
    static int cursorFrame;

    /**
     * Counts ticks for type 110: set to 1 on the save hit, then raised each tick on frame 38 until
     * it reaches 10 and the sprite is removed.
     */
    private static int hitCount = 0;

    /**
     * Row-major copy of collision layer 3 (index y * width + x) that is handed to the pathfinder;
     * it is only refreshed by initPathfinding, so cells changed later by setCell are not in it.
     */
    private static byte[] mapCells;

    /**
     * Goal tile {x, y} for the next search; findPathStep and findFreeTile both write it, and -1
     * means unset.
     */
    private static int[] targetTile;

    /**
     * Trigger sprite the player is walking to; while set, case 55 may end the walk early at lockY
     * for side-facing triggers.
     */
    private static Sprite chaser;

    private static int pathSeed;
    private static int pathWidth;
    private static int pathHeight;
    private static int pathPenalty;
    private static int pathSpread;

    /**
     * Walk status: -1 idle, 0 while a search is being set up, and above 0 the waypoint count from
     * pathfinder.nextStep that case 55 consumes.
     */
    public static int pathLength;

    /**
     * State value that makes a type 106 zone enter the scene in params[9] and leave
     * SceneController.currentEntity unchanged.
     */
    public static int idleState = -1;

    /**
     * Sort priority stored in the top bits of the sort key (0, 50 or 100 from create); separate
     * from lane, which picks the list.
     */
    private int layer;

    /**
     * Partner sprite: the type 300 effect a trigger spawned, or the type 301 edge marker of a type
     * 53; for 91/300 pairs the link is set both ways.
     */
    private Sprite attached;

    /**
     * Neighbours in the lane list; unlink sets both to null and lane to -1.
     */
    Sprite nextInLane;
    Sprite prevInLane;
    int lane = -1;

    int type;
    int serial;
    int posX;
    int posY;

    /**
     * Bit set tested with hasFlag: bits 2 and 4 make draw skip the animation, and bit 2 also makes
     * most update cases skip the sprite.
     */
    int flags;
    /**
     * Per-sprite data from create: [1] serial, [2] and [3] start pixels, [4] initial flags, [5]
     * initial animation, with later slots read differently by each type.
     */
    int[] params;

    Animator animation;

    /**
     * Alpha for startFade/stepFade, running 0..255 while fading is true.
     */
    private int fadeAlpha;
    private boolean fading;

    /**
     * Accepts the target tile if its collision cell is 0, otherwise moves it to the first free
     * neighbour, tried in the order +x, -x, +y, -y. Returns true when a walk is needed and false
     * when every candidate is blocked or the chosen tile equals the player's tile. For example a
     * blocked target (4, 6) with a free (5, 6) becomes (5, 6) and returns true unless the player
     * stands on (5, 6).
     */
    private static boolean findPathStep() {
        if (Animator.getCell(3, targetTile[0], targetTile[1]) == 0) {
            if (playerTile[0] == targetTile[0] && playerTile[1] == targetTile[1]) {
                return false;
            }
            return true;
        }
        if (Animator.getCell(3, targetTile[0] + 1, targetTile[1]) == 0) {
            targetTile[0]++;
            if (playerTile[0] == targetTile[0] && playerTile[1] == targetTile[1]) {
                return false;
            }
            return true;
        }
        if (Animator.getCell(3, targetTile[0] - 1, targetTile[1]) == 0) {
            targetTile[0]--;
            if (playerTile[0] == targetTile[0] && playerTile[1] == targetTile[1]) {
                return false;
            }
            return true;
        }
        if (Animator.getCell(3, targetTile[0], targetTile[1] + 1) == 0) {
            targetTile[1]++;
            if (playerTile[0] == targetTile[0] && playerTile[1] == targetTile[1]) {
                return false;
            }
            return true;
        }
        if (Animator.getCell(3, targetTile[0], targetTile[1] - 1) == 0) {
            targetTile[1]--;
            if (playerTile[0] == targetTile[0] && playerTile[1] == targetTile[1]) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Snapshots the collision layer and resets the pathfinder state.
    static void initPathfinding() {
        // Creates the shared path state; it must run before tryStartPath or any touch path search,
        // which use pathfinder, playerTile and targetTile without checks.
        int width = Animator.getWidth(3);
        int height = Animator.getHeight(3);
        int index = 0;
        mapCells = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mapCells[index++] = (byte) Animator.getCell(3, x, y);
            }
        }
        // Both tile arrays start at {-1, -1}, meaning no tile chosen yet.
        playerTile = new int[2];
        targetTile = new int[2];
        playerTile[0] = -1;
        playerTile[1] = -1;
        targetTile[0] = -1;
        targetTile[1] = -1;
        // Tuning values handed unchanged to pathfinder.init on every search.
        pathSeed = 0;
        pathWidth = 10;
        pathHeight = 10;
        pathPenalty = 5;
        pathSpread = 4;
        pathLength = -1;
        pathfinder = new Pathfinder();
    }

    /**
     * Starts a walk from the player's tile to the tile under the view point: tile = pixel / 30, so
     * a view point at (95, 200) gives tile (3, 6). Returns true after a search, with pathLength
     * set from the pathfinder and lockX/lockY set to the exact view point so the last leg ends
     * there rather than on the tile centre.
     */
    static boolean tryStartPath() {
        playerTile[0] = (GameCanvas.player.posX >> 8) / 30;
        playerTile[1] = (GameCanvas.player.posY >> 8) / 30;

        targetTile[0] = GameCanvas.getViewX() / 30;
        targetTile[1] = GameCanvas.getViewY() / 30;

        pathLength = 0;
        // Clearing chaser stops case 55 from cutting this walk short at lockY.
        chaser = null;

        if (findPathStep()) {
            // The search works on the mapCells snapshot, not on the live layer.
            pathfinder.init(Animator.getWidth(3), Animator.getHeight(3), mapCells, pathWidth, pathHeight, pathPenalty, pathSpread);
            pathfinder.search(playerTile[0], playerTile[1], 0, targetTile[0], targetTile[1]);

            pathLength = pathfinder.nextStep();

            // The view point is in pixels, so shifting by 8 turns it into the fixed-point form
            // compared with player positions.
            lockX = GameCanvas.getViewX() << 8;
            lockY = GameCanvas.getViewY() << 8;
            return true;
        }
        return false;
    }

    private static int[] playerTile;

    /**
     * True only while GameCanvas.hasBoots is set and the point (offsetX, offsetY) lies strictly
     * inside the rectangle; points on an edge do not count.
     */
    static boolean isTouchInRect(int x, int y, int w, int h) {
        if (GameCanvas.hasBoots) {
        } else {
            return false;
        }
        if (GameCanvas.offsetX > x && GameCanvas.offsetX < x + w) {
            if (GameCanvas.offsetY > y && GameCanvas.offsetY < y + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests a fixed region rather than its arguments: canInteract must be set, pressX must lie
     * strictly between 575 and 660, and hintCount strictly between 0 and 67. The same 575..660 by
     * 0..67 area is excluded from taps in case 105.
     */
    static boolean isHelpButtonTouched(int x, int y, int w, int h) {
        if (!GameCanvas.canInteract) {
            return false;
        }
        if (GameCanvas.pressX > 575 && GameCanvas.pressX < 660) {
            if (GameCanvas.hintCount > 0 && GameCanvas.hintCount < 67) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same strict rectangle test as isTouchInRect but gated on canInteract instead of hasBoots;
     * the update code uses it only to raise needsRedraw.
     */
    static boolean isTouchInRectIfActive(int x, int y, int w, int h) {
        if (!GameCanvas.canInteract) {
            return false;
        }
        if (GameCanvas.offsetX > x && GameCanvas.offsetX < x + w) {
            if (GameCanvas.offsetY > y && GameCanvas.offsetY < y + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same strict rectangle test, gated on GameCanvas.hasBow.
     */
    static boolean isTouchInRectAlt(int x, int y, int w, int h) {
        if (GameCanvas.hasBow) {
        } else {
            return false;
        }
        if (GameCanvas.offsetX > x && GameCanvas.offsetX < x + w) {
            if (GameCanvas.offsetY > y && GameCanvas.offsetY < y + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the player's pixel position against the rectangle with inclusive edges, so a player at
     * exactly x + w still counts; false when there is no player.
     */
    private static boolean isPlayerInRect(int x, int y, int w, int h) {
        if (GameCanvas.player == null) {
            return false;
        }
        int px = GameCanvas.player.posX >> 8;
        int py = GameCanvas.player.posY >> 8;
        if (px >= x && px <= x + w && py >= y && py <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * Maps an idle animation index to a direction code: index % 4 of 0 gives 192, 1 gives 256, 2
     * gives 64 and 3 gives 128. This is the inverse of setDirection with speed 0, where walk
     * frames 4..7 drop to idle frames 0..3.
     */
    static int directionFromIndex(int index) {
        if (index % 4 == 3) {
            return 128;
        }
        if (index % 4 == 1) {
            return 256;
        }
        if (index % 4 == 0) {
            return 192;
        }
        return 64;
    }

    /**
     * Last five player positions and directions, newest in slot 0; the leader copies slot 2, so it
     * trails two moves behind.
     */
    static int[] historyX = new int[5];

    static int[] historyY = new int[5];

    static int[] historyDir = new int[5];

    /**
     * Last type 53 sprite that started the off-screen camera move in updateAi.
     */
    static Sprite lastHit;

    static int lastTick;

    /**
     * Set when a type 110 sprite saves; it decides whether frame 38 ends the sprite at once or
     * counts hitCount to 10, and draw shows a label while it is set.
     */
    static boolean fleeing = false;

    /**
     * Exact fixed-point end point of the final path leg, used as the anchor when pathStep reaches
     * 0.
     */
    private static int lockX;
    private static int lockY;

    /**
     * Per-type state: for the player 0 is idle and 1 is walking a path; type 91 uses 0..4; type
     * 105 uses 1 while its effect sprite runs.
     */
    int state;

    /**
     * Screen pixels from updateScreenPos; trigger types 101..108 start with their raw data
     * coordinates until the first draw.
     */
    private int screenX;
    int screenY;

    /**
     * Position before the last move; a type 91 in state 4 keeps its saved velocity here instead.
     */
    int prevX;
    int prevY;

    int velX;
    int velY;

    /**
     * Tick counter reused by each type for its own timers.
     */
    int stepCount;

    /**
     * Player heading code shared by the path and trigger code: 128 is +x, 256 is -x, 192 is -y and
     * 64 is +y.
     */
    static int direction;

    /**
     * Key the sprite was sorted under; resortLayer compares it to the current key to find sprites
     * that must move.
     */
    private int lastSortKey;

    /**
     * Index of the current waypoint; it counts down toward 0, the last waypoint.
     */
    static int pathStep;
    private static Pathfinder pathfinder;

    int fadeStep;

    private int fadeSteps;

    /**
     * Trigger or sprite linked to this one: the companion set by 105/106, or the lamp sprite a 105
     * animates through params[5], +1 and +2.
     */
    private Sprite lastToucher;

    /**
     * Leader heading, copied from history or set when a trigger turns the player.
     */
    static int facing;
    /**
     * 1 when the last player move took the player farther from the leader and more than one tile
     * away, which makes the leader follow that tick.
     */
    static int nearGoal;

    /**
     * Set whenever a touch or hover changes what should appear, for the canvas to read.
     */
    static boolean needsRedraw;

    /**
     * Runs one tick for every sprite in lanes 0..4. The next link is saved before the switch
     * because several cases unlink or remove the current sprite, which clears its nextInLane.
     */
    static void updateAll() {
        for (int layer = 0; layer < 5; ++layer) {
            Sprite s = layerHeads[layer];
            while (s != null) {
                Sprite next = s.nextInLane;
                switch (s.type) {
                    // Sprites with an unknown type become -1 in create and are dropped from their
                    // lane here on the first tick.
                    case -1: {
                        s.unlink();
                        break;
                    }
                    case 53: {
                        s.updateAi();
                        break;
                    }
                    case 54: {
                        // Two-phase idle: when the once-played frame 37 ends, loop frame 1 for
                        // serial % 8 * 10 ticks, counting down in velX, then play 37 again. A
                        // serial of 13 gives 5 * 10 = 50 ticks; a serial that is a multiple of 8
                        // gives 0, so 37 restarts on the next tick.
                        if (s.animation.getFrame() == 37 && s.animation.isFinished()) {
                            s.animation.play(1, -1);
                            s.velX = s.serial % 8 * 10;
                        }
                        if (s.animation.getFrame() == 1) {
                            s.velX--;
                            if (s.velX <= 0) {
                                s.animation.play(37, 1);
                            }
                        }
                        break;
                    }
                    case 55: {
                        switch (s.state) {
                            case 0: {
                                // A finished search starts the walk at the second-to-last waypoint
                                // and counts down to index 0, whose anchor is the exact lock
                                // point.
                                if (pathLength > 0) {
                                    s.state = 1;
                                    pathStep = pathLength - 2;
                                    if (pathStep >= 0) {
                                        // true keeps the player where it stands, because there is
                                        // no earlier anchor to snap back to.
                                        updatePathing(true);
                                        if (GameCanvas.mapId >= 41 && GameCanvas.mapId <= 53 && GameCanvas.isStoreBusy()) {
                                            break;
                                        }
                                        // Wraps after 53, so the sequence is 41, 42, ... 53, 41.
                                        if (++cursorFrame > 53) {
                                            cursorFrame = 41;
                                        }
                                        if (GameCanvas.mapId >= 3 && GameCanvas.mapId <= 7 && GameCanvas.isStoreBusy()) {
                                            break;
                                        }
                                        GameCanvas.setState2(cursorFrame);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // done means the player reached or passed moveAnchor along its
                                // velocity; forced means a side-facing trigger (params[15] bit 4
                                // or 8) stops the walk at lockY once fewer than two waypoints
                                // remain.
                                boolean done = false;
                                boolean forced = false;
                                if (s.velX < 0 && s.posX <= moveAnchorX) {
                                    done = true;
                                } else if (s.velX > 0 && s.posX >= moveAnchorX) {
                                    done = true;
                                } else if (s.velY < 0) {
                                    if (s.posY <= moveAnchorY) {
                                        done = true;
                                    }
                                    if (chaser != null && s.posY <= lockY) {
                                        if (pathStep < 2 && ((chaser.params[15] & 4) != 0 || (chaser.params[15] & 8) != 0)) {
                                            s.posY = lockY;
                                            forced = true;
                                        }
                                    }
                                } else if (s.velY > 0) {
                                    if (s.posY >= moveAnchorY) {
                                        done = true;
                                    }
                                    if (chaser != null && pathStep < 2) {
                                        if (s.posY >= lockY && ((chaser.params[15] & 4) != 0 || (chaser.params[15] & 8) != 0)) {
                                            s.posY = lockY;
                                            forced = true;
                                        }
                                    }
                                }
                                if (done || forced) {
                                    // A normal arrival turns toward the next waypoint; a forced
                                    // stop or running past index 0 ends the walk.
                                    pathStep--;
                                    if (pathStep >= 0 && !forced) {
                                        updatePathing(false);
                                        break;
                                    }
                                    chaser = null;
                                    s.state = 0;
                                    // Speed 0 switches the player to the idle frame for the
                                    // current heading.
                                    s.setDirection(direction, 0);
                                    if (pathLength > 1) {
                                        // Hides the destination marker shown while walking;
                                        // one-step paths never showed it.
                                        GameCanvas.enemySprite.setFlag(4);
                                    }
                                    pathLength = -1;
                                    pathStep = 0;
                                } else if (pathLength > 1) {
                                    // Keeps the marker on the centre of waypoint 0, the
                                    // destination tile: tile 4 gives 4 * 30 + 15 = 135 pixels, or
                                    // 34560 in fixed point.
                                    GameCanvas.enemySprite.posX = pathfinder.tileX(0) * 30 + 15 << 8;
                                    GameCanvas.enemySprite.posY = pathfinder.tileY(0) * 30 + 15 << 8;
                                    GameCanvas.enemySprite.animation.play(17, -1);
                                    GameCanvas.enemySprite.clearFlag(4);
                                }
                                break;
                            }
                        }
                        if (s.velX == 0 && s.velY == 0) {
                            s.state = 0;
                        }
                        if (s.state != 0) {
                            // Checks the tile the next step would land in against the live layer,
                            // so cells marked 100 by other sprites block the move even though the
                            // path search did not see them.
                            int tileX = (s.posX + s.velX >> 8) / 30;
                            int tileY = (s.posY + s.velY >> 8) / 30;
                            boolean passable = false;
                            if (tileY >= 0 && tileY < Animator.getHeight(3) && tileX >= 0 && tileX < Animator.getWidth(3)) {
                                passable = Animator.getCell(3, tileX, tileY) == 0;
                            }
                            if (passable) {
                                s.prevX = s.posX;
                                s.prevY = s.posY;
                                s.posX += s.velX;
                                s.posY += s.velY;
                                // Moving along x snaps y to the tile centre and vice versa, so
                                // rounding cannot drift the player off the grid line.
                                if (s.velX != 0) {
                                    s.posY = snapToTile(s.posY, false);
                                } else {
                                    s.posX = snapToTile(s.posX, false);
                                }
                                // Shifts the five-slot history down by one before storing the new
                                // position in slot 0.
                                for (int i = 4; i > 0; --i) {
                                    historyX[i] = historyX[i - 1];
                                    historyY[i] = historyY[i - 1];
                                    historyDir[i] = historyDir[i - 1];
                                }
                                historyX[0] = s.posX;
                                historyY[0] = s.posY;
                                historyDir[0] = direction;
                                // Distances are in squared pixels, so 900 means more than one
                                // 30-pixel tile; the leader only moves when the player stepped
                                // away from it and is over a tile off.
                                if (distanceSquared(s.prevX, s.prevY, leader.posX, leader.posY) < distanceSquared(s.posX, s.posY, leader.posX, leader.posY) && distanceSquared(s.posX, s.posY, leader.posX, leader.posY) > 900) {
                                    nearGoal = 1;
                                } else {
                                    nearGoal = 0;
                                }
                            } else {
                                // A blocked step cancels the walk and hides the destination
                                // marker.
                                s.velX = 0;
                                s.velY = 0;
                                s.state = 0;
                                s.setDirection(direction, 0);
                                pathLength = -1;
                                pathStep = 0;
                                GameCanvas.enemySprite.setFlag(4);
                            }
                        } else {
                            nearGoal = 0;
                        }
                        // the leader trails the player along the recorded positions
                        if (!leader.hasFlag(4096)) {
                            if (nearGoal == 1) {
                                // Slot 2 holds the player's position from two moves earlier.
                                leader.posX = historyX[2];
                                leader.posY = historyY[2];
                                facing = historyDir[2];
                                // The leader's position is set directly; the speed only picks its
                                // walking animation.
                                leader.setDirection(facing, 3840);
                            } else {
                                leader.setDirection(facing, 0);
                            }
                        }
                        break;
                    }
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64: {
                        // Each tick the tile under the sprite is set to 100 in the live collision
                        // layer if it was 0 or 1, and the tile just left is reset from 100 to 0.
                        // That makes the sprite block the player's step check. setCell is given
                        // pixel coordinates while getCell is given tile coordinates.
                        int tileX = (s.posX >> 8) / 30;
                        int tileY = (s.posY >> 8) / 30;
                        int prevTileX = (s.prevX >> 8) / 30;
                        int prevTileY = (s.prevY >> 8) / 30;
                        if (tileY >= 0 && tileY < Animator.getHeight(3) && tileX >= 0 && tileX < Animator.getWidth(3)) {
                            int cell;
                            if ((cell = Animator.getCell(3, tileX, tileY)) == 0 || cell == 1) {
                                Animator.setCell(3, s.posX >> 8, s.posY >> 8, 100, -1);
                            }
                            if (tileX != prevTileX || tileY != prevTileY) {
                                int prevCell;
                                if ((prevCell = Animator.getCell(3, prevTileX, prevTileY)) == 100) {
                                    Animator.setCell(3, s.prevX >> 8, s.prevY >> 8, 0, -1);
                                }
                            }
                            // An inactive sprite (bit 2) releases its tile and keeps its old
                            // prevX/prevY.
                            if (s.hasFlag(2)) {
                                int cell2;
                                if ((cell2 = Animator.getCell(3, tileX, tileY)) == 100) {
                                    Animator.setCell(3, s.posX >> 8, s.posY >> 8, 0, -1);
                                }
                                break;
                            }
                            s.prevX = s.posX;
                            s.prevY = s.posY;
                            break;
                        }
                        break;
                    }
                    // Shuttle sprite: a tap spawns a type 300 effect and marks it taken (4096);
                    // otherwise, while the player stands in its rectangle, it moves to params[17],
                    // params[18] and back.
                    case 91: {
                        if (s.hasFlag(2)) {
                            break;
                        }
                        if (isTouchInRectIfActive(s.screenX + s.params[6], s.screenY + s.params[7], s.params[8], s.params[9])) {
                            needsRedraw = true;
                        }
                        // The 4096 check lets a tap claim the sprite only once; Stats.count stops
                        // at 999.
                        if (isTouchInRect(s.screenX + s.params[6], s.screenY + s.params[7], s.params[8], s.params[9]) && !s.hasFlag(4096)) {
                            s.setFlag(4096);
                            s.attached = GameCanvas.addSprite(300, 0, s.posX, s.posY);
                            s.attached.animation.play(1, 1);
                            s.attached.attached = s;
                            if (Stats.count < 999) {
                                Stats.count++;
                            }
                            needsRedraw = true;
                        }
                        if (s.state == 0) {
                            // A taken sprite waits for its effect to hide itself (bit 4), then
                            // both are removed.
                            if (s.hasFlag(4096)) {
                                if (s.attached.hasFlag(4)) {
                                    GameCanvas.removeSprite(s.attached);
                                    GameCanvas.removeSprite(s);
                                }
                                break;
                            }
                            boolean inside;
                            if (inside = isPlayerInRect((s.posX >> 8) + s.params[10], (s.posY >> 8) + s.params[11], s.params[12], s.params[13])) {
                                if (!s.hasFlag(2048)) {
                                    s.setFlag(2048);
                                    s.stepCount = 0;
                                }
                                // stepCount counts ticks spent in the rectangle since entering;
                                // the first launch waits params[14] ticks and later ones
                                // params[15] ticks, with 0 turning repeats off.
                                s.stepCount++;
                                if (!s.hasFlag(256)) {
                                    if (s.stepCount >= s.params[14]) {
                                        s.state = 1;
                                        // Pixel distance is divided by params[19] before shifting,
                                        // so the trip takes params[19] ticks at a whole-pixel
                                        // speed: from 100 to a target of 300 in 20 ticks gives 10
                                        // pixels per tick, 2560 in fixed point.
                                        s.velX = (s.params[17] - (s.posX >> 8)) / s.params[19] << 8;
                                        s.velY = (s.params[18] - (s.posY >> 8)) / s.params[19] << 8;
                                        s.stepCount = 0;
                                        s.faceMovement();
                                        s.setFlag(256);
                                    }
                                } else if (s.params[15] > 0 && s.stepCount >= s.params[15]) {
                                    s.state = 1;
                                    s.velX = (s.params[17] - (s.posX >> 8)) / s.params[19] << 8;
                                    s.velY = (s.params[18] - (s.posY >> 8)) / s.params[19] << 8;
                                    s.stepCount = 0;
                                    s.faceMovement();
                                }
                                if (s.state == 1) {
                                    GameCanvas.setState2(35);
                                }
                                break;
                            }
                            // Leaving the rectangle resets the entry mark and the first-launch
                            // mark.
                            s.clearFlag(2048);
                            s.clearFlag(256);
                            break;
                        } else if (s.state == 1) {
                            s.posX += s.velX;
                            s.posY += s.velY;
                            s.stepCount++;
                            // Bit 16384 tells the outbound leg (go to state 2) from the return leg
                            // (go back to state 0).
                            if (s.stepCount >= s.params[19]) {
                                s.animation.play(4, -1);
                                s.stepCount = 0;
                                if (!s.hasFlag(16384)) {
                                    s.state = 2;
                                    s.setFlag(16384);
                                } else {
                                    s.state = 0;
                                    s.clearFlag(16384);
                                }
                            }
                            break;
                        } else if (s.state == 2) {
                            if (s.hasFlag(4096)) {
                                if (s.attached.hasFlag(4)) {
                                    GameCanvas.removeSprite(s.attached);
                                    GameCanvas.removeSprite(s);
                                }
                                break;
                            }
                            s.stepCount++;
                            if (s.stepCount >= s.params[19]) {
                                s.stepCount = 0;
                                // params[16] of 1 reverses the velocity for a return trip; any
                                // other value teleports the sprite back to its start pixels.
                                if (s.params[16] == 1) {
                                    s.velX = -s.velX;
                                    s.velY = -s.velY;
                                    s.state = 1;
                                    s.faceMovement();
                                } else {
                                    s.posX = s.params[2] << 8;
                                    s.posY = s.params[3] << 8;
                                    s.state = 0;
                                }
                            }
                            if (s.state == 1) {
                                GameCanvas.setState2(35);
                            }
                            break;
                        } else if (s.state == 4) {
                            // Resumes the move once the game state is 101, restoring the velocity
                            // stored in prevX/prevY.
                            if (GameCanvas.gameState == 101) {
                                s.state = 1;
                                s.velX = s.prevX;
                                s.velY = s.prevY;
                                s.faceMovement();
                                break;
                            }
                        }
                        break;
                    }
                    case 102: {
                        if (s.hasFlag(2)) {
                            break;
                        }
                        // Zone that, when the player stands in it, links the sprites whose ids are
                        // in params[8] and params[9] through Stats.link with params[7] on every
                        // tick it stays inside.
                        if (isPlayerInRect(s.screenX, s.screenY, s.params[5], s.params[6])) {
                            Sprite src = GameCanvas.findSprite(s.params[8]);
                            Sprite dst = GameCanvas.findSprite(s.params[9]);
                            Stats.link(s.params[7], src, dst);
                            GameCanvas.changeStoreState(102);
                        }
                        break;
                    }
                    case 103: {
                        if (s.hasFlag(2)) {
                            break;
                        }
                        boolean flag = true;
                        // params[5] picks the condition: 0 always, 3 player inside the rectangle,
                        // 1 none of the positive ids in params[6..8] still exists, 2 and 4 every
                        // non-negative id's sprite has Stats flag bit 4 or bit 8 set for its
                        // params[7].
                        if (s.params[5] == 0) {
                            flag = true;
                        } else if (s.params[5] == 3) {
                            if (isPlayerInRect(s.posX >> 8, s.posY >> 8, s.params[13], s.params[14])) {
                                flag = true;
                            } else {
                                flag = false;
                            }
                        } else if (s.params[5] == 1) {
                            for (int i = 0; i < 3; ++i) {
                                int id;
                                Sprite sprite;
                                if (s.params[i + 6] > 0 && (sprite = GameCanvas.findSprite(id = s.params[i + 6])) != null) {
                                    flag = false;
                                    break;
                                }
                            }
                        } else if (s.params[5] == 2) {
                            for (int i = 0; i < 3; ++i) {
                                int id;
                                Sprite sprite;
                                int isActive;
                                if (s.params[i + 6] >= 0 && (isActive = Stats.getFlags((sprite = GameCanvas.findSprite(id = s.params[i + 6])).params[7]) & 4) == 0) {
                                    flag = false;
                                    break;
                                }
                            }
                        } else if (s.params[5] == 4) {
                            for (int i = 0; i < 3; ++i) {
                                int id;
                                Sprite sprite;
                                int isActive;
                                if (s.params[i + 6] >= 0 && (isActive = Stats.getFlags((sprite = GameCanvas.findSprite(id = s.params[i + 6])).params[7]) & 8) == 0) {
                                    flag = false;
                                    break;
                                }
                            }
                        }
                        if (flag) {
                            // params[12] picks the action on the ids in params[9..11]: 0 activates
                            // the ones that exist and starts a cinematic for each missing id, 2
                            // enters the scene stored in the params[9] sprite and removes that
                            // sprite, and any other value deactivates them.
                            if (s.params[12] == 0) {
                                for (int i = 0; i < 3; ++i) {
                                    int id;
                                    Sprite sprite;
                                    if ((sprite = GameCanvas.findSprite(id = s.params[i + 9])) == null) {
                                        GameCanvas.startCinematic(id);
                                        continue;
                                    }
                                    sprite.setPaused(true);
                                }
                            } else if (s.params[12] == 2) {
                                int id;
                                Sprite sprite;
                                if ((sprite = GameCanvas.findSprite(id = s.params[9])) != null) {
                                    GameCanvas.changeStoreState(103);
                                    SceneController.enterScene(sprite.params[7], sprite.params[8], sprite.params[16]);
                                    SceneController.currentEntity = sprite;
                                    sprite.setPaused(false);
                                    GameCanvas.removeSprite(sprite);
                                }
                            } else {
                                for (int i = 0; i < 3; ++i) {
                                    int id;
                                    Sprite sprite;
                                    if ((sprite = GameCanvas.findSprite(id = s.params[i + 9])) != null) {
                                        sprite.setPaused(false);
                                    }
                                }
                            }
                            // The zone removes itself after acting, so it fires at most once.
                            s.setPaused(false);
                            GameCanvas.removeSprite(s);
                        }
                        break;
                    }
                    case 105: {
                        Sprite sprite;
                        int isActive;
                        // The sprites named by params[9] and params[10] switch this zone on or off
                        // through Stats flag bit 4; when both qualify the second check wins
                        // because it runs last.
                        if (s.params[9] >= 0 && (sprite = GameCanvas.findSprite(s.params[9])) != null && ((isActive = Stats.getFlags(sprite.params[7])) & 4) != 0) {
                            s.setPaused(true);
                        }
                        if (s.params[10] >= 0 && (sprite = GameCanvas.findSprite(s.params[10])) != null && ((isActive = Stats.getFlags(sprite.params[7])) & 4) != 0) {
                            s.setPaused(false);
                        }
                        if (s.hasFlag(2)) {
                            break;
                        }
                        s.lastToucher = GameCanvas.findSprite(s.params[16]);
                        // Drives the linked sprite's three-frame cycle from params[5]: base starts
                        // base+1 unless a trigger is pending, and a finished base+2 returns to
                        // base.
                        if (s.lastToucher != null && s.lastToucher.type != 98 && s.lastToucher.type != 53) {
                            if (s.lastToucher.animation.getFrame() == s.lastToucher.params[5] && !s.hasFlag(16384)) {
                                s.lastToucher.animation.play(s.lastToucher.params[5] + 1, -1);
                            } else if (s.lastToucher.animation.getFrame() == s.lastToucher.params[5] + 2 && s.lastToucher.animation.isFinished()) {
                                s.lastToucher.animation.play(s.lastToucher.params[5], -1);
                            }
                        }
                        // State 1 means the spawned effect is still running; case 300 sets it back
                        // to 0.
                        if (s.state == 1) {
                            break;
                        }
                        if (s.hasFlag(4096)) {
                            break;
                        }
                        boolean touched = isTouchInRect(s.screenX, s.screenY, s.params[5], s.params[6]);
                        // Taps in the 575..660 by 0..67 corner never count as touching this zone.
                        if (isTouchInRect(575, 0, 85, 67)) {
                            touched = false;
                        }
                        if (isTouchInRectIfActive(s.screenX, s.screenY, s.params[5], s.params[6])) {
                            if (!s.hasFlag(4)) {
                                needsRedraw = true;
                            }
                        }
                        boolean inside = isPlayerInRect(s.posX >> 8, s.posY >> 8, s.params[5], s.params[6]);
                        boolean nearby = s.isPlayerInRange();
                        boolean trigger = false;
                        if (touched) {
                            if (!s.hasFlag(4)) {
                                needsRedraw = true;
                            }
                            // A tap triggers at once only when the player already stands inside
                            // and params[12] is 0; otherwise it sends the player walking to a free
                            // tile near the zone.
                            if (inside && s.params[12] == 0) {
                                trigger = true;
                            } else if (s.findFreeTile()) {
                                playerTile[0] = (GameCanvas.player.posX >> 8) / 30;
                                playerTile[1] = (GameCanvas.player.posY >> 8) / 30;
                                pathLength = 0;
                                if (findPathStep()) {
                                    pathfinder.init(Animator.getWidth(3), Animator.getHeight(3), mapCells, pathWidth, pathHeight, pathPenalty, pathSpread);
                                    pathfinder.search(playerTile[0], playerTile[1], 0, targetTile[0], targetTile[1]);
                                    pathLength = pathfinder.nextStep();
                                    // The walk ends at the zone's horizontal centre, two pixels
                                    // above its bottom edge; bit 8192 marks the zone as the walk's
                                    // goal, and the tick ends here.
                                    lockX = (s.posX >> 8) + s.params[5] / 2 << 8;
                                    lockY = (s.posY >> 8) + s.params[6] - 2 << 8;
                                    chaser = s;
                                    s.setFlag(8192);
                                    break;
                                }
                            }
                        }
                        // The companion sprite named by params[14] plays 31 to appear when the
                        // player comes in range and 32 when the player leaves; draw hides a type
                        // 53 after 32 finishes.
                        if (s.params[14] > 0 && (sprite = GameCanvas.findSprite(s.params[14])) != null) {
                            sprite.lastToucher = s;
                            if (sprite.hasFlag(4) && nearby) {
                                sprite.animation.play(31, 1);
                                sprite.clearFlag(4);
                            } else if (!nearby && sprite.animation.getFrame() != 32) {
                                sprite.animation.play(32, 1);
                            }
                        }
                        if (s.hasFlag(8192)) {
                            // While walking to the zone, it triggers on entering the rectangle or
                            // when the player is in range and has stopped (state 0).
                            if (!s.hasFlag(2048) && inside || nearby && GameCanvas.player.state == 0) {
                                trigger = true;
                                resetPlayerState();
                            }
                            if (inside) {
                                s.setFlag(2048);
                            } else {
                                s.clearFlag(2048);
                            }
                        } else if (inside) {
                            if (!s.hasFlag(2048) && (s.params[12] == 0 || s.params[12] == 2)) {
                                trigger = true;
                                resetPlayerState();
                                s.setFlag(2048);
                            }
                        } else {
                            s.clearFlag(2048);
                        }
                        // Bit 256 can be set on the zone to force its scene to start; it is
                        // cleared right away so this runs once.
                        if ((s.flags & 256) != 0) {
                            GameCanvas.changeStoreState(103);
                            SceneController.enterScene(s.params[7], s.params[8], s.params[16]);
                            SceneController.currentEntity = s;
                            s.flags &= -257;
                            break;
                        }
                        if (touched && nearby) {
                            trigger = true;
                        }
                        // First phase of a trigger: turn the player and leader to face the side
                        // given by params[15], set 16384, and start any effect from params[13].
                        if (trigger && !s.hasFlag(16384)) {
                            if ((s.params[15] & 1) != 0) {
                                GameCanvas.player.animation.play(0, -1);
                                direction = 192;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(0, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 2) != 0) {
                                GameCanvas.player.animation.play(2, -1);
                                direction = 64;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(2, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 4) != 0) {
                                GameCanvas.player.animation.play(3, -1);
                                direction = 128;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(3, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 8) != 0) {
                                GameCanvas.player.animation.play(1, -1);
                                direction = 256;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(1, -1);
                                    facing = direction;
                                }
                            }
                            s.setFlag(16384);
                            if (s.params[13] > 0) {
                                // Effects start at the zone's top centre converted back to world
                                // pixels, and state 1 holds the zone until the effect ends.
                                int x = s.screenX + s.params[5] / 2 + GameCanvas.cameraX2 << 8;
                                int y = s.screenY + GameCanvas.cameraY2 << 8;
                                if (s.params[13] == 1) {
                                    s.attached = GameCanvas.addSprite(300, 0, x, y);
                                    s.attached.animation.play(2, 1);
                                    s.attached.attached = s;
                                    s.state = 1;
                                } else if (s.params[13] == 2) {
                                    s.attached = GameCanvas.addSprite(300, 31, x, y);
                                    s.attached.animation.play(2, 1);
                                    s.attached.attached = s;
                                    s.state = 1;
                                } else if (s.params[13] == 3) {
                                    s.attached = GameCanvas.addSprite(300, 72, x, y);
                                    s.attached.animation.play(3, -1);
                                    s.attached.attached = s;
                                    s.state = 1;
                                    // Type 3 flies to the view's top-right corner in 15 ticks:
                                    // velocity is the fixed-point distance divided by 15.
                                    s.attached.velX = ((GameCanvas.cameraX2 + 640 << 8) - s.attached.posX) / 15;
                                    s.attached.velY = ((GameCanvas.cameraY2 << 8) - s.attached.posY) / 15;
                                    GameCanvas.setState2(24);
                                }
                            }
                            if (s.lastToucher != null && s.lastToucher.type != 98) {
                                if (s.lastToucher.animation.getFrame() == s.lastToucher.params[5] + 1) {
                                    s.lastToucher.animation.play(s.lastToucher.params[5] + 2, 1);
                                }
                            }
                        }
                        // With a linked sprite, the scene starts only once its cycle is back on
                        // the base frame, after the base+2 animation opened by the first phase has
                        // finished.
                        if (s.lastToucher != null && s.lastToucher.type != 98 && s.lastToucher.type != 53) {
                            if (s.lastToucher.animation.getFrame() != s.lastToucher.params[5]) {
                                break;
                            }
                            trigger = true;
                        }
                        // Second phase: clear the walk and pending bits, face again, and enter the
                        // scene from params[7], params[8] and params[16].
                        if (trigger) {
                            s.clearFlag(8192);
                            s.clearFlag(16384);
                            if ((s.params[15] & 1) != 0) {
                                GameCanvas.player.animation.play(0, -1);
                                direction = 192;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(0, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 2) != 0) {
                                GameCanvas.player.animation.play(2, -1);
                                direction = 64;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(2, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 4) != 0) {
                                GameCanvas.player.animation.play(3, -1);
                                direction = 128;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(3, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 8) != 0) {
                                GameCanvas.player.animation.play(1, -1);
                                direction = 256;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(1, -1);
                                    facing = direction;
                                }
                            }
                            GameCanvas.changeStoreState(103);
                            SceneController.enterScene(s.params[7], s.params[8], s.params[16]);
                            SceneController.currentEntity = s;
                            // params[11] of 0 makes the zone one-shot: deactivated, removed and
                            // marked taken.
                            if (s.params[11] == 0) {
                                s.setPaused(false);
                                GameCanvas.removeSprite(s);
                                s.setFlag(4096);
                            }
                        }
                        break;
                    }
                    case 106: {
                        if (s.hasFlag(2)) {
                            break;
                        }
                        boolean touched = isTouchInRect(s.screenX, s.screenY, s.params[5], s.params[6]);
                        if (isTouchInRectIfActive(s.screenX, s.screenY, s.params[5], s.params[6])) {
                            needsRedraw = true;
                        }
                        boolean nearby = s.isPlayerInRange();
                        if (touched) {
                            needsRedraw = true;
                        }
                        // Unlike 105, a tap starts a walk only when the player is out of range; in
                        // range the tap triggers directly below.
                        if (touched && !nearby && s.findFreeTile()) {
                            playerTile[0] = (GameCanvas.player.posX >> 8) / 30;
                            playerTile[1] = (GameCanvas.player.posY >> 8) / 30;
                            pathLength = 0;
                            if (findPathStep()) {
                                pathfinder.init(Animator.getWidth(3), Animator.getHeight(3), mapCells, pathWidth, pathHeight, pathPenalty, pathSpread);
                                pathfinder.search(playerTile[0], playerTile[1], 0, targetTile[0], targetTile[1]);
                                pathLength = pathfinder.nextStep();
                                lockX = (s.posX >> 8) + s.params[5] / 2 << 8;
                                lockY = (s.posY >> 8) + s.params[6] - 2 << 8;
                                chaser = s;
                                s.setFlag(8192);
                                break;
                            }
                        }
                        boolean trigger = false;
                        Sprite sprite;
                        // The companion id is in params[16] here rather than params[14].
                        if (s.params[16] > 0 && (sprite = GameCanvas.findSprite(s.params[16])) != null) {
                            sprite.lastToucher = s;
                            if (sprite.hasFlag(4) && nearby) {
                                sprite.animation.play(31, 1);
                                sprite.clearFlag(4);
                            } else if (!nearby && sprite.animation.getFrame() != 32) {
                                sprite.animation.play(32, 1);
                            }
                        }
                        if (s.hasFlag(8192)) {
                            if (nearby && GameCanvas.player.state == 0) {
                                trigger = true;
                            }
                        } else {
                            s.clearFlag(2048);
                        }
                        if (touched && nearby) {
                            needsRedraw = true;
                            trigger = true;
                        }
                        if (trigger) {
                            s.clearFlag(8192);
                            if ((s.params[15] & 1) != 0) {
                                GameCanvas.player.animation.play(0, -1);
                                direction = 192;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(0, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 2) != 0) {
                                GameCanvas.player.animation.play(2, -1);
                                direction = 64;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(2, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 4) != 0) {
                                GameCanvas.player.animation.play(3, -1);
                                direction = 128;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(3, -1);
                                    facing = direction;
                                }
                            } else if ((s.params[15] & 8) != 0) {
                                GameCanvas.player.animation.play(1, -1);
                                direction = 256;
                                if (!leader.hasFlag(4096)) {
                                    leader.animation.play(1, -1);
                                    facing = direction;
                                }
                            }
                            GameCanvas.changeStoreState(103);
                            // The scene id depends on state: 0 uses params[7], idleState uses
                            // params[9] and keeps currentEntity, and any other state uses
                            // params[8].
                            if (s.state == 0) {
                                SceneController.enterScene(s.params[7], -1, -1);
                            } else if (s.state == idleState) {
                                SceneController.enterScene(s.params[9], -1, -1);
                            } else {
                                SceneController.enterScene(s.params[8], -1, -1);
                            }
                            if (s.state != idleState) {
                                SceneController.currentEntity = s;
                            }
                            if (s.params[11] == 0) {
                                s.setPaused(false);
                                GameCanvas.removeSprite(s);
                                s.setFlag(4096);
                            }
                        }
                        break;
                    }
                    case 110: {
                        if (s.hasFlag(2)) {
                            break;
                        }

                        // Save point: when the player enters the rectangle while frame 37 shows,
                        // every sprite in the first frameSkip slots of GameCanvas.sprites is
                        // recorded, marking the one with this serial, and the game is saved.
                        boolean inTarget = isPlayerInRect((s.posX >> 8) + s.params[6], (s.posY >> 8) + s.params[7], s.params[8], s.params[9]);
                        if (s.animation.getFrame() == 37 && inTarget) {
                            hitCount++;

                            GameCanvas.soundOn = true;
                            s.animation.play(38, 1);

                            int i = GameCanvas.frameSkip;
                            while (--i >= 0) {
                                if (GameCanvas.sprites[i].serial == s.serial) {
                                    GameCanvas.recordEntry(GameCanvas.sprites[i], true);
                                    continue;
                                }
                                GameCanvas.recordEntry(GameCanvas.sprites[i], false);
                            }
                            GameCanvas.writeSave(false);
                            fleeing = true;
                            break;
                        }

                        // On frame 38 without fleeing set the sprite ends at once; with it set the
                        // sprite hides when the animation ends and is removed after hitCount
                        // reaches 10. Both paths restore the saved flags and level from Stats.
                        if (s.animation.getFrame() == 38) {

                            if (!fleeing) {
                                hitCount = 0;
                                GameCanvas.removeSprite(s);
                                GameCanvas.savedFlags = Stats.flagsSnapshot;
                                GameCanvas.savedLevel = Stats.levelSnapshot;
                                break;
                            }
                            if (s.animation.isFinished()) {
                                s.setFlag(4);
                            }
                            if (++hitCount >= 10) {
                                hitCount = 0;
                                GameCanvas.removeSprite(s);
                                GameCanvas.savedFlags = Stats.flagsSnapshot;
                                GameCanvas.savedLevel = Stats.levelSnapshot;
                            }
                            break;
                        }
                        break;
                    }
                    case 300: {
                        // Effect sprite: the two owner types release it differently, and any other
                        // owner leaves it alone.
                        if (s.attached != null) {
                            if (s.attached.type == 105) {
                                // Effects with animation data other than sprites2[31] or
                                // sprites2[0] fly and end once x passes the view's right edge; the
                                // others end when their animation finishes, and both free the
                                // owning zone by setting its state back to 0.
                                if (s.animation.getData() != GameCanvas.sprites2[31] && s.animation.getData() != GameCanvas.sprites2[0]) {
                                    s.posX += s.velX;
                                    s.posY += s.velY;
                                    if (s.posX > 640 + GameCanvas.cameraX2 << 8) {
                                        s.attached.state = 0;
                                        s.attached.attached = null;
                                        GameCanvas.removeSprite(s);
                                    }
                                } else if (s.animation.isFinished()) {
                                    s.attached.state = 0;
                                    s.attached.attached = null;
                                    GameCanvas.removeSprite(s);
                                }
                                break;
                            }
                            if (s.attached.type == 91) {
                                // The end of a shuttle's effect stops the player, enters scene 34
                                // and hides the effect; the shuttle then removes both in its own
                                // state 0.
                                if (s.animation.isFinished()) {
                                    resetPlayerState();
                                    GameCanvas.changeStoreState(103);
                                    SceneController.enterScene(34, -1, -1);
                                    s.attached = null;
                                    s.setFlag(4);
                                }
                                break;
                            }
                        }
                    }
                    default:
                        break;
                }
                s = next;
            }
        }
    }

    /**
     * Stops the player and cancels any walk; frame % 4 maps a walking frame to its idle frame, for
     * example 6 to 2, and the leader copies that idle frame.
     */
    private static void resetPlayerState() {
        GameCanvas.player.velX = 0;
        GameCanvas.player.velY = 0;
        GameCanvas.player.state = 0;
        pathLength = -1;
        GameCanvas.player.animation.play(GameCanvas.player.animation.getFrame() % 4, -1);
        leader.animation.play(GameCanvas.player.animation.getFrame() % 4, -1);
    }

    /**
     * Runs the type 102 action for the sprite with the given id without the player check.
     */
    static void triggerScripted(int id) {
        Sprite sprite;
        Sprite src = GameCanvas.findSprite((sprite = GameCanvas.findSprite(id)).params[8]);
        Sprite dst = GameCanvas.findSprite(sprite.params[9]);
        Stats.link(sprite.params[7], src, dst);
        GameCanvas.changeStoreState(102);
    }

    /**
     * Draws only lanes 0..2; lanes 3 and 4 are updated but not drawn here.
     */
    static void updateLayers(boolean recount) {
        for (int i = 0; i < 3; ++i) {
            updateLayer(i, recount);
        }
    }

    /**
     * Draws in list order, so higher sort keys are painted later; recount picks which pass (see
     * draw).
     */
    static void updateLayer(int layer, boolean recount) {
        Sprite s = layerHeads[layer];
        while (s != null) {
            s.draw(recount);
            s = s.nextInLane;
        }
    }

    /**
     * Unlink moves the head to the next sprite, so each lane loop ends when the list is empty.
     */
    static void clearLayers() {
        for (int layer = 0; layer < 5; ++layer) {
            while (layerHeads[layer] != null) {
                layerHeads[layer].unlink();
            }
        }
    }

    /**
     * Walks until the first sprite whose key is not smaller and links the new sprite before it, so
     * equal keys put the newest sprite first. Neighbour keys are recomputed during the walk, not
     * read from lastSortKey.
     */
    static void insertIntoLayer(Sprite sprite, int layer) {
        sprite.lane = layer;
        sprite.lastSortKey = sprite.computeSortKey();
        Sprite cursor = null;
        Sprite current;
        for (current = layerHeads[layer]; current != null && sprite.lastSortKey > current.computeSortKey(); current = current.nextInLane) {
            cursor = current;
        }
        sprite.prevInLane = cursor;
        sprite.nextInLane = current;
        if (cursor == null) {
            layerHeads[layer] = sprite;
        } else {
            cursor.nextInLane = sprite;
        }
        if (current != null) {
            current.prevInLane = sprite;
        }
    }

    /**
     * Works on lane 1 only. Sprites whose key changed are unlinked onto a temporary stack threaded
     * through nextInLane, then each is reinserted; removing all of them first means each
     * reinsertion sees a list that is still sorted.
     */
    static void resortLayer(int layer) {
        Sprite s = layerHeads[1];
        Sprite reinsert = null;
        while (s != null) {
            Sprite successor;
            successor = s.nextInLane;
            int key;
            if ((key = (s).computeSortKey()) != (s).lastSortKey) {
                (s).lastSortKey = key;
                (s).unlink();
                // unlink has just cleared nextInLane, so it is free to hold the stack link.
                s.nextInLane = reinsert;
                reinsert = s;
            }
            s = successor;
        }
        while (reinsert != null) {
            Sprite aux;
            aux = reinsert.nextInLane;
            insertIntoLayer(reinsert, 1);
            reinsert = aux;
        }
    }

    /**
     * The sprite must be in a lane: without a previous neighbour it is assumed to be the head of
     * layerHeads[lane].
     */
    final void unlink() {
        if (this.prevInLane != null) {
            this.prevInLane.nextInLane = this.nextInLane;
        } else {
            layerHeads[this.lane] = this.nextInLane;
        }
        if (this.nextInLane != null) {
            this.nextInLane.prevInLane = this.prevInLane;
        }
        this.lane = -1;
        this.nextInLane = null;
        this.prevInLane = null;
    }

    /**
     * True if any bit of the mask is set.
     */
    final boolean hasFlag(int flag) {
        if ((this.flags & flag) != 0) {
            return true;
        }
        return false;
    }

    final void setFlag(int flag) {
        this.flags |= flag;
    }

    final void clearFlag(int flag) {
        this.flags &= ~flag;
    }

    /**
     * Bit 1 of the animator flags marks the sprite as mirrored.
     */
    public final void setMirrored(boolean mirror) {
        if (mirror) {
            this.animation.flags |= 1;
        } else {
            this.animation.flags &= -2;
        }
    }

    /**
     * true clears bit 2, which lets update and draw run the sprite again; false sets it. For type
     * 53 two cases differ: activating on frame 34 also sets 8192, and deactivating on frame 9 or 2
     * plays frame 8 and leaves bit 2 clear.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            this.flags &= -3;
            if (this.type == 53 && this.animation.getFrame() == 34) {
                this.setFlag(8192);
                return;
            }
        } else {
            if (this.type == 53) {
                if (this.animation.getFrame() == 9 || this.animation.getFrame() == 2) {
                    this.animation.play(8, -1);
                    return;
                }
            }
            this.flags |= 2;
        }
    }

    /**
     * The larger velocity axis picks the animation, with ties going to y: 3 for +x, 2 for -x, 1
     * for +y and 0 otherwise.
     */
    private void faceMovement() {
        if (GameCanvas.absValue(this.velX) > GameCanvas.absValue(this.velY)) {
            if (this.velX > 0) {
                this.animation.play(3, -1);
                return;
            } else {
                this.animation.play(2, -1);
                return;
            }
        }
        if (this.velY > 0) {
            this.animation.play(1, -1);
            return;
        }
        this.animation.play(0, -1);
    }

    /**
     * params[15] bits 1 or 2 need the player within the zone's x span and under 150 pixels away
     * vertically, with bit 1 rejecting a player above the zone. Bits 4 or 8 need the player within
     * the y span and under 150 pixels away horizontally. With no bit set it is false. For example
     * bit 2, zone at (100, 200) width 40, player at (120, 320): in span and 120 away, so true.
     */
    private boolean isPlayerInRange() {
        int px = GameCanvas.player.posX >> 8;
        int py = GameCanvas.player.posY >> 8;
        int sx = this.posX >> 8;
        int sy = this.posY >> 8;
        if (this.type == 106) {
            if ((this.params[15] & 1) != 0 || (this.params[15] & 2) != 0) {
                if (px >= sx && px <= sx + this.params[5] && GameCanvas.absValue(sy - py) < 150) {
                    if ((this.params[15] & 1) != 0 && py < sy) {
                        return false;
                    }
                    return true;
                }
                return false;
            } else if ((this.params[15] & 4) == 0 && (this.params[15] & 8) == 0) {
                return false;
            } else {
                if (py < sy || py > sy + this.params[6]) {
                    return false;
                }
                if (GameCanvas.absValue(sx - px) < 150) {
                    return true;
                }
                return false;
            }
        }
        if ((this.params[15] & 1) != 0 || (this.params[15] & 2) != 0) {
            if (px >= sx && px <= sx + this.params[5] && GameCanvas.absValue(sy - py) < 150) {
                if ((this.params[15] & 1) != 0 && py < sy) {
                    return false;
                }
                return true;
            }
            return false;
        } else if ((this.params[15] & 4) == 0 && (this.params[15] & 8) == 0) {
            return false;
        } else {
            if (py < sy || py > sy + this.params[6]) {
                return false;
            }
            if (GameCanvas.absValue(sx - px) < 150) {
                return true;
            }
            return false;
        }
    }

    /**
     * Picks a walkable tile next to the zone's centre tile for path searches, writing it to
     * targetTile. The first set bit of params[15] sets the search direction: 1 looks toward +y, 2
     * toward -y, 4 toward -x and 8 toward +x, up to two tiles past the centre.
     */
    private boolean findFreeTile() {
        int tileX = ((this.posX >> 8) + this.params[5] / 2) / 30;
        int tileY = ((this.posY >> 8) + this.params[6] / 2) / 30;
        int type = this.type;
        int flags = this.params[15];
        if (Animator.getCell(3, tileX, tileY) == 0) {
            targetTile[0] = tileX;
            targetTile[1] = tileY;
            return true;
        }
        if ((flags & 1) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animator.getCell(3, tileX, tileY + i) == 0) {
                    targetTile[0] = tileX;
                    targetTile[1] = tileY + i;
                    return true;
                }
            }
            return false;
        } else if ((flags & 2) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animator.getCell(3, tileX, tileY - i) == 0) {
                    targetTile[0] = tileX;
                    targetTile[1] = tileY - i;
                    return true;
                }
            }
            return false;
        } else if ((flags & 4) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animator.getCell(3, tileX - i, tileY) == 0) {
                    targetTile[0] = tileX - i;
                    targetTile[1] = tileY;
                    return true;
                }
            }
            return false;
        } else if ((flags & 8) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animator.getCell(3, tileX + i, tileY) == 0) {
                    targetTile[0] = tileX + i;
                    targetTile[1] = tileY;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Strictly inside the 640 by 360 view; the edges count as off screen.
     */
    private boolean isOnScreen() {
        if (this.screenX <= 0 || this.screenX >= 640) {
            return false;
        }
        if (this.screenY <= 0 || this.screenY >= 360) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick logic for type 53 sprites, called from updateAll and once from create.
     */
    private void updateAi() {

        // Bit 1024 marks the sprite as ending: it is removed once its animation finishes.
        if (this.hasFlag(1024)) {
            if (this.animation.isFinished()) {
                GameCanvas.removeSprite(this);
            }
            return;
        }

        if (this.hasFlag(4096)) {
            // A taken sprite showing sprites2[111] frame 0 waits params[17] ticks, then restarts
            // its animation and becomes tappable again.
            if (this.animation.data == GameCanvas.sprites2[111] && this.animation.getFrame() == 0) {

                ++this.stepCount;
                if (this.stepCount >= this.params[17]) {
                    this.clearFlag(4096);
                    this.clearFlag(4);
                    this.animation.start(0, 1, true);
                }

                return;
            }
        }

        Sprite sprite;
        int isActive;
        if (this.params[10] >= 0 && (sprite = GameCanvas.findSprite(this.params[10])) != null && ((isActive = Stats.getFlags((sprite).params[7])) & 4) != 0) {
            this.setPaused(true);
        }
        if (this.params[11] >= 0 && (sprite = GameCanvas.findSprite(this.params[11])) != null && ((isActive = Stats.getFlags((sprite).params[7])) & 4) != 0) {
            if (this.animation.getFrame() < 11) {
                this.setPaused(false);
            } else if (this.animation.getFrame() == 9 || this.animation.getFrame() == 11) {
                this.animation.play(8, -1);
            }
        }
        int px = this.posX >> 8;
        int py = this.posY >> 8;
        // A non-negative params[12] raises GameCanvas.fadeLevel to 248 + params[12] while the
        // player is in the rectangle.
        if (this.params[12] >= 0) {
            if (isPlayerInRect(px + this.params[6], py + this.params[7], this.params[8], this.params[9])) {
                GameCanvas.cursorActive2 = true;
                GameCanvas.fadeLevel = 248 + this.params[12];
            }
        }

        // An inactive sprite, or any game state other than 101, removes its edge marker and skips
        // the rest.
        if (this.hasFlag(2) || GameCanvas.gameState != 101) {
            if (this.attached != null) {
                GameCanvas.removeSprite(this.attached);
                this.attached = null;
            }
            return;
        }

        // Blinking target: after its animation finishes it hides for params[18] ticks, then
        // restarts. A tap spawns an effect, and when that effect ends both are removed and the
        // scene in params[16] starts.
        if (this.animation.data == GameCanvas.sprites2[111] && this.animation.getFrame() == 0) {
            if (this.hasFlag(4)) {
                ++this.stepCount;
                if (this.stepCount > this.params[18]) {
                    this.clearFlag(4);
                    this.animation.start(0, 1, true);
                }
            } else if (this.animation.isFinished()) {
                this.setFlag(4);
                this.stepCount = 0;
            }

            if (isTouchInRectIfActive(this.screenX + this.params[6], this.screenY + this.params[7], this.params[8], this.params[9])) {
                needsRedraw = true;
            }

            if (this.attached == null) {
                if (isTouchInRect(this.screenX + this.params[6], this.screenY + this.params[7], this.params[8], this.params[9])) {
                    needsRedraw = true;
                    this.attached = GameCanvas.addSprite(300, 0, this.screenX + GameCanvas.cameraX2 << 8, this.screenY + GameCanvas.cameraY2 << 8);
                    this.attached.animation.play(1, 1);
                    this.setFlag(4);
                    if (Stats.count < 999) {
                        ++Stats.count;
                    }
                }
            } else if (this.attached.animation != null) {
                if (this.attached.animation.isFinished()) {
                    GameCanvas.removeSprite(this);
                    GameCanvas.removeSprite(this.attached);
                    resetPlayerState();
                    GameCanvas.changeStoreState(103);
                    SceneController.enterScene(this.params[16], -1, -1);
                }
            }
            return;
        }

        // The sprite hides once its linked trigger is inactive or taken.
        if (this.lastToucher != null) {
            if (this.lastToucher.hasFlag(2) || this.lastToucher.hasFlag(4096)) {
                this.setFlag(4);
            }
        }
        if (this.animation.getFrame() == 11 && this.animation.isFinished()) {
            this.animation.play(9, -1);
        }
        // Frame 34 with 8192 set: off screen it pans the camera toward it, on screen it plays 11
        // once.
        if (this.animation.getFrame() == 34) {
            if (!this.isOnScreen()) {
                if (this.hasFlag(8192)) {
                    lastHit = this;
                    GameCanvas.selectedIndex = 3;
                    GameCanvas.setTarget(this.posX, this.posY);
                    GameCanvas.targetX = GameCanvas.cameraX2;
                    GameCanvas.targetY = GameCanvas.cameraY2;
                    // Steps are a tenth of the distance to (ammo, energy). When both are under 15
                    // they are scaled so the larger becomes 15 and the ratio is kept: 12 and -6
                    // give velX 15 and velY -(6 * 15 / 12) = -7.
                    int targetDX = (GameCanvas.ammo - GameCanvas.targetX) / 10;
                    int targetDY = (GameCanvas.energy - GameCanvas.targetY) / 10;
                    int absDX = GameCanvas.absValue(targetDX);
                    int absDY = GameCanvas.absValue(targetDY);
                    if (absDX < 15 && absDY < 15) {
                        if (absDX > absDY) {
                            GameCanvas.velX = ((targetDX < 0) ? -15 : 15);
                            GameCanvas.velY = ((targetDY < 0) ? (-(absDY * 15 / absDX)) : (absDY * 15 / absDX));
                        } else {
                            GameCanvas.velY = ((targetDY < 0) ? -15 : 15);
                            GameCanvas.velX = ((targetDX < 0) ? (-(absDX * 15 / absDY)) : (absDX * 15 / absDY));
                        }
                    } else {
                        GameCanvas.velY = targetDY;
                        GameCanvas.velX = targetDX;
                    }
                    GameCanvas.setState2(26);
                    this.clearFlag(8192);
                    return;
                }
            } else if (this.hasFlag(8192)) {
                this.animation.play(11, 1);
                this.clearFlag(8192);
            }
        }

        if (this.animation.getFrame() != 9 && this.animation.getFrame() != 11 && this.hasFlag(256)) {
            if (this.attached != null) {
                GameCanvas.removeSprite(this.attached);
                this.attached = null;
            }
        }

        // On frames 9 and 11 the sprite is either pointed at by an edge marker when off screen, or
        // pulls the player toward it when on screen.
        if (this.animation.getFrame() == 9 || this.animation.getFrame() == 11) {
            if (!this.isOnScreen()) {
                // off-screen: show an edge marker pointing towards this sprite
                if (this.attached == null) {
                    this.attached = GameCanvas.addSprite(301, 0, 0, 0);
                }
                this.setFlag(256);
                int tx = this.posX >> 8;
                int ty = this.posY >> 8;
                // View centre in world pixels; the marker edge is chosen by where the sprite lies
                // relative to it.
                int targetX = GameCanvas.cameraX2 + 320;
                int targetY = GameCanvas.cameraY2 + 180;
                int pX = GameCanvas.player.posX >> 8;
                int pY = GameCanvas.player.posY >> 8;
                int dx = GameCanvas.absValue(tx - targetX);
                int dy = GameCanvas.absValue(ty - targetY);
                // The straight cases place the marker at an edge midpoint; the top case allows 60
                // pixels of x offset but the bottom case only 30.
                if (dx < 60 && ty < targetY) {
                    GameCanvas.resultX = targetX;
                    GameCanvas.colCount = GameCanvas.cameraY2;
                    this.attached.animation.play(17, -1);
                } else if (dx < 30 && ty > targetY) {
                    GameCanvas.resultX = targetX;
                    GameCanvas.colCount = GameCanvas.cameraY2 + 360;
                    this.attached.animation.play(16, -1);
                } else if (tx < targetX && dy < 60) {
                    GameCanvas.resultX = GameCanvas.cameraX2;
                    GameCanvas.colCount = targetY;
                    this.attached.animation.play(33, -1);
                } else if (tx > targetX && dy < 60) {
                    GameCanvas.resultX = GameCanvas.cameraX2 + 640;
                    GameCanvas.colCount = targetY;
                    this.attached.animation.play(34, -1);
                } else if (tx < targetX && ty < targetY) {
                    int hit;
                    // Diagonal cases test the line from the sprite to the player against the near
                    // horizontal edge, then the near vertical one; the marker position is then
                    // read from resultX and colCount.
                    if ((hit = GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2, GameCanvas.cameraY2, targetX, GameCanvas.cameraY2)) != 1) {
                        GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2, GameCanvas.cameraY2, GameCanvas.cameraX2, targetY);
                    }
                    this.attached.animation.play(35, -1);
                } else if (tx > targetX && ty < targetY) {
                    int hit;
                    if ((hit = GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2 + 640, GameCanvas.cameraY2, targetX, GameCanvas.cameraY2)) != 1) {
                        GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2 + 640, GameCanvas.cameraY2, GameCanvas.cameraX2 + 640, targetY);
                    }
                    this.attached.animation.play(36, -1);
                } else if (tx < targetX && ty > targetY) {
                    int hit;
                    if ((hit = GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2, GameCanvas.cameraY2 + 360, targetX, GameCanvas.cameraY2 + 360)) != 1) {
                        GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2, GameCanvas.cameraY2 + 360, GameCanvas.cameraX2, targetY);
                    }
                    this.attached.animation.play(37, -1);
                } else if (tx > targetX && ty > targetY) {
                    int hit;
                    if ((hit = GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2 + 640, GameCanvas.cameraY2 + 360, targetX, GameCanvas.cameraY2 + 360)) != 1) {
                        GameCanvas.segmentsIntersect(tx, ty, pX, pY, GameCanvas.cameraX2 + 640, GameCanvas.cameraY2 + 360, GameCanvas.cameraX2 + 640, targetY);
                    }
                    this.attached.animation.play(38, -1);
                }
                // Unless the marker's x lies 0..30 pixels into the view, its y is kept at least 37
                // pixels below the view top.
                if (GameCanvas.resultX - GameCanvas.cameraX2 < 0) {
                    if (GameCanvas.colCount < GameCanvas.cameraY2 + 37) {
                        GameCanvas.colCount = GameCanvas.cameraY2 + 37;
                    }
                } else if (GameCanvas.resultX - GameCanvas.cameraX2 > 30) {
                    if (GameCanvas.colCount < GameCanvas.cameraY2 + 37) {
                        GameCanvas.colCount = GameCanvas.cameraY2 + 37;
                    }
                }
                this.attached.posX = GameCanvas.resultX << 8;
                this.attached.posY = GameCanvas.colCount << 8;
            } else {
                if (this.attached != null) {
                    GameCanvas.removeSprite(this.attached);
                    this.attached = null;
                }
                // When the player enters the rectangle in params[13..16], it is sent toward the
                // sprite along one axis if the other offset is under 30 pixels; with both under 30
                // it stays put. Bit 4096 is set either way, so this happens once.
                if (!this.hasFlag(4096) && isPlayerInRect(px + this.params[13], py + this.params[14], this.params[15], this.params[16])) {
                    int diffX = this.posX - GameCanvas.player.posX >> 8;
                    int diffY = this.posY - GameCanvas.player.posY >> 8;
                    int dir = 0;
                    if (GameCanvas.absValue(diffX) < 30) {
                        if (GameCanvas.absValue(diffY) < 30) {
                            dir = 0;
                        } else if (diffY < 0) {
                            dir = 192;
                        } else {
                            dir = 64;
                        }
                    } else if (GameCanvas.absValue(diffY) < 30) {
                        if (diffX < 0) {
                            dir = 256;
                        } else {
                            dir = 128;
                        }
                    }
                    if (dir != 0) {
                        direction = dir;
                        moveAnchorX = this.posX;
                        moveAnchorY = this.posY;
                        GameCanvas.player.setDirection(direction, 3840);
                        // The snap keeps the player on the sprite's grid line for the axis it is
                        // not moving along.
                        if (GameCanvas.player.velX != 0) {
                            GameCanvas.player.posY = snapToTile(moveAnchorY, false);
                        } else {
                            GameCanvas.player.posX = snapToTile(moveAnchorX, true);
                        }
                    }
                    this.setFlag(4096);
                }
            }
        }
    }

    /**
     * Heads toward waypoint pathStep, testing x before y. When the heading changes the player is
     * moved back onto the last anchor so turns happen exactly there; skip is true only for the
     * first leg, which has no anchor yet.
     */
    static void updatePathing(boolean skip) {
        int tileX = pathfinder.tileX(pathStep);
        int tileY = pathfinder.tileY(pathStep);
        int curTileX = (GameCanvas.player.posX >> 8) / 30;
        int curTileY = (GameCanvas.player.posY >> 8) / 30;
        int oldDir = direction;
        if (tileX < curTileX) {
            direction = 256;
        } else if (tileX > curTileX) {
            direction = 128;
        } else if (tileY < curTileY) {
            direction = 192;
        } else if (tileY > curTileY) {
            direction = 64;
        }
        if (!skip && oldDir != direction) {
            GameCanvas.player.posX = moveAnchorX;
            GameCanvas.player.posY = moveAnchorY;
        }
        // The final leg ends at the lock point; other legs end at tile centres, so tile 2 gives (2
        // * 30 + 15) << 8 = 19200.
        if (pathStep == 0) {
            moveAnchorX = lockX;
            moveAnchorY = lockY;
        } else {
            moveAnchorX = tileX * 30 + 15 << 8;
            moveAnchorY = tileY * 30 + 15 << 8;
        }
        GameCanvas.player.setDirection(direction, 3840);
    }

    /**
     * Returns the fixed-point centre of the tile containing pos; both values of horizontal give
     * the same result. 100 pixels gives tile 3 and 105 pixels.
     */
    private static int snapToTile(int pos, boolean horizontal) {
        if (horizontal) {
            return (pos >> 8) / 30 * 30 + 15 << 8;
        }
        return (pos >> 8) / 30 * 30 + 15 << 8;
    }

    /**
     * Differences are turned into whole pixels before squaring, so one tile apart gives 900.
     */
    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Velocity comes only from dir; an unknown code leaves the sprite still. Speed 0 switches to
     * the idle frame, frame % 4; 3840 is 15 pixels per tick.
     */
    final void setDirection(int dir, int speed) {
        this.velX = 0;
        this.velY = 0;
        if (dir == 128) {
            this.animation.play(7, -1);
            this.velX = speed;
        } else if (dir == 256) {
            this.animation.play(5, -1);
            this.velX = -speed;
        } else if (dir == 192) {
            this.animation.play(4, -1);
            this.velY = -speed;
        } else if (dir == 64) {
            this.animation.play(6, -1);
            this.velY = speed;
        }
        if (speed == 0) {
            this.animation.play((this.animation).getFrame() % 4, -1);
        }
    }

    /**
     * Builds a sprite from its data row and links it into lane layer. The type picks the sheet,
     * sort priority and side effects; type 55 becomes GameCanvas.player and type 56 the leader.
     */
    public static Sprite create(int type, int layer, int[] params) {
        Sprite self = new Sprite();
        int[] data = params;

        self.type = type;
        self.params = params;

        if (data != null) {
            self.serial = data[1];
            self.flags = self.params[4];
        }

        // Default sort priority; most visible types lower it to 0, and a type 53 on animation 6
        // raises it to 100.
        self.layer = 50;
        self.posX = GameCanvas.toFixed(data[2]);
        self.posY = GameCanvas.toFixed(data[3]);

        switch (self.type) {
            case 52:
            case 53:
            case 54: {
                if (self.type == 53 && data[5] == 6) {
                    self.layer = 100;
                } else {
                    self.layer = 0;
                }

                // Types 52..54 use sheets 30..32.
                GameData sheet = GameCanvas.sprites2[30 + self.type - 52];

                self.animation = new Animator(sheet, self.screenX, self.screenY);

                try {
                    // A type 54 on animation 37 plays it once so its idle cycle in updateAll can
                    // start.
                    if (data[5] == 37 && self.type == 54) {
                        self.animation.play(data[5], 1);
                    } else {
                        self.animation.play(data[5], -1);
                    }
                } catch (Exception ignored) {
                }

                // Runs one AI tick at once so a new type 53 starts in a settled state.
                if (self.type == 53) {
                    self.updateAi();
                }
                break;
            }

            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81: {
                self.updateScreenPos();

                // Types 55..81 use sheets 41 onward; type 61 always uses sheet 41 on frame 0 and
                // starts hidden.
                GameData sheet = GameCanvas.sprites2[41 + self.type - 55];
                if (self.type == 61) {
                    self.animation = new Animator(GameCanvas.sprites2[41], self.screenX, self.screenY);
                    self.animation.play(0, -1);
                    self.setFlag(4);
                } else {
                    self.animation = new Animator(sheet, self.screenX, self.screenY);
                    self.animation.play(data[5], -1);
                }

                if (self.type == 55) {
                    GameCanvas.player = self;
                    direction = directionFromIndex(self.animation.getFrame());
                    // Every history slot starts at the player's position, so the leader does not
                    // jump toward stale positions.
                    for (int k = 0; k < 5; ++k) {
                        historyX[k] = self.posX;
                        historyY[k] = self.posY;
                        historyDir[k] = direction;
                    }
                } else if (self.type == 56) {
                    leader = self;
                    // On difficulty 0 the leader gets 4096, which stops it from following or being
                    // turned.
                    if (GameCanvas.difficulty == 0) {
                        self.setFlag(4096);
                    }
                }
                break;
            }

            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                self.layer = 0;

                // Types 91..98 use sheets 33..40.
                GameData sheet = GameCanvas.sprites2[33 + self.type - 91];

                if (GameCanvas.difficulty == 2 && self.type == 93) {
                    sheet.prepare(1);
                }
                if (GameCanvas.difficulty == 4 && self.type == 95) {
                    sheet.prepare(1);
                }

                self.animation = new Animator(sheet, self.screenX, self.screenY);

                try {
                    self.animation.play(data[5], -1);
                } catch (Exception e) {
                    System.out.println(self.serial);
                }
                break;
            }

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                // Trigger zones have no animation; screenX and screenY start as their raw data
                // coordinates.
                self.screenX = data[2];
                self.screenY = data[3];
                self.state = 0;
                break;
            }

            case 110: {
                self.updateScreenPos();

                GameData sheet = GameCanvas.sprites2[31];
                self.animation = new Animator(sheet, self.screenX, self.screenY);
                self.animation.play(data[5], -1);
                hitCount = 0;
                self.layer = 0;
                break;
            }

            default: {
                // Unknown types become -1 and are unlinked on the next updateAll.
                self.type = -1;
                break;
            }
        }

        // Data flag bit 1 mirrors the animation.
        if (self.animation != null && self.hasFlag(1)) {
            self.setMirrored(true);
        }

        insertIntoLayer(self, layer);
        return self;
    }

    /**
     * Starts a two-step fade; target is not read. Fading in goes 255, 128, 1, and fading out goes
     * 0, 127, 254.
     */
    public final void startFade(int target, boolean fadeIn) {
        this.fadeSteps = 2;
        if (fadeIn) {
            this.fadeStep = -127;
            this.fadeAlpha = 255;
        } else {
            this.fadeStep = 127;
            this.fadeAlpha = 0;
        }
        this.fading = true;
    }

    /**
     * Each call adds fadeStep once; fading stops when alpha leaves 0..255, on the third call from
     * either start.
     */
    public final void stepFade() {
        if (this.fading) {
            this.fadeSteps--;
            this.fadeAlpha += this.fadeStep;
            if (this.fadeAlpha < 0 || this.fadeAlpha > 255) {
                this.fading = false;
                this.fadeSteps = 0;
            }
        }
    }

    /**
     * Reports done once two steps have run, one call before stepFade itself clears fading.
     */
    public final boolean isFadeFinished() {
        if (!this.fading || this.fadeSteps <= 0) {
            return true;
        }
        return false;
    }

    public final void redraw() {
        this.draw(false);
    }

    /**
     * Each sprite is drawn in exactly one pass: bit 16 set draws only when checkOffscreen is true,
     * and clear draws only when it is false.
     */
    private void draw(boolean checkOffscreen) {
        if (checkOffscreen && !this.hasFlag(16)) {
            return;
        }
        if (!checkOffscreen && this.hasFlag(16)) {
            return;
        }
        if (this.animation != null) {
            this.animation.setPosition(GameCanvas.frameDelta);
        }
        switch (this.type) {
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 91: {
                this.updateScreenPos();
                if (!this.hasFlag(2) && !this.hasFlag(4)) {
                    if (this.animation == null) {
                        return;
                    }
                    this.animation.setPosition(this.screenX, this.screenY);
                    if (this.type == 91) {
                        // Draws the shared sprites2[69] image under the sprite, 12 pixels lower
                        // for type 91, before its own frame.
                        GameCanvas.sprites2[69].draw(GameCanvas.graphics, 0, this.screenX, this.screenY + 12, 0);
                    } else {
                        GameCanvas.sprites2[69].draw(GameCanvas.graphics, 0, this.screenX, this.screenY, 0);
                    }
                    try {
                        this.animation.advance();
                    } catch (Exception ex) {
                    }
                }
                break;
            }
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            // Zones only track screen position here, which their touch tests read.
            case 108: {
                this.updateScreenPos();
                break;
            }
            default: {
                this.updateScreenPos();
                if (!this.hasFlag(2) && !this.hasFlag(4)) {
                    if (this.animation == null) {
                        return;
                    }
                    if (this.type == 300 && GameCanvas.isEnding) {
                        return;
                    }
                    this.animation.setPosition(this.screenX, this.screenY);
                    try {
                        // Bit 16 sprites are painted straight from world pixels on canvas 0
                        // instead of advancing their animation.
                        if (this.hasFlag(16)) {
                            Animator.draw(0, this.animation.getData(), this.animation.getIndex(), this.posX >> 8, this.posY >> 8, this.animation.flags);
                        } else {
                            this.animation.advance();
                        }
                    } catch (Exception ex2) {
                    }
                    // Animation 31 finishing returns the sprite to its own params[5] loop, and 32
                    // finishing hides it.
                    if (this.type == 53) {
                        if (this.animation.getFrame() == 31 && this.animation.isFinished()) {
                            this.animation.play(this.params[5], -1);
                        }
                        if (this.animation.getFrame() == 32 && this.animation.isFinished()) {
                            this.setFlag(4);
                            return;
                        }
                    } else if (this.type == 110) {
                        // Shows text 3118 while a type 110 counts down after saving.
                        if (fleeing && hitCount > 0) {
                            if (this.animation.getFrame() == 37 || this.animation.getFrame() == 38) {
                                GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(3118), 410, 353, 40);
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rounds the fixed-point position to pixels and subtracts the camera.
     */
    private void updateScreenPos() {
        this.screenX = GameCanvas.fixedToRounded(this.posX) - GameCanvas.cameraX2;
        this.screenY = GameCanvas.fixedToRounded(this.posY) - GameCanvas.cameraY2;
    }

    /**
     * Packs priority into bits 20 and up, y into bits 10..19 and x into bits 0..9. With
     * coordinates under 1024 this orders by priority, then y, then x: priority 50 at (300, 200)
     * gives 52428800 + 204800 + 300.
     */
    private int computeSortKey() {
        return (this.layer << 20) + (GameCanvas.fixedToRounded(this.posY) << 10) + GameCanvas.fixedToRounded(this.posX);
    }
}
