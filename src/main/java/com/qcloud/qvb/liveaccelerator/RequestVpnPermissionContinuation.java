/*
 * Holds the suspended state of VPNPermissionActivity.requestVpnPermission: the activity, a saved
 * activity reference, the last result and the resume label. invokeSuspend records the result, sets
 * the label's sign bit and calls requestVpnPermission again, passing the activity and itself.
 */
package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for VPNPermissionActivity.requestVpnPermission.
 */
@kotlin.coroutines.jvm.internal.DebugMetadata(
  c = "com.qcloud.qvb.liveaccelerator.VPNPermissionActivity",
  f = "VPNPermissionActivity.kt",
  l = {  56  },
  m = "requestVpnPermission")
public final class RequestVpnPermissionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

  public final VPNPermissionActivity activity;

  public VPNPermissionActivity vpnActivity;
  public Object result;

  public int label;

  public RequestVpnPermissionContinuation(
      VPNPermissionActivity activity,
      kotlin.coroutines.Continuation completion) {
    super(completion);
    this.activity = activity;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return activity.requestVpnPermission(activity, this);
  }
}
