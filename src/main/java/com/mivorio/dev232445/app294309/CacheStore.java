/*
 * Key-based store for cached audio entries. It holds typed string, int and boolean values, a
 * CacheState per key with listeners for state changes, path and location lookups, whole CacheItem
 * reads and the cache directory.
 */
package com.mivorio.dev232445.app294309;

public interface CacheStore {

    boolean contains(String key);

    boolean isLoaded(String key);

    void addListener(CacheStateListener listener);

    CacheState getState(String key);

    String getString(String key);

    int getInt(String key);

    String getPath(String key);

    String getLocation(String key);

    void putInt(String key, int value);

    void putState(String key, CacheState state);

    void putItemWithState(String id, int buffering, CacheState state);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    CacheItem getItem(String key);

    String getDirectory();
}
