/*
 * Wraps a MoleculeGraph as a drawable object, delegating point count, points, transform, center
 * and emptiness to the graph. Hit distance and selection work on the graph union, taking the
 * nearest atom or bond segment, or the atoms' selected flags. A transient
 * atom-to-electron-container map is created lazily, accepts only atoms present in the graph, and
 * drops entries as containers or atoms are removed. Serialization writes a version byte and the
 * graph only, so both a deserialized object and a clone start with no mapping.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
    The MChemicalStruct object is a data container for chemical structures.
 */

@PublicAPI
public class MChemicalStruct extends MObject{
	
   private static final long serialVersionUID = 7098670860634457343L;

    /**
     * Transient because writeObject and readObject serialize it explicitly.
     */
    private transient MoleculeGraph moleculeGraph;
    /**
    * A mapping that represents which MElectronContainer is connected to which atom.
    */
    private transient Map<MolAtom, List<MElectronContainer>> electronToAtomMapping = null;
    
    /**
     * The graph is stored as given, not copied.
     */
    public MChemicalStruct(MoleculeGraph m) {
        super(null, null, null);
        moleculeGraph = m;
    }
    
    protected MChemicalStruct(MChemicalStruct mcs) {
        super((MObject)mcs);
        // The graph is cloned, but the electron mapping is not carried over and stays null.
        moleculeGraph= mcs.getMoleculeGraph().clone();
    }
    
    /**
     * Gets the molecule graph of the chemical struct.
     */
    public MoleculeGraph getMoleculeGraph(){
    	return moleculeGraph;
    }
    
    public MChemicalStruct clone(){
        MChemicalStruct obj=(MChemicalStruct)super.clone();
        obj.moleculeGraph= moleculeGraph.clone();
        
        // the clone starts without an electron mapping; it is rebuilt
        // whenever new data is added to it
        obj.electronToAtomMapping = null;
        return obj;
    }
    
    public boolean isEmpty(){
        return moleculeGraph.isEmpty();
    }
    
    public int getPointCount(){
        return moleculeGraph.getAtomCount();
    }
    
    public MPoint getPoint(int i){
        // A new MPoint is built on every call from the atom's current location.
        return new MPoint(moleculeGraph.getAtom(i).getLocation());
    }
    
    public boolean containsAtom(MolAtom a){
    	return moleculeGraph.contains(a);
    }
    
