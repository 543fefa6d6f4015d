/*
 * Serializable bean for one personal travel letter. It carries an id, date, title, cover, sort
 * key, travel id and style, a JSON info string, and a free-form string map. Apart from the preset
 * info string, every field starts as null until a setter fills it.
 */
package com.midevio.travel.bean;

import java.io.Serializable;
import java.util.Map;

public class PersonalLetter implements Serializable {

    private String              id;
    private String              date;
    private String              title;
    private String              cover;
    /**
     * Defaults to a JSON object with empty playDate, playDays, playFigure and playPay values, so
     * readers get all four keys even if setInfoStr is never called.
     */
    private String              infoStr = "{\"playDate\":\"\",\"playDays\":\"\",\"playFigure\":\"\",\"playPay\":\"\"}";
    private String              sorts;
    private String              travelId;
    private String              travelStyle;
    /**
     * A plain string-to-string map, held as given by the setter and not copied.
     */
    private Map<String, String> personalLetterMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getInfoStr() {
        return infoStr;
    }

    public void setInfoStr(String infoStr) {
        this.infoStr = infoStr;
    }

    public String getSorts() {
        return sorts;
    }

    public void setSorts(String sorts) {
        this.sorts = sorts;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    public String getTravelStyle() {
        return travelStyle;
    }

    public void setTravelStyle(String travelStyle) {
        this.travelStyle = travelStyle;
    }

    public Map<String, String> getPersonalLetterMap() {
        return personalLetterMap;
    }

    public void setPersonalLetterMap(Map<String, String> personalLetterMap) {
        this.personalLetterMap = personalLetterMap;
    }

    /**
     * The info string is printed raw, so its JSON quotes appear inside the single-quoted value.
     */
    @Override
    public String toString() {
        return "PersonalLetter{" + "id='" + id + '\'' + ", date='" + date + '\'' + ", title='" + title + '\'' + ", cover='" + cover + '\'' + ", infoStr='" + infoStr
                + '\'' + ", sorts='" + sorts + '\'' + ", travelId='" + travelId + '\'' + ", travelStyle='" + travelStyle + '\'' + ", personalLetterMap="
                + personalLetterMap + '}';
    }
}
