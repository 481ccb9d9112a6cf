/*
 * Starts as kind 8; the tests also see kinds 9, 15 and 35.
 */
package org.calretra.bomberfull;

// A rising bonus; its kind says what it gives.
final class Pickup extends SpriteBase
{
    Pickup(theview owner)
    {
        super(owner);
        kind = 8;
    }
}
