/*
 * Describes a nearby user shown on a map, with location, profile fields, a voice JSON object and
 * an optional map marker. Equality and hashing use uid alone, and the class doubles as its own
 * Comparator that orders by distance.
 */
package app.model;

import com.amap.api.maps.model.Marker;

import java.util.Comparator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any instance can serve as the comparator, since compare uses only its two arguments.
 */
public final class NearbyStranger implements Comparator<NearbyStranger> {
    public Long uid;
    public Double lat;
    public Double lon;
    public String avatar;
    public String nickname;
    public Integer gender;
    public Integer age;
    public String slogan;
    public JSONObject voice;
    public Integer distance;
    public Long onlineTime;
    public JSONArray covers;
    public String address;

    /**
     * Map marker for this user; equals and hashCode ignore it.
     */
    public Marker marker;

    @Override
    public String toString() {
        return "NearbyStranger{" +
                "id='" + null + '\'' +
                ", uid=" + uid +
                ", lat=" + lat +
                ", lon=" + lon +
                ", avatar='" + avatar + '\'' +
                ", nickname='" + nickname + '\'' +
                ", gender=" + gender +
                ", age=" + age +
                ", slogan='" + slogan + '\'' +
                ", voice='" + voice + '\'' +
                ", distance=" + distance +
                ", onlineTime=" + onlineTime +
                ", covers=" + covers +
                ", address='" + address + '\'' +
                ", marker=" + marker +
                '}';
    }

    @Override
    public int compare(NearbyStranger o1, NearbyStranger o2) {
        // Ascending distance: 120 against 300 gives -180, so the 120 entry sorts first. Both
        // distances must be non-null, or unboxing throws.
        return o1.distance - o2.distance;
    }

    /**
     * Null when there is no voice object; a voice object without a "name" string is rethrown as a
     * RuntimeException.
     */
    public final String getName() {
        try {
            return voice == null ? null : voice.getString("name");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        // Hashes uid only, matching equals.
        return Objects.hash(uid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || NearbyStranger.class != o.getClass()) return false;
        // Requires a non-null uid on this instance; records for the same uid at different
        // positions compare equal.
        return uid.equals(((NearbyStranger) o).uid);
    }
}
