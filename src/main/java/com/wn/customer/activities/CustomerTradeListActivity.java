/*
 * Customer trade list that opens CustomerTradeCommentActivity for a chosen trade, passing the
 * account, entity and trade ids as int extras under request code 1000.
 */
package com.wn.customer.activities;

import android.content.Intent;

import com.wn.wnbase.activities.TradeListActivity;

public class CustomerTradeListActivity extends TradeListActivity {

	@Override
	protected void showTradeComment(int accountID, int entityID, int tradeID) {
		Intent intent = new Intent(this, CustomerTradeCommentActivity.class);
		intent.putExtra("account_id", accountID);
		intent.putExtra("entity_id", entityID);
		intent.putExtra("trade_id", tradeID);
		startActivityForResult(intent, 1000);
	}

}
