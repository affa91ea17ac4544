/*
 * Abstract base for command tasks built on BelletecHttpThread: it records the command code as an
 * int, the ordinal for enum arguments, and an optional intent, null when not given, and passes the
 * mode to the superclass.
 */
package belletec.frame.service.runnable;

import android.content.Intent;

import belletec.frame.http.async.BelletecHttpAsyncMode;
import belletec.frame.http.async.BelletecHttpThread;

public abstract class BaseCmdHttpThread extends BelletecHttpThread {

	protected int what;
	protected Intent intent;

	public BaseCmdHttpThread(Enum<?> what, BelletecHttpAsyncMode mode) {
		super(mode);
		this.what = what.ordinal();
	}

	public BaseCmdHttpThread(Enum<?> what, Intent intent, BelletecHttpAsyncMode mode) {
		super(mode);
		this.what = what.ordinal();
		this.intent = intent;
	}

	public BaseCmdHttpThread(int what, BelletecHttpAsyncMode mode) {
		super(mode);
		this.what = what;
	}

	public BaseCmdHttpThread(int what, Intent intent, BelletecHttpAsyncMode mode) {
		super(mode);
		this.what = what;
		this.intent = intent;
	}

}
