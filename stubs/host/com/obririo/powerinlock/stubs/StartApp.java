/*
 * The start launcher: runs the app from its launcher activity, LoginActivity, under Robolectric (its
 * host here), against the web-service stand-in with the stand-in locks installed, and prints what the
 * screen it reaches shows. The README's start command runs it through Maven's test runner.
 */
package com.obririo.powerinlock.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obririo.powerinlock.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start();
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Host.settle();
            String[] asked = Host.allowPermissions(activity);
            if (asked != null) {
                System.out.println("asks for " + String.join(", ", asked) + ": allowed");
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            Host.stop();
        }
    }

    /** Each shown text, hint and button of the screen, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof android.widget.Button ? "button" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(kind + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
