/*
 * Each table maps an enum constant's ordinal to a case number. The three LoadState error values
 * map to 1 to 3, and RepeatMode OFF, ONE_TRACK and ALL_TRACKS also map to 1 to 3. Every other
 * ordinal stays 0. Each table is sized from values().length when the class loads.
 */
package com.mivorio.dev232445.app294309;

// Ordinal lookup tables for switch statements over LoadState and RepeatMode.
final class EnumSwitchMaps3 {

    static final int $SwitchMap$com$mivorio$dev232445$app294309$LoadState[] = new int[LoadState.values().length];
    static final int $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[];

    static
    {
        try
        {
            // Each entry has its own try block. A constant that is missing from the enum at run
            // time throws NoSuchFieldError, which only leaves that slot at 0 rather than failing
            // class initialization.
            $SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev232445$app294309$LoadState[LoadState.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError e) { }
        // The RepeatMode table is allocated inside the static block, after the LoadState entries
        // are filled in.
        $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev232445$app294309$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError e) { }
    }
}
