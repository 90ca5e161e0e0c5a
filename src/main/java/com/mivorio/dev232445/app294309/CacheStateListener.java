/*
 * Callback for a cache entry whose state changed, identified by its key.
 */
package com.mivorio.dev232445.app294309;

public interface CacheStateListener {

    void onStateChanged(String key, CacheState state);
}
