/*
 * Customer-app entry for the shared trade comment list, adding nothing of its own.
 */
package com.wn.customer.activities;

import com.wn.wnbase.activities.TradeCommentListActivity;

public class CustomerTradeCommentListActivity extends TradeCommentListActivity {
}
