/*
 * Holds one trade comment for the two parsers here. Only the list parser sets commentType, and
 * only the single-comment parser sets commentCount and totalCommentStars.
 */
package customer.order2;

import java.io.Serializable;
import java.util.Date;

public class TradeComment implements Serializable {
	
	public int tradeID;
	public int accountID;
	public String commentUserName;
	public int entityID;
	public String commentType;
	public String commentContent;
	public int commentStar;
	public int commentID;
	public int usefulCount;
	public Date createDate;
	public int commentCount;
	public int totalCommentStars;

}
