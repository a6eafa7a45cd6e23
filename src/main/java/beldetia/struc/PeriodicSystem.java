package beldetia.struc;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.core.ChemConst;
import beldetia.util.DotfileUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

/**
 * A helper class to allow convenient access to data about chemical elements, i.e.
 * string names, atomic numbers, weights, etc.
 */
@PublicAPI
public class PeriodicSystem extends ChemConst{
    
    private static Logger log = Logger.getLogger(PeriodicSystem.class.getName());
    private static final String DIR = "/beldetia/";
    private static final String ELEMENT_FILE = "elements.zip";
    private static final String ELEMENT_FILE_UNCOMP = "elements.txt";
    private static final String ISOTOPE_FILE_OLD_FORMAT = "isotopes.data";
    private static final String ISOTOPE_FILE = "isotopes.zip";
    private static final String ISOTOPE_FILE_UNCOMP = "isotopes.txt";
    private static final int ISOTOPE_FILE_HEADER = 0xfac20001;

    /**
     * Created when this class initializes, which reads the elements file. Every static method
     * below delegates to it.
     */
    private static PeriodicSystemInstance INSTANCE = new PeriodicSystemInstance();

    /**
     * Returns the flat isotope index for atomic number z and mass number m, or -1.
     */
    static int indexOfIsotope(int z, int m) {
        return INSTANCE.indexOfIsotope(z, m);
    }

    /**
     * Number of elements
     */
    public static int getElementCount() {
        return INSTANCE.getElementCount();
    }


    /**
     * Number of isotopes
     */
    public static int getIsotopeCount() {
        return INSTANCE.getIsotopeCount();
    }


    /**
     * Number of isotopes of given atno
     */
    public static int getIsotopeCount(int z) {
        return INSTANCE.getIsotopeCount(z);
    }


    /**
     * Mass number of the i. isotope of given atno
     */
    public static int getIsotope(int z, int i) {
        return INSTANCE.getIsotope(z, i);
    }


    /**
     * Returns the name of the element
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     */
    public static String getName(int z) {
        return INSTANCE.getName(z);
    }

    /**
     * Returns the symbol of the element
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     */
    public static String getSymbol(int z) {
        return INSTANCE.getSymbol(z);
    }

    /**
     * Returns the mass of the element.
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     */
    public static double getMass(int z) {
        return getMass(z, 0);
    }

    /**
     * Returns the mass of the element, or of its isotope with mass number m
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     * @param m isotope mass number, 0 for the element
     * @return actual atomic mass
     */
    public static double getMass(int z, int m) {
        return INSTANCE.getMass(z, m);
    }

    /**
     * Returns the precision of mass of the element.
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     */
    public static int getMassPrecision(int z) {
        return getMassPrecision(z, 0);
    }

    /**
     * Returns the precision of mass of the element, or of its isotope with mass number m
     * @param z atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
     * @param m isotope mass number, 0 for the element
     * @return precision of mass
     */
    public static int getMassPrecision(int z, int m) {
        return INSTANCE.getMassPrecision(z, m);
    }


    /**
     * return abundance of given isotope, 0 if unknown
     */
    public static double getAbundance(int z, int m) {
        return INSTANCE.getAbundance(z, m);
    }


    /**
     * return most frequent natural isotope
     * @return mass number. 0 if not found
     */
    public static int getMostFrequentNaturalIsotope(int z) {
        return INSTANCE.getMostFrequentNaturalIsotope(z);
    }


    /**
     * @deprecated Use {@link #findAtomicNumber}
     */
    @Deprecated 
    public static int getAtomicNumber(String symbol) {
        return INSTANCE.getAtomicNumber(symbol);
    }

    /**
     * @return the atomic number of the element with given symbol
     */
    public static int findAtomicNumber(String symbol) throws IllegalArgumentException {
        return INSTANCE.findAtomicNumber(symbol);
    }


    /**
     * @return true if symbol is a chemical symbol
     */
    public static boolean isAtomicSymbol(String symbol){
        return INSTANCE.isAtomicSymbol(symbol);
    }

    /**
     * @return atomic radius of given atno
     */
    public static double getAtomicRadius(int z) {
        return INSTANCE.getAtomicRadius(z);
    }

