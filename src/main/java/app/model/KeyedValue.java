/*
 * Pairs a key with a value. Equality and hashing depend on the key alone, so instances with equal
 * keys match whatever their values.
 */
package app.model;

import java.util.Objects;

import org.json.JSONObject;

public final 
class KeyedValue<T> {
    
    public Object key;
    public final T value;

    public 
    KeyedValue(String key, JSONObject value) {
        this.key = key;
        this.value = (T) value;
    }

    @Override
    public 
    int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || KeyedValue.class != o.getClass()) {
            return false;
        }
        var keyedValue = (KeyedValue) o;
        // Requires a non-null key on this side; the other key may be null.
        return key.equals(keyedValue.key);
    }
}
