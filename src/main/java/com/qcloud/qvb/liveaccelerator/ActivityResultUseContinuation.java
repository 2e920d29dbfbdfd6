package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for ActivityResultLifecycle.use.
 */
@n2.f_2(
  c = "com.qcloud.qvb.liveaccelerator.common.ActivityResultLifecycle",
  f = "ActivityResultLifecycle.kt",
  l = {    29,    31,    31  },
  m = "use")
public final class ActivityResultUseContinuation<T> extends n2.d_2 {

  // The lifecycle instance whose use call this state belongs to.
  public final ActivityResultLifecycle lifecycleHost;

  public Object ownerResult;
  public Object supervisorResult;

  public int label;

  public ActivityResultUseContinuation(
      ActivityResultLifecycle lifecycleHost,
      l2.d_2 completion) {
    super(completion);
    this.lifecycleHost = lifecycleHost;
  }

  // Stores the result, then re-enters use with a null first argument. The call resumes from the
  // saved state here, so that argument is not read again.
  @Override
  public final Object invokeSuspend(Object result) {
    supervisorResult = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return lifecycleHost.use(null, this);
  }
}
