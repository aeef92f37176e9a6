/*
 * Shows a voucher code as text with a QR image drawn above it. The code comes from the "cdk"
 * argument on first creation and is kept in a TicketQrState. onCreateView reads it back, and
 * createQrBitmap encodes a small JSON payload carrying it into a square bitmap that is 200 dp on
 * each side.
 */
package com.wn.wnbase.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wn.customer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.Hashtable;

public class TicketQrFragment extends BaseFragment {

    /**
     * Casts the object from getFragmentState to the state type that createState below supplies.
     */
    public TicketQrState getState() {
        return (TicketQrState)getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        return new TicketQrState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is read only when there is no saved instance state; on re-creation cdk
        // keeps whatever the state object already holds.
        if (savedInstanceState == null) {
            getState().cdk = getArguments().getString("cdk");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_cdk_qr, container, false);
        TextView barText = (TextView) view.findViewById(R.id.ticket_item);
        barText.setText(getState().cdk);
        Drawable qrInBar = new BitmapDrawable(getResources(), createQrBitmap());
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to the bitmap's own size first.
        qrInBar.setBounds(0, 0, qrInBar.getMinimumWidth(), qrInBar.getMinimumHeight());

        // The top slot places the QR image above the code text.
        barText.setCompoundDrawables(null, qrInBar, null, null);
        return view;
    }

    private Bitmap createQrBitmap() {
        // 生成二维码
        Bitmap qrBmp = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();

            // The payload is a JSON object with a fixed function name and the cdk as biz_no, built
            // by plain string concatenation.
            String url = "{\"function\":\"scanVoucherQR\",\"biz_no\":\"" + getState().cdk + "\"}";

            // Example: at density 2.0, dpToPx(200) gives 400, so the matrix and bitmap are 400 x
            // 400 pixels.
            final int QR_WIDTH = dpToPx(200), QR_HEIGHT = dpToPx(200);
            // 把输入的文本转为二维码
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // UTF-8 is the character set used to encode the payload text into the QR.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix martix = writer.encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);

            // Row-major buffer with index y * width + x; with width 400, the module at x=3, y=2
            // goes to index 803.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (martix.get(x, y)) {
                        // Set modules become opaque black and all others opaque white.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            // RGB_565 has no alpha channel, which two opaque colours do not need.
            qrBmp = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.RGB_565);

            qrBmp.setPixels(pixels, 0, QR_WIDTH, 0, 0,QR_WIDTH, QR_HEIGHT);

        } catch (WriterException e) {
            // An encoding failure yields a null bitmap instead of an exception.
            qrBmp = null;
        }

        return qrBmp;
    }

    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 200 dp at density
        // 1.5 gives 300.5, stored as 300.
        return (int)(dp * density + 0.5f);
    }

    /**
     * Holds the voucher code so it can outlive view re-creation.
     */
    protected static class TicketQrState extends FragmentState {
        private String cdk;


    }
}
