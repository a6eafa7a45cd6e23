/*
 * Builds an in-memory model of a PDB-style structure from record-by-record calls (header text,
 * SEQRES, HET, helix, sheet and turn ranges, atoms, bonds) and can then copy it into a Molecule.
 * The outer object keeps an ordered Vector of components: Polymer chains (Protein or NucleicAcid),
 * HeteroComponent groups and Water. It also keeps cursor fields currentComponent, currentPolymer
 * and currentHetero, which the select helpers move before each record is stored. A chain stores
 * atoms in flat per-model coordinate arrays, indexed by the residue's offset plus the atom's index
 * in its PDBResidues template, and an empty slot holds an x of positive infinity. Hetero groups
 * get their bonds from addBond, and end() then runs BondMaker to infer bonds, bond types,
 * hydrogens and lone pairs. Sizes must be given at construction, chains and hetero groups must be
 * known before their atoms arrive, and end must run before getIterator or toMolecule is used.
 */
package beldetia.struc;

import beldetia.common.util.GeomCalc;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.core.util.PDBResidues;
import beldetia.core.util.ResidueInfo;
import beldetia.marvin.util.MarvinModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every component class is a non-static inner class, so it can only be created through a
 * MacroMolecule instance and reads outer fields directly, for example modelCount in the iterators'
 * getModelCount.
 */
public class MacroMolecule
{
    /**
     * Thrown by record-adding methods when input breaks the required order, e.g. addMolId with an
     * id that is out of sequence, or addSeqres(int) before any chain has been selected.
     */
    public class BadMoleculeException extends Exception
    {
        private static final long serialVersionUID = 9037472982065239933L;

        public BadMoleculeException(String msg) {
            super(msg);
        }
    }

    /**
     * Holds the chain ids listed under one molecule id; nothing checks that those chains exist as
     * components.
     */
    public class Compound
    {
        private int molId;
        private String name = null;
        private String [] chains = null;

        public Compound(int molId, String name) {
            this.molId = molId;
            this.name = name;
        }

        /**
         * Each call copies the ids into a new array one slot longer, so adding n chains costs
         * O(n^2) copies; duplicate ids are kept.
         */
        public void addChain(String chainId) {
            if (chains == null) {
                chains = new String[1];
                chains[0] = chainId;
            } else {
                String [] temp = chains;
                chains = new String[chains.length+1];
                for (int i = 0; i < temp.length; i++) {
                    chains[i] = temp[i];
                }
                chains[chains.length-1] = chainId;
                temp = null;
            }
        }

        /**
         * Needs at least one earlier addChain call, because chains stays null until then; ids are
         * compared with equals.
         */
        public boolean hasChain(String chainId) {
            for (int i = 0; i < chains.length; i++) {
                if (chains[i].equals(chainId)) return true;
            }
            return false;
        }

        public String getName() {
            return name;
        }

        /**
         * Prints the id, the name and a comma-separated chain list to standard output, e.g.
         * "chains: A,B".
         */
        void dump()
        {
            System.out.print("Compound:: molId: " + molId + " name: " + name);
            if (chains != null) {
                System.out.print(" chains: " + chains[0]);
                for (int i = 1; i < chains.length; i++) {
                    System.out.print("," + chains[i]);
                }
            }
            System.out.println();
        }
    }

    /**
     * Base for every entry in the components Vector. The base iterator and property getters return
     * null, and addToMolecule returns early on a null atom iterator, so only subclasses that
     * override getAtomIterator add atoms.
     */
    public class Component
    {
        protected String name               = null;
        protected String chainId;
        protected char iCode;
        /**
         * For chains this grows by the full template atom count of each residue, whether or not
         * the file supplies those atoms; definedAtomCount counts only atoms actually read. For
         * hetero groups and water the two grow together.
         */
        protected int atomCount             = 0;
        protected int hCount                = 0;
        protected int definedAtomCount      = 0;
        protected int definedHCount         = 0;
        /**
         * Chains add the template's bond count plus one for each residue;
         * Polymer.BondIterator.getCount derives its result from this total.
         */
        protected int bondCount             = 0;
        /**
         * Indexed by atom slot, holding the file serial number of the atom in that slot; a
         * subclass constructor must allocate it before containsAtom is called.
         */
        int [] serials                      = null;

        public Component( String name ) {
            this.name = name;
            // A one-space string is the chain id for components created by name alone; iCode keeps
            // the char default of 0.
            this.chainId = new String( " " );
        }

        public Component( String name, String chainId, char iCode ) {
            this.name = name;
            this.chainId = chainId;
            this.iCode = iCode;
        }

        public void setName( String name ) { this.name = name; }

        public String getName() { return name; }

        public String getAtomLabel( int atomIndex ) { return ""; }

        public String getChainId() { return chainId; }

        public char getICode() { return iCode; }

        public int getAtomCount() { return atomCount; }

        public int getDefinedAtomCount() { return definedAtomCount; }

        public int getHydrogenCount() { return hCount; }

        /**
         * Linear search over the serial numbers stored by slot.
         */
        public boolean containsAtom( int atomSerialNumber ) {
            for (int i = 0; i < serials.length; i++) {
                if (serials[i] == atomSerialNumber) return true;
            }
            return false;
        }

        /**
         * Returning null here makes addToMolecule skip the component.
         */
        public MoleculeIterators.AtomIteratorInterface getAtomIterator( boolean enumerateHydrogens )
        {
            return null;
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator( boolean enumerateHydrogens )
        {
            return null;
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
            return null;
        }

        /**
         * Copies this component's atoms and then its bonds into mol. Atoms go into a local array
         * indexed by the iterator's atom id, so bond endpoints, which are given as those same ids,
         * can be looked up; ids the iterator never visits stay null.
         */
        public void addToMolecule( Molecule mol )
        {
            MoleculeIterators.AtomIteratorInterface ai = getAtomIterator( true );
            if (ai == null) return;
            // getMaxIndex gives the slot count (for a chain, the length of the model's coordinate
            // arrays), so every id from getCurrentAtomId fits in the array.
            MolAtom [] atoms = new MolAtom[ai.getMaxIndex()];
            ai.reset();
            while (ai.hasNext()) {
                MolAtom atom = atoms[ai.getCurrentAtomId()] = new MolAtom(
                        ai.getAtomType(), ai.getX(), ai.getY(), ai.getZ());
                // The residue type id is turned into a name through PDBResidues and then into
                // MolAtom's own residue type code.
                String macroMolType = PDBResidues.getResidueName(
                        ai.getResidueType());
                atom.setResidueType(MolAtom.residueTypeOf(macroMolType));
                atom.setResidueSeq(ai.getSeqNo());
                String residueAtomId = ai.getResidueAtomLabel();
                if (residueAtomId != null) {
                    // Only the text before the first space of the label is used to look up the
                    // residue atom id.
                    int atomIdEnd = residueAtomId.indexOf(' ');
                    if (atomIdEnd != -1) {
                        residueAtomId = residueAtomId.substring(0, atomIdEnd);
                    }
                    atom.setResidueAtomId(ResidueInfo.getAtomId(
                            atom.getResidueType(), residueAtomId));
                }
                mol.add(atom);
                ai.next();
            }
            // No null check is made here, so a subclass that supplies an atom iterator must also
            // supply a bond iterator. Hydrogens are included to match the atom pass.
            MoleculeIterators.BondIteratorInterface bi = getBondIterator(true);
            bi.reset();
            while (bi.hasNext()) {
                int ai1 = bi.getAtomIndex(1);
                int ai2 = bi.getAtomIndex(2);
                // A bond is dropped when either end was not emitted by the atom pass, for example
                // an atom that is missing from the file.
                if (atoms[ai1] != null && atoms[ai2] != null) {
                    MolBond b = new MolBond(
                            atoms[ai1], atoms[ai2], bi.getBondType());
                    mol.add(b);
                }
                bi.next();
            }
        }

        void dump()
        {
            System.out.println("Component:: name: " + name);
        }
    }

    /**
     * Holds a non-polymer group (ligand, ion or modified residue) as a Molecule built atom by
     * atom. serialToId maps file serial numbers to atom indices in mol, so that bond records given
     * as serials can be resolved.
     */
    public class HeteroComponent extends Component
    {
        /**
         * type is LIGAND or ION when the atom count is given, and HETERO_GROUP for the name-only
         * constructor. isLigand and isIon test single bits, and HETERO_GROUP shares no bit with
         * either.
         */
        private static final int LIGAND = 1;
        private static final int ION = 2;
        private static final int HETERO_GROUP = 8;
        protected int modelSerial = 1;
        protected String hetId = null;
        private int seqNum;
        /**
         * fixBonds reassigns this from BondMaker.getFixed, which returns the same Molecule it was
         * given.
         */
        protected Molecule mol = null;
        private int numHetAtoms = 0;
        /**
         * Maps a serial number to its index in mol. It is filled only for LIGAND-type components
         * and by merge, so containsAtom finds nothing else.
         */
        private Hashtable serialToId = new Hashtable();
        private int type = HETERO_GROUP;
        /**
         * Leaves mol and serials unset; Water and fixThis use this constructor and supply their
         * own storage.
         */
        public HeteroComponent(String name) {
            super(name);
            hetId = new String(name);
        }

        /**
         * Wraps an existing Molecule in a temporary component and runs BondMaker on it with
         * bond-type correction only, returning the Molecule that results; the receiver is not
         * changed.
         */
        public Molecule fixThis( Molecule it ) {
            HeteroComponent h = new HeteroComponent( it.getName() );
            h.mol = it;
            h.fixBonds( true, false, false );
            return h.mol;
        }

        /**
         * numHetAtoms sizes serials and decides the kind, and mol takes the component name when it
         * is created.
         */
        public HeteroComponent(String hetId, int modelSerial, String chainId, int seqNum, char iCode, int numHetAtoms)
        {
            super(hetId, chainId, iCode);
            this.modelSerial = modelSerial;
            this.hetId = new String(hetId);
            this.seqNum = seqNum;
            this.iCode = iCode;
            this.numHetAtoms = numHetAtoms;
            // Exactly one atom makes an ION; any other count, e.g. 0 or 25, makes a LIGAND.
            type = this.numHetAtoms == 1 ? ION : LIGAND;
            mol = new Molecule();
            mol.setName(name);
            serials = new int[numHetAtoms];
        }

        /**
         * A non-empty name is added in parentheses to the current names of both the component and
         * its Molecule, e.g. "ABC" plus "XYZ" gives "ABC (XYZ)", and repeated calls keep adding. A
         * null or empty name replaces both names instead.
         */
        public void setName( String name )
        {
            if (name == null || name.length() == 0) {
                super.setName(name);
                mol.setName(name);
            } else {
                super.setName(this.name + " (" + name + ")");
                mol.setName(mol.getName() + " (" + name + ")");
            }
        }

        public int getModelSerial() { return modelSerial; }

        /**
         * Atom number 130 is labelled "LP". Otherwise the alias, which addAtom sets from the file
         * atom name, is used, and the element symbol is the fallback.
         */
        public String getAtomLabel( int atomIndex )
        {
            MolAtom a = mol.getAtom(atomIndex);
            int an = a.getAtno();
            if (an == 130) return "LP";
            String l = a.getAliasstr();
            return l != null ? l : PeriodicSystem.getSymbol(an);
        }

        /**
         * Adds one atom whose element comes from the element column and keeps the file atom name
         * as its alias. serials has numHetAtoms slots, so a group must not receive more atoms than
         * declared.
         */
        public void addAtom(int serial, String name, int resSeqNo, char iCode, float x, float y, float z, String element, int charge)
        {
            int eType = PeriodicSystem.findAtomicNumber(element);
            MolAtom atom = new MolAtom(eType, x, y, z);
            atom.setCharge(charge);
            atom.setAliasstr(name);
            atom.setResidueSeq(resSeqNo);
            mol.add(atom);
            int id = mol.indexOf(atom);
            // Only LIGAND-type groups record the serial, so the single atom of an ION is never
            // found by serial in containsAtom or in bond records.
            if (type == LIGAND) {
                serials[id] = serial;
                serialToId.put(new Integer(serial), new Integer(id));
            }
            atomCount++;
            definedAtomCount++;
        }

        /**
         * Resolves both serial numbers to atom indices and adds a bond of type 0 unless one
         * already exists. The first serial must be mapped, while a partner of -1 or an unmapped
         * partner is ignored.
         */
        protected void addBond(int atom, int bondedTo)
        {
            int atomId = ((Integer)serialToId.get(new Integer(atom))).intValue();
            if (bondedTo == -1) return;

            Integer bt = ((Integer)serialToId.get(new Integer(bondedTo)));
            if (bt == null) return; // bug or mistake in PDB file

            int bondedAtomId = bt.intValue();
            // This keeps a pair given twice, once from each end, as a single bond.
            if (areNeighbours(atomId, bondedAtomId)) return;
            MolBond b = new MolBond(mol.getAtom(atomId), mol.getAtom(bondedAtomId), 0);
            mol.add(b);
        }

        /**
         * Adds clones of newPart's atoms and bonds to this group, carries over their serial
         * numbers and renames it. newPart.serials must cover every atom of newPart.
         */
        public void merge( HeteroComponent newPart, int myAtom, int otherAtom ) {
            Hashtable l = newPart.serialToId;
            // serials grows by the other part's atom count before the new indices are written into
            // it.
            expand( newPart.mol.getAtomCount() );
            MolAtom [] clones = new MolAtom[newPart.mol.getAtomCount()];
            for (int i = 0; i < newPart.mol.getAtomCount(); i++) {
                MolAtom atom = newPart.mol.getAtom(i).clone();
                clones[i] = atom;
                mol.add( atom );
                // The index is read back after adding, so serials and serialToId stay keyed by
                // this mol's own indices.
                int id = mol.indexOf(atom);
                int ser = newPart.serials[i];
                serialToId.put( new Integer(ser) , new Integer(id) );
                serials[id] = ser;
             }
            // Bonds are added as new objects between the clones added above.
            for (int i = 0; i < newPart.mol.getBondCount(); i++) {
                MolBond b = newPart.mol.getBond( i );
                // Endpoints are mapped through newPart's atom indices into clones, so each copied
                // bond joins the copies and not newPart's atoms.
                mol.add( b.cloneBond( clones[newPart.mol.indexOf( b.getAtom1() )], clones[newPart.mol.indexOf( b.getAtom2() )] ) );
             }
            // E.g. merging part "B" into "A" calls setName("A+B"), which adds it in parentheses:
            // "A (A+B)".
            setName( name + "+" + newPart.name );
        }

        /**
         * Copies into a longer array, and the new tail slots start at 0.
         */
        private void expand( int newAtomCount ) {
            int [] newSerials = new int[serials.length + newAtomCount];
            for (int i = 0; i < serials.length; i++) {
                newSerials[i] = serials[i];
            }
            serials = newSerials;
        }

        /**
         * Looks only at a1's own bond list for a bond whose other end has index a2; the cost is
         * a1's bond count times one indexOf per end.
         */
        private boolean areNeighbours(int a1, int a2)
        {
            MolAtom ma1 = mol.getAtom(a1);
            int bc = ma1.getBondCount();
            for (int i = 0; i < bc; i++) {
                MolBond e = ma1.getBond(i);
                if (mol.indexOf(e.getAtom1()) == a2 || mol.indexOf(e.getAtom2()) == a2) return true;
            }
            return false;
        }

