/**
 * Keeps map objects as Actors in five doubly linked lists held in ascending sortKey order, and
 * drives them each frame: updateAll runs each actor's behaviour by kind, and refreshAll draws
 * lists 0 to 2, each actor only in the pass its flag 16 selects. Positions are fixed-point with an
 * 8-bit fraction and tiles are 40 px, so most code converts with >> Constants.SCALE_SHIFT and /
 * 40. The kind-55 actor is the lead (GameCanvas.activeUnit): updatePath or a tap on kind 105 or
 * 106 fills pathNodes through PathFinder, and the kind-55 case walks that path leg by leg with
 * advancePath, leaving a five-entry trail that the kind-56 player actor replays. Interactive kinds
 * test taps and the lead's position, then hand over to GameCanvas.setState, StoryScene or Stats.
 * Shared path, trail and wait state live in static fields, so initPathing must run before any path
 * request, and the kind-56 actor must exist before the kind-55 case runs, since that case
 * dereferences it every frame.
 */
final class Actor {
    // ── Actor list management ────────────────────────────────
    static final int NUM_LISTS      = 5;
    /**
     * Heads of the five lists, indexed by the layer stored in each actor; addToLayer and
     * removeFromList rewrite an entry whenever its head changes, and an empty list holds null.
     */
    static Actor[]   actorLists     = new Actor[NUM_LISTS];
    static int       lastInputState;

    // ── Recent lead-actor positions and directions (newest first) ──
    static int[]   tileMapWidth = new int[5];
    static int[]   tileMapHeight = new int[5];
    static int[]   tileMapDir   = new int[5];

    // ── Path state ───────────────────────────────────────────
    private static int       targetX, targetY;
    /**
     * Facing of the player actor: copied from trail entry 2 while it follows, set from the
     * interaction facing when a walker is turned, and passed to setDirection with speed 0 while it
     * stands.
     */
    static int        queuedDirection;
    private static int       lastPathX, lastPathY;
    static int        cameraZoomedOut;   // 1 while the follower replays the lead's trail

    // ── Path results ─────────────────────────────────────────
    static int       stepCount;
    // Written by the canvas (map entry, script load, reset, cinematic command 104); nothing reads them.
    static int spawnCount, nextId, pendingId, mode;
    static boolean frozen;
    /**
     * Facing of the lead, one of the four Constants direction values; advancePath sets it per leg,
     * and the stop and interaction code reuse it.
     */
    static int       direction;
    /**
     * Length of the current path: -1 when there is none, 0 while a search is being set up, and
     * PathFinder.nodeCount afterwards. The kind-55 case starts walking only when it is above 0,
     * and values above 1 also show the destination marker.
     */
    public static int pathNodes;

    // ── Wait state (kind 110) ────────────────────────────────
    private static int waitTimer = 0;
    /**
     * Set when a save point writes the save; while true a save point lingers ten frames before
     * removal and draw shows text 3118.
     */
    static boolean   waitActive = false;
    /**
     * The kind-53 actor the camera pans toward, set in processState.
     */
    static Actor     selectedActor;

    /**
     * Compared with currentState by kind 106 to pick its closing scene in data[9]; with -1 that
     * branch needs an actor whose state is -1.
     */
    public static int        finalState      = -1;

    /**
     * Notice counter for path starts; from 0 it shows 1, 2 and so on until it passes 53, after
     * which it cycles through 41..53.
     */
    static int                      rng;
    /**
     * Set by hover or tap over an interactive actor during updateAll; this class only ever assigns
     * true.
     */
    static boolean                  needsRedraw;
    private static Actor            actorA;   // interaction target the lead actor walks to
    /**
     * The kind-56 actor recorded by create, which replays the lead's trail.
     */
    static Actor                    playerActor;

    /**
     * Row-major snapshot of collision layer 3 taken by initPathing, index y * width + x, handed to
     * PathFinder.setup; tile writes made later go to the live layer, not to this copy.
     */
    private static byte[]           collisionGrid;
    /**
     * Start cell of a path search in 40 px tiles, taken from the lead's position.
     */
    private static int              cellX0, cellY0;    // path start
    /**
     * Target cell; findFreeTile or updatePath sets it and stepPath may shift it by one tile before
     * the search. All four cell fields are -1 after initPathing.
     */
    private static int              cellX1, cellY1;    // path target

    // ── Pathfinding engine ───────────────────────────────────
    private static int searchOffset;
    /**
     * Search parameters passed to PathFinder.setup with the map size; initPathing fixes them at
     * 10, 10, 5 and 4.
     */
    private static int pathGridWidth, pathGridHeight;
    private static int nodeIndex;
    private static int searchDepth;

    /**
     * Created by initPathing; every path request in this class goes through it, so it is null
     * until that call.
     */
    private static PathFinder pathFinder;

    // ── Saved with the game record (GameCanvas.writeSaveData / readSaveData) ──
    // Nothing else reads or writes them, and the save code fixes no length, so they are empty.
    static int[]   stats    = new int[0];
    static int[]   heroData = new int[0];
    static int[]   gateData = new int[0];
    static int     gateState;
    static int     lifeCount;

    // =========================================================
    // ── Fields ───────────────────────────────────────────────
    // =========================================================
    Actor  nextActor, prevActor;
    /**
     * Index into actorLists, or -1 when unlinked; removeFromList writes actorLists[layer] when the
     * actor is a head, so it must be valid whenever the actor is linked.
     */
    int    layer = -1;
    /**
     * Selects the behaviour in updateAll, draw and create; -1 marks an actor that updateAll
     * unlinks on its next pass.
     */
    int    kind;
    int    spawnId;
    /**
     * Fixed-point map position with an 8-bit fraction; shift right by Constants.SCALE_SHIFT for
     * pixels, then divide by 40 for the tile.
     */
    int    posX, posY;
    /**
     * Top field of the sort key: 0 for most scenery, 50 by default and 100 for kind 53 with start
     * animation 6, so a higher value sorts later whatever the position.
     */
    int sortLayer;

    /**
     * Position before the last move; kinds 57-64 use it to erase their old footprint, and kind 91
     * in state 4 reads a velocity parked here.
     */
    int    prevPosX, prevPosY;
    /**
     * Fixed-point step added to the position on each moving frame; kind 54 reuses velX as a frame
     * countdown.
     */
    int    velX, velY;
    int    ticks;             // general-purpose countdown / counter
    /**
     * Pixel position relative to the camera, refreshed by updateScreenPos during draw, so touch
     * tests in updateAll see the value from the last draw.
     */
    private int screenX;
    int    screenY;
    /**
     * Key cached at insertion; resortLayer compares it with a fresh computeSortKey to find actors
     * that moved.
     */
    private int sortKey;
    /**
     * Bits tested by hasDirtyFlag: 2 disables updates and drawing for most kinds, 4 hides the
     * sprite, 16 moves drawing to the transparent pass, and bits such as 256, 2048, 4096, 8192 and
     * 16384 hold per-kind progress.
     */
    int    flags;
    /**
     * Spawn record: create reads 1 as spawn id, 2 and 3 as pixel position, 4 as initial flags and
     * 5 as start animation; the other slots mean different things per kind.
     */
    int[]  data;
    /**
     * null for kinds 101-108 and unknown kinds; draw then only refreshes the screen position.
     */
    Animation sprite;

    /**
     * associatedActor1 is the effect or marker this actor spawned, or on an effect the actor that
     * spawned it; associatedActor2 is a linked actor whose animation phases follow the
     * interaction.
     */
    private Actor associatedActor1, associatedActor2;

    /**
     * Step budget of a fade: setAlpha sets 2, stepFade counts it down, and isFadeDone reports done
     * at 0.
     */
    private int     highlightAnimFrames;
    /**
     * During a fade, the alpha change stepFade adds each call: -127 or +127.
     */
    int     initialState;
    /**
     * Current fade alpha, kept apart from sprite.alpha so it can leave 0..255 and end the fade.
     */
    private int     lastState;
    private boolean stateTransitioning;
    /**
     * Per-kind state value: kind 55 uses 0 idle and 1 walking, kind 91 states 0 to 4, and kind 105
     * uses 1 while its effect plays.
     */
    int     currentState;

