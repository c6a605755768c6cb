/*
 * Leads the user to the landscape collection. launch submits onGuideReady to the model's thread
 * controller, which shows a button hint on the header. The hint's shown callback posts onShown to
 * the main thread; onShown either ends the guide early or opens the collection with scroll and
 * gallery extras. The guide completes through two paths: the hint closing with ACTION_CLOSE
 * (glFinishListener) or the collection returning a result while the host is ready
 * (galleryResultListener). landscapeSignal fires just before the collection opens.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;

import app.common.AnalyticsEvents;
import app.config2.Log2;
import core.AppContext;

import app.gallery.GalleryResultListener;

import app.i18n.Localization;

import rs.lib.mp.event.Signal;

import app.config2.Analytics;

import java.util.HashMap;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.landscape.undo.ButtonGuideController;
import app.landscape.undo.HeaderTarget;

public class LandscapeDiscoveryGuide extends TimedGuide {
  public Signal<Object> landscapeSignal = new Signal<Object>();
  /**
   * Set true when the hint closes with ACTION_CLOSE, or when gallery buttons were requested and
   * the result does not clear the discovery extra.
   */
  public boolean galleryCompleted = false;
  public String title = null;
  public String scrollToLandscape = null;
  public boolean scrollToMiddle = false;
  public boolean showGalleryButtons = false;
  /** A landscape to show in the collection when no scroll target is given. */
  public String landscapeId = null;
  /** Started from an offer dialog; reported with the analytics event. */
  public boolean fromOffer = false;
  /**
   * Copied into the button hint's mode; defaults to ACTION_HIDE.
   */
  public int type = ButtonGuideController.ACTION_HIDE;
  private EventListener glFinishListener = new EventListener<Event>() {
	  // Returns null. The Unit return type exists only to satisfy the submit callback.
	  private Unit glFinish() {
		  if (LandscapeDiscoveryGuide.this.destroyed) return null;
      if (LandscapeDiscoveryGuide.this.getModel() == null) {
        Log2.logWithContext("Guide.glFinish(), app is null, skipped", "this=LandscapeDiscoveryGuide");
        return null;
      }
		  LandscapeDiscoveryGuide.this.complete();
		  return null;
	  }

    public void onEvent(Event e) {
      ButtonGuideController.ButtonGuideEvent event = (ButtonGuideController.ButtonGuideEvent)e;
      // The listener removes itself, so each hint's hide is handled once.
      event.guide.onHidden.removeListener(this);
      // Any action other than ACTION_CLOSE leaves the guide running.
      galleryCompleted = event.action == ButtonGuideController.ACTION_CLOSE;
      if (!galleryCompleted) return;
      AppContext.getInstance().getMainThread().submit(() -> glFinish());
    }
  };

  private GalleryResultListener galleryResultListener = new GalleryResultListener() {
    public void onResult(Intent data) {
      // The extra defaults to true when absent, so a null result or a missing key both count as no
      // landscape.
      boolean haveLandscape = data != null && !data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
      if (LandscapeDiscoveryGuide.this.showGalleryButtons && !haveLandscape) {
        LandscapeDiscoveryGuide.this.galleryCompleted = true;
      }
      // When the host is not ready, the result only records galleryCompleted.
      if (LandscapeDiscoveryGuide.this.isHostReady()) {
        LandscapeDiscoveryGuide.this.complete();
      }
    }
  };

  public LandscapeDiscoveryGuide(GuideController host) {
    super(host);
    this.title = Localization.translate("Landscape collection");
  }

  private void openLandscapeGuide() {
	  HeaderTarget target = getModel().getGlHost().screen.getHeaderController().getButtonTarget();
	  ButtonGuideController buttonGuide = new ButtonGuideController(target, new Runnable() {
		  private Unit onShown() {
        // Both early exits end the guide without opening the collection.
        if (LandscapeDiscoveryGuide.this.isCompleted()) {
          LandscapeDiscoveryGuide.this.complete();
          return null;
        }
		    if (getModel().isLaunched()) {
			    LandscapeDiscoveryGuide.this.complete();
			    return null;
		    }
		    LandscapeDiscoveryGuide.this.openLandscape();
        return null;
		  }

      @Override
      public void run() {
        AppContext.getInstance().getMainThread().submit(() -> onShown());
	    }
    });
    buttonGuide.setText(this.title);
    buttonGuide.mode = this.type;
    buttonGuide.onHidden.add(this.glFinishListener);
    buttonGuide.show();
  }

  private void openLandscape() {
    Bundle bundle = new Bundle();
    // scrollToLandscape wins over landscapeId; both may be null, giving a null scroll target.
    bundle.putString("extra_scroll_to_landscape", this.scrollToLandscape != null ? this.scrollToLandscape : this.landscapeId);
    bundle.putBoolean("extra_scroll_to_middle", this.scrollToMiddle);
    // The same key is read back in galleryResultListener to tell whether the discovery buttons
    // were handled.
    if (this.showGalleryButtons) bundle.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		this.landscapeSignal.emit();
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "landscape_discovery_guide_open_landscape");
		params.put("fromOffer", Boolean.toString(this.fromOffer));
		Analytics.logEvent(AnalyticsEvents.guide, params);
		this.getHost().getLandscapeController().openLandscapes(bundle, this.galleryResultListener);
  }

  private Unit onGuideReady() {
    // The guide may have completed between launch and this submitted task running.
    if (isCompleted()) return null;
    this.openLandscapeGuide();
	  return null;
  }

  @Override
  protected void launch() {
	  this.getModel().getThreadController().submit(() -> onGuideReady());
  }
}
