package com.qcloud.qvb.liveaccelerator;

public final class R {

  private R() {}

  public static final class id {

    private id() {}

    public static int vp_status = 2131230952;
  }

  public static final class style {

    private style() {}

    public static int Theme_Transparent = 2131624242;
  }
}
