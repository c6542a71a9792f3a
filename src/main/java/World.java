import java.util.ArrayList;

/**
 * The World class represents a physical world to be simulated. It takes care
 * of objects, controls gravity and updates the simulation.
 */
final class World {

	// The AABB of the world
	private AABB bounds;

	// The time step of the world
	float timeStep;

	// Bodies in the world
	ArrayList<Body> bodies;

	// Current solvers in the resolver graph
	ArrayList<ContactSolver> contacts;

	// Joint list
	ArrayList<Actuator> joints;

	// Gravity vector
	Vec2 gravity;

	// The amount of iterations the resolver should take per step
	private int iterations;

	// Constructs a world based on a bounding box
	World(AABB bounds) {

		// Setup bounding box
		this.bounds = bounds.clone();

		// Allocate memory
		bodies = new ArrayList<>();
		// addBody and addJoint check contains first, so adding the same object twice has no
		// effect.
		contacts = new ArrayList<>();
		joints = new ArrayList<>();

		// Set time step
		timeStep = 1.0f / 60.0f;

		// Set gravity
		gravity = new Vec2(0.0f, 9.80665f);

		// Set the amount of resolver iterations
		iterations = 10;
	}

	// Adds a body to the world simulation
	final void addBody(Body body) {

		// Make sure the body doesn't already exist
		if (!bodies.contains(body))
			bodies.add(body);
	}

	// Add a joint to the world simulation
	final void addJoint(Actuator joint) {

		// Make sure the joint doesn't already exist
		if (!joints.contains(joint))
			joints.add(joint);
	}

