package com.dradavan.app.model;

import com.dradavan.app.helper.DafYomiCalendar;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Sparse store of values keyed by prefix and page number.
 * This is not thread-safe.
 */
public class IndexedValueStore {
    private final HashMap<String, Object[]> slots = new HashMap<>();
    public IndexedValueStore() {
    }

    public Object getValue(String prefix, int seq) {
        Object[] values = slots.get(prefix);
        if (values == null)
            return null;

        // Sequence numbers start at 2, so seq 2 maps to slot 0; a seq below 2 gives a negative
        // index and throws.
        int index = seq - 2;
        if (index >= values.length)
            return null;

        return values[index];
    }

    public boolean hasValue(String prefix, int seq) {
        return getValue(prefix, seq) != null;
    }

    public void addValue(String prefix, int seq, String value) {
        Object[] values = slots.get(prefix);
        if (values == null) {
            // The slot array is sized once per prefix from its page count, e.g. 64 pages gives 63
            // slots, for seq 2 through 64.
            int slotCount = DafYomiCalendar.getPageCount(prefix);
            slotCount = slotCount - 1; // Pages start at 2
            if (slotCount < 0)
                throw new IllegalArgumentException(prefix);

            values = new Object[slotCount];
            slots.put(prefix, values);
        }

        int index = seq - 2;
        if (index >= values.length)
            throw new IllegalArgumentException(prefix + "/" + seq);

        Object old = values[index];
        // A second value for a slot turns it into a String[] of all its values in the order they
        // were added, so a page with several lessons keeps each of them.
        if (old != null) {
            final String[] newValues;
            if (old instanceof String) {
                newValues = new String[] {(String) old, null};
            } else {
                final String[] old2 = (String[]) old;
                newValues = Arrays.copyOf(old2, old2.length + 1);
            }
            newValues[newValues.length - 1] = value;
            values[index] = newValues;
        } else
            values[index] = value;
    }

}
