/*
 * Describes one circular area from campaign JSON and converts it for the platform. toGeofence
 * builds a Play Services Geofence keyed by the area id and logs its settings, and toLocation gives
 * the centre point as an Android Location. fromJson requires area_id, latitude, longitude and
 * radius, and throws JSONException when any of them is missing.
 */
package app.geofence.campaign;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.integration.util.Logger;

public class GeofencingArea {

    private String areaId;
    private double latitude;
    private double longitude;
    /**
     * Radius in metres, as setCircularRegion takes it; toGeofence raises it to at least 100.
     */
    private int radius;
    private long geofenceId;
    /**
     * Shared by all instances for the debug summary that toGeofence writes.
     */
    private static final Logger log = new Logger(GeofencingArea.class);

    public static GeofencingArea fromJson(JSONObject jSONObject) throws JSONException {
        GeofencingArea geofencingArea = new GeofencingArea();
        geofencingArea.setAreaId(jSONObject.getString("area_id"));
        geofencingArea.setLatitude(jSONObject.getDouble("latitude"));
        geofencingArea.setLongitude(jSONObject.getDouble("longitude"));
        geofencingArea.setRadius(jSONObject.getInt("radius"));

        return geofencingArea;
    }

    public static List<GeofencingArea> listFromJson(JSONArray jSONArray) throws JSONException {
        List<GeofencingArea> list = new ArrayList<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            list.add(fromJson(jSONArray.getJSONObject(i)));
        }
        return list;
    }

    /**
     * transitionType goes to the builder unchanged, so the caller chooses enter, exit or a
     * combined bit mask.
     */
    public Geofence toGeofence(int transitionType) {
        // The floor is written back to the field, so an area parsed with radius 40 reports 100
        // from getRadius after the first call.
        if (this.radius < 100) {
            this.radius = 100;
        }

        Geofence.Builder geofenceBuilder = new Geofence.Builder();
        geofenceBuilder.setRequestId(this.areaId);
        geofenceBuilder.setTransitionTypes(transitionType);
        geofenceBuilder.setCircularRegion(this.latitude, this.longitude, this.radius);
        // -1 means the geofence never expires
        geofenceBuilder.setExpirationDuration(-1L);
        Geofence geofence = geofenceBuilder.build();

        StringBuilder builder = new StringBuilder();
        builder.append("Creating Geofence with the following requirements :");
        builder.append("\n");
        builder.append("Area Id : ");
        builder.append(this.areaId);
        builder.append("\n");
        builder.append("Transition type : ");
        // Only the single ENTER and EXIT values get names; anything else, such as both flags
        // combined (3), is logged as a number.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                builder.append("Geofence.GEOFENCE_TRANSITION_ENTER");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                builder.append("Geofence.GEOFENCE_TRANSITION_EXIT");
                break;
            default:
                builder.append(transitionType);
                break;
        }
        builder.append("\n");
        builder.append("Latitude : ");
        builder.append(String.valueOf(this.latitude));
        builder.append("\n");
        builder.append("Longitude : ");
        builder.append(String.valueOf(this.longitude));
        builder.append("\n");
        builder.append("Radius : ");
        builder.append(String.valueOf(this.radius));
        builder.append("\n");

        log.debug(builder.toString());

        return geofence;
    }

    public String getAreaId() {
        return this.areaId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setGeofenceId(long geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * The provider string is only a label, and the radius is not carried over, so the result
     * represents the centre point alone.
     */
    public Location toLocation() {
        Location location = new Location("CampaignGeofencingArea");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getRadius() {
        return this.radius;
    }
}
