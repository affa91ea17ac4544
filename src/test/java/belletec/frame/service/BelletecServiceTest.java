/*
 * Checks the service framework under Robolectric. It covers starting the init'ed service class
 * with a code and extras, binding through a connection, delivering messages to registered
 * listeners on the main looper, the per-code broadcast guard of the callback list, work on the
 * service's pool, and pool shutdown on stop. setUp names TestService as the framework's service
 * before each test, and tearDown clears listeners so none reach the next test. Robolectric neither
 * runs the service lifecycle nor drains the main looper by itself. So the tests build services
 * through controllers and call idle() before asserting on posted deliveries.
 */
package belletec.frame.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import belletec.frame.service.callback.ACallback;
import belletec.frame.service.callback.ACallbackList;
import belletec.frame.service.runnable.BaseCmdThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BelletecServiceTest {

    /**
     * Tests compare codes with ordinal(), so SAVE, LOAD and FAIL are expected to arrive as 0, 1
     * and 2.
     */
    public enum Cmd { SAVE, LOAD, FAIL }

    public static class TestBinder extends BaseBinder {
        public TestBinder(ExecutorService threadPool) {
            super(threadPool);
        }
    }

    public static class TestService extends BaseService<TestBinder> {
        /**
         * Each code onCommand receives, in arrival order, including the -1 given when a start
         * carries no code.
         */
        final List<Integer> cmds = new ArrayList<>();
        Intent lastIntent;
        /**
         * Counts createBind calls, so the bind test can show that repeated onBind calls build the
         * binder only once.
         */
        int binds;

        @Override
        protected TestBinder createBind(ExecutorService threadPool, Intent intent) {
            binds++;
            return new TestBinder(threadPool);
        }

        @Override
        protected void onCommand(int cmd, Intent intent) {
            cmds.add(cmd);
            lastIntent = intent;
            // FAIL is recorded before it throws, so a test can show that the code still arrived
            // and that the exception did not escape onStartCommand.
            if (cmd == Cmd.FAIL.ordinal())
                throw new IllegalStateException("fail");
        }
    }

    /** Records, in order, each message it gets and whether it came on the main thread. */
    public static class Listener implements ACallback {
        final String name;
        final Enum<?> index;
        final List<String> log;

        public Listener(String name, Enum<?> index, List<String> log) {
            this.name = name;
            this.index = index;
            this.log = log;
        }

        @Override
        public Enum<?> ACallbackIndex() {
            return index;
        }

        @Override
        public void doACallback(Message msg) {
            // Delivery from a pool thread appends ":off-main", so an expected string without it
            // asserts main-thread delivery; e.g. name "b", what 1 and obj null log "b:1:null".
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            log.add(name + ":" + msg.what + ":" + msg.obj + (main ? "" : ":off-main"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all listeners of one test; JUnit makes a new instance, and so a new list, for each
     * test.
     */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run before startService, stopService or a bind, which all address the init'ed
        // class.
        BelletecService.init(TestService.class);
    }

    @After
    public void tearDown() {
        // Listeners are registered through static calls, so without this they would keep receiving
        // messages in later tests.
        BelletecService.clearRegister();
    }

    private TestService host(Intent started) {
        // Robolectric only records startService, so this creates the service and runs one
        // onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(TestService.class, started).create().startCommand(0, 1).get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startServiceDeliversCodeAndExtras() {
        Bundle b = new Bundle();
        b.putString("name", "alice");
        BelletecService.startService(app, Cmd.LOAD, b);

        // startService is expected to target the init'ed class, with the Bundle's extras and LOAD
        // as code 1 on the intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TestService.class.getName(), started.getComponent().getClassName());
        TestService service = host(started);
        assertEquals(List.of(Cmd.LOAD.ordinal()), service.cmds);
        assertEquals("alice", service.lastIntent.getStringExtra("name"));
    }

    @Test
    public void startWithoutCodeGivesMinusOneAndCommandErrorsAreLogged() {
        // This intent carries no code, which yields the -1 in the expected list.
        TestService service = host(new Intent(app, TestService.class));
        BelletecService.startService(app, TestService.class, Cmd.FAIL);
        // startId 2 is used because the service already exists; FAIL throws inside onCommand, and
        // reaching the assert shows that the framework contained it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals(List.of(-1, Cmd.FAIL.ordinal()), service.cmds);
    }

    @Test
    public void bindBuildsBinderOnceAndConnects() {
        // Created without a start command, so onBind alone has to build the binder.
        TestService service = Robolectric.buildService(TestService.class).create().get();
        Intent bind = new Intent(app, TestService.class);
        TestBinder binder = service.onBind(bind);
        // Tells Robolectric which binder to hand back when the app binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestService.class), binder);

        int[] connected = {0};
        BaseServiceConnection<TestBinder> conn = new BaseServiceConnection<>(() -> connected[0]++);
        BelletecService.bindDatabaseService(app, conn);
        // The connection callback is posted to the main looper, so connected stays 0 until the
        // looper is drained.
        idle();

        assertEquals(1, connected[0]);
        assertSame(binder, conn.getBinder());
        assertSame(service.threadPool, binder.threadPool);
        assertNotNull(binder.threadPool);
        // A second onBind returns the same binder while binds stays 1, so the binder is cached per
        // service and shares the service's own pool instance.
        assertSame(binder, service.onBind(new Intent(app, TestService.class)));
        assertEquals(1, service.binds);

        BelletecService.unbindDatabaseService(app, conn);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
    }

    @Test
    public void messagesReachMatchingListenersNewestFirstOnce() {
        Listener first = new Listener("first", Cmd.SAVE, log);
        Listener second = new Listener("second", Cmd.SAVE, log);
        Listener other = new Listener("other", Cmd.LOAD, log);
        BelletecService.register(first);
        BelletecService.register(second);
        // The duplicate is ignored: first gets one delivery and still comes after second, so
        // re-registering does not move it to the newest place; other listens on LOAD and gets
        // nothing.
        BelletecService.register(first);
        BelletecService.register(other);

        TestService service = Robolectric.buildService(TestService.class).create().get();
        // what is set from the enum's ordinal, 0 for SAVE, as "second:0:done" shows.
        Message msg = service.createMessage(Cmd.SAVE);
        msg.obj = "done";
        service.doCallback(msg);
        idle();

        assertEquals(List.of("second:0:done", "first:0:done"), log);
    }

    @Test
    public void unregisterAndClearStopDelivery() {
        Listener a = new Listener("a", Cmd.SAVE, log);
        Listener b = new Listener("b", Cmd.LOAD, log);
        // The null runnable is never run here; the connection is used only to register and
        // unregister a, which then gets nothing.
        BaseServiceConnection<TestBinder> conn = new BaseServiceConnection<>(null);
        conn.register(a);
        BelletecService.register(b);
        conn.unregister(a);
        // A binder with no pool still delivers, since doCallbackEmpty is not expected to need the
        // pool; its message has no obj, hence "b:1:null".
        TestBinder binder = new TestBinder(null);
        binder.doCallbackEmpty(Cmd.SAVE);
        binder.doCallbackEmpty(Cmd.LOAD);
        idle();
        assertEquals(List.of("b:1:null"), log);

        // Drops b too, so the later LOAD adds nothing and the log stays at one entry.
        BelletecService.clearRegister();
        binder.doCallbackEmpty(Cmd.LOAD);
        idle();
        assertEquals(1, log.size());
    }

    @Test
    public void broadcastInProgressAnswersMinusOne() throws Exception {
        ACallbackList<Listener> list = new ACallbackList<>();
        list.register(new Listener("x", Cmd.SAVE, log));
        // begin returns the listener count for a code: 1 for SAVE. While SAVE is open, a second
        // begin gets -1, but LOAD is separate and returns 0. Finishing SAVE lets it begin again.
        assertEquals(1, list.beginBroadcast(Cmd.SAVE.ordinal()));
        assertEquals(-1, list.beginBroadcast(Cmd.SAVE.ordinal()));
        assertEquals(0, list.beginBroadcast(Cmd.LOAD.ordinal()));
        list.finishBroadcast(Cmd.SAVE.ordinal());
        assertEquals(1, list.beginBroadcast(Cmd.SAVE.ordinal()));
        list.finishBroadcast(Cmd.SAVE.ordinal());

        // Threads beginning the same code at once: only one may get the broadcast.
        for (int i = 0; i < 2000; i++)
            list.register(new Listener("x" + i, Cmd.SAVE, log));
        // With 2001 SAVE listeners, the barrier frees four threads together each round; exactly
        // one begin may succeed, and the finish at the end reopens SAVE for the next round.
        for (int round = 0; round < 50; round++) {
            CyclicBarrier barrier = new CyclicBarrier(4);
            AtomicInteger begun = new AtomicInteger();
            List<Thread> threads = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                Thread thread = new Thread(() -> {
                    try {
                        barrier.await();
                    } catch (Exception e) {
                        return;
                    }
                    // Any count of 0 or more is a success; only -1 means SAVE was already open.
                    if (list.beginBroadcast(Cmd.SAVE.ordinal()) >= 0)
                        begun.incrementAndGet();
                });
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads)
                thread.join();
            assertEquals(1, begun.get());
            list.finishBroadcast(Cmd.SAVE.ordinal());
        }
    }

    @Test
    public void poolTaskRunsOffMainAndReportsByItsCode() throws Exception {
        BelletecService.register(new Listener("x", Cmd.LOAD, log));
        TestService service = Robolectric.buildService(TestService.class).create().get();
        // The intent has no component; onBind only needs it to build the binder with the service's
        // pool.
        TestBinder binder = service.onBind(new Intent());
        Intent intent = new Intent().putExtra("id", 7);
        binder.threadPool.submit(new BaseCmdThread(Cmd.LOAD, intent) {
            @Override
            public void run() {
                Message msg = binder.createMessage(what);
                boolean main = Looper.myLooper() == Looper.getMainLooper();
                // Run on a pool thread, obj becomes "7pool". The expected "x:1:7pool" lacks
                // ":off-main", so doCallback is expected to move delivery to the main thread.
                msg.obj = this.intent.getIntExtra("id", 0) + (main ? "main" : "pool");
                binder.doCallback(msg);
            }
        }).get(5, TimeUnit.SECONDS);
        idle();
        assertEquals(List.of("x:1:7pool"), log);
    }

    @Test
    public void stopShutsPoolDownLettingQueuedTasksFinish() throws Exception {
        ServiceController<TestService> controller = Robolectric.buildService(TestService.class).create();
        ExecutorService pool = controller.get().threadPool;
        CountDownLatch gate = new CountDownLatch(1);
        boolean[] ran = {false};
        // The task blocks on the gate, so it is still pending when the service is destroyed.
        pool.execute(() -> {
            try {
                gate.await();
                ran[0] = true;
            } catch (InterruptedException ignored) {
            }
        });

        // Robolectric only records the stop request; controller.destroy() is what shuts the pool.
        BelletecService.stopService(app);
        assertEquals(TestService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(pool.isShutdown());
        try {
            // Rejection after destroy shows the pool stopped taking new work.
            pool.execute(() -> { });
            throw new AssertionError("task accepted after stop");
        } catch (RejectedExecutionException expected) {
        }
        // Once freed, the task finishes and the pool terminates. ran being true shows the shutdown
        // let it finish without interrupting it, since an interrupt would have skipped the
        // assignment.
        gate.countDown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(ran[0]);
    }
}
