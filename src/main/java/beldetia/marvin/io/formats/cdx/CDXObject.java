package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * CDX Object is a generic representation of a CDX element, it can be fragment, atom, bond, group etc.
 * This class implements all the functionality to create a tree from the Objects, with a parent, next, prev, and children objects.
 * An object can have properties. It is implementing Iterable interface, therefore iterating over all the children of this object possible.
 */
public class CDXObject implements Iterable<CDXObject> {

	private CDXObject prev;
	private CDXObject next;
	private CDXObject firstChild;
	private boolean hasChild;
	private CDXObject parent;
	private int type;
	private final Map<Object, Object> prop;
	private int id;

	public CDXObject() {
		prev = next = firstChild = null;
		hasChild = false;
		parent = null;
		type = 0;
		prop = new HashMap<>();
		id = -1;
	}

	public CDXObject(int type) {
		prev = next = firstChild = null;
		hasChild = false;
		parent = null;
		this.type = type;
		prop = new HashMap<>();
		id = -1;
	}

	public CDXObject(int type, CDXObject prev) {
		this.prev = prev;
		next = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		this.type = type;
		prop = new HashMap<>();
		id = -1;
	}

	public String ID() {
		return Integer.toString(id);
	}

	public void ID(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		ID(id);
	}

	public CDXObject Next() {
		return next;
	}

	public CDXObject Prev() {
		return prev;
	}

	public void setNext(CDXObject next) {
		this.next = next;
	}

	public void setPrev(CDXObject prev) {
		this.prev = prev;
	}

	/**
	 * Also sets hasChild, which never goes back to false even if a null child is passed.
	 */
	public void setFirstChild(CDXObject child) {
		hasChild = true;
		firstChild = child;
	}

	/**
	 * Returns with the first child if any or returns null.
	 *
	 * @return the first child or null
	 */
	public CDXObject firstChild() {
		return firstChild;
	}

	public boolean hasChild() {
		return hasChild;
	}

	public CDXObject Parent() {
		return parent;
	}

