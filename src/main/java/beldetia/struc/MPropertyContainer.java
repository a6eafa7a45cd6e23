package beldetia.struc;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Property container class. This class allows storing object properties in hierarchic format.
 */
@PublicAPI
public class MPropertyContainer implements Cloneable, Externalizable {

    private static final long serialVersionUID = -2575268570438177098L;

    /**
     * Stores the keys of the properties.
     */
    private transient ArrayList<String> propertyKeys;

    /**
     * Map containing the top level properties.<BR>
     * Each key is the lower-case item name and the value is the property.<BR>
     * The hierarchic properties are stored in MHashProp and MListProp objects.
     */
    private transient HashMap<String, MProp> properties;

    /**
     * Stores properties implementing the <code>MTransformable</code> interface.
     *
     * @see #transform(CTransform3D)
     */
    private transient HashSet<MTransformable> transformableProperties;

    MoleculeGraph molecule;

    /*================================================
     * Constructors
     *================================================*/

    /**
     * Constructs a new PropertyContainer.
     */
    public MPropertyContainer(){
        propertyKeys = null;
        properties = null;
        transformableProperties = null;
    }

    /**
     * Copy constructor. The key list and both maps are cloned shallowly first, and then each value
     * is replaced by its own clone. A value found in xprops is not cloned, so the copy keeps the
     * same instance as the source.
     */
    MPropertyContainer(MPropertyContainer p, Set xprops) {
        ArrayList<String> keys = p.propertyKeys;
        HashMap<String, MProp> props = p.properties;
        HashSet<MTransformable> tprops = p.transformableProperties;

        this.propertyKeys = keys != null ? (ArrayList) keys.clone() : null;
        this.properties = props != null ? (HashMap) props.clone() : null;
        this.transformableProperties = tprops != null ? (HashSet) tprops.clone() : null;

        if(properties != null){
            for(Iterator<Map.Entry<String, MProp>> it = properties.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MProp> e = it.next();
                String key = e.getKey();
                MProp val = e.getValue();
                MProp newval;
                if(xprops != null && xprops.contains(val)){
                    continue;
                }
                if(val instanceof MCollectionProp){
                    MCollectionProp cprop = (MCollectionProp)val;
                    newval = cprop.cloneCollectionProp(xprops);
                }
                else{
                    newval = val.cloneProp();
                }
                // Putting a value under a key that already exists is not a structural change, so
                // the entry-set iterator stays valid during this loop.
                properties.put(key, newval);
                // The clone takes the place of the original in the transformable set, so
                // transform() on the copy moves the copy's props and leaves the source's props
                // alone.
                if(transformableProperties != null && transformableProperties.contains(val)){
                    transformableProperties.remove(val);
                    transformableProperties.add((MTransformable)newval);
                }
            }
        }
    }

    /*================================================
     * PROPERTY MANAGEMENT OPERATIONS
     *================================================*/

    /**
     * <p>Clears the content of the container.</p>
     */
    public void clear(){
        // Resets to the null-means-empty state that the other methods expect.
        List<String> v = propertyKeys;
        if(v != null){
            v.clear();
            propertyKeys = null;
        }
        properties = null;
        transformableProperties = null;
    }

    /**
     * <p>Returns the number of the low level properties in the container.</p>
     *
     * @return the number of the low level properties.
     */
    public int size(){
        List<String> v = propertyKeys;
        return (v != null) ? v.size() : 0;
    }

    /**
     * <p>Returns an array containing the keys of the added properties.</p>
     *
     * @return an array of the low level property keys.
     */
    public String[] getKeys(){
        Collection<String> v = propertyKeys;
        if(v == null){
            return (new String[0]);
        }
        String []keys = new String[v.size()];
        v.toArray(keys);
        return keys;
    }

    /**
     * <p>For internal use only.</p>
     *
     * @return enumeration of the light-weighted low level property keys.
     */
    Enumeration getKeyEnumeration(){
        Collection<String> v = propertyKeys;
        // A container with no keys yields an empty enumeration, never null.
        return (v != null) ? Collections.enumeration(v) : Collections.enumeration(new ArrayList<String>());
    }

