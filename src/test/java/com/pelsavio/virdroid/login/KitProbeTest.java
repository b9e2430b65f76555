package com.pelsavio.virdroid.login;

import static org.junit.Assert.assertNotNull;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitProbeTest {
    @Test
    public void signIn() {
        TestKit.signIn();
        assertNotNull(SafeMobileApplication.unia);
    }
}
