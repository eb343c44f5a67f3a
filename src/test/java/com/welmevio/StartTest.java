/*
 * Each test starts from the state SyncTestSupport resets, runs Start.main with one set of
 * arguments, and reads both indexes back to check which ids were synced and how their fields look.
 */
package com.welmevio;

import com.alibaba.fastjson.JSONObject;
import com.welmevio.util.PropertiesConfig;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each MySQL job through Start.main against the sample database, and the rules they rest on,
 * read back from Elasticsearch.
 */
class StartTest extends SyncTestSupport {
    @Test
    void addWithoutArgumentsIndexesFoldersAndFilesThatPassTheRules() throws Exception {
        // With no arguments at all, the result is expected to match a full add.
        Start.main(new String[0]);

        // Left out: deleted folder 5 and folder 294962 under the excluded prefix; deleted file 24,
        // file 25 under the excluded prefix, file 26 of type 32 and file 27 in folder 13.
        assertEquals(Set.of(1, 2, 3, 4, 13), documents(PropertiesConfig.folderIndex).keySet());
        assertEquals(Set.of(21, 22, 23, 28), documents(PropertiesConfig.fileIndex).keySet());
    }

    @Test
    void addResumesAfterTheGivenIdsAndStopsAtTheMaxima() throws Exception {
        // lastFileId 0, lastFolderId 1, maxFolderId 4, maxFileId 22
        Start.main(new String[]{"mysql", "add", "0", "1", "4", "22"});

        // Folder 1 is left out because the cursor is exclusive, while 4 shows the maximum is
        // inclusive.
        assertEquals(Set.of(2, 3, 4), documents(PropertiesConfig.folderIndex).keySet());
        // With maxFileId 22, files 23 and 28 are left out even though they pass the rules.
        assertEquals(Set.of(21, 22), documents(PropertiesConfig.fileIndex).keySet());
    }

    @Test
    void updateFolderIndexesOnlyTheFoldersUnderThePath() throws Exception {
        // The Java literal is the path 1\2\; only folders under it are indexed, and no files are.
        Start.main(new String[]{"mysql", "updatefolder", "1\\2\\", "0"});

        assertEquals(Set.of(2, 4), documents(PropertiesConfig.folderIndex).keySet());
        assertTrue(documents(PropertiesConfig.fileIndex).isEmpty());
    }

    @Test
    void updateFileIndexesOnlyTheFilesUnderThePathUpToMaxFileId() throws Exception {
        // Here the last argument is the maximum file id, and of the files under 1\2\ only 21 is
        // expected.
        Start.main(new String[]{"mysql", "updatefile", "1\\2\\", "21"});

        assertTrue(documents(PropertiesConfig.folderIndex).isEmpty());
        assertEquals(Set.of(21), documents(PropertiesConfig.fileIndex).keySet());
    }

    @Test
    void fileDocumentsCarryDepartmentNamesFlagsAndTheirMasterFile() throws Exception {
        Start.main(new String[]{"mysql", "add"});
        Map<Integer, JSONObject> files = documents(PropertiesConfig.fileIndex);

        // The creator of file 21 has a main position in Sales (\1\7\) and another one in Archive.
        assertEquals("Sales", files.get(21).getString("deptname"));
        // In Java source each \\ is one backslash, so the path reads \Head Office\Sales\.
        assertEquals("\\Head Office\\Sales\\", files.get(21).getString("deptpath"));
        assertEquals("\\Head Office\\", files.get(23).getString("deptpath"));
        // fileciphertext is expected as a JSON boolean in the indexed document.
        assertEquals(Boolean.TRUE, files.get(21).get("fileciphertext"));
        assertEquals(Boolean.FALSE, files.get(22).get("fileciphertext"));
        assertEquals("report.v2", files.get(21).getString("filename_suggest"));
        assertEquals("notes", files.get(23).getString("filename_suggest"));
        // isattachment is text, since the SQL CASE returns the strings 'true' and 'false'.
        assertEquals("true", files.get(28).getString("isattachment"));
        // File 28 has isattachment set, so its master comes from dms_fileattach: id 21, and 21's
        // path.
        assertEquals(21, files.get(28).getIntValue("masterfileid"));
        assertEquals("1\\2\\4\\", files.get(28).getString("masterfilepath"));
    }

    @Test
    void metaDataFieldsAreNamedByTypeKeyAndControlKind() throws Exception {
        Start.main(new String[]{"mysql", "add"});
        Map<Integer, JSONObject> files = documents(PropertiesConfig.fileIndex);

        JSONObject meta = files.get(21).getJSONObject("metadata");
        // Each key combines meta type 5, the lower-cased control kind or entity field, a number
        // for attribute keys, and a suffix; metatype5_t carries the type id itself.
        assertEquals(Set.of("metaatrr_5_edoc2date_1_dt", "metaatrr_5_edoc2textbox_2_t", "metaatrr_5_edoc2number_3_d",
                "metaatrr_5_edoc2switch_4_b", "metaatrr_5_edoc2dropdownlist_5_op", "metaatrr_5_edoc2selectmember_6_t",
                "metaatrr_5_entityid_t", "metaatrr_5_entitytype_t", "metaatrr_5_metastrategy_t", "metatype5_t"), meta.keySet());
        // Meta dates are expected with a space between date and time, not the T that isoTime puts
        // in file dates.
        assertTrue(meta.getString("metaatrr_5_edoc2date_1_dt").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("quarterly", meta.getString("metaatrr_5_edoc2textbox_2_t"));
        assertEquals("5", meta.getString("metatype5_t"));
        // The second record of the same type reaches its own file, without its null date and blank option.
        JSONObject second = files.get(22).getJSONObject("metadata");
        assertEquals("yearly", second.getString("metaatrr_5_edoc2textbox_2_t"));
        // A null date and a blank option are expected to leave no key at all.
        assertNull(second.get("metaatrr_5_edoc2date_1_dt"));
        assertNull(second.get("metaatrr_5_edoc2dropdownlist_5_op"));
        // A file without meta records gets no metadata field.
        assertNull(files.get(23).get("metadata"));
    }

    @Test
    void badArgumentsFailAndAnUnknownModeSyncsNothing() throws Exception {
        // A non-numeric cursor argument fails when it is parsed.
        assertThrows(NumberFormatException.class, () -> Start.main(new String[]{"mysql", "add", "x"}));
        // updatefile needs one more argument after the path; with none, the argument array is read
        // past its end.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Start.main(new String[]{"mysql", "updatefile", "1\\"}));
        // The error comes from SQLProvider's name check and carries the name.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> Start.main(new String[]{"oracle", "add"}));
        assertTrue(unknown.getMessage().contains("oracle"));

        // An unknown mode is expected to return normally and index nothing.
        Start.main(new String[]{"mysql", "remove"});
        assertTrue(documents(PropertiesConfig.folderIndex).isEmpty());
        assertTrue(documents(PropertiesConfig.fileIndex).isEmpty());
    }
}
