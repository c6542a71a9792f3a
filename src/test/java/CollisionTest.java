import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The contact rules beneath World.step: circle-polygon passes, polygon separation and clipping,
 * and the vector, matrix and box arithmetic they use.
 */
class CollisionTest {

    static PolygonBody square(float x, float y) {
        return new PolygonBody(new float[]{x - 1, x + 1, x + 1, x - 1}, new float[]{y - 1, y - 1, y + 1, y + 1}, true);
    }

    @Test
    void circleMeetsPolygonOnAnEdgeAtACornerOrInside() {
        PolygonBody square = square(0, 0);
        ContactPoint[] contacts = new ContactPoint[2];
        // over the top edge (y = -1): the normal points out of the square towards the circle
        assertEquals(1, Collision.collideCirclePolygon(new CircleBody(0, -1.5f, 1, 0, false), square, contacts));
        assertEquals(-1, contacts[0].normal.y, 1e-5f);
        assertEquals(-0.5f, contacts[0].separation, 1e-5f);
        // the centre just past the top edge: the separation counts that depth and the radius
        assertEquals(1, Collision.collideCirclePolygon(new CircleBody(0, -0.5f, 1, 0, false), square, contacts));
        assertEquals(-1, contacts[0].normal.y, 1e-5f);
        assertEquals(-1.5f, contacts[0].separation, 1e-5f);
        // beyond a corner: the contact is along the corner-to-centre line
        assertEquals(1, Collision.collideCirclePolygon(new CircleBody(1.5f, 1.5f, 1, 0, false), square, contacts));
        assertEquals(0.7071f, contacts[0].normal.x, 1e-3f);
        assertEquals(0.7071f, contacts[0].normal.y, 1e-3f);
        // a small circle deep inside: pushed out through the nearest edge
        assertEquals(1, Collision.collideCirclePolygon(new CircleBody(0.7f, 0.1f, 0.1f, 0, false), square, contacts));
        assertEquals(1, contacts[0].normal.x, 1e-5f);
        // apart
        assertEquals(0, Collision.collideCirclePolygon(new CircleBody(3, 3, 1, 0, false), square, contacts));
    }

    @Test
    void polygonSeparationFindsTheLeastPenetratingEdge() {
        Collision collision = new Collision();
        BoundingBox apart = collision.polygonSeparation(square(0, 0), square(3, 0.5f));
        assertEquals(1, apart.separation, 1e-5f);
        assertEquals(-1, apart.edgeIndex);
        BoundingBox overlap = collision.polygonSeparation(square(0, 0), square(1.5f, 0.2f));
        assertEquals(-0.5f, overlap.separation, 1e-5f);
        PolygonBody square = square(0, 0);
        assertEquals(1, square.normals[overlap.edgeIndex].x, 1e-5f);
        // the walk from the start edge: B straight below, A's start normal points right of it
        BoundingBox walked = collision.polygonSeparation(square(0, 0), square(0.3f, 1.8f));
        assertEquals(1, square.normals[walked.edgeIndex].y, 1e-5f);
        assertEquals(-0.2f, walked.separation, 1e-5f);
    }

    @Test
    void clippingKeepsInnerPointsAndCutsAtTheLine() {
        Collision collision = new Collision();
        ClipVertex[] segment = {new ClipVertex(collision), new ClipVertex(collision)};
        segment[0].point.set(-1, 0);
        segment[1].point.set(3, 0);
        ClipVertex[] cut = collision.clipSegmentToLine(segment, new Vec2(1, 0), 0);
        assertSame(segment[0], cut[0]);
        assertEquals(0, cut[1].point.x, 1e-6f);
        ClipVertex[] kept = collision.clipSegmentToLine(segment, new Vec2(1, 0), 5);
        assertSame(segment[1], kept[1]);
    }

    @Test
    void overlappingPolygonsGiveContactsBehindTheReferenceFace() {
        World world = WorldTest.world();
        world.gravity.set(0, 0);
        PolygonBody floor = square(10, 10);
        world.addBody(floor);
        PolygonBody top = WorldTest.box(world, 10.2f, 8.1f, 1, 1, false);
        world.step();
        assertEquals(1, world.contacts.size());
        ContactSolver solver = world.contacts.get(0);
        assertEquals(2, solver.pointCount);
        for (int i = 0; i < 2; i++) {
            assertEquals(-0.1f, solver.contactPoints[i].separation, 1e-3f);
            // the normal points from the second body towards the first
            assertEquals(solver.bodyA == top ? -1 : 1, solver.contactPoints[i].normal.y, 1e-5f);
            // friction mass along the tangent, 1 / (1/m + (r x t)^2 / I), with r x t = 1 at both
            assertEquals(1 / (1 / 4f + 3 / 16f), solver.contactPoints[i].tangentMass, 1e-4f);
        }
        assertTrue(top.position.y < 8.1f);
    }

    @Test
    void vectorMatrixAndBoxArithmetic() {
        Vec2 tiny = new Vec2(1e-6f, 0);
        tiny.normalize();
        assertEquals(0, tiny.x, 0);
        Matrix2 rotation = new Matrix2();
        rotation.setRotation((float) Math.PI / 2);
        Vec2 back = rotation.transposed().multiply(rotation.multiply(new Vec2(2, 1)));
        assertEquals(2, back.x, 1e-5f);
        assertEquals(1, back.y, 1e-5f);
        Matrix2 singular = new Matrix2(1, 2, 2, 4);
        singular.invert();
        assertEquals(0, singular.multiply(new Vec2(1, 1)).length(), 0);
        Matrix2 diagonal = new Matrix2(2, 0, 0, 4);
        diagonal.invert();
        assertEquals(0.25f, diagonal.multiply(new Vec2(0, 1)).y, 0);
        assertFalse(new AABB(0, 0, 1, 1).overlaps(new AABB(1, 0, 2, 1)));
        assertTrue(new AABB(0, 0, 1, 1).overlaps(new AABB(0.9f, 0.9f, 2, 2)));
    }
}
