package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.help.CommonAboutAction;
import beldetia.marvin.common.swing.action.help.CommonHelpAction;
import beldetia.marvin.common.swing.action.help.CommonLicenseAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Lightweight table of CommonActions for MolPanels: manages creation of actions.
 */
public class CommonActions extends BasicActions
{
    private static final ResourceBundle RESOURCES = getResourceBundle(CommonActions.class.getName());

    private DispOptsActions                 dispOptsActions;
    private PagesActions                    pagesActions;
    private MAction                         saveImageAction;
    private MAction                         copyAsAction;
    private MAction                         copyAsOLEAction;
    private MAction                         copySMILESAction;
    private MAction                         copyMRVAction;
    private MAction                         sourceAction;
    private MAction                         preferencesAction;
    private MAction                         licensesAction;
    private MAction                         helpAction;
    private MAction                         aboutAction;
    private MAction                         choosebgAction;
    private MAction                         whitebgAction;
    private MAction                         blackbgAction;
    private MAction                         aromatizeAction;
    private MAction                         dearomatizeAction;
    private ToggleButtonActionGroup         aromatizeMethodActions;
    private MAction                         regenBondsAction;
    private MAction                         hAtomsAddAction;
    private MAction                         hAtomsRemoveAction;
    private MAction                         contractSgroupAction;
    private MAction                         expandSgroupAction;
    private MAction                         clean2dAction;
    private MAction                         clean3dAction;
    private ToggleButtonActionGroup         clean2dOptActions;
    private ToggleButtonActionGroup         clean3dOptActions;
    private MAction                         clean2dWedgeBondsAction;
    private MAction                         resetViewAction;
    private ToggleButtonAction              aminoAcidBondColoringAction;


    /**
     * Constructor.
     *
     * @param panel         Panel to create for.
     * @param navmap        Navigation mode mapping for navigation mode actions
     * @param navnonelabel  Label for navigation mode none, if any.
     */
    public CommonActions( MolPanel panel, int[] navmap, String navnonelabel )
    {
        // Panels that do not implement CCCPListener get no CCCP actions; only the panel's type
        // decides this.
        if( panel instanceof CCCPListener ) {
            addCCCPActions( (CCCPListener)panel );
        }

        // Always created, so initAccelerators and cleanupActionGroups can call it without a null
        // check.
        dispOptsActions = new DispOptsActions( panel, navmap, navnonelabel );
        
        // pagesActions stays null unless the panel implements PagesActions.Listener;
        // getPagesActions can therefore return null.
        if( panel instanceof PagesActions.Listener ) {
            pagesActions = new PagesActions( (PagesActions.Listener)panel );
        }

        // Each action is both registered with add() and kept in a field, so the getters return the
        // same instance that the base class manages.
        add( saveImageAction = new SaveImageAction( RESOURCES, panel ) );
        add( copyAsAction = new CopyAsAction( RESOURCES, panel ) );
        add( copyAsOLEAction = new CopyAsOLEAction( RESOURCES, panel ) );
        add( copyMRVAction = new CopyMrvAction( RESOURCES, panel ) );
        add( copySMILESAction = new CopySMILESAction( RESOURCES, panel ) );
        add( sourceAction = new SourceAction( RESOURCES, panel ) );
        add( preferencesAction = new PreferencesAction( RESOURCES, panel ) );

        add( helpAction = new CommonHelpAction( panel ) );
        add( licensesAction = new CommonLicenseAction( panel ) );
        add( aboutAction = new CommonAboutAction( panel ) );

        add( aminoAcidBondColoringAction = new AminoAcidBondColoringAction( RESOURCES, panel ) );
        
        add( choosebgAction = new ChoosebgAction( RESOURCES, panel ) );
        // The third argument selects the background: 0 here for white, 1 below for black.
        add( whitebgAction = new BgAction( RESOURCES, panel, 0 ) );
        add( blackbgAction = new BgAction( RESOURCES, panel, 1 ) );

        // One class serves both directions; true builds the aromatize action and false the
        // dearomatize one.
        add( aromatizeAction = new AromatizeAction( RESOURCES, panel, true ) );
        add( dearomatizeAction = new AromatizeAction( RESOURCES, panel, false ) );
        add( aromatizeMethodActions = new AromatizeMethodActions( RESOURCES, panel ) );
        add( regenBondsAction = new RegenBondsAction( RESOURCES, panel ) );
        // As with aromatize, true adds hydrogens and false removes them.
        add( hAtomsAddAction = new HydrogenizeAction( RESOURCES, panel, true ) );
        add( hAtomsRemoveAction = new HydrogenizeAction( RESOURCES, panel, false ) );

        // These two take no panel, so they hold no MolPanel reference of their own.
        add( contractSgroupAction = new ContractSgroupAction( RESOURCES ) );
        add( expandSgroupAction   = new ExpandSgroupAction( RESOURCES ) );
        
        // The last argument is the dimension: 2 builds the 2D clean action and 3 the 3D one.
        add( clean2dAction = new CleanAction( RESOURCES, panel, 2 ) );
        add( clean2dWedgeBondsAction = new Clean2dWedgeBondsAction( RESOURCES, panel ) );
        add( clean3dAction = new CleanAction( RESOURCES, panel, 3 ) );
        add( clean2dOptActions = new Clean2dOptsActions( RESOURCES, panel ) );
        add( clean3dOptActions = new Clean3dOptsActions( RESOURCES, panel ) );

        add( resetViewAction = new ResetViewAction( RESOURCES, panel ) );
    }


