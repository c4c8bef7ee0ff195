/*
 * Chooses the id of the next track to load into the play list. loadPlayList steps through a
 * seven-position cycle of selection strategies, and the position is kept under "songLoaderCount"
 * in the service's shared preferences. Each strategy draws random rows from a database query and
 * tests them with isRepeatEligible, which rejects recent artists, recent tracks, missing files and
 * rows flagged not to play. After a set number of failed draws a strategy falls back to another:
 * five-star to four-star to the shuffle-rated list to fully random to any song, and not-played
 * also falls to the shuffle-rated list.
 */
package com.peltera.shuffleemup.utilities;

import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

public class ShuffleEmUp
{
    private static final Logger log = Logger.getLogger(ShuffleEmUp.class.getSimpleName());

    private Mp3DatabaseData mp3DatabaseData = MediaPlayerService.getMp3DatabaseData();
    private Random rand = new Random();

    /**
     * How many entries of the entire play list count as recent, from the settings preferences
     * (default 75); a track among them is rejected.
     */
    private int songRepeat = MediaPlayerService.getSettingPrefs().getInt("previousTracksRepeat", 75);
    /**
     * How many entries of the past artist list count as recent (default 10); an artist among them
     * is rejected.
     */
    private int artistRepeat = MediaPlayerService.getSettingPrefs().getInt("previousArtistRepeat", 10);
    /**
     * Read once when the object is built (default 1). Later calls on the same instance use the
     * in-memory copy, which loadPlayList also writes back through the editor.
     */
    private int songLoaderCount = MediaPlayerService.getSharedPrefs().getInt("songLoaderCount", 1);

