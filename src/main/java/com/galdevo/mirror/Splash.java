/*
 * Shows a splash screen that opens the Mirror activity once camera permission is granted and
 * either an interstitial ad result arrives or an 8-second countdown ends. onCreate resets the
 * shared App.interstitialCanceled flag, starts the ad load through App, attaches the ad listener
 * and then checks permissions. When both permission flags are true, the countdown starts. The ad
 * listener, the timer task, onResume and the permission results all lead to uruchom, which alone
 * starts Mirror. App.interstitialCanceled set to true means waiting for the ad is over; timeouts,
 * ad closing, onStart and onStop can set it.
 */
package com.galdevo.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {
    /**
     * Delay in milliseconds for each countdown passed to Timer.schedule; onPause cancels it and
     * onResume starts a full new one.
     */
    private final int czas = 8000;
    private final boolean debugLogs=false;
    private boolean pozwolenie,pozwolenieZapis;
    private InterstitialAd interstitial;
    private Timer waitTimer;
    private Splash activity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {


    super.onCreate(savedInstanceState);
    activity=this;
    setContentView(R.layout.splash);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Set true before sprawdzUprawnienia runs, so on this path the storage request (code 102) is
      // skipped and only the camera permission gates the countdown.
      pozwolenieZapis=true;
    App.hideSystemUI(getWindow(),null);

      App.interstitialCanceled=false;
    waitTimer=new Timer();
            App.createAd(this);
            App.loadAd();
      interstitial=App.interstitial;
      interstitial.setAdListener(new AdListener() {


          @Override
          public void onAdLoaded() {
              // An ad result launches Mirror only if no timeout or close has marked the wait as
              // over and the splash window has focus; otherwise launching is left to the countdown
              // or onResume.
              if(!App.interstitialCanceled&&pozwolenieZapis&&activity.hasWindowFocus())
                  uruchom();


          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
              if(!App.interstitialCanceled&&pozwolenieZapis&&activity.hasWindowFocus())
                      uruchom();
          }



          @Override
          public void onAdClosed() {
              // Closing the ad marks the wait as over, so the next onResume calls uruchom directly
              // instead of restarting the countdown.
              App.interstitialCanceled =true;
          }

      });
    sprawdzUprawnienia();
  }
    private void sprawdzUprawnienia(){
        // Read again on every call, so a grant reported to onRequestPermissionsResult is picked up
        // when that method calls back here.
        pozwolenie= ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    if (!pozwolenie){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},101);
    } else {
        if(!pozwolenieZapis)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
    }
    // If the camera request was just made, no countdown starts yet; it starts when the grant
    // result calls this method again.
    if(pozwolenie&&pozwolenieZapis) rozpocznijOdliczanieSplash();
}

    private void rozpocznijOdliczanieSplash() {
        // A cancelled Timer cannot be rescheduled, so a fresh one is made on each call; the one
        // it replaces is cancelled so that its thread ends.
        waitTimer.cancel();
        waitTimer = new Timer();
        try{Log.e("Solash"," TIMER  \tschedule \tnew TimerTask()");
        waitTimer.schedule(new TimerTask()  {
            @Override
            public void run() {
                // Marks the wait as over before launching, so the ad listener no longer launches
                // and a later onResume goes straight to uruchom.
                App.interstitialCanceled=true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            uruchom();
                    }
                });

            }
        }, czas);
        }catch (IllegalStateException e){e.printStackTrace();}
    }


    private void uruchom(){
        // Without camera permission this does nothing, and the splash stays until a grant arrives.
        if (pozwolenie) {
            // Stops any pending countdown, so its task cannot call uruchom again after Mirror has
            // been started.
            waitTimer.cancel();
            Intent intent = new Intent(this, Mirror.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPause(){

        // Any pending countdown ends here; onResume uses the flag or starts it again.
        waitTimer.cancel();

        App.dialogDismiss();
        super.onPause();
    }

    @Override
    public void onResume(){

        super.onResume();
        interstitial.isLoaded();
        // If the wait was marked as over while the screen was away (timer ran out, ad closed, or
        // onStop without finishing), Mirror is launched at once.
        if(App.interstitialCanceled) uruchom();
        // onPause cancelled the countdown, so it starts again.
        else if(pozwolenie&&pozwolenieZapis) rozpocznijOdliczanieSplash();
        App.dialogShow();
    }
      @Override
      public void onStart(){
        super.onStart();
          // An ad that is already loaded when the screen starts counts as finished waiting, so the
          // following onResume launches directly.
          if (interstitial.isLoaded()) {

              App.interstitialCanceled = true;
          }
      }

      @Override
      public void onStop() {

          // Leaving the screen without finishing marks the wait as over, so on return onResume
          // launches Mirror instead of counting down again.
          if (!activity.isFinishing()) {
              App.interstitialCanceled=true;
          }
          //invoke the superclass onStop()
          super.onStop();
      }




       public void onRequestPermissionsResult(int requestCode,
                       @NonNull String permissions[],  @NonNull int[] grantResults) {
            switch (requestCode) {
                 // camera permission request
                 case 101: {
                            if (grantResults.length > 0 ) {
                                if(grantResults[ 0]==PackageManager.PERMISSION_GRANTED) {
                                    sprawdzUprawnienia();
                                }else{
                                    // The flag passed to App.showRationale is the inverse of
                                    // shouldShowRequestPermissionRationale for the denied
                                    // permission.
                                    if (!shouldShowRequestPermissionRationale(permissions[0]))
                                        App.showRationale (activity,permissions[0],R.string.permission_denied_camera,true);
                                    else App.showRationale (activity,permissions[0],R.string.permission_denied_camera,false);
                                }
                                }
                            return; }
                        // storage permission request
                        case 102: {
                            // For the storage result, Mirror is launched at once unless the ad is
                            // still loading; in that case the countdown starts, giving the ad time
                            // to finish.
                            if(interstitial.isLoaded()) {
                                Log.e("Solash"," \tinterstitial.isLoaded() \turuchom()");
                                uruchom();
                            } else if (interstitial.isLoading()) {
                                Log.e("Solash"," \tinterstitial.isLoading() \tpozwolenieZapis=true \trozpocznijOdliczanieSplash()");
                                pozwolenieZapis=true;
                                rozpocznijOdliczanieSplash();
                            }else{
                                Log.e("Solash"," \tinterstitial.isLoading() NOT \tinterstitial.isLoaded() NOT \turuchom()");
                                uruchom();
                            }

                             return; }

                    }
           }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {

    super.onWindowFocusChanged(hasFocus);

  }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.e("ZOOMIN+", "\t\t SPLASH newConfig.orientation");

        }
    }

}
