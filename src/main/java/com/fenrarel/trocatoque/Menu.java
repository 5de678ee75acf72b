/*
 * Hosts a preference screen that turns ringtone switching on and off, sets its interval, opens the
 * song list, reports the notification setting and links to the store page. On creation the
 * fragment reads the database to put the current song and the number of chosen songs in the songs
 * summary. Changes to the switch and to the interval go through Servico(tipo), which reads the
 * stored preferences and then starts the Servico service directly for per-call mode, schedules it
 * through AlarmManager, or cancels both. Start and stop build the PendingIntent from the same
 * request code and intent, so a cancel matches the alarm that was set.
 */
package com.fenrarel.trocatoque;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class Menu extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);        
        
		// The fragment is placed in android.R.id.content, the activity's root content container.
		this.getFragmentManager()
		.beginTransaction()
		.replace(android.R.id.content, new MyPreferenceFragment())
		.commit();
	}


	public static class MyPreferenceFragment extends PreferenceFragment
	{
		@Override
	    public void onCreate(final Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences);
	        
	        Preference pref_troca_toque = findPreference("troca_toque");
	        Preference pref_intervalo = findPreference("intervalo");
	        Preference pref_musicas = findPreference("musicas");
	        Preference pref_notificacoes = findPreference("notificacoes");
	        Preference pref_avalie = findPreference("avalie");
	        
			/*Carregando a quntidade de musicas selecionadas*/
	        DbAdapter db;
			// Cursor work sits in an inner try so a failure there still reaches db.close(); a
			// failure to open is only printed and the summary keeps its default.
			try {
				db = new DbAdapter(getActivity());
			    db.open();
			    try {
					Cursor cursorMusicas = db.MusicaConsultar();
					Cursor cursorMusicaAtual = db.consultarApp();
					// The first row of consultarApp supplies the current song name used below.
					cursorMusicaAtual.moveToFirst();
					// The summary changes only with at least one song and a non-empty current
					// song, e.g. current song X with 3 songs gives part_1 'X' part_2 3 part_3.
					if (cursorMusicas != null && cursorMusicas.getCount() > 0 && (!cursorMusicaAtual.getString(cursorMusicaAtual.getColumnIndex(DbAdapter.TABELA_APP_COLUNA_MUSICA_ATUAL)).equals(""))) {
						int count=cursorMusicas.getCount();
						String musica_atual=cursorMusicaAtual.getString(cursorMusicaAtual.getColumnIndex(DbAdapter.TABELA_APP_COLUNA_MUSICA_ATUAL));

						pref_musicas.setSummary(
							getResources().getString(R.string.menu_pref_3_summary_2_part_1)+" '"
							+musica_atual+"' "
							+getResources().getString(R.string.menu_pref_3_summary_2_part_2)+" "+count+" "
							+getResources().getString(R.string.menu_pref_3_summary_2_part_3)
						);
					}
					cursorMusicas.close();
					cursorMusicaAtual.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				db.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
	        /*Menu 1 - ativar troca de toque*/
	        pref_troca_toque.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            // A non-empty song table hands the change to Servico, which starts or stops from
	            // the stored troca_toque value; with no songs the switch is forced off and the
	            // user is told songs are required.
	            public boolean onPreferenceClick(Preference preference) {
	    			try {
			            DbAdapter db;
			            db = new DbAdapter(getActivity());
			            db.open();			
			            Cursor cursorMusicas = db.MusicaConsultar();			            
			            if (cursorMusicas != null && cursorMusicas.getCount() > 0) {
	    	            	Servico("troca_toque");
			            }else{
			            	// Both the stored value and the checkbox are reset so they stay in
			            	// step.
			            	SharedPreferences.Editor edit = preference.getEditor();
		    				edit.putBoolean("troca_toque", false);
		    				edit.commit();
		    				CheckBoxPreference pref = (CheckBoxPreference) findPreference("troca_toque");
		    				pref.setChecked(false);

		    	    		Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_1_change_require), Toast.LENGTH_LONG).show();
		    	            	
			            }
			            cursorMusicas.close();
			            db.close();
	    			}catch(Exception e){
	    				e.printStackTrace();
	    				// Any database failure leaves the stored switch as it was and reports the
	    				// click as not handled.
	    				return false;
	    			}	
    	            return true;
	            }

	        });
	        
	        /*Menu 2 - intervalo de troca*/
	        pref_intervalo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue){
	    	            	// Runs before the preference stores newValue, so it is saved here for Servico to read.
	    	            	preference.getEditor().putString("intervalo", newValue.toString()).commit();
	    	            	Servico("intervalo");
	    	            return true;
	            }

	        });
	
	        /*Menu 3 - musicas*/
	        pref_musicas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	             public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(getActivity(), Musicas.class);
						startActivity(i);
	 				    return true;
	             }

	        });
	
	        /*Menu 4 - notificacoes*/
	        pref_notificacoes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	    	            boolean notificacoes = PreferenceManager
	    							.getDefaultSharedPreferences(getActivity())
	    								.getBoolean("notificacoes", false);
	    	            if(notificacoes){
	    	            	Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_4_change_enable), Toast.LENGTH_LONG).show();
	    	            }else{
	    	            	Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_4_change_disable), Toast.LENGTH_LONG).show();
	    	            }    				    
	    				return true;
	                
	            }
	
	        });
	
	        /*Menu 5 - avalie o aplicativo*/
	        pref_avalie.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	String appPackageName = getActivity().getPackageName();
	            	try {
	            	    // The market scheme opens the store app; if no app handles it,
	            	    // ActivityNotFoundException falls back to the web page.
	            	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	            	} catch (ActivityNotFoundException anfe) {
	            	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	            	}
    				return true;
	            }

	        });
	    }


		/*Iniciando o service*/
		void Servico(String tipo) {
			// tipo names the setting that changed: troca_toque starts or stops by its stored
			// value, intervalo restarts only while switching is on, and any other value does
			// nothing.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
			boolean troca_toque = sharedPrefs.getBoolean("troca_toque", false);
			String intervalo = sharedPrefs.getString("intervalo", "1440");
			
			/*verificando qual foi o servico selecionado*/
			if(tipo.equals("troca_toque")){
		
				/*verifica se a troca de toques esta ativa*/
				if (troca_toque) {
					Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_1_change_enable), Toast.LENGTH_LONG).show();
					ServicoStart(intervalo);
				/* se nao apenas cancela o servico */
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_1_change_disable), Toast.LENGTH_LONG).show();
					ServicoStop();
				}
			}
				
			
			if(tipo.equals("intervalo")){
    	        Toast.makeText(getActivity(), getResources().getString(R.string.menu_pref_2_change), Toast.LENGTH_LONG).show();
				if (troca_toque) {
					// The running service and its alarm are cleared before starting again with the
					// new interval.
					ServicoStop();
					/*carregando o timer novamente*/
					ServicoStart(intervalo);
				}
			}
		}
 
	    
		/**
		 * The value ligacao means per-call mode: the service starts once now and IncomingCall
		 * starts it again after each call that rang; any other value is read as minutes.
		 */
		void ServicoStart(String intervalo){
			if (intervalo.equals("ligacao")) {
				Intent serviceIntent = new Intent(getActivity(), Servico.class);
				getActivity().startService(serviceIntent);
			}
			else {

				Intent intent = new Intent(getActivity(),
						Servico.class);
				
				// Request code 171717 with an intent for Servico must match ServicoStop's so its
				// cancel finds this alarm.
				PendingIntent alarmIntent = PendingIntent.getService(
						getActivity(), 171717, intent, 0);

				AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(
						Context.ALARM_SERVICE);
				
				/*setExact para as versoes mais recentes*/
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					
					// A one-shot alarm at elapsed time 0 is already due, so it fires at once; the
					// interval is not used on this path.
					alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, alarmIntent);

				} else {
					
					// Older versions repeat from now every intervalo minutes, e.g. 1440 gives 1440
					// * 60000 = 86,400,000 ms, one day; a non-numeric value throws
					// NumberFormatException.
					alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis(), (Integer.parseInt(intervalo)) * 60000,
							alarmIntent);
					
				}
				
			}
	    }
	    /**
	     * Cancels the alarm through a matching PendingIntent and stops a running Servico; neither
	     * call needs anything to have been started.
	     */
	    void ServicoStop(){
			Intent intent = new Intent(getActivity(), Servico.class);
			PendingIntent pintent = PendingIntent.getService(getActivity(), 171717, intent, 0);

			AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
					Context.ALARM_SERVICE);
			alarm.cancel(pintent);

			getActivity().stopService(new Intent(getActivity(),
					Servico.class));	    	
	    }
	}	
	
	
}
