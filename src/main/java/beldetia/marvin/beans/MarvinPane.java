package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Common functionality for all Marvin panes.
 */
@PublicAPI
public abstract class MarvinPane extends JRootPane
  implements PropertyChangeListener, ComponentListener {
    private static final long serialVersionUID = -9042549845769941129L;

    public static final String VERSION = VersionInfo.getVersion();

    protected MolPanel molPanel;
    protected String params = "";

    /**
     * Shared by all panes and subclasses; each readResources call appends to it and every init
     * applies the whole accumulated text.
     */
    private static StringBuilder resourceSbuf = new StringBuilder();

    /**
     * Static, so setTopLevelContainer on any pane changes the dialog parent for all panes.
     */
    protected static Container topLevelContainer;

    private class MarvinActionListener implements ActionListener, Serializable {
        private static final long serialVersionUID = -4506551831891471655L;

        private List<ActionListener> listeners = new ArrayList<>();

        public int size() {
            return listeners.size();
        }

        public void add(ActionListener l) {
            listeners.add(l);
        }

        public void remove(ActionListener l) {
            listeners.remove(l);
        }

        public void actionPerformed(ActionEvent ev) {
            ActionEvent ev2 = ev;
            // Events raised by the inner panel are re-sourced to this listener so outside
            // listeners never see the internal MolPanel as the source. Events from other sources
            // pass through unchanged.
            if (ev.getSource() == molPanel)
                ev2 = new ActionEvent(this, ev.getID(),
                 ev.getActionCommand(), ev.getModifiers());
            for (ActionListener l : listeners)
                l.actionPerformed(ev2);
        }
    }
    private MarvinActionListener actionListener
          = new MarvinActionListener();

    static {
        readResources(MarvinPane.class, "MarvinPane.properties");
    }

    /**
        Constructor. Must be called from subclass constructor.
    */
    protected MarvinPane() {
    }

    /**
        Registers MenuBarChangeListener for molPanel JMenuBar.
     */
    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        molPanel.addMenuBarChangeListener(l);
    }

    /**
        Registers ActionListener for pane.
     */
    public void addActionListener(ActionListener l) {
        // The shared forwarder is registered on molPanel only when the first outside listener
        // arrives, so molPanel never holds it twice.
        if (actionListener.size() == 0)
            molPanel.addActionListener(actionListener);
        actionListener.add(l);
    }

    /**
        Removes ActionListener from pane.
     */
    public void removeActionListener(ActionListener l) {
        actionListener.remove(l);
        // Detached once the last listener is gone. Removing a listener never added still reaches
        // this check and may detach an already detached forwarder.
        if (actionListener.size() == 0)
            molPanel.removeActionListener(actionListener);
    }

    /**
        Initializes the pane with the given panel.
     */
    protected void init(MolPanel m) {
        init(m, true);
    }

    /**
     * Order matters: molPanel is assigned and made the content pane before setParams, which
     * dereferences molPanel, and init() runs last on the configured panel. The start flag only
     * controls abbreviated-group loading.
     */
    protected void init(MolPanel m, boolean start) {
        Color bg = getBackground();
        if (bg != null)
            m.setBackground(bg);
        molPanel = m;
        setContentPane(m);
        m.setAbbrevGroupLoadingEnabled(start);
        // Applies the text gathered by readResources at class load as the initial parameter set.
        setParams(resourceSbuf.toString());
        m.init();
    }

    /**
        Returns MolPanel, pane component.
     */
    public MolPanel getMolPanel() {
        // A license check guards only this accessor; the other methods reach molPanel directly.
        if (!LicenseHandler.getInstance().isLicensed("Marvin Beans"))
            throw new LicenseException("No valid license found for Marvin Beans integration.");
        return molPanel;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        final Object old = ev.getOldValue(), val = ev.getNewValue();
        // Ancestor changes are handled on the event dispatch thread, deferred when they arrive
        // from elsewhere. All other property names are re-fired unchanged from this pane.
        if (name.equals("ancestor")) {
            if (SwingUtilities.isEventDispatchThread())
                ancestorChange(old, val);
            else {
                Runnable inAwtThread = new Runnable() {
                    public void run() {
                        ancestorChange(old, val);
                    }
                };
                SwingUtilities.invokeLater(inAwtThread);
            }
        } else
            super.firePropertyChange(name, old, val);
    }

    private void ancestorChange(Object old, Object val) {
        super.firePropertyChange("ancestor", old, val);
        // Removed first so the listener is never registered twice across repeated ancestor events.
        removeComponentListener(this);
        if (val != null) {
            // Gaining an ancestor counts as being shown and losing one as being hidden, which
            // restarts or stops the panel through startstop.
            componentShown(new ComponentEvent(this, ComponentEvent.COMPONENT_SHOWN));
            addComponentListener(this);
        }
        else
            componentHidden(new ComponentEvent(this, ComponentEvent.COMPONENT_HIDDEN));
    }

    // ComponentListener

    public void componentResized(ComponentEvent ev) {
        Window parent = SwingUtilities.getWindowAncestor(this);
        // Throws if the pane has no window ancestor; getWindowAncestor returns null in that case.
        molPanel.getUserSettings().setLastSketchFrameSize(parent.getSize());
    }

    public void componentMoved(ComponentEvent ev) {
    }

    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == this)
            molPanel.startstop(false);
        // Re-applies the current enabled state so molPanel matches the pane after being shown.
        setEnabled(isEnabled());
    }

    public void componentHidden(ComponentEvent ev) {
        if (ev.getSource() == this)
            molPanel.startstop(true);
    }

    /**
        Returns whether popupMenus are enabled.
        @see #arePopupMenusEnabled()
     */
    public boolean getPopupMenusEnabled() {
        return arePopupMenusEnabled();
    }

    /**
        Returns whether popupMenus are enabled.
        @see #setPopupMenusEnabled
     */
    public boolean arePopupMenusEnabled() {
        // False until init has attached a panel; the setter is likewise a no-op before then.
        return molPanel != null && molPanel.arePopupMenusEnabled();
    }

    /**
        Enables/disables popups.
     */
    public void setPopupMenusEnabled(boolean b) {
        if (molPanel != null)
            molPanel.setPopupMenusEnabled(b);
    }

    /**
        Returns properties in the format of property file.
     */
    public String getParams() {
        return params;
    }

    /**
        Sets properties in the format of property file.
     */
    synchronized public void setParams(String s) {
        // Decoded with the platform default charset. The defaults come from the "persistent" user
        // settings, and keys in s override them. A load failure is only printed, and the defaults
        // are still applied.
        ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
        Properties props = new Properties();
        props.putAll(getUserSettings().getPropertyMap("persistent"));
        try {
            props.load(bais);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        molPanel.setProperties(props);
        // params keeps the raw text given; getParams does not rebuild it from the panel.
        params = s;
    }

    /**
     * Returns value of parameter named key.
     */
    public String getParameter(String key) {
        return molPanel.getParameter(key);
    }

    /**
        Returns background color.
     */
    public Color getMolbg() {
        return molPanel != null ? molPanel.getMolbg() : null;
    }

    /**
        Sets background color.
     */
    public void setMolbg(Color c) {
        if (molPanel != null) molPanel.setMolbg(c);
    }

    /**
        Returns size of the atom circles.
     */
    public double getAtomsize() {
        return molPanel.getUserSettings().getAtomSize();
    }

    /**
        Sets size of the atom circles.
     */
    public void setAtomsize(double r) {
        molPanel.setAtomsize(r);
    }

    /**
        Returns wedge width.
     */
    public double getBoldBondWidth() {
        return molPanel.getBoldBondWidth();
    }

    /**
        Sets wedge width.
     */
    public void setBoldBondWidth(double w) {
        molPanel.setBoldBondWidth(w);
    }

    /**
        Returns average length of the bonds.
     */
    public double getBondLength() {
        return molPanel.getBondLength();
    }

    /**
        Sets average length of the bonds.
     */
    public void setBondLength(double l) {
        molPanel.setBondLength(l);
    }

    /**
        Returns width of the double and triple bonds in fraction of the bond length.
     */
    public double getBondSpacing() {
        return molPanel.getBondSpacingInCCLengthUnit();
    }

    /**
        Sets width of the double and triple bonds in fraction of the bond length.
     */
    public void setBondSpacing(double w) {
        molPanel.setBondSpacing(w);
    }

    /**
        Returns the coordinate dimensions that are preserved during clean operation
     */
    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    /**
        Sets the coordinate dimensions that are preserved during clean operation
        (1,2,3)
     */
    public void setCleanDim(int d) {
        molPanel.setCleanDim(d);
    }

    /**
        Returns display options.
     */
    public int getDispopts() {
        return molPanel.getDispopts();
    }

    /**
        Sets display options.
     */
    public void setDispopts(int f) {
        molPanel.setDispopts(f, false, true);
    }

    /**
        Returns the current parsed color scheme which controls the colors of atoms and bonds.
     */
    public String getColorScheme() {
        return molPanel.getColorScheme();
    }

    /**
        Sets color scheme which controls the colors of atoms and bonds.
        @param s String containing atom class symbols followed by colors ({&lt;atomlabel&gt;,&lt;color&gt;;}*[*,&lt;color&gt;])
     */
    public void setColorScheme(String s) {
        molPanel.setColorScheme(s);
    }

    public boolean isSetColoringEnabled() {
        return molPanel.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean v) {
        molPanel.setSetColoringEnabled(v);
    }

    /**
        Returns atom and bond rendering scheme for the 3D rendering.
     */
    public String getRendering() {
        return molPanel.getRendering();
    }

    /**
        Sets atom and bond rendering scheme for the 3D rendering.
        @param s string describing rendering scheme in (*,<rendering>[;*,<rendering>])+
        format. Wildcards can be used for atoms and bonds.
        Available styles: *ball* , *atombars*, *wire*, *tube*, *tubewire*

     */
    public void setRendering(String s) {
        molPanel.setRendering(s);
    }

    public double getWireThickness() {
        return molPanel.getUserSettings().getWireThickness();
    }

    public void setWireThickness(double d) {
        molPanel.setWireThickness(d);
    }

    public double getStickThickness() {
        return molPanel.getUserSettings().getStickThickness();
    }

    public void setStickThickness(double d) {
        molPanel.setStickThickness(d);
    }

    public double getBallRadius() {
        return molPanel.getBallRadius();
    }

    public void setBallRadius(double r) {
        molPanel.setBallRadius(r);
    }

    /**
        Returns bond order for wedge connected to stereo center with unspecified stereo preference.
     */
    public String getDownWedge() {
        return molPanel.getUserSettings().getDownWedge();
    }

    /**
        Sets bond order for wedge connected to stereo center with unspecified stereo preference.
     */
    public void setDownWedge(String s) {
        molPanel.setDownWedge(s);
    }

    /**
        Returns atom number visibility.
        @deprecated
     */
    @Deprecated
    public boolean isAtomNumbersVisible() {
        return molPanel.getAtomNumberingType() > 0;
    }

    public int getAtomNumberingType() {
        return molPanel.getAtomNumberingType();
    }

    /**
        Sets atom number visibility.
        @deprecated
     */
    @Deprecated
    public void setAtomNumbersVisible(boolean v) {
        // true maps to numbering type 1; isAtomNumbersVisible treats any type above 0 as visible.
        molPanel.setAtomNumberingType(v ? 1 : 0);
    }

    public void setAtomNumberingType(int type) {
        molPanel.setAtomNumberingType(type);
    }

    /**
        Returns reaction atom map id visibility.
     */
    public boolean isAtomMappingVisible() {
        return molPanel.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean v) {
        molPanel.setAtomMappingVisible(v);
    }

    /**
        Returns atom symbol visibility.
     */
    public boolean isAtomSymbolsVisible() {
        return molPanel.isAtomSymbolsVisible();
    }

    public void setAtomSymbolsVisible(boolean v) {
        molPanel.setAtomSymbolsVisible(v);
    }

    public boolean getLonePairsVisible() {
        return molPanel.getLonePairsVisible();
    }

    public void setLonePairsVisible(boolean v) {
        molPanel.setLonePairsVisible(v);
    }

    /**
        Percent of margin size to the total width.
     */
    public void setMarginSize(double size) {
        molPanel.setMarginSize(size);
    }

    public double getMarginSize() {
        return molPanel.getMarginSize();
    }

    /**
        Returns true when 'Show groupinvariants' option is enabled.
     */
    public boolean isGrinvVisible() {
        return molPanel.isGrinvVisible();
    }

    /**
        Turns on/off the groupinvariant display option.
     */
    public void setGrinvVisible(boolean v) {
        molPanel.setGrinvVisible(v);
    }

    /**
        Returns implicit hydrogen visibility.
     */
    public String getImplicitH() {
        return molPanel.getImplicitH();
    }

    public void setImplicitH(String s) {
        molPanel.setImplicitH(s);
    }

    /**
        Returns chirality support level: 0 = no, 1 = molecular stereo only, 2 = partial (EZ and pseudoasymmetric center) support, 3 = full stereo support
     */
    public int getChiralitySupport() {
        return molPanel.getChiralitySupport();
    }

    /**
        Sets chirality support level: 0 = no, 1 = molecular stereo only, 2 = partial (EZ and pseudoasymmetric center) support, 3 = full stereo support
     */
    public void setChiralitySupport(int l) {
        molPanel.setChiralitySupport(l);
    }

    /**
        Returns EZ label visibility.
     */
    public boolean isEzVisible() {
        return molPanel.isEzVisible();
    }

    public void setEzVisible(boolean v) {
        molPanel.setEzVisible(v);
    }

    /**
        Returns metaperty label visibility.
     */
    public boolean isMPVisible() {
        return molPanel.isMPVisible();
    }

    public void setMPVisible(boolean v) {
        molPanel.setMPVisible(v);
    }

    /**
        Returns bond length visibility.
     */
    public boolean isBondLengthVisible() {
        return molPanel.isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean v) {
        molPanel.setBondLengthVisible(v);
    }

    /**
        Returns the invisible atom sets. Set specific colors by &nbsp; {@link #setAtomSetColor}.
     */
    public long getInvisibleSets() {
        return molPanel.getInvisibleSets();
    }

    public synchronized void setInvisibleSets(long v) {
        molPanel.setInvisibleSets(v);
    }

    /**
        Returns color of i-th atom set. Returns null if displayed with default color.
     */
    public Color getAtomSetColor(int i) {
        return molPanel.getAtomSetColor(i);
    }

    /**
        Sets set color.
        @param i number of set
        @param color set color, pass null to always use default color.
     */
    synchronized public void setAtomSetColor(int i, Color color) {
        molPanel.setAtomSetColor(i, color);
    }

    synchronized public void setBondSetColor(int i, Color color) {
        molPanel.setBondSetColor(i, color);
    }

    /**
        Returns format of molfile to save.
        @return format string
     */
    public String getFormat() {
        String fmt = molPanel.getFormat();
        // A null panel format is reported as "DEFAULT", and setFormat maps null back to the same
        // value, so null never reaches molPanel.
        return fmt == null ? "DEFAULT" : fmt;
    }

    /**
        Sets format of molfile to save.
        @param fmt format string
     */
    public void setFormat(String fmt) {
        molPanel.setFormat(fmt != null ? fmt : "DEFAULT");
    }

    /**
        Returns current moldata file.
     */
    public File getFile() {
        return molPanel.getFile();
    }

    /**
        Sets current file.
     */
    public void setFile(File f) {
        molPanel.setFile(f);
        // Throws NullPointerException when f is null, after the file is already set on the panel.
        molPanel.setLoadCwdToUserSettings(new File(f.getAbsolutePath()));
    }

    /**
        Opens dialog for opening or saving files.
        @param what what to do: "open" or other (e.g. "save")
     */
    public void showFileDialog(String what, Molecule mol) {
        // Any value other than "open", including a different case, leads to the save dialog. A
        // null argument throws.
        if (what.equals("open"))
            molPanel.openMolfile(null, null);
        else
            molPanel.saveMolfile(null, mol, null);
    }

    public int getDebug() {
        return molPanel.getDebug();
    }

    /**
        Sets debug mode.
     */
    public void setDebug(int debug) {
        molPanel.setDebug(debug);
    }

    /**
        Closes pane windows.
     */
    public void closeWindows() {
        molPanel.closeWindows();
    }

    public boolean isExitCanceled() {
        return molPanel.isExitCanceled();
    }

    /**
        Exits the pane.
     */
    public void exit() {
        molPanel.exit();
    }

    /**
        Returns UserSettings object related to molPanel.
     */
    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    public void setUserSettings(UserSettings settings) {
        molPanel.setUserSettings(settings);
    }

    public boolean isSaveIniEnabled() {
        return molPanel.isSaveIniEnabled();
    }

    /**
     * Turns on/off saving properties to file for this panel.
     */
    public void setSaveIniEnabled(boolean v) {
        molPanel.setSaveIniEnabled(v);
    }

    /**
        Returns the current directory for files.
     */
    public File getDirectory() {
        return molPanel.getDirectory();
    }

    /**
      Sets the directory to open/save files.
     */
    public void setDirectory(File wd) {
        molPanel.setDirectory(wd);
        molPanel.setLoadCwdToUserSettings(wd);
        molPanel.setSaveCwdToUserSettings(wd);
    }

    public boolean isExperimentalEnabled() {
        return molPanel.experimentalEnabled;
    }

    /**
        Enables or disables experimental metaproperties.
     */
    public void setExperimentalEnabled(boolean v) {
        molPanel.experimentalEnabled = v;
    }

    /**
        Opens dialog for opening files.
     */
    public void showFileOpenDialog() {
        molPanel.openMolfile(null, null);
    }

    /**
        Always returns null.
        @deprecated
     */
    @Deprecated
    public CommonActions getCommonActions() {
        return null;
    }

    /**
     * Inserts Tools Menu at the specified position. This function is only valid
     * for MViewPane.
     */
    @Deprecated
    public JMenu addToolsMenu(Container m) {
        // Only a ViewPanel gets a tools menu; every other panel returns null.
        if (molPanel instanceof ViewPanel)
            return ((ViewPanel)molPanel).addViewToolsMenu(m);
        else
            return null;
    }

    /**
     * Inserts Help Menu at the specified position.
     */
    public JMenu addHelpMenu(Container m) {
        return molPanel.addHelpMenu(m, false, null);
    }

    /**
        Returns resource bundle with the given name.
     */
    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    /**
        Sets hourglass cursor on pane.
     */
    public void beginHourglass() {
        molPanel.beginHourglass();
    }

    /**
        Clears hourglass cursor on pane.
     */
    public void endHourglass() {
        molPanel.endHourglass();
    }

    /**
        Shows error message to user with "bad" icon.
     */
    public void showErrorDialog(String msg, Throwable ex) {
        molPanel.getErrorDisplay().error(msg, ex);
    }

    /**
        Read and append resources to resourceSbuf
     */
    protected static void readResources(Class<?> cl, String fname) {
        // Lines are appended with '\n' in place of their original terminators. A missing resource
        // is skipped silently; the message is printed only on a read error. The reader is not
        // closed here.
        StringBuilder sbuf = resourceSbuf;
        InputStream is = cl.getResourceAsStream(fname);
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String s;
                while ((s = br.readLine()) != null)
                    sbuf.append(s).append('\n');
            } catch (IOException ex) {
                System.err.println(fname + " not found");
            }
        }
    }

    // Serialization

    public void writeExternal(ObjectOutput out)
            throws IOException {
        UserSettings settings = molPanel.getUserSettings();
        // Format version written first; readExternal rejects anything above 3 and uses it to skip
        // fields older streams lack. Bump it whenever a field is appended, and append only at the
        // end.
        out.writeInt(3); // version

        // Bit positions are part of the stream format and must match readExternal exactly. Bit 3
        // (0x0008) and bits 6, 7 and 12 are never set. Example: popups on and EZ labels on gives
        // 0x0001 | 0x0100 = 0x0101.
        int flags = 0;
        if (arePopupMenusEnabled()) flags |= 0x0001;
        if (isSetColoringEnabled()) flags |= 0x0002;
        if (isAtomSymbolsVisible()) flags |= 0x0004;
        // bit 3 unused
        if (isAtomMappingVisible()) flags |= 0x0010;
        if (isGrinvVisible()) flags |= 0x0020;
        if (isEzVisible()) flags |= 0x0100;
        if (isBondLengthVisible()) flags |= 0x0200;
        if (settings.isBondDraggedAlong()) flags |= 0x0400;
        if (settings.isValenceErrorVisible()) flags |= 0x0800;
        if (settings.isValenceErrorVisibleInView()) flags |= 0x2000;
        out.writeInt(flags);
        // Colors are stored as packed ARGB ints; readExternal rebuilds them with the alpha flag
        // set, so transparency survives the round trip. getMolbg() returns null when no panel is
        // attached, which would throw here.
        out.writeInt(getBackground().getRGB());
        out.writeInt(getMolbg().getRGB());
        out.writeInt(settings.getSketchMolbg2d().getRGB());
        out.writeInt(settings.getSketchMolbg3d().getRGB());
        out.writeInt(settings.getViewMolbg2d().getRGB());
        out.writeInt(settings.getViewMolbg3d().getRGB());
        // Shorts and doubles below are read back in this same order; reordering any write breaks
        // every stored stream.
        out.writeShort(getCleanDim());
        // Placeholder short kept only so the layout stays aligned; the reader discards it.
        out.writeShort(1); // ignored on read
        int chir = getChiralitySupport();
        // Any level outside 1..3 is written as 0, so the reader's four-entry table never gets an
        // index it lacks from this writer.
        out.writeShort(chir == 1 ? (short)1 : chir == 2 ? (short)2 : chir == 3 ? (short)3 : (short)0);
        out.writeLong(getInvisibleSets());
        out.writeDouble(getAtomsize());
        out.writeDouble(getBondSpacing());
        out.writeDouble(getWireThickness());
        out.writeDouble(getStickThickness());
        out.writeDouble(getBallRadius());
        out.writeDouble(settings.getSketchArrowHeadLength());
        out.writeDouble(settings.getSketchArrowHeadWidth());
        out.writeDouble(settings.getSketchArrowTailLength());
        out.writeDouble(settings.getSketchArrowTailWidth());
        // writeUTF throws on null and on strings whose modified UTF-8 form exceeds 65535 bytes, so
        // every string getter here must return non-null.
        out.writeUTF(molPanel.getColorScheme());
        out.writeUTF(settings.getSketchColorScheme());
        out.writeUTF(settings.getViewColorScheme());
        out.writeUTF(molPanel.getRendering());
        out.writeUTF(settings.getSketchRendering2d());
        out.writeUTF(settings.getSketchRendering3d());
        out.writeUTF(settings.getViewRendering2d());
        out.writeUTF(settings.getViewRendering3d());
        out.writeUTF(molPanel.getNavmode());
        out.writeUTF(settings.getViewNavmode2d());
        out.writeUTF(settings.getViewNavmode3d());
        out.writeUTF(getDownWedge());
        out.writeUTF(molPanel.getImplicitH());
        out.writeUTF(settings.getSketchImplicitH());
        out.writeUTF(settings.getViewImplicitH());
        out.writeUTF(molPanel.getAnyBond());
        out.writeUTF(settings.getSketchAnyBond());
        out.writeUTF(settings.getViewAnyBond());
        out.writeUTF(getFormat());
        out.writeUTF(settings.getClean2dOpts());
        out.writeUTF(settings.getClean3dOpts());
        // Added in format version 2; readers of version 1 or lower skip it.
        out.writeBoolean(molPanel.isMPVisible()); //version 2
    }

    public void readExternal(ObjectInput in)
            throws IOException {
        UserSettings settings = molPanel.getUserSettings();
        // Versions 0..3 are accepted. Version 0 streams lack the 3D sketch background and the 3D
        // sketch rendering, and versions below 2 lack the metaproperty flag.
        int version = in.readInt();
        if (version > 3)
            throw new IOException("Cannot deserialize MarvinPane with future version (" + version + ")");

        int flags = in.readInt();
        setPopupMenusEnabled((flags & 0x0001) != 0);
        setSetColoringEnabled((flags & 0x0002) != 0);
        setAtomSymbolsVisible((flags & 0x0004) != 0);
        // bit 3 unused
        setAtomMappingVisible((flags & 0x0010) != 0);
        setGrinvVisible((flags & 0x0020) != 0);
        setEzVisible((flags & 0x0100) != 0);
        setBondLengthVisible((flags & 0x0200) != 0);
        molPanel.setBondDraggedAlong((flags & 0x0400) != 0);
        molPanel.setValenceErrorVisible((flags & 0x0800) != 0);
        molPanel.setValenceErrorVisibleInView((flags & 0x2000) != 0);
        // Each read consumes the next field in writeExternal's order; an extra or missing read
        // shifts every later field.
        setBackground(new Color(in.readInt(), true));

        molPanel.setMolbg(new Color(in.readInt(), true));
        molPanel.setSketchMolbg2d(new Color(in.readInt(), true));
        if (version > 0) {
            molPanel.setSketchMolbg3d(new Color(in.readInt(), true));
        }
        molPanel.setViewMolbg2d(new Color(in.readInt(), true));
        molPanel.setViewMolbg3d(new Color(in.readInt(), true));

        setCleanDim(in.readShort());
        in.readShort(); // ignored
        // Index into the table below; a value outside 0..3 from a foreign stream throws
        // ArrayIndexOutOfBoundsException.
        int chirsupi = (int)in.readShort();
        // maps the serialized chirality index to the support level
        int[] chirsups = new int[4];
        chirsups[0] = 0;
        chirsups[1] = 1;
        chirsups[2] = 2;
        chirsups[3] = 3;
        setChiralitySupport(chirsups[chirsupi]);
        setInvisibleSets(in.readLong());
        setAtomsize(in.readDouble());
        setBondSpacing(in.readDouble());
        setWireThickness(in.readDouble());
        setStickThickness(in.readDouble());
        setBallRadius(in.readDouble());
        settings.setSketchArrowHeadLength(in.readDouble());
        settings.setSketchArrowHeadWidth(in.readDouble());
        settings.setSketchArrowTailLength(in.readDouble());
        settings.setSketchArrowTailWidth(in.readDouble());
        molPanel.setColorScheme(in.readUTF());
        molPanel.setSketchColorScheme(in.readUTF());
        molPanel.setViewColorScheme(in.readUTF());
        molPanel.setRendering(in.readUTF());
        molPanel.setSketchRendering2d(in.readUTF());
        if (version > 0) {
            molPanel.setSketchRendering3d(in.readUTF());
        }
        molPanel.setViewRendering2d(in.readUTF());
        molPanel.setViewRendering3d(in.readUTF());
        molPanel.setNavmode(in.readUTF());
        molPanel.setViewNavmode2d(in.readUTF());
        molPanel.setViewNavmode3d(in.readUTF());
        setDownWedge(in.readUTF());
        molPanel.setImplicitH(in.readUTF());
        molPanel.setSketchImplicitH(in.readUTF());
        molPanel.setViewImplicitH(in.readUTF());
        molPanel.setAnyBond(in.readUTF());
        molPanel.setSketchAnyBond(in.readUTF());
        molPanel.setViewAnyBond(in.readUTF());
        setFormat(in.readUTF());
        molPanel.setClean2dOpts(in.readUTF());
        molPanel.setClean3dOpts(in.readUTF());
        if (version > 1) {
            molPanel.setMPVisible(in.readBoolean());
        }
    }

    // Molecule serialization

    protected static void writeMol(ObjectOutput out, Molecule mol)
            throws IOException {
        // Length-prefixed block: an int byte count followed by the MRV bytes, as readDoc expects.
        byte[] mrv = MolExporter.exportToBinFormat(mol, "mrv");
        out.writeInt(mrv.length);
        out.write(mrv);
    }

    protected static Molecule readMol(ObjectInput in)
            throws IOException {
        // Only the main molecule graph of the document is returned, and it is cast to Molecule.
        return (Molecule)readDoc(in).getMainMoleculeGraph();
    }

    protected static MDocument readDoc(ObjectInput in)
            throws IOException {
        // A negative length makes the array allocation throw; a huge one allocates that much
        // before reading. readFully fails with EOFException if the stream is shorter.
        int len = in.readInt();
        byte[] data = new byte[len];
        in.readFully(data);
        InputStream datain = new ByteArrayInputStream(data);
        MolImporter mi = null;
        try {
            // The importer is closed even when parsing throws; it stays null if the constructor
            // itself fails.
            mi = new MolImporter(datain, "mrv");
            return mi.nextDoc();
        } finally {
            if (mi != null)
                mi.close();
        }
    }

    // ----------- DEPRECATED methods

    /**
        @deprecated Use getBondSpacing()
     */
    @Deprecated
    public double getBondWidth() {
        return getBondSpacing();
    }

    /**
        @deprecated Use setBondSpacing(w)
     */
    @Deprecated
    public void setBondWidth(double w) {
        setBondSpacing(w);
    }

    /**
        @deprecated use getAtomSetColor instead.
     */
    @Deprecated
    public Color getSetColor(int i) {
        return getAtomSetColor(i);
    }

    /**
        @deprecated use setAtomSetColor instead.
     */
    @Deprecated
    public void setSetColor(int i, Color color) {
        setAtomSetColor(i, color);
    }

    /**
        @deprecated use isAtomSymbolsVisible
     */
    @Deprecated
    public boolean getLabels() {
        return molPanel.isAtomSymbolsVisible();
    }

    /**
        @deprecated use setAtomSymbolsVisible
     */
    @Deprecated
    public void setLabels(boolean v) {
        molPanel.setAtomSymbolsVisible(v);
    }

    /**
        @deprecated use isGrinvVisible
     */
    @Deprecated
    public boolean isGrinv() {
        return isGrinvVisible();
    }

    /**
        @deprecated use setGrinvVisible
     */
    @Deprecated
    public void setGrinv(boolean v) {
        setGrinvVisible(v);
    }

    /**
        @deprecated use {@link SwingUtil#createMenu}
     */
    @Deprecated
    public static JMenu createMenu(ResourceBundle rc, String key) {
        return SwingUtil.createMenu(rc, key);
    }

    /**
        @deprecated use {@link SwingUtil#initButton}
     */
    @Deprecated
    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
        SwingUtil.initButton(b, rc, key);
    }

    /**
        @deprecated use {@link SwingUtil#initAction}
     */
    @Deprecated
    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel) {
        SwingUtil.initAction(action, rc, key, accel);
    }

    /**
     * Sets the top-level Container used as the parent for pane-related JDialogs.
     */
    public void setTopLevelContainer(Container tlc) {
        topLevelContainer = tlc;
    }

    public Container getTopLevelContainer() {
        return topLevelContainer;
    }

    /**
     * Returns whether global GUI properties are saved to and read from pane.
     * @see #getSaveGlobalGUIProperties
     * @deprecated
     */
    @Deprecated
    public boolean getReadGlobalGUIProperties() {
        return getSaveGlobalGUIProperties();
    }

    /**
     * Returns whether global GUI properties are saved to pane.
     */
    public boolean getSaveGlobalGUIProperties() {
        // False when no panel is attached yet.
        return molPanel != null && molPanel.getSaveGlobalGUIProperties();
    }

    /**
     * Sets properties that are mapped to static "GUI" properties.
     * @param gp global properties
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        molPanel.setGlobalGUIProperties(gp);
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        //setting the molPanel state to be enabled/disabled:
        molPanel.setEnabled(b);
    }

    public abstract void doPaste();

    /**
     * Sets whether R groups are displayed.
     *
     * @param b value for the option.
     */
    synchronized public void setRgroupsVisible(boolean b) {
        molPanel.setRgroupsVisible(b);
    }

    /**
     * Returns whether R groups option is enabled or not.
     * @return <code>true</code> if R groups option is enabled
     */
    public boolean isRgroupsVisible() {
        return molPanel.isRgroupsVisible();
    }

    /**
     * Returns true if printing is enabled in current panel mode and
     *      it can be requested through the application menu
     */
    public boolean isPrintEnabled() {
        return molPanel.isPrintEnabled();
    }

    /**
     * Determines if printing is enabled in current panel mode and
     *      it can be requested through the application menu
     */
    public void setPrintEnabled(boolean b) {
        molPanel.setPrintEnabled(b);
    }
}
