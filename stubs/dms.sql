-- Sample database of the document store (a stand-in, not the store's own schema): the tables that the sync reads and a few rows that meet each of its rules once.
-- MySQL and MariaDB load it in sql_mode 'ANSI_QUOTES,NO_BACKSLASH_ESCAPES' (double-quoted names, literal backslashes); the HSQLDB stand-in for SQL Server loads it after sqlserver.sql.

DROP TABLE IF EXISTS dms_folder;
CREATE TABLE dms_folder (
    folder_id INT PRIMARY KEY,
    folder_name VARCHAR(255),
    folder_code VARCHAR(64),
    folder_parentFolderId INT,
    folder_createOperator INT,
    folder_modifyOperator INT,
    folder_createTime DATETIME,
    folder_modifyTime DATETIME,
    folder_path VARCHAR(500),
    folder_type INT,
    folder_size BIGINT,
    folder_remark VARCHAR(500),
    folder_createOperatorName VARCHAR(64),
    folder_modifyOperatorName VARCHAR(64),
    folder_isDeleted TINYINT
);
INSERT INTO dms_folder VALUES
(1, 'Root', 'F001', NULL, 501, 501, '2024-01-02 09:00:00', '2024-01-03 09:00:00', '1\', 1, 0, NULL, 'Alice', 'Alice', 0),
(2, 'Projects', 'F002', 1, 501, NULL, '2024-01-02 09:10:00', NULL, '1\2\', 1, 2048, 'project files', 'Alice', NULL, 0),
(3, 'Attachments', 'F003', 1, 501, 501, '2024-01-02 09:20:00', '2024-01-02 09:20:00', '1\3\', 2, 0, NULL, 'Alice', 'Alice', 0),
(4, 'Reports', 'F004', 2, 502, 502, '2024-01-02 09:30:00', '2024-01-02 09:30:00', '1\2\4\', 1, 1024, NULL, 'Bob', 'Bob', 0),
(5, 'Old', 'F005', 2, 502, 502, '2024-01-02 09:40:00', '2024-01-02 09:40:00', '1\2\5\', 1, 0, NULL, 'Bob', 'Bob', 1),
(13, 'Recycle', 'F013', 1, 501, 501, '2024-01-02 09:50:00', '2024-01-02 09:50:00', '1\13\', 3, 0, NULL, 'Alice', 'Alice', 0),
(294962, 'Private', 'F294962', 1, 501, 501, '2024-01-02 10:00:00', '2024-01-02 10:00:00', '1\294962\', 1, 0, NULL, 'Alice', 'Alice', 0);

DROP TABLE IF EXISTS dms_file;
CREATE TABLE dms_file (
    file_id INT PRIMARY KEY,
    file_lastVerId INT,
    file_name VARCHAR(255),
    folder_id INT,
    file_createOperator INT,
    file_modifyOperator INT,
    file_createTime DATETIME,
    file_modifyTime DATETIME,
    file_path VARCHAR(500),
    file_type INT,
    file_lastCode VARCHAR(64),
    file_lastSize BIGINT,
    file_lastVerNumStr VARCHAR(16),
    file_extName VARCHAR(16),
    file_guid VARCHAR(64),
    file_lastRemark VARCHAR(500),
    file_effectiveTime DATETIME,
    file_expirationTime DATETIME,
    file_state INT,
    file_archiveTime DATETIME,
    file_currentOperatorId INT,
    securityLevel_id INT,
    file_cipherText TINYINT,
    file_createOperatorName VARCHAR(64),
    file_modifyOperatorName VARCHAR(64),
    file_isDeleted TINYINT
);
INSERT INTO dms_file VALUES
(21, 1021, 'report.v2.docx', 4, 501, 502, '2024-02-01 08:00:00', '2024-02-02 08:00:00', '1\2\4\', 1, 'D-21', 5120, '2.0', '.docx', 'g-21', 'second draft', '2024-02-01 00:00:00', '2025-02-01 00:00:00', 1, NULL, 501, 1, 1, 'Alice', 'Bob', 0),
(22, 1022, 'plan.xlsx', 2, 501, NULL, '2024-02-03 08:00:00', NULL, '1\2\', 1, 'D-22', NULL, NULL, '.xlsx', 'g-22', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Alice', NULL, 0),
(23, NULL, 'notes', 1, 502, 502, '2024-02-04 08:00:00', '2024-02-04 08:00:00', '1\', 1, 'D-23', 10, '1.0', '', 'g-23', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Bob', 'Bob', 0),
(24, 1024, 'draft.doc', 2, 501, 501, '2024-02-05 08:00:00', '2024-02-05 08:00:00', '1\2\', 1, 'D-24', 20, '1.0', '.doc', 'g-24', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Alice', 'Alice', 1),
(25, 1025, 'secret.pdf', 294962, 501, 501, '2024-02-06 08:00:00', '2024-02-06 08:00:00', '1\294962\', 1, 'D-25', 30, '1.0', '.pdf', 'g-25', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Alice', 'Alice', 0),
(26, 1026, 'shortcut.lnk', 2, 501, 501, '2024-02-07 08:00:00', '2024-02-07 08:00:00', '1\2\', 32, 'D-26', 1, '1.0', '.lnk', 'g-26', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Alice', 'Alice', 0),
(27, 1027, 'trash.txt', 13, 501, 501, '2024-02-08 08:00:00', '2024-02-08 08:00:00', '1\13\', 1, 'D-27', 2, '1.0', '.txt', 'g-27', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Alice', 'Alice', 0),
(28, 1028, 'appendix.pdf', 3, 502, 502, '2024-02-09 08:00:00', '2024-02-09 08:00:00', '1\3\', 1, 'D-28', 40, '1.0', '.pdf', 'g-28', NULL, NULL, NULL, 0, NULL, 0, 1, 0, 'Bob', 'Bob', 0);

DROP TABLE IF EXISTS dms_fileattach;
CREATE TABLE dms_fileattach (file_id INT, attach_file_id INT);
INSERT INTO dms_fileattach VALUES (21, 28);

DROP TABLE IF EXISTS dms_securitylevel;
CREATE TABLE dms_securitylevel (securityLevel_id INT PRIMARY KEY, securityLevel_name VARCHAR(64));
INSERT INTO dms_securitylevel VALUES (1, 'Internal');

DROP TABLE IF EXISTS org_department;
CREATE TABLE org_department (dept_id INT PRIMARY KEY, dept_name VARCHAR(64), dept_path VARCHAR(255));
INSERT INTO org_department VALUES (1, 'Head Office', '\1\'), (7, 'Sales', '\1\7\'), (9, 'Archive', '\1\9\');

DROP TABLE IF EXISTS org_position;
CREATE TABLE org_position (position_id INT PRIMARY KEY, dept_id INT);
INSERT INTO org_position VALUES (100, 7), (101, 9), (102, 1);

DROP TABLE IF EXISTS org_userposition;
CREATE TABLE org_userposition (user_id INT, position_id INT, main TINYINT);
INSERT INTO org_userposition VALUES (10, 101, 0), (10, 100, 1), (11, 102, 1);

DROP TABLE IF EXISTS org_user;
CREATE TABLE org_user (user_id INT PRIMARY KEY, user_identityID INT);
INSERT INTO org_user VALUES (10, 501), (11, 502);

-- File version id to its meta records; each meta type keeps its records in meta_record_<type id>.
DROP TABLE IF EXISTS meta_entitymap;
CREATE TABLE meta_entitymap (fileVerId INT, metaTypeId INT, metaRecordId INT);
INSERT INTO meta_entitymap VALUES (1021, 5, 1), (1022, 5, 2);

-- Attribute columns are named by control kind and a number, quoted to keep their case; remark_7 matches no kind.
DROP TABLE IF EXISTS meta_record_5;
CREATE TABLE meta_record_5 (
    id INT PRIMARY KEY,
    "entityId" INT,
    "entityType" INT,
    "metaStrategy" INT,
    "edoc2Date_1" BIGINT,
    "edoc2Textbox_2" VARCHAR(255),
    "edoc2Number_3" DECIMAL(12, 2),
    "edoc2Switch_4" TINYINT,
    "edoc2DropDownList_5" VARCHAR(64),
    "edoc2SelectMember_6" VARCHAR(64),
    "remark_7" VARCHAR(255)
);
INSERT INTO meta_record_5 VALUES
(1, 21, 1, 0, 1706774400000, 'quarterly', 12.50, 1, 'approved', 'Alice', 'not indexed'),
(2, 22, 1, 0, NULL, 'yearly', 3.00, 0, '', 'Bob', NULL);
