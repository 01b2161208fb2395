/*
 * Queues statistics calls onto one background thread. Callers post messages to a handler bound to
 * that thread's looper, and the handler passes each message's bundle values to the matching
 * MiStatStub method. The single instance is created on the first getInstance, and its constructor
 * starts the thread, so the handler exists before any caller can post. Outside the China region,
 * both posting methods return without sending anything.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class MiStatTracker extends HandlerThread {
    private Handler handler;

    public static MiStatTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The delayed code is routed to recordAmount, not recordCount. For example, ("cat", "key", 5)
     * reaches MiStatStub.recordAmount("cat", "key", 5) three seconds later.
     */
    public void recordCountDelayed(String category, String key, int count) {
        if (MiStatStub.IS_CHINA_REGION) {
            Message msg = Message.obtain();
            msg.what = MESSAGE_COUNT_DELAYED;
            Bundle data = new Bundle();
            data.putString(EXTRA_CATEGORY, category);
            data.putString(EXTRA_KEY, key);
            data.putInt(EXTRA_VALUE, count);
            msg.setData(data);
            this.handler.sendMessageDelayed(msg, 3000L);
        }
    }

    public void initContext(Context context) {
        if (MiStatStub.IS_CHINA_REGION) {
            Message msg = Message.obtain();
            // The application context is sent, so the queued message holds no reference to a
            // shorter-lived component.
            msg.obj = context.getApplicationContext();
            msg.what = MESSAGE_INIT;
            this.handler.sendMessage(msg);
        }
    }

    private MiStatTracker() {
        super("MiStatHandlerThread", 1);
        start();
    }

    @Override
    public void start() {
        // getLooper waits until the new thread has prepared its looper, so this must come after
        // super.start.
        super.start();
        this.handler = new MessageHandler(getLooper());
    }

    // Lazily created singleton instance
    private abstract static class InstanceHolder {
        private static final MiStatTracker INSTANCE = new MiStatTracker();
    }

    private static class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // getData returns an empty bundle for messages that carry none, such as the init
            // message, so this read works for every code.
            Bundle data = msg.getData();
            switch (msg.what) {
                case MESSAGE_INIT:
                    MiStatStub.init((Context) msg.obj);
                    break;
                case MESSAGE_COUNT:
                    MiStatStub.recordCount(data.getString(EXTRA_CATEGORY),
                            data.getString(EXTRA_KEY),
                            data.getInt(EXTRA_VALUE));
                    break;
                case MESSAGE_KEY:
                    MiStatStub.recordKey(data.getString(EXTRA_CATEGORY),
                            data.getString(EXTRA_KEY));
                    break;
                case MESSAGE_TIME:
                    MiStatStub.recordTime(data.getString(EXTRA_CATEGORY),
                            data.getString(EXTRA_KEY),
                            data.getLong(EXTRA_VALUE));
                    break;
                case MESSAGE_COUNT_DELAYED:
                    MiStatStub.recordAmount(data.getString(EXTRA_CATEGORY),
                            data.getString(EXTRA_KEY),
                            data.getInt(EXTRA_VALUE));
                    break;
                case MESSAGE_EVENT:
                    MiStatStub.recordEvent(data.getString(EXTRA_CATEGORY),
                            data.getString(EXTRA_EVENT),
                            data.getString(EXTRA_KEY),
                            data.getString(EXTRA_VALUE));
                    break;
            }
        }
    }

    /**
     * Each code must stay distinct, because handleMessage dispatches on them and ignores any code
     * it does not list.
     */
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_COUNT = 2;
    private static final int MESSAGE_KEY = 1;
    private static final int MESSAGE_TIME = 5;
    private static final int MESSAGE_COUNT_DELAYED = 6;
    private static final int MESSAGE_EVENT = 7;

    // Bundle Extra Keys
    private static final String EXTRA_CATEGORY = "extra_category";
    private static final String EXTRA_KEY = "extra_key";
    private static final String EXTRA_VALUE = "extra_value";
    private static final String EXTRA_EVENT = "extra_event";
}
