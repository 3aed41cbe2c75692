package app.renrozo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f070090;
    public static int ic_learn = 0x7f070091;
    public static int ic_progress = 0x7f070099;
    public static int ic_settings = 0x7f07009b;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f000b;
    public static int BaseAppTheme = 0x7f0f0120;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f110000;

    private xml() {}
  }
}
