/*
 * Holds the suspended state of LifecycleHost.launchWithLifecycle: the host it runs on, two values
 * kept across suspension and a label for the resume point. invokeSuspend stores the incoming
 * result, flags the label and re-enters launchWithLifecycle with itself and a null first argument.
 */
package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for LifecycleHost.launchWithLifecycle.
 */
@kotlin.coroutines.jvm.internal.DebugMetadata(
  c = "com.qcloud.qvb.liveaccelerator.common.ActivityResultLifecycle",
  f = "ActivityResultLifecycle.kt",
  l = {    29,    31,    31  },
  m = "use")
public final class ActivityResultUseContinuation<T> extends kotlin.coroutines.jvm.internal.ContinuationImpl {

  public final LifecycleHost lifecycleHost;

  // Values saved across a suspension point.
  public Object ownerResult;
  public Object supervisorResult;

  public int label;

  public ActivityResultUseContinuation(
      LifecycleHost lifecycleHost,
      kotlin.coroutines.Continuation completion) {
    super(completion);
    this.lifecycleHost = lifecycleHost;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    supervisorResult = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return lifecycleHost.launchWithLifecycle(null, this);
  }
}
