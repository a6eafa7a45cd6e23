package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * Holds a list of actions for the Display Options of {@link MolPanel}.
 */
public class DispOptsActions extends Collaction implements DispOptConsts {

    /**
     * Maps each COLOR_SCHEMES key to its localized label, filled once in the static block below.
     */
    private static final Hashtable<String,String> COLOR_SCHEME_NAMES = new Hashtable<String, String>();
    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(DispOptsActions.class.getName());

    /**
     * Radio-style groups, indexed in the same order as the mask/offset pairs in setDispOpts.
     */
    private ToggleButtonActionGroup rbPropActions[];

    private ToggleButtonActionGroup implicitHActions;
    private ToggleButtonActionGroup peptideDisplayActions;
    private ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    private ToggleButtonActionGroup atomNumberingTypeAction;
    /**
     * Checkbox actions, indexed in the same order as the flags array in setDispOpts.
     */
    private ToggleButtonAction      flagPropActions[];

    private ToggleButtonAction absLabelVisibleAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction atomPropertiesVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction lonePairsAutoCalcAction;
    private ToggleButtonAction valencePropertiesVisibleAction;
    private ToggleButtonAction ligandErrorVisibleAction;
    private ToggleButtonAction bondLengthVisibleAction;
    private ToggleButtonAction rgroupsVisibleAction;
    private ToggleButtonAction rlogicVisibleAcion;
    private ToggleButtonAction ezVisibleAction;
    private ToggleButtonAction mpVisibleAction;
    private ToggleButtonAction sGroupAttachmentVisibleAction;

