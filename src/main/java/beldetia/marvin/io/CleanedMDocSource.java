package beldetia.marvin.io;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.io.EOFException;
import java.io.IOException;

/**
 * MDocSource wrapper that cleans all molecules read at a given
 * dimensionality.
 */
public class CleanedMDocSource extends MDocSource {
  /**
   * The underlying MDoc source.
   */
  private MDocSource _docSource;
  /**
   * 3D info of cleaned moloecules.
   */
  private int _cleanDim;
  /**
   * Options to use for cleaning.
   */
  private String _cleanOpts;

  /**
   * Creates a new CleanedMDocSource that cleans all molecules of the specified MDocSource
   * at the specified dimensionality, using the specified cleaning options.
   * @param dim
   * @param opts cleaning options, comma separated. All cleaning options apply.
   */
  public CleanedMDocSource( MDocSource ds, int dim, String opts) {
    _docSource = ds;
    _cleanDim = dim;
    _cleanOpts = opts;
  }

  public MDocument nextDoc() throws IOException {
    // Only the main molecule graph is cleaned; the document is modified in place and returned.
    MDocument doc = _docSource.nextDoc();
    if ( doc != null) {
      MoleculeGraph ms = doc.getMainMoleculeGraph();
      Cleaner.clean( ms, _cleanDim, _cleanOpts);
    }
    return doc;
  }

  public void close() throws IOException {
    _docSource.close();
  }

  public String getDocLabel( int index, MDocument doc) {
    return _docSource.getDocLabel( index, doc);
  }

  public boolean skipRecord() throws IOException {
    return _docSource.skipRecord();
  }

  public boolean isRewindable() {
    return _docSource.isRewindable();
  }

  public void seekRecord( int iRec, MProgressMonitor lmon)
           throws EOFException, IOException {
    // Seeking and skipping bypass cleaning; only documents returned by nextDoc are cleaned.
    _docSource.seekRecord( iRec, lmon);
  }

  protected void seekVisitedRecord( int iRec) throws IOException {
    _docSource.seekVisitedRecord( iRec);
  }

  public boolean isEndReached() {
    return _docSource.isEndReached();
  }

  public int getRecordCount() {
    return _docSource.getRecordCount();
  }

  public int getRecordCountMax() {
    return _docSource.getRecordCountMax();
  }

  public int estimateNumRecords() {
    return _docSource.estimateNumRecords();
  }

}
