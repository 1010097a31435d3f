package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rating-prompt library's preference store, under the name it was shipped with.
 */
public class e {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor a(Context context) {
        return preferences(context).edit();
    }

    public static int c(Context context) {
        return preferences(context).getInt("android_rate_launch_times", 0);
    }
}
