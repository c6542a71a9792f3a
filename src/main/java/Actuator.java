/**
 * Pairs two bodies with local and world anchor points and a finished flag; subclasses supply
 * initialization, step solving and position solving.
 */
abstract class Actuator{

    Body bodyA;
    Body bodyB;

    Vec2 localAnchorA;
    Vec2 localAnchorB;
    Vec2 worldAnchorA;
    Vec2 worldAnchorB;

    boolean finished;

    abstract void initialize();

    abstract void checkFinished();

    abstract void solve(final float timeStep);

    abstract void solvePosition();

}
