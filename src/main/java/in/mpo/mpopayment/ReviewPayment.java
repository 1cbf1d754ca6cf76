/*
 * Shows a review screen for a payment before it is handed on to DeepLinkV2Activity. onCreate reads
 * the PaymentDetails parcelable from the launching intent and the login flags from AppPreferences,
 * fills the summary views, and computes totalAmount as the transaction amount plus charges; the
 * deep-link button forwards both the details and that total. The activity registers with the
 * application's session timer: onSessionExpired only sets a flag, and the next touch in
 * onUserInteraction either logs out through dataRepository or restarts the timer. The header
 * buttons and the back key move on by starting new activities; this one is never finished here.
 */
package in.mpo.mpopayment;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.SessionListener;

import model.PaymentDetails;

import common.AppPreferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.billpayments.MPCZAdvancePay;
import in.mpo.billpayments.MPEBJBPRMS;
import in.mpo.billpayments.MPWZ;
import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;

import ui.Alert;

public class ReviewPayment extends Activity implements SessionListener {
    /**
     * Filled from AppPreferences in onCreate; of these, only isLoginPin and loginByPin are read
     * again in this class, to choose the hint of pinInput.
     */
    String kioskUserId, userId, password, imei, isLoginPwd, isLoginPin, loginByPin, channelId;
    String errorMessage = null;
    Context appContext;
    private ProgressDialog progressDialog;
    /**
     * Resolved once, when the class loads, for "MPOKiosk", and shared by every instance.
     */
    private static String serviceKey = InputValidators.getServiceUrl("MPOKiosk");
    String loginPrefsName = "KioskLoginDetails";
    Alert sessionTimer = null, idleTimer = null;
    LinearLayout contentLayout;
    Button homeButton;
    Button deepLinkButton;
    TextView applicantNameView, headerView, detailView;
    TextView serviceView, amountView, chargesView, totalView, payModeView;
    /**
     * Set in onCreate to amount plus charges and forwarded as the "TotalAmount" extra.
     */
    Double totalAmount = 0.00;
    PaymentDetails paymentDetails;
    EditText pinInput;
    static String kioskPrefsName = "KioskDetails";
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Written by onSessionExpired and read on each user interaction; nothing in this class sets it
     * back to false.
     */
    private Boolean sessionExpired = false;
    DatabaseManager sessionStore = null;
    DataRepository dataRepository = null;


    @Override
    public void onSessionExpired() {
        // Logout is deferred: the flag is acted on only when the user next touches the screen, in
        // onUserInteraction.
        sessionExpired = true;
    }

