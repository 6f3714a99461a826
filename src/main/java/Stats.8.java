/**
 * Holds one screen's state in static fields and draws it through private routines that read those
 * fields together with GameCanvas flags and sprite sheets. Each routine chooses a frame per
 * control: the pressed frame when GameCanvas.activeButton carries that control's code while
 * dialogOpen2 or hasBow is set, and otherwise the idle frame or a running Animator. updateState is
 * the per-frame logic step. It registers hit areas through drawLayout whenever
 * GameCanvas.isFirstRun is set, starts a one-shot Animator when a button code arrives, advances
 * running animators by frameDelta, and applies a state change once an animation reports isDone.
 * Every state change sets isFirstRun again, so the next update registers the buttons for the new
 * mode, and drawMenu then shows the new lastDirection, baseFlags, bonus, bonusMode and exitCode.
 */
final class Stats implements GameConstants
{
    /**
     * Reset to initialMode whenever updateState returns the screen to its starting state.
     */
    public static int puzzleCounter;
    private static int phase;
    /**
     * Value that puzzleCounter is restored to on both reset paths in updateState.
     */
    private static int initialMode;
    /**
     * Offsets the body text index in drawMenu by 12 per level, so each level owns a block of text
     * slots that starts at 4101.
     */
    public static int level;
    private static int levelCols;
    /**
     * Shown by drawScore as exactly two digits. Values of 100 or more show only their last two
     * digits, so 123 is shown as "23".
     */
    public static int cursor;
    private static boolean paused2;
    private static int levelRows;
    private static int collected;
    /**
     * Count of points available in bonus mode. Each finished accept animation (button 309) with
     * bonus above zero moves one point into baseFlags.
     */
    public static int bonus;
    /**
     * Selects the icon frame in drawLevelIcon and gates the left and right controls, which need it
     * above zero. Only the bonus accept path raises it, by one each time, and caps it at 3.
     */
    private static int baseFlags;
    private static Animator bgLayer;
    private static Animator endSprite;
    private static Animator failPanel;
    private static Animator endLayer;
    private static Animator bonusAnim;
    private static Animator bannerLayer;
    /**
     * While true, drawMenu plays bgLayer in place of every panel and clears the flag once bgLayer
     * finishes.
     */
    private static boolean busy;
    private static boolean lockedDoor;
    private static boolean failActive;
    private static boolean bonusAnimating;
    /**
     * drawScore draws nothing unless this is true. Both reset paths in updateState set it again.
     */
    public static boolean firstFrame = true;
    private static boolean resetFlag;
    private static Animator lastPanel;
    /**
     * With exitCode 2 to 4, drawMenu plays lastPanel in place of the result panel while this is
     * set, and clears it when lastPanel is done.
     */
    private static boolean dialogOpen;
    private static boolean bossActive;
    /**
     * Lets drawMenu draw one frame even though isFirstRun is still set after a step change.
     * drawMenu clears it on that frame.
     */
    private static boolean invincible;
    /**
     * Set when the newly chosen step is still locked, that is when baseFlags < lastDirection - 1.
     * It switches drawMenu and drawLayout to the bonus panel.
     */
    private static boolean bonusMode;
    /**
     * Selects the drawMenu branch: 1 shows message 141 with two buttons, 2 to 4 show the result
     * panel, and any other value shows only the tint and the top-left control. It is set to 0 on
     * reset and to lastDirection when a step is accepted.
     */
    public static int exitCode;
    /**
     * Step index moved by the left control (202) and the right control (352). The left control is
     * shown and accepted only above 2, and the right control only below 4. The value is copied
     * into exitCode once the step is unlocked.
     */
    private static int lastDirection;

