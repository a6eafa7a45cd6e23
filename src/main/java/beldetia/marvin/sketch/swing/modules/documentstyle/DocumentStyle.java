/*
 * Holds a named set of rendering settings as string properties and moves the numeric ones between
 * their stored units and the unit of the current UnitConverter. Each numeric key belongs to one of
 * three unit groups. getDoubleProperty parses the stored text, brings it to points by its group,
 * and then applyConverter turns points into the converter's unit; setDoubleProperty runs the
 * reverse path before storing. DocumentStyleRepository builds styles with the point converter,
 * sets the built-in flag, and writes getSettings to disk. containsSimilarSettings compares two
 * styles by their raw stored values within tolerances.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.converters.CCUnitToAngstromConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToBLPConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.marvin.paint.internal.converters.UnitConverter;
import beldetia.util.ImageExportUtil;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Stores the details defined by a document style.
 */
public class DocumentStyle {

	public static final String CUSTOM_STYLE_NAME = "Custom...";
	public static final String ATOM_FONT_PROPERTY_NAME = "atomFont";
	public static final String ATOM_FONT_SIZE_PROPERTY_NAME = "atomsize";
	public static final String WIRE_THICKNESS_PROPERTY_NAME = "wireThickness";
	public static final String BOND_LENGTH_PROPERTY_NAME = "bondLength";
	public static final String BOLD_BOND_WIDTH_PROPERTY_NAME = "boldBondWidth";
	public static final String BOND_SPACING_PROPERTY_NAME = "bondSpacing";
	public static final String BOND_HASH_SPACING_PROPERTY_NAME = "bondHashSpacing";
	public static final String MARGIN_SIZE_PROPERTY_NAME = "marginSize";
	
	private static final String ERROR_UNCATEGORIZED_PROPERTY_FOUND = 
		"DocumentStyle ran into an uncategorized double property key: ";
	/**
	 * Tolerances for hasSameDoubleProperty. For example, 12.004 and 12.0 differ by 0.004, which is
	 * below 0.01, so they count as equal.
	 */
	private static final double PT_SIZE_PRECISION = 0.01d;
	private static final double ATOMIC_SIZE_PRECISION = 0.00000100d;

	
	/**
	 * A key's membership in one of these three lists decides its conversion path. A key in none of
	 * them, atomFont and atomsize included, makes the double accessors throw
	 * IllegalArgumentException.
	 */
	private final List<String> angstromBasedProperties = Arrays.asList(
			new String[]{BOND_SPACING_PROPERTY_NAME});

	private final List<String> ccUnitBasedProperties = Arrays.asList(
			new String[]{WIRE_THICKNESS_PROPERTY_NAME, BOND_HASH_SPACING_PROPERTY_NAME});

	private final List<String> ptBasedProperties = Arrays.asList(
			new String[]{BOND_LENGTH_PROPERTY_NAME, BOLD_BOND_WIDTH_PROPERTY_NAME, MARGIN_SIZE_PROPERTY_NAME});

	private String name;
	private Properties settings;
	private UnitConverter converter;
	
	/**
	 * True when style properties are read from internal resources, false if the style was created/modified by the user. 
	 * This value is set by {@link DocumentStyleRepository} for the loaded style definitions,
	 * custom or builtin.
	 */
	private boolean isBuiltInStyle = false;
	
	public DocumentStyle(String name, Properties settings) {
		this(name, settings, CCUnitToPtConverter.getInstance());
	}

	/**
	 * Copies only the eight known keys and drops any others. Properties.setProperty rejects null
	 * values, so each key must be present in the source, or a NullPointerException follows.
	 */
	public DocumentStyle(String name, Properties settings, UnitConverter converter) {
		this.name = name;

		this.settings = new Properties();
		this.settings.setProperty(ATOM_FONT_PROPERTY_NAME, 
				settings.getProperty(ATOM_FONT_PROPERTY_NAME));
		this.settings.setProperty(ATOM_FONT_SIZE_PROPERTY_NAME, 
				settings.getProperty(ATOM_FONT_SIZE_PROPERTY_NAME));
		this.settings.setProperty(WIRE_THICKNESS_PROPERTY_NAME, 
				settings.getProperty(WIRE_THICKNESS_PROPERTY_NAME));
		this.settings.setProperty(BOND_LENGTH_PROPERTY_NAME, 
				settings.getProperty(BOND_LENGTH_PROPERTY_NAME));
		this.settings.setProperty(BOLD_BOND_WIDTH_PROPERTY_NAME, 
				settings.getProperty(BOLD_BOND_WIDTH_PROPERTY_NAME));
		this.settings.setProperty(BOND_SPACING_PROPERTY_NAME, 
				settings.getProperty(BOND_SPACING_PROPERTY_NAME));
		this.settings.setProperty(BOND_HASH_SPACING_PROPERTY_NAME, 
				settings.getProperty(BOND_HASH_SPACING_PROPERTY_NAME));
		this.settings.setProperty(MARGIN_SIZE_PROPERTY_NAME, 
				settings.getProperty(MARGIN_SIZE_PROPERTY_NAME));
		
		this.converter = converter;
	}
	
