package yo.lib.gl.town.house;

/**
 * Base for objects inside a room; subclasses override the empty hooks.
 */
public class RoomChild {
	protected Room myRoom;
	/**
	 * Play state to know when play state is changed. 
	 */
	protected boolean myIsPlay = false;
	protected float[] myCt;
	protected float[] myAirCt;
	protected boolean myIsDisposed = false;
	
	public RoomChild (Room room) {
		myRoom = room;
	}
	
	public void attach () {
		
	}
	
	public void detach () {
		
	}
	
	public void dispose () {
		myIsDisposed = true;
	}
	
	protected void doPlay (boolean value) {
		
	}
	
	protected void doUpdateLight () {
		
	}
	
	public House getHouse () {
		return myRoom.getHouse();
	}
	
	public Room getRoom () {
		return myRoom;
	}
	
	public boolean isDisposed () {
		return myIsDisposed;
	}
	
	/**
	 * Applies a change of the room play state.
	 * @param isPlay - true if play is set
	 */
	public void roomPlayChange (boolean isPlay) {
		// Guards doPlay so subclasses only react to an actual switch of play state.
		if (myIsPlay == isPlay) return;
		
		myIsPlay = isPlay;
		doPlay(isPlay);
	}
	
	/**
	 * Keeps the latest transforms so doUpdateLight can read them from the fields.
	 */
	public void updateLight (float[]ct, float[]airCt) {
		myCt = ct;
		myAirCt = airCt;
		doUpdateLight();
	}
}
