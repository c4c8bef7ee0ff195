/*
 * Holds one song's tag metadata and play statistics as an Android Parcelable, so it can be passed
 * between components. Setters clean up raw tag values as they arrive: a null artist becomes an
 * empty string, a blank album becomes Unknown, a blank title falls back to the file name, and
 * numeric ID3 genre codes become genre names. Ratings are kept as 1 to 5 stars in memory and as
 * the popularity values 1, 64, 128, 196 and 255 in the file. setRating converts the file value
 * into stars, setRatingFromUser writes stars back to the file, and setRatingFromDB stores stars
 * unchanged. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.peltera.shuffleemup.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import com.beaglebuddy.id3.enums.Genre;
import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Holds all the data for each individual song
 */
public class Mp3s implements Parcelable {

    /**
     * Logger named after the simple class name; setRatingFromUser reports through it whether the
     * rating reached the file.
     */
    private final Logger log = Logger.getLogger(Mp3s.class.getSimpleName());
    // Database
    private long id;
    private String artist;
    private String album;
    private String title;
    private String genre;
    private int year;
    private int track;
    /**
     * Assigned by the loadAlbumArt runnable or by the Parcel constructor, and null until one of
     * them runs.
     */
    private Bitmap albumArt;
    private long length;
    /**
     * Star rating in memory; the file keeps its own popularity scale, which setRating and
     * setRatingFromUser convert to and from.
     */
    private float rating;
    private String filePath;
    private String dateAdded;
    private MP3 mp3;
    private String play;
    private double overalRating;
    /**
     * Stored as a double, so addTimesPlayed can add any amount, not only whole plays.
     */
    private double timesPlayed;
    private int timesPressed;
    private int timesRepeated;
    private int timesPlayedTillEnd;
    private int timesSwiped;
    private int timesBeforeTen;
    /**
     * Comma-separated list of play lengths; addAvLengthPlayedString appends to it and
     * setAvLengthPlayed averages it into avLengthPlayed.
     */
    private String avLengthPlayedString;
    private double avLengthPlayed;

    public Mp3s() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same position in the other, or every later value is read into the wrong
     * field.
     */
    public Mp3s(Parcel in) {
        id = in.readLong();
        artist = in.readString();
        album = in.readString();
        title = in.readString();
        genre = in.readString();
        year = in.readInt();
        track = in.readInt();
        albumArt = in.readParcelable(Bitmap.class.getClassLoader());
        length = in.readLong();
        rating = in.readFloat();
        filePath = in.readString();
        dateAdded = in.readString();
        mp3 = (MP3) in.readParcelable(MP3.class.getClassLoader());
        play = in.readString();
        overalRating = in.readDouble();
        timesPlayed = in.readDouble();
        timesPressed = in.readInt();
        timesRepeated = in.readInt();
        timesPlayedTillEnd = in.readInt();
        timesSwiped = in.readInt();
        timesBeforeTen = in.readInt();
        avLengthPlayedString = in.readString();
        avLengthPlayed = in.readDouble();
    }

