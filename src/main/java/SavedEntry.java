/**
 * An entry read from storage, made of a label and a numeric id.
 */
final class SavedEntry {
    /**
     * The numeric identifier of the entry.
     */
    int id;
    final Storage storage;
    String label;

    SavedEntry(Storage storage, String name, String id) {
        this.storage = storage;
        this.label = name;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric id.
        this.id = Integer.parseInt(id);
    }
}
