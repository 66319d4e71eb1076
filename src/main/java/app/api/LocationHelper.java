/*
 * Owns one process-wide AMap location client, configured in the static initializer the first time
 * the class is touched, and converts location data to and from JSON. startLocation asks that
 * client for a fix, and the result reaches the LocationBroadcaster listener. toJson and parsePoi
 * are separate converters for location and point-of-interest records.
 */
package app.api;

import club.bradelix.dianjian.base.DYApplication;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import app.model.LocationInfo;
import app.model.PoiInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
	public final static AMapLocationClient locationClient;

	static {
		// Privacy consent is recorded before the client is built. Any failure while building it is
		// rethrown unchecked, so loading this class fails.
		try {
			AMapLocationClient.updatePrivacyShow(DYApplication.appContext, true, true);
			AMapLocationClient.updatePrivacyAgree(DYApplication.appContext, true);
			locationClient = new AMapLocationClient(DYApplication.appContext);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// Each start yields one high-accuracy fix, with address fields filled in, mock locations
		// refused and no cached result reused.
		option.setOnceLocation(true);
		option.setOnceLocationLatest(false);
		option.setNeedAddress(true);// 返回定位地址信息
		option.setMockEnable(false);
		option.setHttpTimeOut(3000);// 联网超时时间
		option.setLocationCacheEnable(false);// 关闭缓存机制
		locationClient.setLocationOption(option);
		locationClient.setLocationListener(new LocationBroadcaster());
	}

	/** Asks for one fix; LocationBroadcaster sends it out as broadcast_local_location_result. */
	public static void startLocation() {
		locationClient.startLocation();
	}

	public static JSONObject toJson(LocationInfo loc) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("lat", loc.getLat());
		json.put("lon", loc.getLon());
		json.put("country", loc.getCountry());
		json.put("province", loc.getProvince());
		json.put("city", loc.getCity());
		json.put("district", loc.getDistrict());
		json.put("address", loc.getAddress());
		return json;
	}

	public static PoiInfo parsePoi(JSONObject obj) throws JSONException {
		PoiInfo poi = new PoiInfo();
		poi.setId(obj.getString("id"));
		poi.setName(obj.getString("name"));
		// location is "lon,lat", so "116.4,39.9" gives lon 116.4 and lat 39.9. Text without a
		// comma throws ArrayIndexOutOfBoundsException.
		String[] location = obj.getString("location").split(",");
		poi.setLat(Double.parseDouble(location[1]));
		poi.setLon(Double.parseDouble(location[0]));
		poi.setAddress(obj.getString("address"));
		return poi;
	}
}
