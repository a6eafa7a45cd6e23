/*
 * Declares steps for an expanded abbreviation: adding atoms, a label, ordered attachments and
 * attached data.
 */
package beldetia.core.builders;

public interface ExpandedAbbreviationBuilder<A, B> {
    A addAtom(final A atom);

    void add();

    void setLabel(String label);

    LeavingGroupBuilder createAttachment(A atom, int order);

    AttachedDataBuilder<A> createAttachedDataBuilder();
}
