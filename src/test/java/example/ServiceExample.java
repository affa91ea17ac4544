/*
 * Shows an app's path through the framework. It inits the service class, registers a SQUARE
 * listener, starts the service with GREET and extras, and binds to reach MathBinder. It then
 * squares a number on the pool with the result delivered on the main looper, and finally unbinds
 * and stops. Robolectric plays the host, so delivering the start, answering the bind and
 * destroying the service are done by hand, and the main looper is drained after each step that
 * posts. ShadowLog sends the log lines to stdout.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import belletec.frame.log.D;
import belletec.frame.service.BaseBinder;
import belletec.frame.service.BaseService;
import belletec.frame.service.BaseServiceConnection;
import belletec.frame.service.BelletecService;
import belletec.frame.service.callback.ACallback;
import belletec.frame.service.runnable.BaseCmdThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * An app's use of the framework; the test runner only plays the Android host's part.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    static final String TAG = "Example";

    /**
     * GREET arrives in onCommand as 0; SQUARE, as 1, is the code square's message carries.
     */
    enum Cmd { GREET, SQUARE }

    public static class MathBinder extends BaseBinder {
        MathBinder(ExecutorService threadPool) {
            super(threadPool);
        }

        /** Squares n on the pool; the result comes back to SQUARE listeners. */
        public Future<?> square(int n) {
            return threadPool.submit(new BaseCmdThread(Cmd.SQUARE) {
                @Override
                public void run() {
                    Message msg = createMessage(what);
                    // For n = 7, arg1 is 49 and the listener logs "listener got 49 for code 1"; an
                    // n above 46340 in magnitude overflows int and wraps.
                    msg.arg1 = n * n;
                    doCallback(msg);
                }
            });
        }
    }

    public static class MathService extends BaseService<MathBinder> {
        @Override
        protected MathBinder createBind(ExecutorService threadPool, Intent intent) {
            return new MathBinder(threadPool);
        }

        @Override
        protected void onCommand(int cmd, Intent intent) {
            D.i(ServiceExample.TAG, "onCommand got " + cmd + " with name=" + intent.getStringExtra("name"));
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // Must come first: start, stop and bind all address the init'ed class.
        BelletecService.init(MathService.class);
        BelletecService.register(new ACallback() {
            @Override
            public Enum<?> ACallbackIndex() {
                return Cmd.SQUARE;
            }

            @Override
            public void doACallback(Message msg) {
                D.i(TAG, "listener got " + msg.arg1 + " for code " + msg.what);
            }
        });

        Bundle b = new Bundle();
        b.putString("name", "alice");
        // Robolectric only records this start; the controller below hands the recorded intent to
        // the service and runs onStartCommand.
        BelletecService.startService(app, Cmd.GREET, b);
        // host: deliver the start
        ServiceController<MathService> controller = Robolectric.buildService(MathService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // host: answer the bind with the service's binder
        MathService service = controller.get();
        // Binding only succeeds because Robolectric is told to return this service's binder for
        // the component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MathService.class),
                service.onBind(new Intent(app, MathService.class)));
        BaseServiceConnection<MathBinder> conn = new BaseServiceConnection<>(
                () -> D.i(TAG, "connected"));
        BelletecService.bindDatabaseService(app, conn);
        // "connected" and the connection's binder appear only after the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        D.i(TAG, "connection's binder: " + conn.getBinder().getClass().getSimpleName());

        // Waiting on the Future ensures the delivery is already posted when the looper is drained
        // next.
        conn.getBinder().square(7).get();
        shadowOf(Looper.getMainLooper()).idle();

        BelletecService.unbindDatabaseService(app, conn);
        // stopService is only recorded here; destroying through the controller is what shuts the
        // pool, so the last line reports true.
        BelletecService.stopService(app);
        // host: the stopped service is destroyed
        controller.destroy();
        D.i(TAG, "stopped; pool shut down: " + service.threadPool.isShutdown());
    }
}
