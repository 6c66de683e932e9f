// Stand-in for the React Native app that hosts the module. It does only the host's part (Play
// services' version meta-data, WorkManager, a resumed Activity, the Fit app, the sign-in screen,
// the Fit history and the activity-tracker server) and calls the module as JavaScript does.
// mvn -q test -Dtest=HostExample -Dfit=stubs/fit-data.json -Dcalls=isAvailable,connect:false,sync:KEY
package com.valrerel.react_native.google_fit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.fitness.Fitness;
import com.valrerel.react_native.google_fit.GoogleFitPackage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostExample {
    public ReactApplicationContext context;
    public Object module;
    public Activity activity;
    public TrackerServer server;
    public boolean approveSignIn = true;

    public HostExample start(String fitJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Play services keep the sign-in in static singletons: start signed out.
        zbn.zbc(app).zbd();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        if (new JSONObject(fitJson).optBoolean("installed")) {
            PackageInfo fitApp = new PackageInfo();
            fitApp.packageName = "com.google.android.apps.fitness";
            shadowOf(app.getPackageManager()).installPackage(fitApp);
        }
        Fitness.load(fitJson);
        server = new TrackerServer();
        context = new ReactApplicationContext(app);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                activity = Robolectric.buildActivity(Activity.class).setup().get());
        context.onHostResume(activity);
        module = new GoogleFitPackage().createNativeModules(context).get(0);
        return this;
    }

    /**
     * Calls the module's method by name, as the bridge does, with a Promise last; returns what it
     * resolved with, or throws what it rejected with. The sign-in stand-in answers any sign-in.
     */
    public Object call(String name, Object... args) throws Exception {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        // Every Promise method other than resolve counts as a rejection here: each reject overload
        // fails the call with an Exception listing its arguments, rather than passing a code and
        // message to JavaScript as the bridge does.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[] {Promise.class}, (proxy, method, values) -> method.getName().equals("resolve")
                        ? settled.complete(values[0])
                        : settled.completeExceptionally(new Exception("rejected " + Arrays.toString(values))));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                Object[] values = Arrays.copyOf(args, args.length + 1);
                values[args.length] = promise;
                method.invoke(module, values);
            }
        }
        SignInStandIn.answer(context, activity, approveSignIn);
        try {
            return settled.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void run() throws Exception {
        start(new String(Files.readAllBytes(Paths.get(System.getProperty("fit", "stubs/fit-data.json")))));
        approveSignIn = !"cancel".equals(System.getProperty("signIn"));
        for (String call : System.getProperty("calls", "isAvailable,isConnected,connect:false,getActivities,"
                + "getDailySteps,getTodaySteps,sync:KEY,scheduleSync:KEY").split(",")) {
            String[] parts = call.split(":", 2);
            Object[] args = parts.length == 1 ? new Object[0]
                    : new Object[] {parts[0].equals("connect") ? (Object) Boolean.valueOf(parts[1]) : parts[1]};
            Object result;
            try {
                result = call(parts[0], args);
            } catch (Exception e) {
                result = e instanceof InvocationTargetException ? e.getCause() : e.getMessage();
            }
            System.out.println(call + " -> " + result);
        }
        System.out.println("server holds: " + server.entries);
    }
}
