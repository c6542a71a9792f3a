/**
 * The ContactID class is used to represent the
 * unique ID of a contact when solving collisions.
 */
final class ContactId {

	// Some features of the polygons of each shape
	int referenceEdge;

	int incidentEdge;

	// Incident vertex index
	int incidentVertex;

	// The index direction to reference edge
	boolean flip;

	// Constructs a new contact from a collision
	ContactId() {

		// Setup fields
		incidentVertex = 0;
		incidentEdge = 0;
		referenceEdge = 0;
		flip = false;
	}

	// Constructs a new contact from a collision
	ContactId(int referenceEdge, int incidentEdge, int incidentVertex, boolean flip) {

		// Set fields
		this.referenceEdge = referenceEdge;
		this.incidentEdge = incidentEdge;
		this.incidentVertex = incidentVertex;
		this.flip = flip;
	}

	// Returns a hash code for the object
	@Override
	public final int hashCode() {

		// Get the seed
		int c = 7;
		// Combines exactly the fields equals compares, so equal ids hash alike. All zero with flip
		// false gives 7*31^4 + 1 = 6464648.
		c = c * 31 + referenceEdge;
		c = c * 31 + incidentEdge;
		c = c * 31 + incidentVertex;
		c = c * 31 + (flip ? 0 : 1);

		return c;
	}

	// Returns true if the current objects equals the specified object
	@Override
	public final boolean equals(Object o) {

		// Make sure object is ContactId
		if (o instanceof ContactId) {

			ContactId cid = (ContactId) o;
			// flip counts toward identity, so two contacts on the same edges and vertex match only
			// if they also agree on which body was the reference.
			if (referenceEdge == cid.referenceEdge && incidentEdge == cid.incidentEdge && incidentVertex == cid.incidentVertex && flip == cid.flip)
				return true;
			else
				return false;
		} else
			return false;
	}

	// Clone method
	@Override
	public final Object clone() {

		// Copies all four fields so the copy equals and hashes like this id.
		ContactId id = new ContactId();
		id.referenceEdge = referenceEdge;
		id.incidentEdge = incidentEdge;
		id.incidentVertex = incidentVertex;
		id.flip = flip;

		return id;
	}
}
