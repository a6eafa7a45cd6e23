/*
 * Builds and drives a Swing settings form that edits a DocumentStyle and reports the user's
 * choices to a UICommandHandler. Set the repository, style model and converters before calling
 * getComponent, because initComponents reads all three to fill the combos, fields and font
 * selector. Component listeners write edits into styleModel, then updateJournalSelector selects
 * the first repository style with similar settings, or falls back to "Custom...". The loadingStyle
 * flag mutes that matching while loadStyle pushes a whole style into the components. Saving takes
 * two clicks: the first turns the journal combo into a name editor, the second validates the name
 * and calls handler.save.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.components.font.FontFilter;
import beldetia.marvin.common.swing.components.font.FontSelector;
import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.paint.internal.converters.CCUnitToBLPConverter;
import beldetia.marvin.paint.internal.converters.UnitConverter;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleRepository;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.text.DefaultFormatterFactory;

/**
 * UI for changing document styles.
 * The UI can be used to change styles contained in a {@link DocumentStyleRepository}. It is able to save user changes
 * (if modifications were made on a selected document style) under a modifiable name, or under the original name.
 * Styles chosen to be saved are persisted through the registered {@link UICommandHandler} implementation.
 * The implementation can be considered a notifier: whenever a relevant state change occurs, a method of {@code UICommandHandler} implementation is invoked. 
 *
 */
public class DocumentStyleSettingsUI {
	/**
	 * Keys looked up in RESOURCES for labels, hints and messages; the form builder receives the
	 * same bundle and resolves the section and label keys passed to it.
	 */
	private static final String SAVE_ACTION_LABEL_RESOURCE_KEY = "SaveActionLabel1";
	private static final String SAVE_ACTION_LABEL2_RESOURCE_KEY = "SaveActionLabel2";
	private static final String INITIAL_STYLE_NAME_FOR_SAVE_RESOURCE_KEY = "InitialStyleNameForSave";
	private static final String RESTORE_DEFAULTS_ACTION_LABEL_RESOURCE_KEY = "RestoreDefaultsActionLabel";
	private static final String OK_ACTION_LABEL_RESOURCE_KEY = "OKActionLabel";
	private static final String CANCEL_ACTION_LABEL_RESOURCE_KEY = "CancelActionLabel";
	private static final String APPLY_STYLE_PRESET_RESOURCE_KEY = "ApplyStylePreset";
	private static final String ATOM_FONT_RESOURCE_KEY = "AtomFont";
	private static final String DISCARD_EXISTING_FORMATS_KEY = "DiscardExistingFormatsLabel";
	private static final String DISCARD_EXISTING_FORMATS_HINT_KEY = "DiscardExistingFormatsHint";

	private static final String BOLD_BOND_WIDTH_LABEL_RESOURCE_KEY = "BoldBondWidthLabel";
	private static final String BOND_HASH_SPACING_LABEL_RESOURCE_KEY = "BondHashSpacingLabel";
	private static final String BOND_LENGTH_LABEL_RESOURCE_KEY = "BondLengthLabel";
	private static final String BOND_SPACING_LABEL_RESOURCE_KEY = "BondSpacingLabel";
	private static final String DOCUMENT_UNIT_RESOURCE_KEY = "DocumentUnit";
	private static final String FONT_SECTION_RESOURCE_KEY = "FontSection";
	private static final String JOURNAL_SECTION_RESOURCE_KEY = "JournalSection";
	private static final String MARGIN_LABEL_RESOURCE_KEY = "MarginLabel";
	private static final String SIZE_SECTION_RESOURCE_KEY = "SizeSection";
	private static final String WIRE_THICKNESS_LABEL_RESOURCE_KEY = "WireThicknessLabel";
	private static final String BLP_UNIT_HINT_RESOURCE_KEY = "BLPUnitHint";

	/**
	 * Name under which cancelAction sits in the panel's ActionMap, tying the Escape key binding to
	 * it.
	 */
	private static final String CANCEL_ACTION_KEY = "CancelAction";
	/**
	 * Resource key, not message text; the localized text is fetched when a null converter array is
	 * rejected.
	 */
	private static final String ERROR_AVAILABLE_CONVERTERS_CAN_NOT_BE_NULL = "UnitConverterError";
	/**
	 * Printed as-is to stderr because the bundle that would hold a localized version failed to
	 * load.
	 */
	private static final String RESOURCEBUNDLE_LOAD_ERROR = "Preferences.properties not found";
	private static final String SPECIFIED_FONT_IS_NOT_PRESENT = "FontNotPresentWarning";

