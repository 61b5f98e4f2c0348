/*
 * Shows a consent screen to users judged to be in the listed countries, then hands off to another
 * activity once consent is stored or isn't needed. onCreate reads the "zatwierdzoneUEA" flag from
 * the private "USTAWIENIA" preferences, computes isEU, and stores that result as "uzytkownikUE".
 * If consent was already given or the user is outside the list, it calls uruchom at once;
 * otherwise the button saves consent and calls it. uruchom starts the class named by the manifest
 * meta-data key "nazwa.klasy" and finishes this activity.
 */
package com.bridazo.euagreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Set;

public class EUAgreement extends Activity {
    private final String TAG = "EUcheck";
    private SharedPreferences.Editor editor;

    /**
     * Country codes are matched case-insensitively by contains, so callers may pass any case.
     */
    private enum EUCountry {
        AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV,
        LT, LU, MT, NL, PL, PT, RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK;

        /**
         * Linear scan over all constants. A null argument matches nothing, since
         * equalsIgnoreCase(null) is false.
         */
        private static boolean contains(String test) {
            for (EUCountry c : values()) {
                if (c.name().equalsIgnoreCase(test)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences ustawienia = getSharedPreferences("USTAWIENIA", Context.MODE_PRIVATE);
        editor = ustawienia.edit();
        boolean akceptuje = ustawienia.getBoolean("zatwierdzoneUEA", false);

        setContentView(R.layout.okno_uea);

        boolean uzytkownikUE = isEU(this);
        editor.putBoolean("uzytkownikUE",uzytkownikUE);
        editor.apply();
        // uruchom calls finish, but onCreate still continues, so the views below are wired before
        // the activity closes.
        if(akceptuje || !uzytkownikUE) uruchom();

        Button zatwierdz = findViewById(R.id.button2);
        zatwierdz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved before launching, so the next start skips this screen through
                // the check in onCreate.
                editor.putBoolean("zatwierdzoneUEA",true);
                editor.apply();
                uruchom();
            }
        });

        TextView textView = findViewById(R.id.textView1);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String tytul = getResources().getString(R.string.app_name);
        tytul += " - Info";
        TextView widokTytulu = findViewById(R.id.textView3);
        widokTytulu.setText(tytul);
    }

    private void uruchom() { //główna apka ma deklarować tę samą klasę o identyfikatorze "nazwa.klasy" w tagu <meta-data> w AndroidManifest.xml!
        try {
            ApplicationInfo ii = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ii.metaData;
            // With no meta-data there is no target class, so the activity just closes.
            if(bundle==null){ finish(); return; }
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Log.d("TEST", key + " is a key in the bundle");
            }
            Log.d("TEST", "google: " + bundle.getString("nazwa.klasy"));

            // If the key is missing, getString gives null and Class.forName throws
            // NullPointerException. Each caught failure is only printed, and the finish below
            // closes this screen without launching anything.
            Class<?> klasa = Class.forName(bundle.getString("nazwa.klasy"));
            Intent intencja = new Intent(this, klasa);
            startActivity(intencja);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e3) {
            e3.printStackTrace();
        }
        finish();
    }

    private boolean isEU(Activity act) {
        // Dla pewności uznajemy ze użytkownik jest z UE, dopóki nie dowiemy się, że nie jest
        boolean unknown = true;

        // Trying Sim Country
        try{
            final String sim_country_iso = ((TelephonyManager) act.getSystemService(
                    Context.TELEPHONY_SERVICE)).getSimCountryIso();
            // For example, SIM ISO "pl" is uppercased to "PL", which matches, so the user counts
            // as EU.
            if (sim_country_iso != null && sim_country_iso.length() == 2
                    && EUCountry.contains(sim_country_iso.toUpperCase())) {
                Log.v(TAG, "is EU User (sim)");
                return true;
            }
            // Reached only when the SIM lookup ran without throwing and found no match, including
            // an empty ISO string.
            unknown = false;
        }catch (Exception e) { }

        // Trying network Country
        try {
            final TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is consulted only for phone types other than CDMA and none.
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA &&
                    tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){

                final String networkCountryIso = tm.getNetworkCountryIso();
                if (networkCountryIso!=null && networkCountryIso.length() == 2
                        && EUCountry.contains(networkCountryIso.toUpperCase())) {
                    Log.v(TAG, "is EU User (network)");
                    return true;
                }
            }
        } catch (Exception e) { unknown = true; }

        // Try with timezone
        try{
            final String timeZone = java.util.TimeZone.getDefault().getID().toLowerCase();
            // "Europe/Warsaw" lowercases to "europe/warsaw", which has 13 characters and contains
            // "euro", so it returns true. Shorter IDs such as "UTC" mark the result unknown, which
            // forces true below.
            if(timeZone.length() >= 10) {
                if(timeZone.contains("euro")) {
                    Log.v(TAG, "is EU User (time)");
                    return true;
                }
            }else{ unknown = true; }
        } catch (Exception e) { unknown = true; }

        // just in case we thought unknown, say we are EU
        if(unknown){
            Log.v(TAG, "is EU User (err)");
            return true;
        }

        // Returns false only when the SIM step succeeded without a match, the network step didn't
        // throw, and the zone ID has at least 10 characters without "euro", e.g.
        // "America/New_York".
        return false;
    }

}
