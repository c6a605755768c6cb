/*
 * Builds an airport landscape. doInit creates a LandscapeView with a stepped polyline sky line and
 * a season-book land part. Into that part it adds ground, trees, sign, beacon, lantern, pole,
 * windsock, city, terminal, runway, bird, pumpkin and, optionally, egg-hunt parts, each with its
 * own parallax distance. The runway part is kept in a field so that getScene, setupScreenshot and
 * setupVideoCapture can reach its planes part, which means doInit must run before them. When the
 * context has a sound manager, an ambient sound controller is created, kept in step with the play
 * state by doPlayChange and released in doDispose.
 */
package airport;

import airport2.AirportPlanes;
import airport2.PlanePart;
import airport2.RunawayLandscape;

import landscape.birds.BirdLandscapePart;
import app.building.windows.CityLandscape;
import terminal.TerminalPart;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.gl.landscape.core.PolylineHitTester;

public class AirportLandscapePart extends Landscape {
   /**
    * Stays null when the context has no sound manager, which is why doPlayChange and doDispose
    * check it first.
    */
   private AmbientSoundController ambientSound;
   /**
    * Assigned only in doInit, and dereferenced without a check by getScene, setupScreenshot and
    * setupVideoCapture.
    */
   private RunawayLandscape runawayLandscape;

   public AirportPlanes getScene() {
      return this.runawayLandscape.getPlanesPart();
   }

   @Override
   protected void doDispose() {
      if (this.ambientSound != null) {
         this.ambientSound.dispose();
         // Clearing the field makes a repeated doDispose skip the controller instead of disposing
         // it twice.
         this.ambientSound = null;
      }

      // Own cleanup runs before the superclass's.
      super.doDispose();
   }

   @Override
   protected void doInit() {
      LandscapeView view = new LandscapeView(this);
      view.setParallaxDistanceToLand(200.0F);
      this.setView(view);
      // Points are (x, y) pairs ordered left to right from x 0 to 960; neighbours sharing an x
      // make a vertical step, for example x 150 drops from y 680 to 760.
      Matrix2[] landPolyline = new Matrix2[]{
         new Matrix2(0.0F, 680.0F),
         new Matrix2(150.0F, 680.0F),
         new Matrix2(150.0F, 760.0F),
         new Matrix2(225.0F, 760.0F),
         new Matrix2(225.0F, 620.0F),
         new Matrix2(328.0F, 620.0F),
         new Matrix2(328.0F, 730.0F),
         new Matrix2(390.0F, 730.0F),
         new Matrix2(460.0F, 740.0F),
         new Matrix2(460.0F, 780.0F),
         new Matrix2(520.0F, 780.0F),
         new Matrix2(520.0F, 700.0F),
         new Matrix2(640.0F, 700.0F),
         new Matrix2(640.0F, 770.0F),
         new Matrix2(690.0F, 770.0F),
         new Matrix2(690.0F, 670.0F),
         new Matrix2(757.0F, 670.0F),
         new Matrix2(757.0F, 800.0F),
         new Matrix2(757.0F, 810.0F),
         new Matrix2(960.0F, 810.0F)
      };
      // The tester built from these points becomes the view's sky line.
      PolylineHitTester tester = new PolylineHitTester(landPolyline);
      view.setSkyLine(tester);
      SpriteTreeSeasonBook mainLandPart = new SpriteTreeSeasonBook("seasonBook");
      mainLandPart.setServerResidenceForNativeLandscape(this, 0);
      view.landPart.add(mainLandPart);
      AirCoveredPart groundPart = new AirCoveredPart("ground_mc", 10.0F, 250.0F);
      groundPart.snowInWinter = true;
      mainLandPart.add(groundPart);
      // Ground sits at parallax 200; the other parts below use 200, 250, 280, 300 or 400.
      groundPart.setParallaxDistance(200.0F);
      yo.lib.mp.gl.landscape.core.LandscapePart trees = new StaticObjectPart("trees_mc", 400.0F);
      trees.setParallaxDistance(400.0F);
      mainLandPart.add(trees);
      yo.lib.mp.gl.landscape.core.LandscapePart signs = new SignGroup();
      signs.setParallaxDistance(200.0F);
      mainLandPart.add(signs);
      yo.lib.mp.gl.landscape.core.LandscapePart beacons = new BeaconGroup();
      beacons.setParallaxDistance(200.0F);
      mainLandPart.add(beacons);
      yo.lib.mp.gl.landscape.core.LandscapePart lanterns = new LanternGroup();
      lanterns.setParallaxDistance(250.0F);
      mainLandPart.add(lanterns);
      yo.lib.mp.gl.landscape.core.LandscapePart poles = new PoleGroup();
      poles.setParallaxDistance(250.0F);
      mainLandPart.add(poles);
      yo.lib.mp.gl.landscape.core.LandscapePart windSockLandscape = new WindSockLandscape();
      windSockLandscape.setParallaxDistance(200.0F);
      mainLandPart.add(windSockLandscape);
      // The city part is added without a parallax distance call, unlike its neighbours.
      mainLandPart.add(new CityLandscape());
      yo.lib.mp.gl.landscape.core.LandscapePart terminalPart = new TerminalPart();
      terminalPart.setParallaxDistance(280.0F);
      mainLandPart.add(terminalPart);
      this.runawayLandscape = new RunawayLandscape();
      this.runawayLandscape.setParallaxDistance(250.0F);
      mainLandPart.add(this.runawayLandscape);
      // The bird part is given "ground_mc", the same name used for the ground part above.
      BirdLandscapePart birdLandscapePart = new BirdLandscapePart(300.0F, "birds", "ground_mc");
      birdLandscapePart.setParallaxDistance(300.0F);
      mainLandPart.add(birdLandscapePart);
      // Vector height is set after the part is already added to the land part.
      birdLandscapePart.setVectorHeight(1000.0F);
      HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200.0F);
      // Pumpkin is placed at fixed landscape coordinates x 310, y 940.
      pumpkin.x = 310.0F;
      pumpkin.y = 940.0F;
      pumpkin.scaleRadiusPercent = 0.1F;
      pumpkin.identityScale = 1.0F;
      mainLandPart.add(pumpkin);
      // The egg-hunt part is added only when the context's light model is active.
      if (this.getContext().light.isActive()) {
         EggHuntPart eggPart = new EggHuntPart();
         mainLandPart.add(eggPart);
      }

