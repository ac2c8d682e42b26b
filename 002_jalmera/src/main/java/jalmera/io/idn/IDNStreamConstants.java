package jalmera.io.idn;

/**
 * IDN stream wire values, kept in an interface so implementing classes can use them unqualified.
 */
public interface IDNStreamConstants {
  /* Service type ID. */
  int     IDNVAL_STYPE_VOID               = 0x00;
  int     IDNVAL_STYPE_UART               = 0x04;
  int     IDNVAL_STYPE_DMX512             = 0x05;
  int     IDNVAL_STYPE_MIDI               = 0x08;
  int     IDNVAL_STYPE_LAPRO              = 0x80;
  int     IDNVAL_STYPE_AUDIO              = 0x84;
  
  /* Content ID flags and chunk types. */
  int     IDNFLG_CONTENTID_CHANNELMSG     = 0x8000;
  int     IDNFLG_CONTENTID_CONFIG_LSTFRG  = 0x4000;
  /**
   * Channel ID sits in bits 8 to 13, so mask then shift right by 8 to get 0 to 63, matching
   * IDNVAL_CHANNEL_COUNT. For example, 0x8502 is a channel message on channel 5 with chunk type
   * 0x02.
   */
  int     IDNMSK_CONTENTID_CHANNELID      = 0x3F00;
  /**
   * The low byte holds one of the IDNVAL_CNKTYPE_* values.
   */
  int     IDNMSK_CONTENTID_CNKTYPE        = 0x00FF;

  // Void chunk type.
  int     IDNVAL_CNKTYPE_VOID             = 0x00;
  // Graphic chunk types.
  int     IDNVAL_CNKTYPE_LPGRF_WAVE       = 0x01;
  int     IDNVAL_CNKTYPE_LPGRF_FRAME      = 0x02;
  int     IDNVAL_CNKTYPE_LPGRF_FRAME_FIRST= 0x03;
  // Octet chunk types.
  int     IDNVAL_CNKTYPE_OCTET_SEGMENT    = 0x10;
  int     IDNVAL_CNKTYPE_OCTET_STRING     = 0x11;
  // Byte chunk types.
  int     IDNVAL_CNKTYPE_DIMMER_LEVELS    = 0x18;
  // Absolute value chunk types.
  int     IDNVAL_CNKTYPE_AUDIO_WAVE       = 0x20;
  // Graphic sequel chunk types.
  int     IDNVAL_CNKTYPE_LPGRF_FRAME_SEQUEL = 0xC0;

  /* Config chunk flags. */
  int     IDNMSK_CHNCFG_DATA_MATCH        = 0x0030;
  int     IDNFLG_CHNCFG_ROUTING           = 0x0001;
  int     IDNFLG_CHNCFG_CLOSE             = 0x0002;

  /* Channel stream descriptor mode IDs. */
  int     IDNVAL_SMOD_VOID                = 0x00;
  int     IDNVAL_SMOD_LPGRF_CONTINUOUS    = 0x01;
  int     IDNVAL_SMOD_LPGRF_DISCRETE      = 0x02;
  int     IDNVAL_SMOD_LPEFX_CONTINUOUS    = 0x03;
  int     IDNVAL_SMOD_LPEFX_DISCRETE      = 0x04;
  int     IDNVAL_SMOD_DMX512_CONTINUOUS   = 0x05;
  int     IDNVAL_SMOD_DMX512_DISCRETE     = 0x06;
  int     IDNVAL_SMOD_AUDIO_CONTINUOUS    = 0x0C;

  /* Config chunk flags. */
  int     IDNMSK_CNKHDR_CONFIG_MATCH      = 0x0030;

  /* Octet segment flags. */
  int     IDNFLG_OCTET_SEGMENT_DELIMITER  = 0x0001;

  /* Graphic frame layer flags. */
  int     IDNFLG_GRAPHIC_FRAME_ONCE       = 0x0001;

  /* Maximum number of service channels. */
  int     IDNVAL_CHANNEL_COUNT            = 0x0040;


}