    /**
     * Only t is applied; fl and trot are ignored.
     */
    public void transform(CTransform3D t, int fl, CTransform3D trot){
        moleculeGraph.transform(t);
    }

    
    public void calcCenter(DPoint3 p, CTransform3D t){
        moleculeGraph.calcCenter(p);
        if(t!=null){
            t.transform(p);
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return MChemicalStruct.distanceFrom(moleculeGraph, x, y, t);
    }
    
    /**
     * Returns the smallest planar distance to any atom or to the interior of any bond, after
     * transforming by t when it is non-null. An empty graph yields Double.MAX_VALUE. For bond
     * (0,0)–(10,0) and point (4,3), the atoms give 5 and about 6.7 and the bond gives 3, so the
     * result is 3.
     */
    public static double distanceFrom(MoleculeGraph molg, double x, double y, CTransform3D t) {
        double dmin=Double.MAX_VALUE;
        
        MoleculeGraph umol = molg.getGraphUnion();
        
        //atoms
        DPoint3 p = new DPoint3();
        for(int i=0;i<umol.getAtomCount();i++){
            MolAtom a=umol.getAtom(i);
            a.getLocation(p);
            if(t!=null)t.transform(p);
            double dx=p.x-x;
            double dy=p.y-y;
            double d=Math.sqrt(dx*dx+dy*dy);
            if(d<dmin)dmin=d;
        }
        
        //bonds
        DPoint3 p1 = p, p2 = new DPoint3();
        for(int i=0;i<umol.getBondCount();i++){
            MolBond b=umol.getBond(i);
            b.getAtom1().getLocation(p1);
            b.getAtom2().getLocation(p2);
            if(t!=null){
                t.transform(p1);
                t.transform(p2);
            }

            //1. calculate mouse coordinates in the bond reference
            //2. test if within or outside the bond
            //3. calculate distance from the axis of the bond

            double x1 = x-p1.x;
            double y1 = y-p1.y;

            double x2 = x-p2.x;
            double y2 = y-p2.y;

            double rx = p2.x-p1.x;
            double ry = p2.y-p1.y;

            double rxy=Math.sqrt(rx*rx+ry*ry);

            rx/=rxy;ry/=rxy;

            //still x and y are measured from one end of the bond, rx and ry are the axis of the bond
            if(x1*rx+y1*ry>0&&x2*rx+y2*ry<0){
                double nx=-ry;
                double ny=rx;
                double d=Math.abs(x1*nx+y1*ny);
                if(d<dmin)dmin=d;
            }
        }
        
        return dmin;
    }

    /**
     * Marks this object and then every atom of the union graph.
     */
    public void setSelected(boolean s){
        super.setSelected(s);
        setSelected(moleculeGraph, s);
    }

    public static void setSelected(MoleculeGraph molg, boolean s) {
        MoleculeGraph umol = molg.getGraphUnion();
        for(int i=0;i<umol.getAtomCount();i++){
            umol.getAtom(i).setSelected(s);
        }
    }

    /**
     * Only atom flags are checked, not this object's own selected flag.
     */
    public boolean hasSelection(){
        return hasSelection(moleculeGraph);
    }
    
    public static boolean hasSelection(MoleculeGraph molg){
        MoleculeGraph umol = molg.getGraphUnion();
        for(int i=0;i<umol.getAtomCount();i++){
            if(umol.getAtom(i).isSelected())return true;
        }
        return false;
    }

    /**
     * Clears the atom flags but leaves this object's own selected flag as it is.
     */
    public void unselectContents(){
        MoleculeGraph umol = moleculeGraph.getGraphUnion();
        for(int i=0;i<umol.getAtomCount();i++){
            umol.getAtom(i).setSelected(false);
        }
    }
    
    /**
    * Sets the electron - atom mapping.
    */
    public void setElectronToAtomMapping(MolAtom atom, MElectronContainer container) {
        // Calls with a null atom or one not in the graph are ignored. A container already listed
        // for the atom is not added twice.
        if(atom == null || !containsAtom(atom)){
            return;
        }
        if(electronToAtomMapping == null){
            electronToAtomMapping = new HashMap<MolAtom,List<MElectronContainer>>();
        }
        List<MElectronContainer> containers = electronToAtomMapping.get(atom);

        if(containers == null){
            containers = new ArrayList<MElectronContainer>();
        }
        if(!containers.contains(container)){
            containers.add(container);
            electronToAtomMapping.put(atom, containers);
        }
    }
    
    /**
    * Removes the electron to atom mapping.
    */
    public void removeElectronToAtomMapping(MolAtom atom, MElectronContainer container) {
        if(electronToAtomMapping == null){
            return;
        }
        
        if(electronToAtomMapping.get(atom) != null){
            electronToAtomMapping.get(atom).remove(container);
            // Empty lists are removed, so hasElectronContainer reports false once an atom's last
            // container is gone.
            if(electronToAtomMapping.get(atom).isEmpty()){
                electronToAtomMapping.remove(atom);
            }
        }
    }
    
    // removes the atom from the molecule graph
    public void removeAtom(MolAtom a){
        moleculeGraph.removeAtom(a);
        if(electronToAtomMapping != null){
            // Keeps the mapping from holding atoms that have left the graph.
            electronToAtomMapping.remove(a);
        }
    }
    
    /**
    * Returns the atom that the electron container is assigned to
    */
    public MolAtom getAtomOf(MElectronContainer container) {
        if(electronToAtomMapping != null){
            // The scan follows HashMap order; if a container is listed under several atoms, which
            // one is returned is unspecified.
            for(MolAtom atom: electronToAtomMapping.keySet()){
                if(electronToAtomMapping.get(atom).contains(container)){
                    return atom;
                }
            }
        }
        return null;
    }
    
    /**
     * @return the MElectronContainers of the atom.
     */
    public List<MElectronContainer> getElectronContainersOf(MolAtom atom) {
        if (electronToAtomMapping==null) {
            return null;
        } else {
            // Returns the map's own list, so changes to it change the mapping; returns null when
            // the atom has no containers.
            return electronToAtomMapping.get(atom);
        }
    }
    
    
    public boolean hasElectronContainer(MolAtom a){
    	if(getElectronContainersOf(a)==null)return false;
    	else return true;
    }
    
    /**
     * Returns the index of the MElectronContainer in the set of atom's containers.
     * If atom = null then the containers of all atoms are searched
     * for the given mElectronContainer.
     */
    public int getMElectronContainerIndexInAtom(MolAtom atom, MElectronContainer mElectronContainer){
        List<MElectronContainer> collection = null;

        if(electronToAtomMapping == null){
            return -1;
        }

        if( atom != null ){
            collection = electronToAtomMapping.get(atom);
            if(collection != null){
                return collection.indexOf(mElectronContainer);
            }
            return -1;
        }

        // With a null atom, the index comes from the first list that holds the container, in
        // HashMap order.
        for(List<MElectronContainer> c: electronToAtomMapping.values()){
            if(c.contains(mElectronContainer)){
                return c.indexOf(mElectronContainer);
            }
        }
        return -1;
    }
    
    /**
    * Returns the MElectronContainer which contains the given electron.
    */
    public MElectronContainer getMElectronContainerOf(MElectron e){
        // Looks the electron up only under its own atom, so it returns null if the container was
        // registered elsewhere or no mapping exists.
        MolAtom atom= e.getAtom();
        List<MElectronContainer> containers=electronToAtomMapping == null ? null : electronToAtomMapping.get(atom);
        if(containers == null)return null;
        for(MElectronContainer container:containers) if(container.contains(e))return container;
        return null;
    }
    private void writeObject(ObjectOutputStream oos) throws IOException{
    	// Version 0 holds only the graph; the electron mapping is not written.
    	oos.writeByte(0);
    	oos.writeObject(moleculeGraph);
    }
    
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
    	int version = ois.readByte();
		if (version>0) {
			throw new IOException("Cannot deserialize molecule graph object "
					+ "with future version (" + version + ")");
		}
    	// The transient mapping is left null after reading, just as after clone.
    	moleculeGraph = (MoleculeGraph) ois.readObject();
    }
}
