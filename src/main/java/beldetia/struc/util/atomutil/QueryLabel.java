/*
 * Builds a text label for a query atom from its atom list and query properties, then joins it with
 * the atom's own query string. A single buffer gets an optional "!"-prefixed bracketed list, a ";"
 * separator, an opening "(", and then each query property that LabelHelper writes, each followed
 * by ";". A final pass trims an empty property group and turns the trailing ";" into ")".
 */
package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

/**
 * @Internal
 *
 * QueryLabel helper class
 *
 */
public class QueryLabel {
	/**
	 * Creates query label from a queryatom, or returns query string.
	 *
	 * @param ma
	 * @return query label
	 */
	public static String generate(MolAtom ma) {

        String querystr = ma.getQueryString();
        if (querystr == null) {
			querystr = "";
		}

		int atno = ma.getAtno();

		// Unless the atom is a query atom whose atomic number is not 134, a negative valence
		// property skips the label and returns only the query string, or "" when it is null.
		if (!(ma.isQuery() && atno != 134) && ma.getValenceProp() < 0) {
			return querystr;
		}

		StringBuffer qlbuf = new StringBuffer();

		// 128: atom list, 129: not list, 0: no symbol
		boolean islist = (atno == 128 || atno == 129);
		boolean empty = (atno == 0);

		if (islist) {
			boolean notlist = (atno == 129);
			int[] a = ma.getList();
			if (notlist) {
				qlbuf.append('!');
			}

			qlbuf.append('[');
			if (a != null) {
				for (int j = 0; j < a.length; j++) {
					String s = MolAtom.symbolOf(a[j]);
					qlbuf.append(s);
					if (j != a.length - 1) {
						qlbuf.append(';');
					}
				}
			}
			qlbuf.append(']');
		}

		// Only the list branch can have written text before this point, so this ";" separates the
		// list from the property group.
		if (qlbuf.length() > 0) {
			qlbuf.append(";");
		}

		qlbuf.append("(");

		if (!empty) {

            int qhcount = ma.getQPropAsInt("H");
			int v = ma.getValenceProp();

            boolean app = false;

			// An H value of -1 is skipped here. The other properties go straight to appendQProp,
			// and its boolean result decides whether a ";" follows.
			if (qhcount != -1) {
				app = LabelHelper.appendQProp(qlbuf, 'H', qhcount);
            }
			if (app) {
				qlbuf.append(';');
			}

            if (LabelHelper.appendQProp(qlbuf, 'h', ma.getQPropAsInt("h"))) {
				qlbuf.append(';');
            }
			if (LabelHelper.appendQProp(qlbuf, 'v', v)) {
				qlbuf.append(';');
            }

            if (LabelHelper.appendQProp(qlbuf, 'X', ma.getQPropAsInt("X"))) {
				qlbuf.append(';');
            }
            if (LabelHelper.appendQProp(qlbuf, 'D', ma.getQPropAsInt("D"))) {
				qlbuf.append(';');
            }
            if (LabelHelper.appendQProp(qlbuf, 'R', ma.getQPropAsInt("R"))) {
				qlbuf.append(';');
            }
            if (LabelHelper.appendQProp(qlbuf, 'r', ma.getQPropAsInt("r"))) {
				qlbuf.append(';');
            }
            if (LabelHelper.appendQProp(ma, qlbuf, "rb")) {
				qlbuf.append(';');
			}
            if (LabelHelper.appendQProp(ma, qlbuf, "s")) {
				qlbuf.append(';');
			}

			if (LabelHelper.appendQProp(ma, qlbuf, "u")) {
				qlbuf.append(';');
			}

			int arom = ma.getQueryAromaticity();
			if (arom != 0) {
				LabelHelper.appendQueryAromaticity(qlbuf, arom);
				qlbuf.append(";");
			}
		}

		// Example: a list with no properties leaves "[x;y];(", and cutting the ";(" tail gives
		// "[x;y]". A buffer holding only "(" becomes empty. Otherwise the last ";" is replaced by
		// ")".
		int length = qlbuf.length();
		String qls = qlbuf.toString();
		if (length == 1)
			qls = "";
		else if (qls.substring(length - 2, length).equals(";(")) {
			qls = qls.substring(0, length - 2);
		} else if (qls.charAt(length - 1) == ';') {
			qls = qls.substring(0, length - 1) + ")";
		}
		// The ";" joiner is added only when both the label and the query string are longer than
		// one character.
		return qls + ((qls.length() > 1 && querystr.length() > 1) ? ";" : "") + querystr;
	}

}
