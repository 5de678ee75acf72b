/*
 * Shows the device's music from the media store as a checkable list, lets the user narrow it by
 * album or artist, play a song on long press, and save the checked songs to the local database.
 * Each load runs a ListarMusicas task. It reads the saved paths from DbAdapter and queries the
 * media store off the main thread, building the list adapter and the album and artist menu
 * adapters. Then, in onPostExecute, it installs them together with the click, long-click and save
 * handlers. The menu starts a new task with a filter type and a value parsed back from the picked
 * menu entry, so every reload starts again from what the database holds.
 */
package com.fenrarel.trocatoque;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class Musicas extends AppCompatActivity{
    /**
     * Player of the current long-press preview; a new one is made on each long press, and the Stop
     * button of its dialog stops and releases it.
     */
    private static MediaPlayer mPlayer;
    private ProgressBar carregando;
    private ListView musicas;
    private TextView nenhuma;
    /**
     * Menu data for the album and artist dialogs; nothing assigns them until a ListarMusicas
     * finishes, and each later load replaces them in onPostExecute.
     */
    private ArrayAdapter<String> arrayAlbunsAdapter, arrayArtistaAdapter;
    /**
     * Set in onCreate and used by ListarMusicas to show the checked count and to enable and wire
     * the save button.
     */
    private static TextView musicasSelecionadas;
    private static Button salvar;
    private ListItemAdapter musicasAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicas);

        nenhuma = (TextView) findViewById(R.id.nenhuma);
        carregando = (ProgressBar) findViewById(R.id.carregando);
        musicas = (ListView) findViewById(R.id.musicas);
        musicasSelecionadas = (TextView) findViewById(R.id.musicasSelecionadas);
        salvar = (Button) findViewById(R.id.salvar);

        // On Honeycomb and later the load goes to the thread pool executor rather than the serial
        // default. The empty filter type and value make the task list every song.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            new ListarMusicas(this, musicas, nenhuma, carregando, musicasAdapter, "", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }else{
            new ListarMusicas(this, musicas, nenhuma, carregando, musicasAdapter, "", "").execute(new String[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.musicas_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = false;

        // Built for every menu item, but only the album and artist cases use it.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        switch (item.getItemId()) {
            // Reloads with no filter, so the checks come back from the database and unsaved
            // toggles are dropped.
            case R.id.todas:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    new ListarMusicas(this, musicas, nenhuma, carregando, musicasAdapter, "", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }else{
                    new ListarMusicas(this, musicas, nenhuma, carregando, musicasAdapter, "", "").execute(new String[0]);
                }
                retorno = true;
                break;
            case R.id.albuns:
                // Not cancelable, so the dialog closes only through Cancel or a pick; the 1 passed
                // below pre-marks the second entry.
                adb.setCancelable(false);
                adb.setNegativeButton(getResources().getString(R.string.musicas_menu_cancelar), null);
                adb.setTitle(getResources().getString(R.string.musicas_menu_albuns));
                adb.setSingleChoiceItems(arrayAlbunsAdapter, 1, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Strip the trailing " - artist (count)" part to keep only the album name
                        String album = arrayAlbunsAdapter.getItem(which);
                        // Reversing makes indexOf find the last " - ", and pos is its "-". The cut
                        // keeps everything before it, so a hyphen in the artist stays out. Example:
                        // "Abc - X (3)" has length 11, pos is 6, and substring(0, 3) gives "Abc".
                        // Every entry contains " - ", so pos is never 0.
                        album = new StringBuilder(album).reverse().toString();
                        int pos = album.indexOf(" - ") + 1;
                        album = new StringBuilder(album).reverse().toString();
                        album = album.substring(0, (album.length()-pos-2));
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                            // The task compares only the album title, so same-titled albums by
                            // different artists are all listed together.
                            new ListarMusicas(Musicas.this, musicas, nenhuma, carregando, musicasAdapter, "Album", album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }else{
                            new ListarMusicas(Musicas.this, musicas, nenhuma, carregando, musicasAdapter, "Album", album).execute(new String[0]);
                        }
                        dialog.dismiss();
                    }
                });
                adb.show();
                retorno = true;
                break;
            case R.id.artistas:
                adb.setCancelable(false);
                adb.setNegativeButton(getResources().getString(R.string.musicas_menu_cancelar), null);
                adb.setTitle(getResources().getString(R.string.musicas_menu_artistas));
                adb.setSingleChoiceItems(arrayArtistaAdapter, 1, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Strip the trailing " (count)" part to keep only the artist name
                        String artista = arrayArtistaAdapter.getItem(which);
                        // Reversing makes indexOf find the last "(", and pos is the number of
                        // characters after it. Example: "Xy (12)" has length 7, pos is 3, and
                        // substring(0, 2) gives "Xy", dropping the space too.
                        artista = new StringBuilder(artista).reverse().toString();
                        int pos = artista.indexOf("(");
                        artista = new StringBuilder(artista).reverse().toString();
                        artista = artista.substring(0, (artista.length()-pos-2));
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                            // Filter type "Artista" keeps only songs whose artist column equals
                            // this value exactly.
                            new ListarMusicas(Musicas.this, musicas, nenhuma, carregando, musicasAdapter, "Artista", artista).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }else{
                            new ListarMusicas(Musicas.this, musicas, nenhuma, carregando, musicasAdapter, "Artista", artista).execute(new String[0]);
                        }
                        dialog.dismiss();
                    }
                });
                adb.show();
                retorno = true;
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Loads one view of the list. Its marcados list is the selection that this run's save handler
     * writes, and the musicasAdapter it builds replaces the one passed in.
     */
    public class ListarMusicas extends AsyncTask<String, String, String>{
        private Cursor cursorMusicas, cursorMusicasSelecionadas;
        private Context context;
        private ListView musicas;
        private ProgressBar carregando;
        private TextView nenhuma;
        private ListItem musica;
        private ListItemAdapter musicasAdapter;
        /**
         * filtro is "", "Album" or "Artista"; any other value also lists every song, because the
         * condition then reduces to true.
         */
        private String filtro, filtro_valor;
        /**
         * Count of every music row on the device, set by the second query whatever the filter;
         * onPostExecute treats 0 as no music.
         */
        private int musicas_cont = 0;
        private ArrayList<ListItem> musicasList = new  ArrayList<ListItem>();
        private DbAdapter db;
        /**
         * Saved file paths; starts empty, so no row is checked when the database has none or
         * cannot be read.
         */
        private String[] caminhos = new String[0];
        private boolean musicaCheckbox = false;
        private ArrayAdapter<String> albuns, artistas;

        /**
         * Entries are "title#NCS#path", the same string the item click builds from the row's
         * views, so remove finds them by equals.
         */
        ArrayList<String> marcados = new ArrayList<String>();

        ListarMusicas(Context context, ListView lista, TextView nenhuma, ProgressBar carregando, ListItemAdapter musicasAdapter, String filtro, String filtro_valor){
            this.context = context;
            this.musicas = lista;
            this.nenhuma = nenhuma;
            this.carregando = carregando;
            this.musicasAdapter = musicasAdapter;
            this.filtro = filtro;
            this.filtro_valor = filtro_valor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.nenhuma.setVisibility(View.INVISIBLE);
            this.carregando.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The database is opened only to read the saved paths and is closed before the media
            // store work; the save handler opens this same adapter again.
            db = new DbAdapter(context);

            db.open();
            try{
                cursorMusicasSelecionadas = db.MusicaConsultar();
                if (cursorMusicasSelecionadas != null){
                    if(cursorMusicasSelecionadas.getCount() > 0){
                        caminhos = new String[cursorMusicasSelecionadas.getCount()];
                        for(int i = 0; i < cursorMusicasSelecionadas.getCount(); i++){
                            cursorMusicasSelecionadas.moveToPosition(i);
                            // Each saved row contributes its "caminho" column, in cursor order.
                            caminhos[i] = cursorMusicasSelecionadas.getString(cursorMusicasSelecionadas.getColumnIndex("caminho"));
                        }
                    }
                    cursorMusicasSelecionadas.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            db.close();

            try{
                // IS_MUSIC=1 leaves out other audio, such as the ringtone file Servico inserts
                // with IS_MUSIC false. Sorting on the lowercase title makes the order ignore case.
                cursorMusicas = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST},
                        MediaStore.Audio.Media.IS_MUSIC + "=1",  // where
                        null,     // selectionParams
                        "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC"
                );
                if (cursorMusicas != null){
                    if(cursorMusicas.getCount() > 0){
                        cursorMusicas.moveToFirst();
                        do{
                            // Passes when there is no filter, or the album matches for "Album", or
                            // the artist matches for "Artista".
                            if ((filtro.equals(""))
                                    || (filtro.equals("Album")
                                        ? cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.ALBUM)).equals(filtro_valor)
                                        : (!filtro.equals("Artista") || cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals(filtro_valor)))
                                    )
                            {
                                // Arrays.asList wraps caminhos, so each row scans every saved
                                // path.
                                if (Arrays.asList(caminhos).contains(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA)))){
                                    musicaCheckbox = true;
                                    String dados = cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.TITLE)) + "#NCS#" + cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA));
                                    marcados.add(dados);
                                }else{
                                    musicaCheckbox = false;
                                }

                                // The row keeps the path, title and artist plus its checked state.
                                musica = new ListItem(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA)), cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.TITLE)), cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Artists.ARTIST)), musicaCheckbox);
                                musicasList.add(musica);
                            }else if (Arrays.asList(caminhos).contains(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA)))){
                                // A saved song outside the filter stays checked, so save keeps it.
                                marcados.add(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.TITLE)) + "#NCS#" + cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA)));
                            }
                        }while(cursorMusicas.moveToNext());
                    }
                }
                cursorMusicas.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            // The adapter is created after the list is complete, so it holds exactly the rows that
            // passed the filter.
            musicasAdapter = new ListItemAdapter(context, R.layout.list_item, musicasList);

            try{
                // Second pass with the same selection and order. It reapplies saved checks through
                // the adapter by the position of each row that passes the filter.
                cursorMusicas = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST},
                        MediaStore.Audio.Media.IS_MUSIC + "=1",  // where
                        null,     // selectionParams
                        "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC"
                );
                if (cursorMusicas != null){
                    if(cursorMusicas.getCount() > 0){
                        // musicas_cont counts every music row, including the rows that fail the
                        // filter.
                        musicas_cont = cursorMusicas.getCount();
                        // linha counts only rows that pass the filter, so it is the row's index in
                        // musicasList as long as both queries return the same rows in the same
                        // order.
                        int linha = 0;
                        for(int i = 0; i < cursorMusicas.getCount(); i++){
                            cursorMusicas.moveToPosition(i);

                            if(filtro.equals("") || (filtro.equals("Album") ? cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.ALBUM)).equals(filtro_valor) : (!filtro.equals("Artista") || cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals(filtro_valor)))){
                                if(Arrays.asList(caminhos).contains(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Media.DATA)))){
                                    musicasAdapter.checkar(true, linha);
                                }else{
                                    musicasAdapter.checkar(false, linha);
                                }
                                linha++;
                            }
                        }
                    }
                }
                cursorMusicas.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            try{
                // Rebuilt on every run and handed to the menus in onPostExecute, so they reflect the
                // last completed load and are never changed off the main thread.
                albuns = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1);
                cursorMusicas = context.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                        null,  // where
                        null,     // selectionParams
                        MediaStore.Audio.Albums.ALBUM + " ASC"
                );
                if (cursorMusicas != null){
                    if(cursorMusicas.getCount() > 0){
                        cursorMusicas.moveToFirst();
                        do{
                            // The format "album - artist (count)" is what the album dialog parses
                            // back, cutting at the last " - ".
                            albuns.add(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ALBUM)) + " - " + cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.ARTIST)) + " (" + cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)) + ")");
                        }while(cursorMusicas.moveToNext());
                    }
                }
                cursorMusicas.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            try{
                artistas = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1);
                cursorMusicas = context.getContentResolver().query(
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                        null,  // where
                        null,     // selectionParams
                        MediaStore.Audio.Artists.ARTIST + " ASC"
                );
                if (cursorMusicas != null){
                    if(cursorMusicas.getCount() > 0){
                        cursorMusicas.moveToFirst();
                        do{
                            // The format "artist (count)" is what the artist dialog parses back,
                            // cutting at the last "(".
                            artistas.add(cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Artists.ARTIST)) + " (" + cursorMusicas.getString(cursorMusicas.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)) + ")");
                        }while(cursorMusicas.moveToNext());
                    }
                }
                cursorMusicas.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            // The result is not used; everything is passed through fields.
            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {
            this.carregando.setVisibility(View.INVISIBLE);
            arrayAlbunsAdapter = albuns;
            arrayArtistaAdapter = artistas;
            // The number shown is the saved songs found on the phone, listed or outside the filter.
            musicasSelecionadas.setText(getResources().getString(R.string.musicas_selecionadas) + " " + marcados.size());

            // Only a device with no music at all shows the empty message; a filter that matches
            // nothing leaves an empty list with save still enabled.
            if(musicas_cont == 0){
                this.nenhuma.setVisibility(View.VISIBLE);
                Musicas.salvar.setEnabled(false);
            }else{
                this.nenhuma.setVisibility(View.INVISIBLE);
                Musicas.salvar.setEnabled(true);
                this.musicas.setAdapter(musicasAdapter);

                // Each run replaces the listeners, so clicks and save always act on the newest
                // task's marcados.
                musicas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView caminho = (TextView) view.findViewById(R.id.caminho);
                        TextView musica = (TextView) view.findViewById(R.id.musica);
                        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

                        // Built from the row's views in the same format as marcados entries, so
                        // unchecking removes the matching entry.
                        String dados = musica.getText().toString() + "#NCS#" + caminho.getText().toString();

                        // Updates both the adapter's state at this position and the visible
                        // checkbox, then the count below.
                        if(!checkbox.isChecked()){
                            musicasAdapter.checkar(true, position);
                            checkbox.setChecked(true);
                            marcados.add(dados);
                        }else if(checkbox.isChecked()){
                            musicasAdapter.checkar(false, position);
                            checkbox.setChecked(false);
                            marcados.remove(dados);
                        }
                        musicasSelecionadas.setText(getResources().getString(R.string.musicas_selecionadas) + " " + marcados.size());
                    }
                });

                // Returning true consumes the long press, so the item click does not also toggle
                // the row.
                musicas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                        TextView caminho = (TextView) view.findViewById(R.id.caminho);
                        TextView musica = (TextView) view.findViewById(R.id.musica);
                        TextView artista = (TextView) view.findViewById(R.id.artista);

                        try{
                            // A new player for each long press, reading the file straight from the
                            // path shown in the row. A failure is only printed, and the dialog
                            // still opens. Stop releases it.
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(caminho.getText().toString());
                            mPlayer.prepare();
                            mPlayer.start();
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        // The dialog uses the Holo Light dialog theme through a
                        // ContextThemeWrapper, and its message is the title and artist on two
                        // lines.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(getResources().getString(R.string.musicas_tocando));
                        builder.setMessage(musica.getText().toString() + "\n" + artista.getText().toString());
                        builder.setCancelable(false);
                        builder.setNegativeButton(getResources().getString(R.string.musicas_parar), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // A player that could not be prepared cannot be stopped.
                                if(mPlayer.isPlaying()) mPlayer.stop();
                                mPlayer.release();
                            }
                        }).show();

                        return true;
                    }
                });

                // MusicaRemover runs before MusicaInserir, and marcados includes saved songs
                // hidden by the filter, so they are kept. A false insert is turned into an
                // exception, so both kinds of failure show the same error toast; on success the
                // activity closes.
                Musicas.salvar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try{
                            db.open();
                            db.MusicaRemover();
                            if(!db.MusicaInserir(marcados)){
                                throw new RuntimeException(getResources().getString(R.string.musicas_salvar_erro2));
                            }
                            db.close();

                            Toast.makeText(context, getResources().getString(R.string.musicas_salvar_sucesso), Toast.LENGTH_LONG).show();
                            finish();
                        }catch(Exception e){
                            e.printStackTrace();

                            Toast.makeText(context, getResources().getString(R.string.musicas_salvar_erro), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }
}