        /**
         * With all three flags false, mol is left as is. BondMaker builds bonds from distances
         * only when mol has none, so any bond read from the file turns that step off.
         */
        protected void fixBonds(boolean fixBondTypes, boolean hydrogenize, boolean addLP)
        {
            if (hydrogenize || addLP || fixBondTypes) {
                BondMaker bm = new BondMaker(mol);
                mol = bm.getFixed(fixBondTypes, hydrogenize, addLP);
            }
        }

        public Molecule getMolecule() { return mol; }

        public String getHetId() { return hetId; }

        public int getSeqNum() { return seqNum; }

        /**
         * Uses the serial map instead of serials, which limits matches to LIGAND-type atoms and
         * merged atoms.
         */
        public boolean containsAtom( int atomSerialNumber ) {
            return serialToId.containsKey( new Integer(atomSerialNumber) );
        }
        public boolean isLigand() { return (type & LIGAND) != 0; }

        public boolean isWater() { return false; }

        public boolean isIon() { return (type & ION) != 0; }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator( boolean enumerateHydrogen )
        {
            MoleculeIterators.MoleculeAtomIterator mai = (
                     new MoleculeIterators()).getMoleculeAtomIterator();
            mai.setMolecule(mol, enumerateHydrogen);
            return mai;
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator( boolean enumerateHydrogen )
        {
            MoleculeIterators.MoleculeBondIterator mbi = (
                    new MoleculeIterators()).getMoleculeBondIterator();
            mbi.setMolecule(mol, enumerateHydrogen);
            return mbi;
        }

        /**
         * Loads the property class by name, calls its getAtomProperty factory, passes mol to the
         * result's setMolecule(Object) and returns it. Every checked reflection failure is
         * printed, and null is returned.
         */
        public MoleculeIterators.AtomPropertyInterface getAtomProperty()
        {
             try {
                 // Resolved at run time, so this module compiles without that class. The result
                 // must implement AtomPropertyInterface, since a failed cast throws
                 // ClassCastException, which is not caught.
                 Class c = Class.forName("beldetia.marvin.space.AtomProperty");
                 Object api = c.newInstance();
                 Method gap = api.getClass().getMethod(
                         "getAtomProperty", (Class[])null);
                 Object prop = gap.invoke(api, (Object[])null);
                 Class [] smParamType = { Object.class };
                 Method sm = prop.getClass().getMethod(
                         "setMolecule", smParamType);
                 Object [] smParam = { mol };
                 sm.invoke(prop, smParam);
                 return (MoleculeIterators.AtomPropertyInterface)prop;
             } catch (ClassNotFoundException e) {
                 e.printStackTrace();
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             } catch (InstantiationException e) {
                 e.printStackTrace();
             } catch (NoSuchMethodException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             }
             return null;
        }

        protected void dump()
        {
            System.out.println("--> HeteroGroup.dump()");
            switch(type)
            {
                case LIGAND:
                    // Renders the molecule as SMILES through toFormat for the log line.
                    System.out.println("LIGAND " + name + " " + hetId + " " + chainId + " " + seqNum + " " + mol.getAtomCount() + " atoms, " + mol.getBondCount() + " bonds (" + mol.toFormat("smiles") + ")");
                    break;
                case ION:
                    // An ION prints the element name of its first atom, so at least one atom must
                    // have been added.
                    System.out.println("ION " + name + " " + PeriodicSystem.getName(mol.getAtom(0).getAtno()));
                    break;
                case HETERO_GROUP:
                    System.out.println("HETERO_GROUP ...");
                    break;
            }
            System.out.println("<-- HeteroGroup.dump()");
        }
    }

    /**
     * Stores the water atoms in one StaticMolecule with separate coordinate arrays.
     * selectHeteroComponent matches any Water by its het id alone, so every atom with that id
     * lands here whatever its chain or residue number.
     */
    public class Water extends HeteroComponent
    {
        /**
         * oCount and hCount fix the capacity at construction; addAtom writes at index atomCount,
         * so no more than oCount+hCount atoms may be added.
         */
        int oCount;
        int hCount;
        StaticMolecule smol;
        public float[] xCoords = null;
        public float[] yCoords = null;
        public float[] zCoords = null;

        /**
         * Calls the name-only parent constructor, so the inherited mol and serialToId stay unused;
         * atoms live in smol and in the three coordinate arrays.
         */
        public Water(String resName, int oCount, int hCount)
        {
            super(resName);
            this.oCount = oCount;
            this.hCount = hCount;
            hetId = resName;
            smol = new StaticMolecule( oCount+hCount, oCount+hCount, 1);
            name = resName;
            smol.setName(name);
            xCoords = new float[oCount+hCount];
            yCoords = new float[oCount+hCount];
            zCoords = new float[oCount+hCount];
        }

        public boolean isWater() { return true; }

        /**
         * Ignores the three flags and bonds by distance. Each pair whose lower-index atom is
         * oxygen (atomic number 8) and that lies closer than 1.0 gets a bond of type 0 if it has
         * none. Oxygen-oxygen pairs that close also add one vote to each atom, and afterwards
         * every atom with exactly one vote is retyped to hydrogen (1).
         */
        protected void fixBonds( boolean fixBondTypes, boolean hydrogenize, boolean addLP )
        {
            // The pair scan is quadratic: at the limit of 3000 atoms it already tests about 4.5
            // million pairs, and larger sets are left without bonds.
            if( oCount+hCount > 3000 ) return;
            int [] hohVoteCount = null;
            for (int a1 = 0; a1 < smol.getAtomCount(); a1++) {
                if( smol.getAtomType( a1 ) == 8 ) {
                    for (int a2 = a1+1; a2 < smol.getAtomCount(); a2++) {
                        double dist = GeomCalc.distance( xCoords[a1], yCoords[a1], zCoords[a1], xCoords[a2], yCoords[a2], zCoords[a2] );
                        if( dist < 1.0 ) {
                            if( smol.getAtomType( a2 ) == 8 ) {
                                // Allocated only when the first close oxygen pair appears, so most
                                // water sets allocate nothing here.
                                if( hohVoteCount == null ) hohVoteCount = new int[smol.getAtomCount()];
                                hohVoteCount[a1]++;
                                hohVoteCount[a2]++;
                            }
                            if( !smol.areNeighbors( a1, a2 ) ) {
                                smol.addBond( a1, a2, 0 );
                            }
                        }
                    }
                }
            }
            if( hohVoteCount != null ) {
                for (int i = 0; i < hohVoteCount.length; i++) {
                    // E.g. two oxygens 0.9 apart with no other close oxygen get one vote each and
                    // both become hydrogen, while an oxygen close to two others has two votes and
                    // keeps its type.
                    if( hohVoteCount[i] == 1 ) {
                        smol.setAtomType( i, (byte)1 );
                    }
                }
            }
        }

        public String getAtomLabel( int atomIndex )
        {
            int an = smol.getAtomType(atomIndex);
            if( an == 130 ) return "LP";
            return PeriodicSystem.getSymbol(an);
        }

        /**
         * Only the element and coordinates are kept, at index atomCount. The serial is not
         * recorded, so water atoms are never matched by serial in containsAtom or in bond records.
         */
        public void addAtom(int serial, String name, int resSeqNo, char iCode, float x, float y, float z, String element, int charge)
        {
            int eType = PeriodicSystem.findAtomicNumber(element);
            smol.addAtom( (byte)eType );
            xCoords[atomCount] = x;
            yCoords[atomCount] = y;
            zCoords[atomCount] = z;
            atomCount++;
            definedAtomCount++;
        }

        /**
         * atom and bondedTo are used directly as indices into smol, not as serial numbers as in
         * the parent's version.
         */
        protected void addBond(int atom, int bondedTo)
        {
            if( bondedTo == -1 ) return;
            if( smol.areNeighbors( atom, bondedTo ) ) return;
            smol.addBond( atom, bondedTo, 0 );
        }

