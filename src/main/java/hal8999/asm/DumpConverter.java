/*
 * Checks a hexadecimal memory dump read line by line, loads its bytes into an address-indexed
 * array and returns a report of checksum mismatches. Each data line holds an address, 4, 8 or 16
 * data bytes, a line sum and optionally a block sum. Lines starting with a sum keyword hold column
 * totals for the data lines since the previous sum line. The kind of line sum is inferred from the
 * data: four candidates, differing in address seed and sign, are computed, and the one that alone
 * matches the given sum is kept for the rest of the dump. The first data line fixes the byte
 * count, the sum width and the separator text, and later lines must follow that layout. Format
 * errors, bad hex and read failures end the conversion with a FontException naming the line.
 */
package hal8999.asm;

import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Static-only helper; all conversion state lives in locals of convert, so separate calls share
 * nothing.
 */
public final class DumpConverter
{
   /**
    * Names for the sum kinds, indexed by the detected kind plus one, so the undecided value -1
    * maps to the first entry.
    */
   private static final String[] checkSumNames = {"unknown", "I/O", "ASCII", "RAM", "-ASCII"};

   /**
    * Aborts with a format error; convert catches it and rethrows it with the current line number
    * and text attached.
    */
   private static void fail(String message) throws FontException
   {
      throw new FontException("Dmp2Obj", message);
   }

