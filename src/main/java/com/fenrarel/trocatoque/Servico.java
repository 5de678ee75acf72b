/*
 * Runs as a started service. When ringtone switching is on, it takes the next song from DbAdapter,
 * advances its order value, copies its file over one fixed path and registers that file in the
 * media store as the default ringtone. It then announces the change with a toast or a
 * notification. Unless the interval preference is "ligacao", it also schedules its own next start
 * with AlarmManager after the chosen number of minutes. All work is done synchronously in
 * onStartCommand, and the service stops itself at the end.
 */
package com.fenrarel.trocatoque;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class Servico extends Service{
    /**
     * Every run overwrites this one file, so the registered ringtone always points at the same
     * path holding the latest song.
     */
    private String caminhoToque = "/sdcard/Ringtones/troca_toque.mp3";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Minutes as text, or "ligacao" for no alarm; "1440" when unset.
        String intervalo = sharedPrefs.getString("intervalo", "1440");
        boolean notificacoes = sharedPrefs.getBoolean("notificacoes", false);
        boolean troca_toque = sharedPrefs.getBoolean("troca_toque", false);

        // With switching off nothing changes and no next alarm is set, so the cycle stops until
        // something starts the service again.
        if(troca_toque){
            DbAdapter db = new DbAdapter(this);
            db.open();
            Cursor cursor = db.MusicaConsultarProxima();
            if (cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();

                    String musica = cursor.getString(cursor.getColumnIndex("nome"));

                    // An order of 0 becomes 2; any other value n becomes n + 1, so 3 becomes 4.
                    int ordem = 0;
                    if(cursor.getInt(cursor.getColumnIndex("ordem")) == 0){
                        ordem = 2;
                    }else{
                        ordem = cursor.getInt(cursor.getColumnIndex("ordem")) + 1;
                    }

                    // The new order is stored before the copy is tried.
                    db.MusicaAtualizar(cursor.getString(cursor.getColumnIndex("id")), musica, ordem);

                    // A song that cannot be copied is neither made the ringtone nor announced.
                    boolean copiado = false;
                    try{
                        InputStream in = new FileInputStream(cursor.getString(cursor.getColumnIndex("caminho")));

                        OutputStream out = new FileOutputStream(caminhoToque);

                        // Copies the file in 1024-byte chunks until read returns end of stream.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();
                        copiado = true;
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    if(copiado) try{
                        File arquivo = new File(caminhoToque);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, arquivo.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, getResources().getString(R.string.app_name));
                        values.put(MediaStore.MediaColumns.SIZE, 215454);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.DURATION, 230);
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        // consultarApp tells whether the file was registered before. On the first
                        // run inserirApp records it and the file is inserted. Later runs first
                        // delete the media store row for the same path, so one row points at the
                        // file.
                        Cursor cursorapp = db.consultarApp();
                        if(cursorapp == null || cursorapp.getCount() == 0){
                            db.inserirApp();
                            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(arquivo.getAbsolutePath());
                            Uri uri = getApplicationContext().getContentResolver().insert(newUri, values);
                            RingtoneManager.setActualDefaultRingtoneUri(getApplication(),
                                    RingtoneManager.TYPE_RINGTONE, uri);
                        }else{
                            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(arquivo.getAbsolutePath());
                            getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=\"" + arquivo.getAbsolutePath() + "\"", null);
                            Uri uri = getApplicationContext().getContentResolver().insert(newUri, values);
                            RingtoneManager.setActualDefaultRingtoneUri(getApplication(),
                                    RingtoneManager.TYPE_RINGTONE, uri);
                        }
                        cursorapp.close();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // The order read here is the value from before the update, so a song at 0 gets
                    // a toast and any other gets a notification if notifications are enabled.
                    if(copiado && cursor.getInt(cursor.getColumnIndex("ordem")) == 0){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.servico_toque_trocado) + " " + musica, Toast.LENGTH_LONG).show();
                    }else{
                        if(copiado && notificacoes){
                            Notification n;
                            // Lollipop and later set an accent color; older versions set a large
                            // icon and build with getNotification.
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                                n = new Notification.Builder(this)
                                        .setContentTitle(getResources().getString(R.string.servico_toque_trocado))
                                        .setContentText(musica)
                                        .setSmallIcon(R.drawable.notificacao)
                                        .setAutoCancel(true)
                                        .setColor(0xff0a64aa)
                                        .build();
                            }else{
                                n = new Notification.Builder(this)
                                        .setContentTitle(getResources().getString(R.string.servico_toque_trocado))
                                        .setContentText(musica)
                                        .setSmallIcon(R.drawable.notificacao)
                                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notificacao))
                                        .setAutoCancel(true).getNotification();
                            }
                            n.flags = Notification.FLAG_AUTO_CANCEL;

                            NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                            // Fixed id 0, so each new notification replaces the previous one.
                            notificationManager.notify(0, n);
                        }
                    }
                }
                cursor.close();
            }
            db.close();
            if(!intervalo.equals("ligacao")){
                // Below KitKat no next alarm is set here.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                    Calendar cal = Calendar.getInstance();
                    // Minutes times 60 seconds: "1440" adds 86400 seconds, 24 hours.
                    cal.add(Calendar.SECOND, (Integer.parseInt(intervalo)) * 60);

                    Intent startServiceIntent = new Intent(getApplicationContext(), Servico.class);
                    // The same request code and intent give the same PendingIntent each time, so
                    // setExact replaces any pending alarm instead of adding another.
                    PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 171717, startServiceIntent, 0);
                    AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);

                    // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
                }
            }
        }
        // Each run does all its work here, so the service stops and is not restarted on its own.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
