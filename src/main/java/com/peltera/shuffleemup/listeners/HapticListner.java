package com.peltera.shuffleemup.listeners;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives haptic feedback when a view is touched. It never consumes the touch, so the view still
 * gets its click, rating or check.
 */
public class HapticListner implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		return false;
	}
}
