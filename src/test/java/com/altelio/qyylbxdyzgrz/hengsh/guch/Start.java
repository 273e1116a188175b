/*
 * Runs as a test or from main. It boots the welcome screen, prints its visible texts, then builds
 * the activity the welcome screen started and prints that one as well. Start does not extend
 * AppTest, so it starts no backend, and requests go to the address already held in Constant.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric from its launcher and prints each screen it reaches with its visible texts. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The exit code is 0 only if the test passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity welcome = AppTest.startWelcome();
        print(welcome);
        // If the welcome screen started nothing after its delay, there is no second screen to
        // show.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next == null) {
            System.out.println("Stayed on the welcome screen.");
            return;
        }
        // Resolves the started class by name and builds it with the same intent, so its extras
        // reach it.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        print(Robolectric.buildActivity(type, next).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints a TextView's text, or its hint in brackets when the text is empty, so an
            // empty input field shows as [hint].
            if (text.getText().length() > 0)
                System.out.println("  " + text.getText());
            else if (text.getHint() != null)
                System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
