/*
 * Stores a music library in an SQLite database through Android's SQLiteDatabase and reads it back.
 * The tables are Collection, Artist, Album, Playlist and Search. open() puts the writable
 * connection into a static field that every instance and the static delete share, so it must run
 * before any other call, and close() releases it. Songs are written from Mp3s objects. Most reads
 * return lists of String arrays whose slot order is fixed by a matching private cursor-to-array
 * helper, so callers read them by position. Some reads also prune as they go: rows whose file is
 * gone are skipped, and some of them are deleted.
 */
package com.peltera.shuffleemup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Each instance holds its own open helper, but the open database lives in a static field.
 * Whichever instance last called open() therefore decides the connection used by all instances and
 * by the static delete.
 */
public class Mp3DatabaseData {

    /**
     * Named by the simple class name; most methods log their own entry at info level.
     */
    private static final Logger log = Logger.getLogger(Mp3DatabaseData.class.getSimpleName());

    /**
     * Built in the constructor; open() takes the writable database from it and close() closes it.
     */
    private SQLiteOpenHelper databaseHelper;
    /**
     * Set only inside open(), where it creates the tables, and reset to null straight after, so it
     * is null at every other time.
     */
    private DBHelper dbHelper;
    /**
     * Static so that the static delete and getMp3FromCursor can reach it. It is null until some
     * instance calls open(). Before that, methods without a try block throw a
     * NullPointerException, while the list readers catch it and return an empty list.
     */
    private static SQLiteDatabase mp3Database;
    /**
     * Kept so that open() can build the helper that creates the tables.
     */
    private Context context;

    //Constructor
    public Mp3DatabaseData(Context context) {
        // Only the helper is built here; no database file is touched until open().
        log.info("Mp3DatabaseData(...)");
        this.databaseHelper = new DBHelper(context);
        this.context = context;
    }

    //Call open before anything on the database class. ------------------------------------------------------------------------------------------------------------------------------------------
    public void open() {
        log.info("open()");
        // getWritableDatabase opens the database file, creating it if needed. The result replaces
        // any connection stored earlier by another instance.
        mp3Database = databaseHelper.getWritableDatabase();

    //Create the database tables if they do not exist.
        dbHelper = new DBHelper(context);
        // createNewTables runs on the connection taken from databaseHelper, not on one opened by
        // this second helper. Closing this helper right after therefore leaves mp3Database open,
        // because that connection belongs to databaseHelper.
        dbHelper.createNewTables(mp3Database);
        dbHelper.close();
        dbHelper = null;
    }

    public void clearTable(String tableName) {
        // The table name goes into the SQL unbound and unquoted, so it must be a plain table name
        // such as "Collection". Every row is removed, but the table itself remains.
        mp3Database.execSQL("DELETE FROM " + tableName);
    }

    //Must be called after the database class has served its' purpose.
    public void close() {
        log.info("close()");
        // Closes the helper's database while mp3Database still refers to it, so open() has to run
        // again before any further call.
        this.databaseHelper.close();
    }

    //Delete functions ---------------------------------------------------------------------------------------------------------------------
    public void deleteItem(String table, String primaryKey, long id) {
        // Both the key column and the id are joined into the where clause. For example, key "_id"
        // and id 7 give "_id = 7". An id with no row deletes nothing, but the log line is still
        // written.
        mp3Database.delete(table, primaryKey + " = " + id, null);
        log.info("Deleted: " + id + " from " + table);
    }

    //Create and Update files functions --------------------------------------------------------------------------------------------------------------
    public Mp3s createMp3(Mp3s mp3) {
        // Writes every stored field of the song as a new Collection row and returns the same
        // object with its id set. SQLiteDatabase.insert returns -1 when the insert fails, and that
        // value then becomes the song's id.
        log.info("createMp3(...)");
        ContentValues cv = new ContentValues();
        cv.put("Artist", mp3.getArtist());
        cv.put("Album", mp3.getAlbum());
        cv.put("Title", mp3.getTitle());
        cv.put("Genre", mp3.getGenre());
        cv.put("Year", mp3.getYear());
        cv.put("Track", mp3.getTrack());
        cv.put("Length", mp3.getLength());
        cv.put("Rating", mp3.getRating());
        cv.put("FilePath", mp3.getFilePath());
        cv.put("DateAdded", mp3.getDateAdded());
        // Play goes in here as a Boolean. updateMp3 writes the text form instead, and
        // getMp3FromCursor reads the column with getString.
        cv.put("Play", mp3.isPlay());
        cv.put("OveralRating", mp3.getOveralRating());
        // TimesPlayed is stored as a double. getMp3FromCursor and getNotPlayedFromCursor read it
        // back with getDouble, for example "0.0".
        cv.put("TimesPlayed", Double.valueOf(mp3.getTimesPlayed()));
        cv.put("TimesPressed", mp3.getTimesPressed());
        cv.put("TimesRepeated", mp3.getTimesRepeated());
        cv.put("TimesPlayedTillEnd", mp3.getTimesPlayedTillEnd());
        cv.put("TimesSwipped", mp3.getTimesSwiped());
        cv.put("TimesBeforeTen", mp3.getTimesBeforeTen());
        cv.put("AvLengthPlayedString", mp3.getAvLengthPlayedString());
        cv.put("AvLengthPlayed", mp3.getAvLengthPlayed());
        // This is the row id of the new Collection row, or -1 on failure.
        final long id = mp3Database.insert("Collection", null, cv);
        mp3.setId(id);
        return mp3;
    }

