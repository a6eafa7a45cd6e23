package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * This class is used for retrieving and displaying records from a MDocStorage.
 * Access, fetching and preread jobs are enqueued in a SequentialScheduler
 * together with the minimum record index they need.
 * <br>
 * - Before an access or fetching job runs, the preread is cancelled;
 * after it, the preread is started again if the end of the source
 * has not been reached yet.
 * <br>
 * - A fetching job is skipped if the top visible row has changed since it
 * was enqueued.
 *
 * @see SequentialScheduler
 */
public class RecordFetcher {

    protected MDocStorage docStorage;
    protected JProgressBar progressBar = null;
    protected ErrorDisplay errorDisplay = null;
    protected SequentialScheduler scheduler;
    protected Runnable scrollBarUpdater;
    protected Runnable guiUpdater;
    protected SpreadsheetProgressMonitor prereadProgressMonitor;
    /**
     * Replaced in setProgressBar, so tasks lock whichever object is current when they run.
     */
    protected Object prereadLock = new Object();
    private Runnable prereadTask;
    /**
     *Indices of the top and bottom visible rows
     *in the last update
     */
    private int currentTopRow = -1;
    /**
     * -1 means no fetch has been requested yet, so the first enqueueFetching always enqueues a
     * job.
     */
    private int currentBottomRow = -1;
    private Runnable prereadStartListener = null;
    private Runnable prereadEndListener = null;
    /**
     * The maximal record index which should be retrieved.
     */
    private int endRecordIndex = Integer.MAX_VALUE;
    /**
     * A list to store class integrated listeners.
     * If no listeners are added, it remains null.
     */
    private List<Listener> listeners;

    /**
     * @param ds the MDocStorage to be handled by this class
     * @param scrupd scroll bar updater task
     * @param guiupd GUI updater task
     * @param sch the scheduler used to enqueue the jobs; a new one is
     * created if null
     * @param endi the maximal record index which should be retrieved
     */
    public RecordFetcher(final MDocStorage ds, final Runnable scrupd, final Runnable guiupd,
            SequentialScheduler sch, int endi) {
        docStorage = ds;
        scheduler = (sch != null) ? sch : new SequentialScheduler();
        endRecordIndex = endi;
        scrollBarUpdater = scrupd;
        guiUpdater = guiupd;
        // Runs on the scheduler thread; the start and end listeners are posted to the event
        // dispatch thread.
        prereadTask = new Runnable() {

            public void run() {
                Runnable listener = prereadStartListener;

                if (listener != null) {
                    EventQueue.invokeLater(listener);
                }
                // Clears a cancel flag left from an earlier cancelPreread. prereadProgressMonitor
                // is null until setProgressBar has been called.
                SpreadsheetProgressMonitor pmon = prereadProgressMonitor;
                if (pmon != null) {
                    pmon.setCanceled(false);
                }
                // Stop retrieving records from source after the record with index
                // endRecordIndex has been read.

                try {
                    docStorage.countRecords(pmon, 500,
                            scrollBarUpdater, endRecordIndex);
                } catch (IOException ex) {
                    if (errorDisplay != null) {
                        errorDisplay.error("Read error after molecule " + (docStorage.getSize()) + ":\n"
                                + ex.getMessage(), ex);
                    }
                    // On a read error the progress is not completed and the end listener is not
                    // run.
                    return;
                }
                if (pmon != null) {
                    int max = pmon.getMaximum();
                    // Shows the progress bar as full once counting returns.
                    pmon.setProgressValue(max);
                }
                if (scrollBarUpdater != null) {
                    scrollBarUpdater.run();
                }
                listener = prereadEndListener;
                if (listener != null) {
                    EventQueue.invokeLater(listener);
                }
            }
        };
    }

    /**
     * Sets the listeners which are executed at the beginning and end
     * of the preread process.
     * @param start the listener to be run at the beginning of preread
     * @param end the listener to be run at the end of preread
     */
    public void setPrereadListeners(Runnable start, Runnable end) {
        prereadStartListener = start;
        prereadEndListener = end;
    }

