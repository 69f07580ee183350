/*
 * Checks that statusMessage names a listed GATT status such as 5, and returns any other code, such
 * as 133, as its number.
 */
package com.solviza.windowscleanerrobot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GattConstantsTest {
    @Test
    public void statusMessageNamesListedCodesAndNumbersOthers() {
        assertEquals("Autenticacion insuficiente", GattConstants.statusMessage(5));
        assertEquals("133", GattConstants.statusMessage(133));
    }
}
