package jalmera.idnFileCheck;

/**
 * Tracks the state of a single channel.
 */
public class Channel
{
    //======================================== Data Members
    
    boolean connectedFlag = false;
    int serviceID = 0;
    int serviceMode = 0;
    /**
     * Last configuration seen while connected; null until one arrives.
     */
    int[] configWords;
}
