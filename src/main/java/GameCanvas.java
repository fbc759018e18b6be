import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
	public static GameCanvas instance = null;
	public static boolean vibrationEnabled = true;
	public static boolean vibrationSupported = false;
	
	//--------------------------------------------------------------------------
	// Keyboard state bitmask - each bit corresponds to a key.
	//
	// Bits 0-4: up, down, left, right, fire (set by gameAction).
	// Bits 5-6: soft keys, bit 7: '#', bit 8: '*'.
	// Bits 9-18: number keys 0-9.
	//--------------------------------------------------------------------------
	public static int keyState;	
	
	public static boolean isPointerPressed()
	{		
		// No pointer press is ever reported.
		return false;
	}

	//--------------------------------------------------------------------------
	public static Image shadingImage;
	public static int  shadingHeight;
	/**
	 * A fixed seed makes the random sequence the same on every run.
	 */
	public static Random random = new Random( 0 );
	
	public static int nextRandom( int max )
	{
		// Math.abs is applied after the modulo, so the result lies in 0..max-1. A max of 0 throws.
		return Math.abs( random.nextInt() % max );
	}

	public static int nextRandomSigned( int max )
	{
		if ( max < 0 )
		{
			// A negative max gives a signed result in -(|max|-1)..|max|-1.
			return random.nextInt() % -max;
		}
		
		// Math.abs(Integer.MIN_VALUE) stays negative, so this branch can still return a negative
		// value.
		return Math.abs( random.nextInt() ) % max;
	}
	//--------------------------------------------------------------------------
	
	//--------------------------------------------------------------------------
	// Opens the canvas in fullscreen mode and optionally loads the shading image. 
	//--------------------------------------------------------------------------	
	public GameCanvas()
	{
		instance = this;
		// FullCanvas is already full screen, and this call is harmless.
		setFullScreenMode( true );
		
		try
		{
			// If the shading image is missing, shadingImage stays null and shadingHeight stays 0.
			shadingImage = Image.createImage("/Shading.png");
			shadingHeight = shadingImage.getHeight();
		}
		catch ( Exception e ){}
	}

	//--------------------------------------------------------------------------
	// Renders the current frame and delegates to GameLoop.paint() for the
	// actual drawing. Any exception aborts the frame rather than crashing.
	//--------------------------------------------------------------------------	
	public final void paint( Graphics g )
	{
		try
		{
			Renderer.beginFrame( g );
			try {
				  GameLoop.paint( g );
			}
			catch ( Exception e )
			{
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	//--------------------------------------------------------------------------
	// Clears all key bits.
	//--------------------------------------------------------------------------
	public static void clearKeys()
	{
		keyState = 0;
	}

	//--------------------------------------------------------------------------
	// Maps raw keyCode and/or gameAction to a bit in keyState. Handles the
	// full keypad (0-9 -> bits 9-18) plus soft keys, *, # and the
	// directional/fire gameActions. Number keys take priority.
	//--------------------------------------------------------------------------
	public final void keyPressed( int keyCode )
	{
		int gameAction = 0;
		
		try												
		{																				
		    // Some devices throw from getGameAction for unmapped codes, in which case gameAction
		    // stays 0.
		    gameAction = getGameAction( keyCode );		
		}																									
		catch ( Exception e ){}												
		
		// The number keys are checked before gameAction, so keys like 2 or 8 set their number bit
		// rather than a direction bit.
		if      ( keyCode == 48 ) keyState |= 0x00200;  // Numpad 0 (9)
		else if ( keyCode == 49 ) keyState |= 0x00400;  // Numpad 1 (10)
		else if ( keyCode == 50 ) keyState |= 0x00800;  // Numpad 2 (11)
		else if ( keyCode == 51 ) keyState |= 0x01000;  // Numpad 3 (12)
		else if ( keyCode == 52 ) keyState |= 0x02000;  // Numpad 4 (13)
		else if ( keyCode == 53 ) keyState |= 0x04000;  // Numpad 5 (14)
		else if ( keyCode == 54 ) keyState |= 0x08000;  // Numpad 6 (15)
		else if ( keyCode == 55 ) keyState |= 0x10000;  // Numpad 7 (16)
		else if ( keyCode == 56 ) keyState |= 0x20000;  // Numpad 8 (17)
		else if ( keyCode == 57 ) keyState |= 0x40000;  // Numpad 9 (18)
		
		else if ( gameAction == 1 ) keyState |= 0x1;	// Up (bit 0)
		else if ( keyCode == -6   ) keyState |= 0x20;	// Soft key 1 (bit 5)
		else if ( keyCode == -7   ) keyState |= 0x40;	// Soft key 2 (bit 6)
		else if ( keyCode == 35   ) keyState |= 0x80;	// '#' (bit 7)
		else if ( keyCode == 42   ) keyState |= 0x100;	// '*' (bit 8)
		else if ( gameAction == 6 ) keyState |= 0x2;	// Down (bit 1)
		else if ( gameAction == 2 ) keyState |= 0x4;	// Left (bit 2)
		else if ( gameAction == 5 ) keyState |= 0x8;	// Right (bit 3)
		else if ( gameAction == 8 && keyCode != -10 ) keyState |= 0x10;  // Fire (bit 4), not for key code -10
	}	
	
	//--------------------------------------------------------------------------
	// Clears the keyState bit for the released key based on keyCode/gameAction.
	//--------------------------------------------------------------------------
	public final void keyReleased( int keyCode )
	{
		int gameAction = 0;
		
		try
		{
		    // Guarded as in keyPressed, so a device that throws for unmapped codes still clears the bit.
		    gameAction = getGameAction( keyCode );
		}
		catch ( Exception e ){}

		if      ( keyCode == 48 ) keyState &= ~0x00200; // Numpad 0 (9)
		else if ( keyCode == 49 ) keyState &= ~0x00400; // Numpad 1 (10)
		else if ( keyCode == 50 ) keyState &= ~0x00800; // Numpad 2 (11)
		else if ( keyCode == 51 ) keyState &= ~0x01000; // Numpad 3 (12)
		else if ( keyCode == 52 ) keyState &= ~0x02000; // Numpad 4 (13)
		else if ( keyCode == 53 ) keyState &= ~0x04000; // Numpad 5 (14)
		else if ( keyCode == 54 ) keyState &= ~0x08000; // Numpad 6 (15)
		else if ( keyCode == 55 ) keyState &= ~0x10000; // Numpad 7 (16)
		else if ( keyCode == 56 ) keyState &= ~0x20000; // Numpad 8 (17)
		else if ( keyCode == 57 ) keyState &= ~0x40000; // Numpad 9 (18)
		else if ( keyCode == -6   ) keyState &= ~0x20;	// Soft key 1 (bit 5)
		else if ( keyCode == -7   ) keyState &= ~0x40;	// Soft key 2 (bit 6)
		else if ( keyCode == 35   ) keyState &= ~0x80;	// '#' (bit 7)
		else if ( keyCode == 42   ) keyState &= ~0x100;	// '*' (bit 8)
		else if ( gameAction == 1   ) keyState &= ~0x1;	// Up (bit 0)
		else if ( gameAction == 6   ) keyState &= ~0x2;	// Down (bit 1)
		else if ( gameAction == 2   ) keyState &= ~0x4;	// Left (bit 2)
		else if ( gameAction == 5   ) keyState &= ~0x8;	// Right (bit 3)
		else if ( gameAction == 8 && keyCode != -10 ) keyState &= ~0x10;	// Fire (bit 4), not for key code -10
	}
	
	//--------------------------------------------------------------------------
	// Tests whether a key is currently logically pressed (bit set in keyState).
	// Optionally clears it when remove is true (consumes the input).
	//--------------------------------------------------------------------------	
	public static boolean consumeKey( byte keyId, boolean remove )
	{
		boolean result = false;
		
		// A bit stays set until it is consumed or the key is released. Holding a key therefore
		// fires once per consume, not once per frame.
		if ( ( ( result = ( ( keyState & ( 1 << keyId ) ) != 0 ) ) ) && remove )
		{
			// XOR clears the bit here because it was just tested as set.
			keyState ^= ( 1 << keyId ); //remove it
		}
		
		return result;
	}
	
	//--------------------------------------------------------------------------
	// Handles hide notification to suspend the active game state.
	//--------------------------------------------------------------------------
	public final void hideNotify()
	{
		GameLoop.pauseGame();
	}
	
	//--------------------------------------------------------------------------
	// Handles show notification to resume the active game state.
	//--------------------------------------------------------------------------
	public final void showNotify()
	{
		GameLoop.resumeGame();
		// Keys are cleared after resuming so that presses made while hidden do not act.
		clearKeys();
	}
	
	//--------------------------------------------------------------------------
	// Probes whether the device supports vibration.
	//--------------------------------------------------------------------------
	public static void probeVibration()
	{
		if ( !vibrationSupported )
		{
			try
			{				
				// The support flag turns true only if startVibra returns without throwing. Once
				// set, the probe is skipped afterward.
				vibrationSupported = false;
			    DeviceControl.startVibra( 1, 1 );			    
			    vibrationSupported = true; 
			    DeviceControl.stopVibra();
			}
			catch( Exception e )
			{						
			}
		}
	}
	
	public static void vibrateFor( int ms )
	{
		try 
		{
			if ( vibrationSupported && vibrationEnabled )
			{			
				// Intensity 50 is used. Nothing happens until probeVibration() has found support.
				DeviceControl.startVibra( 50, ms );
			}
		}
		catch ( Exception e ){}
	}
}
