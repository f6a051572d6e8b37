/*
 * Glide transformation that redraws a bitmap with rounded corners of a radius given in dp. The
 * radius is converted to pixels once at construction. The image is painted through a clamped
 * BitmapShader onto a same-size ARGB_8888 bitmap, taken from Glide's pool when one is available,
 * and getId keys Glide's cache by radius.
 */
package ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornerTransformation extends BitmapTransformation {
    private float radius = 0f;

    public RoundedCornerTransformation(Context context, int dp) {
        super(context);
        // Uses the system display density, e.g. 8 dp at density 2.0 gives 16 px.
        this.radius = dp * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundBitmap(pool, toTransform);
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap bmp) {

        if(bmp == null){
            return  null;
        }
        Bitmap result = pool.get(bmp.getWidth(),bmp.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)); // 设置画笔的着色器为Bitmap

        paint.setAntiAlias(true);// 设置抗锯齿

        canvas.drawRoundRect(new RectF(0f, 0f, bmp.getWidth(), bmp.getHeight()), radius, radius, paint);// 绘制圆角矩形
        return result;
    }

    @Override
    public String getId() {
        // Puts the rounded radius in the id, e.g. 16 px gives the class name followed by 16, so
        // different radii are cached separately.
        return getClass().getName() + Math.round(radius);
    }
}
