import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs every screen. Each screen handler below takes a phase: 0 sets the screen up, 1
 * reads input and updates, 2 draws, and 3, 4 and 5 handle leaving, hiding and showing where a
 * handler uses them.
 */
public final class GameCanvas extends Canvas implements Runnable, Config {
    private static int lastKey;
    private static int inputStep;
    public static int releasedKey;
    private static boolean keyHeld;
    private static boolean inputEnabled;
    private static int repeatCount;
    public static int pressCount;
    private static Animation upArrowAnim;
    private static Animation downArrowAnim;
    public static Animation menuAnim;
    private static Animation entrySelectAnim;
    public static Animation backButtonAnim;
    public static Animation confirmAnim;
    public static Animation returnAnim;
    public static Animation gameAnim;
    private static Animation levelPickAnim;
    public static Animation upPressAnim;
    public static Animation downPressAnim;
    public static Animation overlayAnim;
    public static int selectedItem;
    private static int[] defaultBuffer;
    public static int[] activeBuffer;
    public static int nextScreen;
    public static int storyPosition;
    private static int[] menuTiles;
    private static int[] menuSelections;
    private static int[] levelDisplayField;
    private static int lightNodeCount;
    private static int firstEntryZone;
    private static int entryCount;
    private static int visibleEntryCount;
    private static int transitionType;
    public static boolean active;
    private static boolean optionToggled;
    private static int loadedSlot;
    private static boolean reloadPending;
    static boolean screenDirty;
    static boolean reactionCategory;
    private static boolean loadSelected;
    static boolean isDirectFinishing;
    public static int screenId;
    public static int screenParam;
    public static int previousScreenId;
    public static int viewX;
    public static int viewY;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static boolean pointerReleased;
    public static boolean entryChosen;
    public static boolean backPressed;
    public static boolean gameRunning;
    public static boolean confirmAnimActive;
    public static boolean returnAnimActive;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean pointerMoved;
    private static boolean levelPicked;
    static TouchZone touchedZone;
    static boolean showingDetails;
    static boolean recordLoaded;
    static boolean zonesDirty;
    static int unlockedCount;
    private static int[] unlockedLevels;
    private static int pickedSlot;
    private static int scrollOffset;
    private static int maxScroll;
    private static boolean scrollAtEnd;
    private static long idleTime;
    private static int[] memoryReserve;
    private static int entryMode;
    private static boolean canvasVisible;
    private static boolean updating;
    public static SpriteSheet[] sprites;
    public static String storyText;
    private static int entryPage;
    private static int entryScroll;
    public static short[] storyData;
    public static boolean redrawNeeded;
    private static boolean bossModeActive;
    private static long lastKeyRepeatTime;
    public static boolean keyRepeating;
    public static Graphics screenGraphics = null;
    private static int pendingCommand;
    private static boolean exitRequested;
    private static Display display;
    private static boolean firstFrame;
    private static MIDlet midlet;
    private long lastFrameTime;
    static int frameDelta;
    private static long startTime;
    static GameCanvas instance;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;