	/**
	 * Stays null when the bundle lookup throws MissingResourceException, since the static
	 * initializer only logs that failure.
	 */
	static final ResourceBundle RESOURCES;
	/**
	 * Client property keys that store a style property name on a component, so one shared listener
	 * class can tell which property the firing component edits; the second key holds the size
	 * property of a font selector.
	 */
	private static final String CLIENT_PROPERTY_PROPERTY_KEY = "BeldeTia_DocumentStylePropertyKey";
	private static final String CLIENT_PROPERTY_PROPERTY_KEY_2 = "BeldeTia_DocumentStylePropertyKey2";

	private JComboBox journalComboBox;
	private JComboBox unitComboBox;
	private JFormattedTextField bondLengthField;
	private JFormattedTextField bondSpacingField;
	private JFormattedTextField wireThicknessField;
	private JFormattedTextField bondHashSpacingField;
	private JFormattedTextField boldBondWidthField;
	private JFormattedTextField marginField;
	private JCheckBox discardExistingFormatsCheckBox;
	private JLabel journalSaveMessageLabel;
	private JLabel atomFontWarningLabel;
	private JLabel discardExistingFormatsHint;
	private JLabel unitInfoLabel;
	/**
	 * Unit labels kept index-aligned with unitSelectorDependentFields: getComponent pairs them by
	 * index 0 to 5 and ValueFieldUpdaterOnUnitChange advances an iterator over them in step with
	 * the fields.
	 */
	private List<JLabel> currentUnitLabels;
	private SaveAction saveAction;
	private Action cancelAction;
	/**
	 * One-shot timer that clears the save message; null when no clear is pending.
	 */
	private Timer journalSaveMessageLabelClearTimer = null;
	private FontSelector atomFontSelector;
	/**
	 * Panel returned by the builder; null until getComponent runs, which the setters and
	 * SaveAction.putValue check before repainting.
	 */
	private JComponent thisComponent;
    private UnitConverter[] availableUnitConverters;
	private DocumentStyleRepository styleRepository;
	private DocumentStyle styleModel;
	/**
	 * True only inside loadStyle, so listeners fired by its programmatic setValue and
	 * setSelectedItem calls do not rematch or reload styles.
	 */
	private boolean loadingStyle;
	/**
	 * Lets the public setters work both before and after the components exist: before, they only
	 * store the value.
	 */
	private boolean componentsInitialized = false;
	private UICommandHandler handler;
	/**
	 * The six numeric fields whose formatter, value and unit label change together when a new unit
	 * converter is selected.
	 */
	private List<JFormattedTextField> unitSelectorDependentFields;

	static {
		// Bundle lookup is keyed by this class's fully qualified name.
		ResourceBundle rc = null;
		try {
		    rc = MolPanel.getResourceBundle(DocumentStyleSettingsUI.class.getName());
		} catch (MissingResourceException ex) {
		    System.err.println(RESOURCEBUNDLE_LOAD_ERROR + "\n" + ex.getMessage());
		}
		RESOURCES = rc;
	}
	
	/**
	 * Sets available document styles that can be applied to the document.
	 * @param styleRepository sets available styles
	 */
	public void setStyleRepository(DocumentStyleRepository styleRepository) {
	    // When the form already exists, a new combo is built only to borrow its model, so the
	    // visible combo picks up the new style names with "Custom..." first.
	    this.styleRepository = styleRepository;
	    if (componentsInitialized) {
		journalComboBox.setModel(setUpJournalCombobox().getModel());
		thisComponent.invalidate();
		thisComponent.repaint();
	    }
	}

	/**
	 * Sets current document style. Changes to this instance can be observed through
	 * {@link #getStyleModel()}.
	 * @param styleModel current document style.
	 * @see #getStyleModel()
	 */
	public void setStyleModel(DocumentStyle styleModel) {
	    // Stores a new DocumentStyle built from the argument, so edits in the form go to that
	    // object and not to the caller's instance.
	    this.styleModel = new DocumentStyle(styleModel);
	    if (componentsInitialized) {
		loadStyle(this.styleModel);
		thisComponent.invalidate();
		thisComponent.repaint();
	    }
	}
	
	/**
	 * Returns the document style modified by the user.
	 * @return the document style modified by the user.
	 * @see #setStyleModel(DocumentStyle)
	 */
	public DocumentStyle getStyleModel() {
	    // Returns a new DocumentStyle built from the edited model instead of the live instance the
	    // listeners keep writing to.
	    return new DocumentStyle(styleModel);
	}

