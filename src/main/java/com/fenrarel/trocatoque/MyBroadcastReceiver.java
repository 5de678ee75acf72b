/*
 * When a broadcast arrives, schedules Servico through AlarmManager if the troca_toque preference
 * is on and intervalo is not "ligacao".
 */
package com.fenrarel.trocatoque;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean troca_toque = sharedPrefs.getBoolean("troca_toque", false);
        String intervalo = sharedPrefs.getString("intervalo", "1440");

        Intent startServiceIntent = new Intent(context, Servico.class);
        // Servico builds the same PendingIntent with code 171717, so its alarms replace this one.
        PendingIntent alarmIntent = PendingIntent.getService(context, 171717, startServiceIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(troca_toque && !intervalo.equals("ligacao")){
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                // An elapsed time of 0 is already past, so the alarm fires at once; Servico then
                // sets each next alarm.
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0 , alarmIntent);
            }else{
                // Before KitKat, one repeating alarm does the timing; the default is 1440 × 60 ×
                // 1000 ms.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (Integer.parseInt(intervalo)) * 60 * 1000, alarmIntent);
            }
        }
    }
}
