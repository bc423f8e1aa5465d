/*
 * Shows one feed item in an ExtendedWebView that is the fragment's whole view. newInstance puts
 * the item's fields in the arguments. onCreateView either loads the link itself or renders a small
 * HTML page of title, date and content. onCreate enables the options menu so that a refresh item
 * reaches onOptionsItemSelected, which reloads whatever the view shows.
 */
package com.mivorio.dev693312.app717373;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * One feed item: its title, date and content, or the page of its link when opened in app.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String prettyDate,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("prettyDate", prettyDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an ExtendedWebView, or this cast fails.
        webView = (ExtendedWebView) inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        String link = args.getString("link");
        // An empty link always falls back to the HTML page, whatever openLinkInApp says.
        if (args.getBoolean("openLinkInApp") && !link.equals("")) {
            // Pages the link leads to stay in this view
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // Only link and title are escaped; the date and content go in as markup and are
            // rendered as HTML.
            String html = "<h3><a href=\"" + TextUtils.htmlEncode(link) + "\">" + TextUtils.htmlEncode(args.getString("title"))
                    + "</a></h3><p>" + args.getString("prettyDate") + "</p>" + args.getString("content");
            // The link is the base URL, so relative links and images in the content resolve
            // against the item's page.
            webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);
        }
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Repeats the last load, the link's page or the HTML page.
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