    /** 
     * Return covalent radius (single bond) for given atno
     */
    public static double getCovalentRadius(int z) {
        return getCovalentRadius(z, 1);
    }


    /** 
     * Return covalent radius for given bond order
     */
    public static double getCovalentRadius(int z, int t) {
        return INSTANCE.getCovalentRadius(z, t);
    }


    /** 
     * Van der Waals radius of given atno
     */
    public static double getVanDerWaalsRadius(int z) {
        return INSTANCE.getVanDerWaalsRadius(z);
    }


    public static int getRow(int z) {
        return INSTANCE.getRow(z);
    }


    public static boolean isMetal(int z) {
        return INSTANCE.isMetal(z);
    }


    public static boolean isAlkaliMetal(int z) {
        return INSTANCE.isAlkaliMetal(z);
    }


    public static boolean isAlkalineEarthMetal(int z) {
        return INSTANCE.isAlkalineEarthMetal(z);
    }


    public static boolean isOtherMetal(int z) {
        return INSTANCE.isOtherMetal(z);
    }


    public static boolean isTransitionMetal(int z) {
        return INSTANCE.isTransitionMetal(z);
    }


    public static boolean isLanthanideMetal(int z) {
        return INSTANCE.isLanthanideMetal(z);
    }


    public static boolean isActinideMetal(int z) {
        return INSTANCE.isActinideMetal(z);
    }


    public static boolean isMetalloid(int z) {
        return INSTANCE.isMetalloid(z);
    }


    public static boolean isHalogen(int z) {
        return INSTANCE.isHalogen(z);
    }


    public static boolean isNobleGas(int z) {
        return INSTANCE.isNobleGas(z);
    }

    /**
     * Container class for holding periodic system instance so it won't get
     * initialized in case the PeriodicSystem class is only used implicitly.
     */
    private static class PeriodicSystemInstance extends ChemConst{

        private String[] ELEMENT_NAME;
        private String[] ELEMENT_SYMBOL;
        private double[] ELEMENT_MASS;
        private int[] ELEMENT_MASS_PRECISION;
        private double[] ATOMIC_RADIUS;
        private double[] COVALENT_RADIUS_SINGLE;
        private double[] COVALENT_RADIUS_DOUBLE;
        private double[] COVALENT_RADIUS_TRIPLE;
        private double[] VANDERWAALS_RADIUS;

        private int[] ATOMIC_NUMBER_1;
        private int[] ATOMIC_NUMBER_2;


        // isotope data, read lazily
        private IsotopeDataHolder isotopeData = null;

        public PeriodicSystemInstance(){
            InputStream resource = null;
            boolean userSpecified = false;
            try {
                // Lookup order: the user's zipped file (first entry), then the user's plain text
                // file, then the built-in resource. userSpecified records whether a user file was
                // found, which decides how read errors are handled.
                resource = new ZipInputStream (DotfileUtil.open(ELEMENT_FILE));
                ((ZipInputStream) resource).getNextEntry();
                userSpecified = true;
            } catch (Exception ex) {
                try {
                    resource = DotfileUtil.open(ELEMENT_FILE_UNCOMP);
                    userSpecified = true;
                } catch (Exception e) {

                }
            }
            // Reached when neither user file could be opened, because resource is still null.
            if (resource == null){
                resource = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, DIR + ELEMENT_FILE_UNCOMP);
            }
            readElements(resource, userSpecified);
        }

