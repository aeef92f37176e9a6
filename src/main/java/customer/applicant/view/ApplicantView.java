/*
 * Builds a small marker view: the applicant's name in a single-line white label with a background
 * drawable, stacked above an arrow image, both centered horizontally. getApplicantBitmap renders
 * the view off-screen and returns it as a Bitmap, so the marker can be used where an image is
 * needed instead of a live view.
 */
package customer.applicant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class ApplicantView extends LinearLayout {

    public ApplicantView(Context context , String name) {
        super(context);
        initializeView(context , name);
    }

    private void initializeView(Context context , String name) {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView applicantText = new TextView(context);
        applicantText.setBackgroundResource(R.drawable.renming_bg);
        applicantText.setText(name);
        applicantText.setTextColor(Color.parseColor("#ffffff"));
        applicantText.setSingleLine(true);
        LayoutParams headerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applicantText.setLayoutParams(headerParams);
        this.addView(applicantText);

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.weizhi);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so this gap does not scale with screen density.
        imageParams.topMargin = 5;
        arrow.setLayoutParams(imageParams);
        this.addView(arrow);
    }

    /**
     * Measuring with UNSPECIFIED lets the view take its natural wrap-content size with no parent,
     * and layout at the origin then gives it real bounds; without both steps the view has no size
     * and there is nothing to cache or draw.
     */
    public Bitmap  getApplicantBitmap() {
        this.setDrawingCacheEnabled(true);
        this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.layout(0, 0,
                this.getMeasuredWidth(),
                this.getMeasuredHeight());
        this.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        return bitmap;
    }

}