    /**
     * Needs sprite sheet 76 to be loaded and firstFrame to be set. GameCanvas.initDone selects one
     * of two layouts.
     */
    private static void drawScore() {
        if (Stats.firstFrame && GameCanvas.sprites2[76] != null) {
            // Before initDone the panel sits at x 130, and two more frames are drawn along the
            // lower row at x 487 and 502. After initDone the panel and its label both move 90
            // pixels right, to x 220 and 337.
            if (!GameCanvas.initDone) {
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 95, 130, 5, 0);
                // The label is localized text 122 followed by a space and the two digits.
                final StringBuffer tempBuf;
                (tempBuf = new StringBuffer(GameCanvas.getLocalizedText(122))).append(" ");
                // two-digit counter with a leading zero
                tempBuf.append((Stats.cursor < 10) ? 0 : (Stats.cursor / 10 % 10));
                // Ones digit: cursor itself when it is below 10, otherwise cursor % 10. So 7 gives
                // "07" and 42 gives "42".
                tempBuf.append((Stats.cursor < 10) ? Stats.cursor : (Stats.cursor % 10));
                GameCanvas.drawLabel(123, 0, tempBuf.toString(), 247, 17, 17);
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 17, 487, 5, 0);
                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 108, 502, 5, 0);
            }
            else {
                // The same label is built here, only placed 90 pixels further right than in the
                // branch above.
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 95, 220, 5, 0);
                final StringBuffer tempBuf;
                (tempBuf = new StringBuffer(GameCanvas.getLocalizedText(122))).append(" ");
                tempBuf.append((Stats.cursor < 10) ? 0 : (Stats.cursor / 10 % 10));
                tempBuf.append((Stats.cursor < 10) ? Stats.cursor : (Stats.cursor % 10));
                GameCanvas.drawLabel(123, 0, tempBuf.toString(), 337, 17, 17);
            }
        }
    }
    
    /**
     * Draws overlay controls chosen by GameCanvas.clearScreenFlag and backdropAlpha. Each control
     * swaps between an idle and a pressed frame by button code, and its animator is drawn on top
     * of it when one is running.
     */
    private static void drawEndPanels() {
        // Before initDone the bonus count is drawn as plain text at x 554.
        if (!GameCanvas.initDone) {
            GameCanvas.drawLabel(123, 2, "" + Stats.bonus, 554, 17, 20);
        }
        // clearScreenFlag -3 shows the top-left control: frame 16 of sheet 0, or 17 while button
        // 201 is held. introSprite plays over it when hasHammer is set.
        if (GameCanvas.clearScreenFlag == -3) {
            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 201) {
                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 17, 27, 24, 0);
                }
                else {
                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 16, 27, 24, 0);
                }
            }
            else {
                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 16, 27, 24, 0);
            }
            if (GameCanvas.introSprite != null && GameCanvas.hasHammer) {
                GameCanvas.introSprite.advance();
            }
        }
        // backdropAlpha 2 shows the left control at x 0 with frame 11, or 12 while button 202 is
        // held. failPanel plays over it while failActive is set.
        if (GameCanvas.backdropAlpha == 2) {
            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 202) {
                    GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 12, 0, 302, 0);
                }
                else {
                    GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 11, 0, 302, 0);
                }
            }
            else {
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 11, 0, 302, 0);
            }
            if (Stats.failActive && Stats.failPanel != null) {
                Stats.failPanel.advance();
            }
        }
        else if (GameCanvas.backdropAlpha == 4) {
            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 202) {
                    GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 14, 538, 302, 0);
                    return;
                }
            }
            // endLayer replaces the idle frame while lockedDoor is set. Otherwise idle frame 13 is
            // drawn, with bannerLayer over it when resetFlag is set.
            if (Stats.lockedDoor && Stats.endLayer != null) {
                Stats.endLayer.advance();
            }
            else {
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 13, 538, 302, 0);
                if (Stats.bannerLayer != null && Stats.resetFlag) {
                    Stats.bannerLayer.advance();
                }
            }
        }
    }
    /**
     * Plays the bonus animation, or else endSprite, and then overlays an icon frame chosen by
     * baseFlags.
     */
    private static void drawLevelIcon() {
        // Frame 26 stays the default, so baseFlags values outside 0 to 3 show the same icon as 0.
        int enc = 26;
        if (Stats.bonusAnimating && Stats.bonusAnim != null) {
            Stats.bonusAnim.advance();
        }
        else if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
            if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 305) {
                GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, 89, 120, 307, 0);
            }
            else {
                Stats.endSprite.advance();
            }
        }
        else {
            Stats.endSprite.advance();
        }
        // baseFlags 0 to 3 map to frames 26 to 29; for example baseFlags 2 shows frame 28.
        if (Stats.baseFlags == 0) {
            enc = 26;
        }
        else if (Stats.baseFlags == 1) {
            enc = 27;
        }
        else if (Stats.baseFlags == 2) {
            enc = 28;
        }
        else if (Stats.baseFlags == 3) {
            enc = 29;
        }
        GameCanvas.sprites2[76].drawFrame(GameCanvas.graphics, enc, 120, 307, 0);
    }
    /**
     * Draws the panel for the current exitCode over a dimmed screen. Controls and texts are drawn
     * at the same positions that drawLayout registers as hit areas.
     */
    private static void drawMenu() {
        int msgIndexKr = -1;
        int closeBtnIndex = -1;
        // The tint covers the full 640x360 screen before the early return below, so it is drawn
        // even on frames that show nothing else.
        GameCanvas.setTint(-1728053248);
        GameCanvas.fillRectTinted(GameCanvas.graphics, 0, 0, 640, 360);
        // On a frame where updateState will still rebuild the layout, only the tint is drawn,
        // unless invincible allows one such frame. The flag is used up here.
        if (GameCanvas.isFirstRun && !Stats.invincible) {
            return;
        }
        if (Stats.invincible) {
            Stats.invincible = false;
        }
        if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
            if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 201) {
                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 17, 27, 24, 0);
            }
            else {
                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 16, 27, 24, 0);
            }
        }
        else {
            GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 16, 27, 24, 0);
        }
        if (GameCanvas.introSprite != null && GameCanvas.hasHammer) {
            GameCanvas.introSprite.advance();
        }
        // While busy, only bgLayer advances. The exitCode panels start on the frame after bgLayer
        // reports done.
        if (Stats.busy) {
            Stats.bgLayer.update(GameCanvas.frameDelta);
            Stats.bgLayer.advance();
            if (Stats.bgLayer.isDone()) {
                Stats.busy = false;
            }
        }
        else {
            switch (Stats.exitCode) {
                // exitCode 1 only marks these two indices. Both are acted on after the switch.
                case 1: {
                    msgIndexKr = 141;
                    closeBtnIndex = 142;
                    break;
                }
                case 3:
                case 4:
                // exitCode 2 to 4 share one result panel and return at the end, so the code after
                // the switch runs only for 1 and for unhandled values.
                case 2: {
                    // Breaking out here still reaches the code after the switch. With exitCode 2
                    // to 4 and both indices still -1, none of it draws.
                    if (Stats.dialogOpen && Stats.lastPanel != null) {
                        Stats.lastPanel.advance();
                        if (Stats.lastPanel.isDone()) {
                            Stats.dialogOpen = false;
                        }
                        break;
                    }
                    GameCanvas.sprites2[77].drawFrame(GameCanvas.graphics, 20, 95, 56, 0);
                    // Same condition that updateState needs before it accepts button 202. While
                    // cancelButton is running it replaces the pressed and idle frames.
                    if (Stats.baseFlags > 0 && Stats.lastDirection > 2) {
                        if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null) {
                            GameCanvas.cancelButton.advance();
                        }
                        else if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                            if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 202) {
                                GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 21, 65, 165, 0);
                            }
                            else {
                                GameCanvas.cursorSprite.advance();
                            }
                        }
                        else {
                            GameCanvas.cursorSprite.advance();
                        }
                    }
                    // Same condition that updateState needs before it accepts button 352. The
                    // right control is hidden in bonus mode.
                    if (Stats.baseFlags > 0 && Stats.lastDirection < 4 && !Stats.bonusMode) {
                        if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null) {
                            GameCanvas.alertSprite.advance();
                        }
                        else if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                            if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 352) {
                                GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 19, 575, 165, 0);
                            }
                            else {
                                GameCanvas.coinAnimation.advance();
                            }
                        }
                        else {
                            GameCanvas.coinAnimation.advance();
                        }
                    }
                    if (Stats.bonusMode) {
                        // With points left, message 144 and message 145 are stacked under the
                        // heading, and the accept button (309) and decline button (354) are drawn
                        // where drawLayout places them. Each button's animation plays over it once
                        // started.
                        if (Stats.bonus > 0) {
                            GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(51), 320, 58, 3);
                            GameCanvas.currentMessage = GameCanvas.getLocalizedText(144);
                            GameCanvas.shortTable = GameCanvas.sprites2[121].measureText(GameCanvas.currentMessage, 427, 0);
                            GameCanvas.sprites2[121].setAlign(0);
                            GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 85, 0, 999, 17);
                            GameCanvas.currentMessage = GameCanvas.getLocalizedText(145);
                            GameCanvas.shortTable = GameCanvas.sprites2[121].measureText(GameCanvas.currentMessage, 427, 0);
                            GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 110, 0, 999, 17);
                            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 309) {
                                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 151, 197, 227, 0);
                                }
                                else {
                                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 150, 197, 227, 0);
                                }
                            }
                            else {
                                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 150, 197, 227, 0);
                            }
                            if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                                GameCanvas.backgroundSprite.advance();
                            }
                            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 354) {
                                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 153, 390, 227, 0);
                                }
                                else {
                                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 152, 390, 227, 0);
                                }
                            }
                            else {
                                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 152, 390, 227, 0);
                            }
                            if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                                GameCanvas.backButton.advance();
                            }
                        }
                        else {
                            // With no points left, message 146 is centred lower down and only the
                            // return button (300) remains.
                            GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(51), 320, 60, 3);
                            GameCanvas.currentMessage = GameCanvas.getLocalizedText(146);
                            GameCanvas.shortTable = GameCanvas.sprites2[121].measureText(GameCanvas.currentMessage, 427, 0);
                            GameCanvas.sprites2[121].setAlign(0);
                            GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 172, 0, 999, 3);
                            if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                                if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 300) {
                                    GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 17, 0, 302, 0);
                                }
                                else {
                                    GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 16, 0, 302, 0);
                                }
                            }
                            else {
                                GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 16, 0, 302, 0);
                            }
                            if (GameCanvas.buttonPressed2 && GameCanvas.returnAnimation != null) {
                                GameCanvas.returnAnimation.setPosition(0, 302);
                                GameCanvas.returnAnimation.advance();
                            }
                        }
                    }
                    else {
                        if (Stats.baseFlags > 0 && Stats.exitCode != 0) {
                            // Text indices follow exitCode. The heading is 131 + exitCode - 2, so
                            // exitCode 2 gives 131 and 4 gives 133. The body is 4101 + level*12 +
                            // exitCode - 2; for example, level 1 with exitCode 3 gives 4114.
                            GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(131 + (Stats.exitCode - 2)), 320, 58, 3);
                            GameCanvas.currentMessage = GameCanvas.getLocalizedText(4101 + Stats.level * 12 + (Stats.exitCode - 2));
                            GameCanvas.sprites2[121].setAlign(0);
                            GameCanvas.shortTable = GameCanvas.sprites2[121].measureText(GameCanvas.currentMessage, 427, 0);
                            // The body is laid out with spacing 9, and the spacing is set back to
                            // 12 afterwards for the other text drawn on sheet 121.
                            GameCanvas.sprites2[121].setSpacing(9);
                            GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 191, 0, 999, 3);
                            GameCanvas.sprites2[121].setSpacing(12);
                        }
                        // Unlike the other controls, only dialogOpen2 selects the pressed frame
                        // here; hasBow is not checked.
                        if (GameCanvas.dialogOpen2 && GameCanvas.activeButton != null && GameCanvas.activeButton.code == 300) {
                            GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 17, 0, 302, 0);
                        }
                        else {
                            GameCanvas.sprites2[119].drawFrame(GameCanvas.graphics, 16, 0, 302, 0);
                        }
                        if (GameCanvas.buttonPressed2 && GameCanvas.returnAnimation != null) {
                            GameCanvas.returnAnimation.setPosition(0, 302);
                            GameCanvas.returnAnimation.advance();
                        }
                    }
                    return;
                }
                default: {
                    break;
                }
            }
            // Only tested against -1. The frame drawn is always 142 at the centre of the panel.
            if (closeBtnIndex != -1) {
                GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 142, 320, 180, 0);
            }
            if (msgIndexKr != -1) {
                // Text 141 is fetched by its fixed index and wrapped to a width of 296 on sheet
                // 122, aligned by setAlign(1).
                GameCanvas.currentMessage = GameCanvas.getLocalizedText(141);
                GameCanvas.sprites2[122].setAlign(1);
                GameCanvas.shortTable = GameCanvas.sprites2[122].measureText(GameCanvas.currentMessage, 296, 0);
                GameCanvas.sprites2[122].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 172, 135, 0, 999, 6);
            }
            // exitCode 1 shows the accept and decline buttons 37 pixels higher than in the bonus
            // panel, at x 206 and 372.
            if (Stats.exitCode == 1) {
                if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                    if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 309) {
                        GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 151, 206, 190, 0);
                    }
                    else {
                        GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 150, 206, 190, 0);
                    }
                }
                else {
                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 150, 206, 190, 0);
                }
                if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                    GameCanvas.backgroundSprite.advance();
                }
                if (GameCanvas.dialogOpen2 || GameCanvas.hasBow) {
                    if (GameCanvas.activeButton != null && GameCanvas.activeButton.code == 354) {
                        GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 153, 372, 190, 0);
                    }
                    else {
                        GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 152, 372, 190, 0);
                    }
                }
                else {
                    GameCanvas.sprites2[0].drawFrame(GameCanvas.graphics, 152, 372, 190, 0);
                }
                if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                    GameCanvas.backButton.advance();
                }
            }
        }
    }
    
    /**
     * Registers the hit areas for the current mode after clearing the old ones. The full-screen
     * area 213 is added first, before the smaller buttons.
     */
    private static void drawLayout() {
        GameCanvas.setPending(-1, -3, false);
        GameCanvas.clearButtons();
        GameCanvas.addButton(0, 0, 640, 360, 213);
        // In bonus mode with points, the accept and decline buttons are placed where drawMenu
        // draws them. Every other case gets the return button at the bottom-left.
        if (Stats.bonusMode) {
            if (Stats.bonus > 0) {
                GameCanvas.addButton(197, 227, 70, 60, 309);
                GameCanvas.addButton(390, 227, 70, 60, 354);
            }
            else {
                GameCanvas.addButton(8, 302, 70, 60, 300);
            }
        }
        else {
            GameCanvas.addButton(8, 302, 70, 60, 300);
        }
        // The right, top-left and left buttons are always registered. updateState checks
        // lastDirection, baseFlags and bonusMode before it reacts to 202 or 352.
        GameCanvas.addButton(545, 145, 95, 70, 352);
        GameCanvas.addButton(0, 0, 105, 60, 201);
        GameCanvas.addButton(35, 145, 95, 70, 202);
    }
    
    /**
     * Per-frame logic for the screen. It runs in four stages: start an animation on a new press,
     * advance the running animations, apply the outcome of any animation that has finished, then
     * handle the return to the starting state.
     */
    private static void updateState() {
        // Hit areas are rebuilt only when the mode changed. Every transition below sets isFirstRun
        // so this runs on the next update.
        if (GameCanvas.isFirstRun) {
            drawLayout();
            GameCanvas.isFirstRun = false;
        }
        // Both side animators are pinned to the slots where drawMenu draws the pressed frames of
        // 202 and 352.
        if (GameCanvas.cursorSprite != null) {
            GameCanvas.cursorSprite.setPosition(65, 165);
            GameCanvas.cursorSprite.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.coinAnimation != null) {
            GameCanvas.coinAnimation.setPosition(575, 165);
            GameCanvas.coinAnimation.update(GameCanvas.frameDelta);
        }
        // At most one new press starts per update, tried in the order return, left, right. Each
        // one refuses to restart while its own animation is already running.
        if (GameCanvas.hasBoots && GameCanvas.activeButton != null && GameCanvas.activeButton.code == 300 && !GameCanvas.buttonPressed2) {
            GameCanvas.buttonPressed2 = true;
            GameCanvas.returnAnimation = new Animator(GameCanvas.sprites2[119], 0, 0);
            GameCanvas.returnAnimation.play(6, 1);
            GameCanvas.resetFlags();
        }
        else if (GameCanvas.hasBoots && GameCanvas.activeButton != null && GameCanvas.activeButton.code == 202 && !GameCanvas.isDebugMode && Stats.lastDirection > 2 && Stats.baseFlags > 0) {
            GameCanvas.isDebugMode = true;
            GameCanvas.cancelButton = new Animator(GameCanvas.sprites2[119], 0, 0);
            GameCanvas.cancelButton.play(8, 1);
            GameCanvas.cancelButton.setPosition(65, 165);
            GameCanvas.resetFlags();
        }
        else if (GameCanvas.hasBoots && GameCanvas.activeButton != null && GameCanvas.activeButton.code == 352 && !GameCanvas.isPopupTwoOpen && Stats.lastDirection < 4 && Stats.baseFlags > 0 && !Stats.bonusMode) {
            GameCanvas.isPopupTwoOpen = true;
            GameCanvas.alertSprite = new Animator(GameCanvas.sprites2[119], 0, 0);
            GameCanvas.alertSprite.play(7, 1);
            GameCanvas.alertSprite.setPosition(575, 165);
            GameCanvas.resetFlags();
        }
        // buttonPressed2 is set only together with a new returnAnimation in this class, so the
        // animator exists whenever this runs.
        if (GameCanvas.buttonPressed2) {
            GameCanvas.returnAnimation.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null) {
            GameCanvas.cancelButton.update(GameCanvas.frameDelta);
        }
        if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null) {
            GameCanvas.alertSprite.update(GameCanvas.frameDelta);
        }
        if (Stats.bonusMode) {
            // The accept and decline buttons each start their own one-shot animation, once per
            // press, at the button's position.
            if (GameCanvas.hasBoots && GameCanvas.activeButton != null && ((GameCanvas.activeButton.code == 309 && !GameCanvas.fadeFlag) || (GameCanvas.activeButton.code == 354 && !GameCanvas.confirmFlag))) {
                if (GameCanvas.activeButton.code == 309) {
                    GameCanvas.fadeFlag = true;
                    GameCanvas.backgroundSprite = new Animator(GameCanvas.sprites2[0], 0, 0);
                    GameCanvas.backgroundSprite.play(40, 1);
                    GameCanvas.backgroundSprite.setPosition(197, 227);
                }
                else if (GameCanvas.activeButton.code == 354) {
                    GameCanvas.confirmFlag = true;
                    GameCanvas.backButton = new Animator(GameCanvas.sprites2[0], 0, 0);
                    GameCanvas.backButton.play(41, 1);
                    GameCanvas.backButton.setPosition(390, 227);
                }
                GameCanvas.resetFlags();
            }
            if (GameCanvas.fadeFlag) {
                GameCanvas.backgroundSprite.update(GameCanvas.frameDelta);
            }
            if (GameCanvas.confirmFlag) {
                GameCanvas.backButton.update(GameCanvas.frameDelta);
            }
            // A finished accept moves one point from bonus into baseFlags, capped at 3. For
            // example, baseFlags 3 with bonus 2 becomes baseFlags 3 with bonus 1. The bonus panel
            // then closes and the current step is accepted.
            if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null && GameCanvas.backgroundSprite.isDone()) {
                if (Stats.bonus > 0) {
                    if (++Stats.baseFlags > 3) {
                        Stats.baseFlags = 3;
                    }
                    --Stats.bonus;
                }
                GameCanvas.resetFlags();
                Stats.bonusMode = false;
                GameCanvas.fadeFlag = false;
                GameCanvas.backgroundSprite = null;
                Stats.exitCode = Stats.lastDirection;
                GameCanvas.isFirstRun = true;
            }
            else if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null && GameCanvas.cancelButton.isDone()) {
                Stats.bonusMode = false;
                if (Stats.baseFlags > -1 && Stats.lastDirection > 2) {
                    --Stats.lastDirection;
                }
                if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                    Stats.bonusMode = true;
                }
                else {
                    Stats.exitCode = Stats.lastDirection;
                }
                GameCanvas.resetFlags();
                GameCanvas.isDebugMode = false;
                GameCanvas.cancelButton = null;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeButton = null;
                Stats.invincible = true;
            }
            else if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null && GameCanvas.alertSprite.isDone()) {
                Stats.bonusMode = false;
                // The right step rises while lastDirection is at most 4, and then goes through the
                // same lock check as the left step.
                if (Stats.baseFlags > 0 && Stats.lastDirection <= 4) {
                    ++Stats.lastDirection;
                }
                if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                    Stats.bonusMode = true;
                }
                else {
                    Stats.exitCode = Stats.lastDirection;
                }
                GameCanvas.resetFlags();
                GameCanvas.isPopupTwoOpen = false;
                GameCanvas.alertSprite = null;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeButton = null;
                Stats.invincible = true;
            }
            else if (GameCanvas.confirmFlag && GameCanvas.backButton != null && GameCanvas.backButton.isDone()) {
                Stats.bonusMode = false;
                GameCanvas.isFirstRun = true;
                GameCanvas.activeButton = null;
                --Stats.lastDirection;
                GameCanvas.confirmFlag = false;
                GameCanvas.backButton = null;
                if (Stats.baseFlags == 0) {
                    Stats.puzzleCounter = Stats.initialMode;
                    Stats.firstFrame = true;
                    Stats.exitCode = 0;
                    Stats.bossActive = true;
                    Stats.endSprite.play(4, -1);
                }
            }
            // While points remain, the method stops here. Only the bonus-mode completions above
            // are applied on this update, and the return check below is skipped.
            if (Stats.bonus > 0) {
                return;
            }
        }
        else if (GameCanvas.isDebugMode && GameCanvas.cancelButton != null && GameCanvas.cancelButton.isDone()) {
            if (Stats.baseFlags > -1 && Stats.lastDirection > 2) {
                --Stats.lastDirection;
            }
            if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                Stats.bonusMode = true;
            }
            else {
                Stats.exitCode = Stats.lastDirection;
            }
            GameCanvas.isDebugMode = false;
            GameCanvas.cancelButton = null;
            GameCanvas.isFirstRun = true;
            GameCanvas.activeButton = null;
            Stats.invincible = true;
        }
        else if (GameCanvas.isPopupTwoOpen && GameCanvas.alertSprite != null && GameCanvas.alertSprite.isDone()) {
            if (Stats.baseFlags > 0 && Stats.lastDirection <= 4) {
                ++Stats.lastDirection;
            }
            if (Stats.baseFlags < Stats.lastDirection + 1 - 2) {
                Stats.bonusMode = true;
            }
            else {
                Stats.exitCode = Stats.lastDirection;
            }
            GameCanvas.resetFlags();
            GameCanvas.isPopupTwoOpen = false;
            GameCanvas.alertSprite = null;
            GameCanvas.isFirstRun = true;
            GameCanvas.activeButton = null;
            Stats.invincible = true;
        }
        // A finished return animation restores puzzleCounter, sets exitCode to 0 and restarts
        // endSprite on sequence 4. It then clears the return state so a new press can start again.
        if (GameCanvas.returnAnimation != null && GameCanvas.returnAnimation.isDone() && GameCanvas.buttonPressed2) {
            Stats.puzzleCounter = Stats.initialMode;
            Stats.firstFrame = true;
            Stats.exitCode = 0;
            Stats.bossActive = true;
            Stats.endSprite.play(4, -1);
            GameCanvas.buttonPressed2 = false;
            GameCanvas.returnAnimation = null;
            GameCanvas.activeButton = null;
            GameCanvas.isFirstRun = true;
        }
    }
}
