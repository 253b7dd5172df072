/*
 * Packs four deferred actions into one Runnable keyed by the index c. Index 0 drains a
 * ReportFullyDrawnExecutorApi16Impl's pending task, 1 invalidates an activity's menu, and 2 calls
 * ComponentDialog.a on a dialog. Any other index fires a FullyDrawnReporter.
 */
package androidx.activity;

/** Runnable whose action is selected by the index passed at construction. */
public final class d_2
    implements Runnable {

  public final int c;

  public final Object d;

  public d_2(Object object, int i) {
    this.c = i;
    this.d = object;
  }

  @Override
  public final void run() {
    switch (c) {
      case 0:
        {
          ComponentActivity.ReportFullyDrawnExecutorApi16Impl executor =
              (ComponentActivity.ReportFullyDrawnExecutorApi16Impl) d;
          Runnable pending = executor.d;
          if (pending != null) {
            pending.run();
            // The slot is cleared after running, so a second run of this runnable finds nothing
            // and does nothing.
            executor.d = null;
          }
          return;
        }
      case 1:
        {
          ((ComponentActivity)d)
              .invalidateMenu();
          return;
        }
      case 2:
        {
          ComponentDialog.a((ComponentDialog)d);
          return;
        }
      default:
      {
        FullyDrawnReporter fullyDrawnReporter =
            (FullyDrawnReporter) d;
        // Under the reporter's lock object, the callback b and a() run only while the d flag is
        // unset, so concurrent runs cannot both see it unset.
        synchronized (fullyDrawnReporter
                .c) {
          if (!fullyDrawnReporter
              .d) {
            fullyDrawnReporter
                .b.invoke();
            fullyDrawnReporter.a();
          }
        }
        return;
      }
    }
  }
}
