/*
 * Holds two static lookup tables that turn an enum constant's ordinal into a case number from 1 to
 * 3, so a switch can branch on an int; each array is sized by its enum's values() length and
 * filled once in the static block.
 */
package com.mivorio.dev232445.app294309;

// Ordinal-to-case tables for switches over ErrorType and RepeatMode
final class EnumSwitchMaps2 {
    /**
     * Indexed by LoadState ordinals: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING 3, and
     * any other constant keeps 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$ErrorType = new int[LoadState.values().length];
    static final int[] $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode;

    static {
        // Each assignment has its own NoSuchFieldError catch, so a constant that cannot be
        // resolved leaves only its own entry at 0 and the other entries are still filled.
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
            // OFF gives 1, ONE_TRACK 2 and ALL_TRACKS 3.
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
}
