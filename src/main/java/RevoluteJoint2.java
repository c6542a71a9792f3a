/**
 * The RevoluteJoint is used to create pin-point joints between bodies
 */
final class RevoluteJoint2 extends Actuator {

	// Impulse of the joint
	private Vec2 impulse;

	// The effective mass matrix
	private Matrix2 effectiveMass;

	// The effective axial mass
	private float axialMass;

	// The motor impulse
	private float motorImpulse;

	// The maximum motor torque
	float maxMotorTorque;

	// The target relative angular velocity of the motor
	float motorSpeed;

	// Flag for enabling the motor
	boolean enableMotor;

	// Constructs a joint
	RevoluteJoint2(Body b1, Body b2, float a1x, float a1y, float a2x, float a2y) {

		// Set body
		bodyA = b1;
		bodyB = b2;

		// Calculate local anchors
		localAnchorA = new Vec2(a1x, a1y);
		localAnchorB = new Vec2(a2x, a2y);

		// Apply rotational anchors
		b1.rotation.transposed().multiplyInPlace(localAnchorA);
		// The transpose of a rotation matrix is its inverse, taking an offset from world to body
		// frame.
		b2.rotation.transposed().multiplyInPlace(localAnchorB);

		// Calculate world anchors
		worldAnchorA = b1.rotation.multiply(localAnchorA).plus(b1.position);
		// A world anchor is the rotated local anchor plus the body's position.
		worldAnchorB = b2.rotation.multiply(localAnchorB).plus(b2.position);

		// Initialize impulse
		impulse = new Vec2();
	}

	// Initialize the joint
	@Override
	final void initialize() {

		// Calculate the anchor vectors
		Vec2 r1 = bodyA.rotation.multiply(localAnchorA);
		Vec2 r2 = bodyB.rotation.multiply(localAnchorB);

		// Update anchor positions
		worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
		worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);

		// Calculate mass matrix
		effectiveMass = new Matrix2((bodyA.inverseMass + bodyB.inverseMass), 0.0f, 0.0f, (bodyA.inverseMass + bodyB.inverseMass));
		effectiveMass.add(new Matrix2(bodyA.inverseInertia * r1.y * r1.y, -bodyA.inverseInertia * r1.x * r1.y, -bodyA.inverseInertia * r1.x * r1.y, bodyA.inverseInertia * r1.x * r1.x));
		effectiveMass.add(new Matrix2(bodyB.inverseInertia * r2.y * r2.y, -bodyB.inverseInertia * r2.x * r2.y, -bodyB.inverseInertia * r2.x * r2.y, bodyB.inverseInertia * r2.x * r2.x));
		// K is (1/mA + 1/mB) times the identity, plus each body's 1/inertia times [ry², -rx·ry;
		// -rx·ry, rx²]; its inverse is the effective mass. With anchors at the centres and unit
		// masses, K is 2I and its inverse 0.5I.
		effectiveMass.invert();

		// Calculate the effective mass
		axialMass = 1.0f / (bodyA.inverseInertia + bodyB.inverseInertia);
		
		// Apply warm starting
		bodyA.applyImpulse(impulse, worldAnchorA);
		// Reapplies last step's accumulated impulse, equal and opposite on the two bodies.
		bodyB.applyImpulse(impulse.negated(), worldAnchorB);
		
