/*
 * Builds the 96-byte OS/2 table of a font and gathers the Unicode-range bits that the table
 * reports. Callers pass each mapped code point to addCodePoint, which widens the first and last
 * code point kept in FontHeader and ORs bits into its four-word unicodeRanges array. The
 * constructor then reads those values, along with metrics from FontHeader and FontData, and
 * appends every field in the fixed OS/2 version 4 order. All addCodePoint calls must come before
 * the constructor, because it copies the collected values once and does not revisit them. The
 * static block builds the UNICODE_RANGES table that addCodePoint scans.
 */
package hal8999.font;

final class Os2Table extends TaggedTable {
    /**
     * Each entry maps an inclusive code point span to an OS/2 Unicode-range bit, with bit -1
     * meaning the span has no bit. Several entries share one bit: Tagalog, Hanunoo, Buhid and
     * Tagbanwa all set bit 84. The same bit can also come from spans far apart, such as bit 9 from
     * Cyrillic at 1024-1279 and Cyrillic Extended-B at 42560-42655.
     */
    private static final UnicodeRange[] UNICODE_RANGES;

    static {
        // Descriptive lookup tables; only UNICODE_RANGES is kept.
        String[][] familyClasses = {{"No Classification"},
                {"Oldstyle Serifs", "IBM Rounded Legibility", "Garalde", "Venetian", "Modified Venetian",
                "Dutch Modern", "Dutch Traditional", "Contemporary", "Calligraphic"},
                {"Transitional Serifs", "Direct Line", "Script"}, {"Modern Serifs", "Italian", "Script"},
                {"Clarendon Serifs", "Clarendon", "Modern", "Traditional", "Newspaper", "Stub Serif", "Monotone",
                "Typewriter"}, {"Slab Serifs", "Monotone", "Humanist", "Geometric", "Swiss"},
                {"ClassID=6 (reserved for future use)"}, {"Freeform Serifs", "Modern"},
                {"Sans Serif", "IBM Neo-grotesque Gothic", "Humanist", "Low-x Round Geometric",
                "High-x Round Geometric", "Neo-grotesque Gothic", "Modified Neo-grotesque Gothic", null, null,
                "Typewriter Gothic", "Matrix"},
                {"Ornamentals", "Engraver", "Black Letter", "Decorative", "Three Dimensional"},
                {"Scripts", "Uncial", "Brush Joined", "Formal Joined", "Monotone Joined", "Calligraphic",
                "Brush Unjoined", "Formal Unjoined", "Monotone Unjoined"}, {"ClassID=11 (reserved for future use)"},
                {"Symbolic", null, null, "Mixed Serif", null, null, "Oldstyle Serif", "Neo-grotesque Sans Serif"},
                {"ClassID=13 (reserved for future use)"}, {"ClassID=14 (reserved for future use)"}, {"ClassID=15 ???"}};
        // Rows follow the PANOSE family kind, so row 0 "Any" is the kind that GlyphDataTable
        // selects by setting panose[0] to zero. Entries after the first in each row name the nine
        // digits that follow for that family.
        String[][] panoseNames = {{"Any", "???", "???", "???", "???", "???", "???", "???", "???", "???"},
                {"No Fit", "???", "???", "???", "???", "???", "???", "???", "???", "???"},
                {"Latin Text", "Serif Style", "Weight", "Proportion", "Contrast", "Stroke Variation", "Arm Style",
                "Letterform", "Midline", "X-height"},
                {"Latin Hand Written", "Tool Kind", "Weight", "Spacing", "Aspect Ratio", "Contrast", "Topology", "Form",
                "Finials", "X-ascent"},
                {"Latin Decorative", "Class", "Weight", "Aspect", "Contrast", "Serif Variant", "Treatment", "Lining",
                "Topology", "Range of Characters"},
                {"Latin Symbol", "Kind", "Weight", "Spacing", "Aspect Ratio & Contrast", "Aspect Ratio of Character 94",
                "Aspect Ratio of Character 119", "Aspect Ratio of Character 157", "Aspect Ratio of Character 163",
                "Aspect Ratio of Character 211"}, {null, "???", "???", "???", "???", "???", "???", "???", "???", "???"}};
        // Notes on which OS/2 table version introduced a bit; nothing here feeds the written
        // table.
        String[] versionNotes = {"First assigned in OpenType 1.3, extending OS/2 version 2.",
                "Added in OpenType 1.3, extending OS/2 version 2.", "Added in OpenType 1.3 for OS/2 version 2.",
                "First assigned in OpenType 1.4 for OS/2 version 3.", "Added in OpenType 1.4 for OS/2 version 3.",
                "First assigned in OpenType 1.5 for OS/2 version 4.", "Added in OpenType 1.5 for OS/2 version 4.",
                "Added in OpenType 1.5 for OS/2 version 4. See below for other version differences.",
                "Range added in OpenType 1.5 for OS/2 version 4."};
        // Entries are not sorted in the supplementary planes; for example, Ancient Symbols comes
        // after Mathematical Alphanumeric Symbols. That order is harmless only because
        // addCodePoint scans the whole array. Some spans have gaps, such as 6320-6399 and
        // 42656-42751; a code point in a gap only moves first and last and sets no bit. The
        // "Non-Plane 0" entry spans 65536-1114111 and overlaps every later supplementary entry.
        UNICODE_RANGES = new UnicodeRange[]{new UnicodeRange(0, 0, 127, "Basic Latin"), new UnicodeRange(1, 128, 255, "Latin-1 Supplement"),
                new UnicodeRange(2, 256, 383, "Latin Extended-A"), new UnicodeRange(3, 384, 591, "Latin Extended-B"),
                new UnicodeRange(4, 592, 687, "IPA Extensions"), new UnicodeRange(5, 688, 767, "Spacing Modifier Letters"),
                new UnicodeRange(6, 768, 879, "Combining Diacritical Marks"), new UnicodeRange(7, 880, 1023, "Greek and Coptic"),
                new UnicodeRange(9, 1024, 1279, "Cyrillic"), new UnicodeRange(9, 1280, 1327, "Cyrillic Supplement", (byte) 0),
                new UnicodeRange(10, 1328, 1423, "Armenian"), new UnicodeRange(11, 1424, 1535, "Hebrew"), new UnicodeRange(13, 1536, 1791, "Arabic"),
                new UnicodeRange(71, 1792, 1871, "Syriac", (byte) 0), new UnicodeRange(13, 1872, 1919, "Arabic Supplement", (byte) 0),
                new UnicodeRange(72, 1920, 1983, "Thaana", (byte) 0), new UnicodeRange(14, 1984, 2047, "NKo", (byte) 0),
                new UnicodeRange(-1, 2048, 2303, null), new UnicodeRange(15, 2304, 2431, "Devanagari"), new UnicodeRange(16, 2432, 2559, "Bangla"),
                new UnicodeRange(17, 2560, 2687, "Gurmukhi"), new UnicodeRange(18, 2688, 2815, "Gujarati"), new UnicodeRange(19, 2816, 2943, "Odia"),
                new UnicodeRange(20, 2944, 3071, "Tamil"), new UnicodeRange(21, 3072, 3199, "Telugu"), new UnicodeRange(22, 3200, 3327, "Kannada"),
                new UnicodeRange(23, 3328, 3455, "Malayalam"), new UnicodeRange(73, 3456, 3583, "Sinhala", (byte) 0),
                new UnicodeRange(24, 3584, 3711, "Thai"), new UnicodeRange(25, 3712, 3839, "Lao"), new UnicodeRange(70, 3840, 4095, "Tibetan", (byte) 0),
                new UnicodeRange(74, 4096, 4255, "Myanmar", (byte) 0), new UnicodeRange(26, 4256, 4351, "Georgian"),
                new UnicodeRange(28, 4352, 4607, "Hangul Jamo"), new UnicodeRange(75, 4608, 4991, "Ethiopic", (byte) 0),
                new UnicodeRange(75, 4992, 5023, "Ethiopic Supplement", (byte) 0), new UnicodeRange(76, 5024, 5119, "Cherokee", (byte) 0),
                new UnicodeRange(77, 5120, 5759, "Unified Canadian Aboriginal Syllabics", (byte) 0),
                new UnicodeRange(78, 5760, 5791, "Ogham", (byte) 0), new UnicodeRange(79, 5792, 5887, "Runic", (byte) 0),
                new UnicodeRange(84, 5888, 5919, "Tagalog", (byte) 0), new UnicodeRange(84, 5920, 5951, "Hanunoo", (byte) 0),
                new UnicodeRange(84, 5952, 5983, "Buhid", (byte) 0), new UnicodeRange(84, 5984, 6015, "Tagbanwa", (byte) 0),
                new UnicodeRange(80, 6016, 6143, "Khmer", (byte) 0), new UnicodeRange(81, 6144, 6319, "Mongolian", (byte) 0),
                new UnicodeRange(93, 6400, 6479, "Limbu", (byte) 0), new UnicodeRange(94, 6480, 6527, "Tai Le", (byte) 0),
                new UnicodeRange(95, 6528, 6623, "New Tai Lue", (byte) 0), new UnicodeRange(80, 6624, 6655, "Khmer Symbols", (byte) 0),
                new UnicodeRange(96, 6656, 6687, "Buginese", (byte) 0), new UnicodeRange(-1, 6688, 6831, "Tai Tham"),
                new UnicodeRange(-1, 6832, 6911, null), new UnicodeRange(27, 6912, 7039, "Balinese", (byte) 0),
                new UnicodeRange(112, 7040, 7103, "Sundanese", (byte) 0), new UnicodeRange(-1, 7104, 7167, "Tai Tham"),
                new UnicodeRange(113, 7168, 7247, "Lepcha", (byte) 0), new UnicodeRange(114, 7248, 7295, "Ol Chiki", (byte) 0),
                new UnicodeRange(-1, 7296, 7375, null), new UnicodeRange(-1, 7376, 7423, "Vedic Extensions"),
                new UnicodeRange(4, 7424, 7551, "Phonetic Extensions", (byte) 0),
                new UnicodeRange(4, 7552, 7615, "Phonetic Extensions Supplement", (byte) 0),
                new UnicodeRange(6, 7616, 7679, "Combining Diacritical Marks Supplement", (byte) 0),
                new UnicodeRange(29, 7680, 7935, "Latin Extended Additional"), new UnicodeRange(30, 7936, 8191, "Greek Extended"),
                new UnicodeRange(31, 8192, 8303, "General Punctuation"), new UnicodeRange(32, 8304, 8351, "Superscripts And Subscripts"),
                new UnicodeRange(33, 8352, 8399, "Currency Symbols"),
                new UnicodeRange(34, 8400, 8447, "Combining Diacritical Marks For Symbols"),
                new UnicodeRange(35, 8448, 8527, "Letterlike Symbols"), new UnicodeRange(36, 8528, 8591, "Number Forms"),
                new UnicodeRange(37, 8592, 8703, "Arrows"), new UnicodeRange(38, 8704, 8959, "Mathematical Operators"),
                new UnicodeRange(39, 8960, 9215, "Miscellaneous Technical"), new UnicodeRange(40, 9216, 9279, "Control Pictures"),
                new UnicodeRange(41, 9280, 9311, "Optical Character Recognition"), new UnicodeRange(42, 9312, 9471, "Enclosed Alphanumerics"),
                new UnicodeRange(43, 9472, 9599, "Box Drawing"), new UnicodeRange(44, 9600, 9631, "Block Elements"),
                new UnicodeRange(45, 9632, 9727, "Geometric Shapes"), new UnicodeRange(46, 9728, 9983, "Miscellaneous Symbols"),
                new UnicodeRange(47, 9984, 10175, "Dingbats"),
                new UnicodeRange(38, 10176, 10223, "Miscellaneous Mathematical Symbols-A", (byte) 0),
                new UnicodeRange(37, 10224, 10239, "Supplemental Arrows-A", (byte) 0),
                new UnicodeRange(82, 10240, 10495, "Braille Patterns", (byte) 0),
                new UnicodeRange(37, 10496, 10623, "Supplemental Arrows-B", (byte) 0),
                new UnicodeRange(38, 10624, 10751, "Miscellaneous Mathematical Symbols-B", (byte) 0),
                new UnicodeRange(38, 10752, 11007, "Supplemental Mathematical Operators", (byte) 0),
                new UnicodeRange(37, 11008, 11263, "Miscellaneous Symbols and Arrows", (byte) 0),
                new UnicodeRange(97, 11264, 11359, "Glagolitic", (byte) 0), new UnicodeRange(29, 11360, 11391, "Latin Extended-C", (byte) 0),
                new UnicodeRange(8, 11392, 11519, "Coptic", (byte) 0), new UnicodeRange(26, 11520, 11567, "Georgian Supplement", (byte) 0),
                new UnicodeRange(98, 11568, 11647, "Tifinagh", (byte) 0), new UnicodeRange(75, 11648, 11743, "Ethiopic Extended", (byte) 0),
                new UnicodeRange(9, 11744, 11775, "Cyrillic Extended-A", (byte) 0),
                new UnicodeRange(31, 11776, 11903, "Supplemental Punctuation", (byte) 0),
                new UnicodeRange(59, 11904, 12031, "CJK Radicals Supplement", (byte) 0),
                new UnicodeRange(59, 12032, 12255, "Kangxi Radicals", (byte) 0), new UnicodeRange(-1, 12256, 12271, null),
                new UnicodeRange(59, 12272, 12287, "Ideographic Description Characters", (byte) 0),
                new UnicodeRange(48, 12288, 12351, "CJK Symbols And Punctuation"), new UnicodeRange(49, 12352, 12447, "Hiragana"),
                new UnicodeRange(50, 12448, 12543, "Katakana"), new UnicodeRange(51, 12544, 12591, "Bopomofo"),
                new UnicodeRange(52, 12592, 12687, "Hangul Compatibility Jamo"), new UnicodeRange(59, 12688, 12703, "Kanbun", (byte) 0),
                new UnicodeRange(51, 12704, 12735, "Bopomofo Extended", (byte) 0),
                new UnicodeRange(61, 12736, 12783, "CJK Strokes", (byte) 0),
                new UnicodeRange(50, 12784, 12799, "Katakana Phonetic Extensions", (byte) 0),
                new UnicodeRange(54, 12800, 13055, "Enclosed CJK Letters And Months"),
                new UnicodeRange(55, 13056, 13311, "CJK Compatibility"),
                new UnicodeRange(59, 13312, 19903, "CJK Unified Ideographs Extension A", (byte) 0),
                new UnicodeRange(99, 19904, 19967, "Yijing Hexagram Symbols", (byte) 0),
                new UnicodeRange(59, 19968, 40959, "CJK Unified Ideographs"), new UnicodeRange(83, 40960, 42127, "Yi Syllables", (byte) 0),
                new UnicodeRange(83, 42128, 42191, "Yi Radicals", (byte) 0), new UnicodeRange(-1, 42192, 42239, "Lisu"),
                new UnicodeRange(12, 42240, 42559, "Vai", (byte) 0), new UnicodeRange(9, 42560, 42655, "Cyrillic Extended-B", (byte) 0),
                new UnicodeRange(5, 42752, 42783, "Modifier Tone Letters", (byte) 0),
                new UnicodeRange(29, 42784, 43007, "Latin Extended-D", (byte) 0),
                new UnicodeRange(100, 43008, 43055, "Syloti Nagri", (byte) 0),
                new UnicodeRange(-1, 43056, 43071, "Common Indic Number Forms"), new UnicodeRange(53, 43072, 43135, "Phags-pa", (byte) 0),
                new UnicodeRange(115, 43136, 43231, "Saurashtra", (byte) 0), new UnicodeRange(-1, 43232, 43263, "Devanagari Extended"),
                new UnicodeRange(116, 43264, 43311, "Kayah Li", (byte) 0), new UnicodeRange(117, 43312, 43359, "Rejang", (byte) 0),
                new UnicodeRange(118, 43520, 43615, "Cham", (byte) 0), new UnicodeRange(-1, 43616, 43647, null),
                new UnicodeRange(-1, 43648, 43743, "Tai Viet"), new UnicodeRange(-1, 43744, 43775, null),
                new UnicodeRange(-1, 43776, 43823, "Ethiopic Extended-A"), new UnicodeRange(-1, 43824, 43967, null),
                new UnicodeRange(-1, 43968, 44031, "Meetei Mayek"), new UnicodeRange(56, 44032, 55215, "Hangul Syllables"),
                new UnicodeRange(-1, 55216, 55295, "Hangul Jamo Extended-B"), new UnicodeRange(-1, 55296, 57343, null),
                new UnicodeRange(60, 57344, 63743, "Private Use Area (plane 0)"),
                new UnicodeRange(61, 63744, 64255, "CJK Compatibility Ideographs"),
                new UnicodeRange(62, 64256, 64335, "Alphabetic Presentation Forms"),
                new UnicodeRange(63, 64336, 65023, "Arabic Presentation Forms-A"),
                new UnicodeRange(91, 65024, 65039, "Variation Selectors", (byte) 0),
                new UnicodeRange(65, 65040, 65055, "Vertical Forms", (byte) 0), new UnicodeRange(64, 65056, 65071, "Combining Half Marks"),
                new UnicodeRange(65, 65072, 65103, "CJK Compatibility Forms"), new UnicodeRange(66, 65104, 65135, "Small Form Variants"),
                new UnicodeRange(67, 65136, 65279, "Arabic Presentation Forms-B"),
                new UnicodeRange(68, 65280, 65519, "Halfwidth And Fullwidth Forms"), new UnicodeRange(69, 65520, 65535, "Specials"),
                new UnicodeRange("Non-Plane 0"), new UnicodeRange(101, 65536, 65663, "Linear B Syllabary", (byte) 0),
                new UnicodeRange(101, 65664, 65791, "Linear B Ideograms", (byte) 0),
                new UnicodeRange(101, 65792, 65855, "Aegean Numbers", (byte) 0),
                new UnicodeRange(102, 65856, 65935, "Ancient Greek Numbers", (byte) 0),
                new UnicodeRange(85, 66304, 66351, "Old Italic", (byte) 0), new UnicodeRange(86, 66352, 66383, "Gothic", (byte) 0),
                new UnicodeRange(103, 66432, 66463, "Ugaritic", (byte) 0), new UnicodeRange(104, 66464, 66527, "Old Persian", (byte) 0),
                new UnicodeRange(87, 66560, 66639, "Deseret", (byte) 0), new UnicodeRange(105, 66640, 66687, "Shavian", (byte) 0),
                new UnicodeRange(106, 66688, 66735, "Osmanya", (byte) 0), new UnicodeRange(107, 67584, 67647, "Cypriot Syllabary", (byte) 0),
                new UnicodeRange(58, 67840, 67871, "Phoenician", (byte) 0), new UnicodeRange(108, 68096, 68191, "Kharoshthi", (byte) 0),
                new UnicodeRange(110, 73728, 74751, "Cuneiform", (byte) 0),
                new UnicodeRange(110, 74752, 74879, "Cuneiform Numbers and Punctuation", (byte) 0),
                new UnicodeRange(88, 118784, 119039, "Byzantine Musical Symbol", (byte) 0),
                new UnicodeRange(88, 119040, 119295, "Musical Symbols", (byte) 0),
                new UnicodeRange(88, 119296, 119375, "Ancient Greek Musical Notation", (byte) 0),
                new UnicodeRange(109, 119552, 119647, "Tai Xuan Jing Symbols", (byte) 0),
                new UnicodeRange(111, 119648, 119679, "Counting Rod Numerals", (byte) 0),
                new UnicodeRange(89, 119808, 120831, "Mathematical Alphanumeric Symbols", (byte) 0),
                new UnicodeRange(119, 65936, 65999, "Ancient Symbols", (byte) 0),
                new UnicodeRange(120, 66000, 66047, "Phaistos Disc", (byte) 0), new UnicodeRange(121, 66208, 66271, "Carian", (byte) 0),
                new UnicodeRange(121, 66176, 66207, "Lycian", (byte) 0), new UnicodeRange(121, 67872, 67903, "Lydian", (byte) 0),
                new UnicodeRange(122, 127024, 127135, "Domino Tiles", (byte) 0),
                new UnicodeRange(122, 126976, 127023, "Mahjong Tiles", (byte) 0),
                new UnicodeRange(59, 131072, 173791, "CJK Unified Ideographs Extension B", (byte) 0),
                new UnicodeRange(61, 194560, 195103, "CJK Compatibility Ideographs Supplement", (byte) 0),
                new UnicodeRange(92, 917504, 917631, "Tags", (byte) 0),
                new UnicodeRange(91, 917760, 917999, "Variation Selectors Supplement", (byte) 0),
                new UnicodeRange(90, 983040, 1048573, "Private Use (plane 15)", (byte) 0),
                new UnicodeRange(90, 1048576, 1114109, "Private Use (plane 16)", (byte) 0),
                new UnicodeRange(123, -1, -1, "Reserved for process-internal usage"),
                new UnicodeRange(124, -1, -1, "Reserved for process-internal usage"),
                new UnicodeRange(125, -1, -1, "Reserved for process-internal usage"),
                new UnicodeRange(126, -1, -1, "Reserved for process-internal usage"),
                new UnicodeRange(127, -1, -1, "Reserved for process-internal usage")};
        // Names of the fsSelection bits, indexed by bit position; index 6, REGULAR, is the bit
        // behind the 64 that the constructor writes.
        String[] selectionFlags = {"ITALIC", "UNDERSCORE", "NEGATIVE", "OUTLINED", "STRIKEOUT", "BOLD", "REGULAR",
                "USE_TYPO_METRICS", "WWS", "OBLIQUE", "( reserved: 0 )", "( reserved: 0 )", "( reserved: 0 )",
                "( reserved: 0 )", "( reserved: 0 )", "( reserved: 0 )"};
        // Names of the code-page bits in codePageRanges, starting from bit 0 ("Latin 1"), in the
        // order of ulCodePageRange1 followed by ulCodePageRange2.
        String[] codePageNames = {"Latin 1", "Latin 2: Eastern Europe", "Cyrillic", "Greek", "Turkish", "Hebrew", "Arabic",
                "Windows Baltic", "Vietnamese", "Reserved for Alternate ANSI", "Reserved for Alternate ANSI",
                "Reserved for Alternate ANSI", "Reserved for Alternate ANSI", "Reserved for Alternate ANSI",
                "Reserved for Alternate ANSI", "Reserved for Alternate ANSI", "Thai", "JIS/Japan",
                "Chinese: Simplified chars\u2014PRC and Singapore", "Korean Wansung",
                "Chinese: Traditional chars\u2014Taiwan and Hong Kong SAR", "Korean Johab",
                "Reserved for Alternate ANSI or OEM", "Reserved for Alternate ANSI or OEM",
                "Reserved for Alternate ANSI or OEM", "Reserved for Alternate ANSI or OEM",
                "Reserved for Alternate ANSI or OEM", "Reserved for Alternate ANSI or OEM",
                "Reserved for Alternate ANSI or OEM", "Macintosh Character Set (US Roman)", "OEM Character Set",
                "Symbol Character Set", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM",
                "Reserved for OEM", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM",
                "Reserved for OEM", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM", "Reserved for OEM",
                "Reserved for OEM", "Reserved for OEM", "IBM Greek", "MS-DOS Russian", "MS-DOS Nordic", "Arabic",
                "MS-DOS Canadian French", "Hebrew", "MS-DOS Icelandic", "MS-DOS Portuguese", "IBM Turkish",
                "IBM Cyrillic; primarily Russian", "Latin 2", "MS-DOS Baltic", "Greek; former 437 G",
                "Arabic; ASMO 708", "WE/Latin 1", "US"};
    }

