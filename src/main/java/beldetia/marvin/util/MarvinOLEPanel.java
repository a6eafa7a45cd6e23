/*
 * Wraps a chemical structure sketch pane in a Swing panel for an OLE host. The host can read the
 * drawn molecule as text or binary formats, load a molecule from source, and get an EMF rendering.
 * Construction sets a license environment and the system look and feel, then builds the sketch
 * pane, whose inner panel fills the centre. Molecule getters and setters share a one-permit
 * semaphore. Imports run on the Swing event thread, queued if needed, and the permit is freed only
 * after the import has finished, so a later getter sees the new structure. Undo histories live in
 * a static map keyed by a caller-given id, shared by every instance.
 */
package beldetia.marvin.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.MarvinOLETransfer;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one sketch pane and its inner panel; the four toolbar getters map host-side positions to
 * the panel's named toolbars.
 */
public class MarvinOLEPanel extends JPanel implements OLEEmbeddable {
    private static final long serialVersionUID = -6975415959061110410L;

    private static final boolean DEBUG = false;

    private static final Logger LOG = LoggerFactory.getLogger(MarvinOLEPanel.class.getName());

    /**
     * Static, so an id reused across instances gets the same undo history; entries are added on
     * the first import with an id and never removed here.
     */
    private static final Map<String, History> histories = new HashMap<String, History>();

    /**
     * When non-blank, getEMF passes this string to the exporter verbatim and ignores the width and
     * height it is given.
     */
    private String emfExportOptions = null;

    private MSketchPane msketch;

    private SketchPanel sketchPanel;

    /**
     * A Semaphore rather than a lock because a queued import releases the permit on the event
     * thread, not the thread that acquired it, which a Semaphore permits.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Cleared at the start of each setMolecule and set when reading or closing the importer fails;
     * setSkc and setCdx report it after waiting for the import.
     */
    private boolean importExceptionCaught = false;

    /**
     * True makes getMRV export the panel's current global GUI properties; false makes it export
     * those read with the last imported structure, which stay null until an import has run.
     */
    private boolean retainGUIPropertiesOnPanel = true;

    private MPropertyContainer structureGUIProperties;

    /**
     * Keeps GUI properties on the panel, the same as passing true.
     */
    public MarvinOLEPanel() {
        this(true);
    }
    
    /**
     * License environment and clipboard resources are set up before look and feel, and look and
     * feel before init, so the Swing components built there use the system look. A failed
     * look-and-feel change is only logged and construction goes on.
     */
    public MarvinOLEPanel(boolean retainGUIPropertiesOnPanel) {
        LOG.debug("Start constructor");
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        MarvinOLETransfer.disablePermanentOLE();
        ClipboardHandler.startPermanentResources();
        
        this.retainGUIPropertiesOnPanel = retainGUIPropertiesOnPanel;
        
        try {
            LOG.debug("Setting LookAndFeel to: {}", UIManager
                    .getSystemLookAndFeelClassName());

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            LOG.debug("LookAndFeel has been set to: {}", UIManager
                    .getLookAndFeel().getName());
        } catch (Exception e) {
            LOG.error("L&F problem", e);
        }

        init();
        LOG.debug("End constructor");
    }

    /**
     * Must run after the look-and-feel change; the toolbar getters dereference sketchPanel, so it
     * is assigned before they are called. Toolbars are made non-floatable so they cannot be
     * dragged out of the host's layout.
     */
    private void init() {
        LOG.debug("Start initialization");

        LOG.debug("Loading UserSettings.");
        UserSettings settings = new UserSettings();
        LOG.debug("UserSettings loaded.");

        LOG.debug("Constructing MsketchPane.");
        msketch = new MSketchPane(settings);
        LOG.debug("MSketchPane constructed.");

        sketchPanel = msketch.getMolPanel();
        LOG.debug("SketchPanel recieved from pane.");

        LOG.debug("Setting layout for MarvinOLEPanel");
        setLayout(new BorderLayout());
        add(sketchPanel, BorderLayout.CENTER);
        LOG.debug("Layout has been set, SketchPanel added to MarvinOLEPanel.");

        // keeping user defined layout
        getLeftToolBar().setFloatable(false);
        getTopToolBar().setFloatable(false);
        getBottomToolBar().setFloatable(false);
        getRightToolBar().setFloatable(false);
        LOG.debug("Toolbars are not floatable from now on.");

        LOG.debug("End initialization");
    }

    /**
     * Pairs with startPermanentResources in the constructor.
     */
    public void release() {
        ClipboardHandler.releasePermanentResources();
    }
    
