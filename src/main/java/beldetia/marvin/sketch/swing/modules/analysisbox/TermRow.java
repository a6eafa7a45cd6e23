/*
 * Holds the Swing controls for one analysis-term row: a calculate check box labelled with the term
 * name, a show-name check box and an optional precision field.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class TermRow {

        final JCheckBox calculateBox;

        final JCheckBox showNameBox;

        final JTextField precisionField;

        public TermRow(boolean calculate, String name, boolean showName, int precision) {
            calculateBox = new JCheckBox(name);
            calculateBox.setSelected(calculate);
            showNameBox = new JCheckBox();
            showNameBox.setSelected(showName);
            // A negative precision leaves the field null; otherwise the value is shown after four
            // leading spaces, so 2 is displayed padded.
            if (precision >= 0){
                precisionField = new JTextField();
                precisionField.setText("    "+Integer.toString(precision));

            } else {
                precisionField = null;
            }

        }

        public JCheckBox getCalculateCheckBox() {
            return calculateBox;
        }

        public JCheckBox getShowNameCheckBox() {
            return showNameBox;
        }

        public JTextField getPrecisionField() {
            return precisionField;
        }
    }
