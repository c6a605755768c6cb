/*
 * Shows a cinema whose marquee title and framed poster rotate weekly through a fixed film list.
 * doAttach picks an entry from the current local day index and hands it to a PosterLabel, which
 * builds the marquee text. It then builds the poster display object, adds it to the frame, and
 * calls the base attach. doUpdateLight passes the day and night colour transforms to the label and
 * applies one of them to the poster, so it depends on doAttach having set the poster first.
 */
package app.town.house;

import app.config2.DebugFlags;
import app.datetime.TimeUtils;
import app.config2.Log2;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.house.SimpleHousePart;

public class CinemaHouse extends SimpleHousePart {
	/**
	 * Titles may repeat with different symbols, so two entries can show the same marquee text with
	 * different artwork.
	 */
	private static final PosterInfo[] posters = new PosterInfo[] {
			new PosterInfo("American Sniper", "PosterAmericanSniper"),
			new PosterInfo("Avatar", "PosterAvatar"),
			new PosterInfo("Star Wars", "PosterStarWars"),
			new PosterInfo("85 Minutes", "Poster85Minutes"),
			new PosterInfo("Anchorman", "PosterAnchorman"),
			new PosterInfo("Pulp Fiction", "PosterPulpFiction"),
			new PosterInfo("Legend", "PosterLegend"),
			new PosterInfo("Casablanca", "PosterCasablanca"),
			new PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
			new PosterInfo("Terminator", "PosterTerminator"),
			new PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
			new PosterInfo("Rocky", "PosterRocky"),
			new PosterInfo("Forrest Gump", "PosterForrestGump"),
			new PosterInfo("Jaws", "PosterJaws") };
	/**
	 * Casablanca
	 */
	private static int defaultPosterIndex = 7;
	/**
	 * The label is created with the house but is unusable until attachMarquee runs in doAttach.
	 */
	private PosterLabel posterLabel = new PosterLabel(this);
	private DisplayObject poster;

	public CinemaHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer marquee;

		// The poster changes once every 7 days
		long time = TimeUtils.toDayIndex(this.context.getMoment().getLocalTime()) / 7;
		// The week number is wrapped into the 14-entry table; for example, day index 700 gives
		// week 100, and 100 % 14 = 2, which selects Star Wars.
		int posterIndex = (int) (time % posters.length);
		// Debug and test runs pin the choice to the default entry, so the result doesn't depend on
		// the date.
		if (DebugFlags.debugMode || DebugFlags.testMode)
			posterIndex = defaultPosterIndex;
		PosterInfo info = posters[posterIndex];

		marquee = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("marquee");
		this.posterLabel.attachMarquee(marquee, info);

		DisplayObjectContainer posterContainer = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("posterFrame_container");
		poster = buildDobForKey(info.symbol);
		// On a missing symbol the method logs and returns before super.doAttach, so the base
		// attach is skipped as well.
		if (poster == null) {
			Log2.error("myPoster is null, symbol=" + info.symbol);
			return;
		}
		posterContainer.addChild(poster);

		super.doAttach();
	}

	@Override
	protected void doUpdateLight(float[] day, float[] night, boolean ligthWindowsOn) {
		this.posterLabel.updateLight(day, night, ligthWindowsOn);
		// The lit-windows flag selects the night transform, otherwise the day transform.
		poster.setColorTransform(ligthWindowsOn ? night : day);
	}
}
