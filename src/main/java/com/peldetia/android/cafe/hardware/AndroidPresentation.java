/*
 * Shows an HTML string in a WebView inside a Presentation on a secondary display. The constructor
 * keeps HTML to fall back on and records the first display's metrics in static fields. onCreate
 * builds the web view and loads that fallback. setContent later swaps in other HTML and uses the
 * fallback whenever the string passed is empty.
 */
package com.peldetia.android.cafe.hardware;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;

public class AndroidPresentation extends Presentation {
    static final String TAG = "AndroidPresentation";

    private WebView web;

    /**
     * All instances share these. They are filled from the first non-null display passed in, and
     * the resolution flag stops later displays from overwriting them.
     */
    public static int heightPixels;
    public static int widthPixels;
    public static int densityDpi;
    static boolean resolution = false;

    String defaultContent;

    /**
     * Creates a presentation that shows HTML content in a web view on the given display.
     *
     * @param outerContext The outer activity context.
     * @param display      The display to show the presentation on.
     * @param defaultView  HTML shown when no other content is set.
     */
    public AndroidPresentation(Context outerContext, Display display, String defaultView) {
        super(outerContext, display);
        defaultContent = defaultView;
        // This runs before onCreate, so the web view is still null and the call returns false
        // without loading anything.
        setContent("");

        if (!resolution && display != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            heightPixels = outMetrics.heightPixels;
            widthPixels = outMetrics.widthPixels;
            densityDpi = outMetrics.densityDpi;

            resolution = true;
        }

    }

    /**
     * defaultContent stays null here, so onCreate loads nothing until setContent is called with
     * non-empty HTML.
     */
    public AndroidPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_second_display);

        web = (WebView) findViewById(R.id.webViewScreen);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(true);

        // An empty string makes setContent fall back to defaultContent, so this shows the default
        // page once the view exists.
        if (!TextUtils.isEmpty(defaultContent)) {
            setContent("");
        }
    }

    /**
     * Returns true only when the web view exists and neither load throws. Any exception is
     * reported through DishManager and gives false.
     */
    public boolean setContent(String content) {
        try {
            if (web != null) {
                web.loadUrl("about:blank");
                if (TextUtils.isEmpty(content)) {
                    web.loadDataWithBaseURL(null, defaultContent, "text/html", "UTF-8", null);
                } else {
                    web.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
                return true;
            }

        } catch (Exception e) {
            DishManager.eventError(TAG, "setContent has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return false;
    }
}
