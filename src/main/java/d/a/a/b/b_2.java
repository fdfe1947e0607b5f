package d.a.a.b;

import android.os.Handler;

import io.reactivex.Scheduler;

/**
 * Holds the Handler that runs work and the asynchronous-message flag, both fixed at construction.
 */
final class b_2 extends Scheduler {
  private final Handler a;
  private final boolean b;

  b_2(Handler handler, boolean async) {
    this.a = handler;
    this.b = async;
  }

}
