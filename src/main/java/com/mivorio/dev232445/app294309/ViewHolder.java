/*
 * Caches a row's child views, found once by PlaylistAdapter and kept as its tag; any may be null.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    TextView title;
    TextView description;
    ImageView playMarker;
    TextView date;
    TextView status;
}
