package d.a.a.b;

import android.os.Handler;
import android.os.Message;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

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

  /** Each task is posted to the handler with the worker as its token, so dispose drops every pending one. */
  @Override
  public Worker createWorker() {
    return new Worker() {
      private volatile boolean disposed;

      @Override
      public Disposable schedule(final Runnable run, long delay, TimeUnit unit) {
        if (disposed) {
          return Disposables.disposed();
        }
        final Object token = this;
        Message message = Message.obtain(a, run);
        message.obj = token;
        if (b) {
          message.setAsynchronous(true);
        }
        a.sendMessageDelayed(message, unit.toMillis(delay));
        // A dispose that came while the task was being posted removes it again.
        if (disposed) {
          a.removeCallbacks(run, token);
          return Disposables.disposed();
        }
        return Disposables.fromRunnable(new Runnable() {
          @Override public void run() {
            a.removeCallbacks(run, token);
          }
        });
      }

      @Override
      public void dispose() {
        disposed = true;
        a.removeCallbacksAndMessages(this);
      }

      @Override
      public boolean isDisposed() {
        return disposed;
      }
    };
  }

}
