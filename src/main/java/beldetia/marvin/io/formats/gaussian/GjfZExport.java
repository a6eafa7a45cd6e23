/*
 * Writes a molecule as a Gaussian input file that uses a Z-matrix. The output has a command line,
 * a title, a charge line, the Z-matrix, a sorted block of variables, a connectivity block and
 * optional extra input. Disconnected fragments are first joined on a clone by bonding their
 * closest atoms. A depth-first walk from atom 0 over that clone's connection table then places
 * each atom against earlier rows by a bond length, angle and dihedral. The added bonds are taken
 * away again before the connectivity block is written. All walk state lives in instance fields
 * that convert resets on each call.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GjfZExport extends MolExportModule {

    /**
     * Used when the molecule has no command-line property; it already ends in a newline.
     */
    private static final String GAUSSIAN_COMMAND = "# opt=z-matrix am1 geom=connectivity\n";

    private static final String SEP = " ";

    private ArrayList<Variable> vars = new ArrayList<Variable>();

    /**
     * US symbols keep the decimal separator a point whatever the default locale, with eight
     * decimals: 1.09 prints as 1.09000000.
     */
    private static DecimalFormat df = new DecimalFormat("0.00000000", new DecimalFormatSymbols(Locale.US));

    /**
     * Cartesian coordinates, indexed by atom index.
     */
    private double[][] c;

    /**
     * Neighbor lists of the joined molecule; the walk follows these.
     */
    private int[][] ctab;

    /**
     * Each counter numbers its kind of variable. bondSeq also counts placed rows: the atom on row
     * k gets B(k-1), A(k-2) and D(k-3).
     */
    private int bondSeq = 0;

    private int angleSeq = 0;

    private int dihSeq = 0;

    private BitSet visited;

    /**
     * The row of the last atom written. mol2gjfPositions holds each atom's 1-based row, with 0
     * meaning the atom is not written yet.
     */
    private int atomSeqInGjf;

    private int[] mol2gjfPositions; // contains order position of atomnos
                            // in the gjf file

    private ArrayList<MolBond> addedBonds;

    /**
     * A named Z-matrix value: its kind letter, its number and its measured value. For example,
     * kind "B", number 3 and value 1.09 print as "B3 1.09000000".
     */
    private static class Variable {
        private String s;
        private double d;
        private int seq;

        Variable(String s, int seq, double d) {
            this.s = s;
            this.d = d;
            this.seq = seq;
        }

        public String getVariableName() {
            return s + seq;
        }

        public double getD() {
            return d;
        }

        public String toString() {
            return getVariableName() + " " + getDFormatted();
        }

        public boolean isBond() {
            return s.equals("B");
        }

        public boolean isAngle() {
            return s.equals("A");
        }

        public boolean isDih() {
            return s.equals("D");
        }

        public String getDFormatted() {
            return df.format(d);
        }
    }

    private int charge(Molecule m) {
        double charge = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            charge += m.getAtom(i).getCharge();
        }
        // The summed atom charges are cut toward zero by the cast.
        return (int) charge;
    }

    private static class VariableComparator implements Comparator<Variable> {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         * This counts on the assumption that no bond, angle, or dihedailds are
         * double defined
         */
        @Override
        public int compare(Variable o1, Variable o2) {
            // Bonds sort before angles, and angles before dihedrals; within one kind, variables
            // sort by number. All six mixed pairs of B, A and D are decided above, so the
            // exception is reached only for some other kind letter.
            if (o1.isBond() && (o2.isAngle() || o2.isDih())) {
                return -1;
            } else if (o1.isAngle() && o2.isDih()) {
                return -1;
            } else if (o1.isAngle() && o2.isBond()) {
                return 1;
            } else if (o1.isDih() && (o2.isBond() || o2.isAngle())) {
                return 1;
            }
            if (!o1.s.equals(o2.s))
                throw new IllegalStateException();

            return o1.seq - o2.seq;
        }

    }

    private void add(int prev, Molecule mol) {
        if (ctab[prev] == null && ctab[prev].length == 0)
            return;

        // For each unvisited neighbor n of prev, a row is written: n's symbol, prev's row and the
        // bond length. From the third row on, an angle against a third placed atom follows, and
        // from the fourth row on, a dihedral against a fourth. Then the walk recurses into n.
        for (int j = 0; j < ctab[prev].length; j++) {
            int n = ctab[prev][j];
            boolean selected = mol.getAtom(n).isSelected();
            if (!visited.get(n)) {
                stringBuffer.append(PeriodicSystem.getSymbol(mol.getAtom(n).getAtno()));
                double d = CoordinateCalculation.getLength(c[prev], c[n]);
                Variable bond = new Variable("B", bondSeq, d);
                atomSeqInGjf++;
                mol2gjfPositions[n] = atomSeqInGjf;
                stringBuffer.append(SEP);
                stringBuffer.append(getGjf(prev));
                stringBuffer.append(SEP);
                // A selected atom gets literal values written in its row, and no variable is added
                // to the variables block.
                if (!selected) {
                    stringBuffer.append(bond.getVariableName());
                    vars.add(bond);
                } else {
                    stringBuffer.append(bond.getDFormatted());
                }
                if (bondSeq > 1) {
                    // Any atom other than the root was reached from an already placed neighbor, so
                    // prev has a visited neighbor besides n.
                    int anglePos = visitedButNotCurrent(n, prev);
                    double a = Math.toDegrees(CoordinateCalculation.getAngle(n, prev, anglePos, c));
                    Variable angle = new Variable("A", angleSeq, a);
                    stringBuffer.append(SEP);
                    stringBuffer.append(getGjf(anglePos));
                    stringBuffer.append(SEP);
                    angleSeq++;
                    if (!selected) {
                        stringBuffer.append(angle.getVariableName());
                        vars.add(angle);
                    } else {
                        stringBuffer.append(angle.getDFormatted());
                    }

                    if (bondSeq > 2) {
                        // The fourth atom is looked for first among the placed neighbors of
                        // anglePos other than prev, and then among the placed neighbors of prev
                        // other than anglePos and n.
                        int dihedPos = visitedButNotCurrent(prev, anglePos);
                        if (dihedPos == -1)
                            dihedPos = visitedButNotCurrent(anglePos, n, prev);
                        double dih = Math.toDegrees(CoordinateCalculation.getDihedral(n, prev,
                            anglePos, dihedPos, c, false));
                        Variable dihed = new Variable("D", dihSeq, dih);
                        stringBuffer.append(SEP);
                        stringBuffer.append(getGjf(dihedPos));
                        stringBuffer.append(SEP);
                        dihSeq++;
                        if (!selected) {
                            stringBuffer.append(dihed.getVariableName());
                            vars.add(dihed);
                        } else {
                            stringBuffer.append(dihed.getDFormatted());
                        }
                        stringBuffer.append(SEP);
                        stringBuffer.append("0");
                    }
                }

                stringBuffer.append("\n");
                bondSeq++;
                // Marking n before recursing stops rings from placing an atom twice; n is not yet
                // marked while its own reference atoms are chosen.
                visited.set(n);
                add(n, mol);
            }
        }

    }

    private int getGjf(int pos) {
        if (mol2gjfPositions[pos] == 0)
            throw new IllegalStateException("Zero returned");

        // The reference atom must sit on an earlier row than the atom being written, since
        // atomSeqInGjf already counts the current row.
        if (mol2gjfPositions[pos] >= atomSeqInGjf)
            throw new IllegalStateException(mol2gjfPositions[pos]
                + " should not exceed "
                + atomSeqInGjf);

        return mol2gjfPositions[pos];
    }

    private int visitedButNotCurrent(int current, int center) {
        for (int i = 0; i < ctab[center].length; i++)
            if (ctab[center][i] != current && visited.get(ctab[center][i]))
                return ctab[center][i];
        return -1;
    }

    private int visitedButNotCurrent(int current1, int current2, int center) {
        for (int i = 0; i < ctab[center].length; i++)
            if (ctab[center][i] != current1 && ctab[center][i] != current2
                && visited.get(ctab[center][i]))
                return ctab[center][i];
        return -1;
    }

    private Molecule connectFragments(Molecule mol, double[][] crds) {
        if (mol.getFragCount() <= 1)
            return mol;
        // The bonds are added to a clone, so the caller's molecule is not changed.
        Molecule ret = mol.cloneMolecule();
        // Each pass bonds the closest pair of atoms that lie in different fragments, so k
        // fragments need k-1 passes; three fragments get two added bonds. On a tie in distance,
        // the first pair found is kept.
        while (ret.getFragCount() > 1) {
            int imin = -1;
            int jmin = -1;
            double dmin = 0;
            int[] frags = ret.getFragIds(1);
            for (int i = 0; i < ret.getAtomCount() - 1; i++)
                for (int j = i + 1; j < ret.getAtomCount(); j++)
                    if (frags[i] != frags[j]) {
                        double d = CoordinateCalculation.getLength(crds[i], crds[j]);
                        if (imin == -1 || dmin > d) {
                            imin = i;
                            jmin = j;
                            dmin = d;
                        }
                    }

            MolBond mb = new MolBond(ret.getAtom(imin), ret.getAtom(jmin));
            addedBonds.add(mb);
            ret.add(mb);
        }
        return ret;
    }

    private void removeAddedBonds(Molecule m) {
        for (MolBond molBond : addedBonds) {
			m.removeBond(molBond);
		}
    }

    public Object convert(Molecule mol) throws MolExportException {
        visited = new BitSet();
        atomSeqInGjf = 0;
        bondSeq = 1;
        angleSeq = 1;
        dihSeq = 1;
        addedBonds = new ArrayList<MolBond>();
        // Coordinates are taken from the input molecule before fragments are joined.
        c = CoordinateCalculation.getCoordniates(mol, new double[mol.getAtomCount()][3]);
        Molecule oneFrag = connectFragments(mol, c);
        ctab = oneFrag.getCtab();
        mol2gjfPositions = new int[oneFrag.getAtomCount()];
        vars.clear();
        stringBuffer.setLength(0);
        String commandLine = MPropHandler.convertToString(mol.properties(), GjfExport.GAUSSIAN_COMMANDLINE);
        if (commandLine == null) {
            stringBuffer.append(GAUSSIAN_COMMAND);
        } else {
            stringBuffer.append(commandLine);
            stringBuffer.append('\n');
        }
        stringBuffer.append('\n');
        String titleLine = MPropHandler.convertToString(mol.properties(), "Gaussian_titleline");
        if (titleLine == null) {
            stringBuffer.append("Gaussian Z matrix generated by Marvin ");
        } else
            stringBuffer.append(titleLine);

        boolean sel = false;

        for (int idx = 0; idx < oneFrag.getAtomCount(); idx++) {
            if (oneFrag.getAtom(idx).isSelected()) {
                if (!sel) {
                    stringBuffer.append("selected atoms: ");
                    sel = true;
                }
                // Selected atoms are listed on the title line by 1-based atom index.
                stringBuffer.append(idx + 1).append(" ");
            }
        }

        stringBuffer.append("\n\n");

        stringBuffer.append(charge(oneFrag));
        // The charge is followed by a spin multiplicity of 1.
        stringBuffer.append(" 1\n");
        // For an empty molecule, only the header and charge line are written.
        if (oneFrag.getAtomCount() > 0) {
            stringBuffer.append(PeriodicSystem.getSymbol(oneFrag.getAtom(0).getAtno())).append("\n");
            visited.set(0);
            atomSeqInGjf++;
            mol2gjfPositions[0] = atomSeqInGjf;
            if (oneFrag.getAtomCount() > 1) {
                add(0, oneFrag);
                // The connectivity block must show only real bonds. The connection table is
                // rebuilt, so its neighbor lists match the bond table that is looked up below.
                removeAddedBonds(oneFrag); // we have to remove them
                ctab = oneFrag.getCtab(); // and recalc. ctab
            }
            stringBuffer.append("\n");

            Collections.sort(vars, new VariableComparator());
            for (Variable variable : vars) {
				stringBuffer.append(variable);
				stringBuffer.append("\n");
			}

            stringBuffer.append("\n");

            // write out bonds
            BitSet wasBond = new BitSet(oneFrag.getBondCount());

            // Maps each row number back to an atom index; slot 0 is unused, so row numbers can
            // index directly. Because the joined molecule is one fragment, the walk reaches every
            // atom and fills rows 1 to n.
            int[] inverted = new int[mol2gjfPositions.length + 1];
            for (int i = 0; i < mol2gjfPositions.length; i++) {
                inverted[mol2gjfPositions[i]] = i; // here we write (the index of atom
                                            // w.in the gjf file) - (its
                                            // index in the molecule)
            }

            // Each line gives a row and then, for each of that atom's bonds not yet listed, the
            // partner's row and bond order. A bond therefore appears once, on the earlier of its
            // two rows; a double bond from row 1 to row 2 gives "1 2 2.0 ".
            for (int i = 1; i < inverted.length; i++) {
                stringBuffer.append(i); // we are in a line of the current atom
                stringBuffer.append(SEP);
                int m = inverted[i];

                for (int j = 0; j < ctab[m].length; j++) {
                    int k = ctab[m][j];
                    int bi = oneFrag.getBondTable().getBondIndex(m, k);

                    if (!wasBond.get(bi)) {
                        stringBuffer.append(mol2gjfPositions[k]); // atomnos are
                                                       // written out in
                                                       // the gjf order
                        stringBuffer.append(SEP);

                        MolBond mb = oneFrag.getBond(bi);
                        // Bond types 2, 3 and 4 become 2.0, 3.0 and 1.5; any other type is written
                        // as 1.0.
                        String bondType = "1.0";
                        if (mb.getType() == 2)
                            bondType = "2.0";
                        if (mb.getType() == 3)
                            bondType = "3.0";
                        if (mb.getType() == 4)
                            bondType = "1.5";
                        stringBuffer.append(bondType);

                        stringBuffer.append(SEP);

                        wasBond.set(bi);
                    }
                }

                stringBuffer.append("\n");

            }
        }
        String extrainput = MPropHandler.convertToString(mol.properties(), "Gaussian_extrainput");
        if (extrainput != null) {
            stringBuffer.append('\n');
            stringBuffer.append(extrainput);
            stringBuffer.append('\n');
        }
        return stringBuffer.toString();
    }

    private int getFirstNonVisitedAtom() {
        for (int i = 0; i < visited.size(); i++) {
            if (!visited.get(i)) {
                return i;
            }
        }
        return -1;
    }

}
