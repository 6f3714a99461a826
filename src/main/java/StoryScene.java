/**
 * Runs scripted scenes stored in one packed dialog archive. loadScript reads the archive into
 * memory, startScene finds one scene record by id and unpacks its lines into parallel per-line
 * arrays, and after that tick advances the scene once per frame while updateScene draws it. The
 * first command word of each line selects its behaviour: values from 0 to 99 are speaker codes
 * that show hero and partner portraits, -1 means no speaker, and 100 and above select text boxes,
 * option menus and small mini-games, each with its own static state fields. loadStep prepares the
 * current line. tick either moves on through loadStep or, after the last line, sets sceneState to
 * 2 so that the next tick calls endScene, which triggers the scene's source object and clears the
 * scene. All state is static, so only one scene exists at a time, and loadScript must run before
 * startScene, which must run before tick or updateScene.
 */
public final class StoryScene
{
	static		Actor	cursor = new Actor();
	/**
	 * Portrait sprite-sheet index for each speaker code, looked up with the first or second
	 * command word of a speaker line. The table has 40 entries, for codes 0 to 39.
	 */
	private static byte[] characterSprites = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19, 6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
	/**
	 * Scene phase: 0 right after startScene (the next tick only switches it to 1), 1 while
	 * running, and 2 once finished, which makes the next tick call endScene. updateScene draws
	 * only the fade fill in phases 0 and 2.
	 */
	static		int		sceneState;
	/**
	 * When true, tick's final block pages the text as if a confirm key had been released, and the
	 * current line ends at once. Every interactive command clears it each frame.
	 */
	static		boolean	waiting;
	/**
	 * Three shorts per line, at index line*3: the command or first speaker code, then the second
	 * speaker code or a heading string id, then the string id of the line's text.
	 */
	static		short[] commandTable;
	static		int		scriptIndex;
	/**
	 * Sum of GameCanvas.frameDelta since the current line or its last fade began, compared against
	 * the start times in scriptSteps.
	 */
	static		int		elapsed;
	/**
	 * Object that opened the scene, assigned outside this class. endScene reads its kind and data
	 * slots to pick follow-up scenes, activations and the chapter, and the 107 reward uses
	 * data[13] and data[14].
	 */
	static		Actor	currentEntity;
	/**
	 * One actor shared by many commands for animations, bubbles and pieces. Each loadStep branch
	 * that uses it sets its sheet and position again.
	 */
	static		Actor	effect = new Actor();

	private static Actor	hero = new Actor();
	private static Actor	partner = new Actor();
	/**
	 * Id of the last record that startScene's search read. When it matches argScene the search
	 * stops there. endScene checks it for the value 1.
	 */
	private static int		lookupId;
	private static byte[]	scriptData;
	private static int		scriptLength;
	/**
	 * One byte per line. On speaker lines, 1 shows and names the first speaker and any other value
	 * the second. For command 107 it holds which option, from 1 to 3, earns the reward.
	 */
	private static byte[]	sideFlags;
	/**
	 * A value of 1 makes loadStep start a screen shake for that line.
	 */
	private static byte[]	resetFlags;
	/**
	 * Per-line value: for command 103 the animation to play, for 101 an offset into the sheet 2
	 * frames, and for 101 the value 2 also shows notice 30.
	 */
	private static byte[]	subtypeA;
	private static byte[]	subtypeB;
	/**
	 * For command 100, the value 1 plays animation 2 of sheet 72 on the effect actor and opens
	 * dialog 20.
	 */
	private static byte[]	sfxIndex;
	/**
	 * String id of the first of the three answer options that command 107 lists. The options use
	 * ids base, base+1 and base+2.
	 */
	private static short[]	choiceBase;
	/**
	 * Timed animation steps for each line, five shorts per step: start time, hero animation, hero
	 * follow-up animation, partner animation and partner follow-up animation. A value of -1 means
	 * no animation or no follow-up.
	 */
	private static short[][] scriptSteps;
	private static int		sourceId;
	/**
	 * Reference to a second object that endScene updates when it is positive. startScene forces it
	 * to -1 for scene 4203.
	 */
	private static int		returnRef;
	/**
	 * Passed as the last argument of every paged drawWrapped call. loadStep resets it to 1000,
	 * updateScene adds 5 each frame, and tick raises it to stepWidth() when the player advances.
	 */
	private static int		sequenceTime;
	/**
	 * Counts up by one per drawn frame until it reaches 3. While it is below 3, a confirm only
	 * sets it to 3 and does not turn the page.
	 */
	private static int		stageLevel;
	/**
	 * Bubble anchor read from the scene record. A negative exitX draws speaker lines with
	 * portraits and a name plate, and any other value draws a bubble centred at (exitX, exitY).
	 */
	private static int		exitX;
	private static int		exitY;
	/**
	 * The timing step most recently read from scriptSteps. tokenArg and tokenArg3 are cleared to
	 * -1 once tick has started the follow-up animations they name.
	 */
	private static int		tokenKind;
	private static int		tokenArg;
	private static int		tokenArg2;
	private static int		tokenArg3;
	private static int		stepIndex;
	/**
	 * True while a portrait fade runs. tick does nothing else until focusSprite's fade is done.
	 */
	private static boolean	moving;
	/**
	 * Pixel offset of the shake, flipped in sign every drawn frame so the box jitters by plus and
	 * minus one pixel. It is set to 0 once shakeTimer passes 1000.
	 */
	private static int		shake;
	private static int		shakeTimer;
	private static Actor	focusSprite;
	/**
	 * One bit per item 0 to 4 for the collect phases of commands 102 and 109. A set bit means the
	 * item is taken. loadStep clears it for every line.
	 */
	private static int		choiceMask;
	/**
	 * Set after a speaker-specific dialog (54 to 58) is shown, so that later lines in the same
	 * scene take the generic branch at the end of loadStep. startScene clears it.
	 */
	private static boolean	lineDone;

	/**
	 * Set to 1 by command 108 and to -1 by endScene. Combined with flagSide, it decides which
	 * object endScene activates.
	 */
	static int		inMenu;
	/**
	 * Story text state supplied from outside this class. While paused, updateScene copies it into
	 * GameCanvas's story fields once and then clears it.
	 */
	static short[]	pendingTable = null;
	static String	pendingText = null;
	/**
	 * Snapshot taken by togglePause when it pauses on screen 103. updateScene restores it after
	 * the pause ends and no menu is open.
	 */
	static short[]	savedTable = null;
	static String	savedText = null;
	static int		savedIndex = 0;
	static boolean	paused;
	static Actor	menuSprite = new Actor();
	/**
	 * True when command 108 ends with choiceState 1 selected.
	 */
	static boolean	flagSide;
	/**
	 * Command 107 uses 0 for the question text, 1 for the option list, 2 for the correct answer
	 * with reward text, 3 for a wrong answer and 4 for the fourth option. Command 108 keeps it at
	 * 1 or 2. endScene reads it to pick the follow-up scene.
	 */
	static int		choiceState;
	private static int menuCursor = 0;

	/**
	 * Animation used for each of the five bubbles of command 102. The next animation, value + 1,
	 * plays when the bubble is picked.
	 */
	private static byte[]	bubbleFrames = {0, 0, 0, 0, 0};
	private static int	selectedItem;
	/**
	 * Phase of command 102: 0 intro, 1 collecting bubbles, 2 final effect playing, 3 waiting for a
	 * key before the text pages.
	 */
	private static int	choiceStep;
	private static byte	subState = 0;
	/**
	 * Entries 0 to 2 hold the three touchable slot rectangles of command 104, in screen
	 * coordinates. Entry 3 holds the base frame rectangle.
	 */
	private static int[][] slotRects = new int[4][4];
	/**
	 * Bit per slot already opened, so each slot's text is shown only once.
	 */
	private static byte	slotsDone = 0;
	private static int	slotCount = 0;
	/**
	 * Phase of command 105: 0 aiming the pointer, 1 hit animation playing, 2 finished. In phase 2
	 * the next line's default layout still draws the effect, and tick resets it to 0 when the
	 * scene ends.
	 */
	private static byte	menuPhase = 0;
	/**
	 * Pointer position of command 105 in screen pixels. It is reset to 142,120 after a hit.
	 */
	private static int	cursorXOffset = 142;
	private static int	cursorYOffset = 120;
	/**
	 * Frame of each of the four pieces in command 109. The piece with frame 15 ends the scene when
	 * chosen, and any other piece returns to selection.
	 */
	private static byte[] pieceFrames = {13, 13, 13, 15};
	private static int[][] pieceRects = new int[pieceFrames.length][4];
	static	int		heldPiece;
	/**
	 * Phase of command 109: 0 waiting for a key, 1 collecting five items, 2 final effect, 3
	 * choosing one of the four pieces.
	 */
	private static int pieceState;
	private static int pieceFocus = -1;
	/**
	 * Untaken items, including a held one, as counted by drawPieces on the previous frame. tick
	 * uses it to choose the hint text.
	 */
	private static int pieceCount;
	/**
	 * Phase of command 111: 0 waiting for a key, 1 placing pieces, 2 showing a hint until a key is
	 * pressed, 3 success animation, 4 final picture.
	 */
	private static int puzzleState;
	/**
	 * Cell rectangles x, y, width and height, in row-major order, built by loadStep for command
	 * 111. gridSprites holds the piece placed in each cell, or null.
	 */
	private static int[][] gridCells;
	static		Actor[]	gridSprites;
	private static int[] gridRect;
	private static String hintText;
	private static int filled;
	/**
	 * Phase of command 110: 0 waiting for a key, 1 ready to fire, 2 waiting for the shot animation
	 * to finish.
	 */
	private static int counter;
	private static int shots;
	private static int[] aimPos = new int[4];
	private static int anim;
	/**
	 * Frame of each of the six tiles in command 113. Choosing a tile with frame 1 ends the scene,
	 * and any other tile returns to selection.
	 */
	private static byte[] tileFrames = {0, 1, 0, 0, 0, 0};
	private static int[][] tileRects = new int[tileFrames.length][4];
	private static int tileState;
	private static int selectedTile = -1;
	/**
	 * Focused tile, from 0 to 5. tileTimer counts frames after a selection before the result is
	 * applied.
	 */
	private static int tileFocus;
	private static int tileTimer;

	/**
	 * Reads block 0 of the dialog resource into scriptData. startScene parses only this buffer, so
	 * this must run first.
	 */
	static void loadScript()
	{
		GameCanvas.setResourcePath("/DIALOG");
		scriptData = GameCanvas.readBlock(0);
		GameCanvas.closeResourceAndGc();
	}

