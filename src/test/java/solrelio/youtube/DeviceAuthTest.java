/*
 * Drives the device-code sign-in through start, user approval, automatic refresh and log-out, then
 * checks that a refresh token the server never issued is refused. Tokens live in the datastore
 * behind DeviceAuth's static methods, so the second test logs out first and starts without tokens
 * whatever ran before it.
 */
package solrelio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sagex.api.Utility;

/** Sign in with a device code. */
public class DeviceAuthTest extends HostFixture {

    @Test
    public void signInRefreshAndLogOut() throws Exception {
        assertTrue(DeviceAuth.startNewToken());
        assertEquals("https://accounts.google.com/device", DeviceAuth.getUrl());
        String code = DeviceAuth.getCode();
        // User codes are two groups of four capital letters or digits joined by a hyphen, for
        // example AB12-CD34.
        assertTrue(code.matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
        assertFalse("pending until the user approves", DeviceAuth.userHasResponded());
        assertFalse(DeviceAuth.isLoggedOn());

        // approve fetches the verification page with the code, as the user's browser would; only
        // after that do userHasResponded and isLoggedOn turn true.
        approve(code);
        assertTrue(DeviceAuth.userHasResponded());
        assertTrue(DeviceAuth.isLoggedOn());
        String token = DeviceAuth.getUsableAccessToken();
        assertNotNull(token);
        // 3000 * 1000L is 3,000,000 ms, or 50 minutes, so a fresh token must have more than that
        // left.
        assertTrue(DeviceAuth.getTimeToExpiration() > 3000 * 1000L);

        // Less than a minute left: the next use refreshes the token.
        DeviceAuth.addTokenToDatastore(DeviceAuth.NAME_EXPIRES_AT, Long.toString(Utility.Time() + 30000));
        String refreshed = DeviceAuth.getUsableAccessToken();
        assertNotEquals(token, refreshed);
        assertTrue(DeviceAuth.getTimeToExpiration() > 3000 * 1000L);
        // The refreshed token still works for a signed-in call, which returns the account's three
        // subscriptions.
        assertEquals(3, new Subscriptions().getAllSubscriptionsForAuthorizedUser().size());

        DeviceAuth.logOut();
        assertFalse(DeviceAuth.isLoggedOn());
        // Logging out removes the stored access token itself, not only the logged-on state.
        assertNull(DeviceAuth.getTokenFromDatastore(DeviceAuth.NAME_ACCESS_TOKEN));
        assertNull("mine needs a sign-in", new Subscriptions().getAllSubscriptionsForAuthorizedUser());
    }

    @Test
    public void refreshWithAnUnknownTokenIsRefused() {
        DeviceAuth.logOut();
        // A refresh token the server never handed out.
        DeviceAuth.addTokenToDatastore(DeviceAuth.NAME_REFRESH_TOKEN, "1/not-issued");
        assertFalse(DeviceAuth.refreshAccessToken());
        assertNull(DeviceAuth.getUsableAccessToken());
    }
}
