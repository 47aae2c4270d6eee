package com.beldafen.solitaire.free;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps NodieSevice alive: starts it after boot and after its destroy broadcast when it is not
 * running, and on the 20:00 alarm starts it with "clock" so it posts the day's reminder.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.clock".equals(action)) {
            // Started even when running, so onStartCommand sees the extra.
            Intent service = new Intent(context, NodieSevice.class);
            service.putExtra("clock", true);
            context.startService(service);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "com.example.service_destory".equals(action)) {
            if (!isServiceWork(context, NodieSevice.class.getName())) {
                context.startService(new Intent(context, NodieSevice.class));
            }
        }
    }

    /**
     * Returns true when a running service has the class name className.
     */
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
