/*
 * Decides for each atom whether its symbol, its extra labels and its hydrogens are drawn, and
 * builds the TeX-like text used for them. getLabelVisibility combines three bit flags from the
 * atom's element, charge, hydrogens, errors and radical state, together with the display options
 * held in MolPainterCommon. getTheActuallyPaintedLabel uses those flags and getAtomSymbol to
 * produce the symbol text. Extra labels come from an ordered list of AtomLabelProp helpers: reset
 * rebuilds the list from the display options, setMol feeds it the current molecule, and every
 * method that touches the list is synchronized on this object. calculateLabelPosition chooses
 * which side of the atom the text extends to.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.marvin.modules.AtomGrinvLabeller;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state.ChargeStateChecker;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.atomutil.AtomLabelDirection;
import beldetia.struc.util.atomutil.AtomSymbol;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.LinkedList;
import java.util.List;

public class AtomLabeller {
    /**
     * Replaces '*' in the symbols of atoms numbered 133, and is appended to bondless, uncharged
     * atoms numbered 137.
     */
    public static final String STAR_SYMBOL = "\u2217";

    /**
     * Bit flags combined into the int returned by getLabelVisibility; a value of 5 means the
     * symbol and hydrogens are drawn but no extra label.
     */
    public static final int SYMBOL_VISIBLE = 1;
    public static final int LABEL_VISIBLE = 1 << 1;
    public static final int H_VISIBLE = 1 << 2;

    /**
     * Helpers are consulted in insertion order, so label parts appear in the order reset adds
     * them.
     */
    private List<AtomLabelProp> atomLabellers;
    private final MolPainterCommon painterCommon;

    /**
     * Invisible atoms yield an empty string. Atoms numbered 209 or 210 show their map number, or
     * Unmap when it is 0, and an atom numbered 138 with a negative attachment order shows nothing.
     * Otherwise the symbol is built and given peptide formatting, and it is escaped only for query
     * or valence-property atoms.
     */
    public String getTheActuallyPaintedLabel(MolAtom atom, CTransform3D transformations) {
        if (!isVisible(atom)) {
            return "";
        }
        int atno = atom.getAtno();
        if (isIncrementalAtomMap(atno)) {
            int aamap = atom.getAtomMap();
            return aamap == 0 ? "Unmap" : "Map:" + AbstractTeXDocument.escape(Integer.toString(aamap));
        } else if (atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() < 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean isHydrit = isHydrit(atom);

        String atomSymbol = getAtomSymbol(atom, isHydrit, transformations);
        atomSymbol = fixPeptideSymbol(atomSymbol, atom, painterCommon);

        if (isQueryOrValenceProperty(atom)) {
            sb.append(AbstractTeXDocument.escape(atomSymbol));
        } else {
            sb.append(atomSymbol);
        }

        // In ball-and-stick or spacefill styles a plain H symbol is dropped unless the atom is
        // selected.
        if (renderingStyleIsBallAndStickOrSpacefill() && atomSymbol.equals("H") && !atom.isSelected()) {
            sb.setLength(0);
        }

        return sb.toString();
    }

    private boolean isQueryOrValenceProperty(MolAtom atom) {
        return atom.isQProp() || atom.getValenceProp() != -1;
    }

    private boolean renderingStyleIsBallAndStickOrSpacefill() {
        RenderingStyle renderingStyle = RenderingStyle.get(painterCommon.getDispopts());
        return RenderingStyle.BALLSTICK.equals(renderingStyle) || RenderingStyle.SPACEFILL.equals(renderingStyle);
    }

    private boolean isIncrementalAtomMap(int atno) {
        return atno == 209 || atno == 210;
    }

    private boolean isVisible(MolAtom atom) {
        int labelit = getLabelVisibility(atom);
        return (labelit & SYMBOL_VISIBLE) != 0;
    }

    private boolean isHydrit(MolAtom a) {
        int labelit = getLabelVisibility(a);
        return (labelit & AtomLabeller.H_VISIBLE) != 0 ;
    }

    /**
     * An explicit alignment property wins and must hold a LabelPosition constant name, or valueOf
     * throws. S-group atoms with two or more bonds stay centred; for other atoms directions 0 and
     * 2 map to RIGHT, 1 and 3 map to LEFT, and any other value gives CENTER.
     */
    public LabelPosition calculateLabelPosition(MolAtom a, CTransform3D transformations) {
        Object align = a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
        if (align != null) {
            return LabelPosition.valueOf(align.toString());
        }

        if (!sgroupAtomWithMoreThanOneBond(a)) {
            int dir = AtomLabelDirection.calculate(a, transformations, a.getNonQueryImplicitHcount());
            if (dir == 2 || dir == 0) {
                return LabelPosition.RIGHT;
            } else if (dir == 3 || dir == 1) {
                return LabelPosition.LEFT;
            }
        }

        return LabelPosition.CENTER;
    }

    private boolean sgroupAtomWithMoreThanOneBond(MolAtom a) {
        return a.getBondCount() > 1 && a instanceof SgroupAtom;
    }

    public AtomLabeller(MolPainterCommon common) {
        this.painterCommon = common;
        // Builds the helper list immediately, so the display options must already be set in the
        // shared settings.
        reset();
    }

    /**
     * Replaces the whole list, so the helpers reflect the display options at the time of the call,
     * and this class has not yet called setMol on the new helpers. Bit 0x200 puts the
     * AtomGrinvLabeller first; the property labeller is added last, and only when atom properties
     * are visible.
     */
    public synchronized void reset() {
        int dispopts = painterCommon.getDispopts();
        atomLabellers = new LinkedList<AtomLabelProp>();
        if ((dispopts & 0x200) != 0) {
            atomLabellers.add(new AtomGrinvLabeller());
        }
        atomLabellers.add(new AtomExtraLabelLabeller());
        atomLabellers.add(new AtomStereoGroupLabeller());
        AtomQueryLabeller queryLabeller = new AtomQueryLabeller();
        queryLabeller.setCommon(painterCommon);
        atomLabellers.add(queryLabeller);
        atomLabellers.add(new AtomLinkNodeLabeller());
        if (painterCommon.isAtomPropertiesVisible()) {
            atomLabellers.add(new AtomPropertyLabeller());
        }
    }

    public synchronized void setMol(MoleculeGraph mol) {
        for (final AtomLabelProp atomLabelProp : atomLabellers) {
            atomLabelProp.setMol(mol);
        }
    }

    /**
     * Each visible helper appends to one buffer. One trailing comma or semicolon is removed and
     * the result is wrapped in \{...}, so 'R1,' becomes '\{R1}'. An empty buffer gives an empty
     * string, not empty braces.
     */
    public synchronized String getExtraLabels(MolAtom atom, int atomIndex) {
        StringBuilder  labBuf = new StringBuilder();

        for (final AtomLabelProp atomLabelProp : atomLabellers) {
            if (atomLabelProp.isVisible(atom)) {
                atomLabelProp.appendLabel(labBuf, atom, atomIndex);
            }
        }

        int length = labBuf.length();
        if (length > 0 && (labBuf.charAt(length - 1)  == ',' || labBuf.charAt(length - 1) == ';')) {
            labBuf.deleteCharAt(length - 1);
        }

        if (labBuf.length() > 0) {
            return "\\{" + labBuf.toString() + "}";
        } else {
            return "";
        }
    }

    private static boolean isAminoAcidSgrooup(SgroupAtom a) {
        return a.getSgroup() instanceof AminoAcidSgroup;
    }

    /**
     * The atom must have a parent molecule, either directly or through its S-group. Starts from
     * the basic flags, may then add the symbol and hydrogen flags for straight two-bond atoms in
     * 2D wireframe, and finally applies the carbon and R-atom overrides, which take precedence.
     */
    public int getLabelVisibility(MolAtom a) {
        MoleculeGraph mol = getParentMolecule(a);

        int ret = getLabelVisibility(a, a.getBondCount(), mol.getDim());

        RenderingStyle style = RenderingStyle.get(painterCommon.getDispopts());
        // Only a symbol-less atom in wireframe style, with exactly two bonds of equal type, in a
        // 2D molecule is examined.
        if (style.equals(RenderingStyle.WIREFRAME) && (ret & AtomLabeller.SYMBOL_VISIBLE) == 0 && a.getBondCount() == 2 &&
            a.getBond(0).getType() == a.getBond(1).getType() && mol.getDim() == 2) {
            /* 2D molecule, warp into labeled form if angle is close to 180 */

            MolBond b1 = a.getBond(0);
            MolBond b2 = a.getBond(1);
            MolAtom a1 = b1.getOtherAtom(a);
            MolAtom a2 = b2.getOtherAtom(a);
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            DPoint3 p = new DPoint3(a.getLocation());

            // Both neighbours must be found in the molecule; otherwise the flags are left
            // unchanged.
            if (i1 >= 0 && i2 >= 0) {
                DPoint3 p1 = new DPoint3(a1.getLocation());
                DPoint3 p2 = new DPoint3(a2.getLocation());
                double dx1 = p1.x - p.x;
                double dy1 = p1.y - p.y;
                double dx2 = p2.x - p.x;
                double dy2 = p2.y - p.y;
                // c is the dot product of the two bond vectors, and a negative value means the
                // angle exceeds 90 degrees.
                double c = dx1 * dx2 + dy1 * dy2;
                if (c < 0) { /* convex angle */
                    // c is squared and divided by both squared lengths, which gives the squared
                    // cosine; a value above 0.98 means about 172 degrees or more. Neighbours at
                    // (1,0) and (-1,0.1) give 1/1.01, about 0.99, so the atom is labelled.
                    if ((c *= c / (dx1 * dx1 + dy1 * dy1) / (dx2 * dx2 + dy2 * dy2)) > 0.98) {
                        ret |= AtomLabeller.SYMBOL_VISIBLE; // carbon is labeled
                        int h = a.getImplicitHcount() + a.getExplicitHcount();
                        int dispopts = painterCommon.getDispopts();
                        // Hydrogens are added only when the lowest two display-option bits are not
                        // both zero.
                        if (h != 0 && (dispopts & 3) != 0)
                            ret |= AtomLabeller.H_VISIBLE; // hydrogens are labeled
                    }
                }
            }
        }

        // Bonded carbons follow the carbon setting, which overrides everything computed above;
        // bonded atoms numbered 138 never show a symbol.
        if (a.getAtno() == 6 && a.getBondCount() != 0) {
            if (painterCommon.isCarbonNotVisible()) {
                ret &= ~SYMBOL_VISIBLE; // not paint Carbon symbols
            } else if (painterCommon.isCarbonVisible()) {
                ret |= SYMBOL_VISIBLE;
            }
        } else if (a.getAtno() == 138 && a.getBondCount() > 0) {
            ret &= ~SYMBOL_VISIBLE; // not paint R symbols
        }

        return ret;
    }

    /**
     * numOfBounds is the bond count. Because && binds tighter than ||, a radical atom gets
     * SYMBOL_VISIBLE even in 3D with 3D symbols off, while the other reasons apply only when the
     * dimension allows symbols.
     */
    private int getLabelVisibility(MolAtom a, int numOfBounds, int dimension) {
        int ret = 0;
        if (isWireFrameOrSticksMode() && hasAnyHAndVisible(a)) {
            ret |= AtomLabeller.H_VISIBLE; // label the hydrogens
        }
        if (isDimensionAllowsVisibility(dimension) &&
                        (hasAtomicNumberAndNotCarbon(a) ||
                             numOfBounds == 0 ||
                             hasChargeAndVisible(a) ||
                             hasImplicitHAndVisible(a) && isCarbonVisible() ||
                             hasValenceErrorAndVisible(a) ||
                             a.getAliasstr() != null ||
                             isElement(a)) ||
            isNotRadical(a)) {
            ret |= AtomLabeller.SYMBOL_VISIBLE; // label the atom
        }
        if (isLabelVisible(a)) {
            ret |= AtomLabeller.LABEL_VISIBLE; // draw label (max.repetition,extra label, etc)
        }
        return ret;
    }

    private boolean isWireFrameOrSticksMode() {
        RenderingStyle style = RenderingStyle.get(painterCommon.getDispopts());
        // Styles up to and including STICKS in the RenderingStyle ordering count here.
        return style.lessOrEquals(RenderingStyle.STICKS);
    }

    private boolean hasAnyHAndVisible(MolAtom a) {
        int hCount = a.getImplicitHcount() + a.getExplicitHcount();
        return hCount != 0 && isHvisible(a) ;
    }

    private boolean isDimensionAllowsVisibility(int dimension) {
        // Any dimension other than 3 always allows symbols.
        return dimension != 3 || painterCommon.isAtomSymbolsVisible3D();
    }

    private boolean hasAtomicNumberAndNotCarbon(MolAtom a) {
        int atomicNumber = a.getAtno();
        return atomicNumber != 6 && atomicNumber != 0;
    }

    private boolean hasChargeAndVisible(MolAtom a) {
        return a.hasCharge() && ChargeStateChecker.isChargeVisible(a);
    }

    private boolean hasImplicitHAndVisible(MolAtom a) {
        return a.getImplicitHcount() != 0 && isHvisible(a);
    }

    private boolean isCarbonVisible() {
        return painterCommon.isCarbonVisible() || painterCommon.isCarbonConditionallyVisible();
    }

    private boolean hasValenceErrorAndVisible(MolAtom a) {
        // Valence errors are shown when both error switches are on, or when the in-view switch
        // alone is on.
        return a.hasValenceError() &&
                    (painterCommon.isValenceErrorVisible() && painterCommon.isErrorVisible() || painterCommon.isValenceErrorVisibleInView());
    }

    private boolean isElement(MolAtom a) {
        // Any non-zero mass number makes the symbol visible.
        return a.getMassno() != 0;
    }

    private boolean isNotRadical(MolAtom a) {
        return !AtomProperty.Radical.NO_RADICAL.equals(a.getRadicalValue());
    }

    /**
     * True when any helper wants to label the atom, or when the atom has a non-empty query label,
     * an extra label, or a repetition count other than 1.
     */
    private synchronized boolean isLabelVisible(MolAtom a){
        for (final AtomLabelProp atomLabelProp : atomLabellers) {
            if (atomLabelProp.isVisible(a)) {
                return true;
            }
        }

        return !a.getQueryLabel().equals("") ||
            a.getExtraLabel() != null ||
            a.getMaxRepetitions() != 1;
    }

    private boolean isHvisible(MolAtom a) {
        int atno = a.getAtno();
        int n = a.getBondCount() - a.getExplicitHcount();
        // hydrogen display mode from the lowest two bits of the display options
        int h = painterCommon.getDispopts() & 3;
        // Mode 3 shows hydrogens on every atom. Modes 1 and 2 show them on non-carbon, charged or
        // radical atoms, and mode 2 also shows them where at most one bond remains after
        // subtracting explicit hydrogens; for example, two bonds and one explicit hydrogen give n
        // = 1.
        return h == 3 ||
                ((h >= 1) && (atno != 6 || a.hasCharge() || !AtomProperty.Radical.NO_RADICAL.equals(a.getRadicalValue()))) ||
                (h == 2 && n <= 1);
    }

    /**
     * Option value 2 is set when hydrogens are shown, and 8 is always set before the symbol is
     * chosen. Post-processing then depends on the atom number: 133 swaps '*' for the star, 136 is
     * italicised, and 135 gets the token replacement that convertToSimpleTextIfNotSgroup skipped,
     * so every atom gets one replacement pass. Bondless uncharged 137 gets a trailing star and
     * bonded 138 becomes empty. Tabs are removed last.
     */
    public static String getAtomSymbol(MolAtom a, boolean hydrit, CTransform3D pretrf) {
        int opts = 0;
        if (hydrit){
            opts |= 2;
        }
        opts |= 8;

        String s1 = findBestPaintableAtomSymbol(a, pretrf, opts);

        String s = s1;
        s = convertToSimpleTextIfNotSgroup(a, s);

        if (a.getAtno() == 133) {
            s = s.replaceAll("\\*", STAR_SYMBOL);
        }

        int atno = a.getAtno();
        if(atno == 136) {
            s = "\\italic{" + s + "}";
        } else if (atno == 135) {
            s = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(),  s);
        } else if (atno == 137 && a.getBondCount() == 0 && !a.hasCharge()) {
            s = s.concat(STAR_SYMBOL);
        } else if (atno == 138 && a.getBondCount() > 0) {
            s = "";
        }

        s = s.replaceAll("\t", "");
        return s;
    }

    static String fixPeptideSymbol(String atomSymbol, MolAtom atom, MolPainterCommon common) {
        // One-letter peptide display affects only S-group atoms whose S-group is an amino-acid
        // S-group, and the letter is wrapped in bold italic.
        if (atom instanceof SgroupAtom && isAminoAcidSgrooup((SgroupAtom)atom) && common.isOneLetterPeptideDisplay()) {
            return "\\bold{\\italic{" + common.getOneLetterFormatOfPeptide(atomSymbol) + "}}";
        } else {
            return atomSymbol;
        }
    }

    protected static String convertToSimpleTextIfNotSgroup(MolAtom a, String s) {
        String text = s;
        if(a.getAtno() != 135) {
        text = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), text);
        }
        return text;
    }

    /**
     * Fallback chain: a formatted-label property, then an S-group side name, then a generated
     * symbol with set-font formatting; each step runs only while the previous one returned null.
     */
    protected static String findBestPaintableAtomSymbol(MolAtom a, CTransform3D pretrf, int opts) {
        String s = getFormattedLabel(a, pretrf);
        if (s == null) {
            s = getSgroupAtomLabel(a, pretrf);
        }
        if (s == null) {
            s = generateNormalLabel(a, pretrf, opts);
        }
        return s;
    }

    private static String getSgroupAtomLabel(MolAtom a, CTransform3D pretrf) {
        if (a instanceof SgroupAtom) {
            int labelDirecton = AtomLabelDirection.calculate(a, pretrf, 0);
            // Directions 0 and 2 use the right-hand name and 1 and 3 use the left-hand name; other
            // directions return null and fall through to the generated symbol.
            switch (labelDirecton) {
                case 0:
                case 2:
                    return ((SgroupAtom)a).getRightName();
                case 1:
                case 3:
                    return ((SgroupAtom)a).getLeftName();
            }
        }
        return null;
    }

    private static String generateNormalLabel(MolAtom a, CTransform3D pretrf, int opts) {
        String s;
        s = AtomSymbol.generate(a, opts, a.getFlags(), pretrf);
        s = appendAtomSetFormatting(a, s);
        return s;
    }

    private static String appendAtomSetFormatting(MolAtom a, String symbol) {
        String s = symbol;
        // Atoms outside a document keep the plain symbol.
        MDocument doc = MDocumentUtil.getDocumentOfAtom(a);
        if (doc != null) {
            MFont font = doc.getAtomSetFont(a.getSetSeq());
            s = appendFormattingFromFont(s, font);
        }
        return s;
    }

    private static String appendFormattingFromFont(String symbol, MFont font) {
        String s = symbol;
        if (font != null) {
            // Italic wraps first, so a bold italic symbol becomes \b{\i{...}}.
            if (font.isItalic()) {
                s = "\\i{" + s + "}";
            }
            if (font.isBold()) {
                s = "\\b{" + s + "}";
            }
        }
        return s;
    }

    private static String getFormattedLabel(MolAtom a, CTransform3D pretrf) {
        String s = (String) a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());

        // Direction-specific properties override the general formatted label: right-side text for
        // direction 0 and left-side text for direction 1. Any other direction keeps the general
        // value, which may be null.
        if (AtomLabelDirection.calculate(a, pretrf, 0) == 0 &&
                        a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL.toString()) != null) {
            s = (String) a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL.toString());
        }
        if (AtomLabelDirection.calculate(a, pretrf, 0) == 1 &&
                        a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL.toString()) != null) {
            s = (String) a.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL.toString());
        }

        return s;
    }

    private static MoleculeGraph getParentMolecule(MolAtom a) {
        MoleculeGraph mg = a.getParent();
        // S-group atoms without a direct parent fall back to their S-group's parent molecule;
        // other atoms may yield null.
        if (mg == null && a instanceof SgroupAtom) {
            mg = ((SgroupAtom)a).getSgroup().getParentMolecule();
        }
        return mg;
    }
}
