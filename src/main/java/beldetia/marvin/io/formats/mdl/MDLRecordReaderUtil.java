/*
 * Turns one data field's type tag or value into a typed property and stores it in the container
 * under the field name. The tag is read from fieldtype, or from val itself when fieldtype is null.
 * Tags starting with "MProp:scalar:" or "MProp:array:" are built through MPropHandler. Any other
 * input, or a branch that yields no property, falls back to a plain string property.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MDLRecordReader helper methods for the major MOLECULE reading class MDLRecordReader.java
 *
 */
public class MDLRecordReaderUtil {
	
	public static void setMProp(MPropertyContainer props, String fieldname,
									   String fieldtype, String val)
		throws MolFormatException
	{
		MProp prop = null;
		// When fieldtype is null the value doubles as the tag, so val must then be non-null or
		// startsWith throws.
		String text = fieldtype == null ? val : fieldtype;
		if (text.startsWith("MProp:")) {
			text = text.substring(6);
			if (text.startsWith("scalar:")) {
				text = text.substring(7);
				int sep = text.indexOf(':');
				// "scalar:T:V" builds type T from the unescaped inline V; without a second colon
				// the whole rest is the type and val supplies the value.
				if (sep >= 0) {
					prop = MPropHandler.createScalar(
						text.substring(0, sep),
						EncodingUtil.unescape(text.substring(sep + 1)));
				} else {
					try {
						prop = MPropHandler.createScalar(text,
								EncodingUtil.unescape(val));
					} catch (Exception e) {
						Logger.getLogger(MDLRecordReaderUtil.class.getName()).
							log(Level.WARNING, e.getMessage(), e);
						// The raw value then becomes a string property in the fallback below.
						text = val;
						prop = null;
					}
				}
			} else if (text.startsWith("array:")) {
				text = text.substring(6);
				int sep = text.indexOf(':');
				if (sep >= 0) {
					// The layout is "array:N:T:dV": N is the element count, and a non-numeric N
					// throws NumberFormatException. T is the type, d is the single delimiter
					// character and V holds the escaped elements. Without T's colon, val is split
					// on spaces.
					int count = Integer.parseInt(text.substring(0, sep));
					text = text.substring(sep + 1);
					sep = text.indexOf(':');
					if (sep >= 0) {
						int delim = text.charAt(sep + 1);
						prop = MPropHandler.createArray(
							text.substring(0, sep),
							EncodingUtil.unescape(text.substring(sep + 2)),
							count, delim);
					} else {
						prop = MPropHandler.createArray(
							text, EncodingUtil.unescape(val), count, ' ');
					}
				}
			}
		} else {
			prop = new MStringProp(val);
		}

		// text now holds what is left after the prefixes that were consumed, or val after a failed
		// scalar, so "MProp:other" stores "other".
		if (prop == null) {
			prop = new MStringProp(text);
		}

		props.set(fieldname, prop);
	}

	
}
