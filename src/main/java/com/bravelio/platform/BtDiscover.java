package com.bravelio.platform;

/**
 * The classic discovery that the native SDK hands to BtClassic.startDiscovery; BtClassic keeps it
 * while discovering.
 */
class BtDiscover {
}
