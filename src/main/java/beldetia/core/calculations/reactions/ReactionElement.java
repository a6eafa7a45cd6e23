package beldetia.core.calculations.reactions;

class ReactionElement {

    private ReactionElementType type;

    /**
     * Contains the reactant, agent, arrow or plus sign object of the given {@link ReactionElementType}
     */
    private Object element;

    public ReactionElement(ReactionElementType type, Object element) {
        this.type = type;
        this.element = element;
    }

    public ReactionElementType getType() {
        return type;
    }

    public void setType(ReactionElementType type) {
        this.type = type;
    }

    public Object getElement() {
        return element;
    }

    public void setElement(Object element) {
        this.element = element;
    }
}
