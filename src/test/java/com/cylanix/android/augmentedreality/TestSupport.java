package com.cylanix.android.augmentedreality;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the host's clock, and waiting for the app's AsyncTasks. */
final class TestSupport {
	private TestSupport() {
	}

	/** Robolectric's clock starts in 1970; a phone's shows the real time, as the service's does. */
	static void useRealClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A canvas that keeps what a view draws on it: its texts, and how many icons, lines and dots. */
	static final class RecordingCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		int bitmaps;
		int lines;
		int circles;

		RecordingCanvas(int width, int height) {
			super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			bitmaps++;
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines++;
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles++;
		}
	}
}
