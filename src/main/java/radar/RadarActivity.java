package radar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;

/**
 * Hosts the radar screen: the layout holds the map and the radar controls, RadarFragment drives
 * them. The intent carries the radar location and server (see {@link #createIntent}).
 */
public class RadarActivity extends AppCompatActivity {
    public static final String EXTRA_API = "extra_api";
    public static final String EXTRA_RESOLVED_LOCATION_ID = "extra_resolved_location_id";
    public static final String EXTRA_BASE_URL = "extra_base_url";
    public static final String EXTRA_NETWORK_ID = "extra_network_id";
    public static final String EXTRA_CONTENT_PROVIDER_ID = "extra_content_provider_id";
    public static final String EXTRA_LOC_CAT = "extra_loc_cat";
    public static final String EXTRA_LAT = "extra_lat";
    public static final String EXTRA_LONG = "extra_long";

    private static final String FRAGMENT_TAG = "radar";

    /**
     * @param locationId  resolved id of the location shown
     * @param category    radar region of the location
     * @param baseUrl     radar tile server
     * @param login       tile server login ("network id")
     * @param password    tile server password ("content provider id")
     */
    public static Intent createIntent(Context context, String locationId, double latitude, double longitude,
                                      LocationCategory category, String baseUrl, String login, String password, int api) {
        Intent intent = new Intent(context, RadarActivity.class);
        intent.putExtra(EXTRA_RESOLVED_LOCATION_ID, locationId);
        intent.putExtra(EXTRA_LAT, latitude);
        intent.putExtra(EXTRA_LONG, longitude);
        intent.putExtra(EXTRA_LOC_CAT, category.getKey());
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        intent.putExtra(EXTRA_NETWORK_ID, login);
        intent.putExtra(EXTRA_CONTENT_PROVIDER_ID, password);
        intent.putExtra(EXTRA_API, api);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar_activity);
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.radar_fragment_container, new RadarFragment(), FRAGMENT_TAG)
                    .commitNow();
        }
    }
}
