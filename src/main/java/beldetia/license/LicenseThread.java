/*
 * Thread that records the call stack that created it: every constructor funnels into the
 * four-argument one, which snapshots LicenseHandler's current call stack and, when the creator is
 * itself a LicenseThread, that thread's recorded stack too. Unnamed threads get sequential names.
 */
package beldetia.license;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class LicenseThread extends Thread {
	private static final AtomicLong ALONG = new AtomicLong(0);

	private Vector<String> callStack;

	public LicenseThread() {
		this(null);
	}

	public LicenseThread(Runnable target) {
		this(target, getLicenseThreadName());
	}

	public LicenseThread(Runnable target, String name) {
		this(null, target, name);
	}

	public LicenseThread(ThreadGroup group, Runnable target) {
		this(group, target, getLicenseThreadName());
	}

	public LicenseThread(ThreadGroup group, Runnable target, String name) {
		this(group, target, name, 0);
	}
	
	public LicenseThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
		callStack = new Vector<>();
		initCallStack();
	}

	public LicenseThread(ThreadGroup group, String name) {
		this(group, null, name, 0);
	}
	
	private void initCallStack() {
		callStack.addAll(LicenseHandler.getInstance().getCurrentCallStack());
		// This runs during construction, so currentThread() is the creating thread, not the new
		// one; nested LicenseThreads thereby chain their stacks.
		if (Thread.currentThread() instanceof LicenseThread) {
			callStack.addAll(((LicenseThread) Thread.currentThread()).getCallStack());
		}
	}

	Vector<String> getCallStack() {
		return callStack;
	}

	private static String getLicenseThreadName() {
		// The counter starts at 0 and increments first, so the first name is cxn-lt-1.
		return "cxn-lt-" + Long.toString(ALONG.incrementAndGet());
	}
}
