/*
 * Pairs a media source with its URI, a display name and a WFeedPanel, built either by checking an
 * existing MediaSource or by creating one from a file. The URI scheme and the file extension
 * decide which source type is used: .idn or .wav files, or the imsp scheme. Any other kind makes
 * construction fail with a ParsecException. The panel is created last, after the source has been
 * checked or created.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.idn.IDNSource;
import jalmera.parsec.imsp.IMSPSource;
import jalmera.parsec.wav.WAVSource;

class MediaEntry
{
java.net.URI uri;
String displayName;
MediaSource mediaSource;
WFeedPanel feedPanel;

MediaEntry(SetupProvider setupProvider,
           MediaSource srcSetup)
throws ParsecException
{
if(srcSetup == null)
    throw new InternalParsecException("No source setup");

mediaSource = srcSetup;

if(mediaSource.getFeed().absoluteURI == null)
    throw new InternalParsecException("No URI");

uri = mediaSource.getFeed().absoluteURI;

java.lang.String scheme = uri.getScheme();

// A missing scheme counts as a local file. The display name is the last path segment, so
// /media/take1.WAV gives take1.WAV with extension .WAV, matched case-insensitively.
if(scheme == null || scheme.equals("file"))
    {
    displayName = new java.io.File(uri.getPath()).getName();
    int pos = displayName.lastIndexOf('.');
    // Only the text from the last dot onward is the extension; a name without a dot gets an empty
    // one and reaches the error branch.
    String ext = (pos < 0) ? "" : displayName.substring(pos);

    if(ext.equalsIgnoreCase(".idn"))
        {
        // MediaProxyBuilder later writes this style string into the feed element.
        mediaSource.getFeed().style = "IDN";
        IDNSource.checkSource(mediaSource);
        }
    else if(ext.equalsIgnoreCase(".wav"))
        {
        mediaSource.getFeed().style = "WAV";
        WAVSource.checkSource(mediaSource);
        }
    else
        {
        throw new GenericParsecException("Can't handle filename extension of " + displayName);
        }
    }
else if(scheme.equals("imsp"))
    {
    displayName = uri.toString();
    mediaSource.getFeed().style = "pull";
    IMSPSource.checkSource(mediaSource);
    }
else
    {
    throw new GenericParsecException("Can't handle URI scheme of " + uri.toString());
    }

feedPanel = new WFeedPanel(setupProvider, mediaSource);
}

/**
 * Here the source comes from the IDN or WAV factory instead of being checked, and the display name
 * is taken straight from the file.
 */
MediaEntry(SetupProvider setupProvider,
           java.io.File fSetup)
throws ParsecException
{
uri = fSetup.toURI();
displayName = fSetup.getName();

int pos = displayName.lastIndexOf('.');
String ext = (pos < 0) ? "" : displayName.substring(pos);

if(ext.equalsIgnoreCase(".idn"))
    {
    mediaSource = IDNSource.createSource(fSetup);
    }
else if(ext.equalsIgnoreCase(".wav"))
    {
    mediaSource = WAVSource.createSource(fSetup);
    }
else
    {
    throw new GenericParsecException("Can't handle filename extension of " + displayName);
    }

if(mediaSource == null)
    throw new InternalParsecException("No media source");

feedPanel = new WFeedPanel(setupProvider, mediaSource);
}

/**
 * Returns the largest duration among enabled trunks, or -1 when there is no source, no trunk list,
 * or any enabled trunk with a negative duration. For example, enabled trunks of 3000 and 5000 ms
 * give 5000, adding one of -1 gives -1, and an empty or fully disabled list gives 0.
 */
long getDurationMS()
{
if(mediaSource == null)
    return -1;

if(mediaSource.getFeed().trunks == null)
    return -1;

long dur = 0;

for(MediaSource.Trunk trunk : mediaSource.getFeed().trunks)
    {
    if(!trunk.enabled)
        continue;

    if(trunk.durationMS < 0)
        return -1;

    if(trunk.durationMS > dur)
        dur = trunk.durationMS;
    }

return dur;
}

}
