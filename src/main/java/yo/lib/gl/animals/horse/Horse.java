/*
 * Builds the animation clips for a horse or cow from a texture atlas and defines the animated
 * actor that plays them. createHorseSource turns the role's track table into one movie clip per
 * track, scaled and pivoted for that role, and packs the clips into an AnimalSource. A Horse wraps
 * those clips in a LocationRegistry held as its content, and scripts create players from it by
 * track name. Scripts share the public fields headDown and firstLeg, which pick the left, right
 * and head-down variant of each track.
 */
package yo.lib.gl.animals.horse;

import app.config2.DensityBuckets;
import display.AnimalSource;
import display.LocationRecord;
import display.LocationRegistry;
import app.math.HexUtil;

import java.util.ArrayList;

import rs.lib.android.pixi.GlTexture;
import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.mp.pixi.SubTextureMovieClip;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureRegion;

import yo.lib.gl.animals.horse.script.HorseStopScript;

public class Horse extends Actor2d {
	
 	/**
 	 * Pairs a track name with its frame count. Frames are looked up in the atlas as the name, an
 	 * underscore and the frame index padded to two digits.
 	 */
 	public static class TrackInfo {
		public String name;
		public int nframes;
		
		public TrackInfo (String s, int n) {
			name = s;
			nframes = n;
		}
	}
	
	public static final String GRAZE_LEFT = "graze_left";
	public static final String GRAZE_RIGHT = "graze_right";

	public static final String HEAD_DOWN = "head_down";
	
	public static final float PIXELS_PER_METER = 20;
	
	public static final String TURN = "turn";

	public static final String STOP_WALK_HEAD_DOWN_LEFT = "stop_walk_head_down_left";
	public static final String STOP_WALK_HEAD_DOWN_RIGHT = "stop_walk_head_down_right";
	public static final String STOP_WALK_LEFT = "stop_walk_left";
	public static final String STOP_WALK_RIGHT = "stop_walk_right";
	
	public static final String WALK = "walk";
	public static final String START_WALK_LEFT = "start_walk_left";
	public static final String START_WALK_RIGHT = "start_walk_right";
	
	public static final String START_WALK_HEAD_DOWN_LEFT = "start_walk_head_down_left";
	public static final String START_WALK_HEAD_DOWN_RIGHT = "start_walk_head_down_right";

	public static final String WALK_HEAD_DOWN = "walk_head_down";

	public static final String[] TRACK_NAMES = new String[] {
		WALK, WALK_HEAD_DOWN, TURN, START_WALK_LEFT, START_WALK_RIGHT, START_WALK_HEAD_DOWN_LEFT, START_WALK_HEAD_DOWN_RIGHT, STOP_WALK_LEFT,	STOP_WALK_RIGHT, STOP_WALK_HEAD_DOWN_LEFT, 
		STOP_WALK_HEAD_DOWN_RIGHT, GRAZE_LEFT, GRAZE_RIGHT, HEAD_DOWN };
	
	public static final float BODY_WIDTH = 50;
	public static final float BODY_TURN_WIDTH = 50;
	
	public static final int WALK_FRAME_COUNT = 33;
	public static final int WALK_HEAD_DOWN_FRAME_COUNT = 81;

