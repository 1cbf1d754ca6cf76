/*
 * Boots the app the way a device launcher would and dumps its first screen. The launch intent is
 * resolved from the manifest, the activity is built and set up, and pending main-looper work is
 * run. The view tree is then printed and drawn to a PNG.
 */
package in.mpo.mpokiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.FileOutputStream;

import stubserver.StandIn;

/**
 * The start command (README): starts the stand-in services, points the app at them, starts the
 * manifest's launcher activity under Robolectric, prints what the first screen shows and saves a
 * screenshot to target/start-screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void start() throws Exception {
		// Resolving the launch intent instead of naming a class keeps this run in step with
		// whichever activity the manifest marks as launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.mpo.mpokiosk");
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs work the activity posted during setup, so the printed and drawn tree is the settled
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getClass().getName() + " (services at " + standIn.server.url() + ")");
		View root = screen.getWindow().getDecorView();
		print(root);
		// The decor view is measured and laid out by hand at exactly 720x1280, the same size as
		// the bitmap, so the drawing covers the whole image.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start-screen.png");
	}

	/**
	 * Depth-first walk that prints one line per visible view; an invisible view is skipped
	 * together with its whole subtree.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TabHost) {
			ShadowTabHost tabs = shadowOf((TabHost) v);
			// Only these two tags are looked up, and a tag missing from the host prints nothing.
			for (String tag : new String[]{"Login By Password", "Login By Pin"})
				if (tabs.getSpecByTag(tag) != null)
					System.out.println("tab: " + Shadow.<ShadowTabHost.ShadowTabSpec>extract(tabs.getSpecByTag(tag)).getIndicatorLabel());
		}
		// EditText is tested first because it is itself a TextView. Fields print hint and text,
		// while other TextViews print only when non-empty, labelled by their lower-cased class
		// name, e.g. "button:" for a Button.
		if (v instanceof EditText)
			System.out.println("field: " + ((EditText) v).getHint() + " = '" + ((EditText) v).getText() + "'");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName().toLowerCase() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
