/*
 * Created by Act_HealthCheck as "Fragment0" in its base frame. It inflates the frag_webframe
 * layout, then, once the activity exists, finds the WebView and progress overlay through the
 * activity. It applies zoom, file and content access, no-cache and JavaScript settings, installs a
 * client that shows the overlay during each load, and loads the link. Each link followed on a page
 * goes back through the same client.
 */
package app.SPH.org.HealthCheck;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

/**
 * Loads the health-check link from resources into the frag_webframe WebView and keeps every
 * followed web link inside that view.
 */
public class Frag_HealthCheck extends Fragment{

    public static Frag_HealthCheck newInstance() {
        return new Frag_HealthCheck();
    }

    Database database;
    Bundle data;
    FragmentActivity activity;
    LayoutInflater myinflater;
    String url;
    private FrameLayout layout_progressBar;
    /**
     * The target URL is appended unencoded after this prefix.
     */
    private final String googleDocs = "https://docs.google.com/viewer?url=";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        database = new Database(activity);

        url = getString(R.string.link_healthcheck);
        // May be null if the layout lacks the id; setProgressBar checks for that.
        layout_progressBar = (FrameLayout) activity.findViewById(R.id.progressBar);
        WebView wv = (WebView) activity.findViewById(R.id.frag_webframe_webView);

        WebSettings settings = wv.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.setWebChromeClient(new WebChromeClient());
        // Enabled before the first loadUrl below, so the initial page runs scripts.
        settings.setJavaScriptEnabled(true);

        // Phone and mail links go to the app that handles them. Every other URL is loaded in this
        // same view, pdf and doc files through the docs viewer.
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If no app handles the link, ActivityNotFoundException is ignored and the link is
                // still consumed, so the page stays put.
                if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) {}
                    return true;
                }
                // The check is on the raw string end: "report.pdf" goes through the viewer, but
                // "report.docx" ends in "x" and loads directly.
                if (url.endsWith("pdf") || url.endsWith("doc"))
                    view.loadUrl(googleDocs + url);
                else view.loadUrl(url);
                // The view was already told to load the replacement URL, so the original
                // navigation is cancelled.
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBar(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBar(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                setProgressBar(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load, so the overlay is hidden here.
                super.onReceivedSslError(view, handler, error);
                setProgressBar(View.GONE);
            }
        });
        wv.loadUrl(url);

    }

    /**
     * Skips the call when the overlay was not found.
     */
    private void setProgressBar(int visible) {
        if (layout_progressBar != null) layout_progressBar.setVisibility(visible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myinflater = inflater;
        return myinflater.inflate(R.layout.frag_webframe, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
