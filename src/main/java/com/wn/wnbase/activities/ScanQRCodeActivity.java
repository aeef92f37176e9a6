/*
 * Starts the camera capture activity from a button and shows the returned scan result text and QR
 * bitmap on this screen. Request code 1 links the launch to the result handling, and only a
 * RESULT_OK reply updates the views.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.customer.R;

public class ScanQRCodeActivity extends BaseActivity {

	private TextView resultView;
	private ImageView qrCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zxing_page_scan_qr_code);
		initActionBar();
		setTitle(getString(R.string.scan_qr_code));

		resultView = (TextView) findViewById(R.id.result);
		qrCodeView = (ImageView) findViewById(R.id.qrcode_bitmap);

		Button scanBtn = (Button) findViewById(R.id.scan_qr_code);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(ScanQRCodeActivity.this,
						CaptureActivity.class);
				// CLEAR_TOP closes any activities above an existing CaptureActivity instead of
				// stacking a new copy on top of them.
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(openCameraIntent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 处理扫描结果（在界面上显示）
		case 1:
			// A cancelled or failed scan leaves the views unchanged; a successful one reads the
			// "result" string extra and the "bitmap" parcelable extra.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				resultView.setText(bundle.getString("result"));
				qrCodeView
						.setImageBitmap((Bitmap) data
								.getParcelableExtra("bitmap"));
			}
			break;
		}
	}

}
