/*
 * Builds the header and wires its controllers around it. createHeader first initialises the header
 * and stores it. It then puts the search controller's button in as the title. Only then does it
 * create the location and more-button controllers, which read the header back through getHeader.
 * getOrCreateHeader and getButtonTarget create these pieces on first use.
 */
package app.landscape.undo;

import app.main.AppBase;

public class HeaderController {
    /**
     * Horizontal padding in unscaled units that MoreButtonController applies to the more button,
     * scaled by the UI scale.
     */
    public int padding = 14;
    private AppBase app;
    private HeaderContainer header;
    private LocationController locationController;
    private LocationButtonController searchController;
    private MoreButtonController menuController;
    private HeaderTarget buttonTarget;

    public HeaderController(AppBase app) {
        this.app = app;
    }

    public HeaderContainer createHeader() {
        HeaderContainer header = new HeaderContainer(app);
        header.init();
        // Stored before the controllers are made, because MoreButtonController.init reads
        // getHeader().rightButton.
        this.header = header;

        searchController = new LocationButtonController(app, header);
        header.setTitle(searchController.getButton());

        locationController = new LocationController(this);
        locationController.init();

        menuController = new MoreButtonController(this);
        menuController.init();

        return header;
    }

    /**
     * Each controller is checked for null, since dispose may run before createHeader.
     */
    public void dispose() {
        if (searchController != null) {
            searchController.detach();
        }
        if (locationController != null) {
            locationController.dispose();
        }
        if (menuController != null) {
            menuController.dispose();
        }
    }

    public AppBase getApp() {
        return app;
    }

    public LocationController getLocationController() {
        return locationController;
    }

    public LocationButtonController getSearchController() {
        return searchController;
    }

    public HeaderContainer getHeader() {
        return header;
    }


    /**
     * The header's left button as a target for button guides; made once, on first use.
     */
    public HeaderTarget getButtonTarget() {
        if (buttonTarget == null) {
            buttonTarget = new HeaderTarget(this, getOrCreateHeader().leftButton);
        }
        return buttonTarget;
    }

    public HeaderContainer getOrCreateHeader() {
        if (header == null)
            header = createHeader();
        return header;
    }
}
