import com.nokia.mid.ui.DeviceControl;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This canvas holds all game state in static fields and runs a state machine: the current state
 * decides how each message is handled.
 */
public final class GameCanvas extends Canvas implements Runnable, Config {
    private static int previousState;
    private static int state;
    public static int lastKey;
    private static int frameCounter;
    public static int elapsedTime;
    private static Animation hintPanel;
    private static Animation backLayer;
    public static Animation buttonSprite;
    private static Animation buttonSpriteA;
    public static Animation activeItem;
    public static Animation focusSprite;
    public static Animation cancelButton;
    private static Animation hudSprite;
    public static Animation iconSprite;
    public static Animation currentScreen;
    public static Animation cornerSprite;
    public static int lastKey2;
    public static int lastAction;
    private static int[] frameTable;
    private static int[] keyIndexTable;
    private static String[] labelTable;
    private static int[] colTable;
    private static int[] defaultBuffer;
    public static final int[] defaultCommands;
    public static int[] activeBuffer;
    public static int colorCount;
    public static int bestLevel;
    private static int itemCount;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static int offsetY;
    private static int cameraX;
    public static int cameraY2;
    private static byte[] keyMap;
    private static short[] mapIndex;
    private static byte[] cellFlags;
    private static int[] navItemOrder;
    private static int[] secondaryOrder;
    private static int[] pixelBuffer;
    private static int[] flags;
    private static int[] hitTable;
    private static int cursorIndex;
    private static int pageOffset;
    private static int dialogStep;
    private static int dialogIndex;
    private static int menuStep;
    private static boolean hasPendingAction;
    private static boolean menuNeedsRedraw;
    private static int eventCode;
    private static String currentLabel;
    private static int eventSubCode;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    private static boolean confirmFlag;
    private static byte[] saveBuffer;
    private static boolean exitFlag;
    private static boolean hasSaveSlot;
    private static int lastSceneIndex;
    private static boolean hasSavedGame;
    static int fadeAlpha;
    static int animFrame2;
    private static long lastFrameTime;
    public static Entity[] entityList;
    public static int screenId;
    public static int coins;
    private static int bonusTimer;
    public static int combo;
    public static int cameraX3;
    public static int cameraY3;
    public static int bgOffsetY2;
    public static int elapsed;
    private static int[] cheatSeqA;
    private static int[] cheatSeqB;
    private static int[] cheatSeqC;
    private static int cheatIndexA;
    private static int cheatIndexB;
    public static int activeTab;
    public static boolean cheatActivated;
    public static boolean soundPlayingB;
    public static boolean fastMode2;
    public static boolean actionPressed;
    public static boolean bossAlive;
    public static boolean bossEnraged;
    public static boolean debugMode;
    public static boolean fastMode;
    private static boolean exitPending;
    public static boolean exitRequested;
    private static Vector messageQueue;
    static Event activeEntry;
    public static boolean dialogOpen;
    private static int animFrame;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    public static int cursorX;
    public static int cursorY;
    static int levelCount;
    private static int highlightTimer;
    private static boolean shakeDone;
    private static int offsetY2;
    private static int offsetYAlt;
    private static Animation fxSprite;
    private static boolean creditsMode;
    private static int fxIndex;
    private static int fxCount;
    private static int fxTimer;
    private static int fxX;
    private static int fxY;
    private static int lastLanguage;
    private static boolean canExit;
    private static Image[] digitImages;
    public static SpriteSheet[] spriteSheets;
    public static String titleText;
    private static int cursorMode;
    private static int cursorCol;
    public static short[] textWidths;
    public static boolean needsRedraw;
    private static boolean eventConsumed;
    private static boolean bossModeActive;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    private static MIDlet midlet;
    static int frameDelta;
    private static String encoding = "UTF-8";

