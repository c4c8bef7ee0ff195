/*
 * Defines the app's SQLite schema and lets Android's SQLiteOpenHelper build it. Public constants
 * name the five tables and their columns, so queries elsewhere can use them instead of literal
 * strings, and each CREATE statement is built from those same constants. On first open, onCreate
 * creates Collection, which holds song metadata and play statistics, and then the four other
 * tables; createNewTables can create just those four later. When DB_VERSION rises, onUpgrade drops
 * every table and rebuilds them empty. dbLock is a shared monitor for code that must serialise
 * database access.
 */
package com.peltera.shuffleemup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltera.shuffleemup.utilities.ConfigureLog4J;

import org.apache.log4j.Logger;

// TODO Split into its own class
/**
 * Handles creating, updating, and upgrading tables for the DB.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * One logger shared by all instances; the constructor and onCreate log their progress through
     * it.
     */
    private final static Logger log = Logger.getLogger(DBHelper.class.getSimpleName());
    private static final String LOGTAG = "DBHelper";

    private ConfigureLog4J configureLog4J = new ConfigureLog4J();

    // Use the same lock instance throughout your application
    public static final Object[] dbLock = new Object[0];
    // Database
    private static final int DB_VERSION = 1;
    /**
     * File name given to SQLiteOpenHelper. Android keeps the database under this name in the app's
     * private database directory, so changing it starts a new, empty database.
     */
    public static final String DB_NAME = "my_music_collection.db";
    // Collection
    public static final String DB_COLLECTION_TABLE = "Collection";
    /**
     * _id is the primary key name that Android's CursorAdapter expects, and every table here uses
     * it, so cursors over any table can feed list adapters directly.
     */
    public static final String DB_COLLECTION_ID = "_id";
    public static final String DB_COLLECTION_ARTIST = "Artist";
    public static final String DB_COLLECTION_ALBUM = "Album";
    public static final String DB_COLLECTION_TITLE = "Title";
    public static final String DB_COLLECTION_GENRE = "Genre";
    public static final String DB_COLLECTION_YEAR = "Year";
    public static final String DB_COLLECTION_TRACK = "Track";
    public static final String DB_COLLECTION_LENGTH = "Length";
    public static final String DB_COLLECTION_RATING = "Rating";
    public static final String DB_COLLECTION_FILEPATH = "FilePath";
    public static final String DB_COLLECTION_DATEADDED = "DateAdded";
    public static final String DB_COLLECTION_PLAY = "Play";
    public static final String DB_COLLECTION_OVERALRATING = "OveralRating";
    public static final String DB_COLLECTION_TIMESPLAYED = "TimesPlayed";
    public static final String DB_COLLECTION_TIMESPRESSED = "TimesPressed";
    public static final String DB_COLLECTION_TIMESREPEATED = "TimesRepeated";
    public static final String DB_COLLECTION_TIMESPLAYEDTILLEND = "TimesPlayedTillEnd";
    /**
     * The column text is spelled TimesSwipped, and tables already on a device use that spelling.
     * Changing it needs a DB_VERSION bump so that onUpgrade rebuilds the table.
     */
    public static final String DB_COLLECTION_TIMESSWIPPED = "TimesSwipped";
    public static final String DB_COLLECTION_TIMESBEFORETEN = "TimesBeforeTen";
    public static final String DB_COLLECTION_AVLENGTHPLAYEDSTRING = "AvLengthPlayedString";
    /**
     * The only Collection column declared without not null, so a song row can be inserted before
     * any average exists. Every other Collection column must be given a value on insert.
     */
    public static final String DB_COLLECTION_AVLENGTHPLAYED = "AvLengthPlayed";
    // Artist
    public static final String DB_ARTIST_TABLE = "Artist";
    public static final String DB_ARTIST_ID = "_id";
    public static final String DB_ARTIST_ARTIST = "Artist";
    public static final String DB_ARTIST_TRACKS = "Tracks";
    public static final String DB_ARTIST_ALBUMS = "Albums";
    public static final String DB_ARTIST_ALBUMART = "AlbumArt";
    // Album
    public static final String DB_ALBUM_TABLE = "Album";
    public static final String DB_ALBUM_ID = "_id";
    public static final String DB_ALBUM_ARTIST = "Artist";
    public static final String DB_ALBUM_ALBUM = "Album";
    public static final String DB_ALBUM_YEAR = "Year";
    public static final String DB_ALBUM_TRACKS = "Tracks";
    public static final String DB_ALBUM_ALBUMART = "AlbumArt";
    // Playlists
    public static final String DB_PLAYLIST_TABLE = "Playlist";
    public static final String DB_PLAYLIST_ID = "_id";
    public static final String DB_PLAYLIST_NAME = "Name";
    public static final String DB_PLAYLIST_FILEPATH = "FilePath";
    public static final String DB_PLAYLIST_TRACKS = "Tracks";
    public static final String DB_PLAYLIST_ALBUMART = "AlbumArt";
    // Search
    public static final String DB_SEARCH_TABLE = "Search";
    /**
     * In the Search table only Type, SearchValue and Art are not null; the artist, album, year,
     * count, length and SongID columns may be left empty.
     */
    public static final String DB_SEARCH_ID = "_id";
    public static final String DB_SEARCH_TYPE = "Type";
    public static final String DB_SEARCH_SEARCHVALUE = "SearchValue";
    public static final String DB_SEARCH_ARTIST = "Artist";
    public static final String DB_SEARCH_ALBUM = "Album";
    public static final String DB_SEARCH_YEAR = "Year";
    public static final String DB_SEARCH_TRACKS = "Tracks";
    public static final String DB_SEARCH_ALBUMS = "Albums";
    public static final String DB_SEARCH_LENGTH = "Length";
    public static final String DB_SEARCH_ART = "Art";
    /**
     * A nullable integer with no foreign key declared, so the schema itself does not tie it to a
     * Collection _id.
     */
    public static final String DB_SEARCH_SONGID = "SongID";
    // Collection Table
    private static final String DB_COLLECTION_TABLE_CREATE = 
        "CREATE TABLE "+ DB_COLLECTION_TABLE 
            +" ("
            + DB_COLLECTION_ID + " integer primary key autoincrement, " 
            + DB_COLLECTION_ARTIST + " text not null, " 
            + DB_COLLECTION_ALBUM + " text not null, " 
            + DB_COLLECTION_TITLE + " text not null, " 
            + DB_COLLECTION_GENRE + " text not null, " 
            + DB_COLLECTION_YEAR + " integer not null, " 
            + DB_COLLECTION_TRACK + " integer not null, " 
            + DB_COLLECTION_LENGTH + " long not null, " 
            + DB_COLLECTION_RATING + " float not null, " 
            + DB_COLLECTION_FILEPATH + " text not null, " 
            + DB_COLLECTION_DATEADDED + " text not null, " 
            + DB_COLLECTION_PLAY + " text not null, " 
            + DB_COLLECTION_OVERALRATING + " double not null, " 
            + DB_COLLECTION_TIMESPLAYED + " double not null, " 
            + DB_COLLECTION_TIMESPRESSED + " integer not null, "
            + DB_COLLECTION_TIMESREPEATED + " integer not null, " 
            + DB_COLLECTION_TIMESPLAYEDTILLEND + " integer not null, " 
            + DB_COLLECTION_TIMESSWIPPED + " integer not null, " 
            + DB_COLLECTION_TIMESBEFORETEN + " integer not null, " 
            + DB_COLLECTION_AVLENGTHPLAYEDSTRING + " text not null, " 
            + DB_COLLECTION_AVLENGTHPLAYED + " double" 
            + ");";
    // Artist Table
    private static final String DB_ARTIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + DB_ARTIST_TABLE + " ("
            + DB_ARTIST_ID + " integer primary key autoincrement, " 
            + DB_ARTIST_ARTIST + " text not null, " 
            + DB_ARTIST_TRACKS + " integer not null, " 
            + DB_ARTIST_ALBUMS + " integer not null, " 
            + DB_ARTIST_ALBUMART + " text not null" + ")";
    // Album Table
    private static final String DB_ALBUM_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + DB_ALBUM_TABLE + " ("
            + DB_ALBUM_ID + " integer primary key autoincrement, " 
            + DB_ALBUM_ARTIST + " text not null, "
            + DB_ALBUM_ALBUM + " text not null, " 
            + DB_ALBUM_YEAR + " integer not null, " 
            + DB_ALBUM_TRACKS + " integer not null, "
            + DB_ALBUM_ALBUMART + " text not null" + ")";
    // Playlist Table
    private static final String DB_PLAYLIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + DB_PLAYLIST_TABLE + " ("
            + DB_PLAYLIST_ID + " integer primary key autoincrement, " 
            + DB_PLAYLIST_NAME + " text not null, " 
            + DB_PLAYLIST_FILEPATH + " text not null, " 
            + DB_PLAYLIST_TRACKS + " integer not null, "
            + DB_PLAYLIST_ALBUMART + " text not null" + ")";
    // Search Table
    private static final String DB_SEARCH_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + DB_SEARCH_TABLE + " ("
            + DB_SEARCH_ID + " integer primary key autoincrement, " 
            + DB_SEARCH_TYPE + " text not null, " 
            + DB_SEARCH_SEARCHVALUE + " text not null, " 
            + DB_SEARCH_ARTIST + " text, " 
            + DB_SEARCH_ALBUM + " text, " 
            + DB_SEARCH_YEAR + " text, " 
            + DB_SEARCH_TRACKS + " integer, "
            + DB_SEARCH_ALBUMS + " integer, "
            + DB_SEARCH_LENGTH + " long, " 
            + DB_SEARCH_ART + " text not null, " 
            + DB_SEARCH_SONGID + " integer" + ")";

    /**
     * Passes a null CursorFactory, so default cursors are used. SQLiteOpenHelper does not open or
     * create the file here; that happens on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        log.info("DBHelper(...)");

    }

    /**
     * Creates the non library tables
     * 
     * @param database the database to create the tables in
     */
    public void createNewTables(SQLiteDatabase database) {
        // Each statement uses IF NOT EXISTS, so calling this on a database that already has some
        // of these tables only creates the missing ones. Collection is never touched here.
        database.execSQL(DB_ARTIST_TABLE_CREATE);
        database.execSQL(DB_ALBUM_TABLE_CREATE);
        database.execSQL(DB_PLAYLIST_TABLE_CREATE);
        database.execSQL(DB_SEARCH_TABLE_CREATE);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        log.info("onCreate(...)");
        
        // Collection is created without IF NOT EXISTS, so this runs only where onCreate is used:
        // on a brand-new file, or after onUpgrade has dropped the table.
        database.execSQL(DB_COLLECTION_TABLE_CREATE);
        
        log.info("Table Created: " + DB_COLLECTION_TABLE);
        // The remaining four tables are created in the same order as in createNewTables, each
        // followed by a log line.
        database.execSQL(DB_ARTIST_TABLE_CREATE);
        log.info("Table Created: " + DB_ARTIST_TABLE);
        database.execSQL(DB_ALBUM_TABLE_CREATE);
        log.info("Table Created: " + DB_ALBUM_TABLE);
        database.execSQL(DB_PLAYLIST_TABLE_CREATE);
        log.info("Table Created: " + DB_PLAYLIST_TABLE);
        database.execSQL(DB_SEARCH_TABLE_CREATE);
        log.info("Table Created: " + DB_SEARCH_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this when DB_VERSION is higher than the version stored in the
        // file; for example, raising it from 1 to 2 triggers it once on the next open. All five
        // tables are dropped, so every stored rating and play statistic is lost.
        database.execSQL("DROP TABLE IF EXISTS " + DB_COLLECTION_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + DB_ARTIST_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + DB_ALBUM_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + DB_PLAYLIST_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + DB_SEARCH_TABLE);
        // Reuses onCreate, so the rebuilt tables match a fresh install exactly.
        onCreate(database);
    }
}
