/*
 * Holds two lookup tables indexed by enum ordinal, one for three LoadState error values and one
 * for the three RepeatMode values, filled once in the static initializer. Values not assigned stay
 * 0. Each NoSuchFieldError is caught, so a constant that is missing at run time leaves only its
 * own slot empty.
 */
package com.mivorio.dev232445.app294309;

// Maps enum ordinals to the case numbers used in switch statements.
final class SwitchMaps {
   static final int[] errorTypeCases = new int[LoadState.values().length];
   static final int[] repeatModeCases;

   static {
      try {
         errorTypeCases[LoadState.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         errorTypeCases[LoadState.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         errorTypeCases[LoadState.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      // This array is sized after the first table is filled, from RepeatMode's constant count,
      // e.g. OFF maps to 1 at whatever ordinal it has.
      repeatModeCases = new int[RepeatMode.values().length];

      try {
         repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
