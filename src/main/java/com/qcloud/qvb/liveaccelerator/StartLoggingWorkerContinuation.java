/*
 * Holds the suspended state of a TunService coroutine: the service, the last result and the resume
 * label. invokeSuspend records the result, sets the label's sign bit and resumes by calling
 * TunService.logTrafficLoop with itself.
 */
package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for TunService.startLoggingWorker.
 */
@kotlin.coroutines.jvm.internal.DebugMetadata(
        c = "com.qcloud.qvb.liveaccelerator.TunService",
        f = "TunService.kt",
        l = {    251,    254  },
        m = "startLoggingWorker")
public final class StartLoggingWorkerContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

  public final TunService tunService;

  public TunService startLoggingWorker;
  public Object result;

  public int label;

  public StartLoggingWorkerContinuation(
          TunService tunService,
          kotlin.coroutines.Continuation completion) {
    super(completion);
    this.tunService = tunService;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return tunService.logTrafficLoop(this);
  }
}
