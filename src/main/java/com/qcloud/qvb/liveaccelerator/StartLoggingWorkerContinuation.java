package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for TunService.startLoggingWorker.
 */
@n2.f_2(
        c = "com.qcloud.qvb.liveaccelerator.TunService",
        f = "TunService.kt",
        l = {    251,    254  },
        m = "startLoggingWorker")
public final class StartLoggingWorkerContinuation extends n2.d_2 {

  // The service whose suspended logging call this state resumes.
  public final TunService tunService;

  public TunService startLoggingWorker;
  public Object result;

  public int label;

  public StartLoggingWorkerContinuation(
          TunService tunService,
          l2.d_2 completion) {
    super(completion);
    this.tunService = tunService;
  }

  // Records the result and re-enters logTrafficLoop, passing this object as its saved state.
  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return TunService.logTrafficLoop(tunService, this);
  }
}
