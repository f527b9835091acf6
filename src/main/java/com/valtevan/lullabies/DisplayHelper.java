/*
 * Two static reads of the context's resources: a boolean, and a dimension converted to whole
 * pixels. Nothing is cached, so each call reads again.
 */
package com.valtevan.lullabies;

import android.content.Context;

/**
 * Whether the lullaby grid fits its columns to the screen, and the columns' minimum width, from
 * resources.
 */
final class DisplayHelper
{
    /**
     * Private, so the class holds only static helpers.
     */
    private DisplayHelper()
    {
    }

    static boolean shouldAdjustColumns( Context context )
    {
        return context.getResources().getBoolean( R.bool.adjust_columns );
    }

    static int getMinColumnWidth( Context context )
    {
        return context.getResources().getDimensionPixelSize( R.dimen.min_column_width );
    }
}
