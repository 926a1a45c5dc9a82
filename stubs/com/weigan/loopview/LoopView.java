/*
 * A move after touch-down turns the finger's travel since touch-down into whole rows, rounded; on
 * a 500-pixel view, dragging up 200 pixels moves the selection two items later. Every touch event
 * is consumed.
 */
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LoopView wheel picker, which no registry here serves: a column of five rows
 * that shows the selected item in the middle one, between two divider lines. Dragging it up or
 * down by a row's height moves the selection by one item, no further than the first or the last,
 * and tells the listener.
 */
public class LoopView extends View {
    private static final int ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private int selectedItem, downItem, centerTextColor = Color.BLACK, dividerColor = Color.GRAY;
    private float downY;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        selectedItem = position;
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = getHeight() / (float) ROWS;
        paint.setColor(dividerColor);
        canvas.drawLine(0, row * (ROWS / 2), getWidth(), row * (ROWS / 2), paint);
        canvas.drawLine(0, row * (ROWS / 2 + 1), getWidth(), row * (ROWS / 2 + 1), paint);
        for (int i = 0; i < ROWS; i++) {
            int item = selectedItem - ROWS / 2 + i;
            if (item >= 0 && item < items.size()) {
                paint.setColor(item == selectedItem ? centerTextColor : Color.GRAY);
                canvas.drawText(items.get(item), getWidth() / 2f, row * i + (row - paint.ascent() - paint.descent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downItem = selectedItem;
        } else if (!items.isEmpty()) {
            int item = downItem + Math.round((downY - event.getY()) * ROWS / getHeight());
            item = Math.max(0, Math.min(items.size() - 1, item));
            if (item != selectedItem) {
                selectedItem = item;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        }
        return true;
    }
}
