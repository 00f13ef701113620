/*
 * Defines three duplicate-handling modes, each holding a fixed integer code from 0 to 2, plus a
 * Kotlin entries list.
 */
package p2;

public enum DuplicateMode {
    NO_DUPLICATES(0),
    NORMAL(1),
    UNRESTRICTED(2);

    private static final kotlin.enums.EnumEntries<DuplicateMode> $ENTRIES =
            kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final int intValue;

    DuplicateMode(int intValue) {
        this.intValue = intValue;
    }
}
