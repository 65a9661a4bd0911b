/*
 * Checks node list subtraction, path segment validation, and a socket client that has no
 * connection.
 */
package hamburg.appbase.lib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Node lists, path segments and the socket, without a server. */
public class SyncTreeTest {

    @Test
    public void subtractKeepsWhatFollowsTheEndOfTheSecondList() {
        TreeNode a = new TreeNode(null), b = new TreeNode(null), c = new TreeNode(null);
        QueryList<TreeNode> first = new QueryList<>(List.of(a, b, c));
        // Removing b from a, b, c leaves a and c in their order, so c, which comes after
        // everything in the second list, is kept.
        assertEquals(List.of(a, c), TreeNode.subtract(first, new QueryList<>(List.of(b))));
    }

    @Test
    public void anEmptySegmentIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new TreePathSegment(new ArrayList<>()));
    }

    @Test
    public void emitWhileDisconnectedFailsAtOnce() throws Exception {
        SocketClient client = new SocketClient("http://127.0.0.1:9", null);
        // The result is already rejected when emit returns, with no wait for a connection.
        assertTrue(client.emit(new org.json.JSONObject()).isRejected());
        client.close();
    }
}
