/*
 * Draws one full 640x360 view per call, chosen by puzzleCounter: cases 2 and 3 draw a result view,
 * 4 a level briefing with scrollable text, 5 a per-levelIndex2 picture page, 6 a view drawn by
 * drawScreen, and 8 a text or dialog page. For views 4, 5 and 6 the static parts are drawn into
 * the background image through backGraphics, then the real screen Graphics is put back and the
 * image is copied to the screen before live controls are drawn on top. All state is static and
 * shared with the rest of the class. firstFrame decides when the buffer is redrawn, and scrollY,
 * hitCount and cameraY hold the text scroll position. The exitCode, bossActive and overlay fields
 * add layers over whichever view is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps every field static, so paint and the draw helpers share one set of screen state and never
 * need an instance. LevelData supplies colorPalette, which view 5 reads.
 */
final class Stats implements LevelData {
    /**
     * Selects the view paint draws. Only 2, 3, 4, 5, 6 and 8 draw anything in the switch; any
     * other value draws just the full-screen sprite 74 and the optional overlay.
     */
    public static int puzzleCounter;
    private static int levelRows;
    /**
     * Chooses the picture, title text and slot for view 5 and the levelIndex2 exceptions in views
     * 4 and 6. In view 4 the value 4 replaces whatever picture level chose.
     */
    private static int levelIndex2;
    /**
     * Picks the briefing text and picture. The text ids come in blocks of 12 per level: the
     * briefing body is 4099 + level*12, and view 8 uses 4104 to 4107 + level*12.
     */
    public static int level;
    private static int levelCols;
    public static int cursor;
    private static boolean paused2;
    private static boolean dirty;
    private static boolean active;
    /**
     * Added to frame 72 of sprite 76 to pick the banner frame drawn at (0, 31) in views 4 and 5.
     */
    private static int titleFrameOffset;
    /**
     * With moveLimit, sets the progress frame in view 2 as (320 * (collected + 1)) / moveLimit.
     */
    private static int collected;
    private static int moveLimit;
    public static int bonus;
    private static Sprite[] buttonsA;
    private static Sprite[] buttonsB;
    private static Sprite[] buttonsC;
    private static Sprite[] altFrames;
    private static Animator fgLayer;
    private static Animator frontLayer;
    private static Animator endSprite;
    private static Animator detailPanel;
    private static Animator backButton;
    /**
     * When true, the whole screen is tinted with overlayColor as the very last step of paint, over
     * every view and menu.
     */
    private static boolean overlayPending;
    public static boolean paused = false;
    private static boolean busy2;
    private static boolean detailOpen;
    private static boolean confirmShown;
    private static int overlayColor;
    private static boolean levelIconVisible;
    private static boolean animating2;
    /**
     * Off-screen image that backGraphics draws into. Views 4, 5, 6 and 8 copy it to the screen at
     * (0, 0).
     */
    private static Image background;
    private static Graphics backGraphics;
    /**
     * Holds the real screen Graphics while GameCanvas.graphics points at backGraphics, so the view
     * can put it back before copying the buffer.
     */
    private static Graphics graphics;
    /**
     * Set means the back buffer must be composed again. View 4 does its one-time drawing only
     * while it is set and clears it. View 8 draws sprite 73 into the buffer once and clears it.
     * View 4 sets it again whenever the scroll reaches the top.
     */
    public static boolean firstFrame = true;
    private static int pendingAction = 0;
    private static int baseX;
    private static int baseX2;
    public static int dirtyFlag = 0;
    private static int phase;
    /**
     * Set to 0 when the text scroll reaches the top and to maxScroll - 1 when it reaches the
     * bottom.
     */
    private static int cameraY;
    /**
     * Y at which the briefing text is drawn in view 4. It runs from 97 down to a minimum that
     * depends on the line count; lower values show later lines.
     */
    private static int scrollY;
    /**
     * Y of the scroll thumb in view 4. It is clamped to 97..247, and the thumb is drawn at
     * hitCount + 22.
     */
    private static int hitCount;
    private static int buttonYTop;
    private static int buttonX;
    private static int buttonY;
    /**
     * In view 4 this holds shortTable[0] from the text layout, and the scroll code treats it as a
     * line count: it compares it with 7.
     */
    private static int frameWidth;
    /**
     * Height of the black bands drawn at the top and bottom of view 4. Views 4 and 8 draw their
     * end panels or text page only when it is 0.
     */
    private static int bannerHeight;
    private static int maxScroll;
    private static boolean done;
    private static boolean facingLeft;
    private static Animator dialogLayer;
    private static boolean bossActive;
    /**
     * When nonzero, views 4 and 6 draw the menu, and the boss dialog layer is not updated in that
     * frame.
     */
    public static int exitCode;
    private static boolean ducking;
    private static boolean blinking;
    private static boolean advanceReady;
    /**
     * Frame counter read by view 8. Some texts appear only once it passes 4, 36, 38 or 40.
     */
    private static int stateTimer;
    private static Animator dropAnim;
    private static Animator dragAnim;
    private static int[] counters;
    private static int[] markerFlags;
    private static Animator hintPanel;

