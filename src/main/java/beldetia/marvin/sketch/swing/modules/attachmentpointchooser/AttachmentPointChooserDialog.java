package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * Represents a "dialog" which centralizes in a valid, non empty MolAtom (possibly attachment point) 
 * selection across its views, based on the given properties (aminoAcid, selectedAtom). 
 */
public class AttachmentPointChooserDialog extends AbstractDialog implements AttachmentPointChooser {
	
	private static final String HELP_LABEL = "help.label";
	
	private static final String DIALOG_TITLE = "dialog.title";
	private static final Dimension DEFAULT_DIMENSION = new Dimension(350, 400);
	private static final Dimension DEFAULT_HELPTEXT_DIMENSION = new Dimension(350, 50);
	
	private SuperatomSgroup superatomSGroup;

	private ViewPanel viewPanel;
	
	private int acceptedAttachPoint;
	private AttachmentPointChooserResponse userResponse;
	
	private AminoAcidViewCreator viewCreator;
	private List<Integer> disabledAttachmentPointOrders = null;

	/**
	 * Constructs the dialog with the preparated {@link SuperatomSgroup}, the parent window, 
	 * the title and the size of the dialog.
	 * @param parent the parent window.
	 * @param source the aminoAcid sgropup which where the actual attachmentPoint selection shall be made.
	 * @param viewCreator the {@link AminoAcidViewCreator} which is given by the user and instantiates a viewpanel 
	 * representing the aminoAcid.
	 */
	public AttachmentPointChooserDialog(Window parent, SuperatomSgroup source, AminoAcidViewCreator viewCreator) {
		super(parent);
		setBundle(getClass().getName());
		setTitle(getString(DIALOG_TITLE));
		// Works on a prepared copy that has only free attachment points, so the caller's sgroup is
		// never changed.
		superatomSGroup = prepareSuperatomSgroup(source);
		setPreferredSize(DEFAULT_DIMENSION);
		this.viewCreator = viewCreator;
	}
	
	/**
	 * Creates a new AttachmentPointChooserDialog with the given parameters.
	 * @param parent the parent window.
	 * @param source the aminoAcid sgropup which where the actual attachmentPoint selection shall be made.
	 * @param viewCreator the {@link AminoAcidViewCreator} which is given by the user and instantiates a viewpanel
	 * representing the aminoAcid.
	 * @param disabledAttachmentPointOrders the given disabled attachment points which will not be able to selected by 
	 * the user
	 */
	public AttachmentPointChooserDialog(Window parent, SuperatomSgroup source, AminoAcidViewCreator viewCreator, List<Integer> disabledAttachmentPointOrders) {
	    this(parent, source, viewCreator);
	    this.disabledAttachmentPointOrders = disabledAttachmentPointOrders;
	}

	/**
	 * Returns a new {@link SuperatomSgroup} which is a cloned form of the source without its occupied
	 * attachment points.
	 * @param source the aminoAcid group from the user
	 * @return the slightly cut form of the original sgroup.
	 */
	private SuperatomSgroup prepareSuperatomSgroup(SuperatomSgroup source) {
		
		SGroupPreparator preparator = new OccupiedAttachmentPointRemover();
		return (SuperatomSgroup) preparator.preparateSgroup(source);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JComponent buildButtonBar() {
		//disable ok buttton on startup, it can become enabled ONLY after atom was selected.
		JComponent buttonBar = buildOKCancelButtonBar();
		// Stays disabled until propertyChange accepts a marked atom.
		getOKAction().setEnabled(false);
		return buttonBar;
	}
	
	/**
	 * Completes the {@link AbstractDialog} class with the UI which represents the AMinoAcid.
	 * The "dialog" consists of a help text and the ViewPanel which is instantiated by the creator.
	 * @return JComponent the initialized container with the ViewPanel in it.
	 */
    @Override
    protected JComponent buildContentPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JTextPane description = createHelpText();
		viewPanel = createViewPanel();
		
		// The dialog listens to the view so that it sees "atomMarked" changes.
		viewPanel.addPropertyChangeListener(this);
		panel.add(description, BorderLayout.NORTH);
		panel.add(viewPanel, BorderLayout.CENTER);
		return panel;
	}
	
