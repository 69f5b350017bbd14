#!/usr/bin/env python3
"""Writes the language files /en, /de, /es, /fr and /it (src/main/resources/en ... /it), the
string tables that Main.loadStringTable, countStringsMatching and loadStringAt read.

Main.loadLanguage sets languageCode to one of "en,de,es,fr,it" (the language chosen on the language
screen), and loadStringTable opens "/" + languageCode, so each of the five names must exist.

The source is strings_en.txt: one line per string id, "id<TAB>text", ids 0 to 332. A file
strings_<code>.txt next to it, if present, is used for that language instead; the other
languages get the English table.

Format of each file (all numbers big-endian):
    3 header bytes       skipped by the loader ("STR")
    u16 count            number of entries (333)
    count entries, in rising id order (the loader only ever skips forward):
        u16 id
        u16 length       number of data bytes that follow
        data             the string as DataOutputStream.writeUTF writes it: u16 byte count, then
                         the text in Java's modified UTF-8. loadStringAt reads the length, then
                         calls readUTF, then moves on to offset + 2 + length; so length must be
                         exactly 2 + the byte count.
"""
import os

HERE = os.path.dirname(os.path.abspath(__file__))
OUT_DIR = os.path.join(HERE, '../../src/main/resources')
LANGUAGES = ['en', 'de', 'es', 'fr', 'it']   # Main.loadLanguage: "en,de,es,fr,it"
COUNT = 333                                  # Main: strings = new String[333]


def read_table(path):
    """Reads id<TAB>text lines into a list of COUNT strings."""
    texts = [None] * COUNT
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line:
                continue
            number, text = line.split('\t', 1)
            number = int(number)
            assert 0 <= number < COUNT and texts[number] is None, number
            texts[number] = text
    missing = [i for i in range(COUNT) if texts[i] is None]
    assert not missing, missing
    return texts


def modified_utf8(text):
    """Java's modified UTF-8 (what readUTF decodes): U+0000 as C0 80, characters above U+FFFF as
    two 3-byte surrogates."""
    data = bytearray()
    units = text.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            data += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return bytes(data)


def table_bytes(texts):
    out = bytearray(b'STR') + len(texts).to_bytes(2, 'big')
    for number, text in enumerate(texts):
        utf = modified_utf8(text)
        assert len(utf) <= 0xFFFF, number
        data = len(utf).to_bytes(2, 'big') + utf          # writeUTF form, read by readUTF
        out += number.to_bytes(2, 'big') + len(data).to_bytes(2, 'big') + data
    return out


def main():
    english = read_table(os.path.join(HERE, 'strings_en.txt'))
    os.makedirs(OUT_DIR, exist_ok=True)
    for code in LANGUAGES:
        source = os.path.join(HERE, 'strings_%s.txt' % code)
        texts = read_table(source) if os.path.exists(source) else english
        with open(os.path.join(OUT_DIR, code), 'wb') as f:
            f.write(table_bytes(texts))


if __name__ == '__main__':
    main()
