/*
 * Holds one trade row built by TradeListResult. Names and image names stay null when their keys
 * are absent, and tradeDate falls back to the parse time.
 */
package customer.order2;

import java.io.Serializable;
import java.util.Date;

public class TradeItem implements Serializable {

	public int tradeID;
	public int accountID;
	public String accountUserName;
	public String accountAvatarImageName;
	public int entityID;
	public String entityName;
	public String entityImageName;
	public String tradeAmount;
	public String tradeCommodity;
	public String tradeCount;
	public Date tradeDate;
	public int lastCommentID;
}
