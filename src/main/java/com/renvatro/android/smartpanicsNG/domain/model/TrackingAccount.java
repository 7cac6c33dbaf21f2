package com.renvatro.android.smartpanicsNG.domain.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One row of spcuentaseguimiento: a tracking account of the group and its last position. The
 * four flags are not columns: parseConfig() reads them from the row's config text.
 */
public class TrackingAccount {
    @SerializedName("IMEI")
    public String imei;
    @SerializedName("Nombre")
    public String nombre;
    @SerializedName("Telefono")
    public String telefono;
    @SerializedName("CuentaId")
    public int cuentaId;
    @SerializedName("Id")
    public int id;
    @SerializedName("PushToken")
    public String pushToken;
    @SerializedName("UsuiId")
    public int usuiId;
    @SerializedName("UsuiIdCuenta")
    public int usuiIdCuenta;
    @SerializedName("Latitud")
    public String latitud;
    @SerializedName("Longitud")
    public String longitud;
    @SerializedName("Rumbo")
    public Long rumbo;
    @Nullable
    @SerializedName("FechaHora")
    public Date fechaHora;
    @SerializedName("Config")
    private String config;
    public transient int groupEnabled;
    public transient int habilitarMultimedia;
    public transient int envioAudioAuto;
    public transient int envioVideoAuto;
    private transient boolean mapMe;

    public TrackingAccount() {
    }

    /** This device's own entry on the map, drawn at its own location. */
    public TrackingAccount(String nombre, String imei) {
        this.nombre = nombre;
        this.imei = imei;
        this.mapMe = true;
    }

    public boolean isMapMe() {
        return mapMe;
    }

    /** Reads the flags from the config text, a JSON object; a flag it lacks is 0. */
    public void parseConfig() {
        try {
            JSONObject json = new JSONObject(config == null ? "{}" : config);
            groupEnabled = json.optInt("groupEnabled");
            habilitarMultimedia = json.optInt("habilitarMultimedia");
            envioAudioAuto = json.optInt("envioAudioAuto");
            envioVideoAuto = json.optInt("envioVideoAuto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
