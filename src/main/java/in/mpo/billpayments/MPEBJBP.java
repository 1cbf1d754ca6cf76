/*
 * Shows the MPEZ service menu as a three-entry grid, where each entry opens its own payment
 * screen, plus header and toolbar buttons for home, balance, logout and the transaction list.
 * onCreate builds the screen, registers this activity as a session listener on the application
 * object and starts the app-wide session timer. The application reports expiry through
 * onSessionExpired, which only sets a flag. onUserInteraction checks that flag on every touch or
 * key event: while it is false it resets the timer, and once it is true it logs out through
 * DataRepository instead. Nothing here clears the flag, so every interaction after expiry calls
 * logout again.
 */
package in.mpo.billpayments;

import app.core.DataRepository;
import app.core.DatabaseManager;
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

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;

import java.util.ArrayList;

/**
 * Service menu for MPEZ bill payments. It shows a three-item grid and toolbar shortcuts, and it logs
 * the user out on the first touch after the session timer has expired.
 */
public class MPEBJBP extends Activity implements SessionListener {
    GridView gridView;
    ServiceGridAdapter adapter;
    private Context context;
    ArrayList<ServiceItem> items = new ArrayList<>();
    DatabaseManager dataHelper = null;
    /**
     * This is a boxed Boolean that starts at false. onSessionExpired writes it and
     * onUserInteraction reads it.
     */
    private Boolean sessionExpired = false;
    DataRepository inactivityHandler = null;
    /**
     * Both DatabaseManager and DataRepository are built with this same name, so they point at the
     * same kiosk details store.
     */
    String kioskDetailsName = "KioskDetails";

    @Override
    public void onSessionExpired() {
        // Handle session expiration explicitly
        sessionExpired = true;
    }
    /**
     * Back starts MainActivity without calling super, so the default finish does not happen and
     * this activity stays beneath the new one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MPEBJBP.this, MainActivity.class);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridservicemain);
        context = getApplicationContext();
        dataHelper = new DatabaseManager(MPEBJBP.this, kioskDetailsName);
        inactivityHandler = new DataRepository(MPEBJBP.this, kioskDetailsName);
        ((LogOutApp) MPEBJBP.this.getApplication()).registerSessionListener(MPEBJBP.this);
        ((LogOutApp) MPEBJBP.this.getApplication()).startSessionTimer();
        View header = (View) findViewById(R.id.identification);
        TextView blocktitle = (TextView) header.findViewById(R.id.blocktitle);
        ImageView img = (ImageView) header.findViewById(R.id.blocklogo);
        Button HeaderBack = (Button) header.findViewById(R.id.btnHeaderBack);
        HeaderBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent main = new Intent(MPEBJBP.this, MainActivity.class);
                startActivity(main);
            }
        });
        blocktitle.setText("MPEZ");
        img.setImageResource(R.drawable.mpez);
        // One bitmap is decoded once and shared by all three grid items, so every entry shows the
        // same MPEZ logo.
        Bitmap picture = BitmapFactory.decodeResource(
                getResources(), R.drawable.mpez);

        // The order of these adds fixes the grid positions. Position 0 is RMS, position 1 is
        // NGB and position 2 is RAPDRP, and the click handler below branches on those numbers.
        items.add(new ServiceItem(picture, "RMS"));
        items.add(new ServiceItem(picture, "NGB"));
        items.add(new ServiceItem(picture, "RAPDRP"));
        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(adapter = new ServiceGridAdapter(this, R.layout.grid_item, items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                // Each position is tested with its own if, so at most one matches. A position
                // outside 0 to 2 opens nothing.
                if (position == 0) {
                    Intent intent = new Intent(MPEBJBP.this, MPEBJBPRMS.class);
                    startActivity(intent);
                }
                if (position == 1) {
                    Intent intent = new Intent(MPEBJBP.this, MPEBJBPNGB.class);
                    startActivity(intent);
                }
                if (position == 2) {
                    Intent intent = new Intent(MPEBJBP.this, MPEBJBPRAPDRP.class);
                    startActivity(intent);
                }

            }
        });

        final View toolbar = (View) findViewById(R.id.toolbar);
        final ImageButton balancebtn = (ImageButton) toolbar.findViewById(R.id.btn1);
        final ImageButton infobtn = (ImageButton) toolbar.findViewById(R.id.btn2);
        final ImageButton homebtn = (ImageButton) toolbar.findViewById(R.id.btnback);
        final ImageButton logoutbtn = (ImageButton) toolbar.findViewById(R.id.btn5);
        final ImageButton translistbtn = (ImageButton) toolbar.findViewById(R.id.btn7);

        balancebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(MPEBJBP.this, KioskBalance.class);
                startActivity(intent);

            }
        });
        // Logout here goes through LoginActivity and carries two string extras, rather than
        // calling DataRepository.logout as the expiry path does.
        logoutbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(MPEBJBP.this, LoginActivity.class);
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);

            }
        });
        homebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(MPEBJBP.this, MainActivity.class);
                startActivity(intent);

            }
        });
        translistbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(MPEBJBP.this, TransactionActivity.class);
                startActivity(intent);

            }
        });
    }

    /**
     * onResume does nothing beyond super. The session timer is only started in onCreate and reset
     * in onUserInteraction.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        // Android calls this for every key, touch or trackball event before it is dispatched. That
        // makes it the single place where inactivity is judged.
        super.onUserInteraction();
        // For example, if the timer fires while the menu is idle, the flag becomes true. The next
        // tap then calls logout instead of resetting the timer, even if that tap lands on a grid
        // item.
        if (sessionExpired) {
            // Session expired: log the user out
            inactivityHandler.logout(this);

        } else {
            ((LogOutApp) MPEBJBP.this.getApplication()).resetSessionTimer();
        }
    }
}
