package factory;

/**
 * The city the caregiver works in: city code, name and its coordinates (lng = locationX,
 * lat = locationY).
 */
public class CityInfo {
    private String citycode;
    private String cityName;
    private String lng;
    private String lat;

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }
}