    /**
     * Adds the given listener to the list
     * if it is not already added.
     * @param l the Listener to add if not already added.
     */
    public void addListener(Listener l) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        // A listener already added is not added twice.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Removes the given listener from the list.
     * @param l the Listener to remove.
     */
    public void removeListener(Listener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Sets the maximal record index which should be retrieved
     * via preread.
     * @param max the maximal record index
     */
    public void setEndRecordIndex(int max) {
        endRecordIndex = max;
    }

    /**
     * Returns the maximal record index which should be retrieved
     * via preread.
     * @return the maximal record index which should be retrieved
     */
    public int getEndRecordIndex() {
        return endRecordIndex;
    }

    /**
     * Sets up the progress monitor to display the preread line
     * and creates the corresponding lock object.
     * @param pbar the progress bar that belongs to the view panel.
     */
    public void setProgressBar(JProgressBar pbar) {
        progressBar = pbar;
        prereadProgressMonitor = new SpreadsheetProgressMonitor(progressBar);
        // A new lock object; a task already holding the old lock does not exclude tasks that use
        // the new one.
        prereadLock = new Object();
    }

    /**
     *Sets up the error display when the read process throws IOException.
     * @param errdisp the error display of the view panel.
     */
    public void setErrorDisplay(ErrorDisplay errdisp) {
        errorDisplay = errdisp;
    }

    /**
     * Returns the scheduler used by this class to enqueue the task.
     * @return the scheduler used by this class to enqueue the task.
     */
    public SequentialScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Enqueues the preread task if the end of the document source
     * has not been reached yet.
     */
    public void startPrereadIfNeeded() {
        MDocSource ds = docStorage.getDocSource();
        if (ds != null && !ds.isEndReached()) {
            // Preread is enqueued with Integer.MAX_VALUE as its record index, higher than any real
            // index.
            scheduler.invokeLater(prereadTask, Integer.MAX_VALUE, "preread");
        }
    }

    /**
     * Enqueues the given runnable that accesses the document storage
     * with the given minimum record index.
     * @param task the runnable to be enqueued
     * @param irec_min the minimum record to start at
     * @param name the name of the job
     */
    public void enqueueAccess(Runnable task, int irec_min, String name) {
        // The flag is set at enqueue time, so a preread stops before this job even starts.
        cancelPreread();
        Runnable r = createAccessTask(task);
        scheduler.invokeLater(r, irec_min, name);
    }

    /**
     * Enqueues the given runnable that accesses the document storage
     * and waits until it has been executed.
     * @param task the runnable to be enqueued
     */
    public void enqueueAccessAndWait(Runnable task) throws InterruptedException, InvocationTargetException {
        cancelPreread();
        Runnable r = createAccessTask(task);
        scheduler.invokeAndWait(r);
    }

    /**
     * Creates a runnable to access the source.
     * The preread from the source will be cancelled first,
     * then the given task will be executed.
     * If the task throws an exception during its execution,
     * the method prints out the stack trace.
     * Afterwards the preread is started again if needed.
     * @param task the task
     * @return the access task
     */
    private Runnable createAccessTask(final Runnable task) {
        return new Runnable() {

            public void run() {
                // Cancelled before waiting for the lock and again once it is held, so a preread
                // started while waiting is also stopped.
                cancelPreread();
                synchronized (prereadLock) {
                    cancelPreread();
                    try {
                        task.run();
                    } catch (Exception ex) {
                        // Exceptions from the task are printed and swallowed; preread is restarted
                        // in every case.
                        ex.printStackTrace();
                    } finally {
                        startPrereadIfNeeded();
                    }
                }
            }
        };
    }

    /**
     * Enqueues fetching the documents between the given minimum and
     * maximum record indices from the document storage.
     * When fetching completes and the view handler has a vertical scrollbar,
     * the visible documents are replaced, the listeners are notified
     * and the visible cells are updated.
     * @param vh the view handler
     * @param irec_min minimum number of the record to read first
     * @param irec_max maximum number of the record to read last
     */
    public void enqueueFetching(final ViewHandler vh, final int irec_min, final int irec_max) {

        // A request that maps to the same top and bottom rows as the last one enqueues nothing.
        final int topRow = vh.rowFromRecordIndex(irec_min);
        final int bottomRow = vh.rowFromRecordIndex(irec_max);
        if (topRow == currentTopRow && bottomRow == currentBottomRow) {
            return;
        }
        // Updated at enqueue time. A queued job compares its own topRow with this, so older
        // fetches are skipped after further scrolling.
        currentTopRow = topRow;
        currentBottomRow = bottomRow;
        cancelPreread();
        Runnable r = new Runnable() {

            public void run() {
                MDocSource ds = docStorage.getDocSource();
                // With a source: the maximal record count minus the storage offset, e.g. 1000 -
                // 200 gives 800. Without a source: the storage size.
                int dssize = (ds != null) ? ds.getRecordCountMax() - docStorage.getOffset() : docStorage.getSize();
                // Skipped when the first record lies beyond the data and no more can be read, or
                // when a newer fetch has replaced this one.
                if ((irec_min >= dssize && (ds == null || ds.isEndReached())) || topRow != currentTopRow) {
                    return;
                }
                cancelPreread();  // stop the preread task
                synchronized (prereadLock) {
                    cancelPreread();
                    // If irec_min is not reached yet but the source has more, nothing is fetched
                    // and only preread is restarted.
                    if (irec_min < dssize) {
                        // Inclusive range: irec_min 10 and irec_max 19 give 10 slots.
                        MDocument[] docs = new MDocument[irec_max + 1 - irec_min];
                        // Storage listeners are saved here and restored in the finally block,
                        // whatever reading does to them, errors included.
                        MDocStorage.Listener[] dslisteners = docStorage.getListeners();
                        try {
                            // If a record is unavailable, the loop stops; the remaining slots stay
                            // null and the partial array is still shown.
                            for (int irec = irec_min; irec <= irec_max; irec++) {
                                docs[irec - irec_min] = docStorage.getMainDoc(irec);
                            }
                        } catch (MDocStorage.RecordUnavailableException ex) {
                        } catch (IOException ex) {
                            if (errorDisplay != null) {
                                errorDisplay.error("Read error after molecule " + (docStorage.getSize()) + ":\n"
                                        + ex.getMessage(), ex);
                            }
                            // After a read error the visible documents are kept and preread is not
                            // restarted.
                            return;
                        } finally {
                            docStorage.setListeners(dslisteners);
                        }

                        // Visible documents are replaced only when the view has a vertical
                        // scrollbar.
                        if (vh.hasVerticalScrollbar()) {
                            VisibleDocuments oldvd = vh.getVisibleDocs();
                            VisibleDocuments vd = new VisibleDocuments(irec_min, docs);
                            vh.setVisibleDocs(vd);
                            if (listeners != null) {
                                for (int i = 0; i < listeners.size(); i++) {
                                    Listener l = listeners.get(i);
                                    l.recordsRetrieved(docStorage, oldvd, vd);
                                }
                            }
                            guiUpdate(vh, irec_min);
                        }
                    }
                    startPrereadIfNeeded();
                }
            }
        };

        scheduler.invokeLater(r, irec_min, "update visible cells");

    }

    /**
     * Cancels the preread process.
     */
    public void cancelPreread() {
        // Does nothing before setProgressBar has been called.
        if (prereadProgressMonitor != null) {
            prereadProgressMonitor.setCanceled(true);
        }
    }

    private void guiUpdate(final ViewHandler vh, final int irec_min) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                VisibleDocuments vd = vh.getVisibleDocs();
                if (vd != null) {
                    int irec = vd.getRecordIndex();
                    // Cells are updated only if the visible documents still start at irec_min,
                    // since a later fetch may have replaced them. guiUpdater runs in any case.
                    if (irec == irec_min) {
                        int row = vh.rowFromRecordIndex(irec_min);
                        vh.updateVisibleCells(row);
                    }
                }
                if (guiUpdater != null) {
                    guiUpdater.run();
                }
            }
        });
    }

    public interface Listener {

        /**
         * Called when the retrieved records have been set as the visible documents.
         * @param docStorage the docStorage from which the records has been read
         * @param oldDocs the visible documents before retrieving the new records
         * @param newDocs the visible documents after retrieving the new records
         */
        public void recordsRetrieved(MDocStorage docStorage, VisibleDocuments oldDocs,
                VisibleDocuments newDocs);
    }
}