	/**
	 * Sets the  {@link UnitConverter} implementations to be used in the UI.
	 * @param converters {@link UnitConverter} implementations to be used in the UI.
	 */
	public void setAvailableConverters(UnitConverter... converters) {
	    // Calling with no arguments passes an empty array, which gets through this check; only an
	    // explicit null array is rejected.
	    if (converters == null) { 
		    throw new IllegalArgumentException(RESOURCES.getString(ERROR_AVAILABLE_CONVERTERS_CAN_NOT_BE_NULL));
	    }
		this.availableUnitConverters = converters;
		if (componentsInitialized) {
			// Replaces just the model, keeping the existing combo with the item listeners it
			// already has.
			unitComboBox.setModel(setupUnitComboBox().getModel());
			thisComponent.invalidate();
			thisComponent.repaint();
		}
    }

	/**
	 * Sets the {@link UICommandHandler} for the UI instance.
	 * @param handler {@link UICommandHandler} for the UI instance
	 */
	public void setUICommandHandler(UICommandHandler handler) {
	    this.handler = handler;
    }

	/**
	 * Order matters: saveAction must exist before setUpJournalCombobox may disable it,
	 * atomFontWarningLabel before setupFontSelector writes to it, and unitComboBox before its
	 * selected converter's toString is used as the resource key for each unit label.
	 */
	private void initComponents() {
		saveAction = createSaveAction();
		cancelAction = createCancelAction();
		atomFontWarningLabel = new JLabel();
		atomFontWarningLabel.setForeground(Color.RED);
		unitInfoLabel = new JLabel();
		journalSaveMessageLabel = new JLabel();
	    journalComboBox = setUpJournalCombobox();
	    atomFontSelector = setupFontSelector("atomFont", "atomsize", SystemFonts.DEFAULT_FONT_FILTER);
	    bondLengthField = setupTextField("bondLength");
		bondSpacingField = setupTextField("bondSpacing");
		wireThicknessField = setupTextField("wireThickness");
		bondHashSpacingField = setupTextField("bondHashSpacing");
		boldBondWidthField = setupTextField("boldBondWidth");
		marginField = setupTextField("marginSize");
		discardExistingFormatsCheckBox = new JCheckBox();
		discardExistingFormatsCheckBox.setSelected(false);
		discardExistingFormatsHint = new JLabel(RESOURCES.getString(DISCARD_EXISTING_FORMATS_HINT_KEY));
	    unitComboBox = setupUnitComboBox();
		// Fixed order that must match the label indices used in getComponent.
		unitSelectorDependentFields = Arrays.asList(bondLengthField, bondSpacingField, wireThicknessField, bondHashSpacingField, boldBondWidthField, marginField);
		currentUnitLabels = new ArrayList<JLabel>();
		for (int i = 0; i < unitSelectorDependentFields.size(); i++) {
			currentUnitLabels.add(new JLabel(RESOURCES.getString(unitComboBox.getSelectedItem().toString())));
		}
		componentsInitialized = true;
	}

	/**
	 * Replaces styleModel with the given instance, so later edits go to it.
	 */
	private void loadStyle(DocumentStyle styleModel) {
		this.styleModel = styleModel;
	    // Set before any component is touched: each setValue below fires
	    // DoubleFliedValueChangeListener, which writes the same value back into the model and
	    // calls updateJournalSelector, and the flag makes that call return immediately.
	    loadingStyle = true;
		UnitConverter converter = styleModel.getUnitConverter();
		styleModel.setUnitConverter(converter);
		if (!atomFontSelector.setSelectedFont(styleModel.getFontByProperties("atomFont", "atomsize"))) {
			warnUserSpecifiedFontIsMissing(styleModel.getProperty("atomFont"));
		} else {
			atomFontWarningLabel.setText("");
		}
		// The unit is selected before the six fields, so any formatter swap from
		// ValueFieldUpdaterOnUnitChange happens first and the field values set afterward are the
		// style's own.
		unitComboBox.setSelectedItem(styleModel.getUnitConverter());
		bondLengthField.setValue(styleModel.getDoubleProperty("bondLength"));
		bondSpacingField.setValue(styleModel.getDoubleProperty("bondSpacing"));
		wireThicknessField.setValue(styleModel.getDoubleProperty("wireThickness"));
		bondHashSpacingField.setValue(styleModel.getDoubleProperty("bondHashSpacing"));
		boldBondWidthField.setValue(styleModel.getDoubleProperty("boldBondWidth"));
		marginField.setValue(styleModel.getDoubleProperty("marginSize"));
		// Selected last; JournalStyleSelectionChangeListener sees loadingStyle still true and does
		// not reload a repository style over the one just loaded.
		journalComboBox.setSelectedItem(styleModel.getName());
		loadingStyle = false;
	}

