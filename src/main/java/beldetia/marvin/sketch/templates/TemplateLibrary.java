/*
 * Keeps one shared, ordered list of template set locations, a lazily built list of their template
 * sets, the position of the "My Templates" set, and weakly held listeners. Methods that add,
 * remove, swap or sort locations update myTemplatesIndex and then call
 * fireTemplateStructureChanged, which drops the cached set list so getTemplateSets rebuilds it;
 * edits inside one set fire templateSetChanged instead. The "My Templates" operations do nothing
 * while TemplateHandler.myTemplatesEnabled is false, and the add, remove and reset operations save
 * the set after each edit.
 */
package beldetia.marvin.sketch.templates;

import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton class
 *
 */
public class TemplateLibrary {

	/**
	 * Ordered list of locations; a location's position here is the index used by the index-based
	 * methods and passed in listener events.
	 */
	private ArrayList<TemplateSetLocation> templateSetLocations;
	/**
	 * Cache of each location's template set in the same order; null means not built yet, and
	 * fireTemplateStructureChanged resets it to null.
	 */
	private ArrayList<TemplateSet> templateSets = null;
	/**
	 * Position of the "My Templates" location in templateSetLocations, -1 while none is known.
	 */
	private int myTemplatesIndex = -1;
	/**
	 * True only when a "My Templates" location added through addCustomTemplateSet reported a valid
	 * set, which stops setMyTemplatesProperty from overwriting it.
	 */
	private boolean myTemplatesFound = false;
	/**
	 * Listeners are held weakly so registering does not keep them alive; their cleared references
	 * are queued on queue and pruned by clearListeners.
	 */
	private List<WeakReference<TemplateLibraryListener>> listenerList;
	private ReferenceQueue<TemplateLibraryListener> queue;

	/**
	 * The instance is created when getInstance first loads this holder class, and JVM class
	 * initialisation makes that happen once.
	 */
	private static class SingletonHolder {

		public static final TemplateLibrary INSTANCE = new TemplateLibrary();
	}

