/*
 * Lays out the share action's two buttons and drives its popup list of share targets. The adapter
 * is the hub. setDataModel hands it the model. Two observers keep the buttons current: one on the
 * model, registered only while attached, and one on the adapter itself. showPopup sets the
 * adapter's row count, footer and default flags before the popup opens. The popup is built on
 * first use and then reused; opening it adds the layout listener and dismissing it removes it, so
 * the two calls must pair. Measure and layout pass straight through to the single inflated content
 * child.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;

/**
 * The share action's view in the action bar: a button that shares with the default target of
 * the IntentChooserModel (the one ranked first by the share history), and a button that opens
 * a popup list of the other targets. A long press on the default button opens the list to pick
 * another default. ChooserClickListener handles the clicks, ChooserLayoutListener keeps the
 * popup in step with layout, and the two data observers pass model changes to the adapter and
 * adapter changes to updateLayout.
 */
public class ActivityChooserView extends ViewGroup {

    /** View.setActivated, which highlights the default row, exists from Honeycomb on. */
    static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Kept for the string, package manager and resource lookups in updateLayout and
     * prepareButtons.
     */
    final Context context;

    final ActivityChooserAdapter adapter;

    /** Registered on the data model while this view is attached. */
    final DataSetObserver modelDataSetObserver = new ActivityChooserDataObserver(this);

    private final ChooserClickListener clickListener = new ChooserClickListener(this);

    private final ChooserLayoutListener layoutListener = new ChooserLayoutListener(this);

    private final View content;

    final FrameLayout defaultActivityButton;

    private final ImageView defaultActivityButtonImage;

    final FrameLayout expandButton;

    private final ImageView expandButtonImage;

    private final int listPopupMaxWidth;

    private IcsListPopupWindow listPopupWindow;

    ShareActionProvider provider;

    PopupWindow.OnDismissListener dismissListener;

    /** True while the popup is open to pick a new default target. */
    boolean selectingDefault;

    /** Rows the popup shows before its "see all" row. */
    int initialActivityCount = 4;

