package app.appkey;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Unbounded lock-free pool of OnGetAppKeyCallback objects; obtain reuses one or makes a new one,
 * and recycle adds it back without any checks, so callers reset it first.
 */
public abstract class CallbackPool {
   private static final Queue<OnGetAppKeyCallback> pool = new ConcurrentLinkedQueue();

   public static OnGetAppKeyCallback obtain() {
      OnGetAppKeyCallback callback = (OnGetAppKeyCallback)pool.poll();
      return callback == null ? new OnGetAppKeyCallback() : callback;
   }

   public static void recycle(OnGetAppKeyCallback callback) {
      pool.offer(callback);
   }
}
