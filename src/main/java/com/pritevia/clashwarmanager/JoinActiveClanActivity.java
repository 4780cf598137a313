/*
 * Lets a member join an existing clan. The clan name, nickname and clan code are sent as JSON to
 * /api/clans/party through a Request, whose onPostExecute hands the response to
 * handleRegistrationResult. On status "ok" a member Account is built from the same field values,
 * stored in the application and its preferences, and ClanTableActivity is opened. Other statuses
 * show dialogs. registrationRequest is non-null while a request is running.
 */
package com.pritevia.clashwarmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.server.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinActiveClanActivity extends BaseActivity {

    private EditText clanCodeTextView;
    private EditText clanNameTextView;
    private EditText nicknameTextView;
    private ImageButton clanCodeHelpButton;
    private ImageButton clanNameHelpButton;
    /**
     * Non-null only between execute in onSubmit and the reset at the end of onPostExecute;
     * onSubmit skips any new request while it is set.
     */
    private Request registrationRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_active_clan);

        clanCodeTextView = (EditText)findViewById(R.id.clanCodeTextField);
        clanNameTextView = (EditText)findViewById(R.id.clanNameTextField);
        nicknameTextView = (EditText)findViewById(R.id.nicknameTextField);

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
    }

    /**
     * Shows help in a long Toast; the clan-code text is the default and is replaced by the
     * clan-name text for "name".
     */
    protected void openPopUp(String nameOrCode){
        String msg = getResources().getString(R.string.member_code_help);
        if(nameOrCode == "name")
            msg = getResources().getString(R.string.member_clan_name_help);

        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The OK button turns the submit button back on, because onSubmit disables it before checking
     * the fields.
     */
    protected void showAlert(String title, String message) {
        new AlertDialog.Builder(JoinActiveClanActivity.this)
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
        showAlert(getString(R.string.dialog_title_error), message);
    }

    /**
     * A null result gets the generic error dialog; otherwise the branch is chosen by the "status"
     * string.
     */
    protected void handleRegistrationResult(JSONObject result) {
        if (result == null) {
            showErrorAlert(getResources().getString(R.string.dialog_msg_undefined_error));
        } else {
            try {
                String status = result.getString("status");
                // The match ignores case, so "OK" and "ok" both succeed.
                if (status != null && status.equalsIgnoreCase("ok")) {
                    // logged in successfully
                    Account currentAccount = new Account();
                    // The values are normalised as in onSubmit (clan and nickname trimmed and
                    // lowercased, code only trimmed), so the stored account matches what was sent.
                    currentAccount.setNickName(nicknameTextView.getText().toString().trim().toLowerCase());
                    currentAccount.setClan(clanNameTextView.getText().toString().trim().toLowerCase());
                    currentAccount.setPassword(clanCodeTextView.getText().toString().trim());
                    currentAccount.setRole("member");
                    currentAccount.setLoggedIn(true);

                    // save account to preferences
                    ClashOfClansUtilityApplication app = (ClashOfClansUtilityApplication)getApplication();
                    app.setCurrentAccount(currentAccount);
                    // Must follow setCurrentAccount, because saveCurrentAccount reads the account
                    // held by the application.
                    app.saveCurrentAccount();

                    // open main table activity with clan table
                    Intent clanTableActivityIntent = new Intent(this, ClanTableActivity.class);
                    startActivity(clanTableActivityIntent);
                } else if (status != null && status.equals("servererror")) {
                    showAlert(getString(R.string.dialog_title_maintenance),
                            getString(R.string.dialog_message_maintenance));
                } else {
                    // read error code and handle the error
                    String msg;
                    // A missing or non-numeric errorCode makes getInt throw JSONException, which
                    // ends in the generic error. Code 102 gets the login-error text and any other
                    // code the generic one.
                    int errorCode = result.getInt("errorCode");
                    if (errorCode == 102) {
                        msg = getString(R.string.join_active_clan_login_error_dialog_message);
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

    public void backAction(View view) {
        finish();
    }

    public void onSubmit(View view) {
        // Disabled at once so repeat taps do nothing. onPostExecute or the dialog's OK enables it
        // again.
        final Button submitButton = (Button)view;
        submitButton.setEnabled(false);

        // If a request is still running, the tap does nothing more and the button stays disabled
        // until that request finishes.
        if (registrationRequest == null) {
            if (!clanNameTextView.getText().toString().equals("") &&
                    !nicknameTextView.getText().toString().equals("") &&
                    !clanCodeTextView.getText().toString().equals("")) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("clan", clanNameTextView.getText().toString().trim().toLowerCase());
                    params.put("nickname", nicknameTextView.getText().toString().trim().toLowerCase());
                    params.put("password", clanCodeTextView.getText().toString().trim());

                    // The override enables the button, handles the response, then clears
                    // registrationRequest so a later tap can submit again.
                    registrationRequest = new Request("/api/clans/party", params) {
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
}
