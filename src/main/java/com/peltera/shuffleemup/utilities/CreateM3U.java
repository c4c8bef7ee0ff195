package com.peltera.shuffleemup.utilities;

import android.os.Environment;

import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the m3u playlists, one song file path a line, and keeps each playlist's row in the
 * Playlist table in step with its file.
 */
public class CreateM3U {

	private static final Logger log = Logger.getLogger(CreateM3U.class.getSimpleName());
	private static final File PLAYLISTS_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "ShuffleEmUp/Playlists");

	/**
	 * Creates name.m3u in ShuffleEmUp/Playlists and adds its row to the database.
	 *
	 * @param name  the playlist name, without extension
	 * @param paths the song file paths, in order
	 */
	public static void createFile(String name, ArrayList<String> paths) {
		log.info("createFile(...) " + name);
		File file = new File(PLAYLISTS_DIRECTORY, name + ".m3u");
		if (write(file, paths)) {
			ArrayList<String[]> songs = new ParsePlaylist(file).getAllSongs();
			MediaPlayerService.getMp3DatabaseData().insertIntoPlaylistDatabase(name, file.getAbsolutePath(),
					songs.size(), songs.isEmpty() ? "" : songs.get(0)[4]);
		}
	}

	/**
	 * Rewrites the playlist with the given songs.
	 *
	 * @param playlistPath the path of the playlist file
	 * @param paths        the song file paths, in order
	 */
	public static void savePlaylist(String playlistPath, ArrayList<String> paths) {
		log.info("savePlaylist(...) " + playlistPath);
		File file = new File(playlistPath);
		if (write(file, paths)) {
			updateRow(playlistPath, file);
		}
	}

	/**
	 * Adds a song to the end of a playlist.
	 *
	 * @param playlistPath the path of the playlist file
	 * @param id           the database id of the song
	 * @return true when the song was added
	 */
	public static boolean addSong(String playlistPath, Long id) {
		log.info("addSong(...) " + id + " to " + playlistPath);
		Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(id);
		return mp3 != null && append(playlistPath, Collections.singletonList(mp3.getFilePath()));
	}

	/**
	 * Adds the songs of one playlist to the end of another.
	 *
	 * @param targetPath the path of the playlist that gets the songs
	 * @param sourcePath the path of the playlist whose songs are added
	 * @return true when the songs were added
	 */
	public static boolean addPlaylist(String targetPath, String sourcePath) {
		log.info("addPlaylist(...) " + sourcePath + " to " + targetPath);
		List<String> paths = new ArrayList<>();
		for (String[] song : new ParsePlaylist(new File(sourcePath)).getAllSongs()) {
			paths.add(song[4]);
		}
		return append(targetPath, paths);
	}

	/**
	 * Renames the playlist file, keeping its extension and folder, and its row.
	 *
	 * @param playlistPath the path of the playlist file
	 * @param newName      the new name, without extension
	 * @return true when renamed; false when the name is taken or the file could not be renamed
	 */
	public static boolean renamePlaylist(String playlistPath, String newName) {
		log.info("renamePlaylist(...) " + playlistPath + " to " + newName);
		File file = new File(playlistPath);
		File renamed = new File(file.getParentFile(), newName + "." + FilenameUtils.getExtension(file.getName()));
		if (renamed.exists() || MediaPlayerService.getMp3DatabaseData().alreadyInDatabase("Playlist", "Name", newName)
				|| !file.renameTo(renamed)) {
			return false;
		}
		updateRow(playlistPath, renamed);
		return true;
	}

	/**
	 * Adds lines to the end of an existing playlist file.
	 */
	private static boolean append(String playlistPath, List<String> paths) {
		File file = new File(playlistPath);
		try {
			List<String> lines = FileUtils.readLines(file, "UTF-8");
			lines.addAll(paths);
			if (write(file, lines)) {
				updateRow(playlistPath, file);
				return true;
			}
		} catch (IOException e) {
			log.error("Error reading " + playlistPath, e);
		}
		return false;
	}

	/**
	 * Writes the lines to the file, creating its folder when needed.
	 */
	private static boolean write(File file, List<String> lines) {
		try {
			FileUtils.writeLines(file, "UTF-8", lines);
			return true;
		} catch (IOException e) {
			log.error("Error writing " + file, e);
			return false;
		}
	}

	/**
	 * Sets the row found by its old path to the file's name, path, track count and first song.
	 */
	private static void updateRow(String oldPath, File file) {
		ArrayList<String[]> songs = new ParsePlaylist(file).getAllSongs();
		MediaPlayerService.getMp3DatabaseData().updatePlaylist(FilenameUtils.removeExtension(file.getName()), oldPath,
				file.getAbsolutePath(), songs.size(), songs.isEmpty() ? "" : songs.get(0)[4]);
	}
}
