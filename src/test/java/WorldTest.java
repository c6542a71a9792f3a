/*
 * Checks the rigid-body engine directly: small worlds are built the way the level loader builds
 * them, stepped a fixed number of times, and positions, velocities and the contact and joint lists
 * are compared with values worked out from gravity 20 and a step of 0.02. The static helpers
 * world, box, ball and pin hold the setup shared by the tests, and CollisionTest reuses world and
 * box. Tests cover falling, resting stacks, friction and restitution, hinge and fixed joints,
 * removal of bodies leaving the world, polygon mass properties, cloning and island links.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Jobs 11-16: the physics the levels rest on, run through World.step as Storage sets it up.
 */
class WorldTest {

    /** A world as Storage.loadLevel builds it: bounds, gravity and time step. */
    static World world() {
        // Bodies whose extent crosses this region are dropped by step; a box centred at y = 59.5
        // with half height 1 goes in one step.
        World world = new World(new AABB(-20, -20, 70, 60));
        // y grows downwards; with 0.02 s steps, 50 steps make one second.
        world.gravity.set(0, 20);
        world.timeStep = 0.02f;
        return world;
    }

    /** A box placed as Storage.loadLevel places a "P" block: vertices about the centre, then pos. */
    static PolygonBody box(World world, float x, float y, float halfWidth, float halfHeight, boolean isStatic) {
        // Vertices are given about the origin so the centroid starts at zero, then the position is
        // replaced by the requested centre.
        PolygonBody box = new PolygonBody(new float[]{-halfWidth, halfWidth, halfWidth, -halfWidth}, new float[]{-halfHeight, -halfHeight, halfHeight, halfHeight}, isStatic);
        box.position = new Vec2(x, y);
        box.setAngle(0);
        box.friction = 0.5f;
        box.prepare();
        world.addBody(box);
        return box;
    }

    static CircleBody ball(World world, float x, float y, float radius) {
        CircleBody ball = new CircleBody(x, y, radius, 0, false);
        ball.friction = 0.5f;
        world.addBody(ball);
        return ball;
    }

    /** A hinge on a fixed anchor, as Storage.loadLevel builds an "H" block with body index -1. */
    static RevoluteJoint2 pin(World world, Body body, float worldX, float worldY, float localX, float localY) {
        // The anchor is a static circle at the origin with angle 0, so its local anchor equals the
        // world point of the pin.
        RevoluteJoint2 hinge = new RevoluteJoint2(new CircleBody(0, 0, 1, 0, true), body, 0, 0, 0, 0);
        hinge.localAnchorA = new Vec2(worldX, worldY);
        hinge.localAnchorB = new Vec2(localX, localY);
        world.addJoint(hinge);
        return hinge;
    }

    static void run(World world, int steps) {
        for (int i = 0; i < steps; i++) world.step();
    }

    @Test
    void bodiesFallUnderGravityAndStaticBodiesStay() {
        World world = world();
        PolygonBody fixed = box(world, 10, 10, 1, 1, true);
        CircleBody ball = ball(world, 30, 0, 1);
        // 50 steps is one second: v = 20 * 1 = 20 and y about 20 * 1 * 1 / 2 = 10, within 0.5 to
        // allow for stepping.
        run(world, 50);
        // one second at 20 units/s^2
        assertEquals(20, ball.velocity.y, 0.01f);
        assertEquals(10, ball.position.y, 0.5f);
        assertEquals(30, ball.position.x, 1e-4f);
        assertEquals(10, fixed.position.y, 0);
        assertEquals(0, fixed.velocity.y, 0);
    }

