/*
 * Tests the kiosk photo upload screen after a StandIn login. locate sets the GPS provider and its
 * last fix; photo plays one tap on a photo view through to the returned picture; then the submit
 * button is checked. A good submit must post one KioskUpload whose param carries the channel, the
 * three mandatory photos, an empty optional photo and the fix, after which the OK button returns
 * to MainActivity. Refusals come in order: GPS off, then no fix, then missing mandatory photos,
 * and none of them reaches the server.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadPicTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void uploadsThePhotosWithTheKiosksChannelAndLocation() throws Exception {
		locate(true, 23.25, 77.41);
		UploadPicActivity screen = open();
		photo(screen, R.id.ownerPhoto, 0);
		photo(screen, R.id.insidePhoto, 1);
		photo(screen, R.id.outsidePhoto, 2);
		StandIn.click(screen, R.id.buttonSubmitDocs);

		Map<String, String> upload = standIn.server.requests("KioskUpload").get(0);
		// The regex wants non-empty data for the three mandatory photos, an empty OptionalPhoto
		// since none was taken, and the latitude and longitude exactly as passed to locate. The
		// param itself is the failure message.
		assertTrue(upload.get("param"), upload.get("param").matches(
				"(?s)<ROOT><ROW  ChannelID='CH1001'  OwnerPhoto='.+' InsidePhoto='.+' OutsidePhoto='.+' OptionalPhoto=''  Lat='23.25' Long='77.41' .*"));
		assertEquals("Images uploaded Succesfully", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesWithoutLocationOrMandatoryPhotos() throws Exception {
		locate(false, 0, 0);
		UploadPicActivity screen = open();
		StandIn.click(screen, R.id.buttonSubmitDocs);
		assertEquals("GPS is not enabled. Do you want to go to the settings menu?", alert());
		List<Intent> broadcasts = shadowOf(screen.getApplication()).getBroadcastIntents();
		// With GPS off the screen also sends a GPS_ENABLED_CHANGE broadcast, checked as the latest
		// one.
		assertEquals("android.location.GPS_ENABLED_CHANGE", broadcasts.get(broadcasts.size() - 1).getAction());

		// GPS on with latitude 0 means no last fix, which gives the second message.
		locate(true, 0, 0);
		StandIn.click(screen, R.id.buttonSubmitDocs);
		assertEquals("Please Enable Location Access Service (GPS)", alert());

		locate(true, 23.25, 77.41);
		photo(screen, R.id.ownerPhoto, 0);
		// The optional photo does not count toward the mandatory ones: only the owner photo is
		// set, so the mandatory-photo message shows.
		photo(screen, R.id.optionalPhoto, 1);
		StandIn.click(screen, R.id.buttonSubmitDocs);
		assertEquals("Owner Photo, Kiosk Inside Photo & Kiosk Outside Photos are mandatory", alert());
		assertTrue(standIn.server.requests("KioskUpload").isEmpty());
	}

	/** The screen, for the kiosk logged in. */
	private static UploadPicActivity open() throws Exception {
		StandIn.login("kiosk01", "pass@123");
		// Login itself starts MainActivity; clearing the queue keeps that start from being
		// mistaken later for the one after upload.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return StandIn.start(new Intent(RuntimeEnvironment.getApplication(), UploadPicActivity.class));
	}

	/** GPS on or off (the network location off), and its last fix, none when the latitude is 0. */
	private static void locate(boolean gpsOn, double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Location fix = null;
		// A zero latitude means no fix, so null is set as the last known location.
		if (latitude != 0) {
			fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
		}
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Taps a photo, picks the source (0 camera, 1 gallery, 2 a gallery that gives no file path) and returns a picture as that app would. */
	private static void photo(UploadPicActivity screen, int view, int source) throws Exception {
		StandIn.click(screen, view);
		// Dialog item 0 is the camera and 1 the gallery; sources 1 and 2 both pick the gallery and
		// differ only in the cursor set up below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Math.min(source, 1));
		Intent request = shadowOf(screen).getNextStartedActivity();
		// The camera picture is written as temp.jpg in external storage with no path passed back;
		// gallery pictures go to the app's cache instead.
		File picture = new File(source == 0 ? Environment.getExternalStorageDirectory() : RuntimeEnvironment.getApplication().getCacheDir(), source == 0 ? "temp.jpg" : "gallery.jpg");
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366AA);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent result = null;
		// A camera result carries no intent. A gallery result carries a content URI whose cursor
		// gives the file path for source 1 and null for source 2, so source 2 can only be read
		// through the registered input stream.
		if (source > 0) {
			Uri picked = Uri.parse("content://gallery/images/7");
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
			cursor.setResults(new Object[][] { { source == 1 ? picture.getPath() : null } });
			shadowOf(screen.getContentResolver()).setCursor(picked, cursor);
			shadowOf(screen.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
			result = new Intent().setData(picked);
		}
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does: no picture at a path, no bitmap
		// Delivers RESULT_OK to the request the tap started, then idles so the screen finishes
		// handling it before the next step.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
		StandIn.idle();
	}
}
