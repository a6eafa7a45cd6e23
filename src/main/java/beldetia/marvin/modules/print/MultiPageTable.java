/*
 * Base for printing a molecule file page by page. It keeps the file, the view panel and a document
 * storage holding a one-page window of records. shift is the first record of the current page,
 * maxrec the expected record count, and previousPage the last printed index (-1 before any).
 * Subclasses define the page size and the paging steps.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

abstract class MultiPageTable implements PrintProvider{
    
    protected ViewPanel viewPanel;
    protected File inputFile;
    
    protected MDocStorage docStorage;
    
    
    protected int rowPerPage;
    
    protected int shift = 0;
    
    protected int maxrec;
    
    protected int previousPage = -1;
    
    
    
    /**
     * molcount is unboxed, so it must not be null.
     */
    public MultiPageTable(ViewPanel viewPanel, File f, Integer molcount){
        this.viewPanel = viewPanel;
        inputFile = f;
        
        rowPerPage = viewPanel.getVisibleRows();
        maxrec = molcount;
    }
    
    
    
    
    /**
     * Opens the file as the storage's document source and sets a one-page window at shift. Because
     * it calls the abstract getMaxRecPerPage, any subclass state that method needs must be set
     * first. Exceptions are printed and not rethrown.
     */
    protected void initDocStorage(){
        try{
            FileInputStream fin = new FileInputStream(inputFile);
            MolImporter importer = new MolImporter(  fin  );
            
            docStorage = new MDocStorage();
            
            MDocSource docSource = importer;
            docStorage.setDocSource( docSource, shift, getMaxRecPerPage() );
            docStorage.setSize(getMaxRecPerPage());
            
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
    }
    
    
    
    public abstract int getMaxRecPerPage();
    
    public abstract void nextPage();
    
    public abstract void previousPage();
    
    public abstract boolean isFirstPage();
    
    @Override
    public abstract boolean hasMorePages();
    
    @Override
    public boolean isMultiPageSupported() {
        return true;
    }
    
    
    protected abstract void initTablePanel(int paperWidth, int paperHeight);
    
    
    @Override
    public abstract int print(Graphics g, PageFormat pageFormat, int pageIndex)throws PrinterException;
    
}// MultiPageTable
