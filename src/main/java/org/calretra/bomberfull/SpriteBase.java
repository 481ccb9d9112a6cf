package org.calretra.bomberfull;

// Common state shared by every game entity.
class SpriteBase
{
    double posX;
    double posY;
    double offsetY;
    boolean alive;
    double angle;
    boolean active;
    double velocityX;
    double velocityY;
    boolean alwaysAnimate;
    boolean customSize;
    int width;
    int height;
    int kind;
    int frame;
    boolean animated;
    boolean looping;
    long nextFrameTime;
    int count;
    int index;
    int hitPoints;
    int maxHitPoints;
    final theview owner;

    SpriteBase(theview view_owner)
    {
        // owner is final, so a sprite stays bound to one theview instance.
        owner = view_owner;
    }


    // Copies position, velocity and angle from another entity.
    final void copyPosition(SpriteBase other)
    {
        // Offset, kind, frame, size and flags are not copied; only these five fields change.
        posX = other.posX;
        posY = other.posY;
        velocityX = other.velocityX;
        velocityY = other.velocityY;
        angle = other.angle;
    }
}
