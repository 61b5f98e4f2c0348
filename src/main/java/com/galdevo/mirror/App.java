package com.galdevo.mirror;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the splash, the mirror and their background tasks: the interstitial ad, full
 * screen, sizes, permissions, dialogs and the picture files.
 */
public final class App {
    static final String debugTAG = "Mirror";
    /** Google's published test unit for interstitials. */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    static InterstitialAd interstitial;
    /** Set once the ad is done with: closed, timed out, or the splash left; no ad is shown then. */
    static boolean interstitialCanceled;
    /** The last dialog opened by a show method, until it is answered. */
    private static AlertDialog dialog;

    private App() {
    }

    static void createAd(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(AD_UNIT_ID);
    }

    static void loadAd() {
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /** Mirror may start without the splash (restored, or from a test): then there is no ad. */
    static void showAdWhenLoaded() {
        if (interstitial != null && interstitial.isLoaded() && !interstitialCanceled) {
            interstitial.show();
        }
    }

    static void hideSystemUI(Window window, View.OnSystemUiVisibilityChangeListener listener) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decorView.setOnSystemUiVisibilityChangeListener(listener);
    }

    /** The size, in pixels, that the window may use. */
    static Point getWindowResolution(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The whole screen, system bars included, in pixels. */
    static Point getScreenResolution(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** How camera JPEGs and cropped frames are decoded: 16-bit pixels, half the memory of ARGB. */
    static BitmapFactory.Options setUpBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    static boolean czyPrzyznanoUprawnienia(Context context, String uprawnienie) {
        return ContextCompat.checkSelfPermission(context, uprawnienie) == PackageManager.PERMISSION_GRANTED;
    }

    static void zapytajOuprawnienia(Activity activity, String uprawnienie, int kod) {
        ActivityCompat.requestPermissions(activity, new String[]{uprawnienie}, kod);
    }

    /**
     * Explains a denied permission. While the system may still ask (nieZapytaSie false), the button
     * asks again with the code that the caller handles: 101 for the camera, 102 for storage.
     * Otherwise it opens the app's settings page, the only place left to grant it.
     */
    static void showRationale(final Activity activity, final String uprawnienie, int wiadomosc,
                              final boolean nieZapytaSie) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_denied_title)
                .setMessage(wiadomosc)
                .setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (nieZapytaSie) {
                            Intent ustawienia = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(ustawienia);
                        } else {
                            int kod = Manifest.permission.CAMERA.equals(uprawnienie) ? 101 : 102;
                            zapytajOuprawnienia(activity, uprawnienie, kod);
                        }
                    }
                });
        pokaz(builder);
    }

    static void showExitDialog(final Activity activity, String tytul) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(tytul)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        pokaz(builder);
    }

    static void showSorryDialog(Activity activity, String wiadomosc, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(wiadomosc)
                .setPositiveButton(android.R.string.ok, listener);
        pokaz(builder);
    }

    private static void pokaz(AlertDialog.Builder builder) {
        dialog = builder.create();
        // A button, back or cancel() dismisses it: the dialog is answered. hide() does not.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    /** Hides the unanswered dialog while its activity is paused. */
    static void dialogDismiss() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    static void dialogShow() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /** A new, unused .jpg in Pictures/<folder>, or null when the folder can't be made. */
    static File getOutputMediaFile(Context context, String folder) {
        File katalog = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (!katalog.isDirectory() && !katalog.mkdirs()) {
            return null;
        }
        String nazwa = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File plik = new File(katalog, nazwa + ".jpg");
        for (int i = 1; plik.exists(); i++) {
            plik = new File(katalog, nazwa + "_" + i + ".jpg");
        }
        return plik;
    }
}
