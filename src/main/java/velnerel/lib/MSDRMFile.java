/*
 * Stores small save records in a private app file: a 4-byte big-endian CRC of the payload, then
 * the payload, with the whole buffer scrambled by a keystream derived from a fixed Random seed and
 * the device's ANDROID_ID. For reading, open loads, decodes and checks the file, and the read
 * methods then return values in sequence. For writing, open(name, true) starts a fresh buffer and
 * the write methods append to it; close fills in the CRC, scrambles the buffer and writes the
 * file. Values must be read back in the order and types they were written.
 */
package velnerel.lib;

import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class MSDRMFile {
  // 1 이상: CRC 시드 사용, 2 이상: 데이터 암호화 추가
  public static int SECURE_LEVEL = 2;

  /**
   * Shared by all instances and reseeded before each pass, so every pass regenerates the same
   * 256-byte table.
   */
  static Random rnd = new Random();

  private int crcSeed = 0xFFFFFFFF;
  private int otpSeed = 20110420;
  public int RMS_MAX_SIZE = 4096;

  private FileInputStream hInFile;
  private FileOutputStream hOutFile;

  private byte[] keyBytes;
  String strKey;

  private int nPosition = 0;
  public int nFileSize;
  private boolean bWriteMode = false;

  byte[] iobuffer = null;
  byte[] otp = new byte[256];
  private int[] crc_table = null;

  public MSDRMFile() {
    init();
  }

  public MSDRMFile(int initialSize) {
    RMS_MAX_SIZE = initialSize;
    init();
  }

  public void init() {
    if (SECURE_LEVEL > 0) {
      crcSeed = 1801680230;
    } else {
      crcSeed = 0xFFFFFFFF;
    }
    otpSeed = 20110420;
    try {
      // The key depends on the device, so a file from another device decodes to different bytes
      // and almost always fails the CRC check in open.
      keyBytes = Settings.System.getString(GameView.mContext.getContentResolver(),Settings.System.ANDROID_ID).getBytes();
    } catch (Exception e) {
      keyBytes = "88Light".getBytes();
    }
  }

  public static void delete(String str) {
    ContextWrapper cw = new ContextWrapper(GameView.mContext);
    try {
      cw.deleteFile(str);
    } catch (Exception e) {
    }
  }

  public boolean open(String filename, boolean _writeable) {

    nPosition = 0;
    bWriteMode = _writeable;
    hInFile = null;
    hOutFile = null;
    strKey=filename;
    ContextWrapper cw = new ContextWrapper(GameView.mContext);
    try {
      if (!_writeable) {
        hInFile = cw.openFileInput(filename);
        iobuffer = new byte[hInFile.available()];
        hInFile.read(iobuffer);
      } else {
        iobuffer = new byte[RMS_MAX_SIZE];
        // 첨부터 4byte는 CRC를 쓸 자리
        nPosition = 4;
        // Only the starting capacity; chksize may grow the buffer past it.
        nFileSize = RMS_MAX_SIZE - nPosition;
        return true;
      }
    } catch (Exception e) {
      if (_writeable) {
        Log.d("RMS", "RMS.open():" + e.toString());
      }
      return false;
    }

    // OTP값 계산하는 부분
    try {
      nFileSize = iobuffer.length - 4;
      decrypt();
      // crc 계산하는 부분
      if (readInt() != crc(iobuffer, 4, iobuffer.length - 4, crcSeed)) {
        close();
        return false;
      }
    } catch (Exception e) {
      android.util.Log.d("RMS", "RMS.open():" + e.toString());
      return false;
    }
    return true;
  }

  public void close() {
    try {
      if (bWriteMode) {
        ContextWrapper cw = new ContextWrapper(GameView.mContext);
        hOutFile = cw.openFileOutput(strKey, ContextWrapper.MODE_PRIVATE);

        // The CRC covers bytes 4 to nPosition; encrypt scrambles the whole buffer, but each byte's
        // keystream depends only on its index, so the unused tail does not change the bytes
        // written.
        writeInt(iobuffer, 0, crc(iobuffer, 4, nPosition - 4, crcSeed));
        encrypt();

        hOutFile.write(iobuffer,0, nPosition);
        hOutFile.close();
        hOutFile = null;
        iobuffer=null;
      }

      if (hInFile != null) {
        hInFile.close();
        hInFile = null;
        iobuffer=null;
      }
    } catch (Exception e) {
      Log.d("RMS", "RMS.close():" + e.toString());
    }
  }

  void decrypt() {
    if (SECURE_LEVEL >= 2) {
      rnd.setSeed(otpSeed); // Magic Number
      rnd.nextBytes(otp);
      int l = keyBytes.length;

      // Subtracts the keystream byte that encrypt added: with key bytes 97 and 98, byte 0 uses
      // otp[97], byte 1 otp[195], and byte 2 otp[292 & 0xff] = otp[36].
      for (int i = 0, p = 0; i < iobuffer.length; i++) {
        byte b = iobuffer[i];
        p += keyBytes[i % l];
        iobuffer[i] = (byte) (b - otp[p & 0xff]);
      }
    }
  }

  // 키 바이트를 누적한 값으로 OTP 값을 골라 각 바이트에 더한다.
  void encrypt() {
    if (SECURE_LEVEL >= 2) {
      rnd.setSeed(otpSeed); // Magic Number
      rnd.nextBytes(otp);

      int l = keyBytes.length;
      for (int i = 0, p = 0; i < iobuffer.length; i++) {
        byte b = iobuffer[i];
        p += keyBytes[i % l];
        iobuffer[i] = (byte) (b + otp[p & 0xff]);
      }
    }
  }

  // Read data function


  public boolean eof() {
    // In read mode this counts the 4-byte CRC header in the length.
    return nPosition >= iobuffer.length;
  }

  public boolean readBool() {
    // Any value other than 1 reads back as false.
    return readInt() == 1;
  }

  public byte readByte() {
    return iobuffer[nPosition++];
  }


  public int readInt() {
    int value = readInt(iobuffer, nPosition);
    nPosition += 4;
    return value;
  }

  public int readInt(byte b[], int nStart) {
    return ((b[nStart] & 0xff) << 24) + ((b[nStart + 1] & 0xff) << 16)
            + ((b[nStart + 2] & 0xff) << 8) + (b[nStart + 3] & 0xff);
  }

  public long readLong() {
    long v = 0;
    for (int n = 0, i = 56; n < 8; n++, i -= 8) {
      v |= (long) (iobuffer[nPosition++] & 0xff) << i;
    }
    return v;
  }

  public void readIntArray(int[] buffer) {
    for (int n = 0; n < buffer.length; n++) {
      buffer[n] = readInt();
    }
  }

  public void readByteArray(byte[] b) {
    System.arraycopy(iobuffer, nPosition, b, 0, b.length);
    nPosition += b.length;
  }

  public String readString(int nLen) {
    byte[] b = new byte[nLen];
    readByteArray(b);
    // trim drops the NUL padding added by writeString, along with leading and trailing spaces.
    return new String(b).trim();
  }

  public String readVarString() {
    int nLen=readInt();
    // A zero length yields null, so an empty string reads back as null.
    if (nLen==0) return null;
    byte[] b = new byte[nLen];
    readByteArray(b);
    return new String(b).trim();
  }

  // Write data function

  private void chksize(int nLen) {
    if (iobuffer.length < nPosition + nLen) {
      byte[] tmp = new byte[iobuffer.length];

      System.arraycopy(iobuffer, 0, tmp, 0, nPosition);
      // Grows by at least 4096 bytes and keeps the first nPosition bytes: a 4096-byte buffer at
      // position 4094 that needs 4 more becomes 8192.
      iobuffer = new byte[Math.max(iobuffer.length + 4096, nPosition + nLen)];
      System.arraycopy(tmp, 0, iobuffer, 0, nPosition);
    }
  }

  public void writeBool(boolean v) {
    writeInt(v ? 1 : 0);
  }

  public void writeByte(byte v) {
    chksize(1);
    iobuffer[nPosition++] = v;
  }

  public void writeInt(int v) {
    chksize(4);
    writeInt(iobuffer, nPosition, v);
    nPosition += 4;
  }

  public void writeInt(byte[] dst, int nOffset, int value) {
    dst[nOffset + 3] = (byte) ((value) & 0xff);
    dst[nOffset + 2] = (byte) ((value >> 8) & 0xff);
    dst[nOffset + 1] = (byte) ((value >> 16) & 0xff);
    dst[nOffset + 0] = (byte) ((value >> 24) & 0xff);
  }

  public void writeLong(long v) {
    // High word first, matching the big-endian order readLong expects.
    writeInt((int) (v >> 32 & 0xffffffff));
    writeInt((int) (v & 0xffffffff));
  }

  public void writeIntArray(int[] buffer) {
    for (int n = 0; n < buffer.length; n++) {
      writeInt(buffer[n]);
    }
  }

  public void writeByteArray(byte[] b) {
    chksize(b.length);

    System.arraycopy(b, 0, iobuffer, nPosition, b.length);
    nPosition += b.length;
  }

  public void writeString(String str, int nLen) {
    chksize(nLen);
    byte[] b = new byte[nLen];
    // Longer strings are cut to nLen bytes and shorter ones zero-padded, so the field keeps a
    // fixed width.
    System.arraycopy(str.getBytes(), 0, b, 0, Math.min(nLen, str.getBytes().length));
    writeByteArray(b);
  }

  public void writeVarString(String str) {
    int nLen=0;
    byte[] b=null;
    if (str!=null) {
       b=str.getBytes();
       nLen=b.length;
    }
    writeInt(nLen);
    if (b!=null) writeByteArray(b);
  }

  // CRC check Sum function

  protected void make_crc_table() {
    // Builds the standard reflected CRC-32 lookup table; update_crc builds it on first use.
    crc_table = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) == 1) {
          c = 0xEDB88320 ^ (c >>> 1);
        } else {
          c = c >>> 1;
        }
      }
      crc_table[n] = c;
    }
  }

  protected int update_crc(int crc, byte buf[], int f, int l) {
    if (crc_table == null)
      make_crc_table();
    int c = crc;
    for (int n = 0; n < l; n++) {
      c = (crc_table[(c ^ buf[n + f]) & 0xFF] ^ (c >>> 8));
    }
    return c;
  }

  protected int crc(byte buf[], int f, int l, int seed) {
    // SECURE_LEVEL 0 seeds with 0xFFFFFFFF, giving plain CRC-32; other levels use the fixed seed
    // from init, so writer and reader must use the same level.
    return ~update_crc(seed, buf, f, l);
  }

}
