package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.struc.Molecule;

/**
 * Label recognizers are used to recognize special labels or symbols and return a molecule from those symbols.
 * They are used by the label editor.
 */
public interface LabelRecognizer {
    /**
     * Recognizes the label held by the given label editor context.
     * @return the molecule recognized from the label, or null if the label is not supported by this recognizer
     */
    public Molecule accept(LabelEditorContext context);
}