        /*
         * Reads the tab separated elements file into memory: a line with the
         * element count, a header line, then one line per element.
         */
        private void readElements(InputStream inputStream, boolean userSpecified) {
            int elementIndex = 0;
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                try {

                    String line = br.readLine();
                    if (line == null) {
                        throw new FileNotFoundException();
                    }
                    int elements = Integer.parseInt(line.trim());
                    br.readLine();

                    ELEMENT_NAME = new String[elements];
                    ELEMENT_SYMBOL = new String[elements];
                    ELEMENT_MASS = new double[elements];
                    ELEMENT_MASS_PRECISION = new int[elements];
                    ATOMIC_RADIUS = new double[elements];
                    VANDERWAALS_RADIUS = new double[elements];
                    COVALENT_RADIUS_SINGLE = new double[elements];
                    COVALENT_RADIUS_DOUBLE = new double[elements];
                    COVALENT_RADIUS_TRIPLE = new double[elements];

                    for (int i = 0; i < elements; i++) {
                        line = br.readLine();
                        if (line == null) {
                            throw new EOFException();
                        }
                        StringTokenizer st = new StringTokenizer(line, "\t");
                        // The first column is the 1-based atomic number, so rows may come in any
                        // order. Every index from 1 to the count must appear once, or some slots
                        // stay null and later lookups fail.
                        elementIndex = Integer.parseInt(st.nextToken()) - 1;
                        ELEMENT_SYMBOL[elementIndex] = st.nextToken();
                        ELEMENT_NAME[elementIndex] = st.nextToken();
                        String atomicMass = st.nextToken().trim();
                        // Digits after the decimal point, taken from the text as written: "12.011"
                        // gives 6-2-1 = 3. With no '.' indexOf is -1, so the result is the full
                        // length, e.g. "12" gives 2.
                        ELEMENT_MASS_PRECISION[elementIndex] = atomicMass.length()-atomicMass.indexOf('.')-1;
                        ELEMENT_MASS[elementIndex] = Double.valueOf(atomicMass);
                        ATOMIC_RADIUS[elementIndex] = Double.valueOf(st.nextToken());
                        VANDERWAALS_RADIUS[elementIndex] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_SINGLE[elementIndex] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_DOUBLE[elementIndex] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_TRIPLE[elementIndex] = Double.valueOf(st.nextToken());
                    }

                    // Lookup tables for one- and two-letter symbols. -1 marks an unknown symbol,
                    // which getAtomicNumber passes back as is.
                    ATOMIC_NUMBER_1 = new int[26];
                    for (int i = 0; i < ATOMIC_NUMBER_1.length; i++) {
                        ATOMIC_NUMBER_1[i] = -1;
                    }
                    ATOMIC_NUMBER_2 = new int[676];
                    for (int i = 0; i < ATOMIC_NUMBER_2.length; i++) {
                        ATOMIC_NUMBER_2[i] = -1;
                    }

                    for (int i = 0; i < ELEMENT_SYMBOL.length; i++) {
                        // Upper-case first letter mapped to 0..25 ('A' is 65). Symbols must start
                        // with an upper-case ASCII letter, or the index falls outside the 26-slot
                        // table.
                        int c1 = ELEMENT_SYMBOL[i].charAt(0) - 65;
                        if (ELEMENT_SYMBOL[i].length() == 1) {
                            ATOMIC_NUMBER_1[c1] = i + 1;
                        }

                        if (ELEMENT_SYMBOL[i].length() == 2) {
                            // Two-letter symbols go into a 26x26 table: first letter (upper case)
                            // times 26 plus second letter (lower case, 'a' is 97). For "Cl": 2*26
                            // + 11 = 63.
                            ATOMIC_NUMBER_2[c1 * 26 + ELEMENT_SYMBOL[i].charAt(1) - 97] = i + 1;
                        }
                    }

                    /*
                     * "D" and "T" (deuterium, tritium) are read as hydrogen
                     */
                    ATOMIC_NUMBER_1[3] = 1;
                    // Both entries map "D" and "T" to atomic number 1, even if the file's table
                    // gave those letters another value. This must run after the loop above so that
                    // it takes effect.
                    ATOMIC_NUMBER_1['T' - 'A'] = 1;

                } finally {
                    br.close();
                }
            } catch (Exception ex) {
                // A broken file the user supplied is a hard error. A broken built-in resource is
                // only printed, and the arrays may be left null or partly filled.
                if (userSpecified) {
                    throw new RuntimeException("Error during reading user specified elements file. Check user_home/beldetia/elements.zip", ex);
                } else {
                    ex.printStackTrace();
                }
            }
        }

        /*
         * Container to provide lazy initialization for isotope data: only read them if needed.
         */
        private class IsotopeDataHolder{
            double[] ISOTOPE_MASS;
            int[] ISOTOPE_MASS_PRECISION;
            int[] ISOTOPE_NEUTRON;
            double[] ISOTOPE_ABUNDANCE;
            int[] ISOTOPE_COUNT;
            int[] ISOTOPE_POSITION;
            int[] MOST_FREQUENT_NATURAL_ISOTOPE;

            public IsotopeDataHolder(){
                // A user file in the old binary format takes precedence. The text formats are read
                // only when that file is absent or fails to load.
                boolean success = readIsotopesFromOldFormat();
                if (!success){
                    readIsotopes();
                }
            }

            private boolean readIsotopes() {
                InputStream resource = null;
                try {
                    resource = new ZipInputStream (DotfileUtil.open(ISOTOPE_FILE));
                    ((ZipInputStream) resource).getNextEntry();
                } catch (Exception ex) {
                    try {
                        resource = DotfileUtil.open(ISOTOPE_FILE_UNCOMP);
                    } catch (IOException e) {

                    }
                }
                if (resource == null){
                    resource = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, DIR + ISOTOPE_FILE_UNCOMP);
                }
                readIsotopesFromResource(resource);
                return true;
            }

            private void readIsotopesFromResource(InputStream inputStream) {
                // This needs element data to be loaded already, because the per-element arrays are
                // sized from it.
                int elements = PeriodicSystem.getElementCount();
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    ISOTOPE_COUNT = new int[elements];
                    ISOTOPE_POSITION = new int[elements];
                    MOST_FREQUENT_NATURAL_ISOTOPE = new int[elements];
                    for (int i = 0; i < elements; i++) {
                        MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
                    }
                    DoubleVector isotope_mass = new DoubleVector();
                    IntVector isotope_mass_precision = new IntVector();
                    IntVector isotope_neutron = new IntVector();
                    DoubleVector isotope_abundance = new DoubleVector();

                    int isotopeCount = 0;
                    int isotopeCountForElement = 0;
                    // Element 1's start is never set in the loop, so it stays 0. That is only
                    // correct if the file begins with element 1.
                    int currentElement = 1;
                    String line = br.readLine();
                    while (line != null){
                        // Header lines start with "Atno" and are skipped wherever they appear.
                        if (line.startsWith("Atno")){
                            line = br.readLine();
                            continue;
                        }
                        String[] data = line.split("\t");
                        int atNo = Integer.parseInt(data[0]);
                        int neutronCount = Integer.parseInt(data[1]);
                        double mass = Double.parseDouble(data[2]);
                        // Digits after the decimal point. With no '.' this is the full length.
                        int precision = data[2].length()-(data[2].indexOf(".") + 1);
                        double abundance = Double.parseDouble(data[3]);

                        isotope_mass.add(mass);
                        isotope_mass_precision.add(precision);
                        isotope_neutron.add(neutronCount);
                        isotope_abundance.add(abundance);
                        // An abundance of exactly 100 marks the reference isotope for the element.
                        // The last match wins.
                        if (abundance == 100){
                            MOST_FREQUENT_NATURAL_ISOTOPE[atNo - 1] = isotopeCount;
                        }
                        isotopeCount++;

                        // Rows must be grouped by atomic number, starting with element 1. Counts
                        // are only closed off when the atomic number changes, so a group that
                        // comes back later would overwrite the earlier one.
                        if (currentElement == atNo){
                            isotopeCountForElement++;
                        } else{
                            // if the next isotope belongs to an other element
                            ISOTOPE_COUNT[currentElement - 1] = isotopeCountForElement;
                            // position of the first isotope of the new element
                            ISOTOPE_POSITION[atNo - 1] = isotopeCount - 1;
                            currentElement = atNo;
                            // since the first isotope of a new element is read
                            isotopeCountForElement = 1;
                        }
                        line = br.readLine();
                    }
                    // Setting last element's isotope number and its position
                    ISOTOPE_COUNT[currentElement - 1] = isotopeCountForElement;
                    // The last group's start is worked out from the totals. Earlier groups' starts
                    // were set when each group began.
                    ISOTOPE_POSITION[currentElement - 1] = isotopeCount - isotopeCountForElement;
                    br.close();

                    ISOTOPE_MASS = isotope_mass.toArray();
                    ISOTOPE_MASS_PRECISION = isotope_mass_precision.toArray();
                    ISOTOPE_NEUTRON = isotope_neutron.toArray();
                    ISOTOPE_ABUNDANCE = isotope_abundance.toArray();
                } catch (IOException ioe){
                    throw new RuntimeException("Can't read isotope file.", ioe);
                } catch (NumberFormatException nfe){
                    throw new RuntimeException("Can't read isotope file. Malformed number ", nfe);
                }
            }

            /*
             * Reads a user specified isotopes file in the old binary format,
             * kept for backward compatibility.
             */
            private boolean readIsotopesFromOldFormat() {
                InputStream resource = null;
                try {
                    resource = DotfileUtil.open(ISOTOPE_FILE_OLD_FORMAT);
                    // Having no old-format file is normal and means the text formats are used
                    // next. Any exception here also falls back silently.
                    if (resource == null) {
                        return false;
                    } else {
                        log.warning("Isotopes defined in old format. This may be removed in further versions.");
                        readIsotopesOldFormat(resource, true);
                        return true;
                    }
                } catch (Exception ex) {
                    return false;
                }
            }

            /*
         * Reads the binary isotopes.data file into memory: a header int,
         * the isotope count, then per isotope a flags byte, an optional
         * neutron count byte, the encoded mass and an optional abundance.
         */
    void readIsotopesOldFormat(InputStream inputStream, boolean userSpecified){
        int elements = PeriodicSystem.getElementCount();
        int elementIndex = 0;
        try {
            DataInputStream in = new DataInputStream(inputStream);
            try {
                if (in.readInt() != ISOTOPE_FILE_HEADER) {
                    throw new IOException("Malformed isotopes.data file. " + "You might need to recreate isotopes.data file, " + "and/or clean the client side Java cache.");
                }
                // The isotope count is read as an unsigned 16-bit value, 0..65535.
                int isotopes = in.readShort() & 0xffff;
                ISOTOPE_MASS = new double[isotopes];
                ISOTOPE_MASS_PRECISION = new int[isotopes];
                ISOTOPE_NEUTRON = new int[isotopes];
                ISOTOPE_ABUNDANCE = new double[isotopes];
                ISOTOPE_COUNT = new int[elements];
                ISOTOPE_POSITION = new int[elements];
                MOST_FREQUENT_NATURAL_ISOTOPE = new int[elements];
                int i;
                for (i = 0; i < elements; i++) {
                    MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
                }

                int atno = 0;
                int neutrons = 0;
                for (i = 0; i < isotopes; i++) {
                    byte flags = in.readByte();
                    // Flag bit 0 starts the next element: atno rises by one and an explicit
                    // neutron count follows. Otherwise the isotope has one more neutron than the
                    // one before. So isotopes must be listed by element, in rising neutron order,
                    // with no element skipped.
                    if ((flags & 1) != 0) {
                        // next element
                        atno++;
                        neutrons = ((int) in.readByte()) & 0xff;
                    } else {
                        neutrons++;
                    }

                    int imass = in.readInt();
                    // The stored int is a fixed-point offset from the mass number, scaled by 2e9
                    // and shifted by -0.125. For example, imass 250000000 gives exactly the mass
                    // number (0.125 - 0.125).
                    double mass = atno + neutrons + (double) imass / 2000000000 - 0.125;
                    double abundance = 0.0;
                    if ((flags & 2) != 0) {
                        int iabundance = in.readInt();
                        // Abundance is stored as a fixed-point int scaled by 1e7, so 1000000000
                        // means 100 percent.
                        abundance = (double) iabundance / 10000000;
                    }

                    elementIndex = atno - 1;
                    // The first isotope seen for an element marks where its run begins in the flat
                    // arrays.
                    if (ISOTOPE_COUNT[elementIndex] == 0) {
                        ISOTOPE_POSITION[elementIndex] = i;
                    }
                    ISOTOPE_COUNT[elementIndex]++;

                    ISOTOPE_NEUTRON[i] = neutrons;
                    // Bits 2-5 of the flags byte hold the mass precision, giving values 0..15.
                    ISOTOPE_MASS_PRECISION[i] = (flags >> 2) & 15;
                    ISOTOPE_MASS[i] = mass;
                    ISOTOPE_ABUNDANCE[i] = abundance;

                    // An abundance of exactly 100 marks the reference isotope. If several match,
                    // the last one wins.
                    if (ISOTOPE_ABUNDANCE[i] == 100) {
                        MOST_FREQUENT_NATURAL_ISOTOPE[elementIndex] = i;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            if (userSpecified) {
                throw new RuntimeException("Error during reading user specified isotopes file. Check user_home/beldetia/isotopes.data", ex);
            } else {
                ex.printStackTrace();
            }
        }
    }
        }

        /*
         * Get isotope related data. If this is the first time, then isotope file is read.
         */
        public IsotopeDataHolder getIsotopeDataHolder(){
            // The isotope file is read on the first isotope query. Creation is not synchronized,
            // so two threads calling at once may each read the file.
            if (isotopeData == null){
                isotopeData = new IsotopeDataHolder();
            }
            return isotopeData;
        }

        //==============================Isotope region===============================

        /*
         * Index of the isotope of atno with the given mass number,
         * -1 if this is not a valid isotope
         */
        int indexOfIsotope(int atno, int atomicNumber){
            // Scans only this element's run in the flat arrays. The mass number is atno plus the
            // neutron count. The parameter named atomicNumber holds the mass number. Out-of-range
            // atno returns -1 without reading isotope data.
            if (atno <= 0 || atno > getElementCount()){
                return -1;
            } else{
                for (int i = 0; i < getIsotopeDataHolder().ISOTOPE_COUNT[atno - 1]; i++){
                    // number of neutrons
                    if (atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + i] == atomicNumber){
                        return getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + i;
                    }
                }
                return -1;
            }
        }

        /**
         * Number of elements
         */
        public int getElementCount() {
            return ELEMENT_SYMBOL.length;
        }


        /**
         * Number of isotopes
         */
        public int getIsotopeCount() {
            return getIsotopeDataHolder().ISOTOPE_NEUTRON.length;
        }


        /**
         * Number of isotopes for specified atno
         */
        public int getIsotopeCount(int atno) {
            if (atno <= 0 || atno > getElementCount()) {
                return 0;
            }
            return getIsotopeDataHolder().ISOTOPE_COUNT[atno - 1];
        }


        /**
         * Mass number of the i. isotope of atno
         */
        public int getIsotope(int atno, int i) {
            if (atno <= 0 || atno > getElementCount() || i < 0 || i >= getIsotopeCount(atno)) {
                return 0;
            }
            return atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + i];
        }


        /**
         * Returns the name of the element
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         */
        public String getName(int atno) {
            if(atno <= 0 || atno > getElementCount()) {
                return "";
            }
            return ELEMENT_NAME[atno-1];
        }

        /**
         * Returns the symbol of the element
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         */
        public String getSymbol(int atno) {
            if (atno <= 0 || atno > getElementCount()) {
                return "";
            }
            return ELEMENT_SYMBOL[atno-1];
        }

        /**
         * Returns the mass of the element.
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         */
        public double getMass(int atno) {
            return getMass(atno, 0);
        }

        /**
         * Returns the mass of the element, or of its isotope with given mass number
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         * @param mass isotope mass number, 0 for the element
         * @return actual atomic mass
         */
        public double getMass(int atno, int mass) {
            if(atno <= 0 || atno > getElementCount()) {
                return 0.0;
            }
            if (mass == 0) {
                return ELEMENT_MASS[atno-1];
            }
            int index = indexOfIsotope(atno, mass);
            // A valid index means the isotope was found. A mass number that does not match any
            // isotope gives 0.0 rather than the element mass.
            return (index != -1) ? getIsotopeDataHolder().ISOTOPE_MASS[indexOfIsotope(atno, mass)] : 0.0;
        }

        /**
         * Returns the precision of mass of the element.
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         */
        public int getMassPrecision(int atno) {
            return getMassPrecision(atno, 0);
        }

        /**
         * Returns the precision of mass of the element, or of its isotope with given mass number
         * @param atno atomic number (1 is hydrogen, 2 is helium, 6 is carbon, ...)
         * @param mass isotope mass number, 0 for the element
         * @return precision of mass
         */
        public int getMassPrecision(int atno, int mass) {
            if(atno <= 0 || atno > getElementCount()) {
                return 0;
            }
            if (mass == 0) {
                return ELEMENT_MASS_PRECISION[atno-1];
            }
            int index = indexOfIsotope(atno, mass);
            return (index != -1) ? getIsotopeDataHolder().ISOTOPE_MASS_PRECISION[indexOfIsotope(atno, mass)] : 0;
        }


        /**
         * return abundance of given isotope, 0 if unknown
         */
        public double getAbundance(int atno, int mass) {
            // indexOfIsotope already gives -1 for an out-of-range atno, so no separate range check
            // is needed here.
            int index = indexOfIsotope(atno, mass);
            return (index != -1) ? getIsotopeDataHolder().ISOTOPE_ABUNDANCE[index] : 0.0;
        }


        /**
         * return most frequent natural isotope
         * @return mass number. 0 if not found
         */
        public int getMostFrequentNaturalIsotope(int atno) {
            int index = -1;
            if (atno > 0 && atno <= getElementCount()) {
                index = getIsotopeDataHolder().MOST_FREQUENT_NATURAL_ISOTOPE[atno - 1];
            }
            // Returns a mass number, not an index: atno plus the stored neutron count. If no
            // isotope has abundance 100, the result is 0.
            return (index != -1) ? atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[index] : 0;
        }


        /**
         * @deprecated Use {@link #findAtomicNumber}
         */
        @Deprecated 
        public int getAtomicNumber(String symbol) {
            // Accepts only 1 or 2 characters. Letters are matched regardless of case, so "cl",
            // "CL" and "Cl" all find chlorine.
            if (symbol == null || symbol.length() < 1 || symbol.length() > 2) {
                return -1;
            }

            int c1 = symbol.charAt(0);
            if (c1 > 'A' - 1 && c1 < 'Z' + 1) {
                c1 -= 'A';
            } else if (c1 > 'a' - 1 && c1 < 'z' + 1) {
                c1 -= 'a';
            } else {
                return -1;
            }

            if (symbol.length() == 1) {
                return ATOMIC_NUMBER_1[c1];
            }

            int c2 = symbol.charAt(1);
            if (c2 > 'A' - 1 && c2 < 'Z' + 1) {
                c2 -= 'A';
            } else if (c2 > 'a' - 1 && c2 < 'z' + 1) {
                c2 -= 'a';
            } else {
                return -1;
            }

            // Unknown combinations return the -1 placed in the table at load time.
            return ATOMIC_NUMBER_2[c1 * 26 + c2];
        }

        /**
         * @return the atomic number of the element with given symbol
         */
        public int findAtomicNumber(String symbol) throws IllegalArgumentException {
            int atno = getAtomicNumber(symbol);
            if (atno < 0) {
                throw new IllegalArgumentException("Unknown chemical element: " + symbol);
            }
            return atno;
        }

        /**
         * @return true if symbol is a chemical symbol
         */
        public boolean isAtomicSymbol(String symbol){
            if (getAtomicNumber(symbol) < 0){
                return false;
            }else{
                return true;
            }

        }

        /**
         * @return atomic radius of given atno
         */
        public double getAtomicRadius(int atno) {
            double result = 0;
            if (atno > 0 && atno <= getElementCount()) {
                result = ATOMIC_RADIUS[atno - 1];
            }
            // A radius of 0 in the data, or an out-of-range atno, falls back to 1.5.
            return result != 0 ? result : 1.5;
        }

        /**
         * Return covalent radius (single bond) for given atno
         */
        public double getCovalentRadius(int atno) {
            return getCovalentRadius(atno, 1);
        }


        /**
         * Return covalent radius for given bond order
         */
        public double getCovalentRadius(int atno, int order) {
            double result = 0;
            if (atno > 0 && atno <= getElementCount()) {
                // Any order other than 2 or 3, including 0 and aromatic codes, uses the
                // single-bond radius.
                switch (order) {
                    case 2:
                        result = COVALENT_RADIUS_DOUBLE[atno - 1];
                        break;
                    case 3:
                        result = COVALENT_RADIUS_TRIPLE[atno - 1];
                        break;
                    default:
                        result = COVALENT_RADIUS_SINGLE[atno - 1];
                        break;
                }
            }
            return result != 0 ? result : 1.5;
        }

        /**
         * Van der Waals radius of given atno
         */
        public double getVanDerWaalsRadius(int atno) {
            double result = 0.0;
            if (atno > 0 && atno <= getElementCount()) {
                result = VANDERWAALS_RADIUS[atno - 1];
            }
            // A missing radius (0) or an out-of-range atno falls back to 2.0.
            return result != 0.0 ? result : 2.0;
        }


        /**
         * Returns the period by fixed atomic-number limits. It is 0 outside 1..element count, so
         * elements past 118 also give 0.
         */
        public int getRow(int atno) {
            if (atno < 1 || atno > getElementCount()) {
                return 0;
            }
            if (atno <= 2) {
                return 1;
            }
            if (atno <= 10) {
                return 2;
            }
            if (atno <= 18) {
                return 3;
            }
            if (atno <= 36) {
                return 4;
            }
            if (atno <= 54) {
                return 5;
            }
            if (atno <= 86) {
                return 6;
            }
            if (atno <= 118) {
                return 7;
            }
            return 0;
        }


        /**
         * A fixed split by atomic number: for example 3-4, 11-13, 19-32, 37-51, 55-84 and 87-108
         * count as metals. Values of 0 or below return false.
         */
        public boolean isMetal(int atno) {
            if (atno > 118) {
                return false;
            }
            if (atno > 108) {
                return false;
            }
            if (atno > 86) {
                return true;
            }
            if (atno > 84) {
                return false;
            }
            if (atno > 54) {
                return true;
            }
            if (atno > 51) {
                return false;
            }
            if (atno > 36) {
                return true;
            }
            if (atno > 32) {
                return false;
            }
            if (atno > 18) {
                return true;
            }
            if (atno > 13) {
                return false;
            }
            if (atno > 10) {
                return true;
            }
            if (atno > 4) {
                return false;
            }
            if (atno >= 3) {
                return true;
            }
            return false;
        }


        public boolean isAlkaliMetal(int atno) {
            // Atomic numbers 6-8 are excluded up front. Hydrogen shares column 1 but is not
            // counted as an alkali metal.
            if (atno >= 6 && atno <= 8) {
                return false;
            }
            return getColumn(atno) == 1 && atno != 1;
        }


        public boolean isAlkalineEarthMetal(int atno) {
            if (atno >= 6 && atno <= 8) {
                return false;
            }
            return getColumn(atno) == 2;
        }


        public boolean isOtherMetal(int atno) {
            if (atno >= 6 && atno <= 8) {
                return false;
            }
            int row = getRow(atno);
            int col = getColumn(atno);
            if (row < 3) {
                return false;
            }
            // Only columns 13-15 from row 3 down are considered. Which rows count as metals
            // depends on the column, as shown below.
            if (col < 13 || col > 15) {
                return false;
            }
            if (row <= 4 && col == 13) {
                return true;
            }
            if (row == 5 && col != 15) {
                return true;
            }
            if (row == 6) {
                return true;
            }
            return false;
        }


        public boolean isTransitionMetal(int atno) {
            if (atno >= 6 && atno <= 8) {
                return false;
            }
            int row = getRow(atno);
            int col = getColumn(atno);
            if (col <= 2 || col >= 13) {
                return false;
            }
            // Column 3 in rows 6 and 7 is left out here. Those elements are covered by
            // isLanthanideMetal and isActinideMetal.
            if ((row == 6 || row == 7) && col == 3) {
                return false;
            }
            return true;
        }


        public boolean isLanthanideMetal(int atno) {
            return atno >= 57 && atno <= 71;
        }


        public boolean isActinideMetal(int atno) {
            return atno >= 89 && atno <= 103;
        }


        public boolean isMetalloid(int atno) {
            return (atno == 5 || atno == 14 || atno == 32 || atno == 33 || 
                    atno == 51 || atno == 52 || atno == 84);
        }


        public boolean isHalogen(int atno) {
            return (atno == 9 || atno == 17 || atno == 35 || atno == 53 || 
                    atno == 85);
        }


        public boolean isNobleGas(int atno) {
            // Depends on getColumn, so it holds only for atomic numbers that getColumn maps to a
            // column.
            return getColumn(atno) == 18;
        }

    } //end of PeriodicSystemInstance
}
