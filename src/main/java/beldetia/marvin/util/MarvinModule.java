package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class MarvinModule implements Serializable {

	private static final long serialVersionUID = 2763330874643316763L;

	// This service will be used to execute Class.forName calls
	// It will be used only for applets
	private static ExecutorService service = null;

	// names of the classes already loaded, to prevent multiple Class.forName calls with the same class
	private static Set<String> loadedClasses = null;

	// for getting the current runnable class loading tasks
	private static List<Future<Class<?>>> futureTaskList = null;

	// guards the showing and closing of the progress dialog
	private static Object lock = null;

	// whether the progress dialog is shown
	private static boolean dialogVisible = false;

	// A dialog which is displayed while a class is loading
	private static JDialog dialog = null;

	// progress bar in the dialog above
	private static JProgressBar progress = null;

	static {
		// The background loader state is created only for applets not on Safari on Mac. Elsewhere
		// these fields stay null and createClass takes the direct path.
		if (BasicEnvironment.isApplet() && 
				!BasicEnvironment.isSafariOnMac()) {
			service = Executors.newCachedThreadPool();
			loadedClasses = Collections.synchronizedSet(new HashSet<String>());
			lock = new Object();
			futureTaskList = Collections.synchronizedList(new ArrayList<Future<Class<?>>>());
		}
	}

	/**
	 * Loads and configures a module.
	 * @param arg Specification of both the name and the arguments of
	 * the module
	 * @exception SecurityException gets thrown if there is no permission
	 * to access the module class
	 */
	public static Object load(String arg) throws SecurityException {
		return load(arg, null);
	}

	/**
	 * Loads and configures a module.
	 * @param arg Specification of both the name and the arguments of
	 * the module
	 * @param hourglass an object to show wait symbol while module is loading
	 * @exception SecurityException gets thrown if there is no permission
	 * to access the module class
	 */
	public static Object load(String arg, HourglassHandler hourglass) throws SecurityException {
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class<?>[] argcl = getArgClasses(args);

		try {
			return load(name, argcl, args, hourglass);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Throwable ex) {
			// A SecurityException wrapped as the cause is rethrown unwrapped so callers see the
			// declared exception. Other failures are wrapped in a RuntimeException.
			if (ex.getCause() instanceof SecurityException) {
				throw (SecurityException) ex.getCause();
			}
			if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Loads a module with a specified name.
	 * @param moduleName name of the module - can be an unqualified name (looked
	 * up in package beldetia.marvin.modules), a name of the form pkg.Class
	 * (looked up as beldetia.marvin.pkg.modules.Class), or a fully qualified
	 * name starting with beldetia.
	 * @param argcl argument classes
	 * @param args arguments
	 * @param hourglass wait symbol handler
	 * @exception ClassNotFoundException gets thrown if the specified module
	 * could not be found
	 * @exception NoSuchMethodException gets thrown if the module is missing a
	 * method
	 * @exception LinkageError gets thrown if the module depends on classes that
	 * aren't loaded
	 * @exception InstantiationException gets thrown if the module cannot be
	 * instantiated
	 * @exception IllegalAccessException gets thrown if the module could not be
	 * accessed
	 * @exception InvocationTargetException gets thrown if the module method
	 * throws an internal error
	 */
	public static Object load(String moduleName, Class<?>[] argcl, Object[] args, HourglassHandler hourglass)
		throws ClassNotFoundException, NoSuchMethodException,
			   LinkageError,
			   InstantiationException, IllegalAccessException, InvocationTargetException
	{
		String name = moduleName.trim();
		// Name mapping: "Foo" gives beldetia.marvin.modules.Foo, and "pkg.Foo" gives
		// beldetia.marvin.pkg.modules.Foo. Names already starting with "beldetia." are kept.
		int i = name.lastIndexOf('.');
		if (i < 0) {
			name = "beldetia.marvin.modules." + name;
		} else if (!name.startsWith("beldetia.")) {
			name = "beldetia.marvin." + name.substring(0, i) + ".modules." + name.substring(i + 1);
		}
		return loadClass(name, argcl, args, hourglass);
	}

	/**
	 * Loads and configures a module.
	 * @param arg Specification of both the name and the arguments of
	 * the module
	 * @exception SecurityException gets thrown if there is no permission
	 * to access the module class
	 */
	public static Object loadClass(String arg, HourglassHandler hourglass) throws SecurityException {
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class<?>[] argcl = getArgClasses(args);

		try {
			return loadClass(name, argcl, args, hourglass);
		} catch (Throwable ex) {
			if (ex.getCause() instanceof SecurityException) {
				throw (SecurityException) ex.getCause();
			}
			if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Loads a module with a specified name.
	 * @param name fully qualified class name of the module
	 * @param argcl list of simple string args (so simple, that they need no
	 * conversions, only usual string parsing)
	 * @param args arguments for the module
	 * @param hourglass an object that provides hourglass interface while the module is loading
	 *
	 * @exception ClassNotFoundException gets thrown if the specified module
	 * could not be found
	 * @exception NoSuchMethodException gets thrown if the module is missing a
	 * method
	 * @exception LinkageError gets thrown if the module depends on classes that
	 * aren't loaded
	 * @exception InstantiationException gets thrown if the module cannot be
	 * instantiated
	 * @exception IllegalAccessException gets thrown if the module could not be
	 * accessed
	 * @exception InvocationTargetException gets thrown if the module method
	 * throws an internal error
	 */
	public static Object loadClass(String name, Class<?>[] argcl, Object[] args, HourglassHandler hourglass)
		throws ClassNotFoundException, NoSuchMethodException,
			   LinkageError,
			   InstantiationException, IllegalAccessException, InvocationTargetException
	{
		try {
			// The counter and hourglass are undone in finally, so a failed load still decrements
			// the counter and ends the hourglass.
			moduleLoadingStart();
			if (hourglass != null) {
				hourglass.beginHourglass();
			}
			Class<?> cl = createClass(name, hourglass);
			Constructor<?> constr = cl.getConstructor(argcl);

			return constr.newInstance(args);
		} finally {
			moduleLoadingStop();
			if (hourglass != null) {
				hourglass.endHourglass();
			}
		}
	}

	/**
	 * Gets the <code>Class</code> associated with the specified class name.
	 * This method will always be called within a try-finally block, so
	 * there is no need for exception handling
	 * @param name class name
	 * @return corresponding class object
	 */
	private static Class<?> createClass(final String name, HourglassHandler hourglass) throws ClassNotFoundException {
		// the class is loaded in the background only if we are in an applet
		// (not Safari on Mac), the hourglass is a showing panel, and this
		// class hasn't been loaded yet
		if (BasicEnvironment.isApplet() &&
				hourglass instanceof JPanel &&
				((JPanel) hourglass).isShowing() &&
				!BasicEnvironment.isSafariOnMac() &&
				!loadedClasses.contains(name)) {

			// shutdownLoader may have cleared or stopped the service, so it is recreated on
			// demand.
			if (service == null || service.isTerminated()) {
				service = Executors.newCachedThreadPool();
			}
			Callable<Class<?>> task = new Callable<Class<?>>() { public Class<?> call() throws Exception {
				return Class.forName(name);
			}};
			Future<Class<?>> f = service.submit(task);
			futureTaskList.add(f);

			// we wait only for 100ms for the class; if it takes longer,
			// a progress dialog is shown
			Exception ex = null;
			try {
				// Waits briefly first, so fast loads never show a dialog.
				Class<?> cl = f.get(100, TimeUnit.MILLISECONDS);
				loadedClasses.add(name);
				return cl;
			} catch (TimeoutException e) {
				// we open a dialog to show the progress 
				boolean show = false;
				// Only the first timed-out load opens the dialog and starts the timer. Concurrent
				// loads just wait on their future.
				synchronized (lock) {
					if (!dialogVisible) {
						show = true;
						dialogVisible = true;
						createDialog((JPanel) hourglass);
						createAndStartTimer();
					}
				}
				if (show) {
					// The modal dialog blocks this thread, so it is shown outside the lock.
					// Otherwise the timer could not take the lock to close it.
					dialog.setVisible(true);
				}
				// we have to wait now until we get the class
				try {
					Class<?> cl = f.get();
					loadedClasses.add(name);
					return cl;
				} catch (InterruptedException e1) {
					// do nothing
				} catch (ExecutionException e1) {
					ex = e1;
				}
			} catch (InterruptedException e) {
				// do nothing
			} catch (ExecutionException e) {
				ex = e;
			} finally {
				// The future is removed in every case, so the timer can see that all loads are
				// done.
				futureTaskList.remove(f);
			}

			// if ex is not null here, then there was an error running the task.
			if(ex != null) {
				// A ClassNotFoundException from the task is rethrown. Other failures and
				// interruptions are printed or ignored, and the method returns null.
				if (ex.getCause() instanceof ClassNotFoundException) {
					throw (ClassNotFoundException)ex.getCause();
				} else {
					ex.printStackTrace();
				}
			}
			return null;
		} else {
			return Class.forName(name);
		}
	}

	/**
	 * Creates a modal dialog with a progressbar to indicate progress.
	 * @param panel the panel component in which the module will be used
	 */
	private static void createDialog(final JPanel panel) {
		Window owner = SwingUtilities.getWindowAncestor(panel);
		if (owner instanceof Frame) {
			dialog = new JDialog((Frame) owner, true);
		} else if (owner instanceof Dialog) {
			dialog = new JDialog((Dialog) owner, true);
		} else {
			dialog = new JDialog();
		}
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Module is loading, please wait...");
		dialog.setLayout(new BorderLayout());
		dialog.add(new JLabel("Module is loading, please wait..."), BorderLayout.NORTH);
		progress = new JProgressBar();
		dialog.add(progress, BorderLayout.CENTER);
		dialog.setLocationRelativeTo(panel);
		dialog.pack();
	}

	/**
	 * Starts a timer that advances the progress bar while class loading
	 * tasks are running, and closes the dialog when all of them are done.
	 */
	private static void createAndStartTimer() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// check whether all the tasks are done
				boolean done = true;
				synchronized (futureTaskList) {
					for (Future<Class<?>> f : futureTaskList) {
						if (!f.isDone()) {
							done = false;
						}
					}
				}
				if (!done) {
					final int value;
					if (progress != null) {
						// Each tick advances 1/20 of the remaining distance, e.g. 0 goes to 5,
						// then 9. On reaching 99 or more the value wraps to 0.
						value = progress.getValue() + (progress.getMaximum() - progress.getValue()) / 20;
					} else {
						value = 5;
					}
					// to assure that we will not reach the end of the progress bar
					final int valueToSet = value < 99 ? value : 0;
					SwingUtilities.invokeLater(new Runnable() { public void run() {
						if (progress != null) {
							progress.setValue(valueToSet);
						}
					}}); 
				} else { 
					timer.cancel(); 
					timer.purge();
					try { 
						synchronized(lock) {
							// Closing runs on the event thread under the same lock used for
							// opening, so an open and a close cannot interleave.
							SwingUtilities.invokeAndWait(new Runnable() { public void run() {
								closeDialog();
							}});
						}
					} catch (InterruptedException e) {
					} catch (InvocationTargetException e) {}
				}
			}
		}, 200, 500);
	}

	/**
	 * Closes the dialog (should be always called within the EDT).
	 */
	private static void closeDialog() {
		// Guarded, so a repeated close does nothing.
		if (dialogVisible) {
			dialogVisible = false;
			dialog.setVisible(false); // in an edt
			dialog.dispose(); 
			dialog = null;
			progress = null;
		}
	}

	/**
	 * Shuts down the module loader 
	 */
	public static void shutdownLoader() {
		if (BasicEnvironment.isApplet() && service != null) {
			service.shutdownNow();
			service = null;
		}
	}

	/**
	 * This module function interface is deprecated. Use <code>modfunc</code>
	 * instead.
	 */
	@Deprecated
	public Object getSomething(Object o) {
		return null;
	}

	/**
	 * The module function implements the module's functionality.
	 * @param o input object which is appropriate for the calling conventions
	 * of the module
	 * @return output object
	 */
	public abstract Object modfunc(Object o);


	/** Extracts the name string out of an arg string. */
	private static String getName(String name) {
		StringTokenizer st = new StringTokenizer(name);
		return st.nextToken();
	}

	/** Extracts the arguments following the name out of an arg string. */
	private static String[] getArgs(String name) {
		StringTokenizer st = new StringTokenizer(name);
		// The first token is the module name; everything after it becomes the arguments. With no
		// arguments this returns null.
		int n = st.countTokens() - 1;
		// A null return makes getConstructor(null) find the no-argument constructor.
		if (n > 0) {
			st.nextToken();

			String[] args = new String[n];

			for (int i = 0; i < n; i++) {
				args[i] = st.nextToken();
			}
			return args;
		}
		return null;
	}

	/** Creates the argument classes for the given arguments;
	 *  all of them are strings.
	 */
	private static Class<?>[] getArgClasses(String[] args) {
		if (args != null) {
			Class<?>[] argcl = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				argcl[i] = String.class;
			}
			return argcl;
		}
		return null;
	}

	private static int moduleLoadingCounter = 0;
	public static final Object moduleLoadingCounterLock = new Object();

	public static boolean isModuleLoadingInProgress() {
		// The counter is read without the lock, so this is only a snapshot.
		return (moduleLoadingCounter > 0);
	}

	private static void moduleLoadingStart() {
		synchronized (moduleLoadingCounterLock) {
			++moduleLoadingCounter;
		}
	}

	private static void moduleLoadingStop() {
		synchronized (moduleLoadingCounterLock) {
			--moduleLoadingCounter;
		}
	}

}
