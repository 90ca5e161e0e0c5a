package com.mivorio.dev232445.app294309;

import android.database.DataSetObserver;

final class ChooserDataObserver
extends DataSetObserver {
    final ActivityChooserView chooserView;

    ChooserDataObserver(ActivityChooserView activityChooserView) {
        this.chooserView = activityChooserView;
    }

    @Override
    public final void onChanged() {
        // The base handler runs first, then updateLayout reacts to the data change.
        super.onChanged();
        this.chooserView.updateLayout();
    }
}
