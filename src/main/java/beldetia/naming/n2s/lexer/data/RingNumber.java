/*
 * Ring locant number with up to two optional superscript numbers, where -1 means absent. It prints
 * as "value^(first,second)" and converts to a SimpleLocant that keeps only the first superscript.
 */
package beldetia.naming.n2s.lexer.data;

import java.util.Objects;

public class RingNumber extends Locant {
    private int first = -1;
    private int second = -1;

    public RingNumber(int value) {
        this(value, -1, -1);
    }

    public RingNumber(int value, int first) {
        this(value, first, -1);
    }

    public RingNumber(int value, int first, int second) {
        this.value = value;
        this.first = first;
        this.second = second;
    }

    /**
     * Returns 0 instead of -1 when unset. hasFirst needs a value above 0, but toString prints any
     * value from 0 up, so RingNumber(3, 0) prints "3^(0)" and still reports no first number.
     */
    public int getFirst() {
        return Math.max(first, 0);
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public boolean hasFirst() {
        return first > 0;
    }

    public int getSecond() {
        return Math.max(second, 0);
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public boolean hasSecond() {
        return second > 0;
    }

    @Override
    public SimpleLocant asSimpleLocant() {
        // The second number is dropped here, so RingNumber(3, 5, 2) becomes 3 with superscript 5.
        if (hasFirst()) {
            return SimpleLocant.withSuperscript(value, first);
        } else {
            return super.asSimpleLocant();
        }
    }

    @Override
    public String toString() {
        String val = Integer.toString(value);
        if (first > -1) {
            val += "^("+Integer.toString(first);
            if (second > -1) {
                val += ","+Integer.toString(second);
            }
            val += ")";
        }
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RingNumber)) {
            return false;
        }
        RingNumber oo = (RingNumber) o;
        // Both superscripts take part in equality, unset -1 values included, matching hashCode.
        return super.equals(o) && first == oo.first && second == oo.second;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), first, second);
    }

}
