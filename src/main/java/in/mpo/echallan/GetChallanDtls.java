/*
 * Looks up the challans recorded against a vehicle number through a SOAP service, lists them with
 * checkboxes, and passes the ticked set to a payment preview screen. A single row can also be
 * viewed: "ech_001" rows open their URL, and other rows download a Base64 PDF that is saved and
 * opened. On submit, the vehicle field and the network are checked before ChallanFetchTask runs.
 * Its JSON tables fill `items` and ChallanAdapter. Checkbox clicks keep three joined strings and
 * `checkedCount` in step, and Pay Now reads them. Fields such as `response`, `SEQID` and
 * `PortalFee` are shared between the tasks and the click handlers, so the value each holds is
 * whatever was written last.
 */
package in.mpo.echallan;

import app.core.DataRepository;
import app.core.SessionListener;
import app.core.NetworkUtils;
import app.core.AlertHelper;
import app.core.SoapClient;
import app.core.InputValidators;
import app.core.DatabaseManager;

import model.ChallanItem;
import model.ChallanDetails;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen registers itself as a SessionListener so the application's session timer can flag
 * expiry. The logout itself happens on the next touch.
 */
public class GetChallanDtls extends Activity implements SessionListener {
    /**
     * Keeps the last PDF download that was started, so onDestroy can cancel it if it is still
     * running.
     */
    ChallanPdfTask pdfTask;
    Button btnSubmit;
    Button btnBack;
    Button btnPayNow;
    TextView txtOwnerName;
    TextView txtVehicleNumber;
    TextView txtMessage;
    LinearLayout layoutResult;
    RelativeLayout layoutEmpty;
    ProgressDialog pDialog;
    /**
     * Keeps the last fetch that was started, so onDestroy can cancel it.
     */
    ChallanFetchTask BillFetchTask;
    Context appContext;
    EditText etxtVehicleNo;
    ListView listChallanNo;
    /**
     * Read from the field when Submit is clicked and used as the only SOAP parameter in
     * ChallanFetchTask.doInBackground.
     */
    String VehicleNumber;
    /**
     * Written on the background thread and read in onPostExecute by both tasks. It holds the raw
     * reply, the unquoted JSON after parsing, or one of the markers "null", "error" and "No
     * response from server!!".
     */
    String response;
    String message;
    String SerialNo;
    String OwnerName;
    String vehicle_Number;
    String Challan_id;
    String Offence;
    String Penalty;
    String User_id;
    /**
     * Set while parsing each row and again when a row's view button is tapped. ChallanPdfTask
     * sends whichever value was written last.
     */
    String SEQID;
    String ChallanURL;
    String ChallanNo;
    String URL;
    String strChallanType;
    String extraId;
    String Amount;
    String strVehicleType;
    String selectedLabel;
    /**
     * Holds one challan type id per ticked row, so the same id can appear several times. Its size
     * is what `checkedCount` is set from.
     */
    List<String> selectedIds = new ArrayList<String>();
    /**
     * Set by the fetch to the PortalFee of the last row parsed, and overwritten when a row's view
     * button is tapped. Pay Now multiplies it by the number of ticked rows.
     */
    String PortalFee;
    String ChallanTypeId;
    ChallanDetails challanDetails;
    AlertHelper alertHelper = new AlertHelper();
    List<HashMap<String, String>> detailList = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the rows of the current search. The click handlers index into it by list position,
     * while the adapter binds from its own copy.
     */
    ArrayList<ChallanItem> items = null;
    int adapterCount = 0;
    /**
     * Counts the ticked rows. Pay Now refuses to continue while it is zero.
     */
    int checkedCount = 0;
    ArrayList<ChallanItem> selectedItems = null;
    ChallanAdapter challanAdapter = null;
    /**
     * The type ids (joined with "##"), amounts (joined with "##") and sequence ids (joined with
     * ",") of the ticked rows, in tick order. Entries at the same index belong to the same
     * challan, and withoutEntry removes them by that shared index.
     */
    String allChallanTypeId = "";
    String allAmounts = "";
    String remBal = "";
    String allSeqIds = "";
    /**
     * Scratch arrays used when a row is unticked to find the index of its entries.
     */
    String[] tempChallanType = null;
    String[] tempSeqIds = null;

