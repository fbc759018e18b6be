/*
 * Stand-in for the Nokia UI API's device control, which no package registry serves. The phone's
 * vibrator is a device the emulator does not have: the calls return normally and do nothing, so
 * the game finds vibration supported and its settings can be used.
 */
package com.nokia.mid.ui;

public final class DeviceControl
{
	private DeviceControl()
	{
	}

	public static void startVibra( int frequency, long duration )
	{
	}

	public static void stopVibra()
	{
	}
}
