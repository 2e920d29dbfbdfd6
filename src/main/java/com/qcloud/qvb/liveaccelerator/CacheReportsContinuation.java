/*
 * Holds the suspended state of TunService.cacheReports: the service, the report list, a Mutex and
 * the result saved across suspension, plus the resume label. invokeSuspend stores the result, sets
 * the label's sign bit and re-enters cacheReports with a null argument and itself.
 */
package com.qcloud.qvb.liveaccelerator;

import java.util.List;

/**
 * Continuation state for TunService.cacheReports.
 */
@kotlin.coroutines.jvm.internal.DebugMetadata(
  c = "com.qcloud.qvb.liveaccelerator.TunService",
  f = "TunService.kt",
  l = {  382  },
  m = "cacheReports")
public final class CacheReportsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

  public final TunService tunService;

  public TunService cacheReports;
  public List reports;
  public kotlinx.coroutines.sync.Mutex batch;
  public Object result;

  public int label;

  public CacheReportsContinuation(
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

    return tunService.cacheReports(
        null,
        this
    );
  }
}
