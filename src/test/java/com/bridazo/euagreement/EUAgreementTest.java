/*
 * Robolectric tests that fake a device's SIM country, network country, phone type and default time
 * zone, launch EUAgreement, and check whether it stays open as a consent screen or forwards to
 * Splash and finishes. They also check what it stores in the "USTAWIENIA" preferences. Accepting
 * is expected to be remembered, so later launches skip the screen. device() changes the JVM-wide
 * default time zone, so restoreZone puts the saved zone back after every test.
 */
package com.bridazo.euagreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galdevo.mirror.Splash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EUAgreementTest {
    /**
     * Read when the class loads, before any test has changed the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final int GSM = TelephonyManager.PHONE_TYPE_GSM;

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /**
     * Country codes are passed through as given, in either case ("pl", "DE"), so the detection is
     * exercised with both.
     */
    private static void device(String sim, String network, int phoneType, String zone) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimCountryIso(sim);
        phone.setNetworkCountryIso(network);
        phone.setPhoneType(phoneType);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
    }

    /**
     * Mode 0 is MODE_PRIVATE; the keys read from it are the ones EUAgreement writes.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USTAWIENIA", 0);
    }

    /**
     * setup() runs the activity through create, start and resume, so any forwarding has already
     * happened when this returns.
     */
    private static EUAgreement launch() {
        return Robolectric.buildActivity(EUAgreement.class).setup().get();
    }

    /**
     * The next started intent must target Splash, and the screen must have finished itself rather
     * than stay under it.
     */
    private static void assertStartedSplash(EUAgreement screen) {
        assertEquals(Splash.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void euUserSeesTheConsentScreen() {
        device("pl", "pl", GSM, "Europe/Warsaw");
        EUAgreement screen = launch();

        assertFalse(screen.isFinishing());
        assertEquals("Mirror - Info", ((TextView) screen.findViewById(R.id.textView3)).getText().toString());
        TextView info = screen.findViewById(R.id.textView1);
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class).length > 0);
        assertEquals("Accept", ((TextView) screen.findViewById(R.id.button2)).getText().toString());
        assertTrue(settings().getBoolean("uzytkownikUE", false));
    }

    @Test
    public void acceptStartsTheSplashAndIsRemembered() {
        device("pl", "pl", GSM, "Europe/Warsaw");
        EUAgreement screen = launch();
        screen.findViewById(R.id.button2).performClick();

        assertTrue(settings().getBoolean("zatwierdzoneUEA", false));
        assertStartedSplash(screen);
        // A second launch on the same EU device forwards straight away, because the stored
        // acceptance is read before the consent screen is shown.
        assertStartedSplash(launch());
    }

    @Test
    public void userOutsideTheEuGoesStraightToTheSplash() {
        device("us", "us", GSM, "America/New_York");
        assertStartedSplash(launch());
        // The default passed is true, so this fails unless the activity actually stored false.
        assertFalse(settings().getBoolean("uzytkownikUE", true));
    }

    private static void assertEu(boolean expected, String sim, String network, int phoneType, String zone) {
        device(sim, network, phoneType, zone);
        launch();
        // The default is the opposite of the expected value, so a key that was never written fails
        // the check, and the message names the inputs of the failing case.
        assertEquals(sim + " " + network + " " + phoneType + " " + zone, expected,
                settings().getBoolean("uzytkownikUE", !expected));
    }

    /**
     * The cases share one preferences file, so each launch must write "uzytkownikUE" again;
     * otherwise a case could pass on the previous case's value.
     */
    @Test
    public void euDetectionRules() {
        // The SIM decides first, in either case.
        assertEu(true, "DE", "us", GSM, "America/New_York");
        // Then the network country, but not on CDMA or without a phone radio.
        assertEu(true, "us", "fr", GSM, "America/New_York");
        // With the network country ignored, New York is the deciding zone, which is not European.
        assertEu(false, "us", "fr", TelephonyManager.PHONE_TYPE_CDMA, "America/New_York");
        assertEu(false, "us", "fr", TelephonyManager.PHONE_TYPE_NONE, "America/New_York");
        // Then a European time zone; one under 10 characters is unknown, and unknown counts as EU.
        assertEu(true, "us", "us", GSM, "Europe/Paris");
        assertEu(true, "us", "us", GSM, "UTC");
    }
}
