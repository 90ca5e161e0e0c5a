/*
 * Supplies list rows for an activity chooser. Each activity row shows a ResolveInfo's icon and
 * label read from an IntentChooserModel, and a single footer row, whose title comes from a string
 * resource, can follow them. The row count is the model's activity count, minus one when the
 * default activity is hidden, capped at maxActivityCount, plus one for the footer. The setters
 * change a flag, the cap or the model and call notifyDataSetChanged. A data model must be set
 * before getCount, getItem or getView run, since they read it without a null check.
 */
package com.mivorio.dev232445.app294309;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter {
	private static final int ITEM_VIEW_TYPE_ACTIVITY = 0;
	private static final int ITEM_VIEW_TYPE_FOOTER = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 3;
	
	/**
	 * Upper bound on activity rows, not counting the footer; measureContentWidth raises it to
	 * Integer.MAX_VALUE for the duration of the measurement.
	 */
	private int maxActivityCount = 4;
	private boolean showDefaultActivity = true;
	private boolean highlightDefaultActivity;
	private boolean showFooter;
	private IntentChooserModel dataModel;
	
	final ActivityChooserView chooserView;

	private ActivityChooserAdapter(final ActivityChooserView view) {
		super();
		chooserView = view;
	}
	
	ActivityChooserAdapter(final ActivityChooserView view, final byte unused) {
		this(view);
	}
	
	public final int measureContentWidth() {
		// Measure every item, ignoring the current limit
		final int oldMaxActivityCount = maxActivityCount;
		maxActivityCount = Integer.MAX_VALUE;
		
		int contentWidth = 0;
		// UNSPECIFIED specs let each row report its natural, unconstrained width.
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
		final int count = getCount();
		View itemView = null;
		for (int i = 0; i < count; i++) {
			// Passing the previous view back as convertView lets getView reuse it when its id
			// matches the row kind, so few views are inflated; a null parent means no layout
			// params come from a parent.
			itemView = getView(i, itemView, null);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
		}
		
		// Restoring the cap is required, or getCount would keep reporting every activity after
		// measuring.
		maxActivityCount = oldMaxActivityCount;
		return contentWidth;
	}
	
	public final void setMaxActivityCount(final int maxActivityCount) {
		if (this.maxActivityCount != maxActivityCount) {
			this.maxActivityCount = maxActivityCount;
			notifyDataSetChanged();
		}
	}
	
	public final void setDataModel(final IntentChooserModel dataModel) {
		// The old model is read through chooserView.adapter, and observers are moved only while
		// the chooser view is shown; the IllegalStateException that Observable throws for an
		// observer that is not registered is swallowed.
		final IntentChooserModel oldDataModel = chooserView.adapter.dataModel;
		if(oldDataModel != null && chooserView.isShown()){
			try {
				oldDataModel.unregisterObserver(chooserView.modelDataSetObserver);
			} catch(IllegalStateException e) {
				// Ignore
			}
		}
		
		this.dataModel = dataModel;
		
		if(dataModel != null && chooserView.isShown()) {
			dataModel.registerObserver(chooserView.modelDataSetObserver);
		}
		// Notifies even when the new model is null or the same as before, so the list redraws
		// after every call.
		notifyDataSetChanged();
	}
	
	public final void setShowFooter(final boolean showFooter) {
		if (this.showFooter != showFooter) {
			this.showFooter = showFooter;
			notifyDataSetChanged();
		}
	}
	
	public final void setDefaultActivityFlags(final boolean showDefaultActivity, final boolean highlightDefaultActivity) {
		if (this.showDefaultActivity != showDefaultActivity || this.highlightDefaultActivity != highlightDefaultActivity) {
			this.showDefaultActivity = showDefaultActivity;
			this.highlightDefaultActivity = highlightDefaultActivity;
			notifyDataSetChanged();
		}
	}
	
	public final ResolveInfo getDefaultActivity() {
		return dataModel.getDefaultActivity();
	}
	
	public final int getActivityCount() {
		return dataModel.getActivityCount();
	}
	
	public final int getMaxActivityCount() {
		return maxActivityCount;
	}
	
	public final IntentChooserModel getDataModel() {
		return dataModel;
	}
	
	public final boolean isShowDefaultActivity() {
		return showDefaultActivity;
	}
	
	@Override
	public final int getCount() {
		int count = dataModel.getActivityCount();
		// Example: 5 activities with a non-null default and showDefaultActivity false gives 4;
		// with maxActivityCount 4 and the footer shown, the result is 5.
		if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
			count--;
		}
		int itemCount = Math.min(count, maxActivityCount);
		if (showFooter) itemCount++;
		return itemCount;
	}
	
	@Override
	public final Object getItem(int position) {
		ResolveInfo item = null;
		switch (getItemViewType(position)) {
			case ITEM_VIEW_TYPE_ACTIVITY:
				// Hiding the default activity shifts every activity position up by one, so list
				// position 0 reads model index 1.
				if (!showDefaultActivity && dataModel.getDefaultActivity() != null){
					position++;
				}
				item = dataModel.getActivity(position);
				break;
			case ITEM_VIEW_TYPE_FOOTER:
				// This is the last item.
				item = null;
				break;
			default:
				throw new IllegalArgumentException();
		}
		return item;
	}
	
	@Override
	public final long getItemId(final int position) {
		return position;
	}
	
	@Override
	public final int getItemViewType(final int position) {
		// Only the last position is the footer, and only while showFooter is set; every other
		// position is an activity row.
		return showFooter && position == getCount() - 1 ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_ACTIVITY;
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = null;
		switch (getItemViewType(position)) {
			case ITEM_VIEW_TYPE_ACTIVITY:
				// A footer view has its id replaced by ITEM_VIEW_TYPE_FOOTER, so it fails this
				// check and a fresh activity row is inflated instead of rebinding it.
				if (convertView == null || convertView.getId() != R.id.abs__list_item) {
					final LayoutInflater inflater = LayoutInflater.from(chooserView.getContext());
					view = inflater.inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
				} else {
					view = convertView;
				}
				
				final PackageManager packageManager = chooserView.context.getPackageManager();
				ImageView iconView = (ImageView) view.findViewById(R.id.abs__icon);
				// getItem applies the default-activity offset, so the icon and label match the
				// model entry shown at this position.
				final ResolveInfo activity = (ResolveInfo) getItem(position);
				iconView.setImageDrawable(activity.loadIcon(packageManager));
				final TextView titleView = (TextView) view.findViewById(R.id.abs__title);
				titleView.setText(activity.loadLabel(packageManager));
				
				// setActivated needs API 11, hence the guard; only row 0 is highlighted, and only
				// when the default activity is both shown and flagged. Other rows are set false
				// explicitly because a recycled view may keep an earlier activated state.
				if (ActivityChooserView.IS_HONEYCOMB) {
					if (showDefaultActivity && position == 0 && highlightDefaultActivity) {
						view.setActivated(true);
					} else {
						view.setActivated(false);
					}
				}
				break;
			case ITEM_VIEW_TYPE_FOOTER:
				// The footer is recognized by the id set when it is inflated; a reused footer
				// keeps its title, so only a fresh footer sets the text.
				if(convertView == null || convertView.getId() != ITEM_VIEW_TYPE_FOOTER) {
					final LayoutInflater inflater = LayoutInflater.from(chooserView.getContext());
					view = inflater.inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
					view.setId(ITEM_VIEW_TYPE_FOOTER);
					final TextView footerTitleView = (TextView) view.findViewById(R.id.abs__title);
					footerTitleView.setText(chooserView.context.getString(R.string.abs__activity_chooser_view_see_all));
				} else {
					view = convertView;
				}
				
				break;
			default:
				throw new IllegalArgumentException();
		}
		return view;
	}
	
	@Override
	public final int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}
}