	/**
	 * Copies every string key into a fresh Properties, so edits to the copy leave the original
	 * alone. The converter instance is shared.
	 */
	public DocumentStyle(DocumentStyle style) {
		name = style.name;
		settings = new Properties();
		for (String key : style.settings.stringPropertyNames()) {
			settings.setProperty(key, style.settings.getProperty(key));
		}
		converter = style.converter;
		isBuiltInStyle = style.isBuiltInStyle;
	}

	/**
	 * Specifies if this {@link DocumentStyle} was created/modified by the user or is read from internal resources. 
	 * @param isBuiltInStyle true when style properties are read from internal resources, 
	 * false if the style was created/modified by the user.
	 */
	public void setBuiltInStyle(boolean isBuiltInStyle){
		this.isBuiltInStyle = isBuiltInStyle;
	}
	
	public boolean isBuiltInStyle(){
		return isBuiltInStyle;
	}

	/**
	 * Switching to a bond-length-based converter needs its base set first: the bond length is read
	 * in the old converter's unit and then inverted with the old converter. That is why this must
	 * run before this.converter is replaced.
	 */
	public void setUnitConverter(UnitConverter converter){
		if(converter instanceof CCUnitToBLPConverter){
			converter.setBase(this.converter.invert(getDoubleProperty(BOND_LENGTH_PROPERTY_NAME)));
		}
		this.converter = converter;		
	}
	
