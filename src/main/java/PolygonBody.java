/**
 * The PolygonBody class is used to represent convex shapes in a physical
 * simulation.
 */
class PolygonBody extends Body {

	// Number of vertices that make up the body.
	int vertexCount;

	// Initial vertices used to generate world vertices.
	private Vec2[] localVertices;

	// Vertices in world space.
	Vec2[] worldVertices;

	// Array of edge normals.
	Vec2[] normals;

	// The local tensor for the body's second moment of inertia.
	private float secondMoment;

	// The centroid of the body in local coordinates
	private Vec2 centroid;

	// The area of the shape
	private float area;

	// Constructs a body
	PolygonBody(float[] xs, float[] ys, boolean isStatic) {

		// Read the vertices so their winding can be checked.
		vertexCount = xs.length;
		localVertices = new Vec2[vertexCount];
		for (int i = 0; i < vertexCount; i++)
			localVertices[i] = new Vec2(xs[i], ys[i]);

		// Reverse winding if needed.
		for (int i = 0; i < vertexCount; i++)

			// If the winding is clock-wise
			if ((localVertices[(i + vertexCount - 1) % vertexCount].minus(localVertices[i])).cross(localVertices[(i + 1) % vertexCount].minus(localVertices[i])) > 0.0f) {

				// Invert vertices
				float[] xcv = new float[vertexCount];
				float[] ycv = new float[vertexCount];

				for (int j = 0; j < vertexCount; j++) {

					xcv[j] = xs[vertexCount - j - 1];
					ycv[j] = ys[vertexCount - j - 1];
				}

				// Use the reversed arrays
				xs = xcv;
				ys = ycv;
				break;
			}

		// Duplicate the arrays
		float[] xc = xs.clone();
		float[] yc = ys.clone();

		// Calculate vertex count
		vertexCount = xc.length;

		// Generate the local vertices from the vertices
		localVertices = new Vec2[vertexCount];
		Vec2 center = new Vec2();
		for (int i = 0; i < vertexCount; i++) {

			localVertices[i] = new Vec2(xc[i], yc[i]);
			center.addInPlace(localVertices[i]);
		}

		// Normalize center
		center.x *= 1.0f / vertexCount;
		// At least one vertex is needed here. With fewer than three the area is zero, and the
		// centroid divisions below give non-finite values.
		center.y *= 1.0f / vertexCount;

		// Compute local vertices
		for (int i = 0; i < vertexCount; i++)
			localVertices[i].subtractInPlace(center);

		// Allocate world vertices
		worldVertices = new Vec2[vertexCount];

		// Calculate the area
		area = 0.0f;
		// Shoelace sum over the centred vertices, signed by winding. For a 2x2 square each edge
		// adds 1, so area is 4.
		for (int i = 0; i < localVertices.length; i++)
			area += localVertices[i].cross(localVertices[(i + 1) % vertexCount]) / 2.0f;

		// Compute the center of the body
		float centerX = 0.0f;
		float centerY = 0.0f;
		for (int i = 0; i < localVertices.length; i++) {

			Vec2 c0 = localVertices[i];
			Vec2 c1 = localVertices[(i + 1) % vertexCount];

			// c2 is the signed area of the triangle formed by the origin and this edge. That
			// triangle's centroid is (c0 + c1) / 3, hence the factor 3 in the divisor below.
			float c2 = c0.cross(c1) / 2.0f;
			centerX += c2 * (c0.x + c1.x);
			centerY += c2 * (c0.y + c1.y);
		}

		// Normalize the center
		float x = centerX / (area * 3.0f);
		float y = centerY / (area * 3.0f);
		// position first holds the area centroid relative to the vertex average. The vertices
		// are moved onto it before the average is added back, so afterwards the centroid is the
		// local origin and position is its absolute position.
		position.set(x, y);

		// Compute local vertices
		for (int i = 0; i < vertexCount; i++)
			localVertices[i].subtractInPlace(position);

		// Add the vertex average back to the local center
		position.addInPlace(center);

		// Calculate mass properties
		centerX = 0.0f;
		centerY = 0.0f;
		for (int i = 0; i < localVertices.length; i++) {

			Vec2 c0 = localVertices[i];
			Vec2 c1 = localVertices[(i + 1) % vertexCount];
			float c2 = c0.cross(c1) / 2.0f;
			// secondMoment starts from the field default of 0 and is accumulated only here. This
			// loop runs on the re-centred vertices, so centroid comes out close to (0, 0).
			secondMoment += c2 * (c0.dot(c0) + c0.dot(c1) + c1.dot(c1));
			centerX += c2 * (c0.x + c1.x);
			centerY += c2 * (c0.y + c1.y);
		}

		// Get centroids
		x = centerX / (area * 3.0f);
		y = centerY / (area * 3.0f);
		centroid = new Vec2(x, y);

		// Normalize the second momentum
		secondMoment /= area * 3.0f;

		// Generate the world vertices
		for (int i = 0; i < vertexCount; i++)
			worldVertices[i] = localVertices[i].clone();

		// Setup axes
		normals = new Vec2[vertexCount];

		for (int i = 0; i < vertexCount; i++) {

			Vec2 p1 = worldVertices[i];
			Vec2 p2 = worldVertices[(i + 1) % localVertices.length];

			// Rotates the edge vector by -90 degrees: edge (0,0)->(1,0) gives (0,-1).
			normals[i] = new Vec2(p2.y - p1.y, -p2.x + p1.x);
			normals[i].normalize();
		}

		// Set the static flag
		this.isStatic = isStatic;

		// Set type
		type = BodyType.BODY_POLYGON;

		// Set the density
		setDensity(density);

		// Prepare the body
		prepare();
		// prepare reads the unrotated, unshifted copies made above; World.step calls prepare again
		// after each updateMatrix.
		updateMatrix();
	}

