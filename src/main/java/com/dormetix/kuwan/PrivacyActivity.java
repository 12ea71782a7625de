/*
 * Builds a WebView in code, sized to fill its parent with a white background, loads the bundled
 * policy page into it and sets it as the whole content view.
 */
package com.dormetix.kuwan;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the privacy policy page that ships in the assets; opened from the 《隐私政策》 link.
 */
public class PrivacyActivity extends Activity {

    /**
     * The android_asset path makes the WebView read privacy_policy.html from the packaged assets.
     */
    static final String POLICY_URL = "file:///android_asset/privacy_policy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.WHITE);
        webView.loadUrl(POLICY_URL);
        setContentView(webView);
    }
}