    /**
     * Load Tracks into Play List
     */
    public long loadPlayList()
    {
        log.info("loadPlayList()");
        // Stays 0 if the stored position is outside 1 to 7, because then no branch runs.
        long id = 0;

        // rotate through seven selection strategies
        if(songLoaderCount == 1)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            // The position is advanced and saved before the strategy runs, so the next call moves
            // on. The full cycle is: 1 five-star, 2 not played, 3 four-star, 4 random, 5
            // shuffle-rated, 6 random, 7 not played.
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getFive();
        }
        else if(songLoaderCount == 2)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getNotPlayed();
        }
        else if(songLoaderCount == 3)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getFour();
        }
        else if(songLoaderCount == 4)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getRandom();
        }
        else if(songLoaderCount == 5)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getShuffleEmUpRated();
        }
        else if(songLoaderCount == 6)
        {
            log.info("songLoaderCount: "+songLoaderCount);
            songLoaderCount ++;

            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);
            id = getRandom();
        }
        else if(songLoaderCount ==7) // zero out
        {
            log.info("songLoaderCount: "+songLoaderCount);

            // Back to 1 instead of 8, so the next call restarts the cycle; with positions 2 and 7,
            // not-played songs are tried twice per cycle.
            songLoaderCount = 1;
            MediaPlayerService.getPrefEditor().putInt("songLoaderCount",songLoaderCount);

            id = getNotPlayed();
        }

        return id;
    }

    // ******************** Repeats ********************

    /**
     * Has the Artist played within a set amount of time?
     *
     * @param id
     * @param artist
     * @param filePath
     * @param play
     * @param what
     * @return
     */
    private boolean isRepeatEligible(long id, String artist, String filePath, String play, String what)
    {
        // Builds two windows of recent history, then tests in order: artist, track id, file on
        // disk, play flag. The first test that fails decides the result.
        log.info("isRepeatEligible: "+what);
        boolean eligible = false;
        ArrayList<String> previouslyPlayedArtists = new ArrayList<>();
        ArrayList<Long> previouslyPlayedTracks = new ArrayList<>();

        // With 25 past artists and artistRepeat 10, only indices 0 to 9 are copied; with 6, all 6
        // are copied.
        if(MediaPlayerService.getPastArtistPlayList().size() <= artistRepeat)
        {
            for(int i = 0; i < MediaPlayerService.getPastArtistPlayList().size(); i++)
            {
                previouslyPlayedArtists.add(MediaPlayerService.getPastArtistPlayList().get(i));
            }
        }
        else
        {
            for(int x = 0; x < artistRepeat; x++)
            {
                previouslyPlayedArtists.add(MediaPlayerService.getPastArtistPlayList().get(x));
            }
        }

        // The same window for tracks. contains(id) boxes the long to a Long, so the match is by
        // value.
        if(MediaPlayerService.getEntirePlayList().size() <= songRepeat)
        {
            for(int i = 0; i < MediaPlayerService.getEntirePlayList().size(); i++)
            {
                previouslyPlayedTracks.add(MediaPlayerService.getEntirePlayList().get(i));
            }
        }
        else
        {
            for(int x = 0; x < songRepeat; x++)
            {
                previouslyPlayedTracks.add(MediaPlayerService.getEntirePlayList().get(x));
            }
        }

        // get all the filtered songs for artist
        if(previouslyPlayedArtists.contains(artist))
        {
            log.info("isRepeatEligible Fail: Artist: " + artist);
        }
        // get all the filtered songs from id
        else if(previouslyPlayedTracks.contains(id))
        {
            log.info("isRepeatEligible Fail: ID: " + id);
        }
        else
        {
            // does the file exist?
            File file = new File(filePath);
            // Only reached once both history checks pass, so the disk is touched just for
            // candidates that could be chosen.
            if(!file.exists())
            {
                log.info("isRepeatEligible Fail: File");
            }
            // ignore don't play
            else if (play.equals("false"))
            {
                // Only the exact lowercase string "false" blocks a row, so "False" or any other
                // value lets it through.
                log.info("isRepeatEligible Fail: Play");
            }
            else
            {
                log.info("isRepeatEligible: true");
                eligible=true;
            }
        }

        return eligible;
    }

    /**
     * Get a song that's rated 5.
     *
     * @return
     */
    private long getFive()
    {
        log.info("getFive()");

        // Stays 0 when no rows have this rating, because the loop is skipped.
        long id = 0;
        boolean eligible = false;
        int counter = 0;

        // get five rated songs
        ArrayList<String[]> fiveArray = MediaPlayerService.getMp3DatabaseData().getShuffleSongs(String.valueOf(5));

        if (fiveArray.size() > 0)
        {
            while (!eligible)
            {
                // Each attempt draws independently, so the same row can be drawn and rejected more
                // than once.
                int randomNumber = rand.nextInt(fiveArray.size());

                log.info("isEligible getFive()");
                // Rows hold the id at index 0, the artist at 1, the file path at 2 and the play
                // flag at 4.
                if (isRepeatEligible(Long.parseLong(fiveArray.get(randomNumber)[0]), fiveArray.get(randomNumber)[1], fiveArray.get(randomNumber)[2], fiveArray.get(randomNumber)[4],"getFive") == true)
                {
                    id = Long.parseLong(fiveArray.get(randomNumber)[0]);
                    eligible = true;
                }
                else if (counter == 20) // just do a new search everything may be repeated
                {
                    // The counter starts at 0 and rises after each failed draw, so this happens on
                    // the 21st draw if that one fails too. getFour can in turn fall to
                    // getShuffleEmUpRated and beyond.
                    id = getFour();
                    eligible = true;
                }

                log.info("getFive Counter: " + counter);
                counter++;
            }
        }

        log.info("getFive() Counter: " + counter);

        return id;
    }

    /**
     * Get a song that's rated 4.
     *
     * @return
     */
    private long getFour()
    {
        log.info("getFour()");

        long id = 0;
        boolean eligible = false;
        int counter = 0;

        // get four rated songs
        ArrayList<String[]> fourArray = MediaPlayerService.getMp3DatabaseData().getShuffleSongs(String.valueOf(4));

        if (fourArray.size() > 0)
        {
            while (!eligible)
            {
                int randomNumber = rand.nextInt(fourArray.size());

                log.info("isEligible getFour()");
                if (isRepeatEligible(Long.parseLong(fourArray.get(randomNumber)[0]), fourArray.get(randomNumber)[1], fourArray.get(randomNumber)[2], fourArray.get(randomNumber)[4],"getFour") == true)
                {
                    id = Long.parseLong(fourArray.get(randomNumber)[0]);
                    eligible = true;
                }
                else if (counter == 20) // just do a new search everything may be repeated
                {
                    // The four-star search gives up after the same 21 draws and moves to the
                    // shuffle-rated list.
                    id = getShuffleEmUpRated();
                    eligible = true;
                }

                counter++;
                log.info("getFour Counter: " + counter);
            }
        }

        log.info("geFour() Counter: " + counter);

        return id;
    }

    /**
     * Get a song from the first 20 entries of the shuffle songs.
     *
     * @return
     */
    private long getShuffleEmUpRated()
    {
        log.info("getShuffleEmUpRated()");

        long id = 0;
        boolean eligible = false;
        int counter = 0;

        // The draw is limited to the first rows in the order this query returns them.
        ArrayList<String[]> randomArray = MediaPlayerService.getMp3DatabaseData().getAllShuffleSongs();
        // The draw is among the first 20 shuffle songs, or among all of them when there are fewer.
        int top = Math.max(1, Math.min(20, randomArray.size()));
        // The first index is drawn before the size check; since top is at least 1, nextInt never
        // gets a bound of 0 even when the list is empty.
        int randomNumber = rand.nextInt(top);
        log.info("getShuffleEmUpRated rand: "+randomNumber);

        if (randomArray.size() > 0)
        {
            while (!eligible)
            {
                // An index at or beyond the list's size ends the loop, returning 0 unless an id
                // was already found.
                if(randomNumber < randomArray.size())
                {
                    // For example, with 7 rows top is 7, so every draw lands on an index from 0 to
                    // 6.
                    if (isRepeatEligible(Long.parseLong(randomArray.get(randomNumber)[0]), randomArray.get(randomNumber)[1], randomArray.get(randomNumber)[2], randomArray.get(randomNumber)[4], "getShuffleEmUpRated") == true)
                    {
                        id = Long.parseLong(randomArray.get(randomNumber)[0]);
                        eligible = true;
                        log.info("getShuffleEmUpRated Added!");
                    }
                    else if (counter == 10) // just do a new search everything may be repeated
                    {
                        // This list allows only 11 draws (counter 0 to 10) before falling back to
                        // a fully random pick.
                        id = getRandom();
                        eligible = true;
                    }

                    // A new index is drawn after every pass, including the one that ends the loop;
                    // that last draw goes unused.
                    randomNumber = rand.nextInt(top);
                    counter++;

                    log.info("getShuffleEmUpRated rand: " + randomNumber);
                }
                else
                {
                    eligible = true;
                }
            }
        }

        log.info("getRandom() Counter: " + randomNumber);

        return id;
    }

    /**
     * Gets a random song and ensures it hasn't been played in x songs
     *
     * @return
     */
    private long getRandom()
    {
        log.info("getRandom()");

        long id = 0;
        boolean eligible = false;
        int counter = 0;

        while (!eligible)
        {
            // The whole list is fetched again on every attempt, so up to 21 queries can run before
            // the fallback.
            ArrayList<String[]> randomArray = MediaPlayerService.getMp3DatabaseData().getAllShuffleSongs();

            int randomNumber = rand.nextInt(randomArray.size());

            log.info("isEligible getRandom()");
            if (isRepeatEligible(Long.parseLong(randomArray.get(randomNumber)[0]), randomArray.get(randomNumber)[1], randomArray.get(randomNumber)[2], randomArray.get(randomNumber)[4],"getRandom") == true)
            {
                id = Long.parseLong(randomArray.get(randomNumber)[0]);
                eligible = true;
            }
            else if (counter == 20) // just grab a random song
            {
                // The last fallback in the chain: getAnySong returns a random row without any
                // repeat, file or play-flag check.
                id = getAnySong();
                eligible = true;
            }

            log.info("getRandom Counter: " + counter);
            counter++;
        }
        log.info("getRandom() Counter: " + counter);

        return id;
    }

    /**
     * Get a song not played before.
     *
     * @return
     */
    private long getNotPlayed()
    {
        log.info("getNotPlayed()");

        long id = 0;
        boolean eligible = false;
        int counter = 0;

        // get songs that have not been played
        ArrayList<String[]> notPlayedArray = MediaPlayerService.getMp3DatabaseData().getNotPlayedSongs(String.valueOf(0));
        // The argument "0" is passed to the query as a string.
        log.info("notPlayedArray size: "+notPlayedArray.size());
        if (notPlayedArray.size() >0)
        {
            while (!eligible)
            {
                int randomNumber = rand.nextInt(notPlayedArray.size());

                log.info("isEligible getNotPlayed()");
                if (isRepeatEligible(Long.parseLong(notPlayedArray.get(randomNumber)[0]), notPlayedArray.get(randomNumber)[1], notPlayedArray.get(randomNumber)[2], notPlayedArray.get(randomNumber)[4],"getNotPlayed") == true)
                {
                    id = Long.parseLong(notPlayedArray.get(randomNumber)[0]);
                    eligible = true;
                }
                // go to shuffleEmUpRated and just choose for a best song
                else if (counter == 20) // just do a new search everything may be repeated
                {
                    // Not-played songs skip the four-star and random steps and go straight to the
                    // shuffle-rated list.
                    id = getShuffleEmUpRated();
                    eligible = true;
                }

                counter++;
                log.info("getNotPlayed Counter: " + counter);
            }
        }

        log.info("getNotPlayed() Counter: " + counter);

        return id;
    }

    /**
     * Get any track form database.
     *
     * @return
     */
    private long getAnySong()
    {
        log.info("getAnySong()");

        ArrayList<String[]> randomArray = MediaPlayerService.getMp3DatabaseData().getAllShuffleSongs();

        // Any row can be returned, including a recently played track or a file that no longer
        // exists.
        int randomNumber = rand.nextInt(randomArray.size());

        return Long.parseLong(randomArray.get(randomNumber)[0]);
    }
}
