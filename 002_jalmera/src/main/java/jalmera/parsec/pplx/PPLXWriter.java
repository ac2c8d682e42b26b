package jalmera.parsec.pplx;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.config.ConfigXMLWriter;
import jalmera.parsec.remote.DRCArg;
import jalmera.parsec.remote.DRCBatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Write a .pplx file
 */
public class PPLXWriter {

    /**
     * A relative path as the URI reference that PPLXReader resolves against the .pplx file. A
     * colon in the first segment gets "./" before it, so it can't read as a scheme.
     */
    private static String toURIReference(Path path) throws URISyntaxException {
        String ref = path.toString().replace(File.separatorChar, '/');
        int colon = ref.indexOf(':');
        if ((colon >= 0) && (ref.lastIndexOf('/', colon) < 0)) {
            ref = "./" + ref;
        }
        return new URI(null, null, ref, null).getRawPath();
    }

    /**
     * List of plugins that are routed after a source trunk or jack.
     * These are not show, but a tree hierarchy representing a plugin graph.
     * Each could have its own chain of routers.
     *
     * @param sb     String builder
     * @param indent Line indent
     * @param lst    List of plugins
     * @throws ParsecException In case of reported error
     */
    private static void writePlugins(StringBuilder sb, String indent, Iterable<MediaSource.Plugin> lst)
            throws ParsecException {
        // A plugin with a style becomes a <plugin> element and one without becomes <copy>. Nested
        // routing recurses with two more spaces of indent per level.
        for (MediaSource.Plugin oplg : lst) {
            boolean pflag = (oplg.style != null);
            String tag = pflag ? "plugin" : "copy";
            sb.append(indent).append("<").append(tag);
            if (pflag) {
                sb.append(" style='").append(ConfigXMLWriter.escapeAttribute(oplg.style.trim())).append("'");
            }
            if (!oplg.routing.enabled) {
                sb.append(" enabled='false'");
            }
            // The patch attribute is written only for leaf routings. When sub plugins exist they
            // are nested as child elements and the patch is not written.
            if (oplg.routing.plugins.size() == 0) {
                String obuf = oplg.routing.patch;
                if (obuf != null) {
                    sb.append(" patch='").append(ConfigXMLWriter.escapeAttribute(obuf.trim())).append("'");
                }
            }
            if (pflag) {
                String ops = oplg.getSetupArgs();
                if (ops != null) {
                    sb.append(" setup='").append(ConfigXMLWriter.escapeAttribute(ops)).append("'");
                }
                // RPC element
                String orpc = oplg.getRPCArg();
                DRCBatch orb = null;
                // On a parse failure the raw RPC text is attached as details before rethrowing, so
                // the report shows the argument that failed.
                try {
                    orb = DRCArg.parse(orpc);
                } catch (ParsecException e) {
                    // Report details
                    e.setDetails(orpc);
                    throw e;
                }
                String bs = (orb != null) ? orb.toString() : null;
                if (bs != null) {
                    String subind = indent + "    ";
                    // Every run of line breaks is collapsed to one and followed by the sub indent,
                    // keeping the multi-line rpc value four spaces deeper. For example, "a\n\nb"
                    // with indent "  " becomes "a\n      b".
                    bs = ConfigXMLWriter.escapeAttribute(bs).replaceAll("\n+", "\n" + subind);
                    sb.append("\n").append(subind);
                    // The trailing newline plus indent puts the following " />" or ">" at the
                    // element's own indent.
                    sb.append("rpc='\n").append(subind).append(bs).append("'\n").append(indent);
                }
            }
            // Sub plugins
            if (oplg.routing.plugins.size() == 0) {
                // No sub routing
                sb.append(" />\n");
            } else {
                // Has sub routing
                sb.append(">\n");
                writePlugins(sb, indent + "  ", oplg.routing.plugins);
                sb.append(indent).append("</").append(tag).append(">\n");
            }
        }
    }

    /**
     * List of jacks
     *
     * @param sb     String builder
     * @param indent Line indent
     * @param lst    List of jacks
     * @throws ParsecException In case of report error
     */
    private static void writeJacks(StringBuilder sb, String indent, Iterable<MediaSource.Jack> lst)
            throws ParsecException {
        for (MediaSource.Jack ojk : lst) {
            sb.append(indent).append("<jack");
            String obuf = ParsecTools.trimString(ojk.jackName);
            if (obuf != null) {
                sb.append(" name='").append(ConfigXMLWriter.escapeAttribute(obuf)).append("'");
            }

            if (!ojk.routing.enabled) {
                sb.append(" enabled='false'");
            }

            // As with plugins, the patch is written only when the jack has no plugins.
            if (ojk.routing.plugins.size() == 0) {
                obuf = ojk.routing.patch;
                if (obuf != null) {
                    sb.append(" patch='").append(ConfigXMLWriter.escapeAttribute(obuf.trim())).append("'");
                }
            }

            String ops = ojk.getSetupArgs();
            if (ops != null) {
                sb.append(" setup='").append(ConfigXMLWriter.escapeAttribute(ops)).append("'");
            }

            if (ojk.routing.plugins.size() == 0) {
                // Jack has no plugins
                sb.append(" />\n");
                continue;
            }

            // Mark opening with attributes
            sb.append(">\n");
            // Write plugins
            writePlugins(sb, indent + "  ", ojk.routing.plugins);
            // Close
            sb.append(indent).append("</jack>\n");
        }
    }

