/**
 * Resolves the contact points between two bodies with sequential impulses.
 */
final class ContactSolver {
    /**
     * A List of potential Points of interaction between bodies.
     *
     * @see ContactPoint
     */
    ContactPoint[] contactPoints;
    /**
     * The amount of collision points in the solver.
     */
    int pointCount;
    /**
     * Set once the solver has run; World.step drops it unless the pair collides again.
     */
    boolean stale;
    /**
     * The friction between the two bodies in the solver.
     */
    float friction;
    /**
     * The restitution between the two bodies in the solver.
     */
    float restitution;
    /**
     * The first body.
     */
    Body bodyA;
    /**
     * The second body.
     */
    Body bodyB;

    ContactSolver(Body bodyA, Body bodyB) {
        // initialize replaces this array with the caller's, so pointCount must not exceed that
        // array's length.
        this.contactPoints = new ContactPoint[2];
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        // Pair coefficients are geometric means. Example: friction 0.5 and 0.5 give 0.5, while 0.5
        // and 0 give 0.
        this.friction = (float) Math.sqrt(bodyA.friction * bodyB.friction);
        this.restitution = (float) Math.sqrt(bodyA.restitution * bodyB.restitution);
    }

    /**
     * Initializes the contact solver and creates the constraints for all contact points.
     *
     * @param contacts         The list of collision points between the two bodies.
     * @param contactCount     The amount of contact points.
     */
    final void initialize(ContactPoint[] contacts, int contactCount) {
        this.contactPoints = contacts;
        this.pointCount = contactCount;
        for (int i = 0; i < this.pointCount; i++) {
            ContactPoint collisionPoint = contacts[i];
            collisionPoint.normalMass = computeNormalMass(this.bodyA, this.bodyB, collisionPoint.localPoint, collisionPoint.normal);
            // The tangent is the normal rotated by -90 degrees. Example: normal (0,1) gives
            // tangent (1,0).
            collisionPoint.tangent = new Vec2(collisionPoint.normal.y, -collisionPoint.normal.x);
            collisionPoint.tangentMass = computeNormalMass(this.bodyA, this.bodyB, collisionPoint.localPoint, collisionPoint.tangent);

            // Anchors are measured from each body's position.
            collisionPoint.anchorA = collisionPoint.localPoint.minus(this.bodyA.position);
            collisionPoint.anchorB = collisionPoint.localPoint.minus(this.bodyB.position);

            collisionPoint.relativeVelocity = computeAnchorDelta(this.bodyA, this.bodyB, collisionPoint.anchorA, collisionPoint.anchorB);
            float defaultVelocity = collisionPoint.relativeVelocity.dot(collisionPoint.normal);
            collisionPoint.bias = 0.0f;
            // Restitution applies only when the normal relative velocity is below -1. Example: -3
            // with restitution 0.5 gives a bias of 1.5.
            if (defaultVelocity < -1.0F) {
                collisionPoint.bias = Math.max(-this.restitution * defaultVelocity, 0.0f);
            }

            // Anchors are stored in each body's own frame, so solvePosition can rotate them by the
            // bodies' updated angles.
            collisionPoint.localAnchorA = this.bodyA.rotation.transposed().multiply(collisionPoint.anchorA);
            collisionPoint.localAnchorB = this.bodyB.rotation.transposed().multiply(collisionPoint.anchorB);
        }
    }

    /**
     * Calculates the effective mass of the two bodies along a direction at a point.
     *
     * @param a   First body.
     * @param b   Second body.
     * @param pos The location of the collision.
     * @param vec The direction.
     * @return The effective mass.
     */
    private static float computeNormalMass(Body a, Body b, Vec2 pos, Vec2 vec) {
        Vec2 difference1 = pos.minus(a.position);
        Vec2 difference2 = pos.minus(b.position);
        float distance1 = vec.dot(difference1);
        float distance2 = vec.dot(difference2);

        // 1 / (mA+mB + iA(|r|² - (r·d)²) + iB(...)). For a unit d, |r|² - (r·d)² equals (r×d)².
        // Zero masses on both bodies give positive infinity.
        return 1.0F / (a.inverseMass + b.inverseMass + a.inverseInertia * (difference1.x * difference1.x + difference1.y * difference1.y - distance1 * distance1) + b.inverseInertia * (difference2.x * difference2.x + difference2.y * difference2.y - distance2 * distance2));
    }

    /**
     * Calculates the relative velocity of the two bodies at the given anchors.
     *
     * @param a       First body.
     * @param b       Second body.
     * @param deltaV1 The first anchor.
     * @param deltaV2 The second anchor.
     * @return The relative velocity.
     */
    private static Vec2 computeAnchorDelta(Body a, Body b, Vec2 deltaV1, Vec2 deltaV2) {
        // vA - vB plus the ω×r terms, where ω×r = (-ω r.y, ω r.x).
        Vec2 deltaV = a.velocity.clone();
        deltaV.subtractInPlace(b.velocity);
        deltaV.x += -a.angularVelocity * deltaV1.y;
        deltaV.y += a.angularVelocity * deltaV1.x;
        deltaV.x -= -b.angularVelocity * deltaV2.y;
        deltaV.y -= b.angularVelocity * deltaV2.x;
        return deltaV;
    }