    //Insert mp3
    public void insertIntoDatabase(Mp3s mp3) {
        // Writes the same column set as createMp3, but discards the new row id, so the passed Mp3s
        // keeps whatever id it already had.
        log.info("insertIntoDatabase(...)");
        ContentValues cv = new ContentValues();
        cv.put("Artist", mp3.getArtist());
        cv.put("Album", mp3.getAlbum());
        cv.put("Title", mp3.getTitle());
        cv.put("Genre", mp3.getGenre());
        cv.put("Year", mp3.getYear());
        cv.put("Track", mp3.getTrack());
        cv.put("Length", mp3.getLength());
        cv.put("Rating", mp3.getRating());
        cv.put("FilePath", mp3.getFilePath());
        cv.put("DateAdded", mp3.getDateAdded());
        cv.put("Play", mp3.isPlay());
        cv.put("OveralRating", mp3.getOveralRating());
        cv.put("TimesPlayed", Double.valueOf(mp3.getTimesPlayed()));
        cv.put("TimesPressed", mp3.getTimesPressed());
        cv.put("TimesRepeated", mp3.getTimesRepeated());
        cv.put("TimesPlayedTillEnd", mp3.getTimesPlayedTillEnd());
        cv.put("TimesSwipped", mp3.getTimesSwiped());
        cv.put("TimesBeforeTen", mp3.getTimesBeforeTen());
        cv.put("AvLengthPlayedString", mp3.getAvLengthPlayedString());
        cv.put("AvLengthPlayed", mp3.getAvLengthPlayed());
        mp3Database.insert("Collection", null, cv);
    }

    public void updateMp3(Mp3s mp3) {
        // Rewrites only the rating, Play and play statistics of the row matching the object's id.
        // Artist, Album, Title, Genre, Year, Track, Length, FilePath and DateAdded keep their
        // stored values. An id with no matching row updates nothing.
        log.info("Updating a mp3");
        ContentValues cv = new ContentValues();

        cv.put("Rating", mp3.getRating());
        // Play is written as the text "true" or "false" here, unlike the Boolean put used on
        // insert.
        cv.put("Play", String.valueOf(mp3.isPlay()));
        cv.put("OveralRating", mp3.getOveralRating());
        cv.put("TimesPlayed", Double.valueOf(mp3.getTimesPlayed()));
        cv.put("TimesPressed", mp3.getTimesPressed());
        cv.put("TimesRepeated", mp3.getTimesRepeated());
        cv.put("TimesPlayedTillEnd", mp3.getTimesPlayedTillEnd());
        cv.put("TimesSwipped", mp3.getTimesSwiped());
        cv.put("TimesBeforeTen", mp3.getTimesBeforeTen());
        cv.put("AvLengthPlayedString", mp3.getAvLengthPlayedString());
        cv.put("AvLengthPlayed", mp3.getAvLengthPlayed());

        // The id is joined into the clause, for example "_id = 42", and no arguments are bound.
        mp3Database.update("Collection", cv,
                "_id = " + mp3.getId(), null);
    }

