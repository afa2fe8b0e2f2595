/*
 * Wraps a single online portal in a full-screen WebView and supplies native help for printing,
 * downloads, file picking, camera and location. onCreate configures the view and wires four
 * collaborators: the Bridge object exposed to page script, Client for navigation and errors,
 * Chrome for permission and file-chooser prompts, and a download listener. Pending web requests
 * are parked in fields (webCamRequest, geoCallback, fileCallback/fileParams) while a system
 * permission dialog or picker is shown. They are resolved later in onRequestPermissionsResult or
 * onActivityResult. Only https pages on the portal's own host or its subdomains get the camera,
 * location and injected-script extras.
 */
package com.weltavex.falatalepda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线服务的 WebView 外壳。
 *
 * 页面直接从服务器加载;这里只补浏览器做不到的几块:
 *   1. 打印——接管 window.print();
 *   2. 下载——接管 blob/data 链接和普通下载;
 *   3. 相机 + 地理定位的权限桥接,以及文件选择/拍照。
 */
public class MainActivity extends Activity {

    /**
     * Start page, and also the fallback for back navigation and load errors; onBackPressed
     * compares it to getUrl() as an exact string, so the trailing slash matters.
     */
    private static final String HOME = "https://portal.shop-host.example/";

    /**
     * Used for both the direct camera capture and the chooser, so onActivityResult tells them
     * apart by photoFile rather than by code.
     */
    private static final int REQ_FILE = 10;     // 文件选择器

    /**
     * Request codes route onRequestPermissionsResult back to the prompt that asked for the
     * permission.
     */
    private static final int REQ_CAM_WEB = 20;  // 相机权限(给网页的 getUserMedia)
    private static final int REQ_CAM_FILE = 21; // 相机权限(<input capture> 要拍照时)
    private static final int REQ_GEO = 22;      // 定位权限

    private WebView wv;
    /**
     * Holds the page's request until the permission result arrives, then is cleared so it is
     * answered only once.
     */
    private PermissionRequest webCamRequest;  // 挂起的 getUserMedia 授权
    private GeolocationPermissions.Callback geoCallback;  // 挂起的定位授权
    /**
     * Stored alongside geoCallback because the callback must be invoked with the same origin it
     * was asked for.
     */
    private String geoOrigin;

    /** 注入页面的 JS:接管打印,以及 blob/data 链接的下载。 */
    private static final String PATCH =
        "(function(){if(window.__pdaPatched)return;window.__pdaPatched=1;"
        + "window.print=function(){PdaNative.print(document.title||'PDA')};"
        + "function grab(a){if(!a||!a.href||a.href.indexOf('blob:')!==0&&a.href.indexOf('data:')!==0)return false;"
        + "var n=a.getAttribute('download')||'';"
        + "fetch(a.href).then(function(r){return r.blob()}).then(function(b){"
        + "var f=new FileReader();f.onload=function(){PdaNative.saveFile(String(f.result),n,b.type||'')};"
        + "f.readAsDataURL(b)}).catch(function(){PdaNative.saveFailed()});return true}"
        // 接管脚本触发的下载(直接调 a.click() 的情况)
        + "var c=HTMLAnchorElement.prototype.click;"
        + "HTMLAnchorElement.prototype.click=function(){if(!grab(this))c.call(this)};"
        + "document.addEventListener('click',function(e){"
        + "var a=e.target.closest&&e.target.closest('a');"
        + "if(a&&grab(a))e.preventDefault()},true)})()";

    /**
     * Uptime of the last back press on the home page; a second press within 2000 ms exits.
     */
    private long lastBack;

    /** 我们自己的站点才享受 Android 权限桥接;其它域只给普通浏览器能力(安全)。 */
    private static boolean isOurs(Uri u) {
        // A null Uri or a missing host yields false; the scheme must be exactly https, and the
        // host must match exactly or end with the dotted suffix, so a host that only ends in the
        // same letters without the dot is rejected.
        String h = u == null ? null : u.getHost();
        return h != null && "https".equals(u.getScheme())
            && (h.equals("shop-host.example") || h.endsWith(".shop-host.example"));
    }

