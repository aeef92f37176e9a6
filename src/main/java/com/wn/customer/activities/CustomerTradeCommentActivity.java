/*
 * Customer-app entry for the shared trade comment screen, adding nothing to TradeCommentActivity.
 */
package com.wn.customer.activities;

import com.wn.wnbase.activities.TradeCommentActivity;

public class CustomerTradeCommentActivity extends TradeCommentActivity {
}
