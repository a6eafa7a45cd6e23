/*
 * Obtains a Graphics2D from a callback module and passes it this object's in-memory byte stream.
 * The first getGraphics2D call with a non-null module asks for "getGraphics" with the stream, size
 * and background colour, and caches the result. close hands that graphics back under "close". The
 * stream passed to the module is the one getOutputStream returns.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * Graphics export through a callback module.
 * Arguments of the "getGraphics" callback are : ByteArrayOutputStream, Dimension, Color
 */
public class ExportGraphics {
    private Graphics2D eg = null;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Dimension size;
    private Color bgColor;
    
    public ExportGraphics(Dimension size, Color bgcolor) {
        this.size = size;
        this.bgColor = bgcolor;
    }
    
    public ByteArrayOutputStream getOutputStream() {
        return out;
    }
    
    public Graphics2D getGraphics2D ( CallbackIface module ) {
        // Once a graphics is cached, later calls return it without contacting any module; a null
        // module with nothing cached yields null.
        if ( eg == null && module != null ) {
            Object[] args = new Object[] { out, size, bgColor };
            // Held as a plain Object so the whole array is passed as one value.
            Object arg = args;
            eg = (Graphics2D)module.callback("getGraphics", arg );
        }
        return eg;
    }
    
    /**
     * With no graphics cached yet, close first asks the module for one.
     */
    public void close ( CallbackIface module ) {
        if ( module != null )
            module.callback("close", getGraphics2D(module) );
    }
}
