package torrivo;

/**
 * One sailing lane of the sea landscape, in vector units: the x range boats cross, a y range, the
 * distance (z) range they sail at, and the name of the layer the lane is put behind (null: on top). startX/endX and minZ/maxZ are the same ranges under the names the yachts use.
 */
public class ChannelSpec {
    public final float minX;
    public final float maxX;
    public final float minY;
    public final float maxY;
    public final float minDistance;
    public final float maxDistance;
    public final String containerName;

    public final float startX;
    public final float endX;
    public final float minZ;
    public final float maxZ;

    public ChannelSpec(float minX, float maxX, float minY, float maxY, float minDistance, float maxDistance, String containerName) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.containerName = containerName;
        startX = minX;
        endX = maxX;
        minZ = minDistance;
        maxZ = maxDistance;
    }
}
