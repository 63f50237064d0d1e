/*
 * Reads numbered chunks from a packed file whose header is a chunk count followed by count+1
 * offsets, so chunk i spans offset[i] up to offset[i+1]. openChunkFile looks in localized assets,
 * then in app storage, and keeps either an asset stream or a RandomAccessFile open with the offset
 * table. The load methods size a buffer from two neighbouring offsets and hand it to loadChunk,
 * which skips forward on the stream or seeks in the file. The static helpers work on files in the
 * app files directory.
 */
package velnerel.lib;

import android.graphics.Movie;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class MSR
{
  InputStream is = null;                                              // Only for embedded resources string
  RandomAccessFile sf = null;                                         // for local files (on internal storage)
  /**
   * Chunk start positions; entry i+1 is also where chunk i ends.
   */
  int [] offset = null;
  /**
   * lPos is the byte position the asset stream has reached; nSize is the chunk count plus one.
   */
  int lPos = 0, nSize = 0;
  String strChunkFile = "", strFilePath = "";
  int LastRID = -1;

  public synchronized int getSize() { return nSize-1; }

  public synchronized boolean openChunkFile(String strFile)
  {
    
    // Asking again for the file that is already open keeps its stream and offset table.
    if (strFile.equals(strChunkFile))
      return true;
    
    if (is != null)
    	closeChunkFile();

    if (sf != null)
    {
      try { sf.close(); } 
      catch (IOException e) {}
      sf = null;
    }

    strChunkFile = strFile;
    if (!strFile.endsWith(".msr"))
      strFile += ".msr";

    // Search order, e.g. for "map" under fr_FR: fr_FR/map.msr, fr/map.msr, en/map.msr, map.msr,
    // then map.msr in app storage.
    if (_open(Locale.getDefault() + "/" + strFile) ||
        _open(Locale.getDefault().getLanguage() + "/" + strFile) ||
        _open("en/" + strFile) ||
        _open(strFile) ||
        _openLocal(strFile))
    {
      // The header has just been read, so the stream is taken to stand where the first chunk
      // starts.
      lPos = offset[0];
      return true;
    }

    // Nothing is open, so the next call with this name tries again.
    strChunkFile = "";
    return false;
  }

  public boolean _open(String strFile)
  {
    try
    {
      is = GameView.mContext.getAssets().open(strFile);
      // The count is read low byte first; one more offset than chunks is stored.
      nSize = readInt() + 1;
      offset = new int[nSize];
      for (int i = 0; i < nSize; i++)
        offset[i] = readInt();

      strFilePath = strFile;
    }
    catch (Exception ex)
    {
      return false;
    }

    // With sf cleared, loadChunk takes the asset stream branch.
    sf = null;
    return true;
  }

  /**
   * Opens the copy in app storage. Header values are read with RandomAccessFile.readInt and passed
   * through MSNetwork.htonl, and is is cleared so loadChunk takes the random-access branch.
   */
  public boolean _openLocal(String strFile)
  {
    is = null;
    File file = getMSRFile(strFile);
    
    if (file.exists() == false)
    	return false;
    
    try
    {
      sf = new RandomAccessFile(file, "r");
      nSize = MSNetwork.htonl(sf.readInt()) + 1;
      offset = new int[nSize];
      for (int i = 0; i < nSize; i++)
      {
        int n = sf.readInt();
        offset[i] = MSNetwork.htonl(n);
      }
    }
    catch (Exception ex)
    {
      Log.d("velnerel.lib", "File load error:" + ex.toString());
      return false;
    }
    return true;
  }


  /**
   * Fills data with chunk nIndex. data must have exactly the chunk's length, because lPos is then
   * set to the next chunk's start. Errors are swallowed and leave data unfilled.
   */
  public synchronized void loadChunk(int nIndex, byte[] data)
  {
    if (is != null)
    {
      try
      {
    	  
        // The asset stream only moves forward: from lPos 500, a chunk at 1200 skips 700 bytes,
        // while a chunk at 100 reopens the asset and skips 100 from the start.
        if (lPos <= offset[nIndex])
        {
          if (lPos < offset[nIndex])
            new DataInputStream(is).skipBytes(offset[nIndex] - lPos);
        }
        else
        {
          is.close();
          is = null;
          is = GameView.mContext.getAssets().open(strFilePath);          // re-open
          new DataInputStream(is).skipBytes(offset[nIndex]);
        }
        // An asset stream may give fewer bytes than asked at a time, so the skips and the read go
        // on until they have all.
        new DataInputStream(is).readFully(data);
        lPos = offset[nIndex + 1];
      }
      catch (Exception ex)
      {

      }
    }
    else if (sf != null)
    {
      try
      {
        // Random access needs no position tracking, so the seek goes straight to the chunk.
        sf.seek(offset[nIndex]);
        sf.read(data);
        lPos = offset[nIndex + 1];
      }
      catch (IOException e)
      {
        Log.d("velnerel.lib", "MSR error in RA file");
      }
    }
  }
  
  public synchronized Movie loadChunkMovie(int nIndex)
  {
    if (nIndex >= getSize()) return null;
    // The buffer length is the gap to the next offset; offsets 40 and 140 give 100 bytes.
    byte [] ba = new byte[ offset[nIndex + 1] - offset[nIndex] ];
    loadChunk(nIndex, ba);
    Movie m = Movie.decodeByteArray(ba, 0, ba.length);
    return m;
  }

  public synchronized Image loadChunkImage(int nIndex)
  {
    if (nIndex >= getSize()) return null;
    byte [] ba = new byte[ offset[nIndex + 1] - offset[nIndex] ];
    loadChunk(nIndex, ba);
    Image b = null;
    try
    {
      b = Image.createImage(ba, 0, ba.length);
      // Adjust resolution
      if (GameView.rX >= 1.5f)
      {
        // At rX 2 the image is scaled by 0.5.
        float scale = 1f / GameView.rX;
        b.transformImage(scale);
      }
    }
    // Handling OOM errors
    catch (OutOfMemoryError Ooe)
    {
    }
    return b;
  }

  public synchronized byte[] loadData(int nIndex)
  {
    if (nIndex >= getSize()) return null;
    byte [] ba = new byte[ offset[nIndex + 1] - offset[nIndex] ];
    loadChunk(nIndex, ba);
    return ba;
  }

  public int readInt(byte data[], int pos)
  {
    // Big-endian: bytes 00 00 01 02 give 258.
    return (((int)(data[pos] & 0xff)) << 24) + (((int)(data[pos+1] & 0xff)) << 16) + (((int)(data[pos+2] & 0xff)) << 8) + (((int)(data[pos+3] & 0xff)));
  }

  public void writeInt(byte[] out, int pos, int n)
  {
    // Inverse of readInt(byte[], int), high byte first.
    out[pos + 3] = (byte)(n & 0xff);
    out[pos + 2] = (byte)((n >> 8) & 0xff);
    out[pos + 1] = (byte)((n >> 16) & 0xff);
    out[pos] = (byte)((n >> 24) & 0xff);
  }

  public synchronized int readInt()
      throws Exception
  {
    // Low byte first, unlike readInt(byte[], int): bytes 02 01 00 00 give 258.
    return (int)is.read() | (int)is.read() << 8 | (int)is.read() << 16 | (int)is.read() << 24;
  }

  public synchronized void closeChunkFile()
  {
	  offset = null;
	  try {
		 if (is != null) is.close();
		 if (sf != null) sf.close();
	 } catch (Exception e) {
	 }
    
    is = null;
    sf = null;
    // A null name means the next openChunkFile opens again, whatever name it gets.
    strChunkFile = null;
  }

  public static boolean isExist(String path)
  {
    if (path == null) return false;
    return getMSRFile(path).exists();
  }
  
  public static boolean isExist(String path, int nLength) {
	  if (path == null)
		  return false;
	  return getMSRFile(path).length() == nLength;
  }

  public static boolean remove(String path)
  {
    // A null path counts as removed.
    if (path == null) return true;
    return getMSRFile(path).delete();
  }

  public static File getMSRFile(String name)
  {
    if (name == null) name = "";
    return new File(GameView.mContext.getFilesDir().getAbsolutePath(), name);
  }

  public static long getAvailableDiskSpace()
  {
    // File.getUsableSpace exists only from API level 9, so older systems report Integer.MAX_VALUE.
    if (Build.VERSION.SDK_INT < 9)
      return 0x7FFFFFFF;
    // get fake directory to make sure it exists
    File file = getMSRFile("pv");
    // Try to create new directories if necessary
    file.mkdir();

    // Measured on the pv directory inside the app files directory, which is created first.
    return file.getUsableSpace();
  }
  
  public static long getModified(String path)
  {
    if (path == null) return 0;
    File file = getMSRFile(path);
    // 0 stands for a null path or a missing file.
    return file.exists() ? file.lastModified() : 0;
  }
}
