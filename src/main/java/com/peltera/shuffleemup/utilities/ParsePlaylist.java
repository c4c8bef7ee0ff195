package com.peltera.shuffleemup.utilities;

import com.peltera.shuffleemup.services.MediaPlayerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Parses a playlist and finds all the entries from the playlist with valid mp3 files.
 *
 */
public class ParsePlaylist
{
    private static final Logger log = Logger.getLogger(ParsePlaylist.class.getSimpleName());


    /**
     * Each entry is the metadata array that getIdFromPath returns for one playlist line.
     */
    private ArrayList<String[]> trackList = new ArrayList<>();

    /**
     * Constructor.
     * <p/>
     *
     * @param file
     */
    public ParsePlaylist(File file)
    {
        // open the playlist file
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            // read each line of the file
            String line;
            while ((line = br.readLine()) != null)
            {
                // save valid mp3 files
                addMP3(line);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            log.error("error is reading the file", ex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("Error", e);
        }
    }

    /**
     * Add a mp3 to the track array.
     *
     * @param line
     */
    private void addMP3(String line)
    {
        // make sure the track is valid
        if (validFile(line) != null)
        {
            // add the track to the array
            trackList.add(validFile(line));
        }
    }

    /**
     * File either validates and returns the mp3 meta data or there isn't meta data found and null is returned.
     *
     * @param path
     * @return
     */
    private String[] validFile(String path)
    {
        String[] metaData = null;

        // search for valid extensions
        if ((path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".m4a")))
        {
            // does file exist?
            try
            {
                File file = new File(path);
                if(!file.exists())
                {
                    // If the file is missing, null is returned and the line is dropped.
                    return metaData;
                }
            }
            catch (Exception e)
            {
                // If the existence check throws, processing still goes on to the database lookup.
                e.printStackTrace();
                log.error("Error: ",e);
            }

            // search path for track information
            if(MediaPlayerService.getMp3DatabaseData().alreadyInDatabase("Collection", "FilePath", path))
            {
                metaData = MediaPlayerService.getMp3DatabaseData().getIdFromPath("Collection", "FilePath", path);
            }
        }

        return metaData;
    }

    /**
     * Return the track array.
     *
     * @return
     */
    public ArrayList<String[]> getAllSongs()
    {
        // This returns the live list, so changes made by the caller affect this parser's list.
        return trackList;
    }
}
