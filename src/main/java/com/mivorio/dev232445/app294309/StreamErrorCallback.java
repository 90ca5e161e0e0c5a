/*
 * Chooses the response to a stream failure from the stream info. No info gives a generic access
 * error, and status 0 gives an offline-stream error. Any other status gets one retry before the
 * access error is reported.
 */
package com.mivorio.dev232445.app294309;

final class StreamErrorCallback implements StreamInfoCallback {

    final AudioService service;

    StreamErrorCallback(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onStreamInfo(final StreamInfo streamInfoIn) {
        // Build a customized error message if available:
        if (streamInfoIn == null || streamInfoIn == StreamInfo.empty()) {
            service.onPlaybackError(service.getString(R.string.error_accessing_audio_file));
        } else if (streamInfoIn.getStatus() == 0) {
            service.onPlaybackError(service.getString(R.string.shoutcast_stream_offline));
        } else {
            // Before retrying, the player is released and the state set to Stopped, so
            // retryPlayback starts from a released player.
            if (!service.retried) { // only retry once
                service.handler.postDelayed(service.retryRunnable, 100);
                service.player.release();
                service.state = PlaybackState.Stopped;
                service.retryPlayback();
            } else {
                service.onPlaybackError(service.getString(R.string.error_accessing_audio_file));
            }
        }
    }

}
