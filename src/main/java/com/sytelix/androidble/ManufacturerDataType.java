package com.sytelix.androidble;

/**
 * Formats of manufacturer-specific advertisement data.
 */
enum ManufacturerDataType {
    /**
     * Unknown is what the factory returns for another company id or a malformed block.
     */
    Unknown, DualiAdvertisement, DualiAdvertisementNfc
}
