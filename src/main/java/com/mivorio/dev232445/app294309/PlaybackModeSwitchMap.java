/*
 * Holds two lookup tables, indexed by enum ordinal, that turn enum constants into small case
 * numbers. LoadState ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1, 2 and 3, RepeatMode
 * OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3, and every other constant stays 0.
 */
package com.mivorio.dev232445.app294309;

final class PlaybackModeSwitchMap {

    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$ErrorType = new int[LoadState.values().length];
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;

    static {
        // Each entry has its own catch of NoSuchFieldError, so a constant missing at run time
        // leaves its slot at 0 without stopping the entries after it.
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$ErrorType[LoadState.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$mivorio$dev232445$app294309$ErrorType[LoadState.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$mivorio$dev232445$app294309$ErrorType[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    PlaybackModeSwitchMap() {
    }
}
