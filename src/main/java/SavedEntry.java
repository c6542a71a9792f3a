/**
 * A level read from le.dat: its blocks and its erase power.
 */
final class SavedEntry {
    /**
     * The number of erases allowed in the level.
     */
    int erasePower;
    final Storage storage;
    String level;

    SavedEntry(Storage storage, String level, String erasePower) {
        this.storage = storage;
        this.level = level;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric power.
        this.erasePower = Integer.parseInt(erasePower);
    }
}
