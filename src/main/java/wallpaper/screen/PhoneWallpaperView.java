/*
 * Lays out the phone wallpaper screen. doLayout stretches the inspector across the width and
 * stacks the landscape panel below it, then sizes the top dim, landscape host, bottom adapter,
 * dark glass and debug stats from the wallpaper settings. The bottom adapter appears only in
 * portrait orientation. doLayout does nothing before buildContent or after doBeforeChildrenDispose
 * clears the holder. Each pass ends with a scheduler flush and a render request.
 */
package wallpaper.screen;

import app.device.ScreenInfo;
import app.host2.WidgetHost;
import app.landscape.undo.LandscapePanel;
import app.landscape3.TopCoverRenderable;
import app.landscape7.DebugStatsView;
import app.config2.Log2;
import app.settings.InspectorSettings;
import app.settings.WallpaperSettings;
import app.settings2.DebugSettings;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.gl.display.ValidatedDisplayObject;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Stage;
import rs.lib.thread.ThreadControllers;

import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.wallpaper.Wallpaper;

public class PhoneWallpaperView extends LandscapeScreen {
    private PhoneInspectorHolder phoneInspectorHolder;

    public PhoneWallpaperView(Wallpaper.WallpaperEngine engine) {
        super(engine);
    }

    /**
     * Gives -1 when the setting is off and the configured offset otherwise. A configured value of
     * -1 means the full bottom inset in portrait and 0 in landscape orientation. Unlike the
     * classic screen, the hidden state does not zero the result here.
     */
    private int computeBottomOffset() {
        int result = -1;
        if (WallpaperSettings.isBottomOffsetEnabled()) {
            result = WallpaperSettings.getBottomOffset();
            if (result == -1) {
                result = (int) (ScreenInfo.getInstance().getBottomInset() * 1.0f);
                if (!getStage().isPortraitOrientation()) result = 0;
            }
        }
        return result;
    }

    @Override
    protected void buildContent() {
        phoneInspectorHolder = new PhoneInspectorHolder(engine.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (phoneInspectorHolder != null) {
            phoneInspectorHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        if (phoneInspectorHolder == null) return;
        Stage stage = engine.getView().getStage();
        WidgetHost uiManager = stage.getUiManager();
        float scale = uiManager.scale;
        // x serves as both the side margin and the vertical gap: at scale 2 it is 5, and y starts
        // at index plus 117.5.
        float x = 2.5f * scale;
        float y = index + x + 56.25f * scale;
        boolean showInspector = InspectorSettings.isInspectorVisible();
        PhoneInspector inspector = phoneInspectorHolder.getInspector();
        if (showInspector && inspector == null) {
            inspector = phoneInspectorHolder.createInspector();
            hud.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(showInspector);
        }
        if (showInspector) {
            inspector.validate();
            inspector.setX(x);
            inspector.setY((float) Math.floor(y));
            // Stretched between equal margins: a 1080-wide screen at scale 2 gives an inspector
            // 1070 wide.
            inspector.setWidth(getWidth() - x * 2);
            // The panel goes one margin below the inspector, or at the starting y when the
            // inspector is hidden.
            y += inspector.getHeight() + x;
        }

        LandscapePanel panel = landscapePanel;
        if (panel != null) {
            // Centered horizontally and truncated to an int.
            panel.setX((int) (getWidth() / 2 - panel.getWidth() / 2));
            panel.setY(y);
        }

        LocationLabel locationLabel = hudLayout;
        if (locationLabel.isVisible()) {
            locationLabel.validate();
            locationLabel.setX((float) Math.floor(getWidth() / 2 - locationLabel.getWidth() / 2));
            locationLabel.setY((float) Math.floor(getHeight() / 2 - locationLabel.getHeight() / 2));
        }

        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();
        // A zero-sized stage ends the pass; the HUD positions set above are kept.
        if (stageWidth == 0 || stageHeight == 0) {
            Log2.warn("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        // Dark glass takes precedence over the top dim when both settings are on.
        boolean showTopDim = WallpaperSettings.isTopDimEnabled() && !WallpaperSettings.isDarkGlassEnabled();
        TopCoverRenderable topCoverRenderable = getTopCover();
        DisplayObjectUtils.setChildAttachedAtEnd(this, topCoverRenderable, showTopDim);
        if (showTopDim) {
            ColorUtils.fillColorTransform(topCoverRenderable.requestColorTransform(), 0, 1);
            topCoverRenderable.applyColorTransform();
            topCoverRenderable.setSize(stageWidth, (int) (82f * scale));
        }

        Landscape landscape = getLandscape();

        // Landscape orientation never gets the adapter, so its bottom offset is always 0.
        boolean showPhoneAdapter = WallpaperSettings.isBottomOffsetEnabled()
                && getStage().isPortraitOrientation()
                && !isSkyOrOcean(landscape);

        WallpaperScreenManager wallpaperViewController = engine.getView();
        bottomOffset = showPhoneAdapter ? computeBottomOffset() : 0;
        // For example, an offset of 100 at scale 2 gives a landscape top offset of 200.
        float landscapeTopOffset = bottomOffset + 50 * scale;

        getLandscapeContext().setTopOffset(landscapeTopOffset);
        // Shifts the content up by the bottom offset unless the screen is hidden.
        animateOffsetY(this.hidden ? 0f : -bottomOffset);

        ValidatedDisplayObject landscapeHost = wallpaperViewController.screen.landscapeController.host;
        // The landscape host always covers the whole stage; the adapter extends below it.
        landscapeHost.setSize(stageWidth, stageHeight);

        DisplayObjectUtils.setChildAttachedAtEnd(container, hostAdapter, showPhoneAdapter);
        if (showPhoneAdapter) {
            hostAdapter.setX(0.0f);
            hostAdapter.setY(landscapeHost.getHeight());
            hostAdapter.setSize(getWidth(), bottomOffset);
            // The adapter is as tall as the bottom offset and sits right under the landscape host.
            hostAdapter.setOffsetY(landscapeHost.getHeight() - bottomOffset);
        }

        boolean showDarkGlass = WallpaperSettings.isDarkGlassEnabled() && !this.hidden;
        if (showDarkGlass) {
            ColorQuad darkGlassQuad = getDarkGlass();
            darkGlassQuad.setSize(stageWidth, stageHeight);
            updateDarkGlassAlpha(darkGlassQuad);
        }
        // Dark glass is attached to this screen rather than to container, and is detached when
        // hidden or disabled.
        DisplayObjectUtils.setChildAttachedAtEnd(this, darkGlass, showDarkGlass);

        boolean showDebugStats = DebugSettings.isNanoMonitor();
        DebugStatsView debugStats = debugStatsView;
        // Debug stats are added on first use and are only shown or hidden after that.
        if (showDebugStats && debugStats.parent == null) {
            addChild(debugStats);
        }
        debugStats.setVisible(showDebugStats);
        if (showDebugStats) {
            debugStats.validate();
            debugStats.setX(0.0f);
            debugStats.setY(stageHeight / 2);
        }
        // Flushes queued scheduler work so the requested frame includes the layout changes.
        ThreadControllers.getCurrentController().getScheduler().flush();
        engine.glView.requestRender();
    }
}
