package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.BitSet;

// 2D coordinate cleaning. Atoms whose z coordinate is 2.0 are treated as already placed (fixed).
public class Clean2D implements StereoConstants {
    /**
     * Static, so it is shared by all instances.
     */
    private static int errorLevel;
    private int[][] cssr;
    private int[][] ctab;
    private int[] bondFlags;
    /**
     * Only the low 16 bits of each entry hold the fragment id; every reader masks with 0xFFFF.
     */
    private int[] fragID;
    private double[][] intang;

    /**
     * Places ring fragment id around idx using the stored angles to a fixed neighbour.
     */
    private static void tranformRingAccordingToIntang(int idx, int id, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, MoleculeGraph m, boolean shortenHbonds) {
        int[] an = ctab[idx];
        int fromIdx = -1;
        int trf1 = -1;
        int trf2 = -1;
        // find one fixed neighbour and two neighbours belonging to the ring fragment
        for (int i = an.length - 1; i >= 0 && (fromIdx < 0 || trf2 < 0); --i) {
            int lig = an[i];
            if (m.getAtom(lig).getZ() == 2.0) {
                fromIdx = lig;
                continue;
            }
            // The loop stops once a fixed neighbour and a second fragment neighbour have been
            // found.
            if ((fragID[lig] & 0xFFFF) != id) continue;
            if (trf1 == -1) {
                trf1 = lig;
                continue;
            }
            trf2 = lig;
        }
        if (fromIdx != -1 && trf1 != -1 && trf2 != -1) {
            int b1 = btab.getBondIndex(idx, fromIdx);
            int b2 = btab.getBondIndex(idx, trf1);
            int b3 = btab.getBondIndex(idx, trf2);
            double fi = intang[b1][b2];
            CTransform3D T = new CTransform3D();
            MolAtom ao = m.getAtom(fromIdx);
            MolAtom ac = m.getAtom(idx);
            MolAtom a_trf1 = m.getAtom(trf1);
            double l = Clean2D.getDesiredBondLength(m.getBond(b2), shortenHbonds);
            double dx = ao.getX() - ac.getX();
            double dy = ao.getY() - ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            // Rotates (dx, dy) counterclockwise by fi; for (1, 0) and fi = pi/2 it gives (0, 1).
            // dn equals the length of (dx, dy), so fromIdx must not lie on idx.
            double dxn = c * dx - s * dy;
            double dyn = c * dy + s * dx;
            double dn = Math.sqrt(dxn * dxn + dyn * dyn);
            // After this translation trf1 sits at distance l from idx, at angle intang[b1][b2]
            // from the idx-fromIdx bond. The fragment moves rigidly.
            T.setTranslation(ac.getX() + dxn / dn * l - a_trf1.getX(), ac.getY() + dyn / dn * l - a_trf1.getY(), 0.0);
            Clean2D.transformNonfixedFrag(T, id, fragID, m);
            l = Clean2D.getDesiredBondLength(m.getBond(b3), shortenHbonds);
            fi = intang[b1][b3];
            c = Math.cos(fi);
            s = Math.sin(fi);
            dxn = c * dx - s * dy;
            dyn = c * dy + s * dx;
            dn = Math.sqrt(dxn * dxn + dyn * dyn);
            DPoint3 loc_2 = new DPoint3(ac.getX() + dxn / dn * l, ac.getY() + dyn / dn * l, 0.0);
            T.setIdentity();
            DPoint3 o = a_trf1.getLocation();
            DPoint3 p_trf2 = m.getAtom(trf2).getLocation();
            double phi = o.angle2D(loc_2.x, loc_2.y);
            double phi_orig = o.angle2D(p_trf2.x, p_trf2.y);
            // The rotation is centred on the moved trf1, so trf1 stays where it was put and only
            // the direction to trf2 is corrected.
            T.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
            T.setRotationCenter(o);
            Clean2D.transformNonfixedFrag(T, id, fragID, m);
            return;
        }
        // With no fixed neighbour or fewer than two fragment neighbours nothing moves. The message
        // is printed only at errorLevel 1.
        if (errorLevel == 1) {
            System.err.println("Error in ringtransformation");
        }
    }