    // 1330851634 is the tag "OS/2"
    static boolean isOs2Tag(int tag) {
        // Plain int equality on the packed four-byte tag, so a tag that differs in any byte,
        // including letter case, returns false.
        return tag == 1330851634;
    }

    /**
     * fontHead.unicodeRanges must hold at least four ints, because bit 127 indexes word 3. The
     * first and last fields must start as values that any real code point replaces, or the written
     * bounds stay at those starting values.
     */
    static void addCodePoint(FontHeader fontHead, int codePoint) {
        if (codePoint < fontHead.firstCodePoint) {
            fontHead.firstCodePoint = codePoint;
        }

        if (codePoint > fontHead.lastCodePoint) {
            fontHead.lastCodePoint = codePoint;
        }

        UnicodeRange range;
        // The loop does not stop at the first match, so every span that contains the code point is
        // applied. For example, 65536 (Linear B) sets bit 101 and also bit 57 from the "Non-Plane
        // 0" entry.
        for (int index = 0; index < UNICODE_RANGES.length; ++index) {
            range = UNICODE_RANGES[index];
            // The five reserved entries have first and last both -1, so they match only a code
            // point of -1.
            if (codePoint >= range.first && codePoint <= range.last) {
                if (range.bit >= 0) {
                    // The bit splits into a word index and a bit within that word. Example: bit
                    // 101 gives 101 >>> 5 = 3 and 101 & 31 = 5, so unicodeRanges[3] |= 32. For 'A'
                    // (65) in Basic Latin, bit 0 gives unicodeRanges[0] |= 1.
                    fontHead.unicodeRanges[range.bit >>> 5] |= 1 << (range.bit & 31);
                } else {
                    // Ranges without an OS/2 bit are reported instead of flagged
                    Log.info(range.name == null
                            ? new StringBuffer("u").append(Log.hex(range.first, 2)).append("-").append(Log.hex(range.last, 2)).toString()
                            : range.name, (new StringBuffer("u")).append(Log.hex(codePoint, 2)).toString());
                }
            }
        }

    }

