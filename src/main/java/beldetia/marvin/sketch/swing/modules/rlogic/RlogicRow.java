/*
 * Edits the R-logic of one R-group, chosen by its position in the molecule: an occurrence range as
 * text, a rest H flag and an optional condition on another R-group. The constructor reads the
 * current values into the components. applyChanges packs them back into the range text and one
 * int, writes only what differs, and returns whether anything was written. While the range field
 * has focus the row reports itself invalid, and leaving the field checks its text against the
 * molecule.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import beldetia.struc.RgMolecule;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RlogicRow extends RlogicElement {
    
    /**
     * This is the position of the R-group in the molecule, not its id; ids are looked up from it
     * when the R-logic int is packed.
     */
    private final int index;
	private JLabel label = null;
	private SelfLabelingTextField range = null;
	private JCheckBox restH = null;
	private final JComboBox conditional;
	
	private boolean valid = true;

	public RlogicRow(RgMolecule rmol, int index) {
		super(rmol);
        this.index = index;
		label = new JLabel(rgmol.getRgroupDisplayLabel(index));
		range = new SelfLabelingTextField(rgmol.getRlogicRange(index), "", "unspecified");
		restH = new JCheckBox("", isRestH(rgmol.getRlogic(index)));
		conditional = buildComboBox();
		range.addFocusListener(new RlogicRangeFocusListener());
	}


    private boolean isRestH(int rlogic) {
        // highest bit of the R-logic value marks "rest H"
        return (rlogic & 0x80000000) != 0;
    }

    /**
     * The combo box starts on its first item, the none option, and moves to the option that
     * carries the stored id; a stored id with no matching option leaves none selected.
     */
    private JComboBox buildComboBox() {
        final int otherId = getOtherId(rgmol.getRlogic(index));
        
        final RlogicConditionalOption[] options = buildOptions();
        final JComboBox cBox = new JComboBox(options);
        for (int i = 0; i < options.length; i++) {
            if (otherId == options[i].getOtherId()) {
                cBox.setSelectedIndex(i);
            }
        }

        return cBox;
    }

    /**
     * The none option comes first, then one option per other R-group; the row's own group is
     * skipped, so it never lists itself.
     */
    private RlogicConditionalOption[] buildOptions() {
        List<RlogicConditionalOption> options = new ArrayList<RlogicConditionalOption>();
        options.add(RlogicConditionalOption.build(rgmol, 0, -1));
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            if (i != index) {
                options.add(RlogicConditionalOption.build(rgmol, rgmol.getRgroupId(index), rgmol.getRgroupId(i)));
            }
        }
        return options.toArray(new RlogicConditionalOption[0]);
    }

    private int getOtherId(int rlogic) {
        // the conditional R-group id is stored in bits 16..30
        if ((rlogic & 0x7fff0000) != 0) {
            // Example: 0x00038002 gives (0x00038002 >> 16) & 0x7fff = 3.
            return (rlogic >> 16)
                & 0x7fff;
        } else {
            return -1;
        }
    }
    
	
	@Override
	protected JLabel getRlabel() {
		return label;
	}

	@Override
	protected SelfLabelingTextField getRange() {
		return range;
	}

	@Override
	protected JCheckBox getRestH() {
		return restH;
	}

    @Override
    protected JComboBox getConditional() {
        return conditional;
    }

    
	@Override
	public boolean applyChanges() {
        boolean wasChanged = false;
		if (!rgmol.getRlogicRange(index).equals(range.getText())) {
			rgmol.setRlogicRange(index, range.getText());
			wasChanged = true;
		}

        // The int starts as this group's id, and the flags are ORed onto it; with id 2, a
        // condition on id 3 and rest H unset, this gives 2 | 0x8000 | (3 << 16) = 0x00038002.
        int rlogic = rgmol.getRgroupId(index);
        if (((RlogicConditionalOption)conditional.getSelectedItem()).getOtherId() != -1) {
            rlogic |= 0x8000
                | (((RlogicConditionalOption)conditional.getSelectedItem()).getOtherId() << 16);
        }
        if (restH.isSelected()) {
            rlogic |= 0x80000000;
        }

        if (rgmol.getRlogic(index) != rlogic) {
            rgmol.setRlogic(index, rlogic);
            wasChanged = true;
        }
        
        return wasChanged;
	}

	@Override
	protected boolean isValid() {
		return valid;
	}
	
	private class RlogicRangeFocusListener implements FocusListener {

		/**
		 * Marking the row invalid while its field is edited makes the dialog refuse OK until focus
		 * leaves the field and the text has been checked.
		 */
		public void focusGained(FocusEvent e) {
			valid = false;
		}

		public void focusLost(FocusEvent e) {
			if (e.getSource() instanceof JTextField) {
				JTextField source = (JTextField)e.getSource();
				// A leading = is dropped before the check, so "=x" is checked and kept as "x".
				String input = source.getText().trim();
				if (input.startsWith("=")) {
					input = input.substring(1);
				}
				try {
					rgmol.checkRlogicRange(index, input);
					source.setText(input);
					valid = true;
				} catch (IllegalArgumentException ex) {
                    // When checkRlogicRange throws, its message is shown and the field is emptied
                    // before the row is marked valid again.
                    JOptionPane.showMessageDialog(
                            source,
                            ex.getMessage(),
                            "Range error",
                            JOptionPane.ERROR_MESSAGE);
					source.setText("");
					valid = true;
				}
			}
		}
	}
}
