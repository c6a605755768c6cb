/*
 * Manages a group of Sheep actors over a polygon area. populate creates them through actorFactory,
 * places each at a random point inside a square pivot rectangle of side 100 × vectorScale, and
 * starts them. On every sun update the pivot rectangle drifts toward a random point in the area,
 * and because sheep choose their targets inside the rectangle's current position, the group moves
 * together. On light changes one colour transform is computed at the pivot's depth and passed to
 * every sheep. actorFactory and projector must be set before populate.
 */
package yo.lib.gl.effects.sheep;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Rectangle;

import app.gl.PerspectiveHelper;
import app.landscape4.LandscapeDelta;
import app.math.MathUtils;
import yo.lib.mp.gl.landscape.core.Landscape;

/**
 * Flock of sheep for sheep area
 */
public class SheepFlock {
	public ActorFactory actorFactory;
	public PerspectiveHelper projector;
	public float vectorScale = 1;
	private float[] colorTransform = ColorUtils.createTransform();
	private ArrayList<Sheep> mySheeps = new ArrayList<>();
	private Landscape myLandscape;
	private Rectangle myPivotRect = new Rectangle();
	private SheepArea myArea;
	private DisplayObjectContainer myContainer;
	private float mySpeed;
	private float myStepDy;
	private float myStepDx;
	private float myStepLength;
	private float myStepProgress;
	private Matrix2 myTempPoint1 = new Matrix2();
	private Rectangle myTempRect = new Rectangle();	
	private Matrix2 myTargetPoint = new Matrix2();

	/**
	 * Only deltas marked as full or light-related trigger a relight.
	 */
	private EventListener<DeltaEvent> onLandscapeContextChange = b_ -> {
        LandscapeDelta delta = (LandscapeDelta) b_.delta;
        if (delta.all || delta.lightChanged) reflectLight();
    };

	public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
		this.myLandscape = landscape;
		this.myContainer = container;
		this.myArea = area;
		
