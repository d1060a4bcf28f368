#!/usr/bin/env python3
"""Writes the binary resources into src/main/resources (text packs in ES/ are kept by hand).

Pack n is the directory n; entry i of pack "/n" is the file n/i. Art is blank: a sprite entry
carries only the frame rects and animation lengths that layout and timing read (format in the
Sprite class: u16 F, F x {s16 x, s16 y, u16 w, u16 h}, u16 A, A x {u16 n, n x {u16 frame,
u8 duration}}, then u8 palettes, u8 font height, u8 line spacing; all little-endian, a missing
tail reads as 0). Other art entries are empty files.
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(pack, entry, data):
    folder = os.path.join(ROOT, str(pack))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, str(entry)), "wb") as f:
        f.write(data)


def sprite(frames=(), anims=(), palettes=None, height=None, spacing=None):
    out = struct.pack("<H", len(frames))
    for x, y, w, h in frames:
        out += struct.pack("<hhHH", x, y, w, h)
    out += struct.pack("<H", len(anims))
    for anim in anims:
        out += struct.pack("<H", len(anim))
        for frame, duration in anim:
            out += struct.pack("<HB", frame, duration)
    if palettes is not None:
        out += struct.pack("<BBB", palettes, height or 0, spacing or 0)
    return out


def run(first, count, duration=1):
    return [(first + i, duration) for i in range(count)]


# /1 entry 0: the rule table (GameScreen state 1). Ints are little-endian, as readInt decodes.
cards = [[0, 1, 2, 3], [1, 2, 3, 4], [2, 3, 4, 5], [3, 4, 5, 6], [0, 2, 4, 6], [1, 3, 5, 6]]
mobs = [10, 30, 50, 60, 80, 95]
card_buffs = [[0, 0, 0, 0]] * 7
# Per venue: game 0 eight-kings flag, points to win (30/40), sets to win (1/3); game 1 points
# limit (50/75/100), jokers flag; game 2 rounds (10 or 22 = full cycle); game 3 three-game flag.
hits = [
    [0, 30, 1, 50, 0, 10, 0],
    [0, 30, 1, 75, 1, 10, 0],
    [1, 30, 3, 75, 1, 22, 1],
    [0, 40, 1, 100, 0, 22, 0],
    [1, 40, 3, 100, 1, 22, 1],
    [1, 40, 3, 100, 1, 22, 1],
]
offset_a = 12 + 6 * 4
offset_b = offset_a + len(mobs)
offset_c = offset_b + 7 * 4
table = struct.pack("<iii", offset_a, offset_b, offset_c)
table += bytes(v for row in cards for v in row)
table += bytes(mobs)
table += bytes(v for row in card_buffs for v in row)
table += b"".join(struct.pack("<i", v) for row in hits for v in row)
assert len(table) == offset_c + 6 * 7 * 4
put(1, 0, table)

# /2 fonts 0..2 (title, body, menu) and their char maps 3..5. Fonts 0 and 2 keep 6 times the line
# gap (the caller divides by 6 after setCharMap). Heights pick the phone's large/medium font.
put(2, 0, sprite(palettes=6, height=17, spacing=12))
put(2, 1, sprite(palettes=6, height=15, spacing=2))
put(2, 2, sprite(palettes=6, height=15, spacing=12))
for i in range(3, 6):
    put(2, i, b"")

# /3 sounds: a silent one-track MIDI file each (26 bytes; the end of track comes after 127 ticks,
# about 0.7 s, so a player does not end the moment it starts).
silent_midi = bytes.fromhex("4D546864000000060000000100604D54726B000000047FFF2F00")
for i in range(16):
    put(3, i, silent_midi)

# /4 entry 0: splash animation played once (frame 27 is the logo shown while loading).
put(4, 0, sprite(frames=[(-60, -40, 120, 80)] * 28, anims=[run(0, 28)]))
put(4, 1, b"")

# /5 board sprites.
for i in range(15):
    put(5, i, b"")
# Entry 6: career map. Frames 0..5 venue pictures, 11 the cell marker, 12..17 the six cells;
# animation 6 lists the cells (bounds relative to the screen centre, laid out as the map's
# direction table links them: 2 3 4 on top, 5 below 2, 0 and 1 at the bottom).
cells = [(-70, 80), (0, 80), (-70, -80), (0, -80), (70, -80), (-70, 0)]
map_frames = [(0, 0, 120, 90)] * 6 + [(0, 0, 0, 0)] * 5 + [(-4, -4, 8, 8)]
map_frames += [(cx - 20, cy - 15, 40, 30) for cx, cy in cells]
put(5, 6, sprite(frames=map_frames, anims=[[]] * 6 + [[(12 + i, 1) for i in range(6)]]))
# Entry 14: the four pictures of the controls/cards page (one animation each).
put(5, 14, sprite(frames=[(-40, -50, 80, 100)] * 4, anims=[[(i, 1)] for i in range(4)]))

# /6 HUD sprites.
for i in range(15):
    put(6, i, b"")
# Entry 1: round marks, frames 0 and 1 are 20 x 20.
put(6, 1, sprite(frames=[(-10, -10, 20, 20), (0, -20, 20, 20)]))
# Entry 2: cards, 52 x 74 faces and backs (frames 26..39 are the small 29 x 41 ones).
card_frames = [(0, 0, 29, 41) if 26 <= i <= 39 else (0, 0, 52, 74) for i in range(42)]
put(6, 2, sprite(frames=card_frames, palettes=4))
# Entry 3: deal animations 1..16, four frames each.
put(6, 3, sprite(frames=[(-26, -37, 52, 74)] * 4, anims=[run(0, 4)] * 17))
# Entry 10: result banner frames.
put(6, 10, sprite(frames=[(-100, -30, 200, 60)] * 12))
# Entry 11: banner text, animation 0 played once.
put(6, 11, sprite(frames=[(-100, -15, 200, 30)] * 10, anims=[run(0, 10, 2)]))
# Entry 14: stage wipe; animation 1 (played once) has ten frames; animation 0 the fade frames 0..4.
put(6, 14, sprite(frames=[(-120, -80, 240, 160)] * 10, anims=[run(0, 5), run(0, 10)]))

# /7 character portraits (frame 0 outline). Animations 0..22 are the seat's gestures (17 idle,
# 18 dealing a card: the deal moves on once it reaches its third frame), four frames each.
for i in range(14):
    put(7, i, sprite(frames=[(-20, -25, 40, 50)], anims=[[(0, 1)] * 4] * 23))

# /8 table layers.
for i in range(10):
    put(8, i, b"")

# /9 layouts 0..6 (empty: no layers), 7..12 unread, 13 the ending script (no groups).
for i in range(13):
    put(9, i, b"")
put(9, 13, b"\x00")
