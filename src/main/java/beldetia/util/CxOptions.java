/*
 * Parses a delimited string of name-divider-value options into a map keyed by lower-case names,
 * optionally restricted to a list of allowed names. The string is split on the delimiter, which a
 * leading "sep=" prefix can replace. Each token goes to processOption, which either checks it
 * against the allowed names or splits it at the first divider. setOption then stores a single
 * value, or appends to a list for names registered as repeatable.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CxOptions {
	private String delimiter;
	private Map<String, Object> optMap = new HashMap<String, Object>();
	private List<String> repeatableOptions = new ArrayList<String>();
	private char divider;

	public CxOptions(String optionString) {
		this(null, optionString, " ", ':');
	}

	public CxOptions(String[] allowedOptions, String optionString) {
		this(allowedOptions, optionString, " ", ':');
	}

	public CxOptions(String allowedOptions[], String optionString, String separator, char divider) {
		this(allowedOptions, null, optionString, separator, divider);
	}

	public CxOptions(String allowedOptions[], String repeatableOptions[], String optionString, String separator, char divider) {
		// Repeatable names are registered before parsing because setOption decides between a list
		// and a single value when it stores.
		if (repeatableOptions != null) {
			for (int i = 0; i < repeatableOptions.length; i++) {
				String rableOpt = repeatableOptions[i];
				addRepeatableOption(rableOpt);
			}
		}
		delimiter = separator;
		this.divider = divider;
		String l_allowedOptions[] = null;
		if (allowedOptions != null) {
			l_allowedOptions = new String[allowedOptions.length];
			for (int ix = 0; ix < l_allowedOptions.length; ix++) {
				l_allowedOptions[ix] = allowedOptions[ix].toLowerCase();
			}
		}
		if (optionString == null) {
			optionString = "";
		}
		// A null or blank string yields no options.
		if (optionString.trim().length() == 0) {
			return;
		}
		// For example "sep=! a=1!b=2" sets the delimiter to "!" and parses "a=1!b=2"; an empty
		// "sep= " falls back to a single space.
		if (optionString.startsWith("sep=")) {
			int firstSpacePos = optionString.indexOf(" ");
			if (firstSpacePos == -1) {
				throw new IllegalArgumentException("The separator string option must be ended with a space (which is not part of the separator string).");
			} else {
				delimiter = optionString.substring("sep=".length(), firstSpacePos);
				if (delimiter.length() == 0) {
					//invalid separator string option
					delimiter = " ";
				}
				optionString = optionString.substring(firstSpacePos + 1);
			}
		}
		// Starting one delimiter length before 0 makes the first token begin at index 0.
		int lastIdx = 0 - delimiter.length();
		int nextIdx = optionString.indexOf(delimiter);
		while (nextIdx != -1) {
			String token = optionString.substring(lastIdx + delimiter.length(), nextIdx);
			// Empty tokens from adjacent delimiters are skipped.
			if (token.length() > 0) {
        processOption(l_allowedOptions, token, divider);
			}
			lastIdx = nextIdx;
			nextIdx = optionString.indexOf(delimiter, lastIdx + 1);
		}
		// The text after the last delimiter is the final token, or the whole string when it holds
		// no delimiter.
		String token = optionString.substring(lastIdx + delimiter.length());
		if (token.length() > 0) {
			processOption(l_allowedOptions, token, divider);
		}
	}

	private void processOption(String allowedOptions[], String option, char divider) {
		if (allowedOptions == null) {
			processOption(option, divider);
		} else {
			processOptionCheckAllowed(allowedOptions, option, divider);
		}
	}

	private void processOptionCheckAllowed(String allowedOptions[], String option, char divider) {
		//check the option for being on of the allowed ones
		for (int ix = 0; ix < allowedOptions.length; ix++) {
			// Matching uses the lower-cased token, but the value keeps its case: allowed
			// "tabletype" with divider '=' takes "tableType=anyStructures" as value
			// "anyStructures". The first allowed name whose prefix matches wins.
			final String extOpt = allowedOptions[ix] + divider;
			if (option.toLowerCase().startsWith(extOpt)) {
				String optValue = option.substring(extOpt.length());
				setOption(allowedOptions[ix], optValue);
				return;
			}
		}
		int idx = option.indexOf(divider);
		if (idx > -1) {
			option = option.substring(0, idx);
		}
		// A token whose name part is blank, such as "=x", is ignored rather than rejected.
		if (option.trim().length() == 0) {
			return;
		}
		throw new IllegalArgumentException("Illegal option: " + option);
	}

	private void processOption(String option, char divider) {
		// Splits at the first divider only, so "a:b:c" gives name "a" and value "b:c".
		int nameEnd = option.indexOf(divider);
		if (nameEnd == -1) {
			throw new IllegalArgumentException("Option without value: >" + option + "<");
		}
		int valueStart = nameEnd + 1;
		String name = option.substring(0, nameEnd);
		String value = option.substring(valueStart);
		setOption(name.toLowerCase(), value);
	}

	private void setOption(String optionName, String optionValue) {
		optionName = optionName.toLowerCase();
		// Repeatable names collect every value in order; any other name keeps only the last value
		// given.
		if (repeatableOptions.contains(optionName)) {
			List valueList = (List) optMap.get(optionName);
			if (valueList == null) {
				valueList = new ArrayList();
				optMap.put(optionName, valueList);
			}
			valueList.add(optionValue);
		} else {
			optMap.put(optionName, optionValue);
		}
	}

	public boolean getBoolValue(String option, boolean def) {
		String value = getStringValue(option);
		if (value == null) {
			return def;
		}
		return getBooleanValue(option, value, def);
	}

	public static boolean getBooleanValue(String name, String value, boolean def) {
		if (value == null) {
			return def;
		}
		// Only "y" and "n" in either case are accepted; any other value makes
		// throwBadOptionValueException throw IllegalArgumentException.
		if (value.equalsIgnoreCase("y")) {
			return true;
		}
		if (value.equalsIgnoreCase("n")) {
			return false;
		}
		throwBadOptionValueException(value.toCharArray(), name);
		//not reached
		return false;
	}

	/*
	 * Returns the value as a char array or null if option is not present.
	 */
	public char[] getValue(String option) {
		String value = (String) optMap.get(option.toLowerCase());
		if (value == null) {
			return null;
		}
        return value.toCharArray();
	}

	public String getStringValue(String option) {
		return (String) optMap.get(option.toLowerCase());
	}

	public String getStringValue(String option, String dfltValue) {
		String val = (String) optMap.get(option.toLowerCase());
		if (val == null) {
			return dfltValue;
		}
		return val;
	}

	public int getIntValue(String option, int dfltValue) {
		int v = dfltValue;
		String s = getStringValue(option);
		if (s != null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException instead of
			// falling back to the default.
			v = Integer.parseInt(s);
		}
		return v;
	}

	public void setOptionValue(String optName, String value) {
		// Repeatable names are refused here because their map entries hold lists.
		if (repeatableOptions.contains(optName.toLowerCase())) {
			throw new IllegalArgumentException(optName + " is repeatable");
		}
		optMap.put(optName.toLowerCase(), value);
	}

	public void removeOption(String optName) {
		optMap.remove(optName.toLowerCase());
	}

	public Iterator<String> optionNames() {
		return optMap.keySet().iterator();
	}

	public boolean containsOptionName(String name) {
		return optMap.keySet().contains(name.toLowerCase());
	}

	public void addRepeatableOption(String optionName) {
		repeatableOptions.add(optionName.toLowerCase());
	}

	public List<String> getValueList(String optionName) {
		optionName = optionName.toLowerCase();
		// Returns null when a registered repeatable name never appeared in the parsed string.
		if (!repeatableOptions.contains(optionName)) {
			throw new IllegalArgumentException(optionName + " is not a repeatable option");
		}
		return (List<String>) optMap.get(optionName);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The "sep=" prefix lets the output be parsed back with the same divider. With the default
		// space delimiter the output starts with "sep=" and two spaces, which the constructor maps
		// back to a space. Options are written in HashMap order, which is unspecified.
		if (delimiter != null) {
			sb.append("sep=").append(delimiter).append(" ");
		}
		Iterator<String> names = optMap.keySet().iterator();
		while (names.hasNext()) {
			String name = names.next();
			Object value = optMap.get(name);
			if (value instanceof List) {
				for (Object item : (List<?>) value) {
					sb.append(name).append(divider).append(item).append(delimiter);
				}
			} else {
				sb.append(name).append(divider).append(value).append(delimiter);
			}
		}
		return sb.toString();
	}

	public static void throwBadOptionValueException(char[] carr, String optionName) {
		throw new IllegalArgumentException("Value '" + new String(carr) + "' for option '" + optionName + "'");
	}

	public static void main(String[] args) {
		String[] allowedOptions = {
			"JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE", "DEBUGLEVEL", "ABSOLUTESTEREO", "FP_SIZE", "FP_BIT", "PAT_LENGTH", "STD_CONFIG", "REGENERATETABLE", "BUILDTYPE", "PASSWORD", "STRUCTURALFP_CONFIG", "HALTONBADFORMAT", "TABLETYPE", "AUTOCALCCT"
		};
		String[] repeatableOptions = {
			"AUTOCALCCT"
		};
		String param = "sep=! autoCalcCt=numeric(30,15);logp()!autoCalcCt=numeric(10,0);rotatableBondCount()!autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!tableType=anyStructures";
		// The "sep=! " prefix overrides the "," separator, so commas inside values such as
		// numeric(30,15) stay intact and all three autoCalcCt tokens land in one list under
		// "autocalcct".
		CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');
		String[] ctArray = null;
		List<String> ctlist = jcOptions.getValueList("AUTOCALCCT");
		if (ctlist != null) {
			ctArray = new String[ctlist.size()];
			ctlist.toArray(ctArray);
		}
		// With a null string no options are parsed, and the defaults give a space delimiter and a
		// ':' divider, so this prints "sep=  t:na ".
		CxOptions o = new CxOptions(null);
		o.setOption("t", "na");
		System.err.println(o.toString());
	}

	public static void log(char[] carr) {
		// new String would throw on a null array, so the word null is printed instead.
		if (carr == null) {
			System.out.println("null");
			return;
		}
		System.out.println(new String(carr));
	}

	public static void log(boolean b) {
		System.out.println(b);
	}
}