	private JComboBox setUpJournalCombobox() {
		// "Custom..." is inserted at index 0 of the list getAvailableStyleNames returns, and
		// updateJournalSelector depends on it being at index 0.
		final List<String> styleNames = styleRepository.getAvailableStyleNames();
		styleNames.add(0, "Custom...");
	    final JComboBox journalSelector = new JComboBox(styleNames.toArray());
		journalSelector.setSelectedItem(styleModel.getName());
		// Only ever disables here; enabling for non-built-in styles is left to
		// JournalStyleSelectionChangeListener.
		if (styleModel.isBuiltInStyle()) {
			saveAction.setEnabled(false);
		}
		journalSelector.addItemListener(new JournalStyleSelectionChangeListener());
		return journalSelector;
	}

	private JFormattedTextField setupTextField(String property) {
	    // The initial value is set before the value listener is added, so filling the field does
	    // not write back into the model; the client property holds the style property name the
	    // listener uses later.
	    JFormattedTextField jFormattedTextField = new JFormattedTextField(new DoubleTextFieldFormatter());
		jFormattedTextField.putClientProperty(CLIENT_PROPERTY_PROPERTY_KEY, property);
		jFormattedTextField.setValue(styleModel.getDoubleProperty(property));
		jFormattedTextField.addPropertyChangeListener(DoubleFliedValueChangeListener.VALUE_PROPERTY_NAME, new DoubleFliedValueChangeListener());
		return jFormattedTextField;
	}

	private JComboBox setupUnitComboBox() {
		// InfoFieldsUpdaterOnUnitChange is added before the initial selection, so the bond-length
		// enabling and hint follow the style's unit from the start; ValueFieldUpdaterOnUnitChange
		// is added after it, because in initComponents currentUnitLabels does not exist yet when
		// this runs.
		JComboBox combo = new JComboBox(availableUnitConverters);
		combo.addItemListener(new InfoFieldsUpdaterOnUnitChange());
		combo.setSelectedItem(styleModel.getUnitConverter());
		combo.addItemListener(new ValueFieldUpdaterOnUnitChange());
		return combo;
	}

	/**
	 * As with the text fields, the change listener is attached after the initial font selection,
	 * so loading the style's font does not write back into the model.
	 */
	private FontSelector setupFontSelector(String fontProperty, String sizeProperty, FontFilter filter) {
		FontSelector selector = new FontSelector(filter);
		selector.putClientProperty(CLIENT_PROPERTY_PROPERTY_KEY, fontProperty);
		selector.putClientProperty(CLIENT_PROPERTY_PROPERTY_KEY_2, sizeProperty);
		Font modelFont = styleModel.getFontByProperties(fontProperty, sizeProperty);
		// The boolean result reports whether the style's font could be selected; the shared
		// atomFontWarningLabel is set or cleared to match.
		if (!selector.setSelectedFont(modelFont)) {
			warnUserSpecifiedFontIsMissing(styleModel.getProperty(fontProperty));	
		} else {
			atomFontWarningLabel.setText("");
		}
		selector.addPropertyChangeListener("selectedFont", new FontSelectorChangeListener());
		return selector;
	}

	private void warnUserSpecifiedFontIsMissing(String family) {
		// Fills the family name into the %FONTNAME% placeholder of the localized warning text.
		atomFontWarningLabel.setText(RESOURCES.getString(SPECIFIED_FONT_IS_NOT_PRESENT).replace("%FONTNAME%", family));
	}


