/*
 * Shows at most one tracked message dialog at a time. Each request is posted to the main thread,
 * where it either skips a repeat of the showing key or dismisses the tracked dialog and builds a
 * new one. The static reference and key are the shared state, read by the posted task, the dismiss
 * listener and dismissCurrent; dismissCurrent acts on the caller's thread instead of posting.
 */
package com.example.qnjisuanqi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * 通用提示弹窗辅助类：采用 Android 原生 AlertDialog。
 * 特性：
 * 1) 单例管理：同一时刻仅展示一个弹窗，新调用传入相同 key 且正在显示时忽略；否则覆盖旧的。
 * 2) 自动区分上下文：非 Activity 的 Context 使用悬浮窗类型窗口。
 * 3) 提供 dismissCurrent 以便外部主动清理。
 * 4) 全部操作放入主线程 Handler。
 */
public final class CommonDialogHelper {
    /**
     * Bound to the main looper, so dialogs are built and shown on the UI thread whatever thread
     * the caller used.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so this static field does not keep the dialog, and through it the Context, from being
     * collected; a cleared reference reads as no dialog.
     */
    private static WeakReference<AlertDialog> sDialogRef;
    private static String sDialogKey;

    private CommonDialogHelper() {}

    /**
     * 显示单按钮提示。
     * @param key 唯一标识，同 key 的弹窗正在显示时不重复弹出。
     */
    public static void showSingleMessageDialog(Context ctx,
                                               String key,
                                               String title,
                                               String message,
                                               String confirmText,
                                               Runnable onConfirm) {
        // Work runs later on the main thread, so this method returns before the dialog appears.
        if (ctx == null) return;
        MAIN.post(() -> {
            try {
                // 如果已经显示同 key 的弹窗，直接忽略
                AlertDialog current = sDialogRef == null ? null : sDialogRef.get();
                // A null key never matches, so it always replaces the current dialog; two calls
                // with key "net" leave only the first on screen while it shows.
                if (current != null && current.isShowing() && key != null && key.equals(sDialogKey)) {
                    return;
                }
                // 关闭旧的
                dismissCurrent();
                Context themed = new ContextThemeWrapper(ctx, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                AlertDialog dlg = new AlertDialog.Builder(themed)
                        .setCancelable(true)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmText == null || confirmText.trim().isEmpty() ? "确定" : confirmText, (d, which) -> {
                            if (onConfirm != null) {
                                // Callback exceptions are swallowed so the click still dismisses
                                // normally.
                                try { onConfirm.run(); } catch (Throwable ignore) {}
                            }
                        })
                        .create();
                // A back press or outside touch also dismisses, since the dialog is cancelable,
                // and this clears the key too, unless a newer dialog has taken its place.
                dlg.setOnDismissListener(d -> {
                    if (sDialogRef != null && sDialogRef.get() == d) {
                        sDialogKey = null; sDialogRef = null;
                    }
                });
                // 确保非 Activity Context 能显示（如 Service / Application）
                if (!(ctx instanceof Activity)) {
                    Window w = dlg.getWindow();
                    if (w != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        } else {
                            // 旧版系统使用 TYPE_PHONE
                            w.setType(WindowManager.LayoutParams.TYPE_PHONE);
                        }
                    }
                } else {
                    Activity act = (Activity) ctx;
                    // A finishing Activity gets no dialog, and the older one was already dismissed
                    // above.
                    if (act.isFinishing() || act.isDestroyed()) return;
                }
                dlg.show();
                // Recorded only after show() returns, so a failing show leaves both fields
                // cleared.
                sDialogKey = key;
                sDialogRef = new WeakReference<>(dlg);
            } catch (Throwable ignore) {
                // 不影响主流程
            }
        });
    }

    /**
     * Clears key and reference even when the dialog was already collected or hidden.
     */
    public static void dismissCurrent() {
        AlertDialog dlg = sDialogRef == null ? null : sDialogRef.get();
        if (dlg != null) {
            if (dlg.isShowing()) {
                try { dlg.dismiss(); } catch (Throwable ignore) {}
            }
        }
        sDialogRef = null;
        sDialogKey = null;
    }
}