    private static void intangChange(int i1, int i2, int i3, MolAtom a2, double fi_0, int[][] ctab, BondTable btab, double[][] intang, MoleculeGraph m) {
        int[] an = ctab[i2];
        int b0 = btab.getBondIndex(i1, i2);
        int b1 = btab.getBondIndex(i2, i3);
        double phi_orig = intang[b0][b1];
        int l = an.length;
        int ref = Clean2D.indexOf(an, i1);
        for (int i = 1; i < l; ++i) {
            double fi;
            int lig = an[(ref + i) % l];
            int b = btab.getBondIndex(i2, lig);
            if (lig == i3) {
                fi = intang[b0][b];
                fi = Clean2D.convertToPos(fi);
                // The bond to i3 gets the full fi_0 and every other ligand gets fi_0/(l-1); with
                // three ligands and fi_0 = 0.3 that is 0.3 and 0.15. Angles below pi are increased
                // and the rest decreased.
                fi = fi < 3.141592653589793 ? fi + fi_0 : fi - fi_0;
            } else {
                fi = intang[b0][b];
                fi = Clean2D.convertToPos(fi);
                fi = fi < 3.141592653589793 ? fi + fi_0 / (double)(l - 1) : fi - fi_0 / (double)(l - 1);
            }
            intang[b0][b] = fi;
            // intang stays antisymmetric: the reverse bond pair holds the negated angle.
            intang[b][b0] = -fi;
        }
        Clean2D.resolveIntAngFromReference(i1, i2, btab, an, intang);
        double phi = intang[b0][b1];
        CTransform3D R = new CTransform3D();
        R.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
        DPoint3 o = a2.getLocation();
        R.setRotationCenter(o);
        int ac = m.getAtomCount();
        BitSet needToTransform = new BitSet(ac);
        // Marking i2 first stops the search from crossing back through the centre, so only atoms
        // reached from i3 without passing i2 are selected. i2 is cleared afterwards because it is
        // the rotation centre.
        needToTransform.set(i2);
        needToTransform.set(i3);
        Clean2D.recursiveSelectAtomToTransformation(i3, ctab, needToTransform);
        needToTransform.clear(i2);
        for (int i = needToTransform.nextSetBit(0); i >= 0; i = needToTransform.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            // Only atoms already at z = 2.0 are rotated here.
            if (a.getZ() != 2.0) continue;
            a.transform(R, false);
        }
    }

    /**
     * Depth-first search; an atom is marked before its neighbours are visited, so each atom is
     * entered once and set bits act as barriers. Recursion depth grows with the longest path.
     */
    private static void recursiveSelectAtomToTransformation(int idx, int[][] ctab, BitSet needToTransform) {
        needToTransform.set(idx);
        for (int i = ctab[idx].length - 1; i >= 0; --i) {
            int lig = ctab[idx][i];
            if (!needToTransform.get(lig)) {
                recursiveSelectAtomToTransformation(lig, ctab, needToTransform);
            }
        }
    }

