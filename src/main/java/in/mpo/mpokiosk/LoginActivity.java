/*
 * Drives the kiosk sign-in screen, where a user logs in either with a user name and password or
 * with a stored PIN, each through a SOAP call whose JSON reply is written to AppPreferences before
 * MainActivity starts. onCreate does the setup in order: it forwards any deeplink, asks for
 * permissions, then starts a logout or a version check depending on the launch extras. After that
 * it makes sure the local database exists and wires the tabs and buttons. The three AsyncTask
 * classes share the response, userId, password and imei fields, and each one's onPostExecute reads
 * what its doInBackground left there. A version check that finds a newer release sets
 * updateRequired, and that flag blocks all three buttons.
 */
package in.mpo.mpokiosk;

import app.core.AlertHelper;
import app.core.AssetDatabaseHelper;
import app.core.BusyState;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.PinEntry;
import app.core.SoapClient;

import common.AppPreferences;
import common.TabState;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import in.mpo.paytmEDC.EDCPaymentResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Service URL used by the login and logout calls, while the version check asks InputValidators
     * for the "MPO" URL instead.
     */
    private static String namespace = InputValidators.getServiceUrl("MPOKiosk");
    /**
     * Raw reply text shared by all three tasks: each doInBackground resets it and then overwrites
     * it with the server reply, a replacement message or "error", and the matching onPostExecute
     * parses or displays it.
     */
    String response = "Null";
    EditText userNameField, passwordField, pinField;
    Button loginButton, pinLoginButton, generatePinButton;
    RelativeLayout passwordLayout, pinLayout;
    /**
     * loginMode is "0" for a PIN login, where the value comes from the stored PinEntry, and "1"
     * for the password button. LoginTask branches on it to choose its credentials and the
     * preference flags it writes.
     */
    String userId, password, blank = "", channelId, otp = "", kioskUserId, imei, loginMode, loginDetailsTag = "KioskLoginDetails", pinNo, pinUserId;
    String placeholder = "", flag = "CheckAppVersion", logoutFlag, message;
    Handler handler = new Handler();
    Runnable finishRunnable = null;
    AlertHelper alertHelper = new AlertHelper();

    private ProgressDialog progressDialog;

    String kioskPrefsName = "KioskDetails", packageName = "in.mpo.mpokiosk";

    DatabaseManager kioskStore = null;
    DataRepository pinRepository = null;
    private LoginTask loginTask;
    VersionCheckTask versionCheckTask;
    LogoutTask logoutTask;
    Context appContext;


    /**
     * PERMISSIONS
     */
    boolean updateRequired = false;

    /**
     * Whole array is passed to requestPermissions, but only the first three entries decide whether
     * a request is made at all.
     */
    String permissions[] = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Asks for permissions only when one of the first three is missing. It requests directly when
     * no rationale is due for any of them, and otherwise first shows a dialog whose Grant button
     * repeats the request with code 100. When all three are already granted, nothing is asked,
     * even if later entries are missing.
     */
    private void requestPermissions() {
        if ((ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, permissions[2]) != PackageManager.PERMISSION_GRANTED)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2])) {
                ActivityCompat.requestPermissions(this, permissions, 100);
            } else {// User refused to grant permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Need Multiple Permissions");
                builder.setMessage("This app needs Camera and Location permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(LoginActivity.this, permissions, 100);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Returns true only when both fields are non-empty. InputValidators.checkNotEmpty sets the
     * field's own error message.
     */
    private boolean validateLogin() {
        boolean valid = true;

        valid = InputValidators.checkNotEmpty(userNameField, "User Name can not be blank");

        // Both fields are always checked so that each one shows its own error
        if (!InputValidators.checkNotEmpty(passwordField, "Password can not be blank")) {
            valid = false;
        }
        return valid;
    }

    /*
     * Version Check Post process Update
     * */
    private class VersionCheckTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * Asks the server for the app's release version and reports success only when the reply
         * contains "AppVersion" and not "Null". An exception leaves response as "error" and the
         * result false, so onPostExecute does nothing.
         */
        @Override
        protected Boolean doInBackground(String... voids) {
            // Check if cancelled.
            if (isCancelled()) return null;

            boolean status = false;
            response = "null";

            // Uses a different service URL from the login and logout calls, with the fixed
            // platform and app name as the two parameters.
            String namespace = InputValidators.getServiceUrl("MPO"), webMethName = "GetAppVersion";
            String arg[] = new String[]{"Type", "AppName"};
            String val[] = new String[]{"Android", "MPOKiosk"};

            try {

                response = SoapClient.callSoap(webMethName, namespace, arg, val);

                // An empty SOAP result is replaced by readable text, which then fails the
                // "AppVersion" test.
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                if (!response.contains("Null")) {
                    if (response.contains("AppVersion")) {

                        status = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * On success it compares the installed versionName with the server's version. If the
         * installed one is older, it shows the update dialog and sets updateRequired, which makes
         * every login and PIN button show an update message instead of acting. Any JSON or package
         * lookup failure is printed and leaves updateRequired false.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                try {

                    PackageInfo pInfo = null;
                    String currentVersion = null, updateMessage;
                    pInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
                    currentVersion = pInfo.versionName;
                    String latestVersion = currentVersion;

                    JSONArray replyMessageArr = new JSONObject(response).getJSONArray("AppVersion");
                    // When the array holds several entries, the last entry's "Version" wins. An
                    // empty array leaves latestVersion equal to the current version, so no update
                    // is offered.
                    for (int i = 0; i < replyMessageArr.length(); i++) {
                        latestVersion = replyMessageArr.getJSONObject(i).getString("Version").toString();
                    }

                    // For example, an installed 1.9 against a server 1.10 gives -1, so the update
                    // is offered. An installed 2.0 against a server 2.0 gives 0, so it is not.
                    if (compareVersions(currentVersion, latestVersion) < 0) {
                        updateMessage = "New version of " + getString(R.string.app_name) + " available. Update now!";
                        showUpdateDialog(true, updateMessage);
                        updateRequired = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Parses one dotted part as a double. A part that is not numeric throws NumberFormatException.
     */
    private double parseVersion(String versionName) {

        return Double.valueOf(versionName.trim());
    }

    // Compares dotted versions part by part as numbers, a missing part counting as 0, so 1.10 is newer than 1.9.
    private int compareVersions(String versionName, String otherName) {
        String[] parts = versionName.trim().split("\\."), otherParts = otherName.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // A missing part counts as "0", so "2" and "2.0" compare equal: the second round
            // compares 0 with 0 and the loop ends returning 0.
            int order = Double.compare(parseVersion(i < parts.length ? parts[i] : "0"), parseVersion(i < otherParts.length ? otherParts[i] : "0"));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /**
     * Only acts when isAlert is true. The dialog cannot be dismissed by tapping outside, ok opens
     * the store page for packageName through a market URI, and cancel just closes it.
     */
    public void showUpdateDialog(boolean isAlert, String message) {
        if (isAlert) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(message).setCancelable(false).setPositiveButton("ok",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // startActivity throws ActivityNotFoundException when no app on the
                            // device handles a market URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(intent);

                        }
                    });

            builder1.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder1.create();

            alertDialog.show();
        }
    }

    /**
     * Returns an identifier for the device, or an empty string when READ_PHONE_STATE is not
     * granted or the lookup fails. In either missing-permission branch it also requests that
     * permission with code 1010, so the first launch sends an empty value.
     */
    public String getDeviceId(Context context) {

        String d_id = "";

        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // From Android O onward it reads Settings.Secure.ANDROID_ID, guarded by a try block. Older
        // releases use TelephonyManager.getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (tm != null) {
                    try {
                        // The returned value is discarded. Only an exception thrown here matters,
                        // because it skips the ANDROID_ID read and leaves d_id empty.
                        tm.hasCarrierPrivileges();


                        d_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
            }
        } else {


            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (tm != null) {
                    // getDeviceId needs READ_PHONE_STATE, which the enclosing check has just
                    // confirmed.
                    d_id = tm.getDeviceId();                //Requires Manifest.permission.READ_PHONE_STATE
                }
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
            }

        }


        return d_id;
    }


    /**
     * Closes the soft keyboard attached to the window of the given field.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Sends the user to the home screen instead of a previous activity, then finishes and ends the
     * whole process. Any running task therefore dies with it.
     */
    @Override
    public void onBackPressed() {

        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(a);

        finish();
        System.exit(0);
    }

    /**
     * Setup order matters here. The deeplink is forwarded first, then permissions are asked, then
     * a logout or version check starts. After that the database is created if missing, the stores
     * are opened, the views are bound, imei is read and the tabs and buttons are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Prevent Screen Orientation

        appContext = getApplicationContext();

        // A "deeplink" extra is passed on unchanged to EDCPaymentResponse. This activity still
        // goes on to build its own screen.
        if (getIntent() != null && getIntent().hasExtra("deeplink")) {
            String deeplinkData = getIntent().getStringExtra("deeplink");

            // Launch the activity
            Intent i = new Intent(this, EDCPaymentResponse.class);
            i.putExtra("deeplink", deeplinkData);
            startActivity(i);
        }

        requestPermissions();

        Bundle bndl = null;
        try {
            bndl = getIntent().getExtras();
            // Any extras, including a deeplink alone, skip the version check. If the "Logout" or
            // "Flag" extra is missing, the null dereference below is caught and printed, so no
            // logout starts.
            if (bndl != null) {
                flag = bndl.getString("Flag");
                logoutFlag = bndl.getString("Logout");
                // The logout runs only for the pair "Y" and "GetLogout". It sends the credentials
                // saved by the last successful login.
                if (logoutFlag.equals("Y") && flag.equals("GetLogout")) {

                    new LogoutTask().execute();
                }
            } else {
                // With no network the version check is skipped, so updateRequired stays false and
                // logins are allowed.
                if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                    new VersionCheckTask().execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Database Creation
        AssetDatabaseHelper db = new AssetDatabaseHelper(this, kioskPrefsName);
        db.databaseExists(kioskPrefsName);

        // Creates the KioskDetails database through AssetDatabaseHelper on first run. An Error
        // thrown while doing so is shown as a toast and not rethrown, so setup continues.
        if (!db.databaseExists(kioskPrefsName)) {
            try {
                db.ensureDatabase(true, kioskPrefsName);
            } catch (Error e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }


        // Both stores use the KioskDetails database. pinRepository is what the PIN button
        // searches.
        kioskStore = new DatabaseManager(this, kioskPrefsName);
        pinRepository = new DataRepository(this, kioskPrefsName);

        progressDialog = new ProgressDialog(this);
        userNameField = findViewById(R.id.userName);
        passwordField = findViewById(R.id.password);
        pinField = findViewById(R.id.pinField);
        loginButton = findViewById(R.id.signInButton);
        passwordLayout = findViewById(R.id.passwordLayout);
        pinLayout = findViewById(R.id.pinLayout);
        pinLoginButton = findViewById(R.id.signInPinButton);
        generatePinButton = findViewById(R.id.generatepinButton);


        /*IMEI Code*/
        imei = getDeviceId(appContext);


        /*Tab Code*/
        TabHost tabHost = findViewById(R.id.tabHost);
        // setup must be called before tabs are added to a TabHost that is found by id.
        tabHost.setup();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Tab for LOGIN BY PASSWORD
        TabHost.TabSpec logInByPasswordTabSpec = tabHost.newTabSpec("Login By Password");
        logInByPasswordTabSpec.setContent(R.id.tab2);
        logInByPasswordTabSpec.setIndicator("LOGIN BY UID");

        tabHost.addTab(logInByPasswordTabSpec);

        // Tab for LOGIN BY PIN
        TabHost.TabSpec loginByPinTabSpec = tabHost.newTabSpec("Login By Pin");
        loginByPinTabSpec.setContent(R.id.tab3);
        loginByPinTabSpec.setIndicator("LOGIN BY PIN");

        tabHost.addTab(loginByPinTabSpec);

        tabHost.setCurrentTab(0);

        // Repaints every tab as unselected and then the current one as selected. It then shows
        // only the fields of the chosen mode, clearing the PIN field whenever the PIN tab opens.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String arg0) {

                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#000000")); // for unselected tab
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#999999")); // for all Non selected tab
                }

                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#f7f5f5")); // for selected tab
                ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#19B8E6")); // for selected tab

                // The tag passed in is the TabSpec tag, so "Login By Password" identifies the
                // first tab.
                if (arg0.contains("Login By Password")) {
                    userNameField.setVisibility(View.VISIBLE);
                    passwordField.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    pinField.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.GONE);
                } else {
                    pinField.setVisibility(View.VISIBLE);
                    pinField.setText("");
                    pinLayout.setVisibility(View.VISIBLE);
                    userNameField.setVisibility(View.GONE);
                    passwordField.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        });

        // Each pass styles both tab titles and backgrounds. Tab 0 starts blue on light grey and
        // tab 1 black on dark grey, matching the colours the change listener uses.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title).setLayoutParams(layoutParams);

            TextView tv = tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);

            tv.setTextColor(Color.parseColor("#19B8E6"));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(17);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

            TextView tv1 = tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);

            tv1.setTextColor(Color.parseColor("#000000"));
            tv1.setGravity(Gravity.CENTER);
            tv1.setTextSize(17);
            tv1.setTypeface(tv.getTypeface(), Typeface.BOLD);

            tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#f7f5f5")); // selected
            tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#999999")); // unselected
        }
        // Reopens the PIN tab when the shared TabState says it was last in use, and sets the
        // PIN-only field visibility directly as well.
        if (TabState.currentTab.contains("Login By Pin")) {
            tabHost.setCurrentTab(1);
            pinField.setVisibility(View.VISIBLE);
            pinField.setText("");
            pinLayout.setVisibility(View.VISIBLE);
            userNameField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);

        }


        finishRunnable = new Runnable() {
            @Override
            public void run() {
                if (!pinUserId.equals("") && !password.equals("")) {
                    new LogoutTask().execute();
                }
                finish();
            }
        };

        // Password login: it hides the keyboard from both fields and validates them. It then
        // refuses while an update is required and needs a network before starting LoginTask in
        // mode "1".
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(userNameField);
                hideKeyboard(passwordField);
                if (validateLogin()) {

                    if (!updateRequired) {
                        if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                            loginMode = "1";
                            new LoginTask().execute();
                        } else {
                            message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                            alertHelper.showAlert(LoginActivity.this, message, true);

                        }
                    } else {

                        message = "Please Update Your " + getString(R.string.app_name) + " App.";
                        alertHelper.showAlert(LoginActivity.this, message, true);
                    }
                }

            }
        });

        // Opens PinGenerateActivity unless an update is required.
        generatePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!updateRequired) {
                    Intent i = new Intent(LoginActivity.this, PinGenerateActivity.class);
                    startActivity(i);
                } else {
                    message = "Please Update Your " + getString(R.string.app_name) + " App.";
                    alertHelper.showAlert(LoginActivity.this, message, true);
                }

            }
        });


        // PIN login: it looks up saved logins matching the typed PIN and copies the match's user
        // ID, password, channel and login mode into the fields LoginTask reads. LoginTask
        // therefore uses whatever mode the stored entry carries.
        pinLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pinNo = pinField.getText().toString().trim();

                AppPreferences preferences = AppPreferences.getInstance(appContext);

                if (!updateRequired) {

                    // A blank PIN only triggers the field error message and starts no request.
                    if (pinNo.equals("")) {
                        InputValidators.checkNotEmpty(pinField, "Pin No can not be blank");

                    } else {
                        // A null result produces no message at all, while an empty list reports a
                        // wrong PIN.
                        ArrayList<PinEntry> users = pinRepository.findLoginsByPin(pinNo);
                        if (users != null) {

                            if (users.size() > 0) {
                                // With several entries for one PIN, the last one's values are the
                                // ones sent.
                                for (int i = 0; i < users.size(); i++) {
                                    pinUserId = users.get(i).getPinUserId();
                                    password = users.get(i).getPassword();
                                    channelId = users.get(i).getChannelId();
                                    loginMode = users.get(i).getLoginMode();

                                }
                                if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {

                                    new LoginTask().execute();

                                } else {
                                    message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                                    alertHelper.showAlert(LoginActivity.this, message, true);

                                }

                            } else {
                                message = "You have entered wrong Pin!!";
                                alertHelper.showAlert(LoginActivity.this, message, true);

                            }
                        }
                    }
                } else {
                    message = "Please Update Your MPOKiosk App.";
                    alertHelper.showAlert(LoginActivity.this, message, true);
                }
            }
        });
    }

    /**
     * LoginTask Task Post process Update
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Shows the shared progress dialog and makes it non-cancellable, so the screen stays
         * blocked until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {

            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

        }

        /**
         * Picks the credentials by loginMode: "0" uses the PIN entry's user ID and the password
         * already copied from it, and any other value reads the two text fields. It then calls
         * "KioskLogin" with the device identifier as the third value.
         */
        @SuppressLint("WrongThread")
        @Override
        protected Boolean doInBackground(String... voids) {
            // Check if cancelled.
            if (isCancelled()) return null;

            boolean status = false;
            response = "null";

            // Sets the app-wide busy flag before the network call starts.
            BusyState.setBusy(true);

            if (loginMode.equals("0")) {
                userId = pinUserId;

            } else {
                userId = userNameField.getText().toString().trim();
                password = passwordField.getText().toString().trim();
            }

            String namespace = LoginActivity.namespace, webMethName = "KioskLogin";
            String arg[] = new String[]{"userId", "password", "userIP"};
            // The order of val must match arg, because the two arrays are paired by position in
            // the SOAP call.
            String val[] = new String[]{userId, password, imei};

            try {

                response = SoapClient.callSoap(webMethName, namespace, arg, val);

                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                // Success needs a reply that contains "KioskDetails" and not "Null". An empty SOAP
                // result was already replaced by a message that fails this test.
                if (!response.contains("Null")) {
                    if (response.contains("KioskDetails")) {
                        status = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * On success it stores the reply's kiosk details plus the credentials used in
         * AppPreferences and opens MainActivity. LogoutTask later reads UserID, Password and IEMI
         * back from there.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The failure branch is chosen by text in response. A reply containing "Null" gets the
            // mismatch message, and any other text is shown as is. For example, an exception
            // leaves "error", which the case-sensitive "Error" test does not match, so the alert
            // shows "error".
            if (result) {

                try {
                    JSONArray replyMessageArr = new JSONObject(response).getJSONArray("KioskDetails");

                    String emailId = "", mobileNo = "", isSignleServiceKiosk = "N", serviceID = null;
                    JSONObject jsonObj;

                    // Every field is required, so a missing key throws JSONException, which shows
                    // the raw reply instead. When the array holds several objects, the last one's
                    // values are kept. An empty array stores empty values and a null service ID.
                    for (int i = 0; i < replyMessageArr.length(); i++) {

                        jsonObj = replyMessageArr.getJSONObject(i);

                        channelId = jsonObj.getString("ChannelID").toString();
                        otp = jsonObj.getString("OTP").toString();
                        kioskUserId = jsonObj.getString("KioskUserID").toString();

                        isSignleServiceKiosk = jsonObj.getString("IsSignleServiceKiosk").toString();

                        serviceID = jsonObj.getString("ServiceID").toString();

                        emailId = jsonObj.getString("EmailID").toString();
                        mobileNo = jsonObj.getString("MobileNO").toString();

                    }

                    /*Save User ID and Password for Logout */
                    AppPreferences preferences = AppPreferences.getInstance(appContext);

                    // These keys are shared with the rest of the app, including the "IEMI"
                    // spelling, so renaming one would break the code that reads it.
                    preferences.put("ChannelID", channelId);
                    preferences.put("OTP", otp);
                    preferences.put("KioskUserID", kioskUserId);
                    preferences.put("UserID", userId);
                    preferences.put("Password", password);
                    preferences.put("IEMI", imei);
                    preferences.put("isSingleKiosk", isSignleServiceKiosk);
                    preferences.put("KioskServiceID", serviceID);
                    preferences.put("EmailID", emailId);
                    preferences.put("MobileNO", mobileNo);

                    // Only one of IsLoginPin or IsLoginPwd is written on each login, so a value
                    // written by an earlier login of the other kind stays in place.
                    if (loginMode.equals("0")) {
                        preferences.put("IsLoginPin", "0");
                        preferences.put("LoginByPin", "Y");
                    } else {
                        preferences.put("IsLoginPwd", "1");
                        preferences.put("LoginByPin", "N");
                    }

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                    message = response;
                    alertHelper.showAlert(LoginActivity.this, message, true);

                }


            } else if (response.contains("Error")) {

                message = "We caught some problem, Please try again later";
                alertHelper.showAlert(LoginActivity.this, message, true);

            } else if (response.contains("Null")) {

                message = "User Name and Password does not matched!";
                alertHelper.showAlert(LoginActivity.this, message, true);

            } else {
                message = response;
                alertHelper.showAlert(LoginActivity.this, message, true);

            }
        }
    }

    /*
     * Logout Task Post process Update
     * */
    private class LogoutTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * Reads the last login's user ID, password and device identifier from AppPreferences into
         * the shared fields, overwriting imei. It then calls "KioskLogout" and applies the same
         * "KioskDetails" and "Null" success test as login.
         */
        @SuppressLint("WrongThread")
        @Override
        protected Boolean doInBackground(String... voids) {
            // Check if cancelled.
            if (isCancelled()) return null;

            boolean status = false;
            response = "null";

            /*Save User ID and Password for Logout Task */
            AppPreferences preferences = AppPreferences.getInstance(appContext);

            password = preferences.getString("Password");
            userId = preferences.getString("UserID");
            imei = preferences.getString("IEMI");

            String namespace = LoginActivity.namespace, webMethName = "KioskLogout";
            String arg[] = new String[]{"userId", "password", "userIP"};
            String val[] = new String[]{userId, password, imei};

            try {

                response = SoapClient.callSoap(webMethName, namespace, arg, val);
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                if (!response.contains("Null")) {
                    if (response.contains("KioskDetails")) {
                        status = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Only a successful reply has an effect. It blanks the stored session and credential keys
         * and tells the user the session has expired. A failed logout shows nothing and leaves the
         * stored values in place.
         */
        @Override
        protected void onPostExecute(Boolean result) {


            if (result) {

                try {

                    JSONObject jsonResponse = new JSONObject(response);

                    JSONArray replyMessageArr = jsonResponse.getJSONArray("KioskDetails");

                    AppPreferences preferences = AppPreferences.getInstance(appContext);

                    // The device identifier, single-kiosk flag, service ID and login-mode keys are
                    // kept, so only the session and credential values are removed.
                    preferences.put("ChannelID", "");
                    preferences.put("OTP", "");
                    preferences.put("KioskUserID", "");
                    preferences.put("UserID", "");
                    preferences.put("Password", "");
                    preferences.put("EmailID", "");
                    preferences.put("MobileNO", "");


                    message = "Session is expired you are logout!!";
                    alertHelper.showAlert(LoginActivity.this, message, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    message = response;
                    alertHelper.showAlert(LoginActivity.this, message, true);

                }


            }
        }


    }

    /**
     * Cancels with interruption any of the three task fields that holds a task not yet finished,
     * before the activity itself is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancel AsyncTask.
        if (loginTask != null) {
            if (loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                loginTask.cancel(true);
            }
        }

        if (versionCheckTask != null) {
            if (versionCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                versionCheckTask.cancel(true);
            }
        }
        if (logoutTask != null) {
            if (logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
                logoutTask.cancel(true);
            }
        }
        super.onDestroy();
    }


}
