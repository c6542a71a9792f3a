/**
 * A convenient class which is a polygonal <tt>PolygonBody</tt> with special dimensions.
 *
 * @see PolygonBody
 */
final class BoxPolygon extends PolygonBody {
    /**
     * Creates an unrotated 6 by 3 box.
     *
     * @param x           Center X of the box.
     * @param y           Center Y of the box.
     * @param mass        Not used.
     * @param friction    Not used.
     * @param restitution Not used.
     * @param isStatic    Not used.
     */
    BoxPolygon(float x, float y, float mass, float friction, float restitution, boolean isStatic) {
        // Corners in order are (x-3,y-1.5), (x+3,y-1.5), (x+3,y+1.5) and (x-3,y+1.5). That is
        // half-width 3 and half-height 1.5 about (x, y).
        super(new float[]{x - 3.0F, x + 3.0F, x + 3.0F, x - 3.0F}, new float[]{y - 1.5F, y - 1.5F, y + 1.5F, y + 1.5F}, true);
        super.setAngle(0.0f);
    }
}