    /**
     * Level list of the unlocked levels, three rows at a time, plus a details view with two
     * buttons for the picked level.
     */
    private static void runMainMenu(int phase) {
        if (phase == 0) {
            if (upArrowAnim == null) {
                upArrowAnim = new Animation(sprites[119], 0, 0);
            }
            if (downArrowAnim == null) {
                downArrowAnim = new Animation(sprites[119], 0, 0);
            }
            downArrowAnim.setAnimation(1, -1);
            upArrowAnim.setAnimation(0, -1);
            if (backButtonAnim == null) {
                backButtonAnim = new Animation(sprites[119], 0, 0);
            }

            // Sized for every level, but only the first unlockedCount entries are filled by the
            // loop below.
            unlockedLevels = new int[Config.levelTable.length];
            setInputModes(false, false, true);
            //--record the index of the released level
            for (int index = 0; index < Config.levelTable.length; index++) {
                if ((LevelStore.getLevelFlags(index) & 4) != 0) {
                    unlockedLevels[unlockedCount] = index;
                    unlockedCount++;
                }
            }
            // One level gives maxScroll 0 and n levels give n - 1, so 5 levels allow offsets 0 to
            // 4. With none unlocked maxScroll is -1, and phase 1 then adds no row or arrow zones.
            if (unlockedCount > 0 && unlockedCount < 2) {
                maxScroll = 0;
            } else {
                maxScroll = unlockedCount - 1;
            }
            scrollOffset = 0;
            queueState(2, -1, false);
            zonesDirty = true;
            scrollAtEnd = false;
            showDialog(0, true);
        }
        if (phase == 1) {
            if (zonesDirty) {
                addTouchZone(0, 0, 240, 320, 213);
                queueState(2, 0, false);
                addTouchZone(0, 280, 62, 40, 202);
                if (!showingDetails) {
                    if (unlockedCount > 0) {
                        // Row zones get ids 0 to 2 at y 95, 145 and 195. The draw loop places row
                        // i at the same y through (i + 1) * 50.
                        for (int i = 0; i < 3; i++) {
                            addTouchZone(14, 95 + i * 50, 480, 40, i);
                        }
                        addTouchZone(90, 55, 60, 30, 203);
                        addTouchZone(90, 245, 60, 30, 204);
                    }
                } else {
                    addTouchZone(130, 190, 125, 82, 354);
                    addTouchZone(65, 190, 125, 82, 309);
                }
                zonesDirty = false;
            }
            int key = findFirstReleasedKey();
            if (pointerReleased && touchedZone != null && touchedZone.id == 202 && !backPressed) {
                backPressed = true;
                (backButtonAnim = new Animation(sprites[119], 0, 0)).setAnimation(6, 1);
                resetInputFlags();
            }
            if (backPressed && backButtonAnim != null) {
                backButtonAnim.update(frameDelta);
            }
            if (!showingDetails) {
                if (upArrowAnim != null) {
                    upArrowAnim.setPosition(120, 70);
                    upArrowAnim.update(frameDelta);
                }
                if (downArrowAnim != null) {
                    downArrowAnim.setPosition(120, 260);
                    downArrowAnim.update(frameDelta);
                }
                if (pointerReleased && touchedZone != null && touchedZone.id < 3 && !levelPicked) {
                    // At the last offset only the rows holding a level accept a tap. With 7
                    // levels, 7 % 3 = 1, so only row 0 counts. This return also skips handleInput
                    // for the frame.
                    if (scrollOffset == maxScroll && unlockedCount % 3 != 0 && touchedZone.id >= unlockedCount % 3) {
                        return;
                    }
                    levelPicked = true;
                    pickedSlot = touchedZone.id;
                    (levelPickAnim = new Animation(sprites[0], 0, 0)).setAnimation(47, 1);
                    levelPickAnim.setPosition(14, 95 + touchedZone.id * 50);
                    resetInputFlags();
                } else if (pointerReleased && touchedZone != null && touchedZone.id == 203 && !upPressed && scrollOffset > 0) {
                    upPressed = true;
                    (upPressAnim = new Animation(sprites[119], 0, 0)).setAnimation(9, 1);
                    upPressAnim.setPosition(120, 70);
                    resetInputFlags();
                } else if (pointerReleased && touchedZone != null && touchedZone.id == 204 && !downPressed
                        && scrollOffset < maxScroll) {
                    downPressed = true;
                    (downPressAnim = new Animation(sprites[119], 0, 0)).setAnimation(10, 1);
                    downPressAnim.setPosition(120, 260);
                    resetInputFlags();
                }
                if (upPressed && upPressAnim != null) {
                    upPressAnim.update(frameDelta);
                }
                if (downPressed && downPressAnim != null) {
                    downPressAnim.update(frameDelta);
                }
                if (levelPicked && levelPickAnim != null) {
                    levelPickAnim.update(frameDelta);
                }
                // The details view opens on a confirm key, or on a tap once the pick animation has
                // played to its end.
                if (key == 11 || key == 5 || key == 18 || levelPicked && levelPickAnim != null && levelPickAnim.isFinished()) {
                    levelPicked = false;
                    levelPickAnim = null;
                    resetInputFlags();
                    showingDetails = true;
                    zonesDirty = true;
                    showNotice(17);
                    loadSelected = false;
                }
                if (key == 19 || pointerReleased && touchedZone != null && touchedZone.id == 202) {
                    recordLoaded = false;
                    transitionType = 4;
                    backPressed = false;
                    backButtonAnim = null;
                    nextScreen = 6;
                    showNotice(18);
                }
                // With two levels (maxScroll 1), up works only when scrollAtEnd is set and down
                // only when it is clear. Each step flips the flag, so the list moves between its
                // two positions.
                if ((key == 8 || key == 1) && (maxScroll >= 2 || scrollAtEnd)) {
                    // Adding maxScroll + 1 keeps the left side of % non-negative, because Java's %
                    // takes the sign of the dividend. With maxScroll 3 and offset 0, (0 - 1 + 4) %
                    // 4 = 3, so the list wraps to the end.
                    scrollOffset = (scrollOffset - 1 + (maxScroll + 1)) % (maxScroll + 1);
                    setScreen(1, 60, false);
                    scrollAtEnd = !scrollAtEnd;
                }
                if ((key == 14 || key == 2) && (maxScroll >= 2 || !scrollAtEnd)) {
                    scrollOffset = (scrollOffset + 1 + (maxScroll + 1)) % (maxScroll + 1);
                    setScreen(1, 60, false);
                    scrollAtEnd = !scrollAtEnd;
                }
            } else {
                // Left and right keys move the highlight between the two buttons; loadSelected
                // marks the left one.
                if (key == 10 || key == 3 || key == 12 || key == 4) {
                    loadSelected = !loadSelected;
                    setScreen(1, 60, false);
                }
                if ((key == 19 || (key == 11 || key == 5 || key == 18) && !loadSelected
                        || pointerReleased && touchedZone != null && touchedZone.id == 354) && confirmAnimActive) {
                    confirmAnim.update(frameDelta);
                }
                if (returnAnimActive) {
                    returnAnim.update(frameDelta);
                }
                // A confirm key closes the details when the right button is highlighted. The
                // branch below loads the record when the left one is.
                if ((key == 11 || key == 5 || key == 18) && !loadSelected
                        || returnAnimActive && returnAnim != null && returnAnim.isFinished()) {
                    showingDetails = false;
                    returnAnimActive = false;
                    returnAnim = null;
                    zonesDirty = true;
                    showNotice(17);
                }
                // A tap on zone 309 loads only when bit 4 of the record flags is set. A confirm
                // key loads without that check.
                if ((key == 11 || key == 5 || key == 18) && loadSelected
                        || pointerReleased && touchedZone != null && touchedZone.id == 309
                        && (LevelStore.getRecordFlags(unlockedLevels[scrollOffset + pickedSlot]) & 4) != 0) {
                    transitionType = 1;
                    nextScreen = 18;
                    activeBuffer = defaultBuffer;
                    recordLoaded = true;
                    confirmAnimActive = false;
                    confirmAnim = null;
                    showNotice(17);
                    LevelStore.loadRecord(unlockedLevels[scrollOffset + pickedSlot], null, null);
                    setState(102);
                }
                if (key == 19 || pointerReleased && touchedZone != null && touchedZone.id == 202) {
                    showingDetails = false;
                    zonesDirty = true;
                    backPressed = false;
                    backButtonAnim = null;
                    showNotice(18);
                }
            }
            handleInput(true);
        }

        if (phase == 2) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(screenGraphics, 143, 0, 0, 0);
                sprites[0].drawFrame(screenGraphics, 147, 120, 0, 0);
            }

