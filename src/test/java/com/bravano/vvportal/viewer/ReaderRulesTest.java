/*
 * Checks the page-turn reader's page bounds and pinch-zoom limits under Robolectric. The test taps
 * past the first and the last page and reads the page counter each time. pinch then builds
 * two-finger MotionEvents through event and feeds them to the GLRichView. Just before the fingers
 * lift, it stores the renderer's scale in the static field held. The test compares held with the
 * renderer's limits scaled by GLRichRenderer.mAllowableZoomOvershot, then polls until the scale
 * settles on the limit.
 */
package com.bravano.vvportal.viewer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.glrich.GLRichView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The page-turn reader's rules: page numbers stay within the book, zoom springs back within its bounds. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
	@Test
	public void pageNumbersStayInTheBookAndZoomSpringsBackWithinBounds() throws Exception {
		GLRichActivity reader = Reader.open(Reader.home());
		TextView number = reader.findViewById(R.id.pageNumber);
		// Two taps with false on the opening page must leave the counter at 1/4, so the count
		// never drops below the first page.
		Reader.tapEdge(reader, false);
		Reader.tapEdge(reader, false);
		assertEquals("1/4", number.getText().toString());
		// Three forward taps already reach page 4; the extra two must not move the counter past
		// 4/4.
		for (int i = 0; i < 5; i++) {
			Reader.tapEdge(reader, true);
		}
		assertEquals("4/4", number.getText().toString());

		// a pinch past either limit is held at the overshoot and springs back to the limit on release
		GLRichView view = Reader.curl(reader);
		GLRichRenderer renderer = view.getRenderer();
		float min = renderer.getMinZoomScale(), max = renderer.getMaxZoomScale();
		assertTrue(max > min);
		// Spreading from 150 to 3000 is a twentyfold span change, far past any bound, so the scale
		// while the fingers are down must be clamped at max times the overshoot.
		pinch(view, 150, 3000);
		assertEquals(max * GLRichRenderer.mAllowableZoomOvershot, held, 1e-3);
		// The spring-back after release is animated, so the scale is polled for up to 3000 ms
		// rather than read at once.
		assertTrue(AppRunner.waitFor(() -> Math.abs(renderer.getCurrentScale() - max) < 1e-3, 3000));
		// The reverse pinch shrinks the span twentyfold; while held, the scale must stop at min
		// divided by the overshoot.
		pinch(view, 3000, 150);
		assertEquals(min / GLRichRenderer.mAllowableZoomOvershot, held, 1e-3);
		assertTrue(AppRunner.waitFor(renderer::isMinScale, 3000));
		// Zooming must not turn the page that the taps left on 4/4.
		assertEquals("4/4", number.getText().toString());
	}

	/** Two fingers about the view's centre, moved from one horizontal span to another, then lifted; the scale is read before the lift. */
	private static void pinch(GLRichView view, float fromSpan, float toSpan) {
		// Both fingers stay on the horizontal line through this centre, so only their distance
		// changes and the pinch focus stays fixed.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
		// The second finger goes down at pointer index 1, packed into the action through
		// ACTION_POINTER_INDEX_SHIFT.
		view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
		// Ten moves at 20 ms steps change the span linearly; for 150 to 3000, step 1 gives 435 and
		// step 10 gives exactly 3000.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(event(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
		}
		// Read before the lift, because the release starts the spring-back that moves the scale
		// off the clamped value.
		held = view.getRenderer().getCurrentScale();
		view.dispatchTouchEvent(event(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
		view.dispatchTouchEvent(event(t, t + 250, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
	}

	/**
	 * Written by pinch and read by the test right after each call.
	 */
	private static float held;

	/**
	 * Places pointer 0 at cx - span/2 and pointer 1 at cx + span/2 on row cy, so the two fingers
	 * are span apart; with count 1 only the left finger exists. The last eight arguments give meta
	 * state 0, button state 0, precision 1 on both axes, and device, edge flags, source and flags
	 * all 0.
	 */
	private static MotionEvent event(long down, long time, int action, int count, float cx, float cy, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
