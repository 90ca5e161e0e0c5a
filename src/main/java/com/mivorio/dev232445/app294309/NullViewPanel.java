/*
 * A BannerView that offers nothing to show. Layout and stub ids are 0 and createView returns null.
 * Inflating, animated showing, canShow and onViewInflated each report false, so every display step
 * is refused.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NullViewPanel extends BannerView {
	
	@Override
	protected final int getLayoutId() {
		return 0; // No Android Layout XML resource
	}

	@Override
	protected final int getStubId() {
		return 0; // No stub resource
	}
	
	@Override
	public final View createView(LayoutInflater inflater) {
		return null;
	}
	
	@Override
	public final boolean inflateIntoStub(Activity activity) {
		return false;
	}
	
	@Override
	public final boolean showAnimated(Activity activity, ViewGroup parent, Direction direction) {
		return false;
	}
	
	@Override
	protected final boolean canShow() {
		return false;
	}
	
	@Override
	protected final boolean onViewInflated(View layout) {
		return false;
	}

}
