/*
 * Shows a stream of molecule documents as a table in a ViewPanel. start, startNow and
 * enqueueUpdate each hand an UpdateTask to the view handler's SequentialScheduler. When a reload
 * is needed, the task calls setDocSource, which resets the view's MDocStorage and reads a first
 * batch of records on the record fetcher's scheduler. showMolecules then hides the panel and calls
 * initTable, which picks a grid bag or spreadsheet view handler and copies TableOptions into its
 * CellFiller. It then fills the cached cells and shows the panel again. Two listeners keep the
 * view current: the storage listener forwards size changes to the current view handler, and the
 * record fetcher listener fills newly fetched records on the event dispatch thread.
 */
package beldetia.marvin.view.swing;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.TaskScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Provides tabular visualisation functionality for the ViewPanel class.
 */
@PublicAPI
public class TableSupport {

  /**
   * Schedules tasks on the record fetcher of the current view handler.
   */
  public final TaskScheduler scheduler;

  // buffer size used when wrapping a non-rewindable document source
  private static final int TMP_CACHE_SIZE = 512;

  /**
   * preserve user settings
   */
  private final static int SHOWMOL_PRESERVE_SETTINGS = 1;

  /**
   * no hourglass
   */
  private final static int SHOWMOL_NO_HOURGLASS = 2;

  // -------------------------- Members: -----------------------------
  private SDFColoring sdfColoring = null;
  /**
   * Molecule cell size in pixels, written into the grid bag "param" string; setCellSize changes
   * this same instance, so a new size shows only when the grid bag view is next built.
   */
  private Dimension cellSize = new Dimension(64, 64);

  /**
   * Panel whose view handler, storage and properties this class drives; set once in the
   * constructor.
   */
  private ViewPanel viewPanel = null;
  private TableOptions tableOptions = null;

  /**
   * Opens the options dialog; its text and icon are set in the constructor, and it is disabled
   * together with the checkbox actions while the table is rebuilt.
   */
  private final /* FINAL */ Action tableOptionsAction = new AbstractAction() {
    public void actionPerformed(ActionEvent ev) {
      tableOptions.showDialog();
    }
  };

  // Whether fields shown was already initialized automatically:
  private boolean fieldsShownSet = false;

  // Whether molname shown was already initialized automatically:
  private boolean nameShownSet = false;

  /**
   * True only when the storage had zero cache capacity at construction; only then does initCache
   * size the cache from the options.
   */
  private boolean autoCacheSize = false;

  //--- state variables -------------------
  private int startAt = Integer.MAX_VALUE;
  /**
   * startAt and maxSize hold the values last applied by setDocSource; UpdateTask compares them
   * with the current options to decide whether the storage must be reloaded, and these extreme
   * initial values make that first comparison fail unless the options hold the same extremes.
   */
  private int maxSize = Integer.MIN_VALUE;
  /**
   * Name last passed to start or startNow; the no-argument UpdateTask reports load errors under
   * this name.
   */
  private String inputName;

  /**
   * The view handler is looked up on every call because initTable can install a new one through
   * setProperties; with no handler the event is dropped.
   */
  private MDocStorage.Listener myStorageListener =
      new MDocStorage.Listener() {

        // Nothing to do here: cells are filled by the record fetcher listener when records are
        // retrieved.
        public void docProduced(MDocStorage ds, MDocument doc, int irec) {
        }

        // Forwards the old and new sizes so the current view handler can resize its table.
        public void storageSizeChanged(
            MDocStorage ds, int oldsz, int newsz) {
          ViewHandler vh = viewPanel.getViewHandler();
          if (vh != null) {
            vh.storageSizeChanged(oldsz, newsz);
          }
        }

        // Reports the final size once the storage knows its end, for example after the last record
        // has been read.
        public void storageSizeFinalized(MDocStorage ds) {
          ViewHandler vh = viewPanel.getViewHandler();
          if (vh != null) {
            vh.storageSizeFinalized(ds.getSize());
          }
        }

      };

  /**
   * Fills the cells of each retrieved block; it is registered on every new record fetcher in
   * initTable.
   */
  private RecordFetcher.Listener myRFListener
      = new RecordFetcher.Listener() {

        public void recordsRetrieved(
            final MDocStorage ds,
            VisibleDocuments oldvd,
            final VisibleDocuments vd) {
          // the cells are always filled in the event dispatch thread
          try {
            // invokeAndWait keeps the fetcher thread waiting until the cells of records irec to
            // irec+nrec-1 are filled on the event thread; interruption and handler errors are
            // swallowed so fetching goes on.
            EventQueue.invokeAndWait(new Runnable() {
              public void run() {
                int irec = vd.getRecordIndex();
                int nrec = vd.getNumDocuments();
                for (int k = irec; k < irec + nrec; ++k) {
                  MDocument doc = vd.getMainDocument(k);
                  String label = ds.getDocLabel(k, doc);
                  fillCell(k, doc, label, ds.getSize());
                }
              }
            });
          } catch (InterruptedException | InvocationTargetException ex) {
          }
        }

      };

  //--- inner classes ---------------------
  private class UpdateTask implements Runnable {

    /**
     * True only for the no-argument constructor: the current storage is reused when the start and
     * maximum-size options are unchanged.
     */
    private boolean update;
    private String inputLocName;
    private MDocSource docSource;

    /**
     * Rebuilds the table from the storage's current source, so only the layout or options change.
     */
    public UpdateTask() {
      this(true, TableSupport.this.getDocStorage().getDocSource(), null);
    }

