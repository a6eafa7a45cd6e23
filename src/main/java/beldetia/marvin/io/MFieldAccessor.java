package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Abstract interface to get and set fields of a molecule record
 * during a format independent molecule conversion process.
 * <p>
 * 
 * The intention is to have a single field accessor object per data source,
 * which is available for each read and written record by means of record and molecule indices.
 * An MFieldAccessor instance can decide about the place where each field and molecule is located based on
 * these indices.
 */
@PublicAPI
public abstract class MFieldAccessor {

  /**
   * Returns the molecule corresponding to the specified record and index.
   * @param iRec index of the record to which the molecule belongs.
   * @param mol the molecule of the record
   * @return one of the molecules of the document
   */
  public abstract Molecule getMainMolecule( int iRec, Molecule mol);
  
  
  /** 
   * Returns the keys of the fields (aka. properties) of the specified 
   * main molecule of the given record.
   * @param iRec index of the record the molecule to which the fields belong
   * @param mol the molecule the data belong to
   * @return the keys of the data fields. Must be an array of valid field keys.
   */
  public abstract String[] getKeys( int iRec, Molecule mol);

  /**
   * Returns the values of the fields associated with the specified molecule in
   * the specified record. An accessor may return the value of any specific
   * field multiple times for a particular document, which may be set by any of
   * the{@link MMolExportModule}s that have been invoked so far. If
   * no data has been set to a particular document yet, a call to this method must
   * set the value to null.
   * @param iRec index of the molecule record
   * @param mol the molecule the data belong to
   * @param keys the keys of the data fields. Must be an array of valid field keys.
   * @param props array to place the field values into.
   */
  public abstract void getFields( int iRec, Molecule mol, String[] keys, MProp[] props);
  
  
  /**
   * Sets the specified molecule data fields associated with the specified document in
   * the specified record. An accessor may set the value of any specific
   * field multiple times for a particular document, in the case when the 
   * data has been changed by some of the format conversion modules.
   * @param iRec index of the molecule record
   * @param mol the molecule the data belong to
   * @param keys the keys of the data fields. Must be an array of valid field keys.
   * @param props array containing the new values of the fields.
   */
  public abstract void setFields( int iRec, Molecule mol, String[] keys, MProp[] props);

  /**
   * Returns whether the field with the specified key in the selected record 
   * is editable.
   * @param iRec index of the molecule record
   * @param mol the molecule the data belong to
   * @param key key of the data field
   */
  public abstract boolean isEditable( int iRec, Molecule mol, String key);

  /**
   * Sets the specified molecule data fields associated with the specified document in
   * the specified record. An accessor may set the value of any specific
   * field multiple times for a particular document, in the case when the 
   * data has been changed by some of the format conversion modules.
   * @param iRec index of the molecule record
   * @param mol the molecule the data belong to
   * @param key key of the field
   * @param prop the new value of the field.
   */
  public final void setField( int iRec, Molecule mol, String key, MProp prop) {
    // Wraps the single key and value in one-element arrays so subclasses only implement the array
    // form.
    setFields( iRec, mol, new String[] {key}, new MProp[] {prop});
  }

  /**
   * Converts the specified molecule to a SMILES string.
   * @param prop reference to a molecule property
   * @return string representation of the molecule. Returns null if the conversion failed
   * for any reason.
   */
  protected String propToString( MProp prop) {
    try {
      // Only the first string of the converted set is kept.
      String[] smiset = MFileFormatUtil.convertToSmilingFormat( prop);
      return smiset[0];
    } catch ( Throwable ex) {
      return null;
    }
  }


}
