/*
 * Routes clicks, long clicks, list-item clicks and popup dismissal for an ActivityChooserView,
 * reading and writing that view's fields directly. A click on the default button launches the
 * adapter's default activity. A long click on that button, or a click on the expand button, opens
 * the popup and sets selectingDefault to say whether the next pick records a default or launches.
 * Item clicks then act on that flag, and dismissal notifies the view's listener and its provider.
 */
package com.mivorio.dev232445.app294309;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ChooserClickListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener
{
    final ActivityChooserView chooserView;

    ChooserClickListener(final ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final void onClick(final View view) {
        // The default ResolveInfo is mapped back to its index in the data model, and that index
        // builds the intent; the popup is dismissed before anything is launched.
        if (view == this.chooserView.defaultActivityButton) {
            this.chooserView.dismissPopup();
            final ResolveInfo defaultActivity = this.chooserView.adapter.getDefaultActivity();
            final int index = this.chooserView.adapter.getDataModel().getActivityIndex(defaultActivity);
            final Intent intent = this.chooserView.adapter.getDataModel().createChooseIntent(index);
            // A null intent means nothing is started.
            if (intent != null) {
                this.chooserView.context.startActivity(intent);
            }
            return;
        }
        if (view == this.chooserView.expandButton) {
            // Clearing selectingDefault makes a later item click launch the chosen activity rather
            // than record it.
            this.chooserView.selectingDefault = false;
            this.chooserView.showPopup(this.chooserView.initialActivityCount);
            return;
        }
        // Only the two buttons are expected here; any other view throws.
        throw new IllegalArgumentException();
    }

    @Override
    public final void onDismiss() {
        if (this.chooserView.dismissListener != null) {
            this.chooserView.dismissListener.onDismiss();
        }
        // The provider is told its sub-UI is no longer visible.
        if (this.chooserView.provider != null) {
            this.chooserView.provider.subUiVisibilityChanged(false);
        }
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
        // View type 0 is an activity row and type 1 expands the popup; any other type throws.
        switch (((ActivityChooserAdapter)adapterView.getAdapter()).getItemViewType(position)) {
            default: {
                throw new IllegalArgumentException();
            }
            case 0: {
                this.chooserView.dismissPopup();
                // In default-selection mode the click only records the choice, and position 0 is
                // never recorded.
                if (this.chooserView.selectingDefault) {
                    if (position > 0) {
                        this.chooserView.adapter.getDataModel().recordSelection(position);
                    }
                    return;
                }
                // When the default activity is hidden from the list, row 0 holds data-model index
                // 1, so the position is shifted up by one; for example row 2 launches index 3.
                if (!this.chooserView.adapter.isShowDefaultActivity()) {
                    ++position;
                }
                final Intent intent = this.chooserView.adapter.getDataModel().createChooseIntent(position);
                if (intent != null) {
                    this.chooserView.context.startActivity(intent);
                }
                return;
            }
            case 1: {
                // The popup is reopened with Integer.MAX_VALUE as its count, so no limit applies.
                this.chooserView.showPopup(Integer.MAX_VALUE);
            }
        }
    }

    @Override
    public final boolean onLongClick(final View view) {
        if (view == this.chooserView.defaultActivityButton) {
            // With an empty adapter the long click is still consumed, but no popup opens.
            if (this.chooserView.adapter.getCount() > 0) {
                this.chooserView.selectingDefault = true;
                this.chooserView.showPopup(this.chooserView.initialActivityCount);
            }
            return true;
        }
        throw new IllegalArgumentException();
    }
}
