package jalmera.io.idn;

/**
 * Content IDs for file messages. None has bit 15 set, so seekNextChannelMessage never treats them
 * as channel messages.
 */
public interface IDNFileConstants
{
  // fiContentID field values
  int IDNVAL_CONTENTID_FILE_FREE                    = 0x3800; // Free space marker
  int IDNVAL_CONTENTID_FILE_LOST                    = 0x3802; // Lost message marker

  int IDNVAL_CONTENTID_FILE_MOVIE_START = 0x3815; // Movie start
  int IDNVAL_CONTENTID_FILE_MOVIE_BEACON  = 0x3816; // Movie beacon
  int IDNVAL_CONTENTID_FILE_MOVIE_END   = 0x3817; // Movie end

  int IDNVAL_CONTENTID_FILE64_ANCHOR          = 0x3880; // Anchor
  int IDNVAL_CONTENTID_FILE64_LOCATOR         = 0x3884; // Locator
}