    /**
     * <p>Returns the <i>i'th</i> key of the properties.</p>
     *
     * @param i Index
     *
     * @return The <i>i'th</i> key of the properties or<BR>
     *   null if the container has no keys.
     */
    public String getKey(int i){
        List<String> v = propertyKeys;
        // Returns null for any index while there are no keys. Otherwise an index out of range
        // throws.
        return (v != null) ? v.get(i) : null;
    }

    /**
     * <p>Returns the property with the specified name as a string.</p>
     *
     * @param key The key of the property.
     * @return The properties string representation or null,
     * if the specified key is not used for storing properties.
     */
    @Deprecated
    public String getString(String key){
        // The handler is loaded by class name at run time.
        MPropHandlerIface handler = (MPropHandlerIface)
            MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, key);
    }

    /**
     * <p>Returns the property<BR>
     * with the specified name.</p>
     *
     * @param   key   The name of the property.
     * @return The MXXXProp object of the property.
     */
    public MProp get(String key){
        HashMap<String, MProp> p = properties;
        return (p != null) ? p.get(key.toLowerCase()) : null;
    }

    /**
     * <p>Adds a property to the low level list of the properties
     * with the specified key, if the value is MStringProp.<BR>
     *
     * If a property with the same key already exists, it will be replaced.</p>
     *
     * @param   key   The name of the property.
     * @param   value The value of the property as a string.
     */
    public void setString(String key, String value){
        set(key, value != null ? new MStringProp(value) : null);
    }

    /**
     * <p>Adds the MXXXProp object to the low level list of the properties
     * with the specified key.</p>
     *
     * <p>If a property with the same key already exists, it will be replaced.</p>
     *
     * @param key   The name of the property.
     * @param   value The value of the property as an MProp.
     * @see #setObject(java.lang.String, java.lang.Object)
     */
    public void set(String key, MProp value){
        set(key, value, 0);
    }

    /**
     * Adds the MXXXProp object to the low level list of the properties
     * with the specified key.
     * @param key The name of the property.
     * @param value The value of the property as an MProp.
     * @param opts Flags; if bit 1 is set, the value is marked with the
     *   current coordinate checksum of the molecule even if it is not
     *   coordinate dependent yet.
     */
    public void set(String key, MProp value, int opts){
        // Map keys are lower-case while propertyKeys keeps the caller's spelling. Lookup ignores
        // case, and a null key throws NullPointerException.
        String lkey = key.toLowerCase();
        HashMap<String, MProp> p = properties;
        if(value != null){
            // Bit 1 (opts & 1) stamps the molecule's current coordinate checksum on the value.
            // isValid() later compares against this stamp.
            if(molecule != null && (((opts & 1) != 0) ||
                                    value.isCoordDependent())){
                //light-weight op
                value.setCoordDependent(molecule.getGrinvCC());
            }

            if(p == null){
                properties = p = new HashMap<String, MProp>();
            }
            int l = p.size();
            MProp oldval = p.get(lkey);
            p.put(lkey, value);
            // A size change means the key is new. A replacement keeps the first spelling and its
            // position: set("Name", a) then set("NAME", b) leaves keys ["Name"] and map {"name":
            // b}.
            if(p.size() != l){
                if(findKey(key) < 0){
                    ArrayList<String> v = propertyKeys;
                    if(v == null){
                        propertyKeys = v = new ArrayList<String>();
                    }
                    v.add(key);
                }
            }

            if(value instanceof MTransformable){
                HashSet<MTransformable> tprops = transformableProperties;
                if(tprops == null){
                    transformableProperties = tprops = new HashSet<MTransformable>();
                }
                // The replaced value must leave the set, or transform() would still move a prop
                // that is no longer stored.
                if(oldval != null){
                    tprops.remove(oldval); //cleaning old
                }
                tprops.add((MTransformable)value);
            }
        }
        else if(p != null){
            int l = p.size();
            MProp oldval = p.get(lkey);
            p.remove(lkey);
            // Bookkeeping runs only if the key was really present. Removing an absent key changes
            // nothing.
            if(p.size() != l){
                int i = findKey(key);
                if(i >= 0){
                    List<String> v = propertyKeys;
                    v.remove(i);
                }

                if(oldval instanceof MTransformable){
                    HashSet<MTransformable> tprops = transformableProperties;
                    tprops.remove(oldval);
                    if(tprops.size() == 0){
                        transformableProperties = null;
                    }
                }
            }
            //clear up the hashtable if it's empty
            if(p.size() == 0){
                properties = null;
            }
        }
    }

    /**
     * <p>Removes the specified prop from the property container.</p>
     *
     * <p>If the specified prop is contained in a MCollectionProp, the removal
     * is delegated to that collection.
     * </p>
     *
     * @param p the property to be removed.
     */
    public void remove(MProp p){
        replace(p, null);
    }

    /**
     * <p>Replaces the specified old prop with the specified new prop
     * on the property container.</p>
     *
     * <p>If the old prop is contained in a MCollectionProp,
     * the old prop will be replaced in that container.
     * </p>
     *
     * @param oldp The old prop.
     * @param newp The new prop.
     */
    public void replace(MProp oldp, MProp newp){
        //check the toplevel props
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp prop = get(key);
            if(prop == oldp){
                if(newp != null){
                    properties.put(key.toLowerCase(), newp);
                }
                else{
                    propertyKeys.remove(i);
                    properties.remove(key.toLowerCase());
                    i--; //since a key has been removed
                }
            }
            else if(prop instanceof MCollectionProp){
                ((MCollectionProp)prop).replace(oldp, newp);
            }
        }

        HashSet<MTransformable> tprops = transformableProperties;
        if(tprops != null){
            int l = tprops.size();
            tprops.remove(oldp);
            // The new prop takes the old prop's place in the transformable set only if the old
            // prop was registered there.
            if(tprops.size() != l && newp instanceof MTransformable){
                tprops.add((MTransformable)newp);
            }
        }
    }

    /**
     * <p>Returns <code>true</code> if the specified prop is contained in
     * the property container
     *
     * @param p        the prop object to be found
     * @return <code>true</code> if found, otherwise <code>false</code>.
     */
    public boolean contains(MProp p){
        //check the toplevel props
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp prop = get(key);
            if(prop == p){
                return true;
            }
            if(prop instanceof MCollectionProp){
                if(((MCollectionProp)prop).contains(p)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a coordinate dependent prop object is consistent
     * with the current coordinates of the molecule.
     */
    public boolean isValid(MProp prop){
        // Without a host molecule, or for a prop that is not coordinate dependent, this always
        // returns true. Otherwise the prop is stale once the molecule's checksum differs from the
        // one stamped on the prop.
        if(molecule != null && prop.isCoordDependent()){
            return prop.getGrinvCC() == molecule.getGrinvCC();
        }
        return true;
    }

    /**
     * @return true, if the specified prop is a self-referring prop
     * of the object that hosts this property container, otherwise false.
     */
    public boolean isSelfReference(MProp p) {
        return (molecule != null && molecule.isSelfReference(p));
    }

    /**
     * @return <code>true</code> if the property container contains
     * hierarchic items.
     */
    public boolean isHierarchic(){
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp val = get(key);
            if(val instanceof MCollectionProp){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds up a hierarchic structure for this hash map container by
     * introducing {@link beldetia.struc.prop.MHashProp} and
     * {@link beldetia.struc.prop.MListProp} nodes from specially formatted keys of
     * properties.
     * @return the key of the first hierarchic item that has been found.
     * @see beldetia.struc.Molecule
     */
    public String hierarchize(){
        // Rebuilds from scratch. Each flat key such as "a:b(2):c" becomes the path ["a", "b", 1,
        // "c"] and is inserted into fresh structures, which then replace the old fields.
        ArrayList<String> newKeys = new ArrayList<String>();
        HashMap<String, MProp> newProps = new HashMap<String, MProp>();
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            Object[] path = getRDFPropPath(key);
            MProp prop = get(key);
            hierarchize(path, prop, newKeys, newProps);
        }
        propertyKeys = newKeys;
        properties = newProps;

        //look for the first hierarchic item
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp p = get(key);
            if(p instanceof MHashProp){
                return key;
            }
        }
        return null;
    }

    /**
     * Helper method for hierarchize()
     * @return the base name, and the possible index of element for list
     * elements, that are specified as name(n)
     */
    private static Object[] getRDFPropPath(String key){
        // Tokens are split on ':'. StringTokenizer skips empty tokens, so "a::b" gives the same
        // path as "a:b".
        StringTokenizer st = new StringTokenizer(key, ":");
        ArrayList<Object> path = new ArrayList<Object>();

        while(st.hasMoreTokens()){
            String token = st.nextToken();
            String name = getRDFPropName(token);
            int arrindex = getRDFArrayIndex(token, name);

            if(name.length() == 0){
                if(arrindex < 0){
                    throw new IllegalArgumentException("invalid RDF property name \"" + key + "\"");
                }
            }
            else{
                path.add(name);
            }
            // A token "b(2)" contributes "b" and then the 0-based index 1.
            if(arrindex >= 0){
                path.add(new Integer(arrindex));
            }
        }
        return path.toArray();
    }

    /**
     * Helper method for hierarchize()
     */
    private static void hierarchize(Object[] path, MProp prop,
                                    ArrayList<String> newKeys, Map<String, MProp> newProps){
        //find the key
        String name0 = (String)path[0];
        // Top-level names match without regard to case. A one-element path overwrites the value
        // and adopts the latest spelling of the key.
        for(int i = 0; i < newKeys.size(); i++){
            String key = newKeys.get(i);

            if(key.equalsIgnoreCase(name0)){
                if(path.length == 1){
                    //last element
                    newKeys.set(i, name0);
                    newProps.put(name0.toLowerCase(), prop);
                }
                else{
                    MProp container = newProps.get(key.toLowerCase());
                    hierarchize(path, prop, container);
                }
                return;
            }
        }

        //not found, we have to add it
        newKeys.add(((String)path[0]));
        MProp container = null;
        if(path.length == 1){
            //last element: path = [name]
            newProps.put(path[0].toString().toLowerCase(), prop);
            return;
        }
        // The container type comes from the next path element: an Integer makes a list, a name
        // makes a hash map.
        if(path[1] instanceof Integer){
            container = new MListProp();
        }
        else{
            container = new MHashProp();
        }
        newProps.put(name0.toLowerCase(), container);
        hierarchize(path, prop, container);
    }

    /**
     * Helper method for hierarchize()
     */
    private static void hierarchize(Object[] path, MProp prop, MProp prevcontainer){
        // path[0] is the top-level name already resolved by the caller, so the walk starts at 1.
        // Every element except the last selects or creates an intermediate container.
        int off = 1;

        while(off < path.length - 1){
            MProp nextcontainer = nextContainer(prevcontainer, path, off);
            off++;
            prevcontainer = nextcontainer;
        }

        if(prevcontainer instanceof MListProp){
            //last element: array element
            MListProp listp = (MListProp)prevcontainer;
            if(!(path[off] instanceof Integer)){
                String name = getRDFPropPathAsString(path, off);
                throw new IllegalArgumentException("RDF list element \"" + name +
                                                   "\" specified with invalid index or without index");
            }
            int index = ((Integer)path[off]).intValue();
            List<MProp> list = listp.getList();
            // The list is padded with nulls up to the index. Index 3 on an empty list adds three
            // nulls and then appends the prop at position 3.
            for(int i = list.size(); i < index; i++){
                list.add(null);
            }

            if(list.size() == index){
                list.add(prop);
            }
            else{
                list.set(index, prop);
            }

        }
        else if(prevcontainer instanceof MHashProp){
            MHashProp hashp = (MHashProp)prevcontainer;
            if(path[off] instanceof Integer){
                String name = getRDFPropPathAsString(path, off);
                throw new IllegalArgumentException("RDF hash map element \"" + name +
                                                   "\" specified as list element");
            }
            hashp.put((String)path[off], prop);
        }
        else{
            String name = getRDFPropPathAsString(path, off);
            throw new IllegalArgumentException("RDF property container element " + name + "=" + prevcontainer +
                                               " is neither list nor hash map");
        }
    }

    /**
     * Descends one step, creating the next container when it is missing. Its type again depends on
     * path[pos + 1]. For a list parent, path[pos] must be an Integer, and for a hash parent it
     * must be a String, otherwise the cast fails.
     */
    private static MProp nextContainer(MProp container, Object[] path, int pos){
        MProp nextcontainer = null;

        if(container instanceof MListProp){
            int index = ((Integer)path[pos]).intValue();
            MListProp list = (MListProp)container;
            if(index < list.size()){
                nextcontainer = list.get(index);
            }
            else{
                // The list is padded through the index inclusive, so the set() below stays in
                // range.
                for(int i = list.size(); i <= index; i++){
                    list.add(null);
                }
            }
        }
        else{
            String name = (String)path[pos];
            MHashProp hashp = (MHashProp)container;
            nextcontainer = hashp.get(name);
        }
        // An existing leaf prop is returned as is. If it is the last container on the path, the
        // caller reports it as neither list nor hash map.
        if(nextcontainer == null){
            if(path[pos + 1] instanceof Integer){
                nextcontainer = new MListProp();
            }
            else{
                nextcontainer = new MHashProp();
            }
        }
        if(container instanceof MListProp){
            int index = ((Integer)path[pos]).intValue();
            MListProp list = (MListProp)container;
            list.set(index, nextcontainer);
        }
        else{
            String name = (String)path[pos];
            MHashProp hashp = (MHashProp)container;
            hashp.put(name, nextcontainer);
        }

        return nextcontainer;
    }

    /**
     * Rebuilds the first n path elements in 1-based key notation for error messages: ["a", "b", 1]
     * with n = 3 gives "a:b(2)".
     */
    private static String getRDFPropPathAsString(Object[] path, int n){
        StringBuffer sb = new StringBuffer((String)path[0]);
        for(int i = 1; i < n; i++){
            if(path[i] instanceof Integer){
                int index = ((Integer)path[i]).intValue();
                sb.append("(");
                sb.append(index + 1);
                sb.append(")");
            }
            else{
                sb.append(":");
                sb.append((String)path[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Only "name(n)" with n > 0 and a non-empty name is split. "a(0)", "a(x)" and "(2)" stay whole
     * names.
     */
    private static String getRDFPropName(String name){
        if(!name.endsWith(")")){
            return name;
        }

        int k = name.lastIndexOf('(');
        if(k > 0){
            try{
                int n = Integer.parseInt(name.substring(k + 1, name.length() - 1));
                if(n > 0){
                    return name.substring(0, k);
                }
            }catch(NumberFormatException ex){
            }
        }
        return name;
    }

    /**
     * @return the array element index of element specified by name: name(n)
     *  returns -1 for non-array elements including n = 0 or n < 0 indexes
     */
    private static int getRDFArrayIndex(String name, String propname){
        // The name and the full token have the same length when getRDFPropName found no index.
        // Otherwise the digits sit between the '(' and the closing ')'.
        int k = propname.length();
        if(k == name.length()){
            return -1;
        }
        try{
            int n = Integer.parseInt(name.substring(k + 1, name.length() - 1));
            return n - 1; //(name(1) gives index n = 0)
        }catch(NumberFormatException ex){
            return -1;
        }
    }

    /**
     * <p>Fills up the container with singular properties only. If the container
     * contains collection properties, their flattened content will be added
     * instead. The newly added keys will look like: <code>name(1):name(2)..</code>
     * </p>
     */
    public void flatten(){
        // Inverse of hierarchize(). List elements get 1-based "(i)" suffixes and hash entries get
        // ":name", so a list holding a hash yields keys like "a(1):b".
        ArrayList<String> newKeys = new ArrayList<String>();
        HashMap<String, MProp> newProps = new HashMap<String, MProp>();
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp prop = get(key);
            flatten(key, prop, newKeys, newProps);
        }
        //commit the changes
        propertyKeys = newKeys;
        properties = newProps;
    }

    /**
     * Helper method for flatten
     */
    private void flatten(String key, MProp prop, List<String> newKeys, Map<String, MProp> newProps){
        // An empty list or hash adds no keys, so its top-level name disappears.
        if(prop instanceof MListProp){
            MListProp list = (MListProp)prop;
            for(int i = 0; i < list.size(); i++){
                MProp p = list.get(i);
                flatten(key + "(" + (i + 1) + ")", p, newKeys, newProps);
            }
        }
        else if(prop instanceof MHashProp){
            MHashProp hash = (MHashProp)prop;
            for(int i = 0; i < hash.size(); i++){
                String s = hash.getKey(i);
                MProp p = hash.get(i);
                flatten(key + ":" + s, p, newKeys, newProps);
            }
        }
        else{
            //add a simple prop
            int n = newProps.size();
            newProps.put(key.toLowerCase(), prop);
            // If two flattened keys differ only in case, the later value wins under the spelling
            // of the key that came first.
            if(newProps.size() != n){
                newKeys.add(key);
            }
        }
    }

    /**
     * Collects the "real" properties, i.e. all the elementary MProps for the
     * container, and returns them in a List.
     */
    public List<MProp> getPropList(){
        List<MProp> set = new ArrayList<MProp>();
        collectProps(set);
        return set;
    }

    /**
     * Leaves are collected depth-first in key order. A null list element is passed through and
     * ends up as a null entry.
     */
    private void collectProps(Collection<MProp> set){
        for(int i = 0; i < size(); i++){
            String key = getKey(i);
            MProp prop = get(key);
            collectProps(prop, set);
        }
    }

    private void collectProps(MProp prop, Collection<MProp> set){
        if(prop instanceof MListProp){
            MListProp list = (MListProp)prop;
            for(int i = 0; i < list.size(); i++){
                MProp p = list.get(i);
                collectProps(p, set);
            }
        }
        else if(prop instanceof MHashProp){
            MHashProp hash = (MHashProp)prop;
            for(int i = 0; i < hash.size(); i++){
                MProp p = hash.get(i);
                collectProps(p, set);
            }
        }
        else{
            set.add(prop);
        }
    }

    /*========================================================
     * Consistency checking
     *========================================================*/

    void revalidateCoordDependents(){
        HashMap<String, MProp> props = properties;
        MoleculeGraph m = molecule;
        if(props != null && m != null){
            long grinvCC = m.getGrinvCC();
            for(Iterator<Map.Entry<String, MProp>> it = props.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MProp> entry = it.next();
                MProp p = entry.getValue();
                if(p.isCoordDependent()){
                    p.setCoordDependent(grinvCC);
                }
            }
        }
    }

    /*================================================
     * MPropertyBridge-LIKE METHODS
     *================================================*/

    /**
     * <p>Returns the value of a property<BR>
     * with the specified key.</p>
     *
     * @param   key   The name of the property.
     * @return The value of the property with the specified key or<BR>
     * null if the property is missing.
     */
    public Object getObject(String key){
        MProp p = get(key);
        return (p != null) ? p.getPropValue() : null;
    }

    /**
     * <p>Sets the property with the specified key to the specified value.</p>
     *
     * <p>If a value has been set for the property
     * before, it will be overwritten.</p>
     *
     * @param   key   The name of the property.
     * @param   val The value of the field to set.
     *   Passing in null removes the property.
     * @see #set(java.lang.String, beldetia.struc.prop.MProp)
     */
    public void setObject(String key, Object val){
        // The self-reference check runs before conversion, so a rejected value leaves the
        // container unchanged.
        if(val instanceof Molecule){
            checkSelfRef(val);
        }
        else if(val instanceof MMoleculeProp){
            checkSelfRef(((MMoleculeProp)val).getMolecule());
        }
        set(key, val != null ? MPropFactory.getMProp(val) : null);
    }

    /**
     * A reaction molecule cannot be stored as a property of itself. Neither can an RgMolecule
     * whose root is the host molecule.
     */
    private void checkSelfRef(Object mol){
        if((mol instanceof RxnMolecule) && (mol == molecule)){
            throw new IllegalArgumentException(
                "Self referring property can't be RxnMolecule.");
        }
        else if((mol instanceof RgMolecule) && ((RgMolecule)mol).getRoot() == molecule){
            throw new IllegalArgumentException(
                "Self referring property can't be RgMolecule.");
        }
    }

    /*========================================================
     * Geometry calcs
     *========================================================*/

    void transform(CTransform3D t) {
        // Only props registered through set() or readExternal() are transformed.
        HashSet<MTransformable> tprops = transformableProperties;
        if(tprops != null){
            for(Iterator<MTransformable> it = tprops.iterator(); it.hasNext();){
                MTransformable prop = it.next();
                prop.transform(t);
            }
        }
    }

    /*================================================
    * Externalizable integration
    *==============================================*/

    public Object clone() {
        return new MPropertyContainer(this, null);
    }

    MPropertyContainer clonePropertyContainer(Set excludedProps) {
        return new MPropertyContainer(this, excludedProps);
    }

    /**
     * Reads the object from a stream.
     */
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        // With a count of 0 nothing is allocated, which keeps the null-means-empty state of a
        // fresh container.
        int n = in.readInt();
        if(n != 0){
            propertyKeys = new ArrayList<String>();
            properties = new HashMap<String, MProp>();
        }

        for(int i = 0; i < n; i++){
            String key = (String)in.readObject();
            String lkey = key.toLowerCase();
            Object val = in.readObject();
            // Self-reference markers are resolved only if the host molecule is a Molecule and was
            // assigned before reading. Otherwise the prefixed key and the stored value are kept as
            // read.
            if(val instanceof MMoleculeProp && molecule instanceof Molecule
                && key.startsWith("cxn_selfref_")){
                //restore self-ref props
                key = key.substring("cxn_selfref_".length());
                // The marker is already lower-case, so the same prefix length can be cut from the
                // lower-case key.
                lkey = lkey.substring("cxn_selfref_".length());
                val = molecule;
            }

            MProp p = MPropFactory.getMProp(val);

            propertyKeys.add(key);
            properties.put(lkey, p);

            if(p instanceof MTransformable){
                HashSet<MTransformable> tprops = transformableProperties;
                if(tprops == null){
                    transformableProperties = tprops = new HashSet<MTransformable>();
                }
                tprops.add(((MTransformable)p));
            }
        }
    }

    /**
     * Writes the count, then key/value pairs in key order. readExternal reads them back in the
     * same order.
     */
    public void writeExternal(ObjectOutput out)
    throws IOException {
        int n = size();
        out.writeInt(n);
        for(int i = 0; i < n; i++){
            String key = getKey(i);
            MProp val = get(key);
            // A prop that refers to the host molecule is written with the "cxn_selfref_" prefix on
            // its key. readExternal then substitutes the host molecule for the value.
            if(val instanceof MMoleculeProp && isSelfReference(val)){
                //mark self-ref props
                key = "cxn_selfref_" + key;
            }

            out.writeObject(key);
            out.writeObject(val);
        }
    }

    /*========================================================
     * Private helpers
     *========================================================*/

    /**
     * Returns the index of the specified key (compared ignoring case),
     * or -1 if it is not found.
     */
    private int findKey(String key) {
        List<String> v = propertyKeys;
        if(v != null){
            // Scans backwards and ignores case. It returns the last matching position, or -1 if
            // the key is not found.
            for(int i = v.size() - 1; i >= 0; i--){
                String k = v.get(i);
                if(k.equalsIgnoreCase(key)){
                    return i;
                }
            }
        }
        return -1;
    }
}
