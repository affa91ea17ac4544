/*
 * Abstract Android service that owns a worker thread pool, hands out one lazily built binder, and
 * turns each start intent into an integer command for the subclass. onCreate builds the pool
 * before any bind, so createBind receives a live pool, and onDestroy shuts it down. Start requests
 * carry their command under BelletecService._CMD, which onStartCommand reads and passes to
 * onCommand. The callback helpers forward to the shared agent in the same way as BaseBinder's.
 */
package belletec.frame.service;

import android.app.Service;
import android.content.Intent;
import android.os.Message;

import belletec.frame.log.D;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclass this, return the binder from createBind and handle start commands in onCommand.
 *
 * 例如使用步骤：
 *
 * ①首先写一个服务类，集成本类
 * 写完整的Binder实现类集成于BaseBinder （所有对外功能写在此类） ,然后可以在    createBind(ExecutorService threadPool, Intent intent)   中生成binder
 * 写完整的命令类，用于根据命令来执行业务层数据和功能，当然用户要设置run方法，用于继承这个类的方法执行。
 *
 * ②在后 ，在清单表中加入该类服务名称，也可直接在程序中通过设置包名地址来调用，但前提需要在清单表中注册
 * 最后通过 BelletecService 的 init、startService、register 等静态方法来调用
 */
public abstract class BaseService<T extends BaseBinder> extends Service {

    protected static final String TAG = BelletecService.TAG;
    public ExecutorService threadPool = null;

    protected T binder = null;

    /**
     * 创建一个绑定类
     * 也可以在其中创建一个写完整的功能类的binder
     */
    protected abstract T createBind(ExecutorService threadPool, Intent intent);


    /**
     * 命令类
     * 只能接受int
     */
    protected abstract void onCommand(int cmd, Intent intent);


	/* Service 生命周期 以及线程池处理 */

    @Override
    public void onCreate() {
        super.onCreate();
        D.i(TAG, "onCreate");
        createThreadPool();
    }

    /**
     * 创建线程池
     * 也可重写此方法
     */
    protected void createThreadPool() {
        // A pool is built only if none exists, so a subclass may assign its own first; the size is
        // cores times ThreadPool_Size, e.g. 4 cores gives 12 threads.
        if (threadPool == null) {
            // 根据手机CPU核心数进行创建处理线程数
            int cpuNums = Runtime.getRuntime().availableProcessors();
            // 创建线程池
            threadPool = Executors.newFixedThreadPool(cpuNums * BelletecService.ThreadPool_Size);
        }
    }

    /**
     * 需要返回一个能对外的binder服务
     */
    @Override
    public T onBind(Intent intent) {
        // The binder is created on the first bind only and reused afterwards, so createBind only
        // ever sees the intent of that first bind request.
        if (binder == null) {
            binder = createBind(threadPool, intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // A start intent without the command extra yields -1, which onCommand still
                // receives.
                int cmd = intent.getIntExtra(BelletecService._CMD, -1);
                D.i(TAG, "onCommand : " + cmd);
                onCommand(cmd, intent);
            } catch (Exception e) {
                e.printStackTrace();
                D.e(TAG, "onStartCommand Exception : ", e);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownThreadPool();
    }

    /**
     * 注销线程池
     */
    protected void shutdownThreadPool() {
        if (threadPool != null)
            threadPool.shutdown();
    }

	/* 消息发送 */

    /**
     * 直接创建一个只带有what的message实体
     * 用于发送回调
     */
    public Message createMessage(Enum<?> what) {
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
        BelletecServiceAgent.Agent()
                .doCallback(msg);
    }

    public void doCallbackEmpty(Enum<?> what) {
        doCallbackEmpty(what.ordinal());
    }

    public void doCallbackEmpty(int what) {
        BelletecServiceAgent.Agent()
                .doCallbackEmpty(what);
    }

}
