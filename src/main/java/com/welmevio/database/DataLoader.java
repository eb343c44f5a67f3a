package com.welmevio.database;

import com.alibaba.fastjson.JSONObject;
import com.welmevio.util.PropertiesConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads folders, files, departments and meta data from a database. Folders and files are read a
 * page at a time from the cursors PropertiesConfig.lastFolderId and lastFileId, which each page
 * moves on to its last id.
 */
public class DataLoader {
    private final SQLProvider provider;

    public DataLoader(String database) {
        provider = new SQLProvider(database);
    }

    /** The number of pages of non-deleted folders above the folder cursor. */
    public int getFolderPage(int pageSize) {
        return pages("SELECT COUNT(*) AS total FROM dms_folder WHERE folder_isDeleted = 0 AND folder_id > ?",
                PropertiesConfig.lastFolderId, pageSize);
    }

    /** The number of pages of non-deleted files above the file cursor. */
    public int getFilePage(int pageSize) {
        return pages("SELECT COUNT(*) AS total FROM dms_file WHERE file_isDeleted = 0 AND file_id > ?",
                PropertiesConfig.lastFileId, pageSize);
    }

    /** The next page of folders keyed by folder id, or null when there is none. */
    public Map<String, JSONObject> loadFolders(int pageSize) {
        List<JSONObject> rows = query(provider.getCommand().loadFolderSQL(PropertiesConfig.lastFolderId, pageSize), PropertiesConfig.docPath);
        if (rows.isEmpty()) {
            return null;
        }
        PropertiesConfig.lastFolderId = rows.get(rows.size() - 1).getIntValue("folderid");
        return byId(rows, "folderid");
    }

    /** The next page of files keyed by file id, or null when there is none. */
    public Map<String, JSONObject> loadFiles(int pageSize) {
        List<JSONObject> rows = query(provider.getCommand().loadFileSQL(PropertiesConfig.lastFileId, pageSize), PropertiesConfig.docPath);
        if (rows.isEmpty()) {
            return null;
        }
        PropertiesConfig.lastFileId = rows.get(rows.size() - 1).getIntValue("fileid");
        return byId(rows, "fileid");
    }

    /** Department id to department name. */
    public Map<String, String> loadDepts() {
        Map<String, String> depts = new HashMap<>();
        query("SELECT dept_id, dept_name FROM org_department").forEach(row -> depts.put(row.getString("dept_id"), row.getString("dept_name")));
        return depts;
    }

    /** The metaTypeId and metaRecordId, as strings, of the meta records of those file versions. */
    public List<Map<String, Object>> loadEntityMetaMap(String fileverids) {
        String[] ids = fileverids.split(",");
        List<Map<String, Object>> metas = new ArrayList<>();
        query("SELECT metaTypeId AS metatypeid, metaRecordId AS metarecordid FROM meta_entitymap WHERE fileVerId IN ("
                + placeholders(ids.length) + ")", (Object[]) ids).forEach(row -> {
            Map<String, Object> meta = new HashMap<>();
            meta.put("metaTypeId", row.getString("metatypeid"));
            meta.put("metaRecordId", row.getString("metarecordid"));
            metas.add(meta);
        });
        return metas;
    }

    /**
     * The records of one meta type with the given ids, joined as 11','12, each with all its
     * columns and keyed by the id of the file it belongs to.
     */
    public Map<String, JSONObject> loadMetaData(String metaTypeId, String recordids) {
        String[] ids = recordids.split("','");
        Map<String, JSONObject> records = new HashMap<>();
        query("SELECT * FROM meta_record_" + Integer.parseInt(metaTypeId) + " WHERE id IN (" + placeholders(ids.length) + ")",
                (Object[]) ids).forEach(row -> records.put(row.getString("entityId"), row));
        return records;
    }

    private int pages(String sql, int lastId, int pageSize) {
        int total = query(sql, lastId).get(0).getIntValue("total");
        return (total + pageSize - 1) / pageSize;
    }

    private static Map<String, JSONObject> byId(List<JSONObject> rows, String idColumn) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        rows.forEach(row -> map.put(row.getString(idColumn), row));
        return map;
    }

    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Runs a query and returns its rows as JSONObjects by column label. It binds as many of the
     * values as the statement has parameters, so a Command's SQL takes docPath only where it has a
     * place for it.
     */
    private List<JSONObject> query(String sql, Object... values) {
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            int parameters = statement.getParameterMetaData().getParameterCount();
            for (int i = 0; i < parameters; i++) {
                statement.setObject(i + 1, values[i]);
            }
            List<JSONObject> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    JSONObject row = new JSONObject(true);
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        row.put(metaData.getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }
}
