/*
 * Horizontal scroll view whose scrolling can be turned off through ScrollEnabled, and which passes
 * touches, finger lifts and offset changes to optional callbacks. Each callback sits in one field,
 * so a Set call replaces the earlier one and null removes it.
 */
package teq.qDial2013;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class TeqHorizontalScrollView extends HorizontalScrollView {
	public boolean ScrollEnabled = true;
	private View.OnTouchListener onInterceptTouchListener;
	private Runnable afterScrolledListener;
	private OnScrollChangedListener onScrollChangedListener;

	public TeqHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b = false;
		if (ScrollEnabled) {
			b = super.onTouchEvent(ev);
			// Runs only while scrolling is enabled, after the base class has handled the lift.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (afterScrolledListener != null) {
					afterScrolledListener.run();
				}
			}
		}
		return b;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (onInterceptTouchListener != null) {
			// The listener only observes; its return value is ignored, and with scrolling off
			// false is returned so child views keep the gesture.
			onInterceptTouchListener.onTouch(this, ev);
		}
		return ScrollEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	public void SetAfterScrolledListener(Runnable listener) {
		afterScrolledListener = listener;
	}

	public void SetOnInterceptTouchListener(View.OnTouchListener listener) {
		onInterceptTouchListener = listener;
	}

	public void SetOnScrollChangedListener(OnScrollChangedListener listener) {
		onScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedListener {
		void onScrollChanged(int newX, int newY, int oldX, int oldY);
	}
}
