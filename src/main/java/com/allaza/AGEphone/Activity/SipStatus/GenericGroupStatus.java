package com.allaza.AGEphone.Activity.SipStatus;

import android.util.SparseIntArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Keeps the group array and an id-to-index map that must be rebuilt together, as updateStatus and
 * reset do. idToDataMapping is transient, so readObject rebuilds it after deserialization.
 */
abstract public class GenericGroupStatus<Group extends SipGroup> implements Serializable {
    // don't forget to update LOG_TAG when extending class

    private static final long serialVersionUID = 3288231939707024727L;

    // abstract method: force subtype to create appropriate empty array (prevention of unsafe cast)
    abstract Group[] createEmptyDataArray();

    /**
     * The number of parsed entries
     */
    protected int count = 0;
    /**
     * The parsed entries
     */
    protected Group[] data = null;
    /**
     * The reverse mapping from the id to the data entry
     */
    protected transient SparseIntArray idToDataMapping = new SparseIntArray();

    /**
     * createEmptyDataArray runs here before subclass fields are initialized, so overrides must not
     * depend on subclass state. A non-empty result is rejected.
     */
    protected GenericGroupStatus() {
        data = createEmptyDataArray();
        if (data.length != 0) throw new RuntimeException();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        idToDataMapping = new SparseIntArray();
        for (int i = 0; i < count; ++i) {
            idToDataMapping.put(data[i].getId(), i);
        }
    }

    protected void reset() {
        count = 0;
        data = createEmptyDataArray();
        idToDataMapping.clear();
    }

    /**
     * Keeps the given array by reference. When ids repeat, the later index wins in the mapping.
     */
    protected void updateStatus(Group[] data) {
        this.count = data.length;
        this.data = data;

        // rebuild the reverse mapping index
        idToDataMapping.clear();
        for (int i = 0; i < this.count; ++i) {
            idToDataMapping.put(data[i].getId(), i);
        }
    }

    /**
     * Find the entry with the given id via the reverse mapping
     *
     * @param id
     * @return data entry with given id, or null if not found
     */
    public Group getData(int id) {
        Group result = null;

        // -1 marks an id without mapped entry
        int index = idToDataMapping.get(id, -1);
        if (index >= 0) {
            try {
                result = (data[index]);
            } catch (IndexOutOfBoundsException e) {
                // should never happen in a consistent reverse mapping
                result = null;
            }
        }

        return result;
    }

    /**
     * Get the whole array of data entries
     *
     * @return the data entries
     */
    public Group[] getData() {
        return data;
    }
}
