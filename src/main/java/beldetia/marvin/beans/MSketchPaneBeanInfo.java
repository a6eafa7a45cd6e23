/*
 * Describes MSketchPane's editable properties to JavaBeans tools and supplies its colour icons.
 * getPropertyDescriptors finds the class by name, lets the superclass helper add its descriptors
 * to the shared vector first, then appends the sketch-specific ones with display names and
 * tooltips, and finally converts the vector to an array. getIcon maps icon kinds to image file
 * names that are loaded through the inherited loadImage.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

@PublicAPI
public class MSketchPaneBeanInfo extends MarvinPaneBeanInfo {
    
	public MSketchPaneBeanInfo(){}

	public PropertyDescriptor[] getPropertyDescriptors() {
		Vector<PropertyDescriptor> pos = new Vector<PropertyDescriptor>();
		try {
			Class<?> cls = null;
			try {
				cls = Class.forName("beldetia.marvin.beans.MSketchPane");
			} catch (ClassNotFoundException e) {
			}
			super.getPropertyDescriptors(cls, pos);
			PropertyDescriptor pd;
			// Each two-argument PropertyDescriptor expects bean accessors named from the
			// capitalized property, e.g. "stickdst" needs getStickdst or isStickdst plus
			// setStickdst; a missing accessor throws IntrospectionException.
			pos.addElement((pd = new PropertyDescriptor("scale", cls)));
			pd.setDisplayName("Magnification");
			pd.setShortDescription("Magnification");
			pos.addElement((pd = new PropertyDescriptor("stickdst", cls)));
			pd.setDisplayName("Sticking distance");
			pd.setShortDescription("Sticking distance");
			pos.addElement((pd = new PropertyDescriptor("mergedst", cls)));
			pd.setDisplayName("Merge distance");
			pd.setShortDescription("Merge distance");
			pos.addElement((pd = new PropertyDescriptor("undo", cls)));
			pd.setDisplayName("Undo depth");
			pd.setShortDescription("Undo depth");
			pos.addElement((pd = new PropertyDescriptor("reactionSupport", cls)));
			pd.setDisplayName("Reaction support");
			pd.setShortDescription("Reactions can be drawn if true.");
			pos.addElement((pd = new PropertyDescriptor("bondDraggedAlong", cls)));
			pd.setDisplayName("Drag bond along");
			pd.setShortDescription("Bond in hand is hidden in case of false value");
			pos.addElement((pd = new PropertyDescriptor("debug", cls)));
			pd.setDisplayName("Debug");
			pd.setShortDescription("Print debugging messages");
			pos.addElement((pd = new PropertyDescriptor("valenceErrorVisible",cls)));
			pd.setDisplayName("Valence errors visible");
			pd.setShortDescription("Underline valence errors");
		} catch (IntrospectionException e) {
			System.out.println("Introspection error " + e.getMessage());
		}
		if(pos.size() > 0) {
			PropertyDescriptor out[] = new PropertyDescriptor[pos.size()];
			pos.copyInto(out);
			return out;
		} else {
			// Returning null tells the JavaBeans Introspector to fall back to automatic analysis
			// of the class.
			return null;
		}
	}

	public Image getIcon(int iconKind) {
		String fileName;
		switch (iconKind) {
		case BeanInfo.ICON_COLOR_16x16:
			fileName = "msketch16.gif";
			break;
		case BeanInfo.ICON_COLOR_32x32:
			fileName = "msketch32.gif";
			break;
		case BeanInfo.ICON_MONO_16x16:
		case BeanInfo.ICON_MONO_32x32:
		// Monochrome and unknown icon kinds have no image.
		default:
			return null;
		}
		return loadImage(fileName);
	}
}
