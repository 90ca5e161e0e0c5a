/*
 * Builds ordinal-indexed lookup tables that map LoadState and RepeatMode constants to the case
 * numbers 1 to 3. Each table is sized to its enum's value count, and any entry that is not
 * assigned stays 0.
 */
package com.mivorio.dev232445.app294309;

// Ordinal lookup tables for switches over ErrorState and RepeatMode.
final class ErrorStateSwitchMap
{
    static final int[] errorStates;
    static final int[] repeatModes;
    
    static {
        errorStates = new int[LoadState.values().length];
        // Each assignment swallows NoSuchFieldError, so a constant missing at runtime leaves its
        // slot at 0 instead of failing class initialization; for example, the ERROR_LOADING slot
        // holds 2.
        try {
            ErrorStateSwitchMap.errorStates[LoadState.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ErrorStateSwitchMap.errorStates[LoadState.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            ErrorStateSwitchMap.errorStates[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        repeatModes = new int[RepeatMode.values().length];
        try {
            ErrorStateSwitchMap.repeatModes[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
        try {
            ErrorStateSwitchMap.repeatModes[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError5) {}
        try {
            ErrorStateSwitchMap.repeatModes[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError6) {}
    }
}
