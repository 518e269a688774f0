/*
 * Keeps a customer's saved addresses as an ordered list of entries, each with a random UUID id,
 * plus the id of the default entry, and turns the book to and from a line-based text form. An
 * empty defaultId means no default has been chosen, and the getters then fall back to the first
 * entry. Add, remove and setDefault keep defaultId pointing at an existing entry or empty. The
 * serialize and fromSerialized methods read and write the same format: a "v1|defaultId" header,
 * then twelve pipe-separated escaped fields per entry. The prefsKey method builds a storage key
 * per phone number.
 */
package com.eldevio.app;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class AddressBook {

    /**
     * Both constructor arguments are normalised, so id is never null and address is never null
     * after construction; address stays mutable so update can replace it in place.
     */
    public static class Entry {
        public final String id;
        public SavedAddress address;

        public Entry(String id, SavedAddress address) {
            this.id = id == null ? "" : id;
            this.address = address == null ? new SavedAddress() : address;
        }
    }

    /**
     * List order matters: defaultEntry falls back to index 0 and nextDefaultAfter walks forward
     * from the removed entry.
     */
    private final List<Entry> entries = new ArrayList<>();
    private String defaultId = "";

    public static AddressBook empty() { return new AddressBook(); }

    /**
     * A null or empty number yields an empty key rather than a bare prefix.
     */
    public static String prefsKey(String number) {
        if (number == null || number.isEmpty()) return "";
        return "address_book_v1_" + number;
    }

    public int size() { return entries.size(); }

    public boolean isEmpty() { return entries.isEmpty(); }

    /**
     * Only the list is copied; the Entry objects are shared, so changing an entry's address
     * through this list changes the book.
     */
    public List<Entry> entries() {
        return new ArrayList<>(entries);
    }

    public Entry find(String id) {
        if (id == null) return null;
        for (Entry entry : entries) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    public boolean isDefault(String id) {
        return id != null && !defaultId.isEmpty() && defaultId.equals(id);
    }

    /**
     * Returns the entry named by defaultId when it still exists, otherwise the first entry, and
     * null only when the book is empty.
     */
    public Entry defaultEntry() {
        if (entries.isEmpty()) return null;
        if (!defaultId.isEmpty()) {
            Entry defaultEntry = find(defaultId);
            if (defaultEntry != null) return defaultEntry;
        }
        return entries.get(0);
    }

    public SavedAddress defaultAddress() {
        Entry defaultEntry = defaultEntry();
        return defaultEntry == null ? null : defaultEntry.address;
    }

    /**
     * The first entry added becomes the default automatically. For example, adding A to an empty
     * book makes A the default, and adding B afterwards leaves A as the default.
     */
    public String add(SavedAddress address) {
        String id = UUID.randomUUID().toString();
        entries.add(new Entry(id, address == null ? new SavedAddress() : address));
        if (entries.size() == 1) defaultId = id;
        return id;
    }

    public boolean update(String id, SavedAddress address) {
        Entry entry = find(id);
        if (entry == null) return false;
        entry.address = address == null ? new SavedAddress() : address;
        return true;
    }

    /** Returns false if id is unknown. */
    public boolean setDefault(String id) {
        if (find(id) == null) return false;
        defaultId = id;
        return true;
    }

    /**
     * Picks the entry after id, wrapping to the first. With entries A, B, C, the result after B is
     * C and after C is A. It returns null when there is at most one entry or id is not present.
     */
    public String nextDefaultAfter(String id) {
        if (entries.size() <= 1) return null;
        int index = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id.equals(id)) {
                index = i;
                break;
            }
        }
        if (index < 0) return null;
        int next = index + 1;
        if (next < entries.size()) return entries.get(next).id;
        return entries.get(0).id;
    }

    /** Returns false if id is unknown. */
    public boolean remove(String id) {
        Entry entry = find(id);
        if (entry == null) return false;
        // The successor is worked out before removal because nextDefaultAfter searches by list
        // position. Removing the only entry leaves nextDefault null, so defaultId becomes empty.
        boolean wasDefault = isDefault(id);
        String nextDefault = wasDefault ? nextDefaultAfter(id) : null;
        entries.remove(entry);
        if (wasDefault) defaultId = nextDefault == null ? "" : nextDefault;
        return true;
    }

    /**
     * Seeds from a server address when the book is empty. Returns whether seeded.
     */
    public boolean seedFromServer(SavedAddress server) {
        // An existing local book is never overwritten, and an empty server address adds nothing.
        if (!entries.isEmpty()) return false;
        if (server == null || server.isEmpty()) return false;
        add(server);
        return true;
    }

    /**
     * Null fields are written as empty strings, so after a round trip they come back as "" rather
     * than null.
     */
    public String serialize() {
        StringBuilder build = new StringBuilder();
        build.append("v1|").append(escape(defaultId)).append("\n");
        for (Entry entry : entries) {
            SavedAddress address = entry.address;
            build.append(escape(entry.id)).append("|")
                    .append(escape(address.firstName)).append("|")
                    .append(escape(address.lastName)).append("|")
                    .append(escape(address.phone)).append("|")
                    .append(escape(address.email)).append("|")
                    .append(escape(address.address1)).append("|")
                    .append(escape(address.address2)).append("|")
                    .append(escape(address.city)).append("|")
                    .append(escape(address.state)).append("|")
                    .append(escape(address.postcode)).append("|")
                    .append(escape(address.country)).append("|")
                    .append(escape(address.company)).append("\n");
        }
        return build.toString();
    }

    public static AddressBook fromSerialized(String raw) {
        AddressBook book = new AddressBook();
        if (raw == null || raw.isEmpty()) return book;
        // The limit of -1 keeps trailing empty strings; the empty last line left by the final
        // newline is skipped below.
        String[] lines = raw.split("\n", -1);
        if (lines.length == 0) return book;
        String[] header = splitEscaped(lines[0]);
        // A missing or unrecognised header gives an empty book rather than a partial parse.
        if (header.length < 2 || !"v1".equals(header[0])) return book;
        String parsedDefaultId = header[1];
        for (int index = 1; index < lines.length; index++) {
            String line = lines[index];
            if (line.isEmpty()) continue;
            String[] cols = splitEscaped(line);
            // Lines with fewer than twelve columns are dropped, and any columns past the twelfth
            // are ignored.
            if (cols.length < 12) continue;
            SavedAddress address = new SavedAddress();
            address.firstName = cols[1];
            address.lastName = cols[2];
            address.phone = cols[3];
            address.email = cols[4];
            address.address1 = cols[5];
            address.address2 = cols[6];
            address.city = cols[7];
            address.state = cols[8];
            address.postcode = cols[9];
            address.country = cols[10];
            address.company = cols[11];
            book.entries.add(new Entry(cols[0], address));
        }
        // A stored default that matches no parsed entry falls back to the first entry, which
        // follows the same rule as defaultEntry.
        if (book.find(parsedDefaultId) != null) {
            book.defaultId = parsedDefaultId;
        } else if (!book.entries.isEmpty()) {
            book.defaultId = book.entries.get(0).id;
        }
        return book;
    }

    private static String escape(String value) {
        if (value == null) return "";
        // The backslash is replaced first so that the backslashes added by the later replacements
        // are not doubled. Escaping newlines keeps each entry on one physical line for the split
        // in fromSerialized.
        return value.replace("\\", "\\\\").replace("|", "\\|")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reverses escape, cutting only at unescaped pipes. A line with n separators gives n+1 parts;
     * an empty line gives one empty part, and the header "v1|" gives "v1" and "".
     */
    private static String[] splitEscaped(String line) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(i + 1);
                if (next == '|') { cur.append('|'); i++; }
                else if (next == '\\') { cur.append('\\'); i++; }
                else if (next == 'n') { cur.append('\n'); i++; }
                else if (next == 'r') { cur.append('\r'); i++; }
                else cur.append(c);
            } else if (c == '|') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts.toArray(new String[0]);
    }
}