    /**
	 * Initializes the JTextPane component which has the role of a basic help of the ui.
	 * @return the help text component.
	 */
	private JTextPane createHelpText() {
		JTextPane description = new JTextPane();
		description.setContentType("text/html");
		description.setText(getString(HELP_LABEL));
		description.setEditable(false);
		description.setPreferredSize(DEFAULT_HELPTEXT_DIMENSION);
		description.setOpaque(false);
		return description;
	}
    
	/**
	 * Uses the AminoAcidViewCreator to create the default ViewPanel object which contains the as 2D depiction of
	 * the amino acid first and primary canvas of its (0)
	 * @return the ViewPanel which has the view of the amino acid in it.
	 */
    private ViewPanel createViewPanel() {
    	return viewCreator.createViewPanel(this,superatomSGroup, new AtomSelectionClickListener(this));

    }
	
	/**
	 * Initializes the properties of this class.
	 */
	@Override
	public void reset() {
		userResponse = null;
	}
	
	/**
	 * Returns the last recognized user response which can have 2 states "approved", "cancelled" of the actual dialog instance,
	 * from opening the session.
	 * @return the user response about the approval status.
	 */
	@Override
	public AttachmentPointChooserResponse getUserResponse() {
		// With no selection a new cancelled response is returned, so callers never get null.
		if (userResponse == null)
		    return new AttachmentPointChooserResponse(false, 0);
		return userResponse;
	}
	
	
	
	
	
	@Override
	/**
	 * This method is responsible for updating the properties of the AttachmentPointChooser method
	 * according to object canvas of the ViewPanel.
	 * @param evt the PropertyChangeEvent object, form which the
	 * canvas index and the atom Index are extracted.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("atomMarked".equals(evt.getPropertyName())) {
			// The new value has the form "canvas,atom"; for example "0,5" gives atom index 5, and
			// an atom index of -1 means no atom.
			MolAtom markedAtom = getMarkedAtomFromEventValue(evt.getNewValue().toString());
			if (markedAtom != null && !superatomSGroup.getFreeAttachmentPointOrders(markedAtom).isEmpty() && !isDisabledAttachmentPoint(markedAtom)) {
				// Takes the first attachment point order of the atom, even when that atom has
				// several.
				acceptedAttachPoint = superatomSGroup.getAttachmentPointOrders(markedAtom).get(0);
				userResponse = new AttachmentPointChooserResponse(true,acceptedAttachPoint);
				getOKAction().setEnabled(true);
			} else {
				getOKAction().setEnabled(false);
				//this viewPanel cannot have more than 1 canvas!!!!!!!!!!
				viewPanel.getCanvas(0).removeAtomMark(false);
				userResponse = null;
			}
		}
	}

	/**
	 * Determines if the given atom attach points are disabled.
	 * @param markedAtom the actually marked atom by the user.
	 * @return true if at least one of the atom attachment ports are in the provided disabled ports.
	 */
	private boolean isDisabledAttachmentPoint(MolAtom markedAtom) {
	    if (disabledAttachmentPointOrders != null) {
            for (Integer order : superatomSGroup.getAttachmentPointOrders(markedAtom)) {
                if (disabledAttachmentPointOrders.contains(order)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
	 * Return the {@link MolAtom} contained by the canvas which has the specified value as a string.
	 * @param canvasAndAtom the string value which should have the format: "<canvas index (single digit)>,<atom index (any length at least 1)>"
	 * @return the corresponding MolAtom object to string
	 */
	private MolAtom getMarkedAtomFromEventValue(String canvasAndAtom) {
	    assert(canvasAndAtom.length() >= 3 && canvasAndAtom.contains(","));
	    String[] indeces = canvasAndAtom.split("\\,");
		int markedAtomIndex = Integer.parseInt(indeces[1]);
		// The index refers to the prepared copy, which is the molecule shown in the view.
		return  -1 != markedAtomIndex ? superatomSGroup.getAtom(markedAtomIndex):null;
	}

    /**
     * A choice is needed only when the atom's group has more than one free attachment point;
     * attachment points are recalculated first as a side effect.
     */
    public static boolean isAttachmentPointChoiceNeeded(MolAtom atom) {

        if (atom instanceof SgroupAtom) {
            ((SgroupAtom)atom).getSgroup().calculateAttachmentPoints();
            if (((SgroupAtom)atom).getSgroup().getFreeAttachmentPointCount() > 1) {
                return true;
            }
        }

        return false;
    }
}
