/*
 * Builds the two MySQL SELECT statements that DataLoader runs for one page of files or folders.
 * Each lists fixed columns under lower-case labels, turns NULLs into 0 or '' in many of them, adds
 * the path rule from pathRule, and ends with an id bound and a LIMIT written in as literals. The
 * ascending id order lets DataLoader move its cursor to the last row's id.
 */
package com.welmevio.database.mysql;

import com.welmevio.database.Command;
import com.welmevio.util.PropertiesConfig;

/**
 * Builds MySQL paging queries with the columns, aliases and WHERE rules of SqlServerCommand. In
 * the update modes docPath is a parameter, which DataLoader binds.
 */
public class MySqlCommand implements Command {
    /**
     * For a name such as report.v2.docx, CHAR_LENGTH is 14 and the reversed name has its first dot
     * at 5, so SUBSTRING keeps 14 - 5 = 9 characters, report.v2. The statement has a docPath
     * parameter only when optType is updatefile.
     */
    @Override
    public String loadFileSQL(int lastId, int pageSize) {
        // The name without its last extension; a name without a dot gets LOCATE 0 and stays whole.
        StringBuilder filenamesuggest = new StringBuilder()
                .append("SUBSTRING(")
                .append("df.file_name, 1, CHAR_LENGTH(df.file_name) - LOCATE('.', REVERSE(df.file_name))")
                .append(")");

        // The CASE turns a NULL name into '', but a file whose securityLevel_id matches no row
        // still gets NULL from the subquery, and more than one matching row makes MySQL fail the
        // statement.
        StringBuilder securitylevelname = new StringBuilder()
                .append("(SELECT ")
                .append("CASE WHEN ds.securityLevel_name IS NULL THEN '' ELSE ds.securityLevel_name END ")
                .append("FROM dms_securitylevel ds ")
                .append("WHERE ds.securityLevel_id = df.securityLevel_id )");

        // DataLoader keys each row by these labels, and loadFiles reads fileid for its cursor and
        // map keys, so renaming that label breaks paging. A CASE without AS is still named by the
        // word after it. Rows with folder_id 3 get isattachment 'true' and take masterfileid and
        // masterfilepath from dms_fileattach; these subqueries expect at most one attach row per
        // file.
        StringBuilder fileSql = new StringBuilder()
                .append("SELECT ")
                .append("df.file_id AS ").append("fileid").append(", ")
                .append("CASE WHEN df.file_lastVerId IS NULL THEN 0 ELSE df.file_lastVerId END ").append("fileverid").append(", ")
                .append("df.file_name AS ").append("filename").append(", ")
                .append(filenamesuggest).append(" AS ").append("filename_suggest").append(", ")
                .append("CASE WHEN df.folder_id IS NULL THEN 0 ELSE df.folder_id END ").append("parentfolderid").append(", ")
                .append("CASE WHEN df.file_createOperator IS NULL THEN 0 ELSE df.file_createOperator END ").append("filecreateoperator").append(", ")
                .append("CASE WHEN df.file_modifyOperator IS NULL THEN 0 ELSE df.file_modifyOperator END ").append("filemodifyoperator").append(", ")
                .append(isoTime("df.file_createTime")).append(" AS ").append("filecreatetime").append(", ")
                .append(isoTime("df.file_modifyTime")).append(" AS ").append("filemodifytime").append(", ")
                .append(creatorDept("dept_name")).append(" AS ").append("deptname").append(", ")
                .append(creatorDept("dept_path")).append(" AS ").append("deptpath").append(", ")
                .append("df.file_path AS ").append("filepath").append(", ")
                .append("CASE WHEN df.file_type IS NULL THEN 0 ELSE df.file_type END ").append("filetype").append(", ")
                .append("df.file_lastCode AS ").append("filecode").append(", ")
                .append("CASE WHEN df.file_lastSize IS NULL THEN 0 ELSE df.file_lastSize END ").append("filesize").append(", ")
                .append("CASE WHEN df.file_lastVerNumStr IS NULL THEN '0' ELSE df.file_lastVerNumStr END ").append("filenumstr").append(", ")
                .append("df.file_extName AS ").append("fileextname").append(", ")
                .append("df.file_guid AS ").append("fileguid").append(", ")
                .append("''").append(" AS ").append("filetag").append(", ")
                .append("''").append(" AS ").append("filetag_suggest").append(", ")
                .append("df.file_lastRemark AS ").append("fileremark").append(", ")
                .append(isoTime("df.file_effectiveTime")).append(" AS ").append("fileeffectivetime").append(", ")
                .append(isoTime("df.file_expirationTime")).append(" AS ").append("fileexpirationtime").append(", ")
                .append("CASE WHEN df.file_state IS NULL THEN 0 ELSE df.file_state END ").append("filestate").append(", ")
                .append(isoTime("df.file_archiveTime")).append(" AS ").append("archivetime").append(", ")
                .append("CASE WHEN df.file_currentOperatorId IS NULL THEN 0 ELSE df.file_currentOperatorId END ").append("currentoperatorid").append(", ")
                .append("CASE WHEN df.securityLevel_id IS NULL THEN 0 ELSE df.securityLevel_id END ").append("securitylevelid").append(", ")
                .append("CASE WHEN df.file_cipherText IS NULL THEN 0 ELSE df.file_cipherText END ").append("fileciphertext").append(", ")
                .append(securitylevelname).append(" AS ").append("securitylevelname").append(", ")
                .append("df.file_createOperatorName").append(" AS ").append("filecreatorname").append(", ")
                .append("df.file_modifyOperatorName").append(" AS ").append("fileeditorname").append(", ")
                .append("CASE WHEN df.folder_id = 3 THEN 'true' ELSE 'false' END ").append("isattachment").append(", ")
                .append("CASE WHEN df.folder_id = 3 THEN (SELECT file_id FROM dms_fileattach WHERE attach_file_id =df.file_id) ELSE 0 END ").append("masterfileid").append(", ")
                .append("CASE WHEN df.folder_id = 3 THEN (SELECT file_path FROM dms_file WHERE file_id = (SELECT file_id FROM dms_fileattach WHERE attach_file_id =df.file_id)) ELSE '' END ").append("masterfilepath").append(", ")
                .append("df.file_isDeleted AS ").append("fileisdeleted").append(" ")
                .append("FROM dms_file df ");
        // Deleted files are left out in every mode; outside updatefile the rule has no parameter,
        // so DataLoader binds nothing.
        fileSql.append("WHERE df.file_isDeleted=0 AND ").append(pathRule("file_path", "updatefile"));
        // lastId is an int, so it goes in as a literal without quotes; the strict > skips the row
        // the cursor already stands on.
        fileSql.append("AND df.file_id > ").append(lastId).append(" ");
        // Ascending ids make the last row the highest, which DataLoader keeps as the next cursor;
        // a pageSize of 0 gives no rows, and loadFiles then returns null.
        fileSql.append("ORDER BY df.file_id ASC LIMIT ").append(pageSize);
        return fileSql.toString();
    }

