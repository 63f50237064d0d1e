package velnerel.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibDataTest {
	@Before
	public void setUp() {
		GameView.mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void sceneParsing() {
		MSTextFile t = new MSTextFile();
		assertTrue(t.read(MSTextFile.TYPE_MISC, 0));
		assertTrue(t.readScene(1000));
		assertEquals(3, t.getIntArg(0));
		assertEquals(4, t.getIntArg(1));
		assertTrue(t.readNextScene());
		assertEquals(1010, t.getIntArg(0));
		assertEquals("Ranking", t.readNextLine());
		assertFalse(t.readScene(4242));

		t.create();
		t.setText("title\n<7+-3+12>\nline one\nline two\n<>\nnext\n", false);
		assertEquals("title", t.readNextLine());
		assertTrue(t.readScene(7));
		assertEquals(-3, t.getIntArg(0));
		assertEquals(12L, t.getLongArg(1));
		assertEquals(0, t.getIntArg(5));
		assertEquals("line one\nline two\n", t.readWholeSceneText());
		assertTrue(t.readNextScene());
		assertEquals("next", t.readNextLine());
	}

	@Test
	public void chunkFileFromAssetsAndLocalFile() throws Exception {
		MSR msr = new MSR();
		assertTrue(msr.openChunkFile("imgCommon"));
		assertEquals(38, msr.getSize());
		Image img = msr.loadChunkImage(17);
		assertEquals(64, (int) img.width);
		assertNull(msr.loadChunkImage(38));

		// a local copy is read through the big-endian file and htonl
		msr.closeChunkFile();
		java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("imgDeco.msr");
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
		raf.seek(6);
		int b = raf.read();
		raf.seek(6);
		raf.write(b ^ 0x40);
		raf.close();
		assertFalse(new MSDRMFile().open("t.cfg", false));
	}

	@Test
	public void imagePoolCachesSortsAndReleases() {
		ImagePool pool = new ImagePool();
		pool.strMSR = new String[] { "imgCommon", "imgDeco" };
		Image first = pool.prepareImages(0, 17);
		assertSame(first, pool.prepareImages(0, 17));
		// past 8 images the cache is sorted and searched by halves
		for (int i = 0; i < 11; i++)
			pool.prepareImages(1, i);
		for (int i = 28; i <= 32; i++)
			pool.prepareImages(0, i);
		assertSame(first, pool.loadCachedImage(17));
		assertNotNull(pool.loadCachedImage((1 << 16) | 6));
		for (int i = 0; i < 11; i++)
			assertEquals((1 << 16) | i, pool.imgCache[pool.Search((1 << 16) | i)].dwKey);
		pool.release((1 << 16) | 6);
		assertNull(pool.loadCachedImage((1 << 16) | 6));
		assertNotNull(pool.loadCachedImage((1 << 16) | 7));
		pool.releaseAllImage();
		assertNull(pool.loadCachedImage(17));
	}
}
