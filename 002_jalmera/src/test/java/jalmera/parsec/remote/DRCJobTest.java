/*
 * Parses a JSON-RPC call without params and checks its two-space pretty print. It also checks that
 * the printed form parses back to the same method, and that array params fail with
 * DRCArgException.
 */
package jalmera.parsec.remote;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DRCJobTest
{
    @Test
    void jobWithoutParamsPrintsAndArrayParamsFailAsDRCArgException() throws DRCArgException {

        DRCBatch batch = DRCArg.parse("{\"jsonrpc\":\"2.0\",\"method\":\"reset\"}");

        assertEquals("{\n  \"jsonrpc\": \"2.0\",\n  \"method\": \"reset\"\n}", batch.toString());
        assertEquals("reset", DRCArg.parse(batch.toString()).get(0).getMethodName());

        assertThrows(DRCArgException.class,
            () -> DRCArg.parse("{\"jsonrpc\":\"2.0\",\"method\":\"set\",\"params\":[1,2]}"));
    }
}
