/*
 * Static helpers that reach newer platform APIs. They give ordinals of the ICU DateFormat
 * hour-cycle constants, build a PackageInfoFlags from a fixed flag value, and cast an object to
 * OnBackInvokedCallback. They also register back callbacks on an OnBackInvokedDispatcher at two
 * different priorities.
 */
package androidx.activity;

import android.content.pm.PackageManager;
import android.icu.text.DateFormat;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.b_2;

public abstract class e_2 {

  public static int A() {
    return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
  }

  public static int C() {
    return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
  }

  public static int a() {
    return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
  }

  public static PackageManager.PackageInfoFlags f() {
    return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
  }

  public static OnBackInvokedCallback k(
      Object object) {
    // The cast throws ClassCastException if the object does not implement OnBackInvokedCallback.
    return (OnBackInvokedCallback)(object);
  }

  public static void z(
      OnBackInvokedDispatcher onBackInvokedDispatcher,
      OnBackInvokedCallback onBackInvokedCallback) {
    // Priority 0 is the dispatcher's default priority for back callbacks.
    onBackInvokedDispatcher
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
  }

  public static void v(
      OnBackInvokedDispatcher onBackInvokedDispatcher,
      b_2 callback) {
    // The dispatcher calls higher priorities first, so this callback is offered back events before
    // those registered at priority 0.
    onBackInvokedDispatcher
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
  }

  public static int x() {
    return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
  }
}
