package com.cylanix.android.augmentedreality;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        ChooseSatsActivity a = Robolectric.buildActivity(ChooseSatsActivity.class).setup().get();
        WebView w = a.findViewById(R.id.mainWebView);
        System.out.println("URL " + shadowOf(w).getLastLoadedUrl());
        System.out.println("now " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        android.text.format.Time t = new android.text.format.Time(); t.setToNow();
        System.out.println("time " + t.format3339(false));
        assertNotNull(shadowOf(w).getLastLoadedUrl());
    }
}