	public void setParent(CDXObject p) {
		parent = p;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int Type() {
		return type;
	}

	/**
	 * Find a descendant object with the given ID. If no such object exists
	 * returns null
	 *
	 * @param id the ID to look for
	 * @return object with id or null
	 */
	CDXObject deepFind(int id) {
		CDXObject node = find(id);

		if (node != null) {
			return node;
		} else {
			for (CDXObject child : this) {
				CDXObject res = child.deepFind(id);
				if (res != null)
					return res;
			}
		}
		return null;
	}

	CDXObject find(int id) {
		for (CDXObject child : this) {
			if (child.id == id) {
				return child;
			}
		}
		return null;
	}

	@Override
	public Iterator<CDXObject> iterator() {
		return new Iterator<CDXObject>() {

			private CDXObject next = firstChild;

			@Override
			public boolean hasNext() {
				// A child of type 0 ends iteration like the end of the list, so a
				// default-constructed object acts as a terminator. dump does not stop there and
				// follows next until null.
				return (next != null) && (next.Type() != 0);
			}

			@Override
			public CDXObject next() {
				if (!hasNext())
					throw new NoSuchElementException("No more child");
				CDXObject actual = next;
				next = next.Next();
				return actual;
			}
		};
	}


	/**
	 * Walks parent links up to the top; an object without a parent is its own root.
	 */
	public CDXObject getRoot() {
		CDXObject root = Parent();
		if (root == null) return this;
		while (true) {
			if (root.parent == null) {
				return root;
			}
			root = root.parent;
		}
	}

	/**
	 * Only the root's direct children are searched for a page object.
	 */
	public CDXObject getPage() {
		CDXObject root = getRoot();
		for (CDXObject o : root) {
			if (o.Type() == CDXConstants.page) {
				return o;
			}
		}
		return null;
	}

	void removeFromTree() {
		// Relinks the siblings, and the parent's first child when this is the first child; this
		// object's own links stay unchanged.
		CDXObject next = Next(); // link the neighbouring siblings to each other
		CDXObject previous = Prev();
		if (previous != null) previous.setNext(next);
		else if (parent != null) parent.setFirstChild(next);
		if (next != null) next.setPrev(previous);
	}

	public Object Prop(Object p) {
		return Property(p);
	}

	public Object getProperty(Object p) {
		if (hasProp(p)) {
			return Property(p);
		} else {
			return null;
		}
	}

	/**
	 * Values must be single-space separated integers; a missing property throws on the null
	 * string, and doubled spaces produce empty tokens that fail to parse.
	 */
	public int[] getPropertyAsIntArray(Object p) {
		String property = (String) getProperty(p);
		String[] tokens = property.split(" ");

		int[] intS = new int[tokens.length];
		int i = 0;
		for (String token : tokens) {
			intS[i++] = Integer.parseInt(token);
		}

		return intS;
	}

	/**
	 * A missing property gives -1, so a stored -1 cannot be told apart from absence.
	 */
	public int getPropertyAsInt(Object p) {
		String propertyAsString = getPropertyAsString(p);
		return propertyAsString == null ? -1 : Integer.parseInt(propertyAsString);
	}

	public String getPropertyAsString(Object p) {
		Object value = getProperty(p);
		return value == null ? null : value.toString().trim();
	}

	/**
	 * Throws when the property is missing, since null cannot be parsed.
	 */
	public float getPropertyAsFloat(Object p) {
		String propertyAsString = getPropertyAsString(p);
		return Float.parseFloat(propertyAsString);
	}

	public float[] getPropertyAsFloatArray(Object p) {
		String property = getPropertyAsString(p);
		String[] tokens = property.split(" ");

		float[] floatS = new float[tokens.length];
		int i = 0;
		for (String token : tokens) {
			floatS[i++] = Float.parseFloat(token);
		}

		return floatS;
	}

	/**
	 * String keys are trimmed and lowercased both when stored and when looked up, so "Name" and "
	 * name " hit the same entry; other key types are matched by equals.
	 */
	public Object Property(Object p) {
		if (p instanceof String) {
			String s = (String) p;
			if (prop.containsKey(s.trim().toLowerCase())) {
				return prop.get(s.trim().toLowerCase());
			} else {
				return null;
			}
		} else {
			if (prop.containsKey(p)) {
				return prop.get(p);
			} else {
				return null;
			}
		}
	}

	public boolean hasProp(Object p) {
		if (p instanceof String) {
			String s = (String) p;
			if (prop.containsKey(s.trim().toLowerCase())) {
				return true;
			} else {
				return false;
			}
		} else {
			if (prop.containsKey(p)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void setProperty(Object prop, Object value) {
		if (prop instanceof String) {
			String s = (String) prop;
			this.prop.put(s.trim().toLowerCase(), value);
		} else {
			this.prop.put(prop, value);
		}
	}

	/**
	 * Concatenates with no separator; the existing value must be a String or the cast throws.
	 */
	public void appendProperty(Object prop, String value) {
		if (hasProp(prop)) {
			String p = (String) getProperty(prop);
			setProperty(prop, p + value);
		} else {
			setProperty(prop, value);
		}
	}

	@Override
	public String toString() {
		String s = "";
		if (parent != null) {
			// Type is written in hex when there is a parent but in decimal for a root.
			s += "Type: " + Integer.toHexString(type) + " Id: " + id + " Parent: " + Integer.toHexString(parent.type) + "\n";
		} else {
			s += "Type: " + type + " Parent: null\n";
		}
		Set<Object> k = prop.keySet();
		Object[] keys = k.toArray();
		for (int i = 0; i < prop.size(); i++) {
			s += (keys[i] + ": " + prop.get(keys[i]) + " ");
		}
		s += "\n";
		return s;
	}

	public static String dump(CDXObject o) {
		StringBuilder sb = new StringBuilder();
		dump(o, sb);
		return sb.toString();
	}

	private static void dump(CDXObject o, StringBuilder sb) {
		sb.append(o.toString());
		if (o.hasChild()) {
			for (CDXObject c = o.firstChild(); c != null; c = c.Next()) {
				dump(c, sb);
			}
		}
	}


}
