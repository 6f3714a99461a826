/**
 * Renders and updates a level result screen and a paged item list, using static state shared with
 * GameCanvas. drawResult either counts a number down from levelIndex2 to bonus next to a score, or
 * shows a title card built from localized texts. Once that is drawn, and while currentPhase is not
 * 2, it sets phase and initialMode to 2 and replaces all buttons with one full-screen button.
 * update runs once per frame: it rebuilds the button table after a dialog flag, starts one-shot
 * press animations, and acts when they finish by setting phase, exitCode or the list's scroll
 * position. drawSlot lays out an icon and up to three wrapped text blocks.
 */
final class Stats implements LevelData {
    public static int currentPhase;
    private static int phase;
    private static int initialMode;
    private static int levelId;
    /**
     * Indexes entityRecords rows and offsets text id 287 in drawResult.
     */
    public static int level;
    /**
     * Printed in drawResult as a two-digit number with a leading zero.
     */
    public static int cursor;
    private static boolean enabled;
    private static Sprite altSprite;
    public static int unlockLevel;
    private static int bonusCount;
    private static Sprite[] buttonSprites;
    private static Sprite[] altFrames;
    private static Animator fgLayer;
    private static Animator frontLayer;
    private static Animator endSprite;
    private static Animator endLayer;
    private static Animator failAnim;
    private static Animator bonusAnim;
    private static Animator bannerLayer;
    private static boolean busy;
    public static boolean cheatActive = false;
    private static boolean detailOpen;
    private static boolean lockedDoor;
    private static boolean bonusAnimating;
    private static boolean solidTile;
    private static boolean facingLeft;
    private static boolean animating2;
    public static boolean firstFrame = true;
    /**
     * Its value shifted right by 2 gives the countdown step in drawResult, so the shown number
     * changes once every four counts.
     */
    private static int puzzleCounter = 0;
    private static int baseX2;
    private static int bonus;
    private static int levelIndex2;
    /**
     * Printed with thousands separators by formatWithCommas in the result tally.
     */
    public static int dirtyFlag = 0;
    private static int lastDirection;
    private static int dragStartX;
    private static int baseFlags;
    /**
     * Page index used by the arrow buttons in update; it ranges from 0 to hudY - 1.
     */
    private static int cameraY;
    private static boolean resetFlag;
    private static int dragOrigin;
    /**
     * List offset, kept between 97 and 97 - baseFlags * (frameWidth - 6) by the drag and arrow
     * code.
     */
    private static int scrollY;
    /**
     * Scroll-thumb coordinate; 97 and 247 are its two ends, a travel of 150.
     */
    private static int cursorX;
    private static int upArrowY;
    private static int downArrowY;
    private static int arrowX;
    /**
     * Number of list rows; the arrows and dragging work only when it is above 7.
     */
    private static int frameWidth;
    private static int cooldown;
    /**
     * Page count, recomputed each frame as frameWidth divided by 7, rounded up.
     */
    private static int hudY;
    private static boolean paused;
    private static boolean paused2;
    private static int cursorHomeX;
    private static int cursorY;
    private static int cursorIndex;
    private static Animator lastPanel;
    private static Animator dialogLayer;
    private static boolean bonusPending;
    private static boolean invincible;
    private static boolean bossActive;
    private static boolean bonusMode;
    /**
     * Any nonzero value makes the next update call resetRoundState and skip everything else.
     */
    public static int exitCode;
    private static int exitState;
    private static Animator dragAnim;
    private static Animator dropAnim;
    private static int[] enemyX;
    private static int[] barEmptied;
    private static Animator hintPanel;

