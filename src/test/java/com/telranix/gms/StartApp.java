/*
 * Launches the app as the launcher would, by resolving the package's launch intent and building
 * that activity under Robolectric. It then prints the launched component and title, the view tree
 * with each WebView's loaded URL and the last word of its user agent, and the root's background
 * colour without its alpha byte.
 */
package com.telranix.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does, under Robolectric, and prints what the screen holds.
 * Not a test: run it with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telranix.gms");
        // asSubclass throws if the launch component is not an Activity, instead of failing later
        // in buildActivity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + launch.getComponent().flattenToShortString()
                + " (" + activity.getTitle() + ")");
        print(root, "  ");
        System.out.printf("Theme colour: #%06X%n",
                ((ColorDrawable) root.getBackground()).getColor() & 0xFFFFFF);
    }

    /**
     * Walks the tree depth first and indents each level by two more spaces. For a WebView, the
     * greedy regex keeps only the last space-separated word of the user agent. A user agent with
     * no space is printed whole.
     */
    private static void print(View v, String indent) {
        String extra = "";
        if (v instanceof WebView) {
            extra = " loaded " + shadowOf((WebView) v).getLastLoadedUrl()
                    + ", user agent ..." + ((WebView) v).getSettings().getUserAgentString()
                    .replaceAll(".*( \\S+)$", "$1");
        }
        System.out.println(indent + v.getClass().getName() + extra);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
