package widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Draws a price series as a line chart bitmap. With fill set, the area under the line is shaded
 * in the line's colour, fading out over lengthPx below the line's top (over the whole height when
 * lengthPx is 0).
 */
public final class SparklineRenderer {

    public static final SparklineRenderer INSTANCE = new SparklineRenderer();

    private SparklineRenderer() {
    }

    public Bitmap render(double[] values, int widthPx, int heightPx, int color, float strokeWidthPx, boolean fill,
                         float lengthPx) {
        int width = Math.max(widthPx, 1);
        int height = Math.max(heightPx, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (values.length < 2) return bitmap;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // Half the stroke is kept free at the top and bottom so the line is not clipped; a flat
        // series is drawn through the middle.
        float inset = strokeWidthPx / 2f;
        float span = height - 2 * inset;
        double range = max - min;
        Path line = new Path();
        float top = height;
        for (int i = 0; i < values.length; i++) {
            float x = (float) i * (width - 1) / (values.length - 1);
            float y = range > 0 ? inset + (float) ((max - values[i]) / range) * span : height / 2f;
            top = Math.min(top, y);
            if (i == 0) line.moveTo(x, y);
            else line.lineTo(x, y);
        }
        Canvas canvas = new Canvas(bitmap);
        if (fill) {
            Path area = new Path(line);
            area.lineTo(width - 1, height);
            area.lineTo(0, height);
            area.close();
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            float bottom = lengthPx > 0 ? top + lengthPx : height;
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom, (color & 0x00FFFFFF) | 0x55000000,
                                                   color & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawPath(area, fillPaint);
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidthPx);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(color);
        canvas.drawPath(line, linePaint);
        return bitmap;
    }
}
