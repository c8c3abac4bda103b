#!/usr/bin/env python3
"""Gives bool the type id that R.java names (0x01) in a resource package that aapt linked.

Debian's aapt always puts attr at type 0x01, so public.xml declares bool at 0x0b; this swaps the two
type ids in resources.arsc: their entries in the package's type-string pool, and the id byte of each
typeSpec and type chunk."""
import struct
import sys
import zipfile

ATTR, BOOL = 0x01, 0x0b


def swap(arsc):
    data = bytearray(arsc)
    _, header_size, _ = struct.unpack_from('<HHI', data, 0)
    pos = header_size
    while pos < len(data):
        ctype, chsize, size = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:  # package
            type_strings = struct.unpack_from('<I', data, pos + 268)[0]
            pool = pos + type_strings
            _, pool_header, _, count = struct.unpack_from('<HHII', data, pool)
            names = pool + pool_header
            assert count >= BOOL, 'no bool type to swap'
            a, b = names + 4 * (ATTR - 1), names + 4 * (BOOL - 1)
            data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
            inner = pos + chsize
            while inner < pos + size:
                itype, _, isize = struct.unpack_from('<HHI', data, inner)
                if itype in (0x0201, 0x0202) and data[inner + 8] in (ATTR, BOOL):
                    data[inner + 8] = ATTR + BOOL - data[inner + 8]
                inner += isize
        pos += size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, body in items:
            z.writestr(info, swap(body) if info.filename == 'resources.arsc' else body)


if __name__ == '__main__':
    main(sys.argv[1])
