package com.mivorio.dev232445.app294309;

enum AudioFocusState {
     /**
      * we don't have audio focus and can't duck
      */
     NoFocusNoDuck,
     // we don't have audio focus, but can play in quiet mode (at low volume)
     NoFocusCanDuck,
     // we have full audio focus
     Focused
}
