/**
 * Two-dimensional float vector with two styles of arithmetic: plus, minus, scaled and negated
 * return new vectors and leave both operands unchanged, while set, addInPlace, subtractInPlace,
 * scaleInPlace and negate overwrite this one.
 */
final class Vec2{

    float x;
    float y;

    /**
     * Starts as the zero vector by way of reset.
     */
    Vec2(){
        reset();
    }

    Vec2(float x, float y){
        this.x = x;
        this.y = y;
    }

    /**
     * Private copy constructor, so copies are made through clone.
     */
    private Vec2(final Vec2 vector){
        set(vector);
    }

    final void reset(){
        x = y = 0;
    }

    final void set(final float x, final float y){
        this.x = x;
        this.y = y;
    }

    final void set(final Vec2 vector){
        set(vector.x, vector.y);
    }

    /**
     * Multiplies by the reciprocal of the length rather than dividing twice, for example (3, 4)
     * with length 5 becomes (0.6, 0.8).
     */
    final void normalize(){
        float length, inv_length;
        length = length();
        // Vectors too short to normalize reliably collapse to zero
        if(length < 1e-5f) x = y = 0;
        else{
            inv_length = 1/length;
            x *= inv_length;
            y *= inv_length;
        }
    }

    final float length(){
        return (float)Math.sqrt(x*x + y*y);
    }

    final float dot(final Vec2 vector){
        return (x*vector.x + y*vector.y);
    }

    /**
     * Returns the scalar z-part of the 3D cross product, positive when the argument lies
     * counterclockwise from this vector: (1, 0) cross (0, 1) gives 1.
     */
    final float cross(final Vec2 vector){
        return (x*vector.y - y*vector.x);
    }

    final Vec2 plus(final Vec2 vector){
        return new Vec2(x + vector.x, y + vector.y);
    }

    final Vec2 minus(final Vec2 vector){
        return new Vec2(x - vector.x, y - vector.y);
    }

    final Vec2 scaled(final float scale){
        return new Vec2(x*scale, y*scale);
    }

    final Vec2 negated(){
        return new Vec2(-x, -y);
    }

    final void addInPlace(final Vec2 vector){
        x += vector.x;
        y += vector.y;
    }

    final void subtractInPlace(final Vec2 vector){
        x -= vector.x;
        y -= vector.y;
    }

    final void scaleInPlace(final float scale){
        x *= scale;
        y *= scale;
    }

    final void negate(){
        x = -x;
        y = -y;
    }

    @Override
    public final Vec2 clone(){
        return new Vec2(this);
    }

    @Override
    public final String toString(){
        return "PWVector[" + x + ", " + y + "]";
    }

}
