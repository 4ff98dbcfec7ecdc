/*
 * Passes the tag, table index and optional length to Table; the index-only form fixes the OS/2 tag
 * and a length of 96.
 */
package hal8999.font;

abstract class TaggedTable extends Table {
    TaggedTable(int tag, int index, int length) {
        super(tag, index, length);
    }

    TaggedTable(int tag, int index) {
        super(tag, index);
    }

    // 1330851634 is the tag "OS/2"
    TaggedTable(int index) {
        super(1330851634, index, 96);
    }
}
