package in.mpo.mpopayment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;

import app.core.DataRepository;
import in.mpo.mpokiosk.DeviceListActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import stubserver.StandIn;
import util.BitmapUtils;

@RunWith(RobolectricTestRunner.class)
public class PaymentReceiptTest {

	private static final String PAGE = "https://payments.example/Portal/Services/CommonPayment/frmPaymentLogin.aspx?app_no=APP55";

	@Rule
	public StandIn standIn = new StandIn();

	private BluetoothAdapter adapter;
	private BluetoothDevice printer;
	/** The printer's socket (Robolectric hands every connection the same one). */
	private BluetoothSocket socket;
	/** What the app writes to the printer's socket. */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void pairPrinter() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(printer).setName("Receipt printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		shadowOf(adapter).setEnabled(true);
		socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				printed.write(b, off, len);
			}
		});
		StandIn.login("kiosk01", "pass@123");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@Test
	public void paysOnThePageThenPrintsTheReceiptOnTheChosenPrinter() throws Exception {
		PaymentResponse receipt = pay("APP55|Building Permission|Permit Fee|1250.00|TXN88|Y");
		assertEquals("Transaction Successful", text(receipt, R.id.tvPaymentStatus));
		assertEquals("APP55", text(receipt, R.id.tvApplicantId));
		assertEquals("Permit Fee", text(receipt, R.id.tvAppNamePrint));
		assertEquals("1250.00", text(receipt, R.id.tvAmt));
		assertEquals("TXN88", text(receipt, R.id.tvTransIdPrint));

		StandIn.click(receipt, R.id.btnDeviceListPrint);
		Intent request = shadowOf(receipt).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		ListView devices = (ListView) shadowOf(list).getContentView();
		assertEquals("Receipt printer\n00:11:22:AA:BB:CC", devices.getItemAtPosition(0));
		shadowOf(devices).performItemClick(0);
		shadowOf(receipt).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.layoutPrint).getVisibility());

		StandIn.click(receipt, R.id.btnPrint);
		byte[] bytes = printed.toByteArray();
		byte[] logo = BitmapUtils.toPrinterBytes(BitmapFactory.decodeResource(receipt.getResources(), R.drawable.deptlogoodisha));
		assertArrayEquals(logo, Arrays.copyOf(bytes, logo.length));
		String all = new String(bytes, StandardCharsets.ISO_8859_1);
		int text = logo.length;
		int qr = all.indexOf("\n\n\u001Dv0\u0000", text) + 2;
		String receiptText = all.substring(text, qr);
		assertTrue(receiptText, receiptText.startsWith("\n           Payment Receipt\n\nApplicantion No : APP55\nAmount : 1250.00\n"));
		assertTrue(receiptText, receiptText.contains("Total Amount : 1250.00\nService Name : Building Permission\n"));
		assertTrue(receiptText, receiptText.endsWith("Kiosk ID : CH1001\n\n"));
		assertEquals("Application No : APP55 TransID: TXN88 Total Amt:1250.00", qrText(bytes, qr));
		assertEquals("   Powered By Example Payments Co\n\n\n\n", all.substring(qr + 8 + 32 * 255));
		assertEquals(1, new DataRepository(receipt, "KioskDetails").countRows("PrinterList", "DeviceAddress='00:11:22:AA:BB:CC'"));
		Thread reader = receipt.readerThread;
		StandIn.click(receipt, R.id.btnPrint);
		reader.join(5000);
		assertFalse("printing again ends the first connection's reader", reader.isAlive());

		StandIn.click(receipt, R.id.btnHome);
		assertEquals(MainActivity.class.getName(), shadowOf(receipt).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void printsOnlyToAPrinterChosenOrSaved() throws Exception {
		PaymentResponse receipt = pay("APP56|Building Permission|Permit Fee|800.00|Card declined|N");
		assertEquals("Transaction Failed", text(receipt, R.id.tvPaymentStatus));
		StandIn.click(receipt, R.id.btnDeviceListPrint);
		Intent request = shadowOf(receipt).getNextStartedActivity();
		shadowOf(receipt).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, receipt.findViewById(R.id.layoutPrint).getVisibility());
		StandIn.click(receipt, R.id.btnPrint);
		assertEquals(0, printed.size());

		new DataRepository(receipt, "KioskDetails").insertRow(new String[] { "DeviceName", "DeviceAddress" },
				new String[] { "Receipt printer", "00:11:22:AA:BB:CC" }, "PrinterList");
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:22:33:DD:EE:FF");
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, printer)));
		receipt = pay("APP56|Building Permission|Permit Fee|800.00|Card declined|N");
		StandIn.click(receipt, R.id.btnPrint);
		String all = new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(all, all.contains("Payment Status : Transaction Failed\n"));
		StandIn.click(receipt, R.id.btnHome);
		assertFalse("home closes the saved printer's connection", socket.isConnected());
	}

	@Test
	public void offersTheBluetoothSettingsWhileBluetoothIsOff() throws Exception {
		PaymentResponse receipt = pay("APP55|Building Permission|Permit Fee|1250.00|TXN88|Y");
		shadowOf(adapter).setEnabled(false);
		StandIn.click(receipt, R.id.btnDeviceListPrint);
		assertNull(shadowOf(receipt).getNextStartedActivity());
		assertEquals("Bluetooth is Disable. Please enable bluetooth and connect printer.", alert());

		StandIn.click(receipt, R.id.btnPrint);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(receipt).getNextStartedActivity().getAction());
		assertEquals(0, printed.size());
	}

	@Test
	public void aPageOnAnotherHostIsNotHeard() throws Exception {
		assertNull(shadowOf(report("https://bank.example/acs", "APP55|Building Permission|Permit Fee|1250.00|TXN88|Y")).getNextStartedActivity());
	}

	/** Opens the payment page; the page it has reached at this address reports this message through the bridge. */
	private static PaymentView report(String at, String message) throws Exception {
		PaymentView page = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), PaymentView.class).putExtra("Payment", "APP55"));
		WebView web = (WebView) page.findViewById(R.id.webView1);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageStarted(web, at, null);
		((PaymentView.PaymentBridge) shadowOf(web).getJavascriptInterface("android")).ResponseReturn(message);
		return page;
	}

	/** The receipt the payment page's message leads to. */
	private static PaymentResponse pay(String message) throws Exception {
		return StandIn.next(report(PAGE, message));
	}

	/** Reads back the QR code printed as a raster image at this offset. */
	private static String qrText(byte[] bytes, int at) throws Exception {
		int widthBytes = bytes[at + 4], height = bytes[at + 6] & 0xFF;
		int[] pixels = new int[widthBytes * 8 * height];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (bytes[at + 8 + i / 8] & (0x80 >> (i % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(widthBytes * 8, height, pixels)))).getText();
	}
}
