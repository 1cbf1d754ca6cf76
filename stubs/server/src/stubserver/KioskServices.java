/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the app-version,
 * kiosk login and logout, kiosk balance, photo upload and transaction status methods.
 */
package stubserver;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

class KioskServices {

	static final String MPO = "/MPOwebservices/MPOAndroid.asmx";
	static final String KIOSK = "/MPOwebservices/MPOKiosk/MPOKiosk.asmx";
	static final String STATUS = "/webservices/KioskService.asmx";

	static void register(KioskServer s) {
		Set<String> loggedIn = new HashSet<>();
		Random random = new Random();

		s.route(MPO, "GetAppVersion", p -> {
			Map<String, String> app = s.find("appversions", "AppName", p.get("AppName"));
			return app == null ? "Null" : KioskServer.json("AppVersion", KioskServer.row("Version", app.get("Version")));
		});
		s.route(KIOSK, "KioskLogin", p -> {
			Map<String, String> k = s.find("kiosks", "UserID", p.get("userId"));
			if (k == null || !k.get("Password").equals(p.get("password"))) return "Null";
			loggedIn.add(k.get("UserID"));
			return details(k, String.valueOf(100000 + random.nextInt(900000)));
		});
		s.route(KIOSK, "KioskLogout", p -> {
			Map<String, String> k = s.find("kiosks", "UserID", p.get("userId"));
			if (k == null || !k.get("Password").equals(p.get("password")) || !loggedIn.remove(k.get("UserID"))) return "Null";
			return details(k, "");
		});
		s.route(KIOSK, "GetKioskBalance", p -> {
			Double balance = s.balances.get(p.get("ChannelID"));
			return balance == null ? "Null" : String.format(Locale.ROOT, "%.2f", balance);
		});
		s.route(KIOSK, "KioskUpload", p -> {
			Element row;
			try {
				row = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(p.get("param")))).getElementsByTagName("ROW").item(0);
			} catch (Exception e) {
				return "Null";
			}
			if (row == null || !s.balances.containsKey(row.getAttribute("ChannelID")) || !isPhoto(row.getAttribute("OwnerPhoto"))
					|| !isPhoto(row.getAttribute("InsidePhoto")) || !isPhoto(row.getAttribute("OutsidePhoto"))) return "Null";
			return "##Y";
		});
		// Record, in the order of the screen's rows: TransactionID#ApplicationID#Amount#ServiceName#PaidStatus#Date#Remarks.
		s.route(STATUS, "CheckTrasnsactionDtls", p -> {
			String record = s.transactions.get(p.get("TransactionID") == null ? "" : p.get("TransactionID").trim());
			return record == null ? "Null" : record;
		});
	}

	/** Non-empty Base64 (line breaks allowed, as the app's encoder writes them). */
	private static boolean isPhoto(String value) {
		try {
			return Base64.getDecoder().decode(value.replaceAll("\\s", "")).length > 0;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String details(Map<String, String> k, String otp) {
		return KioskServer.json("KioskDetails", KioskServer.row("ChannelID", k.get("ChannelID"), "OTP", otp,
				"KioskUserID", k.get("KioskUserID"), "IsSignleServiceKiosk", k.get("IsSignleServiceKiosk"),
				"ServiceID", k.get("ServiceID"), "EmailID", k.get("EmailID"), "MobileNO", k.get("MobileNO")));
	}
}