	public UnitConverter getUnitConverter() {
		return converter;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The atom size text is parsed and turned into a font size, then rounded to the nearest int. A
	 * plain-style Font is built from the stored name.
	 */
	public Font getFontByProperties(String fontProperty, String fontSizeProperty) {
		String fontName = settings.getProperty(fontProperty);
		long fontSize = Math.round(MolPainterCommon.convertAtomSizeToFontSize(
				Double.parseDouble(settings.getProperty(fontSizeProperty)))
				);
		return new Font(fontName, Font.PLAIN, (int)fontSize);
	}

	/**
	 * Stores the font face name and the size converted back to an atom size, so a later
	 * getFontByProperties call round-trips through the same conversion pair.
	 */
	public void setFontByProperties(String fontProperty, String fontSizeProperty, Font font) {
		String fontValue = font.getFontName();
		double sizeValue = MolPainterCommon.convertFontSizeToAtomSize(font.getSize());
		settings.setProperty(fontProperty, fontValue);
		settings.setProperty(fontSizeProperty, Double.toString(sizeValue));
	}

	public String getProperty(String propertyKey) {
		return settings.getProperty(propertyKey);
	}
	
	/**
	 * Returns the key view of the internal Properties, not a copy.
	 */
	public Set<Object> getPropertyKeys() {
		return settings.keySet();
	}
	
	/**
	 * The result is in the current converter's unit. Angstrom-group values pass through
	 * CCUnitToAngstromConverter.convert and then convertCCUnitToPtSize. CC-unit values pass only
	 * through convertCCUnitToPtSize. Point values go straight to applyConverter.
	 */
	public double getDoubleProperty(String propertyKey) {
		double storedValue = Double.parseDouble(settings.getProperty(propertyKey));
		if (angstromBasedProperties.contains(propertyKey)) {
			return applyConverter(MolPainterCommon.convertCCUnitToPtSize(
					CCUnitToAngstromConverter.getInstance().convert(storedValue)));
		} else if(ccUnitBasedProperties.contains(propertyKey)) {
			return applyConverter(MolPainterCommon.convertCCUnitToPtSize(storedValue));
		} else if(ptBasedProperties.contains(propertyKey)) {
			return applyConverter(storedValue);
		} else {
			throw new IllegalArgumentException(
					ERROR_UNCATEGORIZED_PROPERTY_FOUND + propertyKey);			
		}
	}
	
	/**
	 * Inverse of getDoubleProperty: the value in the converter's unit is first inverted with the
	 * current converter. The result is stored through the angstrom converter's invert, stored as
	 * is, or converted to points, depending on the key's group.
	 */
	public void setDoubleProperty(String propertyKey, double value) {
		if (angstromBasedProperties.contains(propertyKey)) {
			settings.setProperty(propertyKey, Double.toString(CCUnitToAngstromConverter.getInstance()
					.invert(converter.invert(value))));
		} else	if(ccUnitBasedProperties.contains(propertyKey)) {
			settings.setProperty(propertyKey, Double.toString(converter.invert(value)));
		} else	if(ptBasedProperties.contains(propertyKey)) {
			settings.setProperty(propertyKey, Double.toString(
					CCUnitToPtConverter.getInstance().convert(converter.invert(value))));
		} else {
			throw new IllegalArgumentException(
					ERROR_UNCATEGORIZED_PROPERTY_FOUND + propertyKey);
		}
	}

	/**
	 * Input is in points. With the point converter it is returned unchanged; otherwise it is
	 * turned back into CC units and then passed to the current converter.
	 */
	private double applyConverter(double to) {
		if(converter instanceof CCUnitToPtConverter){
			return to;
		}

		return converter.convert(CCUnitToPtConverter.getInstance().invert(to));
	}

	/**
	 * Compares this instance settings to the passed {@link DocumentStyle} instance.
	 * @param otherStyle
	 */
	public boolean containsSimilarSettings(DocumentStyle otherStyle) {
		return  hasSameFontNameProperty(ATOM_FONT_PROPERTY_NAME, otherStyle) &&
				hasSameDoubleProperty(ATOM_FONT_SIZE_PROPERTY_NAME, otherStyle, PT_SIZE_PRECISION) &&
				hasSameDoubleProperty(WIRE_THICKNESS_PROPERTY_NAME, otherStyle, ATOMIC_SIZE_PRECISION) &&
				hasSameDoubleProperty(BOND_LENGTH_PROPERTY_NAME, otherStyle, PT_SIZE_PRECISION) &&
				hasSameDoubleProperty(BOLD_BOND_WIDTH_PROPERTY_NAME, otherStyle, PT_SIZE_PRECISION) &&
				hasSameDoubleProperty(BOND_SPACING_PROPERTY_NAME, otherStyle, ATOMIC_SIZE_PRECISION) &&
				hasSameDoubleProperty(BOND_HASH_SPACING_PROPERTY_NAME, otherStyle, ATOMIC_SIZE_PRECISION) &&
				hasSameDoubleProperty(MARGIN_SIZE_PROPERTY_NAME, otherStyle, PT_SIZE_PRECISION);
	}

	/**
	 * A font that is not installed on this system matches the other style's value when that value
	 * is the fallback font family, in either direction. Otherwise the names are compared
	 * case-insensitively.
	 */
	private boolean hasSameFontNameProperty(String propertyKey, DocumentStyle otherStyle) {
		final String myValue = settings.getProperty(propertyKey);
		final String otherValue = otherStyle.settings.getProperty(propertyKey);

		if(!SystemFonts.getSystemFonts().contains(myValue) &&
				SystemFonts.DEFAULT_FALLBACK_FONT.getFamily().equalsIgnoreCase(otherValue)) {
			return true;
		} else if(!SystemFonts.getSystemFonts().contains(otherValue) &&
				SystemFonts.DEFAULT_FALLBACK_FONT.getFamily().equalsIgnoreCase(myValue)) {
			return true;
		} else {
			return myValue.equalsIgnoreCase(otherValue);
		}
	}

	private boolean hasSameDoubleProperty(
			String propertyKey, 
			DocumentStyle otherStyle, 
			double precision) {
		
		double myValue = Double.parseDouble(settings.getProperty(propertyKey));
		double otherValue = Double.parseDouble(otherStyle.settings.getProperty(propertyKey));
		
		// Compares magnitudes only, so 2.0 and -2.0 are treated as the same value.
		return Math.abs(Math.abs(myValue) - Math.abs(otherValue)) < precision;
	}

	/**
	 * Returns the live settings object so the repository can write the raw stored units to a file.
	 */
	Properties getSettings(){
		return settings;
	}

	/**
	 * Hands the raw settings to ImageExportUtil together with an empty string and null arguments.
	 */
	public String getImageExportParameterString() {
		return ImageExportUtil.createImageExporterParameter(settings, "", null);
	}

	
}
