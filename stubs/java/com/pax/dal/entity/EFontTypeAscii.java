// Stand-in for the PAX NeptuneLite SDK (a device): ASCII font sizes.
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_12_24, FONT_16_24
}
