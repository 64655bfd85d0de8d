/*
 * Base activity for swipe-to-go-back screens: initSwipeBackLayout turns on edge tracking and
 * registers a listener that buzzes briefly when an edge is touched or the swipe passes its
 * threshold. The buzz only happens when requestVibrate returns true, and here it returns false, so
 * a subclass must override it to get feedback.
 */
package com.dalteria.myblechat;

import android.content.Context;
import android.os.Vibrator;

import com.dalteria.common.widgets.swipebacklayout.SwipeBackActivity;
import com.dalteria.common.widgets.swipebacklayout.SwipeBackLayout;

public class MySwipeBackActivity extends SwipeBackActivity {
	private SwipeBackLayout mSwipeBackLayout;
	private static final int VIBRATE_DURATION = 20;

	public boolean requestWindowFeatureExt(int featureId) {
		return false;
	}

	protected void initSwipeBackLayout() {
		mSwipeBackLayout = getSwipeBackLayout();
		if (mSwipeBackLayout != null) {
			mSwipeBackLayout.setEdgeTrackingEnabled(1);
			mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
				@Override
				public void onScrollStateChange(int state, float scrollPercent) {

				}

				@Override
				public void onEdgeTouch(int edgeFlag) {
					vibrate(VIBRATE_DURATION);
				}

				@Override
				public void onScrollOverThreshold() {
					vibrate(VIBRATE_DURATION);
				}
			});
		}
	}
	private void vibrate(long milliseconds) {
		if(requestVibrate()) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern {0, ms} with repeat index -1 starts at once, vibrates for ms (20 here)
			// and plays only once.
			vibrator.vibrate(new long[]{0, milliseconds}, -1);
		}
	}
	public boolean requestVibrate( ) {
		return false;
	}
	@Override
	public boolean enableSwipeBack(){
		return true;
	}
}
