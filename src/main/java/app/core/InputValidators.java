/*
 * Static helpers for form input: InputFilters that strip or reject typed characters, EditText
 * checks that set or clear the field's error text and return whether the input passed, a lookup
 * from a service name to its web-service URL, and a query that turns a two-column result into a
 * list of items. Most checks clear the error first, so a passing call removes an earlier message.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InputValidators {

	/**
	 * getServiceUrl looks these up by exact, case-sensitive name.
	 */
	private enum ServiceEndpoint {EPG, MPEBNGB, MPO, MPOKiosk, MPMKVVCL, MPEBJBL, Salkanpur, Maihar, MPEB, MPWZ, MPCZ, BSNL, MPEBJBPRAPDPRP, EChallan, EChallanMPO, LIC, DishNet}

	public static InputFilter specialCharFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest,
								   int dstart, int dend) {

			// Returning null keeps the typed text, and returning a string replaces it. Text made
			// only of letters, digits, '.', ',' or '-' is kept; otherwise a SpannableStringBuilder
			// source has @#$%^&*' removed, e.g. "a@b" becomes "ab", while any other source gets ""
			// and the insertion is dropped.
			String filteredStr = source.toString().substring(start, end);
			String chk = "";
			if (!filteredStr.matches("[A-Za-z0-9.,-]+")) {
				if (source instanceof SpannableStringBuilder)
					chk = filteredStr.replaceAll("[@#$%^&*']", "");
			} else {
				chk = null;
			}
			return chk;
		}
	};

	public static InputFilter letterDigitFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
								   int dend) {

			// One character that is not a letter or digit rejects the whole insertion, so pasting
			// "ab-c" inserts nothing.
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};

	public static boolean checkMinLength(EditText mEditText, String mStr, int minLen) {
		String text = mEditText.getText().toString().trim();
		mEditText.setError(null);
		if (text.length() < minLen) {
			mEditText.setError(mStr);
			return false;
		}
		return true;
	}

	/**
	 * Password checking with matching
	 * @param mEditText1
	 * @param mEditText2
	 * @param mStr
	 * @return
	 */
	public static boolean checkMatching(EditText mEditText1, EditText mEditText2, String mStr) {
		String textval1 = mEditText1.getText().toString().trim();
		String textval2 = mEditText2.getText().toString().trim();
		mEditText2.setError(null);
		// On mismatch, both fields are emptied and the error is shown on the second.
		if (!textval1.equals(textval2)) {
			mEditText2.setError(mStr);
			mEditText2.setText("");
			mEditText1.setText("");
			return false;
		}
		return true;
	}

	/**
	 * Check phone number with validate
	 * @param mEditText
	 * @param mStr
	 * @return
	 */
	public static boolean checkPhone(EditText mEditText, String mStr) {
		String phone = mEditText.getText().toString().trim();
		mEditText.setError(null);
		// This length test counts untrimmed text, spaces included; the trimmed text is what the
		// phone pattern checks.
		if (mEditText.getText().length() < 10) {
				mEditText.setError(mStr);
		return false;
		}
		
		if (TextUtils.isEmpty(phone) ) {
			mEditText.setError(mStr);
			return false;
		}
		// A pattern failure returns false without setting an error message.
		return Patterns.PHONE.matcher(phone).matches();
	}

	public static boolean checkStartsWithLetter(EditText mEditText, String mStr) {
		String text = mEditText.getText().toString().trim();

		// Success does not clear an earlier error on the field.
		if (text.length() != 0 && Character.isLetter(text.charAt(0))) {
			return true;
		}
		mEditText.setError(mStr);
		return false;
	}

	
	//Check Required
	public static boolean checkRequired(EditText mEditText) {
		String text = mEditText.getText().toString().trim();
		mEditText.setError(null);
		if (text.length() == 0) {
			mEditText.setError("required");
			return false;
			}
		return true;
	}

	//Not Empty
	public static boolean checkNotEmpty(EditText mEditText, String mStr) {
		String text = mEditText.getText().toString().trim();
		mEditText.setError(null);
		if (text.length() == 0) {
			mEditText.setError(mStr);
			return false;
			}
		return true;
	}
	
	
	
	
	public static boolean checkEmail(EditText mEditText, boolean blnrequired) {
		return checkPattern(mEditText, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", "invalid email", blnrequired);
	}

	public static boolean checkPattern(EditText mEditText, String regex, String errMsg, boolean blnrequired) {
		String text = mEditText.getText().toString().trim();
		mEditText.setError(null);
		// When required, an empty field fails with "required"; when not required, empty text
		// passes and only non-empty text must match the whole regex.
		if (blnrequired && !checkRequired(mEditText)) return false;
		if ((blnrequired || text.length() > 0) && !Pattern.matches(regex, text)) {
			mEditText.setError(errMsg);
			return false;
		}
		return true;
	}

	public static String getServiceUrl(String endPoint) {
		String strUrl = "";
		// valueOf throws IllegalArgumentException for a name outside the enum; every constant has
		// a case, so a valid name never yields "".
		switch (ServiceEndpoint.valueOf(endPoint)) {
			case EPG:
				strUrl = "http://mobile-gateway.example/MPOwebservices/ePG.asmx";
				break;
			case MPEBNGB:
				strUrl = "http://mobile-gateway.example/MPOWebServices/MPEBJBP/MPEBNGB.asmx";
				break;
			case MPO:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPOAndroid.asmx";
				break;
			case MPOKiosk:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPOKiosk/MPOKiosk.asmx";
				break;
			case MPMKVVCL:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPMKVVCL/MPMKVVCL.asmx";
				break;
			case MPEBJBL:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPEBJBP/MPEBRMS.asmx";
				break;
			case Salkanpur:
				strUrl = "http://mobile-gateway.example/MPOwebservices/Religious/Salkanpur.asmx";
				break;
			case Maihar:
				strUrl = "http://mobile-gateway.example/MPOwebservices/Religious/Maihar.asmx";
				break;
			case LIC:
				strUrl = "https://eportal.example/Portal/Services/LIC/Web/LicPremiumWS.asmx";
				break;
			case MPEB:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPEB.asmx";
				break;
			case MPWZ:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPOKiosk/MPWZ.asmx";
				break;
			case MPCZ:
				strUrl = "http://mobile-gateway.example/MPOwebservices/MPOKiosk/MPMZ.asmx";
				break;
			case BSNL:
				strUrl = "http://203.0.113.26/BSNL/BSNLWebService/BSNL.asmx";
				break;
			case MPEBJBPRAPDPRP:
				strUrl = "http://mobile-gateway.example/MPOWebServices/MPEBJBP/RAPDRPJBP.asmx";
				break;
			case EChallan:
				strUrl = "https://eportal.example/portal/services/echallan/webservice/bhopalplus/echallan.asmx";
				break;
			case EChallanMPO:
				strUrl = "http://mobile-gateway.example/MPOwebservices/eChallan/echallan.asmx";
				break;
			case DishNet:
				strUrl = "http://mobile-gateway.example/MPOwebservices/DishNet/DishNet.asmx";
				break;
		}
		return strUrl;
	}

	public static final List<DonationTypeItem> queryItems(String sql, String el,String  ttlval, Context ctx, String dbName) {
		List<DonationTypeItem> result = new ArrayList<DonationTypeItem>();
		DatabaseManager db = new DatabaseManager(ctx, dbName);

		db = db.open();
		Cursor c = db.query(sql);
		// A non-empty el puts an item with id "0" and label ttlval ahead of the query rows.
		if (!el.equals(""))
			result.add(new DonationTypeItem("0", ttlval));

		if (c.moveToFirst()) {
			do {

				// Column 0 gives the id and column 1 the label, by position, so the SQL must
				// select them in that order.
				result.add(new DonationTypeItem(c.getString(0), c.getString(1)));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return result;
	}

	

}
