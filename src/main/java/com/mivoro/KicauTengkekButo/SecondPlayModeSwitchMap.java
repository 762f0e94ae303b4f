/*
 * Builds four lookup tables once at class load, mapping the ordinal of each PlaylistMode,
 * PlaylistStatus, PlayerState and RepeatMode constant to a case number starting at 1 for use in
 * switches. The arrays are sized by values().length, so constants without an entry here read the
 * default 0.
 */
package com.mivoro.KicauTengkekButo;

final class SecondPlayModeSwitchMap {
	/**
	 * Indexed by PlaylistMode ordinal: SEQUENTIAL gives 1, SHUFFLE gives 2.
	 */
	static final int[] $SwitchMap$com$mivoro$KicauTengkekButo$ShuffleMode;
	/**
	 * Indexed by PlaylistStatus ordinal: ERROR_SAVING 1, ERROR_LOADING 2, ERROR_EXPANDING 3, and 0
	 * for anything else.
	 */
	static final int[] $SwitchMap$com$mivoro$KicauTengkekButo$PlaylistError;
	/**
	 * For instance, PlayerState.Preparing leads to 1 and Paused to 4 regardless of their ordinals,
	 * so reordering the enum does not change the case numbers.
	 */
	static final int[] $SwitchMap$com$mivoro$KicauTengkekButo$PlayerState;
	static final int[] $SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode;

	static {
		$SwitchMap$com$mivoro$KicauTengkekButo$ShuffleMode = new int[PlaylistMode.values().length];
		// Separate try blocks mean a NoSuchFieldError for one constant only leaves its slot at 0
		// while the other entries are still written.
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignore) {
			
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignore) {
			
		}
	}
}
