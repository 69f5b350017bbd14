#!/usr/bin/env python3
"""Writes src/main/resources/db, the game's tables, in the format Main.loadDataTables reads:
3 header bytes, a table count byte, then per table: column count, one width byte per column,
a 16-bit big-endian row count and the rows, each value big-endian in its column's width.
The tables themselves are defined in db_states.py (the menu state machine) and db_rules.py
(the game rules); each module gives TABLES = {number: (widths, rows)}."""
import os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import db_states, db_rules

def table_bytes(widths, rows):
    out = bytearray([len(widths)]) + bytes(widths) + len(rows).to_bytes(2, 'big')
    for row in rows:
        assert len(row) == len(widths), row
        for value, width in zip(row, widths):
            out += (value & ((1 << (8 * width)) - 1)).to_bytes(width, 'big')
    return out

def main():
    tables = dict(db_states.TABLES)
    for number, table in db_rules.TABLES.items():
        assert number not in tables, number
        tables[number] = table
    count = max(tables) + 1
    data = bytearray(b'DB\x01') + bytes([count])
    for number in range(count):
        data += table_bytes(*tables.get(number, ((1,), [])))
    # Main.readResource reads the resource into a 12000-byte buffer.
    assert len(data) <= 12000, len(data)
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../src/main/resources/db')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'wb').write(data)

if __name__ == '__main__':
    main()
