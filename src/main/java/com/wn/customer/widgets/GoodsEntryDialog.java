/*
 * Shows a full-width bottom sheet with two entry buttons and a close button, and handles their
 * clicks itself. Both entry buttons set account property 0 to "1" for the logged-in account
 * through MomentsManager, close the dialog and clear tabSwitchBlocked on the main tab activity's
 * badge object. The first button also opens a web page in a browser, and the second refreshes the
 * tab badges. The close button only dismisses and clears the flag, so tab switching is unblocked
 * whichever button is pressed.
 */
package com.wn.customer.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.wnbase.util.CommonDialog;

import customer.account.MomentsManager;

public class GoodsEntryDialog extends CommonDialog implements
		View.OnClickListener {

	/**
	 * Inflates the entry layout with no parent and routes all three buttons to this dialog's
	 * onClick. The context is kept because every click branch works with it as the main tab
	 * activity.
	 */
	@SuppressLint("InflateParams")
	private GoodsEntryDialog(final Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
		View entryView = getLayoutInflater().inflate(
				R.layout.dialog_qianghuo_rukou, null);

		entryView.findViewById(R.id.btn_kaidianzhuanqian).setOnClickListener(
				this);
		entryView.findViewById(R.id.btn_qianghuozhuanqian).setOnClickListener(
				this);
		entryView.findViewById(R.id.btn_close).setOnClickListener(this);

		setContentPadded(entryView, 0);
	}

	public GoodsEntryDialog(Context context) {
		// The bottom dialog style is always applied to dialogs built through this public
		// constructor.
		this(context, R.style.dialog_enterzhuanqian_bottom);
	}

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setGravity(Gravity.BOTTOM); // 设置窗口在底部
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window width is set to the full display width so the sheet spans the screen edge to
		// edge.
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_kaidianzhuanqian) {
			// Only this branch checks the context type. If the dialog was opened from another
			// context, this button does nothing, not even dismiss.
			if (context instanceof CustomerMainTabActivity) {
				// 用户点击【开店赚钱】，将服务器上的任务状态设置为1
				MomentsManager
						.getInstance()
						.getmAccountProperties()
						.updateProperty(
								MomentsManager.getInstance().getAccountInfo()
										.getAccountId(),
								0,
								String.valueOf(1));
				CustomerMainTabActivity activity = (CustomerMainTabActivity) context;
				// The dialog is dismissed before the badge flag is cleared and the browser is
				// launched.
				dismiss();
				activity.updateChatBadge().tabSwitchBlocked = false;
				// An ACTION_VIEW intent with an http URI lets the system pick an app to open the
				// page.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri
						.parse("http://www.merchant-portal.example/appstore/merchant.html"));
				activity.startActivity(intent);
			}
		} else if (id == R.id.btn_qianghuozhuanqian) {
			MomentsManager
					.getInstance()
					.getmAccountProperties()
					.updateProperty(
							MomentsManager.getInstance().getAccountInfo()
									.getAccountId(),
							0,
							String.valueOf(1));
			// This branch and the close branch cast the context directly, so they expect the
			// dialog to have been opened from CustomerMainTabActivity.
			CustomerMainTabActivity cmta = (CustomerMainTabActivity) context;
			dismiss();
			cmta.updateChatBadge().tabSwitchBlocked = false;
			// Unlike the first button, this one stays in the app and only refreshes the badges.
			cmta.refreshBadges();
		} else if (id == R.id.btn_close) {
			CustomerMainTabActivity c = (CustomerMainTabActivity) context;
			dismiss();
			c.updateChatBadge().tabSwitchBlocked = false;
		}
	}

}