	/**
	 * Runs after every user edit. The first repository style whose settings are similar to the
	 * model lends its name and built-in flag, and selecting it in the combo fires
	 * JournalStyleSelectionChangeListener, which can reload that style into the form. With no
	 * match the model becomes "Custom..." and index 0 is selected.
	 */
	private void updateJournalSelector() {
		if (!loadingStyle) {
			for (DocumentStyle style : styleRepository.getAvailableStyleDefinitons()) {
				if (style.containsSimilarSettings(styleModel)) {
					styleModel.setName(style.getName());
					styleModel.setBuiltInStyle(style.isBuiltInStyle());
					journalComboBox.setSelectedItem(styleModel.getName());
					return;
				}
			}
			styleModel.setName("Custom...");
			styleModel.setBuiltInStyle(false);
			journalComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Builds new components and a new panel on every call, so any earlier panel stops being driven
	 * by this instance's fields.
	 */
	public JComponent getComponent() {
		initComponents();
		DocumentStyleSettingsFormBuilder builder = new DocumentStyleSettingsFormBuilder(RESOURCES);
		builder.addSeparator(JOURNAL_SECTION_RESOURCE_KEY);
		builder.addJournalCombo(APPLY_STYLE_PRESET_RESOURCE_KEY, journalComboBox, journalSaveMessageLabel, saveAction);
		builder.addSeparator(FONT_SECTION_RESOURCE_KEY);
		builder.addFontSelector(ATOM_FONT_RESOURCE_KEY, atomFontSelector.getComponent(), atomFontWarningLabel);
		builder.addCheckBox(DISCARD_EXISTING_FORMATS_KEY, discardExistingFormatsCheckBox, discardExistingFormatsHint);
		builder.addSeparator(SIZE_SECTION_RESOURCE_KEY);
		builder.addUnitSelector(DOCUMENT_UNIT_RESOURCE_KEY, unitComboBox, unitInfoLabel);
		builder.addLabelledComponent(BOND_LENGTH_LABEL_RESOURCE_KEY, bondLengthField, currentUnitLabels.get(0));
		builder.addLabelledComponent(BOND_SPACING_LABEL_RESOURCE_KEY, bondSpacingField, currentUnitLabels.get(1), true);
		builder.addLabelledComponent(WIRE_THICKNESS_LABEL_RESOURCE_KEY, wireThicknessField, currentUnitLabels.get(2));
		builder.addLabelledComponent(BOND_HASH_SPACING_LABEL_RESOURCE_KEY, bondHashSpacingField, currentUnitLabels.get(3), true);
		builder.addLabelledComponent(BOLD_BOND_WIDTH_LABEL_RESOURCE_KEY, boldBondWidthField, currentUnitLabels.get(4));
		builder.addLabelledComponent(MARGIN_LABEL_RESOURCE_KEY, marginField, currentUnitLabels.get(5), true);
		builder.addButtonBar(createOkAction(), createRestoreDefaultsAction(), cancelAction);
		thisComponent = builder.build();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape trigger cancel from any focused child of
		// the panel, not only from the panel itself.
		thisComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_ACTION_KEY);
	    thisComponent.getActionMap().put(CANCEL_ACTION_KEY, cancelAction);
		return thisComponent;
	}

	private Action createOkAction() {
		return new OKAction(RESOURCES.getString(OK_ACTION_LABEL_RESOURCE_KEY));
	}

	private Action createRestoreDefaultsAction() {
		return new RestoreDefaultsAction(RESOURCES.getString(RESTORE_DEFAULTS_ACTION_LABEL_RESOURCE_KEY));
	}
	
	private SaveAction createSaveAction() {
		return new SaveAction();
	}
	
	private Action createCancelAction() {
		return new CancelAction(RESOURCES.getString(CANCEL_ACTION_LABEL_RESOURCE_KEY));
	}

	/**
	 * Keeps the model and the Save button in step with the journal combo: choosing a repository
	 * style loads it, and choosing "Custom..." just renames the model.
	 */
	private final class JournalStyleSelectionChangeListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// A selection change also fires a DESELECTED event for the old item; only the new
			// selection is handled.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				DocumentStyle selectedStyle = styleRepository.getDocumentStyle(journalComboBox.getSelectedItem().toString());
				if (selectedStyle != null && !loadingStyle) {
					// An editable combo means the user is typing a name to save under, so
					// committed text must not load a repository style over the edited model.
					if (!journalComboBox.isEditable()) {
						loadStyle(new DocumentStyle(selectedStyle));
					}
				} else if (selectedStyle == null && journalComboBox.getSelectedItem().toString().equals("Custom...")) {
					styleModel.setName("Custom...");
					styleModel.setBuiltInStyle(false);
				}

				// While a name is being entered, SaveAction keeps control of its own label and
				// message; otherwise Save is enabled unless the model is built-in, its label is
				// reset from the model and the message is cleared.
				if (!journalComboBox.isEditable()) {
					if (styleModel.isBuiltInStyle()) {
										saveAction.setEnabled(false);
									} else {
										saveAction.setEnabled(true);
									}
									saveAction.setModelBasedDefaultBehavior();
									saveAction.displayNeutralMessage("");
								}

								thisComponent.invalidate();
								thisComponent.repaint();
			}
		}

	}

	/**
	 * Writes the chosen font into the two style properties recorded in the selector's client
	 * properties, rematches the journal, and clears any missing-font warning now that the user has
	 * picked a font.
	 */
	private final class FontSelectorChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			FontSelector selector = (FontSelector) evt.getSource();
			if (!loadingStyle) {
				styleModel.setFontByProperties(selector.getClientProperty(CLIENT_PROPERTY_PROPERTY_KEY), 
							selector.getClientProperty(CLIENT_PROPERTY_PROPERTY_KEY_2), selector.getSelectedFont());
				updateJournalSelector();
				atomFontWarningLabel.setText("");
			}
		}

	}

	/**
	 * Switches the model's converter, then gives each dependent field a new formatter, "#.#" for
	 * CCUnitToBLPConverter and the default otherwise, reloads its value from the model, and
	 * renames its unit label from the converter's resource key. Each setValue fires the value
	 * listener, which writes the shown value back into the model.
	 */
	private final class ValueFieldUpdaterOnUnitChange implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				@SuppressWarnings("cast")
				UnitConverter item = (UnitConverter) e.getItem();
				styleModel.setUnitConverter(item);
				Iterator<JLabel> labelIterator = currentUnitLabels.iterator();
				for (JFormattedTextField field : unitSelectorDependentFields) {
					if (item instanceof CCUnitToBLPConverter) {
						field.setFormatterFactory(new DefaultFormatterFactory(new DoubleTextFieldFormatter("#.#")));
					} else {
						field.setFormatterFactory(new DefaultFormatterFactory(new DoubleTextFieldFormatter()));
					}
					field.setValue(styleModel.getDoubleProperty(field.getClientProperty(CLIENT_PROPERTY_PROPERTY_KEY).toString()));
					// Safe to call next() without a check only while both lists have the same
					// length, six here.
					labelIterator.next().setText(RESOURCES.getString(item.toString()));
				}
			}
		}
	}
	
	/**
	 * Has no state check, so it runs for the DESELECTED old item and then the SELECTED new one;
	 * the second call decides the final state. A CCUnitToBLPConverter disables bond-length editing
	 * and shows the unit hint.
	 */
	private final class InfoFieldsUpdaterOnUnitChange implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (e.getItem() instanceof CCUnitToBLPConverter) {
				bondLengthField.setEnabled(false);
				unitInfoLabel.setText(RESOURCES.getString(BLP_UNIT_HINT_RESOURCE_KEY));
			} else {
				bondLengthField.setEnabled(true);
				unitInfoLabel.setText("");
			}
		}
	
	}

	/**
	 * Parses the new value's text as a double, stores it under the property named by the field's
	 * client property, then rematches the journal; for example 1.5 in the bondLength field becomes
	 * setDoubleProperty("bondLength", 1.5).
	 */
	private final class DoubleFliedValueChangeListener implements PropertyChangeListener {
		static final String VALUE_PROPERTY_NAME = "value";
		public void propertyChange(PropertyChangeEvent evt) {
			styleModel.setDoubleProperty(((JComponent) evt.getSource()).getClientProperty(CLIENT_PROPERTY_PROPERTY_KEY).toString(), 
					Double.parseDouble(evt.getNewValue().toString()));
			updateJournalSelector();
		}
	}

	private final class OKAction extends AbstractAction {
	    private static final long serialVersionUID = 1L;
		private OKAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			// An editable combo means a save name is being typed, so the pending save runs first.
			// handler.accept is called whatever that save does, with a new DocumentStyle from the
			// model and the discard-formats choice.
			if (journalComboBox.isEditable()) {
				saveAction.actionPerformed(null);
			}
			handler.accept(getStyleModel(), discardExistingFormatsCheckBox.isSelected());			
		}
	}

	private final class CancelAction extends AbstractAction {
	    private static final long serialVersionUID = 1L;

	    private CancelAction(String name) {
	    	super(name);
	    }

	    public void actionPerformed(ActionEvent e) {
	    	handler.cancel();
	    }

	}

	private final class RestoreDefaultsAction extends AbstractAction {
	    private static final long serialVersionUID = 1L;

	    private RestoreDefaultsAction(String name) {
			super(name);
	    }

	    public void actionPerformed(ActionEvent e) {
	    	handler.restoreDefault();
	    }
	}

	/**
	 * Two-phase action whose phase is the SAVE_BUTTON_STATE_MARKER value: null means a first click
	 * either resaves the selected user style or asks for a name, and non-null means a click
	 * validates the name and saves. The marker also picks the button label.
	 */
	private final class SaveAction extends AbstractAction {
	    private static final String OVERWRITE_CONFIRMATION_DIALOG_TITLE_RESOURCE_KEY = "OverwriteConfirmationDialogTitle";
	    private static final String SPECIFY_STYLE_NAME_RESOURCE_KEY = "SpecifyStyleNameToSaveLabel";
	    private static final String NAME_NOT_SPECIFIED_RESOURCE_KEY = "UnacceptableNameSpecified";
	    private static final String EMPTY_NAME_SPECIFIED_RESOURCE_KEY = "EmptyNameSpecified";
	    private static final String OVERWRITE_CONFIRMATION_QUESTION_RESOURCE_KEY = "StyleOverWriteConfirmQuestion";
	    private static final String DOCUMENT_STYLE_SAVED_RESOURCE_KEY = "SavedMessage";
	    private static final String SAVE_BUTTON_STATE_MARKER = "nameSpecified";
	
	    private static final long serialVersionUID = 1L;
	
	    private SaveAction() {
	    	// Reads styleModel, so it must be set before initComponents creates this action.
	    	setModelBasedDefaultBehavior();
	    }

	    public void putValue(String key, Object newValue) {
	    	// Setting the marker first sets NAME to the label for the new phase; that inner call
	    	// uses a different key, so it does not recurse again.
	    	if (key.equals(SAVE_BUTTON_STATE_MARKER)) {
	    		if (newValue == null) {
	    			putValue(Action.NAME, RESOURCES.getString(SAVE_ACTION_LABEL_RESOURCE_KEY));
	    		} else {
	    			putValue(Action.NAME, RESOURCES.getString(SAVE_ACTION_LABEL2_RESOURCE_KEY));
	    		}
	    	}
	    	super.putValue(key, newValue);
	    	if (thisComponent != null) {
	    		thisComponent.invalidate();
	    		thisComponent.repaint();
	    	}
	    }
	
	    public void actionPerformed(ActionEvent e) {
	    	// Trace for a new style: on "Custom...", the first click makes the combo editable and
	    	// sets the marker. Typing "MyStyle" and clicking again passes validation, saves it,
	    	// adds and selects it in the combo and recomputes the phase, which stays active
	    	// because the model is now a named non-built-in style.
	    	if (!isSaveBehaviourActive()) {
	    		if (userDefinedCustomStyleSaved()) {
		    		return;
	    		} else {
	    			setupForNameRequestFromUser();
	    		}
	    	} else {
	    		if (invalidNameWarningDisplayed()) {
	    			return;
	    		} else {		    		
		    		saveSyle();
		    		updateJournalCombobox();
		            setModelBasedDefaultBehavior();
		    	}
	    	}
	    }

	    /**
	     * Adds the name only if missing, selects it, and only then turns editing off: while the
	     * combo is still editable, the selection listener skips loading a repository style over
	     * the model just saved.
	     */
	    private void updateJournalCombobox() {	
	    	boolean contains = false;
	    	for (int i = 0; i < journalComboBox.getItemCount() && !contains; i++) {
	    		contains = journalComboBox.getItemAt(i).toString().equals(styleModel.getName());
	    	}
	    	if (!contains) {
	    		journalComboBox.addItem(styleModel.getName());
	    	}
	    	journalComboBox.setSelectedItem(styleModel.getName());
	    	journalComboBox.setEditable(false);
	    }

	    private void saveSyle() {
	        // 0 equals JOptionPane.YES_OPTION, so with no existing style the save goes ahead
	        // without asking; No or closing the dialog returns a nonzero value and nothing is
	        // saved.
	        int option = 0;
	    	DocumentStyle styleInRepo = styleRepository.getDocumentStyle(getSpecifiedName());
			if (styleInRepo != null) {
				option = overWriteConfirmation();
			}
			if (option == 0) {
				if (styleInRepo == null) {
					styleModel.setName(getSpecifiedName());
				} else {
					// On overwrite, the model takes the name of the style the repository returned
					// for the typed text.
					styleModel.setName(styleInRepo.getName());
				}
				styleModel.setBuiltInStyle(false);
				saveModel();
			}
		}

		/**
		 * Prefills the editor with the placeholder name and selects it all so typing replaces it;
		 * warnIfBuiltinOrDefaultName rejects that placeholder if left unchanged.
		 */
		private void setupForNameRequestFromUser() {
			setJournalComboBoxToAcceptInput();
			displayNeutralMessage(RESOURCES.getString(SPECIFY_STYLE_NAME_RESOURCE_KEY));
			setSaveBehaviourActive();
		}

		private void setJournalComboBoxToAcceptInput() {
			journalComboBox.setEditable(true);
			journalComboBox.getEditor().setItem(RESOURCES.getString(INITIAL_STYLE_NAME_FOR_SAVE_RESOURCE_KEY));
			journalComboBox.getEditor().selectAll();
			journalComboBox.requestFocus();
		}


	    /**
	     * Handles a first click while a non-built-in style other than "Custom..." is selected:
	     * after an overwrite confirmation it saves under that name. Returning true ends the click
	     * whatever the answer was.
	     */
	    private boolean userDefinedCustomStyleSaved() {
	    	if (!journalComboBox.getSelectedItem().toString().equals("Custom...") &&
	    			!styleModel.isBuiltInStyle()) {
	    		int option = overWriteConfirmation();
	    		if (0 == option) {
	    			saveModel();
	    		}
	    		return true; 			
	    	}
	    	return false;
	    }

	    /**
	     * The success message goes through displayMessage, which stops any pending clear, before a
	     * new five-second clear timer starts.
	     */
	    private void saveModel() {
	    	handler.save(styleModel);
	    	displaySuccessMessage(RESOURCES.getString(DOCUMENT_STYLE_SAVED_RESOURCE_KEY));
	    	startTimer();
	    }

	    private void setModelBasedDefaultBehavior() {
	    	// Built-in styles and "Custom..." have no name of their own to save under, so they
	    	// start in the name-request phase.
	    	if (styleModel.isBuiltInStyle() || styleModel.getName().equals("Custom...")) {
	    		putValue(SAVE_BUTTON_STATE_MARKER, null);
	    	} else {
	    		setSaveBehaviourActive();
	    	}
	    }

	    private void setSaveBehaviourActive() {
	        // Any non-null value works; only nullness is checked.
	        putValue(SAVE_BUTTON_STATE_MARKER, "notNull");
	    }

	    private boolean isSaveBehaviourActive() {
	        return getValue(SAVE_BUTTON_STATE_MARKER) != null;
	    }

	    private boolean invalidNameWarningDisplayed() {
	        // Short-circuit order shows just one error: empty names are reported before
	        // placeholder, built-in or "Custom..." names.
	        return warnOnEmptyName()
	                || warnIfBuiltinOrDefaultName();
	    }

	    private boolean warnIfBuiltinOrDefaultName() {
	        DocumentStyle styleInRepoitory = styleRepository.getDocumentStyle(getSpecifiedName());
	        if (getSpecifiedName().equals(RESOURCES.getString(INITIAL_STYLE_NAME_FOR_SAVE_RESOURCE_KEY))
	        		|| (styleInRepoitory != null && styleInRepoitory.isBuiltInStyle())
	                || getSpecifiedName().equals("Custom...")) {
	            displayErrorMessage(RESOURCES.getString(NAME_NOT_SPECIFIED_RESOURCE_KEY));
	            return true;
	        }
	        return false;
	    }
	
	    private boolean warnOnEmptyName() {
	        if (getSpecifiedName() == null || getSpecifiedName().isEmpty()) {
	            displayErrorMessage(RESOURCES.getString(EMPTY_NAME_SPECIFIED_RESOURCE_KEY));
	            return true;
	        }
	        return false;
	    }
	
	    private String getSpecifiedName() {
	        // When the combo is not editable the selected item is the name; otherwise it is the
	        // editor text with edge whitespace trimmed, so "  MyStyle " gives "MyStyle".
	        if (!journalComboBox.isEditable()) {
	            return journalComboBox.getSelectedItem().toString();
	        }
	        return journalComboBox.getEditor().getItem().toString().trim();
	    }
	
	
	    private void displayErrorMessage(String message) {
	        displayMessage(message, Color.RED);
	    }
	
	    private void displaySuccessMessage(String message) {
	        displayMessage(message, new Color(0, 192, 0));
	    }
	
	
	
	    private void displayNeutralMessage(String message) {
	        displayMessage(message, Color.BLACK);
	    }
	
	    private void displayMessage(String message, Color color) {
	    	// Stops any pending timer first, so a clear scheduled for an older message cannot wipe
	    	// this one.
	    	stopTimer();
	        journalSaveMessageLabel.setForeground(color);
	        journalSaveMessageLabel.setText(message);
	    }
	
	
	    private void startTimer() {
	        // Swing Timer fires on the event dispatch thread, so the label can be changed
	        // directly; setRepeats(false) makes it clear once after 5000 ms.
	        journalSaveMessageLabelClearTimer = new Timer(5000, new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                displayNeutralMessage("");
	            }
	        });
	        journalSaveMessageLabelClearTimer.setRepeats(false);
	        journalSaveMessageLabelClearTimer.start();
	    }
	
	    private void stopTimer() {
	        if (journalSaveMessageLabelClearTimer != null) {
	            journalSaveMessageLabelClearTimer.stop();
	            journalSaveMessageLabelClearTimer = null;
	        }
	    }
	
	    private int overWriteConfirmation() {
	        // Returns the JOptionPane YES_NO result; callers treat 0, YES_OPTION, as confirmation.
	        return JOptionPane.showConfirmDialog(
	        		thisComponent, 
	                RESOURCES.getString(OVERWRITE_CONFIRMATION_QUESTION_RESOURCE_KEY), 
	                RESOURCES.getString(OVERWRITE_CONFIRMATION_DIALOG_TITLE_RESOURCE_KEY), 
	                JOptionPane.YES_NO_OPTION);
	    }
	}

}
