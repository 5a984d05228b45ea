/*
 * Receives each volume change, with its accompanying bytes, while listening.
 */
package com.velberia.calendar.speechlib.api;

public interface VolumeListener {
	
	void onVolumeChanged(int volume, byte[] data);
	
}
