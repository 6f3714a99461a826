public final class SceneController {
   /**
    * The two portrait sprites. setupLine puts both at the same spot, and updateScene draws only
    * the one on the speaking side, so they never show at once. Their animators are rebuilt in
    * loadSceneScript and set to null in finishScene.
    */
   private static Sprite left = new Sprite();
   private static Sprite right = new Sprite();
   /**
    * Shared by several line types. setupLine reattaches it to a different image for each type, and
    * drawSlotCounter and drawPuzzleGrid move and redraw it once per item within a single frame.
    */
   static Sprite effectSprite = new Sprite();
   /**
    * Shows the continue mark for text lines and the picked item, card or completion effect in the
    * interactive screens. Positions are in 1/256 pixel units, as the << 8 on every assignment
    * shows.
    */
   static Sprite markerSprite = new Sprite();
   /**
    * Frames of the current cue. A and C are played on the left and right portraits. B and D, when
    * not -1, are follow-up loops that tickScene starts once the first animation finishes, after
    * which it resets them to -1.
    */
   private static int frameA;
   private static int frameB;
   private static int frameC;
   private static int frameD;
   /**
    * 0 gives one frame of plain background fill before the first tick switches to 1. 1 is the
    * running scene. 2 makes the next tickScene call finishScene. updateScene draws dialog only in
    * state 1.
    */
   private static int sceneState;
   /**
    * While true, tickScene only updates the portraits and waits for reference's transition to end
    * before it reads cues or input.
    */
   private static boolean playing;
   private static Sprite reference;
   /**
    * When true, the advance block at the end of tickScene ends the current line without paging
    * through the rest of its text. Every interactive line type clears it on each tick, so it only
    * matters for plain lines.
    */
   static boolean advanceRequested;
   /**
    * Bit i is set once item or slot i has been taken in the type 102 and 109 screens. setupLine
    * clears it for every line, so progress never carries over between lines.
    */
   private static int collectedMask;
   /**
    * Holds the id of the record on which the search loop in loadSceneScript stopped; finishScene
    * compares it with 1.
    */
   private static int dialogId;
   /**
    * Raw DIALOG bytes. Every multi-byte value in it is big-endian 16-bit, assembled as (high << 8)
    * + (low & 255).
    */
   private static byte[] scriptSpecs;
   /**
    * Three entries per line. [i*3] is the left speaker id (below 100), -1 for none, or a line type
    * from 100 to 113. [i*3+1] is the right speaker or, for types 106 and 107, the text id of a
    * title. [i*3+2] is the text id of the line itself.
    */
   static short[] sceneIds;
   /**
    * 1 means the left speaker talks. For type 107 lines the same byte instead tells which of the
    * three answer rows (1 to 3) counts as correct.
    */
   private static byte[] speakerSide;
   /**
    * 1 starts a shake in setupLine that updateScene keeps up until shakeTime passes 1000.
    */
   private static byte[] shakeFlags;
   private static byte[] lineParams;
   private static byte[] lineExtras;
   private static byte[] effectFlags;
   /**
    * For type 107 lines, the first of three consecutive text ids used as answer labels.
    */
   private static short[] choiceTextBase;
   /**
    * Index of the line being shown. Every per-line array is indexed by it, and sceneIds by total *
    * 3.
    */
   static int total;
   private static int lineCount;
   /**
    * Id of the sprite that started the scene; finishScene runs its action only when this is not
    * negative.
    */
   private static int triggerId;
   /**
    * Reveal counter passed to drawTextLine. setupLine starts it at 1000, updateScene adds 5 per
    * frame, and an advance key raises it to at least getDialogLength().
    */
   private static int clearTime;
   /**
    * Counts up to 3, one step per drawn frame, and is passed to drawTextLine for normal speech
    * lines. An advance while it is below 3 and text remains only sets it to 3 and uses up that key
    * press.
    */
   private static int skipMode;
   /**
    * Id of a second object (kind 53 or 98) whose animation or data finishScene changes. Values of
    * 0 or below do nothing.
    */
   private static int linkedId;
   static Sprite triggerSprite;
   /**
    * Makes the speaker-specific sound in setupLine play at most once per scene; loadSceneScript
    * clears it.
    */
   private static boolean musicChanged;
   /**
    * Time into the current line, summed from frameDelta and compared with the cue start times.
    */
   static int lineTime;
   /**
    * A negative boxX selects the portrait-and-name layout. Otherwise plain speech lines draw a
    * bubble at (boxX, boxY) with no portraits.
    */
   private static int boxX;
   private static int boxY;
   /**
    * One array per line with five shorts per cue; the field order is given at the cue check in
    * setupLine.
    */
   private static short[][] cueTable;
   private static int cueIndex;
   /**
    * Pixel offset added to several boxes. updateScene flips its sign every frame, so a value of 1
    * jitters between +1 and -1 until shakeTime passes 1000 and it is zeroed.
    */
   private static int shakeOffset;
   private static int shakeTime;
   // image index for each speaker id
   private static byte[] speakerImages = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19,
         6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
   /**
    * Copy of the text state taken when the pause menu opens during scene 103. updateScene copies
    * it back once the menu is closed and no operation is pending, then clears it.
    */
   static short[] savedTextOffsets = null;
   static String savedText = null;
   static int savedTextPos = 0;
   /**
    * While true, updateScene returns before drawing any dialog, and handleMenuInput closes the
    * menu on any tap outside the top-left corner.
    */
   static boolean menuVisible;
   /**
    * Result of a type 108 yes/no line. With choiceMode 1, finishScene runs the trigger's own
    * action only for yes, and the action named by data[18] for no.
    */
   static boolean choseYes;
   static short[] menuTextOffsets = null;
   static String menuText = null;
   static Sprite menuMarker = new Sprite();
   /**
    * Shared by types 107 and 108 and read by finishScene. For 107, 0 and 1 are the two pages, 2 a
    * correct answer, 3 a wrong one and 4 the last row. For 108, a pressed button (1 or 2) is
    * turned into 4 by updateScene.
    */
   static int choiceState;
   static int choiceMode;
   /**
    * Kind of each of the five type 102 items; it chooses the hit box size and the animation
    * played. Every entry here is 0, so all items use the 98x60 box.
    */
   private static byte[] itemKinds = {0, 0, 0, 0, 0};
   private static int selectedItem;
   /**
    * Type 102 phases: 0 intro, 1 collecting, 2 completion effect, 3 waiting for a tap to continue.
    */
   private static int collectState;
   /**
    * Type 104 phases: 0 closed, 1 opening animation, 2 choosing a region, 3 reading the region's
    * text.
    */
   private static byte mapState;
   /**
    * Rows 0 to 2 are the tappable regions of image 109, and row 3 is the area where the opening
    * drag must happen. Each row is x, y, width, height, moved from image-centred to screen
    * coordinates by adding 320 and 180.
    */
   private static int[][] mapRegions;
   /**
    * Bit i is set once region i has been read; visitedCount counts the same visits.
    */
   private static byte visitedMask;
   private static int visitedCount;
   /**
    * Type 105: 0 waits for a tap, 1 plays the press animation, 2 is done. State 2 keeps drawWait
    * running behind the following lines until the scene finishes and tickScene resets it.
    */
   private static byte pressState;
   /**
    * Frame index in image 38 for each card. Only a card of kind 15 ends the type 109 screen, and
    * only the last entry has that kind.
    */
   private static byte[] cardKinds;
   /**
    * Card rectangles read in setupLine from the parts of image 124, relative to the screen centre.
    */
   private static int[][] cardBounds;
   /**
    * The slot or card whose animation is running, or -1 when none is picked.
    */
   static int pickedIndex;
   /**
    * Type 109 phases: 1 picking slots, 2 completion effect, 3 choosing a card. 0 waits for input,
    * but setupLine starts the screen at 1.
    */
   private static int pickState;
   /**
    * Recounted by drawPuzzleGrid on every frame; the count includes the item whose animation is
    * still running.
    */
   private static int remainingItems;
   /**
    * Type 111 phases: 1 placing stamps, 2 message shown until a key, 3 completion effect, 4 result
    * image waiting for a key.
    */
   private static int stampState;
   /**
    * Grid cells as x, y, width, height, with a matching slot in stamps (null for an empty cell).
    * Both are allocated only when null, so their size comes from the first setup after finishScene
    * freed them.
    */
   private static int[][] stampCells;
   static Sprite[] stamps;
   /**
    * The whole stamp field as x, y, width, height, inside frame 8 of image 76.
    */
   private static int[] stampArea;
   private static String stampHint;
   /**
    * Recounted by drawSlotScene from non-null stamps; 0 makes the first stamp reset the hint text.
    */
   private static int stampCount;
   private static int swipeState;
   /**
    * Advanced twice per swipe, once when the swipe is accepted and once when its animation ends,
    * so five is reached after three swipes.
    */
   private static int swipeCount;
   /**
    * Current target strip as x, y, width, height in screen coordinates; it is replaced after each
    * accepted swipe.
    */
   private static int[] swipeArea;
   /**
    * Ticks of the type 112 screen; 0 also marks the tick on which the sprites are cleared.
    */
   private static int loadingTicks;
   /**
    * Frame in image 66 for each option. Only kind 1 ends the type 113 screen; any other kind shows
    * a retry text.
    */
   private static byte[] optionKinds;
   private static int[][] optionBounds;
   private static int optionState;
   private static int selectedOption;
   /**
    * Counts ticks after an option is picked; it drives the blink in drawFrameGrid and ends the
    * result after 20 ticks.
    */
   private static int blinkTicks;

   static {
      // Fixed-size tables are created here. stampCells, stamps and stampArea start null and are
      // built on demand by setupLine.
      mapState = 0;
      mapRegions = new int[4][4];
      visitedMask = 0;
      visitedCount = 0;
      pressState = 0;
      cardKinds = new byte[]{13, 13, 13, 15};
      cardBounds = new int[cardKinds.length][4];
      remainingItems = 0;
      stampState = 0;
      stampCells = null;
      stamps = null;
      stampArea = null;
      stampHint = null;
      stampCount = 0;
      swipeState = 0;
      swipeCount = 0;
      swipeArea = new int[4];
      loadingTicks = 0;
      optionKinds = new byte[]{0, 1, 0, 0, 0, 0};
      optionBounds = new int[optionKinds.length][4];
      optionState = 0;
      selectedOption = -1;
      blinkTicks = 0;
   }

   /**
    * Must run before loadSceneScript. It reads the first byte block of the DIALOG resource into
    * scriptSpecs and then releases the loaded resources, keeping only that array.
    */
   static void loadDialogData() {
      GameCanvas.loadResource("/DIALOG");
      scriptSpecs = GameCanvas.loadResourceBytes(0);
      GameCanvas.releaseResources();
   }

   /**
    * Starts the dialog record with the given id. trigger names the sprite whose action runs at the
    * end, and linked names a second object; a negative id skips dialog and switches to
    * GameCanvas.nextScene.
    */
   static void loadSceneScript(int id, int trigger, int linked) {
      if (id < 0) {
         GameCanvas.changeScene(GameCanvas.nextScene);
      } else {
         // For record 4203 the linked object is dropped, so finishScene leaves it unchanged.
         if (id == 4203) {
            linked = -1;
         }

         Sprite next;
         // Walks the sprite list in slot 1, taking next before touching each entry. Any kind 91
         // sprite in state 1 is put into state 4, returned to its base position and set looping
         // animation 4 before the dialog starts.
         for(Sprite s = Sprite.spriteHead[1]; s != null; s = next) {
            next = s.next;
            if (s.kind == 91 && s.state == 1) {
               s.state = 4;
               s.homeX = s.baseX;
               s.homeY = s.baseY;
               s.animator.play(4, -1);
            }
         }

         GameCanvas.spriteBank.update(4);
         GameCanvas.resetObjects(-1, -2, false);
         int idSave = id;
         // the script starts with a table of 16-bit offsets, one per dialog record
         int count = (scriptSpecs[0] << 8) + (scriptSpecs[1] & 255);
         // spriteOffset stays -1 only when the table is empty. When no record id matches, the loop
         // ends on the last entry and that record is parsed.
         int spriteOffset = -1;

         for(int i = 0; i < count; ++i) {
            int gap = 2 + (i << 1);
            // Masking with 0xFFFF reads the offset as unsigned, so records beyond byte 32767 can
            // still be reached. The first 16 bits at that offset are the record's id.
            spriteOffset = ((scriptSpecs[gap] << 8) + (scriptSpecs[gap + 1] & 255)) & '\uffff';
            int flags = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
            dialogId = flags;
            if (flags == idSave) {
               break;
            }
         }

         // After the id the record holds boxX, boxY and lineCount, then lineCount line entries.
         // Each entry is three 16-bit sceneIds, then speakerSide, shakeFlags and a cue count byte,
         // then five 16-bit values per cue, then lineParams, lineExtras and effectFlags bytes, and
         // last a 16-bit choiceTextBase. A line with 2 cues takes 6 + 3 + 20 + 3 + 2 = 34 bytes.
         if (spriteOffset != -1) {
            spriteOffset += 2;
            boxX = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
            spriteOffset += 2;
            boxY = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
            spriteOffset += 2;
            lineCount = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
            spriteOffset += 2;
            // All per-line arrays are allocated fresh for each scene, sized by lineCount.
            sceneIds = new short[lineCount * 3];
            speakerSide = new byte[lineCount];
            shakeFlags = new byte[lineCount];
            lineParams = new byte[lineCount];
            lineExtras = new byte[lineCount];
            effectFlags = new byte[lineCount];
            choiceTextBase = new short[lineCount];
            cueTable = new short[lineCount][];

            int col;
            // count is reused here as the line index, and spriteOffset moves forward through the
            // record.
            for(count = 0; count < lineCount; ++count) {
               col = ((scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255));
               spriteOffset += 2;
               sceneIds[count * 3] = (short)col;
               col = ((scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255));
               spriteOffset += 2;
               sceneIds[count * 3 + 1] = (short)col;
               col = ((scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255));
               spriteOffset += 2;
               sceneIds[count * 3 + 2] = (short)col;
               speakerSide[count] = scriptSpecs[spriteOffset++];
               shakeFlags[count] = scriptSpecs[spriteOffset++];
               byte count2 = scriptSpecs[spriteOffset++];
               // Each cue takes five shorts, so the array length divided by 5 gives the number of
               // cues.
               cueTable[count] = new short[count2 * 5];

               for(int k = 0; k < count2; ++k) {
                  col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
                  spriteOffset += 2;
                  cueTable[count][k * 5] = (short)col;
                  col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
                  spriteOffset += 2;
                  cueTable[count][k * 5 + 1] = (short)col;
                  col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
                  spriteOffset += 2;
                  cueTable[count][k * 5 + 2] = (short)col;
                  col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
                  spriteOffset += 2;
                  cueTable[count][k * 5 + 3] = (short)col;
                  col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
                  spriteOffset += 2;
                  cueTable[count][k * 5 + 4] = (short)col;
               }

               lineParams[count] = scriptSpecs[spriteOffset++];
               lineExtras[count] = scriptSpecs[spriteOffset++];
               effectFlags[count] = scriptSpecs[spriteOffset++];
               col = (scriptSpecs[spriteOffset] << 8) + (scriptSpecs[spriteOffset + 1] & 255);
               spriteOffset += 2;
               choiceTextBase[count] = (short)col;
            }
         }

         // Fresh animators for the portraits; setupLine attaches each one to its speaker's image.
         left.animator = new Animator(GameCanvas.images[3], 120, 120);
         right.animator = new Animator(GameCanvas.images[3], 120, 120);
         total = 0;
         triggerId = trigger;
         linkedId = linked;
         GameCanvas.markDirty();
         musicChanged = false;
         // setupLine reads total, which must already be 0, and the line arrays filled above.
         setupLine();
         // Interactive first lines, and a pending switch to scene 102, start in state 1 at once.
         // Speech lines start in state 0, so one background frame is drawn before the first tick.
         if (sceneIds[total * 3] == 100 || sceneIds[total * 3] == 102 || sceneIds[total * 3] == 101 || sceneIds[total * 3] == 103 || sceneIds[total * 3] == 104 || sceneIds[total * 3] == 105 || sceneIds[total * 3] == 109 || sceneIds[total * 3] == 111 || sceneIds[total * 3] == 110 || sceneIds[total * 3] == 112 || sceneIds[total * 3] == 113 || GameCanvas.nextScene == 102) {
            sceneState = 1;
         } else {
            sceneState = 0;
         }

         GameCanvas.fadeAlpha = 0;
         GameCanvas.fadeColor = 0;
         triggerSprite = null;
         GameCanvas.resetScroll();
         // Hotspot 201 covers the 67x60 top-left corner. The two 202 rectangles together cover the
         // rest of the 640x360 screen (67 + 573 = 640, 60 + 300 = 360).
         GameCanvas.addHotspot(0, 0, 67, 60, 201);
         GameCanvas.addHotspot(67, 0, 573, 360, 202);
         GameCanvas.addHotspot(0, 60, 105, 300, 202);
      }
   }

   /**
    * Draws one frame of the scene. Apart from the type 108 button feedback and the shake and
    * reveal counters, it changes no scene state.
    */
   static void updateScene() {
      // Puts back the text saved by handleMenuInput, copying GameData.data.length offsets, once
      // the menu is closed and pendingOp is -1.
      if (savedTextOffsets != null && GameCanvas.pendingOp == -1 && !menuVisible) {
         System.arraycopy(savedTextOffsets, 0, GameCanvas.textOffsets, 0, GameData.data.length);
         GameCanvas.currentText = (new StringBuffer(savedText)).toString();
         GameCanvas.textPos = savedTextPos;
         savedTextOffsets = null;
         savedText = null;
      }

      // While the menu is showing, pending menu text replaces the current text once and is then
      // cleared.
      if (menuTextOffsets != null && menuVisible) {
         System.arraycopy(menuTextOffsets, 0, GameCanvas.textOffsets, 0, GameData.data.length);
         GameCanvas.currentText = (new StringBuffer(menuText)).toString();
         menuTextOffsets = null;
         menuText = null;
      }

      if (sceneState != 0 && sceneState != 2) {
         // shakeTime grows by frameDelta until it passes 1000, which stops the shake by zeroing
         // shakeOffset.
         if (shakeTime > 1000) {
            shakeOffset = 0;
         } else {
            shakeTime += GameCanvas.frameDelta;
         }

         if (menuVisible) {
            return;
         }

         // markerShift moves the continue marker down by as much as the line's box was moved.
         int markerShift = 0;
         if (sceneIds[total * 3] < 100) {
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 125, 320, 360 + shakeOffset, 32);
            // Portraits appear only in the portrait layout. 21504 and 62720 are 84 << 8 and 245 <<
            // 8, that is pixel (84, 245) offset by the scroll.
            if (boxX < 0) {
               if (sceneIds[total * 3] != -1 && speakerSide[total] == 1) {
                  left.x = 21504 + (GameCanvas.offsetX << 8);
                  left.y = 62720 + (GameCanvas.offsetY << 8);
                  left.draw();
               }

               if (sceneIds[total * 3 + 1] != -1 && speakerSide[total] != 1) {
                  right.x = 21504 + (GameCanvas.offsetX << 8);
                  right.y = 62720 + (GameCanvas.offsetY << 8);
                  right.draw();
               }
            }
         }

         // Flipping the sign each frame makes a nonzero offset alternate between up and down.
         shakeOffset = -shakeOffset;
         GameCanvas.images[121].reset(0);
         GameCanvas.images[122].end();
         if (sceneIds[total * 3] == 100) {
            markerShift = 135;
            GameCanvas.images[121].setStyle(3);
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 129, 320, 315, 0);
            GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 157, 315, GameCanvas.textPos, 3, 6, clearTime);
         } else if (sceneIds[total * 3] == 106) {
            // Type 106 places its box against the cursor. When the cursor lies between 147 and
            // 263, the box is pushed whichever way is shorter. Example: posY 160 gives top 110, up
            // 13 and down 103, so markerShift is 13, then -8 after the -21, and the frame is drawn
            // at y 82.
            int top = GameCanvas.cursor.posY - 50;
            if (GameCanvas.cursor.posY > 147 && top < 213) {
               int up = GameCanvas.cursor.posY - 147;
               int down = 213 - top;
               markerShift = up < down ? up : -down;
            }

            markerShift -= 21;
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 132, 320, markerShift + 90, 0);
            GameCanvas.drawText(123, 0, GameCanvas.getText(sceneIds[total * 3 + 1]), 320, markerShift + 127, 3);
            GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 157, markerShift + 180, GameCanvas.textPos, 3, 6, clearTime);
         } else if (sceneIds[total * 3] == 107) {
            drawChoiceMenu();
         } else if (sceneIds[total * 3] == 108) {
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 142, 320, 180, 0);
            // A pressed button (1 or 2) shows its highlighted frame for this one draw and then
            // steps through 3 to 4, which tickScene takes as the signal to advance.
            if (choiceState == 1) {
               choiceState = 3;
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 151, 190, 195, 0);
            } else if (Sprite.isHovered(190, 195, 135, 67)) {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 151, 190, 195, 0);
            } else {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 150, 190, 195, 0);
            }

            if (choiceState == 2) {
               choiceState = 3;
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 153, 362, 195, 0);
            } else if (Sprite.isHovered(362, 195, 135, 67)) {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 153, 362, 195, 0);
            } else {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 152, 362, 195, 0);
            }

            if (choiceState == 3) {
               choiceState = 4;
            }

            GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 147, GameCanvas.textPos, 3, 3, clearTime);
         } else if (sceneIds[total * 3] == 102) {
            // Collection screen: the text is laid out again each frame at width 345 and paged 10
            // lines at a time by tickScene.
            GameCanvas.images[76].drawFrame(GameCanvas.graphics, 8, 320, 180, 0);
            GameCanvas.images[122].reset(0);
            GameCanvas.textOffsets = GameCanvas.images[122].layoutText(GameCanvas.currentText, 345, 0);
            GameCanvas.images[122].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 135, 180 + shakeOffset, GameCanvas.textPos, 10, 6, clearTime);
            GameCanvas.images[123].setStyle(13);
            if (collectState == 2) {
               effectSprite.draw();
            } else if (collectState == 3) {
               // Bit 512 of the millisecond clock flips every 512 ms, so the prompt blinks. Text
               // 40 is drawn twice, 2 pixels apart, with styles 0 and 1.
               if ((System.currentTimeMillis() & 512L) != 0L) {
                  GameCanvas.drawText(122, 0, GameCanvas.getText(40), 320, 339, 3);
                  GameCanvas.drawText(122, 1, GameCanvas.getText(40), 320, 337, 3);
               }
            } else {
               drawSlotCounter();
               if (collectState == 0) {
                  GameCanvas.drawText(123, 0, GameCanvas.getText(340), 320, 180, 3);
                  if ((System.currentTimeMillis() & 512L) != 0L) {
                     GameCanvas.drawText(122, 0, GameCanvas.getText(40), 320, 339, 3);
                     GameCanvas.drawText(122, 1, GameCanvas.getText(40), 320, 337, 3);
                  }
               }
            }
         } else if (sceneIds[total * 3] == 104) {
            GameCanvas.images[123].setStyle(13);
            drawMatchScene();
         } else if (sceneIds[total * 3] == 105) {
            GameCanvas.images[123].setStyle(13);
            drawWait();
         } else if (sceneIds[total * 3] == 109) {
            GameCanvas.images[123].setStyle(13);
            drawPuzzleGrid();
         } else if (sceneIds[total * 3] == 111) {
            GameCanvas.images[123].setStyle(13);
            drawSlotScene();
         } else if (sceneIds[total * 3] == 110) {
            GameCanvas.images[123].setStyle(13);
            GameCanvas.images[115].drawFrame(GameCanvas.graphics, 0, 320, 180, 0);
            effectSprite.draw();
            GameCanvas.images[123].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 330, 0, 1000, 3, 1000);
         } else if (sceneIds[total * 3] == 112) {
            drawLoadingDots();
         } else if (sceneIds[total * 3] == 113) {
            GameCanvas.images[123].setStyle(13);
            drawFrameGrid();
         } else if (sceneIds[total * 3] == 101) {
            markerShift = 130;
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 126, 320, 180 + shakeOffset + 130, 0);
            GameCanvas.images[2].drawFrame(GameCanvas.graphics, 9 + lineParams[total] - 1, 202, 308, 0);
            GameCanvas.images[122].reset(0);
            GameCanvas.images[122].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 238, 312, GameCanvas.textPos, 3, 6, clearTime);
         } else if (sceneIds[total * 3] == 103) {
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 129, 320, 180 + shakeOffset, 0);
            effectSprite.draw();
         } else {
            // Plain speech line. pressState 2 keeps the finished type 105 screen drawn behind it.
            if (pressState == 2) {
               drawWait();
            }

            // The button at (463, 208) changes frame while hovered; the label text 5 is drawn at
            // its right edge.
            if (Sprite.isHovered(463, 208, 172, 45)) {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 179, 463, 208, 0);
            } else {
               GameCanvas.images[0].drawFrame(GameCanvas.graphics, 180, 463, 208, 0);
            }

            if (GameCanvas.hasCursor && GameCanvas.hudPanel != null) {
               GameCanvas.hudPanel.draw();
            }

            GameCanvas.images[0].frameWidth(179);
            GameCanvas.drawText(123, 0, GameCanvas.getText(5), 555, 246, 33);
            // The name shown is text speaker + 207, taken from the left or right speaker id
            // according to speakerSide.
            if (boxX < 0) {
               if (speakerSide[total] == 1) {
                  short speaker = sceneIds[total * 3];
                  GameCanvas.images[123].setOffset(-2);
                  GameCanvas.drawText(123, 0, GameCanvas.getText(speaker + 207), 174, 276, 24);
                  GameCanvas.images[123].flush();
               } else {
                  short speaker = sceneIds[total * 3 + 1];
                  GameCanvas.images[123].setOffset(-2);
                  GameCanvas.drawText(123, 0, GameCanvas.getText(speaker + 207), 174, 276, 24);
                  GameCanvas.images[123].flush();
               }

               GameCanvas.images[121].setStyle(6);
               GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 185, 267 + shakeOffset, GameCanvas.textPos, skipMode, 20, clearTime);
            } else {
               // Bubble layout: frame 129 of image 2 at (boxX, boxY), with the text starting 100
               // pixels to its left.
               GameCanvas.images[2].drawFrame(GameCanvas.graphics, 129, boxX, boxY, 0);
               GameCanvas.images[122].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, boxX - 100, boxY, GameCanvas.textPos, 3, 6, clearTime);
            }
         }

         GameCanvas.images[122].end();
         // Both counters are per frame, so text reveals and skipMode unlock faster at higher frame
         // rates.
         clearTime += 5;
         if (skipMode < 3) {
            ++skipMode;
         }

         // These interactive types draw their own markers or none, so the shared continue marker
         // below is skipped.
         if (sceneIds[total * 3] == 102 || sceneIds[total * 3] == 104 || sceneIds[total * 3] == 105 || sceneIds[total * 3] == 109 || sceneIds[total * 3] == 110 || sceneIds[total * 3] == 111 || sceneIds[total * 3] == 112 || sceneIds[total * 3] == 113) {
            return;
         }

         if (sceneIds[total * 3] == 103 || sceneIds[total * 3] == 108 || sceneIds[total * 3] == 107) {
            return;
         }

         // Marker positions match those set in setupLine; adding markerShift << 8 keeps the marker
         // with its moved box.
         if (sceneIds[total * 3] == 100) {
            markerSprite.x = 119424 + (GameCanvas.offsetX << 8);
            markerSprite.y = 54912 + (GameCanvas.offsetY << 8);
         } else if (sceneIds[total * 3] == 106) {
            markerSprite.x = 116352 + (GameCanvas.offsetX << 8);
            markerSprite.y = 58368 + (GameCanvas.offsetY << 8);
         } else if (sceneIds[total * 3] == 101) {
            markerSprite.x = 119424 + (GameCanvas.offsetX << 8);
            markerSprite.y = 55296 + (GameCanvas.offsetY << 8);
         } else {
            markerSprite.x = 157056 + (GameCanvas.offsetX << 8);
            markerSprite.y = 89856 + (GameCanvas.offsetY << 8);
         }

         markerSprite.y += markerShift << 8;
         markerSprite.draw();
      } else {
         // The fill colour is ARGB, with fadeAlpha shifted into the top byte over the RGB
         // fadeColor.
         GameCanvas.setBackground(GameCanvas.fadeAlpha << 24 | GameCanvas.fadeColor);
         GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
      }

   }

   /**
    * Prepares line total. It loads the line's text and does the setup for its type, then resets
    * paging, loads portraits, starts entry transitions, applies cue 0 and picks a sound. Callers
    * that advance total reset lineTime and cueIndex again afterwards.
    */
   private static void setupLine() {
      int skipMusic = 0;
      GameCanvas.currentText = GameCanvas.getText(sceneIds[total * 3 + 2]);
      GameCanvas.images[121].reset(0);
      // Starts the reveal counter at 1000; updateScene adds 5 per frame from there.
      clearTime = 1000;
      // Each branch lays out the text at the width its box uses, for example 322 for narration and
      // 415 for plain speech.
      if (sceneIds[total * 3] == 100) {
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 322, 0);
         // effectFlags 1 adds a one-shot effect animation and sound to a type 100 line.
         if (effectFlags[total] == 1) {
            effectSprite.animator.attach(GameCanvas.images[72]);
            effectSprite.animator.play(2, 1);
            GameCanvas.playSound(20, false);
         }

         markerSprite.x = 119424 + (GameCanvas.offsetX << 8);
         markerSprite.y = 54912 + (GameCanvas.offsetY << 8);
      } else if (sceneIds[total * 3] == 108) {
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 322, 0);
         advanceRequested = false;
      } else if (sceneIds[total * 3] == 107) {
         choiceState = 0;
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 322, 0);
         advanceRequested = false;
      } else if (sceneIds[total * 3] == 106) {
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 300, 0);
         markerSprite.x = 116352 + (GameCanvas.offsetX << 8);
         markerSprite.y = 58368 + (GameCanvas.offsetY << 8);
      } else if (sceneIds[total * 3] == 101) {
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 262, 0);
         markerSprite.animator.attach(GameCanvas.images[0]);
         markerSprite.animator.play(32, -1);
         markerSprite.x = 119424 + (GameCanvas.offsetX << 8);
         markerSprite.y = 55296 + (GameCanvas.offsetY << 8);
         // lineParams 2 plays sfx 30 and sets skipMusic, which suppresses the usual line sound at
         // the end of this method.
         if (lineParams[total] == 2) {
            GameCanvas.playSfx(30);
            skipMusic = 1;
         }
      } else if (sceneIds[total * 3] == 103) {
         effectSprite.animator.attach(GameCanvas.images[2]);
         effectSprite.animator.play(lineParams[total], 1);
         effectSprite.x = 81920 + (GameCanvas.offsetX << 8);
         effectSprite.y = 46080 + (GameCanvas.offsetY << 8);
         advanceRequested = false;
      } else if (sceneIds[total * 3] == 102) {
         selectedItem = -1;
         collectState = 0;
         effectSprite.animator.attach(GameCanvas.images[68]);
         markerSprite.animator.attach(GameCanvas.images[68]);
         GameCanvas.textOffsets = GameCanvas.images[122].layoutText(GameCanvas.currentText, 345, 0);
         advanceRequested = false;
         GameCanvas.markDirty();
      } else if (sceneIds[total * 3] == 104) {
         GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 480, 0);
         effectSprite.animator.attach(GameCanvas.images[109]);
         effectSprite.animator.play(1, 1);
         // Since + binds tighter than <<, the whole sum offsetX + 320 is shifted, giving the
         // screen centre in 1/256 pixel units.
         effectSprite.x = GameCanvas.offsetX + 320 << 8;
         effectSprite.y = GameCanvas.offsetY + 180 << 8;
         visitedMask = 0;
         visitedCount = 0;
         mapState = 0;
         // Row 3 holds the drag area of the closed map; rows 0 to 2 are read only after the map
         // opens.
         GameCanvas.images[109].getBounds(0, 0, mapRegions[3], 0);
         mapRegions[3][0] += 320;
         mapRegions[3][1] += 180;
         advanceRequested = false;
         markerSprite.animator.attach(GameCanvas.images[0]);
         markerSprite.animator.play(32, -1);
      } else if (sceneIds[total * 3] == 105) {
         GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 630, 0);
         effectSprite.animator.attach(GameCanvas.images[110]);
         effectSprite.animator.play(0, -1);
         effectSprite.x = GameCanvas.offsetX + 320 << 8;
         effectSprite.y = GameCanvas.offsetY + 180 + 12 << 8;
         pressState = 0;
         advanceRequested = false;
      } else if (sceneIds[total * 3] == 109) {
         advanceRequested = false;
         pickedIndex = -1;
         pickState = 1;
         remainingItems = 0;
         effectSprite.animator.attach(GameCanvas.images[38]);
         markerSprite.animator.attach(GameCanvas.images[38]);
         GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 630, 0);

         // Card hit boxes come from parts 0 to 3 of image 124, one per card.
         for(int i = 0; i < cardKinds.length; ++i) {
            GameCanvas.images[124].getPartBounds(0, 0, i, cardBounds[i], 0);
         }
      } else if (sceneIds[total * 3] == 111) {
         GameCanvas.textOffsets = GameCanvas.images[122].layoutText(GameCanvas.currentText, 345, 0);
         stampHint = GameCanvas.getText(2973);
         stampState = 1;
         int[] imageSelection = new int[4];
         GameCanvas.images[113].getBounds(0, 0, imageSelection, 0);
         // sw and sh are the stamp size. The field is frame 8 of image 76, drawn centred at (320,
         // 180).
         int sw = imageSelection[2];
         int sh = imageSelection[3];
         int x1 = GameCanvas.images[76].frameOffsetX(8);
         int y1 = GameCanvas.images[76].frameOffsetY(8);
         int x2 = GameCanvas.images[76].frameWidth(8);
         int y2 = GameCanvas.images[76].frameHeight(8);
         x1 += 320;
         y1 += 180;
         if (stampArea == null) {
            stampArea = new int[4];
         }

         // The field starts half a stamp in from the frame's corner and is one stamp narrower and
         // shorter than the frame.
         int tx = x1 + (sw >> 1);
         int ty = y1 + (sh >> 1);
         int w = x2 - sw;
         int h = y2 - sh;
         stampArea[0] = tx;
         stampArea[1] = ty;
         stampArea[2] = w;
         stampArea[3] = h;
         // split the stamp area into a grid of cells about one stamp in size
         int xc = w / sw;
         int yc = h / sh;
         // Example: a 40x40 stamp in a 200x130 frame gives w 160 and h 90, so 4 columns and 2 rows
         // of 40x45 cells. The last column and row take any remainder, w - xJ * j, here 160 - 120
         // = 40.
         int xJ = w / xc;
         int yJ = h / yc;
         // The grid is kept while non-null, and finishing the type 111 screen frees it so the next
         // setup can rebuild it.
         if (stampCells == null) {
            stampCells = new int[yc * xc][4];
         }

         for(int i = 0; i < yc; ++i) {
            for(int j = 0; j < xc; ++j) {
               stampCells[i * xc + j][0] = tx + j * xJ;
               stampCells[i * xc + j][1] = ty + i * yJ;
               stampCells[i * xc + j][2] = j == xc - 1 ? w - xJ * j : xJ;
               stampCells[i * xc + j][3] = i == yc - 1 ? h - yJ * i : yJ;
            }
         }

         if (stamps == null) {
            stamps = new Sprite[stampCells.length];
         }

         stampCount = 0;
         GameCanvas.markDirty();
      } else if (sceneIds[total * 3] == 110) {
         GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 630, 0);
         effectSprite.animator.attach(GameCanvas.images[115]);
         effectSprite.animator.play(1, -1);
         effectSprite.x = GameCanvas.offsetX + 320 << 8;
         effectSprite.y = GameCanvas.offsetY + 180 << 8;
         swipeState = 1;
         swipeCount = 0;
         // The first swipe strip is part 1, index 0, of image 115, moved to screen coordinates.
         GameCanvas.images[115].getBounds(1, 0, swipeArea, 0);
         swipeArea[0] += 320;
         swipeArea[1] += 180;
      } else if (sceneIds[total * 3] == 112) {
         loadingTicks = 0;
      } else if (sceneIds[total * 3] == 113) {
         optionState = 1;
         selectedOption = -1;
         markerSprite.animator.attach(GameCanvas.images[66]);
         GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 630, 0);
         // finishing the type 113 screen frees optionBounds, so it is rebuilt here when needed.
         if (optionBounds == null) {
            optionBounds = new int[optionKinds.length][4];
         }

         for(int i = 0; i < optionBounds.length; ++i) {
            GameCanvas.images[124].getPartBounds(0, 0, i, optionBounds[i], 0);
         }

         blinkTicks = 0;
         GameCanvas.markDirty();
      } else {
         skipMode = 3;
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 415, 0);
         markerSprite.animator.attach(GameCanvas.images[0]);
         markerSprite.animator.play(32, -1);
         markerSprite.x = 157056 + (GameCanvas.offsetX << 8);
         markerSprite.y = 89856 + (GameCanvas.offsetY << 8);
      }

      // Common setup for every line type: paging starts at the first text line and collection
      // progress is cleared.
      GameCanvas.textPos = 0;
      GameCanvas.needsRedraw = true;
      collectedMask = 0;
      // 21504 and 62720 are 84 << 8 and 245 << 8; both portraits share this position.
      left.setVisible(false);
      left.x = 21504 + (GameCanvas.offsetX << 8);
      left.y = 62720 + (GameCanvas.offsetY << 8);
      boolean flag = false;
      // Portraits are used only when the left entry is a speaker id below 100; speakerImages maps
      // it to an image slot.
      if (sceneIds[total * 3] != -1 && sceneIds[total * 3] < 100) {
         flag = true;
         byte col1 = speakerImages[sceneIds[total * 3]];
         left.animator.attach(GameCanvas.images[col1]);
         left.animator.play(0, -1);
      }

      right.setVisible(false);
      right.x = left.x;
      right.y = 62720 + (GameCanvas.offsetY << 8);
      // The right portrait is set only when a left speaker exists too. Its image is loaded on
      // demand if the slot is empty.
      if (flag && sceneIds[total * 3 + 1] != -1) {
         byte col2 = speakerImages[sceneIds[total * 3 + 1]];
         if (GameCanvas.images[col2] == null) {
            GameCanvas.images[col2] = GameCanvas.loadSprite(col2, 1, true, false);
         }

         right.animator.attach(GameCanvas.images[col2]);
         right.animator.play(0, -1);
      }

      // The first line starts entry transitions on both sides. Later lines start one only on the
      // side whose speaker changed. If both change, reference ends up as right, so tickScene waits
      // on that one.
      if (total == 0) {
         playing = true;
         reference = left;
         left.setState(2, false);
         right.setState(2, false);
      } else if (sceneIds[total * 3] < 100) {
         if (sceneIds[total * 3] != sceneIds[(total - 1) * 3]) {
            playing = true;
            reference = left;
            left.setState(2, false);
         }

         if (sceneIds[total * 3 + 1] != sceneIds[(total - 1) * 3 + 1]) {
            playing = true;
            reference = right;
            right.setState(2, false);
         }
      }

      if (shakeFlags[total] == 1) {
         shakeOffset = 1;
         shakeTime = 0;
      }

      lineTime = 0;
      cueIndex = 0;
      // each cue: start time, left frame, left follow-up frame, right frame, right follow-up frame
      if (cueIndex >= 0 && cueIndex <= cueTable[total].length / 5 - 1) {
         // Cue 0 starts right away when its time is 0 or less. tickScene compares with a strict >,
         // so later cues begin only after their time has passed.
         short cueTime = cueTable[total][cueIndex * 5];
         frameA = cueTable[total][cueIndex * 5 + 1];
         frameB = cueTable[total][cueIndex * 5 + 2];
         frameC = cueTable[total][cueIndex * 5 + 3];
         frameD = cueTable[total][cueIndex * 5 + 4];
         if (lineTime >= cueTime) {
            if (frameA > -1) {
               // A follow-up of -1 means the main frame loops. Otherwise the main frame plays once
               // and tickScene switches to the follow-up when it ends.
               if (frameB == -1) {
                  left.animator.play(frameA, -1);
               } else {
                  left.animator.play(frameA, 1);
               }
            }

            if (frameC > -1) {
               if (frameD == -1) {
                  right.animator.play(frameC, -1);
               } else {
                  right.animator.play(frameC, 1);
               }
            }

            ++cueIndex;
         }
      }

      if (skipMusic != 0) {
         return;
      }

      // The checks run in the order 2, 3, 4, 30, 20 against the speaker on the active side. The
      // first match plays its sound (54 to 58) and sets musicChanged, so only one such sound plays
      // per scene.
      if (sceneIds[total * 3] != -1 && sceneIds[total * 3] < 100 && !musicChanged) {
         if (sceneIds[total * 3] == 2 && speakerSide[total] == 1 || sceneIds[total * 3 + 1] == 2 && speakerSide[total] != 1) {
            GameCanvas.playSound(54, false);
            musicChanged = true;
            return;
         }

         if (sceneIds[total * 3] == 3 && speakerSide[total] == 1 || sceneIds[total * 3 + 1] == 3 && speakerSide[total] != 1) {
            GameCanvas.playSound(56, false);
            musicChanged = true;
            return;
         }

         if (sceneIds[total * 3] == 4 && speakerSide[total] == 1 || sceneIds[total * 3 + 1] == 4 && speakerSide[total] != 1) {
            GameCanvas.playSound(55, false);
            musicChanged = true;
            return;
         }

         if (sceneIds[total * 3] == 30 && speakerSide[total] == 1 || sceneIds[total * 3 + 1] == 30 && speakerSide[total] != 1) {
            GameCanvas.playSound(57, false);
            musicChanged = true;
            return;
         }

         if (sceneIds[total * 3] == 20 && speakerSide[total] == 1 || sceneIds[total * 3 + 1] == 20 && speakerSide[total] != 1) {
            GameCanvas.playSound(58, false);
            musicChanged = true;
            return;
         }

         // sfx 25 plays only when currentFileIndex lies outside 54 to 58, the range of the five
         // sounds chosen above.
         if (GameCanvas.currentFileIndex < 54 || GameCanvas.currentFileIndex > 58) {
            GameCanvas.playSfx(25);
         }
      } else {
         // A scene whose first line is not a speech line opens with sound 19.
         if (total == 0) {
            GameCanvas.playSound(19, false);
         } else if (GameCanvas.currentFileIndex < 54 || GameCanvas.currentFileIndex > 58) {
            GameCanvas.playSfx(25);
         }
      }
   }

   /**
    * Counts characters on the page of up to three lines starting at textPos. textOffsets[0] is the
    * line count, and entry 2k+1 is read as the end of line k. Example: textPos 3 with 5 lines
    * clamps col from 5 to 4 and returns offsets[9] - offsets[5].
    */
   private static int getDialogLength() {
      int col = GameCanvas.textPos - 1 + 3;
      if (GameCanvas.textPos - 1 + 3 >= GameCanvas.textOffsets[0]) {
         col = GameCanvas.textOffsets[0] - 1;
      }

      short w = GameCanvas.textPos > 0 ? GameCanvas.textOffsets[(GameCanvas.textPos - 1 << 1) + 1] : (short) 0;
      return GameCanvas.textOffsets[(col << 1) + 1] - w;
   }

   /**
    * Draws the pause overlay over the scene. It replaces currentText and textOffsets with the
    * chapter text (352 + chapterId), which is why handleMenuInput saves them in scene 103.
    */
   static void drawMenu() {
      if (menuMarker.animator == null) {
         menuMarker.animator = new Animator(GameCanvas.images[0], 10, 10);
      }

      if (menuVisible) {
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, 67, 320, 45, 0);
         GameCanvas.images[123].setOffset(0);
         GameCanvas.images[123].setStyle(10);
         GameCanvas.drawText(123, 0, GameCanvas.getText(351), 114, 285, 6);
         GameCanvas.drawText(123, 0, GameCanvas.getText(100), 114, 107, 6);
         GameCanvas.drawText(123, 0, GameCanvas.getText(102), 339, 107, 6);
         GameCanvas.drawText(123, 0, GameCanvas.getText(103), 294, 192, 6);
         GameCanvas.images[123].flush();
         GameCanvas.images[123].end();
         GameCanvas.currentText = GameCanvas.getText(352 + Sprite.chapterId);
         GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 230, 0);
         GameCanvas.images[121].reset(1);
         GameCanvas.images[121].drawTextPage(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 407, 272, 0, 999, 3);
         // The four counters are drawn by drawNumber with two alignment codes, 10 and 8.
         drawNumber(Stats.score, 260, 177, 10, 115);
         drawNumber(Stats.rank, 496, 179, 8, 115);
         drawNumber(Stats.coins, 319, 95, 10, 115);
         drawNumber(Stats.gems, 541, 95, 10, 115);
         menuMarker.animator.play(32, -1);
         menuMarker.x = GameCanvas.offsetX + 527 << 8;
         menuMarker.y = GameCanvas.offsetY + 322 << 8;
         menuMarker.draw();
      }
   }

   /**
    * Draws n with digit frames 115 to 124 of image 0. Example: n 1234 with align 1 starts at -48,
    * then draws '1' narrow (+16), the separator (+11), then 2, 3 and 4 at 24-pixel steps, ending
    * at offsets 3, 27 and 51.
    */
   private static void drawNumber(int n, int col, int row, int align, int digitBase) {
      byte[] digits;
      if (n > 9999) {
         digits = new byte[5];
      } else if (n > 999) {
         digits = new byte[4];
      } else if (n > 99) {
         digits = new byte[3];
      } else if (n > 9) {
         digits = new byte[2];
      } else {
         digits = new byte[1];
      }

      // The width estimate counts 24 pixels per digit. align 4 puts the left edge at col, 1
      // centres on col, and any other value puts the right edge at col.
      int count = digits.length * 24;
      int offsetX;
      if (align == 4) {
         offsetX = 0;
      } else if (align == 1) {
         offsetX = -count / 2;
      } else {
         offsetX = -count;
      }

      int value;
      int value1;
      // A higher digit is drawn only when n divided by its place value is positive, so there are
      // no leading zeros; % 10 keeps a single digit.
      if ((value = n / 10000) > 0) {
         value1 = value % 10;
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, value1 + 115, col + offsetX, row, 0);
         // Frame 116, the digit 1, advances only 16 pixels instead of 24.
         offsetX += value1 + 115 == 116 ? 16 : 24;
      }

      if ((value = n / 1000) > 0) {
         value1 = value % 10;
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, value1 + 115, col + offsetX, row, 0);
         offsetX += value1 + 115 == 116 ? 16 : 24;
         // thousands separator
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, 196, col + offsetX + 1, row + 10, 0);
         offsetX += 11;
      }

      if ((value = n / 100) > 0) {
         value1 = value % 10;
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, value1 + 115, col + offsetX, row, 0);
         offsetX += value1 + 115 == 116 ? 16 : 24;
      }

      if ((value = n / 10) > 0) {
         value1 = value % 10;
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, value1 + 115, col + offsetX, row, 0);
         offsetX += value1 + 115 == 116 ? 16 : 24;
      }

      // The ones digit is always drawn, so 0 prints as a single 0.
      value1 = n % 10;
      GameCanvas.images[0].drawFrame(GameCanvas.graphics, value1 + 115, col + offsetX, row, 0);
   }

   /**
    * Returns true when the tap or hold went to the menu button or the open menu, so the caller
    * should ignore it. Menu changes are allowed while not paused, or during scene 103.
    */
   static boolean handleMenuInput() {
      if (!GameCanvas.pauseActive || GameCanvas.currentSceneId == 103) {
         // A tap on the top-right button (575, 0, 85, 67) starts the button animation. The menu
         // flips visibility only when that animation ends.
         if (Sprite.isTapped(575, 0, 85, 67) && !GameCanvas.menuOpen && !menuVisible) {
            GameCanvas.menuOpen = true;
            GameCanvas.menuAnim = new Animator(GameCanvas.images[0], 0, 0);
            GameCanvas.menuAnim.play(43, 1);
            GameCanvas.menuAnim.setPosition(611, 24);
            GameCanvas.dialogBuffer = null;
            return true;
         }

         // The animation is advanced here rather than in a draw call, and every tick it runs
         // counts as handled input.
         if (GameCanvas.menuOpen && GameCanvas.menuAnim != null) {
            GameCanvas.menuAnim.update(GameCanvas.frameDelta);
            if (GameCanvas.menuAnim.isFinished()) {
               menuVisible = !menuVisible;
               GameCanvas.menuOpen = false;
               GameCanvas.menuAnim = null;
               // Opening during scene 103 copies GameData.data.length text offsets plus the text
               // and page into the saved fields, since drawMenu overwrites them.
               if (menuVisible && GameCanvas.currentSceneId == 103) {
                  savedTextOffsets = new short[1000];
                  System.arraycopy(GameCanvas.textOffsets, 0, savedTextOffsets, 0, GameData.data.length);
                  savedText = new String(GameCanvas.currentText);
                  savedTextPos = GameCanvas.textPos;
               }
            }

            GameCanvas.redrawOverlay();
            GameCanvas.markDirty();
            return true;
         }

         if (menuVisible) {
            // A tap in the top-left corner returns false so its 201 hotspot still handles it; any
            // other tap closes the menu.
            if (Sprite.isTapped(0, 0, 67, 60)) {
               return false;
            }

            if (Sprite.isTapped(0, 0, 640, 360)) {
               menuVisible = false;
               GameCanvas.redrawOverlay();
               GameCanvas.markDirty();
               return true;
            }
         }

         // Holding the menu button is also reported as handled.
         if (Sprite.isHeldAt(575, 0, 85, 67)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Per-frame logic. It moves from state 0 to 1, handles state 2, waits on portrait transitions,
    * runs cues, then either one interactive screen or text paging for the current line.
    */
   static void tickScene() {
      // keyType is read once at the start and used by the advance check at the end; several
      // branches poll again for their own taps.
      int keyType = GameCanvas.pollInput();
      if (sceneState == 0) {
         sceneState = 1;
         return;
      }

      // State 2 ends the scene here, and a finished type 105 press is reset for the next scene.
      if (sceneState == 2) {
         finishScene();
         if (pressState == 2) {
            pressState = 0;
         }
         return;
      }

      // Until the reference portrait's transition ends, nothing else in the scene runs.
      if (playing) {
         left.update();
         right.update();
         if (reference.isAnimDone()) {
            playing = false;
            // A finished transition with a negative direction is an exit. It either leads to the
            // next line or, after the last line, to the end of the scene.
            if (reference.direction < 0) {
               if (total >= lineCount - 1) {
                  Sprite save;
                  // After the last line's exit, finishScene runs right away if the trigger is a
                  // kind 102 or 104 sprite, and state 2 then reaches finishScene again on the next
                  // tick.
                  if (triggerId >= 0 && (save = GameCanvas.findSprite(triggerId)) != null && (save.kind == 102 || save.kind == 104)) {
                     finishScene();
                  }

                  sceneState = 2;
                  return;
               }

               ++total;
               setupLine();
            }

            lineTime = 0;
            cueIndex = 0;
         }
         return;
      }

      // The cue check matches the one in setupLine but fires only once lineTime is past the cue
      // time.
      lineTime += GameCanvas.frameDelta;
      if (cueIndex >= 0 && cueIndex <= cueTable[total].length / 5 - 1) {
         short cueTime = cueTable[total][cueIndex * 5];
         frameA = cueTable[total][cueIndex * 5 + 1];
         frameB = cueTable[total][cueIndex * 5 + 2];
         frameC = cueTable[total][cueIndex * 5 + 3];
         frameD = cueTable[total][cueIndex * 5 + 4];
         if (lineTime > cueTime) {
            if (frameA > -1) {
               if (frameB == -1) {
                  left.animator.play(frameA, -1);
               } else {
                  left.animator.play(frameA, 1);
               }
            }

            if (frameC > -1) {
               if (frameD == -1) {
                  right.animator.play(frameC, -1);
               } else {
                  right.animator.play(frameC, 1);
               }
            }

            ++cueIndex;
         }
      }

      // Starts the looping follow-up frame once a play-once cue animation has ended.
      if (frameB != -1 && left.animator.isFinished()) {
         left.animator.play(frameB, -1);
         frameB = -1;
      }

      if (frameD != -1 && right.animator.isFinished()) {
         right.animator.play(frameD, -1);
         frameD = -1;
      }

      // Collection screen: the shared advance code below runs only once collectState reaches 3 and
      // the player taps.
      if (sceneIds[total * 3] == 102) {
         boolean allCollected = true;
         advanceRequested = false;
         boolean proceed;
         if (collectState == 0) {
            if (GameCanvas.pollInput() > 0) {
               collectState = 1;
            }
            proceed = false;
         } else if (collectState == 1) {
            if (selectedItem < 0) {
               for(int i = 0; i < 5; ++i) {
                  if ((collectedMask >> i & 1) == 0) {
                     allCollected = false;
                     int x;
                     int y;
                     int w;
                     int h;
                     // Kind 0 items use a 98x60 box from (x - 44, y - 30); other kinds use 120x50
                     // from (x - 60, y - 25).
                     if (itemKinds[i] == 0) {
                        x = Dictionary.itemX[i] - 44;
                        y = Dictionary.itemY[i] - 30;
                        w = 98;
                        h = 60;
                     } else {
                        x = Dictionary.itemX[i] - 60;
                        y = Dictionary.itemY[i] - 25;
                        w = 120;
                        h = 50;
                     }

                     // Hovering, not tapping, picks an item; the marker then plays the item's
                     // animation once.
                     if (Sprite.isHovered(x, y, w, h)) {
                        selectedItem = i;
                        markerSprite.x = GameCanvas.offsetX + Dictionary.itemX[i] << 8;
                        markerSprite.y = GameCanvas.offsetY + Dictionary.itemY[i] << 8;
                        markerSprite.animator.play(itemKinds[i] + 1, 1);
                        GameCanvas.playSfx(29);
                        break;
                     }
                  }
               }

               // allCollected stays true only when all five bits are already set, which starts the
               // completion effect.
               if (allCollected) {
                  effectSprite.animator.attach(GameCanvas.images[72]);
                  effectSprite.animator.play(4, 1);
                  effectSprite.x = GameCanvas.offsetX + 320 << 8;
                  effectSprite.y = GameCanvas.offsetY + 180 << 8;
                  collectState = 2;
                  GameCanvas.playSfx(23);
               }
               proceed = false;
            } else {
               // The item counts as collected only after its marker animation ends, so one item is
               // taken at a time.
               if (markerSprite.animator.isFinished()) {
                  collectedMask |= 1 << selectedItem;
                  selectedItem = -1;
               }
               proceed = false;
            }
         } else if (collectState == 2) {
            if (effectSprite.animator.isFinished()) {
               collectState = 3;
               lineTime = 0;
            }
            proceed = false;
         } else {
            // proceed only lets the shared advance code run; the line still ends only if this
            // tick's keyType is an advance key.
            if (GameCanvas.pollInput() > 0) {
               lineTime = 0;
               proceed = true;
            } else {
               proceed = false;
            }
         }

         if (!proceed) {
            return;
         }
      } else if (sceneIds[total * 3] == 104) {
         int key = GameCanvas.pollInput();
         advanceRequested = false;
         boolean proceed = false;
         if (mapState == 0) {
            // The map opens on a drag that starts inside the row 3 area and whose total distance
            // exceeds 50. Example: 30 pixels across plus 25 down gives 55.
            if (Sprite.isInside(mapRegions[3][0], mapRegions[3][1], mapRegions[3][2], mapRegions[3][3])
                  && GameCanvas.absValue(GameCanvas.touchX - GameCanvas.lastTouchX) + GameCanvas.absValue(GameCanvas.touchY - GameCanvas.lastTouchY) > 50) {
               mapState = 1;
               effectSprite.animator.play(1, 1);
               GameCanvas.playSfx(36);
            }
         } else if (mapState == 1) {
            // The regions are read only after animation 1 has finished, when the open frame is
            // showing.
            if (effectSprite.animator.currentIndex() == 1 && effectSprite.animator.isFinished()) {
               mapState = 2;
               GameCanvas.currentText = GameCanvas.getText(2522);
               GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 480, 0);

               for(int i = 0; i < mapRegions.length - 1; ++i) {
                  GameCanvas.images[109].getBounds(1, i, mapRegions[i], 0);
                  mapRegions[i][0] += 320;
                  mapRegions[i][1] += 180;
               }
            }
         } else if (mapState == 2) {
            for(int i = 0; i < mapRegions.length - 1; ++i) {
               int x = mapRegions[i][0];
               int y = mapRegions[i][1];
               int w = mapRegions[i][2];
               int h = mapRegions[i][3];
               // Only unvisited regions respond. Each shows its own text, 2526 + i, in the box
               // drawn by drawMatchScene.
               if ((visitedMask >> i & 1) == 0 && Sprite.isTapped(x, y, w, h)) {
                  visitedMask |= 1 << i;
                  mapState = 3;
                  ++visitedCount;
                  GameCanvas.textPos = 0;
                  GameCanvas.currentText = GameCanvas.getText(i + 2526);
                  // The text width is 40 pixels narrower than frame 129, the box it is drawn in.
                  int len = GameCanvas.images[0].frameWidth(129);
                  len -= 40;
                  GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, len, 0);
                  GameCanvas.markDirty();
                  GameCanvas.playSfx(36);
                  break;
               }
            }
         } else if (mapState == 3 && key > 0) {
            // Each key shows the next three lines. After the last page the screen ends once all
            // three regions are visited; otherwise it returns to choosing with prompt 2522 +
            // visitedCount.
            if (GameCanvas.textPos + 3 >= GameCanvas.textOffsets[0]) {
               if (visitedCount == mapRegions.length - 1) {
                  skipMode = 3;
                  proceed = true;
               } else {
                  mapState = 2;
                  GameCanvas.currentText = GameCanvas.getText(2522 + visitedCount);
                  GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 480, 0);
               }
            } else {
               GameCanvas.textPos += 3;
            }
         }

         if (!proceed) {
            return;
         }
      } else {
         // Press screen: after the press animation the next line is set up directly, without the
         // shared advance code.
         if (sceneIds[total * 3] == 105) {
            advanceRequested = false;
            if (pressState == 0) {
               int[] bounds = new int[4];
               GameCanvas.images[110].getBounds(0, 0, bounds, 0);
               bounds[0] += 320;
               bounds[1] += 180;
               // The tap target is the bounds of frame 0 of image 110, moved to screen
               // coordinates.
               if (Sprite.isTapped(bounds[0], bounds[1], bounds[2], bounds[3])) {
                  pressState = 1;
                  effectSprite.animator.play(2, 1);
                  return;
               }
            } else if (pressState == 1 && effectSprite.animator.currentIndex() == 2 && effectSprite.animator.isFinished()) {
               pressState = 2;
               effectSprite.animator.play(1, -1);
               ++total;
               setupLine();
               lineTime = 0;
               cueIndex = 0;
            }
            return;
         }

         // Pick-and-card screen: slots are taken by hovering, then a card is chosen by tapping. It
         // ends only after the kind 15 card's animation.
         if (sceneIds[total * 3] == 109) {
            boolean allCollected = true;
            advanceRequested = false;
            boolean proceed;
            if (pickState == 0) {
               if (GameCanvas.pollInput() > 0) {
                  pickState = 1;
                  GameCanvas.currentText = GameCanvas.getText(3000);
                  GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
               }
               proceed = false;
            } else if (pickState == 1) {
               if (pickedIndex < 0) {
                  for(int i = 0; i < 5; ++i) {
                     if ((collectedMask >> i & 1) == 0) {
                        allCollected = false;
                        // Each slot responds in a 98x98 box centred on its position.
                        if (Sprite.isHovered(Dictionary.slotX[i] - 49, Dictionary.slotY[i] - 49, 98, 98)) {
                           pickedIndex = i;
                           markerSprite.x = GameCanvas.offsetX + Dictionary.slotX[i] << 8;
                           markerSprite.y = GameCanvas.offsetY + Dictionary.slotY[i] << 8;
                           markerSprite.animator.play(18, 1);
                           GameCanvas.playSfx(38);
                           break;
                        }
                     }
                  }

                  if (allCollected) {
                     effectSprite.animator.attach(GameCanvas.images[72]);
                     effectSprite.animator.play(4, 1);
                     effectSprite.x = GameCanvas.offsetX + 320 << 8;
                     effectSprite.y = GameCanvas.offsetY + 180 << 8;
                     pickState = 2;
                  }
                  proceed = false;
               } else {
                  if (markerSprite.animator.isFinished()) {
                     collectedMask |= 1 << pickedIndex;
                     pickedIndex = -1;
                     // remainingItems is the count from the last draw and includes the item just
                     // taken, so 5 means the first pick and 2 the fourth.
                     if (remainingItems == 5) {
                        GameCanvas.currentText = GameCanvas.getText(3000);
                        GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                     } else if (remainingItems == 2) {
                        GameCanvas.currentText = GameCanvas.getText(3001);
                        GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                     }
                  }
                  proceed = false;
               }
            } else if (pickState == 2) {
               // The card phase begins once the effect ends; tapPending is cleared as it starts.
               if (effectSprite.animator.isFinished()) {
                  pickState = 3;
                  GameCanvas.currentText = GameCanvas.getText(3002);
                  GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                  GameCanvas.markDirty();
                  GameCanvas.tapPending = false;
               }
               proceed = false;
            } else if (pickedIndex == -1) {
               for(int i = 0; i < cardKinds.length; ++i) {
                  int x = 320 + cardBounds[i][0];
                  int y = 180 + cardBounds[i][1];
                  int w = cardBounds[i][2];
                  int h = cardBounds[i][3];
                  int halfW = w >> 1;
                  int halfH = h >> 1;
                  // x2 and y2 are the card's centre in 1/256 pixel units, where the marker plays
                  // the card's animation.
                  int x2 = GameCanvas.offsetX + x + halfW << 8;
                  int y2 = GameCanvas.offsetY + y + halfH << 8;
                  if (Sprite.isTapped(x, y, w, h)) {
                     pickedIndex = i;
                     markerSprite.x = x2;
                     markerSprite.y = y2;
                     markerSprite.animator.play(cardKinds[i] + 1, 1);
                     if (cardKinds[pickedIndex] == 15) {
                        GameCanvas.currentText = GameCanvas.getText(3003);
                        GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                        break;
                     }

                     GameCanvas.currentText = GameCanvas.getText(3004);
                     GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                     break;
                  }
               }
               proceed = false;
            } else if (markerSprite.animator.isFinished()) {
               if (cardKinds[pickedIndex] == 15) {
                  sceneState = 2;
                  proceed = true;
               } else {
                  pickedIndex = -1;
                  GameCanvas.currentText = GameCanvas.getText(3002);
                  GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                  proceed = false;
               }
            } else {
               proceed = false;
            }

            if (!proceed) {
               return;
            }
         } else if (sceneIds[total * 3] == 111) {
            advanceRequested = false;
            boolean allStamped = true;
            int key = GameCanvas.pollInput();
            boolean proceed;
            if (stampState == 0) {
               if (key > 0) {
                  GameCanvas.markDirty();
                  stampState = 1;
                  stampHint = GameCanvas.getText(2974);
               }
               proceed = false;
            } else if (stampState == 1) {
               // The scan stops at the first tapped cell. allStamped is therefore only complete on
               // ticks with no tapped cell, which is when the completion check runs.
               int i = 0;
               while (true) {
                  if (i >= stampCells.length) {
                     if (allStamped) {
                        markerSprite.animator.attach(GameCanvas.images[72]);
                        markerSprite.animator.play(4, 1);
                        markerSprite.x = GameCanvas.offsetX + 320 << 8;
                        markerSprite.y = GameCanvas.offsetY + 180 << 8;
                        stampState = 3;
                        break;
                     }

                     if (Sprite.isTapped(stampArea[0], stampArea[1], stampArea[2], stampArea[3])) {
                        stampState = 2;
                        stampHint = GameCanvas.getText(2975);
                        GameCanvas.markDirty();
                     }
                     break;
                  }

                  if (stamps[i] == null) {
                     allStamped = false;
                  }

                  // Tapping a filled cell shows a message (state 2). Tapping an empty one makes a
                  // looping stamp sprite there.
                  if (Sprite.isTapped(stampCells[i][0], stampCells[i][1], stampCells[i][2], stampCells[i][3])) {
                     if (stamps[i] != null) {
                        stampState = 2;
                        stampHint = GameCanvas.getText(2976);
                     } else {
                        if (stampCount == 0) {
                           stampHint = GameCanvas.getText(2974);
                        }

                        stamps[i] = new Sprite();
                        stamps[i].animator = new Animator(GameCanvas.images[113], 120, 120);
                        stamps[i].animator.attach(GameCanvas.images[113]);
                        stamps[i].animator.play(0, -1);
                        // The stamp's position comes from GameCanvas.randomX and randomY, not from
                        // the cell.
                        stamps[i].x = GameCanvas.randomX() << 8;
                        stamps[i].y = GameCanvas.randomY() << 8;
                        GameCanvas.playSfx(39);
                     }

                     GameCanvas.markDirty();
                     break;
                  }
                  ++i;
               }
               proceed = false;
            } else if (stampState == 3) {
               // Waits for animation 4 of the completion effect to end before showing the result
               // image.
               if (markerSprite.animator.currentIndex() == 4 && markerSprite.animator.isFinished()) {
                  stampState = 4;
               }
               proceed = false;
            } else if (stampState == 4) {
               if (key > 0) {
                  GameCanvas.markDirty();
                  sceneState = 2;
                  // Freeing the grid lets the next type 111 setup rebuild it from fresh sizes.
                  stampCells = null;
                  stamps = null;
                  stampArea = null;
                  stampHint = null;
                  proceed = true;
               } else {
                  proceed = false;
               }
            } else if (stampState == 2 && key > 0) {
               GameCanvas.markDirty();
               stampState = 1;
               stampHint = GameCanvas.getText(2974);
               proceed = false;
            } else {
               proceed = false;
            }

            if (!proceed) {
               return;
            }
         } else if (sceneIds[total * 3] == 110) {
            advanceRequested = false;
            int key = GameCanvas.pollInput();
            boolean proceed;
            if (swipeState == 0) {
               if (key > 0) {
                  GameCanvas.markDirty();
                  swipeState = 1;
                  GameCanvas.currentText = GameCanvas.getText(2830);
                  GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
               }
               proceed = false;
            } else if (swipeState == 1) {
               // Example: a strip with y 100 and height 80, pressed at 90 and dragged to 120,
               // clamps to startY 100 and endY 120. The distance of 20 is over 15, so the swipe
               // counts if touchX lies inside the strip.
               int startY = 0;
               int endY = 0;
               int pressY = GameCanvas.lastTouchY;
               int touchX = GameCanvas.touchX;
               int touchY = GameCanvas.touchY;
               // clamp the drag to the vertical extent of the swipe area
               if (GameCanvas.dragging) {
                  if (pressY < swipeArea[1]) {
                     startY = swipeArea[1];
                  } else if (pressY > swipeArea[1] + swipeArea[3]) {
                     startY = swipeArea[1] + swipeArea[3];
                  } else {
                     startY = pressY;
                  }

                  if (touchY < swipeArea[1]) {
                     endY = swipeArea[1];
                  } else if (touchY > swipeArea[1] + swipeArea[3]) {
                     endY = swipeArea[1] + swipeArea[3];
                  } else {
                     endY = touchY;
                  }
               }

               if (GameCanvas.tapPending && GameCanvas.absValue(endY - startY) > 15 && touchX >= swipeArea[0] && touchX <= swipeArea[0] + swipeArea[2]) {
                  GameCanvas.tapPending = false;
                  swipeState = 2;
                  // The next strip is part 1 at index swipeCount, read before the count is raised.
                  GameCanvas.images[115].getBounds(1, swipeCount, swipeArea, 0);
                  swipeArea[0] += 320;
                  swipeArea[1] += 180;
                  ++swipeCount;
                  effectSprite.animator.play(1 + swipeCount, 1);
                  GameCanvas.playSfx(33);
               }
               proceed = false;
            } else if (swipeState == 2 && effectSprite.animator.isFinished()) {
               // Trace: the swipes play animations 2, 4 and 6, and after each ends the count is 2,
               // 4 and 5. The third ending reaches 5 and finishes the screen.
               if (swipeCount >= 5) {
                  sceneState = 2;
                  proceed = true;
               } else {
                  swipeState = 1;
                  ++swipeCount;
                  effectSprite.animator.play(1 + swipeCount, -1);
                  if (swipeCount == 2) {
                     GameCanvas.currentText = GameCanvas.getText(2830);
                     GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                  }
                  proceed = false;
               }
            } else {
               proceed = false;
            }

            if (!proceed) {
               return;
            }
         } else {
            // Loading screen: clears the scene and then waits a fixed number of ticks.
            if (sceneIds[total * 3] == 112) {
               advanceRequested = false;
               if (loadingTicks == 0) {
                  ++loadingTicks;
                  GameCanvas.isLost = true;
                  // Sprites are removed from the end of the list backwards, so removal does not
                  // disturb the indices not yet visited.
                  int n = GameCanvas.spriteCount;
                  while (--n >= 0) {
                     GameCanvas.removeSprite(GameCanvas.sprites[n], false);
                  }
                  GameCanvas.clearSprites(false);
                  GameCanvas.savedGems = Stats.gems;
                  GameCanvas.savedCoins = Stats.coins;
               }

               // The first tick raises loadingTicks twice, so the screen ends on the 29th tick.
               if (++loadingTicks >= 30) {
                  loadingTicks = 0;
                  sceneState = 2;
               }
               return;
            }

            // Option screen: a tapped option blinks for 20 ticks. Only a kind 1 option ends the
            // screen; others go back to the choice.
            if (sceneIds[total * 3] == 113) {
               advanceRequested = false;
               int key = GameCanvas.pollInput();
               boolean proceed = false;
               if (optionState == 0) {
                  if (key > 0) {
                     optionState = 1;
                     GameCanvas.currentText = GameCanvas.getText(3119);
                     GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                  }
               } else if (selectedOption == -1) {
                  for(int i = 0; i < optionKinds.length; ++i) {
                     if (Sprite.isTapped(320 + optionBounds[i][0], 180 + optionBounds[i][1], optionBounds[i][2], optionBounds[i][3])) {
                        selectedOption = i;
                        if (optionKinds[selectedOption] == 0) {
                           GameCanvas.currentText = GameCanvas.getText(3121);
                           GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                           break;
                        }

                        GameCanvas.currentText = GameCanvas.getText(3120);
                        GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                        break;
                     }
                  }
               } else if (++blinkTicks > 20) {
                  blinkTicks = 0;
                  if (optionKinds[selectedOption] == 1) {
                     sceneState = 2;
                     optionBounds = null;
                     proceed = true;
                  } else {
                     selectedOption = -1;
                     GameCanvas.currentText = GameCanvas.getText(3119);
                     GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
                  }
               }

               if (!proceed) {
                  return;
               }
            }
         }
      }

      // Types 103, 107 and 108 do not page on keys; they set advance themselves when their step is
      // done.
      boolean advance = false;
      if (sceneIds[total * 3] == 103) {
         advanceRequested = false;
         // The sound plays on each tick that shows frame 3, and the line may end once the effect
         // finishes.
         if (effectSprite.animator.getFrame() == 3) {
            GameCanvas.playSfx(28);
         }

         if (effectSprite.animator.isFinished()) {
            advance = true;
         }
      }

      if (sceneIds[total * 3] == 107) {
         advanceRequested = false;
         boolean proceed;
         if (choiceState == 2) {
            proceed = GameCanvas.confirmed;
         } else {
            // The two page buttons start a dialog animation; its end flips choiceState between 0
            // and 1.
            if ((Sprite.isTapped(395, 292, 120, 57) && choiceState == 0 || Sprite.isTapped(121, 292, 120, 57) && choiceState == 1) && !GameCanvas.dialogOpen) {
               GameCanvas.dialogOpen = true;
               GameCanvas.dialogAnim = new Animator(GameCanvas.images[76], 0, 0);
               if (choiceState == 0) {
                  GameCanvas.dialogAnim.play(18, 1);
                  GameCanvas.dialogAnim.setPosition(414, 292);
               } else if (choiceState == 1) {
                  GameCanvas.dialogAnim.play(17, 1);
                  GameCanvas.dialogAnim.setPosition(129, 292);
               }

               GameCanvas.redrawOverlay();
            }

            if (GameCanvas.dialogOpen && GameCanvas.dialogAnim != null) {
               GameCanvas.dialogAnim.update(GameCanvas.frameDelta);
            }

            if (GameCanvas.dialogAnim != null && GameCanvas.dialogAnim.isFinished() && GameCanvas.dialogOpen) {
               if (choiceState == 0) {
                  choiceState = 1;
               } else if (choiceState == 1) {
                  choiceState = 0;
               }

               GameCanvas.dialogOpen = false;
               GameCanvas.dialogAnim = null;
            }

            // Rows are 54 pixels apart from y 97. A row matching speakerSide (1 to 3) gives 2,
            // another row gives 3, and the fourth row gives 4.
            if (choiceState == 1) {
               if (Sprite.isTapped(200, 97, 220, 52)) {
                  if (speakerSide[total] == 1) {
                     choiceState = 2;
                  } else {
                     choiceState = 3;
                  }
               } else if (Sprite.isTapped(200, 151, 220, 52)) {
                  if (speakerSide[total] == 2) {
                     choiceState = 2;
                  } else {
                     choiceState = 3;
                  }
               } else if (Sprite.isTapped(200, 205, 220, 52)) {
                  if (speakerSide[total] == 3) {
                     choiceState = 2;
                  } else {
                     choiceState = 3;
                  }
               } else if (Sprite.isTapped(200, 259, 220, 52)) {
                  choiceState = 4;
               }

               if (choiceState >= 3) {
                  proceed = true;
               } else {
                  if (choiceState == 2) {
                     // Reward example: data[13] 10 and data[14] 3 with state 2 give 10 - 6 = 4.
                     // The result is held at 1 or more.
                     int cash = triggerSprite.data[13] - triggerSprite.state * triggerSprite.data[14];
                     if (cash < 1) {
                        cash = 1;
                     }

                     if (cash == 1) {
                        GameCanvas.currentText = GameCanvas.getText(2049);
                     } else {
                        GameCanvas.currentText = GameCanvas.getText(2050);
                        // Text 2050 has "$$" replaced by the reward amount; a reward of 1 uses
                        // text 2049 unchanged.
                        int pos = GameCanvas.currentText.indexOf("$$");
                        GameCanvas.currentText = (new StringBuffer()).append(GameCanvas.currentText.substring(0, pos)).append(Integer.toString(cash)).append(GameCanvas.currentText.substring(pos + 2, GameCanvas.currentText.length())).toString();
                     }

                     // The score is capped at 999.
                     Stats.score += cash;
                     if (Stats.score > 999) {
                        Stats.score = 999;
                     }

                     GameCanvas.textOffsets = GameCanvas.images[121].layoutText(GameCanvas.currentText, 322, 0);
                     // Because + binds tighter than <<, the marker is moved 7 pixels right of and
                     // 133 pixels below the narration marker position.
                     markerSprite.x = 119424 + (GameCanvas.offsetX + 7 << 8);
                     markerSprite.y = 54912 + (GameCanvas.offsetY + 135 - 2 << 8);
                  }
                  proceed = false;
               }
            } else {
               proceed = false;
            }
         }

         if (!proceed) {
            return;
         }
         advance = true;
      }

      // Yes/no screen: choiceMode 1 tells finishScene to use choseYes. The line advances only
      // after updateScene has turned a press into state 4.
      if (sceneIds[total * 3] == 108) {
         choiceMode = 1;
         advanceRequested = false;
         if (Sprite.isTapped(190, 195, 135, 67)) {
            choseYes = true;
            choiceState = 1;
            GameCanvas.playSfx(17);
         } else if (Sprite.isTapped(362, 195, 135, 67)) {
            choseYes = false;
            choiceState = 2;
            GameCanvas.playSfx(18);
         }

         if (choiceState < 4) {
            return;
         }
         advance = true;
      }

      // Keys 11, 5 and 19, or a set flag, advance the text.
      if (advanceRequested || advance || keyType == 11 || keyType == 5 || keyType == 19) {
         if (getDialogLength() > clearTime) {
            clearTime = getDialogLength();
         }

         // While skipMode is below 3 and text remains, the first advance only finishes the reveal.
         if (skipMode < 3 && GameCanvas.textPos < GameCanvas.textOffsets[0]) {
            skipMode = 3;
            return;
         }

         // The collection screen pages 10 lines at a time, others 3. A type 103 line pages only
         // after its effect ends.
         if (sceneIds[total * 3] == 102) {
            GameCanvas.textPos += 10;
         } else if (sceneIds[total * 3] == 103) {
            if (!effectSprite.animator.isFinished()) {
               return;
            }

            GameCanvas.textPos += 3;
         } else {
            GameCanvas.textPos += 3;
         }

         // Example: with 5 lines, textPos 0 becomes 3 and the last two lines show. The next
         // advance gives 6, which is 5 or more, so textPos goes back to 3 and the line ends.
         if (advanceRequested || GameCanvas.textPos >= GameCanvas.textOffsets[0]) {
            GameCanvas.textPos -= 3;
            // A speaker leaving after this line, because it is the last line or the next line has
            // another speaker on that side, gets an exit transition first.
            if (sceneIds[total * 3] < 100) {
               playing = false;
               if (total == lineCount - 1 || sceneIds[total * 3] != sceneIds[(total + 1) * 3]) {
                  playing = true;
                  reference = left;
                  left.setState(2, true);
               }

               if (total == lineCount - 1 || sceneIds[total * 3 + 1] != sceneIds[(total + 1) * 3 + 1]) {
                  playing = true;
                  reference = right;
                  right.setState(2, true);
               }
            }

            // With no exit transition the next line starts at once; tickScene otherwise waits for
            // the transition.
            if (!playing) {
               if (total >= lineCount - 1) {
                  Sprite save1;
                  if (triggerId >= 0 && (save1 = GameCanvas.findSprite(triggerId)) != null && (save1.kind == 102 || save1.kind == 104)) {
                     finishScene();
                  }

                  sceneState = 2;
                  return;
               }

               ++total;
               setupLine();
               lineTime = 0;
               cueIndex = 0;
            }
         }
      }
   }

   /**
    * Runs the action of sprite id. Kind 102 sets a flag, kind 104 starts a level change with a
    * fade, any other kind is toggled, and a missing sprite is reported.
    */
   private static void playActionAt(int id) {
      Sprite temp = GameCanvas.findSprite(id);
      if (temp == null) {
         GameCanvas.notifyMissing(id);
      } else if (temp.kind == 102) {
         Sprite.activateFlag(id);
      } else if (temp.kind == 104) {
         GameCanvas.lastLevel = temp.data[7];
         if (temp.data[8] == 1) {
            // 16777215 is 0xFFFFFF, used as the RGB part of the fade fill built in updateScene.
            GameCanvas.fadeColor = 16777215;
         } else {
            GameCanvas.fadeColor = 0;
         }

         GameCanvas.changeScene(101);
         GameCanvas.nextTransition = 202;
         GameCanvas.pendingTransition = true;
      } else {
         temp.toggle(true);
      }
   }

   /**
    * Runs the scene's end actions. The cleanup at the end of the method runs only when the trigger
    * sprite is not kind 106.
    */
   private static void finishScene() {
      advanceRequested = false;
      if (dialogId == 1) {
         Sprite.inputPad.press(4096);
      }

      // A kind 106 trigger uses the choice result: correct (2) stores Sprite.choiceValue and runs
      // data[10], wrong (3) raises the state and runs data[11], and the last row (4) runs
      // data[12].
      if (triggerSprite != null && triggerSprite.kind == 106) {
         if (choiceState == 2) {
            triggerSprite.state = Sprite.choiceValue;
            playActionAt(triggerSprite.data[10]);
         } else if (choiceState == 3) {
            ++triggerSprite.state;
            playActionAt(triggerSprite.data[11]);
         } else if (choiceState == 4) {
            playActionAt(triggerSprite.data[12]);
         }

      } else {
         // Without a yes/no line (choiceMode below 1) or after a yes, the trigger's own action
         // runs; a no runs data[18] instead when it is not negative.
         if (triggerId >= 0 && (choiceMode < 1 || choiceMode == 1 && choseYes)) {
            playActionAt(triggerId);
         }

         if (choiceMode == 1 && !choseYes && triggerSprite.data[18] >= 0) {
            playActionAt(triggerSprite.data[18]);
         }

         if (linkedId > 0) {
            Sprite box = GameCanvas.findSprite(triggerId);
            Sprite chest;
            if ((chest = GameCanvas.findSprite(linkedId)) != null && chest.kind == 53) {
               // A linked kind 53 object showing animation 9 or 11 takes the savedValue of a kind
               // 102 trigger into data[11]; without one it plays animation 8. A kind 98 object
               // plays animation 1.
               if (chest.animator.currentIndex() == 9 || chest.animator.currentIndex() == 11) {
                  if (box != null && box.kind == 102) {
                     chest.data[11] = box.savedValue;
                  } else {
                     chest.animator.play(8, -1);
                  }
               }
            } else if (chest != null && chest.kind == 98) {
               chest.animator.play(1, -1);
            }
         }

         // data[17] sets the chapter when not negative, and data[12] equal to 2 switches to scene
         // 107.
         if (triggerSprite != null) {
            if (triggerSprite.data[17] >= 0) {
               Sprite.chapterId = triggerSprite.data[17];
            }

            if (triggerSprite.data[12] == 2) {
               GameCanvas.changeScene(107);
            }
         }

         GameCanvas.pendingLoad = false;
         if (GameCanvas.currentSceneId == 103) {
            GameCanvas.changeScene(101);
         }

         // Releases the line arrays and resets the choice state, so a new loadSceneScript call is
         // needed before the next updateScene.
         sceneIds = null;
         speakerSide = null;
         shakeFlags = null;
         choseYes = false;
         choiceMode = -1;
         choiceState = -1;
         left.animator = null;
         right.animator = null;
         GameCanvas.resetObjects(-1, -2, false);
         GameCanvas.resetScroll();
         // Only the corner hotspot is added back; the full-screen 202 areas belong to the dialog.
         GameCanvas.addHotspot(0, 0, 67, 60, 201);
      }
   }

   /**
    * Draws every remaining item except the one being animated, which the marker shows, then a text
    * chosen by how many remain, counting that one.
    */
   private static void drawSlotCounter() {
      int keyIndex = 0;

      for(int i = 0; i < 5; ++i) {
         if ((collectedMask >> i & 1) == 0) {
            if (i != selectedItem) {
               ++keyIndex;
               effectSprite.x = GameCanvas.offsetX + Dictionary.itemX[i] << 8;
               effectSprite.y = GameCanvas.offsetY + Dictionary.itemY[i] << 8;
               effectSprite.animator.play(itemKinds[i], 1);
               effectSprite.draw();
            } else {
               ++keyIndex;
            }
         }
      }

      if (selectedItem >= 0) {
         markerSprite.draw();
      }

      GameCanvas.images[123].setStyle(15);
      // One remaining uses text 342, two to four use 341, and five use 344 once past the intro.
      if (keyIndex == 1) {
         GameCanvas.drawText(123, 0, GameCanvas.getText(342), 320, 312, 17);
      } else if (keyIndex > 1 && keyIndex <= 4) {
         GameCanvas.drawText(123, 0, GameCanvas.getText(341), 320, 312, 17);
      } else if (keyIndex == 5 && collectState != 0) {
         GameCanvas.drawText(123, 0, GameCanvas.getText(344), 320, 312, 17);
      }

   }

   /**
    * While opening, only the animation shows. Otherwise the closed frame 0 or open frame 4 is
    * drawn, with frame i + 1 over it for each visited region.
    */
   private static void drawMatchScene() {
      if (mapState == 1) {
         effectSprite.draw();
      } else {
         int i = 0;
         if (mapState != 0) {
            i = 4;
         }

         GameCanvas.images[109].drawFrame(GameCanvas.graphics, i, 320, 180, 0);

         for(int i1 = 0; i1 < mapRegions.length - 1; ++i1) {
            if ((visitedMask >> i1 & 1) == 1) {
               GameCanvas.images[109].drawFrame(GameCanvas.graphics, i1 + 1, 320, 180, 0);
            }
         }

         GameCanvas.images[121].reset(0);
         // In state 3 the region's text and a continue marker sit in box frame 129; otherwise the
         // prompt is shown near the bottom.
         if (mapState == 3) {
            GameCanvas.images[0].drawFrame(GameCanvas.graphics, 129, 320, 180, 0);
            GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 180, GameCanvas.textPos, 3, 3, clearTime);
            markerSprite.x = 122304 + (GameCanvas.offsetX << 8);
            markerSprite.y = 55296 + (GameCanvas.offsetY << 8);
            markerSprite.draw();
         } else {
            GameCanvas.images[123].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 292, 0, 1000, 3, 1000);
         }

      }
   }

   /**
    * The prompt shows only before the press; afterwards just the animation is drawn.
    */
   private static void drawWait() {
      effectSprite.draw();
      GameCanvas.images[123].setStyle(16);
      if (pressState == 0) {
         GameCanvas.images[123].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 297, 0, 1000, 3, 1000);
      }

      GameCanvas.images[123].end();
   }

   /**
    * State 2 shows the reward text in a narration box. Otherwise it draws a header with the title
    * text from sceneIds[total * 3 + 1] and the page for state 0 or 1.
    */
   private static void drawChoiceMenu() {
      if (choiceState == 2) {
         GameCanvas.images[121].setStyle(3);
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, 129, 320, 312, 0);
         GameCanvas.images[121].reset(0);
         GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 157, 311, GameCanvas.textPos, 3, 6, clearTime);
         markerSprite.draw();
      } else {
         GameCanvas.images[0].drawFrame(GameCanvas.graphics, 166, 320, 45, 0);
         GameCanvas.drawText(122, 0, GameCanvas.getText(sceneIds[total * 3 + 1]), 320, 82, 3);
         if (choiceState == 0) {
            if (Sprite.isHovered(395, 292, 120, 57)) {
               GameCanvas.images[76].drawFrame(GameCanvas.graphics, 111, 414, 292, 0);
            } else {
               GameCanvas.images[76].drawFrame(GameCanvas.graphics, 110, 414, 292, 0);
            }

            if (GameCanvas.dialogOpen && GameCanvas.dialogAnim != null) {
               GameCanvas.dialogAnim.draw();
            }

            GameCanvas.images[121].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 177, GameCanvas.textPos, 3, 3, clearTime);
         } else if (choiceState == 1) {
            if (Sprite.isHovered(121, 292, 120, 57)) {
               GameCanvas.images[76].drawFrame(GameCanvas.graphics, 109, 129, 292, 0);
            } else {
               GameCanvas.images[76].drawFrame(GameCanvas.graphics, 108, 129, 292, 0);
            }

            if (GameCanvas.dialogOpen && GameCanvas.dialogAnim != null) {
               GameCanvas.dialogAnim.draw();
            }

            // Four rows 54 pixels apart. The first three use choiceTextBase + row as labels and
            // the fourth uses text 3.
            for(int col = 0; col < 4; ++col) {
               if (Sprite.isHovered(200, 97 + col * 54, 220, 52)) {
                  GameCanvas.images[76].drawFrame(GameCanvas.graphics, 94, 202, 102 + col * 54, 0);
               } else {
                  GameCanvas.images[76].drawFrame(GameCanvas.graphics, 93, 202, 102 + col * 54, 0);
               }

               if (col < 3) {
                  GameCanvas.drawText(122, 2, GameCanvas.getText(choiceTextBase[total] + col), 227, 119 + col * 54, 20);
               } else {
                  GameCanvas.drawText(122, 2, GameCanvas.getText(3), 227, 119 + col * 54, 20);
               }
            }
         }

      }
   }

   /**
    * Draws the card board and the cards, leaving out a picked card in phase 3 because the marker
    * animates it, then slots or the effect by phase.
    */
   private static void drawPuzzleGrid() {
      GameCanvas.images[124].drawFramePart(GameCanvas.graphics, 0, 0, 320, 180, 0);

      for(int i = 0; i < cardKinds.length; ++i) {
         if (pickState != 3 || i != pickedIndex) {
            int col = 320 + cardBounds[i][0];
            int row = 180 + cardBounds[i][1];
            int halfW = cardBounds[i][2] >> 1;
            int halfH = cardBounds[i][3] >> 1;
            int x = col + halfW;
            int y = row + halfH;
            if (cardKinds[i] == 13) {
               GameCanvas.images[38].drawFramePart(GameCanvas.graphics, 13, 0, x, y, 0);
            } else {
               GameCanvas.images[38].drawFramePart(GameCanvas.graphics, 15, 0, x, y, 0);
            }
         }
      }

      // remainingItems is recounted only in the slot phase, and includes the slot being animated.
      if (pickState <= 1) {
         remainingItems = 0;
         for(int row = 0; row < 5; ++row) {
            if ((collectedMask >> row & 1) == 0) {
               if (row != pickedIndex) {
                  ++remainingItems;
                  effectSprite.x = GameCanvas.offsetX + Dictionary.slotX[row] << 8;
                  effectSprite.y = GameCanvas.offsetY + Dictionary.slotY[row] << 8;
                  effectSprite.animator.play(17, -1);
                  effectSprite.draw();
               } else {
                  ++remainingItems;
               }
            }
         }

         if (pickedIndex >= 0) {
            markerSprite.draw();
         }
      } else if (pickState == 2) {
         effectSprite.draw();
      } else if (pickState == 3 && pickedIndex >= 0) {
         markerSprite.draw();
      }

      if (pickState != 2) {
         GameCanvas.images[123].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 330, 0, 1000, 3, 1000);
      }

   }

   /**
    * Draws the field, the text while stampState is 3 or lower, the stamps in states 1 to 3, and
    * the result image in state 4.
    */
   private static void drawSlotScene() {
      GameCanvas.images[76].drawFrame(GameCanvas.graphics, 8, 320, 180, 0);
      if (stampState <= 3) {
         GameCanvas.images[122].reset(0);
         GameCanvas.textOffsets = GameCanvas.images[122].layoutText(GameCanvas.currentText, 345, 0);
         GameCanvas.images[122].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 135, 180 + shakeOffset, 0, 1000, 6, 1000);
      }

      // stampCount is rebuilt from the stamps drawn, which tickScene reads to reset the hint on
      // the first stamp.
      if (stampState >= 1 && stampState <= 3) {
         stampCount = 0;

         for(int col = 0; col < stampCells.length; ++col) {
            if (stamps[col] != null) {
               stamps[col].draw();
               ++stampCount;
            }
         }

         if (stampState == 3) {
            markerSprite.draw();
         }
      } else if (stampState == 4) {
         GameCanvas.images[114].drawFrame(GameCanvas.graphics, 0, 320, 180, 0);
      }

      if (stampState <= 2) {
         GameCanvas.drawText(123, 0, stampHint, 320, 330, 3);
      } else if (stampState == 4 && (System.currentTimeMillis() & 512L) != 0L) {
         GameCanvas.drawText(122, 1, GameCanvas.getText(40), 320, 330, 3);
      }

   }

   /**
    * Adds one dot for each even i below loadingTicks % 12. Example: 7 ticks gives i 0, 2, 4 and 6,
    * so 4 dots; the count cycles from 0 to 6.
    */
   private static void drawLoadingDots() {
      StringBuffer t = new StringBuffer(GameCanvas.currentText);
      int maxDots = loadingTicks % 12;

      for(int i = 0; i < maxDots; ++i) {
         if (i % 2 == 0) {
            t.append(".");
         }
      }

      GameCanvas.drawText(123, 0, t.toString(), 250, 180, 6);
   }

   private static void drawFrameGrid() {
      GameCanvas.images[124].drawFramePart(GameCanvas.graphics, 0, 0, 320, 180, 0);

      for(int col = 0; col < optionKinds.length; ++col) {
         // the selected option blinks while its result is shown
         if (optionState != 1 || col != selectedOption || blinkTicks % 5 <= 2) {
            // Each option is drawn at its left edge plus half its width and its top plus its full
            // height, from the bounds read in setupLine.
            int row = 320 + optionBounds[col][0];
            int x = 180 + optionBounds[col][1];
            int w = optionBounds[col][2] >> 1;
            int h = optionBounds[col][3];
            GameCanvas.images[66].drawFramePart(GameCanvas.graphics, optionKinds[col], 0, row + w, x + h, 0);
         }
      }

      // The text is laid out again each frame, so a text change made by tickScene shows without
      // extra setup.
      GameCanvas.textOffsets = GameCanvas.images[123].layoutText(GameCanvas.currentText, 640, 0);
      GameCanvas.images[123].drawTextLine(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textOffsets, 320, 330, 0, 1000, 3, 1000);
   }
}
