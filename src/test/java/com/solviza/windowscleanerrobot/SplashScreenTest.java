/*
 * Launches SplashScreen through Phone.launch, which sleeps 100 ms between checks for the started
 * activity, and checks on the wall clock that MainActivity opens no sooner than three seconds
 * later.
 */
package com.solviza.windowscleanerrobot;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void opensMainActivityAfterThreeSeconds() throws Exception {
        Phone.prepare(true);
        long start = System.currentTimeMillis();
        assertTrue(Phone.launch().get() instanceof MainActivity);
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
