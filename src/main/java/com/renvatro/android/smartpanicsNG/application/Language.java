package com.renvatro.android.smartpanicsNG.application;

/** The app's languages; SYSTEM keeps the device's own. */
public enum Language {
    SYSTEM(""), SPANISH("es"), ENGLISH("en");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
