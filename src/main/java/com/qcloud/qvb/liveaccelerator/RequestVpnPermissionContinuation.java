package com.qcloud.qvb.liveaccelerator;

/**
 * Continuation state for VPNPermissionActivity.requestVpnPermission.
 */
@n2.f_2(
  c = "com.qcloud.qvb.liveaccelerator.VPNPermissionActivity",
  f = "VPNPermissionActivity.kt",
  l = {  56  },
  m = "requestVpnPermission")
public final class RequestVpnPermissionContinuation extends n2.d_2 {

  // The activity whose requestVpnPermission call this state resumes.
  public final VPNPermissionActivity activity;

  public VPNPermissionActivity vpnActivity;
  public Object result;

  public int label;

  public RequestVpnPermissionContinuation(
      VPNPermissionActivity activity,
      l2.d_2 completion) {
    super(completion);
    this.activity = activity;
  }

  // Stores the result and re-enters requestVpnPermission, passing this object so it continues
  // where it suspended.
  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sign bit marks this call as a resumption.
    label |= Integer.MIN_VALUE;

    return VPNPermissionActivity.requestVpnPermission(activity, this);
  }
}
