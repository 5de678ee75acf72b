/*
 * Runs Servico through Robolectric's service controller with two saved songs backed by real
 * temporary files. It checks the copied ringtone file, the Settings ringtone URI pointing at a
 * media store row flagged is_ringtone, the toast or notification, the next alarm, and the ordem
 * column. preparar seeds the database and the preferences (switch on, notifications on, interval
 * "60") and registers MediaProvider for "media". rodar builds a new service for every run, so only
 * the database, preferences and files carry state between runs. MusicasTest also uses ordens.
 */
package com.fenrarel.trocatoque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import media.MediaProvider;

/** Servico: each run makes the next saved song the phone's ringtone. */
@RunWith(RobolectricTestRunner.class)
public class ServicoTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixed destination of the copied song. preparar creates its parent folders, and each test
     * reads or deletes this file.
     */
    private final File toque = new File("/sdcard/Ringtones/troca_toque.mp3");

    @Before
    public void preparar() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        toque.getParentFile().mkdirs();
        DbAdapter db = new DbAdapter(app).open();
        // Alfa is stored before Beta and they start as "Alfa0 Beta1", as desligadoNaoTrocaNada
        // checks.
        db.MusicaInserir(new ArrayList<String>(Arrays.asList(
                "Alfa#NCS#" + arquivo("Alfa"), "Beta#NCS#" + arquivo("Beta"))));
        db.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("troca_toque", true).putBoolean("notificacoes", true).putString("intervalo", "60").commit();
    }

    private String arquivo(String nome) throws Exception {
        File f = pasta.newFile(nome + ".mp3");
        // Each file holds "som de" and the song name, so the copied ringtone's bytes show which
        // song was copied.
        Files.write(f.toPath(), ("som de " + nome).getBytes());
        return f.getPath();
    }

    private void rodar() {
        // One create followed by a start with flags 0 and startId 1 on a new service instance.
        Robolectric.buildService(Servico.class).create().startCommand(0, 1);
    }

    /** The saved songs as "name ordem", in stored order. */
    static String ordens(Context contexto) {
        DbAdapter db = new DbAdapter(contexto).open();
        Cursor c = db.MusicaConsultar();
        StringBuilder s = new StringBuilder();
        // Builds, for example, "Alfa2 Beta1" from the nome and ordem columns, in the cursor's
        // order.
        while (c.moveToNext()) {
            s.append(c.getString(c.getColumnIndex("nome"))).append(c.getInt(c.getColumnIndex("ordem"))).append(' ');
        }
        db.close();
        return s.toString().trim();
    }

    @Test
    public void cadaRodadaFazDaProximaMusicaOToque() throws Exception {
        // Taken before the run, so that antes plus the interval is a lower bound on the alarm
        // time.
        long antes = System.currentTimeMillis();
        rodar();

        assertArrayEquals("som de Alfa".getBytes(), Files.readAllBytes(toque.toPath()));
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // Looks up the ringtone file's row in the media store. The RINGTONE setting must end in
        // that row's _id, and the row must have is_ringtone set to 1.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(toque.getPath()),
                new String[] {"_id", "is_ringtone"}, MediaStore.MediaColumns.DATA + " = ?", new String[] {toque.getPath()}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(uri.getLastPathSegment(), c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(app.getString(R.string.servico_toque_trocado) + " Alfa", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarme = MenuTest.alarmes(app).getNextScheduledAlarm();
        // The interval "60" is in minutes: 60 times 60000 is 3,600,000 ms after antes.
        assertTrue(alarme.getTriggerAtMs() >= antes + 60 * 60000L);
        assertEquals(Servico.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
        // The first run picks Alfa (ordem 0) and moves it to 2, while Beta keeps 1. The second run
        // picks Beta, which goes from 1 to 2.
        assertEquals("Alfa2 Beta1", ordens(app));

        rodar();

        assertArrayEquals("som de Beta".getBytes(), Files.readAllBytes(toque.toPath()));
        // The second run shows no new toast; the song name appears in the text of notification 0
        // instead.
        assertEquals(1, ShadowToast.shownToastCount());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Beta", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Alfa2 Beta2", ordens(app));
        DbAdapter db = new DbAdapter(app).open();
        Cursor atual = db.consultarApp();
        atual.moveToFirst();
        assertEquals("Beta", atual.getString(atual.getColumnIndex(DbAdapter.TABELA_APP_COLUNA_MUSICA_ATUAL)));
        db.close();

        rodar();
        String terceira = ordens(app);
        // With both songs at 2 either one may be picked, so both outcomes are accepted.
        assertTrue(terceira, terceira.equals("Alfa3 Beta2") || terceira.equals("Alfa2 Beta3"));
    }

    @Test
    public void musicaQueNaoAbreNaoViraToqueNemAviso() {
        // Alfa's file is gone, so the copy cannot happen. The run still moves Alfa's ordem and
        // re-arms the alarm.
        new File(pasta.getRoot(), "Alfa.mp3").delete();

        rodar();

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // It still moves back, so a missing song does not hold up the others.
        assertEquals("Alfa2 Beta1", ordens(app));
        assertEquals(Servico.class.getName(), MenuTest.servicoDoAlarme(app));
    }

    @Test
    public void desligadoNaoTrocaNada() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("troca_toque", false).commit();
        // The ringtone file is deleted first, so its absence after the run shows that nothing was
        // copied. The ordem values stay "Alfa0 Beta1" and no alarm is armed.
        toque.delete();

        rodar();

        assertTrue(!toque.exists());
        assertEquals("Alfa0 Beta1", ordens(app));
        assertNull(MenuTest.alarmes(app).getNextScheduledAlarm());
    }
}
