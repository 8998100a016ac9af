package com.bravelio.platform;

/**
 * The LE discovery that the native SDK hands to BtLe.startDiscovery; BtLe keeps it while
 * discovering.
 */
class Discover {
}
