package com.mivoro.KicauTengkekButo;

/**
 * State of the AudioService player, sent by name with its STATE_CHANGED broadcast.
 */
public enum PlayerState
{
	/**
	 * Sent by name, so renaming a constant changes what receivers get.
	 */
	Preparing,
	Playing,
	Paused,
	Stopped
}
