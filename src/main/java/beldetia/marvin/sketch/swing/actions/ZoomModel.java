/*
 * Converts between the panel's absolute paint scale and a whole-percent zoom level relative to a
 * fixed default scale, and turns chosen text into zoom actions. Zooming in and out moves through a
 * fixed ladder of percents. Free text is first read as a percent or a plain number. If that fails,
 * it is matched against localized labels for fit-all, fit-selection, scaffold, the overflow
 * chooser or an R-group. getItems builds the choices that combo boxes and menus show, and
 * setSelectedItem carries out whichever one comes back.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ZoomModel {

	public static final double ZOOM_FACTOR = 1.25;

	/**
	 * Resource bundle keys; the text shown to users and matched against input is each key's
	 * localized value, not the key itself.
	 */
	private static final String ALL = "all.label";
	private static final String SCAFFOLD = "scaffold.label";
	private static final String SELECTION = "selection.label";
	private static final String MORE = "more.label";

	/**
	 * Only this many R-group labels go straight into the item list; if there are more, a "more"
	 * entry opens a chooser listing all of them.
	 */
	private static final int MAX_RGROUP_COUNT = 4;

	private static final int[] VISIBLE_ZOOM_VALUES = { 400, 200, 150, 100, 75, 50, 25 };

	/**
	 * Ascending ladder that zoom in and out step through; its first and last entries bound the
	 * reachable range at 1% and 6400%.
	 */
	private static final int[] ZOOM_VALUES = { 1, 8, 12, 25, 33, 50, 66, 75, 100, 125, 150, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 6400 };
	private static final int MIN_ZOOM_VALUE = ZOOM_VALUES[0];
	private static final int MAX_ZOOM_VALUE = ZOOM_VALUES[ZOOM_VALUES.length - 1];

	/**
	 * Paint scale that counts as 100%; percents are converted to and from panel scales through it.
	 */
	private final double defaultScale;
	private final SketchPanel panel;
	private static final ResourceBundle bundle = ResourceBundle.getBundle(ZoomModel.class
			.getPackage().getName()
			+ ".resources."
			+ ZoomModel.class.getSimpleName());

	private final NumberFormat numberFormat;
	private final NumberFormat percentFormat;

	public ZoomModel(SketchPanel panel, double defaultPaintScale) {
		super();
		this.panel = panel;
		this.numberFormat = NumberFormat.getNumberInstance();
		this.percentFormat = NumberFormat.getPercentInstance();
		this.defaultScale = defaultPaintScale;
	}

	public String getSelectedItem() {
		return format(getNormalizedScale(), true);
	}

	/**
	 * If current scale = default scale then normalized scale is 100%
	 */
	public int getNormalizedScale() {
		double scale = panel.getScale();
		// Example: a scale of 0.5 with a default of 0.25 gives 200. Rounding to int means scales
		// less than half a percent apart compare as equal.
		double normalizedScale = scale / defaultScale * 100;
		int result = (int) Math.round(normalizedScale);
		return result;
	}

	public boolean canZoomIn() {
		return getNormalizedScale() < MAX_ZOOM_VALUE;
	}

	public boolean canZoomOut() {
		return getNormalizedScale() > MIN_ZOOM_VALUE;
	}

	public void zoomOut(int mouseX, int mouseY) {
		if (!canZoomOut()) {
			return;
		}
		// Converts a percent to a fraction, so 75 becomes 0.75, which zoom then multiplies by the
		// default scale.
		zoom(getNextZoomLevelOut(getNormalizedScale()) * 0.01);
	}

	public void zoomOut() {
		if (!canZoomOut()) {
			return;
		}
		zoom(getNextZoomLevelOut(getNormalizedScale()) / 100.);
	}

	/**
	 * Scans from the top for the first step strictly below the current percent. At 110 it returns
	 * 100, and at 100 it returns 75. At 1 or below nothing is smaller, so the floor of 1 is
	 * returned.
	 */
	private double getNextZoomLevelOut(int zoomValue) {
		for (int i = ZOOM_VALUES.length - 1; i >= 0; i--) {
			if (ZOOM_VALUES[i] < zoomValue) {
				return ZOOM_VALUES[i];
			}
		}
		return MIN_ZOOM_VALUE;
	}

	public void zoomIn(int mouseX, int mouseY) {
		if (!canZoomIn()) {
			return;
		}
		zoom(getNextZoomLevelIn(getNormalizedScale()) / 100.);
	}

	public void zoomIn() {
		if (!canZoomIn()) {
			return;
		}
		zoom(getNextZoomLevelIn(getNormalizedScale()) / 100.);
	}

	/**
	 * First step strictly above the current percent: 110 gives 125 and 125 gives 150. At 6400 or
	 * above, the ceiling is returned.
	 */
	private double getNextZoomLevelIn(int zoomValue) {
		for (int i = 0; i < ZOOM_VALUES.length; i++) {
			if (ZOOM_VALUES[i] > zoomValue) {
				return ZOOM_VALUES[i];
			}
		}
		return MAX_ZOOM_VALUE;
	}

	public void setSelectedItem(String value) {
		try {
			// Numeric text takes precedence: both "150%" and "150" parse to 1.5.
			double d = parse(value);
			zoom(d);
			panel.requestFocus();
			return;
		} catch (ParseException e) {
			// try to parse text as percent, if it fails then try other
			// actions too
		}
		// Labels are compared case-insensitively with the localized bundle texts. Text that
		// matches nothing and does not start with R is ignored.
		if (equals(ALL, value)) {
			zoomAll();
		} else if (equals(SELECTION, value)) {
			zoomSelection();
		} else if (equals(SCAFFOLD, value)) {
			panel.zoomToScaffold();
		} else if (equals(MORE, value)) {
			showMoreDialog();
		} else if (StringUtil.toUpperCase(value).startsWith("R")) { //$NON-NLS-N$
			zoomRGroup(value);
		}
		panel.requestFocus();
	}

	private void zoom(double newValue) {
		panel.setScale(newValue * defaultScale, true);
	}

	private void zoomAll() {
		panel.scaleAndScrollToMolecule();
	}

	private void zoomSelection() {
		panel.scaleAndScrollToSelection();
	}

	/**
	 * Does nothing without R-groups. Otherwise the chooser is queued with invokeLater so it opens
	 * after the current event finishes. Cancelling yields null and leaves the zoom unchanged.
	 */
	private void showMoreDialog() {
		if (!RgMoleculeUtil.hasRGroups(getMolecule())) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String[] groups = getRGroupLabels();
				Object result = JOptionPane.showInputDialog(panel, //
						bundle.getString("popup.message"), //$NON-NLS-1$
						bundle.getString("popup.title"), //$NON-NLS-1$
						JOptionPane.PLAIN_MESSAGE, null, //
						groups, groups[0]);
				if (result != null) {
					zoomRGroup(result.toString());
				}
			}
		});
	}

	private void zoomRGroup(String idString) {
		if (!RgMoleculeUtil.hasRGroups(getMolecule())) {
			return;
		}
		Molecule molg = panel.getEditor().getMol();
		RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;

		long id;
		try {
			// Two forms are accepted. A bridge such as R1+R2 drops the first character of each
			// part and maps the pair to an id; a single label such as R3 is read as the number
			// after its first character. Any parse or lookup failure silently abandons the zoom.
			String[] rgroups = idString.split("\\+"); //$NON-NLS-1$

			if (rgroups.length == 2) {
				int id1 = Integer.parseInt(rgroups[0].substring(1).trim());
				int id2 = Integer.parseInt(rgroups[1].substring(1).trim());
				id = rgmol.getRgroupId(new RgroupBridgeId(id1, id2));
			} else {
				id = Long.parseLong(idString.substring(1));
			}
		} catch (Exception e) {
			// invalid input
			return;
		}
		// Undo history is switched off for the fit, and the previous setting is restored on both
		// exits below; the zoom is then recorded once through historizeAfterZoom.
		boolean histEnabled = panel.getEditor().setHistorizeEnabled(false);
		int index = getRGroupIndex(rgmol, id);
		if (index == -1) {
			panel.getEditor().setHistorizeEnabled(histEnabled);
			return;
		}

		// Collects every member fragment of the R-group so the fit covers all of them.
		MoleculeGraph[] mg = new MoleculeGraph[rgmol.getRgroupMemberCount(index)];
		for (int i = 0; i < mg.length; i++) {
			mg[i] = rgmol.getRgroupMemberG(index, i);
		}

		panel.fitFragment(false, mg, (int)id);

		panel.getEditor().setHistorizeEnabled(histEnabled);
		panel.getEditor().historizeAfterZoom(false, mg);
		panel.updateCanvas();
	}

	/**
	 * Order: fixed percents; then fit-all when R-groups are visible; selection when something is
	 * selected; and, with R-groups, the scaffold label, the first four R-group labels and, past
	 * four, the more entry. Conditions read current panel state, so each call may differ.
	 */
	public String[] getItems() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < VISIBLE_ZOOM_VALUES.length; i++) {
			result.add(format(VISIBLE_ZOOM_VALUES[i], true));
		}
		if (panel.isRgroupsVisible()) {
			result.add(bundle.getString(ALL));
		}
		if (panel.getEditor().hasSelection()) {
			result.add(bundle.getString(SELECTION));
		}
		if (RgMoleculeUtil.hasRGroups(getMolecule())) {
			result.add(bundle.getString(SCAFFOLD));

			RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) getMolecule();
			result.addAll(Arrays.asList(getRGroupLabels(MAX_RGROUP_COUNT)));
			if (rgmol.getRgroupCount() > MAX_RGROUP_COUNT) {
				result.add(bundle.getString(MORE));
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private String[] getRGroupLabels() {
		return getRGroupLabels(-1);
	}

	/**
	 * A maxCount of zero or less means no cap. Returns an empty array when there are no R-groups
	 * or the editor's molecule is not an R-group graph.
	 */
	private String[] getRGroupLabels(int maxCount) {
		if (RgMoleculeUtil.hasRGroups(getMolecule()) && panel.getEditor().getMol() instanceof RgMoleculeGraphIface) {
			RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) panel.getEditor().getMol();
			int count = rgmol.getRgroupCount();
			if (maxCount > 0) {
				count = Math.min(count, maxCount);
			}
			String[] result = new String[count];
			for (int i = 0; i < result.length; i++) {
				result[i] = rgmol.getRgroupDisplayLabel(i);
			}
			return result;
		} else {
			return new String[0];
		}
	}

	private Molecule getMolecule() {
		MDocument doc = panel.getEditor().getDocument();
		Molecule mol = (doc != null) ? (Molecule) doc.getMainMoleculeGraph() : null;
		return mol;
	}

	private static int getRGroupIndex(RgMoleculeGraphIface rgmol, long id) {
		int k = rgmol.getRgroupCount();
		for (int i = 0; i < k; i++) {
			if (rgmol.getRgroupId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The value is a whole percent, divided by 100 because the percent format multiplies by 100:
	 * 150 becomes 1.5 and prints as 150% in an English locale.
	 */
	private String format(double d, boolean percent) {
		if (percent) {
			return percentFormat.format(d / 100.);
		}
		return numberFormat.format(d);
	}

	/**
	 * Percent text such as "150%" parses directly to 1.5. Otherwise plain "150" is parsed and
	 * divided by 100, giving the same 1.5. If both fail, the second ParseException propagates.
	 */
	private double parse(String value) throws ParseException {
		try {
			return percentFormat.parse(value).doubleValue();
		} catch (ParseException e) {
			return numberFormat.parse(value).doubleValue() / 100.;
		}
	}

	private boolean equals(String key, String value) {
		return bundle.getString(key).equalsIgnoreCase(value);
	}

}
