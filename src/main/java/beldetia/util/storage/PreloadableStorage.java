/*
 * Loads records into the storage in the background. Subclasses queue PreloadTask objects through
 * submitTask, then startPreload hands them to an executor and starts a Watcher thread. Each task
 * loads entries on an executor thread, writes them into the shared map, and adds their count to
 * the finished work; listeners see that work as a percentage of the measured total. The Watcher
 * shuts the executor down and waits for it to end, forcing it down on cancel, and then sends the
 * finish notification. joinPreload waits for the Watcher thread.
 */
package beldetia.util.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PreloadableStorage<K, V> extends Storage<K, V> {
  private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
  private boolean cancelled;
  private ExecutorService service;

  private List<PreloadTask> tasks;
  /**
   * Set by measureWork only when a listener is registered; otherwise it stays 0 and every progress
   * report is 0.
   */
  private int totalWorkAmount;
  private int finishedWorkAmount;

  private Thread watcherThread;
  
  {
    cancelled = false;
    service = null;
    

    tasks = new ArrayList<PreloadTask>();
    totalWorkAmount = 0;
    finishedWorkAmount = 0;

    watcherThread = null;
  }

  protected abstract ExecutorService getDefaultExecutor();
  protected abstract int measureWork();
  
  public synchronized void startPreload() {
    if (hasListeners()) {
      totalWorkAmount = measureWork();
    }

    service = getDefaultExecutor();

    startNotify();

    for (PreloadTask task : tasks) {
      if (isCancelled()) {
        cancelNotify();
        break;
      }
      service.submit(task);
    }
    // Tasks are handed to the executor only once; after a cancel, the tasks not yet submitted are
    // dropped here without running.
    tasks.clear();

    // Once watcherThread is non-null, submitTask refuses further tasks and isPreloadingStarted
    // returns true.
    watcherThread = new Thread(new Watcher());
    watcherThread.start();
  }

  public synchronized void joinPreload() throws InterruptedException {
    // Precondition: startPreload must have run; the assert only checks this when assertions are
    // enabled.
    assert(watcherThread != null) : "Cannot join until the preload is not started";
    watcherThread.join();
  }

  public synchronized boolean isPreloadingStarted() {
    return watcherThread != null;
}

  public void setCancelled() {
    this.cancelled = true;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  protected boolean hasListeners() {
    return !listeners.isEmpty();
  }

  public void addProgressListener(ProgressListener listener) {
    if (listener == null) {
      return;
    }

    listeners.add(listener);
  }

  public void removeProgressListener(ProgressListener listener) {
    listeners.remove(listener);
  }

  protected boolean submitTask(PreloadTask task) {
    if (watcherThread != null) {
      return false;
    }
    
    tasks.add(task);
    return true;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Measured work amount:").append(totalWorkAmount).append("\n");
    builder.append("Finised work amount:").append(finishedWorkAmount).append("\n");
    builder.append("Preload started:").append(watcherThread != null).append("\n");
    builder.append("Service finished and terminated:").append(service.isTerminated()).append("\n");
    builder.append(super.toString());

    return builder.toString();
  }

  private void startNotify() {
    for (ProgressListener l : listeners) {
      l.progressStarted();
    }
  }

  private void progressNotify(int workAmount) {
    finishedWorkAmount += workAmount;
    int progressState = 0;
    if (totalWorkAmount != 0) {
      // For example, 50 finished out of a measured 200 gives (50 * 100) / 200 = 25; integer
      // division rounds down.
      progressState = (finishedWorkAmount * 100) / totalWorkAmount;
    }

    for (ProgressListener l : listeners) {
      l.setProgress(progressState);
    }
  }

  private void cancelNotify() {
    for (ProgressListener l : listeners) {
      l.progressCancelled();
    }
  }

  private void finishNotify() {
    for (ProgressListener l : listeners) {
      l.progressFinished();
    }
  }

  /*****************************************************************
   * Inner classes
   *****************************************************************/
  protected abstract class PreloadTask implements Runnable {
    public final void run() {
      // A task skipped by cancel or interrupt still reports, with zero work, so listeners get one
      // update per task.
      if (isCancelled() || Thread.currentThread().isInterrupted()) {
        progressNotify(0);
        return;
      }

      List<Entry> data = runImpl();
      for (Entry e : data) {
        putRecord(e.getKey(), e.getRecord());
      }

      progressNotify(data.size());
    }

    protected abstract List<Entry> runImpl();
  }

  private class Watcher implements Runnable {
    public void run() {
      if (service == null) {
        return;
      }

      // shutdown lets already-submitted tasks finish but accepts no new ones; the loop below then
      // polls every 500 ms until the executor terminates.
      service.shutdown();

      boolean finished = service.isTerminated();
      while (!finished) {
        if (!isCancelled()) {
          try {
            service.awaitTermination(500L, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {
            //this exceptions have no direct effect on the terminating
          }
        } else {
          cancelNotify();
          // shutdownNow interrupts running tasks, and run checks the interrupt flag before
          // loading.
          service.shutdownNow();
        }

        if (Thread.currentThread().isInterrupted()) {
          //the shutdown cause is not the success or a cancel notification
          service.shutdownNow();
        }

        finished = service.isTerminated();
      }

      finishNotify();
    }
  }

  /**
   * Test helper whose task sleeps twice, with a cancel and interrupt check between, then yields
   * one entry with a null key and record.
   */
  PreloadTask getATaskForTesting() {
    return new PreloadTask() {
      protected List<Entry> runImpl() {
        try {Thread.sleep(300L);} catch (InterruptedException e) {}

        if (Thread.currentThread().isInterrupted() || isCancelled()) {
          return null;
        }

        try {Thread.sleep(300L);} catch (InterruptedException e) {}
        List<Entry> ret = new ArrayList<Entry>();

        ret.add(new Entry(null, null));

        return ret;
      }
    };
  }
}
