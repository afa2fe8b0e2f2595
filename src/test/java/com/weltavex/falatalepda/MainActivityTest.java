package com.weltavex.falatalepda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Each job of ../shared/JOBS.md, driven through what onCreate wires, as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://portal.shop-host.example/";

    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private WebView wv;
    private ShadowWebView sw;

    @Before public void launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        wv = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        sw = shadowOf(wv);
    }

    @Test public void startConfiguresTheWebViewAndLoadsHome() {
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(100, s.getTextZoom());
        assertFalse(s.getAllowFileAccess());
        assertTrue(s.getUserAgentString().endsWith(" FalatalePDA/1.0"));
        assertNotNull(sw.getJavascriptInterface("PdaNative"));
        assertNotNull(sw.getWebViewClient());
        assertNotNull(sw.getWebChromeClient());
        assertNotNull(sw.getDownloadListener());
        assertEquals(HOME, sw.getLastLoadedUrl());
    }
}
