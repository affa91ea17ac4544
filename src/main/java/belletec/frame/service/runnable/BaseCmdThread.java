/*
 * Abstract thread for a command: it stores the command code, an enum's ordinal or a plain int, and
 * an optional intent for the subclass's run to use.
 */
package belletec.frame.service.runnable;

import android.content.Intent;

public abstract class BaseCmdThread extends Thread {

	protected int what;
	protected Intent intent;

	public BaseCmdThread(Enum<?> what) {
		this.what = what.ordinal();
	}

	public BaseCmdThread(Enum<?> what, Intent intent) {
		this.what = what.ordinal();
		this.intent = intent;
	}

	public BaseCmdThread(int what) {
		this.what = what;
	}

	public BaseCmdThread(int what, Intent intent) {
		this.what = what;
		this.intent = intent;
	}

	@Override
	public abstract void run();
}
