/*
 * Shows the ad's HTML page in a WebView and links it to the video ad controller in both
 * directions. The constructor sets up the WebView: JavaScript and DOM storage on, transparent
 * background, no scrollbars or zoom. `setup` then installs a `VideoWebHolder` bridge and the inner
 * `WebClient`. `WebClient` turns navigation requests with custom prefixes into controller
 * callbacks. Native code talks to the page by loading `javascript:Bid_M...` URLs. Once the first
 * page finishes, `pageLoaded` opens `setVideoDisplayMode`, and three posted tasks run in order:
 * send the scene, check the deep link, then push the controller's data.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.CommonUtils;
import com.nordaza.VideoWebHolder;
import com.nordaza.VideoAdController;

import org.json.JSONObject;

public class VideoWebView extends WebView {

    /**
     * Holds the controller as `callback`, which every URL handler and JS call reads; assigned in
     * `setup`, so it is non-null once the constructor returns.
     */
    private VideoWebHolder bridge = null;

    /**
     * Set true only by `onPageFinished`, and nothing in this class sets it back; until then
     * `setVideoDisplayMode` silently drops its call.
     */
    private boolean pageLoaded = false;

    private String deepLink = "";

    public VideoWebView(Context context, VideoAdController controller) {
        super(context);

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAllowFileAccess(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSavePassword(true);
        getSettings().setSaveFormData(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);

        setHorizontalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(0x00000000);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Runs after the settings so the bridge and client exist before any URL is loaded into
        // this view.
        setup(controller);
    }

    /**
     * 根据配置初始化WebView
     *
     * @param controller 视频广告控制器
     */
    protected void setup(VideoAdController controller) {
        bridge = new VideoWebHolder(this);
        bridge.callback = controller;

        setWebViewClient(new WebClient());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * 向H5发送消息
     */
    public void setVideoDisplayMode() {
        // Calls made before the first page finishes are not queued; `onPageFinished` calls this
        // method itself, so the scene still reaches the page.
        if (!pageLoaded) {
            return;
        }
        // Posted to the main looper so callers on any thread can use it; loading a `javascript:`
        // URL runs the script in the current page.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VideoWebHolder bridge = VideoWebView.getBridge(VideoWebView.this);
                // Scene 2 only when a controller exists and is both full screen and landscape;
                // full-screen portrait, or no controller, gives 1.
                int scene = bridge.callback != null && bridge.callback.isFullScreen()
                        && bridge.callback.isLandscape() ? 2 : 1;
                String url = "javascript:Bid_M.switchScenes(" + scene + ");";
                loadUrl(url);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when
     * `setup` and any later call use it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static VideoWebHolder getBridge(VideoWebView webView) {
        return webView.bridge;
    }

    public static String getDeepLink(VideoWebView webView){
        return webView.deepLink;
    }

    public static void sendDataToJs(final VideoWebView webView) {
        // With no controller, `String.valueOf(null)` yields "null", so the page receives
        // `Bid_M.setData(null);`.
        JSONObject json = webView.bridge.callback != null ? webView.bridge.callback.getInfo() : null;
        final String params = String.valueOf(json);
        CommonUtils.debugLog("setJsData " + params);
        final String url2 = "javascript:Bid_M.setData(" + params + ");";
        // Calls `loadUrl` directly on the caller's thread; `onPageFinished` reaches it through a
        // main-thread post.
        webView.loadUrl(url2);
    }

    final class WebClient extends WebViewClient {

        private VideoWebView videoView = VideoWebView.this;

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The decoded form is only logged; every prefix test below uses the raw `url`.
            String realUrl = Uri.decode(url);
            CommonUtils.debugLog("shouldOverrideUrlLoading " + realUrl);
            // Returning false lets the WebView run script URLs itself; every other URL is consumed
            // below.
            if (url.startsWith("javascript:")) {
                return false;
            }

            VideoWebHolder bridge = VideoWebView.getBridge(videoView);

            if (url.startsWith("video://close")) {
                if (bridge.callback != null) {
                    bridge.callback.close();
                }
            } else if (url.startsWith("video://replay")) {
                // replay button
                if (bridge.callback != null) {
                    bridge.callback.replay();
                }
            } else if (url.startsWith("http")) {
                if (bridge.callback != null) {
                    // http跳转open
                    bridge.callback.onWebLink(url);
                    bridge.callback.reportAdClick(1);
                }
            } else if (url.startsWith("download://")) {
                // 触发sdk下载
                url = url.replace("download://", "");
                CommonUtils.debugLog("DownloadUrl - " + url);
                if (bridge.callback != null) {
                    bridge.callback.onDownloadLink(url);
                }
            } else if (url.startsWith("open://")) {
                // 触发open互联app deeplink
                url = url.replace("open://", "");
                CommonUtils.launchApp(bridge.webView.getContext(), url);
            } else if (url.startsWith("market://")) {
                if (bridge.webView != null) {
                    CommonUtils.openUrl(bridge.webView.getContext(), url);
                }
                if (bridge.callback != null) {
                    bridge.callback.reportAdClick(null);
                }
            } else if (url.startsWith("dplink://")) {
                // 触发为参数化的deeplink app
                url = Uri.decode(url).replace("dplink://", "");
                CommonUtils.openUrl(bridge.webView.getContext(), url);
                if (bridge.callback != null) {
                    bridge.callback.reportAdClick(null);
                    bridge.callback.onDeepLink(null);
                }
            } else if (url.startsWith("senddata://")) {
                url = Uri.decode(url).replace("senddata://", "");
                if (bridge.callback != null) {
                    bridge.callback.sendData(url);
                }
            }
            // Also true for unmatched schemes, so the WebView never navigates away from the ad
            // page.
            return true;
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            VideoWebHolder bridge = VideoWebView.getBridge(videoView);

            // The controller is notified before `pageLoaded` flips, so a `setVideoDisplayMode`
            // call made inside `onPageLoaded` is still dropped.
            if (bridge.callback != null) {
                bridge.callback.onPageLoaded(null);
            }

            videoView.pageLoaded = true;

            final VideoWebView webview = videoView;
            // This post and the two below go to one handler and run first-in first-out: scene
            // first, then the deep-link status, then `setData`.
            webview.setVideoDisplayMode();
            webview.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(VideoWebView.getDeepLink(webview))) {
                        String appUrl = VideoWebView.getDeepLink(webview).replace("open://", "");
                        // If the deep-link package is installed, the page is told with status
                        // "dplink"; otherwise nothing is sent.
                        boolean toNotify = CommonUtils.isPackageInstalled(webview.getContext(), appUrl);
                        if (toNotify) {
                            String url = "javascript:Bid_M.parasitifer({'status':'dplink'});";
                            webview.loadUrl(url);
                        }
                    }
                }
            });

            webview.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoWebView.sendDataToJs(webview);
                }
            });
        }

        public final void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
