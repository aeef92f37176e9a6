// Stand-in for the ShareSDK shake-to-share page. The shake sensor page cannot be had, so no
// shake ever arrives: the user leaves without shaking.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class Shake2Share {
    public interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener listener;

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void show(Context context, Intent intent) {
    }
}
