#!/usr/bin/env python3
"""Writes src/main/resources/audio, the 19 sound entries that Main.loadSfxTable indexes and
Main.loadNextSfx / readSfxClip read (each clip becomes a com.samsung.util.AudioClip; the stand-in
in stubs/ only keeps the bytes, so each clip here is a tiny Standard MIDI File).

Format (numbers big-endian):
    3 header bytes       skipped by the loader ("SFX")
    u8 count             number of entries (19; Main keeps 19 slots)
    per entry:
        u8 present       0 = no entry (nothing else follows), 1 = present
        u8 loop          1 = looping: becomes flag bit 2 (isSfxLooping): startSfxClip plays it
                         255 times, pauseSfx/resumeSfx restart it, tick() restarts it
        u8 flags         bit 1 (isSfxNoRestart): an effect; playSfx does not restart it while the
                         same looping clip is current (the other build gates these by its
                         effects switch, and clear-bit sounds by its music switch)
        s8 link          -1 = own data follows; n = share entry n's clip (no data)
        if link == -1:
            u16 length   number of clip bytes
            clip bytes

Entries (which code plays them):
    4   Main.playMenuTune (runAction 47): the music started after the sound question; looping
    10  Unit.blocksSprite: one of your units picks up a dropped item (entity 16); effect
    all others: no code in this build plays them. 13, 15, 16, 18 are the explosion, hit, shot
    and door sounds of the other build (ScheduledAction, Soldier) and are written as effects;
    0-3 and 5-9 as short one-shot tunes, 11, 12, 14 and 17 as effects.
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../src/main/resources/audio')
COUNT = 19                 # Main: sfxClips = new Object[19]
MUSIC = {4}                # looping tune (loop byte 1, flags 0)
EFFECTS = {10, 11, 12, 13, 14, 15, 16, 17, 18}   # flags bit 1, no loop


def midi(notes, program):
    """A format-0 Standard MIDI File, 96 ticks per quarter: one program change, then each note
    on for 48 ticks, then end of track."""
    track = bytearray([0x00, 0xC0, program])
    for note in notes:
        track += bytes([0x00, 0x90, note, 0x60])      # note on, velocity 96
        track += bytes([0x30, 0x80, note, 0x40])      # 48 ticks later: note off
    track += bytes([0x00, 0xFF, 0x2F, 0x00])          # end of track
    header = b'MThd' + (6).to_bytes(4, 'big') + bytes([0, 0, 0, 1, 0, 96])
    return header + b'MTrk' + len(track).to_bytes(4, 'big') + bytes(track)


def clip(index):
    if index in MUSIC:
        return midi([60, 64, 67, 72, 67, 64], 0)      # piano arpeggio
    if index in EFFECTS:
        return midi([40 + index], 115)               # one short percussive note
    return midi([60 + index, 64 + index, 67 + index], 56)   # three-note jingle


def main():
    data = bytearray(b'SFX') + bytes([COUNT])
    for index in range(COUNT):
        loop = 1 if index in MUSIC else 0
        flags = 1 if index in EFFECTS else 0
        body = clip(index)
        data += bytes([1, loop, flags, 0xFF]) + len(body).to_bytes(2, 'big') + body
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
