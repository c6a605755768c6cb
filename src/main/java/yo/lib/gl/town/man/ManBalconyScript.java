package yo.lib.gl.town.man;

/**
 * A man steps out on a balcony: walks in profile from startX to endX (screen x in the balcony
 * clip), stands there facing the viewer for a while, walks back to startX and goes in; then he is
 * removed and disposed.
 */
public class ManBalconyScript extends ManScript {
	private static final int WALK_OUT = 0;
	private static final int STAND = 1;
	private static final int WALK_IN = 2;

	public int startX = 0;
	public int endX = 0;
	/** How long he stands, ms. */
	public long standMs = (long) (5000 + Math.random() * 25000);

	private int myPhase;
	private long myStandTimer;
	private float mySpeed;

	public ManBalconyScript(Man man) {
		super(man);
	}

	@Override
	protected void doStart() {
		Man man = myMan;
		// Half the speed of a man walking in the street.
		mySpeed = Math.abs(man.getSpeed()) * 0.5f;
		if (mySpeed == 0 || Float.isNaN(mySpeed)) mySpeed = 0.02f;
		startWalk(endX, WALK_OUT);
	}

	private void startWalk(int targetX, int phase) {
		myPhase = phase;
		Man man = myMan;
		man.setDirection(targetX >= man.getScreenX() ? 2 : 1);
		man.getBody().setAnimationName("walk");
		man.getBody().selectArmature(ManBody.ARMATURE_NAMES[0]);
		man.getBody().startAnimation();
		man.getBody().setPlay(isPlay());
	}

	@Override
	protected void doPlay(boolean play) {
		if (myMan.isDisposed()) return;
		myMan.getBody().setPlay(play && myPhase != STAND);
	}

	@Override
	protected void doTick(long deltaMs) {
		Man man = myMan;
		if (man.isDisposed()) return;
		if (myPhase == STAND) {
			myStandTimer -= deltaMs;
			if (myStandTimer <= 0) startWalk(startX, WALK_IN);
			return;
		}
		int target = myPhase == WALK_OUT ? endX : startX;
		float x = man.getScreenX();
		float step = mySpeed * deltaMs * (target >= x ? 1 : -1);
		float next = x + step;
		boolean reached = step >= 0 ? next >= target : next <= target;
		man.setScreenX(reached ? target : next);
		if (!reached) return;
		if (myPhase == WALK_OUT) {
			myPhase = STAND;
			myStandTimer = standMs;
			man.getBody().setPlay(false);
			man.getBody().selectArmature(ManBody.ARMATURE_NAMES[1]);
			man.getBody().getCurrentArmature().getAnimation().gotoAndStop("default");
		} else {
			finish();
		}
	}

	@Override
	protected void doFinish() {
		Man man = myMan;
		if (man.isDisposed()) return;
		if (man.parent != null) man.parent.removeChild(man);
		man.dispose();
	}
}
