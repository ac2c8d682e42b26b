/*
 * Callback interface passed to DXCManager.runDispatch, together with constants that classify local
 * IDs as mask/type pairs: an ID is of a type when the ID ANDed with the mask equals the type
 * value.
 */
package jalmera.dxc;

public interface DXCListener
{
    //======================================== Public Constants

    public static final int DXC_RLA_TYPE_EXTERN = 0x8000;
    /**
     * Worked example: 0xF005 & 0xC000 = 0xC000, so it is not a subscriber ID, while 0xF005 &
     * 0xF800 = 0xF000, so it is a circular one.
     */
    public static final int DXC_RLA_MASK_SUBSCRIBER = 0xC000;
    public static final int DXC_RLA_TYPE_SUBSCRIBER = 0x8000;

    /**
     * 'alert' message sourced from the circular messaging service
     */
    public static final int DXC_CIRCULAR_ALERT      = 0xF000;

    public static final int DXC_RLA_MASK_CIRCULAR = 0xF800;
    public static final int DXC_RLA_TYPE_CIRCULAR = 0xF000;

    public static final int DXC_RLA_MASK_LOG = 0xFF80;
    public static final int DXC_RLA_TYPE_LOG = 0xFF00;

    public static final int DXC_LOG_CHANNEL_MASK = 0x000F;
    public static final byte DXC_LOG_CHANNEL_INFO = 0x01;
    public static final byte DXC_LOG_CHANNEL_ERROR = 0x02;
    public static final byte DXC_LOG_CHANNEL_WARNING = 0x03;

    //======================================== Native Interface

    /**
     * Application specific dispatching
     */
    public void ntfDispatch( Object sender, int localID, int contentID, String xmlDoc );
}
