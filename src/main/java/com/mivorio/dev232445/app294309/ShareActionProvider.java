package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider {

	final Context mContext;

	/**
	 * At most this many share targets appear directly in the submenu. Any others are reached
	 * through the "see all" entry.
	 */
	private int mMaxDisplayed = 4;

	private BooleanCheck mHistoryChangeListener;

	/**
	 * Every model lookup passes this name, so setHistoryFileName changes the model used by all
	 * later calls.
	 */
	String historyFileName = "share_history.xml";

	/**
	 * Listener for the event of selecting a shared activity.
	 */
	private final ShareMenuItemClickListener mOnItemClickListener = new ShareMenuItemClickListener(this, (byte) 0);

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            Context for accessing resources.
	 */
	public ShareActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		// Create the view and set its data model.

		IntentChooserModel dataModel =
				IntentChooserModel.getInstance(mContext, historyFileName);
		ActivityChooserView activityChooserView = new ActivityChooserView(mContext);
		activityChooserView.setDataModel(dataModel);

		// Lookup and set the expand action icon.
		TypedValue outTypedValue = new TypedValue();
		// The current theme must define actionModeShareDrawable, or resourceId gives no usable
		// drawable.
		mContext.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
		Drawable drawable = mContext.getResources().getDrawable(outTypedValue.resourceId);
		activityChooserView.setExpandDrawable(drawable);

		activityChooserView.setProvider(this);
		activityChooserView.prepareButtons();

		activityChooserView.updateLayout();

		return activityChooserView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Clear the menu before repopulating it.
		subMenu.clear();

		IntentChooserModel dataModel =
				IntentChooserModel.getInstance(mContext, historyFileName);
		PackageManager packageManager = mContext.getPackageManager();

		final int expandedActivityCount = dataModel.getActivityCount();
		// Example: with 6 activities and a maximum of 4, items 0–3 are added directly and a "see
		// all" submenu with id and order 4 holds all six.
		final int collapsedActivityCount = Math.min(expandedActivityCount, mMaxDisplayed);

		// Populate the sub-menu with a sub set of the activities.
		for (int i = 0; i < collapsedActivityCount; i++) {
			ResolveInfo activity = dataModel.getActivity(i);
			subMenu.add(0, i, i, activity.loadLabel(packageManager))
			.setIcon(activity.loadIcon(packageManager))
			.setOnMenuItemClickListener(mOnItemClickListener);
		}

		if (collapsedActivityCount < expandedActivityCount) {
			// Add a sub-menu for showing all activities as a list item.
			SubMenu expandedSubMenu = subMenu.addSubMenu(0, collapsedActivityCount,
					collapsedActivityCount,
					mContext.getString(R.string.abs__activity_chooser_view_see_all));
			// The expanded list repeats every activity, including those already shown above it.
			for (int i = 0; i < expandedActivityCount; i++) {
				ResolveInfo activity = dataModel.getActivity(i);
				expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
				.setIcon(activity.loadIcon(packageManager))
				.setOnMenuItemClickListener(mOnItemClickListener);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasSubMenu() {
		return true;
	}

	/**
	 * The intent goes to the model for the current history file name, so set the file name first.
	 */
	public final void setIntent(final Intent intent) {
		final IntentChooserModel dataModel =
				IntentChooserModel.getInstance(mContext, historyFileName);
		dataModel.setIntent(intent);
	}

	public final void setHistoryFileName(final String fileName) {
		// Remember the history file name and, when an observer is set,
		// register the history change listener on its model.
		historyFileName = fileName;
		// The listener is registered only if historyObserver is already set, so assign it before
		// calling this. A single listener instance is reused across calls.
		if (historyObserver != null) {
			if (mHistoryChangeListener == null) {
				mHistoryChangeListener = new HistoryChangeHandler(this, (byte) 0);
			}
			final IntentChooserModel dataModel =
					IntentChooserModel.getInstance(mContext, historyFileName);
			dataModel.setListener(mHistoryChangeListener);
		}
	}

	/**
	 * When set, the history change listener is registered on the model.
	 */
	BooleanCheck historyObserver;

}
