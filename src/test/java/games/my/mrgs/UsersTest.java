/*
 * Checks MRGSUsers against the local backend: login through setUserId, persistence, logout,
 * cheater reports, user JSON data and generated ids. setUp starts the SDK with a do-nothing
 * server-data delegate, which is what lets each login trigger a ServerData request. A new
 * MRGSUsersImpl reads the stored user, so it shows what the SDK would find after a restart.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import games.my.mrgs.internal.MRGSUsersImpl;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    private MRGSUsers users;

    @Before
    public void setUp() {
        // A server-data delegate enables the reload that follows a login.
        TestSdk.start(TestSdk.params(), null, new MRGSServerData.MRGSServerDataDelegate() {
            @Override
            public void loadServerDataDidFinished(MRGSMap data) {
            }

            @Override
            public void loadPromoBannersDidFinished(MRGSMap data) {
            }
        });
        users = MRGSUsers.getInstance();
    }

    @Test
    public void setUserIdLogsInPersistsAndReloadsServerData() {
        users.setUserId("player-1");
        assertEquals("player-1", users.getCurrentUserId());

        // The login reaches the server, and each login asks for server data again.
        TestSdk.waitFor(() -> {
            boolean loggedIn = false;
            int logins = 0;
            int serverData = 0;
            for (BackendServer.Request r : TestSdk.server().requests()) {
                loggedIn |= "userLogin".equals(r.action) && "player-1".equals(r.post("user", "userId"));
                logins += "userLogin".equals(r.action) ? 1 : 0;
                serverData += "ServerData".equals(r.action) ? 1 : 0;
            }
            return loggedIn && serverData >= logins;
        }, 30000);

        // A restart reads the user back from its file.
        MRGSUser restored = new MRGSUsersImpl().getCurrentUser();
        assertEquals("player-1", restored.getUserId());
        // The register time must match too, so the stored record is the same user and not a fresh
        // login under the same id.
        assertEquals(users.getCurrentUser().getRegisterTime(), restored.getRegisterTime());

        // An empty id changes nothing.
        users.setUserId("");
        assertEquals("player-1", users.getCurrentUserId());
    }

    @Test
    public void logoutForgetsTheUserAlsoAfterRestart() {
        users.setUserId("player-2");
        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
        assertNull(users.getCurrentUser());
        // A fresh instance also finds no user, so logout cleared the stored copy as well as the
        // one in memory.
        assertNull(new MRGSUsersImpl().getCurrentUserId());
    }

    @Test
    public void cheaterReportReachesTheServer() {
        users.markUserAsCheater(100, 7, "speed hack");
        BackendServer.Request r = TestSdk.await("userCheater", 30000);
        // String.valueOf accepts the posted values whether they come back as numbers or as
        // strings.
        assertEquals("100", String.valueOf(r.post("params", "want")));
        assertEquals("7", String.valueOf(r.post("params", "have")));
        assertEquals("speed hack", r.post("params", "comment"));
    }

    @Test
    public void userJsonDataIsSentAndAnEmptyOneIgnored() {
        // The empty payload must send nothing; the count below expects exactly one userJsonData
        // request.
        users.sendUserJsonData("");
        users.sendUserJsonData("{\"level\":3}");
        BackendServer.Request r = TestSdk.await("userJsonData", 30000);
        // The payload is posted unchanged under the key jsonDada.
        assertEquals("{\"level\":3}", r.post("jsonDada"));
        long sent = TestSdk.server().requests().stream().filter(q -> "userJsonData".equals(q.action)).count();
        assertEquals(1, sent);
    }

    @Test
    public void generatedIdentifiersAreRandomMd5s() {
        String id = users.generateUserIdentifier();
        // Thirty-two lowercase hex characters; the id is passed as the message so a failure shows
        // it.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // Two calls give different ids.
        assertNotEquals(id, users.generateUserIdentifier());
    }
}
