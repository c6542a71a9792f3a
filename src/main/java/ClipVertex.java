/**
 * A vertex used when clipping contact segments.
 *
 * @see Collision
 */
final class ClipVertex {
    /**
     * The location of the vertex.
     */
    Vec2 point;
    /**
     * The IDs of the feature that includes the vertex.
     */
    ContactId feature;

    /**
     * Each vertex gets its own new point and feature id.
     */
    ClipVertex(Collision collision) {
        point = new Vec2();
        feature = new ContactId();
    }
}
