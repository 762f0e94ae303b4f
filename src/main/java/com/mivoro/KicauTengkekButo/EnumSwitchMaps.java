/*
 * Holds lookup tables that turn an enum constant's ordinal into a fixed case number, so a switch
 * can branch on the number. Each table is sized by its enum's constant count at class load and
 * filled once in the static initializer. Entries start at zero and get 1, 2, 3 in the listed
 * order. Each assignment is wrapped so that a NoSuchFieldError, raised when that constant is
 * absent at run time, leaves its entry at zero instead of failing class loading.
 */
package com.mivoro.KicauTengkekButo;

final class EnumSwitchMaps {
	
	/**
	 * Although its name says PlayOrder, this table is sized and indexed by PlaylistMode:
	 * SEQUENTIAL maps to 1 and SHUFFLE to 2.
	 */
	static final int $SwitchMap$com$mivoro$KicauTengkekButo$PlayOrder[] = new int[PlaylistMode
		.values().length];
	static final int $SwitchMap$com$mivoro$KicauTengkekButo$PlaylistStatus[];
	static final int $SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[];
	static final int $SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[];
	static {
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayOrder[PlaylistMode.SEQUENTIAL
				.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayOrder[PlaylistMode.SHUFFLE
				.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistStatus = new int[PlaylistStatus
			.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistStatus[PlaylistStatus.ERROR_SAVING
				.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistStatus[PlaylistStatus.ERROR_LOADING
				.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING
				.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		// Example: looking up PlayerState.Paused by its ordinal gives 4, while a constant not
		// listed here gives 0.
		$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState = new int[PlayerState
			.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Preparing
				.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Stopped
				.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Playing
				.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$PlayerState[PlayerState.Paused
				.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode = new int[RepeatMode
			.values().length];
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.OFF
				.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.ONE_TRACK
				.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$mivoro$KicauTengkekButo$RepeatMode[RepeatMode.ALL_TRACKS
				.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
	}
}
