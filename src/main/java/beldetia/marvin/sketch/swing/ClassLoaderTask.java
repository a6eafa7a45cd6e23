/*
 * Runs Class.forName on each given name in order, which loads and initializes that class. A
 * missing class is logged as a warning and the loop moves on to the next name.
 */
package beldetia.marvin.sketch.swing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task running in background which loads given classes.
 */
public class ClassLoaderTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ClassLoaderTask.class.getName());

    private String[] names;

    public ClassLoaderTask(String className) {
        this(new String[]{className});
    }

    public ClassLoaderTask(String[] classNames) {
        // The array is kept as given, not copied, so later changes to it are seen by run.
        this.names = classNames;
    }

    @Override
    public void run() {
        for (int i = 0; i < names.length; i++) {
            try {
                Class.forName(names[i]);
            } catch (ClassNotFoundException ex) {
                LOG.warn("Class {} not found", names[i]);
            }
        }
    }

}
