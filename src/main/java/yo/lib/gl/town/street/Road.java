/*
 * Holds a road's extent in x and depth in z, its intersections and the actors currently on it, and
 * signals each actor added or removed. z2 defaults to z1 when not given.
 */
package yo.lib.gl.town.street;

import rs.lib.mp.event.Signal;

import java.util.ArrayList;

import rs.lib.gl.actor.Actor2d;
import rs.lib.gl.actor.ActorEvent;

public class Road {

	private WelriVex myHost;
	public Signal onActorAdded = new Signal();
	public Signal onActorRemoved = new Signal();
	/**
	 * One event object is reused for every dispatch, and its actor is cleared afterwards, so
	 * listeners must read the actor during the call and not keep the event.
	 */
	private ActorEvent myCurrentActorEvent = new ActorEvent("child", null);
	/**
	 * Road id
	 */
	public String id = null;
	/**
	 * Road start pos
	 */
	public float x1 = 0;
	/**
	 * Road end pos
	 */
	public float x2 = 0;
	/**
	 * Road depth
	 */
	public float z1 = 0;
	public float z2 = 0;
	/**
	 * Intersections
	 */
	public ArrayList<Intersection> intersections = new ArrayList();
	/**
	 * List of actors who is on this street
	 */
	private ArrayList<Actor2d> myActors = new ArrayList();

	public Road(float x1, float x2, float z1) {
		// NaN tells the full constructor to copy z1 into z2.
		this(x1, x2, z1, Float.NaN);
		
	}
	
	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = Float.isNaN(z2) ? z1 : z2;
	}
	
	/**
	 * No duplicate check is made, so an actor added twice is listed twice and signalled twice.
	 */
	public void add(Actor2d actor) {
		this.myActors.add(actor);
		myCurrentActorEvent.actor = actor;
		onActorAdded.dispatch(myCurrentActorEvent);
		myCurrentActorEvent.actor = null;
	}

	public ArrayList<Actor2d> getActors() {
		return myActors;
	}

	public void init(WelriVex host) {
		myHost = host;
	}

	public void remove(Actor2d actor) {
		int i = this.myActors.indexOf(actor);
		// Removing an actor not on the road does nothing and dispatches no signal.
		if (i == -1) {
			return;
		}
		this.myActors.remove(i);
		this.myCurrentActorEvent.actor = actor;
		onActorRemoved.dispatch(this.myCurrentActorEvent);
		this.myCurrentActorEvent.actor = null;
	}

	@Override
	public String toString() {
		return "id=" + id + ", "
			+ "x1=" + x1 + ", "
			+ "x2=" + x2 + ", "
				+ "z1=" + z1 + ", "
				+ "z2=" + z2;
	}
	

}
