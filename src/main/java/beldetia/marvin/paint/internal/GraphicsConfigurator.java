package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * The GraphicsConfigurator class sets up the environment for graphics drawing.
 */
public class GraphicsConfigurator {

    /**
     * Never drawn on directly; each context gets its own copy, made by create().
     */
    private Graphics2D graphics;

    /**
     * Each graphics instance created by this factory is a copy of the wrapped original graphics.
     * @param graphics the graphics to be wrapped
     */
    public GraphicsConfigurator(Graphics2D graphics) {
        this.graphics = graphics;
    }

    /**
     * Creates a graphics instance for the argument context.
     *
     * @param context the context of rendering
     * @return the created graphics instance
     */
    public Graphics2D createGraphics(GraphicsContext context) {
        // Working on a copy keeps context settings such as stroke or colour off the wrapped
        // graphics and off other contexts.
        Graphics2D contextual = (Graphics2D)graphics.create();
        context.setup(contextual);
        return contextual;
    }
}