            if (!showingDetails) {
                drawBanner(70, 0);

                for (int i = -1; i < 2; i++) {
                    // with one or two levels only the occupied rows are drawn
                    if ((maxScroll != 0 || i == 0)
                            && (maxScroll != 1 || (!scrollAtEnd || i != 1) && (scrollAtEnd || i != -1))) {
                        // Each row's level comes from (scrollOffset + i + maxScroll + 1) %
                        // (maxScroll + 1), so the list wraps. With maxScroll 4 and offset 0, row i
                        // = -1 shows entry 4.
                        sprites[0].drawFrame(screenGraphics, i != pickedSlot ? 148 : 149, 14, 95 + (i + 1) * 50, 0);
                        drawText(122, i != pickedSlot ? 2 : 3,
                                lookupString(287 + unlockedLevels[(scrollOffset + i + (maxScroll + 1)) % (maxScroll + 1)]),
                                131, 103 + (i + 1) * 50, 17);
                        drawText(123, i != pickedSlot ? 0 : 2,
                                new StringBuffer().append("")
                                        .append(unlockedLevels[(scrollOffset + i + (maxScroll + 1)) % (maxScroll + 1)] + 1)
                                        .toString(),
                                29, 108 + (i + 1) * 50, 17);
                    }
                }
                if (maxScroll > 0 && (maxScroll >= 2 || scrollAtEnd)) {
                    if (upPressed && upPressAnim != null) {
                        upPressAnim.draw();
                    } else if (!pointerPressed && !pointerDragged || touchedZone == null || touchedZone.id != 203) {
                        upArrowAnim.draw();
                    } else {
                        sprites[119].drawFrame(screenGraphics, 3, 120, 70, 0);
                    }
                }
                if (maxScroll > 0 && (maxScroll >= 2 || !scrollAtEnd)) {
                    if (downPressed && downPressAnim != null) {
                        downPressAnim.draw();
                        return;
                    }
                    if (!pointerPressed && !pointerDragged || touchedZone == null || touchedZone.id != 204) {
                        downArrowAnim.draw();
                        return;
                    }
                    sprites[119].drawFrame(screenGraphics, 5, 120, 260, 0);
                    return;
                }
            } else {
                sprites[119].drawFrame(screenGraphics, 14, 120, 60, 0);
                sprites[119].drawFrame(screenGraphics, 15, 120, 170, 0);
                if ((LevelStore.getLevelFlags(unlockedLevels[scrollOffset + pickedSlot]) & 4) != 0) {
                    if (loadSelected) {
                        // Bit 0x200 of the clock flips every 512 ms, so the highlighted button
                        // blinks with a period of about one second.
                        sprites[0].drawFrame(screenGraphics,
                                (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150,
                                65, 190, 0);
                    } else {
                        sprites[0].drawFrame(screenGraphics, 150, 65, 190, 0);
                    }
                    if (confirmAnimActive && confirmAnim != null) {
                        confirmAnim.draw();
                    }
                }
                if (!loadSelected) {
                    sprites[0].drawFrame(screenGraphics,
                            (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152,
                            130, 190, 0);
                } else {
                    sprites[0].drawFrame(screenGraphics, 152, 130, 190, 0);
                }
                if (returnAnimActive && returnAnim != null) {
                    returnAnim.draw();
                }

                int record = unlockedLevels[scrollOffset + pickedSlot];
                int difficult = Config.levelTable[record][7];
                int heightOfNoticeFont = sprites[123].getLineHeight();
                // The string must hold a decimal integer, or parseInt throws
                // NumberFormatException.
                int sec = Integer.parseInt(lookupString(4096 + record * 12));
                drawText(123, 1, lookupString(106 + (difficult << 1)),
                        120, 160 - (heightOfNoticeFont << 1) - 50, 3);
                // Shows sec as two digits: 7 gives "07" and 42 gives "42". Only the last two
                // digits appear, so 123 gives "23".
                drawText(123, 0, lookupString(122) + " "
                                + lookupString(123) + ""
                                + (sec < 10 ? 0 : sec / 10 % 10)
                                + "" + (sec < 10 ? sec : sec % 10) + ":",
                        120, 110, 3);

                sprites[123].setLineSpacing(10);
                sprites[123].drawWrappedText(screenGraphics,
                        lookupString(sec + 287 - 1),
                        sprites[123].measureText(lookupString(sec + 287 - 1), 230, 0),
                        120, 160 + (heightOfNoticeFont << 1) - 50,
                        0, 1000, 17);
                sprites[123].resetLineSpacing();
            }
        }
    }