    /*
     * Database Values
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * A null artist becomes an empty string, so callers can use string methods on the result
     * without a null check.
     */
    public void setArtist(String artist) {
        if (artist != null) {
            this.artist = artist;
        } else {
            this.artist = "";
        }
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Null, empty or whitespace-only input such as "  " is stored as Unknown; any other text is
     * kept as given, without trimming.
     */
    public void setAlbum(String album) {
        if (album != null) {
            if (album.trim().length() > 0) {
                this.album = album;
            } else {
                this.album = "Unknown";
            }
        } else {
            this.album = "Unknown";
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * When the tag title is null or blank, the file name without its extension is used: for
     * /music/Song One.mp3 the title becomes Song One. In that case filePath must not be null,
     * because new File(null) throws NullPointerException.
     */
    public void setTitle(String title, String filePath) {
        if (title != null && !title.trim().equals("")) {
            this.title = title;
        } else {
            this.title = FilenameUtils.removeExtension(new File(filePath).getName());
        }
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        if (genre != null) {
            // Numeric ID3 genre codes, such as "17" or "(17)", are mapped to their names. A name
            // that holds digits among other characters, such as "80s Pop", is kept.
            String cat = genre.replaceAll("[()]", "");
            if (cat.matches("[0-9]+")) {
                int catNumber = Integer.valueOf(cat);
                String newCat = Genre.valueOf((byte) catNumber).getName();
                this.genre = newCat;
            } else {
                this.genre = genre;
            }
        } else {
            this.genre = "Unknown";
        }
        // This check runs after the code mapping, so a raw name and a name produced from a numeric
        // code are both shortened to R&B when they match either spelling.
        if (this.genre.equals("R&B (Rhythem and Blues)") || this.genre.equals("RnB")) {
            this.genre = "R&B";
        }
    }

    public int getYear() {
        return year;
    }

    /**
     * Year 0 means unknown and is shown as an empty string; a year of 1999 gives "1999".
     */
    public String getYearString() {
        return year == 0 ? "" : Integer.toString(year);
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Integer getTrack() {
        return track;
    }

    /**
     * The Integer argument is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public void setTrack(Integer track) {
        this.track = track;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String filePath) {
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Converts the popularity value read from the file into stars: 1 gives 1, 64 gives 2, 128
     * gives 3, 196 gives 4 and 255 gives 5. Any other value, including 0, leaves the current
     * rating unchanged.
     */
    public void setRating(float rating) {
        // TODO Make variables to change the call number
        if (rating == 1) {
            this.rating = 1;
        } else if (rating == 64) {
            this.rating = 2;
        } else if (rating == 128) {
            this.rating = 3;
        } else if (rating == 196) {
            this.rating = 4;
        } else if (rating == 255) {
            this.rating = 5;
        }
    }

    /**
     * Stores the stars in memory first, then tries to write the matching popularity value into the
     * file. The file is changed only when it is writable and ends in .mp3. If filePath is null,
     * the NullPointerException from new File is caught by the general handler below.
     */
    public void setRatingFromUser(float rating) {
        log.info("zzzzzzz setRatingFromUser(...): " + rating);
        this.rating = rating;
        try {
            File file = new File(filePath);
            if (file.canWrite()) {
                // The extension check ignores case, so .MP3 files are written too; files in other
                // formats only get the in-memory rating.
                if ((file.getAbsolutePath()).toLowerCase().endsWith(".mp3")) {
                    MP3 mp3 = new MP3(file);
                    if (mp3 != null) {
                        // IMPROVE read about mp3 tags
                        if (rating <= 0) {
                            mp3.setRating(0); // Unknown
                        } else if (rating < 2) {
                            mp3.setRating(1); // OneStar
                        } else if (rating < 3) {
                            mp3.setRating(64); // TwoStars
                        } else if (rating < 4) {
                            mp3.setRating(128); // ThreeStars
                        } else if (rating < 5) {
                            mp3.setRating(196); // FourStars
                        } else if (rating == 5) {
                            mp3.setRating(255); // 5 Stars
                        }
                        mp3.save();
                        log.info("Rating saved in file");
                    }

                }
            }
        } catch (IOException e) {
            // Any failure to open, tag or save the file is only logged; the in-memory rating set
            // above stays in place either way.
            log.info("File not writable");
        } catch (Exception e) {
            log.info("File not writable");
        }
    }

    /**
     * Values from the database are already stars, so they are stored without the popularity
     * conversion that setRating applies.
     */
    public void setRatingFromDB(float rating) {
        this.rating = rating;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String isPlay() {
        return play;
    }

    public void setPlay(String play) {
        this.play = play;
    }

    /*
     * MP3 Values
     */
    public MP3 getMp3() {
        return mp3;
    }

    public void setMp3(MP3 mp3) {
        this.mp3 = mp3;
    }

    public double getOveralRating() {
        return overalRating;
    }

    public void setOveralRating(double overalRating) {
        this.overalRating = overalRating;
    }

    public double getTimesPlayed() {
        return timesPlayed;
    }

    public void setTimesPlayed(double timesPlayed) {
        this.timesPlayed = timesPlayed;
    }

    public void addTimesPlayed(double timeToAdd) {
        timesPlayed += timeToAdd;
    }

    public int getTimesPressed() {
        return timesPressed;
    }

    public void setTimesPressed(int timesPressed) {
        this.timesPressed = timesPressed;
    }

    public void addTimesPressed() {
        timesPressed++;
    }

    public int getTimesRepeated() {
        return timesRepeated;
    }

    public void setTimesRepeated(int timesRepeated) {
        this.timesRepeated = timesRepeated;
    }

    public void addTimesRepeated() {
        timesRepeated++;
    }

    public int getTimesPlayedTillEnd() {
        return timesPlayedTillEnd;
    }

    public void setTimesPlayedTillEnd(int timesPlayedTillEnd) {
        this.timesPlayedTillEnd = timesPlayedTillEnd;
    }

    public void addTimesPlayedTillEnd() {
        timesPlayedTillEnd++;
    }

    public int getTimesSwiped() {
        return timesSwiped;
    }

    public void setTimesSwiped(int timesSwiped) {
        this.timesSwiped = timesSwiped;
    }

    public void addTimesSwiped() {
        this.timesSwiped++;
    }

    public int getTimesBeforeTen() {
        return timesBeforeTen;
    }

    public void setTimesBeforeTen(int timesBeforeTen) {
        this.timesBeforeTen = timesBeforeTen;

    }

    public void addTimesBeforeTen() {
        this.timesBeforeTen++;
    }

    public String getAvLengthPlayedString() {
        return avLengthPlayedString;
    }

    public void setAvLengthPlayedString(String avLengthPlayedString) {
        this.avLengthPlayedString = avLengthPlayedString;
    }

    /**
     * Appends one length after a comma; null input is ignored. If the stored string is still null,
     * Java concatenation starts it with the text null, which setAvLengthPlayed never reads because
     * it skips the first entry.
     */
    public void addAvLengthPlayedString(String avLengthPlayedString) {
        if (avLengthPlayedString != null) {
            this.avLengthPlayedString = this.avLengthPlayedString + "," + avLengthPlayedString;
        }
    }

    public double getAvLengthPlayed() {
        return avLengthPlayed;
    }

    /**
     * Averages the stored list, skipping index 0 and any empty or "0" entries. For "5,120,0,60" it
     * adds 120 and 60, giving an average of 90. A one-character string leaves the current average
     * unchanged, and a null string resets it to 0.
     */
    public void setAvLengthPlayed() {
        if (getAvLengthPlayedString() != null) {
            if (getAvLengthPlayedString().length() > 1) {
                String[] avLengthPlayedArray = getAvLengthPlayedString().split(",");
                double sum = 0;
                int counter = 0;
                // The first entry is skipped; empty and zero entries are ignored
                for (int i = 1; i < avLengthPlayedArray.length; i++) {
                    if (!(avLengthPlayedArray[i].equals("")) && !(avLengthPlayedArray[i].equals("0"))) {
                        sum = sum + Double.parseDouble(avLengthPlayedArray[i]);
                        counter++;
                    }
                }
                double average = sum / counter;
                this.avLengthPlayed = average;
            }
        } else {
            this.avLengthPlayed = 0;
        }
    }

    /*
     * Parcelable required Methods
     */

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are flattened, so no content flags are
        // reported.
        return 0;
    }

    /**
     * Writes every field through its getter, in the order the Parcel constructor reads them back.
     * getTrack's Integer is unboxed to an int here.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getId());
        out.writeString(getArtist());
        out.writeString(getAlbum());
        out.writeString(getTitle());
        out.writeString(getGenre());
        out.writeInt(getYear());
        out.writeInt(getTrack());
        out.writeParcelable(getAlbumArt(), flags);
        out.writeLong(getLength());
        out.writeFloat(getRating());
        out.writeString(getFilePath());
        out.writeString(getDateAdded());
        out.writeParcelable((Parcelable) getMp3(), flags);
        out.writeString(isPlay());
        out.writeDouble(getOveralRating());
        out.writeDouble(getTimesPlayed());
        out.writeInt(getTimesPressed());
        out.writeInt(getTimesRepeated());
        out.writeInt(getTimesPlayedTillEnd());
        out.writeInt(getTimesSwiped());
        out.writeInt(getTimesBeforeTen());
        out.writeString(getAvLengthPlayedString());
        out.writeDouble(getAvLengthPlayed());
    }

    /**
     * Android looks up this static field by name to rebuild Mp3s objects; createFromParcel hands
     * the Parcel to the constructor, which reads the fields back in order.
     */
    public static final Parcelable.Creator<Mp3s> CREATOR = new Parcelable.Creator<Mp3s>() {
        @Override
        public Mp3s[] newArray(int size) {
            return new Mp3s[size];
        }

        @Override
        public Mp3s createFromParcel(Parcel in) {
            return new Mp3s(in);
        }
    };

    /**
     * Loads the embedded album art of the song's file, or the default album art if the file has none.
     */
    private class loadAlbumArt implements Runnable {

        /**
         * Runs on whichever thread executes it and assigns the outer song's albumArt field
         * directly.
         */
        @Override
        public void run() {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    // The data source is set only when the file exists; any exception is printed,
                    // and the method still goes on to the picture lookup.
                    mediaMetadataRetriever.setDataSource(filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] albumArtByte = mediaMetadataRetriever.getEmbeddedPicture();
            // Embedded picture bytes are decoded into a Bitmap. When there are none, the bundled
            // default album art is used, which needs MainActivity to supply a Context.
            if (albumArtByte != null) {
                albumArt = BitmapFactory.decodeByteArray(albumArtByte, 0, albumArtByte.length);
            } else {
                albumArt = BitmapFactory.decodeResource(MainActivity.getContext().getResources(), R.drawable.album_art_default);
            }
        }
    }

}
