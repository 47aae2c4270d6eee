/*
 * Runs a daily reminder in the background and reports how long the service stays alive. onCreate
 * resets the hour counter, starts an hourly timer that logs the counter through Firebase.logEvent,
 * and sets a wake-up alarm for 20:00 today that broadcasts to BootReceiver. A start command whose
 * intent carries the clock extra makes PushSomething post at most one reminder per calendar day.
 * The day is tracked by a month-day string in the default preferences. onDestroy broadcasts a
 * service-destroyed action and stops the timer.
 */
package com.beldafen.solitaire.free;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.rethink.polytravel.free.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class NodieSevice extends Service {
    /**
     * sp and edit are assigned again on the worker thread each time PushSomething runs.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * Hours the service has been alive; the timer logs the value first and then increments it.
     */
    int time_life;
    // The hourly run-time timer, cancelled when the service is destroyed.
    Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        time_life = 0;
        // Logs 0 at creation; the timer's first run happens at once and logs 0 again.
        Firebase.getInstance(this.getApplicationContext()).logEvent("服务运行时长", time_life);
        startRunTimeTimer();
        BeginNotice();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent arrives when the system restarts the sticky service, so this check
            // keeps that restart from crashing.
            if (intent.getBooleanExtra("clock", false)) PushSomething(startId);
        }
        // The base implementation ignores the flags, calls onStart and returns a sticky mode, so
        // the system restarts the service after killing it.
        return super.onStartCommand(intent, 1, startId);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("com.example.service_destory"));
        // timer is set by the time this runs, because onCreate starts it before any destroy.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public PendingIntent getDefaultIntent(int flags) {
        // Uses request code 1 with an empty intent; the flags decide how an existing matching
        // pending intent is reused.
        return PendingIntent.getActivity(this, 1, new Intent(), flags);
    }

    public void BeginNotice() {
        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(System.currentTimeMillis());
        // Targets 20:00:00.000 today; if that moment has passed, AlarmManager fires the alarm at
        // once rather than tomorrow. set is one-shot, so each call schedules a single firing.
        mCal.set(Calendar.HOUR_OF_DAY, 20);
        mCal.set(Calendar.MINUTE, 0);
        mCal.set(Calendar.SECOND, 0);
        mCal.set(Calendar.MILLISECOND, 0);
        long time = mCal.getTimeInMillis();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, BootReceiver.class);
        intent.setAction("com.example.clock");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    //推送一个通知
    protected void PushSomething(final int startId) {
        // Works off the main thread, so the commit and notification building do not block the
        // service's callbacks.
        new Thread(new Runnable() {
            public void run() {
                sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                edit = sp.edit();

                //发送一条通知
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM:dd");
                // MM:dd gives the month and day, such as 03:14; with no year, only the date within
                // the year is compared.
                String day = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                String lastDay = sp.getString("day", "-1");
                // Posts only when today's string differs from the stored one: stored 03:14 with
                // today 03:14 skips, while today 03:15 posts. The default -1 never matches a
                // formatted date, so the first run posts.
                if (!lastDay.equals(day) || lastDay.equals("-1")) {
                    edit.putString("day", day);
                    // Stored before posting, so a second clock start on the same day finds a match
                    // and skips.
                    edit.commit();
                    Random random = new Random();
                    // A value from 0 to 3 picks one of the four messages; number + 1, from 1 to 4,
                    // is logged and sent as dayNum.
                    int number = random.nextInt(4);
                    String content = "";
                    switch (number) {
                        case 0:
                            content = "Would you like to relax and play ?";
                            break;
                        case 1:
                            content = "Tired? Have a break in the game?";
                            break;
                        case 2:
                            content = "Have you played the game today ?";
                            break;
                        case 3:
                            content = "A hard day, play games and relax ?";
                            break;
                    }
                    Firebase.getInstance(getApplicationContext()).logEvent("SendNum", number + 1 + "");
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.putExtra("click", 1);
                    i.putExtra("dayNum", number + 1);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent and swaps
                    // in today's extras.
                    PendingIntent mainPending = PendingIntent.getActivity(NodieSevice.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
                    mBuilder.setContentTitle(getString(com.bestgo.adsplugin.R.string.app_name)) //设置通知栏标题
                            .setContentText(content)
                            .setContentIntent(mainPending) //设置通知栏点击意图
                            .setTicker(getString(com.bestgo.adsplugin.R.string.app_name)) //通知首次出现在通知栏，带上升动画效果的
                            .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
                            .setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
                            .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setSmallIcon(R.mipmap.app_icon);//设置通知小ICON
                    // Id 0 replaces the previous reminder, and also any FCM notification posted
                    // with the same id.
                    notificationManager.notify(0, mBuilder.build());
                }
            }
        }).start();
    }

    private void startRunTimeTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logRunTime();
                time_life++;
            }
        }, 0, 1000 * 60 * 60);
    }

    public void logRunTime() {
        Firebase.getInstance(getApplicationContext()).logEvent("服务运行时长", time_life);
    }

}