    /**
     * List of trunks
     *
     * @param sb     String builder
     * @param indent Line indent
     * @param lst    List of trunks
     * @throws ParsecException In case of reported error
     */
    private static void writeTrunks(StringBuilder sb, String indent, Iterable<MediaSource.Trunk> lst)
            throws ParsecException {
        for (MediaSource.Trunk otk : lst) {
            sb.append(indent).append("<trunk");
            String obuf = ParsecTools.trimString(otk.trunkName);
            if (obuf != null) {
                sb.append(" name='").append(ConfigXMLWriter.escapeAttribute(obuf)).append("'");
            }

            if (!otk.enabled) {
                sb.append(" enabled='false'");
            }

            obuf = ParsecTools.trimString(otk.layout);
            if (obuf != null) {
                sb.append(" layout='").append(ConfigXMLWriter.escapeAttribute(obuf)).append("'");
            }

            String ops = otk.getSetupArgs();
            if (ops != null) {
                sb.append(" setup='").append(ConfigXMLWriter.escapeAttribute(ops)).append("'");
            }

            // A trunk without jacks is written as a self-closing element.
            if (otk.jacks.size() == 0) {
                // Trunk has no jacks
                sb.append(" />\n");
                continue;
            }

            // Mark opening with attributes
            sb.append(">\n");
            // Write jacks
            writeJacks(sb, indent + "  ", otk.jacks);
            // Close
            sb.append(indent).append("</trunk>\n");
        }
    }


    /**
     * Writes every source from the iterator as one pplx document. The whole document is built in
     * memory and then written in a single call.
     */
    public static void writeTo(File destf, Iterator<MediaSource> mli)
            throws ParsecException {
        FileWriter destw = null;
        try {

            // Path to relative URI
            Path pcwd = destf.toPath().toAbsolutePath().getParent();

            // Opening the writer creates or truncates the file, so an exception thrown while
            // building the text below leaves it empty.
            destw = new FileWriter(destf, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();

            // Document header
            sb.append("<pplx version='1.0'>\n");
            while (mli.hasNext()) {
                MediaSource msrc = mli.next();
                // A new entry for each MediaSource
                sb.append("  <entry>\n");

                URI ouri = msrc.getFeed().absoluteURI.normalize();
                String obuf = null;
                // Paths taken from user input keep their form: absolute ones stay absolute, and
                // relative ones are rewritten relative to the directory of the .pplx file.
                if (msrc.getFeed().originalPathFlag) {
                    if (msrc.getFeed().absolutePathFlag) {
                        obuf = ouri.toString();
                    } else {
                        if (pcwd != null) {
                            obuf = toURIReference(pcwd.relativize(Path.of(ouri)));
                        } else {
                            obuf = ouri.toString();
                        }
                    }
                } else if (ouri.getScheme().equals("file")) {
                    // Converted file path
                    Path fp = Path.of(ouri);
                    // A converted file URI is written relative only when it lies inside that
                    // directory. For example, with the directory /music and the file
                    // /music/a/b.mid, this writes "a/b.mid". Otherwise the absolute URI string is
                    // written.
                    if ((pcwd != null) && (fp.startsWith(pcwd))) {
                        // Write complex relative path
                        obuf = toURIReference(pcwd.relativize(fp));
                    } else {
                        // Write absolute path
                        obuf = ouri.toString();
                    }
                } else {
                    // Converted URI path
                    obuf = ouri.toString();
                }

                // uri
                sb.append("    <source uri='").append(ConfigXMLWriter.escapeAttribute(obuf)).append("'>\n");
                // Trunk list
                writeTrunks(sb, "      ", msrc.getFeed().trunks);
                sb.append("    </source>\n");
                sb.append("  </entry>\n");
            }
            // End of document
            sb.append("</pplx>\n");

            // Write string
            destw.write(sb.toString());

            // Closing inside the try means a failing close is reported. Setting the writer to null
            // stops the finally block from closing it again.
            destw.close();
            destw = null;

        } catch (IOException | IOError | URISyntaxException e) {
            // IOError, which toAbsolutePath can throw, and a path that forms no URI reference are
            // wrapped the same way as IOException.
            ParsecException pe = new GenericParsecException(e.getMessage());
            pe.initCause(e);
            throw pe;
        } finally {
            // The writer is only non-null here when an exception interrupted the write. Close
            // errors are ignored so the first exception is the one that propagates.
            if (destw != null) {
                // Ensure closed
                try {
                    destw.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
    }
}