        /**
         * The coordinate arrays are handed to the iterator, because addAtom passes only the
         * element type to smol.
         */
        public MoleculeIterators.AtomIteratorInterface getAtomIterator( boolean enumerateHydrogen )
        {
            MoleculeIterators.SmoleculeAtomIterator sai = (
                     new MoleculeIterators()).getSmoleculeAtomIterator();
            sai.setXCoords(xCoords);
            sai.setYCoords(yCoords);
            sai.setZCoords(zCoords);
            sai.setMolecule(smol, enumerateHydrogen);
            return sai;
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator( boolean enumerateHydrogen )
        {
            MoleculeIterators.SmoleculeBondIterator sbi = (
                    new MoleculeIterators()).getSmoleculeBondIterator();
            sbi.setXCoords(xCoords);
            sbi.setYCoords(yCoords);
            sbi.setZCoords(zCoords);
            sbi.setMolecule(smol, enumerateHydrogen);
            return sbi;
        }

        /**
         * Same reflective lookup as the parent, but through getSmoleculeAtomProperty and with
         * smol; the x, y and z arrays are then passed to setCoordinates(Object, int) with axis
         * numbers 0, 1 and 2.
         */
        public MoleculeIterators.AtomPropertyInterface getAtomProperty()
        {
            try {
                Class c = Class.forName("beldetia.marvin.space.AtomProperty");
                Object api = c.newInstance();
                Method gap = api.getClass().getMethod(
                        "getSmoleculeAtomProperty", (Class[])null);
                Object prop = gap.invoke(api, (Object[])null);
                Class [] smParamType = { Object.class };
                Method sm = prop.getClass().getMethod(
                        "setMolecule", smParamType);
                Object [] smParam = { smol };
                sm.invoke(prop, smParam);
                Class [] cParamType = { Object.class, int.class };
                Method sc = prop.getClass().getMethod(
                        "setCoordinates", cParamType);
                // Method.invoke unboxes the Integer for the int parameter.
                sc.invoke(prop, xCoords, new Integer(0));
                sc.invoke(prop, yCoords, new Integer(1));
                sc.invoke(prop, zCoords, new Integer(2));
                return (MoleculeIterators.AtomPropertyInterface)prop;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void dump()
        {
            System.out.println("--> Water.dump()");
            System.out.println("oCount = " + oCount);
            System.out.println("<-- Water.dump()");
        }
    }

    /**
     * Cursor over the shared components Vector, not a copy, so adding or removing components
     * during a walk changes what it returns.
     */
    public class ComponentIterator
    {
        private int current  = -1;
        private Vector components = null;

        protected ComponentIterator( Vector components )
        {
            this.components = components;
            this.current = -1;
        }

        public boolean hasNext()
        {
            return current + 1 < components.size();
        }

        /**
         * Valid only after the first next(), because the position starts at -1.
         */
        public Component current()
        {
            return (Component)components.elementAt(current);
        }

        public Component next()
        {
            return (Component)components.elementAt(++current);
        }
    }

    /**
     * One chain stored in flat arrays: residue i has type residues[i], number seqNo[i] and code
     * iCode[i], and its atoms start at residueOffset[i]. Template atom j of that residue sits at
     * slot residueOffset[i]+j in every Model's arrays. Slots with no atom from the file keep x at
     * positive infinity, and the iterators use that to skip them.
     */
    public class Polymer extends Component
    {
        /**
         * Coordinates and B-factors of one model. Only x is filled with positive infinity, so x
         * alone marks a slot as empty.
         */
        public class Model
        {
            protected int modelSerialNumber;
            public float [] xCoords = null;
            public float [] yCoords = null;
            public float [] zCoords = null;
            public float [] bFactor = null;

            public Model( int atomCount, int modelSerialNumber )
            {
                this.modelSerialNumber = modelSerialNumber;
                xCoords = new float[atomCount];
                yCoords = new float[atomCount];
                zCoords = new float[atomCount];
                for (int i = 0; i < atomCount; i++) {
                    xCoords[i] = Float.POSITIVE_INFINITY;
                }
                bFactor = new float[atomCount];
            }
        }

        protected int molId = 1;
        /**
         * seqBegin 0 means no range has been set yet, which setSequenceResidueCount checks before
         * it sets a default range.
         */
        protected int seqBegin = 0;
        protected int seqEnd = -1;
        protected int [] sequence = null;
        protected int [] residues = null;
        protected int [] seqNo = null;
        protected char [] iCode = null;
        protected int [] residueOffset = null;
        protected Model[] models = null;
        /**
         * Shared by every iterator and AtomProperty of this chain, so setModel on one of them
         * changes what all the others read.
         */
        protected int currentModelSerial = 1;
        protected int currentSequenceIndex = -1;
        /**
         * Index of the residue being filled, -1 before the first atom; addAtom, addModRes and
         * addModelAtom advance it.
         */
        protected int currentResidueIndex = -1;
        /**
         * Together with currentSeqNo and currentICode this is the key of the last residue seen by
         * addAtom; a change in any of the three starts a new residue.
         */
        protected int currentResidueType = -1;
        protected int currentSeqNo = -1;
        protected char currentICode = ' ';
        /**
         * Counts atoms read from the file that the template does not mark as hydrogen.
         */
        private int atomCountExclH = 0;

        /**
         * Walks the slots of the current model in index order, skipping empty slots and, unless
         * includeH is set, template hydrogens. findNext advances a look-ahead pair (nextAtom,
         * nextResidue), which next() then copies into the current pair. Because no constructor
         * searches for the first atom, reset must be called before reading; until then hasNext is
         * false.
         */
        public class AtomIterator implements MoleculeIterators.AtomIteratorInterface
        {
            protected int currentAtom = -1;
            protected int nextAtom = -1;
            protected int currentResidue = -1;
            protected int nextResidue = -1;
            protected char currentICode = (char)0;
            protected char nextICode = (char)0;
            /**
             * False until reset; end() reports true whenever the last search found nothing.
             */
            protected boolean has = false;;
            protected boolean lastResidue  = false;
            protected boolean includeH = false;
            protected int fromResidue = -1;
            protected int toResidue = -1;
            protected char fromICode = ' ';
            protected char toIcode = ' ';

            public AtomIterator()
            {
                fromResidue = 0;
                // Covers every residue; for a chain with no residues toResidue is -1.
                toResidue = residues.length-1;
                currentResidue = 0;
            }

            public AtomIterator( boolean includeH )
            {
                this.includeH = includeH;
                fromResidue = 0;
                toResidue = residues.length-1;
                currentResidue = 0;
            }

            /**
             * Turns residue numbers into residue indices through findResidue, which gives 0 for a
             * number that is not present.
             */
            public AtomIterator( int fromResidue, int toResidue )
            {
                this.fromResidue = findResidue( fromResidue );
                this.toResidue = findResidue( toResidue );
                currentResidue = this.fromResidue;
                // Places the look-ahead one slot before the first atom of the start residue.
                if( currentResidue < residues.length ) nextAtom = residueOffset[currentResidue]-1;
            }

            /**
             * A blank insertion code is matched by residue number alone; any other code must match
             * together with the number.
             */
            public AtomIterator( int fromResidue, char fromICode, int toResidue, char toICode )
            {
                this.fromICode = fromICode;
                this.toIcode = toICode;
                this.fromResidue = fromICode == ' ' ? findResidue( fromResidue ) : findResidue( fromResidue, fromICode );
                this.toResidue = toICode == ' ' ? findResidue( toResidue ) : findResidue( toResidue, toICode );
                currentResidue = this.fromResidue;
                if( currentResidue < residues.length ) nextAtom = residueOffset[currentResidue]-1;
            }

            public void setIncludeHydrogens( boolean includeH )
            {
                this.includeH = includeH;
            }

            public int getModelCount()
            {
                // Reads the outer MacroMolecule's modelCount, the count for the whole structure
                // and not just for this chain.
                return modelCount;
            }

            /**
             * Model serials index the models array directly, and slot 0 is never filled. reset
             * forces model 1, so this must be called after reset to take effect.
             */
            public void setModel( int modelSerialNumber )
            {
                currentModelSerial = modelSerialNumber;
            }

            /**
             * Forces model 1, moves the look-ahead to one slot before the first atom of
             * fromResidue, searches once, and copies the result into the current position. E.g. if
             * that residue starts at slot 10 and slot 10 is empty, the search starts at 9, rejects
             * 10 and stops at 11.
             */
            public void reset()
            {
                currentModelSerial = 1;
                currentResidue = nextResidue = fromResidue;
                currentICode = nextICode = fromICode;
                currentAtom = residueOffset[currentResidue]-1;
                nextAtom = residueOffset[currentResidue]-1;
                lastResidue = false;
                has = findNext();
                currentAtom = nextAtom;
                currentResidue = nextResidue;
            }

            public boolean end()
            {
                // True when the last search failed or the position has reached the slot count.
                return currentAtom == models[currentModelSerial].xCoords.length || !has;
            }

            public boolean hasNext()
            {
                return !end();
            }

            public int current()
            {
                return currentAtom;
            }

            public int getCurrentAtomId()
            {
                return currentAtom;
            }

            /**
             * Based on atoms read from the file for the whole chain; the residue range and the
             * model do not change it.
             */
            public int getCount()
            {
                return includeH ? definedAtomCount : atomCountExclH;
            }

            public int getMaxIndex()
            {
                return models[currentModelSerial].xCoords.length;
            }

            /**
             * Moves to the next accepted slot and returns its index. When nothing is left, the
             * index returned is the last slot examined and hasNext turns false.
             */
            public int next()
            {
                has = findNext();
                currentAtom = nextAtom;
                currentResidue = nextResidue;
                return currentAtom;
            }

            /**
             * Tests one slot at a time starting after currentAtom. inc runs after each test, so
             * nextAtom stops on the slot that passed, and nextResidue moves forward whenever the
             * scan crosses a residue start.
             */
            private boolean findNext()
            {
                nextAtom = currentAtom;
                boolean found = false;
                while( nextAtom+1 != models[currentModelSerial].xCoords.length && !found  ) {
                    found = goodAtom( nextAtom+1 );
                    inc();
                }
                return found;
            }

            /**
             * Tests slot ai, one past nextAtom, so ai's residue is nextResidue or the next one
             * when ai starts it; e.g. offsets [0,5,9] with nextResidue 0 and ai 5 give ri 1. Slots
             * beyond toResidue are rejected but still scanned up to the end of the array.
             */
            private boolean goodAtom( int ai )
            {
                if( models[currentModelSerial].xCoords[ai] == Float.POSITIVE_INFINITY ) return false;

                int ri = nextResidue+1 < residueOffset.length && residueOffset[nextResidue+1] <= ai ? nextResidue+1 : nextResidue;

                if( ri > toResidue ) return false;

                boolean isH = PDBResidues.isHydrogen(residues[ri], ai-residueOffset[ri]);
                return includeH || !isH;
            }

            private void inc()
            {
                nextAtom++;
                if( nextResidue+1 < residueOffset.length && residueOffset[nextResidue+1] <= nextAtom ) nextResidue++;
            }

            public int getSeqNo()
            {
                return seqNo[currentResidue];
            }

            public int getResidueType()
            {
                return residues[currentResidue];
            }

            /**
             * The atom's place within its residue is currentAtom minus
             * residueOffset[currentResidue].
             */
            public String getResidueAtomLabel()
            {
                return PDBResidues.getResidueAtomLabel(
                    currentAtom-residueOffset[currentResidue], seqNo[currentResidue], iCode[currentResidue], residues[currentResidue] );
            }

            public boolean sameResidue(int atomId1, int atomId2)
            {
                return findResidueOfAtom(atomId1) == findResidueOfAtom(atomId2);
            }

            public int getSecondaryStructureType()
            {
                return 0;
            }

            public char getICode()
            {
                return iCode[currentResidue];
            }

            public int getAtomType()
            {
                return PDBResidues.getResidueAtomType( residues[currentResidue], currentAtom-residueOffset[currentResidue] );
            }

            public int getNeighborCount()
            {
                return -1;
            }

            public float getPartialAtomCharge()
            {
                // Uses the per-atom charge when at least one of the atom's template hydrogens has
                // coordinates in the current model, and PDBResidues' cumulated charge otherwise.
                return hasHydrogens() ? PDBResidues.getPartialAtomCharge( residues[currentResidue], currentAtom-residueOffset[currentResidue] ) : PDBResidues.getCummulatedPartialAtomCharge( residues[currentResidue], currentAtom-residueOffset[currentResidue] );
            }

            /**
             * False whenever hydrogens are excluded. Otherwise it is true as soon as one hydrogen
             * slot that the template assigns to this atom has an x coordinate.
             */
            private boolean hasHydrogens()
            {
                if( !includeH ) return false;
                int ri = residues[currentResidue];
                int ai = currentAtom-residueOffset[currentResidue];
                for (int i = 0; i < PDBResidues.getHydrogenCountOfAtom( ri, ai ); i++) {
                    int hi = PDBResidues.getHydrogenIndex(ri,ai,i);
                    if( models[currentModelSerial].xCoords[residueOffset[currentResidue]+hi] != Float.POSITIVE_INFINITY ) return true;
                }
                return false;
            }

            /**
             * xyz must have room for three values, written as x, y, z.
             */
            public void getCoords(float [] xyz)
            {
                xyz[0] = models[currentModelSerial].xCoords[currentAtom];
                xyz[1] = models[currentModelSerial].yCoords[currentAtom];
                xyz[2] = models[currentModelSerial].zCoords[currentAtom];
            }

            public float getX()
            {
                return models[currentModelSerial].xCoords[currentAtom];
            }

            public float getY()
            {
                return models[currentModelSerial].yCoords[currentAtom];
            }

            public float getZ()
            {
                return models[currentModelSerial].zCoords[currentAtom];
            }

            protected void dump()
            {
                System.out.println("--> Polymer.AtomIterator.dump");
                System.out.println("    currentAtom = " + currentAtom);
                System.out.println("    nextAtom = " + nextAtom);
                System.out.println("    currentResidue = " + currentResidue);
                System.out.println("    nextResidue = " + nextResidue);
                System.out.println("    fromResidue = " + fromResidue);
                System.out.println("    toResidue = " + toResidue);
                System.out.println("<-- Polymer.AtomIterator.dump");
            }
        }

        /**
         * First emits the bonds inside each residue from fromResidue to toResidue, taken from the
         * residue template through an inner MoleculeBondIterator whose indices are shifted by
         * residueOffset. It then sets polymerBond and emits one link for each pair of consecutive
         * residues.
         */
        public class BondIterator implements MoleculeIterators.BondIteratorInterface
        {
            protected MoleculeIterators.MoleculeBondIterator bit = null;
            /**
             * False while template bonds of currentResidue are emitted; true once the residues are
             * done and the link between currentResidue and currentResidue+1 is emitted.
             */
            protected boolean polymerBond = false;
            protected int fromResidue = -1;
            protected int toResidue = -1;
            protected int currentResidue = 0;
            private boolean includeH = false;

            public BondIterator()
            {
                includeH = false;
                bit = (new MoleculeIterators()).getMoleculeBondIterator();
                fromResidue = 0;
                toResidue = residues.length-1;
                init();
            }

            public BondIterator(boolean includeH)
            {
                this.includeH = includeH;
                bit = (new MoleculeIterators()).getMoleculeBondIterator();
                bit.setIncludeH( this.includeH );
                fromResidue = 0;
                toResidue = residues.length-1;
                init();
            }

             public int getModelCount()
             {
                 return modelCount;
             }

             public void setModel( int modelSerialNumber )
             {
                 currentModelSerial = modelSerialNumber;
             }

            /**
             * Starts again at fromResidue and calls next while the inner iterator is at its end,
             * which skips residues whose templates give no bond.
             */
            public void reset()
            {
                init();
                bit.reset();
                polymerBond = false;
                while( bit.end() && this.hasNext() ) next();
            }

            /**
             * Always true in the template phase; in the link phase, true while another residue
             * follows currentResidue within toResidue.
             */
            public boolean hasNext()
            {
                return !polymerBond || currentResidue+1 <= toResidue;
            }

            public void next()
            {
                // Link phase: steps to the next residue pair and skips pairs that have a numbering
                // gap, an empty endpoint, or endpoints more than 2 apart on any axis. E.g. seqNo
                // 10 followed by 12 is skipped, because 10+1 < 12.
                if( polymerBond ) {
                    currentResidue++;
                    while( currentResidue+1 <= toResidue &&
                       ( seqNo[currentResidue]+1 < seqNo[currentResidue+1] ||
                         getX(1) == Float.POSITIVE_INFINITY || getX(2) == Float.POSITIVE_INFINITY || peptideBondTooLong() ) ) {
                        currentResidue++;
                    }
                    return;
                }
                // Template phase: returns as soon as the inner iterator, while it still has a next
                // bond, sits on a bond whose two endpoints have coordinates; otherwise control
                // falls through to the next residue.
                if( bit.hasNext() ) {
                    bit.next();
                    while( bit.hasNext() ) {
                        if( getX(1) != Float.POSITIVE_INFINITY && getX(2) != Float.POSITIVE_INFINITY ) return;
                        bit.next();
                    }
                }
                // After the last residue the iterator switches to links starting at residue 0,
                // skipping gaps and empty endpoints but not long links. Otherwise it loads the
                // next residue's template and rewinds the inner iterator.
                if( ++currentResidue > toResidue ) {
                    polymerBond = true;
                    currentResidue = 0;
                    while( currentResidue+1 <= toResidue &&
                       ( seqNo[currentResidue]+1 < seqNo[currentResidue+1] ||
                         getX(1) == Float.POSITIVE_INFINITY || getX(2) == Float.POSITIVE_INFINITY ) ) {
                        currentResidue++;
                    }
                } else {
                    bit.setMolecule( PDBResidues.getResidue( residues[currentResidue] ), includeH );
                    bit.reset();
                }
            }

            /**
             * Loads the template of fromResidue into the inner iterator; reset then rewinds it.
             */
            private void init()
            {
                currentResidue = fromResidue;
                polymerBond = false;
                bit.setMolecule( PDBResidues.getResidue( residues[currentResidue] ), includeH );
            }

            public int getBondType()
            {
                // Every link between residues is reported as type 1.
                return polymerBond ? 1 : bit.getBondType();
            }

            public int getResidueType(int whichAtom)
            {
                // In the link phase whichAtom 1 means residue currentResidue and 2 means the
                // residue after it.
                return polymerBond ? residues[currentResidue+whichAtom-1] : residues[currentResidue];
            }

            public boolean sameResidue(int alphaCarbonAtomId, int whichAtom)
            {
                return findResidueOfAtom(alphaCarbonAtomId) ==
                            (polymerBond ? currentResidue + whichAtom-1 : currentResidue);
            }

            public int getSecondaryStructureType(int whichAtom)
            {
                return 0;
            }

            public int getCount()
            {
                // Without hydrogens, atomCount - atomCountExclH is subtracted from bondCount; e.g.
                // 100 bonds, 90 slots and 50 heavy atoms read give 60.
                return includeH ? bondCount : bondCount-(atomCount-atomCountExclH);
            }

            /**
             * whichAtom 0 has no index here (-1). In the link phase the index comes from
             * PDBResidues.getPolymerAtomIndex for the residue on that side, e.g. whichAtom 2 uses
             * the offset of residue currentResidue+1.
             */
            public int getAtomIndex(int whichAtom)
            {
                if (whichAtom == 0) return -1;

                return polymerBond ? residueOffset[currentResidue+whichAtom-1]+
                    PDBResidues.getPolymerAtomIndex(residues[currentResidue+whichAtom-1], whichAtom) :
                    residueOffset[currentResidue] + bit.getAtomIndex(whichAtom);

            }

            public int getAtomType(int whichAtom)
            {
                return polymerBond ? PDBResidues.getPolymerAtomType(residues[currentResidue+whichAtom-1],whichAtom) : bit.getAtomType(whichAtom);
            }

            public float getX(int whichAtom)
            {
                return getCoord( models[currentModelSerial].xCoords, whichAtom );
            }

            public float getY(int whichAtom)
            {
                return getCoord( models[currentModelSerial].yCoords, whichAtom );
            }

            public float getZ(int whichAtom)
            {
                return getCoord( models[currentModelSerial].zCoords, whichAtom );
            }

            /**
             * whichAtom 0 reads a neighbour atom: the template neighbour from the inner iterator,
             * or PDBResidues' polymer neighbour in currentResidue during the link phase.
             */
            private float getCoord( float [] coords, int whichAtom )
            {
                if (whichAtom == 0) {
                    return polymerBond ? coords[residueOffset[currentResidue]+
                        PDBResidues.getPolymerAtomNeighborIndex(residues[currentResidue])] :
                        coords[residueOffset[currentResidue]+bit.getNeighborIndex()];
                }
                return polymerBond ? coords[residueOffset[currentResidue+whichAtom-1]+
                    PDBResidues.getPolymerAtomIndex(residues[currentResidue+whichAtom-1], whichAtom)] :
                    coords[residueOffset[currentResidue]+bit.getAtomIndex(whichAtom)];
            }

            /**
             * A per-axis test, not a true distance: any axis differing by more than 2 rejects the
             * link, while dx, dy and dz of 1.9 each, about 3.3 apart, still pass.
             */
            private boolean peptideBondTooLong()
            {
                if( Math.abs( getX(1) - getX(2) ) > 2 ) return true;
                if( Math.abs( getY(1) - getY(2) ) > 2 ) return true;
                if( Math.abs( getZ(1) - getZ(2) ) > 2 ) return true;
                return false;
            }
        }

        /**
         * Random access by atom index. findAtom finds the residue by binary search and keeps its
         * type and offset in fields; when the index maps to no residue, those fields keep their
         * previous values.
         */
        public class AtomProperty implements MoleculeIterators.AtomPropertyInterface
        {
            protected int residueIndex;
            private int residueType;
            private int atomIndexInResidue;

            protected void findAtom(int atomIndex)
            {
                residueIndex = findResidueOfAtom(atomIndex);
                if (residueIndex != -1) {
                    residueType = residues[residueIndex];
                    atomIndexInResidue = atomIndex-residueOffset[residueIndex];
                }
            }

            /**
             * The data comes from the enclosing chain, so the argument is not used.
             */
            public void setMolecule(Object mol) {}

            public int getType(int atomIndex)
            {
                findAtom(atomIndex);
                return PDBResidues.getResidueAtomType(residueType, atomIndexInResidue);
            }

            public java.lang.String getLabel(int atomIndex)
            {
                findAtom(atomIndex);
                return PDBResidues.getResidueAtomLabel(atomIndexInResidue, seqNo[residueIndex], iCode[residueIndex], residueType );
            }

            public float getCharge(int atomIndex)
            {
                findAtom(atomIndex);
                return 0f;
            }

            public float getBFactor(int atomIndex)
            {
                // Reads the current model directly without findAtom, so any index up to the slot
                // count works, including empty slots.
                return models[currentModelSerial].bFactor[atomIndex];
            }

            public float getPartialAtomCharge(int atomIndex) throws Exception
            {
                findAtom(atomIndex);
                return PDBResidues.getPartialAtomCharge(residueType, atomIndexInResidue);
            }

            public int getResidueTypeId(int atomIndex)
            {
                findAtom(atomIndex);
                return residueType;
            }

            public int getSecondaryStructureType(int atomIndex)
            {
                return 0;
            }

            public float getX(int atomIndex)
            {
                return models[currentModelSerial].xCoords[atomIndex];
            }

            public float getY(int atomIndex)
            {
                return models[currentModelSerial].yCoords[atomIndex];
            }

            public float getZ(int atomIndex)
            {
                return models[currentModelSerial].zCoords[atomIndex];
            }
        }

        /**
         * models has modelCount+1 slots so that serials index it directly. Only model 1 is
         * allocated here, and addModelAtom creates later models on their first atom. The atomCount
         * argument sizes the slots, while the atomCount field starts at 0 and grows per residue.
         */
        public Polymer( String chainId, int modelCount, int residueCount, int atomCount )
        {
            super("Chain " + chainId);
            this.chainId = chainId;
            residues = new int[residueCount];
            seqNo = new int[residueCount];
            residueOffset = new int[residueCount];
            iCode = new char[residueCount];
            models = new Model[modelCount+1];
            models[1] = new Model( atomCount, 1 );
            currentResidueIndex = -1;
            currentSequenceIndex = 0;
            serials = new int[atomCount];
        }

        /**
         * Allocates the SEQRES array. If no range was set (seqBegin 0), it stores a default range
         * 1..residueCount-1 and rewinds the sequence cursor, so the first addSequenceResidue
         * writes index 0; later calls only reallocate.
         */
        public void setSequenceResidueCount( int residueCount )
        {
            sequence = new int[residueCount];
            if( seqBegin == 0 ) {
                seqBegin = 1;
                seqEnd = residueCount-1;
                currentSequenceIndex = -1;
            }
        }

        /**
         * Rewinds the sequence cursor so that the following addSequenceResidue calls fill from
         * index 0.
         */
        public void addSeqRange( int seqBegin, int seqEnd )
        {
            this.seqBegin = seqBegin;
            this.seqEnd = seqEnd;
            currentSequenceIndex = -1;
        }

        public void addSequenceResidue( int residueTypeId )
        {
            // Pre-increments, so the cursor must be at one before the slot to fill, and sequence
            // must already be allocated.
            sequence[++currentSequenceIndex] = residueTypeId;
        }

        /**
         * Reserves a residue for a modified residue whose atoms are stored in a HeteroComponent.
         * Its slots are counted and its offset follows the previous residue, but no coordinates
         * are written, so the iterators find its slots empty. It reads residue
         * currentResidueIndex-1, so a residue must already exist, and its insertion code stays 0.
         */
        public void addModRes( int residueTypeId, int residueAtomCount, int resSeqNo )
        {
            residues[++currentResidueIndex] = residueTypeId;
            currentResidueType = residueTypeId;

            seqNo[currentResidueIndex] = resSeqNo;
            currentSeqNo = resSeqNo;

            residueOffset[currentResidueIndex] = residueOffset[currentResidueIndex-1]+PDBResidues.getResidueAtomCount(residues[currentResidueIndex-1]);

            atomCount += PDBResidues.getResidueAtomCount(residueTypeId);
            // The one extra bond per residue matches the single link per residue pair that
            // BondIterator adds in its link phase.
            bondCount += PDBResidues.getResidue(residueTypeId).getBondCount()+1;
        }

        /**
         * Atoms must arrive grouped by residue. A change of residue number, insertion code or type
         * opens the next residue, whose offset is the previous offset plus the previous template's
         * atom count. E.g. a 12-slot residue at offset 0 puts the next one at 12, and that
         * residue's template atom 2 at slot 14.
         */
        public void addAtom( int serial, int residueTypeId, int residueAtomIndex, String name, int resSeqNo, char iCode, float x, float y, float z, float bFactor )
            throws BadMoleculeException
        {
            // An atom whose name is not in the residue template (index -1) is dropped.
            if( residueAtomIndex == -1 ) return;
            // The first atom always opens residue 0, because currentResidueType starts at -1. No
            // more residues may open than residueCount given at construction.
            if( currentSeqNo != resSeqNo || currentICode != iCode || currentResidueType != residueTypeId ) {
                currentResidueIndex++;
                residues[currentResidueIndex] = residueTypeId;
                currentResidueType = residueTypeId;

                seqNo[currentResidueIndex] = resSeqNo;
                currentSeqNo = resSeqNo;

                this.iCode[currentResidueIndex] = iCode;
                currentICode = iCode;

                residueOffset[currentResidueIndex] = currentResidueIndex == 0 ? 0 :
                    residueOffset[currentResidueIndex-1]+PDBResidues.getResidueAtomCount(residues[currentResidueIndex-1]);

                atomCount += PDBResidues.getResidueAtomCount(residueTypeId);
                bondCount += PDBResidues.getResidue(residueTypeId).getBondCount()+1;
            }

            // Coordinates are written to model 1 only; later models go through addModelAtom.
            serials[residueOffset[currentResidueIndex]+residueAtomIndex] = serial;
            models[1].xCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = x;
            models[1].yCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = y;
            models[1].zCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = z;
            models[1].bFactor[residueOffset[currentResidueIndex]+residueAtomIndex] = bFactor;
            definedAtomCount++;
            // Hydrogen status comes from the residue template, not from the element column.
            atomCountExclH += PDBResidues.isHydrogen(residueTypeId, residueAtomIndex) ? 0 : 1;
        }

        /**
         * Writes one atom of a later model into the layout built for model 1, so residues are
         * matched by their order of appearance. The residue index advances on the same key change
         * as in addAtom and is reset to 0 when the model's arrays are first created; residue
         * types, offsets and counts are not touched.
         */
        public void addModelAtom( int modelSerial, int residueTypeId, int residueAtomIndex, String name, int resSeqNo, char iCode, float x, float y, float z, float bFactor )
            throws BadMoleculeException
        {
            if( residueAtomIndex == -1 ) return;
            if( currentSeqNo != resSeqNo || currentICode != iCode || currentResidueType != residueTypeId ) {
                currentResidueIndex++;
                currentResidueType = residueTypeId;
                currentSeqNo = resSeqNo;
                currentICode = iCode;
            }
            if( models[modelSerial] == null ) {
                currentResidueIndex = 0;
                models[modelSerial] = new Model( models[1].xCoords.length, modelSerial );
            }

            models[modelSerial].xCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = x;
            models[modelSerial].yCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = y;
            models[modelSerial].zCoords[residueOffset[currentResidueIndex]+residueAtomIndex] = z;
            models[modelSerial].bFactor[residueOffset[currentResidueIndex]+residueAtomIndex] = bFactor;
        }

        /**
         * Returns the template index, among the first getResidueHeavyAtomCount atoms of the
         * current residue, of the slot nearest to (x, y, z) in the current model, with empty slots
         * treated as infinitely far. E.g. if slot 0 is empty and slot 2 is nearest the result is
         * 2; with every slot empty it is 0.
         */
        private int findParentAtom( float x, float y, float z )
        {
            int n = PDBResidues.getResidueHeavyAtomCount( currentResidueType );
            int o = residueOffset[currentResidueIndex];
            float d = calcEucl2( models[currentModelSerial].xCoords[o], models[currentModelSerial].yCoords[o], models[currentModelSerial].zCoords[o], x, y, z );
            int ri = 0;
            for (int i = 1; i < n; i++) {
                o++;
                float td = calcEucl2( models[currentModelSerial].xCoords[o], models[currentModelSerial].yCoords[o], models[currentModelSerial].zCoords[o], x, y, z );
                if( td < d ) {
                    ri = i;
                    d = td;
                }
            }
            return ri;
        }

        /**
         * Squared distance is enough for comparisons and avoids a square root; only the first
         * point is checked for the empty-slot marker.
         */
        private float calcEucl2(float x1, float y1, float z1, float x2, float y2, float z2)
        {
            if( x1 == Float.POSITIVE_INFINITY ) return Float.POSITIVE_INFINITY;
            return (x2-x1)*(x2-x1)+(y2-y1)*(y2-y1)+(z2-z1)*(z2-z1);
        }

        public boolean hasChain( String chainId )
        {
            // Exact string match against this chain's own id.
            return this.chainId.equals(chainId);
        }

        public int getSequenceResidueCount()
        {
            return sequence == null ? 0 : sequence.length;
        }

        public int getResidueCount()
        {
            return residues == null ? 0 : residues.length;
        }

        public String getAtomLabel(int atomIndex)
        {
            // An empty residue table gives -1 here, and the label is then null.
            int res = findResidueOfAtom(atomIndex);
            if (res == -1) return null;

            int ai = atomIndex-residueOffset[res];
            return PDBResidues.getResidueAtomLabel(ai, seqNo[res], iCode[res], residues[res]);
        }

        public float getX(int index)
        {
            return models[currentModelSerial].xCoords[index];
        }

        public float getY(int index)
        {
            return models[currentModelSerial].yCoords[index];
        }

        public float getZ(int index)
        {
            return models[currentModelSerial].zCoords[index];
        }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens)
        {
            return new AtomIterator(enumerateHydrogens);
        }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator( int fromResidue, int toResidue )
        {
            return new AtomIterator( fromResidue, toResidue );
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens)
        {
            return new BondIterator(enumerateHydrogens);
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty()
        {
            return new AtomProperty();
        }

        /**
         * A binary search leaves l at the last offset below atomIndex and h at the first offset at
         * or above it; boundary checks then pick the residue whose range holds atomIndex. The
         * result is -1 only for an empty array. E.g. offsets [0,5,9] and atomIndex 7 end with i 2
         * (offset 9), and the second check sees 5 < 7 < 9 and returns 1; atomIndex 12 returns 2.
         */
        private int findResidueOfAtom(int atomIndex)
        {
            int l = -1, h = residueOffset.length, i = h;
            while (l+1 != h) {
                i = (l+h) / 2;
                if (residueOffset[i] < atomIndex) {
                    l = i;
                } else {
                    h = i;
                }
            }
            if (i >= residueOffset.length) {
                return -1;
            }
            if (residueOffset[i] == atomIndex) return i;
            if (i > 0 && residueOffset[i-1] < atomIndex && atomIndex < residueOffset[i]) {
                return i-1;
            }
            if (i+1 < residueOffset.length && residueOffset[i] < atomIndex  && atomIndex < residueOffset[i+1]) {
                return i;
            }
            return i+1 == residueOffset.length ? i : i+1;
        }

        /**
         * First residue with that number, ignoring insertion codes; it returns 0 when none
         * matches, the same value as a match on the first residue.
         */
        int findResidue( int seqResNo ) {
            for (int i = 0; i < residues.length; i++) {
                if( seqNo[i] == seqResNo ) return i;
            }
            return 0;
        }

        /**
         * Matches both the number and the insertion code, again returning 0 when nothing matches.
         */
        int findResidue( int seqResNo, char toICode ) {
            for (int i = 0; i < residues.length; i++) {
                if( iCode[i] == toICode && seqNo[i] == seqResNo ) return i;
            }
            return 0;
        }

        void dump() {
            System.out.print("Polymer:: chainId: " + chainId +
                " modelSerialNumber: " + currentModelSerial +
                " atomCount: " + atomCount +
                " sequence: ");
            for (int i = 0; sequence != null && i < sequence.length; i++) {
                System.out.print(PDBResidues.getResidueName(sequence[i]) + " ");
            }
            System.out.println();
            for (int i = 0; i < seqNo.length; i++) {
                System.out.println(PDBResidues.getResidueName(residues[i]) + ", " + seqNo[i] + ", " + residueOffset[i]);
            }
            for (int i = 0; i < models[currentModelSerial].xCoords.length; i++) {
                System.out.println(models[currentModelSerial].xCoords[i]);
            }
            super.dump();
            System.out.println();
        }

    }

    /**
     * Adds helix, sheet and turn ranges, kept in three Vectors, on top of a chain. Its iterators
     * and AtomProperty report which range a residue falls in. They check sheets first, then turns,
     * then helices, so a residue in overlapping ranges gets the first kind found.
     */
    public class Protein extends Polymer
    {
        /**
         * Visits template atom 1 of each residue in the range, with no empty-slot filtering when
         * moving. getCount and getCaCoCount count the visited atoms that have coordinates and
         * cache the first non-zero result.
         */
        public class CAlphaAtomIterator extends AtomIterator
        {
            private int caCount;
            private int cacoCount;

            public CAlphaAtomIterator()
            {
                super();
            }

            public CAlphaAtomIterator(int fromResidue, char fromICode, int toResidue, char toICode)
            {
                super(fromResidue, fromICode, toResidue, toICode);
            }

            /**
             * Walks the whole range itself, so calling it leaves this iterator at the end; call it
             * before walking, or reset afterwards. A result of 0 is recomputed on every call.
             */
            public int getCount()
            {
                if (caCount != 0) return caCount;

                reset();
                while (this.hasNext()) {
                    if (getX() != Float.POSITIVE_INFINITY) caCount++;
                    next();
                }
                return caCount;
            }

            public int getCaCoCount()
            {
                if (cacoCount != 0) return cacoCount;

                reset();
                while (this.hasNext()) {
                    if (getX() != Float.POSITIVE_INFINITY && getCarbonylOxygen() != -1) cacoCount++;
                    next();
                }
                return cacoCount;
            }

            /**
             * Does not search like the parent: it goes straight to template atom 1 of fromResidue,
             * and hasNext then depends only on lastResidue.
             */
            public void reset()
            {
                currentResidue = fromResidue;
                currentAtom = residueOffset[currentResidue]+1;
                lastResidue = false;
            }

            public boolean hasNext()
            {
                return !lastResidue;
            }

            public int current()
            {
                return currentAtom;
            }

            /**
             * Called at toResidue, it sets lastResidue and returns -1; otherwise it moves to
             * template atom 1 of the next residue. A loop of while(hasNext()) { ...; next(); }
             * over residue indices 3..5 therefore visits 3, 4 and 5.
             */
            public int next()
            {
                if (lastResidue || currentResidue == toResidue) {
                    lastResidue = true;
                    return -1;
                }
                return currentAtom = residueOffset[++currentResidue]+1;
            }

            /**
             * Checks template atom 3 of the current residue in model 1, whatever model is
             * selected, and gives -1 when that slot is empty; the two methods below do the same
             * for template atoms 2 and 0.
             */
            public int getCarbonylOxygen()
            {
                return models[1].xCoords[residueOffset[currentResidue]+3] != Float.POSITIVE_INFINITY ? residueOffset[currentResidue]+3 : -1;
            }

            public int getNitrogen()
            {
                return models[1].xCoords[residueOffset[currentResidue]+2] != Float.POSITIVE_INFINITY ? residueOffset[currentResidue]+2 : -1;
            }

            public int getCarbon()
            {
                return models[1].xCoords[residueOffset[currentResidue]] != Float.POSITIVE_INFINITY ? residueOffset[currentResidue] : -1;
            }

            protected void dump()
            {
                System.out.println("--> Protein::CAlphaAtomIterator.dump");
                super.dump();
                System.out.println("    fromICode = " + fromICode);
                System.out.println("    toIcode = " + toIcode);
                System.out.println("<-- Protein::CAlphaAtomIterator.dump");
            }
        }

        public class AtomIterator extends Polymer.AtomIterator
        {
            public static final int SECONDARY_TURN     = 1;
            public static final int SECONDARY_HELIX    = 2;
            public static final int SECONDARY_SHEET    = 3;

            public AtomIterator()
            {
                super();
            }

            public AtomIterator(boolean includeH)
            {
                super(includeH);
            }

            public AtomIterator(int fromResidue, char fromICode, int toResidue, char toICode)
            {
                super(fromResidue, fromICode, toResidue, toICode);
            }

            /**
             * Gives 0 when the current residue lies in no range.
             */
            public int getSecondaryStructureType()
            {
                if( findSecondaryStructureType(sheets, seqNo[currentResidue], iCode[currentResidue] ) ) return SECONDARY_SHEET;
                if( findSecondaryStructureType(turns,  seqNo[currentResidue], iCode[currentResidue] ) ) return SECONDARY_TURN;
                if( findSecondaryStructureType(helixes,seqNo[currentResidue], iCode[currentResidue] ) ) return SECONDARY_HELIX;
                return 0;
            }
        }

        /**
         * Linear scan of one range list, comparing by residue number and insertion code through
         * containsResidue.
         */
        private boolean findSecondaryStructureType( Vector structure, int seqNo, char iCode )
        {
            for (int si = 0; si < structure.size(); si++) {
                SecondaryStructure s = (SecondaryStructure)structure.elementAt(si);
                if( s.containsResidue( seqNo, iCode ) ) return true;
            }
            return false;
        }

        public class BondIterator extends Polymer.BondIterator
        {
            public BondIterator()
            {
                super();
            }

            public BondIterator(boolean includeH)
            {
                super(includeH);
            }

            public int getSecondaryStructureType(int whichAtom)
            {
                if( findSecondaryStructureType( sheets, whichAtom ) ) return AtomIterator.SECONDARY_SHEET;
                if( findSecondaryStructureType( turns, whichAtom ) ) return AtomIterator.SECONDARY_TURN;
                if( findSecondaryStructureType( helixes, whichAtom ) ) return AtomIterator.SECONDARY_HELIX;
                return 0;
            }

            /**
             * In the link phase whichAtom picks the residue on that side; in the template phase
             * both atoms belong to currentResidue.
             */
            private boolean findSecondaryStructureType( Vector structure, int whichAtom )
            {
                for (int si = 0; si < structure.size(); si++) {
                    SecondaryStructure s = (SecondaryStructure)structure.elementAt(si);
                    int ri = currentResidue + (polymerBond ? whichAtom-1 : 0);
                    if( s.containsResidue( seqNo[ri], iCode[ri] ) ) return true;
                }
                return false;
            }
        }

        public class AtomProperty extends Polymer.AtomProperty
        {
            public AtomProperty()
            {
                super();
            }

            /**
             * Looks up the residue of the atom first, then checks the same range lists in the same
             * order as the iterators.
             */
            public int getSecondaryStructureType(int atomIndex)
            {
                findAtom(atomIndex);
                if( findSecondaryStructureType(sheets, seqNo[residueIndex], iCode[residueIndex] ) ) return AtomIterator.SECONDARY_SHEET;
                if( findSecondaryStructureType(turns,  seqNo[residueIndex], iCode[residueIndex] ) ) return AtomIterator.SECONDARY_TURN;
                if( findSecondaryStructureType(helixes,seqNo[residueIndex], iCode[residueIndex] ) ) return AtomIterator.SECONDARY_HELIX;
                return 0;
            }
        }

        /**
         * A residue range given by start and end number and insertion code; the subclasses add
         * their own record fields.
         */
        public class SecondaryStructure
        {
            protected String id;
            protected String chainId;
            protected int initSeqNum;
            protected char initICode;
            protected int endSeqNum;
            protected char endICode;

            public SecondaryStructure() {}

            public SecondaryStructure(String id, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode)
            {
                this.id = id;
                this.chainId = chainId;
                this.initSeqNum = initSeqNum;
                this.initICode = initICode;
                this.endSeqNum = endSeqNum;
                this.endICode = endICode;
            }

            /**
             * findResidue turns the ends into residue indices, and an end that is not present
             * becomes index 0.
             */
            public CAlphaAtomIterator getCAlphaAtomIterator()
            {
                return new CAlphaAtomIterator( initSeqNum, initICode, endSeqNum, endICode );
            }

            /**
             * When the residue and both ends have blank insertion codes, only numbers are
             * compared; otherwise the code must also lie between the two end codes by char value.
             * E.g. 10..20 with blank codes holds (15, ' ') but not (15, 'B'); for 10A..20C, (15,
             * 'D') fails and so does (15, ' '), because ' ' sorts before 'A'.
             */
            public boolean containsResidue( int sequenceNumber, char iCode )
            {
                boolean seqIn = initSeqNum <= sequenceNumber && sequenceNumber <= endSeqNum;
                return iCode == ' ' && initICode == ' ' && endICode == ' ' ? seqIn : seqIn && initICode <= iCode && iCode <= endICode;
            }

            /**
             * End residue names are found through findResidue, which ignores insertion codes; e.g.
             * chain A from ALA 10 to GLY 20 with blank codes gives " (A) ALA10  GLY20 ".
             */
            public String getLabel()
            {
                return " (" + chainId + ") " + PDBResidues.getResidueName( residues[findResidue( initSeqNum )] ) + initSeqNum + initICode + " " +
                       PDBResidues.getResidueName( residues[findResidue( endSeqNum )] ) + endSeqNum + endICode;
            }
        }

        /**
         * helixClass packs handedness into its low bits and the helix kind as one flag in bits 4
         * to 10, e.g. RIGHT_HANDED | PI is 1 + 64 = 65.
         */
        public class Helix extends SecondaryStructure
        {
            public static final int RIGHT_HANDED   = 1;
            public static final int LEFT_HANDED    = 2;
            public static final int ALPHA          = 1 << 4;
            public static final int OMEGA          = 2 << 4;
            public static final int PI             = 4 << 4;
            public static final int GAMMA          = 8 << 4;
            public static final int H310           = 16 << 4;
            public static final int RIBBON27       = 32 << 4;
            public static final int POLYPROLINE    = 64 << 4;
            private int serNum;
            private int helixClass;
            private int length;

            public Helix() {
                super();
            }

            public Helix(int serNum, String helixId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int helixClass, int length)
            {
                super(helixId, chainId, initSeqNum, initICode, endSeqNum, endICode);
                this.serNum = serNum;
                this.helixClass = helixClass;
                this.length = length;
            }

            public String getLabel()
            {
                // The class text is placed on its own line above the range label.
                return getHelixClass() + "\n" + super.getLabel();
            }

            void dump()
            {
                System.out.println("HELIX serNum=" + serNum + " helixId=" + id + " chainId=" + chainId + " initSeqNum=" + initSeqNum +
                    " initICode=" + initICode + " endSeqNum=" + endSeqNum + " endICode=" + endICode + " helixClass=" + helixClass + " length=" + length );
            }

            /**
             * Only RIGHT_HANDED is tested for handedness, so any value without it, such as
             * RIBBON27 or POLYPROLINE as built by addHelix, reads as left-handed. The kind comes
             * from the masked flags, so 65 gives "Right-handed pi", and a value with no single
             * kind bit adds no kind word.
             */
            private String getHelixClass() {
                String hc = (helixClass & RIGHT_HANDED) != 0 ? "Right-handed " : "Left-handed ";
                switch(helixClass & 0xFFFF0) {
                    case ALPHA:
                        hc += "alpha";
                        break;
                    case OMEGA:
                        hc += "omega";
                        break;
                    case PI:
                        hc += "pi";
                        break;
                    case GAMMA:
                        hc += "gamma";
                        break;
                    case H310:
                        hc += "310";
                        break;
                    case RIBBON27:
                        hc += "ribbon 27";
                        break;
                    case POLYPROLINE:
                        hc += "polyproline";
                        break;
                }
                return hc;
            }
        }

        public class Sheet extends SecondaryStructure
        {
            public static final int FIRST          = 1;
            public static final int PARALLEL       = 2;
            public static final int ANTIPARALLEL   = 4;

            private int serNum;
            private int sense;
            private int numStrands;

            public Sheet() {
                super();
            }

            public Sheet(int serNum, String sheetId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int sense, int numStrands)
            {
                super(sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode);
                this.serNum = serNum;
                this.sense = sense;
                this.numStrands = numStrands;
            }

            /**
             * A sense of 0, which addSheet stores for an input it does not map, gives an empty
             * first line.
             */
            public String getLabel()
            {
                String l = "";
                switch(sense) {
                    case FIRST:
                        l += "First";
                        break;
                    case PARALLEL:
                        l += "Parallel";
                        break;
                    case ANTIPARALLEL:
                        l += "Anti-parallel";
                        break;
                }
                return l + "\n" + super.getLabel();
            }

            void dump()
            {
                System.out.println("SHEET serNum=" + serNum + " sheetId=" + id + " chainId=" + chainId + " initSeqNum=" + initSeqNum +
                    " initICode=" + initICode + " endSeqNum=" + endSeqNum + " endICode=" + endICode + " sense=" + sense + " numStrands=" + numStrands );
            }
        }

        public class Turn extends SecondaryStructure
        {
            private int seq;

            public Turn() {
                super();
            }

            public Turn(int seq, String turnId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode)
            {
                super(turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
                this.seq = seq;
            }

            void dump()
            {
                System.out.println("TURN serNum=" + seq + " sheetId=" + id + " chainId=" + chainId + " initSeqNum=" + initSeqNum +
                    " initICode=" + initICode + " endSeqNum=" + endSeqNum + " endICode=" + endICode );
            }
        }

        /**
         * Filled in record order by addHelix, addSheet and addTurn; read by the range iterators
         * below and by the secondary-structure lookups.
         */
        protected Vector helixes = new Vector();
        protected Vector sheets = new Vector();
        protected Vector turns = new Vector();

        /**
         * Index cursor over the live helix Vector; next() past the end throws from
         * Vector.elementAt.
         */
        public class HelixIterator
        {
            private int current = 0;

            public boolean hasNext()
            {
                return current < helixes.size();
            }

            public Helix next()
            {
                return (Helix)helixes.elementAt(current++);
            }
        }

        public class SheetIterator
        {
            private int current = 0;

            public boolean hasNext()
            {
                return current < sheets.size();
            }

            public Sheet next()
            {
                return (Sheet)sheets.elementAt(current++);
            }
        }

        public class TurnIterator
        {
            private int current = 0;

            public boolean hasNext()
            {
                return current < turns.size();
            }

            public Turn next()
            {
                return (Turn)turns.elementAt(current++);
            }
        }

        public Protein( String chainId, int modelCount, int residueCount, int atomCount )
        {
            super(chainId, modelCount, residueCount, atomCount);
        }

        /**
         * Turns the record's helix class 1 to 10 into flag combinations, e.g. 3 gives RIGHT_HANDED
         * | PI and 8 gives LEFT_HANDED | GAMMA. Classes 9 and 10 carry no handedness bit, and any
         * other value falls back to right-handed alpha.
         */
        public void addHelix( int serNum, String helixId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int helixClass, int length )
        {
            int hc;
            switch(helixClass) {
                case 1:
                    hc = Helix.RIGHT_HANDED | Helix.ALPHA;
                    break;
                case 2:
                    hc = Helix.RIGHT_HANDED | Helix.OMEGA;
                    break;
                case 3:
                    hc = Helix.RIGHT_HANDED | Helix.PI;
                    break;
                case 4:
                    hc = Helix.RIGHT_HANDED | Helix.GAMMA;
                    break;
                case 5:
                    hc = Helix.RIGHT_HANDED | Helix.H310;
                    break;
                case 6:
                    hc = Helix.LEFT_HANDED | Helix.ALPHA;
                    break;
                case 7:
                    hc = Helix.LEFT_HANDED | Helix.OMEGA;
                    break;
                case 8:
                    hc = Helix.LEFT_HANDED | Helix.GAMMA;
                    break;
                case 9:
                    hc = Helix.RIBBON27;
                    break;
                case 10:
                    hc = Helix.POLYPROLINE;
                    break;
                default:
                    hc = Helix.RIGHT_HANDED | Helix.ALPHA;
            }
            Helix h = new Helix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, hc, length);
            helixes.addElement( h );
        }

        /**
         * Sense -1, 0 and 1 map to ANTIPARALLEL, FIRST and PARALLEL; any other value stores 0.
         */
        public void addSheet( int serNum, String sheetId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int sense, int numStrands )
        {
            int ss = 0;
            switch(sense) {
                case -1:
                    ss = Sheet.ANTIPARALLEL;
                    break;
                case 0:
                    ss = Sheet.FIRST;
                    break;
                case 1:
                    ss = Sheet.PARALLEL;
                    break;
            }
            Sheet s = new Sheet( serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, ss, numStrands );
            sheets.addElement( s );
        }

        public void addTurn( int seq, String sheetId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode )
        {
            Turn t = new Turn( seq, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode );
            turns.addElement( t );
        }

        /**
         * The no-argument form excludes hydrogens, because includeH defaults to false.
         */
        public AtomIterator getAtomIterator()
        {
            return new AtomIterator();
        }

        public CAlphaAtomIterator getCAlphaAtomIterator()
        {
            return new CAlphaAtomIterator();
        }

        public BondIterator getBondIterator()
        {
            return new BondIterator();
        }

        /**
         * Overrides the chain version, so callers holding a Component get the iterator that
         * reports secondary structure.
         */
        public MoleculeIterators.AtomIteratorInterface getAtomIterator( boolean enumerateHydrogens )
        {
            return new AtomIterator( enumerateHydrogens );
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator( boolean enumerateHydrogens )
        {
            return new BondIterator( enumerateHydrogens );
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty()
        {
            return new AtomProperty();
        }

        public HelixIterator getHelixIterator()
        {
            return new HelixIterator();
        }

        public SheetIterator getSheetIterator()
        {
            return new SheetIterator();
        }

        public TurnIterator getTurnIterator()
        {
            return new TurnIterator();
        }

        void dump()
        {
            System.out.print("Protein:: ");
            super.dump();
            HelixIterator hit = getHelixIterator();
            while (hit.hasNext()) {
                Helix h = hit.next();
                h.dump();
            }
            SheetIterator shit = getSheetIterator();
            while (shit.hasNext()) {
                Sheet sh = shit.next();
                sh.dump();
            }
            TurnIterator tit = getTurnIterator();
            while (tit.hasNext()) {
                Turn sh = tit.next();
                sh.dump();
            }
        }
    }

    /**
     * Adds a list of backbone atoms, those whose template name or file name is "P", with
     * residueIndex giving the residue of each entry; residueIndex is filled only while model 1 is
     * current.
     */
    public class NucleicAcid extends Polymer
    {
        /**
         * Entry [model][k] holds the slot of the k-th backbone atom of that model, with room for
         * two per residue.
         */
        protected int [][] backBoneAtomIndex;
        protected int [] residueIndex;
        protected int backBoneAtomCount = 0;
        protected int currentBackBoneAtomIndex;
        protected int lastModelSerial = -1;

        /**
         * Walks the backbone list instead of every slot. Its position is currentBackBoneAtomIndex
         * of the enclosing NucleicAcid, so two iterators share one position, and resetting during
         * loading would move where addAtom writes.
         */
        public class BackboneAtomIterator extends Polymer.AtomIterator
        {
            boolean P = false;
            public static final int SECONDARY_NUCLEIC    = 4;

            public BackboneAtomIterator()
            {
                super();
            }

            public BackboneAtomIterator(int fromResidue, char fromICode, int toResidue, char toICode)
            {
                super( fromResidue, fromICode, toResidue, toICode );
            }

            public int getCount()
            {
                return backBoneAtomCount;
            }

            public void reset()
            {
                // The parent reset runs first, and its position is then replaced by the first
                // backbone entry of model 1.
                super.reset();
                currentModelSerial = 1;
                currentBackBoneAtomIndex = 0;
                currentResidue = residueIndex[currentBackBoneAtomIndex];
                currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
            }

            public boolean hasNext()
            {
                return currentBackBoneAtomIndex < backBoneAtomCount;
            }

            public int current()
            {
                return currentAtom;
            }

            /**
             * Returns -1 after the last entry, and hasNext then reports false.
             */
            public int next()
            {
                if( ++currentBackBoneAtomIndex == backBoneAtomCount ) return -1;
                currentResidue = residueIndex[currentBackBoneAtomIndex];
                return currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
            }

            /**
             * Looks up a named atom in the current residue's template: -1 when the template has no
             * such name, otherwise its slot, which may be empty.
             */
            public int getAtom( String name )
            {
                int atomOffset = PDBResidues.getResidueAtomIndex( residues[currentResidue], name );
                return atomOffset == -1 ? -1 : residueOffset[currentResidue]+atomOffset;
            }

            public int getSecondaryStructureType()
            {
                return SECONDARY_NUCLEIC;
            }
        }

        public NucleicAcid( String chainId, int modelCount, int residueCount, int atomCount )
        {
            super(chainId, modelCount, residueCount, atomCount);
            backBoneAtomIndex = new int[modelCount+1][residueCount*2];
            residueIndex = new int[residueCount*2];
        }

        /**
         * After the parent call, the atom is recorded as backbone when the template names that
         * index "P" or the file's atom name is "P". Since && binds tighter than ||, the file name
         * alone is enough even when the template name is null.
         */
        public void addAtom( int serial, int residueTypeId, int residueAtomIndex, String name, int resSeqNo, char iCode, float x, float y, float z,  float bFactor )
            throws BadMoleculeException
        {
            super.addAtom( serial, residueTypeId, residueAtomIndex, name, resSeqNo, iCode, x, y, z, bFactor );
            String atomName = PDBResidues.getResidueAtomName(residueTypeId, residueAtomIndex);
            // The backbone cursor restarts when the chain's model serial differs from the one last
            // seen.
            if( lastModelSerial != currentModelSerial ) currentBackBoneAtomIndex = 0;
            lastModelSerial = currentModelSerial;
            if (atomName != null && atomName.equals("P") || name.equals("P") ) {
                backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex] = residueOffset[currentResidueIndex]+residueAtomIndex;
                backBoneAtomCount++;
                if( currentModelSerial == 1 ) residueIndex[currentBackBoneAtomIndex] = currentResidueIndex;
                currentBackBoneAtomIndex++;
            }
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty()
        {
            return new AtomProperty();
        }

        public BackboneAtomIterator getBackboneAtomIterator()
        {
            return new BackboneAtomIterator();
        }

        public class AtomProperty extends Polymer.AtomProperty
        {
            public AtomProperty()
            {
                super();
            }

            public int getSecondaryStructureType(int atomIndex)
            {
                // Every atom of a nucleic acid chain reports the nucleic type, whatever its index.
                return BackboneAtomIterator.SECONDARY_NUCLEIC;
            }
        }

        void dump()
        {
            System.out.print("NucleicAcid:: ");
            super.dump();
        }
    }

    /**
     * Header fields start as empty strings, so the add methods can add to them without a null
     * check.
     */
    private String classification = new String();
    private String depDate = new String();
    private String idCode = new String();
    private String title = new String();
    private String source = new String();
    private String keywords = new String();
    private String expData = new String();
    private String author = new String();
    /**
     * Sizes every chain's models array and is returned by the chain iterators' getModelCount.
     */
    private int modelCount = 1;
    /**
     * Maps a chain id to its position in residueCountPerChain and atomCountPerChain; addPolymer
     * needs an entry for every chain id it is given.
     */
    private Hashtable chains = null;
    private int [] residueCountPerChain = null;
    private int [] atomCountPerChain = null;
    /**
     * Maps a hetero residue name to its position in atomCountPerHeteroGroup; addAtom throws for a
     * hetero name missing here.
     */
    private Hashtable heteroGroups = null;
    private int [] atomCountPerHeteroGroup = null;
    private Vector compounds = new Vector();
    /**
     * Holds every component in the order it was created; end() may move one Water to the end.
     */
    private Vector components = new Vector();
    private boolean waterDefined = false;
    private int molId = 0;
    private String name = null;
    private int currentModelSerialNumber = 1;
    /**
     * The three cursors are moved by the select helpers; selectPolymer checks currentComponent
     * first, so consecutive atoms of one chain skip the scan.
     */
    private Component currentComponent = null;
    private Polymer currentPolymer = null;
    private HeteroComponent currentHetero = null;
    /**
     * These totals are summed on first use and cached, and 0 means not yet computed. They should
     * be read only after loading, because later additions are not added to a cached value.
     */
    private int totalAtomCount = 0;
    private int totalDefinedAtomCount = 0;
    private int hCount = 0;
    
    /**
     * Every size must be known before the first record, since chains and hetero groups allocate
     * fixed arrays from these tables.
     */
    public MacroMolecule(int modelCount, Hashtable chains, int [] residueCountPerChain, int [] atomCountPerChain, Hashtable heteroGroups, int [] atomCountPerHeteroGroup)
    {
        this.modelCount = modelCount;
        this.chains = chains;
        this.residueCountPerChain = residueCountPerChain;
        this.atomCountPerChain = atomCountPerChain;
        this.heteroGroups = heteroGroups;
        this.atomCountPerHeteroGroup = atomCountPerHeteroGroup;
    }

    public void addHeader(String classification, String depDate, String idCode)
    {
        this.classification = classification;
        this.depDate = depDate;
        this.idCode = idCode;
    }

    /**
     * Each part is added with a trailing space, e.g. "A" then "B" gives "A B "; the next four
     * methods work the same way.
     */
    public void addTitle(String title)
    {
        this.title = this.title + title + " ";
    }

    public void addSource(String source) {
        this.source = this.source + source + " ";
    }

    public void addKeywords(String keywords) {
        this.keywords = this.keywords + keywords + " ";
    }

    public void addExpData(String expData) {
        this.expData = this.expData + expData + " ";
    }

    public void addAuthor(String author) {
        this.author = this.author + author + " ";
    }

    /**
     * Ids must arrive as 1, 2, 3 and so on: repeating the current id or skipping one throws. E.g.
     * after 2, passing 2 or 4 fails and only 3 succeeds.
     */
    public void addMolId(int molId) throws BadMoleculeException
    {
        if (this.molId == molId) {
            throw new BadMoleculeException("Bad molecule id " + molId + ", this id has already been defined.");
        }
        if (this.molId+1 != molId) {
            throw new BadMoleculeException("Bad molecule id " + molId + ", MOL_ID " + (this.molId+1) + " has not been defined.");
        }
        this.molId = molId;
    }

    /**
     * The first name is copied as is; later ones are added with a space after but none before, so
     * "A" then "B" gives "AB ".
     */
    public void addMolName(String molName) throws BadMoleculeException
    {
        if (name == null) {
            name = new String(molName);
        } else {
            name = name.concat(molName).concat(" ");
        }
    }

    /**
     * The first compound name becomes the structure name, and each compound takes the molecule id
     * current at the time of the call.
     */
    public void addCompound(String molName) throws BadMoleculeException
    {
        if (name == null) {
            name = new String(molName);
        }
        compounds.addElement(new Compound(molId, molName));
    }

    /**
     * Needs an earlier addCompound, since the chain goes to the last compound added.
     */
    public void addChain(String chainId) throws BadMoleculeException
    {
        Compound c = (Compound)compounds.elementAt(compounds.size()-1);
        c.addChain(chainId);
    }

    /**
     * An unknown chain is created as a protein with no sequence length before the range is stored.
     */
    public void addSeqNoRange( String chainId, int seqBegin, int seqEnd ) throws BadMoleculeException
    {
        selectPolymer(chainId);
        if( currentPolymer == null ) {
            addPolymer(chainId, 0, true);
        }
        currentPolymer.addSeqRange( seqBegin, seqEnd );
    }

    /**
     * Returns false, with no change, for residue names that are neither amino nor nucleic acids. A
     * new chain becomes a protein when the name is an amino acid; an existing chain gets its
     * sequence array only if it has none yet.
     */
    public boolean addSeqres(String chainId, int residueCount, String resName) throws BadMoleculeException
    {
        boolean amino = PDBResidues.isAminoAcid(resName);
        boolean nucleic = PDBResidues.isNucleicAcid(resName);
        if( !amino && !nucleic ) return false;
        selectPolymer(chainId);
        if (currentPolymer == null && (amino || nucleic)) {
            addPolymer(chainId, residueCount, amino);
        } else if ( currentPolymer != null && currentPolymer.getSequenceResidueCount() == 0 ) {
            currentPolymer.setSequenceResidueCount( residueCount );
        }
        return true;
    }

    /**
     * Adds to the chain selected by the latest addSeqres(String, int, String) call.
     */
    public void addSeqres(int residueTypeId) throws BadMoleculeException
    {
        if (currentPolymer == null) {
            throw new BadMoleculeException("Bad usage: Chain id has not been defined in SEQRES");
        }
        currentPolymer.addSequenceResidue(residueTypeId);
    }

    /**
     * Registers a hetero group before its atoms unless one with the same id, chain, number and
     * code exists for model 1; a new group takes the current model serial.
     */
    public void addHet( String hetId, String chainId,  int seqNum, char iCode, int numHetAtoms ) {
        if( !selectHeteroComponent( hetId,  1, chainId, iCode, seqNum ) ) {
            currentHetero = new HeteroComponent(hetId, currentModelSerialNumber, chainId, seqNum, iCode, numHetAtoms);
            components.addElement(currentHetero);
        }
    }

    /**
     * Names every hetero group with that id, each getting the name in parentheses through
     * HeteroComponent.setName.
     */
    public void addHetNam(String hetId, String name) {
        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            if (!(c instanceof HeteroComponent)) continue;
            HeteroComponent h = (HeteroComponent)c;
            if (h.getHetId().equals(hetId)) {
                h.setName(name);
            }
        }
    }

    /**
     * An unknown chain is created as a protein here, while addSheet and addTurn throw for one; a
     * chain that is a NucleicAcid throws RuntimeException.
     */
    public void addHelix(int serNum, String helixId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int helixClass, int length) {
        selectPolymer(chainId);
        if( currentPolymer == null ) addPolymer(chainId, 0, true);
        if (!(currentPolymer instanceof Protein)) {
            throw new RuntimeException("No such protein chain:" + chainId);
        }
        ((Protein)currentPolymer).addHelix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, helixClass, length);
    }

    public void addSheet(int serNum, String sheetId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode, int sense, int numStrands) {
        selectPolymer(chainId);
        if (currentPolymer == null) throw new RuntimeException("No such protein chain:" + chainId);
        if (!(currentPolymer instanceof Protein)) throw new RuntimeException("No such protein chain:" + chainId);
        ((Protein)currentPolymer).addSheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, sense, numStrands);
    }

    public void addTurn(int seq, String sheetId, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode) {
        selectPolymer(chainId);
        if (currentPolymer == null) throw new RuntimeException("No such protein chain:" + chainId);
        if (!(currentPolymer instanceof Protein)) throw new RuntimeException("No such protein chain:" + chainId);
        ((Protein)currentPolymer).addTurn(seq, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode);
    }

    /**
     * A chain is created only while model 1 is being read, sized from the per-chain tables through
     * chains; for later models it is only reselected, and currentPolymer stays null if it does not
     * exist. residueCount is the SEQRES length, separate from the table count that sizes the
     * coordinate layout.
     */
    private void addPolymer(String chainId, int residueCount, boolean amino)
    {
        int chainNo = ((Integer)chains.get(chainId)).intValue();
        if (currentModelSerialNumber == 1) {
            currentComponent = currentPolymer = amino ?
                (new Protein(chainId, modelCount, residueCountPerChain[chainNo], atomCountPerChain[chainNo])) :
                (new NucleicAcid(chainId, modelCount, residueCountPerChain[chainNo], atomCountPerChain[chainNo]));
            components.addElement(currentComponent);
        } else {
            selectPolymer(chainId);
        }
        if (residueCount != 0) {
            currentPolymer.setSequenceResidueCount(residueCount);
        }
    }

    public void beginModel(int serialNumber) throws BadMoleculeException
    {
        // Only the serial is stored; while it is not 1, chain atoms go to addModelAtom.
        currentModelSerialNumber = serialNumber;
    }

    public void endModel() throws BadMoleculeException {}

    /**
     * Observer that ignores every intercepted atom; used until another one is set.
     */
    private static final class NullObserver implements AtomAdditionObserver {
        public void intercept(int serial, String name, char altLoc, String resName, String chainId, int resSeqNo, char iCode, float x, float y, float z, String element, int charge, boolean hetero, float bFactor) {
        }
    }

    /**
     * Sees every named atom record before it is stored; setAtomAdditionObserver replaces it.
     */
    private AtomAdditionObserver observer = new NullObserver();
    public void setAtomAdditionObserver(final AtomAdditionObserver aao) {
        this.observer = aao;
    }
    
    /**
     * Routes one atom record. Standard residues not flagged hetero go to their chain, created on
     * first use as a protein unless the residue is a nucleic acid. Every other atom goes to a
     * HeteroComponent matched by name, model, chain, number and code, or created from the
     * FORMUL-derived counts.
     */
    public void addAtom(final int serial, final String name, final char altLoc, final String resName, final String chainId, final int resSeqNo, final char iCode, final float x, final float y, final float z, final String element, final int charge, final boolean hetero, final float bFactor)
    throws BadMoleculeException
    {
        // An atom with a null name is dropped before the observer sees it.
        if (name == null) {
            return;
        }

        observer.intercept(serial, name, altLoc, resName,
                chainId, resSeqNo, iCode, x, y, z, element,
                charge, hetero, bFactor);
        // -1 means the residue name has no template, which sends the atom down the hetero path
        // even when the hetero flag is off.
        final int resTypeId = PDBResidues.getResidueTypeId(resName);
        if (!hetero && resTypeId != -1) {
            selectPolymer(chainId);
            if (currentPolymer == null) {
                addPolymer( chainId, 0, !PDBResidues.isNucleicAcid(resName) );
            }
            final int resAtomId = PDBResidues.getResidueAtomIndex(resTypeId, name);
            // Model 1 builds the residue layout; later models only fill coordinates into it.
            if (currentModelSerialNumber == 1) {
                currentPolymer.addAtom( serial, resTypeId, resAtomId, name, resSeqNo, iCode, x, y, z, bFactor );
            } else { //multi model file
                currentPolymer.addModelAtom( currentModelSerialNumber, resTypeId, resAtomId, name, resSeqNo, iCode, x, y, z, bFactor );
            }
        } else {
            // find the hetero component of this atom or create a new one,
            // then add the atom to it
            selectHeteroComponent(resName, currentModelSerialNumber, chainId, iCode, resSeqNo);
            if (currentHetero == null) {
                //check formul first
                if (!heteroGroups.containsKey(resName)) {
                    throw new RuntimeException("FORMUL record is missing, cannot add water (or other hetero group).");
                }
                // A modified residue is sized from its residue template instead of from
                // heteroGroups.
                if( PDBResidues.isModRes(resName) ) { // modified residue
                    final int resId = PDBResidues.getResidueTypeId(resName);
                    currentHetero = new HeteroComponent(resName, currentModelSerialNumber, chainId, resSeqNo, iCode, PDBResidues.getResidueAtomCount(resId));
                    components.addElement(currentHetero);
                } else { // other hetero group
                    final int hetId = ((Integer)heteroGroups.get(resName)).intValue();
                    currentHetero = new HeteroComponent(resName, currentModelSerialNumber, chainId, resSeqNo, iCode, atomCountPerHeteroGroup[hetId]);
                    components.addElement(currentHetero);
                }
            }
            final int resId = PDBResidues.getResidueTypeId(resName);
            // On the first atom of a modified-residue group, the chain reserves a residue for it.
            // This uses currentPolymer as earlier calls left it, because the hetero branch does
            // not select a chain.
            if (PDBResidues.isModRes(resName) && currentHetero.getDefinedAtomCount() == 0) {
                currentPolymer.addModRes(resTypeId, PDBResidues.getResidueAtomCount(resId), resSeqNo);
            }
            currentHetero.addAtom(serial, name, resSeqNo, iCode, x, y, z, element, charge);
        }
    }

    public int findParentAtom( float x, float y, float z ) {
        // Works on the chain that currentPolymer points to, usually the one that took the latest
        // chain atom.
        return currentPolymer.findParentAtom( x, y, z );
    }

    // atomIndex: an atom serial followed by the serials of up to four bonded atoms
    public void addBond( int [] atomIndex )
    {
        // Position 0 of both arrays stands for the first serial. A bond is added only where a
        // partner lies in the same hetero component, so links to other components or to chain
        // atoms are ignored. atomIndex must hold five entries, and a partner of -1 finds no
        // component and is skipped.
        int [] componentIndex = new int[5];
        boolean [] hetero = new boolean[5];
        // findComponent compares exact classes, so atoms in Water or in chains never match, and
        // the record is ignored.
        componentIndex[0] = findHeteroComponent( atomIndex[0] );
        if( componentIndex[0] == -1 ) return;

        for (int i = 1; i < 5; i++) {
            componentIndex[i] = findHeteroComponent( atomIndex[i] );
            hetero[i] = componentIndex[i] != -1;
        }

        currentHetero = ( HeteroComponent ) components.elementAt( componentIndex[0] );

        for (int i = 1; i < 5; i++) {
            if( componentIndex[0] == componentIndex[i] ) {
                currentHetero.addBond( atomIndex[0], atomIndex[i] );
            }
        }
        currentHetero.getChainId();
    }

    /**
     * Water is declared with its atom counts before its atoms; addAtom later finds it by het id
     * alone.
     */
    public void addWater( String hetId, int oCount, int hCount )
    {
        components.addElement( new Water( hetId, oCount, hCount ) );
        waterDefined = true;
    }

    public boolean hasWater() {
        return waterDefined;
    }

    public void addTer() {
    }
    
    /**
     * Runs fixBonds on every hetero component, so Water uses its own distance rule. Hydrogens are
     * added when hydrogenizeMode has the value-1 bit, which HYDROGENIZE_LIGAND, _ALL and _OPT all
     * have, and lone pairs when ADD_LP is set.
     */
    public void end(int hydrogenizeMode, boolean fixBondTypes) {
        ComponentIterator it = getIterator();
        while( it.hasNext() ) {
            Component c = it.next();
            if (!(c instanceof HeteroComponent)) continue;
            HeteroComponent h = (HeteroComponent)c;
            boolean hydrHet = (hydrogenizeMode & HeteroComponent.LIGAND) != 0;
            boolean addLP = (hydrogenizeMode & ADD_LP) != 0;
            h.fixBonds( fixBondTypes, hydrHet, addLP );
        }
        // Only the first component is checked, so [Water, Protein, Ligand] becomes [Protein,
        // Ligand, Water], while a Water further along stays in place.
        if( components.size() > 0 && components.elementAt( 0 ) instanceof Water ) {
            components.add( components.elementAt( 0 ) );
            components.remove( 0 );
        }
    }

    public ComponentIterator getIterator()
    {
        return new ComponentIterator( components );
    }

    public String getName()
    {
        return name;
    }

    public String getHeader()
    {
        // E.g. "X, deposited on D, idCode: C" for classification X, date D and code C.
        return classification + ", deposited on " + depDate + ", idCode: " + idCode;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getExpData() {
        return expData;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Also moves the chain cursor that later addAtom, addModRes and findParentAtom calls rely on;
     * gives null for an unknown chain.
     */
    public Polymer getChain(String chainId)
    {
        selectPolymer(chainId);
        return currentPolymer;
    }

    /**
     * Fast path when the current component is already that chain; otherwise a linear scan, and on
     * a miss both cursors are cleared, so callers test currentPolymer for null.
     */
    private void selectPolymer(String chainId)
    {
        if (currentComponent != null && currentComponent instanceof Polymer && ((Polymer)currentComponent).hasChain(chainId)) return;
        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            if (!(c instanceof Polymer)) continue;
            Polymer p = (Polymer)c;
            if (p.hasChain(chainId)) {
                currentPolymer = p;
                currentComponent = p;
                return;
            }
        }
        currentPolymer = null;
        currentComponent = null;
    }

    /**
     * Moves the cursor to a hetero group with the same id that is either a Water or has the same
     * number, chain, code and model. On a miss it clears both cursors and returns false.
     */
    private boolean selectHeteroComponent(String hetId, int modelSerial, String chainId, char iCode, int seqNum)
    {
        if (currentHetero != null && currentHetero.getHetId().equals(hetId) && ( hetId == null || currentHetero instanceof Water ||
            currentHetero.getSeqNum() == seqNum && currentHetero.getChainId().equals(chainId) && currentHetero.getICode() == iCode && currentHetero.getModelSerial() == modelSerial ))
            return true;
        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            if (!(c instanceof HeteroComponent)) continue;
            HeteroComponent h = (HeteroComponent)c;
            if (h.getHetId().equals(hetId) && ( h instanceof Water ||
                h.getSeqNum() == seqNum && h.getChainId().equals(chainId) && h.getICode() == iCode && h.getModelSerial() == modelSerial
            )) {
                currentHetero = h;
                currentComponent = h;
                return true;
            }
        }
        currentHetero = null;
        currentComponent = null;
        return false;
    }

    private int findHeteroComponent( int atomSerialNumber ) {
        return findComponent( atomSerialNumber, HeteroComponent.class );
    }

    /**
     * Looks for a Protein holding the serial and tries NucleicAcid only when no Protein does; the
     * index is returned only when the chain id matches too, otherwise -1.
     */
    private int findPolymer( int atomSerialNumber, String chainId ) {
        int ci = findComponent( atomSerialNumber, Protein.class );
        int r = (ci != -1 && ((Component)components.elementAt(ci)).getChainId().equals( chainId )) ? ci : -1;

        if( ci == -1 ) {
            ci = findComponent( atomSerialNumber, NucleicAcid.class );
            r = (ci != -1 && ((Component)components.elementAt(ci)).getChainId().equals( chainId )) ? ci : -1;
        }
        return r;
    }

    /**
     * Matches exact classes, so subclasses such as Water or Protein do not count as
     * HeteroComponent or Polymer; the first match in component order wins.
     */
    private int findComponent( int atomSerialNumber, Class componentType )
    {
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component)components.elementAt(i);
            if (!( c.getClass().equals( componentType ) )) continue;
            if (c.containsAtom( atomSerialNumber )) return i;
        }
        return -1;
    }

