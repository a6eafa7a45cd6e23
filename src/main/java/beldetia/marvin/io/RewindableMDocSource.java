/*
 * Wraps another document source so that records already read can be read again after seeking back.
 * Each document taken from the source goes into a fixed-size circular memory buffer; once more
 * records have been read than the buffer holds, every record is also serialized into a temp file,
 * with byte offsets kept per record. _nextRecord is the logical read position: records inside the
 * buffer window come from memory, other records the source has already passed come from the temp
 * file, and the rest are read from the source.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Recording MDocSource wrapper.
 */
public class RewindableMDocSource extends MDocSource {

  private MDocSource _docSource;
  /**
   * Circular buffer; _bufferStartIndex is the slot of the record numbered _bufferStartRecord, and
   * _bufferLength slots after it are filled.
   */
  private MDocument[] _buffer;
  private int _bufferStartRecord;
  private int _bufferStartIndex;
  private int _bufferLength;
  private int _nextRecord;
  /**
   * Number of records already read from source when the wrapper was created.
   */
  private int _initialRecordCount;
  /**
   * Recorded offsets of records in the temp file.
   */
  private long[] _tempRecordPos;
  private RandomAccessFile _tempFile;
  /**
   * Number of last fully read record while creating rewind file.
   */
  private int _tempCurrentPos;
  private int _tempRecord;
  private int _tempRecordMax;
  private long _tempFileLength;
  private boolean _tempCreated;

  /**
   * Creates a new RewindableMDocSource that uses a memory buffer of the specified size to record
   * molecules from the specified MDocSource.
   */
  public RewindableMDocSource(MDocSource reader, int bufsize) {
    // Record numbers start at the source's current count, so they match the source's own
    // numbering.
    _docSource = reader;
    int n = reader.getRecordCount();
    _bufferStartIndex = 0;
    _initialRecordCount = n;
    _nextRecord = n;
    _bufferStartRecord = n;
    _bufferLength = 0;
    _buffer = new MDocument[bufsize];
    _tempCreated = false;
  }

  public MDocument nextDoc() throws IOException {
    MDocument doc = null;
    if ( _nextRecord >= _bufferStartRecord
            && _nextRecord < _bufferStartRecord + _bufferLength) {
      int lastRecord = _nextRecord++;
      // Example: buffer size 4, start slot 2, start record 10, next record 12 gives slot (2 + 2) %
      // 4 = 0.
      doc = _buffer[
              (_bufferStartIndex + (lastRecord - _bufferStartRecord))
               % _buffer.length];
    } else if ( _nextRecord < _docSource.getRecordCount()) {
      doc = readTemp();
      ++_nextRecord;
    } else if ( _nextRecord >= _docSource.getRecordCount()) {
      // Reads up to and including the wanted record, keeping the last one. Example: source count
      // 5, next record 7 gives 3 reads, of records 5, 6 and 7.
      int nskip = _nextRecord - _docSource.getRecordCount() + 1;
      for ( int i = 0; i < nskip; ++i) {
        doc = readDocSource();
      }
      ++_nextRecord;
    }
    return doc;
  }

  public void close() throws IOException {
    try {
      _docSource.close();
    } finally {
      // In the finally block so the temp file is closed even if closing the source throws.
      if ( _tempFile != null) {
        _tempFile.close();
      }
    }
  }

  public String getDocLabel( int index, MDocument doc) {
    return _docSource.getDocLabel( index, doc);
  }

  public boolean skipRecord() throws IOException {
    if ( _nextRecord >= _bufferStartRecord
            && _nextRecord < _bufferStartRecord + _bufferLength) {
      ++_nextRecord;
      return true;
    } else if ( _nextRecord < _docSource.getRecordCount()) {
      ++_nextRecord;
      return true;
    } else if ( _nextRecord == _docSource.getRecordCount()) {
      // At the source's end a skip still reads the document so it is recorded; false if the source
      // gave no new record.
      readDocSource();
      if ( _docSource.getRecordCount() != _nextRecord + 1) {
        return false;
      }
      ++_nextRecord;
      return true;
    }
    return false;
  }

  /**
   * Appends the next record read from MDocSource to the memory buffer or the temp file.
   */
  private MDocument readDocSource() throws IOException {
    int prevRecCount = _docSource.getRecordCount();
    MDocument doc = _docSource.nextDoc();
    // The source's count not growing by one means it is exhausted.
    if ( _docSource.getRecordCount() != prevRecCount + 1) {
      return null;
    }
    int bufIndex;
    // Contiguous append: fills a free slot, or when full overwrites the oldest slot and shifts the
    // window by one; the first overflow creates the temp file, dumping the buffered records to it.
    // Otherwise the buffer restarts holding only this record.
    if ( prevRecCount == _bufferStartRecord + _bufferLength) {
      if ( _bufferLength < _buffer.length) {
        bufIndex = (_bufferStartIndex + _bufferLength) % _buffer.length;
        ++_bufferLength;
      } else {
        if ( _tempFile == null) {
          createTemp();
        }
        ++_bufferStartRecord;
        bufIndex = _bufferStartIndex;
        _bufferStartIndex = (_bufferStartIndex + 1) % _buffer.length;
      }
    } else {
      for ( int i = _bufferStartIndex; i < _bufferLength; ++i) {
        _buffer[(_bufferStartIndex + i) % _buffer.length] = null;
      }
      bufIndex = _bufferStartIndex = 0;
      _bufferStartRecord = prevRecCount;
      _bufferLength = 1;
    }
    _buffer[bufIndex] = doc;
    // Once more records have been read than the buffer holds, each new one is written to the temp
    // file. Example: buffer 3, fourth read: createTemp writes records 0 to 2, then this writes
    // record 3.
    if ( _docSource.getRecordCount() - _initialRecordCount > _buffer.length) {
      writeTemp( bufIndex);
    }
    return doc;
  }

