/*
 * Wraps a MolAtom as a node of a tree with a parent link, a growable array of child branches, an
 * index and an integer weight from atomic and mass number. Stereo constructors fold chirality and
 * E/Z values into a topology number, and phantom nodes carry index -1, with setToPhantom also
 * dropping branches and reducing the weight.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;

final class DiGraphElement {
    /**
     * Constructors XOR chirality with this mask whenever bit 8 or 16 is set, swapping them: 8
     * becomes 16, 16 becomes 8, 24 becomes 0, other bits unchanged.
     */
    static final int CHIRALITY_MASK = 24;
    static final int CHIRALITY_R = 8;
    static final int CHIRALITY_S = 16;

    public static final int ATNO_WEIGHT = 10000;
    public static final int ISOTOPE_WEIGHT = 100;
    private MolAtom node;
    private int idx = -1;
    private DiGraphElement[] branches;
    private int branchLength = 0;
    private DiGraphElement parent = null;
    private int weight = 0;

    static final int PHANTOM_DENOMINATOR = 100;

    /* aux field */
    private int order = 0;
    /**
     * Swapped chirality plus the E/Z value; 0 for constructors without stereo arguments.
     */
    private int topology = 0;

    public DiGraphElement() {}

    public DiGraphElement(MolAtom atom, int id) {

        node = atom;
        idx = id;
        topology = 0;
        weight = calcWeight(atom);
    }

    public DiGraphElement(MolAtom atom, int id, int chirality, int ezStereo, DiGraphElement parentElement) {

        node = atom;
        idx = id;

        chirality = ((chirality & CHIRALITY_MASK) != 0) ?
            chirality ^ CHIRALITY_MASK : chirality;
        topology = chirality + ezStereo;
        weight = calcWeight(atom);
        parent = parentElement;
    }


    public DiGraphElement(MolAtom atom, int id, int chirality, int ezStereo, int w) {
        
        node = atom;
        idx = id;

        chirality = ((chirality & CHIRALITY_MASK) != 0) ?
            chirality ^ CHIRALITY_MASK : chirality;
        topology = chirality + ezStereo;
        weight = w;
    }

    /**
     * The weight is computed from atom even for phantoms, so atom must not be null; node and index
     * are cleared only when phantom is true.
     */
    public DiGraphElement(MolAtom atom, int id, boolean phantom) {
        
        node = phantom?null:atom;
        idx = phantom?-1:id;
        
        topology = 0;
        weight = calcWeight(atom);
    }

    /**
     * Unlike the boolean-only constructor, a phantom keeps its atom here and only loses its index;
     * no parent is set.
     */
    public DiGraphElement(MolAtom atom, int id, int chirality, int ezStereo, boolean phantom) {

        node = atom;
        idx = phantom?-1:id;

        chirality = ((chirality & CHIRALITY_MASK) != 0) ?
            chirality ^ CHIRALITY_MASK : chirality;
        topology = chirality + ezStereo;
        weight = calcWeight(atom);
    }


    public DiGraphElement(int w) {

        node = null;
        idx = -1;
        topology = 0;
        weight = w;
    }

    public int getTopology(){
        return topology;
    }

    public int getIdx(){
        return idx;
    }
    
    public void setIdx(int i){
        idx = i;
    }

    /**
     * Returns the internal array, which may hold null slots past the last added branch.
     */
    public DiGraphElement[] getBranches(){
        return branches;
    }
    
    public DiGraphElement getBranch(int i){
        if(i<branches.length){
            return branches[i];
        } else {
            return null;
        }
    }
    
    public DiGraphElement getBranch(MolAtom n){
        if(branches==null) return null;
        for(int i=0; i<branches.length; i++){
            if(branches[i] != null && branches[i].getNode() == n) return branches[i];
        }
        return null;
    }
    
    public void setBranches(DiGraphElement[] br){
        branches = br;
    }

    /**
     * Starts with four slots and grows by four when full, copying the existing branches.
     */
    public void addBranch(DiGraphElement b){
        if(branches==null) {
            branches = new DiGraphElement[4];
        } else {
            if(branchLength==branches.length) {
                DiGraphElement[] tmp = new DiGraphElement[branchLength+4];
                System.arraycopy(branches,0,tmp,0,branchLength);
                branches = tmp;
            }
        }
        branches[branchLength++] = b;
    }

    public DiGraphElement getParent() {
        return parent;
    }

    public void setNode(MolAtom atom, int id){
        node = atom;
        idx = id;
        weight = calcWeight(atom);
    }

    /**
     * Integer division: a weight of 61300 becomes 6130.
     */
    public void setToPhantom(){
        idx = -1;
        branches = null;
        branchLength = 0;
        weight = calcWeight(node)/10;
    }

    public MolAtom getNode(){
        return node;
    }

    public int getWeight(){
        return weight;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int w) {
        order = w;
    }
    
    /**
     * Atomic number 130 is weighted as 0. Weight is atno times 10000 plus mass number times 100,
     * e.g. atno 6 with mass 13 gives 61300; element rank outweighs isotope while mass numbers stay
     * below 100.
     */
    static int calcWeight(MolAtom atom) {
        int w = 0;
        int atno = atom.getAtno();
        atno = atno==130?0:atno;

        w+=atno*ATNO_WEIGHT;
        w+=atom.getMassno()*ISOTOPE_WEIGHT;
        return w;
    }
    
    /**
     * Adds the branch array length, empty slots included, and the counts of every non-null branch
     * recursively; the node itself is not counted.
     */
    int getNodeCount(){
        int n = branches==null?0:branches.length;
        int i = n-1;
        for(;i>=0;i--){
            if(branches[i]!=null) n += branches[i].getNodeCount();
        }
        return n;
    }
    
    
}
