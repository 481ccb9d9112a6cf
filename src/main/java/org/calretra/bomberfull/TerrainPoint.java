package org.calretra.bomberfull;

// A point in game units, with y measured up from the bottom.
final class TerrainPoint
{
    double x;
    double y;
    final theview owner20;

    TerrainPoint(theview view_owner20)
    {
        owner20 = view_owner20;
    }
}
