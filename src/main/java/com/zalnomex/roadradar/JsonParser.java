/*
 * Turns server and map JSON into app objects and builds the request bodies sent to the back end.
 * Event responses are read from the "Zoznam" array into EventDataStruct items. The event query is
 * a JSON object with the location and one entry for each of six event types, while a new event is
 * sent as form fields. Address and country lookups read the "address_components" of the first
 * entry in "results". The constructor reads the activity from WsdApp.mainActivity, so that must be
 * set before any instance is made.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalnomex.data_structures.EventDataStruct;
import com.zalnomex.data_structures.StreetCityAddr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class JsonParser {
    private MainActivity content;
    private String tag = "JsonParser";
    private SharedPreferences settings;

    /**
     * Throws NullPointerException if WsdApp.mainActivity is still null.
     */
    public JsonParser(){
        content = WsdApp.mainActivity;
        settings = content.getSharedPreferences("wsd_user_settings",
                Context.MODE_PRIVATE);
    }

    /**
     * On a JSONException the list built so far is returned, so entries before the bad item are
     * kept and later ones are dropped; a missing "Zoznam" gives an empty list.
     */
    public List<EventDataStruct> getEventListFromJson(String jsonObj){
        List<EventDataStruct> eventList = new ArrayList<EventDataStruct>();
        try {
            JSONObject reader = new JSONObject(jsonObj);
            JSONArray arrZoznam = reader.getJSONArray("Zoznam");
            for(int i=0;i<=arrZoznam.length()-1;i++){
                JSONObject arrItem = arrZoznam.getJSONObject(i);
                // Latitude and longitude go through ConvertHelper.round with 5, and the result is
                // stored in the event.
                double lat = ConvertHelper.round(arrItem.getDouble("Lat"),5);
                double lng = ConvertHelper.round(arrItem.getDouble("Lng"),5);
                int idTyp =  arrItem.getInt("IdTyp");
                eventList.add(new EventDataStruct(new LatLng(
                        lat,lng),idTyp,false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventList;
    }

    /**
     * Get jsonArr for get event request.Must be something like this
     * [{"Radius":30,"IdTyp":9},{"Radius":30,"IdTyp":8},{"Radius":30,"IdTyp":10},{"Radius":30,"IdTyp":12},{"Radius":30,"IdTyp":5},{"Radius":30,"IdTyp":11}]
     */
    public String getJsonEvents(LatLng location){
         /*Fill arraylist with events*/
        Integer[] event_ids = {9,8,10,12,5,11};
        JSONArray arrRadius = new JSONArray();

        try{
            for(int i=0;i<=event_ids.length-1;i++){
                JSONObject jsonItem = new JSONObject();
                // Every type gets the same 30 m radius.
                jsonItem.put("Radius", 30);//radius to search in meters
                jsonItem.put("IdTyp", event_ids[i]);
                arrRadius.put(jsonItem);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        @SuppressWarnings("unchecked")
        Map obj = new LinkedHashMap();
        obj.put("Lat", location.latitude);
        obj.put("Lng", location.longitude);
        obj.put("Radius", arrRadius);//adding jsonArray
        // The org.json array is stored as a map value and serialized together with it by
        // json-simple.
        return JSONValue.toJSONString(obj);
    }


    /**
     * Return form-encoded string that will be send to a back end server to add new event
     */
    public String getJsonEventToSend(LatLng location,int eventType){
        // Doubles are joined with Double.toString, so a latitude such as 0.0001 is written as
        // 1.0E-4.
        return "Lat="+location.latitude+
                "&Lng="+location.longitude+
                "&IdTyp="+eventType;
    }

    /**
     * Get street, city & country from json object
     * @return null if error occurred
     */
    public StreetCityAddr getAddressFromJson(String jsonString){
        // Stays null unless a street, a city and a country are all found, or parsing fails.
        StreetCityAddr addr = null;
        try {
            String street = null;
            String city = null;
            String country = null;

            JSONObject json = new JSONObject(jsonString);
            // Only the first result is read; a missing or empty "results" throws JSONException,
            // and the method then returns null.
            JSONArray arrAddrComp = json.getJSONArray("results").
                    getJSONObject(0).getJSONArray("address_components");
            for(int i=0;i<=arrAddrComp.length()-1;i++){
                //get json object from array and then parse more depth
                JSONObject jsonInn = arrAddrComp.getJSONObject(i);
                // Only the first entry of each component's "types" array is compared.
                if(jsonInn.getJSONArray("types").getString(0).equals("route")){
                    street = jsonInn.getString("long_name");
                    // The city is taken from the component right after the route; if the route is
                    // the last component, i+1 is out of range, a JSONException follows and null is
                    // returned.
                    city = arrAddrComp.getJSONObject(i+1).getString("long_name");
                }
                // The loop does not stop, so a later route or country component overwrites an
                // earlier one.
                if(jsonInn.getJSONArray("types").getString(0).equals("country")){
                    country = jsonInn.getString("short_name");
                }
            }
            if(street != null && city != null && country != null)
                addr = new StreetCityAddr(street, city, country);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addr;
    }


    /**
     * Get country code from json object
     * @return null if error occurred
     */
    public String getCountryFromJson(String jsonString){
        // Null when no component's first type is "country" or when parsing fails.
        String country = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray arrAddrComp = json.getJSONArray("results").
                    getJSONObject(0).getJSONArray("address_components");
            for(int i=0;i<=arrAddrComp.length()-1;i++){
                //get json object from array and then parse more depth
                JSONObject jsonInn = arrAddrComp.getJSONObject(i);
                if(jsonInn.getJSONArray("types").getString(0).equals("country")){
                    country = jsonInn.getString("short_name");
                    Log.d(tag, "found country:" + country);
                    // Unlike getAddressFromJson, this stops at the first country component.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return country;
    }

}
