/*
 * Reads positional command-line arguments into the static settings of PropertiesConfig, then runs
 * one DataSync pass against the chosen database. The arguments are, in order, the database name,
 * the operation type, and then values that depend on that operation.
 */
package com.welmevio;

import com.welmevio.database.SQLProvider;
import com.welmevio.sync.DataSync;
import com.welmevio.util.PropertiesConfig;

public class Start {
    public static void main(String[] args) {
        for (int i=0;i<args.length; i++){
            System.out.println(args[i]);
        }
        // MySQL is the default when no argument is given; otherwise args[0] is passed to DataSync
        // unchanged.
        String database = SQLProvider.MYSQL;
        if(args.length > 0 ){
            database = args[0];
        }
        System.out.println("111");
        if(args.length > 1 ){
            System.out.println("222");
            PropertiesConfig.optType = args[1];
        }
        System.out.println("333");
        System.out.println("updatefolder".equals(PropertiesConfig.optType));
        System.out.println("updatefile".equals(PropertiesConfig.optType));

        if("add".equals(PropertiesConfig.optType)){
            System.out.println("444");
            if(args.length > 2 ){
                // In add mode, args[2] to args[5] set lastFileId, lastFolderId, maxFolderId and
                // maxFileId in that order, and each is optional. A non-numeric value throws
                // NumberFormatException.
                PropertiesConfig.lastFileId = Integer.parseInt(args[2]);
            }
            if(args.length > 3 ){
                PropertiesConfig.lastFolderId = Integer.parseInt(args[3]);
            }
            if(args.length > 4 ){
                PropertiesConfig.maxFolderId = Integer.parseInt(args[4]);
            }
            if(args.length > 5 ){
                PropertiesConfig.maxFileId = Integer.parseInt(args[5]);
            }
        }else if("updatefolder".equals(PropertiesConfig.optType) || "updatefile".equals(PropertiesConfig.optType)
        ){
            System.out.println("555");
            // The update modes read args[2] and args[3] without a length check, so both must be
            // supplied.
            PropertiesConfig.docPath = args[2];
            PropertiesConfig.maxFileId = Integer.parseInt(args[3]);
        }

        new DataSync().sync(database);
    }
}
