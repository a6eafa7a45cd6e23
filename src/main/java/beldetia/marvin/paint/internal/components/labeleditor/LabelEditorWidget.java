package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;

/**
 * This widget provides a graphical component where the user can edit the label of an atom.
 * It sizes and positions itself from the font settings and the location of the edited atom.
 * The accept and cancel buttons send ENTER and ESC key presses to the editor.
 */
public class LabelEditorWidget extends JComponent {
    private static final String ACCEPT_BUTTON_ICON = "/com/beldetia/icons/common/tick16.png";
    private static final String CANCEL_BUTTON_ICON = "/com/beldetia/icons/common/cross16.png";
    private static final int BUTTON_SIZE = 16;
    private static final int BUTTON_ICON_SIZE = 8;
    private static final long serialVersionUID = 851294671446369618L;
    /** When width is less than this constant, we increase its value */
    private static final int MIN_WIDGET_WIDTH = 38;
    /** The margin between the text and the edit box left and right sides */
    private static final int MARGIN_X = 5; 
    /** The margin between the text and the edit box top and bottom sides */
    private static final int MARGIN_Y = 3;
    final private JTextPane editor;
    private boolean locationIsValid = false;
    
    private LabelEditorContext context;
    private JButton cancel = new JButton();
    private JButton accept = new JButton();
    private LabelSaver saver = new LabelSaver();

    public LabelEditorWidget(LabelEditorContext context) {
        this.context=context;
        editor=new LabelEditorComponent(context);
        initLocation();

        decorateWidget();

        add(editor);
        add(cancel);
        add(accept);
        initButtonEvents();
    }

    private void initButtonEvents() {
        accept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Accept and cancel send ENTER and ESC with no modifiers, so they follow the same
                // path as the keys in LabelEditorComponent.
                editor.dispatchEvent(new KeyEvent(editor,
                        KeyEvent.KEY_PRESSED,
                        e.getWhen(),
                        0,
                        KeyEvent.VK_ENTER,
                        KeyEvent.CHAR_UNDEFINED,
                        0));
            }
        });
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editor.dispatchEvent(new KeyEvent(editor,
                        KeyEvent.KEY_PRESSED,
                        e.getWhen(),
                        0,
                        KeyEvent.VK_ESCAPE,
                        KeyEvent.CHAR_UNDEFINED,
                        0));
            }
        });
    }

    /**
     *  Computes the bounds of the widget, the editor and the buttons from the bounds of the label text
     */
    private synchronized void initLocation() {
        new SimpleTeXGraphics(context.getDocument(), context.getFontSettings(), editor.getText());
        Point location = context.getLocation();
        Rectangle textBounds = TeXGraphicsFactory
                .getTeXGraphics(new TeXGraphicsConfiguration(null, editor.getText(), context.getFontSettings(), LabelPosition.CENTER))
                .getBounds(location);
        
        // The width is at least MIN_WIDGET_WIDTH; text 20 wide gives max(20 + 15, 38) = 38.
        int widgetWidth = Math.max(textBounds.width + 3 * MARGIN_X, MIN_WIDGET_WIDTH);
        // The height adds room for one row of buttons under the text box; text 12 high gives 12 +
        // 9 + 16 = 37.
        int widgetHeight = textBounds.height + 3 * MARGIN_Y + BUTTON_SIZE;

        // The widget starts at the text bounds' top left corner, so the box grows right and down
        // from the label.
        Rectangle widgetBoundsWithButtons = new Rectangle(textBounds.x,
                textBounds.y, 
                widgetWidth, 
                widgetHeight);
        // The editor fills the top part; the buttons sit in the strip below it.
        editor.setBounds(0,
                0, 
                widgetWidth,
                textBounds.height + 3 * MARGIN_Y);
        setBounds(widgetBoundsWithButtons);
        // Cancel is placed 30 pixels from the right edge and accept in the last 16, leaving a 14
        // pixel gap between them.
        cancel.setBounds(widgetWidth - 30,
                textBounds.height + 3 * MARGIN_Y,
                BUTTON_SIZE,
                BUTTON_SIZE);
        accept.setBounds(widgetWidth - BUTTON_SIZE,
                textBounds.height + 3 * MARGIN_Y,
                BUTTON_SIZE, BUTTON_SIZE);

        // Cleared again by invalidate, so the next paint recomputes the layout.
        locationIsValid = true;
    }
    
    
    private void decorateWidget() {
        assert editor != null;
        // The gray line wraps the pane's own border instead of replacing it.
        editor.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), editor.getBorder()));
        // The margins match MARGIN_X and MARGIN_Y used in the size calculation.
        editor.setMargin(new Insets(MARGIN_Y,MARGIN_X,MARGIN_Y,MARGIN_X));
        ImageIcon acceptIcon=new ImageIcon(getClass().getResource(ACCEPT_BUTTON_ICON));
        ImageIcon cancelIcon=new ImageIcon(getClass().getResource(CANCEL_BUTTON_ICON));
        accept.setIcon(new ImageIcon(acceptIcon.getImage().getScaledInstance(BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
        cancel.setIcon(new ImageIcon(cancelIcon.getImage().getScaledInstance(BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // Layout and painting happen only after invalidation or before the first layout; otherwise
        // this method paints nothing.
        if(!isValid() || !locationIsValid){
            // Lay out the parts again after invalidation, unless the editor is empty
            if(!editor.getText().isEmpty()){
                initLocation();
            }

            super.paintComponent(g);
        }
    }
    
    public LabelEditorContext getContext() {
        return context;
    }
    
    JTextPane getEditor() {
        return editor;
    }
    
    /**
     * Delegates to LabelSaver with this widget's context; the result is whatever the saver
     * returns.
     */
    public boolean save(){
        return saver.save(context);
    }
    
    @Override
    public void invalidate() {
        super.invalidate();
        // Forces initLocation on the next paint so size follows the edited text.
        locationIsValid = false;
    }
}