    @Test
    void stackAndBallComeToRestOnStaticGround() {
        World world = world();
        // The ground's top is at 37; each 4-unit box rests 2 above what it sits on, and the ball
        // of radius 1 rests at 33 - 1 = 32.
        box(world, 25, 38, 25, 1, true);
        PolygonBody lower = box(world, 25, 35, 2, 2, false);
        PolygonBody upper = box(world, 25.5f, 31, 2, 2, false);
        PolygonBody under = box(world, 10, 35, 2, 2, false);
        CircleBody ball = ball(world, 10, 28, 1);
        run(world, 200);
        assertEquals(35, lower.position.y, 0.05f);
        assertEquals(31, upper.position.y, 0.05f);
        assertEquals(25.5f, upper.position.x, 0.05f);
        assertEquals(0, upper.angle, 0.01f);
        assertEquals(32, ball.position.y, 0.05f);
        assertEquals(35, under.position.y, 0.05f);
        // one solver per touching pair, kept from step to step
        assertEquals(4, world.contacts.size());
    }

    @Test
    void circlesCollideAndPushApart() {
        World world = world();
        CircleBody floor = new CircleBody(25, 40, 5, 0, true);
        world.addBody(floor);
        CircleBody ball = ball(world, 25, 30, 1);
        run(world, 150);
        // The static circle's top is at 40 - 5 = 35, so a ball of radius 1 rests at 34.
        assertEquals(34, ball.position.y, 0.05f);
        CircleBody a = ball(world, 0, 0, 1);
        CircleBody b = ball(world, 1, 0, 1);
        world.gravity.set(0, 0);
        run(world, 20);
        assertEquals(2, b.position.x - a.position.x, 0.01f);
        // Two balls 1 apart with radii 1 are pushed to 2 apart about their midpoint 0.5, so their
        // x values still sum to 1.
        assertEquals(1, a.position.x + b.position.x, 1e-4f);
    }

    @Test
    void frictionStopsASlideAndRestitutionBounces() {
        World world = world();
        PolygonBody ground = box(world, 25, 38, 25, 1, true);
        PolygonBody rough = box(world, 5, 36, 1, 1, false);
        PolygonBody smooth = box(world, 25, 36, 1, 1, false);
        smooth.friction = 0;
        rough.velocity.x = smooth.velocity.x = 5;
        run(world, 40);
        // friction 0.5 under gravity 20 stops 5 units/s within half a second
        assertEquals(0, rough.velocity.x, 0.01f);
        // Decelerating at 10 from 5 covers 5 * 5 / (2 * 10) = 1.25 units, so the rough box stops
        // near 6.25.
        assertEquals(6.3f, rough.position.x, 0.1f);
        assertEquals(5, smooth.velocity.x, 0.01f);

        CircleBody ball = ball(world, 45, 20, 1);
        ball.restitution = 1;
        ground.restitution = 1;
        float lowest = 0;
        boolean bounced = false;
        for (int i = 0; i < 80; i++) {
            world.step();
            // lowest keeps the largest y, the deepest point on screen; resting would be 36, so
            // under 36.2 bounds the sink into the ground.
            lowest = Math.max(lowest, ball.position.y);
            // An upward speed above 10 after falling from y = 20 shows the bounce kept much of the
            // impact speed.
            bounced |= ball.velocity.y < -10;
        }
        assertTrue(bounced);
        assertTrue(lowest < 36.2f);
    }

    @Test
    void hingeHoldsItsPinAndItsMotorTurnsAtSpeed() {
        World world = world();
        PolygonBody plank = box(world, 25, 20, 4, 0.5f, false);
        RevoluteJoint2 hinge = pin(world, plank, 25, 20, 0, 0);
        hinge.enableMotor = true;
        hinge.maxMotorTorque = 1000;
        hinge.motorSpeed = 1;
        run(world, 100);
        // With torque 1000 the motor reaches its speed of 1, and a pin at the centre holds the
        // plank in place.
        assertEquals(1, plank.angularVelocity, 0.01f);
        assertEquals(25, plank.position.x, 0.01f);
        assertEquals(20, plank.position.y, 0.01f);

        // off-centre pin without motor: the plank swings and its end stays on the pin
        World swing = world();
        PolygonBody arm = box(swing, 25, 20, 4, 0.5f, false);
        // The pin is at the plank's left end, local (-4, 0), which is world (21, 20); swinging
        // keeps the centre 4 from it.
        pin(swing, arm, 21, 20, -4, 0);
        run(swing, 30);
        assertTrue(arm.angle > 0.5f);
        assertEquals(4, arm.position.minus(new Vec2(21, 20)).length(), 0.05f);
        // the same pin given to the constructor as offsets from each centre
        World given = world();
        PolygonBody held = box(given, 25, 20, 4, 0.5f, false);
        // Here the anchor body sits at (21, 20), so its offset is 0 and only the plank's offset
        // (-4, 0) is given.
        given.addJoint(new RevoluteJoint2(new CircleBody(21, 20, 1, 0, true), held, 0, 0, -4, 0));
        run(given, 30);
        assertTrue(held.angle > 0.5f);
        assertEquals(4, held.position.minus(new Vec2(21, 20)).length(), 0.05f);
    }

