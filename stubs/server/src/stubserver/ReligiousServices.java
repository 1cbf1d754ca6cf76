/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the temple donation
 * services, one per temple, with the same methods: the donation types of the temple, and a
 * donation request that answers what the payment review needs.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ReligiousServices {

	static void register(KioskServer s) {
		for (String temple : new String[] {"Salkanpur", "Maihar"}) {
			String path = "/MPOwebservices/Religious/" + temple + ".asmx";
			s.route(path, "BindDonationList", p -> {
				List<Map<String, String>> options = new ArrayList<>();
				for (Map<String, String> t : types(s, temple))
					options.add(KioskServer.row("OptionValue", t.get("OptionValue"), "OptionTextEng", t.get("OptionTextEng")));
				return options.isEmpty() ? "Null" : KioskServer.json("TypeOfDonation", options.toArray(new Map[0]));
			});
			// Donor name, contact number, email and a positive amount are mandatory.
			s.route(path, "InsertDonation", p -> {
				Map<String, String> type = null;
				for (Map<String, String> t : types(s, temple))
					if (t.get("OptionValue").equals(p.get("donationtype"))) type = t;
				double amount;
				try {
					amount = Double.parseDouble(p.get("DonationAmount").trim());
				} catch (RuntimeException e) {
					return "Null";
				}
				if (type == null || !(amount > 0) || blank(p.get("donor_name")) || blank(p.get("donor_ContactNo"))
						|| blank(p.get("email_address"))) return "Null";
				String applicationNo = s.nextId(temple.substring(0, 3).toUpperCase(Locale.ROOT));
				String total = String.format(Locale.ROOT, "%.2f", amount);
				return KioskServer.json("BillDetails", KioskServer.row("applicationNo", applicationNo,
						"ChildServiceName", type.get("OptionTextEng"), "TotalAmt", total, "ServiceName", type.get("ServiceName"),
						"ServiceID", type.get("ServiceID"), "ChildServiceId", type.get("ChildServiceId"),
						"MSG", type.get("OptionTextEng") + " of Rs. " + total + " to " + type.get("ServiceName")));
			});
		}
	}

	private static List<Map<String, String>> types(KioskServer s, String temple) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> t : s.table("donationtypes"))
			if (t.get("Temple").equals(temple)) found.add(t);
		return found;
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