		// Both listeners are registered here, before populate, and dispose removes them.
		landscape.getContext().onChange.addListener(this.onLandscapeContextChange);
		landscape.getContext().sun.updateEvent.addListener(this.tick);
	}

	private Sheep createActor() {
		return this.actorFactory.create();
	}

	private void onStepFinish() {
		this.mySpeed = 0;
		this.myStepProgress = 0;
		this.myStepLength = 0;
		startNextStep();
	}

	/**
	 * One transform is computed at the depth of the pivot centre and shared by every sheep.
	 */
	private void reflectLight() {
		float pivotY = this.myPivotRect.getTop() + this.myPivotRect.getHeight() / 2;
		float distance = this.projector.distanceAt(pivotY);
		float[] transform = this.colorTransform;
		this.myLandscape.getContext().drawTransform(transform, distance);

		float temp = this.myLandscape.getContext().getWeather().temperature.getValue();
		// The weather temperature is rescaled through MathUtils.interpolate with input bounds
		// -5..2 and output bounds 0..1 to give the tint factor.
		temp = MathUtils.interpolate(temp, -5, 2, 0, 1);
				
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			Sheep sheep = mySheeps.get(i);
			sheep.updateLight(transform, temp); 
		}
	}

	/**
	 * dt is sun speed times flock speed, and progress is the fraction of the whole step covered
	 * this tick. For example, a step of dx 60 and dy 80 has length 100, so dt 5 gives progress
	 * 0.05 and moves the pivot by 3 and 4.
	 */
	private EventListener<Event> tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			float dt = myLandscape.getContext().sun.speed * mySpeed;

			float progress = dt / myStepLength;

			myStepProgress += dt;
			if (myStepProgress > myStepLength) {
				onStepFinish();
			}
			else {
				myPivotRect.setLeft(myPivotRect.getLeft() + progress * myStepDx);
				myPivotRect.setTop(myPivotRect.getTop() + progress * myStepDy);
			}
		}
	};

	/**
	 * The step runs from the pivot centre to a random point anywhere in the scaled area. Shifting
	 * left and top by the step vector moves the centre by the same amount.
	 */
	private void startNextStep() {
		float x = this.myPivotRect.getLeft() + this.myPivotRect.getWidth() / 2;
		float y = this.myPivotRect.getTop() + this.myPivotRect.getHeight() / 2;

		Matrix2 targetPoint = randomisePointInsideArea(null);
		this.myTargetPoint.x = targetPoint.x;
		this.myTargetPoint.y = targetPoint.y;

		// Unlike a sheep's speed, the flock's speed is fixed at 0.001 × vectorScale.
		this.mySpeed = (float)0.001 * this.vectorScale;

		this.myStepDx = this.myTargetPoint.x - x;
		this.myStepDy = this.myTargetPoint.y - y;

		this.myStepLength = (float)Math.sqrt(this.myStepDx * this.myStepDx + this.myStepDy * this.myStepDy);
		this.myStepProgress = 0;
	}
	
	public void dispose() {
		for (int i = 0, n = mySheeps.size(); i < n; i++) {
			mySheeps.get(i).dispose();
		}
		mySheeps.clear();
		
		// The listeners are removed before myLandscape is nulled, because removing them needs the
		// context.
		myLandscape.getContext().onChange.removeListener(this.onLandscapeContextChange);
		myLandscape.getContext().sun.updateEvent.removeListener(this.tick);
		this.myLandscape = null;
	}
				
	public SheepArea getArea() {
		return this.myArea;
	}
	
	public Rectangle getPivotRect() {
		return this.myPivotRect;
	}

	/**
	 * Creates sheep actors and attaches them to display list
	 */
	public void populate(int total) {
		// The error fires whenever any sheep already exist, so populate runs once per flock.
		if (this.mySheeps.size() != 0) throw new Error("Sheep.populate() called for the second time");
		
		// The pivot square is centred on a random point in the area.
		Matrix2 pivot = randomisePointInsideArea(null);
		this.myPivotRect.setWidth(this.vectorScale * 100);
		this.myPivotRect.setHeight(this.vectorScale * 100);
		this.myPivotRect.setLeft(pivot.x - this.myPivotRect.getWidth() / 2);
		this.myPivotRect.setTop(pivot.y - this.myPivotRect.getHeight() / 2);
		
		for (int i = 0; i < total; i++) {
			Sheep sheep = createActor();
			this.myContainer.addChild(sheep);
			this.mySheeps.add(sheep);
			Matrix2 point = randomisePointInsideArea(this.myPivotRect);
			sheep.setScreenX(point.x);
			sheep.setWorldZ(sheep.getProjector().distanceAt(point.y));
			sheep.updateZOrder();
			sheep.start();
		}
				
		// The index size × random falls in 0..size-1, and that one sheep is darkened.
		this.mySheeps.get((int)(this.mySheeps.size() * Math.random())).color = 0x555555;
		
		// Step and light start after the sheep are added, so reflectLight reaches all of them.
		startNextStep();
		reflectLight();
	}

	/**
	 * A null rect means the area's bounds scaled by vectorScale. Up to 10 uniform points in the
	 * rect are tried, and each is tested against the outline in unscaled units. For example, with
	 * vectorScale 2, bounds left 10 and width 50 become left 20 and width 100, and x 70 is tested
	 * as 35. The returned point is the shared myTempPoint1, which the next call overwrites, so
	 * callers copy x and y at once.
	 */
	public Matrix2 randomisePointInsideArea(Rectangle rect) {
		
		Rectangle areaRect = this.myArea.outline.getBounds();
		
		if (rect == null) {
			rect = this.myTempRect;
			rect.setLeft(areaRect.getLeft() * this.vectorScale);
			rect.setTop(areaRect.getTop() * this.vectorScale);
			rect.setWidth(areaRect.getWidth() * this.vectorScale);
			rect.setHeight(areaRect.getHeight() * this.vectorScale);
		}

		int i;
		Matrix2 out = this.myTempPoint1;
		for (i = 0; i < 10; i++) {
			out.x = (float)(rect.getLeft() + rect.getWidth() * Math.random());
			out.y = (float)(rect.getTop() + rect.getHeight() * Math.random());
			if (this.myArea.outline.containsPoint(out.x / this.vectorScale, out.y / this.vectorScale)) break;
		}
		
		// i reaches 10 only when no try broke out of the loop, and the rect centre is then used
		// unchecked.
		if (i == 10) {
			out.x = rect.getLeft() + rect.getWidth() / 2;
			out.y = rect.getTop() + rect.getHeight() / 2;
		}
		
		return out;
	}

	/**
	 * createActor delegates here, so this factory decides which Sheep subclass and content each
	 * actor gets.
	 */
	public interface ActorFactory {
		Sheep create();
	}
}
