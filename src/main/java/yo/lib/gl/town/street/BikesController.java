/*
 * Spawns a person riding a bicycle along a random street, during daytime hours outside winter,
 * every 5 to 120 seconds.
 */
package yo.lib.gl.town.street;

import app.config2.FloatRange;
import app.random.RandomUtils;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.bike.BikeRideScript;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;

public class BikesController extends AbstractStreetSpawnController
{
	private static final FloatRange DELAY_RANGE = new FloatRange(5000, 120000);

	public BikesController(WelriVex welriVex)
	{
		super(welriVex);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected boolean doCanSpawn()
	{
		float hour = myHost.context.getMoment().getLocalRealHour();
		String season = myHost.context.getMomentDay().getSeasonId();
		// Spawning is allowed when the local hour is strictly between 7 and 24 and the season id
		// is not "winter".
		return hour > 7 && hour < 24 && !season.equals("winter");
	}

	@Override
	protected int doProvidePopulateCount()
	{
		// Startup population is one bike 10% of the time, and none otherwise.
		boolean place = Math.random() < 0.1;
		return place ? 1 : 0;
	}

	@Override
	protected void doSpawn(boolean isHap)
	{
		String name = Math.random() < 0.4 ? "boy" : "gentleman";
		Man driver = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), name);
		driver.vectorScale = myHost.getVectorScale() * 0.35f;
		driver.canBeBig = false;
		if (driver instanceof Boy) {
			// Boys get an age between 5 and 20 before randomise runs.
			driver.age = RandomUtils.randomFloatBetween(5, 20);
		}
		driver.randomise();
		
		DisplayObjectContainer bike = (DisplayObjectContainer)myHost.getActorsSpriteTree().buildByKey("BikeSymbol");
		Bike bikeActor = new Bike(myHost.getActorsSpriteTree(), myHost.getView(), driver, bike);
		bikeActor.build();

		Street street = myHost.getMenController().randomiseStreet();
		driver.setDirection(Math.random() < 0.5 ? 2 : 1);
		BikeRideScript script = new BikeRideScript(driver, bikeActor);
		// Direction 2 rides toward x2 and ends one body width past it; direction 1 ends one width
		// before x1.
		float targetX = driver.getDirection() == 2 ? street.x2 + driver.getWidth() : street.x1 - driver.getWidth();
		script.setTargetX(targetX);
		driver.setWorldZ(street.randomiseZ());
		
		if (isHap) {
			// A hap enters from just off the opposite end, while an initial bike is dropped
			// anywhere along the street.
			driver.setWorldX(driver.getDirection() == 2 ? street.x1 - driver.getWidth() : street.x2 + driver.getWidth());
		} else driver.setWorldX(street.randomiseX());
		
		// A base of 140 to 300, scaled by the driver's vectorScale and scale and divided by 1000.
		bikeActor.setSpeed(RandomUtils.randomFloatBetween(140, 300) * driver.vectorScale / 1000 * driver.getScale());
		myHost.addActor(driver);
		driver.runScript(script);
		
	}
}
