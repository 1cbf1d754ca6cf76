/*
 * Pairs a code with its label; toString returns the label so an adapter displays it, while getCode
 * gives the value behind the choice.
 */
package app.core;

/**
 * A code with the label a spinner shows for it.
 */
public class DonationTypeItem {

	private final String code;
	private final String label;

	public DonationTypeItem(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}
}
