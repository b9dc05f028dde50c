/*
 * Caps a ScrollView's height at a fraction of the display height by rewriting the height measure
 * spec before the normal ScrollView measurement. The ratio is set by setMaxHeightRatio, which
 * triggers a new layout, and is read only in onMeasure.
 */
package com.example.qnjisuanqi.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView，限制最大高度不超過指定比例的螢幕高度
 * 內容超過時會自動顯示滾動條
 *  MaxHeightScrollView scrollView = new MaxHeightScrollView(context);
 *  scrollView.setMaxHeightRatio(0.6f); // 限制為最大60%螢幕高度
 *  scrollView.addView(yourContentView);
 */
public class MaxHeightScrollView extends ScrollView {

    private static final float DEFAULT_MAX_RATIO = 0.8f; // 預設80%

    /**
     * Kept within (0, 1]; any value outside that range is replaced by the 0.8 default.
     */
    private float maxHeightRatio = DEFAULT_MAX_RATIO;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 設置最大高度比例
     *
     * @param ratio 0.0-1.0之間,1.0表示100%螢幕高度
     */
    public void setMaxHeightRatio(float ratio) {
        // NaN also fails both comparisons, so zero, negative, NaN and values above 1.0 all reset
        // to the default.
        if (ratio > 0 && ratio <= 1.0f) {
            this.maxHeightRatio = ratio;
        } else {
            this.maxHeightRatio = DEFAULT_MAX_RATIO;
        }
        // Without a new layout pass, the changed ratio would only apply the next time something
        // else triggers a measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 計算螢幕最大高度
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: a 2400 px tall display with ratio 0.8 gives a cap of 1920 px, truncated toward
        // zero by the int cast.
        int maxHeight = (int) (screenHeight * maxHeightRatio);

        // 重新計算測量規格
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        int newHeightMeasureSpec;
        // With AT_MOST the view shrinks to shorter content but never grows past the cap, so taller
        // content scrolls.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // 父級沒有限制,使用最大高度支持滾動
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        } else {
            // 父級有明確限制,取較小值
            int finalHeight = Math.min(specSize, maxHeight);
            // The parent's mode is kept: EXACTLY 2200 with a 1920 cap becomes EXACTLY 1920, and
            // AT_MOST 1500 stays AT_MOST 1500.
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, specMode);
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
