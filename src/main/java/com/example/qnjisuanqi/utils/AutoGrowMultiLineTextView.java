/*
 * A multi-line TextView that never ellipsizes or limits its line count. It keeps at least one line
 * of height when it measures as empty, and requests a new layout after every text change.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoGrowMultiLineTextView extends AppCompatTextView {

    public AutoGrowMultiLineTextView(Context context) {
        super(context);
        init();
    }

    public AutoGrowMultiLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoGrowMultiLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by each constructor after super has applied any XML attributes, so maxLines,
     * singleLine or ellipsize set in a layout are overridden here.
     */
    private void init() {
        // 确保允许多行文本
        setSingleLine(false);
        // 不省略文本
        setEllipsize(null);
        // 设置最大行数为无限制，这样文本可以自由增长
        setMaxLines(Integer.MAX_VALUE);
        // 去掉字体内边距，避免因为内边距导致高度计算不准确
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 调用父类方法计算文本所需的高度
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the measured height is 0 or less, the view is given one line plus vertical padding.
        // For example, a line height of 40 with 8 px padding top and bottom gives 56 px, and the
        // measured width is kept.
        int desiredHeight = getMeasuredHeight();

        // 如果测量高度不足，至少保留一行的高度
        if (desiredHeight <= 0) {
            // 获取文本行高
            int lineHeight = getLineHeight();

            // 计算新的高度
            int newHeight = lineHeight + getPaddingTop() + getPaddingBottom();
            // 设置新的测量结果
            setMeasuredDimension(getMeasuredWidth(), newHeight);
        }
    }

    /**
     * Every setText call triggers a remeasure, even when the new text would fit in the current
     * bounds.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // 执行默认的文本设置
        super.setText(text, type);

        // 重新请求布局以适应新文本
        requestLayout();
    }
}
