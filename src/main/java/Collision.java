/**
 * Collision routines that compute the contact points between pairs of bodies.
 *
 * @see ContactSolver
 */
final class Collision {
    /**
     * Performs a collision between a circular body and a polygonal body.
     *
     * @param bodyA    The circle to check.
     * @param bodyB    The polygon to check.
     * @param contacts Receives the contact points found.
     * @return The number of contact points found.
     */
    static int collideCirclePolygon(Body bodyA, Body bodyB, ContactPoint[] contacts) {
        CircleBody circle = (CircleBody) bodyA;
        PolygonBody polygon = (PolygonBody) bodyB;
        float separation = Float.NEGATIVE_INFINITY;
        int faceNormal = -1;
        Vec2[] vs = polygon.worldVertices;
        int vCount = polygon.vertexCount;
        Vec2 bestNormal = new Vec2();
        Vec2 pn = new Vec2();
        // Pass 1 looks at edges whose span contains the center's projection and that lie within
        // one radius, and keeps the one with the largest separation, the nearest face.
        for (int x = 0; x < vCount; x++) {
            Vec2 current = vs[x];
            Vec2 next = vs[(x + 1) % vCount];
            Vec2 normal = next.minus(current);
            pn.set(normal.y, -normal.x);
            pn.normalize();
            Vec2 distance1 = circle.position.minus(current);
            Vec2 distance2 = circle.position.minus(next);
            // Both dot products sharing a sign means the center projects outside the segment.
            if (distance1.dot(normal) * distance2.dot(normal) > 0.0F) {
                continue;
            }
            // This is the signed distance from the edge line to the center, negative once the
            // center has crossed it. Example: edge (0,0)-(2,0) and center (1,-0.5) give 0.5.
            float depth = distance1.cross(normal) / normal.length();
            if (Math.abs(depth) > circle.radius) {
                continue;
            }
            // The result is never positive here. Example: depth 0.5 and radius 1 give -0.5, and
            // depth -0.5 gives -1.5.
            float s = depth - circle.radius;
            if (separation < s) {

                separation = s;
                faceNormal = x;
                bestNormal.set(pn);
            }
        }
        // faceNormal stays -1 when no edge passed both tests.
        if (faceNormal >= 0) {
            ContactPoint contactData = new ContactPoint();
            contactData.separation = separation;
            contactData.normal = bestNormal;
            // The contact lies one radius from the center, against the edge normal.
            contactData.localPoint = circle.position.minus(bestNormal.scaled(circle.radius));
            contacts[0] = contactData;
            return 1;
        }
        float closest = Float.POSITIVE_INFINITY;
        int count = 0;
        // Pass 2 looks at polygon vertices inside or on the circle and yields at most two points.
        for (int i = 0; i < vCount; i++) {
            Vec2 vertex = vs[i];
            Vec2 difference = circle.position.minus(vertex);
            float dist = difference.length() - circle.radius;
            // Each accepted vertex must be closer than the one before it, so vertices met closest
            // first yield only one point.
            if (!(dist > 0.0F) && closest > dist && count < 2) {
                closest = dist;
                ContactPoint contactData2 = new ContactPoint();
                contactData2.separation = dist;
                difference.normalize();
                contactData2.normal = difference;
                contactData2.localPoint.set(circle.position.x - difference.x * circle.radius, circle.position.y - difference.y * circle.radius);
                contacts[count] = contactData2;
                ++count;
            }
        }
        if (count > 0) {
            return count;
        }
        // Pass 3 tests whether the center lies inside the polygon: every edge must have the center
        // on its non-negative cross side, which fits counter-clockwise vertices.
        boolean collision = true;
        for (int idx0 = 0; idx0 < vCount; ++idx0) {
            int idx1 = (idx0 + 1) % vCount;
            Vec2 v1 = vs[idx0];
            Vec2 v2 = vs[idx1];
            float x2 = v2.x - v1.x;
            float y2 = v2.y - v1.y;
            float x3 = circle.position.x - v1.x;
            float y3 = circle.position.y - v1.y;
            float z = x2 * y3 - y2 * x3;
            if (z < 0.0F) {
                collision = false;
                break;
            }
        }
        if (collision) {
            float bestCross = Float.NEGATIVE_INFINITY;
            Vec2 chosenNormal = null;
            Vec2 chosenPoint = null;
            Vec2 pa2 = new Vec2();
            for (int idx0 = 0; idx0 < vCount; idx0++) {
                Vec2 vertexA = vs[idx0];
                Vec2 vertexB = vs[(idx0 + 1) % vCount];
                pa2.set(vertexB);
                pa2.subtractInPlace(vertexA);
                pa2.normalize();
                Vec2 translatedA = circle.position.minus(vertexA);

                // This cross is the negated distance from the inside test, so the largest negative
                // value picks the nearest edge. A center exactly on an edge gives 0 and is
                // skipped.
                float cross = translatedA.cross(pa2);
                if (bestCross < cross && cross < 0.0F) {
                    bestCross = cross;
                    if (chosenNormal == null) {
                        chosenNormal = new Vec2(vertexB.x - vertexA.x, vertexB.y - vertexA.y);
                    } else {
                        chosenNormal.set(vertexB.x - vertexA.x, vertexB.y - vertexA.y);
                    }
                    chosenNormal.normalize();
                    // As in pass 1, the normal is the unit edge rotated by -90 degrees.
                    chosenNormal = new Vec2(chosenNormal.y, -chosenNormal.x);
                    // The contact point is the circle's center, and set below copies it into
                    // localPoint.
                    chosenPoint = circle.position;
                }
            }
            // Reached when no cross value was strictly negative.
            if (chosenNormal == null || chosenPoint == null) {
                return 0;
            }
            ContactPoint contactData3 = new ContactPoint();
            contactData3.normal.set(chosenNormal);
            contactData3.localPoint.set(chosenPoint);
            contactData3.separation = bestCross;
            contacts[0] = contactData3;
            return 1;
        }
        return 0;
    }


