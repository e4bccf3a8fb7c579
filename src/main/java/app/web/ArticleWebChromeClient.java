/*
 * Lays the page's full-screen video view over the activity's window, sized to the width and height
 * given to the constructor, and takes it off again. customView holds the one view shown.
 */
package app.web;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/** Plays an article's video full screen (the screen's size) over the activity, and back. */
public class ArticleWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final int width, height;
    private View customView;

    public ArticleWebChromeClient(Activity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Removes any earlier view first, so two shows in a row never stack two views over the
        // page.
        onHideCustomView();
        customView = view;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(width, height));
    }

    @Override
    public void onHideCustomView() {
        // Hiding with nothing shown does nothing.
        if (customView == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
    }
}
