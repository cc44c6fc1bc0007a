/*
 * Two-component integer vector whose products, quotients and square root go through PoolGame.mul,
 * div and sqrt, while add and subtract work on coords directly. Every method except copy and dot
 * changes the vector in place.
 */
package unnamed;

public final class Vec2 {
    int[] coords;

    public Vec2() {
        this.coords = new int[2];
        this.coords[0] = 0;
        this.coords[1] = 0;
    }

    public Vec2(int coord1, int coord2) {
        this.coords = new int[2];
        this.coords[0] = coord1;
        this.coords[1] = coord2;
    }

    public final void normalize() {
        int lengthSquared = this.dot(this);
        int length = PoolGame.sqrt(lengthSquared);
        // A zero length would divide by zero, so each nonzero component is set to 409600000
        // instead and zero components stay zero; divideBy uses the same rule.
        if (length == 0) {
            if (this.coords[0] != 0) {
                this.coords[0] = 409600000;
            }
            if (this.coords[1] != 0) {
                this.coords[1] = 409600000;
            }
        } else {
            this.coords[0] = PoolGame.div(this.coords[0], length);
            this.coords[1] = PoolGame.div(this.coords[1], length);
        }
    }

    final Vec2 copy() {
        return new Vec2(this.coords[0], this.coords[1]);
    }

    /**
     * Mirrors this vector across the line of axis. projection is the part along the normalized
     * axis and rest the part across it. result = v - 2·rest keeps the first part and negates the
     * second. Example: an axis along x and v = (a, b) give (a, -b).
     */
    public final void reflect(Vec2 axis) {
        Vec2 projection = axis.copy();
        Vec2 original = this.copy();
        projection.normalize();
        int amount = projection.dot(original);
        projection.scale(amount);
        Vec2 rest = this.copy();
        rest.subtract(projection);
        Vec2 result = this.copy();
        result.subtract(rest);
        result.subtract(rest);
        this.coords[0] = result.coords[0];
        this.coords[1] = result.coords[1];
    }

    public final int dot(Vec2 vec2) {
        return PoolGame.mul(vec2.coords[0], this.coords[0]) + PoolGame.mul(vec2.coords[1], this.coords[1]);
    }

    public final void add(Vec2 vec2) {
        this.coords[0] += vec2.coords[0];
        this.coords[1] += vec2.coords[1];
    }

    public final void subtract(Vec2 vec2) {
        this.coords[0] -= vec2.coords[0];
        this.coords[1] -= vec2.coords[1];
    }

    public final void scale(int factor) {
        this.coords[0] = PoolGame.mul(this.coords[0], factor);
        this.coords[1] = PoolGame.mul(this.coords[1], factor);
    }

    public final void divideBy(int divisor) {
        if (divisor == 0) {
            if (this.coords[0] != 0) {
                this.coords[0] = 409600000;
            }
            if (this.coords[1] != 0) {
                this.coords[1] = 409600000;
            }
        } else {
            this.coords[0] = PoolGame.div(this.coords[0], divisor);
            this.coords[1] = PoolGame.div(this.coords[1], divisor);
        }
    }
}
