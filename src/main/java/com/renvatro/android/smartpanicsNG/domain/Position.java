package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** A position that a device reported, as a row of p_posicionesSP. */
public class Position {
    private String latitud = "";
    private String longitud = "";

    public void parseJson(JSONObject row) throws JSONException {
        latitud = row.getString("sp_rLatitud");
        longitud = row.getString("sp_rLongitud");
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }
}