    /**
     * Each write appends the next field, so the order of the calls is the byte layout. Moving,
     * adding or dropping one write shifts every later field and breaks the 96-byte length set by
     * TaggedTable. Count: 16 shorts (32 bytes), then panose (10), unicode ranges (16), vendor (4),
     * 8 shorts (16), code pages (8) and 5 shorts (10), which totals 96.
     */
    Os2Table(FontHeader fontHead, int tableIndex, FontData fontData) {
        // The index-only TaggedTable constructor fixes the tag to OS/2 and the length to 96.
        super(tableIndex);

        // Table version 4.
        this.writeShort(4);
        // The average-width field receives the bounding-box width. Example: xMin -100 and xMax
        // 1900 write 2000.
        this.writeShort(fontHead.xMax - fontHead.xMin);
        // Weight class 400, the normal weight.
        this.writeShort(400);
        // Width class 5, the medium (normal) width; then fsType 0, which places no embedding
        // restrictions.
        this.writeShort(5);
        this.writeShort(0);

        // With GlyphDataTable's unitsPerEm of 2048, both subscript sizes arrive as 2048 / 4 = 512.
        this.writeShort(fontData.subscriptXSize);
        this.writeShort(fontData.subscriptYSize);
        // The subscript X offset is always zero.
        this.writeShort(0);
        // GlyphDataTable sets this field to -yMin. Example: yMin -400 gives a subscript Y offset
        // of 400.
        this.writeShort(fontData.subscriptYOffset);
        this.writeShort(fontData.superscriptXSize);

        this.writeShort(fontData.superscriptYSize);
        // The superscript X offset is always zero, matching the subscript one.
        this.writeShort(0);

        // GlyphDataTable sets this field to yMax, so superscripts are offset by the full height of
        // the font's bounding box.
        this.writeShort(fontData.superscriptYOffset);
        // GlyphDataTable has already halved strikeoutSize and moved strikeoutPosition down by a
        // quarter of the original size, so these writes pass on the adjusted values.
        this.writeShort(fontHead.strikeoutSize);
        this.writeShort(fontHead.strikeoutPosition);
        // Family class 0, "No Classification" in the familyClasses table.
        this.writeShort(0);

        // panose must hold at least 10 entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < 10; ++index) this.writeByte(fontData.panose[index]);
        // The words are written in order, so word 0 (bits 0-31) comes first; these are the bits
        // set by addCodePoint.
        for (int index = 0; index < 4; ++index) this.writeInt(fontHead.unicodeRanges[index]);
        // vendorId needs at least four characters; a shorter string makes charAt throw
        // StringIndexOutOfBoundsException.
        for (int index = 0; index < 4; ++index) this.writeByte(fontData.vendorId.charAt(index));

        // fsSelection 64 is 1 << 6, the REGULAR bit only; italic and bold are never flagged.
        this.writeShort(64);
        // Example: if the lowest code point seen is 0x1F600, the first-char field becomes 0xFFFF.
        this.writeShort(Math.min(fontHead.firstCodePoint, 0xFFFF));   // 0xFFFF stands for any code beyond the BMP
        this.writeShort(Math.min(fontHead.lastCodePoint, 0xFFFF));
        // The typo ascender and descender are copied as they are, with a line gap of 0. The
        // descender is normally negative here.
        this.writeShort(fontHead.ascender);
        this.writeShort(fontHead.descender);
        this.writeShort(0);
        // The Windows ascent repeats the ascender, and the Windows descent is the negated
        // descender. Example: a descender of -400 writes a descent of 400.
        this.writeShort(fontHead.ascender);
        this.writeShort(-fontHead.descender);
        // The upper 32 bits of codePageRanges go first, then the lower 32 bits through the int
        // cast, which keeps only the low half.
        this.writeInt((int)(fontData.codePageRanges >>> 32));
        this.writeInt((int)fontData.codePageRanges);
        // x-height and cap height, followed by a default char of 0, a break char of 32 (space) and
        // a max context of 1.
        this.writeShort(fontHead.xHeight);
        this.writeShort(fontHead.capHeight);
        this.writeShort(0);
        this.writeShort(32);
        this.writeShort(1);
        this.close();
    }
}
