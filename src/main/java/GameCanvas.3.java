import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,Config{
  
  private static int mode;
  public static int P1;
  private static int frameCounter;

  private static Animation scrollUp;
  private static Animation scrollDown;
  private static Animation bossAnim;
  public static Animation activeItem;

public static Animation focusSprite;
public static Animation currentScreen;

public static final int[] defaultCommands;

  public static int[] activeBuffer;

  public static int colorCount;

  public static int cameraY2;

  private static int[] hitCount;

  private static int[] hitTable;

  private static int cursorIndex;

  private static int pageOffset;

  private static int itemCount2;

  private static int menuCountCached;

  private static int menuStep;

  private static boolean hasPendingAction;

  private static int levelIndex;

  private static int eventCode;

  private static String currentLabel;

  private static int eventSubCode;

  private static boolean gameOver;

  private static int menuHeight;

  private static int[] entryTable;

  public static boolean soundEnabled;

  public static boolean musicEnabled;

  private static boolean confirmFlag;

  private static int extraSaveSize;

  private static int configSize;

  private static byte[] saveBuffer;

  private static int saveOffset;

  private static int bottomScrollX;

  private static int bottomScrollDir;

  private static int topScrollX;

  private static int topScrollDir;

  private static boolean hasSaveSlot;

  static boolean stateFlag;

  static boolean hasPendingLoad;

  static boolean isPaused;

  static boolean dialogOpen2;

  static boolean exitRequested3;

  private static int stepCounter;

  public static int screenId;

  private static int bonusTimer;

  public static int combo;

  public static int cameraX3;

  public static int cameraY3;

  public static int offsetX;

  public static int offsetY;

  public static int posY;

  public static boolean hasLeftArrow;

  public static boolean dragActive;

  public static boolean bossAlive;

  static Event activeEntry;

  static boolean overlayActive;

  private static int elapsed;

  private static int fxIndex;

  private static int fxTimer;

  private static int fxX;

  private static boolean canExit;

  private static Image[] icons;

  public static SpriteSheet[] spriteSheets;

  private static int cursorMode;

  private static int cursorCol;

  public static short[] textWidths;

  public static boolean needsRedraw;

  private static boolean eventConsumed;

  public static Graphics screenGraphics = null;

  private static int lastKeyCode;

  static int frameDelta;

  private static void removeEntry(int entry, boolean flag) {
    int found = 0;
    for (int i = 0; i < GameCanvas.itemCount2; i++) {
      if (GameCanvas.hitTable[i] == entry) {
        // Bit 31 marks the entry disabled, and drawEntryList greys it. The marked value no longer
        // equals the plain id, so later lookups by that id skip it.
        GameCanvas.hitTable[i] |= 0x80000000;
        if (flag) {
          found = 1;
        }
      }
      // With flag set, every slot from the match onward takes its right neighbour, so the match
      // drops out and the list closes up. This reads hitTable[itemCount2], so the array needs one
      // slot past the count.
      if (found != 0) {
        GameCanvas.hitTable[i] = GameCanvas.hitTable[i + 1];
      }
    }

    if (found != 0) {
      GameCanvas.itemCount2--;
      if (GameCanvas.cursorIndex > GameCanvas.itemCount2) {
        GameCanvas.cursorIndex = 0;
      }
      if (GameCanvas.cursorIndex > GameCanvas.menuCountCached - 1) {
        GameCanvas.pageOffset = GameCanvas.cursorIndex
            - (GameCanvas.menuCountCached - 1);
      }
    }
  }

  private static void replaceEntry(int oldValue, int newValue) {
    for (int i = 0; i < GameCanvas.itemCount2; i++) {
      if (GameCanvas.hitTable[i] == oldValue) {
        // Only the first match is replaced.
        GameCanvas.hitTable[i] = newValue;
        return;
      }
    }
  }

  /**
   * cursorIndex is the row within the visible page, and pageOffset is the index of the first
   * visible entry. The modulo requires itemCount2 to be nonzero.
   */
  private static void moveSelection() {
    if (GameCanvas.isLeftTapped()) {
      if (GameCanvas.pageOffset == 0 && GameCanvas.cursorIndex == 0) {
        return;
      }
      if (GameCanvas.cursorIndex - 1 < 0 && GameCanvas.pageOffset > 0) {
        GameCanvas.pageOffset--;
      } else {
        GameCanvas.cursorIndex = (GameCanvas.cursorIndex - 1 + GameCanvas.itemCount2)
            % GameCanvas.itemCount2;
      }
      // An out-of-page cursor is pushed into the page offset, keeping cursorIndex below
      // menuCountCached.
      while (GameCanvas.cursorIndex >= GameCanvas.menuCountCached) {
        GameCanvas.pageOffset++;
        GameCanvas.cursorIndex--;
      }
      GameCanvas.needsRedraw = true;
    }
    if (GameCanvas.isRightTapped()) {
      // On the last row of the last page the cursor stays put rather than wrapping.
      if (GameCanvas.pageOffset + GameCanvas.menuCountCached == GameCanvas.itemCount2
          && GameCanvas.cursorIndex == GameCanvas.menuCountCached - 1) {
        return;
      }
      // With fewer items than a page, the modulo wraps the last row to 0. For example, with 3
      // items, cursor 2 becomes 0.
      GameCanvas.cursorIndex = (GameCanvas.cursorIndex + 1 + GameCanvas.itemCount2)
          % GameCanvas.itemCount2;
      while (GameCanvas.cursorIndex >= GameCanvas.menuCountCached) {
        GameCanvas.pageOffset++;
        GameCanvas.cursorIndex--;
      }
      // Scrolling past the last full page wraps to the top. For example, with 8 items and a page
      // of 5, pageOffset reaches at most 3.
      if (GameCanvas.itemCount2 - GameCanvas.menuCountCached >= 0
          && GameCanvas.pageOffset > GameCanvas.itemCount2
              - GameCanvas.menuCountCached) {
        GameCanvas.pageOffset = 0;
        GameCanvas.cursorIndex = 0;
      }
      GameCanvas.needsRedraw = true;
    }
  }

  /**
   * This runs one-time setup for a new menuStep and returns true only on the call that did it. Any
   * nonzero menuStep forces the setup.
   */
  private static boolean handleInput(boolean allowRepeat) {
    if (GameCanvas.menuStep != 0) {
      GameCanvas.cursorMode = -1;
    }
    if (GameCanvas.cursorMode < 0) {
      if (GameCanvas.mode != 15) {
        GameCanvas.needsRedraw = true;
      }
      GameCanvas.cursorCol = 0;
      GameCanvas.cursorMode = 0;
      if (GameCanvas.menuStep == 4) {
        GameCanvas.setAnimSpeed(GameCanvas.colorCount);
      } else if (GameCanvas.menuStep == 1) {
        GameCanvas.setAnimSpeed(4);
      } else if (GameCanvas.menuStep == 2) {
        hasPendingAction = true;
        GameCanvas.cursorMode = 1;
      } else if (GameCanvas.menuStep == 3) {
        if (GameCanvas.mode == 15) {
          // Event 98, sub 0 in mode 15 restores default play state. Screen 102 also resets
          // LevelStore.
          if (eventCode == 98 && eventSubCode == 0) {
            if (GameCanvas.screenId == 102) {
              LevelStore.reset();
            }
            if (GameCanvas.dialogOpen2) {
              GameCanvas.dialogOpen2 = false;
            }
            if (GameCanvas.exitRequested3) {
              GameCanvas.exitRequested3 = false;
            }
            overlayActive = false;
            GameCanvas.elapsed = 0;
            GameCanvas.hasPendingLoad = false;
            GameCanvas.isPaused = false;
            GameCanvas.stepCounter = 0;
            GameCanvas.activeBuffer = GameCanvas.defaultCommands;
            GameCanvas.colorCount = 6;
            GameCanvas.setAnimSpeed(4);
          } else if (eventCode == 39 && eventSubCode == 0) {
            lastKeyCode = -1;
          }
        } else if (GameCanvas.mode == 10 && eventCode == 89 && eventSubCode == 1) {
          // The touch zones are a full-screen zone 213, one zone per visible row with the entry
          // index as its id, and zone 202 at the bottom left.
          GameCanvas.clearTouchZones();
          GameCanvas.addTouchZone(0, 0, 240, 320, 213);
          int itemTotal = GameCanvas.itemCount2;
          int pageSize = GameCanvas.menuCountCached;
          int total = itemTotal;
          int startY = 180 - Math.min(itemTotal, pageSize) * 17;
          int row = 0;
          while (true) {
            int itemCount = GameCanvas.itemCount2;
            int pageCount = GameCanvas.menuCountCached;
            int rows = itemCount;
            if (row >= Math.min(itemCount, pageCount)) {
              break;
            }
            GameCanvas.addTouchZone(20, startY + row * 45, 200, 28,
                GameCanvas.pageOffset + row);
            row++;
          }
          GameCanvas.addTouchZone(0, 280, 67, 40, 202);
        }
        hasPendingAction = false;
        GameCanvas.cursorMode = 1;
      }
      GameCanvas.menuStep = 0;
      return true;
    }
    return false;
  }

  private static void drawEntryList(int listType) {
    int itemTotal = GameCanvas.itemCount2;
    int pageSize = GameCanvas.menuCountCached;
    int total = itemTotal;
    // Rows are 35 pixels apart and start higher the more rows show. For example, 4 visible rows
    // start at 180 - 68 = 112.
    int baseY = 180 - Math.min(itemTotal, pageSize) * 17;
    int iconOffset = 60;
    int textOffset = 80;
    if (GameCanvas.mode >= 10 && GameCanvas.mode <= 17) {
      iconOffset = 0;
      textOffset = 20;
    }

    int row = 0;
    while (true) {
      int count = GameCanvas.itemCount2;
      int pageCnt = GameCanvas.menuCountCached;
      int rowLimit = count;
      if (row >= Math.min(count, pageCnt)) {
        break;
      }

      int index;

      if ((index = (GameCanvas.pageOffset + row) % GameCanvas.itemCount2) < 0) {
        baseY += 35;
        ++row;
      } else {
        String label;
        if (GameCanvas.hitCount != null) {
          int value;
          label = GameCanvas.lookupString(value = GameCanvas.hitTable[index] & 0x0FFFFFFF);
        } else {
          StringBuffer buffer = new StringBuffer();
          int unusedValue = 0;
          label = buffer.append(GameCanvas.lookupString(0)).append(" ").append(index + 1)
              .toString();
        }

        String text = label;

        GameCanvas.spriteSheets[123].setText(text.toUpperCase());
        GameCanvas.spriteSheets[119].setPalette(0);


        int iconFrame;
        // Bit 31 marks a disabled entry (grey icon, palette 4 text), bit 30 a blinking marker
        // unless eventConsumed, and bit 29 palette 5. The low 28 bits hold the string id.
        if ((GameCanvas.hitTable[index] & 0x80000000) == Integer.MIN_VALUE) {
          GameCanvas.spriteSheets[119].setPalette(1);
          iconFrame = 0;
        } else if (row == GameCanvas.cursorIndex) {
          iconFrame = 1;
        } else {
          iconFrame = 0;
        }
        GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, iconFrame, 20, baseY
            + iconOffset, 0);
        if (row == GameCanvas.cursorIndex) {
          GameCanvas.spriteSheets[123].setPalette(2);
        } else {
          GameCanvas.spriteSheets[123].setPalette(0);
        }

        if ((GameCanvas.hitTable[index] & 0x80000000) == Integer.MIN_VALUE) {
          GameCanvas.spriteSheets[123].setPalette(4);
        }

        // blinking marker on entries flagged with bit 30
        if ((GameCanvas.hitTable[index] & 0x40000000) == (1 << 30)
            && !GameCanvas.eventConsumed) {
          // The marker blinks five frames on, five frames off.
          if (GameCanvas.frameCounter % 10 < 5) {
            Image glow = GameCanvas.icons[1];
            int unusedSize = 24;
            int glowY = baseY + 72;
            int unusedX = 219;
            GameCanvas.drawImage(GameCanvas.screenGraphics, glow, 219, glowY, 24);
          }
        }
        if ((GameCanvas.hitTable[index] & 0x20000000) == (1 << 29)) {
          GameCanvas.spriteSheets[123].setPalette(5);
        }

        StringBuffer buffer;
        String suffix;
        // This compares the whole value including flag bits, so a flagged entry gets no suffix.
        if (GameCanvas.hitTable[index] == 95) {
          int level = GameCanvas.getHighestLevel();
          buffer = new StringBuffer().append(text).append(" ").append(level);
          suffix = "%";
          text = buffer.append(suffix).toString();
        } else if (GameCanvas.hitTable[index] == 29) {
          buffer = new StringBuffer().append(text).append(": ");
          if (GameCanvas.hasSaveSlot) {
            int unusedId = 34;
            suffix = GameCanvas.lookupString(34);
          } else {
            int unusedId = 35;
            suffix = GameCanvas.lookupString(35);
          }
          text = buffer.append(suffix).toString();
        }
        GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, text, 120, baseY
            + textOffset, 3);

        baseY += 35;
        ++row;
      }
    }
    int dir = GameCanvas.findFirstReleasedKey();
    // Scroll arrows show only when the list is longer than one page.
    if (GameCanvas.itemCount2 > GameCanvas.menuCountCached) {
      if (GameCanvas.pageOffset > 0) {
        // Direction 8 or 1, or holding touch zone 203, shows the pressed up-arrow frame instead of
        // the animated one. Only modes 6 and 10 draw that frame.
        if (dir == 8 || dir == 1
            || ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.zoneId == 203)) {
          if (GameCanvas.mode == 6) {
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 3, 120, 177, 0);
          } else if (GameCanvas.mode == 10) {
            GameCanvas.spriteSheets[119]
                .drawFrame(GameCanvas.screenGraphics, 3, 120, 177, 0);
          }
        } else {
          GameCanvas.scrollUp.render();
        }
      }
      if (GameCanvas.pageOffset < GameCanvas.itemCount2
          - GameCanvas.menuCountCached) {
        if (dir == 14 || dir == 2
            || ((GameCanvas.hasLeftArrow || GameCanvas.dragActive) && GameCanvas.activeEntry != null && GameCanvas.activeEntry.zoneId == 204)) {
          if (GameCanvas.mode == 6) {
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 5, 120, 305, 0);
          } else if (GameCanvas.mode == 10) {
            GameCanvas.spriteSheets[119]
                .drawFrame(GameCanvas.screenGraphics, 5, 120, 305, 0);
          }
        } else {
          GameCanvas.scrollDown.render();
        }
      }
    }
    if (GameCanvas.bossAlive && GameCanvas.bossAnim != null) {
      GameCanvas.bossAnim.update(GameCanvas.frameDelta);
      // The boss animation is dropped once finished, so it plays only once.
      if (GameCanvas.bossAnim.isFinished()) {
        GameCanvas.bossAlive = false;
        GameCanvas.bossAnim = null;
      }
    }
  }

  private static int getHighestLevel() {
    int level = 0;
    int length;
    // The scan runs from the last threshold, so the highest threshold whose level has flag 4 set
    // wins.
    for (int i = (length = Config.levelThresholds.length) - 1; i >= 0; i--) {
      if ((LevelStore.getLevelFlags(Config.levelThresholds[i][0] - 1) & 4) != 0) {
        level = Config.levelThresholds[i][1];
        break;
      }
    }
    // The result is never 0 or 100, so the percentage shown stays between 1 and 99.
    if (level == 0) {
      return 1;
    }
    if (level == 100) {
      return 99;
    }
    return level;
  }

  /**
   * eventCode -1 means no step-3 event in handleInput matches a plain title.
   */
  private static void showTitle(String title) {
    GameCanvas.levelIndex = 0;
    GameCanvas.eventCode = -1;
    GameCanvas.currentLabel = title;
    GameCanvas.spriteSheets[121].setText(GameCanvas.currentLabel);
    GameCanvas.menuHeight = SpriteSheet.getTextHeight();
    GameCanvas.needsRedraw = true;
  }

  /**
   * The code and sub-code set here are what handleInput checks in step 3.
   */
  private static void showNumberedTitle(int code, int subCode, boolean flag) {
    GameCanvas.canExit = false;
    GameCanvas.levelIndex = 1;
    GameCanvas.gameOver = flag;
    GameCanvas.eventCode = code;
    int codeCopy = code;
    GameCanvas.currentLabel = GameCanvas.lookupString(code);
    GameCanvas.eventSubCode = subCode;
    GameCanvas.spriteSheets[121].setText(GameCanvas.currentLabel);
    GameCanvas.menuHeight = SpriteSheet.getTextHeight();
    GameCanvas.needsRedraw = true;
  }

  public static final String getLocalizedString(int index) {
    return GameCanvas.lookupString(index);
  }

  public static String collapseSpaces(String text) {
    StringBuffer buffer = new StringBuffer(text);
    for (int i = 0; i < buffer.length() - 1; i++) {
      if (buffer.charAt(i) == ' ' && buffer.charAt(i + 1) == ' ') {
        buffer.deleteCharAt(i);
        // Step back so the same position is checked again. A run of spaces shrinks to one, so "a
        // b" gives "a b".
        i -= 1;
      }
    }
    return buffer.toString();
  }

  private static void resetSaveData() {
    GameCanvas.soundEnabled = false;
    GameCanvas.musicEnabled = false;
    GameCanvas.confirmFlag = false;
    // The layout is an 8-byte header whose bytes 3 to 6 hold flags, then the full block, then a
    // tail of world, stage, stage value and level flags.
    GameCanvas.saveBuffer = new byte[8 + GameCanvas.extraSaveSize + (GameCanvas.configSize << 1)];
    GameCanvas.resetState();
    GameCanvas.writeSaveData(false);
  }

  public static void writeSaveData(boolean compact) {
    int offset;
    GameCanvas.writeByte(GameCanvas.saveBuffer, 4,
        GameCanvas.eventConsumed ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 3,
        GameCanvas.confirmFlag ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 5,
        GameCanvas.soundEnabled ? 1 : 0);
    GameCanvas.writeByte(GameCanvas.saveBuffer, 6,
        GameCanvas.musicEnabled ? 1 : 0);

    // The full block starts at byte 8. It holds a camera byte, a save-slot byte, a global state
    // byte, the score int at 11 and the life byte at 15. Then come level states as bytes, and
    // level data, stats, hero data, gate data, gate state, queue length and queue as little-endian
    // ints.
    if (!compact) {
      offset = 8;
      byte[] buf1 = GameCanvas.saveBuffer;
      // This is stored as one signed byte. Values outside -128 to 127 wrap, and reading
      // sign-extends them.
      buf1[offset++] = (byte) GameCanvas.cameraY2;
      buf1 = GameCanvas.saveBuffer;
      buf1[offset++] = (byte) (GameCanvas.hasSaveSlot ? 1 : 0);
      buf1 = GameCanvas.saveBuffer;
      buf1[offset++] = (byte) Animation.globalState;

      GameCanvas.writeInt(GameCanvas.saveBuffer, offset, LevelStore.totalScore);
      offset += 4;

      buf1 = GameCanvas.saveBuffer;
      buf1[offset++] = (byte) Actor.lifeCount;
      for (int i = 0; i < LevelStore.levelStates.length; i++) {
        GameCanvas.saveBuffer[offset++] = (byte) LevelStore.levelStates[i];
      }

      for (int i = 0; i < LevelStore.levelData.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, LevelStore.levelData[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.stats.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.stats[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.heroData.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.heroData[i]);
        offset += 4;
      }
      for (int i = 0; i < Actor.gateData.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, Actor.gateData[i]);
        offset += 4;
      }
      writeInt(GameCanvas.saveBuffer, offset, Actor.gateState);
      offset += 4;
      writeInt(GameCanvas.saveBuffer, offset, saveOffset);
      offset += 4;
      for (int i = 0; i < entryTable.length; i++) {
        writeInt(GameCanvas.saveBuffer, offset, entryTable[i]);
        offset += 4;
      }
    } else {
      // Compact mode leaves the full block as it was and writes the tail at 8 + extraSaveSize +
      // configSize, where readSaveData looks in slot mode.
      offset = 8 + GameCanvas.extraSaveSize + GameCanvas.configSize;
    }

    GameCanvas.saveBuffer[offset++] = (byte) LevelStore.worldIndex;
    GameCanvas.saveBuffer[offset++] = (byte) LevelStore.stageIndex;
    GameCanvas.writeShort(GameCanvas.saveBuffer, offset, (short) LevelStore.stageValue);
    offset += 2;
    for (int i = 0; i < LevelStore.levelFlags.length; i++) {
      // in compact mode, stored flags that already have bit 2 set are kept
      if (GameCanvas.readInt(GameCanvas.saveBuffer, offset) != 0
          && (GameCanvas.readInt(GameCanvas.saveBuffer, offset) & 4) == 4
          && compact) {
        offset += 4;
      } else {
        GameCanvas.writeInt(GameCanvas.saveBuffer, offset, LevelStore.levelFlags[i]);
        offset += 4;
      }
    }

    writeRecordStore("AroundTheWorld", GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);

  }

  static void readSaveData(boolean reload, boolean full, boolean slotMode) {
    if (reload) {
        GameCanvas.saveBuffer = readRecordStore("AroundTheWorld");
    }

    // A missing or too-short record is replaced by defaults, which are written back at once.
    if (GameCanvas.saveBuffer == null || GameCanvas.saveBuffer.length < 8) {
      GameCanvas.resetSaveData();
      return;
    }

    int offset = 0;
    byte[] buf1 = GameCanvas.saveBuffer;

    int pos4 = 4;
    byte[] copy1 = buf1;
    GameCanvas.eventConsumed = buf1[pos4] == 1;
    buf1 = GameCanvas.saveBuffer;

    int pos3 = 3;
    byte[] copy2 = buf1;
    GameCanvas.confirmFlag = buf1[pos3] == 1;
    buf1 = GameCanvas.saveBuffer;

    int pos5 = 5;
    byte[] copy3 = buf1;
    GameCanvas.soundEnabled = buf1[pos5] == 1;
    buf1 = GameCanvas.saveBuffer;

    int pos6 = 6;
    byte[] copy4 = buf1;
    GameCanvas.musicEnabled = buf1[pos6] == 1;
    if (full) {
      offset = 8;
      byte[] buf2 = GameCanvas.saveBuffer;
      GameCanvas.cameraY2 = buf2[offset++];
      // the next two bytes are written but not restored
      offset++;
      offset++;

      // The score is read from fixed byte 11, which is 8 plus the three single bytes before it.
      // The offset still advances so later fields stay aligned.
      LevelStore.totalScore = readInt(GameCanvas.saveBuffer, 11);
      offset += 4;

      buf2 = GameCanvas.saveBuffer;
      Actor.lifeCount = buf2[offset++];
      for (int i = 0; i < LevelStore.levelStates.length; i++) {
        LevelStore.levelStates[i] = GameCanvas.saveBuffer[offset++];
      }
      for (int i = 0; i < LevelStore.levelData.length; i++) {
        LevelStore.levelData[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.stats.length; i++) {
        Actor.stats[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.heroData.length; i++) {
        Actor.heroData[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      for (int i = 0; i < Actor.gateData.length; i++) {
        Actor.gateData[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }
      Actor.gateState = readInt(GameCanvas.saveBuffer, offset);
      offset += 4;
      saveOffset = readInt(GameCanvas.saveBuffer, offset);
      offset += 4;
      for (int i = 0; i < entryTable.length; i++) {
        entryTable[i] = readInt(GameCanvas.saveBuffer, offset);
        offset += 4;
      }

    }
    // Without the full block, the tail sits at a fixed offset. That is 8 + extraSaveSize normally,
    // or 8 + extraSaveSize + configSize in slot mode, where writeSaveData(true) puts it. A normal
    // read matches a full write only if the full block is exactly extraSaveSize bytes long.
    if (!full) {
      if (slotMode) {
        offset = 8 + GameCanvas.extraSaveSize + GameCanvas.configSize;
      } else {
        offset = 8 + GameCanvas.extraSaveSize;
      }
    }

    // These four bytes are world, stage and the two-byte stage value. They are skipped, not
    // restored, when bonusTimer is 107 or in slot mode.
    if (bonusTimer == 107 || slotMode) {
      offset += 4;
    } else {
      LevelStore.worldIndex = GameCanvas.saveBuffer[offset++];
      LevelStore.stageIndex = GameCanvas.saveBuffer[offset++];
      LevelStore.stageValue = readShort(GameCanvas.saveBuffer, offset);
      offset += 2;
    }
    for (int i = 0; i < LevelStore.levelFlags.length; i++) {
      // Slot mode fills backupFlags and leaves the live levelFlags alone.
      if (slotMode) {
        LevelStore.backupFlags[i] = readInt(GameCanvas.saveBuffer, offset);
      } else {
        LevelStore.levelFlags[i] = readInt(GameCanvas.saveBuffer, offset);
      }
      offset += 4;
    }
  }

  private static void clearSaveData() {
    GameCanvas.saveBuffer = null;
    GameCanvas.resetSaveData();
  }

  private static void clearPendingEntries() {
    for (int i = 0; i < entryTable.length; i++) {
      // -1 marks an empty slot. Resetting saveOffset is what empties the queue, since queueEntry
      // only scans up to it.
      entryTable[i] = -1;
    }
    saveOffset = 0;
  }

  static void queueEntry(Actor actor, boolean forced) {
    // && binds tighter than ||. Qualifying actors are: category 1 (kind 91 only when forced),
    // category 2, kind 54 or 96 showing one of the listed animation ids, and kind 110.
    if (actor.category == 1 && (actor.kind != 91 || forced) || actor.category == 2
        || actor.kind == 54
        && (actor.anim.getId() == 45 || actor.anim.getId() == 46)
        || actor.kind == 96
        && (actor.anim.getId() == 8 || actor.anim.getId() == 10 || actor.anim
            .getId() == 11) || actor.kind == 110) {
      // each entry takes five slots: id, state, x, y, extra
      int slot = -1;
      // Entries are matched by actor id, so a queued actor is updated in place rather than added
      // twice. Only a new id grows saveOffset by five.
      for (int i = 0; i < saveOffset; i += 5) {
        if (entryTable[i] == actor.id) {
          slot = i;
          break;
        }
      }
      if (slot == -1) {
        slot = saveOffset;
        saveOffset += 5;
      }
      entryTable[slot] = actor.id;
      if (forced) {
        // 32768 in the state slot marks a forced entry in place of the actor's own state.
        entryTable[slot + 1] = 32768;
      } else {
        entryTable[slot + 1] = actor.state;
      }
      entryTable[slot + 2] = actor.x;
      entryTable[slot + 3] = actor.y;
      // When neither branch applies, the extra slot keeps its old value. For a new slot after
      // clearPendingEntries, that value is -1.
      if (actor.anim != null) {
        entryTable[slot + 4] = actor.anim.getId();
      } else {
        if (actor.kind == 106) {
          entryTable[slot + 4] = actor.variant;
        }
      }
    }
  }

  private static int writeByte(byte[] out, int offset, int b) {
    out[offset++] = (byte) b;
    return offset;
  }

  static int writeShort(byte[] out, int offset, short b) {
    out[offset++] = (byte) b;
    out[offset++] = (byte) (b >>> 8);
    return offset;
  }

  /**
   * Values are little-endian, low byte first, so 0x12345678 is stored as 78 56 34 12. The method
   * returns the offset after the value.
   */
  static int writeInt(byte[] out, int offset, int b) {
    out[offset++] = (byte) b;
    out[offset++] = (byte) (b >>> 8);
    out[offset++] = (byte) (b >>> 16);
    out[offset++] = (byte) (b >>> 24);
    return offset;
  }

  static short readShort(byte[] buf, int offset) {
    // The short cast sign-extends the result.
    return (short) ((buf[offset++] & 0xFF) | (buf[offset++] & 0xFF) << 8);
  }

  static int readInt(byte[] buf, int offset) {
    return (buf[offset++] & 0xFF) | (buf[offset++] & 0xFF) << 8
        | (buf[offset++] & 0xFF) << 16 | (buf[offset++] & 0xFF) << 24;
  }

  public static void drawText(int spriteIndex, int frame, String text, int x,
      int y, int align) {
    GameCanvas.spriteSheets[spriteIndex].setPalette(frame);
    GameCanvas.spriteSheets[spriteIndex].drawString(GameCanvas.screenGraphics, text, x, y, align);
  }

  private static void drawBackground(Graphics graphics) {
    if (GameCanvas.spriteSheets[120] != null) {
      GameCanvas.spriteSheets[120].drawFrame(graphics, 0, 120, 160,
          0);
    } else {
      // Without sheet 120, a gradient fills the screen instead.
      GameCanvas.fillGradient(0, 0, 240, 320, 0xff000000, 0xffffffff, 16);
    }
  }

  /**
   * This always draws with sheet 122 at y 306, centred on x 120 when the text fits. The sheet and
   * position arguments are not used.
   */
  public static void drawScrollingTextTop(int spriteIndex, int frame,
      String text, int x, int y, int align, int extraA, int extraB) {
    GameCanvas.spriteSheets[122].setText(text);
    int textWidth;
    if ((textWidth = SpriteSheet.getTextWidth()) > 168) {
      // text wider than the box scrolls back and forth
      int overflow = textWidth - 168;
      if (GameCanvas.topScrollDir == 0) {
        GameCanvas.topScrollX--;
      }
      if (GameCanvas.topScrollDir == 1) {
        GameCanvas.topScrollX++;
      }
      // The text moves left 1 pixel per frame until more than overflow + 10 pixels off, then right
      // until past 5. For example, a 200-pixel text (overflow 32) runs to -43 and back to 6. The
      // offset is shared by all top-line text and is not reset when the text changes.
      if (-GameCanvas.topScrollX > overflow + 10 && GameCanvas.topScrollDir == 0) {
        GameCanvas.topScrollDir = 1;
      }
      if (GameCanvas.topScrollX > 5 && GameCanvas.topScrollDir == 1) {
        GameCanvas.topScrollDir = 0;
      }
      // Clip to the 168-pixel box, then restore the full 240x320 clip.
      GameCanvas.setClipRect(36, 298, 168, 34);
      GameCanvas.drawText(122, frame, text, 36 + GameCanvas.topScrollX, 306, 0);

      GameCanvas.setClipRect(0, 0, 240, 320);
    } else {
      GameCanvas.drawText(122, frame, text, 120, 306, 1);
    }
  }

  /**
   * This works like the top version but uses sheet 123, always palette 2, at y 33.
   */
  public static void drawScrollingTextBottom(int spriteIndex, int frame,
      String text, int x, int y, int align, int extraA, int extraB) {
    GameCanvas.spriteSheets[123].setText(text);
    int textWidth;
    if ((textWidth = SpriteSheet.getTextWidth()) > 168) {
      int overflow = textWidth - 168;
      if (GameCanvas.bottomScrollDir == 0) {
        GameCanvas.bottomScrollX--;
      }
      if (GameCanvas.bottomScrollDir == 1) {
        GameCanvas.bottomScrollX++;
      }
      if (-GameCanvas.bottomScrollX > overflow + 10 && GameCanvas.bottomScrollDir == 0) {
        GameCanvas.bottomScrollDir = 1;
      }
      if (GameCanvas.bottomScrollX > 5 && GameCanvas.bottomScrollDir == 1) {
        GameCanvas.bottomScrollDir = 0;
      }
      GameCanvas.setClipRect(36, 25, 168, 34);
      GameCanvas.drawText(123, 2, text, 36 + GameCanvas.bottomScrollX, 33, 0);

      GameCanvas.setClipRect(0, 0, 240, 320);
    } else {
      GameCanvas.drawText(123, 2, text, 120, 33, 1);
    }
  }

  private static void drawLevelBadge() {
    int badge = GameCanvas.fxTimer + GameCanvas.fxIndex;
    int nextFx = GameCanvas.fxIndex + 1;
    // The two ids just past fxX map to fixed strings 148 and 149.
    if (badge == GameCanvas.fxX + 1) {
      badge = 148;
    } else if (badge == GameCanvas.fxX + 2) {
      badge = 149;
    }
    int textId = badge;
    GameCanvas.currentLabel = GameCanvas.lookupString(badge);
    GameCanvas.textWidths = GameCanvas.spriteSheets[122].wrapText(GameCanvas.currentLabel, 180, 0);
    GameCanvas.spriteSheets[122].setPalette(0);

    // From nextFx 15 on, the text moves up to leave room for the sprite below.
    if (nextFx > 14) {
      GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel,
          GameCanvas.textWidths, 30, 118, 0, 999, 6);
    } else {
      GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel,
          GameCanvas.textWidths, 30, 170, 0, 999, 6);
    }

    if (nextFx == 11) {
      GameCanvas.spriteSheets[0]
          .drawFrame(GameCanvas.screenGraphics, 31, 120, 76, 0);
    }
    if (nextFx == 12) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 91, 90, 71, 0);
    }
    if (nextFx == -1) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 18, 120, 106, 0);
    }
    if (nextFx == -1) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 20, 120, 106, 0);
    }
    if (nextFx == 14) {
      GameCanvas.spriteSheets[76]
          .drawFrame(GameCanvas.screenGraphics, 81, 72, 76, 0);
    }
    if (nextFx > 14) {
      // Sprite 37 shows at nextFx 15 and advances one per step, centred on x 224.
      int sprite = 37 + (nextFx - 15);
      int width = GameCanvas.spriteSheets[78].getFrameWidth(sprite);
      GameCanvas.spriteSheets[78].drawFrame(GameCanvas.screenGraphics, sprite, 41
          - (width >> 1) + 183, 240, 0);
    }
  }

  public static void showNotice(int notice) {
    // Without a save slot, this does nothing.
    if (GameCanvas.hasSaveSlot) {
      GameCanvas.setScreen(1, notice, false);
    }
  }

  public static void showDialog(int dialogId, boolean flag) {
    // Without a save slot, this does nothing.
    if (GameCanvas.hasSaveSlot) {
      GameCanvas.setScreen(0, dialogId, flag);
    }
  }
}