    private void runGameOverScreen(int phase) {
        if (phase == 0) {
            queueState(-1, -2, false);
            clearTouchZones();
            addTouchZone(105, 0, 30, 30, 210);
            addTouchZone(0, 0, 50, 40, 201);
            addTouchZone(150, 0, 90, 50, 202);
            // On screen 103 the two extra back zones cover everything except the 62 x 40 corner at
            // top left.
            if (screenId == 103) {
                addTouchZone(62, 0, 178, 320, 202);
                addTouchZone(0, 40, 62, 280, 202);
            } else if (screenId == 107) {
                isDirectFinishing = true;
            }
            if (gameAnim == null) {
                gameAnim = new Animation(sprites[0], 0, 0);
            }
            activeBuffer = null;
            clearKeyStates();
        }
        if (phase == 1) {
            int keyCode;
            // Leaving needs key 18 or exitRequested while reactionCategory is false, no LevelStore
            // work pending and a screen other than 107. Screens 105 and 106, and 102 in game modes
            // 1 to 3, ignore the request.
            if (((keyCode = findFirstReleasedKey()) == 18 && !reactionCategory || exitRequested && !reactionCategory)
                    && LevelStore.busyCount == 0 && screenId != 107) {
                if (screenId == 102 && (LevelStore.gameMode == 1 || LevelStore.gameMode == 2 || LevelStore.gameMode == 3)) {
                    return;
                }
                if (screenId == 105) {
                    return;
                }
                if (screenId == 106) {
                    return;
                }
                canvasVisible = true;
                updating = false;
                setAnimSpeed(15);
                gameRunning = false;
                gameAnim = null;
                clearKeyStates();
                if (screenId == 103 && storyData != null) {
                    if (StoryScene.paused) {
                        // Both copies take SpriteSheet.lineData.length elements. storyData and the
                        // 1000-element buffer must each be at least that long, or arraycopy
                        // throws.
                        StoryScene.pausedStory = new short[1000]; //storing last story content
                        System.arraycopy(storyData, 0, StoryScene.pausedStory, 0, SpriteSheet.lineData.length);
                        StoryScene.pausedText = new String(storyText);
                    } else {
                        StoryScene.savedStory = new short[1000];
                        System.arraycopy(storyData, 0, StoryScene.savedStory, 0, SpriteSheet.lineData.length);
                        StoryScene.savedText = new String(storyText);
                        StoryScene.savedPosition = storyPosition;
                    }
                }
                // The reload flag is only raised when a slot was loaded, meaning loadedSlot is 0
                // or more.
                if (isLoadingActive()) {
                    resetLayers();
                    if (loadedSlot >= 0) {
                        reloadPending = true;
                    }
                }

                showNotice(59);
                return;
            }

            updateScreen();

            // keep a reserve block while memory is being freed, drop it otherwise
            long newIdleTime = Runtime.getRuntime().freeMemory();
            // delta is negative when free memory grew since the last pass. The block is allocated
            // only when that growth is under 100000.
            long delta = idleTime - newIdleTime;
            idleTime = newIdleTime;
            // A reserve that already exists fails this test and is dropped by the else branch. It
            // therefore lives for at most one pass.
            if (delta < 0L && delta > -100000L && memoryReserve == null) {
                (memoryReserve = new int[50000])[0] = 0;
                int filled = 1;
                // Each copy doubles the filled prefix: 1, 2, 4 and so on up to 32768, the first
                // value not below 25001. The final copy then fills the last 17232 elements from
                // the start.
                int limit = (memoryReserve.length >> 1) + 1;
                for (; filled < limit; filled <<= 1) {
                    System.arraycopy(memoryReserve, 0, memoryReserve, filled, filled);
                }
                System.arraycopy(memoryReserve, 0, memoryReserve, filled, memoryReserve.length - filled);
            } else if (memoryReserve != null) {
                memoryReserve = null;
            }
        }

        if (phase == 2) {
            drawScreen();
        }
        // Phase 4 clears canvasVisible. Phase 5 sets it again, except on screen 105.
        if (phase == 4) {
            canvasVisible = false;
        }
        if (phase == 5) {
            if (screenId == 105) {
                return;
            }
            canvasVisible = true;
        }
    }

