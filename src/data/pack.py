#!/usr/bin/env python3
"""Packs src/data/<name>.lib into OUTDIR/<name>, one library entry per .lib line (see KINDS)."""
import glob, os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))


def words(path):
    """Lines of a source file split into words, with '#' comments and blank lines dropped."""
    for line in open(os.path.join(HERE, path), encoding='utf-8'):
        w = line.split('#')[0].split()
        if w:
            yield w


def charmap(args):
    m = bytearray(256)
    for k in range(10):
        m[48 + k] = k
    for k in range(26):
        m[65 + k] = m[97 + k] = 10 + k
    return [bytes(m)]


def strings(args):
    text = open(os.path.join(HERE, args[0]), encoding='utf-8').read()
    data, ends = b'', []
    for s in text.splitlines():
        data += s.replace('\\n', '\n').encode('utf-8') + b'\0'
        ends.append(len(data))
    assert len(data) < 65536
    return [data, struct.pack('<h%dH' % len(ends), len(ends), *ends)]


def midi(args):
    """A format-0 MIDI file playing the given notes, an eighth note each."""
    ev = b''
    for n in args:
        ev += bytes([0, 0x90, int(n), 100, 48, 0x80, int(n), 0])
    ev += b'\0\xff\x2f\0'
    return [b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev]


def raw(args):
    return [bytes(int(n) & 255 for w in words(args[0]) for n in w)]


