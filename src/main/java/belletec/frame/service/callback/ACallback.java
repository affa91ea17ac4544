/*
 * Listener that receives messages whose what equals its ACallbackIndex ordinal.
 */
package belletec.frame.service.callback;

import android.os.Message;

public interface ACallback {

	Enum<?> ACallbackIndex();

	void doACallback(Message msg);

}
