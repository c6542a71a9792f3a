/**
 * A joint which holds two bodies at the same position and at their
 * initial relative angle.
 */
final class RevoluteJoint extends Actuator {
    private Vec2 impulse;
    private Matrix2 effectiveMass;
    private float axialMass;
    private float referenceAngle;
    private float accumulatedImpulse;

    /**
     * Joins the two bodies at the anchors (x, y) on A and (worldX, worldY) on B, each an offset
     * from its body's centre in world axes.
     */
    public RevoluteJoint(Body bodyA, Body bodyB, float x, float y, float worldX, float worldY) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        localAnchorA = new Vec2(x, y);
        localAnchorB = new Vec2(worldX, worldY);

        bodyA.rotation.transposed().multiplyInPlace(localAnchorA);
        bodyB.rotation.transposed().multiplyInPlace(localAnchorB);

        worldAnchorA = bodyA.rotation.multiply(localAnchorA).plus(bodyA.position);
        worldAnchorB = bodyB.rotation.multiply(localAnchorB).plus(bodyB.position);

        // The relative angle at creation, which solvePosition drives the bodies back toward.
        referenceAngle = bodyB.angle - bodyA.angle;
        impulse = new Vec2();
    }

    @Override
    public final void initialize() {
        Vec2 worldAnchorA = bodyA.rotation.multiply(localAnchorA);
        Vec2 worldAnchorB = bodyB.rotation.multiply(localAnchorB);


        this.worldAnchorA.set(worldAnchorA.x + bodyA.position.x, worldAnchorA.y + bodyA.position.y);
        this.worldAnchorB.set(worldAnchorB.x + bodyB.position.x, worldAnchorB.y + bodyB.position.y);

        // K = (mA+mB)I + iA*[y² -xy; -xy x²] + iB*[...], with the inverse masses and inertias.
        // Matrix2 takes its arguments column by column.
        this.effectiveMass = new Matrix2(bodyA.inverseMass + bodyB.inverseMass, 0.0F, 0.0F, bodyA.inverseMass + bodyB.inverseMass);
        effectiveMass.add(new Matrix2(bodyA.inverseInertia * worldAnchorA.y * worldAnchorA.y, -bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.y,
                -bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.y, bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.x));
        effectiveMass.add(new Matrix2(bodyB.inverseInertia * worldAnchorB.y * worldAnchorB.y, -bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.y,
                -bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.y, bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.x));
        // If K is singular, invert leaves the zero matrix and solve applies no linear impulse.
        effectiveMass.invert();


        // If both inverseInertia values are zero, this is positive infinity.
        this.axialMass = 1.0F / (bodyA.inverseInertia + bodyB.inverseInertia);

        // These totals build up in solve and are never reset in this class, so they carry over
        // from call to call.
        bodyA.applyImpulse(impulse, this.worldAnchorA);
        bodyB.applyImpulse(impulse.negated(), this.worldAnchorB);

        bodyA.applyAngularImpulse(accumulatedImpulse);
        bodyB.applyAngularImpulse(-accumulatedImpulse);
    }

    @Override
    public final void solve(float time) {
        Vec2 worldAnchorA = this.bodyA.rotation.multiply(this.localAnchorA);
        Vec2 worldAnchorB = this.bodyB.rotation.multiply(this.localAnchorB);

        // Relative velocity of the two anchor points.
        Vec2 deltaVelocity = this.bodyA.velocity.clone();
        deltaVelocity.subtractInPlace(this.bodyB.velocity);
        deltaVelocity.x += -this.bodyA.angularVelocity * worldAnchorA.y;
        deltaVelocity.y += this.bodyA.angularVelocity * worldAnchorA.x;
        deltaVelocity.x -= -this.bodyB.angularVelocity * worldAnchorB.y;
        deltaVelocity.y -= this.bodyB.angularVelocity * worldAnchorB.x;

        // The impulse is -K⁻¹ times the anchor velocity difference, pushing that difference toward
        // zero.
        Vec2 impulse = this.effectiveMass.multiply(deltaVelocity).negated();

        this.impulse.addInPlace(impulse);

        this.bodyA.applyImpulse(impulse, this.worldAnchorA);
        this.bodyB.applyImpulse(impulse.negated(), this.worldAnchorB);

        // The angular velocity gap is scaled by axialMass. A receives it with a plus sign and
        // B with a minus sign.
        float deltaAngular = this.bodyB.angularVelocity - this.bodyA.angularVelocity;
        float angularImpulse = deltaAngular * this.axialMass;
        this.accumulatedImpulse += angularImpulse;

        this.bodyA.applyAngularImpulse(angularImpulse);
        this.bodyB.applyAngularImpulse(-angularImpulse);
    }

    @Override
    public final void solvePosition() {
        Vec2 worldAnchorA = bodyA.rotation.multiply(localAnchorA);
        Vec2 worldAnchorB = bodyB.rotation.multiply(localAnchorB);
        this.worldAnchorA.set(worldAnchorA.x + bodyA.position.x, worldAnchorA.y + bodyA.position.y);
        this.worldAnchorB.set(worldAnchorB.x + bodyB.position.x, worldAnchorB.y + bodyB.position.y);
        float angleError = bodyB.angle - bodyA.angle - referenceAngle;
        // The angle error is clamped to ±0.17 per call. Example: an error of 0.5 corrects by only
        // 0.17.
        float rotationError = angleError > 0.17F ? 0.17F : (angleError < -0.17F ? -0.17F : angleError);
        float angularImpulse = rotationError * axialMass;
        bodyA.applyRotation(angularImpulse);
        bodyB.applyRotation(-angularImpulse);
        effectiveMass = new Matrix2(bodyA.inverseMass + bodyB.inverseMass, 0.0F, 0.0F, bodyA.inverseMass + bodyB.inverseMass);
        effectiveMass.add(new Matrix2(bodyA.inverseInertia * worldAnchorA.y * worldAnchorA.y, -bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.y,
                -bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.y, bodyA.inverseInertia * worldAnchorA.x * worldAnchorA.x));
        effectiveMass.add(new Matrix2(bodyB.inverseInertia * worldAnchorB.y * worldAnchorB.y, -bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.y,
                -bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.y, bodyB.inverseInertia * worldAnchorB.x * worldAnchorB.x));
        effectiveMass.invert();
        Vec2 position = this.worldAnchorB.minus(this.worldAnchorA);
        float distance = position.length();
        position.normalize();
        // A 0.002 slop means gaps up to that size get no correction. Gaps over 0.2 are capped at
        // 0.2. Example: distance 0.5 gives 0.498, then 0.2, and distance 0.1 gives 0.098.
        position.scaleInPlace(Math.max(distance - 0.002F, 0.0F));
        if (distance > 0.2F) {
            position.normalize();
            position.scaleInPlace(0.2F);
        }
        // K was rebuilt from the anchors read at the top of this method, before the rotation
        // correction above.
        effectiveMass.multiplyInPlace(position);
        bodyA.applyPositionImpulse(position, this.worldAnchorA);
        bodyB.applyPositionImpulse(position.negated(), this.worldAnchorB);
        // angle was changed directly above, so the rotation matrices must be rebuilt before their
        // next use.
        bodyA.updateMatrix();
        bodyB.updateMatrix();
    }

    @Override
    final void checkFinished() {
        Vec2 worldAnchorA = bodyA.rotation.multiply(localAnchorA);
        Vec2 worldAnchorB = bodyB.rotation.multiply(localAnchorB);
        this.worldAnchorA.set(worldAnchorA.x + bodyA.position.x, worldAnchorA.y + bodyA.position.y);
        this.worldAnchorB.set(worldAnchorB.x + bodyB.position.x, worldAnchorB.y + bodyB.position.y);
        // The flag is set when either body is leaving or both are static, and it is never cleared
        // here.
        if (bodyA.leaving || bodyB.leaving || (bodyA.isStatic && bodyB.isStatic)) {
            finished = true;
        }
    }
}