def sprite(args):
    """Sprite bytes in Sprite.load's format (pixel format 22018) from a .spr description."""
    pal, imgs, parts, frames, rects, anims = [], [], [], [], [], []

    def add_frame(ps):
        frames.append((len(ps), len(parts)))
        box = []
        for i, dx, dy, fl in ps:
            parts.append(struct.pack('<BbbB', i & 255, dx, dy, fl | (i >> 8) << 6))
            if fl & 0x10:
                ox, oy, w, h = rects[i]
                box.append((dx + ox, dy + oy, dx + ox + w, dy + oy + h))
            else:
                box.append((dx, dy, dx + imgs[i][0], dy + imgs[i][1]))
        x0, y0 = min((b[0] for b in box), default=0), min((b[1] for b in box), default=0)
        x1, y1 = max((b[2] for b in box), default=0), max((b[3] for b in box), default=0)
        rects.append((x0, y0, x1 - x0, y1 - y0))  # the frame's cell rect: bounding box of its parts

    for w in words(args[0]):
        k, a = w[0], w[1:]
        if k == 'palette':
            pal.append([int(c, 16) for c in a])
        elif k == 'image':
            wd, ht, c = int(a[0]), int(a[1]), int(a[2]) if len(a) > 2 else 0
            imgs.append((wd, ht, bytes([c]) * (wd * ht)))
        elif k == 'glyphs':
            s, wd, ht = map(int, a[:3])
            font = dict(words('glyphs.txt'))
            for ch in a[3]:
                px = bytearray(wd * ht)
                for r, row in enumerate(font[ch]):
                    for x in range(3 * s):
                        if int(row, 8) >> (2 - x // s) & 1:
                            for y in range(ht - 5 * s + r * s, ht - 5 * s + r * s + s):
                                px[y * wd + x] = 1
                imgs.append((wd, ht, bytes(px)))
        elif k == 'frame':
            ps = []
            for p in a:
                v = p.split(',') + ['0', '0', '0']
                nested = v[0].startswith('f')
                ps.append((int(v[0].lstrip('f')), int(v[1]), int(v[2]), int(v[3]) | (0x10 if nested else 0)))
            add_frame(ps)
        elif k == 'frames':
            dx, dy = (int(a[2]), int(a[3])) if len(a) > 2 else (0, 0)
            for i in range(int(a[0]), int(a[1]) + 1):
                add_frame([(i, dx, dy, 0)])
        elif k == 'anim':  # frames, each f or f:ticks; 'anim *n ...' adds n alike
            n = int(a.pop(0)[1:]) if a[0][0] == '*' else 1
            anims += [[tuple(map(int, (f + ':0').split(':')[:2])) for f in a]] * n
        else:
            raise ValueError('%s: unknown line %s' % (args[0], k))
    out = bytearray(6) + struct.pack('<h', len(imgs))
    for wd, ht, px in imgs:
        assert 0 < wd * ht <= 3072, args[0]
        out += bytes([wd, ht])
    out += struct.pack('<h', len(parts)) + b''.join(parts) + struct.pack('<h', len(frames))
    for n, first in frames:
        out += struct.pack('<BxH', n, first)
    for r in rects:
        out += struct.pack('<bbBB', *r)
    mods = [f for an in anims for f in an]
    out += struct.pack('<h', len(mods))
    for f, t in mods:
        out += struct.pack('<BBbbB', f & 255, t, 0, 0, (f >> 8) << 6)
    out += struct.pack('<h', len(anims))
    first = 0
    for an in anims:
        out += struct.pack('<BxH', len(an), first)
        first += len(an)
    if imgs:
        assert all(len(p) == len(pal[0]) for p in pal), args[0]
        out += struct.pack('<xxBB', len(pal), len(pal[0]))
        for p in pal:
            out += struct.pack('<%dI' % len(p), *p)
        out += struct.pack('<h', 22018)
        for wd, ht, px in imgs:
            out += struct.pack('<H', len(px)) + px
    return [bytes(out)]


# map characters of a level: tile image, and the tile value (tiles.txt) each stands for
TILES, VALUES = '.X=|E:', [0, 1, 2, 1, 0, 0]
# script commands (GameCanvas.updateTask): message id; view to column, row in ticks; ticks;
# object id; kind, column, row
OPS = ['say', 'look', 'wait', 'open', 'call']


def level(args):
    """A level (GameCanvas.loadMission): columns, rows, tile set, start column and row, scroll
    speed and loop rows, the tile values, the map, then the objects (kind, column, row, argument,
    link; kind = objectTypes index), then the scripts (event id, command count, 4-byte commands)."""
    head, rows, objs, events = {}, [], [], []
    for w in words(args[0]):
        if w[0] == 'map':
            rows.append(bytes(TILES.index(c) for c in w[1]))
        elif w[0] == 'obj':
            objs.append(bytes(int(v) for v in (w[1:] + ['0', '0'])[:5]))
        elif w[0] == 'event':
            events.append(bytearray([int(w[1]), 0]))
        elif w[0] in OPS:
            events[-1] += bytes([OPS.index(w[0])] + [int(v) for v in (w[1:] + ['0'] * 3)[:3]])
            events[-1][1] += 1
        else:
            head[w[0]] = [int(v) for v in w[1:]]
    assert all(len(r) == len(rows[0]) for r in rows) and len(objs) < 256, args[0]
    return [bytes([len(rows[0]), len(rows)] + head['set'] + head['start'] + head['scroll'] + [len(VALUES)] + VALUES)
            + b''.join(rows) + bytes([len(objs)]) + b''.join(objs) + b''.join(events)]


KINDS = {
    'level': level,
    'charmap': charmap,
    'empty': lambda args: [bytes(16)],  # a sprite with no frames
    'strings': strings,                 # two entries: bytes, then offsets
    'midi': midi,
    'raw': raw,
    'sprite': sprite,
}


def pack(lib):
    entries = [e for w in words(lib) for e in KINDS[w[0]](w[1:])]
    offs, n = [], 0
    for e in entries:
        offs.append(n)
        n += len(e)
    offs.append(n)
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries)


if __name__ == '__main__':
    os.makedirs(sys.argv[1], exist_ok=True)
    for lib in sorted(glob.glob(os.path.join(HERE, '*.lib'))):
        name = os.path.basename(lib)[:-4]
        with open(os.path.join(sys.argv[1], name), 'wb') as f:
            f.write(pack(lib))
