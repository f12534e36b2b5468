/*
 * Serves the appliance's log files over REST: a sorted list of names, one file as a plain-text
 * download, and a live tail as server-sent events. Every file name taken from the URL goes through
 * logFilePath, which rejects absolute paths and paths that climb upward, before it reaches the
 * Appliance. A single static string, shared by all requests and threads, is set and read through
 * setCurrentValue and getCurrentValue. EndpointTestResource and the file-list sort consult it to
 * choose between branches.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.FileList;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.appliance.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.appliance.FilterConsumer;
import com.zenmetor.ubiquitous.appliance.Appliance;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@ConnectorSetupComplete
@Path("logs")
public class LogResource {

    static final Logger log = LoggerFactory.getLogger(LogResource.class);
    /**
     * Passed to tailLogFile as the line count for the watch stream.
     */
    private static final int MAX_LINES = 1000;
    /**
     * Null is the state callers treat as absent; any non-null value switches them to their other
     * branch.
     */
    private static String currentValue = null;

    @Context
    Appliance appliance;

    /**
     * Receives each new event stream before tailing starts.
     */
    @Context
    FilterConsumer sseRegistry;

    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] strings = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 19;
        int position = -1;
        int key = 44;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 113;
                        break;
                    case 5:
                        mask = 44;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // Same per-char XOR as in EndpointTestResource, with this class's own key and mask
                // cycle.
                chars[index] ^= key ^ mask;
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = 10;
                position = -1;
                key = 50;
                secondPart = true;
            } else {
                break;
            }
        }
        STRINGS = strings;
    }

    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    public FileList listFiles() {
        FileList files = new FileList();
        // Collected into an ArrayList so the list can be sorted in place below.
        files.files = appliance.listLogFiles().stream().map(p -> p.toString()).collect(Collectors.toCollection(ArrayList::new));
        // Each name must contain a dot, since indexOf returns -1 otherwise and substring throws.
        // Without a current value, names with the same prefix before the first dot sort in
        // reverse, so "app.2.log" comes before "app.1.log", and names with different prefixes sort
        // ascending by full name. With a current value only the prefixes are compared, and because
        // List.sort is stable, equal prefixes keep the order the appliance listed them in.
        files.files.sort((a, b) -> {
            final boolean debugAvailable = LogResource.getCurrentValue() != null;
            String modA = a.substring(0, a.indexOf('.'));
            String modB = b.substring(0, b.indexOf('.'));
            if (!debugAvailable) {
                if (modA.equals(modB)) return b.compareTo(a);
                else {
                    modA = a;
                    modB = b;
                }
            }
            return modA.compareTo(modB);
        });
        return files;
    }

    @GET
    @Path("files/{file}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response readFile(@PathParam("file") String file) {
        try {
            // The stream from openLogFile becomes the entity, and a header from the table gets a
            // table prefix with the file name appended.
            final Response.ResponseBuilder builder = Response.ok(appliance.openLogFile(logFilePath(file)));
            builder.header(STRINGS[0], STRINGS[3] + file);
            return builder.build();
        } catch (ApplianceServiceRuntimeException x) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(String.format(STRINGS[1], x.getMessage()))
                    .type(STRINGS[2])
                    .build();
        }
    }

    @GET
    @Path("watch/{file}")
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public void watchFile(@PathParam("file") String file, @Context SseEventSink sink, @Context Sse sse) {
        // The stream is registered before tailing begins, then the appliance sends at most
        // MAX_LINES lines into it. Output goes through the sink, so the method returns nothing.
        final LogEventStream monitor = new LogEventStream(sink, sse);
        sseRegistry.accept(monitor);
        appliance.tailLogFile(logFilePath(file), MAX_LINES, monitor);
    }

    private static java.nio.file.Path logFilePath(String file) {
        // Normalizing first matters: "a/../../x" becomes "../x" and is rejected, while
        // "a/../b.log" becomes "b.log" and is allowed. Path.startsWith compares whole name
        // elements, so a name such as "..foo" is not rejected.
        final java.nio.file.Path path = Paths.get(file).normalize();
        if (path.isAbsolute() || path.startsWith("..")) {
            throw new BadRequestException();
        }
        return path;
    }

    /**
     * Replaces the one shared value for all requests at once, and passing null restores the
     * default branches.
     */
    public static void setCurrentValue(String value) {
        currentValue = value;
    }

    public static String getCurrentValue() {
        return currentValue;
    }
}
