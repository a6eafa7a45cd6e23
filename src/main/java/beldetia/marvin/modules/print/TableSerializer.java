/*
 * Writes the molecules in a ViewPanel's document storage to a temporary MRV file for printing. The
 * constructor records the visible grid size and the R-group setting and creates the file.
 * saveViewPanelInBackground writes the exporter header and schedules a SaveThread on the view
 * handler's scheduler. SaveThread appends each molecule, then the footer, then fires the
 * fileSaveEnd property change. Each write appends, so the file content follows the call order, and
 * molcount counts the molecules written.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class TableSerializer {
	
	
	/**
	 * Fired with old value null and new value this serializer.
	 */
	public static final String TABLESERIALIZE_END_PROPNAME = "fileSaveEnd";
	
	
	/**
	 * Remains null if the temporary file could not be created.
	 */
	private File file = null;
	
	private int rows,cols;

    private int molcount = 0;
    
    private boolean enableRgrps = false;
	
	private ViewPanel viewPanel;

    private PropertyChangeSupport changeListener = null;

	
	public TableSerializer(ViewPanel vptable) {
		
		viewPanel = vptable;
		
		// Snapshot of the grid size at construction, for callers through getRows and getCols.
		rows = viewPanel.getVisibleRows();
		cols = viewPanel.getVisibleCols();

        enableRgrps = viewPanel.isEnableRgroups();
        
		File f = null;
		try {
			f = File.createTempFile("print", ".mrv");
			f.deleteOnExit();
			file = f;
        } catch (IOException ioex) {
			System.err.println("Cannot create temporary file.");
		}
		
	}
	
	
	/**
	 * Writes nothing and returns false for a null document or a null primary molecule. When
	 * R-groups are disabled, only the root structure of a non-empty R-group molecule is exported.
	 */
	private boolean saveMol(MDocument d, MolExportModule cv) throws IOException {
		
 
  		Molecule mol = d != null ? d.getPrimaryMolecule() : null;

        if (mol != null && !(mol.isEmpty()) && !enableRgrps && mol instanceof RgMoleculeGraphIface) {

            mol = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();

        }
    
		if (mol != null) {
            
			String molstr = (String) cv.convert(mol);
            
			append2File(molstr);
			molcount++;
			return true;
		}

		return false;
	}
	
	
	/**
	 * close yields the exporter footer; a write failure is reported on the event dispatch thread.
	 */
	private void endSave(MolExportModule cv, final String format) {
       
        try {

			String footer = (String) cv.close();

			append2File(footer);
			
        } catch (final IOException ex) {
            
			EventQueue.invokeLater(new Runnable() {

				public void run() {
                    
					displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                    
				}

			});

        }

    }


    private void displayError(String msg, Throwable ex) {
		viewPanel.getErrorDisplay().error(msg, ex);
	}

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is registered
     * for all properties.
     * 
     * @param listener the PropertyChangeListener to be added
     */
    public void addListener(PropertyChangeListener listener) {
        // Listener support is created lazily on first registration.
        if (changeListener == null) {
            changeListener = new PropertyChangeSupport(this);
        }
        changeListener.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * @param listener the PropertyChangeListener to be removed
     */
    public void removeListener(PropertyChangeListener listener) {
        if (changeListener != null) {
            changeListener.removePropertyChangeListener(listener);	
        }
    }

    private void notifyAboutTableSerializeEnd(){
        if (changeListener != null) {
            // Old value null and new value non-null always differ, so the event is always fired.
            changeListener.firePropertyChange(TABLESERIALIZE_END_PROPNAME, null, this);
        }
    }


    /**
     * Errors while loading the module or writing the header are shown at once. The finally ends
     * the hourglass as soon as scheduling returns; SaveThread starts its own hourglass and ends it
     * in end().
     */
    public void saveViewPanelInBackground() {

        String format = "mrv";
        
        try {
            MolExportModule cv = MFileFormatUtil.createExportModule(format);

            if (cv == null) {
                throw new Exception("Cannot load export module for '" + format + "'");
            }
            
            String header = (String) cv.open(format);

            append2File(header);
            
			ViewHandler vhandler = viewPanel.getViewHandler();
			SequentialScheduler scheduler = vhandler.getScheduler();
                    
			Runnable r = new SaveThread(cv, format, scheduler);
                    
			scheduler.invokeLater(r, 0, "printAll");
            
        } catch (SecurityException sex) {
			
            viewPanel.getErrorDisplay().firewallError(sex, null);

        } catch (Throwable ex) {
            
			displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                
        } finally {
            
			viewPanel.endHourglass();
            
		}
        
    }

    
    /**
     * Opens the file in append mode and closes it on each call; the string is encoded with the
     * platform default charset.
     */
    private void append2File(String s) throws IOException {
    	
		FileOutputStream fout = new FileOutputStream(file,true);
		
		fout.write(s.getBytes());
		fout.close();
		 
	}
	
	
	public File getFile() {
		return file;
	}

	public int getRows() {
		return rows;
	}
	
	public int getCols() {
		return cols;
	}
	
	public int getMolCount() {
		return molcount;
	}
	
	
    /**
     * Resumable writer: startpos is the first record not yet written. If the storage grew during a
     * run, e.g. from 40 to 55 records, the thread reschedules itself and the next run writes
     * records 40 to 54. The hourglass is begun only on the first run.
     */
    private class SaveThread implements Runnable {

        private final MolExportModule cv;

        private final String format;

        private final SequentialScheduler scheduler;

        private int startpos = 0;
        
        private boolean isStartedHourglass = false;
        

        private SaveThread(MolExportModule cv, String format, SequentialScheduler scheduler) {
            this.cv = cv;
            this.format = format;
            this.scheduler = scheduler;
        }

        /**
         * The finally ends the hourglass and notifies listeners even when the footer write fails.
         */
        private void end() {
            try {
                endSave(cv, format);
            } finally {
                viewPanel.endHourglass();
                notifyAboutTableSerializeEnd();
            }
        }

        public void run() {
            MDocStorage ds = viewPanel.getViewHandler().getStorage();
            int n = ds.getSize();
            if (!isStartedHourglass) {
                viewPanel.beginHourglass();
                isStartedHourglass = true;
            }
            try {
                for (int x = startpos; x < n;) {
                    MDocument d = ds.getMainDoc(x++);
                    saveMol(d, cv);
                }
                startpos = n;
            } catch (final IOException ex) {
                end();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException ex) {
                end();
                return;
            }
            // more records arrived meanwhile: continue from where this run stopped
            if (ds.getSize() == n) {
                end();
            } else {
                String name = "printSaveAll(" + n + "-";
                scheduler.invokeLater(this, n, name);
            }
        }
    }

	
}
