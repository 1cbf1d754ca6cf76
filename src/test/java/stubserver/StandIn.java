/*
 * Every helper that acts on a screen (start, click and the helpers built on them) idles the main
 * looper afterwards, so posted AsyncTask results and newly started screens are in place before the
 * next assertion. Screens chain through Robolectric's record of started intents. next and started
 * each take intents off that record, so an intent one of them consumes is gone for the other.
 * before starts the server and sets both system properties; after stops it and clears only
 * services.url, leaving server.today set.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import in.mpo.paytmEDC.EDCPaymentResponse;

/**
 * Starts the stand-in web services on a free port and points the app at them (services.url);
 * under Robolectric, runs the screens' AsyncTasks in place and drives screens as a user would.
 */
public class StandIn extends ExternalResource {

	/**
	 * Recreated for each test in before; tests read the calls it recorded through this field.
	 */
	public KioskServer server;

	@Override
	protected void before() throws Exception {
		// Set before the server is created, so the services that read server.today see a fixed day
		// whatever the real date of the run.
		System.setProperty("server.today", "2026-12-15");
		server = new KioskServer(0);
		server.start();
		// HttpTransportSE reads this on every call and sends the request to this host and port,
		// keeping the request URL's path.
		System.setProperty("services.url", server.url());
		// AsyncTask bodies then run at once on the calling thread, and their results wait on the
		// main looper until idle runs them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		server.stop();
		// Cleared so that a test without this rule uses request URLs as written instead of the
		// stopped server.
		System.clearProperty("services.url");
	}

	/** Runs what the main thread has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen an intent names, as the system would. */
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must name its screen explicitly. A null intent, which next passes when
		// nothing was started, or a null component fails here with a NullPointerException.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the screen through create, start, post-create and resume, and idle then
		// runs what those steps queued.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** The next screen an activity started, started in turn. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Logs in on the launcher's user-id tab, as an operator would, and opens the main menu. */
	public static <T extends Activity> T login(String userId, String password) throws Exception {
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), Class.forName("in.mpo.mpokiosk.LoginActivity")));
		type(login, id("userName"), userId);
		type(login, id("password"), password);
		click(login, id("signInButton"));
		return next(login);
	}

	private static int id(String name) {
		// Resolves a view id by name in the app's package; an unknown name gives 0, which finds no
		// view.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "in.mpo.mpokiosk");
	}

	/** Types into a field as a user would: the field takes the focus first. */
	public static void type(Activity screen, int field, String text) {
		// Unlike click, typing does not idle the looper; anything a text listener posts runs at
		// the next click or idle.
		shadowOf(screen).setCurrentFocus(screen.findViewById(field));
		((EditText) screen.findViewById(field)).setText(text);
	}

	public static void click(Activity screen, int button) {
		screen.findViewById(button).performClick();
		// The click's listener runs in place; idle then delivers what it queued, such as an
		// AsyncTask result or a newly shown dialog.
		idle();
	}

	/** The screen a grid's tile opens, as a tap on it would. */
	public static <T extends Activity> T tile(Activity screen, int grid, int position) throws Exception {
		((AdapterView<?>) screen.findViewById(grid)).performItemClick(null, position, position);
		// No view is passed, and the position doubles as the item id. The grid's listener must
		// start the next screen directly, because nothing is idled before next reads the record.
		return next(screen);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String error(Activity screen, int id) {
		CharSequence error = ((EditText) screen.findViewById(id)).getError();
		// Null when the field has no error, which lets tests assert that none is set.
		return error == null ? null : error.toString();
	}

	/** The message of the latest alert dialog. */
	public static String alert() {
		// Throws when no alert dialog has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Installs the card-terminal app with a launcher screen, as a kiosk has it; that screen. */
	public static ComponentName terminal() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo app = new PackageInfo();
		app.packageName = "com.paytm.pos.debug";
		packages.installPackage(app);
		// The screen name is the package name plus .MainActivity; handOff compares the started
		// intent's component with this value.
		ComponentName main = new ComponentName(app.packageName, app.packageName + ".MainActivity");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN and LAUNCHER filter makes this screen the package's launch entry, as an
		// installed app has.
		packages.addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** The terminal reopens the app through its launcher with its answer to the link it was sent as the "deeplink" extra. */
	public static EDCPaymentResponse answer(Uri sent, String status) throws Exception {
		// The kiosk's own launch intent, as the terminal would use it to return; it relies on the
		// app's manifest declaring a launcher screen.
		Intent back = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.mpo.mpokiosk");
		// The answer echoes the sent orderId and amount (124991 in the success test), with the
		// given status and fixed stan and txnId values.
		back.putExtra("deeplink", "sampledeeplink://payAll?orderId=" + sent.getQueryParameter("orderId") + "&status=" + status
				+ "&stan=004711&txnId=pt7781&amount=" + sent.getQueryParameter("amount"));
		// The launcher screen must itself start EDCPaymentResponse with the answer; started looks
		// only for that intent among the ones it started.
		Intent receipt = started(start(back), EDCPaymentResponse.class);
		if (receipt == null) throw new AssertionError("the answer opened no receipt");
		return start(receipt);
	}

	/** The first intent, among those a screen has started and not yet handed on, for the given screen, or null. */
	public static Intent started(Activity from, Class<?> screen) {
		// Drains the record until it finds a match. Non-matching intents are taken off and lost,
		// and intents with no component are skipped.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
		return null;
	}
}
