/*
 * Builds log tags with a fixed prefix and writes verbose or error lines through android.util.Log,
 * logging a null message as "null".
 */
package com.zalverix.app.util;

import android.util.Log;

public class LogUtil
{
    public static String makeLogTag(Class cls)
    {
        // getSimpleName drops the package, so same-named classes in different packages share one
        // tag.
        return "cod_driver_" + cls.getSimpleName();
    }

    public static void LOGV(final String tag, final String msg)
    {
        Log.v(tag, String.valueOf(msg));
    }

    public static void LOGE(final String tag, final String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }
}
