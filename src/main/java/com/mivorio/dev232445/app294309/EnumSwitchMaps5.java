/*
 * Builds two lookup tables that map the ordinals of LoadState and RepeatMode constants to the case
 * numbers 1 to 3. Each table is sized to its enum's full value count, so any constant not listed
 * keeps the default 0. Each assignment sits in its own try block, so a NoSuchFieldError for one
 * constant leaves only that slot at 0 and does not stop class initialization.
 */
package com.mivorio.dev232445.app294309;

final class EnumSwitchMaps5
{
   static final int[] storageErrorSwitchMap;
   static final int[] repeatModeSwitchMap;

   static
   {
      // Sizing by values().length makes every ordinal a valid index; for example, ERROR_LOADING
      // maps to 2.
      storageErrorSwitchMap = new int[LoadState.values().length];
      try
      {
         storageErrorSwitchMap[LoadState.ERROR_SAVING.ordinal()] = 1;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }
      try
      {
         storageErrorSwitchMap[LoadState.ERROR_LOADING.ordinal()] = 2;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }
      try
      {
         storageErrorSwitchMap[LoadState.ERROR_EXPANDING.ordinal()] = 3;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }

      repeatModeSwitchMap = new int[RepeatMode.values().length];
      try
      {
         repeatModeSwitchMap[RepeatMode.OFF.ordinal()] = 1;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }
      try
      {
         repeatModeSwitchMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }
      try
      {
         repeatModeSwitchMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      }
      catch (NoSuchFieldError e)
      {
         // Intended to be blank
      }
   }
}
