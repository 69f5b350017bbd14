/*
 * Runs the MIDlet's shared services as static state: measuring and drawing text for three font
 * kinds described by per-slot byte records in fontData, a key tracker that pressKey and releaseKey
 * feed under lock, record-store save and load, a loader for the "/db" tables, fixed-point helpers,
 * a timed update loop, and a language picker. Key events set bits in several long masks that the
 * game reads each frame. paintScreen steps the game and then calls clearPendingKeys, so releases
 * seen during a frame take effect only after that frame. Font calls dispatch on byte 0 of a slot's
 * record, and derived fonts forward to another slot or to fixed metrics. Saving and loading both
 * pass through the single shared buffer, so they must not run at the same time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable
{

	/**
	 * Returns the pixel width of chrCount characters from start; text may be a String or a char[].
	 */
	public static final int measureText( int ftIdx, Object text, int start, int chrCount )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				if ( chrCount == 0 )
				{
					return 0;
				}
				int kern = fontData[ ftIdx ][ 5 ];
				int result;
				
				result = text instanceof String ?
				 fonts[ ftIdx ].substringWidth(
				 ( String )text, start, chrCount ) : fonts[ ftIdx ]
				 .charsWidth( ( char[] )text, start, chrCount );
				// The system-font extra spacing in byte 5 is added once per character and then
				// once per gap; for example, width 30, 5 characters and a spacing of 1 give 30 + 5
				// + 4 = 39.
				result += chrCount * fontData[ ftIdx ][ 5 ];
				result += kern * ( chrCount - 1 );

				return result;

			case 1: // bitmap font

				return measureStyledWidth( ftIdx, text, start, chrCount );

			default: // derived font

				// For a derived font, byte 1 picks the subkind: 0 forwards to the slot index in
				// byte 2, 1 uses the fixed run width, and anything else goes to queryFlagB.
				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return queryFlagB( ftIdx );

					case 0:

						return measureText( fontData[ ftIdx ][ 2 ], text, start, chrCount );

					case 1:

						return computeRunWidth( ftIdx, chrCount );
				}
		}
	}
	public static final int getBaseline( int ftIdx )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				// Adds byte 6, the same vertical offset that drawText2 adds to y, so the reported
				// baseline matches the drawn text.
				int result = fonts[ ftIdx ].getBaselinePosition();
				result += fontData[ ftIdx ][ 6 ];

				return result;

			case 1: // bitmap font

				return getTextAscent( ftIdx );

			default: // derived font

				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return fontData[ ftIdx ][ 4 ];

					case 0:

						return getBaseline( fontData[ ftIdx ][ 2 ] );
				}
		}
	}

	public static final int getFontHeight( int ftIdx )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				return fonts[ ftIdx ].getHeight();

			case 1: // bitmap font

				return getLineHeight( ftIdx );

			default: // derived font

				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return fontData[ ftIdx ][ 3 ];

					case 0:

						return getFontHeight( fontData[ ftIdx ][ 2 ] );
				}
		}
	}

	private static final int drawText2( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		if ( len == 0 )
		{
			return 0;
		}

		byte[] ftSource = fontData[ ftIdx ];

		// Packs bytes 2 to 4 into 0xRRGGBB, masking each with 0xFF because Java bytes are signed;
		// for example, bytes -1, 0, 0 give 0xFF0000.
		int clr = ( ( ( int ) ftSource[ 2 ] & 0xFF ) << 16 )
		 | ( ( ( int ) ftSource[ 3 ] & 0xFF ) << 8 )
		 | ( ( int ) ftSource[ 4 ] & 0xFF );
		g.setColor( clr );

		Font f = fonts[ ftIdx ];
		g.setFont( f );

		// determine which alignment to use

		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			// MIDP text anchors reject VCENTER, so it is replaced by TOP and y moves up by half
			// the font height to keep the text centred.
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
			y -= getFontHeight( ftIdx ) / 2;
		}

		// apply the font's vertical offset

		int baseline = fontData[ ftIdx ][ 6 ];
		y += baseline;

		boolean strType1;
		strType1 = str instanceof String;
		char chr;

		// advance in x direction must be explicitly handled when kerning
		// is enabled (otherwise pure inbuilt function)

		if ( fontData[ ftIdx ][ 5 ] != 0 )
		{
			// With extra spacing set, each character is drawn on its own. The returned width is
			// the sum of the character widths plus one spacing per gap; for example, 3 characters
			// 6 wide with spacing 2 give 18 + 6 - 2 = 22.
			int xMoved = x;

			while ( len > 0 )
			{
				chr = strType1 ? ( ( String )str ).charAt( start ) : ( ( char[] )str )[ start ];
				g.drawChar( chr, x, y, anchor );
				x += f.charWidth( chr );
				x += fontData[ ftIdx ][ 5 ];
				--len;
				++start;
			}
			x -= xMoved;
			x -= fontData[ ftIdx ][ 5 ];

			return x;
		} else
		{
			// Without extra spacing, the platform draws and measures the whole run in a single
			// call.
			if ( strType1 )
			{
				String s = ( String )str;
				g.drawSubstring( s, start, len, x, y, anchor );

				return f.substringWidth( s, start, len );
			} else
			{
				char[] s = ( char[] )str;
				g.drawChars( s, start, len, x, y, anchor );

				return f.charsWidth( s, start, len );
			}
		}
	}

	private static final int charWidthOf( int ftIdx, char cp )
	{
		return fonts[ ftIdx ].charWidth( cp );
	}

	// returns the drawn width

	private static final int drawStyledText( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		if ( len == 0 )
		{
			return 0;
		}

		byte[] source = fontData[ ftIdx ];

		boolean strType = str instanceof String;

		// Byte 3 is padding above the glyphs; getLineHeight includes the same value.
		y += source[ 3 ];

		// Byte 7 is the glyph image, byte 8 turns on a second overlay image from byte 9, and byte
		// 6 is that overlay's y offset.
		byte fontImgIdx = source[ 7 ];
		byte altFontImgIdx = source[ 9 ];
		boolean isAltFont = source[ 8 ] != ( byte )0;
		int lineHt = getLineHeight( ftIdx );
		int letterWidth = frameWidth( fontImgIdx );
		int altTextOffs = source[ 6 ];

		// Horizontal anchoring measures the run first: RIGHT shifts left by the full width and
		// HCENTER by half of it.
		if ( ( anchor & Graphics.RIGHT ) > 0 )
		{
			x -= measureStyledWidth( ftIdx, str, start, len );
		} else
		{
			if ( ( anchor & Graphics.HCENTER ) > 0 )
			{
				x -= measureStyledWidth( ftIdx, str, start, len ) / 2;
			}
		}

		// BOTTOM lifts y by the line height, VCENTER by half of it, and BASELINE by the line
		// height minus byte 4; TOP leaves y unchanged.
		if ( ( anchor & Graphics.BOTTOM ) > 0 )
		{
			y -= lineHt;
		} else
		{
			if ( ( anchor & Graphics.VCENTER ) > 0 )
			{
				y -= lineHt / 2;
			} else
			{
				if ( ( anchor & Graphics.BASELINE ) > 0 )
				{
					y -= lineHt - source[ 4 ];
				}
			}
		}

		int xM = x;
		int i = start;
		int wL = 0, wLB4 = 0;
		int imgNo = 0;
		char chr;

		while ( i < start + len )
		{
			// Each character starts at the previous start plus that character's advance and its
			// spacing; wLB4 is 0 before the first character.
			xM += wLB4;
			int xMOffs = xM;

			chr = strType ? ( ( String )str ).charAt( i ) : ( ( char[] )str )[ i ];

			imgNo = getGlyphIndex( ftIdx, chr );
			wL = glyphSpacing( source, chr );
			wLB4 = wL;

			// A glyph index of -2 from the table draws a red box the size of one frame; -1 draws
			// nothing but still advances.
			if ( imgNo == -2 )
			{
				g.setColor( 0xFF0000 );
				g.fillRect( xM, y, letterWidth, lineHt );
			} else
			{
				if ( imgNo != -1 )
				{
					drawFrameAt( g, fontImgIdx, xM, y, imgNo );
					if ( isAltFont )
					{
						int altImgNo = getGlyphAltIndex( ftIdx, chr );
						if ( altImgNo != -1 )
						{
							drawFrameAt( g, altFontImgIdx, xM, y + altTextOffs, altImgNo );
						}
					}
				}
			}

			xM = xMOffs + glyphAdvance( source, chr );
			// A final character with no glyph, such as a trailing blank, also adds its spacing so
			// the returned width includes it.
			if ( ( imgNo == -1 ) && ( i == ( start + len - 1 ) ) )
				xM += wL;
			++i;
		}

		if ( len > 0 )
			return ( xM - x );
		else
			return 0;
	}

	// returns dest image index or -1 if none available

	private static final int getGlyphIndex( int ftIdx, char cp )
	{
		// Characters from '!' to U+00FF (223 codes) index a table starting at byte 11, so the
		// overlay table follows at 11 + 223 = 234 and the advance table at 234 + 223 = 457. Any
		// other character gives -1.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? fontData[ ftIdx ][ 11 + cp - 33 ] : -1;
	}

	private static final int getGlyphAltIndex( int ftIdx, char cp )
	{
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? fontData[ ftIdx ][ 234 + cp - 33 ] : -1;
	}

	private static final int glyphAdvance( byte[] source, char cp )
	{
		// When byte 10 is set, the advance is the per-character byte from offset 457 minus byte 1,
		// plus the frame width; otherwise every glyph uses the frame width. Characters outside the
		// range advance 0.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? ( source[ 10 ] != ( byte )0 ? ( ( source[ 457 + cp - 33 ] - source[ 1 ] ) + frameWidth( source[ 7 ] ) ) : frameWidth( source[ 7 ] ) ) : 0;
	}

	private static final int glyphSpacing( byte[] source, char cp )
	{
		// In range, the spacing is byte 1 minus the frame width; for example, frame width 8 and
		// byte 1 = 9 give 1, and with a table value of 6 the advance is 6 - 9 + 8 = 5, so the step
		// is 6. Out of range, byte 2 is used, or the frame width when byte 2 is negative.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? ( source[ 1 ] - frameWidth( source[ 7 ] ) ) : ( ( source[ 2 ] < 0 ) ? frameWidth( source[ 7 ] ) : source[ 2 ] );
	}

	private static final int measureStyledWidth( int ftIdx, Object str, int start, int len )
	{
		byte[] source = fontData[ ftIdx ];

		if ( len == 0 )
		{
			return 0;
		}
		int result = 0;
		int i = len - 1;
		String s = null;
		char[] sArray = null;
		char chr;

		if ( str instanceof String )
		{
			s = ( String )str;
		} else
		{
			sArray = ( char[] )str;
		}

		// Walks backward so the spacing can be skipped for the last character only, matching the
		// width drawStyledText returns for glyph characters.
		while ( i >= 0 )
		{
			chr = s != null ? s.charAt( start + i ) : sArray[ start + i ];

			// markup characters take no width
			if ( chr == '|' )
			{
			} else
			{
				if ( chr == '}' )
				{
					// A '}' skips itself and the two characters before it, together with the --i
					// below, so those three characters add no width.
					i -= 2;
				} else
				{
					result += glyphAdvance( source, chr );
					if ( i < ( len - 1 ) )
					{
						result += glyphSpacing( source, chr );
					}
				}
			}
			--i;
		}

		return result;
	}

	private static final int getLineHeight( int ftIdx )
	{
		byte[] source = fontData[ ftIdx ];

		// Frame height plus padding above (byte 3) and below (byte 4); for example, 10 + 1 + 2 =
		// 13.
		return frameHeight( source[ 7 ] ) + source[ 3 ] + source[ 4 ];
	}

	private static final int getTextAscent( int ftIdx )
	{
		byte[] source = fontData[ ftIdx ];

		return frameHeight( source[ 7 ] ) + source[ 3 ]
		 + fontData[ ftIdx ][ 5 ];
	}

	private static final int computeRunWidth( int ftIdx, int chrCount )
	{
		byte[] source = fontData[ ftIdx ];

		if ( chrCount == 0 )
		{
			return 0;
		}

		// The first character is byte 5 wide and each further one adds byte 6; for example, 8 + 6
		// * 3 = 26 for 4 characters.
		int result = source[ 5 ];
		result += ( source[ 6 ] * ( chrCount - 1 ) );

		return result;
	}

	public final int drawTextMode( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		// Switches on the slot index itself, not on the font kind; any index other than 0 or 1
		// draws nothing and returns 0.
		switch ( ftIdx )
		{
			case 0:

				return drawTaggedText( g, str, start, len, x, y, anchor );

			case 1:

				return drawDimText( g, str, start, len, x, y, anchor );
		}
		return 0;
	}

	public static int queryFlagA( int mshgIndx )
	{
		return 0;
	}

	public static int queryFlagB( int mshgIndx )
	{
		return 0;
	}

	public static final int getDirectionMask()
	{
		// Checks action bits 1, 6, 2 and 5 in that order and returns only the first one held, as a
		// single bit (1, 4, 8 or 2).
		if ( isKeyDown( 1 ) )
		{
			return 1;
		}

		if ( isKeyDown( 6 ) )
		{
			return 4;
		}

		if ( isKeyDown( 2 ) )
		{
			return 8;
		}

		if ( isKeyDown( 5 ) )
		{
			return 2;
		}

		return 0;
	}

	public static final boolean isKeyChanged( int kKeyCode )
	{
		// A non-negative code is looked up in dayCounter; a negative code is looked up in
		// lastKeyTime at the bit given by its magnitude.
		if ( kKeyCode >= 0 )
		{
			if ( ( dayCounter & ( 1L << kKeyCode ) ) > 0L )
			{
				return true;
			}
		} else
		{
			if ( ( lastKeyTime & ( 1L << ( -kKeyCode ) ) ) > 0L )
			{
				return true;
			}
		}

		return false;
	}

	public static final boolean isKeyDown( int kKeyCode )
	{
		if ( ( lastTime & ( 1L << kKeyCode ) ) > 0L )
		{
			return true;
		}

		return false;
	}

	public static final void clearPressedKeys()
	{
		lastTime = 0L;
	}

	public static final void clearHeldKeys()
	{
		dayCounter = lastKeyTime = 0L;
	}

	public static final void clearPendingKeys()
	{
		// Applies the releases recorded during the frame and then empties the deferred masks;
		// because paintScreen calls this after the game step, a key pressed and released within
		// one frame is still seen as down for that frame.
		lastTime &= ~frameStart;
		frameStart = 0L;
		dayCounter &= ~bestScore;
		bestScore = 0L;
		lastKeyTime &= ~comboTime;
		comboTime = 0L;
	}

	public static final void pressKey( int chrInput )
	{
		synchronized ( lock )
		{
			// Records the level at press time for releaseKey's deferral check.
			comboCount = currentLevel;

			int actionMask = 0;
			if ( chrInput == 0 )
			{
				return;
			}

			if ( chrInput >= 0 && chrInput <= 63 )
			{
				// Sets the key bit and cancels any deferred release of it, so a quick re-press
				// stays down.
				dayCounter |= ( 1L << chrInput );
				bestScore &= ~( 1L << chrInput );
			} else if ( chrInput < 0 && chrInput >= -63 )
			{
				lastKeyTime |= ( 1L << ( -chrInput ) );
				comboTime &= ~( 1L << ( -chrInput ) );
			}

			// A system key consumes the event before any action bit or digit handling.
			if ( handleSystemKey( chrInput ) )
			{
				return;
			}

			actionMask = keyToSoftIndex( chrInput );

			if ( actionMask != 0 )
			{
				lastTime |= ( 1L << actionMask );
				frameStart &= ~( 1L << actionMask );
			}

			// Every key that is not a system key goes through digit-code capture.
			appendKeyDigit( chrInput );

			// Handlers run in priority order, updateSelection, then handleKey2 with the action
			// bit, then handleCommand(61), and the first one that returns true stops the chain.
			if ( updateSelection() )
			{
				return;
			}

			if ( actionMask != 0 )
			{
				if ( handleKey2( actionMask ) )
				{
					return;
				}
			}

			handleCommand( 61 );
		}
	}

	public static final void releaseKey( int chrInput )
	{
		synchronized ( lock )
		{
			int actionMask = 0;
			if ( chrInput == 0 )
			{
				return;
			} else if ( currentLevel > comboCount )
			{
				if ( chrInput >= 0 && chrInput <= 63 )
				{
					dayCounter &= ~( 1L << chrInput );
				} else if ( chrInput < 0 && chrInput >= -63 )
				{
					lastKeyTime &= ~( 1L << ( -chrInput ) );
				}
			} else
			{
				if ( chrInput >= 0 && chrInput <= 63 )
				{
					bestScore |= ( 1L << chrInput );
				} else if ( chrInput < 0 && chrInput >= -63 )
				{
					comboTime |= ( 1L << ( -chrInput ) );
				}
			}

			actionMask = keyToSoftIndex( chrInput );
			if ( actionMask != 0 )
			{
				if ( currentLevel > comboCount )
				{
					lastTime &= ~( 1L << actionMask );
				} else
				{
					frameStart |= ( 1L << actionMask );
				}
			}
		}
	}

	private static final int wrapIndex( int index, int length, boolean cycle, int direction )
	{
		// Moves index by direction within 0 to length - 1, wrapping when cycle is set and clamping
		// otherwise; for example, length 5, index 4 and +1 give 0 with cycle and 4 without.
		// Pressed actions are then cleared so one press moves one step.
		if ( direction != 0 )
		{
			index += direction;
			--length;

			if ( index < 0 )
			{
				index = cycle ? length : 0;
			}

			if ( index > length )
			{
				index = cycle ? 0 : length;
			}

			clearPressedKeys();
		}

		return index;
	}

	
	public static final int moveCursor( int index, int length, boolean cycle )
	{
		return wrapIndex( index, length, cycle, directionDy( getDirectionMask() ) );
	}

	// maps a key code to its action bit
	public static final int keyToSoftIndex( int chrInput )
	{
		// Codes 0 and -5 both map to 8, while -6, -7 and any unlisted code map to 0, which sets no
		// action bit; '7', '9', '1' and '3' map to 9 to 12.
		return ( chrInput == 0 ) ? 8 : ( ( chrInput == -6 ) ? 0 : ( ( chrInput == -7 ) ? 0 : ( ( chrInput == 55 ) ? 9 : ( ( chrInput == 57 ) ? 10 : ( ( chrInput == 49 ) ? 11 : ( ( chrInput == 51 ) ? 12 : ( ( chrInput == -5 ) ? 8 : ( ( chrInput == -1 ) ? 1 : ( ( chrInput == -2 ) ? 6 : ( ( chrInput == -3 ) ? 2 : ( ( chrInput == -4 ) ? 5 : 0 ) ) ) ) ) ) ) ) ) ) );
	}

	// '*' starts a digit code, digits are collected as nibbles, '#' submits it
	private static final void appendKeyDigit( int chrInput )
	{
		if ( chrInput == 42 )
		{
			currentFont = 0;
		} else
		{
			if ( chrInput == 35 )
			{
				handleEvent( currentFont );
				currentFont = -1;
			} else
			{
				if ( chrInput < 48 || chrInput > 57 )
				{
					return;
				}

				// Each digit shifts in as a hex nibble; for example, the keys *, 1, 2, # pass 0x12
				// (18) to handleEvent.
				currentFont <<= 4;
				currentFont |= chrInput - 48;
			}
		}
	}

	public static final void loadGameData()
	{
		loadRecord( "gamedata" );
	}

	public static final void loadRecord( String rsName )
	{
		try
		{
			int recordId = 1;
			RecordStore rs;

			// Opening with create set to false throws when the store does not exist; that case, an
			// empty store and any read failure all call resetDataFlag instead of loadRecord.
			if ( ( rs = RecordStore.openRecordStore( rsName, false ) ) == null )
			{
				instance.resetDataFlag( rsName );

				return;
			}

			if ( rs.getNumRecords() == 0 )
			{
				instance.resetDataFlag( rsName );

				return;
			}

			rs.getRecord( recordId, buffer, 0 );
			loadRecord( rsName, buffer, 0 );
			rs.closeRecordStore();
		} catch ( Exception e )
		{
			instance.resetDataFlag( rsName );
		}
	}

	public static final void saveGameData()
	{
		saveRecord( "gamedata" );
	}

	public static final void saveRecord( String rsName )
	{
		try
		{
			int offset = 0;
			// The data is serialised before the store is opened; the store is created if needed,
			// the first save adds record 1 and later saves overwrite it. Failures are ignored.
			offset = writeLength( rsName, buffer, offset );
			int recordId = 1;
			RecordStore rs = RecordStore.openRecordStore( rsName, true );
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( buffer, 0, offset );
			} else
			{
				rs.setRecord( recordId, buffer, 0, offset );
			}

			rs.closeRecordStore();
		} catch ( Exception e )
		{
		}
	}

	public static final int writeInt( byte[] x, int offset, int v )
	{
		// Writes v little-endian in 4 bytes and returns offset + 4; for example, 0x01020304 is
		// stored as 04 03 02 01.
		x[ offset++ ] = ( byte )( v & 0xFF );
		v >>= 8;
		x[ offset++ ] = ( byte )( v & 0xFF );
		v >>= 8;
		x[ offset++ ] = ( byte )( v & 0xFF );
		x[ offset++ ] = ( byte )( ( v >> 8 ) & 0xFF );

		return offset;
	}

	public static final int getTableValue( int dataID, int row, int column )
	{
		// Tables are stored row by row: with 3 columns, row 2 and column 1 are at index 3 * 2 + 1
		// = 7.
		return pathTable[ dataID ][ ( pathLengths[ dataID ] * row ) + column ];
	}

	public static final int getTableRows( int dataID )
	{
		return pathTable[ dataID ].length / pathLengths[ dataID ];
	}

	public static final void loadSpriteTables()
	{
		readResource( "/db" );
		// Layout: byte 3 holds the table count. Each table then gives its column count, one byte
		// width per column, a 16-bit big-endian row count, and then rows times columns values,
		// each as wide as its column.
		int dataID = 3;
		pathTable = new int[ buffer[ dataID++ ] ][ ];
		pathLengths = new int[ pathTable.length ];
		for ( int index = 0; index < pathTable.length; index++ )
		{
			int columns = buffer[ dataID++ ];
			byte[] byteInfo = new byte[ columns ];
			for ( int i = 0; i < columns; i++ )
			{
				byteInfo[ i ] = buffer[ dataID++ ];
			}
			int rows = ( ( int )buffer[ dataID++ ] & 0xff ) << 8;
			rows |= ( ( int )buffer[ dataID++ ] & 0xff );
			int[] table = new int[ rows * columns ];
			int pos = 0;
			for ( int row = 0; row < rows; row++ )
			{
				for ( int column = 0; column < columns; column++ )
				{
					// big-endian value; only the first byte keeps its sign
					int tottle = 0;
					// For example, width 2 and bytes FF 01 give -1, which shifts to 0xFFFFFF00,
					// then OR 0x01 gives -255.
					for ( int byteNum = 0; byteNum < byteInfo[ column ]; byteNum++ )
					{
						tottle = ( tottle << 8 );
						int val = buffer[ dataID++ ];
						if ( byteNum > 0 )
						{
							val &= 0xff;
						}
						tottle = ( tottle | val );
					}
					table[ pos++ ] = tottle;
				}
			}
			pathTable[ index ] = table;
			pathLengths[ index ] = columns;
		}
	}

	public static final int divFixed( int a, int b )
	{
		// Shifts a left by 12 bits in a long so the shift cannot overflow, giving a quotient with
		// 12 fraction bits; for example, 1 and 2 give 2048.
		return ( int )( ( ( long )a << 12 ) / b );
	}

	public static final int findAngleIndex( int angle )
	{
		if ( palette == null )
		{
			// tangent of each whole degree from 0 to 45 in 16.16 fixed point
			palette = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130,
			 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392,
			 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970,
			 59009, 61113, 63287, 65536 };
		}
		// Shifts angle left by 4 to go from 12 fraction bits to 16, then binary-searches for an
		// entry within 572 of it or until the range closes. For example, 2048 becomes 32768, the
		// search probes 22, 34, 28, 25 and 26, and it returns 27.
		int angleFound = angle << 4;
		int offset1 = 0;
		int offset2 = palette.length - 1;
		int halfway = ( offset1 + offset2 ) / 2;
		int val;

		while ( absInt( ( val = palette[ halfway ] ) - angleFound ) >= 572 )
		{
			if ( val > angleFound )
			{
				offset2 = halfway - 1;
			} else
			{
				offset1 = halfway + 1;
			}

			halfway = ( offset1 + offset2 ) / 2;

			if ( offset1 >= offset2 )
			{
				break;
			}
		}

		return halfway;
	}

	public static Image createImageFromPath( String path )
	{
		try
		{
			// Any load failure returns null, so callers must check for it.
			return Image.createImage( path );
		} catch ( Exception e )
		{
		}
		return null;
	}

	public static final Image createImageFromBytes( byte[] buffer, int len )
	{
		return Image.createImage( buffer, 0, len );
	}

	public static final void drawImageRegion( Graphics g, Image image, int xAnchor, int yAnchor, int trans )
	{
		// Draws the whole image with transform trans, anchored by its top-left corner at the given
		// point.
		g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), trans, xAnchor, yAnchor,
		 Graphics.TOP | Graphics.LEFT );
	}

	public static final void drawSpriteFrame( Graphics g, int x, int y, int frameW, int frameH, Image frame, int index,
	 int alphaBits )
	{
		int imgWidth = frame.getWidth();
		// Frames are laid out in a grid row by row; for example, a 64-wide sheet of 16-wide frames
		// has 4 columns, so index 6 is taken from x 32 in row 1.
		int imgCols = ( imgWidth / frameW );
		g.drawRegion( frame, ( index % imgCols ) * frameW, ( index / imgCols ) * frameH, frameW, frameH, alphaBits, x, y,
		 Graphics.TOP | Graphics.LEFT );
	}

	public static void runGameLoop()
	{
		// Runs until isThreadStale(2) reports true; sendKeyLeft starts that thread and
		// sendKeyRight or sendKeyFire clear it.
		while ( !isThreadStale( 2 ) )
		{
			long start = System.currentTimeMillis();
			incrementFrameCount();
			long end = System.currentTimeMillis();
			long time = end - start;
			currentScreen.redraw();
			int fps = maxInt( 10, frameDivisor - ( int )time );
			try
			{
				Thread.sleep( fps );
			} catch ( Exception e )
			{
			}
		}
	}

	public static void sendKeyLeft()
	{
		startThread( 2 );
	}

	public static void sendKeyRight()
	{
		clearThread( 2 );
	}

	public static void sendKeyFire()
	{
		clearThread( 2 );
	}

	public static void paintScreen( Graphics gx, int width, int height )
	{
		// The game advances and deferred releases are applied only while isPaused() is false;
		// the clip is then reset to the full size before render.
		if ( !isPaused() )
		{
			advanceGame();
			update();
			clearPendingKeys();
		}
		setClipRect( gx, 0, 0, width, height );
		render( gx );
	}

	public static boolean handleSystemKey( int chrInput )
	{
		// While isPaused() is true, every key is consumed and -6 also calls resumeApp.
		if ( isPaused() )
		{
			switch ( chrInput )
			{
				case -6:
					resumeApp();
				default:
					break;
			}
			return true;
		}

		// Otherwise -6 tries handleKey(0) and then 5, -7 tries 1 and then 3, and code 0 calls 3;
		// any other code is not handled and returns false.
		if ( chrInput == -6 )
		{
			if ( handleKey( 0 ) )
			{
			} else
			{
				handleKey( 5 );
			}
		} else if ( chrInput == -7 )
		{
			if ( handleKey( 1 ) )
			{
			} else
			{
				handleKey( 3 );
			}
		} else if ( chrInput == 0 )
		{
			handleKey( 3 );
		} else
		{
			return false;
		}

		return true;
	}

	public final void paintLanguageMenu()
	{
		Graphics g = Main.graphics;

		setClipRect( g, 0, 0, 176, 220 );
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, 176, 220 );

		final Font font = defaultFont();
		final int fontHeight = font.getHeight();
		// the bottom line is kept free for the soft key labels
		final int lineHeight = 2 + fontHeight;
		final int usefulScreen = 220 - lineHeight;
		final int per_lang_height = minInt( lineHeight, ( usefulScreen / ( ( languageCount == 0 ) ? 1 : languageCount ) ) );
		g.setFont( font );
		int ypos = ( usefulScreen / 2 ) - ( languageCount * per_lang_height / 2 );
		for ( int alloc_j = 0, pos_j = 0; alloc_j < languageCount; ++alloc_j )
		{
			// Finds each name by walking the list comma by comma; the last name has no comma, so
			// it ends at the string length.
			int comma = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf( ',', pos_j );
			if ( comma == -1 )
			{
				comma = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
			}
			if ( languageIndex == alloc_j )
			{
				g.setColor( 0x444444 );
				g.fillRect( 0, ypos, 176, per_lang_height );
				g.setColor( 0xFFFFFF );
			} else
			{
				g.setColor( 0x444444 );
			}
			g.drawSubstring( "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", pos_j, comma - pos_j, 88,
			 ypos + 1, Graphics.HCENTER | Graphics.TOP );
			ypos += per_lang_height;
			pos_j = comma + 1;
		}
		g.setColor( 0x444444 );
		// The soft-key labels follow the same language order as the codes in loadLanguage.
		final String SelLa = getToken( "Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", languageIndex, ',' );
		final String ExitLa = getToken( "Exit,Been.,Salir,Quit.,Esci", languageIndex, ',' );
		g.drawString( SelLa, 2, 218, Graphics.LEFT | Graphics.BOTTOM );
		g.drawString( ExitLa, 174, 218, Graphics.RIGHT | Graphics.BOTTOM );
	}

	public final void loadLanguage()
	{
		baseUrl = getToken( "en,de,es,fr,it", languageIndex, ',' );
	}

	private static final String readLanguagePref()
	{
		return null;
	}

	private void countLanguages()
	{
		int spltor;
		// Starts at 1 and adds one per comma, so the 4 commas in the list give 5 languages.
		languageCount = 1;
		String ilf = "en,de,es,fr,it";
		for ( int spltor_i = 0;; ++languageCount, spltor_i = spltor + 1 )
		{
			spltor = ilf.indexOf( ',', spltor_i );
			if ( -1 == spltor )
			{
				break;
			}
		}
	}

	public final void nextLanguage()
	{
		++languageIndex;
		if ( languageIndex >= languageCount )
		{
			languageIndex = 0;
		}
		// Both step methods wrap around the list and mark the display for a redraw.
		markDirty( true );
	}

	public final void previousLanguage()
	{
		--languageIndex;
		if ( languageIndex < 0 )
		{
			languageIndex = languageCount - 1;
		}
		markDirty( true );
	}

	public final void matchLanguage()
	{
		// readLanguagePref here always returns null, so the search loop is skipped and
		// hasNoLanguage returns true.
		baseUrl = readLanguagePref();
		if ( baseUrl != null )
		{
			while ( true )
			{
				if ( baseUrl.equals( getToken( "en,de,es,fr,it", languageIndex, ',' ) ) )
				{
					break;
				}
				++languageIndex;
			}
		}
	}

	public final void initLanguages()
	{
		countLanguages();
	}

	public final boolean hasNoLanguage()
	{
		matchLanguage();
		return baseUrl == null;
	}
}
