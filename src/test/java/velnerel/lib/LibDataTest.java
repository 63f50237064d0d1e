/*
 * Tests of the data classes: MSTextFile's scene text, MSR chunk files read from the assets and
 * from a local copy, MSDRMFile's checked config file, speech across a restart, and ImagePool's
 * image cache. A scene is marked by a line in angle brackets: a number followed by '+'-separated
 * arguments. readScene finds a scene, getIntArg and getLongArg read its arguments, and
 * readNextLine and readWholeSceneText read its lines.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import velnerel.device.Device;

@RunWith(RobolectricTestRunner.class)
public class LibDataTest {
	@Before
	public void setUp() {
		GameView.mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void sceneParsing() {
		MSTextFile t = new MSTextFile();
		// Reads the MISC text shipped with the app: scene 1000 has arguments 3 and 4, the scene
		// after it has 1010 as its first argument, and no scene 4242 exists.
		assertTrue(t.read(MSTextFile.TYPE_MISC, 0));
		assertTrue(t.readScene(1000));
		assertEquals(3, t.getIntArg(0));
		assertEquals(4, t.getIntArg(1));
		assertTrue(t.readNextScene());
		assertEquals(1010, t.getIntArg(0));
		assertEquals("Ranking", t.readNextLine());
		assertFalse(t.readScene(4242));

		t.create();
		// The mark <7+-3+12> gives argument 0 = -3 and argument 1 = 12, and an index past those
		// two, such as 5, reads 0. The empty mark <> ends scene 7's text.
		t.setText("title\n<7+-3+12>\nline one\nline two\n<>\nnext\n", false);
		assertEquals("title", t.readNextLine());
		assertTrue(t.readScene(7));
		assertEquals(-3, t.getIntArg(0));
		assertEquals(12L, t.getLongArg(1));
		assertEquals(0, t.getIntArg(5));
		assertEquals("line one\nline two\n", t.readWholeSceneText());
		assertTrue(t.readNextScene());
		assertEquals("next", t.readNextLine());

		// without the quick search a scene is picked among those of its number, with its own arguments
		t.setText("<7+5>\nfirst\n<7+5>\nsecond\n", false);
		t.bQuickSearch = false;
		assertTrue(t.readScene(7));
		assertEquals(5, t.getIntArg(0));
		assertEquals(1, t.nParamCount);

		t.setText("one\ntwo\nthree\n", false);
		// removeLine(1) takes out "one", so the next lines read are "two" and "three".
		t.removeLine(1);
		assertEquals("two", t.readNextLine());
		assertEquals("three", t.readNextLine());
	}

	@Test
	public void longWordsAreHyphenatedAtTheLineEnd() {
		MSTextFile t = new MSTextFile();
		t.create();
		t.setText("A Unbreakablewordthatgoesonandon\n", false);
		android.graphics.Paint p = new android.graphics.Paint();
		// w is the width of "A Unbreakablew", so the long word cannot fit on one line and has to
		// be split.
		int w = (int) p.measureText("A Unbreakablew");
		// counting the lines leaves the text as it is
		int nLines = t.doAutoLineFeed(p, w, 24, 0, false, true);
		assertTrue(nLines > 1);
		assertEquals("A Unbreakablewordthatgoesonandon\n", t.readWholeSceneText());
		t.setText("A Unbreakablewordthatgoesonandon\n", false);
		// With the fifth argument true, the text is rewritten: each hyphen must end a line and
		// never start the next one.
		t.doAutoLineFeed(p, w, 24, 0, true, true);
		String s = t.readWholeSceneText();
		assertTrue(s, s.contains("-\n"));
		assertFalse(s, s.contains("\n-"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chunkFileFromAssetsAndLocalFile() throws Exception {
		MSR msr = new MSR();
		// imgCommon holds 38 chunks, so the indexes run 0..37 and 38 gives null.
		assertTrue(msr.openChunkFile("imgCommon"));
		assertEquals(38, msr.getSize());
		Image img = msr.loadChunkImage(17);
		assertEquals(64, (int) img.width);
		assertNull(msr.loadChunkImage(38));

		// a local copy is read through the big-endian file and htonl
		msr.closeChunkFile();
		java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("imgDeco.msr");
		// The asset is copied to the path MSR.getMSRFile gives, so openChunkFile finds it as a
		// local file.
		File f = MSR.getMSRFile("localDeco.msr");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.close();
		MSR local = new MSR();
		assertTrue(local.openChunkFile("localDeco"));
		assertEquals(11, local.getSize());
		assertEquals(240, (int) local.loadChunkImage(2).width);
		assertEquals(550, (int) local.loadChunkImage(6).height);

		// a name that fails to open fails again
		assertFalse(local.openChunkFile("noSuchFile"));
		assertFalse(local.openChunkFile("noSuchFile"));

		// content that is no image gives no image
		File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
		FileOutputStream o = new FileOutputStream(txt);
		o.write("not a picture".getBytes());
		o.close();
		assertNull(Image.createImage(android.net.Uri.fromFile(txt), 32, 32));
	}

	@Test
	public void drmFileRoundTripAndCorruption() throws Exception {
		MSDRMFile w = new MSDRMFile();
		assertTrue(w.open("t.cfg", true));
		w.writeInt(42);
		w.writeBool(true);
		w.writeVarString("uuid-1");
		w.close();

		MSDRMFile r = new MSDRMFile();
		assertTrue(r.open("t.cfg", false));
		assertEquals(42, r.readInt());
		assertTrue(r.readBool());
		assertEquals("uuid-1", r.readVarString());
		r.close();

		File f = RuntimeEnvironment.getApplication().getFileStreamPath("t.cfg");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// Flipping the 0x40 bit of the byte at offset 6 must make open fail, so the file's check
		// covers that byte.
		raf.seek(6);
		int b = raf.read();
		raf.seek(6);
		raf.write(b ^ 0x40);
		raf.close();
		assertFalse(new MSDRMFile().open("t.cfg", false));
	}

	@Test
	public void speechStartsAgainWithTheGame() {
		// A first game is paused, stopped and destroyed, then a second one is started; the second
		// game's mTts must exist and not be shut down.
		Device.start().frame().controller.pause().stop().destroy();
		TextToSpeech tts = (TextToSpeech) Device.field(Device.start().frame().view, "mTts");
		assertNotNull(tts);
		assertFalse(shadowOf(tts).isShutdown());
	}

	@Test
	public void imagePoolCachesSortsAndReleases() {
		ImagePool pool = new ImagePool();
		// strMSR lists the chunk files by index, and an image is cached under file << 16 | chunk.
		// So chunk 17 of imgCommon is 17, and chunk 6 of imgDeco is (1 << 16) | 6 = 65542.
		pool.strMSR = new String[] { "imgCommon", "imgDeco" };
		Image first = pool.prepareImages(0, 17);
		assertSame(first, pool.prepareImages(0, 17));
		// past 8 images the cache is sorted and searched by halves
		for (int i = 0; i < 11; i++)
			pool.prepareImages(1, i);
		// With the first image, 11 from imgDeco and these 5, the cache holds 17 entries, well past
		// 8.
		for (int i = 28; i <= 32; i++)
			pool.prepareImages(0, i);
		assertSame(first, pool.loadCachedImage(17));
		assertNotNull(pool.loadCachedImage((1 << 16) | 6));
		for (int i = 0; i < 11; i++)
			assertEquals((1 << 16) | i, pool.imgCache[pool.Search((1 << 16) | i)].dwKey);
		// Releasing by key drops only that entry; its neighbour, chunk 7, stays cached.
		pool.release((1 << 16) | 6);
		assertNull(pool.loadCachedImage((1 << 16) | 6));
		assertNotNull(pool.loadCachedImage((1 << 16) | 7));
		// an image that is not cached is released as nothing
		pool.releaseImage(1, 6);
		pool.releaseAllImage();
		assertNull(pool.loadCachedImage(17));
	}
}
