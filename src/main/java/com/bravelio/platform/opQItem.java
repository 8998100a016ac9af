package com.bravelio.platform;

/**
 * One queued GATT operation of a peripheral: its type (write, read or set options), the
 * characteristic's UUID, the write flag or option, and the bytes to write.
 */
class opQItem {

    public int opQItemType;
    public String uuid;
    public int opt;
    public byte[] byteData;
}