    static {
        // The label list is matched to COLOR_SCHEMES by position and must have at least as many
        // entries, or the loop throws ArrayIndexOutOfBoundsException.
        String [] cs = MStringTokenizer.getStringArrayRC("colorSchemeLabels", RESOURCES);
        for (int i = 0; i < COLOR_SCHEMES.length; i++) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], cs[i]);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="constructor">

    /**
     * Creates the display option actions for the given {@link MolPanel}.
     *
     * @param p the MolPanel instance to create for.
     * @param map the mapping of each navigation modes.
     * @param nonelabel the label of none navigation mode.
     */
    public DispOptsActions(MolPanel p, int map[], String nonelabel)
    {
        // navmodeActions is built first because rbPropActions stores it at index 1.
        add( navmodeActions = new NavmodeActions(RESOURCES, p, nonelabel, map) );

        add( implicitHActions = new ImplicitHActions(RESOURCES, p) );
        add( peptideDisplayActions = new PeptideDisplayActions(p) );
        add( colorSchemeActions = new ColorSchemeActions(RESOURCES, p) );
        add( renderingActions = new RenderingActions(RESOURCES, p) );
        add( chiralitySupportActions = new ChiralitySupportActions(RESOURCES, p) );
        add( atomNumberingTypeAction = new AtomNumberingTypeAction(RESOURCES, p) );

        // This order must match the mask/offset pairs in setDispOpts: implicit H, navigation mode,
        // color scheme, rendering, chirality, atom numbering.
        int i = 0;
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[i++] = this.implicitHActions;
        rbPropActions[i++] = this.navmodeActions;
        rbPropActions[i++] = this.colorSchemeActions;
        rbPropActions[i++] = this.renderingActions;
        rbPropActions[i++] = this.chiralitySupportActions;
        rbPropActions[i++] = this.atomNumberingTypeAction;

        add( this.setColoringEnabledAction = new SetColoringEnabledAction(RESOURCES, p) );
        add( this.atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(RESOURCES, p) );
        // This replaces the atomNumberingTypeAction field with a new instance, while
        // rbPropActions[5] still holds the earlier one.
        add( this.atomNumberingTypeAction = new AtomNumberingTypeAction(RESOURCES, p) );
        add( this.atomPropertiesVisibleAction = new AtomPropertiesVisibleAction(RESOURCES, p) );
        add( this.atomMappingVisibleAction = new AtomMappingVisibleAction(RESOURCES, p) );
        add( this.lonePairsVisibleAction = new LonePairsVisibleAction(RESOURCES, p) );
        add( this.valencePropertiesVisibleAction = new ValencePropertiesVisibleAction(RESOURCES, p) );
        add( this.ligandErrorVisibleAction = new LigandErrorVisibleAction(RESOURCES, p) );
        add( this.bondLengthVisibleAction = new BondLengthVisibleAction(RESOURCES, p) );
        add( this.rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, p) );
        add( this.ezVisibleAction = new EzVisibleAction(RESOURCES, p) );
        add( this.mpVisibleAction = new MPVisibleAction(RESOURCES, p) );
        add( this.absLabelVisibleAction = new AbsLabelVisibleAction(RESOURCES, p) );
        add( this.lonePairsAutoCalcAction = new LonePairsAutoCalc(RESOURCES, p) );
        add( this.rlogicVisibleAcion = new RLogicVisibleAction(RESOURCES, p) );
        add( this.sGroupAttachmentVisibleAction = new SGroupAttachmentVisibleAction(RESOURCES, p) );

        // This order must match the flags array in setDispOpts; entries past the end of flags are
        // never updated there.
        i = 0;
        this.flagPropActions = new ToggleButtonAction[11];
        this.flagPropActions[i++] = this.setColoringEnabledAction;
        this.flagPropActions[i++] = this.atomSymbolsVisibleAction;
        this.flagPropActions[i++] = this.atomMappingVisibleAction;
        this.flagPropActions[i++] = this.lonePairsVisibleAction;
        this.flagPropActions[i++] = this.bondLengthVisibleAction;
        this.flagPropActions[i++] = this.rgroupsVisibleAction;
        this.flagPropActions[i++] = this.ezVisibleAction;
        this.flagPropActions[i++] = this.absLabelVisibleAction;
        this.flagPropActions[i++] = this.lonePairsAutoCalcAction;
        this.flagPropActions[i++] = this.atomPropertiesVisibleAction;
        this.flagPropActions[i++] = this.sGroupAttachmentVisibleAction;
    }
    //</editor-fold>

    @Override
    public void initAccelerators(JComponent jc)
    {
        super.initAccelerators(jc);
        // Navigation mode keys are registered for the whole focused window, not only for the
        // component that has focus.
        this.navmodeActions.initInputMap(jc, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    
    /** 
     * Sets the display options on the actions when the options in the {@link MolPanel} changes.
     *
     * @param opts The new display options.
     */
    public void setDispOpts(int opts) {
        // mask and offset pairs, one pair for each group in rbPropActions
        int maskoff [] = {
            3, 0,
            0, 3,
            192, 6,
            RenderingStyle.getDispOptsMask(), RenderingStyle.getDispOptsOffset(),
            49152, 14,
            0, 0
        };
        // A pair with mask 0 leaves its group untouched. Example: with opts = 0xC0, the color
        // scheme value is (0xC0 & 192) >> 6 = 3.
        for( int i=0, l=this.rbPropActions.length; i<l; i++ ) {
            int mask = maskoff[2*i];
            int off = maskoff[2*i+1];
            int v = (opts & mask) >> off;
            if( mask != 0 ) {
                this.rbPropActions[i].setSelectedIndex(v);
            }
        }

        try {
            // Bits 3-5 index MM_MODES, e.g. opts = 0x10 gives index 2; an IllegalArgumentException
            // from setValue is ignored.
            this.navmodeActions.setValue(MM_MODES[(opts & 0x38) >> 3]);
        } catch( IllegalArgumentException e ) {
        }

        // Each flag lines up with the flagPropActions entry at the same index; there are 10 flags
        // for 11 actions, so the last action is never set here.
        int flags[] =
            { 256,
              1024,
              4096,
              16777216,
              8192,
              67108864,
              65536,
              33554432,
              134217728,
              8
            };
        // A bit that is set selects the action and a clear bit deselects it, so every listed
        // action is overwritten on each call.
        for( int i=0; i<flags.length; i++ ) {
            boolean v = (opts & flags[i]) != 0;
            this.flagPropActions[i].setSelected(v);
        }
    }

    /**
     * Sets the extended display options on the actions.
     * @param f The extended display options.
     */    
    public void setDispOptsExt( int f )
    {
        // Bit 0x10 drives the R-logic visibility, 0x40 valence properties and 0x80 ligand errors.
        boolean v = (f & 0x10) != 0;
        this.rlogicVisibleAcion.setSelected( v );

        v = (f & 0x40) != 0;
        this.valencePropertiesVisibleAction.setSelected( v ); 

        v = (f & 0x80) != 0;
        this.ligandErrorVisibleAction.setSelected( v );

        // Bit 0x400 selects the peptide group index: 1 when set, 0 when clear.
        v = (f & 0x400) != 0;
        this.peptideDisplayActions.setSelectedIndex( v ? 1 : 0 );
    }

    /**
     * Returns the colorschemename labels for the given keys.
     *
     * @param key The key for the labelled name in the locale ResourceBundle.
     * @return The label of the color scheme for the specified key.
     */
    public static String getColorSchemeName( String key ) {
        // Returns null for a key that is not among COLOR_SCHEMES.
        return COLOR_SCHEME_NAMES.get( key );
    }

    //<editor-fold defaultstate="collapsed" desc="getter">

    /** 
     * Returns the navigation actions.
     *
     * @return The navigation mode action group.
     */
    public ToggleButtonActionGroup getNavmodeActions() {
        return this.navmodeActions;
    }

    /**
     * Returns the implicit H actions.
     *
     * @return The implicit hydrogen action group.
     */
    public ToggleButtonActionGroup getImplicitHActions() {
        return this.implicitHActions;
    }

    /**
     * Returns the peptide display actions.
     * 
     * @return The peptide display action group.
     */    
    public ToggleButtonActionGroup getPeptideDisplayActions() {
        return this.peptideDisplayActions;
    }

    /**
     * Returns the colorscheme actions.
     *
     * @return The color scheme action group.
     */
    public ToggleButtonActionGroup getColorSchemeActions() {
        return this.colorSchemeActions;
    }

    /**
     * Returns the rendering actions.
     *
     * @return The render action group.
     */
    public ToggleButtonActionGroup getRenderingActions() {
        return this.renderingActions;
    }

    /**
     * Returns the chirality actions.
     * 
     * @return The chirality action group. 
     */
    public ToggleButtonActionGroup getChiralitySupportActions() {
        return this.chiralitySupportActions;
    }

    /**
     * Returns the 'absolute label visible' action.
     *
     * @return The absolute label visible action.
     */
    public ToggleButtonAction getAbsLabelVisibleAction() {
        return this.absLabelVisibleAction;
    }

    /**
     * Returns the 'Colored atoms' action.
     *
     * @return The colored atom action.
     */
    public ToggleButtonAction getSetColoringEnabledAction() {
        return this.setColoringEnabledAction;
    }

    /**
     * Returns the 'atom symbols visible' action.
     *
     * @return The show atom symbol action.
     */
    public ToggleButtonAction getAtomSymbolsVisibleAction() {
        return this.atomSymbolsVisibleAction;
    }
    
    /**
     * Returns the atom numbering type action.
     *
     * @return The atom numbering type action.
     */
    public ToggleButtonActionGroup getAtomNumberingTypeAction() {
        return this.atomNumberingTypeAction;
    }    

    /**
     * Returns the 'show atom properties' action.
     *
     * @return The atom properties visible action.
     */
    public ToggleButtonAction getAtomPropertiesVisibleAction() {
        return this.atomPropertiesVisibleAction;
    }

    /**
     * Returns the 'Atom Mapping' action.
     *
     * @return The show atom mapping action.
     */
    public ToggleButtonAction getAtomMappingVisibleAction() {
        return this.atomMappingVisibleAction;
    }

    /**
     * Returns the lone pairs display action.
     *
     * @return The show lone pairs action.
     */
    public ToggleButtonAction getLonePairsVisibleAction() {
        return this.lonePairsVisibleAction;
    }

    /**
     * Returns the valence properties display action.
     */
    public ToggleButtonAction getValencePropertiesVisibleAction() {
        return this.valencePropertiesVisibleAction;
    }

    /**
     * Returns the 'Ligand Error' display action.
     *
     * @return The ligand error visible action.
     */
    public ToggleButtonAction getLigandErrorVisibleAction() {
        return this.ligandErrorVisibleAction;
    }

    public ToggleButtonAction getLonePairsAutoCalcAction()
    {
        return this.lonePairsAutoCalcAction;
    }

    public ToggleButtonAction getMPVisibleAction()
    {
        return this.mpVisibleAction;
    }

    public ToggleButtonAction getSGroupAttachmentVisibleAction()
    {
        return this.sGroupAttachmentVisibleAction;
    }    
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="create menu">

    /**
     * Creates a menu containing only hydrogen actions.
     *
     * @param inPopup Whether the menu is used in a popup.
     * @return The menu with the hydrogen actions.
     */
    public JMenu createHydrogenMenu(boolean inPopup)
    {
        // Same popup flag rule as in CommonActions: 44 for popups, 0 otherwise.
        int f = (inPopup) ? 44 : 0;
        // The third argument is true only outside popups.
        JMenu menu = SwingUtil.createMenu( RESOURCES, "hydrogens", !inPopup );
        menu.setName("hydrogens.view");
        this.implicitHActions.addTo( menu, 0, f );
        return menu;
    }

    /**
     * Creates a menu containing only peptide display actions.
     *
     * @param inPopup Whether the menu is used in a popup.
     * @return The menu with the peptide display menu.
     */    
    public JMenu createPeptideMenu( boolean inPopup )
    {
        int f = (inPopup) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "peptideDisplay", !inPopup);
        menu.setName("peptideDisplay.view");
        this.peptideDisplayActions.addTo( menu, 0, f );
        return menu;
    }

    /**
     * Creates a menu containing only stereo representation style actions.
     *
     * @param inPopup Whether the menu is used in a popup.
     * @return The menu with the stereo actions.
     */
    public JMenu createStereoMenu(boolean inPopup)
    {
        int f = (inPopup) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu( RESOURCES, "stereo", !inPopup );
        menu.setName("stereo.view");
        {
            // Chirality options sit in a nested submenu ahead of the E/Z, MP and absolute-label
            // toggles.
            JMenu submenu = SwingUtil.createMenu( RESOURCES, "chirality", !inPopup );
            menu.add(submenu);
            submenu.setName("chirality.stereo.view");
            this.chiralitySupportActions.addTo( submenu, 0, f );
        }
        this.ezVisibleAction.addTo( menu, f );
        this.mpVisibleAction.addTo( menu, f );
        this.absLabelVisibleAction.addTo( menu, f );
        return menu;
    }

    /**
     * Creates a menu containing only advanced actions.
     *
     * @param inPopup Whether the menu is used in a popup.
     * @return The menu with the advanced actions.
     */
    public JMenu createAdvancedMenu(boolean inPopup)
    {
        int f = (inPopup) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "advanced", !inPopup);
        menu.setName("advanced.view");
        
        { 
            // Atom numbering types go in their own submenu at the top of the advanced menu.
            JMenu submenu = SwingUtil.createMenu(RESOURCES, "atomNumberingTypeLabel", !inPopup);
            menu.add(submenu);
            submenu.setName("atomNumberingTypeLabel.view");
            this.atomNumberingTypeAction.addTo(submenu, 0, f);            
        }
        this.atomPropertiesVisibleAction.addTo( menu, f );
        this.atomMappingVisibleAction.addTo( menu, f );
        this.bondLengthVisibleAction.addTo( menu, f );
        menu.add( new JSeparator() );
        this.lonePairsVisibleAction.addTo( menu, f );
        menu.add( new JSeparator() );
        this.rgroupsVisibleAction.addTo( menu, f );
        this.rlogicVisibleAcion.addTo( menu, f );
        this.valencePropertiesVisibleAction.addTo( menu, f );
        this.ligandErrorVisibleAction.addTo( menu, f );
        this.sGroupAttachmentVisibleAction.addTo( menu, f );
        return menu;
    }

    public JMenu createMenu()
    {
        // Builds the menu-bar variant.
        return this.createMenu(false);
    }

    public JMenu createMenu(boolean inPopup)
    {
        // This returns only an empty menu built from the "pages" resource and adds no display
        // option items.
        return SwingUtil.createMenu( RESOURCES, "pages", !inPopup );
    }
    //</editor-fold>

}