    /**
     * Draws the current view and is called once per frame. The order matters: redirect drawing to
     * the buffer, compose, put back the saved screen Graphics, copy the buffer, draw live
     * controls, then the overlay. Cases 4, 5 and 6 assume backGraphics and background already
     * exist, because they copy background without a null check.
     */
    public static void paint() {
        // Resets the clip to the full screen so a clip left by the last frame, or by the text
        // window in view 4, does not cut off this frame.
        GameCanvas.setClip(0, 0, 640, 360);

        // screens 4, 5 and 6 draw into the back buffer first
        if (puzzleCounter == 4 || puzzleCounter == 6 || puzzleCounter == 5) {
            // Saves the screen Graphics every frame before redirecting. Each of these cases must
            // put it back, or everything after it, including the overlay, would go into the
            // buffer.
            graphics = GameCanvas.graphics;
            GameCanvas.graphics = backGraphics;
        }

        // Sprite 74 frame 0 is the full-screen base. It is drawn every frame for views other than
        // 4, 5, 6 and 8. For 4, 5 and 6 it is drawn, into the buffer, only while firstFrame is
        // set. View 8 never draws it and composes sprite 73 instead.
        if ((puzzleCounter != 4 && puzzleCounter != 6 && puzzleCounter != 5 || firstFrame)
                && GameCanvas.sprites2[74] != null && puzzleCounter != 8) {
            GameCanvas.sprites2[74].draw(GameCanvas.graphics, 0, 0, 0, 0);
        }

        switch (puzzleCounter) {
            case 2: {
                GameCanvas.setColor(0);
                // Blacks out the whole screen, including the sprite 74 base just drawn, before the
                // result is drawn.
                GameCanvas.fillRowBand(0, 0, 640, 360);

                drawResult();

                // Example: collected 4 and moveLimit 10 give 320*5/10 = 160, so frame 37 + 160/32
                // = 42 is drawn. The frames run from 37 at 0 to 47 at exactly 320. Once collected
                // + 1 exceeds moveLimit, for example 10 of 10 giving 352, the blinking text 40
                // replaces the frame.
                int progressWidth = (320 * (collected + 1)) / moveLimit;
                if (progressWidth > 320) {
                    // Bit 512 of the clock changes every 512 ms, so the text blinks at a steady
                    // rate whatever the frame rate.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        GameCanvas.drawLabel(122, 1, GameCanvas.getLocalizedText(40), 320, 353, 33);
                    }
                } else {
                    int iconX = progressWidth / 32;
                    // The second argument of draw is the frame index, as elsewhere here, so
                    // progress is shown by choosing one of frames 37 to 47 and drawing it at (175,
                    // 338).
                    GameCanvas.sprites2[75].draw(GameCanvas.graphics, iconX + 37, 175, 338, 0);
                }
                break;
            }

            case 3: {
                drawResult();
                break;
            }

            case 4: {
                drawScore();
                // Composes the briefing into the back buffer only once: the banner, the level
                // title text 287 + level, and the body text laid out 320 wide. The body is drawn
                // inside the text window clip that starts at (255, 97), from y = scrollY. Because
                // the text is drawn only here, a scroll change shows up only after firstFrame is
                // set again.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.sprites2[76].draw(GameCanvas.graphics, 72 + titleFrameOffset, 0, 31, 0);
                    GameCanvas.drawLabel(123, 1, GameCanvas.getLocalizedText(287 + level), 320, 52, 3);
                    GameCanvas.currentMessage = GameCanvas.getLocalizedText(4099 + level * 12);
                    GameCanvas.sprites2[121].setFrame(0);
                    GameCanvas.shortTable = GameCanvas.sprites2[121].layoutText(GameCanvas.currentMessage, 320, 0);
                    // Stores the line count from the layout so the scroll bar code below can use
                    // it in this and later frames.
                    frameWidth = GameCanvas.shortTable[0];
                    GameCanvas.setClip(255, 97, 321, 189);
                    GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 255, scrollY, 0, frameWidth, 20);
                    GameCanvas.setClip(0, 0, 640, 360);

                    int frameIdx = 0;
                    int posX = 112;
                    int posY = 202;
                    // Defaults for any level the switch does not list: frame 0 of slot 116 at
                    // (112, 202), drawn at 90% scale. Only the listed cases set full scale.
                    int scale = 90;

                    switch (level) {
                        case 0:
                            // Level 0 adds frame 0 of sprite 76 at (112, 202), and the common
                            // picture then goes to (112, 187).
                            GameCanvas.sprites2[76].draw(GameCanvas.graphics, 0, posX, posY, 0);
                            posX = 112;
                            posY = 187;
                            scale = 100;
                            break;
                        case 2:
                            frameIdx = 30;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 3:
                            frameIdx = 0;
                            posX = 122;
                            posY = 187;
                            scale = 100;
                            break;
                        case 4:
                            frameIdx = 16;
                            posX = posX - 97;
                            posY = posY - 135;
                            scale = 100;
                            break;
                        case 5:
                        case 28:
                            // Levels 5 and 28 use the hint panel: it is placed and reset here and
                            // updated every frame below. The slot 116 picture is skipped for them.
                            hintPanel.setPosition(97, 217);
                            hintPanel.setState(0);
                            break;
                        case 6:
                        case 19:
                        case 36:
                            // Writes into the shared sprites2 table, so slot 116 keeps pointing at
                            // sprite 88 after this view. This holds for every case here that
                            // reassigns slot 116. View 5 case 8 and view 8 read slot 116 and get
                            // whatever it last held.
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[88];
                            GameCanvas.sprites2[116].setFrame(0);
                            frameIdx = 94;
                            posX = posX + 15;
                            posY = posY - 15;
                            scale = 100;
                            break;
                        case 7:
                        case 33: {
                            posX = 112;
                            // Gives (67, 127). Frame 5 of sprite 100 is drawn there, and frame 0
                            // of slot 116 is then drawn at the same point by the common code.
                            posX -= 45;
                            posY -= 75;
                            scale = 100;
                            GameCanvas.sprites2[100].drawScaled(GameCanvas.graphics,5, posX, posY, 0, scale);
                            break;
                        }
                        case 8:
                            frameIdx = 6;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 9:
                            frameIdx = 16;
                            posX = 112;
                            posY = 232;
                            scale = 100;
                            break;
                        case 10: {
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[91];
                            frameIdx = 34;
                            posX -= 10;
                            posY = 195 + 7;
                            scale = 100;
                            break;
                        }
                        case 12:
                            frameIdx = 0;
                            posX = 119;
                            posY = 180;
                            scale = 100;
                            break;
                        case 13:
                        case 44: {
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[104];
                            scale = 100;
                            posX -= 75;
                            posY -= 105;
                            // Level 13 uses frame 3 and level 44 uses frame 4, both at (37, 97).
                            frameIdx = level > 13 ? 4 : 3;
                            break;
                        }
                        case 14:
                            frameIdx = 0;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 15:
                        case 62:
                            frameIdx = 32;
                            posX = posX - 15;
                            posY = 232;
                            scale = 100;
                            break;
                        case 16:
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 17:
                            frameIdx = 37;
                            posX = posX - 75;
                            posY = 166;
                            scale = 100;
                            break;
                        case 18:
                            posX = posX - 45;
                            posY = posY - 112;
                            frameIdx = 0;
                            scale = 100;
                            break;
                        case 20:
                            posX = 112;
                            posY = 187;
                            scale = 100;
                            break;
                        case 21: {
                            GameCanvas.drawLabel(123, 1, "A", 63, 266, 3);
                            GameCanvas.drawLabel(123, 1, "B", 117, 266, 3);
                            GameCanvas.drawLabel(123, 1, "C", 163, 266, 3);
                            frameIdx = 21;
                            posX = posX - 12;
                            posY = posY + 27;
                            scale = 100;
                            break;
                        }
                        case 22:
                            frameIdx = 22;
                            posX = posX - 67;
                            posY = posY - 60;
                            scale = 100;
                            break;
                        case 23:
                        case 34:
                            posX = posX - 75;
                            posY = posY - 75;
                            scale = 100;
                            break;
                        case 24:
                            frameIdx = 0;
                            posX = posX - 45;
                            posY = posY - 60;
                            scale = 100;
                            break;
                        case 25: {
                            scale = 100;
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[89];
                            frameIdx = 10;
                            posX = posX + 172;
                            posY = 150;
                            GameCanvas.sprites2[116].setFrame(1);
                            // Draws frame 10 of sprite 89 at (284, 259) while frame 1 is set.
                            // Frame 0 is then set back, and the common code draws frame 10 again
                            // at (284, 150).
                            GameCanvas.sprites2[116].drawScaled(GameCanvas.graphics,10, posX, posY + 109, 0, scale);
                            GameCanvas.sprites2[116].setFrame(0);
                            break;
                        }
                        case 26:
                        case 53:
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[91];
                            scale = 100;
                            posX -= 75;
                            posY -= 30;
                            // The shared case chooses frame 18 for level 26 and 20 for level 53,
                            // both at (37, 172).
                            if (level == 26) {
                                frameIdx = 18;
                            } else if (level == 53) {
                                frameIdx = 20;
                            }
                            break;
                        case 29:
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[95];
                            frameIdx = 55;
                            posX = 45;
                            posY = 105;
                            scale = 100;
                            break;
                        case 30:
                            posX = 112;
                            posY = 202;
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[81];
                            frameIdx = 38;
                            scale = 100;
                            break;
                        case 32:
                            frameIdx = 20;
                            posX = 60;
                            posY = 72;
                            scale = 100;
                            break;
                        case 35:
                            frameIdx = 31;
                            posX = posX - 75;
                            scale = 100;
                            posY = 107;
                            break;
                        case 37:
                            frameIdx = 25;
                            posX = posX - 75;
                            posY = 112;
                            scale = 100;
                            break;
                        case 38:
                            frameIdx = 15;
                            posX = posX + 30;
                            posY = 202;
                            scale = 100;
                            break;
                        case 39:
                            frameIdx = 5;
                            posX = posX + 20;
                            posY = 180;
                            scale = 100;
                            break;
                        case 40: {
                            GameCanvas.sprites2[116] = GameCanvas.sprites2[90];
                            frameIdx = 14;
                            posX = posX + 60;
                            posY = 207;
                            scale = 100;
                            break;
                        }
                        case 41:
                            frameIdx = 26;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 42:
                            frameIdx = 4;
                            posX = 112;
                            posY = 202;
                            scale = 100;
                            break;
                        case 43:
                            frameIdx = 7;
                            posX = posX - 82;
                            posY = posY - 107;
                            scale = 100;
                            break;
                        case 45:
                            posX = posX - 85;
                            posY = posY - 112;
                            scale = 100;
                            frameIdx = 15;
                            break;
                        case 46:
                            frameIdx = 9;
                            posX = posX - 60;
                            posY = posY - 75;
                            scale = 100;
                            break;
                        case 47:
                            frameIdx = 18;
                            posX = posX - 88;
                            posY = posY - 110;
                            scale = 100;
                            break;
                        case 48:
                            frameIdx = 5;
                            posX = posX - 60;
                            posY = 165;
                            scale = 100;
                            break;
                        case 49:
                            frameIdx = 28;
                            posX = posX - 72;
                            posY = 192;
                            scale = 100;
                            break;
                        case 50:
                            posY = 232;
                            posX = posX + 45;
                            frameIdx = 2;
                            scale = 100;
                            break;
                        case 51:
                            frameIdx = 6;
                            posX = posX - 60;
                            posY = 107;
                            scale = 100;
                            break;
                        case 52:
                            frameIdx = 20;
                            posX = posX + 10;
                            posY = posY - 15;
                            scale = 100;
                            break;
                        case 64:
                            frameIdx = 32;
                            // Level 64 keeps the default position (112, 202) but draws frame 32 at
                            // 80% scale.
                            scale = 80;
                            break;
                    }

                    // levelIndex2 4 replaces whatever the level chose with sprite 83 frame 41 at
                    // (112, 172) at full scale. Levels 5 and 28 still draw no picture.
                    if (levelIndex2 == 4) {
                        GameCanvas.sprites2[116] = GameCanvas.sprites2[83];
                        frameIdx = 41;
                        posX = 112;
                        posY = 172;
                        scale = 100;
                    }

                    // levels 5 and 28 use the hint panel instead of a picture
                    if (level != 5 && level != 28 && GameCanvas.sprites2[116] != null) {
                        // Any scale other than 100 goes through drawScaled. In practice that is
                        // the default 90 and level 64's 80.
                        if (scale == 100) {
                            GameCanvas.sprites2[116].draw(GameCanvas.graphics, frameIdx, posX, posY, 0);
                        } else {
                            GameCanvas.sprites2[116].drawScaled(GameCanvas.graphics,frameIdx, posX, posY, 0, scale);
                        }
                    }
                }

