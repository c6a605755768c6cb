package app.landscape.undo;

import core.AppContext;
import app.config2.Log2;

import app.backstack.MainFragment;

import app.core.HostController;

import app.config.AppRegistry;

import app.remoteconfig.RemoteConfigController;

import app.settings2.GeneralOptions;
import app.settings2.PromoState;

import app.config2.DebugFlags;
import platform.ErrorUtils;

import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.SkinButton;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

import kotlin.Unit;

/**
 * Turns the header's right button into a more-menu button. When it is first added to the stage, it
 * checks on the main thread whether to highlight it for an unseen discount. Any highlighting
 * starts back on the app's thread. A tap stops the highlight, opens the menu and marks the
 * discount as seen. The disposed flag makes queued tasks that run after dispose return without
 * touching the icon.
 */
public class MoreButtonController {
    private HeaderController owner;
    private SkinButton icon;
    private boolean disposed;

    public MoreButtonController(HeaderController owner) {
        this.owner = owner;
    }

    public void dispose() {
        // Set first so that checkHighlight and the tap task, if still queued, return early.
        disposed = true;
        // The skin's highlight is stopped only while the icon is on a stage.
        if (icon.getStage() != null) {
            HighlightableComponent highlightable = (HighlightableComponent) icon.getDefaultSkin();
            if (highlightable.isHighlighting()) {
                try {
                    highlightable.stopHighlight();
                } catch (Exception e) {
                    String message = "Unexpected crash, cause...\n" + ErrorUtils.getStackTrace(e);
                    // Debug builds rethrow; other builds log the stack trace and go on.
                    if (DebugFlags.isDebug) {
                        throw new RuntimeException(message);
                    }
                    Log2.log(message);
                }
            }
        }
        icon = null;
    }

    public void init() {
        float scale = owner.getApp().getGlHost().getStage().getUiManager().scale;
        TextureAtlas atlas = CoreGlView.getThreadInstance().uiAtlas;

        this.icon = owner.getHeader().rightButton;
        // Role 2 hides the more button.
        if (owner.getApp().getRole() == 2) {
            this.icon.setVisible(false);
        }
        this.icon.setPaddingLeft(owner.padding * scale);
        this.icon.setPaddingRight(owner.padding * scale);

        this.icon.setWidth(owner.getHeader().buttonSize);
        this.icon.setIcon(new TextureQuad(atlas.findFrame("ic_more_vert_white_24dp")));
        this.icon.setAlphaKey("alpha");
        this.icon.tapped.add(clickListener);

        this.icon.getOnAddedToStage().add(addedListener);

    }

    private EventListener addedListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            //we have to run it only once
            icon.getOnAddedToStage().remove(addedListener);
            // The settings, the trial state and the home's data live on the main thread, the icon
            // on this (GL) thread.
            AppContext.getInstance().getThreadController().queue(() -> checkHighlight());
        }

        private void checkHighlight() {
            if (disposed) return;
            RemoteConfigController settings = HostController.getInstance().getSettingsStore();
            // True only when a discount exists and its key is already marked seen.
            boolean isFeatureSeen = settings.hasDiscount() && PromoState.isFeatureSeen(settings.getDiscountSaleKey());
            // The highlight is needed when the trial state is unlocked, the tutorial is complete,
            // the landscape button was tapped, and a discount exists that is not yet seen.
            boolean isHighlightNeeded = AppRegistry.INSTANCE.getTrialState().isUnlocked()
                    && GeneralOptions.isTutorialComplete() && GeneralOptions.isLandscapeButtonTapped()
                    && settings.hasDiscount() && !isFeatureSeen;

            if (isHighlightNeeded) {
                owner.getApp().getThreadController().post(() -> {
                    // Checked again because dispose can run between the queue and the post.
                    if (disposed) return;
                    HighlightableComponent highlightable = (HighlightableComponent) icon.getDefaultSkin();
                    highlightable.startHighlight();
                });
            }
        }
    };

    private EventListener clickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            HighlightableComponent highlightable = (HighlightableComponent) icon.getDefaultSkin();
            if (highlightable.isHighlighting()) {
                highlightable.stopHighlight();
            }

            EventListener self = this;
            AppContext.getInstance().getThreadController().queue(() -> markPromoSeen());
        }

        private Unit markPromoSeen() {
            if (disposed) return null;
            MainFragment fragment = (MainFragment) owner.getApp().getFragment();
            if (fragment == null) {
                throw new IllegalStateException("fragment is null, app.isDisposing()=" + owner.getApp().isDisposing());
            }

            // The menu opens before the promo bookkeeping is done.
            fragment.getMenuController().open();

            RemoteConfigController settings = HostController.getInstance().getSettingsStore();
            String seenPromoId = settings.getDiscountSaleKey();
            // True when the app is free, a discount exists and its key is not yet seen; marking it
            // keeps later highlight checks off for that discount.
            boolean isFeatureSeen = AppRegistry.isFree() && settings.hasDiscount() && !PromoState.isFeatureSeen(seenPromoId);
            if (isFeatureSeen) {
                PromoState.markFeatureSeen(seenPromoId);
            }
            return null;
        }
    };


}