	public static TemplateLibrary getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Exceptions from init are printed rather than thrown, so getInstance still returns an
	 * instance.
	 */
	private TemplateLibrary() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		init();
	}

	public int getTemplateSetCount() {
		return templateSetLocations.size();
	}

	public TemplateSet getTemplateSet(int i) {
		assert (i < templateSetLocations.size());
		assert (i >= 0);
		return templateSetLocations.get(i).getTemplateSet();
	}

	/**
	 * Duplicate check for addCustomTemplateSet: both name and location must match.
	 */
	private boolean containsLocation(String name, String location) {
		for (TemplateSetLocation templateSetLocation : templateSetLocations) {
			if (templateSetLocation.getName().equals(name) &&
					templateSetLocation.getLocation().equals(location)) {
				return true;
			}
		}

		return false;
	}

	public TemplateSetLocation getTemplateSetLocation(String name) {
		for (TemplateSetLocation templateSetLocation : templateSetLocations) {
			if (templateSetLocation.getName().equals(name)) {
				return templateSetLocation;
			}
		}

		return null;
	}

	/**
	 * Compares each location string with the set's identifier; returns null when none matches.
	 */
	public TemplateSetLocation getTemplateSetLocation(TemplateSet set) {
		for (TemplateSetLocation templateSetLocation : templateSetLocations) {
			if (templateSetLocation.getLocation().equals(set.getIdentifier())) {
				return templateSetLocation;
			}
		}

		return null;
	}

	public int getTemplateSetLocationIndex(TemplateSet set) {
		for (int i = 0; i < templateSetLocations.size(); i++) {
			if (templateSetLocations.get(i).getLocation().equals(
					set.getIdentifier())) {
				return i;
			}
		}

		return -1;
	}

	public TemplateSetLocation getTemplateSetLocation(int i) {
		return templateSetLocations.get(i);
	}

	/**
	 * Swaps the two locations, updates each one's stored index, then re-finds My Templates since
	 * it may have been one of the two.
	 */
	public void replaceTemplateSets(int index1, int index2) {
		TemplateSetLocation tloc1 = getTemplateSetLocation(index1);
		TemplateSetLocation tloc2 = getTemplateSetLocation(index2);
		templateSetLocations.set(index1, tloc2);
		templateSetLocations.set(index2, tloc1);
		tloc1.setIndex(index2);
		tloc2.setIndex(index1);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * An index at or past the end appends; replacing the My Templates slot moves it to the end
	 * instead of losing it, e.g. with 5 sets and My Templates at 4, setTemplateSet(4, ...) appends
	 * it at 5, puts the new set at 4 and sets myTemplatesIndex to 5. The cached set list, when
	 * built, is updated in step.
	 */
	public void setTemplateSet(int i, String name, String path, String dictionary) {
		TemplateSetLocation location = new TemplateSetLocation(name, path, dictionary);
		location.setIndex(i);
		if (i >= getTemplateSetCount()) {
			templateSetLocations.add(location);
			if (templateSets != null) {
				templateSets.add(location.getTemplateSet());
			}
		} else if (i == myTemplatesIndex) { // move My Templates to the end, put the new set in its place
			templateSetLocations.add(this.templateSetLocations.get(myTemplatesIndex));
			templateSetLocations.set(i, location);
			myTemplatesIndex = getTemplateSetCount() - 1;
			if (templateSets != null) {
				templateSets.set(i, location.getTemplateSet());
				templateSets.add(getMyTemplates());
			}
		} else { // just replace the location
			templateSetLocations.set(i, location);
			if (templateSets != null) {
				templateSets.set(i, location.getTemplateSet());
			}
		}

		fireTemplateSetChanged(i);
	}

	/**
	 * Built on first call by asking each location for its set; later calls return the same list
	 * until a structure change clears it.
	 */
	public ArrayList<TemplateSet> getTemplateSets() {
		if (templateSets == null) {
			templateSets = new ArrayList<TemplateSet>();
			for (TemplateSetLocation loc : templateSetLocations) {
				templateSets.add(loc.getTemplateSet());
			}
		}

		return templateSets;
	}

	/**
	 * Also replaces the listener list and queue, so listeners registered before clear are no
	 * longer notified.
	 */
	private void init() {
		this.templateSetLocations = new ArrayList<TemplateSetLocation>();
		listenerList = new CopyOnWriteArrayList<WeakReference<TemplateLibraryListener>>();
		queue = new ReferenceQueue<TemplateLibraryListener>();
		templateSets = null;
		myTemplatesIndex = -1;
		myTemplatesFound = false;
	}

	/**
	 * Replaces the My Templates contents and, when save is true, writes them out; save failures
	 * are printed, not thrown.
	 */
	public void setMyTemplates(ArrayList<Template> templates, boolean save) {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		getMyTemplatesSet().setTemplates(templates);
		if (!save) {
			return;
		}
		try {
			getMyTemplatesSet().save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isMyTemplatesEnabled() {
		return TemplateHandler.myTemplatesEnabled;
	}

	/**
	 * Acts only while no valid My Templates set was found: if no My Templates entry exists yet,
	 * one is added at the end, then the molecule string is converted into templates and saved.
	 */
	public void setMyTemplatesProperty( String molString) {
		if (!isMyTemplatesEnabled()) {
			return;
		}

		if (!myTemplatesFound) {
			if (myTemplatesIndex == -1) {
				// When no index is known yet, a "My Templates" set is added at the end of the list,
				// at the location its templates are saved to, before getMyTemplatesSet is used.
				addCustomTemplateSet("My Templates", "marvin.mytemplates", "", templateSetLocations.size());
			}

			setMyTemplates(TemplateSetLocation.convertToTemplates(molString, 0), true);
		}
	}

	/**
	 * The new template takes the My Templates set's cleaning behaviour and is marked editable
	 * before the list is saved and listeners are told.
	 */
	public void addToMyTemplates(Molecule m) {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		Template template = Template.createTemplate(m, getMyTemplates().getBehaviour());
		template.setEditable(true);
		templates.add(template);

		setMyTemplates(templates, true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	/**
	 * Saves and notifies only when the template was actually in the list.
	 */
	public void removeMyTemplate(Template t) {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		if (templates.remove(t)) {
			setMyTemplates(templates, true);
			fireTemplateSetChanged(myTemplatesIndex);
		}
	}

	/**
	 * Saves the current templates again and notifies listeners.
	 */
	public void resetMyTemplates() {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		setMyTemplates(getMyTemplates().getTemplates(), true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	/**
	 * Requires myTemplatesIndex to point at an entry, as set by addCustomTemplateSet or
	 * fixMyTemplatesIndex; returns null while My Templates is disabled.
	 */
	public TemplateSetLocation getMyTemplatesSet() {
		if (!isMyTemplatesEnabled()) {
			return null;
		}
		return templateSetLocations.get(myTemplatesIndex);
	}

	public TemplateSet getMyTemplates() {
		TemplateSetLocation loc = getMyTemplatesSet();
		if (loc != null) {
			return loc.getTemplateSet();
		}
		return null;
	}

	/**
	 * Puts a newly built location with the same name, location and dictionary in place of the
	 * set's entry, then fires a structure change so the cached set list is rebuilt from it.
	 */
	public void refreshTemplates(TemplateSet set) {
		int tsi = getTemplateSetLocationIndex(set);
		TemplateSetLocation templateSet = templateSetLocations.get(tsi);
		TemplateSetLocation newSet = new TemplateSetLocation(templateSet.getName(), templateSet.getLocation(), templateSet.getDictionary());
		templateSetLocations.set(tsi, newSet);
		fireTemplateStructureChanged();
	}

	/**
	 * Cleared references are skipped; iterating the copy-on-write list lets listeners register
	 * during notification without breaking the loop.
	 */
	private void fireTemplateSetChanged(int id) {
		for (WeakReference<TemplateLibraryListener> ref : listenerList) {
			TemplateLibraryListener o = ref.get();
			if (o != null) {
				o.templateSetChanged(id);
			}
		}
	}

	/**
	 * Clearing the cache first makes the next getTemplateSets call rebuild it in the new order.
	 */
	private void fireTemplateStructureChanged() {
		templateSets = null;
		for (WeakReference<TemplateLibraryListener> ref : listenerList) {
			TemplateLibraryListener o = ref.get();
			if (o != null) {
				o.templateSetStructureChanged();
			}
		}
	}

	/**
	 * Null listeners are ignored; each add also prunes listeners already collected.
	 */
	public void addTemplateLibraryListener(TemplateLibraryListener l) {
		if (l == null) {
			return;
		}
		listenerList.add(new WeakReference<TemplateLibraryListener>(l, queue));
		clearListeners();
	}

	public void addCustomTemplateSet(String name, String path, String dictionary, int index) {
		this.addCustomTemplateSet(name, path, dictionary, index, 0);
	}

	/**
	 * Ignores a name and path pair already present. The location is appended at the end whatever
	 * index is given; index is only stored on it. A set named "My Templates" becomes editable,
	 * records its position, and sets myTemplatesFound when it is valid.
	 */
	public void addCustomTemplateSet(String name, String path, String dictionary, int index, int behaviour) {
		if (containsLocation(name, path)) {
			return;
		}

		TemplateSetLocation loc = new TemplateSetLocation(name, path, dictionary, false, behaviour);
		loc.setIndex(index);
		templateSetLocations.add(loc);
		if ("My Templates".equals(name)) {
			this.myTemplatesIndex = templateSetLocations.size() - 1;
			loc.setEditable(true);
			if (loc.isValidTemplateSet()) {
				myTemplatesFound = true;
			}
		}
		fireTemplateStructureChanged();
	}

	/**
	 * Uses TemplateSetLocation's natural ordering, then re-finds My Templates at its new position.
	 */
	public void sortTemplateSets() {
		Collections.sort(this.templateSetLocations);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * Takes the first entry named "My Templates"; if none exists the old index is kept.
	 */
	private void fixMyTemplatesIndex() {
		if (!isMyTemplatesEnabled()) {
			return;
		}

		for (int i = 0; i < this.templateSetLocations.size(); i++) {
			if ("My Templates".equals(templateSetLocations.get(i).getName())) {
				this.myTemplatesIndex = i;
				return;
			}
		}
	}

	/**
	 * Looks up by the set's name, so the first location with that name is removed.
	 */
	public void removeTemplateSet(TemplateSet set) {
		TemplateSetLocation loc = getTemplateSetLocation(set.getName());
		templateSetLocations.remove(loc);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * Keeps myTemplatesIndex on the same entry: removing index 1 while it is 3 makes it 2.
	 */
	public void removeTemplateSet(int i) {
		templateSetLocations.remove(i);
		if (i < myTemplatesIndex) {
			myTemplatesIndex--;
		}
		fireTemplateSetChanged(i);
		fireTemplateStructureChanged();
	}

	/**
	 * Removes every reference the garbage collector has enqueued since the last call.
	 */
	private void clearListeners() {
		Reference<?> ref;
		while ((ref = queue.poll()) != null) {
			listenerList.remove(ref);
		}
	}
}
