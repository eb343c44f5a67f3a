package com.welmevio.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welmevio.util.PropertiesConfig;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

import java.io.IOException;

/**
 * Sends documents to Elasticsearch at the configured host and port. Each call opens its own REST
 * client and closes it when done.
 */
public class ESClient {
    public static ESClient newInstance() {
        return new ESClient();
    }

    /**
     * Indexes the documents in one bulk request, each under index and type with the id from its
     * idField. Throws when Elasticsearch reports an error for any of them.
     */
    public void bulk(JSONArray docs, String index, String type, String idField) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < docs.size(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            JSONObject action = new JSONObject(true);
            action.put("_index", index);
            action.put("_type", type);
            action.put("_id", doc.getString(idField));
            body.append(new JSONObject().fluentPut("index", action).toJSONString()).append('\n');
            body.append(doc.toJSONString()).append('\n');
        }
        try (RestClient client = RestClient.builder(new HttpHost(PropertiesConfig.esHost, PropertiesConfig.esPort, "http")).build()) {
            Request request = new Request("POST", "/_bulk");
            request.setJsonEntity(body.toString());
            Response response = client.performRequest(request);
            String result = EntityUtils.toString(response.getEntity());
            if (JSON.parseObject(result).getBooleanValue("errors")) {
                throw new IOException("bulk into " + index + " failed: " + result);
            }
        }
    }
}
