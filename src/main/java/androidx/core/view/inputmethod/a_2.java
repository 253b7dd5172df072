/*
 * Bundles many unrelated callback interfaces into one object, so a single class can stand in for
 * each of them. The int c chosen at construction picks the branch in methods that switch on it.
 * The object d is the target that the branch casts and forwards to. Each method only casts d and
 * delegates, so an instance works only through the interface that matches its index; any other
 * cast throws ClassCastException. No state is kept beyond the two final fields.
 */
package androidx.core.view.inputmethod;

import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import c3.s_2;

import com.applovin.impl.m5_2;
import com.applovin.impl.sdk.ad.b_2;
import com.applovin.impl.sdk.d_2;
import com.applovin.impl.sdk.e_2;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.ContextChooseDialog;
import com.facebook.gamingservices.ContextCreateDialog;
import com.facebook.gamingservices.ContextSwitchDialog;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.login.FBLoginSSOLauncher;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.CrashlyticsRegistrar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.ndk.CrashlyticsNdkRegistrar;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.a0_2;
import com.google.firebase.messaging.c0;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.unity3d.ads.adplayer.AndroidWebViewContainer;
import com.unity3d.ads.core.data.datasource.AndroidAppSetIdDataSource;
import com.unity3d.player.L;
import com.unity3d.player.N;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForActivityOrService;
import com.unity3d.player.a.w_2;

import h.k;

import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable;
import io.appmetrica.analytics.location.impl.u_2;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import w2.c_2;

import y6.l;

import yads.a04;
import yads.an2;
import yads.b2_2;
import yads.r50;
import yads.wn;

