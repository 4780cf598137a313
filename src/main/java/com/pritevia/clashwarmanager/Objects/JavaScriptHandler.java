/*
 * Exposes setResult to JavaScript running in a WebView through @JavascriptInterface. It forwards
 * the string it receives to ChatActivity.javascriptImagePress.
 */
package com.pritevia.clashwarmanager.Objects;

import android.webkit.JavascriptInterface;

import com.pritevia.clashwarmanager.ChatActivity;

public class JavaScriptHandler {

    ChatActivity parentActivity;

    public JavaScriptHandler(ChatActivity activity) {
        parentActivity = activity;
    }

    @JavascriptInterface
    public void setResult(final String val) {
        parentActivity.javascriptImagePress(val);
    }
}
