/*
 * Maps enum ordinals to case numbers. The LoadState errors for saving, loading and expanding get
 * 1, 2 and 3, and RepeatMode OFF, ONE_TRACK and ALL_TRACKS get 1, 2 and 3. Every other LoadState
 * slot stays 0.
 */
package com.mivorio.dev232445.app294309;

// Switch tables over LoadState and RepeatMode constants.
final class EnumSwitchMap {
	/**
	 * Sized from values() so every ordinal has a slot, even without a case number.
	 */
	static final int[] $SwitchMap$com$mivorio$dev232445$app294309$LoadState = new int[LoadState.values().length];
	static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;
	
	static {
		// Each assignment has its own try, so a constant missing at run time leaves only that slot
		// at 0 and does not stop class initialization.
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_SAVING
					.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_LOADING
					.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
		}
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_EXPANDING
					.ordinal()] = 3;
		} catch (NoSuchFieldError e3) {
		}
		$SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF
					.ordinal()] = 1;
		} catch (NoSuchFieldError e4) {
		}
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK
					.ordinal()] = 2;
		} catch (NoSuchFieldError e5) {
		}
		try {
			$SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS
					.ordinal()] = 3;
		} catch (NoSuchFieldError e6) {
		}
	}
}
