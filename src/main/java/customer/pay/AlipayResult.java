/*
 * Splits the Alipay client's result string into its three named parts once, in the constructor;
 * the getters return the result of the last parse.
 */
package customer.pay;

/**
 * The string the Alipay client hands back after paying, "resultStatus={9000};memo={..};result={..}",
 * split into its parts. Status "9000" means paid.
 */
public class AlipayResult {

	private final String rawResult;
	private String resultStatus;
	private String memo;
	private String result;

	public AlipayResult(String rawResult) {
		this.rawResult = rawResult;
		parse();
	}

	public void parse() {
		// Cleared first, so a part missing from the string reads as null.
		resultStatus = null;
		memo = null;
		result = null;
		if (rawResult == null) {
			return;
		}
		// Each part must look like key={value}: "resultStatus={9000};memo={};result={ok}" gives
		// "9000", "" and "ok". Parts without "={" or a closing "}", and parts with other keys, are
		// skipped.
		for (String part : rawResult.split(";")) {
			int open = part.indexOf("={");
			if (open < 0 || !part.endsWith("}")) {
				continue;
			}
			String key = part.substring(0, open).trim();
			String value = part.substring(open + 2, part.length() - 1);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("memo".equals(key)) {
				memo = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
