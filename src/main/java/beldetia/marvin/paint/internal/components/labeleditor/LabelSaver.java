package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTexTokenExchanger;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.sketch.swing.modules.periodic.AliasBuilder;
import beldetia.marvin.sketch.swing.modules.periodic.PseudoBuilder;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;
import beldetia.util.StringUtil;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Class for label recognition.
 * 
 * Recognition uses the following rules in the suggested order:
 * 
 * <li>If the alias checkbox is selected, then it is an alias.
 * 
 * <li>If the pseudo checkbox is selected, then it is a pseudo.
 * 
 * <li>If the label is an isotope value than it is an isotope.
 * 
 * <li>If MSketch has an abbreviated group with the given name, then it is an
 * abbreviated group. If there are not enough attachment points on the
 * abbreviated group then show a warning.
 * 
 * <li>If the string can be recognized to a simple atom, like C, N, Cl, Br etc.
 * then it is a simple atom.
 * 
 * <li>If the label has the form [L,L,F,B] then it is a list.
 * 
 * <li>If the label has the form RN, where N is a number, then it is an R-label
 * with N value. <br/>
 * 
 * <li>Otherwise we treat the label as an alias after confirmation dialog.
 * 
 */
class LabelSaver {

    /**
     * Recognizer list to run through. The order of the elements in this list
     * sets the order of the recognition, so the Default recognizer must be the
     * last.
     */
    private List<LabelRecognizer> recognizers = new LinkedList<LabelRecognizer>();

    LabelSaver() {
        initRecognizers();
    }

    private void initRecognizers() {
        recognizers.add(new AliasRecognizer());
        recognizers.add(new PseudoRecognizer());
        recognizers.add(new IsotopeRecognizer());
        recognizers.add(new AbbrevGroupRecognizer());
        recognizers.add(new SimpleAtomRecognizer());
        recognizers.add(new ListRecognizer());
        recognizers.add(new RLabelRecognizer());
        recognizers.add(new DefaultRecognizer());
    }

