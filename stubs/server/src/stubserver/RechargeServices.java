/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the LIC premium service
 * (GetPolicyDetails, ProcessTopayment), the BSNL prepaid service (GetRechargeDenominationDtls,
 * InsertRequestIDDtls) and the DishNet service (GetDishDtls, PayDishRecharge), answered from
 * data/policies.tsv, data/bsnlplans.tsv and data/dishnet.tsv. A processed premium marks its policy
 * paid and a recharge raises the account's balance, in this server's copy of the rows.
 */
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class RechargeServices {

	static final String LIC = "/Portal/Services/LIC/Web/LicPremiumWS.asmx";
	static final String BSNL = "/BSNL/BSNLWebService/BSNL.asmx";
	static final String DISHNET = "/MPOwebservices/DishNet/DishNet.asmx";

	static void register(KioskServer s) {
		// LIC. Rules: total premium = instalment premium x instalments due; GST = 2.25% of the total
		// premium; total amount = total premium + late fee + GST + CDA charges (late fee and CDA
		// charges from the data file). The unpaid period runs from the first unpaid date to the
		// last due instalment (12, 6, 3 or 1 months apart for Yly, Hly, Qly, Mly).
		s.route(LIC, "GetPolicyDetails", p -> {
			Map<String, String> policy = s.find("policies", "PolicyNo", p.get("PolicyNo"));
			if (policy == null) return "Null";
			if (policy.get("Status").equals("Paid"))
				return KioskServer.json("Getdetail", KioskServer.row("ResponseText", "Premium already Paid for policy " + policy.get("PolicyNo")));
			double premium = totalPremium(policy);
			DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			LocalDate first = LocalDate.parse(policy.get("FirstUnpaidPremiumDate"), format);
			int step = "Yly".equals(policy.get("PaymentMode")) ? 12 : "Hly".equals(policy.get("PaymentMode")) ? 6
					: "Qly".equals(policy.get("PaymentMode")) ? 3 : 1;
			LocalDate last = first.plusMonths((long) step * (Integer.parseInt(policy.get("InstalmentsDue")) - 1));
			return KioskServer.json("Getdetail", KioskServer.row("FullName", policy.get("FullName"), "PolicyNo", policy.get("PolicyNo"),
					"Address", policy.get("Address"), "ServiceBranch", policy.get("ServiceBranch"),
					"InstalmentPremium", policy.get("InstalmentPremium"), "TransInvGUID", s.nextId("INV"),
					"PaymentMode", policy.get("PaymentMode"), "TotalPremium", money(premium), "CDACharges", policy.get("CDACharges"),
					"GSTRegistrationNumber", policy.get("GSTRegistrationNumber"), "TotalGST", money(gst(premium)),
					"LateFee", policy.get("LateFee"), "FrUnpaidPremiumDate", first.format(format), "ToUnpaidPremiumDate", last.format(format),
					"FirstUnpaidPremiumDate", first.format(format), "TotalAmount", money(totalAmount(policy)),
					"InstalmentNo", policy.get("InstalmentsDue"), "ResponseText", "SUCCESS"));
		});
		// Takes the premium for payment: the policy is paid from then on.
		s.route(LIC, "ProcessTopayment", p -> {
			Map<String, String> policy = s.find("policies", "PolicyNo", p.get("PolicyNo"));
			String refused = policy == null ? "No Record Found" : policy.get("Status").equals("Paid") ? "Premium already Paid"
					: s.find("kiosks", "KioskUserID", p.get("UserID")) == null ? "Kiosk user is not registered" : null;
			if (refused != null) return KioskServer.json("Payment", KioskServer.row("ResponseText", refused));
			policy.put("Status", "Paid");
			return KioskServer.json("Payment", KioskServer.row("TotalAmount", money(totalAmount(policy)), "TransRefGUID", s.nextId("LICREF"),
					"FullName", policy.get("FullName"), "SeviceID", "1985", "ChildSeviceID", "LIC1", "ResponseText", "SUCCESS"));
		});

		// BSNL: the plans of a recharge type; a request is accepted for a 10-digit mobile number, a
		// plan of the chosen type and a known kiosk channel.
		s.route(BSNL, "GetRechargeDenominationDtls", p -> {
			List<Map<String, String>> plans = new ArrayList<>();
			for (Map<String, String> plan : s.table("bsnlplans"))
				if (plan.get("RechargeType").equals(p.get("RechrgeType"))) plans.add(KioskServer.row("Amount", plan.get("Amount")));
			return plans.isEmpty() ? "Null" : KioskServer.json("BSNL", plans.toArray(new Map[0]));
		});
		s.route(BSNL, "InsertRequestIDDtls", p -> {
			boolean plan = false;
			for (Map<String, String> row : s.table("bsnlplans"))
				plan |= row.get("RechargeType").equals(p.get("TransType")) && amount(row.get("Amount")) == amount(p.get("Amount"));
			if (!plan || !"RP".equals(p.get("RechargeType")) || !String.valueOf(p.get("MobileNo")).matches("\\d{10}")
					|| !s.balances.containsKey(p.get("ChannelId")))
				return "Null";
			return KioskServer.json("BSNL", KioskServer.row("RequestId", s.nextId("BSNL")));
		});

		// DishNet. Rules: an account is deactivated from the date in the data file until a
		// recharge; the minimum recharge is what brings the balance up to the monthly pack price,
		// and at least 100; a recharge of at least that adds to the balance and reactivates the
		// account.
		s.route(DISHNET, "GetDishDtls", p -> {
			Map<String, String> account = s.find("dishnet", "VcNO", p.get("VCNO"));
			if (account == null) return "Null";
			String off = account.get("DeactivatedOn");
			return KioskServer.json("DishNet", KioskServer.row("Name", account.get("Name"), "VcNO", account.get("VcNO"),
					"Balance", account.get("Balance"), "StatusReal", off.isEmpty() ? "Active" : "Deactive",
					"DeactiveDays", off.isEmpty() ? "0" : String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(off), LocalDate.now())),
					"txtMinAmt", money(minimum(account))));
		});
		s.route(DISHNET, "PayDishRecharge", p -> {
			Map<String, String> account = s.find("dishnet", "VcNO", p.get("VCNO"));
			if (account == null) return "Null";
			double paid = amount(p.get("rechargeamount"));
			if (!(paid >= minimum(account))) return "Null - the recharge amount must be at least " + money(minimum(account));
			String reference = s.nextId("DSH");
			account.put("Balance", money(amount(account.get("Balance")) + paid));
			account.put("DeactivatedOn", "");
			return KioskServer.json("DishNetDetails", KioskServer.row("Amt", money(paid), "ServiceID", "1995", "ServiceName", "DishNet",
					"ChildServiceId", "DISH1", "ChildServiceName", "DishNet Recharge", "MSG", "Recharge of Rs " + money(paid)
							+ " accepted for VC No " + account.get("VcNO") + ", reference " + reference + ", balance Rs " + account.get("Balance")));
		});
	}

	private static double totalPremium(Map<String, String> policy) {
		return amount(policy.get("InstalmentPremium")) * Integer.parseInt(policy.get("InstalmentsDue"));
	}

	private static double gst(double premium) {
		return Math.round(premium * 2.25) / 100.0;
	}

	private static double totalAmount(Map<String, String> policy) {
		double premium = totalPremium(policy);
		return premium + amount(policy.get("LateFee")) + gst(premium) + amount(policy.get("CDACharges"));
	}

	private static double minimum(Map<String, String> account) {
		return Math.max(amount(account.get("PackPrice")) - amount(account.get("Balance")), 100);
	}

	/** A number from the request or data, NaN for an empty or unreadable one. */
	private static double amount(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
