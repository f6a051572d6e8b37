/*
 * Draws filled black rectangles, one per map in the list, on each onDraw pass. Each map supplies
 * x, y, width and height. A map that lacks any of these keys is skipped rather than drawn.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarView extends View {

  private Paint paint;

  /**
   * Each entry describes one rectangle by its top-left corner and its size, in pixels.
   */
  private List<Map<String, Integer>> rects;

  public BarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public BarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BarView(Context context) {
    super(context);
    init();
  }

  private void init() {
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Style.FILL);
    rects = new ArrayList<Map<String, Integer>>();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    for (Map<String, Integer> map : rects) {
      Integer x = map.get("x");
      Integer y = map.get("y");
      Integer width = map.get("width");
      Integer height = map.get("height");
      if (x == null || y == null || width == null || height == null) {
        continue;
      }
      // Converts origin plus size into the corner form that drawRect takes: x=10, y=5, width=20,
      // height=40 gives a rectangle from (10,5) to (30,45).
      canvas.drawRect(x, y, x + width, y + height, paint);
    }
  }

}
