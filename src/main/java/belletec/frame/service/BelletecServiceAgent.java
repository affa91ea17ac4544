/*
 * Process-wide singleton that relays callback messages from any thread to listeners on the main
 * thread. Messages are posted to a Handler bound to the main Looper; handleMessage then takes from
 * the ACallbackList the listeners whose ACallbackIndex ordinal equals the message's what and calls
 * each one. BaseBinder, BaseService, BaseServiceConnection and BelletecService all reach it
 * through Agent().
 */
package belletec.frame.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import belletec.frame.log.D;
import belletec.frame.service.callback.ACallback;
import belletec.frame.service.callback.ACallbackList;

public class BelletecServiceAgent {

    public static final String TAG = BelletecService.TAG;

    private static volatile BelletecServiceAgent agent = null;

    public static BelletecServiceAgent Agent() {
        // Double-checked lazy init; the field is volatile, so the agent is seen fully built.
        if (agent == null)
            synchronized (BelletecServiceAgent.class) {
                if (agent == null)
                    agent = new BelletecServiceAgent();
            }
        return agent;

    }

    private ACallbackList<ACallback> mCallbacks = null;
    private Handler handler = null;


    public BelletecServiceAgent() {
        D.i(TAG, "BelletecServiceAgent create");
        if (mCallbacks == null)
            mCallbacks = new ACallbackList<>();

        //消息处理器
        if (handler == null) {
            // 创建新的handler，表示主线程执行
            Looper looper = Looper.getMainLooper();
            // Because the handler uses the main looper, every doACallback runs on the UI thread,
            // whatever thread posted the message.
            handler = new Handler(looper) {

                @Override
                public void handleMessage(Message msg) {
                    handleCallback(msg);
                }
            };
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void register(ACallback iCallback) {
        D.i(TAG, "register : " + iCallback.ACallbackIndex());
        mCallbacks.register(iCallback);
    }

    public void unregister(ACallback iCallback) {
        D.i(TAG, "unregister : " + iCallback.ACallbackIndex());
        mCallbacks.unregister(iCallback);
    }

    /**
     * 直接创建一个只带有what的message实体
     * 用于发送回调
     */
    public Message createMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        return msg;
    }

    /***
     * 带回调的发送消息
     * <p/>
     * 带有回调，最后还是发往主线程来执行
     * 这样在UI界面就可以直接操控ui变量了
     */
    public void doCallback(Message msg) {
        handler.sendMessage(msg);
    }

    public void doCallbackEmpty(int what) {
        handler.sendEmptyMessage(what);
    }


    private void handleCallback(Message msg) {
        // The count is the number of matching listeners, or -1 when a snapshot for this what is
        // still held, in which case the loop runs no callback.
        int count = mCallbacks.beginBroadcast(msg.what);
        D.d(TAG, "handleCallback : " + msg.what + "   callback size : " + count);
        while (count > 0) {
            // Indices run from last to first, so with three matching listeners the order is 2, 1,
            // 0, the reverse of registration.
            --count;
            ACallback callback = mCallbacks.getBroadcastItem(msg.what, count);
            callback.doACallback(msg);
        }
        mCallbacks.finishBroadcast(msg.what);
    }

    public void clear() {
        D.i(TAG, "clear");
        mCallbacks.clear();
    }
}
