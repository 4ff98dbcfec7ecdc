/*
 * Converts a tab-separated cas script into tape output, one line at a time. Each line is a
 * comment, a "##" text line, a label comment, a "*" tag or a bare file name. Tags and file
 * extensions map to numeric format codes that choose which writer receives the tape. The current
 * directory, IPL name, source file and resource path persist from one line to the next. Errors are
 * rethrown as FontException carrying the line number and the line's text, and the tape is closed
 * in every case.
 */
package hal8999.tape;

import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.blocks.KeyBuffer;
import hal8999.blocks.RelayDriver;
import hal8999.blocks.TapeImageWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/** cas ファイルフォーマット変換用クラス
 *
 */

public final class CasConverter  {
	
	static {
		String[] versions = new String[] {
				"CasUtil : Version 6.6.3",
				"IplUtil : Version 6.1.0",
				"BinUtil : Version 6.0.1",
				"BasUtil : Version 6.1.1",
				"CmuUtil : Version 1.0.0",
				"N80Util : Version 6.0.0",
				"Tk8Util : Version 6.0.0",
				"T88Util : Version 6.3.1",
				"CmtUtil : Version 6.5.39",
				"DatUtil : Version 6.0.1"
		};
	}
	
	
	/** cas ファイルをカセットテープ形式に変換
	 * 
	 * @param tape	カセットテープインスタンス
	 * @param file	cas ファイル
	 * @param target	サブタイトル判定コード
	 * @throws FontException
	 */
	
