package com.qcloud.qvb.liveaccelerator;

/**
 * Suspending block that tears down the lifecycle host when it runs. It never suspends itself and
 * always returns the unit value.
 */
@n2.f_2(
  c = "com.qcloud.qvb.liveaccelerator.common.ActivityResultLifecycle$use$3",
  f = "ActivityResultLifecycle.kt",
  l = {  },
  m = "invokeSuspend"  )
public final class ActivityResultUseLambda extends n2.l_2 implements u2.p_2 {

  public final ActivityResultLifecycle lifecycleHost;

  public ActivityResultUseLambda(ActivityResultLifecycle lifecycleHost, l2.d_2 completion) {
    super(2, completion);
    this.lifecycleHost = lifecycleHost;
  }

  // Each run gets a fresh instance bound to the same host, so no state carries over between
  // invocations.
  @Override
  public final l2.d_2 create(Object value, l2.d_2 completion) {
    return new ActivityResultUseLambda(lifecycleHost, completion);
  }

  @Override
  public final Object invoke(Object scope, Object completion) {
    return ((ActivityResultUseLambda) create(scope, (l2.d_2) completion)).invokeSuspend(h2.y_2.a);
  }

  // Any failure stored in result is rethrown before destroy runs.
  @Override
  public final Object invokeSuspend(Object result) {
    m2.c_2.e();
    h2.o_2.b(result);
    ActivityResultLifecycle.destroy(lifecycleHost);
    return h2.y_2.a;
  }
}
