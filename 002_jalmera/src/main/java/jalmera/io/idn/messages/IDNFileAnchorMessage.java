/*
 * Holds the fields shared by file anchor messages, which the 64-bit subclass fills while reading
 * and emits while writing. The fields are package-private, so that subclass reads and writes them
 * directly, and resetMembers clears them before each read. Track entries are kept in a list that
 * is exposed through a count, an array copy and an iterator.
 */
package jalmera.io.idn.messages;

import jalmera.io.idn.structs.IDNFileTrackEntryStruct;

import java.util.ArrayList;
import java.util.Iterator;

abstract public class IDNFileAnchorMessage extends IDNFileMessage
{
    String streamName;
    long nextAnchorFP;
    long durationMS;
    long movieFirstFP;
    long movieLastFP;
    long movieLength;
    long movieLocatorFP;
    ArrayList<IDNFileTrackEntryStruct> trackEntries = new ArrayList<IDNFileTrackEntryStruct>();
    
    IDNFileAnchorMessage()
    {
        super();
    }

    @Override
    protected void resetMembers()
    {
        super.resetMembers();
        
        streamName = null;
        nextAnchorFP = 0;
        durationMS = 0;
        movieFirstFP = 0;
        movieLastFP = 0;
        movieLength = 0;
        movieLocatorFP = 0;
        // A new list is assigned rather than the old one cleared, so arrays and iterators obtained
        // before a read keep referring to the old entries.
        trackEntries = new ArrayList<IDNFileTrackEntryStruct>();
    }
    
    public void setStreamName(String streamName) 
    {
        this.streamName = streamName;
    }

    public String getStreamName()
    {
        return streamName;
    }
    
    public void setNextAnchorFP(long nextAnchorFP)
    {
        this.nextAnchorFP = nextAnchorFP;
    }
    
    public long getNextAnchorFP()
    {
        return nextAnchorFP;
    }
    
    public void setDurationMS(long durationMS) 
    {
        // The duration is stored on the wire as an unsigned 32-bit field, so only 0 through
        // 0xFFFFFFFF is accepted here.
        if(durationMS < 0)
            throw new RuntimeException("Duration must not be negative");
        if(durationMS > 0xFFFFFFFFL)
            throw new RuntimeException("Duration must not greater than 0xFFFFFFFF");
        this.durationMS = durationMS;
    }
    
    public long getDurationMS()
    {
        return durationMS;
    }
    
    public void setMovieFirstFP(long movieFirstFP)
    {
        this.movieFirstFP = movieFirstFP;
    }
    
    public long getMovieFirstFP()
    {
        return movieFirstFP;
    }
    
    public void setMovieLastFP(long movieLastFP)
    {
        this.movieLastFP = movieLastFP;
    }
    
    public long getMovieLastFP()
    {
        return movieLastFP;
    }
    
    public void setMovieLength(long movieLength)
    {
        this.movieLength = movieLength;
    }
    
    public long getMovieLength()
    {
        return movieLength;
    }  
    
    public void setMovieLocatorFP(long movieLocatorFP)
    {
        this.movieLocatorFP = movieLocatorFP;
    }
    
    public long getMovieLocatorFP()
    {
        return movieLocatorFP;
    } 
    
    public int getTrackCount()
    {
        return trackEntries.size();
    }
    
    public IDNFileTrackEntryStruct[] getTrackArray()
    {
        // Returns a new array sized to the list; replacing slots in the array does not change the
        // message's list.
        IDNFileTrackEntryStruct[] structArray = new IDNFileTrackEntryStruct[trackEntries.size()];
        trackEntries.toArray(structArray);
        
        return structArray;
    }
    
    public Iterator<IDNFileTrackEntryStruct> trackIterator()
    {
        // The iterator runs over the message's own list, so its remove() deletes entries from the
        // message.
        return trackEntries.iterator();
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNFileAnchorMessage");
    }
}
