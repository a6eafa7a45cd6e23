/*
 * Reads a properties resource that maps module nicknames to module names and turns a name into a
 * Runnable loader. The static initializer cuts any value at its first ';', stores the shortened
 * name back under the same key and also records it in the background-load list. getTask chooses by
 * suffix: names ending in ".class" lose that suffix and go to ClassLoaderTask; any other name
 * becomes a SketchModuleLoaderTask whose run passes it to MarvinModule.load.
 */
package beldetia.marvin.sketch.swing;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

/**
 * Loads a sketch module, identified by name, when run.
 */
public class SketchModuleLoaderTask implements Runnable {
	
	private static final String MODULES_PROPERTIES = "/beldetia/marvin/sketch/modules.properties";

	private static Properties mprops = new Properties();
	
	/**
	 * Filled only by the static initializer, one entry per value that held a ';'; the getter
	 * returns this shared Vector itself.
	 */
	private static Collection<String> defaultModulesLoadedBackground = new Vector<String>();
	
	static {
		InputStream is = BasicEnvironment.getResourceAsStream(SketchModuleLoaderTask.class, MODULES_PROPERTIES);
		if (is != null) {
			try {
				mprops.load(is);
				for (Object o : mprops.keySet()) {
					String value = mprops.get(o).toString();
					// For example, "editor;bg" is stored as "editor" and "editor" is added to the
					// background list; a value without ';' stays as it is.
					if (value.indexOf(';') > -1) {
						value = value.substring(0, value.indexOf(';'));
                        mprops.put(o, value);
                        defaultModulesLoadedBackground.add(value);
					}
				}
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		} else {
			System.err.println("Cannot access " + MODULES_PROPERTIES);
		}
	}
	
	private String moduleName;
	
	public SketchModuleLoaderTask(String moduleName) {
		this.moduleName = moduleName;
	}
	
	public static String getModuleByNickname(String nick) {
		return mprops.getProperty(nick);
	}
	
	public static Collection<String> getModules() {
		// A new collection each call, in the order the Properties table yields its values rather
		// than file order.
		Collection<String> array = new java.util.Vector<String>();
		for (Object o : mprops.values()) {
			array.add(o.toString());
		}
		return array;
	}
	
	public static Collection<String> getDefaultModulesLoadedBackground() {
		return defaultModulesLoadedBackground;
	}	

	public static Runnable getTask(String modname) {
		// Null or empty names give no task; a bare ".class" also gives null at the next check,
		// because the stripped class name is empty.
		if (modname == null || modname.equals("")) return null;
		
		if (modname.endsWith(".class")) {

			// class
			String classname = modname.substring(0, modname.length() - ".class".length());
	
			if (classname.equals("")) return null;
	
			return new ClassLoaderTask(classname);
		} else {
			return new SketchModuleLoaderTask(modname);
		}
	}

	@Override
	public String toString() {
		return "SketchModuleLoaderTask[" + moduleName + "]";
	}

	@Override
	public void run() {
		MarvinModule.load(moduleName, null);
	}
}
