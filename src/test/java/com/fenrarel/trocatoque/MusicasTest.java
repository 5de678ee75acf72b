/*
 * Exercises the Musicas activity against a MediaProvider registered under the "media" authority
 * and filled with real small files, so MediaPlayer previews and saving work end to end. musica
 * adds one song to the media store, and tresMusicas adds three and saves one of them to the app
 * database. abrir then builds the activity, waits in esperarLista for the background listing to
 * finish and lays out the ListView so its rows exist as child views. Tests read rows through
 * titulos, tap them with tocar, switch filters through the options menu with escolher, and check
 * what was saved through ServicoTest.ordens. Every MediaPlayer created is recorded in tocadores
 * through a static create listener, which limpar clears after each test.
 */
package com.fenrarel.trocatoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaProvider;

/** Musicas: the phone's songs listed, filtered, previewed and saved. */
@RunWith(RobolectricTestRunner.class)
public class MusicasTest {
    /**
     * Gives each test a fresh directory, so titles can repeat across tests. Within one test,
     * newFile throws if a name is used twice, so musica cannot be called twice with the same
     * title.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private Musicas tela;
    private ListView lista;
    /**
     * Shadows of every MediaPlayer the activity creates, in creation order.
     */
    private final List<ShadowMediaPlayer> tocadores = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void registrarMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The create listener is static in ShadowMediaPlayer, so it outlives the test unless
        // limpar resets it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a phone, a call in a state that does not allow it fails.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            tocadores.add(shadow);
        });
    }

    @After
    public void limpar() {
        // Without this reset, later tests would keep adding players to this test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** Adds a song to the media store as the phone's scanner would, with a small real file. */
    private String musica(String titulo, String artista, String album) throws Exception {
        File arquivo = pasta.newFile(titulo + ".mp3");
        // Writes the title's bytes so the file exists and is not empty.
        Files.write(arquivo.toPath(), titulo.getBytes());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, arquivo.getPath());
        v.put(MediaStore.Audio.Media.TITLE, titulo);
        v.put(MediaStore.Audio.Media.ARTIST, artista);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        // MediaProvider's albums and artists views count only rows with is_music = 1, so without
        // this flag the song would not appear under any album or artist filter.
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // Registers a duration of 1000 ms and no preparation delay for this path, so a shadow
        // player given this file can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(arquivo.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return arquivo.getPath();
    }

    /** alfa (X, Bob), Beta (Y, Ana, saved) and Gama (Y, Ana). Returns Beta's path. */
    private String tresMusicas() throws Exception {
        // The expected lists show lowercase "alfa" before "Beta", so their order is not a plain
        // case-sensitive title sort.
        musica("alfa", "Bob", "X");
        String beta = musica("Beta", "Ana", "Y");
        musica("Gama", "Ana", "Y");
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // Only Beta is saved, which is why it alone starts checked.
        db.MusicaInserir(new ArrayList<String>(Arrays.asList("Beta#NCS#" + beta)));
        db.close();
        return beta;
    }

    private void abrir() throws Exception {
        tela = Robolectric.buildActivity(Musicas.class).setup().get();
        lista = tela.findViewById(R.id.musicas);
        esperarLista();
    }

    /** ListarMusicas runs on a background thread; onPostExecute then comes through the main looper. */
    private void esperarLista() throws Exception {
        View carregando = tela.findViewById(R.id.carregando);
        // Polls at most 500 times, 10 ms apart, or about 5 s. Each round idles the main looper so
        // that onPostExecute, posted from the background thread, can run and hide carregando.
        for (int i = 0; i < 500 && carregando.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the timeout ran out, and also if the loading view ended GONE rather than
        // INVISIBLE.
        assertEquals(View.INVISIBLE, carregando.getVisibility());
        // A ListView creates child views only after layout. The 480 by 1600 size is tall enough
        // for every row in these tests, and without it getChildAt returns null.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 1600);
    }

    private View linha(int posicao) {
        // Turns an adapter position into a child index, so it works only for rows that are laid
        // out.
        return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
    }

    private String titulos() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            // Each row becomes "[x]" or "[ ]" followed by its title, for example "[ ]alfa [x]Beta
            // [ ]Gama".
            s.append(((CheckBox) v.findViewById(R.id.checkbox)).isChecked() ? "[x]" : "[ ]")
                    .append(((TextView) v.findViewById(R.id.musica)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    private void tocar(int posicao) {
        // Clicks with the row's real view and adapter id, as a tap on that row would.
        lista.performItemClick(linha(posicao), posicao, lista.getItemIdAtPosition(posicao));
    }

    private String contador() {
        return ((TextView) tela.findViewById(R.id.musicasSelecionadas)).getText().toString();
    }

    /**
     * Opens the filter dialog from the options menu, picks the item at that index, then waits for
     * the list to be rebuilt.
     */
    private void escolher(int menu, int item) throws Exception {
        shadowOf(tela).clickMenuItem(menu);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getListView().performItemClick(null, item, item);
        esperarLista();
    }

    @Test
    public void listaAsMusicasComAsSalvasMarcadasEUmToqueAlterna() throws Exception {
        tresMusicas();
        abrir();

        String selecionadas = tela.getString(R.string.musicas_selecionadas);
        assertEquals("[ ]alfa [x]Beta [ ]Gama", titulos());
        assertEquals(selecionadas + " 1", contador());

        // Tapping Beta at position 1 unchecks it and the counter drops from 1 to 0. Tapping Gama
        // at position 2 checks it and the counter goes back to 1.
        tocar(1);
        assertEquals("[ ]alfa [ ]Beta [ ]Gama", titulos());
        assertEquals(selecionadas + " 0", contador());
        tocar(2);
        assertEquals("[ ]alfa [ ]Beta [x]Gama", titulos());
        assertEquals(selecionadas + " 1", contador());
    }

    @Test
    public void filtraPorAlbumEPorArtistaComAsSalvasMarcadas() throws Exception {
        tresMusicas();
        abrir();

        // Album index 1 leaves Beta and Gama (album Y), artist index 1 leaves alfa (Bob), and
        // artist index 0 leaves Beta and Gama (Ana). Beta stays checked under every filter.
        escolher(R.id.albuns, 1);
        assertEquals("[x]Beta [ ]Gama", titulos());
        escolher(R.id.artistas, 1);
        assertEquals("[ ]alfa", titulos());
        escolher(R.id.artistas, 0);
        assertEquals("[x]Beta [ ]Gama", titulos());

        // The todas item rebuilds the full list, which needs the same wait as a filter.
        shadowOf(tela).clickMenuItem(R.id.todas);
        esperarLista();
        assertEquals("[ ]alfa [x]Beta [ ]Gama", titulos());
    }

    @Test
    public void umToqueLongoOuNaImagemTocaAMusicaAteParar() throws Exception {
        String beta = tresMusicas();
        abrir();

        // A long click on row 1 and a tap on its play image each create a player, hence two
        // players, both on Beta's file and both playing.
        lista.getOnItemLongClickListener().onItemLongClick(lista, linha(1), 1, 1);
        linha(1).findViewById(R.id.play).performClick();

        assertEquals(2, tocadores.size());
        for (ShadowMediaPlayer tocador : tocadores) {
            assertEquals(DataSource.toDataSource(beta), tocador.getDataSource());
            assertTrue(tocador.isReallyPlaying());
        }
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tela.getString(R.string.musicas_tocando), shadowOf(dialogo).getTitle().toString());
        // The message is the title and the artist separated by a newline.
        assertEquals("Beta\nAna", shadowOf(dialogo).getMessage().toString());

        // Presses the negative button of every dialog shown, one per preview, so that both players
        // stop.
        for (Object d : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowMediaPlayer tocador : tocadores) {
            assertFalse(tocador.isReallyPlaying());
        }
    }

    @Test
    public void pararUmaMusicaQueNaoAbreNaoQuebra() throws Exception {
        String beta = tresMusicas();
        // setDataSource now throws for Beta's file. Because the create listener set ASSERT, any
        // later call that the player's state forbids, including while stopping, would fail this
        // test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(beta), new IOException("ilegivel"));
        abrir();

        lista.getOnItemLongClickListener().onItemLongClick(lista, linha(1), 1, 1);
        linha(1).findViewById(R.id.play).performClick();
        for (Object d : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Both players were still created even though neither could open the file.
        assertEquals(2, tocadores.size());
    }

    @Test
    public void salvarComFiltroDeAlbumGuardaTambemAsSalvasForaDele() throws Exception {
        tresMusicas();
        musica("Delta", "Jay-Z", "W");
        abrir();

        escolher(R.id.albuns, 0);
        assertEquals("[ ]Delta", titulos());
        tocar(0);
        tela.findViewById(R.id.salvar).performClick();

        // Beta stays saved with 0 even though the album filter hid it, and Delta is added with 1.
        assertEquals("Beta0 Delta1", ServicoTest.ordens(tela));
    }

    @Test
    public void salvaAsMarcadasEFecha() throws Exception {
        String beta = tresMusicas();
        abrir();

        // Taps alfa and Gama and leaves Beta checked. The save keeps Beta at 0 and adds both new
        // songs with 1, in list order.
        tocar(0);
        tocar(2);
        tela.findViewById(R.id.salvar).performClick();

        assertEquals(tela.getString(R.string.musicas_salvar_sucesso), ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
        assertEquals("Beta0 alfa1 Gama1", ServicoTest.ordens(tela));
    }

    @Test
    public void semMusicasMostraNenhumaESalvarDesativado() throws Exception {
        // With an empty media store the list still finishes loading, so esperarLista passes before
        // these checks.
        abrir();

        assertEquals(View.VISIBLE, tela.findViewById(R.id.nenhuma).getVisibility());
        assertFalse(tela.findViewById(R.id.salvar).isEnabled());
    }
}
