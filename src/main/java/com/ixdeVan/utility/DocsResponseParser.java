package com.ixdeVan.utility;

import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;
import com.ixdeVan.common.DocsFileMetadataStruct;
import com.ixdeVan.common.FragItemObj.DocsFileStruct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parses the docs service's JSON bodies. Times are seconds on the wire. The document list gives
 * lastChangedTime in milliseconds (the cache's datetime and sort column use it that way); a
 * document's revision list keeps seconds (the conflict screen multiplies by 1000).
 *
 * A document is {"name":"/Docs/a.docx","compId":"…","numOfRevisions":n,"originDevice":id,
 * "originDeviceName":"…","revisionList":[{"revision":r,"size":b,"lastChanged":t,"updateDevice":id,
 * "deviceName":"…","previewUri":"/…","downloadUrl":"/…"}]}; the list is
 * {"numOfFiles":n,"files":[document…]}, the metadata one document, an upload {"requestId":id}.
 */
public class DocsResponseParser {
    private static final String TAG = "DocsResponseParser";

    public DocsResponseParser() {
    }

    /**
     * Adds one entry per document, describing its latest revision, to out and returns how many
     * were added (0 on an empty or unreadable body).
     */
    public int getDocumentList(CcdiClient ccdiClient, long userId, String response,
            ArrayList<DocsFileStruct> out) {
        int count = 0;
        try {
            JSONArray files = new JSONObject(response).optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                JSONObject latest = latestRevision(file.optJSONArray("revisionList"));
                String name = file.optString("name");
                int slash = name.lastIndexOf('/');
                // The cache splits the name into path, title and extension: skip what has none.
                if (latest == null || slash < 0 || name.lastIndexOf('.') <= slash
                        || name.endsWith(".")) {
                    Log.w(TAG, "skipped: " + name);
                    continue;
                }
                DocsFileStruct docs = toRevision(file, latest);
                docs.numOfRevisions = file.optInt("numOfRevisions", 1);
                docs.deviceId = file.optLong("originDevice");
                docs.deviceName = file.optString("originDeviceName", docs.deviceName);
                docs.lastChangedTime = latest.optLong("lastChanged") * 1000L;
                docs.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(docs.lastChangedTime));
                setNameParts(docs);
                out.add(docs);
                count++;
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDocumentList: " + e.getMessage());
        }
        return count;
    }

    /**
     * One document with one revList entry per revision, in the service's order; null on an
     * unreadable body.
     */
    public static DocsFileMetadataStruct getMetadataOfDocument(CcdiClient ccdiClient, long userId,
            String response) {
        try {
            JSONObject file = new JSONObject(response);
            DocsFileMetadataStruct metadata = new DocsFileMetadataStruct();
            metadata.compId = file.optString("compId");
            metadata.name = file.optString("name");
            metadata.fullPath = metadata.name;
            metadata.numOfRevisions = file.optInt("numOfRevisions");
            metadata.originDevice = file.optLong("originDevice");
            JSONArray revisions = file.optJSONArray("revisionList");
            for (int i = 0; revisions != null && i < revisions.length(); i++) {
                DocsFileStruct rev = toRevision(file, revisions.getJSONObject(i));
                rev.numOfRevisions = metadata.numOfRevisions;
                rev.deviceId = metadata.originDevice;
                rev.lastChangedTime = revisions.getJSONObject(i).optLong("lastChanged");
                setNameParts(rev);
                metadata.revList.add(rev);
            }
            return metadata;
        } catch (JSONException e) {
            Log.e(TAG, "getMetadataOfDocument: " + e.getMessage());
            return null;
        }
    }

    /**
     * The id of {"requestId":id}; -1 on an unreadable body.
     */
    public static int getAsyncUploadRequestId(String response) {
        try {
            return new JSONObject(response).getInt("requestId");
        } catch (JSONException e) {
            Log.e(TAG, "getAsyncUploadRequestId: " + e.getMessage());
            return -1;
        }
    }

    private static JSONObject latestRevision(JSONArray revisions) throws JSONException {
        JSONObject latest = null;
        for (int i = 0; revisions != null && i < revisions.length(); i++) {
            JSONObject rev = revisions.getJSONObject(i);
            if (latest == null || rev.optInt("revision") > latest.optInt("revision")) {
                latest = rev;
            }
        }
        return latest;
    }

    private static DocsFileStruct toRevision(JSONObject file, JSONObject rev) {
        DocsFileStruct docs = new DocsFileStruct();
        docs.compId = file.optString("compId");
        docs.fullPath = file.optString("name");
        docs.latestRevisionNum = rev.optInt("revision");
        docs.size = rev.optInt("size");
        docs.latestRevisionUpdateDeviceID = rev.optLong("updateDevice");
        docs.deviceName = rev.optString("deviceName");
        docs.thumbnailUri = rev.isNull("previewUri") ? null : rev.optString("previewUri");
        docs.downloadUrl = rev.isNull("downloadUrl") ? null : rev.optString("downloadUrl");
        return docs;
    }

    /**
     * path, title, extension and category from fullPath, as the cache stores them
     * ("/Work/report.docx" gives "/Work", "report", "docx", 1).
     */
    private static void setNameParts(DocsFileStruct docs) {
        String fullPath = docs.fullPath;
        int pos = fullPath.lastIndexOf('/');
        int dotPos = fullPath.lastIndexOf('.');
        if (dotPos <= pos) {
            dotPos = fullPath.length();
        }
        docs.path = pos < 0 ? "" : fullPath.substring(0, pos);
        docs.title = fullPath.substring(pos + 1, dotPos);
        docs.extension = dotPos < fullPath.length() ? fullPath.substring(dotPos + 1) : "";
        char first = docs.extension.isEmpty() ? ' ' : Character.toLowerCase(docs.extension.charAt(0));
        docs.category = first == 'd' ? 1 : first == 'p' ? 2 : first == 'x' ? 3 : 0;
    }
}
