/*
 * A plain holder, not a sprite, for a tracer's four corners, life and heading; advance slides
 * every corner by the same amount, so the quad keeps its shape.
 */
package org.calretra.bomberfull;

// A gun tracer: a quad from the plane's nose to the impact that fades over its life.
final class Smoke
{
    boolean alive;
    double life;
    double heading;
    /**
     * The quad's four corners in game units, in order round it.
     */
    final double[] xs = new double[4];
    final double[] ys = new double[4];
    final theview owner;

    Smoke(theview view_owner)
    {
        owner = view_owner;
    }

    // Drifts the trail with the wind, 6 units/s to the right as kind-4 smoke puffs drift.
    void advance(double step)
    {
        for (int i = 0; i < xs.length; i++) {
            xs[i] += 6.0 * step;
        }
    }
}
