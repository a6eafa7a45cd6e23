/*
 * Abstract fusion step that gives an order number and resolves its atoms against a parent Str.
 */
package beldetia.naming.n2s.lexer.data;

public abstract class SingleFusion {

    public abstract int getOrder();

    public abstract void resolveAtoms(Str parent);
}