    private static void drawResult() {
        GameCanvas.setColor(0);
        GameCanvas.fillRowBand(0, 0, 640, 360);
        if (GameCanvas.sprites2[0] != null) {
            GameCanvas.sprites2[0].draw(GameCanvas.graphics, 107, 0, -25, 0);
        }
        // Width of glyph 2 in font sprite 75, subtracted from x to move the first title line left.
        final int y = GameCanvas.sprites2[75].charWidth(2);
        if (!GameCanvas.initDone) {
            // Two digits of cursor are appended one at a time: cursor 7 gives "07" and cursor 123
            // gives "23", because only the tens and units survive.
            GameCanvas.drawLabel(
                    123, 0, new StringBuffer().append(GameCanvas.getLocalizedText(122))
                    .append(" ").append(GameCanvas.getLocalizedText(123))
                    .append("").append((cursor < 10) ? 0 : ((cursor / 10) % 10))
                    .append("").append((cursor < 10) ? cursor : (cursor % 10))
                    .append(": ").append(GameCanvas.getLocalizedText(287 + level))
                    .toString(),
                    320 - y, 73, 17);
            GameCanvas.sprites2[123].setText(new StringBuffer()
                    .append(GameCanvas.getLocalizedText(122)).append(" ")
                    .append(GameCanvas.getLocalizedText(123))
                    .toString(), null);
            GameCanvas.drawLabel(122, 0, GameCanvas.getLocalizedText(
                    142), 320, 130, 17);
            GameCanvas.sprites2[75].setFrame(1);
            // Count down from levelIndex2 to bonus as the counter advances.
            if ((puzzleCounter >> 2) - 1 <= 0) {
                // At step 0 or below, the starting value levelIndex2 is shown.
                drawTwoDigits(levelIndex2, 12, 260, 155, false);
            } else if ((puzzleCounter >> 2) - 1 <= levelIndex2 - bonus
                    && levelIndex2 != bonus) {
                drawTwoDigits(levelIndex2 - (puzzleCounter >> 2) + 1, 12, 260,
                        155, false);
            } else {
                drawTwoDigits(bonus, 12, 260, 155, false);
                // The phase change and the single full-screen button (id 0) are set up only while
                // currentPhase is not 2.
                if (currentPhase != 2) {
                    initialMode = 2;
                    phase = 2;
                    GameCanvas.clearButtons();
                    GameCanvas.addButton(0, 0, 640, 360, 0);
                }
            }
            // Frame 1 was selected for the countdown digits; frame 0 is selected back before the
            // separator glyph 32 is drawn.
            GameCanvas.sprites2[75].setFrame(0);
            GameCanvas.sprites2[75].draw(GameCanvas.graphics, 32, 313, 155, 0);
            // baseX2 is drawn growing rightward from 357, while the countdown grows leftward from
            // 260, so the two numbers sit on either side of the separator.
            drawTwoDigits(baseX2, 22, 357, 155, true);
            GameCanvas.drawLabel(122, 0, GameCanvas.getLocalizedText(
                    143), 313, 272, 33);
            GameCanvas.drawLabel(123, 0, new StringBuffer().append(" ")
                    .append(formatWithCommas(
                            dirtyFlag))
                    .toString(), 390, 260, 20);
            GameCanvas.sprites2[119].draw(GameCanvas.graphics, 14, 320, 108, 0);
            GameCanvas.sprites2[119].draw(GameCanvas.graphics, 15, 320, 223, 0);
            // Returning here keeps the title-card drawing below for the branch where initDone is
            // set.
            return;
        }
        GameCanvas.sprites2[119].draw(GameCanvas.graphics, 14, 320, 105, 0);
        GameCanvas.sprites2[119].draw(GameCanvas.graphics, 15, 320, 232, 0);
        // Column 7 of the level's record picks a text two ids apart per value: stageWidth 3 gives
        // text 106 + 6 = 112.
        final int stageWidth = LevelData.entityRecords[level][7];
        // The three title lines are centred on y 180 and spaced two line heights apart.
        final int y2 = GameCanvas.sprites2[123].getLineHeight();
        GameCanvas.drawLabel(123, 1, GameCanvas.getLocalizedText(
                106 + (stageWidth << 1)), 320, 180 - (y2 << 1), 3);
        GameCanvas.drawLabel(
                123, 0, new StringBuffer().append(GameCanvas.getLocalizedText(122))
                .append(" ").append(GameCanvas.getLocalizedText(123))
                .append("").append((cursor < 10) ? 0 : ((cursor / 10) % 10))
                .append("").append((cursor < 10) ? cursor : (cursor % 10))
                .append(":").toString(),
                320, 180, 3);
        GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(287 + level), 320,
                180 + (y2 << 1), 3);
        if (currentPhase != 2) {
            initialMode = 2;
            phase = 2;
            GameCanvas.clearButtons();
            GameCanvas.addButton(0, 0, 640, 360, 0);
        }
    }

    /**
     * Draws value with glyphs glyphBase + digit from sprite 75; values of 100 or more lose all but
     * their last two digits. For value 57 with glyphBase 12, glyphs 17 and 19 are drawn. A single
     * digit always goes at x. With two digits, rightward puts the tens at x and the units after
     * the tens width plus 1; otherwise the units stay at x and the tens move left of them.
     */
    private static void drawTwoDigits(final int value, final int glyphBase, final int x, final int y, final boolean rightward) {
        int tensX;
        int unitsX;
        if (value >= 10) {
            final int tensWidth = GameCanvas.sprites2[75].charWidth(glyphBase + value / 10 % 10);
            if (rightward) {
                tensX = x;
                unitsX = x + tensWidth + 1;
            } else {
                tensX = x - tensWidth - 1;
                unitsX = x;
            }
            GameCanvas.sprites2[75].draw(GameCanvas.graphics, glyphBase + value / 10 % 10, tensX, 155, 0);
        } else {
            unitsX = x;
        }
        GameCanvas.sprites2[75].draw(GameCanvas.graphics, glyphBase + value % 10, unitsX, 155, 0);
    }

    /**
     * Per-frame logic for the list screen. Of the press animations, at most one can start per
     * frame, and each completion check below can change phase or exitCode.
     */
    private static void update() {
        if (exitCode != 0) {
            resetRoundState();
            return;
        }
        if (invincible && dialogLayer != null) {
            dialogLayer.advance(GameCanvas.frameDelta);
        }
        // dialogOpen acts as a one-shot request to rebuild the button table; it is cleared at the
        // end of this block, so the rebuild runs only in the frame after it is set. The
        // full-screen button 213 is added first, and buttons 302 and 305 depend on animating2 and
        // facingLeft.
        if (GameCanvas.dialogOpen) {
            GameCanvas.setPending(4, -3, false);
            GameCanvas.clearButtons();
            GameCanvas.addButton(0, 0, 640, 360, 213);
            if (animating2) {
                GameCanvas.addButton(30, 303, 75, 70, 302);
            }
            if (facingLeft) {
                GameCanvas.addButton(120, 307, 135, 45, 305);
            }
            GameCanvas.addButton(226, 97, 396, 165, 347);
            GameCanvas.addButton(370, 37, 75, 60, 348);
            GameCanvas.addButton(370, 307, 75, 60, 349);
            GameCanvas.addButton(0, 0, 105, 60, 201);
            GameCanvas.addButton(535, 300, 105, 60, 202);
            GameCanvas.addButton(560, 0, 80, 80, 311);
            endSprite.play(4, -1);
            endSprite.setPosition(120, 307);
            cursorIndex = 0;
            GameCanvas.elapsedTicks = 0;
            cursorHomeX = 113;
            cursorY = 47;
            cameraY = 0;
            GameCanvas.dialogOpen = false;
        }
        // cooldown decays by 6 per frame and never stays below 0.
        if ((cooldown -= 6) < 0) {
            cooldown = 0;
        }
        // Rounds up: frameWidth 15 gives 2 + 1 = 3 pages, while 14 gives exactly 2.
        hudY = frameWidth / 7 + ((frameWidth % 7 == 0) ? 0 : 1);
        // After more than 5000 elapsed ticks, the banner plays once. Setting elapsedTicks back to
        // frameDelta restarts the idle timer, and resetFlag keeps the banner advancing until it
        // finishes.
        if (GameCanvas.elapsedTicks > 5000) {
            if (bannerLayer == null) {
                bannerLayer = new Animator(GameCanvas.sprites2[76], 0, 0);
            }
            bannerLayer.play(16, 1);
            bannerLayer.setPosition(538, 302);
            resetFlag = true;
            GameCanvas.elapsedTicks = GameCanvas.frameDelta;
        }
        if (bannerLayer != null && resetFlag) {
            bannerLayer.advance(GameCanvas.frameDelta);
            if (bannerLayer.isDone()) {
                bannerLayer = null;
                resetFlag = false;
            }
        }
        // The hint panel is animated only on levels 5, 15 and 28.
        if (level == 5 || level == 15 || level == 28) {
            if (hintPanel != null) {
                hintPanel.advance(GameCanvas.frameDelta);
            }
        }
        if (fgLayer != null) {
            fgLayer.setPosition(412, 77);
            fgLayer.advance(GameCanvas.frameDelta);
        }
        if (frontLayer != null) {
            frontLayer.setPosition(412, 320);
            frontLayer.advance(GameCanvas.frameDelta);
        }
        if (exitCode == 0) {
            endSprite.advance(GameCanvas.frameDelta);
        }
        // The released key is read once per frame and used only by the unlock check at the end.
        final int key = GameCanvas.findReleasedKey();
        // Each branch needs hasHammer and a matching button id. Its own flag keeps a held button
        // from restarting an animation that is already playing. The flag is set in the same step
        // that creates the animator it guards.
        if (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 302 && !detailOpen) {
            detailOpen = true;
            (failAnim = new Animator(GameCanvas.sprites2[76], 0, 0)).play(9, 1);
            failAnim.setPosition(30, 303);
            GameCanvas.resetFlags();
        } else if (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 202 && !lockedDoor) {
            resetFlag = false;
            lockedDoor = true;
            (endLayer = new Animator(GameCanvas.sprites2[76], 0, 0)).play(6, 1);
            endLayer.setPosition(538, 302);
            GameCanvas.resetFlags();
        } else if (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 305 && !bonusAnimating) {
            bonusAnimating = true;
            (bonusAnim = new Animator(GameCanvas.sprites2[76], 0, 0)).play(15, 1);
            bonusAnim.setPosition(120, 307);
            GameCanvas.resetFlags();
        } else if (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 348 && !GameCanvas.hasGem && frameWidth > 7 && cursorX <= 247 && cursorX > 97) {
            GameCanvas.hasGem = true;
            (GameCanvas.activeScreen = new Animator(GameCanvas.sprites2[119], 0, 0)).play(9, 1);
            GameCanvas.activeScreen.setPosition(arrowX, upArrowY);
            GameCanvas.resetFlags();
        } else if (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 349 && !GameCanvas.downHintActive && frameWidth > 7 && cursorX < 247 && cursorX >= 97) {
            GameCanvas.downHintActive = true;
            (GameCanvas.exitButton = new Animator(GameCanvas.sprites2[119], 0, 0)).play(10, 1);
            GameCanvas.exitButton.setPosition(arrowX, downArrowY);
            GameCanvas.resetFlags();
        }
        if (GameCanvas.hasGem && GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.advance(GameCanvas.frameDelta);
        }
        if (GameCanvas.downHintActive && GameCanvas.exitButton != null) {
            GameCanvas.exitButton.advance(GameCanvas.frameDelta);
        }
        if (detailOpen) {
            failAnim.advance(GameCanvas.frameDelta);
        }
        if (lockedDoor) {
            endLayer.advance(GameCanvas.frameDelta);
        }
        if (bonusAnimating) {
            bonusAnim.advance(GameCanvas.frameDelta);
        }
        // Row height of the list, taken as width plus height of sprite 121.
        baseFlags = GameCanvas.sprites2[121].getWidth()
                + GameCanvas.sprites2[121].getHeight();
        // Dragging the scroll thumb between 97 and 247 scrolls the list.
        if (GameCanvas.activeButton != null && GameCanvas.activeButton.buttonId == 347 && frameWidth > 7) {
            if (GameCanvas.dragAnim && !GameCanvas.dropAnim) {
                lastDirection = GameCanvas.hintCount;
                if (0 == frameWidth - 5) {
                    dragOrigin = 0;
                    scrollY = 97 - baseFlags * (frameWidth - 7 + 1);
                }
            }
            // While dragging, the thumb moves by the pointer delta and the list scrolls in
            // proportion. 150 px of thumb travel spans baseFlags * (frameWidth - 6) px. Example:
            // baseFlags 40, frameWidth 10, a 15 px drag gives scrollY -= 15 * 40 * 4 / 150 = 16.
            if (GameCanvas.dropAnim) {
                dragStartX = GameCanvas.offsetY;
                if ((cursorX == 97 && dragStartX < lastDirection) || (cursorX == 247 && dragStartX > lastDirection)) {
                    // Pushing past either end is ignored. Returning here also skips the completion
                    // checks and unlock check below for this frame.
                    return;
                }
                cursorX += dragStartX - lastDirection;
                scrollY -= (dragStartX - lastDirection) * baseFlags * (frameWidth - 7 + 1) / 150;
                lastDirection = dragStartX;
                firstFrame = true;
                // Clamps the list so that neither its top nor its bottom scrolls past the visible
                // area.
                if (scrollY > 97) {
                    scrollY = 97;
                }
                if (scrollY < 97 - baseFlags * (frameWidth - 7 + 1)) {
                    scrollY = 97 - baseFlags * (frameWidth - 7 + 1);
                }
            }
        } else if (GameCanvas.hasGem && GameCanvas.activeScreen != null && GameCanvas.activeScreen.isDone()) {
            lastDirection = GameCanvas.hintCount;
            dragOrigin = 0;
            cameraY = (hudY - 1) * (cursorX - 97) / 150;
            scrollY = 97 - baseFlags * cameraY * 7;
            if (--cameraY < 0) {
                cameraY = 0;
            }
            cursorX = 97 + 150 * cameraY / (hudY - 1);
            scrollY = 97 - baseFlags * cameraY * 7;
            GameCanvas.dragAnim = false;
            GameCanvas.hasGem = false;
            GameCanvas.activeScreen = null;
            firstFrame = true;
        }
        // When the down-arrow animation finishes, the page index is raised by one and capped at
        // the last page. The list then scrolls by 7 rows per page, or by the remainder plus 1 on a
        // last partial page. Example: frameWidth 15, hudY 3 and cursorX 97 give page 1, cursorX
        // 172 and scrollY 97 - 7 * baseFlags.
        if (GameCanvas.downHintActive && GameCanvas.exitButton != null && GameCanvas.exitButton.isDone()) {
            lastDirection = GameCanvas.hintCount;
            dragOrigin = 0;
            cameraY = hudY * (cursorX - 97) / 150;
            scrollY = 97 - (baseFlags * cameraY) * 7;
            if (++cameraY > hudY - 1) {
                cameraY = hudY - 1;
            }
            cursorX = 97 + 150 * cameraY / (hudY - 1);
            scrollY -= baseFlags * cameraY * ((cameraY == hudY - 1 && frameWidth % 7 != 0) ? (frameWidth % 7 + 1) : 7);
            if (scrollY < 97 - baseFlags * (frameWidth - 6)) {
                scrollY = 97 - baseFlags * (frameWidth - 6);
            }
            GameCanvas.dragAnim = false;
            GameCanvas.downHintActive = false;
            GameCanvas.exitButton = null;
            firstFrame = true;
        }
        // After the 202 animation, the first completion (solidTile still false) picks phase 5 and
        // opens the dialog for the listed levelIds, and phase 6 for the others. Every later
        // completion goes to phase 6.
        if (endLayer != null && endLayer.isDone() && lockedDoor) {
            if (!solidTile) {
                busy = false;
                solidTile = true;
                if (levelId != 4 && levelId != 10 && levelId != 2 && levelId != 5 && levelId != 18 && levelId != 31 && levelId != 9 && levelId != 25 && levelId != 15 && levelId != 6 && levelId != 8 && levelId != 14 && levelId != 11 && levelId != 33 && levelId != 23 && levelId != 34) {
                    initialMode = 6;
                    phase = 6;
                } else {
                    initialMode = 5;
                    phase = 5;
                    GameCanvas.dialogOpen = true;
                }
            } else {
                initialMode = 6;
                phase = 6;
            }
            lockedDoor = false;
            endLayer = null;
            GameCanvas.resetPending();
            GameCanvas.activeButton = null;
            // Setting dialogOpen makes the next frame rebuild the button table.
            GameCanvas.dialogOpen = true;
        }
        // The bonus press ends with exitCode 2, so the next frame resets the round. The comparison
        // is bonusCount < 1, so bonusMode is set only when bonusCount is 0 or less.
        if (bonusAnimating && bonusAnim != null && bonusAnim.isDone()) {
            exitState = 2;
            exitCode = 2;
            if (bonusCount < exitCode - 2 + 1) {
                bonusMode = true;
            } else {
                bonusMode = false;
            }
            bonusAnimating = false;
            bonusAnim = null;
            GameCanvas.activeButton = null;
            GameCanvas.dialogOpen = true;
            bonusPending = true;
        }
        // The 302 press ends with exitCode 1, which also leads to resetRoundState on the next
        // frame.
        if (failAnim != null && failAnim.isDone() && detailOpen) {
            exitCode = 1;
            busy = false;
            GameCanvas.activeButton = null;
            GameCanvas.dialogOpen = true;
            detailOpen = false;
            failAnim = null;
        }
        // Key 13 or button 311 pressed more than five times unlocks everything.
        if ((GameCanvas.cheatsEnabled && key == 13) || (GameCanvas.hasHammer && GameCanvas.activeButton != null && GameCanvas.cheatsEnabled && GameCanvas.activeButton.buttonId == 311)) {
            // The counter must go above 5, so the sixth press sets the flag and restarts the
            // count. Clearing activeButton consumes the press.
            if (++GameCanvas.cheatProgressC > 5) {
                GameCanvas.cheatProgressC = 0;
                cheatActive = true;
                unlockLevel = 999;
            }
            GameCanvas.activeButton = null;
        }
    }

    /**
     * Draws an icon frame from sprite 0, then localized texts textId, textId + 1 and textId + 2,
     * each wrapped to its own width. A text id of -1 means that block is absent. slotType 0 draws
     * only the icon, and an unknown type draws icon 158 at 0,0.
     */
    private static void drawSlot(final int textId, final int x, final int y, final int slotType) {
        int firstText = -1;
        int secondText = -1;
        int thirdText = -1;
        int secondX = 0;
        int secondY = 0;
        int thirdX = 0;
        int thirdY = 0;
        int wrapWidth = 120;
        int thirdWrapWidth = -1;
        int iconX = 0;
        int iconY = 0;
        int iconFrame = 158;
        switch (slotType) {
            case 0: {
                iconFrame = 158;
                wrapWidth = 120;
                iconX = 15;
                iconY = 52;
                break;
            }
            case 1: {
                iconFrame = 159;
                wrapWidth = 300;
                iconX = 170;
                iconY = 90;
                firstText = textId;
                break;
            }
            case 2: {
                iconFrame = 160;
                wrapWidth = 105;
                iconX = 90;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x;
                secondY = y + 120;
                break;
            }
            case 3: {
                iconFrame = 164;
                firstText = textId;
                secondText = textId + 1;
                wrapWidth = 120;
                iconX = 52;
                iconY = 67;
                secondX = x;
                secondY = y + 120;
                break;
            }
            case 4: {
                iconFrame = 199;
                wrapWidth = 172;
                iconX = 72;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 267;
                int currentLevelId = levelId;
                secondY = y;
                break;
            }
            case 5: {
                iconFrame = 174;
                wrapWidth = 135;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                // Three columns, each 150 to the right of the one before, all on the same
                // baseline.
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 150;
                secondY = y;
                thirdX = secondX + 150;
                thirdY = secondY;
                break;
            }
            case 6: {
                iconFrame = 173;
                wrapWidth = 135;
                // Only this type narrows the third column, to 120, and moves it 180 past the
                // second.
                thirdWrapWidth = 120;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 150;
                secondY = y;
                thirdX = secondX + 180;
                thirdY = secondY;
                break;
            }
            case 7: {
                iconFrame = 198;
                wrapWidth = 135;
                iconX = 60;
                iconY = 78;
                firstText = textId;
                thirdText = (secondText = textId + 1) + 1;
                secondX = x + 165;
                int level1 = level;
                // The second block sits 13 lower than the first and third.
                secondY = y + 13;
                thirdX = secondX + 187;
                int level2 = level;
                int baseY = y;
                int level3 = level;
                thirdY = y;
                break;
            }
            case 8: {
                iconFrame = 172;
                wrapWidth = 225;
                iconX = 80;
                iconY = 78;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 240;
                secondY = y;
                break;
            }
            case 9: {
                iconFrame = 185;
                wrapWidth = 412;
                iconX = 83;
                iconY = 75;
                firstText = textId;
                break;
            }
            default:
                break;
        }
        GameCanvas.sprites2[0].draw(GameCanvas.graphics, iconFrame, iconX, iconY, 0);
        // The value read here is passed back to setFrame at the end, so setFrame(1) applies only
        // to this slot's text.
        final int s = GameCanvas.sprites2[122].getSpacing();
        GameCanvas.sprites2[122].setFrame(1);
        GameCanvas.sprites2[122].reset();
        if (firstText != -1) {
            GameCanvas.currentMessage = GameCanvas.getLocalizedText(firstText);
            // measureText's result goes into the shared GameCanvas.shortTable, which drawText then
            // reads. Each block overwrites it, so the measure-then-draw order must stay paired per
            // block.
            GameCanvas.shortTable = GameCanvas.sprites2[122].measureText(GameCanvas.currentMessage, wrapWidth, 0);
            // Types 4 and 7 pass 3 as the final drawText argument instead of 6. For the third
            // block, only type 7 does this.
            if (slotType == 4 || slotType == 7) {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, x, y, 0, 999, 3);
            } else {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, x, y, 0, 999, 6);
            }
        }
        if (secondText != -1) {
            GameCanvas.currentMessage = GameCanvas.getLocalizedText(secondText);
            GameCanvas.shortTable = GameCanvas.sprites2[122].measureText(GameCanvas.currentMessage, wrapWidth, 0);
            if (slotType == 4 || slotType == 7) {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, secondX, secondY, 0, 999, 3);
            } else {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, secondX, secondY, 0, 999, 6);
            }
        }
        if (thirdText != -1) {
            if (thirdWrapWidth != -1) {
                wrapWidth = thirdWrapWidth;
            }
            GameCanvas.currentMessage = GameCanvas.getLocalizedText(thirdText);
            GameCanvas.shortTable = GameCanvas.sprites2[122].measureText(GameCanvas.currentMessage, wrapWidth, 0);
            if (slotType == 7) {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, thirdX, thirdY, 0, 999, 3);
            } else {
                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, thirdX, thirdY, 0, 999, 6);
            }
        }
        GameCanvas.sprites2[122].setFrame(s);
    }
}
