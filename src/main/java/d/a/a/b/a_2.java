package d.a.a.b;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.reactivex.Scheduler;

import java.util.Objects;
import java.util.concurrent.Callable;

/** Android-specific Schedulers. */
public final class a_2 {
  /** A {@link Scheduler} which executes actions on the Android main thread. */
  private static final Scheduler a = d.a.a.a.a_2.d(new Callable<Scheduler>() {
      @Override public Scheduler call() throws Exception {
        return b_2.a;
      }
    });

  /** A {@link Scheduler} which executes actions on {@code looper}. */
  public static Scheduler a(Looper looper) {
    return b(looper, false);
  }

  @SuppressLint("NewApi") // Async will only be true when the API is available to call.
  public static Scheduler b(Looper looper, boolean async) {
    // A null looper fails at once with the message "looper == null".
    Objects.requireNonNull(looper, "looper == null");
    // Below API 16, asynchronous messages are never used, so the flag is forced off.
    if (Build.VERSION.SDK_INT < 16) {
      async = false;
    } else if (async && Build.VERSION.SDK_INT < 22) {
      // Confirm that the method is available on this API level.
      Message message = Message.obtain();
      try {
        message.setAsynchronous(true);
      } catch (NoSuchMethodError e) {
        async = false;
      }
      // The probe message goes back to the pool whether or not setAsynchronous worked.
      message.recycle();
    }
    return new d.a.a.b.b_2(new Handler(looper), async);
  }

  private static final class b_2 {
    /**
     * The main-thread scheduler is built only when this holder class is first loaded, and it never
     * marks messages asynchronous.
     */
    static final Scheduler a = new d.a.a.b.b_2(new Handler(Looper.getMainLooper()), false);
  }

}
