package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * MDocSource implementation that reads documents from a Java array.
 */
@PublicAPI
public class ArrayMDocSource extends MDocSource {

  /**
   * The array containing the documents.
   */
  private MDocument[] _docs;
  /**
   * Index of the next document.
   */
  private int _index;

  /**
   * Creates a new ArrayMDocSource having records provided by the specified list.
   * Elements of the list may be instances of MDocument or Molecule.
   */
  public ArrayMDocSource(List<?> docs) {
    // The element type is decided by the first element only; a later element of another type fails
    // with a cast exception.
    int n = docs.size();
    _docs = new MDocument[n];
    if ( n > 0 ) {
      Object obj = docs.get(0);
      if ( obj instanceof MDocument) {
        for ( int i = 0; i < n; ++i) {
          _docs[i] = (MDocument)docs.get(i);
        }
      } else if ( obj instanceof Molecule) {
        for ( int i = 0; i < n; ++i) {
          Molecule ms = (Molecule)docs.get(i);
          // A molecule already attached to a document is passed on inside that document rather
          // than wrapped anew.
          MDocument doc = ms.getDocument();
          if ( doc == null) {
            doc = new MDocument( ms);
          }
          _docs[i] = doc;
        }
      }
    }
    _index = 0;
  }

  /**
   * Creates a new ArrayMDocSource having records provided by the specified
   * array.
   */
  public ArrayMDocSource(MDocument[] docs) {
    _docs = new MDocument[docs.length];
    // The array itself is copied, so changing the caller's array afterwards does not affect this
    // source; the documents are shared.
    System.arraycopy( docs, 0, _docs, 0, docs.length);
    _index = 0;
  }

  /**
   * Creates a new ArrayMDocSource having records provided by the specified
   * array.
   */
  public ArrayMDocSource(Molecule[] docs) {
    _docs = new MDocument[docs.length];
    for ( int i = 0; i < _docs.length; ++i) {
      MDocument doc = docs[i].getDocument();
      if ( doc == null) {
        doc = new MDocument( docs[i]);
      }
      _docs[i] = doc;
    }
  }

  public MDocument nextDoc() {
    // Returns null once all records are consumed, and never advances past the end.
    return _index < _docs.length ? _docs[_index++] : null;
  }

  public boolean skipRecord() {
    if ( _index < _docs.length) {
      ++_index;
    }
    // Reports whether another record is left after the skip, not whether one was skipped.
    return _index < _docs.length;
  }

  public boolean isRewindable() {
    return true;
  }

  public void seekRecord( int iRec, MProgressMonitor lmon) {
    // No bounds check; an index past the end makes nextDoc return null.
    _index = iRec;
  }

  protected void seekVisitedRecord( int iRec) {
    _index = iRec;
  }

  public boolean isEndReached() {
    return true;
  }

  /**
   * The index of the next record equals the number already read.
   */
  public int getRecordCount() {
    return _index;
  }

  public int getRecordCountMax() {
    return _docs.length;
  }

  public int estimateNumRecords() {
    return _docs.length;
  }
}
