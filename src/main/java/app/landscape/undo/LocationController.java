package app.landscape.undo;

import java.util.HashMap;

import app.backstack.MainFragment;
import app.config2.Analytics;
import app.settings2.GeneralOptions;
import core.AppContext;
import kotlin.Unit;
import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;
import yo.lib.mp.gl.core.CoreGlView;

/**
 * Sets up the header's left button as the landscape button: a tap opens the landscape collection
 * and marks the button as tapped (the landscape guides and the discount highlight read that).
 */
public class LocationController {
    private final HeaderController owner;
    private SkinButton button;
    private boolean disposed;

    public LocationController(HeaderController owner) {
        this.owner = owner;
    }

    public void init() {
        float scale = owner.getApp().getGlHost().getStage().getUiManager().scale;
        TextureAtlas atlas = CoreGlView.getThreadInstance().uiAtlas;

        button = owner.getHeader().leftButton;
        // Like the menu button, the landscape button is hidden for app role 2.
        if (owner.getApp().getRole() == 2) {
            button.setVisible(false);
        }
        button.setPaddingLeft(owner.padding * scale);
        button.setPaddingRight(owner.padding * scale);
        button.setWidth(owner.getHeader().buttonSize);
        button.setIcon(new TextureQuad(atlas.findFrame("ic_landscape_white_24dp")));
        button.setAlphaKey("alpha");
        button.tapped.add(tapListener);
    }

    public void dispose() {
        disposed = true;
        if (button != null) {
            button.tapped.remove(tapListener);
            button = null;
        }
    }

    public SkinButton getButton() {
        return button;
    }

    private final EventListener<Event> tapListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The fragment is touched on the main thread, by then the controller may be disposed.
            AppContext.getInstance().getThreadController().queue(() -> openLandscapes());
        }
    };

    private Unit openLandscapes() {
        if (disposed) return null;
        MainFragment fragment = (MainFragment) owner.getApp().getFragment();
        if (fragment == null) return null;
        GeneralOptions.markLandscapeButtonTapped();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("name", "header_open_landscape");
        Analytics.logEvent("action", properties);
        fragment.getLandscapeController().open(null, null);
        return null;
    }
}
