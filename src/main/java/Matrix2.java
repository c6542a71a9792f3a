/**
 * A 2x2 matrix of floats, primarily used for rotational math.
 *
 * @see Body
 */
final class Matrix2 {
    /**
     * Arguments to the constructor and set list the first column (m00, m10), then the second (m01,
     * m11).
     */
    private float m00;
    private float m10;
    private float m01;
    private float m11;

    Matrix2() {
        setIdentity();
    }

    /**
     * Explicitly assigned constructor.
     *
     * @param m00 First column, first row.
     * @param m10 First column, second row.
     * @param m01 Second column, first row.
     * @param m11 Second column, second row.
     */
    Matrix2(float m00, float m10, float m01, float m11) {
        set(m00, m10, m01, m11);
    }

    /**
     * Clone constructor.
     *
     * @param source The matrix to be cloned.
     */
    private Matrix2(Matrix2 source) {

        this.set(source.m00, source.m10, source.m01, source.m11);
    }

    /**
     * Makes the matrix an identity matrix that represents 0 degrees (rotation).
     */
    private void setIdentity() {

        this.m10 = 0.0f;
        this.m01 = 0.0f;

        this.m00 = 1.0f;

        this.m11 = 1.0f;
    }

    /**
     * Sets the values of the matrix.
     *
     * @param m00 First column, first row.
     * @param m10 First column, second row.
     * @param m01 Second column, first row.
     * @param m11 Second column, second row.
     */
    private void set(float m00, float m10, float m01, float m11) {

        this.m00 = m00;
        this.m01 = m01;

        this.m10 = m10;

        this.m11 = m11;
    }

    /**
     * Adds the values of one matrix to another.
     *
     * @param other The second matrix.
     */
    final void add(Matrix2 other) {

        this.m00 += other.m00;
        this.m10 += other.m10;

        this.m01 += other.m01;
        this.m11 += other.m11;
    }

    /**
     * Multiplies a matrix by a vector and returns the product.
     *
     * @param vector The vector.
     * @return The product vector.
     */
    final Vec2 multiply(Vec2 vector) {
        // Returns a new vector and leaves the argument unchanged.
        return new Vec2(this.m00 * vector.x + this.m01 * vector.y, this.m10 * vector.x + this.m11 * vector.y);
    }

    /**
     * Multiplies a matrix by a vector and stores the product in the vector.
     *
     * @param vector The vector.
     */
    final void multiplyInPlace(Vec2 vector) {
        // The temporary keeps the new x out of the y row.
        Vec2 product = new Vec2();

        product.x = this.m00 * vector.x + this.m01 * vector.y;
        product.y = this.m10 * vector.x + this.m11 * vector.y;

        vector.set(product);
    }

    /**
     * Sets the matrix to the equivalent of a particular angle.
     *
     * @param angle The angle given.
     */
    final void setRotation(float angle) {
        // Builds [c -s; s c]. Example: π/2 maps (1,0) to (0,1), and 0 gives identity.
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);

        this.m00 = c;
        this.m10 = s;

        this.m01 = -s;

        this.m11 = c;
    }

    /**
     * Transposes the matrix exchanging columns and rows.
     *
     * @return The transposed matrix.
     */
    final Matrix2 transposed() {
        // Swaps m10 and m01; for a rotation matrix this is its inverse.
        return new Matrix2(this.m00, this.m01, this.m10, this.m11);
    }

    /**
     * Inverts the matrix.
     */
    final void invert() {
        // A zero determinant leaves the zero matrix, because setIdentity runs and then every entry
        // is scaled by the determinant, which is still 0.
        float determinant = this.m00 * this.m11 - this.m01 * this.m10;

        if (determinant != 0.0f) {
            determinant = 1.0f / determinant;
        } else {
            setIdentity();
        }

        // Swaps the diagonal, negates the off-diagonal and scales by 1/det. Example: diag(2,4)
        // becomes diag(0.5,0.25).
        this.set(determinant * this.m11, -determinant * this.m10, -determinant * this.m01, determinant * this.m00);
    }

    @Override
    public final String toString() {
        return new StringBuilder("PWMatrix[[").append(this.m00).append(", ").append(this.m10).append("], [").append(this.m01).append(", ").append(this.m11).append("]]").toString();
    }

    @Override
    public final Object clone() {
        // The return type is Object, so callers must cast to Matrix2.
        return new Matrix2(this);
    }
}
