/*
 * Runs the egg-hunt badge: an egg icon with the remaining egg count and an idea-bulb hint, active
 * while the landscape light is active. While on stage it tracks the EggModel's remaining count,
 * restarting on each change a timer whose tick enables the bulb, and posts completion or first-egg
 * reports to the main thread. A tap shows a play-again dialog when nothing remains, an idea dialog
 * when no egg lies in another landscape, and otherwise a guide naming where to look. Constructor
 * listeners are removed in doDispose, stage listeners in doStageRemoved.
 */
package app.belrinex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.config2.Analytics;
import app.config.AppRegistry;
import app.datetime.PeriodicTimer;
import app.device.DeviceInfo;
import app.display.Shadow;
import app.display.TapListener;
import app.egg.Egg;
import app.egg.EggModel;
import app.font.TextField;
import app.host2.WidgetFonts;
import app.landscape.undo.ButtonGuideController;
import hud.GuideHost;
import app.i18n.Localization;
import app.landscape4.LandscapeContext;
import app.main.AppBase;
import core.AppContext;
import platform.DeviceType;
import app.device2.Assertions;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;

import yo.app.R;
import yo.lib.mp.gl.core.CoreGlView;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class EggHuntBadge extends Badge {

	/**
	 * Reruns update on each day change so the light-driven active state is rechecked.
	 */
	private final EventListener settingsListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private final EventListener eggCountListener;
	private final EventListener landscapeListener;
	private final EventListener eggStateListener;
	private TextureQuad eggIcon;
	private TextField countText;
	private IdeaBulbHint ideaBulb;
	private PeriodicTimer timer;

	private final EventListener timeoutListener;

	private AppBase context;
	private boolean eggsEnabled;
	/**
	 * Despite the name, holds EggModel.getRemainingCount(); 0 means no eggs remain.
	 */
	private int foundCount;

	private TapListener touchRegistry;
	private final TapListener.TapHandler touchHandler;

	public EggHuntBadge(final AppBase context) {
		super();
		touchHandler = new TapListener.TapHandler() {
			@Override
			public void handle(PixiEvent event) {
				if(foundCount == 0) {
					// every egg was found
					AppContext.get().getMainThread().post(()->{
						showPlayAgainDialog();
						return null;
					});
					return;
				}
				String landscapeId = context.getGlHost().hudStage.getLandscape().getInfo().getId();
				Egg e = getEggController().findEgg(landscapeId);
				// No egg, or an egg in this same landscape, gives the idea dialog; an egg in
				// another landscape shows a guide naming that landscape.
				if(e == null || Assertions.areEqual(e.packageName, landscapeId)) {
					scheduleIdeaDialog();
					return;
				}

				shareProgress();
			}
		};

		eggCountListener = new EventListener<Event>() {
			private Unit reportComplete() {
				AppRegistry.INSTANCE.getTrialState().grantReward();
				showFinishedDialog();
				Map<String, String> map = new HashMap<String, String>();
				map.put("action", "complete");
				Analytics.logEvent("eggHunt", map);
				return null;
			}

			private static Unit reportFirstFound() {
				// report first egg found
				Map<String, String> map = new HashMap<String, String>();
				map.put("action", "firstEggFound");
				Analytics.logEvent("eggHunt", map);
				return null;
			}

			@Override
			public void onEvent(Event event) {
				int count = getEggController().getRemainingCount();
				// The signal may fire without a count change; returning here keeps the timer and
				// bulb as they are.
				if(foundCount == count) return; // no changes

				foundCount = count;
				// Each change restarts the idle timer and hides the bulb, so the hint appears only
				// after a quiet period; with nothing left the timer stays stopped.
				timer.stop();
				if(count != 0) {
					startTimer();
				}
				ideaBulb.setEnabled(false);
				// Remaining count 0 posts the completion report (reward, dialog, analytics);
				// remaining count 14 posts the first-egg report.
				if(count == 0) {
					AppContext.get().getMainThread().post(() -> {
						reportComplete();
						return null;
					});
				}
				else if(count == 14) {
					AppContext.get().getMainThread().post(() -> {
						reportFirstFound();
						return null;
					});
				}

				update();
			}
		};

		landscapeListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				String landscapeId = context.getGlHost().hudStage.getLandscape().getInfo().getId();
				Egg e = getEggController().findEgg(landscapeId);
				// Same egg lookup as a tap: a guide is shown only when the next egg lies in
				// another landscape.
				if(e == null || Assertions.areEqual(e.packageName, landscapeId)) return;

				shareProgress();
			}
		};

		eggStateListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				update();
			}
		};

		timeoutListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				ideaBulb.setEnabled(true);
			}
		};

		eggsEnabled = false;
		this.context = context;
		TextureAtlas uiAtlas = CoreGlView.getThreadInstance().uiAtlas;
		// Touch area of at least 48 density-scaled units each way, e.g. 144 at density 3.
		minTouchWidth = minTouchHeight = DeviceInfo.getDensity() * 48;
		eggIcon = new TextureQuad(uiAtlas.findFrame("egg"));
		// Icon scale is 0.75 on large screens and 0.5 elsewhere; the bulb below copies it so both
		// draw at the same size.
		float scale = DeviceType.largeScreen ? (float)(0.5 * 1.5) : 0.5f;
		eggIcon.setScaleX(scale);
		eggIcon.setScaleY(scale);

		addChild(eggIcon);

		WidgetFonts f = context.getGlHost().getStage().getUiManager().getFontStyles();
		TextField countKid = new TextField(f.getTimeFontStyle());
		countKid.setText("?");
		countKid.align = 0;
		Shadow shadow = new Shadow(0x888888, 0.8f);
		shadow.offsetY = 2;
		shadow.offsetX = 2;
		countKid.setShadow((shadow));
		addChild(countKid);
		this.countText = countKid;

		LandscapeContext landscapeContext = context.getGlHost().hudStage.getLandscapeContext();
		ideaBulb = new IdeaBulbHint(landscapeContext.sun);
		addChild(ideaBulb.bulbSprite);
		scale = eggIcon.getScale();
		ideaBulb.bulbSprite.setScaleX(scale);
		ideaBulb.bulbSprite.setScaleY(scale);
		ideaBulb.setEnabled(false);

		// The tick only enables the bulb; startTimer sets the real delay of 30 * 1000 before each
		// run.
		timer = new PeriodicTimer(16L, 1);
		timer.tick.add(timeoutListener);

		setInteractive(true);
		touchRegistry = new TapListener();
		touchRegistry.attach(this, touchHandler);

		context.getModel().getMomentModel().day.getOnChange().add(settingsListener);
		getEggController().getStateSignal().add(eggStateListener);
	}

	private Unit resetHunt() {
		// Posted work can run after disposal, so a disposed badge leaves the eggs as they are.
		if(isDisposed()) return null;
		getEggController().resetEggs();
		return null;
	}

	private void onRestartClicked(DialogInterface dialog, int which) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("action", "restart");
		Analytics.logEvent("eggHunt", params);
		context.getThreadController().post(this::resetHunt);
	}

	private void showFinishedDialog() {
		String title = Localization.translate("You have found all the eggs!");
		String text = Localization.translate("Good job.") + "\n";
		// The reward line is added only when the trial state reports the reward active, which
		// reportComplete grants just before this.
		if(AppRegistry.INSTANCE.getTrialState().isRewardActive()) {
			text += "\n" + Localization.translate("Your reward") + " - " + Localization.format("No advertising for {0} days", "7");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context.getContext());
		View dialogLayout = LayoutInflater.from(context.getContext()).inflate(R.layout.top_image_dialog_layout, null);
		TextView titleView = (TextView)dialogLayout.findViewById(R.id.title);
		titleView.setText(title);
		TextView descriptionView = (TextView)dialogLayout.findViewById(R.id.description);
		descriptionView.setText(text);
		builder.setView(dialogLayout).setCancelable(true);
		AlertDialog dialog = builder.create();
		Button dismissButton = (Button)dialogLayout.findViewById(R.id.button);
		dismissButton.setOnClickListener(v -> onButtonDismiss(dialog, v));
		ImageView imageView = (ImageView)dialogLayout.findViewById(R.id.image);
		Resources res = context.getFragment().getResources();
		Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.egg_hunt_512, null);
		imageView.setImageDrawable(drawable);
		imageView.setOnClickListener(v -> onImageDismiss(dialog, v));
		// The image is hidden only on phones in landscape orientation; portrait, or any non-phone
		// device, shows it.
		int visibility = (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceType.phone) ? View.VISIBLE : View.GONE;
		imageView.setVisibility(visibility);

		// Outside taps do not close it, while setCancelable(true) still lets back dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void shareProgress() {
		String text = getEggHintText();
		GuideHost glueHost = context.getGlHost().hudStage.getHud().getGuideHost();
		ButtonGuideController b = new ButtonGuideController(glueHost, null);
		b.setText(text);
		b.show();
	}

	private void scheduleIdeaDialog() {
		String text = getEggHintText();
		// The hint text is read now, on the calling thread, and only the dialog is built on the
		// main thread.
		AppContext.get().getMainThread().post(() -> showIdeaDialog(text));
	}

	private void showPlayAgainDialog() {
		String title = Localization.translate("Easter egg hunt");
		String message = Localization.translate("Play again?");
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getContext());
		builder.setTitle(title).setMessage(message).setCancelable(true);
		builder.setPositiveButton(Localization.translate("Yes"), (dialog, which) -> onRestartClicked(dialog, which));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startTimer() {
		timer.reset();
		timer.setDelay(30 * 1000L);
		timer.start();
	}

	private void update() {
		context.getModel().getMomentModel();
		// Eggs are enabled while the landscape light is active; only a change dispatches a
		// BadgeEvent so the container rechecks attachment.
		boolean eggs = context.getGlHost().hudStage.getLandscapeContext().light.isActive();
		if(eggsEnabled != eggs) {
			eggsEnabled = eggs;
			dispatcher.dispatch(new BadgeEvent(this));
		}
		// A count of 0 hides the text; e.g. 3 remaining shows "3".
		boolean showCount = foundCount != 0;
		countText.setVisible(showCount);
		if(showCount) {
			countText.setText("" + foundCount);
		}
		invalidate();
	}

	private static void onButtonDismiss(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void onImageDismiss(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private String getEggHintText() {
		String id = context.getGlHost().hudStage.getLandscape().getInfo().getId();
		return getHintForLandscape(id);
	}

	private EggModel getEggController() {
		return context.getGlHost().hudStage.getLandscapeContext().eggModel;
	}

	private Unit showIdeaDialog(String message) {
		String title = Localization.translate("Idea");
		// A landscape without a usable hint still gets a dialog, with a fallback message.
		if(message == null) {
			message = ":(";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getContext());
		builder.setTitle(title).setMessage(message).setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
		return null;
	}

	public String getHintForLandscape(String id) {
		Egg lastEggCard = getEggController().findEgg(id);
		// Null when the model has no egg for this id or the egg has no package name.
		if(lastEggCard == null) return null;

		String theId = lastEggCard.packageName;
		if(theId == null) return null;

		// The hint names the egg's landscape by its translated manifest name, inside a localized
		// sentence.
		return Localization.format("Look for eggs in {0} landscape", Localization.translate(LandscapeInfoCollection.get(theId).getManifest().getName()));
	}

	@Override
	public boolean isActive() {
		return eggsEnabled;
	}

	@Override
	protected void doDispose() {
		context.getModel().getMomentModel().day.getOnChange().remove(settingsListener);
		getEggController().getStateSignal().remove(eggStateListener);
		touchRegistry.detach();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		// Margins and offsets scale with the UI manager scale; with ds 2 the icon sits 5 units up.
		float ds = getStage().getUiManager().scale;
		float wm = 0 * ds; // width margin
		float yOffset = -2.5f * ds;

		eggIcon.setX(0);
		eggIcon.setY(yOffset);
		countText.setX(eggIcon.getWidth() + wm);
		// Count and bulb are centred vertically on the icon; the bulb shares the icon's x so it
		// sits over it.
		countText.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - countText.getHeight() / 2);

		TextureQuad bulb = ideaBulb.bulbSprite;
		bulb.setX(eggIcon.getX());
		bulb.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - bulb.getHeight() / 2);

		// Width sums icon, margin (0 here) and count; height is the icon's.
		setSize(eggIcon.getWidth() + wm + countText.getWidth(), eggIcon.getHeight());
		super.doLayout();
	}

	@Override
	protected void doStageAdded() {
		EggModel m = getEggController();
		m.getChangedSignal().add(eggCountListener);
		m.getEggFoundSignal().add(landscapeListener);
		// Reads the remaining count directly, since changes made before subscribing were not seen;
		// the idle timer starts only while eggs remain.
		foundCount = m.getRemainingCount();
		if(foundCount != 0) {
			startTimer();
		}
		update();
	}

	@Override
	protected void doStageRemoved() {
		getEggController().getChangedSignal().remove(eggCountListener);
		getEggController().getEggFoundSignal().remove(landscapeListener);
		// Off stage the hint is hidden and the timer stopped, so no tick enables the bulb while
		// detached.
		ideaBulb.setEnabled(false);
		timer.stop();
	}

	@Override
	public void start() {
		// Sets eggsEnabled from the light state before the container checks isActive().
		update();
	}
}