    @Override @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setTextZoom(100);                       // 固定 100%,不跟随系统字号
        s.setAllowFileAccess(false);
        // The app version is appended to the default UA, so the server can tell this shell apart
        // while normal browser detection still works.
        s.setUserAgentString(s.getUserAgentString() + " FalatalePDA/" + appVersion());
        CookieManager.getInstance().setAcceptCookie(true);
        // The name must match the PdaNative object that the injected PATCH script calls.
        wv.addJavascriptInterface(new Bridge(), "PdaNative");
        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome());

        // 下载:APK 交给系统打开,其余自己下载后用查看器打开。
        wv.setDownloadListener((url, ua, cd, mime, len) -> {
            if (!url.startsWith("http")) return;   // blob/data 由页面 JS 走 saveFile
            // An APK is recognised by MIME type or by path suffix; String.valueOf turns a null
            // path into "null", so the endsWith check cannot throw.
            if ("application/vnd.android.package-archive".equals(mime)
                || String.valueOf(Uri.parse(url).getPath()).endsWith(".apk")) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException e) { toast(R.string.no_viewer); }
            } else download(url, ua, cd, mime);
        });

        setContentView(wv);
        // 首次启动或恢复失败时打开首页。
        if (saved == null || wv.restoreState(saved) == null) wv.loadUrl(HOME);
    }

    /** @return 当前版本号(写进 UA),取不到时为 "?"。 */
    private String appVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return "?"; }
    }

    /** 只授权摄像头;请求里没有摄像头就拒绝。 */
    private void grantCamera(PermissionRequest r) {
        // Only video capture is granted even when the page also asks for audio, e.g. a request for
        // [audio, video] is granted as [video] alone.
        for (String res : r.getResources())
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                r.grant(new String[]{res});
                return;
            }
        r.deny();
    }

    /** 文件选择器的期望类型是否包含图像(含 <input capture>)——是则给相机。 */
    private static boolean wantsImage(FileChooserParams p) {
        if (p.isCaptureEnabled()) return true;
        for (String t : p.getAcceptTypes())
            if (t != null && t.startsWith("image")) return true;
        return false;
    }

    /**
     * Set only when a camera intent is prepared; onActivityResult treats a non-empty photoFile as
     * proof that a photo was taken.
     */
    private File photoFile;
    private Uri photoUri;

    /** 弹系统文件选择器;要求拍照时直接打开相机,否则在选择面板里附带"拍照"入口。 */
    private void openChooser() {
        // Reset first so a photo from an earlier chooser is never returned for this one.
        photoUri = null; photoFile = null;
        Intent camera = null;
        // The camera entry is offered only when permission is already held; otherwise a plain file
        // chooser is shown.
        if (wantsImage(fileParams) && granted(Manifest.permission.CAMERA)) {
            File dir = new File(getCacheDir(), "photos");
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) for (File f : old)   // 清理超过一天的旧拍照文件
                if (System.currentTimeMillis() - f.lastModified() > DateUtils.DAY_IN_MILLIS) f.delete();
            photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            // The same authority string is used in open(), so both rely on one FileProvider
            // declaration.
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photoFile);
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Grant flags apply to the intent's data and clip data, not to extras, so the output
            // URI is also placed in ClipData for the camera app to be allowed to write it.
            camera.setClipData(ClipData.newRawUri("", photoUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            // A non-null camera already implies permission, so a capture input goes straight to
            // the camera with no picker.
            if (camera != null && fileParams.isCaptureEnabled()) {
                // <input capture>:要的就是相机,直接单步拍照
                startActivityForResult(camera, REQ_FILE);
                return;
            }
            Intent files = fileParams.createIntent();
            if (fileParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            Intent chooser = Intent.createChooser(files, null);
            if (camera != null)   // 相册之外再给一个"拍照"捷径
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            startActivityForResult(chooser, REQ_FILE);
        } catch (ActivityNotFoundException e) {
            // Releases the page's callback with null so the file input does not wait forever when
            // no picker app exists.
            finishChooser(null); toast(R.string.no_viewer);
        }
    }

    private ValueCallback<Uri[]> fileCallback;
    /**
     * Kept so openChooser can be run again after the camera permission result.
     */
    private FileChooserParams fileParams;

    /** 结束文件选择:交还结果(null=取消)。 */
    private void finishChooser(Uri[] uris) {
        // A null value tells the page the pick was cancelled; clearing the field ensures each
        // callback is invoked at most once.
        if (fileCallback != null) fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req != REQ_FILE) return;
        Uri[] uris = null;
        if (res == RESULT_OK) {
            // The photo is checked first; a zero-length file means the camera was not used, so
            // gallery results in data are used instead.
            if (photoFile != null && photoFile.length() > 0) uris = new Uri[]{photoUri};
            else if (data != null && data.getClipData() != null) {
                ClipData cd = data.getClipData();
                // Multiple selections arrive as ClipData, one Uri per item.
                uris = new Uri[cd.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = cd.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) uris = new Uri[]{data.getData()};
        }
        // Called on cancel too, so the page always gets an answer.
        finishChooser(uris);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        boolean ok = false;
        // True if any permission in the request was granted, e.g. fine location denied but coarse
        // granted gives true; an empty result array gives false.
        for (int r : res) ok |= r == PackageManager.PERMISSION_GRANTED;
        if (req == REQ_CAM_WEB && webCamRequest != null) {
            if (ok) grantCamera(webCamRequest);
            else webCamRequest.deny();
            webCamRequest = null;
        } else if (req == REQ_CAM_FILE && fileCallback != null) {
            openChooser();   // 不论是否拿到相机权限,都重新弹选择器
        } else if (req == REQ_GEO && geoCallback != null) {
            geoCallback.invoke(geoOrigin, ok, false);   // 不"永久记住"
            geoCallback = null;
        }
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /* ---------- 下载 → 缓存目录 + 打开 ---------- */

    /** 落地文件放在缓存目录下的 files 子目录;文件名去掉非法字符和开头的点。 */
    private File outFile(String name, String mime) {
        File dir = new File(getCacheDir(), "files");
        dir.mkdirs();
        // Path separators, reserved characters and control characters become underscores, e.g.
        // "a/b:c.pdf" becomes "a_b_c.pdf".
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        while (n.startsWith(".")) n = n.substring(1);   // 别写出隐藏文件
        // A name that was empty or only dots falls back to a timestamp name, with an extension
        // taken from the MIME type when one is known (application/pdf gives .pdf).
        if (n.isEmpty()) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            n = "file_" + System.currentTimeMillis() + (ext != null ? "." + ext : "");
        }
        return new File(dir, n);
    }

    /** 用外部查看器打开文件;没有查看器就走分享。 */
    private void open(File f, String mime) {
        // With no dot, lastIndexOf gives -1, so the whole name is treated as the extension and
        // usually maps to no MIME type.
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The type derived from the extension takes priority; the server-supplied MIME type is
        // used only when the extension is unknown.
        if (m == null) m = (mime == null || mime.isEmpty()) ? "*/*" : mime;
        Uri u = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
        Intent view = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(u, m).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(view); return; }
        catch (ActivityNotFoundException e) { /* 没查看器,往下走分享 */ }
        Intent send = new Intent(Intent.ACTION_SEND).setType(m)
            .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the read grant to whichever app the user picks from the share
        // chooser.
        send.setClipData(ClipData.newRawUri("", u));
        startActivity(Intent.createChooser(send, f.getName()));
    }

    private void download(String url, String ua, String cd, String mime) {
        toast(R.string.downloading);
        // The cookie and file name are taken on the main thread before the worker starts, so the
        // request carries the WebView's session.
        String cookie = CookieManager.getInstance().getCookie(url);
        File out = outFile(URLUtil.guessFileName(url, cd, mime), mime);
        // 工作线程下载 → 到位后回主线程打开,不阻塞 UI
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(60000);
                c.setRequestProperty("User-Agent", ua);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                // Any status other than 200 is treated as a failure and reported through the same
                // toast as network errors.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream(); FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // Opening starts an activity, so it is posted back to the UI thread.
                runOnUiThread(() -> open(out, mime));
            } catch (Exception e) {
                runOnUiThread(() -> toast(R.string.save_failed));
            } finally {
                // Releases the socket and any unread error body, on success and failure alike.
                if (c != null) c.disconnect();
            }
        }).start();
    }

    private void toast(int id) { Toast.makeText(this, id, Toast.LENGTH_SHORT).show(); }

    /** 返回键:页内后退;退到首页再按一次才退应用。 */
    @Override public void onBackPressed() {
        // Order: WebView history first, then the home page, then a double press within two seconds
        // to exit; e.g. presses at 0 ms and 1500 ms on the home page close the app.
        if (wv.canGoBack()) wv.goBack();
        else if (!HOME.equals(wv.getUrl())) wv.loadUrl(HOME);
        else if (SystemClock.elapsedRealtime() - lastBack < 2000) super.onBackPressed();
        else { lastBack = SystemClock.elapsedRealtime(); toast(R.string.exit_again); }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Pairs with restoreState in onCreate so history survives recreation.
        super.onSaveInstanceState(out); wv.saveState(out);
    }

    // 进入后台时暂停 WebView 并把 cookie 落盘
    @Override protected void onPause() {
        super.onPause(); wv.onPause(); CookieManager.getInstance().flush();
    }
    @Override protected void onResume() { super.onResume(); wv.onResume(); }

    /* ================= JS ↔ 原生 桥(仅补系统级能力) ================= */

    private class Bridge {
        /** 页面打印 → 交给系统打印框架。 */
        @JavascriptInterface public void print(String title) {
            // JavaScript interface methods are called on a background thread, so printing is
            // posted to the UI thread.
            runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // The whole current WebView content is printed, with the page title used as the
                // job name.
                if (pm != null)
                    pm.print(title, wv.createPrintDocumentAdapter(title),
                        new PrintAttributes.Builder().build());
            });
        }

        /** 页面 JS 把脚本触发的下载(data URL)交过来落盘并打开。 */
        @JavascriptInterface public void saveFile(String dataUrl, String name, String mime) {
            try {
                File out = outFile(name, mime);
                try (OutputStream os = new FileOutputStream(out)) {
                    // Only the text after the first comma is decoded; FileReader.readAsDataURL in
                    // PATCH always produces base64 there. The write happens on the bridge thread.
                    os.write(Base64.decode(
                        dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
                }
                runOnUiThread(() -> open(out, mime));
            } catch (Exception e) {
                saveFailed();
            }
        }

        /** 页面取 blob 失败 */
        @JavascriptInterface public void saveFailed() {
            runOnUiThread(() -> toast(R.string.save_failed));
        }
    }

    /* ================= WebViewClient ================= */

    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Own pages stay in the WebView; returning false lets it load them itself.
            if (isOurs(u)) return false;                // 在线服务以内,放行
            if (!req.isForMainFrame()) return false;    // 子资源误命中别弹窗
            // Returning true cancels the in-WebView load after handing the link to the system.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }   // 外链交给系统
            catch (ActivityNotFoundException e) { toast(R.string.no_viewer); }
            return true;
        }

        @Override public void onPageFinished(WebView v, String url) {
            // The __pdaPatched guard in PATCH makes running it on every finished load harmless.
            if (isOurs(Uri.parse(url)))
                v.evaluateJavascript(PATCH, null);      // 补丁挂在我们注入的桥上
            // Flushing after each page keeps login cookies on disk even if the process is killed.
            CookieManager.getInstance().flush();
        }

        @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Failed sub-resources are ignored; only a failed main page is replaced with the
            // offline page.
            if (!req.isForMainFrame()) return;
            String url = isOurs(req.getUrl()) ? req.getUrl().toString() : HOME;   // 重试链接只指向自己的站点
            // The URL is HTML-encoded because it is inserted into an attribute; the retry tap then
            // passes through shouldOverrideUrlLoading like any link.
            v.loadDataWithBaseURL(null,
                "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='font-family:sans-serif;text-align:center;padding:80px 20px'>"
                + "<h2>" + getString(R.string.offline_title) + "</h2>"
                + "<p>" + getString(R.string.offline_hint) + "</p>"
                + "<a href='" + TextUtils.htmlEncode(url)
                + "' style='display:inline-block;padding:14px 40px;background:#1d4ed8;color:#fff;"
                + "border-radius:8px;text-decoration:none;font-size:18px'>"
                + getString(R.string.retry) + "</a></body>", "text/html", "utf-8", null);
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Returning true tells the WebView the app handled the crash, so the process is not
            // killed.
            recreate(); return true;                    // 渲染进程没了,重建而不是带一个烂视图
        }
    }

    /* ================= WebChromeClient(权限与文件选择) ================= */

    private class Chrome extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest r) {   // 网页请求相机
            // Runs on the UI thread because it touches webCamRequest and may request permissions.
            runOnUiThread(() -> {
                if (!isOurs(r.getOrigin())) { r.deny(); return; }
                if (granted(Manifest.permission.CAMERA)) grantCamera(r);
                else {
                    webCamRequest = r;
                    // The decision is deferred to onRequestPermissionsResult with REQ_CAM_WEB.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_WEB);
                }
            });
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                                 GeolocationPermissions.Callback cb) {
            // Other origins are refused outright; with coarse permission already held, the page is
            // allowed without asking.
            if (!isOurs(Uri.parse(origin))) { cb.invoke(origin, false, false); return; }
            if (granted(Manifest.permission.ACCESS_COARSE_LOCATION)) { cb.invoke(origin, true, false); return; }
            geoOrigin = origin;
            geoCallback = cb;
            // Both are requested together; onRequestPermissionsResult allows the page if either is
            // granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
        }

        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            finishChooser(null);   // 先收掉上一个未完成的回调,别让网页干等
            fileCallback = cb;
            fileParams = p;
            // 允许图像就先确保有相机权限,一次把"拍照"入口备好
            if (wantsImage(p) && !granted(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_FILE);
            } else {
                openChooser();
            }
            // True means the app owns the callback and must call it, which finishChooser
            // guarantees.
            return true;
        }
    }
}
