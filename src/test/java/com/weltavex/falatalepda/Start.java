/*
 * The host's part of the start: Robolectric builds MainActivity and takes it through create, start
 * and resume as Android would, then this prints what the activity did. Surefire's default name
 * patterns leave it out of the test run; the README's start command names it.
 */
package com.weltavex.falatalepda;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView wv = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded: " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("user agent: " + wv.getSettings().getUserAgentString());
    }
}
