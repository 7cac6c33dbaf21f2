/*
 * Carries a group member's account between screens as a Parcelable. writeToParcel and the Parcel
 * constructor copy the thirteen fields in one fixed order, and CREATOR rebuilds the object on the
 * receiving side. parseJson fills nine of the fields from a smartpaniccuenta row, and setters fill
 * the rest. GroupMemberActivity reads the object from its arguments under DEVICE_OBJECT.
 */
package com.renvatro.android.smartpanicsNG.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** A group member's account as the member detail screen shows it. */
public class DeviceInfo implements Parcelable {
    private String imei;
    private int cuentaId;
    private String nombre;
    private int id;
    private String usucNombre;
    private String pushToken;
    private int usuiId;
    private int usuiIdCuenta;
    private int groupEnabled;
    private int habilitarMultimedia;
    private int envioAudioAuto;
    private int envioVideoAuto;
    private String telefono;

    public DeviceInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Values in a parcel carry no tags, so a
     * field moved or added on only one side shifts every later value. A string written as null
     * comes back as null.
     */
    protected DeviceInfo(Parcel in) {
        imei = in.readString();
        cuentaId = in.readInt();
        nombre = in.readString();
        id = in.readInt();
        usucNombre = in.readString();
        pushToken = in.readString();
        usuiId = in.readInt();
        usuiIdCuenta = in.readInt();
        groupEnabled = in.readInt();
        habilitarMultimedia = in.readInt();
        envioAudioAuto = in.readInt();
        envioVideoAuto = in.readInt();
        telefono = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imei);
        dest.writeInt(cuentaId);
        dest.writeString(nombre);
        dest.writeInt(id);
        dest.writeString(usucNombre);
        dest.writeString(pushToken);
        dest.writeInt(usuiId);
        dest.writeInt(usuiIdCuenta);
        dest.writeInt(groupEnabled);
        dest.writeInt(habilitarMultimedia);
        dest.writeInt(envioAudioAuto);
        dest.writeInt(envioVideoAuto);
        dest.writeString(telefono);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /** Fills this from a smartpaniccuenta row; false when the row lacks its IMEI or ids. */
    public boolean parseJson(JSONObject row) {
        try {
            // getString and getInt throw when the key is absent or not convertible, so a row
            // without IMEI, CuentaId or Id returns false. Fields set before the throw keep their
            // new values. For example, a row with an IMEI but no CuentaId still changes imei.
            imei = row.getString("IMEI");
            cuentaId = row.getInt("CuentaId");
            id = row.getInt("Id");
            // The opt calls never throw. A missing Nombre, UsucNombre, PushToken or Telefono
            // becomes empty, and a missing UsuiId or UsuiIdCuenta becomes 0. The four flags keep
            // whatever they held.
            nombre = row.optString("Nombre");
            usucNombre = row.optString("UsucNombre");
            pushToken = row.optString("PushToken");
            usuiId = row.optInt("UsuiId");
            usuiIdCuenta = row.optInt("UsuiIdCuenta");
            telefono = row.optString("Telefono");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getImei() {
        return imei;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setCuentaId(int cuentaId) {
        this.cuentaId = cuentaId;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsucNombre(String usucNombre) {
        this.usucNombre = usucNombre;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setUsuiId(int usuiId) {
        this.usuiId = usuiId;
    }

    public void setUsuiIdCuenta(int usuiIdCuenta) {
        this.usuiIdCuenta = usuiIdCuenta;
    }

    public void setGroupEnabled(int groupEnabled) {
        this.groupEnabled = groupEnabled;
    }

    public void setHabilitarMultimedia(int habilitarMultimedia) {
        this.habilitarMultimedia = habilitarMultimedia;
    }

    public void setEnvioAudioAuto(int envioAudioAuto) {
        this.envioAudioAuto = envioAudioAuto;
    }

    public void setEnvioVideoAuto(int envioVideoAuto) {
        this.envioVideoAuto = envioVideoAuto;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
