/*
 * Displays a non-editable, auto-sized text box tied to a molecule and a list of analysis terms.
 * The terms pass through the attribute interface under the key calculatedFields. getAttribute
 * falls back to joining the terms' string forms, and setAttribute parses a brace-delimited string
 * with getTermsFromString and appends the result to the current list. A clone shares the molecule
 * and the terms list with the original, and finishCloning then points the molecule at the new
 * document's main molecule.
 */
package beldetia.struc.graphics;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MAnalysisBox extends MTextBox {

    private static final String CALCULATED_FIELDS_ATTRIBUTE = "calculatedFields";
    private static final long serialVersionUID = -7630363128405095856L;
    private Molecule mol;
    private List<MAnalysisBoxTerm> terms;

    /**
     * @deprecated use {@link #MAnalysisBox(Molecule, List)}
     */
    @Deprecated
    public MAnalysisBox(final Molecule molecule) {
        this(molecule, new ArrayList<MAnalysisBoxTerm>());
    }

    /**
     * Keeps the given list by reference, so later changes made by the caller, addTerm or
     * setAttribute show up in both places.
     */
    public MAnalysisBox(final Molecule molecule, final List<MAnalysisBoxTerm> terms) {
        setTOption(1);
        this.mol = molecule;
        this.terms = terms;
        setAutoSize(true);
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * @deprecated use {@link #setTerms(List) }
     */
    @Deprecated
    public void addTerm(final MAnalysisBoxTerm term) {
        // Appends to whatever list the box currently holds; with the deprecated constructor that
        // is a fresh ArrayList.
        terms.add(term);
    }

    public void setTerms(final List<MAnalysisBoxTerm> terms) {
        this.terms = terms;
    }

    public List<MAnalysisBoxTerm> getTerms() {
        return terms;
    }

    @Override
    public void addAttributeKeys(List<String> attributeKeys) {
        super.addAttributeKeys(attributeKeys);
    }

    @Override
    public String getAttribute(final String name) {
        String value = super.getAttribute(name);
        // A value stored by the parent wins; the terms are rendered only when the parent has none
        // and the name matches calculatedFields case-insensitively.
        if (value == null &&
                CALCULATED_FIELDS_ATTRIBUTE.equalsIgnoreCase(name)) {
            value = getTermsAsString();
        }

        return value;
    }

    /**
     * 
     * @return the string representations of the terms, concatenated
     */
    private String getTermsAsString() {
        final StringBuilder sb = new StringBuilder();
        // Each term's toString is appended with no separator, so an empty list yields an empty
        // string.
        for (MAnalysisBoxTerm t : terms) {
            sb.append(t);
        }
        return sb.toString();
    }

    @Override
    public void addCdataAttributeKeys(List<String> attributeKeys) {
        super.addCdataAttributeKeys(attributeKeys);

        // Registers the calculated-fields key after the parent's CDATA keys so that it is listed
        // with them.
        attributeKeys.add(CALCULATED_FIELDS_ATTRIBUTE);
    }

    @Override
    public void setAttribute(String name, String value) {
        // Parsed terms are added to the existing ones rather than replacing them, so setting the
        // attribute twice keeps both batches; an invalid string throws before anything is added.
        if (CALCULATED_FIELDS_ATTRIBUTE.equalsIgnoreCase(name)) {
            terms.addAll(getTermsFromString(value));
        } else {
            super.setAttribute(name, value);
        }
    }

    /**
     * Simple parser for formatting attributes.
     * <p/>
     * @param text String with formatting attributes, must be in the following format: {attribute1,parameter1}{attribute2,parameter2} ... 
     * <p/>
     * @return List of found terms with settings. An empty list is returned when no formattings are found. 
     */
    public static List<MAnalysisBoxTerm> getTermsFromString(final String text) {
        final List<MAnalysisBoxTerm> terms = new LinkedList<MAnalysisBoxTerm>();

        // The first pass only validates. rBrackets counts each opening brace and lBrackets each
        // closing one, and if closing braces ever outnumber opening ones, as in "}{", the string
        // is rejected. A null text fails with NullPointerException at text.length().
        boolean validTerm = true;
        int lBrackets = 0;
        int rBrackets = 0;
        int qoutes = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '{': {
                    rBrackets++;
                    break;
                }
                case '}': {
                    lBrackets++;
                    break;
                }
                case '"': {
                    qoutes++;
                    break;
                }
            }
            if (lBrackets > rBrackets) {
                validTerm = false;
            }
        }

        // Quotes must come in pairs and braces must balance overall; braces inside quotes still
        // count. An empty string passes and yields an empty list.
        if (validTerm && qoutes % 2 == 0 &&
                rBrackets == lBrackets) {
            int termStart = -1;
            int termEnd = -1;
            int depth = 0;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);

                // The second pass splits at depth zero. For "{a,1}{b,2}" the first term spans
                // indexes 0 to 4 and the second 5 to 9, and each goes to
                // MAnalysisBoxTerm.stringFrom with its braces. Nested braces stay inside the outer
                // term, and text between terms is ignored.
                if ('{' == c) {
                    if (depth == 0) {
                        termStart = i;
                    }
                    depth++;
                }
                if ('}' == c) {
                    if (--depth == 0) {
                        // + 1 to include the '}' character for the term
                        // as well
                        termEnd = i;
                    }
                }
                if ('}' == c && 0 == depth) {
                    final MAnalysisBoxTerm term =
                            MAnalysisBoxTerm.stringFrom(text.substring(termStart, termEnd + 1));
                    terms.add(term);
                }
            }
        } else {
            throw new IllegalArgumentException("String with invalid formatting: " + text);
        }
        return terms;
    }

    @Override
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        // The cast assumes the new document's main molecule graph is a Molecule; anything else
        // raises ClassCastException.
        mol = (Molecule) newdoc.getMainMoleculeGraph();
    }

    @Override
    public MAnalysisBox clone() {
        // The clone gets the same molecule and the very same terms list, so adding terms through
        // one box adds them to the other until setTerms replaces a list.
        final MAnalysisBox clone = (MAnalysisBox) super.clone();
        clone.mol = mol;
        clone.terms = terms;
        return clone;
    }

    public MTextBox cloneAsMTextBox() {
        // Builds a plain MTextBox through its copy constructor, so the result is no longer an
        // MAnalysisBox.
        return new MTextBox(this);
    }

    @Override
    public boolean isEditable() {
        // Always reports the box as non-editable, whatever the parent allows.
        return false;
    }
}
