/*
 * Holds the HUD badges. doInit creates three badges; start() then starts them, subscribes to each
 * badge's signal and attaches the active ones; every later BadgeEvent re-applies that badge's
 * isActive() to its attachment. relayout drives a Tweener over the HUD stage, setEnabled toggles
 * taps on the badges, and doDispose unhooks and disposes them. start() must follow init, since the
 * badge list is empty before doInit.
 */
package app.belrinex;

import app.display.Tweener;
import app.landscape.undo.HudStage;
import layout.LayoutAlgorithm;
import app.main.AppBase;

import java.util.ArrayList;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectUtils;

public class BadgeContainer extends LayoutContainer {
	private Tweener layoutHelper;
	private ArrayList<Badge> badges;

	/**
	 * Passes the badge's current isActive() as the attach flag of setChildAttachedAtEnd, so
	 * attachment follows each state change the badge dispatches.
	 */
	private EventListener badgeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			final Badge badge = ((BadgeEvent)event).badge;
			DisplayObjectUtils.setChildAttachedAtEnd(BadgeContainer.this, badge, badge.isActive());
		}
	};
	private final AppBase context;

	public BadgeContainer(AppBase context) {
		super(createLayoutHelper());

		badges = new ArrayList<>();
		this.context = context;

		layoutHelper = new Tweener(this);
	}

	private static LayoutAlgorithm createLayoutHelper() {
		return new LayoutAlgorithm();
	}

	@Override
	protected void doDispose() {
		int n = badges.size();
		for(int i = 0; i < n; i++) {
			Badge badge = badges.get(i);
			// Unhooks first so no later event from this badge reaches the container.
			badge.dispatcher.removeListener(badgeListener);
			if(!badge.isDisposed()) {
				badge.dispose();
			}
		}
		badges.clear();
		badges = null;

		if(layoutHelper != null && layoutHelper.isRunning()) {
			layoutHelper.cancel();
			layoutHelper = null;
		}

		super.doDispose();
	}

	@Override
	protected void doInit() {
		super.doInit();
		badges.add(new DaysLeftBadge(context));
		badges.add(new EggHuntBadge(context));
		badges.add(new SoccerBelriNex(context));
	}

	/**
	 * spiral selects Tweener mode 1, otherwise mode 2; x is reset to 0 before the run starts.
	 */
	public void relayout(boolean spiral) {
		HudStage stage = context.getGlHost().hudStage;
		setX(0f);

		layoutHelper.setTarget(stage);
		layoutHelper.setMode(spiral ? 1 : 2);
		layoutHelper.start();
	}

	private boolean enabled = true;
	/**
	 * Badges this container made non-interactive, so enabling restores only those and not badges
	 * that were already off.
	 */
	private final ArrayList<Badge> disabledBadges = new ArrayList<>();

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A disabled container takes no taps: badges that were interactive stop being so until it is
	 * enabled again, then get their interactivity back.
	 */
	public void setEnabled(boolean value) {
		if (enabled == value) return;
		enabled = value;
		if (!value) {
			int n = badges.size();
			for (int i = 0; i < n; i++) {
				Badge badge = badges.get(i);
				if (badge.isInteractive()) {
					badge.setInteractive(false);
					disabledBadges.add(badge);
				}
			}
		} else {
			int n = disabledBadges.size();
			for (int i = 0; i < n; i++) {
				Badge badge = disabledBadges.get(i);
				if (!badge.isDisposed()) badge.setInteractive(true);
			}
			disabledBadges.clear();
		}
	}

	public void start() {
		int n = badges.size();
		for(int i = 0; i < n; i++) {
			Badge badge = badges.get(i);
			badge.start();
			// The listener is added after start(), so the isActive() check below, not an event,
			// decides the first attachment.
			badge.dispatcher.add(badgeListener);
			if(badge.isActive()) addChild(badge);
		}
	}
}
