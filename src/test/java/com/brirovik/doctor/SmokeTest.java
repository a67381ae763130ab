package com.brirovik.doctor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brirovik.doctor.activity.FirstUseActivity;
import com.brirovik.doctor.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startOpensFirstUse() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals("com.brirovik.doctor.activity.firstuse", next.getAction());
		FirstUseActivity first = Robolectric.buildActivity(FirstUseActivity.class, next).setup().get();
	}
}
