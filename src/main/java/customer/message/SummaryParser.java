package customer.message;

import customer.message.SummaryToken.SummaryTokenContentType;

import java.util.ArrayList;

/**
 * Splits a summary such as "现价20元 原价30元 8折 立减10元 周末有效" into its words and tells the
 * kinds apart: 原价 marks the old price, 现价 or a sum in 元/¥ the price, a number followed by 折
 * the discount, 减/省 an amount off; the rest is text.
 */
public final class SummaryParser {

	private SummaryParser() {
	}

	public static ArrayList<SummaryToken> parse(String summary) {
		ArrayList<SummaryToken> tokens = new ArrayList<SummaryToken>();
		if (summary == null) {
			return tokens;
		}
		for (String word : summary.trim().split("[\\s,，;；]+")) {
			if (word.length() > 0) {
				tokens.add(new SummaryToken(word, typeOf(word)));
			}
		}
		return tokens;
	}

	private static SummaryTokenContentType typeOf(String word) {
		boolean hasDigit = word.matches(".*\\d.*");
		if (word.contains("原价")) {
			return SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE;
		}
		if (hasDigit && (word.contains("减") || word.contains("省"))) {
			return SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE;
		}
		if (word.contains("现价") || (hasDigit && (word.contains("元") || word.contains("¥") || word.contains("￥")))) {
			return SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE;
		}
		if (word.matches(".*\\d+(\\.\\d+)?折.*")) {
			return SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT;
		}
		return SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_STRING;
	}
}
