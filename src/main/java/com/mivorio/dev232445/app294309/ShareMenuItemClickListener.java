/*
 * Starts the share target picked in a submenu. It gets the chooser model for the provider's
 * context and history file name, has the model build the launch intent from the item id, and
 * starts that intent from the provider's context.
 */
package com.mivorio.dev232445.app294309;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shares with the target of a share submenu item: the item id is the target's index in the
 * data model, which records the choice in the share history.
 */
final class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    final ShareActionProvider provider;

    private ShareMenuItemClickListener(final ShareActionProvider provider) {
        this.provider = provider;
    }

    ShareMenuItemClickListener(final ShareActionProvider provider, final byte ignored) {
        this(provider);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final IntentChooserModel dataModel =
                IntentChooserModel.getInstance(provider.mContext, provider.historyFileName);
        final Intent launchIntent = dataModel.createChooseIntent(item.getItemId());
        // When the model gives no intent, nothing starts, but returning true still tells the menu
        // the click was handled.
        if (launchIntent != null) {
            provider.mContext.startActivity(launchIntent);
        }
        return true;
    }
}
