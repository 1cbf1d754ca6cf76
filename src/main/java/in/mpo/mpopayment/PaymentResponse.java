/*
 * Shows a payment's outcome as a receipt screen and prints it on a paired Bluetooth printer.
 * onCreate reads PaymentDetails, transaction id, status and total from the intent extras, fills
 * the views and wires the footer, print, device-list and home buttons. Printing runs
 * connectBluetoothDevice to pick a bonded device and record it in the PrinterList table, then
 * openBluetoothSocket to open an RFCOMM socket and start the reader thread. It then writes the
 * logo, receipt text, QR code and footer bytes to the socket's output stream. The device list
 * fills printerRecord through onActivityResult, and the LogOutApp session timer ends the session
 * on the first touch after it expires.
 */
package in.mpo.mpopayment;

import app.core.AlertHelper;
import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.DonationTypeItem;
import app.core.SessionListener;

import common.AppPreferences;
import util.BitmapUtils;
import util.PrinterConfig;

import model.PaymentDetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import in.mpo.billpayments.MPWZ;
import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.DeviceListActivity;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("ALL")
public class PaymentResponse extends Activity implements SessionListener {
    private Context appContext;
    /**
     * For what 1, arg1 values 0 to 2 only write log lines; what 6 shows a connection-failure
     * toast; other messages are ignored.
     */
    private final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1: {

                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            Log.d("\u00c3\u20ac\u00c2\u00b6\u00c3\u2018\u00c3\u20ac\u00c2\u00b5\u00c3\u00b7\u00c3\u0160\u00c3\u201d",
                                    "\u00c2\u00b5\u00c3\u02c6\u00c2\u00b4\u00c3\u00bd\u00c3\u0081\u00c2\u00ac\u00c2\u00bd\u00c3\u201c.....");
                            break;

                        case 2:
                            Log.d("\u00c3\u20ac\u00c2\u00b6\u00c3\u2018\u00c3\u20ac\u00c2\u00b5\u00c3\u00b7\u00c3\u0160\u00c3\u201d",
                                    "\u00c3\u2022\u00c3\u00bd\u00c3\u201d\u00c3\u0161\u00c3\u0081\u00c2\u00ac\u00c2\u00bd\u00c3\u201c.....");
                            break;
                    }
                }

                break;

                case 6:
                    Toast.makeText(PaymentResponse.this, "Unable to connect device",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * ARGB colours used by createQrBitmap for dark and light QR modules.
     */
    public static int WHITE = 0xFFFFFFFF;
    public static int BLACK = 0xFF000000;
    RelativeLayout layout;
    OutputStream outputStream;
    InputStream inputStream;
    /**
     * The reader thread fills readBuffer and readCount; stopped is volatile because the reader
     * thread sets it on IOException and startReader clears it.
     */
    Thread readerThread;
    byte[] readBuffer;
    int readCount;
    volatile boolean stopped;
    ImageView printButton,deviceListButton,homeButton,statusImage;
    String receiptIdLabel;
    /**
     * printerRecord holds the printer address picked in DeviceListActivity and stays empty until
     * one is picked; totalAmount is shown and printed exactly as received.
     */
    String transId, paymentStatus, kioskId, totalAmount, printerRecord = "",statusMessage,databaseNameDefault="KioskDetails";
    TextView amountView,appNameView,transIdView,serviceNameView,applicantIdView,dateView,statusView;
    PaymentDetails paymentDetails;
    AlertHelper alertHelper = new AlertHelper();
    PrinterConfig printerConfig = null;
    /**
     * bluetoothDevice is the printer chosen by connectBluetoothDevice, which openBluetoothSocket
     * connects to.
     */
    BluetoothDevice bluetoothDevice,pairedDevice = null;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    /**
     * Saved printer rows from the PrinterList table, loaded once in onCreate and compared by
     * getCode with bonded device addresses.
     */
    ArrayList<DonationTypeItem> printerList = null;
    DatabaseManager databaseHelper = null;
    DataRepository printerTable = null;
    int printerState = 0;
    String disabledMessage;

    /**
     * Renders content as a QR code of about 255 by 255 pixels; any encoding or bitmap failure
     * returns null.
     */
    private Bitmap createQrBitmap(String content) {
        try {
            //Initialize BitMatrix
            BitMatrix m = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 255, 255, null);

            //Initialize width and height
            int width = m.getWidth();
            int height = m.getHeight();

            //Set pixels
            int[] pixels = new int[width * height];
            // Pixels are stored row by row: with width 255, row 2 column 3 lands at index 2 * 255
            // + 3 = 513.
            for (int i = 0; i < height; i++) {
                int offset = i * width;
                for (int j = 0; j < width; j++) {
                    pixels[offset + j] = m.get(j, i) ? BLACK : WHITE;
                }
            }

            //Initialize Bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            //Set bitmap
            bitmap.setPixels(pixels, 0, 255, 0, 0, width, height);

            //return bitmap
            return bitmap;

        } catch (Exception e) {
            // The exception is only printed, and the caller receives null.
            e.printStackTrace();
        }
        //Return null
        return null;
    }

    /**
     * Must run before populateReceipt, which writes into these fields.
     */
    private void bindViews() {
        applicantIdView = (TextView)findViewById(R.id.tvApplicantId);
        serviceNameView = (TextView)findViewById(R.id.tvServiceNamePrint);
        appNameView = (TextView)findViewById(R.id.tvAppNamePrint);
        amountView = (TextView)findViewById(R.id.tvAmt);
        transIdView = (TextView)findViewById(R.id.tvTransIdPrint);
        statusView = (TextView)findViewById(R.id.tvPaymentStatus);
        dateView = (TextView)findViewById(R.id.tvPaymentDate);
    }

    /**
     * Needs paymentDetails and paymentStatus from onCreate, and statusImage bound beforehand. Only
     * the exact status "Y" counts as success; any other value, such as "N", shows the failed image
     * and text. The status text set here is reused later in the printed receipt and the QR code.
     */
    private void populateReceipt() {

        applicantIdView.setText(paymentDetails.getApplicationId());
        serviceNameView.setText(paymentDetails.getServiceName());
        appNameView.setText(paymentDetails.getChildServiceName());
        amountView.setText(totalAmount);
        transIdView.setText(transId);

        if (paymentStatus.equals("Y")) {
            statusView.setText("Transaction Successful");
        }
        else {
            statusImage.setImageResource(R.drawable.status_failed);
            statusView.setText("Transaction Failed");
        }
        // The date shown is the moment the screen is filled, not a time taken from the payment
        // data.
        dateView.setText("Date: " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));

    }


    /**
     * Each touch while the session is valid restarts the LogOutApp timer, so active use keeps the
     * session open.
     */
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();

        // once the session has timed out, any touch logs the user out
        if(sessionExpired)
            printerTable.logout(PaymentResponse.this);
        else
            ((LogOutApp) getApplication()).resetSessionTimer();


    }

    /**
     * Only sets the flag; the logout itself waits for the next user touch.
     */
    @Override
    public void onSessionExpired() {
        sessionExpired = true;
    }

    /**
     * Initialised to false so the unboxing in onUserInteraction never meets null.
     */
    private Boolean sessionExpired=false;

    /**
     * Starts a background thread that reads the socket's input stream and splits it into
     * newline-ended ASCII lines. Call it only after openBluetoothSocket has assigned inputStream.
     */
    void startReader() {

        try{

            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Resets the shared state so a restarted reader does not carry bytes over from an
            // earlier connection.
            stopped = false;

            readCount = 0;
            readBuffer = new byte[1024];
            readerThread = new Thread(new Runnable() {

                public void run() {

                    // The loop ends when openBluetoothSocket interrupts the thread or an
                    // IOException sets stopped.
                    while (!Thread.currentThread().isInterrupted() && !stopped) {

                        try {

                            int byteAvailable = inputStream.available();

                            if (byteAvailable > 0) {

                                byte[] packetBytes = new byte[byteAvailable];
                                inputStream.read(packetBytes);

                                for (int i = 0; i < byteAvailable; i++) {

                                    byte b = packetBytes[i];

                                    // On a newline, the bytes gathered so far become one string
                                    // and the count restarts. For example, bytes 'O','K','\n' give
                                    // readCount 2 and the message "OK".
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readCount];

                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);

                                        final String readMessage = new String(encodedBytes, "US-ASCII");

                                        readCount = 0;

                                        // The finished line is posted to the UI thread through a
                                        // Handler created on the thread that called startReader.
                                        handler.post(new Runnable() {

                                            public void run() {



                                            }
                                        });

                                    }

                                    else {

                                        // Bytes before the newline build up in readBuffer, which
                                        // holds 1024 bytes.
                                        readBuffer[readCount++] = b;
                                    }
                                }
                            }
                        }

                        catch (IOException ex) {

                            // Closing the socket in disconnectBluetooth or openBluetoothSocket
                            // makes reads throw, and this ends the loop.
                            stopped = true;
                        }
                    }
                }
            });

            readerThread.start();


        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks the printer among bonded devices. An exact address match wins, is saved to PrinterList
     * if new, and stops the search. Otherwise any bonded device whose address equals a saved
     * printer's getCode is taken, and the last such device in iteration order remains chosen.
     * statusMessage is toasted after each device and once more at the end.
     */
    void connectBluetoothDevice(String deviceAddress) {

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


            if (bluetoothAdapter == null) {
                statusMessage = "No bluetooth adapter available\"";
            }

            // Asks the system to turn Bluetooth on with request code 0, which onActivityResult
            // does not handle; the search continues without waiting for the answer.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            // Stays as the result unless some bonded device matches.
            statusMessage = "Bluetooth device not found.";
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {

                for (BluetoothDevice pairedDevice:pairedDevices) {

                    try {

                        if (pairedDevice.getAddress().equals(deviceAddress)) {
                            bluetoothDevice = pairedDevice;
                            statusMessage = "Bluetooth device found.";
                            String filter = "DeviceAddress='" + deviceAddress + "'";
                            // A count of 0 means this address has never been saved, so a name and
                            // address row is inserted; repeated prints of the same printer add no
                            // duplicates.
                            long count = printerTable.countRows("PrinterList", filter);
                            if (count == 0) {
                                String columnNames[] = new String[2];
                                columnNames[0] = "DeviceName";
                                columnNames[1] = "DeviceAddress";
                                String columnValues[] = new String[2];
                                columnValues[0] = pairedDevice.getName().toString();
                                columnValues[1] = deviceAddress;
                                printerTable.insertRow(columnNames, columnValues, "PrinterList");
                            }

                            // A saved printer found earlier in the set can be chosen first, but
                            // this exact match replaces it and ends the loop.
                            break;
                        }
                        else  if(!pairedDevice.getAddress().equals(deviceAddress)){

                            // Reached when printerRecord is empty or differs, letting a previously
                            // saved printer be used without choosing it again.
                            for (int i = 0; i < printerList.size(); i++) {

                                if (pairedDevice.getAddress().equals(printerList.get(i).getCode())) {
                                    bluetoothDevice = pairedDevice;
                                    statusMessage = "Bluetooth device found.";

                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        // If the exact-match branch throws, the error is toasted and the
                        // saved-printer check still runs for this device.
                        Toast.makeText(PaymentResponse.this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                        for (int i = 0; i < printerList.size(); i++) {

                            if (pairedDevice.getAddress().equals(printerList.get(i).getCode())) {
                                bluetoothDevice = pairedDevice;
                                statusMessage = "Bluetooth device found.";

                            }
                        }
                    }

                    Toast.makeText(PaymentResponse.this, statusMessage, Toast.LENGTH_LONG).show();
                }

            }
            Toast.makeText(PaymentResponse.this, statusMessage, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs bluetoothDevice from connectBluetoothDevice. Any failure is only printed, and
     * outputStream then keeps its earlier value.
     */
    void openBluetoothSocket() {

        try{

            //Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            // Printing again first closes the earlier connection and ends its reader thread
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                if (readerThread != null)
                    readerThread.interrupt();
            }
            // connect blocks until the printer accepts or the attempt fails, and here it runs on
            // the thread that handles the click.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();

            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();

            // Starts only after both streams are assigned, because the reader polls inputStream.
            startReader();
            statusMessage = "Bluetooth Opened";
            Toast.makeText(PaymentResponse.this,"Bluetooth Opened",Toast.LENGTH_LONG).show();


        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When no printer was picked and no socket exists, this opens MPWZ instead. Otherwise it sets
     * printerState to 1 and closes the socket, which also makes the reader's next read fail. It
     * then flushes the output and stops the reader thread if it is still running.
     */
    public void disconnectBluetooth(){

        // A saved printer is used without a chosen printerRecord; its socket is closed too
        if(printerRecord.equals("") && bluetoothSocket == null){

            startActivity(new Intent(PaymentResponse.this, MPWZ.class));
        }
        else {
            printerState = 1;
            try {

                if (bluetoothSocket == null){

                    startActivity(new Intent(PaymentResponse.this, MPWZ.class));
                }
                else{
                    try {

                        bluetoothSocket.close();
                        outputStream.flush();
                        if (readerThread.isAlive())
                            readerThread.stop();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }


        }
    }

    /**
     * Request 1 comes from the device list; request 2 only shows a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // When the device list result is not OK, control falls into case 2; since its check is
            // also on RESULT_OK, nothing happens.
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    printerRecord = "";
                    printerRecord = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    // Reveals the print layout, which onCreate hides until a printer has been
                    // picked.
                    layout.setVisibility(View.VISIBLE);
                    break;

                }

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this,"Bluetooth open successful", Toast.LENGTH_LONG).show();
                }

        }
    }

    /**
     * super is not called, so this screen stays in the back stack under MainActivity.
     */
    @Override
    public void onBackPressed() {

        disconnectBluetooth();
        startActivity(new Intent(PaymentResponse.this, MainActivity.class));

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_response);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extra = getIntent().getExtras();
        appContext = this.getApplicationContext();
        AppPreferences appPreferences = AppPreferences.getInstance(appContext);
        // The ChannelID stored in preferences is printed as the kiosk id on every receipt.
        kioskId = appPreferences.getString("ChannelID");

        // Both helpers open the same database; printerTable serves the printer rows and logout.
        databaseHelper = new DatabaseManager(PaymentResponse.this,databaseNameDefault);
        printerTable = new DataRepository(PaymentResponse.this, databaseNameDefault);

        // The listener is registered before the timer starts, so an expiry can always reach
        // onSessionExpired.
        LogOutApp myApp = (LogOutApp) this.getApplication();
        myApp.registerSessionListener(PaymentResponse.this);
        myApp.startSessionTimer();

        // Keys match those PaymentView puts in its intent; missing extras make getExtras null and
        // this line throws.
        paymentDetails = extra.getParcelable("PaymentDetails");
        transId = extra.getString("TransID");
        paymentStatus = extra.getString("PaymentStatus");
        totalAmount = extra.getString("TotalAmt");
        statusImage = (ImageView)findViewById(R.id.sttImage);
        printButton=(ImageView)findViewById(R.id.btnPrint);
        deviceListButton=(ImageView)findViewById(R.id.btnDeviceListPrint);
        homeButton = (ImageView)findViewById(R.id.btnHome);

        layout = (RelativeLayout)findViewById(R.id.layoutPrint);
        layout.setVisibility(RelativeLayout.GONE);

        // statusImage was found just above; populateReceipt needs it for the failure image.
        bindViews();
        populateReceipt();

        View viewHeader = findViewById(R.id.headerData);
        TextView titleName = (TextView)viewHeader.findViewById(R.id.tHeadTitle);
        ImageView backBtn = (ImageView)viewHeader.findViewById(R.id.ivBack);

        titleName.setText("Payment Reciept");
        backBtn.setImageResource(R.drawable.header_main);

        Button logoutBtn = (Button)viewHeader.findViewById(R.id.btnLogout);
        logoutBtn.setVisibility(View.GONE);


        String[] columnName = new String[]{"DeviceAddress","RowID"};
        // Loaded once per onCreate, so a printer inserted later by connectBluetoothDevice is not
        // in this list until the screen is recreated.
        printerList = printerTable.selectRows(columnName, "", null, "PrinterList");

        View v = findViewById(R.id.footer_layout);
        ImageButton menu = (ImageButton)v.findViewById(R.id.menu);
        ImageButton help = (ImageButton)v.findViewById(R.id.help);
        ImageButton home = (ImageButton)v.findViewById(R.id.home);
        ImageButton logout = (ImageButton)v.findViewById(R.id.logout);
        ImageButton transaction = (ImageButton)v.findViewById(R.id.transaction);

        menu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(PaymentResponse.this, KioskBalance.class);
                startActivity(i);
            }

        });

        logout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(PaymentResponse.this, LoginActivity.class);
                // Both extras go to LoginActivity to mark the start as a logout request.
                i.putExtra("Logout", "Y");
                i.putExtra("Flag","GetLogout");
                startActivity(i);

            }

        });

        home.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(PaymentResponse.this, MainActivity.class));
            }
        });

        transaction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(PaymentResponse.this, TransactionActivity.class);
                startActivity(i);
            }

        });

        // Prints only when the default adapter reports Bluetooth enabled; otherwise a dialog
        // points to the system Bluetooth settings.
        printButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {

                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                    try {
                        // Its own try block means that even if connecting fails, the receipt is
                        // still built and written to whatever outputStream holds.
                        connectBluetoothDevice(printerRecord);
                        openBluetoothSocket();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        String receiptHeader;
                        String printData;
                        byte[] logoDataBytes, qrDataBytes;


                        // Service id "42" selects the bill layout with name, IVRS ID and
                        // transaction id; every other id prints only the application number.
                        String serviceCode = paymentDetails.getServiceId();
                        String amount = "Amount";
                        Bitmap logoBmp;

                        // bill payments print the consumer name, IVRS ID and a logo chosen by state code
                        if (serviceCode.equals("42")) {
                            receiptIdLabel = "IVRSNo :";
                            amount = "Bill Amount";
                            receiptHeader = "\n" + "           Payment Receipt" + "\n\n" + "Name : " + paymentDetails.getUserName()
                                    + "\n" + "IVRS ID : " + paymentDetails.getApplicationId() + "\n"
                                    + "Transaction ID : " + transId;

                            // The child service id chooses the logo: "RMS" and "RJBL" share one
                            // drawable, and unknown ids get the same logo as non-bill services.
                            if (paymentDetails.getChildServiceId().equals("IND"))
                                logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                        R.drawable.vertical_logo);
                            else if (paymentDetails.getChildServiceId().equals("RBPL"))
                                logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                        R.drawable.vertical_logo_rbpl);
                            else if (paymentDetails.getChildServiceId().equals("RMS"))
                                logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                        R.drawable.deptlogorajasthan);
                            else if (paymentDetails.getChildServiceId().equals("RJBL"))
                                logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                        R.drawable.deptlogorajasthan);
                            else
                                logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                        R.drawable.deptlogoodisha);
                        } else {
                            receiptIdLabel = "Application No :";
                            receiptHeader = "\n" + "           Payment Receipt" + "\n\n"
                                    + "Applicantion No : " + paymentDetails.getApplicationId();
                            logoBmp = BitmapFactory.decodeResource(PaymentResponse.this.getResources(),
                                    R.drawable.deptlogoodisha);
                        }


                        // Payment status comes from statusView, so the printout matches the
                        // screen; the date is taken at print time.
                        printData = receiptHeader + "\n"
                                + amount + " : " + paymentDetails.getTransAmount() + "\n"
                                + "Portal Charge : " + paymentDetails.getCharges() + "\n"
                                + "Total Amount : " + totalAmount + "\n"
                                + "Service Name : " + paymentDetails.getServiceName() + "\n"
                                + "App Name : " + paymentDetails.getChildServiceName() + "\n\n"
                                + "Payment Status : " + statusView.getText().toString() + "\n"
                                + "Payment Date : "
                                + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())
                                + "\n" + "Kiosk ID : " + kioskId + "\n\n";

                        // BitmapUtils turns the logo into bytes the printer can take as an image.
                        logoDataBytes = BitmapUtils.toPrinterBytes(logoBmp);

                        try {

                            String qrText;

                            // Worked example: label "IVRSNo :", id "123", transaction "T9" and
                            // total "100" give "IVRSNo : 123 TransID: T9 Total Amt:100". A failed
                            // payment instead carries the status text.
                            if (paymentStatus.equals("Y"))
                                qrText = receiptIdLabel + " " + paymentDetails.getApplicationId()
                                        + " TransID: " + transId + " Total Amt:" + totalAmount;
                            else
                                qrText = receiptIdLabel + " " + paymentDetails.getApplicationId()
                                        + " Payment Status: " + statusView.getText().toString();

                            qrDataBytes = BitmapUtils.toPrinterBytes(createQrBitmap(qrText));

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A QR conversion failure leaves qrDataBytes null instead of skipping
                            // the whole print.
                            qrDataBytes = null;
                        }

                        String footer =   "   Powered By Example Payments Co" + "\n\n\n\n";

                        // Written in order: logo, text, QR image, then the footer, whose trailing
                        // blank lines end the receipt.
                        outputStream.write(logoDataBytes);
                        outputStream.write(printData.getBytes());
                        outputStream.write(qrDataBytes);
                        outputStream.write(footer.getBytes());

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
                else {
                    disabledMessage = "Bluetooth is Disable. Please enable bluetooth and connect printer.";

                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentResponse.this);
                    builder.setMessage(disabledMessage);
                    // OK opens the system Bluetooth settings; Cancel only closes the dialog.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent bluetooth = new Intent();
                            bluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(bluetooth);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }

        });


        deviceListButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                try {
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                        Intent serverIntent = new Intent(PaymentResponse.this,DeviceListActivity.class);
                        // Request code 1 is the one onActivityResult reads the chosen address for.
                        startActivityForResult(serverIntent, 1);
                    }
                    else {
                        disabledMessage = "Bluetooth is Disable. Please enable bluetooth and connect printer.";
                        alertHelper.showAlert(PaymentResponse.this, disabledMessage, true);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });

        homeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The printer connection is released before going to the main screen.
                disconnectBluetooth();

                Intent i = new Intent(PaymentResponse.this, MainActivity.class);
                startActivity(i);
            }
        });
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1 only logs whether storage permission was granted.
        if(requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("value", "Permission Granted, Now you can use local drive .");
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

}