    @Test
    void hingeMotorStaysWithinItsTorque() {
        World world = world();
        world.gravity.set(0, 0);
        PolygonBody plank = box(world, 25, 20, 4, 0.5f, false);
        RevoluteJoint2 hinge = pin(world, plank, 25, 20, 0, 0);
        hinge.enableMotor = true;
        hinge.maxMotorTorque = 1;
        hinge.motorSpeed = 10;
        run(world, 10);
        // a torque of 1 for 0.2 s on the engine's box inertia, m(w^2+h^2)/6
        assertEquals(0.2f / (8 * 65 / 6f), plank.angularVelocity, 1e-4f);
    }

    @Test
    void fixedJointHoldsFirstRelativePositionAndAngle() {
        World world = world();
        box(world, 20, 30, 15, 1, true);
        PolygonBody left = box(world, 20, 10, 2, 1, false);
        PolygonBody right = box(world, 24, 8, 2, 1, false);
        RevoluteJoint joint = new RevoluteJoint(left, right, 0, 0, 0, 0);
        joint.localAnchorA = new Vec2(2, -1);
        joint.localAnchorB = new Vec2(-2, 1);
        // The top-right corner of the left box meets the bottom-left corner of the right box, so
        // the centres are offset (4, -2), length sqrt(20), about 4.47.
        world.addJoint(joint);
        // a knock on one end would turn a free body
        right.angularVelocity = 3;
        run(world, 150);
        Vec2 offset = right.position.minus(left.position);
        assertEquals(left.angle, right.angle, 0.02f);
        assertEquals(4.47f, offset.length(), 0.05f);
        // The ground's top is at 29, so both boxes resting on it have centres near 28.
        assertTrue(left.position.y > 25 && right.position.y > 25);
        // the same anchors given to the constructor
        World given = world();
        PolygonBody a = box(given, 20, 10, 2, 1, false);
        PolygonBody b = box(given, 24, 8, 2, 1, false);
        given.addJoint(new RevoluteJoint(a, b, 2, -1, -2, 1));
        run(given, 20);
        assertEquals(4.47f, b.position.minus(a.position).length(), 0.05f);
    }

    @Test
    void bodiesLeavingTheWorldEndTheirJoints() {
        World world = world();
        PolygonBody falling = box(world, 25, 59.5f, 1, 1, false);
        PolygonBody erased = box(world, 10, 10, 1, 1, false);
        PolygonBody partner = box(world, 13, 10, 1, 1, false);
        PolygonBody kept = box(world, 40, 10, 1, 1, true);
        RevoluteJoint2 onErased = new RevoluteJoint2(erased, partner, 0, 0, 0, 0);
        onErased.localAnchorA = new Vec2(1.5f, 0);
        onErased.localAnchorB = new Vec2(-1.5f, 0);
        RevoluteJoint bothStatic = new RevoluteJoint(kept, new CircleBody(0, 0, 1, 0, true), 0, 0, 0, 0);
        world.addJoint(onErased);
        world.addJoint(bothStatic);
        world.step();
        // After one step the box crossing the bottom bound is gone, and of the two joints only the
        // one on erased remains.
        assertEquals(3, world.bodies.size());
        assertFalse(world.bodies.contains(falling));
        assertEquals(1, world.joints.size());
        // Marking a body as leaving removes it on the next step, together with its joint; the
        // partner and the static box stay.
        erased.leaving = true;
        world.step();
        assertFalse(world.bodies.contains(erased));
        assertTrue(world.joints.isEmpty());
        assertTrue(world.bodies.contains(partner) && world.bodies.contains(kept));
    }

