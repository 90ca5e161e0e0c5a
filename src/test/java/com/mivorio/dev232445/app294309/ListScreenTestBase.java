/*
 * Holds the fixture that list-screen tests share: the constructor takes the podcast number and the
 * ScreenServices rule, and openList opens that podcast's list screen and then fills audio and
 * cache with the services it bound. Until openList has run, both fields stay null.
 */
package com.mivorio.dev232445.app294309;

import android.app.Application;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/**
 * What the test of a podcast family's screens holds: the podcast it is run for, the
 * ScreenServices rule (the stand-in host and the real services around each test), and the
 * AudioService and AudioCacheService the list screen is bound to once it is open.
 */
public abstract class ListScreenTestBase {

    /**
     * JUnit only applies a rule held in a public field, and it reads the field from each instance.
     * Here the rule comes in through the constructor rather than being made in place.
     */
    @Rule
    public final ScreenServices services;

    final int number;
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audio;
    AudioCacheService cache;

    ListScreenTestBase(final int number, final ScreenServices services) {
        this.number = number;
        this.services = services;
    }

    /** The podcast's list screen as the launcher opens it, with audio and cache the services it is bound to. */
    SherlockListActivity openList() throws Exception {
        final SherlockListActivity list = services.openList(number);
        audio = services.bound(AudioService.class);
        cache = services.bound(AudioCacheService.class);
        return list;
    }
}
