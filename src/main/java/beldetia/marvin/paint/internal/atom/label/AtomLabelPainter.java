package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.context.GlobalPainterContext;

/**
 * Base of the painters of the small labels around an atom (charge, map, stereo, attachment
 * points).
 */
public abstract class AtomLabelPainter {

    protected final GlobalPainterContext painterContext;

    /**
     * The context is kept for the painter's lifetime, and subclasses read it in paintTo.
     */
    protected AtomLabelPainter(GlobalPainterContext painterContext) {
        this.painterContext = painterContext;
    }

    /**
     * Paints the label of the atom.
     */
    public abstract void paintTo(LabelingSubject atom);
}
