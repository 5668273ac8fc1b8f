/*
 * Shows the report-search landing page. Once the activity exists, it sets the frame title, routes
 * its two buttons to onClick, and loads a configured page into an embedded WebView. Each button
 * puts its link string under the Bundle key "URL" and adds a Frag_WebFrame to the frame. In the
 * same transaction it hides the fragment tagged "Fragment0" and records a back-stack entry, so the
 * activity's back button undoes both steps. onHiddenChanged restores the logo and title when this
 * fragment becomes visible again.
 */
package app.SPH.org.ReportSearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.SPH.org.Guide.Frag_WebFrame;
import app.SPH.org.R;

public class Frag_ReportSearch extends Fragment implements View.OnClickListener{
    LayoutInflater myinflater;
    FragmentActivity activity;
    /**
     * Loading the URL into the same view and returning true keeps every clicked link inside this
     * WebView instead of handing it to another app.
     */
    WebViewClient reportWebViewClient=new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    public static Frag_ReportSearch newInstance() {
        return new Frag_ReportSearch();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is kept because onHiddenChanged and onClick use it later. Views are found
        // through the activity, since by this callback the fragment's inflated layout is part of
        // the activity's hierarchy.
        activity=getActivity();
        ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.reportsearch));
        ((Button) activity.findViewById(R.id.frag_reportsearch_search)).setOnClickListener(this);
        ((Button) activity.findViewById(R.id.frag_reportsearch_bloodcheck)).setOnClickListener(this);
        ((WebView) activity.findViewById(R.id.frag_reportsearch_webView)).setWebViewClient(reportWebViewClient);
        ((WebView) activity.findViewById(R.id.frag_reportsearch_webView)).loadUrl(getString(R.string.reportsearch_url));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // This runs when a web-frame transaction hides this fragment and again when popping it
        // shows the fragment, with hidden false. Only the second case needs the logo and title
        // back.
        if(!hidden) {
            getActivity().findViewById(R.id.act_baseframe_wordlogo).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.act_baseframe_title)).setText(getString(R.string.reportsearch));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myinflater=inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return myinflater.inflate(R.layout.frag_reportsearch,container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        // Both branches build the same transaction and differ only in the link resource they pass.
        if(v.getId()==R.id.frag_reportsearch_search){
            String url=getString(R.string.link_reportsearch);
            Bundle bn=new Bundle();
            bn.putString("URL", url);
            Frag_WebFrame fl=Frag_WebFrame.newInstance(bn);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            // add plus hide, rather than replace, keeps this fragment and its loaded WebView page
            // alive underneath the new frame.
            fragmentTransaction.add(R.id.act_baseframe_frame, fl, "WebFrame");
            fragmentTransaction.hide(fragmentManager.findFragmentByTag("Fragment0"));
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // With the entry named "WebFrame", a popBackStack reverses both the add and the hide
            // in a single step.
            fragmentTransaction.addToBackStack("WebFrame");
            fragmentTransaction.commit();
        }
        if(v.getId()==R.id.frag_reportsearch_bloodcheck){
            String url=getString(R.string.link_bloodcheck);
            Bundle bn=new Bundle();
            bn.putString("URL", url);
            Frag_WebFrame fl=Frag_WebFrame.newInstance(bn);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.act_baseframe_frame, fl, "WebFrame");
            fragmentTransaction.hide(fragmentManager.findFragmentByTag("Fragment0"));
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack("WebFrame");
            fragmentTransaction.commit();
        }

    }
}
