/*
 * Serializes a molecule, reaction or R-group structure, together with the drawing objects of its
 * document, into a little-endian binary stream held in a ByteArrayOutputStream; convert returns
 * that stream as a byte array. Data is written as nested objects. Each object is opened by a
 * 16-bit tag and a 32-bit ID, filled with tag/length/value properties and closed by end(), so the
 * order of calls decides the nesting. All writers share the running ID counter cID, the id map
 * that links atoms, bonds, fragments, fonts, text boxes and attachment points to their IDs as
 * strings, and the xShift/yShift offsets that convert fixes before any coordinate is written.
 * Colors and fonts must therefore be collected and their tables written before any fragment.
 * Within a fragment, atoms precede bonds, and bracketed groups follow the fragment whose atom IDs
 * they list.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Export module whose fields carry the state of one conversion: the ID counter, coordinate
 * offsets, poster mode, default font, text encoding, and the font and color index maps that
 * convert builds.
 */
public class CDXExport extends MolExportModule implements CDXBeldetiaConstants
{
    /**
     * Next object ID to hand out. Each writer that opens an ID-bearing object writes the current
     * value and then increments it, so all objects draw from one sequence; fonts also take their
     * IDs from it during color and font collection.
     */
    int cID = 1;
    /**
     * 30 × 65536 = 1966080, so a bond in the output is 30 points at the 65536 units per point that
     * dosentFitToA4 uses; toCDXUnits maps an input length of 1.54 to exactly this value.
     */
    private static final double cdxBondLength = 1.96608E6; //30pt bond length
    /**
     * Set by convert when the input dimension is above 2; every atom then also carries a 3D
     * coordinate property after its 2D one.
     */
    boolean is3d = false;

    /**
     * Offsets in output units that xCoord and yCoord add. convert sets them either to put the
     * drawing's minimum corner at the poster margin or to move the document centre to (13.5, 20)
     * in input units.
     */
    int xShift = 0;
    int yShift = 0;
    /**
     * True when the drawing exceeds A4 in width or height. convert then writes page-size
     * properties on the document object and anchors the drawing at posterMarginInCDXUnits.
     */
    private boolean convertToPoster = false;
    /**
     * 10 × 1966080 / 15 = 1310720 units, two thirds of a bond length, which is 20 points at 65536
     * units per point.
     */
    private static final int posterMarginInCDXUnits = (int)(10 * cdxBondLength / 15);

    /**
     * Fallback font for labels and text sections that have no font of their own.
     * collectColorsAndFonts registers it first, so it holds the lowest font ID.
     */
    MFont defFont = new MFont("SansSerif", 0, 12.0);
    /**
     * Charset name set by writeFontTable and used to encode text bytes in addTextBox and
     * addNoStructureAsTextbox, which must therefore run after the font table is written.
     */
    String encoding;
    /**
     * Map from font to ID string. It is filled by collectColorsAndFonts and getAtomColorsAndFonts,
     * then written out and copied into the id map by writeFontTable.
     */
    private HashMap<MFont, String> mFontMap = null;
    /**
     * Map from color to color-table index, returned by writeColors: white is 2, black is 3, other
     * collected colors count up from 4. Outside writeColor, a color missing from this map makes
     * Integer.parseInt throw on null.
     */
    private HashMap<Color, String> colorMap = null;

    public boolean isDocumentExport()
    {
        return true;
    }

    /**
     * Writes one Sgroup as a bracketed group in this order: two bracket graphics, then the group
     * object (via handleNoBracket or addWholeBracket), then the usage, repeat-pattern, flip,
     * repeat-count and component-order properties, then the IDs of its atoms, and finally the
     * close. It is called after the fragment's atoms have been written, because every atom must
     * already have an ID in id.
     */
    private void addBracketedGroup(Sgroup sg, HashMap id, ByteArrayOutputStream out)throws IOException
    {
        //the whole bracket
        ArrayList<MBracket> brackets = sg.getBrackets();
        // With no bracket objects, the box comes from the atom positions and the bracket graphics
        // are auto-sized outward from it.
        if (brackets == null) {
            handleNoBracket(sg, out);
        } else {
            // Half the length of the first piece, later added above and below the merged box;
            // brackets.get(0) is read here, so the list must not be empty.
            double enlargement = getHalfLength(brackets.get(0));
            MBracket wholeBracket;
            switch (brackets.size()) {
                // A single piece is expected to be a whole bracket already (orientation 5, checked
                // only under assertions), and its own points give the box, so no enlargement is
                // applied.
                case 1:
                    assertOrientation(brackets, 5);
                    wholeBracket = brackets.get(0);
                    enlargement = 0.0;
                    break;
                case 2:
                    assertOrientation(brackets, 4);
                    wholeBracket = emulateWholeBracket(brackets.get(0), brackets.get(1));
                    break;
                case 3:
                    assertOrientation(brackets, 4);
                    wholeBracket = emulateWholeBracket(brackets.get(0), brackets.get(1), brackets.get(2));
                    break;
                // Four or more pieces: only the first four midpoints are used, and any further
                // pieces are ignored.
                case 4:
                default:
                    assertOrientation(brackets, 4);
                    wholeBracket = emulateWholeBracket(brackets.get(0), brackets.get(1), brackets.get(2), brackets.get(3));
                    break;
            }
            addWholeBracket(wholeBracket, enlargement, sg, out);
        }

        // These properties go into the group object that writeBracketData left open, after its two
        // attachment children.
        writeBracketUsage(sg, out);
        writeRepeatPattern(sg, out);
        writeFlipType(sg, out);
        writeRepatCount(sg, out);
        writeComponentOrder(sg, out);

        //bracketed object IDs
        MolAtom[] mas = sg.getSgroupGraph().getAtomArray();
        // Bracketed-object ID list, 4 bytes per atom, so 3 atoms give a length word of 12. Each ID
        // is parsed from the id map; an atom without an ID gives Integer.parseInt(null), which
        // throws NumberFormatException.
        writeInt16(2599, out);
        int propertyLength = 4 * mas.length;
        // A length above 65535 uses the escape form: 65535, then the real length as a 32-bit
        // value. The same pattern recurs in most variable-length properties below.
        if (propertyLength > 65535) {
            writeInt16(65535, out);
            writeInt32(propertyLength, out);
        } else
            writeInt16(propertyLength, out);
        for (MolAtom ma : mas) {
            String atomIdAsString = (String)id.get(ma);
            int atomId = Integer.parseInt(atomIdAsString);
            writeInt32(atomId, out);
        }
        // Closes the group object opened in writeBracketData.
        end(out);
    }

    /**
     * Fallback for an Sgroup without bracket objects. It uses the x/y extent of the Sgroup's atoms
     * as the box, with bracket type 1 and auto-size, so the brackets sit 5% of the width outside
     * the box and reach 9% of the height past top and bottom. Atom y values are used as stored,
     * because convert has already negated them, whereas calculateCorners negates bracket point y
     * itself.
     */
    private void handleNoBracket(Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        MoleculeGraph mg = sg.getSgroupGraph();
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int i = mg.getAtomCount() - 1; i >= 0; i--)
        {
            MolAtom atom = mg.getAtom(i);
            double x = atom.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = atom.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        DPoint3 topLeft = new DPoint3(xmin, ymin, 0);
        DPoint3 bottomRigth = new DPoint3(xmax, ymax, 0);
        writeBracketData(topLeft, bottomRigth, 1, true, sg, out);
    }

    /**
     * Half the xy-plane distance between points 0 and 3 of a bracket piece; a piece from (0,0) to
     * (0,2) gives 1.
     */
    private double getHalfLength(MBracket halfBracket)
    {
        DPoint3 p1 = halfBracket.getPoint(0).getLocation();
        DPoint3 p2 = halfBracket.getPoint(3).getLocation();
        return p1.distance2D(p2) / 2;
    }


    /**
     * Checks that every piece has the given orientation; a Java assert only runs when assertions
     * are enabled, and otherwise this has no effect.
     */
    private void assertOrientation(ArrayList<MBracket> brackets, int orientation)
    {
        assert brackets.stream().allMatch(b -> b.getBracketOrientation() == orientation);
    }

    /**
     * Builds a whole bracket from a left and a right piece: it clones the left one, marks it
     * orientation 5 and replaces its points with each piece's midpoint, twice each. Example:
     * pieces (0,0)-(0,2) and (4,0)-(4,2) give points (0,1),(0,1),(4,1),(4,1); with enlargement 1,
     * calculateCorners yields corners (0,-2) and (4,0) after negating y.
     */
    private MBracket emulateWholeBracket(MBracket left, MBracket right)
    {
        MBracket bracket = left.clone();

        bracket.setBracketOrientation(5);

        MPoint leftMidPoint = getMidPoint(left);
        MPoint rightMidPoint = getMidPoint(right);
        MPoint[] points = new MPoint[] {leftMidPoint, leftMidPoint, rightMidPoint, rightMidPoint};
        bracket.setPoints(points);

        return bracket;
    }

    /**
     * Three pieces: uses the three midpoints and adds a fourth point at (third midpoint x, second
     * midpoint y), so that four points feed calculateCorners, as in the four-piece case.
     */
    private MBracket emulateWholeBracket(MBracket one, MBracket two, MBracket three)
    {
        MPoint midPointOne = getMidPoint(one);
        MBracket bracket = one.clone();
        bracket.setBracketOrientation(5);

        MPoint midPoint2 = getMidPoint(two);
        MPoint midPoint3 = getMidPoint(three);
        MPoint[] points = new MPoint[] {midPointOne, midPoint2, midPoint3, new MPoint(midPoint3.getLocation().x, midPoint2.getLocation().y)};

        bracket.setPoints(points);

        return bracket;
    }

    /**
     * Four pieces: each piece contributes one midpoint. Only the extremes matter, because
     * calculateCorners takes the min and max over all points.
     */
    private MBracket emulateWholeBracket(MBracket one, MBracket two, MBracket three, MBracket four)
    {
        MPoint midPointOne = getMidPoint(one);
        MBracket bracket = one.clone();
        bracket.setBracketOrientation(5);

        MPoint[] points = new MPoint[] {midPointOne, getMidPoint(two), getMidPoint(three), getMidPoint(four)};
        bracket.setPoints(points);
        return bracket;
    }

    /**
     * Midpoint of points 0 and 3 of a piece; (0,0) and (4,2) give (2,1).
     */
    private MPoint getMidPoint(MBracket bracket)
    {
        DPoint3 p1 = bracket.getPoint(0).getLocation();
        DPoint3 p2 = bracket.getPoint(3).getLocation();
        return new MPoint(p1.x + (p2.x - p1.x) / 2, p1.y + (p2.y - p1.y) / 2);
    }

    /**
     * Turns a merged or single bracket into a box and writes it with the bracket's own type and no
     * auto-sizing.
     */
    private void addWholeBracket(MBracket mb, double enlargement, Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        Pair<DPoint3, DPoint3> corners = calculateCorners(mb, enlargement);
        writeBracketData(corners.left(), corners.right(), mb.getType(), false, sg, out);
    }

    /**
     * Returns the top-left and bottom-right corners from the min and max over all bracket points.
     * y is negated, as convert does for atoms, and the vertical extent is widened by enlargement
     * on each side.
     */
    private Pair<DPoint3, DPoint3> calculateCorners(MBracket mb, double enlargement)
    {
        MPoint[] points = mb.getPoints();
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (MPoint point : points)
        {
            double x = (point.getLocation()).x;
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = -point.getLocation().y;
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        DPoint3 topLeft = new DPoint3(xmin, ymin - enlargement, 0);
        DPoint3 bottomRight = new DPoint3(xmax, ymax + enlargement, 0);
        return new Pair(topLeft, bottomRight);
    }

    /**
     * Writes the right bracket graphic, then the left one, then opens the bracketed-group object
     * and adds one attachment child per bracket that refers to that bracket's ID. The group is
     * left open; addBracketedGroup appends its properties and closes it.
     */
    private void writeBracketData(DPoint3 topLeft, DPoint3 bottomRight, int type, boolean autoSize, Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        // Captures the ID the right bracket is about to take, since addRigthBracket writes cID and
        // then increments it.
        int rightBracket = cID;
        addRigthBracket(topLeft, bottomRight, sg, out, autoSize, type);

        int leftBracket = cID;
        addLeftBracket(topLeft, bottomRight, out, autoSize, type);

        // Opens the group object with the next ID; it is not closed here.
        writeInt16(32791, out);
        writeInt32(cID, out);
        cID++;

        addGrapAttach(rightBracket, out);
        addGrapAttach(leftBracket, out);
    }

    /**
     * For COMPONENT Sgroups, writes the part of the subscript after its first character as a
     * 16-bit order; subscript c3 gives 3. A subscript of one character, or one whose rest is not
     * numeric, writes nothing, because the NumberFormatException is swallowed.
     */
    private void writeComponentOrder(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        if (sg.getSgroupType().equals(SgroupType.COMPONENT)) {
            String sub = sg.getSubscript();
            if (sub.length() > 1) {
                String orderS = sub.substring(1);

                try {
                    int order = Integer.parseInt(orderS);

                    //component order tag
                    writeInt16(2601, out);
                    //length
                    writeInt16(2, out);
                    writeInt16(order, out);
                } catch (NumberFormatException ex) {

                }
            }
        }
    }

    /**
     * Repeating-unit Sgroups only: writes the flip type (2 when flipped, 1 otherwise) and the
     * subscript as an unformatted string label.
     */
    private void writeFlipType(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;
            //repeating unit internal flip type
            writeInt16(2598, out);
            writeInt16(2, out);

            if (rsg.isFlipped()) {
                writeInt16(2, out);
            } else {
                writeInt16(1, out);
            }

            String sruLabel = rsg.getSubscript();
            //repeating unit label
            writeInt16(2602, out);
            //length
            if (sruLabel.length() + 2 > 65535) {
                writeInt16(65535, out);
                writeInt32(sruLabel.length() + 2, out);
            } else
                writeInt16(sruLabel.length() + 2, out);
            writeUnformattedString(sruLabel.toCharArray(), out);
        }
    }

    /**
     * Writes one attachment child object with a fresh ID inside the open group, refers through a
     * 4-byte property to the bracket graphic's ID, and closes the child.
     */
    private void addGrapAttach(int bracket, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32792, out);
        writeInt32(cID, out);
        cID++;

