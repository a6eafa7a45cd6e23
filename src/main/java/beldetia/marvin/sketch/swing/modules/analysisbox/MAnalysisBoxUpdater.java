/*
 * Fills an analysis box with text computed from its molecule. updateContents clears the document
 * and analyses either the whole molecule or, when atoms are selected, only the selected part. It
 * builds one line per box term through an adapter that holds a single elemental analysis, stores
 * the text, and applies the current text style. setRelativePosition separately places an
 * auto-sized box beside its molecule, and BoundCalculator sets the final corners. The nested
 * supplier trims a cloned molecule to its selection, and the adapter maps each term to a formula,
 * name, mass or isotope value.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.formats.MolExporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.TextBoxEditor;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyle;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyleRepository;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.graphics.analysis.DoubleFormatter;
import beldetia.struc.graphics.analysis.Formatter;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;
import beldetia.struc.graphics.util.MTextDocumentUtil;

import com.beldetia.calculations.elemanal.ElementalAnalysis;
import com.beldetia.calculations.elemanal.FormulaGenerationRule;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class MAnalysisBoxUpdater {

    /**
     * The box whose text document, terms, attributes and attached molecule every method of this
     * class reads and writes.
     */
    private MAnalysisBox box;

    public MAnalysisBoxUpdater(MAnalysisBox box) {
        this.box = box;
    }

    public void updateContents() {
        MTextDocument doc = box.getTextDocument();
        // Cleared first so that, when no text is produced below, the box ends up empty instead of
        // keeping earlier results.
        doc.setPlainText("");
        Molecule molecule = getMoleculeOrSelection();

        StringBuilder sb = new StringBuilder();

        List<MAnalysisBoxTerm> terms = box.getTerms();
        TermSource.rewriteTerms(terms);
        // One adapter, and thus one elemental analysis, serves every term of this update.
        ElementalAnalysisAdapter adapter = new ElementalAnalysisAdapter(molecule);
        // Each term contributes exactly one newline-terminated line, even when it has no value.
        for (MAnalysisBoxTerm term : terms) {
            sb.append(adapter.getLine(term));
        }

        // Because every line ends in a newline, the text is empty only when the box has no terms;
        // then the text attribute is left as it was.
        if (sb.length() != 0) {
            box.setAttribute("text", sb.toString());
        }
        // Font, alignment and colour are taken from the repository's current style on every
        // update.
        setBoxTextStyle();

        box.setAutoSize(true);
    }

    private void setBoxTextStyle() {
        TextStyleRepository repository = TextStyleRepository.getInstance();
        TextStyle textStyle = repository.getCurrentStyle();
        box.getTextDocument().setDefaultFont(textStyle.getFont());
        box.setHorizontalAlignment(textStyle.getHorizontalAlignment());
        box.setVerticalAlignment(textStyle.getVerticalAlignment());
        TextBoxEditor textBoxEditor = new TextBoxEditor();
        textBoxEditor.setTextBoxForegroundColor(box, textStyle.getFontColor());
    }

    /**
     * When any atom is selected only the selected part is analysed; otherwise the box's whole
     * molecule is.
     */
    private Molecule getMoleculeOrSelection() {
        Molecule m = box.getMolecule();
        boolean selected = hasSelection(m);
        if (selected) {
            return createFromSelection(m);
        }
        return m;
    }

    private Molecule createFromSelection(Molecule m) {
        return new InputMoleculeSupplier(m).get();
    }

    private boolean hasSelection(Molecule m) {
        for (MolAtom ma : m.getAtomArray()) {
            if (ma.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boxes sized by hand are left where they are; only auto-sized boxes are repositioned relative
     * to the molecule.
     */
    public void setRelativePosition(EditorContext context) {
        if (!box.isAutoSize()) {
            return;
        }
        //place box 1 bond length to left and down from molecule
        final Molecule molecule = box.getMolecule();
        final DPoint3 molCenter = molecule.calcOutRectCenter();
        // Example: a molecule centred at (5, 5) with width 4 and height 2 puts the anchor at (5 −
        // 2 − 1.54, 5 − 1 − 1.54) = (1.46, 2.46).
        molCenter.x -= molecule.calcWidth() / 2.0 + 1.54;
        molCenter.y -= molecule.calcHeight() / 2.0 + 1.54;
        // Both corners start at the same anchor point; the final corners are left to
        // BoundCalculator, which receives the painter's transform matrix.
        MPoint topLeft = new MPoint(molCenter);
        MPoint bottomRight = new MPoint(molCenter.x, molCenter.y);
        box.setCorners(topLeft, bottomRight);

        MolPainter painter = context.getEditor().getPainter();
        BoundCalculator.wrapTextAndCalculateTextBoxCorners(box,
                painter.getTransformations().getTransformMatrix(),
                painter.getCommon());
    }

    /**
     * Extracts the selected part of a molecule as a separate molecule, working on the clone taken
     * in the constructor rather than on the box's molecule.
     */
    private static class InputMoleculeSupplier {
        private final Molecule mol;

        InputMoleculeSupplier(Molecule mol) {
            this.mol = mol.clone();
        }

        /**
         * With nothing or everything selected the whole clone is returned; otherwise the kept
         * fragments are fused into a new, empty molecule.
         */
        public Molecule get() {
            Set<MolAtom> selectedAtoms = getSelectedAtoms(mol);
            if (selectedAtoms.isEmpty() || selectedAtoms.size() == mol.getAtomCount()) {
                return mol;
            }

            Set<Molecule> selectedFrags = getSelectedFragments(mol, selectedAtoms);

            Molecule selection = new Molecule();
            for (Molecule frag : selectedFrags) {
                selection.fuse(frag, false);
            }

            return selection;
        }

        /**
         * Fragments with every atom selected are kept whole, fragments with no selected atom are
         * dropped, and partly selected fragments are trimmed down to their selected atoms.
         */
        private static Set<Molecule> getSelectedFragments(Molecule inputMol, Set<MolAtom> selectedAtoms) {
            final ImmutableSet.Builder<Molecule> builder = new ImmutableSet.Builder<>();

            for (Molecule fragment : inputMol.convertToFrags()) {
                MolAtom[] atoms = fragment.getAtomArray();
                // Example: a fragment of 6 atoms with 4 selected has an intersection of 4, so it
                // is trimmed by removing the other 2.
                int intersectionSize = Sets.intersection(Sets.newHashSet(atoms), selectedAtoms).size();

                if (intersectionSize == atoms.length) {
                    builder.add(fragment);
                } else if (intersectionSize > 0) {
                    // Remove unselected atoms.
                    for (int i = fragment.getAtomCount() - 1; i >= 0; i--) {
                        // The loop runs from the last index down, so removing an atom does not
                        // shift the indices still to be visited.
                        MolAtom atom = fragment.getAtom(i);

                        if (!selectedAtoms.contains(atom)) {
                            fragment.setValenceCheckEnabled(false);

                            MolAtom[] ligands = atom.getLigands();
                            // Implicit hydrogen counts of the neighbours are saved before removal
                            // and written back after it, so the remaining atoms keep the hydrogen
                            // counts they had in the full molecule.
                            int[] hCount = new int[ligands.length];

                            for (int j = 0; j < ligands.length; j++) {
                                hCount[j] = ligands[j].getImplicitHcount();
                            }

                            fragment.removeAtom(atom);

                            for (int j = 0; j < ligands.length; j++) {
                                ligands[j].setImplicitHcount(hCount[j]);
                            }
                        }
                    }

                    builder.add(fragment);
                }
            }
            return builder.build();
        }

        /**
         * Collects the selected atoms and clears their selected flag on the clone while doing so,
         * so the returned molecule carries no selection.
         */
        private static Set<MolAtom> getSelectedAtoms(Molecule mol) {
            ImmutableSet.Builder<MolAtom> builder = new ImmutableSet.Builder<>();

            for (MolAtom atom : mol.getAtomArray()) {
                if (atom.isSelected()) {
                    atom.setSelected(false);
                    builder.add(atom);
                }
            }
            return builder.build();
        }
    }

    /**
     * Computes the elemental analysis once, in the constructor, and turns each requested term into
     * a display line from it.
     */
    private static class ElementalAnalysisAdapter {
        private Molecule molecule;

        private ElementalAnalysis analysis;

        ElementalAnalysisAdapter(Molecule molecule) {
            this.molecule = molecule;
            this.analysis = ElementalAnalysisFactory.createAnalysis(molecule);
        }

        /**
         * The title is prepended only when the term shows its name; a term without a value still
         * yields its title, if shown, and the newline.
         */
        String getLine(MAnalysisBoxTerm analysisBoxTerm) {
            StringBuilder sb = new StringBuilder();
            if (analysisBoxTerm.isNameShown()) {
                sb.append(analysisBoxTerm.getTitle());
            }
            getValue(analysisBoxTerm).ifPresent(sb::append);
            sb.append("\n");
            return sb.toString();
        }

        /**
         * Maps the term to a raw value, then applies the term's formatter unless the value is
         * already formatted, and styling for names.
         */
        Optional<String> getValue(MAnalysisBoxTerm term) {

            String value = "";
            boolean needStyling = false; // If the text must be converted to styled document text
            boolean needFormatting = true;

            // Formula terms differ only in their rule set: the plain formula drops charge and mass
            // numbers, the charged one keeps charge, and the dot-disconnected ones keep mass
            // numbers and drop charge unless the term asks for it.
            if (TermSource.FORMULA.equals(term)) {
                value = getFormula(FormulaGenerationRule.IGNORE_CHARGE, FormulaGenerationRule.IGNORE_MASS_NUMBERS);
            } else if (TermSource.FORMULA_WITH_CHARGE.equals(term)) {
                value = getFormula(FormulaGenerationRule.IGNORE_MASS_NUMBERS);
            } else if (TermSource.DOT_DISCONNECTED_ISOTOPE_FORMULA.equals(term)) {
                value = getFormula(FormulaGenerationRule.DOT_DISCONNECTED_FRAGMENTS,
                        FormulaGenerationRule.IGNORE_CHARGE);
            } else if (TermSource.DOT_DISCONNECTED_ISOTOPE_FORMULA_WITH_CHARGE.equals(term)) {
                value = getFormula(FormulaGenerationRule.DOT_DISCONNECTED_FRAGMENTS);
            }
            else if (TermSource.NAME.equals(term)) {
                needStyling = true;
                value = getName();
            }
            else if (TermSource.TRADITIONAL_NAME.equals(term)) {
                needStyling = true;
                value = getTraditionalName();
            }
            else if (TermSource.MOLECULAR_WEIGHT.equals(term)) {
                value = analysis.mass().toString();
            } else if (TermSource.EXACT_MASS.equals(term)) {
                value = analysis.exactMass().toString();
            }
            else if (TermSource.ISOTOPE_COMPOSITION.equals(term)) {
                // Isotope values are formatted number by number with two decimals inside the
                // helpers, so the term's own formatter is skipped for them.
                needFormatting = false;
                value = getIsotopeComposition(new DoubleFormatter(2));
            }
            else if (TermSource.ISOTOPE_DISTRIBUTION.equals(term)) {
                needFormatting = false;
                // Only isotope peaks whose abundance is strictly above 0.01 are listed.
                value = getIsotopeDistribution(0.01, new DoubleFormatter(2));
            }

            // A term matching none of the branches leaves the value empty, so no value text is
            // produced for it.
            if ("".equals(value) || Objects.isNull(value)) {
                return Optional.empty();
            }

            if (needFormatting) {
                value = term.getFormatter().format(value);
            }

            if(needStyling) {
                value = convertToStyled(value);
            }

            return Optional.of(value);
        }

        private String getFormula(FormulaGenerationRule ... rules) {
            Set<FormulaGenerationRule> ruleSet = new HashSet<>(Arrays.asList(rules));
            return analysis.formula(ruleSet);
        }

        /**
         * A failed export yields the text not found, which is non-empty and is therefore shown and
         * styled like a real name.
         */
        private String getName() {
            try {
                return MolExporter.exportToFormat(molecule, "name:ascii");
            } catch (IOException e) {
                return "not found";
            }
        }

        private String getTraditionalName() {
            try {
                return MolExporter.exportToFormat(molecule, "name:t,ascii");
            } catch (IOException e) {
                return "not found";
            }
        }

        /**
         * Each entry is the symbol followed by its formatted value in parentheses and a comma and
         * space; the last two characters are cut so the list ends on the final entry, and an empty
         * composition stays empty.
         */
        private String getIsotopeComposition(Formatter formatter){
            Map<FormulaAtom, BigDecimal> composition = analysis.composition();
            StringBuilder sb = new StringBuilder();
            composition.forEach((key, value) -> {
                sb.append(key.symbol());
                sb.append(" (");
                sb.append(formatter.format(value.toString()));
                sb.append("), ");
            });
            int l = sb.length();
            if (l >= 2) {
                sb.delete(l-2,l);
            }
            return sb.toString();
        }
        /**
         * Lists mass and abundance pairs separated by spaces, dropping the trailing space; if no
         * abundance passes the threshold, the result is empty and the term shows no value.
         */
        private String getIsotopeDistribution(double threshold, Formatter formatter){
            Map<BigDecimal, BigDecimal> distr = analysis.isotopeDistribution();
            StringBuilder sb = new StringBuilder();
            distr.forEach((key, value) -> {
                if(value.doubleValue() > threshold){
                    sb.append(key.toString());
                    sb.append(": ");
                    sb.append(formatter.format(value.toString()));
                    sb.append(" ");
                }
            });
            int l = sb.length();
            if (l >= 1) {
                sb.delete(l-1,l);
            }
            return sb.toString();
        }

        /**
         * Passes the name through MTextDocumentUtil.addAsciiNameTerm into a new text document and
         * returns that document's string form.
         */
        private String convertToStyled(String value) {
            MTextDocument doc = new MTextDocument();
            MTextDocumentUtil.addAsciiNameTerm(value,doc);
            return doc.toString();
        }
    }
}
