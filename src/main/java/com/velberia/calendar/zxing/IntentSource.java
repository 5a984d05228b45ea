package com.velberia.calendar.zxing;

/**
 * This enum specifies the various sources from which ZXing Barcode Scanner can launched
 *
 */
enum IntentSource {

  /**
   * NONE stands for the case where no other listed source applies.
   */
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE

}
