/*
 * Looks up the EC numbers of a molecule over HTTP. The structure is exported in InChIKey format
 * and URL-encoded into the address of a name-lookup web service. The returned text of names is
 * scanned for "EINECS" entries, and the captured numbers are joined with commas.
 */
package beldetia.naming.s2n;

import beldetia.formats.MolExporter;
import beldetia.naming.util.HTTP;
import beldetia.naming.util.HTTPException;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ECNumberFromStructure {
	private final static HTTP http = new HTTP().setTimeouts(10000, 10000);

	static String get(Molecule m) throws NameExportException {
		String URL = getURL(m);
		String result;
		try {
			result = http.get(URL);
		} catch (HTTPException e) {
			// A 404 means the service knows no names for this key, so it is reported as
			// NoKnownNameException rather than as a retrieval failure.
			if (e.statusCode == 404)
				throw new NoKnownNameException("There is no known EC number for structure " + Util.getDictionarySmiles(m), e);
			throw new NameExportException("Failure retrieving EC Number", e);
		} catch (IOException e) {
			throw new NameExportException("Failure retrieving EC Number", e);
		}
		result = result.trim();
		result = getECNumbers(result);
		result = result.replace('\n', ',');
		return result;
	}

	private static String getECNumbers(String names) {
		String res = "";
		Matcher matcher = ecPat.matcher(names);
		// Each match keeps only the digits and hyphens after "EINECS ", so "EINECS 200-001-8"
		// yields "200-001-8". With no match the result is the empty string.
		while (matcher.find()) {
			String num = matcher.group(1);
			if (!res.isEmpty())
				res += ",";
			res += num;
		}
		return res;
	}

	private final static Pattern ecPat = Pattern.compile("EINECS ([-0-9]*)");

	private static String getURL(Molecule m) throws NameExportException {
		String structure;
		try {
			structure = MolExporter.exportToFormat(m, "inchikey:SAbs");
		} catch (IOException e) {
			throw new NameExportException("This structure contains special features and cannot be converted to an EC Number", e);
		}
		return "https://cactus.nci.nih.gov/chemical/structure/"+TextUtils.URLencode(structure)+"/names";
	}
}
