/*
 * Part of the stand-in for the kiosk's web services (see KioskServer): the two e-challan services,
 * answered from data/challans.tsv and data/dltypes.tsv. The kiosk's own service (EChallanMPO)
 * lists a vehicle's pending challans, its licence types and takes challans for payment; the
 * portal's service (EChallan) has the older listing, its licence types and the ITMS challan PDFs.
 * Challans taken for payment are marked paid in this server's copy of the rows.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ChallanServices {

	static final String MPO = "/MPOwebservices/eChallan/echallan.asmx";
	static final String PORTAL = "/portal/services/echallan/webservice/bhopalplus/echallan.asmx";

	/*
	 * Charge rules: a challan costs its penalty plus its extra penalty; a payer without a driving
	 * licence also pays the licence penalty, 1000 for a private vehicle (type 2) and 3000 for any
	 * other, on each challan it applies to (the kiosk's listing says which) or, on the older
	 * InsertChallan, whose screen is told nothing of it, on each challan; each challan adds its
	 * portal charge. One payment takes challans of one provider (ITMS or City Surveillance) of one
	 * vehicle, none paid yet.
	 */
	static void register(KioskServer s) {
		s.route(MPO, "getChallanDetailsPHP", p -> {
			List<Map<String, String>> all = challans(s, p.get("VehicleNumber"), false);
			if (all.isEmpty()) return "Null";
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> c : challans(s, p.get("VehicleNumber"), true))
				rows.add(KioskServer.row("Name", c.get("OwnerName"), "Vehicle_Number", c.get("VehicleNumber"), "Veh_type", c.get("VehType"),
						"Challan_Unique_Seq", c.get("SeqId"), "Challan_id", c.get("ChallanId"), "Offence_dt", c.get("OffenceDate"),
						"Penalty", c.get("Penalty"), "ServiceProvider", c.get("Provider"), "challan_pdf", c.get("PdfUrl"),
						"portal_charge", c.get("PortalCharge"), "extra_Penalty", c.get("ExtraPenalty"),
						"DL_penalty_rate", String.valueOf(licencePenalty(c, true)), "DL_penalty_applicable", c.get("DLPenaltyApplicable")));
			if (rows.isEmpty())
				return "{\"status\":false,\"message\":\"No pending challan for vehicle " + all.get(0).get("VehicleNumber") + "\"}";
			return KioskServer.json("challans", rows.toArray(new Map[0]));
		});
		s.route(MPO, "getDLType", p -> {
			List<Map<String, String>> types = new ArrayList<>();
			for (Map<String, String> t : s.table("dltypes")) types.add(KioskServer.row("id", t.get("Code"), "display_name", t.get("Name")));
			return KioskServer.json("DLType", types.toArray(new Map[0]));
		});
		// One parameter, ChallanDetails: the screen's JSON, {"totalAmount":..,"compound_data":
		// {"part1":{vehicle_no, user_name, is_driving_License, mobile, email, DLTYPE, DLNO},
		// "part2":[{"Challan_id":..,...},...]}}; the challans and charges come from the data file.
		s.route(MPO, "insertChallanPHP", p -> {
			String json = p.get("ChallanDetails");
			List<String> ids = new ArrayList<>();
			Matcher m = Pattern.compile("\"Challan_id\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
			while (m.find()) ids.add(unquote(m.group(1)));
			boolean licence = "1".equals(field(json, "is_driving_License"));
			String refused = take(s, field(json, "vehicle_no"), ids, field(json, "mobile"), field(json, "email"),
					licence ? field(json, "DLTYPE") : null, field(json, "DLNO"));
			if (refused != null) return refused;
			double[] total = charge(s, ids, licence, true);
			List<Map<String, String>> taken = markPaid(s, ids);
			boolean itms = taken.get(0).get("Provider").equals("ITMS");
			return KioskServer.json("PayDetails", KioskServer.row("PayableAmt", money(total[0] + total[1]), "AppNo", s.nextId("ECH"),
					"ChildServiceID", itms ? "EITMS" : "ETC1", "ChildServiceName", "eChallan Payment", "ServiceID", "ETC", "ServiceName", "eChallan"));
		});
		// The older screen: challans by their sequence ids in Challanno (comma-separated); no
		// licence type ("0") means no licence. Answers reference|vehicle|amount without the
		// portal charge|portal charge.
		s.route(MPO, "InsertChallan", p -> {
			List<String> ids = new ArrayList<>();
			for (String id : String.valueOf(p.get("Challanno")).split(","))
				if (!id.trim().isEmpty()) ids.add(id.trim());
			String type = p.get("DrivingLicenseType");
			boolean licence = type != null && !type.isEmpty() && !type.equals("0");
			String refused = take(s, p.get("VehicleNumber"), ids, p.get("MobileNo"), p.get("Email"), licence ? type : null, p.get("DrivingLicenseNumber"));
			if (refused != null) return refused;
			double[] total = charge(s, ids, licence, false);
			markPaid(s, ids);
			return s.nextId("ECH") + "|" + p.get("VehicleNumber").trim().toUpperCase() + "|" + money(total[0]) + "|" + money(total[1]);
		});

		// The portal's listing: Table = owner, Table1 = pending challans (user_id "ITMS" for ITMS,
		// "ech_001" for City Surveillance; Penalty includes the extra penalty), Table2 = totals, one
		// row even for no challans (the screen takes a reply without "PortalFee" for a failure). A
		// vehicle it does not know gets no owner row.
		s.route(PORTAL, "GetChalanDetail_MPO", p -> {
			List<Map<String, String>> all = challans(s, p.get("VehicleNumber"), false);
			List<Map<String, String>> rows = new ArrayList<>();
			double penalties = 0, fees = 0;
			for (Map<String, String> c : challans(s, p.get("VehicleNumber"), true)) {
				double penalty = amount(c.get("Penalty")) + amount(c.get("ExtraPenalty"));
				penalties += penalty;
				fees += amount(c.get("PortalCharge"));
				rows.add(KioskServer.row("sno", String.valueOf(rows.size() + 1), "Challan_id", c.get("ChallanId"), "Offence", c.get("Offence"),
						"Penalty", whole(penalty), "user_id", c.get("Provider").equals("ITMS") ? "ITMS" : "ech_001", "SEQID", c.get("SeqId"),
						"ChallanURL", c.get("PdfUrl"), "PortalFee", c.get("PortalCharge")));
			}
			String table = KioskServer.json("Table", all.isEmpty() ? new Map[0] : new Map[] {KioskServer.row("Name", all.get(0).get("OwnerName"),
					"Vehicle_Number", all.get(0).get("VehicleNumber"), "Veh_type", all.get(0).get("VehType"))});
			String table1 = KioskServer.json("Table1", rows.toArray(new Map[0]));
			String table2 = KioskServer.json("Table2", KioskServer.row("ChallanCount", String.valueOf(rows.size()), "TotalPenalty", whole(penalties),
					"PortalFee", whole(fees)));
			return table.substring(0, table.length() - 1) + "," + table1.substring(1, table1.length() - 1) + "," + table2.substring(1);
		});
		s.route(PORTAL, "DrivingLicenseType", p -> {
			// A JSON array whose items are the options as JSON text, as the screen un-escapes them.
			StringBuilder b = new StringBuilder("[");
			for (Map<String, String> t : s.table("dltypes")) {
				String item = "{\"Option_Code\":\"" + t.get("Code") + "\",\"Option_Desc\":\"" + t.get("Name") + "\"}";
				b.append(b.length() > 1 ? "," : "").append('"').append(item.replace("\"", "\\\"")).append('"');
			}
			return b.append(']').toString();
		});
		// The challan as a one-page PDF, in Base64; ITMS challans only.
		s.route(PORTAL, "DownloadITMSChallan", p -> {
			Map<String, String> c = s.find("challans", "SeqId", p.get("ITMSSeqID"));
			if (c == null || !c.get("Provider").equals("ITMS")) return "Null";
			String pdf = pdf("eChallan " + c.get("ChallanId"), "Vehicle No: " + c.get("VehicleNumber"), "Owner: " + c.get("OwnerName"),
					"Offence: " + c.get("Offence") + " on " + c.get("OffenceDate"),
					"Penalty: Rs " + whole(amount(c.get("Penalty")) + amount(c.get("ExtraPenalty"))),
					"Status: " + (c.get("Paid").equals("Y") ? "Paid" : "Pending"));
			String text = Base64.getEncoder().encodeToString(pdf.getBytes(StandardCharsets.US_ASCII));
			// The screen takes any answer holding "Null" for a failure; a line end after %%EOF changes the text.
			while (text.contains("Null")) {
				pdf += "\n";
				text = Base64.getEncoder().encodeToString(pdf.getBytes(StandardCharsets.US_ASCII));
			}
			return text;
		});
	}

	/** A vehicle's challans (all, or only those not paid), in data file order. */
	private static List<Map<String, String>> challans(KioskServer s, String vehicle, boolean pendingOnly) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> c : s.table("challans"))
			if (c.get("VehicleNumber").equalsIgnoreCase(String.valueOf(vehicle).trim()) && !(pendingOnly && c.get("Paid").equals("Y")))
				found.add(c);
		return found;
	}

	/** A challan by its number or its sequence id, or null. */
	private static Map<String, String> challan(KioskServer s, String id) {
		Map<String, String> c = s.find("challans", "ChallanId", id);
		return c != null ? c : s.find("challans", "SeqId", id);
	}

	/** Why these challans cannot be taken for payment, or null if they can. */
	private static String take(KioskServer s, String vehicle, List<String> ids, String mobile, String email, String licenceType, String licenceNo) {
		if (ids.isEmpty()) return "No challan selected";
		if (mobile == null || mobile.trim().isEmpty() || email == null || email.trim().isEmpty()) return "Mobile number and email are required";
		if (licenceType != null && (s.find("dltypes", "Code", licenceType) == null || licenceNo == null || licenceNo.trim().isEmpty()))
			return "Invalid driving licence type or number";
		String provider = null;
		for (String id : ids) {
			Map<String, String> c = challan(s, id);
			if (c == null || !c.get("VehicleNumber").equalsIgnoreCase(String.valueOf(vehicle).trim()))
				return "Challan " + id + " not found for vehicle " + vehicle;
			if (c.get("Paid").equals("Y")) return "Challan " + c.get("ChallanId") + " is already paid";
			if (provider != null && !provider.equals(c.get("Provider"))) return "Challans of one provider can be paid at a time";
			provider = c.get("Provider");
		}
		return null;
	}

	/** {amount without portal charges, portal charges} for these challans, by the rules above. */
	private static double[] charge(KioskServer s, List<String> ids, boolean licence, boolean whereApplicable) {
		double[] total = new double[2];
		for (String id : ids) {
			Map<String, String> c = challan(s, id);
			total[0] += amount(c.get("Penalty")) + amount(c.get("ExtraPenalty")) + (licence ? 0 : licencePenalty(c, whereApplicable));
			total[1] += amount(c.get("PortalCharge"));
		}
		return total;
	}

	private static List<Map<String, String>> markPaid(KioskServer s, List<String> ids) {
		List<Map<String, String>> taken = new ArrayList<>();
		for (String id : ids) {
			Map<String, String> c = challan(s, id);
			c.put("Paid", "Y");
			taken.add(c);
		}
		return taken;
	}

	private static int licencePenalty(Map<String, String> c, boolean whereApplicable) {
		return whereApplicable && !c.get("DLPenaltyApplicable").equals("true") ? 0 : c.get("VehType").equals("2") ? 1000 : 3000;
	}

	/** A string field of the screen's JSON, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? unquote(m.group(1)) : null;
	}

	private static String unquote(String quoted) {
		return quoted.replaceAll("\\\\(.)", "$1");
	}

	/** A minimal valid one-page PDF showing the lines. */
	private static String pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 72 770 Td");
		for (String line : lines)
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
		text.append(" ET");
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n").toString();
	}

	private static double amount(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String whole(double value) {
		return String.valueOf(Math.round(value));
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
