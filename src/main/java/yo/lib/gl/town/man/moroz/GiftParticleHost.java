/*
 * Throws a burst of gift boxes, stars and stripes from the Moroz actor and animates them.
 * launchGifts puts one shared container right after Moroz among its parent's children, builds a
 * random batch of particles at Moroz's position and starts each one. Particles report back through
 * particleStarted and particleStopped, which keep the list that tick advances. The scale set at
 * launch sizes every launch velocity.
 */
package yo.lib.gl.town.man.moroz;

import java.util.ArrayList;

import app.random.RandomUtils;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.ParticleManager;

public class GiftParticleHost {
	public float groundAcceleration = (float)Math.pow(.02f, 2);
	private ArrayList<GiftParticle> myParticles = new ArrayList<GiftParticle>();
	private Matrix2 myTempPoint = new Matrix2();
	private Moroz myMoroz;
	private static int ourContainerId = 0;
	/**
	 * Seven body/ribbon pairs, which randomiseGiftBox reads two at a time; randomiseGiftStripe
	 * picks any single entry.
	 */
	private static final int[] GIFT_BOX_COLORS = new int[] {
		0x11c4ff,
		0x84e1ff,

		0xff7bb9,
		0xffccc7,

		0x73dc4a,
		0x9aef79,

		0xffa500,
		0xffca68,

		0xfee558,
		0xfff5c0,

		0xffffff,
		0xdc6262,
	};
	private static final int STAR_YELLOW = 0xffe868;
	/**
	 * scale parameter for correct velocity dispersion
	 */
	public float scale;
	private static final int RANDOM = 1;
	private static final int STARS = 2;
	private DisplayObjectContainer myParticleContainer;
	public ParticleManager particleManager;

	
	public GiftParticleHost(Moroz moroz) {
		myMoroz = moroz;
		scale = 1;
	}

	private GiftParticle randomiseGiftBox () {
		DisplayObjectContainer g = (DisplayObjectContainer)myMoroz.getWelriVex().getActorsSpriteTree().buildByKey("GiftBox");
		DisplayObject ribbon = g.getChildByNameOrNull("ribbon");
		DisplayObject body = g.getChildByNameOrNull("body");
		int[] colors = GIFT_BOX_COLORS;

		// colors are stored in pairs: body color followed by its ribbon color
		int i = 2 * (int)Math.floor(Math.random() * colors.length / 2);
		// Example: Math.random() of 0.5 gives floor(0.5 * 14 / 2) = 3, so i = 6 and the box uses
		// the fourth pair.
		body.setColor(colors[i]);
		ribbon.setColor(colors[i + 1]);
		// Boxes are 0.4 to 0.8 of Moroz's scale, stars 0.3 to 0.7 and stripes 0.3 to 0.5.
		float s = (float)((0.4 + Math.random() * 0.4) * myMoroz.getScale());
		g.setScaleX(s);
		g.setScaleY(s);
		GiftParticle p = new GiftParticle(this, g);
		p.box = true;
		float e1 = .4f;
		float e2 = 0;
		// With e2 at zero the random term drops out, and every box gets elasticity 0.4.
		float e = (float)(e1 + Math.random() * e2);
		p.elasticity = e;
		return p;
	}
	
	private GiftParticle randomiseGiftStar() {
		DisplayObjectContainer g = (DisplayObjectContainer)myMoroz.getWelriVex().getActorsSpriteTree().buildByKey("GiftStar");
		g.setColor(STAR_YELLOW);
		float s = (float)((0.3 + Math.random() * .4) * myMoroz.getScale());
		g.setScaleX(s);
		g.setScaleY(s);

		GiftParticle p = new GiftParticle(this, g);
		p.box = false;
		double e1 = .4;
		double e2 = .1;
		float e = (float)(e1 + Math.random() * e2);
		p.elasticity = e;
		return p;
	}
	
	private GiftParticle randomiseGiftStripe() {
		DisplayObjectContainer g = (DisplayObjectContainer)myMoroz.getWelriVex().getActorsSpriteTree().buildByKey("GiftStripe");
		g.setColor(RandomUtils.randomInt(GIFT_BOX_COLORS));
		float s = (float)((0.3 + Math.random() * .2) * myMoroz.getScale());
		g.setScaleX(s);
		g.setScaleY(s);

		GiftParticle p = new GiftParticle(this, g);
		p.stripe = true;
		float e = .2f;
		p.elasticity = e;
		p.stripeRotationSpeed = 0;
		return p;
	}

