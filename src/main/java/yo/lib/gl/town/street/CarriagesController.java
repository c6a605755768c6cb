/*
 * Spawns a woman pushing a carriage along a random street between hour 8.5 and 20, every 5 to 300
 * seconds. The carriage matches her speed, depth and height and is disposed along with her.
 */
package yo.lib.gl.town.street;

import app.config2.FloatRange;
import app.config2.RotationUtils;

import yo.lib.gl.town.carriage.Carriage;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.WomanBody;

public class CarriagesController extends AbstractStreetSpawnController
{
	private static final FloatRange DELAY_RANGE = new FloatRange(5000, 300000);

	public CarriagesController(WelriVex welriVex)
	{
		super(welriVex);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected boolean doCanSpawn()
	{
		float hour = myHost.context.getMoment().getLocalRealHour();
		String season = myHost.context.getMomentDay().getSeasonId();
		return hour > 8.5 && hour < 20 && season != "winter";
	}

	@Override
	protected int doProvidePopulateCount()
	{
		// Startup population is one carriage 10% of the time, and none otherwise.
		boolean place = (float)Math.random() < 0.1;
		return place ? 1 : 0;
	}

	@Override
	public void doSpawn(boolean isHap)
	{
		float sc = myHost.getVectorScale() * 0.35f;

		MenController menController = myHost.getMenController();

		Man driver = menController.getFactory().createMan("woman");
		driver.profileProjection = true;
		driver.randomHeight = false;
		driver.canBeBig = false;
		driver.canHoldUmbrella = false;
		driver.setCanDragUp(false);
		WomanBody body = (WomanBody)driver.getManBody();
		body.primaryHandBehavior = 2;
		driver.randomise();

		Street street = menController.randomiseStreet();
		// A hap starts at a street entrance, while an initial one starts at any location on the
		// street.
		driver.selectStreetLocation(isHap ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street));
		Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		// The carriage has no lifetime of its own here: it is disposed whenever the driver is.
		driver.onDisposed.add(e -> {
			if (!carriage.isDisposed()) carriage.dispose();
		});
		carriage.setScale(driver.getIdentityScale());
		carriage.setDirection(driver.getDirection());

		// speed
		driver.updateXSpeed();
		// The carriage takes the driver's speed, which is set after updateXSpeed computes her vx.
		carriage.vx = Math.abs(driver.vx);
		carriage.setWorldY(driver.getWorldY());
		carriage.setWorldZ(driver.getWorldZ());
		// The carriage is offset from the driver's x by 68, scaled by sc and the carriage's x
		// scale.
		float handsOffset = 68 * sc * carriage.getScaleX();
		carriage.setWorldX(driver.getWorldX() + handsOffset);

		myHost.addActor(carriage);

		if (isHap) {
			float sign = RotationUtils.getSign(driver.getDirection());
			// Both actors shift by the same k, which keeps their gap; k is the hands offset plus
			// half the carriage width, signed by direction.
			float k = handsOffset + carriage.getWidth() / 2 * sign;
			driver.setWorldX(driver.getWorldX() - k);
			carriage.setWorldX(carriage.getWorldX() - k);
		}
		carriage.start();
		StreetWalkScript script = new StreetWalkScript(driver, street);
		driver.toDisposeOnExit = true;
		driver.runScript(script);
	}
}
