package rs.lib.mp.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.mp.color.ColorUtils;

public class DisplayTreeTest {
    private static final float EPS = 1e-4f;

    @Test
    public void childGlobalPositionThroughScaledRotatedParents() {
        DisplayObjectContainer root = new DisplayObjectContainer();
        root.setScaleX(0.5f);
        root.setScaleY(0.5f);
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.setX(100f);
        parent.setY(50f);
        parent.setScaleX(2f);
        parent.setScaleY(2f);
        parent.setRotation((float) (Math.PI / 2));
        root.addChild(parent);
        DisplayObject child = new DisplayObject();
        child.setX(10f);
        parent.addChild(child);

        // (0,0) of the child is (10,0) in the parent: scaled to (20,0), turned a quarter (y down)
        // to (0,20), moved to (100,70), then halved by the root.
        Matrix2 p = child.localToGlobal(new Matrix2(0f, 0f));
        assertEquals(50f, p.x, EPS);
        assertEquals(35f, p.y, EPS);

        // Moving the parent moves the child.
        parent.setX(120f);
        p = child.localToGlobal(new Matrix2(0f, 0f));
        assertEquals(60f, p.x, EPS);

        Matrix2 back = child.globalToLocal(new Matrix2(60f, 35f));
        assertEquals(0f, back.x, EPS);
        assertEquals(0f, back.y, EPS);
    }

    @Test
    public void pivotIsTheRotationCenter() {
        DisplayObject dob = new DisplayObject();
        dob.setX(40f);
        dob.setY(40f);
        dob.setPivotX(10f);
        dob.setPivotY(10f);
        dob.setRotation((float) Math.PI);
        Matrix2 p = dob.localToGlobal(new Matrix2(10f, 10f));
        assertEquals(40f, p.x, EPS);
        assertEquals(40f, p.y, EPS);
        p = dob.localToGlobal(new Matrix2(20f, 10f));
        assertEquals(30f, p.x, EPS);
    }

    @Test
    public void hitTestInLocalCoordinates() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.setX(100f);
        parent.setScaleX(2f);
        parent.setScaleY(2f);
        DisplayObject button = new DisplayObject();
        button.hitRect = new Rectangle(0f, 0f, 10f, 5f);
        parent.addChild(button);

        assertTrue(button.wantHitTest());
        // The button covers x 100..120, y 0..10 on stage.
        Matrix2 inside = button.globalToLocal(new Matrix2(115f, 8f));
        assertTrue(button.hitTest(inside.x, inside.y));
        Matrix2 outside = button.globalToLocal(new Matrix2(125f, 8f));
        assertFalse(button.hitTest(outside.x, outside.y));
    }

    @Test
    public void childOrder() {
        DisplayObjectContainer a = new DisplayObjectContainer();
        DisplayObject c1 = new DisplayObject();
        c1.setName("c1");
        DisplayObject c2 = new DisplayObject();
        c2.setName("c2");
        a.addChild(c1);
        a.addChild(c2);
        assertSame(c2, a.getChildAt(1));
        assertEquals(0, a.getChildIndexByName("c1"));
        assertSame(a, c1.getParent());
        assertSame(c2, a.getChildByName("c2"));
    }

    @Test
    public void visibilityAlphaAndColorComeFromParents() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        DisplayObject child = new DisplayObject();
        parent.addChild(child);
        parent.setAlpha(0.5f);
        child.setAlpha(0.5f);
        assertEquals(0.25f, child.getWorldAlpha(), EPS);
        parent.setVisible(false);
        assertFalse(child.isWorldVisible());
        parent.setVisible(true);
        assertTrue(child.isWorldVisible());

        float[] ct = ColorUtils.identity();
        ct[0] = 0.5f;
        parent.setColorTransform(ct);
        float[] own = child.requestColorTransform();
        own[4] = 0.2f;
        child.applyColorTransform();
        float[] composite = child.getCompositeColorTransform();
        // Red: c * 1 + 0.2 from the child, then * 0.5 from the parent.
        assertEquals(0.5f, composite[0], EPS);
        assertEquals(0.1f, composite[4], EPS);
    }

    @Test
    public void nestedContainerColorTransformsMultiply() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        DisplayObjectContainer child = new DisplayObjectContainer();
        parent.addChild(child);
        float[] ct = ColorUtils.identity();
        ct[0] = 0.5f;
        parent.setColorTransform(ct);
        child.requestColorTransform()[0] = 0.5f;
        child.applyColorTransform();
        assertEquals(0.25f, child.getCompositeColorTransform()[0], EPS);
    }

    @Test
    public void aClipRectOutsideItsParentsClipHidesTheSubtree() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.setClipRect(new Rectangle(0f, 0f, 100f, 100f));
        DisplayObjectContainer child = new DisplayObjectContainer();
        child.setClipRect(new Rectangle(200f, 0f, 50f, 50f));
        parent.addChild(child);
        DisplayObject quad = new DisplayObject();
        child.addChild(quad);
        // The renderer scissors only a clip rect of positive area, a zero area meaning no clip;
        // a box under a pixel wide lets nothing through.
        Rectangle clip = quad.getWorldClipRect();
        assertTrue(clip.getArea() > 0f);
        assertEquals(0, (int) clip.getWidth());
    }
}