    /**
     * Sets the default keys for this component.
     */
    @Override
    public void initAccelerators( JComponent jc )
    { 
        super.initAccelerators( jc );
        
        // dispOptsActions is a separate group, so its keys must be installed explicitly after the
        // base ones.
        this.dispOptsActions.initAccelerators( jc );
        // pagesActions is null when the panel is not a PagesActions.Listener.
        if( this.pagesActions != null ) {
            this.pagesActions.initAccelerators( jc );
        }
    }
    
    
    /**
     * Cleans up all ActionGroups, including the display option actions.
     */
    @Override
    public void cleanupActionGroups()
    {
        super.cleanupActionGroups();
        // The display option groups live in their own collection, which the base cleanup does not
        // reach.
        this.dispOptsActions.cleanupActionGroups();
    }
    

    /**
     * Returns the display options group.
     */
    public DispOptsActions getDispOptsActions()
    { return this.dispOptsActions; }


    /**
     * Returns the 'page' navigation group.
     */
    public PagesActions getPagesActions()
    { return this.pagesActions; }


    /**
     * Returns the 'Save Image' action.
     */
    public MAction getSaveImageAction()
    { return this.saveImageAction; }


    /**
     * Returns the 'Copy As' action.
     */
    public MAction getCopyAsAction()
    { return this.copyAsAction; }


	/**
	* Returns the 'Copy As OLE' action.
	*/
	public MAction getCopyAsOLEAction()
	{ return this.copyAsOLEAction; }


    /** 
     * Returns the 'Copy as MRV' action. 
      */
    public MAction getCopyMRV()
    { return this.copyMRVAction;   }


    /** 
     * Returns the 'Copy As SMILES' action.
     */
    public MAction getCopySMILES()
    { return this.copySMILESAction; }


    /**
     * Returns the 'Source' action.
     */
    public MAction getSource()
    { return this.sourceAction; }


    /**
     * Returns the 'Preferences' action.
     */
    public MAction getPreferences()
    { return this.preferencesAction; }


    /**
     * Returns the 'Display Help Contents' action.
     */
     public MAction getHelpContents()
    { return this.helpAction; }


    /**
     * Returns the 'Display License Information' action.
     */
     public MAction getLicenses()
    { return this.licensesAction; }


    /**
     * Returns the 'Display About Info' action.
     */
     public MAction getAbout()
    { return this.aboutAction; }


    /**
     * Returns the 'Amino Acid Bond Coloring' action.
     */
     public ToggleButtonAction getAminoAcidBondColoring()
    { return this.aminoAcidBondColoringAction; }


