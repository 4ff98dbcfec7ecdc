/*
 * Loads colour tables from text files for subclasses that store them through setColor. loadPalette
 * reads lines of R, G and B values separated by tabs, packs each into an opaque 0xffRRGGBB value
 * and hands it to setColor with a running colour index until data.length colours have been set.
 * When the file is short or cannot be read, the remaining entries come from data. The static
 * palette is a shared nine-entry default, and the remaining abstract methods are left entirely to
 * subclasses.
 */
package hal8999.blocks;

import hal8999.font.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class PaletteLoader {

  /**
   * Nine opaque colours: eight primaries, then dark grey 0xff404040, the same grey loadPalette
   * uses for a -1 entry.
   */
  protected static final int palette[];

  static {
    int[] set2 = {
    // Black, Green, Blue, Cyan, Red, Yellow, Magenta, White
    // DarkGrey
        0xff000000, 0xff00ff00, 0xff0000ff, 0xff00ffff,
        0xffff0000, 0xffffff00, 0xffff00ff, 0xffffffff,
        0xff404040, };
    int[] set1 = {
    // Black, Blue, Green, Cyan, Red, Magenta, Yellow, White
    // DarkGrey
        0xff000000, 0xff0000ff, 0xff00ff00, 0xff00ffff,
        0xffff0000, 0xffff00ff, 0xffffff00, 0xffffffff,
        0xff404040, };
    palette = new int[] {
    // Black, Blue, Red, Magenta, Green, Cyan, Yellow, White
    // DarkGrey
        0xff000000, 0xff0000ff, 0xffff0000, 0xffff00ff,
        0xff00ff00, 0xff00ffff, 0xffffff00, 0xffffffff,
        0xff404040, };
  }

  public abstract File paletteFile(int index, File dir);

  /**
   * index is passed unchanged to every setColor call, and ex is returned on every path, whether or
   * not reading succeeded.
   */
  protected final File loadPalette(String tag, int index,
      File ex, int[] data) {
    Log.info(tag, ex);
    // count limits how many colours are read; extra colour lines in the file are ignored.
    int count = data.length;
    int colorIndex = 0;
    BufferedReader reader = null;
    try {
      reader = Log.openReader(ex);
      String line;
      StringTokenizer token;
      String option;
      int temp;
      while ((line = reader.readLine()) != null) {
        if (line.length() == 0) {
          continue;
        }
        token = new StringTokenizer(line, "\t");
        if (!token.hasMoreTokens()) {
          continue;
        }
        option = token.nextToken();
        if (option.startsWith("//")) {
          continue;
        }
        // Lines starting with ## print their second token to the log and do not use a colour slot.
        if (option.startsWith("##")) {
          if (token.hasMoreTokens()) {
            Log.print(": "); // log
            Log.print(token.nextToken());
          }
          Log.print("\n");
          continue;
        }
        // R TAB G TAB B; R == -1 selects dark grey
        temp = Integer.decode(option).intValue();
        if (temp == -1) {
          setColor(index, colorIndex, 0xff404040);
        } else {
          // Example: 255, 128, 0 packs to 0xff000000 | 0xff0000 | 0x8000 | 0 = 0xffff8000;
          // Integer.decode also accepts values written like 0x80.
          setColor(index, colorIndex,
              (0xff << 24)
                  | (temp << 16)
                  | (Integer.decode(token.nextToken()).intValue() << 8)
                  | (Integer.decode(token.nextToken()).
                      intValue()));
        }
        colorIndex++;
        if (colorIndex == count) {
          break;
        }
      }
      return ex;
    } catch (IOException e) {
      Log.error(tag, e);
    } catch (NoSuchElementException e) {
      // A line with fewer than three values throws here, which ends the read at that colour.
      Log.error(tag, e);
    } catch (NumberFormatException e) {
      Log.error(tag, e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.warn(tag, e);
        }
      }
      // Runs on success too: after a file of 5 colours with count 9, slots 5 to 8 take data[5] to
      // data[8], and after a full read the loop does nothing.
      for (; colorIndex < count; colorIndex++) {
        setColor(index, colorIndex, data[colorIndex]);
      }
    }
    return ex;
  }

  /**
   * color = 0xffRRGGBB
   */
  protected abstract void setColor(int index, int colorIndex, int color);

  public abstract void select(int position);

  public abstract int pick(boolean forward);

  public static boolean supportsPalette() {
    return false;
  }

  public abstract void loadFile(File machine);

  public abstract void showFile(File file, int length, int offset);

}