    /**
     * Runs one update step for every linked actor, list by list, with the behaviour chosen by
     * kind. A behaviour may unlink the current actor, call GameCanvas.removeOp on it or on others,
     * or create new actors while the lists are being walked.
     */
    static void updateAll() {
        for (int li = 0; li < NUM_LISTS; li++) {
            Actor cur = actorLists[li];
            while (cur != null) {
                // The successor is read before the behaviour runs, because removeFromList clears
                // nextActor; otherwise an actor unlinked during its own update would end the walk
                // of its list.
                Actor next     = cur.nextActor;
                Actor actor = cur;
                switch (cur.kind) {
                    // create sets kind -1 for unknown kinds, so such actors are dropped on the
                    // first pass.
                    case -1: actor.removeFromList(); break;
                    case 53: actor.processState();    break;
                    case 54: {
                        Animation s = actor.sprite;
                        // Frame 37 plays once; when it ends the actor loops frame 1 for a
                        // countdown based on its spawn id, so actors with different ids fall out
                        // of step. Example: spawnId 13 gives 13 % 8 = 5, so velX becomes 50
                        // frames.
                        if ((s.getFrame() == 37) && actor.sprite.isFinished()) {
                            actor.sprite.play(1, -1);
                            actor.velX = (actor.spawnId % 8) * 10;  // countdown before returning to frame 37
                        }
                        s = actor.sprite;
                        // Each frame spent on frame 1 counts velX down; at 0, frame 37 plays once
                        // more and the cycle restarts.
                        if ((s.getFrame() == 1)) {
                            actor.velX--;
                            if (actor.velX <= 0)
                                actor.sprite.play(37, 1);
                        }
                        // ── Proximity check ───────────────────────────────
                        // Flag 16 is cleared while the lead actor or the
                        // player actor stands inside the area.
                        s = actor.sprite;
                        // The area is fixed in map pixels, x 980..1100 and y 660..760 with
                        // inclusive edges; playerInRect covers the lead and the explicit test
                        // covers the player actor.
                        if (s.getFrame() == 60 || s.getFrame() == 61) {
                            boolean activePlayer = playerInRect(980, 660, 120, 100);
                            if (!activePlayer) {
                                Actor la = playerActor;
                                activePlayer = (la != null
                                               && (la.posX >> Constants.SCALE_SHIFT) >= 980
                                               && (la.posX >> Constants.SCALE_SHIFT) <= 980 + 120
                                               && (la.posY >> Constants.SCALE_SHIFT) >= 660
                                               && (la.posY >> Constants.SCALE_SHIFT) <=660 + 100);
                            }
                            if (activePlayer) {
                                actor.clearDirtyFlag(16);
                            } else {
                                actor.setDirtyFlag(16);
                            }
                        }
                        break;
                    }
                    case 55: {
                        // Kind 55 is the lead: state 0 waits for a path and state 1 walks it.
                        Actor la = actor;

                        switch (la.currentState) {
                            case 0:
                                // stepCount starts at pathNodes - 2 and counts down to 0; node 0
                                // is where the destination marker sits, and advancePath aims the
                                // last leg at targetX/targetY. Example: four nodes give stepCount
                                // 2, 1 and 0, three legs.
                                if (pathNodes > 0) {
                                    la.currentState = 1;
                                    stepCount  = pathNodes - 2;
                                    // A one-node path gives stepCount -1, so the lead only enters
                                    // state 1 and, if it stands still, drops back to 0 below.
                                    if (stepCount >= 0) {
                                        advancePath(true);
                                        // While menuIndex is in 41..53 and sound layer 0 still plays,
                                        // this break leaves the inner switch and skips the sound.
                                        // rng also stays where it is.
                                        if ((GameCanvas.menuIndex >= 41
                                       && GameCanvas.menuIndex <= 53) && GameCanvas.isLoadingActive())
                                            break;
                                        if (++rng > 53) rng = 41;
                                        GameCanvas.showNotice(rng);
                                    }
                                }
                                break;
                            case 1: {
                                // ── Movement finish check ──────────────────────
                                // Determine if the lead actor has passed the target tile.
                                int toX = 0, toY = 0;
                                // A waypoint counts as reached once the lead has passed lastPathX
                                // or lastPathY in its direction of travel; the vertical tests run
                                // only when neither horizontal test fires.
                                if (la.velX < 0 && la.posX <= lastPathX) toX = 1;
                                else if (la.velX > 0 && la.posX >= lastPathX) toX = 1;
                                else if (la.velY < 0) {
                                    if (la.posY <= lastPathY) toX = 1;
                                    // On the last two legs, when the interaction target faces
                                    // sideways (data[15] bit 4 or 8), the lead stops as soon as it
                                    // crosses targetY and is placed on it; toY then ends the path
                                    // even if legs remain.
                                    if (actorA != null && la.posY <= targetY
                                            && stepCount < 2
                                            && ((actorA.data[15] & 4) != 0
                                             || (actorA.data[15] & 8) != 0)) {
                                        la.posY = targetY;
                                        toY = 1;
                                    }
                                } else if (la.velY > 0) {
                                    if (la.posY >= lastPathY) toX = 1;
                                    if (actorA != null && stepCount < 2
                                            && la.posY >= targetY
                                            && ((actorA.data[15] & 4) != 0
                                             || (actorA.data[15] & 8) != 0)) {
                                        la.posY = targetY;
                                        toY = 1;
                                    }
                                }

                                // On arrival the lead either starts the next leg, or, when
                                // stepCount runs below 0 or toY is set, stands facing direction
                                // and the path is dropped.
                                if (toX != 0 || toY != 0) {
                                    if (--stepCount >= 0 && toY == 0) {
                                        advancePath(false);
                                    } else {
                                        actorA = null;
                                        la.currentState = 0;
                                        la.setDirection(direction, 0);
                                        // Flag 4 hides GameCanvas.buttonSelected, the destination
                                        // marker shown below while walking.
                                        if (pathNodes > 1) GameCanvas.buttonSelected.setDirtyFlag(4);
                                        pathNodes = -1;
                                        stepCount = 0;
                                    }
                                } else {
                                    if (pathNodes > 1) {
                                        // Marker at the centre of node 0: node (5, 3) gives pixel
                                        // (220, 140) before scaling.
                                        GameCanvas.buttonSelected.posX = ((pathFinder.nodeX(0) * 40) + 20) << Constants.SCALE_SHIFT;
                                        GameCanvas.buttonSelected.posY = ((pathFinder.nodeY(0) * 40) + 20) << Constants.SCALE_SHIFT;
                                        GameCanvas.buttonSelected.sprite.play(17, -1);
                                        GameCanvas.buttonSelected.clearDirtyFlag(4);
                                    }
                                }
                                break;
                            }
                            default: break;
                        }

                        // No velocity: leave the walking state.
                        if (la.velX == 0 && la.velY == 0)
                            la.currentState = 0;

                        if (la.currentState != 0) {
                            // Looks one step ahead: the cell the lead would enter must lie inside
                            // layer 3 and hold tile 0. Example: at pixel 398 moving +x by 4 px the
                            // next pixel is 402, so cell 10 is tested before the move.
                            int snapX = ((la.posX + la.velX) >> Constants.SCALE_SHIFT) / 40;
                            int snapY = ((la.posY + la.velY) >> Constants.SCALE_SHIFT) / 40;
                            int isWalkable = (snapY >= 0 && snapY < Animation.mapDims[3][3]
                                    && snapX >= 0 && snapX < Animation.mapDims[3][2]
                                    && Animation.tileAt(3, snapX, snapY) == 0) ? 1 : 0;

                            // A blocked cell ends the walk before the position changes, so the
                            // lead does not step into a non-zero tile here.
                            if (isWalkable == 0) {
                                // ── Next tile blocked: stop ─────────────────────
                                la.velY = la.velX = 0;
                                la.currentState = 0;
                                la.setDirection(direction, 0);
                                pathNodes = -1;
                                stepCount  = 0;
                                GameCanvas.buttonSelected.setDirtyFlag(4);
                            } else {
                                // ── Advance, record breadcrumbs ─────────────────
                                la.prevPosX = la.posX;
                                la.prevPosY = la.posY;
                                la.posX += la.velX;
                                la.posY += la.velY;

                                // Snap perpendicular axis to tile-centre.
                                if (la.velX != 0) la.posY = snapToTile(la.posY, false);
                                else              la.posX = snapToTile(la.posX, false);

                                // Shift breadcrumbs downward, append current.
                                for (int ti = 4; ti > 0; ti--) {
                                    tileMapWidth[ti] = tileMapWidth[ti - 1];
                                    tileMapHeight[ti] = tileMapHeight[ti - 1];
                                    tileMapDir[ti] = tileMapDir[ti - 1];
                                }
                                tileMapWidth[0] = la.posX;
                                tileMapHeight[0] = la.posY;
                                tileMapDir[0] = direction;

                                // The follower lags once the lead moves away from it and is over 40 px off.
                                int oldDist = Actor.distanceSquared(la.prevPosX, la.prevPosY, Actor.playerActor.posX, Actor.playerActor.posY);
                                int newDist = Actor.distanceSquared(la.posX,  la.posY, Actor.playerActor.posX, Actor.playerActor.posY);
                                cameraZoomedOut = (oldDist < newDist && newDist > 1600) ? 1 : 0;
                            }
                        } else {
                            // A lead that is not walking leaves the follower standing.
                            cameraZoomedOut = 0;
                        }

                        // ── Replay the lead's breadcrumb on the player actor ───────
                        Actor la2 = playerActor;
                        // Flag 0x1000 on the player actor, set at creation in world 0, keeps it out
                        // of the trail replay entirely.
                        if (!la2.hasDirtyFlag(0x1000)) {
                            // The follower jumps to trail entry 2, the lead's position two moving
                            // frames ago, and plays the walk for that entry's direction.
                            if (cameraZoomedOut == 1) {
                                la2.posX = tileMapWidth[2];
                                la2.posY = tileMapHeight[2];
                                queuedDirection = tileMapDir[2];
                                la2.setDirection(queuedDirection, Constants.MARGIN);
                            } else {
                                la2.setDirection(queuedDirection, 0);
                            }
                        }
                        break;
                    }
                    case 57: case 58: case 59: case 60: case 61: case 62: case 63: case 64: {
                        // ── Dynamic tile blocking (movable actors) ────────
                        // Registers the actor's footprint in the pathfinding
                        // tile grid each frame and erases the previous one
                        // once the actor has moved to another tile.
                        Actor ma      = actor;
                        // Current and previous cells in 40 px tiles, compared to detect a change
                        // of cell.
                        int    curGX  = (cur.posX >> Constants.SCALE_SHIFT) / 40;
                        int    curGY  = (ma.posY >> Constants.SCALE_SHIFT) / 40;
                        int    prevGX = (ma.prevPosX >> Constants.SCALE_SHIFT) / 40;
                        int    prevGY = (ma.prevPosY >> Constants.SCALE_SHIFT) / 40;

                        // Off the map nothing is written and prevPos keeps its old value.
                        if (curGY >= 0 && curGY < Animation.mapDims[3][3]
                                    && curGX >= 0 && curGX < Animation.mapDims[3][2]) {
                            // Write obstacle (value 100) to collision layer.
                            int tile = Animation.tileAt(3, curGX, curGY);
                            // Only tiles 0 and 1 are overwritten with 100, so walls and other
                            // markers survive. These writes go to the Animation layer, not to the
                            // collisionGrid snapshot taken in initPathing. The per-step walk
                            // check, findFreeTile and stepPath see them, because they read tileAt.
                            if (tile == 0 || tile == 1) {
                                // setTile is called with pixel coordinates here while tileAt takes
                                // cell coordinates; both address the tile under the actor.
                                Animation.setTile(3, ma.posX >> Constants.SCALE_SHIFT,
                               ma.posY >> Constants.SCALE_SHIFT, 100, -1);
                           }
                            // Erase old position (was written last frame).
                            if (curGX != prevGX || curGY != prevGY) {
                                // Only a 100 is cleared, so walls and other markers stay.
                                if (Animation.tileAt(3, prevGX, prevGY) == 100) {
                                    Animation.setTile(3, ma.prevPosX >> Constants.SCALE_SHIFT, ma.prevPosY >> Constants.SCALE_SHIFT, 0, -1);
                                }
                            }
                            // If stopped: wipe the footprint.
                            if (ma.hasDirtyFlag(2)) {
                                if (Animation.tileAt(3, curGX, curGY) == 100) {
                                    Animation.setTile(3, ma.posX >> Constants.SCALE_SHIFT, ma.posY >> Constants.SCALE_SHIFT, 0, -1);
                                }
                                break;
                            }
                            // Remembers this frame's position for the next frame's erase check.
                            ma.prevPosX = ma.posX;
                            ma.prevPosY = ma.posY;
                        }
                        break;
                    }
                    case 91: {
                        Actor a = actor;
                        // Kind 91 travels between fixed points while the lead stays near it, and
                        // can be tapped once, which counts it in Stats.count and spawns an effect;
                        // flag 2 disables all of this.
                        if (!actor.hasDirtyFlag(2)) {
                            // Rectangle data[6..9] is offset from the screen position; hover over
                            // it only requests a redraw.
                            if (touchedInArea(a.screenX + a.data[6], a.screenY + a.data[7], a.data[8], a.data[9]))
                                needsRedraw = true;
                            // Flag 4096 makes the tap count once; the spawned kind-300 effect
                            // points back here, so case 300 runs the follow-up when its animation
                            // ends.
                            if (touchedInRegion(a.screenX + a.data[6], a.screenY + a.data[7], a.data[8], a.data[9]) && !a.hasDirtyFlag(4096)) {
                                a.setDirtyFlag(4096);
                                a.associatedActor1 = GameCanvas.createOp(300, 0, a.posX, a.posY);
                                a.associatedActor1.sprite.play(1, 1);
                                a.associatedActor1.associatedActor1 = a;
                                // Stats.count is capped at 999.
                                if (Stats.count < 999)
                                Stats.count = Stats.count + 1;
                                GameCanvas.showNotice(24);
                                needsRedraw = true;
                            }
                            // Once tapped, state 0 waits for case 300 to set flag 4 on the effect
                            // and then removes both actors.
                            if (a.currentState == 0) {
                                if (a.hasDirtyFlag(4096)) {
                                    if (a.associatedActor1.hasDirtyFlag(4)) {
                                        GameCanvas.removeOp(a.associatedActor1);
                                        GameCanvas.removeOp(a);
                                        break;
                                    }
                                    break;
                                }
                                // Trigger rectangle data[10..13] is offset from the map pixel
                                // position and tested against the lead.
                                boolean inRange = playerInRect((a.posX >> Constants.SCALE_SHIFT) + a.data[10], (a.posY >> Constants.SCALE_SHIFT) + a.data[11], a.data[12], a.data[13]);
                                if (inRange) {
                                    // ── Countdown / trigger phase ─────────────────
                                    // Accumulates ticks while the lead actor is in
                                    // range, then starts moving toward data[17..18].
                                    if (!a.hasDirtyFlag(2048)) {
                                        a.setDirtyFlag(2048);
                                        a.ticks = 0;
                                    }
                                    // Flag 2048 marks a continuous stay, and ticks restart from 0
                                    // on each new entry. The first trip waits data[14] ticks;
                                    // later trips, marked by 256, wait data[15] ticks, and
                                    // data[15] of 0 or less disables them.
                                    a.ticks++;
                                    if (a.hasDirtyFlag(256)) {
                                        // Secondary threshold (data[15]).
                                        if (a.data[15] > 0 && a.ticks >= a.data[15]) {
                                            a.currentState = 1;
                                            // Per-tick step to reach pixel (data[17], data[18]) in
                                            // data[19] ticks, truncated to whole pixels before
                                            // scaling. Example: from x 200 to 400 in 20 ticks
                                            // gives 10 px per tick. data[19] is a divisor and must
                                            // not be 0.
                                            a.velX = (a.data[17] - (a.posX >> Constants.SCALE_SHIFT)) / a.data[19] << Constants.SCALE_SHIFT;
                                            a.velY = (a.data[18] - (a.posY >> Constants.SCALE_SHIFT)) / a.data[19] << Constants.SCALE_SHIFT;
                                            a.ticks = 0;
                                            a.faceVelocity();
                                        }
                                    } else if (a.ticks >= a.data[14]) {
                                        // Primary threshold → begin movement.
                                        a.currentState = 1;
                                        a.velX = (a.data[17] - (a.posX >> Constants.SCALE_SHIFT)) / a.data[19] << Constants.SCALE_SHIFT;
                                        a.velY = (a.data[18] - (a.posY >> Constants.SCALE_SHIFT)) / a.data[19] << Constants.SCALE_SHIFT;
                                        a.ticks = 0;
                                        a.faceVelocity();
                                        a.setDirtyFlag(256);
                                    }
                                    // Notice 35 shows on the frame the move starts.
                                    if (a.currentState == 1) GameCanvas.showNotice(35);
                                } else {
                                    // Lost contact: reset trigger state.
                                    a.clearDirtyFlag(2048);
                                    a.clearDirtyFlag(256);
                                }
                            } else if (a.currentState == 1) {
                                // State 1 moves for data[19] ticks; flag 16384 alternates, so the
                                // outward trip ends in state 2 and the following trip ends back in
                                // state 0.
                                a.posX += a.velX;
                                a.posY += a.velY;
                                a.ticks++;
                                if (a.ticks >= a.data[19]) {
                                    a.sprite.play(4, -1);
                                    a.ticks = 0;
                                    if (a.hasDirtyFlag(16384)) {
                                        a.currentState = 0;
                                        a.clearDirtyFlag(16384);
                                    } else {
                                        a.currentState = 2;
                                        a.setDirtyFlag(16384);
                                    }
                                }
                            } else if (a.currentState == 2) {
                                // State 2 pauses data[19] ticks at the far point, or waits for
                                // removal once the actor has been tapped.
                                if (a.hasDirtyFlag(4096)) {
                                    if (a.associatedActor1.hasDirtyFlag(4)) {
                                        GameCanvas.removeOp(a.associatedActor1);
                                        GameCanvas.removeOp(a);
                                        break;
                                    }
                                    break;
                                }
                                a.ticks++;
                                if (a.ticks >= a.data[19]) {
                                    a.ticks = 0;
                                    // data[16] equal to 1 selects the walk back; any other value
                                    // snaps to the spawn pixel in data[2] and data[3].
                                    if (a.data[16] == 1) {
                                        // Bounce: reverse velocity, return to state 1.
                                        a.velX = -a.velX;
                                        a.velY = -a.velY;
                                        a.currentState = 1;
                                        a.faceVelocity();
                                    } else {
                                        // Reset to origin.
                                        a.posX = a.data[2] << Constants.SCALE_SHIFT;
                                        a.posY = a.data[3] << Constants.SCALE_SHIFT;
                                        a.currentState = 0;
                                    }
                                }
                                // Also shown when the walk back starts.
                                if (a.currentState == 1) GameCanvas.showNotice(35);
                            } else if (a.currentState == 4 && GameCanvas.screenId == 101) {
                                // State 4 is resumed on screen 101 using the velocity parked in
                                // prevPosX and prevPosY.
                                a.currentState = 1;
                                a.velX = a.prevPosX;
                                a.velY = a.prevPosY;
                                a.faceVelocity();
                            }
                        }
                        break;
                    }
                    case 102: {
                        // The lead is tested in map pixels (screenX and screenY are camera-relative
                        // after a draw). The link and event 102 repeat on every frame the condition holds.
                        if (!actor.hasDirtyFlag(2) && playerInRect(actor.posX >> Constants.SCALE_SHIFT, actor.posY >> Constants.SCALE_SHIFT, actor.data[5], actor.data[6])) {
                            Actor focusActor = GameCanvas.findOp(actor.data[8]);
                            Actor altActor = GameCanvas.findOp(actor.data[9]);
                            Stats.startLevel(actor.data[7], focusActor, altActor);
                            GameCanvas.setState(102);
                        }
                        break;
                    }
                    case 103: {
                        Actor activator = actor;
                        // ── Flag-based activation ────────────────────────────
                        if (!actor.hasDirtyFlag(2)) {
                            // data[5] picks the condition; values outside 0..4 leave it true.
                            boolean conditionMet = true;
                            if (activator.data[5] == 0) {
                                conditionMet = true;
                            } else if (activator.data[5] == 3) {
                                // Condition 3: the lead inside data[13] by data[14] map pixels
                                // from this actor.
                                if (playerInRect(activator.posX >> Constants.SCALE_SHIFT, activator.posY >> Constants.SCALE_SHIFT, activator.data[13], activator.data[14])) conditionMet = true;
                                else conditionMet = false;
                            } else if (activator.data[5] == 1) {
                                // Condition 1 holds while none of the positive ids in data[6..8]
                                // finds an actor; ids of 0 or less are skipped.
                                int i = 0;
                                while (i < 3) {
                                    if (activator.data[i + 6] > 0) {
                                        Actor existing = GameCanvas.findOp(activator.data[i + 6]);
                                        if (existing != null) {
                                            conditionMet = false;
                                            break;
                                        }
                                    }
                                    i++;
                                }
                            } else if (activator.data[5] == 2) {
                                // Conditions 2 and 4: each id of 0 or more in data[6..8] must find
                                // an actor whose slot data[7] has Stats flag 4 (condition 2) or 8
                                // (condition 4); the found actor is dereferenced, so those ids
                                // must exist.
                                int i = 0;
                                while (i < 3) {
                                    if (activator.data[i + 6] >= 0) {
                                        Actor listed = GameCanvas.findOp(activator.data[i + 6]);
                                        int flags = Stats.getSlotFlags(listed.data[7]);
                                        if ((flags & 4) == 0) {
                                            conditionMet = false;
                                            break;
                                        }
                                    }
                                    i++;
                                }
                            } else if (activator.data[5] == 4) {
                                int i = 0;
                                while (i < 3) {
                                    if (activator.data[i + 6] >= 0) {
                                        Actor listed = GameCanvas.findOp(activator.data[i + 6]);
                                        int flags2 = Stats.getSlotFlags(listed.data[7]);
                                        if ((flags2 & 8) == 0) {
                                            conditionMet = false;
                                            break;
                                        }
                                    }
                                    i++;
                                }
                            }
                            if (conditionMet) {
                                // data[12] picks the action on data[9..11]. 0 calls
                                // setStopped(true) on the actors that exist and starts a cinematic for each missing
                                // id. 2 hands data[9]'s order to StoryScene and removes it. Any
                                // other value calls setStopped(false) on each existing actor.
                                if (activator.data[12] == 0) {
                                    int i = 0;
                                    while (i < 3) {
                                        Actor target = GameCanvas.findOp(activator.data[i + 9]);
                                        if (target == null) GameCanvas.startCinematic(activator.data[i + 9]);
                                        else target.setStopped(true);
                                        i++;
                                    }
                                } else if (activator.data[12] == 2) {
                                    Actor target = GameCanvas.findOp(activator.data[9]);
                                    if (target != null) {
                                        GameCanvas.setState(103);
                                        StoryScene.startScene(target.data[7], target.data[8], target.data[16]);
                                        StoryScene.currentEntity = target;
                                        target.setStopped(false);
                                        GameCanvas.removeOp(target);
                                    }
                                } else {
                                    int i = 0;
                                    while (i < 3) {
                                        Actor target = GameCanvas.findOp(activator.data[i + 9]);
                                        if (target != null) target.setStopped(false);
                                        i++;
                                    }
                                }
                                // After any action the activator sets flag 2 through
                                // setStopped(false) and is removed, so it fires once.
                                activator.setStopped(false);
                                GameCanvas.removeOp(activator);
                            }
                        }
                        break;
                    }
                    case 105: {
                        // Kind 105 is an interaction point: a tap sends the lead to it or
                        // interacts, and an interaction turns both walkers, may play an effect,
                        // then starts the StoryScene given by data[7], data[8] and data[16].
                        Actor la = actor;
                        Actor self = actor;
                        // data[9] and data[10] name actors whose slot flag 4 toggles this one:
                        // data[9] clears flag 2 through setStopped(true), data[10] sets it through
                        // setStopped(false); when both hold, data[10] wins because it runs second.
                        if (actor.data[9] >= 0) {
                            Actor firstTrigger = GameCanvas.findOp(self.data[9]);
                            if (firstTrigger != null) {
                                int flags = Stats.getSlotFlags(firstTrigger.data[7]);
                                if ((flags & 4) != 0) self.setStopped(true);
                            }
                        }
                        if (self.data[10] >= 0) {
                            Actor secondTrigger = GameCanvas.findOp(self.data[10]);
                            if (secondTrigger != null) {
                                int flags = Stats.getSlotFlags(secondTrigger.data[7]);
                                if ((flags & 4) != 0) self.setStopped(false);
                            }
                        }
                        if (!la.hasDirtyFlag(2)) {
                            // The actor with spawn id data[16] cycles animations: base data[5],
                            // loop data[5] + 1 while no interaction is under way (16384 clear),
                            // and one-shot data[5] + 2, which returns to base when done. Kinds 98
                            // and 53 are left alone.
                            la.associatedActor2 = GameCanvas.findOp(la.data[16]);
                            if (la.associatedActor2 != null && la.associatedActor2.kind != 98 && la.associatedActor2.kind != 53) {
                                if (la.associatedActor2.sprite.getFrame() == la.associatedActor2.data[5]
                                        && !la.hasDirtyFlag(16384)) {
                                    la.associatedActor2.sprite.play(la.associatedActor2.data[5] + 1, -1);
                                } else if (la.associatedActor2.sprite.getFrame() == la.associatedActor2.data[5] + 2
                                        && la.associatedActor2.sprite.isFinished()) {
                                    la.associatedActor2.sprite.play(la.associatedActor2.data[5], -1);
                                }
                            }
                            // State 1 means an effect started here is still running; interaction
                            // waits until case 300 resets it.
                            if (la.currentState != 1) {
                                if (!la.hasDirtyFlag(4096)) {
                                    // ── Proximity / click detection ───────────────
                                    boolean touched = touchedInRegion(la.screenX, la.screenY, la.data[5], la.data[6]);
                                    // Touches in x 710..850 and y 390..480 are ignored, the
                                    // same area touchedButton tests.
                                    if (touchedInRegion(710, 390, 140, 90)) touched = false;
                                    // Hover requests a redraw unless the actor is hidden by flag
                                    // 4.
                                    if (touchedInArea(la.screenX, la.screenY, la.data[5], la.data[6])
                                            && !la.hasDirtyFlag(4))
                                        needsRedraw = true;
                                    // Range uses data[5] by data[6] from the map position, the
                                    // same size as the tap rectangle.
                                    boolean inRange = playerInRect(la.posX >> Constants.SCALE_SHIFT, la.posY >> Constants.SCALE_SHIFT, la.data[5], la.data[6]);
                                    boolean facing = la.isFacingPlayer();
                                    boolean interact = false;
                                    if (touched) {
                                        if (!la.hasDirtyFlag(4))
                                            needsRedraw = true;
                                        // A tap while in range on an actor with data[12] 0
                                        // interacts at once; otherwise the lead is sent along a
                                        // path to a free tile beside the actor.
                                        if (inRange && la.data[12] == 0) interact = true;
                                        else if (la.findFreeTile()) {
                                            // The path runs from the lead's cell to the cell
                                            // picked by findFreeTile and stepPath; targetX is the
                                            // horizontal centre and targetY lies 2 px above the
                                            // bottom of the actor's rectangle. Example: position
                                            // (400, 200) with data[5] 80 and data[6] 60 gives
                                            // (440, 258).
                                            cellX0 = (GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) / 40;
                                            cellY0 = (GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT) / 40;
                                            pathNodes = 0;
                                            if (Actor.stepPath()) {
                                                pathFinder.setup(Animation.mapDims[3][2], Animation.mapDims[3][3], collisionGrid, pathGridWidth, pathGridHeight, nodeIndex, searchDepth);
                                                pathFinder.findPath(cellX0, cellY0, 0, cellX1, cellY1);
                                                pathNodes = pathFinder.nodeCount();
                                                targetX = (la.posX >> Constants.SCALE_SHIFT) + la.data[5] / 2 << Constants.SCALE_SHIFT;
                                                targetY = (la.posY >> Constants.SCALE_SHIFT) + la.data[6] - 2 << Constants.SCALE_SHIFT;
                                                actorA = la;
                                                la.setDirtyFlag(8192);
                                                // Flag 8192 marks the walk toward this actor; the
                                                // break ends this actor's update for the frame.
                                                break;
                                            }
                                        }
                                    }
                                    // data[14] names an indicator actor: it plays frame 31 once
                                    // when the lead faces this actor while the indicator is
                                    // hidden, and frame 32 once when the lead turns away; kind 53
                                    // hides itself when 32 ends, so 31 plays once per return of
                                    // facing.
                                    if (la.data[14] > 0) {
                                        Actor actorB = GameCanvas.findOp(la.data[14]);
                                        if (actorB != null) {
                                            actorB.associatedActor2 = la;
                                            if (actorB.hasDirtyFlag(4) && facing) {
                                                actorB.sprite.play(31, 1);
                                                actorB.clearDirtyFlag(4);
                                            } else if (!facing && actorB.sprite.getFrame() != 32) {
                                                actorB.sprite.play(32, 1);
                                            }
                                        }
                                    }
                                    // While walking here, interaction fires when the lead enters
                                    // range without 2048 set, or stands still facing the actor;
                                    // 2048 records whether the lead was in range on the last
                                    // frame.
                                    if (la.hasDirtyFlag(8192)) {
                                        // Pathing toward the actor: check for arrival.
                                        if ((la.hasDirtyFlag(2048) || !inRange)
                                                && (!facing || GameCanvas.activeUnit.currentState != 0)) {
                                            if (inRange) la.setDirtyFlag(2048);
                                            else la.clearDirtyFlag(2048);
                                        } else {
                                            interact = true;
                                            resetPlayer();
                                            if (inRange) la.setDirtyFlag(2048);
                                            else la.clearDirtyFlag(2048);
                                        }
                                    } else if (!inRange) {
                                        la.clearDirtyFlag(2048);
                                    } else if (!la.hasDirtyFlag(2048)
                                            && (la.data[12] == 0 || la.data[12] == 2)) {
                                        // Adjacent: stop and interact.
                                        interact = true;
                                        resetPlayer();
                                        la.setDirtyFlag(2048);
                                    }
                                    // Flag 0x100 → hand off to the order processor.
                                    if ((la.flags & 256) != 0) {
                                        GameCanvas.setState(103);
                                        StoryScene.startScene(la.data[7], la.data[8], la.data[16]);
                                        StoryScene.currentEntity = la;
                                        la.flags &= -257;
                                    } else {
                                        // A tap while facing the actor also interacts, whatever
                                        // data[12] holds.
                                        if (touched && facing) interact = true;
                                        // First interaction frame: turn the walkers and start the
                                        // effect; 16384 keeps this from repeating until execution
                                        // clears it.
                                        if (interact && !la.hasDirtyFlag(16384)) {
                                            // Turn the lead and player actors toward the execute direction.
                                            if ((la.data[15] & 1) != 0) {
                                                GameCanvas.activeUnit.sprite.play(0, -1);
                                                direction = Constants.QUATERNARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(0, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 2) != 0) {
                                                GameCanvas.activeUnit.sprite.play(2, -1);
                                                direction = Constants.SECONDARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(2, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 4) != 0) {
                                                GameCanvas.activeUnit.sprite.play(3, -1);
                                                direction = Constants.TERTIARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(3, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 8) != 0) {
                                                GameCanvas.activeUnit.sprite.play(1, -1);
                                                direction = Constants.PRIMARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(1, -1);
                                                    queuedDirection = direction;
                                                }
                                            }
                                            la.setDirtyFlag(16384);
                                            // data[13] 1, 2 or 3 spawns a kind-300 effect at the
                                            // actor's top centre and sets state 1 until case 300
                                            // ends it; with 3 the effect travels to the view's
                                            // top-right corner (cameraX + 800, cameraY) in 15
                                            // steps.
                                            if (la.data[13] > 0) {
                                                // screenX is camera-relative, so the camera offset
                                                // is added back to get map pixels.
                                                int effectX = (la.screenX + la.data[5] / 2 + GameCanvas.cameraX) << Constants.SCALE_SHIFT;
                                                int effectY = (la.screenY + GameCanvas.cameraY) << Constants.SCALE_SHIFT;
                                                // Determine effect by the actor's data.
                                                if (la.data[13] == 1) {
                                                    la.associatedActor1 = GameCanvas.createOp(300, 0, effectX, effectY);
                                                    la.associatedActor1.sprite.play(2, 1);
                                                    la.associatedActor1.associatedActor1 = la;
                                                    la.currentState = 1;
                                                } else if (la.data[13] == 2) {
                                                    la.associatedActor1 = GameCanvas.createOp(300, 31, effectX, effectY);
                                                    la.associatedActor1.sprite.play(2, 1);
                                                    la.associatedActor1.associatedActor1 = la;
                                                    la.currentState = 1;
                                                } else if (la.data[13] == 3) {
                                                    la.associatedActor1 = GameCanvas.createOp(300, 72, effectX, effectY);
                                                    la.associatedActor1.sprite.play(3, -1);
                                                    la.associatedActor1.associatedActor1 = la;
                                                    la.currentState = 1;
                                                    la.associatedActor1.velX = ((GameCanvas.cameraX + 800 << Constants.SCALE_SHIFT) - la.associatedActor1.posX) / 15;
                                                    la.associatedActor1.velY = ((GameCanvas.cameraY << Constants.SCALE_SHIFT) - la.associatedActor1.posY) / 15;
                                                }
                                            }
                                            // Advance the linked actor's animation phase.
                                            if (la.associatedActor2 != null
                                                    && la.associatedActor2.kind != 98
                                                    && la.associatedActor2.sprite.getFrame() == la.associatedActor2.data[5] + 1) {
                                                // Moves the linked actor from its loop to its
                                                // one-shot phase; when that ends, the code near the
                                                // top of this case returns it to base.
                                                la.associatedActor2.sprite.play(la.associatedActor2.data[5] + 2, 1);
                                            }
                                        }
                                        // With a linked actor, execution waits until it is back on
                                        // data[5], and the break skips the rest of this update
                                        // until then; without one, execution follows on the same
                                        // frame whenever interact is set.
                                        if (la.associatedActor2 != null
                                                && la.associatedActor2.kind != 98
                                                && la.associatedActor2.kind != 53) {
                                            // Wait until the linked actor is back on its base frame.
                                            if (la.associatedActor2.sprite.getFrame() != la.associatedActor2.data[5])
                                                break;
                                            interact = true;
                                        }
                                        // Execution turns the walkers again, starts the scene, and
                                        // for data[11] 0 sets flag 2 through setStopped(false),
                                        // removes the actor and sets 4096.
                                        if (interact) {
                                            // ── Execution: animation done, dispatch to order ──
                                            la.clearDirtyFlag(8192);
                                            la.clearDirtyFlag(16384);
                                            if ((la.data[15] & 1) != 0) {
                                                GameCanvas.activeUnit.sprite.play(0, -1);
                                                direction = Constants.QUATERNARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(0, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 2) != 0) {
                                                GameCanvas.activeUnit.sprite.play(2, -1);
                                                direction = Constants.SECONDARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(2, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 4) != 0) {
                                                GameCanvas.activeUnit.sprite.play(3, -1);
                                                direction = Constants.TERTIARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(3, -1);
                                                    queuedDirection = direction;
                                                }
                                            } else if ((la.data[15] & 8) != 0) {
                                                GameCanvas.activeUnit.sprite.play(1, -1);
                                                direction = Constants.PRIMARY_VALUE;
                                                if (!playerActor.hasDirtyFlag(4096)) {
                                                    playerActor.sprite.play(1, -1);
                                                    queuedDirection = direction;
                                                }
                                            }
                                            GameCanvas.setState(103);
                                            StoryScene.startScene(la.data[7], la.data[8], la.data[16]);
                                            StoryScene.currentEntity = la;
                                            if (la.data[11] == 0) {
                                                la.setStopped(false);
                                                GameCanvas.removeOp(la);
                                                la.setDirtyFlag(4096);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 106: {
                        // Kind 106 works like kind 105 without trigger actors, effects or range
                        // tests; its scene comes from data[7], data[8] or data[9] by currentState.
                        Actor a = actor;
                        if (!actor.hasDirtyFlag(2)) {
                            boolean touched = touchedInRegion(a.screenX, a.screenY, a.data[5], a.data[6]);
                            if (touchedInArea(a.screenX, a.screenY, a.data[5], a.data[6])) needsRedraw = true;
                            boolean facing = a.isFacingPlayer();
                            if (touched) needsRedraw = true;
                            // A tap while not facing sends the lead to a free tile beside it; a
                            // tap while facing interacts at once.
                            if (touched && !facing) {
                                if (a.findFreeTile()) {
                                    cellX0 = (GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) / 40;
                                    cellY0 = (GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT) / 40;
                                    pathNodes = 0;
                                    if (Actor.stepPath()) {
                                        pathFinder.setup(Animation.mapDims[3][2], Animation.mapDims[3][3], collisionGrid, pathGridWidth, pathGridHeight, nodeIndex, searchDepth);
                                        pathFinder.findPath(cellX0, cellY0, 0, cellX1, cellY1);
                                        pathNodes = pathFinder.nodeCount();
                                        targetX = (a.posX >> Constants.SCALE_SHIFT) + a.data[5] / 2 << Constants.SCALE_SHIFT;
                                        targetY = (a.posY >> Constants.SCALE_SHIFT) + a.data[6] - 2 << Constants.SCALE_SHIFT;
                                        actorA = a;
                                        a.setDirtyFlag(8192);
                                        break;
                                    }
                                }
                            }
                            boolean interact = false;
                            // Indicator actor from data[16], driven as in kind 105.
                            if (a.data[16] > 0) {
                                Actor actorB = GameCanvas.findOp(a.data[16]);
                                if (actorB != null) {
                                    actorB.associatedActor2 = a;
                                    if (actorB.hasDirtyFlag(4) && facing) {
                                        actorB.sprite.play(31, 1);
                                        actorB.clearDirtyFlag(4);
                                    } else if (!facing && actorB.sprite.getFrame() != 32) {
                                        actorB.sprite.play(32, 1);
                                    }
                                }
                            }
                            // During a walk here, interaction fires once the lead faces this actor
                            // and stands in state 0.
                            if (a.hasDirtyFlag(8192)) {
                                if (facing && GameCanvas.activeUnit.currentState == 0) interact = true;
                            } else a.clearDirtyFlag(2048);
                            if (touched && facing) {
                                needsRedraw = true;
                                interact = true;
                            }
                            if (interact) {
                                a.clearDirtyFlag(8192);
                                if ((a.data[15] & 1) != 0) {
                                    GameCanvas.activeUnit.sprite.play(0, -1);
                                    direction = Constants.QUATERNARY_VALUE;
                                    if (!playerActor.hasDirtyFlag(4096)) {
                                        playerActor.sprite.play(0, -1);
                                        queuedDirection = direction;
                                    }
                                } else if ((a.data[15] & 2) != 0) {
                                    GameCanvas.activeUnit.sprite.play(2, -1);
                                    direction = Constants.SECONDARY_VALUE;
                                    if (!playerActor.hasDirtyFlag(4096)) {
                                        playerActor.sprite.play(2, -1);
                                        queuedDirection = direction;
                                    }
                                } else if ((a.data[15] & 4) != 0) {
                                    GameCanvas.activeUnit.sprite.play(3, -1);
                                    direction = Constants.TERTIARY_VALUE;
                                    if (!playerActor.hasDirtyFlag(4096)) {
                                        playerActor.sprite.play(3, -1);
                                        queuedDirection = direction;
                                    }
                                } else if ((a.data[15] & 8) != 0) {
                                    GameCanvas.activeUnit.sprite.play(1, -1);
                                    direction = Constants.PRIMARY_VALUE;
                                    if (!playerActor.hasDirtyFlag(4096)) {
                                        playerActor.sprite.play(1, -1);
                                        queuedDirection = direction;
                                    }
                                }
                                GameCanvas.setState(103);
                                // State 0 uses data[7]; a state equal to finalState uses data[9]
                                // and leaves StoryScene.currentEntity unset; any other state uses
                                // data[8].
                                if (a.currentState == 0) StoryScene.startScene(a.data[7], -1, -1);
                                else if (a.currentState == finalState) StoryScene.startScene(a.data[9], -1, -1);
                                else StoryScene.startScene(a.data[8], -1, -1);
                                if (a.currentState != finalState) StoryScene.currentEntity = a;
                                if (a.data[11] == 0) {
                                    a.setStopped(false);
                                    GameCanvas.removeOp(a);
                                    a.setDirtyFlag(4096);
                                }
                            }
                        }
                        break;
                    }
                    case 110: {
                        // Kind 110: while on frame 37, the lead entering the rectangle of size
                        // data[8] by data[9] at offset data[6], data[7] writes the save and plays
                        // frame 38 once; the actor is removed afterwards.
                        Actor a = actor;
                        if (!actor.hasDirtyFlag(2)) {
                            boolean inRange = playerInRect((a.posX >> Constants.SCALE_SHIFT) + a.data[6], (a.posY >> Constants.SCALE_SHIFT) + a.data[7], a.data[8], a.data[9]);
                            if (a.sprite.getFrame() == 37 && inRange) {
                                waitTimer++;
                                GameCanvas.soundEnabled = true;
                                a.sprite.play(38, 1);
                                // The save point records the world, then writes the save.
                                int i = GameCanvas.entityListSize;
                                // Every actor in GameCanvas.entityList is queued for the save. The one
                                // with this spawn id, which is this one, is forced (saved as removed).
                                while (--i >= 0) {
                                    if (GameCanvas.entityList[i].spawnId == a.spawnId) GameCanvas.queueEntry(GameCanvas.entityList[i], true);
                                    else GameCanvas.queueEntry(GameCanvas.entityList[i], false);
                                }
                                GameCanvas.writeSaveData(false);
                                waitActive = true;
                            } else if (a.sprite.getFrame() == 38) {
                                if (!waitActive) {
                                    waitTimer = 0;
                                    GameCanvas.removeOp(a);
                                    GameCanvas.savedExperience = Stats.experience;
                                    GameCanvas.savedLevel = Stats.level;
                                }
                                else {
                                    if (a.sprite.isFinished()) a.setDirtyFlag(4);
                                    waitTimer++;
                                    if (waitTimer >= 10) {
                                        waitTimer = 0;
                                        GameCanvas.removeOp(a);
                                        GameCanvas.savedExperience = Stats.experience;
                                        GameCanvas.savedLevel = Stats.level;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 300: {
                        // Kinds 91 and 105 point their effects back at themselves; unlinked
                        // effects, such as the one kind 53 spawns, do nothing here.
                        Actor a = actor;
                        if (actor.associatedActor1 != null) {
                            if (a.associatedActor1.kind == 105) {
                                // Effects on sheets 31 and 0 end when their one-shot animation
                                // ends; other sheets fly by velX/velY until they pass the view's
                                // right edge. Either way the spawner returns to state 0 and drops
                                // its link.
                                if (a.sprite.frames != GameCanvas.spriteSheets[31]
                                        && a.sprite.frames != GameCanvas.spriteSheets[0]) {
                                    a.posX += a.velX;
                                    a.posY += a.velY;
                                    if (a.posX > (800 + GameCanvas.cameraX) << Constants.SCALE_SHIFT) {
                                        a.associatedActor1.currentState = 0;
                                        a.associatedActor1.associatedActor1 = null;
                                        GameCanvas.removeOp(a);
                                    }
                                } else if (a.sprite.isFinished()) {
                                    a.associatedActor1.currentState = 0;
                                    a.associatedActor1.associatedActor1 = null;
                                    GameCanvas.removeOp(a);
                                }
                            } else if (a.associatedActor1.kind == 91) {
                                // A finished kind-91 effect stops the lead, starts scene 34 and
                                // sets flag 4 on itself, which kind 91 waits for before removing
                                // both.
                                if (a.sprite.isFinished()) {
                                    resetPlayer();
                                    GameCanvas.setState(103);
                                    StoryScene.startScene(34, -1, -1);
                                    a.associatedActor1 = null;
                                    a.setDirtyFlag(4);
                                }
                            }
                        }
                        break;
                    }
                    default: break;
                }
                cur = next;
            }
        }
    }

    /**
     * Draws lists 0 to 2 in list order, so later actors cover earlier ones; lists 3 and 4 are not
     * drawn here. Actors with flag 16 draw only when transparentPass is true, the rest only when
     * it is false.
     */
    static void refreshAll(boolean transparentPass) {
        for (int i = 0; i < 3; i++) refreshLayer(i, transparentPass);
    }

    static void refreshLayer(int li, boolean transparentPass) {
        Actor cur = actorLists[li];
        while (cur != null) {
            cur.draw(transparentPass);
            cur = cur.nextActor;
        }
    }

    /**
     * Unlinks every actor; removeFromList moves the head each time, so each inner loop ends when
     * its list is empty.
     */
    static void removeAll() {
        for (int li = 0; li < NUM_LISTS; li++) {
            int i = li;
            while (actorLists[i] != null) actorLists[i].removeFromList();
        }
    }

    /**
     * Inserts before the first actor whose key is not below the new one, keeping the list in
     * ascending key order; a new actor goes ahead of actors with an equal key. Neighbours' keys
     * are recomputed during the walk, not read from their cache.
     */
    static void addToLayer(Actor actor, int li) {
        actor.layer = li;
        actor.sortKey = actor.computeSortKey();
        Actor a = actor;
        Actor b = null;
        Actor c = actorLists[li];
        while (c != null && a.sortKey > c.computeSortKey()) {
            b = c;
            c = c.nextActor;
        }
        a.prevActor = b;
        a.nextActor = c;
        if (b == null) actorLists[li] = a;
        else b.nextActor = a;
        if (c != null) c.prevActor = a;
    }

    /**
     * Unlinks the actors in list 1 whose key changed, stacks them through nextActor, which is free
     * once removeFromList clears it, then reinserts each with addToLayer; reinsertion runs in the
     * reverse of list order.
     */
    static void resortLayer(int li) {
        Actor pending = null;
        Actor a = actorLists[1];
        while (a != null) {
            Actor snapshot = a.nextActor;
            int key = a.computeSortKey();
            if (key != a.sortKey) {
                a.sortKey = key;
                a.removeFromList();
                a.nextActor = pending;
                pending = a;
            }
            a = snapshot;
        }
        while (pending != null) {
            Actor snapshot = pending.nextActor;
            addToLayer(pending, 1);
            pending = snapshot;
        }
    }

    /**
     * Unlinks the actor and sets layer to -1; when the actor is a head, actorLists[layer] takes
     * its successor.
     */
    final void removeFromList() {
        if (prevActor != null) prevActor.nextActor = nextActor;
        else actorLists[layer] = nextActor;
        if (nextActor != null) nextActor.prevActor = prevActor;
        layer = -1;
        nextActor = prevActor = null;
    }

    final boolean hasDirtyFlag(int f) { return (flags & f) != 0; }
    final void setDirtyFlag(int f)        { flags |= f; }
    final void clearDirtyFlag(int f)      { flags &= ~f; }

    /**
     * Sets or clears bit 1 in the sprite's own flags, which draw passes to drawFrame for flag-16
     * actors; create turns it on when actor flag 1 is set.
     */
    public final void setHighlight(boolean on) {
        if (on) sprite.flags |= 1;
        else    sprite.flags &= ~1;
    }

    /**
     * true clears flag 2 and false sets it, and flag 2 makes most update and draw code skip the
     * actor. Kind 53 differs: true on frame 34 also sets 8192, which processState uses to reveal
     * it or pan to it; false on frame 9 or 2 plays frame 8 and leaves flag 2 unchanged.
     */
    public final void setStopped(boolean on) {
        if (on) {
            flags &= ~2;
            if (kind == 53 && sprite.getFrame() == 34) {
                setDirtyFlag(8192);
                return;
            }
        }
        else {
            if (kind == 53 && (sprite.getFrame() == 9 || sprite.getFrame() == 2)) {
                sprite.play(8, -1);
                return;
            }
            flags |= 2;
        }
    }

    /**
     * Picks the walk frame from the larger velocity component; equal magnitudes, including both
     * zero, count as vertical, and zero then plays frame 0.
     */
    private void faceVelocity() {
        if (Math.abs(velX) > Math.abs(velY)) {
            if (velX > 0) sprite.play(3, -1);
            else sprite.play(2, -1);
        }
        else {
            if (velY > 0) sprite.play(1, -1);
            else sprite.play(0, -1);
        }
    }

    /**
     * Tests the lead against a band beside this actor chosen by data[15]: bits 1 and 2 need the
     * lead's x within x..x + data[5] and a vertical gap under 200 px, with bit 1 also rejecting a
     * lead above the actor; bits 4 and 8 need y within y..y + data[6] and a horizontal gap under
     * 200. No bit set, or a lead outside the column band, gives false.
     */
    private boolean isFacingPlayer() {
        int px = GameCanvas.activeUnit.posX   >> Constants.SCALE_SHIFT;
        int py = GameCanvas.activeUnit.posY   >> Constants.SCALE_SHIFT;
        int tx = posX    >> Constants.SCALE_SHIFT;
        int ty = posY    >> Constants.SCALE_SHIFT;

        if (kind == 106) {
            // Vertical execute direction: player must be in column range.
            if ((data[15] & 1) != 0
             || (data[15] & 2) != 0) {
                if (px >= tx && px <= tx + data[5]
                        && Math.abs(ty - py) < 200) {
                    return !((data[15] & 1) != 0 && py < ty);
                }
            }
            // Horizontal execute direction: player must be in row range.
            else if ((data[15] & 4) != 0
                  || (data[15] & 8)  != 0) {
                return py >= ty && py <= ty + data[6]
                       && Math.abs(tx - px) < 200;
            }
        } else {
            if ((data[15] & 1) != 0
             || (data[15] & 2) != 0) {
                if (px >= tx && px <= tx + data[5]
                        && Math.abs(ty - py) < 200) {
                    return !((data[15] & 1) != 0 && py < ty);
                }
            } else if ((data[15] & 4) != 0
                    || (data[15] & 8)  != 0) {
                return py >= ty && py <= ty + data[6]
                       && Math.abs(tx - px) < 200;
            }
        }
        return false;
    }

    // Finds a free collision tile at the actor's centre or up to two tiles
    // away in the direction given by data[15]; stores it as the path target.
    private boolean findFreeTile() {
        // Centre cell of the actor's rectangle: position (200, 120) with data[5] 80 and data[6] 40
        // gives pixel (240, 140), cell (6, 3). If that cell is not free, one direction is
        // searched, picked by the lowest set bit of data[15], up to two cells out: bit 1 searches
        // +y, 2 -y, 4 -x and 8 +x, and r = 0 repeats the centre.
        int tx = ((posX >> Constants.SCALE_SHIFT) + data[5] / 2) / 40;
        int ty = ((posY >> Constants.SCALE_SHIFT) + data[6] / 2) / 40;
        int k  = kind;
        int dirMask = data[15];

        if (Animation.tileAt(3, tx, ty) == 0) {
            cellX1 = tx; cellY1 = ty;
            return true;
        }
        if ((dirMask & 1) != 0) {
            for (int r = 0; r < 3; r++)
                if (Animation.tileAt(3, tx, ty + r) == 0) {
                    cellX1 = tx; cellY1 = ty + r; return true;
                }
            return false;
        }
        if ((dirMask & 2) != 0) {
            for (int r = 0; r < 3; r++)
                if (Animation.tileAt(3, tx, ty - r) == 0) {
                    cellX1 = tx; cellY1 = ty - r; return true;
                }
            return false;
        }
        if ((dirMask & 4) != 0) {
            for (int r = 0; r < 3; r++)
                if (Animation.tileAt(3, tx - r, ty) == 0) {
                    cellX1 = tx - r; cellY1 = ty; return true;
                }
            return false;
        }
        if ((dirMask & 8) != 0) {
            for (int r = 0; r < 3; r++)
                if (Animation.tileAt(3, tx + r, ty) == 0) {
                    cellX1 = tx + r; cellY1 = ty; return true;
                }
            return false;
        }
        return false;
    }


    /**
     * Strict bounds on an 800 x 480 view; an actor exactly on an edge counts as off screen.
     */
    private boolean isOnScreen() {
        return screenX > 0 && screenX < 800
            && screenY > 0 && screenY < 480;
    }


    /**
     * Behaviour of kind 53, run by updateAll and once by create. It handles a timed restart on
     * sheet 111, trigger actors from data[10] and data[11], a draw-phase zone from data[12], and
     * on screen 101 a tap target on sheet 111, a camera pan to a reveal off screen, an edge marker
     * while frames 9 or 11 play off screen, and a one-time turn of the lead.
     */
    private void processState() {
        // Flag 0x400: the actor only waits for its animation to end and is then removed.
        if (hasDirtyFlag(0x400)) {
            if (sprite.isFinished()) GameCanvas.removeOp(this);
            return;
        }

        Actor trigger;
        Animation s;
        // Flag 0x1000 on sheet 111 frame 0 delays the actor for data[17] ticks, then clears 0x1000
        // and 4 and plays frame 0 once more.
        if (hasDirtyFlag(0x1000) && sprite.frames == GameCanvas.spriteSheets[111] && (sprite.getFrame() == 0)) {
            ticks++;
            if (ticks >= data[17]) {
                clearDirtyFlag(0x1000);
                clearDirtyFlag(4);
                s = sprite;
                s.play(Animation.STATE_IDLE, 1);
                s.play(0, 1);
            }
            return;
        }
        // Slot flag 4 on trigger data[10] clears flag 2; on trigger data[11] it sets flag 2 for
        // frames below 11 (frames 9 and 2 play frame 8 instead) and plays frame 8 on frame 11.
        if (data[10] >= 0) {
            trigger = GameCanvas.findOp(data[10]);
            if (trigger != null) {
                int flags = Stats.getSlotFlags(trigger.data[7]);
                if ((flags & 4) != 0) setStopped(true);
            }
        }
        if (data[11] >= 0) {
            trigger = GameCanvas.findOp(data[11]);
            if (trigger != null) {
                int flags = Stats.getSlotFlags(trigger.data[7]);
                if ((flags & 4) != 0) {
                    if (sprite.getFrame() < 11) setStopped(false);
                    else if (sprite.getFrame() == 9 || sprite.getFrame() == 11) sprite.play(8, -1);
                }
            }
        }
        int cx = posX >> Constants.SCALE_SHIFT;
        int cy = posY >> Constants.SCALE_SHIFT;
        // data[12] of 0 or more marks a zone at offset data[6], data[7] of size data[8] by
        // data[9]; the lead inside sets GameCanvas.drawPhase to 248 + data[12], so 3 gives 251.
        if (data[12] >= 0) {
            if (playerInRect(cx + data[6], cy + data[7], data[8], data[9])) {
                GameCanvas.fontLoaded = true;
                GameCanvas.drawPhase = 248 + data[12];
            }
        }
        // Everything below runs only on screen 101 while flag 2 is clear. Otherwise any
        // marker or effect is removed.
        if (!hasDirtyFlag(2) && GameCanvas.screenId == 101) {
            s = sprite;
            // Sheet 111, frame 0 is a tap target: each time frame 0 ends it is hidden by flag 4
            // for more than data[18] ticks and then plays once more; processState returns after
            // this block.
            if (sprite.frames == GameCanvas.spriteSheets[111] && (sprite.getFrame() == 0)) {
                if (hasDirtyFlag(4)) {
                    ticks++;
                    if (ticks > data[18]) {
                        clearDirtyFlag(4);
                        s = sprite;
                        s.play(Animation.STATE_IDLE, 1);
                        s.play(0, 1);
                    }
                } else if (sprite.isFinished()) {
                    setDirtyFlag(4);
                    ticks = 0;
                }
                if (touchedInArea(screenX + data[6], screenY + data[7], data[8], data[9]))
                    needsRedraw = true;

                // The first tap shows dialog 24, spawns a kind-300 effect at the actor, counts up
                // Stats.count and hides the actor; once that effect's animation ends both are
                // removed, the lead stops and the scene in data[16] starts.
                if (associatedActor1 == null) {
                    if (touchedInRegion(screenX + data[6], screenY + data[7], data[8], data[9])) {
                        needsRedraw = true;
                        GameCanvas.showDialog(24, false);
                        associatedActor1 = GameCanvas.createOp(300, 0,
                            (screenX + GameCanvas.cameraX) << Constants.SCALE_SHIFT,
                            (screenY + GameCanvas.cameraY) << Constants.SCALE_SHIFT);
                        associatedActor1.sprite.play(1, 1);
                        setDirtyFlag(4);
                        if (Stats.count < 999)
                            Stats.count = Stats.count + 1;
                    }
                } else if (associatedActor1.sprite != null) {
                    if (associatedActor1.sprite.isFinished()) {
                        GameCanvas.removeOp(this);
                        GameCanvas.removeOp(associatedActor1);
                        resetPlayer();
                        GameCanvas.setState(103);
                        StoryScene.startScene(data[16], -1, -1);
                    }
                }
                return;
            }
            // Hide while the linked actor is stopped or done.
            if (associatedActor2 != null)
                if (associatedActor2.hasDirtyFlag(2) || associatedActor2.hasDirtyFlag(4096))
                    setDirtyFlag(4);

            // Frame 11 is a one-shot that hands over to the loop on frame 9.
            if (sprite.getFrame() == 11 && sprite.isFinished())
                sprite.play(9, -1);

            // Frame 34 with 8192, set by setStopped(true), is waiting to be revealed: on screen it
            // plays frame 11 once at once; off screen the camera pans to it first.
            if (sprite.getFrame() == 34) {
                if (isOnScreen()) {
                    if (hasDirtyFlag(8192)) {
                        sprite.play(11, 1);
                        clearDirtyFlag(8192);
                    }
                } else if (hasDirtyFlag(8192)) {
                    // Off-screen: move the camera toward this actor in steps.
                    selectedActor = this;
                    GameCanvas.cameraMode = 3;
                    GameCanvas.centerCameraOn(posX, posY);
                    GameCanvas.returnCameraX = GameCanvas.cameraX;
                    GameCanvas.returnCameraY = GameCanvas.cameraY;
                    // Each step covers a tenth of the distance when either tenth is at least 20
                    // px; otherwise the longer axis moves 20 px per step and the other keeps the
                    // ratio. Example: tenths of 10 and 5 give steps of 20 and 10.
                    int dx = (GameCanvas.targetCameraX - GameCanvas.returnCameraX) / 10;
                    int dy = (GameCanvas.targetCameraY - GameCanvas.returnCameraY) / 10;
                    int adx = Math.abs(dx), ady = Math.abs(dy);
                    if (adx >= 20 || ady >= 20) {
                        GameCanvas.cameraStepY = dy; GameCanvas.cameraStepX = dx;
                    } else if (adx > ady) {
                        GameCanvas.cameraStepX = dx < 0 ? -20 :  20;
                        GameCanvas.cameraStepY = dy < 0 ? -(ady * 20 / adx) : ady * 20 / adx;
                    } else {
                        GameCanvas.cameraStepY = dy < 0 ? -20 :  20;
                        GameCanvas.cameraStepX = dx < 0 ? -(adx * 20 / ady) : adx * 20 / ady;
                    }
                    GameCanvas.showNotice(26);
                    // 0x2000 is the same bit as 8192, so the pan is set up only once.
                    clearDirtyFlag(0x2000);
                    return;
                }
            }

            // Flag 256 records that an edge marker was made; once the frame leaves 9 and 11 the
            // marker is removed.
            if (sprite.getFrame() != 9 && sprite.getFrame() != 11 && hasDirtyFlag(256)) {
                if (associatedActor1 != null) {
                    GameCanvas.removeOp(associatedActor1);
                    associatedActor1 = null;
                }
            }

            // On frames 9 and 11 the actor is tracked: off screen a kind-301 marker sits on the
            // view edge toward it, and on screen the marker is removed.
            if (sprite.getFrame() == 9 || sprite.getFrame() == 11) {
                // ── Off-screen: place an edge marker pointing at the actor ──
                if (!isOnScreen()) {
                    if (associatedActor1 == null)
                        associatedActor1 = GameCanvas.createOp(301, 0, 0, 0);
                    setDirtyFlag(256);
                    int ax = posX >> Constants.SCALE_SHIFT;
                    int ay = posY >> Constants.SCALE_SHIFT;
                    // View centre in map pixels for an 800 x 480 view. Within 80 px horizontally
                    // above it, 40 px below it, or 80 px vertically to either side, the marker
                    // sits at that edge's midpoint; diagonal cases use where the line from this
                    // actor to the lead meets the top or bottom half-edge, or the side half-edge
                    // when segmentIntersect does not return 1. Frames 16, 17 and 33 to 38 pick the
                    // arrow.
                    int cx2 = GameCanvas.cameraX + 400, cy2 = GameCanvas.cameraY + 240;
                    int px2 = GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT;
                    int py2 = GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT;
                    int dx2 = Math.abs(ax - cx2), dy2 = Math.abs(ay - cy2);

                    if (dx2 < 80 && ay < cy2) {
                        GameCanvas.segmentIntersectX = cx2;
                        GameCanvas.segmentIntersectY = GameCanvas.cameraY;
                        associatedActor1.sprite.play(17, -1);
                    } else if (dx2 < 40 && ay > cy2) {
                        GameCanvas.segmentIntersectX = cx2;
                        GameCanvas.segmentIntersectY = GameCanvas.cameraY + 480;
                        associatedActor1.sprite.play(16, -1);
                    } else if (ax < cx2 && dy2 < 80) {
                        GameCanvas.segmentIntersectX = GameCanvas.cameraX;
                        GameCanvas.segmentIntersectY = cy2;
                        associatedActor1.sprite.play(33, -1);
                    } else if (ax > cx2 && dy2 < 80) {
                        GameCanvas.segmentIntersectX = GameCanvas.cameraX + 800;
                        GameCanvas.segmentIntersectY = cy2;
                        associatedActor1.sprite.play(34, -1);
                    } else if (ax < cx2 && ay < cy2) {
                        if (GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX, GameCanvas.cameraY, cx2, GameCanvas.cameraY) != 1)
                            GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraX, cy2);
                        associatedActor1.sprite.play(35, -1);
                    } else if (ax > cx2 && ay < cy2) {
                        if (GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX + 800, GameCanvas.cameraY, cx2, GameCanvas.cameraY) != 1)
                            GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX + 800, GameCanvas.cameraY, GameCanvas.cameraX + 800, cy2);
                        associatedActor1.sprite.play(36, -1);
                    } else if (ax < cx2 && ay > cy2) {
                        if (GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX, GameCanvas.cameraY + 480, cx2, GameCanvas.cameraY + 480) != 1)
                            GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX, GameCanvas.cameraY + 480, GameCanvas.cameraX, cy2);
                        associatedActor1.sprite.play(37, -1);
                    } else if (ax > cx2 && ay > cy2) {
                        if (GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX + 800, GameCanvas.cameraY + 480, cx2, GameCanvas.cameraY + 480) != 1)
                            GameCanvas.segmentIntersect(ax, ay, px2, py2, GameCanvas.cameraX + 800, GameCanvas.cameraY + 480, GameCanvas.cameraX + 800, cy2);
                        associatedActor1.sprite.play(38, -1);
                    }
                    // Minimum safe y-clamp.
                    if (GameCanvas.segmentIntersectX - GameCanvas.cameraX < 140) {
                        if (GameCanvas.segmentIntersectY < GameCanvas.cameraY + 60) GameCanvas.segmentIntersectY = GameCanvas.cameraY + 60;
                    } else if (GameCanvas.segmentIntersectX - GameCanvas.cameraX > 300) {
                        if (GameCanvas.segmentIntersectY < GameCanvas.cameraY + 60) GameCanvas.segmentIntersectY = GameCanvas.cameraY + 60;
                    }
                    associatedActor1.posX = GameCanvas.segmentIntersectX << Constants.SCALE_SHIFT;
                    associatedActor1.posY = GameCanvas.segmentIntersectY << Constants.SCALE_SHIFT;
                    return;
                }
                // On-screen: remove marker.
                if (associatedActor1 != null) { GameCanvas.removeOp(associatedActor1); associatedActor1 = null; }
                // With 0x1000 clear and the lead inside data[13..16], the lead is turned once
                // toward this actor if they share a row or column within 40 px, and lastPathX/Y
                // are set to this actor's position; 0x1000 then blocks repeats.
                if (!hasDirtyFlag(0x1000) && playerInRect(cx + data[13], cy + data[14], data[15], data[16])) {
                    // Walk the lead actor onto this actor's tile when aligned.
                    Actor la = GameCanvas.activeUnit;
                    // The subtraction runs before the shift, so these are pixel differences; both
                    // under 40 means the lead is already there and no turn happens.
                    int dx3 = posX - la.posX >> Constants.SCALE_SHIFT;
                    int dy3 = posY - la.posY >> Constants.SCALE_SHIFT;
                    int dir = 0;
                    // dy3 below 0 means this actor is above the lead and picks the negative-y
                    // direction; dx3 below 0 picks negative x.
                    if (Math.abs(dx3) < 40) {
                        if (Math.abs(dy3) < 40) { dir = 0; }
                        else if (dy3 < 0) dir = Constants.QUATERNARY_VALUE;
                        else              dir = Constants.SECONDARY_VALUE;
                    } else if (Math.abs(dy3) < 40) {
                        if (dx3 < 0) dir = Constants.PRIMARY_VALUE;
                        else         dir = Constants.TERTIARY_VALUE;
                    }
                    if (dir != 0) {
                        direction = dir;
                        lastPathX = posX; lastPathY = posY;
                        la.setDirection(direction, Constants.MARGIN);
                        if (la.velX != 0) la.posY = snapToTile(lastPathY, false);
                        else              la.posX = snapToTile(lastPathX, true);
                    }
                    setDirtyFlag(0x1000);
                }
            }
        } else if (associatedActor1 != null) {
            GameCanvas.removeOp(associatedActor1);
            associatedActor1 = null;
        }
    }

    // touchedInRegion and touchedInArea take a screen rectangle, y down like the canvas and its
    // touch zones. All bounds are strict.
    static boolean touchedInRegion(int x, int y, int w, int h) {
        // Gated on GameCanvas.actionPressed with exclusive edges: a 40 x 40 box at (100, 100)
        // accepts pointer x and y of 101..139.
        if (!GameCanvas.actionPressed) return false;
        return GameCanvas.pointerY > y       && GameCanvas.pointerY < y + h
            && GameCanvas.pointerX > x       && GameCanvas.pointerX < x + w;
    }

    /**
     * The arguments are not read: the press position is tested against the fixed area x 711..849,
     * y 391..479, gated on GameCanvas.hasLeftArrow.
     */
    static boolean touchedButton(int x, int y, int w, int h) {
        if (!GameCanvas.hasLeftArrow) return false;
        return GameCanvas.pressY > 390 && GameCanvas.pressY < 480
            && GameCanvas.pressX > 710    && GameCanvas.pressX < 850;
    }

    /**
     * Same strict test as touchedInRegion but gated on GameCanvas.hasLeftArrow; in this class its
     * results only request redraws.
     */
    static boolean touchedInArea(int x, int y, int w, int h) {
        if (!GameCanvas.hasLeftArrow) return false;
        return GameCanvas.pointerY > y       && GameCanvas.pointerY < y + h
            && GameCanvas.pointerX > x       && GameCanvas.pointerX < x + w;
    }

    /**
     * Same test on a y-up rectangle flipped against a 480 px screen, gated on movedBack.
     */
    static boolean touchedInSlot(int x, int y, int w, int h) {
        // Example: y 100 and h 50 give top 330, so pointer y of 331..379 matches.
        if (!GameCanvas.dragActive) return false;
        int top = 480 - y - h;
        return GameCanvas.pointerY > top     && GameCanvas.pointerY < top + h
            && GameCanvas.pointerX > x       && GameCanvas.pointerX < x + w;
    }

    /**
     * Tests the lead's map pixel position with inclusive edges, false when there is no lead: x 980
     * with w 120 accepts 980..1100.
     */
    private static boolean playerInRect(int x, int y, int w, int h) {
        if (GameCanvas.activeUnit == null) return false;
        int px = GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT;
        int py = GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT;
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public final void render() { draw(false); }

    /**
     * The sprite's animation advances by GameCanvas.frameDelta before the hidden checks, so a
     * hidden actor still advances in its pass and timing follows drawing, not updateAll.
     */
    private void draw(boolean transparentPass) {
        if (transparentPass && !hasDirtyFlag(16)) return;
        if (!transparentPass &&  hasDirtyFlag(16)) return;
        if (sprite != null) sprite.update(GameCanvas.frameDelta);

        switch (kind) {
            // These kinds have no sprite and only refresh the screen position their touch tests
            // read.
            case 101: case 102: case 103:
            case 104: case 105: case 106:
            case 108:
                updateScreenPos();
                break;

            // These kinds draw frame 0 of sheet 69 under the sprite at the same screen point, 16
            // px lower for kind 91.
            case 55: case 56: case 57: case 58: case 59: case 60:
            case 61: case 62: case 63: case 64: case 65: case 66:
            case 67: case 68: case 69: case 70: case 71: case 72:
            case 73: case 74: case 75: case 76: case 77: case 78:
            case 79: case 80: case 81: case 91: {
                updateScreenPos();

                if (!hasDirtyFlag(2) && !hasDirtyFlag(4)) {
                    if (sprite == null) return;
                    Animation sp = sprite;
                    sp.x = screenX; sp.y = screenY;
                    // Animation 69 is drawn underneath the sprite.
                    SpriteSheet shadowAnim = GameCanvas.spriteSheets[69];
                    if (kind == 91)
                        shadowAnim.drawFrame(GameCanvas.screenGraphics, 0, screenX, screenY + 16, 0);
                    else
                        shadowAnim.drawFrame(GameCanvas.screenGraphics, 0, screenX, screenY, 0);
                    // A drawing failure prints the kind and the frame carries on.
                    try { sprite.draw(); }
                    catch (Exception e) { System.out.println(kind); }
                }
                break;
            }

            default: {
                updateScreenPos();
                if (!hasDirtyFlag(2) && !hasDirtyFlag(4)) {
                    if (sprite == null) return;
                    // Kind-300 effects are not drawn while StoryScene.paused is set.
                    if (kind == 300 && StoryScene.paused) return;
                    Animation sp = sprite;
                    sp.x = screenX; sp.y = screenY;
                    try {
                        // Flag 16: draw the current frame at map coordinates.
                        if (hasDirtyFlag(16)) {
                            // The camera is not subtracted here, unlike the screenX/screenY path.
                            sprite.frames.drawFrame(GameCanvas.screenGraphics, sprite.currentFrame(), posX >> Constants.SCALE_SHIFT, posY >> Constants.SCALE_SHIFT, sprite.flags);
                        } else {
                            sprite.draw();
                        }
                    } catch (Exception e) { System.out.println(kind); }

                    // Frames 31 and 32 are the ones kinds 105 and 106 play on their indicator
                    // actor.
                    if (kind == 53) {
                        // Frame 31 finished: return to the base frame.
                        if (sprite.getFrame() == 31 && sprite.isFinished())
                            sprite.play(data[5], -1);
                        // Frame 32 finished: hide the actor.
                        if (sprite.getFrame() == 32 && sprite.isFinished())
                            setDirtyFlag(4);
                    } else if (kind == 110) {
                        // Show text 3118 while the wait is active.
                        if (waitActive && waitTimer > 0
                                && (sprite.getFrame() == 37 || sprite.getFrame() == 38))
                            GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(3118), 790, 470, 40);
                    }
                }
                break;
            }
        }
    }

    private void updateScreenPos() {
        // Shifts by 8, the same scale used when create sets posX from data[2].
        // Constants.SCALE_SHIFT must also be 8 for the other conversions in this class to agree.
        // Adding half a tile rounds before the shift.
        screenX = ((posX + (GameCanvas.fixedOne >> 1)) >> 8) - GameCanvas.cameraX;
        screenY = ((posY + (GameCanvas.fixedOne >> 1)) >> 8) - GameCanvas.cameraY;
    }

    /**
     * Packs sortLayer, pixel y and pixel x into one key, so lists order by layer, then row, then
     * column; x or y of 1024 or more spills into the next field. Example: layer 50, y 300 and x
     * 120 give 50 * 1048576 + 300 * 1024 + 120 = 52736120.
     */
    private int computeSortKey() {
        return (sortLayer << 20)
             + (((posY + (GameCanvas.fixedOne>>1)) >>8) << 10)
             + ((posX  + (GameCanvas.fixedOne>>1)) >>8);
    }

    /**
     * Each difference is reduced to pixels first, so the result is in squared pixels: gaps of 30
     * and 40 px give 2500.
     */
    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = (x1 - x2) >> Constants.SCALE_SHIFT;
        int dy = (y1 - y2) >> Constants.SCALE_SHIFT;
        return dx * dx + dy * dy;
    }

    /**
     * Stops the lead, drops its path, and shows the standing frame of the lead's current facing on
     * both the lead and the player actor, so the player actor copies that facing.
     */
    private static void resetPlayer() {
        GameCanvas.activeUnit.velX = GameCanvas.activeUnit.velY = 0;
        GameCanvas.activeUnit.currentState = 0;
        pathNodes = -1;
        GameCanvas.activeUnit.sprite.play(GameCanvas.activeUnit.sprite.getFrame() % 4, -1);
        playerActor.sprite.play(GameCanvas.activeUnit.sprite.getFrame() % 4, -1);
    }

    /**
     * Points the lead at node stepCount from its current cell, testing x before y, and makes that
     * node's centre the next waypoint, or targetX/targetY on the last leg; node (7, 2) gives pixel
     * (300, 100). When a leg turns mid-walk, repathing false puts the lead back on the previous
     * waypoint so the turn happens on a tile centre.
     */
    static void advancePath(boolean repathing) {
        int ax = pathFinder.nodeX(stepCount);
        int by  = pathFinder.nodeY(stepCount);
        int lx  = (GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) / 40;
        int ly  = (GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT) / 40;
        int t = direction;
        if (ax < lx) direction = Constants.PRIMARY_VALUE;
        else if (ax > lx) direction = Constants.TERTIARY_VALUE;
        else if (by < ly) direction = Constants.QUATERNARY_VALUE;
        else if (by > ly) direction = Constants.SECONDARY_VALUE;
        else System.out.println("Invalid Path Finding");
        if (!repathing && t != direction) { GameCanvas.activeUnit.posX = lastPathX; GameCanvas.activeUnit.posY = lastPathY; }
        if (stepCount == 0) { lastPathX = targetX; lastPathY = targetY; }
        else { lastPathX = (ax * 40 + 20) << Constants.SCALE_SHIFT; lastPathY = (by * 40 + 20) << Constants.SCALE_SHIFT; }
        GameCanvas.activeUnit.setDirection(direction, Constants.MARGIN);
    }

    /**
     * Returns the centre of the 40 px tile holding sx: pixel 133 gives 140. Both values of yAxis
     * give the same result.
     */
    private static int snapToTile(int sx, boolean yAxis) {
        if (yAxis) return (((sx >> Constants.SCALE_SHIFT) / 40) * 40 + 20) << Constants.SCALE_SHIFT;
        return (((sx >> Constants.SCALE_SHIFT) / 40) * 40 + 20) << Constants.SCALE_SHIFT;
    }

    /**
     * Sets a speed along one axis and plays the walk frame: TERTIARY +x frame 7, PRIMARY -x frame
     * 5, QUATERNARY -y frame 4, SECONDARY +y frame 6. Speed 0 then swaps to the standing frame,
     * the walk frame modulo 4; any other dir value leaves the actor still.
     */
    final void setDirection(int dir, int speedFactor) {
        velX = velY = 0;
        if (dir == Constants.TERTIARY_VALUE) { sprite.play(7, -1); velX = speedFactor; }
        else if (dir == Constants.PRIMARY_VALUE) { sprite.play(5, -1); velX = -speedFactor; }
        else if (dir == Constants.QUATERNARY_VALUE) { sprite.play(4, -1); velY = -speedFactor; }
        else if (dir == Constants.SECONDARY_VALUE) { sprite.play(6, -1); velY = speedFactor; }
        if (speedFactor == 0) sprite.play(sprite.getFrame() % 4, -1);
    }

    /**
     * Inverse of setDirection's standing frames: an index modulo 4 of 3, 1 or 0 gives TERTIARY,
     * PRIMARY or QUATERNARY, and anything else SECONDARY; create seeds the lead's facing with it.
     */
    static int directionFromIndex(int frameIdx) {
        if (frameIdx % 4 == 3) return Constants.TERTIARY_VALUE;
        if (frameIdx % 4 == 1) return Constants.PRIMARY_VALUE;
        if (frameIdx % 4 == 0) return Constants.QUATERNARY_VALUE;
        return Constants.SECONDARY_VALUE;
    }

    /**
     * Starts the level of the actor with this spawn id the same way kind 102 does on contact; that
     * actor must exist, since src is dereferenced.
     */
    static void activateActor(int spawnId) {
        Actor src = GameCanvas.findOp(spawnId);
        Actor focusActor = GameCanvas.findOp(src.data[8]);
        Actor altActor = GameCanvas.findOp(src.data[9]);
        Stats.startLevel(src.data[7], focusActor, altActor);
        GameCanvas.setState(102);
    }

    // Moves the path target onto a free neighbouring tile if needed;
    // false when none is free or it equals the start tile.
    private static boolean stepPath() {
        // Works on cellX1/cellY1 in place: keeps the target if its live layer-3 tile is 0, else
        // moves it one cell right, left, down or up, taking the first free one. A result equal to
        // the start cell, or no free cell, gives false and callers run no search.
        if (Animation.tileAt(3, cellX1, cellY1) == 0) {
            if (cellX0 != cellX1 || cellY0 != cellY1) return true;
            return false;
        }
        if (Animation.tileAt(3, cellX1 + 1, cellY1) == 0) {
            cellX1++;
            if (cellX0 != cellX1 || cellY0 != cellY1) return true;
            return false;
        }
        if (Animation.tileAt(3, cellX1 - 1, cellY1) == 0) {
            cellX1--;
            if (cellX0 != cellX1 || cellY0 != cellY1) return true;
            return false;
        }
        if (Animation.tileAt(3, cellX1, cellY1 + 1) == 0) {
            cellY1++;
            if (cellX0 != cellX1 || cellY0 != cellY1) return true;
            return false;
        }
        if (Animation.tileAt(3, cellX1, cellY1 - 1) == 0) {
            cellY1--;
            if (cellX0 != cellX1 || cellY0 != cellY1) return true;
            return false;
        }
        return false;
    }

    /**
     * Snapshots layer 3 for PathFinder, resets the cells and pathNodes and makes a new PathFinder;
     * it must run before any path request on the current map.
     */
    static void initPathing() {
        int w = Animation.mapDims[3][2];
        int h = Animation.mapDims[3][3];
        int i = 0;
        collisionGrid = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                collisionGrid[i++] = (byte) Animation.tileAt(3, x, y);

        cellX0 = cellY0 = cellX1 = cellY1 = -1;
        searchOffset   = 0;
        pathGridWidth  = 10;
        pathGridHeight = 10;
        nodeIndex      = 5;
        searchDepth    = 4;
        pathNodes      = -1;
        pathFinder     = new PathFinder();
    }

    /**
     * Path from the lead's cell to the cell under GameCanvas.getViewX/getViewY, with those pixels
     * as the final target; clearing actorA drops any pending interaction walk. true means a search
     * ran and pathNodes holds its result.
     */
    static boolean updatePath() {
        cellX0 = (GameCanvas.activeUnit.posX >> Constants.SCALE_SHIFT) / 40;
        cellY0 = (GameCanvas.activeUnit.posY >> Constants.SCALE_SHIFT) / 40;
        cellX1 = GameCanvas.getViewX() / 40;
        cellY1 = GameCanvas.getViewY() / 40;
        pathNodes = 0;
        actorA = null;
        if (stepPath()) {
            pathFinder.setup(Animation.mapDims[3][2], Animation.mapDims[3][3], collisionGrid, pathGridWidth, pathGridHeight, nodeIndex, searchDepth);
            pathFinder.findPath(cellX0, cellY0, 0, cellX1, cellY1);
            pathNodes = pathFinder.nodeCount();
            targetX = GameCanvas.getViewX() << Constants.SCALE_SHIFT;
            targetY = GameCanvas.getViewY() << Constants.SCALE_SHIFT;
            return true;
        }
        return false;
    }

    /**
     * Builds an actor from its spawn record and links it into list listId. Sprite kinds take a
     * sheet from the kind: 52-54 use 30-32, 55-81 use 41-67 (61 uses 41 and starts hidden), 91-98
     * use 33-40 and 110 uses 31; kinds 101-108 get no sprite and unknown kinds become -1.
     */
    public static Actor create(int kind, int listId, int[] dataId) {
        Actor a = new Actor();
        Actor actor = a;
        int[] data = dataId;
        a.kind = kind; a.data = data;
        if (data != null) {
            a.spawnId = data[1];
            a.flags = a.data[4];
        }
        int listIdx = listId;
        a.sortLayer = 50;
        // Pixel spawn point scaled by 8 bits: data[2] 120 gives 30720.
        a.posX = data[2] << 8;
        a.posY = data[3] << 8;
        Animation s;
        switch (a.kind) {
            case 52: case 53: case 54: {
                // Kinds 52-54 sort at layer 0, under the default 50, except kind 53 with start
                // animation 6 at 100.
                if (a.kind == 53 && data[5] == 6)
                    a.sortLayer = 100;
                else
                a.sortLayer = 0;
                SpriteSheet anim = GameCanvas.spriteSheets[30 + (a.kind - 52)];
                a.sprite = new Animation(anim, a.screenX, a.screenY);
                try {
                    // Kind 54 starting on frame 37 plays it once so the countdown cycle in
                    // updateAll can begin; the others loop their start animation.
                    if (data[5] == 37 && a.kind == 54) a.sprite.play(data[5], 1);
                    else a.sprite.play(data[5], -1);
                } catch (Exception e) {System.out.println(a.spawnId);}
                // Kind 53 runs one processState step straight away.
                if (a.kind == 53) {a.processState();}
                break;
            }
            case 55: case 56: case 57: case 58: case 59: case 60:
            case 61: case 62: case 63: case 64: case 65: case 66:
            case 67: case 68: case 69: case 70: case 71: case 72:
            case 73: case 74: case 75: case 76: case 77: case 78:
            case 79: case 80: case 81: {
                a.updateScreenPos();
                SpriteSheet anim = GameCanvas.spriteSheets[41 + (a.kind - 55)];
                    // Kind 61 uses animation 41 and starts hidden.
                    if (a.kind == 61) {
                        a.sprite = new Animation(GameCanvas.spriteSheets[41], a.screenX, a.screenY);
                        a.sprite.play(0, -1);
                        a.setDirtyFlag(4);
                    } else {
                        a.sprite = new Animation(anim, a.screenX, a.screenY); a.sprite.play(data[5], -1);
                    }
                    // The kind-55 actor becomes GameCanvas.activeUnit, takes its facing from its
                    // start animation and fills the trail with its spawn point.
                    if (a.kind == 55) {
                        GameCanvas.activeUnit = a; s = a.sprite;
                        direction = directionFromIndex(s.getFrame());
                        for (int i = 0; i < 5; i++) { tileMapWidth[i] = a.posX; tileMapHeight[i] = a.posY; tileMapDir[i] = direction;  }
                    } else if (a.kind == 56) {
                        playerActor = a;
                        // The chapter's world: in world 0 (no chapter has it) the player actor
                        // ignores the lead's trail.
                        if (GameCanvas.levelWorldIds[GameCanvas.currentChapter] == 0) a.setDirtyFlag(0x1000);
                    }
                break;
            }
            case 91: case 92: case 93: case 94:
            case 95: case 96: case 97: case 98: {
                a.sortLayer = 0;
                SpriteSheet anim = GameCanvas.spriteSheets[33 + (a.kind - 91)];
                // Worlds 2 and 4 call setLocked(1) on the sheet of kind 93 or 95; the sheet object
                // comes from the shared spriteSheets array, so every actor using it is affected.
                if (GameCanvas.levelWorldIds[GameCanvas.currentChapter] == 2 && a.kind == 93) anim.setLocked(1);
                if (GameCanvas.levelWorldIds[GameCanvas.currentChapter] == 4 && a.kind == 95) anim.setLocked(1);
                a.sprite   = new Animation(anim, a.screenX, a.screenY);
                try {a.sprite.play(data[5], -1);}
                catch (Exception e) {System.out.println(a.spawnId);}
                break;
            }
            case 101: case 102: case 103: case 104:
            case 105: case 106: case 107: case 108: {
                // screenX/screenY come straight from data in pixels; draw replaces them through
                // updateScreenPos for every kind except 107.
                a.screenX = data[2]; a.screenY = data[3];
                a.currentState = 0;
                break;
            }

            case 110: {
                a.updateScreenPos();
                SpriteSheet anim = GameCanvas.spriteSheets[31];
                a.sprite = new Animation(anim, a.screenX, a.screenY);
                a.sprite.play(data[5], -1);
                // Resets the shared save-point timer for each new kind-110 actor.
                waitTimer = 0;
                a.sortLayer = 0;
                break;
            }
            default:
                // Unknown kinds are still linked and are removed on the next updateAll.
                a.kind = -1;
                break;
        }
        // Actor flag 1 turns on the sprite's highlight bit.
        if (a.sprite != null && a.hasDirtyFlag(1))
            a.setHighlight(true);
        addToLayer(actor, listIdx);
        return actor;
    }

    /**
     * startAlpha is not read. With fadeIn the alpha starts at 255 and steps by -127: stepFade
     * gives 128, then 1, then stops at -126 with sprite.alpha left at 1. Otherwise it starts at 0
     * and steps by +127: 127, 254, then stops at 381 and sets sprite.alpha to -1.
     */
    public final void setAlpha(int startAlpha, boolean fadeIn) {
        highlightAnimFrames = 2;
        if (fadeIn) { initialState = -127; lastState     = 255; }
        else         { initialState =  127; lastState     = 0;   }
        stateTransitioning = true;
        sprite.alpha = lastState;
    }


    /**
     * Each call moves the alpha one step; leaving 0..255 ends the fade, and only an end at 255 or
     * above writes -1 to sprite.alpha.
     */
    public final void stepFade() {
        if (stateTransitioning) {
            highlightAnimFrames--;
            lastState += initialState;
            if (lastState >= 0 && lastState <= 255) {
                sprite.alpha = lastState;
            } else {
                stateTransitioning = false;
                highlightAnimFrames = 0;
                if (lastState >= 255) { sprite.alpha = -1; }
            }
        }
    }

    /**
     * True after two stepFade calls even while stateTransitioning is still set, or once the fade
     * has ended.
     */
    public final boolean isFadeDone() {
        return !stateTransitioning || highlightAnimFrames <= 0;
    }
}
