#!/usr/bin/env python3
"""Makes the sample sound pack, a stand-in for the separately installed lecture recordings.

gl_s1.mcf holds the tracks back to back, each a tiny generated WAV clip (a low tone, 8-bit mono
at 400 Hz); gl_s1.mci indexes them: a 16-byte header of four little-endian int32 (magic, entry
count, index length, container length), then per track (mid, offset, length), where
mid = (NNN - 1) * 2 + 1 for side A of track NNN and + 2 for side B.
Run: python3 make_pack.py  (writes both files beside this script)
"""
import math
import os
import struct

RATE = 400
# Track name and length in seconds; the sample maps and course schedules name these tracks.
TRACKS = [("001A", 60), ("001B", 70), ("002A", 60), ("002B", 50),
          ("003A", 60), ("003B", 60), ("004A", 60), ("004B", 40)]


def clip(seconds, pitch):
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * pitch * i / RATE))
                    for i in range(seconds * RATE))
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt \
        + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def mid(name):
    return (int(name[:3]) - 1) * 2 + (1 if name[3] == "A" else 2)


here = os.path.dirname(os.path.abspath(__file__))
container, index = b"", b""
for n, (name, seconds) in enumerate(TRACKS):
    data = clip(seconds, 40 + 10 * n)
    index += struct.pack("<iii", mid(name), len(container), len(data))
    container += data
header = struct.pack("<iiii", 0x31534C47, len(TRACKS), 16 + len(index), len(container))
with open(os.path.join(here, "gl_s1.mci"), "wb") as f:
    f.write(header + index)
with open(os.path.join(here, "gl_s1.mcf"), "wb") as f:
    f.write(container)
