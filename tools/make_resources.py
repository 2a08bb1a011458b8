#!/usr/bin/env python3
"""Writes src/main/resources: the packs, pictures, sounds and fighter data that MainCanvas,
MenuScreen and DuelScreen read. Pictures are plain single-colour placeholders and sounds are
minimal; the fighter, weapon and font data are the game's real data. Run: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def rgb(c):
    return (c >> 16 & 255, c >> 8 & 255, c & 255)


def pack(chunks):  # MainCanvas.readChunks
    return struct.pack(">h", len(chunks)) + b"".join(struct.pack(">i", len(c)) + c for c in chunks)


BASE = struct.pack(">ii", 0, 0)  # buildImage base chunk: no bytes, insert at offset 0


def insert(data):
    return struct.pack(">i", len(data)) + data


def b(n):
    return struct.pack(">b" if n < 0 else ">B", n)


def i(n):
    return struct.pack(">i", n)


def ints(values):
    return i(len(values)) + b"".join(i(v) for v in values)


def s(text):
    return b(len(text)) + text.encode("ascii")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# Font: 36 + 33 glyph cells, each 7 px wide, rows of 11 px starting at (1, 1).
GLYPH, LINE = 7, 11
FONT_W, FONT_H = 1 + 36 * GLYPH, 1 + 2 * (LINE + 1)

# Fighter sheet: 8 x 5 cells of 40 x 60 (the floor line is y 185).
FW, FH, COLS, ROWS = 40, 60, 8, 5
STAND, CROUCH = (4, 4, 18, 56), (4, 28, 18, 32)
BOX = [STAND] * (COLS * ROWS)
for f in (10, 11, 22):
    BOX[f] = CROUCH
for f in (23, 24):
    BOX[f] = (4, 40, 40, 20)  # crouch kick reaches forward
for f in (26, 27):
    BOX[f] = (4, 10, 40, 30)  # kick
for f in (29, 30):
    BOX[f] = (4, 10, 36, 20)  # punch
for f in (33, 34, 35):
    BOX[f] = (0, 44, 40, 16)  # lying
for f in (36, 37, 38, 39):
    BOX[f] = (0, 0, 40, 60)  # effect and special poses

# State animations: sheet frames, weapon frames (-1 hides) and weapon offsets.
HELD = (0, 24, 22)


def anim(frames, weapon=None):
    weapon = weapon or [HELD] * len(frames)
    return (frames, [w[0] for w in weapon], [w[1] for w in weapon], [w[2] for w in weapon])


SWING = [(1, 18, 12), (1, 26, 16), (1, 30, 22), (1, 24, 28)]
STATES = [
    anim([0, 1, 2, 3]),                        # 0 idle
    anim([4, 5, 6, 7]),                        # 1 walk
    anim([8, 9]),                              # 2 airborne
    anim([10, 11], [(0, 24, 38)] * 2),         # 3 crouch
    anim([12, 13, 14, 15], SWING),             # 4 slash
    anim([16, 17, 18], SWING[1:]),             # 5 second swing
    anim([19, 20, 21], SWING[:3]),             # 6 third swing
    anim([22, 23, 24], [(0, 20, 40)] * 3),     # 7 crouch kick
    anim([25, 26, 27], [(0, 10, 22)] * 3),     # 8 kick
    anim([28, 29, 30], [(-1, 0, 0)] * 3),      # 9 punch (no weapon)
    anim([31, 32], [(0, 14, 24)] * 2),         # 10 hurt
    anim([33, 34, 35], [(-1, 0, 0)] * 3),      # 11 knocked out
]


def special(kind, frames, weapon, extra=b""):
    f, ids, xs, ys = anim(frames, weapon)
    return s(kind) + ints(f) + ints(ids) + ints(xs) + ints(ys) + extra


LUNGE = [(1, 10, 0), (1, 20, 8)] + [(1, 30, 16), (1, 30, 24)] * 5 + [(0, 24, 22)]
LEAP = [(1, 24, 26), (1, 26, 30), (1, 28, 34), (1, 30, 38)]
SLICE = [(1, 20, 16), (1, 28, 20), (1, 32, 24), (1, 28, 28)] * 3
# kinds: a plays its frames once (12 or more: the temple moves two a frame and starts from any idle step,
# and still shows four frames), p sends an effect across (step, effect frames),
# j leaps (rise per tick, top y), g jumps with the weapon out, f chains three swings
SPECIALS = {
    "Haohmaru": (special("a", [38, 39] + [14, 15] * 5 + [38], LUNGE),
                 special("p", [38, 39], [HELD] * 2, b(12) + ints([36, 37]))),
    "Nakoruru": (special("j", [38, 39], [HELD] * 2, b(15) + b(50)),
                 special("g", [8, 9, 38, 39], LEAP)),
    "Gen-An": (special("a", [12, 13, 14, 15] * 3, SLICE),
               special("p", [38, 39], [HELD] * 2, b(8) + ints([36, 37, 36]))),
    "Charlotte": (special("g", [8, 9, 38, 39], LEAP),
                  special("f", [12, 13, 14, 15], SWING)),
}
# key combos as pressed; the file holds them newest key first
FIGHTERS = [
    ("Haohmaru", "sword", 0xC8A060, 0x806040, "4, 5 y 4: sablazo Luna creciente", "8, 9, 6 y 6: huracan",
     [4, 5, 4], [8, 9, 6, 6],
     ["Mi espada tiene sed de combate.", "Otro con mi cara? Sera divertido.",
      "Vuelve cuando sepas usar la espada.", "Ni mi sombra puede vencerme.", "El mal retrocede ante mi acero."]),
    ("Nakoruru", "nakoSword", 0xE04040, 0x902020, "2, 5 y 6: ataque con salto grande", "6, 9 y 6: ataque con salto",
     [2, 5, 6], [6, 9, 6],
     ["La naturaleza me guia en la batalla.", "Una copia de mi alma? Vuelve a la tierra.",
      "Que la paz vuelva a estos bosques.", "Mi espiritu es solo mio.", "La oscuridad se va con el viento."]),
    ("Gen-An", "claws", 0x40A040, 0x206020, "5, 4 y 4: sierra", "5, 4 y 6: nube venenosa",
     [5, 4, 4], [5, 4, 6],
     ["Te voy a hacer pedazos!", "Dos como yo? Uno sobra!", "Demasiado blando para mis garras.",
      "Solo puede quedar uno como yo.", "El veneno de la sombra no me alcanza."]),
    ("Charlotte", "charlottesword", 0x4060E0, 0x203090, "5, 8, 8 y 5: poder de graduacion", "8, 5 y 4: salpicador",
     [5, 8, 8, 5], [8, 5, 4],
     ["En guardia! Por mi honor.", "Una impostora con mi espada? Inaceptable.", "La elegancia siempre vence.",
      "Mi reflejo no tiene mi destreza.", "La justicia brilla en mi estoque."]),
]
# rows: kick, air kick, crouch kick, punch, slash, special 1, special 2; columns by rank
DAMAGE = [[6, 6, 7, 8], [8, 8, 9, 10], [5, 5, 6, 7], [4, 4, 5, 6], [10, 10, 11, 12], [18, 18, 20, 22], [20, 20, 22, 24]]
HURT = [[0, 4], [0, 4], [0, 3], [0, 3], [0, 5], [0, 6], [0, 6]]  # column 1: hurt time in 100 ms
REACT = [40, 40, 30, 30, 50, 20, 20]


def fighter_data(name, weapon, label0, label1, forward, backward, quotes):
    out = b(FW) + b(FH) + b(4) + b(16) + b(0) + s(weapon) + b(len(STATES))
    for frames, ids, xs, ys in STATES:
        out += ints(frames) + ints(ids) + ints(xs) + ints(ys)
    for k in range(4):
        out += ints([box[k] for box in BOX])
    out += b(1) + s(label0) + s(label1)
    out += b(1) + ints(forward[::-1]) + ints(backward[::-1]) + SPECIALS[name][0] + SPECIALS[name][1]
    out += b"".join(ints(row) for row in DAMAGE) + b"".join(ints(row) for row in HURT)
    out += b"".join(i(v) for v in REACT) + i(30) + i(40) + i(30)
    return out + b(len(quotes)) + b"".join(s(q) for q in quotes)


# weapons.dat order: charlottesword, sword, claws, nakoSword; two frames side by side
WEAPONS = [("charlottesword", 34, 6, 0xF0F0A0), ("sword", 30, 10, 0xE8E8E8), ("claws", 20, 10, 0xB0B0B0),
           ("nakoSword", 26, 8, 0xD0D0FF)]


def main():
    os.makedirs(OUT, exist_ok=True)
    write("font.dat", pack([BASE, insert(png(FONT_W, FONT_H, rgb(0xFFE890))), insert(png(FONT_W, FONT_H, rgb(0x8890A0)))]))
    write("bigfont.dat", b(2) + i(0xFFE890) + b(4) + b(LINE + 1) + b(2) + b(0) + bytes([GLYPH] * 68))
    amr = b"#!AMR\n"
    track = bytes([0x00, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0x00, 0x90, 67, 64, 0x60, 0x80, 67, 0, 0x00, 0xFF, 0x2F, 0])
    midi = b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + i(len(track)) + track
    write("sounds.dat", pack([amr] * 5 + [midi]))
    for name, weapon, alternate, normal, label0, label1, forward, backward, quotes in FIGHTERS:
        write(name + "Main.dat", pack([insert(png(FW * COLS, FH * ROWS, rgb(alternate))),
                                       insert(png(FW * COLS, FH * ROWS, rgb(normal))), BASE]))
        write(name + ".dat", fighter_data(name, weapon, label0, label1, forward, backward, quotes))
    write("weapons.dat", pack([b(w) + b(h) + b(2) + ints([0, 0]) + ints([0, 0]) + ints([w, w]) + ints([h, h])
                               for _, w, h, _ in WEAPONS]))
    sheets = {name: png(w * 2, h, rgb(c)) for name, w, h, c in WEAPONS}
    write("gameImages.dat", pack([sheets["sword"], sheets["claws"], sheets["charlottesword"], sheets["nakoSword"],
                                  png(61 * 3, 7, rgb(0x202020))]))
    write("menuImages.dat", pack([png(15, 22 * 3, rgb(0xFF80A0)), png(12, 11 * 5, rgb(0xFFB0C8)),
                                  png(120, 60, rgb(0x2050C0)), png(120, 60, rgb(0xC02020)),
                                  png(176, 90, rgb(0x803010)), png(40 * 5, 40, rgb(0xA0A0A0)),
                                  png(60, 40, rgb(0xFFD000))]))
    for n, c in enumerate([0x6080A0, 0x70A060, 0xA08060, 0x605080]):
        write("background%d.png" % n, png(176, 165, rgb(c)))


if __name__ == "__main__":
    main()
