/*
 * Keeps the chooser's open popup in step with the view on each global layout pass: the popup is
 * dismissed once the view is no longer shown, otherwise it is shown again.
 */
package com.mivorio.dev232445.app294309;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener
implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView chooserView;

    ChooserLayoutListener(ActivityChooserView view) {
        chooserView = view;
    }

    @Override
    public final void onGlobalLayout() {
        if (chooserView.isShowingPopup()) {
            if (!chooserView.isShown()) {
                chooserView.getListPopupWindow().dismiss();
            } else {
                chooserView.getListPopupWindow().show();
                // The provider is told its sub-UI is visible only when one is set.
                if (chooserView.provider != null) {
                    chooserView.provider.subUiVisibilityChanged(true);
                }
            }
        }
    }
}
