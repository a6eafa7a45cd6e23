/*
 * Form panel with a label and a number field for each of the seven numeric pKa settings, filled
 * from a PKAPredictionSettings when built and written back by save. The constructor creates every
 * field through its lazy getter in grid order, and save reuses the same getters, so it always
 * reads the fields the user edited.
 */
package beldetia.calculations.ui.pka;

import java.awt.GridLayout;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PKASettingsView extends JPanel {

	private final PKAPredictionSettings settings;

	private JFormattedTextField distributionGateField;

	private JFormattedTextField maxAcidicPkaField;

	private JFormattedTextField minBasicpHField;

	private JFormattedTextField pHStepField;

	private JFormattedTextField maxpHField;

	private JFormattedTextField minpHField;

	private JFormattedTextField ionCountField;

	private final NumberFormat pHformat;

	public PKASettingsView(PKAPredictionSettings settings) {
		this.settings = settings;
		// GridLayout fixes the row count, so adding a setting without raising the 7 adds a third
		// column instead of a row.
		setLayout(new GridLayout(7, 2));

		// Shared by the three pH fields: at least one integer digit, so 0.5 shows as "0.5", and at
		// most three integer and three fraction digits, so in an English locale formatting
		// 1234.5678 gives "234.568".
		pHformat = NumberFormat.getNumberInstance();
		pHformat.setMaximumIntegerDigits(3);
		pHformat.setMaximumFractionDigits(3);
		pHformat.setMinimumIntegerDigits(1);

		add(new JLabel("Maximum ion count:"));
		add(getIonCountField());
		add(new JLabel("Minimum pH value:"));
		add(getMinpHField());
		add(new JLabel("Maximum pH value:"));
		add(getMaxpHField());
		add(new JLabel("pH step:"));
		add(getphStepField());
		add(new JLabel("Minimum basic pKa value:"));
		add(getMinBasicPkaField());
		add(new JLabel("Maximum acidic pKa value:"));
		add(getMaxAcidicPkaField());
		add(new JLabel("Distribution gate (%):"));
		add(getDistributionGateField());
	}

	private JFormattedTextField getDistributionGateField() {
		if (distributionGateField == null) {
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumIntegerDigits(3);
			format.setMaximumFractionDigits(3);
			format.setMinimumIntegerDigits(1);

			distributionGateField = new JFormattedTextField(format);
			// The text is set rather than the value, so getValue stays null until an edit is
			// committed and parseField falls back to the text; String.valueOf always writes a dot
			// decimal, e.g. "3.0".
			distributionGateField.setText(String.valueOf(settings.getDistributionGate()));
		}
		return distributionGateField;
	}

	private JFormattedTextField getMaxAcidicPkaField() {
		if (maxAcidicPkaField == null) {
			maxAcidicPkaField = new JFormattedTextField(NumberFormat.getNumberInstance());
			maxAcidicPkaField.setText(String.valueOf(settings.getAcidicpKaMax()));
		}
		return maxAcidicPkaField;
	}

	private JFormattedTextField getMinBasicPkaField() {
		if (minBasicpHField == null) {
			minBasicpHField = new JFormattedTextField(NumberFormat.getNumberInstance());
			minBasicpHField.setText(String.valueOf(settings.getBasicpKaMin()));
		}
		return minBasicpHField;
	}

	private JFormattedTextField getphStepField() {
		if (pHStepField == null) {
			pHStepField = new JFormattedTextField(pHformat);
			pHStepField.setText(String.valueOf(settings.getpHStep()));
		}
		return pHStepField;
	}

	private JFormattedTextField getMaxpHField() {
		if (maxpHField == null) {
			maxpHField = new JFormattedTextField(pHformat);
			maxpHField.setText(String.valueOf(settings.getpHMax()));
		}
		return maxpHField;
	}

	private JFormattedTextField getMinpHField() {
		if (minpHField == null) {
			minpHField = new JFormattedTextField(pHformat);
			minpHField.setText(String.valueOf(settings.getpHMin()));

		}
		return minpHField;
	}

	private JFormattedTextField getIonCountField() {
		if (ionCountField == null) {
			// Integer format; save reads the committed value or parses the text.
			ionCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			ionCountField.setText(String.valueOf(settings.getMaxIons()));
		}
		return ionCountField;
	}

	/**
	 * Reads each field's committed value, or parses its text; all fields are read before any
	 * setting is changed, so invalid input leaves the settings untouched.
	 */
	public void save() {
		final double acidicpKaMax = parseField(getMaxAcidicPkaField()).doubleValue();
		final double basicpKaMin = parseField(getMinBasicPkaField()).doubleValue();
		final double pHMax = parseField(getMaxpHField()).doubleValue();
		final double pHMin = parseField(getMinpHField()).doubleValue();
		final double pHStep = parseField(getphStepField()).doubleValue();
		final double distributionGate = parseField(getDistributionGateField()).doubleValue();
		// intValue truncates, so a text fallback of "6.7" saves 6.
		final int maxIons = parseField(getIonCountField()).intValue();
		// Setters fire one by one, so a listener can see the new acidic limit before the remaining
		// values change.
		settings.setAcidicpKaMax(acidicpKaMax);
		settings.setBasicpKaMin(basicpKaMin);
		settings.setpHMax(pHMax);
		settings.setpHMin(pHMin);
		settings.setpHStep(pHStep);
		settings.setDistributionGate(distributionGate);
		settings.setMaxIons(maxIons);
	}

	/**
	 * Prefers the committed value; otherwise it tries Double.valueOf on the raw text, which
	 * accepts the dot form written at creation, then the field's formatter, which accepts locale
	 * forms such as "1,5" under a comma-decimal locale. If both fail, the first
	 * NumberFormatException is rethrown, so save stops before any setter runs.
	 */
	private static Number parseField(JFormattedTextField field) {
		final Object value = field.getValue();
		if (value instanceof Number) {
			return (Number) value;
		}
		final String text = field.getText();
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return (Number) field.getFormatter().stringToValue(text);
			} catch (ParseException ex) {
				throw e;
			}
		}
	}

}
