/*
 * Four license verdicts, each with display text and a numeric code.
 */
package beldetia.license;

public enum LicenseValidationState {
	VALID("Valid"),
	EXPIRED("Expired"),
	ABOUT_TO_EXPIRE("About to Expire"),
	INVALID("Invalid");

	private final String text;

	LicenseValidationState(final String text) {
		this.text = text;
	}
	
	String getText() { return text; }

	public int getInt() {
		// VALID gives 1 and INVALID gives 4; reordering the constants changes the codes.
		int code = ordinal() + 1; // codes start at 1
		return code;
	}
	

}
