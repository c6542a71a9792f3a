/**
 * An axis aligned bounding box class. Defines a rectangular area of 2D space.
 *
 * @see Body
 */
final class AABB {
    /**
     * The left side of the bounding box.
     */
    float minX;
    /**
     * The top side of the bounding box.
     */
    float minY;
    /**
     * The right side of the bounding box.
     */
    float maxX;
    /**
     * The bottom side of the bounding box.
     */
    float maxY;

    /**
     * Starts as a zero-size box at the origin.
     */
    AABB() {
        maxY = 0.0F;
        maxX = 0.0F;
        minY = 0.0F;
        minX = 0.0F;
    }

    /**
     * Creates an axis aligned bounding box.
     *
     * @param minX Left side location.
     * @param minY Top side location.
     * @param maxX Right side location.
     * @param maxY Bottom side location.
     */
    AABB(float minX, float minY, float maxX, float maxY) {
        set(minX, minY, maxX, maxY);
    }

    /**
     * Clone constructor.
     *
     * @param source The source AABB.
     */
    private AABB(AABB source) {
        set(source.minX, source.minY, source.maxX, source.maxY);
    }

    /**
     * Initializes the bounding box with explicit values.
     *
     * @param minX Left side location.
     * @param minY Top side location.
     * @param maxX Right side location.
     * @param maxY Bottom side location.
     */
    final void set(float minX, float minY, float maxX, float maxY) {
        // No ordering check is made; overlaps assumes min is at most max on each axis.
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Checks whether this bounding box overlaps another.
     *
     * @return True if the two bounding boxes overlap.
     */
    final boolean overlaps(AABB bounds) {
        // Comparisons are strict, so boxes that only share an edge or corner do not overlap.
        // Example: X ranges [0,1] and [1,2] give 1 < 1, false.
        if (minX < bounds.maxX && bounds.minX < maxX && minY < bounds.maxY && bounds.minY < maxY) {
            return true;
        }
        return false;
    }

    @Override
    public final AABB clone() {
        // The copy holds its own four floats, so later changes to either box leave the other
        // unchanged.
        return new AABB(this);
    }

    @Override
    public final String toString() {
        return new StringBuilder("PWAABB[").append(minX).append(", ").append(minY).append(", ").append(maxX).append(", ").append(maxY).append("]").toString();
    }
}
