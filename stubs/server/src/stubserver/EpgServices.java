/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the payment gateway (EPG).
 * It issues an order for an amount (charge, total, reference number, merchant id, token) and
 * takes the gateway's outcome for an order it issued, or the card terminal's for a payment the
 * review screen handed it, recording the transaction and crediting a wallet top-up to the kiosk's
 * balance.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class EpgServices {

	static final String EPG = "/MPOwebservices/ePG.asmx";
	static final String CALLBACK = "https://pg-gateway.example/theia/paytmCallback?ORDER_ID=";

	static void register(KioskServer s) {
		Map<String, Map<String, String>> orders = new HashMap<>();
		Map<String, String> paid = new HashMap<>();

		KioskServer.Method order = p -> {
			Map<String, String> merchant = s.find("epg", "ServiceID", p.get("serviceId"));
			double amount;
			try {
				amount = Double.parseDouble(p.get("TransAmt").trim());
			} catch (RuntimeException e) {
				return "Null";
			}
			if (merchant == null || !(amount > 0)) return "Null";
			// Portal charge: 1% of the amount rounded up to the whole rupee, at least Rs 10.
			double charge = Math.max(10, Math.ceil(amount / 100));
			String reference = s.nextId("ORD");
			Map<String, String> o = KioskServer.row("ApplicationID", text(p.get("ApplicationID")), "Amount", money(amount),
					"TotalAmount", money(amount + charge));
			orders.put(reference, o);
			return KioskServer.json("Payment", KioskServer.row("PortalCharge", money(charge), "TotalAmount", o.get("TotalAmount"),
					"ReferenceNo", reference, "MID", merchant.get("MID"), "PayTMTxnID", UUID.randomUUID().toString().replace("-", ""),
					"CallBackURL", CALLBACK + reference));
		};
		s.route(EPG, "getPaymentSDK", order);
		s.route(EPG, "getPaymentStringDTE", order);
		s.route(EPG, "getEDCPayment", order);

		s.route(EPG, "UpdatePayTMPayment", p -> update(s, orders, paid, p, false));
		s.route(EPG, "UpdateEDCPayment", p -> update(s, orders, paid, p, true));
	}

	// PGTxnID is the ReferenceNo of the order (the app's OrderID / orderId). A repeated update
	// for a paid order answers the same receipt and changes nothing. On the card terminal the
	// review screen also pays orders of its own (its application id), each terminal transaction
	// once, for the amount the terminal reports.
	private static String update(KioskServer s, Map<String, Map<String, String>> orders, Map<String, String> paid,
			Map<String, String> p, boolean terminal) {
		Map<String, String> o = orders.get(p.get("PGTxnID"));
		String key = p.get("PGTxnID");
		if (o == null && terminal) {
			key += "|" + p.get("BankTxnID");
			String amount = money(Double.parseDouble(p.get("TransAmt")));
			o = KioskServer.row("ApplicationID", text(p.get("ApplicationID")), "Amount", amount, "TotalAmount", amount);
		}
		if (o == null || !"S".equals(p.get("PaidStatus"))) return "Null";
		String id = paid.get(key);
		if (id == null) {
			id = s.nextId("TXN");
			paid.put(key, id);
			s.transactions.put(id, String.join("#", id, o.get("ApplicationID"), o.get("TotalAmount"), text(p.get("ServiceName")),
					"S", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()), "Success"));
			// A wallet top-up credits the amount ordered; the portal charge stays with the gateway.
			double credit = Double.parseDouble(o.get("Amount"));
			if ("TOP".equals(p.get("serviceId")))
				s.balances.computeIfPresent(o.get("ApplicationID"), (k, b) -> b + credit);
		}
		return "Y|" + id;
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