    public ActivityChooserView(final Context context) {
        super(context);
        this.context = context;

        // Inflating with this view as root adds the layout's views as children; content, found
        // next, is the one child that onMeasure and onLayout size.
        LayoutInflater.from(context).inflate(R.layout.abs__activity_chooser_view, this, true);
        content = findViewById(R.id.abs__activity_chooser_view_content);

        defaultActivityButton = (FrameLayout) findViewById(R.id.abs__default_activity_button);
        // The same listener takes both the click and the long click here, while the expand button
        // below gets only the click.
        defaultActivityButton.setOnClickListener(clickListener);
        defaultActivityButton.setOnLongClickListener(clickListener);
        defaultActivityButtonImage = (ImageView) defaultActivityButton.findViewById(R.id.abs__image);

        expandButton = (FrameLayout) findViewById(R.id.abs__expand_activities_button);
        expandButton.setOnClickListener(clickListener);
        expandButtonImage = (ImageView) expandButton.findViewById(R.id.abs__image);

        adapter = new ActivityChooserAdapter(this, (byte) 0);
        // Registered once and never removed here, since the adapter lives exactly as long as this
        // view.
        adapter.registerDataSetObserver(new ChooserDataObserver(this));

        // Example: a 720 px wide screen gives 360, and with a 560 px dimension the popup may be at
        // most 560 px wide.
        listPopupMaxWidth = Math.max(context.getResources().getDisplayMetrics().widthPixels / 2,
                context.getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
    }

    public void setDataModel(final IntentChooserModel dataModel) {
        adapter.setDataModel(dataModel);
        // A popup open over the old model is closed and reopened so its rows, footer and width are
        // recomputed; it always reopens with initialActivityCount rows, whatever count it showed
        // before.
        if (isShowingPopup()) {
            dismissPopup();
            showPopup(initialActivityCount);
        }
    }

    public void setExpandDrawable(final Drawable drawable) {
        expandButtonImage.setImageDrawable(drawable);
    }

    public void setProvider(final ShareActionProvider provider) {
        this.provider = provider;
    }

    /**
     * Describes the expand button for accessibility; updateLayout describes the default button.
     */
    public void prepareButtons() {
        expandButton.setContentDescription(context.getString(R.string.abs__shareactionprovider_share_with));
    }

    /**
     * Shows the default button with the default target's icon while there is one, and enables
     * the expand button while the list has rows.
     */
    public void updateLayout() {
        // With no rows the expand button cannot be pressed.
        expandButton.setEnabled(adapter.getCount() > 0);
        final ResolveInfo defaultActivity = adapter.getDefaultActivity();
        // Without a default target the button is hidden, and showPopup then lists every target.
        if (defaultActivity != null) {
            final PackageManager packageManager = context.getPackageManager();
            defaultActivityButtonImage.setImageDrawable(defaultActivity.loadIcon(packageManager));
            defaultActivityButton.setContentDescription(context.getString(
                    R.string.abs__shareactionprovider_share_with_application,
                    defaultActivity.loadLabel(packageManager)));
            defaultActivityButton.setVisibility(VISIBLE);
        } else {
            defaultActivityButton.setVisibility(GONE);
        }
    }

    /**
     * Opens the popup list with at most maxActivityCount rows; when more targets exist, the last
     * row is "see all". While the default button is shown and no new default is being picked,
     * the list leaves the default target out.
     */
    void showPopup(final int maxActivityCount) {
        final boolean defaultShown = defaultActivityButton.getVisibility() == VISIBLE;
        // The default target is counted out when its own button already shows it; e.g. 6 targets
        // with the default button visible gives 5 listed.
        final int listed = adapter.getActivityCount() - (defaultShown ? 1 : 0);
        // Integer.MAX_VALUE means show all, so there is no footer. Otherwise one row goes to the
        // footer: with maxActivityCount 4 and 5 listed, 3 targets show and the fourth row is "see
        // all".
        if (maxActivityCount != Integer.MAX_VALUE && listed > maxActivityCount) {
            adapter.setShowFooter(true);
            adapter.setMaxActivityCount(maxActivityCount - 1);
        } else {
            adapter.setShowFooter(false);
            adapter.setMaxActivityCount(maxActivityCount);
        }
        final IcsListPopupWindow popup = getListPopupWindow();
        // An open popup keeps its flags and width; only the count and footer settings above are
        // applied to it.
        if (!popup.isShowing()) {
            if (selectingDefault || !defaultShown) {
                adapter.setDefaultActivityFlags(true, defaultShown);
            } else {
                adapter.setDefaultActivityFlags(false, false);
            }
            // The width is measured from the rows before showing, capped at listPopupMaxWidth.
            popup.setContentWidth(Math.min(adapter.measureContentWidth(), listPopupMaxWidth));
            // Added only when the popup opens and removed in dismissPopup, so one showing never
            // registers the listener twice.
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            popup.show();
            if (provider != null) {
                provider.subUiVisibilityChanged(true);
            }
        }
    }

    void dismissPopup() {
        // The listener is removed only when a popup was actually showing, which keeps the add and
        // remove paired.
        if (isShowingPopup()) {
            getListPopupWindow().dismiss();
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    boolean isShowingPopup() {
        return listPopupWindow != null && listPopupWindow.isShowing();
    }

    IcsListPopupWindow getListPopupWindow() {
        // Created once, then reused: it lists this view's adapter, anchors to this view, and sends
        // item clicks and dismissal to clickListener.
        if (listPopupWindow == null) {
            listPopupWindow = new IcsListPopupWindow(getContext());
            listPopupWindow.setAdapter(adapter);
            listPopupWindow.setAnchorView(this);
            listPopupWindow.setModal(true);
            listPopupWindow.setOnItemClickListener(clickListener);
            listPopupWindow.setOnDismissListener(clickListener);
        }
        return listPopupWindow;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final IntentChooserModel dataModel = adapter.getDataModel();
        // Without a model there is nothing to observe; onDetachedFromWindow makes the same check
        // so registering and unregistering pair.
        if (dataModel != null) {
            dataModel.registerObserver(modelDataSetObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final IntentChooserModel dataModel = adapter.getDataModel();
        if (dataModel != null) {
            dataModel.unregisterObserver(modelDataSetObserver);
        }
        // A popup anchored to a detached view is closed, which also removes the layout listener.
        dismissPopup();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view's size is exactly the content child's measured size, with nothing added.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        // The content fills this view's bounds, given relative to its own origin.
        content.layout(0, 0, right - left, bottom - top);
    }
}
