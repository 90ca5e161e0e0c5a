/*
 * Text fields start as empty strings and tags as an empty list; the byte constructor only forwards
 * and keeps the owner reference.
 */
package com.mivorio.dev232445.app294309;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the text fields and tags of one item.
 */
final class ItemData {

    final ItemDataOwner owner;
    String id;
    String url;
    String title;
    String artist;
    List tags;

    private ItemData(final ItemDataOwner ownerIn) {
        super();
        owner = ownerIn;

        id = "";
        url = "";
        title = "";
        artist = "";
        tags = new ArrayList();

    }

    ItemData(final ItemDataOwner ownerIn, final byte ignored) {
        this(ownerIn);
    }
}
