/*
 * Prints a molecule file as a grid of cells, rowPerPage rows by cols columns per page. Each cell
 * shows a number header, a structure view and optional text for the name, generated name, SMILES
 * and selected property fields. The constructor opens the file into a one-page document storage
 * window and reads the first page once to cache the text values. The renderer sizes its text areas
 * from the longest of those cached strings. print builds the table panel on its first call and
 * afterwards moves the storage window one page per new page index, so pages must be requested in
 * order.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MPropHandlerUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class GridBagMPageTable extends MultiPageTable {
    
    /**
     * Text values of the first page's records, one slot per record. They are read only to find the
     * longest string, which sets the height of each text area in the renderer.
     */
    private String[] cachedMolNames = null;
    private String[] cachedGenNames = null;
    private String[] cachedSMILES = null;
    private String[] cachedSelectedFields = null;
    
    /**
     * Created in the constructor, while table and tablePanel are created on the first print call;
     * the renderer built there reads their sizes.
     */
    private PageTableModel tableModel = null;
    private JTable table;
    private JPanel tablePanel = null;
    /**
     * Number of columns per page, fixed from the view panel at construction.
     */
    private final int cols;
    
    public GridBagMPageTable(ViewPanel viewPanel, File f, Integer molcount){
        super(viewPanel, f, molcount);
        // cols must be set before initDocStorage, because the page size used there is rowPerPage *
        // cols.
        cols = viewPanel.getVisibleCols();
        tableModel = new PageTableModel();
        initDocStorage();
        initFields();
    }
    
    
    
    private static String getMolName(MDocument document){
        return document.getMainMoleculeGraph().getName();
    }
    
    
    /**
     * Returns null when the Structure to Name license is missing. On an export failure it walks
     * the cause chain and returns the message of the innermost cause, so the cell shows the error
     * text instead of a name.
     */
    private static String getGenName(MDocument document) {
        String exported = null;
        LicenseHandler licenseHandler = LicenseHandler.getInstance();
        if (licenseHandler.isLicensed("Structure to Name")) {
            Molecule molecule = document.getPrimaryMolecule();
            try {
                exported = MolExporter.exportToFormat(molecule.getDocument(), "name");
            } catch (IOException exception) {
                for (Throwable throwable = exception; throwable != null; throwable = throwable.getCause()) {
                    exported = throwable.getMessage();
                }
            }
        }
        return exported;
    }
    
    
    /**
     * Takes the first string of the conversion result. Any Throwable is caught and, as in
     * getGenName, the message of the innermost cause becomes the returned text.
     */
    private static String getSMILES(MDocument document){
        String smiles = null;
        try{
            String[] smilesFormat = MFileFormatUtil.convertToSmilingFormat(document.getPrimaryMolecule());
            smiles = smilesFormat[0];
        } catch (Throwable exception) {
            for (Throwable throwable = exception; throwable != null; throwable = throwable.getCause()) {
                smiles = throwable.getMessage();
            }
        }
        return smiles;
    }

    
    
    
    /**
     * Returns null when the molecule has no properties or no fields are selected; otherwise it
     * returns one "key: value" line for each selected field that has a value.
     */
    private static String getSelectedFields(MDocument doc, CellFiller cf){
        String fields = null;
        Molecule mainMoleculeGraph = (Molecule) doc.getMainMoleculeGraph();
        if (mainMoleculeGraph.getPropertyCount() > 0 && cf.getSelectedFields() != null) {
            fields = getFields(mainMoleculeGraph, cf.getSelectedFields());
        }
        return fields;
    }
    
    
    private static String getFields(Molecule mol, String[] incFields){
        StringBuilder stringBuilder = new StringBuilder();
        for (String incField : incFields) {
            appendField(mol, incField, stringBuilder);
        }
        // Drops the trailing newline; when nothing was appended the builder stays empty and an
        // empty string is returned.
        stringBuilder.setLength(stringBuilder.length() == 0 ? 0 : stringBuilder.length() - 1);
        return  stringBuilder.toString();
    }
    
    
    /**
     * Only MProp values (converted to text) and plain String values are used; any other property
     * type, or a missing key, adds nothing.
     */
    private static void appendField(Molecule mol, String key, StringBuilder sb) {
        Object property = mol.getPropertyObject(key);
        String value = property instanceof MProp ? new MPropHandlerUtil().convertToString((MProp) property, null) : property instanceof String ?
                (String) property : null;
        if (value != null) {
            value = value.trim();
            // Numeric text is normalised: "007" becomes "7" through Integer, while "1.50" becomes
            // "1.5" and "1e3" becomes "1000.0" through Double. Text that parses as neither is kept
            // in its trimmed form.
            try {
                try {
                    Integer inum = Integer.valueOf(value);
                    value = inum.toString();
                } catch (NumberFormatException ex) {
                    Double dnum = Double.valueOf(value);
                    value = dnum.toString();
                }
            } catch (NumberFormatException e) {
            }    
            // Values that are blank after trimming produce no line.
            if (!value.equals("")) {
                sb.append(key).append(": ").append(value).append("\n");
            }
        }
    }
    
    /**
     * A null array and null entries are ignored. When lengths are equal the earlier string wins,
     * and an array holding only nulls yields null.
     */
    private static String findLongestString(String[] ss){
        if(ss==null){return null;}
        String longest = null;
        for(String s : ss){
            if(s==null){continue;}
            if(longest==null){
                longest = s;
                continue;
            }
            if(longest.length() < s.length()){
                longest = s;
            }
        }
        return longest;
    }
    
    
    
    /**
     * Reads each record of the first page once and caches only the text kinds the cell filler
     * shows; generated names also need the license. A record that fails to load keeps null slots
     * and the loop continues.
     */
    private void initFields(){
        CellFiller cf =  viewPanel.getViewHandler().getCellFiller();
        
        boolean isMolNameShown = cf.isMolNameShown();
        boolean isGenNameShown = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name");
        boolean isSMILESShown = cf.isSMILESShown();
        boolean isSelectedFieldsShown = cf.getFieldsShown();
        
        boolean isAnyField = (isMolNameShown || isGenNameShown || isSMILESShown || isSelectedFieldsShown);
        
        // This local shadows the maxrec field: it is the page size, not the total record count.
        int maxrec = getMaxRecPerPage();
        
        cachedMolNames = new String[maxrec];
        cachedGenNames = new String[maxrec];
        cachedSMILES = new String[maxrec];
        cachedSelectedFields = new String[maxrec];
        
        if(isAnyField){
            for(int i=0;i<maxrec;i++){
                try {
                    MDocument doc = docStorage.getDoc(i, null, null);
                    if(isMolNameShown){
                        cachedMolNames[i] = getMolName(doc);
                    }
                    if(isGenNameShown){
                        cachedGenNames[i] = getGenName(doc);
                    }
                    if(isSMILESShown){
                        cachedSMILES[i] = getSMILES(doc);
                    }
                    if(isSelectedFieldsShown){
                        cachedSelectedFields[i] = getSelectedFields(doc, viewPanel.getViewHandler().getCellFiller());
                    }
                } catch (MDocStorage.RecordUnavailableException recordUnavailableException) {
                    recordUnavailableException.printStackTrace();
                } catch (MDocStorage.CancellationException cancellationException) {
                    cancellationException.printStackTrace();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            // After the reads, resets the storage window to start at record 0 with one page's
            // size.
            docStorage.setDocSource( docStorage.getDocSource(), 0, getMaxRecPerPage());
        }
            
    }
    
    
    @Override
    public int getMaxRecPerPage() {
        return rowPerPage * cols;
    }
    
    
    @Override
    public boolean isFirstPage() {
        return (shift==0);
    }
    
    
    @Override
    public void nextPage(){
        boolean visible = tablePanel.isVisible();
        if(visible){
            tablePanel.setVisible(false);
        }else{
            tablePanel.invalidate();
        }
        hasMorePages();
        shift += getMaxRecPerPage();
        
        
        // The cache holds two pages, and the window is moved to start at the new shift.
        docStorage.setCacheCapacity(getMaxRecPerPage()*2);
        docStorage.setDocSource(docStorage.getDocSource(),shift,getMaxRecPerPage());
        
        // A maxrec of -1 leaves the size alone. Otherwise, once shift passes the total, the
        // storage size becomes the overshoot, e.g. maxrec 10 and shift 12 give 2.
        if(maxrec!=-1 && shift > maxrec){
            docStorage.setSize(shift - maxrec);
        }
        
        hasMorePages();
        if(visible){
            tablePanel.setVisible(true);
        }else{
            tablePanel.validate();
        }
    }
    
    
    @Override
    public void previousPage(){
        // Mirror of nextPage, without the size adjustment or panel refresh; isFirstPage tells
        // whether shift is already 0.
        shift -= getMaxRecPerPage();
        
        docStorage.setCacheCapacity(getMaxRecPerPage()*2);
        docStorage.setDocSource(docStorage.getDocSource(),shift,getMaxRecPerPage());
    }
    
    
    @Override
    public boolean hasMorePages() {
        // Tells whether the page after previousPage starts before maxrec. With 12 records per page
        // and maxrec 20: before any print previousPage is -1 and 0 < 20 holds; after page 0, 12 <
        // 20 holds; after page 1, 24 < 20 fails.
        return (previousPage+1)*getMaxRecPerPage() < maxrec;
    }
    
    
    @Override
    protected void initTablePanel(int paperWidth, int paperHeight){
        tablePanel = new JPanel();
        table = new JTable(tableModel);
        
        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(table,BorderLayout.CENTER);
        
        // Integer division spreads the printable height over rowPerPage rows, e.g. 700 / 4 = 175
        // pixels; any remainder is left unused.
        int defaultRowHeight = paperHeight/rowPerPage;
        tablePanel.setPreferredSize(new Dimension(paperWidth, paperHeight));
        table.setRowHeight(defaultRowHeight);
        table.setGridColor(Color.black);
        table.setBorder(BorderFactory.createLineBorder(Color.WHITE));
        
        // The renderer is created only after the preferred size and row height are set, because
        // its layout reads getPreferredCellWidth and table.getRowHeight().
        MViewCellRenderer cellRenderer = new MViewCellRenderer();
        table.setDefaultRenderer(MDocument.class, cellRenderer);
        
        tablePanel.validate();
    }
    
    
    private void displayTablePanel(){
        // pack lays out the frame without showing it, which gives tablePanel real sizes before it
        // is printed off screen.
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(tablePanel);
        frame.pack();
    }
    
    
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)throws PrinterException{
        Graphics2D graphics = (Graphics2D) g;
        
        // hasMorePages is checked while previousPage still holds the last printed page, so it asks
        // whether the requested page has records.
        if(!hasMorePages()){
            return Printable.NO_SUCH_PAGE;
        }
        // A second call for the page just rendered returns NO_SUCH_PAGE instead of rendering that
        // page again.
        if(pageIndex==previousPage){
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;
        Dimension d = new Dimension();
        d.setSize(pageFormat.getImageableWidth(),pageFormat.getImageableHeight());
        // The first page builds and lays out the panel. Each later new index moves the storage
        // forward by exactly one page, so the content depends on the number of calls, not on the
        // value of pageIndex.
        if(tablePanel==null){// first call returns PAGE_EXISTS
            initTablePanel(d.width, d.height);
            displayTablePanel();
        }else{
            nextPage();
        }
        tablePanel.print(graphics);
        
        return Printable.PAGE_EXISTS;
    }
    
    
    private int getPreferredCellWidth(){
        // Subtracts one pixel for each of the cols+1 column boundaries before dividing, e.g. width
        // 500 and 3 columns give (500 - 4) / 3 = 165.
        int cols = tableModel.getColumnCount();
        return (int)(tablePanel.getPreferredSize().getWidth() - (cols+1))/cols;
    }
    
    
    /**
     * Exposes the current storage window as MDocument cells, so the custom renderer handles every
     * column.
     */
    class PageTableModel extends AbstractTableModel {
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return MDocument.class;
        }
        
        @Override
        public int getColumnCount() {
            return cols;
        }
        
        @Override
        public int getRowCount() {
            // Rows equal the stored document count, limited to the records left after shift when
            // maxrec is known, and never below 1. For example, 12 stored, maxrec 20 and shift 12
            // give 8.
            int rc = docStorage.getSize();
            if(maxrec!=-1){rc = Math.min(rc,maxrec-shift);}
            if(rc==0){rc = 1;}
            return rc;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            MDocument doc = null;
            try{
                // The index is relative to the window start; any failure while loading yields
                // null.
                int index = rowIndex*cols + columnIndex;
                doc = docStorage.getDoc(index,null,null);
            }catch(Exception e){}
            return doc;
        }
    }// PageTableModel
    
    
    /**
     * A single set of components is built once and refilled for each cell, so the returned panel
     * is valid only until the next call.
     */
    class MViewCellRenderer implements TableCellRenderer{
        
        private ViewPanel viewpanel = null;
        private JLabel jlabel = null;
        private JTextArea molNameComp = null;
        private JTextArea genNameComp = null;
        private JTextArea smilesComp  = null;
        private JTextArea fieldsComp  = null;
        private JPanel cellcomp = null;
        
        /**
         * Size used by the text areas and the # header.
         */
        private final float DEFAULTFONT_SIZE = 10;
        private final int TEXT_MARGIN_LEFT = 2;// margin: Right,Top,etc...,From border to text
        private final int TEXT_MARGIN_RIGHT = 1;
        
        
        MViewCellRenderer(){
            
            // The outer viewPanel supplies the settings; this new instance draws each cell's
            // structure.
            viewpanel = new ViewPanel(null, 2, null );
            viewpanel.init();
            
            initLayout();
        }
        
        
        
        /**
         * Starts from the persistent user settings and loads s as properties text on top, so keys
         * in s override. A read failure is printed and the merged settings are still applied.
         */
        private void setParams(String s){
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            Properties props = new Properties();
            props.putAll( viewpanel.getUserSettings().getPropertyMap("persistent") );
            try {
                props.load( bais );
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            viewpanel.setProperties( props );
        }// end of setParams method
        
        
        /**
         * Measures the height the longest value needs: the area is packed in a temporary frame,
         * its preferred size is stored as the minimum size, and the frame then lets go of it. Null
         * text yields null, so that line is left out.
         */
        private JTextArea createJTextArea(String longestString, float fontsize, Dimension maxSize, Color borderColor){
            if(longestString==null){return null;}
            JTextArea textArea = new JTextArea(longestString);
            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setBackground(Color.WHITE);
            textArea.setAlignmentX(JTextArea.CENTER_ALIGNMENT);// sorkozepre igazitas vizszintesen
            textArea.setAlignmentY(JTextArea.CENTER_ALIGNMENT);// fuggolegesen

            Border emptyborder = BorderFactory.createEmptyBorder(0, TEXT_MARGIN_LEFT, 0, TEXT_MARGIN_RIGHT);
            Border matteborder = BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor);
            Border border = BorderFactory.createCompoundBorder(  matteborder  , emptyborder  );
            textArea.setBorder(border);

            Font f = textArea.getFont();
            f = f.deriveFont(fontsize);// font size has to be 10.0f
            textArea.setFont(f);

            JFrame frame = new JFrame();

            frame.getContentPane().add(textArea);

            frame.setSize(maxSize);
            frame.pack();

            Dimension d = textArea.getPreferredSize();
            frame.invalidate();

            frame.getContentPane().remove(textArea);

            textArea.setMinimumSize(d);

            return textArea;
        }// createJTextArea
        
        
        /**
         * Builds the shared cell: an optional # header over the structure view, with text areas
         * stacked below. With a 175 pixel row and a 13 pixel label, the header takes 13, the view
         * keeps at least 39 (three label heights) and the text areas share the remaining 123.
         */
        private void initLayout(){
            
            CellFiller cf =  viewPanel.getViewHandler().getCellFiller();
            
            boolean isMolNameShown = cf.isMolNameShown();
            boolean isGenNameShown = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name");
            boolean isSMILESShown = cf.isSMILESShown();
            boolean isSelectedFieldsShown = cf.getFieldsShown();
            
            int cellWidth = getPreferredCellWidth();
            Dimension cellSize = new Dimension(cellWidth, table.getRowHeight());
            
            jlabel = new JLabel("#",JLabel.CENTER);
            // label fontjanak a beallitasa
            
            Font f = jlabel.getFont();
            f = f.deriveFont(DEFAULTFONT_SIZE);
            jlabel.setFont(f);
            
            int headerHeight = jlabel.getPreferredSize().height;
            
            // A page holding a single record gets no header.
            if(getMaxRecPerPage()==1){headerHeight = 0;}
            
            int viewMinHeight = jlabel.getPreferredSize().height*3;// multiplier for the minimum height of ViewPanel
            
            viewpanel.setBackground(table.getBackground());
            viewpanel.setMolbg(table.getBackground());
            
            Dimension viewMinSize = new Dimension(cellWidth, viewMinHeight);
            int restHeight = cellSize.height;
            
            restHeight -= (headerHeight);
            
            JPanel buttomPane = new JPanel();
            
            buttomPane.setLayout(new GridBagLayout());
            
            GridBagConstraints bgbc = new GridBagConstraints();
            bgbc.fill = GridBagConstraints.HORIZONTAL;// oriznatalis kihasznalja a tersteletet cellen belul
            bgbc.weightx = 1.0;
            bgbc.weighty = 0.0;// hany reszre legyen osztva(elosztva) a terulet
            
            bgbc.gridx = 0;
            bgbc.gridy = GridBagConstraints.RELATIVE;
            double textHeight = 0.0;
            
            
            // addComp subtracts each added area's height from this shared budget, so later text
            // kinds get only what earlier ones leave.
            Dimension textMaxSize = new Dimension(cellWidth, restHeight - viewMinSize.height);
            
            Color borderColor = jlabel.getBackground();
            if(isMolNameShown){
                molNameComp = createJTextArea(findLongestString(cachedMolNames), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if( addComp(buttomPane, bgbc, molNameComp, textMaxSize )   ){
                    textHeight += (molNameComp.getMinimumSize()).getHeight();
                }
            }
            if(isGenNameShown){
                genNameComp = createJTextArea(findLongestString(cachedGenNames), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if( addComp(buttomPane, bgbc, genNameComp, textMaxSize )   ){
                    textHeight += (genNameComp.getMinimumSize()).getHeight();
                }
            }
            if(isSMILESShown){
                smilesComp = createJTextArea(findLongestString(cachedSMILES), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if( addComp(buttomPane, bgbc, smilesComp, textMaxSize )   ){
                    textHeight += (smilesComp.getMinimumSize()).getHeight();
                }
            }
            String[] fields = cf.getSelectedFields();
            if(isSelectedFieldsShown && fields!=null && fields.length>0){
                String lest = findLongestString(cachedSelectedFields);
                fieldsComp = createJTextArea(lest, DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if( addComp(buttomPane, bgbc, fieldsComp, textMaxSize )   ){
                    textHeight += (fieldsComp.getMinimumSize()).getHeight();
                }
            }
            
            
            
            cellcomp = new JPanel();
            
            cellcomp.setLayout(new BorderLayout());
            if(headerHeight>0){
                JPanel topPane = createGridBagRenderedPane(jlabel, viewpanel);//tartalmaz GridBagLayout panel
                cellcomp.add(topPane, BorderLayout.NORTH);
            }else{
                cellcomp.add(viewpanel, BorderLayout.NORTH);
            }
            if(textHeight>0.0){
                cellcomp.add(buttomPane, BorderLayout.CENTER);
                // The view takes the cell height left after the header and text, e.g. 175 - 13 -
                // 48 = 114 when the text uses 48.
                viewMinSize.height = cellSize.height - headerHeight - (int)textHeight;
                viewpanel.setMinimumSize(viewMinSize);
                viewpanel.setPreferredSize(viewMinSize);
            }else{
                viewMinSize.height = cellSize.height - headerHeight;
                viewpanel.setPreferredSize(viewMinSize);
            }
            
        }// end of initLayout
        
        
        
        private boolean addComp(JPanel panel, GridBagConstraints gbc, JTextArea textArea, Dimension maxSize){
            if(textArea==null){return false;}
            Dimension d = textArea.getMinimumSize();
            double h = maxSize.getHeight() - d.height;// pozitiv ha befer
            
            if(h<0.0){
                FontMetrics fm = textArea.getFontMetrics(textArea.getFont());
                int fh = fm.getAscent()+fm.getDescent();
                
                while( maxSize.getHeight() < d.height ){
                    d.height-=fh;
                }
                
                if(d.height<=fh){//kiesett
                    return false;
                }
                
                textArea.setMinimumSize(d);
            }
            
            panel.add(textArea, gbc);
            maxSize.height -= textArea.getMinimumSize().height;
            
            return true;
        }// end of addComp method
        

        
        
        /**
         * The label row has weight 1.0 and fills horizontally; the view row has weight 0.5 and
         * fills both ways.
         */
        private JPanel createGridBagRenderedPane(JLabel label, ViewPanel panel ){
            JPanel scrollableTablePane = new JPanel();
            scrollableTablePane.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;// hany reszre legyen osztva a terulet
            gbc.gridx = 0;
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.anchor = GridBagConstraints.CENTER;
            
            scrollableTablePane.add(label, gbc  );
            
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 0.5;
            gbc.anchor = GridBagConstraints.CENTER;
            
            scrollableTablePane.add(panel, gbc );// viewpanel
            
            gbc.weighty = 0.3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            
            return scrollableTablePane;
        }// end of createGridBagRenderedPane method   
        
        

        /**
         * Layout sizing uses the cached first page, but these values are computed for each
         * rendered record. $index is 1-based, a missing molecule name becomes a space, and an
         * unknown key gives null.
         */
        private String getKeyValue(int index, MDocument document, String key) {
            String s = null;
            if ("$index".equals(key)) {
                s = Integer.toString(index+1);
            } else if ("$molname".equals(key)) {
                s = document.getMainMoleculeGraph().getName();
                if (s == null) {
                    s = " ";
                }
            } else if ("$genname".equals(key)) {
                s = getGenName(document);
            } else if ("$smiles".equals(key)) {
                s = getSMILES(document);
            } else if ("$fields".equals(key)) {
                s = getSelectedFields(document, viewPanel.getViewHandler().getCellFiller());
            }
            return s;
        }

        
        
        /**
         * index is the absolute record number across pages. Updates for text kinds that were not
         * laid out do nothing.
         */
        private void fillCell(int index, MDocument document){
            Molecule m = (Molecule)document.getMainMoleculeGraph();
            
            viewpanel.setM(0, m);
            
            String label = getKeyValue(index, document, "$index");
            jlabel.setText(label);
            
            updateTextComp(molNameComp, getKeyValue(index, document, "$molname"));
            updateTextComp(genNameComp, getKeyValue(index, document, "$genname"));
            updateTextComp(smilesComp,  getKeyValue(index, document, "$smiles"));
            updateTextComp(fieldsComp,  getKeyValue(index, document, "$fields"));
            
        }
        
        
        /**
         * Pins the preferred size to the height measured at layout, so new text does not change
         * the cell layout.
         */
        private void updateTextComp(JTextArea comp, String txt){
            if(comp==null){return;}
            
            Dimension d = comp.getMinimumSize();
            comp.setText(null);
            comp.setText(txt);
            comp.invalidate();
            comp.setPreferredSize( d );
            comp.validate();
        }
        
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object doc, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
            
            // Null cells get no component.
            if(doc==null){        
                return null;
            }
            int rh = table.getRowHeight(rowIndex);
            
            int cellwidth = table.getWidth()/cols;

            
            cellcomp.setPreferredSize(new Dimension(cellwidth, rh));
                   
            MDocument document = (MDocument)doc;
            
            // Absolute record index, e.g. shift 12, 3 columns, row 1, column 2 gives 17, shown as
            // 18.
            int index = shift + rowIndex*cols+columnIndex;
            
            fillCell(index,document);
            
            return cellcomp;
        }
        
    }// MViewCellRenderer
    
    
}// GridBagMPageTable
