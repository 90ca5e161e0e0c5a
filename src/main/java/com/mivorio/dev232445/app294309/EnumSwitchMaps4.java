/*
 * Maps each listed enum constant's ordinal to a case number from 1 to 3 that switch statements
 * branch on. Ordinals that are not listed keep the array default of 0.
 */
package com.mivorio.dev232445.app294309;

// Ordinal lookup tables for switches over PlaylistError and RepeatMode.
final class EnumSwitchMaps4 {
    /**
     * This table is sized and indexed by LoadState's constants, three of which get case numbers 1,
     * 2 and 3.
     */
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError = new int[LoadState.values().length];
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;

    static {
        // Each entry sits in its own try, so a constant missing at run time throws
        // NoSuchFieldError only for that entry and the rest of the table is still filled.
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$PlaylistError[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError ignored) {}
        $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError ignored) {}
    }
}