    /**
     * The recognition method. It uses recognizers from the {@link #recognizers}
     * list with respect to the order of the list.
     * 
     * @param context
     *            1) Option selection (Label/Alias) by the toolbar button states
     *            and the document content.<br/>
     *            2) Document string (TeXDocument) is also extracted.<br/>
     *            3) In the Default recognizer, the user is asked if the
     *            recognition is impossible.
     * @return false if there is no suitable recognizer or the atoms cannot be
     *         merged.
     * 
     */
    boolean save(LabelEditorContext context) {
        // Cleared up front so that a recognizer which fails, or no recognizer at all, leaves no
        // stale alignment behind; a successful match sets it again below.
        context.getAtom().removeProperty(
                NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
        // The first recognizer that yields a one-atom molecule wins and ends the loop; a
        // recognizer that returns null, or a molecule of any other size, passes control to the
        // next one, so list order is the priority order.
        for (LabelRecognizer recog : recognizers) {
            Molecule tmpMol = recog.accept(context);
            if (tmpMol != null && tmpMol.getAtomCount() == 1) {
                MolAtom contextAtom = context.getAtom();
                MolAtom tmpAtom = tmpMol.getAtom(0);
                boolean alignContext = false;
                boolean alignTmp = false;
                // Atomic number 0 here marks an alias-style result: only the alias text and
                // formatted label are copied, and the context atom keeps its own type and bonds
                // instead of being merged.
                if (tmpAtom.getAtno() == 0) {
                    contextAtom.setAliasstr(tmpAtom.getAliasstr());
                    Object formattedLabel = tmpAtom
                            .getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL
                                    .toString());
                    if (formattedLabel != null) {
                        contextAtom
                                .putProperty(
                                        NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL
                                                .toString(), formattedLabel);
                    }
                    alignContext = true;
                } else {
                    try {
                        // 136 is the pseudo atom type; its alias string would otherwise survive
                        // the merge and keep showing the old pseudo text.
                        if (contextAtom.getAtno() == 136) {
                            contextAtom.setAliasstr("");//clear old alias when pseudo changes to label
                        }
                        MergeUtil.mergeAtoms(contextAtom, tmpAtom, false);
                        alignTmp = true;
                    } catch (UnsupportedOperationException ex) {
                        return false;
                    }
                }
                // Alignment goes onto whichever atom carries the label afterwards: the context
                // atom for aliases, the merged-in atom otherwise.
                String alignment = context.getToolbar().getLabelAlignmentValue();
                if (alignment != null && alignContext) {
                    contextAtom
                            .putProperty(
                                    NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT
                                            .toString(), alignment);
                } else if (alignment != null && alignTmp) {
                    tmpAtom.putProperty(
                            NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString(),
                            alignment);
                } else {
                    contextAtom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT
                            .toString());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Multiple atom list recognition with respect to the MolAtom syntax.
     * If the format is not suitable for the MolAtom requests than it returns with null.<br/>
     * Isotope numbers and any type of charge values are not accepted in a list.<br/>
     * Examples:<br/>
      [C,N,F,B] ~L[C,N,F,B] !L[C,N,F,B] ![C,N,F,B] !L![C,N,F,B]
     */
    static class ListRecognizer implements LabelRecognizer {

        private boolean parseFailed = false;

        /**
         * Parses list atoms according to the MolAtom list syntax.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {
            // Reset on every call because the same instance is reused for each save; a stale true
            // would reject a valid list.
            parseFailed = false;
            String documentString = ((AbstractTeXDocument) context.getDocument())
                    .getDeFormattedContent();
            // Accepts an optional L, ~L or !L prefix, an optional !, then a bracketed
            // comma-separated list of letter-only symbols, e.g. "!L[C, N]". Digits, + and - never
            // match, so isotopes and charges are rejected here.
            if (documentString
                    .matches("^(L|~L|!L)?(!)?\\[([a-zA-Z]+\\s*\\,\\s*)*(\\s*[a-zA-Z]\\s*)+\\]$")) {
                Molecule mol = createReturnMolecule(documentString);
                // The regex only checks the shape; an unknown symbol such as "[C,Xx]" passes it
                // and is caught here after the symbol lookup.
                if (parseFailed) {
                    return null;
                } else {
                    return mol;
                }
            } else {
                return null;
            }
        }

        /**
         * Creates a molecule with the new list atom.
         */
        private Molecule createReturnMolecule(String documentString) {
            MolAtom listAtom = createListAtom(documentString);
            Molecule mol = new Molecule(null, listAtom);
            return mol;
        }

        /**
         * Creates the list atom and adds all the atoms symbols included in the
         * TeX string.<br/>
         * Syntax of the list characters:<br/>
         * [atom symbol list]<br/>
         * atom symbol list: list elements separated with ,<br/>
         * list element: an atom symbol
         */
        private MolAtom createListAtom(String documentString) {
            int number = getAtomNumber(documentString);
            MolAtom listAtom = new MolAtom(number);
            setAtomSequenceToAtom(listAtom, documentString);
            return listAtom;
        }

        /**
         * Returns the list (128) or not-list (129) atom number using the
         * first parameter string format.
         * 
         * @param documentString
         *            TeX string format in a specific list format.
         */
        private int getAtomNumber(String documentString) {
            if (isNotList(documentString)) {
                return 129;
            } else {
                return 128;
            }
        }

        /**
         * Checks the labels.
         * 
         * @param documentString
         * @return true if the label is a NOT list.
         */
        private boolean isNotList(String documentString) {
            // Any prefix containing ~ or ! marks a NOT list (129). A plain "[" or "L[" gives an
            // ordinary list (128).
            return (documentString.startsWith("~L[") || documentString.startsWith("![")
                    || documentString.startsWith("!L[") || documentString.startsWith("!L![")
                    || documentString.startsWith("L![") || documentString.startsWith("~L![") ? true
                    : false);
        }

        /**
         * Splits the character list string and sets the atom sequence property
         * to the list atom.
         * 
         * @param atom
         *            The new list atom with empty atom sequence property
         * @param listString
         *            TeXDocument format in a specific list format.
         */
        private void setAtomSequenceToAtom(MolAtom atom, String listString) {
            // Strips the prefix and brackets before splitting, so "~L[C,N]" becomes "C,N" and
            // splits into "C" and "N".
            String[] list = StringUtil.split(listString.replaceAll("(^(L|~L|!L)?(!)?\\[|\\]$)",
                    ""), ",");
            Set<Integer> atomNumberSet = createAtomSet(list);
            int[] atNos = convertToIntArray(atomNumberSet);
            atom.setList(atNos);
        }

        /**
         * Converts a set of Integer-s to a simple integer array.
         */
        private int[] convertToIntArray(Set<Integer> atomNumberSet) {
            int[] atNos = new int[atomNumberSet.size()];
            Iterator<Integer> it = atomNumberSet.iterator();
            for (int i = 0; i < atNos.length && it.hasNext(); i++) {
                atNos[i] = it.next();
            }
            return atNos;
        }

        /**
         * Converts a string array to a set of Integer-s. Each elements are
         * Integer (atomic number) of the appropriate atom symbol.
         */
        private Set<Integer> createAtomSet(String[] list) {
            // Insertion-ordered set: a symbol given twice, as in "[C,N,C]", is stored once and the
            // typed order is kept.
            Set<Integer> atomNumberSet = new LinkedHashSet<Integer>();
            // Stops at the first unknown symbol; the set is emptied so no partial list can reach
            // the atom.
            for (int i = 0; i < list.length && !parseFailed; i++) {
                try {
                    atomNumberSet.add(PeriodicSystem.findAtomicNumber(list[i].trim()));
                } catch (IllegalArgumentException ex) {
                    parseFailed = true;
                    atomNumberSet.clear();
                }
            }
            return atomNumberSet;
        }

    } // ListRecognizer

    /**
     * The simple atom recognizer does recognition of the simple labels such as
     * "C" or "N".<br/>
     * Charge values are also accepted. Examples for the syntax:
     * <ul>
     * <li>Simple atom labels. Examples: N, F, Cl etc.
     * <li>Simple atom labels with charge: N+, F- , Cl2- , etc.
     * </ul>
     */
    static class SimpleAtomRecognizer implements LabelRecognizer {

        /**
         * Recognizes an atom symbol label. If there is no string on the context
         * then the atomic number of the context atom is used.
         * 
         * @return null if the label is not a simple atom.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public Molecule accept(LabelEditorContext context) {
            int number = 0;
            int charge = 0;
            // An empty field keeps the current atom type rather than parsing text.
            if (context.getDocumentString().length() == 0) {
                number = context.getAtom().getAtno();
                //pseudo atoms but empty text field show up with label, if it was an alias before this is still false              
                if (number == 136) {
                    // 131 is returned as a plain atom here; the comment above says the caller ends
                    // up treating it as an alias.
                    number=131;//this way finally caught as alias
                }
            } else {
                try {
                    number = PeriodicSystem.findAtomicNumber(((AbstractTeXDocument) context
                            .getDocument()).getDeFormattedContent());
                } catch (IllegalArgumentException ex) {
                    number = -1;
                }
            }
            // A negative number means the plain lookup failed; the text is retried as symbol plus
            // trailing charge.
            if (number < 0) { // If it is an atom with charge
                try {
                    String unStyledText = ((AbstractTeXDocument) context.getDocument())
                            .getDeFormattedContent();
                    // Removes the first optional digits followed by + or -, e.g. "Cl2-" gives "Cl"
                    // and the charge text "2-".
                    String unChargedText = unStyledText.replaceFirst("([0-9])*[\\+\\-]", "");
                    String chargeText = unStyledText.substring(unChargedText.length());
                    // Moves the sign to the front and drops the sign from the rest: "2-" becomes
                    // "-2", a lone "+" becomes "+" and then "+1".
                    chargeText = chargeText.charAt(chargeText.length() - 1)
                            + chargeText.replace("-", "").replace("+", "");
                    if (chargeText.length() == 1) {
                        chargeText += "1";
                    }
                    charge = Integer.valueOf(chargeText.replace("+", ""));
                    number = PeriodicSystem.findAtomicNumber(unChargedText);
                } catch (IllegalArgumentException ex) {
                    return null;
                } catch (StringIndexOutOfBoundsException ex) {
                    return null;
                }
            }
            // Zero or below means no element was found; the label falls through to the next
            // recognizer.
            if (number > 0) {
                MolAtom newAtom = new MolAtom(number);
                newAtom.setCharge(charge);
                Molecule newMol = new Molecule(null, newAtom);
                // Only a label whose styling differs from the default rendering of the same atom
                // keeps its text and formatting; a plain "N" stays an ordinary atom label.
                if (!isDefaultFormatted(context, newMol)) {
                    newAtom.setAliasstr(((AbstractTeXDocument) context.getDocument())
                            .getDeFormattedContent());
                    newAtom.putProperty(
                            NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                            ((AbstractTeXDocument) context.getDocument())
                                    .replaceTokens(new ShortTexTokenExchanger()));
                }
                return newMol;
            } else {
                return null;
            }
        }

        private boolean isDefaultFormatted(LabelEditorContext context, Molecule newMol) {

            SimpleTeXDocument doc = new SimpleTeXDocument(context.getDocument().toString());
            SimpleTeXDocument styledDoc = createOriginalDocumentWithDefaultFormatting(context,
                    newMol);
            // An empty document counts as default formatted.
            return doc.toString().isEmpty() || boldItalicEquals(styledDoc, doc);
        }

        /**
         * Renders the new atom with the font of the context atom's set, so the comparison uses the
         * same default styling the canvas would produce.
         */
        private SimpleTeXDocument createOriginalDocumentWithDefaultFormatting(
                LabelEditorContext context, Molecule newMol) {
            Molecule tmp = newMol.clone();

            MDocument md = MDocumentUtil.getDocumentOfAtom(context.getAtom());
            MFont mf = md.getAtomSetFont(context.getAtom().getSetSeq());
            MDocument tmpd = new MDocument(tmp);
            tmpd.setAtomSetFont(context.getAtom().getSetSeq(), mf);
            tmp.getAtom(0).setSetSeq(context.getAtom().getSetSeq());
            String symbol = AtomLabeller.getAtomSymbol(tmp.getAtom(0), false, new CTransform3D());
            SimpleTeXDocument styledDoc = new SimpleTeXDocument(symbol);
            return styledDoc;
        }

        private boolean boldItalicEquals(SimpleTeXDocument one, SimpleTeXDocument other) {
            // Documents of different lengths are not compared character by character and are
            // treated as equal.
            if (one.getLength() == other.getLength()) {
                for (int i = 0; i < one.getLength(); ++i) {
                    Element characterElement = one.getCharacterElement(i);
                    AttributeSet attributes = characterElement.getAttributes();
                    Element othercharacterElement = other.getCharacterElement(i);
                    AttributeSet othercharacterElementAttributes = othercharacterElement.getAttributes();
                    if (!attributes.isEqual(othercharacterElementAttributes)) {
                        return false;
                    }
                }
            }
            return true;
        }

    } // SimpleAtomRecognizer

    /**
     * A simple case alias recognizer.
     * 
     * If the alias button is selected and there is text, then it is an alias
     * with the given text.
     */
    static class AliasRecognizer implements LabelRecognizer {

        /**
         * Recognizes the alias property after alias check.
         * 
         * @return null if the alias is not selected or there is no text.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {
            // Requires both the alias box and some text; an empty field falls through to the later
            // recognizers.
            if (context.getToolbar().getAliasCheckBox().isSelected()
                    && context.getDocumentString().length() != 0) {
                AliasBuilder ab = new AliasBuilder();
                String unStyledText = ((AbstractTeXDocument) context.getDocument())
                        .getDeFormattedContent();
                String styledText = ((AbstractTeXDocument) context.getDocument())
                        .replaceTokens(new ShortTexTokenExchanger());
                Molecule mol = ab.buildMolecule(unStyledText, 0);
                mol.getAtom(0).putProperty(
                        NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                        styledText);
                // Turning a pseudo atom (136) into an alias sets the built atom to carbon (6), so
                // the save loop merges it instead of taking the atno 0 alias path.
                if (context.getAtom().getAtno() == 136) {
                    mol.getAtom(0).setAtno(6);
                }
                return mol;
            }
            return null;
        }

    }

    /**
     * A simple case pseudo recognizer.
     * 
     * If the pseudo button is selected and there is no text, then we return
     * with null.<br/>
     * If the pseudo button is selected and there is text, then it is a pseudo
     * with the given text.
     */
    static class PseudoRecognizer implements LabelRecognizer {

        /**
         * @return null if the pseudo button is not selected. If the pseudo
         *         button is selected and there is no text, then we return with
         *         null.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {
            // Same gate as the alias case: without text the pseudo box alone does not produce a
            // pseudo atom.
            if (context.getToolbar().getPseudoCheckBox().isSelected()
                    && context.getDocumentString().length() != 0) {
                PseudoBuilder pb = new PseudoBuilder();
                String unStyledText = ((AbstractTeXDocument) context.getDocument())
                        .getDeFormattedContent();
                String styledText = ((AbstractTeXDocument) context.getDocument())
                        .replaceTokens(new ShortTexTokenExchanger());
                Molecule mol = pb.buildMolecule(unStyledText, 0);
                mol.getAtom(0).putProperty(
                        NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                        styledText);
                return mol;
            }
            return null;
        }

    } // PseudoRecognizer

    /**
     * Recognizes isotope labels. Need not be selected.<br/>
     * The label is the isotope number followed by the symbol of the element.<br/>
     * Examples: 12C, 15N.
     */
    static class IsotopeRecognizer implements LabelRecognizer {

        /**
         * Mass numbers at or above this limit are rejected, so "600C" is not read as an isotope.
         */
        private static int MAX_ISOTOPE = 512;

        /**
         * Isotope recognition.<br/>
         * A string with isotope information has to have at least two characters:
         * digits followed by one or two letters.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {
            AbstractTeXDocument doc = (AbstractTeXDocument) context.getDocument();
            // One or more digits then one or two letters, e.g. "13C" or "235U"; anything else is
            // left for later recognizers.
            if (doc.getDeFormattedContent().matches("^[0-9]+[a-zA-Z]{1,2}$")) {
                int isotopeNumber = 0;
                int atomicNumber = 0;
                try {
                    // Digits only remain after removing letters, e.g. "13C" gives 13; an
                    // overflowing digit run is rejected here.
                    isotopeNumber = Integer.parseInt(doc.getDeFormattedContent().replaceAll(
                            "[a-zA-Z]", ""));
                } catch (NumberFormatException ex) {
                    return null;
                }
                try {
                    atomicNumber = PeriodicSystem.findAtomicNumber(doc.getDeFormattedContent()
                            .replaceAll("[0-9]", ""));
                } catch (IllegalArgumentException ex) {
                    return null;
                }
                if (atomicNumber <= 0 || isotopeNumber >= MAX_ISOTOPE) {
                    return null;
                }
                MolAtom newAtom = new MolAtom(atomicNumber);
                newAtom.setMassno(isotopeNumber);
                Molecule newMol = new Molecule(null, newAtom);
                // A formatted label is stored only when the TeX text is more than the plain
                // superscripted mass number followed by the symbol.
                if (!doc.isDefaultEscaped()
                        && !doc.toString().matches("^(\\^\\{((\\\\)?[0-9]+)+\\})*(\\\\normal)?[a-zA-Z]{1,2}$")) {
                    newAtom.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                            ((AbstractTeXDocument) context.getDocument())
                            .replaceTokens(new ShortTexTokenExchanger()));
                }
                return newMol;
            } else {
                return null;
            }
        }

    } // IsotopeRecognizer

    /**
     * If the context does not have enough attachment points then NULL and
     * additionally a message is returned.
     */
    static class AbbrevGroupRecognizer implements LabelRecognizer {

        private final String ABBREV_GROUP_ERROR = "The abbreviated group does not have "
                + "enough attachment points. Would you like to keep the label as an alias?";

        @Override
        public Molecule accept(LabelEditorContext context) {
            // Locks on the panel while its abbreviated group lookup runs.
            synchronized (context.getPanel()) {
                String textToTry = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();

                textToTry = textToTry.replaceAll("\u2009", ""); // drop thin spaces
                Molecule mol = context.getPanel().getAbbrevGroup(textToTry);
                if (mol == null) {
                    // Second try without a charge suffix, e.g. "COO-" is retried as "COO".
                    textToTry = textToTry.replaceAll("([0-9])*[\\+\\-]", "");
                    mol = context.getPanel().getAbbrevGroup(textToTry);
                }
                if (mol != null) {
                    // Contraction should leave a single superatom; anything with more atoms is not
                    // accepted.
                    mol.contractSgroups(); // In the structure, SgroupAtom object is the result.
                    if (mol.getAtomCount() != 1) {
                        return null;
                    }
                    MolAtom sgAtom = mol.getAtom(0);
                    String shortText = ((AbstractTeXDocument) context.getDocument())
                            .replaceTokens(new ShortTexTokenExchanger());

                    // The typed text is stored as a formatted label only when it differs from the
                    // group's own subscript.
                    if (!shortText.equals(((SgroupAtom) sgAtom).getSgroup().getSubscript())) {//if label is different than default
                        sgAtom.putProperty(
                                NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL
                                        .toString(), shortText);
                    }
                }
                if (mol != null) {
                    int contextBondCount = context.getAtom().getBondCount();
                    int sgroupAttachmentCount = ((SuperatomSgroup) mol.getSgroup(0))
                            .getAttachmentPointCount();
                    // The group must offer at least as many attachment points as the atom has
                    // bonds; otherwise the message is left for the default recognizer's dialog.
                    if (sgroupAttachmentCount < contextBondCount) {
                        context.setContextErrorMessage(ABBREV_GROUP_ERROR);
                        return null;
                    }
                }
                return mol;
            }
        }

    } // AbbrevGroupRecognizer

    /**
     * R-label recognizer.<br/>
     * R-labels with suffix: R1, ..., R999 etc. (whatever case)<br/>
     * Simple R label: R, R0, r (whatever case)<br/>
     * Formatted R labels: <br/>
     * i) If the label is typical and there is no formatted version, then the
     * atom label for the molecule is simple R with non-TeX format.<br/>
     * ii) If there is no suffix the suffix is 0.<br/>
     * iii) If there is a pass formatted version, to the label, then the label is
     * formatted.<br/>
     */
    static class RLabelRecognizer implements LabelRecognizer {

        /**
         * Recognizes the R-label version of a string. The simple R has three
         * names: R, R0, r.
         * 
         * @return null if there is no R label name.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {

            String simpleString = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();

            // Any label starting with r or R is tried; a suffix that is not a non-negative
            // integer, such as "Rx", returns null and lets the default recognizer handle it.
            if ((simpleString.length() > 0) && simpleString.substring(0, 1).equalsIgnoreCase("r")) {
                try {

                    MolAtom rAtom = createRAtom(simpleString);
                    setFormattedLabel(rAtom, context);
                    Molecule mol = new Molecule(null, rAtom);
                    return mol;
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Constructs a new R atom with a suffix.
         * 
         * @return the appropriate new R atom
         * @throws NumberFormatException
         *             if the suffix is invalid.
         */
        private MolAtom createRAtom(String simpleString) {
            int rgNum = getRgroupNumber(simpleString);
            // 134 is the R-group atom type; its number comes from the suffix.
            MolAtom rAtom = new MolAtom(134);
            rAtom.setRgroup(rgNum);
            return rAtom;
        }

        /**
         * Extracts the rgroup number pattern from the atom label and adds
         * default zero value if there is no R suffix.
         * 
         * @return the r-group number from the atom label.
         * @throws NumberFormatException
         *             if the string is not a parsable integer (negative numbers
         *             as well).
         */
        private int getRgroupNumber(String simpleString) {
            // "R12" gives 12; "R" alone gives 0.
            String rgStr = simpleString.substring(1);
            if ("".equals(rgStr)) {
                return 0; // Add default
            } else {
                int rgNum = Integer.parseInt(rgStr);
                if (rgNum < 0) {
                    throw new NumberFormatException("Rgroup number can not be smaller than 0");
                }
                return rgNum;
            }
        }

        /**
         * Puts the formatted label to the atom property. The default R (i.e.
         * "R" string) won't be added as a formatted value.
         * 
         * @param rAtom
         *            The base atom; the recognized R-Group atom.
         */
        private void setFormattedLabel(MolAtom rAtom, LabelEditorContext context) {
            // Plain escaped forms like "R\1" count as unformatted, so no formatted label is kept
            // for them.
            if (((AbstractTeXDocument) context.getDocument()).isFormatted()
                    && !isSimpleRFormatted(context.getDocument().toString())) {
                String formattedString = ((AbstractTeXDocument) context.getDocument())
                        .replaceTokens(new ShortTexTokenExchanger());
                rAtom.putProperty(
                        NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                        formattedString);
            } else {
                rAtom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL
                        .toString());
            }
        }

        /**
         * Checks the escaped version of the simple RN label (N is 0-9). If
         * there is text formatting then it is not simple. In this case the
         * original formatted string is used as formatted label.
         * 
         * @param string
         *            The text property of the original formatted document.
         * @return false if the text property is not TeX.
         */
        private boolean isSimpleRFormatted(String string) {
            // Matches an r or R, a backslash and exactly one digit; a two-digit suffix does not
            // match.
            if (string.matches("[rR]\\\\\\d")) {
                return true;
            } else {
                return false;
            }
        }

    } // RLabelRecognizer

    /**
     * Last recognizer: keeps the label as an alias (or pseudo) after asking the
     * user.
     */
    static class DefaultRecognizer implements LabelRecognizer {

        private static final String NO_THANKS_OPTION = "No, thanks";
        private static final String ALIAS_OPTION = "Alias";
        private static final String ERROR_TITLE = "Are you sure?";
        private static final String THE_LABEL_CANNOT_BE_RECOGNIZED_ERROR_MESSAGE = "The label cannot be recognized. Would you like to keep it as an alias?";
        /**
         * Atom types (list, not-list) for which the default recognizer builds a
         * pseudo atom instead of an alias.
         */
        private static final List<Integer> switchToPseudo = new LinkedList<Integer>();
        /**
         * If false, then the user is not asked for the option (alias or pseudo), uses the default one.
         */
        private static boolean askUser = true;
        /**
         * Can be one of the followins:
         * <li>JOptionPane.YES_OPTION</li>
         * <li>JOptionPane.NO_OPTION</li>
         */
        private static int defaultAsnswer = JOptionPane.YES_OPTION;

        static {
            switchToPseudo.add(128);
            switchToPseudo.add(129);
        }

        /**
         * Default recognizer for the recognizers list. It recognizes
         * everything. This class does not recognize the pseudo atoms if
         * default.
         */
        @Override
        public Molecule accept(LabelEditorContext context) {
            int userAnswer = getUserAnswer(context);
            if (userAnswer == JOptionPane.YES_OPTION) {
                Molecule mol;
                String unStyledText = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
                String styledText = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
                // List (128) and NOT-list (129) atoms become pseudo atoms; every other atom
                // becomes an alias.
                if (!switchToPseudo.contains(context.getAtom().getAtno())) {
                    AliasBuilder ab = new AliasBuilder();

                    mol = ab.buildMolecule(unStyledText, 0);
                } else {
                    PseudoBuilder pb = new PseudoBuilder();
                    mol = pb.buildMolecule(unStyledText, 0);
                }
                mol.getAtom(0).putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(), styledText);
                return mol;
            } else { // NO
                // Cleared so an abbreviated-group message does not reappear on the next save.
                context.resetContextErrorMessage(); // It must be cleared
                return null;
            }
        }

        /**
         * Query method.
         *
         * @param context
         * @return JOptionPane YES/NO return codes
         */
        private int getUserAnswer(LabelEditorContext context) {
            int userAnswer = defaultAsnswer;
            String message = "";
            // When asking is off, the stored default answer is returned with no dialog shown.
            if (askUser) {
                message = context.getContextErrorMessage();
                // An empty message means no earlier recognizer left an explanation, so the generic
                // question is shown.
                if ("".equals(message)) { // Default is used
                    message = THE_LABEL_CANNOT_BE_RECOGNIZED_ERROR_MESSAGE;
                }
                // The first button, Alias, maps to YES_OPTION; No, thanks maps to NO_OPTION.
                // Closing the dialog gives CLOSED_OPTION, which is handled as a no.
                userAnswer = JOptionPane.showOptionDialog(context.getPanel(), message,
                        ERROR_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, new Object[]{ALIAS_OPTION, NO_THANKS_OPTION}, ALIAS_OPTION);
            }
            return userAnswer;
        }

        /**
         * Sets whether the user is asked for the option.
         */
        static void setAskUser(boolean ask) {
            askUser = ask;
        }

        /**
         * Sets the default answer if no asking user. The default is
         * JOptionPane.YES_OPTION.
         */
        static void setDefaultAnswer(int answer) {
            defaultAsnswer = answer;
        }

    } // DefaultRecognizer

}
