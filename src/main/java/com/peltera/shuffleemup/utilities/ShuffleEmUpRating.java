package com.peltera.shuffleemup.utilities;

import com.peltera.shuffleemup.data.Mp3s;

import org.apache.log4j.Logger;

/**
 * Each call adds to the rating field, which is never reset. Calling calculateRating twice on one
 * instance adds the second score onto the first, so use a new instance per track.
 */
public class ShuffleEmUpRating
{
    private static final Logger log = Logger.getLogger(ShuffleEmUpRating.class.getSimpleName());

    /**
     * Weight applied per counted event. A negative weight lowers the score.
     */
    private final double TIMES_PLAYED = 0.50;
    private final double TIMES_PRESSED = 2;
    private final double TIMES_REPEATED = 3;
    private final double TIMES_PLAYEDTILLEND = 1;
    private final double TIMES_SWIPPED = -2;
    private final double TIMES_BEFORETEN = -1;
    private final double AV_LENGTH_10 = -1;
    private final double AV_LENGTH_25 = -0.5;
    private final double AV_LENGTH_50 = 0.5;
    private final double AV_LENGTH_75 = 1;
    private final double AV_LENGTH_100 = 2;

    private final double STAR_1 = -2;
    private final double STAR_2 = -1;
    private final double STAR_3 = 1.0;
    private final double STAR_4 = 3;
    private final double STAR_5 = 5;

    private double rating = 0.0;

    public ShuffleEmUpRating()
    {
    }

    /**
     * Calculate the final ratings.
     *
     * @param mp3
     * @return
     */
    public double calculateRating(Mp3s mp3)
    {

        timesPlayed(mp3.getTimesPlayed());
        timesPressed(mp3.getTimesPressed());
        timesRepeated(mp3.getTimesRepeated());
        timesPlayedTilEnd(mp3.getTimesPlayedTillEnd());
        timesSwipped(mp3.getTimesSwiped());
        timesBeforeTen(mp3.getTimesBeforeTen());
        avLength(mp3.getAvLengthPlayed());
        star(mp3.getRating());

        return rating;
    }

    /**
     * Rank the number of times a track has been played
     *
     * @param played
     */
    private void timesPlayed(double played)
    {
        rating +=(TIMES_PLAYED*played);
    }

    /**
     * Rank the number of times a track has been manually pressed
     *
     * @param pressed
     */
    private void timesPressed(int pressed)
    {
        rating += (TIMES_PRESSED*pressed);

    }

    /**
     * Rank the number of times a track has been repeated
     *
     * @param repeated
     */
    private void timesRepeated(int repeated)
    {
        rating += (TIMES_REPEATED*repeated);
    }

    /**
     * Rank the number of times a track played til the end
     *
     * @param playedTilEnd
     */
    private void timesPlayedTilEnd(int playedTilEnd)
    {
        rating += (TIMES_PLAYEDTILLEND*playedTilEnd);

    }

    /**
     * Rank the number of times a track is swipped
     *
     * @param swipped
     */
    private void timesSwipped(int swipped)
    {
        rating += (TIMES_SWIPPED*swipped);
    }

    /**
     * Rank the number of times a track is played just the first 10 sec
     *
     * @param beforeTen
     */
    private void timesBeforeTen(int beforeTen)
    {
        rating +=(TIMES_BEFORETEN*beforeTen);

    }

    /**
     * Rank the average length a track is played.
     *
     * @param avLength
     */

    private void avLength(double avLength)
    {
        // Expects a fraction from 0 to 1. Values above 1 add nothing, and negatives fall into the
        // first bracket. The bracket weight is multiplied by the value itself: 0.2 gives -0.1, 0.3
        // gives 0.15, 0.6 gives 0.6. Crossing a bracket can jump, for example 0.50 gives 0.25 but
        // 0.51 gives 0.51.
        if(avLength <= 0.10)
        {
            rating += (AV_LENGTH_10*avLength);
        }
        else if(avLength <= 0.25)
        {
            rating += (AV_LENGTH_25*avLength);
        }
        else if(avLength <= 0.50)
        {
            rating += (AV_LENGTH_50*avLength);
        }
        else if(avLength <= 0.75)
        {
            rating += (AV_LENGTH_75*avLength);
        }
        else if(avLength <= 1)
        {
            rating += (AV_LENGTH_100*avLength);
        }
    }

    /**
     * Only the exact whole stars 1 to 5 count. 0 or a value like 3.5 adds nothing.
     */
    private void star(float star)
    {
        if (star == 1.0)
        {
            rating += STAR_1;
        }
        else if (star == 2.0)
        {
            rating += STAR_2;
        }
        else if (star == 3.0)
        {
            rating += STAR_3;
        }
        else if (star == 4.0)
        {
            rating += STAR_4;
        }
        else if (star == 5.0)
        {
            rating += STAR_5;
        }
    }
}
