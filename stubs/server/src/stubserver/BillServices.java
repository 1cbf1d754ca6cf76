/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the electricity-bill
 * services (MPCZ, MPWZ, the Jabalpur RMS, NGB and RAPDRP services, MPEB). Bills come from
 * data/bills.tsv, each service's ids and names from data/billservices.tsv.
 */
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

class BillServices {

	static final String MPCZ = "/MPOwebservices/MPOKiosk/MPMZ.asmx";
	static final String MPWZ = "/MPOwebservices/MPOKiosk/MPWZ.asmx";
	static final String RMS = "/MPOwebservices/MPEBJBP/MPEBRMS.asmx";
	static final String NGB = "/MPOWebServices/MPEBJBP/MPEBNGB.asmx";
	static final String JBP_RAPDRP = "/MPOWebServices/MPEBJBP/RAPDRPJBP.asmx";
	static final String MPEB = "/MPOwebservices/MPEB.asmx";
	/** Unknown consumer for the screens that show the reply as it is; the others map "Null" to it. */
	static final String NO_RECORD = "No Record Found!!";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	static final DateTimeFormatter SLASHED = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	static void register(KioskServer s) {
		// The server's today; the property server.today (yyyy-MM-dd) pins it for a run.
		LocalDate today = LocalDate.parse(System.getProperty("server.today", LocalDate.now().toString()));

		s.route(MPCZ, "AdvacePayGetBillData", p -> fetch(s, today, "MPCZ", p.get("IVSRNo"), NO_RECORD));
		s.route(MPCZ, "PostRAPDRPData", p -> fetch(s, today, "MPCZ", p.get("IVSRNo"), NO_RECORD));
		s.route(MPWZ, "PostMPWZData", p -> fetch(s, today, "MPWZ", p.get("IVSRNo"), "Null"));
		s.route(JBP_RAPDRP, "PostRAPDRPData", p -> fetch(s, today, "MPEBJBPRAPDPRP", p.get("IVSRNo"), NO_RECORD));
		s.route(MPEB, "PostRAPDRPData", p -> fetch(s, today, "MPEB", p.get("IVSRNo"), NO_RECORD));
		s.route(RMS, "GetIVRSAdvancePay", p -> fetch(s, today, "MPEBJBL", p.get("IVRSID"), "Null"));
		s.route(NGB, "GetIVRSAdvancePay", p -> fetch(s, today, "MPEBNGB", p.get("IVRSID"), "Null"));

		s.route(MPCZ, "RAPDRPAdvancePayInsert", p -> insert(s, "MPCZ", p));
		s.route(MPCZ, "RAPDRPinsert", p -> insert(s, "MPCZ", p));
		s.route(MPWZ, "RAPDRPinsert", p -> insert(s, "MPWZ", p));
		s.route(JBP_RAPDRP, "RAPDRPinsert", p -> insert(s, "MPEBJBPRAPDPRP", p));
		s.route(MPEB, "RAPDRPinsert", p -> insert(s, "MPEB", p));
		s.route(RMS, "RMSInsertAdvancedPay", p -> advanceInsert(s, "MPEBJBL", p));
		s.route(NGB, "NGBInsertAdvancedPay", p -> advanceInsert(s, "MPEBNGB", p));

		// The RMS bill of MPEB and MPEZ, which go to review with its U_ID and no insert call. A bill
		// with nothing due comes without a portal charge.
		s.route(RMS, "GetBillData", p -> {
			Map<String, String> b = bill(s, "MPEBJBL", p.get("IVRSID"));
			if (b == null) return "Null";
			if (b.get("Paid").equals("Y")) return paid(b);
			Map<String, String> sv = s.find("billservices", "Service", "MPEBJBL");
			double total = total(b, today);
			return KioskServer.json("MPEBJBLBILLDATA", KioskServer.row("IVRSID", b.get("ConsumerID"),
					"BILL_MON", b.get("BillMonth"), "BILL_ISSUE_DATE", b.get("BillDate"), "BILL_NET_AMT", b.get("BillAmt"),
					"SURCHRGE_DUE", b.get("Surcharge"), "BILL_NET", money(total), "FIRST_CASH_DUE_DATE", b.get("DueDate"),
					"CONS_NAME", b.get("ConsumerName"), "ADD1", b.get("ConsumerAdd"), "ServiceID", sv.get("ServiceID"),
					"ServiceName", sv.get("ServiceName"), "ChildServiceId", sv.get("ChildServiceId"),
					"ChildServiceName", sv.get("ChildServiceName"), "PORTAL_CHARGE", total > 0 ? money(charge(total)) : "",
					"U_ID", s.nextId("U")));
		});
	}

	/** A consumer's bill of one service, or null. */
	private static Map<String, String> bill(KioskServer s, String service, String id) {
		Map<String, String> b = s.find("bills", "ConsumerID", id);
		return b != null && b.get("Service").equals(service) ? b : null;
	}