    private static void setCoordsFromIntangRecursively(int c, int prev, int id, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean recursive, boolean shortenHBonds, int Debug) {
        int b0 = btab.getBondIndex(c, prev);
        MolAtom cAtom = m.getAtom(c);
        int[] an = ctab[c];
        for (int i = an.length - 1; i >= 0; --i) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);
            int fID = fragID[idx] & 0xFFFF;
            // Skips the atom it came from, atoms already at z = 2.0 and, when id is non-negative,
            // atoms of other fragments.
            if (idx == prev || a.getZ() == 2.0 || id >= 0 && fID != id) continue;
            int b1 = btab.getBondIndex(c, idx);
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];
            // Ring atoms (flag bit 1) are placed together with their whole fragment only when id
            // is positive; with id 0 they go through setXY like any other atom.
            if (id > 0 && (f & 1) != 0) {
                boolean fixall = recursive || (f & 0x8C) == 0;
                if (Debug > 6) {
                    System.err.println(" ringatom " + (idx + 1) + " all " + fixall + "  " + (prev + 1) + "-" + (c + 1) + "-" + (idx + 1));
                }
                Clean2D.attachRingsWithId(c, prev, idx, b0, b1, fi, id, fragID, fixall, ctab, btab, intang, atomFlags, m, fixed, shortenHBonds);
                if (Debug <= 6) continue;
                System.err.println(" atom " + (idx + 1) + " fixed");
                continue;
            }
            if (fixed != null) {
                fixed.set(idx);
            }
            Clean2D.setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, shortenHBonds, Debug);
            if (Debug > 6) {
                System.err.println(" atom " + (idx + 1) + " fixed recursive " + (recursive || (f & 0x8C) == 0));
            }
            // The first call descends only into atoms without any 0x8C flag bit; deeper calls pass
            // recursive = true and descend everywhere.
            if (!recursive && (f & 0x8C) != 0) continue;
            Clean2D.setCoordsFromIntangRecursively(idx, c, id, ctab, btab, intang, fragID, atomFlags, m, fixed, true, shortenHBonds, Debug);
        }
    }

    private static void printSiCoord(MoleculeGraph m, Object marker) {
        int i = 0;
        // Prints only the first silicon atom (atomic number 14) with its index, or nothing if
        // there is none.
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == 14) {
                System.err.printf("Si [%s]: %s  ; %s%n", i, a.getLocation(), marker);
                break;
            }
            ++i;
        }
    }

    private static void setCoordsForLigands(int c, int prev, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean shortenHbonds, int Debug) {
        MolAtom a;
        int[] an;
        MolAtom cAtom = m.getAtom(c);
        int b0 = btab.getBondIndex(c, prev);
        for (int i = (an = ctab[c]).length - 1; i >= 0; --i) {
            int idx = an[i];
            a = m.getAtom(idx);
            if (a.getZ() == 2.0) continue;
            int b1 = btab.getBondIndex(c, idx);
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];
            // idx is recorded in fixed before either branch, ring atom or not.
            if (fixed != null) {
                fixed.set(idx);
            }
            if ((f & 1) != 0) {
                int fID = fragID[idx] & 0xFFFF;
                // fixall is false here, so of the ring fragment only idx itself becomes fixed.
                Clean2D.attachRingsWithId(c, prev, idx, b0, b1, fi, fID, fragID, false, ctab, btab, intang, atomFlags, m, fixed, shortenHbonds);
                if (Debug <= 6) continue;
                System.err.println(" ring with id " + fID + " fixed ");
                continue;
            }
            Clean2D.setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, shortenHbonds, Debug);
            if (Debug <= 6) continue;
            System.err.println(" atom " + (idx + 1) + " fixed ");
        }
    }

    private static void setCoordinatesForLigands(int idx, int from, BitSet fixedA, BitSet fixedB, int[] fragID, int[][] ctab, BondTable btab, double[][] intang, int[] atomFlags, MoleculeGraph m, boolean shortenHbonds, int Debug) {
        int fid = fragID[idx] & 0xFFFF;
        if (Debug > 6) {
            System.err.println("setCoordinatesForLigands " + (idx + 1) + " Fragment set " + fid);
        }
        int f = atomFlags[idx];
        int[] an = ctab[idx];
        // A ring atom whose fragment still has unplaced ring atoms gets the whole fragment set at
        // once. Otherwise placement spreads through the fragment from idx.
        if ((f & 1) != 0 && Clean2D.hasNonfixedRingAtom(idx, fid, an, atomFlags, fragID, m)) {
            Clean2D.setFragmentTo(2.0, fid, fragID, atomFlags, m, fixedA);
            if (Debug > 6) {
                System.err.println("atom " + (idx + 1) + " Fragment set " + fid);
            }
        } else {
            Clean2D.setCoordsFromIntangRecursively(idx, from, fid, ctab, btab, intang, fragID, atomFlags, m, fixedA, false, shortenHbonds, Debug);
        }
        Clean2D.setCoordsForLigands(idx, from, ctab, btab, intang, fragID, atomFlags, m, fixedA, shortenHbonds, Debug);
        if (fixedB != null) {
            // idx is added only while collecting bonds, so bonds from idx to the atoms fixed above
            // land in fixedB. It is removed from fixedA afterwards.
            fixedA.set(idx);
            Clean2D.generateBondSetFromAtomSet(fixedA, fixedB, m, ctab, btab);
            fixedA.clear(idx);
        }
    }

    /**
     * Sets in sB every bond whose two atoms are both in sA. Each such bond is seen from both ends,
     * which sets the same bit twice.
     */
    private static void generateBondSetFromAtomSet(BitSet sA, BitSet sB, MoleculeGraph m, int[][] ctab, BondTable btab) {
        for (int i = sA.nextSetBit(0); i >= 0; i = sA.nextSetBit(i + 1)) {
            int[] an = ctab[i];
            for (int j = 0; j < an.length; ++j) {
                int k = an[j];
                if (!sA.get(k)) continue;
                int bidx = btab.getBondIndex(i, k);
                sB.set(bidx);
            }
        }
    }

    /**
     * Moves the whole fragment id so that next lands at the desired bond length from center, at
     * angle fi from the center-prev bond. It then turns the fragment about next so the angle
     * between bond b1 and next's in-fragment bond equals intang[b1][b2].
     */
    private static void attachRingsWithId(int center, int prev, int next, int b0, int b1, double fi, int id, int[] fragID, boolean fixall, int[][] ctab, BondTable btab, double[][] intang, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean shortenHbonds) {
        MolAtom a;
        int[] ct;
        CTransform3D T = new CTransform3D();
        MolBond attachBond = m.getBond(b1);
        double bl = Clean2D.getDesiredBondLength(attachBond, shortenHbonds);
        MolAtom ao = m.getAtom(prev);
        MolAtom ac = m.getAtom(center);
        MolAtom an = m.getAtom(next);
        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt(dxn * dxn + dyn * dyn);
        T.setTranslation(ac.getX() + dxn / dn * bl - an.getX(), ac.getY() + dyn / dn * bl - an.getY(), 0.0);
        CTransform3D R = new CTransform3D();
        MolAtom nexta = m.getAtom(next);
        int lig = 0;
        // Takes the first neighbour of next, scanning from the end, whose fragment is id. If none
        // matches, lig is left as ct[0], or 0 when next has no neighbours.
        for (int i = (ct = ctab[next]).length - 1; i >= 0; --i) {
            lig = ct[i];
            int fID = fragID[lig] & 0xFFFF;
            if (fID == id) break;
        }
        int b2 = btab.getBondIndex(next, lig);
        DPoint3 nextp = nexta.getLocation();
        DPoint3 ligp = m.getAtom(lig).getLocation();
        DPoint3 acp = ac.getLocation();
        // This is measured before next is moved; the translation does not change this direction.
        double nextLigPhi = nextp.angle2D(ligp.x, ligp.y);
        T.transform(nextp);
        double nextCenterPhi = nextp.angle2D(acp.x, acp.y);
        // delta is the current angle at next between lig and center, so rotating by intang[b1][b2]
        // - delta gives the stored angle.
        double delta = nextLigPhi - nextCenterPhi;
        double psi = intang[b1][b2] - delta;
        R.setRotation(0.0, 0.0, 1.0, psi);
        // The centre is next's position taken before any atom is transformed.
        R.setRotationCenter(nexta.getLocation());
        T.mul(R);
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            int fID = fragID[i] & 0xFFFF;
            if (fID != id) continue;
            a = m.getAtom(i);
            a.transform(T, false);
            // Every fragment atom gets flag 0x800, but unless fixall is set only next itself is
            // marked fixed and given z = 2.0.
            atomFlags[i] = atomFlags[i] | 0x800;
            if (!fixall && next != i) continue;
            if (fixed != null) {
                fixed.set(i);
            }
            a.setZ(2.0);
        }
    }

    private static int[] storeStereoInFlags(MoleculeGraph m, int[][] cssr, BondTable btab, boolean d2, boolean partialClean, boolean hAdded) {
        // Parities go into the low three atom flag bits (mask 7): from getParity for 3D molecules
        // and from getLocalParity otherwise. A non-positive parity clears them.
        if (!hAdded) {
            int ac = m.getAtomCount();
            int[] p = new int[ac];
            int pl = p.length;
            int dim = m.getDim();
            for (int i = 0; i < pl; ++i) {
                if (dim == 3) {
                    p[i] = m.getParity(i);
                    continue;
                }
                p[i] = m.getLocalParity(i);
            }
            for (int i = 0; i < ac; ++i) {
                MolAtom a = m.getAtom(i);
                if (p[i] > 0) {
                    a.setFlags(p[i], 7);
                    continue;
                }
                a.setFlags(0, 7);
            }
        }
        int bondCount = m.getBondCount();
        int[] bondFlags = new int[bondCount];
        if (d2) {
            for (int i = 0; i < bondCount; ++i) {
                int s = 0;
                MolBond b = m.getBond(i);
                // Only double bonds are examined whose flags do not have both 0xC0 bits set and
                // whose two atoms each have another bond.
                if ((b.getFlags() & 0xC0) != 192 && b.getType() == 2) {
                    MolAtom n2 = b.getAtom1();
                    MolAtom n3 = b.getAtom2();
                    if (n2.getBondCount() > 1 && n3.getBondCount() > 1) {
                        MolAtom a1 = null;
                        MolAtom a4 = null;
                        // For a partial clean the reference ligands must be fixed atoms (z = 2.0),
                        // and the stereo is read from their present 2D positions. Without both
                        // ligands no flags are set.
                        if (partialClean) {
                            for (int j = n2.getBondCount() - 1; j >= 0 && a1 == null; --j) {
                                MolAtom a = n2.getLigand(j);
                                if (a == n3 || a.getZ() != 2.0) continue;
                                a1 = a;
                            }
                            if (a1 != null) {
                                for (int j = n3.getBondCount() - 1; j >= 0 && a4 == null; --j) {
                                    MolAtom a = n3.getLigand(j);
                                    if (a == n2 || a.getZ() != 2.0) continue;
                                    a4 = a;
                                }
                            }
                            if (a1 != null && a4 != null) {
                                MolAtom a2 = n2;
                                MolAtom a3 = n3;
                                double[][] c = new double[][]{{a1.getX(), a1.getY()}, {a2.getX(), a2.getY()}, {a3.getX(), a3.getY()}, {a4.getX(), a4.getY()}};
                                s = Clean2D.getStereo2(c[0], c[1], c[2], c[3]);
                            }
                        } else {
                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            s = m.getStereo2(b, a1, a4);
                        }
                        // A value of 512 leaves the bond flags untouched.
                        if (s != 512) {
                            b.setStereo2Flags(a1, a4, s);
                        }
                    }
                }
                // Snapshot of the flags after the update, taken before small-ring bonds are
                // cleared.
                bondFlags[i] = b.getFlags();
            }
        } else {
            for (int i = 0; i < bondCount; ++i) {
                MolAtom a4;
                MolAtom a1;
                int s = 0;
                MolBond b = m.getBond(i);
                if (b.getType() == 2) {
                    if ((a1 = b.getCTAtom1()) != null && (a4 = b.getCTAtom4()) != null) {
                        s = m.getStereo2(b, a1, a4);
                        // Bits 0x1C0 (448) are rewritten only when the computed value has both
                        // 0xC0 bits set or is zero. They are cleared if the two atoms cannot be
                        // cis/trans.
                        if ((s & 0xC0) == 192 || s == 0) {
                            if (!m.canBeCT(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()))) {
                                b.setFlags(0, 448);
                            } else {
                                b.setFlags(s, 448);
                            }
                        }
                    } else {
                        b.setFlags(0, 448);
                    }
                }
                bondFlags[i] = b.getFlags();
            }
        }
        // bonds in small rings cannot carry cis/trans information
        for (int i = 0; i < cssr.length; ++i) {
            int[] r = cssr[i];
            int l = r.length;
            // Rings of eight or more atoms keep their flags.
            if (l >= 8) continue;
            for (int j = l - 1; j >= 0; --j) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int bn = btab.getBondIndex(h, n);
                MolBond b = m.getBond(bn);
                // This runs after bondFlags was filled, so the returned array still holds the
                // cis/trans bits cleared here. The modulo includes the closing bond r[l-1]-r[0].
                b.setFlags(0, 448);
            }
        }
        return bondFlags;
    }

    /**
     * Overwrites all flags of the first bf.length bonds; a null array does nothing.
     */
    private static void setBondFlags(int[] bf, MoleculeGraph m) {
        if (bf == null) {
            return;
        }
        int l = bf.length;
        for (int i = 0; i < l; ++i) {
            MolBond b = m.getBond(i);
            b.setFlags(bf[i]);
        }
    }

    private static void writeCoordsandBonds(MolAtom[] atoms, MolBond[] bonds, MoleculeGraph m) {
        // Atoms map to the graph union by position: atoms[i] goes to to.getAtom(i).
        MoleculeGraph to = m.getGraphUnion();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            MolAtom atomToCoord = to.getAtom(i);
            atomToCoord.setLocation(a.getLocation());
        }
        // Bond flags are copied only when both sides have the same bond count, because bonds are
        // matched by index.
        if (to.getBondCount() == bonds.length) {
            for (int i = 0; i < to.getBondCount(); ++i) {
                MolBond b = bonds[i];
                int f = b.getFlags() & 0x30;
                MolBond tob = to.getBond(i);
                // The bond is turned first so that the copied 0x30 bits apply with the same first
                // atom as in b.
                Clean2D.swapBondIfNeeded(atoms, to, b, tob);
                tob.setFlags(f, 48);
                if (b.getType() != 2) continue;
                tob = to.getBond(i);
                tob.setFlags(b.getFlags(), 448);
            }
        }
        // Dimension is set to 2 even when no bond flags were copied.
        to.setDim(2);
    }

    private static void swapBondIfNeeded(MolAtom[] atoms, MoleculeGraph to, MolBond b, MolBond tob) {
        if (Clean2D.indexOf(atoms, b.getAtom1()) != to.indexOf(tob.getAtom1())) {
            tob.swap();
        }
    }

    private static boolean isMoleculeNot0Dimension(MoleculeGraph m) {
        // Fewer than two dimensions counts as having no coordinates.
        if (m.getDim() < 2) {
            return false;
        }
        return Clean2D.coordinatesNot0D(m, false);
    }

    private static boolean coordinatesNot0D(MoleculeGraph m, boolean fixed) {
        double x1 = 0.0;
        double y1 = 0.0;
        double z1 = 0.0;
        int l = m.getAtomCount();
        for (int i = 0; i < l; ++i) {
            MolAtom a = m.getAtom(i);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            // With fixed set, only atoms at z = 2.0 are checked.
            if (fixed && !(fixed && z == 2.0)) continue;
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
                return false;
            }
            // The reference is atom 0's position; if atom 0 is skipped it stays (0, 0, 0). Only
            // coincidence with this reference is checked, not coincidence between other pairs. No
            // atoms or a single atom gives true.
            if (i == 0) {
                x1 = x;
                y1 = y;
                z1 = z;
                continue;
            }
            if (x == x1 && y == y1 && z == z1) {
                return false;
            }
        }
        return true;
    }

    private static boolean contractedSgroup(MolAtom a) {
        if (a instanceof SgroupAtom) {
            SuperatomSgroup s = ((SgroupAtom)a).getSgroup();
            return s.isContracted();
        }
        return false;
    }

    private static void arrangeSaltMolecules(MoleculeGraph mol) {
        RxnMolecule rxn = null;
        // Only reactions are arranged, given directly or as the root of an RgMolecule; other
        // molecules are left unchanged.
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            Object r = rgm.getRoot();
            if (r instanceof RxnMolecule) {
                rxn = (RxnMolecule)r;
            }
        } else {
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule)mol;
            }
        }
        if (rxn != null) {
            int f;
            int i;
            Molecule m;
            for (i = 0; i < rxn.getReactantCount(); ++i) {
                m = rxn.getReactant(i);
                f = m.getFragCount(1);
                // Components with a single fragment are not rearranged.
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 3, f);
            }
            for (i = 0; i < rxn.getAgentCount(); ++i) {
                m = rxn.getAgent(i);
                f = m.getFragCount(1);
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 2, f);
            }
            for (i = 0; i < rxn.getProductCount(); ++i) {
                m = rxn.getProduct(i);
                f = m.getFragCount(1);
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 2, f);
            }
        }
    }

    private static boolean arrangeMultiCenter(MoleculeGraph m) {
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)m;
            return Clean2D.arrangeMultiCenter(rg);
        }
        // Anything that is not an RgMolecule must be a Molecule, or this cast throws
        // ClassCastException.
        Molecule mol = (Molecule)m;
        return Clean2D.arrangeMultiCenter(mol);
    }
}
