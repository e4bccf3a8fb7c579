package app.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows an article's text in place and opens the links in it with the phone's browser or app. */
public class ArticleWebViewClient extends WebViewClient {
    private final Context context;

    public ArticleWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every link leaves for another app, and returning true keeps the WebView on the article.
        // NEW_TASK is needed when the context is not an Activity.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // No app handles the link, so the WebView loads it itself.
            return false;
        }
        return true;
    }
}
