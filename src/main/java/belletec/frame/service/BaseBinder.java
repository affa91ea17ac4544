/*
 * Base for service binders: it keeps the thread pool handed over by the service and forwards
 * message creation and callback sending to the shared BelletecServiceAgent, whose handler delivers
 * them on the main thread.
 */
package belletec.frame.service;

import android.os.Binder;
import android.os.Message;

import java.util.concurrent.ExecutorService;

public class BaseBinder extends Binder {

    protected static final String TAG = BelletecService.TAG;

    public ExecutorService threadPool = null;


    public BaseBinder(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }


    /**
     * 直接创建一个只带有what的message实体
     * 用于发送回调
     */
    public Message createMessage(Enum<?> what) {
        // The enum's ordinal becomes the what code, so reordering enum constants changes which
        // callbacks match.
        return createMessage(what.ordinal());
    }

    public Message createMessage(int what) {
        return BelletecServiceAgent.Agent()
                .createMessage(what);
    }


    /***
     * 带回调的发送消息
     * <p/>
     * 带有回调，最后还是发往主线程来执行
     * 这样在UI界面就可以直接操控ui变量了
     */
    public void doCallback(Message msg) {
        BelletecServiceAgent.Agent().doCallback(msg);
    }

    public void doCallbackEmpty(Enum<?> what) {
        doCallbackEmpty(what.ordinal());
    }

    public void doCallbackEmpty(int what) {
        BelletecServiceAgent.Agent()
                .doCallbackEmpty(what);
    }

}
