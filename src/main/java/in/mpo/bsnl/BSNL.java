/*
 * Shows the BSNL service menu: a header with name and logo, a grid with a single prepaid recharge
 * tile, and footer shortcuts to balance, home, logout and transactions. Tapping the tile starts
 * BSNLPrepaidRecharge with the extra Type set to "RP". The header and footer buttons with
 * listeners each start their own activity without finishing this one.
 */
package in.mpo.bsnl;

import app.core.DatabaseManager;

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

import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;

import java.util.ArrayList;

public class BSNL extends Activity {

	GridView rechargeGrid;
    /**
     * Filled in onCreate; an item's index in this list is the position the grid's click listener
     * checks.
     */
    ArrayList<ServiceItem> serviceItems = new ArrayList<>();
    ServiceGridAdapter gridAdapter;
	private Context appContext;
	DatabaseManager databaseHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bsnl);

		this.appContext = this.getApplicationContext();

        // App header
        View appHeader = this.findViewById(R.id.app_header);
        TextView txtAppName = (TextView) appHeader.findViewById(R.id.app_name);
        ImageView appLogo = (ImageView) appHeader.findViewById(R.id.app_logo);

        // Despite its id, the header's cancel button returns to MainActivity, the same target as
        // the footer's home button.
        Button ib = (Button) appHeader.findViewById(R.id.btnCancel);
        ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent ihome = new Intent(BSNL.this,MainActivity.class);
                startActivity(ihome);
            }
        });

        txtAppName.setText("BSNL");
        appLogo.setImageResource(R.drawable.bsnl);

        // The icon is decoded from resources once and passed to the single ServiceItem that the
        // grid adapter shows.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.circle_34);

        serviceItems.add(new ServiceItem(icon, "Prepaid Mobile Recharge"));

        rechargeGrid = (GridView) this.findViewById(R.id.grdServices);
        gridAdapter = new ServiceGridAdapter(this,R.layout.grid_item,serviceItems);
        rechargeGrid.setAdapter(gridAdapter);

        rechargeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position 0 is the only item in serviceItems, so it is the only tap that does
                // anything. A tile added to the list also needs its own branch here, or taps on it
                // are ignored.
                if (position == 0) {
                    Intent iLandlineRecharge = new Intent(BSNL.this, BSNLPrepaidRecharge.class);
                    iLandlineRecharge.putExtra("Type", "RP");
                    startActivity(iLandlineRecharge);
                }
            }
        });

		// App Footer
		View appFooter = this.findViewById(R.id.app_footer);
		ImageButton btnBalance = (ImageButton) appFooter
				.findViewById(R.id.footer_balance);
		ImageButton btnHidden = (ImageButton) appFooter.findViewById(R.id.footer_hidden);
		ImageButton btnHome = (ImageButton) appFooter.findViewById(R.id.footer_home);
		ImageButton btnLogout = (ImageButton) appFooter.findViewById(R.id.footer_logout);
		ImageButton btnTransaction = (ImageButton) appFooter.findViewById(R.id.footer_transation);

		btnBalance.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 Intent iBalance = new Intent(BSNL.this,KioskBalance.class);
				 startActivity(iBalance);
			 }
		});
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iLOgin=new Intent(BSNL.this, LoginActivity.class);
				// The two extras are what set this launch apart from a plain login screen; no
				// local state is cleared in this activity before it starts.
				iLOgin.putExtra("Logout","Y");
				iLOgin.putExtra("Flag","GetLogout");
				startActivity(iLOgin);
			}
		});
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
     				Intent ihome = new Intent(BSNL.this,MainActivity.class);
				startActivity(ihome);
			 }
		});
		btnTransaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iTransaction = new Intent(BSNL.this, TransactionActivity.class);
				startActivity(iTransaction);
			}
		});
	}

}
