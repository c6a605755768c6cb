/*
 * Lays out the classic wallpaper screen. buildContent creates the inspector holder, and doLayout
 * first stacks the inspector and landscape panel downward from a scaled top position and centers
 * the location label. It then sizes the top dim, landscape host, bottom adapter, dark glass and
 * debug stats according to the wallpaper settings. doLayout does nothing once
 * doBeforeChildrenDispose has cleared the holder. It ends by flushing the current thread's
 * scheduler and requesting a GL render.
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
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Stage;
import rs.lib.thread.ThreadControllers;

import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.wallpaper.Wallpaper;

public class ClassicWallpaperView extends LandscapeScreen {
    private ClassicInspectorHolder classicInspectorHolder;

    public ClassicWallpaperView(Wallpaper.WallpaperEngine engine) {
        super(engine);
    }

    /**
     * Gives -1 when the bottom offset setting is off and the configured offset otherwise. A
     * configured value of -1 means three quarters of the screen's bottom inset, so an inset of 96
     * gives 72. A hidden screen gets 0 in every case.
     */
    private int computeBottomOffset() {
        int myPreferredMaxBottomOffset = -1;
        if (WallpaperSettings.isBottomOffsetEnabled()) {
            myPreferredMaxBottomOffset = WallpaperSettings.getBottomOffset();
            if (myPreferredMaxBottomOffset == -1) {
                myPreferredMaxBottomOffset = (int) (ScreenInfo.getInstance().getBottomInset() * 0.75f);
            }
        }
        return this.hidden ? 0 : myPreferredMaxBottomOffset;
    }

    @Override
    protected void buildContent() {
        classicInspectorHolder = new ClassicInspectorHolder(engine.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (classicInspectorHolder != null) {
            classicInspectorHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // With no holder, before buildContent or after dispose, nothing is laid out.
        if (classicInspectorHolder == null) return;
        Stage stage = engine.getView().getStage();
        WidgetHost uiManager = stage.getUiManager();
        float scale = uiManager.scale;
        // Values are in scaled units: at scale 2, y starts at 180, the margin is 20 and the
        // padding is 5.
        float y = 90 * scale;
        float rightMargin = 10f * scale;
        float padding = 2.5f * scale;


        boolean showInspector = InspectorSettings.isInspectorVisible();
        ClassicInspector inspector = classicInspectorHolder.getInspector();
        // The inspector is created and added to the HUD on first need; later passes only show or
        // hide it.
        if (showInspector && inspector == null) {
            inspector = classicInspectorHolder.createInspector();
            hud.addChild(inspector);
        }

        if (inspector != null) {
            inspector.setVisible(showInspector);
        }
        
        if (showInspector) {
            inspector.validate();
            // Right-aligned and floored to whole pixels: a width of 1080, a margin of 20 and a
            // 300-wide inspector give x=760.
            inspector.setX((float) Math.floor(getWidth() - rightMargin - inspector.getWidth()));
            inspector.setY((float) Math.floor(y));
            // The landscape panel is placed below the inspector plus padding, or at the starting y
            // when the inspector is hidden.
            y += inspector.getHeight() + padding;
        }

        LandscapePanel panel = landscapePanel;
        if (panel != null) {
            panel.validate();
            panel.setX((int) (getWidth() / 2.0f - panel.getWidth() / 2.0f));
            panel.setY(y);
        }

        LocationLabel locationLabel = hudLayout;
        if (locationLabel.isVisible()) {
            locationLabel.validate();
            // The location label is centered on the screen and does not take part in the vertical
            // stacking.
            locationLabel.setX((float) Math.floor(getWidth() / 2 - locationLabel.getWidth() / 2));
            locationLabel.setY((float) Math.floor(getHeight() / 2 - locationLabel.getHeight() / 2));
        }

        WallpaperScreenManager wallpaperViewController = engine.getView();
        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();

        // A zero-sized stage stops the pass here; the HUD positions set above stay applied.
        if (stageWidth == 0 || stageHeight == 0) {
            Log2.warn("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        // Top dim and dark glass exclude each other: with both enabled, only dark glass is shown.
        boolean showTopDim = WallpaperSettings.isTopDimEnabled() && !WallpaperSettings.isDarkGlassEnabled();
        TopCoverRenderable topCoverRenderable = getTopCover();
        DisplayObjectUtils.setChildAttachedAtEnd(this, topCoverRenderable, showTopDim);
        if (showTopDim) {
            ColorUtils.fillColorTransform(topCoverRenderable.requestColorTransform(), 0, 1);
            topCoverRenderable.applyColorTransform();
            // The top cover spans the stage width and is 82 scaled units tall.
            topCoverRenderable.setSize(stageWidth, (int) (82f * scale));
        }

        LandscapeHost landscapeHost = wallpaperViewController.screen.landscapeController.host;
        landscapeHost.setSize(stageWidth, stageHeight);
        Landscape landscape = landscapeHost.getLandscape();

        // The bottom adapter is used only when the offset setting is on and the landscape is
        // neither sky nor ocean.
        boolean showPhoneAdapter = WallpaperSettings.isBottomOffsetEnabled() && !isSkyOrOcean(landscape);

        bottomOffset = showPhoneAdapter ? computeBottomOffset() : 0;
        // Without the adapter the offset is 0 and the top offset is 50 scaled units; an offset of
        // 72 at scale 2 gives 172.
        float topOffset = bottomOffset + 50 * scale;

        landscapeHost.getContext().setTopOffset(topOffset);
        // Shifts the content up by the bottom offset; a hidden screen returns to 0.
        animateOffsetY(hidden ? 0f : -bottomOffset);
        
        DisplayObjectUtils.setChildAttachedAtEnd(container, hostAdapter, showPhoneAdapter);
        if (showPhoneAdapter) {
            hostAdapter.setX(0);
            // The adapter fills the strip directly below the landscape host, with the bottom
            // offset as its height.
            hostAdapter.setY(landscapeHost.getHeight());
            hostAdapter.setSize(getWidth(), bottomOffset);
            hostAdapter.setOffsetY(landscapeHost.getHeight() - bottomOffset);
        }

        boolean showDarkGlass = WallpaperSettings.isDarkGlassEnabled() && !hidden;
        if (showDarkGlass) {
            ColorQuad darkGlassQuad = getDarkGlass();
            darkGlassQuad.setSize(stageWidth, stageHeight);
            updateDarkGlassAlpha(darkGlassQuad);
        }
        // Dark glass is attached to container and is detached when the screen is hidden or the
        // setting is off.
        DisplayObjectUtils.setChildAttachedAtEnd(container, darkGlass, showDarkGlass);

        boolean showDebugStats = DebugSettings.isNanoMonitor();
        DebugStatsView debugStats = debugStatsView;
        // Debug stats are added once and are only toggled visible on later passes.
        if (showDebugStats && debugStats.parent == null) {
            addChild(debugStats);
        }
        debugStats.setVisible(showDebugStats);
        if (showDebugStats) {
            debugStats.validate();
            debugStats.setX(0.0f);
            debugStats.setY(stageHeight / 2);
        }

        // Pending scheduled work is flushed before the render request, so the next frame reflects
        // it.
        ThreadControllers.getCurrentController().getScheduler().flush();
        engine.glView.requestRender();
    }
}