    /**
     * This dispatches one message to the handler for the current state. States 8, 12, 16, 18 and
     * 21 delegate to their own methods, while 14 and 17 ignore every message.
     */
    private void processMessage( int msgType ) {
        try {
            switch (state) {
                case 1: {
                    int message = msgType;
                    if (msgType == 0) {
                        encoding = "UTF-8";
                        digitImages = new Image[2];
                        spriteSheets = new SpriteSheet[128];
                        // Sheet slots go up to index 123 in this file, and the entity list has a
                        // fixed 1000 slots.
                        entityList = new Entity[1000];
                        keyMap = new byte[128];
                        mapIndex = new short[128];
                        cellFlags = new byte[71];
                        hasSaveSlot = false;
                        canExit = false;
                        // Map the build's language code to its index
                        String languageCode = "RU";
                        int language;
                        // Compile-time string literals are interned, so == here compares the same
                        // pooled instances. With languageCode "RU", the chain below yields
                        // language 10.
                        if ("RU" != "EN") {
                            if (languageCode == "DE")
                                language = 1;
                            else if (languageCode == "FR")
                                language = 2;
                            else if (languageCode == "IT")
                                language = 3;
                            else if (languageCode == "ES")
                                language = 4;
                            else if (languageCode == "BR")
                                language = 5;
                            else if (languageCode == "PT")
                                language = 6;
                            else if (languageCode == "JP")
                                language = 7;
                            else if (languageCode == "CN")
                                language = 8;
                            else if (languageCode == "KR")
                                language = 9;
                            else if (languageCode == "RU")
                                language = 10;
                            else if (languageCode == "PL")
                                language = 12;
                            else if (languageCode == "TR")
                                language = 11;
                            else if (languageCode == "CZ")
                                language = 13;
                            else if (languageCode == "NL")
                                language = 14;
                            else
                                language = 0;
                        } else {
                            language = 0;
                        }
                        lastLanguage = language;
                    }
                    if (message == 1) {
                        setAnimSpeed(2);
                    }
                    if (message == 4) {
                        canExit = false;
                    }
                    if (message == 5) {
                        canExit = true;
                    }
                    break;
                }
                case 2: {
                    int message = msgType;
                    if (msgType == 0) {
                        // Each group of loads sets its resource path first and closes it with
                        // closeResourceAndGc afterwards. A load outside such a bracket would read
                        // from whichever path was set last.
                        setResourcePath("/4");
                        spriteSheets[117] = loadSpriteSheet(0, 1, true,
                                true);
                        closeResourceAndGc();
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        // Resources load only once elapsedTime passes 2000. Until then the splash
                        // stays up and this branch does nothing.
                        if (elapsedTime > 2000) {
                            String path = new StringBuffer().append("/")
                                    .append(getLanguageCode(lastLanguage))
                                    .toString();
                            showText(path, 0);
                            setResourcePath("/2");
                            spriteSheets[123] = loadSpriteSheet(2, 4, true,
                                    false);
                            spriteSheets[121] = loadSpriteSheet(0, 3, true,
                                    false);
                            spriteSheets[122] = loadSpriteSheet(1, 7, false,
                                    false);
                            // Sheets 121, 122 and 123 share one table read from "/2" while that
                            // path is still open. It must be set on all three before any of them
                            // draws text.
                            short[] data = (short[]) readObject(3);
                            spriteSheets[123].setData(data);
                            spriteSheets[121].setData(data);
                            spriteSheets[122].setData(data);
                            closeResourceAndGc();
                            setResourcePath("/4");
                            spriteSheets[118] = loadSpriteSheet(1, 1, true,
                                    true);
                            spriteSheets[119]
                                    = loadSpriteSheet(3, 1, true,
                                    false);
                            spriteSheets[119].setAnchor(1, 0, 2, -1);
                            closeResourceAndGc();
                            setResourcePath("/7");
                            // Sheets that are already loaded are kept, so only the missing ones
                            // are read from "/7".
                            if (spriteSheets[1] == null)
                                spriteSheets[1]
                                        = loadSpriteSheet(1, 1, true,
                                        true);
                            if (spriteSheets[0] == null)
                                spriteSheets[0]
                                        = loadSpriteSheet(0, 1, true,
                                        true);
                            if (spriteSheets[76] == null)
                                spriteSheets[76]
                                        = loadSpriteSheet(76, 1, true,
                                        true);
                            if (spriteSheets[73] == null)
                                spriteSheets[73]
                                        = loadSpriteSheet(73, 1, true,
                                        true);
                            closeResourceAndGc();
                            if (focusSprite == null)
                                focusSprite = new Animation(spriteSheets[0], 0, 0);
                            if (cancelButton == null)
                                cancelButton = new Animation(spriteSheets[0], 0, 0);
                            setAnimSpeed(3);
                        }
                    }
                    // Drawing happens only when needsRedraw or forceRedraw is set, and the frame
                    // is marked clean afterwards.
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        // -16777216 is 0xFF000000, opaque black in ARGB.
                        setDrawColor(-16777216);
                        drawHorizontalLine(0, 0, 240, 320);
                        spriteSheets[117].draw(screenGraphics, 0, 120,
                                160, 0);
                        needsRedraw = false;
                    }
                    // The splash sheet is dropped on leaving. Drawing this state again without
                    // message 0 would hit a null sheet.
                    if (message == 3)
                        spriteSheets[117] = null;
                    break;
                }
                case 3: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(-1, -1, false);
                        showNumberedTitle(28, 0, false);
                        hasPendingAction = true;
                        cursorMode = 1;
                        cursorCol = 0;
                    }
                    if (message == 1) {
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            // Event 28 is the answer to title 28 shown on entering this state.
                            // Sub-code 0 sets hasSaveSlot, and any other sub-code clears it.
                            if (eventCode == 28) {
                                if (eventSubCode == 0)
                                    hasSaveSlot = true;
                                else
                                    hasSaveSlot = false;
                            }
                        }
                        activeBuffer = keyIndexTable;
                        setAnimSpeed(4);
                        // The LevelStore counts are read straight after loading the save data, and
                        // state 9 later shows them as cursorY/cursorX.
                        readSaveData(true, false, false);
                        cursorY = LevelStore.completedCount;
                        cursorX = LevelStore.totalCount;
                    }
                    if (message == 2) {
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                    }
                    break;
                }
                case 4: {
                    int message = msgType;
                    if (msgType == 0) {
                        try {
                            // This pauses 600 ms unless arriving from state 3. An interrupt only
                            // cuts the pause short.
                            if (previousState != 3)
                                Thread.sleep(600L);
                        } catch (Exception e) {
                        }
                        setPendingState(-1, -1, false);
                        flagB = false;
                        flagA = true;
                        bestLevel = 0;
                        // activeBuffer must already be set on entry: the shown callers set it to
                        // keyIndexTable, colTable or defaultBuffer. A null value ends this message
                        // in the outer catch.
                        itemCount = activeBuffer.length;
                        flagC = false;
                        noOp(1);
                        combo = 200;
                        fadeAlpha = 255;
                        animFrame2 = 0;
                        // A nonzero bonusTimer overrides screenId before loading.
                        if (bonusTimer != 0)
                            screenId = bonusTimer;
                        setResourcePath("/7");
                        if (spriteSheets[1] == null)
                            spriteSheets[1]
                                    = loadSpriteSheet(1, 1, true,
                                    false);
                        if (spriteSheets[2] == null)
                            spriteSheets[2]
                                    = loadSpriteSheet(2, 1, true,
                                    false);
                        cameraX3 = 0;
                        cameraY3 = 0;
                        closeResourceAndGc();
                        // Reference comparison tells which table the caller passed, and only
                        // colTable shows the title text.
                        if (activeBuffer == colTable) {
                            if (cameraY2 == 0)
                                titleText = getLocalizedString(105);
                            else
                                titleText = getLocalizedString(406 + cameraY2);
                            textWidths = spriteSheets[122].measureText(titleText,
                                    225, 0);
                            bestLevel = 0;
                            StoryScene.elapsed = 0;
                        }
                        dialogStep = 0;
                        dialogIndex = 0;
                        resetLayers();
                        animFrame = 0;
                    }
                    if (message == 3) {
                        freeResources();
                        noOp(-1);
                        activeBuffer = null;
                    }
                    if (message == 1) {
                        if (isLoadingActive())
                            resetLayers();
                        runScriptStep();
                        // The follow-up state is entered once, when both flags are set. Clearing
                        // flagA prevents a repeat, and colorCount is reset to -1 afterwards.
                        if (flagA && flagB) {
                            setAnimSpeed(colorCount);
                            flagA = false;
                            colorCount = -1;
                        }
                    }
                    if (message == 2) {
                        setClipRect(0, 0, 240, 320);
                        if (activeBuffer == keyIndexTable)
                            spriteSheets[118].draw(screenGraphics, 0,
                                    120, 160, 0);
                        else if (spriteSheets[1] != null) {
                            spriteSheets[1].draw(screenGraphics, 1, 0, 0,
                                    0);
                            spriteSheets[1].draw(screenGraphics, 0, 0, 0,
                                    0);
                        }
                        // Width of the loading bar
                        int progress;
                        if (!flagC || cameraX <= 0)
                            progress = 180 * (bestLevel + 1) / itemCount;
                        else {
                            int nextIndex = (bestLevel + 2 < itemCount
                                    ? bestLevel + 2 : itemCount);
                            int fromWidth = 180 * (bestLevel + 1) / itemCount;
                            int toWidth = 180 * nextIndex / itemCount;
                            // The division by cameraX truncates before the multiply, so the bar
                            // grows in whole steps. With itemCount 10 and bestLevel 2: fromWidth
                            // 54, toWidth 72, and a difference of 18 over cameraX 4 gives 4 per
                            // step. That is 54 + 4 × (offsetY + 1), clamped to 72 below.
                            progress = (fromWidth + (toWidth - fromWidth) / cameraX * (offsetY + 1));
                            if (progress > toWidth)
                                progress = toWidth;
                        }
                        // animFrame advances only while the bar is between 67 and 90 px wide or
                        // exactly 166 px. Elsewhere the frame offset stays where it was.
                        if (progress >= 67 && progress <= 90 || progress == 166)
                            animFrame++;
                        if (progress > 180)
                            progress = 180;
                        // A bar of 0 to 180 px maps to base frames 0 to 10, which sheet 1 draws
                        // starting at frame 9. The modulo below adds an offset of 0 to 3 to the
                        // base frame.
                        int frame = progress / 18;
                        // At 166 px the frame offset changes every 25 ticks instead of every 10,
                        // so that stage animates more slowly.
                        int frameDuration = progress == 166 ? 25 : 10;
                        int frameStep = animFrame / frameDuration % 4;
                        if (frameStep > 3)
                            frameStep = 3;
                        if (animFrame >= 0)
                            frame += frameStep;
                        if (spriteSheets[1] != null) {
                            if (activeBuffer != keyIndexTable)
                                spriteSheets[1].draw(screenGraphics, frame + 9,
                                        30, 270, 0);
                            else
                                spriteSheets[1].draw(screenGraphics, frame + 9,
                                        30, 307, 0);
                        }
                        if (frame == 16 && activeBuffer == colTable) {
                            setClipRect(31, 0, progress - 12, 320);
                            spriteSheets[1].draw(screenGraphics, 24, 30,
                                    307, 0);
                            setClipRect(0, 0, 240, 320);
                        }
                        if (activeBuffer == colTable) {
                            if (cameraY2 == 0) {
                                String text = getLocalizedString(453);
                                spriteSheets[123].setAlign(0);
                                spriteSheets[123].setSpacing(10);
                                spriteSheets[123].drawWrapped(screenGraphics, text,
                                        spriteSheets[123].measureText(text, 190,
                                                0),
                                        120, 23, 0, 2, 17);
                                spriteSheets[2].draw(screenGraphics, 0, 120,
                                        65, 0);
                            }
                            spriteSheets[122].setAlign(0);
                            spriteSheets[122].setSpacing(5);
                            textWidths = spriteSheets[122].measureText(titleText,
                                    225, 0);
                            spriteSheets[122].drawWrapped(screenGraphics,
                                    titleText, textWidths, 120, 155,
                                    0, 1000, 3);
                        }
                        if (activeBuffer != keyIndexTable) {
                            drawText(122, 0,
                                    getLocalizedString(36), 121, 283, 17);
                            drawText(122, 2,
                                    getLocalizedString(36), 120, 282, 17);
                        }
                    }
                    break;
                }
                case 5: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(-1, -1, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        if (spriteSheets[118] == null) {
                            setResourcePath("/4");
                            spriteSheets[118]
                                    = loadSpriteSheet(1, 1, true,
                                    false);
                            closeResourceAndGc();
                        }
                        showDialog(0, true);
                    }
                    int key;
                    // 5 and 11 both confirm. Because of the short-circuit, key is assigned only on
                    // tick messages.
                    if (message == 1 && ((key = findFirstReleasedKey()) == 5
                            || key == 11)) {
                        setAnimSpeed(6);
                    }
                    if (message == 2) {
                        spriteSheets[118].draw(screenGraphics, 0, 120,
                                160, 0);
                        // Bit 9 of the clock flips every 512 ms, making the text blink with a
                        // period of about 1 s.
                        if ((System.currentTimeMillis() & 512L) != 0L) {
                            drawText(122, 0,
                                    getLocalizedString(38), 121, 209, 1);
                            drawText(122, 2,
                                    getLocalizedString(38), 120, 208, 1);
                        }
                    }
                    break;
                }
                case 6: {
                    int message = msgType;
                    if (message == 0) {
                        resetInputFlags();
                        cursorIndex = -1;
                        // The title sheet is released here, and state 5 reloads it when it is
                        // null.
                        spriteSheets[118] = null;
                        readSaveData(false, false, false);
                        if (soundPlayingB)
                            cheatActivated = true;
                        if (spriteSheets[120] == null) {
                            setResourcePath("/4");
                            spriteSheets[120] = loadSpriteSheet(2, 1, true, false);
                            closeResourceAndGc();
                        }
                        setTileMap(0, navItemOrder, 3);
                        if (!soundEnabled)
                            removeEntry(95, true);
                        if (!musicEnabled)
                            removeEntry(70, true);
                        if (!cheatActivated) {
                            removeEntry(122, true);
                            removeEntry(97, true);
                        }
                        boolean shown;
                        if (shown = Dialog.isShown())
                            replaceEntry(72, 1610612808);
                        else
                            removeEntry(72, true);
                        if (!Dialog.isCancelable())
                            removeEntry(75, true);
                        else
                            replaceEntry(75, 536870987);
                        setPendingState(-1, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                        showDialog(0, true);
                        levelCount = 0;
                        highlightTimer = 0;
                        StoryScene.background = null;
                        StoryScene.portrait = null;
                        StoryScene.sceneData = null;
                        StoryScene.sceneText = null;
                        // This restores the selection saved when an entry was last chosen.
                        cursorIndex = dialogStep;
                        pageOffset = dialogIndex;
                    }
                    // Each menu keeps its own slot in flags: this state stores pageOffset in slot
                    // 0, state 10 stores cursorIndex in slot 2, and state 15 stores cursorIndex in
                    // slot 3.
                    if (message == 3)
                        flags[0] = pageOffset;
                    if (message == 1) {
                        if (menuNeedsRedraw) {
                            cursorCol = 0;
                            cursorMode = 1;
                            // The break leaves the switch straight after stopThread. handleInput
                            // is skipped, but the backlight check after the switch still runs.
                            if (eventCode == 39 && eventSubCode == 0) {
                                stopThread();
                                break;
                            }
                            if (eventCode == 424 && eventSubCode == 0) {
                                soundEnabled = false;
                                confirmFlag = false;
                                resetState();
                                writeSaveData(false);
                                colorCount = 18;
                                activeBuffer = colTable;
                                setAnimSpeed(4);
                                cheatActivated = false;
                            }
                        } else {
                            // Key sequences and touch sequences that toggle hidden options
                            checkCheats: {
                                int key;
                                // Each sequence counter advances when the released key equals its
                                // next expected key. Any other real key resets the counter. -1
                                // means no key, so idle ticks keep progress. A completed sequence
                                // wraps its counter back to 0, and the labelled break checks only
                                // one sequence per tick.
                                if ((key = findFirstReleasedKey())
                                        == cheatSeqA[cheatIndexA]) {
                                    cheatIndexA++;
                                    if (cheatIndexA == cheatSeqA.length) {
                                        cheatIndexA = 0;
                                        cheatActivated = !cheatActivated;
                                        menuStep = 2;
                                        showNotice(getLocalizedString(92));
                                        soundPlayingB = true;
                                        // Whatever the toggle above produced, sequence A always
                                        // ends with cheatActivated true.
                                        cheatActivated = true;
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    cheatIndexA = 0;
                                if (key == cheatSeqB[cheatIndexB]) {
                                    cheatIndexB++;
                                    if (cheatIndexB == cheatSeqB.length) {
                                        cheatIndexB = 0;
                                        menuStep = 2;
                                        showNotice(getLocalizedString(92));
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    cheatIndexB = 0;
                                // Sequence C shares its counter activeTab with the touch check
                                // below, so key presses and touches both advance the same
                                // position.
                                if (key == cheatSeqC[activeTab]) {
                                    activeTab++;
                                    if (activeTab == cheatSeqC.length) {
                                        activeTab = 0;
                                        cheatActivated = !cheatActivated;
                                        menuStep = 2;
                                        showNotice(getLocalizedString(92));
                                        break checkCheats;
                                    }
                                } else if (key != -1)
                                    activeTab = 0;
                                if (actionPressed && activeEntry != null) {
                                    System.out.println(activeEntry.code);
                                    // A touch advances the sequence only if its code is 210 or 311
                                    // and equals the next expected element. Any other touched
                                    // entry resets the sequence to the start.
                                    if (activeEntry.code != 210
                                            && activeEntry.code != 311
                                            || activeEntry.code
                                            != cheatSeqC[activeTab]) {
                                        activeTab = 0;
                                    } else {
                                        activeTab++;
                                        if (activeTab == cheatSeqC.length) {
                                            activeTab = 0;
                                            soundPlayingB = true;
                                            cheatActivated = true;
                                            menuStep = 2;
                                            showNotice(getLocalizedString(92));
                                        }
                                    }
                                }
                            }
                            moveSelection();
                            if (hintPanel != null) {
                                hintPanel.setPosition(120, 177);
                                hintPanel.update(frameDelta);
                            }
                            if (backLayer != null) {
                                backLayer.setPosition(120, 305);
                                backLayer.update(frameDelta);
                            }
                            int selectKey = findFirstReleasedKey();
                            if (cursorIndex >= 0 && (selectKey == 18
                                    || selectKey == 11 || selectKey == 5)) {
                                // The mask 268435455 is 0x0FFFFFFF. It strips the top four flag
                                // bits and leaves the entry id in the low 28 bits, so the ids
                                // compared here ignore the flags.
                                if ((hitTable[cursorIndex + pageOffset]
                                        & 268435455) == 64) {
                                    // When soundEnabled is set, this asks for confirmation with
                                    // title 424. A confirming answer (event 424, sub-code 0) is
                                    // handled at the top of this tick branch and performs the same
                                    // reset as the else path here.
                                    if (soundEnabled) {
                                        menuStep = 2;
                                        flags[0] = pageOffset;
                                        showNumberedTitle(424, 1, true);
                                    } else {
                                        menuStep = 1;
                                        colorCount = 18;
                                        activeBuffer = colTable;
                                        cheatActivated = false;
                                        resetState();
                                        soundEnabled = false;
                                        confirmFlag = false;
                                        writeSaveData(false);
                                    }
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 95) {
                                    menuStep = 1;
                                    colorCount = 18;
                                    activeBuffer = colTable;
                                    cheatActivated = false;
                                    resetState();
                                    exitFlag = true;
                                    readSaveData(false, true, false);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 122) {
                                    menuStep = 4;
                                    colorCount = 11;
                                    fastMode2 = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 97) {
                                    menuStep = 4;
                                    colorCount = 8;
                                    fastMode2 = true;
                                    cheatActivated = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 72
                                        || ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 73
                                        || ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 74))) {
                                    menuStep = 4;
                                    colorCount = 21;
                                    resetLayers();
                                    readSaveData(false, true, false);
                                    eventConsumed = true;
                                    writeSaveData(false);
                                    bossModeActive = false;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 75) {
                                    menuStep = 4;
                                    colorCount = 21;
                                    resetLayers();
                                    bossModeActive = true;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 70) {
                                    menuStep = 4;
                                    colorCount = 12;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 78) {
                                    menuStep = 4;
                                    colorCount = 10;
                                    canExit = false;
                                    flags[2] = 0;
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 83) {
                                    menuStep = 2;
                                    flags[0] = pageOffset;
                                    // Title 39 is a confirmation. Event 39 with sub-code 0 stops
                                    // the thread at the top of this branch.
                                    showNumberedTitle(39, 1, true);
                                }
                                // The cursor and page are saved here so that entering this state
                                // again (see message 0) restores the selection. State 4's message
                                // 0 resets both to 0.
                                dialogStep = cursorIndex;
                                dialogIndex = pageOffset;
                                playSound(17);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        // A set menuNeedsRedraw is consumed here and skips drawing for that frame.
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            break;
                        }
                        if (!eventConsumed)
                            needsRedraw = true;
                        if (!needsRedraw && !forceRedraw)
                            break;
                        drawBackground(screenGraphics);
                        if (!hasPendingAction) {
                            drawEntryList(180);
                            // This condition holds during half of each 10-frame cycle.
                            if (frameCounter % 10 < 5
                                    && !eventConsumed
                                    && Dialog.isShown()
                                    && pageOffset < (soundEnabled
                                    ? 3 : 2))
                                setClipRect(0, 0, 240, 320);
                        }
                    }
                    break;
                }
                case 8:
                    runMenuState(msgType);
                    break;
                case 9: {
                    int message = msgType;
                    if (msgType == 0) {
                        if (spriteSheets[0] == null) {
                            setResourcePath("/7");
                            spriteSheets[0] = loadSpriteSheet(0, 1, true, false);
                            closeResourceAndGc();
                        }
                        setPendingState(2, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code == 355) {
                            menuStep = 4;
                            colorCount = 12;
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 356) {
                            menuStep = 4;
                            colorCount = 12;
                        } else if (key == 19 || (actionPressed && activeEntry != null
                                && activeEntry.code == 202)) {
                            menuStep = 4;
                            colorCount = 6;
                        }
                        handleInput(true);
                    }
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        if (spriteSheets[0] != null) {
                            spriteSheets[0].draw(screenGraphics, 143, 0, 0,
                                    0);
                            drawBanner(70, 0);
                        }
                        spriteSheets[0].draw(screenGraphics, 171, 12, 100,
                                0);
                        drawText(123, 2, getLocalizedString(66), 50, 123, 3);
                        if (soundEnabled) {
                            drawText(122, 0,
                                    getLocalizedString(106 + (saveBuffer[8] << 1)),
                                    115, 123, 3);
                            drawText(122, 0, getLocalizedString(68), 200, 115, 3);
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(cursorY);
                            buffer.append("/");
                            buffer.append(cursorX);
                            drawText(
                                    122, 0, buffer.toString(),
                                    200, 128, 3);
                        }
                        needsRedraw = false;
                    }
                    break;
                }
                case 10: {
                    int message = msgType;
                    if (message == 0) {
                        setTileMap(2, pixelBuffer, 4);
                        if (!soundEnabled && !musicEnabled) {
                            removeEntry(86, false);
                        }
                        setPendingState(2, 0, false);
                        cursorMode = 1;
                        cursorCol = 0;
                        if (activeItem == null) {
                            activeItem = new Animation(spriteSheets[119], 0, 0);
                        }
                        needsRedraw = true;
                        showDialog(0, true);
                    }
                    if (message == 3)
                        flags[2] = cursorIndex;
                    if (message == 1) {
                        if (shakeDone) {
                            fxSprite.update(frameDelta);
                            if (findFirstReleasedKey() == 11
                                    || findFirstReleasedKey() == 5) {
                                // This reruns this state's message 0, because state is still 10,
                                // so the entry list is rebuilt after the save data has been
                                // cleared.
                                processMessage(0);
                                shakeDone = false;
                                fxSprite = null;
                                freeResources();
                            }
                        } else if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            cursorCol = 0;
                            cursorMode = 1;
                            if (eventCode == 89 && eventSubCode == 0) {
                                clearSaveData();
                                shakeDone = true;
                                (fxSprite = new Animation(spriteSheets[0], 0, 0)).setSequence(32, -1);
                                fxSprite.setPosition(205, 177);
                                clearTouchZones();
                                setPendingState(-1, -1, false);
                                needsRedraw = true;
                                actionPressed = false;
                            }
                        } else {
                            moveSelection();
                            // -2147483648 is bit 31 (0x80000000), and an entry with it set is
                            // skipped. The cursor steps back while key 8 or 1 is held, and forward
                            // otherwise.
                            if ((hitTable[cursorIndex] & -2147483648)
                                    == -2147483648) {
                                if (!isKeyDown(8) && !isKeyDown(1))
                                    cursorIndex++;
                                else
                                    cursorIndex--;
                            }
                            if (hintPanel != null) {
                                hintPanel.setPosition(120, 177);
                                hintPanel.update(frameDelta);
                            }
                            if (backLayer != null) {
                                backLayer.setPosition(120, 305);
                                backLayer.update(frameDelta);
                            }
                            int key = findFirstReleasedKey();
                            // Touch codes 0 to 3 pick an entry directly, unless that entry carries
                            // the skip flag in bit 31. bossAlive limits this to one pick until
                            // something else clears it.
                            if (actionPressed && activeEntry != null
                                    && activeEntry.code > -1
                                    && activeEntry.code < 4 && !bossAlive
                                    && ((hitTable[activeEntry.code]
                                    & -2147483648)
                                    != -2147483648)) {
                                bossAlive = true;
                                cursorIndex = activeEntry.code;
                                (buttonSpriteA = new Animation(spriteSheets[119], 0, 0)).setSequence(3, 1);
                                resetInputFlags();
                                if (cursorIndex != 210)
                                    key = 5;
                            } else if (actionPressed && activeEntry != null
                                    && activeEntry.code == 202
                                    && !bossEnraged) {
                                bossEnraged = true;
                                activeItem.setSequence(6, 1);
                                resetInputFlags();
                            }
                            if (bossEnraged)
                                activeItem.update(frameDelta);
                            if (cursorIndex >= 0 && (key == 18 || key == 11
                                    || key == 5)) {
                                if ((hitTable[cursorIndex + pageOffset]
                                        & 268435455) == 86) {
                                    menuStep = 2;
                                    // Title 89 is a confirmation. Event 89 with sub-code 0 clears
                                    // the save data and starts the erase animation.
                                    showNumberedTitle(89, 1, true);
                                    playSound(17);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 29) {
                                    // This assignment toggles hasSaveSlot and then branches on the
                                    // new value.
                                    if (hasSaveSlot = !hasSaveSlot)
                                        showDialog(0, true);
                                    else
                                        resetLayers();
                                    resetInputFlags();
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 79) {
                                    menuStep = 4;
                                    colorCount = 20;
                                    playSound(17);
                                } else if ((hitTable[cursorIndex
                                        + pageOffset] & 268435455)
                                        == 81) {
                                    menuStep = 4;
                                    colorCount = 19;
                                    exitPending = false;
                                    playSound(17);
                                }
                            } else if (key == 19) {
                                bossEnraged = false;
                                activeItem = null;
                                menuStep = 4;
                                colorCount = 6;
                                playSound(18);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2 && (needsRedraw || forceRedraw)) {
                        if (shakeDone) {
                            spriteSheets[0].draw(screenGraphics, 143, 0, 0,
                                    0);
                            spriteSheets[0].draw(screenGraphics, 194, 120,
                                    160, 0);
                            drawText(123, 0, getLocalizedString(90), 120, 160, 17);
                            spriteSheets[119].draw(screenGraphics, 14, 120,
                                    160 - offsetY2, 0);
                            spriteSheets[119].draw(screenGraphics, 15, 120,
                                    160 + offsetYAlt, 0);
                            fxSprite.advance();
                            break;
                        }
                        if (spriteSheets[0] != null) {
                            spriteSheets[0].draw(screenGraphics, 143, 0, 0,
                                    0);
                            drawBanner(78, 0);
                        }
                        drawEntryList(180);
                        setClipRect(0, 0, 240, 320);
                    }
                    break;
                }
                case 11: {
                    int message = msgType;
                    if (msgType == 0) {
                        setPendingState(2, 0, false);
                        clearTouchZones();
                        addTouchZone(0, 280, 67, 40, 202);
                        addTouchZone(173, 280, 67, 40, 201);
                        addTouchZone(175, 35, 37, 37, 0);
                        addTouchZone(220, 35, 37, 37, 1);
                        addTouchZone(175, 85, 37, 37, 2);
                        addTouchZone(220, 85, 37, 37, 3);
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                        dialogChoice = 1;
                        dialogCancelable = true;
                    }
                    if (message == 1) {
                        int key;
                        if ((key = findFirstReleasedKey()) == 10
                                || key == 3 || key == 12 || key == 4) {
                            // Keys 10, 3, 12 and 4 switch between editing the tens digit and the
                            // ones digit. The triangles drawn at x 125 or x 153 mark which digit
                            // is active.
                            dialogCancelable = !dialogCancelable;
                        }
                        if (key == 8 || key == 1) {
                            if (dialogCancelable) {
                                // dialogChoice is 1-based. When dialogCancelable is true, keys 8
                                // and 1 move it by 10. The move happens only while its tens digit
                                // stays below the tens digit of menuItems.length - 1. When
                                // dialogCancelable is false, the same keys move it by 1, up to
                                // menuItems.length.
                                if ((dialogChoice - 1) / 10 < (Config.menuItems.length
                                        - 1) / 10)
                                    dialogChoice += 10;
                            } else if (dialogChoice - 1
                                    < Config.menuItems.length - 1)
                                dialogChoice++;
                        }
                        if (key == 14 || key == 2) {
                            if (dialogCancelable) {
                                // A step of 10 down happens only from a choice of 10 or more, for
                                // example 12 becomes 2. A step of 1 down stops at 1.
                                if (dialogChoice / 10 > 0)
                                    dialogChoice -= 10;
                            } else if (dialogChoice - 1 > 0)
                                dialogChoice--;
                        }
                        if (key == 18 || key == 11 || key == 5) {
                            menuStep = 1;
                            colorCount = 18;
                            activeBuffer = defaultBuffer;
                            // dialogChoice is 1-based, so subtract 1 to get LevelStore's index.
                            LevelStore.setEntry((dialogChoice - 1),
                                    null, null);
                            setState(102);
                        } else if (key == 19) {
                            menuStep = 4;
                            colorCount = 6;
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        drawBackground(screenGraphics);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(122), 120, 40, 3);
                        if (dialogCancelable) {
                            fillTriangle(125, 70, 120, 80, 130, 80);
                            fillTriangle(125, 132, 120, 122, 130,
                                    122);
                        } else {
                            fillTriangle(153, 70, 148, 80, 158, 80);
                            fillTriangle(153, 132, 148, 122, 158,
                                    122);
                        }
                        spriteSheets[123].drawString(screenGraphics,
                                new StringBuffer().append(getLocalizedString(123)).append("  ").append(dialogChoice / 10).append("   ").append(dialogChoice % 10).toString(),
                                120, 106, 3);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(287 + (dialogChoice - 1)),
                                120, 213, 3);
                        setClipRect(0, 0, 240, 320);
                    }
                    break;
                }
                case 12:
                    runOptionsScreen(msgType);
                    break;
                case 14:
                case 17:
                    break;
                case 15: {
                    int message = msgType;
                    if (message == 0) {
                        // Entries removed or replaced after setTileMap change the list that
                        // hitTable indexes, so the cursor and page must be set after it.
                        setTileMap(3, secondaryOrder, 4);
                        setPendingState(-1, 0, false);
                        // An fxY of 1 starts the cursor on the second entry. fxY is cleared right
                        // after, so it applies only once. State 20 sets it to 2 when returning to
                        // state 16.
                        if (fxY == 1)
                            cursorIndex = 1;
                        else
                            cursorIndex = 0;
                        fxY = 0;
                        cursorMode = 1;
                        cursorCol = 0;
                        needsRedraw = true;
                    }
                    if (message == 3) {
                        flags[3] = cursorIndex;
                        LevelStore.dirty = true;
                    }
                    if (message == 1) {
                        if (isLoadingActive())
                            resetLayers();
                        if (menuNeedsRedraw) {
                            cursorCol = 0;
                            cursorMode = 1;
                            break;
                        }
                        moveSelection();
                        if (hintPanel != null) {
                            hintPanel.setPosition(120, 177);
                            hintPanel.update(frameDelta);
                        }
                        if (backLayer != null) {
                            backLayer.setPosition(120, 305);
                            backLayer.update(frameDelta);
                        }
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code > -1
                                && activeEntry.code < 4 && !bossAlive) {
                            bossAlive = true;
                            cursorIndex = activeEntry.code;
                            (buttonSpriteA = new Animation(spriteSheets[119], 0, 0)).setSequence(3, 1);
                            resetInputFlags();
                            key = 5;
                        }
                        if (cursorIndex >= 0 && (key == 18 || key == 11
                                || key == 5)) {
                            // A transition is already pending, so further selections in this tick
                            // are ignored.
                            if (menuStep == 4) {
                                break;
                            }
                            playSound(17);
                            if ((hitTable[cursorIndex + pageOffset]
                                    & 268435455) == 96) {
                                exitRequested = true;
                                menuStep = 4;
                                colorCount = 18;
                                if (hasSavedGame)
                                    showDialog(lastSceneIndex, true);
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 78) {
                                menuStep = 4;
                                colorCount = 16;
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 61) {
                                menuStep = 2;
                                canExit = false;
                                showNumberedTitle(98, 1, true);
                            } else if ((hitTable[cursorIndex
                                    + pageOffset] & 268435455)
                                    == 83) {
                                menuStep = 2;
                                canExit = false;
                                showNumberedTitle(39, 1, true);
                            }
                        }
                        handleInput(true);
                    }
                    if (message == 2) {
                        if (menuNeedsRedraw) {
                            menuNeedsRedraw = false;
                            break;
                        }
                        if (spriteSheets[0] != null)
                            spriteSheets[0].draw(screenGraphics, 143, 0, 0,
                                    0);
                        if (!hasPendingAction) {
                            if (spriteSheets[0] != null)
                                drawBanner(94, 0);
                            drawEntryList(180);
                            setClipRect(0, 0, 240, 320);
                        }
                    }
                    if (message == 4)
                        canExit = false;
                    if (message == 5) {
                        canExit = true;
                    }
                    break;
                }
                case 16:
                    runLevelSelect(msgType);
                    break;
                case 18:
                    runGameOverScreen(msgType);
                    break;
                case 19: {
                    int message = msgType;
                    if (msgType == 0) {
                        if (exitPending)
                            setPendingState(-1, 4, false);
                        else
                            setPendingState(2, -1, false);
                        clearTouchZones();
                        addTouchZone(0, 0, 240, 320, 213);
                        if (exitPending)
                            addTouchZone(175, 281, 67, 40, 303);
                        else
                            addTouchZone(0, 280, 67, 40, 202);
                        if (spriteSheets[76] == null) {
                            setResourcePath("/7");
                            spriteSheets[76] = loadSpriteSheet(76, 1, true, true);
                            closeResourceAndGc();
                        }
                        String text = getLocalizedString(104);
                        titleText = text;
                        // The version text comes from the MIDlet-Version application property and
                        // is inserted into string 104.
                        String appProperty = midlet.getAppProperty("MIDlet-Version");
                        titleText
                                = formatString(text, new String[]{appProperty});
                        textWidths = spriteSheets[122].measureText(titleText,
                                210, 0);
                        // The text starts scrolling at y 290, near the bottom of the screen.
                        bestLevel = 290;
                    }
                    if (message == 3) {
                        exitPending = false;
                        spriteSheets[1] = null;
                    }
                    if (message == 1) {
                        if (creditsMode) {
                            if (findFirstReleasedKey() == 11
                                    || findFirstReleasedKey() == 5
                                    || actionPressed) {
                                setAnimSpeed(21);
                                readSaveData(false, true, false);
                                eventConsumed = true;
                                writeSaveData(false);
                                clearTouchZones();
                                exitPending = false;
                                creditsMode = false;
                            }
                        } else {
                            int key = findFirstReleasedKey();
                            int scrollSpeed = 3;
                            textWidths = spriteSheets[122].measureText(titleText,
                                    210, 0);
                            if (actionPressed && activeEntry != null
                                    && activeEntry.code == 202
                                    && !bossEnraged) {
                                bossEnraged = true;
                                (activeItem = new Animation(spriteSheets[119], 0, 0)).setSequence(6, 1);
                                resetInputFlags();
                            } else if (actionPressed && activeEntry != null
                                    && activeEntry.code == 303
                                    && !LevelStore.hasToken
                                    && exitPending) {
                                LevelStore.hasToken = true;
                                (LevelStore.tokenSprite = new Animation(spriteSheets[76], 0, 0)).setSequence(18, 1);
                                LevelStore.tokenSprite.setPosition(175, 281);
                                resetInputFlags();
                            }
                            if (LevelStore.hasToken)
                                LevelStore.tokenSprite.update(frameDelta);
                            if (bossEnraged)
                                activeItem.update(frameDelta);
                            // Back returns to state 10 if the player came from there, and to state
                            // 6 otherwise.
                            if (!exitPending && key == 19) {
                                bossEnraged = false;
                                activeItem = null;
                                playSound(18);
                                if (previousState == 10)
                                    setAnimSpeed(10);
                                else
                                    setAnimSpeed(6);
                            } else if (exitPending && key == 18) {
                                LevelStore.hasToken = false;
                                LevelStore.tokenSprite = null;
                                // After game over (previous state 18), a shown dialog switches
                                // this screen to the closing text instead of leaving.
                                if (previousState == 18) {
                                    if (Dialog.isShown()) {
                                        creditsMode = true;
                                        setPendingState(-1, -1, false);
                                        titleText = getLocalizedString(452);
                                        textWidths = spriteSheets[123].measureText(titleText,
                                                210, 0);
                                        resetInputFlags();
                                        if (spriteSheets[1] == null) {
                                            setResourcePath("/7");
                                            spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
                                            closeResourceAndGc();
                                        }
                                    } else {
                                        exitPending = false;
                                        setAnimSpeed(6);
                                    }
                                }
                            } else if (dialogOpen && activeEntry != null
                                    && activeEntry.code != 202
                                    && activeEntry.code != 303
                                    || isRightTapped()) {
                                // Scrolling doubles from 3 to 6 px per tick while a touch other
                                // than 202 or 303 is held, or while isRightTapped reports true.
                                scrollSpeed = 6;
                            }
                            // bestLevel serves as the y of the scrolling text. Scrolling continues
                            // until the text's bottom edge has passed the top: bestLevel + 240 +
                            // textWidths[0] × line height ≤ 0. For example, with textWidths[0] =
                            // 10 and a line height of 20, that means bestLevel ≤ -440. From 290 at
                            // speed 3, this takes 244 ticks before the text restarts at 290.
                            if (bestLevel + 240 + (textWidths[0]
                                    * (spriteSheets[122].getLineHeight()))
                                    > 0) {
                                bestLevel -= scrollSpeed;
                            } else {
                                bestLevel = 290;
                                if (previousState == 18) {
                                    if (Dialog.isShown()) {
                                        creditsMode = true;
                                        setPendingState(-1, -1, false);
                                        titleText = getLocalizedString(452);
                                        textWidths = spriteSheets[123].measureText(titleText,
                                                210, 0);
                                        resetInputFlags();
                                        if (spriteSheets[1] == null) {
                                            setResourcePath("/7");
                                            spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
                                            closeResourceAndGc();
                                        }
                                    } else {
                                        setAnimSpeed(6);
                                    }
                                }
                            }
                        }
                    }
                    if (message == 2) {
                        if (!creditsMode && lastKey != 21) {
                            setDrawColor(0);
                            drawHorizontalLine(0, 0, 240, 320);
                            spriteSheets[123].drawString(screenGraphics,
                                    getLocalizedString(81), 120, 20, 3);
                            fillRegion(screenGraphics, 0, 30, 240, 260);
                            spriteSheets[122].setAlign(0);
                            spriteSheets[122].drawWrapped(screenGraphics,
                                    titleText, textWidths, 120,
                                    bestLevel, 0, 999, 17);
                            fillRegion(screenGraphics, 0, 0, 240, 320);
                            if (isRightTapped()) {
                                spriteSheets[119].draw(screenGraphics, 5, 120,
                                        300 + ((System.currentTimeMillis()
                                                & 512L) != 0L ? 0 : 2),
                                        0);
                                break;
                            }
                            spriteSheets[119].draw(screenGraphics, 4, 120,
                                    300 + ((System.currentTimeMillis()
                                            & 512L) != 0L ? 0 : 2),
                                    0);
                            break;
                        }
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                        if (spriteSheets[1] != null)
                            spriteSheets[1].draw(screenGraphics, 1, 0, 0, 0);
                        // The shared font's spacing is saved and restored, so other screens keep
                        // their own spacing.
                        int spacing = spriteSheets[123].getSpacing();
                        spriteSheets[123].setSpacing(18);
                        spriteSheets[123].drawWrapped(screenGraphics, titleText,
                                textWidths, 120,
                                160, 0, 999, 3);
                        spriteSheets[123].setSpacing(spacing);
                        if ((System.currentTimeMillis() & 512L) != 0L)
                            drawText(122, 1,
                                    getLocalizedString(40), 120, 270, 3);
                    }
                    break;
                }
                case 20: {
                    int message = msgType;
                    if (msgType == 0) {
                        fxTimer = 437;
                        fxX = 450;
                        // fxCount is 450 - 437 + 1 + 2 = 16 pages. fxIndex runs from 0 to 15 and
                        // is shown as 1/16 through 16/16.
                        fxCount = 450 - fxTimer + 1 + 2;
                        setPendingState(2, -1, false);
                        clearTouchZones();
                        addTouchZone(0, 0, 240, 320, 213);
                        addTouchZone(0, 280, 67, 40, 202);
                        addTouchZone(25, 100, 75, 45, 205);
                        addTouchZone(345, 100, 75, 45, 206);
                        fxIndex = 0;
                        spriteSheets[122].reset();
                        // A sheet that is already loaded is kept. Sheet 78 loads with different
                        // options from sheet 76.
                        if (spriteSheets[76] == null
                                || spriteSheets[78] == null) {
                            setResourcePath("/7");
                            if (spriteSheets[76] == null)
                                spriteSheets[76] = loadSpriteSheet(76, 1, true, true);
                            if (spriteSheets[78] == null)
                                spriteSheets[78] = loadSpriteSheet(78, 1, false, false);
                            closeResourceAndGc();
                        }
                    }
                    if (message == 1) {
                        int key = findFirstReleasedKey();
                        if (actionPressed && activeEntry != null
                                && activeEntry.code == 202
                                && !bossEnraged) {
                            bossEnraged = true;
                            (activeItem = new Animation(spriteSheets[119], 0, 0)).setSequence(6, 1);
                            resetInputFlags();
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 205
                                && !debugMode) {
                            debugMode = true;
                            (currentScreen = new Animation(spriteSheets[119], 0, 0)).setSequence(8, 1);
                            currentScreen.setPosition(40, 120);
                            resetInputFlags();
                        } else if (actionPressed && activeEntry != null
                                && activeEntry.code == 206
                                && !fastMode) {
                            fastMode = true;
                            (cornerSprite = new Animation(spriteSheets[119], 0, 0)).setSequence(7, 1);
                            cornerSprite.setPosition(360, 120);
                            resetInputFlags();
                        }
                        if (bossEnraged)
                            activeItem.update(frameDelta);
                        if (debugMode && currentScreen != null)
                            currentScreen.update(frameDelta);
                        if (fastMode && cornerSprite != null)
                            cornerSprite.update(frameDelta);
                        if (key == 19) {
                            bossEnraged = false;
                            activeItem = null;
                            playSound(18);
                            setAnimSpeed(previousState == 10 ? 10 : 16);
                            currentLabel = null;
                            if (previousState == 16)
                                fxY = 2;
                        }
                        if (key == 10 || key == 3) {
                            // The page index wraps in both directions, so it always stays within 0
                            // to fxCount - 1.
                            if (--fxIndex < 0)
                                fxIndex = fxCount - 1;
                            debugMode = false;
                            currentScreen = null;
                            playSound(60);
                        }
                        if (key == 12 || key == 4) {
                            if (++fxIndex > fxCount - 1)
                                fxIndex = 0;
                            resetInputFlags();
                            fastMode = false;
                            cornerSprite = null;
                            playSound(60);
                        }
                    }
                    if (message == 2) {
                        setDrawColor(0);
                        drawHorizontalLine(0, 0, 240, 320);
                        if (spriteSheets[0] != null)
                            spriteSheets[0].draw(screenGraphics, 143, 0, 0, 0);
                        int width = spriteSheets[0].getWidth(162);
                        spriteSheets[0].draw(screenGraphics, 162,
                                240 - width >> 1, 0, 0);
                        spriteSheets[123].drawString(screenGraphics,
                                getLocalizedString(79), 120, 25, 3);
                        drawTipPage();
                        spriteSheets[122].setAlign(1);
                        spriteSheets[122].drawString(screenGraphics,
                                new StringBuffer().append("").append(fxIndex + 1).append("/").append(fxCount).toString(),
                                120, 300, 17);
                        int arrowOffset = 0;
                        // In one half of each 512 ms cycle, both arrows move 2 px outward.
                        if ((System.currentTimeMillis() & 512L) != 0L)
                            arrowOffset += 2;
                        spriteSheets[119].draw(screenGraphics, 20, 18 - arrowOffset, 160, 0);
                        spriteSheets[119].draw(screenGraphics, 18, arrowOffset + 222, 160, 0);
                    }
                    break;
                }
                case 21:
                    runIntroScreen(msgType);
                    break;
                default:
                    new StringBuffer().append("State [")
                            .append(state)
                            .append("] is undefined. Message sent was: ")
                            .append(msgType);
                    break;
            }
            // Every state follows the same message protocol. Message 0 sets the state up, 1 runs
            // once per tick and reads input, 2 draws, and 3 frees or stores what the state holds.
            // Only states 1 and 15 react to 4 and 5, which toggle canExit. The backlight code
            // below runs after any tick message, whichever state handled it.
            if (msgType == 1) {
                // Refresh the backlight once no key has been pressed for a while
                if (findFirstPressedKey() != -1)
                    lastFrameTime = System.currentTimeMillis();
                // Setting lastFrameTime to 0 keeps this condition true on every later tick until a
                // key is pressed. So after 1.5 s without a key, the light call repeats each frame
                // while the player is idle.
                if (System.currentTimeMillis() - lastFrameTime > 1500L) {
                    // DeviceControl.setLights(0, 100) is the Nokia UI call that sets light 0, the
                    // display backlight, to full level 100.
                    DeviceControl.setLights(0, 100);
                    lastFrameTime = 0L;
                }
            }
        } catch (Exception e) {
            // An exception from any state stops only the current message and does not leave
            // processMessage.
            new StringBuffer().append("Exception from StateMachine messageID[").append(msgType).append("] and stateID[")
                    .append(state).append("]");
            e.printStackTrace();
        }
    }
}
