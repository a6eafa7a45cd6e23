/*
 * Writes each result molecule of the structural frameworks plugin to an output stream through a
 * MolExporter, in the format named by the "format" parameter. setParameters must run before
 * setOutputStream, because the exporter is built only once a format is known.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class StructuralFrameworksPluginOutput extends CalculatorPluginOutput {

	private String format = null;
	private MolExporter exporter = null;

	@Override
	public void setParameters(Properties params) throws PluginException {
		super.setParameters(params);
		format = params.getProperty("format");
		// With no format given, "sdf" is used and a warning goes to standard error, so isMolecular
		// then returns true.
		if (format == null) {
			format = "sdf";
			System.err.println("Warning! No format given, using " + format);
		}
	}

	public boolean isMolecular() {
		return format != null;
	}

	public void setOutputStream(OutputStream os) throws IOException {
		if (format != null)
			exporter = new MolExporter(os, format);
	}

	public void close(int opts) throws IOException {
		if (exporter != null)
			exporter.close(opts);
	}

	public String getResult(Molecule target) throws PluginException {
		StructuralFrameworksPlugin p = (StructuralFrameworksPlugin) getPlugin();
		try {
			// The molecule goes to the exporter instead of the returned text, which is always
			// empty.
			exporter.write(p.getResultMolecule());
		} catch (IOException e) {
			throw new PluginException(e);
		}
		return "";
	}
}
