/*
 * Builds synthetic MotionEvents and dispatches them straight to a view. After each gesture it
 * advances Robolectric's main looper, so the view's gesture timers and any navigation they trigger
 * run before the caller checks results. All events of one gesture share a down time and get
 * increasing event times, as a real touch stream does. bookView and screen reach the BookView
 * inside a fragment and its private screen manager, and line turns a line's block into a point to
 * aim at.
 */
package com.solnofen.GuangLun;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solnofen.GuangLun.widget.BookView;
import com.solnofen.GuangLun.widget.utils.BookScreenManager;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A finger on the book view: taps, presses and swipes, and where a line is drawn. */
final class Touch {

	private Touch() {
	}

	static BookView bookView(Fragment frg) {
		// The BookView is the first child of the book_view container in the fragment's layout.
		return (BookView) ((ViewGroup) frg.getView().findViewById(R.id.book_view)).getChildAt(0);
	}

	static BookScreenManager screen(BookView view) {
		// Read by reflection from the private _screen_manager field, so every caller depends on
		// that name.
		return ReflectionHelpers.getField(view, "_screen_manager");
	}

	/** The centre of a line of the shown page, in view coordinates at scale 1. */
	static Point line(BookView view, int lineIdx) {
		BookScreenManager sm = screen(view);
		Rect r = sm.getScreenBlock(sm.getLineBB(lineIdx), false)._wnd;
		// x is the block's horizontal centre, and y is a quarter of the way down from its top.
		return new Point(r.centerX(), r.top + (r.bottom - r.top) / 4);
	}

	private static void send(View v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled right after dispatch, so the view must not keep a reference to it.
		e.recycle();
	}

	private static void press(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		send(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		// The up comes 30 ms after the down, far below the platform's long-press timeout, so this
		// counts as a tap.
		send(v, t, t + 30, MotionEvent.ACTION_UP, x, y);
	}

	static void tap(View v, float x, float y) {
		press(v, x, y);
		// 400 ms of looper time passes the double-tap window, so a single tap is confirmed before
		// the caller checks.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	static void doubleTap(View v, float x, float y) {
		press(v, x, y);
		// The second press comes 100 ms after the first, inside the double-tap window.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tap(v, x, y);
	}

	static void longPress(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		send(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		// Holding for a simulated second passes the long-press timeout before the finger lifts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		send(v, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** A quick swipe from one point to another. */
	static void fling(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		send(v, t, t, MotionEvent.ACTION_DOWN, x1, y1);
		// Four moves 10 ms apart cover the path in equal quarters, so the whole swipe takes 50 ms
		// and reads as a fast fling.
		for (int i = 1; i <= 4; i++) {
			send(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		send(v, t, t + 50, MotionEvent.ACTION_UP, x2, y2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** A two-finger spread by the given distance, from the view's centre. */
	static void pinch(View v, int spread) {
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		send(v, t, t, MotionEvent.ACTION_DOWN, cx, cy);
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		// Both property objects start with id 0, so the second pointer must be given id 1.
		props[1].id = 1;
		for (int i = 0; i <= 5; i++) {
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
			// The fingers start 40 px apart around the centre, and each moves out by spread / 5
			// per step: a spread of 150 ends them 340 px apart.
			a.x = cx - 20 - spread * i / 5f;
			b.x = cx + 20 + spread * i / 5f;
			a.y = b.y = cy;
			// The first event adds pointer index 1 to the single-finger down already sent; the
			// later ones move both pointers.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, 2, props,
					new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
		MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
		// The second finger lifts with zeroed coordinates, then the first lifts with a plain up at
		// the centre.
		MotionEvent up = MotionEvent.obtain(t, t + 70,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
				props, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(up);
		up.recycle();
		send(v, t, t + 80, MotionEvent.ACTION_UP, cx, cy);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}
}
