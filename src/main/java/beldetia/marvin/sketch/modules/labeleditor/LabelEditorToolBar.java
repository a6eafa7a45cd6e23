/*
 * Builds a toolbar for a styled-text label editor with bold, italic, subscript and superscript
 * toggles, a symbols button, Alias and Pseudo check boxes, and a label-alignment combo. As a caret
 * listener it copies the character attributes at the caret, or across the selection, into the
 * toggle states. The two check boxes share an ExclusiveCheckBoxActionListener: selecting one
 * clears the other and shows the combo, and clearing the clicked box hides it.
 * getLabelAlignmentValue reads the combo back as an upper-case name, or null. Focus handlers on
 * the combo and on the toolbar hand focus back to the component that held it before.
 */
package beldetia.marvin.sketch.modules.labeleditor;

import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorComponent;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class LabelEditorToolBar extends JToolBar implements CaretListener, FocusListener {

    /**
     * Always the first combo entry, so index 0 means Auto; getLabelAlignmentValue maps it to null.
     */
    private static final String LABEL_ALIGNMENT_AUTO = "Auto";

	private static final long serialVersionUID = -2411127769048917803L;

    /**
     * Classpath prefix for icon resources; initButtons appends the icon name and a size suffix,
     * e.g. "bold" + "24.png".
     */
    private static final String ICONS_BASE_PACKAGE = "/com/beldetia/icons/font/";
	
    private final JToggleButton boldButton;
    private final JToggleButton italicButton;
    private final JToggleButton subscriptButton;
    private final JToggleButton superscriptButton;
    private final JButton symbolsButton;
    private final JCheckBox aliasCheckBox;
    private final JCheckBox pseudoCheckBox;
    private final JComboBox labelAlignmentCombo;
        
    /**
     * Chooses icon files ending in 24.png or 16.png; a change takes effect only through
     * setUseLargeIcons, which reruns initButtons.
     */
    private boolean useLargeIcons;
    
    public LabelEditorToolBar(boolean useLargeIcons) {
        super();
        setName("Label editor");
        this.useLargeIcons = useLargeIcons;
        // Bold and italic use the standard StyledEditorKit actions, which act on the editor pane
        // that has focus; the subscript and superscript actions are given this toolbar.
        boldButton = new JToggleButton(new StyledEditorKit.BoldAction());
        italicButton = new JToggleButton(new StyledEditorKit.ItalicAction());
        subscriptButton = new JToggleButton(new SubScripAction(this));
        superscriptButton = new JToggleButton(new SuperScripAction(this));
        symbolsButton = new JButton(new SymbolsAction());
        aliasCheckBox = new JCheckBox("Alias");
        pseudoCheckBox = new JCheckBox("Pseudo");
        // The combo must exist before initButtons runs, because initButtons passes it to the check
        // box listener.
        labelAlignmentCombo = creaeLabelAlignmentComboBox();
        initButtons();
        addControllers();
    }
    
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    /**
     * The order of the add calls sets the left-to-right layout, with separators between the style,
     * symbol, check box and alignment groups.
     */
    private void addControllers() {
        add(boldButton);
        add(italicButton);
        add(subscriptButton);
        add(superscriptButton);
        add(new JToolBar.Separator());
        add(symbolsButton);
        add(new JToolBar.Separator());
        add(aliasCheckBox);
        add(pseudoCheckBox);
        add(new JToolBar.Separator());
        add(labelAlignmentCombo);
    }
    
    private void initButtons() {
        final String suffix = useLargeIcons ? "24.png" : "16.png";
        boldButton.setToolTipText("Bold");
        // A button built from an Action takes its text from the action name, so the text is
        // cleared to leave only the icon.
        boldButton.setText("");
        boldButton.setIcon(new ImageIcon(getClass().getResource(ICONS_BASE_PACKAGE+"bold"+suffix)));
        
        italicButton.setToolTipText("Italic");
        italicButton.setText("");
        italicButton.setIcon(new ImageIcon(getClass().getResource(ICONS_BASE_PACKAGE+"italic"+suffix)));
               
        subscriptButton.setToolTipText("Subscript");
        subscriptButton.setText("");
        subscriptButton.setIcon(new ImageIcon(getClass().getResource(ICONS_BASE_PACKAGE+"subscript"+suffix)));
               
        superscriptButton.setToolTipText("Superscript");
        superscriptButton.setText("");
        superscriptButton.setIcon(new ImageIcon(getClass().getResource(ICONS_BASE_PACKAGE+"superscript"+suffix)));
        
        symbolsButton.setToolTipText("Symbols");
        symbolsButton.setText("");
        // The symbols icon is always the 16.png variant, whatever useLargeIcons says.
        symbolsButton.setIcon(new ImageIcon(getClass().getResource(ICONS_BASE_PACKAGE+"symbol16.png")));

        ActionListener actionListener = new ExclusiveCheckBoxActionListener(labelAlignmentCombo, aliasCheckBox, pseudoCheckBox);
        aliasCheckBox.addActionListener(actionListener);
        pseudoCheckBox.addActionListener(actionListener);
        
        // The starting visibility follows the check boxes, so the combo stays hidden until Alias
        // or Pseudo is selected.
        labelAlignmentCombo.setVisible(aliasCheckBox.isSelected() || pseudoCheckBox.isSelected());
        labelAlignmentCombo.setEnabled(true);
    }
   
	public void setUseLargeIcons(boolean b) {
    	useLargeIcons = b;
    	initButtons();
    }
    
    /**
	 * @return the boldButton
	 */
	public JToggleButton getBoldButton() {
		return boldButton;
	}

	/**
	 * @return the italicButton
	 */
	public JToggleButton getItalicButton() {
		return italicButton;
	}

	/**
	 * @return the subscriptButton
	 */
	public JToggleButton getSubscriptButton() {
		return subscriptButton;
	}

	/**
	 * @return the superscriptButton
	 */
	public JToggleButton getSuperscriptButton() {
		return superscriptButton;
	}

	/**
	 * @return the symbolsButton
	 */
	public JButton getSymbolsButton() {
		return symbolsButton;
	}
	
	public JCheckBox getAliasCheckBox() {
		return aliasCheckBox;
	}
	
	public JCheckBox getPseudoCheckBox() {
		return pseudoCheckBox;
	}
	
	/**
	 * @return LabelPosition value from combobox or null for auto position or hidden combobox
	 */
	public String getLabelAlignmentValue() {
	    // The combo always holds at least the Auto entry, so a selected item exists unless the
	    // selection was cleared elsewhere.
	    String value = labelAlignmentCombo.getSelectedItem().toString();
	    if (!labelAlignmentCombo.isVisible() || value.equals(LABEL_ALIGNMENT_AUTO)) {
	        return null;
	    }
	    // Reverses stringFromEnum's formatting, e.g. a constant named ABC is shown as "Abc" and
	    // returned as "ABC".
	    return StringUtil.toUpperCase(value);
	}

    /**
     * Set selected item of labelAlignmentCombo
     * 
     * @param alignment for combo
     */

    public void setAtomLabelAlignment(LabelPosition alignment) {
        // The value is formatted like the combo entries, so the matching entry is selected.
        labelAlignmentCombo.setSelectedItem(stringFromEnum(alignment));
    }

    public void resetAtomLabelAlignment() {
        labelAlignmentCombo.setSelectedIndex(0);
    }

    @Override
	public void caretUpdate(CaretEvent e) {
		// Assumes the event comes from a LabelEditorComponent backed by a DefaultStyledDocument;
		// any other source makes the cast throw.
		DefaultStyledDocument std = (DefaultStyledDocument)((LabelEditorComponent)e.getSource()).getDocument();
		// With no selection, the toggles show the attributes of the character before the caret.
		if (e.getDot()==e.getMark()) {
			Element element = std.getCharacterElement(e.getDot()-1);
            updateByElement(element);
		} else {
            int begin = Math.min(e.getDot(), e.getMark());
            int end = Math.max(e.getDot(), e.getMark());
            // Each flag starts true and is ANDed per character, so a toggle is on only if every
            // selected character has that style, e.g. "ab" with only "a" bold leaves bold off.
            boolean isBold=true, isItalic=true, isSup=true, isSub=true;
            for (int i=begin; i<end; i++) {
                AttributeSet attr = std.getCharacterElement(i).getAttributes();
                isBold &=  StyleConstants.isBold(attr);
                isItalic &= StyleConstants.isItalic(attr);
                isSup &= StyleConstants.isSuperscript(attr);
                isSub &= StyleConstants.isSubscript(attr);
            }
            boldButton.setSelected(isBold);
            italicButton.setSelected(isItalic);
            superscriptButton.setSelected(isSup);
            subscriptButton.setSelected(isSub);
		}
	}
	
	/**
	 * Unlike caretUpdate, this reads the character at the given position itself, not the one
	 * before it.
	 */
	public void initAtPos(StyledDocument doc, int position) {
	    Element element = doc.getCharacterElement(position);
        updateByElement(element);
	}
	
    private void updateByElement(Element element) {
        // containsAttribute is true only when the element's attributes include the key with the
        // value true.
        boldButton.setSelected(element.getAttributes().containsAttribute(StyleConstants.Bold, true));
        italicButton.setSelected(element.getAttributes().containsAttribute(StyleConstants.Italic, true));
        superscriptButton.setSelected(element.getAttributes().containsAttribute(StyleConstants.Superscript, true));
        subscriptButton.setSelected(element.getAttributes().containsAttribute(StyleConstants.Subscript, true));
    }

    /**
     * Creates the label alignment combo box.
     */

    private JComboBox creaeLabelAlignmentComboBox() {
        JComboBox retval = new JComboBox();
        retval.addItem(LABEL_ALIGNMENT_AUTO);
        // The entries follow LabelPosition's declaration order after Auto, each formatted by
        // stringFromEnum.
        for (LabelPosition pos: LabelPosition.values()) {
            retval.addItem(stringFromEnum(pos));
        }
        // Capping the maximum size at the preferred size keeps the toolbar layout from stretching
        // the combo.
        retval.setMaximumSize(retval.getPreferredSize());
        addComboBoxHandlerTo(retval);
        return retval;
    }

    private void addComboBoxHandlerTo(JComboBox comboBox) {
        ComboBoxHandler handler = new ComboBoxHandler();
        comboBox.addFocusListener(handler);
        comboBox.addPopupMenuListener(handler);
    }

    /**
     * Remembers which component held focus before the combo took it, and returns focus there when
     * the combo's popup closes.
     */
    private class ComboBoxHandler 
    implements FocusListener, PopupMenuListener {

        private Component previousFocusOwner;

        /*
         * the combo box lost focus so reset the previous component
         * 
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        @Override
        public void focusLost(FocusEvent e) {
            previousFocusOwner = null;
        }

        @Override
        public void focusGained(FocusEvent e) {
            // The opposite component is the one that gave up focus; Swing may report it as null.
            previousFocusOwner = e.getOppositeComponent();
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // nothing to do here
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Null when the combo has since lost focus, or when no previous owner was reported.
            if (null != previousFocusOwner) {
                previousFocusOwner.requestFocus();
            }
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // nothing to do here
        }
    }

    /**
     * Upper-cases the first letter and lower-cases the rest, e.g. NAME becomes "Name".
     */
    private String stringFromEnum(Enum<? extends Enum<?>> enumValue) {
        return StringUtil.toUpperCase(enumValue.name().substring(0, 1))
                 + StringUtil.toLowerCase(enumValue.name().substring(1));
    }
    
    @Override
    public void focusGained(FocusEvent e) {
        // nothing to do here
    }
    
    @Override
    public void focusLost(FocusEvent e) {
        // getComponentIndex returns -1 for components outside this toolbar, so focus is pulled
        // back only when it moves to a toolbar control other than the combo.
        if ((getComponentIndex(e.getOppositeComponent()) >= 0) 
                && !(e.getOppositeComponent() instanceof JComboBox)) {
            ((JComponent)e.getSource()).requestFocus();
        }
    }
}
