package com.peltera.shuffleemup.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The song tags the app reads and writes: the star rating kept in the mp3 file, genres given by
 * number, and the artist's picture taken from a song with a front cover.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3TagsTest {

	private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
	private Mp3DatabaseData mp3DatabaseData;

	@Before
	public void startPlayerService() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.peltera.shuffleemup_preferences", 0)
				.edit().putString("scanPaths", music.getAbsolutePath()).commit();
		Robolectric.buildService(MediaPlayerService.class).create();
		mp3DatabaseData = MediaPlayerService.getMp3DatabaseData();
	}

	/** Stars given to a song go into its file (POPM 0-255), and a new scan of the file reads them. */
	@Test
	public void ratingIsWrittenIntoTheFileAndReadByTheNextScan() throws Exception {
		File song = TestMusic.mp3(new File(music, "song.mp3"), "Band", "Album", "Song", "Rock", 1, "2015", 2);
		scan();
		long id = Long.parseLong(row(song)[0]);
		Mp3s mp3 = mp3DatabaseData.getMp3(id);

		// As Now Playing's and the lists' rating bars do.
		mp3.setRatingFromUser(4);

		assertEquals("196", ((MP3File) AudioFileIO.read(song)).getID3v2Tag().getFirst(FieldKey.RATING));
		// With the row gone (a new install, say), the next scan reads the song from its file again.
		Mp3DatabaseData.delete(id);
		scan();
		assertEquals("4", row(song)[5]);
	}

	/** A genre given by its ID3 number is stored under the genre's name, numbers above 127 too. */
	@Test
	public void genreNumbersAreStoredAsNames() throws Exception {
		File rock = m4a("rock.m4a", "(17)");
		File indie = m4a("indie.m4a", "131");
		scan();
		ArrayList<String> genres = new ArrayList<>();
		for (String[] genre : mp3DatabaseData.getGenreArrayList()) {
			genres.add(genre[0]);
		}
		assertEquals("[Indie, Rock]", genres.toString());
		assertEquals(rock.getAbsolutePath(), mp3DatabaseData.getColumnSongArrayList("Rock", "Genre").get(0)[6]);
	}

	/** The artist's picture comes from the artist's song that has a front cover. */
	@Test
	public void artistArtComesFromTheSongWithAFrontCover() throws Exception {
		File plain = TestMusic.mp3(new File(music, "plain.mp3"), "Band", "One", "Plain", "Rock", 1, "2015", 2);
		scan();
		File covered = TestMusic.mp3(new File(music, "covered.mp3"), "Band", "Two", "Covered", "Rock", 1, "2016", 2);
		AudioFile audioFile = AudioFileIO.read(covered);
		Artwork cover = ArtworkFactory.getNew();
		cover.setBinaryData(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		cover.setMimeType("image/png");
		cover.setPictureType(3);
		audioFile.getTag().setField(cover);
		audioFile.commit();
		scan();
		assertEquals(covered.getAbsolutePath(), mp3DatabaseData.getAllArtistsArray().get(0)[4]);
	}

	/** An m4a file whose genre the media retriever reads as the given text. */
	private File m4a(String name, String genre) throws Exception {
		File file = new File(music, name);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
				MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
		return file;
	}

	private String[] row(File song) {
		return mp3DatabaseData.getIdFromPath("Collection", "FilePath", song.getAbsolutePath());
	}

	/** The "Scan" action, run until the scanner stops itself after rebuilding its tables. */
	private void scan() throws Exception {
		ScanFilesOnPhoneService scanner = Robolectric.buildService(ScanFilesOnPhoneService.class).create().get();
		scanner.onStartCommand(new Intent("Scan"), 0, 1);
		assertTrue(Host.waitFor(() -> shadowOf(scanner).isStoppedBySelf()));
	}
}
