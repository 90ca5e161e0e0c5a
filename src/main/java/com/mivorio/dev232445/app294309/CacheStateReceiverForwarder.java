/*
 * Same relay as the service-level forwarder, but reached through a loader receiver: the receiver's
 * service updates first, then its optional listener hears the change.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateReceiverForwarder implements CacheStateListener {

    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    CacheStateReceiverForwarder(final AudioCacheService.AudioCacheLoaderReceiver receiverIn) {
        super();
        receiver = receiverIn;
    }

    @Override
    public void onStateChanged(final String audioId, final CacheState state) {
        receiver.service.onCacheStateChanged(audioId, state);
        if (receiver.service.listener != null) {
            receiver.service.listener.onStateChanged(audioId, state);
        }
    }

}
