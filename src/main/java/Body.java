import java.util.ArrayList;

/**
 * The base class of all physical bodies. Defines the dynamic behavior
 * of their specific types and provides methods for external management of bodies.
 *
 * @see PolygonBody
 * @see CircleBody
 */
abstract class Body {
    float mass;
    /**
     * The inverse moment of inertia; scales angular impulses.
     */
    float inverseInertia;
    /**
     * The inverse mass; scales linear impulses.
     */
    float inverseMass;
    /**
     * The body's friction.
     */
    float friction;
    /**
     * The bounciness of the body.
     */
    float restitution;
    /**
     * The body's density.
     */
    float density;
    /**
     * If true the body is immovable.
     */
    boolean isStatic;
    /**
     * If true impulses do not affect the body.
     */
    boolean isKinematic;
    boolean isAwake;
    boolean isTarget;
    boolean isRemovable;
    /**
     * The body's bounding box.
     */
    AABB aabb;
    /**
     * The type of the body (circle or polygon).
     */
    BodyType type = BodyType.BODY_NULL;
    /**
     * The rotation matrix of the body.
     */
    Matrix2 rotation;
    /**
     * The position of the body.
     */
    Vec2 position;
    /**
     * The current linear velocity of the body.
     */
    Vec2 velocity;
    /**
     * The current angle of the body.
     */
    float angle;
    /**
     * The angle the rotation matrix was last built for.
     */
    float lastAngle;
    /**
     * The current angular velocity of the body.
     */
    float angularVelocity;
    float inertia;
    /**
     * Bodies linked to this body by {@link #addToIsland(Body)}.
     */
    ArrayList<Body> contacts;
    /**
     * Set when the body touches the outside of the world bounds or is erased. World.step then
     * removes it, and the joints on it end.
     */
    boolean leaving;

    /**
     * Defaults are friction 0.5, no bounce and density 1. Mass, inverseMass and inverseInertia
     * start at 0, so impulses move nothing until they are set.
     */
    Body() {
        friction = 0.5F;
        restitution = 0.0F;
        density = 1.0F;
        // -1 marks the rotation matrix as not yet built.
        lastAngle = -1.0F;
        isAwake = true;
        aabb = new AABB();
        velocity = new Vec2();
        position = new Vec2();
        rotation = new Matrix2();
        contacts = new ArrayList<>();
    }

    abstract void prepare();

    /**
     * Sets the orientation of the body.
     *
     * @param angle The orientation to set.
     */
    final void setAngle(float angle) {
        // Code that writes angle directly, as applyRotation and applyPositionImpulse do, leaves
        // rotation stale until updateMatrix runs.
        this.angle = angle;
        updateMatrix();
    }

    /**
     * Rebuilds the rotation matrix if the angle has changed.
     */
    void updateMatrix() {
        // A lastAngle of -1 always forces a rebuild, so a body held at angle -1 rebuilds on every
        // call.
        if (lastAngle == -1.0F || lastAngle != angle) {
            rotation.setRotation(angle);
            lastAngle = angle;
        }
    }

    /**
     * Applies the impulse to the body.
     *
     * @param impulse The impulse to apply.
     * @param contact The location to apply at.
     */
    final void applyImpulse(Vec2 impulse, Vec2 contact) {
        // Static and kinematic bodies ignore impulses. The linear part is scaled by inverseMass,
        // and the angular part by inverseInertia times the lever arm crossed with the impulse.
        if (!isStatic && !isKinematic) {
            velocity.addInPlace(impulse.scaled(inverseMass));
            angularVelocity += contact.minus(position).cross(impulse) * inverseInertia;
        }
    }

    /**
     * Applies a positional impulse to the body.
     *
     * @param impulse The impulse to apply.
     * @param contact The location to apply at.
     */
    final void applyPositionImpulse(Vec2 impulse, Vec2 contact) {
        if (!isStatic && !isKinematic) {
            // The position moves first, so the angular term uses the lever arm measured from the
            // already shifted center.
            position.addInPlace(impulse.scaled(inverseMass));
            angle += contact.minus(position).cross(impulse) * inverseInertia;
        }
    }

    /**
     * Applies a angular velocity impulse to the body.
     *
     * @param angularVelocity The angular velocity to change by.
     */
    final void applyAngularImpulse(float angularVelocity) {
        if (!isStatic && !isKinematic) {
            this.angularVelocity += angularVelocity * inverseInertia;
        }
    }

    /**
     * Applies a rotation impulse to the body.
     *
     * @param angle The angle to change by.
     */
    final void applyRotation(float angle) {
        if (!isStatic && !isKinematic) {
            this.angle += angle * inverseInertia;
        }
    }

    /**
     * Adds each of the two bodies to the other's contact list.
     *
     * @param me The other body.
     */
    final void addToIsland(Body me) {
        // Runs at most two passes. The first adds me to this body's list, and the second adds this
        // body to me's list. A body never links to itself and no link is added twice. If this
        // already lists me, nothing is added to me's list.
        Body current = this;
        Body previous = me;
        do {
            if (previous == current) {
                return;
            }
            if (current.contacts.contains(previous)) {
                return;
            }
            current.contacts.add(previous);
            previous = current;
            current = me;
        } while (previous != current && !current.contacts.contains(previous));
    }

    @Override
    public abstract Body clone();
}
