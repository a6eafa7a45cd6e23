/*
 * Joins AbstractSketchCommand with CallableSketchCommand and adds no members.
 */
package beldetia.marvin.sketch.command;

public abstract class DefaultCallableSketchCommand extends AbstractSketchCommand implements CallableSketchCommand {

}
