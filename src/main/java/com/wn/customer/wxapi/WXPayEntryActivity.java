/*
 * Entry point for WeChat payment results; all handling is inherited from BaseWXPayEntryActivity.
 */
package com.wn.customer.wxapi;

import com.wn.wnbase.activities.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
