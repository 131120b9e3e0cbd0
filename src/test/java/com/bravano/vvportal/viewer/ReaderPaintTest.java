/*
 * Drives the app under Robolectric with native graphics, so drawing a view gives real pixels.
 * paintPage goes from the home activity through the page-turn reader and the sliding reader to the
 * paint screen of page 1. It stores that screen's controller in the static field current so the
 * test can close the screen and run its teardown. The test strokes a line through the view's
 * centre and compares the centre pixel before and after. It then takes the same route a second
 * time and checks that the centre still differs from the blank colour.
 */
package com.bravano.vvportal.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.paint.PaintActivity;
import com.bravano.vvportal.viewer.push.paint.PaintView;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The switch button opens the sliding reader; a note drawn on its page is there when the page is painted again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPaintTest {
	@Test
	public void noteDrawnOnAPageIsThereWhenThePageIsShownAgain() throws Exception {
		Activity home = Reader.home();
		PaintView paint = paintPage(home);
		// The stroke below runs from x - 60 to x + 60 on row y, so it crosses this point.
		int x = paint.getWidth() / 2, y = paint.getHeight() / 2;
		// The blank colour, read from a fresh rendering before any touch.
		int before = pixel(paint, x, y);
		long t = SystemClock.uptimeMillis();
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 60, y, 0));
		// Twelve moves at x - 50, x - 40 … x + 60, timed t + 50 to t + 160, so they fall between
		// the down at t and the up at t + 200 in rising order.
		for (int i = -50; i <= 60; i += 10) {
			paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 + i, MotionEvent.ACTION_MOVE, x + i, y, 0));
		}
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 60, y, 0));
		assertNotEquals(before, pixel(paint, x, y));
		Reader.button(current.get().getWindow().getDecorView(), "Close").performClick();
		// the finished activity goes through pause and stop as Android takes it down
		assertTrue(current.get().isFinishing());
		// Robolectric runs no lifecycle callbacks for a finished activity by itself, so the
		// controller drives pause, stop and destroy here before the page is opened again.
		current.pause().stop().destroy();

		// Same route and same centre point, so the second PaintView must show the earlier stroke
		// at (x, y).
		PaintView again = paintPage(home);
		assertNotEquals(before, pixel(again, x, y));
	}

	/**
	 * Replaced by every paintPage call, so after the second call it no longer refers to the first
	 * paint screen.
	 */
	private static ActivityController<PaintActivity> current;

	/** Opens the book, switches to the sliding reader and opens the paint view of its page 1. */
	private static PaintView paintPage(Activity home) {
		GLRichActivity reader = Reader.open(home);
		reader.findViewById(R.id.shiftTurnButton).performClick();
		ShiftActivity shift = AppRunner.nextActivity(reader, ShiftActivity.class, 5000).get();
		// Both passes must land on page 1 of 4, or the second pixel check would look at a
		// different page.
		assertEquals("1/4", ((TextView) shift.findViewById(R.id.pageNumber)).getText().toString());
		Reader.button(shift.getWindow().getDecorView(), "Paint").performClick();
		current = AppRunner.nextActivity(shift, PaintActivity.class, 5000);
		return Reader.find(current.get().findViewById(R.id.Frame), PaintView.class);
	}

	/**
	 * Renders the whole view into an ARGB_8888 bitmap of its own size and returns one packed ARGB
	 * int, so equal ints mean exactly equal colours; x and y must lie inside the view or getPixel
	 * throws IllegalArgumentException.
	 */
	private static int pixel(View v, int x, int y) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm.getPixel(x, y);
	}
}