	public void dispose () {
		if (myParticleContainer != null) {
			myParticleContainer = null;
		}
	}
	
	public void dropParticleContainer () {
		myParticleContainer = null;
	}

	public void launchGifts() {
		// A container is built when none exists or the old one has been detached from its parent.
		if (myParticleContainer == null || myParticleContainer.parent == null) {
			DisplayObjectContainer container = myMoroz.parent;
			int i = container.getChildren().indexOf(myMoroz);
			myParticleContainer = new DisplayObjectContainer();
			myParticleContainer.name = "particleContainer";
			// Z lies halfway between Moroz and its next sibling: Moroz at 10 and the sibling at 14
			// give 12. With no later sibling, or a NaN sibling Z, it is Moroz's Z plus 1.
			float z = myMoroz.getWorldZ() + 1;
			if (i < container.getChildren().size() - 1) {
				float nextZ = Actor2d.getDobZ(container.getChildAt(i + 1));
				if (!Float.isNaN(nextZ)) z = myMoroz.getWorldZ() + (nextZ - myMoroz.getWorldZ())/2;
			}
			myParticleContainer.setPseudoZ(z);
			container.addChildAt(myParticleContainer, i + 1);
		} 
		myTempPoint.x = 0;
		myTempPoint.y = 0;
		Matrix2 mp = myMoroz.localToGlobal(myTempPoint);
		
		Matrix2 p = myParticleContainer.globalToLocal(mp);
		// Divides out the 0.35 vector factor: a vectorScale of 0.35 and a Moroz scale of 1 give a
		// scale of 1.
		scale = myMoroz.getScale() * myMoroz.vectorScale/.35f;
		
		// Normally 8 to 20 pieces at speed 0.8 to 1.2. There is a 10% chance of 20 pieces at 1.5,
		// and otherwise a 5% chance of 28 pieces at 2.5.
		int n = RandomUtils.randomIntBetween(8, 20);
		int placement;
		if (Math.random() < 0.1) {
			placement = STARS;
		}
		else placement = RANDOM;
		float speed = (float)(0.8 + Math.random() * 0.4);
		if (Math.random() < 0.1) {
			speed = 1.5f;
			n = 20;
		}
		else {
			if (Math.random() < 0.5/10) {
				speed = 2.5f;
				n = 28;
			}
		}
		
		
		GiftParticle gp = null;
		for (int j = 0; j < n; j++) {
			float t = 0;
			float r = (float)Math.random();
			if (placement == RANDOM) {
				// The random mix is about 30% boxes, 60% stripes and 10% stars; boxes get t = 20
				// as a minimum horizontal push.
				if (r < 0.3) {
					gp = randomiseGiftBox();
					t += 20;
				}
				else {
					if (r < 0.9) gp = randomiseGiftStripe();
					else gp = randomiseGiftStar();
				}
			}
			else {	// stars
				if (placement == STARS) {
					gp = randomiseGiftStar();						
				}
			}
			gp.x = p.x;
			gp.y = p.y;
			// Example: a box with Math.random() 0.5, speed 1 and scale 1 gets (20 + 25) / 1000 =
			// 0.045, and a coin flip then picks its side.
			gp.xSpeed = (float)((t + Math.random() * 50 * speed) / 1000 * scale);
			if (Math.random() < .5) gp.xSpeed = -gp.xSpeed;
			gp.ySpeed = (float)(-(150 + Math.random() * 200 * speed) / 1000 * scale);
			// Each piece's ground line is up to 10 * scale past the launch y, which spreads the
			// landing spots.
			gp.yGround = (float)(p.y + Math.random() * 10 * scale);
			gp.rotation = (float)(Math.random() * Math.PI * 2f);
			myParticleContainer.addChild(gp.getMc());
			if (particleManager != null) {
				particleManager.add(gp.getMc());
			}
			gp.start();
		}
	}
	
	
	public void particleStarted(GiftParticle particle) {
		myParticles.add(particle);
	}
	
	public void particleStopped(GiftParticle particle) {
		int i = myParticles.indexOf(particle);
		myParticles.remove(i);
		
	}

	public void tick(long dt) {
		int n = myParticles.size();
		// When a particle stops during its tick and has left the list, i and n step back so the
		// particle that slid into this slot is still ticked.
		for (int i = 0; i < n; i++) {
			GiftParticle gp = myParticles.get(i);
			gp.tick(dt);
			if (!gp.running) {
				i--;
				n--;
			}
		}
		
	}

}
