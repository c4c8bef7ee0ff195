package com.peltera.shuffleemup.utilities;

import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Utils
{
    /**
     * Entries from this class are logged under ScanFilesOnPhoneService's name.
     */
    private static final Logger log = Logger.getLogger(ScanFilesOnPhoneService.class.getSimpleName());

    // ******************** Copy Stream ********************

    /**
     * Copy an inputstream to outputstream.
     *
     * @param is
     * @param os
     */
    public static void copyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            while (true)
            {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                {
                    break;
                }
                // read may fill fewer than buffer_size bytes, so only count bytes are written.
                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // ******************** Parse ********************

    /**
     * Parse and return track int.
     *
     * @param s
     * @return
     */
    public synchronized static int parseTrack(String s)
    {
        int i = 0;
        if (s == null || s.equals(""))
        {
            // leave i as 0
        }
        else
        {
            // s=0/10
            String[] array = s.split("/");
            try
            {
                i = Integer.parseInt(array[0]);
            }
            catch (NumberFormatException ex)
            {
                ex.printStackTrace();
                log.error("Error", ex);
            }
        }
        return i;
    }

    /**
     * Parse and return track year int.
     *
     * @param y
     * @return
     */
    public synchronized static int parseYear(String y)
    {
        int i = 0;
        if (y == null || y.equals(""))
        {
            // leave i as 0
        }
        else
        {
            try
            {
                // Uses the first four characters, so "2004-05-01" gives 2004. A string shorter
                // than 4 characters leaves i as 0, like one that is not a number.
                i = Integer.parseInt(y.substring(0,4));
            }
            catch (NumberFormatException | StringIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
                log.error("Error", ex);
            }
        }
        return i;
    }
}