    /**
     * Folders follow the file query's shape with fewer columns and no subqueries; the path rule
     * here switches on updatefolder, so in updatefile mode folders get the exclusion rule.
     */
    @Override
    public String loadFolderSQL(int lastId, int pageSize) {
        // folderid is the label loadFolders reads for its cursor and map keys.
        StringBuilder folderSql = new StringBuilder()
                .append("SELECT ")
                .append("df.folder_id AS ").append("folderid").append(", ")
                .append("df.folder_name AS ").append("foldername").append(", ")
                .append("df.folder_code AS ").append("foldercode").append(", ")
                .append("CASE WHEN df.folder_parentFolderId IS NULL THEN 0 ELSE df.folder_parentFolderId END ").append("parentfolderid").append(", ")
                .append("CASE WHEN df.folder_createOperator IS NULL THEN 0 ELSE df.folder_createOperator END ").append("foldercreateoperator").append(", ")
                .append("CASE WHEN df.folder_modifyOperator IS NULL THEN 0 ELSE df.folder_modifyOperator END ").append("foldermodifyoperator").append(", ")
                .append(isoTime("df.folder_createTime")).append(" AS ").append("foldercreatetime").append(", ")
                .append(isoTime("df.folder_modifyTime")).append(" AS ").append("foldermodifytime").append(", ")
                .append("df.folder_path AS ").append("folderpath").append(", ")
                .append("CASE WHEN df.folder_type IS NULL THEN 0 ELSE df.folder_type END ").append("foldertype").append(", ")
                .append("CASE WHEN df.folder_size IS NULL THEN 0 ELSE df.folder_size END ").append("foldersize").append(", ")
                .append("df.folder_remark AS ").append("folderremark").append(", ")
                .append("df.folder_createOperatorName").append(" AS ").append("foldercreatorname").append(", ")
                .append("df.folder_modifyOperatorName").append(" AS ").append("foldereditorname").append(" ")
                .append("FROM dms_folder df ");
        folderSql.append("WHERE folder_isDeleted=0 AND ").append(pathRule("folder_path", "updatefolder"));
        folderSql.append("AND df.folder_id > ").append(lastId).append(" ");
        // Same paging rule as the file query: ascending ids, and the last id becomes the cursor.
        folderSql.append("ORDER BY df.folder_id ASC LIMIT ").append(pageSize);
        return folderSql.toString();
    }

    /**
     * In updateMode the path must begin with docPath, a parameter; in every other mode it must not
     * begin with the excluded prefix. MySQL reads a backslash as an escape in LIKE, and paths are
     * separated by backslashes, so LIKE gets '|' as its escape character instead.
     */
    private static String pathRule(String pathColumn, String updateMode) {
        // optType is read on every call, so changing it between calls changes the statement.
        // CONCAT(?, '%') makes docPath a prefix; a % or _ inside docPath still acts as a wildcard,
        // since only | escapes.
        String pattern = updateMode.equals(PropertiesConfig.optType) ? " LIKE CONCAT(?, '%')" : " NOT LIKE '1\\\\294962\\\\%'";
        // The trailing space keeps the AND that the caller appends next apart from ESCAPE '|'.
        return pathColumn + pattern + " ESCAPE '|' ";
    }

    /**
     * A column of the file creator's department through the creator's main position. LIMIT 1 keeps
     * it a single value when the creator holds several main positions.
     */
    private static String creatorDept(String column) {
        // It matches the creator by user_identityID against df.file_createOperator, so it only
        // works inside the file query, where df is dms_file; a creator with no main position gives
        // NULL.
        return new StringBuilder()
                .append("(SELECT od.").append(column).append(" ")
                .append("FROM org_department od ")
                .append("JOIN org_position op ON od.dept_id = op.dept_id ")
                .append("JOIN org_userposition oup ON op.position_id = oup.position_id ")
                .append("JOIN org_user ou ON oup.user_id = ou.user_id ")
                .append("WHERE ou.user_identityID = df.file_createOperator ")
                .append("AND oup.main = 1 LIMIT 1)")
                .toString();
    }

    /** ISO 8601 text, as SQL Server's CONVERT style 126 gives it. */
    private static String isoTime(String column) {
        // In MySQL's DATE_FORMAT, %i is minutes and %s seconds; the text has no fraction or zone,
        // and a NULL column stays NULL.
        return "DATE_FORMAT(" + column + ", '%Y-%m-%dT%H:%i:%s')";
    }
}
