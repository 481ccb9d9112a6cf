package org.calretra.bomberfull;

import android.graphics.Paint;

// The paint of the view's texts.
final class ViewPaint extends Paint
{
    final theview owner21;

    ViewPaint(theview view_owner21)
    {
        owner21 = view_owner21;
    }
}
