/*
 * Joins AbstractSketchCommand with RunnableSketchCommand and adds no members.
 */
package beldetia.marvin.sketch.command;

public abstract class DefaultRunnableSketchCommand extends AbstractSketchCommand implements RunnableSketchCommand {

}
