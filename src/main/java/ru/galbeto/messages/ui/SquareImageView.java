/*
 * An image view whose height is always set equal to its measured width.
 */
package ru.galbeto.messages.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is measured first, then the height spec is ignored. For example, a width of
        // 320 px makes the view 320×320.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