                GameCanvas.graphics = graphics;
                GameCanvas.graphics.drawImage(background, 0, 0, 0);

                if (levelIconVisible) {
                    drawLevelIcon();
                }

                GameCanvas.setColor(0);
                // Draws the top and bottom black bands, each bannerHeight tall. When bannerHeight
                // reaches 0 the end panels are drawn below instead.
                GameCanvas.fillRowBand(0, 0, 640, bannerHeight);
                GameCanvas.fillRowBand(0, 360 - bannerHeight, 640, bannerHeight);

                // scroll bar for text longer than seven lines
                if (frameWidth > 7) {
                    GameCanvas.sprites2[76].draw(GameCanvas.graphics, 69, 610, 112, 0);

                    // One line step is the height plus spacing of sprite 121, and the lowest
                    // scrollY is 97 - step * (lines - 6). Example: height 20, spacing 4 and 10
                    // lines give 97 - 24*4 = 1. Going past either end pins hitCount to that end.
                    if (scrollY < 97 - (GameCanvas.sprites2[121].getHeight() + GameCanvas.sprites2[121].getSpacing()) * (frameWidth - 7 + 1)) {
                        scrollY = 97 - (GameCanvas.sprites2[121].getHeight() + GameCanvas.sprites2[121].getSpacing()) * (frameWidth - 7 + 1);
                        hitCount = 247;
                    } else if (scrollY > 97) {
                        scrollY = 97;
                        hitCount = 97;
                    }

                    // Ties the thumb to the text. At 247 the text sits at its lowest scrollY and
                    // cameraY at maxScroll - 1. At 97 the text sits at the top, cameraY at 0, and
                    // firstFrame is set so the buffer is drawn again next frame.
                    if (hitCount >= 247) {
                        hitCount = 247;
                        scrollY = 97 - (GameCanvas.sprites2[121].getHeight() + GameCanvas.sprites2[121].getSpacing()) * (frameWidth - 7 + 1);
                        cameraY = maxScroll - 1;
                    } else if (hitCount <= 97) {
                        hitCount = 97;
                        scrollY = 97;
                        cameraY = 0;
                        firstFrame = true;
                    }

                    // This control is drawn only while the thumb is below 247, so it disappears at
                    // that end. The exitButton animation takes priority when downHintActive is
                    // set.
                    if (hitCount < 247 && hitCount >= 97) {
                        if (GameCanvas.downHintActive && GameCanvas.exitButton != null) {
                            GameCanvas.exitButton.update();
                        } else {
                            // This test recurs throughout: the normal look is drawn unless
                            // dialogOpen2 or hasBow is set and the active button's actionId is
                            // this control's id (349 here). In that case a fixed alternate frame
                            // is drawn instead.
                            if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow) || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 349) {
                                if (frontLayer != null) {
                                    frontLayer.update();
                                }
                            } else {
                                // Frame 5 of sprite 119 is drawn at x = buttonY, y = buttonX, in
                                // that order.
                                GameCanvas.sprites2[119].draw(GameCanvas.graphics, 5, buttonY, buttonX, 0);
                            }
                        }
                    }

                    // This control is drawn only while the thumb is above 97, so it disappears at
                    // the top end. activeScreen takes priority when hasGem is set.
                    if (hitCount <= 247 && hitCount > 97) {
                        if (GameCanvas.hasGem && GameCanvas.activeScreen != null) {
                            GameCanvas.activeScreen.update();
                        } else if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow) || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 348) {
                            if (fgLayer != null) {
                                fgLayer.update();
                            }
                        } else {
                            GameCanvas.sprites2[119].draw(GameCanvas.graphics, 3, buttonY, buttonYTop, 0);
                        }
                    }

                    if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow) || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 347) {
                        // The thumb frame moves with hitCount. The alternate frame 92 is drawn 7
                        // pixels higher than frame 70.
                        GameCanvas.sprites2[76].draw(GameCanvas.graphics, 70, 610, hitCount + 22, 0);
                    } else {
                        GameCanvas.sprites2[76].draw(GameCanvas.graphics, 92, 610, hitCount + 15, 0);
                    }
                }

                // The hint panel placed during the one-time draw is updated every frame, on top of
                // the copied buffer.
                if (level == 5 || level == 28) {
                    hintPanel.update();
                }
                // Draws the frame 20 control at (30, 303), or frame 21 when actionId 302 is
                // active. The detail panel is drawn over it only while detailOpen is set.
                if (animating2) {
                    if (GameCanvas.dialogOpen2 && GameCanvas.activeButton != null && GameCanvas.activeButton.actionId == 302) {
                        GameCanvas.sprites2[76].draw(GameCanvas.graphics, 21, 30, 303, 0);
                    } else {
                        GameCanvas.sprites2[76].draw(GameCanvas.graphics, 20, 30, 303, 0);
                    }
                    if (detailOpen) {
                        detailPanel.update();
                    }
                }

                if (bannerHeight == 0) {
                    drawEndPanels();
                }
                if (exitCode != 0) {
                    drawMenu();
                } else {
                    if (bossActive && dialogLayer != null) {
                        // Tints the whole screen behind the boss dialog, then updates the dialog.
                        // bossActive is cleared once the dialog reports it has finished, which
                        // stops the tint.
                        GameCanvas.setTint(-1728053248);
                        GameCanvas.fillRectTinted(GameCanvas.graphics, 0, 0, 640, 360);
                        dialogLayer.update();
                        if (dialogLayer.isFinished()) {
                            bossActive = false;
                        }
                    }
                }
                break;
            }

            case 5: {
                drawScore();

                // Defaults used for a levelIndex2 the switch does not list: title text 150, no
                // picture and no drawSlot call.
                int textKey = 150;
                int spriteIndex = -1;
                int spriteFrame = -1;
                int posX = 60;
                int posY = 75;

                // Each entry picks the title text, a sprite and frame, and its position, and calls
                // drawSlot with its own values. All of it is drawn into the back buffer every
                // frame, because this view does not check firstFrame.
                switch (levelIndex2) {
                    case 2:
                        textKey = 159;
                        spriteIndex = 88;
                        spriteFrame = 93;
                        posX = 227;
                        posY = 175;
                        drawSlot(157, 157, 284, 4);
                        break;
                    case 4:
                        textKey = 155;
                        spriteIndex = 83;
                        spriteFrame = 146;
                        posX = 75;
                        posY = 0;
                        drawSlot(153, 157, 276, 4);
                        break;
                    case 5:
                        textKey = 152;
                        spriteIndex = 81;
                        spriteFrame = 29;
                        posX = 157;
                        posY = 90;
                        drawSlot(151, 182, 270, 1);
                        break;
                    case 6:
                        textKey = 166;
                        spriteIndex = 89;
                        spriteFrame = 13;
                        posX = 335;
                        posY = 195;
                        drawSlot(164, 90, 285, 8);
                        break;
                    case 8:
                    case 34:
                        textKey = 169;
                        // Slot 116 is whatever sprite it was last given, for example a picture
                        // chosen in view 4.
                        spriteIndex = 116;
                        spriteFrame = 21;
                        posX = 77;
                        posY = 82;
                        drawSlot(167, 90, 285, 8);
                        // Also fills a right triangle with palette colour 2, with its right angle
                        // at (360, 225) and legs 112 pixels long.
                        GameCanvas.setColor(LevelData.colorPalette[2]);
                        GameCanvas.fillTriangle(360, 113, 360, 225, 472, 225);
                        break;
                    case 9:
                        textKey = 180;
                        spriteIndex = 91;
                        spriteFrame = 27;
                        posX = 65;
                        posY = 90;
                        drawSlot(178, 90, 285, 8);
                        break;
                    case 10:
                        textKey = 193;
                        spriteIndex = 96;
                        spriteFrame = 7;
                        posX = 127;
                        posY = 82;
                        drawSlot(192, 110, 270, 9);
                        break;
                    case 11:
                        textKey = 185;
                        spriteIndex = 95;
                        spriteFrame = 56;
                        posX = 90;
                        posY = 105;
                        drawSlot(182, 73, 255, 5);
                        break;
                    case 14:
                        textKey = 188;
                        spriteIndex = 95;
                        spriteFrame = 58;
                        posX = 90;
                        posY = 120;
                        drawSlot(186, 110, 270, 9);
                        break;
                    case 15:
                        textKey = 191;
                        spriteIndex = 95;
                        spriteFrame = 57;
                        posX = 150;
                        posY = 90;
                        drawSlot(189, 90, 285, 8);
                        break;
                    case 18:
                        textKey = 162;
                        spriteIndex = 87;
                        spriteFrame = 31;
                        posX = 75;
                        posY = 74;
                        drawSlot(160, 425, 135, 2);
                        break;
                    case 23:
                        textKey = 199;
                        spriteIndex = 106;
                        spriteFrame = 7;
                        posX = 96;
                        posY = 82;
                        drawSlot(197, 90, 280, 8);
                        break;
                    case 25:
                        textKey = 177;
                        spriteIndex = 103;
                        spriteFrame = 17;
                        posX = 57;
                        posY = 75;
                        drawSlot(174, 135, 285, 7);
                        break;
                    case 31:
                        textKey = 173;
                        spriteIndex = 104;
                        spriteFrame = 5;
                        posX = 130;
                        posY = 75;
                        drawSlot(170, 157, 276, 4);
                        break;
                    case 33:
                        textKey = 196;
                        spriteIndex = 107;
                        spriteFrame = 8;
                        posX = 120;
                        posY = 127;
                        drawSlot(194, 90, 285, 8);
                        break;
                }

                GameCanvas.sprites2[76].draw(GameCanvas.graphics, 72 + titleFrameOffset, 0, 31, 0);
                GameCanvas.drawLabel(123, 2, GameCanvas.getLocalizedText(textKey), 322, 53, 3);

                // Draws the picture only when an entry chose one and that sprite slot is loaded.
                if (spriteIndex != -1) {
                    if (GameCanvas.sprites2[spriteIndex] != null) {
                        GameCanvas.sprites2[spriteIndex].draw(GameCanvas.graphics, spriteFrame, posX, posY, 0);
                    }
                }

                GameCanvas.graphics = graphics;
                GameCanvas.graphics.drawImage(background, 0, 0, 0);

                // Blinks by frame count: shown for 10 painted frames, hidden for 10. This differs
                // from the clock-based blink used in views 2 and 8.
                if ((GameCanvas.paintCount % 20) > 9) {
                    GameCanvas.drawLabel(122, 2, GameCanvas.getLocalizedText(147), 322, 358, 33);
                }

                drawEndPanels();
                break;
            }

            case 6: {
                // busy2 decides whether the score and the end panels are drawn in this view.
                if (busy2) {
                    drawScore();
                }

                // For levelIndex2 values 1, 2, 4, 6, 9, 11, 14, 15, 17 and 19 this case neither
                // puts back the screen Graphics nor copies the buffer. drawScreen, drawEndPanels
                // and drawMenu then run with GameCanvas.graphics still pointing at backGraphics.
                if (levelIndex2 != 1 && levelIndex2 != 4 && levelIndex2 != 11
                    && levelIndex2 != 2 && levelIndex2 != 15 && levelIndex2 != 14
                    && levelIndex2 != 9 && levelIndex2 != 17 && levelIndex2 != 19
                    && levelIndex2 != 6) {
                    GameCanvas.graphics = graphics;
                    GameCanvas.graphics.drawImage(background, 0, 0, 0);
                    firstFrame = false;
                }

                drawScreen();

                if (busy2) {
                    drawEndPanels();
                }
                if (exitCode != 0) {
                    drawMenu();
                } else {
                    if (bossActive && dialogLayer != null) {
                        GameCanvas.setTint(-1728053248);
                        GameCanvas.fillRectTinted(GameCanvas.graphics, 0, 0, 640, 360);
                        dialogLayer.update();
                        if (dialogLayer.isFinished()) {
                            bossActive = false;
                        }
                    }
                }
                break;
            }

            case 8: {
                // Draws sprite 73 frame 0 into the back buffer only once and puts the screen
                // Graphics back at once. Every later frame just copies the buffer, when it exists.
                if (firstFrame) {
                    firstFrame = false;
                    graphics = GameCanvas.graphics;
                    GameCanvas.graphics = backGraphics;
                    GameCanvas.sprites2[73].draw(GameCanvas.graphics, 0, 0, 0, 0);
                    GameCanvas.graphics = graphics;
                }

                if (background != null) {
                    GameCanvas.graphics.drawImage(background, 0, 0, 0);
                }

                // Three exclusive modes follow. With ducking clear, the button animations run.
                // With ducking and blinking set, a two-button dialog is shown. With ducking set,
                // blinking clear and bannerHeight 0, the text page is shown.
                if (!ducking) {
                    // paused2 chooses index 0 or 1 of the buttonsB and buttonsC animations.
                    if (paused2) {
                        buttonsB[0].animation.update();
                        buttonsC[0].animation.update();

                        if (stateTimer >= 36) {
                            // Saves the frame of sprite 123 and sets it back after drawing, so the
                            // number drawing leaves that sprite as it found it. Sprite 122 stays
                            // at frame 1 afterwards.
                            int savedFrame = GameCanvas.sprites2[123].getFrame();
                            if (!GameCanvas.initDone) {
                                GameCanvas.sprites2[122].setFrame(1);
                                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.getLocalizedText(204), 226, 270, 6);
                                GameCanvas.sprites2[122].drawText(GameCanvas.graphics, GameCanvas.getLocalizedText(205), 226, 300, 6);
                                GameCanvas.sprites2[123].drawText(GameCanvas.graphics, "" + baseX2, 418, 273, 10);
                                // Shows baseX2 as it is and dirtyFlag with thousands separators
                                // from formatWithCommas, next to texts 204 and 205.
                                GameCanvas.sprites2[123].drawText(GameCanvas.graphics, "" + formatWithCommas(dirtyFlag), 418, 303, 10);
                            }
                            GameCanvas.sprites2[123].setFrame(savedFrame);
                        }
                    } else {
                        buttonsB[1].animation.update();
                        buttonsC[1].animation.update();
                    }

                    if (advanceReady) {
                        if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow)
                            || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 351) {
                            GameCanvas.sprites2[76].draw(GameCanvas.graphics, 81, 0, 302, 0);
                        } else {
                            GameCanvas.sprites2[76].draw(GameCanvas.graphics, 82, 0, 302, 0);
                        }

                        if (confirmShown && backButton != null) {
                            backButton.update();
                        }
                    }

                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        // The blinking text 40 appears once the screen is ready: when advanceReady
                        // and initDone are both set, or after 40 frames when paused2 is set and
                        // initDone is not, or after 38 frames when paused2 is clear.
                        if (advanceReady && GameCanvas.initDone
                            || (!GameCanvas.initDone && paused2 && stateTimer >= 40)
                            || (!paused2 && stateTimer >= 38)) {
                            GameCanvas.drawLabel(122, 1, GameCanvas.getLocalizedText(40), 320, 358, 33);
                        }
                    }
                } else if (blinking) {
                    GameCanvas.sprites2[0].draw(GameCanvas.graphics, 142, 320, 180, 0);
                    GameCanvas.currentMessage = GameCanvas.getLocalizedText(99);
                    // Lays the message out at half the screen width, using sprite 122's layout,
                    // and draws it with sprite 121.
                    GameCanvas.shortTable = GameCanvas.sprites2[122].layoutText(GameCanvas.currentMessage, GameCanvas.getScreenWidth() / 2, 0);
                    GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 140, 0, 999, 3);

                    if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow)
                        || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 309) {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 150, 206, 190, 0);
                    } else {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 151, 206, 190, 0);
                    }

                    if (GameCanvas.fadeFlag && GameCanvas.backgroundSprite != null) {
                        GameCanvas.backgroundSprite.update();
                    }

                    if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow)
                        || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 354) {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 152, 372, 190, 0);
                    } else {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 153, 372, 190, 0);
                    }

                    if (GameCanvas.confirmFlag && GameCanvas.backButton != null) {
                        GameCanvas.backButton.update();
                    }
                } else if (bannerHeight == 0) {
                    int textKey;
                    // Example for level 2, whose block starts at 24: the paused2 page uses title
                    // 4128 and body 4129, and the other page uses 4130 and 4131.
                    if (paused2) {
                        textKey = 4104 + level * 12;
                        GameCanvas.currentMessage = GameCanvas.getLocalizedText(4105 + level * 12);
                    } else {
                        textKey = 4106 + level * 12;
                        GameCanvas.currentMessage = GameCanvas.getLocalizedText(4107 + level * 12);
                    }

                    GameCanvas.sprites2[123].drawText(GameCanvas.graphics, GameCanvas.getLocalizedText(textKey), 320, 65, 17);
                    // Puts the body below the title by adding sprite 123's padding and spacing to
                    // the title's y of 65.
                    int textY = 65 + GameCanvas.sprites2[123].getPadding() + GameCanvas.sprites2[123].getSpacing();

                    if (!paused2) {
                        // Without paused2 the body is laid out 426 wide and drawn at (320, 180)
                        // with no picture.
                        GameCanvas.shortTable = GameCanvas.sprites2[121].layoutText(GameCanvas.currentMessage, 426, 0);
                        GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, 180, 0, 999, 3);
                    } else {
                        int spriteIndex = -1;
                        int iconFrame1 = -1;
                        int iconFrame2 = -1;

                        // Levels in this table show one picture centred on x 320, or two on x 160
                        // and 480 when iconFrame2 is set. Other levels show only text.
                        switch (level) {
                            case 0:
                                spriteIndex = 116;
                                iconFrame1 = 1;
                                iconFrame2 = 2;
                                break;
                            case 7:
                                spriteIndex = 100;
                                iconFrame1 = 4;
                                break;
                            case 13:
                                spriteIndex = 104;
                                iconFrame1 = 6;
                                break;
                            case 20:
                                spriteIndex = 116;
                                iconFrame1 = 14;
                                break;
                            case 22:
                                spriteIndex = 90;
                                iconFrame1 = 23;
                                break;
                            case 29:
                                spriteIndex = 95;
                                iconFrame1 = 60;
                                break;
                            case 30:
                                spriteIndex = 81;
                                iconFrame1 = 27;
                                iconFrame2 = 28;
                                break;
                            case 44:
                                spriteIndex = 104;
                                iconFrame1 = 7;
                                break;
                            case 45:
                                spriteIndex = 103;
                                iconFrame1 = 14;
                                iconFrame2 = 16;
                                break;
                            case 48:
                                spriteIndex = 116;
                                iconFrame1 = 13;
                                break;
                            case 52:
                                spriteIndex = 95;
                                iconFrame1 = 59;
                                break;
                        }

                        // Sets style 7 on sprite 121, and the style stays set after this page.
                        GameCanvas.sprites2[121].setStyle(7);
                        GameCanvas.shortTable = GameCanvas.sprites2[121].layoutText(GameCanvas.currentMessage, 595, 0);

                        if (spriteIndex != -1 && iconFrame1 != -1) {
                            int scale = 100;
                            int textLines = GameCanvas.shortTable[0];
                            // totalHeight is the line count from the 595-wide layout times the
                            // spacing plus padding of sprite 121.
                            int totalHeight = textLines * (GameCanvas.sprites2[121].getSpacing() + GameCanvas.sprites2[121].getPadding());

                            if (GameCanvas.sprites2[spriteIndex] != null) {
                                int frameWidth = GameCanvas.sprites2[spriteIndex].getFrameWidth(iconFrame1);
                                int frameHeight = GameCanvas.sprites2[spriteIndex].getFrameHeight(iconFrame1);
                                int offsetX = GameCanvas.sprites2[spriteIndex].getFrameOffsetX(iconFrame1);
                                int newHeight = -1;

                                // shrink the picture when it would not fit above the text
                                if (textY + totalHeight + frameWidth + 10 > 318) {
                                    newHeight = 318 - textY - totalHeight - 10;
                                    scale = (newHeight * 100) / frameWidth;
                                }

                                // Level 20 always draws at full size, even if the picture would
                                // not fit.
                                if (level == 20) {
                                    scale = 100;
                                    newHeight = -1;
                                }

                                // Y is set from the frame's X offset and x from its Y offset and
                                // height, both scaled. Example: frameHeight 100, offset 0 and
                                // scale 62 give posX1 = 320 - 50*62/100 = 289.
                                int iconY = textY - (offsetX * scale) / 100;

                                int posX1;
                                int posX2 = 0;

                                if (iconFrame2 == -1) {
                                    int frameOffset = GameCanvas.sprites2[spriteIndex].getFrameOffsetY(iconFrame1);
                                    posX1 = 320 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                } else {
                                    int frameOffset = GameCanvas.sprites2[spriteIndex].getFrameOffsetY(iconFrame1);
                                    posX1 = 160 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                    posX2 = 480 - (frameHeight >> 1) * scale / 100 - frameOffset * scale / 100;
                                }

                                // Level 7 changes to 50% and shifts the picture after the
                                // positions were worked out at the earlier scale. Clearing
                                // newHeight makes the text advance by the unscaled frameWidth.
                                if (level == 7) {
                                    scale = 50;
                                    newHeight = -1;
                                    posX1 += 177;
                                    iconY += 15;
                                }

                                if (iconFrame1 != -1) {
                                    if (scale == 100) {
                                        GameCanvas.sprites2[spriteIndex].draw(GameCanvas.graphics, iconFrame1, posX1, iconY, 0);
                                    } else {
                                        GameCanvas.sprites2[spriteIndex].drawScaled(GameCanvas.graphics,iconFrame1, posX1, iconY, 0, scale);
                                    }
                                }

                                if (iconFrame2 != -1) {
                                    if (scale == 100) {
                                        GameCanvas.sprites2[spriteIndex].draw(GameCanvas.graphics, iconFrame2, posX2, iconY, 0);
                                    } else {
                                        GameCanvas.sprites2[spriteIndex].drawScaled(GameCanvas.graphics,iconFrame2, posX2, iconY, 0, scale);
                                    }
                                }

                                if (newHeight != -1) {
                                    textY += newHeight + 10 + (totalHeight >> 1);
                                } else {
                                    textY += frameWidth + 10 + (totalHeight >> 1);
                                }
                            }
                        } else {
                            // With no picture the body starts at 180 plus half of the title's y
                            // and padding.
                            textY = 180 + ((65 + GameCanvas.sprites2[123].getPadding()) >> 1);
                        }

                        GameCanvas.sprites2[121].setFrame(0);
                        GameCanvas.sprites2[121].drawWrapped(GameCanvas.graphics, GameCanvas.currentMessage, GameCanvas.shortTable, 320, textY, 0, 999, 3);
                    }

                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        // The blinking text 40 is held back for the first four frames of this
                        // page.
                        if (stateTimer > 4) {
                            GameCanvas.drawLabel(122, 1, GameCanvas.getLocalizedText(40), 320, 357, 33);
                        }
                    }
                }

                // The corner control at (27, 24) is drawn only when clearScreenFlag is -3. It uses
                // frame 17 when actionId 201 is active, and the intro sprite is updated over it
                // when hasHammer is set.
                if (GameCanvas.clearScreenFlag == -3) {
                    if ((!GameCanvas.dialogOpen2 && !GameCanvas.hasBow)
                        || GameCanvas.activeButton == null || GameCanvas.activeButton.actionId != 201) {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 16, 27, 24, 0);
                    } else {
                        GameCanvas.sprites2[0].draw(GameCanvas.graphics, 17, 27, 24, 0);
                    }

                    if (GameCanvas.introSprite != null && GameCanvas.hasHammer) {
                        GameCanvas.introSprite.update();
                    }
                }
                break;
            }
        }

        // Applied last, so the tint covers every view, including menus and dialogs drawn above.
        if (overlayPending) {
            GameCanvas.setTint(overlayColor);
            GameCanvas.fillRectTinted(GameCanvas.graphics, 0, 0, 640, 360);
        }
    }
}
