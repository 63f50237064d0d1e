/*
 * Holds a text buffer of scenes, each starting with a '<' header such as <12+3+-4> and followed by
 * lines ending in '\n', with layout tags between pairs of '&'. Text comes from localized assets,
 * another MSTextFile, a string, or a stream that may be decrypted and have tags replaced.
 * getTextInfo keeps nTotalChar equal to the length and the buffer ending in a line break. nFilePos
 * is the shared read cursor: readScene moves it to the first line after a header and fills arg,
 * and the readers and doAutoLineFeed start from it and stop at the next '<'. create or a read has
 * to run before the methods that touch the buffer.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class MSTextFile
{
  public static final int TYPE_DLG = 0;
  public static final int TYPE_MISC = 1;
  public static final int TYPE_TALK = 2;
  public static final int TYPE_HELP = 3;
  /**
   * Asset subdirectory for each TYPE_ constant, indexed by read(int, int).
   */
  static String [] strType = 
          {"txtDlg/"  ,  // dialog
           "txtMisc/" ,  // misc texts
           "txtTalk/" ,  // talking
           "txtHelp/"};  // help/guide

  /**
   * strNewLine is the line separator, and strSceneMark is the '<' that starts each scene header.
   */
  static String strNewLine = String.valueOf('\n');
  static String strSceneMark = String.valueOf('<');
  /**
   * nParamCount counts the arguments of the last scene read; nTotalChar is the buffer length, kept
   * by getTextInfo and the insert methods.
   */
  public int nParamCount, nTotalChar;
  int nFilePos;
  /**
   * When true, findScene returns the first matching scene; otherwise it picks a random one among
   * all matches.
   */
  boolean bQuickSearch = true;

  private StringBuffer strText = null;
  /**
   * Numeric arguments of the current scene header; during a findScene that is not quick it holds
   * the positions of the matches instead.
   */
  private Vector<Long> arg = new Vector<Long>();

  public void create()
  {
    strText = new StringBuffer();
    nTotalChar = 0;
    nFilePos = 0;
  }

  /**
   * Loads a whole asset as UTF-8, sizing the buffer from available(). Any failure returns false so
   * that read(int, int) can try the next path.
   */
  private boolean read(String strFileName)
  {
    try
    {
      InputStream in = GameView.mContext.getAssets().open(strFileName);
      int nBytes = in.available();
      byte[] b = new byte[nBytes];
      in.read(b);
      in.close();
      strText = new StringBuffer(new String(b, 0, nBytes, "utf-8"));
      Dos2Unix();
    }
    catch (Exception ex)
    {
      Log.d("TextFile", "Error openning file " + strFileName);
      return false;
    }

    getTextInfo();
    nFilePos = 0;
    return true;
  }

  private void Dos2Unix()
  {
    // converting \r\n to \n (Windows to Unix)
    int n = 0;
    // Each deletion removes the '\r' and pulls the '\n' back to n, so n++ steps past it: "a\r\nb"
    // becomes "a\nb".
    while ((n = strText.indexOf("\r\n", n)) >= 0)
    {
      strText.deleteCharAt(n);
      n++;
    }
  }

  public StringBuffer getBuffer()
  {
    return strText;
  }

  /**
   * Returns true for the first path that loads; for TYPE_TALK and 7 under fr_FR it tries
   * txtTalk/7.txt under fr_FR/, fr/, en/ and then the root.
   */
  public boolean read(int nType, int nID)
  {
    String filename = strType[nType] + nID + ".txt";         // txtDlg/1234.txt   etc.
    return  read(Locale.getDefault() + "/" + filename) ||    // locale directory
            read(Locale.getDefault().getLanguage() + "/" + filename) ||    // language directory
            read("en/" + filename) ||                        // English directory
            read(filename);                                  // default text file in root directory
  }

  /**
   * Reads up to nBytes, looping because read may return fewer; a read error or the end of the
   * stream ends the loop and only the bytes received are used. Always returns true, and a decoding
   * failure keeps the previous text.
   */
  public boolean read(InputStream is, int nBytes, boolean toDecrypt, boolean replaceTags)
  {
    byte[] b = new byte[nBytes];
    int n, offset = 0;
    while (nBytes > 0)
    {
      n = 0;
      try
      {
        n = is.read(b, offset, nBytes);
      }
      catch (Exception e)
      {
        nBytes = 0;
      }
      // end of stream
      if (n < 0)
        break;
      offset += n;
      nBytes -= n;
    }

    if (toDecrypt)
      MSNetwork.DecryptBuffer(b, 0, offset);

    try
    {
      String strT = new String(b, 0, offset, "utf-8");
      // ';' becomes a line break before "&#59&" is turned into ';', so escaped semicolons stay in
      // the text.
      if (replaceTags)
      {
        // Replace all tags here:
        strT = strT.replace("\r\n", "")
            .replace(";", "\n")
            .replace("&#47&", "/")
            .replace("&#59&", ";")
            .replace("&#60&", "<");
      }
      strText = new StringBuffer(strT);
    }
    catch (Exception e)
    {

    }
    nFilePos = 0;
    getTextInfo();
    return true;
  }

  public void clear()
  {
    nTotalChar = 0;
    nFilePos = 0;
    strText.setLength(0);
  }

  /**
   * Copies t's text only; the cursor goes to 0 and the arguments are not copied.
   */
  public void set(MSTextFile t)
  {
    nTotalChar = 0;
    nFilePos = 0;

    if (strText != null)
    {
      strText.setLength(0);
      strText.append(t.strText);                               // reuse the existing buffer
    }
    else
      strText = new StringBuffer(t.strText);                   // allocate a new buffer


    getTextInfo();
  }

  public void setText(String strBuffer, boolean append)
  {
    if (!append)
      clear();

    // The text goes in at the cursor. With append false, clear has reset the cursor to 0, so the
    // buffer is replaced; with append true it lands at the current read position.
    strText.insert(nFilePos, strBuffer);
    getTextInfo();
  }

  public void refresh()
  {
    nFilePos = 0;
  }

  public void getTextInfo()
  {
    nTotalChar = strText.length();
    // Adds a missing final line break, so "abc" becomes "abc\n" with nTotalChar 4. An empty buffer
    // stays empty.
    if (nTotalChar > 0 && strText.lastIndexOf("\n") != nTotalChar - 1)
    {
      strText.append('\n');
      nTotalChar++;
    }
  }

  /**
   * Missing arguments read as 0.
   */
  public int getIntArg(int nIndex)
  {
    if (arg.size() > nIndex)
      return (int) arg.get(nIndex).longValue();
    else
      return 0;
  }

  public long getLongArg(int nIndex)
  {
    if (arg.size() > nIndex)
      return arg.get(nIndex);
    else
      return 0L;
  }


  /**
   * Reads a number from nPos up to the first '+', '\n', '>' or '&' and leaves nFilePos on that
   * stop character. Other characters are ignored, and any '-' makes the result negative. From the
   * '1' of "12+3>" it returns 12 with nFilePos on '+'. With no stop character the cursor does not
   * move.
   */
  public long getLong(int nPos)
  {
    long nRet = 0L;
    boolean bSigned = false;
    for (int p = nPos; p < nTotalChar; p++)
    {
      int c = strText.charAt(p);
      if (c == '+' || c == '\n' || c == '>' || c == '&')
      {
        nFilePos = p;
        break;
      }
      if (c == '-')
        bSigned = true;

      if (c >= '0' && c <= '9')
      {
        c -= '0';
        nRet = nRet * 10 + c;
      }
    }

    return (bSigned) ? -nRet  : nRet;
  }

  /**
   * Reads only the leading decimal digits, with no sign: "40&" gives 40 and "&" gives 0. Used for
   * tag values right after the tag letter.
   */
  public int getParam(int nPos)
  {
    int nRet = 0;
    for (int p = nPos; p < nTotalChar; p++)
    {
      int c = strText.charAt(p);
      if (c < '0' || c > '9')
        break;

      c -= '0';
      nRet = nRet * 10 + c;
    }
    return nRet;
  }

  /**
   * Looks for c0 on the current line. When it is found the cursor moves past it; when the line
   * break comes first the cursor is left one character before that break, so locate(1) then
   * reaches the next line.
   */
  boolean moveTo(char c0)
  {
    int p = nFilePos;
    while (p < nTotalChar)
    {
      char c = strText.charAt(p);
      if (c == '\n')
      {
        nFilePos = p - 1;
        return false;
      }

      if (c == c0)
      {
        nFilePos = p + 1;
        return true;
      }
      p++;
    }

    nFilePos = p;
    return false;
  }

  /**
   * Returns the position of the '<' of the wanted header, or -1. With -1 only the next header from
   * the cursor is checked, and it matches only when its number reads 0. getLong moves the cursor
   * as a side effect.
   */
  public int findScene(int nScene)
  {
    arg.clear();
    if (nScene < -1 || strText.length() == 0) return -1;

    int p = (nScene == -1) ? nFilePos : 0, nCount = 0;
    while ((p = strText.indexOf(strSceneMark, p)) >= 0)
    {
      p++;
      long n = getLong(p);
      if (nScene == -1)
        return (n == 0) ? p - 1 : -1;

      if (n == nScene)
      {
        if (bQuickSearch)
          return p - 1;

        // store scene pointer (position of '<')
        arg.add(nCount++, p - 1L);
      }
    }

    if (nCount > 0)
    {
      Random generator = new Random( );
      generator.setSeed(Calendar.getInstance().getTime().getTime());

      // With matches at 10, 50 and 90, nCount is 3 and one of the three is chosen by the
      // time-seeded generator.
      return arg.get(Math.abs(generator.nextInt() % nCount)).intValue();
    }

    return -1;
  }

  /**
   * Moves the cursor just past the nLine-th line break after it; when fewer breaks remain, the
   * cursor stays.
   */
  private void locate(int nLine)
  {
    int p = nFilePos;
    int n = 0;
    while ((p = strText.indexOf(strNewLine, p)) >= 0)
    {
      n++;
      p++;
      if (nLine <= n)
      {
        nFilePos = p;
        return;
      }
    }
  } 

  /**
   * Counts line breaks from nStartPos up to the next '<' or the end, which gives the lines left in
   * a scene.
   */
  public int countLine(int nStartPos)
  {
    int p = nStartPos, n = 0;
    while (p < nTotalChar)
    {
      int c = strText.charAt(p);
      if (c == '\n')
        n++;

      if (c == '<')
        break;
      p++;
    }
    return n;
  }

  /**
   * Drops text from the start of the buffer through the nLine-th line break, so 2 on "a\nb\nc\n"
   * leaves "c\n". The cursor is not adjusted.
   */
  public void removeLine(int nLine)
  {
    int p = 0;
    while ((p = strText.indexOf(strNewLine, p)) >= 0)
    {
      p++;
      nLine--;
      if (nLine <= 0)
      {
        strText.delete(0, p);
        nTotalChar = strText.length();
        break;
      }
    }
  }

  public boolean readNextScene()
  {
    return readScene(-1);
  }

  public boolean readScene(int nScene)
  {
    nParamCount = 0;
    // Any value below -1 just rewinds to the start and reports success.
    if (nScene < -1)
    {
      nFilePos = 0;
      return true;
    }

    nFilePos = findScene(nScene);
    if (nFilePos == -1)
    {
      nFilePos = 0;
      return false;
    }
    
    // Each '+' in the header adds one numeric argument, for example <12+3+-4> gives args 3 and -4.
    // A search that was not quick left the matching scenes' positions in arg.
    arg.clear();
    while (moveTo('+'))
    {
      arg.add(getLong(nFilePos));
      nParamCount++;
    }
    // The header's last moveTo leaves the cursor on the '>' just before the line break, so this
    // steps to the first text line.
    locate(1);
    return true;
  }

  /**
   * Both insert methods keep nTotalChar equal to the buffer length.
   */
  public boolean insertLineFeed(int pos)
  {
    strText.insert(pos, '\n');
    nTotalChar++;
    return true;
  }

  public boolean insertDash(int pos)
  {
    strText.insert(pos, '-');
    nTotalChar++;
    return true;
  }


  /**
   * Wraps the scene text from the cursor up to the next '<' to rectW pixels, using paint widths.
   * With bResetPosition, line breaks and dashes are inserted into the buffer; otherwise it only
   * counts. Returns the number of line breaks passed, existing ones included. With bParseTags,
   * text between '&' pairs is read as layout tags and not measured.
   */
  public int doAutoLineFeed(Paint paint, int rectW, int nLineHeight, int nCHWValue, boolean bResetPosition, boolean bParseTags)
  {
    char[] c = new char[1];
    int nLineBreak = 0;
    int p = nFilePos;
    int nLineCount = 0;
    // nOffsetX is the indent in pixels, nOffsetY the height still under a vertical offset,
    // nOffsetYNext a pending offset that g, G or Z applies, and fRealX the width of the current
    // line.
    int nOffsetX = 0, nOffsetY = 0, nOffsetYNext = 0;
    float fRealX = 0, fMarginR = 0;
    int nMargin = 0;

    // line breaking algorithm (fast)

    boolean bStringMode = false, bExpectParams = false;
    for (; p < nTotalChar; p++)
    {
      char b = strText.charAt(p);
      if (b == '<') break;
      // The indent stays while a vertical offset is still positive: after &y3& with nLineHeight
      // 20, nOffsetY is 60 and the indent resets at the third line break.
      if (b == '\n')
      {
        nLineCount++;
        nOffsetY -= nLineHeight;
        nLineBreak = 0;
        if (nOffsetY <= 0)
          nOffsetX = 0;
        fRealX = 0;
      }
      else
      {
        if (bStringMode)
        {
          // just skip
          if (b == '"')
            bStringMode = false;
          continue;
        }
        if (bParseTags)
        {
          if (b == '&')
          {
            // The first '&' opens a tag and the next one closes it. The letter after the opening
            // '&' picks the action, and getParam reads the digits that follow it.
            bExpectParams = !bExpectParams;
            if (bExpectParams)
              switch (strText.charAt(p + 1))
              {
                case '"':     // quoted text, skipped up to the closing quote
                  p++;
                  bStringMode = true;
                  break;

                case '~':
                case '#':
                case 'M':
                case '=':
                  // A large negative width keeps this line from wrapping until fRealX is reset.
                  fRealX = -99999f;
                  break;

                case '&':     // escaped '&'
                  c[0] = '&';
                  fRealX += paint.measureText(c, 0, 1);
                  break;
                case ',':     // escaped '<'
                  c[0] = '<';
                  fRealX += paint.measureText(c, 0, 1);
                  break;
                case '.':     // escaped '>'
                  c[0] = '>';
                  fRealX += paint.measureText(c, 0, 1);
                  break;

                case 'g':
                case 'G':
                case 'Z':
                  // A value of 10000 or more leaves the indent and offset unchanged; otherwise the
                  // margin is added to the indent and the pending vertical offset takes effect.
                  if (getParam(p + 2) < 10000)
                  {
                    nOffsetX += nMargin;
                    nOffsetY = nOffsetYNext;
                  }
                  break;

                case 'y':     // vertical offset in lines
                  nOffsetY = getParam(p + 2) * nLineHeight;
                  break;
                case 'I':     // carry
                  fRealX += nLineHeight;
                  break;
                case 'T':     // Reset line offset and paragraph
                  nOffsetY = 0;
                  nOffsetX = 0;
                // T falls through here, so the line width is reset too.
                case 't':     // Reset line offset
                  fRealX = 0;
                  break;
                case 's':     // Spacing
                  fRealX += getParam(p + 2);
                  break;
                case 'S':     // ASpacing
                  fRealX = getParam(p + 2) - 0;
                  nOffsetY = 0;
                  nOffsetX = 0;
                  break;
                case 'v':     // vertical offset (pixels)
                  nOffsetYNext = getParam(p + 2);
                  break;
                case 'V':     // vertical offset (percent)
                  nOffsetYNext = getParam(p + 2) * nCHWValue / 100;
                  break;
                case 'w':     // X offset (pixels)
                  nOffsetX = getParam(p + 2);
                  break;
                case 'W':     // X offset (percent of width)
                  nOffsetX = getParam(p + 2) * rectW / 100;
                  break;
                case 'h':     // Horizontal space (pixels)
                  nMargin = getParam(p + 2);
                  break;
                case 'H':     // Horizontal space (percent of width)
                  nMargin = getParam(p + 2) * rectW / 100;
                  break;
                case 'k':     // right margin (pixels)
                  fMarginR = getParam(p + 2);
                  break;
                case 'K':     // right margin (percent of width)
                  fMarginR = getParam(p + 2) * rectW / 100;
                  break;
                case 'n':     // line feed tag
                  // The three characters of the tag are removed even when only counting, and
                  // nTotalChar follows.
                  strText.delete(p, p + 3);
                  nTotalChar -= 3;
                  // While a vertical offset remains, one line per nLineHeight is counted, and also
                  // inserted when bResetPosition, until the offset is used up; then the indent and
                  // width restart. nOffsetY 50 with nLineHeight 20 gives three lines.
                  if (nOffsetY > 0)
                  {
                    while (nOffsetY > 0)
                    {
                      if (bResetPosition)
                      {
                        insertLineFeed(p);
                        p++;
                      }
                      nOffsetY -= nLineHeight;
                      nLineCount++;
                    }

                    nOffsetY = 0;
                    nLineBreak = 0;
                    nOffsetX = 0;
                    fRealX = 0;
                  }
                  else
                    insertLineFeed(p);
                  // p-- cancels the loop's p++, so the character now at p is examined next. In the
                  // else branch that is the inserted line break, which then gets counted. The
                  // closing '&' went with the tag, hence bExpectParams is cleared.
                  p--;
                  bExpectParams = false;
                  break;

                default:
                  break;
              }
            continue;
          }
          else if (bExpectParams)
            continue;
        }

        // measure the character and look for a break position

        if (" ;,.)]}\u201d".indexOf(b) >= 0 && !(p < nTotalChar - 1 && ")]}\u201d".indexOf(strText.charAt(p + 1)) >= 0))
          nLineBreak = p + 1;

        // Opening brackets and quotes are break points before themselves, so a wrap does not leave
        // them at a line end.
        if ("\u201c([{".indexOf(b) >= 0)
          nLineBreak = p;

        c[0] = b;
        fRealX += paint.measureText(c, 0, 1);
        // On overflow the last break point is used; without one, the current character starts the
        // new line. In "hello world" overflowing at 'r', the space set nLineBreak to 6, and a line
        // break goes in at 6.
        if (nOffsetX + fRealX > rectW - fMarginR)
        {
          if (nLineBreak > 0)
          {
            // If the last break point is more than 8 characters back, the word is hyphenated at p
            // instead: the dash ends the line and the line feed follows it. Counting alone inserts
            // nothing.
            if (p - nLineBreak > 8)
            {
              if (bResetPosition)
                insertDash(p++);
              nLineBreak = p;
            }
          }
          else
            nLineBreak = p;

          if (bResetPosition)
          {
            // The next iteration lands on the inserted '\n', which counts the line and resets the
            // width.
            p = nLineBreak - 1;
            insertLineFeed(nLineBreak);
            nLineBreak = 0;
          }
          else
          {
            nLineCount++;
            nOffsetY -= nLineHeight;
            if (nOffsetY <= 0)
              nOffsetX = 0;

            // Counting mode does the same line bookkeeping here and resumes at the break point.
            p = nLineBreak - 1;
            nLineBreak = 0;
            fRealX = 0;
          }
        }
      }
    }
    return nLineCount;
  }

  /**
   * Returns the text from the cursor to the next '<' or the end, and moves the cursor there; null
   * when nothing lies between.
   */
  public String readWholeSceneText()
  {
    int nPos = nFilePos;
    int p = strText.indexOf(strSceneMark, nPos);
    if (p < 0) p = strText.length();

    String s = null;
    if (nFilePos < p)
      s = strText.substring(nFilePos, p);
    nFilePos = p;

    return s;
  }

  public byte [] readBase64()
  {
    String ts = readWholeSceneText();
    if (ts != null)
    {
      // Decodes with the URL-safe Base64 alphabet after surrounding whitespace is trimmed.
      return Base64.decode(ts.trim(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
    return null;
  }

  /**
   * Replaces characters nStart to nEnd with strIndex and refreshes the length, adding back a final
   * line break if needed.
   */
  public void replace(String strIndex, int nStart, int nEnd)
  {
    strText.replace(nStart, nEnd, strIndex);
    getTextInfo();
  }

  /**
   * Like readWholeSceneText, but leaves the cursor where it is and keeps only text outside '&'
   * pairs: "Hi &w10&there" gives "Hi there".
   */
  public String readPlainSceneText()
  {
    int s = nFilePos;
    int p = strText.indexOf(strSceneMark, s);
    String t = "";
    boolean bAcceptChars = false;
    if (p < 0) p = strText.length();

    // Drop the &...& tag sections, leaving plain text
    s = nFilePos;
    while (s < p)
    {
      int i = strText.indexOf("&", s);
      if (i >= 0 && i <= p)
      {
        bAcceptChars = !bAcceptChars;
      }
      else
      {
        i = p;
        bAcceptChars = true;
      }

      if (bAcceptChars && i > s)
        t += strText.substring(s, i);

      s = i + 1;
    }

    return t;
  }

  /**
   * Returns the next line without its line break, "" for an empty line and null at the end. A '<'
   * inside the line ends the text there and leaves the cursor on it, so a line starting with '<'
   * gives null until a scene is read.
   */
  public String readNextLine()
  {
    if (nFilePos >= nTotalChar)
      return null;

    int s = nFilePos, p = strText.indexOf(strNewLine, s);
    if (p < 0) 
      p = nTotalChar;
    
    if (s == p)
    { 
      // empty line...
      nFilePos = s + 1;
      return "";
    }
    String strLine = strText.substring(s, p);
    
    // stop at the next scene marker
    int i = strLine.indexOf(strSceneMark);
    if (i >= 0)
    {
      nFilePos = s + i;
      return (i != 0) ? strLine.substring(0, i) : null;
    }

    nFilePos = Math.min(p + 1, nTotalChar);
    return strLine;
  }

  public String toString()
  {
    return strText.toString();
  }
}
