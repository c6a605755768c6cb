/*
 * Picks a car kind at random by weight, builds it against the shared WelriVex, and then lets the
 * car randomise itself. The constructor fills a list of weighted suppliers. randomise passes that
 * list to RandomUtils.runWeighted, casts the chosen object to Car and calls the car's own
 * randomise.
 */
package app.town;

import app.random.ProbabilityItem;
import app.random.RandomUtils;

import java.util.Arrays;
import java.util.List;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Fiat500;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Kopeika;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.WelriVex;

public class RandomCarFactory extends CarFactory {
    /**
     * Built once per factory. Every supplier must return a Car, because randomise casts whatever
     * is picked.
     */
    private List<ProbabilityItem> carChoices;
    public RandomCarFactory(WelriVex welriVex) {
        super(welriVex);
        // Weights are 0.2 each for bug, Fiat and lorry, 0.1 for Kopeika and taxi, 0.05 for bus,
        // 0.02 for rover, and 0.01 each for hippobus, police Fiat and ambulance. Together they add
        // up to 0.9.
        carChoices = Arrays.asList(
            new ProbabilityItem(0.2f, () -> createWvBug()),
            new ProbabilityItem(0.2f, () -> createFiat500()),
            new ProbabilityItem(0.1f, () -> createKopeika()),
            new ProbabilityItem(0.1f, () -> createTaxi()),
            new ProbabilityItem(0.2f, () -> createLorry()),
            new ProbabilityItem(0.05f, () -> createBus()),
            new ProbabilityItem(0.01f, () -> createHippobus()),
            new ProbabilityItem(0.01f, () -> createPoliceFiat()),
            new ProbabilityItem(0.01f, () -> createAmbulanceCar()),
            new ProbabilityItem(0.02f, () -> createRoverCar())
        );
    }

    private Object createWvBug() {
        return new WvBug(myWelriVex);
    }

    private Object createFiat500() {
        return new Fiat500(myWelriVex);
    }

    private Object createKopeika() {
        return new Kopeika(myWelriVex);
    }

    private Object createTaxi() {
        Taxi taxi = new Taxi(myWelriVex);
        taxi.taxi = true;
        return taxi;
    }

    private Object createLorry() {
        return new Lorry(myWelriVex);
    }

    private Object createBus() {
        Bus bus = new Bus(myWelriVex);
        // Math.random is uniform on [0, 1), so about half of the buses are double-deckers. The
        // same holds for hippie hippobuses below.
        if (Math.random() < 0.5f) {
            bus.doubleDecker = true;
        }
        return bus;
    }

    private Object createHippobus() {
        Hippobus hippobus = new Hippobus(myWelriVex);
        if (Math.random() < 0.5f) {
            hippobus.hippie = true;
        }
        return hippobus;
    }

    private Object createPoliceFiat() {
        Fiat500 carPolice = new Fiat500(myWelriVex);
        // A police Fiat gets its beacon switched on and its speed range limited to 0.15 to 0.2.
        carPolice.police = true;
        carPolice.setBeaconOn(true);
        carPolice.getSpeedRange().setRange(0.15f, 0.2f);
        return carPolice;
    }

    private Object createAmbulanceCar() {
        // Wraps the inherited createAmbulance so it fits the supplier list; createRoverCar does
        // the same for createRover.
        return createAmbulance();
    }

    private Object createRoverCar() {
        return createRover();
    }

    @Override
    public Car randomise() {
        Car car = (Car)RandomUtils.runWeighted(carChoices);
        car.randomise();
        return car;
    }
}
