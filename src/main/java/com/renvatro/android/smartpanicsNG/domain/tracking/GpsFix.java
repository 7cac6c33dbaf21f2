package com.renvatro.android.smartpanicsNG.domain.tracking;

/**
 * One position report of a tracked unit, as MobileDevice.updatePosition takes it. Values are text
 * and may be null; the two times may be empty when the report carries none.
 */
public class GpsFix {
    private final String velocidad;
    private final String latitud;
    private final String longitud;
    private final String rumbo;
    private final String accuracy;
    private final String fechaHoraGPS;
    private final String fechaHoraUltimaAlarma;

    public GpsFix(String velocidad, String latitud, String longitud, String rumbo, String accuracy,
                  String fechaHoraGPS, String fechaHoraUltimaAlarma) {
        this.velocidad = velocidad;
        this.latitud = latitud;
        this.longitud = longitud;
        this.rumbo = rumbo;
        this.accuracy = accuracy;
        this.fechaHoraGPS = fechaHoraGPS;
        this.fechaHoraUltimaAlarma = fechaHoraUltimaAlarma;
    }

    public String getVelocidad() {
        return velocidad;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getRumbo() {
        return rumbo;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getFechaHoraGPS() {
        return fechaHoraGPS;
    }

    public String getFechaHoraUltimaAlarma() {
        return fechaHoraUltimaAlarma;
    }
}
