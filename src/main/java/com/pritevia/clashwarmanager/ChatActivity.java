/*
 * Shows the clan chat in a WebView that runs a page from assets. Once the page has loaded, the
 * shared SocketHelper is asked for the clan state. Each CHAT_MESSAGE_RECEIVED local broadcast then
 * hands its markup to the page's showMessages function. Typed text goes out through the same
 * SocketHelper. An image pressed in the page comes back through JavaScriptHandler and leads to an
 * offer to download it. The broadcast receiver lives from onCreate to onDestroy.
 */
package com.pritevia.clashwarmanager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.pritevia.clashwarmanager.Objects.JavaScriptHandler;
import com.pritevia.clashwarmanager.Objects.SocketHelper;

/**
 * The clan chat: the messages from SocketHelper are put into a page from assets in a WebView.
 */
public class ChatActivity extends BaseActivity {

    private WebView webView;
    private EditText messageEditText;
    private SocketHelper socketHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        webView = (WebView) findViewById(R.id.chatWebView);
        messageEditText = (EditText) findViewById(R.id.messageEditText);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls the handler by this exact name, so renaming it on either side breaks
        // image presses.
        webView.addJavascriptInterface(new JavaScriptHandler(this), "JavaScriptHandler");
        // The application owns the socket connection, so this screen shares it with the rest of
        // the app and opens none of its own.
        socketHelper = ((ClashOfClansUtilityApplication) getApplication()).getSocketHelper();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The server answers with the clan's whole state, the chat history among it.
                socketHelper.getWarState();
            }
        });
        webView.loadUrl("file:///android_asset/chat.html");

        LocalBroadcastManager.getInstance(this).registerReceiver(chatMessageReceiver, new IntentFilter(SocketHelper.CHAT_MESSAGE_RECEIVED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops messages from being pushed into the WebView of a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatMessageReceiver);
    }

    public void sendAction(View view) {
        String text = messageEditText.getText().toString();
        // Blank or whitespace-only input sends nothing. Otherwise the text goes out untrimmed, and
        // the box is cleared right away, before any echo comes back.
        if (!text.trim().equals("")) {
            socketHelper.sendMessage(text, "text");
            messageEditText.setText("");
        }
    }

    public void javascriptImagePress(final String url) {
        // The page calls in on its own thread, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(ChatActivity.this);
                alert.setTitle(R.string.chat_save_image_dialog_title);
                alert.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // The file is named after the URL's decoded last segment. For a URL ending
                        // in pics/a%20b%27.png, the file becomes "a b'.png" in the shared Pictures
                        // folder.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
                        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    }
                });
                // With no listener, pressing No only closes the dialog.
                alert.setNegativeButton(R.string.dialog_button_no, null);
                alert.show();
            }
        });
    }

    /**
     * As a field initialiser, the receiver exists before onCreate registers it.
     */
    private BroadcastReceiver chatMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The markup is made to stand inside a single-quoted JavaScript string.
            webView.evaluateJavascript("showMessages('" + intent.getStringExtra("chat message") + "');", null);
        }
    };
}
