package customer.message;

import java.io.Serializable;

/**
 * One word of a message summary, with what kind of word it is (a price, an old price, a
 * discount, an amount off, or plain text).
 */
public class SummaryToken implements Serializable {

	public enum SummaryTokenContentType {
		SUMMARY_TOKEN_CONTENT_TYPE_STRING,
		SUMMARY_TOKEN_CONTENT_TYPE_PRICE,
		SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE,
		SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT,
		SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE
	}

	public String mValue;
	public SummaryTokenContentType mSummaryTokenContentType;

	public SummaryToken(String value, SummaryTokenContentType type) {
		mValue = value;
		mSummaryTokenContentType = type;
	}
}
