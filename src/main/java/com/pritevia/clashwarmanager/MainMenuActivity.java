/*
 * Main menu screen whose buttons follow the login state. Each time it resumes, it first logs out
 * when a stored war end time has passed, then restores the current account and shows either the
 * register and join buttons or the war and logout buttons. On creation it counts launches in a
 * preferences file and offers a rate prompt from the fifth launch on. The other handlers open
 * screens, an email chooser, an external page, or a language picker. In that picker the inner
 * adapter lists flags by position, and the chosen position maps to a language code that is saved
 * before the activity relaunches itself.
 */
package com.pritevia.clashwarmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.UI.ButtonPlus;

import java.util.Arrays;
import java.util.List;

public class MainMenuActivity extends BaseActivity{


    // Constants
    private final static int LAUNCHES_UNTIL_RATE_DIALOG = 5;

    /**
     * Name of the preferences file that holds launch_count and dontshowagain.
     */
    private final static String APPRATE_PREFS = "apprating";
    /**
     * Package id used to build the store link for the Rate button.
     */
    private final static String APP_PNAME = "com.pritevia.clashwarmanager";

    // UI References
    private ButtonPlus leaderRegisterButton;
    /**
     * These four are bound in onCreate and are only shown or hidden by updateButtonsState. The
     * first two and the last two are always in opposite states.
     */
    private ButtonPlus joinActiveClanButton;
    private ButtonPlus clanWarButton;
    private ButtonPlus logoutButton;

    /**
     * Adapter for the language dialog. Each row is a flag drawable id, and the dialog's click
     * handler turns the row position into a language code.
     */
    public class LangDialogAdapter extends BaseAdapter {

        private List<Integer> images;

        private Activity context;
        public LangDialogAdapter(Activity context, Integer[] images)
        {
            // Arrays.asList gives a fixed-size list backed by the passed array, so the row count
            // is the array length.
            this.images = Arrays.asList(images);
            this.context = context;
        }

        @Override
        public int getCount() {
            return this.images.size();
        }

