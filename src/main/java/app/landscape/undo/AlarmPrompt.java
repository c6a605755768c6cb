/*
 * Shows a two-button alarm prompt (snooze and dismiss) on the HUD host and records which one was
 * tapped. The view is built by createView, or lazily by the first show, and show and hide toggle
 * the button animations, the fade, and the host's visible and active flags together. A tap stores
 * its code in choice, hides the prompt, and fires onHidden, so listeners read choice after the
 * host has already been told the prompt is gone.
 */
package app.landscape.undo;

import app.i18n.Localization;
import app.device.DeviceInfo;
import app.config2.Log2;
import layout.HorizontalLayout;
import rs.lib.gl.ui.ContentContainer;
import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.event.Signal;
import yo.lib.mp.gl.core.CoreGlView;

public class AlarmPrompt {

	/**
	 * Animator for the snooze button. It and dismissAnimator are only created in createView, so
	 * they are null until the view exists.
	 */
	private ButtonAnimator buttonGroup;
	private RotationAnimator dismissAnimator;
	private UiControl container;
	private HudStage host;
	private EventListener snoozeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Log2.log("Snooze");
			// 1 = snooze
			choice = 1;
			hide();
		}
	};
	private EventListener dismissListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Log2.log("Dismiss");
			// 2 = dismiss
			choice = 2;
			hide();
		}
	};
	public Signal onHidden = new Signal();
	private boolean shown =false;
	/**
	 * Stays -1 until a button is tapped or reset runs. Listeners set 1 or 2 before calling hide,
	 * so onHidden listeners can read the tap's value.
	 */
	public int choice = -1;

	public AlarmPrompt(HudStage host) {
		this.host = host;
	}

	private SkinButton createButton() {
		SkinButton button = new SkinButton();
		button.name = "alarm-prompt-button";
		return button;
	}

	/**
	 * Skips the animators and the container until createView has run, since both are built there;
	 * calling reset before the first show only updates the host and fires onHidden.
	 */
	private void hide() {
		shown = false;
		if (container != null) {
			buttonGroup.stop();
			dismissAnimator.stop();
			container.setTargetAlpha(0);
		}
		host.setAlarmPromptVisible(false);
		host.setAlarmPromptActive(false);
		host.invalidate();
		// Fired last, after the host flags are cleared and the host is invalidated.
		onHidden.fire();
	}

	public void reset() {
		// Cleared before hide so onHidden listeners see -1 rather than a stale earlier choice.
		choice = -1;
		hide();
	}

	public UiControl createView() {
		float uiScale = host.getStage().getUiManager().scale;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setAlign(2);
		// The gap scales with the UI scale. For example, scale 2 gives 128 on large screens and 32
		// otherwise.
		layout.setGap(DeviceInfo.isLargeScreen ? 64*uiScale : 16*uiScale);
		LayoutContainer box = new LayoutContainer(layout);
		// container doubles as the "view built" marker that show and hide test.
		container = box;
		// Starts transparent so that show's target alpha of 1 fades it in from nothing.
		container.setAlpha(0);
		float padding = 8*uiScale;
		TextureAtlas uiAtlas = CoreGlView.getThreadInstance().uiAtlas;
		{
			String alarmButtonName = "ic_snooze";
			SkinButton button = createButton();
			button.init();
			button.setPadding(padding);
			button.setIconAlignment(SkinButton.ALIGN_LEFT);
			button.setIcon(new TextureQuad(uiAtlas.findFrame(alarmButtonName)));
			button.getOrCreateLabel().setText(Localization.translate("Snooze"));
			HighlightableComponent skin = (HighlightableComponent) button.getDefaultSkin();
			// The colour is given with a zero top byte, and its opacity is set separately on the
			// next line.
			skin.setNormalColor(0x003375D7);
			// Alpha 80 percent.
			skin.setNormalAlpha(80 / 100f);
			// The snooze button gets a ButtonAnimator and the dismiss button a RotationAnimator,
			// both driven by the landscape ticker.
			buttonGroup = new ButtonAnimator(host.getLandscapeContext().ticker, button);
			button.tapped.add(snoozeListener);
			box.addChild(new ContentContainer(button));
		}
		{
			String alarmButtonName = "ic_alarm_off";
			SkinButton button = createButton();
			button.init();
			button.setPadding(padding);
			button.setIconAlignment(SkinButton.ALIGN_LEFT);
			button.setIcon(new TextureQuad(uiAtlas.findFrame(alarmButtonName)));
			button.getOrCreateLabel().setText(Localization.translate("Dismiss"));
			HighlightableComponent skin = (HighlightableComponent) button.getDefaultSkin();
			skin.setNormalColor(0x0040AA2E);
			// Alpha 80 percent.
			skin.setNormalAlpha(80 / 100f);
			dismissAnimator = new RotationAnimator(host.getLandscapeContext().ticker, button);
			button.tapped.add(dismissListener);
			box.addChild(new ContentContainer(button));
		}
		return container;
	}

	public UiControl getView() {
		return container;
	}

	public boolean isShown() {
		return shown;
	}

	public void show() {
		// A view made earlier by a direct createView call is reused. Otherwise it is built here,
		// before the animators it creates are started.
		if (container == null) {
			createView();
		}
		buttonGroup.start();
		dismissAnimator.start();
		shown = true;
		container.setTargetAlpha(1);
		host.setAlarmPromptVisible(true);
		host.setAlarmPromptActive(true);
		host.invalidate();
	}
}
