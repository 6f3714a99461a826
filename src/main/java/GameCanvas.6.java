import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance shares one camera, touch-zone list and cinematic set.
 * The 120/160 offsets and the 240x320 clip assume a 240x320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    private static int mode;
    public static int subMode;
    private static Animation mainAnimation;
    private static Animation backAnimation;
    public static Animation cursorAnimation;
    public static Animation frameAnimation;
    public static Animation effectAnimation;
    public static Animation overlayAnimation;
    private static String[] labelTable;
    private static int[] colTable;
    public static final int[] defaultCommands;
    public static int[] activeBuffer;
    public static int menuState;
    public static int stageIndex;
    private static int[] flags;
    private static int cursorIndex;
    private static int menuStep;
    private static byte[] saveBuffer;
    static int fadeAlpha;
    static int fadeColor;
    static boolean fontLoaded;
    private static int cinematicActorBits;
    public static int screenId;
    private static byte[][][] cinematicTracks;
    private static short[] animTableA;
    private static short[] animTableB;
    private static short[] animTableC;
    private static byte[] animBytes;
    public static boolean cinematicRunning;
    private static boolean colorPending;
    private static boolean fadeOut;
    private static boolean fadeStarted;
    private static int elapsedMs;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static boolean snapCamera;
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int cameraStepX;
    public static int cameraStepY;
    public static int cameraMode;
    public static int returnCameraX;
    public static int returnCameraY;
    private static int returnTimer;
    private static boolean cameraFrozen;
    public static int viewMode;
    public static boolean touchDragged;
    public static boolean touchHeld;
    public static boolean touchTapped;
    private static boolean pointerHeld;
    private static boolean pointerDragging;
    private static boolean pointerUp;
    private static Vector touchZones;
    static Event activeEntry;
    public static boolean pointerDown;
    static int pointerX;
    static int pointerY;
    static int pressX;
    static int pressY;
    public static SpriteSheet[] spriteSheets;
    public static Actor activeUnit;
    private static int cursorMode;
    private static int cursorCol;
    public static boolean needsRedraw;
    public static Graphics graphics = null;

    // Advances every running cinematic by one frame; returns how many of them block the game.
    private static int runCinematicTracks() {
        int v = 0;
        for (int elapsed = 0; elapsed < animTableA.length; elapsed++) {
            // animTableC holds each cinematic's next frame. -1 means never started and -2 means
            // finished; both are skipped.
            if (animTableC[elapsed] < 0) {
                continue;
            }
            // Cinematics without bit 0x2 count toward the return value. Those with it call
            // runScript once they end.
            if ((animBytes[elapsed] & 0x2) == 0) {
                v++;
            }
            // z stays true only if no track has a keyframe later than this frame; the cinematic
            // then ends below.
            boolean z = true;
            byte[][] trackList = cinematicTracks[elapsed];
            // Post-increment: frame is the frame handled now, and the counter already points to
            // the next one.
            int frame = (animTableC[elapsed]++);
            for (int i = 0; i < trackList.length; i++) {
                byte[] trackData = trackList[i];
                byte howMany = trackData[0];
                Actor target = null;
                // Types 2 and 3 name an actor by the short at byte 2, which is skipped if the
                // actor is gone. Type 1 drives the camera and leaves target null.
                switch (howMany) {
                    case 2:
                    case 3:
                        target = findOp(readShort(trackData, 2));
                        if (target == null) {
                            continue;
                        }
                        // Bit 0x200 marks the actor as cinematic-driven. Bit 0x4 is cleared on the
                        // first frame only.
                        target.state |= 0x200;
                        if (frame == 0) {
                            target.state &= 0xFFFFFFFB;
                        }
                        break;
                }
                // the last two bytes of a track hold the offset of its current keyframe
                int offset = readShort(trackData, trackData.length - 2);
                int targetX = 0;
                int targetY = 0;
                int targetFrame = -1;
                for (int len = trackData.length - 2; offset < len; ) {
                    int fc = readShort(trackData, offset);
                    if (frame < fc) {
                        z = false;
                        // When this keyframe falls due next frame, the cursor is moved to it, so
                        // later calls skip the keyframes before it.
                        if (frame + 1 == fc) {
                            writeShort(trackData, trackData.length - 2, (short) offset);
                        }
                    }
                    offset += 2;
                    byte frameArgCount = trackData[offset++];
                    boolean hasTarget = false;
                    for (int li = 0; li < frameArgCount; li++) {
                        int args = trackData[offset++] & 0xFF;
                        // Argument sizes here must match those skipped in loadCinematics, or every
                        // following keyframe is read at the wrong offset.
                        switch (args) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                short px = readShort(trackData, offset);
                                offset += 2;
                                short py = readShort(trackData, offset);
                                offset += 2;
                                // A position counts only if its keyframe is at or after this
                                // frame. hasTarget then ends the keyframe scan for this track.
                                if (fc >= frame) {
                                    targetX = px;
                                    targetY = py;
                                    // Code 12 names a point to centre on. Subtracting half of
                                    // 240x320 turns it into a top-left camera position, as
                                    // centerCameraOn does.
                                    if (args == 12) {
                                        targetX -= 120;
                                        targetY -= 160;
                                    }
                                    targetFrame = fc;
                                    hasTarget = true;
                                }
                                break;
                            }
                            case 22:
                            case 42: {
                                int value = trackData[offset++] & 0xFF;
                                // One-shot commands fire only when fc equals the current frame.
                                if (fc == frame && value != target.anim.getFrame()) {
                                    target.anim.setFrame(value, -1);
                                }
                                break;
                            }
                            case 23:
                            case 43:
                                offset += 4;
                                break;
                            case 24:
                            case 44:
                                offset += 4;
                                break;
                            case 32:
                                offset += 2;
                                fadeOut = true;
                                break;
                            case 34: {
                                short c = readShort(trackData, offset);
                                offset += 2;
                                short p = readShort(trackData, offset);
                                offset += 2;
                                if (fc == frame) {
                                    switch (p) {
                                        case 0:
                                            target = findOp(c);
                                            if (target != null) {
                                                target.setVisible(false);
                                            }
                                            break;
                                        case 1:
                                            target = findOp(c);
                                            if (target != null) {
                                                target.setVisible(true);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 37: {
                                short notice = readShort(trackData, offset);
                                if (fc == frame) {
                                    showNotice(notice);
                                }
                                offset += 2;
                                break;
                            }
                            case 39:
                                offset += 2;
                                offset += 2;
                                offset += 2;
                                break;
                            case 101: {
                                short sceneX = readShort(trackData, offset);
                                offset += 2;
                                short sceneY = readShort(trackData, offset);
                                offset += 2;
                                if (fc == frame) {
                                    setState(103);
                                    StoryScene.show(sceneX, sceneY, -1);
                                }
                                break;
                            }
                            case 102: {
                                int stage = trackData[offset++] & 0xFF;
                                int white = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    stageIndex = stage;
                                    colorPending = true;
                                    if (white == 1) {
                                        // 16777215 is 0xFFFFFF. colorPending makes the end of this
                                        // cinematic call setState(101).
                                        fadeColor = 16777215;
                                        break;
                                    }
                                    fadeColor = 0;
                                }
                                break;
                            }
                            case 103: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    showNotice(value);
                                }
                                break;
                            }
                            case 104: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    Actor.mode = value;
                                }
                                break;
                            }
                            case 105: {
                                int value = trackData[offset++] & 0xFF;
                                if (fc == frame) {
                                    elapsedMs = value;
                                    fadeStarted = true;
                                    fadeAlpha = 0;
                                    StoryScene.heldPiece = 0;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (!hasTarget) {
                        continue;
                    }
                    // On an exact hit with keyframes still left, the cinematic stays alive. The
                    // cursor advances if the next keyframe is due next frame.
                    if (frame == fc && offset < len) {
                        z = false;
                        if (frame + 1 == readShort(trackData, offset)) {
                            writeShort(trackData, trackData.length - 2, (short) offset);
                        }
                    }
                    break;
                }
                if (howMany == 1) {
                    cameraMode = 1;
                    if (targetFrame >= 0) {
                        // Each frame moves 1/(frames left) of the remaining gap, so the camera
                        // lands on the target at targetFrame. Example: from 0 to 100 with
                        // targetFrame 4 at frame 0, the divisor is 5 and the step is 20.
                        // Truncation is absorbed on the last frame, where the divisor is 1.
                        int dx = (targetX - cameraX) / (targetFrame - frame + 1);
                        int dy = (targetY - cameraY) / (targetFrame - frame + 1);
                        cameraX += dx;
                        cameraY += dy;
                        cameraX = clamp(cameraX, 0, cameraMaxX);
                        cameraY = clamp(cameraY, 0, cameraMaxY);
                    }
                    continue;
                }
                if (target == null || targetFrame < 0) {
                    continue;
                }
                // Actor positions are 8.8 fixed point: pixel 50 becomes 12800.
                targetX <<= 8;
                targetY <<= 8;
                int dx = (targetX - target.posX) / (targetFrame - frame + 1);
                int dy = (targetY - target.posY) / (targetFrame - frame + 1);
                target.posX += dx;
                target.posY += dy;
                if (target == activeUnit) {
                    Actor.target = Actor.lookupPos(activeUnit.anim.getFrame());
                    // Shift the five-entry history back one slot, dropping index 4, then record
                    // the new position at index 0.
                    for (int l = 4; l > 0; l--) {
                        Actor.historyX[l] = Actor.historyX[l - 1];
                        Actor.historyY[l] = Actor.historyY[l - 1];
                        Actor.historyFlag[l] = Actor.historyFlag[l - 1];
                    }
                    Actor.historyX[0] = target.posX;
                    Actor.historyY[0] = target.posY;
                    Actor.historyFlag[0] = Actor.target;
                }
            }
            if (z) {
                int n = elapsed;
                if (animTableC[n] >= 0) {
                    fadeOut = false;
                    fadeStarted = false;
                    byte[][] tracks = cinematicTracks[n];
                    // -2 makes this loop skip the cinematic and lets startCinematic run it again.
                    // Bit 0x4 is set and bit 0x1 is cleared.
                    animTableC[n] = -2;
                    animBytes[n] = (byte) (animBytes[n] | 0x4);
                    animBytes[n] = (byte) (animBytes[n] & 0xFFFFFFFE);
                    cinematicRunning = false;
                    // Removes only the last-added zone whose rectangle is exactly 40,67 at
                    // 280x173.
                    int sx = 40;
                    int sy = 67;
                    int fw = 280;
                    int fh = 173;
                    for (int j = touchZones.size() - 1; j >= 0; j--) {
                        Event e = (Event) touchZones.elementAt(j);
                        if (e.height == fh && e.width == fw && e.y == sy && e.x == sx) {
                            touchZones.removeElementAt(j);
                            break;
                        }
                    }
                    if (colorPending) {
                        colorPending = false;
                        setState(101);
                    }
                    // The camera returns to following the active unit. Type-2 track actors lose
                    // bit 0x200.
                    cameraMode = 0;
                    cameraFrozen = false;
                    for (int k = 0; k < tracks.length; k++) {
                        byte[] trackData = tracks[k];
                        switch (trackData[0]) {
                            case 1:
                                cameraFrozen = false;
                                break;
                            case 2: {
                                Actor actor = findOp(readShort(trackData, 2));
                                actor.state &= 0xFFFFFDFF;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if ((animBytes[n] & 0x2) != 0) {
                    runScript(n);
                }
            }
        }
        return v;
    }

    /**
     * flags is matched against cinematic ids; values of 0 or below are ignored. A cinematic starts
     * only when it is not running, and the method always returns null.
     */
    public static Actor startCinematic(int flags) {
        if (flags > 0) {
            int i = -1;
            for (int c = 0; c < animTableA.length; c++) {
                if (animTableA[c] == flags) {
                    i = c;
                    break;
                }
            }
            if (i >= 0 && animTableC[i] < 0) {
                if (flags == 257) {
                    showNotice(31);
                }
                runScript(i);
            }
            return null;
        }
        return null;
    }

    /**
     * Layout: a count byte, then per cinematic a short id, a track-count byte and two skipped
     * bytes. Per track: a type byte, a skipped byte, for types 2 and 3 a short actor id, then a
     * short keyframe count. Each keyframe is a short time, a command-count byte and the commands.
     */
    private static void loadCinematics(byte[] var) {
        StringBuffer str = new StringBuffer();
        str.append("data.length = ").append(var.length);
        int ptr = 0;
        // The count is a signed byte, so above 127 it turns negative and the array allocation
        // throws.
        short cinemaCount = (short) var[ptr++];
        cinematicTracks = new byte[cinemaCount][][];
        animTableA = new short[cinemaCount];
        animTableB = new short[cinemaCount];
        str = new StringBuffer();
        str.append("number_of_cinematics = ").append(cinemaCount);
        for (int cIndex = 0; cIndex < cinemaCount; cIndex++) {
            short trackLen = 0;
            short id = readShort(var, ptr);
            ptr += 2;
            animTableA[cIndex] = id;
            byte trackCount = var[ptr++];
            ptr += 2;
            cinematicTracks[cIndex] = new byte[trackCount][];
            str = new StringBuffer();
            str.append("number_of_tracks = ").append(trackCount);
            for (int tCount = 0; tCount < trackCount; tCount++) {
                int dataFrom = ptr;
                byte trackType = var[ptr++];
                // Skipping this byte puts the actor id at offset 2 of each copied track, where
                // runCinematicTracks reads it.
                ptr++;
                switch (trackType) {
                    case 2:
                        ptr += 2;
                        break;
                    case 3: {
                        short actorId = readShort(var, ptr);
                        ptr += 2;
                        // The shift is on a long, but the int cast keeps only actor ids 0 to 31.
                        cinematicActorBits = (int) (cinematicActorBits | 1L << actorId);
                        break;
                    }
                    default:
                        break;
                }
                short keyCount = readShort(var, ptr);
                ptr += 2;
                for (int kIndex = 0; kIndex < keyCount; kIndex++) {
                    short t = readShort(var, ptr);
                    ptr += 2;
                    // animTableB ends up holding the largest keyframe time of any track.
                    if (t > trackLen) {
                        trackLen = t;
                    }
                    byte commandSize = var[ptr++];
                    // skip the arguments of each command; the sizes match runCinematicTracks
                    for (int ii = 0; ii < commandSize; ii++) {
                        int k = var[ptr++] & 0xFF;
                        // Fall-through adds up the sizes: 36 takes 8 bytes, 35 and 39 take 6, 34
                        // and 38 take 4, 37 takes 2, and 11, 12, 21, 31 and 41 take 4. Only cases
                        // ending in break get the extra 2 after the switch. Unknown codes take no
                        // bytes.
                        switch (k) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                ptr += 2;
                                break;
                            case 22:
                            case 42:
                            case 103:
                            case 104:
                            case 105:
                                ptr++;
                                continue;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                ptr += 4;
                                continue;
                            case 32:
                            case 102:
                                ptr += 2;
                                continue;
                            case 36:
                                ptr += 2;
                            case 35:
                            case 39:
                                ptr += 2;
                            case 34:
                            case 38:
                                ptr += 2;
                                break;
                            case 37:
                                break;
                            case 101:
                                ptr += 4;
                                continue;
                            default:
                                continue;
                        }
                        ptr += 2;
                    }
                }
                int trackSize = ptr - dataFrom;
                // The two extra bytes past the copied data start at zero and become the keyframe
                // cursor.
                cinematicTracks[cIndex][tCount] = new byte[trackSize + 2];
                System.arraycopy(var, dataFrom, cinematicTracks[cIndex][tCount], 0, trackSize);
            }
            animTableB[cIndex] = trackLen;
        }
        // All -1: no cinematic has started.
        animTableC = new short[cinemaCount];
        for (int i = 0; i < animTableC.length; i++) {
            animTableC[i] = -1;
        }
        animBytes = new byte[cinemaCount];
    }

    /**
     * loadCinematics must run again before runCinematicTracks or startCinematic, since both index
     * these arrays.
     */
    private static void clearCinematics() {
        cinematicTracks = null;
        animTableA = null;
        animTableB = null;
        animBytes = null;
        cinematicRunning = false;
    }

    private static void updateCamera() {
        switch (cameraMode) {
            case 0: {
                // Follows the active unit at 10 px per axis per frame. It stops once closer than
                // 10 px, so it can rest up to 9 px off target.
                centerCameraOn(activeUnit.posX, activeUnit.posY);
                int i = targetCameraX - cameraX;
                int j = targetCameraY - cameraY;
                if (i <= -10) {
                    cameraStepX = -10;
                } else if (i >= 10) {
                    cameraStepX = 10;
                } else {
                    cameraStepX = 0;
                }
                if (j <= -10) {
                    cameraStepY = -10;
                } else if (j >= 10) {
                    cameraStepY = 10;
                } else {
                    cameraStepY = 0;
                }
                cameraX += cameraStepX;
                cameraY += cameraStepY;
                break;
            }
            case 1:
                // Mode 1 jumps straight to the target each frame unless frozen.
                if (!cameraFrozen) {
                    centerCameraOn(activeUnit.posX, activeUnit.posY);
                    cameraStepX = targetCameraX - cameraX;
                    cameraStepY = targetCameraY - cameraY;
                    cameraX += cameraStepX;
                    cameraY += cameraStepY;
                }
                break;
            case 2: {
                // A snap places the camera on the unit at once and goes back to mode 0.
                if (snapCamera) {
                    centerCameraOn(activeUnit.posX, activeUnit.posY);
                    cameraStepX = 0;
                    cameraStepY = targetCameraY - cameraY;
                    cameraX = targetCameraX;
                    cameraY = targetCameraY;
                    snapCamera = false;
                    cameraMode = 0;
                    break;
                }
                // While the leader shows frame 11, the camera waits for that animation to be
                // ready, then switches it to frame 9.
                if (Actor.leader.anim.getFrame() == 11) {
                    if (!Actor.leader.anim.isReady()) {
                        return;
                    }
                    Actor.leader.anim.setFrame(9, -1);
                }
                // Nothing moves while returnTimer counts down. setScreen(0, 27) runs on the frame
                // it reaches zero.
                if (returnTimer > 0) {
                    if (--returnTimer == 0) {
                        setScreen(0, 27, false);
                    }
                    return;
                }
                // An axis is done within 10 px of the return point or when its step is zero.
                boolean doneX = Math.abs(cameraX - returnCameraX) < 10 || cameraStepX == 0;
                boolean doneY = Math.abs(cameraY - returnCameraY) < 10 || cameraStepY == 0;
                if (doneX && doneY) {
                    cameraMode = 0;
                    return;
                }
                if (!doneX) {
                    cameraX += cameraStepX;
                }
                if (!doneY) {
                    cameraY += cameraStepY;
                }
                break;
            }
            case 3: {
                // Mode 3 pans toward the target. On arrival it reverses the steps and hands over
                // to mode 2 after a 6-frame pause, so the pan back uses the same step.
                boolean doneX = Math.abs(targetCameraX - cameraX) < 10 || cameraStepX == 0;
                boolean doneY = Math.abs(targetCameraY - cameraY) < 10 || cameraStepY == 0;
                if (doneX && doneY) {
                    Actor.leader.anim.setFrame(11, 1);
                    setScreen(0, 32, false);
                    returnTimer = 6;
                    cameraStepX = -cameraStepX;
                    cameraStepY = -cameraStepY;
                    cameraMode = 2;
                    return;
                }
                if (!doneX) {
                    cameraX += cameraStepX;
                }
                if (!doneY) {
                    cameraY += cameraStepY;
                }
                break;
            }
            default:
                break;
        }
        // Only break paths get here. The returns above leave the layers and actors unupdated for
        // that frame.
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);

        Animation.setLayerPos(0, cameraX, cameraY);
        Animation.setLayerPos(1, cameraX, cameraY);
        Animation.setLayerPos(2, cameraX, cameraY);
        Animation.setLayerPos(3, cameraX, cameraY);

        Animation.resetLayer(0);
        Animation.resetLayer(1);

        Actor.update(true);
    }

    public static int getViewX() {
        // Pointer screen coordinates plus the camera give world pixels.
        return cameraX + pointerX;
    }

    public static int getViewY() {
        return cameraY + pointerY;
    }

    // Sets the camera target so that the given fixed-point position is centred on screen.
    static void centerCameraOn(int dx, int dy) {
        // Fixed point to pixels, then offset to centre. Example: a position of 200<<8 gives 200,
        // and 200 - 120 = 80.
        targetCameraX = fromFixedRounded(dx);
        targetCameraY = fromFixedRounded(dy);

        targetCameraX -= 120;
        targetCameraY -= 160;

        targetCameraX = clamp(targetCameraX, 0, cameraMaxX);
        targetCameraY = clamp(targetCameraY, 0, cameraMaxY);
    }

    /**
     * When max is below min, the result is max.
     */
    private static int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    protected final void pointerPressed(int x, int y) {
        // In mode 21 the dialog takes the pointer and the touch state is left untouched.
        if (mode == 21) {
            Dialog.onPress(x, y);
            return;
        }
        pointerUp = false;
        pointerDragging = false;
        pointerDown = true;
        pressX = x;
        pressY = y;
        pointerX = x;
        pointerY = y;
        // A touch clears the key states, so key and touch input do not mix.
        clearKeyStates();
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            touchZones.elementAt(i);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (mode == 21) {
            Dialog.onRelease(x, y);
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerHeld = false;
        pointerDragging = false;
        pointerDown = false;
        pointerUp = true;
        clearKeyStates();
        activeEntry = null;
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            touchZones.elementAt(i);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (mode == 21) {
            Dialog.onDrag(x, y);
            return;
        }
        pointerUp = false;
        pointerDragging = true;
        clearKeyStates();
        pointerX = x;
        pointerY = y;
        for (int i = touchZones.size() - 1; i >= 0; i--) {
            touchZones.elementAt(i);
        }
    }

    public static void addTouchZone(int x, int y, int i, int i1, int i2) {
        touchZones.addElement(new Event(x, y, i, i1, i2));
        // Adding a zone drops the current selection.
        activeEntry = null;
    }

    public static void clearTouchZones() {
        touchZones.removeAllElements();
        System.gc();
        // Mode 20 keeps its cursor position across a clear.
        if (mode != 20) {
            cursorIndex = 0;
        }
        activeEntry = null;
    }

    public static void resetInputFlags() {
        touchTapped = false;
        touchDragged = false;
        touchHeld = false;
        activeEntry = null;
    }

    // Stage selection screen: 0 initialises, 1 handles input, 2 draws, 3 stores the cursor.
    private static void runMenuState(int step) {
        if (step == 0) {
            cursorIndex = 0;
            setPendingState(2, 0, false);
            cursorMode = 1;
            cursorCol = 0;
            needsRedraw = true;
            saveBuffer = null;
            resetSaveData();
        }

        // Step 3 stores the cursor in flags[2].
        if (step == 3) {
            flags[2] = cursorIndex;
        }

        if (step == 1) {
            int key = findFirstReleasedKey();

            // A tap on a zone whose index is a valid label selects it and is treated as the
            // confirm key 5.
            if (touchTapped && activeEntry != null && activeEntry.index < labelTable.length) {
                cursorIndex = activeEntry.index;
                resetInputFlags();
                key = 5;
                resetLayers();
            }

            if (key == 8 || key == 1) {
                // Adding the length before % keeps the result non-negative: cursor 0 of 3 labels
                // gives 2. labelTable must not be empty, or % throws.
                cursorIndex = (cursorIndex - 1 + labelTable.length) % labelTable.length;
            }
            if (key == 14 || key == 2) {
                cursorIndex = (cursorIndex + 1) % labelTable.length;
            }

            if ((key == 18 || key == 11 || key == 5) && cursorIndex >= 0) {
                stageIndex = cursorIndex;
                screenId = 101;
                // Ops and cinematics are cleared and the camera reset before mode 4 starts.
                clearOps();
                clearCinematics();
                cameraX = 0;
                cameraY = 0;
                // This shares colTable's array; it does not copy it.
                activeBuffer = colTable;
                menuState = 18;
                setMode(4);
            } else if (key == 19) {
                menuStep = 4;
                menuState = 6;
            }

            handleInput(true);
        }

        if (step == 2) {
            drawBackground(graphics);
            setClipRect(0, 0, 240, 320);

            // Anchor 17 is Graphics.HCENTER | TOP, so text is centred on x 120.
            spriteSheets[123].drawText(graphics, lookupString(78), 120, 40, 17);

            // Rows are 35 px apart, roughly centred on y 180. With 3 labels y is 129, and the rows
            // sit at 129, 164 and 199.
            int y = 180 - labelTable.length * 17;
            spriteSheets[123].setFrame(0);
            for (int i = 0; i < labelTable.length; i++) {
                if (i == cursorIndex) {
                    // A red bar (0xFF0000) from x 80 to 160 marks the selected row.
                    graphics.setColor(16711680);
                    graphics.fillRect(80, y + i * 35, 80, 20);
                }
                spriteSheets[123].drawText(graphics, (new StringBuffer()).append(lookupString(46)).append(i + 1).toString().toUpperCase(), 120, y + i * 35, 17);
            }

            needsRedraw = false;
        }
    }
}
