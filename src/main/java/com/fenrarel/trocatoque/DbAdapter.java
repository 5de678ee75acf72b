/*
 * Keeps the app's SQLite store of two tables: musicas, holding the chosen ringtone files with a
 * name, a path and an ordem value, and app, a settings row holding the current song's name.
 * Callers build it with a Context, call open() before any query or write, and call close() when
 * done. Every method uses the one writable connection mDb that open() gets through the nested
 * helper. The helper creates both tables on first use and drops and recreates them whenever
 * DATABASE_VERSION changes, so raising the version erases all stored songs and the app row.
 */
package com.fenrarel.trocatoque;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class DbAdapter{
	
    private static final String TAG = "DbAdapter";
 
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
 
    private static final String DB_NAME = "TrocaToque";
    private static final int DATABASE_VERSION = 6;
    
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
        /* OTHERS */
        @Override
        public void onOpen(SQLiteDatabase db) {
        	super.onOpen(db);
        	if (! db.isReadOnly()) {
        		db.execSQL("PRAGMA foreign_keys=ON;");
        	}
        }
        
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }
 
        /* CREATE */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	/* TABELA_MUSICAS */
        	db.execSQL("DROP TABLE IF EXISTS " + TABELA_MUSICAS + ";");
        	// The DROP before it lets this method run even when the tables already exist.
        	db.execSQL(TABELA_MUSICAS_CREATE);
        	
        	/* TABELA_APP */
        	db.execSQL("DROP TABLE IF EXISTS " + TABELA_APP + ";");
        	db.execSQL(TABELA_APP_CREATE);
        	
            Log.i(TAG, "DBs criados com sucesso!");
        }
 
        /* UPDATE */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Atualizando o banco de dados da vers\u00e3o " + oldVersion + " para "
                    + newVersion + ", todos os dados ser\u00e3o perdidos!");
            
            /* TABELA_MUSICAS */
            db.execSQL("DROP TABLE IF EXISTS " + TABELA_MUSICAS + ";");

            /* TABELA_APP */
            db.execSQL("DROP TABLE IF EXISTS " + TABELA_APP + ";");
            
            /* CREATE TABLE */
            onCreate(db);
        }
        
    }
	
    private final Context mCtx;
 
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
 
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates or upgrades the file on its first call, so onCreate or
        // onUpgrade run from here.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
 
    public void close() {
    	mDbHelper.close();
    	mDb.close();
    }
    

    /******************************* **********************************
     ********************************* **********************************
     ********************************* METODOS DO APLICATIVO ************************************/
	public final static String TABELA_APP = "app";
	
	public final static String TABELA_APP_COLUNA_ID = "id";
	public final static String TABELA_APP_COLUNA_MUSICA_ATUAL = "musica_atual";
	
	private static final String TABELA_APP_CREATE =
		    "CREATE TABLE " + TABELA_APP + " (" +
		    TABELA_APP_COLUNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		    TABELA_APP_COLUNA_MUSICA_ATUAL + " varchar(100) NOT NULL " +
		    ");";	
	
	/**
	 * Returns every app row, and the caller must close the cursor; Menu reads musica_atual from
	 * the first row.
	 */
	public Cursor consultarApp(){
		String sql = "SELECT * FROM " + TABELA_APP + "  ";
		return mDb.rawQuery(sql, null);
	}
	
	/**
	 * Seeds the settings row with id 1 and an empty current song, which Menu treats as no song
	 * chosen yet. The result is false only when the block throws, and the transaction is then
	 * rolled back.
	 */
	public boolean inserirApp() throws Exception{
		mDb.beginTransaction();
		boolean ok = false;
		try{
			ContentValues values = new ContentValues();
			values.put("id", 1);
			values.put("musica_atual", "");

			mDb.insert(TABELA_APP, null, values);

		    mDb.setTransactionSuccessful();
		    ok = true; 
		} catch (Exception e) {
		    ok = false;
		} finally{
			mDb.endTransaction();
		}
		return ok;
	}	
    
    
    /****************************** **********************************
     ********************************* **********************************
     ********************************* METODOS DE MUSICAS ************************************/
	public final static String TABELA_MUSICAS = "musicas";
	
	public final static String TABELA_MUSICAS_COLUNA_ID = "id";
	public final static String TABELA_MUSICAS_COLUNA_NOME = "nome";
	public final static String TABELA_MUSICAS_COLUNA_CAMINHO = "caminho";
	public final static String TABELA_MUSICAS_COLUNA_ORDEM = "ordem";
	
	
	private static final String TABELA_MUSICAS_CREATE =
		    "CREATE TABLE " + TABELA_MUSICAS + " (" +
		    TABELA_MUSICAS_COLUNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		    TABELA_MUSICAS_COLUNA_NOME + " varchar(100) NOT NULL, " +
		    TABELA_MUSICAS_COLUNA_CAMINHO + " varchar(100) NOT NULL, " +
		    TABELA_MUSICAS_COLUNA_ORDEM + " int NOT NULL " + 
		    ");";	
	
	public Cursor MusicaConsultar(){
		String sql = "SELECT * FROM " + TABELA_MUSICAS + "  ";
		return mDb.rawQuery(sql, null);
	}
	
	/**
	 * Sorts the rows so the song whose ordem is 0 comes first; MusicaInserir gives 0 only to the
	 * first inserted song, and MusicaAtualizar changes ordem row by row.
	 */
	public Cursor MusicaConsultarProxima(){
		String sql = "SELECT * FROM " + TABELA_MUSICAS + " ORDER BY "+TABELA_MUSICAS_COLUNA_ORDEM +" ASC ";
		return mDb.rawQuery(sql, null);
	}	

	/**
	 * Makes two updates outside any transaction: musica_atual is set on every app row, since there
	 * is no WHERE clause, then ordem is set on the musicas row with the given id. Only the second
	 * update decides the result, so an unknown id returns false even though the app row has
	 * already changed.
	 */
	public boolean MusicaAtualizar(String id, String musica, int ordem){
		
		ContentValues valuesApp = new ContentValues();
		valuesApp.put("musica_atual", musica);			
		mDb.update(TABELA_APP, valuesApp, null, null);
		
		ContentValues valuesMusicas = new ContentValues();
		valuesMusicas.put("ordem", ordem);
		return mDb.update(TABELA_MUSICAS, valuesMusicas, TABELA_MUSICAS_COLUNA_ID+"=?", new String[] {id})>0;

	}	
	
	/**
	 * Inserts all entries in one transaction, so either every song is stored or none is. Each
	 * entry must hold a name and a path joined by #NCS#; an entry without it leaves dado with one
	 * element, dado[1] throws, and the whole batch rolls back and returns false. Example:
	 * ["A#NCS#/a.mp3", "B#NCS#/b.mp3"] stores A with ordem 0 and B with ordem 1.
	 */
	public boolean MusicaInserir(ArrayList<String> marcados) throws Exception{
		mDb.beginTransaction();
		boolean ok = false;
		try{
			//recebe o array e da um split para criar o insert
			for (int i = 0; i < marcados.size(); i++) {
				/*As informacoes vem com um caracter de separacao
				 * [0] - nome
				 * [1] - caminho
				 * */
				String[] dado = marcados.get(i).split("#NCS#");
				
				ContentValues values = new ContentValues();
				values.put(TABELA_MUSICAS_COLUNA_NOME, dado[0]);
				values.put(TABELA_MUSICAS_COLUNA_CAMINHO, dado[1]);
				
				/*primeira musica recebe a ordem 0, as demais a ordem 1*/
				if(i == 0){
					values.put(TABELA_MUSICAS_COLUNA_ORDEM, 0);
				}else{
					values.put(TABELA_MUSICAS_COLUNA_ORDEM, 1);
				}
				
				mDb.insert(TABELA_MUSICAS, null, values);
			}

		    mDb.setTransactionSuccessful();
		    ok = true; 
		} catch (Exception e) {
		    ok = false;
		} finally{
			mDb.endTransaction();
			
		}
		return ok;
	}
    
	/** Remove todas as musicas */
	public boolean MusicaRemover() {
		// Returns false when the table was already empty, because zero rows were deleted.
		return mDb.delete(
				TABELA_MUSICAS, 
				null, 
				null)>0;
	}
    
}
