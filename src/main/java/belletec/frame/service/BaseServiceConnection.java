/*
 * ServiceConnection that keeps the bound service's binder as the typed BaseBinder and notifies an
 * optional listener once it is set; register and unregister act on the global agent, not on this
 * connection.
 */
package belletec.frame.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import belletec.frame.service.callback.ACallback;

public class BaseServiceConnection<T extends BaseBinder> implements ServiceConnection {

    private T binder = null;

    public BaseServiceConnection(ConnectedInterface connectedInterface) {
        this.connectedInterface = connectedInterface;
    }

    public T getBinder() {
        return binder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // This cast only holds when the service lives in the same process and returned its
        // BaseBinder directly.
        binder = (T) service;
        if (connectedInterface != null)
            connectedInterface.onConnected();
    }

    public interface ConnectedInterface {
        public void onConnected();
    }

    private ConnectedInterface connectedInterface = null;

    public void register(ACallback iCallback) {
        BelletecServiceAgent.Agent()
                .register(iCallback);
    }

    public void unregister(ACallback iCallback) {
        BelletecServiceAgent.Agent()
                .unregister(iCallback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // getBinder returns null again after the service disconnects.
        binder = null;
    }


}
