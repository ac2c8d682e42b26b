/*
 * Parses a JSON-RPC call without params into a batch of one and checks the job's two-space pretty
 * print. It also checks that the printed job parses back to one job, and that array params raise
 * RPCArgException.
 */
package jalmera.parsec.routes;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RPCJobTest
{
    @Test
    void jobWithoutParamsPrintsAndArrayParamsFailAsRPCArgException() throws RPCArgException
    {
        RPCBatch batch = RPCArg.parse("{\"jsonrpc\":\"2.0\",\"method\":\"reset\"}");

        assertEquals("{\n  \"jsonrpc\": \"2.0\",\n  \"method\": \"reset\"\n}", batch.get(0).toString());
        assertEquals(1, RPCArg.parse(batch.get(0).toString()).size());

        assertThrows(RPCArgException.class,
            () -> RPCArg.parse("{\"jsonrpc\":\"2.0\",\"method\":\"set\",\"params\":[1,2]}"));
    }
}
