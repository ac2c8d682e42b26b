/*
 * Parses one channel message header at a file offset and then checks it. The constructor reads
 * size, content ID, timestamp and an optional configuration block. checkMessage then compares the
 * timestamp with the previous message's timestamp and updates per-channel state in a caller-owned
 * Channel array indexed by channel ID. chunkFP ends at the first byte after the header and any
 * configuration block.
 */
package jalmera.idnFileCheck;

import java.util.Arrays;

public class IDNChannelMessage
{
    int totalSize;
    int contentID, channelID, chunkType, configWords[];
    int configFlags, configServiceID, configServiceMode;
    long chunkFP, messageFP;
    int timestamp;

    /**
     * Constructor.
     * Reads the message header (and configuration, if present) at the given offset.
     */
    public IDNChannelMessage( TestEnvironment tenv, TestScope tscope, long messageFP ) throws TestException
    {
        this.messageFP = messageFP;

        TestScope vscope = new TestScope( tscope, "ChannelMessage FP(0x%s)",
            TestTools.toFPHexString( messageFP ) );

        vscope.setAction( "message header" );
        tenv.seek( vscope, messageFP );

        this.totalSize = tenv.readUnsignedShort( vscope );
        this.contentID = tenv.readUnsignedShort( vscope );
        this.timestamp = tenv.readInt( vscope );

        // Bit 15 of the content ID must be set.
        if( (this.contentID & 0x8000) == 0 )
            throw new TestException( vscope, "Invalid contentID 0x%04X", this.contentID );

        this.chunkFP = tenv.tell( vscope );
        // Example: contentID 0xC5A0 gives channelID (0x0500 >> 8) = 5 and chunkType 0xA0; because
        // 0xA0 <= 0xBF and bit 14 is set, a configuration block follows. Channel IDs run from 0 to
        // 63.
        this.channelID = (this.contentID & 0x3F00) >> 8;
        this.chunkType = this.contentID & 0x00FF;

        if( this.chunkType <= 0xBF && (this.contentID & 0x4000) != 0 )
        {
            // The block holds word count, flags, service ID and service mode bytes, followed by
            // that many 4-byte words; with a count of 2 it is 4 + 8 = 12 bytes. Without a block,
            // configWords stays null and configFlags stays 0.
            this.configWords = new int[ tenv.readUnsignedByte( vscope ) ];
            this.configFlags = tenv.readUnsignedByte( vscope );
            this.configServiceID = tenv.readUnsignedByte( vscope );
            this.configServiceMode = tenv.readUnsignedByte( vscope );
            for( int ci = 0; ci < this.configWords.length; ci++ )
                this.configWords[ci] = tenv.readInt( vscope );
            this.chunkFP = tenv.tell( vscope );
        }
    }

    /**
     * Performes a message-check and tracks channel states accordingly.
     * The history of 'channels' array is not double-checked!
     */
    public void checkMessage( TestEnvironment tenv, TestScope tscope,
        long lastTimestamp, Channel[] channels ) throws TestException
    {
        TestScope vscope = new TestScope( tscope, "ChannelMessage FP(0x%s)",
            TestTools.toFPHexString( this.messageFP ) );

        // Casting the difference to int tolerates timestamp wrap-around. For example, last
        // 0xFFFFFFD0 and current 0x00000030 give 96 and pass. lastTimestamp is the previous
        // timestamp as an unsigned 32-bit value, or -1 (no previous message) to skip the check.
        if( lastTimestamp >= 0 && (int)(this.timestamp - lastTimestamp) < 0 )
        {
            throw new TestException( vscope, "Timestamp decrementing" );
        }

        // Fetch channel state
        Channel channel = channels[ this.channelID ];
        // The first message on a channel creates its state. The closed-channel warning is printed
        // even outside verbose mode when the message lacks flag 0x01.
        if( channel == null )
        {
            channel = channels[ this.channelID ] = new Channel();
            if( (this.configFlags & 0x01) == 0 )
            {
                System.out.printf( "  ChannelMessage 0x%s: Message on closed channel, channelID=%d\n",
                    TestTools.toFPHexString( this.messageFP ), this.channelID );
            }
        }

        // Check service assignment (flag 0x01: service enabled)
        if( (this.configFlags & 0x01) != 0 &&
            (   channel.connectedFlag != true ||
                channel.serviceID != this.configServiceID ||
                channel.serviceMode != this.configServiceMode ) )
        {
            if( channel.connectedFlag == true )
            {
                channel.serviceID = 0;
                channel.serviceMode = 0;
                channel.connectedFlag = false;
            }

            // The channel takes its service and mode from this message, so a change on a connected
            // channel acts as a reconnect.
            channel.serviceID = this.configServiceID;
            channel.serviceMode = this.configServiceMode;
            channel.connectedFlag = true;

            if( tenv.verboseMode )
            {
                System.out.printf( "  ChannelMessage 0x%s: Channel %d connect, serviceID=%d, serviceMode=0x%02X\n",
                        TestTools.toFPHexString( this.messageFP ), this.channelID,
                        this.configServiceID, this.configServiceMode );
            }
        }

        // Flag 0x01 can only be set when a configuration block was read, so this.configWords is
        // not null here.
        if( channel.connectedFlag == true && (this.configFlags & 0x01) != 0 )
        {
            // Check configuration
            if( channel.configWords == null || Arrays.compare( channel.configWords, this.configWords ) != 0 )
            {
                // The channel keeps this message's array itself, not a copy.
                channel.configWords = this.configWords;

                if( tenv.verboseMode )
                {
                    System.out.printf( "  ChannelMessage 0x%s: Channel %d config",
                        TestTools.toFPHexString( this.messageFP ), this.channelID );
                    for( int ci = 0; ci < this.configWords.length; ci++ )
                        System.out.printf( " %08X", this.configWords[ci] );
                    System.out.printf( "\n" );
                }
            }
        }

        // Flag 0x02: channel closed
        if( (this.configFlags & 0x02) != 0 )
        {
            // Closing drops the state, so the next message on this channel starts again at the
            // null case above. The close is applied after any connect and config steps of the same
            // message.
            channels[ this.channelID ] = null;

            if( tenv.verboseMode )
            {
                System.out.printf( "  ChannelMessage 0x%s: Channel %d close\n",
                    TestTools.toFPHexString( this.messageFP ), this.channelID );
            }
        }
    }
}