    /**
     * Same cursor rule as the other select helpers, but keyed by atom serial number.
     */
    private void selectHeteroComponent(int atomSerialNumber) {
        if (currentHetero != null && currentHetero.containsAtom( atomSerialNumber )) return;
        int ci = findHeteroComponent( atomSerialNumber );
        if( ci != -1 ) {
            currentHetero = ( HeteroComponent ) components.elementAt( ci );
            currentComponent = currentHetero;
        } else {
            currentHetero = null;
            currentComponent = null;
        }
    }

    /**
     * Takes the first group with that id, whatever its chain, number or model.
     */
    private boolean selectHeteroComponent(String hetId)
    {
        if (currentHetero != null && currentHetero.getHetId().equals(hetId)) return true;
        ComponentIterator it = getIterator();
        while (it.hasNext()) {
            Component c = it.next();
            if (!(c instanceof HeteroComponent)) continue;
            HeteroComponent h = (HeteroComponent)c;
            if (h.getHetId().equals(hetId)) {
                currentHetero = h;
                currentComponent = h;
                return true;
            }
        }
        currentHetero = null;
        currentComponent = null;
        return false;
    }

    private boolean isHeteroGroupOnChain(char chainId)
    {
        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            if (c instanceof HeteroComponent) return true;
        }
        return false;
    }

