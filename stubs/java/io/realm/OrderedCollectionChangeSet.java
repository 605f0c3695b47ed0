// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

/**
 * What one commit did to a live collection. Deletion ranges index the old rows, insertion and
 * change ranges the new ones. INITIAL is the one-time call when an async query has loaded.
 */
public interface OrderedCollectionChangeSet {

    enum State {
        INITIAL,
        UPDATE
    }

    State getState();

    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
