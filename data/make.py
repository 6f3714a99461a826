#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run from anywhere: python3 data/make.py).

Placeholder data only: blank frames, blank glyph boxes, silent sounds and short texts. The byte
layouts are the ones the readers in the sources expect:
  pack archive     GameCanvas setResourcePath/seekToBlock/readBlock (u16/u32 little-endian,
                   one lead byte before every entry)
  typed arrays     GameCanvas readObject (flag byte, u8/u16 count, little-endian values)
  text slots       GameCanvas loadTextSlot (u8 slot, s32 count, s32 end offsets, UTF-8)
  /DIALOG          StoryScene.startScene (big-endian 16-bit values)
  entity records   GameCanvas loadScript (s8 count, s16 little-endian values)
  cinematics       GameCanvas loadCinematics
  sheets, fonts, map layers, sounds: Animation/SpriteSheet (short[][] objects, WAV files /s<id>)
The output is the same bytes on every run.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def be16(v):
    return struct.pack('>H', v & 0xFFFF)


def s32(v):
    return struct.pack('<i', v)


def pack(entries):
    """One-block pack: u16 count, u16 blocks = 1, u16 first entry = 0, u32 absolute offsets."""
    data = [b'\0' + e for e in entries]                 # every entry starts with a lead byte
    pos = 6 + 4 * (len(data) + 1)
    table = []
    for d in data:
        table.append(struct.pack('<I', pos))
        pos += len(d)
    table.append(struct.pack('<I', pos))
    return u16(len(data)) + u16(1) + u16(0) + b''.join(table) + b''.join(data)


def shorts(values):
    """Typed array short[]: flag 0x19 (u16 values, u16 count)."""
    return b'\x19' + u16(len(values)) + b''.join(u16(v) for v in values)


def shorts2(rows):
    """Typed array short[][]: flag 0x2D, u16 row count, each row a short[]."""
    return b'\x2d' + u16(len(rows)) + b''.join(shorts(r) for r in rows)


def sheet(frames, seqs, size=(0, 0, 16, 16), special=None, runs=None):
    """Sheet entry: row 0 = offsetX, offsetY, width, height per frame; row 1 + s = sequence s,
    here one frame (frame s, 100 ms), or the frames runs[s] (100 ms each)."""
    row0 = []
    for f in range(frames):
        row0 += (special or {}).get(f, size)
    return shorts2([row0] + [sum([[f, 100] for f in (runs or {}).get(s, [s % frames])], [])
                             for s in range(seqs)])


# ---- sheets ------------------------------------------------------------------------------------
SCREEN = (-120, -160, 240, 320)        # full-screen picture drawn at the centre (120,160)
FIRST = 32                             # fonts hold glyphs for the characters 32..126
LAST = 126


def font(w, h):
    # frame 0: box for any character without a glyph (also gives the line height);
    # frame 1: space (no height, so nothing is drawn); frames 2..: '!'..'~'
    frames = {0: (0, 0, w, h), 1: (0, 0, w, 0)}
    return sheet(2 + LAST - FIRST, 1, (0, 0, w, h), frames)


def char_table():
    table = [-1] * (LAST + 1)
    table[FIRST] = 1
    for c in range(FIRST + 1, LAST + 1):
        table[c] = c - FIRST + 1
    return shorts(table)


# frames, sequences per /7 entry where the code draws beyond the default 24 / 24
SHEET7 = {0: (200, 48), 1: (25, 24), 2: (130, 24), 75: (48, 24), 76: (112, 24), 78: (40, 24),
          81: (39, 24), 83: (167, 24), 87: (33, 24), 88: (95, 24), 91: (35, 24), 95: (61, 24),
          99: (95, 24)}
for n in list(range(30, 68)) + [111]:          # actor sheets: sequences up to 38
    SHEET7[n] = (24, 40)