    private void runLevelSelect(int phase) {
        int i;
        if (phase == 0) {
            setTileMap(2, menuTiles, 4);

            removeEntry(86, true);
            removeEntry(81, true);
            addTouchZone(0, 0, 240, 320, 213);
            for (i = 0; i < Math.min(entryCount, visibleEntryCount); i++) {
                // Zones stack around y 160. With 3 entries the tops are at 109, 164 and 219.
                // visibleEntryCount still holds its previous value here, because it is set to
                // entryCount only further down.
                addTouchZone(20, (160 - Math.min(entryCount, visibleEntryCount) * 17) + i * 55, 200, 28, firstEntryZone + i);
            }
            addTouchZone(0, 280, 67, 40, 202);
            // Starts on entry 1 when the previous mode was 2, otherwise on entry 0.
            if (entryMode != 2) {
                lightNodeCount = 0;
            } else {
                lightNodeCount = 1;
            }
            entryMode = 1;
            queueState(2, 0, false);
            visibleEntryCount = entryCount;
            if (backButtonAnim == null) {
                backButtonAnim = new Animation(sprites[119], 0, 0);
            }
            entryPage = 1;
            entryScroll = 0;
            redrawNeeded = true;
        }

        if (phase == 3) {
            menuSelections[2] = lightNodeCount;
        }
        if (phase == 1) {
            updateMenu();
            int keyCode = findFirstReleasedKey();

            // The top bit of a levelDisplayField entry marks an entry that cannot be picked. This
            // test passes only when that bit is clear.
            if (pointerReleased && touchedZone != null && touchedZone.id > -1 && touchedZone.id < 4 && !entryChosen
                    && (levelDisplayField[touchedZone.id] & 0x80000000) != Integer.MIN_VALUE) {
                entryChosen = true;
                lightNodeCount = touchedZone.id;
                (entrySelectAnim = new Animation(sprites[119], 0, 0)).setAnimation(3, 1);
                resetInputFlags();
                if (lightNodeCount != 210) {
                    keyCode = 5;
                }
            } else if (pointerReleased && touchedZone != null && touchedZone.id == 202 && !backPressed) {
                backPressed = true;
                backButtonAnim.setAnimation(6, 1);
                resetInputFlags();
            }

            if (backPressed) {
                backButtonAnim.update(frameDelta);
            }

            if (lightNodeCount >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                // The low 28 bits of an entry hold its id. Id 29 toggles the option and id 79
                // opens screen 20.
                if ((levelDisplayField[lightNodeCount] & 0xfffffff) == 29) {
                    // The assignment flips optionToggled, and the branch is taken on its new
                    // value.
                    if (optionToggled = !optionToggled) {
                        showNotice(17);
                    } else {
                        resetLayers();
                    }
                    resetInputFlags();
                } else if ((levelDisplayField[lightNodeCount] & 0xfffffff) == 79) {
                    transitionType = 4;
                    nextScreen = 20;
                    showNotice(17);
                }
            } else if (keyCode == 19) {
                backPressed = false;
                backButtonAnim = null;
                transitionType = 4;
                nextScreen = 15;
                showNotice(18);
            }
            handleInput(true);
        }

        // Redraws only when something asked for it or an exit is pending.
        if (phase == 2 && (redrawNeeded || exitRequested)) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(screenGraphics, 143, 0, 0, 0);
                drawBanner(78, 0);
            }
            drawEntryList(180);
            setClipRect(0, 0, 240, 320);
        }
    }

    private static void runIntroScreen(int phase) {
        if (phase == 0) {
            queueState(-1, -1, false);

            if (bossModeActive) {
                Dialog.replay();
            } else {
                Dialog.show(lookupString(36), 0);
            }
        }
        if (phase == 3) {
            bossModeActive = false;
            setAnimSpeed(6);
        }
        if (phase == 1) {
            int id = 0;
            // Key codes come in pairs (1/8, 2/14, 3/10, 4/12, 5/11), matching the pairs the
            // constructor registers, so each case accepts both codes of a pair.
            switch (findFirstReleasedKey()) {
                case 1:
                case 8:
                    id = 21;
                    break;
                case 2:
                case 14:
                    id = 32;
                    break;
                case 3:
                case 10:
                    id = 23;
                    break;
                case 4:
                case 12:
                    id = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    id = 25;
                    break;
                case 19:
                    id = 26;
                    break;
                default:
                    break;
            }
            if (Dialog.handleKey(id)) {
                bossModeActive = false;
                setAnimSpeed(6);
            }
        }

        if (phase == 2) {
            Dialog.paint(screenGraphics);
        }

        if (phase == 4) {
            Dialog.setActive(false);
        }
        if (phase == 5) {
            Dialog.setActive(true);
        }
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        // Set first, so anything reaching GameCanvas.instance during initCanvas already finds this
        // object.
        instance = this;
        pendingCommand = -1;
        firstFrame = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initCanvas();
        gameActionMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        gameActionMap.put(new Integer(-5), new Integer(5));
        gameActionMap.put(new Integer(-1), new Integer(1));
        gameActionMap.put(new Integer(-2), new Integer(2));
        gameActionMap.put(new Integer(-3), new Integer(3));
        gameActionMap.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        // Keys 2, 4, 6, 8 and 5 also get the second codes 8, 10, 12, 14 and 11, which is why
        // handlers test both codes of a pair.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        inputStep = 1;
        lastKey = -1;
        releasedKey = -1;
        keyHeld = false;
        inputEnabled = true;
        repeatCount = 0;
        pressCount = 0;
    }

    // The key checks below fire on a press and then auto-repeat, the first repeat after a 200 ms delay.
    public static boolean checkLeftKey() {
        // A call more than 100 ms after the last accepted one counts as a new press. It returns
        // true, sets keyRepeating and pushes lastKeyRepeatTime 200 ms ahead.
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyPressed(10) || isKeyPressed(3)) {
            keyRepeating = false;
            // During those 200 ms elapsed stays negative, so the key reads as not pressed.
            if (elapsed < 0L) {
                return false;
            }
            // After the delay, every call within 100 ms of the previous accepted one returns true,
            // so the key repeats once per poll. lastKeyRepeatTime is shared by all four
            // directions, so switching direction inside this window keeps repeating instead of
            // starting a new delay.
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkRightKey() {
        // Same timing as checkLeftKey, for codes 12 and 4.
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyPressed(12) || isKeyPressed(4)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkUpKey() {
        // Same timing as checkLeftKey, for codes 8 and 1.
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyPressed(8) || isKeyPressed(1)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }

    public static boolean checkDownKey() {
        // Same timing as checkLeftKey, for codes 14 and 2.
        long elapsed = System.currentTimeMillis() - lastKeyRepeatTime;
        if (isKeyPressed(14) || isKeyPressed(2)) {
            keyRepeating = false;
            if (elapsed < 0L) {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L) {
                lastKeyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L) {
                setScreen(1, 60, false);
                lastKeyRepeatTime = System.currentTimeMillis() + 200L;
                keyRepeating = true;
                return true;
            }
        }
        return false;
    }
}
