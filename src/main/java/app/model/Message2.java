/*
 * Mutable message record whose equality and hashing use msgId only, so two instances with the same
 * msgId compare equal even if text, type or extra differ.
 */
package app.model;

import java.util.Objects;

import org.json.JSONObject;

public final
class Message2 {

    public String text;
    public long msgId;
    public int type;
    public int direction;
    /** 额外参数 */
    public JSONObject extra; 

    @Override
    public 
    int hashCode() {
        return Objects.hash(msgId);
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || Message2.class != o.getClass()) {
            return false;
        }
        return msgId == ((Message2) o).msgId;
    }
    
}
