import javax.microedition.lcdui.Graphics;

public final class ChoiceBoard
{
	private ChoiceBoard()
	{
	}
	
	public static int 		originX;		
	public static int 		originY;				
	public static int 		slideOffset;	
	public static byte[]	selections;			
	public static byte 		itemCount;		
	public static int 		cursor;
	public static boolean	confirmed;		
	public static int  		frameCounter = 0;	
	public static short 	textX;			
	public static short 	textY;			
	public static short 	itemWidth;			
	public static byte 		fontIndex;		
	public static byte 		align;			
	public static boolean  	wrapAround;	
		
	public static byte	prevKey;		
	public static byte	nextKey;		
	public static byte	prevKeyAlt;	
	public static byte	nextKeyAlt;	
	public static byte	decKey;		
	public static byte	incKey;		
	public static byte	decKeyAlt;	
	public static byte	incKeyAlt;	
			
	public static boolean cursorMoved;	
	public static boolean valueChanged;

	public static byte[][] options;				
	public static byte  	rowHeight; 			
	public static int  		totalHeight;		
	public static boolean 	resultMode;			
	public static int  		resultCursor;		

	//--------------------------------------------------------------------------
	// Accent color pairs [active, inactive] used to tint card borders and
	// panel borders, cycling by option row index.
	//--------------------------------------------------------------------------
	public static final int[][] colorPairs =
	{
		{ 0x77BBFF, 0x4488FF },
		{ 0xFFAA55, 0xCC8800 },
		{ 0x55FF55, 0x009900 },
		{ 0xFFFF00, 0x888800 },
		{ 0x55EEEE, 0x009999 },
		{ 0xFF6666, 0xAA0000 },
		{ 0xEEEE55, 0x888800 }
	};
	
	//--------------------------------------------------------------------------
	// Step direction of the arrow panels:
	//   0 = left, 1 = right (horizontal)
	//   2 = up,   3 = down  (vertical)
	//--------------------------------------------------------------------------
	public static final byte[] directions =
	{
		-1, 1, -1, 1
	};
	
	//--------------------------------------------------------------------------
	// Initializes ChoiceBoard for list mode. Centers the list vertically,
	// shrinking the rows if it does not fit, resets the selection state of
	// each option and binds up/down (2/8) to moving the cursor and
	// left/right (4/6) to cycling the option value.
	//--------------------------------------------------------------------------	
	public static void setup( byte[][] optionList, short xPos, short yPos, int startIndex, int count, int width, int fontId, int alignment, int explicitRowHeight )
	{
		resultMode = false;
		options    = optionList;
		originX    = xPos;
		originY    = yPos;
		
		// A positive explicitRowHeight overrides the font's row height. The value is cast to byte,
		// so heights above 127 wrap to negative.
		rowHeight = (byte)( explicitRowHeight > 0 ? explicitRowHeight : Renderer.metrics[fontId] );
		itemCount = (byte)count;
		totalHeight = itemCount * rowHeight;
		cursor 	    = (byte)startIndex;
		itemWidth   = (short)width;
		fontIndex   = (byte)fontId;
		align 		= (byte)alignment;
		
		// The list is centered in a 208-pixel-high screen. For example, with yPos 20 and a height
		// of 120, the origin moves down by (208-20-120)/2 = 34, to 54.
		originY += ( 208 - originY - totalHeight ) >> 1;
		
		// Shrink the rows when the list does not fit on the screen
		if ( originY + ( rowHeight * count ) > 208 )
		{
			// Dividing by count fails when count is 0. The extra -1 leaves a pixel of slack per
			// row, so the shrunken list stays above the bottom edge.
			rowHeight = (byte)( ( 208 - originY ) / count - 1 );
			// totalHeight still holds the height from before shrinking, so the list is recentered
			// from yPos using the old height, not the new rows.
			originY	  = yPos + ( ( 208 - originY - totalHeight ) >> 1 );
		}
		
		confirmed = false;
		cursorMoved = valueChanged = false;
		
		// Every selection starts at 0, the first value of its option, because a new byte array is
		// zero-filled.
		selections = new byte[itemCount];
		
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( optionList[i] != null )
			{
				selections[i] = 0;
			}
		}	
		
