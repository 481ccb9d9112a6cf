/*
 * One ground vertex; the tests look it up by index round(x / columnStep).
 */
package org.calretra.bomberfull;

// A point in game units, with y measured up from the bottom.
final class TerrainPoint
{
    double x;
    double y;
    final theview owner;

    TerrainPoint(theview view_owner)
    {
        owner = view_owner;
    }
}
