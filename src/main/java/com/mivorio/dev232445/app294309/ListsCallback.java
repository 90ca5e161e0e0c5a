/*
 * Single-method callback that is handed two lists when items change.
 */
package com.mivorio.dev232445.app294309;

import java.util.List;

public interface ListsCallback {
    void onItemsChanged(final List first, final List second);
}
