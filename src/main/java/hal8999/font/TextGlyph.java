package hal8999.font;

/**
 * A glyph outlined from a bitmap: one int per pixel row, bit 7 the leftmost of 8 pixels.
 * Each pixel is 1/16 em wide and 1/8 em tall (a half-width cell, as the monitor's text column has);
 * the cell's last two rows lie below the baseline (the text column's baseline is 12 of 16 pixels down).
 * The outline follows the edges between set and clear pixels, outer contours clockwise.
 */
final class TextGlyph extends Glyph {
    private static final int COLUMNS = 8;

    TextGlyph(FontHeader fontHead, FontData fontData, int[] glyph_text, int index) {
        int rows = glyph_text.length;
        // With 2048 units per em, p is 256 and top is 1536.
        int p = fontData.unitsPerEm / COLUMNS;
        // Grid row 0 lies at top, and each pixel row goes p lower.
        int top = fontData.unitsPerEm - 2 * p;
        charCode = index;

        // cell measures, the same for every glyph
        fontHead.ascender = top;
        fontHead.descender = top - rows * p;
        fontHead.capHeight = top;
        fontHead.xHeight = fontData.halfEm;
        fontHead.strikeoutSize = p;
        fontHead.strikeoutPosition = fontData.quarterEm + p / 2;
        fontHead.underlineThickness = p / 2;

        // pixel edges with the set pixel on their right, between grid points y * (COLUMNS + 1) + x
        int w = COLUMNS + 1;
        // Each set pixel gives at most 4 edges.
        int[] from = new int[4 * rows * COLUMNS];
        int[] to = new int[from.length];
        int edges = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                if (!isSet(glyph_text, x, y)) continue;
                int v = y * w + x;
                // Each edge runs so that its set pixel lies on its right: top edge to the right,
                // then down, left and up.
                if (!isSet(glyph_text, x, y - 1)) { from[edges] = v;         to[edges++] = v + 1; }
                if (!isSet(glyph_text, x + 1, y)) { from[edges] = v + 1;     to[edges++] = v + w + 1; }
                if (!isSet(glyph_text, x, y + 1)) { from[edges] = v + w + 1; to[edges++] = v + w; }
                if (!isSet(glyph_text, x - 1, y)) { from[edges] = v + w;     to[edges++] = v; }
            }
        }

        // join the edges into closed contours, keeping only the corners
        boolean[] used = new boolean[edges];
        int[] loop = new int[edges];
        endPoints = new int[edges];
        xCoords = new int[edges + 1];
        yCoords = new int[edges + 1];
        flags = new int[edges + 1];
        for (int e = 0; e < edges; e++) {
            if (used[e]) continue;
            int n = 0;
            for (int cur = e; ; ) {
                used[cur] = true;
                loop[n++] = from[cur];
                // The contour closes when an edge ends where the first edge started.
                if (to[cur] == from[e]) break;
                int next = 0;
                while (used[next] || from[next] != to[cur]) next++;
                cur = next;
            }
            for (int i = 0; i < n; i++) {
                int prev = loop[(i + n - 1) % n], v = loop[i], next = loop[(i + 1) % n];
                // Grid steps are 1 across and w down. Equal steps before and after a point mean it
                // lies on a straight run and is dropped.
                if (v - prev == next - v) continue;
                // Points are stored from index 1, so index 0 stays unused and the arrays have
                // edges + 1 slots.
                pointCount++;
                // Each column is p / 2 wide: 8 columns with p 256 give 1024, half an em.
                xCoords[pointCount] = v % w * p / 2;
                yCoords[pointCount] = top - v / w * p;
                flags[pointCount] = 1;   // on curve, x and y as 16-bit deltas
            }
            // pointCount - 1 turns the 1-based count into the 0-based index of the contour's last
            // point.
            endPoints[contourCount++] = pointCount - 1;
        }

        int advance = COLUMNS * p / 2;
        fontHead.advanceWidths[index] = advance;
        fontHead.advanceWidthMax = Math.max(fontHead.advanceWidthMax, advance);
        // A glyph with no set pixels records only its advance.
        if (isEmpty()) return;

        xMin = xMax = xCoords[1];
        yMin = yMax = yCoords[1];
        for (int i = 2; i <= pointCount; i++) {
            xMin = Math.min(xMin, xCoords[i]);
            xMax = Math.max(xMax, xCoords[i]);
            yMin = Math.min(yMin, yCoords[i]);
            yMax = Math.max(yMax, yCoords[i]);
        }
        leftBearing = xMin;
        topBearing = top - yMax;
        // 10-byte header, 2 bytes per end point, 2 for the instruction length, then per point 1
        // flag byte and two 16-bit coordinates.
        length = 12 + 2 * contourCount + 5 * pointCount;
        fontHead.leftSideBearings[index] = xMin;

        // maxContours is still 0 until the first glyph with an outline, so that glyph sets the
        // font bounds outright.
        boolean first = fontHead.maxContours == 0;
        fontHead.xMin = first ? xMin : Math.min(fontHead.xMin, xMin);
        fontHead.yMin = first ? yMin : Math.min(fontHead.yMin, yMin);
        fontHead.xMax = first ? xMax : Math.max(fontHead.xMax, xMax);
        fontHead.yMax = first ? yMax : Math.max(fontHead.yMax, yMax);
        fontHead.minLeftSideBearing = first ? xMin : Math.min(fontHead.minLeftSideBearing, xMin);
        fontHead.minRightSideBearing = first ? advance - xMax : Math.min(fontHead.minRightSideBearing, advance - xMax);
        fontHead.xMaxExtent = Math.max(fontHead.xMaxExtent, xMax);
        fontHead.maxPoints = Math.max(fontHead.maxPoints, pointCount);
        fontHead.maxContours = Math.max(fontHead.maxContours, contourCount);
    }

    private static boolean isSet(int[] rows, int x, int y) {
        // Pixels outside the cell count as clear, so the cell border yields edges. Bit 7 - x is
        // column x.
        return x >= 0 && x < COLUMNS && y >= 0 && y < rows.length && (rows[y] << x & 0x80) != 0;
    }
}
