/*
 * Operator selection screen for mobile recharge. Like the main menu, it opens the kiosk-table
 * stores and joins the application's session timer, then shows a one-tile grid whose only entry
 * opens the operator's recharge activity. The header back button and the footer home button both
 * start MainActivity, and the other footer buttons open the balance screen, the transaction
 * history and logout through LoginActivity. Session expiry follows the same two steps as the main
 * menu: onSessionExpired sets a flag, and the next touch logs out instead of resetting the timer.
 */
package in.mpo.mpokiosk;

import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.SessionListener;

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

import in.mpo.bsnl.BSNL;
import in.mpo.database.LogOutApp;

import java.util.ArrayList;

public class MobileRecharge extends Activity implements SessionListener {

	private Context context;
	GridView operatorGrid;
	ServiceGridAdapter operatorAdapter;
	ArrayList<ServiceItem> operatorItems = new ArrayList<ServiceItem>();
	DatabaseManager primaryStore = null;
	/**
	 * Set only by onSessionExpired and never set back to false here, so after expiry each
	 * interaction leads to a logout.
	 */
	private Boolean logoutRequested = false;
	DataRepository secondaryStore = null;
	String kioskTable = "KioskDetails";
	
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);	          
     	  setContentView(R.layout.activity_operator_menu);          
          context = this.getApplicationContext();         
          // primaryStore is created but only secondaryStore is used in this class, for logout.
          primaryStore = new DatabaseManager(this,kioskTable);
          secondaryStore = new DataRepository(this,kioskTable);
          
          ((LogOutApp) this.getApplication()).registerSessionListener(this);
	      ((LogOutApp) this.getApplication()).startSessionTimer();
                               	  
          View rootView = (View) findViewById(R.id.header);
          TextView outletName =(TextView)rootView.findViewById(R.id.logo_text);
          ImageView logo=(ImageView)rootView.findViewById(R.id.imgShowcase);
            
         Button backbtn = (Button)rootView.findViewById(R.id.btnBack);
          // Back starts a fresh MainActivity rather than finishing this screen, so this screen
          // stays on the back stack below the new menu.
          backbtn.setOnClickListener(new View.OnClickListener() 
	       {
	    	   		@Override
	    	   		public void onClick(View v) 
	    	   		{
	    	   			Intent intentbackbutton = new Intent(MobileRecharge.this,MainActivity.class);	    	           	
	    	   			startActivity(intentbackbutton);
	    	   		}
	       });
                    
          outletName.setText("Mobile Recharge");               
          logo.setImageResource(R.drawable.bsnl_logo);      
            
        //Getting Bitmap from drawables  
          Bitmap bsnlicon = BitmapFactory.decodeResource(getResources(),R.drawable.bsnl_logo_small); 
           
        //Storing images in array list 
          
          operatorItems.add(new ServiceItem(bsnlicon,"BSNL"));
           
         //finding component by its id 
          operatorGrid = (GridView)findViewById(R.id.gridview);
           
        //creating the adapter with the operator items
           operatorAdapter = new ServiceGridAdapter(this,R.layout.grid_item,operatorItems);
           // The grid holds a single item, so 0 is the only position the click listener can
           // receive.
           operatorGrid.setAdapter(operatorAdapter);
                      
        //set listener for menu item 
           operatorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> recharge, View arg1, int position, long arg3) {
                 
           // finding the selected item and perform action according to it
                     if(position==0)
                     {
                    	    Intent intentBsnl = new Intent(MobileRecharge.this,BSNL.class);
	    	           	startActivity(intentBsnl);
                     }
                     
      }
                 
   });	
           
           View footer = findViewById(R.id.footer);	   
	       // The footer ids and their targets match those wired in MainActivity.
	       View kioskBln = (ImageButton)footer.findViewById(R.id.btnKioskBalance);
	       ImageButton footerButton = (ImageButton)footer.findViewById(R.id.btnInfo);
	       View home = (ImageButton)footer.findViewById(R.id.btnHome);
	       View logout = (ImageButton)footer.findViewById(R.id.btnLogout);
	       View transaction = (ImageButton)footer.findViewById(R.id.btnTransction);	   
	       
	       kioskBln.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentKioskSummary = new Intent(MobileRecharge.this,KioskBalance.class);
	   			startActivity(intentKioskSummary);				
	   			}
	   		});
	   		
	    logout.setOnClickListener(new View.OnClickListener(){
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentLogout = new Intent(MobileRecharge.this,LoginActivity.class);
	   			// Logout passes the same Logout=Y and Flag=GetLogout extras to LoginActivity that
	   			// the main menu uses.
	   			intentLogout.putExtra("Logout", "Y");
	   			intentLogout.putExtra("Flag", "GetLogout");
	   			startActivity(intentLogout);				
	   		}
	   		});
	   			
	               				  
	   	 home.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			// Home creates a new MainActivity, which runs its onCreate again, including its
	   			// own listener registration and timer start.
	   			Intent intentKioskSummary = new Intent(MobileRecharge.this,MainActivity.class);
	   			startActivity(intentKioskSummary);				
	   			}
	    		});	   	 
	   				
	   	 transaction.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) {
	   			
	   			Intent intentKioskSummary = new Intent(MobileRecharge.this,TransactionActivity.class);
	   			startActivity(intentKioskSummary);				
	   			}
	    		});   	         
	        
	 }
 	 
	 
	 @Override 
	 protected void onResume() {
	 super.onResume();	 
	 }
	
	 @Override 
	 public void onUserInteraction() {
	 super.onUserInteraction();	 
	 
	     // After expiry, any touch logs out through the repository. Before it, each touch calls
	     // resetSessionTimer on the application.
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
	   // This is the SessionListener callback. It only marks the expiry, and onUserInteraction
	   // performs the logout on the next touch.
	   logoutRequested = true;		
	}
}
