// Stand-in for ZBar's Symbol: the symbol type constants callers use.
package net.sourceforge.zbar;

public class Symbol {
    public static final int QRCODE = 64;
}
