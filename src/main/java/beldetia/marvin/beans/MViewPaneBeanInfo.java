/*
 * Supplies JavaBeans design-time metadata for the viewer pane class. The inherited helper fills a
 * vector with the properties shared by the panes, and this class then appends the viewer-specific
 * ones and converts the vector to an array. Icon requests are mapped to two image files by size.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

/**
 * Marvin compound viewer bean.
 *
************************************************/
@PublicAPI
public class MViewPaneBeanInfo extends MarvinPaneBeanInfo {

    public MViewPaneBeanInfo() {
    }

    /**
        Creates the properties of the bean.
    */
    public PropertyDescriptor[] getPropertyDescriptors () {
        Vector<PropertyDescriptor> v = new Vector<PropertyDescriptor>();

        try {
            Class<?> self = null;
            try {
                // The bean class is resolved by name at runtime; if the lookup fails, the
                // exception is swallowed and self stays null.
                self = Class.forName("beldetia.marvin.beans.MViewPane");
            } catch (ClassNotFoundException e) {}

            // The shared properties go in first, so they come before the viewer-specific entries
            // in the returned array.
            super.getPropertyDescriptors(self, v);
            PropertyDescriptor pd;

            // Each descriptor needs matching is/get and set accessors on the class. If one is
            // missing, an IntrospectionException ends the whole try block, and only the
            // descriptors added before it are kept.
            v.addElement(pd = new PropertyDescriptor ("selectable",self));
            pd.setDisplayName("Selectable");
            pd.setShortDescription("Click selects a molecule");

            v.addElement(pd = new PropertyDescriptor ("selectedIndex",self));
            pd.setDisplayName("Selected cell");
            pd.setShortDescription("Index of selected cell");

            v.addElement(pd = new PropertyDescriptor ("borderWidth",self));
            pd.setDisplayName("Border width");
            pd.setShortDescription("Width of the border between cells");

            v.addElement(pd = new PropertyDescriptor ("tabScale",self));
            pd.setDisplayName("Magnification in table.");
            pd.setShortDescription("A uniform magnification in the table or -1");

            v.addElement(pd = new PropertyDescriptor ("autoTabScale",self));
            pd.setDisplayName("Automatic scaling.");
            pd.setShortDescription("The uniform scale changes automatically with the component size");

            v.addElement(pd = new PropertyDescriptor ("animFPS",self));
            pd.setDisplayName("Animation frame rate");
            pd.setShortDescription("Number of frames per second");

            v.addElement(pd = new PropertyDescriptor ("animDelay",self));
            pd.setDisplayName("Animation repeat delay");
            pd.setShortDescription("Number of frames per second");

            v.addElement(pd = new PropertyDescriptor ("animSync",self));
            pd.setDisplayName("Animation synchronization");
            pd.setShortDescription("Animation synchronization");

            v.addElement(pd = new PropertyDescriptor ("debug",self));
            pd.setDisplayName("Debug");
            pd.setShortDescription("Print debugging messages");

            v.addElement(pd = new PropertyDescriptor ("valenceErrorVisibleInView",self));
            pd.setDisplayName("Valence errors visible in MarvinView");
            pd.setShortDescription("Underline valence errors in MarvinView");

        } catch (IntrospectionException e) {
            // The error is only printed and not rethrown, so the descriptors collected up to that
            // point are still returned.
            System.out.println("Introspection error "+e.getMessage());
        }
        // An empty vector yields null, which under the BeanInfo contract tells the tool to fall
        // back to automatic introspection.
        if (v.size() > 0) {
            PropertyDescriptor[] pds = new PropertyDescriptor[v.size()];
            v.copyInto(pds);
            return pds;
        }
        return null;
    } // getPropertyDescriptors()


  /**
   * Only the 16x16 and 32x32 colour kinds have images; the mono kinds and any other value return
   * null. SimpleBeanInfo.loadImage resolves the name relative to this class's package.
   */
  public Image getIcon(int iconKind) {
    String s;
    switch(iconKind) {
    case ICON_COLOR_16x16:
      s = "mview16.gif";
      break;
    case ICON_COLOR_32x32:
      s = "mview32.gif";
      break;
    default:
      return null;
    }
    return loadImage(s);
  } // getIcon()

} // class MViewPaneBeanInfo
