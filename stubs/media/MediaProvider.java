/*
 * Stand-in for the phone's media store (the "media" content provider), used by the tests only.
 * Robolectric's own provider has no album or artist views and refuses _data, which a phone of the
 * SDK that the app targets serves and takes. This one keeps the audio rows of every volume in one
 * SQLite table, counts the albums and artists views from them, and answers query, insert, delete
 * and getType. The tests register it for "media" and fill it as the phone's media scanner would.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, album TEXT, mime_type TEXT, _size INTEGER, duration INTEGER,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, artist, COUNT(*) AS numsongs"
                + " FROM audio WHERE is_music = 1 GROUP BY album, artist");
        db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist, COUNT(*) AS number_of_tracks"
                + " FROM audio WHERE is_music = 1 GROUP BY artist");
        return true;
    }

    /** content://media/VOLUME/audio/media, .../albums or .../artists. */
    private static String tabela(Uri uri) {
        String nome = uri.getPathSegments().get(2);
        return nome.equals("media") ? "audio" : nome;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(tabela(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query("audio", new String[] {"mime_type"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
