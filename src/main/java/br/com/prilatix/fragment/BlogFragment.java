/*
 * Shows the blog in a WebView set up for it. The client makes the progress bar visible from each
 * page start to that page's finish. The key listener turns Back into a step through the WebView's
 * history. With no connection the user only gets a toast, and the page load still runs.
 */
package br.com.prilatix.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.util.Utilities;

/**
 * "Dicas e Blog": the blog's address (string "blog") in a WebView. Links open inside it, and back
 * returns to the previous blog page while there is one.
 */
public class BlogFragment extends Fragment {

    private WebView wvBlog;
    private ProgressBar pbLoad;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blog, null);

        wvBlog = (WebView) view.findViewById(R.id.wvBlog);
        pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);

        wvBlog.getSettings().setJavaScriptEnabled(true);
        wvBlog.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbLoad.setVisibility(View.GONE);
            }
        });

        wvBlog.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one press go back one page, because the DOWN
                // event of the same press is ignored. Returning false when there is no history
                // lets Back go on to the activity. Keys reach this listener only while the WebView
                // has focus.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && wvBlog.canGoBack()) {
                    wvBlog.goBack();
                    return true;
                }
                return false;
            }
        });

        if (!Utilities.verifyConnection(getContext())) {
            Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
        // The load runs whether or not the check above passed.
        wvBlog.loadUrl(getResources().getString(R.string.blog));

        return view;
    }
}
