package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A point of interest picked for a post. The ids "_city" and "_district" stand for the city and
 * district of the current location, which carry no coordinates.
 */
public final class PoiInfo implements Serializable {
    private String id;
    private String name;
    private double lat;
    private double lon;
    private String address;

    /**
     * Reads the object turnJsonObject writes. A null object gives null.
     */
    public static PoiInfo getFromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        PoiInfo poi = new PoiInfo();
        poi.id = json.optString("id", null);
        poi.name = json.optString("name", null);
        poi.lat = json.optDouble("lat", 0);
        poi.lon = json.optDouble("lon", 0);
        poi.address = json.optString("address", null);
        return poi;
    }

    public JSONObject turnJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("lat", lat);
            json.put("lon", lon);
            json.put("address", address);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
