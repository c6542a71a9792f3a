/**
 * The CircleBody class is used to represent circles.
 */
final class CircleBody extends Body {

	// Local radius
	float radius;

	// Constructs a body
	CircleBody(float x, float y, float radius, float angle, boolean isStatic) {

		// Set local center
		position.set(x, y);

		// Set radius
		this.radius = radius;

		// Set angle
		this.angle = angle;

		// Set static
		this.isStatic = isStatic;

		// Set type
		type = BodyType.BODY_CIRCLE;

		// Set density
		setDensity(density);

		// Prepare body
		prepare();
	}

	// Set the density
	final void setDensity(float density) {

		// Check the density given
		if (density <= 0.0f)
			return;

		// Set new density
		this.density = density;

		// Dynamic body
		if (!isStatic) {

			// Set mass
			mass = radius * radius * (float) Math.PI * this.density;

			// Set the reciprocal mass
			inverseMass = 1.0f / mass;

			// Calculate the moment of inertia
			inertia = 2.0f * 0.2f * mass * radius * radius;
			// With radius 1 and density 1, mass is pi (about 3.1416) and inertia is 0.4 * pi (about
			// 1.2566).
			inverseInertia = 1.0f / inertia;
		} else {

			// Set zero reciprocal mass and inertia
			inverseInertia = 0.0f;
			// Zero reciprocals make every impulse term scaled by them zero.
			inertia = 0.0f;
			inverseMass = 0.0f;

			// Set zero mass
			mass = 0.0f;
		}
	}

	// Prepare the body
	@Override
	final void prepare() {

		// Update bounding box
		aabb.set(position.x - radius, position.y - radius, position.x + radius, position.y + radius);
	}

	// Clones the body
	@Override
	public final Body clone() {

		// Create body
		CircleBody body = new CircleBody(position.x, position.y, radius, 0.0f, isStatic);

		// Copy over basic parameters
		body.setDensity(density);
		// The constructor was given angle 0, so the source angle is applied here.
		body.setAngle(angle);
		body.angularVelocity = angularVelocity;
		body.velocity = velocity.clone();
		body.isKinematic = isKinematic;

		body.friction = friction;
		body.restitution = restitution;

		// Copy over flags
		body.isAwake = isAwake;

		// Add contacts
		for (int i = 0; i < contacts.size(); i++)
			body.addToIsland(contacts.get(i));

		return body;
	}
}