		// If the motor is enabled
		if (enableMotor) {
			
			// Apply warm starting
			bodyA.applyAngularImpulse(motorImpulse);
			bodyB.applyAngularImpulse(-motorImpulse);
		}
	}

	// Solves the joint
	@Override
	final void solve(float timeStep) {

		// Calculate the anchor vectors
		Vec2 r1 = bodyA.rotation.multiply(localAnchorA);
		Vec2 r2 = bodyB.rotation.multiply(localAnchorB);

		// Calculate the relative velocity of the joint
		Vec2 dv = bodyA.velocity.clone();
		dv.subtractInPlace(bodyB.velocity);
		dv.x += -bodyA.angularVelocity * r1.y;
		dv.y += bodyA.angularVelocity * r1.x;
		dv.x -= -bodyB.angularVelocity * r2.y;
		// dv is the anchor velocity of A minus that of B; ω×r contributes (-ω·r.y, ω·r.x).
		dv.y -= bodyB.angularVelocity * r2.x;

		// Get the amount of impulse required
		Vec2 hj = effectiveMass.multiply(dv).negated();

		// Apply the impulse to the bodies
		impulse.addInPlace(hj);
		// impulse keeps the running total that initialize reapplies next step.
		bodyA.applyImpulse(hj, worldAnchorA);
		bodyB.applyImpulse(hj.negated(), worldAnchorB);
		
		// Check if the motor is enabled
		if (enableMotor) {
			
			// Calculate the relative motor speed
			float angularSpeed = bodyB.angularVelocity - bodyA.angularVelocity - motorSpeed;
			
			// Calculate the raw joint impulse
			float jointImpulse = axialMass * angularSpeed;
			
			// Calculate the new limit impulse, clamped to the motor limits
			float oldMotorImpulse = motorImpulse;
			float newMotorImpulse = motorImpulse + jointImpulse;
			float minImpulse = -maxMotorTorque * timeStep;
			float maxImpulse = maxMotorTorque * timeStep;
			// The running total is clamped and only its change is applied, so the motor's total
			// stays within ±maxMotorTorque·timeStep. With 10 and 1/60 that is ±0.1667.
			motorImpulse = newMotorImpulse > maxImpulse ? maxImpulse : newMotorImpulse < minImpulse ? minImpulse : newMotorImpulse;
			
			// Calculate the new effective impulse
			jointImpulse = motorImpulse - oldMotorImpulse;
			
			// Apply the angular velocity to the bodies
			bodyA.applyAngularImpulse(jointImpulse);
			bodyB.applyAngularImpulse(-jointImpulse);
		}
	}

	// Solves the position constraint of the joint
	@Override
	final void solvePosition() {

		// Calculate the anchor vectors
		Vec2 r1 = bodyA.rotation.multiply(localAnchorA);
		Vec2 r2 = bodyB.rotation.multiply(localAnchorB);

		// Update anchor positions
		worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
		worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);

		// Calculate mass matrix
		effectiveMass = new Matrix2((bodyA.inverseMass + bodyB.inverseMass), 0.0f, 0.0f, (bodyA.inverseMass + bodyB.inverseMass));
		effectiveMass.add(new Matrix2(bodyA.inverseInertia * r1.y * r1.y, -bodyA.inverseInertia * r1.x * r1.y, -bodyA.inverseInertia * r1.x * r1.y, bodyA.inverseInertia * r1.x * r1.x));
		effectiveMass.add(new Matrix2(bodyB.inverseInertia * r2.y * r2.y, -bodyB.inverseInertia * r2.x * r2.y, -bodyB.inverseInertia * r2.x * r2.y, bodyB.inverseInertia * r2.x * r2.x));
		effectiveMass.invert();

		// Fix any positional drift between the anchors
		Vec2 dc = worldAnchorB.minus(worldAnchorA);
		float dists = dc.length();

		// Normalize
		dc.normalize();
		// A gap of 0.002 is tolerated: a 0.05 gap is corrected by 0.048.
		dc.scaleInPlace(Math.max(dists - 0.002f, 0.0f));

		// Clamp the correction
		if (dists > 0.2f) {
			dc.normalize();
			// Gaps over 0.2 are corrected by exactly 0.2; the test uses the raw gap, not the
			// reduced one.
			dc.scaleInPlace(0.2f);
		}

		// Generate position impulse
		effectiveMass.multiplyInPlace(dc);

		// Apply position impulses
		bodyA.applyPositionImpulse(dc, worldAnchorA);
		bodyB.applyPositionImpulse(dc.negated(), worldAnchorB);

		// Update matrices
		bodyA.updateMatrix();
		// Refreshes rotation and vertices so the next position iteration sees the moved bodies.
		bodyB.updateMatrix();
	}

	// Checks if the joint has finished
	@Override
	final void checkFinished() {

		// Calculate the anchor vectors
		Vec2 r1 = bodyA.rotation.multiply(localAnchorA);
		Vec2 r2 = bodyB.rotation.multiply(localAnchorB);

		// Calculate new world anchors
		worldAnchorA.set(r1.x + bodyA.position.x, r1.y + bodyA.position.y);
		// The joint ends when either body is leaving the world or both are static, the case where
		// every term of its mass matrix is zero.
		worldAnchorB.set(r2.x + bodyB.position.x, r2.y + bodyB.position.y);

		// Check if joint has finished
		if (bodyA.leaving || bodyB.leaving || (bodyA.isStatic && bodyB.isStatic))
			finished = true;
	}
}