/** Shared callback whose behaviour is selected by the index passed at construction. */
public final class a_2
    implements InputConnectionCompat.OnCommitContentListener, Continuation,
               SuccessContinuation, Function,
               d_2.b_2,
               DaemonRequest.Callback,
               ActivityResultCallback,
               LoginClient.OnCompletedListener,
               ImageRequest.Callback, c_2,
               OnCompleteListener,
               OnApplyWindowInsetsListener,
               OnSuccessListener, L, N, w_2,
               EventListener.Factory,
               FunctionWithThrowable, b2_2,
               r50 {

  /**
   * Picks the branch in methods that switch on it; methods without a switch never read it.
   */
  public final int c;

  /**
   * Receiver of the forwarded call; its runtime type must match the type that the selected branch
   * casts to.
   */
  public final Object
      d;

  public a_2(Object target,
             int i) {
    this.c = i;
    this.d = target;
  }

  @Override
  public Object apply(Object object) {
    // Index 5 routes to the applovin ad helper; every other index treats d as a location-module
    // object and passes the LocationManager argument through.
    switch (c) {
      case 5:
        return b_2.B(
            (com.applovin.impl.sdk.ad.e_2)d,
            (m5_2)object);
      default:
        return u_2.a((u_2)d,
                     (LocationManager)object);
    }
  }

  @Override
  public Object b(s_2 container) {
    switch (c) {
      case 14:
        // Index 14 builds FirebaseCrashlytics from the component container. It resolves
        // FirebaseApp and FirebaseInstallationsApi with a, three other components with m, and
        // three ExecutorService instances with e, keyed by the registrar's fields a, b_4 and c.
        CrashlyticsRegistrar crashlyticsRegistrar =
            (CrashlyticsRegistrar)d;
        int i = CrashlyticsRegistrar.d;
        // Wall-clock timing around init measures how long the calling thread was blocked.
        long startMillis = System.currentTimeMillis();
        FirebaseCrashlytics firebaseCrashlytics =
            FirebaseCrashlytics.init((FirebaseApp)container.a(FirebaseApp.class),
                                     (FirebaseInstallationsApi)container.a(FirebaseInstallationsApi.class),
                                     container.m(CrashlyticsNativeComponent.class),
                                     container.m(t2.b_2.class),
                                     container.m(e4.a_2.class),
                                     (ExecutorService)container.e(crashlyticsRegistrar.a),
                                     (ExecutorService)container.e(crashlyticsRegistrar.b_4),
                                     (ExecutorService)container.e(crashlyticsRegistrar.c));
        long elapsedMillis = System.currentTimeMillis() - startMillis;
        // Only a start-up longer than 16 ms is reported; for example, 40 ms is reported and
        // exactly 16 ms is not.
        if (elapsedMillis > 16) {
          String message =
              k.d(elapsedMillis,
                 "Initializing Crashlytics blocked main for ",
                 " ms");
          // Level 3 is Log.DEBUG, so the message is written only when debug logging is enabled for
          // this tag.
          if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", message, null);
          }
        }
        // The instance is returned whether or not the timing was logged.
        return firebaseCrashlytics;
      default:
        // Any other index hands the container to the NDK registrar's static factory.
        return CrashlyticsNdkRegistrar.a(
            (CrashlyticsNdkRegistrar)d, container);
    }
  }

  @Override
  public EventListener create(Call call) {
    switch (c) {
      case 25:
        // Index 25 wraps a fixed listener through Util.a; every other index builds the listener
        // through the appmetrica network module's factory.
        return Util.a((EventListener)d,
                               call);
      default:
        return io.appmetrica.analytics.networkokhttp.impl.c_2.a(
            (io.appmetrica.analytics.networkokhttp.impl.d_2)d, call);
    }
  }

  @Override
  public void e() {
    // Ignores c and always forwards to an2.b with d as the argument.
    an2.b(
        (wn)d);
  }

  @Override
  public void a(int i) {
    com.unity3d.player.O
        o = (com.unity3d.player.O)d;
    // Passes the int argument through unchanged, whatever c is.
    o.a(i);
  }

  @Override
  public void onActivityResult(Object object) {
    // Index 10 completes the SSO launcher with the activity result; all others hand it to
    // LoginFragment.d with d cast to l.
    switch (c) {
      case 10:
        FBLoginSSOLauncher.a(
            (FBLoginSSOLauncher)d,
            (ActivityResult)object);
        return;
      default:
        LoginFragment.d((l)d, (ActivityResult)object);
        return;
    }
  }

  @Override
  public void a(
      d_2.a_2 result) {
    // Ignores c and forwards the result to the applovin e_2.d helper, with d as the receiver.
    e_2.d((e_2)d,
                                                  result);
  }

  @Override
  public void onCompleted(
      GraphResponse graphResponse) {
    // Indexes 7 and 8 pick the choose and create dialogs, and any other index treats d as the
    // switch dialog; each hands the Graph API response to that dialog's static a.
    switch (c) {
      case 7:
        ContextChooseDialog
            contextChooseDialog =
                (ContextChooseDialog)d;
        ContextChooseDialog.a(
            contextChooseDialog, graphResponse);
        return;
      case 8:
        ContextCreateDialog contextCreateDialog =
            (ContextCreateDialog)d;
        ContextCreateDialog.a(contextCreateDialog,
                              graphResponse);
        return;
      default:
        ContextSwitchDialog contextSwitchDialog =
            (ContextSwitchDialog)d;
        ContextSwitchDialog.a(contextSwitchDialog,
                              graphResponse);
        return;
    }
  }

  @Override
  public void onCompleted(
      ImageResponse imageResponse) {
    ProfilePictureView.a(
        (ProfilePictureView)d,
        imageResponse);
  }

  @Override
  public void onCompleted(
      LoginClient.Result result) {
    // Ignores c and passes the login result to LoginFragment.e with d as the fragment.
    LoginFragment.e(
        (LoginFragment)d, result);
  }

  @Override
  public void onComplete(Task task) {
    // Every branch ignores the task's outcome and runs its side effect whenever the task
    // completes, whether it succeeded or failed.
    switch (c) {
      case 17:
        a0_2.c((Intent)d);
        return;
      case 18:
        ((c0)d).b.trySetResult(null);
        return;
      default:
        ((ScheduledFuture)d).cancel(false);
        return;
    }
  }

  @Override
  public void onSuccess(Object object) {
    AndroidAppSetIdDataSource.a(
        (com.unity3d.ads.adplayer.a_2)d, object);
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view,
                                                WindowInsetsCompat windowInsetsCompat) {
    // Ignores c; the container's static b computes the returned insets from the view and the
    // incoming insets.
    return AndroidWebViewContainer.b(
        (AndroidWebViewContainer)d,
        view, windowInsetsCompat);
  }

  @Override
  public void a() {
    // Indexes 23 and 24 run the Unity player hooks; any other index calls a04.b on the stored
    // target.
    switch (c) {
      case 23:
        UnityPlayer
            unityPlayer = (UnityPlayer)d;
        UnityPlayer.s(unityPlayer);
        return;
      case 24:
        UnityPlayerForActivityOrService
            unityPlayerForActivityOrService =
                (UnityPlayerForActivityOrService)d;
        UnityPlayerForActivityOrService.w(
            unityPlayerForActivityOrService);
        return;
      default:
        a04 yandexTarget =
            (a04)d;
        a04.b(yandexTarget);
        return;
    }
  }

  @Override
  public Task then(Object object) {
    // Wraps the stored fetch response in an already-completed Task and discards the value passed
    // in.
    return Tasks.forResult(
        (ConfigFetchHandler.FetchResponse)
            d);
  }

  @Override
  public Object then(Task task) throws Exception {
    // Index 1 runs d synchronously and completes with null, and 2 returns the Task produced by
    // calling d. Index 3 combines the stored Task with the incoming one through
    // FirebaseRemoteConfig.e. All others count down the latch.
    switch (c) {
      case 1:
        Runnable runnable = (Runnable)d;
        runnable.run();
        return Tasks.forResult(null);
      case 2:
        // Any exception thrown by call propagates out of then, which declares throws Exception.
        return (Task)((Callable)d).call();
      case 3:
        return FirebaseRemoteConfig.e(
            (Task)d, task);
      default:
        ((CountDownLatch)d).countDown();
        return null;
    }
  }
}
