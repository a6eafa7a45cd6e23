/*
 * Looks up CAS Registry Numbers for a molecule through a web service. get builds a request URL
 * from an InChIKey or, below Java 8, from SMILES, and fetches the response with one shared HTTP
 * client. It keeps the response lines that are CAS numbers, comma-joined, and narrows them to the
 * numerically lowest one when a single number is wanted. Any failure to export, fetch or find a
 * number surfaces as a NameExportException.
 */
package beldetia.naming.s2n;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.util.HTTP;
import beldetia.naming.util.HTTPException;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;

/**
 * Simply uses a web service calling which finds
 * the requested CAS Registry Number based on the InChI key.
 */
class CASNumberFromStructure {

	private static final HTTP http = new HTTP().setTimeouts(10_000, 10_000);
	
	/**
	 * @return a comma separated list of CAS numbers
	 * @param single Whether only one CAS number is expected to be returned.
	 */
	static String get(Molecule m, boolean single) throws NameExportException {
		String URL = getURL(m, single);
		String synonyms;
		try {
			synonyms = http.get(URL);
		} catch (HTTPException e) {
			// A 404 means the service has no entry for this structure, reported as
			// NoKnownNameException; every other status becomes a general retrieval failure.
			if (e.statusCode == 404)
				throw new NoKnownNameException(
						"There is no known CAS registry number for structure "
						+Util.getDictionarySmiles(m), e);
			else throw new NameExportException(
					"Failure retrieving CAS Registry Number", e);
	    } catch (IOException e) {
	    	throw new NameExportException("Failure retrieving CAS Registry Number", e);
		}
		
		String casNumbers = filterCASNumbers(synonyms);
		// The filtered list is empty when no response line is a CAS number.
		if (casNumbers.isEmpty())
			throw new NameExportException("No CAS Registry Number found for this structure");
		if (single)
			return earliestCasNumber(casNumbers);
		else
			return casNumbers;
	}
	
	
	private static String getURL(Molecule m, boolean single) throws NameExportException {
		// Below Java 8, SMILES goes to the bridge service instead of an InChIKey lookup.
		if (BasicEnvironment.getJavaMajorVersion() < 8) {
			return getBeldeTiaBridgeURL(m, single);
		}
		String result;
		try {
			result = MolExporter.exportToFormat(m, "inchikey:SAbs");
			// Keeps only the text after the first '='; with no '=' present, indexOf gives -1 and
			// the whole string is kept.
			result = result.substring(result.indexOf('=')+1);
		} catch (IOException e) {
			throw new NameExportException(
					"This structure contains special features and cannot be converted "
			        +  "to a CAS Registry Number",
			        e);
		}
		return "https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/inchikey/"
				+TextUtils.URLencode(result)
				+"/synonyms/TXT";
	}
	
	
	private static String getBeldeTiaBridgeURL(Molecule m, boolean single) throws NameExportException {
		String smiles;
		try {
			smiles = MolExporter.exportToFormat(m, "smiles");
		} catch (IOException e) {
			throw new NameExportException(
					"This structure contains special features and cannot be converted "
			        +  "to a CAS Registry Number",
			        e);
		}
		return "https://cas-proxy.example/cas/"
				+TextUtils.URLencode(smiles)
				+"/name:"+(single? "single":"")+"CAS#";
	}

	
	static String filterCASNumbers(String synonyms) {
		StringBuilder res = new StringBuilder();
		// Each line is tested whole, and matches are joined in response order; lines "x",
		// "50-00-0", "y" give "50-00-0".
		for (String name : TextUtils.split(synonyms, '\n')) {
			if(CASNumberConverter.isCASNumber(name)) {
				if (res.length() > 0)
					res.append(',');
				res.append(name);		
			}
		}
		return res.toString();
	}

	
	static String earliestCasNumber(String casNumbers) {
		String[] candidates = TextUtils.split(casNumbers, ',');
		// Hyphens are dropped and the digits compared as one number: "50-00-0" is 50000 and
		// "7732-18-5" is 7732185, so "50-00-0" sorts first.
		Arrays.sort(candidates, (cas1, cas2) -> Long.compare(
					Long.parseLong(cas1.replace("-", "")),
					Long.parseLong(cas2.replace("-", ""))));
		return candidates[0];
	}

}
