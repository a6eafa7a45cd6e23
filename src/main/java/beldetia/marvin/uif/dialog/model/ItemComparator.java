/*
 * Orders items by display name with a collator at primary strength for the default locale, so
 * differences in case and accents are ignored. Names that Utils.equals treats as equal give 0, and
 * a null name sorts before a non-null one.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.Utils;

import java.text.Collator;
import java.util.Comparator;

class ItemComparator implements Comparator<Item> {

    private Collator collator;

    public ItemComparator() {
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
    }

    public int compare(Item o1, Item o2) {
        String name0 = o1.getDisplayProperties().getDisplayName();
        String name1 = o2.getDisplayProperties().getDisplayName();
        if (Utils.equals(name0, name1)) {
            return 0;
        }
        if (name0 == null && name1 != null) {
            return -1;
        }
        if (name0 != null && name1 == null) {
            return 1;
        }
        return collator.compare(name0, name1);
    }

}