    /**
     * Creates UpdateTask
     *
     * @param dsrc the MDocSource
     * @param name the storage description
     */
    public UpdateTask(MDocSource dsrc, String name) {
      // Always forces a reload through setDocSource, because update is false.
      this(false, dsrc, name);
    }

    /**
     * Creates UpdateTask internal method
     *
     * @param u updated
     * @param dsrc docsource
     * @param name storage name
     */
    private UpdateTask(boolean u, MDocSource dsrc, String name) {
      // A null name falls back to inputName, the name from the last start call.
      update = u;
      docSource = dsrc;
      if (name != null) {
        inputLocName = name;
      } else {
        inputLocName = inputName;
      }
    }

    /**
     * The finally ends the hourglass that start, startNow or enqueueUpdate began before scheduling
     * this task, so every exit of run0 keeps begin and end calls balanced.
     */
    public void run() {
      try {
        run0();
      } finally {
        viewPanel.endHourglass();
      }
    }

    /**
     * Either reuses the storage or reloads it, and then either shows the molecules or builds an
     * empty single-cell table when nothing could be loaded.
     */
    private void run0() {

      MDocStorage ds = null;
      // With update set and startAt and maxSize unchanged, the storage already holds the right
      // records, so it is not reread.
      if (update
          && tableOptions.getStartAt() == startAt
          && tableOptions.getMaxSize() == maxSize) {
        ds = getDocStorage();
      } else {
        try {
          // setDocSource returns false when no record could be read; ds then stays null and the
          // empty table branch runs.
          if (setDocSource(docSource)) {
            ds = getDocStorage();
          }
        } catch (final LicenseException lex) {
          // Errors are shown later on the event thread, so this scheduler thread does not wait for
          // the error display.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              viewPanel.getErrorDisplay().error(lex.getMessage(), lex);
            }
          });
        } catch (final Exception ex) {
          // Builds the message from the exception text, adding the source name unless the name is
          // "unknown".
          final StringBuilder s = new StringBuilder(
              "Error during molecule display: " + ex);
          if (!"unknown".equals(inputLocName)) {
            s.append(
                "\nCannot load structures from " + inputLocName + ".");
          }
          EventQueue.invokeLater(new Runnable() {
            public void run() {
              viewPanel.getErrorDisplay().error(s.toString(), ex);
            }
          });
        }
      }

      // A second hourglass pair wraps the display; showMolecules adds its own pair, because only
      // SHOWMOL_PRESERVE_SETTINGS is passed.
      if (ds != null) {
        viewPanel.beginHourglass();
        try {
          // Passing SHOWMOL_PRESERVE_SETTINGS restores the background, navigation mode and
          // rendering after the rebuild instead of changing the clean dimension.
          showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
        } finally {
          viewPanel.endHourglass();
        }
      } else {
        // Size 1 with no storage gives a one-cell layout; examine finds an empty storage and
        // leaves the view type unchanged.
        initTable(1, null, null);
      }
    }
  }

  /**
   * Reads the whole input file again on its own thread through a separate MolImporter so that
   * field names from every record are merged into the options, and rebuilds the table whenever
   * that adds selected fields.
   */
  private class PropertyCounter implements Runnable {

    MDocSource source = null;

    /**
     * Creates PropertyCounter
     *
     * @param f file
     * @param opts options
     */
    PropertyCounter(File f, String opts) {
      // A null file, or an IOException while opening it, leaves source null, so run returns at
      // once.
      if (f == null) {
        return;
      }
      try {
        source = new MolImporter(f, opts);
      } catch (IOException ex) {
      }
    }

    public void run() {
      if (source == null) {
        return;
      }
      try {
        // The early return is inside the try, so the finally still closes the source.
        if (tableOptions == null || !tableOptions.getFieldsShown()) {
          return;
        }
        // Reads until nextDoc returns null; the selected field count is compared before and after
        // each merge to detect new fields.
        for (MDocument doc; (doc = source.nextDoc()) != null; ) {
          int fieldNum = tableOptions.getSelectedFieldCount();
          tableOptions.updateFields(doc);
          if (fieldNum != tableOptions.getSelectedFieldCount()) {
            enqueueUpdate();
          }
        }
      } catch (IOException ex) {
        // A read error ends the scan; the fields gathered so far stay in the options.
        System.err.println("TableSupport.PropertyCounter: " + ex.toString());
      } finally {
        try {
          source.close();
        } catch (IOException ex) {
          System.err.println("TableSupport.PropertyCounter: " + ex.toString());
        }
      }
    }
  }

  //--- public methods --------------------
  /**
   * Creates TableSupport
   *
   * @param vpan the viewpanel
   */
  TableSupport(ViewPanel vpan) {
    // Order matters: the scheduler and options are created before the listeners that use them, and
    // getDocStorage below needs the panel to already have a view handler.
    viewPanel = vpan;

    // Each call looks up the current view handler, so tasks go to whichever record fetcher is
    // installed at that moment.
    this.scheduler =
        new TaskScheduler() {

          public void invokeLater(Runnable task, int index) {
            ViewHandler vh = viewPanel.getViewHandler();
            RecordFetcher rf = vh.getRecordFetcher();
            rf.enqueueAccess(task, index, "user task");
          }

          public void invokeAndWait(Runnable task)
              throws InterruptedException, InvocationTargetException {
            ViewHandler vh = viewPanel.getViewHandler();
            RecordFetcher rf = vh.getRecordFetcher();
            rf.enqueueAccessAndWait(task);
          }

          public void waitForAll() throws InterruptedException {
            ViewHandler vh = viewPanel.getViewHandler();
            SequentialScheduler ss = vh.getScheduler();
            ss.waitForAll();
          }

        };

    sdfColoring = new SDFColoring(viewPanel, null, null);
    tableOptions = new TableOptions(vpan);
    // Any change to the options rebuilds the table.
    tableOptions.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            enqueueUpdate();
          }
        });
    // Sets the clean dimension to the panel's own current value.
    vpan.setCleanDim(vpan.getCleanDim());

    // init field fonts:
    setFieldFont(null, tableOptions.getFieldFontSize());
    setFieldFont("$MolName", tableOptions.getMolNameFontSize());
    setFieldFont("$GenName", tableOptions.getGenNameFontSize());
    setFieldFont("$SMILES", tableOptions.getSMILESFontSize());

    // Zero capacity means no cache size was configured, so initCache chooses one on each rebuild.
    autoCacheSize = getDocStorage().getCacheCapacity() == 0;

    viewPanel.addPropertyChangeListener(
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent ev) {
            String name = ev.getPropertyName();
            // A "file" change enables subset options only when a file is set; "docK" names carry
            // the index K, e.g. "doc3" merges the fields of document 3 into the options.
            if (name.equals("file")) {
              File f = viewPanel.getFile();
              tableOptions.setSubsetChangable(f != null);
            } else if (name.startsWith("doc")) {
              int k = Integer.parseInt(name.substring(3));
              MDocument doc = viewPanel.getDocument(k);
              tableOptions.updateFields(doc);
            }
          }
        });

    // A paste starts a new table only when exactly one document is pasted at record 0 into a panel
    // holding a single molecule.
    viewPanel.addPasteListener(
        new MDocPasteListener() {

          public void mdocsPasted(MDocument[] docs, int irec) {
            if (irec == 0
                && viewPanel.getMolCount() == 1
                && docs.length == 1) {
              start(new ArrayMDocSource(docs), "Pasted Molecule");
            }
          }

        });

    // Gives the options action its text and icon from the BasicActions resources under the key
    // "options".
    SwingUtil.initAction(
        tableOptionsAction, BasicActions.RESOURCES, "options", null);

  }

  /**
   * return the <code>TableOptions</code>
   *
   * @return tableoptions
   */
  public TableOptions getTableOptions() {
    // The options object is shared: changing it and firing its action listeners rebuilds the
    // table.
    return tableOptions;
  }

  /**
   * Set the size (width x height) of the cells.
   *
   * @param size size
   */
  public void setCellSize(Dimension size) {
    // Copies the values, so the caller's Dimension is not kept.
    cellSize.width = size.width;
    cellSize.height = size.height;
  }

  /**
   * Sets the SDF coloring.
   *
   * @param tag the coloring tag, may be <code>null</code>
   * @param props the coloring properties
   */
  public void setSDFColoring(String tag, Properties props) {
    // The new coloring reaches the cell filler at the next showMolecules or initTable.
    sdfColoring = new SDFColoring(viewPanel, tag, props);
  }

  /**
   * Start Table layout
   *
   * @param dsrc the document
   * @param inputLocName the name
   */
  public void start(MDocSource dsrc, String inputLocName) {
    // The hourglass begun here is ended by UpdateTask.run; the index passed is startAt - 1 because
    // startAt counts from 1.
    viewPanel.beginHourglass();
    inputName = inputLocName;
    Runnable r = new UpdateTask(dsrc, inputLocName);
    ViewHandler vh = viewPanel.getViewHandler();
    SequentialScheduler ss = vh.getScheduler();
    ss.invokeLater(r, tableOptions.getStartAt() - 1, "showMolecules");
  }

  /**
   * Same as start, but waits until the update task has finished; interruption or an error in the
   * task is thrown to the caller.
   */
  public void startNow(MDocSource dsrc, String inputLocName)
      throws InterruptedException, InvocationTargetException {
    viewPanel.beginHourglass();
    inputName = inputLocName;
    Runnable r = new UpdateTask(dsrc, inputLocName);
    ViewHandler vh = viewPanel.getViewHandler();
    SequentialScheduler ss = vh.getScheduler();
    ss.invokeAndWait(r);
  }

  /**
   * Update layout for example when options changed
   */
  public void enqueueUpdate() {
    // Rereads the current storage's source; the storage is reused when startAt and maxSize match
    // the options.
    viewPanel.beginHourglass();
    Runnable r = new UpdateTask();
    ViewHandler vh = viewPanel.getViewHandler();
    SequentialScheduler ss = vh.getScheduler();
    ss.invokeLater(r, tableOptions.getStartAt() - 1, "showMolecules");
  }

  /**
   * sets document for a cell
   *
   * @param k position
   * @param doc the document
   * @return whether setting document was successful or not
   */
  public boolean setDocument(int k, MDocument doc) {
    // Passing a null label makes the storage supply the cell label.
    return setDocument(k, doc, null);
  }

  /**
   * returns the storage of the viewpanel
   *
   * @return document storage
   */
  public MDocStorage getDocStorage() {
    // Taken from the current view handler, so it follows any handler installed by initTable.
    return viewPanel.getViewHandler().getStorage();
  }

  /**
   * Returns the default size computed from the table options and the
   * screen size.
   */
  public Dimension getDefaultSize() {
    // Example: grid bag type with 3 rows and 4 columns on a 1920x1080 screen gives w = min(32+256,
    // 1888) = 288 and h = min(32+192, 984) = 224; other types get a width of 512.
    int rows = tableOptions.getMaxRows();
    int cols = tableOptions.getMaxCols();
    int vhtype = tableOptions.getViewHandlerType();
    int w;
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension scr = tk.getScreenSize();
    if (vhtype == 1) { // grid bag view
      w = Math.min(32 + cols * 64, scr.width - 32);
    } else {
      w = 512;
    }
    int h = Math.min(32 + rows * 64, scr.height - 96);
    return new Dimension(w, h);
  }

  /**
   * Adds the options item and four checkbox items; each checkbox also rebuilds the table after its
   * action toggles the option.
   */
  public void makeTableMenu(Container menu) {
    JMenuItem mi;
    menu.add(mi = new ActionMenuItem(tableOptionsAction));
    ActionListener tbloptActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        enqueueUpdate();
      }
    };
    mi = new ActionCheckBoxMenuItem(tableOptions.getFieldsShownAction());
    menu.add(mi);
    mi.addActionListener(tbloptActionListener);

    mi = new ActionCheckBoxMenuItem(tableOptions.getMolNameShownAction());
    menu.add(mi);
    mi.addActionListener(tbloptActionListener);

    mi = new ActionCheckBoxMenuItem(tableOptions.getGenNameShownAction());
    menu.add(mi);
    mi.addActionListener(tbloptActionListener);

    mi = new ActionCheckBoxMenuItem(tableOptions.getSMILESShownAction());
    menu.add(mi);
    mi.addActionListener(tbloptActionListener);
  }

  /**
   * Used to disable the table menus while the table is rebuilt or records are pre-read, and to
   * enable them again afterwards.
   */
  private void setTableMenusEnabled(boolean v) {
    tableOptions.getMolNameShownAction().setEnabled(v);
    tableOptions.getGenNameShownAction().setEnabled(v);
    tableOptions.getSMILESShownAction().setEnabled(v);
    tableOptions.getFieldsShownAction().setEnabled(v);
    tableOptionsAction.setEnabled(v);
  }

  //--------------------------------------------------------------------------
  //- private methods
  //--------------------------------------------------------------------------
  private void showMolecules(final MDocStorage ds, int opts) {
    // An empty storage leaves the current table as it is.
    if (ds.getSize() < 1) {
      return;
    }
    // Saved so that a caller passing SHOWMOL_PRESERVE_SETTINGS keeps these settings after the
    // rebuild.
    final Color savedMolbg = viewPanel.getMolbg();
    final String savedRendering = viewPanel.getRendering();
    String savedNavmode = viewPanel.getNavmode();

    final ViewHandler vh = viewPanel.getViewHandler();
    final int topLeft0 = vh.getTopLeft();
    final int ncols0 = vh.getColumnCount();
    final int nr0 = vh.getNumRecordsInARow();

    // Row of the first visible record, used to keep the scroll position when the column count
    // changes.
    final int topRow0 = topLeft0 / ncols0;

    KeyboardFocusManager kfm
        = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    final Component focusOwner = kfm.getFocusOwner();
    // Focus is requested again at the end only if it was inside the panel before it was hidden.
    final boolean needFocusRequest = focusOwner != null
        && SwingUtilities.isDescendingFrom(focusOwner, viewPanel);

    try {
      EventQueue.invokeAndWait(
          new Runnable() {
            public void run() {
              // The table is rebuilt on the event thread with the panel hidden and menus disabled.
              setTableMenusEnabled(false);
              viewPanel.setVisible(false);
              initTable(ds.getSize(), ds, null);
              // Fetched again because initTable may have replaced the view handler.
              ViewHandler vhandler = viewPanel.getViewHandler();

              int topLeft;
              int ncols = vhandler.getColumnCount();
              int nr = vhandler.getNumRecordsInARow();
              // Example: topLeft0 = 12 with 4 columns and one record per row gives topRow0 = 3;
              // after switching to 1 column the new top-left is (3*1/1)*1 = 3, which keeps the row
              // index, not the record.
              if (ncols == ncols0 && nr == nr0) {
                // nothing changed
                topLeft = topLeft0;
              } else {
                // moved!
                topLeft = (topRow0 * nr0 / nr) * ncols;
              }
              vhandler.setTopLeft(topLeft);
            }
          });
    } catch (InterruptedException ex) {
      // Failures of the rebuild are only printed; filling and showing the panel still go ahead.
      System.err.println("TableSupport.showMolecules: " + ex.toString());
    } catch (InvocationTargetException ex) {
      Throwable t = ex.getTargetException();
      System.err.println("TableSupport.showMolecules:");
      t.printStackTrace();
    }
    // At least 2; used as the new clean dimension when settings are not preserved.
    int dim = Math.max(2, ds.getMaxDimCached());
    sdfColoring.init();
    vh.getCellFiller().setSDFColoring(sdfColoring);
    try {
      // The SHOWMOL_NO_HOURGLASS bit suppresses the hourglass around cell filling.
      if ((opts & SHOWMOL_NO_HOURGLASS) == 0) {
        viewPanel.beginHourglass();
      }
      fillCells(ds);
    } finally {
      if ((opts & SHOWMOL_NO_HOURGLASS) == 0) {
        viewPanel.endHourglass();
      }
    }
    // Preserving restores the saved settings; otherwise only the clean dimension follows the
    // loaded data.
    if ((opts & SHOWMOL_PRESERVE_SETTINGS) != 0) {
      viewPanel.setMolbg(savedMolbg);
      viewPanel.setNavmode(savedNavmode);
      viewPanel.setRendering(savedRendering);
    } else {
      if (dim != viewPanel.getCleanDim()) {
        viewPanel.setCleanDim(dim);
      }
    }
    try {
      // The panel is shown again and the menus re-enabled on the event thread after the cells are
      // filled.
      viewPanel.repaint();
      EventQueue.invokeAndWait(
          new Runnable() {
            public void run() {
              viewPanel.setVisible(true);
              setTableMenusEnabled(true);
              if (needFocusRequest) {
                viewPanel.requestFocusInWindow();
              }
            }
          });
    } catch (InterruptedException ex) {
      System.err.println("TableSupport.showMolecules: " + ex.toString());
    } catch (InvocationTargetException ex) {
      System.err.println("TableSupport.showMolecules: " + ex.toString());
    }
  }

  /**
   * Resets the storage to the new source and reads the first records; returns true when at least
   * one record exists.
   */
  private boolean setDocSource(MDocSource dsrc)
      throws InterruptedException {

    // Recorded so that UpdateTask can later tell whether the options still match the loaded data.
    startAt = tableOptions.getStartAt();
    maxSize = tableOptions.getMaxSize();
    MDocStorage ds = getDocStorage();
    ds.setSize(0);

    int cacheSize;
    // Cache size is maxSize, or three screens of cells: e.g. 3 rows by 4 columns gives 36.
    if (maxSize != 0) {
      cacheSize = maxSize;
    } else {
      int n = tableOptions.getMaxRows() * tableOptions.getMaxCols();
      cacheSize = 3 * n;
    }
    ds.setCacheCapacity(cacheSize);

    // The listener is detached while loading, so the view handler is not resized record by record;
    // it is reattached below with a single size change from 0.
    ds.removeListener(myStorageListener);
    // Null stays null; the subset options can only be changed when there is a source.
    MDocSource dp = getRewindableMDocSource(dsrc);

    tableOptions.setSubsetChangable(dp != null);
    // Records are taken from index startAt-1, limited to maxSize records, with 0 meaning no limit.
    ds.setDocSource(dp, startAt - 1, maxSize);
    tableOptions.initFields();
    tableOptions.setListFont(viewPanel.getFieldFont(null));
    shouldOverwriteGUISettings(ds);

    final MDocStorage fds = ds;
    final int fcacheSize = cacheSize;
    // Reads up to cacheSize documents, gives 2D coordinates to molecules with dimension 0,
    // prepares reaction documents and merges each document's fields into the options.
    Runnable r = new Runnable() {
      public void run() {
        int n;
        MDocument doc;
        Molecule mol;
        MDocStorage ds = fds;
        int cacheSize = fcacheSize;
        try {
          for (n = 0; n < cacheSize; ++n) {
            // FIXME: is it allowed to call getMainDoc from the
            // background thread???
            if ((doc = ds.getMainDoc(n)) == null) {
              break;
            }
            mol = doc.getPrimaryMolecule();
            // FIXME: move 2d fixing stuff to viewer(?s)
            if (mol.getDim() == 0) {
              Fixer2D.fixStructure(mol);
            }
            ReactionEditUtils.initOldDocuments(doc, false);
            tableOptions.updateFields(doc);
          }
          // A full cache with no size limit suggests more records, so the size is grown to about
          // 1.5 times: 36 becomes (108+2)/2 = 55.
          if (ds.getSize() == cacheSize && maxSize == 0) {
            // looks like we have not reached the end...
            ds.setSize((cacheSize * 3 + 2) / 2);
          }
        } catch (MDocStorage.RecordUnavailableException ex) {
          // When reading stops early, maxSize is set to the number of records read.
          maxSize = ds.getSize();
        } catch (IOException ex) {
          maxSize = ds.getSize();
          viewPanel.getErrorDisplay().error(
              "Read error after molecule " + ds.getSize() + ":\n"
              + ex.getMessage(), ex);
        }
      }
    };

    ViewHandler viewhnd = viewPanel.getViewHandler();
    RecordFetcher rf = viewhnd.getRecordFetcher();
    SequentialScheduler scheduler = rf.getScheduler();
    // On the fetcher's own task thread the reader runs directly, because scheduling it and waiting
    // there would wait on itself.
    if (scheduler.isTaskThread()) {
      r.run();
    } else {
      scheduler.invokeLater(r, 0, "initial molecule file reading");
      scheduler.waitForAll();
    }

    ds.addListener(myStorageListener);
    // Tells the view handler about the full size read so far in one step.
    myStorageListener.storageSizeChanged(ds, 0, ds.getSize());
    // The storage was set to size 0 above, so this is false when nothing could be read.
    return ds.getSize() > 0;
  }

  private void shouldOverwriteGUISettings(MDocStorage ds) {
    // The storage's global GUI properties replace the panel's only when the panel saves such
    // properties and the container is non-empty.
    if (viewPanel != null && viewPanel.getSaveGlobalGUIProperties()) {
      MPropertyContainer gpc = ds.getGlobalGUIProperties();
      if (gpc != null && gpc.size() > 0) {
        viewPanel.setGlobalGUIProperties(gpc);
      }
    }
  }

  /**
   * internal method
   */
  private MDocSource getRewindableMDocSource(
      MDocSource baseMDocSource) {
    // A non-rewindable source is wrapped with a 512-record buffer.
    if (baseMDocSource == null) {
      return null;
    } else if (baseMDocSource.isRewindable()) {
      return baseMDocSource;
    } else {
      return new RewindableMDocSource(baseMDocSource, TMP_CACHE_SIZE);
    }
  }

  /**
   * Samples up to the first four records and returns {has fields, has names that are not just
   * record numbers}, or null when the storage is empty or the first record is null.
   */
  private boolean[] examine(MProgressMonitor pmon) {

    int nrecs = 4;
    boolean hasFields = false;
    boolean hasName = false;
    boolean nameIsRecNum = false;

    try {
      MDocStorage ds = getDocStorage();
      int off = ds.getOffset();
      if (ds.getSize() == 0) {
        return null;
      }
      for (int i = 0; i < nrecs && i < ds.getSize(); ++i) {
        MDocument doc = ds.getMainDoc(i, pmon);
        if (doc == null) {
          if (i == 0) {
            return null;
          } else {
            break;
          }
        }
        Molecule m = (Molecule) doc.getMainMoleculeGraph();
        int n = m.getPropertyCount();
        hasFields |= n > 0;
        String name = m.getName().trim();
        hasName |= name.length() != 0;
        // Once one name differs from its record number, nameIsRecNum stays false; e.g. with offset
        // 0, names "1","2","3" keep it true, so the name flag returns false.
        if (i == 0 || nameIsRecNum) {
          nameIsRecNum = name.equals(String.valueOf(off + i + 1));
        }
      }
    } catch (MDocStorage.RecordUnavailableException
        | MDocStorage.CancellationException | IOException ex) {
    }

    return new boolean[]{
        hasFields, hasName && !nameIsRecNum};
  }

  private void initTable(int size, MDocStorage ds, MProgressMonitor pmon) {
    initTable0(size, ds, pmon);
  }

  /**
   * Resolves the view type, applies the automatic name and field defaults once, builds the view,
   * and hooks the new record fetcher and cell filler to this class.
   */
  private void initTable0(int size, MDocStorage ds, MProgressMonitor pmon) {
    TableOptions topts = tableOptions;

    // view handler types: 0 undefined, 1 grid bag, 2 spreadsheet
    int vh = topts.getViewHandlerType();
    // An undefined type first takes the input format's preferred view.
    if (vh == 0) {
      vh = getFormatDefaultView(ds);
    }

    // examine is needed while the type is undefined or the name default has not been applied yet.
    if (vh == 0 || !nameShownSet) {
      boolean[] res = examine(pmon);
      if (res != null) {
        boolean hasFields = res[0];
        if (vh == 0) {
          // Records with fields get the spreadsheet view (2), others the grid bag view (1).
          vh = hasFields ? 2 : 1;
        }
        boolean hasName = res[1];
        // Each default is applied only once and only when the user has not already turned the
        // option on.
        if (!nameShownSet && !topts.isMolNameShown()) {
          topts.setMolNameShown(hasName);
          nameShownSet = true;
        }

        if (!fieldsShownSet && !topts.getFieldsShown()) {
          topts.setFieldsShown(vh == 2);
          fieldsShownSet = true;
        }
      }
    }

    // init field fonts:
    setFieldFont(null, topts.getFieldFontSize());
    setFieldFont("$MolName", topts.getMolNameFontSize());
    setFieldFont("$GenName", topts.getGenNameFontSize());
    setFieldFont("$SMILES", topts.getSMILESFontSize());

    ViewHandler viewhnd = viewPanel.getViewHandler();
    int maxSize = topts.getMaxSize();
    RecordFetcher rf = viewhnd.getRecordFetcher();
    // FIXME: what if getStartAt() < 0 ?
    rf.setEndRecordIndex(
        maxSize != 0
            ? topts.getStartAt() + maxSize - 1
            : Integer.MAX_VALUE);

    // If the type is still 0, no new view is built and the current view handler is kept.
    if (vh == 2) {
      initSpreadsheetView(viewPanel, ds);
    } else if (vh == 1) {
      initGridBagView(viewPanel, size, ds);
    }

    // Fetched again, because building a view replaces the view handler and its record fetcher.
    viewhnd = viewPanel.getViewHandler();
    rf = viewhnd.getRecordFetcher();
    // Removing first keeps the listener from being registered twice on the same fetcher.
    rf.removeListener(myRFListener);
    rf.addListener(myRFListener);

    CellFiller cf = viewhnd.getCellFiller();
    cf.setSDFColoring(sdfColoring);
    cf.setSingleCellLabelShown(topts.isSingleCellLabelShown());
    cf.setMolNameShown(topts.isMolNameShown());
    cf.setGenNameShown(topts.isGenNameShown());
    cf.setSMILESShown(topts.isSMILESShown());
    cf.setFieldsShown(topts.getFieldsShown());
    cf.setSelectedFields(topts.getSelectedFields());

    initCache();

    // The scan thread runs after every rebuild whose source qualifies, reopening the panel's file
    // with the importer's options.
    if (needPropertyCounterThread(ds)) {
      String opts = null;
      if (ds.getDocSource() instanceof MolImporter) {
        opts = ((MolImporter) ds.getDocSource()).getOptions();
      }

      Thread t = new Thread(new PropertyCounter(viewPanel.getFile(), opts));
      t.start();
    }
  }

  /**
   * Only MolImporter sources qualify, and not in the d2s or pdf formats.
   */
  private static boolean needPropertyCounterThread(MDocStorage ds) {
    if (ds == null || !(ds.getDocSource() instanceof MolImporter)) {
      return false;
    }

    MolImporter molImporter = (MolImporter) ds.getDocSource();
    return !"d2s".equals(molImporter.getFormat())
        && !"pdf".equals(molImporter.getFormat());
  }

  /**
   * Maps the format's preferred view to 0 (no preference), 1 (grid bag) or 2 (spreadsheet); any
   * other source gives 0.
   */
  private int getFormatDefaultView(MDocStorage ds) {
    if (ds == null) {
      return 0;
    }

    MDocSource source = ds.getDocSource();
    if (source instanceof MolImporter) {
      MolImporter molImporter = (MolImporter) source;
      MolImportModule molImportModule = molImporter.getMolImportModule();
      if (molImportModule != null) {
        switch (molImportModule.getPreferredView()) {
          case Default:
            return 0;
          case Matrix:
            return 1;
          case Spreadsheet:
            return 2;
        }
      }
    }

    return 0;
  }

  /**
   * Keeps the name and style of the existing font and changes only the size; with no font set, a
   * plain Dialog font is used.
   */
  private void setFieldFont(String key, int sz) {
    Font f = viewPanel.getFieldFont(key);
    f = f == null
        ? new Font("Dialog", Font.PLAIN, sz)
        : new Font(f.getName(), f.getStyle(), sz);
    viewPanel.setFieldFont(key, f);
  }

  /**
   * Example: 10 records with at most 4 columns give cols 4 and rows 3; visible rows are 3 only
   * when that is below the maximum and the size is final, otherwise the maximum. Callers pass a
   * size of at least 1, which keeps cols non-zero.
   */
  private void initGridBagView(ViewPanel vpan, int size, MDocStorage ds) {
    int vCols = tableOptions.getMaxCols();
    int vRows = tableOptions.getMaxRows();
    int cols = size < vCols ? size : vCols;
    int rows = size % cols == 0 ? size / cols : (size / cols) + 1;
    int actualVRows = rows < vRows && (ds == null || ds.isSizeFinal())
        ? rows : vRows;
    int actualVCols = cols < vCols ? cols : vCols;
    int row = 0;
    boolean shMolname = tableOptions.isMolNameShown();
    boolean shGenName = tableOptions.isGenNameShown();
    boolean shSmiles = tableOptions.isSMILESShown();
    boolean shFields = tableOptions.getFieldsShown();
    int nf = shFields ? tableOptions.getSelectedFields().length : 0;
    int fieldFontSize = tableOptions.getFieldFontSize();
    int molnameFontSize = tableOptions.getMolNameFontSize();
    int iupacNameFontSize = tableOptions.getGenNameFontSize();
    int smilesFontSize = tableOptions.getSMILESFontSize();
    // Labels are always shown for more than one record, and for a single record only if the option
    // asks for them.
    boolean showLabels = tableOptions.isSingleCellLabelShown() || size > 1;
    Properties params = new Properties();
    params.setProperty("viewhandler", "GridBagView");
    params.setProperty("rows", "0");
    params.setProperty("cols", "" + cols);
    params.setProperty("visiblecols", "" + actualVCols);
    params.setProperty("visiblerows", "" + actualVRows);
    // The first layout number is 2 plus the selected field count plus one per shown name line:
    // labels on, molecule name shown and 3 fields give 6.
    int nfl = 2 + nf; // label/molecule + fields
    if (shMolname) {
      ++nfl;
    }
    if (shGenName) {
      ++nfl;
    }
    if (shSmiles) {
      ++nfl;
    }
    // Elements take consecutive row numbers in the order label, molecule, name lines, fields, and
    // a skipped element takes no row: labels plus molecule name give L at row 0, M at row 1, T at
    // row 2.
    params.setProperty(
        "layout",
        ":" + nfl + ":1"
        + (showLabels ? ":L:" + (row++) + ":0:1:1:c:h:0:0" : "")
        + ":M:" + (row++) + ":0:1:1:c:b:1:1"
        + (shMolname ? ":T:" + (row++) + ":0:1:1:nw:h:0:0" : "")
        + (shGenName ? ":T:" + (row++) + ":0:1:1:nw:h:0:0" : "")
        + (shSmiles ? ":T:" + (row++) + ":0:1:1:nw:h:0:0" : "")
        + (shFields && nf != 0 ? ":T:" + (row++) + ":0:" + nf + ":1:nw:b:0:0" : ""));
    // Lists the same elements in the same order as the layout, with the cell size for the molecule
    // and font sizes for the text lines.
    params.setProperty(
        "param",
        (showLabels ? ":L:10b" : "")
        + ":M:" + cellSize.width + ":" + cellSize.height
        + (shMolname ? ":T:" + molnameFontSize + ":10:r" : "")
        + (shGenName ? ":T:" + iupacNameFontSize + ":10:r" : "")
        + (shSmiles ? ":T:" + smilesFontSize + ":10:r" : "")
        + (shFields && nf != 0 ? ":T:" + fieldFontSize + ":10:r" : ""));

    vpan.setProperties(params);
    // Reattached to the storage, removing it first so it is not registered twice.
    if (ds != null) {
      ds.removeListener(myStorageListener);
      ds.addListener(myStorageListener);
    }

    RecordFetcher rf = vpan.getViewHandler().getRecordFetcher();
    // The two runnables disable and then re-enable the table menus around the fetcher's
    // pre-reading.
    rf.setPrereadListeners(
        new Runnable() {
          public void run() {
            setTableMenusEnabled(false);
          }
        },
        new Runnable() {
          public void run() {
            setTableMenusEnabled(true);
          }
        });

  }

  /**
   * Builds the spreadsheet handler spec: an optional molecule column, then a ",|" marker before
   * the first text column, then one column per name line and per selected field.
   */
  private void initSpreadsheetView(ViewPanel vpan,
      MDocStorage ds) {
    boolean fixed;
    int h = tableOptions.getRowHeight();
    int w = tableOptions.getColumnWidth();
    Properties params = new Properties();

    StringBuilder sb = new StringBuilder("SpreadsheetView:#");
    int mmf = tableOptions.getMainMolFieldness();
    // A molecule column is added when bit 2 of the option is set, or when the option is 0 and a
    // non-empty storage has no source; e.g. bit 2 with molecule name and SMILES shown gives
    // "SpreadsheetView:#,M,|,T:$MolName,T:$SMILES".
    if ((mmf & 2) != 0
        || (mmf == 0 && (ds != null
        && ds.getSize() != 0 && ds.getDocSource() == null))) {
      sb.append(",M");
    }
    fixed = false;
    if (tableOptions.isMolNameShown()) {
      fixed = fixColumns(fixed, sb);
      sb.append(",T:$MolName");
    }
    if (tableOptions.isGenNameShown()) {
      fixed = fixColumns(fixed, sb);
      sb.append(",T:$GenName");
    }
    if (tableOptions.isSMILESShown()) {
      fixed = fixColumns(fixed, sb);
      sb.append(",T:$SMILES");
    }

    // The storage's field accessor is wrapped once and stored back, so the name and SMILES
    // pseudo-fields can be switched on and off below.
    MFieldAccessor fa = getDocStorage().getFieldAccessor();
    if (!(fa instanceof MFieldAccessorWrapper)) {
      fa = new MFieldAccessorWrapper(fa);
      getDocStorage().setFieldAccessor(fa);
    }
    MFieldAccessorWrapper xfa = (MFieldAccessorWrapper) fa;
    xfa.setMolNameEnabled(tableOptions.isMolNameShown());
    xfa.setGenNameEnabled(tableOptions.isGenNameShown());
    xfa.setSMILESEnabled(tableOptions.isSMILESShown());

    if (tableOptions.getFieldsShown()) {
      String incFields[] = tableOptions.getSelectedFields();
      CellType[] types = tableOptions.getSelectedFieldTypes();

      for (int i = 0; i < incFields.length; ++i) {
        fixed = fixColumns(fixed, sb);
        String typestr = ",T:";
        // Fields of molecule type get molecule columns; every other type gets a text column, and
        // field names are escaped before being appended.
        if (types[i] == CellType.MOLECULE) {
          typestr = ",M:";
        }
        sb.append(typestr);
        String s = EncodingUtil.escape(incFields[i], 2);
        sb.append(s);
      }
    }

    params.setProperty("viewhandler", sb.toString());
    params.setProperty("rowheight", String.valueOf(h));
    params.setProperty("columnwidth", String.valueOf(w));
    params.setProperty("columnwidths", tableOptions.getColumnWidthsString());
    vpan.setProperties(params);
  }

  /**
   * Appends ",|" on the first call only and returns true from then on, so the marker appears once
   * before the first text or field column.
   */
  private boolean fixColumns(boolean fixed, StringBuilder sb) {
    if (!fixed) {
      sb.append(",|");
      return true;
    }
    return fixed;
  }

  /**
   * Fills only the cells whose documents are cached, with a progress dialog; a failing record is
   * reported and skipped.
   */
  private void fillCells(MDocStorage ds) {
    int n = ds.getSize();
    int[] indices = ds.getCachedDocIndices();

    MProgressMonitor pmon =
        new MDialogProgressMonitor(viewPanel, "Reading input");
    for (int i = 0; i < indices.length; ++i) {
      int k = indices[i];
      MDocument doc = null;

      try {
        doc = ds.getMainDoc(k, pmon);
      } catch (MDocStorage.RecordUnavailableException ex) {
        viewPanel.getErrorDisplay().error(
            "Cannot get non-existent record", ex);
      } catch (MDocStorage.CancellationException ex) {
        viewPanel.getErrorDisplay().error(
            "Cannot get record because operation was cancelled", ex);
      } catch (IOException ex) {
        viewPanel.getErrorDisplay().error(
            "Read error before getting molecule " + k + ":\n"
            + ex.getMessage(), ex);
      }

      if (doc != null) {
        String label = ds.getDocLabel(k, doc);
        fillCell(k, doc, label, n);
      }
    }
    // Focus goes back to the panel after filling, as shown in the last line of this method.
    viewPanel.requestFocus();
  }

  /**
   * Returns false when the panel has no view handler; a null label is taken from the storage.
   */
  private boolean setDocument(int k, MDocument doc, String label) {
    ViewHandler vh = viewPanel.getViewHandler();
    if (vh != null) {
      int n = vh.getNumRecords();
      MDocStorage ds = vh.getStorage();
      if (label == null) {
        fillCell(k, doc, ds.getDocLabel(k, doc), n);
      } else {
        fillCell(k, doc, label, n);
      }
      return true;
    }
    return false;
  }

  /**
   * If filling a cell added selected fields while fields are shown, the table is rebuilt so that
   * the new columns appear.
   */
  private void fillCell(int k, MDocument doc, String label, int n) {
    ViewHandler vh = viewPanel.getViewHandler();
    if (vh != null) {
      CellFiller cf = vh.getCellFiller();
      // FIXME: this is probably obsolate:
      if (cf.getSDFColoring() == null) {
        cf.setSDFColoring(sdfColoring);
      }
      TableOptions topts = tableOptions;
      int nf0 = topts.getSelectedFieldCount();
      cf.fillCellInViewApp(k, doc, label, n);
      int nf = topts.getSelectedFieldCount();
      if (nf > nf0 && tableOptions.getFieldsShown()) {
        enqueueUpdate();
      }
    }
  }

  /**
   * Does nothing unless the cache size was left automatic; otherwise uses maxSize, or three
   * screens of cells with at least 100: 3 rows by 4 columns give 36, so 100.
   */
  private void initCache() {
    if (!autoCacheSize) {
      return;
    }
    MDocStorage ds = getDocStorage();
    if (tableOptions.getMaxSize() != 0) {
      ds.setCacheCapacity(tableOptions.getMaxSize());
    } else {
      int sz =
          3 * tableOptions.getMaxRows() * tableOptions.getMaxCols();
      ds.setCacheCapacity(Math.max(sz, 100));
    }
  }

  //--------------------------------------------------------------------------
}
