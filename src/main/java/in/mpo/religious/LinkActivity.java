/*
 * Shows a grid of two temple tiles and opens the donation form for the one tapped. The tile's
 * position is mapped to a "Service" extra, "Salkanpur" or "Maihar", which DonationRequest uses to
 * choose the service URL and title. The back button returns to the main kiosk menu.
 */
package in.mpo.religious;

import app.core.DataRepository;
import app.core.DatabaseManager;

import common.ServiceItem;
import common.ServiceGridAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;

import java.util.ArrayList;

public class LinkActivity extends Activity {

	Button backButton;
	TextView titleView;
	ImageView templeImage;
	ServiceGridAdapter templeAdapter;
	GridView templeGrid;
	ArrayList<ServiceItem> templeItems = new ArrayList<ServiceItem>(); // Holds the temple tiles shown in the grid
	DatabaseManager databaseHelper = null;
	String masterTableName = "KioskMaster";
	ArrayList<String> kioskNames = new ArrayList<String>();
	String detailsTableName = "KioskDetails";
	DataRepository kioskDatabase = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tmpl_link);
		
		backButton = (Button) findViewById(R.id.button2);
		templeImage = (ImageView) findViewById(R.id.imageView4);
		titleView = (TextView) findViewById(R.id.txtTitle);
		
		titleView.setText("Religious");
		templeImage.setImageResource(R.drawable.icon_aanand);
		Bitmap salkanpurTemple = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_salkanpur);
		Bitmap maiharTemple = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_maihar);
		// The order of these adds fixes grid positions 0 and 1, which the switch in the click
		// listener maps to service names, so reorder both together.
		templeItems.add(new ServiceItem(salkanpurTemple, "Salkanpur Temple"));
		templeItems.add(new ServiceItem(maiharTemple, "Maihar Temple"));
		templeGrid = (GridView) findViewById(R.id.gridView1);
		templeAdapter = new ServiceGridAdapter(this, R.layout.grid_item, templeItems);
		templeGrid.setAdapter(templeAdapter);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent kioskMenu = new Intent(LinkActivity.this, MainActivity.class);
				startActivity(kioskMenu);
			}
		});
		
		// Open the donation form for the selected temple
		templeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String service = null;
				
		    	switch (position) {
				case 0:
					// These strings must equal the values DonationRequest compares against when it
					// sets the title and resolves the service URL.
					service = "Salkanpur";
					break;
				case 1:
					service = "Maihar";
					break;
				default:
					break;
				}
		    	Intent donationRequest = new Intent(LinkActivity.this, DonationRequest.class);
		    	// DonationRequest reads this extra in onCreate.
		    	donationRequest.putExtra("Service", service);
		    	startActivity(donationRequest);
			}
			
		});
	}
}
