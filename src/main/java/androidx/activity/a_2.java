/*
 * Adapts a ComponentActivity to a no-argument function: invoking it calls reportFullyDrawn on that
 * activity and returns null.
 */
package androidx.activity;

public final class a_2
    implements y6.a_2 {

  public final ComponentActivity c;

  public a_2(
      ComponentActivity componentActivity) {
    this.c = componentActivity;
  }

  @Override
  public final Object invoke() {
    int i = ComponentActivity.c;
    this.c.reportFullyDrawn();
    return null;
  }
}
