/*
 * Displays one web page in the frag_webframe layout for the link passed as the "URL" argument.
 * After the activity exists, it configures the WebView's zoom, file and content access, no-cache
 * loading and JavaScript. A WebViewClient shows the progress overlay while a page loads and hides
 * it on finish, on error or on an SSL error. Tapping the lab-report login link or a "tel:" link
 * hands it to another app; every other link loads in place.
 */
package app.SPH.org.Guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.List;

import app.SPH.org.R;

@SuppressLint("NewApi")
public class Frag_WebFrame extends Fragment{

    public static boolean flag = false;

    /**
     * The bundle must carry the "URL" key that onActivityCreated reads.
     */
    public static Frag_WebFrame newInstance(Bundle data) {
        Frag_WebFrame ins = new Frag_WebFrame();
        ins.setArguments(data);
        return ins;
    }

    Activity activity;
    Bundle data;

    private FrameLayout layout_progressBar;

    LayoutInflater myinflater;
    String url;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception during setup, such as a missing argument bundle or view, is swallowed, and
        // no page is loaded.
        try{
        // The logo is hidden while a page is shown; Frag_Guide.onHiddenChanged makes it visible
        // again.
        getActivity().findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.GONE);
        activity = getActivity();
        data = getArguments();
        url = data.getString("URL");

        // The view and the overlay come from the frag_webframe layout inflated in onCreateView.
        WebView webView = (WebView) activity.findViewById(R.id.frag_webframe_webView);
        layout_progressBar = (FrameLayout) activity.findViewById(R.id.progressBar);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Every load goes to the network instead of the local cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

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
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load, so the overlay is hidden here because no
                // finish may follow.
                super.onReceivedSslError(view, handler, error);
                setProgressBar(View.GONE);
            }

            // Returning true keeps the WebView from loading the link itself; false lets it
            // navigate in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Lab report login opens in an external browser
                if (url != null && url.equals("http://records.hospital.example/records/labdata/login.asp")){
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Phone call
                if(url!=null&&url.startsWith("tel:")) {
                    try {
                        boolean isCallable;
                        Intent intentCall = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        // A tel link is opened only if some activity can handle it. With no match
                        // nothing happens, but the link is still consumed, so the page stays.
                        List activities = getActivity().getPackageManager().queryIntentActivities(intentCall,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        isCallable = activities.size() > 0;
                        if (isCallable) {startActivity(intentCall);}
                    } catch (Exception e) {}
                    return true;
                } else return false;
            }
        });
        // Enabled before loadUrl so the first page already runs scripts.
        settings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
        } catch (Exception e) {}
    }

    /**
     * Null-safe because the overlay is assigned only in onActivityCreated and the lookup may fail.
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
