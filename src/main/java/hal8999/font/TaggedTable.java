package hal8999.font;

abstract class TaggedTable extends Table {
    TaggedTable(int tag, int offset, int length) {
        super(tag, offset, length);
    }

    TaggedTable(int tag, int offset) {
        super(tag, offset);
    }

    // 1330851634 is the tag "OS/2"
    TaggedTable(int offset) {
        super(1330851634, offset, 96);
    }
}
