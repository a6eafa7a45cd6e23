package beldetia.marvin.common.swing;

import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards AWT drag and drop callbacks to a DnDHandler. The DRAG and DROP bits in the flags decide
 * which side is set up.
 */
public class DnD implements Serializable, DragGestureListener,
        DragSourceListener, DropTargetListener {

    private static final long serialVersionUID = -5098079184957405432L;

    private static final Logger LOG = LoggerFactory.getLogger(DnD.class);

    /**
     * Constant
     */
    public static final int DRAG = 1;
    /**
     * Constant
     */
    public static final int DROP = 2;

    private Component theComponent = null;
    private HourglassHandler theHourglass = null;
    private MolPanel theMolPanel = null;
    private int dndFlags = 0;
    private String dragOptString = null;
    private int debugLevel = 0;
    /**
     * The handler is serialized with this DnD, so a round trip needs a serializable handler. The
     * transient drag source is not serialized; readObject rebuilds it and the drop target from
     * dndFlags.
     */
    private DnDHandler dndModule = null;
    private transient DragSource dragSource;

    /**
     * Constructor
     *
     * @param modul DnD may work with a special module that does not implement
     *               any swing interfaces or extensions that allows the physical
     *               layer to be changed without chenging Drag and Drop logic
     */
    public DnD(DnDHandler modul,
            Component component,
            HourglassHandler hourglass,
            MolPanel molPanel,
            int flags,
            String dragOpt,
            int debug) {
        // setDnD runs before initDrag and initDrop, so the handler knows its DnD before any event
        // can arrive. modul must be non-null.
        dndModule = modul;
        dndModule.setDnD(this);
        theComponent = component;
        theHourglass = hourglass;
        theMolPanel = molPanel;
        dndFlags = flags;
        // DRAG and DROP are bit flags; 3 enables both.
        if ((flags & DRAG) != 0) {
            this.dragOptString = dragOpt;
            this.initDrag();
        }
        if ((flags & DROP) != 0) {
            this.initDrop();
        }
        this.debugLevel = debug;
    }

    /**
     * Reads the component
     *
     * @return component
     */
    public Component getComponent() {
        return theComponent;
    }

    /**
     * Reads the hourglass
     *
     * @return hourglass
     */
    public HourglassHandler getHourglass() {
        return theHourglass;
    }

    /**
     * Reads the molPanel
     *
     * @return molPanel
     */
    public MolPanel getMolPanel() {
        return theMolPanel;
    }

    /**
     * Reads the dragSource
     *
     * @return dragSource
     */
    public DragSource getDragSource() {
        return dragSource;
    }

    /**
     * Reads the debugLevel
     *
     * @return debugLevel
     */
    public int getDebug() {
        return debugLevel;
    }

    /**
     * Sets the debugLevel
     *
     */
    public void setDebug(int debug) {
        this.debugLevel = debug;
    }

    /**
     * Handles the DragGestureEvent. Calls dndModule.
     *
     * @param e DragGestureEvent
     *
     * @see beldetia.marvin.common.swing.DnDHandler
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        dndModule.dragGestureRecognized(e);
        LOG.trace("source");
    }

    /**
     * - is to be implemented
     *
     * @param e DragSourceDragEvent
     */
    public void dragEnter(DragSourceDragEvent e) {
        LOG.trace("source");
    }

    /**
     * Responds DropTargetDragEvent. Calls acceptDrag.
     *
     * @param e DropTargetDragEvent
     */
    public void dragEnter(DropTargetDragEvent e) {
        LOG.trace("target");
        // Every drag entering the target is accepted as copy or move; the handler's dragOver and
        // drop see it afterwards.
        e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * - is to be implemented
     *
     * @param e DragSourceDragEvent
     */
    public void dragOver(DragSourceDragEvent e) {
        LOG.trace("source");
    }

    /**
     * Calls dndModule.dragOver(e).
     *
     * @param e DropTargetDragEvent
     *
     * @see beldetia.marvin.common.swing.DnDHandler
     */
    public void dragOver(DropTargetDragEvent e) {
        dndModule.dragOver(e);
        LOG.trace("target");
    }

    /**
     * - is to be implemented
     *
     * @param e DragSourceEvent
     */
    public void dragExit(DragSourceEvent e) {
        LOG.trace("source");
    }

    /**
     * - is to be implemented
     *
     * @param e DropTargetEvent
     */
    public void dragExit(DropTargetEvent e) {
        LOG.trace("target");
    }

    /**
     * - is called after finishing the drop
     *
     * @param e DragSourceDropEvent
     */
    public void dragDropEnd(DragSourceDropEvent e) {
        // CalculationPromoter is notified before the handler.
        CalculationPromoter.dragDropEnd();
        dndModule.dragDropEnd(e);
    }

    /**
     * Calls dndModule.drop(e)
     *
     * @param e DropTargetDropEvent
     *
     * @see beldetia.marvin.common.swing.DnDHandler
     */
    public void drop(DropTargetDropEvent e) {
        dndModule.drop(e);
    }

    /**
     * - is to be implemented
     *
     * @param e DragSourceDragEvent
     */
    public void dropActionChanged(DragSourceDragEvent e) {
        LOG.trace("source");
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        LOG.trace("target");
    }

    /**
     * Parses dragOpt by first removing all whitespace, then splitting on '|'. For example,
     * "ACTION_COPY | ACTION_MOVE" gives COPY|MOVE. Unknown tokens are ignored, and an empty string
     * leaves actions at 0. StringTokenizer throws on null, so dragOpt must be set whenever DRAG
     * is.
     */
    private void initDrag() {
        CalculationPromoter.initDrag();
        int actions = 0;
        StringTokenizer st =
                new StringTokenizer(this.dragOptString, " \t\n\r");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            sb.append(st.nextToken());
        }
        st = new StringTokenizer(sb.toString(), "|");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ("ACTION_COPY".equals(token)) {
                actions |= DnDConstants.ACTION_COPY;
            } else if ("ACTION_MOVE".equals(token)) {
                actions |= DnDConstants.ACTION_MOVE;
            }
        }
        // Each instance gets its own DragSource, recognizing gestures on theComponent with this as
        // listener.
        this.dragSource = new DragSource();
        this.dragSource.createDefaultDragGestureRecognizer(
                this.theComponent, actions, this);
    }

    private void initDrop() {
        DropTarget dropTarget = new DropTarget(this.theComponent, this);
        this.theComponent.setDropTarget(dropTarget);
    }

    /**
     * After default deserialization, drag and drop are set up again from the saved flags.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        if ((this.dndFlags & DRAG) != 0) {
            this.initDrag();
        }
        if ((this.dndFlags & DROP) != 0) {
            this.initDrop();
        }
    }

}