    /**
     * Finds the edge of the first polygon with the largest separation from the second.
     *
     * @param polyA The first polygon.
     * @param polyB The second polygon.
     * @return The separation and edge index; the index is -1 when the polygons are apart.
     */
    final BoundingBox polygonSeparation(PolygonBody polyA, PolygonBody polyB) {
        BoundingBox result = new BoundingBox(this);
        Vec2 cd = polyB.position.minus(polyA.position);
        int maxIndex = -1;
        float separation = Float.NEGATIVE_INFINITY;
        // Starts from A's normal most aligned with the direction from A's center to B's.
        for (int index0 = 0; index0 < polyA.vertexCount; index0++) {
            Vec2 normal = polyA.normals[index0];
            float projection = normal.dot(cd);
            if (projection > separation) {
                separation = projection;
                maxIndex = index0;
            }
        }
        // A positive separation means the polygons are apart, so the method returns at once with
        // index -1.
        float s1 = edgeSeparation(polyA, polyB, maxIndex);
        if (s1 > 0.0) {
            result.separation = s1;
            result.edgeIndex = -1;
            return result;
        }
        float s2 = edgeSeparation(polyA, polyB, (maxIndex + 1) % polyA.vertexCount);
        if (s2 > 0.0) {
            result.separation = s2;
            result.edgeIndex = -1;
            return result;
        }
        // Adding vertexCount keeps the index non-negative. Example: with 4 vertices, edge 0 wraps
        // back to edge 3.
        float s3 = edgeSeparation(polyA, polyB, ((maxIndex + polyA.vertexCount) - 1) % polyA.vertexCount);
        if (s3 > 0.0) {
            result.separation = s3;
            result.edgeIndex = -1;
            return result;
        }
        // The start edge wins only when strictly greater than both neighbours; ties go to the walk
        // below.
        if (s1 > s2 && s1 > s3) {
            result.separation = s1;
            result.edgeIndex = maxIndex;
            return result;
        }
        int min = 0;
        int max = 0;
        int records = 1;
        // max is a step: n + 1 makes (min + max) % n advance one edge, and n - 1 steps back one.
        // Example: n 4, min 2 gives 3 forward and 1 back.
        if (s2 > s3) {
            separation = s2;
            min = (maxIndex + 1) % polyA.vertexCount;
            max = polyA.vertexCount + 1;
        } else {
            separation = s3;
            min = ((maxIndex + polyA.vertexCount) - 1) % polyA.vertexCount;
            max = polyA.vertexCount - 1;
        }
        // Walks while separation keeps rising and stops at the first edge that is not higher.
        while (records != 0) {
            int mid = ((min + max) % polyA.vertexCount);
            float smid = edgeSeparation(polyA, polyB, mid);
            if (smid > 0.0) {
                result.separation = smid;
                result.edgeIndex = -1;
                return result;
            }
            if (smid > separation) {
                min = mid;
                separation = smid;
            } else {
                records = 0;
            }
        }
        result.separation = separation;
        result.edgeIndex = min;
        return result;
    }

