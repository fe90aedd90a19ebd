/*
 * Asks v2/callRoutingAPI for a route from a Google-map start point through a list of bins.
 * setParams builds a markers JSON array, with the start first and then one entry per bin, and
 * sends it with the stored User token and index. onSuccess parses the waypoint order and the
 * polyline and hands both to resultRoute on the optional RouteResult. Every failure path,
 * including a false result flag or a malformed field, reports false with two null lists.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.process.Converter;
import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.result.RouteResult;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.User;
import com.google.android.gms.maps.model.LatLng;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteRequest extends AbstractJSONRequest {

    private static final String URL = "v2/callRoutingAPI";

    private RouteResult result;

    private LatLng start;
    private List<Bin> list;

    public RouteRequest(RouteResult result, LatLng start, List<Bin> list){
        super(URL);

        this.result = result;

        this.start = start;
        this.list = list;

        // Sets the inherited client's timeout to 50 * 1000 = 50000, which is 50 seconds when the
        // client counts in milliseconds.
        client.setTimeout(50 * 1000);
    }


    @Override
    void setParams() {
        addHeader("Token", User.userToken);
        postParams.put("userIdx", User.idx);

        JSONArray array = new JSONArray();

        try{
            // start position goes first, converted from GCJ-02 to WGS-84
            JSONObject o = new JSONObject();
            LatLng s = Converter.wgsFromGcj(start);
            o.put("latitude", s.latitude);
            o.put("longitude", s.longitude);
            // Index 0 is set explicitly and the bins are appended after it, so bin i lands at
            // array index i + 1. For example, one bin with clientIdx 7 gives [{start}, {clientIdx
            // 7, lat, lng}]. Bin coordinates are sent as stored, with no conversion.
            array.put(0, o);

            for(int i=0; i<list.size(); i++){
                Bin b = list.get(i);
                JSONObject object = new JSONObject();
                object.put("clientIdx", b.idx);
                object.put("latitude", b.latitude);
                object.put("longitude", b.longitude);

                array.put(object);
            }
        }
        catch (org.json.JSONException je){
            // If a put fails, the exception is only printed, and whatever entries were already
            // added are still sent as markers.
            je.printStackTrace();
        }

        postParams.put("markers", array.toString());
    }

    private void result(boolean result, List<Integer> waypoint, List<LatLng> polyline){
        if(this.result!=null)
            this.result.resultRoute(result, waypoint, polyline);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("aaaaaaaa", "aaaaaaaa1 "+URL+" "+throwable);
        result(false, null, null);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.d("aaaaaaaa", "aaaaaaaa2 "+URL+" "+errorResponse);
        result(false, null, null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        JSONProcess json = new JSONProcess(response);
        try {
            boolean r = json.getBoolean("result");

            if(r){
                JSONProcess data = json.getJSONObject("data");
                JSONArray w = data.getJSONArray("waypoints");
                JSONArray p = data.getJSONArray("polyline_points");

                // Both helpers throw JSONException on a malformed entry, which lands in the catch
                // below, so the caller never receives a partial list.
                List<Integer> waypoint = getWaypoint(w);
                List<LatLng> polyline = getPolyline(p);
                result(true, waypoint, polyline);
            }
            else {
                result(false, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result(false, null, null);
        }
    }


    // each waypoint entry holds the client index at position 2
    private List<Integer> getWaypoint(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for(int i=0; i<array.length(); i++){
            JSONArray o = array.getJSONArray(i);
            int idx = o.getInt(2);
            list.add(idx);
        }
        return list;
    }

    private List<LatLng> getPolyline(JSONArray array) throws JSONException {
        List<LatLng> list = new ArrayList<>();
        for(int i=0; i<array.length(); i++){
            JSONArray o = array.getJSONArray(i);
            // Each point is a [latitude, longitude] pair. For example, [31.2, 121.4] becomes
            // LatLng(31.2, 121.4), and then Converter.gcjFromWgs is applied, the opposite
            // Converter direction to the start point.
            LatLng p = new LatLng(o.getDouble(0), o.getDouble(1));
            p = Converter.gcjFromWgs(p);
            list.add(p);
        }
        return list;

    }

}
