/*
 * Builds its list view in code, with no layout file, from the bonded devices of the default
 * Bluetooth adapter. It keeps two parallel lists, display text and addresses, matched by index. A
 * tap returns the address at the tapped index with RESULT_OK and finishes; leaving any other way
 * gives RESULT_CANCELED.
 */
package in.mpo.mpokiosk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices; the one tapped goes back to the caller as the result
 * extra EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a printer");
        // Set up front so that Back, or any exit without a tap, reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        final ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the list shows only the placeholder row.
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                addresses.add(device.getAddress());
                // The same index in addresses and names refers to the same device, which
                // onItemClick relies on.
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        // The placeholder row has no address, so names then holds one entry more than addresses.
        if (names.isEmpty())
            names.add("No paired devices");

        ListView deviceList = new ListView(this);
        deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the placeholder: with no devices, position 0 is not below
                // addresses.size(), which is 0.
                if (position >= addresses.size())
                    return;
                Intent result = new Intent();
                result.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(deviceList);
    }
}