		// The slide-in starts a full screen width (208) away and shrinks in paint(), so every call
		// to setup replays the reveal.
		slideOffset = 208;
				
		// These are bit numbers from GameCanvas.keyState: 2/3 are left/right, 13/15 are numpad
		// 4/6, 0/1 are up/down and 11/17 are numpad 2/8.
		decKey 	      = 2;
		incKey 	      = 3;
		decKeyAlt     = 13;
		incKeyAlt     = 15;
		
		prevKey 	  = 0;
		nextKey 	  = 1;
		prevKeyAlt    = 11;
		nextKeyAlt    = 17;
	}

	//--------------------------------------------------------------------------
	// Initializes ChoiceBoard for result mode: a single option shown at one
	// text position with arrow panels on both sides. Left/right (4/6) move
	// the cursor and up/down (2/8) cycle the option value.
	//--------------------------------------------------------------------------	
	public static void setupSparse( byte[][] optionList, int xPos, int yPos, int startIndex, int count, int textPosX, int textPosY, int width, int fontId )
	{
		resultMode  = true;
		options 	= optionList;
		originX 	= xPos;
		originY 	= yPos;
		cursor 		= (byte)startIndex;
		textX 		= (short)textPosX;
		textY 		= (short)textPosY;
		itemWidth   = (short)width;
		fontIndex 	= (byte)fontId;
		itemCount 	= (byte)count;
		confirmed 	= false;
		cursorMoved = valueChanged = false;
		selections  = new byte[itemCount];
	
		// In result mode the axes swap: left/right and 4/6 move the cursor, while up/down and 2/8
		// cycle the value.
		prevKey 	  = 2;
		nextKey 	  = 3;
		prevKeyAlt    = 13;
		nextKeyAlt    = 15;
		decKey 	      = 0;
		incKey 	      = 1;
		decKeyAlt     = 11;
		incKeyAlt     = 17;			
	}

	//--------------------------------------------------------------------------
	// Processes keyboard input for moving the cursor and cycling option
	// values. Updates cursor position, cycles through option values, and
	// handles fire-button confirmation. Accepts both primary and alternate key
	// bindings. Resets animation counter on change events.
	//--------------------------------------------------------------------------	
	public static void update()
	{
		// These flags are reset every frame, so they are true only during the frame in which the
		// change happened.
		cursorMoved = valueChanged = false;
		
		if ( !confirmed )
		{
			if ( GameCanvas.consumeKey( prevKey, true ) || GameCanvas.consumeKey( prevKeyAlt, true ) )
			{
				// Adding itemCount before subtracting keeps the modulo positive. For example, with
				// cursor 0 and 4 items, (4+0-1)%4 gives 3. itemCount must be nonzero.
				cursor = (byte)( ( ( itemCount + cursor ) - 1 ) % itemCount );
				cursorMoved = true;			
			}
			else if ( GameCanvas.consumeKey( nextKey, true ) || GameCanvas.consumeKey( nextKeyAlt, true ) )
			{
				cursor = (byte)( ( ( itemCount + cursor ) + 1 ) % itemCount );
				cursorMoved = true;
			}
			else
			{
				// An option with a single value cannot cycle, so left/right does nothing on it.
				if ( options[cursor].length > 1 )
				{
					if ( GameCanvas.consumeKey( decKey, true ) || GameCanvas.consumeKey( decKeyAlt, true ) )
					{
						final byte old = selections[cursor];
						selections[cursor] = (byte)( ( ( options[cursor].length + selections[cursor] ) - 1 ) % options[cursor].length );
						// valueChanged is set only if the value actually moved. With length above
						// 1 that is always the case, so this check only matters for the increment
						// path.
						if ( old != selections[cursor] ) valueChanged = true;
					}
					else if ( GameCanvas.consumeKey( incKey, true ) || GameCanvas.consumeKey( incKeyAlt, true ) )
					{
						selections[cursor] = (byte)( ( ( options[cursor].length + selections[cursor] ) + 1 ) % options[cursor].length );
						valueChanged = true;				
					}
				}
			}		
			
			// Fire, left soft key or number key 5
			if ( GameCanvas.consumeKey( (byte)4, true ) || GameCanvas.consumeKey( (byte)5, true ) || GameCanvas.consumeKey( (byte)14, true ) )
			{
				// With wrapAround set, fire cycles multi-value options instead of confirming. Only
				// a single-value option then confirms the board.
				if ( wrapAround && options[cursor].length != 1 )
				{
					selections[cursor] = (byte)( ( ( options[cursor].length + selections[cursor] ) + 1 ) % options[cursor].length );
					valueChanged = true;
				}
				else
				{
					confirmed = true;
				}
			}
		}
		
		if ( cursorMoved || valueChanged )
		{
			// Restarting the counter replays the typewriter effect in result mode for the new
			// text.
			frameCounter = 0;
		}
		
		frameCounter++;
		
		if ( resultMode )
		{
			resultCursor = cursor;
		}
	}

	//--------------------------------------------------------------------------
	// Renders the choice board in list mode or result mode. List mode draws
	// options on a slide-in reveal with selection arrows. Result mode types
	// out the selected option's text and draws pulsing arrow panels on both
	// sides of it.
	//--------------------------------------------------------------------------	
	public static void paint( Graphics g )
	{
		if ( resultMode )
		{
			Renderer.drawText( g, fontIndex, GameLoop.messages[options[resultCursor][selections[resultCursor]]], textX, textY, 0, itemWidth, frameCounter );
		
			// The "TM" mark appears only on the first option, and only after its text has fully
			// typed out (frameCounter past the last character).
			if ( resultCursor == 0 && frameCounter > GameLoop.messages[options[resultCursor][selections[resultCursor]]].length() - 1 )
			{
				Renderer.drawText( g, 0, "TM", textX - 3 + ( Renderer.measureText( 3, GameLoop.messages[options[resultCursor][selections[resultCursor]]], 2 ) >> 1 ), textY - ( Renderer.metrics[3] >> 2 ) - 3, 2, itemWidth, frameCounter );
			}
		
			// The arrow panels are three quarters of the menu icon size.
			final int BH = Menu.iconSize - ( Menu.iconSize >> 2 );
			
			final int w = Renderer.measureText( fontIndex, GameLoop.messages[options[resultCursor][selections[resultCursor]]] + "  ", align ) >> 1;
		
			// frameNumber%40/4 runs from 0 to 9, so the panels drift outward by up to 9 pixels and
			// then snap back every 40 frames.
			drawPanel( g, textX - w - 13 - ( GameLoop.frameNumber % 40 ) / 4, textY, BH, 0 );
			drawPanel( g, textX + w + 13 + ( GameLoop.frameNumber % 40 ) / 4, textY, BH, 1 );
		}	
		else
		{	
			if ( slideOffset > 0 )
			{
				// The offset shrinks by a third plus 1 each frame, for example 208, 138, 91, 60
				// and so on. The +1 guarantees it reaches 0.
				slideOffset = slideOffset - ( ( slideOffset / 3 ) + 1 );
			}
		
			int colorId = 0;
			int curY = originY;

			for ( int i = 0; i < itemCount; i++ )
			{
				// Even rows slide in from the right and odd rows from the left.
				final int curX = originX + ( ( ( i % 2 ) == 0 ) ? slideOffset : -slideOffset );
				
				final boolean active = ( i == cursor );
				
				drawCard( g, curX, curY, colorId, active );

				Renderer.drawText( g, fontIndex, GameLoop.messages[options[i][selections[i]]], curX, curY, align, itemWidth, -1 );

				// The selection arrows blink, showing on 3 of every 4 frames.
				if ( i == cursor && ( GameLoop.frameNumber & 3 ) >= 1 && options[i].length > 1 ) 
				{
					final int arrowOffset = Renderer.measureText( fontIndex, GameLoop.messages[options[i][selections[i]]] + "  ", align ) >> 1;
					
					Renderer.drawSprite( 16, curX - arrowOffset, curY, 0, 0 );
					Renderer.drawSprite( 17, curX + arrowOffset, curY, 0, 0 );
				}
				
				curY += rowHeight;
				colorId += 1;
			}
		}	
	}

	//--------------------------------------------------------------------------
	// Draws a single option card: a filled rounded rectangle (lighter for the
	// active item, darker for inactive) with a colored rounded border outline
	// drawn slightly inset. The border color is chosen from a preset color pair
	// (bright for active, dim for inactive) cycled by color index.
	//--------------------------------------------------------------------------		
	private static void drawCard( Graphics g, int cx, int y, int colorId, boolean active )
	{
		final int W = 176;
		// The card is shorter than the row by a quarter of the font's row height, which leaves a
		// gap between cards.
		final int H = rowHeight - ( Renderer.metrics[fontIndex] >> 2 );
		final int R = 6;

		final int top = y - ( H >> 1 );

		// The color index wraps at 7 pairs, so an eighth row reuses the first colors.
		final int colorIdx = colorId % colorPairs.length;
		
		g.setColor( active ? 0x555555 : 0x333333 );
		g.fillRoundRect( cx - ( W >> 1 ), top, W, H, R, R );
		
		int cardCol;
		
		if ( active )
		{
			cardCol = colorPairs[colorIdx][0];
		}
		else 
			cardCol = colorPairs[colorIdx][1];
		
		g.setColor( cardCol );
		
		int inset = 3;
		
		g.drawRoundRect( cx - ( W >> 1 ) + inset, top + inset + ( -1 ), W - ( inset << 1 ), H - ( inset << 1 ) + 1, R, R );
		
	}

	//--------------------------------------------------------------------------
	// Draws a pulsing arrow panel centered at (cx, cy): a shaded triangle of
	// lines stepping in the given direction, then a gray square with an
	// accent-colored border.
	//--------------------------------------------------------------------------
	public static void drawPanel( Graphics g, int cx, int cy, int size, int dir )
	{
		final int half     = size >> 1;
		// The shade is a triangle wave from 0 up to 16 and back over 32 frames.
		final int shade    = ( ( GameLoop.frameNumber % 32 ) > 16 ) ? ( 32 - ( GameLoop.frameNumber % 32 ) ) : ( GameLoop.frameNumber % 32 );
		final int innerSz  = size / 3;
		final int borderSz = innerSz - ( innerSz / 3 );
		
		if ( dir < 2 )
		{
			for ( int i = 0; i < half; i++ )
			{
				// The gray level falls by 2 per line, from at most 100 down to about
				// 100-2*(half+16). A large size would go negative.
				final int v = 100 - ( ( i + shade ) << 1 );
				
				g.setColor( v, v, v );
				g.fillRect( cx + ( directions[dir] * i ), ( cy - half ) + i, 1, size - ( i << 1 ) );
			}
		}
		else
		{
			for ( int i = 0; i < half; i++ )
			{
				final int v = 100 - ( ( i + shade ) << 1 );
				
				g.setColor( v, v, v );
				g.fillRect( ( cx - half ) + i, cy + ( directions[dir] * i ), size - ( i << 1 ), 1 );
			}
		}

		g.setColor( 0x646464 );
		g.fillRect( cx - ( innerSz >> 1 ), cy - ( innerSz >> 1 ), innerSz, innerSz );
	
		// dir also indexes colorPairs, so each direction has a fixed accent color. Only indices 0
		// to 3 pair with directions.
		g.setColor ( colorPairs[dir][0] );
		g.drawRect( cx - ( borderSz >> 1 ), cy - ( borderSz >> 1 ), borderSz, borderSz );
		
	}

	public static void setSelection( int index, int value )
	{
		// The value is not checked against the option's length, and an out-of-range value throws
		// when painted.
		selections[index] = (byte)value;
	}

}
