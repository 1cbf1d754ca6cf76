/*
 * Calls SoapClient.callSoap against the server held by the standIn rule, which records each
 * request's parameters by method name. The tests cover a successful login reply and the userIP it
 * sent, the "Null" answer for a wrong password and "Error" for an unknown method, and parallel
 * calls that must not mix up their parameters.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;

import stubserver.StandIn;

public class SoapClientTest {

	@Rule
	public StandIn standIn = new StandIn();

	private final String url = InputValidators.getServiceUrl("MPOKiosk");
	private final String[] names = {"userId", "password", "userIP"};

	@Test
	public void loginAnswersTheKioskDetails() {
		String answer = SoapClient.callSoap("KioskLogin", url, names, new String[]{"kiosk01", "pass@123", "10.0.0.5"});
		assertTrue(answer, answer.startsWith("{\"KioskDetails\":[{\"ChannelID\":\"CH1001\""));
		// Checks that the third value reached the server under its own name in the first
		// KioskLogin request recorded.
		assertEquals("10.0.0.5", standIn.server.requests("KioskLogin").get(0).get("userIP"));
	}

	@Test
	public void wrongPasswordAnswersNullAndUnknownMethodError() {
		assertEquals("Null", SoapClient.callSoap("KioskLogin", url, names, new String[]{"kiosk01", "wrong", ""}));
		// For the unknown method, null names and values are passed and the answer must still be
		// "Error".
		assertEquals("Error", SoapClient.callSoap("KioskLoginX", url, null, null));
	}

	@Test
	public void concurrentCallsKeepTheirOwnParameters() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<String>> answers = new ArrayList<>();
		// Even calls use the right password and odd ones the wrong one, so each answer shows
		// whether its own values were sent; 16 threads make the calls overlap.
		for (int i = 0; i < 100; i++) {
			String password = i % 2 == 0 ? "pass@123" : "wrong";
			answers.add(pool.submit(() -> SoapClient.callSoap("KioskLogin", url, names, new String[]{"kiosk01", password, ""})));
		}
		for (int i = 0; i < 100; i++)
			assertEquals("call " + i, i % 2 == 0, answers.get(i).get().contains("KioskDetails"));
		pool.shutdown();
	}
}
