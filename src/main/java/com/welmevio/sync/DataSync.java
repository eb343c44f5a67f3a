/*
 * Copies folder and file rows from a relational database into search indexes, one page at a time.
 * sync runs a folder phase for add or updatefolder, then a file phase for add or updatefile. The
 * file phase enriches each file with readable department paths and typed metadata attributes. Each
 * page is cut into batches of BATCH_SIZE that are bulk-indexed in parallel on a shared thread
 * pool. A CountDownLatch makes the next page wait until every batch of the current one has
 * finished. The loops read lastFolderId and lastFileId from PropertiesConfig to stop early but
 * never assign them.
 */
package com.welmevio.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welmevio.database.DataLoader;
import com.welmevio.es.ESClient;
import com.welmevio.util.PropertiesConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSync {
    private static Logger logger = LoggerFactory.getLogger(DataSync.class);

    /**
     * A cached pool starts a new thread whenever no idle one is free, so every batch of a page can
     * run at once.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    /**
     * Read once when the class is initialized, so later changes to PropertiesConfig.pageSize have
     * no effect here.
     */
    private static final int PAGE_SIZE = PropertiesConfig.pageSize;

    /**
     * Documents per bulk request. It must be above zero, because the batch count divides by it.
     */
    private static final int BATCH_SIZE = PropertiesConfig.batchSize;

    private static DataLoader dataLoader;

    public void sync(String database) {
        logger.info("sync started...optType=" +PropertiesConfig.optType +" docPath="+PropertiesConfig.docPath);
        // Every query in sync goes through this loader, which is created for the given database
        // name.
        dataLoader = new DataLoader(database);
        try {

            // Any optType other than add, updatefolder or updatefile skips both phases and only
            // logs.
            if("add".equals(PropertiesConfig.optType) || "updatefolder".equals(PropertiesConfig.optType)) {
                // folderPage caps the number of loop turns. The loop can end sooner on the id
                // limit or on a null page.
                int folderPage = dataLoader.getFolderPage(PAGE_SIZE);
                logger.info("folder sync started...");

                main:
                for (int i = 1; i <= folderPage; i++) {
                    logger.info("current loop: {}, last folder id: {}, total folder page: {}", i, PropertiesConfig.lastFolderId, folderPage);
                    // A maxFolderId of 0 means no limit. With a limit of 5000, the loop stops once
                    // lastFolderId reaches 5000.
                    if (PropertiesConfig.maxFolderId != 0 && PropertiesConfig.lastFolderId >= PropertiesConfig.maxFolderId) {
                        logger.warn("early termination, max folder id : {}, last folder id : {}", PropertiesConfig.maxFolderId, PropertiesConfig.lastFolderId);
                        break main;
                    }
                    Map<String, JSONObject> folderMaps = dataLoader.loadFolders(PAGE_SIZE);

                    // A null page ends the folder phase. An empty map instead yields zero batches,
                    // and the loop goes on.
                    if (folderMaps == null) {
                        logger.warn("page {}, query folder return empty", i);
                        break main;
                    }

                    JSONArray folderDocs = new JSONArray();

                    // With a limit set, rows above it are dropped. For a page of ids 1001-1100 and
                    // a limit of 1050, only 1001-1050 are indexed.
                    if (PropertiesConfig.maxFolderId == 0) {
                        folderDocs.addAll(folderMaps.values());
                    } else {
                        for (JSONObject folder : folderMaps.values()) {
                            if (folder.getIntValue("folderid") <= PropertiesConfig.maxFolderId) {
                                folderDocs.add(folder);
                            }
                        }
                    }

                    int actualSize = folderDocs.size();
                    logger.info("actual batch total size: {}", actualSize);

                    int batch;
                    // Ceiling division. With 250 docs and BATCH_SIZE 100, 250%100 is 50, giving
                    // 2+1=3 batches; 200 docs give exactly 2.
                    if (actualSize % BATCH_SIZE == 0) {
                        batch = actualSize / BATCH_SIZE;
                    } else {
                        batch = actualSize / BATCH_SIZE + 1;
                    }

                    // One count per batch. With zero batches, await returns at once.
                    CountDownLatch countDownLatch = new CountDownLatch(batch);

                    for (int page = 0; page < batch; page++) {
                        // Slice [start, end) is clipped to the list size. The third batch of 250
                        // docs covers indexes 200-249.
                        int start = page * BATCH_SIZE;
                        int end = (page + 1) * BATCH_SIZE;
                        // A fresh list each turn gives every task its own effectively final copy
                        // to capture.
                        JSONArray batchFolder = new JSONArray();
                        for (int j = start; j < end && j < folderDocs.size(); j++) {
                            batchFolder.add(folderDocs.get(j));
                        }
                        EXECUTOR_SERVICE.submit(() -> {
                            try {
                                // The field name folderid is passed along with the folder index
                                // and type for each bulk call.
                                ESClient.newInstance().bulk(batchFolder, PropertiesConfig.folderIndex, PropertiesConfig.type, "folderid");
                            } catch (Exception e) {
                                // A failed batch is only logged, so the sync moves on without
                                // those documents.
                                logger.error("folder index failed", e);
                            } finally {
                                // The countdown sits in finally so that a failing batch still
                                // releases the latch. Without it, await would block forever.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Makes the pages run strictly one after another, with only the batches inside
                    // a page running in parallel.
                    countDownLatch.await();
                }
                logger.info("folder sync finished...");
            }

            if("add".equals(PropertiesConfig.optType) || "updatefile".equals(PropertiesConfig.optType)) {
                // Loaded once for all file pages, and looked up below by each backslash-separated
                // segment of deptpath.
                Map<String, String> deptsMap = dataLoader.loadDepts();

                int filePage = dataLoader.getFilePage(PAGE_SIZE);

                logger.info("file sync started..., filePage: {}", filePage);

                main:
                for (int i = 1; i <= filePage; i++) {
                    logger.info("current loop: {}, last file id: {}, total file page: {}", i, PropertiesConfig.lastFileId, filePage);
                    // Same early stop as for folders, with 0 meaning no limit.
                    if (PropertiesConfig.maxFileId != 0 && PropertiesConfig.lastFileId >= PropertiesConfig.maxFileId) {
                        logger.warn("early termination, max file id : {}, last file id : {}", PropertiesConfig.maxFileId, PropertiesConfig.lastFileId);
                        break main;
                    }
                    Map<String, JSONObject> fileMaps = dataLoader.loadFiles(PAGE_SIZE);
                    if (fileMaps == null) {
                        logger.warn("page {}, query file return empty", i);
                        break main;
                    }

                    ArrayList<String> fileVerIdList = new ArrayList<>();
                    // Takes fileverid from every row on the page, including rows filtered out
                    // later, so one metadata query covers the page. The SQL maps a NULL fileverid
                    // to 0.
                    fileMaps.values().forEach(file -> fileVerIdList.add(file.getString("fileverid")));
                    String fileverids = String.join(",", fileVerIdList);
                    List<Map<String, Object>> fileMetaMap = dataLoader.loadEntityMetaMap(fileverids);
                    // A null result is treated as no metadata, and the page is still indexed.
                    if (fileMetaMap == null) {
                        logger.warn("page {}, query file return empty", i);
                        fileMetaMap = new ArrayList<>();
                    }
                    // Maps each metaTypeId, as text, to a list of metaRecordId strings taken from
                    // the meta rows.
                    Map<String, ArrayList<String>> metaMap = new HashMap<>();
                    fileMetaMap.forEach(fmm -> {
                        Object key = fmm.get("metaTypeId");
                        if (metaMap.containsKey(key)) {
                            if (metaMap.get(key) == null) {
                                ArrayList<String> recordIds = new ArrayList<>();
                                recordIds.add(String.valueOf(fmm.get("metaRecordId")));
                                metaMap.put(key.toString(), recordIds);
                            } else {
                                metaMap.get(key).add(String.valueOf(fmm.get("metaRecordId")));
                            }
                        } else {
                            ArrayList<String> recordIds = new ArrayList<>();
                            recordIds.add(String.valueOf(fmm.get("metaRecordId")));
                            metaMap.put(key.toString(), recordIds);
                        }
                    });
                    Map<String, String> fileIdMetaType = new HashMap<>();
                    Map<String, JSONObject> metaRecord = new HashMap<>();
                    if (metaMap.size() > 0) {
                        metaMap.forEach((k, v) -> {
                            // For ids [a, b] this gives a','b, which fits inside one single-quoted
                            // SQL list.
                            String recordids = StringUtils.join(v, "','");
                            // One metadata query per meta type. The keys of the result are matched
                            // later against fileid. fileIdMetaType records which type each key
                            // came from, and a later type overwrites an earlier one.
                            Map<String, JSONObject> mr = dataLoader.loadMetaData(k, recordids);
                            if (mr != null && mr.size() > 0) {
                                mr.keySet().forEach(f -> fileIdMetaType.put(f, k));
                                metaRecord.putAll(mr);
                            } else {
                                logger.info("loadMetaData: {}", k + " : " + recordids);
                            }
                        });
                    }

                    JSONArray fileDocs = new JSONArray();
                    for (JSONObject file : fileMaps.values()) {
                        // Rows with filetype 32, parentfolderid 13 or fileisdeleted 1 are never
                        // indexed.
                        if (!("32".equals(file.getString("filetype")) ||
                                "13".equalsIgnoreCase(file.getString("parentfolderid")) ||
                                "1".equalsIgnoreCase(file.getString("fileisdeleted")))) {
                            if (PropertiesConfig.maxFileId == 0 || file.getIntValue("fileid") <= PropertiesConfig.maxFileId) {
                                // The deletion flag is only needed for the filter above, so it is
                                // removed before indexing.
                                file.remove("fileisdeleted");
                                String deptpath = file.getString("deptpath");
                                if (StringUtils.isNotBlank(deptpath)) {
                                    // Splits on single backslashes (regex "\\\\"), replaces each
                                    // segment by its mapped name, drops unknown segments, and
                                    // rejoins with backslashes at both ends. "1\5\8" with 5→Sales
                                    // and 8→East (1 unknown) gives "\Sales\East\". If no segment
                                    // matches, the result is just two backslashes.
                                    String pathName = Arrays.stream(deptpath.split("\\\\"))
                                            .filter(deptid -> deptsMap.containsKey(deptid))
                                            .map(deptid -> deptsMap.get(deptid))
                                            .collect(Collectors.joining("\\", "\\", "\\"));
                                    file.put("deptpath", pathName);
                                }

                                // The numeric flag is stored as a boolean, with 0 giving false.
                                file.put("fileciphertext", file.getBooleanValue("fileciphertext"));

                                String fileId = file.getString("fileid");
                                if (metaRecord.size() > 0 && metaRecord.containsKey(fileId)) {
                                    String metaTypeId = fileIdMetaType.get(fileId);
                                    // Attribute keys look like metaatrr_<type>_<lowercased
                                    // key>_<suffix>. Type 12 and key edoc2Date_3 give
                                    // metaatrr_12_edoc2date_3_dt.
                                    String metaAtrrPrefix = "metaatrr_" + metaTypeId + "_";
                                    Map<String, Object> meta = new HashMap<>();
                                    metaRecord.get(fileId).forEach((k, v) -> {
                                        // Null or blank values add no attribute.
                                        if (v != null && !v.toString().trim().isEmpty()) {
                                            ControlType atrrType = ControlType.edoc2Default;

                                            // Picks the first enum constant, in declaration order,
                                            // whose name is a prefix of the key. When nothing
                                            // matches, edoc2Default stays, and it adds nothing.
                                            for(ControlType ct : ControlType.values()){

                                                if(k.startsWith(ct.toString())){
                                                    atrrType = ct;
                                                    break;
                                                }
                                            }
                                            switch (atrrType) {
                                                case edoc2Date: {
                                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    // The value must be a Long in epoch milliseconds, or
                                                    // the cast throws ClassCastException. The date is
                                                    // formatted in the JVM's default time zone.
                                                    Date date = new Date((long) v);
                                                    String d = df.format(date);
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_dt", d);
                                                    break;
                                                }
                                                // The suffix depends on the control type: _i for
                                                // folder and file selections, _t for members and
                                                // text-like kinds, _d for numbers, _b for switches,
                                                // and _op for drop-down lists, tags and attachment
                                                // lists.
                                                case edoc2SelectFolder: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_i", v);
                                                    break;
                                                }
                                                case edoc2SelectFile: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_i", v);
                                                    break;
                                                }
                                                case edoc2SelectMember: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_t", v);
                                                    break;
                                                }
                                                case edoc2Number: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_d", v);
                                                    break;
                                                }
                                                case edoc2Switch: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_b", v);
                                                    break;
                                                }
                                                case edoc2DropDownList: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_op", v);
                                                    break;
                                                }
                                                case edoc2Tag: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_op", v);
                                                    break;
                                                }
                                                case edoc2AttachmentList: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_op", v);
                                                    break;
                                                }
                                                case edoc2ImageUpload:
                                                case edoc2Textbox:
                                                case edoc2Html:
                                                case edoc2Button:
                                                case edoc2TextArea:
                                                case edoc2RichText:
                                                case edoc2Hidden:
                                                case edoc2DataTable:
                                                case edoc2Container:
                                                case edoc2ListButton:
                                                case edoc2ListGrid:
                                                case edoc2Layout:
                                                case edoc2Combotree:
                                                case edoc2Upload:
                                                case edoc2WorkFlowButton:
                                                case edoc2WorkFlowLog:
                                                case edoc2WorkFlowSign:
                                                case edoc2Panel:
                                                case edoc2Geolocation:
                                                case edoc2Selectbox:
                                                case entityId:
                                                case entityType:
                                                case metaStrategy: {
                                                    meta.put(metaAtrrPrefix + k.toLowerCase() + "_t", v);
                                                    break;
                                                }
                                                case edoc2Default: {
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                    // The metatype marker field and the metadata object are added
                                    // only when at least one attribute was kept.
                                    if (meta.size() > 0) {
                                        meta.put("metatype" + metaTypeId + "_t", metaTypeId);
                                        file.put("metadata", meta);
                                    }
                                }
                                fileDocs.add(file);
                            }
                        }
                    }
                    // A page with nothing to index skips batching. The loop continues, bounded by
                    // filePage.
                    if (fileDocs.size() == 0) {
                        continue;
                    }

                    int actualSize = fileDocs.size();
                    logger.info("actual batch total size: {}", actualSize);

                    // Same ceiling division as in the folder phase.
                    int batch;
                    if (actualSize % BATCH_SIZE == 0) {
                        batch = actualSize / BATCH_SIZE;
                    } else {
                        batch = actualSize / BATCH_SIZE + 1;
                    }

                    CountDownLatch countDownLatch = new CountDownLatch(batch);

                    for (int page = 0; page < batch; page++) {
                        int start = page * BATCH_SIZE;
                        int end = (page + 1) * BATCH_SIZE;
                        JSONArray batchFile = new JSONArray();
                        for (int j = start; j < end && j < fileDocs.size(); j++) {
                            batchFile.add(fileDocs.get(j));
                        }
                        EXECUTOR_SERVICE.submit(() -> {
                            try {
                                // Files go to fileIndex, with the field name fileid passed in
                                // place of folderid.
                                ESClient.newInstance().bulk(batchFile, PropertiesConfig.fileIndex, PropertiesConfig.type, "fileid");
                            } catch (Exception e) {
                                logger.error("file index failed", e);
                            } finally {
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Waits for all file batches of this page before loading the next page.
                    countDownLatch.await();
                }
                logger.info("file sync finished...");
            }
        } catch (Exception e) {
            // Any other exception, such as a query failure or an interrupted await, ends the whole
            // sync. It is logged and not rethrown, so the caller returns normally.
            logger.error("Error happends on sending to es, Please Try again !", e);
        }

    }
}
