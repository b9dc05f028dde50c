/*
 * Touch listener that consumes down and move events falling on a floating view, and hands every
 * other event, including up and cancel, to the touched view's own onTouchEvent.
 */
package com.example.qnjisuanqi;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TouchEventInterceptor implements View.OnTouchListener {
    private View floatingView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    public TouchEventInterceptor(View floatingView, WindowManager windowManager, WindowManager.LayoutParams params) {
        this.floatingView = floatingView;
        this.windowManager = windowManager;
        this.params = params;
    }

    private boolean isTouchInView(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        // Edges are inclusive and the raw coordinates are screen-relative, so a view at x=100 with
        // width 50 accepts rawX from 100 to 150.
        return event.getRawX() >= x && event.getRawX() <= x + width && event.getRawY() >= y && event.getRawY() <= y + height;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for a down event keeps the gesture's later events coming to this
        // listener.
        if (isTouchInView(event, floatingView)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 拦截事件
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
            }
        }
        // 交给视图自身处理
        return v.onTouchEvent(event);
    }
}
