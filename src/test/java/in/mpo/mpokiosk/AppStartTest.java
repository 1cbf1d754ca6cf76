/*
 * Starts whichever activity the package's launch intent names and checks the indicator labels of
 * the two login tabs. Looking the class up from the launch intent makes the test follow the
 * manifest's launcher.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void launcherShowsBothLoginTabs() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.mpo.mpokiosk");
		// setup() takes the activity through create, start and resume.
		Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Idling runs work the activity posted during setup before its tabs are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Tabs are found by tag, and the shown label differs from the tag: "Login By Password" is
		// labelled "LOGIN BY UID".
		ShadowTabHost tabs = shadowOf((TabHost) login.findViewById(R.id.tabHost));
		assertEquals("LOGIN BY UID", label(tabs.getSpecByTag("Login By Password")));
		assertEquals("LOGIN BY PIN", label(tabs.getSpecByTag("Login By Pin")));
	}

	private static String label(TabHost.TabSpec spec) {
		// The label is read through the Robolectric shadow of the tab spec.
		return Shadow.<ShadowTabHost.ShadowTabSpec>extract(spec).getIndicatorLabel();
	}
}
