/*
 * Fetches and displays the kiosk's balance. onCreate reads ChannelID from AppPreferences and, if a
 * network is available, runs FetchBalanceTask. The task calls the GetKioskBalance SOAP method off
 * the main thread and stores the raw reply in the shared field balanceResult. onPostExecute reads
 * that field to either show the balance or raise an alert. Session handling and the navigation bar
 * follow the other kiosk screens, and the refresh button reopens this activity to fetch again.
 */
package in.mpo.mpokiosk;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import common.AppPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.database.LogOutApp;

public class KioskBalance extends Activity implements SessionListener{

	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the main thread.
	 * Its text markers, not the Boolean alone, decide which alert appears.
	 */
	String balanceResult;
	TextView balanceText;
	Button backButton;
	LinearLayout balanceLayout;
	String channelId;
	/**
	 * Computed once per instance and passed as the service argument to every callSoap call here.
	 */
	String serviceName = InputValidators.getServiceUrl("MPOKiosk");
	String errorMessage;
	AlertHelper messenger = new AlertHelper();
	private ProgressDialog pd;
	DatabaseManager databaseManager = null;
	private Context appContext;
	/**
	 * Raised by onSessionExpired and tested in onUserInteraction; never cleared in this class.
	 */
	private Boolean timedOut = false;
	DataRepository sessionChecker = null;
	String prefsName = "KioskDetails";
	
	@Override
	public void onSessionExpired() {
        timedOut = true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kiosk_balance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		databaseManager = new DatabaseManager(KioskBalance.this, prefsName);
		sessionChecker = new DataRepository(KioskBalance.this, prefsName);
		((LogOutApp) this.getApplication()).registerSessionListener(this);
		((LogOutApp) this.getApplication()).startSessionTimer();
		appContext = getApplicationContext();
		// Created before the task is executed below, because onPreExecute calls pd.show() and
		// would otherwise hit a null field.
		pd = new ProgressDialog(this);

		AppPreferences preferences = AppPreferences.getInstance(appContext);
		channelId = preferences.getString("ChannelID");
		balanceLayout = (LinearLayout) findViewById(R.id.balance_linear_layout);
		balanceText = (TextView) findViewById(R.id.balance);
		backButton = (Button) findViewById(R.id.btn_back);

		// Without a network no task runs, so the balance layout keeps its layout-file state and
		// only the alert appears.
		if (NetworkUtils.isNetworkAvailable(KioskBalance.this)) {
			new FetchBalanceTask().execute();

		} else {
			errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
			messenger.showAlert(KioskBalance.this, errorMessage, true);

		}

		View headerBar = findViewById(R.id.linearLayout1);
		TextView titleText = (TextView) headerBar
				.findViewById(R.id.title_header);
		ImageView logoImage = (ImageView) headerBar
				.findViewById(R.id.logo_header);
		titleText.setText("Kiosk Balance");
		logoImage.setImageResource(R.drawable.kioskbalance);
		Button backButton = (Button) headerBar
				.findViewById(R.id.btn_back);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent i = new Intent(KioskBalance.this, MainActivity.class);
				startActivity(i);

			}
		});

		View navBar = findViewById(R.id.linearLayout2);

		ImageButton balance = (ImageButton) navBar
				.findViewById(R.id.refresh_button);
		ImageButton about = (ImageButton) navBar
				.findViewById(R.id.about_button);
		ImageButton home = (ImageButton) navBar
				.findViewById(R.id.home_button);
		ImageButton logout = (ImageButton) navBar
				.findViewById(R.id.logout_button);
		ImageButton transaction = (ImageButton) navBar
				.findViewById(R.id.transaction_button);

		// Refresh starts a fresh KioskBalance instance whose onCreate repeats the fetch; this
		// instance stays beneath it.
		balance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(KioskBalance.this,
						KioskBalance.class);
				startActivity(i);

			}
		});

		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(KioskBalance.this,
						LoginActivity.class);
				i.putExtra("Logout", "Y");
				i.putExtra("Flag", "GetLogout");
				startActivity(i);

			}
		});

		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(KioskBalance.this,
						MainActivity.class);
				startActivity(i);

			}
		});

		transaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(KioskBalance.this,
						TransactionActivity.class);
				startActivity(i);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * An expired session logs out; otherwise each interaction restarts the shared session timer.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	    if (timedOut) {
    	    sessionChecker.logout(this);
    	} else {
    	    ((LogOutApp) getApplication()).resetSessionTimer();
    	}
	}

	/**
	 * Ignores its varargs and reads channelId and serviceName from the activity. It returns true
	 * only when the reply carries neither the Null nor the Error marker.
	 */
	private class FetchBalanceTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			pd.show();		
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			// A cancelled task returns null without calling the service. AsyncTask then calls
			// onCancelled instead of onPostExecute, so this null is never unboxed there.
			if (isCancelled()) {
			    return null;
			}
			
			Boolean result = false;
			
			// Reset on each run; the lowercase "null" matches neither marker tested later.
			balanceResult = "null";
			
			try {
				String[] paramNames = {"ChannelID"};
				String[] paramVals = {channelId};
				balanceResult=	SoapClient.callSoap("GetKioskBalance", serviceName,paramNames,paramVals);
				// An empty SOAP element arrives as anyType{} and is replaced with a readable
				// message. That message contains neither Null nor Error, so the check below still
				// sets true and onPostExecute shows it in the balance field.
				if(balanceResult.contains("anyType{}")) {
		    		balanceResult = "No response from server!!";
		    	}
				
				// Any reply without "Null" or "Error" counts as success.
				if(! balanceResult.contains("Null") && ! balanceResult.contains("Error")) {
					result = true;
				}
				
			} catch (Exception exception) {
				exception.printStackTrace();
				// Any exception, including one from calling contains on a null reply, leaves
				// result false and sets the lowercase marker that onPostExecute tests with equals.
				balanceResult = "error";
			}

			return result;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean balanceResultResponse) {
			
			// Dismissed before any branch so the progress dialog never stays over an alert.
			if (pd.isShowing()) {				
				pd.dismiss();
			}
			
			if (balanceResultResponse) {
				
				try {
					
					// A reply of exactly "0" leaves the layout untouched. Any other success is
					// shown with every $ removed, so "$1250.50" becomes "1250.50".
					if (!balanceResult.equals("0")) {
						
						balanceLayout.setVisibility(View.VISIBLE);

						balanceText.setText(balanceResult.toString().replace("$", ""));

					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (balanceResult.contains("Error") || balanceResult.equals("error")) {
				// Reached for a server reply containing Error, or for the local "error" set by the
				// exception path.
				errorMessage = "We caught some problem, Please try again later";
				messenger.showAlert(KioskBalance.this, errorMessage, true);

			} else if (balanceResult.contains("Null")) {

				// A Null reply shows the message twice: once through messenger and once in a
				// dialog whose OK button opens MainActivity.
				errorMessage = "No Balance Details Found Please try again";
				messenger.showAlert(KioskBalance.this, errorMessage, true);

				AlertDialog alertDialog = new AlertDialog.Builder(
						KioskBalance.this).create();

				alertDialog.setMessage(errorMessage);
				// This setButton(CharSequence, listener) overload is deprecated, hence the
				// SuppressWarnings on onPostExecute.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(KioskBalance.this,MainActivity.class);
						startActivity(intent);
					}
				});
				
				alertDialog.show();

			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
