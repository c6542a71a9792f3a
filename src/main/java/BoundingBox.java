/**
 * This class is used to hold information for
 * separating axis searchs in the Collision class
 */
final class BoundingBox {

	// The minimum depth between the two objects
	float separation = 0.0f;

	// The indices of the axes
	int edgeIndex = -1;

	// Constructs an empty search result
	BoundingBox(Collision parent) {

	}
}
