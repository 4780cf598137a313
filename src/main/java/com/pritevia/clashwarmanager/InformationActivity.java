/*
 * Shows one of three HTML help texts from string resources in a scrolling text view. onCreate
 * loads the general text, and the leader and player handlers swap in their own text and scroll
 * back to the top.
 */
package com.pritevia.clashwarmanager;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;

import com.pritevia.clashwarmanager.UI.TextViewPlus;

public class InformationActivity extends BaseActivity {

    private TextViewPlus infoTextView;
    private ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        infoTextView = (TextViewPlus)findViewById(R.id.infoTextView);
        scrollView = (ScrollView)findViewById(R.id.scrollView);

        infoTextView.setText(Html.fromHtml(getString(R.string.general_info_text)));
        // LinkMovementMethod makes the links in the parsed HTML respond to taps.
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void backAction(View view) {
        finish();
    }

    public void leaderInfoAction(View view) {
        infoTextView.setText(Html.fromHtml(getString(R.string.leader_info_text)));
        // The view may still be scrolled down from the previous text, so it jumps back to the
        // start of the new one.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    public void playerInfoAction(View view) {
        infoTextView.setText(Html.fromHtml(getString(R.string.player_info_text)));
        scrollView.fullScroll(View.FOCUS_UP);
    }
}
