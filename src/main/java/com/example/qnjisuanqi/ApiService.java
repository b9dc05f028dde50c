/*
 * Declares the Retrofit endpoints the app posts to. Each method sends its request object as the
 * body and returns an RxJava Observable of BaseResponse, so the call runs when subscribed.
 */
package com.example.qnjisuanqi;

import com.example.qnjisuanqi.auth.AnalysisAuthModels;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("order/reported")
    Observable<BaseResponse<Object>> reported(@Body ReportOrders request);

    /**
     * Opening and renewing both return BundleData, so callers can handle either result the same
     * way.
     */
    @POST("user/analysis/auth")
    Observable<BaseResponse<AnalysisAuthModels.BundleData>> openAnalysisAuth(
            @Body AnalysisAuthModels.OpenRequest request
    );

    @POST("user/analysis/renew")
    Observable<BaseResponse<AnalysisAuthModels.BundleData>> renewAnalysis(
            @Body AnalysisAuthModels.RenewRequest request
    );

    @POST("gamerecord/record")
    Observable<BaseResponse<Object>> gameRecord(@Body GameRecordRequest request);

}