    @Test
    void polygonTakesCentreMassAndInertiaFromItsVertices() {
        PolygonBody triangle = new PolygonBody(new float[]{10, 16, 10}, new float[]{20, 20, 23}, false);
        // Legs of 6 and 3 give area 9 at density 1, and the centroid is the vertex mean, (12, 21).
        assertEquals(12, triangle.position.x, 1e-4f);
        assertEquals(21, triangle.position.y, 1e-4f);
        assertEquals(9, triangle.mass, 1e-4f);
        // the engine's inertia of a right triangle about its centroid: m(a^2+b^2)/9
        assertEquals(1 / 45f, triangle.inverseInertia, 1e-5f);
        assertEquals(10, triangle.worldVertices[0].x, 1e-4f);
        assertEquals(23, triangle.worldVertices[2].y, 1e-4f);
        triangle.setDensity(2);
        assertEquals(18, triangle.mass, 1e-4f);
        // the same triangle wound the other way
        assertEquals(9, new PolygonBody(new float[]{10, 10, 16}, new float[]{20, 23, 20}, false).mass, 1e-4f);
        // Mass comes from the absolute area whichever way the vertices wind, and a static polygon
        // has zero inverse inertia.
        assertEquals(0, new PolygonBody(new float[]{0, 1, 1}, new float[]{0, 0, 1}, true).inverseInertia, 0);
    }

    @Test
    void cloneKeepsStateAndLinks() {
        World world = world();
        PolygonBody box = box(world, 5, 6, 2, 1, false);
        CircleBody ball = ball(world, 1, 2, 0.5f);
        // Links the two bodies both ways; the clone checks below expect the copies to be linked to
        // the originals too.
        box.addToIsland(ball);
        box.setAngle(0.3f);
        box.velocity.set(1, 2);
        box.angularVelocity = 4;
        ball.velocity.set(-1, 0);
        Body boxCopy = box.clone();
        Body ballCopy = ball.clone();
        assertNotSame(box.position, boxCopy.position);
        assertEquals(5, boxCopy.position.x, 1e-5f);
        assertEquals(box.mass, boxCopy.mass, 1e-4f);
        assertEquals(0.3f, boxCopy.angle, 0);
        assertEquals(4, boxCopy.angularVelocity, 0);
        assertEquals(2, boxCopy.velocity.y, 0);
        assertEquals(box.worldVertices[1].x, ((PolygonBody) boxCopy).worldVertices[1].x, 1e-4f);
        assertEquals(-1, ballCopy.velocity.x, 0);
        assertEquals(0.5f, ((CircleBody) ballCopy).radius, 0);
        // Cloning the box also adds the copy to the ball's list, so the link stays two-way.
        assertTrue(boxCopy.contacts.contains(ball) && ball.contacts.contains(boxCopy));
        assertTrue(ballCopy.contacts.contains(box));
    }

    @Test
    void linkedBodiesPassThroughEachOther() {
        World world = world();
        world.gravity.set(0, 0);
        PolygonBody a = box(world, 10, 10, 1, 1, false);
        PolygonBody b = box(world, 11, 10, 1, 1, false);
        // Linked bodies overlapping by one unit get no contact solver, so without gravity neither
        // moves.
        a.addToIsland(b);
        run(world, 10);
        assertTrue(world.contacts.isEmpty());
        assertEquals(1, b.position.x - a.position.x, 1e-4f);
        assertFalse(a.contacts.contains(a));
    }
}
