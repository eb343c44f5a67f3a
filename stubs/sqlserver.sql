-- Stand-in for SQL Server, which this machine does not have: HSQLDB in SQL Server syntax. Run it with HSQLDB's SqlTool before dms.sql.
-- It sets the syntax and lower-case identifiers, and adds the two SQL Server functions that HSQLDB lacks.
SET DATABASE SQL SYNTAX MSS TRUE;
SET DATABASE SQL LOWER CASE IDENTIFIER TRUE;
CREATE FUNCTION LEN(s VARCHAR(4000)) RETURNS INT RETURN CHAR_LENGTH(s)
.;
CREATE FUNCTION CHARINDEX(part VARCHAR(4000), s VARCHAR(4000)) RETURNS INT RETURN LOCATE(part, s)
.;
