import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable, Config {
    /**
     * Switches a sound or animation layer to screenId. It does nothing when hasSaveSlot is false.
     * Errors are printed and swallowed, so callers never see an exception.
     */
    public static void setScreen(int layer, int screenId, boolean track) {
        if (!hasSaveSlot)
            return;
        try {
            // While menuIndex is 3..7 and layer 0 is still playing, new requests are dropped and
            // menuIndex stays unchanged.
            if (menuIndex >= 3 && menuIndex <= 7 && isLoadingActive()) {
                return;
            }
            menuIndex = screenId;
            // lastSceneIndex is remembered only for ids 0, 2 and 10..14. Any other id on layer 0
            // clears it to -1, while other layers leave it alone.
            if (screenId == 0 || menuIndex == 2 ||
                    (menuIndex >= 10 && menuIndex <= 14))
                lastSceneIndex = screenId;
            else if (layer == 0)
                lastSceneIndex = -1;
            // menuIndex and lastSceneIndex are already updated at this point, even when layer 1
            // returns below without restarting.
            if (layer == 1) {
                if (Animation.isPlaying(layer))
                    return;
                Animation.stop(layer);
            } else {
                // Layer 0 is not stopped before play; it only gets a 10 ms pause.
                Thread.sleep(10L);
            }
            // track true passes 0 and false passes 1.
            Animation.play(layer, screenId, track ? 0 : 1, 100, 0);
        } catch (Exception e) {
            System.out.println("5");
            e.printStackTrace();
        }
    }

    public static void resetLayers() {
        Animation.stop(0);
        Animation.stop(1);
    }

    /**
     * Looks only at layer 0. It is false when there is no save slot or the check throws.
     */
    private static boolean isLoadingActive() {
        if (!hasSaveSlot)
            return false;
        try {
            if (!Animation.isPlaying(0))
                return false;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True if either layer is playing. A thrown check counts as not busy.
     */
    public static boolean isBusy() {
        if (!hasSaveSlot)
            return false;
        try {
            if (Animation.isPlaying(0))
                return true;
            if (Animation.isPlaying(1))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    // Replaces every "$$" in the text with the given replacement.
    private static String replaceMarker(String marker, String replacement) {
        int i = 0;
        String s = "";
        // Text without any '$' comes back as the same object. A single '$' and a trailing '$' are
        // copied unchanged. "$$$" gives the replacement then "$", because scanning resumes after
        // each matched pair. For example, "a$$b$c" with "5" gives "a5b$c".
        if ((i = marker.indexOf('$')) < 0)
            return marker;
        int ss = 0;
        do {
            i = marker.indexOf('$', i);
            // No further marker: append the rest from ss, then set i to -1 to end the loop.
            if (i < 0 || i == marker.length() - 1) {
                s = new StringBuffer().append(s).append(marker.substring(ss)).toString();
                i = -1;
            } else if (marker.charAt(i + 1) == '$') {
                s = new StringBuffer().append(s).append(marker.substring(ss, i)).toString();
                s = new StringBuffer().append(s).append(replacement).toString();
                ss = i + 2;
                i = ss;
            } else {
                i++;
            }
        } while (i >= 0);
        return s;
    }

    private static void drawScreen() {
        int i = 0;
        int j2 = 0;
        setClipRect(0, 0, 240, 320);
        if (screenId == 106) {
            screenGraphics.setColor(0);
            fillBottomBand(i, j2, 240, 320);
            drawText(123, 6, lookupString(455), 120, 20, 3);
            spriteSheets[0].drawFrame(screenGraphics, 195, 120, 120, 0);
            spriteSheets[4].drawTile(screenGraphics, 0, 0, 55, 145, 0);
            spriteSheets[3].drawTile(screenGraphics, 0, 0, 185, 145, 1);
            drawText(123, 0, lookupString(451), 220, 295, 40);
            // The style and line spacing of sheet 122 are saved here and restored after drawing,
            // so later users of that sheet see their own settings.
            i = spriteSheets[122].getStyle();
            j2 = spriteSheets[122].getLineSpacing();
            spriteSheets[122].setStyle(4);
            spriteSheets[122].setLineSpacing(4);
            spriteSheets[122].drawWrappedTextLimited(screenGraphics, titleText, textWidths, 120, 220, 0, 1000, 3, 1000);
            spriteSheets[122].setStyle(i);
            spriteSheets[122].setLineSpacing(j2);
            // The prompt shows only when frameCounter % 10 is 6..9, so it blinks on 4 frames of
            // every 10.
            if (frameCounter % 10 <= 5)
                return;
            drawText(122, 1, lookupString(40), 120, 310, 33);
            return;
        }
        if (screenId == 105) {
            if (spriteSheets[1] != null) {
                spriteSheets[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                spriteSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0);
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 141, 120, 160, 0);
                // Frame and string both follow cameraY2. For example, cameraY2 = 1 draws frame 3
                // with string 109.
                spriteSheets[1].drawFrame(screenGraphics, 2 + cameraY2, 120, 148, 0);
                drawText(123, 0, lookupString(107 + 2 * cameraY2), 120, 198, 3);
            }
            if (combo == 202 || combo == 200) {
                // The fade alpha goes in the top byte over the colour in animFrame2.
                fillCacheColor(fadeAlpha << 24 | animFrame2);
                fillClippedArea(screenGraphics, 0, 0, 240, 320);
            } else if (bestLevel > textWidths[0] || screenId == 105) {
                // Bit 512 of the clock toggles every 512 ms, giving the blink. The prompt is drawn
                // twice one pixel apart, with the offset copy first.
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClipRect(0, 0, 240, 320);
                    drawText(122, 0, lookupString(40), 121, 299, 3);
                    drawText(122, 2, lookupString(40), 120, 298, 3);
                }
            }
            return;
        }
        if (screenId == 102) {
            if (dialogOpen2 || exitRequested3) {
                Animation.drawLayer(screenGraphics, 0, 0, 0);
                Actor.drawAll(false);
                Animation.drawLayer(screenGraphics, 0, 0, 2);
                Actor.drawLayer(3, false);
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 178, 120, 262, 0);
                if (!exitRequested3 && dialogOpen2) {
                    drawText(122, 0, new StringBuffer().append(lookupString(122)).append("  ").append(ScoreScreen.points).toString(), 120, 224, 17);
                    drawText(122, 1, lookupString(287 + ScoreScreen.levelIndex), 120, 238, 17);
                    String s = lookupString(206);
                    spriteSheets[122].setStyle(0);
                    spriteSheets[122].drawWrappedText(screenGraphics, s, spriteSheets[122].wrapText(s, 230, 0), 120, 253, 0, 1000, 17);
                } else if (exitRequested3) {
                    titleText = lookupString(2050);
                    titleText = replaceMarker(titleText, "5");
                    textWidths = spriteSheets[122].wrapText(titleText, 210, 0);
                    spriteSheets[122].setStyle(1);
                    j2 = spriteSheets[122].getLineSpacing();
                    spriteSheets[122].setLineSpacing(j2);
                    spriteSheets[122].drawWrappedText(screenGraphics, titleText, textWidths, 120, 246, 0, 999, 3);
                    spriteSheets[122].setLineSpacing(j2);
                }
                // The cursor uses 8 fractional bits. The addition binds before the shift, so
                // cameraX3 = 0 gives 117 << 8 = 29952.
                StoryScene.cursor.fixedX = cameraX3 + 117 << 8;
                StoryScene.cursor.fixedY = cameraY3 + 285 << 8;
                StoryScene.cursor.update();
                // The pressed frame 17 shows while the top-left 50x40 area is held; otherwise
                // frame 16 shows.
                if (Actor.isPointerPressed(0, 0, 50, 40)) {
                    spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
                } else {
                    spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
                }
                if (backButton != null && bossPhase)
                    backButton.draw();
            } else {
                ScoreScreen.draw();
            }
        } else if (screenId == 107) {
            if (spriteSheets[0] != null)
                spriteSheets[0].drawFrame(screenGraphics, 143, 0, 0, 0);
            if (dialogOpen2 || exitRequested3) {
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 178, 120, 160, 0);
                if (!exitRequested3 && dialogOpen2) {
                    drawText(122, 0, new StringBuffer().append(lookupString(122)).append("  ").append(ScoreScreen.points).toString(), 120, 130, 17);
                    drawText(122, 1, lookupString(287 + ScoreScreen.levelIndex), 120, 148, 17);
                    drawText(122, 0, lookupString(206), 120, 166, 17);
                } else if (exitRequested3) {
                    titleText = lookupString(2050);
                    titleText = replaceMarker(titleText, "5");
                    textWidths = spriteSheets[122].wrapText(titleText, 210, 0);
                    spriteSheets[122].setStyle(1);
                    spriteSheets[122].drawWrappedText(screenGraphics, titleText, textWidths, 120, 153, 0, 999, 3);
                }
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClipRect(0, 0, 240, 320);
                    drawText(122, 1, lookupString(40), 120, 298, 3);
                }
            } else {
                if (spriteSheets[0] != null)
                    spriteSheets[0].drawFrame(screenGraphics, 147, 120, 0, 0);
                if (!hasPendingLoad) {
                    int key = findFirstReleasedKey();
                    drawBanner(85, 0);
                    if (idleTicks == 0) {
                        drawText(121, 0, lookupString(418), 120, 160, 17);
                    } else {
                        // Rows for the previous, current and next entry are drawn at y 95, 145 and
                        // 195.
                        for (int level = -1; level < 2; level++) {
                            // With menuMax 0 only the middle row is drawn. With menuMax 1, one
                            // neighbour row is hidden depending on cursorSide.
                            if (menuMax == 0 && level != 0 || menuMax == 1 && (cursorSide && level == 1 || !cursorSide && level == -1))
                                continue;
                            spriteSheets[0].drawFrame(screenGraphics, level != 0 ? 148 : 149, 14, 95 + (level + 1) * 50, 0);
                            // Adding menuMax + 1 keeps the index non-negative before the modulo.
                            // With 4 entries (menuMax 3) and firstSlot 0, the row above wraps to
                            // (0 - 1 + 4) % 4 = 3. Shown numbers are levelNumbers + 1, so stored
                            // values are zero-based.
                            drawText(122, level != 0 ? 2 : 3, lookupString(287 + levelNumbers[(firstSlot + level + (menuMax + 1)) % (menuMax + 1)]), 131, 103 + (level + 1) * 50, 17);
                            drawText(123, level != 0 ? 0 : 2, new StringBuffer().append("").append(levelNumbers[(firstSlot + level + (menuMax + 1)) % (menuMax + 1)] + 1).toString(), 29, 108 + (level + 1) * 50, 17);
                        }

                    }
                    if (idleTicks != 0)
                        drawText(123, 0, lookupString(0), 7, 313, 36);
                    drawText(123, 0, lookupString(2), 233, 313, 40);
                    if (bossEnraged) {
                        activeItem.setPosition(192, 280);
                        activeItem.draw();
                    }
                    if (menuMax > 0 && (menuMax >= 2 || cursorSide)) {
                        if (godMode && imageLogo != null)
                            imageLogo.draw();
                        else if (key == 8 || key == 1 || (hasLeftArrow || dragActive) && activeEntry != null && activeEntry.type == 203)
                            spriteSheets[119].drawFrame(screenGraphics, 3, 120, 70, 0);
                        else
                            hintPanel.draw();
                    }
                    if (menuMax > 0 && (menuMax >= 2 || !cursorSide)) {
                        if (downArrowShown && iconSprite != null)
                            iconSprite.draw();
                        else if (key == 14 || key == 2 || (hasLeftArrow || dragActive) && activeEntry != null && activeEntry.type == 204)
                            spriteSheets[119].drawFrame(screenGraphics, 5, 120, 260, 0);
                        else
                            backLayer.draw();
                    }
                } else {
                    // j is one-based, so every table lookup below uses j - 1.
                    int j = levelNumbers[firstSlot] + 1;
                    spriteSheets[0].drawFrame(screenGraphics, 148, 14, 60, 0);
                    drawText(122, 2, lookupString(j + 287 - 1), 132, 68, 17);
                    drawText(123, 0, new StringBuffer().append("").append(j).toString(), 29, 71, 17);
                    if (!blinkPhase) {
                        spriteSheets[0].drawFrame(screenGraphics, 150, 65, 190, 0);
                        spriteSheets[0].drawFrame(screenGraphics, (System.currentTimeMillis() & 512L) != 0L ? 153 : 152, 130, 190, 0);
                    } else {
                        spriteSheets[0].drawFrame(screenGraphics, (System.currentTimeMillis() & 512L) != 0L ? 151 : 150, 65, 190, 0);
                        spriteSheets[0].drawFrame(screenGraphics, 152, 130, 190, 0);
                    }
                    drawText(123, 0, lookupString(0), 7, 313, 36);
                    if (cancelVisible)
                        cancelButton.draw();
                    int lvFlags = levelData[j - 1][7];
                    // Each level owns 12 strings from 4097, so j = 2 reads string 4109. This
                    // string must hold an integer, or parseInt throws.
                    i = Integer.parseInt(lookupString(4097 + (j - 1) * 12));
                    j2 = spriteSheets[123].getLineHeight();
                    drawText(123, 0, new StringBuffer().append(new StringBuffer().append(lookupString(204)).append(" ").toString()).append(i).toString(), 120, 160 + j2, 3);
                    // The flag picks every second string from 106. For example, lvFlags 1 gives
                    // 108.
                    drawText(123, 0, lookupString(106 + (lvFlags << 1)), 120, 160 - j2, 3);
                }
            }
            if (Actor.isPointerPressed(0, 0, 50, 40)) {
                spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
            } else if (screenId != 107) {
                spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
            }
            if (backButton != null && bossPhase)
                backButton.draw();
        } else {
            Animation.drawLayer(screenGraphics, 0, 0, 0);
            Actor.drawAll(false);
            Animation.drawLayer(screenGraphics, 0, 0, 2);
            Actor.drawLayer(3, false);
            if (screenId == 101) {
                buttonSelected.update();
                if (buttonSelected.animation.isFinished())
                    buttonSelected.setState(4);
            }
            if (!fadeOut || screenId == 103) {
                spriteSheets[0].drawFrame(screenGraphics, 99, 165, 62, 0);
                if (Actor.isPointerPressed(350, 0, 50, 45) || Actor.isPointerReleased(350, 0, 50, 45)) {
                    spriteSheets[0].drawFrame(screenGraphics, 46, 199, 320, 0);
                } else if (StoryScene.paused) {
                    spriteSheets[0].drawFrame(screenGraphics, 32, 199, 320, 0);
                } else if (elapsedTime > 60000) {
                    elapsedTime = frameDelta;
                } else if (!flagGroup) {
                    if (StoryScene.sceneState == 1 || cinematicRunning) {
                        if (screenId != 103)
                            spriteSheets[0].drawFrame(screenGraphics, 197, 120, 320, 0);
                    } else {
                        spriteSheets[0].drawFrame(screenGraphics, 31, 227, 307, 0);
                    }
                }
                if (fontLoaded)
                    drawText(122, 2, lookupString(drawPhase), 79, 6, 20);
            }
            // Screen 103 advances its scene from inside the draw pass.
            if (screenId == 103)
                StoryScene.updateScene();
            if (screenId == 103 || StoryScene.paused) {
                if (!flagGroup)
                    spriteSheets[0].drawFrame(screenGraphics, 196, 120, 320, 0);
            } else if (!flagGroup) {
                spriteSheets[0].drawFrame(screenGraphics, 93, 120, 320, 0);
            }
            if (combo == 202 || combo == 200) {
                fillCacheColor(fadeAlpha << 24 | animFrame2);
                fillClippedArea(screenGraphics, 0, 0, 240, 320);
            }
            if (screenId == 101)
                Actor.drawLayer(4, false);
            StoryScene.drawMenu();
            if (fadeOut && screenId == 101) {
                if (fadeStarted) {
                    fillCacheColor(fadeAlpha << 24);
                    fillClippedArea(screenGraphics, 0, 30, 240, 260);
                    if (StoryScene.heldPiece == 0) {
                        // The step is integer 255 / fadeSteps, so fadeSteps must not be 0 once the
                        // fade runs. With fadeSteps 10 the step is 25: alpha reaches 250 after 10
                        // frames and is clamped to 255 on the 11th. That clamp is what lets the ==
                        // 255 test fire.
                        fadeAlpha += 255 / fadeSteps;
                        if (fadeAlpha > 255)
                            fadeAlpha = 255;
                        if (fadeAlpha == 255)
                            StoryScene.heldPiece = 1;
                    } else {
                        fadeAlpha -= 255 / fadeSteps;
                        if (fadeAlpha < 0)
                            fadeAlpha = 0;
                        if (fadeAlpha == 0)
                            fadeStarted = false;
                    }
                }
                // The overlay covers only y 30..290. These black bands cover the top and bottom 30
                // pixels outside it.
                screenGraphics.setColor(0);
                fillBottomBand(0, 0, 240, 30);
                fillBottomBand(0, 290, 240, 30);
                spriteSheets[0].drawFrame(screenGraphics, 196, 120, 320, 0);
                spriteSheets[0].drawFrame(screenGraphics, 197, 120, 320, 0);
            }
            if (Actor.isPointerPressed(0, 0, 50, 40)) {
                spriteSheets[0].drawFrame(screenGraphics, 17, 0, 320, 0);
            } else if (!flagGroup) {
                spriteSheets[0].drawFrame(screenGraphics, 16, 0, 320, 0);
            }
            if (backButton != null && bossPhase)
                backButton.draw();
        }
    }

    // Draws the banner sprite at the top with the given string centered on it.
    private static void drawBanner(int i, int j) {
        // Half the frame width is subtracted so the banner centres on x = 120, the middle of the
        // 240-pixel-wide area.
        int pwidth = spriteSheets[0].getFrameWidth(162) >> 1;
        int k = spriteSheets[0].getFrameHeight(162);
        spriteSheets[0].drawFrame(screenGraphics, 162, 120 - pwidth, 0, 0);
        spriteSheets[123].drawString(screenGraphics, lookupString(i), 120, 0 + (k >> 1), 17);
    }

    public static Graphics screenGraphics = null;
    private static int frameCounter;
    public static int elapsedTime;
    private static Animation hintPanel;
    private static Animation backLayer;
    public static Animation actionButton;
    public static Animation activeItem;
    public static Animation focusSprite;
    public static Animation cancelButton;
    public static Animation backButton;
    public static Animation imageLogo;
    public static Animation iconSprite;
    public static Animation currentScreen;
    public static int bestLevel;
    public static int cameraY2;
    /**
     * When false, setScreen does nothing and isBusy and isLoadingActive always return false.
     */
    private static boolean hasSaveSlot;
    public static int menuIndex;
    private static int lastSceneIndex;
    static int fadeAlpha;
    static int animFrame2;
    static boolean fontLoaded;
    static int drawPhase;
    static boolean flagGroup;
    static boolean hasPendingLoad;
    private static boolean blinkPhase;
    static boolean dialogOpen2;
    static boolean exitRequested3;
    static int idleTicks;
    private static int[] levelNumbers;
    private static int firstSlot;
    private static int menuMax;
    private static boolean cursorSide;
    public static int screenId;
    public static int combo;
    public static boolean cinematicRunning;
    private static boolean fadeOut;
    private static boolean fadeStarted;
    private static int fadeSteps;
    public static int cameraX3;
    public static int cameraY3;
    public static int frameCount;
    public static boolean hasLeftArrow;
    public static boolean dragActive;
    public static boolean bossEnraged;
    public static boolean bossPhase;
    public static boolean cancelVisible;
    public static boolean godMode;
    public static boolean downArrowShown;
    static Event activeEntry;
    public static SpriteSheet spriteSheets[];
    public static Actor buttonSelected;
    public static String titleText;
    public static short textWidths[];
    static int frameDelta;
}
