/*
 * Keeps at most maxParticleCount live particles in the landscape's display containers and fades
 * out the oldest ones beyond that cap. add records each particle and its parent container,
 * lighting new containers. Once the cap is exceeded, add moves the oldest particle into a
 * dissolving list and subscribes the tick listener to the context ticker. Each tick lowers the
 * alpha of dissolving particles, detaches the faded ones, removes emptied containers named
 * PARTICLE_CONTAINER_NAME, and unsubscribes once nothing is left dissolving. Context changes that
 * touch light re-colour every tracked container.
 */
package yo.lib.gl.stage.landscape;

import app.config2.Log2;

import java.util.ArrayList;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapeView;

public class ParticleManager {
    public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
    /**
     * Kept in a field so dispose can unsubscribe it from the context.
     */
    private final EventListener onLandscapeContextChange;
    private ArrayList<DisplayObjectContainer> myContainers;
    private ArrayList<DisplayObject> myParticles;
    private ArrayList<DisplayObject> myDissolvingParticles;
    private EventListener tick;
    public float alphaSpeed;
    public int maxParticleCount;
    private float[] colorTransform;
    /**
     * Guards against subscribing tick to the ticker more than once.
     */
    private boolean myTicking;
    private LandscapeView myLandscapeView;

    public ParticleManager(LandscapeView landscapeView) {
        EventListener contextListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Assumes the context dispatches DeltaEvents carrying a LandscapeDelta.
                LandscapeDelta delta = (LandscapeDelta)((DeltaEvent)event).delta;
                if (delta.all || delta.lightChanged) {
                    ParticleManager.this.updateLight();
                }

            }
        };
        this.onLandscapeContextChange = contextListener;
        // Fades out dissolving particles and drops emptied particle containers
        this.tick = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                float dt = myLandscapeView.getContext().ticker.delta;
                int n = myDissolvingParticles.size();

                float alpha;
                for(int i = 0; i < n; ++i) {
                    DisplayObject particle = myDissolvingParticles.get(i);
                    alpha = particle.getAlpha();
                    // The fade is scaled by ticker delta: with the default 0.001 and a delta of
                    // 16, alpha drops by 0.016 per tick, so a fully opaque particle disappears
                    // after about 63 ticks.
                    alpha -= alphaSpeed * dt;
                    if (alpha <= 0.0F) {
                        alpha = 0.0F;
                        myDissolvingParticles.remove(i);
                        DisplayObjectContainer container = particle.parent;
                        if (container != null) {
                            container.removeChild(particle);
                            if (container.getChildren().size() == 0) {
                                // Only containers with this name are removed when emptied; other
                                // containers stay attached and stay in myContainers.
                                if (container.name == ParticleManager.PARTICLE_CONTAINER_NAME) {
                                    int j = myContainers.indexOf(container);
                                    if (j == -1) {
                                        Log2.log("container not found");
                                    }

                                    container.parent.removeChild(container);
                                    if (j != -1) {
                                        myContainers.remove(j);
                                    }
                                }
                            }
                        }

                        // Steps back after removal so the element that shifted into slot i is not
                        // skipped.
                        --i;
                        --n;
                    }

                    // A removed particle still gets its alpha set, to 0.
                    particle.setAlpha(alpha);
                }

                // Unsubscribing here means the ticker does no work while nothing is fading; the
                // next overflow in add subscribes again.
                if (myDissolvingParticles.size() == 0) {
                    myLandscapeView.getContext().ticker.onTick.remove(tick);
                    myTicking = false;
                }

            }
        };
        this.alphaSpeed = 0.001F;
        this.maxParticleCount = 50;
        this.colorTransform = ColorUtils.createColorTransform();
        this.myTicking = false;
        this.myContainers = new ArrayList();
        this.myParticles = new ArrayList();
        this.myDissolvingParticles = new ArrayList();
        this.myLandscapeView = landscapeView;
        this.myLandscapeView.getContext().onChange.add(contextListener);
    }

    private void updateLight() {
        int n = this.myContainers.size();

        for(int i = 0; i < n; ++i) {
            DisplayObjectContainer container = this.myContainers.get(i);
            this.updateContainerLight(container);
        }

    }

    private void updateContainerLight(DisplayObject p) {
        float inDepth = p.getPseudoZ();
        // Depth is normalised by the projector's focal distance, and the context writes the
        // matching light tint for that depth into the shared colorTransform array.
        float z = inDepth / this.myLandscapeView.projector.getFocalDistance();
        this.myLandscapeView.getContext().drawTransform(this.colorTransform, z);
        p.setColorTransform(this.colorTransform);
    }

    public void add(DisplayObject particle) {
        this.myParticles.add(particle);
        DisplayObjectContainer parent = particle.parent;
        // The particle must already have a parent here; a container seen for the first time is lit
        // at once, so it does not wait for the next light change.
        int i = this.myContainers.indexOf(parent);
        if (i == -1) {
            this.myContainers.add(parent);
            this.updateContainerLight(parent);
        }

        // With the default cap of 50, the 51st add moves the first-added particle into the
        // dissolving list.
        if (this.myParticles.size() > this.maxParticleCount) {
            DisplayObject p = this.myParticles.remove(0);
            this.myDissolvingParticles.add(p);
            if (!this.myTicking) {
                this.myLandscapeView.getContext().ticker.onTick.add(this.tick);
                this.myTicking = true;
            }
        }

    }

    /**
     * Detaches all live and dissolving particles and empties both lists; the tracked containers
     * and the tick subscription are left as they are.
     */
    public void clean() {
        int n = this.myParticles.size();

        int i;
        for(i = 0; i < n; ++i) {
            DisplayObject p = this.myParticles.get(i);
            DisplayObjectContainer parent = p.parent;
            if (parent != null) {
                parent.removeChild(p);
                Log2.log("particle, removed, p=" + p.name);
            } else {
                Log2.log("particle, no parent, p=" + p.name);
            }
        }

        this.myParticles.clear();
        n = this.myDissolvingParticles.size();

        for(i = 0; i < n; ++i) {
            DisplayObject p = this.myDissolvingParticles.get(i);
            DisplayObjectContainer parent = p.parent;
            if (parent != null) {
                parent.removeChild(p);
            }
        }

        this.myDissolvingParticles.clear();
    }

    public void dispose() {
        // Listeners are removed before the lists are cleared, so tick and light updates cannot run
        // against cleared state.
        this.myLandscapeView.getContext().onChange.remove(this.onLandscapeContextChange);
        if (this.myTicking) {
            this.myLandscapeView.getContext().ticker.onTick.remove(this.tick);
            this.myTicking = false;
        }

        this.myLandscapeView = null;
        this.clean();
        this.myParticles = null;
        this.myDissolvingParticles = null;
        this.myContainers = null;
    }
}
