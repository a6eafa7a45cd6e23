/*
 * Single no-argument factory method producing new Sequence instances for callers.
 */
package beldetia.core.structure;

public interface SequenceFactory<M, R>
{
    Sequence<M, R> createSequence();
}
