package com.cyratro.inpatient.demo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app = 2131165292;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131558405;

    private style() {}
  }
}
