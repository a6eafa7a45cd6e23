/*
 * Loads molecules for a load command in two phases. Parsing resolves the file name and starts a
 * background thread that reads every molecule into a list. Execution joins that thread and passes
 * the list to the target cell, or prints the recorded error instead.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the <tt>load [filename]</tt> script command.
 *
 */

public class LoadCommand extends AbstractCommand {

	/**
	 * The thread and error fields are written during parsing and by the loader thread, and they
	 * are read in execute only after join.
	 */
	private Thread loaderThread = null;
	private Exception loaderError = null;

	private List<Molecule> mols = new ArrayList<Molecule>();

	private URL baseURL = null;


	public LoadCommand(URL baseURL) {
		this.baseURL = baseURL;
	}


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		tokenizer.nextToken();
		// The file name token is resolved relative to baseURL, so relative paths follow the
		// script's location.
		URL molFileURL = new URL(baseURL, tokenizer.sval);
		// Loading begins at parse time, so it can overlap with the parsing of later commands.
		loaderThread = new Thread(createBackgroundLoader(molFileURL));
		loaderThread.start();
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		try {
			// join is needed because mols and loaderError are filled by the loader thread and must
			// be complete before use.
			loaderThread.join();
			if (loaderError == null) {
				executeImpl(executor);
			} else {
				loaderError.printStackTrace();
			}
		} catch (InterruptedException ex) { }
	}

	private void executeImpl(RasmolScriptExecutor executor) {
		// If the file holds no molecules, an empty array is passed.
		executor.rasmolLoad(getTargetCellIndex(), mols.toArray(new Molecule[0]));
	}

	private Runnable createBackgroundLoader(final URL molFileURL) {
		return new Runnable() {
			public void run() {
				MolInputStream istream = null;
				MRecordImporter importer = null;

				try {
					istream = new MolInputStream(molFileURL.openStream());
					importer = new MRecordImporter(istream, null);
					Molecule mol = importer.createMol();

					while ((mol = importer.readMol(null)) != null) {
						mols.add(mol);
					}
					
				} catch (IOException ex) {
					// A read failure leaves any molecules read so far in the list, but the
					// recorded error keeps execute from loading them.
					loaderError = ex;

				} catch (MRecordParseException ex) {
					loaderError = ex;
					// A parse failure also discards the partial list.
					mols.clear();

				} finally {
					if (istream != null) {
						try { istream.close(); } catch (IOException ex1) { }
					}
					if (importer != null) {
						try { importer.close(); } catch (IOException ex1) { }
					}
				}
			}
		};
	}

}
