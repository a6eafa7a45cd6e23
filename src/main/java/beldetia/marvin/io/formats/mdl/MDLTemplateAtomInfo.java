/*
 * Holds template data for one atom while an MDL file is read. Plain setters fill it and getters
 * return the stored values. The order and index lists are handed out live, so callers read and
 * change the same instances. toString prints a short debug form built from the class type, both
 * names and the main Sgroup.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

class MDLTemplateAtomInfo {
    private String classType = null;
    /**
     * index stays -1 and seqID stays 0 until a setter assigns them.
     */
    private int index = -1;
    private String name = null;
    private String alternateName = null;
    /**
     * Both lists are final and created here, so they are never null; getOrders and getIndices
     * return these instances, not copies. addOrder and addIndex append to them.
     */
    private final List<Integer> orders = new ArrayList<Integer>();
    private final List<Integer> indices = new ArrayList<Integer>();
    private int seqID = 0;
    /* main template sgroup belonging to the atom */
    private Sgroup mainSgroup = null;
    
    private boolean expanded;

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getOrders() {
        return orders;
    }
    
    public List<Integer> getIndices() {
        return indices;
    }
    
    public int getSeqID() {
        return seqID;
    }

    public void setSeqID(int seqID) {
        this.seqID = seqID;
    }
    
    public void addIndex(int index) {
        indices.add(index);
    }
    
    public void addOrder(int order) {
        orders.add(order);
    }
    
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Sgroup getMainSgroup() {
        return mainSgroup;
    }

    public void setMainSgroup(Sgroup mainSgroup) {
        this.mainSgroup = mainSgroup;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }
        

    @Override
    public String toString() {
        // Object.toString gives the qualified class name plus '@' and a hash. Cutting after the
        // last dot keeps the simple name and hash, such as "MDLTemplateAtomInfo@1b6d3586".
        String defaultName = super.toString();
        int dot = defaultName.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(dot >= 0 ? defaultName.substring(dot +1) : defaultName);
        sb.append('[');
        sb.append(classType + "/");
        sb.append(name + "/");
        sb.append(alternateName + ", ");
        sb.append(mainSgroup);
        sb.append(']');
        return sb.toString();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the flag that isExpanded reports; it is false until this is called.
     */
    public void setState(boolean state) {
        this.expanded = state;
    }

}
