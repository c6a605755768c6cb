/*
 * Assembles the town landscape by creating each building and decoration part, adding it as a
 * child, and keeping the buildings in public fields. The constructor adds parts in a fixed order:
 * second-row house 1, church, cinema, town hall, a hidden static flag, a FlagPart, the school,
 * then second-row houses 2 and 3. Every house is made visible explicitly, and all parts except the
 * town hall are given distance 310, against the landscape's own 300.
 */
package app.town.house;

import app.house2.DecoratedHouse;

import yo.lib.gl.effects.flag.FlagPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class TownLandscapePart extends LandscapePart {

	public LivingHouse secondLineHouse1;
	public ChurchHouse churchHouse;
	public CinemaHouse cinemaHouse;
	public DecoratedHouse townHall;

	public TownLandscapePart(String landscapeId) {
		super(landscapeId);
		setDistance(300);

		LivingHouse secondLineHouse1 = new LivingHouse("second_line_house_1", 310);
		this.secondLineHouse1 = secondLineHouse1;
		add(secondLineHouse1);
		secondLineHouse1.setVisible(true);

		ChurchHouse churchHouse = new ChurchHouse("church", 310);
		this.churchHouse = churchHouse;
		add(churchHouse);
		churchHouse.setVisible(true);

		CinemaHouse cinemaHouse = new CinemaHouse("cinema", 310);
		this.cinemaHouse = cinemaHouse;
		add(cinemaHouse);
		cinemaHouse.setVisible(true);

		DecoratedHouse townHall = new DecoratedHouse("town_hall");
		this.townHall = townHall;
		add(townHall);
		townHall.setVisible(true);

		// The static flag is added but kept hidden and non-interactive; a FlagPart named flag2
		// follows.
		StaticObjectPart flag = new StaticObjectPart("flag", 310);
		flag.interactive = false;
		flag.setVisible(false);
		add(flag);

		{
			// Flag geometry is given in vector units: top at 860, height 40, anchored at 650,1030.
			FlagPart f = new FlagPart("flag2", 310);
			f.vectorTopY = 860;
			f.vectorHeight = 40;
			f.vectorX = 650;
			f.vectorY = 1030;
			add(f);
		}

		SchoolHouse schoolHouse = new SchoolHouse("school", 310);
		this.schoolHouse = schoolHouse;
		add(schoolHouse);
		schoolHouse.setVisible(true);

		SecondLineHouse2 secondLineHouse2 = new SecondLineHouse2("second_line_house_2", 310);
		this.secondLineHouse2 = secondLineHouse2;
		add(secondLineHouse2);
		secondLineHouse2.setVisible(true);

		SecondLineHouse3 secondLineHouse3 = new SecondLineHouse3("second_line_house_3", 310);
		this.secondLineHouse3 = secondLineHouse3;
		add(secondLineHouse3);
		secondLineHouse3.setVisible(true);

	}

	/**
	 * These fields are declared after the constructor but, as instance fields, are still assigned
	 * by it.
	 */
	public SecondLineHouse2 secondLineHouse2;

	public SecondLineHouse3 secondLineHouse3;

	public SchoolHouse schoolHouse;

}
