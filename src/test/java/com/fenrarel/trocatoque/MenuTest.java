/*
 * Drives the Menu activity under Robolectric and checks what each preference tap leaves behind:
 * the saved preference value, the latest toast, the next scheduled alarm, and any service started
 * or stopped. Each test first seeds state, either songs through DbAdapter or values in the default
 * shared preferences. It then opens the screen with abrirMenu and taps rows through clicar, which
 * idles the main looper so posted work has run before the assertions. The static helpers alarmes
 * and servicoDoAlarme read the shadow AlarmManager and are shared with ReceptoresTest and
 * ServicoTest.
 */
package com.fenrarel.trocatoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Menu, the LAUNCHER activity: the settings screen and what each preference does. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by abrirMenu, so clicar and any findPreference call need abrirMenu to have run
     * first; otherwise they hit a null field.
     */
    private PreferenceFragment tela;

    private void abrirMenu() {
        // setup() takes the activity through create, start and resume, so its fragment is
        // attached. The cast assumes a PreferenceFragment sits in android.R.id.content; if none
        // does, tela is null or the cast throws.
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        tela = (PreferenceFragment) menu.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the preference's row, as the settings list hands it on. */
    private void clicar(String chave) {
        PreferenceScreen raiz = tela.getPreferenceScreen();
        for (int i = 0; i < raiz.getPreferenceCount(); i++) {
            // Only top-level preferences are scanned, and each must have a key because getKey() is
            // dereferenced. A key that matches nothing clicks nothing and raises no error.
            if (raiz.getPreference(i).getKey().equals(chave)) {
                // Passes i as both the list position and the id, with no parent or row view, which
                // is all the screen needs to find and click the preference at that position.
                raiz.onItemClick(null, null, i, i);
            }
        }
        // Runs the work that the click posted to the main thread, such as toasts, dialogs and
        // service starts, so the caller can assert on it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes two song entries in the "name#NCS#path" form that DbAdapter.MusicaInserir takes. The
     * MusicaAtualizar arguments supply the 'Alfa' and 2 that the musicas summary is expected to
     * show.
     */
    private void salvarMusicas() throws Exception {
        DbAdapter db = new DbAdapter(app).open();
        db.MusicaInserir(new ArrayList<String>(Arrays.asList("Alfa#NCS#/m/alfa.mp3", "Beta#NCS#/m/beta.mp3")));
        db.inserirApp();
        db.MusicaAtualizar("1", "Alfa", 2);
        db.close();
    }

    /**
     * Static so the other test classes can read the same shadow of the application's AlarmManager.
     */
    static ShadowAlarmManager alarmes(Context contexto) {
        return shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE));
    }

    /** The class of the service that the next alarm starts. */
    static String servicoDoAlarme(Context contexto) {
        // Follows the next alarm's PendingIntent to the Intent it was built from and returns that
        // Intent's component class. With no alarm scheduled this throws a NullPointerException, so
        // tests that expect none assert null on getNextScheduledAlarm instead.
        return shadowOf(alarmes(contexto).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    private String toque() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void mostraAsPreferenciasEAMusicaAtual() throws Exception {
        salvarMusicas();
        abrirMenu();

        // All five top-level keys must exist, or clicar would silently do nothing for the missing
        // one.
        for (String chave : new String[] {"troca_toque", "intervalo", "musicas", "notificacoes", "avalie"}) {
            assertNotNull(chave, tela.findPreference(chave));
        }
        // The summary joins three string parts around the saved song name in quotes and the number
        // 2, each padded by single spaces.
        assertEquals(app.getString(R.string.menu_pref_3_summary_2_part_1) + " 'Alfa' "
                        + app.getString(R.string.menu_pref_3_summary_2_part_2) + " 2 "
                        + app.getString(R.string.menu_pref_3_summary_2_part_3),
                tela.findPreference("musicas").getSummary());
    }

    @Test
    public void trocaDeToqueSemMusicasVoltaADesligada() {
        abrirMenu();
        clicar("troca_toque");

        // The default is true, so only a stored false can pass: the tap was undone because no
        // songs were saved.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("troca_toque", true));
        assertEquals(app.getString(R.string.menu_pref_1_change_require), toque());
        assertNull(alarmes(app).getNextScheduledAlarm());
    }

    @Test
    public void trocaDeToqueLigaOAlarmeEDesligaOServico() throws Exception {
        salvarMusicas();
        abrirMenu();

        clicar("troca_toque");
        assertEquals(app.getString(R.string.menu_pref_1_change_enable), toque());
        assertEquals(Servico.class.getName(), servicoDoAlarme(app));

        clicar("troca_toque");
        assertEquals(app.getString(R.string.menu_pref_1_change_disable), toque());
        assertNull(alarmes(app).getNextScheduledAlarm());
        assertEquals(Servico.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void trocaDeToqueAposLigacaoIniciaOServicoJa() throws Exception {
        salvarMusicas();
        // With the "ligacao" interval, turning the switch on starts Servico directly instead of
        // scheduling an alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intervalo", "ligacao").commit();
        abrirMenu();

        clicar("troca_toque");
        assertEquals(Servico.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(alarmes(app).getNextScheduledAlarm());
    }

    @Test
    public void intervaloNovoRefazOAlarme() throws Exception {
        salvarMusicas();
        // From "ligacao" to "60": the alarm must follow the new interval, not the old one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("troca_toque", true).putString("intervalo", "ligacao").commit();
        abrirMenu();

        clicar("intervalo");
        AlertDialog lista = (AlertDialog) ShadowDialog.getLatestDialog();
        lista.getListView().performItemClick(null, 1, 1);
        // Lets the dialog's choice reach the preference listener, which shows the toast, stops the
        // service and re-arms the alarm.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.menu_pref_2_change), toque());
        assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app).getString("intervalo", ""));
        assertEquals(Servico.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Servico.class.getName(), servicoDoAlarme(app));
    }

    @Test
    public void notificacoesAvisamOValorSalvo() {
        abrirMenu();

        clicar("notificacoes");
        // The first tap shows the enable message and the second the disable message, so each toast
        // follows the value just saved.
        assertEquals(app.getString(R.string.menu_pref_4_change_enable), toque());
        clicar("notificacoes");
        assertEquals(app.getString(R.string.menu_pref_4_change_disable), toque());
    }

    @Test
    public void avalieAbreALojaOuSuaPagina() {
        abrirMenu();

        clicar("avalie");
        Intent loja = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, loja.getAction());
        // The first attempt targets the store app through a market: URI.
        assertEquals(Uri.parse("market://details?id=com.fenrarel.trocatoque"), loja.getData());

        // Where no app handles market:, the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent pagina = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenrarel.trocatoque"));
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new android.content.pm.ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pagina, navegador);
        clicar("avalie");
        // The earlier market: intent was already taken from the queue, so the next started
        // activity is the fallback web page.
        assertEquals(pagina.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
