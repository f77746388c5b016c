package com.nortebex.jdbc.common.utilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A map from strings (in this case, column names) to integers (in this case,
 * column indices).  Backed by sorted arrays, so map construction is
 * O(n*log(n)), and each look-up is O(log(n)).
 */
public final class NameToIndexMap {

    /** Names of fields in the map. Always sorted. */
    private final String[] m_names;
    
    /** Value corresponding to each name */
    private final int[] m_indices;
   
    /**
     * Constructs a new map by copying entries from the given SortedMap.
     * 
     * @param
     *          source SortedMap to copy in from
     */
    private NameToIndexMap(SortedMap<String, Integer> source) {
        // Entries are copied in the TreeMap's iteration order, so m_names ends up sorted by
        // CASE_INSENSITIVE_ORDER. getIndex relies on this because it binary-searches with the same
        // comparator.
        m_names = new String[source.size()];
        m_indices = new int[source.size()];
        
        int i = 0;
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            m_names[i] = entry.getKey();
            m_indices[i] = entry.getValue();
            i++;
        }
    }

    /**
     * Keys are compared case-insensitively and null names are skipped. If two names differ only in
     * case, the first column keeps its index. For example, ["id", "ID", "name"] gives id=1 and
     * name=3.
     */
    private static <T> SortedMap<String, Integer> listToMap(List<? extends T> meta,
                                                            NameGetter<T> getter) {
        TreeMap<String, Integer> res =
            new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0 ; i < meta.size() ; i++) {
            String key = getter.getName(meta.get(i));
            if (key != null) {
                if (!res.containsKey(key)) {
                    // we use 1-based indexing, so adjust accordingly
                    res.put(key, i + 1);
                }
            }
        }
        return res;
    }
    
    /**
     * Generics 'accessor' for name fields.  Should be anonymously implemented
     * whenever NameToIndexMap is constructed.
     *
     * @param <T> type of object to get names from.
     */
    public static interface NameGetter<T> {
        /**
         * Given a T, returns its name.
         *
         * @param t source to get name from.
         * @return name of source t.
         */
        public String getName(T t);
    }

    public <T> NameToIndexMap(List<? extends T> meta, NameGetter<T> getter) {
        this(listToMap(meta, getter));
    }
    
    /**
     * Returns the index for the field name, where 1 corresponds with the
     * left-most field and N corresponds with the right-most field.
     * 
     * @param fieldName
     *          the name of the field whose index is to be returned
     * @return the index in the row for the field name, or 0 if not found
     */
    public int getIndex(String fieldName) {
        int ix = Arrays.binarySearch(m_names, fieldName, 
                String.CASE_INSENSITIVE_ORDER);
        // binarySearch returns a negative insertion point when the name is absent. 0 can mean "not
        // found" because stored indices start at 1.
        return ix < 0 ? 0 : m_indices[ix];
    }
    
}
