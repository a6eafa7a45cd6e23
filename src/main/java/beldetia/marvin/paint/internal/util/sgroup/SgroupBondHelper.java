/*
 * Classifies bonds that link two superatom S-group atoms, records them in a bond container shared
 * through the molecule's document, and paints them as polylines. The constructor finds or creates
 * that container, collects the molecule's S-group chains with the given transform, and seeds the
 * colors that new colors must stay distinct from. registerSgroupBond picks a type from chain
 * membership, lane placement and attachment-point orders, and colors some types. It then stores or
 * updates the entry and re-adjusts bridges. paint later drops unmarked entries and draws the rest.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.DistantColorCreator;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.LinkedList;
import java.util.List;

public class SgroupBondHelper {

    /**
     * Key under which the container is stored as a temporary object on the document, so helpers
     * and SgroupBondUtil working on the same document share one container.
     */
    static String BOND_LIST = "bondList";

    public static final String ATOMIC_NUMBER_FLAG = "atomicNumberFlag";

    private SgroupBondContainer bonds = null;

    private List<SGroupChain> sgroupChains;

    private MolPainterCommon common;


    private ColorCollection theColors;


    /**
     * Colors already taken; each generated bond color must differ from these. The list starts with
     * white, black, yellow and gray and grows with each colored registration, reused colors
     * included.
     */
    private List<Color> usedColors;
    private DistantColorCreator colorGenerator;

    public SgroupBondHelper(Molecule mol, MolPainterCommon common, CTransform3D ct, ColorCollection theColors) {
        this.usedColors = new LinkedList<Color>();
        this.colorGenerator = new DistantColorCreator();

        // initBonds needs only mol, so it can run before the other fields are set.
        this.initBonds(mol);
        this.common = common;
        this.theColors = theColors;
        this.sgroupChains = DefaultSGroupChain.getChainsOfMolecule(mol);
        for (SGroupChain chain : this.sgroupChains) {
            chain.setTransform(ct);
        }
        
        this.usedColors.add(Color.WHITE);
        this.usedColors.add(Color.BLACK);
        this.usedColors.add(Color.YELLOW);
        this.usedColors.add(Color.GRAY);
    }

    /**
     * Reuses the container already stored on the document if there is one; otherwise creates one
     * and stores it, except when the molecule has no document, in which case the container stays
     * private to this helper.
     */
    private void initBonds(Molecule mol) {
        // initiating bondlist
        MDocumentUtil mdHelper = new MDocumentUtil(mol.getDocument());
        this.bonds = mol.getDocument() != null ? (SgroupBondContainer) mdHelper.getTemporaryObject(BOND_LIST) : null;
        if (bonds == null) {
            bonds = new SgroupBondContainer();
            if (mol.getDocument() != null) {
                mdHelper.storeTemporaryObject(BOND_LIST, (Object) bonds);
            }
        }
    }


    /**
     * Returns true when the bond is handled here, either skipped as bold or flagged, or
     * registered; returns false when these rules reject it. The endpoints are first ordered by
     * getFrom and getTo, so a pair is stored in a fixed orientation.
     */
    public boolean registerSgroupBond(SgroupAtom fromSgroup, SgroupAtom toSgroup, MolBond bond) {
        if (bond.isBold() || (bond.getFlags() & 0x3f0) > 0) {
            return true;
        }
        SgroupAtom from = this.getFrom(fromSgroup, toSgroup);
        SgroupAtom to = this.getTo(fromSgroup, toSgroup);

        SGroupChain fromChain = this.getChainForSgroup(from);
        SGroupChain toChain = this.getChainForSgroup(to);

        // Both ends must belong to real chains; otherwise nothing is stored and false is returned.
        if (fromChain == null || !fromChain.isRealChain() || toChain == null || !toChain.isRealChain()) {
            return false;
        }


        int type;
        // Same chain: when both attachment orders are at most 2, only the chain's cyclic bond or a
        // 1-to-2 link between different lanes is registered; otherwise the type depends only on
        // lane placement. For example, orders 1 and 2 in different lanes give type 3, while the
        // same orders in one lane are rejected.
        if (fromChain.equals(toChain)) {
            if (this.getAttachOrder(bond, from) <= 2 && this.getAttachOrder(bond, to) <= 2) {
                if (fromChain.isCyclic() && fromChain.getCyclicBond() == bond) {
                    if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                        type = 0;
                    } else {
                        type = 2;
                    }
                } else if ((this.getAttachOrder(bond, from) == 2 && this.getAttachOrder(bond, to) == 1)
                        || (this.getAttachOrder(bond, from) == 1 && this.getAttachOrder(bond, to) == 2)) {
                    if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                        return false;
                    } else {
                        type = 3;
                    }
                } else {
                    return false;
                }
            } else {
                if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                    type = 1;
                } else {
                    type = 2;
                }
            }
        } else {
            // Different chains: any attachment order above 2 gives type 2; otherwise the bond
            // qualifies only when it joins the left end of the from chain to the right end of the
            // to chain.
            if (this.getAttachOrder(bond, from) > 2 || this.getAttachOrder(bond, to) > 2) {
                type = 2;
            } else {
                if (fromChain.getLeftEnd().getSuperAtom().equals(from) && toChain.getRightEnd().getSuperAtom().equals(to)) {
                    type = 2;
                } else {
                    return false;
                }
            }
        }

        SgroupBondEntity bondToReg = new SgroupBondEntity(from, to, type, bond);
        // A new type 2 entry gets a fresh color distinct from usedColors; an entry already in the
        // container keeps its earlier color, so re-registration does not reshuffle colors.
        if (this.bonds.indexOf(bondToReg) < 0) {
            if (type == 2) {
                List<Color> color = colorGenerator.generateColors(1, usedColors);
                usedColors.add(color.get(0));
                bondToReg.setColor(color.get(0));
            }
        } else {
            bondToReg.setColor(bonds.get(bonds.indexOf(bondToReg)).getColor());
            usedColors.add(bonds.get(bonds.indexOf(bondToReg)).getColor());
        }
        // A MolBond already held has its entry replaced through updated instead of being added
        // twice; either way the bridges are re-adjusted afterwards.
        if (!this.bonds.contains(bond)) {
            this.bonds.add(bondToReg, bond);
            this.adjustBridges();
        } else {
            this.bonds.updated(bondToReg, bond);
            this.adjustBridges();
        }
        return true;
    }

    /**
     * Returns fromSgroup when its x is not greater than toSgroup's, or when both lie in the same
     * multi-lane chain and its lane index is not above the other's; otherwise returns toSgroup.
     * For example, x values 3 and 1 with lanes 0 and 1 still return fromSgroup.
     */
    private SgroupAtom getFrom(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        SGroupChain fromChain = this.getChainForSgroup(fromSgroup);
        boolean fromLaneIsBeforeTo = false;
        if (fromChain != null && fromChain.getLaneCount() > 1 && fromChain.containsSgroup(toSgroup.getSgroup())) {
            int fromLane = fromChain.getLaneIndexOfSgroup(fromSgroup.getSgroup());
            int toLane = fromChain.getLaneIndexOfSgroup(toSgroup.getSgroup());
            fromLaneIsBeforeTo = fromLane <= toLane;
        }
        return (fromSgroup.getX() <= toSgroup.getX() || fromLaneIsBeforeTo) ? fromSgroup : toSgroup;
    }


    /**
     * Complement of getFrom: returns whichever argument getFrom did not pick.
     */
    private SgroupAtom getTo(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        return this.getFrom(fromSgroup, toSgroup) == fromSgroup ? toSgroup : fromSgroup;
    }

    private SGroupChain getChainForSgroup(SgroupAtom sgroup) {
        return DefaultSGroupChain.findChainOfSgroup(sgroup.getSgroup(), this.sgroupChains);
    }

    /**
     * Order of the attachment point of sgroup that the bond crosses; 0 when there is none, which
     * passes the "at most 2" tests in registerSgroupBond.
     */
    private int getAttachOrder(MolBond bond, SgroupAtom sgroup) {
        AttachmentPoint attp = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup.getSgroup(), bond);
        return attp != null ? attp.getOrder() : 0;
    }

    /**
     * Removes unmarked entries before drawing, then draws each remaining entry. Selected entries
     * use the selection color, and highlighted entries also get a wider overlay in highlightColor.
     */
    public void paint(Graphics2D g, CTransform3D transform, Color highlightColor) {
        Color colorToPaintWith;

        bonds.removeUnmarkedBonds();

        colorToPaintWith = null;
        for (SgroupBondEntity bond : bonds) {
            colorToPaintWith = bond.isSelected() ? this.theColors.getSelectionColor() : this.getBondColor(bond, bonds);
            this.drawBentLine(g, transform, bond.getPoints(), colorToPaintWith);
            if (bond.isHighlighted()) {
                this.highlightBentLine(g, transform, bond.getPoints(), highlightColor);
            }
        }
    }
    
    public void paint(Graphics2D g, CTransform3D transform) {
        paint(g, transform, Color.BLUE);
    }

    /**
     * Black when the entry is not in the container. A bond without a bond set or without a parent
     * document uses the entry's own color when amino acid bond coloring is on, and black
     * otherwise; a bond in a set takes the document's color for that set.
     */
    private Color getBondColor(SgroupBondEntity aBond, SgroupBondContainer bonds) {
        int index = bonds.indexOf(aBond);
        if (index < 0) {
            return Color.BLACK;
        }
        MolBond bond = bonds.getMolBond(index);
        Color selectedPaintColor = null;
        if (bond == null || bond.getSetSeq() == 0 || bond.getParent() == null || bond.getParent().getDocument() == null) {
            if (aBond.getColor() != null && common.isAminoAcidBondColoringEnabled()) {
                return aBond.getColor();
            }
            return Color.BLACK;
        } else {
            selectedPaintColor = bond.getParent().getDocument().getBondSetColor(bond.getSetSeq());
        }

        return selectedPaintColor;
    }

    public void clear() {
        this.bonds.clear();
    }

    // true if both atoms of a plain bond carry the atomic number flag 135
    boolean checkDrawingBond(MolBond b) {
        // Bold or flagged bonds are excluded, using the same test registerSgroupBond applies to
        // skip bonds.
        if (b.isBold() || (b.getFlags() & 0x3f0) > 0) {
            return false;
        }
        // Either atom may lack the flag, so null is checked first; equals(135) compares against a
        // boxed Integer, so a flag stored under another numeric type does not match.
        if (b.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null
                || b.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null) {
            return false;
        }
        return b.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135)
                && b.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135);
    }

    /**
     * Builds a new shifter over the current container and chains, so each add or update re-runs
     * bridge adjustment over the whole container.
     */
    private void adjustBridges() {
        SgroupBondShifter sbs = new SgroupBondShifter(bonds, sgroupChains);
        sbs.adjustBridges();
    }

    /**
     * Transforms a copy of each point so the stored points stay in model coordinates, and draws
     * one segment between each pair of consecutive points. The stroke width is the wire thickness
     * times the absolute scale, and the caller's color and stroke are restored afterwards.
     */
    private void drawBentLine(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {

        Color baseColor = g.getColor();
        Stroke baseStroke = g.getStroke();

        g.setColor(color);
        g.setStroke(new BasicStroke((float) Math.abs(common.getWireThickness() * transform.getScale())));

        DPoint3 prevPoint = null;
        DPoint3 point;
        for (DPoint3 point1 : points) {
            point = new DPoint3(point1);
            transform.transform(point);
            if (prevPoint != null) {
                Line2D line = new Line2D.Double(point.x, point.y, prevPoint.x, prevPoint.y);
                g.draw(line);
            }
            prevPoint = point;
        }

        g.setStroke(baseStroke);
        g.setColor(baseColor);
    }

    /**
     * Draws on a copy of the graphics context that is disposed at the end, so the caller's state
     * is untouched. The path is wider than the wire by a fixed margin, scaled, with round caps and
     * joins; an empty point array draws nothing.
     */
    private void highlightBentLine(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {
    	double r = 0.77/3.0;
    	
    	Graphics2D graphics = (Graphics2D) g.create();
    	graphics.setColor(color);
    	
    	float width = (float)((common.getWireThickness() + r) * Math.abs(transform.getScale()));
        graphics.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

    	Path2D path = null;
    	for (DPoint3 point2 : points) {
    		DPoint3 p = new DPoint3(point2);
    		transform.transform(p);
    		if (path == null) {
    			path = new Path2D.Double();
    			path.moveTo(p.x, p.y);
    		} else {
    			path.lineTo(p.x, p.y);
    		}
    	}

    	if (path != null) {
    		graphics.draw(path);
    	}
    	graphics.dispose();
    }

}
