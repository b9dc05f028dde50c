/*
 * Bundles a NewFloatingWindowService$4 instance with a CalcGameData, a
 * CaptureCoordinateOwner.Snapshot and five longs, so they can be posted wherever a Runnable is
 * accepted. run forwards them unchanged, in constructor order, to that instance's
 * _lambda$onSuccess$0$com_example_qnjisuanqi_NewFloatingWindowService$4 method.
 */
package com.example.qnjisuanqi;

import com.example.qnjisuanqi.beans.CalcGameData;
import com.norbeza.runtime.CaptureCoordinateOwner;

public final class NewFloatingWindowService$4$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ NewFloatingWindowService$4 f$0;
    public final /* synthetic */ CalcGameData f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ CaptureCoordinateOwner.Snapshot f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ long f$7;

    public /* synthetic */ NewFloatingWindowService$4$$ExternalSyntheticLambda0(NewFloatingWindowService$4 anonymousClass4, CalcGameData calcGameData, long j, CaptureCoordinateOwner.Snapshot snapshot, long j2, long j3, long j4, long j5) {
        this.f$0 = anonymousClass4;
        this.f$1 = calcGameData;
        this.f$2 = j;
        this.f$3 = snapshot;
        this.f$4 = j2;
        this.f$5 = j3;
        this.f$6 = j4;
        this.f$7 = j5;
    }

    @Override
    public final void run() {
        // The positions must match the target's parameters: j goes second and the snapshot third,
        // then j2 to j5. The four trailing longs share one type, so a swap would not be caught.
        this.f$0._lambda$onSuccess$0$com_example_qnjisuanqi_NewFloatingWindowService$4(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