	/** The amount due today: the bill, plus its surcharge once the due date has passed. */
	private static double total(Map<String, String> b, LocalDate today) {
		boolean overdue = today.isAfter(LocalDate.parse(b.get("DueDate"), DATE));
		return Double.parseDouble(b.get("BillAmt")) + (overdue ? Double.parseDouble(b.get("Surcharge")) : 0);
	}

	private static String paid(Map<String, String> b) {
		return "Bill of " + b.get("BillMonth") + " for " + b.get("ConsumerID") + " has been already Paid";
	}

	/** Portal charge: 1% of the amount, rounded to the paisa, at least Rs 5; none on nothing due. */
	private static double charge(double amount) {
		return amount <= 0 ? 0 : Math.max(5, Math.round(amount) / 100.0);
	}

	private static String money(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	/**
	 * A bill under "BillDetails", with the keys of all four fetches (each screen reads its own
	 * set). A bill with nothing due is not payable (IsPayable "N", FlagMode "A", PayableAmt "0");
	 * a payable one has the FlagMode of its data row, "F" where that is empty.
	 * CurrentDate goes out as dd/MM/yyyy, since MPEB and MPEBJBPRAPDRP parse it as it comes; the
	 * other dates keep dashes. dataString and Msgstr name the bill for the insert.
	 */
	private static String fetch(KioskServer s, LocalDate today, String service, String id, String unknown) {
		Map<String, String> b = bill(s, service, id);
		if (b == null) return unknown;
		if (b.get("Paid").equals("Y")) return paid(b);
		Map<String, String> sv = s.find("billservices", "Service", service);
		double total = total(b, today);
		String token = b.get("ConsumerID") + "|" + b.get("BillMonth") + "|" + money(total);
		return KioskServer.json("BillDetails", KioskServer.row("AccountID", b.get("ConsumerID"),
				"BillMonth", b.get("BillMonth"), "BillDate", b.get("BillDate"), "BillAmt", b.get("BillAmt"),
				"Surcharge", b.get("Surcharge"), "TotalAmt", money(total),
				"AmtAfterDueDate", money(Double.parseDouble(b.get("BillAmt")) + Double.parseDouble(b.get("Surcharge"))),
				"DueDate", b.get("DueDate"), "CurrentDate", today.format(SLASHED), "ConsumerName", b.get("ConsumerName"),
				"ConsumerAdd", b.get("ConsumerAdd"), "DiscomID", sv.get("DiscomID"), "ServiceID", sv.get("ServiceID"),
				"ServiceName", sv.get("ServiceName"), "ChildServiceId", sv.get("ChildServiceId"),
				"ChildServiceName", sv.get("ChildServiceName"), "PortalCharge", money(charge(total)),
				"MinPayAmt", b.get("MinPayAmt"), "SplitAmount", b.get("SplitAmount"), "IsPayable", total > 0 ? "Y" : "N",
				"FlagMode", total <= 0 ? "A" : b.get("FlagMode").isEmpty() ? "F" : b.get("FlagMode"), "PayableAmt", total > 0 ? money(total) : "0",
				"Note", total > 0 ? "" : "No amount is due on this bill; you can pay in advance.",
				"dataString", token, "Msgstr", token));
	}

	/**
	 * RAPDRPinsert and RAPDRPAdvancePayInsert: a payment request for the bill the fetch's
	 * dataString names and the amount sent, with a fresh request number in its message. A
	 * dataString of no bill of this service, or no amount, answers "Null"; a bill paid since its
	 * fetch answers the fetch's already-paid text.
	 */
	private static String insert(KioskServer s, String service, Map<String, String> p) {
		Map<String, String> b = bill(s, service, p.get("dataString").split("\\|")[0]);
		double amount = Double.parseDouble(p.get("BillAmt"));
		if (b == null || amount <= 0) return "Null";
		if (b.get("Paid").equals("Y")) return paid(b);
		Map<String, String> sv = s.find("billservices", "Service", service);
		return KioskServer.json("BillDetails", KioskServer.row("BillAmt", money(amount), "ServiceID", sv.get("ServiceID"),
				"ServiceName", sv.get("ServiceName"), "ChildServiceId", sv.get("ChildServiceId"),
				"ChildServiceName", sv.get("ChildServiceName"),
				"MSG", "Request " + s.nextId("RQ") + " for Rs. " + money(amount) + " against " + b.get("ConsumerID")
						+ " accepted, Kindly proceed to payment option for FINAL PAYMENT",
				"PortalCharge", money(charge(amount))));
	}

	/** RMSInsertAdvancedPay and NGBInsertAdvancedPay: a fresh UniqueID for the consumer's payment request. */
	private static String advanceInsert(KioskServer s, String service, Map<String, String> p) {
		if (bill(s, service, p.get("IVRSID")) == null || Double.parseDouble(p.get("PayableAmt")) <= 0) return "Null";
		return KioskServer.json("BillDetails", KioskServer.row("UniqueID", s.nextId(service)));
	}
}
