/*
 * A rich-text pane for typing an atom label: it edits the context's shared document and keeps the
 * label toolbar in step with the caret and focus. Keyboard shortcuts reuse the toolbar buttons'
 * actions, and Escape and plain Enter hand control back to the sketch tool. After each key release
 * it asks its parent container to lay itself out and repaint, so the surrounding widget can resize
 * to the new text.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.sketch.tool.LabelEditorSM;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class LabelEditorComponent extends JTextPane implements KeyListener{

    private static final long serialVersionUID = -532085137453371973L;
    /**
     * Stays false until the deferred first-paint setup has run.
     */
    private boolean initialized=false;
    private LabelEditorContext context;

    LabelEditorComponent(LabelEditorContext context){
        this.context=context;
        setDocument(context.getDocument());
        addKeyListener(this);
        initToolbar();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(!initialized){
            // Deferred so that moving the caret, setting up the toolbar and taking focus happen
            // after the current paint has finished.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setCaretPosition(0);
                    context.getToolbar().initAtPos(getStyledDocument(),0);
                    requestFocus();
                    initialized=true;
                }});
        }
    }

    private void initToolbar() {
        // Shortcuts go through the input and action maps, so they fire the same actions as the
        // toolbar buttons.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "bold_action");
        getActionMap().put("bold_action", context.getToolbar().getBoldButton().getAction());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), "italic_action");
        getActionMap().put("italic_action", context.getToolbar().getItalicButton().getAction());
        getActionMap().put("superscript", context.getToolbar().getSuperscriptButton().getAction());

        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), "subscript");
        getActionMap().put("subscript", context.getToolbar().getSubscriptButton().getAction());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), "superscript");
        getActionMap().put("superscript", context.getToolbar().getSuperscriptButton().getAction());

        addCaretListener(context.getToolbar());
        addFocusListener(context.getToolbar());
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
       // Escape resets the tool, gives focus to the canvas and passes the same event on, so the
       // canvas's own key handling also sees it.
       if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
            context.getPanel().getTool().reset();
            context.getCanvas().requestFocus();
            context.getCanvas().dispatchEvent(e);
        }else if(e.getKeyCode() == KeyEvent.VK_ENTER){
            // Only an unmodified Enter asks the tool to release, and that tool must be a
            // LabelEditorSM.
            if(!e.isAltDown() && !e.isControlDown() && !e.isShiftDown()){
                ((LabelEditorSM)context.getPanel().getTool()).tryRelease();
            }
            // Consuming the event here stops Swing from running the pane's key binding, so Enter
            // never inserts a line break.
            e.consume();
        } else if(e.getKeyCode() == KeyEvent.VK_B && e.isControlDown()){
            context.getToolbar().getBoldButton().setSelected(!context.getToolbar().getBoldButton().isSelected());
       } else if(e.getKeyCode() == KeyEvent.VK_I && e.isControlDown()){
           context.getToolbar().getItalicButton().setSelected(!context.getToolbar().getItalicButton().isSelected());
       }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // The parent is the LabelEditorWidget, whose invalidate marks its layout stale so that its
        // next paint recomputes its bounds.
        getParent().invalidate();
        getParent().revalidate();
        getParent().repaint();
    }
}
