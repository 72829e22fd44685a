// Stand-in for the PAX NeptuneLite SDK (a device): extended-code font sizes.
package com.pax.dal.entity;

public enum EFontTypeExtCode {
    FONT_16_16
}
