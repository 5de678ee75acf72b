/*
 * Binds ListItem rows to a list layout, showing song, artist and a hidden path field, with a
 * checkbox the user cannot click whose state comes from a parallel boolean array set through
 * checkar. Row views are reused through a ViewHolder kept in the view's tag. Tapping a row's play
 * icon opens a modal dialog and plays the file at that row's path with a new MediaPlayer, which
 * the dialog's stop button stops and releases.
 */
package com.fenrarel.trocatoque;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListItemAdapter extends ArrayAdapter<ListItem> {

    private ArrayList<ListItem> items;
    boolean[] itemChecked;
    private Context context;

    public ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        // Sized once from the list given here, so checkar and getView accept only positions below
        // the list's size at construction.
        itemChecked = new boolean[items.size()];
    }
  
    /**
     * Records a row's checked state without notifying the adapter; it shows the next time that
     * row's view is bound.
     */
    public void checkar(boolean check, int position){
    	itemChecked[position] = check;
    }
    
    private class ViewHolder {
        TextView musica;
        TextView artista;
        TextView caminho;
        CheckBox checkbox;
        ImageView play;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View v = convertView;  
        final ViewHolder holder;
        // A view is inflated only when none is offered for reuse; otherwise its holder is taken
        // back from the tag set below.
        if (v == null) {
    	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    v = vi.inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.caminho = (TextView) v.findViewById(R.id.caminho);
            holder.musica = (TextView) v.findViewById(R.id.musica);
            holder.artista = (TextView) v.findViewById(R.id.artista);
            holder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            holder.play = (ImageView) v.findViewById(R.id.play);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
    	final ListItem item = items.get(position);
        if (item != null) {
            holder.caminho.setText(item.campo_escondido);
            holder.musica.setText(item.campo_musica);
            holder.artista.setText(item.campo_artista);
            holder.checkbox.setChecked(item.checkbox);
            // Disabling clicks keeps the user from toggling the box directly, so its state follows
            // itemChecked.
            holder.checkbox.setClickable(false);
        }
        
        // itemChecked overrides item.checkbox set above. Recycled views must be reset for every
        // position.
        if(itemChecked[position])
            holder.checkbox.setChecked(true);
        else
            holder.checkbox.setChecked(false);
                
        // The listener is set again on every bind, so a recycled view plays its current row; it
        // reads the holder's text at click time.
        holder.play.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				// A fresh player is made per tap, and only the dialog's stop button releases it.
				final MediaPlayer mPlayer = new MediaPlayer();
				final AlertDialog.Builder build = new AlertDialog.Builder(
			            new ContextThemeWrapper(context,
			                   android.R.style.Theme_Holo_Light_Dialog));
				String stopText = context.getResources().getString(R.string.musicas_parar);
				String titleText = context.getResources().getString(R.string.musicas_tocando);
				build.setTitle(titleText);
				build.setMessage(holder.musica.getText().toString()+"\n"+holder.artista.getText().toString());
				build.setCancelable(false);
				build.setNegativeButton (stopText,
			              new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                    // A player that could not be prepared cannot be stopped.
			                    if(mPlayer.isPlaying()) mPlayer.stop();
			                    mPlayer.release();
			                  }
			            }).show();
				// The dialog is already showing when playback starts; if setDataSource or prepare
				// throws, the error is only printed and the dialog stays open with nothing playing
				// until stop releases the player.
				try {  
					mPlayer.setDataSource(holder.caminho.getText().toString()); 
		            mPlayer.prepare();  
		            mPlayer.start();
		          } catch (Exception e) {  
		            e.printStackTrace();  
		          }  
			}
        });
        
        
        
        return v;
    }	
    
 
}
