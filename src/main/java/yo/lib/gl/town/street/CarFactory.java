/*
 * Builds cars for a WelriVex. The randomise here only logs an error and returns null; subclasses
 * override it and can use the create helpers.
 */
package yo.lib.gl.town.street;

import app.config2.Log2;

import weather.CurrentWeather;

import yo.lib.gl.town.car.Ambulance;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Rover;

/**
 *  general factory class for car creation and customization.
 */
public class CarFactory {
	protected WelriVex myWelriVex;

	public CarFactory(WelriVex welriVex) {
		myWelriVex = welriVex;
	}

	public Car randomise() {
		Log2.error("CarFactory.randomise() not overridden");
		return null;
	}
	
	protected Ambulance createAmbulance() {
		Ambulance a = new Ambulance(myWelriVex);
		a.getSpeedRange().setRange(.15f, .2f);
		a.setBeaconOn(true);
		return a;
	}
	
	protected Car createRover() {
		Rover r = new Rover(myWelriVex);
		
		// One rover in five runs at a fixed speed of 0.3.
		if (Math.random() < 0.2) {
			float v = .3f;
			r.getSpeedRange().setRange(v, v);
		}
		return r;
	}
	
	protected boolean isConvertableWeather() {
		CurrentWeather w = myWelriVex.context.getWeather();
		// Convertible weather needs a feels-like value of at least 20 and no precipitation.
		if (w.feelsLike.getValue() < 20) return false;
		return !w.sky.precipitation.isPrecipitating();
	}

}