    DatabaseManager db = null;
    DataRepository sessionChecker;
    int maxLngth = 10;
    String productName = "MPMobile";
    /**
     * Resolved once per instance and used as the endpoint for both SOAP calls.
     */
    String serviceUrl = InputValidators.getServiceUrl("EChallan");

    /**
     * Only set here. onUserInteraction checks it on each touch to decide between logging out and
     * resetting the timer.
     */
    private Boolean sessionExpired = Boolean.FALSE;
    String moduleName="KioskDetails";

    @Override
    public void onSessionExpired() {
        // Only raises the flag, because logout is deferred to the next user interaction.
        sessionExpired = Boolean.TRUE;
    }

    @Override
    public void onBackPressed() {
        Intent i=new Intent(GetChallanDtls.this, LinkActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getchallandetails);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both helpers are created with `moduleName`. `sessionChecker` is later used for logout.
        db = new DatabaseManager(GetChallanDtls.this, moduleName);
        sessionChecker = new DataRepository(GetChallanDtls.this, moduleName);
        ((LogOutApp) this.getApplication()).registerSessionListener(GetChallanDtls.this);
        ((LogOutApp) this.getApplication()).startSessionTimer();
        // Kept so ChallanPdfTask can build a FileProvider URI after the download.
        GetChallanDtls.this.appContext = getApplicationContext();
        // One dialog is shared by both tasks. Each task shows it in onPreExecute and dismisses it
        // in onPostExecute.
        pDialog = new ProgressDialog(this);
        selectedItems = new ArrayList<ChallanItem>();
        selectedItems.removeAll(selectedItems);
        // Created before any search so the clearing step in the fetch works on the first run.
        items = new ArrayList<>();
        etxtVehicleNo = (EditText) findViewById(R.id.etxtVehicleNo);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnPayNow = (Button) findViewById(R.id.btnPayNow);
        txtOwnerName = (TextView) findViewById(R.id.txvOwnerName);
        txtVehicleNumber = (TextView) findViewById(R.id.txvVehicleNumber);
        listChallanNo = (ListView) findViewById(R.id.listChallanNo);
        listChallanNo.setNestedScrollingEnabled(true);
        layoutResult = (LinearLayout) findViewById(R.id.layoutResult);
        layoutEmpty = (RelativeLayout) findViewById(R.id.layoutEmpty);
        txtMessage = (TextView) findViewById(R.id.txvMessage);
        // Each insertion must be letters and digits only, and the text is capped at 10 characters.
        etxtVehicleNo.setFilters(new InputFilter[]{filter , new InputFilter.LengthFilter(10)});
        View toolbarLayout = findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.txtTitle);
        ImageView logo = (ImageView) toolbarLayout.findViewById(R.id.logo);
        Button toolbarBack = (Button) toolbarLayout.findViewById(R.id.btnBack);
        toolbarTitle.setText("eChallan Payment");
        logo.setImageResource(R.drawable.echallan_logo);
        // The toolbar back button follows the same path as the hardware back key.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            // Hides the keyboard and clears both result panels before any check, so a failed
            // validation leaves neither panel visible.
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(GetChallanDtls.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                layoutResult.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.GONE);
                // The network check only runs after the field passes both validators.
                if (isVehicleNoValid()) {
                    if (NetworkUtils.isNetworkAvailable(GetChallanDtls.this)){
                        VehicleNumber = etxtVehicleNo.getText().toString().trim();
                        // A fresh task is needed on every click, because an AsyncTask instance can
                        // execute only once.
                        BillFetchTask = new ChallanFetchTask();
                        BillFetchTask.execute();
                    } else {
                        message = "We don't have found any internet connection in your device, please enable internet connection and try again";
                        alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                    }
                }
            }
        });
        btnPayNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs only if at least one row is ticked. Otherwise the user is asked to select a
                // challan.
                if (checkedCount != 0) {
                    // Checked again here on the joined type ids, although the checkbox handler
                    // already reverses a tick that would mix the two kinds.
                    if (allChallanTypeId.contains("ech_001") && allChallanTypeId.contains("ITMS")) {
                        message = "You can select either ITMS or City Surveillance Challan at a time";
                        alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                    } else {
                        double totalAmt = 0.0;
                        int i =0;
                        // Adds up the "##" joined amounts. For example, "500##200##300" gives
                        // 1000.0.
                        String[] tempAmount = allAmounts.split("##");
                        for (i = 0; i < tempAmount.length; i++){
                            totalAmt = totalAmt + Double.parseDouble(allAmounts.split("##")[i]);
                        }
                        // The fee is charged once per ticked challan. For example, 3 ticked rows
                        // with a PortalFee of "10" give 30.
                        int iPortalFee = checkedCount *  Integer.parseInt(PortalFee);
                        // Carries the vehicle, type, count, total, fee, owner, joined sequence ids
                        // and joined type ids. The remaining fields are passed as empty strings or
                        // 0.0.
                        challanDetails = new ChallanDetails(vehicle_Number, "", "","", "",strVehicleType,  checkedCount, totalAmt, iPortalFee, 0.0, productName,OwnerName, allSeqIds, "","", allChallanTypeId);
                        Intent ChDetails = new Intent(GetChallanDtls.this, EChallanPreview.class);
                        // putExtra only accepts ChallanDetails if it is Parcelable or
                        // Serializable.
                        ChDetails.putExtra("ChallanDetails", challanDetails);
                        startActivity(ChDetails);
                    }
                } else {
                    message = "Please Select Challan";
                    alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                }
            }

        });

        // The bottom menu buttons live in an included layout, so they are looked up through its
        // root view.
        View menuLayout = findViewById(R.id.menu);
        ImageButton btnBalance = (ImageButton) menuLayout.findViewById(R.id.btnBalance);
        ImageButton btnKioskInfo = (ImageButton) menuLayout.findViewById(R.id.btnKioskInfo);
        ImageButton btnHome = (ImageButton) menuLayout.findViewById(R.id.btnHome);
        ImageButton btnLogout = (ImageButton) menuLayout.findViewById(R.id.btnLogout);
        ImageButton btnTransaction = (ImageButton) menuLayout.findViewById(R.id.btnTransaction);

        btnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent kioskBalance = new Intent(GetChallanDtls.this, KioskBalance.class);
                startActivity(kioskBalance);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(GetChallanDtls.this, LoginActivity.class);
                // These extras tell LoginActivity that the user is logging out.
                myIntent.putExtra("Logout","Y");
                myIntent.putExtra("Flag","GetLogout");
                startActivity(myIntent);
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(GetChallanDtls.this, MainActivity.class);
                startActivity(myIntent);
            }
        });

        btnTransaction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(GetChallanDtls.this, TransactionActivity.class);
                startActivity(myIntent);
            }
        });

    }

    /**
     * Returning "" drops the whole inserted chunk if any character in it is not a letter or digit,
     * while null keeps the input as typed. For example, pasting "AB 12" is rejected entirely
     * because of the space.
     */
    InputFilter filter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }

    };

    /** A "##" or "," joined list without its entry at index, e.g. ("500##200##300", "##", 1) gives "500##300". */
    static String withoutEntry(String joined, String separator, int index) {
        // String.split treats the separator as a regex, which is fine for "##" and ",". Trailing
        // empty entries are dropped.
        List<String> entries = new ArrayList<String>(Arrays.asList(joined.split(separator)));
        // The index must be within the split entries, or remove throws. For example, ("11,22",
        // ",", 1) leaves "11".
        entries.remove(index);
        return TextUtils.join(separator, entries);
    }

    private boolean isVehicleNoValid() {
        // The start-with-a-letter check only runs when the field is not empty. Each validator is
        // given the message it should report.
        return InputValidators.checkNotEmpty(etxtVehicleNo, "Vehicle No. can not be blank") &&
                InputValidators.checkStartsWithLetter(etxtVehicleNo, "Vehicle No. should start with alphabet");
    }

    @Override
    protected void onDestroy() {
        // cancel AsyncTask
        if (BillFetchTask != null && BillFetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            BillFetchTask.cancel(true);
        }
        // cancel AsyncTask
        if (pdfTask != null && pdfTask.getStatus() != AsyncTask.Status.FINISHED) {
            pdfTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (sessionExpired) {
            sessionChecker.logout(GetChallanDtls.this);
        } else {
            ((LogOutApp) this.getApplication()).resetSessionTimer();
        }
    }

    /**
     * Calls the SOAP method with the vehicle number in the background. It then parses the reply
     * and, on the UI thread, fills the owner header and the challan list.
     */
    private class ChallanFetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            pDialog.show();
            // The dialog cannot be dismissed by the user, which blocks the screen until
            // onPostExecute runs.
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;

            // do check for cancelled AsyncTask
            if (isCancelled()) return null;

            // "null" is the value left in place if the call never assigns a reply.
            response = "null";
            String[] fields = {"VehicleNumber"};
            String[] values = {VehicleNumber};

            try {
                response = SoapClient.callSoap("GetChalanDetail_MPO", serviceUrl, fields, values);

                // An empty SOAP value is swapped for a readable message. Because that message has
                // no "PortalFee", it later shows in the empty panel.
                if (response.contains("anyType{}") && response.contains("null")) {
                    response = "No response from server!!";
                }


                // Success requires a "PortalFee" key somewhere in the reply and no "Null". For
                // example, a reply with challan rows carries PortalFee, while a reply with only
                // empty tables does not.
                if (response.contains("Null") || !response.contains("PortalFee")) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The "error" marker makes onPostExecute show the generic alert instead of the raw
                // text.
                response = "error";
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (result) {
                try {
                    if (!response.contains("Null")) {

                        // The service nests objects as quoted strings. This removes escaped line
                        // breaks, drops the quotes around objects and then strips every backslash.
                        // For example, "T":"{\"x\":1}", becomes "T":{"x":1},.
                        String unquoted = response.replaceAll("\\\\r\\\\n", "").replace("\"{", "{").replace("}\",","},").replace("}\"", "}");
                        String rspnsData = unquoted.replace("\\", "");
                        response = rspnsData;
                        JSONObject json = new JSONObject(rspnsData);
                        // An exact text match against a reply whose three tables are all empty,
                        // laid out as in this string.
                        if(response.equals("{\n" +
                                "  \"Table\": [],\n" +
                                "  \"Table1\": [],\n" +
                                "  \"Table2\": []\n" +
                                "}")){
                            txtMessage.setText("No Details Found");
                            layoutEmpty.setVisibility(View.VISIBLE);
                            layoutResult.setVisibility(View.GONE);
                        } else{
                            // Each pass re-reads Table and Table1 and clears the lists first, so
                            // every pass ends with the same rows.
                            for (int i = 0; i < json.length(); i++) {
                                JSONArray vehicleTable = json.getJSONArray("Table");
                                for (int c = 0; c < vehicleTable.length(); c++) {
                                    // With several rows in Table, the last row's name, number and
                                    // type are the ones kept.
                                    OwnerName = vehicleTable.getJSONObject(c).getString("Name").toString();
                                    vehicle_Number = vehicleTable.getJSONObject(c).getString("Vehicle_Number").toString();
                                    strVehicleType = vehicleTable.getJSONObject(c).getString("Veh_type").toString();
                                }
                                txtOwnerName.setText(OwnerName);
                                txtVehicleNumber.setText(vehicle_Number);
                                layoutResult.setVisibility(View.VISIBLE);
                                layoutEmpty.setVisibility(View.GONE);
                                // Clearing first keeps a new search from appending to the previous
                                // vehicle's challans, or paying those that were ticked.
                                items.removeAll(items);
                                selectedIds.clear();
                                allChallanTypeId = allAmounts = allSeqIds = "";
                                checkedCount = 0;
                                JSONArray challanTable = json.getJSONArray("Table1");
                                // A vehicle with no rows in Table1 shows "No Details Found"
                                // instead of an empty list.
                                if(challanTable.length() == 0){
                                    txtMessage.setText("No Details Found");
                                    layoutEmpty.setVisibility(View.VISIBLE);
                                    layoutResult.setVisibility(View.GONE);
                                } else {
                                    for (int g = 0; g < challanTable.length(); g++) {
                                        // getString throws JSONException when a key is missing.
                                        // That is caught below and ends parsing, leaving the rows
                                        // added so far.
                                        SerialNo = challanTable.getJSONObject(g).getString("sno").toString();
                                        Challan_id = challanTable.getJSONObject(g).getString("Challan_id").toString();
                                        Offence = challanTable.getJSONObject(g).getString("Offence").toString();
                                        Penalty = challanTable.getJSONObject(g).getString("Penalty").toString();
                                        User_id = challanTable.getJSONObject(g).getString("user_id").toString();
                                        SEQID = challanTable.getJSONObject(g).getString("SEQID").toString();
                                        ChallanURL = challanTable.getJSONObject(g).getString("ChallanURL").toString();
                                        PortalFee = challanTable.getJSONObject(g).getString("PortalFee").toString();

                                        // Each row starts unselected. Its checkbox label combines
                                        // challan number, offence and penalty on three lines.
                                        items.add(new ChallanItem(ChallanURL, "Challan Number: " + Challan_id + "\n" + Offence + "\n Rs: " + Penalty
                                                , User_id, Challan_id, SEQID,strVehicleType, Penalty, PortalFee, false));
                                        // The adapter is rebuilt after each row from a copy of
                                        // `items` so far, so the last one built holds every row.
                                        challanAdapter = new ChallanAdapter(GetChallanDtls.this, R.layout.list_contentui_multiple_challan, items);

                                        // Size the list so that all rows are shown without inner scrolling
                                        int totalHeight = 0;
                                        // Each row is measured without constraints and 70 px is
                                        // added to it. For example, 3 rows of 120 px give 570
                                        // before dividers.
                                        for (int k = 0; k < challanAdapter.getCount(); k++) {
                                            View listItem = challanAdapter.getView(k, null, listChallanNo);
                                            listItem.measure(0, 0);
                                            totalHeight += listItem.getMeasuredHeight() + 70;
                                        }
                                        listChallanNo.setAdapter(challanAdapter);
                                        layoutResult.setVisibility(View.VISIBLE);
                                        listChallanNo.setSelector(android.R.color.transparent);
                                        ViewGroup.LayoutParams params = listChallanNo.getLayoutParams();
                                        // Adds one divider more than the row count. With 3 rows
                                        // and 2 px dividers, 570 becomes 578, so the list shows
                                        // every row inside the outer scroll.
                                        params.height = totalHeight + (listChallanNo.getDividerHeight() * (challanAdapter.getCount() + 1));
                                        listChallanNo.setLayoutParams(params);

                                    }
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only an exception gives the alert. Any other failed reply, such as the
                // no-response message, is shown as text in the empty panel.
                if (response.equals("error")) {
                    message = "We caught some problem, Please try again later";
                    alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                } else {
                    txtMessage.setText(response);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    layoutResult.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Binds ChallanItem rows to a checkbox and a view button. It copies the list it is given, and
     * its constructor sets the outer `adapterCount`.
     */
    private class ChallanAdapter extends ArrayAdapter<ChallanItem> {

        private ArrayList<ChallanItem> contentitems;

        public ChallanAdapter(Context context, int textViewResourceId,
                              ArrayList<ChallanItem> contentitems) {
            super(context, textViewResourceId, contentitems);
            // The copy means later changes to `items` are not seen by this adapter until a new one
            // is built.
            this.contentitems = new ArrayList<ChallanItem>();
            this.contentitems.addAll(contentitems);
            adapterCount = this.contentitems.size();
        }

        private class ViewHolder {
            CheckBox name;
            TextView lblname;
            ImageView btnViewChallan;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            Log.v("ConvertView", String.valueOf(position));

            // Listeners are attached only when a row is first inflated. Recycled rows keep them,
            // so the handlers look up their row at click time instead of capturing the position.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_contentui_multiple_challan, null);

                holder = new ViewHolder();
                holder.lblname = (TextView) convertView.findViewById(R.id.lblname);
                holder.name = (CheckBox) convertView.findViewById(R.id.chkName);
                holder.btnViewChallan = (ImageView) convertView.findViewById(R.id.logo);
                // Styling is applied once per inflated view. Recycled views keep it.
                holder.name.setTextColor(getResources().getColor(R.color.White));
                holder.lblname.setPadding(10,0,0,0);
                holder.btnViewChallan.setImageDrawable(getDrawable(R.drawable.view_details));

                convertView.setTag(holder);


                final View finalConvertView = convertView;
                holder.btnViewChallan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resolves the row the view shows now. It then indexes the outer `items`,
                        // which matches the adapter's copy as long as no search has run since.
                        int position = listChallanNo.getPositionForView(finalConvertView);
                        URL = items.get(position).getUrl();
                        strChallanType = items.get(position).getChallanType();
                        extraId = items.get(position).getExtraId();
                        SEQID = items.get(position).getSeqId();
                        Amount = items.get(position).getAmount();
                        PortalFee = items.get(position).getPortalFee();

                        // "ech_001" rows open their URL with any app that handles ACTION_VIEW, and
                        // nothing happens if none does. Other rows download their PDF by the SEQID
                        // just set.
                        if(strChallanType.equals("ech_001")){
                            Uri webpage = Uri.parse(URL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } else {
                            // A new task is made on every tap, since each AsyncTask can run only
                            // once.
                            pdfTask = new ChallanPdfTask();
                            pdfTask.execute();
                        }
                    }
                });


                holder.name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The tag is set in getView to the row's current item, so a recycled
                        // checkbox updates the right item.
                        ChallanItem item = (ChallanItem) cb.getTag();
                        // Keeps the item's state in sync so the tick survives when the row is
                        // recycled and rebound.
                        item.setSelected(cb.isChecked());
                        selectedLabel = cb.getText().toString();
                        try {

                            // A tick appends the row's type, amount and sequence id to the three
                            // joined strings. The first entry has no separator.
                            if (cb.isChecked()) {
                                ChallanTypeId = item.getChallanType();
                                selectedIds.add(ChallanTypeId);

                                if(allChallanTypeId.equals("")){
                                    allChallanTypeId = item.getChallanType();
                                } else {
                                    allChallanTypeId = allChallanTypeId + "##" + item.getChallanType();
                                }

                                if(allAmounts.equals("")){
                                    allAmounts = item.getAmount();
                                } else {
                                    allAmounts = allAmounts + "##" + item.getAmount();
                                }

                                if(allSeqIds.equals("")){
                                    allSeqIds = item.getSeqId();
                                } else {
                                    allSeqIds = allSeqIds + "," + item.getSeqId();
                                }

                                // The list size already includes this tick, so the new entries sit
                                // at index checkedCount - 1.
                                checkedCount = selectedIds.size();
                                // ITMS and City Surveillance challans cannot be combined: undo this selection
                                if (allChallanTypeId.contains("ech_001") && allChallanTypeId.contains("ITMS")) {
                                    // Removes the type id just added. For example, "ITMS##ech_001"
                                    // with a count of 2 becomes "ITMS".
                                    allChallanTypeId = withoutEntry(allChallanTypeId, "##", checkedCount - 1);

                                    allAmounts = withoutEntry(allAmounts, "##", checkedCount - 1);

                                    // The last entry, the one just added, is removed with its
                                    // separator, e.g. "11,22" becomes "11".
                                    allSeqIds = withoutEntry(allSeqIds, ",", checkedCount - 1);

                                    // Brings the count back in line with `selectedIds` once the id
                                    // is removed below.
                                    checkedCount--;
                                    ChallanTypeId = item.getChallanType();
                                    // remove(Object) drops the first equal string. That is correct
                                    // for the count, because all entries of the same type are
                                    // interchangeable in this list.
                                    selectedIds.remove(ChallanTypeId);
                                    message = "You can select either ITMS or City Surveillance Challan at a time";
                                    alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                                    // setChecked does not fire this OnClickListener, so reversing
                                    // the tick does not run this handler again.
                                    cb.setChecked(false);
                                    item.setSelected(false);
                                }
                            } else {
                                // An untick removes one occurrence of the type id. The matching
                                // entries in the joined strings are then located by sequence id.
                                ChallanTypeId = item.getChallanType();
                                selectedIds.remove(ChallanTypeId);

                                // With other ticks left, only the entries at this row's index are
                                // dropped. For example, unticking 22 from "11,22,33" removes index
                                // 1 from all three strings.
                                if(selectedIds.size() != 0){

                                    tempChallanType = allChallanTypeId.split("##");
                                    tempSeqIds = allSeqIds.split(",");

                                    for (int i = 0; i < tempChallanType.length; i++) {
                                        if(!tempChallanType[i].equals("")) {
                                            if (tempSeqIds[i].equals(item.getSeqId())) {
                                                // Only this challan's entry, found by its sequence
                                                // id, is removed from each list.
                                                allChallanTypeId = withoutEntry(allChallanTypeId, "##", i);
                                                allAmounts = withoutEntry(allAmounts, "##", i);
                                                allSeqIds = withoutEntry(allSeqIds, ",", i);
                                            }
                                        }
                                    }

                                    checkedCount = selectedIds.size();
                                } else {
                                    // With the last tick gone, the strings are reset outright
                                    // instead of being split.
                                    allChallanTypeId = "";
                                    allSeqIds = "";
                                    allAmounts = "";
                                    checkedCount = 0;
                                }
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                });

            } else {
                // A recycled view already has its holder and listeners. Only the binding below
                // runs for it.
                holder = (ViewHolder) convertView.getTag();
            }

            // Binds from the adapter's copy. The checkbox tag is set to the item so the click
            // handler updates that same object.
            ChallanItem contents = contentitems.get(position);
            holder.lblname.setText("");
            holder.name.setText(contents.getDisplayText());
            // Restores the stored tick on every bind, so a recycled checkbox does not keep the
            // state of the row it showed before.
            holder.name.setChecked(contents.isSelected());
            holder.name.setTag(contents);

            return convertView;

        }
    }

    /**
     * Downloads one challan document by its sequence id as Base64 text, writes it as a PDF under
     * external storage and opens it in a viewer.
     */
    private class ChallanPdfTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            pDialog.show();
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;

            // do check for cancelled AsyncTask
            if (isCancelled()) return null;

            response = "null";
            // The service parameter name for the sequence id.
            String[] fields = {"ITMSSeqID"};
            // SEQID is the tapped row's sequence id, set by the row-tap handler.
            String[] values = {SEQID};

            try {
                response = SoapClient.callSoap("DownloadITMSChallan", serviceUrl, fields, values);

                // An empty SOAP value becomes a message. It passes the "Null" test below, so it
                // goes on to Base64 decoding.
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }

                // A reply containing "Null" counts as a failed download.
                if (response.contains("Null")) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (result) {
                try {
                    if (!response.contains("Null")) {

                        // mkdir returns false when the folder already exists, and that result is
                        // not needed here.
                        String sdCard = Environment.getExternalStorageDirectory().toString();
                        File folder = new File(sdCard, "eChallan");
                        folder.mkdir();
                        // Files are named by the tapped row's challan id and overwritten, because append is false.
                        File pdfFile = new File(folder, extraId + ".pdf");
                        // The whole reply is decoded as the PDF bytes. A reply that is not valid
                        // Base64 throws and is caught below.
                        byte[] bytearray = Base64.decode(response, Base64.DEFAULT);
                        FileOutputStream os = new FileOutputStream(pdfFile, false);
                        os.write(bytearray);
                        os.flush();
                        os.close();
                        // The authority must match a FileProvider declared in the manifest, or
                        // getUriForFile throws and the catch below swallows it.
                        Uri path = FileProvider.getUriForFile(appContext,appContext.getApplicationContext().getPackageName() + ".my.package.name.provider", pdfFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        // Lets the chosen viewer read the content URI, which it could not open
                        // otherwise.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // If no app handles PDFs, startActivity throws and the catch below only
                        // logs it.
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Replies containing "Error" get the alert. Any other failure shows "No Details
                // Found!" in the empty panel and hides the result list.
                if (response.contains("Error")) {
                    message = "We caught some problem, Please try again later";
                    alertHelper.showAlert(GetChallanDtls.this, message, Boolean.TRUE);
                } else {
                    txtMessage.setText("No Details Found!");
                    layoutEmpty.setVisibility(View.VISIBLE);
                    layoutResult.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