	/**
	 * Frame counts per track for the horse atlas. Each name in TRACK_NAMES appears here exactly
	 * once, and the same holds for COW_TRACKS_INFO.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {  
		new TrackInfo(GRAZE_LEFT, 81), new TrackInfo(GRAZE_RIGHT, 81), new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 25), new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 24), new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 25), new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 25),
		new TrackInfo(START_WALK_LEFT, 16), new TrackInfo(START_WALK_RIGHT, 16), new TrackInfo(STOP_WALK_LEFT, 16), new TrackInfo(STOP_WALK_RIGHT, 15), 
		new TrackInfo(TURN, 161), new TrackInfo(WALK, 33), new TrackInfo(WALK_HEAD_DOWN, 81) };

	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {  
		new TrackInfo(GRAZE_LEFT, 51), new TrackInfo(GRAZE_RIGHT, 51), new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 31), new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 31), new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 31), new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(START_WALK_LEFT, 15), new TrackInfo(START_WALK_RIGHT, 15), new TrackInfo(STOP_WALK_LEFT, 29), new TrackInfo(STOP_WALK_RIGHT, 29), 
		new TrackInfo(TURN, 283), new TrackInfo(WALK, 49), new TrackInfo(WALK_HEAD_DOWN, 101) };
	
	public static final int ROLE_HORSE = 0;
	public static final int ROLE_COW = 1;
	
	public static int ROLE_COUNT = 2;
	
	/**
	 * Returns null when no atlas is given. The role must be ROLE_HORSE or ROLE_COW; any other
	 * value leaves the track table null, and the loop then throws.
	 */
	public static AnimalSource createHorseSource(int role, TextureAtlas atlas) {
		if(atlas == null) {
			return null;
		}
		ArrayList<DisplayObject> list = new ArrayList<DisplayObject>();
		
		TrackInfo[] tracksInfo = null;
		if(role == ROLE_HORSE) {
			tracksInfo = HORSE_TRACKS_INFO;
		}
		else if(role == ROLE_COW) {
			tracksInfo = COW_TRACKS_INFO;
		}
		for(int i=0; i<tracksInfo.length; i++) {
			TrackInfo ti = tracksInfo[i];
			int frameCount = ti.nframes;
			
			TextureRegion[] frames = new TextureRegion[frameCount];
			for(int j=0; j<frameCount; j++) {
				frames[j] = atlas.findFrame(ti.name + "_" + HexUtil.padTwoDigits(j));
			}
			SubTextureMovieClip clip = new SubTextureMovieClip(frames);
			clip.name = ti.name;
			float k = 1;
			// Only the first frame's texture sets the scale for the whole track.
			GlTexture glTexture = (GlTexture)frames[0].getTexture();
			int textureDpi = glTexture.getDpiId();
			// -1 means the texture has no density id
			if(textureDpi != -1) {
					DensityBuckets dpiBuckets = DensityBuckets.instance;
					float textureDpiScale = dpiBuckets.scaleFor(textureDpi);
					float preferredScale = dpiBuckets.scaleFor(1);
					k = textureDpiScale / preferredScale;
			}
			// Horse example with k 1: k becomes 0.5 and the pivot is (57/2*0.5, 112/2*0.5) =
			// (14.25, 28). For the turn track the pivot moves right by 11*0.5, to 19.75.
			if(role == ROLE_HORSE) {
				k *= 0.5f;
				clip.setPivotX(57 / 2f * k);
				clip.setPivotY(112 / 2f * k);
				// This reference comparison matches because ti.name holds the TURN constant
				// itself.
				if(ti.name == TURN) {
					clip.setPivotX(clip.getPivotX() + 11 * k);
				}
				
			}
			else if(role == ROLE_COW) {
				k *= 0.25f;
				clip.setPivotX(236 / 4f * k);
				clip.setPivotY(320 / 4f * k);
				if(ti.name == TURN) {
					clip.setPivotX(clip.getPivotX() + 32 * k);
					clip.setPivotY(clip.getPivotY() - 2 * k);
				}
			}
			
			list.add(clip);
		}
		AnimalSource source = new AnimalSource(list.toArray(new SubTextureMovieClip[list.size()]));
		return source;
	} 

	public TextureRegion debugSubTexture;
	private int myRole;
	public float vectorScale;
	public boolean headDown;
	
	public int firstLeg;	// which leg walks first


	/**
	 * The role is stored as given; the earlier ROLE_HORSE assignment is overwritten.
	 */
	public Horse(int role, SubTextureMovieClip[] clips) {
		super(createTrackStack(clips));
		myRole = ROLE_HORSE;
		headDown = false;
		firstLeg = 0;
		vectorScale = 1;
		myRole = role;
	}
	
	@Override
	protected void doBeforeChildrenDispose () {
		// Disposes the registry held as content. Afterwards, HorseGrazeScript finds it disposed
		// and throws instead of creating a player.
		getTrackStack().dispose();
	}
	
	/**
	 * Creates a HEAD_DOWN player at once, before any script asks for a track.
	 */
	private static LocationRegistry createTrackStack(SubTextureMovieClip[] clips) {
		LocationRegistry trackStack = new LocationRegistry(clips);
		trackStack.name = "horse_track_stack";
		trackStack.createPlayer(HEAD_DOWN);
		return trackStack;
	}
	
	public static String getRoleName (int role) {
 		// Any role other than ROLE_HORSE is reported as cow.
 		return role == ROLE_HORSE ? "horse" : "cow";
	}

	/**
	 * A firstLeg of 1 selects the left stop track; 0 or any other value selects the right one. The
	 * returned record is not started here.
	 */
	public LocationRecord createStopTrackScript() {
		String trackName;
		if(headDown) {
			trackName = firstLeg == 1 ? STOP_WALK_HEAD_DOWN_LEFT : STOP_WALK_HEAD_DOWN_RIGHT;
		}
		else {
			trackName = firstLeg == 1 ? STOP_WALK_LEFT : STOP_WALK_RIGHT;
		}
		MovieClipPlayer player = getTrackStack().createPlayer(trackName);
		LocationRecord script = new LocationRecord(player);
		return script;
	}
	
	public int getRole() {
		return myRole;
	}
	
	public LocationRegistry getTrackStack() {
		// content is the registry that createTrackStack passed to the super constructor.
		return (LocationRegistry) content;
	}
	
	public void stop() {
		super.runNextScript(new HorseStopScript(this));
	}
}