  /**
   * Reads a molecule from the temp file. If there was no temp file before then
   * it is created and all the molecules read from MDocSource are copied.
   */
  private MDocument readTemp() throws IOException {
    if ( !_tempCreated) {
      createTemp();
    }
    // find position and length of the molecule
    int recIndex = _nextRecord;
    // Record r occupies bytes from entry r to entry r + 1 of the offset table, both counted from
    // the initial record.
    long bo = _tempRecordPos[recIndex - _initialRecordCount];
    long eo = _tempRecordPos[recIndex + 1 - _initialRecordCount];
    // Sequential reads continue from the file pointer; any other record needs a seek.
    if ( recIndex != _tempCurrentPos + _initialRecordCount) {
      _tempFile.seek( bo);
    }
    int len = (int)(eo - bo);
    byte[] molbuf = new byte[len];
    _tempFile.readFully( molbuf);
    ++_tempCurrentPos;
    // read molecule from file
    InputStream bis = new ByteArrayInputStream( molbuf);
    ObjectInputStream ois = new ObjectInputStream( bis);
    MDocument doc;
    try {
      doc = (MDocument)ois.readObject();
    } catch ( ClassNotFoundException ex) {
      throw new IOException( "Invalid temporary file");
    }
    int bufIndex;
    // Same window update as readDocSource, except the record is not written to the temp file
    // again.
    if ( recIndex == _bufferStartRecord + _bufferLength) {
      if ( _bufferLength < _buffer.length) {
        bufIndex = (_bufferStartIndex + _bufferLength) % _buffer.length;
        ++_bufferLength;
      } else {
        ++_bufferStartRecord;
        bufIndex = _bufferStartIndex;
        _bufferStartIndex = (_bufferStartIndex + 1) % _buffer.length;
      }
    } else {
      resetBuffer(recIndex);
      bufIndex = 0;
    }
    _buffer[bufIndex] = doc;
    return doc;
  }

  /**
   * Creates a temp file and dumps all the remaining records of the buffer to it.
   */
  private void createTemp() throws IOException {
    File f = File.createTempFile( "marvin", null);
    f.deleteOnExit();
    _tempFile = new RandomAccessFile( f, "rw");
    _tempCurrentPos = 0;
    _tempRecordMax = 0;
    _tempFileLength = 0;
    // One more entry than records, since entry i + 1 holds the end offset of record i.
    _tempRecordPos = new long[_bufferLength + 1];
    _tempRecordPos[0] = 0;
    for ( int i = 0; i < _bufferLength; ++i) {
      int bufIndex = (_bufferStartIndex + i) % _buffer.length;
      writeTemp( bufIndex);
    }
    _tempCreated = true;
  }

  private void writeTemp( int bufIndex) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream( bos);
    MDocument doc = _buffer[bufIndex];
    oos.writeObject( doc);
    oos.flush();
    byte[] molbuf = bos.toByteArray();
    // Moves to the end of the file before appending, as readTemp may have left the pointer in the
    // middle.
    if ( _tempRecord < _tempRecordMax) {
      _tempFile.seek( _tempFile.length());
      _tempCurrentPos = _tempRecordMax;
    }
    _tempFile.write( molbuf);
    ++_tempCurrentPos;
    ++_tempRecordMax;
    if ( _tempRecordMax >= _tempRecordPos.length) {
      // Grows the offset table by about half. Example: _tempRecordMax 4 with length 4 gives a new
      // length of (4 + 2) * 3 / 2 = 9.
      long[] tmp = new long[(_tempRecordMax + 2) * 3 / 2];
      System.arraycopy( _tempRecordPos, 0, tmp, 0, _tempRecordPos.length);
      _tempRecordPos = tmp;
    }
    _tempFileLength += molbuf.length;
    _tempRecordPos[_tempRecordMax] = _tempFileLength;
  }

  /**
   * Restarts the window with record recIndex alone in slot 0.
   */
  private void resetBuffer(int recIndex) {
    for ( int i = _bufferStartIndex; i < _bufferLength; ++i) {
      _buffer[(_bufferStartIndex + i) % _buffer.length] = null;
    }
    _bufferStartIndex = 0;
    _bufferStartRecord = recIndex;
    _bufferLength = 1;
  }

  public boolean isRewindable() {
    return true;
  }

  public void seekRecord( int iRec, MProgressMonitor lmon)
           throws EOFException, IOException {
    if ( iRec == _nextRecord) {
      return;
    } else if ( iRec > _nextRecord) {
      // Seeking forward reads through the source; reaching fewer than iRec records means the end
      // came first. Backward seeks only move the position, as earlier records are buffered or in
      // the temp file.
      int rcnt = seekForward( iRec, lmon, 0, null);
      if ( rcnt != iRec) {
        throw new EOFException( "Cannot seek beyond end of file.");
      }
    }
    _nextRecord = iRec;
  }

  protected void seekVisitedRecord( int iRec) throws IOException {
    _nextRecord = iRec;
  }

  public boolean isEndReached() {
    return _docSource.isEndReached();
  }

  public int getRecordCount() {
    // The logical read position, which may be behind the source's count after a backward seek.
    return _nextRecord;
  }

  public int getRecordCountMax() {
    return _docSource.getRecordCount();
  }

  public int estimateNumRecords() {
    return _docSource.estimateNumRecords();
  }
}
