/*
 * Holds four ordinal-indexed lookup tables with the same numbering as PlaybackSwitchMaps. Each
 * listed enum constant maps to a case number counting up from 1, and any constant not stored keeps
 * the array default 0.
 */
package com.mivoro.KicauTengkekButo;

// Ordinal lookup tables for switches over the player enums
final class PlaybackSwitchMaps2 {

	static final int[] playOrder = new int[PlaylistMode.values().length];
	static final int[] playlistStatus;
	static final int[] playerState;
	static final int[] repeatMode;

	static {
		// A NoSuchFieldError from one constant is caught locally, so only that slot stays 0.
		try {
			playOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		playlistStatus = new int[PlaylistStatus.values().length];
		try {
			playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		playerState = new int[PlayerState.values().length];
		try {
			playerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			playerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			playerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		// Trace: RepeatMode.ONE_TRACK gives its ordinal as the index and that slot holds 2, so a
		// switch on repeatMode[mode.ordinal()] reaches case 2.
		repeatMode = new int[RepeatMode.values().length];
		try {
			repeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}

}
