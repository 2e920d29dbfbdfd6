/*
 * A two-argument suspend lambda that destroys the held LifecycleHost and finishes with Unit.
 * create makes a copy bound to a new completion. invoke builds that copy and runs its body at
 * once. invokeSuspend rethrows a failed result before it calls LifecycleHost.destroy.
 */
package com.qcloud.qvb.liveaccelerator;

@kotlin.coroutines.jvm.internal.DebugMetadata(
  c = "com.qcloud.qvb.liveaccelerator.common.ActivityResultLifecycle$use$3",
  f = "ActivityResultLifecycle.kt",
  l = {  },
  m = "invokeSuspend"  )
public final class ActivityResultUseLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {

  public final LifecycleHost lifecycleHost;

  public ActivityResultUseLambda(LifecycleHost lifecycleHost, kotlin.coroutines.Continuation completion) {
    // Arity 2 matches the Function2 interface it implements.
    super(2, completion);
    this.lifecycleHost = lifecycleHost;
  }

  @Override
  public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
    return new ActivityResultUseLambda(lifecycleHost, completion);
  }

  @Override
  public final Object invoke(Object scope, Object completion) {
    return ((ActivityResultUseLambda) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
    // A failed result is rethrown here, so destroy runs only after a successful resume.
    kotlin.ResultKt.throwOnFailure(result);
    LifecycleHost.destroy(lifecycleHost);
    return kotlin.Unit.INSTANCE;
  }
}
