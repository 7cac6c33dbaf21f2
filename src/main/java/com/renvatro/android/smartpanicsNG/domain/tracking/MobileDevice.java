/*
 * Holds one tracked unit's account, vehicle, person or pet, panel and latest GPS data, nearly all
 * as strings filled from keyed records through the annotation on each field. New positions arrive
 * through updatePosition, either from a GpsFix or from raw strings. calculateState then turns the
 * stored fix time, last alarm time, speed and heading into one of the state codes. Dates stay as
 * text and are parsed on demand with three different patterns. A subset of fields, including
 * state, travels through Parcel, so writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.renvatro.android.smartpanicsNG.domain.tracking;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MobileDevice implements Serializable, Parcelable {

    /**
     * State codes assigned by calculateState, read through getState and carried through Parcel in
     * the state field.
     */
    public static final int MOVING = 0;
    public static final int STOPPED = 1;
    public static final int OLD = 2;
    public static final int WITH_ALARM = 3;
    /**
     * Milliseconds per minute. calculateState divides time differences by it, so ages and
     * lifetimes are compared in whole minutes.
     */
    private static final long ONE_MINUTE = 60000;
    public static final String TYPE_PETGUARD = "3";
    private static final String dateRawFormat = "MM/dd/yyyy h:mm:ss aaa";
    /**
     * Month-first pattern with a 24-hour clock, used only by getFechaHoraUltimaAlarma.
     */
    private static final String alarmDateFormat = "MM/dd/yyyy HH:mm:ss";
    // anio mes día
    private static final String gpsDateFormat = "yyyy-MM-dd'T'HH:mm:ss";

    @SerializedName("Id")
    private String movilId = "";
    @SerializedName("RowNumber")
    private String rowNumber = "";

    @SerializedName("cue_clinea")
    private String linea = "";
    @SerializedName("lin_crazonsocial")
    private String lineaCRazonSocial = "";
    @SerializedName("cue_ncuenta")
    private String numeroCuenta = "";
    @SerializedName("cue_cnombre")
    private String nombre = "";
    @SerializedName("cue_ccalle")
    private String cCalle = "";
    @SerializedName("cue_clocalidad")
    private String cLocalidad = "";
    @SerializedName("cue_cprovincia")
    private String cProvincia = "";
    @SerializedName("cue_provincia")
    private String provincia = "";
    @SerializedName("cue_ccodigopostal")
    private String cCodigoPostal = "";
    @SerializedName("cue_cimei")
    private String cimei = "";
    @SerializedName("cue_ctelefono")
    private String cTelefono = "";
    @SerializedName("cue_dfechaalta")
    private String dFechaAlta = "";
    @SerializedName("cue_idKey")
    private String idKey = "";
    @SerializedName("cue_iid")
    private int cuentaId;
    @SerializedName("cue_iidCuenta")
    private String iIdCuenta = "";
    @SerializedName("cue_iLicenciasSP")
    private String iLicenciasSP = "";
    @SerializedName("cue_cConfig")
    private String cConfig = "";
    @SerializedName("cue_cCustom")
    private String cCustom = "";
    @SerializedName("cue_iEngineStatus")
    private String iEngineStatus = "";
    @SerializedName("cue_iImportancia")
    private String iImportancia = "";
    @SerializedName("cue_iTeclado")
    private String iteclado = "";
    @SerializedName("cue_cUltimaAlarmaRecibida")
    private String cUltimaAlarmaRecibida = "";
    @SerializedName("cue_dFechaUltimaAlarmaRecibida")
    private String dFechaUltimaAlarmaRecibida = "";
    @SerializedName("cue_dFechaOPN")
    private String dFechaOPN = "";
    @SerializedName("cue_dFechaCLO")
    private String dFechaCLO = "";
    @SerializedName("cue_cHoraAperturaAutomonitoreo")
    private String cHoraAperturaAutomonitoreo = "";
    @SerializedName("cue_cHoraCierreAutomonitoreo")
    private String cHoraCierreAutomonitoreo = "";
    @SerializedName("cue_ilicenciapar")
    private String ilicenciapar = "";
    @SerializedName("Situacion")
    private String situacion = "";
    @SerializedName("est_nestado")
    private String estnEstado = "";
    @SerializedName("sta_cultimaalarma")
    private String stacUltimaAlarma = "";
    @SerializedName("sta_dfechautimaalarma")
    private String stadFechaUtimaAlarma = "";
    @SerializedName("sta_cultimaalerta")
    private String stacUltimaAlerta = "";
    @SerializedName("sta_dfechaultimaalerta")
    private String fechaHoraUltimaAlarma = "";
    @SerializedName("sta_dfechaultimotst")
    private String stadFechaUltimoTst = "";
    @SerializedName("sta_dfechaultimo2dotst")
    private String stadFechaUltimo2doTst = "";
    @SerializedName("cod_cdescripcion")
    private String codcDescripcion = "";
    @SerializedName("cod_nColorLetra")
    private String codnColorLetra = "";
    @SerializedName("cod_ncolor")
    private String codnColor = "";
    @SerializedName("sta_nestado")
    private String estado = "";
    @SerializedName("act_nestado")
    private String actnEstado = "";

    @SerializedName("Id1")
    private String id1 = "";
    @SerializedName("Name")
    private String name = "";
    @SerializedName("Brand")
    private String brand = "";
    @SerializedName("Model")
    private String model = "";
    @SerializedName("Year")
    private String year = "";

    @SerializedName("Domain")
    String patente = "";

    @SerializedName("Colour")
    private String colour = "";
    @SerializedName("VehicleType")
    private String vehicleType = "";


    @SerializedName("Photo")
    private String photo = "";

    @SerializedName("PhotoType")
    private String photoType = "";

    @SerializedName("VehicleBrand")
    private String vehicleBrandName = "";

    @SerializedName("VehicleModel")
    private String vehicleModel = "";

    @SerializedName("OwnerTypeId")
    private String ownerTypeId = "";

    @SerializedName("OwnerId")
    private String ownerId = "";

    @SerializedName("DriverTypeId")
    private String driverTypeId = "";

    @SerializedName("driverId")
    private String driverId = "";

    @SerializedName("SIM1")
    private String sim1 = "";

    @SerializedName("CompaniaSIM1")
    private String companiaSim1 = "";

    @SerializedName("SIM2")
    private String sim2 = "";

    @SerializedName("CompaniaSIM2")
    private String companiaSim2 = "";

    @SerializedName("NroMotor")
    private String nroMotor = "";

    @SerializedName("nroChasis")
    private String nroChasis = "";

    @SerializedName("PersonaDNI")
    private String personaDNI = "";

    @SerializedName("PersonaGenero")
    private String personaGenero = "";

    @SerializedName("PersonaFechaNacimiento")
    private String personaFechaNacimiento = "";

    @SerializedName("MascotaRaza")
    private String mascotaRaza = "";

    @SerializedName("MascotaFechaNacimiento")
    private String mascotaFechaNacimiento = "";

    @SerializedName("MascotaGenero")
    private String mascotaGenero = "";

    @SerializedName("MascotaColor")
    private String mascotaColor = "";

    @SerializedName("OtroTextolibre")
    private String otroTextolibre = "";

    @SerializedName("MaxSpeed")
    private String maxSpeed = "";


    @SerializedName("OdometerDate")
    private String odometerDate = "";

    @SerializedName("Odometer")
    private String odometer = "";


    @SerializedName("BrandName")
    private String vehicleBrand = "";

    @SerializedName("ModelName")
    private String modelName = "";

    @SerializedName("tip_ccodigo")
    private String tipcCodigo = "";
    @SerializedName("tip_cdescripcion")
    private String tipoDescripcion = "";
    @SerializedName("tip_curlimagen")
    private String tipcUrlimagen = "";
    @SerializedName("tip_cservicio")
    private String tipcServicio = "";
    @SerializedName("tip_nTipo")
    private String tipnTipo = "";
    @SerializedName("tip_nCondicion")
    private String tipnCondicion = "";
    @SerializedName("tip_idKey")
    private String tipIdKey = "";
    @SerializedName("gps_tfechahora")
    private String gpstFechaHora = "";
    @SerializedName("gps_idRec")
    private String gpsidRec = "";
    @SerializedName("gps_rLatitud")
    private String latitud = "";
    @SerializedName("gps_rLongitud")
    private String longitud = "";
    @SerializedName("gps_iVelocidad")
    private String velocidad = "";
    @SerializedName("gps_iRumbo")
    private String rumbo = "";
    @SerializedName("gps_cDireccion")
    private String gpscDireccion = "";
    @SerializedName("gps_tRawfechahora")
    private String rawFechaHora = "";
    @SerializedName("gps_iNivelSenial")
    private String gpsiNivelSenial = "";
    @SerializedName("gps_iSatelites")
    private String gpsiSatelites = "";
    @SerializedName("gps_iExtBattery")
    private String gpsiExtBattery = "";
    @SerializedName("gps_iid")
    private String id = "";
    @SerializedName("ageAlarma")
    private String ageAlarma = "";
    @SerializedName("rec_iid")
    private String reciId = "";
    @SerializedName("rec_cdescripcion")
    private String reccDescripcion = "";
    @SerializedName("rec_cdll")
    private String reccDll = "";
    @SerializedName("rec_ntcpip")
    private String recnTcpip = "";
    @SerializedName("rec_iEsIRS")
    private String reciEsIRS = "";
    @SerializedName("rec_cConfig")
    private String reccConfig = "";
    @SerializedName("rec_iEsGPS")
    private String reciEsGPS = "";
    @SerializedName("ageGps")
    private String ageGps = "";
    @SerializedName("cue_iEngineStatus1")
    private String cueiEngineStatus1 = "";
    @SerializedName("gps_iVelocidad1")
    private String gpsiVelocidad1 = "";
    @SerializedName("gps_isofechahora")
    private String fechaHoraGPS = "";
    @SerializedName("gps_tfechahora1")
    private String gpstFechaHora1 = "";
    @SerializedName("AA")
    private String aa = "";
    @SerializedName("icon")
    private String icon = "";
    @SerializedName("pan_iidcuenta")
    private String paniIdcuenta = "";
    @SerializedName("pan_ccodigo")
    private String pancCodigo = "";
    @SerializedName("pan_mubicacion")
    private String panmUbicacion = "";
    @SerializedName("pan_ccallerid1")
    private String panccallerid1 = "";
    @SerializedName("pan_ccallerid2")
    private String panccallerid2 = "";
    @SerializedName("pan_ccallerid3")
    private String panccallerid3 = "";
    @SerializedName("pan_ccallerid4")
    private String panccallerid4 = "";
    @SerializedName("pan_ccallerid5")
    private String panccallerid5 = "";
    @SerializedName("pan_nmostrar")
    private String pannMostrar = "";
    @SerializedName("pan_csender")
    private String pancSender = "";
    @SerializedName("pan_idKey")
    private String panIdKey = "";
    @SerializedName("pan_cNroSim1")
    private String pancNroSim1 = "";
    @SerializedName("pan_cCompania1")
    private String pancCompania1 = "";
    @SerializedName("pan_cNroSim2")
    private String pancNroSim2 = "";
    @SerializedName("pan_cCompania2")
    private String pancCompania2 = "";
    @SerializedName("pan_cGPRS")
    private String pancGPRS = "";
    @SerializedName("pan_iReceptor")
    private String paniReceptor = "";
    @SerializedName("pan_cRemoteIP")
    private String pancRemoteIP = "";
    @SerializedName("pan_iRemotePort")
    private String paniRemotePort = "";
    @SerializedName("pan_cConfig")
    private String pancConfig = "";
    @SerializedName("pan_rpmidKey")
    private String panRpmidKey = "";
    @SerializedName("gps_Rumbo")
    private String gpsRumbo = "";

    @SerializedName("gps_rAccuracy")
    String accuracy = "";

    @SerializedName("_tRawfechahoraOffset")
    String tRawfechahoraOffset = "";

    @SerializedName("gps_iBattery")
    private String gpsiBattery = "";
    @SerializedName("gps_iOdometro")
    private String gpsiOdometro = "";
    @SerializedName("ParkingLot")
    private Boolean parkingLot = false;
    /**
     * Has no key annotation, so it starts at 0 (MOVING) until calculateState runs or a Parcel
     * restores it.
     */
    int state;

    /**
     * Clears speed, coordinates, heading and accuracy to empty strings, after which the getters
     * report "0.0" for latitude, longitude and accuracy. The stored GPS and alarm times are left
     * untouched.
     */
    public void updatePosition(){
        this.updatePosition("", "", "", "", "");
    }

    /**
     * Turns null values from the fix into "" so that the "0.0" defaults of the getters apply. The
     * two timestamps replace the stored ones only when the fix carries non-empty text, so a fix
     * without times keeps the previous times for calculateState. State is not recomputed here, so
     * the log shows the previous state.
     */
    public void updatePosition(GpsFix fix) {
        velocidad = fix.getVelocidad() == null ? "" : fix.getVelocidad();
        latitud = fix.getLatitud() == null ? "" : fix.getLatitud();
        longitud = fix.getLongitud() == null ? "" : fix.getLongitud();
        rumbo = fix.getRumbo() == null ? "" : fix.getRumbo();
        accuracy = fix.getAccuracy() == null ? "" : fix.getAccuracy();
        if (!fix.getFechaHoraGPS().equals(""))
            fechaHoraGPS = fix.getFechaHoraGPS();
        if (!fix.getFechaHoraUltimaAlarma().equals(""))
            fechaHoraUltimaAlarma = fix.getFechaHoraUltimaAlarma();
        Log.d("Movil", getNombre() + " - lat: " + getLatitud() + " - lon: " + getLongitud() +
                " -  - vel:" + getVelocidad() + " - rmb " + getRumbo() + " - state: " + state);
    }

    /**
     * Stores the values exactly as given, null included. Defaulting of blanks happens only in
     * getLatitud, getLongitud and getAccuracy.
     */
    public void updatePosition(String velocidad, String latitud, String longitud, String rumbo, String accuracy) {
        this.velocidad = velocidad;
        this.latitud = latitud;
        this.longitud = longitud;
        this.rumbo = rumbo;
        this.accuracy = accuracy;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. Fields not read here keep their initial "" or default value
     * in the copy.
     */
    protected MobileDevice(Parcel in) {
        id = in.readString();
        latitud = in.readString();
        longitud = in.readString();
        rumbo = in.readString();
        accuracy = in.readString();
        fechaHoraGPS = in.readString();
        rawFechaHora = in.readString();
        nombre = in.readString();
        cuentaId = in.readInt();
        estado = in.readString();
        patente = in.readString();
        velocidad = in.readString();
        fechaHoraUltimaAlarma = in.readString();
        linea = in.readString();
        numeroCuenta = in.readString();
        modelName = in.readString();
        year = in.readString();
        vehicleBrand = in.readString();
        vehicleType = in.readString();
        colour = in.readString();
        photo = in.readString();
        tipoDescripcion = in.readString();
        movilId = in.readString();
        state = in.readInt();
        tRawfechahoraOffset = in.readString();
        gpsiBattery = in.readString();
        gpsiOdometro = in.readString();
        mascotaFechaNacimiento = in.readString();
        // Written only from API level 29, as writeToParcel does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parkingLot = in.readBoolean();
        }
    }


    /**
     * Both arguments are minutes. The GPS age is checked first: a fix older than lifeTime gives
     * OLD regardless of any alarm. Example with lifeTime 10 and alarmLifeTime 5, a fix 3 minutes
     * old, no alarm, velocidad "40" and rumbo "90": the result is MOVING. With rumbo "0" it
     * becomes OLD, and with velocidad "0" it becomes STOPPED.
     */
    public void calculateState(int lifeTime, int alarmLifeTime) {
        long ageAlarm = 0;
        Date now = new Date();

        if (getFechaHoraUltimaAlarma() != null) {
            ageAlarm = (now.getTime() - getFechaHoraUltimaAlarma().getTime()) / ONE_MINUTE;
        } else {
            // With no parseable alarm time, the age becomes minutes since the epoch, which is far
            // beyond any practical alarmLifeTime, so the unit counts as having no recent alarm.
            ageAlarm = now.getTime() / ONE_MINUTE;
        }

        long ageGPS = 0;
        if (getFechaHoraGPS() != null) {
            ageGPS = (now.getTime() - getFechaHoraGPS().getTime()) / ONE_MINUTE;
        } else {
            // A missing or unparseable fix time likewise yields a huge age, so the state becomes
            // OLD for any practical lifeTime.
            ageGPS = now.getTime() / ONE_MINUTE;
        }

        int velocity;
        try{
            // Integer.parseInt rejects null, blanks and decimals. Any failure counts as speed 0,
            // which leads to STOPPED.
            velocity = Integer.parseInt(getVelocidad());
        } catch (Exception ignore){
            velocity = 0;
        }
        int rumbo;
        try{
            // Heading follows the same rule: unparseable means 0, which sends a moving unit to OLD
            // below.
            rumbo = Integer.parseInt(getRumbo());
        } catch (Exception ignore){
            rumbo = 0;
        }
        // The comparison is strict, and integer division truncates. A fix 10 minutes 59 seconds
        // old is age 10, so with lifeTime 10 it is still current.
        if (ageGPS > lifeTime){
            state = OLD;
        } else {
            // an alarm within alarmLifeTime gives WITH_ALARM
            if (ageAlarm >= alarmLifeTime ){
               if (velocity == 0){
                   state = STOPPED;
               } else {
                   if (rumbo <= 0){
                       state = OLD;
                   } else {
                       state = MOVING;
                   }
               }
            } else {
                state = WITH_ALARM;
            }
        }
        Log.d("Movil", getNombre() + " - ageGPS: " + ageGPS + " - ageAlarm: " + ageAlarm +
                " - " + lifeTime + " - lifeTime: " + alarmLifeTime + " - vel:" + getVelocidad() + " - rmb " + getRumbo() +
                " - state: " + state + " - lat: " + getLatitud() + " - lon: " + getLongitud());
    }

    /**
     * Rebuilds instances through the Parcel constructor, so only the fields listed there survive.
     */
    public static final Creator<MobileDevice> CREATOR = new Creator<MobileDevice>() {
        @Override
        public MobileDevice createFromParcel(Parcel in) {
            return new MobileDevice(in);
        }

        @Override
        public MobileDevice[] newArray(int size) {
            return new MobileDevice[size];
        }
    };

    public String getAccuracy() {
        return accuracy == null || accuracy.isEmpty() ? "0.0" : accuracy;
    }

    public String getBateria() {
        return gpsiBattery;
    }

    public String getColour() {
        return colour;
    }

    public int getCuentaId() {
        return cuentaId;
    }

    public String getEstado() {
        return estado;
    }

    /**
     * Parses with the ISO-style pattern in the US locale. Text that does not match yields null,
     * which calculateState treats as a very old fix.
     */
    public Date getFechaHoraGPS() {
        SimpleDateFormat parser = new SimpleDateFormat(gpsDateFormat, Locale.US);
        try {
            return parser.parse(fechaHoraGPS);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A blank value returns null before any parsing. Any other value must match the month-first
     * 24-hour pattern; on failure the stack trace is printed and null is returned.
     */
    public Date getFechaHoraUltimaAlarma() {
        if (fechaHoraUltimaAlarma == null || fechaHoraUltimaAlarma.equals("")) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(alarmDateFormat, Locale.US);
        try {
            return parser.parse(fechaHoraUltimaAlarma);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Builds a two-key JSON object from movilId and photo by plain string concatenation.
     */
    public String getJsonLinkWithMovil() {
        return "{\"Id\": \"" + movilId + "\",\"Photo\": \"" + photo + "\"}";
    }

    public String getLatitud() {
        return latitud == null || latitud.isEmpty() ? "0.0" : latitud;
    }

    public String getLinea() {
        return linea;
    }

    public String getLongitud() {
        return longitud == null || longitud.isEmpty() ? "0.0" : longitud;
    }

    public String getMascotaFechaNacimiento() {
        return "/Date(-2206294992000-0300)/";
    }

    public String getModelName() {
        return modelName;
    }

    public String getMovilId() {
        return movilId;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumeroCuenta() {
        return numeroCuenta;
    }

    public String getOdometerDate() {
        return "/Date(-2206294992000-0300)/";
    }

    public String getOdometro() {
        return gpsiOdometro;
    }

    public Boolean getParkingLot() {
        return parkingLot;
    }

    public String getPatente() {
        return patente;
    }

    public String getPersonaFechaNacimiento() {
        return "/Date(-2206294992000-0300)/";
    }

    /**
     * Writes "" back into the field itself, so later parcel writes also see "" instead of null.
     */
    public String getPhoto() {
        if (photo == null) {
            photo = "";
        }
        return photo;
    }

    /**
     * Uses a 12-hour pattern with an AM/PM marker that also accepts single-digit month and day.
     * Unlike the other date getters, any parse failure returns the current time rather than null,
     * including the case where both fields are blank.
     */
    public Date getRawFechaHora() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        try {
            if (tRawfechahoraOffset == null || tRawfechahoraOffset.equals(""))
                return rawFechaHora == null || rawFechaHora.equals("") ? dateFormat.parse("") : dateFormat.parse(rawFechaHora);
            else
                return dateFormat.parse(tRawfechahoraOffset);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public String getRumbo() {
        return rumbo;
    }

    public int getState() {
        return state;
    }

    public String getTRawfechahoraOffset() {
        return tRawfechahoraOffset;
    }

    public String getTipnTipo() {
        return tipnTipo;
    }

    public String getTipoDescripcion() {
        return tipoDescripcion;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getVelocidad() {
        return velocidad;
    }

    public String getYear() {
        return year;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setCuentaId(int cuentaId) {
        this.cuentaId = cuentaId;
    }

    public void setMascotaFechaNacimiento(String mascotaFechaNacimiento) {
        this.mascotaFechaNacimiento = mascotaFechaNacimiento;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setOdometerDate(String odometerDate) {
        this.odometerDate = odometerDate;
    }

    public void setParkingLot(Boolean parkingLot) {
        this.parkingLot = parkingLot;
    }

    public void setPersonaFechaNacimiento(String personaFechaNacimiento) {
        this.personaFechaNacimiento = personaFechaNacimiento;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRawFechaHora(String rawFechaHora) {
        this.rawFechaHora = rawFechaHora;
    }

    public void setTipoDescripcion(String tipoDescripcion) {
        this.tipoDescripcion = tipoDescripcion;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Must write in the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(latitud);
        dest.writeString(longitud);
        dest.writeString(rumbo);
        try {
            dest.writeString(accuracy);
        } catch (NullPointerException e) {
            dest.writeString("");
        }
        dest.writeString(fechaHoraGPS);
        dest.writeString(rawFechaHora);
        dest.writeString(nombre);
        dest.writeInt(cuentaId);
        dest.writeString(estado);
        dest.writeString(patente);
        dest.writeString(velocidad);
        dest.writeString(fechaHoraUltimaAlarma);
        dest.writeString(linea);
        dest.writeString(numeroCuenta);
        dest.writeString(modelName);
        dest.writeString(year);
        dest.writeString(vehicleBrand);
        dest.writeString(vehicleType);
        dest.writeString(colour);
        dest.writeString(photo);
        dest.writeString(tipoDescripcion);
        dest.writeString(movilId);
        dest.writeInt(state);
        dest.writeString(tRawfechahoraOffset);
        dest.writeString(gpsiBattery);
        dest.writeString(gpsiOdometro);
        dest.writeString(mascotaFechaNacimiento);
        // Parcel.writeBoolean exists only from API level 29 (Android Q), so parkingLot is written
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                dest.writeBoolean(parkingLot);
            } catch (NullPointerException ignore) {
            }
        }
    }
}
