package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.TeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.Font;
import java.awt.Point;

import javax.swing.text.StyledDocument;

/**
 * This class stores information about the context of the label editor. It stores references to
 * other important objects such as the {@link MolAtom} itself, the sketch panel, the edited document
 * and the label editor toolbar.
 */
public class LabelEditorContext {
    private SketchPanel panel;
    private MolAtom atom;
    private StyledDocument document;
    private LabelEditorToolBar toolBar;
    private String contextErrorMessage = "";

    public LabelEditorContext(MolAtom atom, SketchPanel panel,LabelEditorToolBar toolBar){
        this.panel=panel;
        this.atom=atom;
        this.toolBar=toolBar;
        
        // The editor starts from the atom's displayed symbol; atom lists replace it with bracket
        // text.
        String symbol = AtomLabeller.getAtomSymbol(atom, false,new CTransform3D());
        symbol = initAtomLists(atom, symbol);
        document = new SimpleTeXDocument(symbol);
        ((TeXDocument)document).disableAutoFormatting();        
        
        this.toolBar.getAliasCheckBox().setSelected(isAtomAlias());
        this.toolBar.getPseudoCheckBox().setSelected(isAtomPseudo());
    }

    private String initAtomLists(MolAtom atom, String symbol) {
        String resultSymbol=symbol;
        // Atom numbers 128 and 129 are treated as atom lists; 129 marks a negated list.
        if(atom.getAtno()==128 || atom.getAtno()==129)
        { // Atoms like [A,Q]
            resultSymbol=createAtomListText(atom);
        }
        return resultSymbol;
    }
    
    /**
     * Builds list text such as "[C,N]", or "![C,N]" for a negated list.
     */
    private String createAtomListText(MolAtom atom){
        StringBuilder sb = new StringBuilder();
        if(atom.getAtno()==129)
        { // Atoms like ![A,Q]
            sb.append("!");
        }
        sb.append("[");
        for(int i:atom.getList())
        {
            sb.append(PeriodicSystem.getSymbol(i)).append(",");
        }
        // Drops the trailing comma; with an empty list it drops the "[" instead and returns "]".
        sb.deleteCharAt(sb.length()-1);
        sb.append("]");
        return sb.toString();
        
    }

    public MolAtom getAtom() {
        return atom;
    }

    public MolPainter getPainter() {
        return panel.getCanvas().getPainter();
    }

    public SketchCanvas getCanvas() {
        return panel.getCanvas();
    }
    
    public SketchPanel getPanel() {
        return panel;
    }

    /**
     * @return the FontSettings
     */
    public FontSettings getFontSettings() {
        // Painter font settings are used unless the atom's set has its own font.
        FontSettings fontSettings=getPainter().getFontSettings(null);
        if(MDocumentUtil.getDocumentOfAtom(atom).getAtomSetFont(atom.getSetSeq()) != null) {
            Font newFont = atom.getParent().getDocument().getAtomSetFont(atom.getSetSeq()).getAWTFont();
            // The set font size is scaled by painter scale over 18; at scale 36 a 10 pt font
            // becomes 20 pt.
            float newSize = newFont.getSize2D()*(float) (getPainter().getScale()/18.0);
            Font normalFont = newFont.deriveFont(newSize);
            fontSettings = FontSettingsFactory.buildFromGraphicalFonts(normalFont, null);
        }
        return fontSettings;
    }

    /**
     * @return the document
     */
    public StyledDocument getDocument() {
        return document;
    }

    /**
     * @return the toolBar
     */
    public LabelEditorToolBar getToolbar() {
        return toolBar;
    }

    /**
     * @return the string form of the document
     */
    public String getDocumentString() {
        return document.toString();
    }

    /**
     * Returns whether the atom has alias information
     * @return whether the atom is an alias atom
     */
    public boolean isAtomAlias() {
        // Atom number 136 marks a pseudo atom; an alias string counts as an alias only on other
        // atoms.
        return atom.getAliasstr()!=null && atom.getAtno() != 136;
    }
    
    /**
     * Returns whether the atom has pseudo atom information
     * @return whether the atom is a pseudo atom
     */
    private boolean isAtomPseudo() {
        return atom.getAliasstr()!=null && atom.getAtno() == 136;
    }
    /**
     * @return the contextErrorMessage
     */
    public String getContextErrorMessage() {
        return contextErrorMessage;
    }
    
    /**
     * Resets error message
     */
    public void resetContextErrorMessage(){
    	contextErrorMessage="";
    }

    /**
     * @param contextErrorMessage the contextErrorMessage to set
     */
    public void setContextErrorMessage(String contextErrorMessage) {
    	// The first message is kept; call resetContextErrorMessage before setting another, or this
    	// throws.
    	if("".equals(this.contextErrorMessage)){
    		this.contextErrorMessage = contextErrorMessage;
    	}else{
    		throw new UnsupportedOperationException("We can not overwrite error message once it is set!");
    	}
    }

    public Point getLocation(){
        // Screen point of the atom's coordinates, used to place the editor over the atom.
        GraphicalPointCalculator calculator = panel.getCanvas().getPainter().getGraphicalPointCalculator();
        return calculator.calcGP(atom.getX(), atom.getY(), atom.getZ());
    }
}
