package ixritra.ai.jsonbuilder;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 0x7f130056;
    private string() {}
  }
}
