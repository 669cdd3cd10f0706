/*
 * Holds one static OSS client built from temporary STS credentials and uses it to upload a content
 * Uri to a bucket. initOSS must run before uploadFile, because uploadFile relies on the shared
 * client that initOSS sets, and calling initOSS again replaces that client. Uploads run
 * asynchronously, and their outcome goes to the caller's completedCallback.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class OSSUtils {
    /**
     * Shared by every caller in the process; it stays null until initOSS runs.
     */
    private static OSS ossClient;

    public static void initOSS(Context context, STSDataBean stsDataBean) {
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsDataBean.accessKeyId, stsDataBean.accessKeySecret, stsDataBean.securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // Socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        ossClient = new OSSClient(context, stsDataBean.endpoint, credentialProvider, conf);
    }

    public static void uploadFile(String bucketName, String objectKey, Uri uri, Context context, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        try {
            PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uri);
            // Logs an integer percentage computed in long arithmetic: 512 of 2048 bytes gives
            // 512*100/2048 = 25, and fractions are truncated, not rounded.
            put.setProgressCallback((request, currentSize, totalSize) -> {
                Log.d("OSS", "Upload Progress: " + (int) (currentSize * 100 / totalSize) + "%");
            });
            ossClient.asyncPutObject(put, completedCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only media-provider document Uris: the part after the colon in the document id, such
     * as 42 in "image:42", is looked up as an image _ID and its DATA column is returned. Any other
     * Uri, or a query with no matching row, yields null.
     */
    private static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的Uri,则通过document id处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String[] split = documentId.split(":");
                String type = split[0];
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[] {split[1]};
                Cursor cursor = context.getContentResolver().query(contentUri, new String[] {MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                    cursor.close();
                }
            }
        }
        return path;
    }
}
