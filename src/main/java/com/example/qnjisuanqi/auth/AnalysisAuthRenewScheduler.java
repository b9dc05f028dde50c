package com.example.qnjisuanqi.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.qnjisuanqi.BaseResponse;
import com.example.qnjisuanqi.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

public final class AnalysisAuthRenewScheduler {
    private static final String TAG = "AnalysisAuthRenew";
    private static final long MIN_DELAY_MS = 5_000L;
    private static final long FALLBACK_DELAY_MS = 60_000L;

    public interface Callback {
        void onAuthExpired(String reason, boolean loginExpired);
    }

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private Disposable renewDisposable;
    private boolean started = false;

    public AnalysisAuthRenewScheduler(Context context, Callback callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    public void start() {
        started = true;
        schedule();
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        if (renewDisposable != null && !renewDisposable.isDisposed()) {
            renewDisposable.dispose();
        }
        renewDisposable = null;
    }

    private void schedule() {
        handler.removeCallbacksAndMessages(null);
        if (!started) return;
        long refreshAfter = AnalysisAuthManager.getRefreshAfter();
        long delay;
        long now = System.currentTimeMillis();
        if (refreshAfter > 0) {
            delay = refreshAfter - now;
        } else {
            delay = FALLBACK_DELAY_MS;
        }
        if (delay < MIN_DELAY_MS) delay = MIN_DELAY_MS;
        handler.postDelayed(this::renew, delay);
    }

    private void renew() {
        if (!started) return;
        AnalysisAuthModels.BundleData bundle = AnalysisAuthManager.getBundle();
        if (bundle == null || bundle.enginePermit == null) {
            expire("auth bundle missing", false);
            return;
        }
        if (!AnalysisAuthManager.canUseEngine(appContext)) {
            expire("permit expired before renew", false);
            return;
        }
        AnalysisAuthModels.RenewRequest request = new AnalysisAuthModels.RenewRequest();
        request.sessionId = bundle.sessionId;
        request.currentPermitExp = bundle.enginePermit != null && bundle.enginePermit.payload != null
                ? bundle.enginePermit.payload.exp
                : bundle.expiresAt;
        request.permitVersion = bundle.enginePermit != null && bundle.enginePermit.payload != null
                ? bundle.enginePermit.payload.permitVersion
                : "1";
        request.enginePermit = bundle.enginePermit;
        Log.i(TAG, "renew engine auth sessionId=" + bundle.sessionId + " exp=" + bundle.expiresAt);
        try {
            renewDisposable = NetworkManager.getApiService().renewAnalysis(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRenewSuccess, throwable -> {
                        Log.w(TAG, "renew failed: " + throwable.getMessage());
                        expire("renew request failed", isLoginExpiredThrowable(throwable));
                    });
        } catch (Throwable t) {
            Log.w(TAG, "renew invoke failed", t);
            expire("renew invoke failed", isLoginExpiredThrowable(t));
        }
    }

    private void onRenewSuccess(BaseResponse<AnalysisAuthModels.BundleData> response) {
        if (!started) return;
        if (response == null || !response.isSuccess() || response.getData() == null) {
            expire(response == null ? "renew response empty" : response.getMessage(), isLoginExpiredResponse(response));
            return;
        }
        AnalysisAuthManager.InstallResult installResult = AnalysisAuthManager.installBundle(appContext, response.getData());
        if (!installResult.success) {
            expire(installResult.message, false);
            return;
        }
        Log.i(TAG, "renew engine auth success sessionId=" + response.getData().sessionId);
        schedule();
    }

    private boolean isLoginExpiredResponse(BaseResponse<?> response) {
        if (response == null) return false;
        if (response.getCode() == 401) return true;
        return "Unauthorized".equalsIgnoreCase(response.getMessage());
    }

    private boolean isLoginExpiredThrowable(Throwable throwable) {
        if (throwable instanceof HttpException) {
            return ((HttpException) throwable).code() == 401;
        }
        String message = throwable == null ? "" : String.valueOf(throwable.getMessage());
        return message.contains("401") || message.toLowerCase().contains("unauthorized");
    }

    private void expire(String reason, boolean loginExpired) {
        stop();
        AnalysisAuthManager.clear();
        if (callback != null) {
            callback.onAuthExpired(reason == null ? "auth expired" : reason, loginExpired);
        }
    }
}
