/*
 * Converts an activity to translucent at runtime by calling, through reflection, the platform's
 * non-public Activity methods that read its launch options and perform the conversion. Any failure
 * is swallowed, so the call either takes effect or changes nothing.
 */
package app.net;

import android.app.Activity;
import android.app.ActivityOptions;

import java.lang.reflect.Method;

public final class ActivityTranslucency {
    public static void makeActivityTranslucent(Activity activity) {
        try {
            Method getActivityOptionsMethod = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptionsMethod.setAccessible(true);
            Object res = getActivityOptionsMethod.invoke(activity);
            Class<?>[] actClasses = Activity.class.getDeclaredClasses();
            Class<?> translucentClass = null;
            // The last nested class whose simple name matches wins; with none found, the parameter
            // type is null and the method lookup below throws into the catch.
            for (Class<?> clazz : actClasses) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentClass = clazz;
                }
            }

            Method convertToTranslucentMethod = Activity.class.getDeclaredMethod("convertToTranslucent", new Class[] { translucentClass, ActivityOptions.class });
            convertToTranslucentMethod.setAccessible(true);
            convertToTranslucentMethod.invoke(activity, null, res);
        }
        catch (Throwable e) {
            // Do nothing
        }
    }
}
