/*
 * Drives the splash activity under Robolectric and steps the main looper's virtual clock to check
 * exactly when it hands over to MainActivity. Each test gets the activity from splash(), which
 * also sends window focus. It then advances time with idleFor and inspects the intents the
 * activity started. The full-version case runs MainActivity first, so the stored full flag exists
 * before the splash reads it.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class FirstTimeActivityTest extends AppHost {

	/**
	 * The tests count their waits from this focus event, so it is sent before any idleFor call.
	 */
	private FirstTimeActivity splash() {
		FirstTimeActivity splash = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		splash.onWindowFocusChanged(true);
		return splash;
	}

	/**
	 * Runs every main-looper task due within ms of virtual time, so the timings below are exact
	 * and no real time passes.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void freeSplashOpensMainAfterOneSecond() {
		FirstTimeActivity splash = splash();
		// 900 ms in, nothing has started; the next 100 ms bring the total to exactly 1000, when
		// MainActivity must be started and the splash finished.
		idleFor(900);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		idleFor(100);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void focusChangesDuringTheWaitOpenMainOnce() {
		FirstTimeActivity splash = splash();
		// Losing and regaining focus during the wait must not schedule a second start: after 1000
		// ms one intent is queued, and none follows in the next 2000 ms.
		splash.onWindowFocusChanged(false);	// the notification shade opens
		splash.onWindowFocusChanged(true);	// and closes
		idleFor(1000);
		assertNotNull(shadowOf(splash).getNextStartedActivity());
		splash.onWindowFocusChanged(false);	// the main activity covers it
		idleFor(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void fullSplashSlidesInFirst() {
		IabHelper.answerPaidForTests(true);
		startMain();
		assertTrue(prefs().getBoolean("is_full_ver", false));

		FirstTimeActivity splash = splash();
		View image = splash.findViewById(R.id.imgSplash);
		assertEquals(View.VISIBLE, image.getVisibility());
		Animation slide = image.getAnimation();
		assertTrue(slide instanceof TranslateAnimation);
		// the frames the device draws: the first, and the last one a second later
		long start = AnimationUtils.currentAnimationTimeMillis();
		// Drawing the first frame starts the slide. The handover waits for the slide, so nothing
		// has started at 1000 ms, and MainActivity only starts after the last frame plus another
		// 1000 ms.
		slide.getTransformation(start, new Transformation());
		idleFor(1000);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		slide.getTransformation(start + 1000, new Transformation());
		idleFor(1000);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
