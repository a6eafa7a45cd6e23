/*
 * Splits one table model into side-by-side JTable parts. Each part shows a contiguous range of the
 * main model's columns through a SplittedTableModel that adds the part's start column to every
 * column index. Each part sits in its own scroll pane inside one panel, and listeners keep row
 * heights and vertical scroll positions the same across all parts. Only the last part gets a
 * vertical scrollbar and a painted horizontal one. Column-based queries and model events are
 * routed by turning a global column into a part index and a local column. Widening a column in a
 * part before the last shrinks the last scroll pane by the same amount.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SplittedTable
{
    /**
     * Reports sizes built from the scroll panes: the sum of their widths and the largest of their
     * heights.
     */
    private JPanel mainPanel = new MyPanel();

    /**
     * the data is available from this model
     */
    private TableModel mainTableModel;

    /**
     * The index of the first column of the next part. splitColumns.length + 1 ==
     * noOfParts.
     */
    private int[] splitColumns;

    /**
     * One table per part; the last one is the part that scrolls and that the top and bottom row
     * methods use.
     */
    private ResizableTable[] tables; // no of parts
    private JScrollPane[] scrollPanes; // no of parts

    /**
     * With splitcols {2, 5} and a 10-column model, the parts cover columns 0-1, 2-4 and 5-9. Each
     * part model's column count is its end minus its start, so the values have to be ascending and
     * within the model's column count.
     */
    public SplittedTable(TableModel mainmodel, int[] splitcols)
    {
   	mainTableModel = mainmodel;
   	splitColumns = new int[splitcols.length];
   	// The array is copied, so later changes to the caller's array do not move the split points.
   	System.arraycopy(splitcols, 0, splitColumns, 0, splitcols.length);
   	// n split points give n+1 parts; an empty array gives a single part that shows every column.
   	tables = new ResizableTable[splitcols.length + 1];
   	scrollPanes = new JScrollPane[splitcols.length + 1];
   	for (int i = 0; i < tables.length; ++i)
   	{
   	    TableModel model = new SplittedTableModel(i);
   	    tables[i] = new ResizableTable(model);
   	    // MyScrollPane's constructor wraps tables[i], so the table has to be created on the line
   	    // above first.
   	    scrollPanes[i] = new MyScrollPane(i);
   	    // The pane is placed at the summed width of the panes before it.
   	    scrollPanes[i].setLocation(new Point(getTableX(i), 0));

   	    // The anonymous listeners below need a final copy of the loop index.
   	    final int finali = i;

   	    // listener, to show scroll panes of the following parts at the right location

   	    tables[i].addComponentListener(new ComponentAdapter()
   	    {
   		// Once part i changes size, every later pane moves to its new cumulative x position.
   		public void componentResized(ComponentEvent ev)
   		{
   		    for (int j = finali+1; j < tables.length; ++j)
   		    {
   			scrollPanes[j].setLocation(new Point(getTableX(j), 0));
   		    }
   		}
   	    });

   	    tables[i].addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev)
		{
		    String name = ev.getPropertyName();
		    // The other parts fire their own rowHeight event when set, but they set the same value
		    // back. A property change whose old and new values are equal is not delivered, so the
		    // spread stops after one round.
		    if (name.equals("rowHeight"))
		    {
		    	int v = (Integer)ev.getNewValue();
			for (int j = 0; j < tables.length; ++j)
                        {
			    if (j != finali)
			    {
				tables[j].setRowHeight(v);
			    }
                        }
		    }
		}
	    });

   	    // Width listeners go only on parts before the last, because the last part takes up their
   	    // changes.
   	    handleResizeByDraggingInFixedPart(i);
   	}

	// With exactly two parts, the first sits WEST at its preferred width and the last fills
	// CENTER.
	if (tables.length == 2)
   	{
   	    addTablesWithBorderLayout();
   	}
   	else
   	{
   	    addTablesWithGridBagLayout();
   	}
    }

    /**
     * Adds the tables with a BorderLayout, that is used only if there are two
     * tables.
     */
    private void addTablesWithBorderLayout()
    {
	mainPanel.setLayout(new BorderLayout());
	mainPanel.add(scrollPanes[0], BorderLayout.WEST);
	mainPanel.add(scrollPanes[1], BorderLayout.CENTER);
    }

    /**
     * Adds the tables with a GridBagLayout, that is used if the number of
     * tables is not two.
     */
    private void addTablesWithGridBagLayout()
    {
	GridBagLayout gbl = new GridBagLayout();
	mainPanel.setLayout(gbl);
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weighty = 1;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.fill = GridBagConstraints.BOTH;
	for (int i = 0; i < tables.length; ++i)
	{
    	    // Extra width is shared out by column count. Parts with 2 and 6 columns get a quarter
    	    // and three quarters of it.
    	    gbc.weightx = tables[i].getColumnCount();
    	    
    	    // setConstraints stores a copy, so the same gbc can be changed for the next part.
    	    gbl.setConstraints(mainPanel.add(scrollPanes[i]), gbc);
    	    
    	    ++gbc.gridx;
	}
    }

    /**
     * If a column in a fixed part, that is, in any part except the last
     * one, is resized, then the width of the last part gets smaller by
     * the amount of the width that the resized column increased, and the
     * current part gets wider by the same amount, and all scrollpanes
     * corresponding to parts p+1..last are repainted.
     * @param i index of fixed part that is to be set so its resize
     * modes be handled
     */
    private void handleResizeByDraggingInFixedPart(int i)
    {
        if (i == tables.length - 1)
        {
            return;
        }
        TableColumnModel tcm = tables[i].getColumnModel();
        // A listener goes only on the columns in the column model at this moment.
        for (int j = 0; j < tcm.getColumnCount(); ++j)
        {
            final TableColumn tc = tcm.getColumn(j);
            tc.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev)
		{
		    String name = ev.getPropertyName();
		    if (name.equals("width"))
		    {
		    	int newv = (Integer)ev.getNewValue();
			int oldv = (Integer)ev.getOldValue();
			// If a column grows from 80 to 100, dw is 20: pane i widens by 20 and the last pane
			// narrows by 20.
			int dw = newv - oldv;
			int lasti = tables.length - 1;
			JScrollPane lastscr = scrollPanes[lasti];
			// the width of the last scrollpane should be
			// decreased by dw w.r.t. its current value:
			Dimension szl = lastscr.getSize();
			// the size of scrollPanes[i] should be increased by dw:
			Dimension szi = scrollPanes[i].getSize();
			szi.width += dw;
			szl.width -= dw;
			lastscr.setSize(szl);
			scrollPanes[i].setSize(szi);
			
                        // If widening pushes the last pane below its minimum width, the column is
                        // set back to oldv. That fires a second width event with -dw, which
                        // restores both pane sizes and does the repaint.
                        if (newv > oldv)
                        {
                            if (szl.width < lastscr.getMinimumSize().width) // last part became narrower than its minimum width
                            {
                                tc.setWidth(oldv);
                                return;
                            }                          
                        }
                        
			for (int k = i + 1; k < tables.length; ++k)
			{
			    scrollPanes[k].repaint();
			}
		    }
  		}
  	    });
	}
    }

    /**
     * @return index of table in splitted table, or -1 if not found
     */
    public int getPartIndex(JTable t)
    {
        // Compares by identity, so only the part objects themselves match.
        for (int i = 0; i < tables.length; ++i)
        {
            if (tables[i] == t)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     *  @return index of table part that contains column number <code>col</code>
     */
    public int getPartIndex(int col)
    {
	// Finds the first split point greater than col. With {2, 5}, column 4 gives part 1, while 5
	// and 7 give part 2.
	for (int i = 0; i < splitColumns.length; ++i)
	{
	    if (col < splitColumns[i])
	    {
	    	return i;
	    }
	}
	return splitColumns.length;
    }

    public int getStartColumn(int i)
    {
	// Part i starts at the split point before it; part 0 starts at column 0.
	return (i != 0)? splitColumns[i-1] : 0;
    }

    public JComponent getJComponent()
    {
   	return mainPanel;
    }

    public ResizableTable getLastTable()
    {
   	return tables[tables.length - 1];
    }

    public int getTableX(int i)
    {
	// Sums the widths of the panes before part i. With widths 100 and 150, getTableX(2) is 250.
	int x = 0;
	for (int j = 0; j < i; ++j)
   	{
	    x += scrollPanes[j].getWidth();
	}
	return x;
    }

    public int getLastTableX()
    {
    	return getTableX(tables.length - 1);
    }

    public int getPartCount()
    {
	return tables.length;
    }
    
    public ResizableTable getPart(int i)
    {
	return tables[i];
    }

    TableColumn getColumn(int col)
    {
	int i = getPartIndex(col);
	// Subtracts the part's start column to turn the global column into the part's local index.
	return tables[i].getColumnModel().getColumn(col - getStartColumn(i));
    }

    /**
     * @param ev should be fired by the "global" model
     */
    void fireTableChanged(TableModelEvent ev)
    {
	// The casts depend on each part's model still being the SplittedTableModel set in the
	// constructor.
	int first = ev.getFirstRow();
	int last = ev.getLastRow();
	int col = ev.getColumn();
	int type = ev.getType();
	// A change to all columns goes to every part with the same row range and type.
	if (col == TableModelEvent.ALL_COLUMNS)
	{
	   for (int i = 0; i < tables.length; ++i)
	   {
                AbstractTableModel m = (AbstractTableModel)tables[i].getModel();
                TableModelEvent ev2 = new TableModelEvent(m, first, last, col, type);
                m.fireTableChanged(ev2);
	   }
	}
	else
	{
	    int i = getPartIndex(col);
	    AbstractTableModel m = (AbstractTableModel)tables[i].getModel();
	    int col0 = getStartColumn(i);
	    // With splits {2, 5}, global column 6 falls in part 2, which starts at 5, so the event
	    // carries local column 1.
	    TableModelEvent ev2 = new TableModelEvent(m, first, last, col - col0, type);
	    m.fireTableChanged(ev2);
	}
    }

    public int getRowCount()
    {
	return mainTableModel.getRowCount();
    }

    public int getColumnCount()
    {
	return mainTableModel.getColumnCount();
    }

    public int getRowHeight()
    {
	// Part 0 is enough to ask, because the rowHeight listeners keep every part at the same height.
	return tables[0].getRowHeight();
    }

    public void setRowHeight(int h)
    {
        for (int i = 0; i < tables.length; ++i)
        {
            tables[i].setRowHeight(h);
        }
    }

    public int getPreferredHorizontalScrollUnitIncrement()
    {
	// Only the last part scrolls horizontally, so its increment is used.
	return getLastTable().getPreferredHorizontalScrollUnitIncrement();
    }

    public void setAutoResizeMode(int mode)
    {
        for (int i = 0; i < tables.length; ++i)
        {
            tables[i].setAutoResizeMode(mode);
        }
    }

    public void setRowSelectionAllowed(boolean allowed)
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    tables[i].setRowSelectionAllowed(allowed);
	}
    }

    public void setColumnSelectionAllowed(boolean allowed)
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    tables[i].setColumnSelectionAllowed(allowed);
	}
    }

    public void setAutoCreateColumnsFromModel(boolean autoCreate)
    {
        for (int i = 0; i < tables.length; ++i)
        {
            tables[i].setAutoCreateColumnsFromModel(autoCreate);
        }
    }

    public void addMouseListener(MouseListener l)
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    tables[i].addMouseListener(l);
	}
    }

    public boolean isEditing()
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    if (tables[i].isEditing())
	    {
	    	return true;
	    }
	}
	return false;
    }

    public int getEditingRow()
    {
	// JTable gives -1 when it is not editing, so the first non-negative row belongs to the part
	// being edited.
	for (int i = 0; i < tables.length; ++i)
	{
	    int row = tables[i].getEditingRow();
	    if (row >= 0)
	    {
	    	return row;
	    }
	}
	return -1;
    }

    public int getEditingColumn()
    {
	int col = 0;
	// Adds up the column counts of earlier parts to turn a local column into a global one. For
	// parts of 2 and 3 columns, editing local column 1 in the third part gives 2+3+1 = 6.
	for (int i = 0; i < tables.length; ++i)
	{
	    int k = tables[i].getEditingColumn();
	    if (k >= 0)
	    {
	    	return col + k;
	    }
	    col += tables[i].getColumnCount();
	}
	return -1;
    }

    public TableCellEditor getCellEditor()
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    TableCellEditor tce = tables[i].getCellEditor();
	    if (tce != null)
	    {
	    	return tce;
	    }
	}
	return null;
    }

    public void setDefaultColumnWidth(int w)
    {
        for (int i = 0; i < tables.length; ++i)
        {
            tables[i].setDefaultColumnWidth(w);
        }
    }

    public Rectangle getCellRect(int row, int col, boolean includeSpacing)
    {
	int i = getPartIndex(col);
	return tables[i].getCellRect(row, col - getStartColumn(i), includeSpacing);
    }

    public void setJScrollPane(JScrollPane p)
    {
	// Replaces the last part's scroll pane and keeps its place in whichever layout the constructor
	// chose.
	int i = scrollPanes.length - 1;
   	LayoutManager lm = mainPanel.getLayout();
   	if (lm instanceof GridBagLayout)
   	{
   	    GridBagLayout gbl = (GridBagLayout)lm;
   	    // The constraints are read before remove, because removing a component from a
   	    // GridBagLayout drops its stored constraints.
   	    GridBagConstraints gbc = gbl.getConstraints(scrollPanes[i]);

   	    mainPanel.remove(scrollPanes[i]);
   	    scrollPanes[i] = p;
   	    gbl.setConstraints(mainPanel.add(p), gbc);
   	}
   	else
   	{
   	    mainPanel.remove(scrollPanes[i]);
   	    scrollPanes[i] = p;
   	    mainPanel.add(p, BorderLayout.CENTER);
   	}

   	getLastTable().setJScrollPane(p);

	// Gives the new pane the same scrollbar policies and the vertical scroll listener as the
	// built-in panes.
	initJScrollPane(i, p);
    }

    public void setDefaultColumnWidth(int col, int w)
    {
	int i = getPartIndex(col);
	int j = col - getStartColumn(i);
	tables[i].setDefaultColumnWidth(j, w);
    }

    public int getPreferredColumnWidth(int col)
    {
	int i = getPartIndex(col);
	return tables[i].getDefaultColumnWidth(col - getStartColumn(i));
    }

    public void setColumnFlags(int col, int f)
    {
	int i = getPartIndex(col);
	tables[i].setColumnFlags(col - getStartColumn(i), f);
    }

    void cancelEditing()
    {
	for (int i = 0; i < tables.length; ++i)
	{
	    tables[i].cancelEditing();
	}
    }

    /**
     * Top and bottom rows come from the last part, which owns the visible vertical scrollbar.
     */
    int getTopRow()
    {
	return getLastTable().getTopRow();
    }

    void setTopRow(int row)
    {
	getLastTable().setTopRow(row);
    }

    int getBottomRow()
    {
	return getLastTable().getBottomRow();
    }

    void setBottomRow(int row)
    {
	getLastTable().setBottomRow(row);
    }


    // -----------------------------------------------------------
    // ------------------------ INNER CLASSES --------------------
    // -----------------------------------------------------------

    /**
     *  Used by SplittedTable
     */
    private class MyPanel extends JPanel
    {
       	/**
       	 * Adds the panes' preferred widths and takes the tallest preferred height; the minimum and
       	 * maximum methods below work the same way.
       	 */
       	public Dimension getPreferredSize()
       	{
       	    Dimension d = new Dimension();
       	    d.width = 0;
       	    d.height = 0;
       	    for (int i = 0; i < tables.length; ++i)
       	    {
       	    	Dimension di = scrollPanes[i].getPreferredSize();
       	   	if (di.height > d.height)
       	   	{
       	   	   d.height = di.height;
       	   	}
       	   	d.width += di.width;
       	    }
       	    return d;
       	}

       	public Dimension getMinimumSize()
       	{
       	    Dimension d = new Dimension();
       	    d.width = 0;
       	    d.height = 0;
       	    for (int i = 0; i < tables.length; ++i)
       	    {
       	    	Dimension di = scrollPanes[i].getMinimumSize();
       	   	if (di.height > d.height)
       	   	{
       	   	   d.height = di.height;
       	   	}
       	   	d.width += di.width;
       	    }
       	    return d;
       	}

       	public Dimension getMaximumSize()
       	{
       	    Dimension d = new Dimension();
       	    d.width = 0;
       	    d.height = 0;
       	    for (int i = 0; i < tables.length; ++i)
       	    {
       	    	Dimension di = scrollPanes[i].getMaximumSize();
       	   	if (di.height > d.height)
       	   	{
       	   	   d.height = di.height;
       	   	}
       	   	d.width += di.width;
       	    }
       	    return d;
       	}

       	/**
       	 * Width and height come from the scroll panes rather than from the panel's own bounds.
       	 */
       	public int getWidth()
       	{
       	    int w = 0;
       	    for (int i = 0; i < tables.length; ++i)
       	    {
       		w += scrollPanes[i].getWidth();
   	    }
   	    return w;
       	}

       	public int getHeight()
       	{
       	    int h = 0;
       	    for (int i = 0; i < tables.length; ++i)
       	    {
       	    	int hh = scrollPanes[i].getHeight();
       	    	if (hh > h)
       	   	{
       	   	    h = hh;
       	   	}
       	    }
       	    return h;
       	}

    } // class MyPanel

    /**
     *  Used by SplittedTable
     */
    private class SplittedTableModel extends AbstractTableModel
    {
	/**
	 * Index of the part this model belongs to.
	 */
	private int id;

	/**
	 * id is the part index, and it picks this model's column range out of splitColumns.
	 */
	public SplittedTableModel(int id)
	{
	    this.id = id;
	}

	public int getColumnCount()
	{
	    // With splits {2, 5}, part 1 has 5 - 2 = 3 columns.
	    return getEndColumnInMainTable() - getStartColumn(id);
	}

	public int getRowCount()
	{
	    return mainTableModel.getRowCount();
	}

	public String getColumnName(int col)
	{
	    int start = getStartColumn(id);
	    return mainTableModel.getColumnName(start + col);
	}

	public Class<?> getColumnClass(int col)
	{
	    int start = getStartColumn(id);
	    return mainTableModel.getColumnClass(start + col);
	}

	/**
	 * Each access adds the part's start column and passes through to the main model, so edits
	 * reach the shared data.
	 */
	public Object getValueAt(int row, int col)
	{
	    int start = getStartColumn(id);
	    return mainTableModel.getValueAt(row, start + col);
	}

	public void setValueAt(Object o, int row, int col)
	{
	    int start = getStartColumn(id);
	    mainTableModel.setValueAt(o, row, start + col);
	}

	public boolean isCellEditable(int row, int col)
	{
	    int start = getStartColumn(id);
	    return mainTableModel.isCellEditable(row, start + col);
	}

	private int getEndColumnInMainTable()
	{
	    // The last part runs up to the main model's current column count, so any columns past the
	    // last split show there.
	    return (id != splitColumns.length)? splitColumns[id]
	    		                      : mainTableModel.getColumnCount();
	}

    } // class SplittedTableModel

    /**
     * Used by SplittedTable
     */
    private class MyScrollPane extends JScrollPane
    {
       	private int index; // index of table this scrollpane belongs to

       	MyScrollPane(int i)
       	{
       	    // super(tables[i]) makes that table the viewport view, so tables[i] must already
       	    // exist.
       	    super(tables[i]);
       	    index = i;
       	    initJScrollPane(i, this);
       	}

       	public Dimension getPreferredSize()
       	{
       	    // A part before the last asks for its table's full preferred size plus insets, so all
       	    // its columns show without scrolling.
       	    if (index != tables.length - 1)
       	    {
       	   	Dimension size = tables[index].getPreferredSize();
       	   	Insets insets = getInsets();
       	   	size.width += insets.left + insets.right;
       	   	size.height += insets.top + insets.bottom;
       	   	return size;
       	    }
       	    else
       	    {
       		return super.getPreferredSize();
       	    }
       	}

       	public JScrollBar createVerticalScrollBar()
       	{
       	    JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL)
       	    {
       		public int getUnitIncrement(int dir)
       		{
       		    // getRowHeight here is SplittedTable's, so one unit scrolls exactly one row.
       		    return getRowHeight();
       		}

       		public int getBlockIncrement(int dir)
       		{
       		    int h = getSize().height;
       		    int rh = getRowHeight();
       		    // A row counts as visible when at least three quarters of it shows. With rh 16, a
       		    // height of 100 gives (100+4)/16 = 6 rows, or 96 pixels, and 108 gives 7 rows.
       		    int visibleRows = (h + rh/4)/rh;
       		    return visibleRows*rh;
       		}
   	    };
       	    return bar;
        }

    } // class MyScrollPane

    private void initJScrollPane(int i, JScrollPane p)
    {
	final int _i = i;
	boolean last = i == tables.length-1;
	// Only the last part shows a vertical scrollbar; the others follow it through the adjustment
	// listener below.
	p.setVerticalScrollBarPolicy(last? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED :
						JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	// With several parts every pane always reserves a horizontal bar strip, so all viewports have
	// the same height and the rows stay lined up.
	p.setHorizontalScrollBarPolicy(tables.length == 1? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED :
							   JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	if (!last)
	{
	    // Parts before the last get a bar that paints nothing and only takes up the strip's
	    // height.
	    JScrollBar dummy = new JScrollBar(JScrollBar.HORIZONTAL)
	    {
		public void paint(Graphics g)
		{
		}
	    };
	    p.setHorizontalScrollBar(dummy);
	}

	// listener is needed for all parts of table, because scrollpane
	// of last part can also be set by setJScrollPane method:
	JScrollBar vbar = p.getVerticalScrollBar();
	// Copies each vertical scroll value to every other part. Setting a value they already hold
	// does not fire again, so the echo stops.
	vbar.addAdjustmentListener(new AdjustmentListener()
	{
	    public void adjustmentValueChanged(AdjustmentEvent ev)
	    {
	    	int v = ev.getValue();
	    	for (int j = 0; j < tables.length; ++j)
	    	{
	    	    if (j != _i)
	    	    {
	    	    	JScrollBar b = scrollPanes[j].getVerticalScrollBar();
	    	   	b.setValue(v);
	    	    }
	    	}
	    }
	});
    }
    
    JScrollPane createLastScrollPane()
    {
	// Builds a new pane around the current last table, with the same settings as the one the
	// constructor made.
	return new MyScrollPane(tables.length - 1);
    }

} // SplittedTable
