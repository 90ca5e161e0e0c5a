/*
 * Completes a cached-file deletion for one key. On success, the service's cache gets a false flag
 * and READY state, and the deletion is broadcast with the path. On failure, an error naming the
 * quoted path is broadcast instead.
 */
package com.mivorio.dev232445.app294309;

final class DeleteCallback implements FileDeleteListener {
    final AudioCacheService service;
    final String key;
    final String path;

    DeleteCallback(final AudioCacheService serviceIn, final String keyIn, final String pathIn) {
        super();
        service = serviceIn;
        key = keyIn;
        path = pathIn;
    }

    @Override
    public void onFileDeleted(final boolean deleted) {
        if (deleted) {
            service.cache.putBoolean(key, false);
            service.cache.putState(key, CacheState.READY);
            service.broadcastDeleted(key, path);
        } else {
            final String message = new StringBuilder("Unable to delete file: '").append(path)
                    .append("'").toString();
            service.broadcastErrorMessage(key, message);
        }
    }
}
