/*
 * Turns a comma-separated option string into a D2SOptions, starting from its defaults and applying
 * each entry in order, so a later entry overrides an earlier one on the same setting. Each entry
 * is trimmed and lower-cased, and a leading '-' or '+' selects false or true for switches. Entries
 * not matched here go to NameImport.applyOption with their original case, and anything it also
 * declines raises UnknownOptionException unless ignoreunknownoptions came earlier. The private
 * helpers apply the OCR-only profile and turn bad page and radius numbers into a RuntimeException
 * that names the entry.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.document.D2SOptions.OnOffDefault;
import beldetia.naming.document.osr.MockOSR;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.TextUtils;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * <pre>
 *     Options have full names. Boolean options are given as just the name to be set to true and
 *     so their name has a negative prefix to be set to false, e.g. -osra.
 * </pre>
 */
public class D2SOptionsParser {

	private static final Logger logger = LoggingUtil.getLogger(D2SOptionsParser.class);

	/**
	 * A null or empty string yields the defaults. Example: "-SMILES, osra" sets enableSmiles to
	 * false and enableOSRA to On.
	 */
	public static D2SOptions parseOptions(String options) throws UnknownOptionException {
		D2SOptions res = new D2SOptions();
		if (options == null || options.length() == 0) {
			return res;
		}
		// Local to one call and consulted only for entries after it, so it must come before the
		// unknown options it should tolerate.
		boolean ignoreUnknownOptions = false;
		String[] opts = TextUtils.split(options, ',');
		for (String opt : opts) {
			if (opt.length() == 0) {
				continue;
			}
			opt = opt.trim();
			// Kept with its case for file paths, NameImport and error messages, because opt is
			// lower-cased below and values taken from opt, such as content types, tags and inline
			// ignore entries, arrive lower-cased.
			String originalOption = opt;

			opt = opt.toLowerCase();
			boolean negative = false;
			if (opt.startsWith("-")) { // eg: -osra option set osra to false
				negative = true;
				opt = opt.substring(1);
			} else if (opt.startsWith("+")) { // eg: +osra is the same as osra
				opt = opt.substring(1);
			} // else, eg: cas option set cas to true


			// Order matters for the prefix tests: smiles and inchi match any entry that merely
			// starts with them.
			if (opt.equals("cas")) {
				res.enableCAS(!negative);
			} else if (opt.startsWith("smiles")) {
				res.enableSmiles = !negative;
			} else if (opt.equals("strictstructureformats")) {
				res.strictStructureFormats = !negative;
			} else if (opt.equals("noparabreak")) {
				res.noParaBreak = !negative;
			} else if (opt.startsWith("inchi")) {
				res.enableInChI = !negative;
			} else if (opt.equals("osr")) {
				// The general osr switch never forces engines on: it sets all four to Off or back
				// to Default, while naming a single engine sets it to On.
				OnOffDefault value = negative ? OnOffDefault.Off : OnOffDefault.Default;
				res.enableImago = value;
				res.enableOSRA = value;
				res.enableClide = value;
				res.enableMolvec = value;
			} else if (opt.equals("clide")) {
				res.enableClide = negative ? OnOffDefault.Off : OnOffDefault.On;
			} else if (opt.startsWith("clidetimeout=")) {
				String param = opt.substring("clidetimeout=".length());
				// These numeric values use Integer.parseInt directly, so a malformed value throws
				// NumberFormatException out of parseOptions.
				res.clideTimeout = Integer.parseInt(param);
			} else if (opt.equals("osra")) {
				res.enableOSRA = negative ? OnOffDefault.Off : OnOffDefault.On;
			} else if (opt.startsWith("osratimeout=")) {
				String param = opt.substring("osratimeout=".length());
				res.osraTimeout = Integer.parseInt(param);
			} else if (opt.equals("imago")) {
				res.enableImago = negative ? OnOffDefault.Off : OnOffDefault.On;
			} else if (opt.equals("molvec")) {
				res.enableMolvec = negative ? OnOffDefault.Off : OnOffDefault.On;
			} else if (opt.equals("mockosr")) {
				res.enableMockOSR = MockOSR.DesiredResult.One;
			} else if (opt.equals("mockosr=null")) {
				res.enableMockOSR = MockOSR.DesiredResult.Null;
			} else if (opt.startsWith("imagotimeout=")) {
				String param = opt.substring("imagotimeout=".length());
				res.imagoTimeout = Integer.parseInt(param);
			} else if (opt.equals("ocr")) {
				res.enableOCR = !negative;
			} else if (opt.equals("ocronly")) {
				// A negated ocronly leaves every setting unchanged.
				if (!negative) {
					ocrOnly(res);
				}
			} else if (opt.equals("osrrendered")) {
				res.runOsrOnRenderedPDF = !negative;
			} else if (opt.startsWith("confidence=")) {
				String c = opt.substring("confidence=".length());
				res.confidence = Double.parseDouble(c);
			} else if (opt.equals("filterosr")) {
				res.filterOSR = !negative;
			} else if (opt.startsWith("osrresolution=")) {
				String r = opt.substring("osrresolution=".length());
				res.osrResolution = Integer.parseInt(r);
			} else if (opt.equals("text")) {
				res.enableText = !negative;
			} else if (opt.equals("ole")) {
				res.enableOle = !negative;
			} else if (opt.equals("acronyms")) {
				res.enableAcronyms = !negative;
			} else if (opt.equals("vernacular")) {
				res.enableVernacular = !negative;
			} else if (opt.equals("substrates")) {
				res.enableSubstrates = !negative;
			} else if (opt.startsWith("ignore=")) {
				String ignoreList = opt.substring("ignore=".length());
				if (res.ignoreList == null) {
					res.ignoreList = new HashSet<>();
				}
				// tricky but there should be only strings without ;
				if (ignoreList.startsWith("@")) {
					// For the @file form the path is cut from the original-case entry just past
					// "=@", so "ignore=@Names.txt" reads Names.txt; each line is added, and a read
					// failure is only logged.
					try {
						IOUtils.forEachLine(new File(originalOption.substring(originalOption.indexOf('=') + 2)), Charset.defaultCharset(),
								line -> res.ignoreList.add(line));
					} catch (IOException e) {
						logger.warning(e.toString());
					}
				} else {
					// Inline entries are separated by ';' and accumulate across repeated ignore
					// options, because the set is created only once.
					String[] toIgnore = TextUtils.split(ignoreList, ';');
					res.ignoreList.addAll(Arrays.asList(toIgnore));
				}
			} else if (opt.equals("ignoreadjacent")) {
				res.ignoreAdjacent = true;
			} else if (opt.equals("mergeadjacent")) {
				res.mergeAdjacent = true;
			} else if (opt.startsWith("contextradius=")) {
				String val = opt.substring("contextradius=".length());
				res.contextRadius = parseNumber(val, "context radius", originalOption);
			} else if (opt.equals("contextindex")) {
				res.contextIndex = !negative;
			} else if (opt.startsWith("content-type=")) {
				res.contentType = opt.substring("content-type=".length());;
			} else if (opt.equals("metadata")) {
				res.metadata = !negative;
			} else if (opt.equals("metadatamol")) {
				res.metadataMol = !negative;
			} else if (opt.startsWith("timeout=")) {
				String val = opt.substring("timeout=".length());
				try {
					// Unlike the other numbers, a bad timeout is reported and skipped, keeping the
					// previous value, 0 by default.
					res.timeout = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					String message = "Invalid timeout length: " + val;
					System.err.println(message);
					logger.warning(message);
				}
			} else if (opt.startsWith("insidetag=")) {
				// The two prefixes have the same length, so slicing by the mixed-case literal
				// still removes exactly "insidetag=".
				String tag = opt.substring("insideTag=".length());
				res.insideTag(tag);
			} else if (opt.startsWith("startpage=")) {
				String pageStr = opt.substring("startpage=".length());
				int page = parsePage(pageStr, originalOption);
				res.setStartPage(page);
			} else if (opt.startsWith("endpage=")) {
				String pageStr = opt.substring("endpage=".length());
				int page = parsePage(pageStr, originalOption);
				res.setEndPage(page);
			} else if (opt.startsWith("page=")) {
				// A single page sets both bounds, so page=3 makes start and end page 3.
				String pageStr = opt.substring("page=".length());
				int page = parsePage(pageStr, originalOption);
				res.setStartPage(page);
				res.setEndPage(page);
			} else if (opt.equals("pdfboxcharpos")) {
				res.pdfboxCharPos = !negative;
			} else if (opt.equals("documentannotator")) {
				res.documentAnnotator = !negative;
			} else if (opt.equals("pdf2html")) {
				res.pdf2htmlEx = !negative;
			} else if (opt.startsWith("dir=")) {
				// Uses the original entry so the directory path keeps its case.
				res.directory = new File(originalOption.substring("dir=".length()));
			} else if (opt.equals("keepimages")) {
				res.keepImages = !negative;
			} else if (opt.equals("discover")) {
				res.discover = !negative;
			} else if (!NameImport.applyOption(originalOption, res.n2sOptions)) {
				if (opt.equals("ignoreunknownoptions")) {
					ignoreUnknownOptions = !negative;
				} else {
					if (!ignoreUnknownOptions) {
						throw new UnknownOptionException(originalOption);
					} else {
						logger.warning("Ignoring unknown option: " + originalOption);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Turns off OLE and all four recognition engines but leaves enableOCR as it was.
	 */
	private static void ocrOnly(D2SOptions res) {
		res.ocrOnly = true;
		res.enableOle = false;
		OnOffDefault ood = OnOffDefault.Off;
		res.enableImago = ood;
		res.enableClide = ood;
		res.enableOSRA = ood;
		res.enableMolvec = ood;
	}

	private static int parsePage(String pageStr, String originalOption) {
		return parseNumber(pageStr, "page number", originalOption);
	}

	/**
	 * Wraps NumberFormatException in a RuntimeException whose message gives the kind of number,
	 * the bad value and the whole entry.
	 */
	private static int parseNumber(String str, String type, String originalOption) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Invalid " + type + ": " + str + " in option " + originalOption);
		}
	}

	/**
	 * Checked, so callers of parseOptions must handle an entry that neither this parser nor
	 * NameImport accepts.
	 */
	public static class UnknownOptionException extends Exception {
		public UnknownOptionException(String option) {
			super("Unknown option: " + option);
		}
	}

}