    /**
     * Sums atomCount, which for chains counts every template slot, whether or not the file
     * supplied that atom.
     */
    public int getAtomCount() {
        if( totalAtomCount != 0 ) return totalAtomCount;

        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            totalAtomCount += c.getAtomCount();
        }
        return totalAtomCount;
    }

    public int getDefinedAtomCount() {
        if( totalDefinedAtomCount != 0 ) return totalDefinedAtomCount;

        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            totalDefinedAtomCount += c.getDefinedAtomCount();
        }
        return totalDefinedAtomCount;
    }

    public int getHydrogenCount() {
        if( hCount != 0 ) return hCount;

        ComponentIterator it = getIterator();
        while(it.hasNext()) {
            Component c = it.next();
            hCount += c.getHydrogenCount();
        }
        return hCount;
    }

    /**
     * Adds every component's atoms and bonds in component order, then marks mol as 3D and copies
     * the header text into properties. Atom indices in mol follow that order.
     */
    public void toMolecule( Molecule mol )
    {
        ComponentIterator ci = getIterator();
        while( ci.hasNext() ) {
            Component c = ci.next();
            c.addToMolecule( mol );
        }
        mol.setDim( 3 );
        mol.setProperty( "pdb.classification", classification );
        mol.setProperty( "pdb.idcode", idCode );
        mol.setProperty( "pdb.title", title );
        mol.setProperty( "pdb.source", source );
        mol.setProperty( "pdb.keywds", keywords );
        mol.setProperty( "pdb.expdta", expData );
        mol.setProperty( "pdb.author", author );
    }

    void dump() {
        for (int i = 0; i < compounds.size(); i++) {
            Compound c = (Compound)compounds.elementAt(i);
            c.dump();
        }
        ComponentIterator it = getIterator();
        while (it.hasNext()) {
            Component c = it.next();
            c.dump();
        }
    }

    /**
     * Adds bonds to a Molecule from atom distances, using standard lengths for each element pair
     * and bond order; it can also correct bond types and add hydrogens and lone pairs through a
     * hydrogenize module loaded on demand. The static block parses the tables once per class load.
     */
    public static class BondMaker {
        /**
         * getValenceElectronCount returns the 1-based number of the row that lists an atomic
         * number, so the row order matters.
         */
        private static final int [][]  FREE_ELECTRON_COUNT =
                { {1, 3, 11}, {12, 30}, {5}, {6, 14}, {7, 15}, {8, 16}, {9, 17, 35, 53} };
        /**
         * Whitespace-separated groups of four: two element symbols, a bond order from 1 to 4 and a
         * length; e.g. "C  O  2 1.21" stores 1.21 for order 2 of carbon with oxygen.
         */
        private static final String  STANDARD_BOND_LENGTHS =
                "C  C  1 1.54   C  C  2 1.34   C  C  3 1.20   C  C  4 1.40 " +
                "C  N  1 1.47   C  N  2 1.29   C  N  3 1.16   C  N  4 1.34 " +
                "C  F  1 1.34 C  P  1 1.87 " +
                "C  O  1 1.43   C  O  2 1.21   C  O  3 1.13   C  O  4 1.29 " +
                "C  S  1 1.82   C  S  2 1.60 " +
                "N  N  1 1.45   N  N  2 1.25   N  N  3 1.10   N  N  4 1.35 " +
                "N  O  1 1.40   N  O  2 1.21   N  O  4 1.24 " +
                "N  S  1 1.59   P  O  1 1.63   P  O  2 1.50   P  S  2 1.86 " +
                "O  O  1 1.48   O  O  2 1.21   O  S  2 1.43   " +
                "O  H  1 0.96 " +
                "S  S  1 2.05   S  S  2 1.49 ";
        /**
         * Pairs of element symbol and bond length to hydrogen, used when hydrogens are placed;
         * elements not listed get 1.0.
         */
        private static final String STANDARD_H_BOND_LENGTHS =
                "B 1.19  " +
                "C 1.09  " +
                "N 1.01  " +
                "P 1.44  " +
                "O 0.96  " +
                "S 1.34  " +
                "F 0.92  " +
                "Cl 1.27 " +
                "Br 1.41  " +
                "I 1.61 ";
        /**
         * Indexed [Z1-1][Z2-1][order-1], where 0 means no entry; only atomic numbers 1 to 16 fit,
         * which is why getBondType checks the bounds first.
         */
        static float [][][] standardBondLengths = new float[16][16][4];
        /**
         * Indexed by atomic number minus one, covering atomic numbers 1 to 53.
         */
        static float [] standardHBondLengths = new float[53];

        static {
            // Each entry is stored in both orders, so a lookup does not need the pair sorted.
            StringTokenizer st = new StringTokenizer(STANDARD_BOND_LENGTHS);
            while (st.hasMoreTokens()) {
                String a1 = st.nextToken();
                String a2 = st.nextToken();
                int bo = Integer.parseInt(st.nextToken()) -1;
                float bl = Float.valueOf(st.nextToken()).floatValue();
                int at1 = PeriodicSystem.findAtomicNumber(a1) -1;
                int at2 = PeriodicSystem.findAtomicNumber(a2) -1;
                float [] fs = standardBondLengths[at1][at2];
                standardBondLengths[at2][at1][bo] = bl;
                fs[bo] = bl;
            }

            for (int i = 0; i < standardHBondLengths.length; i++) {
                standardHBondLengths[i] = 1.0f;
            }

            st = new StringTokenizer(STANDARD_H_BOND_LENGTHS);
            while (st.hasMoreTokens()) {
                String element = st.nextToken();
                float bl = Float.valueOf(st.nextToken()).floatValue();
                standardHBondLengths[PeriodicSystem.findAtomicNumber(element) -1] = bl;
            }
        }


        private Molecule mol;
        private boolean fixBondTypes = false;
        private boolean hydrogenize = false;
        private boolean addLP = false;
        /**
         * Ring list from getSSSR, or null above 100 atoms; getRingSize then reports 0 for every
         * atom, and the ring-based rules treat all atoms as outside rings.
         */
        private int [][] sssr;
        private HydrogenizeIface hmodule;
        
        public BondMaker() {}
        
        public BondMaker(final Molecule mol) {
            this.mol = mol;
        }
        
        public void setMolecule(final Molecule mol) {
            this.mol = mol;
        }
        
        /**
         * Order matters: types are corrected after distance bonding, and hydrogens come last
         * because they are placed from the corrected bond orders. The same mol reference is
         * returned.
         */
        public Molecule getFixed() {
            sssr = mol.getAtomCount() > 100 ? null : mol.getSSSR();
            createBonds();
            if (fixBondTypes) correctBondTypes();
            if (hydrogenize) addHydrogen(addLP);
            return mol;
        }
        
        public Molecule getFixed(final boolean fixBondTypes, final boolean hydrogenize, final boolean addLP) {
            this.fixBondTypes = fixBondTypes;
            this.hydrogenize = hydrogenize;
            this.addLP = addLP;
            return getFixed();
        }

        public void setFixBondTypes(final boolean fixBondTypes) {
            this.fixBondTypes = fixBondTypes;
        }

        public void setHydrogenize(final boolean hydrogenize) {
            this.hydrogenize = hydrogenize;
        }

        public void setAddLP(final boolean addLP) {
            this.addLP = addLP;
        }

        public static Molecule fixIt( final Molecule mol )
        {
            final BondMaker bm = new BondMaker( mol );
            return bm.mol;
        }


        /**
         * Picks the tabled order whose length is nearest to bondLength, among those within 20% of
         * it, and returns that order, or 0 when none is close. E.g. carbon-carbon at 1.50 gives 1
         * and at 2.0 gives 0. Pairs inside the table with no row, such as carbon with hydrogen,
         * always give 0.
         */
        private int getBondType( int atomType1, int atomType2, final double bondLength )
        {
            atomType1 -=1;
            atomType2 -=1;
            if( atomType1 >= standardBondLengths.length || atomType2 >= standardBondLengths.length ) {
                return doWildGuess( atomType1, atomType2, bondLength);
            }
            float [] bl = standardBondLengths[atomType1][atomType2];
            int nearest = -1;
            double minDist = Double.MAX_VALUE;
            for (int i = 0; i < bl.length; i++) {
                if( bl[i] == 0 || Math.abs( bondLength-bl[i] ) > bl[i]*0.2 ) continue;
                double d = Math.abs( bl[i]-bondLength );
                if( d < minDist ) {
                    nearest = i;
                    minDist = d;
                }
            }
            return nearest+1;
        }


        private int doWildGuess( final int atomType1, final int atomType2, final double bondLength)
        {
            // Any pair no more than 3 apart counts as single-bonded when either element lies
            // outside the table.
            return bondLength > 3 ? 0 : 1;
        }


        private float getHBlength( int atomType ) {
            atomType -= 1;
            // Elements beyond the table get 1.0.
            return atomType >= standardHBondLengths.length ? 1f : standardHBondLengths[atomType];
        }


        private void createBonds()
        {
            // Runs only when mol has no bonds yet, and tests every pair, O(n^2).
            if( mol.getBondCount() > 0 ) return;
            for( int a1 = 0; a1 < mol.getAtomCount(); a1++ ) {
                for( int a2 = a1+1; a2 < mol.getAtomCount(); a2++ ) {
                    MolAtom atom1 = mol.getAtom(a1);
                    MolAtom atom2 = mol.getAtom(a2);
                    int bt = getBondType( atom1.getAtno(), atom2.getAtno(), distance( atom1, atom2 ) );
                    if (bt == 0) continue;
                    // Any accepted bond to hydrogen becomes type 1, and every bond becomes 131
                    // when types are not being fixed.
                    if (atom1.getAtno() == 1 || atom2.getAtno() == 1) bt = 1;
                    if( !fixBondTypes ) bt = 131;
                    mol.add( new MolBond( atom1, atom2, bt) );
                }
            }
        }


        private void correctBondTypes()
        {
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                // Pass one: carbon-carbon bonds that touch a carbon with four bonds, and every
                // bond to hydrogen, become 1. Other bonds are retyped from their length, a
                // carbon-nitrogen bond whose carbon has an oxygen neighbour is forced to 1, and a
                // length that matches no order leaves the type unchanged.
                if (b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6 &&
                        (b.getAtom1().getBondCount() == 4 || b.getAtom2().getBondCount() == 4) ) {
                    b.setType(1);
                } else if( b.getAtom2().getAtno() == 1 || b.getAtom1().getAtno() == 1 ) {
                    b.setType( 1 );
                } else {
                    int newBondType = getBondType( b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getLength() );
                    if( newBondType != 0 ) b.setType( isPeptideBond(b.getAtom1(), b.getAtom2()) ? 1 : newBondType );
                }
            }
            // Pass two: type-4 bonds between a carbon and a non-carbon heavy atom, both outside
            // rings, become 2.
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                if (isNormalisedCXChainBond(b)) b.setType(2);
            }
            // Pass three: for each non-ring carbon whose bond types add up to more than 4, every
            // type 2 and 4 bond to another carbon first drops to 1. Then, while the sum is still
            // above 4, remaining type 2 and 4 bonds drop to 1 and their partner's hybridization
            // state is set to 3. E.g. a carbon with two carbon double bonds and one type-2 bond to
            // oxygen sums to 6; the first loop brings it to 4, and the oxygen bond stays 2.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom ai = mol.getAtom(i);
                if (ai.getAtno() != 6 || getRingSize( sssr, ai) > 0) continue;
                int vc = valence(i);
                if( vc > 4 ) {
                    for (int j = 0; j < ai.getBondCount(); j++) {
                        MolBond b = ai.getBond(j);
                        if( (b.getType() == 2 || b.getType() == 4) ) {
                            MolAtom na = (b.getAtom1() == ai) ? b.getAtom2() : b.getAtom1();
                            if( na.getAtno() == 6 ) {
                                vc -= b.getType()-1;
                                b.setType(1);
                            }
                        }
                    }
                    for (int j = 0; vc > 4 && j < ai.getBondCount(); j++) {
                        MolBond b = ai.getBond(j);
                        if( (b.getType() == 2 || b.getType() == 4) ) {
                            MolAtom na = (b.getAtom1() == ai) ? b.getAtom2() : b.getAtom1();
                            na.setHybridizationState(3);
                            vc -= b.getType()-1;
                            b.setType(1);
                        }
                    }
                }
            }
        }

        // bond of type 4 between a carbon and a non-carbon heavy atom, both outside rings
        private boolean isNormalisedCXChainBond(final MolBond b) {
            if( b.getType() != 4 ) return false;
            final MolAtom a1 = b.getAtom1();
            final MolAtom a2 = b.getAtom2();
            if ((a1.getAtno() == 6 && a2.getAtno() != 6 && a2.getAtno() != 1) ||
                (a2.getAtno() == 6 && a1.getAtno() != 6 && a1.getAtno() != 1)) {
                return (getRingSize( sssr, a1) == 0 && getRingSize( sssr, a2) == 0);
            }
            return false;
        }

        /**
         * Adds the raw bond types, so a type-4 bond counts 4 here while addHydrogen counts it as
         * 1.5.
         */
        private int valence( final int a ) {
            int vc = 0;
            final MolAtom c = mol.getAtom( a );
            for (int j = 0; j < c.getBondCount(); j++) {
                vc += c.getBond( j ).getType();
            }
            return vc;
        }

        /**
         * A carbon-nitrogen pair whose carbon has any oxygen neighbour; the bond type does not
         * matter.
         */
        private boolean isPeptideBond(final MolAtom a1, final MolAtom a2)
        {
            return (a1.getAtno() == 6 && a2.getAtno() == 7 && hasONeighbour(a1) ||
                    a2.getAtno() == 6 && a1.getAtno() == 7 && hasONeighbour(a2) );
        }

        private boolean hasONeighbour(final MolAtom atom) {
            // Both ends of each bond are checked because atom may be either end; for a carbon
            // atom, only a real oxygen neighbour can match.
            for (int i = 0; i < atom.getBondCount(); i++) {
                final MolBond b = atom.getBond(i);
                if (b.getAtom2().getAtno() == 8) {
                    return true;
                } else if (b.getAtom1().getAtno() == 8) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Adds up bond orders per atom, with type 4 counting 1.5, and flags atoms that have a
         * type-4 or peptide-like bond, then dispatches on the valence-electron row. Atoms whose
         * row is not 4, 5 or 6 get nothing.
         */
        private void addHydrogen( final boolean addLP )
        {
            for( int i = 0; i < mol.getAtomCount(); i++ ) {
                MolAtom atom = mol.getAtom(i);
                float bo = 0;
                boolean arom = false;
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolBond b = atom.getBond(j);
                    int t = b.getType();
                    bo += t == 4 ? 1.5 : t; // type 4 counts as 1.5
                    arom = arom || t == 4 || isPeptideBond( b.getAtom1(), b.getAtom2() );
                }
                switch( getValenceElectronCount( atom.getAtno() ) ) {
                    case 4: // C, Si
                        addHToC( atom, bo, arom );
                        break;
                    case 5: // N, P
                        addHToN( atom, bo, arom, getRingSize( sssr, atom ), addLP );
                        break;
                    case 6: // O, S
                        addHToO( atom, bo, arom, addLP );
                        break;
                }
            }
        }

        /**
         * Size of the first ring in sssr that lists the atom; 0 when it is in none or when sssr is
         * null, and an atom in fused rings reports whichever ring comes first.
         */
        private int getRingSize( int [][] sssr, final MolAtom atom )
        {
            if( sssr == null ) return 0;
            int ai = mol.indexOf( atom );
            for (int i = 0; i < sssr.length; i++) {
                int [] r = sssr[i];
                for (int j = 0; j < r.length; j++) {
                    if( r[j] == ai ) return r.length;
                }
            }
            return 0;
        }

        /**
         * Adds ceil(4 - bondOrder) hydrogens: a carbon with one single and one type-4 bond has 2.5
         * and gets 2, and a carbon at 4 or more gets none.
         */
        private void addHToC( final MolAtom a, final float bondOrder, final boolean hasAromBond )
        {
            if( (int) Math.ceil( 4.0-bondOrder ) > 0 ) {
                loadHydrogenizeModule();
                hmodule.hydr3d( 1, mol, a, (int) Math.ceil( 4.0-bondOrder ), getHBlength( a.getAtno() ) );
            }
        }


        /**
         * Orders are compared exactly, so a nitrogen with one type-4 and one single bond (2.5) and
         * the type-4 flag set matches no branch and gets nothing. Without the flag, order 1 gets
         * two hydrogens when its hybridization state is 3 and three otherwise.
         */
        private void addHToN( final MolAtom a, final float bondOrder, final boolean hasAromBond, final int ringSize, final boolean addLP )
        {
            loadHydrogenizeModule();
            if( hasAromBond ) {
                if( bondOrder == 2 ) {
                    if( ringSize == 5 ) {
                        hmodule.hydr3d( 1, mol, a, 1, getHBlength( a.getAtno() ) );
                    } else if( ringSize == 6 && addLP ) {
                        hmodule.hydr3d( 130, mol, a, 1, 1.2 ); // 130: lone pair
                    }
                } else if( bondOrder == 1 ) {
                    hmodule.hydr3d( 1, mol, a, 2, getHBlength( a.getAtno() ) );
                }
            }
            else {
                if( bondOrder == 3 ) {
                    if (a.getHybridizationState() == 3) return;
                    hmodule.hydr3d( 1, mol, a, 1, 0.99 );
                } else if( bondOrder == 1 && a.getHybridizationState() == 3 ) { // H2N-R
                    hmodule.hydr3d( 1, mol, a, 2, getHBlength( a.getAtno() ) );
                } else {
                    // This general fill runs only when neither case above applies.
                    hmodule.hydr3d( 1, mol, a, (int) Math.ceil( 4.0-bondOrder ), getHBlength( a.getAtno() ) );
                }
            }
        }

        /**
         * Loads the implementation by class name once and keeps it; the loaded object must
         * implement HydrogenizeIface.
         */
        @Deprecated
        private void loadHydrogenizeModule() {
            if( hmodule == null ) {
                hmodule = ( HydrogenizeIface ) MarvinModule.load( "beldetia.calculations.hydrogenize.HydrogenizeUtil" );
            }
        }

        /**
         * An odd or zero order first gets hydrogens up to an even order: 0 gets 2, and 1 or 3 gets
         * 1. Then, with addLP and an order other than 6, ceil((6 - order)/2) lone pairs are added
         * at 1.2; e.g. one single bond gets one hydrogen, reaches 2 and gets two lone pairs.
         */
        private void addHToO( final MolAtom a, float bondOrder, final boolean hasAromBond, final boolean addLP )
        {
            loadHydrogenizeModule();
            if( bondOrder % 2 == 1 || bondOrder == 0 ) {
                hmodule.hydr3d( 1, mol, a, bondOrder == 0 ? 2 : 1, getHBlength( a.getAtno() ) );
                bondOrder += bondOrder == 0 ? 2 : 1;
            }
            if( bondOrder != 6 && addLP ) {
                hmodule.hydr3d( 130, mol, a, (int) Math.ceil( (6.0-bondOrder)/2.0 ), 1.2 );
            }
        }


        /**
         * Returns the 1-based row of FREE_ELECTRON_COUNT that lists atno, or 0 when no row does.
         */
        private int getValenceElectronCount(final int atno)
        {
            for (int i = 0; i < FREE_ELECTRON_COUNT.length; i++) {
                int [] r = FREE_ELECTRON_COUNT[i];
                for (int j = 0; j < r.length; j++) {
                    if( r[j] == atno ) return i+1;
                }
            }
            return 0;
        }
    }
    
    static double sqr( double v )
    {
        return v*v;
    }

    /**
     * Euclidean distance between atom positions, which createBonds compares with the table
     * lengths.
     */
    static double distance(MolAtom a1, MolAtom a2)
    {
        return Math.sqrt( sqr(a1.getX()-a2.getX()) + sqr(a1.getY()-a2.getY()) + sqr(a1.getZ()-a2.getZ()) );
    }
    
    /**
     * Receives every named atom record before MacroMolecule stores it, including records that are
     * later dropped.
     */
    public interface AtomAdditionObserver {
        void intercept(int serial, String name, char altLoc, String resName, String chainId, int resSeqNo, char iCode, float x, float y, float z, String element, int charge, boolean hetero, float bFactor);
    }

    /**
     * Flag values for end's hydrogenizeMode: end tests only the value-1 bit for hydrogens and
     * ADD_LP for lone pairs, so _LIGAND, _ALL and _OPT all add hydrogens there while _REMOVE does
     * not.
     */
    public final static int HYDROGENIZE_NO = 0;
    public final static int HYDROGENIZE_LIGAND = 1;
    public final static int HYDROGENIZE_ALL = 3;
    public final static int HYDROGENIZE_OPT = 7;
    public final static int HYDROGENIZE_REMOVE = 16;
    public final static int ADD_LP = 32;
}
