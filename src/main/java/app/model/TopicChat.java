/*
 * Mutable chat record identified by its numeric id: equals and hashCode use id only. getVoiceName
 * reads a name from the voice JSON, and toString lists every field for logging.
 */
package app.model;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final 
class TopicChat {

    public long id;
    public long owner;
    public String content;
    public String cover;
    public JSONObject voice;
    public JSONObject formatConfig;
    public Date time;
    public Integer status;
    public Integer chatCount;
    public User user;
    public LocationInfo location;
    public PoiInfo poi;

    /**
     * Returns null when voice is null. If voice has no name entry, getString throws JSONException,
     * which is rethrown unchecked as RuntimeException.
     */
    public 
    String getVoiceName() {
        try {
            return voice == null ? null : voice.getString("name"); 
        } catch(JSONException e) {
            // 如果没有 name
            throw new RuntimeException(e);
        }
    }

    @Override
    public 
    int hashCode() {
        // Objects.hash wraps id in a one-element array, so the result is 31 plus the Long hash.
        // Example: id 5 hashes to 31 + 5 = 36.
        return Objects.hash(id);
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || TopicChat.class != o.getClass()) {
            return false;
        }
        var chat = (TopicChat) o;
        // The exact-class check above means only TopicChat instances reach this comparison.
        return id == chat.id;
    }

    @Override
    public 
    String toString() {
        return "TopicChat{" + 
                "id=" + id + ", " +
                "owner=" + owner + ", " + 
                "content=\'" + content + '\'' + ", " + 
                "cover=\'" + cover +'\'' + ", " + 
                "voice=" + voice + ", " +
                "formatConfig=" + formatConfig + ", " +
                "time=" + time + ", " +
                "status=" + status + ", " +
                "chatCount=" + chatCount + ", " + 
                "user=" + user + ", " +
                "location=" + location + ", " +
                "poi=" + poi + '}';
    }
    
}
