/*
 * Holds one tax line's name, rate and price as strings.
 */
package com.eldevio.app;

class TaxLine {
    public String name = "", rate = "", price = "0";
}
