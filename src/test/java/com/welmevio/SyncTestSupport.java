/*
 * A static initializer, run once per JVM, starts a one-node Elasticsearch cluster, builds dms_test
 * from the sample script and points PropertiesConfig at both. Before each test the run fields are
 * restored and both indexes deleted; documents reads an index back after a refresh.
 */
package com.welmevio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welmevio.util.PropertiesConfig;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeEach;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

/**
 * Starts one Elasticsearch node for all tests, loads the sample database into MariaDB as
 * dms_test, and points the program at both, with small pages and batches.
 */
abstract class SyncTestSupport {
    /**
     * Read while PropertiesConfig still holds the configured mode, so a test's change to optType
     * can be undone before the next test.
     */
    private static final String CONFIGURED_MODE = PropertiesConfig.optType;
    private static final RestClient ES;

    static {
        try {
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            // With the disk threshold off, shards are allocated even on a nearly full disk;
            // ensureYellow then waits until they are.
            runner.onBuild((number, settings) -> settings.put("cluster.routing.allocation.disk.threshold_enabled", false))
                    .build(newConfigs().basePath("target/es-test").numOfNode(1).baseHttpPort(9249));
            runner.ensureYellow();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    runner.close();
                } catch (IOException ignored) {
                }
                runner.clean();
            }));
            // The port is read from the running node and written into PropertiesConfig, which
            // ESClient reads on each call.
            PropertiesConfig.esPort = Integer.parseInt(runner.node().settings().get("http.port"));
            ES = RestClient.builder(new HttpHost(PropertiesConfig.esHost, PropertiesConfig.esPort, "http")).build();

            // The connection names no database, and allowMultiQueries lets the whole script run in
            // one execute call.
            try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true",
                    PropertiesConfig.mysqlUser, PropertiesConfig.mysqlPassword);
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE IF NOT EXISTS dms_test");
                statement.execute("USE dms_test");
                // This mode holds only for this session: double quotes mark identifiers and
                // backslashes in the script stay literal.
                statement.execute("SET sql_mode = 'ANSI_QUOTES,NO_BACKSLASH_ESCAPES'");
                statement.execute(Files.readString(Paths.get("stubs/dms.sql")));
            }
            PropertiesConfig.mysqlUrl = "jdbc:mysql://127.0.0.1:3306/dms_test";
            // A page size of 2 makes five folders take (5 + 2 - 1) / 2 = 3 pages, so the cursor
            // moves several times even on the small sample.
            PropertiesConfig.pageSize = 2;
            PropertiesConfig.batchSize = 1;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void resetRun() throws IOException {
        // Static fields persist across tests in one JVM, so the mode, path, cursors and maxima are
        // restored here.
        PropertiesConfig.optType = CONFIGURED_MODE;
        PropertiesConfig.docPath = null;
        PropertiesConfig.lastFileId = 0;
        PropertiesConfig.lastFolderId = 0;
        PropertiesConfig.maxFolderId = 0;
        PropertiesConfig.maxFileId = 0;
        // ignore_unavailable keeps the delete from failing when the indexes do not exist yet.
        ES.performRequest(new Request("DELETE", "/" + PropertiesConfig.folderIndex + "," + PropertiesConfig.fileIndex + "?ignore_unavailable=true"));
    }

    /** The documents of an index by id; none when the index does not exist. */
    static Map<Integer, JSONObject> documents(String index) throws IOException {
        // The refresh makes documents indexed just before visible to search.
        ES.performRequest(new Request("POST", "/_refresh"));
        // size=100 caps the hits read back, and ignore_unavailable gives empty hits for a missing
        // index.
        Request search = new Request("GET", "/" + index + "/_search?size=100&ignore_unavailable=true");
        Map<Integer, JSONObject> documents = new TreeMap<>();
        JSON.parseObject(EntityUtils.toString(ES.performRequest(search).getEntity()))
                .getJSONObject("hits").getJSONArray("hits")
                .forEach(hit -> documents.put(Integer.valueOf(((JSONObject) hit).getString("_id")), ((JSONObject) hit).getJSONObject("_source")));
        return documents;
    }
}
