/*
 * Builds SQL Server query text for paged reads of file and folder rows. Each call returns one
 * page: at most pageSize rows whose id is above lastId, in ascending id order. The caller gets the
 * next page by passing the highest id it has seen. PropertiesConfig.optType switches the WHERE
 * clause between a docPath prefix match (in the matching update mode) and the exclusion of one
 * fixed path prefix. Column aliases are the lowercase keys that DataSync reads back, for example
 * fileid, fileverid and folderid. Nullable numbers come back as 0, and dates come back as text.
 */
package com.welmevio.database.sqlserver;

import com.welmevio.database.Command;
import com.welmevio.util.PropertiesConfig;

public class SqlServerCommand implements Command {
    @Override
    public String loadFileSQL(int lastId, int pageSize) {
        // Gives the file name without its last extension. REVERSE plus CHARINDEX finds the last
        // '.' counted from the end. For "report.v2.pdf" (13 chars), the reversed name is
        // "fdp.2v.troper", CHARINDEX gives 4, and SUBSTRING keeps 13-4=9 chars, giving
        // "report.v2". With no dot, CHARINDEX is 0 and the whole name is kept.
        StringBuilder filenamesuggest = new StringBuilder()
                .append("SUBSTRING(")
                .append("df.file_name, 1, LEN(df.file_name) - CHARINDEX('.', REVERSE(df.file_name))")
                .append(")");

        // Correlated subquery for the file's security level name, with a NULL name turned into ''.
        // When no level row matches, the subquery itself yields NULL.
        StringBuilder securitylevelname = new StringBuilder()
                .append("(SELECT ")
                .append("CASE WHEN ds.securityLevel_name IS NULL THEN '' ELSE ds.securityLevel_name END ")
                .append("FROM dms_securitylevel ds ")
                .append("WHERE ds.securityLevel_id = df.securityLevel_id )");

        // Finds the creator's department by walking department, position, user-position and user,
        // matching user_identityID to file_createOperator. Only the main position (main = 1)
        // counts. TOP 1 keeps the result a single value when several rows match.
        StringBuilder deptName = new StringBuilder()
                .append("(SELECT TOP 1 od.dept_name ")
                .append("FROM org_department od ")
                .append("JOIN org_position op ON od.dept_id = op.dept_id ")
                .append("JOIN org_userposition oup ON op.position_id = oup.position_id ")
                .append("JOIN org_user ou ON oup.user_id = ou.user_id ")
                .append("WHERE ou.user_identityID = df.file_createOperator ")
                .append("AND oup.main = 1)");

        // Same joins as deptName, but returns dept_path. DataSync later splits this path on
        // backslashes and maps each segment through the department map.
        StringBuilder deptPath = new StringBuilder()
                .append("(SELECT TOP 1 od.dept_path ")
                .append("FROM org_department od ")
                .append("JOIN org_position op ON od.dept_id = op.dept_id ")
                .append("JOIN org_userposition oup ON op.position_id = oup.position_id ")
                .append("JOIN org_user ou ON oup.user_id = ou.user_id ")
                .append("WHERE ou.user_identityID = df.file_createOperator ")
                .append("AND oup.main = 1)");

        // Each alias becomes a JSON key downstream. A CASE expression followed directly by a name
        // is aliased by that name, because T-SQL lets AS be omitted. CONVERT style 126 gives ISO
        // 8601 text such as 2020-01-31T08:15:00.000. Rows with folder_id 3 get isattachment
        // 'true'. Their masterfileid and masterfilepath are looked up through dms_fileattach and
        // dms_file, and other rows get 0 and ''. The two filetag columns are always empty strings.
        StringBuffer fileSql = new StringBuffer()
                .append("SELECT TOP ").append(pageSize).append(" ")
                .append("df.file_id AS ").append("fileid").append(", ")
                .append("CASE WHEN df.file_lastVerId IS NULL THEN 0 ELSE df.file_lastVerId END ").append("fileverid").append(", ")
                .append("df.file_name AS ").append("filename").append(", ")
                .append(filenamesuggest).append(" AS ").append("filename_suggest").append(", ")
                .append("CASE WHEN df.folder_id IS NULL THEN 0 ELSE df.folder_id END ").append("parentfolderid").append(", ")
                .append("CASE WHEN df.file_createOperator IS NULL THEN 0 ELSE df.file_createOperator END ").append("filecreateoperator").append(", ")
                .append("CASE WHEN df.file_modifyOperator IS NULL THEN 0 ELSE df.file_modifyOperator END ").append("filemodifyoperator").append(", ")
                .append("CONVERT(VARCHAR, df.file_createTime, 126) AS ").append("filecreatetime").append(", ")
                .append("CONVERT(VARCHAR, df.file_modifyTime, 126) AS ").append("filemodifytime").append(", ")
                .append(deptName).append(" AS ").append("deptname").append(", ")
                .append(deptPath).append(" AS ").append("deptpath").append(", ")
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
                .append("CONVERT(VARCHAR, df.file_effectiveTime, 126) AS ").append("fileeffectivetime").append(", ")
                .append("CONVERT(VARCHAR, df.file_expirationTime, 126) AS ").append("fileexpirationtime").append(", ")
                .append("CASE WHEN df.file_state IS NULL THEN 0 ELSE df.file_state END ").append("filestate").append(", ")
                .append("CONVERT(VARCHAR, df.file_archiveTime, 126) AS ").append("archivetime").append(", ")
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
        // In updatefile mode, only undeleted files whose file_path begins with docPath are read.
        // String.valueOf turns a null docPath into the text "null".
        if("updatefile".equals(PropertiesConfig.optType)){
            // single quotes are doubled so the path stays inside the SQL literal
            fileSql.append("WHERE df.file_isDeleted=0 AND file_path like '"+ String.valueOf(PropertiesConfig.docPath).replace("'", "''") +"%'").append(" ");
            // Keyset condition. With lastId 500 and pageSize 1000, the query returns ids from 501
            // upward, at most 1000 of them.
            fileSql.append("AND df.file_id > ").append(lastId).append(" ");
        }else{
            // In every other mode, undeleted files whose path begins with the fixed prefix are
            // skipped. Each Java "\\" becomes one backslash in the SQL literal.
            fileSql.append("WHERE df.file_isDeleted=0 AND file_path not like '1\\294962\\%' AND df.file_id > ").append(lastId).append(" ");
        }
        // The ascending order makes TOP pick the lowest ids above lastId, so no row is skipped
        // between pages.
        fileSql.append("ORDER BY df.file_id ASC ");

       return fileSql.toString();
    }

