package com.quadeno.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.helper.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stand-in server (stubs/server.py) answers each placeholder host's calls from its sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInServerTest {
    @ClassRule public static final StubServer server = new StubServer();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Every store dictionary downloads at its zip size, unzips (through the app's ZipHelper) to a
     *  plain fts_words database of its unzip size, and its VACUUM INTO copy has its encrypt size. */
    @Test public void storeDictionariesMatchTheirListedSizes() throws Exception {
        JSONArray groups = new JSONObject(get(server.url() + "/dict_store/dicts.json", 200)).getJSONArray("items");
        List<Integer> ids = new ArrayList<>();
        for (int g = 0; g < groups.length(); g++) {
            JSONArray dicts = groups.getJSONObject(g).getJSONArray("dicts");
            for (int d = 0; d < dicts.length(); d++) {
                DictStoreItem item = new DictStoreItem(dicts.getJSONObject(d));
                ids.add(item.getId());
                File dir = tmp.newFolder();
                File zip = download(server.url() + URI.create(item.getDownloadUrl()).getPath(), new File(dir, item.getZipName()));
                assertEquals(item.getZipSize(), zip.length());
                ZipHelper.unZip(zip.getPath(), dir.getPath() + "/", "");
                File db = new File(dir, item.getUnzipName());
                assertEquals(item.getUnzipSize(), db.length());
                assertEquals(item.getEncryptSize(), vacuumSize(db));
                assertEquals(Integer.parseInt(item.getmWords().replace(",", "")), count(db, "SELECT count(*) FROM fts_words"));
            }
        }
        // 0 and 1 (the main pack) are not listed: a listed one missing from the local list gets deleted
        assertEquals(List.of(2, 3, 10), ids);
        File dir = tmp.newFolder();
        ZipHelper.unZip(download(server.url() + "/extra/fv_v1.zip", new File(dir, "fv.zip")).getPath(), dir.getPath() + "/", "");
        assertEquals(1, count(new File(dir, "vngfv.db"), "SELECT count(*) FROM fts_words WHERE fts_words MATCH 'word:ecole' AND word = 'école'"));
    }

    /** The main pack has the size SplashActivity checks, and its databases encrypt to the checked sizes. */
    @Test public void mainPackMatchesTheCheckedSizes() throws Exception {
        File dir = tmp.newFolder();
        File obb = download(server.url() + "/extra/main.187.com.quadeno.dict.app.obb", new File(dir, "main.obb"));
        assertEquals(14464437L, obb.length());
        ZipHelper.unZip(obb.getPath(), dir.getPath() + "/", "");
        assertEquals(37436416L, vacuumSize(new File(dir, "vngev.db")));
        assertEquals(6935552L, vacuumSize(new File(dir, "vngve.db")));
        assertEquals(1, count(new File(dir, "vngev.db"), "SELECT count(*) FROM fts_words WHERE fts_words MATCH 'word:^get' AND content LIKE '%#get up%'"));
    }

    /** Word of the day, sound, translation and version info answer from the sample data. */
    @Test public void feedsAnswerFromTheSampleData() throws Exception {
        JSONObject wod = new JSONObject(post("/wordofday", 200, "version", "0"));
        assertTrue(wod.getInt("version") >= 1);
        JSONObject first = wod.getJSONArray("data").getJSONObject(0);
        assertTrue(first.getString("content").startsWith("@" + first.getString("phrasalVerb") + "\n"));

        String soundUrl = post("/dict/sound", 200, "word", "dictionary", "accent", "uk");
        assertTrue(soundUrl.startsWith(server.url()));
        assertEquals("RIFF", new String(call("GET", soundUrl, 200, null, null, null), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("", post("/dict/sound", 200, "word", "42", "accent", "us"));

        JSONObject tr = new JSONObject(post("/api/v1.5/tr.json/translate", 200, "lang", "en-vi", "text", "I love you", "text", "Carry on, Bob"));
        assertEquals("[\"Tôi yêu bạn\",\"Tiếp tục, Bob\"]", tr.getJSONArray("text").toString());
        tr = new JSONObject(get(server.url() + "/api/v1.5/tr.json/translate?lang=vi-en&text=t%C3%B4i%20y%C3%AAu%20b%E1%BA%A1n", 200));
        assertEquals("I love you", tr.getJSONArray("text").getString(0));
        post("/api/v1.5/tr.json/translate", 501, "lang", "en-ja", "text", "I");

        JSONObject info = new JSONObject(get(server.url() + "/lbdict-version.info", 200));
        assertEquals("com.quadeno.dict.app", info.getString("AppId"));
    }

    /** Logs, Drive files and QoS results that clients send are kept and listed back. */
    @Test public void sentDataIsKeptAndListed() throws Exception {
        String mark = "t" + System.nanoTime();
        post("/log/dict", 200, "data", "[{\"uid\":\"" + mark + "\"}]");
        assertTrue(get(server.url() + "/log/dict", 200).contains(mark));

        // Drive, with the requests GoogleDriveAPI makes
        String token = "Bearer stand-in-token:" + mark + "@example.com";
        String find = server.url() + "/drive/v2/files/appdata/children?q=title%3D'laban.bckup'&fields=items(id)";
        get(find, 401);
        assertEquals(0, new JSONObject(drive("GET", find, 200, token, null)).getJSONArray("items").length());
        JSONObject file = new JSONObject(drive("POST", server.url() + "/upload/drive/v2/files?uploadType=multipart", 200, token,
                multipart("{\"title\":\"laban.bckup\",\"mimeType\":\"text/plain\",\"parents\":[{\"id\":\"appdata\"}]}", "{}")));
        String id = file.getString("id");
        assertEquals(2, file.getLong("fileSize"));
        assertEquals(id, new JSONObject(drive("GET", find, 200, token, null)).getJSONArray("items").getJSONObject(0).getString("id"));
        drive("PUT", server.url() + "/upload/drive/v2/files/" + id + "?uploadType=multipart", 200, token, multipart("{}", "{\"backups\":[]}"));
        String link = new JSONObject(drive("GET", server.url() + "/drive/v2/files/" + id + "?fields=downloadUrl%2CexportLinks", 200, token, null)).getString("downloadUrl");
        assertEquals("{\"backups\":[]}", drive("GET", link, 200, token, null));
        drive("GET", link, 404, "Bearer stand-in-token:someone-else", null);
        drive("DELETE", server.url() + "/drive/v2/files/" + id, 204, token, null);
        drive("GET", link, 404, token, null);

        // QoS: the tests point at this server, and the submit is listed
        JSONObject qos = new JSONObject(get(server.url() + "/qos/get-list?appId=1&sdv=1.0.0907", 200));
        assertEquals(0, qos.getInt("errorCode"));
        assertTrue(qos.getBoolean("ismodify"));
        JSONObject httpTest = qos.getJSONArray("data").getJSONObject(0);
        assertEquals(httpTest.getInt("expectedContentLength"), call("GET", httpTest.getString("url"), 200, null, null, null).length);
        assertFalse(new JSONObject(get(server.url() + "/qos/get-list?checksum=" + qos.getString("checksum"), 200)).getBoolean("ismodify"));
        call("POST", qos.getString("trackingLink") + "?appId=1", 200, null, "application/json; charset=UTF-8",
                ("{\"data\":[{\"id\":\"" + mark + "\",\"cmd\":5}]}").getBytes(StandardCharsets.UTF_8));
        assertTrue(get(qos.getString("trackingLink"), 200).contains(mark));
    }

    // ---------------------------------------------------------------- helpers

    private static long vacuumSize(File db) {
        File copy = new File(db.getPath() + ".copy");
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Android sets page_size 4096 on each connection, and VACUUM INTO would give the copy that size
        d.execSQL("PRAGMA page_size = " + DatabaseUtils.longForQuery(d, "PRAGMA page_size", null));
        d.execSQL("VACUUM INTO ?", new Object[]{copy.getPath()});
        d.close();
        return copy.length();
    }

    private static long count(File db, String sql) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            d.close();
        }
    }

    /** Sends a request, checks its status and returns the body. */
    private static byte[] call(String method, String url, int status, String authorization, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(method + " " + url, status, c.getResponseCode());
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    private static String get(String url, int status) throws IOException {
        return new String(call("GET", url, status, null, null, null), StandardCharsets.UTF_8);
    }

    private String post(String path, int status, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return new String(call("POST", server.url() + path, status, null, "application/x-www-form-urlencoded",
                form.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String drive(String method, String url, int status, String token, MultipartEntity entity) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (entity != null) {
            entity.writeTo(body);
        }
        return new String(call(method, url, status, token, entity == null ? null : entity.getContentType().getValue(),
                entity == null ? null : body.toByteArray()), StandardCharsets.UTF_8);
    }

    private static MultipartEntity multipart(String info, String content) throws IOException {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("File-info", new StringBody(info, "application/json", StandardCharsets.UTF_8));
        entity.addPart("File-content", new StringBody(content, StandardCharsets.UTF_8));
        return entity;
    }

    private static File download(String url, File to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
        return to;
    }
}
