/*
 * Base BeanInfo for the pane beans. Its protected helper appends descriptors for the properties
 * the panes share onto a vector supplied by the caller. Subclasses call it first and then add
 * their own entries; all other BeanInfo methods keep SimpleBeanInfo's defaults.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

/**
 * Marvin compound viewer bean info.
 *
 *
************************************************/
@PublicAPI
public class MarvinPaneBeanInfo extends SimpleBeanInfo {

    public MarvinPaneBeanInfo() {
    }

    /**
     * This overloads rather than overrides the no-argument getPropertyDescriptors. The caller owns
     * the vector and supplies the bean class, and entries are appended in a fixed order. An
     * IntrospectionException from any descriptor propagates to the caller, and the entries added
     * before it stay in the vector.
     */
    protected void getPropertyDescriptors(Class<?> self,
        Vector<PropertyDescriptor> v)
            throws IntrospectionException {

        PropertyDescriptor pd;

        // The display name and short description are what bean builder tools show for the
        // property.
        v.addElement(pd = new PropertyDescriptor ("params",self));
        pd.setDisplayName("Parameters");
        pd.setShortDescription("Parameters");

        v.addElement(pd = new PropertyDescriptor ("saveIniEnabled",self));
        pd.setDisplayName("Initialization file");
        pd.setShortDescription("Automatically save/load preferences");

        v.addElement(pd = new PropertyDescriptor ("background",self));
        pd.setDisplayName("Background color");
        pd.setShortDescription("Background color");

        v.addElement(pd = new PropertyDescriptor ("molbg",self));
        pd.setDisplayName("Molecule background color");
        pd.setShortDescription("Molecule background color");

        v.addElement(pd = new PropertyDescriptor ("atomsize",self));
        pd.setDisplayName("Atom size");
        pd.setShortDescription("Atom size");

        v.addElement(pd = new PropertyDescriptor ("labels",self));
        pd.setDisplayName("Labels");
        pd.setShortDescription("Display atom labels");

        v.addElement(pd = new PropertyDescriptor ("stickThickness",self));
        pd.setDisplayName("Stick thickness");
        pd.setShortDescription("Diameter of the 3D sticks, in Angstroms");

        v.addElement(pd = new PropertyDescriptor ("ballRadius",self));
        pd.setDisplayName("Ball radius");
        pd.setShortDescription("Ball radius in units of covalent radius");

        v.addElement(pd = new PropertyDescriptor ("explicitH",self));
        pd.setDisplayName("Explicit H atoms");
        pd.setShortDescription("How to display explicit H labels");

        v.addElement(pd = new PropertyDescriptor ("ezVisible",self));
        pd.setDisplayName("E/Z labels");
        pd.setShortDescription("Show E/Z labels?");

        // Only the description text is recorded here; how the bits are read is left to the bean's
        // own accessors.
        v.addElement(pd = new PropertyDescriptor ("invisibleSets",self));
        pd.setDisplayName("Invisible atom sets");
        pd.setShortDescription("Set n is hidden if the n-th bit is 1");

        v.addElement(pd = new PropertyDescriptor ("atomNumberingType",self));
        pd.setDisplayName("Atom numbering");
        pd.setShortDescription("Sets atom numbering");

        v.addElement(pd = new PropertyDescriptor ("atomMappingVisible",self));
        pd.setDisplayName("Atom mapping");
        pd.setShortDescription("Display atom mapping");

        v.addElement(pd = new PropertyDescriptor ("grinvVisible",self));
        pd.setDisplayName("Graph invariants");
        pd.setShortDescription("Display Graph invariants");

        // This is the last shared entry, so a subclass's additions follow it.
        v.addElement(pd = new PropertyDescriptor ("popupMenusEnabled",self));
        pd.setDisplayName("Popup menus");
        pd.setShortDescription("Enable popup menus");

    } // getPropertyDescriptors()

} // class MarvinPaneBeanInfo
