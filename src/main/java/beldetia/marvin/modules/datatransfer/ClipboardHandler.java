/*
 * Static facade over the clipboard for putting strings, images, molecules, OLE objects and
 * arbitrary Transferables, and for reading them back. Most puts first clear the clipboard
 * (optional), then either run inline or go to a single-thread executor whose Futures are kept in a
 * bounded queue. Every public read first waits for that queue through processFutures(true), so it
 * sees the writes made before it. Molecule conversion goes through the Transferables registry,
 * which picks an MTransferable by format id; a failed OLE copy disables OLE and falls back to a
 * plain molecule copy. A reference count around startPermanentResources/releasePermanentResources
 * starts the native OLE and EMF parts once and stops them, and the background mode, when the last
 * reference is released.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.HTMLTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.modules.win.Jacob;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for molecule clipboard handling. Clipboard put operations can
 * optionally be executed on a background thread.
 *
 */

@PublicAPI
public final class ClipboardHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ClipboardHandler.class.getName());

    /**
     * Cached clipboard; null means getClipboard resolves it again on next access, which
     * OLEFailureHandler relies on by resetting it.
     */
    private static Clipboard mclipboard;

    /**
     * Guards every read and write of mclipboard, so lazy resolution happens once even with the
     * background worker running.
     */
    private static final Object clipboardLock = new Object();

    /**
     * Volatile so the unsynchronized getter sees toggles made by setWorkOnBackground; executor and
     * futures are only non-null after it has been enabled.
     */
    private static volatile boolean workOnBackground = false;

    private ClipboardHandler() {
    }

    static {
        // Initializes the transferable registry when the class loads; several put and get paths
        // call init() again before using it.
        Transferables.getInstance().init();
    }

    /**
     * Read without a lock by isClearClipboardBeforeExport; volatile makes setter changes visible
     * to other threads.
     */
    private static volatile boolean clearClipboardBeforeExport = true;

    /*
     * Whether the native resources, such as JACOB and OLE server, are started.
     */
    private static boolean resourcesStarted = false;

    /**
     * Reference counter used to start the native components only once
     * and to stop them when the last reference is released.
     *
     */
    private static int resourceReferenceCounter = 0;


    /**
     * A single worker thread, so background tasks run in submission order, e.g. a queued clear
     * always runs before the put queued after it.
     */
    private static ExecutorService executor;


    private static final Object futuresLock = new Object();

    /**
     * Pending background tasks, oldest at the head; accessed under futuresLock and null while
     * background mode is off.
     */
    private static Queue<Future<?>> futures;

    /**
     * Once the queue holds this many futures, processFutures waits until fewer than Math.round(10
     * * 0.5f) = 5 remain.
     */
    private static final int FUTUREQUEUEMAXSIZE = 10;


    /**
     * Enabling builds a fresh executor and queue; disabling blocks under futuresLock until every
     * queued task has finished, then shuts the executor down, so no clipboard write is lost.
     */
    public static synchronized void setWorkOnBackground(final boolean b) {
        ClipboardHandler.workOnBackground = b;
        if (ClipboardHandler.workOnBackground) {
            LOG.debug("Starting background infrastructure for clipboard operations.");
            executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
            futures = new LinkedList<>();
            LOG.debug("Background infrastructure for clipboard operations initialized and started.");
        } else {
            LOG.debug("Stopping background infrastructure for clipboard operations.");
            synchronized (futuresLock) {
                if (executor != null && futures != null) {

                    // waiting till processing finishes off the queue:
                    Future<?> t;
                    // Task failures and interrupts are only logged, so disabling always completes
                    // and drains the whole queue.
                    while ((t = futures.poll()) != null) {
                        try {
                            t.get();
                        } catch (InterruptedException e) {
                            LOG.error("worker interrupted", e);
                        } catch (ExecutionException e) {
                            LOG.error("worker error", e);
                        }
                    }
                    futures = null;

                    // killing background process:
                    executor.shutdown();
                    // Nulling executor and futures marks background mode as fully stopped; puts
                    // now run inline because workOnBackground is already false.
                    executor = null;
                }
            }
            LOG.debug("Background infrastructure for clipboard operations stopped.");
        }
    }

    public static boolean getWorkOnBackGround() {
        return workOnBackground;
    }

    /**
     * Set to <code>true</code> if clipboard has to be cleared before each
     * put operation.
     * Default value is true.
     */
    public static synchronized void setClearClipboardBeforeExport(boolean b) {
        clearClipboardBeforeExport = b;
    }

    public static boolean isClearClipboardBeforeExport() {
        return clearClipboardBeforeExport;
    }

    // adds future to queue and processes queue if reaches full size.
    private static void enQueueFuture(Future<?> f) {
        synchronized (futuresLock) {
            // Bounds outstanding work: a full queue makes the caller wait before the new future is
            // added.
            if (futures.size() >= FUTUREQUEUEMAXSIZE) {
                processFutures(false);
            }
            futures.add(f);
        }
    }

    // removes done futures; waits for pending ones if the queue is full or processAll is set
    private static void processFutures(boolean processAll) {
        // no background ops
        if (!getWorkOnBackGround()) {
            // With background mode off, futures may be null, so there is nothing to process.
            return;
        }

        // Worked example for a full queue of 10 pending tasks with processAll false: the loop
        // polls and waits for 6 futures (sizes 10 down to 5), leaving 4.
        synchronized (futuresLock) {
            // removing processed futures from queue
            while (futures.peek() != null && (futures.peek().isDone() || futures.peek().isCancelled())) {
                // Only finished futures at the head are dropped; a pending head stops the sweep
                // even if later ones are done.
                futures.poll();
            }
            // if queue limit reached. Halves queue limit.
            // Or if process all boolean set, than just process all.
            if (futures.size() >= FUTUREQUEUEMAXSIZE || processAll) {
                // wait for half of queue
                while (futures.size() >= Math.round(FUTUREQUEUEMAXSIZE * 0.5f) ||
                        (processAll && futures.peek() != null)) {
                    // With processAll set, the loop continues until the queue is empty, so callers
                    // that read the clipboard see all earlier writes.
                    Future<?> t = futures.poll();
                    try {
                        // Failures are swallowed here because the future has already left the
                        // queue and nothing else consumes its result.
                        t.get();
                    } catch (InterruptedException e) {
                        // processing removed anyway, not further processing needed
                    } catch (ExecutionException e) {
                        // processing removed anyway, not further processing needed
                    }
                }
            }
        }
    }


    // String

    public static void putStringToClipboard(String str) {
        // The clear is queued before the put, so on the single worker thread it can never
        // overwrite the new content.
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            // Returns right away; the task retries itself while the clipboard is busy.
            enQueueFuture(executor.submit(new StringToClipboardTask(str)));
        } else {
            putStringToClipboardImpl(str);
        }
    }

    private static void putStringToClipboardImpl(String str) {
        // A null owner means no lostOwnership callback is registered.
        getClipboard().setContents(new StringSelection(str), null);
    }

    @Deprecated
    public static void putFormattedTextToClipboard(Document doc, int start, int end) {

        // Only HTMLDocument content is converted; any other document type is a logged no-op.
        if (!(doc instanceof HTMLDocument)) {
            LOG.warn("Not HTML document. Cannot put to clipboard.");
            return;
        }

        final String html;
        try {
            html = DocumentConverter.toHTML(doc, start, end);
        } catch (DocumentConversionException e) {
            LOG.warn("Document conversion error", e);
            return;
        }

        // Routed through putTransferableToClipboard so the clear-before-export and background
        // settings apply.
        putTransferableToClipboard(new HTMLTransferable(html));
    }

    // images

    public static void putImageToClipboard(Image img) {
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new ImageToClipboardTask(img)));
        } else {
            putImageToClipboardImpl(img);
        }
    }

    private static void putImageToClipboardImpl(Image img) {
        // The image is wrapped in MarvinImageTransfer, which supplies the flavors offered to
        // readers.
        getClipboard().setContents(new MarvinImageTransfer(img), null);
    }

    // molecule

    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
        // A null format leaves the choice of transferable to the Transferables registry.
        putMoleculeToClipboard(mol, props, null);
    }

    public static void putMoleculeToClipboard(Molecule mol, Properties props, String fmt) {
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new MoleculeToClipboardTask(mol, fmt, props)));
        } else {
            putMoleculeToClipboardImpl(mol, props, fmt);
        }
    }

    private static void putMoleculeToClipboardImpl(Molecule mol, Properties props, String fmt) {
        Transferables.getInstance().init();
        // The OLE format id is not served by a regular transferable; it is diverted to the OLE
        // path, which handles its own fallback.
        if (fmt != null && fmt.equals(Transferables.getInstance().getOLEId())) {
            putOLEToClipboardImpl(mol, props);
            return;
        }
        // For every other format, a configured MTransferable from the registry becomes the
        // clipboard content.
        Transferable transfer = getTransferableFor(mol, props, fmt);
        getClipboard().setContents(transfer, null);
    }

    // OLE

    public static void putOLEToClipboard(Molecule mol, Properties props) {
        // Unlike the other puts, this does not call clearClipboardConditionally; clearing happens
        // only in the failure path of OLEFailedOnCopy.
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new OLEToClipboardTask(mol, props)));
        } else {
            putOLEToClipboardImpl(mol, props);
        }
    }

    private static void putOLEToClipboardImpl(Molecule mol, Properties props) {
        // When OLE has been disabled, this is a silent no-op and the clipboard is left untouched.
        if (!Transferables.getInstance().isOLESupported()) {
            return;
        }
        MarvinOLETransfer oleHandler;
        try {
            // Construction failures fall back to a regular molecule copy rather than leaving the
            // clipboard empty.
            oleHandler = new MarvinOLETransfer(mol, props);
        } catch (MissingResourceException ex) {
            LOG.error("MissingResourceException", ex);
            OLEFailedOnCopy(mol, props);
            return;
        } catch (IOException e) {
            LOG.error("IOException", e);
            OLEFailedOnCopy(mol, props);
            return;
        }
        try {
            // Runtime failures while copying also trigger the fallback; other exception types
            // propagate to the caller or task.
            oleHandler.getDataToClipboard();
        } catch (IllegalStateException ex) {
            LOG.error("IOException", ex);
            OLEFailedOnCopy(mol, props);
        } catch (IllegalArgumentException ex) {
            LOG.error("IOException", ex);
            OLEFailedOnCopy(mol, props);
        } catch (MissingResourceException ex) {
            LOG.error("IOException", ex);
            OLEFailedOnCopy(mol, props);
        }
    }

    /**
     * Clears if configured, disables OLE and drops the cached clipboard, then copies again with a
     * null format; with fmt null the OLE branch in putMoleculeToClipboardImpl is skipped, so this
     * cannot loop back into OLE.
     */
    private static void OLEFailedOnCopy(Molecule mol, Properties props) {
        if (isClearClipboardBeforeExport()) {
            clearClipboard();
        }
        OLEFailureHandler();
        putMoleculeToClipboardImpl(mol, props, null);
    }

    private static void OLEFailureHandler() {
        Transferables.getInstance().removeOLESupport();
        // Dropping the cached instance makes the next getClipboard call fetch the system clipboard
        // again.
        setClipboard(null);
    }

    // transferables

    public static void putTransferableToClipboard(final Transferable t) {
        // Clearing is requested before the task is created, so in background mode it is queued
        // ahead of the write.
        clearClipboardConditionally();
        // The same Runnable runs either on the executor or inline on the caller's thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ClipboardHandler.getClipboard().setContents(t, null);
            }
        };
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(task));
        } else {
            task.run();
        }
    }

    public static boolean convert(TransferDataImporter converter) {
        // Waits for all queued writes so the import reads the latest content.
        processFutures(true);
        Iterator<DataFlavor> flavors = converter.getSupportedFlavors();
        // The contents are read once; flavors are tried in the importer's order and the first
        // successful import stops the loop.
        Transferable transferable = getClipboard().getContents(null);
        while (flavors.hasNext()) {
            DataFlavor flavor = flavors.next();
            // HTML is accepted only from an MTextDocumentTransferable; HTML put there by other
            // sources is never imported.
            if (isHtmlFromExternalSource(transferable, flavor)) {
                continue; // skip html flavor if it came from external source
            }
            // data may be null when the flavor is unavailable or unreadable; the importer is still
            // offered that null.
            Object data = getDataForFlavor(transferable, flavor);
            boolean success = converter.importTransferData(data, flavor);
            if (success) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHtmlFromExternalSource(Transferable transferable, DataFlavor flavor) {
        return !(transferable instanceof MTextDocumentTransferable) && HTMLTransferable.isHtmlFlavor(flavor);
    }

    private static Object getDataForFlavor(Transferable t, DataFlavor flavor) {
        // Availability is checked on the live clipboard, not on t; for an unavailable flavor the
        // result is null without reading t.
        if (!getClipboard().isDataFlavorAvailable(flavor)) {
            return null;
        }

        try {
            return t.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            LOG.warn("Unsupported flavor", flavor);
        } catch (IOException e) {
            LOG.warn("data is no longer available", e);
        }
        return null;
    }

    // getStuff

    public static synchronized void removeOLESupport() {
        // Synchronized on the class, like the other settings and resource methods.
        Transferables.getInstance().removeOLESupport();
    }

    /**
     * Returns clipboard content as String.
     *
     */
    public static String getStringFromClipboard() {
        // Returns null both when no string flavor is available and when reading fails; failures
        // are logged only at debug level.
        processFutures(true);

        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            Transferable t = getClipboard().getContents(null);
            String str;
            try {
                str = (String) t.getTransferData(DataFlavor.stringFlavor);
                return str;
            } catch (UnsupportedFlavorException e) {
                LOG.debug("clipboard not contain String", e);
                return null;
            } catch (IOException e) {
                LOG.debug("clipboard is unreachable", e);
                return null;
            }
        } else {
            return null;
        }
    }

    // Retrieves the molecule data from clipboard using OLE.
    private static Object getDataFromClipboardOLE0() {

        processFutures(true);
        MarvinOLETransfer oleHandler;
        try {
            // Returns null without touching OLE state when OLE is not supported; only
            // initialization failures disable OLE below.
            if (!MarvinOLETransfer.isOLESupported()) {
                LOG.warn("OLE not supported");
                return null;
            }
            oleHandler = new MarvinOLETransfer();
        } catch (MissingResourceException ex) {
            LOG.debug("Initialization failed, OLE is not used.", ex);
            // Disables OLE and resets the cached clipboard so later reads skip this path.
            OLEFailureHandler();
            return null;
        } catch (IOException e) {
            LOG.debug("Initialization failed, OLE is not used.", e);
            OLEFailureHandler();
            return null;
        }
        return oleHandler.getDataFromClipboard();
    }

    //OLE ended


    /**
     * Returns object from the clipboard. In most cases it is a molecule.
     */

    public static Object getObjectFromClipboard()
            throws IOException {
        return getObjectFromClipboard(null);
    }

    public static Object getObjectFromClipboard(String imageImportServiceURL)
            throws IOException {
        // An OLE result, when present, takes priority and the registered transferables are not
        // consulted.
        Object m = getDataFromClipboardOLE0();
        if (m != null) {
            return m;
        }
        // Falls through to flavor-based conversion when OLE yields nothing.
        Transferable t = getClipboardContents();
        return getObjectFromTransferable(t, imageImportServiceURL);
    }

    /**
     * Returns the clipboard contents.
     */
    public static Transferable getClipboardContents() {
        // Drains pending writes and makes sure the registry is initialized before the contents are
        // read.
        processFutures(true);
        Transferables.getInstance().init();
        return getClipboard().getContents(null);
    }

    public static Object getObjectFromTransferable(Transferable transfer)
            throws IOException {
        return getObjectFromTransferable(transfer, null);
    }

    public static Object getObjectFromTransferable(Transferable transfer, String imageImportServiceURL)
            throws IOException {
        processFutures(true);
        Transferables.getInstance().init();
        Object ret = null;
        DataFlavor[] flavors = transfer.getTransferDataFlavors();
        // Outer loop walks the registry's input transferables in their order, inner loop the
        // clipboard flavors; the first non-null result ends both loops.
        Iterator<MTransferable> ti = Transferables.getInstance().getInputTransferables().iterator();
        while (ret == null && ti.hasNext()) {
            MTransferable t = ti.next();
            for (int i = 0; ret == null && i < flavors.length; i++) {
                // The plain string flavor is skipped here and used only as the last resort below.
                boolean nonStringFlavor = !DataFlavor.stringFlavor.equals(flavors[i]);
                boolean validTransferable = t.isDataFlavorSupported(flavors[i]) && t.isInputAvailable();
                if (nonStringFlavor && validTransferable) {
                    t.setTransfer(transfer);
                    Properties props = new Properties();
                    if (imageImportServiceURL != null && !"http://".equals(imageImportServiceURL)) {
                        props.setProperty("imageImportServiceURL", imageImportServiceURL);
                    }
                    // Each attempt gets its own Properties, so no setting leaks from one
                    // transferable to the next.
                    t.setProperties(props);
                    try {
                        ret = t.getTransferData(flavors[i]);
                        if (ret == null) {
                            LOG.debug("[- DATA] flav: {} , tr: {}", flavors[i], t);
                        } else {
                            LOG.debug("[+ DATA] flav: {} , tr: {}", flavors[i], t);
                        }
                    } catch (UnsupportedFlavorException e) {
                        LOG.warn("Don't care, should not happen", e);
                    } catch (Throwable e) {
                        // Any failure in one converter is logged and ret stays null, so the search
                        // continues with the next flavor or transferable.
                        LOG.error("Misc error", e);
                    }
                } else {
                    LOG.debug("[IGNORED] flav: " + flavors[i] + ", tr: " + t);
                }
            }
        }

        if (ret == null) {
            // Fallback: the registry's string transferable reads stringFlavor; an IOException from
            // it propagates to the caller.
            MTransferable t = Transferables.getInstance().getStringTransferable();
            t.setTransfer(transfer);
            try {
                ret = t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                LOG.error("Don't care, should not happen", e);
            }
        }
        return ret;
    }

    /**
     * Creates transferable for the molecule of the specified format.
     */
    public static Transferable getTransferableFor(Molecule mol,
                                                  Properties props) {
        return getTransferableFor(mol, props, null);
    }

    public static Transferable getTransferableFor(Molecule mol,
                                                  Properties props,
                                                  String fmt) {
        // The registry resolves fmt (null included) to an MTransferable, which is configured with
        // the molecule and properties and returned.
        MTransferable t = Transferables.getInstance().getTransferable(fmt);
        t.setMolecule(mol);
        t.setProperties(props);
        return t;
    }


    /**
     * Not handles OLE format.
     */
    public static boolean isSupportedTransferFormat(String fmtId) {
        // False means the registry has no transferable for this id.
        return Transferables.getInstance().getTransferable(fmtId) != null;
    }

    /**
     * Returns contents as localized names.
     */
    public static List<String> getCopyAsTransferableNames() {
        return Transferables.getInstance().getCopyAsTransferableNames();
    }

    /**
     * Clears the clipboard content.
     */
    public static void clearClipboard() {
        // The EmptyTransferable offers no flavors, so the clipboard reports nothing available
        // afterwards.
        getClipboard().setContents(new EmptyTransferable(), null);
    }

    /**
     * Conditional clipboard clear.
     * Checks {@link ClipboardHandler#isClearClipboardBeforeExport()} value, and clears clipboard, if true
     * (in background thread, if possible for better performance).
     */
    public static void clearClipboardConditionally() {
        // In background mode the clear is queued, which keeps it ordered before the task that
        // follows it.
        if (isClearClipboardBeforeExport()) {
            if (getWorkOnBackGround()) {
                enQueueFuture(executor.submit(new ClipboardClearerTask()));
            } else {
                clearClipboard();
            }
        }
    }

    public static Clipboard getClipboard() {
        synchronized (clipboardLock) {
            Clipboard cb = mclipboard;
            // Lazy resolution happens once under the lock, and the result is cached for later
            // calls.
            if (cb == null) {
                try {
                    cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                } catch (SecurityException sex) {
                    LOG.warn("Cannot access system clipboard -> using local");
                    // A locally created Clipboard is private to this JVM; other applications
                    // cannot see its content.
                    cb = new Clipboard("Marvin");
                }
                mclipboard = cb;
            }
            return cb;
        }
    }

    /**
     * Package-private hook; passing null forces getClipboard to resolve the clipboard again.
     */
    static void setClipboard(Clipboard cb) {
        synchronized (clipboardLock) {
            mclipboard = cb;
        }
    }

    // *******************Transferable registering

    /**
     * Removes transferable descriptor.
     */
    public static TransferableDescriptor removeTransferable(TransferableDescriptor d) {
        // Removal is by the descriptor's name, so any descriptor registered under that name is
        // removed.
        return Transferables.getInstance().removeTransferableDescriptor(d.getName());
    }

    /**
     * Removes transferable descriptor with the specified name.
     */

    public static TransferableDescriptor removeTransferable(String name) {
        return Transferables.getInstance().removeTransferableDescriptor(name);
    }

    public static void addTransferable(final TransferableDescriptor d) {
        Transferables.getInstance().addTransferableDescriptor(d);
    }

    @Deprecated
    public static void addTransferable(final String name, final String className, final Integer priority, final Integer inputPriority, final boolean isdefault, final boolean copyAsTransferable) {
        // Deprecated overload that builds a descriptor without the drag-and-drop flag.
        Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(name, className, priority, inputPriority, isdefault, copyAsTransferable));
    }

    public static void addTransferable(
            final String name,
            final String className,
            final Integer priority,
            final Integer inputPriority,
            final boolean isdefault,
            final boolean copyAsTransferable,
            final boolean dndTransferable) {
        // Full overload; the registry decides how priority, input priority and the flags order the
        // transferables.
        Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(name, className, priority, inputPriority, isdefault, copyAsTransferable, dndTransferable));
    }

    /**
     * Releases a reference to the native helper libraries and resources. When the last reference
     * is released, the background thread, the OLE reference and the EMF generator are stopped.
     * They can be started again with {@link ClipboardHandler#startPermanentResources()}.
     */
    public static synchronized void releasePermanentResources() {
        // The counter never goes below zero; a release without a matching start changes nothing.
        if (resourceReferenceCounter > 0) {
            --resourceReferenceCounter;
        }
        LOG.debug("Releasing reference to native helper libraries and resources.");
        // Native parts are stopped only when they were started and the last reference is gone.
        if (resourcesStarted && resourceReferenceCounter == 0) {
            // Draining the background queue first lets pending OLE or image writes finish before
            // their resources are torn down.
            setWorkOnBackground(false);
            MarvinOLETransfer.removeOLEReference();
            ImageExportUtil.releaseNewEMFGenerator();
            resourcesStarted = false;
        }
        LOG.debug("Native libraries and resources released.");
    }

    /**
     * @see #releasePermanentResources()
     */
    public static synchronized void startPermanentResources() {
        // The counter is incremented even when the early return below is taken, so each start
        // still needs a matching release.
        ++resourceReferenceCounter;
        LOG.debug("Start permanent resources initialization");
        if (!resourcesStarted) {
            // Without JACOB support, OLE and the new EMF generator are disabled and
            // resourcesStarted stays false, so later calls run this check again.
            if (!Jacob.getInstance().isSupported()) {
                Transferables.getInstance().removeOLESupport();
                ImageExportUtil.disableNewEmfGenerator();
                return;
            }
            if (Transferables.getInstance().isOLESupported()) {
                try {
                    LOG.debug("Starting OLE Server");
                    // Creating a MarvinOLETransfer starts the OLE server; on failure only OLE is
                    // disabled and the EMF generator still starts.
                    new MarvinOLETransfer();
                } catch (Exception ex) {
                    LOG.error("MarvinOLE initialization failed", ex);
                    Transferables.getInstance().removeOLESupport();
                }
            }
            LOG.debug("Starting new EMF generator on background.");
            ImageExportUtil.startEMFGenerator();
            // Set last, so a failure earlier in this block leaves the resources marked as not
            // started.
            resourcesStarted = true;
        }
        LOG.debug("End permanent resources initialization");
    }

    /*
     * These classes represent the base Runnable implementations for the ClipboardHandler background processing.
     */

    private static final class ClipboardClearerTask implements Runnable {
        @Override
        public void run() {
            // Retries immediately on IllegalStateException, which Clipboard.setContents throws
            // while the clipboard is unavailable; any other exception ends the task and is kept in
            // its Future.
            boolean isDone = false;
            while (!isDone) {
                try {
                    clearClipboard();
                    isDone = true;
                } catch (IllegalStateException ex) {
                    LOG.error(" wait for clipboard if it is busy.", ex);
                }
            }
        }
    }

    /**
     * Background image put; the image is captured at submission and written with the same
     * busy-retry loop.
     */
    private static final class ImageToClipboardTask implements Runnable {
        private final Image img;

        private ImageToClipboardTask(Image img) {
            this.img = img;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    putImageToClipboardImpl(img);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    LOG.error(" wait for clipboard if it is busy.", ex);
                }
            }
        }
    }

    /**
     * Background string put with the same busy-retry loop as the clearer.
     */
    private static final class StringToClipboardTask implements Runnable {
        private final String str;

        private StringToClipboardTask(String str) {
            this.str = str;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    putStringToClipboardImpl(str);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    LOG.error(" wait for clipboard if it is busy.", ex);
                }
            }
        }
    }

    /**
     * Background molecule put; retries only while the clipboard is busy, and any other exception
     * ends the task with a warning.
     */
    private static final class MoleculeToClipboardTask implements Runnable {
        private final Molecule mol;
        private final String formatId;
        private final Properties props;

        private MoleculeToClipboardTask(Molecule mol, String formatId, Properties props) {
            this.mol = mol;
            this.formatId = formatId;
            this.props = props;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    putMoleculeToClipboardImpl(mol, props, formatId);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    LOG.error(" wait for clipboard if it is busy.", ex);
                } catch (Exception t) {
                    isDone = true;
                    LOG.warn("Error during putting molecule to clipboard", t);
                }
            }
        }
    }

    /**
     * Background OLE put; its fallback to a regular copy runs inside putOLEToClipboardImpl on this
     * worker thread.
     */
    private static final class OLEToClipboardTask implements Runnable {
        private final Molecule mol;
        private final Properties props;

        private OLEToClipboardTask(Molecule mol, Properties props) {
            this.mol = mol;
            this.props = props;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    putOLEToClipboardImpl(mol, props);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    LOG.error(" wait for clipboard if it is busy.", ex);
                } catch (Exception t) {
                    isDone = true;
                    LOG.warn("Error during putting molecule to clipboard", t);
                }
            }
        }
    }

    /**
     * Content used to empty the clipboard: it offers no flavors and rejects every data request.
     */
    private static class EmptyTransferable implements Transferable {

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    }
}
