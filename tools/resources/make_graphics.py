#!/usr/bin/env python3
"""Writes the game's graphics resources into src/main/resources: blank placeholders only
(single-colour or transparent PNGs), in the formats the loaders in Main.java read.

/splash.png, /splash.png2  (Main.loadSplashImages, drawSplashStep)
    Two plain PNG files, loaded with Image.createImage(path) and drawn centred at 88,110 on the
    176x220 screen (anchor 3). Each is a 176x220 plain colour with no text.

/fnt  (Main.loadFonts; read in one go into the 12000-byte buffer)
    3 unused bytes, 1 byte font count (6), then per font: u16 length and that many bytes.
    Every font is type 0 (a platform font), 7 bytes:
      0 type = 0
      1 Font.getFont spec: bits 0x60 face, bits 0-2 style, bits 0x18 size
      2,3,4 text colour R, G, B (drawSystemFontText)
      5 extra spacing per character (measureText, drawSystemFontText); 0 = none
      6 y offset added when drawing (drawSystemFontText, getBaseline); 0
    Font 5 is also read by drawHighlightedText/textHeight as fontByte(5, 3) and fontByte(5, 4)
    (for a platform font those are the G and B colour bytes), so font 5 is black: both are 0.

/outfits  (Main.loadFrames; all numbers big-endian)
    3 unused bytes
    u16 frame record count, then per record:
      u16 frame index (0..108; Main.frameData has 109 slots)
      u16 header length (7), header bytes:
        0 anchor (bits 8/1 = right/hcentre, 32/2 = bottom/vcentre, applied by drawFrameData)
        1 speed: sub-frame = time / speed % count; 1 makes the time argument of drawFrameAt the
          sub-frame number, which is how the code picks tiles and unit poses
        2,3 signed x and y offset added to the drawing point
        4,5 cell width and height (never 0 here, so frameWidth/frameHeight never need the image
            and drawFrameData only draws a cell once its image is loaded)
        6 sub-frame count: 0 in the file (draws nothing); computeFrameCounts sets it after loading
          from the image size: (image width / cell width) * (image height / cell height) = 1
      u16 image count (1), u16 image index per image
    u16 palette count (0; the palettes entries are read by readPalettes and used nowhere)
    u16 image record count, then 5 bytes per image: bytes 0-2 unused (0), bytes 3-4 u16 data
      block number; every image has its own block, numbered as the image
/images  (Main.continueImageLoad / loadNextImage / readImageHeader)
    5 unused bytes, then per image block in image order: 1 type byte (0), u16 length, the PNG
    bytes (decoded with Image.createImage(bytes, 0, length); each must fit the 12000-byte buffer).

Every frame is one cell of one image the size of the cell. Frames with the same size and colour
share one image. Images load only for frames that /db table 6 (one row per frame, column 0 a
group mask) marks for the group being loaded.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../src/main/resources')


def png(width, height, argb):
    """A width x height PNG (8-bit RGBA) filled with one colour 0xAARRGGBB."""
    pixel = bytes([(argb >> 16) & 255, (argb >> 8) & 255, argb & 255, (argb >> 24) & 255])
    raw = (b'\x00' + pixel * width) * height          # filter byte 0 before each row
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


# Anchors (javax.microedition.lcdui.Graphics bits)
TL = 20   # TOP|LEFT: the drawing point is the top-left corner
C = 3     # HCENTER|VCENTER: the drawing point is the centre
BR = 40   # BOTTOM|RIGHT: the drawing point is the bottom-right corner
BC = 33   # BOTTOM|HCENTER

# frame: (width, height, anchor, x offset, y offset, colour 0xAARRGGBB)   what draws it
FRAMES = {
    # --- menus and panels ---
    9:  (120, 40, BC, 0, 0, 0xFF2A3A5A),   # drawLoadingScreen: title art above packedRectT
    10: (32, 32, C, 0, 0, 0xFF886622),     # drawTopIcon: icon centred in the 45-high band G
    58: (16, 16, C, 0, 0, 0xFF4060A0),     # drawUnitDetails: unit portrait, sub = unitIconFrame(type)
    59: (16, 16, C, 0, 0, 0xFFA06040),     # drawUnitDetails: main type icon, sub = getWeapon()
    60: (16, 16, C, 0, 0, 0xFF40A060),     # drawUnitDetails: second type icon, sub = getArmour()
    # --- map terrain, drawTile: 16x16 from the tile's top-left, sub = terrain value - base ---
    11: (16, 16, TL, 0, 0, 0xFF4A8A3A),    # values 1-28 (sub 0-27), 29-31 underlays; 27 background, 28 edge
    20: (16, 16, TL, 0, 0, 0xFF7A5A44),    # values 62-66 (sub 0-4), blocking ground
    62: (16, 16, TL, 0, 0, 0xFF335566),    # values 69-71 (sub 0-2), blocking ground
    # --- 8x8 pieces drawn at the tile's +8/+16 points, i.e. by their bottom-right corner ---
    77: (8, 8, BR, 0, 0, 0xFF999999),      # value 74: four quarters
    19: (8, 8, BR, 0, 0, 0xFF556655),      # value 49: edges next to walls
    21: (8, 8, BR, 0, 0, 0xFF6B8E3A),      # values 50-55 and their neighbours: edges (sub 0-4)
    16: (8, 8, BR, 0, 0, 0xFF8C7A5A),      # frameForCell: values 32-35 (sub value-32)
    17: (8, 8, BR, 0, 0, 0xFF7A6A4A),      # frameForCell: values 36-39
    18: (8, 8, BR, 0, 0, 0xFF6A6A6A),      # frameForCell: values 40-41
    63: (8, 8, BR, 0, 0, 0xFF5A5A7A),      # frameForCell: values 42-43
    64: (8, 8, BR, 0, 0, 0xFF4A4A4A),      # frameForCell: values 44-47
    93: (8, 8, BR, 0, 0, 0xFF806040),      # frameForCell: value 48 (sub 0/2); Entity type 22 (sub 1)
    104: (8, 8, TL, 0, 0, 0xFF3A3A3A),     # values 44-46: corner pieces at the tile's -8,-8 (sub 0-2)
    27: (12, 12, BR, 0, 0, 0xFFA07850),    # bridges, values 56/57 (sub 0-1)
    28: (12, 12, BR, 0, 0, 0xFFA07850),    # bridges, values 58/59
    29: (12, 12, BR, 0, 0, 0xFFA07850),    # bridges, values 60/61 (sub 0-3)
    # --- drawCellOverlay: objects on a cell (the map's second layer); sub as the code picks ---
    # drawn at the tile centre (midX, midY): 10x10 centred
    25: (10, 10, C, 0, 0, 0xFFCC9933),     # cell 23 (sub 0-1)
    81: (10, 10, C, 0, 0, 0xFF99CC33),     # cells 25-28 (sub 0-3)
    78: (10, 10, C, 0, 0, 0xFF33CC99),     # cell 29 (sub 0-1)
    80: (10, 10, C, 0, 0, 0xFF3399CC),     # cells 35-38 (sub 0-3)
    35: (10, 10, C, 0, 0, 0xFF9933CC),     # cell 40
    36: (10, 10, C, 0, 0, 0xFFCC3399),     # cell 22
    32: (10, 10, C, 0, 0, 0xFFCC6633),     # cell 34
    31: (10, 10, C, 0, 0, 0xFF66CC33),     # cell 39 (over the selection frame 23)
    34: (10, 10, C, 0, 0, 0xFF33CC66),     # cell 41 (over the selection frame 23)
    39: (10, 10, C, 0, 0, 0xFF3366CC),     # cell 47 (sub 0-1)
    37: (10, 10, C, 0, 0, 0xFF6633CC),     # cell 42
    41: (10, 10, C, 0, 0, 0xFFCC3366),     # cell 49 (sub 0-1)
    42: (10, 10, C, 0, 0, 0xFFDDDD44),     # cell 50
    33: (10, 10, C, 0, 0, 0xFF44DDDD),     # cell 69
    103: (10, 10, C, 0, 0, 0xFFDD44DD),    # cells 43-44 (sub 0-1)
    38: (10, 10, C, 0, 0, 0xFFAA7744),     # cell 45 (sub 0-1)
    40: (10, 10, C, 0, 0, 0xFF77AA44),     # cell 48 (sub 0-1)
    105: (10, 10, C, 0, 0, 0xFF4477AA),    # cell 70
    82: (4, 4, C, 0, 0, 0xFFAA4477),       # cell 46: a small piece at a tile edge (sub 0-1)
    # drawn at the tile's bottom-right (farX, farY): 10x10 moved 3 up-left, so centred in the tile
    85: (6, 6, BR, -5, -5, 0xFFB09060),    # cells 16-18: trodden ground (markVisited), sub 0-2
    30: (10, 10, BR, -3, -3, 0xFF7744AA),  # cells 19-20 (sub 0-1)
    84: (10, 10, BR, -3, -3, 0xFF44AA77),  # cell 24
    86: (10, 10, BR, -3, -3, 0xFFAA4444),  # cells 30-31 (sub 0-3)
    90: (10, 10, BR, -3, -3, 0xFF44AA44),  # cells 14-15
    100: (10, 10, BR, -3, -3, 0xFF4444AA), # cells 76-77 (sub 0-1)
    73: (10, 10, BR, -3, -3, 0xFFBBBB55),  # cells 62-67 (sub 0-5)
    87: (10, 10, BR, -3, -3, 0xFF55BBBB),  # cells 32-33 (sub 0-3)
    92: (10, 10, BR, -3, -3, 0xFFBB55BB),  # cell 68
    98: (10, 10, BR, -3, -3, 0xFF888844),  # cell 74
    99: (10, 10, BR, -3, -3, 0xFF448888),  # cell 75
    83: (12, 12, BR, 0, 0, 0xFF553333),    # cell 21; also a dead unit (Unit.draw at pixelX+5, pixelY+5)
    # --- units (Unit.draw through drawMapSprite): sub = direction * 3 + step (getFrameIndex).
    # redrawTilesOverSprite redraws a size x size box whose bottom-right is the drawing point + (4, 3).
    12: (14, 14, BR, 4, 3, 0xFFE0E0E0),    # unit type 0
    13: (16, 16, BR, 4, 3, 0xFF4060E0),    # unit types 1-6
    65: (16, 16, BR, 4, 3, 0xFFC04040),    # unit type 7
    66: (16, 16, BR, 4, 3, 0xFFC08040),    # unit type 8
    67: (16, 16, BR, 4, 3, 0xFF40A0A0),    # unit type 9
    68: (16, 16, BR, 4, 3, 0xFF8040C0),    # unit type 10
    69: (20, 20, BR, 4, 3, 0xFF806020),    # unit type 11
    70: (16, 16, BR, 4, 3, 0xFF208040),    # unit type 12
    71: (16, 16, BR, 4, 3, 0xFF404080),    # unit type 13
    47: (16, 16, BR, 4, 3, 0xFF909090),    # unit type 14 (drawConnector, sub 0-13)
    # --- unit and entity decorations ---
    23: (16, 16, C, 0, 0, 0x80FFFF00),     # drawSelection: under the selected unit, cells 39/41
    26: (14, 4, BR, -4, -4, 0x803366CC),   # drawShadow: a unit standing on non-solid ground
    22: (8, 8, TL, 0, 0, 0xFFFFDD33),      # drawMarker: bobbing marker above a unit
    88: (4, 4, TL, 0, 0, 0xFFFFCC00),      # drawEntityIcons: rank sign (sub 0-2)
    15: (12, 12, C, 0, 0, 0xFF202020),     # drawUnitLabel: entity types 2/3, level drawn over it in font 2
    24: (8, 8, BR, 3, 3, 0xFFFF8800),      # Entity type 6 (sub = clock time)
    91: (8, 8, BR, 0, 0, 0xFFCC3300),      # Entity type 16 (sub = clock time)
    106: (8, 8, C, 0, 0, 0xFFFFFFFF),      # Entity type 20 (sub 0-1, blinking)
    74: (26, 15, BR, 5, -8, 0xFF996633),   # Entity types 7/8 (sub 0 across, sub 1 down)
    96: (18, 13, BR, 0, 6, 0xFF669933),    # Entity types 12/13 (sub 0 across, sub 1 down)
}
# Frames the code never draws get a record too (an 8x8 transparent cell), so a stray draw of
# any index 0..108 finds a record instead of a null.
UNUSED = (8, 8, C, 0, 0, 0x00000000)

# Fonts: (Font.getFont spec, colour). Spec 0x48 = FACE_PROPORTIONAL | STYLE_PLAIN | SIZE_SMALL,
# 0x49 adds STYLE_BOLD.
FONTS = [
    (0x48, 0xFFFFFF),   # 0: body text and the selected menu row (text boxes, message box)
    (0x48, 0xAA88FF),   # 1: the other menu rows
    (0x48, 0xFFFFFF),   # 2: unit labels and the unit hint line
    (0x48, 0xFFFFFF),   # 3: not drawn with
    (0x49, 0xFFDD33),   # 4: titles, soft keys, footers, {h} headings in text boxes
    (0x48, 0x000000),   # 5: highlighted text (drawHighlightedText); G and B must stay 0
]


def write(name, data):
    open(os.path.join(OUT, name), 'wb').write(data)


def main():
    os.makedirs(OUT, exist_ok=True)

    write('splash.png', png(176, 220, 0xFF203060))
    write('splash.png2', png(176, 220, 0xFF602020))

    fnt = bytearray(b'FNT') + bytes([len(FONTS)])
    for spec, rgb in FONTS:
        record = bytes([0, spec, rgb >> 16, (rgb >> 8) & 255, rgb & 255, 0, 0])
        fnt += struct.pack('>H', len(record)) + record
    write('fnt', fnt)

    images = []          # (width, height, colour), one per image slot
    outfits = bytearray(b'OUT') + struct.pack('>H', 109)
    for index in range(109):
        w, h, anchor, dx, dy, colour = FRAMES.get(index, UNUSED)
        key = (w, h, colour)
        if key not in images:
            images.append(key)
        header = struct.pack('>BBbbBBB', anchor, 1, dx, dy, w, h, 0)
        outfits += struct.pack('>HH', index, len(header)) + header
        outfits += struct.pack('>HH', 1, images.index(key))
    outfits += struct.pack('>H', 0)                      # no palettes
    outfits += struct.pack('>H', len(images))
    for block in range(len(images)):
        outfits += bytes(3) + struct.pack('>H', block)
    write('outfits', outfits)

    data = bytearray(b'IMG') + struct.pack('>H', len(images))
    for w, h, colour in images:
        image = png(w, h, colour)
        assert len(image) <= 12000
        data += b'\x00' + struct.pack('>H', len(image)) + image
    write('images', data)


if __name__ == '__main__':
    main()
