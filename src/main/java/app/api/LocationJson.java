/*
 * Serializes a location and an optional point of interest into a JSON string. Region names always
 * come from the location. Coordinates and address come from the POI when it has a positive
 * latitude, and otherwise from the location. The "poi" name comes from the POI, with two special
 * ids mapped, or else from the location.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.LocationInfo;
import app.model.PoiInfo;
import app.net.AppUtils;

public final class LocationJson {

    public static String buildLocationJson(LocationInfo location, PoiInfo poi) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("country", location.getCountry());
            obj.put("province", location.getProvince());
            obj.put("city", location.getCity());
            obj.put("district", location.getDistrict());

            double lat, lon;
            String address;
            // A POI with latitude 0 or below still supplies the "poi" name below, but not the
            // coordinates or address.
            if (poi != null && poi.getLat() > 0) {
                lat = poi.getLat();
                lon = poi.getLon();
                address = poi.getAddress();
            } else {
                lat = location.getLat();
                lon = location.getLon();
                address = location.getAddress();
            }
            obj.put("lat", lat);
            obj.put("lon", lon);
            obj.put("address", address);

            if (poi != null) {
                String poiName;
                String poiId = poi.getId();
                // The ids "_city" and "_district" make the location's own city or district the
                // name, in place of the POI's name.
                if (poiId.equals("_city"))
                    poiName = location.getCity();
                else if (poiId.equals("_district"))
                    poiName = location.getDistrict();
                else
                    poiName = poi.getName();
                obj.put("poi", poiName);
            } else {
                String locationPoi = location.getPoi();
                if (!AppUtils.isEmpty(locationPoi))
                    obj.put("poi", locationPoi);
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return obj.toString();
    }
}
