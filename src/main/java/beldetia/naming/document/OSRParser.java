/*
 * Tika parser for PNG, JPEG, TIFF and BMP images that runs optical structure recognition on the
 * file named by the resourceName metadata and hands the resulting molecules to the TikaParser
 * found in the parse context. The D2SOptions in that context decide whether recognition runs and
 * at what resolution.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;

public class OSRParser extends AbstractParser {

	private static final Set<MediaType> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(
			MediaType.image("png"), MediaType.image("jpeg"), MediaType.image("tiff"), MediaType.image("bmp")
	));

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}

	@Override
	public void parse(InputStream in, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException {
		new XHTMLContentHandler(handler, metadata);
		D2SOptions options = context.get(D2SOptions.class);
		TikaParser tikaParser = context.get(TikaParser.class);
		// Nothing is produced when recognition is disabled or the resource has no name.
		if (!OSR.isOSREnabled(options)) {
			return;
		}
		String path = metadata.get("resourceName");
		if (path == null) {
			return;
		}
		// strip a trailing "{...}" suffix from the resource name
		if (path.endsWith("}")) {
			path = path.substring(0, path.lastIndexOf('{'));
		}
		File imageFile = new File(path);
		List<Molecule> mols;
		try {
			// An interrupt during recognition is rethrown unchecked as StopD2SException.
			mols = OSR.process(imageFile, options, options.osrResolution);
		} catch (InterruptedException e) {
			throw new D2SImporter.StopD2SException(e);
		}
		tikaParser.processMolsFromOSR(mols);
	}

}
