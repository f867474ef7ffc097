/*
 * Inflates the login layout under AppTheme on Robolectric and checks that the login button and
 * user-name field are found, so a layout that fails to inflate under that theme, or lacks either
 * view, fails the test.
 */
package com.velnerix.vpn;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.velnerix.ancvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {

    @Test
    public void loginLayoutInflatesWithTheAppTheme() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The null parent inflates the root on its own, with no layout params taken from a
        // container.
        View root = LayoutInflater.from(themed).inflate(R.layout.activity_login, null);
        assertNotNull(root.findViewById(R.id.btnLogin));
        assertNotNull(root.findViewById(R.id.textUserName));
    }
}
