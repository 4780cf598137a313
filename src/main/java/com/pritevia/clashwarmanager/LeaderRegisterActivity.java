/*
 * Registers a new clan with the user as its leader. The clan name, nickname and password, a target
 * count picked from a dialog and a badge picked from a spinner are posted as JSON to /api/clans.
 * The response is handled much as in the join flow: on "ok" a leader Account is saved and
 * ClanTableActivity opens, and error code 101 gets its own message. The spinner is filled by the
 * inner LogoSpinnerAdapter from badge names built in onCreate. registrationRequest blocks a second
 * submission while one is running.
 */
package com.pritevia.clashwarmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.Objects.BitmapHelper;
import com.pritevia.clashwarmanager.server.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderRegisterActivity extends BaseActivity {

    private EditText clanNameTextView;
    private EditText nicknameTextView;
    private EditText passwordTextView;
    private ImageButton clanNameHelpButton;
    private ImageButton clanCodeHelpButton;
    private Spinner chooseLogoSpinner;
    /**
     * Badge names indexed by spinner position: index i holds "badge_" + (i + 1).
     */
    private String[] logosArray;
    private Integer[] logosIntArray;
    private Button targetsButton;
    private Request registrationRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_register);

        clanNameTextView = (EditText)findViewById(R.id.clanNameTextField);
        nicknameTextView = (EditText)findViewById(R.id.nicknameTextField);
        passwordTextView = (EditText)findViewById(R.id.passwordTextField);
        targetsButton = (Button)findViewById(R.id.targetsButton);

        clanNameHelpButton = (ImageButton)findViewById((R.id.clan_name_help));
        clanCodeHelpButton = (ImageButton)findViewById(R.id.clan_code_help);

        clanNameHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopUp("name");
            }
        });

        clanCodeHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopUp("code");
            }
        });

        targetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(LeaderRegisterActivity.this);
                b.setTitle(R.string.registration_targets);
                // target counts from 10 to 50 in steps of 5
                String[] types = new String[9];
                // Index i becomes 10 + 5i, so i = 0 gives "10" and i = 8 gives "50".
                for (int i = 0; i < types.length; i++) types[i] = "" + (10 + i * 5);
                b.setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The tapped index goes back through the same formula, e.g. which = 3
                        // gives 25. That text is later parsed in onSubmit.
                        targetsButton.setText("" + (10 + which * 5));
                    }
                });

                b.show();
            }
        });

        // 51 entries, badge_1 through badge_51, so a spinner position maps straight to badge
        // number position + 1.
        logosArray = new String[51];
        for (int i=0; i < logosArray.length; i++) {
            String filename = "badge_" + (i+1);
            logosArray[i] = filename;
        }

        chooseLogoSpinner = (Spinner)findViewById(R.id.chooseLogoSpinner);
        // The adapter overrides getView and getDropDownView, so both go through getCustomView and
        // not through ArrayAdapter's default view building.
        chooseLogoSpinner.setAdapter(new LogoSpinnerAdapter(LeaderRegisterActivity.this,
                R.id.spinnerItemImage,
                logosArray));
    }

    /**
     * Shows help in a long Toast; the manager code text is the default and the manager clan-name
     * text is used for "name".
     */
    protected void openPopUp(String nameOrCode){
        String msg = getString(R.string.manager_code_help);
        if(nameOrCode == "name")
            msg = getString(R.string.manager_clan_name_help);

        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public void backAction(View view) {
        finish();
    }

    /**
     * The OK button turns the submit button back on, because onSubmit disables it first.
     */
    protected void showAlert(String title, String message) {
        new AlertDialog.Builder(LeaderRegisterActivity.this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        findViewById(R.id.submitButton).setEnabled(true);
                    }
                })
            .show();
    }

    protected void showErrorAlert(String message) {
        showAlert(getString(R.string.leader_register_error_dialog_title), message);
    }

    protected void handleRegistrationResult(JSONObject result) {
        if (result == null) {
            showErrorAlert(getResources().getString(R.string.dialog_msg_undefined_error));
        } else {
            try {
                String status = result.getString("status");
                // Both status matches here ignore case, so "OK" and "ServerError" are accepted as
                // well.
                if (status != null && status.equalsIgnoreCase("ok")) {
                    // logged in successfully
                    Account currentAccount = new Account();
                    currentAccount.setNickName(nicknameTextView.getText().toString().trim().toLowerCase());
                    currentAccount.setClan(clanNameTextView.getText().toString().trim().toLowerCase());
                    currentAccount.setPassword(passwordTextView.getText().toString().trim());
                    currentAccount.setRole("leader");
                    currentAccount.setLoggedIn(true);

                    // save account to preferences
                    ClashOfClansUtilityApplication app = (ClashOfClansUtilityApplication)getApplication();
                    app.setCurrentAccount(currentAccount);
                    app.saveCurrentAccount();

                    // open main table activity with clan table
                    Intent clanTableActivityIntent = new Intent(this, ClanTableActivity.class);
                    startActivity(clanTableActivityIntent);
                } else if (status != null && status.equalsIgnoreCase("servererror")) {
                    showAlert(getString(R.string.dialog_title_maintenance),
                            getString(R.string.dialog_message_maintenance));
                } else {
                    // read error code and handle the error
                    String msg;
                    // A missing errorCode throws JSONException and ends in the generic error. Code
                    // 101 gets the leader registration message and any other code the generic one.
                    int errorCode = result.getInt("errorCode");
                    if (errorCode == 101) {
                        msg = getString(R.string.leader_register_error_dialog_message);
                    } else {
                        msg = getString(R.string.dialog_msg_undefined_error);
                    }
                    showErrorAlert(msg);
                }
            } catch (JSONException e) {
                showErrorAlert(getResources().getString(R.string.dialog_msg_undefined_error));
            } catch (NullPointerException e) {
                showErrorAlert(getResources().getString(R.string.dialog_msg_undefined_error));
            }
        }
    }

    public void onSubmit(View view) {
        final Button submitButton = (Button) view;
        // Disabled at once; onPostExecute or the OK in the alert dialog enables it again.
        submitButton.setEnabled(false);

        // While a request is running, the tap does nothing more and the button stays disabled
        // until it finishes.
        if (registrationRequest == null) {
            Log.v("clash", clanNameTextView.getText().toString());
            if (!clanNameTextView.getText().toString().equals("") &&
                    !nicknameTextView.getText().toString().equals("") &&
                    !passwordTextView.getText().toString().equals("") &&
                    !targetsButton.getText().toString().equals("")) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("clan", clanNameTextView.getText().toString().trim().toLowerCase());
                    params.put("leader", nicknameTextView.getText().toString().trim().toLowerCase());
                    params.put("password", passwordTextView.getText().toString().trim());
                    // Spinner position 0 sends badge-number 1, which matches logosArray[0] =
                    // "badge_1".
                    params.put("badge-number", chooseLogoSpinner.getSelectedItemPosition() + 1);
                    params.put("targets", Integer.parseInt(targetsButton.getText().toString().trim()));

                    // The override enables the button, handles the response, then clears
                    // registrationRequest so a later tap can send again.
                    registrationRequest = new Request("/api/clans", params) {
                        @Override
                        protected void onPostExecute(JSONObject result) {
                            submitButton.setEnabled(true);
                            handleRegistrationResult(result);
                            registrationRequest = null;
                        }
                    };
                    registrationRequest.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The button stays disabled until the OK in this dialog is pressed.
                showErrorAlert(getResources().getString(R.string.dialog_msg_fill_all_fields));
            }
        }
    }

    /**
     * Inner, non-static class, so it can read the activity's logosArray and getLayoutInflater. The
     * closed spinner and its drop-down list share one view builder.
     */
    public class LogoSpinnerAdapter extends ArrayAdapter<String> {

        protected LayoutInflater inflater;

        public LogoSpinnerAdapter(Context context, int textViewResourceId,
                      String[] objects) {
            super(context, textViewResourceId, objects);
            inflater=getLayoutInflater();
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {

            return getCustomView(pos, cnvtView, prnt);
        }
        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {

            // Reuses convertView when the spinner passes one and inflates spinner_item_clan_logo
            // otherwise. Either way the badge bitmap is loaded again from assets on each call.
            if (convertView == null) convertView = inflater.inflate(R.layout.spinner_item_clan_logo, parent, false);
            ImageView icon = (ImageView)convertView.findViewById(R.id.spinnerItemImage);
            // position indexes logosArray, so position 4 shows the asset named badge_5.
            icon.setImageBitmap(BitmapHelper.getBadgeBitmapFromAsset(getContext(), logosArray[position]));
            return convertView;
        }
    }
}
