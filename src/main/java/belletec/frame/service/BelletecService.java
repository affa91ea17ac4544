/*
 * Static entry point for starting, binding and stopping a BaseService subclass and for managing
 * callback listeners. init stores a default service class that every overload without an explicit
 * class uses, so it must be called first. The startService overloads end in the four-argument int
 * version, which sets the target class on the intent and stores the command under _CMD for
 * BaseService.onStartCommand to read. Listener calls forward to the shared BelletecServiceAgent.
 */
package belletec.frame.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import belletec.frame.log.D;
import belletec.frame.service.callback.ACallback;

public class BelletecService {

    public static final String TAG = BelletecService.class.getSimpleName();
    /**
     * Threads per CPU core in BaseService's default pool.
     */
    public static final int ThreadPool_Size = 3;

    /**
     * Intent extra key for the command code; BaseService reads it back with -1 as default.
     */
    protected static final String _CMD = "____CMD";
    private static Class<? extends BaseService<?>> serviceClass;


    /**
     * 初始化业务层Service
     */
    public static void init(Class<? extends BaseService<?>> serviceClass) {
        BelletecService.serviceClass = serviceClass;
    }

    /**
     * 注册监听器
     */
    public static void register(ACallback iCallback) {
        BelletecServiceAgent.Agent().register(iCallback);
    }

    /**
     * 解除注册监听器
     */
    public static void unregister(ACallback iCallback) {
        BelletecServiceAgent.Agent().unregister(iCallback);
    }

    /**
     * 清除所有注册监听
     */
    public static void clearRegister() {
        BelletecServiceAgent.Agent().clear();
    }


	/* Service 的自定义处理而非使用绑定机制处理 */

    /**
     * 开启服务
     *
     * @param cmd 执行命令
     */
    public static void startService(Context con, Enum<?> cmd) {
        // Enum commands are sent as their ordinal, so an enum constant at position 2 arrives in
        // onCommand as 2.
        startService(con, cmd, new Intent());
    }

    public static void startService(Context con, Class<? extends BaseService<?>> serviceClass, Enum<?> cmd) {
        startService(con, serviceClass, cmd, new Intent());
    }

    /**
     * 开启服务
     *
     * @param cmd 执行命令
     * @param b   携带参数
     */
    public static void startService(Context con, Enum<?> cmd, Bundle b) {
        startService(con, cmd.ordinal(), b);
    }

    public static void startService(Context con, Enum<?> cmd, Intent intent) {
        startService(con, serviceClass, cmd.ordinal(), intent);
    }

    public static void startService(Context con, Class<? extends BaseService<?>> serviceClass, Enum<?> cmd, Intent intent) {
        startService(con, serviceClass, cmd.ordinal(), intent);
    }

    /**
     * 开启服务
     *
     * @param cmd 执行命令
     */
    public static void startService(Context con, int cmd) {
        startService(con, cmd, new Intent());
    }

    public static void startService(Context con, Class<? extends BaseService<?>> serviceClass, int cmd) {
        startService(con, serviceClass, cmd, new Intent());
    }

    /**
     * 开启服务
     *
     * @param cmd 执行命令
     * @param b   携带参数
     */
    public static void startService(Context con, int cmd, Bundle b) {
        // The bundle is copied into a fresh intent as extras, next to the command extra added
        // later.
        Intent i = new Intent();
        i.putExtras(b);
        startService(con, cmd, i);
    }

    public static void startService(Context con, int cmd, Intent i) {
        startService(con, serviceClass, cmd, i);
    }


    public static void startService(Context con, Class<? extends BaseService<?>> serviceClass, int cmd, Intent i) {
        D.i(TAG, "startService : " + con.getClass().getSimpleName() + " >>> " + cmd);
        // The caller's intent is modified in place: its component is replaced and the command
        // extra overwrites any earlier value under _CMD.
        i.setClass(con, serviceClass);
        i.putExtra(_CMD, cmd);
        con.startService(i);
    }

    /**
     * 绑定服务并创建逻辑事务处理
     *
     * @param con 上下文对象
     */
    public static <T extends BaseServiceConnection<?>> void bindDatabaseService(Context con, T dbserconn) {
        bindDatabaseService(con, serviceClass, dbserconn);
    }

    /**
     * 绑定服务并创建逻辑事务处理
     *
     * @param con 上下文对象
     */
    public static <T extends BaseServiceConnection<?>> void bindDatabaseService(Context con, Class<? extends BaseService<?>> serviceClass, T dbserconn) {
        D.i(TAG, "bindDatabaseService : " + con.getClass().getSimpleName());
        // BIND_AUTO_CREATE creates the service if it is not running; the connection then gets the
        // binder in onServiceConnected.
        con.bindService(new Intent(con, serviceClass), dbserconn, Context.BIND_AUTO_CREATE);
    }

    public static <T extends BaseServiceConnection<?>> void unbindDatabaseService(Context con, T dbserconn) {
        D.i(TAG, "unbindDatabaseService : " + con.getClass().getSimpleName());
        // This must receive the same connection object that was used for binding.
        con.unbindService(dbserconn);
    }

    public static void stopService(Context con) {
        stopService(con, serviceClass);
    }

    public static void stopService(Context con, Class<? extends BaseService<?>> serviceClass) {
        Intent i = new Intent();
        // An explicit intent with only the class set is enough to stop the service.
        i.setClass(con, serviceClass);
        con.stopService(i);
    }

}
