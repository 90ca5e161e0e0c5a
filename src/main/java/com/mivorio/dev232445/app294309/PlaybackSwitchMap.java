/*
 * Lookup tables that turn LoadState and RepeatMode constants into small case numbers, indexed by
 * each constant's ordinal. ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1, 2 and 3; OFF,
 * ONE_TRACK and ALL_TRACKS likewise map to 1, 2 and 3. Every other ordinal stays 0.
 */
package com.mivorio.dev232445.app294309;

final class PlaybackSwitchMap {
    /**
     * The array is sized from LoadState.values(), so every LoadState ordinal is a valid index.
     */
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError = new int[LoadState.values().length];
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;

    static {
        // Each NoSuchFieldError is swallowed, so a missing constant only leaves its slot at 0
        // while the remaining entries are still filled.
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e6) {
        }
    }
}
