/*
 * Builds lookup tables that map enum ordinals to small case numbers, one indexed by LoadState and
 * one by RepeatMode, filled once when the class loads. Each entry is set in its own try block. A
 * constant missing at run time raises NoSuchFieldError, which leaves only that slot at 0 while the
 * rest are still filled.
 */
package com.mivorio.dev232445.app294309;

final class EnumSwitchMaps7
{
    /**
     * This table is sized by LoadState.values().length. Slots for ERROR_SAVING, ERROR_LOADING and
     * ERROR_EXPANDING get 1, 2 and 3; every other slot keeps the default 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError = new int[LoadState.values().length];
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;
    
    static {
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        // This table is created inside the static block, after the LoadState entries, with one
        // slot per RepeatMode constant.
        $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
