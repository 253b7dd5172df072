/*
 * A disposable handle whose c() undoes a registration chosen by the index. Index 0 detaches a
 * listener from the shared per-path MulticastFileObserver. Any other index removes a pending block
 * through the dispatcher's f.removeCallbacks.
 */
package androidx.datastore.core;

import k7.b2_2;
import k7.m0_2;

import l7.c_2;

import y6.l;

/** Disposable handle whose release action is selected by the index passed at construction. */
public final class a_2
    implements m0_2 {

  public final int c;

  public final
      Object d;

  public final Object e;

  public a_2(int i, Object object,
             Object object2) {
    this.c = i;
    this.d = object;
    this.e = object2;
  }

  @Override
  public final void c() {
    switch (this.c) {
      case 0:
        String path = (String)this.d;
        l listener = (l)this.e;
        // The static lock b guards the map c of observers keyed by path, so the removal and the
        // emptiness check see a consistent set.
        synchronized (
            MulticastFileObserver.b) {
          MulticastFileObserver
              multicastFileObserver =
                  (MulticastFileObserver)
                      MulticastFileObserver.c.get(
                          path);
          // A path with no observer, for example one already released, makes the call a no-op.
          if (multicastFileObserver != null) {
            multicastFileObserver.a.remove(
                listener);
            // Stop watching once the last listener for this path is gone.
            if (multicastFileObserver.a.isEmpty()) {
              MulticastFileObserver.c.remove(
                  path);
              multicastFileObserver
                  .stopWatching();
            }
          }
          // The break leaves the switch, so case 0 never falls into the default branch.
          break;
        }
      default:
        c_2 dispatcher =
            (c_2)this.d;
        b2_2 block = (b2_2)this.e;
        // The block is the removal key, so e must hold the same instance that was posted.
        dispatcher.f.removeCallbacks(
            block);
    }
  }
}