	// Runs a simulation step
	final void step() {

		// Calculate if a body has touched the outer regions
		for (int i = 0; i < bodies.size(); i++) {

			// Access body
			Body b1 = bodies.get(i);

			// Check if outside of bounds	
			if (bounds.minX > b1.aabb.minX || bounds.minY > b1.aabb.minY || bounds.maxX < b1.aabb.maxX || bounds.maxY < b1.aabb.maxY)
				b1.leaving = true;
		}

		// Update bodies
		for (int i = 0; i < bodies.size(); i++) {

			// Get body
			Body body = bodies.get(i);

			// Update matrices
			body.updateMatrix();

			// If the body is kinematic or static
			if (body.isStatic || body.isKinematic) {

				// Set velocity to zero
				body.velocity.reset();
				body.angularVelocity = 0.0f;
			}

			// Prepare body
			body.prepare();

			// Check if touching bounds
			if (body.leaving) {

				// Remove from world, it is outside of bounds
				bodies.remove(i);
				// Bodies marked leaving in the first loop leave here after their last update. i--
				// keeps the next body from being skipped.
				i--;
			}
		}

		// Update joints
		for (int i = 0; i < joints.size(); i++) {

			// Get joint
			Actuator j = joints.get(i);

			// Check if joint is finished
			j.checkFinished();

			// If finished
			if (j.finished) {

				// Remove it
				joints.remove(i);
				// checkFinished sees the leaving flags set above, so joints on removed bodies end
				// in the same step.
				i--;
			}
		}

		// Perform collision detection
		for (int i = 0; i < bodies.size(); i++) {

			// Get body one
			Body b1 = bodies.get(i);

			// Check for collision with all bodies
			for (int j = 0; j < i; j++) {

				// Get body two
				Body b2 = bodies.get(j);

				// Check if the bounding boxes overlap and the pair may collide
				if (b1.aabb.overlaps(b2.aabb) && b1.isAwake && b2.isAwake && !((b1.isStatic || b1.isKinematic) && (b2.isStatic || b2.isKinematic))) {

					// Skip bodies that are linked to each other
					if (!b1.contacts.contains(b2) && !b2.contacts.contains(b1)) {

						// Get some collision points
						int count = 0;
						// Two slots suffice: polygon clipping keeps at most two points and the
						// circle tests one.
						ContactPoint[] contactPoints = new ContactPoint[2];

						// Flip flag
						boolean flip = false;

						// Collision helper for this pair
						Collision collision = new Collision();

						// Make sure to order pairs
						switch (b1.type) {

						// Specific collisions
						case BODY_POLYGON:

							switch (b2.type) {

							case BODY_POLYGON:

								// Perform collision
								count = collidePolygons(collision, (PolygonBody) b1, (PolygonBody) b2, contactPoints);
								break;

							case BODY_CIRCLE:

								// collideCirclePolygon takes the circle first, hence b2 before b1
								// and flip set.
								count = Collision.collideCirclePolygon(b2, b1, contactPoints);
								flip = true;
								break;
							}

							break;

						case BODY_CIRCLE:

							switch (b2.type) {

							case BODY_POLYGON:

								count = Collision.collideCirclePolygon(b1, b2, contactPoints);
								break;

							case BODY_CIRCLE:

								count = collideCircles(b1, b2, contactPoints);
								break;
							}

							break;
						}

						// Check if flipped
						if (flip) {

							// Flip contact
							for (int k = 0; k < count; k++) {

								// collideCirclePolygon took the pair as (b2, b1). Negating the
								// normal and swapping the edge indices restate each contact for
								// the (b1, b2) order.
								contactPoints[k].normal.negate();

								// Update feature flipping
								contactPoints[k].contactId = new ContactId(contactPoints[k].contactId.incidentEdge, contactPoints[k].contactId.referenceEdge, contactPoints[k].contactId.incidentVertex, contactPoints[k].contactId.flip);
							}
						}

						// Process contacts
						if (count > 0) {

							// Create a contact constraint
							ContactSolver cp = new ContactSolver(b1, b2);
							cp.initialize(contactPoints, count);

							// Check if a constraint already exists
							// if it does, perform warm-starting
							int index = contacts.indexOf(cp);
							// indexOf matches through ContactSolver.equals; reusing the found
							// entry keeps one solver per pair.
							if (index != -1) {

								// Get the old solver
								ContactSolver oldcp = contacts.get(index);

								// Perform warm starting
								for (int k = 0; k < oldcp.pointCount; k++) {

									// Get old contact point
									ContactPoint cpo = oldcp.contactPoints[k];
									for (int l = 0; l < cp.pointCount; l++) {

										// Get new contact point
										ContactPoint cpn = cp.contactPoints[l];

										// Check if the features match
										if (cpo.contactId.equals(cpn.contactId)) {

											// Apply warm starting
											cpn.normalImpulse = cpo.normalImpulse;
											// Accumulated impulses carry over only when all four
											// ContactId fields match, flip included.
											cpn.tangentImpulse = cpo.tangentImpulse;
										}
									}
								}

								// Replace constraint
								oldcp.contactPoints = cp.contactPoints;
								oldcp.bodyA = cp.bodyA;
								oldcp.bodyB = cp.bodyB;
								// This takes the new solver's flag. A solver whose pair found no
								// contact this step keeps the true set in the resolve loop and is
								// dropped by the removal pass.
								oldcp.stale = cp.stale;
								oldcp.friction = cp.friction;
								oldcp.restitution = cp.restitution;
								oldcp.pointCount = cp.pointCount;
								continue;
							}

							// Add solver
							contacts.add(cp);
						}
					}
				}
			}
		}

		// Remove old constraints
		for (int i = 0; i < contacts.size(); i++) {

			// Remove old constraints
			if (contacts.get(i).stale) {

				// Only solvers refreshed this step survive. Removal shifts the rest down, so i--
				// rechecks the same index.
				contacts.remove(i);
				i--;
			}
		}

		// Resolve contacts
		for (int i = 0; i < contacts.size(); i++) {

			// Get the constraint
			ContactSolver cp = contacts.get(i);

			// Stale until a collision of the pair refreshes it
			cp.stale = true;

			// Don't apply warm starting to leaving bodies	
			if (cp.bodyA.leaving || cp.bodyB.leaving)
				continue;

			// Apply warm start
			for (int k = 0; k < cp.pointCount; k++) {

				// Access contact point
				ContactPoint cpi = cp.contactPoints[k];

				// Apply normal
				cp.bodyA.applyImpulse(cpi.normal.scaled(cpi.normalImpulse), cpi.localPoint);
				// Equal and opposite impulses are applied at the same point on the two bodies.
				cp.bodyB.applyImpulse(cpi.normal.scaled(-cpi.normalImpulse), cpi.localPoint);

				// Apply tangent
				cp.bodyA.applyImpulse(cpi.tangent.scaled(cpi.tangentImpulse), cpi.localPoint);
				cp.bodyB.applyImpulse(cpi.tangent.scaled(-cpi.tangentImpulse), cpi.localPoint);

				// Reset total at the end
				cpi.accumulatedPositionImpulse = 0.0f;
			}
		}

		// Initialize all joint constraints
		for (int i = 0; i < joints.size(); i++) {

			// Initialize all joint constraints
			joints.get(i).initialize();
		}

		// Solve velocity constraints
		for (int k = 0; k < iterations; k++) {

			// Solve contact constraints
			for (int i = 0; i < contacts.size(); i++)
				contacts.get(i).solveVelocity();

			// Solve joint constraints
			for (int i = 0; i < joints.size(); i++)
				joints.get(i).solve(timeStep);
		}

		// Integrate forces
		for (int i = 0; i < bodies.size(); i++) {

			// Access body
			Body body = bodies.get(i);

			// Check to see if the body is dynamic
			if (!body.isStatic && !body.isKinematic) {
				
				// Update body
				body.position.addInPlace(body.velocity.scaled(timeStep));
				// Position advances with the old velocity before gravity is added. Gravity enters
				// as a mass-independent velocity change: 9.80665 / 60, about 0.163 per step along
				// +y.
				body.velocity.addInPlace(gravity.scaled(timeStep));
				body.angle += body.angularVelocity * timeStep;
			}
			
			// Update bodies
			body.updateMatrix();
			// The matrix update comes before prepare, so the AABB reflects the moved vertices.
			body.prepare();
		}

		// Solve position constraints
		for (int k = 0; k < iterations; k++) {

			// Solve position constraints
			for (int i = 0; i < contacts.size(); i++)
				contacts.get(i).solvePosition();

			// Solve joint positions
			for (int i = 0; i < joints.size(); i++)
				joints.get(i).solvePosition();
		}
	}