    /**
     * Applies normal and friction impulses to the velocities of the bodies.
     */
    final void solveVelocity() {
        for (int i = 0; i < this.pointCount; i++) {
            ContactPoint cr = this.contactPoints[i];

            cr.relativeVelocity = computeAnchorDelta(this.bodyA, this.bodyB, cr.anchorA, cr.anchorB);

            float vn = cr.normal.dot(cr.relativeVelocity);

            // This is the impulse change needed to bring the normal velocity to the bias.
            float dPn = -cr.normalMass * (vn - cr.bias);

            float Pn0 = cr.normalImpulse;
            // The total normal impulse is clamped at zero so contacts only push, and only the
            // change is applied. Example: a total of 2 and a change of -5 clamp to 0, so -2 is
            // applied.
            float Pn = Math.max(Pn0 + dPn, 0.0f);
            dPn = Pn - Pn0;

            Vec2 P = cr.normal.scaled(dPn);

            float vt = cr.tangent.dot(cr.relativeVelocity);

            float dPt = cr.tangentMass * -vt;
            // The friction limit uses the normal impulse from before this step.
            float maxPt = Pn0 * this.friction;

            float Pt0 = cr.tangentImpulse;
            // Keeps the total friction within ±friction times the normal impulse.
            float Pt = clamp(Pt0 + dPt, -maxPt, maxPt);
            dPt = Pt - Pt0;

            P.x += cr.tangent.x * dPt;
            P.y += cr.tangent.y * dPt;

            // P acts on A and is negated in place before acting on B.
            this.bodyA.applyImpulse(P, cr.localPoint);
            P.negate();
            this.bodyB.applyImpulse(P, cr.localPoint);

            cr.normalImpulse = Pn;
            cr.tangentImpulse = Pt;
        }
    }

    /**
     * Pushes overlapping bodies apart along the contact normals.
     */
    final void solvePosition() {
        for (int i = 0; i < this.pointCount; i++) {
            ContactPoint cr = this.contactPoints[i];
            // World anchors are rebuilt from the current positions and rotations, so corrections
            // from earlier points in this loop are seen.
            Vec2 pointA = this.bodyA.position.plus(this.bodyA.rotation.multiply(cr.localAnchorA));
            Vec2 pointB = this.bodyB.position.plus(this.bodyB.rotation.multiply(cr.localAnchorB));
            Vec2 delta = pointB.minus(pointA);
            float sv = -cr.normal.dot(delta);

            // The error is separation plus 0.005 slop, clamped to [-0.2, 0] and scaled by 0.2.
            // Example: separation -0.1 with sv 0 gives 0.2 * -0.095 = -0.019. Positive errors push
            // nothing.
            float temp = 0.2F * clamp(sv + cr.separation + 0.005F, -0.2F, 0.0F);

            float positionImpulse = -cr.normalMass * temp;

            float oldImpulse = cr.accumulatedPositionImpulse;
            // The running position impulse stays at zero or above, and only its change is applied.
            cr.accumulatedPositionImpulse = Math.max(cr.accumulatedPositionImpulse + positionImpulse, 0.0F);
            positionImpulse = cr.accumulatedPositionImpulse - oldImpulse;
            this.bodyA.applyPositionImpulse(cr.normal.scaled(positionImpulse), pointA);
            this.bodyB.applyPositionImpulse(cr.normal.scaled(-positionImpulse), pointB);
            // Rebuilds the rotations so the next point sees the angles just changed.
            this.bodyA.updateMatrix();
            this.bodyB.updateMatrix();
        }
    }

    /**
     * Keeps a value from going over a particular maximum or below a minimum.
     *
     * @param val Value to clamp.
     * @param min Minumum allowed value.
     * @param max Maximum allowed value.
     * @return The clamped value.
     */
    private static float clamp(float val, float min, float max) {
        if (val > max) {
            return max;
        }
        if (val < min) {
            return min;
        }
        return val;
    }

    @Override
    public final int hashCode() {
        // Order matters as in equals: bodyA and bodyB are weighted differently.
        int hash = 7;
        hash = 31 * hash + (this.bodyA == null ? 0 : this.bodyA.hashCode());
        hash = 31 * hash + (this.bodyB == null ? 0 : this.bodyB.hashCode());
        return hash;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ContactSolver) {
            ContactSolver em = (ContactSolver) o;
            // Bodies are compared by identity and in order, so a solver for (A, B) does not equal
            // one for (B, A).
            if (em.bodyA == this.bodyA && em.bodyB == this.bodyB) {
                return true;
            }
        }
        return false;
    }
}
