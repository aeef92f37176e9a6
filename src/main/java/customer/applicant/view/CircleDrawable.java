/*
 * Draws a bitmap clipped to a circle by painting a circle with a BitmapShader. Each bounds change
 * first rescales the shader so the image covers the bounds, then recomputes the radius, and draw
 * uses both results.
 */
package customer.applicant.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    /**
     * Set only by updateRadius, so it stays zero until the first bounds change.
     */
    protected float radius;

    /**
     * Only shrinks the circle's radius; no border is painted.
     */
    protected final int borderWidth;

    protected Bitmap bitmap;

    protected final BitmapShader shader;

    protected final Paint paint;

    public CircleDrawable(Bitmap bitmap, int borderWidth) {
        this.borderWidth = borderWidth;

        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels if the scaled image ever falls short of the bounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix();
        updateRadius();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // The circle is centered in the bounds, measured from the canvas origin.
        canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, radius, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * The matrix only scales, never translates, so the image's top-left corner stays at the
     * bounds' origin and any overflow is cut off to the right or bottom.
     */
    public void updateShaderMatrix() {
        Rect bounds = getBounds();

        if (bounds == null) {
            return;
        }

        Matrix matrix = new Matrix();

        float scale;
        // Scale the image uniformly (maintain the image's aspect ratio) so
        // that both dimensions
        // (width and height) of the image will be too large to be restricted
        // to the rectangle
        scale = Math.max((float) bounds.width() / (float) bitmap.getWidth(), (float) bounds.height() / (float) bitmap.getHeight());
        matrix.postScale(scale, scale);

        shader.setLocalMatrix(matrix);
    }

    /**
     * Uses the shorter side so the circle fits; bounds 100x80 with borderWidth 4 give 80 / 2 - 4 =
     * 36.
     */
    public void updateRadius() {
        Rect bounds = getBounds();
        if (bounds.width() < bounds.height()) {
            radius = bounds.width() / 2f - borderWidth;
        } else {
            radius = bounds.height() / 2f - borderWidth;
        }
    }

}
