package hal8999.tape;

import hal8999.font.FontException;

import java.io.File;
import java.io.IOException;

/** cmt ファイル (レコーダーが書き出した復調済みバイト列) をカセットテープ形式に変換
 *
 */

public final class CmtWriter {

	/** cmt ファイルをカセットテープ形式に変換
	 * 
	 * @param tape	カセットテープインスタンス
	 * @param file	cmt ファイル
	 * @param start	開始位置 (-1 : 先頭)
	 * @param end	終了位置 (-1 : 末尾)
	 * @return	ブロックの説明
	 * @throws FontException
	 */

	public static String writeCmt(TapeStream tape, File file, long start, long end) throws FontException {
		long length;
		if ((length = file.length()) == 0) {
			// File.length() is also 0 for a file that does not exist, so both cases end up here.
			throw new FontException("CmtUtil", "No Data / File Not Found", file);
		}
		if (start == -1) {
			start = 0;
		}
		if (end == -1 || end > length) {
			end = length;
		}
		// end is exclusive, so the message shows end - 1 as the last byte. Because end was clamped
		// to the file length, a start at or past the end of the file also fails here.
		if (end <= start) {
			throw new FontException("CmtUtil", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end - 1), file);
		}
		try {
			return writeCmtData(tape, file, start, end);
		}
		catch (IOException e) {
			throw new FontException("CmtUtil", e, file);
		}
		finally {
			// The tape is closed whether the write succeeds or throws.
			tape.close();
		}
	}

	private static String writeCmtData(TapeStream tape, File file, long start, long end) throws IOException {
		BinaryFile data = new BinaryFile(file);
		String fileName = file.getName();
		int format = tape.getFormat();

		// 記録されたバイトをそのまま 1 ブロックとして前後にマーク・スペースを置く

		tape.addSpace(-1);
		tape.addMark(-1);
		tape.open("*CMT\t" + fileName, file.getParent(), start);

		int[][] decodeBuffers = TapeLoader.createDecodeBuffers();
		int[] decodeBuf = decodeBuffers[0];
		int count = 0;
		data.seek(start);
		for (long i = start; i < end; i++) {
			int b = data.read();
			tape.write(b);
			// Only the first decodeBuf.length bytes are kept for decoding the format. The tape
			// still gets every byte, and the full length is passed separately.
			if (count < decodeBuf.length) {
				decodeBuf[count++] = b;
			}
		}
		tape.flushBlock(TapeLoader.decodeFormat(decodeBuffers, count, (int)(end - start), format, fileName));

		tape.addMark(-1);
		tape.addSpace(-1);
		tape.addBlank(-1);

		return "";
	}
}
