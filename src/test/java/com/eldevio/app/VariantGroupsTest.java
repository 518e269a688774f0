/*
 * Plain JUnit test of VariantGroups on one product family. Products that share a name and an
 * attribute with distinct terms form a single group ordered by ascending price. A product with
 * another name, and a pair whose terms repeat, get no group.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VariantGroupsTest {

    private static Product product(int id, String name, String price, String attr, String term) {
        Product p = new Product();
        p.id = id;
        p.name = name;
        p.price = price;
        Product.Attr a = new Product.Attr();
        a.name = attr;
        a.terms.add(term);
        p.attributes.add(a);
        return p;
    }

    @Test
    public void groupsARodSizeFamilyByPriceAndDropsAmbiguousOnes() {
        Product small = product(1, "Rod", "30000", "Rod Size", "12 mm (Small)");
        Product medium = product(2, "Rod", "20000", "Rod Size", "16 mm (Medium)");
        Product large = product(3, "Rod", "10000", "Rod Size", "20 mm (Large)");
        Product bundle = product(4, "Rod All In One", "50000", "Rod Size", "24 mm (Huge)");
        Product setA = product(5, "Cups", "100", "Set Of", "2");
        Product setB = product(6, "Cups", "200", "Set Of", "2");
        List<Product> all = Arrays.asList(small, medium, large, bundle, setA, setB);

        List<VariantGroups.Group> groups = VariantGroups.compute(all);
        assertEquals(1, groups.size());
        VariantGroups.Group g = groups.get(0);
        // The prices are 10000, 20000 and 30000, so large comes first and small last, whatever
        // order the list was given in.
        assertEquals(Arrays.asList(large, medium, small), g.members);
        assertEquals("Select Rod Size", g.label);
        // The hint counts the members, 3, with a unit word of "sizes".
        assertEquals("3 sizes", VariantGroups.hintText(g));
        // The chip label is the text inside the parentheses of the term.
        assertEquals("Small", VariantGroups.chipLabel(small));
        assertEquals(g.members, VariantGroups.groupFor(medium, all).members);
        assertNull(VariantGroups.groupFor(bundle, all));
        // Both cups products carry the term "2", so they cannot be told apart and no group is
        // formed.
        assertNull(VariantGroups.groupFor(setA, all));
        // The word "Your" is dropped from the section label.
        assertEquals("Select Variant", VariantGroups.sectionLabel("Select Your Variant"));
    }
}
