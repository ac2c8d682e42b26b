/*
 * Collects the numeric values of the hello protocol: its UDP port, command codes, group operation
 * values, and the flags and result codes carried in scan responses, service map entries and
 * realtime acknowledgements.
 */
package jalmera.io.idn;

public interface IDNHelloConstants
{
  int  IDNVAL_HELLO_UDP_PORT                    = 7255;

  // Operation codes
  int IDNCMD_VOID                               = 0;
  /**
   * Each request code is even and its response is the next odd value, for example 8 and 9, or 32
   * and 33.
   */
  int IDNCMD_PING_REQUEST                     = 8;
  int IDNCMD_PING_RESPONSE                    = 9;

  int IDNCMD_GROUP_REQUEST                   = 12;
  int IDNCMD_GROUP_RESPONSE                  = 13;
  
  int IDNCMD_SCAN_REQUEST                   = 16;
  int IDNCMD_SCAN_RESPONSE                  = 17;

  int IDNCMD_SERVICEMAP_REQUEST             = 18;
  int IDNCMD_SERVICEMAP_RESPONSE            = 19;

  int IDNCMD_SERVICE_PARAMETERS_REQUEST    = 32;
  int IDNCMD_SERVICE_PARAMETERS_RESPONSE   = 33;
  int IDNCMD_UNIT_PARAMETERS_REQUEST        = 34;
  int IDNCMD_UNIT_PARAMETERS_RESPONSE       = 35;

  int IDNCMD_LINK_PARAMETERS_REQUEST        = 40;
  int IDNCMD_LINK_PARAMETERS_RESPONSE       = 41;

  /**
   * Setting the low bit asks for an acknowledgement: 0x40 becomes 0x41 and 0x44 becomes 0x45.
   */
  int IDNCMD_RT_CNLMSG                         = 0x40;
  int IDNCMD_RT_CNLMSG_ACKREQ                  = 0x41;
  int IDNCMD_RT_CNLMSG_CLOSE                   = 0x44;
  int IDNCMD_RT_CNLMSG_CLOSE_ACKREQ            = 0x45;
  int IDNCMD_RT_ABORT                          = 0x46;
  int IDNCMD_RT_ACKNOWLEDGE                    = 0x47;

  // Group identifier in the lower bits of the packet flags
  int IDNMSK_PKTFLAGS_GROUP               = 0x0F;
  
  // Group operation code values
  int IDNVAL_GROUPOP_SUCCESS               = 0x00;
  int IDNVAL_GROUPOP_GETMASK               = 0x01;
  int IDNVAL_GROUPOP_SETMASK               = 0x02;

  /**
   * Success is 0, while the error values sit at the top of the byte range, 0xFD to 0xFF.
   */
  int IDNVAL_GROUPOP_ERR_AUTH              = 0xFD;
  int IDNVAL_GROUPOP_ERR_OPERATION         = 0xFE;
  int IDNVAL_GROUPOP_ERR_REQUEST           = 0xFF;

  // Scan response status flags
  int IDNFLG_SCAN_STATUS_MALFUNCTION        = 0x80;
  int IDNFLG_SCAN_STATUS_OFFLINE            = 0x40;
  int IDNFLG_SCAN_STATUS_EXCLUDED           = 0x20;
  int IDNFLG_SCAN_STATUS_OCCUPIED           = 0x10;
  
  /**
   * The other status flags use the high bits, but the realtime flag uses the lowest bit.
   */
  int IDNFLG_SCAN_STATUS_REALTIME        = 0x01;

  // Service map entry flags
  int IDNFLG_MAPENTRY_DEFAULT_SERVICE         = 0x01;

  // Realtime acknowledge result codes
  int IDNVAL_RTACK_SUCCESS                   = 0x00;
  /**
   * Acknowledge errors occupy 0xEB to 0xEF, with 0 meaning success.
   */
  int IDNVAL_RTACK_ERR_NOT_CONNECTED         = 0xEB;
  int IDNVAL_RTACK_ERR_OCCUPIED              = 0xEC;
  int IDNVAL_RTACK_ERR_EXCLUDED              = 0xED;
  int IDNVAL_RTACK_ERR_PAYLOAD               = 0xEE;
  int IDNVAL_RTACK_ERR_GENERIC               = 0xEF;

  // Realtime acknowledge input event flags
  int IDNVAL_RTACK_IEVFLG_NEW                = 0x01;
  /**
   * The three sequence-error types are separate bits, so several can be set together.
   */
  int IDNVAL_RTACK_IEVFLG_SEQERR_TYPE1       = 0x10;
  int IDNVAL_RTACK_IEVFLG_SEQERR_TYPE2       = 0x20;
  int IDNVAL_RTACK_IEVFLG_SEQERR_TYPE3       = 0x40;

  // Realtime acknowledge processing event flags
  int IDNVAL_RTACK_PEVFLG_ROUTED         = 0x01;
  int IDNVAL_RTACK_PEVFLG_CLOSED             = 0x02;

  // Realtime acknowledge status flags
  int IDNVAL_RTACK_STSFLG_SOCNL              = 0x01;
  int IDNVAL_RTACK_STSFLG_DOBUF              = 0x02;
  int IDNVAL_RTACK_STSFLG_SNMSG              = 0x04;
};
