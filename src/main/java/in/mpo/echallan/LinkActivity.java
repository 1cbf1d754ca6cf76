/*
 * Shows the eChallan service screen: a one-tile grid whose only tile opens GetChallanDtlsPHP, a
 * header back button and a bottom navigation bar. On creation it registers with the LogOutApp
 * application as a SessionListener and starts its session timer. onSessionExpired only raises a
 * flag, and the next touch in onUserInteraction either logs out through the DataRepository or
 * resets the timer. Every navigation path starts a new activity without finishing this one.
 */
package in.mpo.echallan;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.SessionListener;

import common.ServiceGridAdapter;
import common.ServiceItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;

import java.util.ArrayList;

public class LinkActivity extends Activity implements SessionListener{

	GridView gridView;
	ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();

	Context appContext;
	ServiceGridAdapter adapter;
	Button backButton;
	ImageView logoImage;
	TextView titleText;

	DatabaseManager databaseManager = null;
	/**
	 * Set by onSessionExpired and read in onUserInteraction. Nothing in this class clears it, so
	 * once it is set every later interaction takes the logout path.
	 */
	private Boolean timedOut = false;
	DataRepository sessionChecker = null;

	/**
	 * Name passed to both the DatabaseManager and the DataRepository constructors; the other
	 * screens in this document pass the same string.
	 */
	String prefsName = "KioskDetails";

	AlertHelper messenger = new AlertHelper();
	
	@Override
	public void onSessionExpired() {
        timedOut = true;
    }

	/**
	 * Overrides back without calling super, so instead of closing this screen it starts
	 * MainActivity on top of it.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_grid);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		appContext = getApplicationContext();

		// Both helpers are built before the session timer starts because onUserInteraction calls
		// sessionChecker as soon as the expiry flag is set.
		databaseManager = new DatabaseManager(LinkActivity.this, prefsName);
		sessionChecker = new DataRepository(LinkActivity.this, prefsName);
		
		((LogOutApp) this.getApplication()).registerSessionListener(this);
		((LogOutApp) this.getApplication()).startSessionTimer();

		backButton = (Button) findViewById(R.id.btn_back);
		logoImage = (ImageView) findViewById(R.id.logo_header);
		titleText = (TextView) findViewById(R.id.title_header);
		titleText.setText("eChallan");
		logoImage.setImageResource(R.drawable.echallan);

		Bitmap challanIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.echallan);
		// Only one tile is added, so the grid holds position 0 alone; the click handler below
		// depends on that index.
		items.add(new ServiceItem(challanIcon, "eChallan Payment"));
		
		gridView = (GridView) findViewById(R.id.gv_items);
		adapter = new ServiceGridAdapter(LinkActivity.this,
				R.layout.grid_item, items);
		gridView.setAdapter(adapter);

		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LinkActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
		});

		// The navigation buttons are looked up inside the linearLayout2 container rather than
		// across the whole window.
		View navBar = findViewById(R.id.linearLayout2);

		ImageButton refresh = (ImageButton) navBar
				.findViewById(R.id.refresh_button);
		ImageButton about = (ImageButton) navBar
				.findViewById(R.id.about_button);

		ImageButton home = (ImageButton) navBar
				.findViewById(R.id.home_button);
		ImageButton logout = (ImageButton) navBar
				.findViewById(R.id.logout_button);
		ImageButton transaction = (ImageButton) navBar
				.findViewById(R.id.transaction_button);

		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LinkActivity.this,
						KioskBalance.class);
				startActivity(i);

			}
		});

		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LinkActivity.this,
						LoginActivity.class);
				// Logout is requested only by opening LoginActivity with the extras Logout=Y and
				// Flag=GetLogout; this class clears no session state itself.
				i.putExtra("Logout", "Y");
				i.putExtra("Flag", "GetLogout");
				startActivity(i);

			}
		});

		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LinkActivity.this,
						MainActivity.class);
				startActivity(i);

			}
		});

		// Here transaction opens MainActivity, the same target as home.
		transaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LinkActivity.this,
						MainActivity.class);
				startActivity(i);

			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the eChallan Payment tile; no other position exists with the
				// single tile added above.
				if (position == 0) {

					Intent intent = new Intent(LinkActivity.this,
							GetChallanDtlsPHP.class);
					startActivity(intent);
				}

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Runs before each touch or key event is dispatched. An expired session triggers logout
	 * through sessionChecker; otherwise the app-wide timer restarts, so continued use keeps the
	 * session alive.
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