        //attached graphic object
        writeInt16(2603, out);
        writeInt16(4, out);
        writeInt32(bracket, out);
        end(out);
    }

    /**
     * Writes the left bracket graphic as a box whose two x values are equal, which is a vertical
     * segment at the left edge. With auto-size, a box 4 wide and 2 high starting at x=0 puts the
     * segment at x=-0.2, reaching 0.18 past the top and the bottom.
     */
    private void addLeftBracket(DPoint3 tl, DPoint3 br, ByteArrayOutputStream out, boolean autosize, int braType) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        double h, w, top, left, bottom, right;

        w = br.x - tl.x;
        h = br.y - tl.y;
        if (autosize) {
            top = tl.y - h * 0.09;
            left = tl.x - 0.05 * w;
            bottom = br.y + h * 0.09;
            right = tl.x - 0.05 * w;
        } else {
            top = tl.y;
            left = tl.x;
            bottom = br.y;
            right = tl.x;
        }

        // Corners are written bottom/right first and top/left second, the opposite order from
        // addRigthBracket.
        writeInt32(yCoord(bottom), out);
        writeInt32(xCoord(right), out);
        writeInt32(yCoord(top), out);
        writeInt32(xCoord(left), out);

        writeInt16(2560, out);
        writeInt16(2, out);

        writeInt16(6, out);

        writeInt16(2566, out);
        writeInt16(2, out);

        // Bracket type 0 writes style value 5; any other type writes 3.
        switch (braType) {
            case 0:
                writeInt16(5, out);
                break;
            default:
                writeInt16(3, out);
        }

        end(out);
    }

    /**
     * Writes one R-group definition as an object whose ID is the R-group ID rather than a cID
     * value. It contains all member molecules, a frame around them, a label square and an R text.
     * Member bounding boxes come back from addMol in top/left/bottom/right order and are merged to
     * size the frame.
     */
    private void addRgroup(RgMolecule rgmol, int rgroupNum, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32778, out);
        writeInt32(rgmol.getRgroupId(rgroupNum), out);

        int xmin = Integer.MAX_VALUE;
        int xmax = -Integer.MAX_VALUE;
        int ymin = Integer.MAX_VALUE;
        int ymax = -Integer.MAX_VALUE;

        // Empty members return addMol's sentinel box, which leaves the running min/max unchanged.
        for (int i = 0; i < rgmol.getRgroupMemberCount(rgroupNum); i++) {
            int[] currBB = addMol(rgmol.getRgroupMember(rgroupNum, i), id, out);
            ymin = Math.min(currBB[0], ymin);
            xmin = Math.min(currBB[1], xmin);
            ymax = Math.max(currBB[2], ymax);
            xmax = Math.max(currBB[3], xmax);
        }

        // The frame is the merged box grown by 5% of its width and height on each side; a box 1000
        // units wide gives left = xmin - 50 and right = xmax + 50.
        int w = xmax - xmin;
        int h = ymax - ymin;
        int top = (int)(ymin - h * 0.05);
        int left = (int)(xmin - w * 0.05);
        int bottom = (int)(ymax + h * 0.05);
        int right = (int)(xmax + w * 0.05);

        //add the frame
        writeInt16(2817, out);
        writeInt16(16, out);
        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        // Second rectangle: a square one bond length (1966080 units) on a side, whose bottom-left
        // corner is the frame's top-left corner; it holds the label.
        writeInt16(2816, out);
        writeInt16(16, out);
        writeInt32((int)(top - cdxBondLength), out);
        writeInt32(left, out);
        writeInt32(top, out);
        writeInt32((int)(left + cdxBondLength), out);

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        // The object's own box covers both the label square and the frame.
        writeInt32((int)(top - cdxBondLength), out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        int rgMarvinID = rgmol.getRgroupId(rgroupNum);

        // The label text is R followed by the R-group ID, or just R when that ID is 0; it is
        // positioned at the centre of the label square.
        String s = "";
        if (rgMarvinID != 0) {
            s = Integer.toString(rgMarvinID);
        }

        addSubTextbox("R"+s, (int)(top - cdxBondLength / 2), (int)(left + cdxBondLength / 2), top, (int)(left + cdxBondLength), out);

        end(out);
    }

    /**
     * Writes the right bracket graphic like addLeftBracket but at the box's right edge. It then
     * repeats the Sgroup properties on the bracket and, for a MultipleSgroup, nests a string
     * object with a text box showing the multiplier. Unlike the group object, this graphic is
     * closed before returning.
     */
    private void addRigthBracket(DPoint3 tl, DPoint3 br, Sgroup sg, ByteArrayOutputStream out, boolean autosize, int braType) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);

        double h, w, top, left, bottom, right;

        w = br.x - tl.x;
        h = br.y - tl.y;
        // Auto-size moves the segment 5% of the width to the right of the box and 9% of the height
        // past top and bottom.
        if (autosize) {
            top = tl.y - h * 0.09;
            left = br.x + 0.05 * w;
            bottom = br.y + h * 0.09;
            right = br.x + 0.05 * w;
        } else {
            top = tl.y;
            left = br.x;
            bottom = br.y;
            right = br.x;
        }

        writeInt32(yCoord(top), out);
        writeInt32(xCoord(left), out);
        writeInt32(yCoord(bottom), out);
        writeInt32(xCoord(right), out);

        writeInt16(2560, out);
        writeInt16(2, out);

        writeInt16(6, out);

        writeInt16(2566, out);
        writeInt16(2, out);

        switch (braType) {
            case 0:
                writeInt16(5, out);
                break;
            default:
                writeInt16(3, out);
        }

        writeBracketUsage(sg, out);
        writeRepeatPattern(sg, out);
        writeFlipType(sg, out);
        writeRepatCount(sg, out);

        // Nested object with ID 0, laid out like writeStringObjectTag output but with 0 in the
        // type slot, key bracketusage and no value tag. It holds the multiplier text and is closed
        // before the bracket.
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup)sg;
            writeInt16(32785, out);
            writeInt32(0, out);

            writeInt16(3328, out);
            writeInt16(2, out);

            writeInt16(0, out);

            writeInt16(8, out);

            String bracketUsage = "bracketusage";
            byte brub[] = bracketUsage.getBytes();

            writeInt16(brub.length, out);
            out.write(brub);

            // The multiplier text sits at the bottom end of the segment and spans 30 output units.
            // The coordinates are already converted, so addSubTextbox does not apply xCoord or
            // yCoord again.
            addSubTextbox(Integer.toString(msg.getMultiplier()), yCoord(bottom), xCoord(right), yCoord(bottom) + 30, xCoord(right) + 30, out);
            end(out);
        }

        end(out);
    }

    /**
     * Writes a text object with ID 0, so it takes no cID, holding a position, a box and an
     * unstyled string; callers pass coordinates already in output units.
     */
    private void addSubTextbox(String string, int top, int left, int bottom, int right, ByteArrayOutputStream out) throws IOException
    {
        //text object
        writeInt16(32774, out);
        writeInt32(0, out);

        //position
        writeInt16(512, out);
        writeInt16(8, out);
        //write y and x
        writeInt32(top, out);
        writeInt32(left, out);

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        //write y and x
        writeInt32(top, out);
        writeInt32(left, out);

        writeInt32(bottom, out);
        writeInt32(right, out);

        // The text length is 2 for the zero style count written by writeUnformattedString plus one
        // byte per char; R1 gives 4.
        writeInt16(1792, out);
        char str[] = string.toCharArray();
        writeInt16(str.length + 2, out);
        writeUnformattedString(str, out);

        end(out);
    }

    /**
     * Writes a fragment's bounding box from the x/y extent of its atoms, in output units and
     * padded on every side, and returns it as {top, left, bottom, right} for callers such as
     * addRgroup. With no atoms the extents stay at plus or minus Double.MAX_VALUE, which is why
     * addMol filters out empty graphs first.
     */
    private int[] writeBoundingBox(MoleculeGraph mg, ByteArrayOutputStream out) throws IOException
    {
        // bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int i = mg.getAtomCount() - 1; i >= 0; i--)
        {
            MolAtom atom = mg.getAtom(i);
            double x = atom.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = atom.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }

        // Padding is toCDXUnits(0.077), about 98304 units. 0.077 is 5% of 1.54, so this is one
        // twentieth of a bond length.
        int top = yCoord(ymin) - toCDXUnits(0.07700000000000001);
        int left = xCoord(xmin) - toCDXUnits(0.07700000000000001);
        int bottom = yCoord(ymax) + toCDXUnits(0.07700000000000001);
        int right = xCoord(xmax) + toCDXUnits(0.07700000000000001);
        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);
        return new int[]{top, left, bottom, right};
    }

    /**
     * Same as the atom version, but over explicit points and with no padding; used for text boxes
     * and the no-structure label.
     */
    private int[] writeBoundingBox(DPoint3[] points, ByteArrayOutputStream out) throws IOException
    {
        // bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++)
        {
            double x = points[i].x;
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = points[i].y;
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }

        int top = yCoord(ymin);
        int left = xCoord(xmin);
        int bottom = yCoord(ymax);
        int right = xCoord(xmax);
        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);
        return new int[]{top, left, bottom, right};
    }

    /**
     * Writes a one-byte bracket usage chosen from the Sgroup type, with type 5 further split by
     * subtype; unlisted types write 0. The value goes through out.write, which keeps only the low
     * 8 bits.
     */
    private void writeBracketUsage(Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        //bracket usage
        writeInt16(2596, out);
        writeInt16(1, out);
        int sgType = sg.getType();
        int subType = sg.getSubType();
        //see ChemDraw Bracket Usage
        switch (sgType) {
            case 1:
                out.write(16);
                break;
            case 2:
                out.write(3);
                break;
            case 3:
                out.write(4);
                break;
            case 4:
                out.write(5);
                break;
            case 5:
                switch (subType) {
                    case 1:
                        out.write(7);
                        break;
                    case 2:
                        out.write(8);
                        break;
                    case 3:
                        out.write(9);
                        break;
                    default:
                        out.write(6);
                }
                break;
            case 6:
                out.write(10);
                break;
            case 7:
                out.write(12);
                break;
            case 8:
                out.write(14);
                break;
            case 9:
                out.write(15);
                break;
            case 11:
                out.write(18);
                break;
            case 12:
                out.write(17);
                break;
            case 13:
                out.write(13);
                break;
            case 15:
                out.write(11);
                break;
            default:
                out.write(0);
        }
    }

    /**
     * One-byte repeat pattern from the Sgroup connectivity: 0 writes 2, 1 writes 1, and any other
     * value writes 0.
     */
    private void writeRepeatPattern(Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(2597, out);
        writeInt16(1, out);
        int repPattern = sg.getConnectivity();
        switch (repPattern) {
            case 0:
                out.write(2);
                break;
            case 1:
                out.write(1);
                break;
            default:
                out.write(0);
        }
    }

    /**
     * Writes the low 8 bits of x as one byte; 257 becomes 1.
     */
    private void writeByte(int x, ByteArrayOutputStream out) throws IOException
    {
        byte[] buf = new byte[1];
        buf[0] = (byte)(x & 0xff);
        out.write(buf);
    }

    /**
     * Writes the low 16 bits of x little-endian: 516 (0x0204) becomes 04 02 and -3 becomes FD FF.
     * Higher bits are dropped silently, so callers escape lengths above 65535 themselves.
     */
    private void writeInt16(int x, ByteArrayOutputStream out) throws IOException
    {
        byte[] buf = new byte[2];
        buf[1] = (byte)((x & 0xff00) >>> 8);
        buf[0] = (byte)(x & 0xff);
        out.write(buf);
    }

    /**
     * Little-endian 32-bit write; 1966080 (0x001E0000) becomes 00 00 1E 00.
     */
    private void writeInt32(int x, ByteArrayOutputStream out) throws IOException
    {
        byte[] buf = new byte[4];
        buf[3] = (byte)((x & 0xff000000) >>> 24);
        buf[2] = (byte)((x & 0xff0000) >>> 16);
        buf[1] = (byte)((x & 0xff00) >>> 8);
        buf[0] = (byte)(x & 0xff);
        out.write(buf);
    }

    /**
     * Writes the IEEE 754 bits of f little-endian, so 1.0f (0x3F800000) becomes 00 00 80 3F.
     */
    private void writeFloat(float f, ByteArrayOutputStream out) throws IOException
    {
        int x = Float.floatToIntBits(f);
        byte[] buf = new byte[4];
        buf[3] = (byte)((x & 0xff000000) >>> 24);
        buf[2] = (byte)((x & 0xff0000) >>> 16);
        buf[1] = (byte)((x & 0xff00) >>> 8);
        buf[0] = (byte)(x & 0xff);
        out.write(buf);
    }

    /**
     * A zero 16-bit word closes the most recently opened object; every object opener needs exactly
     * one matching call.
     */
    private void end(ByteArrayOutputStream out) throws IOException
    {
        writeInt16(0x0000, out);
    }

    /**
     * Entry point. It takes cloneMoleculeWithDocument of the preconverted molecule, normalises
     * superatoms, negates y and fixes the coordinate shift. It then writes the header, root box,
     * color table, font table and one document object holding the structure, R-groups, drawing
     * objects and no-structure labels. An IOException from the in-memory writes is wrapped in
     * MolExportException.
     */
    public Object convert(Molecule omol) throws MolExportException
    {
        Molecule mol = preconvert(omol, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            HashMap id = new HashMap();
            // The dimension is read from omol, the molecule passed in; is3d makes every atom also
            // carry a 3D coordinate.
            if (2 < omol.getDim())
                is3d = true;

            mol = mol.cloneMoleculeWithDocument();

            MDocument mDoc = mol.getDocument();
            // Without a document, an MDocument built from the molecule serves the polyline scan
            // and the centre calculation below.
            if (mDoc == null)
                mDoc = new MDocument(mol);
            byte[] header_bytes =
                    {(byte)0x56, (byte)0x6a, (byte)0x43, (byte)0x44, // "VjCD"
                            (byte)0x30, (byte)0x31, (byte)0x30, (byte)0x30, // "0100"
                            (byte)0x04, (byte)0x03, (byte)0x02, (byte)0x01, // 0x01020304
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // Fixed 28-byte header, written once before any property.
            out.write(header_bytes);

            // Superatom Sgroups are set to state 2. Contracted ones with more than one attachment
            // point are expanded, their free leaving groups are turned into explicit atoms or
            // removed, and they are contracted again, so the atoms written later reflect these
            // changes.
            Sgroup[] sgs = mol.getSgroupArray();
            for (int i = 0; i < sgs.length; i++) {
                if (sgs[i] instanceof SuperatomSgroup) {
                    SuperatomSgroup sas = (SuperatomSgroup)sgs[i];
                    sas.setXState(2);
                    int attachmentPointCount = sas.getAttachmentPointCount();
                    if (attachmentPointCount > 1 && sas.isContracted()) {
                        sas.expand(2);
                        for (int j = 1; j <= attachmentPointCount; j++) {
                            AttachmentPoint attachmentPoint = sas.getAttachmentPoint(j);
                            if (attachmentPoint.hasLeavingGroup() && attachmentPoint.isFree()) {
                                // Attachment points 1 and 2: the leaving group becomes a new atom
                                // bonded to the attachment atom, wrapped in its own one-atom
                                // superatom Sgroup with subscript Terminus. writeSgroupAtom later
                                // recognises that subscript, relabels it with the atom's symbol
                                // and writes usage byte 9.
                                if (j < 3) {
                                    LeavingGroupAtom leavingGroupAtom = attachmentPoint.getLeavingGroupAtom();
                                    sas.removeLeavingGroup(j);
                                    MolAtom lgAtom = new MolAtom(leavingGroupAtom.getAtno());
                                    lgAtom.set(leavingGroupAtom);
                                    lgAtom.setLocation(leavingGroupAtom.getLocation());
                                    mol.add(lgAtom);
                                    SuperatomSgroup terminus = new SuperatomSgroup(mol);
                                    terminus.add(lgAtom);
                                    mol.addSgroup(terminus, true);
                                    terminus.setSubscript("Terminus");
                                    mol.add(new MolBond(lgAtom, attachmentPoint.getAtom()));
                                    terminus.contract(0);
                                } else {
                                    LeavingGroupAtom leavingGroupAtom = attachmentPoint.getLeavingGroupAtom();
                                    // From point 3 on, a leaving group with atomic number 1 is
                                    // dropped: the attachment point is removed and the attachment
                                    // atom's valence is rechecked. Any other leaving group becomes
                                    // an atom inside the Sgroup, bonded with the type of the
                                    // leaving group's first bond.
                                    if (leavingGroupAtom.getAtno() == 1) {
                                        MolAtom attachAtom = attachmentPoint.getAtom();
                                        sas.removeAttachmentPoint(j);
                                        attachAtom.valenceCheck();
                                    } else {
                                        int bondType = leavingGroupAtom.getBond(0).getType();
                                        MolAtom ma = new MolAtom(leavingGroupAtom.getAtno());
                                        mol.add(ma);
                                        sas.removeAttachmentPoint(j);
                                        mol.setSgroupParent(ma, sas, true);
                                        mol.add(new MolBond(ma, attachmentPoint.getAtom(), bondType));
                                        ma.valenceCheck();
                                    }
                                }
                            }
                        }
                        // Contracted again with mode 2, the same mode used to expand it.
                        sas.contract(2);
                    }
                }
            }
            // The reaction's arrow, if any, is looked up so the polyline scan can tell it apart
            // from free-standing arrows.
            MRArrow reactionArrow = getReactionArrow(mol);
            MPolyline legacyReactionArrow = null;

            // Extents start at 100 and -100 rather than at infinities. With no atoms and no
            // polylines, width and height stay negative, so the A4 test is false and the centred
            // placement is used.
            double xMin = 100;
            double xMax = -100;
            double yMin = 100;
            double yMax = -100;
            double zMin = 100;
            double zMax = -100;

            for (int i = 0; i < mDoc.getObjectCount(); i++)
            {
                MObject mo = mDoc.getObject(i);
                if (mo instanceof MPolyline)
                {
                    MPolyline mpo = (MPolyline)mo;
                    // The polyline matching the reaction arrow is left unflipped and later skipped
                    // as a graphic; addReactionArrow writes the arrow from the reaction's own
                    // coordinates and negates y itself.
                    if (belongsToReaction(mpo, reactionArrow)) {
                        //not to handle as graphical arrow - convert properties to CDX
                        legacyReactionArrow = mpo;
                    } else {
                        // Other polylines get y negated in place (setPoints below) and feed the
                        // extents; addGraphicalArrow then uses their stored y without negating
                        // again.
                        MPoint[] newPoints = new MPoint[mpo.getPointCount()];
                        for (int j = 0; j < mpo.getPointCount(); j++) {
                            MPoint mp = mpo.getPoint(j);
                            DPoint3 p = mp.getLocation();
                            newPoints[j] = new MPoint(p.x, -p.y, p.z);

                            if (xMin > p.x) xMin = p.x;
                            if (xMax < p.x) xMax = p.x;
                            if (yMin > -p.y) yMin = -p.y;
                            if (yMax < -p.y) yMax = -p.y;
                            if (zMin > p.z) zMin = p.z;
                            if (zMax < p.z) zMax = p.z;
                        }
                        mpo.setPoints(newPoints);
                    }
                }
            }
            // The atom array is read after the superatom changes, so added leaving-group atoms are
            // also flipped and counted.
            MolAtom[] atoms = mol.getAtomArray();

            for (MolAtom ma : atoms) {
                double y = -ma.getY();
                double x = ma.getX();
                double z = ma.getZ();
                if (y < yMin) yMin = y;
                if (x < xMin) xMin = x;
                if (z < zMin) zMin = z;
                if (z > zMax) zMax = z;
                if (y > yMax) yMax = y;
                if (x > xMax) xMax = x;
                // y is negated in place, so the atom writers use the stored y with no further sign
                // change.
                ma.setY(y);
            }

            // Extents are in output units; the shift cancels in each difference, so the current
            // xShift and yShift do not affect the result.
            convertToPoster = dosentFitToA4(xCoord(xMax) - xCoord(xMin), yCoord(yMax) - yCoord(yMin));
            if (convertToPoster) {
                // Poster mode puts the minimum corner at the margin. Example: with xShift still 0,
                // xMin = -2 input units gives xCoord(xMin) = -2553350, so xShift = 1310720 +
                // 2553350 = 3864070.
                xShift = posterMarginInCDXUnits - xCoord(xMin);
                yShift = posterMarginInCDXUnits - yCoord(yMin);
            } else {
                // a certain place of the document
                DPoint3 center = mDoc.calcCenter();
                // Otherwise the document centre moves to (13.5, 20) input units; a centre at the
                // origin gives xShift = toCDXUnits(13.5) = 17235116 and yShift = toCDXUnits(20) =
                // 25533506.
                xShift = toCDXUnits(13.5 - center.x);
                yShift = toCDXUnits(20 - center.y);
            }

            // bounding box
            writeInt16(516, out);
            // Root bounding box of the whole drawing, from the extents gathered above and the
            // shift just fixed.
            writeInt16(16, out);
            writeInt32(yCoord(yMin), out);
            writeInt32(xCoord(xMin), out);
            writeInt32(yCoord(yMax), out);
            writeInt32(xCoord(xMax), out);

            Vector<Color> colorVector = new Vector<>();
            // The font map is reset before collection, so only this document's fonts get table
            // entries.
            mFontMap = new HashMap<>();
            // Fonts take IDs from cID here, before the document object's ID. Every color and font
            // that a writer later looks up must be collected at this point.
            mDoc = collectColorsAndFonts(mol, colorVector);

            // The color table must come after collection and before any writer that reads
            // colorMap.
            colorMap = writeColors(out, colorVector);

            // Writes the font table, sets encoding and copies font IDs into id, all of which
            // addTextBox and addNoStructureAsTextbox need.
            writeFontTable(out, id);

            // Opens the document object that encloses all structure and graphic objects; the first
            // of the two end calls below closes it.
            writeInt16(32769, out);
            writeInt32(cID, out);
            cID++;
            // Poster mode adds three properties: a one-byte flag of 1, and a page width and height
            // equal to the drawing's maximum plus the margin, in output units.
            if (convertToPoster) {
                writeInt16(2065, out);
                writeInt16(1, out);
                writeByte(1, out);

                writeInt16(2066, out);
                writeInt16(4, out);
                writeInt32(xCoord(xMax) + posterMarginInCDXUnits, out);

                writeInt16(2067, out);
                writeInt16(4, out);
                writeInt32(yCoord(yMax) + posterMarginInCDXUnits, out);
            }

            // An R-group molecule writes its root, as a reaction or a plain molecule, before its
            // R-group definitions.
            if (mol instanceof RgMolecule)
            {
                RgMolecule rgmol = (RgMolecule)mol;
                if (rgmol.getRoot() instanceof RxnMolecule)
                    addReaction(rgmol.getRoot(), id, out);
                else
                    addMol(rgmol.getRoot(), id, out);

                for (int i = 0; i < rgmol.getRgroupCount(); i++)
                    addRgroup(rgmol, i, id, out);
            } else
            {
                if (mol instanceof RxnMolecule)
                    addReaction(mol, id, out);
                else
                    addMol(mol, id, out);
            }

            if (mDoc != null) {
                int mCount = mDoc.getObjectCount();
                for (int i = 0; i < mCount; i++)
                {
                    MObject object = mDoc.getObject(i);
                    // MRoundedRectangle is tested before MRectangle so it takes its own branch;
                    // both branches call addRectangle, which tells them apart with instanceof. The
                    // polyline identified as the reaction arrow is skipped.
                    if (object instanceof MTextBox)
                        addTextBox((MTextBox)object, id, out);
                    else if (object instanceof MEllipse)
                        addEllipse((MEllipse)object, out);
                    else if (object instanceof  MRoundedRectangle)
                        addRectangle((MRectangle)object, id, out);
                    else if (object instanceof MBracket)
                        addBracket((MBracket)object, out);
                    else if (object instanceof MRectangle)
                        addRectangle((MRectangle)object, id, out);
                    else if (object instanceof MPolyline) {
                        MPolyline polyline = (MPolyline)object;
                        if (object != legacyReactionArrow) {
                            addGraphicalArrow(polyline, id, out);
                        }
                    }
                }
            }

            // No-structure placeholders from the document become No Structure text objects after
            // all other content.
            for (NoStructure no : NoStructure.getAllFromDocument(mDoc)) {
                addNoStructureAsTextbox(no, out, id);
            }

            // The first zero word closes the document object; the second closes the outer level
            // whose properties were written after the header.
            end(out);

            end(out);

        } catch (IOException e)
        {
            throw new MolExportException(e);
        }
        return out.toByteArray();
    }

    /**
     * Compares the drawing size in output units with A4 portrait. Since alpha converts metres to
     * output units, the limits are about 39011981 wide and 55174087 high; a width of 31 input
     * units, about 39.58 million units, exceeds the limit.
     */
    private boolean dosentFitToA4(double width, double height)
    {
        // CDX units (1/65536 pt) per meter; A4 is 0.21 m x 0.297 m
        double alpha = 1.857713385826772E08;

        return (width > alpha * 0.21 || height > alpha * 0.297);
    }

    /**
     * Finds the reaction arrow of a reaction molecule, or of an R-group molecule whose root is a
     * reaction; returns null for anything else.
     */
    private MRArrow getReactionArrow(Molecule mol)
    {
        RxnMolecule reaction = null;
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            if (rgmol.getRoot() instanceof RxnMolecule)
                reaction = (RxnMolecule)rgmol.getRoot();
        } else if (mol instanceof RxnMolecule)
            reaction = (RxnMolecule)mol;

        return (reaction != null ? reaction.getReactionArrow(false) : null);
    }

    /**
     * A polyline counts as the reaction arrow only if both are arrows, an MRArrow polyline has the
     * same arrow type, and points 0 and 1 match within 0.00001 in x and y. A plain MPolyline arrow
     * is not type-checked.
     */
    private boolean belongsToReaction(MPolyline polyline, MRArrow reactionArrow)
    {
        if (!(polyline != null && reactionArrow != null)) return false;

        if (polyline.isArrow() && reactionArrow.isArrow())
        {
            //both are arrows
            if (polyline instanceof MRArrow) {
                MRArrow rarr = (MRArrow)polyline;
                if (rarr.getType() != reactionArrow.getType()) {
                    //arrow types not identical
                    return false;
                }
            }
        } else {
            return false;
        }
        //compare endpoints
        return compare(polyline.getPoint(0), reactionArrow.getPoint(0)) && compare(polyline.getPoint(1), reactionArrow.getPoint(1));
    }
    private boolean compare(MPoint p1, MPoint p2)
    {
        return compare(p1.getLocation(), p2.getLocation());
    }
    /**
     * Point equality within an absolute tolerance of 0.00001 on x and y only; z is ignored.
     */
    private boolean compare(DPoint3 p1, DPoint3 p2)
    {
        return compare(p1.x, p2.x, 0.00001) && compare(p1.y, p2.y, 0.00001);
    }
    /**
     * The comparison is strict, so a difference of exactly epsilon counts as different.
     */
    private boolean compare(double v1, double v2, double epsilon)
    {
        return Math.abs(v1 - v2) < epsilon;
    }

    /**
     * Writes a No Structure text object centred on the placeholder, with a box extending 1.54
     * input units either side in x and 0.77 in y. It has one style run using the default font and
     * black, and the text is encoded with the charset from writeFontTable.
     */
    private void addNoStructureAsTextbox(NoStructure no, ByteArrayOutputStream out, HashMap id) throws IOException
    {
        writeInt16(32774, out);
        writeInt32(cID, out);
        cID++;
        //bounding box
        writeBoundingBox(new DPoint3[]{
                new DPoint3(no.getLocation().x - 1.54, no.getLocation().y - 0.77, 0),
                new DPoint3(no.getLocation().x + 1.54, no.getLocation().y + 0.77, 0)
        }, out);
        //xpos ypos
        writeInt16(512, out);
        writeInt16(8, out);
        writeInt32(yCoord(no.getLocation().y), out);
        writeInt32(xCoord(no.getLocation().x), out);
        // The text payload is built in its own buffer so its length is known: the style count, one
        // 10-byte style run, then the text bytes.
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        //num of styles is 1
        writeInt16(1, text);

        //position - start from zero
        int fontID = Integer.parseInt((String)id.get(defFont));
        // Style run: start offset 0, font ID, style word 0, size times 20 (12.0 gives 240) and
        // color index. defFont's ID comes from id, which writeFontTable fills.
        writeInt16(0, text); //style start
        writeInt16(fontID, text);
        writeInt16(0, text);
        writeInt16((int)(defFont.getSizeDouble() * 20), text);

        // Black is always in colorMap at index 3, because writeColors adds it explicitly.
        String colorIndexString = colorMap.get(Color.black);
        int colorIndex = Integer.parseInt(colorIndexString);
        writeInt16(colorIndex, text);

        String plainText = "No Structure";

        text.write(plainText.getBytes(encoding));

        writeInt16(1792, out);
        writeInt16(text.size(), out);
        out.write(text.toByteArray());

        end(out);
    }

    /**
     * Writes the color table and returns the index map. White and black are written first in fixed
     * order and the rest follow in vector order. Example: [white, black, red] gives length 3×6+2 =
     * 20, count 3, and red at index 4.
     */
    private HashMap<Color, String> writeColors(ByteArrayOutputStream out, Vector<Color> colorVector) throws IOException
    {
        HashMap<Color, String> colorMap = new HashMap<>();

        // color table
        writeInt16(768, out);
        final int colorTableLength = colorVector.size() * 6 + 2;
        // The test is >= rather than >, so a length of exactly 65535 also uses the escaped 32-bit
        // form.
        if (colorTableLength >= 65535) {
            writeInt16(65535, out);
            writeInt32(colorTableLength, out);
        } else {
            writeInt16(colorTableLength, out);
        }
        // The count includes white and black, so it is written before they are removed from the
        // vector.
        writeInt16(colorVector.size(), out);
        // Vector.remove(Object) drops the first equal element. Collection keeps colors unique
        // through contains checks, so this removes the only copy.
        colorVector.remove(Color.BLACK);
        colorVector.remove(Color.WHITE);

        colorMap.put(Color.BLACK, "" + 3);
        colorMap.put(Color.WHITE, "" + 2);

        //white
        writeInt16(65535, out);
        writeInt16(65535, out);
        writeInt16(65535, out);

        //black
        writeInt16(0, out);
        writeInt16(0, out);
        writeInt16(0, out);

        int colorIndex = 4;

        int CDXColorrange = 65535;
        for (int ci = 0; ci < colorVector.size(); ci++) {
            Color c = colorVector.get(ci);
            // Each component in 0..1 is scaled to 0..65535 and truncated: 1.0 gives 65535 and 0.5
            // gives 32767.
            float[] rgb = c.getColorComponents(null);
            writeInt16((int)(rgb[0] * CDXColorrange), out);
            writeInt16((int)(rgb[1] * CDXColorrange), out);
            writeInt16((int)(rgb[2] * CDXColorrange), out);
            colorMap.put(c, Integer.toString(colorIndex));
            colorIndex++;
        }
        return colorMap;
    }

    /**
     * Registers fonts and gathers distinct colors in first-seen order. The order is: the default
     * font, white and black, then for each document object the foreground of each text character
     * plus the object's background, line and main colors, then atom-set fonts and colors and
     * bond-set colors. Returns the molecule's document, which convert uses from then on.
     */
    private MDocument collectColorsAndFonts(Molecule mol, Vector<Color> colorVector)
    {
        mFontMap.put(defFont, Integer.toString(cID));
        cID++;

        colorVector.add(Color.WHITE);
        colorVector.add(Color.BLACK);

        MDocument mDoc = mol.getDocument();
        for (int i = 0; i < mDoc.getObjectCount(); i++)
        {
            if (mDoc.getObject(i) instanceof MTextBox) {
                MTextBox mtb = ((MTextBox)mDoc.getObject(i));
                MTextDocument mtd = mtb.getTextDocument();
                // The cursor is moved to each character to read the attributes in force there, so
                // a font or color used by any single character is registered.
                for (int j = 0; j < mtb.getText().length(); j++) {
                    mtb.setCursorPos(j, false);
                    MTextAttributes currentTextAttr = mtb.getCurrentTextAttributes(1023);
                    MFont mf = mtd.getAttrFont(currentTextAttr);
                    Color c = currentTextAttr.getForeground();
                    if (mf != null && !mFontMap.containsKey(mf)) {
                        mFontMap.put(mf, Integer.toString(cID));
                        cID++;
                    }
                    if (!(c == null || colorVector.contains(c))) {
                        colorVector.add(c);
                    }
                }
            }
            // Background, line and main colors are collected for every document object, not only
            // text boxes.
            Color c = mDoc.getObject(i).getBackground();
            if (!(c == null || colorVector.contains(c)))
                colorVector.add(c);
            c = mDoc.getObject(i).getLineColor();
            if (!(c == null || colorVector.contains(c)))
                colorVector.add(c);
            c = mDoc.getObject(i).getColor();
            if (!(c == null || colorVector.contains(c)))
                colorVector.add(c);
        }

        getAtomColorsAndFonts(mDoc, colorVector, mFontMap);
        getBondColors(mDoc, colorVector);

        return mDoc;
    }

    /**
     * Builds the font table in a separate buffer so its length is known, then writes it as one
     * property. Each entry is font ID, charset word, name length, and one byte per character of
     * the family name; entry order follows HashMap iteration.
     */
    private void writeFontTable(ByteArrayOutputStream out, HashMap id) throws IOException
    {

        //font table
        ByteArrayOutputStream ftBaos = new ByteArrayOutputStream();
        // Platform word 1. system and encoding keep the values set below for any os.name, so every
        // entry gets charset word 1250.
        writeInt16(1, ftBaos);

        int system = 1; //1 - Windows; 2 - Mac; 3 - other; 4 - Unicode
        encoding = "windows-1250";
        String osName = System.getProperty("os.name");
        if (!osName.startsWith("Mac OS") && osName.startsWith("Windows")) {
            //windows
            system = 1;
            encoding = "windows-1250";
        }

        writeInt16(mFontMap.size(), ftBaos);

        for (Map.Entry<MFont, String> e : mFontMap.entrySet()) {
            writeInt16(Integer.parseInt(e.getValue()), ftBaos);

            if (system == 1) {
                //windows
                writeInt16(1250, ftBaos);
            } else {
                //mac
                writeInt16(10000, ftBaos);
            }
            // The name length is counted in chars and each char is written as its low byte, so a
            // name of n chars takes n bytes.
            writeInt16(e.getKey().getFamily().length(), ftBaos);
            for (int x = 0; x < e.getKey().getFamily().length(); x++)
                ftBaos.write(e.getKey().getFamily().charAt(x));

            // Copies each font's ID into id so the text writers can find it by MFont key.
            id.put(e.getKey(), e.getValue());
        }
        writeInt16(256, out);

        int ftLength = ftBaos.size();
        if (ftLength >= 65535) {
            writeInt16(65535, out);
            writeInt32(ftLength, out);
        } else {
            writeInt16(ftLength, out);
        }


        byte[] ftArray = ftBaos.toByteArray();
        out.write(ftArray, 0, ftArray.length);
    }

    /**
     * Atom-set fonts not yet known get the next cID; new colors are appended to the vector.
     */
    private void getAtomColorsAndFonts(MDocument mDoc, Vector<Color> colorVector, HashMap<MFont, String> mFontMap) {
        for (int i = 0; i < mDoc.getAtomSetSize(); i++) {
            MFont mf = mDoc.getAtomSetFont(i);
            Color c = mDoc.getAtomSetColor(i);
            if (mf != null && !mFontMap.containsKey(mf)) {
                mFontMap.put(mf, Integer.toString(cID));
                cID++;
            }
            if (!(c == null || colorVector.contains(c)))
                colorVector.add(c);
        }
    }

    /**
     * Appends each bond-set color not already in the vector.
     */
    private void getBondColors(MDocument mDoc, Vector<Color> colorVector) {
        for (int i = 0; i < mDoc.getBondSetSize(); i++) {
            Color c = mDoc.getBondSetColor(i);
            if (!(c == null || colorVector.contains(c)))
                colorVector.add(c);
        }
    }

    /**
     * Writes a reaction: each step's reactants, products and agents as fragments, then a scheme
     * object holding one step object per reaction step, with each step's arrow written to its own
     * buffer. Arrows are emitted before the molecules and the scheme, yet each step names its
     * arrow by ID, so addReactionStep must keep its ID order.
     */
    private void addReaction(Molecule root, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        ByteArrayOutputStream reactionBAOS = new ByteArrayOutputStream();

        RxnMolecule rmol = (RxnMolecule)root;
        ArrayList<RxnMolecule> reactions = rmol.getReactionSteps();
        // A reaction without steps is treated as a single step consisting of itself.
        if (reactions == null) {
            reactions = new ArrayList<>();
            reactions.add(rmol);
        }
        for (RxnMolecule rm : reactions) {
            for (int i = 0; i < rm.getReactantCount(); i++) {
                addMol(rm.getReactant(i), id, reactionBAOS);
            }
            //products
            for (int i = 0; i < rm.getProductCount(); i++) {
                addMol(rm.getProduct(i), id, reactionBAOS);
            }
            //agent
            for (int i = 0; i < rm.getAgentCount(); i++) {
                addMol(rm.getAgent(i), id, reactionBAOS);
            }
        }

        // The scheme object is opened after all molecules, so their IDs exist when the steps list
        // them.
        writeInt16(32781, reactionBAOS);
        writeInt32(cID, reactionBAOS);
        cID++;

        ByteArrayOutputStream[] arrows = new ByteArrayOutputStream[reactions.size()];
        for (int i = 0; i < reactions.size(); i++) {
            arrows[i] = new ByteArrayOutputStream();
            addReactionStep(reactions.get(i), id, reactionBAOS, arrows[i]);
        }
        end(reactionBAOS);

        //arrows out first then reactions
        for (int i = 0; i < arrows.length; i++) {
            out.write(arrows[i].toByteArray());
        }

        out.write(reactionBAOS.toByteArray());
    }

    /**
     * Writes one step object: lists of reactant, product and agent fragment IDs, the atom-map
     * pairs (twice, under two tags), and the ID of its arrow, which addReactionArrow then writes
     * into the separate arrow buffer.
     */
    private void addReactionStep(RxnMolecule rm, HashMap id, ByteArrayOutputStream out, ByteArrayOutputStream arrow) throws IOException
    {
        writeInt16(32782, out);
        writeInt32(cID, out);
        cID++;

        // atom maps
        Map<Integer, List<String>> atomMappings = new HashMap<>();
        // Groups atom IDs by positive atom-map number, skipping atoms with a map of 0 or below.
        // The atoms must already be written so that id holds their IDs.
        for (MolAtom a : rm.getAtomArray()) {
            int map = a.getAtomMap();
            if (map > 0) {
                if (!atomMappings.containsKey(map)) {
                    List<String> idList = new ArrayList<>();
                    idList.add((String)id.get(a));
                    atomMappings.put(map, idList);
                } else {
                    List<String> idList = atomMappings.get(map);
                    idList.add((String)id.get(a));
                }
            }
        }
        writeMoleculeIdListForReactions(0, 3073, rm, id, out);
        writeMoleculeIdListForReactions(1, 3074, rm, id, out);
        writeMoleculeIdListForReactions(2, 3077, rm, id, out);
        if (atomMappings.size() != 0) {
            int numOfMappings = 0;

            for (Map.Entry<Integer, List<String>> entry : atomMappings.entrySet()) {
                int n = entry.getValue().size();
                // Each map number with n atoms yields every unordered pair, n(n-1)/2 of them, at 8
                // bytes each; maps with 2 and 3 atoms give 1 + 3 = 4 pairs and a length of 32.
                numOfMappings += (n - 1) * n / 2;
            }

            writeInt16(3072, out);
            if (numOfMappings * 8 > 65535) {
                writeInt16(65535, out);
                writeInt32(numOfMappings * 8, out);
            } else
                writeInt16(numOfMappings * 8, out);

            for (List<String> ids : atomMappings.values())
            {
                // IDs are sorted as strings, which is lexicographic: 10 sorts before 9.
                Collections.sort(ids);

                for (int reac = 0; reac < ids.size() - 1; reac++)
                {
                    for (int prod = reac + 1; prod < ids.size(); prod++)
                    {
                        writeInt32(Integer.parseInt(ids.get(reac)), out);
                        writeInt32(Integer.parseInt(ids.get(prod)), out);
                    }
                }
            }

            // The same pair list is written again under a second tag; the lists are already
            // sorted, so the output is identical.
            writeInt16(3079, out);
            if (numOfMappings * 8 > 65535) {
                writeInt16(65535, out);
                writeInt32(numOfMappings * 8, out);
            } else
                writeInt16(numOfMappings * 8, out);

            for (List<String> ids : atomMappings.values())
            {
                Collections.sort(ids);

                for (int reac = 0; reac < ids.size() - 1; reac++)
                {
                    for (int prod = reac + 1; prod < ids.size(); prod++)
                    {
                        writeInt32(Integer.parseInt(ids.get(reac)), out);
                        writeInt32(Integer.parseInt(ids.get(prod)), out);
                    }
                }
            }
        }
        writeInt16(3076, out);
        writeInt16(4, out);
        // The step refers to its arrow by the current cID without consuming it; addReactionArrow,
        // called next, opens the arrow with that same value and increments. Nothing that takes a
        // cID may run between these two calls.
        writeInt32(cID, out);
        addReactionArrow(rm, arrow);

        end(out);
    }

    /**
     * Writes the fragment IDs of the components of one kind (0, 1 or 2, as passed by
     * addReactionStep) under the given tag. Components without an ID in id, such as empty
     * molecules that addMol skipped, are left out, and the length counts only those written.
     */
    private void writeMoleculeIdListForReactions(int rxnTypeCxn, int typeInCdx, RxnMolecule rm, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        ArrayList<String> reactants = new ArrayList<>();
        for (int i = 0; i < rm.getComponentCount(rxnTypeCxn); i++) {
            String rId = (String)id.get(rm.getComponent(rxnTypeCxn, i));
            if (rId != null)
                reactants.add(rId);
        }
        writeInt16(typeInCdx, out);
        if (reactants.size() * 4 > 65535) {
            writeInt16(65535, out);
            writeInt32(reactants.size() * 4, out);
        } else
            writeInt16(reactants.size() * 4, out);

        writeObjIdArray(reactants, out);
    }

    /**
     * Writes each ID string parsed to a 32-bit int; a null or non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void writeObjIdArray(List<String> arr, ByteArrayOutputStream out) throws IOException
    {
        for (int i = 0; i < arr.size(); i++) {
            writeInt32(Integer.parseInt(arr.get(i)), out);
        }
    }

    /**
     * Array form of the same; an unfilled (null) slot fails the parse.
     */
    private void writeObjIdArray(String[] arr, ByteArrayOutputStream out) throws IOException
    {
        for (int i = 0; i < arr.length; i++) {
            writeInt32(Integer.parseInt(arr[i]), out);
        }
    }

    /**
     * Writes a text box as a text object: a box from its points, a position from point 3, then a
     * payload of style runs, one per text section, followed by the plain text in the charset set
     * by writeFontTable. Serves both document text boxes and the atom labels built in
     * addAtomFormat.
     */
    private void addTextBox(MTextBox mt, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        MTextDocument mtd = mt.getTextDocument();

        writeInt16(32774, out);
        writeInt32(cID, out);
        cID++;
        id.put(mt, Integer.toString(cID));

        //bounding box
        writeBoundingBox(mt, out);

        //xpos ypos
        writeInt16(512, out);
        writeInt16(8, out);
        // Point 3 of the box gives the text anchor.
        writeInt32(yCoord(mt.getPoint(3).getLocation().y), out);
        writeInt32(xCoord(mt.getPoint(3).getLocation().x), out);

        ByteArrayOutputStream text = new ByteArrayOutputStream();

        // Each section becomes one 10-byte style run: start offset, font ID, style bits, size × 20
        // and color index.
        int sectionCount = mtd.getSectionCount();
        //num of styles
        writeInt16(sectionCount, text);

        // Font lookup falls back to the default font ID when the section font is not registered.
        // A missing section font is replaced by the default font, because bold, italic and size
        // are read from it.
        int defFontID = Integer.parseInt((String)id.get(defFont));

        for (int i = 0; i < sectionCount; i++) {
            MTextDocument.Section section = mtd.getSection(i);

            //position start
            writeInt16(section.getPosition(), text);

            MTextAttributes mta = section.getAttributes();
            MFont mf = mtd.getAttrFont(mta);
            if (mf == null)
                mf = defFont;

            int fontID = defFontID;
            try {
                fontID = Integer.parseInt((String)id.get(mf));
            } catch (Exception e) {
            }

            writeInt16(fontID, text);

            // Bold sets bit 1, italic bit 2, sub level 1 bit 0x40, and sub level -1 bit 0x20; a
            // bold italic section at level 1 gives 0x43.
            int style = 0;
            if (mf.isBold())
                style |= 1;
            if (mf.isItalic())
                style |= 2;
            if (mta.getSubLevel() == 1)
                style |= 0x40;
            else if (mta.getSubLevel() == -1)
                style |= 0x20;

            writeInt16(style, text);

            // Size is multiplied by 20 and truncated: 10.5 gives 210.
            writeInt16((int)(mf.getSizeDouble() * 20), text);

            Color c = mta.getForeground();
            if (c == null)
                c = Color.black;

            // The color must be in colorMap, which holds it when collectColorsAndFonts saw the
            // same color; otherwise parseInt(null) throws.
            String colorIndexString = colorMap.get(c);
            int colorIndex = Integer.parseInt(colorIndexString);

            writeInt16(colorIndex, text);
        }

        String plainText = mtd.getPlainText();
        // Bare newlines become CRLF only when the text contains no CRLF at all: a\nb becomes
        // a\r\nb, while text with any CRLF is left unchanged.
        if (plainText.contains("\r\n") == false) {
            plainText = plainText.replaceAll("\n", "\r\n");
        }

        text.write(plainText.getBytes(encoding));

        writeInt16(1792, out);

        if (text.size() > 65535) {
            writeInt16(65535, out);
            writeInt32(text.size(), out);
        } else
            writeInt16(text.size(), out);
        byte[] b = text.toByteArray();

        out.write(b);
        end(out);
    }

    /**
     * Writes a bond object with: its ID (reused when writeBondOrdering already reserved one), both
     * atom IDs, the order and display style; then, when their flag bits are set, cis/trans,
     * topology and reacting-center properties; then its color. Both atoms must already be in id.
     */
    private void addBond(MolBond bond, HashMap id, ByteArrayOutputStream out, MoleculeGraph mg, Map<Color, String> colorMap) throws IOException
    {

        writeInt16(32773, out);
        // Superatom attachment bonds may already have an ID from writeBondOrdering; reusing it
        // keeps the bond-ordering list consistent with this bond.
        if (id.get(bond) != null) {
            writeInt32(Integer.parseInt((String)id.get(bond)), out);
        } else {
            writeInt32(cID, out);
            id.put(bond, Integer.toString(cID));
            cID++;
        }
        //atom id
        writeInt16(1540, out);
        writeInt16(4, out);
        writeInt32(Integer.parseInt((String)id.get(bond.getAtom1())), out);
        //other atom id
        writeInt16(1541, out);
        writeInt16(4, out);
        writeInt32(Integer.parseInt((String)id.get(bond.getAtom2())), out);
        // bond order
        writeInt16(1536, out);
        writeInt16(2, out);
        int type = bond.getType();
        // Orders 1 and 2 are written unchanged; the other listed types map to fixed codes, and
        // anything else writes 0.
        switch (type) {
            case 1:
            case 2:
                writeInt16(bond.getType(), out);
                break;
            case 3:
                writeInt16(4, out);
                break;
            case 4:
                writeInt16(0x80, out);
                break;
            case 5:
                writeInt16(3, out);
                break;
            case 6:
                writeInt16(0x81, out);
                break;
            case 7:
                writeInt16(0x82, out);
                break;
            case 9:
                writeInt16(0x1000, out);
                break;
            default:
                writeInt16(0, out); //unknown
        }

        // chemdraw bond style
        writeInt16(1537, out);
        writeInt16(2, out);

        int flags = bond.getFlags();
        // Bits 0x30 select the display word: 16, 32 and 0x30 each map to one value. Without those
        // bits, type 0 and type 4 bonds and the bold or hashed flags choose it, and plain bonds
        // write 0.
        int stereo = flags & 0x30;
        if (stereo == 16)
            writeInt16(6, out);
        else if (stereo == 32)
            writeInt16(3, out);
        else if (stereo == 0x30)
            writeInt16(8, out);
        else {
            if (type == 0)
                writeInt16(1, out);
            else if (type == 4) {
                if (bond.isBold()) {
                    writeInt16(5, out);
                } else {
                    writeInt16(1, out);
                }
                // Type 4 bonds get an extra property after the style: tag 0x602 with value 1.
                writeInt16(0x602, out);
                writeInt16(2, out);
                writeInt16(1, out);
            } else if (bond.isBold())
                writeInt16(5, out);
            else if (bond.isHashed())
                writeInt16(2, out);
            else
                writeInt16(0, out);
        }

        // Bits 0x1c0 hold the cis/trans value. 0xC0 first writes a second display property; the
        // one-byte value is 2 for 128, 3 for 64 and 1 otherwise.
        int ctstereo = flags & 0x1c0;

        if (ctstereo == 0xC0) {
            writeInt16(1537, out);
            writeInt16(2, out);
            writeInt16(8, out);
        }
        // cis/trans part for cdx
        if (ctstereo != 0) {
            writeInt16(0x60A, out);
            writeInt16(1, out);
            if (ctstereo == 128)
                out.write(2);
            else if (ctstereo == 64)
                out.write(3);
            else
                out.write(1);
        }

        // Bits 0xc00: 2048 writes 2, 1024 writes 1, and 3072 writes 3.
        int topology = flags & 0xc00;
        if (topology != 0) {
            writeInt16(1542, out);
            writeInt16(1, out);
            if (topology == 2048)
                out.write(2);
            else if (topology == 1024)
                out.write(1);
            else
                out.write(3);
        }

        // Bits 0xF000: values 4096 to 28672 map to their multiple of 4096 (8192 gives 2) and
        // larger ones to 0, which equals rc >> 12 for 1 to 7.
        int rc = flags & 0x0000F000;
        if (rc != 0) {
            writeInt16(1543, out);
            writeInt16(1, out);
            switch (rc) {
                case 4096:
                    out.write(1);
                    break;
                case 8192:
                    out.write(2);
                    break;
                case 12288:
                    out.write(3);
                    break;
                case 16384:
                    out.write(4);
                    break;
                case 20480:
                    out.write(5);
                    break;
                case 24576:
                    out.write(6);
                    break;
                case 28672:
                    out.write(7);
                    break;
                default:
                    out.write(0);
            }
        }

        writeBondColor(bond, mg, out, colorMap);
        end(out);
    }

    /**
     * The bond color comes from the bond's set in the graph's document; with no document, or a
     * color missing from the map, nothing is written.
     */
    private void writeBondColor(MolBond bond, MoleculeGraph mg, ByteArrayOutputStream out, Map<Color, String> colorMap) throws IOException {
        if (mg.getDocument() != null) {
            int seq = bond.getSetSeq();
            Color c = mg.getDocument().getBondSetColor(seq);
            writeColor(out, colorMap, c);
        }
    }


    /**
     * Writes one atom object. It assigns the next ID and records it in id, writes coordinates and
     * element or special-atom data, then charge, isotope, radical, stereo and query properties and
     * color. Every atom except an R-group atom is closed inside addAttachmentPoint; R-group atoms
     * stay open so writeFragmentBody can append their bond ordering and close them.
     */
    private void addAtom(MolAtom atom, HashMap id, MoleculeGraph mg, ByteArrayOutputStream out, SuperatomSgroup parent) throws IOException
    {
        //marvin atom
        writeInt16(32772, out);
        writeInt32(cID, out);
        id.put(atom, Integer.toString(cID));
        cID++;

        writeAttomCoordinates(atom, out);
        int type = atom.getAtno();
        boolean rgAtom = false;
        // Atomic numbers 1 to 117 are written as elements with an optional label text box;
        // everything else, including 0, goes through addSpecialAtom.
        if (type > 0 && type < 118) {
            addChemicalAtom(atom, id, out, type);
            addAtomFormat(atom, id, out);
        } else {
            rgAtom = addSpecialAtom(atom, id, mg, out, type, rgAtom);
        }

        // The property writers below emit nothing for default values, except writeImplicitHCount,
        // which always writes.
        writeCharge(atom, out);

        writeIsotope(atom, out);

        writeRadical(atom, out);

        writeReactionStereo(atom, out);

        writeStereo(atom, out);

        writeEnhancedStereo(atom, out);

        writeImplicitHCount(atom, out);

        writeQueryProperties(atom, out);

        writeCXNQueryProperties(atom, out);

        writeAtomColor(atom, mg, out, parent);

        if (!rgAtom)
            addAttachmentPoint(atom, id, out);

    }

    /**
     * Builds a text-box label with the given text and writes it through addTextBox inside the atom
     * object. Color and font come from the atom's set in the document of its parent, or of the
     * parent molecule of its superatom Sgroup, defaulting to black and defFont. A leading digit
     * becomes its own section at sub level 1, so 2H splits into 2 and H. text must be non-empty,
     * since charAt(0) is read.
     */
    private void addAtomFormat(String text, MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException
    {

        MoleculeGraph parent = atom.getParent();
        SuperatomSgroup aps = (SuperatomSgroup)atom.getAttachParentSgroup();
        if (aps != null) parent = aps.getParentMolecule();

        MDocument document = (parent != null ? parent.getDocument() : null);
        MTextBox textBox = new MTextBox();

        Color c = Color.black;
        MFont atomSetFont = defFont;

        int setSeq = atom.getSetSeq();
        if (setSeq > 0 && document != null) {
            c = document.getAtomSetColor(setSeq);
            MFont fontType = document.getAtomSetFont(setSeq);
            if (fontType != null)
                atomSetFont = fontType;
        }
        textBox.setCurrentForeground(c);
        MFont mFont = new MFont(atomSetFont.getFamily(), atomSetFont.getStyle(), atomSetFont.getSizeDouble());
        textBox.setCurrentFont(mFont, 4);
        if (Character.isDigit(text.charAt(0))) {
            MTextAttributes mta = new MTextAttributes(1023, 1, c, atomSetFont, 0.6, 0, 0.4);
            textBox.setCurrentTextAttributes(mta);
            textBox.addString(text.substring(0, 1));
            text = text.substring(1);
        }
        textBox.setCurrentFont(mFont, 4);
        textBox.addString(text);
        addTextBox(textBox, id, out);
    }

    /**
     * Writes an element label only when the atom belongs to a set above 0 in a document. The label
     * is the symbol, then H when implicit hydrogens exist, then the count as a sub level -1
     * section when above 1, so NH2 yields N, H, 2.
     */
    private void addAtomFormat(MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        MoleculeGraph parent = atom.getParent();
        SuperatomSgroup aps = (SuperatomSgroup)atom.getAttachParentSgroup();
        if (aps != null) parent = aps.getParentMolecule();

        MDocument document = (parent != null ? parent.getDocument() : null);

        int setSeq = atom.getSetSeq();
        if (document != null && setSeq > 0) {
            MTextBox textBox = new MTextBox();
            textBox.setCurrentForeground(document.getAtomSetColor(setSeq));
            MFont atomSetFont = document.getAtomSetFont(setSeq);
            if (atomSetFont != null) {
                textBox.setCurrentFont(new MFont(atomSetFont.getFamily(), atomSetFont.getStyle(), atomSetFont.getSizeDouble()), 4);
            }
            textBox.addString(atom.getSymbol());
            if (atom.getImplicitHcount() != 0) {
                textBox.addString("H");
                if (atom.getImplicitHcount() > 1) {
                    MTextAttributes mta = new MTextAttributes(1023, -1, document.getAtomSetColor(setSeq), atomSetFont, 0.6, 0.0, -0.4);
                    textBox.setCurrentTextAttributes(mta);
                    textBox.addString(Integer.toString(atom.getImplicitHcount()));
                }
            }
            addTextBox(textBox, id, out);
        }
    }

    /**
     * Closes the atom object, then writes one extra atom-and-bond pair per attachment point this
     * atom carries in its superatom Sgroup, as siblings after the atom.
     */
    private void addAttachmentPoint(MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        end(out);

        SuperatomSgroup sasg = (SuperatomSgroup)atom.getAttachParentSgroup();
        if (sasg != null) {
            List<AttachmentPoint> aps = getAttachmentPointsForAtom(sasg, atom);
            for (AttachmentPoint ap : aps) {
                writeAttachmentPoint(ap, id, out);
            }
        }
    }

    /**
     * Writes the special-atom type word chosen from the pseudo atomic number, plus any label,
     * list, member or R-group data; 133 and unlisted values write 0 and nothing more. Returns true
     * only for 134, which tells addAtom to leave the atom open.
     */
    private boolean addSpecialAtom(MolAtom atom, HashMap id, MoleculeGraph mg, ByteArrayOutputStream out, int type, boolean rgAtom) throws IOException, MolExportException
    {
        // special atoms
        writeInt16(1024, out);
        writeInt16(2, out);
        switch (type) {
            //R#
            case 134:
                writeInt16(9, out);
                writeRgroupAtom(atom, id, out);
                rgAtom = true;
                break;
            //AnyAtoms
            case 131:
                writeInt16(7, out);
                addAtomFormat("A", atom, id, out);
                break;
            //QAtoms
            case 132:
                writeInt16(7, out);
                addAtomFormat("Q", atom, id, out);
                break;
            //Pseudo atom
            case 136:
                writeInt16(7, out);
                addAtomFormat(atom.getAliasstr(), atom, id, out);
                break;
            //Sgroup atom
            case 135:
                writeInt16(5, out);
                writeSgroupAtom(atom, id, out);
                break;
            //AtomLists
            case 128:
            case 129:
                writeInt16(2, out);
                writeAtomList(atom, out, id, type);
                break;

            case 133:
                writeInt16(0, out);
                break;

            case 137:
                writeInt16(10, out);
                writeMulticenterAtom(atom, id, mg, out);
                break;

            case 138:
                writeInt16(12, out);
                break;

            default:
                writeInt16(0, out);
                break;
        }
        return rgAtom;
    }

    /**
     * Writes the atomic number, a D/T or 2H/3H label for hydrogen isotopes, and link-node
     * repetition data.
     */
    private void addChemicalAtom(MolAtom atom, HashMap id, ByteArrayOutputStream out, int type) throws IOException
    {
        // atomic number
        writeInt16(1026, out);
        writeInt16(2, out);
        writeInt16(type, out);
        if (type == 1) {
            writeSpecialHydrogenLabel(atom, id, out);
        }
        writeLinkNode(atom, out);
    }

    /**
     * For atoms of a SelectionMolecule that have a superatom parent, as when writeSgroupAtom
     * writes a Sgroup graph, the set color is read from the parent molecule's document; otherwise
     * it comes from the graph's own document.
     */
    private void writeAtomColor(MolAtom atom, MoleculeGraph mg, ByteArrayOutputStream out, SuperatomSgroup parent) throws IOException
    {
        MDocument doc = (mg instanceof SelectionMolecule && parent != null ?
                parent.getParentMolecule().getDocument() : mg.getDocument());
        if (doc != null) {
            int seq = atom.getSetSeq();
            Color c = doc.getAtomSetColor(seq);
            writeColor(out, colorMap, c);
        }
    }

    /**
     * Writes a color-index property only when the color is non-null and in the map. A missing
     * entry gives parseInt(null), whose NumberFormatException is caught, so the property is
     * skipped.
     */
    private void writeColor(ByteArrayOutputStream out, Map<Color, String> colorMap, Color c) throws IOException {
        if (c != null) {
            try {
                int cIDX = Integer.parseInt(colorMap.get(c));
                //found in colorMap
                writeInt16(769, out);
                writeInt16(2, out);
                writeInt16(cIDX, out);
            } catch (NumberFormatException e) {
                //not found in colorMap
                return;
            }
        }
    }

    /**
     * Writes each of the H, valence, X, R and r query values as a 16-bit property whenever it is
     * not -1.
     */
    private void writeCXNQueryProperties(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int H = atom.getQPropAsInt("H");
        if (H != -1) {
            writeInt16(16641, out);
            writeInt16(2, out);
            writeInt16(H, out);
        }
        int V = atom.getValenceProp();
        if (V != -1) {
            writeInt16(16642, out);
            writeInt16(2, out);
            writeInt16(V, out);
        }
        int X = atom.getQPropAsInt("X");
        if (X != -1) {
            writeInt16(16643, out);
            writeInt16(2, out);
            writeInt16(X, out);
        }
        int R = atom.getQPropAsInt("R");
        if (R != -1) {
            writeInt16(16644, out);
            writeInt16(2, out);
            writeInt16(R, out);
        }
        int r = atom.getQPropAsInt("r");
        if (r != -1) {
            writeInt16(16645, out);
            writeInt16(2, out);
            writeInt16(r, out);
        }
    }

    /**
     * Translates atom query properties u (only when 1), s (-2 or a count), D, rb (-2 written as 1)
     * and h into one-byte or empty properties.
     */
    private void writeQueryProperties(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int u = atom.getQPropAsInt("u");
        if (u == 1) {
            writeInt16(1062, out);
            writeInt16(1, out);
            out.write(2);
        }
        int s = atom.getQPropAsInt("s");
        if (s == -2) {
            writeInt16(1059, out);
            writeInt16(1, out);
            out.write(0);
        } else if (s != -1) {
            writeInt16(1078, out);
            writeInt16(1, out);
            out.write(s);
        }
        int D = atom.getQPropAsInt("D");
        if (D > -1) {
            writeInt16(1078, out);
            writeInt16(1, out);
            out.write(D);
        }
        //RB
        int rb = atom.getQPropAsInt("rb");
        if (rb != -1) {
            writeInt16(1061, out);
            writeInt16(1, out);
            if (rb == -2) {
                out.write(1);
            } else {
                out.write(rb);
            }
        }
        int h = atom.getQPropAsInt("h");
        // h of 0 writes a tag with length 0. h above 0 writes the implicit H count minus h as a
        // byte when not negative: 3 implicit H and h = 1 give 2.
        if (h == 0) {
            writeInt16(1060, out);
            writeInt16(0, out);
        } else if (h > 0) {
            int freeSites = atom.getImplicitHcount() - h;
            if (freeSites >= 0) {
                writeInt16(1059, out);
                writeInt16(1, out);
                out.write(freeSites);
            }
        }
    }

    /**
     * Always written, including when the count is 0.
     */
    private void writeImplicitHCount(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int implHcount = atom.getImplicitHcount();
        //hydrogens bonded to the atom
        writeInt16(1067, out);
        writeInt16(2, out);
        writeInt16(implHcount, out);
    }

    /**
     * A nonzero enhanced-stereo type writes a flag byte 1 and a type byte: type 1 gives 2, type 3
     * gives 4, and any other type gives 3. The last two also write the stereo group number.
     */
    private void writeEnhancedStereo(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int eStereoType = atom.getStereoGroupType();

        if (eStereoType != 0) {
            writeInt16(1093, out);
            writeInt16(1, out);
            out.write(1);

            writeInt16(1094, out);
            writeInt16(1, out);
            if (eStereoType == 1)
                out.write(2);
            else if (eStereoType == 3) {
                out.write(4);
                int eStereoGroup = atom.getStereoGroupNumber();
                writeInt16(1095, out);
                writeInt16(2, out);
                writeInt16(eStereoGroup, out);
            } else {
                out.write(3);
                int eStereoGroup = atom.getStereoGroupNumber();
                writeInt16(1095, out);
                writeInt16(2, out);
                writeInt16(eStereoGroup, out);
            }
        }
    }

    /**
     * Bits 0x18 of the flags: 8 writes 2, 16 writes 3, and both bits together write 6.
     */
    private void writeStereo(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int flags = atom.getFlags();
        int cip = flags & 0x18;
        if (cip != 0) {
            writeInt16(1079, out);
            writeInt16(1, out);
            if (cip == 8)
                out.write(2);
            else if (cip == 16)
                out.write(3);
            else
                out.write(6);
        }
    }

    /**
     * A value of 1 writes 1; any other nonzero value writes 2.
     */
    private void writeReactionStereo(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int reactionStereo = atom.getReactionStereo();
        if (reactionStereo != 0) {
            writeInt16(1064, out);
            writeInt16(1, out);
            if (reactionStereo == 1)
                out.write(1);
            else
                out.write(2);
        }
    }

    /**
     * Radical 1 writes 2, 2 writes 1 and 3 writes 3; any other value writes nothing.
     */
    private void writeRadical(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int radical = atom.getRadical();
        if (radical == 1 ||
                radical == 3 ||
                radical == 2) {
            writeInt16(1058, out);
            writeInt16(1, out);
            if (radical == 1)
                out.write(2);
            else if (radical == 2)
                out.write(1);
            else
                out.write(3);
        }
    }

    /**
     * A mass number of 0 means none and writes nothing.
     */
    private void writeIsotope(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int isotope = atom.getMassno();
        if (isotope != 0) {
            writeInt16(1056, out);
            writeInt16(2, out);
            writeInt16(isotope, out);
        }
    }

    /**
     * Charge is one byte through out.write, which keeps the low 8 bits, so -1 becomes 0xFF and +2
     * becomes 0x02.
     */
    private void writeCharge(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int charge = atom.getCharge();
        if (charge != 0) {
            writeInt16(1057, out);
            writeInt16(1, out);
            out.write(charge);
        }
    }

    /**
     * For each multicenter Sgroup of the graph whose central atom is this atom, writes a count and
     * the IDs of its member atoms. mg must be a Molecule because of the cast, and the members must
     * already have IDs, which requires them to come before the central atom in the graph's atom
     * order.
     */
    private void writeMulticenterAtom(MolAtom atom, HashMap id, MoleculeGraph mg, ByteArrayOutputStream out) throws IOException
    {
        Sgroup[] sgs = ((Molecule)mg).getSgroupArray();
        for (Sgroup s : sgs) {
            if (s instanceof MulticenterSgroup) {
                MulticenterSgroup mus = (MulticenterSgroup)s;
                if (mus.getCentralAtom() == atom) {
                    writeInt16(1074, out);
                    int ac = mus.getAtomCount();
                    // The length is 2 for the count plus 4 per member, so 3 members give 14.
                    int propLength = 2 + ac * 4;
                    if (propLength > 65535) {
                        writeInt16(65535, out);
                        writeInt32(propLength, out);
                    } else
                        writeInt16(propLength, out);
                    writeInt16(ac, out);
                    for (int i = 0; i < ac; i++) {
                        writeInt32(Integer.parseInt((String)id.get(mus.getAtom(i))), out);
                    }
                }
            }
        }
    }

    /**
     * Writes a superatom placeholder. This means optional usage bytes (6 for amino acids, 9 for
     * Terminus groups created in convert), then the Sgroup's own graph as a nested fragment inside
     * this atom object, then the bond-ordering list for its attachment bonds, then the label.
     * Throws MolExportException if the atom is not an SgroupAtom.
     */
    private void writeSgroupAtom(MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException, MolExportException
    {
        if (!(atom instanceof SgroupAtom))
            throw new MolExportException("Atom with atomic number SGROUP is not an SgroupAtom");
        SgroupAtom sga = (SgroupAtom)atom;
        SuperatomSgroup sas = sga.getSgroup();

        if (sas instanceof AminoAcidSgroup) {
            //amino acid
            writeInt16(1088, out);
            writeInt16(1, out);
            out.write(new byte[]{6});
        }
        // Terminus is replaced by the symbol of the Sgroup's first atom, so the marker is consumed
        // and the Sgroup itself is modified.
        if ("Terminus".equals(sas.getSubscript())) {
            sas.setSubscript(sas.getAtom(0).getSymbol());
            writeInt16(1088, out);
            writeInt16(1, out);
            out.write(new byte[]{9});
        }
        String symb = sga.getSymbol();
        //child
        SelectionMolecule mol = sas.getSgroupGraph();
        // The nested fragment writes into a copy of id, so IDs given to inner atoms and attachment
        // points stay out of the outer map. writeBondOrdering, by contrast, records bond IDs in
        // the outer id for addBond to reuse.
        HashMap intId = new HashMap(id);
        addMol(mol, intId, sas, out);
        //attachment points
        writeBondOrdering(sas, id, out);
        addAtomFormat(symb, atom, id, out);
    }

    /**
     * Labels the atom R, or R followed by its R-group number, then writes that number as a 4-byte
     * property.
     */
    private void writeRgroupAtom(MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        int rgnum = atom.getRgroup();
        if (rgnum == 0) {
            addAtomFormat("R", atom, id, out);
        } else {
            addAtomFormat("R" + rgnum, atom, id, out);
        }

        writeInt16(1076, out);
        writeInt16(4, out);
        writeInt32(rgnum, out);
    }

    /**
     * Writes the element list and a label such as [C, N, O]. Type 128 writes a positive count; 129
     * writes the count negated and kept to 16 bits (3 becomes 0xFFFD) and prefixes NOT to the
     * label.
     */
    private void writeAtomList(MolAtom atom, ByteArrayOutputStream out, HashMap id, int type) throws IOException
    {
        //atom list 0x0403
        writeInt16(1027, out);
        int[] list = atom.getList();
        writeInt16(2 + 2 * list.length, out);
        StringBuffer listBox = new StringBuffer();
        //number of items
        if (type == 128) {
            writeInt16(list.length, out);
        } else {
            writeInt16(-list.length, out);
            listBox.append("NOT ");
        }
        listBox.append("[");
        //elements
        for (int i = 0; i < list.length; i++) {
            writeInt16(list[i], out);
            listBox.append(MolAtom.symbolOf(list[i]));
            if (i < list.length - 1) {
                listBox.append(", ");
            }
        }
        listBox.append("]");
        addAtomFormat(listBox.toString(), atom, id, out);
    }


    /**
     * Only a maximum above 1 marks a link node: type word 13, then the minimum and maximum
     * repetitions.
     */
    private void writeLinkNode(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int linkNodeMin = atom.getMinRepetitions();
        int linkNodeMax = atom.getMaxRepetitions();
        if (linkNodeMax > 1) {
            //LinkNode variable repetition
            writeInt16(1024, out);
            writeInt16(2, out);
            writeInt16(13, out);
            // min and max
            writeInt16(1085, out);
            writeInt16(2, out);
            writeInt16(linkNodeMin, out);
            writeInt16(1086, out);
            writeInt16(2, out);
            writeInt16(linkNodeMax, out);
        }
    }

    /**
     * Hydrogen isotopes 2 and 3 get D/T labels when the special symbol is preferred and 2H/3H
     * otherwise; other mass numbers get no label.
     */
    private void writeSpecialHydrogenLabel(MolAtom atom, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        if (atom.isSpecIsotopeSymbolPreferred()) {
            if (atom.getMassno() == 2)
                addAtomFormat("D", atom, id, out);
            else if (atom.getMassno() == 3)
                addAtomFormat("T", atom, id, out);
        } else {
            if (atom.getMassno() == 2)
                addAtomFormat("2H", atom, id, out);
            else if (atom.getMassno() == 3)
                addAtomFormat("3H", atom, id, out);
        }
    }

    /**
     * The 2D position is written y first, then x; with is3d, a second property writes the shifted
     * x and y and an unshifted z.
     */
    private void writeAttomCoordinates(MolAtom atom, ByteArrayOutputStream out) throws IOException
    {
        int y;
        int x;
        //2d coordinates
        writeInt16(512, out);
        writeInt16(8, out);
        y = yCoord(atom.getY());
        x = xCoord(atom.getX());
        writeInt32(y, out);
        writeInt32(x, out);

        if (is3d) {
            //3D coordinates
            int z = zCoord(atom.getZ());
            writeInt16(513, out);
            writeInt16(12, out);
            writeInt32(x, out);
            writeInt32(y, out);
            writeInt32(z, out);
        }
    }

    /**
     * Attachment points of the Sgroup whose atom is this very object (identity, not equals), in
     * Sgroup order.
     */
    private List<AttachmentPoint> getAttachmentPointsForAtom(SuperatomSgroup sas, MolAtom atom)
    {
        List<AttachmentPoint> result = new ArrayList<>();
        for (AttachmentPoint ap : sas.getAttachmentPoints()) {
            if (ap.getAtom() == atom) {
                result.add(ap);
            }
        }
        return result;
    }

    /**
     * Lists the IDs of the Sgroup's attachment bonds in attachment-point order. Bonds not yet seen
     * get a new cID, stored in the outer id, so addBond later writes them with the same ID.
     */
    private void writeBondOrdering(SuperatomSgroup sas, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        List<AttachmentPoint> attachmentPoints = sas.getAttachmentPoints();
        String[] ids = new String[attachmentPoints.size()];
        for (int i = 0; i < attachmentPoints.size(); i++) {
            if (id.get(attachmentPoints.get(i).getBond()) != null) {
                ids[i] = (String)id.get(attachmentPoints.get(i).getBond());
            } else {
                ids[i] = Integer.toString(cID);
                id.put(attachmentPoints.get(i).getBond(), Integer.toString(cID));
                cID++;
            }
        }
        //bond ordering
        writeInt16(1073, out);
        if (attachmentPoints.size() * 4 > 65535) {
            writeInt16(65535, out);
            writeInt32(attachmentPoints.size() * 4, out);
        } else
            writeInt16(attachmentPoints.size() * 4, out);

        writeObjIdArray(ids, out);
    }

    /**
     * Writes the attachment point as an extra atom object with special type 12 and a fresh ID,
     * stored in id under the AttachmentPoint, and closes it. It then writes a single bond of order
     * 1 from it to the real atom; writeFragmentBody's connection-order list reads these IDs.
     */
    private void writeAttachmentPoint(AttachmentPoint ap, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32772, out);
        writeInt32(cID, out);
        int extId = cID;
        id.put(ap, Integer.toString(cID));
        cID++;

        writeInt16(1024, out);
        writeInt16(2, out);
        writeInt16(12, out);

        end(out);
        writeInt16(32773, out);
        writeInt32(cID, out);
        cID++;
        //atom id
        writeInt16(1540, out);
        writeInt16(4, out);
        writeInt32(extId, out);
        //other atom id
        writeInt16(1541, out);
        writeInt16(4, out);

        writeInt32(Integer.parseInt((String)id.get(ap.getAtom())), out);

        // bond order
        writeInt16(1536, out);
        writeInt16(2, out);
        writeInt16(1, out);

        end(out);
    }

    /**
     * Output x is the converted length plus xShift.
     */
    private int xCoord(double f)
    {
        return toCDXUnits(f) + xShift;
    }

    private int yCoord(double f)
    {
        return toCDXUnits(f) + yShift;
    }

    /**
     * z gets no shift.
     */
    private int zCoord(double f)
    {
        return toCDXUnits(f);
    }

    /**
     * Scales by 1966080 / 1.54 and truncates toward zero: 1.54 gives 1966080, 0.77 gives 983040
     * and -0.77 gives -983040.
     */
    private int toCDXUnits(double f)
    {
        //a Marvin bond length of 1.54 maps to cdxBondLength
        return (int)(f * (cdxBondLength / 1.54));
    }

    private int[] addMol(MoleculeGraph mg, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        return addMol(mg, id, null, out);
    }

    /**
     * Sentinel {top, left, bottom, right} of extreme values; merging it with min/max leaves a real
     * box unchanged. It is one shared array, so callers must not modify it.
     */
    static final int[] DEFAULT_BOUNDING_BOX = { Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE };

    /**
     * Empty graphs write nothing, take no ID and return the sentinel; all others are written as a
     * fragment plus their bracketed groups.
     */
    int[] addMol(MoleculeGraph moleculeGraph, HashMap ids,
                         SuperatomSgroup parent, ByteArrayOutputStream outputStream) throws IOException
    {
        if (moleculeGraph.isEmpty()) {
            return DEFAULT_BOUNDING_BOX;
        }

        return writeFragmentAndGroupOptionally(moleculeGraph, ids, parent, outputStream);
    }

    /**
     * When the cdx:groupId property is present, the fragment is wrapped in a group object whose ID
     * is that value. Bracketed groups follow the fragment, outside it, because they list atom IDs
     * assigned while writing it.
     */
    int[] writeFragmentAndGroupOptionally(MoleculeGraph moleculeGraph, HashMap ids,
                           SuperatomSgroup parent, ByteArrayOutputStream outputStream) throws IOException
    {
        int[] boundingBox;

        MProp hasCDXGroupIdProperty = moleculeGraph.properties().get(CDX_GROUP_ID);
        boolean isWithinAGroup = hasCDXGroupIdProperty != null;

        if (isWithinAGroup) {
            boundingBox = writeGroupIncludedFragment(moleculeGraph, ids, parent, outputStream);
        } else {
            boundingBox = writeFragment(moleculeGraph, ids, parent, outputStream);
        }

        addSgroupsAsBracketedGroup(moleculeGraph, ids, outputStream);

        return boundingBox;
    }

    /**
     * The group object's ID comes from the property, not from cID.
     */
    private int[] writeGroupIncludedFragment(MoleculeGraph mg, HashMap id, SuperatomSgroup parent, ByteArrayOutputStream out) throws IOException {
        writeInt16(32770, out);

        writeGroupId(mg, out);
        int[] boundingBox = writeFragment(mg, id, parent, out);
        end(out);
        return boundingBox;
    }

    /**
     * Opens the fragment, writes its ID, bounding box and body, closes it and returns the box.
     */
    private int[] writeFragment(MoleculeGraph mg, HashMap id, SuperatomSgroup parent, ByteArrayOutputStream out) throws IOException {
        writeInt16(32771, out);
        writeMolId(mg, id, out);
        int[] boundingBox = writeBoundingBox(mg, out);
        writeFragmentBody(mg, id, parent, out);
        end(out);
        return boundingBox;
    }

    /**
     * Writes the fragment content. Atoms go into per-atom buffers so that R-group atoms, left open
     * by addAtom, can receive their bond-ordering list once bonds have IDs. Output order is atoms,
     * bonds, connection order, an absolute-stereo marker, then properties. Pseudo atoms numbered
     * 130 are not written as atoms but as small graphics by addLonePairs, and their bonds are
     * skipped.
     */
    private void writeFragmentBody(MoleculeGraph mg, HashMap id, SuperatomSgroup parent, ByteArrayOutputStream out) throws IOException {
        ArrayList<MolAtom> LPs = new ArrayList<>();
        IntVector attach = new IntVector();
        IntVector Rgatoms = new IntVector();

        ByteArrayOutputStream[] atoms = new ByteArrayOutputStream[mg.getAtomCount()];
        for (int i = 0; i < mg.getAtomCount(); i++)
        {
            atoms[i] = new ByteArrayOutputStream();
            MolAtom ma = mg.getAtom(i);
            if (ma.getAtno() == 130)
                LPs.add(ma);
            else
                addAtom(ma, id, mg, atoms[i], parent);
            if (ma.getAtno() == 134)
                Rgatoms.add(i);
            if (ma.getAtno() == 138)
                attach.add(i);
        }
        // Runs after every addAtom call, because each graphic names its bonded atom's ID; it
        // writes to out ahead of the atom buffers.
        addLonePairs(LPs, id, out);
        LPs = null;
        //do not write bonds of lone pairs
        ByteArrayOutputStream bonds = new ByteArrayOutputStream();
        for (int i = 0; i < mg.getBondCount(); i++)
        {
            MolBond mb = mg.getBond(i);
            // Bonds touching atomic number 130 are skipped, since those atoms are not written as
            // atoms.
            if (!(mb.getAtom1().getAtno() == 130 || mb.getAtom2().getAtno() == 130))
                addBond(mb, id, bonds, mg, colorMap);
        }
        for (int i = 0; i < Rgatoms.size(); i++)
        {
            int rgAtomIndex = Rgatoms.get(i);
            MolAtom atom = mg.getAtom(rgAtomIndex);
            MolAtom[] ligands = atom.getLigands();
            if (ligands.length > 1) {
                String[] bondOrder = new String[ligands.length];
                for (int ij = 0; ij < ligands.length; ij++)
                {
                    // Slot = ligand order minus 1, with order 0 treated like 1. Ligands with
                    // orders 2 and 1 fill slots 1 and 0; equal orders overwrite one slot and leave
                    // another null, which then fails in writeObjIdArray.
                    int order = atom.getLigandOrder(atom.getLigand(ij)) == 0 ? 0 : atom.getLigandOrder(atom.getLigand(ij)) - 1;
                    bondOrder[order] = (String)id.get(atom.getBondTo(atom.getLigand(ij)));
                }
                writeInt16(1073, atoms[rgAtomIndex]);
                if (bondOrder.length * 4 > 65535) {
                    writeInt16(65535, atoms[rgAtomIndex]);
                    writeInt32(bondOrder.length * 4, atoms[rgAtomIndex]);
                } else
                    writeInt16(bondOrder.length * 4, atoms[rgAtomIndex]);

                writeObjIdArray(bondOrder, atoms[rgAtomIndex]);
            }
            // Closes each R-group atom object; atoms with one ligand or none get no ordering but
            // are still closed here.
            end(atoms[rgAtomIndex]);
        }
        for (int i = 0; i < atoms.length; i++)
        {
            // Atom buffers are written in atom order, followed by all bonds.
            out.write(atoms[i].toByteArray());
        }
        out.write(bonds.toByteArray());

        //connectionOrder
        if (attach.size() > 0) {

            String[] connectionOrder = new String[attach.size()];
            for (int i = 0; i < attach.size(); i++)
            {
                MolAtom molAtom = mg.getAtom(attach.get(i));
                // Attachment pseudo atoms (138) are placed by attachment order minus 1, with 0
                // treated like 1, as with the ligand slots above.
                int o = molAtom.getRgroupAttachmentPointOrder() == 0 ? 0 : molAtom.getRgroupAttachmentPointOrder() - 1;
                connectionOrder[o] = (String)id.get(molAtom);
            }

            writeInt16(1285, out);
            if (connectionOrder.length * 4 > 65535) {
                writeInt16(65535, out);
                writeInt32(connectionOrder.length * 4, out);
            } else
                writeInt16(connectionOrder.length * 4, out);

            writeObjIdArray(connectionOrder, out);
        } else if (parent != null) {
            // Without such atoms, a Sgroup's nested fragment lists the IDs of the attachment-point
            // atoms written by writeAttachmentPoint, in attachment-point order; they are all
            // present in this fragment's id copy.
            List<AttachmentPoint> aps = parent.getAttachmentPoints();
            String[] connectionOrder = new String[aps.size()];
            for (int i = 0; i < aps.size(); i++) {
                connectionOrder[i] = ((String)id.get(aps.get(i)));
            }
            writeInt16(1285, out);
            if (connectionOrder.length * 4 > 65535) {
                writeInt16(65535, out);
                writeInt32(connectionOrder.length * 4, out);
            } else
                writeInt16(connectionOrder.length * 4, out);

            writeObjIdArray(connectionOrder, out);
        }

        // Absolute stereo adds a graphic object with a fresh ID, holding a text object (ID 0) with
        // the string Abs, whose length counts just its bytes; both are closed here.
        if (mg.isAbsStereo()) {
            writeInt16(32775, out);
            writeInt32(cID, out);
            cID++;

            //graphic type
            writeInt16(2560, out);
            writeInt16(2, out);
            writeInt16(7, out);

            //type
            writeInt16(2567, out);
            writeInt16(2, out);
            writeInt16(11, out);

            //text object
            writeInt16(32774, out);
            writeInt32(0, out);
            //string
            writeInt16(1792, out);
            String s = "Abs";
            byte[] array = s.getBytes();
            writeInt16(array.length, out);
            out.write(array);
            end(out);

            end(out);
        }
        addMoleculeProperties(mg, out);
    }

    /**
     * Only Molecule graphs are scanned. Superatom and multicenter Sgroups are handled through
     * writeSgroupAtom and writeMulticenterAtom, and data Sgroups are not written.
     */
    private void addSgroupsAsBracketedGroup(MoleculeGraph mg, HashMap id, ByteArrayOutputStream out) throws IOException {
        //components as groups
        Molecule mol = null;
        if (mg instanceof Molecule) {
            mol = (Molecule)mg;
            Sgroup[] sgs = mol.getSgroupArray();
            for (Sgroup sg : sgs) {
                if (!((sg instanceof SuperatomSgroup) ||
                        (sg instanceof DataSgroup) ||
                        (sg instanceof MulticenterSgroup))) {
                    addBracketedGroup(sg, id, out);
                }
            }
        }
    }

    /**
     * Property key whose presence makes a fragment go inside a group object with this value as its
     * ID.
     */
    private final static String CDX_GROUP_ID = "cdx:groupId";

    /**
     * Writes the group ID property value as a 32-bit int; a non-numeric value throws
     * NumberFormatException, and a missing one writes nothing.
     */
    private void writeGroupId(MoleculeGraph mg, ByteArrayOutputStream out) throws IOException {
        MProp groupID = mg.properties().get(CDX_GROUP_ID);
        if (groupID != null) {
            String rawValue = MPropHandler.convertToString(groupID, null);
            int fragId = Integer.valueOf(rawValue);
            writeInt32(fragId, out);
        }
    }

    /**
     * A cdx:fragmentId property is reused as the fragment's ID without consuming cID; otherwise
     * the next cID is used. Either way the graph is recorded in id so reaction steps can list it.
     */
    private void writeMolId(MoleculeGraph mg, HashMap id, ByteArrayOutputStream out) throws IOException {
        MProp fragIdMProp = mg.properties().get("cdx:fragmentId");
        if (fragIdMProp != null) {
            int fragId = Integer.valueOf(MPropHandler.convertToString(fragIdMProp, null));
            writeInt32(fragId, out);
            id.put(mg, Integer.toString(fragId));
        } else {
            writeInt32(cID, out);
            id.put(mg, Integer.toString(cID));
            cID++;
        }
    }

    /**
     * Writes every property except cdx:fragmentId as a string object; cdx:groupId is not excluded.
     */
    private void addMoleculeProperties(MoleculeGraph mg, ByteArrayOutputStream out) throws IOException
    {
        for (String key : mg.properties().getKeys()) {
            if (!"cdx:fragmentId".equals(key)) {
                addMoleculeProperty(mg, out, key);
            }
        }
    }

    /**
     * The object ID is the key's index from Arrays.binarySearch over getKeys(), which is only
     * meaningful if that array is sorted; MPropHandler converts the value to text.
     */
    private void addMoleculeProperty(MoleculeGraph mg, ByteArrayOutputStream out, String key) throws IOException {
        int id = Arrays.binarySearch(mg.properties().getKeys(), key);
        String value = MPropHandler.convertToString(mg.properties().get(key), null);
        writeStringObjectTag(out, key, id, value);
    }

    /**
     * String object: type word 3, then key and value as UTF-8 with 16-bit byte lengths, so ü
     * counts as 2 bytes.
     */
    private void writeStringObjectTag(ByteArrayOutputStream out, String key, int id, String value) throws IOException, UnsupportedEncodingException {
        writeInt16(32785, out);
        writeInt32(id, out);

        writeInt16(3328, out);
        writeInt16(2, out);

        //string type
        writeInt16(3, out);

        writeInt16(8, out);

        byte[] keyBytes = key.getBytes("UTF-8");
        writeInt16(keyBytes.length, out);
        out.write(keyBytes);

        writeInt16(3333, out);
        byte[] val = value.getBytes("UTF-8");
        writeInt16(val.length, out);
        out.write(val);

        end(out);
    }

    /**
     * Writes a zero style-count word followed by the low byte of each char.
     */
    private void writeUnformattedString(char[] str, ByteArrayOutputStream out) throws IOException
    {

        writeInt16(0, out);
        for (int i = 0; i < str.length; i++)
            out.write(str[i]);
    }


    /**
     * Writes the reaction arrow graphic with a fresh ID that addReactionStep has already
     * referenced. Arrow types 1, 2 and 3 map to fixed codes; 0 and anything else give 0x0002.
     * Coordinates come from the reaction, with y negated here and point 1 written before point 0.
     */
    private void addReactionArrow(RxnMolecule rm, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        // arrow
        writeInt16(2560, out);
        writeInt16(2, out);
        writeInt16(1, out);

        //arrow type
        int arrType = rm.getReactionArrowType();
        switch (arrType) {
            case 1:
                arrType = 0x0004;
                break;

            case 2:
                arrType = 0x0020;
                break;

            case 3:
                arrType = 0x0008;
                break;

            case 0:
            default:
                arrType = 0x0002;
        }
        writeInt16(2562, out);
        writeInt16(2, out);
        writeInt16(arrType, out);

        //arrow bounding box
        DPoint3[] arrCoords = rm.getReactionArrow();
        writeInt16(516, out);
        writeInt16(16, out);

        writeInt32(yCoord(-arrCoords[1].y), out);
        writeInt32(xCoord(arrCoords[1].x), out);
        writeInt32(yCoord(-arrCoords[0].y), out);
        writeInt32(xCoord(arrCoords[0].x), out);
        end(out);
    }

    private void writeBoundingBox(MObject mo, ByteArrayOutputStream out) throws IOException
    {
        int pn = mo.getPointCount();
        DPoint3[] points = new DPoint3[pn];
        for (int i = 0; i < points.length; i++) {
            points[i] = mo.getPoint(i).getLocation();
        }

        writeBoundingBox(points, out);
    }

    /**
     * For a MultipleSgroup, writes the multiplier as an 8-byte little-endian double: 3 has bits
     * 0x4008000000000000, written as 00 00 00 00 00 00 08 40.
     */
    private void writeRepatCount(Sgroup sg, ByteArrayOutputStream out) throws IOException
    {
        //RepetitionCount
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup)sg;
            double rc = msg.getMultiplier();
            long data = Double.doubleToLongBits(rc);
            byte[] b = {
                    (byte)((data >> 0) & 0xFF),
                    (byte)((data >> 8) & 0xFF),
                    (byte)((data >> 16) & 0xFF),
                    (byte)((data >> 24) & 0xFF),
                    (byte)((data >> 32) & 0xFF),
                    (byte)((data >> 40) & 0xFF),
                    (byte)((data >> 48) & 0xFF),
                    (byte)((data >> 56) & 0xFF)
            };

            writeInt16(2600, out);
            writeInt16(8, out);
            out.write(b);
        }
    }

    /**
     * 3D Euclidean distance, used to tell the major axis point from the minor one.
     */
    private double distance(DPoint3 p1, DPoint3 p2)
    {
        return length(new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z));
    }

    private double length(DPoint3 p)
    {
        return Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.z, 2) + Math.pow(p.y, 2));
    }

    /**
     * Writes a document arrow. Its type comes from the head flags at point index 1 (16 gives 8, 8
     * gives 32); otherwise it is 4 when a tailLength attribute exists, else 2. The box runs from
     * point 1 to point 0, whose y values convert already flipped.
     */
    private void addGraphicalArrow(MPolyline mp, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //arrow type
        int arrType = 2;
        if (mp.getArrowFlags(1) == 16)
            arrType = 8;
        else if (mp.getArrowFlags(1) == 8)
            arrType = 32;
        else if (mp.getAttribute("tailLength") != null)
            arrType = 4;

        writeInt16(2560, out);
        writeInt16(2, out);
        writeInt16(1, out);
        writeInt16(2562, out);
        writeInt16(2, out);
        writeInt16(arrType, out);
        //bounding box
        MPoint[] arrCoords = mp.getPoints();
        writeInt16(516, out);
        writeInt16(16, out);

        writeInt32(yCoord(arrCoords[1].getLocation().y), out);
        writeInt32(xCoord(arrCoords[1].getLocation().x), out);
        writeInt32(yCoord(arrCoords[0].getLocation().y), out);
        writeInt32(xCoord(arrCoords[0].getLocation().x), out);
        end(out);
    }

    /**
     * Writes a rectangle graphic: an optional fill color, whose index comes from colorMap so the
     * background must have been collected; rounded and thick flags; a box from the opposite
     * corners p[0] and p[2]; then centre, major and minor axis points.
     */
    private void addRectangle(MRectangle mRectangle, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //graphicType
        writeInt16(2560, out);
        writeInt16(2, out);
        writeInt16(3, out);

        int rectType = 0;
        Color backgroundColor = mRectangle.getBackground();
        if (backgroundColor != null) {
            rectType |= 8; // rect is filled
            writeInt16(769, out);//color
            writeInt16(2, out);
            writeInt16(Integer.parseInt(colorMap.get(backgroundColor)), out);
        }

        if (mRectangle instanceof MRoundedRectangle) {
            //rounded
            rectType |= 1;
        }

        // A thickness above 1/16 counts as thick; exactly 0.0625 does not.
        if (mRectangle.getThickness() > (1 / 16d)) {
            //thick
            rectType |= 32;
        }

        writeInt16(2563, out);
        writeInt16(2, out);
        writeInt16(rectType, out);

        MPoint[] points = mRectangle.getPoints();
        DPoint3[] p = new DPoint3[points.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = points[i].getLocation();
        }

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        writeInt32(yCoord(p[0].y), out);
        writeInt32(xCoord(p[0].x), out);
        writeInt32(yCoord(p[2].y), out);
        writeInt32(xCoord(p[2].x), out);

        DPoint3 center = new DPoint3();
        mRectangle.calcCenter(center, null);

        // Major and minor are the midpoints of edges p0-p1 and p0-p3, swapped so major is the one
        // farther from the centre. Example: corners (0,0),(4,0),(4,2),(0,2) with centre (2,1) give
        // (2,0) at distance 1 and (0,1) at distance 2, so major becomes (0,1).
        DPoint3 major = new DPoint3((p[0].x + p[1].x) / 2, (p[0].y + p[1].y) / 2, (p[0].z + p[1].z) / 2);
        DPoint3 minor = new DPoint3((p[0].x + p[3].x) / 2, (p[0].y + p[3].y) / 2, (p[0].z + p[3].z) / 2);
        double dminor = distance(center, minor);
        double dmajor = distance(center, major);
        if (dmajor < dminor) {
            DPoint3 tmp = minor;
            minor = major;
            major = tmp;
        }

        writeInt16(525, out);
        writeInt16(12, out);
        writeInt32(xCoord(center.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(zCoord(center.z), out);

        writeInt16(526, out);
        writeInt16(12, out);
        writeInt32(xCoord(major.x), out);
        writeInt32(yCoord(major.y), out);
        writeInt32(zCoord(major.z), out);

        writeInt16(527, out);
        writeInt16(12, out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(minor.y), out);
        writeInt32(zCoord(minor.z), out);

        end(out);
    }

    /**
     * Writes an ellipse graphic using the same axis logic as addRectangle, with flag 4 for fill,
     * 16 for thick, and 1 when both axis distances are equal; the flags property is written only
     * when some flag is set.
     */
    private void addEllipse(MEllipse mEllipse, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //graphicType
        writeInt16(2560, out);
        writeInt16(2, out);
        writeInt16(4, out);

        MPoint[] points = mEllipse.getPoints();
        DPoint3[] p = new DPoint3[points.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = points[i].getLocation();
        }

        DPoint3 center = new DPoint3();
        mEllipse.calcCenter(center, null);

        int ovalType = 0;
        Color backgroundColor = mEllipse.getBackground();
        if (backgroundColor != null) {
            ovalType |= 4; // oval is filled
            writeInt16(769, out);//color
            writeInt16(2, out);
            writeInt16(Integer.parseInt(colorMap.get(backgroundColor)), out);
        }

        if (mEllipse.getThickness() > (1 / 16f)) {
            //thick
            ovalType |= 16;
        }

        DPoint3 major = new DPoint3((p[0].x + p[1].x) / 2, (p[0].y + p[1].y) / 2, (p[0].z + p[1].z) / 2);
        DPoint3 minor = new DPoint3((p[0].x + p[3].x) / 2, (p[0].y + p[3].y) / 2, (p[0].z + p[3].z) / 2);
        double dminor = distance(center, minor);
        double dmajor = distance(center, major);
        if (dmajor < dminor) {
            DPoint3 tmp = minor;
            minor = major;
            major = tmp;
        } else if (dmajor == dminor) {
            ovalType |= 1;
        }

        if (ovalType != 0) {
            writeInt16(2564, out);
            writeInt16(2, out);
            writeInt16(ovalType, out);
        }

        writeInt16(525, out);
        writeInt16(12, out);
        writeInt32(xCoord(center.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(zCoord(center.z), out);

        writeInt16(526, out);
        writeInt16(12, out);
        writeInt32(xCoord(major.x), out);
        writeInt32(yCoord(major.y), out);
        writeInt32(zCoord(major.z), out);

        writeInt16(527, out);
        writeInt16(12, out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(minor.y), out);
        writeInt32(zCoord(minor.z), out);

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);
        // The box spans from the minor axis point to the centre.
        writeInt32(yCoord(minor.y), out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(xCoord(center.x), out);

        end(out);
    }

    /**
     * Each entry becomes a small graphic with a fresh ID, a box 0.1 input units across starting at
     * its position, and color index 3 (black in writeColors). When it has exactly one bond, it
     * also gets a 6-byte property holding the bonded atom's ID followed by a 16-bit word.
     */
    private void addLonePairs(ArrayList<MolAtom> LPs, HashMap id, ByteArrayOutputStream out) throws IOException
    {
        Iterator<MolAtom> it = LPs.iterator();
        MolAtom ma;
        while (it.hasNext())
        {
            ma = it.next();
            writeInt16(32775, out);
            writeInt32(cID, out);
            cID++;
            //bounding box
            writeInt16(516, out);
            writeInt16(16, out);
            writeInt32(yCoord(ma.getY()), out);
            writeInt32(xCoord(ma.getX()), out);
            writeInt32(yCoord(ma.getY() + 0.1), out);
            writeInt32(xCoord(ma.getX() + 0.1), out);
            //color black
            writeInt16(769, out);
            writeInt16(2, out);
            writeInt16(3, out);
            if (ma.getBondCount() == 1) {
                writeInt16(14, out);
                writeInt16(6, out);
                //parent atom
                writeInt32(Integer.parseInt((String)id.get(ma.getBond(0).getOtherAtom(ma))), out);
                writeInt16(1058, out);
            }
            writeInt16(2560, out);
            writeInt16(2, out);
            writeInt16(7, out);
            //type
            writeInt16(2567, out);
            writeInt16(2, out);
            writeInt16(0, out);
            end(out);
        }
    }

    /**
     * True only when the atom has at least one bond and every neighbour has atomic number 130; an
     * atom with no bonds gives false.
     */
    private boolean hasOnlyLPBonds(MolAtom atom)
    {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() != 130)
                return false;
        }
        return (atom.getBondCount() != 0);
    }

    /**
     * Writes a document bracket graphic with a box from p[0] to p[2]. Types 0 to 2 are kept, other
     * types pass through unchanged, and orientation 4 adds 3, so type 1 with orientation 4 writes
     * 4.
     */
    private void addBracket(MBracket mBracket, ByteArrayOutputStream out) throws IOException
    {
        writeInt16(32775, out);
        writeInt32(cID, out);
        cID++;

        //graphicType
        writeInt16(2560, out);
        writeInt16(2, out);
        writeInt16(6, out);

        MPoint[] points = mBracket.getPoints();
        DPoint3[] p = new DPoint3[points.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = points[i].getLocation();
        }

        //bounding box
        writeInt16(516, out);
        writeInt16(16, out);

        writeInt32(yCoord(p[0].y), out);
        writeInt32(xCoord(p[0].x), out);
        writeInt32(yCoord(p[2].y), out);
        writeInt32(xCoord(p[2].x), out);

        int bracketType = mBracket.getType();
        int bracketOrientation = mBracket.getBracketOrientation();

        switch (bracketType) {
            case 0:
                bracketType = 0;
                break;

            case 1:
                bracketType = 1;
                break;

            case 2:
                bracketType = 2;
                break;

            default://unknown
        }

        if (bracketOrientation == 4) {
            bracketType += 3;
        }
        writeInt16(2566, out);
        writeInt16(2, out);
        writeInt16(bracketType, out);

        end(out);
    }
}
