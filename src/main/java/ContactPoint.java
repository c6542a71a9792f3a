/**
 * A point where two bodies collide. Primarily used for the solver
 * to calculate collision responses.
 *
 * @see ContactSolver
 */
final class ContactPoint {
    /**
     * The accumulated normal impulse; used for the sequential impulse method.
     */
    float normalImpulse;
    /**
     * The accumulated tangent impulse; used for the sequential impulse method.
     */
    float tangentImpulse;
    /**
     * The accumulated impulse along the normal during the position solving phase.
     */
    float accumulatedPositionImpulse;
    /**
     * The normal mass; used for the sequential impulse method.
     */
    float normalMass;
    /**
     * The tangent mass; used for the sequential impulse method.
     */
    float tangentMass;
    /**
     * The penetration depth of the contact.
     */
    float separation;
    /**
     * The coefficient of restitution bias.
     */
    float bias;
    /**
     * The relative anchor of the contact on body A.
     */
    Vec2 anchorA;
    /**
     * The relative anchor of the contact on body B.
     */
    Vec2 anchorB;
    /**
     * The anchor of the contact in the local frame of body A.
     */
    Vec2 localAnchorA;
    /**
     * The anchor of the contact in the local frame of body B.
     */
    Vec2 localAnchorB;
    /**
     * The position of the collision point.
     */
    Vec2 localPoint;
    /**
     * The normal vector of the contact point.
     */
    Vec2 normal;
    /**
     * The tangent vector of the contact point.
     */
    Vec2 tangent;
    /**
     * The relative velocity.
     */
    Vec2 relativeVelocity;
    /**
     * The edge IDs of the point.
     */
    ContactId contactId;

    /**
     * Every vector and the id are separate new objects. ContactSolver.initialize later replaces
     * the anchors, world anchors, tangent and relativeVelocity with new vectors, and Collision may
     * replace normal.
     */
    ContactPoint() {
        anchorA = new Vec2();
        anchorB = new Vec2();
        localAnchorA = new Vec2();
        localAnchorB = new Vec2();
        localPoint = new Vec2();
        normal = new Vec2();
        tangent = new Vec2();
        relativeVelocity = new Vec2();
        contactId = new ContactId();
    }
}
