/*
 * Shows one web page, whose address comes from a string resource, in a WebView with a progress
 * overlay while pages load. onCreateView inflates the web-frame layout, and onActivityCreated,
 * which runs after that view exists, finds the WebView and overlay through the activity. It then
 * enables zoom with built-in controls, file and content access, and JavaScript, and turns off
 * caching so each load goes to the network. Finally it installs a WebViewClient that shows the
 * overlay when a page starts and hides it on finish or error, and loads the URL. All of this setup
 * happens once per activity creation, in that order, before loadUrl.
 */
package app.SPH.org.Messages;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.SPH.org.R;
import app.SPH.org.Utility.Database;

public class Frag_Messages extends Fragment {


    /**
     * Takes no arguments and sets none, so the fragment reads its URL from resources instead of a
     * Bundle.
     */
    public static Frag_Messages newInstance() {
        Frag_Messages newFragment = new Frag_Messages();
        return newFragment;
    }

    android.view.LayoutInflater myinflater;
    Bundle data;
    FragmentActivity activity;
    /**
     * Found by id in the activity window, so it may be null when the layout lacks that view;
     * setProgressBar tolerates that.
     */
    private FrameLayout layout_progressBar;
    Database database;
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater myinflater, ViewGroup myGroup, Bundle myInstance) {
        this.myinflater = myinflater;
        return this.myinflater.inflate(R.layout.frag_webframe, myGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ** init 資料 **
        activity = getActivity();
        database = new Database(activity);
        url = getString(R.string.link_messages);

        // ** set ui **
        layout_progressBar = (FrameLayout) activity.findViewById(R.id.progressBar);
        // findViewById on the activity searches the whole window and returns the first view with
        // this id; if none exists the settings calls below throw NullPointerException.
        WebView web_messages = (WebView) activity.findViewById(R.id.frag_webframe_webView);


        // 是否要顯示縮放控制項目
        web_messages.getSettings().setSupportZoom(true);
        // 設定顯示縮放控制項目
        web_messages.getSettings().setBuiltInZoomControls(true);
        // 是否允許主動存取檔案
        web_messages.getSettings().setAllowFileAccess(true);
        // 是否允許主動存取內容物件
        web_messages.getSettings().setAllowContentAccess(true);
        // 設定畫面快取模式
        web_messages.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 設定網頁過程處理
        web_messages.setWebChromeClient(new WebChromeClient());
        // 允許 Java Script
        web_messages.getSettings().setJavaScriptEnabled(true);
        // 設定網頁監聽
        web_messages.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of each page load, including redirects and links followed
                // inside the view.
                setProgressBar(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden without calling super, which has no required behaviour here.
                setProgressBar(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Without this, a failed load would never reach onPageFinished's hide in every
                // case and the overlay could stay up.
                setProgressBar(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on a certificate error, so
                // the overlay is hidden since no page will finish.
                super.onReceivedSslError(view, handler, error);
                setProgressBar(View.GONE);
            }
        });
        // 開啟網頁
        web_messages.loadUrl(url);
    }


    /**
     * Every WebViewClient callback routes through here so the null check covers all of them.
     */
    private void setProgressBar(int visibility) {
        if (layout_progressBar != null) {
            layout_progressBar.setVisibility(visibility);
        }
    }
}