   /**
    * Fills data with the dump bytes at their addresses and returns the mismatch report, followed
    * by the address range and the sum kind name. lineCount is the number of lines already read
    * from in, so reported line numbers count from the true start; the caller's variable is not
    * advanced. data must be large enough for every address written, since indexes come straight
    * from the dump.
    */
   public static String convert(int[] data, BufferedReader in, int lineCount) throws FontException
   {
      String line = "";
      StringBuffer report = new StringBuffer();

      // Addresses the dump never writes keep -1, which tells them apart from real zero bytes.
      Arrays.fill(data, -1);

      try
      {
         // ###### variable initialize
         boolean bottomOfDump   = false;
         boolean endOfDump      = false;
         int startAddress       = -1;
         int dumpAddress        = -1;
         int dumpSize           = -1;
         // Room for 16 data bytes, the line sum and a block sum.
         int[] dmpData          = new int[18];
         // Candidate line sums; the index plus one selects the name in checkSumNames.
         int[] checkSum         = new int[  4];
         int[] errorSum         = new int[  4];
         String keepLine        = null;
         String lineBar         = null;
         boolean sumLineFound   = false;
         int memoryDataCount    = 0;
         // Running column totals per sum kind since the last sum line: 16 byte columns plus the
         // line-sum column at index dumpSize.
         int[][] verticalSum    = new int[4][17];
         int[] errorVerticalSum = new int[4];
         boolean blockSum       = false;
         int blockStart         = -1;
         int hSum               = -1;
         int totalSum           = 0;
         int totalSumError      = 0;
         // Detected sum kind: -1 until one candidate alone matches a line's sum, then fixed for
         // the rest of the dump.
         int hSumIndex          = -1;
         String hSumDataWidth   = "FF";
         String addressLeft     = null;
         String sumLabel        = null;
         String sumErrorLabel   = null;
         String hSumFix         = null;
         // charUnit is the digit count of a sum field and mask keeps that many hex digits; both
         // are reset from the first data line.
         int charUnit           = 2;
         int mask               = 0xFF;
         int sumMode            = -1;

         while ((line = in.readLine()) != null)
         {
            ++lineCount;

            if (endOfDump)
            {
//             ### lines after *EOF are ignored
            }
            else
            {
               if (line.length() == 0)
               {
//                ### empty lines are ignored
               }
               else if (line.startsWith("-"))
                  bottomOfDump = true;
               else
               {
                  StringTokenizer st = new StringTokenizer(line, " ");
                  if (st.hasMoreTokens())
                  {
                     String tk = st.nextToken();

                     // Only the first token is tested here, so a line starting with ## or // is
                     // skipped whole.
                     if (tk.startsWith("##"))
                     {
//                      ### NOW Being Ignore
                     }
                     else if (tk.startsWith("//"))
                     {
//                      ### NOW Being Ignore
                     }
                     else if (tk.equals("*EOF"))
                        endOfDump = true;
                     else
                     {
                        // Lowercased so keywords match in any case; the hex parsing below accepts
                        // either case anyway.
                        tk = tk.toLowerCase();

                        if (tk.equals("add") || tk.equals("addr") || tk.equals("adrs"))
                        {
//                         ### address header line
                           String lineComment;

                           // Only the first header line is kept, without its comment, and its
                           // length sets the width of the dash bar unless a sum line set one
                           // first.
                           if (keepLine == null)
                           {
                              keepLine = stripComment(line);
                              lineComment = extractComment(line);
                              if (lineBar == null)
                                 lineBar = new StringBuffer().append(Log.repeat('-', keepLine.length())).append("\n").toString();
                           }
                           else
                              lineComment = extractComment(line);
                        }
                        else if (tk.startsWith("sum"))
                        {
//                         ###################### Check Vertical Sum ###################
                           if (dumpSize == -1)
                              fail("Illegal Format");

                           // The label covers the keyword plus the separator found on the first
                           // data line. addressLeft is set by then, because dumpSize only leaves
                           // -1 once a data line has been read.
                           if (sumLabel == null)
                           {
                              sumLabel = line.substring(0, 4 + addressLeft.length());
                              sumErrorLabel = new StringBuffer("### ").append(line.substring(4, 4 + addressLeft.length())).toString();
                           }

                           sumLineFound = true;

                           String  thisComment = "";

                           int index = 0;
                           // Same token rules as data lines: single characters are separators, ##
                           // and // end the values, a leading colon or dash is dropped.
                           while (st.hasMoreTokens())
                           {
                              tk = st.nextToken();
                              if (tk.length() == 1)
                                 continue;
                              if (tk.startsWith("##"))
                                 break;
                              else if (tk.startsWith("//"))
                              {
                                 thisComment = extractComment(line);
                                 break;
                              }

                              if (tk.startsWith(":") || tk.startsWith("-"))
                                 tk = tk.substring(1);

                              // At most 16 column totals plus the sum-column total fit.
                              if (index == 17)
                                 fail("Illegal Format");

                              dmpData[index++] = Integer.parseInt(tk, 16);
                           }

                           // Exactly dumpSize column values and one sum value are required.
                           if (index - 1 != dumpSize)
                              fail("Illegal Format");

                           if (lineBar == null)
                              lineBar = new StringBuffer().append(Log.repeat('-', 4 + addressLeft.length() + dumpSize * 3 + hSumFix.length() + charUnit)).append("\n").toString();

                           // Sum-line checksums are not seeded with an address, so candidates 0 to
                           // 2 come out equal; a match on them counts three times and leaves the
                           // kind undecided, and only candidate 3 can be chosen here.
                           checkSum[0] = checkSum[1] = checkSum[2] = checkSum[3] = 0;

                           // ### formatted values are computed but not collected
                           for (int i = 0; i < dumpSize; ++i)
                           {
                              dmpData[i] &= 0xFF;

                              Log.hex(dmpData[i], 1);

                              checkSum[0] += dmpData[i];
                              checkSum[1] += dmpData[i];
                              checkSum[2] += dmpData[i];
                           }

                           checkSum[3] = -checkSum[1];

                           Log.toHexDigits(dmpData[dumpSize], charUnit);

                           dmpData[dumpSize] &= mask;

                           // Kind detection: each candidate is cut to the sum width and compared
                           // with the given sum; with no match or several, the kind stays
                           // undecided. Once decided, only that candidate is masked and checked.
                           if (hSumIndex == -1)
                           {
                              int count = 0;
                              for (int i = 0; i < checkSum.length; ++i)
                              {
                                 checkSum[i] &= mask;
                                 if (checkSum[i] == dmpData[dumpSize])
                                 {
                                    hSumIndex = i;
                                    ++count;
                                 }
                              }
                              if (count > 1)
                                 hSumIndex = -1;
                           }
                           else
                              checkSum[hSumIndex] &= mask;

                           // While undecided, every candidate that disagrees gets an error tally.
                           if (hSumIndex == -1)
                           {
                              for (int i = 0; i < checkSum.length;  i++)
                              {
                                 Log.toHexDigits(checkSum[i], charUnit);
                                 if (checkSum[i] != dmpData[dumpSize])
                                    errorSum[i] ++;
                              }
                           }
                           else
                           {
                              // ### sumMode 0 : compare the whole sum, 1 : compare its low byte only
                              if (sumMode == -1)
                              {
                                 // Two-digit sums are compared whole. For wider sums the mode
                                 // depends on which value agrees with the given sum: the
                                 // horizontal sum gives mode 0, the accumulated sum column gives
                                 // mode 1; if both or neither agree, the mode stays -1 and is
                                 // tried again on the next sum line.
                                 if (charUnit == 2)
                                    sumMode = 0;
                                 else if (checkSum[hSumIndex] == dmpData[dumpSize] && (verticalSum[hSumIndex][dumpSize] & mask) != dmpData[dumpSize])
                                    sumMode = 0;
                                 else if (checkSum[hSumIndex] != dmpData[dumpSize] && (verticalSum[hSumIndex][dumpSize] & mask) == dmpData[dumpSize])
                                    sumMode = 1;
                              }

                              // With the mode still -1, a mismatch is formatted but not counted.
                              if (sumMode != 1 && checkSum[hSumIndex] != dmpData[dumpSize])
                              {
                                 Log.toHexDigits(checkSum[hSumIndex], charUnit);
                                 if (sumMode == 0)
                                    errorSum[hSumIndex] ++;
                              }
                              else if (sumMode == 1 && (checkSum[hSumIndex] & 0xFF) != (dmpData[dumpSize] & 0xFF))
                              {
                                 // The shown value is padded with asterisks to the sum width, e.g.
                                 // charUnit 4 gives two asterisks and two digits.
                                 Log.repeat('*', charUnit - 2);
                                 Log.toHexDigits(checkSum[hSumIndex], 2);
                                 errorSum[hSumIndex] ++;
                              }
                           }

                           // Column totals are verified only for kind 0; an undecided kind just
                           // counts one error, and kinds 1 to 3 skip the check.
                           if (hSumIndex == -1)
                           {
                              for (int i = 0; i < checkSum.length; ++i)
                              {
                                 if (i == 0)
                                 {
                                    errorVerticalSum[0] ++;
                                    for (int k = 0; k < dumpSize; ++k)
                                       Log.hex(verticalSum[i][k], 1);
                                    Log.toHexDigits(verticalSum[i][dumpSize], charUnit);
                                 }
                              }
                           }
                           else if (hSumIndex == 0)
                           {
                              // Counts agreeing columns out of dumpSize bytes plus the sum column.
                              int count = 0;
                              for (int k = 0; k < dumpSize; ++k)
                              {
                                 if ((verticalSum[hSumIndex][k] & 0xFF) == dmpData[k])
                                    ++count;
                              }

                              // In mode 0 the sum column is compared on its low byte, otherwise on
                              // the full sum width.
                              int sumMask = sumMode == 0 ? 0xFF : mask;
                              if ((verticalSum[hSumIndex][dumpSize] & sumMask) == (dmpData[dumpSize] & sumMask))
                                  ++count;

                              // count <= dumpSize means at least one of the dumpSize + 1 columns
                              // disagreed, e.g. 8 of 9 agreeing gives 8.
                              if (count <= dumpSize)
                              {
                                 errorVerticalSum[0] ++;
                                 report.append(sumErrorLabel);

                                 // Wrong columns show the computed total, correct ones three
                                 // blanks, so the report line lines up under the data columns.
                                 for (int k = 0; k < dumpSize; ++k)
                                 {
                                    if ((verticalSum[hSumIndex][k] & 0xFF) != dmpData[k])
                                       report.append(" ").append(Log.hex(verticalSum[hSumIndex][k], 1));
                                    else
                                       report.append("   ");
                                 }

                                 report.append(hSumFix);
                                 if ((verticalSum[hSumIndex][dumpSize] & mask) == (dmpData[dumpSize] & mask))
                                    report.append(Log.repeat(' ', charUnit));
                                 else
                                 {
                                    // Mode 0 shows two digits, left-padded with asterisks to the
                                    // sum width.
                                    int width = sumMode == 0 ? 2 : charUnit;
                                    report.append(Log.repeat('*', charUnit - width)).append(Log.toHexDigits(verticalSum[hSumIndex][dumpSize], width));
                                 }
                                 report.append("\n");
                              }
                           }

                           // Totals restart so the next sum line checks only the data lines after
                           // this one.
                           memoryDataCount = 0;
                           Arrays.fill(verticalSum[0], 0);
                           Arrays.fill(verticalSum[1], 0);
                           Arrays.fill(verticalSum[2], 0);
                           Arrays.fill(verticalSum[3], 0);
                        }
                        else
                        {
//                         ###################### Check Horizontal Sum ###################
                           bottomOfDump = false;

                           int address;

                           // Only the first data line's address token is read; each later line is
                           // placed dumpSize bytes after the previous one, wrapping at 0x10000,
                           // whatever address it shows.
                           if (dumpAddress == -1)
                           {
                              address =                                Integer.parseInt(tk, 16) & 0xFFFF;

                              dumpAddress = startAddress = address;
                              blockStart = dumpAddress;
                              // The character at index 5 is taken as the address separator when it
                              // is a colon or dash; the line must be at least six characters long.
                              String str = line.substring(5, 6);
                              if (!str.equals(":") && !str.equals("-"))
                                 addressLeft = "";
                              else
                                 addressLeft = new StringBuffer(" ").append(str).toString();
                           }
                           else
                              address = dumpAddress =  dumpAddress + dumpSize  & 0xFFFF;

                           // Start of the text echoed in the mismatch report.
                           String dataText = "" + Log.hex(address, 2) + addressLeft;

                           int     count     = 0;
                           String  dataLeft  = "";

                           if (dumpSize == -1)
                           {
                              // ### the first data line decides the line width and the sum format
                              String  dataTop   = null;

                              // Collects up to 18 values; dataTop keeps the last value token
                              // unstripped, and hSumDataWidth the stripped one, which sets the sum
                              // width.
                              while (st.hasMoreTokens())
                              {
                                 tk = st.nextToken();
                                 if (tk.startsWith("##"))
                                    break;
                                 else if (tk.startsWith("//"))
                                 {
                                    dataLeft = extractComment(line);
                                    break;
                                 }

                                 if (tk.length() == 1)
                                    continue;

                                 dataTop = tk;

                                 if (tk.startsWith(":") || tk.startsWith("-"))
                                    tk = tk.substring(1);

                                 if (count == 18)
                                    fail("Illegal Format");

                                 dmpData[count++] = Integer.parseInt(tk, 16);
                                 hSumDataWidth = tk;
                              }
                              // The byte count is the largest of 4, 8 or 16 that leaves room for a
                              // sum: 5 to 8 values give 4, 9 to 16 give 8, 17 or 18 give 16, and
                              // fewer than 5 fail.
                              dumpSize = 0;
                              if (count > 4)  dumpSize +=  4;
                              if (count > 8)  dumpSize +=  4;
                              if (count > 16) dumpSize +=  8;

                              if (dumpSize == 0)
                                 fail("Illegal Format");

                              // A value beyond the data and the line sum is a block sum, e.g. 10
                              // values with dumpSize 8.
                              if (count > dumpSize + 1)
                              {
                                 blockSum = true;
                                 hSum = dmpData[dumpSize + 1];
                              }

                              // The width of the last value sets the mask: two digits give 0xFF,
                              // four give 0xFFFF.
                              charUnit = hSumDataWidth.length();
                              mask = (1 << (charUnit << 2)) - 1;

                              // With a prefixed last value, hSumFix is a blank plus that prefix.
                              if (dataTop.startsWith(":") || dataTop.startsWith("-"))
                                 hSumFix = new StringBuffer(" ").append(dataTop.substring(0, dataTop.length() - charUnit)).toString();
                              else
                              {
                                 // Otherwise the text between the last data byte and the sum field
                                 // is recovered from the stripped line, skipping any block sum
                                 // field and its blank. With charUnit 2, in "AB  7A" end is 4 and
                                 // the scan from index 2 stops at B, giving two blanks; in "AB :
                                 // 7A" it stops at the colon at index 3 and takes " : " from index
                                 // 2.
                                 String stripped = stripComment(line);
                                 int end = stripped.length() - (blockSum ? (charUnit << 1) + 1 : charUnit);
                                 int pos = end - 2;

                                 while (pos >= 0)
                                 {
                                    char  ch = stripped.charAt(pos);
                                    if (ch == ' ')
                                        pos--;
                                    else
                                    {
                                        if (ch == ':' || ch == '-')
                                           hSumFix = stripped.substring(pos - 1, end);
                                        else
                                           hSumFix = stripped.substring(pos + 1, end);
                                        break;
                                    }
                                 }
                                 // With no non-blank found before the sum, it falls back to one
                                 // blank.
                                 if (hSumFix == null)
                                    hSumFix = " ";
                              }
                           }
                           else
                           {
                              while (st.hasMoreTokens())
                              {
                                 tk = st.nextToken();
                                 if (tk.startsWith("##"))
                                    break;
                                 else if (tk.startsWith("//"))
                                 {
                                    dataLeft = extractComment(line);
                                    break;
                                 }

                                 if (tk.length() == 1)
                                    continue;

                                 if (tk.startsWith(":") || tk.startsWith("-"))
                                    tk = tk.substring(1);

                                 // Values past the data and the line sum are taken as the block
                                 // sum; if there are several, the last one wins.
                                 if (count <= dumpSize)
                                    dmpData[count++] = Integer.parseInt(tk, 16);
                                 else
                                 {
                                    blockSum = true;
                                    hSum = Integer.parseInt(tk, 16);
                                 }
                              }
                              // Each later line must carry exactly the first line's byte count
                              // plus one sum.
                              if (count - 1 != dumpSize)
                                 fail("Illegal Format");
                           }

                           // ### the sums are seeded with the line address
                           checkSum[0] = 0;
                           // Candidate 1 adds both address bytes and candidate 2 only the low
                           // byte; e.g. address 1234 hex seeds 46 and 34 hex.
                           checkSum[1] = (dumpAddress & 0xFF) + (dumpAddress >>> 8);
                           checkSum[2] = dumpAddress & 0xFF;
                           checkSum[3] = -checkSum[1];

                           for (int i = 0; i < dumpSize; ++i)
                           {
                              dmpData[i] &= 0xFF;

                              dataText += (" " + Log.hex(dmpData[i] & 0xFF, 1));
                              // Bytes go straight into data at consecutive addresses; address is
                              // not wrapped inside this loop.
                              data[address++] = dmpData[i] & 0xFF;

                              checkSum[0] += dmpData[i];
                              checkSum[1] += dmpData[i];
                              checkSum[2] += dmpData[i];

                              // Column totals for the next sum line; kind 3 keeps them negated.
                              verticalSum[0][i] += dmpData[i];
                              verticalSum[1][i] += dmpData[i];
                              verticalSum[2][i] += dmpData[i];
                              verticalSum[3][i] -= dmpData[i];

                              memoryDataCount ++;
                           }
                           // Recomputed after the loop as the negation of candidate 1; masking
                           // below turns it into the two's complement, e.g. 1E hex becomes E2 with
                           // mask FF.
                           checkSum[3] = -checkSum[1];
                           // The block total uses the plain byte sum before masking.
                           totalSum += checkSum[0];

                           String sumText = "" + hSumFix + Log.toHexDigits(dmpData[dumpSize], charUnit);
                           if (hSum != -1)
                              sumText += (" " + Log.toHexDigits(hSum, charUnit));

                           // The given sum joins the column totals at its full parsed width,
                           // before masking.
                           int lineSum = dmpData[dumpSize];
                           verticalSum[0][dumpSize] += lineSum;
                           verticalSum[1][dumpSize] += lineSum;
                           verticalSum[2][dumpSize] += lineSum;
                           verticalSum[3][dumpSize] -= lineSum;

                           dmpData[dumpSize] &= mask;

                           // Same detection as on sum lines, now with address-seeded candidates.
                           // With one-byte sums: at address 1000 hex, bytes 01 02 03 04 and sum 0A
                           // match candidates 0 and 2, so the kind stays open; at 1004 hex the
                           // same bytes give 0A, 1E, 0E, E2 and only candidate 0 matches, fixing
                           // kind 0.
                           if (hSumIndex == -1)
                           {
                              int count0 = 0;

                              for (int i = 0; i < checkSum.length; ++i)
                              {
                                 checkSum[i] &= mask;
                                 if (checkSum[i] == dmpData[dumpSize])
                                 {
                                    hSumIndex = i;
                                    ++count0;
                                 }
                              }
                              if (count0 > 1)
                                 hSumIndex = -1;
                           }
                           else
                              checkSum[hSumIndex] &= mask;

                           if (hSumIndex == -1)
                           {
                              for (int i = 0; i < checkSum.length;  i++)
                              {
                                 Log.toHexDigits(checkSum[i], charUnit);
                                 if (checkSum[i] != dmpData[dumpSize])
                                    errorSum[i]++;
                              }
                           }
                           else
                           {
                              // Once the kind is decided, a wrong line sum is reported as the
                              // echoed line followed by ### and the computed value.
                              if (checkSum[hSumIndex] != dmpData[dumpSize])
                              {
                                 report.append(dataText).append(sumText).append(" ### ").append(Log.toHexDigits(checkSum[hSumIndex], charUnit)).append("\n");
                                 errorSum[hSumIndex]++;
                              }

                              // ### block sum over the lines since the last block sum
                              if (blockSum && hSum >= 0)
                              {
                                 // Block sums are checked only on lines that carry one and only
                                 // after the kind is decided; totalSum covers every line since the
                                 // previous block sum, including this one.
                                 int blockValue = totalSum & mask;
                                 if (blockValue != hSum)
                                 {
                                    // The reported range runs from the block start to the last
                                    // byte of this line.
                                    report.append("### ").append(Log.hex(blockStart, 2)).append("-").append(Log.hex(dumpAddress + dumpSize - 1, 2)).append(" ").append(Log.toHexDigits(blockValue, charUnit)).append("\n");
                                    totalSumError++;
                                 }
                                 // The next block starts after this line; hSum -1 and a zero total
                                 // wait for the next block sum.
                                 blockStart = dumpAddress + dumpSize;
                                 hSum = -1;
                                 totalSum = 0;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // ### data after the last sum line (the first sum while the kind is unknown, as on the sum lines)
         if (sumLineFound && memoryDataCount > 0)
         {
            // Column totals still pending at the end mean the dump did not close with a sum line;
            // one error is counted for the detected kind, or for kind 0 if undecided.
            int sumIndex = hSumIndex == -1 ? 0 : hSumIndex;
            errorSum     [sumIndex]++;
            errorVerticalSum[sumIndex]++;

            Log.repeat('0', charUnit);
            for (int k = 0; k < dumpSize; ++k)
               Log.hex(verticalSum[sumIndex][k], 1);
            Log.toHexDigits(verticalSum[sumIndex][dumpSize], charUnit);
         }

         String address = Log.hex(startAddress, 2) + "-" + Log.hex(dumpAddress + dumpSize - 1, 2);
         // The report ends with the covered range, from the first address to the last byte of the
         // last line, and the kind name; -1 maps to the first name.
         return report.append(address).append(" ").append(checkSumNames[hSumIndex + 1]).toString();
      }
      catch (IOException e)
      {
         // Read failures and bad hex are rewrapped with the running line number and text.
         throw new FontException("Dmp2Obj", e, "Line(" + lineCount + ") : " + line);
      }
      catch (NumberFormatException e)
      {
         throw new FontException("Dmp2Obj", e, "Line(" + lineCount + ") : " + line);
      }
      catch (FontException e)
      {
         // Format failures keep their message and gain the line position.
         throw new FontException("Dmp2Obj", "Converter Error", "Error : " + e.getMessage() + "\nLine(" + lineCount + ") : " + line);
      }
   }

   /**
    * Returns a blank plus the text from // up to the next " ##", or to the end; an empty string
    * when the line has no //.
    */
   private static String extractComment(String comment)
   {
      int     start, end;

      start = comment.indexOf("//");
      if (start == -1)
         return "";
      else
      {
         end = comment.indexOf(" ##", start);
         return new StringBuffer(" ").append(end == -1 ? comment.substring(start) : comment.substring(start, end)).toString();
      }
   }

   /**
    * Returns the line before any //, trimmed at both ends.
    */
   private static String stripComment(String line)
   {
      int     start;

      start = line.indexOf("//");
      if (start == -1)
         return line.trim();
      else
         return line.substring(0, start).trim();
   }
}
