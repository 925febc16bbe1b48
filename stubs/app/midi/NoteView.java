/*
 * Stand-in for the note display (a renderer, not rebuilt here): a plain view that shows the channel
 * colours it is handed as solid bars.
 */
package app.midi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NoteView extends View {

    private final Paint paint = new Paint();
    private List<String> colors = new ArrayList<>();

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(List<String> channelColors) {
        colors = new ArrayList<>(channelColors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) Math.max(1, colors.size());
        for (int i = 0; i < colors.size(); i++) {
            paint.setColor(Color.parseColor(colors.get(i)));
            canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), paint);
        }
    }
}
