/*
 * Builds a TextureAtlas from a texture and an AtlasData whose regions give their bounds as
 * strings. It then checks lookup by exact name, lookup by prefix with ordering by name, and the
 * quad made from a region. FakeRenderer and FakeTexture supply just enough of a renderer and a
 * texture for the atlas to be built without drawing anything.
 */
package rs.lib.mp.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import data.AtlasData;
import data.RegionData;

public class TextureAtlasTest {
    /**
     * A RegionData that keeps each bound as the text it is given; the assertions show the atlas
     * parsing these into numbers.
     */
    static class Region implements RegionData {
        final String name, left, top, width, height;

        Region(String name, String left, String top, String width, String height) {
            this.name = name;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public String name() { return name; }
        public String getLeft() { return left; }
        public String getTop() { return top; }
        public String getWidth() { return width; }
        public String getHeight() { return height; }
        /**
         * No right or bottom is given, and the frames checked below take their sizes from width
         * and height.
         */
        public String getRight() { return null; }
        public String getBottom() { return null; }
    }

    static class FakeRenderer extends AbstractRenderer {
        FakeRenderer() {
            super("test");
        }

        @Override public TextureManager createTextureManager() { return new TextureManager(this); }
        @Override public void render(DisplayObject displayObject) { }
        @Override public TextureManager createDefaultTextureManager() { return createTextureManager(); }
        /**
         * No test here needs a render state, so asking for one throws.
         */
        @Override public Stage createRenderState() { throw new UnsupportedOperationException(); }
        @Override public boolean isValid() { return true; }
    }

    static class FakeTexture extends Texture {
        FakeTexture(TextureManager manager) {
            // Texture needs its manager and a filter mode; the GL methods below do nothing and
            // report success.
            super(manager, FILTER_BILINEAR);
        }

        @Override public int getMemoryConsumptionGPU() { return 0; }
        @Override public boolean createGLTexture() { return true; }
        @Override public void resize(int newWidth, int newHeight) { }
        @Override public void release() { }
        @Override public void check() { }
    }

    @Test
    public void regionsAreFoundByName() {
        AbstractRenderer renderer = new FakeRenderer();
        Texture texture = new FakeTexture(renderer.getTextureManager());
        AtlasData data = new AtlasData() {
            final Region[] regions = {
                    new Region("tree", "10", "20", "30", "40"),
                    new Region("house_2", "0", "0", "64", "32"),
                    new Region("house_1", "64", "0", "64", "x"),
            };

            public int getSize() { return regions.length; }
            public RegionData getRegion(int index) { return regions[index]; }
        };
        TextureAtlas atlas = new TextureAtlas(texture, data);

        TextureRegion tree = atlas.findFrame("tree");
        assertNotNull(tree);
        // A region shares the atlas's own texture instance.
        assertSame(texture, tree.getTexture());
        assertEquals(10f, tree.getFrame().getLeft(), 0f);
        assertEquals(20f, tree.getFrame().getTop(), 0f);
        assertEquals(30f, tree.getFrame().getWidth(), 0f);
        assertEquals(40f, tree.getFrame().getHeight(), 0f);

        // Frames with a prefix come sorted by name; an unparsable number reads as 0.
        TextureRegion[] houses = atlas.getFramesWithPrefix("house");
        assertEquals(2, houses.length);
        // Sorted by name, house_1 comes before house_2 even though it is listed after it, so index
        // 0 has left 64 and, from the height x, a height of 0.
        assertEquals(64f, houses[0].getFrame().getLeft(), 0f);
        assertEquals(0f, houses[0].getFrame().getHeight(), 0f);

        TextureQuad quad = atlas.createRegionImage("tree");
        assertEquals("tree", quad.getName());
        // The quad takes its name from the region and its width, 30, from the frame.
        assertEquals(30f, quad.getWidth(), 0f);
        // An unknown name gives null rather than an error.
        assertNull(atlas.getFrameData("none"));
    }
}
