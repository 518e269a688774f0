/*
 * Exercises AddressBook without Android. It checks the ids that add returns, how the default moves
 * on when entries are removed, and a serialize and fromSerialized round trip whose fields contain
 * "|", newlines and a backslash. It also covers seeding from a server address and the prefs key
 * built from an id.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressBookTest {

    /**
     * Fills only the first name, first line and city. The seeding checks below accept such an
     * address, unlike a blank SavedAddress.
     */
    private static SavedAddress address(String first, String line1) {
        SavedAddress a = new SavedAddress();
        a.firstName = first;
        a.address1 = line1;
        a.city = "Chennai";
        return a;
    }

    @Test
    public void defaultMovesOnAndSerializedFormRoundTrips() {
        // The first entry added becomes the default. Removing the default b moves it to c, and
        // removing c leaves a, the only entry left, as the default. Unknown ids return false.
        AddressBook book = AddressBook.empty();
        String a = book.add(address("A", "1 Road"));
        String b = book.add(address("B|C", "2 Road\nBlock 4"));
        String c = book.add(address("C", "3 Road"));
        assertTrue(book.isDefault(a));
        assertTrue(book.setDefault(b));
        assertFalse(book.setDefault("nope"));
        assertTrue(book.remove(b));
        assertEquals(c, book.defaultEntry().id);
        assertTrue(book.remove(c));
        assertEquals(a, book.defaultEntry().id);
        assertFalse(book.remove("nope"));

        // This Java literal is "2 Road", a backslash, a newline and "Block 4". The round trip must
        // therefore keep a backslash right before a line break, as well as "|" in a name. The book
        // now holds a and this entry, with a still the default.
        book.add(address("B|C", "2 Road\\\nBlock 4"));
        AddressBook back = AddressBook.fromSerialized(book.serialize());
        assertEquals(2, back.size());
        assertEquals(a, back.defaultEntry().id);
        assertEquals("B|C", back.entries().get(1).address.firstName);
        assertEquals("2 Road\\\nBlock 4", back.entries().get(1).address.address1);
        // An unrecognised serialized form yields an empty book.
        assertTrue(AddressBook.fromSerialized("v2|x\n").isEmpty());

        // Seeding fills only a book that is empty, and only with a non-empty address; the seeded
        // address becomes the default.
        assertFalse(book.seedFromServer(address("S", "9 Road")));
        AddressBook fresh = AddressBook.empty();
        assertFalse(fresh.seedFromServer(new SavedAddress()));
        assertTrue(fresh.seedFromServer(address("S", "9 Road")));
        assertEquals("S", fresh.defaultAddress().firstName);
        assertEquals("address_book_v1_98", AddressBook.prefsKey("98"));
        assertEquals("", AddressBook.prefsKey(""));
    }
}
