// Stand-in for the PAX NeptuneLite device access layer (a device).
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();
}
