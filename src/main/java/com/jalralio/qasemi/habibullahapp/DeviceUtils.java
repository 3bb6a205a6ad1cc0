package com.jalralio.qasemi.habibullahapp;

import android.content.Context;

/**
 * The two settings of ColumnGridLayoutManager, from the app's resources.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** Whether the column count follows the list's width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width, in pixels, that the default column count is meant for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
