/*
 * Takes a wallet recharge amount, checks it, and passes it inside a PaymentDetails to
 * PayTMReviewPayment for payment. The channel, user, email and mobile values come from
 * AppPreferences in onCreate and are joined with fixed product, type and currency values. The
 * screen also registers with the application's session timer: onSessionExpired sets a flag that
 * onUserInteraction checks on each touch. The title and bottom bars open other screens.
 */
package in.mpo.mpokiosk;

import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.SessionListener;
import app.core.NetworkUtils;
import app.core.AlertHelper;
import app.core.InputValidators;

import model.PaymentDetails;

import common.AppPreferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpopaytm.PayTMReviewPayment;

public class WalletRecharge extends Activity implements SessionListener {

	Context appContext;
	EditText amountField;
	Button rechargeButton;
	PaymentDetails paymentDetails;
	/**
	 * onCreate fills these from AppPreferences; amountText holds the trimmed field text from the
	 * last Pay Now tap.
	 */
	String kioskUserId, channelId, emailId, mobileNo, errorMessage, amountText;	
	DatabaseManager sessionManager = null;
	private Boolean sessionExpired = false;
	DataRepository inactivityTimer = null;
	/**
	 * The preference name given to both DatabaseManager and DataRepository.
	 */
	String prefsName = "KioskDetails";
	AlertHelper alertHelper = new AlertHelper();
	
	/**
	 * This message goes into PaymentDetails together with paymentType TOP, currency R and the
	 * product and description text; this class never changes any of them.
	 */
	String acceptedMessage = "Your request has been accepted, Kindly proceed to Pay Now for FINAL PAYMENT";
	String paymentType = "TOP", currency = "R", productInfo = "Wallet Recharge", 
			description = "Wallet Recharge";
	
    /**
     * Until onSessionExpired fires, every touch resets the application session timer. After that,
     * touches go to the inactivity handler, and the flag is never cleared here.
     */
    @Override
    public void onUserInteraction() {   	
        super.onUserInteraction();
        if(sessionExpired) {
            inactivityTimer.logout(this);
        }
        else {
        	((LogOutApp) getApplication()).resetSessionTimer();
        } 
    }
    
    @Override
    public void onSessionExpired() {
        sessionExpired = true;
    }
    
    /**
     * The empty check and its message are left to InputValidators; the caller adds the digit and
     * minimum checks.
     */
    private boolean isAmountValid() {
    	return (InputValidators.checkNotEmpty(amountField, "Please Enter a valid Recharge Amount"));
    }
    
    /**
     * The soft keyboard is hidden through the field's window token, so the field must be attached
     * to the window.
     */
    public void hideKeyboard(EditText inputEditText) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
	}
    
	@Override
    public void onBackPressed () {
		super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_wallet_recharge);
        // Both helpers use the KioskDetails preference name. The application then gets this
        // activity as its session listener and starts the timer that onUserInteraction resets.
        sessionManager = new DatabaseManager(this, prefsName);
        inactivityTimer = new DataRepository(this, prefsName);
        ((LogOutApp) getApplication()).registerSessionListener(this);
    	((LogOutApp) getApplication()).startSessionTimer();
        appContext = getApplicationContext();
               
        amountField = (EditText) findViewById(R.id.etRechargeAmount);        
        rechargeButton = (Button) findViewById(R.id.buttonPayNow);

        View titleBar = (View) findViewById(R.id.include1);
        TextView title = (TextView) titleBar.findViewById(R.id.textViewHeader);
        ImageView topIconView = (ImageView) titleBar.findViewById(R.id.ivTopIcon);
        title.setText("Wallet Recharge");
        topIconView.setImageResource(R.drawable.wallet);
        Button back = (Button) titleBar.findViewById(R.id.buttonBack);
        back.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               // Back starts MainActivity with a new intent instead of finishing this screen.
               Intent i = new Intent(WalletRecharge.this, MainActivity.class);
               startActivity(i);
           }
       });
            
        View bottomMenuBar = (View) findViewById(R.id.include2);
        ImageButton balanceButton = (ImageButton) bottomMenuBar.findViewById(R.id.kioskBalanceButton);
        ImageButton searchButton = (ImageButton) bottomMenuBar.findViewById(R.id.searchButton);
        ImageButton homeButton = (ImageButton) bottomMenuBar.findViewById(R.id.homeButton);
        ImageButton logoutButton = (ImageButton) bottomMenuBar.findViewById(R.id.logoutButton);
        ImageButton transactionsButton = (ImageButton) bottomMenuBar.findViewById(R.id.transactionButton);

        balanceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(WalletRecharge.this, KioskBalance.class);
                startActivity(i);
            }
        });
        
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through LoginActivity with the extras Logout=Y and Flag=GetLogout.
                Intent i = new Intent(WalletRecharge.this, LoginActivity.class);
                i.putExtra("Logout", "Y");
            	i.putExtra("Flag", "GetLogout");
                startActivity(i);
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(WalletRecharge.this, MainActivity.class);
                startActivity(i);
            }
        });

        transactionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(WalletRecharge.this, TransactionActivity.class);
                startActivity(i);
            }
        });
        // These are read once per onCreate, so a later preference change is not seen until the
        // activity is created again.
        AppPreferences prefs = AppPreferences.getInstance(appContext);
        channelId = prefs.getString("ChannelID");
        kioskUserId = prefs.getString("KioskUserID");
		emailId = prefs.getString("EmailID");
		mobileNo = prefs.getString("MobileNO");
		
		rechargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(amountField);
				// The regex and parseInt both see the trimmed text, so " 1500 " passes. The regex
				// runs before parseInt, so text such as "12.5" never reaches parseInt, and the
				// nine-digit limit keeps the value at most 999999999, below the int maximum of
				// 2147483647.
				amountText = amountField.getText().toString().trim();
				// Connectivity is checked first, so when offline only the connection message
				// appears and the amount is not checked.
				if(NetworkUtils.isNetworkAvailable(WalletRecharge.this)) {
					// An amount passes only when it is a whole number of at most nine digits and
					// greater than 999, so 1000 is the smallest accepted value.
					if (isAmountValid() && amountText.matches("\\d{1,9}") 
							&& Integer.parseInt(amountText) > 999) {
						
						// The amount goes in as the trimmed text, not the parsed number, and the
						// remaining arguments are fixed empty strings and 0.0.
						paymentDetails = new PaymentDetails(channelId, 
		                		kioskUserId, amountText, productInfo, 
		                		paymentType, description, currency, emailId, mobileNo, 
		                		acceptedMessage, "", 0.0, "", "",
								"", "", "", "", "", "");
						
						Intent paymentIntent = new Intent(WalletRecharge.this, PayTMReviewPayment.class);
						// PayTMReviewPayment gets the details under the extra key PaymentDetails.
						paymentIntent.putExtra("PaymentDetails", paymentDetails);
						startActivity(paymentIntent);
	
					}
					else{
						errorMessage = "Please Enter Valid Recharge Amount!";

						// A non-empty amount below 1000, such as 500, gets the minimum-amount
						// message. An empty field, a decimal or ten digits or more keep the generic message.
						if(amountText.matches("\\d{1,9}") && Integer.parseInt(amountText) < 1000) {
							errorMessage = "Minimum Recharge Amount is Rs. 1000/-";
						}
		        		alertHelper.showAlert(WalletRecharge.this, errorMessage, true);
					}
				}
				
				else {
					errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
	        		alertHelper.showAlert(WalletRecharge.this, errorMessage, true);
				}
				}
		});
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
}