	// Prepare a body for the simulation
	@Override
	final void prepare() {

		// Starting from the infinities lets the first vertex set all four bounds.
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;

		for (int i = 0; i < vertexCount; i++) {

			Vec2 vertex = worldVertices[i];
			minX = minX > vertex.x ? vertex.x : minX;
			minY = minY > vertex.y ? vertex.y : minY;
			maxX = maxX < vertex.x ? vertex.x : maxX;
			maxY = maxY < vertex.y ? vertex.y : maxY;
		}

		aabb.set(minX, minY, maxX, maxY);
	}

	// Update the body matrix
	@Override
	final void updateMatrix() {

		// Check if the body has rotated
		if (lastAngle == -1 || lastAngle != angle) {

			// Rotate body
			rotation.setRotation(angle);
			// Recording the angle lets later calls skip rebuilding the normals; the value -1
			// forces the first rebuild.
			lastAngle = angle;

			for (int i = 0; i < vertexCount; i++)
				worldVertices[i] = rotation.multiply(localVertices[i]);

			// Update body center
			for (int i = 0; i < vertexCount; i++)
				worldVertices[i].addInPlace(position);

			// Setup axes
			for (int i = 0; i < vertexCount; i++) {

				Vec2 p1 = worldVertices[i];
				Vec2 p2 = worldVertices[(i + 1) % localVertices.length];

				normals[i].set(p2.y - p1.y, -p2.x + p1.x);
				normals[i].normalize();
			}
		} else {

			// When the angle is unchanged, rotation and normals are reused. The vertices are still
			// rebuilt because position moves every step.
			for (int i = 0; i < vertexCount; i++)
				worldVertices[i] = rotation.multiply(localVertices[i]);

			// Update body center
			for (int i = 0; i < vertexCount; i++)
				worldVertices[i].addInPlace(position);
		}
	}

	// Set the density of the body
	final void setDensity(float density) {

		// Check the density
		if (density <= 0.0f)
			return;

		// Set density
		this.density = density;

		// Dynamic
		if (!isStatic) {

			// Set mass
			mass = area * this.density;

			// Calculate second moment of area
			inertia = secondMoment * mass;

			// Subtract centroid
			inertia -= mass * (centroid.x * centroid.x + centroid.y * centroid.y);

			// Set reciprocal mass
			inverseMass = 1.0f / mass;
			// inertia above is shifted by mass times the squared centroid distance.
			inverseInertia = 1.0f / inertia;
		} else {

			// Static bodies get zero mass and zero reciprocals, so every impulse term scaled by
			// them is zero.
			inverseInertia = 0.0f;
			inverseMass = 0.0f;
			inertia = 0.0f;
			mass = 0.0f;
		}
	}

	// Clones this body
	@Override
	public final Body clone() {

		// Get vertices
		float[] vec1 = new float[vertexCount];
		float[] vec2 = new float[vertexCount];

		// localVertices are already centred on the centroid, so the new body's own position is
		// near the origin until it is overwritten below.
		for (int i = 0; i < vertexCount; i++) {

			vec1[i] = localVertices[i].x;
			vec2[i] = localVertices[i].y;
		}

		// Create body
		PolygonBody body = new PolygonBody(vec1, vec2, isStatic);

		// Copy over parameters
		body.position = position.clone();

		body.setDensity(density);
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
