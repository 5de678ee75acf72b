package com.fenrarel.trocatoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Menu, the LAUNCHER activity: the settings screen and what each preference does. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceFragment abrirMenu() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        return (PreferenceFragment) menu.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void mostraAsPreferenciasEAMusicaAtual() throws Exception {
        DbAdapter db = new DbAdapter(app).open();
        db.MusicaInserir(new ArrayList<String>(Arrays.asList("Alfa#NCS#/m/alfa.mp3", "Beta#NCS#/m/beta.mp3")));
        db.inserirApp();
        db.MusicaAtualizar("1", "Alfa", 2);
        db.close();

        PreferenceFragment tela = abrirMenu();

        for (String chave : new String[] {"troca_toque", "intervalo", "musicas", "notificacoes", "avalie"}) {
            assertNotNull(chave, tela.findPreference(chave));
        }
        assertEquals(app.getString(R.string.menu_pref_3_summary_2_part_1) + " 'Alfa' "
                        + app.getString(R.string.menu_pref_3_summary_2_part_2) + " 2 "
                        + app.getString(R.string.menu_pref_3_summary_2_part_3),
                tela.findPreference("musicas").getSummary());
    }
}
