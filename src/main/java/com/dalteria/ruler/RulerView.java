/*
 * Draws a ruler at physical size. tickSpacing turns the screen's vertical dpi into pixels per
 * millimetre or per sixteenth of an inch. onDraw then draws ticks down from the top at that
 * spacing, with a long, numbered tick at each whole unit. setUnitType switches the scale and
 * redraws.
 */
package com.dalteria.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A ruler along the screen's left edge, true to size from the screen's density: unit type 1 is
 * centimetres (a tick each millimetre), 0 is inches (a tick each sixteenth).
 */
public class RulerView extends View {
    public static final int UNIT_INCH = 0;
    public static final int UNIT_CM = 1;
    /**
     * Divides dots per inch into dots per millimetre.
     */
    private static final float MM_PER_INCH = 25.4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int unitType = UNIT_CM;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        // Text size is 14 scaled pixels, so it follows the user's font scale.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
        // invalidate makes onDraw run again with the new scale; any value other than UNIT_CM is
        // drawn as inches.
        invalidate();
    }

    /** Pixels between two ticks, and ticks in one numbered unit. */
    private float tickSpacing() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: ydpi 254 gives 10 px per millimetre in cm mode and 15.875 px per sixteenth in
        // inch mode.
        return unitType == UNIT_CM ? dm.ydpi / MM_PER_INCH : dm.ydpi / 16f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(255, 236, 179));
        // Uses 10 ticks per cm and 16 per inch; the halfway tick (the 5th or the 8th) is drawn at
        // mid length.
        int ticksPerUnit = unitType == UNIT_CM ? 10 : 16;
        float spacing = tickSpacing();
        float unitLength = getWidth() / 4f;
        // i counts ticks from the top edge. Computing y as i × spacing keeps rounding errors from
        // adding up down the screen.
        for (int i = 0; i * spacing <= getHeight(); i++) {
            float y = i * spacing;
            float length;
            if (i % ticksPerUnit == 0) {
                length = unitLength;
                // The label is the whole-unit count. It sits just right of the long tick, one text
                // height lower, so the 0 label stays on screen.
                canvas.drawText(String.valueOf(i / ticksPerUnit), unitLength + 8, y + paint.getTextSize(), paint);
            } else if (i % (ticksPerUnit / 2) == 0) {
                length = unitLength * 0.7f;
            } else {
                length = unitLength * 0.4f;
            }
            canvas.drawLine(0, y, length, y, paint);
        }
        // Draws the unit name near the top right, its left edge four text sizes in from the right
        // edge.
        canvas.drawText(unitType == UNIT_CM ? "cm" : "inch", getWidth() - 4 * paint.getTextSize(), paint.getTextSize() * 2, paint);
    }
}
