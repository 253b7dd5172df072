package androidx.cardview;

public final class R {

  public static final class attr {
  }

  public static final class color {
  }

  public static final class dimen {
  }

  public static final class style {
  }

  public static final class styleable {
    public static final int[] a = {16843071, 16843072, 2130903115, 2130903116, 2130903117, 2130903118, 2130903119, 2130903120, 2130903166, 2130903167, 2130903168, 2130903169, 2130903170};
  }
}
