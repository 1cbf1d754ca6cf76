/*
 * Shows the bill-payment menu: a grid of electricity discom tiles, plus an LIC premium tile for
 * some kiosks, with each tile opening its payment activity by grid position. Two values read from
 * AppPreferences at creation decide whether the LIC tile exists. Like the other kiosk screens, it
 * joins the LogOutApp session timer and marks itself expired in onSessionExpired. On the next
 * touch it either logs out or resets the timer. Header back, bottom navigation and the device back
 * key all start new activities without finishing this one.
 */
package in.mpo.mpokiosk;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.SessionListener;

import common.AppPreferences;
import common.ServiceGridAdapter;
import common.ServiceItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpo.billpayments.LIC;
import in.mpo.billpayments.MPCZAdvancePay;
import in.mpo.billpayments.MPEBJBPRMS;
import in.mpo.billpayments.MPWZ;
import in.mpo.database.LogOutApp;

import java.util.ArrayList;

public class BillPayments extends Activity implements SessionListener{

	GridView gridView;
	ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();
	ServiceGridAdapter adapter;
	private Context appContext;
	
	DatabaseManager databaseManager = null;
	/**
	 * Raised by onSessionExpired and checked on every user interaction; this class never resets
	 * it.
	 */
	private Boolean timedOut = false;
	DataRepository sessionChecker = null;
	String prefsName = "KioskDetails";
	
	/**
	 * Both values are read in onCreate and compared with equals there, so a null from preferences
	 * would throw before the grid is built.
	 */
	String singleKioskFlag;
	String kioskServiceId;
	
	@Override
	public void onSessionExpired() {
        timedOut = true;
    }
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_grid);
		appContext = getApplicationContext();
		
		databaseManager = new DatabaseManager(BillPayments.this, prefsName);
		sessionChecker = new DataRepository(BillPayments.this, prefsName);
		AppPreferences preferences = AppPreferences.getInstance(appContext);
		
		singleKioskFlag =  preferences.getString("isSingleKiosk");
		kioskServiceId =  preferences.getString("KioskServiceID");
		
		((LogOutApp) this.getApplication()).registerSessionListener(this);
		((LogOutApp) this.getApplication()).startSessionTimer();
		
		View headerBar = findViewById(R.id.linearLayout1);
		TextView titleText = (TextView) headerBar.findViewById(R.id.title_header);
		ImageView logoImage = (ImageView) headerBar.findViewById(R.id.logo_header);
		Button backButton = (Button) headerBar.findViewById(R.id.btn_back);
		
		// Routes through onBackPressed so the header back and the device back key share one
		// target, MainActivity.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		titleText.setText("Bill Payments");
		logoImage.setImageResource(R.drawable.zbilling);

		Bitmap mpcz = BitmapFactory.decodeResource(getResources(),R.drawable.mpcz);
		Bitmap mpwz = BitmapFactory.decodeResource(getResources(),R.drawable.mpwz);
		Bitmap mpez = BitmapFactory.decodeResource(getResources(),R.drawable.mpez);
		Bitmap lic = BitmapFactory.decodeResource(getResources(),R.drawable.lic);
		
		
		// Tile order fixes the grid positions the click handler maps: 0 MPCZ, 1 MPWZ, 2 MPEZ, 3
		// LIC. Inserting or reordering tiles means changing the handler to match.
		items.add(new ServiceItem(mpcz, "MPCZ \n(Bhopal Discom)"));
		items.add(new ServiceItem(mpwz,"MPWZ \n(Indore Discom)"));
		items.add(new ServiceItem(mpez, "MPEZ \n(Jabalpur Discom)"));
		
		// LIC is added only when singleKioskFlag is not "N" and kioskServiceId is not "42". For
		// example, "Y" with "10" gives four tiles, while "N" with any id, or any flag with "42",
		// gives three.
		if(!singleKioskFlag.equals("N") && !kioskServiceId.equals("42")) {
			items.add(new ServiceItem(lic,"LIC  Policy Premium"));
		}
				
		
		gridView = (GridView) findViewById(R.id.gv_items);
		adapter = new ServiceGridAdapter(BillPayments.this, R.layout.grid_item, items);
		gridView.setAdapter(adapter);
		
gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are plain indices into the tile list. Position 3 exists only when the LIC tile
		// was added, so with three tiles that branch is never reached. The MPEZ tile at 2 opens
		// MPEBJBPRMS.
		if(position == 0) {
			Intent intent = new Intent(BillPayments.this, MPCZAdvancePay.class);
			startActivity(intent);
		}else if(position == 1) {
			Intent intent = new Intent(BillPayments.this, MPWZ.class);
			startActivity(intent);
		}else if(position == 2) {
			Intent intent = new Intent(BillPayments.this, MPEBJBPRMS.class);
			startActivity(intent);
		}else if(position == 3) {
			Intent intent = new Intent(BillPayments.this, LIC.class);
			startActivity(intent);
		}
	}
});
		
		
		View navBar = findViewById(R.id.linearLayout2);
		
		ImageButton balance = (ImageButton) navBar.findViewById(R.id.refresh_button);
		ImageButton about = (ImageButton) navBar.findViewById(R.id.about_button);
		ImageButton home = (ImageButton) navBar.findViewById(R.id.home_button);
		ImageButton logout = (ImageButton) navBar.findViewById(R.id.logout_button);
		ImageButton transaction = (ImageButton) navBar.findViewById(R.id.transaction_button);

		balance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BillPayments.this, KioskBalance.class);
				startActivity(i);

			}
		});
		
		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BillPayments.this, LoginActivity.class);
				i.putExtra("Logout", "Y");
				i.putExtra("Flag", "GetLogout");
				startActivity(i);

			}
		});
		
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BillPayments.this, MainActivity.class);
				startActivity(i);

			}
		});
		
		// Unlike the eChallan screen, transaction here opens TransactionActivity.
		transaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BillPayments.this, TransactionActivity.class);
				startActivity(i);

			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	 /**
	  * An expired session logs out through sessionChecker; any other interaction restarts the
	  * shared session timer.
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
}
