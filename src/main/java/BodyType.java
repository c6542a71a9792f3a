/**
 * Body.type starts as BODY_NULL, so an untyped body reports this value.
 */
enum BodyType {
    /**
     * Constant type for circular rigid bodies.
     */
    BODY_CIRCLE(),
    /**
     * Constant type for polygon rigid bodies.
     */
    BODY_POLYGON(),
    /**
     * Denotes an empty body.
     */
    BODY_NULL();
}
