package com.peltera.shuffleemup.utilities;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways: released past half its width it slides out and the
 * callbacks dismiss its position; released short of that it slides back. Set it as the list's
 * touch listener and makeScrollListener() as its scroll listener, so no swipe starts while the
 * list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private final long animationTime;
	private boolean paused;
	private View downView;
	private int downPosition;
	private float downX;
	private float downY;
	private boolean swiping;

	public interface DismissCallbacks {
		/**
		 * @return whether the row at this position may be swiped away
		 */
		boolean canDismiss(int position);

		/**
		 * @param listView
		 * @param reverseSortedPositions the dismissed positions, highest first
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * @return a scroll listener that pauses swiping while the user scrolls the list
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downView = null;
				swiping = false;
				if (paused) {
					return false;
				}
				Rect rect = new Rect();
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) event.getX(), (int) event.getY())) {
						int position = listView.getPositionForView(child);
						if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
							downView = child;
							downPosition = position;
							downX = event.getX();
							downY = event.getY();
						}
						break;
					}
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (downView == null || paused) {
					return false;
				}
				float deltaX = event.getX() - downX;
				if (!swiping && Math.abs(deltaX) > slop && Math.abs(event.getY() - downY) < Math.abs(deltaX) / 2) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// The list must not take this touch as a click, long-press or drag.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (swiping) {
					downView.setTranslationX(deltaX);
					downView.setAlpha(1 - Math.min(1f, Math.abs(deltaX) / downView.getWidth()));
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downView == null || !swiping) {
					downView = null;
					return false;
				}
				final View swipedView = downView;
				final int position = downPosition;
				float finalDeltaX = event.getX() - downX;
				downView = null;
				swiping = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(finalDeltaX) > swipedView.getWidth() / 2) {
					swipedView.animate().translationX(finalDeltaX > 0 ? swipedView.getWidth() : -swipedView.getWidth())
							.alpha(0).setDuration(animationTime).withEndAction(new Runnable() {
								@Override
								public void run() {
									// The row view is recycled, so it is put back before the list
									// redraws without the dismissed item.
									swipedView.setTranslationX(0);
									swipedView.setAlpha(1);
									callbacks.onDismiss(listView, new int[] { position });
								}
							});
				} else {
					swipedView.animate().translationX(0).alpha(1).setDuration(animationTime);
				}
				return true;

			default:
				return false;
		}
	}
}