	public static String convert(TapeStream tape, File file, String target)  throws FontException {
		// File.length returns 0 for a missing file as well, so both cases are rejected before any
		// reader is opened.
		if (file.length() == 0) {
			throw new FontException("CasUtil", "No Data / File Not Found", file);
		}
		String dir = file.getParent();
		BufferedReader reader = null;
		try {
			reader = Log.openReader(file);
			return convertLines(tape, reader, target, dir);
		}
		catch (IOException e) {
			throw new FontException("CasUtil", e, file);
		}
		catch (FontException e) {
			// Wraps the converter's own error again so that it also carries the file.
			throw new FontException(e, file);
		}
		finally {
			// Runs on success and on failure alike, so the tape is closed even when conversion
			// stops partway.
			tape.close();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {
					Log.error("CasUtil", e2);
				}
			}
		}
	}
	
	
	/** cas ファイルをカセットテープ形式に変換 (Private)
	 * 
	 * @param tape	カセットテープインスタンス
	 * @param reader	cas ファイルリーダー
	 * @param target	サブタイトル判定コード
	 * @param baseDir	cas ファイル親ディレクトリ
	 * @throws FontException
	 */

	private static String convertLines(TapeStream tape, BufferedReader reader, String target, String baseDir) throws FontException {
		
		// A value of -1 means no label has been opened yet; the first content line that is not
		// *TITLE opens one with the default title.
		int mode = -1;
		String label = " < No Title >";
		String currentDir = baseDir;
		String iplName = null;
		String resourcePath = null;
		File sourcefile = null;
		int lineNo = 0;
		String line = "";
		
		try {			
			while ((line = reader.readLine()) != null) {				
				lineNo++;
				
				// Tab 区切りで分割後、先頭がコメントでないものが対象
				
				StringTokenizer st;
				String value;
				
				// Skips empty lines, lines made only of tabs (which yield no token) and lines
				// whose first token starts with "//".
				if (line.length() != 0
						&& (st = new StringTokenizer(line, "\t")).hasMoreTokens()
						&& !(value = st.nextToken()).startsWith("//")){				

					if (value.startsWith("##")){	// ## で開始 : テキスト追加
						if (st.hasMoreTokens()) {
							tape.addText(st.nextToken());
						} else {
							tape.addText("");
						}
					}
					
					// *xxx TAG 解析
					
					else if (value.equals("*SRC")) {	// ソースファイルのディレクトリ変更
						// Relative directories resolve against the script's own directory, not
						// against the directory set by an earlier *SRC.
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							currentDir = Log.resolvePath(baseDir, value);
						}
					}
					
					else if (value.equals("*TITLE")) {	// タイトル指定
						mode = 0;
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							label = value;
						} else {
							label = " < Title Not Defined >";
						}
						tape.beginLabel(label);
					}
					
					else if (value.equals("*OUT") || value.equals("*OBJ")) {	// 出力指定は無視
					}
					
					else {
						if (mode == -1) {
							tape.beginLabel(label);
							mode = 0;
						}
						
						if (value.startsWith("%%")) {	// %% で開始 : ラベルコメント指定
							if (st.hasMoreTokens()) {
								tape.appendLabelName(st.nextToken());
							}
							tape.appendLabelName("\n");
							continue;
						}
						
						int formatCode;
						// Codes are grouped by range: 0 through 13 need no file, 20 names an IPL,
						// 30 through 36 read a source file, and 40 and up take a resource path.
						if (value.startsWith("*")) {
							
							// TAG を CASUTIL フォーマット識別コードに変換
							
							if (value.equals("*USART")) {
								formatCode = 0;
							} else if (value.equals("*MARK")) {
								formatCode = 10;
							} else if (value.equals("*SPACE")) {
								formatCode = 11;
							} else if (value.equals("*BLANK")) {
								formatCode = 12;
							} else if (value.equals("*INDEX")) {
								formatCode = 13;
							} else if (value.equals("*IPL")) {
								formatCode = 20;
							} else if (value.equals("*BIN")) {
								formatCode = 30;
							} else if (value.equals("*BAS")) {
								formatCode = 31;
							} else if (value.equals("*CMU")) {
								formatCode = 32;
							} else if (value.equals("*N80")) {
								formatCode = 33;
							} else if (value.equals("*TK8")) {
								formatCode = 34;
							} else if (value.equals("*T88")) {
								formatCode = 35;
							} else if (value.equals("*CMT")) {
								formatCode = 36;
							} else if (value.equals("*KEY")) {
								formatCode = 40;
							} else if (value.equals("*PNL")) {
								formatCode = 41;
							} else {
								continue;	// 未定義 TAG は無視
							}
							
							// 20 以降の TAG は第 1 引数にファイル名が必須
							
							if (formatCode >= 20) {
								// A tag from 20 upward with no file argument, or with a
								// commented-out one, is dropped for that line, and the previous
								// file values remain in place.
								if (!st.hasMoreTokens() || (value = st.nextToken()).startsWith("//")) {
									continue;
								}
								if (formatCode == 20) {
									iplName = value;
								} else if (formatCode >= 40) {
									resourcePath = Log.resolvePath(currentDir, value);
								} else {
									sourcefile = Log.resolveFile(currentDir, value);
								}
							}
						}
						
						else {	// ファイル解析
							String filename = value;
							
							// 拡張子を抽出し CASUTIL フォーマット識別コードに変換
							
							String ext;
							// The match is case-insensitive, and any extension not listed falls
							// through to code 36.
							if ((ext = filename.toLowerCase()).endsWith(".bin")) {
								formatCode = 30;	// Bin
							} else if (ext.endsWith(".bas")) {
								formatCode = 31;	// Bas
							} else if (ext.endsWith(".cmu")) {
								formatCode = 32;	// Cmu
							} else if (ext.endsWith(".n80")) {
								formatCode = 33;	// N80
							} else if (ext.endsWith(".tk8")) {
								formatCode = 34;	// Tk8
							} else if (ext.endsWith(".t88")) {
								formatCode = 35;	// T88
							} else {
								formatCode = 36;	// Cmt
							}

							sourcefile = Log.resolveFile(currentDir, filename);
						}
						
						switch (formatCode) {
						
						case 0: {	// USART フォーマット指定
							int baud = -1;
							int length = -1;
							int parity = -1;
							// Options not listed are ignored, the last option of each kind wins,
							// and any kind left unset is passed as -1.
							while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (value.equals("-110")) {
									baud = 1;
								} else if (value.equals("-150")) {
									baud = 3;
								} else if (value.equals("-220")) {
									baud = 2;
								} else if (value.equals("-300")) {
									baud = 4;
								} else if (value.equals("-600")) {
									baud = 5;
								} else if (value.equals("-1200")) {
									baud = 6;
								} else if (value.equals("-2400")) {
									baud = 7;
								} else if (value.equals("-450")) {
									baud = 8;
								} else if (value.equals("-900")) {
									baud = 9;
								} else if (value.equals("-1800")) {
									baud = 10;
								} else if (value.equals("-125")) {
									baud = 11;
								} else if (value.equals("-250")) {
									baud = 12;
								} else if (value.equals("-500")) {
									baud = 13;
								} else if (value.equals("-1000")) {
									baud = 14;
								} else if (value.equals("-5")) {
									length = 96;
								} else if (value.equals("-6")) {
									length = 64;
								} else if (value.equals("-7")) {
									length = 32;
								} else if (value.equals("-8")) {
									length = 0;
								} else if (value.equals("-odd")) {
									parity = 256;
								} else if (value.equals("-even")) {
									parity = 512;
								}
							}
							tape.setFormat(baud, length, parity);
							break;
						}
						
						case 10: {	// MARK 出力
							tape.addMark(parseDuration(st, true));
							break;
						}
						
						case 11: {	// SPACE 出力
							tape.addSpace(parseDuration(st, false));
							break;
						}
						
						case 12: {	// ブランク出力
							tape.addBlank(parseDuration(st, false));
							break;
						}
						
						case 13: {	// インデックス出力
							int count = -1;
							if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								// A non-numeric count throws NumberFormatException, which is
								// reported together with the line number.
								count = Integer.parseInt(value);
							}
							tape.addIndexMark(count);
							break;
						}
						
						case 20: {	// IPL 出力
							int format = 0;				// -nsr : 1 / -n88 : 2
							// When both flags appear, the last one wins.
							while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (value.equals("-nsr")) {
									format = 1;
								} else if (value.equals("-n88")) {
									format = 2;
								}
							}
							IplWriter.encodeIpl(tape, iplName, format);
							break;
						}
						
						case 30: {	// バイナリファイル出力
							long offset = -1;
							long end = -1;
							int address = -1;
							String name = null;
							while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (value.startsWith("name=")) {
									name = value.substring(5);
								} else if (value.startsWith("address=")) {
									// The whole token, with its key prefix, is passed to
									// Log.getInt; "address=" and "addr=" set the same value.
									address = Log.getInt(value);
								} else if (value.startsWith("addr=")) {
									address = Log.getInt(value);
								} else {
									if (offset == -1) {
										// Long.decode accepts "0x" or "#" hex and leading-zero
										// octal. The second bare number becomes an exclusive end,
										// so "0x100 0x1FF" gives offset 256 and end 512; any
										// further bare numbers are ignored.
										offset = Long.decode(value).longValue();
									} else if (end == -1) { 
										end = Long.decode(value).longValue() + 1;
									}
								}
							}
							TapeImageWriter.writeBinFile(tape, sourcefile, offset, end, address, name);
							break;
						}
						
						case 31: {	// BAS ファイル出力
							long offset = -1;
							String name = null;
							boolean listFlag = false;
							int rem = -1;
							while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (value.equals("-all")) {
									listFlag = true;
								} else if (value.startsWith("name=")) {
									name = value.substring(5);
								} else if (value.startsWith("rem=")) {
									rem = Log.getInt(value);
								} else {
									// Every bare number overwrites offset, so the last one wins.
									offset = Long.decode(value).longValue();
								}
							}
							BasExporter.exportFile(tape, sourcefile, offset, name, rem, listFlag);
							break;
						}
						
						case 32: {	// CMU ファイル出力
							long offset = -1;
							long end = -1;
							String name = null;
							while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (value.startsWith("name=")) {
									name = value.substring(5);
								} else {
									if (offset == -1) {
										offset = Long.decode(value).longValue();
									} else if (end == -1) {
										end = Long.decode(value).longValue() + 1;
									}
								}
							}
							KeyBuffer.writeCmu(tape, sourcefile, offset, end, name);
							break;
						}
						
						case 33:	// n80 ファイル出力
							N80Writer.writeN80(tape, sourcefile);
							break;
						
						case 34:	// tk8 ファイル出力
							TapeImageWriter.writeTk8File(tape, sourcefile);
							break;
						
						case 35: {	// t88 ファイル出力
							long offset = -1;
							long end = -1;
							if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								offset = Long.decode(value).longValue();
								if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
									end = Long.decode(value).longValue() + 1;
								}
							}
							// An end is only read after an offset, so the range writer runs only
							// when both are given.
							if (offset == -1 || end == -1) {
								RelayDriver.extractComment(tape, sourcefile, offset, end);
							} else {
								TapeImageWriter.writeDatFile(tape, sourcefile, offset, end);
							}
							break;
						}
						
						case 36: {	// cmt ファイル出力
							long offset = -1;
							long end = -1;
							if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								offset = Long.decode(value).longValue();
								if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
									end = Long.decode(value).longValue() + 1;
								}
							}
							// Only the offset decides the path here, so writeDatFile may receive
							// an end of -1.
							if (offset == -1) {
								CmtWriter.writeCmt(tape, sourcefile, offset, end);
							} else {
								TapeImageWriter.writeDatFile(tape, sourcefile, offset, end);
							}
							break;
						}
						
						case 40:	// カセットラベルサブタイトルチェック
							// With no argument the subtitle is always set; otherwise it is set
							// only when target is non-null and one of the listed tokens equals it,
							// stopping at the first match or at a "//" token.
							if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								if (target != null) {
									do {
										if (value.equals(target)) {
											tape.setLabelSubtitle(resourcePath);
											break;
										}
									} while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//"));
								}
							} else {
								tape.setLabelSubtitle(resourcePath);
							}
							break;
						
						case 41:	// カセットラベルコメント指定
							tape.setLabelComment(resourcePath);
							break;
						
						default:
							break;
						}
					}
				} 
			}
		}
		
        catch (IOException e) {
			// The line counter and text still hold the line being processed, so the message points
			// to the failing line.
			String msg = new StringBuffer("Line(").append(lineNo).append(") : ").append(line).toString();
			throw new FontException("CasUtil", e, msg);
		}
        catch (NumberFormatException e) {
			String msg = new StringBuffer("Line(").append(lineNo).append(") : ").append(line).toString();
			throw new FontException("CasUtil", e, msg);
		}
        catch (FontException e) {
			// Builds a message from the original error, the current title and the failing line.
			String msg = new StringBuffer("Error : ").append(e.getMessage()).toString();
			msg = new StringBuffer().append(msg).append("\nTitle : ").append(label).toString();
			msg = new StringBuffer().append(msg).append("\nLine(").append(lineNo).append(") : ").append(line).toString();
			throw new FontException("CasUtil", "Converter Error", msg);
       	}
		// A normal run always returns an empty string.
		return "";
	}
	
	
	/** StringTokenizer から duration 区間の数値を解析
	 * 
	 * @param st	StringTokenizer
	 * @param isMark	Flag
	 * @return	duration 区間の数値
	 */

	private static int parseDuration(StringTokenizer st, boolean isMark) {
		// With no argument, or a commented-out one, the result is -1.
		String value;
		if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
			int end;	// 引数の解析
			// The "msec" check must come before "sec" because "msec" also contains "sec".
			if ((end = value.indexOf("tick")) >= 0) {
				return Integer.parseInt(value.substring(0, end));
			} else if ((end = value.indexOf("msec")) >= 0) {
				// 500msec gives 500 * 4800 / 1000 = 2400, and 2sec gives 9600; a "tick" value is
				// used as written.
				return Integer.parseInt(value.substring(0, end)) * 600 * 8 / 1000;
			} else if ((end = value.indexOf("sec")) >= 0) {
				return Integer.parseInt(value.substring(0, end)) * 600 * 8;
			} else {
				// A bare number is doubled for a mark and quadrupled for a space or blank, so 100
				// gives 200 or 400.
				if (isMark) {
					return Integer.parseInt(value) << 1;
				} else {
					return Integer.parseInt(value) << 2;
				}
			}
		} else {
			return -1;
		}
	}
}
