// Stand-in for the PAX NeptuneLite SDK (a device): a printer failure.
package com.pax.dal.exceptions;

public class PrinterDevException extends Exception {
}