# frames (offsetX, offsetY, width, height) and sequences the scenes' in-scene games read
# 109, kind 104: board frames 0 and 4, the three slots frames 1-3 = sequence 1, each tapped (at
#      screen y 220..260, the same rectangle whether measured from the top or from y 480)
# 115, kind 110: five shots in sequence 1 (110, kind 105: the target frame 0 at default size)
# 113, kind 111: the piece; the board (sheet 76 frame 8, 16x16) less one piece is split by it: 2x2
# 107, puzzle kind 33: the dots of square 1 (sequence 5), a step each, placed by their frame's offset
#      from the square's anchor: frames 10-18, a 3x3 grid 50 px apart
BOARD = (-110, -100, 220, 200)
SCENE_FRAMES = {109: {0: BOARD, 1: (-100, 60, 40, 40), 2: (-20, 60, 40, 40), 3: (60, 60, 40, 40), 4: BOARD},
                113: {0: (0, 0, 5, 5)},
                107: dict((10 + i, (35 + 50 * (i % 3), 35 + 50 * (i // 3), 16, 16)) for i in range(9))}
RUNS7 = {109: {1: [1, 2, 3]}, 115: {1: [0, 1, 2, 3, 4]}, 107: {5: list(range(10, 19))},
         # sheet 83, kind 4: jug sequence c - 1 (capacity c, 1 to 10) has a step for each amount 0 to c
         83: dict((s, [s] * (s + 2)) for s in range(10))}


def sheet7(n):
    frames, seqs = SHEET7.get(n, (24, 24))
    special = {0: (0, 0, 240, 320), 1: (0, 0, 240, 320)} if n == 1 else SCENE_FRAMES.get(n)
    return sheet(frames, seqs, special=special, runs=RUNS7.get(n))


TILES = sheet(3, 1, (0, 0, 40, 40))    # frame 1 = wall tile, frame 2 = ground tile

# ---- text --------------------------------------------------------------------------------------
SLOT0 = {
    0: 'Select', 2: 'Back', 3: 'Leave', 28: 'Turn sound on?', 29: 'Sound', 34: 'On', 35: 'Off',
    36: 'Loading', 38: 'Press a key', 39: 'Exit the game?', 40: 'Continue', 46: 'Stage ',
    61: 'Quit', 64: 'New game', 70: 'Levels', 78: 'Options', 79: 'Help', 81: 'About',
    83: 'Exit', 86: 'Erase data', 89: 'Erase all saved data?', 92: 'Cheat mode changed',
    95: 'Continue game', 96: 'Resume', 98: 'Quit to the main menu?', 104: 'Version %s0',
    123: 'Level', 204: 'Time', 424: 'Overwrite the saved game?',
}
for c in range(7):                     # chapters 0..6
    SLOT0[105 if c == 0 else 406 + c] = 'Chapter %d' % (c + 1)
    SLOT0[106 + 2 * c] = 'Chapter %d' % (c + 1)
    SLOT0[107 + 2 * c] = 'Chapter %d' % (c + 1)
    SLOT0[352 + c] = 'Chapter %d' % (c + 1)
SLOT0[406] = 'Chapter 1'
LEVELS = 66                            # rows of LevelData.entityRecords
for lv in range(LEVELS):
    SLOT0.setdefault(287 + lv, 'Level %d' % (lv + 1))

SLOT1 = {2049: 'Reward: 1', 2050: 'Reward: $$'}
SLOT2 = {}
for lv in range(LEVELS):               # parsed numbers: level number, start value, step
    SLOT2[4096 + 12 * lv] = str(lv + 1)
    SLOT2[4097 + 12 * lv] = '100'
    SLOT2[4098 + 12 * lv] = '20'

DIALOG_TEXT = 2048 + 1074              # scene lines follow the highest id the code reads (3121)
dialog_lines = []


def say(text):
    SLOT1[DIALOG_TEXT + len(dialog_lines)] = text
    dialog_lines.append(text)
    return DIALOG_TEXT + len(dialog_lines) - 1


def text_slot(slot, strings, count):
    texts = [strings.get((slot << 11) + i, 'Text %d' % ((slot << 11) + i)).encode('utf-8')
             for i in range(count)]
    ends, pos = [], 0
    for t in texts:
        pos += len(t)
        ends.append(s32(pos))
    return bytes([slot]) + s32(count) + b''.join(ends) + b''.join(texts)


# ---- /DIALOG -----------------------------------------------------------------------------------
def line(cmd, partner, text, side=1, choice=0):
    # speaker/command, partner/title, text id, side, shake, no steps, subtypes, sound, choice base
    return be16(cmd) + be16(partner) + be16(text) + bytes([side, 0, 0, 0, 0, 0]) + be16(choice)


def scene(sid, lines):
    return be16(sid) + be16(-1) + be16(-1) + be16(len(lines)) + b''.join(lines)


QUIZ, QUIZ_RIGHT, QUIZ_WRONG, QUIZ_LEAVE, QUIZ_DONE = 8, 9, 10, 11, 12
scenes = []
for c in range(7):                     # scene c + 1: the hotspot of chapter c
    lines = [line(0, 1, say('Scene %d, line 1.' % (c + 1))),
             line(0, 1, say('Scene %d, line 2.' % (c + 1)), side=0)]
    if c == 0:
        lines.append(line(108, -1, say('Scene 1: yes or no?')))
    scenes.append(scene(c + 1, lines))
first = say('Scene 8, line 1.')
title = say('Quiz')
question = say('Scene 8: the right answer is answer 1.')
answers = say('Answer 1')
say('Answer 2')
say('Answer 3')
scenes.append(scene(QUIZ, [line(1, -1, first),     # side 1 of the quiz line = the right answer
                           line(107, title, question, side=1, choice=answers)]))
for sid in (QUIZ_RIGHT, QUIZ_WRONG, QUIZ_LEAVE, QUIZ_DONE, 34, 4203):   # 34, 4203: ids in the code
    scenes.append(scene(sid, [line(1, -1, say('Scene %d, line 1.' % sid))]))
END_SCENE = 70                         # scene 70 + c: the end of chapter c, closed by the save line
saving = say('Saving')                 # (kind 112: a full save with the chapter's won level and score)
for c in range(7):
    scenes.append(scene(END_SCENE + c, [line(0, 1, say('Chapter %d ends.' % (c + 1))),
                                        line(112, -1, saving)]))

# scenes 50-57: every command kind 100-113 of the script runner, each started by a hotspot of a
# chapter that loads the sheets its screen draws (GameCanvas.levelResourceIds): 102 sheet 68,
# chapter 1; 104 sheet 109, chapter 2; 105 sheet 110, chapter 3; 113 sheet 66, chapter 4; 110
# sheet 115, chapter 5; 111 sheets 113/114, chapter 6; 109 sheet 38, chapter 7
scenes.append(scene(50, [line(100, -1, say('Scene 50: a told line.')),
                         line(101, -1, say('Scene 50: a note.')),
                         line(103, -1, say('Scene 50: an effect.')),
                         line(106, say('Scene 50'), say('Scene 50: a boxed line.')),
                         line(107, title, question, side=1, choice=answers)]))
scenes.append(scene(51, [line(102, -1, say('Scene 51: pick every bubble.')),
                         line(112, -1, saving)]))
scenes.append(scene(52, [line(104, -1, say('Scene 52: read the three slots.'))]))
scenes.append(scene(53, [line(105, -1, say('Scene 53: point at the target.')),
                         line(0, 1, say('Scene 53, line 2.'))]))
scenes.append(scene(54, [line(113, -1, say('Scene 54: the second tile is right.'))]))
scenes.append(scene(55, [line(110, -1, say('Scene 55: three shots.'))]))
scenes.append(scene(56, [line(111, -1, say('Scene 56: fill the board.'))]))
scenes.append(scene(57, [line(109, -1, say('Scene 57: take the pieces, the last is right.'))]))
GAME_SCENES = [[50, 51], [52], [53], [54], [55], [56], [57]]   # per chapter


def dialog():
    head = 2 + 2 * len(scenes)
    offsets, pos = [], head
    for s in scenes:
        offsets.append(be16(pos))
        pos += len(s)
    return be16(len(scenes)) + b''.join(offsets) + b''.join(scenes)


# ---- chapters /9 .. /15 --------------------------------------------------------------------------
COLS, ROWS, TILE = 12, 10, 40
CHAPTER_LEVEL = [0, 8, 15, 21, 30, 38, 46]     # first LevelData.entityRecords row of each chapter


def walls():
    cells = [0] * (COLS * ROWS)
    for y in range(ROWS):
        for x in range(COLS):
            if x in (0, COLS - 1) or y in (0, ROWS - 1) or (x == 6 and y < 7):
                cells[y * COLS + x] = 1
    return cells


def layer(cells):
    return shorts2([[COLS, ROWS, TILE, TILE, 125], cells])


def records(c):
    r = [[55, 1, 100, 150, 0, 0],                      # lead (player)
         [56, 2, 60, 150, 0, 0],                       # the actor that follows the lead
         # story hotspot: w, h, scene, source 4 (the scene's end, or its "yes", starts the zone's
         # level), trigger ids 9/10 none, repeatable, interact in range, no effect, no linked actor,
         # face up, sequence -1, no scene after the end or after "no"
         [105, 3, 120, 240, 0, 40, 40, c + 1, 4, -1, -1, 1, 0, 0, 0, 1, -1, -1, -1],
         # puzzle zone: flags 2 (off: a walk-in zone fires on every frame the lead stands in it, so
         # also on the return from its level), w, h, level, no actors for the win/fail scenes
         [102, 4, 360, 120, 2, 40, 80, CHAPTER_LEVEL[c], -1, -1]]
    if c == 0:
        # quiz giver: scenes for first talk / retry / done, follow-ups right / wrong / leave,
        # reward 5 less 1 per failed try, face up, no linked actor
        r.append([106, 5, 160, 40, 0, 40, 40, QUIZ, QUIZ, QUIZ_DONE, QUIZ_RIGHT, QUIZ_WRONG,
                  QUIZ_LEAVE, 5, 1, 1, 0])
    # hotspots 30, 31 (as the story hotspot, no source) of the scenes GAME_SCENES[c], on the bottom
    # row, off the walks to the other records
    for i, sid in enumerate(GAME_SCENES[c]):
        r.append([105, 30 + i, 40 + 160 * i, 320, 0, 40, 40, sid, -1, -1, -1, 1, 0, 0, 0, 1, -1, -1, -1])
    if c == 0:
        # item (sheet 33, which this chapter loads) at the centre of tile 2,5; a tap on the tile
        # around it picks it up; it never moves (no lead range: w, h -1; destination its own place)
        r.append([91, 6, 100, 220, 0, 0, -20, -20, 40, 40, 0, 0, -1, -1, 0, 0, 0, 100, 220, 1])
        # save point (sheet 31, sequence 37): the lead on its tile (1,1) writes the save
        r.append([110, 7, 60, 60, 0, 37, -20, -20, 40, 40])
    return b''.join(bytes([len(v)]) + b''.join(u16(x) for x in v) for v in r)


def chapter_end(c):
    # the route to the chapter's end, ids 20..22:
    # activator: mode 2 (the levels of the listed zones are won: zone 4), action 2 (hand its
    # data[9], the final hotspot, to the scene player)
    # final hotspot: flags 2 (off: no tap starts it), w, h, the end scene, source 22 (the exit:
    # the scene's end activates it), no triggers, once, interact in range, no effect, no linked
    # actor, face up, sequence -1, data[17] the next chapter (7 after the last: the ending), no "no"
    # exit: w, h, data[7] the next chapter, data[8] 0 (fade to black); activated, it asks for the
    # chapter change
    r = [[103, 20, 0, 0, 0, 2, 4, -1, -1, 21, -1, -1, 2, 0, 0],
         [105, 21, 0, 0, 2, 40, 40, END_SCENE + c, 22, -1, -1, 0, 0, 0, 0, 1, -1, c + 1, -1],
         [104, 22, 0, 0, 0, 0, 0, c + 1, 0]]
    return b''.join(bytes([len(v)]) + b''.join(u16(x) for x in v) for v in r)


def cinematics():
    # one cinematic, id 1: a camera track with two keys (frames 0 and 20) centring on the lead
    key = lambda t: u16(t) + b'\x01' + b'\x0c' + u16(100) + u16(150)
    track = b'\x01\x00' + u16(2) + key(0) + key(20)
    return b'\x01' + u16(1) + b'\x01' + b'\0\0' + track


def chapter(c):
    cells = walls()
    # layer 0, the ground, covers every cell: the map's paint draws it first over the last frame
    return pack([records(c) + chapter_end(c), cinematics(), layer([2] * len(cells)), layer([0] * len(cells)),
                 layer(cells), layer(cells), TILES])


# ---- sounds ------------------------------------------------------------------------------------
SOUNDS = range(61)     # the lead's walk plays 1, 2, ... up to 53, then 41..53 over again


def wav(samples=400, rate=8000):
    data = b'\x80' * samples                           # 8-bit unsigned silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16)
            + fmt + b'data' + struct.pack('<I', len(data)) + data)


# ---- write -------------------------------------------------------------------------------------
def main():
    files = {
        '2': pack([font(5, 9), font(7, 12), font(6, 10), char_table()]),
        '4': pack([sheet(1, 1, SCREEN), sheet(1, 1, SCREEN), sheet(1, 1, SCREEN), sheet(24, 24)]),
        '7': pack([sheet7(n) for n in range(125)]),
        'RU': pack([text_slot(0, SLOT0, 457), text_slot(1, SLOT1, DIALOG_TEXT - 2048 + len(dialog_lines)),
                    text_slot(2, SLOT2, 12 * LEVELS)]),
        'DIALOG': pack([dialog()]),
    }
    for c in range(7):
        files[str(9 + c)] = chapter(c)
    for s in SOUNDS:
        files['s%d' % s] = wav()
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])


if __name__ == '__main__':
    main()
