/*
 * Checks the chat against the server. History sent before the chat opens, and messages sent from
 * the chat, must appear in the page as escaped markup. An image message must become a link whose
 * press offers a download. The shadow WebView runs no script, so the tests read the last
 * JavaScript handed to it and call the registered handler themselves.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.pritevia.clashwarmanager.Objects.JavaScriptHandler;
import com.pritevia.clashwarmanager.Objects.SocketHelper;
import com.pritevia.clashwarmanager.server.Request;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

    private ChatActivity chat;
    private ShadowWebView page;

    /** The leader opens the clan table, then the chat through its splash screen. */
    private void openChat(String clan) throws Exception {
        // The chat is reached as a user would reach it: the table, then its chat button, then the
        // splash screen that starts the chat and finishes itself.
        logIn(clan, "boss", "c0de", "leader");
        ClanTableActivity table = start(ClanTableActivity.class, null);
        waitFor(() -> app().getLeaderNickName() != null);
        table.findViewById(R.id.chatButton).performClick();
        chatSplashScreenActivity splash = start(chatSplashScreenActivity.class, shadowOf(table).getNextStartedActivity());
        waitFor(() -> splash.isFinishing());
        chat = start(ChatActivity.class, shadowOf(splash).getNextStartedActivity());
        WebView webView = chat.findViewById(R.id.chatWebView);
        page = shadowOf(webView);
        // The WebView reports the page from assets loaded.
        assertEquals("file:///android_asset/chat.html", page.getLastLoadedUrl());
        // Calling onPageFinished by hand triggers the state request that brings in the history.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
    }

    private void waitForPage(String markup) throws Exception {
        // Only the latest script is checked, so a later broadcast replaces an earlier one.
        waitFor(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains(markup));
    }

    @Test
    public void chatShowsHistoryAndSentMessages() throws Exception {
        String clan = registerClan("boss", "c0de", 10);
        logIn(clan, "<mem>", "c0de", "member");
        // A second connection, logged in as the member, writes history before the leader's chat
        // exists.
        SocketHelper member = new SocketHelper(app());
        member.connect();
        waitFor(() -> app().getLeaderNickName() != null);
        final String[] received = {""};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("chat message");
            }
        }, new IntentFilter(SocketHelper.CHAT_MESSAGE_RECEIVED));
        // Tags, an ampersand and quotes exercise the escaping the page must show.
        member.sendMessage("<b>hi</b> & 'bye'", "text");
        waitFor(() -> received[0].contains("hi"));
        member.disconnect();
        // Clearing the nickname makes openChat wait for the table's own state, not this
        // connection's.
        app().setLeaderNickName(null);

        openChat(clan);
        // Nickname and text both arrive escaped: the angle brackets, the ampersand and the quote
        // become entities. A member's name carries no leader class.
        waitForPage("<span class=\"nick\" style=\"color: #dad6a0;\">&lt;mem&gt;: </span></div><p>&lt;b&gt;hi&lt;/b&gt; &amp; &#39;bye&#39;</p>");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("showMessages('"));

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Hello clan");
        chat.findViewById(R.id.sendButton).performClick();
        // The box clears on the click itself, before the server echoes the message back.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        // The sender's own message returns from the server with the leader class and colour.
        waitForPage("<span class=\"nick leader\" style=\"color: #ff0000;\">boss: </span></div><p>Hello clan</p>");
    }

    @Test
    public void imageMessageOffersToSaveThePicture() throws Exception {
        openChat(registerClan("boss", "c0de", 10));
        app().getSocketHelper().sendMessage("pics/a b'.png", "image");
        // The stored path comes back percent-encoded under the server address: the space becomes
        // %20 and the quote becomes %27.
        String url = Request.serverUrl() + "/pics/a%20b%27.png";
        // The URL sits inside the single-quoted showMessages argument, so its quotes are
        // backslash-escaped; hence the \\' in the Java string.
        waitForPage("<a href=\"javascript:void(0);\" onClick=\"openSaveDialog(\\'" + url + "\\'); return false;\"><img class=\"attachment\" src=\"" + url + "\"></a>");

        // The page from assets hands the press on to the handler the activity registered.
        String html = new Scanner(chat.getAssets().open("chat.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("function openSaveDialog(url) {\n        JavaScriptHandler.setResult(url);"));
        ((JavaScriptHandler) page.getJavascriptInterface("JavaScriptHandler")).setResult(url);
        // The dialog is built through runOnUiThread, so the looper runs before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) chat.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The download must ask for exactly the URL shown in the page.
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
