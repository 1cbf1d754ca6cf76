package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void userIdLoginOpensTheMainMenu() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		assertEquals("Kiosk ID : CH1001", ((TextView) menu.findViewById(R.id.kiosk_id_value)).getText().toString());
	}
}