    public Component getSketch() {
        LOG.info("Request for inner SketchPanel object for MarvinOLEPanel.");
        return sketchPanel;
    }

    @Override
    public JToolBar getBottomToolBar() {
        LOG.info("Request for bottom toolbar object for MarvinOLEPanel.");
        // Named toolbars map to positions: "mytemplates" bottom, "tools" left, "atoms" right,
        // "general" top.
        return sketchPanel.getToolbar("mytemplates");
    }

    @Override
    public JToolBar getLeftToolBar() {
        LOG.info("Request for left toolbar object for MarvinOLEPanel.");
        return sketchPanel.getToolbar("tools");
    }

    @Override
    public JMenuBar getMainMenuBar() {
        LOG.info("Request for main menubar object for MarvinOLEPanel.");
        return msketch.getJMenuBar();
    }

    @Override
    public JToolBar getRightToolBar() {
        LOG.info("Request for right toolbar object for MarvinOLEPanel.");
        return sketchPanel.getToolbar("atoms");
    }

    @Override
    public JToolBar getTopToolBar() {
        LOG.info("Request for top toolbar object for MarvinOLEPanel.");
        return sketchPanel.getToolbar("general");
    }

    /**
     * Posting to the event thread lets a host call this from any thread; invalidate marks the
     * layout stale before the panel, the toolbars and the menu bar are repainted.
     */
    @Override
    public void repaintAll() {
        LOG.info("Enque a repaint all request into EDT.");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LOG.info("Run a repaint call for the MarvinOLEPanel components in EDT.");
                invalidate();
                sketchPanel.repaint();
                getTopToolBar().repaint();
                getBottomToolBar().repaint();
                getLeftToolBar().repaint();
                getRightToolBar().repaint();
                getMainMenuBar().repaint();
                LOG.info("Repaint called for components in MarvinOLEPanel.");
            }
        });

        LOG.info("Repaint all request enqued.");
    }

    public String getEMFExportOptions() {
        LOG.info("Request for EMF export options of MarvinOLEPanel. Returning: {}", emfExportOptions);
        return emfExportOptions;
    }

    public void setEMFExportOptions(String options) {
        LOG.info("Setting EMF export options of MarvinOLEPanel to: {}", options);
        emfExportOptions = options;
    }

    /**
     * Returns null if the wait for the permit is interrupted, or if export fails; in the second
     * case the permit is still released.
     */
    public String getMOL() {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"mol\" format.");
        if (!acquireSempahore()) return null;

        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(msketch.
                    getMol().getDocument(), "mol");
        } catch (IOException e) {
            LOG.error("MOL export error", e);
        }
        releaseSemaphor();
        LOG.debug("Returning Molecule source: {}", molstr);
        return molstr;
    }


    public String getSmiles() {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"smiles\" format.");
        if (!acquireSempahore()) return null;

        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(msketch
                    .getMol().getDocument(), "smiles");
        } catch (IOException e) {
            LOG.error("Smiles export error", e);
        }
        releaseSemaphor();
        LOG.debug("Returning Molecule source: {}", molstr);
        return molstr;
    }

    /**
     * The flag that makes the panel save global GUI properties is forced on for the export and
     * restored afterwards. The output is built from the exporter's open, convert and close pieces.
     * On MolExportException the text built so far is returned, possibly empty; null comes back
     * only when the wait for the permit is interrupted.
     */
    public String getMRV() {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"mrv\" format.");
        if (!acquireSempahore()) return null;

        LOG.debug("Set up SketchPanel inside MarvinOLEPanel to export GUI properties into mrv.");
        boolean tmp = msketch.getMolPanel().getSaveGlobalGUIProperties();
        msketch.getMolPanel().setSaveGlobalGUIProperties(true);

        StringBuilder molstr = new StringBuilder();

        LOG.debug("Exporter has been set up.");
        try {
            MrvExport cv = (MrvExport) MFileFormatUtil.createExportModule("mrv");
            cv.setGlobalGUIProperties(retainGUIPropertiesOnPanel ? msketch.getMolPanel().getGlobalGUIProperties() : structureGUIProperties);
            molstr.append((String)cv.open("mrv"));

            Molecule mol = msketch.getMol();
            if (mol.getDocument() != null) {
                // Stores the current zoom in the document, with the resolution correction removed,
                // so it travels inside the MRV; skipped when the molecule has no document.
                mol.getDocument().properties().set("scale", new MDoubleProp(
                        MolPainterCommon.removeResolutionCorrectionFromScale(msketch.getScale())));
            }
            molstr.append((String)cv.convert(mol));
            molstr.append((String)cv.close());

        } catch (MolExportException e) {
            LOG.error("MRV export error", e);
        }
        LOG.debug("Set back the original behaviour for SketchPanel regarding GUI property saving.");
        msketch.getMolPanel().setSaveGlobalGUIProperties(tmp);

        releaseSemaphor();

        LOG.debug("Returning Molecule source: {}", molstr);
        return molstr.toString();
    }

    /**
     * Gives an empty array, not null, when export fails or yields nothing; null only when the wait
     * for the permit is interrupted.
     */
    public byte[] getSkc() {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"skc\" format.");
        if (!acquireSempahore()) return null;

        byte[] molsrc = null;
        try {
            molsrc = MolExporter.exportToBinFormat(
                    msketch.getMol().getDocument(),
                    "skc");
        } catch (IOException e) {
            LOG.error("Skc export error", e);
        }
        if (molsrc == null) {
            molsrc = new byte[0];
        }
        releaseSemaphor();
        LOG.debug("Returning Molecule source: {}", molsrc);
        return molsrc;
    }

    /**
     * Same contract as getSkc, for the cdx format.
     */
    public byte[] getCdx() {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"cdx\" format.");
        if (!acquireSempahore()) return null;

        byte[] molsrc = null;
        try {
            molsrc = MolExporter.exportToBinFormat(
                    msketch.getMol().getDocument(),
                    "cdx");
        } catch (IOException e) {
            LOG.error("Cdx export error", e);
        }
        if (molsrc == null) {
            molsrc = new byte[0];
        }
        releaseSemaphor();
        LOG.debug("Returning Molecule source: {}", molsrc);
        return molsrc;
    }

    /**
     * Overloads without an id all use "default", so they share one undo history.
     */
    public void setMRV(String src) {
        setMRV(src, "default");
    }

    public void setMOL(String src) {
        setMOL(src, "default");
    }

    public void setSmiles(String src) {
        setSmiles(src, "default");
    }

    private void setMolecule(String src, String id, String format) {
        // getBytes uses the platform default charset before the source is handed to the importer.
        setMolecule(src.getBytes(), id, format);
    }

    /**
     * Takes the permit itself. On the event thread it imports at once; otherwise it queues the
     * import and returns while still holding the permit, which the queued task's finally block
     * frees. Callers therefore get no result, but any following getter or setter blocks until the
     * import is done.
     */
    private void setMolecule(final byte[] src, final String id, final String format) {
        LOG.info("Setting molecule on MarvinOLEPanel. Id: {} format: {} molecule source: {}", new Object[] {id, format, new String(src)});

        if (!acquireSempahore()) return;

        importExceptionCaught = false;

        if (SwingUtilities.isEventDispatchThread()) {
            try {
                setMoleculeImpl(src, id, format);
            } finally {
                releaseSemaphor();
            }
        } else {
            LOG.info("Enque Molecule setting to EDT because setMolecule were not called from EDT.");

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        setMoleculeImpl(src, id, format);
                    } finally {
                        releaseSemaphor();
                    }
                }
            });
        }

    }

    /**
     * A null source returns early without touching the history or the sketch.
     */
    private void setMoleculeImpl(byte[] src, final String id, final String format) {

        if (src == null) {
            LOG.debug("Molecule source is null, we are ready.");
            return;
        }

        // get history for id, create new if does not exist
        if (histories.get(id) != null) {
            LOG.debug("Setting history information for SketchPanel.");

            // A known id gets its stored history back, and historization is switched off so
            // loading the structure is not recorded as an undo step; a new id gets a fresh, empty
            // history with historization left as it is.
            sketchPanel.setHistory(histories.get(id));
            sketchPanel.getEditor().setHistorizeEnabled(false);
            
            LOG.debug("History information set, HistorizeEnabled false for this Molecule setting.");
        } else {
            LOG.debug("Create history information for panel.");
            History h = new History();
            
            LOG.debug("Setting new empty history for panel.");
            sketchPanel.setHistory(h);
            
            LOG.debug("Store histroy in own cache.");
            histories.put(id, h);
        }

        Molecule mol = null;
        MolImporter importer = null;
        try {
            LOG.debug("Importing molecule source: {}", new String(src));
            // Reads the first structure from the source. Global properties found in it replace the
            // panel's; when the panel does not retain its own, the stored structure properties are
            // replaced even by null.
            importer = new MolImporter(
                    new ByteArrayInputStream(src),
                    format);
            mol = importer.read();
            MPropertyContainer props = importer.getGlobalProperties();
            if (props != null) {
                LOG.debug("Set GUI properties on the panel.");
                sketchPanel.setGlobalGUIProperties(props);
            }
            if (!retainGUIPropertiesOnPanel) {
                structureGUIProperties = props;
            }

            // A structure with fewer than two coordinate dimensions, such as one read without
            // coordinates, gets a 2D layout so it can be drawn.
            if (mol.getDim() < 2) { // structures without 2D coordinates get cleaned in 2D
                LOG.debug("Molecule dimension count is less than 2, cleaning the Molecule.");
                Cleaner.clean(mol, 2, null);
                LOG.debug("Molecule cleaned.");
            }
        } catch (MolFormatException e) {
            // On a read failure mol stays null, and the rest of the method still runs with it.
            importExceptionCaught = true;
            LOG.error("Format cannot be read", e);
        } catch (IOException e) {
            importExceptionCaught = true;
            LOG.error("Error during read", e);
        } finally {
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException ioe) {
                    importExceptionCaught = true;
                    LOG.warn("Error on closing importer", ioe);
                }
            }
        }

        LOG.debug("Setting molecule on MSketch");
        UserSettings us = msketch.getUserSettings();
        // Forces loading of the zoom factor stored in MRV while the molecule is set, then restores
        // the user's setting.
        boolean old = us.getSaveLoadZoomFactorToMRV();
        us.setSaveLoadZoomFactorToMRV(true);
        msketch.setMol(mol);
        us.setSaveLoadZoomFactorToMRV(old);
        LOG.debug("Molecule has been set.");

        // Re-enables historization in a later event-thread task, so it runs after work already
        // queued by setMol; because of this, loading the structure is not recorded as an undo
        // step.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LOG.debug("Setting HistorizeEnabled back to true.");
                sketchPanel.getEditor().setHistorizeEnabled(true);                                
            }
        });
    }

    public void setMRV(String src, String id) {
        setMolecule(src, id, "mrv");
    }

    public void setMOL(String src, String id) {
        setMolecule(src, id, "mol");
    }

    public void setSmiles(String src, String id) {
        setMolecule(src, id, "smiles");
    }

    /**
     * Copies the input so changes the caller makes after this returns cannot reach a queued
     * import. Acquiring and releasing the permit blocks until that import has run. If this wait is
     * interrupted, the flag returned may be from before the import.
     */
    public boolean setSkc(byte[] src, String id) {
        byte[] copyOfSrc = new byte[src.length];
        System.arraycopy(src, 0, copyOfSrc, 0, src.length);
        setMolecule(copyOfSrc, id, "skc");
        // Wait until a queued import has run and released the permit.
        if (acquireSempahore()) releaseSemaphor();
        return !importExceptionCaught;
    }

    /**
     * Same copy, wait and result logic as setSkc, for the cdx format.
     */
    public boolean setCdx(byte[] src, String id) {
        byte[] copyOfSrc = new byte[src.length];
        System.arraycopy(src, 0, copyOfSrc, 0, src.length);
        setMolecule(copyOfSrc, id, "cdx");
        // Wait until a queued import has run and released the permit.
        if (acquireSempahore()) releaseSemaphor();
        return !importExceptionCaught;
    }

    public void centralizeMoleculeDisplay() {
        LOG.info("Try to move the Molecule into the center of the ViewPort.");

        sketchPanel.centralizeMoleculeDisplay();
    }

    /**
     * Non-blank stored options win; otherwise parameters are computed from the size and the sketch
     * settings. IO or argument errors are logged and shown in a dialog, and an empty array is
     * returned instead of null; null only on an interrupted wait.
     */
    public byte[] getEMF(int width, int height) {
        LOG.info("Request for the Molecule in MarvinOLEPanel in \"emf\" format.");
        if (!acquireSempahore()) return null;

        byte[] result = null;
        String params = "";

        if (emfExportOptions != null && !(emfExportOptions.trim().isEmpty())) {
            params = emfExportOptions;
        } else {
            params = getParamsToExporter(width, height);
        }

        try {
            result = createEMFStream(params);
        } catch (IllegalArgumentException iae) {
            LOG.error("", iae);
            JOptionPane.showMessageDialog(null, iae.getMessage());
        } catch (IOException ioe) {
            LOG.error("IO error", ioe);
            JOptionPane.showMessageDialog(null, ioe.getMessage());
        }
        if (result == null) {
            LOG.debug("Result is null, returning empty byte[]");
            result = new byte[0];
        }
        releaseSemaphor();
        LOG.info("Returning emf as a byte array.");
        return result;
    }

    /**
     * Returns false on interrupt; callers then skip their work and must not release, since no
     * permit was taken.
     */
    private boolean acquireSempahore() {
        try {
            LOG.debug("Acquiring semaphore responsible for synchronization of molecule getter and setter methods.");

            semaphore.acquire();
            LOG.debug("Semaphor acquired.");
            return true;
        } catch (InterruptedException ie) {
            LOG.debug("Acquiring semaphore interrupted.");
            return false;
        }
    }

    private void releaseSemaphor() {
        LOG.debug("Releasing semaphore responsible for synchronization of molecule getter and setter methods.");

        semaphore.release();

        LOG.debug("Semaphore released.");
    }

    /**
     * Deselects every atom of the live molecule before export, so the editor's selection is also
     * lost. The molecule goes through MRV text to ImageExportUtil; only when that gives null or no
     * bytes does it fall back to a MolExporter writing into memory with the same parameters.
     */
    private byte[] createEMFStream(String params)
            throws IOException {

        LOG.info("Starting to create EMF format representation with the following options string:" + params);

        MolExporter exporter = null;
        byte[] res = null;

        LOG.debug("Getting Molecule from MSketch");
        Molecule m = msketch.getMol();
        int n = m.getAtomCount();
        LOG.debug("Unselecting atoms.");
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setSelected(false);
        }

        LOG.debug("Export molecule to MRV format.");
        String mrvSource = MolExporter.exportToFormat(m, "mrv");

        LOG.debug("Creating EMF from MRV.");
        res = ImageExportUtil.createEMF(mrvSource, params);

        if (res == null || res.length == 0) {
            // if new emf generator has not returned a result
            // then use freehep to generate emf
            LOG.debug("New emf generator returned null, fallback to freehep.");
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                LOG.debug("Exporting with freehep.");
                exporter = new MolExporter(stream, params);
                exporter.write(m);
                // Close is called here and again in finally; an IOException from the second call
                // is only logged.
                exporter.close();

                LOG.debug("Exporting with freehep is ready, creating byte array from the returned stream.");
                res = stream.toByteArray();
            } finally {
                if (exporter != null) {
                    try {
                        LOG.debug("Closing exporter, if there was a failure, exeption has been thrown.");
                        exporter.close();
                    } catch (IOException ioe) {
                        LOG.debug("Error during close");
                    }
                }
            }
        }

        LOG.debug("Returning result of EMF creation.");
        return res;
    }

    /**
     * Builds exporter parameters from a copy of the user settings plus the panel scale as
     * "imageScale", merged with the panel's global GUI properties. Saving GUI properties in MRV is
     * switched on only for the merge and restored before the parameter string is built.
     */
    private String getParamsToExporter(int w, int h) {
        LOG.info("Creating parameters to image export. Image metrics: width: {} height: {}", w, h);

        boolean tmp = msketch.getUserSettings().getSaveGUIPropertiesInMRV();
        msketch.getUserSettings().setSaveGUIPropertiesInMRV(true);

        LOG.debug("Merging various properties to one Property object.");
        UserSettings us = new UserSettings(msketch.getUserSettings());
        us.setProperty("imageScale", String.valueOf(msketch.getMolPanel().getScale()));
        Properties settings = ImageExportUtil.mergeProperties(
                us,
                msketch.getMolPanel().getGlobalGUIProperties(),
                null);

        // Both sizes must be positive to be used. For example, getEMF(0, 300) ignores the 300 and
        // takes width and height from the painter's bounds of the document, cast to int.
        if (w > 0 && h > 0) {
            settings.setProperty("width", String.valueOf(w));
            settings.setProperty("height", String.valueOf(h));
        } else {
            Rectangle r = sketchPanel.getEditor()
                .getPainter().getBoundsFor(msketch.getMol().getDocument());
            
            settings.setProperty("width", String.valueOf((int) r.getWidth()));
            settings.setProperty("height", String.valueOf((int) r.getHeight()));
        }

        // Requests a transparent background; the "emf:ole," prefix passed next selects the output
        // format for the exporter.
        settings.setProperty("transbg", "true");

        msketch.getUserSettings().setSaveGUIPropertiesInMRV(tmp);

        LOG.debug("Creating parameter string for exporter.");
        String result = ImageExportUtil.createImageExporterParameter(settings, "emf:ole,", msketch.getMol().getDocument());

        LOG.debug("ExporterParameters generated: {}", result);
        return result;
    }
}
