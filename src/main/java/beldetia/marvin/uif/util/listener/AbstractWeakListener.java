/*
 * Base for listeners that hold their target and event source only through weak references, so
 * registering one on a source does not keep the target alive. The target reference is registered
 * with one shared ReferenceQueue; a daemon thread started on first use waits on it and calls
 * removeListener on the owning listener once the target is collected. removeListener finds a
 * method named remove plus the listener interface's simple name on the source and invokes it
 * reflectively with this, then drops both references. Because the references are transient,
 * serialization writes the referents explicitly and rebuilds the references on read.
 */
package beldetia.marvin.uif.util.listener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// TODO move to gui
// TODO more than one transitive reference in queue
public abstract class AbstractWeakListener implements Serializable {

    private transient OwnedWeakReference target;

    private transient OwnedWeakReference source;

    /**
     * Shared by all instances and created lazily in getQueue.
     */
    private static ListenerQueue queue;
    private Class listenerType;


    /**
     * listenerType is also the parameter type used to find the remove method, so anything other
     * than an interface is rejected with IllegalArgumentException.
     */
    public AbstractWeakListener(final Object target, final Object source, final Class listenerType) {
        if (!listenerType.isInterface()) {
            throw new IllegalArgumentException();
        }
        setTarget(target);
        setSource(source);
        this.listenerType = listenerType;
    }

    /**
     * E.g. PropertyChangeListener gives removePropertyChangeListener.
     */
    protected String getRemoveMethodName() {
        return "remove" + listenerType.getSimpleName();
    }

    private void cleanUp() {
        source = null;
        target = null;
    }

    /**
     * When the source is already gone it only clears the references; reflection failures are
     * printed and leave the references in place.
     */
    public synchronized void removeListener() {
        try {
            Object sourceObject = getSource();
            if (sourceObject == null) {
                cleanUp();
                return;
            }
            final Method removeListener = sourceObject.getClass().getMethod(getRemoveMethodName(), listenerType);
            removeListener.invoke(sourceObject, this);
            cleanUp();
        } catch (NoSuchMethodException ignored) {
            ignored.printStackTrace();
        } catch (IllegalAccessException ignored) {
            ignored.printStackTrace();
        } catch (InvocationTargetException ignored) {
            ignored.printStackTrace();
        }
    }

    private void setTarget(Object c) {
        target = new OwnedWeakReference(c, this, getQueue());
    }

    private void setSource(Object c) {
        source = new OwnedWeakReference(c, this, null);
    }

    WeakReference getTargetRef() {
        return target;
    }

    WeakReference getSourceRef() {
        return source;
    }

    /**
     * Reading a collected target triggers removeListener, so the caller gets null and the listener
     * detaches itself.
     */
    public Object getTarget() {
        if (target == null) {
            return null;
        }
        Object result = target.get();
        if (result == null) {
            this.removeListener();
        }
        return result;
    }

    public Object getSource() {
        if (source == null) {
            return null;
        }
        Object result = source.get();
        return (result);
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeObject(getTarget());
        s.writeObject(getSource());
    }


    /**
     * A null referent leaves its field null, so getTarget and getSource return null afterwards.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        Object target = s.readObject();
        if (target != null) {
            setTarget(target);
        }
        Object source = s.readObject();
        if (source != null) {
            setSource(source);
        }
    }

    /**
     * Synchronized on the class so that only one queue and one cleanup thread are created.
     */
    private static synchronized ReferenceQueue getQueue() {
        if (queue == null) {
            queue = new ListenerQueue();
            queue.startCleanUpThread();
        }
        return queue;
    }

    private static class OwnedWeakReference extends WeakReference {
        private AbstractWeakListener owner;

        OwnedWeakReference(Object target, AbstractWeakListener owner, ReferenceQueue queue) {
            super(target, queue);
            this.owner = owner;
        }

        public AbstractWeakListener getOwner() {
            return owner;
        }
    }

    private static class ListenerQueue extends ReferenceQueue implements Runnable {

        /**
         * remove(0) blocks without a timeout; interrupts are ignored and the loop resumes, and a
         * failure in one removal is printed without stopping the thread.
         */
        public void run() {
            while (true) {
                try {
                    while (true) {
                        OwnedWeakReference ref = (OwnedWeakReference) remove(0);
                        try {
                            ref.getOwner().removeListener();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            ref = null;
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }

        synchronized private void startCleanUpThread() {
            final Thread cleanUpThread = new Thread(this, "Reference cleanup thread");
            cleanUpThread.setDaemon(true);
            cleanUpThread.setPriority(Thread.MIN_PRIORITY);
            cleanUpThread.start();
        }

    }

}
