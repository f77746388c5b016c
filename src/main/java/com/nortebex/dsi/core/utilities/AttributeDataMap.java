package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Container for non-standard (statement- or connection-independent) attributes.
 */
public class AttributeDataMap {
    private Map<Integer, Variant> m_map;

    public AttributeDataMap() {
        // Single operations are synchronized, but iterating the key set, entry set or enumeration
        // must be done while holding m_map's lock, or concurrent puts can throw
        // ConcurrentModificationException.
        m_map = Collections.synchronizedMap(new HashMap<Integer, Variant>());
    }

    /**
     * Gets the Keys Enumeration
     * @return Key Enumeration
     */

    public Enumeration<Integer> getKeysEnum(){
        // The enumeration wraps a live iterator over the keys, so changes to the map while it is
        // being walked can make it fail.
        return Collections.enumeration(m_map.keySet());
    }

    /**
     * Returns the map entry set
     * @return set entry set
     */
    public Set<Map.Entry<Integer,Variant>> getEntrySet(){
        // Returns the live entry set, not a copy; removing entries or calling setValue through it
        // changes this map.
        return m_map.entrySet();
    }

    /**
     * Returns the keys iterator
     * @return iterator Key which is the attribute id
     */
    public Iterator<Integer> getKeysIterator(){
        return m_map.keySet().iterator();
    }

    /**
     * Returns the property with the attribute id specified
     * @param attrID Attribute Id
     * @return Variant Value of the Key
     */
    public Variant getProperty(int attrID){
        return m_map.get(attrID);
    }

    /**
     *  Verifies if the Map has an attribute id
     * @param attrID Attribute Id
     * @return boolean true if the attribute id is a key in the map object
     */
    public boolean isProperty(int attrID){
        return (m_map.containsKey(attrID));
    }

    /**
     * Put all the data into the map
     * @param fromData data which we need to copy
     */
    public void putAll(AttributeDataMap fromData) {
        // Entries from fromData overwrite existing ones with the same id; the Variant objects are
        // shared between both maps, not copied.
        m_map.putAll(fromData.m_map);
    }

    /**
     * Sets the property with the attribute id to the value mentioned in the variant.
     * Here the variant is constructed first and then added to the attribute.
     * @param attrID Attribute Id
     * @param dataType DataType of the value
     * @param value Obj
     * @throws IncorrectTypeException
     * @throws NumericOverflowException
     */
    public void setProperty(int attrID, int dataType, Object value) throws IncorrectTypeException, NumericOverflowException {
        // The Variant is built before the map is touched, so if the constructor throws, any
        // existing value for attrID is kept.
        Variant res = new Variant(dataType,value);
        m_map.put(attrID, res);
    }

    /**
     * Sets the property with the attribute id to the value mentioned in the variant.
     * @param attrID Attribute Id
     * @param variant Value of the Variant
     */
    public void setProperty(int attrID, Variant variant) {
        m_map.put(attrID, variant);
    }

    /**
     *  Check if the Map is empty or not
     * @return True if the Map is empty
     */
    public boolean isEmpty() {
        return m_map.isEmpty();
    }

    /**
     *  Clears the Map
     */
    public void clear() {
        m_map.clear();
    }

    /**
     * Check whether Map contains the Key
     * @param attrID Key
     * @return True if the Map contains Key else false.
     */
    public boolean contains(int attrID) {
        // Same check as isProperty.
        return m_map.containsKey(attrID);
    }
}
