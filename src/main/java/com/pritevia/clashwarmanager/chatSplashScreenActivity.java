/*
 * Splash step before the chat that waits up to five seconds for an interstitial ad and then opens
 * ChatActivity. A loaded ad stops the timer and is shown. When the timer expires first, it sets
 * the canceled flag and starts the chat through the UI thread. Pausing stops the timer and sets
 * the same flag, and resuming then shows a loaded ad or continues to the chat.
 */
package com.pritevia.clashwarmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class chatSplashScreenActivity extends Activity {

    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Milliseconds to wait for the ad before moving on.
     */
    private static final int WAIT_TIME = 5000;

    /**
     * Written by the timer thread and read on the UI thread, hence volatile.
     */
    private volatile boolean interstitialCanceled = false;
    private Timer waitTimer;

    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_splash_screen);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Does nothing if the timer or a pause has already ended the wait.
                if(!interstitialCanceled) {
                    waitTimer.cancel();
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int reason) {
                // Once the Ad failed to load go to the chat, unless the timer or a pause has
                // already taken over; onResume then goes on.
                if(!interstitialCanceled)
                    startChatActivity();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        waitTimer = new Timer();
        // The Timer thread cannot start activities directly, so it posts startChatActivity to the
        // UI thread.
        waitTimer.schedule(new TimerTask() {
            public void run() {
                interstitialCanceled = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        startChatActivity();
                    }
                });
            }
        }, WAIT_TIME);
    }

    @Override
    public void onPause()
    {
        // Stops the timer on any pause, including the one caused by showing the ad, so the chat
        // does not open underneath it.
        waitTimer.cancel();
        interstitialCanceled = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back, a loaded ad is shown. Otherwise the chat starts once the wait has been
        // canceled.
        if(interstitial.isLoaded())
            interstitial.show();
        else if(interstitialCanceled)
            startChatActivity();
    }

    private void startChatActivity() {

        Intent chatActivityIntent = new Intent(this, ChatActivity.class);
        // Finishing here keeps Back from landing on this splash screen.
        chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(chatActivityIntent);
        finish();
    }
}
