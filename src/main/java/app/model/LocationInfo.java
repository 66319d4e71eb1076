/*
 * Holds one place as coordinates plus optional names, and converts it to and from a flat JSON
 * object. turnJsonObject and getFromJsonObject use the same keys, so a saved object reads back
 * with the same values.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A located place: coordinates, the administrative names and the nearest POI name. Passed between
 * screens as the "location" extra and saved in drafts as JSON.
 */
public final class LocationInfo implements Serializable {
    /**
     * A missing or non-numeric coordinate is read back as 0.
     */
    private double lat;
    private double lon;
    /**
     * Each name field is null when unknown.
     */
    private String country;
    private String province;
    private String city;
    private String district;
    private String address;
    private String poi;

    /**
     * Reads the object turnJsonObject writes. A null object gives null.
     */
    public static LocationInfo getFromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        LocationInfo info = new LocationInfo();
        // The fallback of 0 also covers a value that is present but not numeric.
        info.lat = json.optDouble("lat", 0);
        info.lon = json.optDouble("lon", 0);
        // The null fallback keeps an absent key null instead of turning it into an empty string.
        info.country = json.optString("country", null);
        info.province = json.optString("province", null);
        info.city = json.optString("city", null);
        info.district = json.optString("district", null);
        info.address = json.optString("address", null);
        info.poi = json.optString("poi", null);
        return info;
    }

    public JSONObject turnJsonObject() {
        JSONObject json = new JSONObject();
        // Putting a null value removes the key, so a null field is left out of the object and
        // comes back as null when read.
        try {
            json.put("lat", lat);
            json.put("lon", lon);
            json.put("country", country);
            json.put("province", province);
            json.put("city", city);
            json.put("district", district);
            json.put("address", address);
            json.put("poi", poi);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * None of the accessors checks its value, so a setter accepts NaN, which turnJsonObject then
     * rejects.
     */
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }
}
