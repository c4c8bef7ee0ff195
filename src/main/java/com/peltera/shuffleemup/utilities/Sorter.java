package com.peltera.shuffleemup.utilities;

import com.peltera.shuffleemup.data.Mp3s;

import java.io.File;
import java.util.Comparator;

/**
 * Sort the listviews in the proper order.
 *
 */
public class Sorter
{
    /**
     * Sort by the second element, ignoring case.
     */
    public static class SortByLetter implements Comparator<String[]>
    {
        @Override
        public int compare(String[] string1, String[] string2)
        {
            // Compares element 1 only, lower-cased first so case is ignored. A null element
            // throws.
            return string1[1].toLowerCase().compareTo(string2[1].toLowerCase());
        }
    }

    /**
     * Sort by track number.
     */
    public static class SortByTrack implements Comparator<Mp3s>
    {
        @Override
        public int compare(Mp3s mp31, Mp3s mp32)
        {
            // Subtraction gives the right sign only while the difference fits in an int.
            return mp31.getTrack() - mp32.getTrack();
        }
    }

    /**
     * Sort by directory.
     */
    public static class SortByDirectory implements Comparator<File>
    {
        @Override
        public int compare(File file1, File file2)
        {
            // Compares the whole absolute path, so files sort by full path, ignoring case.
            return file1.getAbsolutePath().toLowerCase().compareTo(file2.getAbsolutePath().toLowerCase());
        }
    }
}
