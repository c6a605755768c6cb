/*
 * Holds the state that every ambient controller reads. readLandscapeContext copies sun, season,
 * time and weather from the landscape into public fields, and the controllers' update methods then
 * read those fields and schedule sounds on the shared timer queue. The context also keeps lists of
 * pools, players and loops registered through add, so setPlay and dispose act on all of them at
 * once.
 */
package yo.lib.sound;

import app.assets.AssetManager2;
import astro.AstroUtil;
import app.datetime.SoundTimerQueue;
import app.landscape4.LandscapeContext;
import app.moment.MomentModel;
import app.precipitation.Precipitation;

import rs.lib.sound.SoundPlayer;

import sound.SingleSound;
import sound.SoundManager;

import weather.CurrentWeather;

import java.util.ArrayList;

public class UniversalSoundContext {
	/**
	 * The constructor does not set this, and dispose and setPlay skip it while it is null.
	 */
	public SoundTimerQueue timerQueue;
	public AssetManager2 soundManager;
	public double sunElevation;
	public String seasonId;
	public float tem;
	public float windSpeed;
	/**
	 * Null when there is no rain or hail; the controllers compare it with "light".
	 */
	public String rainIntensity;
	public float msGmt;
	public CurrentWeather weather;
	public LandscapeContext landscapeContext;
	public boolean isSunRising;
	private ArrayList<SoundManager> myPools;
	private ArrayList<SoundPlayer> myPlayers;
	private ArrayList<SingleSound> myLoops;

	public UniversalSoundContext(AssetManager2 soundManager, LandscapeContext landscapeContext) {
		this.soundManager = soundManager;
		this.landscapeContext = landscapeContext;
	}

	public void add(SoundPlayer soundPlayer) {
		// Each list is created on its first add, which is why the loops below check for null.
		if (myPlayers == null) myPlayers = new ArrayList<SoundPlayer>();
		myPlayers.add(soundPlayer);
	}

	public void add(SingleSound soundPlayer) {
		if (myLoops == null) myLoops = new ArrayList<SingleSound>();
		myLoops.add(soundPlayer);

	}

	public void add(SoundManager soundPool) {
		if (myPools == null) myPools = new ArrayList<SoundManager>();
		myPools.add(soundPool);
	}

	public void dispose() {
		// Nulling the queue and clearing each list after its pass leave a second dispose with
		// nothing to act on.
		if (timerQueue != null) {
			timerQueue.dispose();
			timerQueue = null;
		}
		if (myLoops != null) {
			int n = myLoops.size();
			for (int i = 0; i < n; i++) {
				myLoops.get(i).dispose();
			}
			myLoops.clear();
		}
		
		if (myPlayers != null) {
			int n = myPlayers.size();
			for (int i = 0; i < n; i++) {
				myPlayers.get(i).dispose();
			}
			myPlayers.clear();
		}
		
		if (myPools != null) {
			int n = myPools.size();
			for (int i = 0; i < n; i++) {
				myPools.get(i).stop();
			}
			myPools.clear();
		}
	}

	public boolean isWinterOrNaked() {
		// Calling equals on the literal tolerates a null seasonId.
		return "winter".equals(seasonId) || "naked".equals(seasonId);
	}

	public void readLandscapeContext() {
		MomentModel momentModel = landscapeContext.getMomentModel();
		sunElevation = momentModel.getAstro().getSunState().position.elevation;
		seasonId = momentModel.getDay().getSeasonId();
		isSunRising = AstroUtil.isSunRising(momentModel.getAstro().getSunState().position);
		
		msGmt = landscapeContext.getMoment().getGmt();

		CurrentWeather weather = landscapeContext.getWeather();
		this.weather = weather;
		tem = weather.temperature.getValue();
		windSpeed = weather.wind.speed.getValue();
		// Reset on every read, so rain that stops clears the intensity.
		rainIntensity = null;
		Precipitation precipitation = weather.sky.precipitation;
		if (precipitation.isRain() || precipitation.isHail()) {
			rainIntensity = precipitation.getIntensity();
		}

	}

	public void remove(SoundManager soundPool) {
		myPools.remove(soundPool);
	}

	public void setPlay(boolean isPlay) {
		if (timerQueue != null) {
			timerQueue.setPlay(isPlay);
		}
		if (myLoops != null) {
			int n = myLoops.size();
			for (int i = 0; i < n; i++) {
				myLoops.get(i).setEnabled(isPlay);
			}
		}
		
		if (myPlayers != null) {
			int n = myPlayers.size();
			for (int i = 0; i < n; i++) {
				myPlayers.get(i).setEnabled(isPlay);
			}
		}
		if (myPools != null) {
			int n = myPools.size();
			for (int i = 0; i < n; i++) {
				myPools.get(i).setLooping(isPlay);
			}

		}
	}

}
