/*
 * Reads Gaussian text output into a Molecule. readMol first takes the dash-delimited command
 * section and title section, and tries to parse the title as SMILES. It then loops, reading an
 * orientation block of atom coordinates and then an energy line, and can also read one force
 * block. All readers share istream in that order: each consumes lines and leaves the stream where
 * the next reader expects to begin. Bonds are rebuilt from the coordinates of each geometry, so
 * the molecule ends with the last geometry read. initMolImport must set the stream before readMol
 * is called.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class GoutImport extends MolImportModule {
    
    /**
     * Property key under which readGradient stores the per-atom force array.
     */
    public static final String GAUSSIAN_GRADIENT = "Gaussian gradient";

    private final Logger logger = Logger.getLogger(GoutImport.class.getName());

    private MolInputStream istream;
    
    private int lineCount = 0;

    private boolean connectivityOK = false;

    private BondsFromCoords bondsFromCoords = null; 

    /**
     * Enabled only through setOptions; when false, readGradient returns true at once and does not
     * stop the step loop.
     */
    private boolean readGradient = false;

    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    @Override
    public void setOptions(String opts) {
        // Every character must be 'g': "gg" enables gradients, "gx" throws, and null or "" leaves
        // gradients off.
        if (opts != null) {
            for (int i = 0; i<opts.length(); i++) {
                char c = opts.charAt(i);
                if (c != 'g') {
                    throw new IllegalArgumentException("Unknown Gaussian output file import options \"" + opts + "\"");
                }
                readGradient = true;
            }
        }
    }

    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("gout");
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        bondsFromCoords.parseOption("b", 0);
        lineCount = 1;
        // A null result means no command text was found, for example when the section is empty, so
        // no molecule is reported.
        String commandLine = getCommandLine();
        if (commandLine == null) {
            return false;
        }
        String headerLine = getHeaderLine();        
        // On a successful parse the structure is hydrogenized and connectivityOK is set; a failed
        // parse only logs a warning.
        Molecule mSmiles = createMol();
        if (fillFromSmiles(headerLine, mSmiles) == null) {
            logger.warning("No SMILES string found in Gout header");
        } else {
            mSmiles.hydrogenize(true);
            connectivityOK = true;
        }
        mol.setDim(3);
        // Each pass reads one optimization step. The loop ends when coordinates or energy are not
        // found, or after the first gradient block, because readGradient then returns false.
        while (findCoordinates(mol) && findEnergy(mol) && readGradient(mol)) {
            // while exit conditions of following readers are true
            // => read all steps of an optimization
        }
        // These properties are set even if no geometry was found.
        mol.setProperty("Energy_unit", "Hartree");
        mol.setProperty("Gaussian_commandline", commandLine);
        mol.setProperty("Gaussian_titleline", headerLine);
        return true;
    }

    private boolean readGradient(Molecule mol) throws IOException {
        if (!readGradient)
            return true;
        /***** Axes restored to original set
        -------------------------------------------------------------------
        Center     Atomic                   Forces (Hartrees/Bohr)
        Number     Number              X              Y              Z
        -------------------------------------------------------------------
        1          1          -0.000141961   -0.000430480   -0.698226551 */
        String line = findLineStartingWith("***** Axes restored");
        if (line == null)
            return false;
        // Skips the separator, two column-heading lines and the second separator shown above, so
        // line holds the first data row.
        istream.readLine();
        istream.readLine();
        istream.readLine();
        istream.readLine();
        line = istream.readLine();
        // Rows are indexed by centre number, so the array has one row per atom of the last
        // geometry read.
        double[][] grad = new double[mol.getAtomCount()][3];
        // Rows end at the closing dash line or at end of stream.
        while (line != null && !line.startsWith(" ---------")) {
            // Fixed columns: centre number (1-based, so centre 1 goes to row 0) and atomic number,
            // which is parsed only so that a non-integer throws. X, Y and Z follow, with Z taken
            // to the end of the line.
            int index = Integer.parseInt(line.substring(0, 7).trim()) - 1;
            Integer.parseInt(line.substring(8, 17).trim());
            double xGrad = Double.parseDouble(line.substring(25, 40).trim());
            double yGrad = Double.parseDouble(line.substring(41, 54).trim());
            double zGrad = Double.parseDouble(line.substring(55).trim());
            grad[index][0] = xGrad;
            grad[index][1] = yGrad;
            grad[index][2] = zGrad;
            line = istream.readLine();
        }
        mol.setPropertyObject(GAUSSIAN_GRADIENT, grad);
        // stops reading after the first gradient block
        return false;
    }

    /**
     * Skips past the third line with '-' at index 1, then joins the following lines, each without
     * its first character and with no separator. For example, " #P B3LYP" and " opt" give "#P
     * B3LYPopt". Joining ends at the next dash line or at end of stream.
     */
    private String getCommandLine() throws IOException{
        String line = "";
        String commandLine = null;  
        findLineStartingWith("-");
        findLineStartingWith("-");
        findLineStartingWith("-");
        line = istream.readLine();
        lineCount++;
        if (line == null) {
            return null;
        }
        // If the first line read is already a dash line, commandLine stays null.
        while(!line.startsWith("-", 1)){        
            if (commandLine == null)
                commandLine = "";
            // Empty or one-character lines add nothing. An empty line never matches the dash test,
            // so it does not end the section.
            if(line.length()>1)
                commandLine +=line.substring(1);
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return commandLine;
            }
        }
        return commandLine;
    }

    /**
     * Same scheme as getCommandLine, after skipping one more dash line; may return null.
     */
    private String getHeaderLine()throws IOException{
        String line = "";
        String headerLine = null;       
        findLineStartingWith("-");
        line = istream.readLine();
        lineCount++;
        if (line == null) {
            return null;
        }
        while(!line.startsWith("-", 1)){
            if (headerLine == null)
                headerLine = "";
            if(line.length()>1)
                headerLine +=line.substring(1);
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return headerLine;
            }
        }
        return headerLine;
    }

    /**
     * Matches st at index 1, after the leading space of each output line. Starting from "" forces
     * at least one line to be read; returns the matching line, or null at end of stream.
     */
    private String findLineStartingWith(String st) throws IOException{
        String line = "";
        while(!line.startsWith(st, 1)){     
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return null;
            }
        }
        return line;
    }

    /**
     * Returns false at end of stream or at a termination or "Initial command" line. Otherwise it
     * returns true after loading one orientation block into mol and fixing its bonds.
     */
    private boolean findCoordinates(Molecule mol)throws IOException {
        String line = "";
        int atomCount = 0;
        while (true) {
            line = istream.readLine();
            lineCount++;
            if (line == null ||
                line.startsWith("Normal termination", 1) ||
                line.startsWith("Error termination", 1) ||
                line.startsWith("Initial command", 1)
                ) {
                return false;
            }
            StringTokenizer st = new StringTokenizer(line);
            String oName = null;
            // A header must be exactly two tokens: Standard, Z-Matrix or Input, then
            // "orientation:". Short-circuiting reads the second token only if the first matches.
            if (st.countTokens() == 2 && 
                ((oName = st.nextToken()).equals("Standard") ||
                 oName.equals("Z-Matrix") ||
                 oName.equals("Input")) &&
                st.nextToken().equals("orientation:")) {
                line = istream.readLine();//orient1
                line = istream.readLine();//orient2
                line = istream.readLine();//orient3
                line = istream.readLine();//orient4
                lineCount += 4;
                if (line == null) {
                    return false;
                }
                break;
            }            
        }
        //coordinates
        int nAtoms = 0;        
        line = istream.readLine();
        StringTokenizer st = new StringTokenizer(line);
        while (true) {            
            st.nextToken();

            // Columns are centre, atomic number, a skipped third column, then x, y and z.
            int atNo = Integer.valueOf(st.nextToken());
            st.nextToken();
            double x = Double.valueOf(st.nextToken());
            double y = Double.valueOf(st.nextToken());
            double z = Double.valueOf(st.nextToken());
            // Atoms are addressed by their position in the block, counting from 0.
            MolAtom a = mol.reuseAtom(atNo, nAtoms);
            a.setXYZ(x, y, z);
            nAtoms++;
            line = istream.readLine();
            st = new StringTokenizer(line);
            // The first line with five or fewer tokens, such as the closing dash line, ends the
            // block.
            if (!(st.countTokens() > 5))
                break;
        }
        mol.endReuse(nAtoms);
        bondsFromCoords.calc(mol);
        //calculates all connectivities from the coordinates, then removes
        //the bonds that are not found in the bond table between atom pairs
        BitSet bonds = new BitSet(mol.getBondCount());
        // Marks the index of every bond found in the bond table for an atom pair j < i.
        for(int i =0 ; i < mol.getAtomCount(); i++) {  
            for (int j = 0; j < i; j++){                
                if(mol.getBondTable().getBondIndex(i, j)!=-1)
                    bonds.set(mol.getBondTable().getBondIndex(i, j));
            }
        }
        // Removing from the highest index down keeps the indices of bonds not yet checked
        // unchanged.
        for(int i =mol.getBondCount()-1; i >=0; i--){            
            if(!bonds.get(i))mol.removeBond(i);
        }
        return true;

    }

    /**
     * Stores the energy as a string property. Returns true at an "SCF Done:" line, an "Energy="
     * line or a "... Do" line; returns false at end of stream or at a termination line.
     */
    private boolean findEnergy(Molecule mol) throws IOException {
        String line = "";        
        while (true) {
            line = istream.readLine();
            lineCount++;
            if (line == null ||
                line.startsWith("Normal termination", 1) ||
                line.startsWith("Error termination", 1) ||
                line.startsWith("Initial command", 1)
            ) {
                return false;
            }
            StringTokenizer st = new StringTokenizer(line);
            String firstToken = null;
            if (st.countTokens() > 0) {
                firstToken = st.nextToken();
            }
            // "SCF Done:" needs at least five more tokens. In " SCF Done:  E(RB3LYP) =  -76.4
            // A.U." the two skipped tokens are "E(RB3LYP)" and "=", giving "-76.4".
            if (st.countTokens() > 4 &&
                    firstToken != null && firstToken.equals("SCF") &&
                    st.nextToken().equals("Done:")) {
                st.nextToken();
                st.nextToken();
                String en = st.nextToken();
                mol.setProperty("Energy", en);
                return true;
            }
            // The token count is checked first, so firstToken is never null here.
            if (st.countTokens() > 1 && firstToken.equals("Energy=")) {
                String en = st.nextToken();
                mol.setProperty("Energy", en);
                return true;
            }
            // Takes the token after "E=" but keeps scanning, so a later match can overwrite it.
            if (st.countTokens() > 1 && firstToken.equals("ITN=")) {
                while (!st.nextToken().equals("E=")) {
                };
                String en = st.nextToken();
                mol.setProperty("Energy", en);
            }
            // Returns true without setting an energy.
            if (st.countTokens() > 1 && firstToken.equals("...")) {
                if(st.nextToken().equals("Do"))
                    return true;
            }

        }
    }

    /**
     * Returns the first termination or "Initial command" line, or null at end of stream.
     */
    private String findLastLine() throws IOException {
        String line = "";
        while (true) {
            line = istream.readLine();
            lineCount++;
            if (line == null) {
                return null;
            }
            if (line.startsWith("Normal termination", 1) ||
                line.startsWith("Error termination", 1) ||
                line.startsWith("Initial command", 1)) {
                break;
            }
        }
        return line;
    }


    public Molecule createMol() {
        Molecule mol = new Molecule();
        mol.setDim(0);
        return mol;
    }   

    /**
     * Returns null, leaving mol unchanged, if the SMILES fails to parse or gives no atoms.
     * Otherwise it rebuilds mol from the atomic numbers in order, then adds the bonds with their
     * types, and runs a valence check.
     */
    public Molecule fillFromSmiles(String smilesString, Molecule mol) {
        Molecule m = createMol();   
        SmilesImport si = new SmilesImport();
        try {
            si.readMol(smilesString, m);
            if (m.getAtomCount() == 0)
                return null;
        } catch (IOException e) {
            return null;
        }
        int numAtoms = m.getAtomCount();
        for(int i=0;i<numAtoms;i++)mol.reuseAtom(m.getAtom(i).getAtno(), i);
        mol.endReuse(numAtoms);
        int numBonds = m.getBondCount();
        for(int i=0;i<numBonds;i++){
            // Bond ends are mapped by atom position, so each copied bond joins the same positions
            // in mol.
            int atomIndex1 = m.indexOf(m.getBond(i).getAtom1());
            int atomIndex2 = m.indexOf(m.getBond(i).getAtom2());
            int order = m.getBond(i).getType();
            MolBond b = new MolBond(mol.getAtom(atomIndex1), mol.getAtom(atomIndex2), order);
            mol.add(b);
        }
        mol.valenceCheck();
        return mol;
    }

}
