/*
 * Context-available listener that runs the static ComponentActivity.a hook on the activity
 * captured at construction, not on the activity passed to the callback.
 */
package androidx.activity;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class c_2
    implements OnContextAvailableListener {

  public final ComponentActivity a;

  public c_2(
      ComponentActivity componentActivity) {
    this.a = componentActivity;
  }

  @Override
  public final void a(
      ComponentActivity activity) {
    ComponentActivity.a(this.a);
  }
}
