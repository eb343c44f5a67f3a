package com.welmevio.database;

/**
 * The paging queries of one kind of database. Each returns at most pageSize rows with an id above
 * lastId, in id order.
 */
public interface Command {
    String loadFileSQL(int lastId, int pageSize);

    String loadFolderSQL(int lastId, int pageSize);
}
