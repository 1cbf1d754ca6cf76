/*
 * Looks up a vehicle's pending challans through a SOAP call, lists them with checkboxes, and hands
 * the selected ones to a preview screen for payment. The search button validates the number,
 * clears earlier results and runs ChallanDetailsTask, whose onPostExecute parses the JSON reply
 * into ChallanRow objects and binds them through ChallanAdapter. Checkbox clicks in the adapter
 * keep several delimited strings (types, fines, charges, extra penalties, challan ids) in step
 * with selectedChallanIds and selectedCount. The proceed button splits those strings, sums the
 * amounts and packs them into a ChallanDetails extra. The application object reports session
 * expiry through onSessionExpired, and it is acted on at the next user interaction.
 */
package in.mpo.echallan;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import model.ChallanDetails;
import model.ChallanItem;
import model.ChallanRow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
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

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.ExpandableHeightListView;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChallanDtlsPHP extends Activity implements SessionListener {
    /**
     * currentChallanId is set from getChallanType(), so it holds the type of the row last toggled,
     * not its id; the other three are overwritten for each parsed challan.
     */
    String currentChallanId,challanFine,extraPenalty,dlPenaltyRate;
    Button backButton,searchButton,proceedButton;
    ListView challanListView;
    String vehicleType;
    String portalCharge;
    String selectedLabel;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a search that is still running; each search replaces it with a
     * new task.
     */
    GetChallanDtlsPHP.ChallanDetailsTask fetchTask;
    TextView ownerNameView,vehicleNumberView,messageView;
    ExpandableHeightListView expandableList;
    LinearLayout resultLayout;
    RelativeLayout noDataLayout;
    EditText vehicleNumberInput;
    String vehicleNumber;
    ChallanDetails challanDetails;
    /**
     * Most of these are overwritten for every element of the JSON array, so after parsing they
     * hold the last challan's values; ownerName, registeredVehicleNumber and vehicleType are read
     * later by the proceed button.
     */
    String responseText,alertMessage,challanUniqueSeq,ownerName,registeredVehicleNumber, challanId, offenceDate, penalty, serviceProvider,challanSeq,challanFee,challanPdf,challanPdfUri,challanType,challanAmount;
    /**
     * Holds the challan type of each checked row, one entry per selection; remove(Object) drops
     * the first equal string, and its size becomes selectedCount.
     */
    List<String> selectedChallanIds = new ArrayList<>();
    String responseMessage = "";
    AlertHelper alertHelper = new AlertHelper();
    List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    ArrayList<ChallanRow> challanItems = null;
    /**
     * adapterCount is set by the adapter constructor to its row count; selectedCount follows the
     * size of selectedChallanIds.
     */
    int adapterCount = 0,selectedCount = 0;
    ArrayList<ChallanItem> selectedItems = null;
    GetChallanDtlsPHP.ChallanAdapter challanAdapter = null;
    /**
     * Entry i of each joined string belongs to the same checked challan: types and amounts use
     * "##", challan ids use ",", and an empty string means nothing is selected.
     */
    String selectedIdsJoined = "",selectedAmountsJoined= "",pendingDisplay= "",selectedSeqsJoined= "";
    /**
     * Split copies of the type and id strings, used to find a challan's position when it is
     * unchecked.
     */
    String selectedIdArray [] = null ;
    String selectedSeqArray [] = null ;
    /**
     * Passed to a LengthFilter, so the input field takes at most 10 characters.
     */
    int maxVehicleDigits = 10;
    String kioskName = "MPOkiosk";
    /**
     * Type of the first challan checked; later checks must match it, and it returns to "" when the
     * last selection is removed or a new search starts.
     */
    String firstSelectedId = "";
    /**
     * Endpoint for the SOAP call, resolved once per activity instance.
     */
    String webServiceName = InputValidators.getServiceUrl("EChallanMPO");
    DatabaseManager databaseManager = null;
    /**
     * Set by the session callback and read on the next touch, which is where logout actually
     * happens.
     */
    private Boolean sessionExpired = false;
    DataRepository dataRepository = null;
    String prefsName = "KioskDetails";
    int checkedCount = 0;
    /**
     * The checks short-circuit, so only the first failing message appears, and the leading-letter
     * check runs only on non-empty input.
     */
    private boolean validateVehicleNumber(){
        return InputValidators.checkNotEmpty(vehicleNumberInput, "Vehicle No. can not be blank") && InputValidators.checkStartsWithLetter(vehicleNumberInput, "Vehicle No. should start with alphabet");
    }

    @Override
    public void onSessionExpired() {
        // Only raises the flag; an untouched screen stays as it is until onUserInteraction sees
        // it.
        sessionExpired = true;
    }

    @Override
    public void onBackPressed() {
        // Starts LinkActivity without calling super or finish, so this activity stays on the back
        // stack beneath it.
        startActivity(new Intent(this,LinkActivity.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_challan_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both helpers are built over the same "KioskDetails" preferences name.
        databaseManager = new DatabaseManager(this,prefsName);
        dataRepository = new DataRepository(this,prefsName);
        ((LogOutApp)GetChallanDtlsPHP.this.getApplication()).registerSessionListener(this);
        ((LogOutApp)getApplication()).startSessionTimer();
        context = this.getApplicationContext();
        // One dialog serves every search: onPreExecute shows it and onPostExecute dismisses it.
        progressDialog = new ProgressDialog(GetChallanDtlsPHP.this);

        selectedItems = new ArrayList<>();
        selectedItems.removeAll(selectedItems);

        // This list is the source for each adapter and is also sent whole to the preview screen.
        challanItems = new ArrayList<>();

        vehicleNumberInput = findViewById(R.id.challan_vehicle_number);
        searchButton = findViewById(R.id.challan_search_button);
        backButton = findViewById(R.id.back_btn);
        proceedButton = findViewById(R.id.challan_proceed_button);

        ownerNameView = findViewById(R.id.challan_owner_name);
        vehicleNumberView = findViewById(R.id.challan_txt_vehicle_number);
        challanListView = findViewById(R.id.challan_details_list);
        challanListView.setNestedScrollingEnabled(true);

        resultLayout = findViewById(R.id.challan_details_layout);
        noDataLayout = findViewById(R.id.challan_no_data_layout);
        expandableList = findViewById(R.id.challan_details_expandable_list);
        messageView = findViewById(R.id.challan_message_view);

        // The alphanumeric filter runs before the length cap, so an insertion with any other
        // character is dropped, and accepted text is still cut to 10 characters.
        vehicleNumberInput.setFilters(new InputFilter[] { alphanumericFilter, new InputFilter.LengthFilter(maxVehicleDigits) });

        View titleBar = (View) findViewById(R.id.titlebar);
        TextView tTitle = (TextView) titleBar.findViewById(R.id.textViewTitle);
        ImageView kioskLogo = (ImageView) titleBar.findViewById(R.id.imageViewKioskLogo);
        Button backBtn = (Button) titleBar.findViewById(R.id.back_btn);
        tTitle.setText("eChallan Payment");
        kioskLogo.setImageResource(R.drawable.ic_challan_blk_512);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                // Old rows, their selection and both result panels are cleared first, so a failed
                // search never leaves the previous vehicle's challans on screen or to be paid.
                challanItems.removeAll(challanItems);
                selectedChallanIds.clear();
                selectedIdsJoined = selectedAmountsJoined = selectedChargesJoined = selectedExtraPenaltyJoined = selectedSeqsJoined = firstSelectedId = "";
                selectedCount = 0;
               resultLayout.setVisibility(View.GONE);
               noDataLayout.setVisibility(View.GONE);

                // Validation failures are reported inside InputValidators; with no network an
                // alert is shown and no task starts.
                if(validateVehicleNumber()){
                    if(NetworkUtils.isNetworkAvailable(GetChallanDtlsPHP.this)){
                        // Captured here so doInBackground reads the trimmed number, not the live
                        // field.
                        vehicleNumber = vehicleNumberInput.getText().toString().trim();
                        // A fresh task is needed for each search because an AsyncTask instance can
                        // be executed only once.
                        fetchTask = new ChallanDetailsTask();
                        fetchTask.execute();
                    }else {
                        alertMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
                        alertHelper.showAlert(GetChallanDtlsPHP.this,alertMessage,true);
                    }
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    // An empty selection splits into a single "" element, which is why
                    // selectedCount is checked separately below.
                    String selectedTypes[] = selectedIdsJoined.split("##");

                    boolean sameType = false;

                    // Only the last entry decides whether it matches the first selected type
                    for (int i=0; i<selectedTypes.length; i++){
                        sameType = selectedTypes[i].equals(firstSelectedId);
                    }

                    // selectedCount is zero when nothing is checked or the only check was rejected
                    // for type.
                    if(selectedCount != 0){
                        if(sameType) {
                            double totalAmount = 0.0 , extraFine = 0.0,dlFine = 0.0;
                            // The three strings are split at the same index, so they must have the
                            // same number of entries; for example, amounts "500##200" give
                            // totalAmount 700.0. A parse or index failure ends in the catch below.
                            for(int i = 0; i< selectedAmountsJoined.split("##").length; i++){
                                totalAmount = totalAmount + Double.parseDouble(selectedAmountsJoined.split("##")[i]);
                                extraFine = extraFine + Double.parseDouble(selectedExtraPenaltyJoined.split("##")[i]);
                                dlFine = dlFine + Double.parseDouble(selectedChargesJoined.split("##")[i]);
                            }

                            // portalCharge holds the value from the last parsed challan, or from
                            // the row whose PDF icon was tapped last; for example, "10" with 3
                            // selected gives 30.
                            int portChrgs = selectedCount * Integer.parseInt(portalCharge);
                            // Carries the summed fine, DL charge and extra penalty totals, the
                            // portal charge total, the count, the comma-joined challan ids and the
                            // "##"-joined types.
                            challanDetails = new ChallanDetails(registeredVehicleNumber,"","","", "",vehicleType,selectedCount,totalAmount,portChrgs,0.0,kioskName,ownerName, selectedSeqsJoined,"","",selectedIdsJoined,dlFine,extraFine);

                            Intent previewIntent = new Intent(GetChallanDtlsPHP.this, EChallanPreviewPHP.class);
                            previewIntent.putExtra("ChallanDetails", challanDetails);
                            // The full row list is sent, not only the selected rows; each
                            // ChallanRow carries its own checked flag set by the checkbox
                            // listener.
                            previewIntent.putExtra("eChallanList", challanItems);
                            startActivity(previewIntent);

                        }else{
                            alertMessage = "You can select either ITMS or City Surveillance Challan at a time";
                            alertHelper.showAlert(GetChallanDtlsPHP.this,alertMessage,true);
                        }

                    }else {
                        alertMessage = "Please Select Challan";
                        alertHelper.showAlert(GetChallanDtlsPHP.this,alertMessage,true);
                    }
                }catch (Exception re){
                    re.printStackTrace();
                }
            }
        });

        View footerBar = (View) findViewById(R.id.footerbar);
        final ImageButton balanceButton = (ImageButton) footerBar.findViewById(R.id.balance_btn);
        final ImageButton flightButton = (ImageButton) footerBar.findViewById(R.id.flight_btn);
        final ImageButton homeButton = (ImageButton) footerBar.findViewById(R.id.home_btn);
        ImageButton logoutButton = (ImageButton) footerBar.findViewById(R.id.logout_btn);
        ImageButton transactionButton = (ImageButton) footerBar.findViewById(R.id.transaction_btn);

        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetChallanDtlsPHP.this,KioskBalance.class);
                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent logoutIntent = new Intent(GetChallanDtlsPHP.this,LoginActivity.class);
                logoutIntent.putExtra("Logout", "Y");
                logoutIntent.putExtra("Flag", "GetLogout");
                startActivity(logoutIntent);
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(GetChallanDtlsPHP.this, MainActivity.class);
                startActivity(homeIntent);
            }
        });

        transactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transactionIntent = new Intent(GetChallanDtlsPHP.this, TransactionActivity.class);
                startActivity(transactionIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // cancel(true) stops onPostExecute from running for that task, so a late reply cannot
        // touch destroyed views.
        if( fetchTask != null &&  fetchTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            fetchTask.cancel(true);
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
        // Once the flag is set the next touch logs out; otherwise every touch restarts the session
        // timer.
        if(sessionExpired){
            dataRepository.logout(this);
        } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }
    }
    /**
     * Binds each ChallanRow to a checkbox row with a PDF icon; its listeners edit the activity's
     * selection fields directly.
     */
    private class ChallanAdapter extends ArrayAdapter<ChallanRow> {
        private ArrayList<ChallanRow> items = new ArrayList<ChallanRow>();

        public ChallanAdapter(Context context, int textViewResourceId, ArrayList<ChallanRow> rows) {
            super(context, textViewResourceId, rows);
            // The adapter reads rows from its own copy, taken once at construction.
            this.items.addAll(rows);
            adapterCount = items.size();
        }

        private class ViewHolder {
            TextView titleView;
            CheckBox selectCheckBox;
            ImageView pdfIcon;
        }

        /**
         * Views are inflated and their listeners attached only when no recycled view is given; a
         * recycled view keeps its listeners and finds its current row through the checkbox tag or
         * its list position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Log.v("ConvertView", String.valueOf(position));

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)GetChallanDtlsPHP.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.checkbox_challan_layout, null);

                holder = new  ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.code);
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.pdfIcon = convertView.findViewById(R.id.imageViewKioskLogo);

                holder.selectCheckBox.setTextColor(getResources().getColor(R.color.white));
                holder.titleView.setPadding(10,0, 0, 0);

                holder.pdfIcon.setImageDrawable(getDrawable(R.drawable.ic_pdf));

                convertView.setTag(holder);
                // Captured for the listener, which looks up the row position at click time because
                // the view may have been recycled for another row.
                View finalConvertView = convertView;

                holder.pdfIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        try{
                            // getPositionForView returns the adapter position, which indexes
                            // challanItems because the adapter was built from that list in the
                            // same order.
                            int converPosition = challanListView.getPositionForView(finalConvertView);

                            challanId  = challanItems.get(converPosition).getChallanId();
                            challanPdfUri = challanItems.get(converPosition).getPdfUrl();
                            challanType = challanItems.get(converPosition).getChallanType();
                            challanAmount = challanItems.get(converPosition).getFine();
                            challanFine = challanItems.get(converPosition).getFine();
                            portalCharge = challanItems.get(converPosition).getPortalCharge();

                            challanFee = challanItems.get(converPosition).getFine();

                            Uri uri = Uri.parse(challanPdfUri);
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // If no installed app can open the URI, the tap does nothing.
                            if(pdfIntent.resolveActivity(getPackageManager())!= null){
                                startActivity(pdfIntent);
                            }
                        }catch (Exception re){
                            re.printStackTrace();
                        }
                    }
                });

                holder.selectCheckBox.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        // The tag is reset on every bind, so a recycled view always points at the
                        // row it currently shows.
                        ChallanRow row = (ChallanRow) cb.getTag();
                        // Storing the state on the row lets getView restore the checkbox when the
                        // view is rebound.
                        row.setChecked(cb.isChecked());
                        selectedLabel = cb.getText().toString();

                        try{
                            if(cb.isChecked()){
                                checkedCount++;
                                currentChallanId = row.getChallanType();
                                // The first type is fixed only when nothing is selected yet, so it
                                // marks the start of a new selection.
                                if(firstSelectedId.equals("") && selectedChallanIds.size()==0){
                                        firstSelectedId = row.getChallanType();
                                }
                                selectedChallanIds.add(currentChallanId);
                                // Each value is appended with its delimiter; checking fines 500
                                // and then 200 leaves selectedAmountsJoined as "500##200".
                                if(selectedIdsJoined.equals("")){
                                    selectedIdsJoined = row.getChallanType();
                                }else {
                                    selectedIdsJoined = selectedIdsJoined + "##" + row.getChallanType();
                                }
                                if(selectedAmountsJoined.equals("")){
                                    selectedAmountsJoined = row.getFine();
                                }else {
                                    selectedAmountsJoined = selectedAmountsJoined + "##" + row.getFine();
                                }
                                if(selectedChargesJoined.equals("")){
                                    selectedChargesJoined = row.getCharges();
                                }else {
                                    selectedChargesJoined = selectedChargesJoined + "##" + row.getCharges();
                                }
                                if(selectedExtraPenaltyJoined.equals("")){
                                    selectedExtraPenaltyJoined = row.getExtraPenalty();
                                }else {
                                    selectedExtraPenaltyJoined = selectedExtraPenaltyJoined+ "##" + row.getExtraPenalty();
                                }
                                if(selectedSeqsJoined.equals("")){
                                    selectedSeqsJoined = row.getChallanId();
                                }else{
                                    selectedSeqsJoined = selectedSeqsJoined +"," + row.getChallanId();
                                }
                                // Counted after the append, so selectedCount-1 below is the index
                                // of the entry just added.
                                selectedCount = selectedChallanIds.size();

                                // A challan of another type than the first selected one is rejected again
                                if(!firstSelectedId.equals(row.getChallanType())){
                                    // The entry just added is the last one in each list.
                                    selectedIdsJoined = GetChallanDtls.withoutEntry(selectedIdsJoined,"##",selectedCount-1);
                                    selectedAmountsJoined = GetChallanDtls.withoutEntry(selectedAmountsJoined,"##",selectedCount-1);
                                    selectedChargesJoined = GetChallanDtls.withoutEntry(selectedChargesJoined,"##",selectedCount-1);
                                    selectedExtraPenaltyJoined = GetChallanDtls.withoutEntry(selectedExtraPenaltyJoined,"##",selectedCount-1);
                                    selectedSeqsJoined = GetChallanDtls.withoutEntry(selectedSeqsJoined,",",selectedCount-1);
                                    // Undoes the count and the list entry so both match the joined
                                    // strings again.
                                    selectedCount = selectedCount-1;
                                    currentChallanId = row.getChallanType();
                                    selectedChallanIds.remove(currentChallanId);
                                    alertMessage = "You can select either ITMS or City Surveillance Challan at a time";
                                    alertHelper.showAlert(GetChallanDtlsPHP.this,alertMessage,true);
                                    // setChecked does not fire this OnClickListener, so unchecking
                                    // here does not run the else branch a second time.
                                    cb.setChecked(false);
                                    row.setChecked(false);
                                }
                            }else{
                                currentChallanId = row.getChallanType();
                                // Removes one entry of this type; which one does not matter
                                // because entries of the same type are equal strings.
                                selectedChallanIds.remove(currentChallanId) ;
                                if(selectedChallanIds.size()!= 0){

                                    // The challan id string is searched to find this row's
                                    // position, and that same index is used for every joined
                                    // string.
                                    selectedIdArray = selectedIdsJoined.split("##");
                                    selectedSeqArray = selectedSeqsJoined.split(",");
                                    for(int i=0;i<selectedIdArray.length;i++){
                                        if(!selectedIdArray[i].equals("")){
                                            // Rows are matched by challan id, since several
                                            // selected rows can share a type.
                                            if(selectedSeqArray[i].equals(row.getChallanId())){

                                                // Only this challan's entry, at its own position, goes.
                                                selectedIdsJoined = GetChallanDtls.withoutEntry(selectedIdsJoined,"##",i);
                                                selectedAmountsJoined = GetChallanDtls.withoutEntry(selectedAmountsJoined,"##",i);
                                                selectedChargesJoined = GetChallanDtls.withoutEntry(selectedChargesJoined,"##",i);
                                                selectedExtraPenaltyJoined = GetChallanDtls.withoutEntry(selectedExtraPenaltyJoined,"##",i);
                                                selectedSeqsJoined = GetChallanDtls.withoutEntry(selectedSeqsJoined,",",i);
                                            }
                                        }
                                    }
                                    selectedCount = selectedChallanIds.size();
                                }else {
                                    // Clearing firstSelectedId when the last selection goes lets
                                    // the next check start with any type.
                                    selectedIdsJoined = "";
                                    selectedSeqsJoined = "";
                                    selectedAmountsJoined = "";
                                    selectedChargesJoined = "";
                                    selectedExtraPenaltyJoined = "";
                                    selectedCount = 0;
                                    firstSelectedId = "";

                                }

                            }

                        }catch (Exception re){
                            re.printStackTrace();
                        }
                    }
                });
            }
            else {
                holder = (GetChallanDtlsPHP.ChallanAdapter.ViewHolder) convertView.getTag();

            }

            // Binding reads from the adapter's own copy and sets the checkbox text, checked state
            // and tag for this position.
            ChallanRow row = items.get(position);
            holder.titleView.setText("");
            holder.selectCheckBox.setText(row.getDescription());
            holder.selectCheckBox.setChecked(row.isChecked());
            holder.selectCheckBox.setTag(row);

            return convertView;
        }
    }

    /**
     * Runs the SOAP lookup off the main thread and fills the list or a message panel on the main
     * thread.
     */
    private class ChallanDetailsTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... voids) {
            Boolean result = false;

            // A task cancelled before it starts skips the network call.
            if (isCancelled()) {
                return null;
            }
            // Starts from a "null" placeholder that the call's reply replaces.
            responseText = "null";

            String[] paramName = {"VehicleNumber"};
            String[] paramVal = {vehicleNumber};

            try {
                responseText = SoapClient.callSoap("getChallanDetailsPHP",webServiceName,paramName,paramVal);
                // A reply containing both "anyType{}" and "null" becomes this text; the result
                // stays false, and onPostExecute shows it in the no-data panel because it matches
                // neither "error" nor "false," nor "null".
                if(responseText.contains("anyType{}") && responseText.contains("null")){
                    responseText = "No response from server!!";
                }
                // Success needs the "Challan_Unique_Seq" key and no capital "Null" anywhere in the
                // reply.
                if(!responseText.contains("Null") && responseText.contains("Challan_Unique_Seq")){
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This exact value selects the alert branch in onPostExecute.
                responseText = "error";
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if (result) {
                try{
                    responseMessage = "";
                    if(!responseText.contains("Null")) {
                        // Rows are cleared again so only this reply's challans are listed.
                        challanItems.removeAll(challanItems);
                        JSONObject baseJsonResponse = new JSONObject(responseText);
                        JSONArray challanArray = baseJsonResponse.getJSONArray("challans");
                        for (int i = 0; i < challanArray.length(); i++) {
                            ownerName = challanArray.getJSONObject(i).getString("Name").toString();
                            registeredVehicleNumber = challanArray.getJSONObject(i).getString("Vehicle_Number").toString();
                            vehicleType = challanArray.getJSONObject(i).getString("Veh_type").toString();
                            challanUniqueSeq = challanArray.getJSONObject(i).getString("Challan_Unique_Seq").toString();
                            challanId = challanArray.getJSONObject(i).getString("Challan_id").toString();
                            offenceDate = challanArray.getJSONObject(i).getString("Offence_dt").toString();
                            penalty = challanArray.getJSONObject(i).getString("Penalty").toString();
                            serviceProvider = challanArray.getJSONObject(i).getString("ServiceProvider").toString();
                            challanSeq = challanArray.getJSONObject(i).getString("Challan_Unique_Seq").toString();
                            challanPdf = challanArray.getJSONObject(i).getString("challan_pdf").toString();
                            portalCharge = challanArray.getJSONObject(i).getString("portal_charge").toString();
                            extraPenalty = challanArray.getJSONObject(i).getString("extra_Penalty").toString();
                            dlPenaltyRate = challanArray.getJSONObject(i).getString("DL_penalty_rate").toString();
                            // When "DL_penalty_applicable" is "false" in any letter case, the
                            // row's DL penalty rate is stored as "0".
                            if(challanArray.getJSONObject(i).getString("DL_penalty_applicable").toString().toLowerCase().equals("false")){
                                dlPenaltyRate = "0";
                            }

                            // Example: id 12, date 2 Jan, penalty 500 and extra 0 give four lines
                            // starting "Challan Number: 12".
                            String description = "Challan Number: "+challanId + "\nOffence Date: "+offenceDate+"\nPenalty :  Rs. "+penalty+"\nExtra Penalty : Rs. "+extraPenalty;
                            challanItems.add(new ChallanRow(challanPdf,description, serviceProvider,challanId, challanSeq, vehicleType,penalty,portalCharge, extraPenalty,dlPenaltyRate,false));

                            // A new adapter is built on each pass over the rows added so far, so
                            // the one left after the last pass holds every row.
                            challanAdapter = new GetChallanDtlsPHP.ChallanAdapter(GetChallanDtlsPHP.this ,R.layout.checkbox_challan_layout,challanItems);

                            // Sum the item heights so the list shows all rows inside the scroll view
                            int totalHeight = 0;
                            for (int s = 0; s < challanAdapter.getCount(); s++) {
                                View listItem = challanAdapter.getView(s, null, challanListView);
                                listItem.measure(0, 0);
                                // Each row adds its measured height plus 70 pixels; three rows
                                // measuring 100 each give 510.
                                totalHeight += listItem.getMeasuredHeight()+70;
                            }
                            ownerNameView.setText(ownerName);
                            vehicleNumberView.setText(registeredVehicleNumber);
                            challanListView.setAdapter(challanAdapter);
                            resultLayout.setVisibility(View.VISIBLE);

                            challanListView.setSelector(android.R.color.transparent);
                            ViewGroup.LayoutParams params = challanListView.getLayoutParams();
                            // Dividers are counted once more than the rows; with a divider height
                            // of 2 and three rows, 510 becomes 518.
                            params.height = totalHeight + (challanListView.getDividerHeight() * (challanAdapter.getCount() + 1));
                            challanListView.setLayoutParams(params);
                        }
                    }

                }catch (JSONException e){
                    // Malformed JSON is only logged, and both result panels stay hidden as the
                    // search left them.
                    e.printStackTrace();
                }
            }else {

                if(responseText.equals("error")){
                    alertMessage = "We caught some problem to fetch the details, Please try again later";
                    alertHelper.showAlert(GetChallanDtlsPHP.this, alertMessage, true);
                }else if(responseText.contains("false,") || responseText.toLowerCase().contains("null")){
                    messageView.setText("No Details Found");
                    noDataLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                }else {
                    messageView.setText(responseText);
                    noDataLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                }
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user, so it stays up until the reply is
            // handled.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }
    /**
     * Declared after the methods but still initialized before onCreate runs, like every field
     * initializer.
     */
    String selectedChargesJoined = "";
    String selectedExtraPenaltyJoined = "";

    /**
     * Returning "" discards the whole inserted chunk if any character is not a letter or digit, so
     * pasting "MP 09" inserts nothing; returning null keeps the input unchanged.
     */
    InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
}
