/*
 * Holds a campus's id and the name a spinner shows for it, with plain getters and setters.
 */
package com.renbera.general.api.model;

/**
 * POJO that represents a campus
 */
public class Campus {

    private String campusId;

    private String campusName;

    public String getCampusId() {
        return campusId;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public String getCampusName() {
        return campusName;
    }

    public void setCampusName(String campusName) {
        this.campusName = campusName;
    }
}
