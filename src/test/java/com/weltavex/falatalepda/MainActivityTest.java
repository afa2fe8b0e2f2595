/*
 * Robolectric tests that drive MainActivity through the objects it installs on its WebView, as the
 * WebView itself would call them. These are the navigation client, the chrome client, the download
 * listener and the PdaNative script bridge. Each test starts from the activity that launch builds
 * and finds the WebView as the first child of the content view. The helpers fake the WebView's
 * inputs (requests, chooser parameters, media requests) and read the results back from
 * Robolectric's shadows: started intents, permission requests, toasts and loaded URLs. Work done
 * on a background thread is waited for with await, and two shadow classes record printing through
 * static fields.
 */
package com.weltavex.falatalepda;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Each job of ../shared/JOBS.md, driven through what onCreate wires, as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL loaded at start and after back on a non-home page; the own-origin cases below also
     * accept sibling hosts such as m.shop-host.example and the bare shop-host.example.
     */
    private static final String HOME = "https://portal.shop-host.example/";
    /**
     * The content URI prefix the activity's FileProvider hands out for cache files; tests append
     * "files/" for saved downloads and "photos/" for camera shots.
     */
    private static final String PROVIDER = "content://com.weltavex.falatalepda.files/";
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    /**
     * One-entry result arrays, used to answer a single-permission request through
     * onRequestPermissionsResult.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Set afresh by launch before every test, so no test sees another's activity or WebView.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private WebView wv;
    private ShadowWebView sw;

    @Before public void launch() {
        // A device keeps one cache folder per process, Robolectric a new one per test: drop the
        // FileProvider's roots cached by the test before.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity all the way to resumed and visible, so onCreate has already
        // wired the WebView and loaded HOME.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        wv = webView(a);
        sw = shadowOf(wv);
    }

    /**
     * Relies on the activity placing the WebView as the first child of android.R.id.content; any
     * other child makes the cast throw ClassCastException.
     */
    private static WebView webView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebViewClient client() { return sw.getWebViewClient(); }
    private WebChromeClient chrome() { return sw.getWebChromeClient(); }
    /**
     * Each call removes the next started intent from Robolectric's queue, so a null here proves
     * nothing else was started.
     */
    private Intent started() { return shadowOf(a).getNextStartedActivity(); }
    private IntentForResult startedForResult() { return shadowOf(a).getNextStartedActivityForResult(); }
    /**
     * Returns the most recent request without removing it; later tests reuse its requestCode when
     * answering.
     */
    private PermissionsRequest asked() { return shadowOf(a).getLastRequestedPermission(); }
    private void grant(String... perms) { shadowOf(a.getApplication()).grantPermissions(perms); }
    /**
     * With activity checking on, starting an intent that nothing handles throws
     * ActivityNotFoundException. Registering only a chooser activity then makes ACTION_VIEW of a
     * file fail while a chooser intent still resolves, which is how the save test reaches the
     * share fallback.
     */
    private void noAppsButTheChooser() {
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }
    /**
     * Compares against the latest toast only, so a test that checks the same string twice must
     * call ShadowToast.reset in between.
     */
    private boolean toasted(int id) { return a.getString(id).equals(ShadowToast.getTextOfLatestToast()); }
    /**
     * Saved downloads land in the files folder under the cache dir; saved("") names that folder
     * itself.
     */
    private File saved(String name) { return new File(a.getCacheDir(), "files/" + name); }

    /** Runs the main looper until the worker thread's result has been posted to it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 rounds of 20 ms, about 10 seconds. Each round lets the worker thread
        // run, then idles the main looper so anything it posted executes before the condition is
        // checked again.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only the URL and the main-frame flag vary; the rest is a plain gesture-driven GET without
     * headers that is not a redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls the PdaNative bridge the way the page's script does. */
    private void js(String method, String... args) throws Exception {
        Object bridge = sw.getJavascriptInterface("PdaNative");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * createIntent reads accept[0], so callers must pass at least one accept type, even an empty
     * one.
     */
    private static FileChooserParams input(int mode, boolean capture, String... accept) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept[0]);
            }
        };
    }

    /** A page's getUserMedia request, recording the answer. */
    private static class MediaRequest extends PermissionRequest {
        final String origin; final String[] resources;
        String[] granted; boolean denied;
        MediaRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** Stands in for the system print service, which Robolectric doesn't have: records the job. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String job;
        static PrintDocumentAdapter adapter;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter ad, PrintAttributes attrs) {
            job = name; adapter = ad; return null;
        }
    }

    /** Robolectric's WebView with the print adapter that the renderer would make. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        static String document;
        static final PrintDocumentAdapter ADAPTER = new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal s,
                                           LayoutResultCallback cb, android.os.Bundle extras) {}
            @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal s,
                                          WriteResultCallback cb) {}
        };
        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            document = name; return ADAPTER;
        }
    }

    /**
     * Besides the settings, checks that the user agent ends with the app suffix, that file access
     * is off, and that HOME was loaded as part of setup.
     */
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

    /**
     * A path on HOME, a sibling subdomain and a sub-frame of another site all stay in the WebView
     * (false). A foreign main-frame link returns true and becomes an ACTION_VIEW of the same URL.
     * Once no viewer is registered, starting it fails, yet the method still returns true and shows
     * the no_viewer toast.
     */
    @Test public void navigationKeepsOwnPagesAndHandsOtherMainFrameLinksToTheSystem() {
        assertFalse(client().shouldOverrideUrlLoading(wv, request(HOME + "orders", true)));
        assertFalse(client().shouldOverrideUrlLoading(wv, request("https://m.shop-host.example/", true)));
        assertFalse(client().shouldOverrideUrlLoading(wv, request("https://ads.example/frame", false)));
        assertNull(started());
        assertTrue(client().shouldOverrideUrlLoading(wv, request("https://maps.example/p", true)));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/p", view.getDataString());
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(wv, request("https://maps.example/p", true)));
        assertTrue(toasted(R.string.no_viewer));
    }

    /**
     * Evaluated script stays null through the whole loop, so none of these four pages got
     * anything. The bare shop-host.example counts as own and gets a patch that routes window.print
     * to PdaNative.print.
     */
    @Test public void finishedOwnPageGetsThePatchAndOtherSitesDoNot() {
        // Another site, a look-alike host without the dot, plain http, no host at all.
        for (String url : new String[]{"https://news.example/", "https://evilshop-host.example/",
                                       "http://portal.shop-host.example/", "https:/no-host"}) {
            client().onPageFinished(wv, url);
            assertNull(url, sw.getLastEvaluatedJavascript());
        }
        client().onPageFinished(wv, "https://shop-host.example/orders");
        assertTrue(sw.getLastEvaluatedJavascript().contains("window.print=function(){PdaNative.print("));
    }

    /**
     * A failed sub-resource loads nothing. A failed main frame loads the offline page, whose retry
     * link points at the failed URL with & escaped, so list?a=1&b=2 becomes list?a=1&amp;b=2. A
     * failed foreign URL gets a retry link to HOME instead. The error argument is null throughout,
     * so the activity must not read it.
     */
    @Test public void failedMainFrameShowsTheOfflinePageWithARetryLink() {
        client().onReceivedError(wv, request(HOME + "logo.png", false), null);
        assertNull(sw.getLastLoadDataWithBaseURL());
        client().onReceivedError(wv, request(HOME + "list?a=1&b=2", true), null);
        String page = sw.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h2>" + a.getString(R.string.offline_title) + "</h2>"));
        assertTrue(page.contains("<p>" + a.getString(R.string.offline_hint) + "</p>"));
        assertTrue(page.contains("<a href='" + HOME + "list?a=1&amp;b=2'"));
        assertTrue(page.contains(">" + a.getString(R.string.retry) + "</a>"));
        client().onReceivedError(wv, request("https://cdn.example/", true), null);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("<a href='" + HOME + "'"));
    }

    /**
     * Both shadows are needed: one supplies the WebView's print adapter and the other records the
     * job. The same name must reach both, together with the identical adapter.
     */
    @Test @Config(shadows = {RecordingPrintManager.class, PrintableWebView.class})
    public void pagePrintBecomesAPrintJobOfTheWebView() throws Exception {
        js("print", "Invoice 7");
        assertEquals("Invoice 7", RecordingPrintManager.job);
        assertEquals("Invoice 7", PrintableWebView.document);
        assertSame(PrintableWebView.ADAPTER, RecordingPrintManager.adapter);
    }

    /**
     * The name a/b:c.pdf is saved as a_b_c.pdf, with slash and colon turned into underscores, then
     * opened as a content URI carrying the MIME type and a read grant. When nothing can view it,
     * the same file is offered through a chooser wrapping ACTION_SEND with the URI as
     * EXTRA_STREAM. Both an undecodable payload and the script's own saveFailed call end in the
     * save_failed toast.
     */
    @Test public void scriptDownloadIsSavedAndOpenedOrShared() throws Exception {
        byte[] pdf = "%PDF-1.4 bytes".getBytes(UTF_8);
        String data = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP);
        js("saveFile", data, "a/b:c.pdf", "application/pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved("a_b_c.pdf").toPath()));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PROVIDER + "files/a_b_c.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        noAppsButTheChooser();
        js("saveFile", data, "a/b:c.pdf", "application/pdf");
        // started() returns the chooser; the share intent is wrapped inside it as EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(PROVIDER + "files/a_b_c.pdf"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        js("saveFile", "data:application/pdf;base64,a", "x.pdf", "application/pdf");   // one character makes no byte
        assertTrue(toasted(R.string.save_failed));
        // Without the reset, the earlier save_failed toast would satisfy the next check even if
        // saveFailed showed nothing.
        ShadowToast.reset();
        js("saveFailed");
        assertTrue(toasted(R.string.save_failed));
    }

    /**
     * Leading dots are dropped, so ..notes.txt becomes notes.txt. An empty name becomes file_
     * followed by digits, with the extension taken from the MIME type; exactly one such file must
     * exist.
     */
    @Test public void savedNamesLoseLeadingDotsAndEmptyOnesAreNamedFromTheMimeType() throws Exception {
        js("saveFile", "data:text/plain;base64,aGk=", "..notes.txt", "text/plain");
        assertTrue(saved("notes.txt").isFile());
        js("saveFile", "data:application/pdf;base64,aGk=", "", "application/pdf");
        String[] names = saved("").list((d, n) -> n.matches("file_\\d+\\.pdf"));
        assertEquals(1, names.length);
    }

    @Test public void plainDownloadIsFetchedWithTheSessionAndOpened() throws Exception {
        byte[] body = "report body".getBytes(UTF_8);
        Map<String, String> seen = new ConcurrentHashMap<>();
        // Port 0 lets the system choose a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.put("ua", ex.getRequestHeaders().getFirst("User-Agent"));
            seen.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
            boolean found = ex.getRequestURI().getPath().equals("/doc/report.pdf");
            // Only /doc/report.pdf returns 200 with the body; any other path gets a 404, and -1
            // tells HttpServer to send no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The session cookie is set for the server's own base URL, so the check below proves
            // the activity copied it from CookieManager into its request.
            CookieManager.getInstance().setCookie(base, "sid=42");
            String ua = wv.getSettings().getUserAgentString();
            DownloadListener dl = sw.getDownloadListener();
            dl.onDownloadStart(base + "/doc/report.pdf", ua, null, "application/pdf", body.length);
            // This toast appears synchronously, before the fetch, which runs off the main thread
            // and posts its result back.
            assertTrue(toasted(R.string.downloading));
            Intent[] view = new Intent[1];
            // The one-slot array lets the lambda keep the intent it took from the queue, since
            // started() consumes it while testing for non-null.
            await(() -> (view[0] = started()) != null);
            assertArrayEquals(body, Files.readAllBytes(saved("report.pdf").toPath()));
            assertEquals(ua, seen.get("ua"));
            assertEquals("sid=42", seen.get("cookie"));
            assertEquals(PROVIDER + "files/report.pdf", view[0].getDataString());

            // The 404 path produces no file and ends, after the worker finishes, in the
            // save_failed toast.
            dl.onDownloadStart(base + "/gone.pdf", ua, null, "application/pdf", 0);
            await(() -> toasted(R.string.save_failed));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A blob: URL produces neither a toast nor an intent, leaving it to the page's script. An .apk
     * URL is not downloaded but handed over as an ACTION_VIEW of the original URL.
     */
    @Test public void downloadListenerHandsApksToTheSystemAndLeavesBlobsToThePage() {
        DownloadListener dl = sw.getDownloadListener();
        dl.onDownloadStart("blob:" + HOME + "42", "ua", null, "application/pdf", 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(started());
        dl.onDownloadStart(HOME + "get/app.apk", "ua", null, "application/octet-stream", 1);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOME + "get/app.apk", view.getDataString());
    }

    /**
     * Without capture and without the camera permission, an image input first asks for CAMERA.
     * Once refused, the chooser opens with no camera option, and a single picked URI reaches the
     * page as a one-entry array.
     */
    @Test public void imageInputAsksForTheCameraThenPicksOneFile() {
        List<Uri[]> page = new ArrayList<>();
        assertTrue(chrome().onShowFileChooser(wv, page::add, input(FileChooserParams.MODE_OPEN, false, "image/*")));
        PermissionsRequest p = asked();
        assertArrayEquals(new String[]{CAMERA}, p.requestedPermissions);
        // Robolectric records a permission request as an activity started for result, so it must
        // be taken off the queue here for the chooser to be next.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedForResult().intent.getAction());
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, DENIED);
        IntentForResult chooser = startedForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri pick = Uri.parse("content://media/external/images/1");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[]{pick}, page.get(0));
    }

    /**
     * With the permission held and capture set, the camera opens directly, writing to a fresh
     * photos/IMG_ URI. The test puts a byte in that file, as a camera app would, before answering
     * RESULT_OK with no data intent; the page then gets that URI.
     */
    @Test public void captureInputWithTheCameraReturnsThePhoto() throws Exception {
        grant(CAMERA);
        List<Uri[]> page = new ArrayList<>();
        chrome().onShowFileChooser(wv, page::add, input(FileChooserParams.MODE_OPEN, true, "image/*"));
        IntentForResult camera = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString().startsWith(PROVIDER + "photos/IMG_"));
        Files.write(new File(a.getCacheDir(), "photos/" + out.getLastPathSegment()).toPath(), new byte[]{1});
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, page.get(0));
    }

    /**
     * A multiple-select chooser wraps a GET_CONTENT with EXTRA_ALLOW_MULTIPLE and offers the
     * camera as an initial intent. Picks returned as ClipData reach the page in order. Opening a
     * chooser while one is pending answers the pending callback with null at once, and a cancel
     * answers with null. Each callback therefore gets exactly one answer, and first stays at one
     * entry.
     */
    @Test public void multiplePickerOffersTheCameraAndEachChooserIsAnsweredOnce() {
        grant(CAMERA);
        List<Uri[]> first = new ArrayList<>();
        chrome().onShowFileChooser(wv, first::add, input(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*"));
        IntentForResult chooser = startedForResult();
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{one, two}, first.get(0));

        List<Uri[]> second = new ArrayList<>(), third = new ArrayList<>();
        chrome().onShowFileChooser(wv, second::add, input(FileChooserParams.MODE_OPEN, false, "text/plain"));
        chooser = startedForResult();
        chrome().onShowFileChooser(wv, third::add, input(FileChooserParams.MODE_OPEN, false, "text/plain"));
        assertEquals(Collections.singletonList(null), second);
        shadowOf(a).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), third);
        assertEquals(1, first.size());
    }

    /**
     * With activity checking on and no picker registered, a PDF input asks no permission, answers
     * null and shows no_viewer.
     */
    @Test public void chooserWithNoPickerAppAnswersNull() {
        shadowOf(a.getApplication()).checkActivities(true);
        List<Uri[]> page = new ArrayList<>();
        chrome().onShowFileChooser(wv, page::add, input(FileChooserParams.MODE_OPEN, false, "application/pdf"));
        assertNull(asked());
        assertEquals(Collections.singletonList(null), page);
        assertTrue(toasted(R.string.no_viewer));
    }

    /**
     * The capture flag alone is enough to ask for the camera; the accept type here is empty.
     */
    @Test public void captureInputAsksForTheCameraEvenWithoutAnImageType() {
        chrome().onShowFileChooser(wv, uris -> {}, input(FileChooserParams.MODE_OPEN, true, ""));
        assertArrayEquals(new String[]{CAMERA}, asked().requestedPermissions);
    }

    /**
     * A foreign origin is denied at once. An own-origin request stays pending until the permission
     * result, then gets only VIDEO, even though AUDIO was asked for too. A refusal, answered with
     * the earlier request code, denies. Once the permission is held, the answer is immediate; an
     * audio-only request is denied because nothing in it can be granted.
     */
    @Test public void webCameraGrantsOnlyVideoAndOnlyToOwnOrigins() {
        MediaRequest other = new MediaRequest("https://meet.example/", AUDIO, VIDEO);
        chrome().onPermissionRequest(other);
        assertTrue(other.denied);

        MediaRequest ask = new MediaRequest(HOME, AUDIO, VIDEO);
        chrome().onPermissionRequest(ask);
        PermissionsRequest p = asked();
        assertArrayEquals(new String[]{CAMERA}, p.requestedPermissions);
        assertNull(ask.granted);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, GRANTED);
        assertArrayEquals(new String[]{VIDEO}, ask.granted);

        MediaRequest refused = new MediaRequest(HOME, VIDEO);
        chrome().onPermissionRequest(refused);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, DENIED);
        assertTrue(refused.denied);

        grant(CAMERA);
        MediaRequest held = new MediaRequest(HOME, AUDIO, VIDEO);
        chrome().onPermissionRequest(held);
        assertArrayEquals(new String[]{VIDEO}, held.granted);
        MediaRequest audioOnly = new MediaRequest(HOME, AUDIO);
        chrome().onPermissionRequest(audioOnly);
        assertTrue(audioOnly.denied);
    }

    /**
     * A foreign origin is refused without asking. An own origin asks for both fine and coarse
     * location and is allowed if either is granted. Retain is false in all four answers, and an
     * already held coarse permission allows without a result being needed.
     */
    @Test public void locationIsAllowedToOwnOriginsWhenEitherPermissionIsGranted() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        String own = "https://portal.shop-host.example";
        chrome().onGeolocationPermissionsShowPrompt("https://maps.example", cb);
        chrome().onGeolocationPermissionsShowPrompt(own, cb);
        PermissionsRequest p = asked();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, p.requestedPermissions);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        chrome().onGeolocationPermissionsShowPrompt(own, cb);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt(own, cb);
        assertEquals(Arrays.asList("https://maps.example false false", own + " true false",
            own + " false false", own + " true false"), answers);
    }

    /**
     * Back first goes back in history, then reloads HOME from another page. On HOME, the first
     * press only toasts. A press 2.5 s later is outside the two-second window and does not finish,
     * while one 1.5 s after that does.
     */
    @Test public void backGoesBackThenHomeThenExitsOnASecondPressWithinTwoSeconds() {
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        wv.loadUrl(HOME + "orders");
        a.onBackPressed();
        assertEquals(HOME, sw.getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));   // the device has been up a while
        a.onBackPressed();
        assertTrue(toasted(R.string.exit_again));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * A controller stopped before resume shows that the WebView's onResume comes only from the
     * activity's resume, and pause reaches it the same way. A lost renderer returns true and, once
     * the looper runs, the controller holds a new activity instance.
     */
    @Test public void lifecycleReachesTheWebViewAndALostRendererRecreates() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        ShadowWebView s = shadowOf(webView(c.get()));
        assertFalse(s.wasOnResumeCalled());
        c.resume();
        assertTrue(s.wasOnResumeCalled());
        c.pause();
        assertTrue(s.wasOnPauseCalled());

        assertTrue(client().onRenderProcessGone(wv, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(a, ctl.get());
    }

    /**
     * After recreate, the new WebView ends on the last history entry and can go back, instead of
     * loading HOME.
     */
    @Test public void recreatedActivityRestoresItsHistoryInsteadOfLoadingHome() {
        sw.pushEntryToHistory(HOME + "orders");
        sw.pushEntryToHistory(HOME + "orders/7");
        ctl.recreate();
        WebView restored = webView(ctl.get());
        assertEquals(HOME + "orders/7", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }
}