      if (this.getContext().soundManager != null) {
         // Play state is set before start, so the loop starts paused if the landscape is not
         // playing.
         this.ambientSound = new AmbientSoundController(this.getContext());
         this.ambientSound.setPlaying(this.isPlay());
         this.ambientSound.start();
      }
   }

   @Override
   protected void doPlayChange(boolean play) {
      if (this.ambientSound != null) {
         this.ambientSound.setPlaying(play);
      }
   }

   @Override
   public void setupScreenshot(String k, Runnable callback) {
      // Builds one skin plane from the take-off clip and poses it for a screenshot.
      AirportPlanes planes = this.runawayLandscape.getPlanesPart();
      PlanePart plane = planes.createSkinPlane(planes.getTakeOffMc(), "elParaguas");
      plane.updateLight();
      plane.getActor().setFlipX(true);
      plane.updateSkinLabels();
      Actor2d actor = plane.getActor();
      actor.name = "screenshot-plane";
      float vs = this.getView().getVectorScale();
      // With a view width of 1000 and a vector scale of 2, worldX is 500 + 100 = 600 and worldY is
      // -400.
      actor.setWorldX(this.getView().getWidth() / 2 + 50.0F * vs);
      actor.setWorldY(vs * -200.0F);
      // 10 degrees converted to radians, about 0.1745.
      actor.setRotation(10.0F * (float) (Math.PI / 180.0));
      actor.setScaleX(-1.0F);
      // Shows the plane's top light at half opacity.
      DisplayObject topLight = actor.getContainer().getChildByNameOrNull("topLight_mc");
      topLight.setVisible(true);
      topLight.setAlpha(0.5F);
      // The callback runs synchronously once the pose is set.
      callback.run();
   }

   @Override
   public void setupVideoCapture(String apiId) {
      // apiId is not used; capture just launches the aerobus.
      this.runawayLandscape.getPlanesPart().launchAerobus();
   }
}
