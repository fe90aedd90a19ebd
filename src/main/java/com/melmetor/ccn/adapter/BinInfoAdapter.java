/*
 * Supplies the Google Maps info window for a bin marker. The activity turns the marker into an
 * index into Datas.bin, and that bin's selection, name, serial and fill level are written into one
 * view that is inflated once and reused for every marker. A marker with no bin index gets null,
 * which leaves the map to its default handling.
 */
package com.melmetor.ccn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

// 지도 정보창 어댑터
public class BinInfoAdapter implements GoogleMap.InfoWindowAdapter {

    public MapsActivity activity;
    public View view;

    public BinInfoAdapter(MapsActivity activity) {
        this.activity = activity;
        // The decor view is passed as parent only for layout parameters; false keeps the view
        // unattached, because the map displays it itself.
        this.view = LayoutInflater.from(activity).inflate(R.layout.map_infowindow, (ViewGroup)activity.getWindow().getDecorView(), false);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        if(activity.getBinIndex(marker) == null) {
            return null;
        } else {
            int idx = activity.getBinIndex(marker);
            Bin bin = Datas.bin.get(idx);

            // Every field is set on each call because all markers share the same view.
            CheckBox btnCheck = view.findViewById(R.id.btn_check);
            btnCheck.setChecked(bin.isSelected);

            TextView textName = view.findViewById(R.id.text_name);
            textName.setText(bin.name);

            TextView textSerial = view.findViewById(R.id.text_serial);
            textSerial.setText(bin.serial);

            TextView textVolume = view.findViewById(R.id.text_volume);
            // A bin whose type is the string "00000" shows the NA text; any other shows its volume
            // followed by a percent sign.
            if(bin.type.equals("00000")) {
                textVolume.setText(R.string.NA);
            } else {
                textVolume.setText(bin.volume + "%");
            }
            return view;
        }

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Same binding as getInfoWindow, including the null result for markers without a bin
        // index.
        if(activity.getBinIndex(marker) == null) {
            return null;
        } else {
            int idx = activity.getBinIndex(marker);
            Bin bin = Datas.bin.get(idx);

            CheckBox btnCheck = view.findViewById(R.id.btn_check);
            btnCheck.setChecked(bin.isSelected);


            TextView textName = view.findViewById(R.id.text_name);
            textName.setText(bin.name);

            TextView textSerial = view.findViewById(R.id.text_serial);
            textSerial.setText(bin.serial);

            TextView textVolume = view.findViewById(R.id.text_volume);
            if(bin.type.equals("00000")) {
                textVolume.setText(R.string.NA);
            } else {
                textVolume.setText(bin.volume + "%");
            }
            return view;
        }
    }

}
