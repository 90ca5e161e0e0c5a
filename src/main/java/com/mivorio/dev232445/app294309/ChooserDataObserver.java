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
        // The base handler runs first, then access$2800 reacts to the data change.
        super.onChanged();
        ActivityChooserView.access$2800(this.chooserView);
    }
}
