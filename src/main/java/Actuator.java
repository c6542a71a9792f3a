abstract class Actuator{

    Body contact_a;
    Body contact_b;

    Vec2 point_a;
    Vec2 point_b;
    Vec2 point_c;
    Vec2 point_d;

    boolean active;

    /**
     * Subclasses define all four; no call order is fixed here.
     */
    abstract void resolve();

    abstract void update();

    abstract void step(final float time_step);

    abstract void render();

}