	static void startScene(int argScene, int argSrc, int argSequence)
	{
		if (argScene < 0)
		{
			GameCanvas.setState(GameCanvas.fromScreenId);
			return;
		}
		// Scene 4203 drops argSequence, so endScene does no returnRef handling for it.
		if (argScene == 4203)
		{
			argSequence = -1;
		}
		Actor next;
		for (Actor entity = Actor.actorLists[1]; entity != null; entity = next)
		{
			next = entity.nextActor;
			// Type-91 entities in state 1 park their velocity in prevPosX/prevPosY and are switched
			// to state 4 before the scene takes over.
			if (entity.kind != 91 || entity.currentState != 1)
			{
				continue;
			}
			entity.currentState = 4;
			entity.prevPosX = entity.velX;
			entity.prevPosY = entity.velY;
			entity.sprite.play(4, -1);
		}
		GameCanvas.buttonSelected.setDirtyFlag(4);
		GameCanvas.setPendingState(-1, -2, false);
		int sceneId = argScene;
		// The scene count is big-endian. The bytes 0x00 0x05 give 5.
		int sceneCount = (scriptData[0] << 8) + (scriptData[1] & 255);
		int offset = -1;
		// The archive starts with a table of 16-bit offsets, one per scene record.
		for (int index = 0; index < sceneCount; index++)
		{
			int entry = 2 + (index << 1);
			// The mask makes the offset unsigned. The bytes 0x9C 0x40 give (-100 << 8) + 64 =
			// -25536, and the mask turns that into 40000.
			offset = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255) & 65535;
			lookupId = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
			// When no id matches, the loop ends with offset at the last record, and that record is
			// parsed.
			if (lookupId == sceneId)
			{
				break;
			}
		}
		// offset stays -1 only when the archive lists zero scenes.
		if (offset != -1)
		{
			// After the id come exitX, exitY and the line count. Then each line has three command
			// words, a side flag, a reset flag, a step count with five words per step, subtypeA,
			// subtypeB, sfxIndex and the option base.
			offset += 2;
			exitX = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
			offset += 2;
			exitY = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
			offset += 2;
			scriptLength = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
			offset += 2;
			commandTable = new short[scriptLength * 3];
			sideFlags = new byte[scriptLength];
			resetFlags = new byte[scriptLength];
			subtypeA = new byte[scriptLength];
			subtypeB = new byte[scriptLength];
			sfxIndex = new byte[scriptLength];
			choiceBase = new short[scriptLength];
			scriptSteps = new short[scriptLength][];
			for (int line = 0; line < scriptLength; line++)
			{
				// These words are not masked, so the bytes 0xFF 0xFF give (-1 << 8) + 255 = -1,
				// which is how -1 entries for "no speaker" or "no animation" are stored.
				int value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
				offset += 2;
				commandTable[line * 3] = (short)value;
				value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
				offset += 2;
				commandTable[line * 3 + 1] = (short)value;
				value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
				offset += 2;
				commandTable[line * 3 + 2] = (short)value;
				sideFlags[line] = scriptData[offset++];
				resetFlags[line] = scriptData[offset++];
				// The step count is a signed byte, and each step takes five shorts in that line's
				// scriptSteps array.
				byte stepCount = scriptData[offset++];
				scriptSteps[line] = new short[stepCount * 5];
				for (int step = 0; step < stepCount; step++)
				{
					value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
					offset += 2;
					scriptSteps[line][step * 5] = (short)value;
					value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
					offset += 2;
					scriptSteps[line][step * 5 + 1] = (short)value;
					value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
					offset += 2;
					scriptSteps[line][step * 5 + 2] = (short)value;
					value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
					offset += 2;
					scriptSteps[line][step * 5 + 3] = (short)value;
					value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
					offset += 2;
					scriptSteps[line][step * 5 + 4] = (short)value;
				}
				subtypeA[line] = scriptData[offset++];
				subtypeB[line] = scriptData[offset++];
				sfxIndex[line] = scriptData[offset++];
				value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
				offset += 2;
				choiceBase[line] = (short)value;
			}
		}
		hero.sprite = new Animation(GameCanvas.spriteSheets[3], 120, 120);
		partner.sprite = new Animation(GameCanvas.spriteSheets[3], 120, 120);
		cursor.sprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
		effect.sprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
		scriptIndex = 0;
		sourceId = argSrc;
		returnRef = argSequence;
		GameCanvas.clearKeyStates();
		lineDone = false;
		loadStep();
		// Interactive and full-screen kinds skip the one-frame fade-fill state 0 and start drawing
		// at once.
		if (commandTable[scriptIndex * 3] == 100 || commandTable[scriptIndex * 3] == 102 || commandTable[scriptIndex * 3] == 101 || commandTable[scriptIndex * 3] == 103 ||
				commandTable[scriptIndex * 3] == 104 || commandTable[scriptIndex * 3] == 105 || commandTable[scriptIndex * 3] == 109 || commandTable[scriptIndex * 3] == 111 ||
				commandTable[scriptIndex * 3] == 110 || commandTable[scriptIndex * 3] == 112 || commandTable[scriptIndex * 3] == 113 || GameCanvas.fromScreenId == 102)
		{
			sceneState = 1;
		}
		else
		{
			sceneState = 0;
		}
		GameCanvas.fadeAlpha = 0;
		GameCanvas.fadeColor = 0;
		currentEntity = null;
		// Zone 201 is the top-left 50 by 40 corner. The two 202 zones together cover the rest of
		// the 240 by 320 screen.
		GameCanvas.clearTouchZones();
		GameCanvas.addTouchZone(0, 0, 50, 40, 201);
		GameCanvas.addTouchZone(50, 0, 190, 320, 202);
		GameCanvas.addTouchZone(0, 40, 62, 280, 202);
	}

	/**
	 * Draws the current line each frame. It restores a paused text snapshot if one is due, draws
	 * only the fade fill in states 0 and 2, and then picks a layout by the line's command code.
	 * Plain text lines end with the advance cursor placed for that layout and shifted down by
	 * offsetY.
	 */
	static void updateScene()
	{
		int offsetY;
		if (savedTable != null && GameCanvas.activeMenu == -1 && !paused)
		{
			// Only SpriteSheet.lineData.length entries are copied, so the saved table must hold at
			// least that many. togglePause allocates 1000.
			System.arraycopy(savedTable, 0, GameCanvas.storyData, 0, SpriteSheet.lineData.length);
			StringBuffer buffer = new StringBuffer(savedText);
			GameCanvas.storyText = buffer.toString();
			GameCanvas.storyPosition = savedIndex;
			savedTable = null;
			savedText = null;
		}
		if (pendingTable != null && paused)
		{
			System.arraycopy(pendingTable, 0, GameCanvas.storyData, 0, SpriteSheet.lineData.length);
			StringBuffer buffer = new StringBuffer(pendingText);
			GameCanvas.storyText = buffer.toString();
			pendingTable = null;
			pendingText = null;
		}
		if (sceneState == 0 || sceneState == 2)
		{
			GameCanvas.fillCacheColor(GameCanvas.fadeAlpha << 24 | GameCanvas.fadeColor);
			GameCanvas.fillClippedArea(GameCanvas.screenGraphics, 0, 0, 240, 320);
			return;
		}
		// The shake lasts until shakeTimer, reset by loadStep, has summed more than 1000 of
		// frameDelta.
		if (shakeTimer > 1000)
		{
			shake = 0;
		}
		else
		{
			shakeTimer += GameCanvas.frameDelta;
		}
		// While paused only the snapshot handling above runs, and nothing of the scene is drawn.
		if (paused)
		{
			return;
		}
		offsetY = 0;
		// Speaker lines draw a backdrop frame and, in portrait mode (negative exitX), the portrait
		// of whichever speaker sideFlags selects.
		if (commandTable[scriptIndex * 3] < 100)
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 125, 120, 320 + shake, 32);
			if (exitX < 0)
			{
				if (commandTable[scriptIndex * 3] != -1 && sideFlags[scriptIndex] == 1)
				{
					hero.posX = GameCanvas.cameraX + 46 << 8;
					hero.posY = GameCanvas.cameraY + 218 << 8;
					hero.render();
				}
				if (commandTable[scriptIndex * 3 + 1] != -1 && sideFlags[scriptIndex] != 1)
				{
					partner.posX = GameCanvas.cameraX + 46 << 8;
					partner.posY = GameCanvas.cameraY + 218 << 8;
					partner.render();
				}
			}
		}
		// Flipping the sign every frame makes the shake alternate between +1 and -1 pixels.
		shake = -shake;
		GameCanvas.spriteSheets[121].setPalette(0);
		GameCanvas.spriteSheets[122].reset();
		if (commandTable[scriptIndex * 3] == 100)
		{
			offsetY = 90;
			GameCanvas.spriteSheets[121].setLineSpacing(3);
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 120, 250, 0);
			GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 12, 250, GameCanvas.storyPosition, 3, 6, sequenceTime);
		}
		else if (commandTable[scriptIndex * 3] == 106)
		{
			// The player stands from 50 pixels above screenY down to screenY. If the player overlaps
			// the band from 127 to 193, the type-106 box moves by the smaller overlap: down by how
			// far the player's feet reach into the band, or up by how far its head does.
			int playerTop = GameCanvas.activeUnit.screenY - 50;
			if (GameCanvas.activeUnit.screenY > 127 && playerTop < 193)
			{
				int above = GameCanvas.activeUnit.screenY - 127;
				int below = 193 - playerTop;
				// With screenY 150, playerTop is 100, above is 23 and below is 93, so offsetY
				// becomes 23, and the shift below makes it 9.
				offsetY = (above < below) ? above : -below;
			}
			offsetY -= 14;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 132, 120, offsetY + 80, 0);
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(commandTable[scriptIndex * 3 + 1]), 120, offsetY + 104, 3);
			GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 12, offsetY + 143, GameCanvas.storyPosition, 3, 6, sequenceTime);
		}
		else if (commandTable[scriptIndex * 3] == 107)
		{
			drawOptions();
		}
		else if (commandTable[scriptIndex * 3] == 108)
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 120, 160, 0);
			// The selected button blinks on bit 512 of the clock, which flips about every half
			// second. An unselected button is highlighted only while it is touched.
			if (choiceState == 1)
			{
				if ((System.currentTimeMillis() & 512) != 0)
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 62, 160, 0);
				}
				else
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 62, 160, 0);
				}
			}
			else
			{
				if (Actor.touchedInArea(62, 160, 180, 90))
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 62, 160, 0);
				}
				else
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 62, 160, 0);
				}
			}
			if (choiceState == 2)
			{
				if ((System.currentTimeMillis() & 512) != 0)
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 135, 160, 0);
				}
				else
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 135, 160, 0);
				}
			}
			else
			{
				if (Actor.touchedInArea(135, 160, 180, 90))
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 135, 160, 0);
				}
				else
				{
					GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 135, 160, 0);
				}
			}
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(0), 7, 313, 36);
			GameCanvas.flagGroup = true;
			GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 130, GameCanvas.storyPosition, 3, 3, sequenceTime);
		}
		else if (commandTable[scriptIndex * 3] == 102)
		{
			GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 8, 120, 160, 0);
			GameCanvas.spriteSheets[122].setPalette(0);
			// The text is wrapped again every frame at width 226 because this layout draws with
			// sheet 122.
			GameCanvas.storyData = GameCanvas.spriteSheets[122].wrapText(GameCanvas.storyText, 226, 0);
			GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 7, 160 + shake, GameCanvas.storyPosition, 10, 6, sequenceTime);
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			// The bubbles and prompt show during choiceStep 0 and 1, the final effect during 2,
			// and nothing extra during 3. The intro string 340 appears only in step 0.
			if (choiceStep == 2)
			{
				effect.render();
			}
			else if (choiceStep != 3)
			{
				drawChoiceBubbles();
				if (choiceStep == 0)
				{
					GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(340), GameCanvas.spriteSheets[123].wrapText(GameCanvas.getLocalizedString(340), 236, 0), 120, 160, 0, 999, 3);
				}
			}
			if ((System.currentTimeMillis() & 512) != 0)
			{
				GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
			}
		}
		else if (commandTable[scriptIndex * 3] == 104)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			drawSlots();
			if ((System.currentTimeMillis() & 512) != 0)
			{
				GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
			}
		}
		else if (commandTable[scriptIndex * 3] == 105)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			drawPointer();
		}
		else if (commandTable[scriptIndex * 3] == 109)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			drawPieces();
			if (heldPiece == -1 && pieceState != 3 && (System.currentTimeMillis() & 512) != 0)
			{
				GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
			}
		}
		else if (commandTable[scriptIndex * 3] == 111)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			drawGrid();
			if ((System.currentTimeMillis() & 512) != 0)
			{
				GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
			}
		}
		else if (commandTable[scriptIndex * 3] == 110)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			GameCanvas.spriteSheets[115].drawFrame(GameCanvas.screenGraphics, 0, 120, 160, 0);
			effect.render();
			GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 260, 0, 1000, 3, 1000);
			if ((System.currentTimeMillis() & 512) != 0)
			{
				GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
			}
		}
		else if (commandTable[scriptIndex * 3] == 112)
		{
			drawTyping();
		}
		else if (commandTable[scriptIndex * 3] == 113)
		{
			GameCanvas.spriteSheets[123].setLineSpacing(9);
			drawTiles();
		}
		else if (commandTable[scriptIndex * 3] == 101)
		{
			offsetY = 102;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 126, 114, 160 + shake + 102, 0);
			GameCanvas.spriteSheets[2].drawFrame(GameCanvas.screenGraphics, 9 + subtypeA[scriptIndex] - 1, 35, 262, 0);
			GameCanvas.spriteSheets[122].setPalette(0);
			GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 60, 262, GameCanvas.storyPosition, 3, 6, sequenceTime);
		}
		else if (commandTable[scriptIndex * 3] == 103)
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 120, 160 + shake, 0);
			effect.render();
		}
		else
		{
			// Speaker lines and any code without its own branch come here. In menuPhase 2 the
			// effect from command 105 stays on screen under the text.
			if (menuPhase == 2)
			{
				drawPointer();
			}
			GameCanvas.spriteSheets[0].getFrameWidth(179);
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 197, 120, 320, 0);
			if (exitX < 0)
			{
				// A speaker's name is the localized string at speaker code + 207, chosen from the
				// first or second code by sideFlags.
				short speaker = commandTable[scriptIndex * 3];
				if (sideFlags[scriptIndex] == 1)
				{
					GameCanvas.spriteSheets[123].setLetterSpacing(-2);
					GameCanvas.drawText(123, 3, GameCanvas.getLocalizedString(speaker + 207), 30, 233, 20);
					GameCanvas.spriteSheets[123].reset();
				}
				else
				{
					speaker = commandTable[scriptIndex * 3 + 1];
					GameCanvas.spriteSheets[123].setLetterSpacing(-2);
					GameCanvas.drawText(123, 3, GameCanvas.getLocalizedString(speaker + 207), 30, 233, 20);
					GameCanvas.spriteSheets[123].reset();
				}
				GameCanvas.spriteSheets[121].setLineSpacing(4);
				GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 30, 245 + shake, GameCanvas.storyPosition, stageLevel, 20, sequenceTime);
			}
			else
			{
				// A non-negative exitX draws a bubble at (exitX, exitY) with the text starting 100
				// pixels to its left.
				GameCanvas.spriteSheets[2].drawFrame(GameCanvas.screenGraphics, 129, exitX, exitY, 0);
				GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, exitX - 100, exitY, GameCanvas.storyPosition, 3, 6, sequenceTime);
			}
		}
		GameCanvas.spriteSheets[122].reset();
		sequenceTime += 5;
		if (stageLevel < 3)
		{
			stageLevel++;
		}
		// Interactive and effect-only codes draw their own prompts, so they return before the
		// advance cursor is placed.
		if (commandTable[scriptIndex * 3] == 102 || commandTable[scriptIndex * 3] == 104 || commandTable[scriptIndex * 3] == 105 || commandTable[scriptIndex * 3] == 109 ||
				commandTable[scriptIndex * 3] == 110 || commandTable[scriptIndex * 3] == 111 || commandTable[scriptIndex * 3] == 112 || commandTable[scriptIndex * 3] == 113)
		{
			return;
		}
		if (commandTable[scriptIndex * 3] == 103 || commandTable[scriptIndex * 3] == 108 || commandTable[scriptIndex * 3] == 104 || commandTable[scriptIndex * 3] == 105 ||
				commandTable[scriptIndex * 3] == 109 || commandTable[scriptIndex * 3] == 107)
		{
			return;
		}
		if (commandTable[scriptIndex * 3] == 100)
		{
			// Positions are 8.8 fixed point, and the addition happens before the shift, so cameraX
			// 0 gives (0 + 215) << 8 = 55040.
			cursor.posX = GameCanvas.cameraX + 215 << 8;
			cursor.posY = GameCanvas.cameraY + 179 << 8;
		}
		else if (commandTable[scriptIndex * 3] == 106)
		{
			cursor.posX = GameCanvas.cameraX + 215 << 8;
			cursor.posY = GameCanvas.cameraY + 172 << 8;
		}
		else if (commandTable[scriptIndex * 3] == 101)
		{
			cursor.posX = GameCanvas.cameraX + 217 << 8;
			cursor.posY = GameCanvas.cameraY + 181 << 8;
		}
		else
		{
			cursor.posX = GameCanvas.cameraX + 120 << 8;
			cursor.posY = GameCanvas.cameraY + 313 << 8;
		}
		cursor.posY += offsetY << 8;
		cursor.render();
	}

	/**
	 * Prepares the line at scriptIndex. It loads and wraps the text at the width its layout uses,
	 * resets the state of that line's command, sets the portrait sprites and their fade-ins, and
	 * runs the first timing step if it starts at time 0. It ends by opening a speaker-specific
	 * dialog or changing screen, unless a 101 line with subtypeA 2 sets skipVoice.
	 */
	private static void loadStep()
	{
		boolean skipVoice = false;
		GameCanvas.storyText = GameCanvas.getLocalizedString(commandTable[scriptIndex * 3 + 2]);
		GameCanvas.spriteSheets[121].setPalette(0);
		// sequenceTime starts at 1000 for every line, and updateScene grows it from there.
		sequenceTime = 1000;
		if (commandTable[scriptIndex * 3] == 100)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 210, 0);
			if (sfxIndex[scriptIndex] == 1)
			{
				effect.sprite.setSprite(GameCanvas.spriteSheets[72]);
				effect.sprite.play(2, 1);
				GameCanvas.showDialog(20, false);
			}
			cursor.posX = GameCanvas.cameraX + 215 << 8;
			cursor.posY = GameCanvas.cameraY + 179 << 8;
		}
		else if (commandTable[scriptIndex * 3] == 108)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 210, 0);
			waiting = false;
		}
		else if (commandTable[scriptIndex * 3] == 107)
		{
			choiceState = 0;
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 210, 0);
			waiting = false;
		}
		else if (commandTable[scriptIndex * 3] == 106)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 215, 0);
			cursor.posX = GameCanvas.cameraX + 215 << 8;
			cursor.posY = GameCanvas.cameraY + 172 << 8;
		}
		else if (commandTable[scriptIndex * 3] == 101)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 205, 0);
			cursor.sprite.setSprite(GameCanvas.spriteSheets[0]);
			cursor.sprite.play(32, -1);
			cursor.posX = GameCanvas.cameraX + 217 << 8;
			cursor.posY = GameCanvas.cameraY + 181 << 8;
			if (subtypeA[scriptIndex] == 2)
			{
				GameCanvas.showNotice(30);
				// skipVoice makes this line return before the dialog and screen requests at the
				// end.
				skipVoice = true;
			}
		}
		else if (commandTable[scriptIndex * 3] == 103)
		{
			effect.sprite.setSprite(GameCanvas.spriteSheets[2]);
			effect.sprite.play(subtypeA[scriptIndex], 1);
			effect.posX = GameCanvas.cameraX + 120 << 8;
			effect.posY = GameCanvas.cameraY + 160 << 8;
			waiting = false;
		}
		else if (commandTable[scriptIndex * 3] == 102)
		{
			selectedItem = -1;
			choiceStep = 0;
			effect.sprite.setSprite(GameCanvas.spriteSheets[68]);
			cursor.sprite.setSprite(GameCanvas.spriteSheets[68]);
			GameCanvas.storyData = GameCanvas.spriteSheets[122].wrapText(GameCanvas.storyText, 226, 0);
			waiting = false;
			GameCanvas.clearKeyStates();
		}
		else if (commandTable[scriptIndex * 3] == 104)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 180, 0);
			effect.sprite.setSprite(GameCanvas.spriteSheets[109]);
			effect.sprite.play(1, 1);
			effect.posX = GameCanvas.cameraX + 120 << 8;
			effect.posY = GameCanvas.cameraY + 160 << 8;
			slotsDone = 0;
			slotCount = 0;
			subState = 0;
			// Frame rects are relative to the drawing point, so adding 120 and 160 converts them
			// to screen coordinates for the sheet drawn at the centre.
			GameCanvas.spriteSheets[109].getFrameRect(0, 0, slotRects[3], 0);
			slotRects[3][0] += 120;
			slotRects[3][1] += 160;
			waiting = false;
			cursor.sprite.setSprite(GameCanvas.spriteSheets[0]);
			cursor.sprite.play(32, -1);
		}
		else if (commandTable[scriptIndex * 3] == 105)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 230, 0);
			effect.sprite.setSprite(GameCanvas.spriteSheets[110]);
			effect.sprite.play(0, -1);
			effect.posX = GameCanvas.cameraX + 120 << 8;
			effect.posY = GameCanvas.cameraY + 160 << 8;
			menuPhase = 0;
			waiting = false;
		}
		else if (commandTable[scriptIndex * 3] == 109)
		{
			waiting = false;
			heldPiece = -1;
			pieceState = 1;
			pieceCount = 0;
			effect.sprite.setSprite(GameCanvas.spriteSheets[38]);
			cursor.sprite.setSprite(GameCanvas.spriteSheets[38]);
			GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 230, 0);
			// Each piece rectangle is read from the same frame 0 of sheet 124 and is later centred
			// on that rectangle in tick and drawPieces.
			for (int piece = 0; piece < pieceFrames.length; piece++)
			{
				GameCanvas.spriteSheets[124].getFrameRect(0, 0, pieceRects[piece], 0);
			}
		}
		else if (commandTable[scriptIndex * 3] == 111)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[122].wrapText(GameCanvas.storyText, 226, 0);
			hintText = GameCanvas.getLocalizedString(2973);
			puzzleState = 1;
			int[] pieceRect = new int[4];
			GameCanvas.spriteSheets[113].getFrameRect(0, 0, pieceRect, 0);
			int pieceWidth = pieceRect[2];
			int pieceHeight = pieceRect[3];
			int boardX = GameCanvas.spriteSheets[76].getFrameOffsetX(8);
			int boardY = GameCanvas.spriteSheets[76].getFrameOffsetY(8);
			int boardWidth = GameCanvas.spriteSheets[76].getFrameWidth(8);
			int boardHeight = GameCanvas.spriteSheets[76].getFrameHeight(8);
			boardX += 120;
			boardY += 160;
			if (gridRect == null)
			{
				gridRect = new int[4];
			}
			// The usable board is inset by half a piece on every side, so a piece centred on any
			// cell stays inside the board.
			int left = boardX + (pieceWidth >> 1);
			int top = boardY + (pieceHeight >> 1);
			int width = boardWidth - pieceWidth;
			int height = boardHeight - pieceHeight;
			gridRect[0] = left;
			gridRect[1] = top;
			gridRect[2] = width;
			gridRect[3] = height;
			// With a usable width of 170 and 40-pixel pieces there are 4 columns of 42, and the
			// last column gets 170 - 126 = 44.
			int columns = width / pieceWidth;
			int rows = height / pieceHeight;
			int cellWidth = width / columns;
			int cellHeight = height / rows;
			// gridCells and gridSprites are allocated only when null. puzzleState 4 in tick nulls
			// them, so the next 111 line builds them again for its own board.
			if (gridCells == null)
			{
				gridCells = new int[rows * columns][4];
			}
			// The last column and row take whatever width and height is left over.
			for (int row = 0; row < rows; row++)
			{
				for (int column = 0; column < columns; column++)
				{
					gridCells[row * columns + column][0] = left + column * cellWidth;
					gridCells[row * columns + column][1] = top + row * cellHeight;
					gridCells[row * columns + column][2] = (column == columns - 1) ? (width - cellWidth * column) : cellWidth;
					gridCells[row * columns + column][3] = (row == rows - 1) ? (height - cellHeight * row) : cellHeight;
				}
			}
			if (gridSprites == null)
			{
				gridSprites = new Actor[gridCells.length];
			}
			filled = 0;
			GameCanvas.clearKeyStates();
		}
		else if (commandTable[scriptIndex * 3] == 110)
		{
			GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 230, 0);
			effect.sprite.setSprite(GameCanvas.spriteSheets[115]);
			effect.sprite.play(1, -1);
			effect.posX = GameCanvas.cameraX + 120 << 8;
			effect.posY = GameCanvas.cameraY + 160 << 8;
			counter = 1;
			shots = 0;
			// aimPos starts as frame 0 of animation 1 on sheet 115, converted to screen
			// coordinates.
			GameCanvas.spriteSheets[115].getFrameRect(1, 0, aimPos, 0);
			aimPos[0] += 120;
			aimPos[1] += 160;
		}
		else if (commandTable[scriptIndex * 3] == 112)
		{
			anim = 0;
		}
		else if (commandTable[scriptIndex * 3] == 113)
		{
			tileState = 1;
			selectedTile = -1;
			cursor.sprite.setSprite(GameCanvas.spriteSheets[66]);
			GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 230, 0);
			// The finished 113 branch of tick nulls tileRects, so they are allocated again here.
			if (tileRects == null)
			{
				tileRects = new int[tileFrames.length][4];
			}
			for (int tile = 0; tile < tileRects.length; tile++)
			{
				GameCanvas.spriteSheets[124].getFrameRect(0, 0, tileRects[tile], 0);
			}
			tileTimer = 0;
			GameCanvas.clearKeyStates();
		}
		else
		{
			stageLevel = 3;
			GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 180, 0);
			cursor.sprite.setSprite(GameCanvas.spriteSheets[0]);
			cursor.sprite.play(32, -1);
			cursor.posX = GameCanvas.cameraX + 120 << 8;
			cursor.posY = GameCanvas.cameraY + 313 << 8;
		}
		GameCanvas.storyPosition = 0;
		GameCanvas.needsRedraw = true;
		choiceMask = 0;
		hero.setHighlight(false);
		hero.posX = GameCanvas.cameraX + 46 << 8;
		hero.posY = GameCanvas.cameraY + 218 << 8;
		boolean hasSpeaker = false;
		// A portrait is set only for speaker codes 0 to 99. The partner sheet is loaded on demand
		// if it is missing, and the partner is set only when the first speaker is present.
		if (commandTable[scriptIndex * 3] != -1 && commandTable[scriptIndex * 3] < 100)
		{
			hasSpeaker = true;
			byte spriteId = characterSprites[commandTable[scriptIndex * 3]];
			hero.sprite.setSprite(GameCanvas.spriteSheets[spriteId]);
			hero.sprite.play(0, -1);
		}
		partner.setHighlight(false);
		partner.posX = hero.posX;
		partner.posY = GameCanvas.cameraY + 218 << 8;
		if (hasSpeaker && commandTable[scriptIndex * 3 + 1] != -1)
		{
			byte spriteId = characterSprites[commandTable[scriptIndex * 3 + 1]];
			if (GameCanvas.spriteSheets[spriteId] == null)
			{
				GameCanvas.spriteSheets[spriteId] = GameCanvas.loadSpriteSheet(spriteId, 1, true, false);
			}
			partner.sprite.setSprite(GameCanvas.spriteSheets[spriteId]);
			partner.sprite.play(0, -1);
		}
		if (scriptIndex == 0)
		{
			moving = true;
			focusSprite = hero;
			hero.setAlpha(2, false);
			partner.setAlpha(2, false);
		}
		else if (commandTable[scriptIndex * 3] < 100)
		{
			if (commandTable[scriptIndex * 3] != commandTable[(scriptIndex - 1) * 3])
			{
				moving = true;
				focusSprite = hero;
				hero.setAlpha(2, false);
			}
			if (commandTable[scriptIndex * 3 + 1] != commandTable[(scriptIndex - 1) * 3 + 1])
			{
				moving = true;
				focusSprite = partner;
				partner.setAlpha(2, false);
			}
		}
		// resetFlags 1 starts a shake that lasts about 1000 of frameDelta.
		if (resetFlags[scriptIndex] == 1)
		{
			shake = 1;
			shakeTimer = 0;
		}
		elapsed = 0;
		stepIndex = 0;
		// Here the first step fires when its start time is 0 or less, because elapsed was just
		// reset and the test is >=. tick uses a strict > test for later frames.
		if (stepIndex >= 0 && stepIndex <= scriptSteps[scriptIndex].length / 5 - 1)
		{
			short startTime = scriptSteps[scriptIndex][stepIndex * 5];
			tokenKind = scriptSteps[scriptIndex][stepIndex * 5 + 1];
			tokenArg = scriptSteps[scriptIndex][stepIndex * 5 + 2];
			tokenArg2 = scriptSteps[scriptIndex][stepIndex * 5 + 3];
			tokenArg3 = scriptSteps[scriptIndex][stepIndex * 5 + 4];
			if (elapsed >= startTime)
			{
				if (tokenKind > -1)
				{
					// A follow-up of -1 loops the animation. Any other follow-up plays it once,
					// and tick switches to the follow-up as a loop when it ends.
					if (tokenArg == -1)
					{
						hero.sprite.play(tokenKind, -1);
					}
					else
					{
						hero.sprite.play(tokenKind, 1);
					}
				}
				if (tokenArg2 > -1)
				{
					if (tokenArg3 == -1)
					{
						partner.sprite.play(tokenArg2, -1);
					}
					else
					{
						partner.sprite.play(tokenArg2, 1);
					}
				}
				stepIndex++;
			}
		}
		if (skipVoice)
		{
			return;
		}
		if (commandTable[scriptIndex * 3] == -1 || commandTable[scriptIndex * 3] >= 100 || lineDone)
		{
			if (scriptIndex == 0)
			{
				GameCanvas.showDialog(19, false);
				return;
			}
			if (GameCanvas.menuIndex < 54 || GameCanvas.menuIndex > 58)
			{
				GameCanvas.setScreen(1, 25, false);
			}
			return;
		}
		// The active speaker (first code when sideFlags is 1, second code otherwise) with code 2,
		// 3, 4, 30 or 20 opens dialog 54, 56, 55, 57 or 58 and sets lineDone.
		if (commandTable[scriptIndex * 3] == 2 && sideFlags[scriptIndex] == 1 || commandTable[scriptIndex * 3 + 1] == 2 && sideFlags[scriptIndex] != 1)
		{
			GameCanvas.showDialog(54, false);
			lineDone = true;
			return;
		}
		if (commandTable[scriptIndex * 3] == 3 && sideFlags[scriptIndex] == 1 || commandTable[scriptIndex * 3 + 1] == 3 && sideFlags[scriptIndex] != 1)
		{
			GameCanvas.showDialog(56, false);
			lineDone = true;
			return;
		}
		if (commandTable[scriptIndex * 3] == 4 && sideFlags[scriptIndex] == 1 || commandTable[scriptIndex * 3 + 1] == 4 && sideFlags[scriptIndex] != 1)
		{
			GameCanvas.showDialog(55, false);
			lineDone = true;
			return;
		}
		if (commandTable[scriptIndex * 3] == 30 && sideFlags[scriptIndex] == 1 || commandTable[scriptIndex * 3 + 1] == 30 && sideFlags[scriptIndex] != 1)
		{
			GameCanvas.showDialog(57, false);
			lineDone = true;
			return;
		}
		if (commandTable[scriptIndex * 3] == 20 && sideFlags[scriptIndex] == 1 || commandTable[scriptIndex * 3 + 1] == 20 && sideFlags[scriptIndex] != 1)
		{
			GameCanvas.showDialog(58, false);
			lineDone = true;
			return;
		}
		if (GameCanvas.menuIndex < 54 || GameCanvas.menuIndex > 58)
		{
			GameCanvas.setScreen(1, 25, false);
		}
	}

	/**
	 * Returns how far the next page reaches, read from storyData, whose entry 0 is a count and
	 * whose entry 2*i+1 belongs to wrapped line i. It subtracts the value before storyPosition
	 * from the value at storyPosition + 2, clamped to the last line. With storyPosition 3 and a
	 * count of 4, the upper index clamps to 3, giving storyData[7] - storyData[5].
	 */
	private static int stepWidth()
	{
		int step = GameCanvas.storyPosition - 1 + 3;
		if (step >= GameCanvas.storyData[0])
		{
			step = GameCanvas.storyData[0] - 1;
		}
		short leftX = (GameCanvas.storyPosition > 0) ? (GameCanvas.storyData[((GameCanvas.storyPosition - 1) << 1) + 1]) : 0;
		short rightX = (GameCanvas.storyData[(step << 1) + 1]);
		return rightX - leftX;
	}

	/**
	 * Toggles the pause when key 19 is released and returns true only in that case. Pausing on
	 * screen 103 snapshots the story text, its data and its position, so updateScene can restore
	 * them after the pause.
	 */
	static boolean togglePause()
	{
		int key;
		key = GameCanvas.findFirstReleasedKey();
		if (key == 19)
		{
			paused = !paused;
			GameCanvas.showNotice(59);
			GameCanvas.dragActive = false;
			GameCanvas.activeEntry = null;
			if (paused && GameCanvas.screenId == 103)
			{
				savedTable = new short[1000];
				System.arraycopy(GameCanvas.storyData, 0, savedTable, 0, SpriteSheet.lineData.length);
				savedText = new String(GameCanvas.storyText);
				savedIndex = GameCanvas.storyPosition;
			}
			GameCanvas.resetInputFlags();
			GameCanvas.clearKeyStates();
			return true;
		}
		// A touch on the corner zone while paused also returns false.
		if (paused && Actor.touchedInRegion(0, 0, 50, 40))
		{
			return false;
		}
		return false;
	}

	/**
	 * Draws the pause overlay, with four labels, the chapter name from string 352 plus the
	 * chapter, and the score, gems, experience and level numbers. The menu sprite is created on
	 * first use.
	 */
	static void drawMenu()
	{
		if (menuSprite.sprite == null)
		{
			menuSprite.sprite = new Animation(GameCanvas.spriteSheets[0], 10, 10);
		}
		if (paused)
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 67, 120, 160, 0);
			GameCanvas.spriteSheets[123].setLetterSpacing(0);
			GameCanvas.spriteSheets[123].setLineSpacing(7);
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(351), 16, 225, 6);
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(100), 16, 79, 6);
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(102), 126, 79, 6);
			GameCanvas.drawText(123, 0, GameCanvas.getLocalizedString(103), 126, 158, 6);
			GameCanvas.spriteSheets[123].reset();
			String chapterName = GameCanvas.getLocalizedString(352 + GameCanvas.currentChapter);
			GameCanvas.spriteSheets[122].setPalette(2);
			GameCanvas.spriteSheets[122].setLineSpacing(7);
			GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, chapterName, GameCanvas.spriteSheets[122].wrapText(chapterName, 200, 0), 120, 234, 0, 1000, 17);
			GameCanvas.spriteSheets[122].reset();
			drawNumber(Stats.score, 105, 181, 10, 115);
			drawNumber(Stats.gems, 217, 181, 8, 115);
			drawNumber(Stats.experience, 105, 105, 10, 115);
			drawNumber(Stats.level, 217, 105, 10, 115);
			GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 11, 175, 281, 0);
			menuSprite.sprite.play(32, -1);
			menuSprite.posX = GameCanvas.cameraX + 335 << 8;
			menuSprite.posY = GameCanvas.cameraY + 220 << 8;
			menuSprite.render();
		}
	}

	/**
	 * Draws argValue with digit frames 115 to 124 of sheet 0, from left to right, without leading
	 * zeros. argTop 4 aligns left, 1 centres, and any other value aligns right on a
	 * 14-pixel-per-digit estimate. For 1203 aligned right, the width is 56, and the digits advance
	 * by 9 after the 1 and by 14 after the 2 and the 0.
	 */
	private static void drawNumber(int argValue, int argX, int argY, int argTop, int argBottom)
	{
		byte[] digits;
		if (argValue > 9999)
		{
			digits = new byte[5];
		}
		else if (argValue > 999)
		{
			digits = new byte[4];
		}
		else if (argValue > 99)
		{
			digits = new byte[3];
		}
		else if (argValue > 9)
		{
			digits = new byte[2];
		}
		else
		{
			// Values of 9 or less, zero included, take one digit, so 0 draws a single 0.
			digits = new byte[1];
		}
		int totalWidth = digits.length * 14;
		int offsetX = 0;
		if (argTop == 4)
		{
			offsetX = 0;
		}
		else if (argTop == 1)
		{
			offsetX = -totalWidth / 2;
		}
		else
		{
			offsetX = -totalWidth;
		}
		// Digit frames start at 115; the digit 1 is narrower than the others.
		int tenThousands;
		if ((tenThousands = argValue / 10000) > 0)
		{
			int digit = tenThousands % 10;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, argX + offsetX, argY, 0);
			offsetX += digit + 115 == 116 ? 9 : 14;
		}
		int thousands;
		if ((thousands = argValue / 1000) > 0)
		{
			int digit = thousands % 10;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, argX + offsetX, argY, 0);
			offsetX += digit + 115 == 116 ? 9 : 14;
		}
		int hundreds;
		if ((hundreds = argValue / 100) > 0)
		{
			int digit = hundreds % 10;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, argX + offsetX, argY, 0);
			offsetX += digit + 115 == 116 ? 9 : 14;
		}
		int tens;
		if ((tens = argValue / 10) > 0)
		{
			int digit = tens % 10;
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, argX + offsetX, argY, 0);
			offsetX += digit + 115 == 116 ? 9 : 14;
		}
		int ones = argValue % 10;
		GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, ones + 115, argX + offsetX, argY, 0);
	}

	/**
	 * Advances the scene by one frame. It handles the start and end states, waits for portrait
	 * fades, fires timed animation steps, and runs the interaction of the current command. Last,
	 * on a confirm (key 11 or 5), or when waiting or advance is set, it pages the text and moves
	 * to the next line once the text runs out.
	 */
	static void tick()
	{
		int key = GameCanvas.findFirstReleasedKey();
		// A tap on the scene's zone 202 (all but the corner button 201) is the key that advances.
		if (GameCanvas.actionPressed && GameCanvas.activeEntry != null && GameCanvas.activeEntry.code == 202)
		{
			GameCanvas.resetInputFlags();
			key = 5;
		}
		// The first tick only moves state 0 to 1, so updateScene draws one plain fade fill before
		// the scene appears.
		if (sceneState == 0)
		{
			sceneState = 1;
			return;
		}
		if (sceneState == 2)
		{
			endScene();
			if (menuPhase == 2)
			{
				menuPhase = 0;
			}
			return;
		}
		// While a fade runs, both portraits step their fades. When focusSprite's fade is done and
		// its initialState is negative, the line completes here: the scene ends after the last
		// line, and otherwise the next line loads.
		if (moving)
		{
			hero.stepFade();
			partner.stepFade();
			if (focusSprite.isFadeDone())
			{
				moving = false;
				if (focusSprite.initialState < 0)
				{
					if (scriptIndex >= scriptLength - 1)
					{
						// When the source object has kind 102 or 104, endScene runs at once, in
						// addition to the state-2 call on the next tick.
						if (sourceId >= 0)
						{
							Actor source = GameCanvas.findOp(sourceId);
							if (source != null && (source.kind == 102 || source.kind == 104))
							{
								endScene();
							}
						}
						sceneState = 2;
						return;
					}
					scriptIndex++;
					loadStep();
				}
				elapsed = 0;
				stepIndex = 0;
			}
			return;
		}
		elapsed += GameCanvas.frameDelta;
		// At most one timing step fires per frame, when elapsed has passed its start time.
		if (stepIndex >= 0 && stepIndex <= scriptSteps[scriptIndex].length / 5 - 1)
		{
			short startTime = scriptSteps[scriptIndex][stepIndex * 5];
			tokenKind = scriptSteps[scriptIndex][stepIndex * 5 + 1];
			tokenArg = scriptSteps[scriptIndex][stepIndex * 5 + 2];
			tokenArg2 = scriptSteps[scriptIndex][stepIndex * 5 + 3];
			tokenArg3 = scriptSteps[scriptIndex][stepIndex * 5 + 4];
			if (elapsed > startTime)
			{
				if (tokenKind > -1)
				{
					if (tokenArg == -1)
					{
						hero.sprite.play(tokenKind, -1);
					}
					else
					{
						hero.sprite.play(tokenKind, 1);
					}
				}
				if (tokenArg2 > -1)
				{
					if (tokenArg3 == -1)
					{
						partner.sprite.play(tokenArg2, -1);
					}
					else
					{
						partner.sprite.play(tokenArg2, 1);
					}
				}
				stepIndex++;
			}
		}
		// When a one-shot animation finishes, its follow-up starts as a loop and the follow-up is
		// cleared so it starts only once.
		if (tokenArg != -1 && hero.sprite.isFinished())
		{
			hero.sprite.play(tokenArg, -1);
			tokenArg = -1;
		}
		if (tokenArg3 != -1 && partner.sprite.isFinished())
		{
			partner.sprite.play(tokenArg3, -1);
			tokenArg3 = -1;
		}
		// Command 102: a confirm leaves the intro, and then each confirm takes the lowest untaken
		// bubble. With choiceMask 0b00011, bubble 2 is picked. The bubble's mask bit is set only
		// after its pick animation ends, and when none remain the final effect plays before a key
		// lets the text page.
		if (commandTable[scriptIndex * 3] == 102)
		{
			boolean allChosen = true;
			boolean proceed;
			waiting = false;
			if (choiceStep == 0)
			{
				if (GameCanvas.findFirstReleasedKey() == 11 || GameCanvas.findFirstReleasedKey() == 5)
				{
					choiceStep = 1;
				}
				proceed = false;
			}
			else if (choiceStep == 1)
			{
				if (selectedItem < 0)
				{
					// allChosen stays true only when every mask bit is set. The break stops the
					// scan after the first pick.
					for (int item = 0; item < 5; item++)
					{
						if ((choiceMask >> item & 1) != 0)
						{
							continue;
						}
						allChosen = false;
						if (GameCanvas.findFirstReleasedKey() == 11 || GameCanvas.findFirstReleasedKey() == 5)
						{
							selectedItem = item;
							cursor.posX = GameCanvas.cameraX + PositionTable.columnOffsetsAlt[item] << 8;
							cursor.posY = GameCanvas.cameraY + PositionTable.rowOffsetsAlt[item] << 8;
							cursor.sprite.play(bubbleFrames[item] + 1, 1);
							GameCanvas.showNotice(29);
							break;
						}
					}
					if (allChosen)
					{
						effect.sprite.setSprite(GameCanvas.spriteSheets[72]);
						effect.sprite.play(4, 1);
						effect.posX = GameCanvas.cameraX + 120 << 8;
						effect.posY = GameCanvas.cameraY + 160 << 8;
						choiceStep = 2;
						GameCanvas.showNotice(23);
					}
				}
				else
				{
					if (cursor.sprite.isFinished())
					{
						choiceMask |= 1 << selectedItem;
						selectedItem = -1;
					}
				}
				proceed = false;
			}
			else if (choiceStep == 2)
			{
				if (effect.sprite.isFinished())
				{
					choiceStep = 3;
					elapsed = 0;
				}
				proceed = false;
			}
			else
			{
				// In choiceStep 3 any released key falls through to the paging code, which
				// advances 102 text by 10 lines.
				if (GameCanvas.findFirstReleasedKey() > 0)
				{
					elapsed = 0;
					proceed = true;
				}
				else
				{
					proceed = false;
				}
			}
			if (!proceed)
			{
				return;
			}
		}
		else if (commandTable[scriptIndex * 3] == 104)
		{
			// Command 104: a confirm plays the opening, the next frame reads three slot
			// rectangles, and touching an unopened slot shows its text, string 2526 + slot.
			// Confirms then page that text. At its end the line finishes once all three slots are
			// open, and otherwise shows prompt 2522 + slotCount, so after the first slot it shows
			// 2523.
			int slotKey = GameCanvas.findFirstReleasedKey();
			waiting = false;
			boolean finished = false;
			if (subState == 0)
			{
				if (slotKey == 11 || slotKey == 5)
				{
					subState = 1;
					effect.sprite.play(1, 1);
					GameCanvas.showNotice(36);
				}
			}
			else if (subState == 1)
			{
				subState = 2;
				GameCanvas.storyText = GameCanvas.getLocalizedString(2522);
				GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 180, 0);
				// slotRects.length - 1 slots are read, leaving entry 3 as the base rectangle set
				// by loadStep.
				for (int slot = 0; slot < slotRects.length - 1; slot++)
				{
					GameCanvas.spriteSheets[109].getFrameRect(1, slot, slotRects[slot], 0);
					slotRects[slot][0] += 120;
					slotRects[slot][1] += 160;
				}
			}
			else if (subState == 2)
			{
				for (int slot = 0; slot < slotRects.length - 1; slot++)
				{
					int slotX = slotRects[slot][0];
					int slotY = slotRects[slot][1];
					int slotWidth = slotRects[slot][2];
					int slotHeight = slotRects[slot][3];
					if ((slotsDone >> slot & 1) != 0 || !Actor.touchedInRegion(slotX, slotY, slotWidth, slotHeight))
					{
						continue;
					}
					slotsDone |= 1 << slot;
					subState = 3;
					slotCount++;
					GameCanvas.storyPosition = 0;
					GameCanvas.storyText = GameCanvas.getLocalizedString(slot + 2526);
					int wrapWidth = GameCanvas.spriteSheets[0].getFrameWidth(129);
					wrapWidth -= 40;
					GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, wrapWidth, 0);
					GameCanvas.clearKeyStates();
					GameCanvas.showNotice(36);
					break;
				}
			}
			else if (subState == 3)
			{
				if (slotKey == 11 || slotKey == 5)
				{
					if (GameCanvas.storyPosition + 3 >= GameCanvas.storyData[0])
					{
						if (slotCount == slotRects.length - 1)
						{
							stageLevel = 3;
							// finished falls through to the paging code with stageLevel already at
							// 3, so the same confirm pages on.
							finished = true;
						}
						else
						{
							subState = 2;
							GameCanvas.storyText = GameCanvas.getLocalizedString(2522 + slotCount);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 180, 0);
						}
					}
					else
					{
						GameCanvas.storyPosition += 3;
					}
				}
			}
			if (!finished)
			{
				return;
			}
		}
		else if (commandTable[scriptIndex * 3] == 105)
		{
			waiting = false;
			if (menuPhase == 0)
			{
				int[] target = new int[4];
				GameCanvas.spriteSheets[110].getFrameRect(0, 0, target, 0);
				target[0] += 120;
				target[1] += 160;
				int pointerKey = GameCanvas.findFirstReleasedKey();
				if (GameCanvas.checkUpKey() && cursorYOffset - 5 > 60)
				{
					cursorYOffset -= 5;
				}
				if (GameCanvas.checkDownKey() && cursorYOffset + 5 < 180)
				{
					cursorYOffset += 5;
				}
				if (GameCanvas.checkLeftKey() && cursorXOffset - 5 > 75)
				{
					cursorXOffset -= 5;
				}
				if (GameCanvas.checkRightKey() && cursorXOffset + 5 < 240 - 30)
				{
					cursorXOffset += 5;
				}
				if ((pointerKey == 11 || pointerKey == 5) && cursorXOffset > target[0] && cursorXOffset < target[0] + target[2] / 2 && cursorYOffset > target[1]
						&& cursorYOffset < target[1] + target[3] / 2)
				{
					cursorXOffset = 142;
					cursorYOffset = 120;
					menuPhase = 1;
					effect.sprite.play(2, 1);
					return;
				}
			}
			else if (menuPhase == 1)
			{
				// Once the hit animation reports frame 2 and has finished, the next line loads
				// directly. menuPhase 2 keeps the effect drawn by the default layout.
				if (effect.sprite.getFrame() == 2)
				{
					if (effect.sprite.isFinished())
					{
						menuPhase = 2;
						effect.sprite.play(1, -1);
						scriptIndex++;
						loadStep();
						elapsed = 0;
						stepIndex = 0;
					}
				}
			}
			return;
		}
		else if (commandTable[scriptIndex * 3] == 109)
		{
			boolean allTaken = true;
			boolean proceed;
			waiting = false;
			if (pieceState == 0)
			{
				if (GameCanvas.findFirstReleasedKey() > 0)
				{
					pieceState = 1;
					GameCanvas.storyText = GameCanvas.getLocalizedString(3000);
					GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
				}
				proceed = false;
			}
			else if (pieceState == 1)
			{
				pieceFocus = -1;
				if (heldPiece < 0)
				{
					for (int item = 0; item < 5; item++)
					{
						if ((choiceMask >> item & 1) != 0)
						{
							continue;
						}
						allTaken = false;
						if (GameCanvas.findFirstReleasedKey() == 11 || GameCanvas.findFirstReleasedKey() == 5)
						{
							heldPiece = item;
							cursor.posX = GameCanvas.cameraX + PositionTable.pieceXA[item] << 8;
							cursor.posY = GameCanvas.cameraY + PositionTable.pieceYA[item] << 8;
							cursor.sprite.play(18, 1);
							GameCanvas.showNotice(38);
							break;
						}
					}
					if (allTaken)
					{
						effect.sprite.setSprite(GameCanvas.spriteSheets[72]);
						effect.sprite.play(4, 1);
						effect.posX = GameCanvas.cameraX + 120 << 8;
						effect.posY = GameCanvas.cameraY + 160 << 8;
						pieceState = 2;
						pieceFocus = 0;
					}
					proceed = false;
				}
				else
				{
					if (cursor.sprite.isFinished())
					{
						choiceMask |= 1 << heldPiece;
						heldPiece = -1;
						// pieceCount was counted by drawPieces while the item was still held, so
						// it includes that item. A value of 5 means this was the first item taken,
						// and 2 means four are taken.
						if (pieceCount == 5)
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3000);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
						else if (pieceCount == 2)
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3001);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
					}
					proceed = false;
				}
			}
			else if (pieceState == 2)
			{
				if (effect.sprite.isFinished())
				{
					pieceState = 3;
					GameCanvas.storyText = GameCanvas.getLocalizedString(3002);
					GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
					GameCanvas.clearKeyStates();
					GameCanvas.actionPressed = false;
				}
				proceed = false;
			}
			else if (heldPiece == -1)
			{
				if (GameCanvas.checkLeftKey())
				{
					// Adding 4 before the modulo makes the focus wrap: moving left from 0 gives (0
					// - 1 + 4) % 4 = 3.
					pieceFocus = (pieceFocus - 1 + 4) % 4;
				}
				if (GameCanvas.checkRightKey())
				{
					pieceFocus = (pieceFocus + 1 + 4) % 4;
				}
				for (int piece = 0; piece < pieceFrames.length; piece++)
				{
					int pieceX = 120 + pieceRects[piece][0];
					int pieceY = 160 + pieceRects[piece][1];
					int pieceWidth = pieceRects[piece][2];
					int pieceHeight = pieceRects[piece][3];
					int halfWidth = pieceWidth >> 1;
					int halfHeight = pieceHeight >> 1;
					int centerX = GameCanvas.cameraX + pieceX + halfWidth << 8;
					int centerY = GameCanvas.cameraY + pieceY + halfHeight << 8;
					// Only the focused piece reacts to a confirm, and the loop supplies its centre
					// in 8.8 fixed point for the cursor animation.
					if (pieceFocus == piece && (GameCanvas.findFirstReleasedKey() == 11 || GameCanvas.findFirstReleasedKey() == 5))
					{
						GameCanvas.showDialog(17, false);
						heldPiece = pieceFocus;
						cursor.posX = centerX;
						cursor.posY = centerY;
						cursor.sprite.play(pieceFrames[pieceFocus] + 1, 1);
						if (pieceFrames[heldPiece] == 15)
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3003);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
						else
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3004);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
						break;
					}
				}
				proceed = false;
			}
			else
			{
				if (cursor.sprite.isFinished())
				{
					if (pieceFrames[heldPiece] == 15)
					{
						// Setting sceneState 2 with proceed lets the paging code below run for the
						// same frame.
						sceneState = 2;
						proceed = true;
					}
					else
					{
						heldPiece = -1;
						GameCanvas.storyText = GameCanvas.getLocalizedString(3002);
						GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						proceed = false;
					}
				}
				else
				{
					proceed = false;
				}
			}
			if (!proceed)
			{
				return;
			}
		}
		else if (commandTable[scriptIndex * 3] == 111)
		{
			waiting = false;
			boolean allFilled = true;
			int gridKey = GameCanvas.findFirstReleasedKey();
			boolean proceed = false;
			if (puzzleState == 0)
			{
				if (gridKey > 0)
				{
					GameCanvas.clearKeyStates();
					puzzleState = 1;
					hintText = GameCanvas.getLocalizedString(2974);
				}
			}
			else if (puzzleState == 1)
			{
				boolean placed = false;
				for (int cell = 0; cell < gridCells.length;)
				{
					if (gridSprites[cell] == null)
					{
						allFilled = false;
					}
					if (gridKey == 11 || gridKey == 5)
					{
						// The scan stops at the last cell, so if that cell is filled too, the grid
						// counts as full.
						while (cell < gridCells.length - 1 && gridSprites[cell] != null)
						{
							cell++;
						}
						if (gridSprites[cell] != null)
						{
							puzzleState = 2;
							hintText = GameCanvas.getLocalizedString(2976);
						}
						else
						{
							if (filled == 0)
							{
								hintText = GameCanvas.getLocalizedString(2974);
							}
							gridSprites[cell] = new Actor();
							gridSprites[cell].sprite = new Animation(GameCanvas.spriteSheets[113], 120, 120);
							gridSprites[cell].sprite.setSprite(GameCanvas.spriteSheets[113]);
							gridSprites[cell].sprite.play(0, -1);
							// Placed pieces take fixed screen spots: cell 0 at x 120, cell 1 at x
							// 60 and any later cell at x 180, all at y 160.
							if (cell == 0)
							{
								gridSprites[cell].posX = GameCanvas.getViewX() + 120 << 8;
								gridSprites[cell].posY = GameCanvas.getViewY() + 160 << 8;
							}
							else if (cell == 1)
							{
								gridSprites[cell].posX = GameCanvas.getViewX() + 60 << 8;
								gridSprites[cell].posY = GameCanvas.getViewY() + 160 << 8;
							}
							else
							{
								gridSprites[cell].posX = GameCanvas.getViewX() + 180 << 8;
								gridSprites[cell].posY = GameCanvas.getViewY() + 160 << 8;
							}
							GameCanvas.showNotice(39);
						}
						GameCanvas.clearKeyStates();
						placed = true;
						break;
					}
					cell++;
				}
				if (!placed)
				{
					if (allFilled)
					{
						cursor.sprite.setSprite(GameCanvas.spriteSheets[72]);
						cursor.sprite.play(4, 1);
						cursor.posX = GameCanvas.cameraX + 120 << 8;
						cursor.posY = GameCanvas.cameraY + 160 << 8;
						puzzleState = 3;
					}
					else if (gridKey == 11 || gridKey == 5)
					{
						puzzleState = 2;
						hintText = GameCanvas.getLocalizedString(2975);
						GameCanvas.clearKeyStates();
					}
				}
			}
			else if (puzzleState == 3)
			{
				if (cursor.sprite.getFrame() == 4)
				{
					if (cursor.sprite.isFinished())
					{
						puzzleState = 4;
					}
				}
			}
			else if (puzzleState == 4)
			{
				// Any key ends the scene and frees the grid arrays, and loadStep rebuilds them for
				// the next 111 line.
				if (gridKey > 0)
				{
					GameCanvas.clearKeyStates();
					sceneState = 2;
					gridCells = null;
					gridSprites = null;
					gridRect = null;
					hintText = null;
					proceed = true;
				}
			}
			else if (puzzleState == 2)
			{
				if (gridKey > 0)
				{
					GameCanvas.clearKeyStates();
					puzzleState = 1;
					hintText = GameCanvas.getLocalizedString(2974);
				}
			}
			if (!proceed)
			{
				return;
			}
		}
		else if (commandTable[scriptIndex * 3] == 110)
		{
			waiting = false;
			boolean proceed;
			int shotKey = GameCanvas.findFirstReleasedKey();
			if (counter == 0)
			{
				if (shotKey > 0)
				{
					GameCanvas.clearKeyStates();
					counter = 1;
					GameCanvas.storyText = GameCanvas.getLocalizedString(2830);
					GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
				}
				proceed = false;
			}
			else if (counter == 1)
			{
				if (shotKey == 11 || shotKey == 5)
				{
					counter = 2;
					GameCanvas.spriteSheets[115].getFrameRect(1, shots, aimPos, 0);
					aimPos[0] += 120;
					aimPos[1] += 160;
					shots++;
					effect.sprite.play(1 + shots, 1);
					GameCanvas.showNotice(33);
				}
				proceed = false;
			}
			else if (counter == 2 && effect.sprite.isFinished())
			{
				if (shots >= 5)
				{
					sceneState = 2;
					proceed = true;
				}
				else
				{
					counter = 1;
					shots++;
					effect.sprite.play(1 + shots, -1);
					if (shots == 2)
					{
						GameCanvas.storyText = GameCanvas.getLocalizedString(2830);
						GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
					}
					proceed = false;
				}
			}
			else
			{
				proceed = false;
			}
			if (!proceed)
			{
				return;
			}
		}
		else if (commandTable[scriptIndex * 3] == 112)
		{
			waiting = false;
			if (anim == 0)
			{
				anim++;
				GameCanvas.soundEnabled = true;
				// Every listed object is queued for the save, which is then written. The stats
				// are stored afterwards.
				for (int i = GameCanvas.entityListSize; --i >= 0;)
				{
					GameCanvas.queueEntry(GameCanvas.entityList[i], false);
				}
				GameCanvas.writeSaveData(false);
				GameCanvas.savedLevel = Stats.level;
				GameCanvas.savedExperience = Stats.experience;
			}
			if (++anim >= 30)
			{
				anim = 0;
				sceneState = 2;
			}
			return;
		}
		else if (commandTable[scriptIndex * 3] == 113)
		{
			waiting = false;
			int tileKey = GameCanvas.findFirstReleasedKey();
			if (GameCanvas.checkLeftKey())
			{
				tileFocus = (tileFocus - 1 + tileFrames.length) % tileFrames.length;
			}
			if (GameCanvas.checkRightKey())
			{
				tileFocus = (tileFocus + 1 + tileFrames.length) % tileFrames.length;
			}
			if (GameCanvas.checkUpKey())
			{
				tileFocus = (tileFocus - (tileFrames.length >> 1) + tileFrames.length) % tileFrames.length;
			}
			if (GameCanvas.checkDownKey())
			{
				tileFocus = (tileFocus + (tileFrames.length >> 1) + tileFrames.length) % tileFrames.length;
			}
			boolean proceed = false;
			if (tileState == 0)
			{
				if (tileKey > 0)
				{
					tileState = 1;
					GameCanvas.storyText = GameCanvas.getLocalizedString(3119);
					GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
				}
				proceed = false;
			}
			else if (selectedTile == -1)
			{
				// A confirm selects the focused tile, whichever tile the loop is on. The text then
				// depends on whether that tile's frame is 0.
				for (int tile = 0; tile < tileFrames.length; tile++)
				{
					if (tileKey == 11 || tileKey == 5)
					{
						selectedTile = tileFocus;
						GameCanvas.showDialog(17, false);
						if (tileFrames[selectedTile] == 0)
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3121);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
						else
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(3120);
							GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
						}
						break;
					}
				}
				proceed = false;
			}
			else if (++tileTimer > 20)
			{
				tileTimer = 0;
				if (tileFrames[selectedTile] == 1)
				{
					sceneState = 2;
					tileRects = null;
					proceed = true;
				}
				else
				{
					selectedTile = -1;
					GameCanvas.storyText = GameCanvas.getLocalizedString(3119);
					GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
					proceed = false;
				}
			}
			else
			{
				proceed = false;
			}
			if (!proceed)
			{
				return;
			}
		}
		boolean advance = false;
		// Command 103 advances once its effect animation finishes, and notice 28 is shown while
		// the animation is on frame 3.
		if (commandTable[scriptIndex * 3] == 103)
		{
			waiting = false;
			if (effect.sprite.getFrame() == 3)
			{
				GameCanvas.showNotice(28);
			}
			if (effect.sprite.isFinished())
			{
				advance = true;
			}
		}
		// Command 107: direction keys 12 or 4 open the option list from the text, and 10 or 3
		// return to it. Up and down wrap menuCursor over the four rows. A confirm on option 0, 1
		// or 2 is correct when sideFlags equals option + 1, and option 3 gives state 4. States 3
		// and 4 end the line at once, and state 2 waits for one more confirm.
		if (commandTable[scriptIndex * 3] == 107)
		{
			waiting = false;
			int optionKey;
			if ((optionKey = GameCanvas.findFirstReleasedKey()) == 11 || optionKey == 5)
			{
				GameCanvas.showDialog(17, false);
			}
			if (optionKey == 10 || optionKey == 3 || optionKey == 12 || optionKey == 4)
			{
				if (choiceState == 0 && (optionKey == 12 || optionKey == 4))
				{
					choiceState = 1;
				}
				else if (choiceState == 1 && (optionKey == 10 || optionKey == 3))
				{
					choiceState = 0;
				}
			}
			if (GameCanvas.checkDownKey() && choiceState == 1)
			{
				menuCursor = (menuCursor + 1 + 4) % 4;
			}
			if (GameCanvas.checkUpKey() && choiceState == 1)
			{
				menuCursor = (menuCursor - 1 + 4) % 4;
			}
			boolean proceed = false;
			if (choiceState == 2)
			{
				proceed = (optionKey == 11 || optionKey == 5);
			}
			else if (choiceState == 1)
			{
				if ((optionKey == 11 || optionKey == 5) && menuCursor == 0)
				{
					if (sideFlags[scriptIndex] == 1)
					{
						choiceState = 2;
					}
					else
					{
						choiceState = 3;
					}
				}
				else if ((optionKey == 11 || optionKey == 5) && menuCursor == 1)
				{
					if (sideFlags[scriptIndex] == 2)
					{
						choiceState = 2;
					}
					else
					{
						choiceState = 3;
					}
				}
				else if ((optionKey == 11 || optionKey == 5) && menuCursor == 2)
				{
					if (sideFlags[scriptIndex] == 3)
					{
						choiceState = 2;
					}
					else
					{
						choiceState = 3;
					}
				}
				else if ((optionKey == 11 || optionKey == 5) && menuCursor == 3)
				{
					choiceState = 4;
				}
				if (choiceState >= 3)
				{
					proceed = true;
				}
				else
				{
					if (choiceState == 2)
					{
						int reward;
						// The reward is data[13] - currentState * data[14], at least 1. With 10, 2
						// and 3 it is 4, and string 2050 then has its "$$" replaced by "4".
						if ((reward = currentEntity.data[13] - currentEntity.currentState * currentEntity.data[14]) < 1)
						{
							reward = 1;
						}
						if (reward == 1)
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(2049);
						}
						else
						{
							GameCanvas.storyText = GameCanvas.getLocalizedString(2050);
							int marker = GameCanvas.storyText.indexOf("$$");
							GameCanvas.storyText = new StringBuffer().append(GameCanvas.storyText.substring(0, marker)).append(Integer.toString(reward)).append(GameCanvas.storyText.substring(marker + 2, GameCanvas.storyText.length())).toString();
						}
						// The score is capped at 999.
						Stats.score += reward;
						if (Stats.score > 999)
						{
							Stats.score = 999;
						}
						GameCanvas.storyData = GameCanvas.spriteSheets[121].wrapText(GameCanvas.storyText, 210, 0);
						// 55040 is 215 << 8 and 45824 is 179 << 8, so the cursor sits at camera +
						// (220, 279) in 8.8 fixed point.
						cursor.posX = 55040 + (GameCanvas.cameraX + 5 << 8);
						cursor.posY = 45824 + (GameCanvas.cameraY + 102 - 2 << 8);
					}
					proceed = false;
				}
			}
			else
			{
				proceed = false;
			}
			if (!proceed)
			{
				return;
			}
			advance = true;
		}
		// Command 108: choiceState is kept at 1 or 2, and each direction key flips it, since 1 % 2
		// + 1 = 2 and 2 % 2 + 1 = 1. A confirm or key 18 ends the scene. flagSide records whether
		// side 1 was chosen, for endScene.
		if (commandTable[scriptIndex * 3] == 108)
		{
			inMenu = 1;
			waiting = false;
			if (choiceState < 1 || choiceState > 2)
			{
				choiceState = 2;
			}
			if (key == 10 || key == 3 || key == 12 || key == 4)
			{
				choiceState = choiceState % 2 + 1;
				GameCanvas.setScreen(1, 60, false);
			}
			else if (key == 11 || key == 5 || key == 18)
			{
				sceneState = 2;
				GameCanvas.flagGroup = false;
				sceneState = 2;
				GameCanvas.clearKeyStates();
				GameCanvas.showNotice(17);
			}
			flagSide = choiceState == 1;
			return;
		}
		// The paging code, shared by plain text lines and by interactive commands that set
		// proceed.
		if (waiting || advance || key == 11 || key == 5)
		{
			int width;
			if ((width = stepWidth()) > sequenceTime)
			{
				sequenceTime = width;
			}
			// The first confirm while stageLevel is below 3 only completes the reveal and does not
			// turn the page.
			if (stageLevel < 3 && GameCanvas.storyPosition < GameCanvas.storyData[0])
			{
				stageLevel = 3;
				return;
			}
			if (commandTable[scriptIndex * 3] == 102)
			{
				GameCanvas.storyPosition += 10;
			}
			else if (commandTable[scriptIndex * 3] == 103)
			{
				if (!effect.sprite.isFinished())
				{
					return;
				}
				GameCanvas.storyPosition += 3;
			}
			else
			{
				GameCanvas.storyPosition += 3;
			}
			// Past the end, the page step is undone so the last page stays on screen. A speaker
			// line fades out any speaker that does not continue on the next line, and the fade
			// branch at the top of tick then loads the next line. Without a fade, the next line
			// loads here at once.
			if (waiting || GameCanvas.storyPosition >= GameCanvas.storyData[0])
			{
				GameCanvas.storyPosition -= 3;
				if (commandTable[scriptIndex * 3] < 100)
				{
					moving = false;
					if (scriptIndex == scriptLength - 1 || commandTable[scriptIndex * 3] != commandTable[(scriptIndex + 1) * 3])
					{
						moving = true;
						focusSprite = hero;
						hero.setAlpha(2, true);
					}
					if (scriptIndex == scriptLength - 1 || commandTable[scriptIndex * 3 + 1] != commandTable[(scriptIndex + 1) * 3 + 1])
					{
						moving = true;
						focusSprite = partner;
						partner.setAlpha(2, true);
					}
				}
				if (!moving)
				{
					if (scriptIndex >= scriptLength - 1)
					{
						if (sourceId >= 0)
						{
							Actor source = GameCanvas.findOp(sourceId);
							if (source != null && (source.kind == 102 || source.kind == 104))
							{
								endScene();
							}
						}
						sceneState = 2;
						return;
					}
					scriptIndex++;
					loadStep();
					elapsed = 0;
					stepIndex = 0;
				}
			}
		}
	}

	/**
	 * Triggers the object with id entityId. A missing object starts the cinematic with that id,
	 * kind 102 is activated, and kind 104 starts a stage change with a white (0xFFFFFF) or black
	 * fade, chosen by data[8]. Any other kind is stopped.
	 */
	private static void activate(int entityId)
	{
		Actor target;
		if ((target = GameCanvas.findOp(entityId)) == null)
		{
			GameCanvas.startCinematic(entityId);
			return;
		}
		if (target.kind == 102)
		{
			Actor.activateActor(entityId);
			return;
		}
		if (target.kind == 104)
		{
			GameCanvas.stageIndex = target.data[7];
			if (target.data[8] == 1)
			{
				GameCanvas.fadeColor = 16777215;
			}
			else
			{
				GameCanvas.fadeColor = 0;
			}
			GameCanvas.setState(101);
			GameCanvas.fadePhase = 202;
			GameCanvas.reloadAfterFade = true;
			return;
		}
		target.setStopped(true);
	}

	/**
	 * Finishes the scene. It triggers the follow-up objects and scenes chosen by the source, the
	 * menu choice and returnRef, updates the chapter and game state, then drops the line tables
	 * and resets the touch zones to the corner button only.
	 */
	private static void endScene()
	{
		waiting = false;
		if (lookupId == 1)
		{
			Actor.playerActor.setDirtyFlag(4096);
		}
		// A kind-106 entity chains straight into another scene: data[10] for the correct answer,
		// data[11] for a wrong one, and data[12] for the fourth option. It returns early, because
		// startScene reinitialises all scene state.
		if (currentEntity != null && currentEntity.kind == 106)
		{
			if (choiceState == 2)
			{
				currentEntity.currentState = Actor.finalState;
				startScene(currentEntity.data[10], -1, -1);
			}
			else if (choiceState == 3)
			{
				currentEntity.currentState++;
				startScene(currentEntity.data[11], -1, -1);
			}
			else if (choiceState == 4)
			{
				startScene(currentEntity.data[12], -1, -1);
			}
			return;
		}
		// With no 108 menu (inMenu below 1), or with side 1 chosen, the source object is
		// activated. Choosing side 2 activates the object in the current entity's data[18]
		// instead.
		if (sourceId >= 0)
		{
			if (inMenu < 1 || (inMenu == 1 && flagSide))
			{
				activate(sourceId);
			}
		}
		if (inMenu == 1 && !flagSide && currentEntity.data[18] >= 0)
		{
			activate(currentEntity.data[18]);
		}
		// A kind-53 return object on frame 9 or 11 either records the spawn id of a kind-102
		// source in data[11] or plays animation 8. A kind-98 object plays animation 1.
		if (returnRef > 0)
		{
			Actor source = GameCanvas.findOp(sourceId);
			Actor target;
			if ((target = GameCanvas.findOp(returnRef)) != null && target.kind == 53)
			{
				if (target.sprite.getFrame() == 9 || target.sprite.getFrame() == 11)
				{
					if (source != null && source.kind == 102)
					{
						target.data[11] = source.spawnId;
					}
					else
					{
						target.sprite.play(8, -1);
					}
				}
			}
			else if (target != null && target.kind == 98)
			{
				target.sprite.play(1, -1);
			}
		}
		if (currentEntity != null)
		{
			if (currentEntity.data[17] >= 0)
			{
				GameCanvas.currentChapter = currentEntity.data[17];
			}
			if (currentEntity.data[12] == 2)
			{
				GameCanvas.setState(107);
			}
		}
		GameCanvas.hasPendingLoad = false;
		if (GameCanvas.screenId == 103)
		{
			GameCanvas.setState(101);
		}
		// The per-line tables and portrait animations are released, so tick and updateScene must
		// not run again until startScene loads a new scene.
		commandTable = null;
		sideFlags = null;
		resetFlags = null;
		flagSide = false;
		inMenu = -1;
		choiceState = -1;
		hero.sprite = null;
		partner.sprite = null;
		GameCanvas.setPendingState(-1, -2, false);
		GameCanvas.clearTouchZones();
		GameCanvas.addTouchZone(0, 0, 50, 40, 201);
	}

	/**
	 * Draws every untaken bubble by moving and rendering the one shared effect actor. The selected
	 * bubble is drawn by the cursor's pick animation instead. remaining counts untaken bubbles,
	 * the selected one included, and picks the message: 342 for one, 341 for two to four, 344 for
	 * five after the intro, and an empty message otherwise.
	 */
	private static void drawChoiceBubbles()
	{
		int remaining = 0;
		for (int item = 0; item < 5; item++)
		{
			if ((choiceMask >> item & 1) != 0)
			{
				continue;
			}
			if (item == selectedItem)
			{
				remaining++;
			}
			else
			{
				remaining++;
				effect.posX = GameCanvas.cameraX + PositionTable.columnOffsetsAlt[item] << 8;
				effect.posY = GameCanvas.cameraY + PositionTable.rowOffsetsAlt[item] << 8;
				effect.sprite.play(bubbleFrames[item], 1);
				effect.render();
			}
		}
		if (selectedItem >= 0)
		{
			cursor.render();
		}
		GameCanvas.spriteSheets[123].setLineSpacing(10);
		String message = "";
		if (remaining == 1)
		{
			message = GameCanvas.getLocalizedString(342);
		}
		else if (remaining > 1 && remaining <= 4)
		{
			message = GameCanvas.getLocalizedString(341);
		}
		else if (remaining == 5 && choiceStep != 0)
		{
			message = GameCanvas.getLocalizedString(344);
		}
		GameCanvas.spriteSheets[123].setPalette(0);
		GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, message, GameCanvas.spriteSheets[123].wrapText(message, 236, 0), 120, 250, 0, 10, 17);
		if ((System.currentTimeMillis() & 512) != 0)
		{
			GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(38), 120, 315, 33);
		}
	}

	/**
	 * Draws command 104. While subState is 1 only the opening animation is drawn. Otherwise the
	 * base frame (0 before opening, 4 after) is drawn, with frame slot + 1 over each opened slot.
	 * In subState 3 the slot's text is drawn in a box, paged by storyPosition.
	 */
	private static void drawSlots()
	{
		if (subState == 1)
		{
			effect.render();
			return;
		}
		int baseFrame = 0;
		if (subState != 0)
		{
			baseFrame = 4;
		}
		GameCanvas.spriteSheets[109].drawFrame(GameCanvas.screenGraphics, baseFrame, 120, 160, 0);
		for (int slot = 0; slot < slotRects.length - 1; slot++)
		{
			if ((slotsDone >> slot & 1) == 1)
			{
				GameCanvas.spriteSheets[109].drawFrame(GameCanvas.screenGraphics, slot + 1, 120, 160, 0);
			}
		}
		GameCanvas.spriteSheets[121].setPalette(0);
		if (subState == 3)
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 120, 160, 0);
			GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 160, GameCanvas.storyPosition, 3, 3, sequenceTime);
			return;
		}
		GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 255, 0, 1000, 3, 1000);
	}

	/**
	 * Draws the effect and, while aiming, the prompt and the pointer, which bobs 2 pixels on the
	 * half-second clock bit.
	 */
	private static void drawPointer()
	{
		effect.render();
		GameCanvas.spriteSheets[123].setLineSpacing(11);
		if (menuPhase == 0)
		{
			GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 242, 0, 1000, 3, 1000);
			GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 1, cursorXOffset, cursorYOffset - 12 + ((System.currentTimeMillis() & 512) != 0 ? 2 : 0), 0);
		}
		GameCanvas.spriteSheets[123].reset();
	}

	/**
	 * Draws command 107. State 2 shows the reward text with the cursor. Other states show the
	 * heading and either the question (state 0) or four option rows 36 pixels apart (state 1). The
	 * first three rows are the strings from choiceBase, and the fourth is string 3.
	 */
	private static void drawOptions()
	{
		if (choiceState == 2)
		{
			GameCanvas.spriteSheets[121].setLineSpacing(3);
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 120, 259, 0);
			GameCanvas.spriteSheets[121].setPalette(0);
			GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 12, 258, GameCanvas.storyPosition, 3, 6, sequenceTime);
			cursor.render();
		}
		else
		{
			GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 166, 120, 60, 0);
			GameCanvas.drawText(122, 0, GameCanvas.getLocalizedString(commandTable[scriptIndex * 3 + 1]), 120, 86, 3);
			if (choiceState == 0)
			{
				GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 18, 215 + ((System.currentTimeMillis() & 512) != 0 ? 2 : 0), 235, 0);
				GameCanvas.spriteSheets[121].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 160, GameCanvas.storyPosition, 3, 3, sequenceTime);
			}
			else if (choiceState == 1)
			{
				GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 20, 215 + ((System.currentTimeMillis() & 512) != 0 ? 2 : 0), 235, 0);
				for (int option = 0; option < 4; option++)
				{
					// A row is highlighted while it is touched, and the arrow marks menuCursor.
					if (Actor.touchedInArea(262, 136 + option * 36, 294, 70))
					{
						GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 94, 30, 110 + option * 36, 0);
					}
					else
					{
						GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 93, 30, 110 + option * 36, 0);
					}
					if (option < 3)
					{
						GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(choiceBase[scriptIndex] + option), 35, 120 + option * 36, 20);
					}
					else
					{
						GameCanvas.drawText(122, 2, GameCanvas.getLocalizedString(3), 35, 120 + option * 36, 20);
					}
					if (option == menuCursor)
					{
						GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 0, 185 + ((System.currentTimeMillis() & 512) != 0 ? -2 : 0), 120 + option * 36, 0);
					}
				}
			}
		}
	}

	/**
	 * Draws the board and the four pieces centred on their rectangles. The chosen piece is hidden
	 * in state 3, where the cursor plays its animation. While the confirm key is being released
	 * the focus marker is drawn 6 pixels lower. In states 0 and 1 this also recounts pieceCount
	 * for tick and draws the untaken items.
	 */
	private static void drawPieces()
	{
		GameCanvas.spriteSheets[124].drawAnimFrame(GameCanvas.screenGraphics, 0, 0, 120, 160, 0);
		for (int piece = 0; piece < pieceFrames.length; piece++)
		{
			if (pieceState != 3 || piece != heldPiece)
			{
				int centerX = 120 + pieceRects[piece][0];
				int centerY = 160 + pieceRects[piece][1];
				int pieceWidth = pieceRects[piece][2];
				int pieceHeight = pieceRects[piece][3];
				int halfWidth = pieceWidth >> 1;
				int halfHeight = pieceHeight >> 1;
				centerX += halfWidth;
				centerY += halfHeight;
				if (pieceFrames[piece] == 13)
				{
					GameCanvas.spriteSheets[38].drawAnimFrame(GameCanvas.screenGraphics, 13, 0, centerX, centerY, 0);
				}
				else
				{
					GameCanvas.spriteSheets[38].drawAnimFrame(GameCanvas.screenGraphics, 15, 0, centerX, centerY, 0);
				}
				if (pieceFocus == piece)
				{
					if (GameCanvas.findFirstReleasedKey() != 11 && GameCanvas.findFirstReleasedKey() != 5)
					{
						GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 20, centerX, centerY - 70 + ((System.currentTimeMillis() & 512) != 0 ? 2 : 0), 0);
					}
					else
					{
						GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 20, centerX, centerY - 70 + ((System.currentTimeMillis() & 512) != 0 ? 2 : 0) - -6, 0);
					}
				}
			}
		}
		if (pieceState <= 1)
		{
			pieceCount = 0;
			for (int item = 0; item < 5; item++)
			{
				if ((choiceMask >> item & 1) == 0)
				{
					if (item == heldPiece)
					{
						pieceCount++;
					}
					else
					{
						pieceCount++;
						effect.posX = GameCanvas.cameraX + PositionTable.pieceXA[item] << 8;
						effect.posY = GameCanvas.cameraY + PositionTable.pieceYA[item] << 8;
						effect.sprite.play(17, -1);
						effect.render();
					}
				}
			}
			if (heldPiece >= 0)
			{
				cursor.render();
			}
		}
		else if (pieceState == 2)
		{
			effect.render();
		}
		else if (pieceState == 3)
		{
			if (heldPiece >= 0)
			{
				cursor.render();
			}
		}
		if (pieceState != 2)
		{
			GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 272, 0, 1000, 3, 1000);
		}
	}

	/**
	 * Draws command 111. The text is wrapped again every frame, and filled is recounted while
	 * pieces show. From puzzleState 4 only the final picture shows, and the hint is drawn only
	 * while the state is 2 or below.
	 */
	private static void drawGrid()
	{
		GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 8, 120, 160, 0);
		if (puzzleState <= 3)
		{
			GameCanvas.spriteSheets[122].setPalette(0);
			GameCanvas.spriteSheets[122].setLineSpacing(0);
			GameCanvas.storyData = GameCanvas.spriteSheets[122].wrapText(GameCanvas.storyText, 226, 0);
			GameCanvas.spriteSheets[122].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 7, 160 + shake, 0, 1000, 6, 1000);
		}
		if (puzzleState >= 1 && puzzleState <= 3)
		{
			filled = 0;
			for (int cell = 0; cell < gridCells.length; cell++)
			{
				if (gridSprites[cell] != null)
				{
					gridSprites[cell].render();
					filled++;
				}
			}
			if (puzzleState == 3)
			{
				cursor.render();
			}
		}
		else if (puzzleState == 4)
		{
			GameCanvas.spriteSheets[114].drawFrame(GameCanvas.screenGraphics, 0, 120, 160, 0);
		}
		if (puzzleState <= 2)
		{
			GameCanvas.spriteSheets[123].setPalette(0);
			GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, hintText, GameCanvas.spriteSheets[123].wrapText(hintText, 236, 0), 120, 274, 0, 10, 3);
		}
	}

	/**
	 * Adds one dot for each even index below anim % 12, so anim 7 adds four dots and the count
	 * cycles between 0 and 6.
	 */
	private static void drawTyping()
	{
		StringBuffer buffer = new StringBuffer(GameCanvas.storyText);
		int steps = anim % 12;
		for (int index = 0; index < steps; index++)
		{
			if (index % 2 != 0)
			{
				continue;
			}
			buffer.append(".");
		}
		GameCanvas.drawText(123, 0, buffer.toString(), 50, 160, 6);
	}

	/**
	 * Draws the six tiles anchored bottom-centre on their rectangles. During the judging delay the
	 * selected tile is drawn only when tileTimer % 5 is 2 or less, which makes it blink. The text
	 * is wrapped again every frame at width 240.
	 */
	private static void drawTiles()
	{
		GameCanvas.spriteSheets[124].drawAnimFrame(GameCanvas.screenGraphics, 0, 0, 120, 160, 0);
		for (int tile = 0; tile < tileFrames.length; tile++)
		{
			if (tileState != 1 || tile != selectedTile || tileTimer % 5 <= 2)
			{
				int tileX = 120 + tileRects[tile][0];
				int tileY = 160 + tileRects[tile][1];
				int tileWidth = tileRects[tile][2];
				int tileHeight = tileRects[tile][3];
				int halfWidth = tileWidth >> 1;
				tileX += halfWidth;
				tileY += tileHeight;
				GameCanvas.spriteSheets[66].drawAnimFrame(GameCanvas.screenGraphics, tileFrames[tile], 0, tileX, tileY, 0);
				if (tile == tileFocus)
				{
					if (GameCanvas.findFirstReleasedKey() != 11 && GameCanvas.findFirstReleasedKey() != 5)
					{
						GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 20, tileX, tileY - 58, 0);
					}
					else
					{
						GameCanvas.spriteSheets[31].drawFrame(GameCanvas.screenGraphics, 20, tileX, tileY - 58 + 2, 0);
					}
				}
			}
		}
		GameCanvas.storyData = GameCanvas.spriteSheets[123].wrapText(GameCanvas.storyText, 240, 0);
		GameCanvas.spriteSheets[123].drawWrapped(GameCanvas.screenGraphics, GameCanvas.storyText, GameCanvas.storyData, 120, 264, 0, 1000, 3, 1000);
	}
}
