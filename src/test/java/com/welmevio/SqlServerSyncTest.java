/*
 * Runs the add job under the sqlserver name against an in-memory HSQLDB loaded from two scripts,
 * and expects the same folders, files and meta values as the MySQL run.
 */
package com.welmevio;

import com.alibaba.fastjson.JSONObject;
import com.welmevio.util.PropertiesConfig;
import org.hsqldb.cmdline.SqlTool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The add job through SqlServerCommand, against the HSQLDB stand-in for SQL Server. */
class SqlServerSyncTest extends SyncTestSupport {
    @BeforeAll
    static void loadStandIn() throws Exception {
        // SqlTool runs both scripts with autocommit, so the tables exist in the in-memory database
        // dms before the test starts.
        SqlTool.objectMain(new String[]{"--autoCommit", "--inlineRc=url=jdbc:hsqldb:mem:dms,user=SA,password=",
                "stubs/sqlserver.sql", "stubs/dms.sql"});
        // This must be set before Start.main, because SQLProvider copies the URL when it is built;
        // user and password still come from config.properties.
        PropertiesConfig.sqlserverUrl = "jdbc:hsqldb:mem:dms";
    }

    @Test
    void addIndexesFoldersAndFilesWithTheirMetaData() throws Exception {
        Start.main(new String[]{"sqlserver", "add"});

        assertEquals(Set.of(1, 2, 3, 4, 13), documents(PropertiesConfig.folderIndex).keySet());
        Map<Integer, JSONObject> files = documents(PropertiesConfig.fileIndex);
        assertTrue(files.keySet().containsAll(Set.of(21, 22, 23, 28)));
        assertTrue(Collections.disjoint(files.keySet(), Set.of(24, 25, 26, 27)));
        assertEquals("report.v2", files.get(21).getString("filename_suggest"));
        assertEquals("notes", files.get(23).getString("filename_suggest"));
        JSONObject meta = files.get(21).getJSONObject("metadata");
        assertEquals("quarterly", meta.getString("metaatrr_5_edoc2textbox_2_t"));
        assertEquals(12.5, meta.getDoubleValue("metaatrr_5_edoc2number_3_d"));
    }
}
