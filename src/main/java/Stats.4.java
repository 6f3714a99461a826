/*
 * Paints one frame of the current level. paintScreen picks a branch by levelKind and draws that
 * screen's board or widgets. It then always draws the optional overlay, the title bar with the
 * level title, and the hint and skip buttons on top. Several branches keep static artwork in an
 * offscreen image: they draw it once while firstFrame is set, clear the flag, then on every frame
 * switch GameCanvas.graphics to the stored graphics field and blit the image at the origin. All
 * state is static and shared with GameCanvas (pointer, key and touched-button state, sprites) and
 * with the LevelData tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the board, HUD and title bar for every screen kind
final class Stats implements LevelData {
    /**
     * Chooses the branch of paintScreen. Values with no case (0, 20, 26, 30 and anything above 34)
     * draw only the shared overlay, title and buttons.
     */
    private static int levelKind;
    /**
     * Indexes LevelData.levelTable and picks the title text id 4100 + level * 12. It also selects
     * per-level positions and text in screen kinds 1 and 3.
     */
    public static int level;
    private static int stateTimer;
    private static boolean canJump;
    private static boolean canMove;
    private static int titleFrameOffset;
    /**
     * Shared by several screen kinds with different meanings. Kind 2 walks it as a linked list
     * starting at index 7, kind 3 uses the first entryCount entries as menu items, kind 4 uses
     * entries 0 to 2 as slots, and kind 10 moves the entry at heldPiece.
     */
    private static Piece[] pieces;
    public static Animator skipButtonAnimator;
    private static Animator hintButtonAnimator;
    private static boolean hintButtonAnimating;
    public static boolean skipButtonAnimating;
    private static boolean showOverlay;
    private static boolean showHintButton;
    private static boolean showSkipButton;

    // Offscreen buffer
    private static Image background;
    /**
     * The target GameCanvas.graphics is switched to just before the background image is blitted.
     * After a paint of a buffered screen kind, GameCanvas.graphics keeps pointing to it, and the
     * shared title and buttons are drawn through it.
     */
    private static Graphics graphics;

    // Set when the buffer has to be repainted
    public static boolean firstFrame = true;
    private static int itemCount;
    private static int bossHp;
    private static int elapsed;
    private static int bounceTime;
    private static int boostTime;
    private static int arrowCount;
    private static boolean skipUnlocked;

    // Scrolling title text
    private static int titleScrollX;
    private static int titleY;
    private static int titleScrollDelay;

    /**
     * Shown only when scoreFormat is 0 and scoreDisplay is non-zero, and only its last six decimal
     * digits appear.
     */
    private static int score;
    /**
     * Needs at least four entries when scoreFormat is 1. Each value is added to frame 10 of the
     * digit sprite.
     */
    private static int[] timeDigits;
    private static int healthMax;
    private static int scoreDisplay;
    /**
     * Any non-zero value hides the skip button and stops pointer hover from lighting options on
     * menu page 2.
     */
    public static int inputBlocked;
    private static int extraLives;
    private static int scoreFormat;
    private static Animator panelAnimator;
    /**
     * Under key navigation, 0 lights frame 12 and 1 to 9 light frame 2 plus the value. Other
     * values light nothing.
     */
    private static int keySelection;
    /**
     * Picks the frame of a kind 7 piece: 0, 1 and 2 give 43, 41 and 45. Any other value leaves the
     * frame at its base of 0.
     */
    private static int specialPieceState;
    private static int frameIndex;
    /**
     * Index of the dragged board piece, or -1 when none is dragged.
     */
    private static int draggedPiece;
    /**
     * Index of the highlighted board piece, or -1 when none is highlighted.
     */
    private static int highlightedPiece;
    private static int dragX;
    private static int dragY;
    private static int menuPage;
    private static int selectedItem;
    private static int entryCount;
    private static int bulletCount;
    private static int[] fillAmounts;
    private static int[] capacities;
    /**
     * Slot 0 to 2 whose animator is running in screen kind 4, or -1. That slot's fill level and
     * amount text are not drawn while it runs.
     */
    private static int animatingPiece;
    private static int moveCount;
    private static int exitCode;
    private static int caretY2;
    private static int timeTotal;
    private static int showX;
    private static int timeUsed;
    private static boolean counterChanged;
    private static boolean showCompleteMessage;
    private static int listBottom;
    private static int cursorX2;
    private static int extraY;
    private static int animTick;
    private static int cursorY2;
    private static int lastIndex;
    private static int arrowTimer;
    private static int chosenIndex;
    /**
     * -1 when nothing is held in screen kind 10.
     */
    private static int heldPiece;
    /**
     * Each row holds an x and a y. The row at markerCount - 1 is where the newest marker is drawn.
     */
    private static int[][] markerPositions;
    private static int markerCount;
    private static int roundIndex;
    private static int shownRound;
    private static boolean showPrompt;

    /**
     * Draws the whole frame into GameCanvas.graphics. The screen-kind branch comes first so that
     * the overlay, title bar and buttons painted afterwards always appear above it.
     */
    private static void paintScreen() {
        switch (levelKind) {
            case 1:
                {
                    // Defaults used when the level has no case below: sprite 116 frame 0 at (112,
                    // 202). Level 41, for example, only changes the frame to 26 and keeps this
                    // position.
                    int x = 112;
                    int y = 202;
                    int frame = 0;
                    // The flag is cleared before drawing, so later frames skip straight to the
                    // blit.
                    if (firstFrame) {
                        firstFrame = false;
                        GameCanvas.sprites[78].draw(GameCanvas.graphics, 2, 285, 75, 0);
                        switch (level) {
                            case 0:
                                x = 112;
                                // Level 0 draws an extra sprite at the default spot, then moves
                                // the sprite 116 drawing up to y 187.
                                GameCanvas.sprites[76].draw(GameCanvas.graphics, 0, 112, 202, 0);
                                y = 187;
                                break;
                            case 4:
                                x = 15;
                                y = 67;
                                frame = 16;
                                break;
                            case 9:
                                x = 112;
                                y = 232;
                                frame = 16;
                                break;
                            case 14:
                                frame = 0;
                                x = 112;
                                y = 202;
                                break;
                            case 16:
                                x = 112;
                                y = 202;
                                break;
                            case 18:
                                x = 67;
                                y = 90;
                                frame = 0;
                                break;
                            case 20:
                                x = 112;
                                y = 187;
                                break;
                            case 23:
                                x = 37;
                                y = 127;
                                break;
                            case 34:
                                x = 37;
                                y = 127;
                                break;
                            case 37:
                                frame = 25;
                                x = 37;
                                y = 112;
                                break;
                            case 41:
                                frame = 26;
                                break;
                            case 48:
                                frame = 5;
                                x = 52;
                                y = 165;
                                break;
                            case 50:
                                x = 157;
                                y = 232;
                                frame = 2;
                                break;
                            default:
                                break;
                        }
                        // Skipped when sprites[116] is null.
                        if (GameCanvas.sprites[116] != null) {
                            GameCanvas.sprites[116].draw(GameCanvas.graphics, frame, x, y, 0);
                        }
                    }
                    (GameCanvas.graphics = graphics).drawImage(background, 0, 0, 0);
                    // Highlighting happens under key navigation, or when a pressed or dragged
                    // pointer is on a button with id 0 to 9. Because && binds tighter than ||, the
                    // key navigation flag alone is enough.
                    if ((GameCanvas.pointerPressed || GameCanvas.pointerDragged) && GameCanvas.touchedButton != null && GameCanvas.touchedButton.id >= 0 && GameCanvas.touchedButton.id < 10 && !GameCanvas.keyNavigation || GameCanvas.keyNavigation) {
                        // The palette is put back to 0 right after this block, so later sprite 78
                        // draws are unlit.
                        GameCanvas.sprites[78].setPalette(1);
                        if (GameCanvas.keyNavigation) {
                            // Selection 0 maps to frame 12, and selections 1 to 9 map to frames 3
                            // to 11. For example, selection 4 gives frame 6.
                            if (keySelection == 0) {
                                GameCanvas.sprites[78].draw(GameCanvas.graphics, 12, 285, 75, 0);
                            } else if (keySelection > 0 && keySelection < 10) {
                                GameCanvas.sprites[78].draw(GameCanvas.graphics, 2 + keySelection, 285, 75, 0);
                            }
                        } else if (GameCanvas.touchedButton.id == 0) {
                            GameCanvas.sprites[78].draw(GameCanvas.graphics, 12, 285, 75, 0);
                        } else if (GameCanvas.touchedButton.id < 10) {
                            GameCanvas.sprites[78].draw(GameCanvas.graphics, 2 + GameCanvas.touchedButton.id, 285, 75, 0);
                        }
                    }
                    GameCanvas.sprites[78].setPalette(0);
                    // Button 304 shows its pressed frame 1 only while the pointer is down or
                    // dragging on it, and frame 0 otherwise.
                    if (!GameCanvas.pointerPressed && !GameCanvas.pointerDragged || GameCanvas.touchedButton == null || GameCanvas.touchedButton.id != 304) {
                        GameCanvas.sprites[78].draw(GameCanvas.graphics, 0, 489, 102, 0);
                    } else {
                        GameCanvas.sprites[78].draw(GameCanvas.graphics, 1, 489, 102, 0);
                    }
                    // panelAnimator is stepped both before and after the number is drawn, so it
                    // advances twice per paint in this screen kind.
                    panelAnimator.advance();
                    switch (scoreFormat) {
                        case 0:
                            // Six-digit number without leading zeros
                            if (scoreDisplay != 0) {
                                // Digits are placed 28 px apart from x 329 to 469 as frame 10 plus
                                // the digit, each only when the score reaches that many digits.
                                // For 345 the first three checks fail, then 3, 4 and 5 are drawn
                                // at 413, 441 and 469.
                                if (score / 100000 != 0) {
                                    GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 1000000 / 100000, 329, 108, 24);
                                }
                                if (score / 100000 != 0 || score / 10000 != 0) {
                                    GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 100000 / 10000, 357, 108, 24);
                                }
                                if (score / 10000 != 0 || score / 1000 != 0) {
                                    GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 10000 / 1000, 385, 108, 24);
                                }
                                if (score / 1000 != 0 || score / 100 != 0) {
                                    GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 1000 / 100, 413, 108, 24);
                                }
                                if (score / 100 != 0 || score / 10 != 0) {
                                    GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 100 / 10, 441, 108, 24);
                                }
                                GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + score % 10, 469, 108, 24);
                            }
                            break;
                        case 1:
                            // Four digits split by a separator
                            GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + timeDigits[0], 345, 108, 24);
                            GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + timeDigits[1], 375, 108, 24);
                            GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + timeDigits[2], 435, 108, 24);
                            GameCanvas.sprites[79].draw(GameCanvas.graphics, 10 + timeDigits[3], 465, 108, 24);
                            // The separator is frame 22 at x 405, midway between the second digit
                            // at 375 and the third at 435.
                            GameCanvas.sprites[79].draw(GameCanvas.graphics, 22, 405, 108, 24);
                            break;
                        default:
                            break;
                    }
                    panelAnimator.advance();
                    break;
                }
            case 2:
                {
                    // The board list head is always index 7. Each step follows next.index until
                    // next is null, so the list must end and never loop back on itself.
                    int pieceIndex = 7;
                    if (firstFrame) {
                        firstFrame = false;
                        GameCanvas.sprites[76].draw(GameCanvas.graphics, 80, 640, 66, 0);
                        GameCanvas.sprites[76].draw(GameCanvas.graphics, 77, 508, 67, 0);
                        // Paint all pieces except the dragged and highlighted ones into the buffer
                        while (pieceIndex != -1) {
                            int offsetY = 66;
                            int offsetX = 63;
                            int piece = pieceIndex;
                            int frame = 0;
                            pieces[piece].animator.sprite.setPalette(0);
                            // Base frame per kind, unselected or selected: kinds 1 and 2 use 16 or
                            // 65, kinds 4 and 5 use 32 or 81, kind 0 uses 24 or 73, kind 3 uses 0
                            // or 49, and kind 6 uses 8 or 57; other kinds stay at 0. In this pass
                            // a highlighted piece counts as selected only while the pointer is not
                            // dragged.
                            if (pieces[piece].kind != 1 && pieces[piece].kind != 2) {
                                if (pieces[piece].kind != 4 && pieces[piece].kind != 5) {
                                    if (pieces[piece].kind == 0) {
                                        frame = piece != draggedPiece && (piece != highlightedPiece || GameCanvas.pointerDragged) ? 24 : 73;
                                    } else if (pieces[piece].kind == 3) {
                                        frame = piece != draggedPiece && (piece != highlightedPiece || GameCanvas.pointerDragged) ? 0 : 49;
                                    } else if (pieces[piece].kind == 6) {
                                        frame = piece != draggedPiece && (piece != highlightedPiece || GameCanvas.pointerDragged) ? 8 : 57;
                                    } else if (pieces[piece].kind == 7) {
                                        // Kind 7 ignores selection. It switches to palette 1 and
                                        // takes its frame from specialPieceState; the palette goes
                                        // back to 0 at the start of the next piece.
                                        pieces[piece].animator.sprite.setPalette(1);
                                        if (specialPieceState == 0) {
                                            frame = 43;
                                        } else if (specialPieceState == 1) {
                                            frame = 41;
                                        } else if (specialPieceState == 2) {
                                            frame = 45;
                                        }
                                    }
                                } else {
                                    frame = piece != draggedPiece && (piece != highlightedPiece || GameCanvas.pointerDragged) ? 32 : 81;
                                }
                            } else {
                                frame = piece != draggedPiece && (piece != highlightedPiece || GameCanvas.pointerDragged) ? 16 : 65;
                            }
                            // One frame per 45-degree rotation step
                            switch (pieces[piece].angle) {
                                case 45:
                                    frame++;
                                    break;
                                case 90:
                                    frame += 2;
                                    break;
                                case 135:
                                    frame += 3;
                                    break;
                                case 180:
                                    frame += 4;
                                    break;
                                case 225:
                                    frame += 5;
                                    break;
                                case 270:
                                    frame += 6;
                                    break;
                                case 315:
                                    frame += 7;
                                    break;
                                // Angle 0, and any angle that is not one of the listed multiples
                                // of 45, keeps the base frame. For example, a kind 3 piece at 135
                                // gets frame 3, or 52 when selected.
                                default:
                                    break;
                            }
                            // Dragged and highlighted pieces are left out of the buffer. The
                            // buffer is only rebuilt while firstFrame is set, so firstFrame has to
                            // be set again whenever draggedPiece or highlightedPiece changes for
                            // the buffer to match.
                            if (draggedPiece != piece && highlightedPiece != piece) {
                                pieces[piece].animator.sprite.draw(GameCanvas.graphics, frame, 63 + pieces[piece].x, 66 + pieces[piece].y, 0);
                            }
                            // pieceIndex still equals piece here, so this advances to the next
                            // node.
                            if (pieces[pieceIndex].next != null) {
                                pieceIndex = pieces[pieceIndex].next.index;
                                continue;
                            }
                            pieceIndex = -1;
                        }
                    }
                    (GameCanvas.graphics = graphics).drawImage(background, 0, 0, 0);
                    // Button 318 shows its pressed frame only while the pointer is down on it and
                    // some piece is highlighted.
                    if (GameCanvas.pointerPressed && GameCanvas.touchedButton != null && GameCanvas.touchedButton.id == 318 && highlightedPiece != -1) {
                        GameCanvas.sprites[76].draw(GameCanvas.graphics, 79, 8, 67, 0);
                    } else {
                        GameCanvas.sprites[76].draw(GameCanvas.graphics, 78, 8, 67, 0);
                    }
                    // Dragged and highlighted pieces are drawn on top every frame
                    int pieceIndex2 = 7;
                    // Same walk and frame rules as the buffer pass, except that a highlighted
                    // piece counts as selected even during a drag.
                    while (pieceIndex2 != -1) {
                        int offsetY = 66;
                        int offsetX = 63;
                        int piece = pieceIndex2;
                        int frame = 0;
                        pieces[piece].animator.sprite.setPalette(0);
                        if (pieces[piece].kind != 1 && pieces[piece].kind != 2) {
                            if (pieces[piece].kind != 4 && pieces[piece].kind != 5) {
                                if (pieces[piece].kind == 0) {
                                    frame = piece != draggedPiece && piece != highlightedPiece ? 24 : 73;
                                } else if (pieces[piece].kind == 3) {
                                    frame = piece != draggedPiece && piece != highlightedPiece ? 0 : 49;
                                } else if (pieces[piece].kind == 6) {
                                    frame = piece != draggedPiece && piece != highlightedPiece ? 8 : 57;
                                } else if (pieces[piece].kind == 7) {
                                    pieces[piece].animator.sprite.setPalette(1);
                                    if (specialPieceState == 0) {
                                        frame = 43;
                                    } else if (specialPieceState == 1) {
                                        frame = 41;
                                    } else if (specialPieceState == 2) {
                                        frame = 45;
                                    }
                                }
                            } else {
                                frame = piece != draggedPiece && piece != highlightedPiece ? 32 : 81;
                            }
                        } else {
                            frame = piece != draggedPiece && piece != highlightedPiece ? 16 : 65;
                        }
                        switch (pieces[piece].angle) {
                            case 45:
                                frame++;
                                break;
                            case 90:
                                frame += 2;
                                break;
                            case 135:
                                frame += 3;
                                break;
                            case 180:
                                frame += 4;
                                break;
                            case 225:
                                frame += 5;
                                break;
                            case 270:
                                frame += 6;
                                break;
                            case 315:
                                frame += 7;
                                break;
                            default:
                                break;
                        }
                        // The dragged piece is lifted 30 px above its stored position and clamped
                        // to at least x 15 and y 22 before the 63, 66 offset is added. A piece
                        // stored at (5, 40) is drawn at (78, 88).
                        if (draggedPiece == piece) {
                            int drawX = pieces[draggedPiece].x;
                            int drawY = pieces[draggedPiece].y - 30;
                            if (drawX < 15) {
                                drawX = 15;
                            }
                            if (drawY < 22) {
                                drawY = 22;
                            }
                            pieces[draggedPiece].animator.sprite.draw(GameCanvas.graphics, frame, drawX + 63, drawY + 66, 0);
                        } else if (highlightedPiece == piece) {
                            pieces[piece].animator.sprite.draw(GameCanvas.graphics, frame, 63 + pieces[piece].x, 66 + pieces[piece].y, 0);
                        }
                        if (pieces[pieceIndex2].next != null) {
                            pieceIndex2 = pieces[pieceIndex2].next.index;
                            continue;
                        }
                        pieceIndex2 = -1;
                    }
                    // While something is dragged, sprite 76 frame 64 marks dragX, dragY, shifted
                    // by the same 63, 66 offset used for pieces.
                    if (draggedPiece != -1) {
                        GameCanvas.sprites[76].draw(GameCanvas.graphics, 64, dragX + 63, dragY + 66, 0);
                    }
                    break;
                }
            case 3:
                // Every layout reads positions from the first entryCount pieces, so pieces must
                // hold at least that many entries.
                switch (menuPage) {
                    case 0:
                        GameCanvas.sprites[84].draw(GameCanvas.graphics, 1, 225, 90, 0);
                        // Each entry draws frame i + 2 sixty px left of its piece and frame 43 of
                        // sprite 76 at the piece. Only the selected entry's animator is stepped.
                        for (int i = 0; i < entryCount; i++) {
                            GameCanvas.sprites[84].draw(GameCanvas.graphics, i + 2, pieces[i].x - 30 - 30, pieces[i].y, 0);
                            GameCanvas.sprites[76].draw(GameCanvas.graphics, 43, pieces[i].x, pieces[i].y, 0);
                            if (i == selectedItem) {
                                pieces[i].animator.advance();
                            }
                        }
                        break;
                    case 1:
                        // Level 24 has its own layout, with a caption under each entry from text
                        // id 4740 + i. The selected entry gets palette 1 and drawLabel second
                        // argument 2; the others get palette 0 and argument 0.
                        if (level == 24) {
                            for (int i = 0; i < entryCount; i++) {
                                if (i == selectedItem) {
                                    GameCanvas.sprites[84].setPalette(1);
                                } else {
                                    GameCanvas.sprites[84].setPalette(0);
                                }
                                GameCanvas.sprites[84].draw(GameCanvas.graphics, 0, pieces[i].x, pieces[i].y, 0);
                                GameCanvas.sprites[84].draw(GameCanvas.graphics, 1, pieces[i].x - 30, pieces[i].y + 112, 0);
                                if (i == selectedItem) {
                                    pieces[i].animator.advance();
                                }
                                if (selectedItem == i) {
                                    GameCanvas.drawLabel(123, 2, GameCanvas.getLocalizedText(i + 4740), pieces[i].x + 80 - 20, pieces[i].y + 30 + 115, 3);
                                } else {
                                    GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(i + 4740), pieces[i].x + 80 - 20, pieces[i].y + 30 + 115, 3);
                                }
                            }
                            break;
                        }
                        // Other levels draw frame i + 1 per entry, with palette 1 only for the
                        // selected one.
                        for (int i = 0; i < entryCount; i++) {
                            if (i == selectedItem) {
                                GameCanvas.sprites[84].setPalette(1);
                            } else {
                                GameCanvas.sprites[84].setPalette(0);
                            }
                            GameCanvas.sprites[84].draw(GameCanvas.graphics, i + 1, pieces[i].x, pieces[i].y, 0);
                            if (i == selectedItem) {
                                pieces[i].animator.advance();
                            }
                        }
                        break;
                    case 2:
                        {
                            // First text id of the option list for this level
                            int textBase;
                            // Level 10 and every unlisted level share 4736. For level 43, the
                            // third option (i = 2) reads text 4755.
                            if (level == 38) {
                                textBase = 4732;
                            } else if (level != 10) {
                                if (level == 21) {
                                    textBase = 4743;
                                } else if (level == 43) {
                                    textBase = 4753;
                                } else if (level == 46) {
                                    textBase = 4746;
                                } else if (level == 47) {
                                    textBase = 4750;
                                } else {
                                    textBase = 4736;
                                }
                            } else {
                                textBase = 4736;
                            }
                            for (int i = 0; i < entryCount; i++) {
                                // An option shows lit frame 88 with drawLabel second argument 0
                                // when it is selected, or when input is not blocked and the
                                // pointer is inside a 215 by 60 box starting 5 px left of it.
                                // Other options use frame 87 and argument 2.
                                if (selectedItem != i && (!Piece.isPointerIn(pieces[i].x - 5, pieces[i].y, 215, 60) || inputBlocked != 0)) {
                                    GameCanvas.sprites[76].draw(GameCanvas.graphics, 87, pieces[i].x, pieces[i].y, 0);
                                    GameCanvas.drawLabel(123, 2, GameCanvas.getLocalizedText(textBase + i), pieces[i].x + 110, pieces[i].y + 30, 3);
                                } else {
                                    GameCanvas.sprites[76].draw(GameCanvas.graphics, 88, pieces[i].x, pieces[i].y, 0);
                                    GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(textBase + i), pieces[i].x + 110, pieces[i].y + 30, 3);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 4:
                // Only the three slot bases go into the buffer, at each slot's x from
                // LevelData.slotPositions and y 252.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.sprites[83].draw(GameCanvas.graphics, 166, LevelData.slotPositions[0][0], 252, 0);
                    GameCanvas.sprites[83].draw(GameCanvas.graphics, 166, LevelData.slotPositions[1][0], 252, 0);
                    GameCanvas.sprites[83].draw(GameCanvas.graphics, 166, LevelData.slotPositions[2][0], 252, 0);
                }
                (GameCanvas.graphics = graphics).drawImage(background, 0, 0, 0);
                // The running slot animation is stepped once per paint and reset to -1 on the
                // frame it reports finished. That slot is therefore drawn normally again in the
                // same paint.
                if (animatingPiece != -1) {
                    pieces[animatingPiece].animator.advance();
                    if (pieces[animatingPiece].animator.isFinished()) {
                        animatingPiece = -1;
                    }
                }
                // Each slot not being animated draws its fill level from capacity - 1 and its
                // current amount, then the amount as text. The text offset is 0, 18 or 36 per
                // slot, plus 12 when the capacity is below 8, 5 or 3 respectively. For example,
                // slot 1 with capacity 4 places the text 30 px below its slot y.
                if (animatingPiece != 0) {
                    pieces[0].animator.sprite.drawLevel(GameCanvas.graphics, capacities[0] - 1, fillAmounts[0], LevelData.slotPositions[0][0], LevelData.slotPositions[0][1], 0);
                    GameCanvas.drawLabel(123, 0, new StringBuffer().append("").append(fillAmounts[0]).toString(), LevelData.slotPositions[0][0],
                            LevelData.slotPositions[0][1] + (capacities[0] < 8 ? 12 : 0), 17);
                }
                if (animatingPiece != 1) {
                    pieces[1].animator.sprite.drawLevel(GameCanvas.graphics, capacities[1] - 1, fillAmounts[1], LevelData.slotPositions[1][0], LevelData.slotPositions[1][1], 0);
                    GameCanvas.drawLabel(123, 0, new StringBuffer().append("").append(fillAmounts[1]).toString(), LevelData.slotPositions[1][0],
                            LevelData.slotPositions[1][1] + 18 + (capacities[1] < 5 ? 12 : 0), 17);
                }
                if (animatingPiece != 2) {
                    pieces[2].animator.sprite.drawLevel(GameCanvas.graphics, capacities[2] - 1, fillAmounts[2], LevelData.slotPositions[2][0], LevelData.slotPositions[2][1], 0);
                    GameCanvas.drawLabel(123, 0, new StringBuffer().append("").append(fillAmounts[2]).toString(), LevelData.slotPositions[2][0],
                            LevelData.slotPositions[2][1] + 36 + (capacities[2] < 3 ? 12 : 0), 17);
                }
                // Capacities are labelled as the number followed by L, all at y 282.
                GameCanvas.drawLabel(123, 0, new StringBuffer().append(capacities[0]).append("L").toString(), LevelData.slotPositions[0][0], 282, 17);
                GameCanvas.drawLabel(123, 0, new StringBuffer().append(capacities[1]).append("L").toString(), LevelData.slotPositions[1][0], 282, 17);
                GameCanvas.drawLabel(123, 0, new StringBuffer().append(capacities[2]).append("L").toString(), LevelData.slotPositions[2][0], 282, 17);
                // Move counter at (22, 67).
                drawCounter(moveCount, 140, 22, 67);
                break;
            case 5:
                // Remaining time is timeTotal minus timeUsed, and the difference is passed to
                // drawCounter as is.
                drawCounter(timeTotal - timeUsed, 138, 450, 75);
                drawTimerExtras();
                if (showCompleteMessage) {
                    GameCanvas.sprites[123].drawString(GameCanvas.graphics, GameCanvas.getLocalizedText(202), 320, 180, 3);
                }
                break;
            case 6:
                drawScreen6();
                break;
            case 7:
                drawScreen7();
                break;
            case 8:
                drawScreen8();
                break;
            case 9:
                drawScreen9();
                break;
            case 10:
                // Frame 8 goes at x 304 under three frame 9 slots at x 192, 304 and 416, then
                // drawSlotContents runs with 3, 4 and 5 at those same x positions.
                GameCanvas.sprites[96].draw(GameCanvas.graphics, 8, 304, 254, 0);
                GameCanvas.sprites[96].draw(GameCanvas.graphics, 9, 192, 254, 0);
                GameCanvas.sprites[96].draw(GameCanvas.graphics, 9, 304, 254, 0);
                GameCanvas.sprites[96].draw(GameCanvas.graphics, 9, 416, 254, 0);
                drawSlotContents(3, 192, 254);
                drawSlotContents(4, 304, 254);
                drawSlotContents(5, 416, 254);
                // The held piece follows the pointer, kept inside the play area
                if ((GameCanvas.pointerDragged || GameCanvas.pointerPressed) && heldPiece != -1) {
                    // Height and half width come from the frame numbered by the piece's index, the
                    // same frame it is drawn with.
                    int height = pieces[heldPiece].animator.sprite.frameHeight(0 + pieces[heldPiece].index);
                    int halfWidth = pieces[heldPiece].animator.sprite.frameWidth(0 + pieces[heldPiece].index) >> 1;
                    int x = GameCanvas.pointerX;
                    int y;
                    // The pointer position is clamped to y between height + 63 and 309, and x
                    // between halfWidth + 5 and 560 - halfWidth. Where bounds cross, the upper y
                    // bound and the lower x bound win because they are applied last. For a 40 by
                    // 30 frame with the pointer at (600, 50), the piece goes to (540, 93).
                    if ((y = GameCanvas.pointerY) < height + 63) {
                        y = height + 63;
                    }
                    if (y > 309) {
                        y = 309;
                    }
                    if (x > 560 - halfWidth) {
                        x = 560 - halfWidth;
                    }
                    if (x < halfWidth + 5) {
                        x = halfWidth + 5;
                    }
                    // Written back into the piece, so the clamped position stays after the pointer
                    // is released.
                    pieces[heldPiece].x = x;
                    pieces[heldPiece].y = y;
                    pieces[heldPiece].animator.sprite.draw(GameCanvas.graphics, 0 + pieces[heldPiece].index, pieces[heldPiece].x, pieces[heldPiece].y, 0);
                }
                // Item counter at (475, 67).
                drawCounter(itemCount, 140, 475, 67);
                break;
            case 11:
                drawScreen11();
                break;
            case 12:
                drawScreen12();
                break;
            case 13:
                drawScreen13();
                break;
            case 14:
                drawScreen14();
                break;
            case 15:
                drawScreen15();
                break;
            case 16:
                drawScreen16();
                break;
            case 17:
                drawScreen17();
                break;
            case 18:
                drawScreen18();
                break;
            case 19:
                drawScreen19();
                break;
            case 21:
                drawScreen21();
                break;
            case 22:
                drawScreen22();
                break;
            case 23:
                drawScreen23();
                break;
            case 24:
                drawScreen24();
                break;
            case 25:
                drawScreen25();
                break;
            case 27:
                drawScreen27();
                break;
            case 28:
                drawScreen28();
                break;
            case 29:
                drawScreen29();
                break;
            case 31:
                {
                    // The shown round is roundIndex + 1 until more than one marker exists, then
                    // roundIndex itself. With roundIndex 2 it shows 3 for zero or one marker, and
                    // 2 for three markers.
                    int round = roundIndex + 1;
                    if (markerCount > 1) {
                        round = roundIndex;
                    }
                    // counterChanged is raised on any paint where the round differs from the last
                    // one shown. This branch never clears it.
                    if (shownRound != round) {
                        counterChanged = true;
                        shownRound = round;
                    }
                    drawScreen31();
                    drawCounter(round, 138, 428, 82);
                    // The newest marker, from row markerCount - 1, is drawn with frame 2 of sprite
                    // 104. drawScreen31Markers is called only once there are two or more markers.
                    if (markerCount > 0) {
                        GameCanvas.sprites[104].draw(GameCanvas.graphics, 2, markerPositions[markerCount - 1][0], markerPositions[markerCount - 1][1], 0);
                    }
                    if (markerCount > 1) {
                        drawScreen31Markers();
                    }
                    // Uses the same text id 202 as the completion message of screen kind 5.
                    if (showPrompt) {
                        GameCanvas.drawLabel(123, 0, GameCanvas.getLocalizedText(202), 300, 225, 3);
                    }
                    break;
                }
            case 32:
                drawScreen32();
                break;
            case 33:
                drawScreen33();
                break;
            case 34:
                // The background part is drawn before the foreground part so the latter lands on
                // top.
                drawScreen34Background();
                drawScreen34Foreground();
                break;
            default:
                break;
        }
        // Everything from here runs for every levelKind, including kinds with no branch.
        if (showOverlay) {
            drawOverlay();
        }
        // The title bar frame is 72 plus titleFrameOffset.
        GameCanvas.sprites[76].draw(GameCanvas.graphics, 72 + titleFrameOffset, 0, 31, 0);
        // Level title: drawn centred when it fits in one line, otherwise scrolled through the clip area
        GameCanvas.titleText = GameCanvas.getLocalizedText(4100 + level * 12);
        GameCanvas.sprites[122].setPalette(2);
        // The title text id steps by 12 per level, so level 3 reads 4136. When the first value
        // returned by a layout 527 px wide is 1, the title is drawn still at x 340; otherwise it
        // scrolls.
        if ((GameCanvas.titleMetrics = GameCanvas.sprites[122].layoutText(GameCanvas.titleText, 527, 0))[0] == 1) {
            GameCanvas.sprites[122].drawText(GameCanvas.graphics, GameCanvas.titleText, GameCanvas.titleMetrics, 340, titleY, 0, 999, 3);
        } else {
            // Scrolling moves one px left per paint once titleScrollDelay exceeds 20.
            // titleScrollDelay is not changed in this method.
            if (titleScrollDelay > 20) {
                titleScrollX--;
            }
            // The title restarts at x 640 once titleScrollX falls below 113 - titleMetrics[2] -
            // 100. With titleMetrics[2] at 700, that happens below -687.
            if (titleScrollX < 113 - GameCanvas.titleMetrics[2] - 100) {
                titleScrollX = 640;
            }
            // The clip limits the scrolling text to the 527 by 51 strip starting at x 113.
            // Afterwards it is reset to the full 640 by 360 screen.
            GameCanvas.setClip(113, 30, 527, 51);
            GameCanvas.sprites[122].drawString(GameCanvas.graphics, GameCanvas.titleText, titleScrollX, titleY, 6);
            GameCanvas.setClip(0, 0, 640, 360);
        }
        if (showHintButton) {
            // Uses the same button id 304 as the button drawn at (489, 102) in screen kind 1, so
            // in that kind pressing it lights both.
            if (!GameCanvas.pointerPressed && !GameCanvas.pointerDragged || GameCanvas.touchedButton == null || GameCanvas.touchedButton.id != 304) {
                GameCanvas.sprites[76].draw(GameCanvas.graphics, 18, 315, 302, 0);
            } else {
                GameCanvas.sprites[76].draw(GameCanvas.graphics, 19, 315, 302, 0);
            }
            // The hint animator is stepped only while the button is shown, hintButtonAnimating is
            // set and the animator exists.
            if (hintButtonAnimating && hintButtonAnimator != null) {
                hintButtonAnimator.advance();
            }
        }
        // The skip button needs four conditions at once: no input block, showSkipButton,
        // skipUnlocked, and column 6 of the level's levelTable row equal to 0.
        if (inputBlocked == 0 && showSkipButton && LevelData.levelTable[level][6] == 0 && skipUnlocked) {
            // Frame 16 is shown while the pointer is down or dragging on button 303, frame 15
            // otherwise.
            if (!GameCanvas.pointerDragged && !GameCanvas.pointerPressed || GameCanvas.touchedButton == null || GameCanvas.touchedButton.id != 303) {
                GameCanvas.sprites[76].draw(GameCanvas.graphics, 15, 538, 302, 0);
            } else {
                GameCanvas.sprites[76].draw(GameCanvas.graphics, 16, 538, 302, 0);
            }
            if (skipButtonAnimating && skipButtonAnimator != null) {
                skipButtonAnimator.advance();
            }
        }
    }
}
