/*
 * Holds the mutable public settings for turning a document into structures, with defaults set
 * partly by field initializers and partly by the constructor. Name-to-structure settings live in a
 * nested N2SOptions that the constructor adjusts and enableCAS toggles. D2SOptionsParser builds an
 * instance from an option string, and OSRParser reads one from the parse context to decide whether
 * image recognition runs and at what resolution.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.MockOSR;
import beldetia.naming.n2s.N2SOptions;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class D2SOptions implements Cloneable {

	/**
	 * Three-state switch for the recognition engines: the parser sets On when an engine is named,
	 * Off when it is negated, and Default for the general osr option.
	 */
	public static enum OnOffDefault {On, Off, Default};

	public boolean enableSmiles = true;
	public boolean enableInChI = true;
	public OnOffDefault enableOSRA = OnOffDefault.Default;
	public OnOffDefault enableImago = OnOffDefault.Default;
	public OnOffDefault enableClide = OnOffDefault.Default;
	public OnOffDefault enableMolvec = OnOffDefault.Default;
	public MockOSR.DesiredResult enableMockOSR = null;
	public boolean enableOCR = true;
	public boolean ocrOnly = false;
	public boolean runOsrOnRenderedPDF = false;
	public boolean enableText = true;
	public boolean enableOle = true;
	public boolean enableAcronyms = false;
	public boolean enableSubstrates = false;
	public boolean strictStructureFormats = false;
	public boolean enableVernacular = false;
	public double confidence = 0.3;
	public boolean filterOSR = true;
	public int osrResolution = -1;
	/**
	 * Integer.MIN_VALUE and Integer.MAX_VALUE leave the page range unbounded until a startpage,
	 * endpage or page option narrows it.
	 */
	public int startPage = Integer.MIN_VALUE;
	public int endPage = Integer.MAX_VALUE;
	public String contentType = null;
	public boolean metadata = false;
	public boolean metadataMol = false;
	public int timeout = 0;
	public int osraTimeout = 20;
	public int imagoTimeout = 20;
	public int clideTimeout = 20;

	public boolean pdfboxCharPos = false;
	public boolean saveBytePosition = false;

	public N2SOptions n2sOptions = new N2SOptions();

	/**
	 * Writes through to the nested N2SOptions, which the constructor otherwise leaves with CAS
	 * numbers off.
	 */
	public void enableCAS(boolean enable) {
		n2sOptions.casNumbers = enable;
	}

	public void insideTag(String tag) {
		insideTag = tag;
	}

	public String getInsideTag() {
		return insideTag;
	}

	public void setStartPage(int page) {
		startPage = page;
	}

	public void setEndPage(int page) {
		endPage = page;
	}

	private String insideTag;
	public boolean keepImages;
	public int contextRadius;
	public boolean contextIndex;
	public boolean discover;
	public HashSet<String> ignoreList;
	public boolean ignoreAdjacent;
	public boolean mergeAdjacent;
	public boolean pdf2htmlEx;
	public boolean documentAnnotator;
	public String[] clideCommandLineArguments;
	public boolean noParaBreak;
	public File directory;

	public List<Molecule> preprocessedOSRResults;

	public D2SOptions() {
		n2sOptions.ocrCorrection = true;
		n2sOptions.dataMining = true;
		n2sOptions.convertIons = false;
		n2sOptions.useRGroupAttachments = true;
		n2sOptions.convertElements = N2SOptions.OnOffDefault.Default;
		n2sOptions.casNames = false;
		n2sOptions.casNumbers = false;
		n2sOptions.ECNumbers = false;
		n2sOptions.convertExplicitIons = false;

		insideTag = null;
		keepImages = false;
		contextRadius = 40;
		contextIndex = false;
		discover = false;
		ignoreList = null;
		ignoreAdjacent = false;
		mergeAdjacent = false;
		pdf2htmlEx = false;
		documentAnnotator = false;
		clideCommandLineArguments = null;
		noParaBreak = true;
		directory = null;
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares n2sOptions, ignoreList and every
	 * other referenced object with the original; the class implements Cloneable, so the catch is
	 * not reached.
	 */
	@Override
	public D2SOptions clone() {
		try {
			return (D2SOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

}
