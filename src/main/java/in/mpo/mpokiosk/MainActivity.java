/*
 * Main menu screen of the kiosk. On creation it joins the application's session timer, makes sure
 * the default asset database is in place, and reads the channel ID, single-kiosk flag and service
 * ID from AppPreferences. With no stored channel it opens LoginActivity and builds no menu;
 * otherwise it fills a grid with service tiles, maps each tile's click position to the activity it
 * opens, and wires the shared footer buttons. Session expiry is handled in two steps:
 * onSessionExpired only sets a flag, and the next touch, seen in onUserInteraction, logs out
 * instead of resetting the timer.
 */
package in.mpo.mpokiosk;

import app.core.AssetDatabaseHelper;
import app.core.DatabaseManager;
import app.core.DataRepository;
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
import android.widget.Toast;

import in.mpo.database.LogOutApp;
import in.mpo.religious.LinkActivity;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity implements SessionListener {
	
	private Context context;
	TextView kioskIdText;
	String channelId, singleKioskFlag;
	GridView gridView;
	ServiceGridAdapter menuAdapter;
	ArrayList<ServiceItem> menuItems = new ArrayList<ServiceItem>();	
	/**
	 * Set only by onSessionExpired and never set back to false in this class, so once the session
	 * has expired every later interaction goes down the logout path.
	 */
	private Boolean logoutRequested = false;

DatabaseManager primaryStore = null;
DataRepository secondaryStore = null;
String kioskTable = "KioskDetails";
String defaultTable = "Forest";
	String kioskServiceId;
	
	@Override
	public void onBackPressed() {
		// leave the kiosk app and go to the home screen
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	    // After finishing the activity this also terminates the whole process, so the next launch
	    // starts the app from scratch.
	    System.exit(0);
	}
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);	          
          setContentView(R.layout.activity_main_menu);	          
          context = this.getApplicationContext();
          ((LogOutApp) this.getApplication()).registerSessionListener(this);
	      ((LogOutApp) this.getApplication()).startSessionTimer();
          
          // Both stores are opened on the kiosk table; only secondaryStore is used later in this
          // class, for the logout in onUserInteraction.
          primaryStore = new DatabaseManager(this,kioskTable);
      	  secondaryStore = new DataRepository(this,kioskTable);
          
          AssetDatabaseHelper assetDatabasesHelper = new AssetDatabaseHelper(this,kioskTable); 
  		  // The copy runs only when the default database is absent, so later launches skip it. A
  		  // failure raised as an Error is shown in a long toast and the rest of the screen still
  		  // builds.
  		  if(!assetDatabasesHelper.databaseExists(defaultTable)) {
            		 try {
                     	
            			 assetDatabasesHelper.ensureDatabase(true, defaultTable); 
            		} catch (Error e) {
            			Toast toast = Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG);
            			toast.show();	    			
            		}
      			}     
          
          
          AppPreferences app_preferences = AppPreferences.getInstance(context);
		
          channelId = app_preferences.getString("ChannelID");
		  singleKioskFlag = app_preferences.getString("isSingleKiosk");
		  kioskServiceId = app_preferences.getString("KioskServiceID");
		  
          // An absent or empty channel ID means the kiosk has not logged in yet. LoginActivity is
          // started but this activity is not finished, so it stays below it on the back stack with
          // no menu built.
          if(channelId == null || channelId.equals("")) {
          	startActivity(new Intent(MainActivity.this, LoginActivity.class));
           }
           else { 
                   	  
           View rootView = (View) findViewById(R.id.header);
           TextView outletName =(TextView)rootView.findViewById(R.id.logo_text);
           ImageView logo=(ImageView)rootView.findViewById(R.id.imgShowcase);
          
           kioskIdText = (TextView)findViewById(R.id.kiosk_id_value); 
           // For example, a stored channel "ab12" is shown as "Kiosk ID : AB12".
           kioskIdText.setText("Kiosk ID : " + channelId.toUpperCase());
           
           Button backButton = (Button)rootView.findViewById(R.id.btnBack);
           // The main menu is the top screen, so the header's back button is hidden.
           backButton.setVisibility(View.GONE);
           
           outletName.setText("ServiceHub");         
          
           logo.setImageResource(R.drawable.m);
           
        //Getting Bitmap from drawables  
           Bitmap billpayIcon = BitmapFactory.decodeResource(getResources(),R.drawable.wagon); 
           Bitmap mobilePayIcon = BitmapFactory.decodeResource(getResources(),R.drawable.mobile_recharge); 
           Bitmap balanceIcon = BitmapFactory.decodeResource(getResources(),R.drawable.balance);
           Bitmap walletRechargeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.wallet_recharge);
           Bitmap eChallanIcon = BitmapFactory.decodeResource(getResources(),R.drawable.echallan_icon);
           Bitmap religiousIcon = BitmapFactory.decodeResource(getResources(),R.drawable.religious);
                
        //Storing images in array list  
           menuItems.add(new ServiceItem(billpayIcon,"Bill Payment"));
           menuItems.add(new ServiceItem(balanceIcon,"Kiosk Balance"));
           menuItems.add(new ServiceItem(walletRechargeIcon,"Wallet Recharge"));
           menuItems.add(new ServiceItem(religiousIcon,"Reglious"));
           // mobile recharge and eChallan are offered only to kiosks that are not single kiosks and not on service 42
           if(!singleKioskFlag.equals("Y") && !kioskServiceId.equals("42")) {
           menuItems.add(new ServiceItem(mobilePayIcon,"Mobile Recharge"));
           menuItems.add(new ServiceItem(eChallanIcon,"eChallan"));
           }
                		              
         //finding component by its id 
		   gridView = (GridView)findViewById(R.id.gridview);
		   
         //creating the adapter with the menu items
		   menuAdapter = new ServiceGridAdapter(this,R.layout.grid_item,menuItems);
           gridView.setAdapter(menuAdapter);
           
         //set listener for menu item 
           gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           // One intent field is shared by all clicks, and each branch overwrites it before
           // starting its activity.
           Intent intent = null;
           @Override
           public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        //finding the selected item and perform action according to it
        
        	   if(position==0) {
        		   // The checks are separate ifs rather than else-if, but since the positions
        		   // differ at most one branch runs per click.
        		   intent = new Intent(MainActivity.this, BillPayments.class);	    	           	
        		   startActivity(intent);        		   
        	   }
        
        	   if(position==1) {
        	    	intent = new Intent(MainActivity.this, KioskBalance.class);	    	           	
        	    	startActivity(intent); 
        	   }

        	   if(position==2) {
       	    	intent = new Intent(MainActivity.this, WalletRecharge.class);	    	           	
       	    	startActivity(intent); 
        	   }
        	   
        	   if(position==3) {
       	    	intent = new Intent(MainActivity.this, LinkActivity.class);	    	           	
       	    	startActivity(intent); 
        	   }
        	   
        	   // Positions 4 and 5 exist only when the optional tiles were added above. For a
        	   // single kiosk or service 42 the grid stops at position 3, so these branches can't
        	   // be reached.
        	   if(position==4) {
	       	    	   intent = new Intent(MainActivity.this, MobileRecharge.class);	    	           	
	       	    	   startActivity(intent);
        		   }
	      	    if(position==5) {
	       	    		intent = new Intent(MainActivity.this, in.mpo.echallan.LinkActivity.class);	    	           	
	       	    		startActivity(intent); 
        		   }	
        
           }
         });	
          
           // The footer uses the same button ids and targets as the footer in MobileRecharge.
           View footer = findViewById(R.id.footer);	   
	       View kioskBln = (ImageButton)footer.findViewById(R.id.btnKioskBalance);
	       ImageButton footerButton = (ImageButton)footer.findViewById(R.id.btnInfo);
	       View home = (ImageButton)footer.findViewById(R.id.btnHome);
	       View logout = (ImageButton)footer.findViewById(R.id.btnLogout);
	       View transaction = (ImageButton)footer.findViewById(R.id.btnTransction);	   
	       
	       kioskBln.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentKioskSummary = new Intent(MainActivity.this,KioskBalance.class);
	   			startActivity(intentKioskSummary);				
	   			}
	   		});
	   		
	    logout.setOnClickListener(new View.OnClickListener(){
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentLogout = new Intent(MainActivity.this,LoginActivity.class);
	   			// Logout goes through LoginActivity, passing Logout=Y and Flag=GetLogout as extras
	   			// for that screen to act on.
	   			intentLogout.putExtra("Logout", "Y");
	   			intentLogout.putExtra("Flag", "GetLogout");
	   			startActivity(intentLogout);				
	   		}
	   		});
	   			
	               				  
	   	 home.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			// Home starts a new MainActivity on top of this one, so onCreate runs again,
	   			// including the listener registration and the timer start.
	   			Intent intentKioskSummary = new Intent(MainActivity.this,MainActivity.class);
	   			startActivity(intentKioskSummary);				
	   			}
	    		});	   	 
	   				
	   	 transaction.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentKioskSummary = new Intent(MainActivity.this,TransactionActivity.class);
	   			startActivity(intentKioskSummary);				
	   			}
	    		});	   	 
	   	 
	   			   	 
           }
     }
	
	 @Override 
	 protected void onResume() {
	   super.onResume();	 
	 }
	 
	 @Override 
	 public void onUserInteraction() {
	   super.onUserInteraction();	 
		     // Once the session has expired, the next touch logs out through the repository. Until
		     // then, every touch calls resetSessionTimer on the application instead.
		     if(logoutRequested)
		     {
		 		secondaryStore.logout(this);
		 		
		     } 
		     else
		     {
		    	  ((LogOutApp) this.getApplication()).resetSessionTimer();		 		  
		     }	 
	 }

	@Override
	public void onSessionExpired() {
	    // This is the SessionListener callback. It only records the expiry, and the actual logout
	    // waits for the next user interaction.
	    logoutRequested = true;			
	}	
}
