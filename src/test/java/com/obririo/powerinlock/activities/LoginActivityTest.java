package com.obririo.powerinlock.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1, the start, from the launcher activity against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsTheSplashWithTheVersionThenTheLoginForm() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity activity = controller.get();
        assertEquals("1.2.1", ((TextView) activity.findViewById(R.id.act_login_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_login_splash_layout).getVisibility());

        controller.start().resume().visible();
        Host.settle();
        Host.allowPermissions(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.act_login_splash_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.frag_login_email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.frag_login_password).isShown());
        assertTrue(((Button) activity.findViewById(R.id.frag_login_login_button)).isShown());
    }
}