	// Collides two circles, returns the number of contact points
	private static int collideCircles(Body bodyA, Body bodyB, ContactPoint[] contactPoints) {

		CircleBody circleA = (CircleBody) bodyA;
		CircleBody circleB = (CircleBody) bodyB;

		// Distance between the centers
		Vec2 delta = circleB.position.minus(circleA.position);
		float distance = delta.length();
		float radii = circleA.radius + circleB.radius;

		// Check if the circles overlap
		if (distance <= radii) {

			float penetration = radii - distance;
			delta.normalize();

			// Contact on the surface of the first circle
			ContactPoint contact = new ContactPoint();
			// Example: A at (0,0) and B at (1.5,0), both radius 1, give penetration 0.5, point
			// (1,0), normal (-1,0) and separation -0.5. Exact touching still yields one contact
			// with separation 0.
			contact.localPoint.set(circleA.position.x + delta.x * circleA.radius, circleA.position.y + delta.y * circleA.radius);
			contact.normal.set(-delta.x, -delta.y);
			contact.separation = -penetration;
			contactPoints[0] = contact;
			return 1;
		}

		return 0;
	}

	// Collides two polygons by clipping the incident edge against the reference edge,
	// returns the number of contact points
	private static int collidePolygons(Collision collision, PolygonBody polyA, PolygonBody polyB, ContactPoint[] contactPoints) {

		// Find the axes of least penetration
		BoundingBox separationA = collision.polygonSeparation(polyA, polyB);
		BoundingBox separationB = collision.polygonSeparation(polyB, polyA);

		// A separating axis exists
		if (separationA.separation > 0.0f || separationB.separation > 0.0f)
			return 0;

		// Choose the reference polygon, preferring the first one
		PolygonBody reference;
		PolygonBody incident;
		int referenceIndex;
		boolean flip;
		// polyA is the reference only when its separation beats polyB's by more than 1e-05. Near
		// ties go to polyB, so rounding noise does not switch the reference.
		if (separationA.separation > separationB.separation + 1e-05f) {

			reference = polyA;
			incident = polyB;
			referenceIndex = separationA.edgeIndex;
			flip = false;
		} else {

			reference = polyB;
			incident = polyA;
			referenceIndex = separationB.edgeIndex;
			flip = true;
		}

		Vec2 referenceNormal = reference.normals[referenceIndex];
		// The edge normal (dy, -dx) rotated by +90 degrees gives the direction from reference
		// vertex referenceIndex to the next one.
		Vec2 tangent = new Vec2(-referenceNormal.y, referenceNormal.x);
		Vec2[] referenceVertices = reference.worldVertices;

		// Find the incident edge, the one most opposed to the reference normal
		ClipVertex[] incidentEdge = new ClipVertex[2];
		float minDot = Float.POSITIVE_INFINITY;
		int index1 = -1;
		int index2 = -1;
		// The incident edge is the one whose normal is most opposed to the reference normal.
		for (int i = 0; i < incident.vertexCount; i++) {

			float dot = referenceNormal.dot(incident.normals[i]);
			if (dot < minDot) {

				minDot = dot;
				index1 = i;
				index2 = (i + 1) % incident.vertexCount;
			}
		}

		incidentEdge[0] = new ClipVertex(collision);
		incidentEdge[0].point.set(incident.worldVertices[index1]);
		incidentEdge[0].feature = new ContactId(referenceIndex, index1, index1, false);
		incidentEdge[1] = new ClipVertex(collision);
		incidentEdge[1].point.set(incident.worldVertices[index2]);
		incidentEdge[1].feature = new ContactId(referenceIndex, index1, index2, false);

		// Clip against the side planes of the reference edge
		ClipVertex[] clipped1 = collision.clipSegmentToLine(incidentEdge, tangent.negated(), -tangent.dot(referenceVertices[referenceIndex]));
		if (clipped1 == null)
			return 0;

		ClipVertex[] clipped2 = collision.clipSegmentToLine(clipped1, tangent, tangent.dot(referenceVertices[(referenceIndex + 1) % reference.vertexCount]));
		if (clipped2 == null)
			return 0;

		// Keep the points behind the reference edge
		Vec2 normal = flip ? referenceNormal : referenceNormal.negated();
		int count = 0;
		for (int i = 0; i < 2; i++) {

			// Negative values are depths behind the reference face. Points in front are dropped,
			// so count ends between 0 and 2.
			float separation = referenceNormal.dot(clipped2[i].point) - referenceNormal.dot(referenceVertices[referenceIndex]);
			if (separation < 0.0f) {

				ContactPoint contact = new ContactPoint();
				contact.normal.set(normal);
				contact.localPoint.set(clipped2[i].point);
				contact.separation = separation;
				contact.contactId = clipped2[i].feature;
				// contactId is the same object as the clip vertex feature, so this overwrites the false
				// given at construction.
				contact.contactId.flip = flip;
				contactPoints[count] = contact;
				count++;
			}
		}

		return count;
	}
}
