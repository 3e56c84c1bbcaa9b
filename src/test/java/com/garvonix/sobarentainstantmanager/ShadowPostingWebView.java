package com.garvonix.sobarentainstantmanager;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps no record of postUrl; this shadow keeps the last address and form. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    String postedUrl;
    String postedForm;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedForm = new String(postData);
    }
}
