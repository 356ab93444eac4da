/*
 * Builds the activity's component name from the app package plus one entry of the class array,
 * then asks PackageManager for that activity's label.
 */
package turtle.soca.onlinemusic.in;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of a screen of activity_000_classes, as its manifest entry labels it.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();

        if (index >= 0 && index < classes.length) {
            try {
                // Entries in the array are class names relative to the package: an entry Foo is
                // looked up as the package name, a dot, then Foo.
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Reached for a negative or too large index, or when no such activity is declared, so a
        // caller always gets text: the application's own label.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