    @Override
    public void onBackPressed() {
        // Only service id "42" leads anywhere; within it the child service id picks the screen
        // ("RMS", "RBPL", "RIND", else MainActivity). With any other service id nothing is started
        // and super is not called, so the screen stays.
        if (paymentDetails.getServiceId().equals("42")) {
            if (paymentDetails.getChildServiceId().equals("RMS")) {
                Intent intent = new Intent(ReviewPayment.this, MPEBJBPRMS.class);
                startActivity(intent);
            } else if (paymentDetails.getChildServiceId().equals("RBPL")) {
                Intent intent = new Intent(ReviewPayment.this, MPCZAdvancePay.class);
                startActivity(intent);
            } else if (paymentDetails.getChildServiceId().equals("RIND")) {
                Intent intent = new Intent(ReviewPayment.this, MPWZ.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ReviewPayment.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sessionStore = new DatabaseManager(this, kioskPrefsName);
        // Both helpers work on the "KioskDetails" store. dataRepository performs the logout in
        // onUserInteraction.
        dataRepository = new DataRepository(this, kioskPrefsName);
        ((LogOutApp) this.getApplication()).registerSessionListener(this);
        ((LogOutApp) this.getApplication()).startSessionTimer();
        progressDialog = new ProgressDialog(this);
        // Every later step reads paymentDetails, so the launching intent must carry extras with a
        // "PaymentDetails" parcelable.
        paymentDetails = getIntent().getExtras().getParcelable("PaymentDetails");

        // appContext is assigned inside the argument, so the field is set before the preferences
        // are read.
        AppPreferences prefs = AppPreferences.getInstance(appContext = getApplicationContext());
        channelId = prefs.getString("ChannelID");
        kioskUserId = prefs.getString("KioskUserID");
        userId = prefs.getString("UserID");
        password = prefs.getString("Password");
        imei = prefs.getString("IEMI");
        isLoginPwd = prefs.getString("IsLoginPwd");
        isLoginPin = prefs.getString("IsLoginPin");
        loginByPin = prefs.getString("LoginByPin");
        pinInput = (EditText) findViewById(R.id.editPin);
        // The PIN hint appears only when IsLoginPin is "0" and LoginByPin is "Y". A password login
        // stores no IsLoginPin.
        if ("0".equals(isLoginPin) && "Y".equals(loginByPin)) {
            pinInput.setHint("Enter Pin No");
        } else {
            pinInput.setHint("Enter Kiosk Id Password");
        }
        amountView = (TextView) findViewById(R.id.txt_amount);
        headerView = (TextView) findViewById(R.id.txt_detailsTitle);
        applicantNameView = (TextView) findViewById(R.id.txt_applicantName);
        serviceView = (TextView) findViewById(R.id.txt_serviceName);
        payModeView = (TextView) findViewById(R.id.txt_pay_mode);
        chargesView = (TextView) findViewById(R.id.txt_charges);
        totalView = (TextView) findViewById(R.id.txt_total_pay);
        detailView = (TextView) findViewById(R.id.txt_detail);
        deepLinkButton = (Button) findViewById(R.id.btn_deepLInk);
        homeButton = (Button) findViewById(R.id.btn_home);
        contentLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // The amount arrives as a string and is parsed, while charges is added as a number; e.g.
        // "100" with charges 10.5 gives 110.5, shown as "110.5", and a whole total such as 110
        // shows as "110.0". A non-numeric amount makes parseDouble throw out of onCreate.
        totalAmount = Double.parseDouble(paymentDetails.getTransAmount().toString()) + paymentDetails.getCharges();
        // The raw amount string is shown as given, so it may be formatted differently from the
        // computed total.
        amountView.setText(paymentDetails.getTransAmount());
        totalView.setText(String.valueOf(totalAmount));
        applicantNameView.setText(paymentDetails.getUserName());
        serviceView.setText(paymentDetails.getServiceName());
        payModeView.setText(paymentDetails.getPayMode());
        chargesView.setText(String.valueOf(paymentDetails.getCharges()));
        detailView.setText(paymentDetails.getDescription());
        View toolbar = findViewById(R.id.head_layout);

        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        ImageView logoImage = (ImageView) toolbar.findViewById(R.id.img_logo);
        Button backButton = (Button) toolbar.findViewById(R.id.btn_back);

        txtTitle.setText("Application Status");
        logoImage.setImageResource(R.drawable.ic_back);
        // The toolbar back button goes through onBackPressed so both take the same route.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View header = findViewById(R.id.ll_header);


        ImageButton balanceButton = (ImageButton) header.findViewById(R.id.btn_balance);
        ImageButton passbookButton = (ImageButton) header.findViewById(R.id.btn_passbook);
        // Separate from the homeButton field (a Button in the layout body); both open
        // MainActivity.
        ImageButton homeButtons = (ImageButton) header.findViewById(R.id.btn_home);
        ImageButton logoutButton = (ImageButton) header.findViewById(R.id.btn_logout);
        ImageButton transactionButton = (ImageButton) header.findViewById(R.id.btn_stmt);
        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(ReviewPayment.this, KioskBalance.class);
                startActivity(ent);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No logout happens here; the extras "Logout" = "Y" and "Flag" = "GetLogout" are
                // passed on for LoginActivity to read.
                Intent ent = new Intent(ReviewPayment.this, LoginActivity.class);
                ent.putExtra("Logout", "Y");
                ent.putExtra("Flag", "GetLogout");
                startActivity(ent);
            }
        });
        homeButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(ReviewPayment.this, MainActivity.class);
                startActivity(ent);
            }
        });
        transactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(ReviewPayment.this, TransactionActivity.class);
                startActivity(ent);
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(ReviewPayment.this, MainActivity.class);
                startActivity(ent);
            }
        });
        deepLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same details and the total computed in onCreate are forwarded, so
                // DeepLinkV2Activity does not recompute the charges.
                Intent ent = new Intent(ReviewPayment.this, DeepLinkV2Activity.class);
                ent.putExtra("PaymentDetails", paymentDetails);
                ent.putExtra("TotalAmount", totalAmount);
                startActivity(ent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // The framework calls this before each touch or key event is dispatched, so the idle timer
        // restarts on every interaction until the session has expired.
        super.onUserInteraction();
        if (sessionExpired) {
            dataRepository.logout(this);
        } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }
    }
}