        @Override
        public Object getItem(int position) {
            // The item is the drawable resource id itself.
            return this.images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and only a fresh row is inflated, with no parent.
            // Both paths then set the flag for this position.
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.select_language_dialog_item, null);
            }
            ImageView flagIcon = (ImageView) convertView.findViewById(R.id.languageFlagImage);
            flagIcon.setImageResource(images.get(position));
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main_menu);

        // The casts need these ids to be ButtonPlus views in activity_main_menu.
        leaderRegisterButton = (ButtonPlus) findViewById(R.id.leaderRegisterButton);
        joinActiveClanButton = (ButtonPlus) findViewById(R.id.joinActiveClanButton);
        clanWarButton = (ButtonPlus) findViewById(R.id.clanWarButton);
        logoutButton = (ButtonPlus) findViewById(R.id.logoutButton);

        // Runs once per creation, so the launch count rises for each new instance, not for each
        // resume.
        handleRateDialog();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // checkWar runs before updateButtonsState, so the buttons already reflect a logout caused
        // by an ended war.
        checkWar();

        updateButtonsState();
    }

    private void checkWar()
    {
        ClashOfClansUtilityApplication application = (ClashOfClansUtilityApplication) getApplication();

        long endOfWarMills = application.getEndOfWarMills();
        // Zero means no war end time is stored, and the check is skipped.
        if(endOfWarMills != 0)
        {
            // The stored end time is compared with time since boot from uptimeMillis, so it only
            // makes sense if it was recorded on that same clock.
            long currentMills = SystemClock.uptimeMillis();

            if(currentMills > endOfWarMills)
            {
                // Logging out happens before the dialog, so updateButtonsState, which onResume
                // calls next, already sees the account as logged out.
                application.logoutAccount();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.wareneded_dialog_title);
                alert.setMessage(R.string.wareneded_dialog_message);

                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        }
    }

    /**
     * The counter and the flag live in the apprating preferences, and once dontshowagain is true
     * nothing is counted or shown. Example: launches 1 to 4 only save the count, and launch 5
     * saves 5 and shows the dialog. It keeps showing on every later creation until a button sets
     * the flag or rewinds the count.
     */
    private void handleRateDialog() {
        final SharedPreferences prefs = getSharedPreferences(APPRATE_PREFS, 0);

        if (!prefs.getBoolean("dontshowagain", false)) {
            // One editor is shared by the new count and all three button handlers. The handlers
            // run later, after the commit below has already saved the count.
            final SharedPreferences.Editor editor = prefs.edit();
            long launchCount = prefs.getLong("launch_count",0) + 1;
            editor.putLong("launch_count", launchCount);

            if (launchCount >= LAUNCHES_UNTIL_RATE_DIALOG) {
                // A plain Dialog with a custom three-button layout. Each handler below dismisses
                // it itself.
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.three_buttons_dialog);
                dialog.setTitle(R.string.rateapp_dialog_title);

                TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
                dialogMessage.setText(R.string.rateapp_dialog_message);

                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButton1);
                dialogButton.setText(R.string.dialog_button_rate);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rate and No thanks both set this flag, which stops all counting and
                        // prompting from then on. Without a store app Rate leaves it unset.
                        try {
                            MainMenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainMenuActivity.this, "No app store is installed", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
                dialogButton = (Button) dialog.findViewById(R.id.dialogButton2);
                dialogButton.setText(R.string.dialog_button_later);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // roll the launch count back so the dialog shows again on a later launch
                        editor.putLong("launch_count", LAUNCHES_UNTIL_RATE_DIALOG - 2);
                        // Example: the count becomes 3, so the next launch saves 4 and the one
                        // after reaches 5 and shows the dialog again.
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                dialogButton = (Button) dialog.findViewById(R.id.dialogButton3);
                dialogButton.setText(R.string.dialog_button_nothanks);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the flag that stops counting and prompting for good.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            // Saves the incremented count. show returns at once, so this runs before any button is
            // pressed.
            editor.commit();
        }
    }

    /**
     * Reloads the current account first. A missing account, an empty nickname or a logged-out
     * account all count as logged out.
     */
    private void updateButtonsState()
    {
        ClashOfClansUtilityApplication application = (ClashOfClansUtilityApplication) getApplication();
        application.restoreCurrentAccount();

        Account currentAccount = application.getCurrentAccount();

        if(currentAccount == null
                || currentAccount.getNickName().equals("")
                || !currentAccount.isLoggedIn())
        {
            // Logged out: offer register and join, and hide the war and logout buttons.
            leaderRegisterButton.setVisibility(View.VISIBLE);
            joinActiveClanButton.setVisibility(View.VISIBLE);
            clanWarButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }
        else
        {
            // Logged in: the reverse set.
            leaderRegisterButton.setVisibility(View.GONE);
            joinActiveClanButton.setVisibility(View.GONE);
            clanWarButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    public void registerLeaderAction(View view)
    {
        // Start Register Leader Activity
        Intent registerLeaderActivityIntent = new Intent(this, LeaderRegisterActivity.class);
        startActivity(registerLeaderActivityIntent);
    }

    public void joinActiveClanAction(View view)
    {
        // Start Join Active Clan Activity
        Intent joinClanActivityIntent = new Intent(this, JoinActiveClanActivity.class);
        startActivity(joinClanActivityIntent);
    }

    public void clanWarButtonAction(View view)
    {
        Intent clanTableActivityIntent = new Intent(this, ClanTableActivity.class);
        // Marks this menu as the caller for ClanTableActivity.
        clanTableActivityIntent.putExtra("parentActivity", "menu");

        startActivity(clanTableActivityIntent);
    }

    public void logoutButtonAction(View view)
    {
        // Asks for confirmation before logging out.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.main_menu_logout_dialog_title));
        alert.setMessage(getString(R.string.main_menu_logout_dialog_message));

        // No only closes the dialog.
        alert.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ClashOfClansUtilityApplication application = (ClashOfClansUtilityApplication) getApplication();
                application.logoutAccount();

                // The buttons are refreshed here because an AlertDialog does not pause this
                // activity, so onResume will not run.
                updateButtonsState();
            }
        });

        alert.show();
    }

    public void showInformationAction(View view)
    {
        // Start Information Activity
        Intent informationActivityIntent = new Intent(this, InformationActivity.class);
        startActivity(informationActivityIntent);
    }

    /**
     * Shows the flags in a list dialog and saves the chosen language. Only the row position is
     * passed on, so the flag order here and the case order in the switch below must match.
     */
    public void languagesAction(View view)
    {
        // Build the Select Language dialog list
        Integer[] flags = new Integer[]{R.drawable.en,
                R.drawable.italy,
                R.drawable.indonesia,
                R.drawable.portuguese,
                R.drawable.spanish,
                R.drawable.german,
                R.drawable.arabic,
                R.drawable.hebrew,
                R.drawable.french,
                R.drawable.japan,
                R.drawable.korea,
                R.drawable.turky,
                R.drawable.russia,
                R.drawable.china};

        ListAdapter adapter = new LangDialogAdapter(this, flags);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.dialog_title_select_language));

        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Falls back to en for any position that has no case.
                String langCode = "en";
                switch(which)
                {
                    case 0:
                        langCode = "en";
                        break;
                    case 1:
                        langCode = "it";
                        break;
                    case 2:
                        langCode = "in";
                        break;
                    case 3:
                        langCode = "pt";
                        break;
                    case 4:
                        langCode = "es";
                        break;
                    case 5:
                        langCode = "de";
                        break;
                    case 6:
                        langCode = "ar";
                        break;
                    case 7:
                        langCode = "he";
                        break;
                    case 8:
                        langCode = "fr";
                        break;
                    case 9:
                        langCode = "ja";
                        break;
                    case 10:
                        langCode = "ko";
                        break;
                    case 11:
                        langCode = "tr";
                        break;
                    case 12:
                        langCode = "ru";
                        break;
                    case 13:
                        langCode = "zh";
                    break;
                }

                // Stored under langCodeOption in the LanguageOptions preferences with commit, so
                // it is written before the relaunch below.
                SharedPreferences settings = getSharedPreferences("LanguageOptions", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("langCodeOption", langCode);
                editor.commit();

                // Starts a fresh copy of this activity with its own intent and no animation, then
                // finishes the current one, so the whole screen is rebuilt.
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                finish();
            }
        });

        alert.show();
    }

    public void sendEmail(View v)
    {
        // SENDTO with a mailto URI limits the chooser to apps that handle mailto links. The
        // subject is filled in and the body is left empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto","feedback@mail.example", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "clash of clans war manager feedback");

        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void openFacebookPage(View v)
    {
        // The page link uses a custom scheme that only the package checked here handles. The
        // package is looked up first, and a toast is shown if it is absent rather than starting an
        // intent nothing can handle.
        if(appInstalledOrNot("com.facebook.katana"))
        {
            final String id = "000000000000000";

            String uri = "fb://page/" + id;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
        else
        {
            Toast.makeText(MainMenuActivity.this, "Facebook is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed,
     * which yields false.
     */
    private boolean appInstalledOrNot(String packageName)
    {
        PackageManager pm = MainMenuActivity.this.getPackageManager();
        boolean app_installed = false;
        try
        {
            // Only whether the lookup throws matters. The returned info is not used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }

}
