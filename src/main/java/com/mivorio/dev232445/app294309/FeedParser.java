/*
 * Contract for turning feed bytes into a FeedResult, with entries, readiness and reset exposed
 * separately.
 */
package com.mivorio.dev232445.app294309;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface FeedParser {
    FeedResult parseFeed(ByteArrayInputStream input, String url, String title, String description, StreamSource source, String extra);

    List getEntries();

    boolean isReady();

    void reset();
}