    /**
     * Returns the 'Choose Background' action.
     */
    public MAction getChoosebg()
    { return this.choosebgAction; }


    /**
     * Returns the 'White Background' action.
     */
    public MAction getWhitebg()
    { return this.whitebgAction; }


    /**
     * Returns the 'Black Background' action.
     */
    public MAction getBlackbg()
    { return this.blackbgAction; }


    /**
     * Returns the 'Aromatize' action.
     */
    public MAction getAromatize()
    { return this.aromatizeAction; }

    
     /**
     * Returns the 'Dearomatize' action.
     */
    public MAction getDearomatize()
    { return this.dearomatizeAction; }
    
    
    /**
     * Returns the action group for aromatization method.
     *
     * @return The aromatization method action group.
     */
    public ToggleButtonActionGroup getAromatizeMethodActions()
    { return this.aromatizeMethodActions; }
    
    
    /**
     * Returns the 'Regenerate Bonds' action.
     */
    public MAction getRegenBondsAction()
    { return this.regenBondsAction; }


    /**
     * Returns the '+H' action.
     */
    public MAction getHydrogenizeAction()
    { return this.hAtomsAddAction; }


    /**
     * Returns the '-H' action.
     */
    public MAction getDehydrogenizeAction()
    { return this.hAtomsRemoveAction; }


    /**
     * Returns the 'contract sgroup' action.
     */
    public MAction getContractSgroupAction()
    { return this.contractSgroupAction; }


    /**
     * Returns the 'expand sgroup' action.
     */
    public MAction getExpandSgroupAction()
    { return this.expandSgroupAction; }


    /**
     * Returns the 'Clean for 2D' action.
     */
    public MAction getClean2dAction()
    { return this.clean2dAction; }


    /**
     * Returns the 'Clean for 3D' action.
     */
    public MAction getClean3dAction()
    { return this.clean3dAction; }


    /**
     * Returns the 2D clean options action group.
     */
    public ToggleButtonActionGroup getClean2dOptActions()
    { return this.clean2dOptActions; }


    /**
     * Returns the 3D clean options action group.
     */
    public ToggleButtonActionGroup getClean3dOptActions()
    { return this.clean3dOptActions; }


    /**
     * Returns the 'Clean wedge bonds to stereo parities' action. 
     */
    public MAction getClean2dWedgeBondsAction()
    { return this.clean2dWedgeBondsAction; }


    /**
     * Returns the 'reset molecule view'.
     */
    public MAction getResetViewAction()
    { return this.resetViewAction; }


    /**
     * Returns the 'Open MS' action, which is no longer available.
     * @deprecated
     */
    @Deprecated
    public MAction getOpenMSpaceAction()
    { return null; }


    /**
     * Adds the 2D Cleaning MActions to a menu.
     *
     * @param submenu  Submenu to add items to.
     * @param inPopup  Whether the items are added to a popup menu.
     */
    public void addClean2DMenuItems( JMenu submenu, boolean inPopup )
    {
        // Popup menus get flag value 44 and menu-bar items get 0; addTo receives the same value
        // for every item.
        int f = ( inPopup ) ? 44 : 0;

        this.clean2dAction.addTo( submenu, f );
        
        submenu.addSeparator();
        
        // The wedge-bond clean item goes after the separator, apart from the plain 2D clean item.
        this.clean2dWedgeBondsAction.addTo( submenu, f );
    }


    /**
     * Adds the 3D Cleaning MActions to a menu and their options
     * as a submenu.
     *
     * @param submenu  Submenu to add items to.
     * @param inPopup  Whether the items are added to a popup menu.
     */
    public void addClean3DMenuItems( JMenu submenu, boolean inPopup )
    {
        // Same popup flag rule as for the 2D items.
        int f = ( inPopup ) ? 44 : 0;

        this.clean3dAction.addTo( submenu, f );
        
        JMenu optsMenu = new JMenu();
        // The options go into their own nested menu, which is added under the clean item.
        this.clean3dOptActions.addTo( optsMenu, 0, f );
        submenu.add( optsMenu );
    }
}
