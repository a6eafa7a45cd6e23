package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.List;

/**
 * <code>StoredRecord</code> class is used internally to store molecules so that they don't need to be reloaded 
 * upon access.
 */


class StoredRecord {
    
    // access queue position of the record
    private int accessQueueIndex = 0;
    // records with fixed content
    private boolean fixed = false;
    
    // actual base data of the record
    private MDocument mainDocument;
    private MDocument[] fieldDocuments;
    private String[] fieldDocumentKeys;
    
    // pre-calculated base data
    private MolPainter[] moleculePainters;
    private DPoint3[] moleculeCenters;
    
    // copies of base data
    private int[][] selectedAtoms;
    private int[][] atomSetSeqs;
    private List<List<List<Integer>>> bondSetSeqs;
    private String[] labLabels;
    private String[] txtStrings;
    private boolean[] txtEnabled;
  

  
  /**
   * Starts not fixed with access queue index 0; field data and copies are set later through the
   * setters.
   */
  public StoredRecord(MDocument doc) {
        
    // initialize with main molecule (field data is set separately)
    mainDocument = doc;
    fieldDocuments = null;
    fieldDocumentKeys = null;
    moleculeCenters = null;
    
    selectedAtoms = null;
    atomSetSeqs = null;
    bondSetSeqs = null;
  }

  
  /**
   * Test if there is no data stored in this object.
   * 
   * @return <code>true</code> if no data could be found
   */
  public boolean isEmpty() {
    // Only the listed fields are checked; the label and text arrays do not count toward emptiness.
    return (accessQueueIndex == 0
            && !fixed
            && mainDocument == null
            && fieldDocuments == null
            && fieldDocumentKeys == null
            && moleculePainters == null
            && moleculeCenters == null
            && selectedAtoms == null
            && atomSetSeqs == null
            && bondSetSeqs == null);
  }

  
  /**
   * Drops the document data and the index but keeps fixed and the selection, set, label and text
   * copies, so a fixed record is still not empty afterwards.
   */
  public void clearDoc() {
    mainDocument = null;
    fieldDocuments = null;
    fieldDocumentKeys = null;
    moleculePainters = null;
    moleculeCenters = null;
    accessQueueIndex = 0;
  }

  
  /**
   * Get the access queue index of this record.
   *
   * @return  the index, or <code>0</code> if it has not been set
   */
  public int getAccessQueueIndex() {
    return accessQueueIndex;
  }


  /**
   * Set the access queue index of this record.
   *
   * @param  i access queue index
   */
  public void setAccessQueueIndex(int i) {
    // 0 is the unset value that isEmpty and clearDoc rely on.
    accessQueueIndex = i;
  }
  
  
  public boolean isFixed() {
    return fixed;
  }


  // invoke only after data was copied from doc 
  public void setFixed() {
    // No method clears fixed again.
    fixed = true;
  }


  public MDocument getMainDocument() {
    return mainDocument;
  }


  public void setMainDocument(MDocument doc) {
    // Setters and getters keep the array or document reference itself; no copy is made.
    mainDocument = doc;
  }


  public MDocument[] getFieldDocuments() {
    return fieldDocuments;
  }


  public void setFieldDocuments(MDocument[] docs) {
    fieldDocuments = docs;
  }


  public String[] getFieldDocumentKeys() {
    return fieldDocumentKeys;
  }


  public void setFieldDocumentKeys(String[] keys) {
    fieldDocumentKeys = keys;
  }


  public MolPainter[] getMolPainters() {
    return moleculePainters;
  }


  public void setMolPainters(MolPainter[] painters) {
    moleculePainters = painters;
  }


  public DPoint3[] getMolCenters() {
    return moleculeCenters;
  }


  public void setMolCenters(DPoint3[] centers) {
    moleculeCenters = centers;
  }


  public int[][] getSelectedAtoms() {
    return selectedAtoms;
  }


  public void setSelectedAtoms(int[][] atoms) {
    selectedAtoms = atoms;
  }


  public int[][] getAtomSetSeqs() {
    return atomSetSeqs;
  }


  public void setAtomSetSeqs(int[][] seqs) {
    atomSetSeqs = seqs;
  }


  public List<List<List<Integer>>> getBondSetSeqs() {
    return bondSetSeqs;
  }


  public void setBondSetSeqs(List<List<List<Integer>>> seqs) {
    bondSetSeqs = seqs;
  }

  
  public String[] getLabels() {
      return labLabels;
  }


  public void setLabels(String[] l) {
      labLabels = l;
  }

  
  public String[] getTxtStrings() {
      return txtStrings;
  }


  public void setTxtStrings(String[] t) {
      txtStrings = t;
  }

  
  public boolean[] getTxtEnabled() {
      return txtEnabled;
  }

  
  public void setTxtEnabled(boolean[] t) {
      txtEnabled = t;
  }
}
