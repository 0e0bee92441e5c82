package com.zalverix.app.util;

public class LogUtil
{
    public static String makeLogTag(Class cls)
    {
        // Produces the class's simple name after a fixed prefix, e.g. "cod_driver_LogUtil".
        return "cod_driver_" + cls.getSimpleName();
    }

    public static void LOGV(final String tag, final String msg)
    {
    }

    public static void LOGE(final String tag, final String msg)
    {
    }
}
