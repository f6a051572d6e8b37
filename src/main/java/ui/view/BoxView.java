/*
 * Draws black rectangle outlines, one per map in the list, on each onDraw pass. Each map gives the
 * corners directly as xstart, xend, ystart and yend.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoxView extends View {

  private Paint paint;

  /**
   * Each entry describes one box by its four edge coordinates, in pixels.
   */
  private List<Map<String, Integer>> boxes;

  public BoxView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public BoxView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BoxView(Context context) {
    super(context);
    init();
  }

  private void init() {
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Style.STROKE);
    boxes = new ArrayList<Map<String, Integer>>(5);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Map<String, Integer> map : boxes) {
      Integer xStart = map.get("xstart");
      Integer xEnd = map.get("xend");
      Integer yStart = map.get("ystart");
      Integer yEnd = map.get("yend");
      Integer linethickness = map.get("linethickness");
      // An entry is skipped unless all five keys are present. linethickness must exist, but the
      // outline width comes from the shared paint and not from that key.
      if (xStart == null || xEnd == null || yStart == null || yEnd == null || linethickness == null) {
        continue;
      }
      Log.e(">>", "onDraw()");
      // Corners are passed as given, so xstart=10, xend=60, ystart=5, yend=25 outlines a 50 by 20
      // box.
      canvas.drawRect(xStart, yStart, xEnd, yEnd, paint);
    }
  }

}
