/*
 * Spawns motorbikes on the streets, each a Vespa or a Harley with a seated driver and sometimes a
 * passenger. The base controller decides timing through the delay range and the canSpawn and
 * populate-count hooks, and doSpawn picks a type by weight, builds it and starts it. Spawning is
 * allowed only between hours 7 and 24 outside winter.
 */
package yo.lib.gl.town.street;

import app.random.RandomUtils;
import app.config2.FloatRange;

import dragonBones.Armature;

import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.GentlemanBody;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.motorbike.Vespa;

public class MotorbikesController extends AbstractStreetSpawnController {
	
	private static final FloatRange DELAY_RANGE = new FloatRange(5000, 120000);

	/**
	 * Incremented by each type constant during class initialisation, so VESPA is 0, HARLEY is 1
	 * and COUNT ends at 2 before any probabilities array is sized by it.
	 */
	private static int COUNT = 0;
	
	public static final int VESPA = COUNT++;
	
	public static final int HARLEY = COUNT++;
	
	/**
	 * Weights per type index for RandomUtils.weightedIndex; set in the constructor to 0.9 for
	 * Vespa and 0.1 for Harley.
	 */
	public float[] probabilities = new float[COUNT];

	public MotorbikesController(WelriVex host) {
		super(host);
		myDelayRange = DELAY_RANGE;
		probabilities[VESPA] = 0.9f;
		probabilities[HARLEY] = 0.1f;
	}
	
	private Motorbike randomiseHarley() {
		Harley result = new Harley(myHost);
		result.randomise();
		Man m;
		ManBody body;
		// The bike starts moving at its own preferred speed.
		result.vx = result.preferredVx;
		// The driver is a gentleman in the BIKER role, non-interactive, kept at normal size, with
		// no projector and the bike's depth.
		m = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "gentleman");
        body = (GentlemanBody)m.getBody();
		m.setInteractive(false);
		m.canBeBig = false;
		m.setProjector(null);
		m.setWorldZ(result.getWorldZ());
		m.role = Gentleman.BIKER;
		m.randomise();
		Armature a = m.getBody().selectArmature("Sit");
		a.getAnimation().gotoAndStop("harley_driver");
		// The right arm and leg bones of the sitting pose are hidden.
		a.findBone("ShoulderRight").setVisible(false);
		a.findBone("ForearmRight").setVisible(false);
		a.findBone("ThighRight").setVisible(false);
		a.findBone("LegRight").setVisible(false);
		result.selectDriver(m);
		float temperature = myHost.getContext().getWeather().temperature.getValue();
		// A passenger is added with a 25% chance, and only when the weather temperature is above
		// 18.
		if (Math.random() < 0.25 && temperature > 18) {
			m = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");
	        ManBody body2 = (ManBody)m.getBody();
			m.setInteractive(false);
			m.canBeBig = false;
			m.setProjector(null);
			m.setWorldZ(result.getWorldZ());
			// When the driver's skin tone equals this value, the passenger takes the same tone
			// with a 70% chance.
			if (body.skinTone == 0x555555 && Math.random() < 0.7) {
				body2.skinTone = 0x555555;
			}
			m.randomise();
			a = m.getBody().selectArmature("Sit");
			a.getAnimation().gotoAndStop("harley_passenger");
			result.selectPassenger(m);
		}
		return result;
	}

	private Motorbike randomiseVespa() {
		Vespa result = new Vespa(myHost);
		result.randomise();
		result.vx = result.preferredVx;
		Man m;
		ManBody body;
		m = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "gentleman");
        body = (GentlemanBody)m.getBody();
		m.setInteractive(false);
		m.canBeBig = false;
		m.setProjector(null);
		m.setWorldZ(result.getWorldZ());
		// Half of Vespa drivers get a helmet; a visor is chosen with even odds, a glass is
		// considered only without a visor, and the helmet takes the bike's colour with a 70%
		// chance.
		if (Math.random() < 0.5) {
			body.selectHelmet();
			body.helmetVisor = Math.random() < 0.5 ? true : false;
			if (!body.helmetVisor) {
				body.helmetGlass = Math.random() < 0.5;
			}
			if (Math.random() < 0.7) {
				body.hatColor = result.getColor();
			}
		}
		m.randomise();
		Armature a = m.getBody().selectArmature("Sit");
		a.getAnimation().gotoAndStop("vespa_driver");
		a.findBone("ShoulderRight").setVisible(false);
		a.findBone("ForearmRight").setVisible(false);
		result.selectDriver(m);
		float x = m.getScaleX();
		// A passenger rides with a 50% chance.
		if (Math.random() < 0.5) {
			m = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");
	        ManBody body2 = (ManBody)m.getBody();
			m.setInteractive(false);
			m.canBeBig = false;
			m.setProjector(null);
			m.setWorldZ(result.getWorldZ());
			if (body.skinTone == 0x555555 && Math.random() < 0.7) {
				body2.skinTone = 0x555555;
			}
			// A passenger is more likely to wear a helmet when the driver does: 0.8 against 0.5.
			float p = body.hasHelmet() ? 0.8f : 0.5f;
			if (Math.random() < p) {
				body2.selectHelmet();
				body2.helmetVisor = Math.random() < 0.5 ? true : false;
				if (!body2.helmetVisor) {
					body2.helmetGlass = Math.random() < 0.5;
				}
				if (Math.random() < 0.7) {
					body2.hatColor = result.getColor();
				}
			}
			m.randomise();
			a = m.getBody().selectArmature("Sit");
			a.getAnimation().gotoAndStop("vespa_passenger");
			result.selectPassenger(m);
		}
		return result;
	}

	@Override
	protected boolean doCanSpawn() {
		float hour = myHost.context.getMoment().getLocalRealHour();
		String season = myHost.context.getMomentDay().getSeasonId();
		return hour > 7 && hour < 24 && !"winter".equals(season);
	}

	@Override
	protected int doProvidePopulateCount() {
		// One bike with 10% probability, otherwise none.
		return (float) Math.random() < 0.1 ? 1 : 0;
	}

	@Override
	protected void doSpawn(boolean populate) {
		// For example a roll in the lower 90% of the weights gives index 0, a Vespa.
		int i = RandomUtils.weightedIndex(probabilities);
		Motorbike m = randomise(i);
		// The populate flag is passed through to the bike's own location choice.
		m.randomiseLocation(populate);
		m.start();
	}

	public Motorbike randomise(int i) {
		// Any index other than HARLEY yields a Vespa.
		if (i == HARLEY) {
			return randomiseHarley();
		} else {
			return randomiseVespa();
		}
	}
	
}
