package a.a.a;

import android.content.Context;

/**
 * Stand-in for the rating-prompt library, under the name it was shipped with: it holds the
 * prompt's settings, which MivorioApplication fills in. It shows no prompt.
 */
public class a_2 {
    /** The application context. */
    public final Context a_5;
    /** The dialog options. */
    public final Options b_3 = new Options();
    /** Days after install before the prompt. */
    public int c;
    /** Launches before the prompt. */
    public int d;
    /** Days between reminders. */
    public int e_3;

    public static class Options {
        /** The prompt's message text resource. */
        public int g_3;
    }

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }
}
