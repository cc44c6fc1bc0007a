/*
 * Holds one Transform and places it in PoolGame's play area, either at a percentage of the area
 * plus jitter, or at a given point moved by one step of constant acceleration. The constructor
 * places it at the centre and picks a variant from 1 to 6.
 */
package unnamed;

public final class Spawner {
    Transform[] slots;
    public int variant;
    public long lastSpawn;
    public boolean bumped;
    public boolean enabled;

    public Spawner() {
        this.slots = new Transform[1];
        this.spawnAt(50, 50);
        this.variant = PoolGame.randomPositive() % 6 + 1;
        this.lastSpawn = -1L;
        this.enabled = true;
    }

    // Places the slot at the given percentage of the play area, with a small random jitter.
    public final void spawnAt(int percentX, int percentY) {
        // The bounds are shifted right by 12 to get whole units for the percentage, and the result
        // is shifted back. Example: minX 0 and maxX 100<<12 give rangeX 100, so 50 percent yields
        // x = 50<<12.
        int rangeX = (PoolGame.maxX >> 12) - (PoolGame.minX >> 12);
        int rangeY = (PoolGame.maxY >> 12) - (PoolGame.minY >> 12);
        int scaledX = percentX * rangeX;
        int offsetX = scaledX / 100;
        int scaledY = percentY * rangeY;
        int offsetY = scaledY / 100;
        int x = offsetX + (PoolGame.minX >> 12);
        int y = offsetY + (PoolGame.minY >> 12);
        x <<= 12;
        y <<= 12;
        // The jitter is 0..4095 minus 2048, then halved, giving -1024..1023: at most a quarter of
        // one whole unit either way.
        int jitter = PoolGame.randomPositive() & 4095;
        jitter -= 2048;
        jitter /= 2;
        x += jitter;
        jitter = PoolGame.randomPositive() & 4095;
        jitter -= 2048;
        jitter /= 2;
        y += jitter;
        this.slots[0] = new Transform();
        this.slots[0].position = new Vec2(x, y);
        // lastPosition starts as a copy of position, so the ball starts at rest.
        this.slots[0].lastPosition = this.slots[0].position.copy();
        this.slots[0].velocity = new Vec2(0, 0);
    }

    public final void place(int x, int y, int speedX, int speedY, int accelX, int accelY) {
        int dt = PoolGame.prevDelta;
        int index = 0;
        while (index < 1) {
            this.slots[index].position = new Vec2(x, y);
            // lastPosition keeps the position from before the move.
            this.slots[index].lastPosition = this.slots[index].position.copy();
            // The position moves by speed·dt plus half of accel·dt², with dt from
            // PoolGame.prevDelta. The speed term is a plain integer product, while the
            // acceleration term goes through PoolGame.mul.
            int moved = speedX * dt;
            int accelerated = PoolGame.mul(accelX, PoolGame.mul(dt, dt));
            int deltaX = moved + (accelerated >> 1);
            moved = speedY * dt;
            accelerated = PoolGame.mul(accelY, PoolGame.mul(dt, dt));
            int deltaY = moved + (accelerated >> 1);
            int[] coords = this.slots[index].position.coords;
            coords[0] = coords[0] + deltaX;
            coords = this.slots[index].position.coords;
            coords[1] = coords[1] + deltaY;
            this.slots[index].velocity = new Vec2(0, 0);
            ++index;
        }
    }
}