    //Query the table methods -------------------------------------------------------------------------------------------------------------------------
    public ArrayList<Mp3s> getMp3ArrayList() {
        // Returns full Mp3s objects for the Collection rows whose FilePath names an existing file.
        // Rows pointing at missing files are left out but not deleted here.
        log.info("getMp3ArrayList()");
        Cursor cursor = null;
        ArrayList<Mp3s> mp3Array = new ArrayList<>();
        File file;
        try {
            final String sql =
                    "SELECT _id, Artist, Album, Title, Genre, Year, Track, Length, Rating, FilePath, DateAdded, Play, OveralRating, TimesPlayed, TimesPressed, TimesRepeated, TimesPlayedTillEnd, TimesSwipped, TimesBeforeTen, AvLengthPlayedString, AvLengthPlayed FROM Collection;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // An exception on any row ends the whole loop, and the songs gathered so far
                    // are returned. A null FilePath reaching new File is one such exception.
                    file = new File(cursor.getString(cursor.getColumnIndex("FilePath")));
                    if (file.exists()) {
                        // getMp3FromCursor can return null for a row, and that null is added to
                        // the list as it is.
                        mp3Array.add(getMp3FromCursor(cursor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mp3Array;
    }

    public ArrayList<String[]> getSongArrayList() {
        // Builds arrays in the seven-slot layout of getSongStringsFromCursor, sorted by Title
        // without regard to case. The list is empty when the table is empty or the query fails.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT Title, Artist, Length, Rating, _id, Track, FilePath FROM Collection ORDER BY Title COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getSongStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slot order is 0 Title, 1 Artist, 2 Length, 3 Rating, 4 _id, 5 Track, 6 FilePath. Length and
     * Rating pass through getInt before becoming text, while _id and Track are read with
     * getString. For example, a row titled "A" by "B" with length 215, rating 4, id 12 and track 3
     * gives ["A","B","215","4","12","3",path]. The cursor must already sit on a row and contain
     * all seven columns. The null return only happens for a null or empty cursor.
     */
    private static String[] getSongStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex("Title"))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Length")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))
                    , cursor.getString(cursor.getColumnIndex("_id"))
                    , cursor.getString(cursor.getColumnIndex("Track"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))};
        }
    }

    public ArrayList<String[]> getArtistAlbumSongArrayList(String artist, String album) {
        // Returns the songs of one artist and album in Track order. Rows are built by
        // getSongStringsFromCursor, so they use its seven-slot layout. Album and Year are selected
        // but are not in the arrays.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT Artist, Album, Title, Length, Rating, Track, FilePath, Year, _id FROM Collection WHERE Artist =? AND Album=? ORDER BY Track COLLATE NOCASE;";
            // Both values are bound, so the match is exact; an artist or album spelled differently
            // gives an empty list.
            cursor = mp3Database.rawQuery(sql, new String[]{artist, album});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getSongStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    private static String[] getArtistAlbumSongStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("Album"))
                    , cursor.getString(cursor.getColumnIndex("Title"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Length")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Track")))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , cursor.getString(cursor.getColumnIndex("_id"))};
        }
    }
    public ArrayList<String[]> getColumnSongArrayList(String artistAlbum, String column) {
        // column is joined into the SQL as a column name, while artistAlbum is bound as the value.
        // column must therefore be a real Collection column. For example, column "Album" with
        // value "Blue" returns every song on any album named Blue, sorted by title, in the
        // seven-slot song layout.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT Title, Artist, Length, Rating, _id, Track, FilePath FROM Collection WHERE "
                            + column + " =? ORDER BY Title COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[] {artistAlbum});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getSongStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getAlbumTracksArrayList(String album, String artist) {
        // Returns the songs of one album and artist in the nine-slot layout of
        // getAlbumTrackStringsFromCursor. They are sorted by Track, and songs with the same track
        // number fall back to title order.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {

            final String sql =
                    "SELECT Album, Artist, Title, Year, FilePath, Length, Rating, Track, _id FROM Collection WHERE Album =? AND Artist =? ORDER BY Track, Title COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[] {album, artist});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAlbumTrackStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slot order is 0 Album, 1 Artist, 2 Title, 3 Year, 4 FilePath, 5 Length, 6 Rating, 7 Track, 8
     * _id. Year and _id are read with getString, while Length, Rating and Track pass through
     * getInt.
     */
    private static String[] getAlbumTrackStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex("Album"))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("Title"))
                    , cursor.getString(cursor.getColumnIndex("Year"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Length")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Track")))
                    , cursor.getString(cursor.getColumnIndex("_id"))};
        }
    }

    public ArrayList<String[]> getPlaylistArrayList() {

        // Turns the two comma-separated id lists stored in the shared preferences,
        // "previouslyPlayedString" and "playListString", into song rows. Previously played ids
        // come first, then playlist ids, and the output keeps that order. An id that appears
        // twice, or in both lists, yields a row each time. An id with no matching row adds
        // nothing.
        log.info("getPlaylistArrayList()");
        ArrayList<String[]> playListArray = new ArrayList<>();
        Cursor cursor = null;


        String[] playListArrayToSearch;
        // An absent key falls back to the empty string instead of null, so split always has a
        // string to work on.
        playListArrayToSearch = MediaPlayerService.getSharedPrefs().getString("playListString", "")
                .split(",");

        String[] previouslyPlayedArrayToSearch;
        previouslyPlayedArrayToSearch = MediaPlayerService.getSharedPrefs().getString("previouslyPlayedString", "")
                .split(",");
        ArrayList<String> allPlayedItems = new ArrayList<>();

        for (int i = 0; i < previouslyPlayedArrayToSearch.length; i++){
            allPlayedItems.add(previouslyPlayedArrayToSearch[i]);
        }
        for (int i = 0; i < playListArrayToSearch.length; i++){
            allPlayedItems.add(playListArrayToSearch[i]);
        }
        for (int i = 0; i < allPlayedItems.size(); i++){
            // Querying one id at a time keeps the output in list order. A failed lookup is logged
            // and the loop moves on to the next id.
            try {
                final String sql = "SELECT Title, Artist, Length, Rating, _id, Track, FilePath FROM Collection WHERE _id=?";
                // The id text is bound, so "12" matches the row whose _id is 12.
                cursor = mp3Database.rawQuery(sql, new String[]{allPlayedItems.get(i)});
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        log.info("Cursor: " + sql);
                        log.info("playListArrayToSearch" + allPlayedItems.get(i));
                        playListArray.add(getSongStringsFromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                log.error("Error on getPlaylistArrayList()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return playListArray;
    }

    public ArrayList<String[]> getGenreArrayList() {
        // Returns one array per distinct Genre: slot 0 the genre, slot 1 its song count, slot 2 a
        // FilePath from one of its songs. getColumnStringsFromCursor first fills slot 1 with the
        // row count of the grouped cursor, and the loop below replaces it with a per-genre count.
        // For example, Rock with three songs and Jazz with one gives ["Jazz","1",path] then
        // ["Rock","3",path].
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT DISTINCT Genre, FilePath FROM Collection GROUP BY Genre ORDER BY Genre COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getColumnStringsFromCursor(cursor, "Genre"));
                }
            }
            // One extra query runs per genre, and getCount on "SELECT *" gives the number of songs
            // in that genre. If the first query returned no rows, this loop does not run.
            for (int i = 0; i < songArray.size(); i++) {
                final String sqlCount = "SELECT * FROM Collection WHERE Genre=?";
                // The cursor read before is closed as this one replaces it; finally closes the last.
                cursor.close();
                cursor = mp3Database.rawQuery(sqlCount, new String[]{songArray.get(i)[0]});
                if (cursor != null || cursor.getCount() > 0) {
                    songArray.get(i)[1] = String.valueOf(cursor.getCount());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slot 1 holds the row count of the whole cursor, which is the same for every row; for
     * example, it is "5" when five groups came back. Callers that need a per-group number
     * overwrite it.
     */
    private static String[] getColumnStringsFromCursor(Cursor cursor, String column) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex(column))
                    , String.valueOf(cursor.getCount())
                    , cursor.getString(cursor.getColumnIndex("FilePath"))};
        }
    }

    public ArrayList<String[]> getAlbumArrayList() {
        // Returns one entry per Album and Artist pair, so two artists who share an album title
        // give two entries. The arrays come from getAlbumStringsFromCursor.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT Artist, Album, Year, FilePath FROM Collection GROUP BY Album, Artist ORDER BY Album COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAlbumStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 Album, 1 Artist, 2 Year, 3 FilePath from one song of the group, plus two empty
     * strings at 4 and 5, so every array has six entries.
     */
    private static String[] getAlbumStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex("Album"))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("Year"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , ""
                    , ""};
        }
    }

    public ArrayList<String[]> getArtistAlbumArrayList(String artist) {
        // Gives the same album list as getAlbumArrayList, restricted to one artist and sorted by
        // album name without regard to case.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT Artist, Album, Year, FilePath FROM Collection WHERE Artist=? GROUP BY Album, Artist ORDER BY Album COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[] {artist});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAlbumStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getArtistArrayList() {
        // Works like getGenreArrayList, grouped by Artist instead. Slot 0 is the artist, slot 1
        // that artist's song count from a second query, and slot 2 a FilePath from one of their
        // songs.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT DISTINCT Artist, FilePath FROM Collection GROUP BY Artist ORDER BY Artist COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getColumnStringsFromCursor(cursor, "Artist"));
                }
            }
            for (int i = 0; i < songArray.size(); i++) {
                final String sqlCount = "SELECT * FROM Collection WHERE Artist=?";
                // The cursor read before is closed as this one replaces it; finally closes the last.
                cursor.close();
                cursor = mp3Database.rawQuery(sqlCount, new String[]{songArray.get(i)[0]});
                if (cursor != null || cursor.getCount() > 0) {
                    songArray.get(i)[1] = String.valueOf(cursor.getCount());
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public Mp3s getMp3(long rowId) {
        // Loads one song by row id with every stored column. It returns null when no row has that
        // id, when the row has no file path, or when the query fails. In the no-path case,
        // getMp3FromCursor also deletes the row.
        Mp3s mp3 = null;
        Cursor cursor = null;
        try {
            cursor =
                    mp3Database.query("Collection", new String[]{
                                    "_id",
                                    "Artist",
                                    "Album",
                                    "Title",
                                    "Genre",
                                    "Year",
                                    "Track",
                                    "Length",
                                    "Rating",
                                    "FilePath",
                                    "DateAdded",
                                    "Play",
                                    "OveralRating",
                                    "TimesPlayed",
                                    "TimesPressed",
                                    "TimesRepeated",
                                    "TimesPlayedTillEnd",
                                    "TimesSwipped",
                                    "TimesBeforeTen",
                                    "AvLengthPlayedString",
                                    "AvLengthPlayed"
                            }, "_id=" + rowId, null,
                            null, null, null);
            if (cursor != null) {
                // moveToFirst is needed because getMp3FromCursor reads the current row. On an
                // empty cursor it returns false, and getMp3FromCursor then sees a count of zero
                // and returns null.
                cursor.moveToFirst();
            }
            mp3 = getMp3FromCursor(cursor);
        } catch (Exception e) {
            log.error("Error on getTask()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mp3;
    }

    public static boolean delete(long rowId) {
        // Static so that the static getMp3FromCursor can call it, and it uses whatever connection
        // the last open() stored. Returns true only if a row with that id was removed.
        log.info("delete(...)");
        return mp3Database.delete("Collection", "_id=" + rowId,
                null) > 0;
    }

    /**
     * Copies the current row into a new Mp3s, so the cursor must sit on a row and include all
     * twenty-one columns that getMp3 and getMp3ArrayList select. setTitle receives the file path
     * as well as the title. Rating is read as a float and Play as a string. setAvLengthPlayed
     * takes no argument and runs only after setAvLengthPlayedString.
     */
    private static Mp3s getMp3FromCursor(Cursor cursor) {
        Mp3s mp3;
        if (cursor == null || cursor.getCount() == 0) {
            mp3 = null;
        } else {
            mp3 = new Mp3s();
            mp3.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            mp3.setArtist(cursor.getString(cursor.getColumnIndex("Artist")));
            mp3.setAlbum(cursor.getString(cursor.getColumnIndex("Album")));
            mp3.setTitle(cursor.getString(cursor.getColumnIndex("Title")), cursor.getString(cursor.getColumnIndex("FilePath")));
            mp3.setGenre(cursor.getString(cursor.getColumnIndex("Genre")));
            mp3.setYear(cursor.getInt(cursor.getColumnIndex("Year")));
            mp3.setTrack(cursor.getInt(cursor.getColumnIndex("Track")));
            mp3.setLength(cursor.getLong(cursor.getColumnIndex("Length")));
            mp3.setRatingFromDB(cursor.getFloat(cursor.getColumnIndex("Rating")));
            mp3.setFilePath(cursor.getString(cursor.getColumnIndex("FilePath")));
            mp3.setDateAdded(cursor.getString(cursor.getColumnIndex("DateAdded")));
            mp3.setPlay(cursor.getString(cursor.getColumnIndex("Play")));
            mp3.setOveralRating(cursor.getDouble(cursor.getColumnIndex("OveralRating")));
            mp3.setTimesPlayed(cursor.getDouble(cursor.getColumnIndex("TimesPlayed")));
            mp3.setTimesPressed(cursor.getInt(cursor.getColumnIndex("TimesPressed")));
            mp3.setTimesRepeated(cursor.getInt(cursor.getColumnIndex("TimesRepeated")));
            mp3.setTimesPlayedTillEnd(cursor.getInt(cursor.getColumnIndex("TimesPlayedTillEnd")));
            mp3.setTimesSwiped(cursor.getInt(cursor.getColumnIndex("TimesSwipped")));
            mp3.setTimesBeforeTen(cursor.getInt(cursor.getColumnIndex("TimesBeforeTen")));
            mp3.setAvLengthPlayedString(cursor.getString(cursor.getColumnIndex("AvLengthPlayedString")));
            mp3.setAvLengthPlayed();
            // Rows without a file path are removed from the database
            if (mp3.getFilePath() == null) {
                // The row is deleted while the caller's cursor is still open, and the caller then
                // receives null for it.
                delete(cursor.getLong(cursor.getColumnIndex("_id")));
                mp3 = null;
            }
        }
        return mp3;
    }

    public ArrayList<String[]> getShuffleSongs(String rating) {
        // Returns the shuffle fields of the songs whose Rating equals the given value. The value
        // is passed as text, such as "4". Arrays use the six-slot layout of
        // getShuffleSongStringsFromCursor.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT _id, Artist, FilePath, Rating, Play, OveralRating FROM Collection WHERE Rating =? ;";
            cursor = mp3Database.rawQuery(sql, new String[]{rating});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getShuffleSongStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getAllShuffleSongs() {
        // Returns every song in the six-slot shuffle layout, highest OveralRating first.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT _id, Artist, FilePath, Rating, Play, OveralRating FROM Collection ORDER BY OveralRating DESC;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getShuffleSongStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getNotPlayedSongs(String played) {
        // Returns the songs whose TimesPlayed equals the given value, keeping only those whose
        // file exists. getNotPlayedFromCursor runs twice per row: once for the path check and once
        // for the stored array.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {

            final String sql =
                    "SELECT _id, Artist, FilePath, Rating, Play, OveralRating, TimesPlayed FROM Collection WHERE TimesPlayed =? ;";
            cursor = mp3Database.rawQuery(sql, new String[]{played});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The per-row try means a bad row is logged and only that row is skipped. A
                    // null FilePath that makes new File throw is one such row.
                    try {
                        File file = new File(getNotPlayedFromCursor(cursor)[2]);
                        if (file.exists()) {
                            songArray.add(getNotPlayedFromCursor(cursor));
                        }
                    } catch (Exception e) {
                        log.error("Error", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 _id, 1 Artist, 2 FilePath, 3 Rating through getInt, 4 Play as stored text, and 5
     * OveralRating through getDouble, for example "3.5".
     */
    private static String[] getShuffleSongStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))
                    , cursor.getString(cursor.getColumnIndex("Play"))
                    , String.valueOf(cursor.getDouble(cursor.getColumnIndex("OveralRating")))};
        }
    }


    /**
     * Uses the six shuffle slots plus TimesPlayed at slot 6. TimesPlayed is read with getDouble,
     * so zero plays appear as "0.0".
     */
    private static String[] getNotPlayedFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))
                    , cursor.getString(cursor.getColumnIndex("Play"))
                    , String.valueOf(cursor.getDouble(cursor.getColumnIndex("OveralRating")))
                    , String.valueOf(cursor.getDouble(cursor.getColumnIndex("TimesPlayed")))};
        }
    }

    public boolean alreadyInDatabase(String table, String filepath, String fileNameCheck) {
        // The table and column are joined into the SQL as names, and only the value is bound; for
        // example, table "Playlist" with column "FilePath". moveToFirst is true only when at least
        // one row matches, so the result is false for no match or for any error.
        Cursor cursor = null;
        boolean inTable = false;
        try {
            cursor = mp3Database.rawQuery(
                    "SELECT 1 FROM " + table + " WHERE " + filepath + "=?", new String[]{fileNameCheck});
            if (cursor != null) {
                inTable = cursor.moveToFirst();
            }
        } catch (Exception e) {
            log.error("Error on getTask()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inTable;
    }

    public String[] getIdFromPath(String table, String filePath, String path) {
        // Looks up a row by path and returns six slots: 0 _id, 1 Artist, 2 Title, 3 Length, 4
        // FilePath, 5 Rating. With no match or on error, the starting two-element array of nulls
        // comes back, so callers must check its length or contents before reading. When several
        // rows match, each replaces the previous one and the last row is returned.
        Cursor cursor = null;
        String[] song = new String[2];
        try {
            cursor = mp3Database.rawQuery(
                    "SELECT * FROM " + table + " WHERE " + filePath + "=?", new String[]{path});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (cursor != null && cursor.getCount() != 0) {
                        song = new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                                , cursor.getString(cursor.getColumnIndex("Artist"))
                                , cursor.getString(cursor.getColumnIndex("Title"))
                                , String.valueOf(cursor.getInt(cursor.getColumnIndex("Length")))
                                , cursor.getString(cursor.getColumnIndex("FilePath"))
                                , String.valueOf(cursor.getInt(cursor.getColumnIndex("Rating")))};
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error on getTask()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return song;
    }

    public ArrayList<String[]> getAllArtistSongs(String artist) {
        // Returns four slots per song: _id, Artist, FilePath and DateAdded. Songs are listed
        // highest _id first.
        log.info("getMp3ArrayList()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT _id, Artist, FilePath, DateAdded FROM Collection WHERE Artist =?  ORDER BY _id DESC;";
            cursor = mp3Database.rawQuery(sql, new String[]{artist});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllArtistStringsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    private static String[] getAllArtistStringsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , cursor.getString(cursor.getColumnIndex("DateAdded"))};
        }
    }

    public int getDatabaseSize() {
        // Counts rows by running a query over the whole table and reading getCount; an empty table
        // gives 0. The count is read before the cursor is closed.
        Cursor result = mp3Database.rawQuery("select * from Collection", null);
        final int totalDatabase = result.getCount();
        log.info("Total: " + totalDatabase);
        if (result != null) {
            result.close();
        }
        return totalDatabase;
    }

    public void insertIntoArtistDatabase(String artist, int tracks, int albums, String albumArt) {

        // Adds one row to the Artist table. The id returned by insert is discarded.
        log.info("insertIntoArtistDatabase(...)");
        ContentValues cv = new ContentValues();
        cv.put("Artist", artist);
        cv.put("Tracks", tracks);
        cv.put("Albums", albums);
        cv.put("AlbumArt", albumArt);
        mp3Database.insert("Artist", null, cv);
    }

    public ArrayList<String[]> getAllArtistsArray() {
        // Returns every Artist table row in the five-slot layout of
        // getAllArtistStringsFromArtistCursor, sorted by name without regard to case.
        log.info("getAllArtistsArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Artist ORDER BY Artist COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllArtistStringsFromArtistCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 _id, 1 Artist, 2 Tracks, 3 Albums, 4 AlbumArt. The two counts are read with
     * getInt.
     */
    private static String[] getAllArtistStringsFromArtistCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Tracks")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Albums")))
                    , cursor.getString(cursor.getColumnIndex("AlbumArt"))};
        }
    }

    public void insertIntoAlbumDatabase(String artist, String album, int year, int tracks, String albumArt) {

        // Adds one row to the Album table, with Year and Tracks stored as ints.
        log.info("insertIntoAlbumDatabase(...)");
        ContentValues cv = new ContentValues();
        cv.put("Artist", artist);
        cv.put("Album", album);
        cv.put("Year", year);
        cv.put("Tracks", tracks);
        cv.put("AlbumArt", albumArt);
        mp3Database.insert("Album", null, cv);
    }

    public ArrayList<String[]> getAllAlbumsArray() {
        // Returns Album table rows except those whose Album is exactly "Unknown". Under SQL
        // comparison rules, a row with a NULL Album is left out as well, because "!=" against NULL
        // is not true.
        log.info("getAllAlbumsArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Album WHERE Album !=? ORDER BY Album COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[]{"Unknown"});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllAlbumStringsFromAlbumCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getAllArtistAlbumsArray(String artist) {
        // Returns one artist's albums from the Album table. GROUP BY Album, Artist collapses
        // repeated rows into one per album.
        log.info("getAllArtistAlbumsArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Album WHERE Artist=? GROUP BY Album, Artist ORDER BY Album COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[] {artist});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllAlbumStringsFromAlbumCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 _id, 1 Artist, 2 Album, 3 Year, 4 Tracks, 5 AlbumArt. Year and Tracks are read
     * with getInt.
     */
    private static String[] getAllAlbumStringsFromAlbumCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("Album"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Year")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Tracks")))
                    , cursor.getString(cursor.getColumnIndex("AlbumArt"))};
        }
    }

    public void insertIntoPlaylistDatabase(String name, String filepath, int tracks, String albumArt) {
        // Adds one row to the Playlist table; the id returned by insert is discarded.
        log.info("insertIntoPlaylistDatabase(...)");
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("FilePath", filepath);
        cv.put("Tracks", tracks);
        cv.put("AlbumArt", albumArt);
        mp3Database.insert("Playlist", null, cv);
    }

    public ArrayList<String[]> getAllPlaylistsArray() {
        // Returns every playlist sorted by name. getAllPlaylistsFromCursor runs up to twice per
        // row, first for the path check and then for the kept array or the id to delete.
        log.info("getAllPlaylistsArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Playlist ORDER BY Name COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                File file;
                while (cursor.moveToNext()) {
                    // Slot 2 is FilePath. If it is null, new File throws, and the outer catch ends
                    // the loop with the playlists gathered so far.
                    file = new File(getAllPlaylistsFromCursor(cursor)[2]);
                    // Playlists whose file no longer exists are removed
                    if (file.exists()) {
                        songArray.add(getAllPlaylistsFromCursor(cursor));
                    } else {
                        deleteItem("Playlist", "_id", Long.parseLong(getAllPlaylistsFromCursor(cursor)[0]));
                    }
                }

            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getOnePlaylistsArray(String playlistPath) {
        // Returns the Playlist rows whose FilePath equals the given path. Unlike
        // getAllPlaylistsArray, it does not check the file or delete anything.
        log.info("getAllPlaylistsArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT DISTINCT * FROM Playlist WHERE FilePath =? ORDER BY Name COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, new String[]{playlistPath});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllPlaylistsFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 _id, 1 Name, 2 FilePath, 3 Tracks, 4 AlbumArt.
     */
    private static String[] getAllPlaylistsFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))
                    , cursor.getString(cursor.getColumnIndex("Name"))
                    , cursor.getString(cursor.getColumnIndex("FilePath"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Tracks")))
                    , cursor.getString(cursor.getColumnIndex("AlbumArt"))};
        }
    }

    public void updatePlaylist(String playlistName, String playlist, String fileLocation, int tracks, String albumArt) {
        // Finds rows by their current path, given as playlist, and writes the new name, path,
        // track count and art. Passing the same value for playlist and fileLocation keeps the path
        // unchanged. Every row with that path is updated.
        log.info("Updating a playlist");
        ContentValues cv = new ContentValues();
        cv.put("Name", playlistName);
        cv.put("FilePath", fileLocation);
        cv.put("Tracks", tracks);
        cv.put("AlbumArt", albumArt);
        mp3Database.update("Playlist", cv,
                "FilePath =?", new String[]{playlist});
    }

    public void insertIntoSearchDatabase(String type, String searchValue, String artist, String album, String year, String tracks, String albums, String length, String art, String songId) {
        // Adds one row to the Search table. Every value goes in as a String, including Year,
        // Tracks, Albums, Length and SongID; getAllSearchableFromCursor later reads those back
        // through getInt or getLong.
        log.info("insertIntoSearchDatabase(...)");
        ContentValues cv = new ContentValues();
        cv.put("Type", type);
        cv.put("SearchValue", searchValue);
        cv.put("Artist", artist);
        cv.put("Album", album);
        cv.put("Year", year);
        cv.put("Tracks", tracks);
        cv.put("Albums", albums);
        cv.put("Length", length);
        cv.put("Art", art);
        cv.put("SongID", songId);
        mp3Database.insert("Search", null, cv);
    }

    public ArrayList<String[]> getSearchableArray() {
        // Returns every Search row, sorted by Type without regard to case.
        log.info("getSearchableArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Search ORDER BY Type COLLATE NOCASE;";
            cursor = mp3Database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllSearchableFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getSearchableQeueryArray(String searchTerm) {
        // Matches search values that contain the term anywhere, because the term is wrapped in %
        // on both sides. SQLite's LIKE ignores ASCII case by default, so "rock" matches "Hard Rock
        // Hits". GROUP BY SearchValue keeps one row per distinct value, and LIMIT 0,5 keeps at
        // most five, starting at offset 0. A % or _ inside the term acts as a wildcard.
        log.info("getSearchableArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Search WHERE SearchValue LIKE ? GROUP BY SearchValue ORDER BY SearchValue LIMIT 0,5;";
            cursor = mp3Database.rawQuery(sql, new String[]{"%" + searchTerm + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllSearchableFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    public ArrayList<String[]> getSearchableQeueryTypeArray(String searchTerm, String type) {
        // Uses the same substring match but only within one Type, and without grouping or a limit.
        // Rows sharing a SearchValue therefore each appear.
        log.info("getSearchableArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String sql =
                    "SELECT * FROM Search WHERE SearchValue LIKE ? AND Type =? ORDER BY SearchValue;";
            cursor = mp3Database.rawQuery(sql, new String[]{"%" + searchTerm + "%", type});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllSearchableFromCursor(cursor));
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
            log.error("Error", e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }

    /**
     * Slots are 0 Type, 1 SearchValue, 2 Artist, 3 Album, 4 Year, 5 Tracks, 6 Albums, 7 Length, 8
     * Art, 9 SongID. Tracks and Albums pass through getInt, Length and SongID through getLong.
     */
    private static String[] getAllSearchableFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            return new String[]{cursor.getString(cursor.getColumnIndex("Type"))
                    , cursor.getString(cursor.getColumnIndex("SearchValue"))
                    , cursor.getString(cursor.getColumnIndex("Artist"))
                    , cursor.getString(cursor.getColumnIndex("Album"))
                    , cursor.getString(cursor.getColumnIndex("Year"))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Tracks")))
                    , String.valueOf(cursor.getInt(cursor.getColumnIndex("Albums")))
                    , String.valueOf(cursor.getLong(cursor.getColumnIndex("Length")))
                    , cursor.getString(cursor.getColumnIndex("Art"))
                    , String.valueOf(cursor.getLong(cursor.getColumnIndex("SongID")))};
        }
    }
    public ArrayList<String[]> getSearchableQeuerySongTypeArray(String searchTerm, String type) {
        // Splits the term on spaces, drops "and" words, and takes the first two remaining words as
        // search1 and search2. If fewer than two words remain, search1 stays the whole original
        // term and search2 stays a single space. For example, "rock and roll" leaves
        // ["rock","roll"], so search1 is "rock" and search2 is "roll".
        log.info("getSearchableArray()");
        ArrayList<String[]> songArray = new ArrayList<>();
        Cursor cursor = null;
        String search1 = searchTerm;
        String search2 = " ";
        String[] separated = searchTerm.split(" ");
        ArrayList<String> list = new ArrayList<>(Arrays.asList(separated));
        for (int i = 0; i < list.size(); i++){
            if (list.get(i).equals("and")){
                list.remove(i);
            }
        }
        if (list.size() > 1){
            if (list.get(1) != null) {
                search1 = list.get(0);
                search2 = list.get(1);
            }
        }
        try {
            final String sql =
                    "SELECT * FROM Search WHERE ((SearchValue LIKE ? OR Artist LIKE ?) OR (Artist LIKE ? AND Artist LIKE ?)) AND Type =? GROUP BY SearchValue ORDER BY Artist , SearchValue;";

            log.info("Search1: " + search1 + " search2: " + search2);
            log.info("Query: " + sql);

            // Arguments fill the placeholders in order: search1 three times, then search2, then
            // type.
            cursor = mp3Database.rawQuery(sql, new String[]{"%" + search1 + "%", "%" + search1 + "%", "%" + search1 + "%","%" + search2 + "%", type});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    songArray.add(getAllSearchableFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songArray;
    }



}
