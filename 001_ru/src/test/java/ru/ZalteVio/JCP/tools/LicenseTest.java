/*
 * Checks that a licence built from an entered user, organisation and serial fails its own check
 * and cannot be stored. The provider's start check on the License class must still throw.
 */
package ru.ZalteVio.JCP.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.pref.ConfigurationException;

class LicenseTest {

    @Test
    void enteredSerialIsRefusedAndNotStored() {
        License entered = new License("user", "organization", "1234-5678-9012");
        assertThrows(LicenseException.class, entered::check);
        assertThrows(ConfigurationException.class, entered::store);
        // the gate of the provider classes stays closed
        assertThrows(LicenseException.class, () -> Starter.check(License.class));
    }
}