    /**
     * Calculates the separation of the second polygon from an edge of the first.
     *
     * @param poly1 The first polygon.
     * @param poly2 The second polygon.
     * @param edge  The edge index on the first polygon.
     * @return The separation of the second polygon from the edge.
     */
    private static float edgeSeparation(PolygonBody poly1, PolygonBody poly2, int edge) {
        Vec2 source = poly1.normals[edge];
        Vec2[] verticesB = poly2.worldVertices;
        Vec2[] verticesA = poly1.worldVertices;
        int minIndex = -1;
        float minProjection = Float.POSITIVE_INFINITY;
        // Finds B's vertex deepest along the normal. Projecting relative to B's center does not
        // change which vertex wins.
        for (int i2 = 0; i2 < poly2.vertexCount; i2++) {
            float projection = source.x * (verticesB[i2].x - poly2.position.x) + source.y * (verticesB[i2].y - poly2.position.y);
            if (projection < minProjection) {
                minProjection = projection;
                minIndex = i2;
            }
        }
        // The signed distance from the edge's first vertex along the normal; positive means apart.
        // An empty B leaves minIndex at -1, so this access throws.
        float distance = source.x * (verticesB[minIndex].x - verticesA[edge].x) + source.y * (verticesB[minIndex].y - verticesA[edge].y);
        return distance;
    }

    /**
     * Clips a segment against a line.
     *
     * @param vIn    The two vertices of the segment.
     * @param normal The normal of the line.
     * @param offset The offset of the line along its normal.
     * @return The clipped vertices.
     */
    final ClipVertex[] clipSegmentToLine(ClipVertex[] vIn, Vec2 normal, float offset) {
        ClipVertex[] vOut = new ClipVertex[2];
        int npts = 0;
        // Points with distance of zero or less are kept.
        float distance0 = normal.dot(vIn[0].point) - offset;
        float distance1 = normal.dot(vIn[1].point) - offset;
        if (distance0 <= 0.0F) {
            vOut[npts++] = vIn[0];
        }
        if (distance1 <= 0.0F) {
            vOut[npts++] = vIn[1];
        }
        // When both points lie outside, both inputs are returned unchanged rather than an empty
        // result.
        if (npts == 0) {
            vOut[0] = vIn[0];
            vOut[1] = vIn[1];
            return vOut;
        }
        if (npts == 2) {
            return vOut;
        }
        // Exactly one point is kept: vOut[0] holds it and vOut[1] becomes the crossing point.
        int index = 0;
        if (distance0 < 0.0F && distance1 > 0.0F) {
            index = 1;
        }
        // This is the fraction along vIn[0] to vIn[1] where distance is zero. Example: distances
        // -1 and 3 give 0.25.
        float shift = distance0 / (distance0 - distance1);
        // A new vertex is built, so neither input point is modified.
        vOut[1] = new ClipVertex(this);
        vOut[1].point = vIn[1].point.minus(vIn[0].point).clone();
        vOut[1].point.scaleInPlace(shift);
        vOut[1].point.addInPlace(vIn[0].point);
        vOut[1].feature = vIn[index].feature;
        return vOut;
    }
}