    @Override
    public String loadFolderSQL(int lastId, int pageSize) {
        // Same paging scheme as loadFileSQL, over dms_folder. Nullable ids, types and sizes become
        // 0, and times use ISO text.
        StringBuilder folderSql = new StringBuilder()
                .append("SELECT TOP ").append(pageSize).append(" ")
                .append("df.folder_id AS ").append("folderid").append(", ")
                .append("df.folder_name AS ").append("foldername").append(", ")
                .append("df.folder_code AS ").append("foldercode").append(", ")
                .append("CASE WHEN df.folder_parentFolderId IS NULL THEN 0 ELSE df.folder_parentFolderId END ").append("parentfolderid").append(", ")
                .append("CASE WHEN df.folder_createOperator IS NULL THEN 0 ELSE df.folder_createOperator END ").append("foldercreateoperator").append(", ")
                .append("CASE WHEN df.folder_modifyOperator IS NULL THEN 0 ELSE df.folder_modifyOperator END ").append("foldermodifyoperator").append(", ")
                .append("CONVERT(VARCHAR, df.folder_createTime, 126) AS ").append("foldercreatetime").append(", ")
                .append("CONVERT(VARCHAR, df.folder_modifyTime, 126) AS ").append("foldermodifytime").append(", ")
                .append("df.folder_path AS ").append("folderpath").append(", ")
                .append("CASE WHEN df.folder_type IS NULL THEN 0 ELSE df.folder_type END ").append("foldertype").append(", ")
                .append("CASE WHEN df.folder_size IS NULL THEN 0 ELSE df.folder_size END ").append("foldersize").append(", ")
                .append("df.folder_remark AS ").append("folderremark").append(", ")
                .append("df.folder_createOperatorName").append(" AS ").append("foldercreatorname").append(", ")
                .append("df.folder_modifyOperatorName").append(" AS ").append("foldereditorname").append(" ")
                .append("FROM dms_folder df ");
        // In updatefolder mode, only undeleted folders whose folder_path begins with docPath are
        // read.
        if("updatefolder".equals(PropertiesConfig.optType)){
            // single quotes are doubled so the path stays inside the SQL literal
            folderSql.append("WHERE folder_isDeleted=0 AND folder_path like '" + String.valueOf(PropertiesConfig.docPath).replace("'", "''") +"%'").append(" ");
            folderSql.append(" AND df.folder_id > ").append(lastId).append(" ");
        }else{
            // In other modes, folders under the same fixed path prefix as in the file query are
            // excluded.
            folderSql.append("WHERE folder_isDeleted=0 AND folder_path not like '1\\294962\\%' AND df.folder_id > ").append(lastId).append(" ");
        }

        // Ascending id order keeps the keyset paging on lastId gap-free.
        folderSql.append("ORDER BY df.folder_id ASC ");
        return folderSql.toString();
    }
}
