/*
 * Checks helper rules without the UI: how Tools.getRequest parses a checkUser answer, how
 * BaseServerJsonAdapter filters a service's countries, how favourites are stored per service, and
 * the IP and map lookups. The lookups use HttpClient's async handlers, and each test waits with
 * Host.until until its AtomicReference holds a result.
 */
package net.melvono.tunnelingbase.Helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import net.melvono.tunnelingbase.Adapters.BaseServerJsonAdapter;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.Models.Structures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void toolsReadsTheServersAnswerAndNothingElse() {
        AtomicReference<String> answer = new AtomicReference<>();
        // The answer comes back through the handler on the main looper, so it is caught in an
        // AtomicReference and awaited below.
        new HttpClient("", "").checkUser(Host.app(), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                answer.set(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        }, 0);
        Host.until(() -> answer.get() != null);
        // getRequest turns the server's answer into JSON whose settings object carries
        // AndroidRecoverUrl.
        assertEquals("https://shop.example/recover", Tools.getRequest(answer.get()).optJSONObject("settings").optString("AndroidRecoverUrl"));
        assertNull(Tools.getRequest("not an answer"));
        // Being valid Base64 is not enough, and getRequest still returns null.
        assertNull(Tools.getRequest(android.util.Base64.encodeToString(new byte[48], android.util.Base64.DEFAULT)));
    }

    @Test
    public void filterKeepsOnlyTheNamedCountries() throws Exception {
        // Reads the cisco section of the same servers.json the test server serves.
        JSONObject cisco = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/servers.json").toPath())))
                .getJSONObject("Servers").getJSONObject("cisco");
        // FR has no cisco servers and is dropped.
        BaseServerJsonAdapter filtered = new BaseServerJsonAdapter(cisco, new JSONArray(Arrays.asList("UAE", "DE", "FR")));
        // The result keeps the order of the servers JSON, DE before UAE, not the order of the
        // filter list.
        assertEquals(Arrays.asList("DE", "UAE"), new ArrayList<>(filtered.Servers.keySet()));
        assertEquals("UAE", filtered.getKeyByIndex(1));
        // UAE has two cisco servers.
        assertEquals(2, filtered.getElementByIndex(1).size());
        assertEquals(4, new BaseServerJsonAdapter(cisco).Servers.size());
    }

    @Test
    public void favouritesAreKeptPerService() {
        SharedPreferenceHelper.setFavorites(Host.app(), Structures.Services.CISCO, new JSONArray(Arrays.asList("DE")));
        SharedPreferenceHelper.setFavorites(Host.app(), Structures.Services.STUNNEL, new JSONArray(Arrays.asList("USA", "UAE")));
        assertEquals("[\"DE\"]", SharedPreferenceHelper.getFavorites(Host.app(), Structures.Services.CISCO).toString());
        assertEquals("[\"USA\",\"UAE\"]", SharedPreferenceHelper.getFavorites(Host.app(), Structures.Services.STUNNEL).toString());
        // A service with no saved favourites yields an empty array, not null.
        assertEquals("[]", SharedPreferenceHelper.getFavorites(Host.app(), Structures.Services.OPENVPN).toString());
    }

    @Test
    public void ipLookupAndMapComeFromTheirServers() throws Exception {
        AtomicReference<JSONObject> ip = new AtomicReference<>();
        HttpClient.getIPDetails(Host.app(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ip.set(response);
            }
        });
        AtomicReference<File> map = new AtomicReference<>();
        HttpClient.getMap(Host.app(), "35.7,51.4", new FileAsyncHttpResponseHandler(Host.app()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                map.set(file);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            }
        });
        // Both requests run at once, and the test waits for both.
        Host.until(() -> ip.get() != null && map.get() != null);
        // The lookup reports the address the request came from, here the local one.
        assertEquals("success 127.0.0.1", ip.get().getString("status") + " " + ip.get().getString("query"));
        byte[] png = Files.readAllBytes(map.get().toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // In a PNG the IHDR width sits at bytes 16 to 19 and the height at 20 to 23, so the map is
        // 600 by 600.
        assertEquals(600, ByteBuffer.wrap(png, 16, 4).getInt());
        assertEquals(600, ByteBuffer.wrap(png, 20, 4).getInt());
    }
}
