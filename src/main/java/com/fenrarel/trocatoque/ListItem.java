/*
 * Plain data for one song-list row: a hidden path, the song and artist text, and an initial
 * checked flag, all set by the constructor.
 */
package com.fenrarel.trocatoque;

public class ListItem {

    public String campo_escondido;
    public String campo_musica;
    public String campo_artista;
    public boolean checkbox;

    public ListItem(String campo_escondido, String campo_musica, String campo_artista,boolean checkbox) {
        this.campo_escondido = campo_escondido;
        this.campo_musica = campo_musica;
        this.campo_artista = campo_artista;
        this.checkbox = checkbox;
    }
}
