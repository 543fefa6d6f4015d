/*
 * Serializable bean for one scenic area returned by a nearest-scenic lookup. It holds identity,
 * name, picture, intro and category text, together with a distance and a pair of relative center
 * coordinates. The class has no logic beyond plain getters and setters, and its fields are filled
 * and read by whatever code creates or consumes it.
 */
package com.midevio.travel.bean;

import java.io.Serializable;

public class NearestScenic implements Serializable {

    private String      scenicId;
    private String      scenicName;
    private String      travelPic;
    private String      scenicIntro;
    private String      scenicSpecies;
    /**
     * Stored exactly as supplied; nothing in this class converts or checks its unit.
     */
    private double      distance;
    /**
     * Longitude relative to a center point; it is paired with centerRelativeLatitude below and is
     * never normalised here.
     */
    private double      centerRelativeLongitude;
    private double      centerRelativeLatitude;

    public String getScenicId() {
        return scenicId;
    }

    public void setScenicId(String scenicId) {
        this.scenicId = scenicId;
    }

    public String getScenicName() {
        return scenicName;
    }

    public void setScenicName(String scenicName) {
        this.scenicName = scenicName;
    }

    public String getTravelPic() {
        return travelPic;
    }

    public void setTravelPic(String travelPic) {
        this.travelPic = travelPic;
    }

    public String getScenicIntro() {
        return scenicIntro;
    }

    public void setScenicIntro(String scenicIntro) {
        this.scenicIntro = scenicIntro;
    }

    public String getScenicSpecies() {
        return scenicSpecies;
    }

    public void setScenicSpecies(String scenicSpecies) {
        this.scenicSpecies = scenicSpecies;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getCenterRelativeLongitude() {
        return centerRelativeLongitude;
    }

    public void setCenterRelativeLongitude(double centerRelativeLongitude) {
        this.centerRelativeLongitude = centerRelativeLongitude;
    }

    public double getCenterRelativeLatitude() {
        return centerRelativeLatitude;
    }

    public void setCenterRelativeLatitude(double centerRelativeLatitude) {
        this.centerRelativeLatitude = centerRelativeLatitude;
    }

    /**
     * Lists every field, so a null string field prints as the text null rather than throwing.
     */
    @Override
    public String toString() {
        return "NearestScenic{" + "scenicId='" + scenicId + '\'' + ", scenicName='" + scenicName + '\'' + ", travelPic='" + travelPic + '\'' + ", scenicIntro='"
                + scenicIntro + '\'' + ", scenicSpecies='" + scenicSpecies + '\'' + ", distance=" + distance + ", centerRelativeLongitude=" + centerRelativeLongitude
                + ", centerRelativeLatitude=" + centerRelativeLatitude + '}';
    }
}
